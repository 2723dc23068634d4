/*
 * Drives QR scanning for the native game layer and builds QR images for it. initController picks
 * the camera path and starts a decode thread whose handler decodes frames. startScanning arms that
 * handler. On CAMERA1 it also attaches autofocus, the preview callback and one preview buffer; on
 * CAMERA2, frames arrive through sendScanDataToHandler. Only one frame is decoded at a time: the
 * CAMERA1 buffer or the shouldDecode flag is given back only when the decode handler reports
 * success or failure. Results go to the native methods, and the single shared instance is used
 * from both the caller's thread and the decode thread.
 */
package com.velvovan.DCPortableGameClient.qrcode;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Message;
import android.util.Log;

import com.google.zxing.WriterException;

/**
 * A Controller to implement QR Code Scanning and generation
 *
 * <p>DecodeHandler will call functions in this class to SEND QR Code scanned data
 *
 */
public class QRCodeController {
	
	// handler message code
	public final static int MSG_DECODE = 1;
	public final static int MSG_QUIT = 2;

	private enum CameraView {
		CAMERA1,
		CAMERA2
	}
	/**
	 * Stays CAMERA2 unless initController receives camera number 1.
	 */
	private CameraView cameraView = CameraView.CAMERA2; // Default using Camera2
	/**
	 * Set by initController and passed to the preview callback, where it becomes the frame width
	 * and height the decode handler uses to read each frame.
	 */
	private Point previewSize = null;
	
	private Rect scanRect = null; // cross thread data access
	private boolean isScanning = false; // cross thread data access
		
	private PreviewCallback previewCallback;
	
	private DecodeThread decodeThread;
	private DecodeHandler decodeHandler; // cross thread data access
    private AutoFocusManager autoFocusManager;
    
    private boolean shouldDecode = false; // Flag to update preview frame on next callback
    /**
     * The single buffer handed to the camera. With setPreviewCallbackWithBuffer, frames are
     * delivered only into added buffers, so no new frame arrives until a decode report adds this
     * one back.
     */
    private byte[] callbackBuffer = null; // Buffer for preview callback
    
    private static QRCodeController instance;

    private Camera mCamera = null;

    // Singleton Design pattern
    public static QRCodeController sharedController()
    {
    	if(instance == null)
    	{
    		Log.d("QRCodeController", "new Instance");
    		instance = new QRCodeController();
    	}
        return instance;
    }
 
    public native void nativeOnCameraLayerQRCodeScanning();  // Native Function -- On Camera Layer QRCode Scanning
    public native void nativeOnCameraLayerQRCodeScanned(String codeString);  // Native Function -- On Camera Layer QRCode Scanned
    public native void nativeOnCameraLayerQRCodeFinished(); // Native Function -- On Camera Layer QRCode Finished
    public native void nativeOnCameraLayerQRCodeFailed(String errorString); // Native Function -- On Camera Layer QRCode Failed
    
    public native void nativeOnCameraLayerQRCodeInfoGenerated(byte[] imageByteArray); // Native Function -- On Camera Layer QRCodeInfoGenerated
    public native void nativeOnCameraLayerQRCodeInfoGenerateFailed(String errorMessage); //  Native Function -- On Camerea Layer QRCodeInfoGenerateFailed
    
    public boolean startScanning()
    {
    	boolean success = false;
    	
        // CAMERA1 needs setCamera first. The scanning branch dereferences decodeHandler, so
        // initController must also have run.
        if (cameraView == CameraView.CAMERA1 && mCamera == null)
        {
        	nativeOnCameraLayerQRCodeFailed("Camera is not initialized");
        }
        else if (isScanning)
        {
        	Log.d("QRCodeController", "Already scanning");
        }
        else
        {
        	if (scanRect != null)
        	{
        		decodeHandler.setScanRect(scanRect);
        	}
        	
        	isScanning = true;
	        
	        decodeHandler.setShouldDecode(true);
        	
	        if (cameraView == CameraView.CAMERA1)
	        {
	        	startAutoFocus();
	        	addScanningCallback();
				
				int previewFormat = mCamera.getParameters().getPreviewFormat();
				
				Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
				
				final int bufferSize;
				
				// YV12 pads the Y and chroma row strides to multiples of 16, so the size cannot
				// come from bits per pixel. E.g. 640x480 gives strides 640 and 320, and 307200 + 2
				// * 76800 = 460800 bytes; a width of 600 gives strides 608 and 304.
				if(previewFormat == ImageFormat.YV12)
				{
					int ywidth = (int) Math.ceil(previewSize.width / 16.0) * 16;
		            int uvwidth = (int) Math.ceil((ywidth / 2) / 16.0) * 16;
		            int ysize = ywidth * previewSize.height;
		            int uvsize = uvwidth * previewSize.height / 2;
		            bufferSize = ysize + uvsize * 2;
				}
				else
				{
					// Other formats are sized tightly; e.g. NV21 at 12 bits per pixel for 640x480
					// is 640 * 480 * 12 / 8 = 460800 bytes.
					bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(previewFormat) / 8;
				}
				
				callbackBuffer = new byte[bufferSize];
		     
				mCamera.addCallbackBuffer(callbackBuffer);
	        }
	        else
	        {
		        // On CAMERA2 this flag alone lets sendScanDataToHandler pass the next frame on.
		        shouldDecode = true;
	        }
        
	        // Notify that QRCode is scanning through platform
	        nativeOnCameraLayerQRCodeScanning();
	        success = true;
        }
        
        return success;
    }
    
