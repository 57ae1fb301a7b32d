/*
 * Sprite that switches animation sets only when the requested set differs from the current one, so
 * calling setAnimation every frame with the same set leaves playback running.
 */
import javax.microedition.lcdui.Image;

/**
 * 游戏中各种动画表现对象。
 * @see Sprite
 *
 */
final class AnimatedSprite extends Sprite {

    int currentSet = -1;

    public AnimatedSprite(GameScene scene, CartoonModel model, Image[] images) {

        super(model, images);
    }

    public final void setAnimation(int requestSet) {

        if (this.currentSet == requestSet) {
            return;
        }

        this.currentSet = requestSet;
        this.frameIndex = 0;
        this.animIndex = requestSet;
        this.tick = 0;
        this.done = false;
    }

}
