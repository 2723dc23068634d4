/*
 * Stand-in for the camera device's media recorder: Robolectric's takes every call. Here, as a
 * device's does, prepare fails with an IOException when the output file can't be opened, and stop
 * fails with an IllegalStateException when the recorder never started.
 */
package stubs;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void prepare() {
        try {
            new FileOutputStream(getOutputPath()).close();
        } catch (IOException e) {
            DeviceMediaRecorder.<RuntimeException>raise(e);
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called before start");
        }
        super.stop();
    }

    /** MediaRecorder.prepare declares the IOException that the shadow's signature can't. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }
}
