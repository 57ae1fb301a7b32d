/**
 * Fills points[0..pointCount) with aiming points from (x0, y0) toward (x2, y2), doing nothing
 * unless GameScene.aimInRange is set; the end point itself is never stored. When the X values
 * differ by 15 or more, the points follow a parabola through the start, (x2, y2) and the start
 * mirrored about x2, so (x2, y2) is its peak. X advances by dist / 15, so x0 = 0 and x2 = 30 give
 * X = 0, 2, …, 28, fifteen points. Closer X values give a straight line stepped along Y by about a
 * fifteenth of its length, at least 1.
 */
public final class Trajectory
{
	private static int step;

	private static double quadA, quadB, quadC;

	private static int mirrorX, baseY;

	private static int curX, curY;

	static int[][] points = new int[30][2];

	private static long distSq;

	private static int dist;

	static int pointCount;

	/**
	 * 计算轨迹顶点, 结果存放于<code>points</code>, 数量为<code>pointCount</code>;
	 * 
	 * @param x0
	 *            抛物线外拓端点X坐标
	 * @param y0
	 *            抛物线外拓端点Y坐标
	 * @param x2
	 *            抛物线顶点X坐标
	 * @param y2
	 *            抛物线顶点Y坐标
	 */
	public static void computePath(int x0, int y0, int x2, int y2)
	{
		if(!GameScene.aimInRange)
			return;
		pointCount = 0;
		curX = x0;
		curY = y0;
		if ((dist = Math.abs(x0 - x2)) >= 15)
		{
			// 抛物线处理
			step = dist / 15;
			mirrorX = x2 + (x2 - x0);
			baseY = y0;
			// 抛物线解析式: y = ax2 + bx + c
			quadB = (((double) ((y0 - baseY) * (x0 * x0 - x2 * x2)) - (y0 - y2) * (x0 * x0 - mirrorX * mirrorX)) / (((x0 - mirrorX) * (x0 * x0 - x2 * x2)) - (x0 - x2) * (x0 * x0 - mirrorX * mirrorX)));
			quadA = ((y0 - y2 - (quadB * (x0 - x2))) / ((x0 * x0) - (x2 * x2)));
			quadC = y0 - (quadA * x0 * x0) - (quadB * x0);
			if (x0 > x2)
			{
				while (curX > x2)
				{
					curY = (int) ((quadA * curX * curX) + (quadB * curX) + quadC);
					points[pointCount][0] = curX;
					points[pointCount][1] = curY;
					pointCount++;
					curX = curX - step;
				}
			}
			else if (x0 < x2)
			{
				while (curX < x2)
				{
					curY = (int) ((quadA * curX * curX) + (quadB * curX) + quadC);
					points[pointCount][0] = curX;
					points[pointCount][1] = curY;
					pointCount++;
					curX = curX + step;
				}
			}
		}
		else
		{
			// 直线处理
			distSq = (x2 - x0) * (x2 - x0) + (y2 - y0) * (y2 - y0);
			// Points are written to a 30-slot array; the step is rounded down, but at least 1, so a
			// short line still ends.
			step = Math.max((int) (GameCanvas.sqrt(distSq)) / 15, 1);
			if (y0 > y2)
			{
				while (curY > y2)
				{
					curX = (((curY - y0) * (x2 - x0)) * 1000) / (y2 - y0) / 1000 + x0;
					points[pointCount][0] = curX;
					points[pointCount][1] = curY;
					pointCount++;
					curY = curY - step;
				}
			}
			else
			{
				while (curY < y2)
				{
					curX = (((curY - y0) * (x2 - x0)) * 1000) / (y2 - y0) / 1000 + x0;
					points[pointCount][0] = curX;
					points[pointCount][1] = curY;
					pointCount++;
					curY = curY + step;
				}
			}
		}
	}
}
