/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no package registry serves. Only
 * drawImage is here; it draws through MIDP 2.0 Graphics.drawRegion with the transform each value
 * stands for as ImageUtil documents it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform;
        switch (manipulation)
        {
            case 0x2000:        transform = Sprite.TRANS_MIRROR; break;
            case 0x4000:        transform = Sprite.TRANS_MIRROR_ROT180; break;
            case 90:            transform = Sprite.TRANS_ROT90; break;
            case 180:           transform = Sprite.TRANS_ROT180; break;
            case 270:           transform = Sprite.TRANS_ROT270; break;
            case 0x2000 | 90:   transform = Sprite.TRANS_MIRROR_ROT90; break;
            case 0x4000 | 90:   transform = Sprite.TRANS_MIRROR_ROT270; break;
            // Other values, such as both flips (0x2000 | 0x4000), draw unturned here; Nokia
            // composes them.
            default:            transform = Sprite.TRANS_NONE; break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