    public void stopScanning()
    {
		Log.d("QRCodeController", "stopScanning");
		
		// isScanning drops first so a failure report still in flight does not re-arm the next
		// frame. Clearing the cached result lets the same code be reported again in a later
		// session.
		isScanning = false;
		decodeHandler.setShouldDecode(false);
		decodeHandler.clearCachedResult();

        if (cameraView == CameraView.CAMERA1)
        {
	        stopAutoFocus();
	        removeScanningCallback();
	        
        	callbackBuffer = null;
        }
    }
  
    public boolean getIsScanning()
    {
    	Log.d("QRCodeController", "getIsScanning");
    	return isScanning;
    }
   
	/**
	 * Runs on the decode thread. While scanning, it re-arms the next frame by returning the buffer
	 * on CAMERA1 or raising shouldDecode on CAMERA2.
	 */
	public void handleDecodeFailed() 
	{
		if (isScanning)
		{
	        if (cameraView == CameraView.CAMERA1)
	        {
				mCamera.addCallbackBuffer(callbackBuffer);
	        }
	        else
	        {
	        	shouldDecode = true;
	        }
		}
	}
	
	/**
	 * Reports the text to native code and then re-arms the next frame; unlike handleDecodeFailed,
	 * it does not check isScanning.
	 */
	public void handleDecodeSuccess(String result) 
	{
		Log.d("QRCodeController", "handleDecodeSuccess");
    	
    	this.nativeOnCameraLayerQRCodeScanned(result);
		
    	if (cameraView == CameraView.CAMERA1)
    	{
    		mCamera.addCallbackBuffer(callbackBuffer);
    	}
        else
        {
        	shouldDecode = true;
        }
	}
   
    public boolean startDecodeThread()
    {
    	boolean success = true;
    	Log.d("QRCodeController", "startDecodeThread");
    	if (decodeThread == null)
    	{
			// Made and started only when none runs; stopDecodeThread forgets it as it asks it to quit.
			decodeThread = new DecodeThread(null, null, null);
			decodeThread.start();
    	}
        
		// The handler is fetched again even when the thread was already running. A null handler
		// counts as failure, and the thread is told to quit.
		decodeHandler = decodeThread.getHandler();
		
		if (decodeHandler != null)
		{
			decodeHandler.setShouldDecode(true);
		}
		else
		{
			stopDecodeThread();
			success = false;
		}
		
		return success;
    }
    
    public void stopDecodeThread()
    {
    	Log.d("QRCodeController", "stopDecodeThread");
	    if (decodeHandler != null)
        {
	    	decodeHandler.setShouldDecode(false);
        }

        if (decodeThread != null)
    	{
        	// The quit message is queued behind any pending decode messages, so those are handled
        	// before the loop ends.
        	Message message = decodeThread.getHandler().obtainMessage(QRCodeController.MSG_QUIT);
        	message.sendToTarget();
        	// A start before the quit is handled makes a new thread instead of the quitting one.
        	decodeThread = null;
        }
    }

    public void handleDecodeThreadStopped() {
      Log.d("DecodeHandler", "handleDecodeThreadStopped");
    }
    
