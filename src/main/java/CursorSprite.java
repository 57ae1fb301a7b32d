/*
 * Sprite tied to a Board that jumps to either end of the board's waypoint path and restarts its
 * animation there.
 */
import javax.microedition.lcdui.Image;

/**
 * 移动光标Sprite.
 * @see Sprite
 *
 */
final class CursorSprite extends Sprite 
{
    /**
     * @param owner 光标Sprite依附的Board对象
     * @param model 动画模型对象
     * @param images 动画图片序列
     */
    public CursorSprite(Board owner, CartoonModel model, Image[] images) 
    {
        super(model, images);
        this.owner = owner;
    }

    final Board owner;

    /**
     * 把光标Sprite移到Board的一个路径点上
     * @param direction 为0时移到最后一个路径点，否则移到第一个路径点
     */
    public final void selectCell(int direction) 
    {
        if (direction == 0)
        {
            // rowCount - 1 is the last waypoint, so the owner needs a rowCount of at least 1.
            x = owner.waypoints[owner.rowCount - 1][0];
            y = owner.waypoints[owner.rowCount - 1][1];
        } else {
            x = owner.waypoints[0][0];
            y = owner.waypoints[0][1];
        }

        setAnimation(0);
    }

    public final void setAnimation(int index) 
    {
        frameIndex = 0;
        // With the absolute value, a negative index selects the same set as its positive
        // counterpart.
        animIndex = Math.abs(index);
        tick = 0;
        done = false;
    }
}
