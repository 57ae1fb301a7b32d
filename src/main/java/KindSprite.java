import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画面上物品,道具Sprite
 * @see Sprite
 *
 */
public final class KindSprite extends ImageSprite
{

    /**
     * Width and height per type. The type must be in the range 0..6, or the constructor throws.
     */
    private static int[][] SIZES = {
        { 24, 22 },
        { 16, 16 },
        { 16, 16 },
        { 32, 22 },
        { 16, 16 },
        { 24, 14 },
        { 20, 20 }
    };

    int type;

    private int width;
    private int height;

    /**
     * @param model 物品动画模型
     * @param images 物品动画图片序列
     * @param x 物品所处画面上的x位置
     * @param y 物品所处画面上的y位置
     * @param type 物品类型
     */
    public KindSprite(CartoonModel model, Image[] images, int x, int y, int type) {
        super(model, images);
        this.x = x;
        this.y = y;
        this.width = SIZES[type][0];
        this.height = SIZES[type][1];
        this.type = type;
        this.layer = 1;
    }

    public final void paint( Graphics g )
    {
        // x is the horizontal centre and y the bottom edge of the item.
        if( TileMap.isVisible( this.x - (this.width / 2), this.y - this.height, this.width, this.height ) )
        {
            /*类型2只在GameScene.canFire为真时绘制*/
            if ( (type == 2) && (!GameScene.canFire) )
            {
                return;
            }
            paintRelative( g, false );
        }/*end if*/
    }/*end paint()*/
}
