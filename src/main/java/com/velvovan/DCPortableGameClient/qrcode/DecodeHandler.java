package com.velvovan.DCPortableGameClient.qrcode;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

/**
 * Runs on the decode thread's looper. Every MSG_DECODE frame ends in exactly one success or
 * failure report, except when decoding is switched off mid-frame. The controller uses that report
 * to request the next frame.
 */
final class DecodeHandler extends Handler {

  private static final String TAG = DecodeHandler.class.getSimpleName();

  private final QRCodeReader reader;
  /**
   * Set false by MSG_QUIT; every later message is ignored.
   */
  private boolean running = true;
  private Rect scanRect = null;
  private boolean shouldDecode = false;
  /**
   * Text of the last reported code. The same text again counts as a failure until cleared, so a
   * code held in view is reported once per scan.
   */
  private String cachedResult = "";

  private final MultiFormatReader multiFormatReader = new MultiFormatReader();

  DecodeHandler(Map<DecodeHintType, Object> hints) {
    multiFormatReader.setHints(hints);
    reader = new QRCodeReader();
  }
  
  public void setShouldDecode(boolean shouldDecode)
  {
	  this.shouldDecode = shouldDecode;
  }
  
  public void setScanRect(Rect rect)
  {
	  this.scanRect = rect;
  }
  
  public void clearCachedResult() 
  {
	  cachedResult = "";
  }

  @Override
  public void handleMessage(Message message) {
	  if (running) {
		  switch (message.what) {
		  case QRCodeController.MSG_DECODE: {
			  if (message.obj != null)
			  {
				  decode((byte[]) message.obj, message.arg1, message.arg2);
			  }
			  else
			  {
				  Log.d(TAG, "message.obj = null, handleDecodeFailed");
				  // A missing frame is still reported as a failure so the controller re-arms for
				  // the next frame.
				  QRCodeController.sharedController().handleDecodeFailed();
			  }
			  break;
		  }
		  case QRCodeController.MSG_QUIT: {
			  running = false;
			  Log.d(TAG, "Quit DecodeHandler");
			  // Ends this thread's message loop; the controller dropped its thread reference when it asked.
			  Looper.myLooper().quit();
			  QRCodeController.sharedController().handleDecodeThreadStopped();
			  break;
		  }
		  }
	  }
  }

  /**
   * Decode the QR code in the preview frame and report the result to the controller.
   * A result equal to the last reported one, or one lying outside the scan rectangle, counts as a failure.
   * For efficiency, reuse the same reader object from one decode to the next.
   *
   * @param data   The YUV preview frame.
   * @param width  The width of the preview frame.
   * @param height The height of the preview frame.
   */
  private void decode(byte[] data, int width, int height) {
	  
	  if (shouldDecode)
	  {
		  Result rawResult = null;
    
		  PlanarYUVLuminanceSource source = buildLuminanceSource(data, width, height);
		  if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				rawResult = reader.decode(bitmap);
			} catch (ReaderException re) {
				// continue
			} finally {
				// The reader is reused across frames, so it is reset after every attempt.
				reader.reset();
			}
		  } else {
			  Log.d("CameraView", "source = null!");
		  }
		  
		  // Checked again because stopScanning can clear the flag while a frame is being decoded.
		  // In that case neither success nor failure is reported.
		  if (shouldDecode)
		  {
			  if (rawResult != null)
			  {
				  if (rawResult.getText().equals(cachedResult))
				  {
					  QRCodeController.sharedController().handleDecodeFailed();
					  return;
				  }
				  else
				  {
					  if (scanRect == null)
					  {
						  Log.d("CameraView", "CameraView Result :" + rawResult.getText());
						  
						  QRCodeController.sharedController().handleDecodeSuccess(rawResult.getText());
						  cachedResult = rawResult.getText();
						  return;
					  }
					  else
					  {
						  ResultPoint[] resultPoint = rawResult.getResultPoints();
						  
						  boolean qrcodeInScreen = true;
						  // Every result point must lie in scanRect, with coordinates truncated to
						  // int. Points are in full-frame pixels, so scanRect must use the same
						  // space.
						  for (int i = 0; i < resultPoint.length; i++)
						  {
							  if (!scanRect.contains((int) resultPoint[i].getX(), (int) resultPoint[i].getY()))
							  {
								  qrcodeInScreen = false;
								  break;
							  }
						  }
						  if (qrcodeInScreen)
						  {
							  Log.d("CameraView", "CameraView in ScanRect Result :" + rawResult.getText());
							  
							  QRCodeController.sharedController().handleDecodeSuccess(rawResult.getText());
							  cachedResult = rawResult.getText();
							  return;
						  }
					  }
				  }
			  }
		  
			  // Reached when there is no result or the code is not wholly inside scanRect.
			  QRCodeController.sharedController().handleDecodeFailed();
		  
		  }		  
	  }
  }

  /**
   * A factory method to build the LuminanceSource object for a preview frame.
   *
   * @param data   A preview frame.
   * @param width  The width of the image.
   * @param height The height of the image.
   * @return A PlanarYUVLuminanceSource instance.
   */
  public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
    // Go ahead and assume it's YUV rather than die.
    return new PlanarYUVLuminanceSource(data, width, height, 0, 0,
            width, height, false);
  }

}
