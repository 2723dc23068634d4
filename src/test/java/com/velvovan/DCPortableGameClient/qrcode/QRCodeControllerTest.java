/*
 * Tests QRCodeController's scanning and CameraBaseView's QR generation, reading the results from
 * the native callbacks that NativeGame records by name. Frames come from TestHost.qrFrame: a white
 * 640×480 luminance image with a 240-pixel code whose top-left corner is at (200, 120). Scans that
 * go through initController(2, …) are fed with sendScanDataToHandler, and because results arrive
 * later the tests poll with sleeps. The Camera1 test drives a Robolectric ShadowCamera instead.
 * The controller is one shared instance, so setUp clears its scan rect and tearDown stops it.
 */
package com.velvovan.DCPortableGameClient.qrcode;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velvovan.DCPortableGameClient.Camera.CameraBaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubs.NativeGame;

import static com.velvovan.DCPortableGameClient.TestHost.count;
import static com.velvovan.DCPortableGameClient.TestHost.qrFrame;
import static com.velvovan.DCPortableGameClient.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeControllerTest {

    private static final int W = 640;
    private static final int H = 480;

    /**
     * sharedController gives every test the same instance, so its state carries over from one test
     * to the next unless it is reset.
     */
    private final QRCodeController controller = QRCodeController.sharedController();
    private byte[] first;
    private byte[] second;

    @Before
    public void setUp() throws Exception {
        start();
        // Clears a rect left by an earlier test; with a null rect the camera2 test finds the code
        // in the full frame.
        controller.setScanRect(null);
        // Both codes cover x 200–439 and y 120–359, so the two frames differ only in their text.
        first = qrFrame("first code", W, H, 200, 120, 240);
        second = qrFrame("second code", W, H, 200, 120, 240);
    }

    @After
    public void tearDown() throws Exception {
        // Stops and destroys the controller only once initController has made a decode thread; the
        // generation tests never call it.
        if (ReflectionHelpers.getField(controller, "decodeThread") != null) {
            controller.stopScanning();
            controller.destroyController();
        }
    }

    /** Hands the frame to the controller, as Camera2View does with each frame, until text is scanned. */
    private void scanUntil(byte[] frame, String text) throws InterruptedException {
        // Resends the frame every 20 ms until the scanned count rises, for at most 250 tries,
        // about 5 s. The await then checks the newest text.
        int scanned = count("nativeOnCameraLayerQRCodeScanned");
        for (int i = 0; i < 250 && count("nativeOnCameraLayerQRCodeScanned") == scanned; i++) {
            controller.sendScanDataToHandler(W, H, frame);
            Thread.sleep(20);
        }
        assertEquals(text, NativeGame.await("nativeOnCameraLayerQRCodeScanned").arg(0));
    }

    /**
     * Sends the frame a fixed number of times without waiting for a result, to show that nothing
     * new gets reported.
     */
    private void showFor(byte[] frame, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            controller.sendScanDataToHandler(W, H, frame);
            Thread.sleep(30);
        }
    }

    @Test
    public void generatedPngDecodesBackToTheText() throws Exception {
        CameraBaseView.generateQRCodeData("Hello, player", 300, 300);

        // The PNG must be 300×300 and must decode back to the same text with ZXing's own reader.
        byte[] png = (byte[]) NativeGame.await("nativeOnCameraLayerQRCodeInfoGenerated").arg(0);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(300, image.getWidth());
        assertEquals(300, image.getHeight());
        int[] pixels = image.getRGB(0, 0, 300, 300, null, 0, 300);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals("Hello, player", new QRCodeReader().decode(bitmap).getText());
    }

    @Test
    public void emptyTextFailsToGenerate() {
        CameraBaseView.generateQRCodeData("", 300, 300);

        assertEquals("Found empty contents", NativeGame.await("nativeOnCameraLayerQRCodeInfoGenerateFailed").arg(0));
        // The failure callback is the only native call made; nothing is reported as generated.
        assertEquals(1, NativeGame.calls().size());
    }

    @Test
    public void camera2ScanReportsEachCodeOnceUntilScanningStops() throws Exception {
        controller.initController(2, new Point(W, H));
        assertTrue(controller.startScanning());
        assertEquals(1, count("nativeOnCameraLayerQRCodeScanning"));

        // Showing the first code five more times adds no report. The new second code adds one,
        // making two in all.
        scanUntil(first, "first code");
        showFor(first, 5);
        scanUntil(second, "second code");
        assertEquals(2, count("nativeOnCameraLayerQRCodeScanned"));

        // A new scan forgets the codes already reported.
        controller.stopScanning();
        // After a stop and start the second code is reported again, so the count reaches 3.
        assertTrue(controller.startScanning());
        scanUntil(second, "second code");
        assertEquals(3, count("nativeOnCameraLayerQRCodeScanned"));
    }

    @Test
    public void initAgainKeepsOrRenewsTheDecodeThread() throws Exception {
        controller.initController(2, new Point(W, H));
        // A second init while the thread exists, then destroy immediately followed by init, must
        // still leave a working scanner that reports no failure.
        controller.initController(2, new Point(W, H));
        // Before the decode thread has handled its quit.
        controller.destroyController();
        controller.initController(2, new Point(W, H));
        controller.startScanning();

        scanUntil(first, "first code");
        assertEquals(0, count("nativeOnCameraLayerQRCodeFailed"));
    }

    @Test
    public void codeOutsideTheScanRectIsNotReported() throws Exception {
        controller.initController(2, new Point(W, H));
        // This rect holds only x 200–299 and y 120–299 of the code, which is not enough to decode.
        // The next rect contains the whole code with a margin of 50 pixels at the sides and 40
        // above and below.
        controller.setScanRect(new Rect(0, 0, 300, 300));
        controller.startScanning();

        showFor(first, 10);
        assertEquals(0, count("nativeOnCameraLayerQRCodeScanned"));

        controller.setScanRect(new Rect(150, 80, 490, 400));
        scanUntil(first, "first code");
    }

    @Test
    public void camera1ScansPreviewFramesWhileFocusing() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(W, H);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        ShadowCamera shadowCamera = shadowOf(camera);

        controller.setCamera(camera);
        controller.initController(1, new Point(W, H));
        assertTrue(controller.startScanning());

        // One NV21 buffer, 12 bits a pixel, and the camera focusing.
        assertEquals(1, shadowCamera.getAddedCallbackBuffers().size());
        // NV21 needs 640 × 480 × 3 / 2 = 460800 bytes.
        assertEquals(W * H * 3 / 2, shadowCamera.getAddedCallbackBuffers().get(0).length);
        assertTrue(shadowCamera.hasRequestedAutoFocus());

        // The first W*H bytes are the luminance plane; copyOf pads the chroma with zeros, which
        // the scan does not need.
        shadowCamera.invokePreviewCallback(Arrays.copyOf(first, W * H * 3 / 2));
        assertEquals("first code", NativeGame.await("nativeOnCameraLayerQRCodeScanned").arg(0));

        // A finished focus starts the next one two seconds later.
        shadowCamera.invokeAutoFocusCallback(true, camera);
        assertFalse(shadowCamera.hasRequestedAutoFocus());
        NativeGame.runFor(2000);
        assertTrue(shadowCamera.hasRequestedAutoFocus());

        controller.stopScanning();
        // Stopping the scan cancels the pending focus.
        assertFalse(shadowCamera.hasRequestedAutoFocus());

        // A new camera, as after a pause: YV12 rows are padded to 16 bytes, 1008 * 480 + 2 * 512 * 240.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        Camera next = Camera.open(1);
        // The first camera's parameters are reused. The chroma stride is 1008 / 2 = 504, padded to
        // 512, so the buffer is 483840 + 245760 = 729600 bytes.
        parameters.setPreviewSize(1000, 480);
        parameters.setPreviewFormat(ImageFormat.YV12);
        next.setParameters(parameters);
        controller.setCamera(next);
        controller.startScanning();
        assertEquals(729600, shadowOf(next).getAddedCallbackBuffers().get(0).length);
        // Starting with a new camera sizes a new buffer and starts focusing again.
        assertTrue(shadowOf(next).hasRequestedAutoFocus());
    }
}
