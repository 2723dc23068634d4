/*
 * Manages one camera surface placed in a RelativeLayout just after a given sibling view, using
 * CameraView below Lollipop and Camera2View from Lollipop on. Callers use static entry points,
 * which forward to the abstract underscore hooks of the current view held in mView and do nothing
 * when there is none. setActivityRef must run first: it creates the Handler, the temporary
 * recording path and the optional QR controller that the other methods use. setupCameraView checks
 * permissions and, if any are missing, stops; onRequestPermissionsResult then finishes the setup
 * at the cached parent and index. Size, position, type and facing are kept in static fields so
 * that onResume can rebuild the view after onPause. Results of loading and saving go back through
 * the native callbacks.
 */
package com.velvovan.DCPortableGameClient.Camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

/**
 * Subclasses supply only the hooks. All shared state below is static, so there is at most one live
 * camera view at a time.
 */
public abstract class CameraBaseView extends SurfaceView {
    public CameraBaseView(Context context) {
        super(context);
        // Every construction becomes the shared instance returned by getView, including
        // short-lived ones. saveToAlbum and a permission denial clear it again after building
        // their own.
        mView = this;
    }

    /**
     * These callbacks are implemented natively and are instance methods, so paths that have no
     * live view build a throwaway instance just to call them.
     */
    protected native void nativeOnCameraLayerLoadFailed(final String sError);
    protected native void nativeOnCameraLayerSaved(final String sFilePath);
    protected native void nativeOnCameraLayerSaveFailed(final String sError);
    
    /**
     * Holds the current camera view, or null. destroyCameraView clears it on the UI thread.
     */
    private static CameraBaseView mView = null;
    /**
     * Receives the view. It is set inside the setup Runnable and cleared when the view is removed.
     */
    protected static RelativeLayout mCachedParentLayout = null;
    /**
     * destroyCameraView casts the referenced context to Activity, so setActivityRef must be given
     * an Activity.
     */
    protected static WeakReference<Context> ctx = null;
    protected static Handler mHandler = null;
    protected static File appDir = null;
    /**
     * Holds the default album folder. setActivityRef replaces it with a folder named after the app
     * label when the label is non-empty.
     */
    protected static File mediaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Video");
    /**
     * Full path of the temporary recording that saveToAlbum copies and clearCache deletes. Both
     * methods do nothing useful until setActivityRef sets it.
     */
    protected static String fileName = null;
    /**
     * Set to true by a permission denial, which stops onResume from rebuilding the view. Each
     * setupCameraView call resets it to false.
     */
    protected static boolean forceDestroy = false;
    /**
     * Set by onPause only when a view existed, and consumed once by the next onResume.
     */
    protected static boolean shouldResumeCamera = false;
    /**
     * viewWidth and viewHeight are the last values given to setSize. setPosition uses them in its
     * overflow margins.
     */
    protected static int viewWidth = 0;
    protected static int viewHeight = 0;
    /**
     * The last setPosition values. If all four are still zero, setSize treats the view as
     * unpositioned and centers it.
     */
    protected static int viewPosX = 0;
    protected static int viewPosY = 0;
    protected static int viewRcWidth = 0;
    protected static int viewRcHeight = 0;
    /**
     * Remembered from the last setup so that onResume can rebuild the same kind of view. The
     * scanning methods also require QRCode mode here.
     */
    protected static CameraType cameraType = null;
    protected static CameraPosition cameraPosition = null;
    protected static boolean shouldResumeScanning = false;
    
    /**
     * Holds the scan area in preview pixels, built by setScanRect. previewSize must be non-null
     * before setScanRect runs, because that method multiplies by its fields.
     */
    protected static Rect scanRect = null;
    protected static Point previewSize = null;
    protected static Point cameraResolution = null;
    
    /**
     * Insert position just after glView. It is saved before a permission request so that the
     * deferred setup in onRequestPermissionsResult can use it without glView.
     */
    protected static int nCachedViewIndex = 0;
    
    /**
     * Loaded by reflection in initQRCodeClass. When the class cannot be found they stay null, and
     * every scanning method then only logs or skips.
     */
    protected static Class QRCodeClass = null;
    protected static Object QRCodeObj = null;
    
