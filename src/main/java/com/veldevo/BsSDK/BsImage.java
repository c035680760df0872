/*
 * Creates and manages OpenGL ES 1.0 textures, so every call that touches GL needs a current GL
 * context on the calling thread. The static factories build a BsImage from ATC-compressed bytes,
 * an Android Bitmap, a resource record decoded in native code, or blank RGBA storage. Most of them
 * generate a texture name, bind it, upload pixels and set linear filtering. Each instance keeps
 * its texture name and size; setSubImage overwrites a region with zip-packed RGBA or rendered
 * text, and release deletes the texture. The native library bsimageutils supplies the ATC-to-RGBA
 * conversion and the resource decoder, and libraryLoaded records whether createImage has already
 * loaded it.
 */
package com.veldevo.BsSDK;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.zip.ZipInputStream;

public class BsImage {
	/**
	 * Set by the first createImage(byte[], int, int) after loading bsimageutils, so later calls
	 * skip System.loadLibrary; resetLoaded clears it.
	 */
	private static boolean libraryLoaded = false;
	/**
	 * Zero means there is no texture: release skips the delete, and a failed native decode leaves
	 * the field at zero.
	 */
	int textureName = 0;
	int width = 0;
	int height = 0;
	/**
	 * Larger of width and height, kept in step with them and zeroed by release.
	 */
	int maxDimension = 0;

	/**
	 * Makes the next createImage(byte[], int, int) load bsimageutils again; BsMain.doCreate calls
	 * this.
	 */
	static void resetLoaded() {
		libraryLoaded = false;
	}

