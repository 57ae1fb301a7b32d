/**
 * 位于屏幕中央的动画精灵。
 * @see Sprite
 *
 */
final class TitleSprite extends Sprite 
{

    public TitleSprite(GameCanvas canvas, String modelPath, String imagePath, int imageCount, int action) 
    {
        super(modelPath, imagePath);
        // 120, 160 is the centre of the 240 by 320 area that ImageUtil.drawRegion resets its clip
        // to.
        this.x = 120;
        this.y = 160;
        // state starts at -1 so setState(0) sees a change and starts animation 0.
        this.state = -1;
        this.setState(0);
    }

    public final void setAnimation(int index) 
    {
        frameIndex = 0;
        this.animIndex = index;
        tick = 0;
        done = false;
    }

    public final void setState(int state) 
    {
        if (this.state != state) 
        {
            this.state = state;
            setAnimation(state);
        }
    }

    /**
     * 取得当前状态
     * @return 当前状态
     */
    public final int getState() 
    {
        return this.state;
    }
}
