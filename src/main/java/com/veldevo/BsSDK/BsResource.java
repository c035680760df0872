package com.veldevo.BsSDK;

/**
 * リソースデータ（画像・音・テキストなど）を取得
 */
public class BsResource {
	private static int crcTable[] = null;

	/**
	 * データ（エントリー）を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋データ）
	 * @param index エントリーのインデックス
	 * @return nullはエントリー無し
	 */
	public static byte[] getData(final byte[] bytes, final int index) {
		return BsResource.getInstance().getEntryBytes(bytes, index);
	}

	/**
	 * データ（エントリー）のサイズを取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋データ）
	 * @param index エントリーのインデックス
	 * @return バイト数
	 */
	public static int getSize(final byte[] bytes, final int index) {
		return BsResource.getInstance().getEntrySize(bytes, index);
	}

	/**
	 * 数値（エントリー数）取得
	 *
	 * @param bytes データ群（INT16のDATAの数＋数分のINT32(アドレス)＋DATA）
	 * @return エントリー数
	 */
	public static int getValue(final byte[] bytes) {
		return BsResource.getInstance().readEntryCount(bytes);
	}

	/**
	 * 画像（エントリー）を取得
	 *
	 * @param bytes データ群
	 *            （INT16のエントリー数＋INT32のアドレス＋画像）
	 * @param index エントリーのインデックス
	 * @return nullはエントリーナシ
	 */
	public static BsImage getImage(final byte[] bytes, final int index) {
		return BsResource.getInstance().loadImage(bytes, index);
	}

	/**
	 * 画像（エントリー）を取得
	 *
	 * @param bytes データ群
	 *            （INT16のエントリー数＋INT32のアドレス＋画像）
	 * @param index エントリーのインデックス
	 * @param changeTexture 書き換えるテクスチャ
	 * @param changeStartIndex 書き換え先頭位置
	 * @param changeCount 書き換え数
	 * @return nullはエントリーナシ
	 */
	public static BsImage getImageChangePalette(final byte[] bytes, final int index, byte[] changeTexture, final int changeStartIndex, final int changeCount) {
		return BsResource.getInstance().loadImageChangePalette(bytes, index, changeTexture, changeStartIndex, changeCount);
	}

	/**
	 * サウンド（エントリー）を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋サウンドデータ）
	 * @param index エントリーのインデックス
	 * @param isPlayBGM true：BGMタイプ false：SEタイプ
	 * @return nullはエントリーナシ
	 */
	public static BsSound getSound(final byte[] bytes, final int index, final boolean isPlayBGM) {
		return BsResource.getInstance().loadSound(bytes, index, isPlayBGM);
	}

	/**
	 * テキスト（エントリー）を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋テキストデータ）
	 * @param index エントリーのインデックス
	 * @return nullはエントリーナシ
	 */
	public static String getText(final byte[] bytes, final int index) {
		return BsResource.getInstance().loadText(bytes, index);
	}

	/**
	 * テキスト（エントリー群）を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋テキストデータ）
	 * @return nullは無し
	 */
	public static String[] getTextArray(final byte[] bytes) {
		return BsResource.getInstance().loadTextArray(bytes);
	}

	/**
	 * INT16の数値配列を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋INT16のデータ）
	 * @param index エントリーのインデックス
	 * @return nullはエントリーナシ
	 */
	public static short[] getInt16Array(final byte[] bytes, final int index) {
		return BsResource.getInstance().loadInt16Array(bytes, index);
	}

	/**
	 * INT32の数値配列を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋INT32のデータ）
	 * @param index エントリーのインデックス
	 * @return nullはエントリーナシ
	 */
	public static int[] getInt32Array(final byte[] bytes, final int index) {
		return BsResource.getInstance().loadInt32Array(bytes, index);
	}

	/**
	 * CRCを計算する
	 *
	 * @param bytes バイト列
	 * @param offset バイト列のオフセット
	 * @param length 取得サイズ
	 * @return 与えられたバイト配列のcrc
	 */
	public static int getCrc(final byte[] bytes, final int offset, final int length) {
		return BsResource.getInstance().computeCrc(bytes, offset, length);
	}

	/** 自身のインスタンスを保持 */
	private static BsResource instance;
	private static BsResource getInstance() {
		if (instance == null) {
			instance = new BsResource();
		}
		return instance;
	}

