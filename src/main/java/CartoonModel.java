/*
 * Loads a binary cartoon animation resource into flat short arrays and draws its actions with
 * flips and rotations. load reads, in order, a header, the frame table, the action lists and the
 * per-model step data. It then replaces the per-frame key list with a key-to-frame lookup table
 * built by buildKeyIndex. draw resolves each action entry's frame key through that table to a
 * 7-short frame record, turns the flip flags into a transform and anchor, and places the part
 * relative to the given point. It cuts regions from sheet images, or draws whole per-frame images
 * once loadImages has run.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CartoonModel
{

	/**
	 * 帧数据描述[每帧数据长度固定为7个short]: 0 : 帧图片序列下标 1~2 : 帧图片绘制起始X/Y坐标 3~4 : 帧图片宽/高 5~6 : 帧图片逻辑位移X/Y坐标
	 */
	private short[] frameData;

	/**
	 * 动作数据描述[每项4个short]: 0 : 帧图片特征[翻转] 1 : 帧图片帧Key 2~3 : 帧图片绘制X/Y偏移
	 */
	private short[][] actions;

	/**
	 * 帧Key->下标映射表
	 */
	private short[] keyToFrame;

	/**
	 * 帧下标->Key表
	 */
	private short[] frameKeys;

	/**
	 * 模型部件数据[每项4个short]
	 */
	public short[][][][] stepBoxes;

	/**
	 * 模型部件Key
	 */
	public short[][] stepActions;

	/**
	 * 模型部件标记
	 */
	public short[][] stepDurations;

	/**
	 * Number of frames read by load; it sizes the image name list in loadImages and bounds its
	 * width and height refresh.
	 */
	private int frameCount;

	/**
	 * Read from the header; during load it decides whether each frame's anchor (slots 5–6) is read
	 * from the file or copied from its width and height.
	 */
	private byte anchorMode;

	/**
	 * Stays false until loadImages runs; draw then stops cutting regions from sheet images by slot
	 * 0 and draws whole per-frame images indexed by frame index.
	 */
	private boolean imagesLoaded = false;

	/**
	 * 从资源文件读取动画模型, 文件标识不符或读取失败时返回null
	 * 
	 * @param filepath
	 *            资源路径
	 * @return 动画模型
	 */
	public static CartoonModel load(final String filepath)
	{
		final CartoonModel result = new CartoonModel();
		try
		{
			final DataInputStream dis;
			// The stream must start with this exact UTF string, otherwise null is returned. A
			// missing resource gives a null stream, so readUTF throws and the catch below also
			// returns null.
			if ((dis = new DataInputStream(filepath.getClass().getResourceAsStream(filepath))).readUTF().equals("CartoonEditV1.0.0") == false) { return null; }

			// One header byte is read and ignored, but it must still be consumed to keep the
			// following fields aligned.
			dis.readByte();
			final short length = dis.readShort();
			result.anchorMode = dis.readByte();
			result.frameCount = length;

			// Read Frame-array data.
			result.keyToFrame = new short[length];
			result.frameData = new short[length * 7];
			int copyIndex = 0;

			// This flag fixes the width of every stored frame key: a short when true, an unsigned
			// byte otherwise.
			if (dis.readBoolean() == true) // keys stored as shorts
			{
				for (int i = 0; i < length; ++i, copyIndex += 7)
				{
					result.keyToFrame[i] = dis.readShort();
					// The sheet index is stored as an unsigned byte; masking with 255 keeps values
					// 128–255 positive, so a stored 0xC8 becomes 200 rather than -56.
					result.frameData[copyIndex] = (short) (dis.readByte() & 255);
					result.frameData[copyIndex + 1] = dis.readShort();
					result.frameData[copyIndex + 2] = dis.readShort();
					result.frameData[copyIndex + 3] = dis.readShort();
					result.frameData[copyIndex + 4] = dis.readShort();
					// Anchor source by mode: 0 and 5 read X and Y from the file; 2 sets X to the
					// width and leaves Y at 0; 3 sets X to the width and falls through to 4, which
					// sets Y to the height; any other mode leaves both at 0. Both loops must stay
					// identical apart from the key read.
					switch (result.anchorMode)
					{
					case 0:
					case 5:
						result.frameData[copyIndex + 5] = dis.readShort();
						result.frameData[copyIndex + 6] = dis.readShort();
						break;
					case 2:
							result.frameData[copyIndex + 5] = result.frameData[copyIndex + 3];
						break;
					case 3:
							result.frameData[copyIndex + 5] = result.frameData[copyIndex + 3];
					case 4:
							result.frameData[copyIndex + 6] = result.frameData[copyIndex + 4];
						break;
					}
				}
			}
			else // keys stored as bytes
			{
				for (int i = 0; i < length; ++i, copyIndex += 7)
				{
					// Keys in this branch are unsigned bytes, so they range 0–255 and the table
					// from buildKeyIndex has at most 256 slots.
					result.keyToFrame[i] = (short) (dis.readByte() & 255);
					result.frameData[copyIndex] = (short) (dis.readByte() & 255);
					result.frameData[copyIndex + 1] = dis.readShort();
					result.frameData[copyIndex + 2] = dis.readShort();
					result.frameData[copyIndex + 3] = dis.readShort();
					result.frameData[copyIndex + 4] = dis.readShort();
					switch (result.anchorMode)
					{
					case 0:
					case 5:
						result.frameData[copyIndex + 5] = dis.readShort();
						result.frameData[copyIndex + 6] = dis.readShort();
						break;
					case 2:
							result.frameData[copyIndex + 5] = result.frameData[copyIndex + 3];
						break;
					case 3:
							result.frameData[copyIndex + 5] = result.frameData[copyIndex + 3];
					case 4:
							result.frameData[copyIndex + 6] = result.frameData[copyIndex + 4];
						break;
					}
				}
			}

			// Read actions.
			final short actionCount = dis.readShort();
			int copyLength = 0;
			int copyStartIndex = 0;
			result.actions = new short[actionCount][];
			for (int a = 0; a < actionCount; ++a)
			{
				// The stored count is in entries; shifting left by 2 gives shorts, so 3 entries
				// allocate 12 shorts laid out as flip, key, X offset, Y offset.
				copyLength = dis.readShort() << 2;
				copyStartIndex = 0;
				result.actions[a] = new short[copyLength];
				for (; copyStartIndex < copyLength; copyStartIndex += 4)
				{
					result.actions[a][copyStartIndex] = (short) (dis.readByte() & 255);
					result.actions[a][copyStartIndex + 1] = dis.readShort();
					result.actions[a][copyStartIndex + 2] = dis.readShort();
					result.actions[a][copyStartIndex + 3] = dis.readShort();
				}
			}

			// Read model data.
			final short modelCount = dis.readShort();
			int ff, cc, scl;
			ff = cc = scl = 0;
			result.stepActions = new short[modelCount][];
			result.stepDurations = new short[modelCount][];
			result.stepBoxes = new short[modelCount][][][];
			{
				for (int c = 0; c < modelCount; ++c)
				{
					// The three step arrays share the step count cc, so index s lines up across
					// stepActions, stepDurations and stepBoxes.
					cc = dis.readShort();
					result.stepActions[c] = new short[cc];
					result.stepDurations[c] = new short[cc];
					result.stepBoxes[c] = new short[cc][][];
					for (int s = 0; s < cc; ++s)
					{
						result.stepActions[c][s] = dis.readShort();
						// Durations are unsigned bytes, 0–255.
						result.stepDurations[c][s] = (short) (dis.readByte() & 255);

						final short partCount = dis.readShort();
						result.stepBoxes[c][s] = new short[partCount][];
						for (int p = 0; p < partCount; ++p)
						{
							// The box count times 4: each box is four shorts, which countParts
							// divides back out.
							scl = dis.readShort() << 2;
							ff = 0;
							result.stepBoxes[c][s][p] = new short[scl];
							for (; ff < scl; ff += 4)
							{
								result.stepBoxes[c][s][p][ff] = dis.readShort();
								result.stepBoxes[c][s][p][ff + 1] = dis.readShort();
								result.stepBoxes[c][s][p][ff + 2] = dis.readShort();
								result.stepBoxes[c][s][p][ff + 3] = dis.readShort();
							}
						}
					}
				}

			}

			dis.close();
			// The original key list is kept as index->key before keyToFrame is replaced by the inverse
			// key->index table.
			result.frameKeys = result.keyToFrame;
			result.keyToFrame = buildKeyIndex(result.keyToFrame);
			System.gc();
		}
		catch (Exception ex)
		{
			// Any read failure, including a file cut short, discards the whole model and yields
			// null instead of a partial one.
			ex.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * 由下标->Key表生成Key->下标映射表
	 */
	private static short[] buildKeyIndex(final short[] frameKeys)
	{
		// Scans for the largest key to size the table: for keys {3, 1} the table has 4 slots and
		// ends as [0, 1, 0, 0], key 3 mapping to frame 0 and key 1 to frame 1.
		short maxt = 0;
		for (int t = frameKeys.length - 1; t >= 0; --t)
		{
			if (frameKeys[t] > maxt)
			{
				maxt = frameKeys[t];
			}
		}
		final short[] keyIndex = new short[maxt + 1];
		for (short k = 0; k < frameKeys.length; ++k)
		{
			// Keys never used read back as frame 0, and when a key repeats, the later frame index
			// wins.
			keyIndex[frameKeys[k]] = k;
		}
		return keyIndex;
	}

	public static Image[] loadImages(final CartoonModel model, final String packPath)
	{
		final String[] imageNameList = new String[model.frameCount];
		for (int f = 0; f < model.frameCount; ++f)
		{
			// Names follow frame order and use each frame's key, so key 12 gives "f-12.png"; draw
			// later indexes the result by frame index.
			imageNameList[f] = new StringBuffer().append("f-").append(model.frameKeys[f]).append(".png").toString();
		}
		final Image[] result = ImageUtil.loadPackedImages(packPath, imageNameList);

		for (int f = 0; f < model.frameCount; ++f)
		{
			// (f << 3) - f is 7f, the start of frame f's record; width and height become the real
			// image size, while the anchor in slots 5–6 keeps the values set at load time.
			model.frameData[(f << 3) - f + 3] = (short) result[f].getWidth();
			model.frameData[(f << 3) - f + 4] = (short) result[f].getHeight();
		}
		model.imagesLoaded = true;
		return result;
	}

	/**
	 * 在指定位置按指定图片帧(Packed|OutSide)、动画序列组、翻转参数绘制
	 */
	public static void draw(final Graphics g, final Image[] frameImages, final CartoonModel graph, final int queueIndex, final int x, final int y, final boolean flippedX, final boolean flippedY)
	{
		// Each action is a run of 4-short entries, one per part, painted in order, so later
		// entries land on top.
		final short[] queue = graph.actions[queueIndex];
		int flipMark = 0;
		int swap = 0;
		int frameIndex = 0;
		int imageIndex, srcX, srcY, width, height, zx, zy, record, flag, rotate;
		for (int q = 0; q < queue.length; q += 4)
		{
			// The action holds a frame key, which must be translated to a frame index through
			// keyToFrame before it can index frameData.
			frameIndex = graph.keyToFrame[queue[q + 1]];

			// 7 × frameIndex, the start of this frame's 7-short record.
			record = (frameIndex << 3) - frameIndex;
			imageIndex = graph.frameData[record];
			srcX = graph.frameData[record + 1];
			srcY = graph.frameData[record + 2];
			width = graph.frameData[record + 3];
			height = graph.frameData[record + 4];
			zx = graph.frameData[record + 5];
			zy = graph.frameData[record + 6];

			// Bit 0 of the entry's code is a horizontal mirror and bit 1 a vertical one; flipping
			// the whole action toggles the matching bit, so an entry with code 1 drawn with
			// flippedX becomes 0.
			flag = (flippedX == false ? queue[q] : (queue[q] ^ 1));
			rotate = (flippedY == false ? flag : (flag ^ 2));
			// Each case picks the transform for the code and moves the anchor so it stays on the
			// same image pixel after transforming; codes 4–7 swap the axes for quarter turns. A
			// code outside 0–7 keeps the previous entry's transform and the unchanged anchor.
			switch (rotate)
			{
			case 0:
				flipMark = 0;
				break;
			case 1:
				// Mirror example: width 20 and anchor X 5 give 20 - 5 - 1 = 14.
				zx = width - zx - 1;
				flipMark = ImageUtil.TRANS_MIRROR;
				break;
			case 2:
				zy = height - zy - 1;
				flipMark = ImageUtil.TRANS_MIRROR_ROT180;
				break;
			case 3:
				zx = width - zx - 1;
				zy = height - zy - 1;
				flipMark = ImageUtil.TRANS_ROT180;
				break;
			case 4:
				swap = zx;
				// Quarter turn: the old Y, measured from the bottom, becomes X and the old X
				// becomes Y.
				zx = height - zy - 1;
				zy = swap;
				flipMark = ImageUtil.TRANS_ROT270;
				break;
			case 5:
				swap = zx;
				zx = zy;
				zy = swap;
				flipMark = ImageUtil.TRANS_MIRROR_ROT270;
				break;
			case 6:
				swap = zx;
				zx = height - zy - 1;
				zy = width - swap - 1;
				flipMark = ImageUtil.TRANS_MIRROR_ROT90;
				break;
			case 7:
				swap = zx;
				zx = zy;
				zy = width - swap - 1;
				flipMark = ImageUtil.TRANS_ROT90;
				break;
			}

			if (flippedX == false)
			{
				// The anchor is subtracted so it lands on x plus the offset: with x 100, offset 10
				// and anchor 5 the left edge is 105; with flippedX the offset is negated, giving
				// 85.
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

			if (graph.imagesLoaded == false)
			{
				// Sheet mode: frameImages is indexed by the sheet index from slot 0, and the
				// frame's region is cut out of it.
				ImageUtil.drawRegion(g, frameImages[imageIndex], srcX, srcY, width, height, zx, zy, flipMark);
			}
			else
			{
				// Per-frame mode: frameImages is indexed by frame index, as loadImages builds it,
				// and each image is drawn whole from its top-left corner.
				ImageUtil.drawTransformed(g, frameImages[frameIndex], zx, zy, Graphics.TOP | Graphics.LEFT, flipMark);
			}
		}
	}

	/**
	 * 获取指定图块的部件个数, 索引越界时返回0
	 */
	public static int countParts(final CartoonModel model, final int animation, final int step, final int boxType)
	{
		try
		{
			// Shifting right by 2 turns shorts into boxes; a null model, a missing array or any
			// out-of-range index throws and is reported as 0.
			return model.stepBoxes[animation][step][boxType].length >> 2;
		}
		catch (Exception e)
		{

		}
		return 0;
	}
}
