package serial.jni;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;

/**
 * Draws the Z, Y vector loop as points with a GlRenderer.
 */
public class GLViewVectorZY extends GLSurfaceView {
    /**
     * The app's Handler, told with GlRenderer.MSG_DRAW once drawing starts.
     */
    public static Handler msg;

    private final GlRenderer renderer = new GlRenderer();

    public GLViewVectorZY(Context context) {
        super(context);
        setRenderer(renderer);
    }

    public GLViewVectorZY(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderer(renderer);
    }

    /**
     * For the sample queue and for starting and stopping the drawing.
     */
    public GlRenderer getRenderer() {
        return renderer;
    }
}
