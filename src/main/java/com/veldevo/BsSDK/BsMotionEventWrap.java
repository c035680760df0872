/*
 * Copies a touch action and position into plain ints, truncating the float coordinates.
 */
package com.veldevo.BsSDK;

import android.view.MotionEvent;

/**
 * タッチイベントのスレッド間同期用のラップクラス
 */
public class BsMotionEventWrap {
	private int action;
	private int x;
	private int y;

	BsMotionEventWrap(int action, int x, int y) {
		setValues(action, x, y);
	}

	BsMotionEventWrap() {
	}

	void setFromMotionEvent(MotionEvent event) {
		this.action = event.getAction();
		this.x = (int)event.getX();
		this.y = (int)event.getY();
	}

	void setValues(int action, int x, int y) {
		this.action = action;
		this.x = x;
		this.y = y;
	}

	void setAction(int action) {
		this.action = action;
	}

	/**
	 * Unlike setFromMotionEvent, the action goes through BsTouchSynchronizer.convertAction before
	 * storing.
	 */
	void setFromSynchronizedEvent(MotionEvent event) {
		action = BsTouchSynchronizer.convertAction(event.getAction());
		x = (int)event.getX();
		y = (int)event.getY();
	}

	public int getAction() {
		return action;
	}

	/**
	 * Stored coordinates are raw; each getter converts both through the canvas and keeps one axis.
	 */
	public int getX() {
		return BsMain.getCanvas().touchConversion(x, y).x;
	}
	public int getY() {
		return BsMain.getCanvas().touchConversion(x, y).y;
	}
}
