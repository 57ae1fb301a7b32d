import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏中的动画精灵。
 *
 */
public class Sprite
{

	/**
	 * 动画图片模型
	 * @see CartoonModel
	 */
	private CartoonModel sheet;

	/**
	 * 动画图片序列
	 */
	private Image[] frames;

	/**
	 * 当前动画索引
	 */
	public int animIndex;

	/**
	 * 动画帧索引
	 */
	public int frameIndex;

	/**
	 * 精灵的x坐标
	 */
	public int x;

	/**
	 * 精灵的y坐标
	 */
	public int y;

	/**
	 * 精灵所表现的动画时钟
	 */
	public int tick;

	/**
	 * 精灵是否显示完成
	 */
	public boolean done;

	/**
	 * 精灵是否需要翻转
	 */
	public boolean flip;

	/**
	 * 精灵当前所处的状态。
	 */
	int state;

	/**
	 * 帧的碰撞检测以及其他信息数量
	 */
	private int boxCount;

	/**
	 * 缓存
	 */
	int[] boxBuffer = new int[4];

	/**
	 * @param modelPath 模型路径
	 * @param imagePath 图片路径
	 */
	public Sprite(String modelPath, String imagePath)
	{
		this.sheet = CartoonModel.load(modelPath);
		this.frames = CartoonModel.loadImages(this.sheet, imagePath);
	}

	/**
	 * @param model 模型
	 * @param images 图片
	 */
	public Sprite(CartoonModel model, Image[] images)
	{
		this.sheet = model;
		this.frames = images;
	}

	/**
	 * 按地图坐标偏移画自身
	 * @param g 用于作图的画布工具
	 * @param bMove 为true时不推进动画
	 */
	public final void paintRelative(Graphics g, boolean bMove)
	{
		// Converts world coordinates to screen coordinates by subtracting the TileMap scroll
		// origin.
		CartoonModel.draw(g, frames, sheet, getActionIndex(), x - TileMap.viewX, y - TileMap.viewY,
				flip, false);

		// Animation does not advance while paused or when bMove is true.
		if (!bMove && !GameScene.dialogShowing)
		{
			done = move();
		}
	}

	/**
	 * 在屏幕坐标上画自身并推进动画
	 * @param g 用于作图的画布工具
	 * @param bMove 未使用
	 */
	public final void paintAt(Graphics g, boolean bMove)
	{
		CartoonModel.draw(g, frames, sheet, getActionIndex(), x, y, flip, false);
		// Always advances, even while the game is paused.
		done = move();
	}

	/**
	 * 判断当前帧是否为当前动画的最后一帧
	 * 
	 * @return 如果是，返回true，否则为false
	 */
	public final boolean isLastFrame()
	{
		if (frameIndex >= (sheet.stepActions[animIndex].length - 1))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 获得当前帧图片号
	 * @return 帧图片号
	 */
	private int getActionIndex()
	{
		return sheet.stepActions[animIndex][frameIndex];
	}

	/**
	 * 获得当前帧的碰撞检测信息的数量
	 * @param boxType 信息类型
	 * @return 碰撞检测信息的数量
	 */
	public final int getBoxCount(int boxType)
	{
		return CartoonModel.countParts(sheet, animIndex, frameIndex, boxType);
	}

	/**
	 * 获得当前帧的碰撞检测信息
	 * @param boxType 信息类型
	 * @param boxIdx 信息索引
	 * @param output 输出 {x, y, w, h}
	 */
	public final void getBox(int boxType, int boxIdx, int[] output)
	{
		short[] box = sheet.stepBoxes[animIndex][frameIndex][boxType];
		// Each box takes four shorts {x, y, w, h}, so box n starts at index n*4.
		int base = boxIdx << 2;
		// Always false, so the vertical-flip branches never run.
		boolean flipY = false;

		if (flip)
		{
			if (flipY)
			{
				output[0] = -box[base] - box[base + 2] + x;
				output[1] = -box[base + 1] - box[base + 3] + y;
				output[2] = box[base + 2];
				output[3] = box[base + 3];
				return;
			}
			// A horizontal flip mirrors the box about x. Example: box x 5, w 10 at x 100 gives
			// left edge 85.
			output[0] = -box[base] - box[base + 2] + x;
			output[1] = box[base + 1] + y;
			output[2] = box[base + 2];
			output[3] = box[base + 3];
			return;
		}

		if (flipY)
		{
			output[0] = box[base] + x;
			output[1] = -box[base + 1] - box[base + 3] + y;
			output[2] = box[base + 2];
			output[3] = box[base + 3];
			return;
		}
		output[0] = box[base] + x;
		output[1] = box[base + 1] + y;
		output[2] = box[base + 2];
		output[3] = box[base + 3];
	}

	/**
	 * 由子类覆盖，默认不做任何事
	 */
	public void onHit(int type, int frameIdx)
	{
	}

	/**
	 * 由子类覆盖，默认不做任何事
	 */
	public void onStep(int type, int frameIdx, boolean bEnd)
	{
	}

	/**
	 * 给定矩形是否与当前帧的任一碰撞区域相交
	 * 
	 * @return 如果相交，返回true，否则为false
	 */
	public final boolean hitTest(int type, int x, int y, int w, int h)
	{
		boxCount = getBoxCount(type);

		if (boxCount == 0)
		{
			return false;
		}

		for (int i = 0; i < boxCount; i++)
		{
			getBox(type, i, boxBuffer);

			if (GameCanvas.rectsOverlap(x, y, w, h, boxBuffer[0], boxBuffer[1], boxBuffer[2], boxBuffer[3]))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * @return 是否移动完成
	 */
	private boolean move()
	{
		boolean bEnd = false;
		this.tick += 1;

		// stepDurations holds how long each frame is shown. A frame stays for value+1 ticks.
		if (this.tick > sheet.stepDurations[animIndex][frameIndex])
		{
			this.frameIndex += 1;
			this.tick = 0;

			// Wraps to frame 0 and reports that the animation has finished once.
			if (this.frameIndex >= sheet.stepActions[animIndex].length)
			{
				this.frameIndex = 0;
				bEnd = true;
			}
		}

		return bEnd;
	}

	/**
	 * 设置模型所处状态
	 * @param state 要设置模型的状态
	 */
	public void setState(int state)
	{
		if (this.state != state)
		{
			this.state = state;
			setAnimation(state);
		}
	}

	/**
	 * 设置动画
	 * @param index 要设置的动画索引
	 */
	public void setAnimation(int index)
	{
		frameIndex = 0;
		this.animIndex = index;
		tick = 0;
		done = false;
	}

	/**
	 * 得到当前的动作状态
	 * @return 精灵的动作
	 */
	public int getState()
	{
		return this.state;
	}
}
