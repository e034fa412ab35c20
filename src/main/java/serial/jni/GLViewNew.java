package serial.jni;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;

/**
 * Draws the X, Y and Z lead strips with a SceneRenderer.
 */
public class GLViewNew extends GLSurfaceView {
	/**
	 * The app's Handler, told with SceneRenderer.MSG_FRAME_READY once drawing starts.
	 */
	public static Handler msg;

	private final SceneRenderer renderer = new SceneRenderer();

	public GLViewNew(Context context) {
		super(context);
		setRenderer(renderer);
	}

	public GLViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(renderer);
	}

	/**
	 * For the sample queue and for starting and stopping the drawing.
	 */
	public SceneRenderer getRenderer() {
		return renderer;
	}
}
