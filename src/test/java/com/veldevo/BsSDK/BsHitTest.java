package com.veldevo.BsSDK;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BsHitTest {

	@Test
	public void rectanglesHitOnlyWhenTheyOverlapAndPointsOnlyInsideTheConvexPolygon() {
		Rectangle r = new Rectangle(10, 10, 20, 20);
		// Read as x, y, width and height, r spans 10 to 30 on both axes, so a rectangle from 25
		// overlaps it by 5.
		assertTrue(BsHit.RectRect(r, new Rectangle(25, 25, 20, 20)));
		// Edges that only touch are no hit.
		assertFalse(BsHit.RectRect(r, new Rectangle(30, 10, 20, 20)));

		Point[] diamond = { new Point(50, 0), new Point(100, 50), new Point(50, 100), new Point(0, 50) };
		// The centre (50,50) lies inside all four edges.
		assertTrue(BsHit.PointPolygon(50, 50, diamond, diamond.length));
		// Inside the diamond's bounding box but past its edge.
		assertFalse(BsHit.PointPolygon(10, 10, diamond, diamond.length));

		assertTrue(BsHit.LineLine(new Point(0, 0), new Point(100, 100), new Point(0, 100), new Point(100, 0)));
		// The first segment stops at (40,40), short of the crossing at (50,50).
		assertFalse(BsHit.LineLine(new Point(0, 0), new Point(40, 40), new Point(0, 100), new Point(100, 0)));
	}

	@Test
	public void segmentStartingOnTheOtherSegmentsLineHitsOnlyWhereTheyMeet() {
		// Starts on the line of (0,0)-(100,0) past its end and rises away from it: no common point.
		assertFalse(BsHit.LineLine(new Point(150, 0), new Point(100, 50), new Point(100, 0), new Point(0, 0)));
		// Runs along the same line and overlaps it.
		assertTrue(BsHit.LineLine(new Point(150, 0), new Point(50, 0), new Point(100, 0), new Point(0, 0)));
	}
}
