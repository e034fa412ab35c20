/*
 * Draws incoming 16-bit samples as small line-strip circles over a text-label background, as an
 * Android GLSurfaceView renderer. A producer fills the queue passed to setSampleQueue. While
 * running, each frame calls advanceFrame and then consumeSamples, which turns two samples into one
 * new entry in particles; drawParticles then redraws every entry collected so far.
 * onSurfaceCreated must run first because it creates the particles list, and onSurfaceChanged sets
 * aspectScale and the projection that every drawing call assumes. The label is redrawn only when
 * redrawBackground is set, by setRunning, onSurfaceChanged or the check of LabelGeometry settings
 * made every 30 frames.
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
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements GLSurfaceView.Renderer{
    /**
     * Message code 7 << 12 = 28672, posted once per startup sequence by onDrawFrame to the static
     * handler GLViewVectorZY.msg.
     */
    public final static int MSG_DRAW = 7 << 12;

    /**
     * Counts running frames from 0 to 30; on reaching 30, onDrawFrame compares the LabelGeometry
     * values with the cached ones and resets it to 0.
     */
    private int frameCounter = 0;
    private float initialX;
    private float slideX;
    private final float baseSpeed = 0.4F;
    private float slideSpeed;
    private float cachedSpeed;
    private float pointScaleA;
    private float pointScaleB;
    private float cachedScaleA;
    private float cachedScaleB;
    private int cachedOffset;
    private boolean cachedReady;
    /**
     * Set from LabelGeometry when the field is initialised, so the first 30-frame check compares
     * against the value at construction time.
     */
    private int cachedIndex = LabelGeometry.getIndex();
    private float[] vertices;
    private float[] slideVertices;
    private int cachedMode;
    private final int bufferSize = 500;
    private boolean useQcomExt;
    private int surfaceWidth; //窗口宽度
    private int surfaceHeight; //窗口高度
    /**
     * consumeSamples writes and reads only slots writeIndex and writeIndex + 1, and writeIndex is
     * only ever set to 0 in this class.
     */
    private short[] sampleBuffer;
    private int writeIndex;
    private int lastIndex;
    private Vector<CirclePoints> particles;
    private Boolean redrawBackground = true;
    private boolean isQualcomm;
    private int[] textures;
    private GLJNILIB jniLib;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private String statusText;
    private int frameCount;
    /**
     * Number of running frames skipped after each surface change before anything is drawn;
     * assigned 5 in the constructor.
     */
    private final int startupFrames;
    private Boolean preserveAttrib = false;
    private float colorRed;
    private float colorGreen;
    private float colorBlue;
    private float colorAlpha;
    int frameIndex;
    /**
     * Extra factor on both coordinates of new particles, recomputed from the surface size in
     * onSurfaceChanged.
     */
    private float aspectScale; //屏幕长宽比例
    private ConcurrentLinkedQueue<Short> sampleQueue; //此处为采样数据的队列，从这里取数据放到屏幕采样数组中
    private ConcurrentLinkedQueue<Boolean> clearQueue;
    /**
     * Volatile so that a setRunning call from another thread is seen by the render loop and by the
     * sample-waiting loop in consumeSamples.
     */
    private volatile boolean running;
    /**
     * Set from clearQueue in consumeSamples and consumed by the next drawParticles call, which
     * empties particles.
     */
    private boolean clearRequested; // 待清屏标识

    public GlRenderer() {
        this.slideSpeed = LabelGeometry.getScale();
        this.cachedSpeed = LabelGeometry.getScale();
        this.pointScaleA = LabelGeometry.getStrokeWidth();
        this.cachedScaleA = LabelGeometry.getStrokeWidth();
        this.pointScaleB = LabelGeometry.getStrokeOffset();
        this.cachedScaleB = LabelGeometry.getStrokeOffset();
        this.frameCounter = 0;
        this.cachedOffset = 0;
        this.cachedReady = false;
        // Two triangles that form a rectangle 12 * slideSpeed wide and 12 tall; only the x entries
        // at even indexes depend on the speed, which lets updateSlideVertices rewrite just those.
        this.slideVertices = new float[]{-6.0F * this.slideSpeed, 6.0F, 6.0F * this.slideSpeed, 6.0F, 6.0F * this.slideSpeed, -6.0F, -6.0F * this.slideSpeed, 6.0F, 6.0F * this.slideSpeed, -6.0F, -6.0F * this.slideSpeed, -6.0F};
        this.cachedMode = 0;
        this.sampleBuffer = new short[this.bufferSize];
        this.writeIndex = 0;
        this.lastIndex = 0;
        this.textures = new int[1];
        this.statusText = "---";
        this.frameCount = 0;
        this.startupFrames = 5;
        this.colorRed = 1.0F;
        this.colorGreen = 1.0F;
        this.colorBlue = 0.2F;
        this.colorAlpha = 1.0F;
        this.frameIndex = 0;
        this.clearRequested = false;

        // Fixed rectangle from x -10.5 to 10.5 and y -6 to 4, split into two triangles of three
        // vertices each for drawFixedQuad.
        this.vertices = new float[]{-10.5F, 4.0F, 10.5F, 4.0F, 10.5F, -6.0F,
                                    -10.5F, 4.0F, 10.5F, -6.0F, -10.5F, -6.0F};
    }

    /**
     * Adds one particle per call, and only when the queue is non-empty on entry. A null poll at i
     * = 0 leaves slot 0 holding its previous sample. A null poll at i = 1 steps i back, so the
     * render thread spins on slot 1 until a second sample arrives or running turns false.
     */
    private void consumeSamples() {
        if (this.sampleQueue != null && !this.sampleQueue.isEmpty()) {

            for(int i = 0; i < 2 && this.running; ++i) { // 2 此处循环代表绘图速度
                Short sample;
                if ((sample = this.sampleQueue.poll()) != null) {
                    this.sampleBuffer[this.writeIndex + i] = sample;
                }else{
                    // Stepping back and then forward again keeps i at 1, so this retries the same
                    // slot rather than moving on.
                    if(i>0){
                        i--;
                    }
                }
            }
            // Each coordinate is pointScaleA * sample * aspectScale * 5 + 1.2. For example, with
            // pointScaleA 0.001, sample 100 and aspectScale 1.0, this gives 0.5 + 1.2 = 1.7. The
            // third argument is always 0.05.
            this.particles.add(new CirclePoints(this.pointScaleA * this.sampleBuffer[this.writeIndex] * this.aspectScale * 5.0F + 1.2F,
                                        this.pointScaleA * this.sampleBuffer[this.writeIndex + 1] * this.aspectScale * 5.0F + 1.2F,
                                        0.05F));
            // One clear flag is taken per call that consumed samples, not one per sample; none
            // pending means no clear.
            if (this.clearQueue != null) {
                this.clearRequested = Boolean.TRUE.equals(this.clearQueue.poll());
            }
        }
    }

    // 绘制文字
    public void drawTexture(GL10 gl, float[] textureCoordinates, String text, int labelIndex) {
        // 通过draw方法将文字转变成图像
        Bitmap bitmap = LabelGeometry.renderLabelWide(text, labelIndex);

        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Deleting the previous name before generating a new one keeps the label to a single
        // texture name. On the first call the array holds 0, which glDeleteTextures ignores.
        gl.glDeleteTextures(1, this.textures, 0);
        gl.glGenTextures(1, this.textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);

        // 加载bitmap
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // Linear filtering for both magnification and minification, so no mipmap levels are needed
        // for the uploaded bitmap.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        // Resets the modelview matrix, so the label does not inherit the translation left over
        // from drawParticles. The later -5.1 depth places it just behind the particle plane at
        // -5.0.
        gl.glLoadIdentity();
        // GL vertex pointers need direct buffers in native byte order, at 4 bytes per float; both
        // buffers are rebuilt on every call.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(textureCoordinates.length * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vertexBytes.asFloatBuffer();
        this.vertexBuffer.put(textureCoordinates);
        this.vertexBuffer.position(0);
        ByteBuffer texBytes = ByteBuffer.allocateDirect(LabelGeometry.unitQuad.length * 4);
        texBytes.order(ByteOrder.nativeOrder());
        this.textureBuffer = texBytes.asFloatBuffer();
        this.textureBuffer.put(LabelGeometry.unitQuad);
        this.textureBuffer.position(0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTranslatef(0.0F, 0.0F, -5.1F);
        // Three floats per vertex, so the 4 strip vertices need at least 12 values in
        // textureCoordinates and at least 8 in unitQuad.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.textureBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glFinish();
        // glTexImage2D has already copied the pixels into GL, so the bitmap can be recycled once
        // drawing finishes.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

    }

    /**
     * Returns at once when not running, which also stops frameCounter, so the 30-frame settings
     * check pauses too. Otherwise the frame goes: begin call, advance, draw or startup signal, end
     * call, settings check.
     */
    public void onDrawFrame(GL10 gl) {
        if (!this.running) return;
        // useQcomExt is only ever set true inside the branch that sets isQualcomm, and it wraps
        // the frame together with setEndQcom below.
        if (this.isQualcomm && this.useQcomExt) {
            GLJNILIB.setStartQcom(0, 0, this.surfaceWidth, this.surfaceHeight);
        }

        this.advanceFrame();
        // frameCount is raised by advanceFrame just before this check. Frames 1 to 4 draw nothing,
        // frame 5 posts MSG_DRAW once, and frame 6 onward draws.
        if (this.frameCount > this.startupFrames) {
            if (this.redrawBackground) {
                // The colour and depth buffers are cleared only together with a label redraw; on
                // other frames the particles are drawn without a clear.
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                this.drawTexture(gl, LabelGeometry.unitGeometry, this.statusText, 0);
                this.redrawBackground = false;
            }

            this.drawParticles(gl);
        } else if (this.frameCount == this.startupFrames) {
            Log.e("MyRenderer", this.frameCount + "");
            // A null handler skips the signal; it is not retried, because frameCount moves past
            // startupFrames on the next frame.
            Handler handler = GLViewVectorZY.msg;
            if (handler != null) {
                handler.obtainMessage(MSG_DRAW).sendToTarget();
            }
        }

        if (this.useQcomExt) {
            GLJNILIB.setEndQcom();
        }

        ++this.frameCounter;
        int updateOffset;
        if (this.frameCounter == 30) {
            int index = LabelGeometry.getIndex();
            updateOffset = LabelGeometry.getOffset();
            float updateSpeed = LabelGeometry.getScale();
            float widthA = LabelGeometry.getStrokeWidth();
            float widthB = LabelGeometry.getStrokeOffset();
            boolean ready = LabelGeometry.isReady();
            int updateMode = LabelGeometry.getMode();
            // A change in any of the seven values marks the label for redrawing on the next frame.
            // For example, a scale change from 1.0 to 0.5 at frame 17 is picked up at frame 30.
            // The new scale is stored in cachedSpeed, but slideSpeed changes only when
            // updateSlideVertices is called.
            if (this.cachedIndex != index || this.cachedSpeed != updateSpeed || this.cachedScaleA != widthA || this.cachedScaleB != widthB || this.cachedOffset != updateOffset || this.cachedReady != ready || this.cachedMode != updateMode) {
                this.redrawBackground = true;
                // pointScaleA and pointScaleB change together with their caches, so particles
                // added after this use the new stroke values.
                this.cachedScaleB = this.pointScaleB = widthB;
                this.pointScaleA = this.cachedScaleA = widthA;
                this.cachedOffset = updateOffset;
                this.cachedSpeed = updateSpeed;
                this.cachedReady = ready;
                this.cachedMode = updateMode;
            }

            // Assigned outside the if; after the if the cached index equals the current one either
            // way.
            this.cachedIndex = index;
            this.frameCounter = 0;
        }

    }

    /**
     * Samples are consumed and frames counted only while running; lastIndex is copied from
     * writeIndex in both cases.
     */
    public void advanceFrame() { // 滚动绘图到下一帧
        if (this.running) {
            this.consumeSamples();
            ++this.frameCount;
        }

        this.lastIndex = this.writeIndex;
    }

    /**
     * Values take effect on the next drawParticles call, which applies them to every particle.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        this.colorRed = red;
        this.colorGreen = green;
        this.colorBlue = blue;
        this.colorAlpha = alpha;
    }

    /**
     * 绘制全部粒子集中的粒子：先取出粒子的坐标，填入顶点缓冲区，再设置样式，最后绘制。
     */
    public void drawParticles(GL10 gl) { // 绘图程序
        // Handling the clear here, before the loop, means the frame that takes the request draws
        // no particles.
        if (this.clearRequested) {
            this.clearRequested = false;
            this.particles.clear();
        }

        gl.glLoadIdentity();
        // Particles sit on the z = -5 plane, shifted 1.5 to the left of the label's centre.
        gl.glTranslatef(-1.5F, 0.0F, -5.0F);
        gl.glRotatef(0.0F, 1.0F, 0.0F, 0.0F);
        gl.glColor4f(this.colorRed, this.colorGreen, this.colorBlue, this.colorAlpha);

        // The list is only emptied by a clear request or replaced in onSurfaceCreated, so the work
        // per frame grows with every particle added. Each particle is drawn as 45 two-float
        // vertices, so getPoints must supply at least 90 floats.
        for(int i = 0; i < this.particles.size(); ++i) {
            float[] vertexBuffer = this.particles.get(i).getPoints();
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, LabelGeometry.toFloatBuffer(vertexBuffer));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 45);
        }

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glFinish();
    }

    /**
     * Draws the fixed rectangle in colour (0, 0, 0, 0) on the z = -5 plane as two triangles,
     * vertices 0 to 2 and 3 to 5.
     */
    public void drawFixedQuad(GL10 gl) {
        gl.glLoadIdentity();
        gl.glTranslatef(0.0F, 0.0F, -5.0F);
        gl.glRotatef(0.0F, 1.0F, 0.0F, 0.0F);
        gl.glColor4f(0.0F, 0.0F, 0.0F, 0.0F);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, LabelGeometry.toFloatBuffer(this.vertices));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glFinish();
    }

    /**
     * Draws the rectangle at slideX and then moves it right by 6 * slideSpeed. For example, at
     * speed 0.4 it starts at -10.5 and takes steps of 2.4: -8.1, -5.7 and so on up to 11.1. Since
     * 11.1 is at least 10.12, it wraps to -9.0.
     */
    public void drawSlidingQuad(GL10 gl) { // 正在绘制的滑动的矩形面板
        gl.glLoadIdentity();
        gl.glTranslatef(this.slideX, 0.0F, -5.0F);
        gl.glRotatef(0.0F, 1.0F, 0.0F, 0.0F);
        gl.glColor4f(0.0F, 0.0F, 0.0F, 0.0F);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, LabelGeometry.toFloatBuffer(this.slideVertices));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glFinish();
        this.slideX += this.slideSpeed * 6.0F;
        if (this.slideX >= 10.12F) {
            this.slideX = -9.0F;
        }

    }

    /**
     * Runs on each size change: it reapplies GL state, picks extension and attribute modes from
     * the GPU vendor and renderer strings, computes aspectScale, and sets the viewport and
     * projection.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.setupGlState(gl);
        String vendor;
        if ((vendor = gl.glGetString(GL10.GL_VENDOR)).equals("Qualcomm")) {
            this.isQualcomm = true;
            String renderer = gl.glGetString(GL10.GL_RENDERER);
            // A renderer in the first list turns useQcomExt on and one in the second list turns it
            // off. Any other renderer from this vendor leaves it at its previous value, which is
            // false at first.
            if (!renderer.equals("Adreno (TM) 305") && !renderer.equals("Adreno (TM) 306") && !renderer.equals("Adreno (TM) 320") && !renderer.equals("Adreno (TM) 330") && !renderer.equals("Adreno (TM) 302") && !renderer.equals("Adreno (TM) 304") && !renderer.equals("Adreno (TM) 308")) {
                if (renderer.equals("Adreno (TM) 405") || renderer.equals("Adreno (TM) 406") || renderer.equals("Adreno (TM) 418") || renderer.equals("Adreno (TM) 420") || renderer.equals("Adreno (TM) 430") || renderer.equals("Adreno (TM) 505") || renderer.equals("Adreno (TM) 506") || renderer.equals("Adreno (TM) 510") || renderer.equals("Adreno (TM) 530") || renderer.equals("Adreno (TM) 540")) {
                    this.useQcomExt = false;
                }
            } else {
                this.useQcomExt = true;
            }
        } else {
            this.isQualcomm = false;
        }

        // setPreserveAttrib is called for the five vendors in the first test (one of them matched
        // by substring) and for one further exact vendor. Only that further vendor also sets the
        // preserveAttrib field.
        if (!vendor.equals("ARM") && !vendor.equals("NVIDIA Corporation") && !vendor.equals("Qualcomm") && !vendor.equals("Intel") && !vendor.contains("Nexell")) {
            if (vendor.equals("Imagination Technologies")) {
                GLJNILIB.setPreserveAttrib();
                this.preserveAttrib = true;
            }
        } else {
            GLJNILIB.setPreserveAttrib();
        }

        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // The first assignment in each branch is overwritten at once. In landscape, a 2048x1340
        // surface gives 1.708 * 2048 * 1340 / (1340 * 2048) = 1.708. In portrait, a 1536x1852
        // surface gives 1536 * 1852 / (1852 * 1536) = 1.0.
        if ((float)height / width < 1.0F) {
            this.aspectScale = 1.708F;
            // 此处处理窗口变化，修改x和y的比例系数
            this.aspectScale = 1.708F * (width * 1340.0F) / (height * 2048.0F);
        } else {
            this.aspectScale = 1.0F;
            this.aspectScale = width * 1852.0F / (height * 1536.0F);
        }
        Log.e("w+h", width+"+"+height);

        this.initialX = -9.0F;
        // Initial slide position, while drawSlidingQuad wraps back to -9.0 instead.
        this.slideX = -10.5F;
        this.redrawBackground = true;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // At the z = -5 drawing plane this frustum shows x from -10.25 to 10.25 and y from -5 to
        // 5, so the fixed rectangle's x of ±10.5 reaches just past the sides.
        gl.glFrustumf(-2.05F, 2.05F, -1.0F, 1.0F, 1.0F, 10.0F);
        gl.glMatrixMode(GL10.GL_MODELVIEW);//模型
        gl.glLoadIdentity();
        // Restarts the startup delay, so MSG_DRAW is posted again after every surface change.
        this.frameCount = 0;
    }

    /**
     * Sets the same GL state as setupGlState. It also replaces particles with an empty list, so
     * circles collected before the GL surface was created are dropped.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.redrawBackground = true;
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        Log.e("MyRenderer", "onSurfaceCreated");
        // 透视修正使用最快模式
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        // 启用平滑着色模式
        gl.glShadeModel(GL10.GL_SMOOTH);
        // 设置清屏颜色为黑色
        gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        // 设置深度缓存清除值
        gl.glClearDepthf(1.0F);
        // 设置线宽  缺省1.0F
        gl.glLineWidth(1.75F);
        // 启用深度测试
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // 设置深度比较函数
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glEnable(GL10.GL_LINE_SMOOTH);
        // 启用线宽平滑设置
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);

        this.particles = new Vector<>();

    }

    /**
     * Called from onSurfaceChanged to reapply the same state that onSurfaceCreated sets, apart
     * from creating the particle list.
     */
    public void setupGlState(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        Log.e("MyRenderer", "onSet");
        // 透视修正使用最快模式
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        // 启用平滑着色模式
        gl.glShadeModel(GL10.GL_SMOOTH);
        // 设置清屏颜色为黑色
        gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        // 设置深度缓存清除值
        gl.glClearDepthf(1.0F);
        // 设置线宽  缺省1.0F
        gl.glLineWidth(1.75F);
        // 启用深度测试
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // 设置深度比较函数
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glEnable(GL10.GL_LINE_SMOOTH);
        // 启用线宽平滑设置
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);

    }

    /**
     * Applies the cached LabelGeometry scale to the slide rectangle. For example, speed 0.5 moves
     * the x edges to ±3.0 and the slide step to 3.0, while y stays at ±6.
     */
    public void updateSlideVertices() {
        float speed = this.cachedSpeed;
        this.slideSpeed = speed;
        this.slideVertices[0] = -6.0F * speed;
        this.slideVertices[2] = 6.0F * speed;
        this.slideVertices[4] = 6.0F * speed;
        this.slideVertices[6] = -6.0F * speed;
        this.slideVertices[8] = 6.0F * speed;
        this.slideVertices[10] = -6.0F * speed;
    }

    /**
     * The producer keeps adding to this queue while consumeSamples polls it on the GL thread;
     * while it is null, no samples are consumed.
     */
    public void setSampleQueue(ConcurrentLinkedQueue<Short> queue) {
        this.sampleQueue = queue;
    }

    public void setClearQueue(ConcurrentLinkedQueue<Boolean> queue) {
        this.clearQueue = queue;
    }

    /**
     * Starting forces a label redraw on the next drawn frame. Stopping makes onDrawFrame return at
     * once and breaks the sample wait in consumeSamples.
     */
    public void setRunning(boolean running) {
        this.running = running;
        this.redrawBackground = running;
        this.writeIndex = 0;
        this.lastIndex = 0;
    }

    /**
     * The new text is drawn only at the next label redraw, because this method does not set
     * redrawBackground.
     */
    public void setStatusText(String text) {
        this.statusText = text;
    }
}
