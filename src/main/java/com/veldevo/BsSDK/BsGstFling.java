/*
 * Fling gesture event that also carries the horizontal and vertical velocities given to
 * setVelocity.
 */
package com.veldevo.BsSDK;

/**
 * フリックのイベント（速度付き）
 */
public class BsGstFling extends BsMotionEventWrap {
	private float velocityX;
	private float velocityY;

	void setVelocity(float velocityX, float velocityY) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;
	}
}
