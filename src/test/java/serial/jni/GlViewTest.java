package serial.jni;

import static org.junit.Assert.assertEquals;

import android.opengl.GLSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

/**
 * The drawing job: each view's renderer draws the leads that SerialPort derives from ECG frames.
 */
@RunWith(RobolectricTestRunner.class)
public class GlViewTest {
    private final TestSupport.Messages handler = new TestSupport.Messages();
    private final ConcurrentLinkedQueue<Short> leads = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Short> vector = new ConcurrentLinkedQueue<>();
    private final SerialPort port = new SerialPort(handler, leads, vector);
    /**
     * The vertices of each glDrawArrays call of the last frame, from its first vertex on.
     */
    private final List<float[]> drawn = new ArrayList<>();
    private float[] vertices;
    private int vertexSize;

    /**
     * Keeps what a frame draws; reports a vendor that needs no workaround.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glVertexPointer")) {
                    vertexSize = (Integer) args[0];
                    FloatBuffer buffer = ((FloatBuffer) args[3]).duplicate();
                    vertices = new float[buffer.remaining()];
                    buffer.get(vertices);
                } else if (method.getName().equals("glDrawArrays")) {
                    float[] points = new float[(Integer) args[2] * vertexSize];
                    System.arraycopy(vertices, (Integer) args[1] * vertexSize, points, 0, points.length);
                    drawn.add(points);
                } else if (method.getName().equals("glGetString")) {
                    return "test";
                }
                return null;
            });

    @After
    public void forgetHandlers() {
        GLViewNew.msg = null;
        GLViewVectorZY.msg = null;
    }

    /**
     * Frame k has lead I at 10 * k above midscale, so X = 0.156 * 10 k, Y = -0.227 * 10 k and
     * Z = 0.022 * 10 k, rounded.
     */
    private void feedFrames(int count) {
        for (int k = 0; k < count; k++) {
            port.BGPreEcgDepackage(TestSupport.ecgFrame(2048 + 10 * k, 2048, 2048, 2048, 2048, 2048, 2048, 2048));
            port.BGDataAdd();
        }
    }

    private static long lead(double coefficient, int k) {
        return Math.round(coefficient * (10 * k));
    }

    private void drawSevenFrames(GLSurfaceView.Renderer renderer) {
        renderer.onSurfaceCreated(gl, null);
        // A 1536 x 1852 surface keeps the aspect factor at 1.
        renderer.onSurfaceChanged(gl, 1536, 1852);
        for (int frame = 0; frame < 7; frame++) {
            drawn.clear();
            renderer.onDrawFrame(gl);
        }
    }

    @Test
    public void leadStripsCarryTheFrankLeads() {
        GLViewNew view = new GLViewNew(RuntimeEnvironment.getApplication());
        GLViewNew.msg = handler;
        feedFrames(42);
        view.getRenderer().setSampleQueue(leads);
        view.getRenderer().setRunning(true);
        drawSevenFrames(view.getRenderer());

        assertEquals(1, handler.all(SceneRenderer.MSG_FRAME_READY).size());
        // Each frame takes six samples of each lead; the seventh starts at frame 36.
        float scale = LabelGeometry.getStrokeWidth();
        List<float[]> strips = drawn.subList(drawn.size() - 3, drawn.size());
        assertEquals(lead(0.156, 36) * scale + 3.35f, strips.get(0)[3], 1e-4);
        assertEquals(lead(0.156, 41) * scale + 3.35f, strips.get(0)[13], 1e-4);
        assertEquals(lead(-0.227, 36) * scale + 0.15f, strips.get(1)[3], 1e-4);
        assertEquals(lead(0.022, 36) * scale - 3.05f, strips.get(2)[3], 1e-4);
    }

    @Test
    public void vectorLoopCarriesZAndY() {
        GLViewVectorZY view = new GLViewVectorZY(RuntimeEnvironment.getApplication());
        GLViewVectorZY.msg = handler;
        feedFrames(7);
        view.getRenderer().setSampleQueue(vector);
        view.getRenderer().setClearQueue(new ConcurrentLinkedQueue<>());
        view.getRenderer().setRunning(true);
        drawSevenFrames(view.getRenderer());

        assertEquals(1, handler.all(GlRenderer.MSG_DRAW).size());
        // One circle of radius 0.05 for each frame drawn, centred on (Z, Y) scaled.
        List<float[]> circles = drawn.subList(drawn.size() - 7, drawn.size());
        float scale = LabelGeometry.getStrokeWidth() * 5;
        for (int k = 0; k < 7; k++) {
            assertEquals(45 * 2, circles.get(k).length);
            assertEquals(lead(0.022, k) * scale + 1.2f + 0.05f, circles.get(k)[0], 1e-4);
            assertEquals(lead(-0.227, k) * scale + 1.2f, circles.get(k)[1], 1e-4);
        }
    }
}
