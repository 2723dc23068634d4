/*
 * Stand-in for the Facebook Android SDK 4.x: the game request dialog, served by Facebook, which
 * can't be reached here. show starts an activity for result with REQUEST_CODE; its result, handed
 * to CallbackManager.onActivityResult, decides the outcome: RESULT_OK gives the request id in the
 * extras with the content's recipients, RESULT_CANCELED cancels, any other code fails.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

    public static final int REQUEST_CODE = 7102;
    public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_REQUEST_ID = "request_id";

    private final Activity activity;
    private GameRequestContent shownContent = null;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // Recipients are taken from the shown content; the SDK reads them, with the
                    // request id, from the dialog's answer.
                    List<String> recipients = shownContent.getRecipients();
                    callback.onSuccess(new Result(data.getStringExtra(EXTRA_REQUEST_ID),
                            recipients == null ? new ArrayList<String>() : recipients));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Game request failed with result code " + resultCode));
                }
            }
        });
    }

    /**
     * The content goes out unchecked as plain extras; the SDK validates it first and opens
     * Facebook's own dialog.
     */
    public void show(GameRequestContent content) {
        shownContent = content;
        Intent intent = new Intent(ACTION_GAME_REQUEST);
        intent.putExtra(EXTRA_MESSAGE, content.getMessage());
        intent.putExtra(EXTRA_TITLE, content.getTitle());
        intent.putExtra(EXTRA_DATA, content.getData());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only toString reads this result; the SDK's Result gives getRequestId and
     * getRequestRecipients.
     */
    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        @Override
        public String toString() {
            try {
                return new JSONObject().put("request", requestId).put("to", new JSONArray(requestRecipients)).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
