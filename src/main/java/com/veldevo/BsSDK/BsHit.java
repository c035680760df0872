package com.veldevo.BsSDK;

public class BsHit
{
	// 矩形と矩形のあたり判定
	// 戻り値→あたっていれば true 
	public static boolean RectRect(Rectangle r1, Rectangle r2)
	{
		// Each term is negative only when that side of r1 lies strictly past the facing side of
		// r2; the AND of the four has its sign bit set only when all four are negative, so
		// touching edges do not count as a hit.
		return(((r1.x - r2.x - r2.w) & (r2.x - r1.x - r1.w) & (r1.y - r2.y - r2.h) & (r2.y - r1.y - r1.h)) < 0);
	}

	// 矩形と矩形のあたり判定
	// 戻り値→あたっていれば true 
	public static boolean RectRect(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1)
	{
		// Same sign-bit trick as the Rectangle overload: the result is negative only when all four
		// separations are negative, so edges that merely touch return false.
		return(((x0 - x1 - w1) & (x1 - x0 - w0) & (y0 - y1 - h1) & (y1 - y0 - h0)) < 0);
	}

	// 円と円のあたり判定
	// 戻り値→あたっていれば true 
	public static boolean CircleCircle(int x0, int y0, int r0, int x1, int y1, int r1)
	{
		// Widened to long before squaring, so coordinates near the int range cannot overflow; the
		// equality case counts as a hit.
		return (long)(((long)x0 - x1) * ((long)x0 - x1) + ((long)y0 - y1) * ((long)y0 - y1)) <= (long)(((long)r0 + r1) * ((long)r0 + r1));
	}

