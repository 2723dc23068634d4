/*
 * Stand-in for the native game: receives CameraView's native callbacks into NativeGame.
 */
package stubs;

import com.velvovan.DCPortableGameClient.Camera.CameraView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraView.class)
public class GameCameraView extends GameCameraBaseView {

    @Implementation
    protected void nativeOnCameraLayerLoaded(int width, int height) {
        NativeGame.record("nativeOnCameraLayerLoaded", width, height);
    }

    @Implementation
    protected void nativeOnCameraLayerCapturing() {
        NativeGame.record("nativeOnCameraLayerCapturing");
    }

    @Implementation
    protected void nativeOnCameraLayerCaptured(String fileName) {
        NativeGame.record("nativeOnCameraLayerCaptured", fileName);
    }

    @Implementation
    protected void nativeOnCameraLayerCaptureFailed(String error) {
        NativeGame.record("nativeOnCameraLayerCaptureFailed", error);
    }
}
