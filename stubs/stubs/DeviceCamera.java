package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the device's camera, its movie recorder and the surfaces that show their
 * preview, which Robolectric has no hardware for. Robolectric shadows, registered by the tests
 * that take photos and movies: the picture is a real JPEG, the recorder writes the movie file,
 * and a surface view's holder has a surface once shown, so that the camera preview can start.
 */
public class DeviceCamera {

    @Implements(Camera.class)
    public static class Jpeg extends ShadowCamera {

        @RealObject
        private Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {

        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public android.view.Surface getSurface() {
                return new android.view.Surface();
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** The video view keeps Robolectric's GLSurfaceView behaviour: pausing and resuming do nothing. */
    @Implements(GLSurfaceView.class)
    public static class GLSurface extends Surface {

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                java.nio.file.Files.write(new java.io.File(getOutputPath()).toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
