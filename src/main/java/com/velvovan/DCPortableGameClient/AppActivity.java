/*
 * Builds a full-screen RelativeLayout whose first child is a plain View, then wires the platform
 * kit, the Facebook bridge and the camera bridge to this activity. The layout and that view live
 * in fields because every onResume hands both to CameraBaseView again, while onPause only tells it
 * to pause. Activity results go to FacebookManager and permission results go to CameraBaseView,
 * each after the superclass has seen them.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvovan.DCPortableGameClient.Camera.CameraBaseView;
import com.velvovan.DCPortableGameClient.FacebookSDK.FacebookManager;
import com.velvovan.DCPortableGameClient.Utility.DCPlatformKit;

/**
 * The launcher. Hosts the engine's view and initializes the bridges that the native game calls,
 * forwarding to them the activity events that they need.
 */
public class AppActivity extends Activity {

    private RelativeLayout mLayout = null;
    private View mGLView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The plain view stands for the engine's GL view; the camera layer goes in right after it.
        mLayout = new RelativeLayout(this);
        mGLView = new View(this);
        mLayout.addView(mGLView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                 RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);

        DCPlatformKit.init(this);
        FacebookManager.init(this);
        // The SDK gets the app id from the facebook_app_id string resource, after the bridge has
        // been given the activity on the line before.
        FacebookManager.initFacebookSDK(getString(R.string.facebook_app_id));
        CameraBaseView.setActivityRef(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraBaseView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraBaseView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraBaseView.onResume(mLayout, mGLView);
    }

    @Override
    protected void onDestroy() {
        // The Facebook bridge is released before the superclass tears the activity down.
        FacebookManager.handleDestroy();
        super.onDestroy();
    }
}
