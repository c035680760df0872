/*
 * Checks that BsImage takes a compressed texture's size from its header on a GL that reports ATC
 * support, and that an empty name given to setSubImage yields a width of 0.
 */
package com.veldevo.BsSDK;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class BsImageTest {

	/** A device whose GL takes ATC compressed textures. */
	@Implements(GLES10.class)
	public static class AtcGL {
		/**
		 * Returns the same extension string for every name queried, so any capability check sees
		 * ATC support.
		 */
		@Implementation
		protected static String glGetString(int name) {
			return "GL_AMD_compressed_ATC_texture";
		}
	}

	@Test
	@Config(shadows = AtcGL.class)
	public void compressedTextureTakesItsSizeFromTheHeader() {
		// An ATC header (as the textures in res/raw carry) for a 128x192 texture, then its payload.
		byte[] data = new byte[32 + 128 * 192 / 2];
		// The data is a 32-byte header followed by 128*192/2 = 12288 payload bytes, half a byte
		// per pixel.
		byte[] header = { 2, 0, (byte) 0xc4, (byte) 0xcc, (byte) 128, 0, 0, 0, (byte) 192, 0, 0, 0, 2, 0, 0, 0,
				32, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, (byte) 0x93, (byte) 0x8c, 0, 0 };
		System.arraycopy(header, 0, data, 0, header.length);

		// The whole array is passed from offset 0, so the header starts the data.
		BsImage image = BsImage.createCompressedTexture(data, 0, data.length);
		assertEquals(128, image.getWidth());
		assertEquals(192, image.getHeight());
	}

	@Test
	public void anEmptyNameDrawsNothingAndHasNoWidth() {
		BsImage names = BsImage.createImage(512);
		assertEquals(0, names.setSubImage("", 256, 1, 22, 0, 0, 0, true));
	}
}
