/*
 * Stand-in for the native game: receives CameraBaseView's native callbacks into NativeGame.
 */
package stubs;

import com.velvovan.DCPortableGameClient.Camera.CameraBaseView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraBaseView.class)
public class GameCameraBaseView extends DeviceSurfaceView {

    @Implementation
    protected void nativeOnCameraLayerLoadFailed(String sError) {
        NativeGame.record("nativeOnCameraLayerLoadFailed", sError);
    }

    @Implementation
    protected void nativeOnCameraLayerSaved(String sFilePath) {
        NativeGame.record("nativeOnCameraLayerSaved", sFilePath);
    }

    @Implementation
    protected void nativeOnCameraLayerSaveFailed(String sError) {
        NativeGame.record("nativeOnCameraLayerSaveFailed", sError);
    }
}
