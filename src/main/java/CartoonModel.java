import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CartoonModel
{

	/**
	 * 帧数据描述[每帧数据长度固定为7个short]: 0 : 帧图片序列下标 1~2 : 帧图片绘制起始X/Y坐标 3~4 : 帧图片宽/高 5~6 : 帧图片逻辑位移X/Y坐标
	 */
	private short[] GQ_A;

	/**
	 * 动作数据描述[每项4个short]: 0 : 帧图片特征[翻转] 1 : 帧图片帧Key 2~3 : 帧图片绘制X/Y偏移
	 */
	private short[][] ASK_A;

	/**
	 * 帧Key->下标映射表
	 */
	private short[] GO_SH;

	/**
	 * 帧下标->Key表
	 */
	private short[] GFI_SH;

	/**
	 * 模型部件数据[每项4个short]
	 */
	public short[][][][] modelRects;

	/**
	 * 模型部件Key
	 */
	public short[][] modelKeys;

	/**
	 * 模型部件标记
	 */
	public short[][] modelFlags;

	private int l_GF;

	private byte UC_I;

	private boolean JL_I = false;

	/**
	 * 从资源文件读取动画模型, 文件标识不符或读取失败时返回null
	 * 
	 * @param filepath
	 *            资源路径
	 * @return 动画模型
	 */
	public static CartoonModel load(final String filepath)
	{
		// Fields are filled in stream order, so the file layout is header, frame table, action
		// table, model table; any read moved out of place misaligns every value after it.
		final CartoonModel result = new CartoonModel();
		try
		{
			final DataInputStream dis;
			// Any header other than this exact string yields null before further reads; I/O or
			// format errors are caught below and also give null.
			if ((dis = new DataInputStream(filepath.getClass().getResourceAsStream(filepath))).readUTF().equals("CartoonEditV1.0.0") == false) { return null; }

			dis.readByte();
			final short length = dis.readShort();
			// This byte selects how frame slots 5 and 6 are stored: 0 and 5 read both from the
			// stream, 2 and 3 copy width/height, and 4 copies only height.
			result.UC_I = dis.readByte();
			result.l_GF = length;

			// Read Frame-array data.
			result.GO_SH = new short[length];
			result.GQ_A = new short[length * 7];
			int copyIndex = 0;

			// Both branches read the same 7-short frame record; they differ only in whether the
			// frame key is a short or an unsigned byte.
			if (dis.readBoolean() == true) // keys stored as shorts
			{
				for (int i = 0; i < length; ++i, copyIndex += 7)
				{
					result.GO_SH[i] = dis.readShort();
					result.GQ_A[copyIndex] = (short) (dis.readByte() & 255);
					result.GQ_A[copyIndex + 1] = dis.readShort();
					result.GQ_A[copyIndex + 2] = dis.readShort();
					result.GQ_A[copyIndex + 3] = dis.readShort();
					result.GQ_A[copyIndex + 4] = dis.readShort();
					switch (result.UC_I)
					{
					case 0:
					case 5:
						result.GQ_A[copyIndex + 5] = dis.readShort();
						result.GQ_A[copyIndex + 6] = dis.readShort();
						break;
					case 2:
							result.GQ_A[copyIndex + 5] = result.GQ_A[copyIndex + 3];
						break;
					// Case 3 falls through into case 4 on purpose, so it sets both slot 5 from
					// width and slot 6 from height.
					case 3:
							result.GQ_A[copyIndex + 5] = result.GQ_A[copyIndex + 3];
					case 4:
							result.GQ_A[copyIndex + 6] = result.GQ_A[copyIndex + 4];
						break;
					}
				}
			}
			else // keys stored as bytes
			{
				for (int i = 0; i < length; ++i, copyIndex += 7)
				{
					result.GO_SH[i] = (short) (dis.readByte() & 255);
					result.GQ_A[copyIndex] = (short) (dis.readByte() & 255);
					result.GQ_A[copyIndex + 1] = dis.readShort();
					result.GQ_A[copyIndex + 2] = dis.readShort();
					result.GQ_A[copyIndex + 3] = dis.readShort();
					result.GQ_A[copyIndex + 4] = dis.readShort();
					switch (result.UC_I)
					{
					case 0:
					case 5:
						result.GQ_A[copyIndex + 5] = dis.readShort();
						result.GQ_A[copyIndex + 6] = dis.readShort();
						break;
					case 2:
							result.GQ_A[copyIndex + 5] = result.GQ_A[copyIndex + 3];
						break;
					case 3:
							result.GQ_A[copyIndex + 5] = result.GQ_A[copyIndex + 3];
					case 4:
							result.GQ_A[copyIndex + 6] = result.GQ_A[copyIndex + 4];
						break;
					}
				}
			}

			// Read action:ASK_A.
			final short actionCount = dis.readShort();
			final int count1 = 0;
			final int count2 = 0;
			int sourceLength0 = 0;
			int copyLength = 0;
			int copyStartIndex = 0;
			result.ASK_A = new short[actionCount][];
			for (int a = 0; a < actionCount; ++a)
			{
				// The stream stores an entry count, and each entry takes 4 shorts, so 3 entries
				// give an array of 12.
				copyLength = (((sourceLength0 = dis.readShort()) << 2));
				copyStartIndex = 0;
				result.ASK_A[a] = new short[copyLength];
				for (; copyStartIndex < copyLength; copyStartIndex += 4)
				{
					// The flip flag is read as an unsigned byte (0..255), but draw only acts on
					// values 0..7.
					result.ASK_A[a][copyStartIndex] = (short) (dis.readByte() & 255);
					result.ASK_A[a][copyStartIndex + 1] = dis.readShort();
					result.ASK_A[a][copyStartIndex + 2] = dis.readShort();
					result.ASK_A[a][copyStartIndex + 3] = dis.readShort();
				}
			}

			// Read model[GF] data.
			final short ModelNum = dis.readShort();
			int ff, sss, ssl, cc, scl;
			ff = sss = ssl = cc = scl = 0;
			result.modelKeys = new short[ModelNum][];
			result.modelFlags = new short[ModelNum][];
			result.modelRects = new short[ModelNum][][][];
			{
				for (int c = 0; c < ModelNum; ++c)
				{
					cc = (((ssl = dis.readShort())));
					result.modelKeys[c] = new short[cc];
					result.modelFlags[c] = new short[cc];
					result.modelRects[c] = new short[cc][][];
					for (int s = 0; s < cc; ++s)
					{
						result.modelKeys[c][s] = dis.readShort();
						result.modelFlags[c][s] = (short) (dis.readByte() & 255);

						final short partCount = dis.readShort();
						result.modelRects[c][s] = new short[partCount][];
						for (int p = 0; p < partCount; ++p)
						{
							// Each part stores a rect count; each rect takes 4 shorts (x, y, w, h
							// order as stored), so countParts shifts by 2 to get it back.
							scl = (((sss = dis.readShort()) << 2));
							ff = 0;
							result.modelRects[c][s][p] = new short[scl];
							for (; ff < scl; ff += 4)
							{
								result.modelRects[c][s][p][ff] = dis.readShort();
								result.modelRects[c][s][p][ff + 1] = dis.readShort();
								result.modelRects[c][s][p][ff + 2] = dis.readShort();
								result.modelRects[c][s][p][ff + 3] = dis.readShort();
							}
						}
					}
				}

			}

			dis.close();
			// The original key list is kept as index->key before GO_SH is replaced by the inverse
			// key->index table.
			result.GFI_SH = result.GO_SH;
			result.GO_SH = buildKeyIndex(result.GO_SH);
			System.gc();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * 由下标->Key表生成Key->下标映射表
	 */
	private static short[] buildKeyIndex(final short[] GFI_SH)
	{
		// The table size is the largest key + 1, so keys {3, 9} give length 10. Keys must be
		// non-negative, and unused slots map to frame 0.
		short maxt = 0;
		for (int t = GFI_SH.length - 1; t >= 0; --t)
		{
			if (GFI_SH[t] > maxt)
			{
				maxt = GFI_SH[t];
			}
		}
		final short[] PO = new short[maxt + 1];
		for (short k = 0; k < GFI_SH.length; ++k)
		{
			// If two frames share a key, the later index wins.
			PO[GFI_SH[k]] = k;
		}
		return PO;
	}

	/**
	 * One image per frame is loaded by name "f-<key>.png". Width and height are then overwritten
	 * with the real image size, and the model switches to whole-image drawing.
	 */
	public static Image[] loadImages(final CartoonModel model, final String packPath)
	{
		final String[] imageNameList = new String[model.l_GF];
		for (int f = 0; f < model.l_GF; ++f)
		{
			imageNameList[f] = new StringBuffer().append("f-").append(model.GFI_SH[f]).append(".png").toString();
		}
		final Image[] result = ImageUtil.loadPackedImages(packPath, imageNameList);

		for (int f = 0; f < model.l_GF; ++f)
		{
			// (f << 3) - f equals f * 7, the start of frame f's record; for example, f = 2 gives
			// 14, so width sits at 17.
			model.GQ_A[(f << 3) - f + 3] = (short) result[f].getWidth();
			model.GQ_A[(f << 3) - f + 4] = (short) result[f].getHeight();
		}
		model.JL_I = true;
		return result;
	}

	/**
	 * 在指定位置按指定图片帧(Packed|OutSide)、动画序列组、翻转参数绘制
	 */
	public static void draw(final Graphics g, final Image[] frameImages, final CartoonModel graph, final int queueIndex, final int x, final int y, final boolean flippedX, final boolean flippedY)
	{
		final short[] queue = graph.ASK_A[queueIndex];
		int flipMark = 0;
		int frameRow = 0;
		int frameIndex = 0;
		int as, asx, asy, aw, ah, zx, zy, ns, flag, rotate;
		aw = ah = as = asx = asy = flag = rotate = 0;
		zx = zy = ns = flipMark = frameRow = frameIndex = 0;
		for (int q = 0; q < queue.length; q += 4)
		{
			// The action holds a frame key, which must be translated to a frame index through
			// GO_SH before it can index GQ_A.
			frameIndex = graph.GO_SH[queue[q + 1]];

			ns = ((frameIndex << 3) - frameIndex);
			as = graph.GQ_A[ns];
			asx = graph.GQ_A[ns + 1];
			asy = graph.GQ_A[ns + 2];
			aw = graph.GQ_A[ns + 3];
			ah = graph.GQ_A[ns + 4];
			zx = graph.GQ_A[ns + 5];
			zy = graph.GQ_A[ns + 6];

			// Mirroring flips bit 0 of the flag, and vertical flipping flips bit 1, so the two
			// combine into the 8 transform cases below.
			flag = (flippedX == false ? queue[q] : (queue[q] ^ 1));
			rotate = (flippedY == false ? flag : (flag ^ 2));
			switch (rotate)
			{
			case 0:
				flipMark = 0;
				break;
			case 1:
				// The logical offset is mirrored within the frame; for example, width 20 and zx 5
				// give 14.
				zx = aw - zx - 1;
				flipMark = ImageUtil.TRANS_MIRROR;
				break;
			case 2:
				zy = ah - zy - 1;
				flipMark = ImageUtil.TRANS_MIRROR_ROT180;
				break;
			case 3:
				zx = aw - zx - 1;
				zy = ah - zy - 1;
				flipMark = ImageUtil.TRANS_ROT180;
				break;
			case 4:
				// frameRow is only used here as a temporary for swapping zx and zy in the rotated
				// cases.
				frameRow = zx;
				zx = ah - zy - 1;
				zy = frameRow;
				flipMark = ImageUtil.TRANS_ROT270;
				break;
			case 5:
				frameRow = zx;
				zx = zy;
				zy = frameRow;
				flipMark = ImageUtil.TRANS_MIRROR_ROT270;
				break;
			case 6:
				frameRow = zx;
				zx = ah - zy - 1;
				zy = aw - frameRow - 1;
				flipMark = ImageUtil.TRANS_MIRROR_ROT90;
				break;
			case 7:
				frameRow = zx;
				zx = zy;
				zy = aw - frameRow - 1;
				flipMark = ImageUtil.TRANS_ROT90;
				break;
			}

			if (flippedX == false)
			{
				// A mirrored sprite places each part on the opposite side of the anchor, so the
				// action's X offset is subtracted.
				zx = x + queue[q + 2] - zx;
			}
			else
			{
				zx = x - queue[q + 2] - zx;
			}
			if (flippedY == false)
			{
				zy = y + queue[q + 3] - zy;
			}
			else
			{
				zy = y - queue[q + 3] - zy;
			}

			// Before loadImages runs, frames are cut from a packed sheet by source rect;
			// afterwards each frame is its own image, indexed by frame index.
			if (graph.JL_I == false)
			{
				ImageUtil.drawRegion(g, frameImages[as], asx, asy, aw, ah, zx, zy, flipMark);
			}
			else
			{
				ImageUtil.drawTransformed(g, frameImages[frameIndex], zx, zy, Graphics.TOP | Graphics.LEFT, flipMark);
			}
		}
	}

	/**
	 * 获取指定图块的部件个数, 索引越界时返回0
	 */
	public static int countParts(final CartoonModel block, final int channel, final int brush, final int fg)
	{
		try
		{
			// A part holds 4 shorts per rect, so length >> 2 is the rect count. A bad index is
			// caught and reported as 0.
			return block.modelRects[channel][brush][fg].length >> 2;
		}
		catch (Exception e)
		{

		}
		return 0;
	}
}
