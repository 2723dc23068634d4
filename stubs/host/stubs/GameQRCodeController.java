/*
 * Stand-in for the native game: receives QRCodeController's native callbacks into NativeGame.
 */
package stubs;

import com.velvovan.DCPortableGameClient.qrcode.QRCodeController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QRCodeController.class)
public class GameQRCodeController {

    @Implementation
    protected void nativeOnCameraLayerQRCodeScanning() {
        NativeGame.record("nativeOnCameraLayerQRCodeScanning");
    }

    @Implementation
    protected void nativeOnCameraLayerQRCodeScanned(String codeString) {
        NativeGame.record("nativeOnCameraLayerQRCodeScanned", codeString);
    }

    @Implementation
    protected void nativeOnCameraLayerQRCodeFinished() {
        NativeGame.record("nativeOnCameraLayerQRCodeFinished");
    }

    @Implementation
    protected void nativeOnCameraLayerQRCodeFailed(String errorString) {
        NativeGame.record("nativeOnCameraLayerQRCodeFailed", errorString);
    }

    @Implementation
    protected void nativeOnCameraLayerQRCodeInfoGenerated(byte[] imageByteArray) {
        NativeGame.record("nativeOnCameraLayerQRCodeInfoGenerated", (Object) imageByteArray);
    }

    @Implementation
    protected void nativeOnCameraLayerQRCodeInfoGenerateFailed(String errorMessage) {
        NativeGame.record("nativeOnCameraLayerQRCodeInfoGenerateFailed", errorMessage);
    }
}
