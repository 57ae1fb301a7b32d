/**
 * Switches to a numbered animation, resetting frame, tick and done only when the index changes;
 * the initial -1 makes any first real index restart.
 */
final class Animation extends Sprite
{
    private int index;

    public Animation(GameScene scene, String modelPath, String imagePath)
    {
        super(modelPath, imagePath);
        index = -1;
    }

    public final void setAnimation(int index)
    {
        if (this.index == index)
        {
            return;
        } else
        {
            this.index = index;
            frameIndex = 0;
            animIndex = index;
            tick = 0;
            done = false;
            return;
        }
    }
}
