package com.velvovan.DCPortableGameClient;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stubs.NativeGame;

/**
 * What the tests share: AppActivity started afresh, the views that it hosts, and camera frames.
 */
public final class TestHost {

    /** The lifecycle of the activity that start made last. */
    public static ActivityController<AppActivity> controller;

    private TestHost() {
    }

    /** Starts AppActivity with nobody signed in and an empty record of native callbacks. */
    public static AppActivity start() {
        NativeGame.clear();
        AccessToken.setCurrentAccessToken(null);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        return controller.get();
    }

    public static RelativeLayout layout(AppActivity activity) {
        return (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static View glView(AppActivity activity) {
        return layout(activity).getChildAt(0);
    }

    public static int count(String name) {
        return (int) NativeGame.names().stream().filter(name::equals).count();
    }

    /**
     * The luminance of a white frame with a QR code of the text, size pixels wide, at left, top.
     */
    public static byte[] qrFrame(String text, int width, int height, int left, int top, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[width * height];
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (matrix.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
