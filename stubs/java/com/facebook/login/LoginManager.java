/*
 * Stand-in for the Facebook Android SDK 4.x: Facebook Login, a sign-in service that can't be
 * reached here. A login starts an activity for result with LOGIN_REQUEST_CODE; the result, handed
 * to CallbackManager.onActivityResult, decides the outcome: RESULT_OK makes the current token
 * from the user id, token text and granted permissions in the extras, RESULT_CANCELED cancels,
 * any other code fails.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 7101;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance = null;

    private final Set<String> requestedPermissions = new HashSet<>();

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // The new token holds what was asked for, or only what the result's
                    // permissions extra names as granted, and what was already granted.
                    ArrayList<String> granted = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
                    Set<String> permissions = new HashSet<>(granted != null ? granted : requestedPermissions);
                    AccessToken current = AccessToken.getCurrentAccessToken();
                    if (current != null) {
                        permissions.addAll(current.getPermissions());
                    }
                    Date now = new Date();
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN), FacebookSdk.getApplicationId(),
                            data.getStringExtra(EXTRA_USER_ID), permissions, new Date(now.getTime() + TOKEN_LIFETIME_MS), now);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login failed with result code " + resultCode));
                }
            }
        });
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        requestedPermissions.clear();
        requestedPermissions.addAll(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
