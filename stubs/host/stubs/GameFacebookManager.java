/*
 * Stand-in for the native game: receives FacebookManager's native callbacks into NativeGame.
 */
package stubs;

import com.velvovan.DCPortableGameClient.FacebookSDK.FacebookManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookManager.class)
public class GameFacebookManager {

    @Implementation
    protected static void nativeOnLoginSuccess(String result) {
        NativeGame.record("nativeOnLoginSuccess", result);
    }

    @Implementation
    protected static void nativeOnLoginCancelled(String result) {
        NativeGame.record("nativeOnLoginCancelled", result);
    }

    @Implementation
    protected static void nativeOnLoginError(String result) {
        NativeGame.record("nativeOnLoginError", result);
    }

    @Implementation
    protected static void nativeOnLogoutResult(String result) {
        NativeGame.record("nativeOnLogoutResult", result);
    }

    @Implementation
    protected static void nativeOnFbGraphAPIResult(String result, String cargo) {
        NativeGame.record("nativeOnFbGraphAPIResult", result, cargo);
    }

    @Implementation
    protected static void nativeOnFbGraphAPIError(String result, String cargo) {
        NativeGame.record("nativeOnFbGraphAPIError", result, cargo);
    }

    @Implementation
    protected static void nativeOnFbImageShareResult(String result, String cargo) {
        NativeGame.record("nativeOnFbImageShareResult", result, cargo);
    }

    @Implementation
    protected static void nativeOnFbImageShareError(String result, String cargo) {
        NativeGame.record("nativeOnFbImageShareError", result, cargo);
    }

    @Implementation
    protected static void nativeOnFbGameRequestResult(String result, String cargo) {
        NativeGame.record("nativeOnFbGameRequestResult", result, cargo);
    }

    @Implementation
    protected static void nativeOnFbGameRequestCancelled(String result, String cargo) {
        NativeGame.record("nativeOnFbGameRequestCancelled", result, cargo);
    }

    @Implementation
    protected static void nativeOnFbGameRequestError(String result, String cargo) {
        NativeGame.record("nativeOnFbGameRequestError", result, cargo);
    }
}
