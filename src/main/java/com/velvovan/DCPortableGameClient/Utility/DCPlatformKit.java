/*
 * Static helpers that let the rest of the client query and drive the Android platform through one
 * activity remembered by init. They cover the package signature, version and display name, other
 * apps' presence and launch, locale checks, network type, URLs, the settings page, the clipboard,
 * toasts and vibration. init must run first. Ten of the helpers check whether init stored a
 * reference; if not, they log "not ready" and return a default ("", false, 0 or -1). The remaining
 * activity-based helpers assume init has already run.
 */
package com.velvovan.DCPortableGameClient.Utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;

public class DCPlatformKit {
	
	/**
	 * Weak so that holding it here does not keep the activity alive. It stays null until init gets
	 * a non-null activity, and init(null) resets it, which makes the checked helpers report not
	 * ready.
	 */
	private static WeakReference<Activity> _activityRef = null;
	
	public static void init(Activity reference)
	{
		if(reference == null)
		{
			_activityRef = null;
		}
		else
		{
			_activityRef = new WeakReference<Activity>(reference);

	        //  Launch the OpenUDID creation functions
	        OpenUDID_manager.sync(_activityRef.get());
		}
	}
	
	/**
	 * Returns the SHA-1 digest of the first signing certificate of package sPackageName, in
	 * lowercase hex: 20 bytes give 40 characters. Returns "" if the package is unknown or SHA-1 is
	 * unavailable.
	 */
	public static String getAppSignature(String sPackageName)
	{
		String sha1Str = "";
		
		try
		{
		    // Only the first signer, signatures[0], is hashed. An unknown package throws
		    // NameNotFoundException, which the outer catch turns into the empty result.
		    Signature sig = _activityRef.get().getPackageManager().getPackageInfo(sPackageName,
		          PackageManager.GET_SIGNATURES).signatures[0];
		    
		    byte[] cert = sig.toByteArray();
		    
		    try
		    {
		    	MessageDigest md = MessageDigest.getInstance("SHA-1");
			    
		        md.update(cert);
		        byte[] sha1 = md.digest();
		        md.reset();
		        
		        final char[] hexArray = "0123456789abcdef".toCharArray();
		        char[] hexChars = new char[sha1.length * 2];
		        for ( int j = 0; j < sha1.length; j++ ) {
		            // The & 0xFF turns the signed byte into 0..255 so both nibbles can index the
		            // table; e.g. byte 0xAB (-85) gives v = 171, high nibble 10 -> 'a', low nibble
		            // 11 -> 'b'.
		            int v = sha1[j] & 0xFF;
		            hexChars[j * 2] = hexArray[v >>> 4];
		            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		        }
		        sha1Str = new String(hexChars);
		    }
		    catch (NoSuchAlgorithmException e)
		    {
		    	Log.d("DCPlatformKit", "DCPlatformKit::getAppSignature - SHA-1 not found in system");
		    	e.printStackTrace();
		    }
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::getAppSignature - key not found");
			e.printStackTrace();
		}
		
		return sha1Str;
	}
	
	/**
	 * Returns "" whenever OpenUDID_manager does not report itself initialized, so callers must
	 * treat an empty string as no id yet.
	 */
	public static String getOpenUDID()
	{
		String strOpenUDID = "";
		
		if(OpenUDID_manager.isInitialized())
		{
			strOpenUDID = OpenUDID_manager.getOpenUDID();
		}
		
		return strOpenUDID;
	}

	public static String getApplicationDisplayName()
	{
		String name ="";
		
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::getApplicationDisplayName - DCPlatformKit is not ready");
		}
		else
		{
			final Resources appResource = _activityRef.get().getResources();
	        // Resolves the string resource named app_name in the app's own package at run time;
	        // getText yields a CharSequence, which is cast to String.
	        final int stringId = appResource.getIdentifier("app_name", "string", 
	        		                                   _activityRef.get().getPackageName());
	        name = (String) appResource.getText(stringId);
		}
		
