/*
 * Bridges a native game layer to the Facebook Android SDK through static methods and shared static
 * state, so one set of login, token and dialog objects serves the whole process. init must run
 * first with an Activity context, then initFacebookSDK builds the SDK objects that every later
 * call reads. Login, Graph API, image share and game request calls first check the cached access
 * token, and when a needed permission is missing they start a login whose callback re-issues the
 * original request with the new token. Outcomes go back through the native callbacks as JSON array
 * strings built by returnResults, and the caller's cargo string is passed through unchanged so
 * replies can be matched to requests. The host activity has to forward its activity results to
 * handleActivityResult, or no login or dialog callback here ever fires.
 */
package com.velvovan.DCPortableGameClient.FacebookSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share one login state, one cached token and one dialog.
 */
public class FacebookManager {

    /**
     * Constants
     */
    // Logging
	static final String MANAGER = "Facebook_Manager";
    // Login result labels
    static final String FBID = "Facebook_Id";
    static final String TOKEN = "Access_Token";
    static final String EXPIRES = "Expiry_Date";
    static final String REFRESH = "Last_Refresh_Date";
    // Facebook Permissions
    public enum permissions {
        /**
         * Callers pass these as plain ints through ordinal(), so READ arrives as 0 and PUBLISH as
         * 1; reordering the constants changes what native code must send.
         */
        READ, PUBLISH
    }

    /**
     * Facebook Objects
     */

    private static CallbackManager callbackManager; // controls login results with Facebook
	/**
	 * Taken from LoginManager.getInstance() in initFacebookSDK; staying null until then is how
	 * logout and connectFacebook detect an uninitialised manager.
	 */
	private static LoginManager loginManager; // controls login requests with Facebook
	/**
	 * Cached copy of the token that every logged-in check reads; it is written by the tracker
	 * below and directly by each login success callback.
	 */
	static private AccessToken accessToken; // value of the last access if it still exists
	static private AccessTokenTracker accessTokenTracker; // tracker
    /**
     * Built once against the Activity from init and reused for every game request, with a fresh
     * callback registered before each show.
     */
    static private GameRequestDialog gameRequestDialog; // Game Request dialog

    /**
     * Variables
     */

    private static WeakReference<Context> _contextRef = null;
    /**
     * Kept only so the login success logs can print which application id was set.
     */
    private static String _appId = null;

    /**
     * Methods
     */

    // Initialization methods
	
	public static void init(Context context){

		// A null context leaves any earlier reference in place, so a previous init still counts.
		if(context == null) {
			Log.d(MANAGER, "Init: Context is empty");
		} else {
			Log.d(MANAGER, "Init: FacebookManager initialized");
			// Held weakly so the manager does not keep a finished Activity alive; once it is
			// collected, get() returns null.
			_contextRef = new WeakReference<>(context);
		}

	}

