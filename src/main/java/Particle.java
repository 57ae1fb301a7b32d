/*
 * Smoke puff drawn at its map position minus the view offset, one image per paint, and freed for
 * reuse after its last image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 手雷飞行时的烟雾粒子。
 * @see Board
 *
 */
final class Particle {

    private final Image[] images;

    boolean free = true;

    boolean expired;

    int x;

    int y;

    int age;

    public Particle(Board owner, Image[] images) {
        this.images = images;
    }

    /**
     * 按地图坐标画出当前图片并老化, 最后一张之后回到空闲
     */
    public final void paint(Graphics g) {
        if (free || expired) {
            return;
        }
        GameCanvas.setClipView(g);
        g.drawImage(images[age], x - TileMap.viewX, y - TileMap.viewY, Graphics.HCENTER | Graphics.VCENTER);
        // age indexes images, so reaching images.length ends the puff.
        if (++age == images.length) {
            free = true;
        }
    }
}