    /**
     * onRequestPermissionsResult acts only on this code and ignores any other.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 20160512;

    public enum CameraType {
        CameraType_Video,
        CameraType_QRCode
    }

    public enum CameraPosition {
        CameraPosition_Front,
        CameraPosition_Back;

        /**
         * Maps each position to the legacy Camera facing constant. The trailing return satisfies
         * the compiler, which does not treat the enum switch as exhaustive.
         */
        public int getCameraInfo() {
            switch (this) {
                case CameraPosition_Front:
                    return Camera.CameraInfo.CAMERA_FACING_FRONT;
                case CameraPosition_Back:
                    return Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
    }

    /**
     * The Handler binds to the looper of the thread that calls this method, so all work the class
     * posts later runs on that thread. The temporary file lives in the app's private files
     * directory as tmp.mp4.
     */
    public static void setActivityRef(Context context) {
        ctx = new WeakReference<>(context);
        mHandler = new Handler();
        appDir = context.getFilesDir();
        fileName = appDir.getPath() + File.separator + "tmp.mp4";
        
        initQRCodeClass();
        
        //Reset media directory for each app
        String appName = context.getString(context.getApplicationInfo().labelRes);
        if(appName.length() > 0)
        {
            mediaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
        }
    }
    
    /**
     * Loads the controller class and calls its static no-argument sharedController. Every failure
     * is only printed. If the class loads but the call fails, QRCodeClass is set while QRCodeObj
     * stays null.
     */
    public static void initQRCodeClass()
    {
        String classPath = "com.velvovan.DCPortableGameClient.qrcode.QRCodeController";
        try 
        {
            QRCodeClass = Class.forName(classPath);
            Method m = QRCodeClass.getMethod("sharedController",(Class[])null);
            QRCodeObj = m.invoke(null, (Object[]) null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the live view, or null when no view exists or after destruction or a denial.
     */
    public static CameraBaseView getView() {
        return mView;
    }

    protected abstract void _onPause();

    protected abstract void _setupCameraView();

    protected abstract void _destroyCameraView();

    protected abstract void _startCamera();

    protected abstract void _stopCamera();

    protected abstract void _captureCamera();

    protected abstract void _saveCamera();
    
    protected abstract void _startScanning();
    
    protected abstract void _stopScanning();

    /**
     * Calls the subclass pause hook while the view is still attached, marks it for rebuild and
     * then queues its removal.
     */
    public static void onPause() {
        if (null != mView) {
            mView._onPause();
            shouldResumeCamera = true;
            destroyCameraView();
        }
    }
    
    /**
     * Rebuilds the view 500 ms later with the remembered type and position, unless a permission
     * denial forced destruction. The flag is cleared in both cases, so a second onResume does
     * nothing.
     */
    public static void onResume(final RelativeLayout parentLayout, final View glView) {
        if (shouldResumeCamera) {
            if (!forceDestroy) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        setupCameraView(cameraType, cameraPosition, parentLayout,glView);
                    }
                }, 500);
            }
            shouldResumeCamera = false;
        }
    }
    