	/**
	 * Returns null for a null or under-32-byte array, or when the ATC path finds no known format;
	 * otherwise it returns a texture sized from the header.
	 */
	public static BsImage createCompressedTexture(byte[] data, int offset, int length) {
		BsImage bsimage = null;
		if (data != null && data.length >= 32) {
			// The lower three bytes are masked, so a byte of 0x80 or above does not sign-extend into
			// the higher bits.
			int w = data[7] << 24 | (data[6] & 0xff) << 16 | (data[5] & 0xff) << 8 | data[4] & 0xff;
			// Both sizes are little-endian: bytes 00 01 00 00 at positions 4..7 give a width of
			// 256.
			int h = data[11] << 24 | (data[10] & 0xff) << 16 | (data[9] & 0xff) << 8 | data[8] & 0xff;

			// When the driver lists either ATC extension the payload is uploaded still compressed;
			// otherwise it is decoded to RGBA in native code and uploaded uncompressed.
			if (GLES10.glGetString(GLES10.GL_EXTENSIONS)
					.contains("GL_ATI_texture_compression_atitc")
					|| GLES10.glGetString(GLES10.GL_EXTENSIONS).contains(
							"GL_AMD_compressed_ATC_texture")) {
				// An unmatched header returns null before any texture name is generated.
				final int ATC_FORMAT = detectCompressedFormat(data);
				if (ATC_FORMAT == -1) {
					// ATC format not found
					return bsimage;
				}
				bsimage = new BsImage();
				// Skips the 32-byte header: the payload is the length - 32 bytes starting at
				// offset + 32, copied into a direct buffer because the GLES bindings read native
				// memory.
				byte[] raw_tex = new byte[length - 32];
				System.arraycopy(data, offset + 32, raw_tex, 0, length - 32);
				ByteBuffer bb = ByteBuffer.allocateDirect(length - 32);
				bb.order(ByteOrder.BIG_ENDIAN);
				bb.put(raw_tex);
				bb.position(0);

				int[] texture = new int[1];
				GLES10.glGenTextures(1, texture, 0);
				GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture[0]);
				// Reading glGetError before the upload also clears any earlier error, so the
				// second reading reflects glCompressedTexImage2D.
				BsLog.warning("", "before compressTex" + GLES10.glGetError());
				GLES10.glCompressedTexImage2D(GLES10.GL_TEXTURE_2D, 0,
						ATC_FORMAT, w, h, 0, length - 32, bb);
				BsLog.warning("", "after compressTex" + GLES10.glGetError());
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
						GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
						GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);

				bsimage.textureName = texture[0];
				bsimage.width = w;
				bsimage.height = h;
				bsimage.maxDimension = w <= h ? h : w;
			} else {
				BsLog.warning("", "device does not support ATITC compression.  Manually converting to BMP data");
				// Four bytes per pixel, so a 128x64 texture needs 32768 bytes, which
				// convertATITCtoBMP fills.
				byte[] bmp = new byte[w * h * 4];
				System.loadLibrary("bsimageutils");
				convertATITCtoBMP(data, offset, length, bmp, w, h);

				bsimage = new BsImage();

				ByteBuffer bb = ByteBuffer.allocateDirect(bmp.length);
				bb.order(ByteOrder.BIG_ENDIAN);

				bb.put(bmp);
				bb.position(0);

				int[] texture = new int[1];
				GLES10.glGenTextures(1, texture, 0);
				GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture[0]);
				// upload the decoded RGBA data as an uncompressed texture
				GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, w,
						h, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, bb);
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
						GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
						GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
				// Unlike the compressed branch, this branch also sets repeat wrapping on both
				// axes.
				GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D,
						GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
				GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D,
						GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);

				bsimage.textureName = texture[0];
				bsimage.width = w;
				bsimage.height = h;
				bsimage.maxDimension = Math.max(w, h);
			}
		}

		return bsimage;
	}

	/**
	 * Expects at least 32 bytes, which the caller checks. A fixed set of header bytes must all
	 * match; then byte 12 and bytes 28..29 choose one of three ATC formats, and the RGB case
	 * ignores byte 12. Anything else yields -1.
	 */
	private static int detectCompressedFormat(byte[] raw_tex) {
		int format = -1;
		if (raw_tex[0] == 2 && raw_tex[1] == 0 && raw_tex[2] == -60
				&& raw_tex[3] == -52 && raw_tex[13] == 0 && raw_tex[14] == 0
				&& raw_tex[15] == 0 && raw_tex[16] == 32 && raw_tex[17] == 0
				&& raw_tex[18] == 0 && raw_tex[19] == 0 && raw_tex[20] == 1
				&& raw_tex[21] == 0 && raw_tex[22] == 0 && raw_tex[23] == 0
				&& raw_tex[24] == 1 && raw_tex[25] == 0 && raw_tex[26] == 0
				&& raw_tex[27] == 0 && raw_tex[30] == 0 && raw_tex[31] == 0) {
			if (raw_tex[12] == 2 && raw_tex[28] == -109 && raw_tex[29] == -116) {
				BsLog.warning("", "ALPHA BMP DATA");
				format = GLES11Ext.GL_ATC_RGBA_EXPLICIT_ALPHA_AMD;
			} else {
				if (raw_tex[12] == 1 && raw_tex[28] == -110
						&& raw_tex[29] == -116) {
					BsLog.warning("", "IMP ALPHA BMP DATA");
					format = GLES11Ext.GL_ATC_RGBA_INTERPOLATED_ALPHA_AMD;
				} else {
					if (raw_tex[28] == -18 && raw_tex[29] == -121) {
						BsLog.warning("", "NORMAL BMP DATA");
						format = GLES11Ext.GL_ATC_RGB_AMD;
					} else {
						format = -1;
					}
				}
			}
		} else {
			BsLog.warning("", "texture: Unkown format");
			format = -1;
		}
		return format;
	}

	/**
	 * Uploads the bitmap at its own size and pixel format through GLUtils, with no resizing; the
	 * size fields come from the bitmap.
	 */
	public static BsImage createImageStraight(Bitmap bitmap) {
		BsImage bsimage = new BsImage();

		int[] texture = new int[1];
		GLES10.glGenTextures(1, texture, 0);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture[0]);
		GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
		GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);

		bsimage.textureName = texture[0];
		bsimage.width = bitmap.getWidth();
		bsimage.height = bitmap.getHeight();
		bsimage.maxDimension = Math.max(bitmap.getWidth(), bitmap.getHeight());

		return bsimage;
	}

	/**
	 * On success the native call fills texture with the name, width and height in slots 0..2. On
	 * failure this returns a BsImage whose name is 0 rather than null, so callers test getName().
	 */
	public static BsImage createImage(byte[] array, int offset, int recordLength) {
		if (!libraryLoaded) {
			System.loadLibrary("bsimageutils");
			BsLog.info("", "bsimageutils loaded");
			libraryLoaded = true;
		}

		BsImage bsimage = new BsImage();

		int[] texture = new int[3];
		if (!biGenTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, 0,
				GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, texture, array,
				offset, recordLength)) {
			return bsimage;
		}

		// These parameter calls act on whatever texture is bound, so they depend on the native
		// call having bound the new one.
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
		GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);

		bsimage.textureName = texture[0];
		bsimage.width = texture[1];
		bsimage.height = texture[2];
		bsimage.maxDimension = Math.max(bsimage.width, bsimage.height);

		return bsimage;
	}

	public static BsImage createImage(int size) {
		return createImage(size, size);
	}

	/**
	 * Reserves width x height RGBA storage for later setSubImage calls. allocateDirect zero-fills,
	 * so the texture starts as transparent black; 64x32 takes 8192 bytes.
	 */
	public static BsImage createImage(int width, int height) {
		BsImage bsimage = new BsImage();

		int[] texture = new int[1];
		ByteBuffer bb = ByteBuffer.allocateDirect(width * height * 4);
		bb.position(0);
		GLES10.glGenTextures(1, texture, 0);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture[0]);
		GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, width,
				height, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, bb);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
				GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);

		bsimage.textureName = texture[0];
		bsimage.width = width;
		bsimage.height = height;
		bsimage.maxDimension = Math.max(width, height);

		return bsimage;
	}

	/**
	 * Draws the source into a new ARGB_8888 bitmap at the source's own bounds, so it copies
	 * without scaling: a larger target leaves transparent margins and a smaller one crops.
	 */
	private static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		final Bitmap retbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(retbitmap);
		final BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);
		bmpDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		bmpDrawable.draw(canvas);

		return retbitmap;
	}

	/**
	 * Writes width*height*4 RGBA bytes decoded from the ATC record into bmp, which the caller
	 * sizes to match.
	 */
	private static native void convertATITCtoBMP(byte[] atc_texture, int offset, int recordLength, byte[] bmp, int width, int height);
	private static native boolean biGenTexImage2D(int target, int level, int internalformat, int border, int format, int type, int texture[], byte resource[], int offset, int recordLength);
	public static BsImage createImage(String filename) {
		return new BsImage();
	}

	public static BsImage createImageChangePalette(byte[] res, int offset, int recordLength, byte[] palette, int offsetPalette, int sizePalette) {
		return new BsImage();
	}

	/**
	 * Loads the named resource through BsFile and passes the whole array to the byte-array
	 * overload.
	 */
	public static BsImage createImageChangePalette(String imageFileName, byte[] palData, int offsetPalette, int sizePalette) {
		byte[] array = BsFile.loadResource(imageFileName);
		return createImageChangePalette(array, 0, array.length, palData, offsetPalette, sizePalette);
	}

	public int getName() {
		return textureName;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Deletes the GL texture once and zeroes every field, so repeated calls do nothing and getName
	 * returns 0 afterwards.
	 */
	public void release() {
		if (0 != textureName) {
			int[] texture = new int[1];
			texture[0] = textureName;
			GLES10.glDeleteTextures(1, texture, 0);

			maxDimension = 0;
			height = 0;
			width = 0;
			textureName = 0;
		}
	}

	public boolean isEnable() {
		return false;
	}

	/**
	 * Reads the first zip entry. Its 8-byte header holds big-endian width in bytes 4..5 and height
	 * in bytes 6..7, and RGBA pixels follow. Uploads them into this texture at (xOffset, yOffset).
	 * Returns false for null data or a read error.
	 */
	public boolean setSubImage(final byte [] data, final int xOffset, final int yOffset) {
		boolean uploaded;
		uploaded = false;
		if (null != data)
		{
			int width = 0;
			int height = 0;
			byte[] chunk = new byte[1024];
			byte[] header = new byte[8];
			ZipInputStream zipinputstream = null;
			ByteBuffer allocateDirect;
			try
			{
				zipinputstream = new ZipInputStream(new ByteArrayInputStream(data));
				zipinputstream.getNextEntry();
				zipinputstream.read(header);

				// 16-bit big-endian sizes: bytes 0x01 0x40 at positions 4..5 give a width of 320.
				width = header[4] << 8 | header[5] & 0xff;
				height = header[6] << 8 | header[7] & 0xff;
				// Holds exactly width*height*4 bytes; an entry carrying more makes put throw, and
				// the catch turns that into a false return.
				allocateDirect = ByteBuffer.allocateDirect(width * height * 4);
				allocateDirect.order(ByteOrder.BIG_ENDIAN);
			    while (true) {
				        // ZipInputStream.read returns -1 at the end of the entry, which ends the
				        // loop.
				        int read = zipinputstream.read(chunk);
					    if (0 >= read)
					    {
							break;
						}
					    allocateDirect.put(chunk, 0, read);
				}

				zipinputstream.closeEntry();
				zipinputstream.close();
			}
			catch (Exception exception)
			{
				// Any exception closes the stream quietly and returns false with nothing uploaded.
				exception.printStackTrace();
				if (null!=zipinputstream) {
					try	{
						zipinputstream.closeEntry();
						zipinputstream.close();
					}
					catch (Exception ex) {
					}
				}
				return uploaded;
			}
			// put left the position at the end, and GL reads from the current position, so it is
			// rewound first.
			allocateDirect.position(0);
			// glTexSubImage2D writes into whatever texture is bound, so this object's texture is
			// bound first.
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureName);
			GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, xOffset, yOffset, width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, allocateDirect);
			uploaded = true;
		}
		return uploaded;
	}

	/**
	 * Draws the text into this texture at (xOffset, yOffset) and returns the text width.
	 */
	public int setSubImage(final String text, final int xOffset, final int yOffset, final int size, final int r, final int g, final int b, final boolean antiAlias) {
		Paint paint = new Paint();
		paint.setAntiAlias(antiAlias);
		paint.setTextSize(size);
		paint.setColor(Color.rgb(r, g, b));
		int c_width = (int)paint.measureText(text);
		int width = (int)paint.measureText(text);
		// ascent is negative, so descent - ascent is the full line height in pixels.
		int height = (int)(paint.descent() - paint.ascent());
		// Text with no width, such as an empty string, draws nothing; a bitmap cannot be 0 wide.
		if (width == 0) return c_width;
		Bitmap bm = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// A baseline at -ascent puts the tops of the tallest glyphs at row 0.
		canvas.drawText(text, 0, (int)-paint.ascent(), paint);
		bm = resizeBitmap(bm, width, height);

		ByteBuffer bb = ByteBuffer.allocateDirect(width * height* 4);
		bb.order(ByteOrder.BIG_ENDIAN);
		IntBuffer ib = bb.asIntBuffer();
		// y counts down, but the row read is height - y - 1, so rows are emitted top to bottom: y
		// = height - 1 reads row 0.
		for (int y = bm.getHeight() - 1; y > -1; y--) {
            for (int x = 0; x < bm.getWidth(); x++) {
                int argb = bm.getPixel(x, bm.getHeight() - y - 1);
                int alpha = (argb >> 24) & 0xff;
                int red = (argb >> 16) & 0xff;
                int green = (argb >> 8) & 0xff;
                int blue = argb & 0xff;
                // Repacks ARGB as RGBA, and the big-endian IntBuffer stores the bytes R, G, B, A,
                // the layout GL_RGBA with GL_UNSIGNED_BYTE expects; opaque red 0xFFFF0000 becomes
                // 0xFF0000FF.
                int nativeColor = (red << 24) + (green << 16) + (blue << 8) + alpha;
                ib.put(nativeColor);
            }
        }
		ib.position(0);
		// The IntBuffer view keeps its own position, so the byte buffer handed to GL is rewound
		// separately.
		bb.position(0);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureName);
		GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, xOffset, yOffset, width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, bb);
		// Returns the measured text width truncated to int, which a caller can use to place the
		// next run of text.
		return c_width;
	}
}
