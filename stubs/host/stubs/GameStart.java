/*
 * The start: runs App and AppActivity under Robolectric, the host that stands for the device,
 * with the native game's stand-in, then calls the bridges as the native game would and prints
 * each callback that comes back.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.velvovan.DCPortableGameClient.AppActivity;
import com.velvovan.DCPortableGameClient.Camera.CameraBaseView;
import com.velvovan.DCPortableGameClient.FacebookSDK.FacebookManager;
import com.velvovan.DCPortableGameClient.Utility.DCPlatformKit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(GameStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        System.out.println("native game -> getApplicationDisplayName: " + DCPlatformKit.getApplicationDisplayName());
        System.out.println("native game -> getApplicationVersionString: " + DCPlatformKit.getApplicationVersionString());
        System.out.println("native game -> getOpenUDID: " + DCPlatformKit.getOpenUDID());

        System.out.println("native game -> generateQRCodeData(\"Hello, player\", 300, 300)");
        CameraBaseView.generateQRCodeData("Hello, player", 300, 300);
        NativeGame.await("nativeOnCameraLayerQRCodeInfoGenerated");

        System.out.println("native game -> login(READ)");
        FacebookManager.login(FacebookManager.permissions.READ.ordinal());
        // The login screen answers through AppActivity.onActivityResult: the player signed in.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "1001")
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-1001"));

        System.out.println("native game -> fbGraphAPI(\"me\", {\"fields\":\"id,name\"}, GET)");
        FacebookManager.fbGraphAPI("me", "{\"fields\":\"id,name\"}", "GET", "", "cargo-1");
        NativeGame.await("nativeOnFbGraphAPIResult");
    }
}