    /**
     * Second half of setupCameraView when permissions had to be requested. It relies on
     * mCachedParentLayout and nCachedViewIndex, which the setup Runnable saved before asking.
     */
    public static void onRequestPermissionsResult(int nRequestCode, String[] permission, int[] grantResult)
    {
        if(nRequestCode == CAMERA_PERMISSION_REQUEST_CODE)
        {
            // One denied permission aborts setup. A cancelled request delivers empty arrays and
            // counts as the camera being denied.
            if (grantResult.length == 0) {
                permission = new String[] {android.Manifest.permission.CAMERA};
                grantResult = new int[] {PackageManager.PERMISSION_DENIED};
            }
            for(int i = 0; i < grantResult.length; i++)
            {
                if(grantResult[i] != PackageManager.PERMISSION_GRANTED)
                {
                    //Permission denied
                    destroyCameraView(true);
                    // The denial is reported through an instance with empty hooks. Its constructor
                    // makes it mView, which is why mView is reset right after.
                    CameraBaseView dummyView = new CameraBaseView(ctx.get()){
                        @Override
                        protected void _onPause(){}
                        @Override
                        protected void _setupCameraView(){}
                        @Override
                        protected void _destroyCameraView(){}
                        @Override
                        protected void _startCamera(){}
                        @Override
                        protected void _stopCamera(){}
                        @Override
                        protected void _captureCamera(){}
                        @Override
                        protected void _saveCamera(){}
                        @Override
                        protected void _startScanning(){}
                        @Override
                        protected void _stopScanning(){}
                    };
                    mView = null;
                    // The message names the first denied entry, for example "Permission Denied
                    // android.permission.CAMERA".
                    dummyView.nativeOnCameraLayerLoadFailed("Permission Denied " + permission[i]);
                    return;
                }
            }
            
            //Setup
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                             RelativeLayout.LayoutParams.MATCH_PARENT);
            // Same version split as in setupCameraView, but it inserts at the cached index,
            // because glView is not available here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mView = new CameraView(ctx.get());
                mView.setLayoutParams(lp);
                mCachedParentLayout.addView(mView, nCachedViewIndex);
            } else {
                // For versions on Lollipop or greater
                mView = new Camera2View(ctx.get());
                mView.setLayoutParams(lp);
                mCachedParentLayout.addView(mView, nCachedViewIndex);
            }
            // The hook runs only after the view is in the layout.
            mView._setupCameraView();
            return;
        }
    }

    /**
     * Type 0 means Video and any other value means QRCode; position 0 means Front and any other
     * value means Back. For example, (1, 0) gives QR scanning with the front camera.
     */
    public static void setupCameraView(int cameraTypeID, int cameraPositionID,final RelativeLayout parentLayout, final View glView) {
        // Parse options
        if (0 == cameraTypeID) {
            cameraType = CameraType.CameraType_Video;
        } else {
            cameraType = CameraType.CameraType_QRCode;
        }

        if (0 == cameraPositionID) {
            cameraPosition = CameraPosition.CameraPosition_Front;
        } else {
            cameraPosition = CameraPosition.CameraPosition_Back;
        }
        Log.d("CameraBaseView","setupCameraView - CameraType :" + cameraTypeID + " Position :" + cameraPositionID);
        
        CameraBaseView.setupCameraView(cameraType, cameraPosition, parentLayout, glView);
    }
    
    /**
     * An existing view is first removed through runOnUiThread, and then the new setup is posted to
     * mHandler. Permission checks and view creation both happen inside that posted Runnable.
     */
    public static void setupCameraView(final CameraType type,final CameraPosition position ,final RelativeLayout parentLayout, final View glView) {
        if(CameraBaseView.mView != null)
        {
            destroyCameraView();
        }
        // Clears an earlier denial so that onResume can rebuild the view after this setup.
        forceDestroy = false;
        mHandler.post(new Runnable() {
            public void run() {
                // The parent is cached for destroyCameraView and the permission path. If glView is
                // not a child, indexOfChild returns -1 and the saved index becomes 0, the first
                // slot.
                mCachedParentLayout = parentLayout;
                // Check Permissions
                if (null != ctx.get()) {
                    // Get next sibling view
                    nCachedViewIndex = mCachedParentLayout.indexOfChild(glView) + 1;
                    // The camera permission is always checked. Audio and external storage are
                    // checked only in Video mode, for recording and saving.
                    ArrayList<String> permissionNeeded = new ArrayList<String>();
                    if (ContextCompat.checkSelfPermission(ctx.get(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissionNeeded.add(android.Manifest.permission.CAMERA);
                    }

                    if(type == CameraType.CameraType_Video)
                    {
                        if (ContextCompat.checkSelfPermission(ctx.get(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            permissionNeeded.add(android.Manifest.permission.RECORD_AUDIO);
                        }

                        if (ContextCompat.checkSelfPermission(ctx.get(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            permissionNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    }
                    
                    
                    // If anything is missing, setup stops here and resumes in
                    // onRequestPermissionsResult after the user answers.
                    if(permissionNeeded.size() > 0)
                    {
                        ActivityCompat.requestPermissions((Activity)ctx.get(),permissionNeeded.toArray(new String[0]), CAMERA_PERMISSION_REQUEST_CODE);
                        return;
                    }
                }

                // Setup
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                 RelativeLayout.LayoutParams.MATCH_PARENT);
                // Inserting directly after glView puts the camera view later in the child order,
                // so it draws above glView.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mView = new CameraView(ctx.get());
                    mView.setLayoutParams(lp);
                    mCachedParentLayout.addView(mView, mCachedParentLayout.indexOfChild(glView) + 1);
                } else {
                    // For versions on Lollipop or greater
                    mView = new Camera2View(ctx.get());
                    mView.setLayoutParams(lp);
                    mCachedParentLayout.addView(mView, mCachedParentLayout.indexOfChild(glView) + 1);
                }
                mView._setupCameraView();
            }
        });
    }

    /**
     * Records whether this destruction should block the delayed rebuild in onResume.
     */
    public static void destroyCameraView(boolean isForceDestroy)
    {
        forceDestroy = isForceDestroy;
        destroyCameraView();
    }
    
    /**
     * Layout changes are made on the UI thread. The Runnable reads mView when it runs, not when it
     * was queued.
     */
    public static void destroyCameraView() {
        Activity activity = (Activity) ctx.get();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (null != mView) {
                    mView._destroyCameraView();
                    if (null != mCachedParentLayout) {
                        mCachedParentLayout.removeView(mView);
                        mCachedParentLayout = null;
                    }
                    mView = null;
                }
            }
        });
    }

    /**
     * Posted to mHandler, so it acts on whatever view exists when it runs. Passing 0 as the rule
     * anchor removes that rule. An unpositioned view is centered; once setPosition has run, the
     * view is anchored to the parent bottom so the margins apply.
     */
    public static void setSize(final int width, final int height) {
        mHandler.post(new Runnable() {
            public void run() {
                if (null != mView) {
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mView.getLayoutParams();
                    if (null == rl) {
                        // Create new one
                        rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                             RelativeLayout.LayoutParams.MATCH_PARENT);
                    }
                    
                    rl.width = width;
                    rl.height = height;
                    if (viewPosX == 0 && viewPosY == 0 && viewRcWidth == 0 && viewRcHeight == 0) {
                        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
                    } else {
                        rl.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mView.setLayoutParams(rl);
                    
                    // Stored for setPosition's overflow calculation.
                    viewWidth = width;
                    viewHeight = height;
                    Log.d("CameraBaseView","setSize w:" + mView.getLayoutParams().width + " h:" + mView.getLayoutParams().height);
                }
            }
        });
    }

    /**
     * Places the view by left and bottom margins inside a container of rcWidth by rcHeight. A
     * negative right or top margin is set only when the view would overflow. For example, rcWidth
     * 1080, viewWidth 600 and leftMargin 600 give newX -120, so rightMargin becomes -120.
     */
    public static void setPosition(final int leftMargin, final int bottomMargin,final int rcWidth,final int rcHeight) {
        mHandler.post(new Runnable() {
            public void run() {
                if (null != mView) {
                    Log.d("CameraBaseView","setPosition leftMargin:" + leftMargin + " bottomMargin:" + bottomMargin + " rcWidth:" + rcWidth + " rcHeight:" + rcHeight);
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mView.getLayoutParams();
                    if (null == rl) {
                        // Create new one
                        rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                             RelativeLayout.LayoutParams.MATCH_PARENT);
                    }
                    
                    rl.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rl.leftMargin = leftMargin;
                    rl.bottomMargin = bottomMargin;
                    // Make sure we won't have over-view issue
                    int newX = rcWidth - viewWidth - leftMargin;
                    int newY = rcHeight - viewHeight - bottomMargin;
                    if (newX < 0) {
                        rl.rightMargin = newX;
                    } else {
                        rl.rightMargin = 0;
                    }
                    if (newY < 0) {
                        rl.topMargin = newY;
                    } else {
                        rl.topMargin = 0;
                    }
                    Log.d("CameraBaseView","setPosition leftMargin:" + leftMargin + " bottomMargin:" + bottomMargin + " topMargin:" + rl.topMargin + " rightMargin:" + rl.rightMargin);
                    mView.setLayoutParams(rl);
                    // Saved so that a later setSize knows the view has been positioned.
                    viewPosX = leftMargin;
                    viewPosY = bottomMargin;
                    viewRcWidth = rcWidth;
                    viewRcHeight = rcHeight;
                }
            }
        });
    }

    /**
     * This method and the three after it forward to the view's hook, and do nothing when there is
     * no view.
     */
    public static void startCamera() {
        if (null != mView) {
            mView._startCamera();
        }
    }

    public static void stopCamera() {
        if (null != mView) {
            mView._stopCamera();
        }
    }

    public static void captureCamera() {
        if (null != mView) {
            mView._captureCamera();
        }
    }

    public static void saveCamera() {
        if (null != mView) {
            mView._saveCamera();
        }
    }
    
    /**
     * Needs a view, a loaded controller class and QRCode mode. The controller's startScanning must
     * return a boolean. A reflection failure leaves ret false, so the view's own hook runs only
     * when the controller reports success.
     */
    public static void startScanning()
    {
        if(null != mView)
        {
            if(null == QRCodeClass)
            {
                Log.d("CameraBaseView","QRCode class is null !!");
            }
            else
            {
                if(cameraType != CameraType.CameraType_QRCode)
                {
                    Log.d("CameraBaseView","startScanning can only be called in QRCode Mode");
                }
                else
                {
                    Log.d("CameraBaseView","startScanning");
                    boolean ret = false;
                    try 
                    {
                        Method m = QRCodeClass.getMethod("startScanning",(Class[])null);
                        ret = (boolean)m.invoke(QRCodeObj, (Object[]) null);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    if(ret)
                    {
                        mView._startScanning();
                    }
                    else
                    {
                        Log.d("CameraBaseView", "startScanning failed");
                    }
                }
            }
        }
    }
    
    /**
     * Stops the controller first, then calls the view hook. The hook runs even when the controller
     * is missing or the mode is Video.
     */
    public static void stopScanning()
    {
        if(null != mView)
        {
            stopScanningQuiet();
            mView._stopScanning();
        }
    }
    
    /**
     * Stops only the controller and leaves the view's scanning hook untouched.
     */
    public static void stopScanningQuiet()
    {
        if(null != mView)
        {
            if(null == QRCodeClass)
            {
                Log.d("CameraBaseView","QRCode class is null !!");
            }
            else
            {
                if(cameraType != CameraType.CameraType_QRCode)
                {
                    Log.d("CameraBaseView","stopScanning can only be called in QRCode Mode");
                }
                else
                {
                    Log.d("CameraBaseView","stopScanning");
                    try 
                    {
                        Method m = QRCodeClass.getMethod("stopScanning",(Class[])null);
                        m.invoke(QRCodeObj, (Object[]) null);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * The arguments are fractions of the preview size, and the bottom edge comes from 1 - y. For
     * example, with a 640x480 preview and x=0.25, y=0.75, width=0.5, height=0.5: left 160, right
     * 480, bot 120, top -120 clamped to 0, giving Rect(160,0,480,120). Only top is clamped.
     */
    public static void setScanRect(float x,float y,float width,float height)
    {
        Log.d("CameraBaseView","setScanRect x :" + x + " y:" + y);
        if(null != QRCodeClass)
        {
            int left = (int)(previewSize.x * x);
            int right = left + (int)(previewSize.x * width);
            int bot = (int)(previewSize.y * (1-y));
            int top = bot - (int)(previewSize.y * height);
            if(top < 0)
                top = 0;
            scanRect = new Rect(left,top,right,bot);

            try 
            {
                Method m = QRCodeClass.getMethod("setScanRect",Rect.class);
                m.invoke(QRCodeObj, scanRect);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the shared rect from the last setScanRect call, or null if it has never run.
     */
    public Rect getScanRect()
    {
        return scanRect;
    }
    
    /**
     * Forwards to the controller's generateQRCodeData(String,int,int). Nothing comes back here,
     * and the call is skipped when the class is not loaded.
     */
    public static void generateQRCodeData(String data,int width,int height)
    {
        Log.d("CameraBaseView","generateQRCodeData");
        if(null != QRCodeClass)
        {
            try 
            {
                Method m = QRCodeClass.getMethod("generateQRCodeData",String.class,int.class,int.class);
                m.invoke(QRCodeObj, data,width,height);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs on mHandler. It copies the temporary recording into mediaDir and requests a media scan.
     * Every failure reports one message through nativeOnCameraLayerSaveFailed: "No cached found",
     * "File not found", "Device Not Found(SD Card)", "Cannot Create Directory" or "copy failed".
     */
    public static void saveToAlbum() {
        mHandler.post(new Runnable() {
            public void run() 
            {
                Log.d("CameraBaseView","saveToAlbum");
                CameraBaseView view;
                if(mView == null)
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        view = new CameraView(ctx.get());
                    }
                    else
                    {
                        // For versions on Lollipop or greater
                        view = new Camera2View(ctx.get());
                    }
                    // The temporary view is only needed for the callbacks. Its constructor made it
                    // mView, so mView is reset to keep the class showing no live view.
                    mView = null;
                }
                else
                {
                    view = mView;
                }
                // appDir and fileName are null only before setActivityRef has run.
                if (null != appDir && null != fileName) {
                    File file = new File(fileName);
                    if (!file.exists()) {
                        view.nativeOnCameraLayerSaveFailed("File not found");
                    } else {
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                        {
                            view.nativeOnCameraLayerSaveFailed("Device Not Found(SD Card)");
                        } 
                        else 
                        {
                            // Check folder
                            if (!mediaDir.exists() && !mediaDir.mkdirs()) 
                            {
                                view.nativeOnCameraLayerSaveFailed("Cannot Create Directory");
                            } else 
                            {
                                Date now = new Date();
                                // The name is the current Date.toString text plus ".mp4", which
                                // contains spaces and colons.
                                String targetFileName = mediaDir.getPath() + File.separator + now.toString() + ".mp4";
                                file = new File(targetFileName);
                                FileInputStream iStream = null;
                                FileOutputStream oStream = null;
                                try {
                                    iStream = new FileInputStream(fileName);
                                    FileChannel iChannel = iStream.getChannel();
                                    oStream = new FileOutputStream(file);
                                    FileChannel oChannel = oStream.getChannel();
                                    long nMaxCopy = 50 * 1024 * 1024;
                                    long nSize = iChannel.size();
                                    long nPos = 0;
                                    while (true) {
                                        // Copies in chunks of at most 50 MiB (52,428,800 bytes).
                                        // The position moves by the bytes that transferTo moved,
                                        // which can be fewer than asked for, and the loop ends
                                        // only when transferTo moves no bytes, which happens once
                                        // nPos is at the end of the source.
                                        long nTransferred = iChannel.transferTo(nPos, Math.min(nMaxCopy, nSize),
                                                                                oChannel);
                                        nPos += nTransferred;
                                        if (0 >= nTransferred) {
                                            break;
                                        }
                                    }
                                    
                                    //Scan File channel 
                                    MediaScannerConnection.scanFile(ctx.get(), new String[]{targetFileName}, null, null);
                                    // scanFile only asks the media scanner to index the copy.
                                    // Success is then reported with the album path.
                                    view.nativeOnCameraLayerSaved(targetFileName);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    view.nativeOnCameraLayerSaveFailed("File not found");
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    view.nativeOnCameraLayerSaveFailed("copy failed");
                                } finally {
                                    // Both streams are closed whatever happened. A close failure
                                    // is only printed and does not change the callback already
                                    // sent.
                                    try {
                                        if (null != iStream)
                                            iStream.close();
                                        if (null != oStream)
                                            oStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else
                {
                    view.nativeOnCameraLayerSaveFailed("No cached found");
                }
            }
        });
    }
    
    /**
     * Posted to the same handler, so it runs after any saveToAlbum posted earlier and cannot
     * delete the file mid-copy.
     */
    public static void clearCache() {
        mHandler.post(new Runnable() {
            public void run() {
                 if (null != appDir && null != fileName) 
                 {
                     File file = new File(fileName);
                     if(file.exists())
                     {
                         file.delete();
                     }
                 }
            }});
    }
    
    /**
     * Reports a load failure through the live view. It is dropped when there is none.
     */
    public static void onCameraLayerLoadFailed(String sError)
    {
        if(mView != null)
        {
            mView.nativeOnCameraLayerLoadFailed(sError);
        }
    }
    
}
