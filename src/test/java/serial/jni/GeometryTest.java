/*
 * Checks LabelGeometry's static drawing settings, the colour of its small label bitmaps and its
 * float-buffer helper, then the CirclePoints outline. The settings are static state that every
 * test shares, so an @After step puts mode, scale and stroke back after each test. In native
 * graphics mode Robolectric draws real pixels, and labelColour reads them.
 */
package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.FloatBuffer;

/**
 * The drawing settings and shapes that the renderers rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryTest {
    /**
     * Runs after each test because setMode, setScale and setStrokeWidth change static state that
     * would otherwise carry into the next test.
     */
    @After
    public void restoreDefaults() {
        LabelGeometry.setMode(1);
        LabelGeometry.setScale(2);
        LabelGeometry.setStrokeWidth(1);
    }

    @Test
    public void outOfRangeModesFallBackToOne() {
        // 11 is still an accepted mode, while 12 and -1 are replaced by mode 1.
        LabelGeometry.setMode(11);
        assertEquals(11, LabelGeometry.getMode());
        LabelGeometry.setMode(12);
        assertEquals(1, LabelGeometry.getMode());
        LabelGeometry.setMode(-1);
        assertEquals(1, LabelGeometry.getMode());
    }

    @Test
    public void idsPickPresetsAndUnknownIdsChangeNothing() {
        LabelGeometry.setScale(3);
        assertEquals(0.028f, LabelGeometry.getScale(), 0f);
        // An unknown scale id keeps the previous scale rather than resetting it.
        LabelGeometry.setScale(9);
        assertEquals(0.028f, LabelGeometry.getScale(), 0f);

        LabelGeometry.setStrokeWidth(6);
        assertEquals(0.0005600001f * 4, LabelGeometry.getStrokeWidth(), 0f);
        // The offset is half the width: 4 units of width give an offset of 2.
        assertEquals(0.0005600001f * 2, LabelGeometry.getStrokeOffset(), 0f);
        LabelGeometry.setStrokeWidth(0);
        assertEquals(0.0005600001f * 4, LabelGeometry.getStrokeWidth(), 0f);
    }

    /**
     * The colour of the most opaque pixel of a label.
     */
    private static int labelColour(int index) {
        Bitmap label = LabelGeometry.renderLabelSmall("X", index);
        // Starts from 0, a fully transparent pixel. The strict > keeps the first pixel in
        // row-major order among equally opaque ones.
        int best = 0;
        for (int y = 0; y < label.getHeight(); y++) {
            for (int x = 0; x < label.getWidth(); x++) {
                if (Color.alpha(label.getPixel(x, y)) > Color.alpha(best)) {
                    best = label.getPixel(x, y);
                }
            }
        }
        return best;
    }

    @Test
    public void toggledFlagsDrawTheNextLabelLightBlue() {
        assertTrue(Color.green(labelColour(4)) > 200 && Color.blue(labelColour(4)) < 60);
        LabelGeometry.toggleFlag(4);
        try {
            int colour = labelColour(4);
            assertTrue(Color.blue(colour) > 200 && Color.red(colour) > 100);
        } finally {
            // Toggling again in finally undoes the change even if the assertion fails, so the
            // static flag does not leak into other tests.
            LabelGeometry.toggleFlag(4);
        }
    }

    @Test
    public void floatBuffersReadFromTheStart() {
        FloatBuffer buffer = LabelGeometry.toFloatBuffer(new float[]{1f, 2f, 3f});
        // Position 0 means a reader can take the values without rewinding the buffer.
        assertEquals(0, buffer.position());
        float[] back = new float[3];
        buffer.get(back);
        assertArrayEquals(new float[]{1f, 2f, 3f}, back, 0f);
    }

    @Test
    public void circlesHave45PointsAroundTheCentre() {
        CirclePoints circle = new CirclePoints(2f, -1f, 0.5f);
        float[] points = circle.getPoints();
        assertEquals(45, circle.getPointCount());
        assertEquals(90, points.length);
        for (int i = 0; i < 45; i++) {
            // Points are interleaved x, y. Adding 1 to y removes the centre's -1, so each distance
            // should equal the radius 0.5.
            assertEquals(0.5, Math.hypot(points[2 * i] - 2f, points[2 * i + 1] + 1f), 1e-5);
        }
    }
}
