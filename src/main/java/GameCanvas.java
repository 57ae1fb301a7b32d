/*
 * Runs the game on its own thread at about ten frames a second. Each frame either loads a pending
 * level, advances the scene, or, on the title, game over and ending screens, turns any key into
 * the next step, and then repaints synchronously. Key events arrive on the UI thread and are kept
 * in pressedKey with a small handshake, so a frame sees a press even when the key is released
 * before that frame runs. Static helpers for random numbers, overlap tests, text wrapping and
 * drawing on the fixed 240x320 view are shared with the rest of the game, and some reach the
 * canvas through gameOverHandler.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * 游戏的主画布: 载入、标题、关卡、游戏结束与通关画面, 以及按键、随机数和绘图工具。
 *
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Screen ids kept in gameMode. The loop and paint branch on them, and SCREEN_LOADING also
     * blocks the any-key branch while a level is pending.
     */
    static final int SCREEN_LOADING = 0;
    static final int SCREEN_TITLE = 1;
    static final int SCREEN_GAME = 2;
    static final int SCREEN_GAME_OVER = 3;
    static final int SCREEN_ENDING = 4;

    /**
     * 左软键: 全屏画布上没有命令, 这个键退出游戏
     */
    static final int KEY_SOFT_LEFT = -6;

    /**
     * 当前画面
     */
    static int gameMode = SCREEN_LOADING;

    /**
     * 画布被隐藏时为true
     */
    static boolean paused;

    /**
     * 当前按下的键, 松开时为0; 写入0可吞掉这次按键
     */
    static int pressedKey;

    /**
     * 关卡结束时的处理者, 即画布本身
     */
    static GameCanvas gameOverHandler;

    /**
     * 1: 这次按键还没有被一帧读过; 2: 读过之前就松开了, 在这一帧之后清掉 (再短的一按也不丢)
     */
    private static int unread;

    private static Random random = new Random();

    static int loadStep;

    private GameScene scene;

    private TitleSprite title;

    /**
     * 有关卡等待载入
     */
    private boolean levelPending;

    public GameCanvas() {
        setFullScreenMode(true);
        // Set before the thread starts, so setLoadStep and isGameAction, which go through this
        // static reference, work as soon as loading begins.
        gameOverHandler = this;
        new Thread(this).start();
    }

    public void run() {
        // Built on the loop thread before the first frame. setScreen then clears any key pressed
        // during this wait.
        scene = new GameScene();
        title = new TitleSprite(this, "/title.ct", "/title.pkg", 1, 0);
        setScreen(SCREEN_TITLE);
        while (true) {
            long start = System.currentTimeMillis();
            if (!paused) {
                // A pending level is checked before anything else. onLevelDone has also set the
                // loading screen, so no key can start a second load meanwhile.
                if (levelPending) {
                    levelPending = false;
                    loadLevel();
                } else if (gameMode == SCREEN_GAME) {
                    scene.update();
                } else if (pressedKey != 0 && gameMode != SCREEN_LOADING) {
                    // 标题、游戏结束与通关画面: 任意键继续
                    if (gameMode == SCREEN_ENDING) {
                        GameScene.level = 0;
                        setScreen(SCREEN_TITLE);
                    } else {
                        loadLevel();
                    }
                }
                repaint();
                serviceRepaints();
                // End of the handshake: a key released before this frame read it (unread 2) is
                // cleared now that one frame has seen it. A key still held stays, and unread 0
                // lets keyReleased clear it directly.
                if (unread == 2) {
                    pressedKey = 0;
                }
                unread = 0;
            }
            // Fixed 100 ms frame: a frame that took 30 ms sleeps 70 ms, and one that took 120 ms
            // still sleeps 1 ms. Paused frames skip all work but keep this timing.
            long wait = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * 载入GameScene.level所指的关卡并开始游戏
     */
    private void loadLevel() {
        gameMode = SCREEN_LOADING;
        // The mode goes to loading first so the progress bar can repaint during the load. The key
        // is cleared so the press that started the load does not act in the first play frame.
        GameScene.loadLevelMaps();
        scene.resetLevel();
        pressedKey = 0;
        gameMode = SCREEN_GAME;
    }

    /**
     * GameScene已把level加一: 载入这一关
     */
    public void onLevelDone() {
        gameMode = SCREEN_LOADING;
        levelPending = true;
    }

    /**
     * 最后一关结束: 通关画面
     */
    public void onAllLevelsDone() {
        setScreen(SCREEN_ENDING);
    }

    /**
     * 切换画面; 之前按住的键不算数
     */
    static void setScreen(int screen) {
        gameMode = screen;
        pressedKey = 0;
    }

    protected void paint(Graphics g) {
        setClipView(g);
        if (gameMode == SCREEN_GAME) {
            scene.paint(g);
            return;
        }
        // Every screen except the game first clears to black.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (gameMode) {
            case SCREEN_LOADING:
                // 进度条, 载入步骤为10..50
                g.setColor(0xffffff);
                g.drawRect(40, 200, 160, 8);
                // The bar width is 160 * loadStep / 50, so step 10 fills 32 px and step 50 fills
                // all 160.
                g.fillRect(40, 200, 160 * loadStep / 50, 8);
                drawText(g, 120 - 20, 180, "Loading");
                break;
            case SCREEN_TITLE:
                title.paintAt(g, false);
                drawText(g, 50, 260, "Press any key");
                break;
            case SCREEN_GAME_OVER:
                drawText(g, 80, 140, "GAME OVER");
                drawText(g, 50, 260, "Press any key");
                break;
            case SCREEN_ENDING:
                drawText(g, 70, 140, "MISSION COMPLETE");
                drawText(g, 50, 260, "Press any key");
                break;
        }
    }

    /**
     * 载入进度 (10..50)
     */
    static void setLoadStep(int step) {
        loadStep = step;
        // Repaints immediately, but only on the loading screen. loadLevel runs inside a frame of
        // the loop, so the loop's own repaint waits until the load ends.
        if (gameMode == SCREEN_LOADING) {
            gameOverHandler.repaint();
            gameOverHandler.serviceRepaints();
        }
    }

    protected void keyPressed(int keyCode) {
        // The left soft key quits at once and is never stored as a key.
        if (keyCode == KEY_SOFT_LEFT) {
            GameMidlet.quit();
            return;
        }
        pressedKey = keyCode;
        unread = 1;
    }

    protected void keyReleased(int keyCode) {
        // If a frame already read the press (unread 0), the key is cleared now. Otherwise it is
        // marked 2 so the loop clears it only after the frame that reads it.
        if (unread == 0) {
            pressedKey = 0;
        } else {
            unread = 2;
        }
    }

    protected void hideNotify() {
        paused = true;
    }

    protected void showNotify() {
        paused = false;
        GameScene.requestRedraw();
    }

    private static boolean isGameAction(int action) {
        // Key code 0 means no key, so it is tested before being mapped to a game action.
        return pressedKey != 0 && gameOverHandler.getGameAction(pressedKey) == action;
    }

    static boolean isUp() {
        return isGameAction(UP);
    }

    static boolean isDown() {
        return isGameAction(DOWN);
    }

    static boolean isLeft() {
        return isGameAction(LEFT);
    }

    static boolean isRight() {
        return isGameAction(RIGHT);
    }

    /**
     * 确定键或5键
     */
    static boolean isAction() {
        return pressedKey == KEY_NUM5 || isGameAction(FIRE);
    }

    /**
     * *键: 手雷瞄准
     */
    static boolean isFire() {
        return pressedKey == KEY_STAR;
    }

    /**
     * #键: 机枪、狙击、关闭对话
     */
    static boolean isConfirm() {
        return pressedKey == KEY_POUND;
    }

    /**
     * lo..hi之间的随机数, 含两端
     */
    static int random(int lo, int hi) {
        // nextInt(hi - lo + 1) gives 0..hi-lo, so random(3, 5) yields 3, 4 or 5. hi must not be
        // below lo.
        return lo + random.nextInt(hi - lo + 1);
    }

    static boolean chance(int percent) {
        // random(0, 99) has 100 values, so chance(30) is true for 30 of them, chance(0) is never
        // true and chance(100) is always true.
        return random(0, 99) < percent;
    }

    static long sqrt(long value) {
        return (long) Math.sqrt(value);
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Comparisons are strict, so rectangles that only share an edge do not overlap: x 0 with
        // width 10 and x 10 give 10 < 10, which is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static void setClipView(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    static int fontHeight() {
        return Font.getDefaultFont().getHeight();
    }

    /**
     * 把文字断成宽度不超过width的行
     */
    static String[] wrapText(String text, int width) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            // Measures the line with character i added and ends the line before i if that is too
            // wide. With a width that fits two characters, "abcd" gives "ab" and "cd". Each line
            // gets at least one character, the last index is never measured, and empty text gives
            // an empty array.
            if (i == text.length() || font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void drawText(Graphics g, int x, int y, String text) {
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawNumber(Graphics g, int x, int y, String number) {
        drawText(g, x, y, number);
    }

    static void drawCounter(Graphics g, int x, int y, String current, String max) {
        drawText(g, x, y, current + "/" + max);
    }

    /**
     * 播放音效; 没有声音的设备不算错误
     */
    static void playSound(int id) {
        try {
            // The pitch is 60 plus the sound id, played for 100 ms at volume 80. Any failure is
            // swallowed so play goes on without sound.
            Manager.playTone(60 + id, 100, 80);
        } catch (Exception e) {
        }
    }
}
