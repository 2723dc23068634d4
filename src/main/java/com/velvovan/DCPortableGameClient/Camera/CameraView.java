/*
 * Runs an Android camera preview and MP4 video recording for a native layer, and reports each
 * outcome through JNI callbacks. When the surface is created, the code opens the camera whose
 * facing matches cameraPosition, picks preview and picture sizes, and in QR-code mode hands the
 * camera to a helper object through reflection before starting the preview. _captureCamera unlocks
 * the camera and records through a MediaRecorder. _saveCamera or _stopCamera ends the recording,
 * and the QR scan state is carried across surface destroy and change through shouldResumeScanning.
 * mCamera, mRecorder, isRecording and fileName are shared across all of these steps.
 */
package com.velvovan.DCPortableGameClient.Camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

public class CameraView extends CameraBaseView implements SurfaceHolder.Callback {
    /**
     * Static, so it is shared by all instances, and each constructor overwrites it; the
     * orientation listener reads the context through get() on every event.
     */
    private static WeakReference<Context> ctx = null;
    private SurfaceHolder mHolder = null;
    /**
     * Index passed to Camera.open; it stays -1 until surfaceCreated finds a matching camera and is
     * later used to look up the camcorder profile.
     */
    private int mCameraId = -1;
    private Camera mCamera = null;
    private MediaRecorder mRecorder = null;
    /**
     * True only between a successful MediaRecorder.start and the stop, error or failure that tears
     * the recorder down; it gates both capture and save.
     */
    private boolean isRecording = false;
    private OrientationEventListener orientationEventListener = null;

