/*
 * Checks FacebookManager's login, logout, Graph API, image share and game request calls against
 * the callbacks the game receives. Each Facebook screen the bridge starts is answered through the
 * activity's shadow, so results take the same path they take on a device, through
 * AppActivity.onActivityResult. Most callbacks carry a JSON text as their first argument; the
 * Graph, share and game request calls also return the caller's cargo string as the second
 * argument, so the game can match an answer to its request.
 */
package com.velvovan.DCPortableGameClient.FacebookSDK;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.velvovan.DCPortableGameClient.AppActivity;
import com.velvovan.DCPortableGameClient.R;
import com.velvovan.DCPortableGameClient.TestHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import stubs.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {

    /**
     * Login takes the ordinal of a FacebookManager.permissions constant, so the tests read the
     * ordinals rather than writing the numbers.
     */
    private static final int READ = FacebookManager.permissions.READ.ordinal();
    private static final int PUBLISH = FacebookManager.permissions.PUBLISH.ordinal();

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = TestHost.start();
    }

    /** The screen that the bridge started answers, through AppActivity.onActivityResult. */
    private Intent answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    /**
     * Answers with a successful login carrying the user id and a token made from it, so user 1001
     * signs in with token-1001.
     */
    private Intent signIn(String userId) {
        return answer(Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, userId)
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-" + userId));
    }

    /**
     * Login results and errors carry a JSON array, and the fields sit in its first object.
     */
    private JSONObject result(String name) throws Exception {
        return new JSONArray((String) NativeGame.await(name).arg(0)).getJSONObject(0);
    }

    /**
     * Graph results carry an object with an HTTP status and the response data; any status other
     * than 200 fails the test here.
     */
    private JSONObject graphObject(String name) throws Exception {
        JSONObject response = new JSONObject((String) NativeGame.await(name).arg(0));
        assertEquals(200, response.getInt("status"));
        return response.getJSONObject("data");
    }

    @Test
    public void loginSucceedsAndAValidTokenSucceedsAtOnce() throws Exception {
        assertFalse(FacebookManager.isFacebookLoggedIn());
        FacebookManager.login(READ);
        Intent login = signIn("1001");
        // A READ login asks for email and public_profile.
        assertEquals(Arrays.asList("email", "public_profile"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));

        JSONObject success = result("nativeOnLoginSuccess");
        assertEquals("1001", success.getString("FacebookManagerUserLoginUserId"));
        assertEquals("token-1001", success.getString("FacebookManagerUserLoginUserToken"));
        // The expiry is given in seconds since the epoch, so it is compared with the current time
        // in milliseconds divided by 1000.
        long expiry = Long.parseLong(success.getString("FacebookManagerUserLoginUserTokenExpiry"));
        assertTrue(expiry > System.currentTimeMillis() / 1000);
        assertTrue(FacebookManager.isFacebookLoggedIn());
        assertEquals("1001", FacebookManager.getFacebookUserID());
        assertEquals("token-1001", FacebookManager.getFacebookAccessToken());
        // The app id is the one from the string resource that AppActivity passed in at creation.
        assertEquals(activity.getString(R.string.facebook_app_id), FacebookManager.getFacebookAppID());

        NativeGame.clear();
        // With a valid token a second login, even a PUBLISH one, opens no screen and reports
        // success at once with the same user.
        FacebookManager.login(PUBLISH);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("1001", result("nativeOnLoginSuccess").getString("FacebookManagerUserLoginUserId"));
    }

    @Test
    public void loginCancelErrorAndExpiredTokenLeaveThePlayerOut() throws Exception {
        FacebookManager.login(PUBLISH);
        Intent login = answer(Activity.RESULT_CANCELED, null);
        // A PUBLISH login asks for publish_actions alone.
        assertEquals(Arrays.asList("publish_actions"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        assertTrue(result("nativeOnLoginCancelled").getBoolean("FacebookManagerUserLoginCancelled"));

        FacebookManager.login(READ);
        // RESULT_FIRST_USER is neither OK nor cancelled, and it is reported as a login error.
        answer(Activity.RESULT_FIRST_USER, null);
        assertTrue(result("nativeOnLoginError").getBoolean("FacebookManagerUserLoginError"));
        assertFalse(FacebookManager.isFacebookLoggedIn());

        // An expired token counts as logged out, and every getter then returns an empty string,
        // the app id included.
        Date past = new Date(System.currentTimeMillis() - 1000);
        AccessToken.setCurrentAccessToken(new AccessToken("old", "app", "1001", Arrays.asList("email"), past, past));
        assertFalse(FacebookManager.isFacebookLoggedIn());
        assertEquals("", FacebookManager.getFacebookUserID());
        assertEquals("", FacebookManager.getFacebookAccessToken());
        assertEquals("", FacebookManager.getFacebookAppID());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        FacebookManager.login(READ);
        signIn("1001");

        // The logout result carries a true flag, and the session and user id are gone afterwards.
        FacebookManager.logout();

        assertTrue(result("nativeOnLogoutResult").getBoolean("FacebookManagerUserLogout"));
        assertFalse(FacebookManager.isFacebookLoggedIn());
        assertEquals("", FacebookManager.getFacebookUserID());
    }

    @Test
    public void graphApiNeedsLoginAndFieldsThatAreJson() throws Exception {
        // Without a login the request fails at once, and the cargo still comes back as the second
        // argument.
        FacebookManager.fbGraphAPI("me", "{}", "GET", "", "cargo-1");
        assertEquals("user not logged in", result("nativeOnFbGraphAPIError").getString("FacebookManagerFbGraphAPIError"));
        assertEquals("cargo-1", NativeGame.await("nativeOnFbGraphAPIError").arg(1));

        FacebookManager.login(READ);
        signIn("1001");
        NativeGame.clear();
        // Fields that are not JSON fail with a message starting "convert jsonStrToMap failed".
        FacebookManager.fbGraphAPI("me", "not json", "GET", "", "cargo-2");
        assertTrue(result("nativeOnFbGraphAPIError").getString("FacebookManagerFbGraphAPIError").startsWith("convert jsonStrToMap failed"));

        // No fields at all is a request without parameters.
        FacebookManager.fbGraphAPI("me", null, "GET", "", "cargo-3");
        assertEquals(0, graphObject("nativeOnFbGraphAPIResult").getJSONObject("params").length());
    }

    @Test
    public void graphApiGetsAndPostsAskingForMissingPermissionsFirst() throws Exception {
        FacebookManager.login(READ);
        signIn("1001");

        // The fourth argument lists the permissions the request needs; email is already granted,
        // so the request goes straight out with no login screen.
        FacebookManager.fbGraphAPI("me", "{\"fields\":\"id,name\"}", "GET", "email", "cargo-get");
        JSONObject get = graphObject("nativeOnFbGraphAPIResult");
        assertEquals("GET", get.getString("method"));
        assertEquals("me", get.getString("path"));
        assertEquals(7, get.getJSONObject("params").getInt("fields"));
        assertEquals("cargo-get", NativeGame.await("nativeOnFbGraphAPIResult").arg(1));

        // user_friends isn't granted: a login for it comes first, then the request.
        NativeGame.clear();
        FacebookManager.fbGraphAPI("me/friends", "{}", "GET", "email,user_friends", "cargo-friends");
        // The extra login asks only for the permission that is missing.
        assertEquals(Arrays.asList("user_friends"), signIn("1001").getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        assertEquals("me/friends", graphObject("nativeOnFbGraphAPIResult").getString("path"));
        // Exactly two callbacks arrive, the login success and then the result, in that order.
        assertEquals(Arrays.asList("nativeOnLoginSuccess", "nativeOnFbGraphAPIResult"), NativeGame.names());

        // Posting needs publish_actions; declining it fails the request.
        NativeGame.clear();
        FacebookManager.fbGraphAPI("me/feed", "{\"message\":\"hi\"}", "POST", "", "cargo-post");
        // A cancelled publish login fails the post, with its cargo in the error.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("cargo-post", NativeGame.await("nativeOnFbGraphAPIError").arg(1));
        // On a retry the login is accepted and the post goes through; the token then holds all
        // three permissions granted so far.
        FacebookManager.fbGraphAPI("me/feed", "{\"message\":\"hi\"}", "POST", "", "cargo-post");
        signIn("1001");
        assertEquals("POST", graphObject("nativeOnFbGraphAPIResult").getString("method"));
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().containsAll(Arrays.asList("email", "user_friends", "publish_actions")));
    }

    @Test
    public void imageShareSendsThePixelsAsPng() throws Exception {
        // Four pixels wide and three high at four bytes a pixel: 4 * 3 * 4 = 48 bytes, all set to
        // 0x80.
        byte[] pixels = new byte[4 * 3 * 4];
        Arrays.fill(pixels, (byte) 0x80);
        FacebookManager.fbImageShare("me/photos", "{\"caption\":\"score\"}", pixels, 4, 3, "cargo-image");
        assertEquals("user not logged in", result("nativeOnFbImageShareError").getString("FacebookManagerFbImageShareError"));

        // After a PUBLISH login, the share is answered with no further screen.
        FacebookManager.login(PUBLISH);
        signIn("1001");
        FacebookManager.fbImageShare("me/photos", "{\"caption\":\"score\"}", pixels, 4, 3, "cargo-image");

        JSONObject share = graphObject("nativeOnFbImageShareResult");
        // The image always goes out as a POST; the call takes no method.
        assertEquals("POST", share.getString("method"));
        assertEquals(5, share.getJSONObject("params").getInt("caption"));
        assertTrue(share.getJSONObject("params").getInt("imageSource") > 8);
        assertEquals("cargo-image", NativeGame.await("nativeOnFbImageShareResult").arg(1));

        // No fields: the image alone.
        NativeGame.clear();
        // Without fields, the image is the only parameter left.
        FacebookManager.fbImageShare("me/photos", null, pixels, 4, 3, "cargo-plain");
        assertEquals(1, graphObject("nativeOnFbImageShareResult").getJSONObject("params").length());
    }

    @Test
    public void gameRequestAsksForFriendsThenShowsTheDialog() throws Exception {
        String fields = "{\"message\":\"Play with me\",\"to\":\"2002\"}";
        FacebookManager.fbGameRequest(fields, "cargo-req");
        assertEquals("user not logged in", result("nativeOnFbGameRequestError").getString("FacebookManagerFbGameRequestError"));

        FacebookManager.login(READ);
        signIn("1001");
        FacebookManager.fbGameRequest(null, "cargo-req");
        // A null fields text is refused outright, before any JSON parsing is tried.
        assertEquals("Parameters not existed", result("nativeOnFbGameRequestError").getString("FacebookManagerFbGameRequestError"));
        FacebookManager.fbGameRequest("not json", "cargo-req");
        assertTrue(result("nativeOnFbGameRequestError").getString("FacebookManagerFbGameRequestError").startsWith("convert jsonStrToMap failed"));

        // Without user_friends a login for it comes first; declined, the request fails.
        FacebookManager.fbGameRequest(fields, "cargo-declined");
        // The answer grants email alone, so user_friends is still missing: the request fails with
        // the login-cancelled flag and no dialog is started.
        answer(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "1001")
                .putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList("email"))));
        assertTrue(result("nativeOnFbGameRequestError").getBoolean("FacebookManagerUserLoginCancelled"));
        assertEquals("cargo-declined", NativeGame.await("nativeOnFbGameRequestError").arg(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Granted, the dialog shows.
        FacebookManager.fbGameRequest(fields, "cargo-req");
        // Once user_friends is granted the dialog starts with the message from the fields; the
        // dialog answer's request id and the recipients from the fields come back in the result.
        assertEquals(Arrays.asList("user_friends"), signIn("1001").getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        Intent dialog = answer(Activity.RESULT_OK, new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "req-7"));
        assertEquals("Play with me", dialog.getStringExtra(GameRequestDialog.EXTRA_MESSAGE));
        JSONObject sent = new JSONObject((String) NativeGame.await("nativeOnFbGameRequestResult").arg(0));
        assertEquals("req-7", sent.getString("request"));
        assertEquals("2002", sent.getJSONArray("to").getString(0));
        assertEquals("cargo-req", NativeGame.await("nativeOnFbGameRequestResult").arg(1));

        FacebookManager.fbGameRequest(fields, "cargo-cancel");
        // A cancelled dialog gets a cancelled callback of its own, not an error.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("cargo-cancel", NativeGame.await("nativeOnFbGameRequestCancelled").arg(1));
        // Clearing first keeps the earlier error with a different cargo from answering the await
        // below.
        NativeGame.clear();
        FacebookManager.fbGameRequest(fields, "cargo-fail");
        answer(Activity.RESULT_FIRST_USER, null);
        assertEquals("cargo-fail", NativeGame.await("nativeOnFbGameRequestError").arg(1));
    }
}
