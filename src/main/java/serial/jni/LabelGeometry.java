/*
 * Holds fixed vertex data for flat, textured label quads and renders short strings into bitmaps
 * meant to be mapped onto them, plus a set of shared static settings. Each quad array is four
 * corners of x, y, z with z at 0, stored bottom-left, bottom-right, top-left, top-right, which
 * matches unitQuad's texture coordinates corner for corner. toFloatBuffer turns either kind of
 * array into a buffer a renderer can consume. The indexed render methods colour their text from an
 * 18-entry flag table that toggleFlag flips. The remaining statics (mode, index, offset, scale,
 * stroke width and offset, ready) are global values behind setters and getters; setScale and
 * setStrokeWidth map small integer ids to presets and ignore unknown ids.
 */
package serial.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Every member is static, so all callers share one table of geometry and one set of settings; the
 * vertex arrays are built once, in declaration order, when the class initializes.
 */
public class LabelGeometry {
	
	/**
	 * Multiplies only the v coordinate of unitQuad's first corner; at 1.0 that corner keeps v = 1.
	 */
	private static float unitScale		= 1.0f;
	
	/**
	 * Vertical distance per row step in the main grid; odd rows two steps apart sit 0.82 units
	 * apart. The arrays read it once at class initialization, so reassigning it later would not
	 * move any quad already built.
	 */
	private static float rowSpacing 	= 0.41f;
	/**
	 * Subtracted from every main-grid row's bottom edge; for row 11 the bottom is 0.41 * 11 - 0.65
	 * = 3.86.
	 */
	private static float rowOffset 		= 0.65f;
	/**
	 * Added to a row's bottom y to give its top edge, so each main-grid quad is 0.6 tall and
	 * neighbouring odd rows leave a 0.22 gap.
	 */
	private static float quadWidth 		= 0.6f;
	/**
	 * X of the left corners of the left column; the far-left, tall and wide-spacing quads start
	 * 0.1 further out, at -10.5.
	 */
	private static float leftX			= -10.4f;
	/**
	 * X of the right corners; with leftX this makes the left column exactly 1.0 wide.
	 */
	private static float rightX			= -9.4f;
	