	// 線分と線分の当たり判定
	// 戻り値→あたっていれば true 
	public static boolean LineLine(Point p0, Point p1, Point p2, Point p3)
	{
		return LineLine(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
	}

	// 線分と線分の当たり判定
	// 戻り値→あたっていれば true 
	public static boolean LineLine(long x0, long y0, long x1, long y1, long x2, long y2, long x3, long y3)
	{
		long deva;
		// Cross product of the two vectors from p0 to p2 and from p0 to p3; zero means p0, p2 and
		// p3 are collinear.
		deva = (x2 - x0) * (y3 - y0) - (y2 - y0) * (x3 - x0);
		boolean ret = false;
		if (deva < 0)
		{
			long p = (y3 - y0) * (x1 - x0) - (x3 - x0) * (y1 - y0);
			long q = (x2 - x0) * (y1 - y0) - (y2 - y0) * (x1 - x0);

			ret = (p <= 0) & (q <= 0);
			// Integer division by deva: p and q share deva's sign, and (p + q) / deva >= 1
			// requires p + q to be at least deva.
			ret &= ((p + q) / deva >= 1);
		}
		else if (deva > 0)
		{
			long p = (y3 - y0) * (x1 - x0) - (x3 - x0) * (y1 - y0);
			long q = (x2 - x0) * (y1 - y0) - (y2 - y0) * (x1 - x0);

			ret = (p >= 0) & (q >= 0);
			ret &= ((p + q) / deva >= 1);
		}
		else {
			// p0, p2 and p3 are collinear: true if p0 lies between p2 and p3, or, when p1 lies on
			// that line too, if p1 lies between p2 and p3 or p2 lies between p0 and p1, each tested
			// by a non-positive dot product. With p1 off the line the segment from p0 meets the
			// line only at p0.
			ret = (((x2 - x0) * (x3 - x0) + (y2 - y0) * (y3 - y0)) <= 0) ||
				((y3 - y0) * (x1 - x0) - (x3 - x0) * (y1 - y0) == 0 &&
				((((x2 - x1) * (x3 - x1) + (y2 - y1) * (y3 - y1)) <= 0) ||
				(((x0 - x2) * (x1 - x2) + (y0 - y2) * (y1 - y2)) <= 0)));
		}
		return ret;
	}

	// 点と凸多角形の当たり判定（凸多角形かどうかはチェックしないので自己責任で・・・）
	// 戻り値→あたっていれば true 
	public static boolean PointPolygon(int x, int y, Point[] p, int size)
	{
		if (p == null || size < 3) return false;

		int i;
		int cnt = 0;

		for (i = 0; i < size; i++)
		{
			// Cross product of the edge from p[i] to p[i+1] with the vector to the point; the
			// index wraps, so the last edge closes back to p[0].
			long cross = (((long)p[(i + 1) % size].x - p[i].x) * ((long)y - p[i].y) - ((long)p[(i + 1) % size].y - p[i].y) * ((long)x - p[i].x));
			if (cross < 0)
				cnt++;
			else
				cnt--;
		}
		// Inside only when every edge gives the same side for either winding; a point exactly on
		// an edge gives zero, which counts as cnt--, so it is inside only for one winding.
		return cnt == size || cnt == -size;
	}

	// 円と矩形のあたり判定
	// 戻り値→あたっている位置
	// 辺　→　0:当たっていない 1:上 2:右 3:下 4:左	
	// 角　→　5:左上 6:右上 7:右下 8:左下
	// 中心が矩形内　→　9
	public static int CircleRect(int x0, int y0, int r, int x1, int y1, int w1, int h1)
	{
		int ret = 0;
		// Cheap rejection using the circle's bounding square before the exact edge and corner
		// tests.
		if (!RectRect(x0 - r, y0 - r, r * 2, r * 2, x1, y1, w1, h1)) return ret;
		int[] cx = { x1, x1 + w1, x1 + w1, x1 };
		int[] cy = { y1, y1, y1 + h1, y1 + h1 };
		int pos = 0;
		int dist;
		for (pos = 0; pos < 4; pos++)
		{
			// Edges run top, right, bottom, left in the order given by cx and cy; the first edge
			// within r wins, so edges take precedence over corners.
			dist = PointSegmentDistance(x0, y0, cx[pos], cy[pos], cx[(pos + 1) % 4], cy[(pos + 1) % 4]);
			if (dist <= r & dist >= 0)
			{
				ret = pos + 1;
				return ret;
			}
		}
		for (pos = 0; pos < 4; pos++)
		{
			if (CircleCircle(x0, y0, r, cx[pos], cy[pos], 0))
			{
				ret = pos + 5;
				return ret;
			}
		}

		// A zero-size rectangle at the centre hits only when the centre lies strictly inside,
		// given the strict test in RectRect.
		if (RectRect(x0, y0, 0, 0, x1, y1, w1, h1)) ret = 9;
		return ret;
	}

	// 円と線分の当たり判定
	// 戻り値→あたっていれば true 
	public static boolean CircleLine(int x0, int y0, int r, int x1, int y1, int x2, int y2)
	{
		int dist = PointSegmentDistance(x0, y0, x1, y1, x2, y2);

		if (dist != -1 && dist <= r)
			return true;
		// The endpoint checks cover the case where the perpendicular foot falls outside the
		// segment and PointSegmentDistance returns -1.
		if (CircleCircle(x0, y0, r, x1, y1, 1))
			return true;
		if (CircleCircle(x0, y0, r, x2, y2, 1))
			return true;

		return false;
	}

	// 円と凸多角形の当たり判定
	// 戻り値→あたっていれば true 
	public static boolean CirclePolygon(int x, int y, int r, Point[] p, int size)
	{
		if (p == null || size < 3) return false;
		// The bounds start at 0, not at the first vertex, so the box always includes the origin;
		// it is only a coarse pre-check.
		int left = 0, right = 0, top = 0, bottom = 0;
		int i;

		for (i = 0; i < size; i++) {
			if (p[i].x < left) { left = p[i].x; }
			else { right = p[i].x > right ? p[i].x : right; }

			if (p[i].y < top) { top = p[i].y; }
			else { bottom = p[i].y > bottom ? p[i].y : bottom; }
		}
		if (!RectRect(x - r, y - r, r * 2, r * 2, left, top, right - left, bottom - top))
			return false;

		for (i = 0; i < size; i++)
		{
			if (CircleLine(x, y, r, p[i].x, p[i].y, p[(i + 1) % size].x, p[(i + 1) % size].y))
				return true;
		}
		for (i = 0; i < size; i++)
		{
			if (CircleCircle(x, y, r, p[i].x, p[i].y, 1))
				return true;
		}
		if (PointPolygon(x, y, p, size))
			return true;
		return false;
	}

	// 点と線分の距離を求める
	// 戻り値：-1だと線分ではないので取得できず
	public static int PointSegmentDistance(int x, int y, int ax, int ay, int bx, int by)
	{
		int ret;
		int a_x = (bx - ax);
		int a_y = (by - ay);
		int b_x = (x - ax);
		int b_y = (y - ay);
		long r_numer, denom;
		r_numer = ((long)a_x * b_x + (long)a_y * b_y);
		denom = (long)a_x * a_x + (long)a_y * a_y;
		if (denom == 0) return -1;

		long r;
		// r is the projection ratio in 16.16 fixed point; for large denom the divisor is shifted
		// instead of the numerator, so r_numer << 16 cannot overflow.
		if (denom > 65536L * 65536L) { r = r_numer / (denom >> 16); }
		else { r = (r_numer << 16) / denom; }
		// Outside 0 to 65536 means the foot of the perpendicular lies beyond an endpoint, so -1 is
		// returned rather than an endpoint distance.
		if (r < 0 || r > 65536) return -1;

		int p_x, p_y;
		p_x = (int)(a_x * r >> 16) - b_x;
		p_y = (int)(r * a_y >> 16) - b_y;
		ret = BsMath.sqrt((long)p_y * p_y + (long)p_x * p_x);

		return ret;
	}
}