	/**
	 * データ（エントリー）を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋データ）
	 * @param index エントリーのインデックス
	 * @return nullはエントリー無し
	 */
	private byte[] getEntryBytes(final byte[] bytes, final int index) {
		byte[] ret;
		if (bytes == null) {
			ret = null;
			return ret;
		}
		// The entry count is an unsigned 16-bit little-endian value in bytes 0 and 1, with a range
		// of 0 to 65535.
		int max = (bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00);
		// An index at or past the count returns null. Negative indexes are not checked here.
		if (max <= index) {
			ret = null;
		} else {
			// The offset table starts at byte 2 with one 32-bit little-endian absolute offset per
			// entry. An entry ends where the next one starts, so the table must hold count + 1
			// offsets. For example, index 1 reads offsets at bytes 6 and 10.
			int begin = 2 + index * 4;
			int start = readInt32LE(bytes, begin);
			int size = readInt32LE(bytes, begin + 4) - start;
			ret = new byte[size];
			System.arraycopy(bytes, start, ret, 0, ret.length);
		}
		return ret;
	}

	private int getEntrySize(final byte[] bytes, final int index) {
		// Uses the same table rules as getEntryBytes but returns 0 instead of null when there is
		// no data.
		int ret = 0;
		if (bytes == null) {
			ret = 0;
			return ret;
		}
		int max = (bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00);
		if (max <= index) {
			ret = 0;
		} else {
			int begin = 2 + index * 4;
			int start = readInt32LE(bytes, begin);
			int size = readInt32LE(bytes, begin + 4) - start;
			ret = size;
		}
		return ret;
	}

	/**
	 * 数値（エントリー数）取得
	 *
	 * @param bytes データ群（INT16のDATAの数＋数分のINT32(アドレス)＋DATA）
	 * @return エントリー数
	 */
	private int readEntryCount(final byte[] bytes) {
		int ret = 0;
		if (bytes == null) {
			ret = 0;
		} else {
			ret = (bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00);
		}
		return ret;
	}

	/**
	 * 画像（エントリー）を取得
	 *
	 * @param bytes データ群
	 *            （INT16のエントリー数＋INT32のアドレス＋画像）
	 * @param index エントリーのインデックス
	 * @return nullはエントリーナシ
	 */
	private BsImage loadImage(final byte[] bytes, final int index) {
		byte[] imageResource = getEntryBytes(bytes, index);
		return (imageResource == null) ? null : BsImage.createImage(
				imageResource, 0, imageResource.length);
	}

	/**
	 * 画像（エントリー）を取得
	 *
	 * @param bytes データ群
	 *            （INT16のエントリー数＋INT32のアドレス＋画像）
	 * @param index エントリーのインデックス
	 * @param changeTexture 書き換えるテクスチャ
	 * @param changeStartIndex 書き換え先頭位置
	 * @param changeCount 書き換え数
	 * @return nullはエントリーナシ
	 */
	private BsImage loadImageChangePalette(final byte[] bytes, final int index, byte[] changeTexture, final int changeStartIndex, final int changeCount) {
		byte[] imageResource = getEntryBytes(bytes, index);
		return (imageResource == null) ? null : BsImage.createImageChangePalette(
				imageResource, 0, imageResource.length, changeTexture, changeStartIndex, changeCount);
	}

	/**
	 * サウンド（エントリー）を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋サウンドデータ）
	 * @param index エントリーのインデックス
	 * @param isPlayBGM true：BGMタイプ false：SEタイプ
	 * @return nullはエントリーナシ
	 */
	private BsSound loadSound(final byte[] bytes, final int index, final boolean isPlayBGM) {
		byte[] soundResource = getEntryBytes(bytes, index);
		return (soundResource == null) ? null : BsSound.createSound(soundResource, 0, soundResource.length, isPlayBGM);
	}

	/**
	 * テキスト（エントリー）を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋テキストデータ）
	 * @param index エントリーのインデックス
	 * @return nullはエントリーナシ
	 */
	private String loadText(final byte[] bytes, final int index) {
		byte[] textResource = getEntryBytes(bytes, index);
		// Decodes with the platform default charset.
		return (textResource == null) ? null : new String(textResource);
	}

