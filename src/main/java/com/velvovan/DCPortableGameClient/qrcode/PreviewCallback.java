/*
 * Forwards each camera preview frame to a handler as a message carrying the frame bytes plus the
 * configured width and height. setHandler(null, 0, null) detaches it, after which frames are only
 * logged.
 */
package com.velvovan.DCPortableGameClient.qrcode;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class PreviewCallback implements Camera.PreviewCallback {

    private static final String TAG = "CameraView";

    private Point camResolution;
    private Handler previewHandler;
    private int previewMessage;

    public void setHandler(Handler previewHandler, int previewMessage, Point camResolution) {
        Log.d(TAG, "setHandler");
        this.previewHandler = previewHandler;
        this.previewMessage = previewMessage;
        this.camResolution = camResolution;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read once into a local so a concurrent detach cannot null it between the check and the
        // send.
        Handler thePreviewHandler = previewHandler;
        if (camResolution != null && thePreviewHandler != null) {
            Message message = thePreviewHandler.obtainMessage(previewMessage, camResolution.x, camResolution.y, data);
            message.sendToTarget();
        } else {
            Log.d(TAG, "Got preview callback, but no handler or resolution available");
        }
    }
}
