/*
 * Base sprite for map objects with kind, layer and scale fields; its paint draws nothing unless a
 * subclass overrides it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片Sprite, 在地图上一般表现为一个图片。
 * @see Sprite
 *
 */
public class ImageSprite extends Sprite {

    int kind;
    
    int layer;
    
    int scale;
    
    public ImageSprite(CartoonModel model, Image[] images) {
        super(model, images);
    }

    public void paint(Graphics g) {
    }

}
