import javax.microedition.lcdui.Image;

final class ImageSet
{
    int x;
    int y;
    int type;
    int frame;
    Image normalImages[];
    Image hoverImages[];
    Image pressedImages[];
    Image disabledImages[];
    boolean flipped;

    /**
     * Only the four image arrays are set; x, y, type and frame stay 0 and flipped stays false.
     */
    public ImageSet(Player player, Image normalImages[], Image hoverImages[], Image pressedImages[], Image disabledImages[])
    {
        this.normalImages = normalImages;
        this.hoverImages = hoverImages;
        this.pressedImages = pressedImages;
        this.disabledImages = disabledImages;
    }
}
