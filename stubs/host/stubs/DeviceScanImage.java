/*
 * Stand-in for the camera device's picture: Robolectric's ImageReader images have no planes.
 * Here every image that an ImageReader hands out holds one plane, the Y plane that showFrame set
 * last: what the camera sees.
 */
package stubs;

import android.media.Image;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class DeviceScanImage extends ShadowImageReader.ShadowSurfaceImage {

    private static volatile byte[] yPlane = new byte[0];
    private static volatile int rowStride = 0;

    /** Puts a frame of this width before the camera: its luminance, one byte a pixel. */
    public static void showFrame(byte[] luminance, int width) {
        yPlane = luminance.clone();
        rowStride = width;
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        final ByteBuffer buffer = ByteBuffer.wrap(yPlane);
        final int stride = rowStride;
        return new Image.Plane[] {new Image.Plane() {
            @Override
            public int getRowStride() {
                return stride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        }};
    }
}