    public CameraView(Context context) {
        super(context);

        ctx = new WeakReference<Context>(context);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Before Honeycomb, a camera preview surface had to be declared as a push-buffer surface;
        // later versions set this automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    //----------------------------------------------------------------------
    // CameraBaseView Protocol
    //----------------------------------------------------------------------
    @Override
    public void _startScanning() {
        // not to use
    }

    @Override
    public void _stopScanning() {
        Log.d("CameraView", " _stopScanning");

        try {
            // The method is looked up by name on QRCodeClass and invoked on QRCodeObj; any lookup
            // or invocation failure is printed and swallowed.
            Method nativeOnCameraLayerQRCodeFinished = QRCodeClass.getMethod("nativeOnCameraLayerQRCodeFinished");
            nativeOnCameraLayerQRCodeFinished.invoke(QRCodeObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void _onPause() {

   }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraView", "surfaceCreated");
        mHolder = holder;

        try {
            CameraInfo cameraInfo = new CameraInfo();
            // Takes the first camera whose facing equals the requested position; break stops the
            // search so later cameras of the same facing are ignored.
            for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == cameraPosition.getCameraInfo()) {
                    mCamera = Camera.open(i);
                    mCameraId = i;
                    break;
                }
            }
            if (mCamera == null) {
                nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
                return;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
            return;
        }

        try {
            // The preview display has to be attached before startPreview, which runs later in
            // _startCamera.
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            e.printStackTrace();
            nativeOnCameraLayerLoadFailed("Cannot Connect Camera");
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();

        CameraBaseView tmpView = CameraBaseView.getView();
        // The preview size is fitted to the width and height of the view returned by
        // CameraBaseView.getView().
        Size optimalPreviewSize = getOptimalSize(parameters.getSupportedPreviewSizes(), tmpView.getWidth(), tmpView.getHeight());
        previewSize = new Point(optimalPreviewSize.width, optimalPreviewSize.height);
        parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
        Log.d("CameraView", "previewSize w :" + previewSize.x + "  h :" + previewSize.y);

        // In QR mode the helper receives the camera and the preview size before parameters are
        // applied; a reflection failure reports load failure and returns before the preview
        // starts.
        if (QRCodeClass != null  && cameraType == CameraType.CameraType_QRCode) {
            try {
                Method setCamera = QRCodeClass.getMethod("setCamera", Camera.class);
                setCamera.invoke(QRCodeObj, mCamera);

                Method initController = QRCodeClass.getMethod("initController", int.class, Point.class);
                initController.invoke(QRCodeObj, 1, previewSize);
            } catch (Exception e) {
                e.printStackTrace();
                nativeOnCameraLayerLoadFailed("QRCodeClass = null");
                return;
            }
        }

        // The picture size is matched against the chosen preview size, so the two share an aspect
        // ratio whenever an exact match exists.
        Size optimalPictureSize = getOptimalSize(parameters.getSupportedPictureSizes(), previewSize.x, previewSize.y);
        parameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);

        // Both size changes take effect together in this single setParameters call.
        mCamera.setParameters(parameters);

        Log.d("CameraView", "cameraSize w :" + optimalPictureSize.width + "  h :" + optimalPictureSize.height);
        // Stored so that _startCamera can report the picture size through
        // nativeOnCameraLayerLoaded.
        cameraResolution = new Point(optimalPictureSize.width, optimalPictureSize.height);

        _startCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CameraView", "surfaceDestroyed");

        // If the helper says it is scanning, scanning is stopped now and flagged so that the next
        // surfaceChanged, which follows surfaceCreated, restarts it.
        if (QRCodeClass != null  && cameraType == CameraType.CameraType_QRCode) {
            boolean isScanning = false;
            try {
                Method getIsScanning = QRCodeClass.getMethod("getIsScanning");
                isScanning = (Boolean)getIsScanning.invoke(QRCodeObj);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isScanning) {
                Log.d("CameraView", "shouldResumeScanning");
                shouldResumeScanning = true;
                stopScanning();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d("CameraView", "surfaceChanged");

        // The flag is cleared before restarting, so each destroy triggers at most one resume.
        if (QRCodeClass != null  && cameraType == CameraType.CameraType_QRCode && shouldResumeScanning) {
            Log.d("CameraView", "ResumeScanning");
            shouldResumeScanning = false;
            startScanning();
        }
    }

    @Override
    protected void _setupCameraView() {
        Log.d("CameraView", "_setupCameraView");

    }

    @Override
    protected void _destroyCameraView() {
        Log.d("CameraView", "_destroyCameraView");
        // Stopping first ends any recording and the preview before the helper is destroyed and the
        // camera is released.
        _stopCamera();

        try {
            Method destroyController = QRCodeClass.getMethod("destroyController");
            destroyController.invoke(QRCodeObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCamera != null) {
            // The preview callback is cleared before release so that no frame is delivered to a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void _startCamera() {
        if (mCamera != null) {
            // A stored size is applied if either dimension is positive, and a position if any of
            // the four values is non-zero.
            if (viewWidth > 0 || viewHeight > 0) {
                setSize(viewWidth, viewHeight);
            }
            if (viewPosX != 0 || viewPosY != 0 || viewRcWidth != 0 || viewRcHeight != 0) {
                setPosition(viewPosX, viewPosY, viewRcWidth, viewRcHeight);
            }

            mCamera.startPreview();
            Log.d("CameraView", "startPreview");

            // A new listener is built on each start; _stopCamera disables it and drops the
            // reference.
            orientationEventListener = new OrientationEventListener(ctx.get()) {
                // Starts at 0, so setDisplayOrientation is not called until the display rotation
                // first moves away from 0.
                int _lastDegree = 0;

                @Override
                public void onOrientationChanged(int orientation) {
                    // Events arrive for small sensor changes, so the screen's display rotation is
                    // used rather than the raw angle; only real screen rotations change the
                    // outcome.
                    WindowManager windowManager = (WindowManager)ctx.get().getSystemService(Context.WINDOW_SERVICE);
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    int degrees = 0;
                    switch (rotation) {
                        case Surface.ROTATION_0:   degrees = 0;   break;
                        case Surface.ROTATION_90:  degrees = 90;  break;
                        case Surface.ROTATION_180: degrees = 180; break;
                        case Surface.ROTATION_270: degrees = 270; break;
                    }

                    if (degrees == _lastDegree) {
                        return;
                    }

                    try {
                        if (mCamera != null) {
                            // Example mappings: 0 gives 90, 90 gives 0, 180 gives 270, 270 gives
                            // 180. Adding 360 keeps the operand of % non-negative.
                            mCamera.setDisplayOrientation((90 - degrees + 360) % 360);
                        }
                        // Updated after a successful call or when there is no camera; an exception
                        // leaves the old value so the next event tries again.
                        _lastDegree = degrees;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            };

            // If the device cannot sense orientation, the listener is never enabled and the
            // display orientation is left as it is.
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }

            nativeOnCameraLayerLoaded(cameraResolution.x, cameraResolution.y);
        }
    }

    @Override
    protected void _stopCamera() {
        if (mCamera != null) {
            Log.d("CameraView", "_stopCamera");
            // Stopping during a recording finalises it. The IllegalStateException catch must come
            // before the RuntimeException catch because it is a subclass, and on that path the
            // file is still reported as captured.
            if (isRecording) {
                String error = null;
                Log.d("CameraView", "stop recorder");
                try {
                    mRecorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();

                } catch (RuntimeException e) {
                    e.printStackTrace();
                    error = "Recorder is force quit";
                }

                // The recorder is torn down and isRecording cleared on both the success and error
                // paths.
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                isRecording = false;
                if (error == null) {
                    nativeOnCameraLayerCaptured(fileName);
                } else {
                    nativeOnCameraLayerCaptureFailed(error);
                }
            }

            if (orientationEventListener != null) {
                orientationEventListener.disable();
                orientationEventListener = null;
            }

            // Only the preview stops here; the camera stays open until _destroyCameraView releases
            // it.
            mCamera.stopPreview();
        }
    }

    @Override
    protected void _captureCamera() {
        // Ignored while already recording or when no camera is open.
        if (mCamera != null && !isRecording) {
            if (appDir == null) {
                nativeOnCameraLayerCaptureFailed("Cannot get Directory");
                return;
            }
            // Unlocking lets MediaRecorder take the camera; the error listener, the prepare
            // failure and save all lock it again.
            mCamera.unlock();

            boolean useInternal = false;

            // External mediaDir is used when storage is mounted and the directory exists or can be
            // created; otherwise appDir is used. Either way, each capture writes to the same
            // tmp.mp4.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                useInternal = true;
            } else if (!mediaDir.exists() && !mediaDir.mkdirs()) {
                useInternal = true;
            } else {
                fileName = mediaDir.getPath() + File.separator + "tmp.mp4";
            }

            if (useInternal) {
                fileName = appDir.getPath() + File.separator + "tmp.mp4";
            }

            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            // MediaRecorder requires both sources to be set before setProfile.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // The high-quality profile for the opened camera index supplies the output format,
            // codecs, frame size and bit rates.
            CamcorderProfile mediaProfile =  CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
            mRecorder.setProfile(mediaProfile);
            mRecorder.setOutputFile(fileName);
            mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // A runtime recorder error undoes everything that capture set up, namely the
                    // recorder, the camera lock and isRecording, and then reports the codes.
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;

                    mCamera.lock();
                    isRecording = false;
                    nativeOnCameraLayerCaptureFailed("Recorder Error with code: " + what + " extra: " + extra);
                }
            });

            try {
                // If prepare fails, recording never started, so only the recorder and the camera
                // lock need undoing.
                mRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

                mCamera.lock();
                nativeOnCameraLayerCaptureFailed("Cannot Create Recorder");
                return;
            }

            mRecorder.start();
            isRecording = true;
            // Reported only after start returns, at which point isRecording is already true.
            nativeOnCameraLayerCapturing();
        }
    }

    @Override
    protected void _saveCamera() {
        // Saving does nothing unless a recording is in progress.
        if (mCamera != null && isRecording) {
            try {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

                mCamera.lock();
                isRecording = false;
                nativeOnCameraLayerCaptured(fileName);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // MediaRecorder.stop throws RuntimeException when no valid data was recorded, for
                // example right after start; the partial file is deleted and the failure is
                // reported.
                e.printStackTrace();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

                mCamera.lock();
                isRecording = false;

                File tmpFile = new File(fileName);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                nativeOnCameraLayerCaptureFailed("Record session is too short");
            }
        }
    }

    //---------------------------------------------------
    // JNI Callback
    //---------------------------------------------------
    private native void nativeOnCameraLayerLoaded(int width, int height);
    /**
     * These native methods report capture progress; nativeOnCameraLayerLoaded above carries the
     * picture size chosen in surfaceCreated.
     */
    private native void nativeOnCameraLayerCapturing();
    private native void nativeOnCameraLayerCaptured(String fileName);
    private native void nativeOnCameraLayerCaptureFailed(String error);

    //---------------------------------------------------
    // Helper Method
    //---------------------------------------------------

    private Size getLargestSize(List<Size> sizes) {
        // Returns the size with the most pixels. Ties keep the earlier entry, and an empty list
        // gives null.
        Size optimalSize = null;
        double tempPixel = 0;
        Log.d("CameraView", "getLargestPreviewSize ");
        for (Size size : sizes) {
            Log.d("CameraView", "size :" + size.width + "  h :" + size.height);
            // The cast to double comes before the multiply, so the product cannot overflow int.
            double pixel = (double) size.width * size.height;
            if (pixel > tempPixel) {
                tempPixel = pixel;
                optimalSize = size;
            }
        }
        return optimalSize;
    }

    private Size getOptimalSize(List<Size> sizes, int w, int h) {
        // A tolerance of zero compared with == means only an exact ratio match qualifies: 1280x720
        // matches a 1920x1080 target, but 1280x768 does not.
        final double ASPECT_TOLERANCE = 0;
        double targetRatio = (double) w / h;

        Log.d("CameraView", "getOptimalSize : w" + w + "  h :" + h);

        // A null list returns null, and an empty list also ends with null after both loops.
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        double targetArea = w * h;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            // Among exact-ratio sizes, the one with the area closest to w*h wins; on a tie the
            // earlier size is kept because the comparison is strict.
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) == ASPECT_TOLERANCE) {
                Log.d("CameraView", "Match AspectRatio Size " + size.width + "w " + size.height + "h");
                double area = size.width * size.height;
                if (Math.abs(area - targetArea)  < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(area - targetArea);
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // The fallback ignores ratio and takes the closest area. For a 1000x1000 target
            // (1,000,000), 1280x720 (921,600, difference 78,400) beats 1024x768 (786,432,
            // difference 213,568).
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                double area = size.width * size.height;
                if (Math.abs(area - targetArea)  < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(area - targetArea);
                }
            }
        }

        return optimalSize;
    }
}
