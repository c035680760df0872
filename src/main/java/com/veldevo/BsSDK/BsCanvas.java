/*
 * Draws 2D shapes and textured sprites with OpenGL ES 1.x fixed-function calls on an Android
 * GLSurfaceView that acts as its own renderer, and reads raw bytes from resources, the classpath
 * and assets. onSurfaceCreated stores the GL object and builds the shared buffer objects:
 * unit-quad vertices, texture coordinates and two-triangle indices. The quad-based draw methods
 * bind those buffers, and onSurfaceChanged or setScreenViewPort sets an orthographic projection
 * from the game size and the view aspect, so both must run before any quad is drawn. Each quad
 * draw scales and moves the unit quad on the modelview stack, while lines and outlines use
 * client-side arrays filled from the current color. Callers give y growing downward, and the code
 * negates it to match the projection's upward axis. BsWindow builds framed panels, which can grow
 * in steps, from the outer canvas's fill, line and rectangle calls.
 */
package com.veldevo.BsSDK;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class BsCanvas extends GLSurfaceView implements GLSurfaceView.Renderer,BsCanvasInterface{
	public static final int CSTYPE_DOJA30=0;
	public static final int CSTYPE_DOJA35=1;
	public static final int CSTYPE_DOJA40=2;
	public static final int CSTYPE_DOJA40LE=3;
	public static final int CSTYPE_DOJA41=4;
	public static final int CSTYPE_DOJA41LE=5;
	public static final int CSTYPE_DOJA50=6;
	public static final int CSTYPE_DOJA50LE=7;
	public static final int CSTYPE_P5=8;
	public static final int CSTYPE_P6=9;
	public static final int CSTYPE_P7=10;
	public static final int CSTYPE_3GC=11;
	public static final int CSTYPE_3GCCORE=12;
	public static final int CSTYPE_NONE=13;
	public static final int CSTYPE_DOJA51=14;
	public static final int CSTYPE_DOJA51LE=15;
	public static final int CSTYPE_STAR10=16;
	public static final int CSTYPE_THIS=CSTYPE_NONE;

	public static final int CTYPE_DOCOMO=0;
	public static final int CTYPE_SOFTBANK=1;
	public static final int CTYPE_AU_1=2;
	public static final int CTYPE_AU_2=3;
	public static final int CTYPE_MIDP20_CHINA=4;
	public static final int CTYPE_NONE=5;
	public static final int CTYPE_THIS=CTYPE_NONE;

	/**
	 * Transform codes for drawImage and the drawScaledImage and drawRevolvedImage overloads that
	 * take a transform; the rotation codes turn the quad about its own centre, and the two REVERSE
	 * codes mirror it by negating one scale axis.
	 */
	public static final int RASTER_NONE=0;
	public static final int RASTER_ROTATE90=1;
	public static final int RASTER_ROTATE180=2;
	public static final int RASTER_ROTATE270=3;
	public static final int RASTER_REVERSEX=4;
	public static final int RASTER_REVERSEY=5;
	public static final int FONT_SMALL=0;
	public static final int FONT_NORMAL=1;
	public static final int FONT_MEDIUM=2;
	public static final int FONT_LARGE=3;

	/**
	 * Axis codes for the drawScaledImage overload that takes an axis; a value outside 0..2 applies
	 * no rotation at all.
	 */
	public static final int ROTATE_AXISX = 0;
	public static final int ROTATE_AXISY = 1;
	public static final int ROTATE_AXISZ = 2;

	/**
	 * Static, written only by onWindowFocusChanged and read through IsActive.
	 */
	private static boolean windowActive;
	private static BsMain main;
	/**
	 * These are static, so the most recently constructed canvas and the most recently created
	 * surface replace them for every instance; getGL and setScreenViewPort read gl.
	 */
	private static Context context;
	private static GL10 gl;
	/**
	 * Buffer object names generated in onSurfaceCreated; they stay 0 until the surface exists, and
	 * every quad draw binds them.
	 */
	private int vertexBufferId;
	private int texCoordBufferId;
	private int indexBufferId;

	private boolean allowEvent=false;
	/**
	 * Shared static int array; this class writes slot 50 and slot 51 with colors packed as
	 * 0xRRGGBB, and sets slots 49 and 55 to 1.
	 */
	private static int[] stateFlags=new int[56];
	/**
	 * One RGBA entry for each of the four quad vertices, passed as the client color array in every
	 * quad draw, so the current color and alpha tint fills and textured images alike.
	 */
	private float[] colorBuffer={1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,1.0f};
	/**
	 * Corners of a unit square centred on the origin, in the order top-left, bottom-left,
	 * top-right, bottom-right; quad draws scale it to the target size in pixels.
	 */
	private static final float quadVertices[]={-0.5f,0.5f,0.0f,-0.5f,-0.5f,0.0f,0.5f,0.5f,0.0f,0.5f,-0.5f,0.0f};
	/**
	 * Texture coordinates in the same corner order as quadVertices, with v = 0 at the top row of
	 * the bitmap.
	 */
	private static final float quadTexCoords[]={0.0f,0.0f,0.0f,1.0f,1.0f,0.0f,1.0f,1.0f};
	/**
	 * Two triangles, 0-1-2 and 2-1-3, that together cover the quad.
	 */
	private short[] quadIndices={0,1,2,2,1,3};
	/**
	 * Current RGBA color for lines and outlines; the integer setColor leaves the alpha slot
	 * untouched.
	 */
	private float[] color={0,0,0,1.0f};
	/**
	 * Static scratch arrays for line and outline vertices and colors; the whole 256-vertex array
	 * is copied into a new buffer on every call, though only the first two or four vertices are
	 * drawn.
	 */
	private static float[] lineVertices = new float[256 * 3];
	private static float[] lineColors = new float[256 * 4];
	/**
	 * Projection extents in game units, recomputed on each surface change or setScreenViewPort
	 * call; both are 0 until the first one.
	 */
	private static float orthoWidth = 0.0f;
	private static float orthoHeight = 0.0f;
	/**
	 * Game size that the projection is fitted to; the constructor and setScreenViewPort replace
	 * these defaults.
	 */
	private static float gameWidth = 480;
	private static float gameHeight = 800;

	/**
	 * boundTexture caches the last texture bound through this class so image draws can skip a
	 * redundant glBindTexture; the untextured draws reset it to 0 so the next image draw binds
	 * again.
	 */
	private int currentTexture=0;
	private int boundTexture=0;
	/**
	 * Set by onSurfaceChanged and cleared by the first IsResize call after it.
	 */
	private boolean sizeChanged;
	/**
	 * Static scratch for the eight texture coordinates of one draw; it is uploaded into the
	 * texture-coordinate buffer before each draw.
	 */
	private static float[] texCoordData=new float[8];
	private BsImage logoImage=null;

	/**
	 * main serves both as the owner and as the Android Context; the game size is stored before
	 * setRenderer(this) so that the first onSurfaceChanged fits the projection to it.
	 */
	public BsCanvas(BsMain main,int WIDTH,int HEIGHT) {
		super(main, null);
		BsLog.warning("*****NOTICE from BsSDK [on BsCanvas()]*****", "Initialized 1/2");
		BsCanvas.main=main;
		context=main;
		BsLog.warning("*****NOTICE from BsSDK [on BsCanvas()]*****", "Initialized 2/2");
		gameWidth = WIDTH;
		gameHeight = HEIGHT;
		setRenderer(this);
	}

	public String getVersion(){
		return("2.1.14");
	}

	/**
	 * Builds a string by replacing each %d or %s in fmt with the next element of arg, left-padded
	 * to an optional one-digit width with spaces or, after a leading 0, with zeros; the arguments
	 * are already strings.
	 */
	@Deprecated
	public String sprintf(String fmt,String[] arg){
		String outStr = "";
		int count=0;
		while(true){
			int posPercent = fmt.indexOf("%");
			if(posPercent == -1){
				outStr = outStr + fmt;
				break;
			}
			// "%%"の場合は"%"に変換
			if(fmt.charAt(posPercent + 1) == '%'){
				outStr = outStr.concat(fmt.substring(0,posPercent+1));
				fmt = fmt.substring(posPercent + 2);
				continue;
			}
			// "%寄数"または"%0数"の判定
			int maxLen = 0;
			boolean zeroFillFlag = false;
			int zeroFlag = 0;
			char charCommand = fmt.charAt(posPercent + 1);
			if(charCommand == '0'){
				charCommand = fmt.charAt(posPercent + 2);
				zeroFlag = 1;
				zeroFillFlag = true;
			}
			// Example "%03d" with "7": '0' sets zero fill and zeroFlag 1, '3' gives maxLen 3 and
			// zeroFlag 2, so the spec is 4 characters long and the result is "007".
			if(charCommand >= '1' && charCommand <= '9'){
				maxLen = charCommand - '0';
				charCommand =  fmt.charAt(posPercent + 2 + zeroFlag);
				zeroFlag++;
			}else{
				maxLen = -1;
			}
			outStr = outStr.concat(fmt.substring(0,posPercent));
			fmt = fmt.substring(posPercent + 2 + zeroFlag);
			// Any other conversion letter drops the whole spec and does not consume an argument.
			switch (charCommand){
			case 'd':
			case 's':
				String externalStr = arg[count];
				if (externalStr.length() < maxLen) {
					int len = maxLen - externalStr.length();
					for (int i = 0; i < len; i++) {
						if (zeroFillFlag == true) {
							externalStr = "0" + externalStr;
						} else {
							externalStr = " " + externalStr;
						}
					}
				}
				outStr = outStr.concat(externalStr);
				count++;
				break;
			default:
				break;
			}
		}
		return(outStr);
	}

	/**
	 * Shows one resource image centred on a white screen and keeps the call going until at least
	 * 500 ms have passed in total.
	 */
	public boolean drawLogo(byte[] res){
		long startTime = System.currentTimeMillis();

		stateFlags[55]=1;
		byte[] resource = BsResource.getData(res, 0);
		Bitmap bmTemp = BitmapFactory.decodeByteArray(resource, 0, resource.length);
		int len = bmTemp.getWidth() > bmTemp.getHeight() ? bmTemp.getWidth() : bmTemp.getHeight();
		int texSize;
		// Picks the smallest power of two from 32 that covers the larger side, and stops at 1024;
		// for example, a 300 by 200 image steps through 32, 64, 128 and 256 to reach 512.
		for (texSize = 32; texSize < 1024; texSize *= 2) {
			if (len <= texSize) {
				break;
			}
		}
		Bitmap bmTarget = Bitmap.createBitmap(texSize, texSize, Bitmap.Config.ARGB_8888);
		bmTarget.eraseColor(0);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bmTarget);
		// Centres the decoded bitmap on the transparent square so that the anchor-4 draw below
		// puts it in the middle of the view.
		canvas.drawBitmap(bmTemp, bmTarget.getWidth() / 2 - bmTemp.getWidth() / 2, bmTarget.getHeight() / 2 - bmTemp.getHeight() / 2, new Paint());
		logoImage = BsImage.createImageStraight(bmTarget);
		GLES10.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
		drawImage(logoImage, getWidth() / 2, getHeight() / 2, 4, RASTER_NONE);
		logoImage.release();
		Thread.yield();
		long endTime = System.currentTimeMillis();
		// If decoding and drawing took 120 ms, the thread then sleeps for 380 ms.
		long waitTime = 500 - (endTime - startTime);
		if(waitTime > 0){
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException iex) {
				if(BsLog.isEnable()) {
					iex.printStackTrace();
				}
			}
		}
		endTime = System.currentTimeMillis();
		return(true);
	}

	/**
	 * Returns false and changes nothing if any channel is outside 0..255; otherwise it packs the
	 * color, so (255,128,0) becomes 0xFF8000, and sets the companion slot to 1. No GL call is made
	 * here.
	 */
	public boolean setClearColor(int r,int g,int b){
		if(r<0||r>255) return(false);
		if(g<0||g>255) return(false);
		if(b<0||b>255) return(false);
		stateFlags[50]=((r & 255)<<16)|((g & 255)<<8)|(b & 255);
		stateFlags[49]=1;
		return(true);
	}

	/**
	 * Converts the 0..255 channels to 0..1 for the line color and for all four quad vertices, and
	 * keeps the current alpha.
	 */
	public void setColor(int r,int g,int b){
		color[0]=(float)r/255.0f;
		color[1]=(float)g/255.0f;
		color[2]=(float)b/255.0f;

		for(int i=0;i<4;i++){
			colorBuffer[i*4+0]=color[0];
			colorBuffer[i*4+1]=color[1];
			colorBuffer[i*4+2]=color[2];
		}
		stateFlags[51]=((r & 255)<<16)|((g & 255)<<8)|(b & 255);
	}

	/**
	 * Sets all four channels, alpha included, for both the line color and the quad color array.
	 */
	public void setColor(float r,float g,float b,float a){
		color[0]=r;
		color[1]=g;
		color[2]=b;
		color[3]=a;

		for(int i=0;i<4;i++){
			colorBuffer[i*4+0]=r;
			colorBuffer[i*4+1]=g;
			colorBuffer[i*4+2]=b;
			colorBuffer[i*4+3]=a;
		}
	}

	/**
	 * Draws a two-point line strip from client-side arrays, with y negated for the projection and
	 * the current color at both ends.
	 */
	public void drawLine(int x1,int y1,int x2,int y2){
		lineVertices[0] = x1;
		lineVertices[1] = -y1;
		lineVertices[2] = 0.0f;
		lineVertices[3] = x2;
		lineVertices[4] = -y2;
		lineVertices[5] = 0.0f;

		for (int i = 0; i < 2; i++) {
			lineColors[i * 4 + 0] = color[0];
			lineColors[i * 4 + 1] = color[1];
			lineColors[i * 4 + 2] = color[2];
			lineColors[i * 4 + 3] = color[3];
		}

		// Binding texture 0 makes the line untextured, and clearing both cache fields makes the
		// next image draw bind its texture again.
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
		boundTexture = 0;
		currentTexture = 0;
		GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
		GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, makeFloatBuffer(lineVertices));
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, makeFloatBuffer(lineColors));
		GLES10.glPushMatrix();
		GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, 2);
		GLES10.glPopMatrix();
	}

	/**
	 * The loop goes top-left, bottom-left, bottom-right, top-right; for x=10, y=20, w=30, h=5 the
	 * corners are (10,-20), (10,-25), (40,-25) and (40,-20). A closed line loop draws the edges,
	 * and the same four vertices are also plotted as points.
	 */
	public void drawRect(int x,int y,int w,int h){
		if (w <= 0 || h <= 0) {
			return;
		}
		lineVertices[0]=x;
		lineVertices[1]=-y;
		lineVertices[2]=0.0f;
		lineVertices[3]=x;
		lineVertices[4]=-y-h;
		lineVertices[5]=0.0f;
		lineVertices[6]=x+w;
		lineVertices[7]=-y-h;
		lineVertices[8]=0.0f;
		lineVertices[9]=x+w;
		lineVertices[10]=-y;
		lineVertices[11]=0.0f;

		for (int i = 0; i < 4; i++) {
			lineColors[i * 4 + 0] = color[0];
			lineColors[i * 4 + 1] = color[1];
			lineColors[i * 4 + 2] = color[2];
			lineColors[i * 4 + 3] = color[3];
		}

		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
		boundTexture = 0;
		currentTexture = 0;
		GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
		GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, makeFloatBuffer(lineVertices));
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, makeFloatBuffer(lineColors));

		GLES10.glPushMatrix();
		GLES10.glDrawArrays(GLES10.GL_LINE_LOOP, 0, 4);
		GLES10.glDrawArrays(GLES10.GL_POINTS, 0, 4);
		GLES10.glPopMatrix();
	}

	/**
	 * Fills with the unit quad scaled to w by h, with texturing switched off for the fill and
	 * switched back on afterwards.
	 */
	public void fillRect(int x,int y,int w,int h){
		if (w <= 0 || h <= 0) {
			return;
		}
		GLES10.glDisable(GLES10.GL_TEXTURE_2D);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
		boundTexture=0;
		currentTexture=0;
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, makeFloatBuffer(colorBuffer));
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
		GLES11.glVertexPointer(3, GLES10.GL_FLOAT, 0, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES10.glPushMatrix();
		// The centre uses integer halves; x=10, y=20, w=100, h=50 gives a centre of (60,-45), so
		// the fill covers columns 10..110 and rows 20..70 in caller coordinates.
		GLES10.glTranslatef(w / 2 + x, -(h / 2 + y), 0.0f);
		GLES10.glScalef(w, h, 1.0f);
		GLES11.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, 0);
		GLES10.glPopMatrix();
		// Unbinding both buffers means that later calls passing client FloatBuffers, such as
		// drawLine and drawRect, read from those buffers rather than using the pointer as an
		// offset into a bound buffer object.
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
	}

	public void fillRectEx(int x,int y,int w,int h,int r,int g,int b){
		setColor(r, g, b);
		if (w <= 0 || h <= 0) {
			return;
		}
		System.gc();
	}

	/**
	 * Draws the whole image by delegating with the full width and height as the source rectangle.
	 */
	public boolean drawImage(final BsImage image,int x,int y,int anchor,int transform){
		if(image==null) return(false);
		return(drawImage(image,x,y,0,0,image.width,image.height,anchor,transform));
	}

	/**
	 * Returns false for a null image, a negative source origin or an empty source size; otherwise
	 * it draws the source rectangle at its own size in pixels.
	 */
	public boolean drawImage(final BsImage image,int x,int y,int sx,int sy,int sw,int sh,int anchor,int transform){
		if (image==null||sx<0||sy<0||sw<=0||sh<=0) return(false);
		float rot=0.0f;
		float hw=sw/2.0f;
		float hh=sh/2.0f;
		float dx=hw;
		float dy=hh;
		// anchor 0..8 selects the offset of the quad centre from (x, y)
		switch(anchor){
			// Columns 0, 1 and 2 put (x, y) at the left, centre or right of the quad, and rows 0,
			// 3 and 6 put it at the top, middle or bottom. With sw=64 and x=100, anchor 0 spans
			// 100..164 and anchor 2 spans 36..100. Unknown codes centre the quad.
			case 0: break;
			case 1: dx=0; break;
			case 2: dx=-hw; break;
			case 3: dy=0; break;
			case 4: dx=0; dy=0; break;
			case 5: dx=-hw; dy=0; break;
			case 6: dy=-hh; break;
			case 7: dx=0; dy=-hh; break;
			case 8: dx=-hw; dy=-hh; break;
			default: dx=dy=0.0f;
		}
		float dsx=1.0f;
		float dsy=1.0f;
		// Any other transform value leaves the quad unrotated and unmirrored.
		switch(transform){
			case RASTER_NONE: rot=0; break;
			case RASTER_ROTATE90: rot=90; break;
			case RASTER_ROTATE180: rot=180; break;
			case RASTER_ROTATE270: rot=270; break;
			case RASTER_REVERSEX: dsx*=-1; break;
			case RASTER_REVERSEY: dsy*=-1; break;
		}

		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		currentTexture=image.textureName;
		if(boundTexture!=currentTexture){
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, image.textureName);
			boundTexture=image.textureName;
		}
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, makeFloatBuffer(colorBuffer));
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
		GLES11.glVertexPointer(3, GLES10.GL_FLOAT, 0, 0);

		// Turns the source rectangle into normalised coordinates in corner order; with image.width
		// 256, sx=64 and sw=32, u runs from 0.25 to 0.375.
		texCoordData[0]=(float)sx/(float)image.width;
		texCoordData[1]=(float)sy/(float)image.height;
		texCoordData[2]=(float)sx/(float)image.width;
		texCoordData[3]=((float)sy+(float)sh)/(float)image.height;
		texCoordData[4]=((float)sx+(float)sw)/(float)image.width;
		texCoordData[5]=(float)sy/(float)image.height;
		texCoordData[6]=((float)sx+(float)sw)/(float)image.width;
		texCoordData[7]=((float)sy+(float)sh)/(float)image.height;

		// This overwrites the shared texture-coordinate buffer, so each draw replaces the
		// full-quad coordinates loaded in onSurfaceCreated.
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
		GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, texCoordData.length*4, makeFloatBuffer(texCoordData));
		GLES11.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

		GLES10.glPushMatrix();

		// The order is translate, then rotate, then scale, so the quad turns about its own centre
		// after it is placed; a negative scale mirrors it in place.
		GLES10.glTranslatef(dx+x, -(dy+y), 0.0f);
		GLES10.glRotatef(rot, 0, 0, 1);
		GLES10.glScalef(dsx*sw, dsy*sh, 1);

		GLES11.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, 0);
		
		GLES10.glPopMatrix();
		
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
		return(true);
	}

	/**
	 * Draws the source rectangle mx,my,mw,mh stretched to sw by sh and rotated by rot degrees
	 * counterclockwise about its centre. Unlike drawImage, it does not enable the client arrays
	 * and relies on them still being enabled.
	 */
	public boolean drawScaledImage(final BsImage image,int x,int y,int sw,int sh,int mx,int my,int mw,int mh,int anchor,float rot){
		if(image==null){
			BsLog.warning("", "Attempt to draw a NULL image");
			return(false);
		}
		// For a non-zero mw this integer expression evaluates back to sw, so the drawn size does
		// not depend on the source size.
		float hw=sw*mw/mw/2.0f;
		float hh=sh*mh/mh/2.0f;
		float dx=hw;
		float dy=hh;
		switch(anchor){
			case 0: break;
			case 1: dx=0; break;
			case 2: dx=-hw; break;
			case 3: dy=0; break;
			case 4: dx=0; dy=0; break;
			case 5: dx=-hw; dy=0; break;
			case 6: dy=-hh; break;
			case 7: dx=0; dy=-hh; break;
			case 8: dx=-hw; dy=-hh; break;
			default: dx=dy=0.0f;
		}
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		currentTexture=image.textureName;
		if(boundTexture!=currentTexture){
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, image.textureName);
			boundTexture=image.textureName;
		}
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, makeFloatBuffer(colorBuffer));
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
		GLES11.glVertexPointer(3, GLES10.GL_FLOAT, 0, 0);

		texCoordData[0]=(float)mx/(float)image.width;
		texCoordData[1]=(float)my/(float)image.height;
		texCoordData[2]=(float)mx/(float)image.width;
		texCoordData[3]=((float)my+(float)mh)/(float)image.height;
		texCoordData[4]=((float)mx+(float)mw)/(float)image.width;
		texCoordData[5]=(float)my/(float)image.height;
		texCoordData[6]=((float)mx+(float)mw)/(float)image.width;
		texCoordData[7]=((float)my+(float)mh)/(float)image.height;

		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
		GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, texCoordData.length*4, makeFloatBuffer(texCoordData));
		GLES11.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES10.glPushMatrix();
		GLES10.glTranslatef(dx+x, -(dy+y), 0.0f);
		GLES10.glRotatef(rot, 0, 0, 1);
		GLES10.glScalef(sw*mw/mw * 1.0f, sh*mh/mh * 1.0f, 1);
		GLES11.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, 0);
		GLES10.glPopMatrix();
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
		return(true);
	}

	/**
	 * The same as the overload above, but the rotation axis is chosen; turning about X or Y tilts
	 * the quad in depth, and because the projection is orthographic a 60-degree turn about Y shows
	 * it at half its width.
	 */
	public boolean drawScaledImage(final BsImage image,int x,int y,int sw,int sh,int mx,int my,int mw,int mh,int anchor,int axis,float rot){
		if(image==null){
			BsLog.warning("", "Attempt to draw a NULL image");
			return(false);
		}
		float hw=sw*mw/mw/2.0f;
		float hh=sh*mh/mh/2.0f;
		float dx=hw;
		float dy=hh;
		switch(anchor){
			case 0: break;
			case 1: dx=0; break;
			case 2: dx=-hw; break;
			case 3: dy=0; break;
			case 4: dx=0; dy=0; break;
			case 5: dx=-hw; dy=0; break;
			case 6: dy=-hh; break;
			case 7: dx=0; dy=-hh; break;
			case 8: dx=-hw; dy=-hh; break;
			default: dx=dy=0.0f;
		}
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		currentTexture=image.textureName;
		if(boundTexture!=currentTexture){
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, image.textureName);
			boundTexture=image.textureName;
		}
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, makeFloatBuffer(colorBuffer));
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
		GLES11.glVertexPointer(3, GLES10.GL_FLOAT, 0, 0);

		texCoordData[0]=(float)mx/(float)image.width;
		texCoordData[1]=(float)my/(float)image.height;
		texCoordData[2]=(float)mx/(float)image.width;
		texCoordData[3]=((float)my+(float)mh)/(float)image.height;
		texCoordData[4]=((float)mx+(float)mw)/(float)image.width;
		texCoordData[5]=(float)my/(float)image.height;
		texCoordData[6]=((float)mx+(float)mw)/(float)image.width;
		texCoordData[7]=((float)my+(float)mh)/(float)image.height;

		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
		GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, texCoordData.length*4, makeFloatBuffer(texCoordData));
		GLES11.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES10.glPushMatrix();
		GLES10.glTranslatef(dx+x, -(dy+y), 0.0f);
		if(axis==ROTATE_AXISX) GLES10.glRotatef(rot, 1, 0, 0);
		if(axis==ROTATE_AXISY) GLES10.glRotatef(rot, 0, 1, 0);
		if(axis==ROTATE_AXISZ) GLES10.glRotatef(rot, 0, 0, 1);
		GLES10.glScalef(sw*mw/mw*1.0f, sh*mh/mh*1.0f, 1);
		GLES11.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, 0);
		GLES10.glPopMatrix();
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
		return(true);
	}

	/**
	 * Rotates the quad about the anchor point instead of its own centre; the offset dx,dy is
	 * applied after the rotation, so with rot 90 and dx 50 the quad centre sits 50 units above the
	 * anchor point.
	 */
	public boolean drawRevolvedImage(final BsImage image,int x,int y,int sw,int sh,int mx,int my,int mw,int mh,int anchor,int dx,int dy,float rot,int transform){
		float hw=sw*mw/mw/2.0f;
		float hh=sh*mh/mh/2.0f;
		float ox=hw;
		float oy=hh;
		switch(anchor){
			case 0: break;
			case 1: ox=0; break;
			case 2: ox=-hw; break;
			case 3: oy=0; break;
			case 4: ox=0; oy=0; break;
			case 5: ox=-hw; oy=0; break;
			case 6: oy=-hh; break;
			case 7: ox=0; oy=-hh; break;
			case 8: ox=-hw; oy=-hh; break;
			default: ox=oy=0.0f;
		}
		float dsx=1.0f;
		float dsy=1.0f;
		// Only the mirror codes apply here; the rotation codes are ignored because rot already
		// sets the angle.
		switch(transform){
			case RASTER_REVERSEX: dsx*=-1; break;
			case RASTER_REVERSEY: dsy*=-1; break;
		}

		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		currentTexture=image.textureName;
		if(boundTexture!=currentTexture){
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, image.textureName);
			boundTexture=image.textureName;
		}
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, makeFloatBuffer(colorBuffer));
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
		GLES11.glVertexPointer(3, GLES10.GL_FLOAT, 0, 0);

		texCoordData[0]=(float)mx/(float)image.width;
		texCoordData[1]=(float)my/(float)image.height;
		texCoordData[2]=(float)mx/(float)image.width;
		texCoordData[3]=((float)my+(float)mh)/(float)image.height;
		texCoordData[4]=((float)mx+(float)mw)/(float)image.width;
		texCoordData[5]=(float)my/(float)image.height;
		texCoordData[6]=((float)mx+(float)mw)/(float)image.width;
		texCoordData[7]=((float)my+(float)mh)/(float)image.height;

		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
		GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, texCoordData.length*4, makeFloatBuffer(texCoordData));
		GLES11.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES10.glPushMatrix();
		GLES10.glTranslatef(ox+x, -(oy+y), 0.0f);
		GLES10.glRotatef(rot, 0, 0, 1);
		// dy is not negated, unlike the caller y values, so a positive dy moves up in the
		// unrotated frame.
		GLES10.glTranslatef(dx, dy, 0.0f);
		GLES10.glScalef(dsx*(sw*mw/mw), dsy*(sh*mh/mh), 1);

		GLES11.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, 0);
		GLES10.glPopMatrix();
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
		return true;
	}

	public void setClip(int x,int y,int sw,int sh){

	}

	/**
	 * transform takes the RASTER_ constants, the same as in drawImage.
	 */
	public boolean drawScaledImage(final BsImage image,int x,int y,int sw,int sh,int mx,int my,int mw,int mh,int anchor,int transform){
		if(image==null){
			BsLog.warning("", "Attempt to draw a NULL image");
			return(false);
		}
		// rot stays 0 unless the transform is one of the rotation codes.
		float rot=0.0f;
		float hw=sw*mw/mw/2.0f;
		float hh=sh*mh/mh/2.0f;
		float dx=hw;
		float dy=hh;
		switch(anchor){
			case 0: break;
			case 1: dx=0; break;
			case 2: dx=-hw; break;
			case 3: dy=0; break;
			case 4: dx=0; dy=0; break;
			case 5: dx=-hw; dy=0; break;
			case 6: dy=-hh; break;
			case 7: dx=0; dy=-hh; break;
			case 8: dx=-hw; dy=-hh; break;
			default: dx=dy=0.0f;
		}
		float dsx=1.0f;
		float dsy=1.0f;
		switch(transform){
			case RASTER_NONE: rot=0; break;
			case RASTER_ROTATE90: rot=90; break;
			case RASTER_ROTATE180: rot=180; break;
			case RASTER_ROTATE270: rot=270; break;
			case RASTER_REVERSEX: dsx*=-1; break;
			case RASTER_REVERSEY: dsy*=-1; break;
		}
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		currentTexture=image.textureName;
		if(boundTexture!=currentTexture){
			GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, image.textureName);
			boundTexture=image.textureName;
		}
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, makeFloatBuffer(colorBuffer));
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
		GLES11.glVertexPointer(3, GLES10.GL_FLOAT, 0, 0);

		texCoordData[0]=(float)mx/(float)image.width;
		texCoordData[1]=(float)my/(float)image.height;
		texCoordData[2]=(float)mx/(float)image.width;
		texCoordData[3]=((float)my+(float)mh)/(float)image.height;
		texCoordData[4]=((float)mx+(float)mw)/(float)image.width;
		texCoordData[5]=(float)my/(float)image.height;
		texCoordData[6]=((float)mx+(float)mw)/(float)image.width;
		texCoordData[7]=((float)my+(float)mh)/(float)image.height;

		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
		GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, texCoordData.length*4, makeFloatBuffer(texCoordData));
		GLES11.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES10.glPushMatrix();
		GLES10.glTranslatef(dx+x, -(dy+y), 0.0f);
		// The rotation is skipped for RASTER_NONE, whose angle would be 0 anyway.
		if(transform!=RASTER_NONE) GLES10.glRotatef(rot, 0, 0, 1);
		GLES10.glScalef(dsx*(sw*mw/mw), dsy*(sh*mh/mh), 1);
		GLES11.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, 0);
		GLES10.glPopMatrix();
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
		return(true);
	}

	public void fillPolygon(int[] x,int[] y,int c){
		if(c<3) return;
		if((x.length < c) || (y.length < c)) return;
		// 未実装
	}
	
	@Override
	public boolean writeFile(int n,byte[] b,int l) {
		return(true);
	}

	@Override
	public boolean readFile(int n,byte[] b,int fl){
		return(true);
	}

	/**
	 * Reads a raw resource by id in 1 KB chunks and returns its bytes, or null if opening or
	 * reading throws.
	 */
	@Override
	public byte[] loadResFile(int n){
		byte[] buff = new byte[1024];
		byte[] result = null;
		InputStream is = null;
		ByteArrayOutputStream ios = null;
		try {
			is = context.getResources().openRawResource(n);
			ios = new ByteArrayOutputStream();
			while (true) {
				int size = is.read(buff);
				if (size <= 0) {
					break;
				}
				ios.write(buff, 0, size);
			}
			result = ios.toByteArray();
			// The streams are closed on success, in the catch and again in finally; setting each
			// to null after closing keeps the later blocks from closing it twice.
			if(is != null) {
				try {
					is.close();
				} catch (Exception ex2) {}
				is = null;
			}
			if(ios != null) {
				try {
					ios.close();
				} catch (Exception ex2) {}
				ios = null;
			}
		} catch (Exception ex) {
			if(is != null) {
				try {
					is.close();
				} catch (Exception ex2) {}
				is = null;
			}
			if(ios != null) {
				try {
					ios.close();
				} catch (Exception ex2) {}
				ios = null;
			}
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (Exception ex2) {}
				is = null;
			}
			if(ios != null) {
				try {
					ios.close();
				} catch (Exception ex2) {}
				ios = null;
			}
		}
		return(result);
	}

	/**
	 * Reads a classpath resource relative to this class; if it is missing, the read throws inside
	 * the try and the method returns null.
	 */
	@Override
	public byte[] loadResFile(String filename){

		byte [] buffer = null;
		DataInputStream dis = null;
		ByteArrayOutputStream ios = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(filename));
			byte [] b = new byte[10240];
			ios = new ByteArrayOutputStream(b.length);
			// Copies 10 KB chunks until the stream reports end of data with -1.
			while(true) {
				int size = dis.read(b);
				if (size == -1) {
					break;
				}
				ios.write(b, 0, size);
			}
			buffer = ios.toByteArray();
			if(ios != null) {
				try {
					ios.close();
				} catch (Exception ex2) {}
				ios = null;
			}
			if(dis != null) {
				try {
					dis.close();
				} catch (Exception ex2) {}
				dis = null;
			}
		} catch (Exception ex) {
			if(ios != null) {
				try {
					ios.close();
				} catch (Exception ex2) {}
				ios = null;
			}
			if(dis != null) {
				try {
					dis.close();
				} catch (Exception ex2) {}
				dis = null;
			}
		} finally {
			if(ios != null) {
				try {
					ios.close();
				} catch (Exception ex2) {}
				ios = null;
			}
			if(dis != null) {
				try {
					dis.close();
				} catch (Exception ex2) {}
				dis = null;
			}
		}
		return buffer;
	}

	/**
	 * Reads an asset through the given AssetManager in the same way; if open or read throws, the
	 * method returns null.
	 */
	@Override
	public byte[] loadAssetsFile(String filename,AssetManager asset){

		byte [] buffer = null;
		DataInputStream dis = null;
		ByteArrayOutputStream ios = null;
		try {
			dis = new DataInputStream(asset.open(filename));
			byte [] b = new byte[10240];
			ios = new ByteArrayOutputStream(b.length);
			while(true) {
				int size = dis.read(b);
				if (size == -1) {
					break;
				}
				ios.write(b, 0, size);
			}
			buffer = ios.toByteArray();
			if(ios != null) {
				try {
					ios.close();
				} catch (Exception ex2) {}
				ios = null;
			}
			if(dis != null) {
				try {
					dis.close();
				} catch (Exception ex2) {}
				dis = null;
			}
		} catch (Exception ex) {
			if(ios != null) {
				try {
					ios.close();
				} catch (Exception ex2) {}
				ios = null;
			}
			if(dis != null) {
				try {
					dis.close();
				} catch (Exception ex2) {}
				dis = null;
			}
		} finally {
			if(ios != null) {
				try {
					ios.close();
				} catch (Exception ex2) {}
				ios = null;
			}
			if(dis != null) {
				try {
					dis.close();
				} catch (Exception ex2) {}
				dis = null;
			}
		}
		return buffer;
	}

	static BsMain getMain(){
		return(main);
	}

	/**
	 * Reflects the last focus change; it is false until the window first gains focus.
	 */
	public static boolean IsActive(){
		return(windowActive);
	}

	public void setAllowEvent(boolean flag){
		allowEvent=flag;
	}

	public boolean IsAllowEvent(){
		return(allowEvent);
	}

	@Override
	protected void onAttachedToWindow(){
		BsLog.warning("*****NOTICE from BsSDK [on onAttachedToWindow]*****", "Window has attached");
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow(){
		BsLog.warning("*****NOTICE from BsSDK [on onDetachedFromWindow]*****", "Window has detached");

		super.onDetachedFromWindow();
	}

	/**
	 * Keeps the static active flag in step with window focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if(hasFocus==false){
			windowActive=false;
			BsLog.warning("*****NOTICE from BsSDK [on onWindowFocusChanged]*****", "Window is non-active");
		}else{
			windowActive=true;
			BsLog.warning("*****NOTICE from BsSDK [on onWindowFocusChanged]*****", "Window is active");
		}
	}

	/**
	 * Refits the projection to a new game size using the current view size; it uses the static gl,
	 * so the surface must already exist. For a 1080 by 1920 view the aspect is 0.5625, which is
	 * below 0.6, so the width is fitted: ortho is 480 by 853 when the game is 480 wide.
	 */
	public void setScreenViewPort(int gw,int gh){
		int w = getWidth();
		int h = getHeight();
		gameWidth = gw;
		gameHeight = gh;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		float aspectRatio = (float) w / (float) h;
		gl.glViewport(0, 0, w, h);
		int orthow = 0, orthoh = 0;
		// The cut-offs 0.6 and 1.6666666 are fixed constants equal to the aspect of the default
		// 480 by 800 game and its inverse; they do not follow gameWidth and gameHeight.
		if(w < h){
			if (aspectRatio < 0.6f) {
				orthow = (int) gameWidth;
				orthoh = (int) (gameWidth / aspectRatio);
			} else {
				orthoh = (int) gameHeight;
				orthow = (int) (gameHeight * aspectRatio);
			}
		}else{
			if (aspectRatio < 1.6666666f) {
				orthow = (int) gameWidth;
				orthoh = (int) (gameWidth / aspectRatio);
			} else {
				orthoh = (int) gameHeight;
				orthow = (int) (gameHeight * aspectRatio);
			}
		}
		orthoWidth = orthow;
		orthoHeight = orthoh;
		gl.glOrthof(-(orthow / 2), orthow / 2, -(orthoh / 2), orthoh / 2, -1000.0f, 1000.0f);
		w = getWidth();
		h = getHeight();
		// This shift moves the origin from the centre of the projection by half the view's size in
		// pixels, and draw calls then negate y from there.
		gl.glTranslatef(-w/2, h/2, 0.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	@Override
	public void onPause(){
	}

	@Override
	public void onResume(){
	}

	public static GL10 getGL(){
		return(gl);
	}

	/**
	 * Reads and clears the flag in one step, so it returns true only once for each
	 * onSurfaceChanged.
	 */
	public boolean IsResize() {
		boolean changed = sizeChanged;
		sizeChanged = false;
		return(changed);
	}

	@Override
	public void onDrawFrame(GL10 arg0) {
	}

	/**
	 * Allocates a new direct buffer in native byte order on each call and rewinds it so GL reads
	 * from the first element; makeIntBuffer and makeShortBuffer do the same for ints and shorts.
	 */
	public static FloatBuffer makeFloatBuffer(float[] arr){
		ByteBuffer bb=ByteBuffer.allocateDirect(arr.length*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb=bb.asFloatBuffer();
		fb.put(arr);
		fb.position(0);
		return(fb);
	}

	public static IntBuffer makeIntBuffer(int[] arr){
		ByteBuffer bb=ByteBuffer.allocateDirect(arr.length*4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer ib=bb.asIntBuffer();
		ib.put(arr);
		ib.position(0);
		return(ib);
	}

	public static ShortBuffer makeShortBuffer(short[] arr){
		ByteBuffer bb=ByteBuffer.allocateDirect(arr.length*2);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer sb=bb.asShortBuffer();
		sb.put(arr);
		sb.position(0);
		return(sb);
	}

	/**
	 * Maps a touch point in view pixels into the projection's units by scaling with the
	 * ortho-to-view ratio and adding an offset, and truncates the result to ints. An axis whose
	 * view size already equals its ortho size is left unchanged.
	 */
	@Override
	public Point touchConversion(float px,float py) {
		float scaleX = orthoWidth / (float)getWidth();
		float scaleY = orthoHeight / (float)getHeight();
		float marginX=(getWidth() - gameWidth) / 2;
		float marginY=(getHeight() - gameHeight) / 2;

		// With a 1080-wide view, a 480-wide ortho and a 480-wide game, the gameWidth branch is
		// taken and the offset is (1080-480)/2 = 300.
		if(getWidth() != (int) orthoWidth) {
			if (gameWidth == orthoWidth) {
				px = px * scaleX + marginX;
			} else {
				px = px * scaleX + ((getWidth() - (int) orthoWidth) / 2);
			}
		}

		if(getHeight() != (int) orthoHeight) {
			if (gameHeight == orthoHeight) {
				py = py * scaleY + marginY;
			} else {
				py = py * scaleY + ((getHeight() - (int) orthoHeight) / 2);
			}
		}
		return new Point((int)px, (int)py);
	}

	public int getOrthoW() {
		return (int) orthoWidth;
	}

	public int getOrthoH() {
		return (int) orthoHeight;
	}

	/**
	 * Runs when the GL surface is created: it sets alpha blending, resets the color to opaque
	 * white and uploads the static quad data that every quad draw binds by id.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		BsLog.warning("super onSurfaceCreated called", "*******************");		
		BsCanvas.gl = gl;
		
		BsCanvas.gl.glEnable(GL10.GL_BLEND);
		BsCanvas.gl.glBlendFunc(GL10.GL_SRC_ALPHA , GL10.GL_ONE_MINUS_SRC_ALPHA );
		setColor(1.0f, 1.0f, 1.0f, 1.0f);

		BsCanvas.gl.glEnable(GL10.GL_POINT_SMOOTH);

		//VBO
		int buffer[] = new int[1];
		
		// The buffer-object calls need an OpenGL ES 1.1 context for this cast to succeed.
		GL11 gl11 = (GL11) BsCanvas.gl;
		// Vertex buffer
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(quadVertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer myFloat = byteBuf.asFloatBuffer();
		myFloat.put(quadVertices);
		myFloat.position(0);
		// Vertex data is 4 vertices times 3 floats times 4 bytes, or 48 bytes.
		gl11.glGenBuffers(1, buffer, 0);
		vertexBufferId = buffer[0];
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, 3 * 4 * 4, myFloat, GL11.GL_STATIC_DRAW);
		byteBuf = ByteBuffer.allocateDirect(colorBuffer.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		myFloat = byteBuf.asFloatBuffer();
		myFloat.put(colorBuffer);
		myFloat.position(0);
		gl11.glGenBuffers(1, buffer, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffer[0]);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * 4 * 4, myFloat, GL11.GL_STATIC_DRAW);
		byteBuf = ByteBuffer.allocateDirect(quadTexCoords.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		myFloat = byteBuf.asFloatBuffer();
		myFloat.put(quadTexCoords);
		myFloat.position(0);
		// Texture coordinates take 32 bytes; the draws later overwrite them with glBufferSubData,
		// which keeps the size given here.
		gl11.glGenBuffers(1, buffer, 0);
		texCoordBufferId = buffer[0];
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * 2 * 4, myFloat, GL11.GL_STATIC_DRAW);
		// Index buffer
		byteBuf = ByteBuffer.allocateDirect(quadIndices.length * 2);
		byteBuf.order(ByteOrder.nativeOrder());
		ShortBuffer myShort = byteBuf.asShortBuffer();
		myShort.put(quadIndices);
		myShort.position(0);
		gl11.glGenBuffers(1, buffer, 0);
		indexBufferId = buffer[0];
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, 2 * 3 * 2, myShort, GL11.GL_STATIC_DRAW);

		// The bindings are cleared so later client-array calls do not treat their pointers as
		// offsets.
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		BsCanvas.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		BsCanvas.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		BsCanvas.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * Same fitting as setScreenViewPort, using the callback size and the stored game size, and it
	 * also marks the size as changed for IsResize.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		
		BsLog.warning("super onSurfaceChanged called", "*******************");		
		sizeChanged = true;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		float aspectRatio = (float)width / (float)height;
		gl.glViewport(0, 0, width, height);
		int orthow= 0, orthoh=0;
		BsLog.warning("resetOpenGL", "gw=" + gameWidth + ", gh=" + gameHeight + "w=" + width + ", h=" + height);
		if(width < height){
			if (aspectRatio < 0.6f) {
				orthow = (int) gameWidth;
				orthoh = (int) (gameWidth / aspectRatio);
			} else {
				orthoh = (int) gameHeight;
				orthow = (int) (aspectRatio * gameHeight);
			}
		}else{
			if (aspectRatio < 1.6666666f) {
				orthow = (int) gameWidth;
				orthoh = (int) (gameWidth / aspectRatio);
			} else {
				orthoh = (int) gameHeight;
				orthow = (int) (aspectRatio * gameHeight);
			}
		}
		orthoWidth = orthow;
		orthoHeight = orthoh;
		gl.glOrthof(-(orthow / 2), orthow / 2, -(orthoh / 2), orthoh / 2, -1000.0f, 1000.0f);
		BsLog.warning("resetOpenGL end", "w=" + orthow + ", h=" + orthoh);
		// The shift uses getWidth and getHeight instead of the callback arguments.
		width = getWidth();
		height = getHeight();
		gl.glTranslatef(-width/2, height/2, 0.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	@Override
	public Resources getCanvasResources() {
		return context.getResources();
	}

	/**
	 * An inner class, so each window draws through the outer canvas and shares its current color
	 * and texture cache.
	 */
	public class BsWindow{
		/**
		 * Bit flags for drawFlags: SIDE grows the width by steps, LENGTH grows the height, and
		 * SMOOTHNESS makes the step sizes shrink.
		 */
		public static final int DTYPE_SIDE=1;
		public static final int DTYPE_LENGTH=2;
		public static final int DTYPE_SMOOTHNESS=4;

		private int x;
		private int y;
		private int width;
		private int height;
		private int frameStyle;
		private int frameColor;
		private int windowColor;
		private int divisionValue;
		private int divisionTotal;
		private boolean alpha;
		private boolean roundRect;
		private int drawFlags;

		public BsWindow(){
			reset();
		}

		public BsWindow(int x,int y,int w,int h,int frame){
			reset();
			setRect(x,y,w,h,frame);
		}

		/**
		 * frame chooses the anchor the same way as image anchors: 0..8 in three columns of left,
		 * centre and right and three rows of top, middle and bottom.
		 */
		public void setRect(int x,int y,int w,int h,int frame){
			this.x=x;
			this.y=y;
			this.width=w;
			this.height=h;
			this.frameStyle=frame;
		}

		/**
		 * Colors are packed as 0xRRGGBB and unpacked again in draw.
		 */
		public void setWindowColor(int r,int g,int b){
			windowColor=((r & 255)<<16)|((g & 255)<<8)|(b & 255);
		}

		public void setFrameColor(int r,int g,int b){
			frameColor=((r & 255)<<16)|((g & 255)<<8)|(b & 255);
		}

		public void setAlpha(boolean f){
			alpha=f;
		}

		public void setRoundRect(boolean f){
			roundRect=f;
		}

		/**
		 * Clamps num to at least 1 and stores the triangular sum 1+2+...+num, so num 4 gives 10,
		 * for the smooth step sizes.
		 */
		public void setDivision(int num,int type){
			if(num<=0) num=1;
			divisionValue=num;
			drawFlags=type;
			divisionTotal=0;
			for(int i=0;i<num;i++){
				divisionTotal+=(i+1);
			}
		}

		public int getDivValue(){
			return(divisionValue);
		}

		public void draw(){
			draw(divisionValue);
		}

		/**
		 * Draws the panel at step count out of divisionValue; a count equal to divisionValue gives
		 * the full size.
		 */
		public void draw(int count){
			int xx=x;
			int yy=y;
			int ww=width;
			int hh=height;
			if((drawFlags&DTYPE_SIDE)!=0){
				if((drawFlags&DTYPE_SMOOTHNESS)!=0){
					int cnt=0;
					// The term equals divisionValue minus i, so with divisionValue 4 and count 2
					// the sum is 4+3=7, giving ww = width*7/10, where the linear case gives
					// width*2/4.
					for(int i=0;i<count;i++) cnt+=(divisionValue-i-1+1);
					ww=width*cnt/divisionTotal;
				}else{
					ww=width*count/divisionValue;
				}
			}
			if((drawFlags&DTYPE_LENGTH)!=0){
				if((drawFlags&DTYPE_SMOOTHNESS)!=0){
					int cnt=0;
					for(int i=0;i<count;i++) cnt+=(divisionValue-i-1+1);
					hh=height*cnt/divisionTotal;
				}else{
					hh=height*count/divisionValue;
				}
			}

			// Nothing is drawn unless both sides exceed 3 for round corners or 2 for square ones.
			if(((roundRect==false)||(ww>3&&hh>3))&&((roundRect==true)||(ww>2&&hh>2))){
				// Styles 2, 5 and 8 shift left by the full width and 1, 4 and 7 by half of it;
				// Java's remainder keeps style 0 from matching, because (0-2)%3 is -2.
				if(((frameStyle-2)%3)==0) xx-=ww;
				else if(((frameStyle-1)%3)==0) xx-=ww>>1;
				if(frameStyle>5) yy-=hh;
				else if(frameStyle>2) yy-=hh>>1;
				// The interior is inset by one pixel on each side so the frame drawn afterwards
				// stays visible; when alpha is set it goes through fillRectEx instead of setColor
				// and fillRect.
				if(ww>2&&hh>2){
					if(alpha){
						fillRectEx(xx+1,yy+1,ww-2,hh-2,(windowColor>>16)&255,(windowColor>>8)&255,windowColor&255);
					}else{
						setColor((windowColor>>16)&255,(windowColor>>8)&255,windowColor&255);
						fillRect(xx+1,yy+1,ww-2,hh-2);
					}
				}
				setColor((frameColor>>16)&255,(frameColor>>8)&255,frameColor&255);
				// The rounded frame shortens each edge by two pixels at each end and fills the
				// corner gaps with single-pixel lines one step in on the diagonal; for ww=10 the
				// top edge runs from xx+2 to xx+7.
				if(roundRect){
					if(ww>4){
						drawLine(xx+2,yy,xx+ww-3,yy);
						drawLine(xx+2,yy+hh-1,xx+ww-3,yy+hh-1);
					}
					if(hh>4){
						drawLine(xx,yy+2,xx,yy+hh-3);
						drawLine(xx+ww-1,yy+2,xx+ww-1,yy+hh-3);
					}
					drawLine(xx+1,yy+1,xx+1,yy+1);
					drawLine(xx+1,yy+hh-2,xx+1,yy+hh-2);
					drawLine(xx+ww-2,yy+1,xx+ww-2,yy+1);
					drawLine(xx+ww-2,yy+hh-2,xx+ww-2,yy+hh-2);
				}else{
					// Passing ww-1 and hh-1 makes the outline's last row and column fall inside
					// the ww by hh area.
					drawRect(xx,yy,ww-1,hh-1);
				}
			}
		}

		/**
		 * Defaults: a white frame on a black interior with one step, growing in height only.
		 */
		private void reset(){
			x=y=0;
			width=height=0;
			frameStyle=0;
			frameColor=0xffffff;
			windowColor=0;
			divisionValue=1;
			divisionTotal=1;
			alpha=false;
			roundRect=false;
			drawFlags=DTYPE_LENGTH;
		}
	}
}
