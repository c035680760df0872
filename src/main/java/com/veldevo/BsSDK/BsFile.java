/*
 * Stores app-private files behind a 4-byte CRC header and checks that header when reading them
 * back. It also packs ints and longs little-endian and loads whole streams from a zipped raw
 * resource or a classpath resource. write computes the CRC over the first len data bytes, then
 * writes the CRC followed by that data. read loads the whole file through readAll, recomputes the
 * CRC over everything after the header and copies at most len bytes to the caller. Failures come
 * back as a status code or null, never as an exception.
 */
package com.veldevo.BsSDK;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * アプリ専用ファイルの読み書きとリソースの読み込み。
 * ファイルは先頭4バイトにデータのCRC-32（BsResource.getCrc）、その後にデータを持つ。
 * 数値はリトルエンディアン（BsResourceと同じ）で並べる。
 */
public class BsFile {
	private static final String TAG = "BsFile";

	private static final int READ_OK = 0;		// 正常に読めた
	private static final int READ_BROKEN = -1;	// ファイルはあるがCRCが合わない
	private static final int READ_NOFILE = 1;	// ファイルが無い

	/**
	 * ファイル書き込み（CRC付き）
	 */
	public static void write(Context context, String name, byte[] data, int len) {
		byte[] crc = new byte[4];
		intToByte(crc, 0, BsResource.getCrc(data, 0, len));
		FileOutputStream os = null;
		try {
			os = context.openFileOutput(name, Context.MODE_PRIVATE);
			os.write(crc);
			os.write(data, 0, len);
		} catch (IOException e) {
			BsLog.warning(TAG, e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * ファイル読み込み（CRCチェック付き）
	 * @return READ_OK:正常 READ_BROKEN:壊れている READ_NOFILE:ファイル無し
	 */
	public static int read(Context context, String name, byte[] data, int len) {
		byte[] file;
		FileInputStream is = null;
		try {
			is = context.openFileInput(name);
			file = readAll(is);
		} catch (FileNotFoundException e) {
			return READ_NOFILE;
		} catch (IOException e) {
			BsLog.warning(TAG, e);
			return READ_BROKEN;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		// A file shorter than the header, or one whose stored CRC differs from the recomputed one,
		// counts as broken, and data is left untouched.
		if (file.length < 4 || byteToInt(file, 0) != BsResource.getCrc(file, 4, file.length - 4)) {
			return READ_BROKEN;
		}
		// Copies min(len, payload): a 36-byte payload read into a 40-byte buffer leaves the last 4
		// bytes as they were.
		System.arraycopy(file, 4, data, 0, Math.min(len, file.length - 4));
		return READ_OK;
	}

	public static void intToByte(byte[] b, int off, int value) {
		// Little-endian: 0x12345678 becomes the bytes 78 56 34 12 at off through off+3.
		b[off] = (byte)value;
		b[off + 1] = (byte)(value >> 8);
		b[off + 2] = (byte)(value >> 16);
		b[off + 3] = (byte)(value >> 24);
	}

	public static int byteToInt(byte[] b, int off) {
		// Masking each byte with 0xff stops sign extension, so the bytes FF 00 00 00 read as 255,
		// not -1.
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
	}

	public static void longToByte(byte[] b, int off, long value) {
		intToByte(b, off, (int)value);
		intToByte(b, off + 4, (int)(value >> 32));
	}

	public static long byteToLong(byte[] b, int off) {
		// The low half is masked to unsigned before the OR; without the mask, a negative low int
		// would fill the upper 32 bits with ones.
		return (byteToInt(b, off) & 0xffffffffL) | ((long)byteToInt(b, off + 4) << 32);
	}

	/**
	 * rawリソースのzipを読み、最初のエントリーの中身を返す（失敗時はnull）
	 */
	public static byte[] loadZipResource(int resId) {
		byte[] zip = BsMain.getCanvas().loadResFile(resId);
		if (zip == null) {
			return null;
		}
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			// Only the first entry is read; an archive with no entries gives null.
			if (zis.getNextEntry() == null) {
				return null;
			}
			return readAll(zis);
		} catch (IOException e) {
			BsLog.warning(TAG, e);
			return null;
		} finally {
			try {
				zis.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * クラスパス上のリソースを読む（無い場合はnull）
	 */
	public static byte[] loadResource(String name) {
		InputStream is = BsFile.class.getResourceAsStream(name);
		if (is == null) {
			return null;
		}
		try {
			return readAll(is);
		} catch (IOException e) {
			BsLog.warning(TAG, e);
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {}
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Collects every chunk until read reports no more bytes, and returns them as one array.
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
		}
		return os.toByteArray();
	}
}
