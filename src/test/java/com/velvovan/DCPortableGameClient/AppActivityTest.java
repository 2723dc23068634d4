/*
 * Starts AppActivity through TestHost and checks what onCreate leaves behind: the platform kit
 * reports the app name, no camera layer exists yet, and the host view is the first child of the
 * layout.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Intent;

import com.velvovan.DCPortableGameClient.Camera.CameraBaseView;
import com.velvovan.DCPortableGameClient.FacebookSDK.FacebookManager;
import com.velvovan.DCPortableGameClient.Utility.DCPlatformKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startsWithTheBridgesReadyAndForwardsResultsToFacebook() {
        AppActivity activity = TestHost.start();

        assertEquals(activity.getString(R.string.app_name), DCPlatformKit.getApplicationDisplayName());
        assertNull(CameraBaseView.getView());
        assertEquals(TestHost.glView(activity), TestHost.layout(activity).getChildAt(0));

        FacebookManager.login(FacebookManager.permissions.READ.ordinal());
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering the login screen with RESULT_CANCELED sends the result through
        // AppActivity.onActivityResult to FacebookManager, and the game must then hear the
        // cancelled callback and nothing else.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList("nativeOnLoginCancelled"), NativeGame.names());
    }
}