		return name;
	}

	public static String getApplicationVersionString()
	{
		PackageInfo pInfo;
		
		String versionName = "";
		
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::getApplicationVersionString - DCPlatformKit is not ready");
		}
		else
		{
			try {
				pInfo = _activityRef.get().getPackageManager().getPackageInfo(_activityRef.get().getPackageName(), 0);
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("DCPlatformKit", "DCPlatformKit::getApplicationVersionString - Package not found");
				e.printStackTrace();
			}
		}
		
		return versionName;
	}

	public static int getApplicationVersionCode()
	{
		PackageInfo pInfo;
		
		// -1 marks both the not-ready case and a failed package lookup.
		int versionCode = -1;
		
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::getApplicationVersionCode - DCPlatformKit is not ready");
		}
		else
		{
			try {
				pInfo = _activityRef.get().getPackageManager().getPackageInfo(_activityRef.get().getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("DCPlatformKit", "DCPlatformKit::getApplicationVersionCode - Package not found");
				e.printStackTrace();
			}
		}
		
		return versionCode;
	}
	
	public static boolean checkApplicationInstalled(String sPackageName)
	{
		boolean bApplicationInstalled = false;
		
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::checkApplicationInstalled - DCPlatformKit is not ready");
		}
		else
		{
			// The calling app's own package counts as installed without a query. For any other
			// package, installed here means it has at least one launcher activity, so a package
			// with no launcher entry reports false.
			if(sPackageName.equals(_activityRef.get().getPackageName()))
			{
				bApplicationInstalled = true;
			}
			else
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setPackage(sPackageName);
				
				PackageManager packageManager = _activityRef.get().getPackageManager();
				List<ResolveInfo> possibleActivities = packageManager.queryIntentActivities(intent, 0);
				
				bApplicationInstalled = (possibleActivities.size() > 0);
			}
		}
		
		return bApplicationInstalled;
	}
	
	public static void launchApplication(String sPackageName)
	{
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::launchApplication - DCPlatformKit is not ready");
		}
		else
		{
			// getLaunchIntentForPackage gives null when the package has no launch entry, which is
			// logged as not found and starts nothing.
			Intent intent = _activityRef.get().getPackageManager().getLaunchIntentForPackage(sPackageName);
			
			if(intent == null)
			{
				Log.d("DCPlatformKit", "DCPlatformKit::launchApplication - Package not found");
			}
			else
			{
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				
				_activityRef.get().startActivity(intent);
			}
		}
	}

	public static boolean isSimplifiedChinesePlayer()
	{
		boolean bIsSimplifiedChinese = false;
		
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::isSimplifiedChinesePlayer - DCPlatformKit is not ready");
		}
		else
		{
			Locale l = Locale.getDefault();
			// Only the country of the default locale is checked, not the language: zh_CN gives
			// true, zh_TW gives false.
			bIsSimplifiedChinese = l.getCountry().equals("CN");
		}
		
		return bIsSimplifiedChinese;
	}
	
	public static boolean isBrazilianPortuguesePlayer()
	{
		boolean bIsBrazil = false;
		
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::isBrazilianPortuguesePlayer - DCPlatformKit is not ready");
		}
		else
		{
			Locale l = Locale.getDefault();
			// True for every country except PT, including an empty country: pt_BR and en_US both
			// give true, pt_PT gives false.
			bIsBrazil = !l.getCountry().equals("PT");
		}
		
		return bIsBrazil;
	}
	
	public static int haveInternetConnection()
	{
		// Result codes: 0 when not ready or when there is no connected active network, 2 for
		// mobile, 3 for Wi-Fi, 1 for any other connected type.
		int networkType = 0;
		
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::haveInternetConnection - DCPlatformKit is not ready");
		}
		else
		{
			ConnectivityManager cm = (ConnectivityManager)_activityRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			
		    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		    
		    if(activeNetwork != null && activeNetwork.isConnected())
		    {
		    	if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
		    	{
		    		networkType = 2;
		    	}
		    	else if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
		    	{
		    		networkType = 3;
		    	}
		    	else
		    	{
		    		networkType = 1;
		    	}
		    }
		}
		
		return networkType;
	}
	
	public static boolean canOpenUrl(String sUrl)
	{
		boolean bCanOpenUrl = false;
		
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::canOpenUrl - DCPlatfornKit is not ready");
		}
		else
		{
			// True when at least one activity resolves an ACTION_VIEW intent for the parsed URI;
			// openURL runs the same query and silently starts nothing when it finds no match.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(sUrl));
			
			PackageManager packageManager = _activityRef.get().getPackageManager();
			List<ResolveInfo> possibleActivities = packageManager.queryIntentActivities(intent, 0);
			
			bCanOpenUrl = (possibleActivities.size() > 0);
		}
		
		return bCanOpenUrl;
	}
	
	public static void openURL(String sUrl)
	{
		if(_activityRef == null)
		{
			Log.d("DCPlatformKit", "DCPlatformKit::openURL - DCPlatformKit is not ready");
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(sUrl));
			
			List<ResolveInfo> possibleActivities = _activityRef.get().getPackageManager().queryIntentActivities(intent, 0);
			if(possibleActivities.size() > 0)
			{
				_activityRef.get().startActivity(intent);
			}
		}
	}
	
	public static void openURLWithInAppBrowser(String sUrl, boolean bEnableAutoUrlDetection)
	{
		// Opens the URL inside WebViewActivity rather than an external app. The URL travels under
		// the ACTION_WEB_SEARCH extra key and the flag under enable_auto_url_detection, so the
		// receiving activity must read those same keys.
		Intent i = new Intent(_activityRef.get(), WebViewActivity.class);
		i.putExtra(Intent.ACTION_WEB_SEARCH, sUrl);
		i.putExtra("enable_auto_url_detection", bEnableAutoUrlDetection);
        _activityRef.get().startActivity(i);
	}
	
	public static void showAppSettingsPage()
	{
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:"+_activityRef.get().getPackageName()));
		// NEW_TASK together with CLEAR_TASK opens the settings screen as a fresh task, and
		// EXCLUDE_FROM_RECENTS keeps it out of the recents list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		_activityRef.get().startActivity(intent);
	}
	
	public static void copyStringToClipboard(final String sCopyString)
	{
		// Posted to the UI thread so this can be called from any thread; the activity reference is
		// read again inside run, when the work actually executes.
		_activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) _activityRef.get().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("", sCopyString);
				clipboard.setPrimaryClip(clip);
			}
        });
	}

	public static void showToast(final String sToastString)
	{
		_activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so the toast is not tied to the activity's own
				// context.
				Context context = _activityRef.get().getApplicationContext();
				CharSequence text = sToastString;
				int duration = Toast.LENGTH_SHORT;
	
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
        });
	}
	
	public static void playDeviceVibration(long duration_ms)
	{
		Vibrator v = (Vibrator) _activityRef.get().getSystemService(Context.VIBRATOR_SERVICE);
		// Runs the motor for duration_ms milliseconds; the app needs the VIBRATE permission.
		v.vibrate(duration_ms);
	}
}
