/*
 * Drives CameraBaseView end to end under Robolectric: each test starts AppActivity through
 * TestHost, registers a back-facing camera2 device, sets a layer up in the activity's layout and
 * checks the native callbacks that come back, by name and by argument. Permissions, layout,
 * recording and saving to the album, QR scanning, pause and resume, and the Camera1 CameraView are
 * each covered. Because CameraBaseView keeps its state in static fields, every test relies on
 * tearDown to destroy the layer and reset the stored layout.
 */
package com.velvovan.DCPortableGameClient.Camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.widget.RelativeLayout;

import com.velvovan.DCPortableGameClient.AppActivity;
import com.velvovan.DCPortableGameClient.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.DeviceScanImage;
import stubs.NativeGame;

import static com.velvovan.DCPortableGameClient.TestHost.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraBaseViewTest {

    /**
     * These are the ints that setupCameraView takes: as the pause test's assertions show, 1 is the
     * QR layer and 0 the video layer, and for position 0 is the front camera and 1 the back.
     */
    private static final int QR = 1;
    private static final int VIDEO = 0;
    private static final int FRONT = 0;
    private static final int BACK = 1;
    private static final String LOADED = "nativeOnCameraLayerLoaded";

    private AppActivity activity;
    private RelativeLayout layout;

    @Before
    public void setUp() {
        activity = TestHost.start();
        layout = TestHost.layout(activity);
        // Only one camera2 device is registered, id 0, facing back with a single 640x480 output
        // size; that is why a front request fails and the QR layer reports 640 and 480 when it
        // loads.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowOf((CameraManager) activity.getSystemService(CameraManager.class)).addCamera("0", back);
    }

    @After
    public void tearDown() throws Exception {
        // Destroying and then running the main looper until idle lets any work the destroy posted
        // finish before the next test starts.
        CameraBaseView.destroyCameraView();
        shadowOf(Looper.getMainLooper()).idle();
        // The layout that setSize and setPosition stored stays for the next layer.
        CameraBaseView.viewWidth = CameraBaseView.viewHeight = 0;
        CameraBaseView.viewPosX = CameraBaseView.viewPosY = 0;
        CameraBaseView.viewRcWidth = CameraBaseView.viewRcHeight = 0;
    }

    /**
     * Idling runs whatever setupCameraView posted to the main thread, so the layer or its
     * permission request exists when the helper returns.
     */
    private void setup(int type, int position) {
        CameraBaseView.setupCameraView(type, position, layout, TestHost.glView(activity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants all three permissions the video layer asks for, so neither layer type stops for a
     * request, and then waits for the loaded callback.
     */
    private void setupGranted(int type, int position) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setup(type, position);
        NativeGame.await(LOADED);
    }

    /**
     * Answers the last permission request through the activity, the same path a real answer takes;
     * the grants line up with the permissions in the order they were asked for.
     */
    private ShadowActivity.PermissionsRequest answerPermissions(int... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        return request;
    }

    @Test
    public void qrLayerLoadsOnceTheCameraPermissionIsGranted() {
        setup(QR, BACK);
        // Only the camera permission is asked for by a QR layer; once it is granted the layer is a
        // Camera2View placed at index 1, directly above the host view, and it reports the 640x480
        // size from setUp.
        ShadowActivity.PermissionsRequest request = answerPermissions(PackageManager.PERMISSION_GRANTED);

        assertEquals(CameraBaseView.CAMERA_PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertTrue(CameraBaseView.getView() instanceof Camera2View);
        assertSame(CameraBaseView.getView(), layout.getChildAt(1));
        assertEquals(Arrays.asList((Object) 640, 480), Arrays.asList(NativeGame.await(LOADED).args));
    }

    @Test
    public void videoLayerAsksForAudioAndStorageAndFailsWhenOneIsDenied() {
        setup(VIDEO, BACK);
        // Granted, denied, granted: the failure names the one permission that was denied,
        // RECORD_AUDIO, and the layout is left holding the host view alone.
        ShadowActivity.PermissionsRequest request = answerPermissions(PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);

        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals("Permission Denied " + Manifest.permission.RECORD_AUDIO,
                NativeGame.await("nativeOnCameraLayerLoadFailed").arg(0));
        assertEquals(1, layout.getChildCount());
        assertNull(CameraBaseView.getView());
    }

    @Test
    public void layerFailsWithoutACameraFacingThatWay() {
        // The permission is granted up front so no request gets in the way; the only registered
        // camera faces back, so asking for the front one fails and the layer never loads.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        setup(QR, FRONT);

        assertEquals("Device Not Found(Camera)", NativeGame.await("nativeOnCameraLayerLoadFailed").arg(0));
        assertEquals(0, count(LOADED));
    }

    @Test
    public void sizeAndPositionSetTheLayoutAndRestartReloads() {
        setupGranted(QR, BACK);
        CameraBaseView view = CameraBaseView.getView();

        // A size without a position centres the view in its parent.
        CameraBaseView.setSize(320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(240, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_IN_PARENT));

        // Once a position is given the centring rule goes: the view is anchored at the bottom, x
        // becomes the left margin, y the bottom margin, and the right margin is the given width
        // minus the view's width minus x.
        CameraBaseView.setPosition(400, 20, 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(0, params.getRule(RelativeLayout.CENTER_IN_PARENT));
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(400, params.leftMargin);
        assertEquals(20, params.bottomMargin);
        // 640 - 320 - 400 leaves the view 80 pixels past the right edge.
        assertEquals(-80, params.rightMargin);

        // Stopping and starting the camera loads the layer again, so the loaded callback has come
        // twice, once from setup and once from the restart.
        CameraBaseView.stopCamera();
        CameraBaseView.startCamera();
        NativeGame.runFor(1000);
        assertEquals(2, count(LOADED));
    }

    @Test
    public void recordsSavesToTheAlbumAndClearsTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setupGranted(VIDEO, BACK);
        // Nothing has been captured yet, so saving fails with "File not found".
        CameraBaseView.saveToAlbum();
        assertEquals("File not found", NativeGame.await("nativeOnCameraLayerSaveFailed").arg(0));

        // captureCamera reports capturing; saveCamera ends the capture and reports the path of the
        // cached clip, which is named tmp.mp4.
        CameraBaseView.captureCamera();
        NativeGame.await("nativeOnCameraLayerCapturing");
        CameraBaseView.saveCamera();
        File recording = new File((String) NativeGame.await("nativeOnCameraLayerCaptured").arg(0));
        assertEquals("tmp.mp4", recording.getName());

        // The recorder stand-in writes no file: the clip is put there as a device would.
        Files.write(recording.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        CameraBaseView.saveToAlbum();
        File saved = new File((String) NativeGame.await("nativeOnCameraLayerSaved").arg(0));
        // Saved clips go to a DCPortableGameClient folder in the public Pictures directory, and
        // the copy matches the cached clip byte for byte.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "DCPortableGameClient"), saved.getParentFile());
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(saved.toPath()));

        // clearCache removes the cached clip but leaves the copy in the album.
        CameraBaseView.clearCache();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recording.exists());
        assertTrue(saved.exists());

        // Torn down before the recorder started.
        CameraBaseView.captureCamera();
        CameraBaseView.destroyCameraView();
        NativeGame.runFor(1000);
        // The tear-down surfaces as a capture failure, and the earlier clip stays the only
        // captured callback.
        assertEquals("Recorder is force quit", NativeGame.await("nativeOnCameraLayerCaptureFailed").arg(0));
        assertEquals(1, count("nativeOnCameraLayerCaptured"));
    }

    @Test
    public void pauseDestroysTheLayerAndResumeRebuildsIt() throws Exception {
        setupGranted(QR, BACK);
        CameraBaseView.startScanning();

        // Pausing goes through AppActivity.onPause and leaves no camera view at all, only the host
        // view.
        TestHost.controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CameraBaseView.getView());
        assertEquals(1, layout.getChildCount());

        // Scanning goes on once the layer is back.
        DeviceScanImage.showFrame(TestHost.qrFrame("after pause", 640, 480, 200, 120, 240), 640);
        // Resuming goes through AppActivity.onResume and rebuilds the layer with the same type and
        // position, which means a second loaded callback, and the scan started before the pause
        // still finds the code.
        TestHost.controller.resume();
        NativeGame.runFor(2000);
        assertEquals("after pause", NativeGame.await("nativeOnCameraLayerQRCodeScanned").arg(0));
        assertEquals(2, count(LOADED));
        assertSame(CameraBaseView.getView(), layout.getChildAt(1));
        assertEquals(CameraBaseView.CameraType.CameraType_QRCode, CameraBaseView.cameraType);
        assertEquals(CameraBaseView.CameraPosition.CameraPosition_Back, CameraBaseView.cameraPosition);

        // Destroying by hand removes the view in the same way a pause does.
        CameraBaseView.destroyCameraView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CameraBaseView.getView());
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void qrLayerScansTheCodeInFrontOfTheCamera() throws Exception {
        setupGranted(QR, BACK);
        // The device pads each row of 640 pixels to 704 bytes.
        byte[] frame = TestHost.qrFrame("camera code", 640, 480, 200, 120, 240);
        // The last row needs only its 640 bytes, not a full stride: 704 * 479 + 640 = 337216 + 640
        // = 337856 bytes.
        byte[] padded = new byte[704 * 479 + 640];
        for (int row = 0; row < 480; row++) {
            // Row r moves from offset r * 640 in the packed frame to r * 704 in the padded one;
            // row 2, for example, goes from 1280 to 1408.
            System.arraycopy(frame, row * 640, padded, row * 704, 640);
        }
        DeviceScanImage.showFrame(padded, 704);

        // The fractions are left, top, width and height of the 640x480 preview: left 0.25 * 640 =
        // 160, top 0.1 * 480 = 48, right 160 + 0.5 * 640 = 480, bottom 48 + 0.8 * 480 = 432.
        CameraBaseView.setScanRect(0.25f, 0.1f, 0.5f, 0.8f);
        assertEquals(new android.graphics.Rect(160, 48, 480, 432), CameraBaseView.getView().getScanRect());
        CameraBaseView.startScanning();
        // The scanned text comes back, and scanning callbacks were sent along the way.
        assertEquals("camera code", NativeGame.await("nativeOnCameraLayerQRCodeScanned").arg(0));
        assertTrue(count("nativeOnCameraLayerQRCodeScanning") > 0);

        // Stopping ends the scan with a finished callback.
        CameraBaseView.stopScanning();
        NativeGame.await("nativeOnCameraLayerQRCodeFinished");

        // Torn down before the scan session was made.
        CameraBaseView.startScanning();
        CameraBaseView.destroyCameraView();
        NativeGame.runFor(1000);
        // The pending scan then fails with "Camera is not ready".
        assertEquals("Camera is not ready", NativeGame.await("nativeOnCameraLayerQRCodeFailed").arg(0));
    }

    @Test
    public void camera1ViewLoadsAndScansWithTheCameraThatFacesTheRightWay() throws Exception {
        // CameraView is built directly here, so the type and position that setupCameraView would
        // store are set by hand.
        CameraBaseView.cameraType = CameraBaseView.CameraType.CameraType_QRCode;
        CameraBaseView.cameraPosition = CameraBaseView.CameraPosition.CameraPosition_Back;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Only a front camera exists, at index 0, so a back-facing CameraView fails to load.
        ShadowCamera.addCameraInfo(0, front);
        CameraView view = new CameraView(activity);
        layout.addView(view, 1);
        assertEquals("Device Not Found(Camera)", NativeGame.await("nativeOnCameraLayerLoadFailed").arg(0));
        layout.removeView(view);

        // A default CameraInfo faces back, so with it at index 1 the next view loads.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        view = new CameraView(activity);
        layout.addView(view, 1);
        NativeGame.await(LOADED);
        // The preview size chosen on the Camera1 path is read back so the test frame fits it.
        Point preview = CameraBaseView.previewSize;

        CameraBaseView.startScanning();
        NativeGame.await("nativeOnCameraLayerQRCodeScanning");
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        byte[] frame = TestHost.qrFrame("camera1 code", preview.x, preview.y, 0, 0, Math.min(preview.x, preview.y));
        // A Camera1 preview buffer holds width * height * 3 / 2 bytes, the luminance plane plus
        // half as much colour data; a 640x480 preview, for example, gets 460800 bytes.
        shadowOf(camera).invokePreviewCallback(Arrays.copyOf(frame, preview.x * preview.y * 3 / 2));
        assertEquals("camera1 code", NativeGame.await("nativeOnCameraLayerQRCodeScanned").arg(0));

        // The back camera's picture turns with the display: upright at 90 degrees and at 0.
        OrientationEventListener turns = ReflectionHelpers.getField(view, "orientationEventListener");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        turns.onOrientationChanged(90);
        assertEquals(0, shadowOf(camera).getDisplayOrientation());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        turns.onOrientationChanged(0);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        // The surface goes while scanning and comes back with a new view: scanning goes on.
        CameraBaseView.mCachedParentLayout = layout;
        CameraBaseView.destroyCameraView();
        // Losing the view while a scan runs ends that scan with a finished callback.
        NativeGame.await("nativeOnCameraLayerQRCodeFinished");
        view = new CameraView(activity);
        layout.addView(view, 1);
        shadowOf(Looper.getMainLooper()).idle();
        camera = ReflectionHelpers.getField(view, "mCamera");
        // Earlier callbacks are cleared, so the scanned result awaited next must come from the new
        // view's camera.
        NativeGame.clear();
        shadowOf(camera).invokePreviewCallback(Arrays.copyOf(frame, preview.x * preview.y * 3 / 2));
        assertEquals("camera1 code", NativeGame.await("nativeOnCameraLayerQRCodeScanned").arg(0));

        CameraBaseView.stopScanning();
        NativeGame.await("nativeOnCameraLayerQRCodeFinished");

        // A recorder that can't open its file gives the camera back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A plain file takes the place of the media directory, so the recorder cannot make its
        // output file there.
        CameraBaseView.mediaDir = File.createTempFile("not", "dir");
        // Camera id 1, the back camera here, gets a QUALITY_HIGH profile for the recorder to read.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0,
                CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                10000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
        CameraBaseView.captureCamera();
        // The failure is reported, and the camera is locked again for the preview.
        assertEquals("Cannot Create Recorder", NativeGame.await("nativeOnCameraLayerCaptureFailed").arg(0));
        assertTrue(shadowOf(camera).isLocked());
    }
}
