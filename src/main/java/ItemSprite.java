/*
 * Static map item drawn from a row of integer data. Entry 0 picks the image, entries 1 and 2 give
 * the bottom-left map position, entries 3 and 4 give the width and height used for culling, and
 * entry 5 picks the transform. paint skips items outside the view and turns map coordinates into
 * screen coordinates by subtracting the view origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * @see ImageSprite
 *
 */
public final class ItemSprite extends ImageSprite {

    private Image image;
    private int[] data;

    /**
     * {@inheritdoc}
     */
    public ItemSprite(CartoonModel model, Image[] images, int[] itemData, Image[] itemImages) {
        // The model and images are passed as null; the picture comes from itemImages instead.
        super(null, null);
        this.data = itemData;
        image = itemImages[itemData[0]];
        this.x = itemData[1];
        this.y = itemData[2];
    }

    public final void paint( Graphics g )
    {
        // The data y is the bottom edge, so the visibility test starts a height above it.
        if( !TileMap.isVisible( data[ 1 ], data[ 2 ] - data[ 4 ], data[ 3 ], data[ 4 ] ) )
        {
            return;
        }
        GameCanvas.setClipView( g );
        switch (data[5])
        {
            case 0:
            {
                ImageUtil.drawTransformed( g, image, data[1] - TileMap.viewX, data[2] - TileMap.viewY, Graphics.LEFT | Graphics.BOTTOM, ImageUtil.TRANS_NONE );
                break;
            }/*end case 0*/

            case 1:
            {
                ImageUtil.drawTransformed( g, image, data[1] - TileMap.viewX, data[2] - TileMap.viewY, Graphics.LEFT | Graphics.BOTTOM, ImageUtil.TRANS_MIRROR );
                break;
            }/*end case 1*/

            case 2:
            {
                ImageUtil.drawTransformed( g, image, data[1] - TileMap.viewX, data[2] - TileMap.viewY, Graphics.LEFT | Graphics.BOTTOM, ImageUtil.TRANS_MIRROR_ROT180 );
                break;
            }/*end case 2*/

            case 3:
            {
                ImageUtil.drawTransformed( g, image, data[1] - TileMap.viewX, data[2] - TileMap.viewY, Graphics.LEFT | Graphics.BOTTOM, ImageUtil.TRANS_FLIP );
                break;
            }/*end case 3*/

            // Values of data[5] outside 0 to 3 draw nothing.
            default:
            {
                break;
            }
        }/*end switch*/
    }/*end paint()*/
}