	/**
	 * Index i of this array pairs with texture corner i of unitQuad, so the bottom edge here gets
	 * v = 1 and the top edge v = 0. Row 11 spans y 3.86 to 4.46 and x -10.4 to -9.4.
	 */
	public static float leftRow11[] = {
		leftX,		rowSpacing*11f - rowOffset,				0.0f,
		rightX,		rowSpacing*11f - rowOffset, 			0.0f,
		leftX,		rowSpacing*11f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*11f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row 9: 3.69 - 0.65 = 3.04 up to 3.64.
	 */
	public static float leftRow9[] = {
		leftX,		rowSpacing*9f - rowOffset,				0.0f,
		rightX,		rowSpacing*9f - rowOffset, 				0.0f,
		leftX,		rowSpacing*9f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*9f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row 7: 2.87 - 0.65 = 2.22 up to 2.82.
	 */
	public static float leftRow7[] = {
		leftX,		rowSpacing*7f - rowOffset,				0.0f,
		rightX,		rowSpacing*7f - rowOffset, 				0.0f,
		leftX,		rowSpacing*7f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*7f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row 5: 2.05 - 0.65 = 1.40 up to 2.00.
	 */
	public static float leftRow5[] = {
		leftX,		rowSpacing*5f - rowOffset,				0.0f,
		rightX,		rowSpacing*5f - rowOffset, 				0.0f,
		leftX,		rowSpacing*5f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row 3: 1.23 - 0.65 = 0.58 up to 1.18.
	 */
	public static float leftRow3[] = {
		leftX,		rowSpacing*3f - rowOffset,				0.0f,
		rightX,		rowSpacing*3f - rowOffset, 				0.0f,
		leftX,		rowSpacing*3f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*3f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row 1 uses rowSpacing with no multiplier: 0.41 - 0.65 = -0.24, so this quad crosses y = 0
	 * and reaches 0.36.
	 */
	public static float leftRow1[] = {
		leftX,		rowSpacing - rowOffset,				0.0f,
		rightX,		rowSpacing - rowOffset, 				0.0f,
		leftX,		rowSpacing - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Negates only the row term; the offset still subtracts, so it spans -1.06 to -0.46 rather
	 * than mirroring row 1 about zero.
	 */
	public static float leftRowMinus1[] = {
		leftX,		-rowSpacing - rowOffset,				0.0f,
		rightX,		-rowSpacing - rowOffset, 				0.0f,
		leftX,		-rowSpacing - rowOffset + quadWidth,	0.0f,
		rightX,		-rowSpacing - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -3: -1.23 - 0.65 = -1.88 up to -1.28.
	 */
	public static float leftRowMinus3[] = {
		leftX,		rowSpacing*-3f - rowOffset,				0.0f,
		rightX,		rowSpacing*-3f - rowOffset, 				0.0f,
		leftX,		rowSpacing*-3f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*-3f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -5: -2.70 up to -2.10.
	 */
	public static float leftRowMinus5[] = {
		leftX,		rowSpacing*-5f - rowOffset,				0.0f,
		rightX,		rowSpacing*-5f - rowOffset, 				0.0f,
		leftX,		rowSpacing*-5f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*-5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -7: -2.87 - 0.65 = -3.52 up to -2.92.
	 */
	public static float leftRowMinus7[] = {
		leftX,		rowSpacing*-7f - rowOffset,				0.0f,
		rightX,		rowSpacing*-7f - rowOffset, 			0.0f,
		leftX,		rowSpacing*-7f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*-7f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -9: -4.34 up to -3.74.
	 */
	public static float leftRowMinus9[] = {
		leftX,		rowSpacing*-9f - rowOffset,				0.0f,
		rightX,		rowSpacing*-9f - rowOffset, 			0.0f,
		leftX,		rowSpacing*-9f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*-9f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Lowest main-grid row, -4.51 - 0.65 = -5.16 up to -4.56, so the left column covers y -5.16 to
	 * 4.46 overall.
	 */
	public static float leftRowMinus11[] = {
		leftX,		rowSpacing*-11f - rowOffset,				0.0f,
		rightX,		rowSpacing*-11f - rowOffset, 				0.0f,
		leftX,		rowSpacing*-11f - rowOffset + quadWidth,		0.0f,
		rightX,		rowSpacing*-11f - rowOffset + quadWidth,		0.0f
	};
	
	/**
	 * Same y as leftRow11, but the left edge moves out to -10.5 while the right stays at rightX,
	 * giving a width of 1.1 instead of 1.0.
	 */
	public static float farLeftRow11Alt[] = {
		leftX - 0.1f,		rowSpacing*11f - rowOffset,				0.0f,
		rightX,		rowSpacing*11f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*11f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*11f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Far-left quads at the other rows run from -10.5 to the literal -9.3, 0.1 beyond the main
	 * column on each side, so they are 1.2 wide; row 7 keeps y 2.22 to 2.82.
	 */
	public static float farLeftRow7[] = {
		leftX - 0.1f,		rowSpacing*7f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*7f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*7f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*7f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Same y as leftRow3, 0.58 to 1.18, with the wider x span.
	 */
	public static float farLeftRow3[] = {
		leftX - 0.1f,		rowSpacing*3f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*3f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*3f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*3f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Same y as leftRowMinus1, -1.06 to -0.46.
	 */
	public static float farLeftRowMinus1[] = {
		leftX - 0.1f,		-rowSpacing - rowOffset,				0.0f,
		-9.3f,		-rowSpacing - rowOffset, 				0.0f,
		leftX - 0.1f,		-rowSpacing - rowOffset + quadWidth,	0.0f,
		-9.3f,		-rowSpacing - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Same y as leftRowMinus5, -2.70 to -2.10.
	 */
	public static float farLeftRowMinus5[] = {
		leftX - 0.1f,		rowSpacing*-5f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*-5f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*-5f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*-5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Same y as leftRowMinus9, -4.34 to -3.74.
	 */
	public static float farLeftRowMinus9[] = {
		leftX - 0.1f,		rowSpacing*-9f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*-9f - rowOffset, 			0.0f,
		leftX - 0.1f,		rowSpacing*-9f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*-9f - rowOffset + quadWidth,	0.0f
	};
	
	
	///////////////// RIGHT SIDE ///////////////////
	
	public static float rightRow11[] = {
		0.04f,		rowSpacing*11f - rowOffset,				0.0f,
		1.06f,		rowSpacing*11f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*11f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*11f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Right-column quads share the left column's row heights but sit at x 0.04 to 1.06, 1.02 wide;
	 * row 7 spans y 2.22 to 2.82.
	 */
	public static float rightRow7[] = {
		0.04f,		rowSpacing*7f - rowOffset,				0.0f,
		1.06f,		rowSpacing*7f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*7f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*7f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row 3 on the right: y 0.58 to 1.18.
	 */
	public static float rightRow3[] = {
		0.04f,		rowSpacing*3f - rowOffset,				0.0f,
		1.06f,		rowSpacing*3f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*3f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*3f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -1 on the right: y -1.06 to -0.46.
	 */
	public static float rightRowMinus1[] = {
		0.04f,		-rowSpacing - rowOffset,				0.0f,
		1.06f,		-rowSpacing - rowOffset, 				0.0f,
		0.04f,		-rowSpacing - rowOffset + quadWidth,	0.0f,
		1.06f,		-rowSpacing - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -5 on the right: y -2.70 to -2.10.
	 */
	public static float rightRowMinus5[] = {
		0.04f,		rowSpacing*-5f - rowOffset,				0.0f,
		1.06f,		rowSpacing*-5f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*-5f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*-5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -9 on the right: y -4.34 to -3.74.
	 */
	public static float rightRowMinus9[] = {
		0.04f,		rowSpacing*-9f - rowOffset,				0.0f,
		1.06f,		rowSpacing*-9f - rowOffset, 			0.0f,
		0.04f,		rowSpacing*-9f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*-9f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Holds the same values as farLeftRow11Alt and farLeftRow11Wide, but each is a separate array
	 * object, so writing into one leaves the others as they were.
	 */
	public static float farLeftRow11[] = {
		leftX - 0.1f,		rowSpacing*11f - rowOffset,				0.0f,
		rightX,		rowSpacing*11f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*11f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*11f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * A half step: 0.41 * 7.5 = 3.075, minus 0.65 gives 2.425 up to 3.025, which is 0.205 above
	 * row 7 and overlaps it.
	 */
	public static float farLeftRow7Half[] = {
		leftX - 0.1f,		rowSpacing*7.5f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*7.5f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*7.5f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*7.5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Even row 4: 1.64 - 0.65 = 0.99 up to 1.59, between rows 3 and 5.
	 */
	public static float farLeftRow4[] = {
		leftX - 0.1f,		rowSpacing*4f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*4f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*4f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*4f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row 0.5: 0.205 - 0.65 = -0.445 up to 0.155, crossing y = 0.
	 */
	public static float farLeftRow0Half[] = {
		leftX - 0.1f,		rowSpacing*0.5f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*0.5f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*0.5f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*0.5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -3 on the far-left span: y -1.88 to -1.28.
	 */
	public static float farLeftRowMinus3[] = {
		leftX - 0.1f,		rowSpacing*-3f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*-3f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*-3f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*-3f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -6.5: -2.665 - 0.65 = -3.315 up to -2.715.
	 */
	public static float farLeftRowMinus6Half[] = {
		leftX - 0.1f,		rowSpacing*-6.5f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*-6.5f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*-6.5f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*-6.5f - rowOffset + quadWidth,	0.0f
	};
	
	///////////////// RIGHT SIDE ///////////////////
	
	public static float rightRow11Alt[] = {
		0.04f,		rowSpacing*11f - rowOffset,				0.0f,
		1.06f,		rowSpacing*11f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*11f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*11f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Right-column counterpart of farLeftRow7Half, same y 2.425 to 3.025 at x 0.04 to 1.06.
	 */
	public static float rightRow7Half[] = {
		0.04f,		rowSpacing*7.5f - rowOffset,				0.0f,
		1.06f,		rowSpacing*7.5f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*7.5f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*7.5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Right-column row 4: y 0.99 to 1.59.
	 */
	public static float rightRow4[] = {
		0.04f,		rowSpacing*4f - rowOffset,				0.0f,
		1.06f,		rowSpacing*4f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*4f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*4f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Right-column row 0.5: y -0.445 to 0.155.
	 */
	public static float rightRow0Half[] = {
		0.04f,		rowSpacing*0.5f - rowOffset,				0.0f,
		1.06f,		rowSpacing*0.5f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*0.5f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*0.5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Right-column row -3: y -1.88 to -1.28.
	 */
	public static float rightRowMinus3[] = {
		0.04f,		rowSpacing*-3f - rowOffset,				0.0f,
		1.06f,		rowSpacing*-3f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*-3f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*-3f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Right-column row -6.5: y -3.315 to -2.715.
	 */
	public static float rightRowMinus6Half[] = {
		0.04f,		rowSpacing*-6.5f - rowOffset,				0.0f,
		1.06f,		rowSpacing*-6.5f - rowOffset, 				0.0f,
		0.04f,		rowSpacing*-6.5f - rowOffset + quadWidth,	0.0f,
		1.06f,		rowSpacing*-6.5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Row -10: -4.1 - 0.65 = -4.75 up to -4.15, on the 1.2-wide far-left span.
	 */
	public static float farLeftRowMinus10[] = {
		leftX - 0.1f,		rowSpacing*-10f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*-10f - rowOffset, 			0.0f,
		leftX - 0.1f,		rowSpacing*-10f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*-10f - rowOffset + quadWidth,	0.0f
	};
	
	// texture coordinates (u, v) for the four quad corners
	public static float unitQuad[] = {
		0.0f,					1.0f*unitScale,
		1.0f,					1.0f,
		0.0f,					0.0f,
		1.0f,					0.0f
	};
	
	/**
	 * Same values as farLeftRow11, 1.1 wide, in its own array object.
	 */
	public static float farLeftRow11Wide[] = {
		leftX - 0.1f,		rowSpacing*11f - rowOffset,				0.0f,
		rightX,		rowSpacing*11f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*11f - rowOffset + quadWidth,	0.0f,
		rightX,		rowSpacing*11f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Same values as farLeftRow7.
	 */
	public static float farLeftRow7Alt[] = {
		leftX - 0.1f,		rowSpacing*7f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*7f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*7f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*7f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Same values as farLeftRow3.
	 */
	public static float farLeftRow3Alt[] = {
		leftX - 0.1f,		rowSpacing*3f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*3f - rowOffset, 				0.0f,
		leftX - 0.1f,		rowSpacing*3f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*3f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Written as rowSpacing * -1f instead of -rowSpacing; in float arithmetic both give exactly
	 * -0.41, so y is -1.06 to -0.46 as in farLeftRowMinus1.
	 */
	public static float farLeftRowMinus1Alt[] = {
		leftX - 0.1f,		rowSpacing*-1f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*-1f - rowOffset, 			0.0f,
		leftX - 0.1f,		rowSpacing*-1f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*-1f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Same values as farLeftRowMinus5.
	 */
	public static float farLeftRowMinus5Alt[] = {
		leftX - 0.1f,		rowSpacing*-5f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*-5f - rowOffset, 			0.0f,
		leftX - 0.1f,		rowSpacing*-5f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*-5f - rowOffset + quadWidth,	0.0f
	};
	
	/**
	 * Same values as farLeftRowMinus9.
	 */
	public static float farLeftRowMinus9Alt[] = {
		leftX - 0.1f,		rowSpacing*-9f - rowOffset,				0.0f,
		-9.3f,		rowSpacing*-9f - rowOffset, 			0.0f,
		leftX - 0.1f,		rowSpacing*-9f - rowOffset + quadWidth,	0.0f,
		-9.3f,		rowSpacing*-9f - rowOffset + quadWidth,	0.0f
	};
	
	////////////// TALL GRID ///////////
	
	private static float tallRowSpacing 	= 0.28f;
	/**
	 * Tall-grid quad height. With tall rows at 0.28 per step, odd rows two steps apart are 0.56
	 * apart, leaving a 0.31 gap between quads.
	 */
	private static float tallQuadWidth 		= 0.25f;
	/**
	 * Subtracted from each tall row's bottom edge; row 1 starts at 0.28 - 0.18 = 0.10.
	 */
	private static float tallRowOffset 		= 0.18f;
	
	/**
	 * Tall-grid quads span x -10.5 to -9.5, both ends shifted 0.1 left of the main column, still
	 * 1.0 wide; row 17 runs from 4.76 - 0.18 = 4.58 to 4.83.
	 */
	public static float tallLeftRow17[] = {
		leftX - 0.1f,		tallRowSpacing*17f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*17f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*17f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*17f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 15: 4.20 - 0.18 = 4.02 up to 4.27.
	 */
	public static float tallLeftRow15[] = {
		leftX - 0.1f,		tallRowSpacing*15f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*15f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*15f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*15f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 13: 3.64 - 0.18 = 3.46 up to 3.71.
	 */
	public static float tallLeftRow13[] = {
		leftX - 0.1f,		tallRowSpacing*13f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*13f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*13f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*13f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 11: 2.90 up to 3.15.
	 */
	public static float tallLeftRow11[] = {
		leftX - 0.1f,		tallRowSpacing*11f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*11f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*11f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*11f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 9: 2.34 up to 2.59.
	 */
	public static float tallLeftRow9[] = {
		leftX - 0.1f,		tallRowSpacing*9f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*9f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*9f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*9f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 7: 1.78 up to 2.03.
	 */
	public static float tallLeftRow7[] = {
		leftX - 0.1f,		tallRowSpacing*7f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*7f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*7f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*7f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 5: 1.22 up to 1.47.
	 */
	public static float tallLeftRow5[] = {
		leftX - 0.1f,		tallRowSpacing*5f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*5f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*5f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*5f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 3: 0.66 up to 0.91.
	 */
	public static float tallLeftRow3[] = {
		leftX - 0.1f,		tallRowSpacing*3f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*3f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*3f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*3f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 1 uses the spacing unmultiplied: 0.10 up to 0.35.
	 */
	public static float tallLeftRow1[] = {
		leftX - 0.1f,		tallRowSpacing - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -1: -0.28 - 0.18 = -0.46 up to -0.21.
	 */
	public static float tallLeftRowMinus1[] = {
		leftX - 0.1f,		-tallRowSpacing - tallRowOffset,				0.0f,
		rightX - 0.1f,		-tallRowSpacing - tallRowOffset, 				0.0f,
		leftX - 0.1f,		-tallRowSpacing - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		-tallRowSpacing - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -3: -1.02 up to -0.77.
	 */
	public static float tallLeftRowMinus3[] = {
		leftX - 0.1f,		tallRowSpacing*-3f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*-3f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*-3f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*-3f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -5: -1.58 up to -1.33.
	 */
	public static float tallLeftRowMinus5[] = {
		leftX - 0.1f,		tallRowSpacing*-5f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*-5f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*-5f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*-5f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -7: -2.14 up to -1.89.
	 */
	public static float tallLeftRowMinus7[] = {
		leftX - 0.1f,		tallRowSpacing*-7f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*-7f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*-7f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*-7f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -9: -2.70 up to -2.45.
	 */
	public static float tallLeftRowMinus9[] = {
		leftX - 0.1f,		tallRowSpacing*-9f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*-9f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*-9f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*-9f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -11: -3.26 up to -3.01.
	 */
	public static float tallLeftRowMinus11[] = {
		leftX - 0.1f,		tallRowSpacing*-11f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*-11f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*-11f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*-11f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -13: -3.82 up to -3.57.
	 */
	public static float tallLeftRowMinus13[] = {
		leftX - 0.1f,		tallRowSpacing*-13f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*-13f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*-13f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*-13f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -15: -4.38 up to -4.13.
	 */
	public static float tallLeftRowMinus15[] = {
		leftX - 0.1f,		tallRowSpacing*-15f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*-15f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*-15f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*-15f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Bottom of the eighteen tall rows, -4.94 up to -4.69, so the tall grid covers y -4.94 to
	 * 4.83.
	 */
	public static float tallLeftRowMinus17[] = {
		leftX - 0.1f,		tallRowSpacing*-17f - tallRowOffset,				0.0f,
		rightX - 0.1f,		tallRowSpacing*-17f - tallRowOffset, 				0.0f,
		leftX - 0.1f,		tallRowSpacing*-17f - tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		tallRowSpacing*-17f - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * One large quad: x runs from -10.4 to -9.4 + 2 = -7.4, 3.0 wide. The bottom subtracts the
	 * offset twice, 3.69 - 1.30 = 2.39, and the top adds quadWidth plus 2, reaching 4.99, 2.6
	 * tall. The corner order matches unitQuad, so one texture stretches across it.
	 */
	public static float unitGeometry[] = {

    		leftX, rowSpacing*9f - (2*rowOffset), 0.0f,
    		rightX + 2, rowSpacing*9f - (2*rowOffset), 0.0f,
    		leftX,rowSpacing*9f - (2*rowOffset) + quadWidth + 2, 0.0f,
    		rightX + 2,rowSpacing*9f - (2*rowOffset) + quadWidth + 2, 0.0f
		};
	
	//0.325 spacing
	private static float wideRowSpacing 	= 0.325f;
	
	/**
	 * Wide-spacing rows step 0.325 per unit but borrow the tall grid's 0.18 offset and 0.25
	 * height, on even row numbers; row 14 spans 4.55 - 0.18 = 4.37 to 4.62 at x -10.5 to -9.5.
	 */
	public static float wideRow14[] = {
		leftX - 0.1f,		wideRowSpacing*14f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*14f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*14f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*14f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 12: 3.90 - 0.18 = 3.72 up to 3.97.
	 */
	public static float wideRow12[] = {
		leftX - 0.1f,		wideRowSpacing*12f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*12f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*12f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*12f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 10: 3.07 up to 3.32.
	 */
	public static float wideRow10[] = {
		leftX - 0.1f,		wideRowSpacing*10f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*10f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*10f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*10f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 8: 2.42 up to 2.67.
	 */
	public static float wideRow8[] = {
		leftX - 0.1f,		wideRowSpacing*8f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*8f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*8f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*8f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 6: 1.77 up to 2.02.
	 */
	public static float wideRow6[] = {
		leftX - 0.1f,		wideRowSpacing*6f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*6f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*6f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*6f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 4: 1.12 up to 1.37.
	 */
	public static float wideRow4[] = {
		leftX - 0.1f,		wideRowSpacing*4f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*4f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*4f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*4f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row 2: 0.47 up to 0.72.
	 */
	public static float wideRow2[] = {
		leftX - 0.1f,		wideRowSpacing*2f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*2f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*2f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*2f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Multiplying by zero leaves only the offset: -0.18 up to 0.07.
	 */
	public static float wideRow0[] = {
		leftX - 0.1f,		wideRowSpacing*0f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*0f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*0f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*0f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -2: -0.83 up to -0.58.
	 */
	public static float wideRowMinus2[] = {
		leftX - 0.1f,		wideRowSpacing*-2f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*-2f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*-2f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*-2f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -4: -1.48 up to -1.23.
	 */
	public static float wideRowMinus4[] = {
		leftX - 0.1f,		wideRowSpacing*-4f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*-4f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*-4f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*-4f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -6: -2.13 up to -1.88.
	 */
	public static float wideRowMinus6[] = {
		leftX - 0.1f,		wideRowSpacing*-6f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*-6f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*-6f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*-6f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -8: -2.78 up to -2.53.
	 */
	public static float wideRowMinus8[] = {
		leftX - 0.1f,		wideRowSpacing*-8f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*-8f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*-8f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*-8f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -10: -3.43 up to -3.18.
	 */
	public static float wideRowMinus10[] = {
		leftX - 0.1f,		wideRowSpacing*-10f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*-10f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*-10f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*-10f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Row -12: -4.08 up to -3.83.
	 */
	public static float wideRowMinus12[] = {
		leftX - 0.1f,		wideRowSpacing*-12f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*-12f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*-12f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*-12f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	/**
	 * Bottom of the fifteen wide-spacing rows, -4.55 - 0.18 = -4.73 up to -4.48.
	 */
	public static float wideRowMinus14[] = {
		leftX - 0.1f,		wideRowSpacing*-14f 	- tallRowOffset,				0.0f,
		rightX - 0.1f,		wideRowSpacing*-14f 	- tallRowOffset, 				0.0f,
		leftX - 0.1f,		wideRowSpacing*-14f 	- tallRowOffset + tallQuadWidth,	0.0f,
		rightX - 0.1f,		wideRowSpacing*-14f  - tallRowOffset + tallQuadWidth,	0.0f
	};
	
	//////////////// STROKE WIDTH OBJECTS ////////////////
	
	private static final float strokeWidthTiny		= 0.0028000001f;
	/**
	 * Chosen by setScale(5), twice the value setScale(4) selects.
	 */
	private static final float strokeWidthFine		= 0.0056000003f;
	/**
	 * Initial value of scale; equal to strokeWidthMedium, so setScale(2) on a fresh state changes
	 * nothing.
	 */
	private static final float strokeWidthSmall		= 0.014f;
	/**
	 * Chosen by setScale(1).
	 */
	private static final float strokeWidthThin		= 0.007f;
	/**
	 * Chosen by setScale(2).
	 */
	private static final float strokeWidthMedium	= 0.014f;
	/**
	 * Chosen by setScale(3), the largest preset.
	 */
	private static final float strokeWidthLarge		= 0.028f;
	
	///// STROKE WIDTH STARTING VALUE
	
	private static float strokeWidthBase			= 0.0005600001f;
		
	/**
	 * Draws the text in bold-italic monospace green at size 24 into a new 48x48 ARGB_8888 bitmap,
	 * starting 2 px from the left. It takes no index and never reads the flag table. Glyphs past x
	 * = 48 are cut off, and each call returns a new bitmap.
	 */
	public static Bitmap renderLabel(String text) {
		 Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(bitmap);
		 // Colour 0 has zero alpha, so no opaque background is painted and only the glyphs carry
		 // colour.
		 canvas.drawColor(0);
		 Paint paint = new Paint();
		 Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
		 paint.setAntiAlias(true);
		 paint.setColor(Color.GREEN);
		 paint.setTypeface(tf);
		 paint.setTextSize(24);
		 // The y argument is the text baseline, not the top; at size 24 this leaves 13 rows below
		 // it for descenders.
		 canvas.drawText(text, 2.0f, 35.0f, paint);
		 return bitmap;
	 }	
	
	 /**
	  * Same layout at size 30 in a 64x64 ARGB_4444 bitmap, where each channel has 4 bits and
	  * colours are quantized; the text colour depends on flags[index].
	  */
	 public static Bitmap renderLabelSmall(String text, int index) {
		 Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_4444);
		 Canvas canvas = new Canvas(bitmap);
		 canvas.drawColor(0);
		 Paint paint = new Paint();
		 Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		 paint.setAntiAlias(true);
		 // This index is the parameter, which shadows the static index field; it must lie in 0 to
		 // 17 or the array access throws ArrayIndexOutOfBoundsException.
		 if (flags[index]) {
			 // A set flag draws in opaque (144, 206, 245); a cleared one draws in green, which
			 // every entry starts as.
			 paint.setColor(Color.argb(255,144,206,245));
		 } else {
			 paint.setColor(Color.GREEN);
		 }
		 paint.setTypeface(tf);
		 paint.setTextSize(30);
		 canvas.drawText(text, 2.0f, 35.0f, paint);
		 return bitmap;
	 }
	 
	 /**
	  * Same as renderLabelSmall but at size 40; the baseline stays at 35, so the larger glyphs get
	  * no extra headroom and fewer characters fit across 64 pixels.
	  */
	 public static Bitmap renderLabelLarge(String text, int index) {
		 Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_4444);
		 Canvas canvas = new Canvas(bitmap);
		 canvas.drawColor(0);
		 Paint paint = new Paint();
		 Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		 paint.setAntiAlias(true);
		 if (flags[index]) {
			 paint.setColor(Color.argb(255,144,206,245));
		 } else {
			 paint.setColor(Color.GREEN);
		 }
		 
		 paint.setTypeface(tf);
		 paint.setTextSize(40);
		 canvas.drawText(text, 2.0f, 35.0f, paint);
		 return bitmap;
	 }
	 
	 /**
	  * A 160x160 bitmap at size 27 with the same 2, 35 text origin, so the text sits in the
	  * top-left corner and the rest of the bitmap has no text in it.
	  */
	 public static Bitmap renderLabelWide(String text, int index) {
		 Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_4444);
		 Canvas canvas = new Canvas(bitmap);
		 canvas.drawColor(0);
		 Paint paint = new Paint();
		 Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		 paint.setAntiAlias(true);
		 if (flags[index]) {
			 paint.setColor(Color.argb(255,144,206,245));
		 } else {
			 paint.setColor(Color.GREEN);
		 }
		 
		 paint.setTypeface(tf);
		 paint.setTextSize(27);
		 canvas.drawText(text, 2.0f, 35.0f, paint);
		 return bitmap;
	 }
	 
	 /**
	  * Copies the array into a newly allocated direct buffer, 4 bytes per float in the platform's
	  * native byte order, the form OpenGL ES vertex calls read; a 12-float quad becomes 48 bytes.
	  * A null array throws NullPointerException.
	  */
	 public static FloatBuffer toFloatBuffer(float [] f) {
		    ByteBuffer b = ByteBuffer.allocateDirect(f.length * 4);
		    b.order(ByteOrder.nativeOrder());
		    FloatBuffer result = b.asFloatBuffer();
		    result.put(f);
		    // put leaves the position at the end; rewinding to 0 lets the consumer read from the
		    // first float instead of finding nothing remaining.
		    result.position(0);
		    return result;
	}
	 
	 /**
	  * Per-label highlight state, all false at start; only toggleFlag writes it and only the three
	  * indexed render methods read it.
	  */
	 private static boolean flags[] = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
		
	 /**
	  * Two calls with the same i restore the entry, and an i outside 0 to 17 throws
	  * ArrayIndexOutOfBoundsException. Bitmaps already rendered keep their colour; a label shows
	  * the change only when it is rendered again.
	  */
	 public static void toggleFlag(int i) {
		 flags[i] = !flags[i];
	 }
	 
	 /**
	  * Starts at 1; setMode stores any int unchecked, and the range check happens only in getMode.
	  */
	 private static int mode						= 0x1;
	 /**
	  * Base unit for every stroke preset: the width presets are 1, 2, 4 and 0.5 times it, and the
	  * offset presets repeat the same four multiples.
	  */
	 private static final float presetWidthOne		= 0.0005600001f;
	 private static final float presetWidthTwo		= 0.0005600001f * 2.0f;
	 private static final float presetWidthFour		= 0.0005600001f * 4.0f;
	 private static final float presetWidthHalf		= 0.0005600001f * 0.5f;
	 private static final float presetOffsetOne		= 0.0005600001f;
	 private static final float presetOffsetTwo		= 0.0005600001f * 2.0f;
	 private static final float presetOffsetFour	= 0.0005600001f * 4.0f;
	 private static final float presetOffsetHalf	= 0.0005600001f * 0.5f;
	 /**
	  * Stored for callers and returned unchanged; the render methods take their own index
	  * parameter and never read this field.
	  */
	 private static int index						= 0;
	 private static int offset						= 0;
	 /**
	  * Holds strokeWidthSmall, 0.014, until setScale picks another known id.
	  */
	 private static float scale						= strokeWidthSmall;
	 /**
	  * Only setReady writes it, and only with true, so once set it stays true.
	  */
	 private static boolean ready					= false;		
	
	 /**
	  * Width and offset start at the 1x presets, the same pair setStrokeWidth(1) selects.
	  */
	 private static float strokeWidth				= presetWidthOne;
	 private static float strokeOffset				= presetOffsetOne;
	 
	 public static void setReady() {
		 ready = true;
	 }
	 
	 public static boolean isReady() {
		 return ready;
	 }
	 
	 public static void setMode(int value) {
		 mode = value;
	 }
	 
	 // out-of-range modes fall back to 1
	 public static int getMode() {
		 // The clamp writes back into the field, so after setMode(12) this returns 1 and later
		 // calls keep returning 1 without another setMode; values 0 through 11 pass unchanged.
		 if (mode > 11) mode = 0x1;
		 if (mode < 0) mode = 0x1;
		 return mode;
	 }
	 
	 public static void setIndex(int value) {
		 index = value;
	 }
	 
	 public static int getIndex() {
		 return index;
	 }
	 
	 public static void setOffset(int value) {
		 offset = value;
	 }
	 
	 public static int getOffset() {
		 return offset;
	 }
	 
	 /**
	  * Maps ids to stroke constants: 1 gives 0.007, 2 gives 0.014, 3 gives 0.028, 4 gives 0.0028
	  * and 5 gives 0.0056. Any other id leaves scale as it was, so setScale(9) does not reset it.
	  */
	 public static void setScale(int id) {
		 switch(id) {
		 case 0x1:
			 scale = strokeWidthThin;
			 break;
		 case 0x2:
			 scale = strokeWidthMedium;
			 break;
		 case 0x3:
			 scale = strokeWidthLarge;
			 break;
		 case 0x4:
			 scale = strokeWidthTiny;
			 break;
		 case 0x5:
			 scale = strokeWidthFine;
			 break;
		 default:
			 break;
		 }
	 }
	 
	 public static float getScale() {
		 return scale;
	 }
	 
	 /**
	  * Sets width and offset together as multiples of 0.00056. Ids 1 to 4 keep the offset equal to
	  * the width (1x, 2x, 4x, 0.5x), while 5 and 6 give an offset of half the width (2x with 1x,
	  * 4x with 2x); id 6 yields width 0.00224 and offset 0.00112. Unknown ids change neither
	  * value.
	  */
	 public static void setStrokeWidth(int id) {
		 switch(id) {
		 case 0x1:
			 strokeWidth = presetWidthOne;
			 strokeOffset= presetOffsetOne;
			 break;
		 case 0x2:
			 strokeWidth = presetWidthTwo;
			 strokeOffset= presetOffsetTwo;
			 break;
		 case 0x3:
			 strokeWidth = presetWidthFour;
			 strokeOffset= presetOffsetFour;
			 break;
		 case 0x4:
			 strokeWidth = presetWidthHalf;
			 strokeOffset= presetOffsetHalf;
			 break;
		 case 0x5:
			 strokeWidth = presetWidthTwo;
			 strokeOffset= presetOffsetOne;
			 break;
		 case 0x6:
			 strokeWidth = presetWidthFour;
			 strokeOffset= presetOffsetTwo;
			 break;
		 default:
			 break;
		 }
	 }
	 
	 /**
	  * The width and getStrokeOffset's value change only together, through setStrokeWidth, so
	  * reading both after one call gives a matching pair.
	  */
	 public static float getStrokeWidth() {
		 return strokeWidth;
	 }
	 
	 public static float getStrokeOffset() {
		 return strokeOffset;
	 }
	 
}
