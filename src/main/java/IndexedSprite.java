/*
 * Sprite that remembers the last requested animation index and ignores repeats, so only a change
 * of index resets the frame and the tick.
 */
import javax.microedition.lcdui.Image;

final class IndexedSprite extends Sprite {

    int lastSetIndex = -1;

    public IndexedSprite(GameScene scene, CartoonModel model, Image[] images) {

        super(model, images);
    }

    public final void setAnimation(int index) {
        if (this.lastSetIndex == index) {
            return;
        }

        this.lastSetIndex = index;

        this.frameIndex = 0;
        this.animIndex = index;
        this.tick = 0;
        this.done = false;
    }

}
