/*
 * Scroll gesture event that also carries the horizontal and vertical distances given to
 * setDistance.
 */
package com.veldevo.BsSDK;

/**
 * スクロールのイベント（移動量付き）
 */
public class BsGstScroll extends BsMotionEventWrap {
	private float distanceX;
	private float distanceY;

	void setDistance(float distanceX, float distanceY) {
		this.distanceX = distanceX;
		this.distanceY = distanceY;
	}
}
