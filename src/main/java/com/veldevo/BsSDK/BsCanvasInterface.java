/*
 * Declares what a canvas provides: numbered file reads and writes, loading of raw resources and
 * assets, touch-coordinate conversion, and access to its Resources.
 */
package com.veldevo.BsSDK;

import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * BsMainが保持するキャンバス（BsCanvas）の機能
 */
public interface BsCanvasInterface {
	boolean writeFile(int n, byte[] b, int l);
	boolean readFile(int n, byte[] b, int fl);
	byte[] loadResFile(int n);
	byte[] loadResFile(String filename);
	byte[] loadAssetsFile(String filename, AssetManager asset);
	Point touchConversion(float px, float py);
	Resources getCanvasResources();
}
