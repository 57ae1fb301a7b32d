/*
 * Sprite that follows a path copied from Trajectory, owns a CursorSprite and a pool of four
 * Particle objects, and tracks its progress along the path in stage. The constructor copies the
 * waypoints, places the board on the first one and loads the shared particle images. spawnParticle
 * claims a free particle. restart steps back one waypoint, frees every particle and resets the
 * scene aim to the start of the path.
 */
import javax.microedition.lcdui.Image;

/**
 * @see Sprite
 *
 */
public final class Board extends Sprite {

    CursorSprite cursor;
    int[][] waypoints;
    int rowCount;
    boolean active;
    int levelIndex;
    Particle[] particles = new Particle[4];
    private static Image[] particleImages;
    boolean restarted;
    int stage;
    byte mode;
    int elapsed;
    int[] blastBox = new int[4];

    /**
     * 
     * @param model 动画模型对象
     * @param images 动画图片序列
     * @param levelIndex 棋盘上的关卡索引
     */
    public Board(CartoonModel model, Image[] images, int levelIndex) {

        super(model, images);
        this.levelIndex = levelIndex;
        rowCount = Trajectory.pointCount;
        // Each row holds two slots, so every Trajectory row must have at most two values, because
        // arraycopy copies the whole source row.
        waypoints = new int[rowCount][2];
        for (int i = 0; i < rowCount; i++) {
            System
                    .arraycopy(Trajectory.points[i], 0, waypoints[i], 0,
                            Trajectory.points[i].length);
        }
        this.x = this.waypoints[0][0];
        this.y = this.waypoints[0][1];
        this.cursor = new CursorSprite(this, GameScene.grenadeBlastTemplate,
                GameScene.grenadeBlastFrames);

        // particleImages is static, so the first Board loads the four images and later boards
        // reuse them.
        if (particleImages == null) {
            particleImages = new Image[4];

            for (int i = 0; i < 4; i++) {
                particleImages[i] = ImageUtil.loadImage("/yw" + i + ".io");
            }
        }

        for (int i = 0; i < this.particles.length; i++) {
            this.particles[i] = new Particle(this, particleImages);
        }

        setAnimation(0);
    }

    /**
     * 在给定位置启用第一个空闲的粒子
     * @param x 位置x
     * @param y 位置y
     */
    public final void spawnParticle(int x, int y) {

        // Scans in order and takes the lowest-index free particle; when all four are busy the
        // request is dropped.
        int i = 0;

        while (i < this.particles.length) {

            if (this.particles[i].free) {

                this.particles[i].x = x;
                this.particles[i].y = y;

                this.particles[i].age = 0;
                this.particles[i].free = false;
                break;
            }

            i++;
        }
    }

    /**
     * 退回上一个路径点并重置状态
     */
    public final void restart() {

        setAnimation(0);
        this.mode = 2;
        this.elapsed = 0;
        // reset particles

        for (int i = 0; i < this.particles.length; i++) {
            this.particles[i].free = true;
        }

        // stage is clamped at 0, so a restart on the first waypoint keeps the board there; for
        // example, stage 3 moves back to waypoint 2.
        this.stage -= 1;

        if (this.stage < 0) {
            this.stage = 0;
        }

        // reposition
        x = this.waypoints[this.stage][0];
        y = this.waypoints[this.stage][1];
        GameScene.aimWorldX = this.waypoints[0][0];
        GameScene.aimWorldY = this.waypoints[0][1];
        this.restarted = true;
    }

    /**
    * {@inheritdoc}
    */
    public final void setAnimation(int index) {
        frameIndex = 0;
        // Unlike the base class this takes the absolute value, so setAnimation(-2) plays set 2.
        animIndex = Math.abs(index);
        this.tick = 0;
        super.done = false;
    }

}
