import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageUtil
{
    /**
     * 
     * Specifies no transformation.
     */
    public static int TRANS_NONE        = 0  ;
    /**
     * Specifies that the source image is mirrored along the vertical axis.
     */
    public static int TRANS_MIRROR      = 8192;

    /**
     * Specifies that the source image is mirrored along the horizontal axis.
     */
    public static int TRANS_MIRROR_ROT180 = 16384;

    /**
     * Specifies that the source image is rotated clockwise by 90 degrees.
     */
    public static int TRANS_ROT90       = 90 ;

    /**
     * Specifies that the source image is rotated clockwise by 180 degrees.
     */
    public static int TRANS_ROT180      = 180 ;

    /**
     * Specifies that the source image is rotated clockwise by 270 degrees.
     */
    public static int TRANS_ROT270      = 270;

    /*
     * Same value as TRANS_ROT180.
     */
    public static int TRANS_FLIP        = TRANS_ROT180;

    /**
     * Combination of TRANS_MIRROR and TRANS_ROT90.
     */
    public static int TRANS_MIRROR_ROT90 = TRANS_MIRROR | TRANS_ROT90;

    /**
     * Combination of TRANS_ROT90 and TRANS_MIRROR_ROT180.
     */
    public static int TRANS_MIRROR_ROT270= TRANS_ROT90 | TRANS_MIRROR_ROT180;

    /**
     * 以给定的变换方式绘制指定的 Image 对象。transform 为 TRANS_NONE 时直接绘制，否则通过 DirectGraphics 绘制。
     * @param g 这个 Graphics 图像，在其中绘制指定的 Image 对象。
     * @param img 需要绘制的 Image 图像。
     * @param x 源图片显示的坐标点的 x 轴值。
     * @param y 源图片显示的坐标点的 y 轴值。
     * @param anchor 给出 (x, y) 源图片显示的起始点位置。
     * @param transform 允许的值有：
     * TRANS_NONE（等同于 0）
     * TRANS_MIRROR（等同于 DirectGraphics.FLIP_HORIZONTAL）
     * TRANS_MIRROR_ROT180（等同于 DirectGraphics.FLIP_VERTICAL）
     * TRANS_MIRROR_ROT90（等同于 TRANS_MIRROR | TRANS_ROT90）
     * TRANS_MIRROR_ROT270（等同于 TRANS_ROT90 | TRANS_MIRROR_ROT180）
     * TRANS_ROT90（等同于 DirectGraphics.ROTATE_90）
     * TRANS_ROT180（等同于 DirectGraphics.ROTATE_180）
     * TRANS_ROT270（等同于 DirectGraphics.ROTATE_270）
     */
    public static final void drawTransformed(Graphics g ,Image img,int x ,int y ,int anchor ,int transform)
    {
        // Only the plain case uses Graphics.drawImage; every other value goes through the Nokia
        // DirectGraphics extension, which has to be present on the device.
        if( transform == TRANS_NONE )
        {
            g.drawImage(img ,x ,y ,anchor);
        }
        else
        {
            DirectUtils.getDirectGraphics(g).drawImage(img ,x ,y ,anchor ,transform);
        }/*end if-else*/
    }/*end drawTransformed()*/

    /**
     * 载入指定文件里的图片
     * @param imgKey 想要载入的图片文件路径及文件名字
     * @return 如果载入成功，返回Image对象，否则为null.
     */
    public static Image loadImage(String imgKey)
    {
        // On an IOException the trace is printed and null comes back; other exceptions are not
        // caught here.
        Image img = null;

        try
        {
            img = Image.createImage(imgKey);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        } //end try-catch

        return img ;
    }

    public static final Image loadPackedImage( String pkg, String img )
    {
        try
        {
            byte[] buf;
            // Any failure, including a missing entry (a null buffer), ends up in the catch and
            // gives null.
            return Image.createImage( buf = readPackedEntry( pkg, img ), 0, buf.length );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    public static final Image[] loadPackedImages( String pkg, String[] imgs )
    {
        try
        {
            byte[][] buf;
            Image[] dst;

            buf = readPackedEntries( pkg, imgs );
            dst = new Image[ imgs.length ];

            for( int i = 0; i < imgs.length; ++i )
            {
                // If a requested name is not in the package its buffer is null, this line throws,
                // and the whole call returns null.
                dst[ i ] = Image.createImage( buf[ i ], 0, buf[ i ].length );
            }/*end for*/

            return dst;
        }
        catch( Exception e )
        {
            return null;
        }
    }

    private static byte[][] readPackedEntries( String pkgName, String[] imgs )
    {
        // The result slots follow the order of imgs, not the order inside the package. Requested
        // names that are not found stay null.
        byte[][] dst = new byte[ imgs.length ][];
        DataInputStream dis = null;
        InputStream is = null;

        try
        {
            is = new Object().getClass().getResourceAsStream( pkgName );
            dis = new DataInputStream( is );
            // The package must start with the UTF marker "PKG0". Then comes an int count, then one
            // (UTF name, int size) pair per entry, and after that the entry data, stored back to
            // back in table order.
            if( 0 != dis.readUTF().compareTo( "PKG0" ) )
            {
                return null;
            }

            int i;
            int imgCount = dis.readInt();
            int[] tblSize = new int[ imgCount ];
            String[] tblID = new String[ imgCount ];

            for( i = 0; i < imgCount; i++ )
            {
                tblID[ i ] = dis.readUTF();
                tblSize[ i ] = dis.readInt();
            }

            int idx;
            for( i = 0; i < imgCount; i++ )
            {
                // The first matching requested name wins. If a name is requested twice, only its
                // first slot gets filled.
                for( idx = 0; idx < imgs.length; ++idx )
                {
                    if( 0 == imgs[ idx ].compareTo( tblID[ i ] ) )
                        break;
                }

                if( idx >= imgs.length )
                {
                    // Read past, as skip may skip fewer bytes than asked for.
                    dis.readFully( new byte[ tblSize[ i ] ] );
                }
                else
                {
                    dst[ idx ] = new byte[ tblSize[ i ] ];
                    dis.readFully( dst[ idx ] );
                }
            }/*end for*/

        }
        catch( Exception e ){}
        finally
        {
            try { dis.close(); } catch( Exception e ){}
        }

        return dst;
    }/*end readPackedEntries()*/

    private static byte[] readPackedEntry( String pkgName, String img )
    {
        byte[] dst = null;
        int sectionOffset = 0;
        int sectionSize = -1;
        DataInputStream dis = null;
        InputStream is = null;

        try
        {
            is = new Object().getClass().getResourceAsStream( pkgName );
            dis = new DataInputStream( is );
            if( 0 != dis.readUTF().compareTo( "PKG0" ) )
            {
                return null;
            }

            int i;
            int imgCount = dis.readInt();

            // 读完整个索引表，累加目标之前各项的大小作为偏移
            for( i = 0; i < imgCount; i++ )
            {
                String imgKey = dis.readUTF();
                int szImg = dis.readInt();

                // If a name appears twice, the last match sets the size. The offset, though, stops
                // at the first match.
                if( img.compareTo( imgKey ) == 0 )
                {
                    sectionSize = szImg;
                }
                // The offset only grows for entries before the match. Example: with sizes 10, 20,
                // 30 and the target third, the offset is 30.
                if( sectionSize == -1 )
                {
                    sectionOffset += szImg;
                }
            }
            // Every error path gives null: a bad marker, a name that is not found, or an
            // exception.
            if( sectionSize == -1 )
            {
                return null;
            }
            dst = new byte[ sectionSize ];
            // The whole index has been read by now, so the offset counts from the start of the
            // data area.
            dis.readFully( new byte[ sectionOffset ] );
            dis.readFully( dst );
        }
        catch( Exception e ){}
        finally
        {
            try { dis.close(); } catch( Exception e ){}
        }

        return dst;
    }/*end readPackedEntry()*/

    /**
     * 对指定图像的一个矩形区域绘制镜像（不含旋转）、旋转或同时应用镜像和旋转。Draw a rectangle region of an image in either mirrored(not rotate) or rotated or both as specified by the transform constant.
     * @param g Graphics Image context.
     * @param src 源图像对象
     * @param x_src 源图片 x 坐标
     * @param y_src 源图片 y 坐标
     * @param width_src 源图片宽度
     * @param height_src 源图片高度
     * @param x_dst 目标 x 点坐标
     * @param y_dst 目标 y 点坐标
     * @param transform 允许的值有：
     * <li>TRANS_NONE（等同于 0）</li>
     * <li>TRANS_MIRROR（等同于 DirectGraphics.FLIP_HORIZONTAL）</li>
     * <li>TRANS_MIRROR_ROT180（等同于 DirectGraphics.FLIP_VERTICAL）</li>
     * <li>TRANS_MIRROR_ROT90（等同于 TRANS_MIRROR | TRANS_ROT90）</li>
     * <li>TRANS_MIRROR_ROT270（等同于 TRANS_ROT90 | TRANS_MIRROR_ROT180）</li>
     * <li>TRANS_ROT90（等同于 DirectGraphics.ROTATE_90）</li>
     * <li>TRANS_ROT180（等同于 DirectGraphics.ROTATE_180）</li>
     * <li>TRANS_ROT270（等同于 DirectGraphics.ROTATE_270）</li>
     */
    public static void drawRegion( Graphics g ,Image src ,int x_src ,int y_src ,int width_src ,int height_src ,int x_dst ,int y_dst ,int transform )
    {
        // The clip matches the drawn region. For the 90/270-degree transforms width and height are
        // swapped.
        if( (transform == ImageUtil.TRANS_NONE ) 
            || (transform == ImageUtil.TRANS_MIRROR) 
            || (transform == ImageUtil.TRANS_MIRROR_ROT180) 
            || (transform == ImageUtil.TRANS_ROT180) )
        {
            g.setClip( x_dst ,y_dst ,width_src ,height_src );
        }
        else if( (transform == ImageUtil.TRANS_ROT90) 
            || (transform == ImageUtil.TRANS_ROT270) 
            || (transform == ImageUtil.TRANS_MIRROR_ROT90) 
            || (transform == ImageUtil.TRANS_MIRROR_ROT270) )
        {
            g.setClip( x_dst ,y_dst ,height_src ,width_src );
        }

        int x_offset = 0;
        int y_offset = 0;

        if( transform == ImageUtil.TRANS_NONE ) 
        {
            // Shifting the whole image by the source origin, combined with the clip, shows only
            // the requested rectangle.
            g.drawImage( src , x_dst - x_src , y_dst - y_src , Graphics.LEFT | Graphics.TOP );
        }
        else
        {
            if( transform == ImageUtil.TRANS_MIRROR) 
            {
                // A horizontal mirror puts column x_src at width - x_src - width_src. Example:
                // width 100, x_src 10, w 20 gives an offset of 70.
                x_offset = (src.getWidth() - x_src) - width_src;
                y_offset = y_src;
            }
            else if( transform == ImageUtil.TRANS_MIRROR_ROT180) 
            {
                x_offset = x_src;
                y_offset = (src.getHeight() - y_src) - height_src;
            }
            else if( transform == ImageUtil.TRANS_ROT90) 
            {
                x_offset = y_src;
                y_offset = (src.getWidth() - x_src) - width_src;
            }
            else if( transform == ImageUtil.TRANS_ROT180) 
            {
                x_offset = (src.getWidth() - x_src) - width_src;
                y_offset = (src.getHeight() - y_src) - height_src;
            }
            else if( transform == ImageUtil.TRANS_ROT270) 
            {
                x_offset = (src.getHeight() - y_src) - height_src;
                y_offset = x_src;
            }
            else if( transform == ImageUtil.TRANS_MIRROR_ROT90) 
            {
                x_offset = (src.getHeight() - y_src) - height_src;
                y_offset = (src.getWidth() - x_src) - width_src;
            }
            else if( transform == ImageUtil.TRANS_MIRROR_ROT270) 
            {
                x_offset = y_src;
                y_offset = x_src;
            } 
            //endif else if
            DirectUtils.getDirectGraphics( g )
                                .drawImage( src ,x_dst -x_offset ,y_dst -y_offset ,Graphics.LEFT | Graphics.TOP ,transform );
        }/*end if+else()*/

        /*必须重置g的Clip属性*/
        g.setClip( 0, 0, 240, 320 );
    }/*end drawRegion()*/
}/*end*/