	/**
	 * Requires init to have stored a live context first, since the SDK setup and the dialog both
	 * dereference it.
	 */
	public static void initFacebookSDK(String sAppId){

        _appId = sAppId;

        // The SDK is initialised before the application id is set and before any SDK object below
        // is created from it.
        FacebookSdk.sdkInitialize(_contextRef.get());
        FacebookSdk.setApplicationId(_appId);

		callbackManager = CallbackManager.Factory.create();
		loginManager = LoginManager.getInstance();
		// Seeds the cache with whatever token the SDK already holds, so a returning user counts as
		// logged in without a new login.
		accessToken = AccessToken.getCurrentAccessToken();
		// Keeps the cached token in step with SDK-side changes such as refreshes or logout, until
		// handleDestroy stops tracking.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				accessToken = currentAccessToken;
			}
		};
        // The cast means the context passed to init must be an Activity, or this line throws
        // ClassCastException.
        gameRequestDialog = new GameRequestDialog((Activity) _contextRef.get());
	}

    /**
     * Valid means present and not expired; the same test gates login, the id getters and all three
     * request paths.
     */
    public static boolean isFacebookLoggedIn(){
        return (accessToken != null && !accessToken.isExpired());
    }

    // Login methods

	public static void login(int permissionType){

        // A valid cached token skips the login UI and reports it straight back as a normal login
        // success.
        if (accessToken != null && !accessToken.isExpired()){ // Already logged in

            Log.d(MANAGER, "Login: User is already logged in");
            // No request necessary to display data

            Log.d(MANAGER, "Result: Facebook_Id :" + accessToken.getUserId() + "\n" + "Expiry_Date :" + accessToken.getExpires() + "\n" + "Last_Refresh_Date :" + accessToken.getLastRefresh());

            // Token dates are in milliseconds and native code gets whole seconds, e.g. 90,500 ms /
            // 1000 gives 90.
            long eTimestamp = accessToken.getExpires().getTime() / 1000;
            long rTimestamp = accessToken.getLastRefresh().getTime() / 1000;

            JSONArray loginInfo = returnResults("login",accessToken.getUserId(),accessToken.getToken(),eTimestamp,rTimestamp);

            nativeOnLoginSuccess(loginInfo.toString());

        } else { // User is not logged in

            // Opens the login UI; its outcome only arrives later, through the callback registered
            // in connectFacebook once handleActivityResult passes the result on.
            connectFacebook(permissionType);

        }

	}
	
	public static void logout(){

        // Before initFacebookSDK nothing is logged out and no native callback is made.
        if (loginManager != null) {

            loginManager.logOut();

            Log.d(MANAGER, "Logout: User Logged Out");

            // Produces a single object holding FacebookManagerUserLogout set to true.
            JSONArray loginInfo = returnResults("logout",null,null,0,0);

            nativeOnLogoutResult(loginInfo.toString());
        }

	}

	/**
	 * Gives an empty string instead of reading the token when no valid token is cached; the two
	 * getters below follow the same rule.
	 */
	public static String getFacebookAppID() {
		return (accessToken != null && !accessToken.isExpired()) ? accessToken.getApplicationId() : "";
	}

    public static String getFacebookUserID() {
        return (accessToken != null && !accessToken.isExpired()) ? accessToken.getUserId() : "";
    }

    public static String getFacebookAccessToken(){
        return (accessToken != null && !accessToken.isExpired()) ? accessToken.getToken() : "";
    }

	// Backend login methods

	protected static void connectFacebook(int permissionType){

        if (loginManager == null) {

            Log.d(MANAGER, "ConnectFacebook: loginManager is null.");

        } else {

            // Any permission value other than READ or PUBLISH starts no login, but the callback
            // below is still registered.
            if (permissionType == permissions.READ.ordinal()) {
                List<String> permissionNeeds = Arrays.asList("email", "public_profile");
                loginManager.logInWithReadPermissions((Activity) _contextRef.get(), permissionNeeds);
            } else if (permissionType == permissions.PUBLISH.ordinal()) {
                List<String> permissionNeeds = Arrays.asList("publish_actions");
                loginManager.logInWithPublishPermissions((Activity) _contextRef.get(), permissionNeeds);
            } else {
                Log.d(MANAGER, "ConnectFacebook: PermissionType Error: Neither Read or Publish types were passed.");
            }

            // Registered after the login starts; it is only invoked when handleActivityResult
            // passes the activity result into callbackManager.
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(MANAGER, "Login: SUCCESS: " + "Result: Facebook_Id :" + loginResult.getAccessToken().getUserId() + "\n" + "Expiry_Date :" + loginResult.getAccessToken().getExpires() + "\n" + "Last_Refresh_Date :" + loginResult.getAccessToken().getLastRefresh() + "\n Application ID: " + _appId);

                    // Stored here as well as by the tracker so that calls made straight after this
                    // callback already see the new token.
                    accessToken = loginResult.getAccessToken();

                    long eTimestamp = loginResult.getAccessToken().getExpires().getTime() / 1000;
                    long rTimestamp = loginResult.getAccessToken().getLastRefresh().getTime() / 1000;

                    JSONArray loginInfo = returnResults("login", loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken(), eTimestamp, rTimestamp);

                    nativeOnLoginSuccess(loginInfo.toString());
                }

                @Override
                public void onCancel() {
                    Log.d(MANAGER, "Login: CANCEL");

                    // Produces a single object holding FacebookManagerUserLoginCancelled set to
                    // true.
                    JSONArray loginInfo = returnResults("cancel",null,null,0,0);

                    nativeOnLoginCancelled(loginInfo.toString());
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(MANAGER, "Login: ERROR");
                    // The exception details only reach the log; native code gets a generic error
                    // flag.
                    e.printStackTrace();

                    JSONArray loginInfo = returnResults("error",null,null,0,0);

                    nativeOnLoginError(loginInfo.toString());
                }
            });

        }

	}

    /**
     * Starts a login that asks for the missing permissions, then replays the Graph request that
     * needed them; any type other than PUBLISH is treated as a read login.
     */
    protected static void loginAndReturnToRequest(int permissionType, List permissionNeeds, String path, Bundle params, HttpMethod method, final String cargo){

        if (permissionType == permissions.PUBLISH.ordinal()) {
            loginManager.logInWithPublishPermissions((Activity) _contextRef.get(), permissionNeeds);
        } else {
            loginManager.logInWithReadPermissions((Activity) _contextRef.get(), permissionNeeds);
        }

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(MANAGER, "Login: SUCCESS: " + "Result: Facebook_Id :" + loginResult.getAccessToken().getUserId() + "\n" + "Expiry_Date :"+ loginResult.getAccessToken().getExpires() + "\n" + "Last_Refresh_Date :" + loginResult.getAccessToken().getLastRefresh() + "\n Application ID: " + _appId);

                accessToken = loginResult.getAccessToken();

                long eTimestamp = loginResult.getAccessToken().getExpires().getTime() / 1000;
                long rTimestamp = loginResult.getAccessToken().getLastRefresh().getTime() / 1000;

                JSONArray loginInfo = returnResults("login",loginResult.getAccessToken().getUserId(),loginResult.getAccessToken().getToken(),eTimestamp,rTimestamp);

                // Native code is told about the new login before the deferred request result
                // arrives.
                nativeOnLoginSuccess(loginInfo.toString());

                // Replays the original path, parameters, method and cargo, now using the token
                // just cached above.
                fbRequest(path, params, method, cargo);
            }

            @Override
            public void onCancel() {
                Log.d(MANAGER, "Login: CANCEL");

                // Cancelling the permission prompt is reported as a Graph API error with the
                // request's cargo, not through the login callbacks; the payload carries the same
                // key as a plain login cancel.
                JSONArray loginInfo = returnResults("reqAddPermCancelled",null,null,0,0);

                nativeOnFbGraphAPIError(loginInfo.toString(), cargo);
            }

            @Override
            public void onError(FacebookException e) {
                Log.d(MANAGER, "Login: ERROR");
                e.printStackTrace();

                JSONArray loginInfo = returnResults("reqAddPermError",null,null,0,0);

                nativeOnFbGraphAPIError(loginInfo.toString(), cargo);
            }
        });
    }

    /**
     * Always asks for publish permission, because an image share is always sent as a POST.
     */
    protected static void loginAndReturnToImageShareRequest(List permissionNeeds, String path, final Bundle params, final String cargo) {

        loginManager.logInWithPublishPermissions((Activity) _contextRef.get(), permissionNeeds);

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(MANAGER, "Login: SUCCESS: " + "Result: Facebook_Id :" + loginResult.getAccessToken().getUserId() + "\n" + "Expiry_Date :" + loginResult.getAccessToken().getExpires() + "\n" + "Last_Refresh_Date :" + loginResult.getAccessToken().getLastRefresh() + "\n Application ID: " + _appId);

                long eTimestamp = loginResult.getAccessToken().getExpires().getTime() / 1000;
                long rTimestamp = loginResult.getAccessToken().getLastRefresh().getTime() / 1000;

                accessToken = loginResult.getAccessToken();

                JSONArray loginInfo = returnResults("login", loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken(), eTimestamp, rTimestamp);

                nativeOnLoginSuccess(loginInfo.toString());

                // The parameters still carry the encoded image under imageSource, so the retried
                // share uploads the same data.
                fbImageShareRequest(path, params, HttpMethod.POST, cargo);
            }

            @Override
            public void onCancel() {
                Log.d(MANAGER, "Login: CANCEL");

                JSONArray loginInfo = returnResults("reqAddPermCancelled",null,null,0,0);

                // When reached from fbImageShare the parameters always contain imageSource, which
                // was put there before this login began, so the error is reported.
                if ( params.containsKey("imageSource")) { // Image Share fail
                    nativeOnFbImageShareError(loginInfo.toString(), cargo);
                }

            }

            @Override
            public void onError(FacebookException e) {
                Log.d(MANAGER, "Login: ERROR");
                e.printStackTrace();

                JSONArray loginInfo = returnResults("reqAddPermError",null,null,0,0);

                if ( params.containsKey("imageSource")) { // Image Share fail
                    nativeOnFbImageShareError(loginInfo.toString(), cargo);
                }
            }
        });
    }

    /**
     * Takes the game request fields as the raw JSON string because a successful login re-enters
     * fbGameRequest, which parses them again; the Bundle parsed here only serves the cancel and
     * error checks.
     */
    protected static void loginAndReturnToGameRequest(int permissionType, List permissionNeeds, final String params, final String cargo){

        if (params != null) {

            final Bundle pParams = jsonStrToBundle(params);

            // Only a READ login is started; any other type just logs, but the callback below is
            // still registered.
            if (permissionType == permissions.READ.ordinal()) {
                loginManager.logInWithReadPermissions((Activity) _contextRef.get(), permissionNeeds);
            } else {
                Log.d(MANAGER, "ConnectFacebook: PermissionType Error: Only READ type is accepted.");
            }

            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(MANAGER, "Login: SUCCESS: " + "Result: Facebook_Id :" + loginResult.getAccessToken().getUserId() + "\n" + "Expiry_Date :" + loginResult.getAccessToken().getExpires() + "\n" + "Last_Refresh_Date :" + loginResult.getAccessToken().getLastRefresh() + "\n Application ID: " + _appId);

                    long eTimestamp = loginResult.getAccessToken().getExpires().getTime() / 1000;
                    long rTimestamp = loginResult.getAccessToken().getLastRefresh().getTime() / 1000;

                    accessToken = loginResult.getAccessToken();

                    JSONArray loginInfo = returnResults("login", loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken(), eTimestamp, rTimestamp);

                    nativeOnLoginSuccess(loginInfo.toString());

                    // Re-entering fbGameRequest repeats the message and user_friends checks
                    // against the refreshed token. A login that leaves out what was asked for
                    // ends as a cancel, since re-entering would only start the same login again.
                    if (accessToken.getPermissions().containsAll(permissionNeeds)) {
                        fbGameRequest(params, cargo);
                    } else {
                        nativeOnFbGameRequestError(returnResults("reqAddPermCancelled", null, null, 0, 0).toString(), cargo);
                    }
                }

                @Override
                public void onCancel() {
                    Log.d(MANAGER, "Login: CANCEL");

                    JSONArray loginInfo = returnResults("reqAddPermCancelled", null, null, 0, 0);

                    // fbGameRequest only comes here after finding a message, so on that path the
                    // cancel is always reported.
                    if (pParams.containsKey("message")) {
                        nativeOnFbGameRequestError(loginInfo.toString(), cargo);
                    }
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(MANAGER, "Login: ERROR");
                    e.printStackTrace();

                    JSONArray loginInfo = returnResults("reqAddPermError", null, null, 0, 0);

                    if (pParams.containsKey("message")) {
                        nativeOnFbGameRequestError(loginInfo.toString(), cargo);
                    }
                }
            });

        } else {

            // Missing fields are reported as error code 15, whose payload says the parameters did
            // not exist.
            JSONArray loginInfo = returnResults("fbGameRequestErr3",null,null,0,0);

            nativeOnFbGameRequestError(loginInfo.toString(), cargo);
            Log.d(MANAGER, "loginAndReturnToGameRequest - Parameters not existed");
        }

    }

	// Return results in list form with given messages

	protected static JSONArray returnResults(String option, String userId, String accessToken, long expiry, long refresh){

        // Works in two steps: the option name picks an index, then the index picks which key and
        // value go into one JSON object, wrapped in a one-element array.
        JSONArray authInfo = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        // An unknown option leaves this at -1, which falls to the default case and returns an
        // array holding an empty object, i.e. "[{}]".
        int i = -1;
        switch (option) {
            // Only this option uses the id, token and time arguments; every other option ignores
            // them, which is why callers pass null and zero.
            case "login":
                i = 0;
                break;
            case "cancel":
                i = 1;
                break;
            case "error":
                i = 2;
                break;
            case "logout":
                i = 3;
                break;
            // Codes 4 and 5 reuse the keys of codes 1 and 2, so native code tells a failed
            // permission login from a failed plain login only by which callback delivered it.
            case "reqAddPermCancelled":
                i = 4;
                break;
            case "reqAddPermError":
                i = 5;
                break;
            case "fbGraphAPISuccess":
                i = 6;
                break;
            case "fbGraphAPIErr1":
                i = 7;
                break;
            case "fbGraphAPIErr2":
                i = 8;
                break;
            case "fbImageShareSuccess":
                i = 9;
                break;
            case "fbImageShareErr1":
                i = 10;
                break;
            case "fbImageShareErr2":
                i = 11;
                break;
            case "fbGameRequestSuccess":
                i = 12;
                break;
            case "fbGameRequestErr1":
                i = 13;
                break;
            case "fbGameRequestErr2":
                i = 14;
                break;
            case "fbGameRequestErr3":
                i = 15;
                break;
        }
        try {
            switch (i) {
                // Login methods
                case 0:
                    // Times travel as decimal text, so returnResults("login", "42", "abc", 90, 12)
                    // gives
                    // [{"FacebookManagerUserLoginUserId":"42","FacebookManagerUserLoginUserToken":"abc","FacebookManagerUserLoginUserTokenExpiry":"90","FacebookManagerUserLoginUserTokenLastRefresh":"12"}].
                    String tokenExpiry = Long.toString(expiry);
                    String tokenRefresh = Long.toString(refresh);

                    jsonObject.put("FacebookManagerUserLoginUserId", userId);
                    jsonObject.put("FacebookManagerUserLoginUserToken", accessToken);
                    jsonObject.put("FacebookManagerUserLoginUserTokenExpiry", tokenExpiry);
                    jsonObject.put("FacebookManagerUserLoginUserTokenLastRefresh", tokenRefresh);
                    break;
                case 1:
                    jsonObject.put("FacebookManagerUserLoginCancelled", true);
                    break;
                case 2:
                    jsonObject.put("FacebookManagerUserLoginError", true);
                    break;
                case 3:
                    jsonObject.put("FacebookManagerUserLogout", true);
                    break;
                case 4:
                    jsonObject.put("FacebookManagerUserLoginCancelled", true);
                    break;
                case 5:
                    jsonObject.put("FacebookManagerUserLoginError", true);
                    break;

                // Facebook Graph API
                case 6:
                    jsonObject.put("FacebookManagerFbGraphAPISuccess", true);
                    break;
                case 7:
                    jsonObject.put("FacebookManagerFbGraphAPIError", "convert jsonStrToMap failed, please make sure fields are supplied");
                    break;
                case 8:
                    jsonObject.put("FacebookManagerFbGraphAPIError", "user not logged in");
                    break;

                // Facebook Image Share
                case 9:
                    jsonObject.put("FacebookManagerFbImageShareSuccess", true);
                    break;
                case 10:
                    jsonObject.put("FacebookManagerFbImageShareError", "convert jsonStrToMap failed, please make sure fields are supplied");
                    break;
                case 11:
                    jsonObject.put("FacebookManagerFbImageShareError", "user not logged in");
                    break;

                // Facebook Game Request Dialog
                case 12:
                    jsonObject.put("FacebookManagerFbGameRequestSuccess", true);
                    break;
                case 13:
                    jsonObject.put("FacebookManagerFbGameRequestError", "convert jsonStrToMap failed, please make sure fields are supplied");
                    break;
                case 14:
                    jsonObject.put("FacebookManagerFbGameRequestError", "user not logged in");
                    break;
                case 15:
                    jsonObject.put("FacebookManagerFbGameRequestError", "Parameters not existed");
                    break;
                default:
                    Log.d(MANAGER, "JSONArray returnResults - No option supplied");
                    break;
            }
        } catch (JSONException e) {
            // A failed put is only logged, and whatever the object holds at that point is still
            // returned.
            e.printStackTrace();
        }

        // The array always holds exactly one object, whichever branch ran.
        authInfo.put(jsonObject);

        return authInfo;
	}

	// Methods of Graph API

	public static void fbGraphAPI(String sPath, String sFields, String sMethod, String sExtraPermissions, final String sCargo) {

		// No login is attempted here; a missing or expired token goes straight back as error code
		// 8 with the cargo.
		if (accessToken == null || accessToken.isExpired()) {

            nativeOnFbGraphAPIError(returnResults("fbGraphAPIErr2", null, null, 0, 0).toString(), sCargo); // User is not logged in
            Log.d(MANAGER, "fbGraphAPI - User is not logged in");

		}else {

            final Bundle parameters;

            // Null fields become an empty JSON object, which parses to an empty Bundle rather than
            // an error.
            if (sFields != null) {
                parameters = jsonStrToBundle(sFields);
            } else {
                parameters = jsonStrToBundle("{}");
            }

            // Null here means the fields string was not a JSON object, which is reported as error
            // code 7.
            if (parameters != null) {
                // The comparison is exact and case-sensitive, and every method string other than
                // "POST" is sent as GET.
                if (sMethod.equals("POST")) { // Special POST methods

                    Log.d(MANAGER, "fbGraphAPI - POST");

                    final HttpMethod method = HttpMethod.POST;

                    final Set<String> gPermissions = accessToken.getPermissions();

                    // A POST needs publish_actions; without it a publish login runs first and
                    // replays this request on success.
                    if (gPermissions.contains("publish_actions")) {
                        fbRequest(sPath, parameters, method, sCargo);
                    } else {
                        final List<String> permissionNeeds = Arrays.asList("publish_actions");
                        loginAndReturnToRequest(permissions.PUBLISH.ordinal(), permissionNeeds, sPath, parameters, method, sCargo);
                    }

                } else { // Other traditional methods

                    Log.d(MANAGER, "fbGraphAPI - Not POST");

                    final HttpMethod method = HttpMethod.GET;

                    // Extra permissions arrive comma-separated with no trimming, so "email,
                    // user_friends" asks for "email" and " user_friends".
                    if (!sExtraPermissions.isEmpty()) {
                        // Copied into an ArrayList because the fixed-size list from Arrays.asList
                        // throws UnsupportedOperationException when removeAll has something to
                        // remove.
                        List<String> extraPermissions = new ArrayList<String>(Arrays.asList(sExtraPermissions.split(",")));
                        List<String> grantedPermissions = new ArrayList<String>(accessToken.getPermissions());

                        // Leaves only permissions not yet granted; e.g. asking for
                        // "email,user_friends" while holding email leaves [user_friends], which
                        // triggers a read login.
                        extraPermissions.removeAll(grantedPermissions);

                        if (!extraPermissions.isEmpty()) {
                            loginAndReturnToRequest(permissions.READ.ordinal(), extraPermissions, sPath, parameters, method, sCargo);
                        } else { // All requested permissions are already granted
                            fbRequest(sPath, parameters, method, sCargo);
                        }
                    } else {
                        fbRequest(sPath, parameters, method, sCargo);
                    }
                }
            } else {
                JSONArray loginInfo = returnResults("fbGraphAPIErr1",null,null,0,0);

                nativeOnFbGraphAPIError(loginInfo.toString(), sCargo); // Field supplied/Params convert failed
                Log.d(MANAGER, "fbGraphAPI - Bundle was empty");
            }
		}

	}

    /**
     * imageData must hold width × height × 4 bytes of raw ARGB_8888 pixels, e.g. 16 bytes for a
     * 2×2 image, or copying them into the bitmap throws.
     */
    public static void fbImageShare(String sPath, String sFields, byte[] imageData, int width, int height, final String sCargo){
        // imageData is the pixels of the file

        if (accessToken == null || accessToken.isExpired()) { // User is not logged in

            JSONArray loginInfo = returnResults("fbImageShareErr2",null,null,0,0);

            nativeOnFbImageShareError(loginInfo.toString(), sCargo);
            Log.d(MANAGER, "fbImageShare - User not logged in");

        } else { // User is Logged in

            // Unlike fbGraphAPI, fields that fail to parse do not stop the share; it continues
            // with an empty Bundle.
            Bundle parameters = jsonStrToBundle(sFields != null ? sFields : "{}");

            if (parameters == null) {
                // No params setup, cannot convert jsonStrToMap
                Log.d(MANAGER, "fbImageShare - Bundle was empty");
                parameters = new Bundle();
            }

            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // The bytes are copied into the bitmap as-is, so their channel order must match the
            // bitmap's in-memory layout.
            image.copyPixelsFromBuffer(ByteBuffer.wrap(imageData));

            byte[] pngData;

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            try {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                pngData = outputStream.toByteArray();
            }
            finally {
                try {
                    outputStream.close();
                }
                catch (IOException ex) {
                    Log.d(MANAGER, "fbImageShare - cannot close stream");
                }
            }

            // The PNG bytes travel as one Bundle entry, and the login callbacks use the presence
            // of this key to recognise a share.
            parameters.putByteArray("imageSource", pngData);

            // Sharing needs publish_actions; without it a publish login runs first and replays the
            // share from its callback.
            if (accessToken.getPermissions().contains("publish_actions")) {

                fbImageShareRequest(sPath, parameters, HttpMethod.POST, sCargo);

            } else { // Need additional access to publish_action

                final List<String> permissionNeeds = Arrays.asList("publish_actions");
                loginAndReturnToImageShareRequest(permissionNeeds, sPath, parameters, sCargo);

            }
        }
    }

    public static void fbGameRequest(String sFields, final String sCargo){

        if ((accessToken == null) || (accessToken.isExpired())) {  // User is not logged in
            JSONArray loginInfo = returnResults("fbGameRequestErr2",null,null,0,0);

            nativeOnFbGameRequestError(loginInfo.toString(), sCargo);
            Log.d(MANAGER, "fbGameRequest - User not logged in");
        } else { // User is logged in

            // A null fields string is reported as error code 15 before anything is parsed.
            if (sFields != null) {

                final Bundle parameters = jsonStrToBundle(sFields);

                if (parameters != null) {

                    GameRequestContent.Builder contentBuilder = new GameRequestContent.Builder();

                    // message param is needed, the other params are optional
                    if ( parameters.getString("message") != null) {

                        contentBuilder.setMessage(parameters.getString("message"));

                        // Sending requests needs user_friends; without it a read login for that
                        // permission runs, and on success this method is entered again.
                        if (accessToken.getPermissions().contains("user_friends")){

                            if (parameters.containsKey("title")) {
                                contentBuilder.setTitle(parameters.getString("title"));
                            }

                            // A value that is a single string becomes a one-element recipient
                            // list, e.g. "123" gives ["123"].
                            if (parameters.containsKey("to")) { // optional param
                                if (parameters.getStringArrayList("to") != null) {
                                    contentBuilder.setRecipients(parameters.getStringArrayList("to"));
                                } else {
                                    ArrayList<String> recipients = new ArrayList<>();
                                    recipients.add(parameters.getString("to"));
                                    contentBuilder.setRecipients(recipients);
                                }
                            }

                            if (parameters.containsKey("data")) {
                                contentBuilder.setData(parameters.getString("data"));
                            }

                            GameRequestContent content = contentBuilder.build();

                            // Registered before show so the dialog's outcome reaches this callback
                            // once handleActivityResult hands it to callbackManager.
                            gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                                public void onSuccess(GameRequestDialog.Result result) {

                                    // A null result is passed on as an empty string so native code
                                    // always receives a non-null value.
                                    if (result != null) {
                                        nativeOnFbGameRequestResult(result.toString(), sCargo);
                                    } else {
                                        nativeOnFbGameRequestResult("", sCargo);
                                    }

                                }

                                public void onCancel() {
                                    // Cancellation carries the fixed text "oncancel" rather than a
                                    // returnResults payload.
                                    nativeOnFbGameRequestCancelled("oncancel", sCargo);
                                }

                                public void onError(FacebookException error) {

                                    // Dialog errors reach native code as the exception text, not
                                    // as a JSON payload.
                                    if (error != null) {
                                        nativeOnFbGameRequestError(error.toString(), sCargo);
                                    } else {
                                        nativeOnFbGameRequestError("", sCargo);
                                    }

                                }
                            });

                            // Shown only after all optional fields have been copied into the
                            // builder, since the content is built once from it.
                            gameRequestDialog.show(content);

                        } else {
                            final List<String> permissionNeeds = Arrays.asList("user_friends");
                            loginAndReturnToGameRequest(permissions.READ.ordinal(), permissionNeeds, sFields, sCargo);
                        }

                    } else {
                        Log.d(MANAGER, "fbGameRequest - Cannot get message");
                    }
                } else {
                    JSONArray loginInfo = returnResults("fbGameRequestErr1",null,null,0,0);

                    nativeOnFbGameRequestError(loginInfo.toString(), sCargo);
                    Log.d(MANAGER, "fbGameRequest - Bundle not existed");
                }

            } else {
                JSONArray loginInfo = returnResults("fbGameRequestErr3",null,null,0,0);

                nativeOnFbGameRequestError(loginInfo.toString(), sCargo);
                Log.d(MANAGER, "fbGameRequest - Parameters not existed");

            }
        }
    }

	/**
	 * Uses whatever token is cached when the request is built, which is why the login callbacks
	 * store the new token before calling this.
	 */
	protected static void fbRequest(String path, Bundle params, HttpMethod method, final String cargo){

		new GraphRequest(accessToken, path, params, method, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response){

                // Runs once the asynchronous request finishes; Graph errors come back inside the
                // response text through this result callback, not through the error callback.
                nativeOnFbGraphAPIResult(response.toString(), cargo);
            }
		}).executeAsync();


	}

    /**
     * Same flow as fbRequest, but the response goes to the image share callback so native code can
     * tell the two request kinds apart.
     */
    protected static void fbImageShareRequest(String path, Bundle params, HttpMethod method, final String cargo){

        new GraphRequest(accessToken, path, params, method, new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse response) {

                nativeOnFbImageShareResult(response.toString(), cargo);
            }
        }).executeAsync();
    }

    /**
     * Flattens a JSON object into a Bundle of string values, e.g. {"message":"hi","title":"t"}
     * gives message=hi and title=t.
     */
    protected static Bundle jsonStrToBundle(String sJson)
    {
        try {
            JSONObject jsonObj = new JSONObject(sJson);
            Bundle bundle = new Bundle();

            // transfer to Bundle
            Iterator<String> keyItr = jsonObj.keys();
            // A key whose value getString cannot read is logged and skipped, so one bad value does
            // not fail the whole conversion.
            while (keyItr.hasNext()) {
                String key = keyItr.next();
                try {
                    String value = jsonObj.getString(key);
                    bundle.putString(key, value);
                } catch (JSONException valueException) {
                    Log.d("FacebookManager", "value is not String, skipping key(" + key + ")");
                }
            }
            return bundle;
        } catch (JSONException parseException) {
            Log.d("FacebookManager", "convert jsonStrToMap failed");
            parseException.printStackTrace();
        }

        // Null is returned only when the text is not a JSON object, and every caller treats null
        // as bad fields.
        return null;
    }

	// Declare the callbackmanager for onActivityResult
	public static void handleActivityResult(int requestCode, int resultCode, Intent data){
		// Must be called from the host activity's onActivityResult after initFacebookSDK has run;
		// it is the only route by which login and dialog callbacks fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	// Declare the tracker for onDestroy
	public static void handleDestroy () {
		// After this the cached token no longer follows SDK-side changes, so only the login
		// callbacks here can update it.
		accessTokenTracker.stopTracking();
	}

	// Native methods

    private static native void nativeOnLoginSuccess(String result);

    /**
     * Implemented on the native side through JNI; the login callbacks receive a JSON array string
     * from returnResults.
     */
    private static native void nativeOnLoginCancelled(String result);

    private static native void nativeOnLoginError(String result);

    private static native void nativeOnLogoutResult(String result);

    /**
     * The result callbacks for Graph requests and image shares receive the response text itself,
     * while their error callbacks receive returnResults payloads; both echo the caller's cargo.
     */
    private static native void nativeOnFbGraphAPIResult(String result, String cargo);

    private static native void nativeOnFbGraphAPIError(String result, String cargo);

    private static native void nativeOnFbImageShareResult(String result, String cargo);

    private static native void nativeOnFbImageShareError(String result, String cargo);

    /**
     * Game request results and errors carry dialog output or exception text, except the validation
     * and permission-login failures, which send returnResults payloads.
     */
    private static native void nativeOnFbGameRequestResult(String result, String cargo);

    private static native void nativeOnFbGameRequestCancelled(String result, String cargo);

    private static native void nativeOnFbGameRequestError(String result, String cargo);

}
