/*
 * Mutable rectangle given by its top-left corner, width and height; the no-argument constructor
 * leaves all four at zero.
 */
package com.veldevo.BsSDK;

/**
 * 矩形（左上の座標と幅・高さ）
 */
public class Rectangle {
	public int x;
	public int y;
	public int w;
	public int h;

	public Rectangle() {
	}

	public Rectangle(int x, int y, int w, int h) {
		set(x, y, w, h);
	}

	public void set(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