	/**
	 * テキスト（エントリー群）を取得
	 *
	 * @param bytes データ群（INT16のエントリーマックス＋INT32のアドレス＋テキストデータ）
	 * @return nullは無し
	 */
	private String[] loadTextArray(final byte[] bytes) {
		String ret[] = null;
		if (bytes == null) {
			ret = null;
		} else {
			// Unlike the single-entry getters, a null input returns null, and every entry is
			// decoded.
			int max = (bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00);
			ret = new String[max];
			for (int i = 0; i < max; i++) {
				int begin = 2 + i * 4;
				int start = readInt32LE(bytes, begin);
				int size = readInt32LE(bytes, begin + 4) - start;
				ret[i] = new String(bytes, start, size);
			}
		}
		return ret;
	}

	/**
	 * INT16の数値配列を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋INT16のデータ）
	 * @param index エントリーのインデックス
	 * @return nullはエントリーナシ
	 */
	private short[] loadInt16Array(final byte[] bytes, final int index) {
		byte[] data = getEntryBytes(bytes, index);
		short[] ret = null;
		if (data == null) {
			ret = null;
		} else {
			// Entries hold little-endian 16-bit values. An odd trailing byte is ignored, and each
			// value is sign-extended by the short cast.
			int max = data.length / 2;
			ret = new short[max];
			for (int i = 0; i < max; i++) {
				ret[i] = (short) ((data[i * 2] & 0xff) | ((data[i * 2 + 1] << 8) & 0xff00));
			}
		}
		return ret;
	}

	/**
	 * INT32の数値配列を取得
	 *
	 * @param bytes データ群（INT16のエントリー数＋INT32のアドレス＋INT32のデータ）
	 * @param index エントリーのインデックス
	 * @return nullはエントリーナシ
	 */
	private int[] loadInt32Array(final byte[] bytes, final int index) {
		byte[] data = getEntryBytes(bytes, index);
		int[] ret = null;
		if (data == null) {
			ret = null;
		} else {
			// Any trailing bytes beyond a multiple of 4 are ignored.
			int max = data.length / 4;
			ret = new int[max];
			for (int i = 0; i < max; i++) {
				ret[i] = readInt32LE(data, i * 4);
			}
		}
		return ret;
	}

	/**
	 * 与えられたバイト配列のCRCを計算する
	 *
	 * @param bytes バイト列
	 * @param offset バイト列のオフセット
	 * @param length 取得サイズ
	 * @return 与えられたバイト配列のcrc
	 */
	private int computeCrc(final byte[] bytes, final int offset, final int length) {
		int ret = 0;

		// Returns 0 for null input or a range that runs past the array. Because 0 is also a valid
		// CRC, callers cannot tell these cases apart from a real result.
		if (bytes == null || bytes.length - offset < length) {
			return ret;
		}

		// The table is built lazily on first use and kept in a static field shared by all callers.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				crcTable[i] = i;
				for (int j = 0; j < 8; j++) {
					if ((crcTable[i] & 1) != 0) {
						// Reflected CRC-32 with polynomial 0xEDB88320, the same checksum as
						// java.util.zip.CRC32.
						crcTable[i] = crcTable[i] >>> 1 ^ 0xedb88320;
					} else {
						crcTable[i] >>>= 1;
					}
				}
			}
		}

		// Starts with all ones and inverts at the end, as standard CRC-32 does. Zero length gives
		// 0.
		int crc32 = 0xFFFFFFFF;

		for (int i = offset; i < offset + length; i++) {
			// bytes[i] sign-extends, but the & 0xFF mask keeps only the low 8 bits, so the table
			// index is always within 0 to 255.
			crc32 = crc32 >>> 8 ^ (crcTable[(crc32 ^ bytes[i]) & 0xFF]);
		}

		ret = crc32 ^ 0xFFFFFFFF;
		return ret;
	}

	/**
	 * INT32をリトルエンディアンで読み込み
	 *
	 * @param bytes データ
	 * @param index 読み込み位置
	 * @return 32ビットの数値
	 */
	private int readInt32LE(final byte[] bytes, final int index) {
		int ret = 0;
		int pos = 0;
		for (int i = index; i < index + 4; i++, pos++) {
			// Byte pos is shifted left by pos * 8, placing the least significant byte first. For
			// example, 01 02 00 00 reads as 0x0201.
			int val = ((int) bytes[i] & 0xff) << (pos << 3);
			ret = ret | val;
		}
		return ret;
	}
}
