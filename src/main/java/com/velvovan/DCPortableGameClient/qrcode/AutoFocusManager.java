/*
 * Keeps a focus loop going: start asks the camera to autofocus with this object as the callback,
 * onAutoFocus posts focusAgain to a main-looper handler two seconds later whether or not focus
 * succeeded, and focusAgain calls start again. All three entry points lock on this object, and
 * only the running flag breaks the loop; stop clears it, drops any pending rerun and cancels the
 * focus under way.
 */
package com.velvovan.DCPortableGameClient.qrcode;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps a Camera1 device focusing while the QR scanner runs: each finished autofocus starts the
 * next one after a pause, until stop.
 */
final class AutoFocusManager implements Camera.AutoFocusCallback {

    private static final String TAG = AutoFocusManager.class.getSimpleName();
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable focusAgain = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    /**
     * Starts focusing at once.
     */
    AutoFocusManager(Camera camera) {
        this.camera = camera;
        start();
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        if (running) {
            handler.postDelayed(focusAgain, AUTO_FOCUS_INTERVAL_MS);
        }
    }

    synchronized void start() {
        Log.d(TAG, "start");
        running = true;
        // Dropping a pending rerun first keeps a second call to start from running two loops at
        // once.
        handler.removeCallbacks(focusAgain);
        camera.autoFocus(this);
    }

    synchronized void stop() {
        Log.d(TAG, "stop");
        running = false;
        handler.removeCallbacks(focusAgain);
        camera.cancelAutoFocus();
    }
}
