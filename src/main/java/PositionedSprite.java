/*
 * Sprite placed at a fixed position whose setState switches animation only when the state changes,
 * using the state number as the animation index.
 */
import javax.microedition.lcdui.Image;

/**
 * @see Sprite
 *
 */
final class PositionedSprite extends Sprite {

    /**
     * {@inheritdoc}
     * 
     * @param monster
     */
    public PositionedSprite(Monster monster, CartoonModel model,
            Image[] images, int x, int y) {

        super(model, images);
        this.x = x;
        this.y = y;
        // state starts at -1 so the setState(0) call sees a change and starts animation 0.
        this.state = -1;
        this.setState(0);
    }

    public final void setAnimation(int index) {
        frameIndex = 0;
        this.animIndex = index;
        tick = 0;
        done = false;
    }

    public final void setState(int state) {
        if (this.state != state) {

            this.state = state;
            setAnimation(state);
        }
    }

    public final int getState() {
        return this.state;
    }

}
