/*
 * Runs one level of the game on a fixed 240 by 320 screen: the constructor loads art shared by all
 * levels, resetLevel builds a level from the object codes in tile layer 2, update turns key
 * presses into mode changes and actions, and paint advances the world one frame and draws it.
 * Nearly all state is static, so public helpers such as activateBullet, activateHole, startDialog,
 * addEntity and addEffect work on the same pools and containers that paint walks. The world lives
 * in two lists: the sprites array of actors, re-sorted by y every frame, and the entities Vector
 * of turrets and pickups, sorted by y once per level. paint merges the two into a single
 * back-to-front drawing pass. The state field selects normal play, grenade aiming, the sniper
 * scope or dialog, and changeState prepares the aim point on entry; resetLevel has to run before
 * paint, because it places the hero, fills the sprites array and sets the counters and timers
 * paint reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏基本场景
public final class GameScene 
{        
    /**
     * Values for the shared state field. They are compared with ==, not combined as bit flags, so
     * HERO_STATE_TALK being 4 rather than 3 has no meaning beyond being distinct.
     */
    public final static int HERO_STATE_NORMAL = 0;
    
    public final static int HERO_STATE_AIM = 1;    
    
    public final static int HERO_STATE_SNIPER = 2;
    
    public final static int HERO_STATE_TALK = 4;
    
    /**
     * Current scene mode, normally one of the HERO_STATE_ values; the key pickup in paint also
     * stores 3. It is separate from hero.state, the player's own action value, which several
     * checks read alongside it.
     */
    public static int state;
    
    /**
     * Fixed screen size in pixels. Many layout fields below derive from these, for example the
     * dialog box top at (320 - 50) >> 1 = 135.
     */
    private final static int SCREEN_WIDTH = 240;
    private final static int SCREEN_HEIGHT = 320;
	
	/**
	 * Actors that are updated, depth-sorted and painted each frame; slots 0 to spriteCount - 1 are
	 * in use. Precondition: a level's map may place at most 49 enemies, since resetLevel adds the
	 * hero as one more and addSprite writes past index 49 with an ArrayIndexOutOfBoundsException.
	 */
	public static Actor[] sprites = new Actor[50];
	
	/**
	 * Number of used slots in sprites; resetLevel sets it to 0 before refilling, and addSprite is
	 * the only code here that raises it.
	 */
	public static int spriteCount = 0;
	
    /**
     * Appends at index spriteCount and bumps the count. The order of addition only matters until
     * paint re-sorts the array by y on the next frame.
     */
    private static void addSprite(Actor sprite)
    {
    	sprites[spriteCount] = sprite;
    	spriteCount++;
    }    
    
    // 状态切换
    private static void changeState(int state)
    {
        // Stores the new mode, then prepares entry into it: aim mode picks a starting aim point
        // beside the hero and plots the grenade path, sniper mode centres the aim on the view, and
        // any other mode only stores the value. The parameter shadows the static field, hence the
        // GameScene. qualifier.
        if(GameScene.state != state)
        	GameScene.state = state;
        
        switch(GameScene.state)
        {
            case HERO_STATE_AIM: // 瞄准模式
            {
               // The start point lies 50 px to one side and either 70 px above or 30 px below
               // hero.y, the corners of the near-hero box that moveAim tests; e.g. facing up with
               // the hero at (100, 200) gives (150, 130).
               switch(hero.direction)
               {                    
                    case 0: // 朝上
                    {
                        aimWorldX = hero.x + 50;
                        aimWorldY = hero.y -70;    
                        break;
                    }
                    
                    case 1: // 朝下
                    {
                        aimWorldX = hero.x - 50;
                        aimWorldY = hero.y +30;
                        break;
                    }
                    
                    case 2: // 朝左
                    {
                        aimWorldX = hero.x - 50;
                        aimWorldY = hero.y - 70;
                        break;
                    }
                    
                    case 3: // 朝右
                    {
                        aimWorldX = hero.x + 50;
                        aimWorldY = hero.y + 30;
                        break;
                    }
                } 
                
                // Set directly, without moveAim's box and map test, so a throw can be confirmed
                // before the cursor moves; the first direction key re-evaluates the flag through
                // moveAim.
                aimInRange = true;
                
                // 核算抛物线路径
                Trajectory.computePath(hero.x, hero.y - 20, aimWorldX, aimWorldY);
                    
                // Starts from the normal cursor; moveAim swaps in cursorAim whenever the aim point
                // becomes invalid, and the return skips the break below.
                currentCursor = cursorNormal;
                return;
            }
            
            case HERO_STATE_SNIPER: // 狙击模式
            {
                currentCursor = cursorNormal;
                
                // Centre of the current view, viewX + 120 and viewY + 160. When update enters
                // sniper mode the camera has only just started moving, so paint's camera branch
                // overwrites this each frame with the moving view's centre plus a random offset
                // until the move ends.
                aimWorldX = TileMap.viewX + HALF_WINDOW_WIDTH;
                aimWorldY = TileMap.viewY + HALF_WINDOW_HEIGHT;
                
                break;
            }
        }
    }
    
    /**
     * Draws the level background; its layers are filled and scanned by resetLevel and loaded by
     * loadLevelMaps. Built once in the constructor and reused for every level.
     */
    private static TileMap mapView;
    
    /**
     * Held only while resetLevel splits it into layer 0; resetLevel sets it back to null at its
     * end so the image can be collected.
     */
    private Image mapImage;         
    private Image tileImage;
    
    // 战场障碍标识
    private static Image markerBig;    
    /**
     * Static but assigned by the constructor, so drawMarkerBig and drawMarkerSmall need a
     * GameScene to have been built before they are called.
     */
    private static Image markerSmall;
    
    // 可锁定目标标识
    private Image enemyMarkA, enemyMarkB;
    
    /**
     * The player. Created once in the constructor and reused across levels; resetLevel resets its
     * fields, positions it from map code 99 and adds it as the last sprite.
     */
    static Player hero;
    
    /**
     * Draws the marker anchored at its bottom centre 5 px below the world point, converting world
     * to screen by subtracting the view origin; e.g. worldX 300 with viewX 240 lands at screen x
     * 60.
     */
    public static void drawMarkerBig(Graphics g, int worldX, int worldY)
    {
        GameCanvas.setClipView(g);
        g.drawImage(markerBig, worldX - TileMap.viewX, 
                   worldY + 5 - TileMap.viewY, 
                   Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    /**
     * Same placement rule as drawMarkerBig, with the smaller image.
     */
    public static void drawMarkerSmall(Graphics g, int worldX, int worldY)
    {
        GameCanvas.setClipView(g);
        g.drawImage(markerSmall, worldX - TileMap.viewX, 
                     worldY + 5 - TileMap.viewY, 
                     Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    /**
     * Appends to the end of entities; the sort in resetLevel is the only place entities are put
     * into ascending y order for paint's depth merge.
     */
    public static void addEntity(ImageSprite entity)
    {
    	entities.addElement(entity);
    }
    
    // HUD
    private Image hudBack, hudBreak, hudHead;
    private Image hudC4, hudGrenade, hudAwp, hudSandan, hudBuqiang;
    
    // 刀
    static Image knifeImage;
    static Image notKnifeImage;
    
    // **************** 炮弹相关
    static CartoonModel bombTemplate;
    
    /**
     * Each CartoonModel.loadImages call in the constructor loads a template's frames from a
     * package file with the matching base name, and the template is stored in the paired field
     * through the inner assignment.
     */
    static Image[] bombFrames;
    
	// **************** 爆炸洞
    private static CartoonModel holeTemplate;    
    
    /**
     * Frames shared by the six hole sprites that initHoles builds.
     */
    private static Image[] holeFrames;
    
    
    // **************** 炮弹爆炸特效
    static CartoonModel grenadeBlastTemplate;
    
    static Image[] grenadeBlastFrames;
    
    
    // 炮弹(手雷)
    static CartoonModel grenadeTemplate;
    
    /**
     * Frames given to each Board that update creates when a grenade throw is confirmed.
     */
    static Image[] grenadeFrames;

    
    // 敌人
    private static CartoonModel enemyTemplate;
    /**
     * Enemy art sets chosen by map code: codes 10, 13 and 16 use the first set, 11, 14 and 17 the
     * second, and 12, 15 and 18 the third.
     */
    private static Image[] enemyFrames;
    
    private static CartoonModel enemy1Template;
    private static Image[] enemy1Frames;
    
    private static CartoonModel enemy2Template;
    private static Image[] enemy2Frames;

    
    // 子弹回尘
    private static CartoonModel ammoTemplate;
    /**
     * Frames shared by the 30 pooled dust sprites that initBullets builds.
     */
    private static Image[] ammoFrames;
    
    // 机关
    private static CartoonModel turret0Template;
    private static CartoonModel turret1Template;
    private static CartoonModel turret2Template;
    private static CartoonModel turret3Template;
    private static CartoonModel turret4Template;
    private static CartoonModel turret5Template; // 狙击手
    private static CartoonModel turret6Template;
    private static CartoonModel turret7Template;
    private static CartoonModel turret8Template;
    
    /**
     * Turret templates and frames load lazily in resetLevel the first time their map code appears
     * in a level, and are cleared at the start of the next reset so only the current level's art
     * stays loaded.
     */
    private static Image[] turret0Frames;
    private static Image[] turret1Frames;
    private static Image[] turret2Frames;
    private static Image[] turret3Frames;
    private static Image[] turret4Frames;
    private static Image[] turret5Frames; // 狙击手
    private static Image[] turret6Frames;
    private static Image[] turret7Frames;
    private static Image[] turret8Frames;

    /**
     * Set when the key pickup is used; resetLevel clears it.
     */
    static boolean pursuing;
    /**
     * Set when the countdown after a filled bar drops below zero; resetLevel clears it.
     */
    static boolean gameOver;
  
    /**
     * Pool of 30 dust sprites; a slot is free while its currentSet is -1.
     */
    private static AnimatedSprite[] bullets;
    // 对话头像
    private static Animation headSprite;        
    
    /**
     * Named turret slots filled by resetLevel from map codes 30 to 35. When a code occurs more
     * than once, the field keeps the last one found in row-major order, though every copy is added
     * to entities.
     */
    static Monster firstTurret, secondTurret, thirdTurret, fourthTurret, fifthTurret;
    /**
     * sixthTurret, from code 35, drives the sniper hint and sniper mode; seventhTurret, from code
     * 36, is not put in entities and is painted on its own after the depth-sorted pass.
     */
    private static Monster sixthTurret, seventhTurret;
    
    // 隐藏炮台
    static Monster hiddenTurret;
    
    /**
     * Monsters from code 37, each also in entities. paint adds those in state 0 that pass
     * hero.hitsArea to the lockable targets, and a blast marks them activated.
     */
    static Vector hiddenTurrets = new Vector();
    
    // 柱子
    static Vector pillars = new Vector();
    
    /**
     * Six reusable hole sprites. lastSetIndex is -1 when free, 0 while the first animation plays
     * and 1 while the second plays.
     */
    private static IndexedSprite[] holes;
    
    // 道具
    private static CartoonModel prop0Template;    
    /**
     * Prop templates for map codes 20 to 26, loaded lazily and cleared by resetLevel; the code
     * minus 20 becomes the KindSprite type that paint's pickup switch reads.
     */
    private static CartoonModel prop1Template;
    private static CartoonModel prop2Template;
    private static CartoonModel prop3Template;
    private static CartoonModel prop4Template;
    private static CartoonModel prop5Template;
    private static CartoonModel prop6Template;
    
    private static Image[] prop0Frames;
    private static Image[] prop1Frames;
    private static Image[] prop2Frames;    
    private static Image[] prop3Frames;      
    private static Image[] prop4Frames;  
    private static Image[] prop5Frames;
    private static Image[] prop6Frames;
    
    // 动态实体容器
    private static Vector entities = new Vector();
    
    /**
     * Camera move endpoints: [0] and [1] hold the view origin when the move began, [2] and [3] the
     * target origin. Sniper mode reuses [0] and [1] afterwards to send the camera back to where it
     * started.
     */
    static int[] cameraPath = new int[4];
 
    /**
     * True when the move spans more pixels in x than in y; that axis advances by cameraStep each
     * frame and the other is interpolated along the line.
     */
    private static boolean cameraHorizontal;
    
    /**
     * Pixels moved per painted frame along the major axis of a camera move.
     */
    private static int cameraStep = 32;
    
    /**
     * While true, paint drives the camera instead of calling hero.update, and update returns at
     * once without reading keys.
     */
    static boolean cameraMoving;
    
    /**
     * Gates the key pickup. resetLevel sets it true, then false again if the map holds sniper ammo
     * (code 24); a sniper hit on sixthTurret sets it back to true.
     */
    static boolean canFire;
    
    /**
     * Tile-derived spot of the sniper ammo pickup; a missed sniper shot puts a new pickup back
     * here.
     */
    private int[] ambushPos = new int[2];
    /**
     * Spot of the shotgun ammo pickup (code 23), reused when paint places a replacement.
     */
    private int[] cachePos = new int[2];
    /**
     * hintX and hintY are the world position of the enemy sniper's mark; hintCountdown counts the
     * frames the mark rests on the hero, starting at 18 and drawn halved as 9 down to 0.
     */
    private int hintX, hintY, hintCountdown = 6*3;
    private int hintDistX, hintDistY;
    
    /**
     * True while the hero is inside the sniper turret's watch area; the frame it turns true, the
     * mark is placed at hero.x, hero.y + 30.
     */
    private boolean hintActive;
    
    // 狙击镜
    private Image aimRing;
    /**
     * Both scope images load only when the map has a code-35 turret and are nulled by resetLevel,
     * so they exist only on levels with that turret.
     */
    private Image enemyTargetGlow;
    
    /**
     * The cursor painted in aim mode; moveAim swaps it between cursorNormal and cursorAim
     * according to whether the aim point is valid.
     */
    private static TextureSprite currentCursor;
    
    private static TextureSprite cursorNormal;
    private static TextureSprite cursorAim;        
    
    /**
     * Aim point in world coordinates, shared by grenade aiming, the sniper scope and the camera
     * move.
     */
    static int aimWorldX, aimWorldY;
    
    /**
     * Whether the grenade aim point may be thrown to; written by changeState, moveAim, nudge keys
     * in sniper mode and isAimInRange.
     */
    static boolean aimInRange;
    
    /**
     * Loads all art shared by every level, reporting progress with setLoadStep values that rise
     * from 10 to 49. Order matters: ammoTemplate and holeTemplate must be loaded before
     * initBullets and initHoles hand them to pooled sprites, and the hero, dialog box and map view
     * must exist before resetLevel or startDialog run.
     */
    public GameScene()
    {        
    	markerBig = ImageUtil.loadImage("/tmBig.io");
    	GameCanvas.setLoadStep(10);
        markerSmall = ImageUtil.loadImage("/tmSmall.io");        	
        GameCanvas.setLoadStep(12);
        enemyMarkA = ImageUtil.loadImage("/qm0.io");	
    	GameCanvas.setLoadStep(13);
    	enemyMarkB = ImageUtil.loadImage("/qm1.io");        	
    	GameCanvas.setLoadStep(15);
        tileImage = ImageUtil.loadImage("/tm1.io");
        GameCanvas.setLoadStep(17);
    	hudBreak = ImageUtil.loadImage("/break.io");
    	GameCanvas.setLoadStep(18);    	    	
        hudBack = ImageUtil.loadImage("/ui.io");
        GameCanvas.setLoadStep(20);
        hudHead = ImageUtil.loadImage("/head0.io");
        GameCanvas.setLoadStep(21);
        hudC4 = ImageUtil.loadImage("/ui_c4.io");
        GameCanvas.setLoadStep(22);
        hudGrenade = ImageUtil.loadImage("/ui_shoulei.io");
        GameCanvas.setLoadStep(23);
        hudAwp = ImageUtil.loadImage("/ui_awp.io");
        GameCanvas.setLoadStep(24);
        hudSandan = ImageUtil.loadImage("/ui_sandan.io");
        GameCanvas.setLoadStep(25);
        hudBuqiang = ImageUtil.loadImage("/ui_buqiang.io");    	
        GameCanvas.setLoadStep(26);
        // 刀
        knifeImage = ImageUtil.loadImage("/knife.io");
        notKnifeImage = ImageUtil.loadImage("/notKnife.io");
        GameCanvas.setLoadStep(27);
        // 炸弹
        bombFrames = CartoonModel.loadImages(bombTemplate = CartoonModel.load("/bomb.ct"), "/bomb.pkg");
        GameCanvas.setLoadStep(28);        
        // 爆炸窟窿
        holeFrames = CartoonModel.loadImages(holeTemplate = CartoonModel.load("/hole.ct"), "/hole.pkg");
        GameCanvas.setLoadStep(29);
        // 对话头像
    	headSprite = new Animation(this, "/head.ct", "/head.pkg");    	
    	headSprite.setAnimation(0);                
    	// Anchors the head at the bottom centre of the 44 px head square: x = 3 + 44 / 2 = 25, y =
    	// 138 + 44 = 182. The static layout fields it reads are already initialised when the
    	// constructor runs.
    	headSprite.x = HUD_MARKER_X + HUD_MARKER_W / 2;
    	headSprite.y = HUD_MARKER_Y + HUD_MARKER_H;
        // Created after headSprite and before the hero; startDialog, update and paint read
        // dialogBox, and resetLevel reads mapView's layers.
        dialogBox = new Paginator(this);        
        mapView = new TileMap();        
        // **************** 玩家
        hero = new Player("/hero.ct", "/hero.pkg");  
        GameCanvas.setLoadStep(30);
        // 敌人3类
        enemyFrames = CartoonModel.loadImages(enemyTemplate = CartoonModel.load("/enemy.ct"), "/enemy.pkg");        
        GameCanvas.setLoadStep(35);
        // 手雷爆炸
        grenadeBlastFrames = CartoonModel.loadImages(grenadeBlastTemplate = CartoonModel.load("/shouleibaozha.ct"), "/shouleibaozha.pkg");        
        GameCanvas.setLoadStep(40);
        enemy1Frames = CartoonModel.loadImages(enemy1Template = CartoonModel.load("/enemy1.ct"), "/enemy1.pkg");        
        GameCanvas.setLoadStep(41);
        enemy2Frames = CartoonModel.loadImages(enemy2Template = CartoonModel.load("/enemy2.ct"), "/enemy2.pkg");        
        GameCanvas.setLoadStep(42);
        // 手雷
        grenadeFrames = CartoonModel.loadImages(grenadeTemplate = CartoonModel.load("/shoulei.ct"), "/shoulei.pkg");
        GameCanvas.setLoadStep(43);
        // 子弹回尘
        ammoFrames = CartoonModel.loadImages(ammoTemplate = CartoonModel.load("/zidanhuichen.ct"), "/zidanhuichen.pkg");
        GameCanvas.setLoadStep(44);        
        // 准心
        cursorNormal = new TextureSprite(this, "/zhunxin.ct", "/zhunxin.pkg");
        cursorAim = new TextureSprite(this, "/zhunxin.ct", "/zhunxin1.pkg");        
    	cursorNormal.setAnimation(0);
    	cursorAim.setAnimation(1);
        // 子弹池
        initBullets(30);        
        GameCanvas.setLoadStep(45);        
        // 窟窿初始化        
        initHoles(6);
        // Key-hint panel and arrow images drawn under the dialog box.
        fivePanel = ImageUtil.loadImage("/fivePanel.io");
        GameCanvas.setLoadStep(46);        
        fiveSj = ImageUtil.loadImage("/fiveSJ.io");
        GameCanvas.setLoadStep(47);
        poundPanel = ImageUtil.loadImage("/poundPanel.io");
        GameCanvas.setLoadStep(48);
        poundSj = ImageUtil.loadImage("/poundSJ.io");
        GameCanvas.setLoadStep(49);
    }       
    
    /**
     * Claims the first free dust slot and starts its animation at (x, y); when all 30 slots are
     * busy the call does nothing. paint frees a slot once its animation reports done.
     */
    public static void activateBullet(int x, int y)
    {
        for(int i = 0; i < bullets.length; ++i) 
        {
            if (bullets[i].currentSet == -1) 
            { 
            	bullets[i].setAnimation(0);
            	bullets[i].x = x;
            	bullets[i].y = y;
                break;
            }
        }
    }
    
    /**
     * Creates maxCount sprites that share ammoTemplate and ammoFrames, so it must run after those
     * are loaded.
     */
    private void initBullets(int maxCount)
    {
    	bullets = new AnimatedSprite[maxCount];
        for(int i = 0; i < bullets.length; ++i) 
        {
            bullets[i] = new AnimatedSprite(this, ammoTemplate, ammoFrames);
        }
    }
    
    // 掘土效果
    public static void activateHole(int x, int y)
    {
        // Takes the first hole whose lastSetIndex is -1 and starts animation 0 there; paint then
        // moves it to animation 1 and back to free. With all six busy, nothing happens.
        for(int i = 0; i < holes.length; ++i) 
        {
            if( holes[i].lastSetIndex == -1 ) 
            {
                holes[i].setAnimation(0);
                holes[i].x = x;
                holes[i].y = y;
                break;
            }
        }
    }
    
    /**
     * Builds maxCount hole sprites sharing holeTemplate; resetLevel marks them all free at each
     * level start.
     */
    private void initHoles(int maxCount)
    {
        holes = new IndexedSprite[maxCount];
        for(int i = 0; i < holes.length; ++i) 
        {
            holes[i] = new IndexedSprite(this, holeTemplate, holeFrames);
        }
    }        
    
    /**
     * Starts a move from the current view origin to (targetX, targetY). Callers passing
     * cameraPath[0] and cameraPath[1] get the old start point, because Java evaluates the
     * arguments before this method overwrites those slots.
     */
    public static void startCameraMove(int targetX, int targetY)
    {
        // 相机由当前位置移动到目标位置
        cameraMoving = true;
        cameraPath[0] = TileMap.viewX;
        cameraPath[1] = TileMap.viewY;
        cameraPath[2] = targetX;
        cameraPath[3] = targetY;
        
        // Equal spans, including a zero-length move, count as vertical. Example: from (0, 0) to
        // (200, 100) is horizontal, since 200 > 100.
        cameraHorizontal = (Math.abs(cameraPath[0] - cameraPath[2]) > Math.abs(cameraPath[1] - cameraPath[3]));
    }    
    
    // 可拾取道具所在层
    private static final int LAYER_PICKUP = 1;     
    
    /**
     * Targets the hero can lock onto this frame; rebuilt at the start of each paint and sorted
     * nearest first.
     */
    static Vector visibleTargets = new Vector();
    
    /**
     * Toggles 0, 1, 0, 1 on each frame that targets exist, choosing which of the two marker images
     * to draw.
     */
    private int blinkFrame = 0;
  
    // 对话框
    private static int screenWidth = 240;
    /**
     * The dialog box spans the full screen width and is 50 px tall.
     */
    private static int screenHeight = 50;
    /**
     * Centres the box: screenX = (240 - 240) >> 1 = 0 and screenY = (320 - 50) >> 1 = 135.
     */
    private static int screenX = (SCREEN_WIDTH - screenWidth) >> 1, screenY = (SCREEN_HEIGHT - screenHeight) >> 1;
    
    // 对话头像区域
    private static int HUD_MARKER_H = screenHeight - 6;
    /**
     * The head area is a square 6 px smaller than the box height, 44 by 44 at (3, 138). Dialog
     * text starts 3 px to its right at x = 50 and is wrapped to 240 - 50 - 3 = 187 px.
     */
    private static int HUD_MARKER_W = HUD_MARKER_H;
    private static int HUD_MARKER_X = screenX + 3;
    private static int HUD_MARKER_Y = screenY + 3;

    /**
     * Keeps the drifting sniper aim inside a central 200 by 200 area: marginX = (240 - 200) >> 1 =
     * 20 and marginY = (320 - 200) >> 1 = 60.
     */
    private int marginX = (SCREEN_WIDTH - 200) >> 1, marginY = (SCREEN_HEIGHT - 200) >> 1;
    
    // 狙击镜位置及抖动
    private int aimRectX, aimRectY;
    /**
     * Frame counter 0 to 9 for the scope drift; a new random drift is chosen whenever it is 0, so
     * the drift changes every ten frames.
     */
    private int jitterPhase;
    private int jitterDx, jitterDy;
    private boolean randomFlag;
    
    // 按键提示
    private Image poundPanel, poundSj;
    private Image fivePanel, fiveSj;
    
    
    /**
     * Holds the wrapped lines of the current dialog string. paint reads line j of the shown page
     * as entries[offset * perPage + j], types the line at index page up to cursor characters, and
     * treats initialized as true while typing is in progress.
     */
    private static Paginator dialogBox; // 对话控制
    
    /**
     * One flag per dialog of the current level, set when startDialog opens it. resetLevel sizes it
     * to 10, or leaves it null on levels without dialogs.
     */
    static boolean[] OPEN_STAGES;  

    
    /**
     * While true the level timer does not count down; resetLevel sets it true at each level start.
     */
    static boolean timerPaused;
    
    /**
     * When set, the end of paint advances level and reports the level as done to
     * GameCanvas.gameOverHandler.
     */
    static boolean gameLost;

    
    // 场景0
    private static String[][] dialogsLevel0 = 
    {
        {"黑鹰，黑鹰，我是瑞恩，目的地已发现，请部署任务。",
                "瑞恩，我们的情报是这个区域有可疑人员活动迹象，你的任务是对此地进行深入搜索。注意方向键控制活动方向，“5”键开枪，靠近你面前的掩体会蹲下，可以阻挡敌人的子弹，再按下方向键“上”可以越过掩体。",
                "好的，明白。"},
        {"拾取手雷，按“*”键调出抛物线，确定目标后，按确定键掷出。手雷可以炸毁敌人的油桶，重机枪等武器，也可以对各种敌人造成伤害。"},
        {"沉睡的敌人不会主动攻击你，靠近他们按确定键，可以一击必杀敌人，如果有多个敌人，而且他们的距离比较近的话，你还可以连续击杀他们。注意有的敌人无法在清醒的时候进行刀杀。"},
        {"雷兵！会投掷手雷的敌人，手雷将对你造成很大伤害，不过别担心，当手雷靠近你的时候按确定键，可以把手雷踢回到投掷者身边。注意冷静判断时机。"},
        {"拾取可以回复生命值的血包，是可以补充生命值的。"},
        {"你已经被敌人狙击手的瞄准镜锁定了！你需要不停的移动或者躲在掩体后躲避他的攻击。"},
        {"前方是重机枪，它威力非常大，通过掩体躲避它的攻击，你只能用手雷炸死机枪上面的敌人，空的机枪你应该可以使用。"},
        {"狙击枪的子弹，你装备的狙击枪可以派上用场了，靠近掩体按“#”键可以直接瞄准到敌人的狙击手，在瞄准镜瞄准敌人头部的时候按确定键击毙敌人。"},
        {"这是可以打开机关门的钥匙啊。", 
                "......黑鹰，我觉得这个区域的敌人和装备超过我们的情报，我想这可能是一批有组织的武装恐怖份子，我将继续深入调查。",
                "恩，可是后面的路可能相当危险......",
                "明白，我会小心的。",
                "好，你注意安全，我们随时联系。"}               
    };
    
    /**
     * One row per dialog and one entry per string in it, so each row must match the length of its
     * dialogsLevel0 row. The value picks head animations: value << 1 once a page is fully shown
     * and (value << 1) + 1 while text types, so 0 uses animations 0 and 1 and 1 uses 2 and 3.
     */
    private static int[][] flagsLevel0 = 
    {       
        { 0, 1, 0 },
        { 1 },
        { 1 },
        { 1 },
        { 1 },
        { 1 },
        { 1 },
        { 1 },
        { 1, 0, 1, 0, 1 }
    };
    
    /**
     * Index of the string being shown within the open dialog.
     */
    private static int dialogIndex;
    
    /**
     * The open dialog's strings, taken from similarDialogs by startDialog and walked by update.
     */
    private static String[] currentDialog;    
    
    /**
     * Head flags for the open dialog, parallel to currentDialog.
     */
    private static int[] currentFlags;    

    /**
     * True while the dialog box is drawn; startDialog sets it and endDialog clears it.
     */
    static boolean dialogShowing;                   
    
    /**
     * The current level's flag and dialog tables, chosen by resetLevel; both stay null for levels
     * 4, 7, 9 and 12, which have no dialogs.
     */
    private static int[][] similarFlags;
    private static String[][] similarDialogs;
    
    /**
     * The tables for other levels follow the same row-for-row, string-for-entry pairing as level
     * 0.
     */
    private static int[][] flagsLevel1 =
    {        
        {1}
    };
    
    private static String[][] dialogsLevel1 =
    {        
        {"瑞恩，前面可能是生化兵，没想到敌人的装备这么先进，注意他们的状态不要惊醒他们，被他们发现可能会九死一生，趁他们在沉睡的时候近身刀杀他们吧。"}
    };

    private static int[][] flagsLevel2 =
    {        
        {0},
        { 0, 1 },
        { 0, 1 },
        { 0, 1, 0 }
    };    
    
    private static String[][] dialogsLevel2 =
    {        
        {"呃，我闻到爆炸物的味道了，难道前面有地雷，这个是探雷器么？"},
        {"巡逻车？？我的天，这些人打算做什么？",
         "我有不好的预感了，尽可能多观察车的行动轨迹吧，很显然被他碰到就只有死了。"},
        {"死路了？？", "上面的是爆破包，快，在车巡逻回来前，把它埋设在这里的门旁边吧，埋好后注意隐蔽。"},
        {"兵营？到底有多少敌人？", "不清楚，我只是知道敌人已经被惊动了，看到散弹枪的子弹了吗，拾取它，你得背水一战了......", "呵呵，小意思。"}
    };
    
    private static int[][] flagsLevel3 =
    {        
        {0},
        { 0 }
    };   
    
    private static String[][] dialogsLevel3 =
    {        
        {"天黑了，原始森林很恐怖啊，这里会有人么？"},
        {"什么声音......"}
    };

    private static int[][] flagsLevel5 =
    {        
        {0, 1, 0},
        { 0 }
    };
    
    private static String[][] dialogsLevel5 =
    {        
        {"黑鹰，我已经深入到敌人深处了。", 
                "这伙敌人很有可能是恐怖组织“黑色毒蛇”的一个据点，我们之前对此一无所知，你的任务已经改变----彻底调查该地区！",
                "明白，我将完成任务！"},
        {"它不会直接冲过来吧？"}        
    };

    private static int[][] flagsLevel6 =
    {        
        {0}
    };
    
    private static String[][] dialogsLevel6 =
    {        
        {"这里是哪？好像是废旧的工厂，难道是恐怖分子制造武器的地方？黑鹰！黑鹰！......没有信号了。我要自己行动了。"}        
    };
    
    private static int[][] flagsLevel8 =
    {        
        {0}
    };
    
    private static String[][] dialogsLevel8 =
    {        
        {"我好像已经暴露了行踪......必须把追踪过来的敌人全部消灭掉。"}        
    };
    
    private static int[][] flagsLevel10 =
    {        
        {0}
    };
    
    private static String[][] dialogsLevel10 =
    {        
        {"还有多久，还有多久才能脱离这里啊......"}        
    };
    
    private static int[][] flagsLevel11 =
    {        
        {0}
    };
    
    private static String[][] dialogsLevel11 =
    {        
        {"也许我已经找到了出口，不过前提是还活着。"}        
    };
 
    private static int[][] flagsLevel13 =
    {        
        {1, 0, 1, 0}
    };
    
    private static String[][] dialogsLevel13 =
    {        
        {"瑞恩、瑞恩！！",
                "黑鹰！终于联络上你们了！！",
                "是的，瑞恩报告你的坐标，我们的特种部队已经在附近集结，我们已经确认这里是恐怖组织“黑蛇”的一个据点,我们已经做好全部歼灭这伙敌人的准备。",
                "好的，我在......"}               
    };
       
    // 手雷轨迹特效
    static Vector effects = new Vector(5, 1);
    
    /**
     * While true and no shotgun ammo is held, the timer block in paint places a new shotgun pickup
     * and clears this flag; picking up shotgun ammo also clears it.
     */
    static boolean fireReady;
    static boolean resetPending;
       
    /**
     * Item counts shown on the HUD; resetLevel zeroes all four. Grenades are spent by update's
     * throw and sniper rounds by a shot.
     */
    private static int awpCount = 0;
    static int c4Count = 0;
    private static int shouleiCount = 0;
    static int sandanCount = 0;
    
    /**
     * Starts the placing bar that paint fills; paint clears it once the bar is full.
     */
    static boolean barActive;
    
    /**
     * True during the 40-tick countdown that follows a filled bar.
     */
    private static boolean countdownActive;

    // 进度
    static int barFill;
     
    /**
     * -1 when no sniper shot is in progress. update sets 0 on firing, paint counts it up to 20 and
     * then leaves sniper mode, and update ignores sniper keys meanwhile.
     */
    private static int fireDelay;
    
    private int pulseIndex; // 动态指示
    /**
     * Offsets 0, 1, 2, 3, 2, 1 slide the key-hint arrows right and back over a six-frame cycle.
     */
    private static int[] pulseOffsets = new int[] {0, 1, 2, 3, 2, 1};
    
    private Sprite labelTarget;

    /**
     * The placing bar is 120 by 10, centred at barX = (240 - 120) >> 1 = 60 and barY = (320 - 10)
     * >> 1 = 155.
     */
    private int barWidth = 120;
    private int barHeight = 10;
    
    private int barX = (SCREEN_WIDTH - barWidth) >> 1, barY = (SCREEN_HEIGHT - barHeight) >> 1;
    
    private int countdownTicks; // 倒计时总计tick
    
    /**
     * Half the screen, 120 and 160, used to centre the camera or the aim on a world point.
     */
    private final static int HALF_WINDOW_WIDTH = SCREEN_WIDTH >> 1;
	private final static int HALF_WINDOW_HEIGHT = SCREEN_HEIGHT >> 1;
	
    /**
     * The countdown box is 30 by 20 at counterX = (240 - 30) >> 1 = 105 and counterY = (240 - 20)
     * >> 1 = 110.
     */
    private int counterWidth = 30;
    private int counterHeight = 20;
    private int counterX = (SCREEN_WIDTH - counterWidth) >> 1;
    private int counterY = (240 - counterHeight) >> 1;
    
    private Sprite currentTrigger;
    
    /**
     * Scratch state for paint's two bubble sorts and its depth-merge pass, reused across frames.
     */
    private boolean sortedFlag;
    private boolean swapped;
    private Sprite swapTemp;
    private Actor spriteA, spriteB;
    private int drawIndex;
    
    private ImageSprite currentEntity;    
    
    /**
     * Set by requestRedraw; paint then covers the screen with tileImage once and clears it.
     */
    private static boolean redrawTiles;
    
    // 炮台转轮帧
    static int[] wheelFrames = new int[] {13, 11, 9, 8, 10, 12, 14};
    /**
     * Index into wheelFrames. Entering the turret sets 3, the middle entry, whose value is 8; left
     * and right step it between index 0 (13) and index 6 (14).
     */
    private int wheelIndex;
    
    static boolean timerRunningOut;
    
    /**
     * Highest level number; advancing past it clamps level to 13 and reports all levels done.
     */
    private static int lastLevel = 13;
    /**
     * Current level, 0 to 13; resetLevel and loadLevelMaps build the level from it.
     */
    static int level = 0;
    
    /**
     * Frames left on the level timer: 1000 at reset, drawn divided by 10.
     */
    static int introTimer;
    
    
	/**
	 * Runs one frame of simulation and drawing in a fixed order: target scan, camera or hero
	 * update, pickups, map, holes, enemy updates, depth sort, merged entity and sprite drawing,
	 * effects, the sniper hint, aim or scope overlay, markers, bar and countdown, turret prompt,
	 * dialog, HUD, level timer. Later steps draw over earlier ones, so the HUD and dialog sit on
	 * top. Nothing happens while GameCanvas.paused is set.
	 */
	public final void paint(Graphics g)
    {	            
        if(GameCanvas.paused) return;
         
        // Cleared every frame, even when the scan below is skipped, so no markers are drawn during
        // dialogs or while hero.state is 10.
        visibleTargets.removeAllElements();
       
        if(state != HERO_STATE_TALK && hero.state != 10)
        {
            // 扫描可锁定的实体
            for(int j=0; j<spriteCount; ++j)
            {
            	// Any sprite other than the hero that hero.collidesWith accepts becomes a lockable
            	// target.
            	if(sprites[j] != hero 
            	&& hero.collidesWith(sprites[j]))
                {
                    visibleTargets.addElement(sprites[j]);
                }
            }
            
            // 添加隐藏炮台
            for(int i=hiddenTurrets.size()-1; i>=0; --i)
            {
                // Hidden turrets are tested by a single point 20 px above their base rather than
                // by collision, and only while in state 0.
                hiddenTurret = (Monster)hiddenTurrets.elementAt(i);
                if(hiddenTurret.state == 0
                && hero.hitsArea(hiddenTurret.x, hiddenTurret.y - 20, 1, 1))
                {    
                    visibleTargets.addElement(hiddenTurret);
                }            
            }                    
            
            // 按与玩家的距离由近到远排序
            sortedFlag = false;		
            
            // Bubble sort by Manhattan distance |dx| + |dy| from the hero, nearest first,
            // repeating passes until one makes no swap. Example: distances 40, 10, 25 become 10,
            // 25, 40 after one swapping pass and a pass that finds nothing to swap; equal
            // distances keep their order.
            while(!sortedFlag)
            {
            	sortedFlag = true;
            	
            	for(int i=0; i<visibleTargets.size()-1; ++i)
            	{
            		if(Math.abs(((Sprite)visibleTargets.elementAt(i)).x - hero.x) 
            				+ Math.abs(((Sprite)visibleTargets.elementAt(i)).y - hero.y)
            				> Math.abs(((Sprite)visibleTargets.elementAt(i + 1)).x - hero.x) 
            				+ Math.abs(((Sprite)visibleTargets.elementAt(i + 1)).y - hero.y))
            		{
            			sortedFlag = false;
            			
            			swapTemp = (Sprite)visibleTargets.elementAt(i);
            			
                        visibleTargets.setElementAt(visibleTargets.elementAt(i + 1), i);
                        visibleTargets.setElementAt(swapTemp, i + 1);
            		}
            	}
            }
        }
        
        /* 相机移动 */
        if(cameraMoving) 
        {
            // Each branch steps the major axis 32 px toward the target; once it reaches or passes
            // the target both coordinates snap to it and the move ends. Example: (0, 0) to (200,
            // 100) takes x through 32, 64, ..., 192, then 224 ends the move on the seventh frame
            // exactly at (200, 100).
            if(cameraHorizontal) 
            { // 横向移动
                // Horizontal moves derive y from a slope kept in thousandths; dx is nonzero since
                // |dx| > |dy|. For (0, 0) to (200, 100) the slope is 100 * 1000 / 200 = 500, so at
                // x = 32 the view's y is 500 * 32 / 1000 = 16.
                if(cameraPath[0] > cameraPath[2]) 
                {
                    if((TileMap.viewX -= cameraStep) <= cameraPath[2]) 
                    {
                        // 到达目的地
                        TileMap.viewX = cameraPath[2];
                        TileMap.viewY = cameraPath[3];
                        cameraMoving = false;
                    } else {
                        // 按直线求Y
                        TileMap.viewY =
                                (((cameraPath[3] - cameraPath[1]) * 1000
                                                / (cameraPath[2] - cameraPath[0]) * (TileMap.viewX - cameraPath[0])) / 1000)
                                                + cameraPath[1];
                    }
                } else if(cameraPath[0] < cameraPath[2]) {
                    if((TileMap.viewX += cameraStep) >= cameraPath[2]) {
                        // 到达目的地
                        TileMap.viewX = cameraPath[2];
                        TileMap.viewY = cameraPath[3];
                        cameraMoving = false;
                    } else {
                        // 按直线求Y
                        TileMap.viewY =
                                (((cameraPath[3] - cameraPath[1]) * 1000
                                                / (cameraPath[2] - cameraPath[0]) * (TileMap.viewX - cameraPath[0])) / 1000)
                                                + cameraPath[1];
                    }
                }
            } else {
                // Vertical moves derive x as (y - y0) * dx * 1000 / dy / 1000 + x0. A vertical
                // move with dy 0 also has dx 0, takes the else branch below and ends on its first
                // step, so the division never sees zero.
                if(cameraPath[1] > cameraPath[3]) { // 纵向移动
                    if((TileMap.viewY -= cameraStep) <= cameraPath[3]) {
                        // 到达目的地
                        TileMap.viewX = cameraPath[2];
                        TileMap.viewY = cameraPath[3];
                        cameraMoving = false;
                    } else {
                        // 按直线求X
                        TileMap.viewX =
                                (((TileMap.viewY - cameraPath[1]) * (cameraPath[2] - cameraPath[0]) * 1000)
                                                / (cameraPath[3] - cameraPath[1])) / 1000
                                                + cameraPath[0];
                    }
                } else { // also a target equal to the start, which is reached at once
                    if((TileMap.viewY += cameraStep) >= cameraPath[3]) {
                        // 到达目的地
                        TileMap.viewX = cameraPath[2];
                        TileMap.viewY = cameraPath[3];
                        cameraMoving = false;
                    } else {
                        // 按直线求X
                        TileMap.viewX =
                                (((TileMap.viewY - cameraPath[1]) * (cameraPath[2] - cameraPath[0]) * 1000)
                                                / (cameraPath[3] - cameraPath[1])) / 1000
                                                + cameraPath[0];
                    }
                }
            }
                        
            // While the camera moves, the aim point tracks the view centre with up to 10 px of
            // random offset each way, and hero.update is skipped so the hero stands still.
            aimWorldX = TileMap.viewX + HALF_WINDOW_WIDTH + GameCanvas.random(-10, 10);
            aimWorldY = TileMap.viewY + HALF_WINDOW_HEIGHT + GameCanvas.random(-10, 10);
        } else {        	
            hero.update();
        }
        
        // 检查拾取道具
        scan:
        for(int i = entities.size() - 1; i >= 0; --i) 
        {
        	// Walking from the end lets removeElementAt(i) drop a collected pickup without
        	// shifting the entries still to be visited.
        	ImageSprite kindSprite = (ImageSprite)entities.elementAt(i);
        	
            if(kindSprite.layer == LAYER_PICKUP) 
            {
                currentTrigger = kindSprite;
                // Collection uses hero.attacksTarget; types 0 to 6 match prop map codes 20 to 26.
                if(hero.attacksTarget(currentTrigger)) 
                {
                    switch(((KindSprite)kindSprite).type) 
                    {                    		
                        case 0: // 血包
                        {
                            // Sets health straight to 100 rather than adding to it.
                            hero.health = 100;
                            break;
                        }
                        
                        case 1: // 手雷
                            ++shouleiCount;                        	
                            break;
                            
                        case 2: // 钥匙
                        {
                        	// The key works only while canFire is true, which is false on levels
                        	// with sniper ammo until the sniper is hit; otherwise break scan ends
                        	// the scan, keeping the key on the map and skipping the remaining
                        	// lower-index entities this frame.
                        	if(canFire)
                            {
                        		int camX, camY;
                                // The target origin centres firstTurret in the view, each
                                // coordinate clamped at 0; e.g. a turret at (100, 400) gives (-20,
                                // 240), clamped to (0, 240).
                                camX = firstTurret.x - HALF_WINDOW_WIDTH;
                                camY = firstTurret.y - HALF_WINDOW_HEIGHT;
                                             
                                startCameraMove(
                                                        (camX < 0 ? 0 : camX),
                                                        (camY < 0 ? 0 : camY)
                                );                                                                                
                                // 3 is none of the named modes, so update's switch handles no keys
                                // while it holds; the sniper hint check in paint still runs.
                                state = 3;
                                                                                                
                                hero.setState(0);
                                
                                pursuing = true;                                
                                break;
                            }
                            
                            // 尚不能使用时保留道具并结束扫描
                            break scan;
                        }
                        
                        case 3: // 散弹
                        {
                        	sandanCount += 100;
                        	                        	
                        	// The marker loop draws up to attackCount targets, so this raises how
                        	// many of the nearest targets get marked; resetLevel sets it back to
                        	// 1.
                        	hero.attackCount = hero.maxHealth; 
                        	
                            // Clearing fireReady stops the timer block from placing another
                            // shotgun pickup until other code sets the flag again.
                            fireReady = false;
                            
                            break;
                        }
                        
                        case 4: // 狙击子弹
                        	++awpCount;
                            break;
                        
                        case 5: // 爆破包
                        	++c4Count;
                            break;
                        
                        case 6:
                        {
                        	// Puts every pillar, the code-38 monsters, into state 2; with no
                        	// pillars nothing changes.
                        	if(!pillars.isEmpty())
                            {
                                for(int j=pillars.size()-1; j>=0; --j)
                                {                            
                                    ((Monster)pillars.elementAt(j)).setState(2);
                                }
                            }
                            break;
                        }
                        
                    }
                    // Reached for every type except an unusable key, which left the loop through
                    // break scan and stays on the map.
                    entities.removeElementAt(i);
                }
            }
        }
        
        // 绘制背景
        mapView.paint(g);
       
        // 绘制地面窟窿
        for(int l=0; l<holes.length; ++l) 
        {
        	// Hole lifecycle: index 0 plays animation 0 and switches to 1 when done; index 1 frees
        	// the slot when done. A hole freed this frame was already painted, and is skipped from
        	// the next frame.
        	IndexedSprite m = holes[l];
        	
            if(m.lastSetIndex != -1) 
            	m.paintRelative(g, false);
            
            if(m.lastSetIndex == 0) 
            {
                // 出现动画结束后播放消失动画
                if(m.done) 
                	m.setAnimation(1);	                
            } else if(m.lastSetIndex == 1) 
            {
                if(m.done) 
                	m.lastSetIndex = -1;                
            }
        }
        
        // 更新除玩家外的实体
        for(int i=0; i<spriteCount; ++i) 
        {
            // The hero was already updated earlier in the frame, or held still during a camera
            // move, so it is skipped here.
            if(sprites[i] != hero) 
            {
                sprites[i].update();
            }
        }        
        
        // 冒泡排序,按y由大到小
        for(int i=0; i<spriteCount-1; ++i) 
        {
            // Sorts sprites by y descending so the last slot holds the smallest y; a pass with no
            // swap ends the sort early, and equal y keeps the current order.
            swapped = false;
            
            for(int j=0; j<spriteCount-1; ++j) 
            {
                if(sprites[j].y < sprites[j + 1].y) 
                {
                	swapped = true;                    
                    // 交换
                	Actor tempEntity = sprites[j];                
                	sprites[j] = sprites[j + 1];
                	sprites[j + 1] = tempEntity;
                }
            }            

            if(!swapped) 
            	break; // 已排序
        }
        
        // 标记彼此靠近的实体
        for(int i=0; i<spriteCount; ++i) 
        {
            // For each non-hero sprite A, any other non-hero sprite B whose 140 by 140 box
            // overlaps A's point (A.x, A.y - 20) marks both engaged. The box spans B.x - 85 to B.x
            // + 55 and B.y - 90 to B.y + 50, so it reaches further left than right. This loop only
            // sets engaged, never clears it.
            if(sprites[i] != hero) 
            {
            	spriteA = sprites[i];
            	
            	for(int j=0; j<spriteCount; ++j) 
            	{
            		spriteB = sprites[j];
            		if(spriteB != hero
                    && spriteB != spriteA
                    && GameCanvas.rectsOverlap                                
                    						(
                    												spriteA.x,
                    												spriteA.y - 20,
                    												1,
                    												1, 
                    												spriteB.x - 15 - 70,
                    												spriteB.y - 20 - 70,
                    												140, 140                                                
                    						)
                    )
                    {
                    	spriteA.engaged = true;
                    	spriteB.engaged = true;
                    }        		
            	}            	                
            }                    
        }
        
        // Walks sprites from the last slot (smallest y) downward while walking entities forward
        // (smallest y first), painting whichever lies further back, so both lists come out in one
        // back-to-front order. Example: an entity at y 100 and sprites at y 90 and 120 draw as
        // sprite 90, entity 100, then sprite 120 in the loop after this one.
        drawIndex = spriteCount - 1;        
        
        // 实体与Sprite按深度交错绘制
        for(int i = 0; i < entities.size();) 
        {
        	currentEntity = (ImageSprite)entities.elementAt(i);
        	// Once every sprite is drawn, the remaining entities are painted in their list order.
        	if(drawIndex < 0) 
            {            	
            	currentEntity.paint(g);
                ++i;
                continue;
            }
            
            // An entity wins a tie in y only when its x is smaller than the sprite's.
            if(currentEntity.y < sprites[drawIndex].y) 
            {
            	currentEntity.paint(g);
                ++i;
            } else if(currentEntity.y == sprites[drawIndex].y
                                            && currentEntity.x < sprites[drawIndex].x) 
            {// 同等深度
            	currentEntity.paint(g);
                ++i;
            } else {
                // A climbing hero is left out of the merge here and painted after everything else,
                // so it appears on top.
                if(!hero.climbing
                                || sprites[drawIndex] != hero) 
                {
                    sprites[drawIndex].paint(g);
                }
                
                --drawIndex; // 指向下一个
            }
        }
              
        // 绘制剩余Sprite实体
        if(drawIndex >= 0) 
        {
            // Sprites left after the entities run out are drawn from drawIndex down to 0, that is
            // in rising y.
            for(int i=drawIndex; i>=0; --i) 
            {
                if(!hero.climbing || sprites[i] != hero)
                    sprites[i].paint(g);
            }
        }
        
        if(hero.climbing) 
        	hero.paint(g);           

        // seventhTurret is not in entities, so it is painted here, above all depth-sorted objects.
        if(seventhTurret != null)
            seventhTurret.paint(g);
        
        // 绘制子弹回尘
        for(int j=0; j<bullets.length; ++j) 
        {
        	// A dust sprite is painted while active and freed once its animation reports done, so
        	// activateBullet can reuse it.
        	AnimatedSprite dust = bullets[j];
        	
            if(dust.currentSet != -1) 
            	dust.paintRelative(g, false);
            
            if(dust.done) 
            	dust.currentSet = -1;            
        }
        
        if(!effects.isEmpty()) 
        {
            for(int i=0; i<effects.size(); ++i) 
            {
                // Each Board is a thrown object driven through rows of waypoints: mode 0 flies
                // forward, mode 1 plays the explosion and mode 2 flies backward. active becoming
                // true marks a board finished, and finished boards are removed after this loop.
                Board board = (Board)effects.elementAt(i);
                
                if(!board.active) 
                {
                    if(board.mode == 0) 
                    { // 沿抛物线飞行
                        // The first three frames are a delay with nothing drawn; on the third,
                        // flight starts at waypoint row 2.
                        if(board.elapsed < 3) 
                        {
                            ++board.elapsed;
                            
                            if(board.elapsed == 3) 
                            {
                                board.stage = 2;
                                
                                board.x = board.waypoints[board.stage][0];
                                board.y = board.waypoints[board.stage][1];
                            }
                        } else {
                            // 更新粒子效果
                            board.spawnParticle(
                                                                    board.x,
                                                                    board.y
                                                    );
                            
                            // Each flight frame adds a particle at the current point, paints all
                            // particles, moves to the next waypoint and draws the board there, so
                            // particles trail one step behind it.
                            for(int ix = 0; ix < board.particles.length; ++ix) 
                                board.particles[ix].paint(g);
                            
                            board.x = board.waypoints[board.stage][0];
                            board.y = board.waypoints[board.stage][1];
                            
                            board.paintRelative(g, false);
                            
                            // Forward flight ends when stage reaches rowCount, the number of
                            // waypoint rows; it then selects cell 0 of the blast cursor, while
                            // backward flight uses cell 1.
                            ++board.stage;                            
                            if(board.stage == board.rowCount) { // 抛物线结束
                                GameCanvas.playSound(3);
                                board.cursor.selectCell(0);
                                board.mode = 1; // 爆炸
                            }
                        }
                    } else if(board.mode == 1) {
                    	CursorSprite blast = board.cursor;
                        
                    	// The damage test runs on every frame the blast is painted while
                    	// getBoxCount(0) is nonzero, so a sprite that stays inside the area loses
                    	// 50 on each such frame.
                    	blast.paintRelative(g, false);
                    	
                    	// The first box of the explosion frame is the blast area, copied into the
                    	// owner's blastBox as x, y, width, height. It is tested against each
                    	// target's box 1, and every hit sprite loses 50.
                    	if(blast.getBoxCount(0) != 0) {                                                    
                            blast.getBox(0, 0, blast.owner.blastBox); // 爆炸范围
                            
                            for(int t=0; t<spriteCount; ++t) 
                            {
                                if(sprites[t]
                                                .hitTest(
                                                                        1,
                                                                        blast.owner.blastBox[0],
                                                                        blast.owner.blastBox[1],
                                                                        blast.owner.blastBox[2],
                                                                        blast.owner.blastBox[3]
                                                )
                                )
                                    sprites[t].takeDamage(50);
                            }
                            // A blast only flags hidden turrets as activated, without dealing
                            // damage; ones already activated are left as they are.
                            if(!hiddenTurrets.isEmpty())
                            {
                                for(int k=hiddenTurrets.size()-1; k>=0; --k)
                                {
                                	hiddenTurret = (Monster)hiddenTurrets.elementAt(k);
                                    
                                    if(hiddenTurret
                                                    .hitTest(
                                                                            1,
                                                                            blast.owner.blastBox[0],
                                                                            blast.owner.blastBox[1],
                                                                            blast.owner.blastBox[2],
                                                                            blast.owner.blastBox[3]
                                                    )
                                                    && !hiddenTurret.activated
                                    )
                                    {
                                        hiddenTurret.activated = true;
                                    }
                                }
                            }
                            
                            // fifthTurret states 1 to 7 reset to 0 when box 2 is hit. States 8 and
                            // above, the values wheelFrames holds, also set screenState 1 and deal
                            // 100 to the hero. The lower-state check runs first, so a turret it
                            // resets to 0 fails the second.
                            if(fifthTurret != null 
                            		&& fifthTurret.getState() != 0)
                            {
                                if(fifthTurret.getState() < 8
                                                && fifthTurret.hitTest(2, blast.owner.blastBox[0], blast.owner.blastBox[1], blast.owner.blastBox[2], blast.owner.blastBox[3])
                                )
                                {
                                    fifthTurret.setState(0);
                                }
                                
                                if(fifthTurret.getState() >= 8
                                                && fifthTurret.hitTest(
                                                                        2,
                                                                        blast.owner.blastBox[0],
                                                                        blast.owner.blastBox[1],
                                                                        blast.owner.blastBox[2],
                                                                        blast.owner.blastBox[3]
                                                )
                                )
                                {
                                    hero.setScreenState(1);
                                    
                                    fifthTurret.setState(0);
                                    
                                    hero.takeDamage(100);                                    
                                }
                            }
                        }
                        
                        // The explosion ends when the cursor animation is done: the board is
                        // flagged finished, its mode reset to 0 and all its particles expired.
                        if(board.cursor.done) { // 动画结束                            
                            board.active = true; // 标识过期                            
                            board.mode = 0;
                            
                            for(int ix = 0; ix < board.particles.length; ++ix)
                            {
                                board.particles[ix].expired = true; // 粒子过期
                            }                                                 
                        }
                    } else if(board.mode == 2) {
                        // Mode 2 first shows the board in place for three frames and plays sound 3
                        // on the third, then steps back two waypoint rows per frame; reaching row
                        // 0 or below switches to the cell-1 explosion.
                        if(board.elapsed < 3) {
                            ++board.elapsed;
                            
                            board.paintRelative(g, false);                            
                            if(board.elapsed == 3) {                                
                                GameCanvas.playSound(3);
                            }
                        } else {
                            // 更新粒子效果
                            board.spawnParticle(board.x, board.y);
                            
                            for(int ix = 0; ix < board.particles.length; ++ix) 
                                board.particles[ix].paint(g);
                            
                            board.x = board.waypoints[board.stage][0];
                            board.y = board.waypoints[board.stage][1];
                            
                            board.paintRelative(g, false);
                            
                            board.stage -= 2;
                            
                            if(board.stage <= 0) { // 抛物线结束
                                GameCanvas.playSound(3);
                                board.cursor.selectCell(1);
                                board.mode = 1; // 爆炸
                            }
                        }
                    }
                }
            }
            
            // Finished boards are removed here, after the update loop has run over all of them.
            for(int i=0; i<effects.size(); ++i) 
            {
                if(((Board)effects
                                .elementAt(i))
                                .active
                )
                {
                    effects.removeElementAt(i);
                }
            }
        }              
        
        // 被敌方狙击手瞄准
        if(sixthTurret != null && !(state == HERO_STATE_SNIPER || state == HERO_STATE_TALK) && !cameraMoving && (sixthTurret.getState() != 6))
        {        	        	
            // hero.state 3 or 12 resets the countdown to 18 frames, shown as 9. These actions are
            // treated as being under cover.
            if(hero.state == 3
            		|| hero.state == 12)
            {   
            	// 重置倒数
            	hintCountdown = 6*3;
            }
            else
            {
            	// The watch area is a 720 by 960 box centred on sixthTurret, from x - 360 and y -
            	// 480, tested against the hero point (hero.x, hero.y - 20). Leaving it only clears
            	// hintActive; the countdown keeps its value.
            	if(!GameCanvas.rectsOverlap(hero.x, hero.y - 20, 1, 1, sixthTurret.x - SCREEN_WIDTH - HALF_WINDOW_WIDTH, sixthTurret.y - SCREEN_HEIGHT - HALF_WINDOW_HEIGHT, SCREEN_WIDTH*3, SCREEN_HEIGHT*3))
                {
                	if(hintActive) // 脱离了
                		hintActive = false;
                }
                else
                {
                    if(!hintActive)
                    {
                    	// On entering the area the mark starts at hero.y + 30 and then homes in on
                    	// (hero.x, hero.y - 20).
                    	hintActive = true;
                    	hintX = hero.x;
                    	hintY = hero.y + 30;
                    }                	                	
                    
                    GameCanvas.setClipView(g);
                    // The mark is drawn at its position from before this frame's step.
                    g.drawImage(enemyTargetGlow, hintX - TileMap.viewX, hintY - TileMap.viewY, Graphics.HCENTER | Graphics.VCENTER);                                                                                    
                        	                    
                    g.setColor(0);
                    
                    // 准星沿X轴跟随玩家
                    if(hintX < hero.x)                     	
                    {
                    	// Each axis closes on the hero by 1, 2, 3 or 4 px per frame for gaps of
                    	// 1-10, 11-20, 21-30 and over 30 px. Example: the 50 px vertical gap at
                    	// start shrinks by 4 per frame to 30, then by 3 per frame to 18, then by 2
                    	// to 10, then by 1.
                    	hintDistX = Math.abs(hintX - hero.x);
                        
                        if(hintDistX > 0 && hintDistX <= 10)
                        	++hintX;                        
                        else if(hintDistX > 10 && hintDistX <= 20)
                        	hintX += 2;                       
                        else if(hintDistX > 20 && hintDistX <= 30)
                        	hintX += 3;
                        else if(hintDistX > 30)
                        	hintX += 4;
                    }
                    else if(hintX > hero.x)                                         
                    {
                    	hintDistX = Math.abs(hintX - hero.x);
                    	
                        if(hintDistX > 0 && hintDistX <= 10)
                        	--hintX;
                        else if(hintDistX > 10 && hintDistX <= 20)
                        	hintX -= 2;                        
                        else if(hintDistX > 20 && hintDistX <= 30)
                        	hintX -= 3;
                        else if(hintDistX > 30)
                        	hintX -= 4;
                    }
                    
                    // 准星沿Y轴跟随玩家
                    if(hintY < hero.y - 20)
                    {
                    	hintDistY = Math.abs(hintY - (hero.y - 20));
                        
                        if(hintDistY > 0 && hintDistY <= 10)
                        	++hintY;                      
                        else if(hintDistY > 10 && hintDistY <= 20)
                        	hintY += 2;                       
                        else if(hintDistY > 20 && hintDistY <= 30)
                        	hintY += 3;
                        else if(hintDistY > 30)
                        	hintY += 4;
                    }
                    else if(hintY > hero.y -20)                                         
                    {
                    	hintDistY = Math.abs(hintY - (hero.y - 20));
                        
                        if(hintDistY > 0 && hintDistY <= 10)
                        	--hintY;                      
                        else if(hintDistY > 10 && hintDistY <= 20)
                        	hintY -= 2;
                        else if(hintDistY > 20 && hintDistY <= 30)
                        	hintY -= 3;
                        else if(hintDistY > 30)
                        	hintY -= 4;
                    }
                    
                    // 准星落在玩家身上
                    if(GameCanvas.rectsOverlap(hero.x - 15, hero.y - 30, 30, 30, hintX, hintY, 1, 1))
                    {                                                    
                    	// The mark is on target when inside the 30 by 30 box above hero.y. The
                    	// value drawn is hintCountdown / 2, so over 18 frames it reads 9 down to
                    	// 0, and the decrement from 1 to 0 deals 100 damage.
                    	GameCanvas.drawText(g, hintX - 5 - TileMap.viewX, hintY - 6 - TileMap.viewY, String.valueOf(hintCountdown / 2));
                        
                    	 // 倒数
                        if(hintCountdown > 0)
                        {                            
                            --hintCountdown;
                            
                            // After reaching 0 the counter stays there: it neither counts again
                            // nor resets while the hero remains exposed; only hero.state 3 or 12
                            // or resetLevel restore 18.
                            if(hintCountdown == 0)
                            	hero.takeDamage(100);
                        }                                   
                    }                
                    else if(hintCountdown > 0)
                    	hintCountdown = 6*3;
                }
            }                                             
        }
        
        
        // Each direction key moves the aim 5 px, re-plots the trajectory from (hero.x, hero.y -
        // 20) and shows cursor animation 1 to 4 for up, down, left, right; with no key, animation
        // 0. Keys are checked in this order, so one applies per frame.
        if(state == HERO_STATE_AIM) {        	
            if(GameCanvas.isUp()) { // 上
                moveAim(0, -5);
                
                Trajectory.computePath(
                                                        hero.x,
                                                        hero.y - 20,
                                                        aimWorldX,
                                                        aimWorldY
                                );
                
                currentCursor.setAnimation(1);
            } else if(GameCanvas.isDown()) { // 下
                moveAim(0, 5);
                
                Trajectory.computePath(
                                                        hero.x,
                                                        hero.y - 20,
                                                        aimWorldX,
                                                        aimWorldY
                                );
                currentCursor.setAnimation(2);
            } else if(GameCanvas.isLeft()) { // 左								
                moveAim(-5, 0);
                
                Trajectory.computePath(
                                                        hero.x,
                                                        hero.y - 20,
                                                        aimWorldX,
                                                        aimWorldY
                                );
                currentCursor.setAnimation(3);
            } else if(GameCanvas.isRight()) { // 右
                moveAim(5, 0);
                
                Trajectory.computePath(hero.x, hero.y - 20, aimWorldX, aimWorldY);
                
                currentCursor.setAnimation(4);
            } else {
                currentCursor.setAnimation(0);
            }
            
            // The cursor follows the aim point every frame, also when no key moved it.
            currentCursor.x = aimWorldX;
            currentCursor.y = aimWorldY;
            
            currentCursor.paintRelative(g, false);
            
            
        } else if(state == HERO_STATE_SNIPER && !cameraMoving) {
            // Nudges are not clamped; the drift step below clamps the result into the margins in
            // the same frame, except while a shot is pending.
            if(GameCanvas.isUp())
            {
            	aimInRange = false;
            	nudgeAim(0, -5);
            }
            else if(GameCanvas.isDown()) 
            {            	
            	aimInRange = false;
            	nudgeAim(0, 5);
            }
            else if(GameCanvas.isLeft())
            {
            	aimInRange = false;
            	nudgeAim(-5, 0);	
            }
            else if(GameCanvas.isRight())
            {
            	aimInRange = false;
            	nudgeAim(5, 0);
            }
                                    
            GameCanvas.setClipView(g);
            // The scope image's top-left is placed 59 px left of and above the aim point; the
            // masks below treat the scope window as 118 by 118.
            aimRectX = aimWorldX - 59 - TileMap.viewX;
            aimRectY = aimWorldY - 59 - TileMap.viewY;
            
            // After a shot, 20 frames pass before the scene returns to normal mode and the camera
            // heads back to cameraPath[0], cameraPath[1], the origin the sniper move started from.
            if(fireDelay > -1) 
            {
                if(++fireDelay >= 20) 
                { // 结束
                	fireDelay = -1;
                    changeState(HERO_STATE_NORMAL);                 
                    startCameraMove(cameraPath[0], cameraPath[1]);
                }
            }
            
            g.drawImage(aimRing, aimRectX, aimRectY, 0);
            
            g.setColor(0);
            
            if(fireDelay == -1) 
            {
            	// Every ten frames a new drift of GameCanvas.random(1, 3) per axis is chosen, each
            	// sign flipped on GameCanvas.chance(50); the aim then moves by that drift each
            	// frame.
            	if(jitterPhase == 0) 
            	{
            		jitterDx = GameCanvas.random(1, 3);
                    jitterDy = GameCanvas.random(1, 3);
                    
                    randomFlag = GameCanvas.chance(50);
                    
                    if(randomFlag) 
                    	jitterDx = -jitterDx;
                    
                    randomFlag = GameCanvas.chance(50);
                    
                    if(randomFlag) 
                    	jitterDy = -jitterDy;
            	}
            	// The aim is then held between viewX + 20 and viewX + 220 and between viewY + 60
            	// and viewY + 260; hitting an edge clamps it and reverses that axis's drift, so it
            	// bounces.
            	aimWorldX += jitterDx;
            	aimWorldY += jitterDy;
                
                // X方向抖动限制
                if(aimWorldX < TileMap.viewX + marginX) {
                    aimWorldX = TileMap.viewX + marginX;
                    jitterDx = -jitterDx;
                }
                
                if(aimWorldX > TileMap.viewX
                                                + (SCREEN_WIDTH - marginX)) {
                    aimWorldX = TileMap.viewX
                                                    + (SCREEN_WIDTH - marginX);
                    jitterDx = -jitterDx;
                }
                
                // Y方向抖动限制
                if(aimWorldY < TileMap.viewY + marginY) {
                    aimWorldY = TileMap.viewY + marginY;
                    jitterDy = -jitterDy;
                }
                
                if(aimWorldY > TileMap.viewY
                                                + (SCREEN_HEIGHT - marginY)) {
                    aimWorldY = TileMap.viewY
                                                    + (SCREEN_HEIGHT - marginY);
                    jitterDy = -jitterDy;
                }
                
                ++jitterPhase;
                
                if(jitterPhase == 10) {
                    jitterPhase = 0;
                }
            }

            // 狙击镜四周遮罩
            if(aimRectY > 0) /* 上 */
            	g.fillRect(0, 0, SCREEN_WIDTH, aimRectY);
            // Four black fills cover the screen outside the 118 by 118 window, each only when the
            // window leaves room on that side: 202 = 320 - 118 and 122 = 240 - 118.
            if(aimRectY < 202) // 下
                g.fillRect(
                                                        0,
                                                        aimRectY + 118,
                                                        SCREEN_WIDTH,
                                                        SCREEN_HEIGHT
                                                                        - (aimRectY + 118)
                );        
            if(aimRectX > 0) /* 左 */
            	g.fillRect(0, 0, aimRectX, SCREEN_HEIGHT);
            if(aimRectX < 122) // 右
                g.fillRect(
                                                        aimRectX + 118,
                                                        0,
                                                        SCREEN_WIDTH
                                                                        - (aimRectX + 118),
                                                        SCREEN_HEIGHT
                );
        }  
        
        if(!visibleTargets.isEmpty()) 
        {
            blinkFrame++;	            
            if(blinkFrame > 1) 
            	blinkFrame = 0;	            
            GameCanvas.setClipView(g);                            
            
            // Marks at most attackCount targets, nearest first, 20 px above each target's y,
            // alternating between two images on successive frames.
            for(int m=0; m<hero.attackCount && m<visibleTargets.size();
            		++m) 
            {        	            
                labelTarget = (Sprite)visibleTargets.elementAt(m);
                int labelX = labelTarget.x;
                int labelY = labelTarget.y - 20;
                
                if(blinkFrame == 0)
                	g.drawImage(enemyMarkA, labelX - TileMap.viewX, labelY - TileMap.viewY, Graphics.HCENTER
                                                        | Graphics.VCENTER);
                else
                	g.drawImage(enemyMarkB, labelX - TileMap.viewX, labelY - TileMap.viewY, Graphics.HCENTER
                                                        | Graphics.VCENTER);
            }
        }
        
        if(barActive) {            
            // 埋设进度
            GameCanvas.setClipView(g);                        
            g.setColor(0);	            
            g.fillRect(barX, barY, barWidth, barHeight);	            
            // 完成部分
            g.setColor(0xff0000);            	           
            // The fill width works out to barFill with integer truncation: barFill 60 gives 60 *
            // 100 / 120 = 50, then 50 * 120 / 100 = 60; barFill 4 gives 400 / 120 = 3, then 360 /
            // 100 = 3.
            g.fillRect(barX, barY,  barFill
					* 100 / barWidth
					* barWidth / 100, barHeight);            
            g.setColor(0xffffff);
            g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            
            // The bar grows 4 px per frame and is clamped at 120, so from 0 it fills in 30 frames;
            // the frame after it reaches 120 decrements c4Count, ends the bar and starts a 40-tick
            // countdown.
            if(barFill == barWidth) 
            { // 埋设完成,开始倒数
                --c4Count;                
                barActive = false;
                countdownActive = true;                
                countdownTicks = 40;
            } else {
            	barFill += 4;
                if(barFill >= barWidth) 
                	barFill = barWidth;
            }                        
        }
        
        if(countdownActive) 
        {
        	GameCanvas.setClipView(g);
        	g.setColor(0);
            g.fillRect(counterX, counterY, counterWidth, counterHeight);
            g.setColor(0xff0000);
            // Draws countdownTicks / 2, so 40 ticks read 20 down to 0; after the tick at 0 the
            // value becomes -1, sound 9 plays and gameOver is set.
            g.drawString(String.valueOf(countdownTicks/2),
                                HALF_WINDOW_WIDTH, counterY + (counterHeight - GameCanvas.fontHeight()) / 2, Graphics.TOP
                                                | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawRect(counterX, counterY, counterWidth - 1, counterHeight - 1);            
            --countdownTicks;            
            if(countdownTicks < 0) {
            	GameCanvas.playSound(9);            	
            	gameOver = true;            	
                countdownActive = false;
            }
        }
        // The prompt box sits at fifthTurret's top-right, 50 by 20, converted to screen by the
        // view origin; fifthTurret must exist whenever screenState is nonzero.
        if(Player.screenState != 0) 
        { // 进出炮塔指示
            GameCanvas.setClipView(g);            
            // 背板
            g.setColor(0);            
            g.fillRect(
                                            fifthTurret.x + fifthTurret.width - TileMap.viewX,
                                            fifthTurret.y - fifthTurret.height - TileMap.viewY,
                                            50,
                                            20
            );            
            // 字符
            g.setColor(0xff00);            
            // screenState 1 shows the prompt for entering the turret, any other nonzero value the
            // prompt for leaving it.
            if(Player.screenState == 1) {
                g.drawString(
                                                        "按#进",
                                                        fifthTurret.x + 25 + fifthTurret.width
                                                                        - TileMap.viewX,
                                                        fifthTurret.y - fifthTurret.height
                                                                        - TileMap.viewY,
                                                        Graphics.TOP | Graphics.HCENTER 
                );
            } else {
                g.drawString(
                                                        "按#出",
                                                        fifthTurret.x + 25 + fifthTurret.width
                                                                        - TileMap.viewX,
                                                        fifthTurret.y - fifthTurret.height
                                                                        - TileMap.viewY,
                                                        Graphics.TOP | Graphics.HCENTER
                );
            }
            g.setColor(0xffffff);
            g.drawRect(fifthTurret.x + fifthTurret.width - TileMap.viewX, fifthTurret.y
                                            - fifthTurret.height - TileMap.viewY, 49, 19);            
        }
        
        if(dialogShowing) {
            GameCanvas.setClipView(g);
            
            // 绘制背板
            g.setColor(0);
            g.fillRect(screenX, screenY, screenWidth, screenHeight);
            
            g.setColor(0xffffff);
            g.drawRect(screenX, screenY, screenWidth - 1, screenHeight - 1);
            
            // 绘制头像
            headSprite.paintAt(g, false);            
            GameCanvas.setClipView(g);
            
            ++pulseIndex; // 动态指示                            
            if(pulseIndex == pulseOffsets.length)
            	pulseIndex = 0;            
            g.setColor(0x333333);
            // Two grey strips just under the box's right end carry the key-hint panels at x 197
            // and 220; the arrow inside each slides by pulseOffsets.
            g.fillRect(189, screenY + screenHeight + 1, 50, 4);
            g.fillRect(189, screenY + screenHeight + 6, 50, 4);            
            
            
            g.drawImage(poundPanel, 197, screenY + screenHeight + 1, 0);
            g.drawImage(poundSj, 205 + pulseOffsets[pulseIndex], screenY
                                            + screenHeight + 2, 0);
            
            g.drawImage(fivePanel, 220, screenY + screenHeight + 1, 0);
            g.drawImage(fiveSj, 228 + pulseOffsets[pulseIndex], screenY
                                            + screenHeight + 2, 0);                        
            g.setColor(0xfffffe);
            
            // 逐字显示中,先画已完成的行
            if(dialogBox.initialized) 
            {
                for(int j=0; j<dialogBox.page; ++j)
                {
                    g.drawString(
                                                            dialogBox.entries[dialogBox.offset 
                                                                            * dialogBox.perPage + j],
                                                            dialogBox.startX,
                                                            dialogBox.startY + j * GameCanvas.fontHeight(), 
                                                            0
                    );
                }
            } else 
            { // 绘制整页
                headSprite.setAnimation(
                                                        (currentFlags[dialogIndex] << 1)
                );
                
                for(int j = 0; j <= dialogBox.page; ++j)
                {
                    g.drawString(
                                                            dialogBox.entries[dialogBox.offset 
                                                                            * dialogBox.perPage + j],
                                                            dialogBox.startX,
                                                            dialogBox.startY + j * GameCanvas.fontHeight(), 
                                                            0
                    );
                }
            }
            
            if(dialogBox.initialized) 
            {
				for (int i = 0; i < dialogBox.entries[dialogBox.offset 
						* dialogBox.perPage + dialogBox.page].length(); ++i) {
					g.drawString(
							dialogBox.entries[dialogBox.offset
									* dialogBox.perPage + dialogBox.page]
									.substring(0, dialogBox.cursor),
							dialogBox.startX, dialogBox.startY + dialogBox.page
									* GameCanvas.fontHeight(), 0);
				}
                // cursor grows by one character per frame; past the line's end it moves to the
                // next line, unless this is the string's last entry or the page's last line, which
                // ends typing.
                ++dialogBox.cursor;
                if(dialogBox.cursor > dialogBox.entries[dialogBox.offset
                                                * dialogBox.perPage + dialogBox.page].length())
                {                    
                    if((dialogBox.page + dialogBox.offset * dialogBox.perPage) != dialogBox.entries.length - 1
                                                    && dialogBox.page < dialogBox.perPage - 1) 
                    {                    	
                        dialogBox.cursor = 0; // 下一行
                        ++dialogBox.page;
                    } else { // 完毕
                        dialogBox.initialized = false;
                    }
                }
            }
        }                    
        
        
        
        // 绘制HUD
        GameCanvas.setClipView(g);
        // HUD layers draw in a fixed order: background, item icons with counts (only for counts
        // above 0), the rifle with hero.energy over 30, then head and break overlays on top.
        g.drawImage(hudBack, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
       
        if(c4Count > 0)
        {
        	g.drawImage(hudC4, 71, 281, 0);
            GameCanvas.drawNumber(g, 86, 287, String.valueOf(c4Count));
        }
        if(shouleiCount > 0)
        {
        	g.drawImage(hudGrenade, 47, 279, 0);
            GameCanvas.drawNumber(g, 59, 285, String.valueOf(shouleiCount));
        }
        if(awpCount > 0) 
        {
        	g.drawImage(hudAwp, 170, 272, 0);        	
            GameCanvas.drawNumber(g, 211, 280, String.valueOf(awpCount));            
        }
        
        // 当前武器步枪
        g.drawImage(hudBuqiang, 98, 273, 0);        
        
        // 步枪弹药显示 
        GameCanvas.drawCounter(
                                g,
                                121,
                                286,
                                String.valueOf(hero.energy),
                                String.valueOf(30)
        );                
        
        if(sandanCount > 0)
        {
        	g.drawImage(hudSandan, 136, 273, 0);        	
            GameCanvas.drawNumber(g, 160, 288, String.valueOf(sandanCount));
        }             
        
        g.drawImage(hudHead, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(hudBreak, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);                        
        
        // 绘制生命条
        g.setColor(0x333333);
        g.fillRect(12, 315, 40, 5);  
        g.setColor(0xff0000);                                        
        // The health bar is 40 px wide: health 75 gives 40 * 75 / 100 = 30 px of red.
        g.fillRect(12, 315, 40 * hero.health / 100, 5);
        
        g.setColor(0);
        g.drawRect(12, 315, 39, 4);                                                      
       
        // 绘制蓄力条
        g.setColor(0x333333);
        g.fillRect(12, 310, 40, 5);                           
        
        if(Player.waiting) 
        {
            g.setColor(0x00ffff);                                                
            // The charge width is 40 * waitTicks * 100 / chargeMax / 100; waitTicks 5 of 20 gives
            // 20000 / 20 = 1000, then 10 px. A full bar calls hero.reset.
            g.fillRect(12, 310, 40 * Player.waitTicks * 100 / Player.chargeMax / 100, 5);
            
            if(Player.waitTicks == Player.chargeMax) {
                hero.reset();
            }
        }        
        
        g.setColor(0);
        g.drawRect(12, 310, 39, 4);                                                      
        
        // HUD结束
        if(redrawTiles)
        {
        	// Tiles tileImage in a 4 by 4 grid 60 by 80 apart, which covers exactly 240 by 320,
        	// once per requestRedraw.
        	for(int i=0; i<4; ++i)
            {
                for(int j=0; j<4; ++j) 
                {
                    g.drawImage(tileImage, j * 60, i * 80, 0);                    
                }
            }
            redrawTiles = false;
        }
        
        /* 倒计时 */
        if(!timerPaused && introTimer != 0 && hero.state != 10 && state != HERO_STATE_TALK)
        {
            // The timer runs only while unpaused, nonzero, outside dialog and with hero.state not
            // 10; 1000 frames read 100 down to 0, and reaching 0 sets gameLost.
            --introTimer;            	
            GameCanvas.drawText(g, 5, 5, String.valueOf(introTimer/10));
            
            if(introTimer == 0)
            {                
                gameLost = true;            		
            }
            else if(sandanCount == 0 && fireReady)
            {            		
                // The replacement pickup relies on prop3Template and cachePos from resetLevel,
                // which are set only when the map had a code-23 tile.
                fireReady = false;
                
                // 重新放置散弹
                KindSprite prop3 = new KindSprite(prop3Template, prop3Frames,
                                                        cachePos[0], cachePos[1], 3);
                
                entities.addElement(prop3);                        
            }
        }
        
        if(gameLost)
        {            
        	// When gameLost is set the level counter advances: past 13 it is clamped and
        	// onAllLevelsDone is called, otherwise onLevelDone. System.gc is requested first.
        	System.gc();
        	
            if(++level > lastLevel) 
            {
                level = lastLevel;                
            	GameCanvas.gameOverHandler.onAllLevelsDone();
                return;
            }
            
            // 进入下一关
            GameCanvas.gameOverHandler.onLevelDone();
        }               
    }
	
	// 开启对应的对话
	public static void startDialog(int level) 
	{
        // Switches to dialog mode and opens dialog number level of the current level's tables,
        // marking it in OPEN_STAGES. Precondition: resetLevel chose dialog tables for this level,
        // so OPEN_STAGES and the tables are non-null, and level is below both 10 and the table
        // length.
        state = HERO_STATE_TALK;
        
        dialogShowing = true;
        
        OPEN_STAGES[level] = true; // 标记对话已开启
        
        dialogIndex = 0;
        
        currentFlags = similarFlags[level];
        currentDialog = similarDialogs[level];
        // The odd head animation goes with the first string, and the string is wrapped to 187 px
        // before being handed to dialogBox.
        headSprite.setAnimation((currentFlags[dialogIndex] << 1) + 1);
        
        dialogBox.setEntries(
                                                HUD_MARKER_X + HUD_MARKER_W + 3,
                                                HUD_MARKER_Y,
                                                HUD_MARKER_H,
                                                GameCanvas
                                                                .wrapText(currentDialog[0], SCREEN_WIDTH
                                                                                - (HUD_MARKER_X + HUD_MARKER_W + 3) - 3)
        );
    }
	
    // 切换到下一页
    private static boolean advanceDialog()
    {
        // Moves to the next page of the same string if there is one, restarting the typing and the
        // odd head animation; returns false on the last page so the caller can move to the next
        // string or close.
        if(dialogBox.offset < dialogBox.pageCount - 1) 
        {
            dialogBox.cursor = 0;
            dialogBox.page = 0;
            ++dialogBox.offset;
            dialogBox.initialized = true;
            headSprite.setAnimation((currentFlags[dialogIndex] << 1) + 1);
            return true;
        } else {
            return false;
        }
    }
    
    // 关闭对话
    private static void endDialog()
    {           
        // Closing does not clear the OPEN_STAGES flag that startDialog set, and always returns to
        // normal mode.
        state = HERO_STATE_NORMAL;
        
        dialogShowing = false;               
    }
    
    // 请求重绘
    public static void requestRedraw()
    {
    	// The next paint covers the screen with the tile image once and then clears the flag.
    	redrawTiles = true;    	
    }    
    
    /**
     * Reads keys once per frame for the current mode and does nothing while the camera moves.
     * Several paths clear GameCanvas.pressedKey so the same press is not read again after a mode
     * change.
     */
    public final void update()
    {   
    	if(cameraMoving) return;
    	        
        switch(state) {
            case HERO_STATE_NORMAL: {
            	if(GameCanvas.isFire()) 
                {                	                    
                    // With no grenades the method returns, which also skips the confirm-key and
                    // turret checks for this frame.
                    if(shouleiCount == 0)
                    	return;
                	
                	// Aiming a grenade needs at least one grenade and hero.state 0 or 3.
                	// pressedKey is cleared so the same press is not read again in aim mode.
                	if(hero.state == 0
                                                    || hero.state == 3) 
                    { 
                        // Aiming needs hero.state 0 or 3, and the key is cleared before aim mode
                        // reads input.
                        GameCanvas.pressedKey = 0;
                        changeState(HERO_STATE_AIM); // 瞄准                        
                    }
                }
                
                // 进出炮台
                if(GameCanvas.isConfirm()) {
                    // Confirm toggles the hero into and out of fifthTurret when screenState is 1
                    // or 2: entering turns the wheel to its middle value 8, leaving puts the
                    // turret in state 0. Both return before the sniper check.
                    if(Player.screenState == 1) {
                        hero.setScreenState(2);
                        
                        wheelIndex = 3;
                                                
                        fifthTurret.setState(wheelFrames[wheelIndex]);
                        return;
                    } else if(Player.screenState == 2) {
                        hero.setScreenState(1);
                        
                        fifthTurret.setState(0);
                        return;
                    }
                    
                    // 狙击
                    if(awpCount == 0) 
                    	return;

                    // Sniping needs sniper ammo and hero.state 3, which is the state where the
                    // sniper countdown is also held off. This assumes sixthTurret exists.
                    if(hero.state != 3) 
                    	return;
                    if(cameraMoving) 
                    	return;
                                        
                    // A fresh drift is chosen on the first scope frame because jitterPhase is 0.
                    jitterPhase = 0;                    
                    
                    int camX, camY;
                    // Places the point 32 px right of sixthTurret.x at the view's horizontal
                    // centre and sixthTurret.y at the view's bottom edge, since camY = y - 160 -
                    // 160 = y - 320; both are clamped at 0.
                    camX = sixthTurret.x + 32 - HALF_WINDOW_WIDTH;
                    camY = (sixthTurret.y - HALF_WINDOW_HEIGHT - HALF_WINDOW_HEIGHT);
                                        
                    startCameraMove((camX < 0 ? 0 : camX), (camY < 0 ? 0 : camY));                                        
                    changeState(HERO_STATE_SNIPER);                  
                }	                    
                
                
                // 转动炮台
                if(Player.screenState == 2) 
                {                	
                    // Inside the turret, left and right step the wheel through wheelFrames,
                    // stopping at either end; a left press breaks out before the right check.
                    if(GameCanvas.isLeft()) 
                    {                        
                        if(wheelIndex > 0) {
                            --wheelIndex;                            
                            fifthTurret.setState(wheelFrames[wheelIndex]);
                        }                        
                        break;                    
                    }
                    
                    if(GameCanvas.isRight()) {
                        if(wheelIndex < wheelFrames.length - 1) {
                            ++wheelIndex;                            
                            fifthTurret.setState(wheelFrames[wheelIndex]);
                        }
                    }
                }
                
                break;                
            }         
                
            case HERO_STATE_AIM: {
                // Fire cancels aiming; action throws only while aimInRange, otherwise sound 2
                // plays and the grenade is kept.
                if(GameCanvas.isFire()) 
                { // 取消投掷
                    changeState(HERO_STATE_NORMAL);
                } else if(GameCanvas.isAction()) 
                { // 确定投掷
                    if(aimInRange) {
                        // A throw spends a grenade, turns the hero toward the aim with
                        // directionTo, sets hero.state 6 and adds a new Board to effects for paint
                        // to animate.
                        --shouleiCount;
                        
                        changeState(HERO_STATE_NORMAL);
                        hero.setDirection(directionTo(aimWorldX, aimWorldY));
                        hero.setState(6);
                        
                        Board board =
                                new Board(
                                                                        grenadeTemplate,
                                                                        grenadeFrames,
                                                                        0
                                        );
                        effects.addElement(board); 
                        
                    } else { // 超出范围
                        GameCanvas.playSound(2);
                    }
                    
                    GameCanvas.pressedKey = 0;
                }
                break;
            }
              
            case HERO_STATE_SNIPER: {
                // No input is read during the 20 frames after a shot.
                if(fireDelay > -1) 
                	return;
                
                if(GameCanvas.isConfirm()) { // 切换回普通状态                    
                	changeState(HERO_STATE_NORMAL);                    
                	startCameraMove(cameraPath[0], cameraPath[1]);
                } else if(GameCanvas.isAction()) { // 开火                	
                    // Each shot spends one round and deals 100 to every non-hero sprite whose box
                    // 1 contains the aim point.
                    --awpCount;
                    
                    for(int j=0; j<spriteCount; ++j) 
                    {
                        if(sprites[j] != hero
                                && sprites[j]
                                                .hitTest(
                                                                        1,
                                                                        aimWorldX,
                                                                        aimWorldY,
                                                                        1,
                                                                        1
                                                )
                        )
                            sprites[j].takeDamage(100);
                    }
                    
                    if(sixthTurret != null) 
                    {
                        // A hit on box 0 of sixthTurret sets canFire and state 5; a miss puts a
                        // new sniper-ammo pickup back at ambushPos.
                        if(sixthTurret
                                        .hitTest(
                                                                0,
                                                                aimWorldX,
                                                                aimWorldY,
                                                                1,
                                                                1
                                        )
                        )
                        {
                            // 击毙狙击手
                            canFire = true;                            
                            sixthTurret.setState(5);                
                        } 
                        else 
                        { // 未击中,补回狙击子弹
                            KindSprite prop4 = new KindSprite(prop4Template, prop4Frames,
                                    ambushPos[0], ambushPos[1], 4);
                            entities.addElement(prop4);
                        }
                    }
                    
                    // 播放开枪动画后再回到原位
                    fireDelay = 0;
                    
                    // Sniper mode is only entered through the confirm path that reads sixthTurret,
                    // so it is non-null here; the aim moves to its top middle, x + width / 2 and y
                    // - height.
                    aimWorldX = sixthTurret.x + sixthTurret.width / 2;
                    aimWorldY = sixthTurret.y
                                                    - (sixthTurret.height);
                }
                
                break;
            }
            
            case HERO_STATE_TALK: {
                if(GameCanvas.isAction()) 
                {
                    if(dialogBox.initialized) { // 逐字显示中则直接显示全部
                        if(dialogBox.offset == dialogBox.pageCount - 1) {
                            dialogBox.page = (
                            		dialogBox.entries.length - 1)
                            		% dialogBox.perPage;
                        } else {
                            dialogBox.page = dialogBox.perPage - 1;
                        }
                        
                        dialogBox.initialized = false;
                        
                        headSprite
                                        .setAnimation(
                                                                (currentFlags[dialogIndex] << 1)
                                        );                        
                        return;
                    }                    
                    
                    // On the last string a further page is shown if there is one, else the dialog
                    // closes; on earlier strings the next page is shown or, failing that, the next
                    // string is wrapped and started with its odd head animation.
                    if(dialogIndex == currentDialog.length - 1)
                    {
                    	if(!advanceDialog()) 
                    	{
                    		endDialog();                                                
                        
                    		GameCanvas.pressedKey = 0;
                    	}
                    } else {
                        if(!advanceDialog()) {
                            dialogIndex++;
                            
                            dialogBox
                                .setEntries(
                                                                HUD_MARKER_X + HUD_MARKER_W + 3,
                                                                HUD_MARKER_Y,
                                                                HUD_MARKER_H,
                                                                GameCanvas
                                                                                .wrapText(
                                                                                                currentDialog[dialogIndex],
                                                                                                SCREEN_WIDTH
                                                                                                                - (HUD_MARKER_X
                                                                                                                                + HUD_MARKER_W + 3) - 3)
                                );                            
                            headSprite.setAnimation(
                                (currentFlags[dialogIndex] << 1) + 1
                            );
                        }
                    }                    
                } 
                
                else if(GameCanvas.isConfirm())
                { // 强制关闭		                	
                	endDialog();                    
                	GameCanvas.pressedKey = 0;
                }	                
                break;
            }
        }	      	             
    }	        

	/**
	 * Builds the resource names from the level number; level 3 reads /3.map and /3.dmap.
	 */
	public static void loadLevelMaps() 
	{
        mapView.loadMap(                                                
                                                                                "/" + level + ".map",
                                                                                "/" + level + ".dmap"
                                                                );
	}
    
	/**
	 * Rebuilds the scene for the current level: clears containers, frees the last level's art,
	 * loads the map image and dialog tables, resets counters and the hero, creates objects from
	 * tile layer 2, sorts entities by y and adds the hero as the last sprite.
	 */
	public final void resetLevel()
    {
        state = HERO_STATE_NORMAL;
        
        // Cleared before the tile scan appends to them, so no turret, pickup or effect from the
        // previous level survives.
        effects.removeAllElements();
        entities.removeAllElements();
        hiddenTurrets.removeAllElements();
        pillars.removeAllElements();
        
        // Nulled so the lazy loads in the tile scan fetch only what this level uses, and System.gc
        // below can reclaim the rest.
        turret0Template = null;
        turret0Frames = null;
        turret1Template = null;
        turret1Frames = null;
        turret2Template = null;
        turret2Frames = null;
        turret3Template = null;
        turret3Frames = null;
        turret4Template = null;
        turret4Frames = null;
        turret5Template = null;
        turret5Frames = null;
        turret6Template = null;
        turret6Frames = null;
        turret7Template = null;
        turret7Frames = null;
        turret8Template = null;
        turret8Frames = null;        
        
        prop0Template = null;
        prop0Frames = null;
        prop1Template = null;
        prop1Frames = null;
        prop2Template = null;
        prop2Frames = null;
        prop3Template = null;
        prop3Frames = null;
        prop4Template = null;
        prop4Frames = null;
        prop5Template = null;
        prop5Frames = null;
        prop6Template = null;
        prop6Frames = null;
                      
        aimRing = null;
        enemyTargetGlow = null;
        
        // Nulled so levels without dialogs keep them null; OPEN_STAGES is recreated below only
        // when a dialog table was chosen.
        similarFlags = null;
        similarDialogs = null;
        OPEN_STAGES = null;

        System.gc();
        GameCanvas.setLoadStep(10);
        
        
        GameCanvas.setLoadStep(20);
        
        // Enemies start active except on levels 2, 3 and 5, which set this false.
        Monster.active = true;
        
        // Levels 0-2 use map0, 3-5 map1, 6-8 map2, 9-10 map3 and 11-13 map4; levels 4, 7, 9 and 12
        // choose no dialog tables.
        if(level == 0)
        {                                                                                
            mapImage = ImageUtil.loadImage("/map0.io");     	 
            GameCanvas.setLoadStep(30);            
            mapView.layers[0].splitImage(mapImage);
            mapView.layers[1].loadFrames("/big0.pkg");                       
            similarFlags = flagsLevel0;
            similarDialogs = dialogsLevel0;
        }              
        
        else if(level == 1)
        {                                                                                
            mapImage = ImageUtil.loadImage("/map0.io");     	 
            GameCanvas.setLoadStep(30);            
            mapView.layers[0].splitImage(mapImage);
            mapView.layers[1].loadFrames("/big0.pkg");                       
            similarFlags = flagsLevel1;
            similarDialogs = dialogsLevel1;
        }
		else if (level == 2) 
		{
            mapImage = ImageUtil.loadImage("/map0.io");
            GameCanvas.setLoadStep(30);
            mapView.layers[0].splitImage(mapImage); 
            mapView.layers[1].loadFrames("/big0.pkg");
            similarFlags = flagsLevel2;
            similarDialogs = dialogsLevel2;
			Monster.active = false;
           
        } else if (level == 3) 
        {
             mapImage = ImageUtil.loadImage("/map1.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big1.pkg");
             similarFlags = flagsLevel3;
             similarDialogs = dialogsLevel3;         
             Monster.active = false;
        }
        else if (level == 4) 
        {
             mapImage = ImageUtil.loadImage("/map1.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big1.pkg");
        }
        else if (level == 5)
        {
             mapImage = ImageUtil.loadImage("/map1.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big1.pkg");
             similarFlags = flagsLevel5;
             similarDialogs = dialogsLevel5;
             Monster.active = false;
        }
        else if (level == 6) 
        {
             mapImage = ImageUtil.loadImage("/map2.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big2.pkg");
             similarFlags = flagsLevel6;
             similarDialogs = dialogsLevel6;           
        }
        else if (level == 7) 
        {
             mapImage = ImageUtil.loadImage("/map2.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big2.pkg");
        }
        else if (level == 8) 
        {
             mapImage = ImageUtil.loadImage("/map2.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big2.pkg");
             similarFlags = flagsLevel8;
             similarDialogs = dialogsLevel8;
        }
        if (level == 9) 
        {
             mapImage = ImageUtil.loadImage("/map3.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big3.pkg");
        }
        else if (level == 10) 
        {
             mapImage = ImageUtil.loadImage("/map3.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big3.pkg");
             similarFlags = flagsLevel10;
             similarDialogs = dialogsLevel10;
        }
        else if (level == 11) 
        {
             mapImage = ImageUtil.loadImage("/map4.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big4.pkg");
             similarFlags = flagsLevel11;
             similarDialogs = dialogsLevel11;
        }
        else if (level == 12) 
        {
             mapImage = ImageUtil.loadImage("/map4.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big4.pkg");             
        }
        else if (level == 13) 
        {
             mapImage = ImageUtil.loadImage("/map4.io");          
             GameCanvas.setLoadStep(30);
             
             mapView.layers[0].splitImage(mapImage);
             mapView.layers[1].loadFrames("/big4.pkg");
             similarFlags = flagsLevel13;
             similarDialogs = dialogsLevel13;
        }
        
        // Ten flags whatever the dialog count; level 0, with nine dialogs, has the most.
        if(similarDialogs != null)
        	OPEN_STAGES = new boolean[10];                
        // All holes are freed so none carry over into the new level.
        for(int i=0; i<holes.length; ++i)
        {
            holes[i].lastSetIndex = -1;            
        }
        
        GameCanvas.setLoadStep(40);        
        
        // 初始数据
        fireDelay = -1; // 无动画
        
        // The timer starts at 1000 frames but stays paused until other code clears timerPaused.
        introTimer = 1000;
        
        spriteCount = 0;
        awpCount = 0;
        c4Count = 0;
        sandanCount = 0;
        shouleiCount = 0;
        
        resetPending = false;
        gameLost = false;
        pursuing = false;
        gameOver = false;
        countdownActive = false;
        barActive = false;
        hintActive = false;
        fireReady = false;
        dialogShowing = false;
        timerPaused = true;
        
        // canFire starts true, and only a code-24 tile in the scan below turns it off.
        canFire = true;
        
        firstTurret = null;
        secondTurret = null;
        thirdTurret = null;
        fourthTurret = null;
        fifthTurret = null;
        sixthTurret = null;
        seventhTurret = null;
        hiddenTurret = null;            
        
        // Back to the full 18 frames.
        hintCountdown = 6*3;        
                
        Player.screenState = 0;
        

        hero.climbing = false;
        hero.state = -1;
        
        hero.cameraOffsetY = 0;
        hero.cameraOffsetX = 0;
        
        // One target marker until a shotgun pickup raises attackCount.
        hero.attackCount = 1;
        
        hero.reset();
        
        hero.health = 100;
        
        hero.setState(0);
        
        hero.setDirection(0);		
        
		// Layer 2 holds object codes, -1 for empty cells. Most objects sit at the tile's
		// horizontal centre, col * tileWidth + tileWidth / 2, and its bottom, (row + 1) *
		// tileHeight; turrets use the tile's left edge instead.
		int[][] tiles = mapView.layers[2].tileIndices;
        
        for (int row = 0; row < tiles.length; ++row) 
        {
            for (int col = 0; col < tiles[row].length; ++col) 
            {
                if(tiles[row][col] != -1)
                {
                    switch(tiles[row][col]) 
                    {                    
                        case 30:                    	
                        {
                            // The template and frames load the first time the code appears in this
                            // level and are shared by later copies.
                            if(turret0Template == null)
                            {
                                turret0Frames = CartoonModel
                                                                .loadImages(
                                                                                                turret0Template = CartoonModel
                                                                                                                                .load("/jiguan0.ct"),
                                                                                                "/jiguan0.pkg");
                            }
                            
                            firstTurret = new Monster(
                                                                                        turret0Template,
                                                                                        turret0Frames,
                                                                                        col * TileMap.tileWidth, row * TileMap.tileHeight + TileMap.tileHeight,
                                                                                        0);
                            entities.addElement(firstTurret);
                            break;
                        }
                        
                        case 31:
                        {
                            if(turret1Template == null)
                            {
                                turret1Frames = CartoonModel
                                                                .loadImages(
                                                                                                turret1Template = CartoonModel
                                                                                                                                .load("/jiguan1.ct"),
                                                                                                "/jiguan1.pkg");
                            }
                            
                            secondTurret = new Monster(
                                                                                        turret1Template,
                                                                                        turret1Frames,
                                                                                        col * TileMap.tileWidth, row * TileMap.tileHeight + TileMap.tileHeight,
                                                                                        1);
                            entities.addElement(secondTurret);
                            break;
                        }
                        
                        case 32:
                        {
                            if(turret2Template == null)
                            {
                                turret2Frames = CartoonModel
                                                                .loadImages(
                                                                                                turret2Template = CartoonModel
                                                                                                                                .load("/jiguan2.ct"),
                                                                                                "/jiguan2.pkg");
                            }
                            
                            thirdTurret = new Monster(
                                                                                        turret2Template,
                                                                                        turret2Frames,
                                                                                        col * TileMap.tileWidth, row * TileMap.tileHeight + TileMap.tileHeight,
                                                                                        2);
                            entities.addElement(thirdTurret);
                            break;
                        }
                        
                        case 33:
                        {
                            if(turret3Template == null)
                            {
                                turret3Frames = CartoonModel
                                                                .loadImages(
                                                                                                turret3Template = CartoonModel
                                                                                                                                .load("/jiguan3.ct"),
                                                                                                "/jiguan3.pkg");
                            }
                            
                            fourthTurret = new Monster(
                                                                                        turret3Template,
                                                                                        turret3Frames,
                                                                                        col * TileMap.tileWidth, row * TileMap.tileHeight + TileMap.tileHeight,
                                                                                        3);
                            entities.addElement(fourthTurret);
                            break;
                        }
                        
                        case 34:
                        {
                            if(turret4Template == null)
                            {
                                turret4Frames = CartoonModel
                                                                .loadImages(
                                                                                                turret4Template = CartoonModel
                                                                                                                                .load("/jiguan4.ct"),
                                                                                                "/jiguan4.pkg");
                            }
                            
                            fifthTurret = new Monster(
                                                                                        turret4Template,
                                                                                        turret4Frames,
                                                                                        col * TileMap.tileWidth, row * TileMap.tileHeight + TileMap.tileHeight,
                                                                                        4);
                            entities.addElement(fifthTurret);
                            break;
                        }
                        
                        case 35:
                        {
                            if(turret5Template == null)
                            {
                                turret5Frames = CartoonModel
                                                                .loadImages(
                                                                                                turret5Template = CartoonModel
                                                                                                                                .load("/jiguan5.ct"),
                                                                                                "/jiguan5.pkg");
                            }
                            
                            // The scope images are loaded together with the sniper turret.
                            if(aimRing == null)
                            {
                                aimRing = ImageUtil.loadImage("/juji0.io");
                                enemyTargetGlow = ImageUtil.loadImage("/juji1.io");
                            }
                            
                            sixthTurret = new Monster(
                                                                                        turret5Template,
                                                                                        turret5Frames,
                                                                                        col * TileMap.tileWidth, row * TileMap.tileHeight + TileMap.tileHeight,
                                                                                        5);
                            entities.addElement(sixthTurret);
                            break;
                        }
                        
                        case 36:
                        {
                            if(turret6Template == null)
                            {
                                turret6Frames = CartoonModel
                                                                .loadImages(
                                                                                                turret6Template = CartoonModel
                                                                                                                                .load("/jiguan6.ct"),
                                                                                                "/jiguan6.pkg");
                            }
                            
                            seventhTurret = new Monster(
                                                                                        turret6Template,
                                                                                        turret6Frames,
                                                                                        col * TileMap.tileWidth, row * TileMap.tileHeight + TileMap.tileHeight,
                                                                                        6);
                            // Unlike the other turrets this one is not added to entities; paint
                            // draws it separately.
                            break;
                        }
                        
                        case 37:
                        {
                            if(turret7Template == null)
                            {
                                turret7Frames = CartoonModel
                                                                .loadImages(
                                                                                                turret7Template = CartoonModel
                                                                                                                                .load("/jiguan7.ct"),
                                                                                                "/jiguan7.pkg");
                            }
                            
                            // Hidden turrets sit 15 px right of the tile's left edge and are kept
                            // in hiddenTurrets as well as entities.
                            Monster hidden = new Monster(
                                                                                        turret7Template,
                                                                                        turret7Frames,
                                                                                        col * TileMap.tileWidth + 15, row * TileMap.tileHeight + TileMap.tileHeight,
                                                                                        7);
                            hiddenTurrets
                                                                            .addElement(
                                                                                                            hidden
                                                                            );
                            entities.addElement(hidden);
                            break;
                        }
                        
                        case 38:
                        {
                            if(turret8Template == null)
                            {
                                turret8Frames = CartoonModel
                                                                .loadImages(
                                                                                                turret8Template = CartoonModel
                                                                                                                                .load("/jiguan8.ct"),
                                                                                                "/jiguan8.pkg");
                            }
                            
                            // Pillars sit 2 px right of and 2 px above the tile's bottom-left
                            // corner and go into both pillars and entities, so a code-26 pickup
                            // can reach them.
                            Monster pillar = new Monster(
                                                                                        turret8Template,
                                                                                        turret8Frames,
                                                                                        col * TileMap.tileWidth + 2, row * TileMap.tileHeight + TileMap.tileHeight
                                                                                                        - 2, 8);
                            pillars.addElement(pillar);
                            entities.addElement(pillar);
                            break;
                        }               
                        
                        case 20:
                        {
                        	if(prop0Template == null)
                            {
                                prop0Frames = CartoonModel
                                                                .loadImages(
                                                                                                prop0Template = CartoonModel
                                                                                                                                .load("/prop0.ct"),
                                                                                                "/prop0.pkg");
                            }
                            
                            KindSprite prop0 = new KindSprite(prop0Template,
                                                                    prop0Frames, col * TileMap.tileWidth + TileMap.tileWidth/2,
                                                                    row * TileMap.tileHeight + TileMap.tileHeight, 0);
                            entities.addElement(prop0);
                            break;
                        }
                        
                        case 21:
                        {
                            if(prop1Template == null)
                            {
                                prop1Frames = CartoonModel
                                                                .loadImages(
                                                                                                prop1Template = CartoonModel
                                                                                                                                .load("/prop1.ct"),
                                                                                                "/prop1.pkg");
                            }
                            
                            KindSprite prop1 = new KindSprite(prop1Template,
                                                                    prop1Frames, col * TileMap.tileWidth + TileMap.tileWidth/2,
                                                                    row * TileMap.tileHeight + TileMap.tileHeight, 1);                            
                            entities.addElement(prop1);                            
                            break;
                        }
                        
                        case 22:
                        {
                            if(prop2Template == null)
                            {
                                prop2Frames = CartoonModel
                                                                .loadImages(
                                                                                                prop2Template = CartoonModel
                                                                                                                                .load("/prop2.ct"),
                                                                                                "/prop2.pkg");
                            }
                            
                            KindSprite prop2 = new KindSprite(prop2Template,
                                                                    prop2Frames, col * TileMap.tileWidth + TileMap.tileWidth/2,
                                                                    row * TileMap.tileHeight + TileMap.tileHeight, 2);
                            entities.addElement(prop2);
                            break;
                        }
                        
                        case 23:
                        {
                            if(prop3Template == null)
                            {
                                prop3Frames = CartoonModel
                                                                .loadImages(
                                                                                                prop3Template = CartoonModel
                                                                                                                                .load("/prop3.ct"),
                                                                                                "/prop3.pkg");
                            }
                            
                            // Remembered so paint can place a replacement shotgun pickup on the
                            // same spot.
                            cachePos[0] = col * TileMap.tileWidth + TileMap.tileWidth/2;
                            cachePos[1] = row * TileMap.tileHeight + TileMap.tileHeight;
                            
                            KindSprite prop3 = new KindSprite(prop3Template,
                                                                    prop3Frames, col * TileMap.tileWidth + TileMap.tileWidth/2,
                                                                    row * TileMap.tileHeight + TileMap.tileHeight, 3);
                            entities.addElement(prop3);
                            break;
                        }
                        
                        case 24:
                        {
                            if(prop4Template == null)
                            {
                                prop4Frames = CartoonModel
                                                                .loadImages(
                                                                                                prop4Template = CartoonModel
                                                                                                                                .load("/prop4.ct"),
                                                                                                "/prop4.pkg");
                            }
                            
                            // Remembered for the pickup that replaces a missed sniper round.
                            ambushPos[0] = col * TileMap.tileWidth + TileMap.tileWidth/2;
                            ambushPos[1] = row * TileMap.tileHeight + TileMap.tileHeight;
                            
                            KindSprite prop4 = new KindSprite(prop4Template,
                                                                    prop4Frames,
                                                                    ambushPos[0],
                                                                    ambushPos[1],
                                                                    4);
                            entities.addElement(prop4);
                            
                            // A level with sniper ammo locks the key pickup until the sniper is
                            // hit.
                            canFire = false;                            
                            break;
                        }  
                        
                        case 25:
                        {
                            if(prop5Template == null)
                            {
                                prop5Frames = CartoonModel
                                                                .loadImages(
                                                                                                prop5Template = CartoonModel
                                                                                                                                .load("/prop5.ct"),
                                                                                                "/prop5.pkg");
                            }
                            
                            KindSprite prop5 = new KindSprite(prop5Template,
                                                                    prop5Frames, col * TileMap.tileWidth + TileMap.tileWidth/2,
                                                                    row * TileMap.tileHeight + TileMap.tileHeight, 5);                            
                            entities.addElement(prop5);                            
                            break;
                        }
                        
                        case 26:
                        {
                        	if(prop6Template == null)
                            {
                                prop6Frames = CartoonModel
                                                                .loadImages(
                                                                                                prop6Template = CartoonModel
                                                                                                                                .load("/prop6.ct"),
                                                                                                "/prop6.pkg");
                            }
                            
                            KindSprite prop6 = new KindSprite(prop6Template,
                                                                    prop6Frames, col * TileMap.tileWidth + TileMap.tileWidth/2,
                                                                    row * TileMap.tileHeight + TileMap.tileHeight, 6);
                            entities.addElement(prop6);
                            break;
                        }
                        
                        case 10:
                        {
                        	// Enemy codes 10 to 18 become UnitSprite types 0 to 8, cycling through
                        	// the three art sets; they go into sprites, not entities.
                        	Actor tempSprite = new UnitSprite(
                                      enemyTemplate, enemyFrames,
                                      col * TileMap.tileWidth + TileMap.tileWidth/2,
                                      row * TileMap.tileHeight + TileMap.tileHeight, 0);                                    
                              addSprite(tempSprite);
                            break;
                        }
                           
                        case 11:
                        {
                        	Actor tempSprite = new UnitSprite(enemy1Template, enemy1Frames,
                  col * TileMap.tileWidth + TileMap.tileWidth/2,
                  row * TileMap.tileHeight + TileMap.tileHeight, 1);
                        addSprite(tempSprite);
                        	break;
                        }
                        
                        case 12:
                        {
                        	Actor tempSprite = new UnitSprite(enemy2Template, enemy2Frames,
                  col * TileMap.tileWidth + TileMap.tileWidth/2,
                  row * TileMap.tileHeight + TileMap.tileHeight, 2);
                        addSprite(tempSprite);
                        	break;
                        }
                           
                        case 13:
                        {
                        	Actor tempSprite = new UnitSprite(
                                              enemyTemplate, enemyFrames,
                                              col * TileMap.tileWidth + TileMap.tileWidth/2,
                                              row * TileMap.tileHeight + TileMap.tileHeight, 3);                            
                            addSprite(tempSprite);
                            break;
                        }
                        
                        case 14:
                        {
                        	Actor tempSprite = new UnitSprite(
                                    enemy1Template, enemy1Frames,
                                    col * TileMap.tileWidth + TileMap.tileWidth/2,
                                    row * TileMap.tileHeight + TileMap.tileHeight, 4);                        
                        	addSprite(tempSprite);
                        	break;
                        }
                        
                        case 15:
                        {
                        	Actor tempSprite = new UnitSprite(
                                      enemy2Template, enemy2Frames,
                                      col * TileMap.tileWidth + TileMap.tileWidth/2,
                                      row * TileMap.tileHeight + TileMap.tileHeight, 5);                        
                        	addSprite(tempSprite);
                        	break;
                        }
                        
                        case 16:
                        {
                        	Actor tempSprite = new UnitSprite(
                                              enemyTemplate, enemyFrames,
                                              col * TileMap.tileWidth + TileMap.tileWidth/2,
                                              row * TileMap.tileHeight + TileMap.tileHeight, 6);                        
                            addSprite(tempSprite);
                            break;
                        }
                        
                        case 17:
                        {
                        	Actor tempSprite = new UnitSprite(
                            	      enemy1Template, enemy1Frames,
                            	      col * TileMap.tileWidth + TileMap.tileWidth/2,
                            	      row * TileMap.tileHeight + TileMap.tileHeight, 7);                        	
                        	addSprite(tempSprite);
                        	break;
                        }
                                               
                        case 18:
                        {
                        	Actor tempSprite = new UnitSprite(
                        			enemy2Template, enemy2Frames,
                        			col * TileMap.tileWidth + TileMap.tileWidth/2,
                        			row * TileMap.tileHeight + TileMap.tileHeight, 8);                        	
                        	addSprite(tempSprite);                        	
                        	break;
                        }
                        
                        case 99: // hero
                        {                                                
                            // Code 99 places the hero at the tile's bottom centre.
                            hero.setPosition(col * TileMap.tileWidth + TileMap.tileWidth/2,
                                                         row * TileMap.tileHeight + TileMap.tileHeight);
                            break;
                        }
                    }
                }                
            }
        }        
        
        // 实体按y从小到大排序
        boolean hasSwapped = true;
        
        // Entities are bubble-sorted by ascending y, the order paint's depth merge walks them in;
        // passes repeat until one makes no swap.
        while(hasSwapped)
        {
            hasSwapped = false;
            
            for(int ix=0; ix<entities.size()-1; ++ix)
            {
            	Sprite i1 = (ImageSprite)entities.elementAt(ix);
            	Sprite i2 = (ImageSprite)entities.elementAt(ix + 1);
                
                if(i1.y > i2.y)
                { // 交换,从小到大
                    hasSwapped = true;                    
                    entities.setElementAt(i2, ix);
                    entities.setElementAt(i1, ix+1);
                }
            }
        }        
        
        // 最后添加玩家
        addSprite(hero);        
        
        // The hero was added after all enemies, so it holds the last sprite slot until paint's
        // first sort.
        GameCanvas.setLoadStep(50);
        
        // The map image is dropped now that layer 0 has been split from it, and gc is requested.
        mapImage = null;
        
        System.gc();        
    }
    
    /**
     * Queues a Board for paint to animate and remove once it is flagged finished.
     */
    public static void addEffect(Board effect) 
    { 
    	effects.addElement(effect); 
    }

	// 目标相对玩家的方向: 0上 1下 2左 3右
	public static int directionTo(int posX, int posY) 
	{
		// Compares vertical and horizontal distance from the point (hero.x, hero.y - 20): the
		// larger decides the axis and ties go horizontal. Example: with the hero at (100, 200), a
		// target at (130, 170) is 30 right and 10 above that point, giving 3.
		return Math.abs(posY - (hero.y - 20)) > Math.abs(posX - hero.x) ?
		// 偏Y
				(
						posY < (hero.y - 20) ?
								0 : 1
				) : posX < hero.x ?
				2 : 3;
	}

	// 目标相对玩家的反方向
	public static int oppositeDirection(int posX, int posY) 
	{
		// Same axis choice as directionTo with the opposite value, so (130, 170) from a hero at
		// (100, 200) gives 2.
		return Math.abs(posY - (hero.y - 20)) > Math.abs(posX - hero.x) ?
				(
						posY < (hero.y - 20) ?
								1 : 0
				) : posX < hero.x ?
				3 : 2;				
	}
	
	// 移动手雷准心并检测是否可投掷
	private static void moveAim(int x, int y)
    {
        // The aim is kept within the visible screen, 0 to 240 and 0 to 320 relative to the view
        // origin.
        aimWorldX += x;
        aimWorldY += y;
        
        // 限制在屏幕内
        if(aimWorldX - TileMap.viewX < 0)
        	aimWorldX = TileMap.viewX;
        
        if(aimWorldY - TileMap.viewY < 0)
        	aimWorldY = TileMap.viewY;
        
        if(aimWorldX - TileMap.viewX > SCREEN_WIDTH)
        	aimWorldX = SCREEN_WIDTH + TileMap.viewX;
        
        if(aimWorldY - TileMap.viewY > SCREEN_HEIGHT)
        	aimWorldY = SCREEN_HEIGHT + TileMap.viewY;
        
        // Invalid when inside the box from hero.x - 50 to hero.x + 50 and hero.y - 70 to hero.y +
        // 30, or when TileMap.hitTestShape reports a hit at the point. Example: hero at (100,
        // 200), aim (140, 150) lies within 50..150 and 130..230, so it is invalid and cursorAim is
        // shown.
        if(aimWorldX >= hero.x - 50
        && aimWorldX <= hero.x + 50
        && aimWorldY >= hero.y - 70
        && aimWorldY <= hero.y + 30
        || TileMap.hitTestShape(aimWorldX, aimWorldY, 1, 1, 1)
        ) 
        {
        	aimInRange = false; // 无效
        	
            if(currentCursor != cursorAim) 
            	currentCursor = cursorAim;
        } else 
        {
        	aimInRange = true; // 有效
            
        	if(currentCursor != cursorNormal) 
            	currentCursor = cursorNormal;            
        }
    }
    
    /**
     * Unlike moveAim, this does no clamping here. The sniper loop in paint applies the margins
     * itself.
     */
    private static void nudgeAim(int x, int y)
    {
        aimWorldX += x;
        aimWorldY += y;
    }
    
    public static boolean isAimInRange(int targetX, int targetY)
    {
        // This uses the same near-hero box as moveAim but skips the map check. It also overwrites
        // the shared aimInRange flag.
        if(targetX >= hero.x - 50
        && targetX <= hero.x + 50
        && targetY >= hero.y - 70
        && targetY <= hero.y + 30) 
        	aimInRange = false; // 无效
        else 
        	aimInRange = true; // 有效
        
        // Returns the new flag value; with the hero at (100, 200), the point (100, 240) lies below
        // the box's limit of 230, so it returns true.
        return aimInRange;
    }    
    
}
