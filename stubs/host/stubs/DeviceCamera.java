/*
 * Stand-in for the Camera1 device's lock: Robolectric's camera can be unlocked for a recorder but
 * not locked again. Here lock takes the camera back, as reconnect does.
 */
package stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @Implementation
    protected void lock() {
        reconnect();
    }
}
