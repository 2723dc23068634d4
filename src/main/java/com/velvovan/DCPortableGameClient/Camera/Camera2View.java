/*
 * Runs an Android camera2 camera behind a SurfaceView. When the surface is created, it picks the
 * camera facing the requested side, sizes the preview to the view, waits for that camera to be
 * reported available and opens it. Once open, a repeating preview request draws into the holder's
 * surface, and the first completed frame reports readiness to native code. Scanning rebuilds the
 * session with an extra YUV ImageReader target and hands each frame's luminance bytes, by
 * reflection, to a QR-code object. Recording rebuilds it with a MediaRecorder surface, and saving
 * stops the recorder and returns to preview. Each rebuild closes the current session first and
 * creates the next one 500 ms later on mHandler, and the one-permit semaphore mCameraLock is held
 * across the open and around teardown, scan stop and save.
 */
package com.velvovan.DCPortableGameClient.Camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * TargetApi only tells lint that the camera2 calls below are intended for API 21 and up; it adds
 * no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2View extends CameraBaseView implements SurfaceHolder.Callback {
    /**
     * Surface of this holder is a target of every session built here; surfaceCreated replaces it
     * with the holder it receives.
     */
    private SurfaceHolder mHolder = null;
    /**
     * One permit. The open path takes it with a 3 s timeout and gives it back in onOpened, or in
     * onDisconnected or onError before onOpened. Teardown, scan stop and save block on it, so they
     * wait for an open in progress to finish.
     */
    private Semaphore mCameraLock = new Semaphore(1);

    /**
     * Set by surfaceCreated to the first camera whose facing matches cameraPosition; null after
     * that search means no camera matched, and _captureCamera reads its characteristics again to
     * size the video.
     */
    private String mCameraId = null;
    /**
     * Set in onOpened and cleared on disconnect, error or destroy; every posted runnable and
     * session callback rechecks it, because it can be cleared while they wait.
     */
    private CameraDevice mCameraDevice = null;
    /**
     * YUV_420_888 reader of previewSize holding at most 2 images, recreated on every open and used
     * only as the second target of scan sessions.
     */
    private ImageReader mImageReader;
    /**
     * Kept in a field so the callback can unregister itself once its camera becomes available.
     */
    private CameraManager.AvailabilityCallback availabilityCallback = null;

    /**
     * Rebuilt for every new session and set to null before each reconfiguration; onConfigured
     * builds mRequest from whatever builder is current.
     */
    private CaptureRequest.Builder mRequestBuilder = null;
    private CaptureRequest mRequest = null;
    /**
     * At most one session is kept; each path closes and nulls it before creating the next.
     */
    private CameraCaptureSession mCaptureSession = null;

    /**
     * Becomes true on the first completed preview frame and false only in _stopCamera; scanning,
     * capture, save and scan stop all require it.
     */
    private boolean isCameraReady = false;
    /**
     * Non-null from recorder setup in _captureCamera until it is stopped or fails, which blocks a
     * second capture from starting meanwhile.
     */
    private MediaRecorder mRecorder = null;
    /**
     * True only after mRecorder.start succeeded inside the record session's first completed frame;
     * _saveCamera requires it.
     */
    private boolean isRecording = false;

    /**
     * Set by _stopScanning; the next preview session clears it only after the finish call
     * succeeds, so a failing reflective call is tried again on every completed frame.
     */
    private boolean shouldSendScanFinish = false;
    private CameraCaptureSession.CaptureCallback scanCaptureCallback = null;

    /**
     * Registers this view as its own holder callback, so the camera is opened only once
     * surfaceCreated arrives; the context is held weakly and later cast to Activity.
     */
    public Camera2View(Context context) {
        super(context);

        ctx = new WeakReference<Context>(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Returns the smallest-area size at least w by h, else choices[0]. Example: choices 640x480,
     * 1280x720, 1920x1080 with w=1000, h=600 keep the last two, and 1280x720 (921600) beats
     * 1920x1080 (2073600). With w=2000, h=1200 none qualify and 640x480 is returned. An empty
     * array throws ArrayIndexOutOfBoundsException.
     */
    static private Size chooseOptimalSize(final Size[] choices, final int w, final int h) {
        final List<Size> bigEnough = new ArrayList<Size>();
        for (final Size option : choices) {
            if (option.getWidth() >= w && option.getHeight() >= h) {
                bigEnough.add(option);
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizedByArea());
        } else {
            return choices[0];
        }
    }

    /**
     * Areas are multiplied as long so large sizes cannot overflow int, and signum reduces the long
     * difference to -1, 0 or 1 instead of truncating it to an int whose sign could flip.
     */
    static private class CompareSizedByArea implements Comparator<Size> {

        @Override
        public int compare(final Size lhs, final Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Returns the first size, in array order, whose width equals height*4/3 with integer division
     * and is at most 1080 wide, else the last size. Example: 1440x1080 matches the ratio (1080*4/3
     * = 1440) but is too wide, and 640x480 (480*4/3 = 640) is accepted. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    static private Size chooseVideoSize(final Size[] choices) {
        for (final Size size : choices) {
            if (size.getWidth() == size.getHeight()*4/3 && size.getWidth() <= 1080) {
                return size;
            }
        }

        return choices[choices.length - 1];
    }

    protected void _onPause() {
    }

    /**
     * Nothing to do here: buffer size is fixed with setFixedSize in surfaceCreated, and sessions
     * are built from the same surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Camera search and open are posted to the UI thread through the context cast to Activity. The
     * open itself waits for an availability callback on mHandler and never runs inside this call.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        mHolder = holder;
        ((Activity) ctx.get()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CameraManager manager = (CameraManager) ctx.get().getSystemService(Context.CAMERA_SERVICE);
                try {
                    for (String tmpID : manager.getCameraIdList())
                    {
                        CameraCharacteristics characteristics = manager.getCameraCharacteristics(tmpID);
                        // LENS_FACING is an Integer unboxed for ==; a front cameraPosition asks
                        // for LENS_FACING_FRONT, and every other position asks for
                        // LENS_FACING_BACK.
                        if (characteristics.get(CameraCharacteristics.LENS_FACING) == (cameraPosition == CameraPosition.CameraPosition_Front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK)) {
                            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                            CameraBaseView tmpView = getView();

                            // Preview size comes from the sizes this camera can deliver to a
                            // SurfaceHolder, sized to the view's current width and height.
                            Size optimalSize = chooseOptimalSize(map.getOutputSizes(SurfaceHolder.class), tmpView.getWidth(), tmpView.getHeight());
                            Log.d("Camera2View", "optimalSize w:" + optimalSize.getWidth() + " h:" + optimalSize.getHeight());

                            // previewSize is shared: it sizes the ImageReader and each scan
                            // buffer, and is passed to native code when the camera loads.
                            previewSize = new Point(optimalSize.getWidth(), optimalSize.getHeight());

                            if (QRCodeClass != null && cameraType == CameraType.CameraType_QRCode) {
                                try {
                                    Method initController = QRCodeClass.getMethod("initController", int.class, Point.class);
                                    initController.invoke(QRCodeObj, 2, previewSize);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Fixing the buffer size to a size the camera supports for
                            // SurfaceHolder lets the session accept this surface as a target.
                            mHolder.setFixedSize(optimalSize.getWidth(), optimalSize.getHeight());

                            // The first matching id wins; later cameras with the same facing are
                            // ignored.
                            mCameraId = tmpID;
                            break;
                        }
                    }

                    // No camera with the requested facing, or an empty id list, ends here with a
                    // failure report and no open.
                    if (mCameraId == null) {
                        nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
                        return;
                    }

                    // On first registration the manager reports the current availability of every
                    // known camera, so an already free camera is opened right away; a busy one is
                    // opened when it frees up.
                    availabilityCallback = new CameraManager.AvailabilityCallback() {
                        @Override
                        public void onCameraAvailable(String cameraId) {
                            super.onCameraAvailable(cameraId);
                            if (cameraId.equals(mCameraId)) {
                                try {
                                    // Unregistering first means later availability events for this
                                    // id, for example after this view closes the camera, cannot
                                    // start a second open.
                                    manager.unregisterAvailabilityCallback(availabilityCallback);


                                    // Waits up to 3 s for the permit; on success it stays held
                                    // until the open's callbacks give it back.
                                    if (!mCameraLock.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                                        nativeOnCameraLayerLoadFailed("Timeout Acquiring Camera");
                                    } else {
                                        // A forced destroy set before the open skips openCamera,
                                        // so the permit is handed back here instead.
                                        if (forceDestroy == false) {
                                            manager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                                                @Override
                                                public void onOpened(CameraDevice camera) {
                                                    Log.d("Camera2View", "onOpened");
                                                    // Device is stored before the permit is released, so
                                                    // a teardown blocked on the permit sees it and
                                                    // closes it.
                                                    mCameraDevice = camera;

                                                    mCameraLock.release();
                                                    // _startCamera only posts its session work 500 ms
                                                    // ahead, so the ImageReader below is in place before
                                                    // that work runs.
                                                    _startCamera();

                                                    // A reader from an earlier open is closed before it
                                                    // is replaced.
                                                    if (mImageReader != null)
                                                    {
                                                        mImageReader.close();
                                                        mImageReader = null;
                                                    }
                                                    mImageReader = ImageReader.newInstance(previewSize.x, previewSize.y, ImageFormat.YUV_420_888, /*maxImages*/ 2);
                                                }

                                                // Before onOpened the open's permit is still
                                                // held and only the callback has the device;
                                                // after it, onOpened has given the permit back.
                                                @Override
                                                public void onDisconnected(CameraDevice camera) {
                                                    // Clearing mCameraDevice makes pending posted
                                                    // runnables and session callbacks skip their work.
                                                    if (mCameraDevice != null) {
                                                        mCameraDevice.close();
                                                        mCameraDevice = null;
                                                    } else {
                                                        camera.close();
                                                        mCameraLock.release();
                                                    }
                                                }

                                                // Whoever closed the device holds or has given
                                                // back its own permit.
                                                @Override
                                                public void onClosed(CameraDevice camera) {
                                                }

                                                @Override
                                                public void onError(CameraDevice camera, int error) {
                                                    // Same permit rule as onDisconnected; the error code
                                                    // is reported in either branch.
                                                    if (mCameraDevice != null) {
                                                        mCameraDevice.close();
                                                        mCameraDevice = null;
                                                    } else {
                                                        camera.close();
                                                        mCameraLock.release();
                                                    }
                                                    nativeOnCameraLayerLoadFailed("Captured failed with error code: " + error);
                                                }
                                            }, mHandler);
                                        } else {
                                            // Nothing was opened, so the permit acquired above is
                                            // returned immediately.
                                            mCameraLock.release();
                                            nativeOnCameraLayerLoadFailed("Camera is forced to destroy");
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    // Interrupted while waiting for the permit; no open was
                                    // attempted.
                                    e.printStackTrace();
                                    nativeOnCameraLayerLoadFailed("Interrupted");
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                    nativeOnCameraLayerLoadFailed("Device Not Found When Create(Camera)");
                                }
                            }
                        }
                    };
                    // Availability callbacks, and so the open and its state callbacks, run on
                    // mHandler.
                    manager.registerAvailabilityCallback(availabilityCallback, mHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    nativeOnCameraLayerLoadFailed("Device Not Found When Create(Camera)");
                }
            }
        });
    }

    /**
     * The camera stays open here. In QR mode an active scan is stopped and flagged, so that the
     * next time the camera becomes ready its first frame restarts scanning.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("Camera2View", "surfaceDestroyed");
        if (QRCodeClass != null && cameraType == CameraType.CameraType_QRCode) {
            boolean isScanning = false;
            try {
                Method getIsScanning = QRCodeClass.getMethod("getIsScanning");
                // invoke returns Object, which is cast to boolean by unboxing; any reflective
                // failure is printed and leaves isScanning false.
                isScanning = (boolean) getIsScanning.invoke(QRCodeObj);
            } catch (Exception e) {
                e.printStackTrace();

            }
            if (isScanning) {
                Log.d("Camera2View", "shouldResumeScanning");
                shouldResumeScanning = true;
                stopScanningQuiet();
            }
        }
    }

    @Override
    protected void _setupCameraView() {
    }

    /**
     * Releases the QR controller, then closes any session and recorder and the device under the
     * permit, and finally the reader. A null QRCodeClass makes the reflective step throw inside
     * its try, where the exception is only printed.
     */
    @Override
    protected void _destroyCameraView() {
        Log.d("Camera2View", "_destroyCameraView");

        try {
            Method destroyController = QRCodeClass.getMethod("destroyController");
            destroyController.invoke(QRCodeObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Blocks without a timeout until an open in progress has handed its permit back, so
            // the device it sets is closed here.
            mCameraLock.acquire();
            _stopCamera();

            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mCameraLock.release();
        }

        // The reader is closed only after the device, outside the permit.
        if (mImageReader != null)
        {
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Does nothing without an open device. Otherwise it drops the current session and builder,
     * reapplies the stored view size and position, and 500 ms later builds a preview session whose
     * only target is the holder's surface.
     */
    @Override
    protected void _startCamera() {

        if (mCameraDevice != null) {
            // stop previous session
            if (mCaptureSession != null) {
                try {
                    mCaptureSession.abortCaptures();
                    mCaptureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    Log.d("Camera2View", "Cannot stop capture session, force closing");
                    e.printStackTrace();
                } finally {
                    mCaptureSession.close();
                    mCaptureSession = null;
                }
            }

            if (mRequestBuilder != null) {
                mRequestBuilder = null;
            }

            // Size is reapplied when either stored dimension is positive, and position when either
            // coordinate is nonzero.
            if (viewWidth > 0 || viewHeight > 0) {
                Log.d("Camera2View", "_startCamera setSize w:" + viewWidth + " h:" + viewHeight);
                setSize(viewWidth, viewHeight);
            }

            if (viewPosX != 0 || viewPosY != 0) {
                setPosition(viewPosX, viewPosY, viewRcWidth, viewRcHeight);
            }

            // Device is read again when the delay ends, since a disconnect, error or destroy can
            // clear it in between.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("Camera2View", "_startCamera mRequestBuilder");
                        if (mCameraDevice == null) {
                            nativeOnCameraLayerLoadFailed("CameraDevice is null, cannot create capture request");
                        }
                        else {
                            mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            mRequestBuilder.addTarget(mHolder.getSurface());
                            List<Surface> surfaces = new ArrayList<Surface>();
                            surfaces.add(mHolder.getSurface());

                            // Session setup is asynchronous; onConfigured checks the device again
                            // before storing the session.
                            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(CameraCaptureSession session) {
                                    if (mCameraDevice != null) {
                                        Log.d("Camera2View", "_startCamera onConfigured");
                                        mCaptureSession = session;
                                        try {
                                            mRequest = mRequestBuilder.build();
                                            mCaptureSession.setRepeatingRequest(mRequest, new CameraCaptureSession.CaptureCallback() {
                                                @Override
                                                public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                                                    ;
                                                }

                                                @Override
                                                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                                    // isCameraReady is not reset by a restart from scan
                                                    // stop, save or a failed capture, so "loaded" is
                                                    // reported only after a fresh open or a _stopCamera.
                                                    if (isCameraReady == false && mCameraDevice != null) {
                                                        Log.d("Camera2View", "_startCamera onCaptureCompleted");
                                                        isCameraReady = true;
                                                        nativeOnCameraLayerLoaded(previewSize.x, previewSize.y);

                                                        if (shouldResumeScanning) {
                                                            Log.d("CameraView", "ResumeScanning");
                                                            shouldResumeScanning = false;
                                                            startScanning();
                                                        }
                                                    }

                                                    // This runs on every completed frame while the flag
                                                    // is set, not only the first.
                                                    if (shouldSendScanFinish == true) {
                                                        Log.d("Camera2View", "shouldSendScanFinish");
                                                        try {
                                                            Method nativeOnCameraLayerQRCodeFinished = QRCodeClass.getMethod("nativeOnCameraLayerQRCodeFinished");
                                                            nativeOnCameraLayerQRCodeFinished.invoke(QRCodeObj);
                                                            shouldSendScanFinish = false;
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }, mHandler);
                                        } catch (CameraAccessException e) {
                                            e.printStackTrace();
                                            nativeOnCameraLayerLoadFailed("Cannot Send Capture Request");
                                        }
                                    }
                                }

                                @Override
                                public void onConfigureFailed(CameraCaptureSession session) {
                                    nativeOnCameraLayerLoadFailed("Cannot Create Session");
                                }
                            }, mHandler);
                        }
                    }
                    catch (IllegalStateException e) {
                        e.printStackTrace();
                        nativeOnCameraLayerLoadFailed("Camera is not ready");
                    }
                    catch (CameraAccessException e) {
                        e.printStackTrace();
                        nativeOnCameraLayerLoadFailed("Device Not Found when start(Camera)");
                    }
                    catch (Exception e) {
                        Log.d("CameraView", "startCamera Exception");
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    /**
     * Works only when ready. It closes the session without aborting it and, if a recorder exists,
     * stops it and reports the file or a failure; the device stays open.
     */
    @Override
    protected void _stopCamera() {

        if (isCameraReady == true)
        {
            isCameraReady = false;

            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            String error = null;

            if (mRecorder != null) {
                try {
                    // A RuntimeException from stop, including the IllegalStateException of a
                    // recorder prepared but never started, means no usable recording, and a
                    // failure is reported.
                    mRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    error = "Recorder is force quit";
                } finally {
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                    isRecording = false;

                    if (error == null) {
                        // Reported from finally, so a stop that succeeded still reports the
                        // capture after the recorder is released.
                        nativeOnCameraLayerCaptured(fileName);
                    }
                    else {
                        nativeOnCameraLayerCaptureFailed(error);
                    }
                }
            }
        }
    }

    /**
     * Scanning is set up by _ScanCamera, which needs a ready camera and a loaded QR class.
     */
    @Override
    protected void _startScanning() {
        _ScanCamera();
    }

    /**
     * Under the permit it ends the scan session, flags the finish notice and restarts preview. The
     * new session is created 500 ms later by _startCamera's posted work, after the permit is
     * released.
     */
    @Override
    protected void _stopScanning() {
        Log.d("Camera2View", "stopScanning");
        if (isCameraReady == true)
        {
            try {
                mCameraLock.acquire();

                if (mCaptureSession != null) {
                    try {
                        mCaptureSession.stopRepeating();
                        mCaptureSession.abortCaptures();
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    mCaptureSession.close();
                    mCaptureSession = null;
                }
                Log.d("Camera2View", "Restart camera");
                shouldSendScanFinish = true;
                _startCamera();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mCameraLock.release();
            }
        }
    }

    /**
     * Looked up again each time _ScanCamera runs, and invoked once for every frame the scan reads.
     */
    private Method sendScanDataToHandler;
    /**
     * Returns early when QRCodeClass is null, when the camera is not ready, or when
     * sendScanDataToHandler cannot be found. Otherwise it drops the current session and, 500 ms
     * later, builds one whose request targets both the holder's surface and the ImageReader.
     */
    protected void _ScanCamera() {
        if (QRCodeClass == null)
        {
            Log.d("CameraView", "QRCode class is null !!");
            return;
        }

        if (isCameraReady == true) {
            try {
                sendScanDataToHandler = QRCodeClass.getMethod("sendScanDataToHandler", int.class, int.class, Object.class);
            }catch (Exception e){
                e.printStackTrace();
                Log.d("CameraView", "sendScanDataToHandler is null !!");
                return;
            }

            if (mCaptureSession != null) {
                try {
                    mCaptureSession.abortCaptures();
                    mCaptureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    Log.d("Camera2View", "Cannot stop capture session, force closing");
                    e.printStackTrace();
                } finally {
                    mCaptureSession.close();
                    mCaptureSession = null;
                }
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // mCameraDevice and mImageReader are read 500 ms later. Teardown in that
                        // gap has closed them, which is reported as the camera not being ready.
                        if (mCameraDevice == null || mImageReader == null) {
                            throw new IllegalStateException("Camera is closed");
                        }
                        mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        mRequestBuilder.addTarget(mHolder.getSurface());
                        mRequestBuilder.addTarget(mImageReader.getSurface());
                        // Continuous-picture autofocus keeps refocusing during the scan without
                        // any trigger request.
                        mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                        Log.d("Camera2View", "mRequestBuilder");

                        List<Surface> surfaces = new ArrayList<Surface>();
                        surfaces.add(mHolder.getSurface());
                        surfaces.add(mImageReader.getSurface());

                        mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {


                                if (mCameraDevice != null) {
                                    Log.d("Camera2View", "_ScanCamera onConfigured");

                                    mCaptureSession = cameraCaptureSession;

                                    scanCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                                        @Override
                                        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {}
                                        @Override
                                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                            // The reader can be closed by teardown while frames of
                                            // this session are still completing.
                                            if (mImageReader == null) {
                                                Log.d("onCaptureCompleted", "mImageReader = null");
                                                return;
                                            }

                                            try {
                                                // acquireLatestImage returns the newest frame and
                                                // discards older queued ones, or null when none has
                                                // arrived yet.
                                                Image image = mImageReader.acquireLatestImage();
                                                if (image == null) {
                                                    Log.d("onCaptureCompleted", "image = null");
                                                    return;
                                                }

                                                // Only plane 0, the luminance (Y) plane of
                                                // YUV_420_888, is copied, row by row, since its
                                                // row stride can exceed previewSize.x.
                                                Image.Plane plane = image.getPlanes()[0];
                                                ByteBuffer buffer = plane.getBuffer();
                                                int rowStride = plane.getRowStride();
                                                // Example: a 1280x720 preview gives a 921600-byte
                                                // array. With a row stride of 1344, row 2 is read
                                                // from buffer offset 2688 and written at 2560, and
                                                // the 64 padding bytes at the end of each row are
                                                // skipped.
                                                byte[] data = new byte[previewSize.x * previewSize.y];
                                                for (int row = 0; row < previewSize.y; row++) {
                                                    buffer.position(row * rowStride);
                                                    buffer.get(data, row * previewSize.x, previewSize.x);
                                                }
                                                // Image is closed before the handler call, so the
                                                // reader gets its buffer back while the copied data
                                                // is processed.
                                                image.close();

                                                try {
                                                    // Width, height and the luminance array go to the QR
                                                    // object in that order; the array is passed as
                                                    // Object to match the looked-up signature.
                                                    sendScanDataToHandler.invoke(QRCodeObj, previewSize.x, previewSize.y, data);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };

                                    try {
                                        mRequest = mRequestBuilder.build();
                                        // The QR object is told scanning has started only after
                                        // setRepeatingRequest returned without throwing.
                                        mCaptureSession.setRepeatingRequest(mRequest, scanCaptureCallback, mHandler);
                                        try {
                                            Method nativeOnCameraLayerQRCodeScanning = QRCodeClass.getMethod("nativeOnCameraLayerQRCodeScanning");
                                            nativeOnCameraLayerQRCodeScanning.invoke(QRCodeObj);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (CameraAccessException e) {
                                        e.printStackTrace();
                                        try {
                                            Method nativeOnCameraLayerQRCodeFailed = QRCodeClass.getMethod("nativeOnCameraLayerQRCodeFailed", String.class);
                                            nativeOnCameraLayerQRCodeFailed.invoke(QRCodeObj, "Cannot Send Capture Request");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    catch (IllegalStateException ex) {
                                        ex.printStackTrace();
                                        try {
                                            Method nativeOnCameraLayerQRCodeFailed = QRCodeClass.getMethod("nativeOnCameraLayerQRCodeFailed", String.class);
                                            nativeOnCameraLayerQRCodeFailed.invoke(QRCodeObj, "IllegalStateException, Cannot Send Capture Request");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                Log.d("Camera2View", "_ScanCamera onConfigureFailed");
                                try {
                                    Method nativeOnCameraLayerQRCodeFailed = QRCodeClass.getMethod("nativeOnCameraLayerQRCodeFailed", String.class);
                                    nativeOnCameraLayerQRCodeFailed.invoke(QRCodeObj, "Cannot Create Session");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }, mHandler);
                    }
                    catch (IllegalStateException e) {
                        e.printStackTrace();
                        try {
                            Method nativeOnCameraLayerQRCodeFailed = QRCodeClass.getMethod("nativeOnCameraLayerQRCodeFailed", String.class);
                            nativeOnCameraLayerQRCodeFailed.invoke(QRCodeObj, "Camera is not ready");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    catch (CameraAccessException e) {
                        e.printStackTrace();
                        try {
                            Method nativeOnCameraLayerQRCodeFailed = QRCodeClass.getMethod("nativeOnCameraLayerQRCodeFailed", String.class);
                            nativeOnCameraLayerQRCodeFailed.invoke(QRCodeObj, "Device Not Found when start(Camera)");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Starts a recording to tmp.mp4. It needs a ready camera, no recording and no recorder yet,
     * and non-null appDir and fileName. The recorder is prepared before the preview session is
     * dropped, and 500 ms later a record session targets the holder and the recorder's surface.
     */
    @Override
    protected void _captureCamera() {

        if (isCameraReady == false || isRecording == true)
        {
            Log.d("Camera2View", "isRecording || Camera not ready, skip capture");
            return;
        }

        // A non-null recorder means a capture is already being set up or running.
        if (mRecorder != null)
        {
            Log.d("Camera2View", "mRecorder is null, skip capture");
            return;
        }

        if (appDir != null &&
            fileName != null)
        {
            Log.d("Camera2View", "_captureCamera");
            // Mounted external storage with an existing or creatable mediaDir gets the file;
            // otherwise appDir does. The name is always tmp.mp4, so each recording replaces the
            // last one.
            boolean isExternalMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isExternalMounted == true) {
                if (!mediaDir.exists()) {
                    if (!mediaDir.mkdirs()) {
                        isExternalMounted = false;
                    }
                }
                fileName = mediaDir.getPath() + File.separator + "tmp.mp4";
            }

            if (isExternalMounted == false) {
                fileName = appDir.getPath() + File.separator + "tmp.mp4";
            }

            Size videoSize = null;
            try {
                CameraManager manager = (CameraManager) ctx.get().getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // Video size comes from the sizes this camera can deliver to a MediaRecorder,
                // chosen by chooseVideoSize.
                videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
            } catch (CameraAccessException e) {
                e.printStackTrace();
                nativeOnCameraLayerCaptureFailed("Device Not Found(Camera)");
                return;
            }

            Log.d("Camera2View", "setup recorder with videoSize " + videoSize.getWidth() + ", " + videoSize.getHeight());

            // MediaRecorder needs this order: sources before the output format, format before the
            // file, sizes and encoders, and all of these before prepare.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(fileName);
            // 10,000,000 bits per second at 30 frames per second, with H.264 video and AAC audio
            // in an MPEG-4 file.
            mRecorder.setVideoEncodingBitRate(10000000);
            mRecorder.setVideoFrameRate(30);
            mRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // Runs on a recorder error at any point: it releases and clears the recorder and
            // reports failure, and a still-pending record runnable then sees the null and returns.
            mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.d("Camera2View", "setOnErrorListener");
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                    isRecording = false;

                    nativeOnCameraLayerCaptureFailed("Recorder Error with code: " + what + " extra: " + extra);
                }
            });

            try {
                // On prepare failure the old session is still running, and _startCamera rebuilds
                // it as plain preview.
                mRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mRecorder.release();
                mRecorder = null;
                nativeOnCameraLayerCaptureFailed("Cannot Create Recorder");
                _startCamera();
                return;
            }

            // stop previous session
            if (mCaptureSession != null) {
                try {
                    mCaptureSession.abortCaptures();
                    mCaptureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    Log.d("Camera2View", "Cannot stop capture session, force closing");
                    e.printStackTrace();
                } finally {
                    mCaptureSession.close();
                    mCaptureSession = null;
                }
            }

            if (mRequestBuilder != null) {
                mRequestBuilder = null;
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Teardown or the error listener in the 500 ms gap has released the recorder
                    // and reported it. A device lost in that gap fails the capture below.
                    if (mRecorder == null) {
                        return;
                    }
                    try {
                        if (mCameraDevice == null) {
                            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
                        }
                        // TEMPLATE_RECORD sets up the request for steady video frames sent to both
                        // the screen and the recorder.
                        mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        mRequestBuilder.addTarget(mHolder.getSurface());
                        mRequestBuilder.addTarget(mRecorder.getSurface());

                        List<Surface> surfaces = new ArrayList<Surface>();
                        surfaces.add(mHolder.getSurface());
                        surfaces.add(mRecorder.getSurface());

                        mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {

                                if (mCameraDevice != null) {
                                    mCaptureSession = session;
                                    Log.d("Camera2View", "_captureCamera onConfigured");

                                    try {
                                        mRequest = mRequestBuilder.build();
                                        mCaptureSession.setRepeatingRequest(mRequest, new CameraCaptureSession.CaptureCallback() {
                                            @Override
                                            public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                                                ;
                                            }

                                            @Override
                                            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                                // The recorder starts on the first completed frame
                                                // of the record session; isRecording then keeps
                                                // later frames from starting it again. A start
                                                // failure releases it, reports, and goes back to
                                                // preview.
                                                if (isRecording == false && mRecorder != null) {
                                                    try {
                                                        Log.d("Camera2View", "mRecorder.start()");
                                                        mRecorder.start();
                                                    } catch (IllegalStateException e) {
                                                        e.printStackTrace();
                                                        mRecorder.reset();
                                                        mRecorder.release();
                                                        mRecorder = null;
                                                        nativeOnCameraLayerCaptureFailed("Recorder is not ready");
                                                        _startCamera();
                                                        return;
                                                    }
                                                    isRecording = true;

                                                    // Native code learns recording is under way only
                                                    // after start succeeded.
                                                    nativeOnCameraLayerCapturing();
                                                }
                                            }
                                        }, mHandler);
                                    } catch (CameraAccessException e) {
                                        e.printStackTrace();
                                        mRecorder.reset();
                                        mRecorder.release();
                                        mRecorder = null;
                                        File tmpFile = new File(fileName);
                                        if (tmpFile.exists())
                                        {
                                            tmpFile.delete();
                                        }
                                        nativeOnCameraLayerCaptureFailed("Cannot Send Capture Request");
                                        _startCamera();
                                    }
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                mRecorder.reset();
                                mRecorder.release();
                                mRecorder = null;
                                File tmpFile = new File(fileName);
                                if (tmpFile.exists())
                                {
                                    tmpFile.delete();
                                }
                                nativeOnCameraLayerCaptureFailed("Cannot Create Session");
                                _startCamera();
                            }
                        }, mHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        mRecorder.reset();
                        mRecorder.release();
                        mRecorder = null;
                        File tmpFile = new File(fileName);
                        if (tmpFile.exists())
                        {
                            tmpFile.delete();
                        }
                        nativeOnCameraLayerCaptureFailed("Cannot Create Recorder");
                        _startCamera();
                    }
                }
            }, 500);
        }
        else
        {
            // Reached when appDir or fileName is null; no recorder was created.
            nativeOnCameraLayerCaptureFailed("Cannot get Directory");
        }
    }

    /**
     * Needs a ready camera with a recording running. Under the permit it ends the session and
     * stops the recorder, restarts preview, releases the permit, and only then reports the saved
     * file or the failure to native code.
     */
    @Override
    protected void _saveCamera() {
        if (isCameraReady == true && isRecording == true)
        {
            try {
                String error = null;

                mCameraLock.acquire();

                if (mCaptureSession != null) {
                    try {
                        mCaptureSession.stopRepeating();
                        mCaptureSession.abortCaptures();
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    mCaptureSession.close();
                    mCaptureSession = null;
                }

                if (mRecorder != null)
                {
                    try {
                        Log.d("Camera2View", "mRecorder.stop");
                        // MediaRecorder.stop throws a RuntimeException when no valid audio or
                        // video data has been received yet, which the second catch reports as a
                        // recording that is too short.
                        mRecorder.stop();

                        Log.d("Camera2View", "mRecorder.reset");
                        mRecorder.reset();
                        mRecorder.release();
                        mRecorder = null;
                        isRecording = false;
                    }
                    catch (IllegalStateException e) {
                        e.printStackTrace();
                        mCameraLock.release();
                        return;
                    }
                    catch (RuntimeException e) {
                        Log.d("Camera2View", "RuntimeException");
                        e.printStackTrace();
                        mRecorder.reset();
                        mRecorder.release();
                        mRecorder = null;
                        isRecording = false;
                        File tmpFile = new File(fileName);
                        if (tmpFile.exists())
                        {
                            tmpFile.delete();
                        }
                        error = "Record session is too short";
                    }
                }

                // Preview is restarted before the permit is released, though its session is only
                // created 500 ms later.
                _startCamera();
                mCameraLock.release();

                if (error == null) {
                    nativeOnCameraLayerCaptured(fileName);
                }
                else {
                    nativeOnCameraLayerCaptureFailed(error);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d("Camera2View", "!isRecording || Camera not ready, skip _saveCamera");
        }
    }

    /**
     * These JNI callbacks carry camera results to native code and must be registered by a loaded
     * native library, or each call throws UnsatisfiedLinkError.
     */
    private native void nativeOnCameraLayerLoaded(int previewWidthInPixels, int previewHeightInPixels);
    private native void nativeOnCameraLayerCaptured(String filename);
    private native void nativeOnCameraLayerCaptureFailed(String errorMessage);
    private native void nativeOnCameraLayerCapturing();
}
