final class Animation extends Sprite
{
    private int index;

    public Animation(GameScene scene, String s, String s1)
    {
        super(s, s1);
        // Starts at -1 so the first setAnimation call always takes effect.
        index = -1;
    }

    public final void setAnimation(int i)
    {
        // Asking again for the current animation does not restart it.
        if (index == i)
        {
            return;
        } else
        {
            index = i;
            frameIndex = 0;
            animIndex = i;
            tick = 0;
            done = false;
            return;
        }
    }
}
