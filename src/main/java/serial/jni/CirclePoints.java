/*
 * Fills a flat array with 45 x,y pairs on a circle around (x, y), sampled every 16 degrees from 0
 * to 704, which covers nearly two turns.
 */
package serial.jni;

public class CirclePoints
{
    private final int arraySize = 90;
    private float[] points = new float[arraySize];

    public CirclePoints(final float x, final float y, final float radius) {
        for (int n = 0; n < 360 * 2; n += 16) {
            // Angle n is in degrees and n / 8 indexes the pair, so n = 16 writes indices 2 and 3,
            // and the last n, 704, writes 88 and 89.
            this.points[n / 8] = (float)(x + radius * Math.cos(this.toRadians(n)));
            this.points[n / 8 + 1] = (float)(y + radius * Math.sin(this.toRadians(n)));
        }
    }

    private float toRadians(final float n) {
        return (float)(n * Math.PI / 180.0);
    }

    public float[] getPoints() {
        return this.points;
    }

    public int getPointCount() {
        return 45;
    }
}
