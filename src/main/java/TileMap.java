/*
 * Loads a layered tile map and a set of collision shapes, then paints the map through a back
 * buffer one tile wider and taller than the fixed 240x320 screen. loadMap must run after the
 * constructor and before setView or paint, since both use the map and tile sizes it copies from
 * layer 0 into static fields. View position, map size and collision data are static, so every
 * instance shares them; the collision tests also leave the last box they examined in hitX–hitH.
 * paint treats the buffer as a wrapping grid and redraws only the rows and columns a scroll
 * exposes.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	/**
	 * 当前地图中包含层的数目
	 */
	private byte layerCount = 0;

	/**
	 * Set by loadMap from the file; only layers[0] is painted, and it supplies the tile and map
	 * sizes.
	 */
	public SpriteSheet[] layers = null;

	/** 障碍集合 */
	private static short[][] collisionData = null;

	/**
	 * 根据索引所使用的碰撞盒数据： 0 ~ 1 : 碰撞数据x ~ y 2 ~ 3 : 碰撞数据w ~ h
	 */
	static int hitX, hitY, hitW, hitH;

	static int mapCols, mapRows; // 地图列数、行数

	/**
	 * Copied from layer 0 in loadMap; setView clamps with it, and paint turns view pixels into
	 * tile indices with it.
	 */
	static int tileWidth, tileHeight;

	/** 当前视窗左上角坐标 */
	static int viewX, viewY;

	/** 当前横向、纵向可视范围内可绘制的图块开始索引 */
	private static int startCol, startRow;

	/** 屏幕左上角映射到地图像素单位上的坐标 */
	private static int originX, originY;

	private static int lastCol, lastRow; // 上次绘制的列、行数

	/**
	 * Set by the constructor; used for view clamping, buffer sizing and isVisible.
	 */
	private static int screenWidth, screenHeight;

	/**
	 * Buffer slot, in tiles, that holds the current start column and row; the buffer wraps at this
	 * point.
	 */
	private int offsetX = 0, offsetY = 0;

	/**
	 * Holds tilesAcross by tilesDown tiles; a tile keeps its slot until a scroll overwrites it.
	 */
	private Image buffer = null;

	private Graphics bufferGraphics = null;

	private int bufferWidth = 0, bufferHeight = 0;

	private int tilesAcross, tilesDown;

	/**
	 * Map column and row stored in buffer slot 0 since the last full redraw; drawTiles places each
	 * map cell relative to these.
	 */
	private int anchorCol, anchorRow;

	/**
	 * Tile flag values 0–3, from the top two bits of each cell, select the DirectGraphics
	 * manipulation; entry 0 means draw unchanged.
	 */
	private int[] transforms = new int[]
	{ 0, ImageUtil.TRANS_MIRROR, ImageUtil.TRANS_MIRROR_ROT180, ImageUtil.TRANS_FLIP };

	/**
	 * 创建地图，并设置屏幕尺寸
	 */
	public TileMap()
	{
		// The screen size is fixed at 240x320 here.
		screenWidth = 240;
		screenHeight = 320;
	}

	/**
	 * 读取地图资源及碰撞资源，并创建图块缓冲区
	 * 
	 * @param mapPath
	 *            地图资源路径
	 * @param collisionPath
	 *            碰撞资源路径
	 */
	public final void loadMap(String mapPath, String collisionPath)
	{
		// 读取地图资源
		DataInputStream dis = null;
		final Object o = new Object();
		// The resource is looked up through Object's class; a missing one gives a null stream, so
		// the first read throws into the catch below.
		final InputStream ais = o.getClass().getResourceAsStream(mapPath);
		dis = new DataInputStream(ais);
		try
		{
			// 验证地图文件标识
			if (dis.readUTF().equals("MAP2DV1.0.0"))
			{
				// 读取创建地图文件时使用的地图编辑器版本号
				dis.readUTF();
				layerCount = dis.readByte();
				layers = new SpriteSheet[layerCount];
				for (int i = 0; i < layerCount; i++)
				{
					// 读取地图层
					layers[i] = new SpriteSheet(this);
					// One byte packs the layer type in its high nibble and the encoding in its low
					// nibble, so 0x31 gives type 3, encoding 1.
					byte a = dis.readByte();
					layers[i].type = (byte) (a >>> 4);
					layers[i].encoding = (byte) (a & 0x0F);
					layers[i].frameCount = dis.readShort();
					layers[i].tileCounts = new short[layers[i].frameCount];
					for (int j = 0; j < layers[i].frameCount; j++)
					{
						layers[i].tileCounts[j] = dis.readShort();
					}
					// Read start tile offset row/col.
					layers[i].startRow = dis.readShort();
					layers[i].startCol = dis.readShort();
					// Read Row-Col
					layers[i].rowCount = dis.readShort();
					layers[i].colCount = dis.readShort();
					layers[i].tileWidth = dis.readShort();
					layers[i].tileHeight = dis.readShort();
					// Read data.
					if (layers[i].type == 3)
					{
						layers[i].tileIndices = new int[layers[i].rowCount][layers[i].colCount];
						// Cells are stored from the last row and last column backwards, so reading
						// fills the grid bottom-right to top-left.
						for (int r = layers[i].rowCount - 1; r >= 0; r--)
						{
							for (int c = layers[i].colCount - 1; c >= 0; c--)
							{
								byte tileindex = dis.readByte();
								layers[i].tileIndices[r][c] = tileindex;
								// Stored values are one-based, so 0 becomes -1, which drawTiles
								// treats as empty; the byte is signed, so stored values above 127
								// come out negative.
								layers[i].tileIndices[r][c] = layers[i].tileIndices[r][c] - 1;
							}
						}
					}
					else
					{
						byte tileindex;
						short tileindex2;
						int tileindex3;
						layers[i].flags = new byte[layers[i].rowCount][layers[i].colCount];
						layers[i].tileIndices = new int[layers[i].rowCount][layers[i].colCount];
						// An encoding other than 0–2 reads no cell data, leaving every index and
						// flag at 0.
						switch (layers[i].encoding)
						{
						case 0: // Read 7Bit tiledata.
							for (int r = layers[i].rowCount - 1; r >= 0; r--)
							{
								for (int c = layers[i].colCount - 1; c >= 0; c--)
								{
									tileindex = dis.readByte();
									// The top two bits are the flag and the low six the tile
									// number: 0x85 gives flag 2 and tile 5 - 1 = 4.
									layers[i].flags[r][c] = (byte) (tileindex >>> 6 & 0x03);
									layers[i].tileIndices[r][c] = tileindex & 0x3F;
									layers[i].tileIndices[r][c] = layers[i].tileIndices[r][c] - 1;
								}
							}
							break;
						case 1: // Read 14Bit tiledata.
							for (int r = layers[i].rowCount - 1; r >= 0; r--)
							{
								for (int c = layers[i].colCount - 1; c >= 0; c--)
								{
									tileindex2 = dis.readShort();
									// The same split for 16-bit cells: two flag bits, fourteen
									// index bits.
									layers[i].flags[r][c] = (byte) (tileindex2 >>> 14 & 0x03);
									layers[i].tileIndices[r][c] = tileindex2 & 0x3FFF;
									layers[i].tileIndices[r][c] = layers[i].tileIndices[r][c] - 1;
								}
							}
							break;
						case 2: // Read 32Bit tiledata.
							for (int r = layers[i].rowCount - 1; r >= 0; r--)
							{
								for (int c = layers[i].colCount - 1; c >= 0; c--)
								{
									tileindex3 = dis.readInt();
									// For 32-bit cells the flag is bits 30–31 and the index the
									// low 30 bits.
									layers[i].flags[r][c] = (byte) (tileindex3 >>> 30 & 0x03);
									layers[i].tileIndices[r][c] = (tileindex3 & 0x3FFFFFFF);
									layers[i].tileIndices[r][c] = layers[i].tileIndices[r][c] - 1;
								}
							}
							break;
						}
					}
				}
				System.gc();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { dis.close(); } catch (Exception e) {}
		}

		// 读取碰撞信息
		loadCollision(collisionPath);
		// Only layer 0 fixes the tile size and map dimensions used for scrolling and drawing.
		tileWidth = layers[0].tileWidth;
		tileHeight = layers[0].tileHeight;
		mapCols = layers[0].colCount;
		mapRows = layers[0].rowCount;

		// 缓冲区比屏幕多出一列、一行图块
		bufferWidth = ((screenWidth + screenWidth % tileWidth) / tileWidth * tileWidth) + tileWidth;
		bufferHeight = ((screenHeight + screenHeight % tileHeight) / tileHeight * tileHeight) + tileHeight;

		tilesAcross = bufferWidth / tileWidth;
		tilesDown = bufferHeight / tileHeight;

		// lastCol and lastRow are reset to -1 below so the first paint redraws the whole buffer.
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();

		/** 记录上次绘制瓦片的开始列数、行数 */
		lastCol = lastRow = -1;
	}

	/**
	 * 设置视窗起始坐标
	 * 
	 * @param x
	 * @param y
	 */
	public static void setView(int x, int y)
	{
		viewX = x;
		viewY = y;
		viewX = viewX < 0 ? 0 : viewX;
		// The low bound is applied before the high bound, so a map narrower than the screen ends
		// with a negative view: 10 columns of 16 pixels give 160 - 240 = -80.
		viewX = viewX > (mapCols * tileWidth) - screenWidth ? (mapCols * tileWidth) - screenWidth : viewX;
		viewY = viewY < 0 ? 0 : viewY;
		viewY = viewY > (mapRows * tileHeight) - screenHeight ? (mapRows * tileHeight) - screenHeight : viewY;
	}

	/**
	 * 读取碰撞形状数据
	 */
	private static void loadCollision(String filename)
	{
		final DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
		try
		{
			int linelen = 0;
			if (dis.readUTF().equals("MAP2DV1.0.0") == false)
			{
				// A header mismatch leaves collisionData as it was, null before any load, so both
				// hit tests return false.
				return;
			}
			byte shapenum = dis.readByte();
			collisionData = new short[shapenum][];
			// 每套形状
			for (int i = 0; i < shapenum; i++)
			{
				// 每行
				linelen = dis.readShort() << 2;
				// Each shape is a list of boxes of four shorts each: x, y, width, height; the
				// stored count is in boxes, hence the shift by 2.
				collisionData[i] = new short[linelen];
				// 每行的数据
				for (int j = 0; j < linelen; j++)
				{
					collisionData[i][j] = dis.readShort();
				}
			}
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { dis.close(); } catch (Exception e) {}
		}
	}

	/**
	 * 检测指定矩形是否与第sub套碰撞形状中的任一碰撞盒相交
	 * <p>
	 * <code>hitX、hitY、hitW、hitH</code>存放最后检测的碰撞盒信息；无碰撞数据或索引越界时返回false
	 * 
	 * @return 相交时返回true
	 */
	public static boolean hitTestShape(int x, int y, int w, int h, int sub)
	{
		if (collisionData == null)
		{
			return false;
		}
		try
		{
			// The first overlapping box ends the scan and stays in hitX–hitH; with no overlap
			// those fields hold the shape's last box. An out-of-range sub throws and is reported
			// as false.
			for (int i = 0; i < collisionData[sub].length; i += 4)
			{
				hitX = collisionData[sub][i];
				hitY = collisionData[sub][i + 1];
				hitW = collisionData[sub][i + 2];
				hitH = collisionData[sub][i + 3];
				if (GameCanvas.rectsOverlap(x, y, w, h, hitX, hitY, hitW, hitH)) { return true; }
			}
		}
		catch (Exception e)
		{

		}
		return false;
	}

	/**
	 * 检测点(x, y)是否位于主角附近的第0套碰撞盒内; w、h、sub未使用
	 */
	public static boolean hitTestInView(int x, int y, int w, int h, int sub)
	{
		if (collisionData == null)
		{
			return false;
		}
		try
		{
			for (int i = 0; i < collisionData[0].length; i += 4)
			{
				hitX = collisionData[0][i];
				hitY = collisionData[0][i + 1];
				hitW = collisionData[0][i + 2];
				hitH = collisionData[0][i + 3];
				if (isVisible(hitX, hitY, hitW, hitH))
				{
					// Only boxes meeting a 100x100 square around the hero are tested: a hero at
					// (200, 300) gives the square from (150, 230) to (250, 330); the point is then
					// checked as a 1x1 rectangle.
					if (GameCanvas.rectsOverlap(hitX, hitY, hitW, hitH, GameScene.hero.x - 50, GameScene.hero.y - 20 - 50, 100, 100))
					{
						if (GameCanvas.rectsOverlap(x, y, 1, 1, hitX, hitY, hitW, hitH)) { return true; }
					}
				}
			}
		}
		catch (Exception e)
		{

		}
		return false;
	}

	/**
	 * 将地图绘制到屏幕
	 * <p>
	 * 视窗移动时只向缓冲区补绘新出现的图块，再按偏移量分四块输出缓冲区
	 */
	public final void paint(final Graphics g)
	{
		// Tile under the view's top-left corner; the buffer needs repainting only when this
		// changes.
		startCol = viewX / tileWidth;
		startRow = viewY / tileHeight;
		if (startCol != lastCol || startRow != lastRow)
		{
			/**
			 * 若当前绘制起始列、行未初始化或当前列、行与上次列、行之间的差值大于缓冲容量，则调整偏移量并绘制整屏瓦片
			 */
			if (lastCol == -1 && lastRow == -1 || Math.abs(startCol - lastCol) >= tilesAcross || Math.abs(startRow - lastRow) >= tilesDown)
			{
				// Full redraw: slot (0, 0) now holds the start tile, so the offsets reset and the
				// anchor moves to it. This runs on first paint (both -1) or when a jump reaches
				// the buffer's size and no slot would still be valid.
				offsetX = offsetY = 0;
				anchorCol = startCol;
				anchorRow = startRow;
				drawTiles(startCol, startRow, startCol + tilesAcross, startRow + tilesDown);
			}
			else
			{
				/** 当列、行的差值未超过缓冲容量时，更新偏移量，并按需绘制出现的一列或一行瓦片 */
				int endCol;
				// Newly exposed rows across the full width: scrolling down draws from lastRow +
				// tilesDown to startRow + tilesDown, scrolling up from startRow to lastRow.
				// originY still holds the previous start, so comparing with it gives the
				// direction; an unchanged row gives an empty range.
				drawTiles(startCol, viewY > originY ? lastRow + tilesDown : startRow, endCol = startCol + tilesAcross, viewY > originY ? startRow + tilesDown : lastRow);
				// Newly exposed columns, limited to rows the first call did not cover; with 9
				// tiles across, moving from column 3 to 5 draws columns 12 and 13.
				drawTiles(viewX > originX ? lastCol + tilesAcross : startCol, viewY > originY ? startRow : lastRow,
						viewX > originX ? startCol + tilesAcross : lastCol, viewY > originY ? lastRow + tilesDown : startRow + tilesDown);
				// Adding tilesAcross before % keeps the result non-negative when scrolling left;
				// offsetX stays equal to (startCol - anchorCol) mod tilesAcross, the slot
				// drawTiles gave the start column.
				offsetX = (offsetX + (startCol - lastCol) + tilesAcross) % tilesAcross;
				offsetY = (offsetY + (startRow - lastRow) + tilesDown) % tilesDown;
			}
			lastCol = startCol;
			lastRow = startRow;
			originX = startCol * tileWidth;
			originY = startRow * tileHeight;
		}

		/** 按照设定的偏移量将瓦片输出到屏幕 */
		int offtx = offsetX * tileWidth;
		// The part of the buffer from the offset slot onward is the screen's top-left, and the
		// part before it wraps to the right and bottom. vw and vh are zero or negative: the scroll
		// within the start tile.
		int offwidth = bufferWidth - offtx;
		int offty = offsetY * tileHeight;
		int offheight = bufferHeight - offty;
		int vw = originX - viewX;
		int vh = originY - viewY;
		// The buffer's top-left block, holding the wrapped tiles, goes to the screen's
		// bottom-right; next the top-right block goes bottom-left, the bottom-left block goes
		// top-right, and last the block from the offset slot goes top-left. With both offsets
		// zero, only the last call draws.
		drawTile(g, buffer, 0, 0, offtx, offty, vw + offwidth, vh + offheight, (byte) 0);
		drawTile(g, buffer, offtx, 0, offwidth, offty, vw, vh + offheight, (byte) 0);
		drawTile(g, buffer, 0, offty, offtx, offheight, vw + offwidth, vh, (byte) 0);
		drawTile(g, buffer, offtx, offty, offwidth, offheight, vw, vh, (byte) 0);
	}

	private void drawTiles(int startX, int startY, int endX, int endY)
	{
		// End bounds are clamped to the map, so a range reaching past its edge draws nothing there
		// and leaves those slots as they were.
		int maxX = endX > mapCols ? mapCols : endX;
		int maxY = endY > mapRows ? mapRows : endY;
		int bx = 0, by = 0;
		int tile = 0;
		for (int x = startX; x < maxX; x++)
		{
			// Java's % keeps the dividend's sign, so columns left of the anchor need tilesAcross
			// added: with anchor 10, column 8 and 9 across, -2 becomes slot 7.
			if ((bx = (x - anchorCol) % tilesAcross) < 0)
			{
				bx += tilesAcross;
			}
			for (int y = startY; y < maxY; y++)
			{
				if ((by = (y - anchorRow) % tilesDown) < 0)
				{
					by += tilesDown;
				}
				// The -1 comes from the one-based cell values less 1 in loadMap.
				if (layers[0].tileIndices[y][x] == -1)
				{
					// An empty cell (-1) has no tile: its slot is cleared to black and the column
					// goes on below it.
					drawTile(bufferGraphics, null, -1, 0, tileWidth, tileHeight, bx * tileWidth, by * tileHeight, (byte) 0);
					continue;
				}
				drawTile(bufferGraphics, layers[0].images[layers[0].tileIndices[y][x]], 0, 0, tileWidth, tileHeight, bx * tileWidth, by * tileHeight, layers[0].flags[y][x]);
			}
		}
	}

	private void drawTile(Graphics g, Image src, int sx, int sy, int sw, int sh, int dx, int dy, byte opt)
	{
		// The clip confines drawing to the destination rectangle, so drawing the whole source at
		// dx - sx, dy - sy shows only the region (sx, sy, sw, sh).
		g.setClip(dx, dy, sw, sh);
		if(sx >= 0 && sy >= 0)
		{
			// Flag 0 maps to 0 and uses plain drawImage; other flags go through DirectGraphics
			// with the matching manipulation. Anchor 0 means top-left.
			if (transforms[opt] == 0)
				g.drawImage(src, dx - sx, dy - sy, 0);
			else
				DirectUtils.getDirectGraphics(g).drawImage(src, dx - sx, dy - sy, 0, transforms[opt]);
		}
		else
		{
			g.setColor(0x000000);
			g.fillRect(dx, dy, sw, sh);
		}
		
		// The clip is reset to the buffer's size after every call, including on the screen
		// Graphics that paint passes in.
		g.setClip(0, 0, bufferWidth, bufferHeight);
	}

	public static boolean isVisible(int tx, int ty, int w, int h)
	{
		int x = tx - viewX;
		int y = ty - viewY;
		// A box is visible unless it lies wholly past a screen edge, and touching counts: a box at
		// screen x 240, or with x + w exactly 0, is visible.
		return !(x + w < 0 || x > screenWidth || y + h < 0 || y > screenHeight);
	}

}
