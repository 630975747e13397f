package zaltaro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The content view that shows the server's video. The native library draws each frame into its
 * OpenGL surface; touches go to the listener that MainActivity hands in.
 */
public class VideoDisplay extends GLSurfaceView {

	public VideoDisplay(Context ctx, View.OnTouchListener touchListener, MainActivity mAct){
		super(ctx);
		setRenderer(new Renderer(){
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config){
				NativeA3sClient.OpenGLOnSurfaceCreated();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int w, int h){
				NativeA3sClient.OpenGLOnSurfaceChanged(w, h);
			}

			@Override
			public void onDrawFrame(GL10 gl){
				NativeA3sClient.OpenGLOnDraw();
			}
		});
		setOnTouchListener(touchListener);
	}
}