    /**
     * Stored here and pushed to the decode handler if one exists; startScanning pushes it again,
     * so a rectangle set before initController still takes effect.
     */
    public void setScanRect(Rect scanRect)
    {
    	Log.d("QRCodeController", "setScanRect");
    	
    	this.scanRect = scanRect;
    	if (decodeHandler != null) decodeHandler.setScanRect(this.scanRect);
    }
    
    public Rect getScanRect()
    {
    	Log.d("QRCodeController", "getScanRect");
    	return this.scanRect;
    }
    
    /**
     * A cameraNo of 1 selects CAMERA1 and any other value selects CAMERA2. This must run before
     * startScanning so the decode handler exists.
     */
    public void initController(int cameraNo, Point previewSize)
    {
    	Log.d("QRCodeController", "initController :" + cameraNo + " Point :" + previewSize);
        if (cameraNo == 1) cameraView = CameraView.CAMERA1;
        else cameraView = CameraView.CAMERA2;
        this.previewSize = previewSize;
    	
    	if (!startDecodeThread())
    	{
    		Log.d("QRCodeController", "Start decode thread failed");
    		nativeOnCameraLayerQRCodeFailed("Start decode thread failed");
    	}
    }
    
    public void destroyController()
    {
    	Log.d("QRCodeController", "destroyController");
    	this.stopDecodeThread();
    }
    
    public void setCamera(Camera camera)
    {
    	this.mCamera = camera;	
    	// A manager made for an earlier camera would go on focusing that one.
    	autoFocusManager = null;
    }
    
    public void startAutoFocus()
    {    	
    	// Without a camera nothing happens. The first call creates a manager for the current
    	// camera, and later calls restart that same manager.
    	if (mCamera != null)
    	{
			if (autoFocusManager == null)
	          autoFocusManager = new AutoFocusManager(mCamera);
			else
			  autoFocusManager.start();
    	}
    }
    
    public void stopAutoFocus()
    {
    	if (autoFocusManager != null)
    	{
    		autoFocusManager.stop();
    	}
    }
    
    public void addScanningCallback()
    {
    	// The callback is built once and reused. It captures decodeHandler and previewSize when
    	// built, so later changes reach it only after removeScanningCallback drops it.
    	if (previewCallback == null)
    	{
    		previewCallback = new PreviewCallback();
			previewCallback.setHandler(decodeHandler, QRCodeController.MSG_DECODE, previewSize);
    	}
		mCamera.setPreviewCallbackWithBuffer(previewCallback);
    }
    
    public void removeScanningCallback()
    {
    	// Detaching the handler first means any frame still delivered to the old callback is only
    	// logged.
    	if (previewCallback != null) previewCallback.setHandler(null, 0, null);
    	previewCallback = null;
    	mCamera.setPreviewCallbackWithBuffer(null);
    }
    
    public void sendScanDataToHandler(int width, int height, Object byteArray)
    {
    	// shouldDecode drops to false before each frame is handed over, so only one frame is in
    	// flight until a decode report sets it again.
    	if (isScanning && shouldDecode)
    	{
	        shouldDecode = false;
	        // Cloned so the decode thread works on its own array, whatever the caller does with
	        // the original afterwards.
	        byte[] copyOfByteArray = ((byte[]) byteArray).clone();
	  	  	if (decodeThread != null)
	  	  	{
	  	  		Message msg = decodeThread.getHandler().obtainMessage(MSG_DECODE, width, height, copyOfByteArray);
	  	  	  	msg.sendToTarget();
	  	  	}
    	}
    }
    
    /**
     * Encodes stringInfo into a width by height image with QRCodeEncoder and delivers the bytes to
     * native code through the shared instance. A null result or a WriterException's message goes
     * to the failure callback instead.
     */
    public static void generateQRCodeData(String stringInfo, int width, int height)
    {
    	Log.d("QRCodeController", "generateQRCodeData :" + stringInfo + " w:" + width + " h:"+height);
    	
    	try
    	{
	        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(stringInfo, width, height);
	        byte[] imageByteArray = qrCodeEncoder.encodeAsByteArray();
	        
	        if (imageByteArray == null)
	        {
	        	sharedController().nativeOnCameraLayerQRCodeInfoGenerateFailed("Encoded byte array is null");
	        }
	        else
	        {
	        	sharedController().nativeOnCameraLayerQRCodeInfoGenerated(imageByteArray);
	        }
        }
    	catch (WriterException e) 
        {
    		e.printStackTrace();    
    		sharedController().nativeOnCameraLayerQRCodeInfoGenerateFailed(e.getMessage());
        }
    }
    
}
