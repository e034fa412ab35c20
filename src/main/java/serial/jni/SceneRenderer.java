/*
 * Draws three scrolling sample traces with OpenGL ES 1.0 as a GLSurfaceView renderer, fed from a
 * shared queue of shorts. While running, each frame pulls eighteen samples through drainPending
 * into leadBuffer. updateWaveVertices turns them into the y values of three seven-point line
 * strips, and after a five-frame warm-up drawArrow and then drawWave paint a blanking quad and the
 * new segment at x cursors that step right and wrap. The screen is cleared only when needsRebuild
 * is set, and then the three side labels are redrawn as textures; every thirtieth frame the
 * LabelGeometry settings are polled, and any change requests a rebuild. onSurfaceChanged must run
 * before drawing, since it sets aspectScale, the projection and the vendor flags that bracket each
 * frame.
 */
package serial.jni;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.Log;

import com.example.gltest.GLJNILIB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {
	
	private GLJNILIB jniLib;
	/**
	 * Set true only when the GL vendor is Imagination Technologies.
	 */
	private Boolean preserveAttribFlag = false;
	private int surfaceWidth;
	private int surfaceHeight;
	private boolean isQualcomm;
	/**
	 * When true, the next running frame clears the screen, resets both x cursors and redraws the
	 * labels; it starts true so the first frame does this.
	 */
	private Boolean needsRebuild = true;

	/**
	 * Multiplies every sample's height; derived from the surface size in onSurfaceChanged.
	 */
	private float aspectScale;
	/**
	 * x centre of the next wave segment; scrollX is the same for the blanking quad.
	 */
	private float leadX;
	private float scrollX;
	/**
	 * Running frames since the last surface change; drawing starts once it passes 5.
	 */
	private int drawStage;

	private int leadCount = LabelGeometry.getIndex();
	/**
	 * scale reaches the vertex x coordinates only through updateGeometry, which runs when it
	 * differs from targetScale; scaleX and scaleY are overwritten directly when the poll sees a
	 * change.
	 */
	private float scale = LabelGeometry.getScale();
	private float targetScale = LabelGeometry.getScale();
	private float scaleX = LabelGeometry.getStrokeWidth();
	private float targetScaleX = LabelGeometry.getStrokeWidth();
	private float scaleY = LabelGeometry.getStrokeOffset();
	private float targetScaleY = LabelGeometry.getStrokeOffset();

	/**
	 * Subtracted from every y, so it raises each trace by 0.55.
	 */
	private final float baseOffset = -0.55f;
	/**
	 * Six groups of three samples, interleaved by lead at index segment * 3 + lead, so lead 0 sits
	 * at 0, 3, ..., 15.
	 */
	private short[] leadBuffer = new short[18];
	/**
	 * Last sample of each lead from the previous batch, used as the first point of each strip so
	 * consecutive segments join.
	 */
	private short[] headBuffer = { 0, 0, 0 };
	private float[] labelVertices = { -10.5f, 6.0f, -9.0f, 6.0f, -9.0f, -6.0f,
			-10.5f, 6.0f, -9.0f, -6.0f, -10.5f, -6.0f };
	/**
	 * Quad 12 * scale wide and 12 tall as two triangles; the x values use scale at construction
	 * and are rewritten by updateGeometry.
	 */
	private float[] arrowVertices = { -6.0f * scale, 6.0f, 6.0f * scale, 6.0f,
			6.0f * scale, -6.0f, -6.0f * scale, 6.0f, 6.0f * scale, -6.0f,
			-6.0f * scale, -6.0f };
	// Three line strips of seven (x, y) points each
	private float[] waveVertices = { -3.0f * scale, 0, -2.0f * scale, 0,
			-1.0f * scale, 0, 0, 0, 1.0f * scale, 0, 2.0f * scale, 0,
			3.0f * scale, 0, -3.0f * scale, 0, -2.0f * scale, 0,
			-1.0f * scale, 0, 0, 0, 1.0f * scale, 0, 2.0f * scale, 0,
			3.0f * scale, 0, -3.0f * scale, 0, -2.0f * scale, 0,
			-1.0f * scale, 0, 0, 0, 1.0f * scale, 0, 2.0f * scale, 0,
			3.0f * scale, 0 };

	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	/**
	 * One texture name, deleted and regenerated on every drawTexturedQuad call.
	 */
	private int[] textureIds = new int[1];
	private String[] labels = { "X", "Y", "Z" };

	private final float spacing = 0.4f;
	/**
	 * Used only for strip offsets in drawWave: 1 * 5 + 2 = 7 and 2 * 5 + 4 = 14, the first vertex
	 * of strips two and three.
	 */
	private final int levelCount = 5;

	private int mode = 0;
	/**
	 * Volatile so a queue swapped in from another thread is seen on the next read; null makes
	 * drainPending stop.
	 */
	private volatile ConcurrentLinkedQueue<Short> pendingSamples;
	private volatile boolean running;
	private int frameCounter = 0;
	private boolean ready = false;

	private float colorR = 1.0f;
	private float colorG = 1.0f;
	private float colorB = 0.2f;
	private float colorA = 1.0f;
	private boolean qcomBufferEnabled;

	// Fills six groups of three samples (one per lead) from the pending queue
	private void drainPending() {
	    int segment = 0;
	    // While the queue is empty but not null, the loop repeats without advancing, so it waits
	    // until samples arrive or running turns false.
	    while (segment < 6 && running) {
	        ConcurrentLinkedQueue<Short> queue = pendingSamples;
	        if (queue == null || queue.isEmpty()) {
	            if (pendingSamples == null) break;
	            continue;
	        }
	        for (int slot = 0; slot < 3; slot++) {
	            if (!running) break;
	            Short value = pendingSamples.poll();
	            if (value != null) {
	                leadBuffer[segment * 3 + slot] = value;
	            } else if (slot > 0) {
	                slot--;
	            }
	        }
	        segment++;
	    }
	}

	/**
	 * Uploads the label bitmap as a fresh texture and draws it on a four-vertex triangle strip,
	 * reading vertices as x, y, z triples at depth -5.1.
	 */
	public void drawTexturedQuad(GL10 gl, float[] vertices, String text,
			int labelIndex) {

		Bitmap bitmap = LabelGeometry.renderLabelLarge(text, labelIndex);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDeleteTextures(1, textureIds, 0);
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);

		gl.glLoadIdentity();

		ByteBuffer vertexByteBuffer = ByteBuffer
				.allocateDirect(vertices.length * 4);
		vertexByteBuffer.order(ByteOrder.nativeOrder());

		vertexBuffer = vertexByteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		ByteBuffer texByteBuffer = ByteBuffer
				.allocateDirect(LabelGeometry.unitQuad.length * 4);
		texByteBuffer.order(ByteOrder.nativeOrder());
		texCoordBuffer = texByteBuffer.asFloatBuffer();
		texCoordBuffer.put(LabelGeometry.unitQuad);
		texCoordBuffer.position(0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTranslatef(0.0f , 0.0f, -5.1f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		// glFinish ensures drawing has completed before the bitmap is recycled.
		gl.glFinish();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		if (running) {
			// The start call runs only on the Adreno renderers that set qcomBufferEnabled;
			// setEndQcom below closes it under the same flag.
			if (isQualcomm) {
				if (qcomBufferEnabled)
					GLJNILIB.setStartQcom(0, 0, surfaceWidth, surfaceHeight);
			}
			if (needsRebuild) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

				Log.e("LeadChange", "<->" + leadCount);

				// The cursors restart here on each rebuild, so scrollX begins at -8.6 rather than
				// the -10.5 set in onSurfaceChanged.
				leadX = -9.0f;
				scrollX = -8.6f;

				drawTexturedQuad(gl, LabelGeometry.leftRow9, labels[0], 1);
				drawTexturedQuad(gl, LabelGeometry.leftRow1, labels[1], 5);
				drawTexturedQuad(gl, LabelGeometry.leftRowMinus7, labels[2], 9);

				needsRebuild = false;
			}

			updateWaveVertices();
			
			// Frames 1 to 5 draw nothing; frame 5 posts MSG_FRAME_READY once to GLViewNew.msg if
			// that handler exists.
			if(drawStage > 5){
				drawArrow(gl);
				drawWave(gl);
			} else {
				if(drawStage == 5){
					Log.e("MyRenderer", ""+drawStage);
					Handler handler = GLViewNew.msg;
					if (handler != null) {
						handler.obtainMessage(MSG_FRAME_READY).sendToTarget();
					}
				}
			}

			if (qcomBufferEnabled)
				GLJNILIB.setEndQcom();

			// Settings are polled every 30 frames; scaleX and scaleY apply at once, while a new
			// scale waits for updateGeometry.
			if (++frameCounter == 30) {
				int newLeadCount = LabelGeometry.getIndex();
				float newScale = LabelGeometry.getScale();
				float newStrokeWidth = LabelGeometry.getStrokeWidth();
				float newStrokeOffset = LabelGeometry.getStrokeOffset();
				boolean newReady = LabelGeometry.isReady();
				int newMode = LabelGeometry.getMode();

				if (((leadCount != newLeadCount) || (targetScale != newScale)
						|| (targetScaleX != newStrokeWidth)
						|| (targetScaleY != newStrokeOffset)
						|| (ready != newReady) || (mode != newMode))) {
					needsRebuild = true;
					targetScaleX = newStrokeWidth;
					scaleX = newStrokeWidth;
					targetScaleY = newStrokeOffset;
					scaleY = newStrokeOffset;
					targetScale = newScale;
					ready = newReady;
					mode = newMode;
				}
				// leadCount is updated even when nothing else changed.
				leadCount = newLeadCount;
				frameCounter = 0;
			}
		}
	}

	/**
	 * Writes only y coordinates (odd indices); x stays as updateGeometry set it. Strip one is
	 * offset by 2.8 + 0.55 = 3.35, so a sample of 100 with scaleX 0.01 and aspectScale 1 lands at
	 * 4.35; strip two is offset by 0.15 and strip three by -3.05.
	 */
	public void updateWaveVertices() {

		if (running) {
			drainPending();
			drawStage++;

		}

		// Each strip starts at the last sample of the previous batch
		waveVertices[1] = (headBuffer[0] * scaleX * aspectScale)
				+ 2.8f - baseOffset;
		waveVertices[3] = (leadBuffer[0] * scaleX * aspectScale)
				+ 2.8f - baseOffset;
		waveVertices[5] = (leadBuffer[3] * scaleX * aspectScale)
				+ 2.8f - baseOffset;
		waveVertices[7] = (leadBuffer[6] * scaleX * aspectScale)
				+ 2.8f - baseOffset;
		waveVertices[9] = (leadBuffer[9] * scaleX * aspectScale)
				+ 2.8f - baseOffset;
		waveVertices[11] = (leadBuffer[12] * scaleX * aspectScale)
				+ 2.8f - baseOffset;
		waveVertices[13] = (leadBuffer[15] * scaleX * aspectScale)
				+ 2.8f - baseOffset;

		// Strips two and three scale by scaleY, while strip one uses scaleX.
		waveVertices[15] = (headBuffer[1] * scaleY * aspectScale)- spacing- baseOffset;
		waveVertices[17] = (leadBuffer[1] * scaleY * aspectScale)- spacing- baseOffset;
		waveVertices[19] = (leadBuffer[4] * scaleY * aspectScale)- spacing- baseOffset;
		waveVertices[21] = (leadBuffer[7] * scaleY * aspectScale)- spacing- baseOffset;
		waveVertices[23] = (leadBuffer[10] * scaleY * aspectScale)- spacing- baseOffset;
		waveVertices[25] = (leadBuffer[13] * scaleY * aspectScale)- spacing- baseOffset;
		waveVertices[27] = (leadBuffer[16] * scaleY * aspectScale)- spacing- baseOffset;

		waveVertices[29] = (headBuffer[2] * scaleY * aspectScale)- 9 * spacing- baseOffset;
		waveVertices[31] = (leadBuffer[2] * scaleY * aspectScale)- 9 * spacing- baseOffset;
		waveVertices[33] = (leadBuffer[5] * scaleY * aspectScale)- 9 * spacing- baseOffset;
		waveVertices[35] = (leadBuffer[8] * scaleY * aspectScale)- 9 * spacing- baseOffset;
		waveVertices[37] = (leadBuffer[11] * scaleY * aspectScale)- 9 * spacing- baseOffset;
		waveVertices[39] = (leadBuffer[14] * scaleY * aspectScale)- 9 * spacing- baseOffset;
		waveVertices[41] = (leadBuffer[17] * scaleY * aspectScale)- 9 * spacing- baseOffset;

		// Saves the last sample of each lead before the next batch overwrites leadBuffer.
		headBuffer[0] = leadBuffer[15];
		headBuffer[1] = leadBuffer[16];
		headBuffer[2] = leadBuffer[17];

		if (targetScale != scale) {
			this.updateGeometry();
		}
	}
	
	public void setColor(float r, float g, float b, float a) {
		colorR = r;
		colorG = g;
		colorB = b;
		colorA = a;
	}

	/**
	 * A segment spans 6 * scale in x, the same as the cursor step, so successive segments abut;
	 * with scale 0.5 the cursor goes -9, -6, ..., 9, then 12 reaches 10.12 and it wraps to -9.
	 */
	public void drawWave(GL10 gl) {
		gl.glLoadIdentity();

		gl.glTranslatef(leadX , 0.0f, -5.0f);
		gl.glRotatef(0, 1.0f, 0.0f, 0.0f);

		gl.glColor4f(colorR, colorG, colorB, colorA);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0,
				LabelGeometry.toFloatBuffer(waveVertices));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 1 * levelCount+2, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 2 * levelCount+4, 7);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glFinish();

		// At depth -5 the frustum shows x from -10.25 to 10.25, so 10.12 wraps just inside the
		// right edge.
		leadX += scale * 6.0f;
		if (leadX >= 10.12f) {
			leadX = -9.0f;
		}

	}

	/**
	 * Draws the rectangle from labelVertices, shifted by -10.5 in x, in the clear colour.
	 */
	public void drawLabel(GL10 gl) {
		gl.glLoadIdentity();

		gl.glTranslatef(-10.5f, 0.0f, -5.0f);
		gl.glRotatef(0, 1.0f, 0.0f, 0.0f);

		gl.glColor4f(0.0f, 0.0f, 0.0f, 0.0f);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0,
				LabelGeometry.toFloatBuffer(labelVertices));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glFinish();
	}

	/**
	 * Paints a 12 * scale wide quad in the clear colour at scrollX; the screen is not cleared each
	 * frame, so this blanks old trace around and ahead of the segment drawWave adds next.
	 */
	public void drawArrow(GL10 gl) {
		gl.glLoadIdentity();

		gl.glTranslatef(scrollX, 0.0f, -5.0f);
		gl.glRotatef(0, 1.0f, 0.0f, 0.0f);

		gl.glColor4f(0.0f, 0.0f, 0.0f, 0.0f);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0,
				LabelGeometry.toFloatBuffer(arrowVertices));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glFinish();

		scrollX += scale * 6.0f;
		if (scrollX >= 10.12f) {
			scrollX = -9.0f;
		}

	}

	/**
	 * Reapplies GL state, picks per-vendor flags, derives aspectScale, resets the cursors and
	 * projection, and restarts the warm-up count.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		this.applyGlDefaults(gl);

		String vendor = gl.glGetString(GL10.GL_VENDOR);

		// Renderers in neither list below leave qcomBufferEnabled as it was.
		if (vendor.equals("Qualcomm")) {
			isQualcomm = true;
			String gpurenderer = gl.glGetString(GL10.GL_RENDERER);
			if (gpurenderer.equals("Adreno (TM) 305")
					|| gpurenderer.equals("Adreno (TM) 306")
					|| gpurenderer.equals("Adreno (TM) 320")
					|| gpurenderer.equals("Adreno (TM) 330")
					|| gpurenderer.equals("Adreno (TM) 302")
					|| gpurenderer.equals("Adreno (TM) 304")
					|| gpurenderer.equals("Adreno (TM) 308")) {
				qcomBufferEnabled = true;

			} else if (gpurenderer.equals("Adreno (TM) 405")
					|| gpurenderer.equals("Adreno (TM) 406")
					|| gpurenderer.equals("Adreno (TM) 418")
					|| gpurenderer.equals("Adreno (TM) 420")
					|| gpurenderer.equals("Adreno (TM) 430")
					|| gpurenderer.equals("Adreno (TM) 505")
					|| gpurenderer.equals("Adreno (TM) 506")
					|| gpurenderer.equals("Adreno (TM) 510")
					|| gpurenderer.equals("Adreno (TM) 530")
					|| gpurenderer.equals("Adreno (TM) 540")) {

				qcomBufferEnabled = false;

			}
		} else {
			isQualcomm = false;
		}

		// Imagination Technologies also calls setPreserveAttrib, but it alone sets
		// preserveAttribFlag.
		if (vendor.equals("ARM") || vendor.equals("NVIDIA Corporation")
				|| vendor.equals("Qualcomm") || vendor.equals("Intel")
				|| vendor.contains("Nexell")) {
			GLJNILIB.setPreserveAttrib();
		} else if (vendor.equals("Imagination Technologies")) {
			GLJNILIB.setPreserveAttrib();
			preserveAttribFlag = true;
		}

		surfaceWidth = width;
		surfaceHeight = height;
		// Landscape example: 1920x1080 gives 1.708 * 1920 * 1340 / (1080 * 2048) ≈ 1.987; portrait
		// 1080x1920 gives 1080 * 1852 / (1920 * 1536) ≈ 0.678.
		if (((float) height / width) < 1) {
			aspectScale = 1.708f;
			aspectScale = aspectScale 
					* (width * 1340.0f) / (height * 2048.0f);
		} else {
			aspectScale = 1.0f;
			aspectScale = aspectScale 
					* (width * 1852.0f) / (height * 1536.0f);
		}
		
		Log.e("w+h", width+"+"+height);
		
		leadX = -9.0f;
		scrollX = -10.5f;
		needsRebuild = true;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The frustum is fixed and does not depend on width or height; only aspectScale changes
		// with the surface.
		gl.glFrustumf(-2.05f, 2.05f, -1.0f, 1.0f,
				1.0f, 10.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		drawStage = 0;
	}

	/**
	 * Sets the same GL state as applyGlDefaults and marks a rebuild.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		needsRebuild = true;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		Log.e("MyRenderer", "onSurfaceCreated");
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0.00f, 0.00f, 0.00f, 0.00f);
		gl.glClearDepthf(1.0f);
		gl.glLineWidth(1.75f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);

	}

	public void applyGlDefaults(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		Log.e("MyRenderer", "onSet");
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0.00f, 0.00f, 0.00f, 0.00f);
		gl.glClearDepthf(1.0f);
		gl.glLineWidth(1.75f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
	}

	/**
	 * Adopts targetScale and rewrites every x coordinate; each strip's middle point stays at 0,
	 * since 0 * scale is 0.
	 */
	public void updateGeometry() {
	    scale = targetScale;
	    // One strip is 14 floats (7 points of x, y)
	    for (int base = 0; base < waveVertices.length; base += 14) {
	        // base steps by 14 through 0, 14 and 28, covering all three strips.
	        waveVertices[base] = -3.0f * scale;
	        waveVertices[base + 2] = -2.0f * scale;
	        waveVertices[base + 4] = -1.0f * scale;
	        waveVertices[base + 8] = 1.0f * scale;
	        waveVertices[base + 10] = 2.0f * scale;
	        waveVertices[base + 12] = 3.0f * scale;
	    }

	    arrowVertices[0] = -6.0f * scale;
	    arrowVertices[2] = 6.0f * scale;
	    arrowVertices[4] = 6.0f * scale;
	    arrowVertices[6] = -6.0f * scale;
	    arrowVertices[8] = 6.0f * scale;
	    arrowVertices[10] = -6.0f * scale;
	}

	public void setSampleQueue(ConcurrentLinkedQueue<Short> queue) {
		pendingSamples = queue;
	}
	
	/**
	 * Starting forces a rebuild; while not running, onDrawFrame draws nothing and leaves the
	 * screen as it was.
	 */
	public void setRunning(boolean flag) {
		running = flag;
		needsRebuild = flag;
	}
	
	/**
	 * 28 << 10 is 28672, the message code posted once drawStage reaches 5.
	 */
	public final static int MSG_FRAME_READY = 28 << 10;
}
