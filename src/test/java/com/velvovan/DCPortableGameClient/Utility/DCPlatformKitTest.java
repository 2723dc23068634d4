/*
 * Robolectric tests for DCPlatformKit's static helpers, each run against a fresh AppActivity that
 * TestHost.start builds. installOtherGame registers a second signed package, so package lookups,
 * launches and URL handling have something to find. The tests read each outcome from a Robolectric
 * shadow: the next started activity, the toast, the clipboard, the vibrator or the active network.
 * tearDown puts back the JVM-wide default locale, which tellsThePlayersCountry changes.
 */
package com.velvovan.DCPortableGameClient.Utility;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velvovan.DCPortableGameClient.AppActivity;
import com.velvovan.DCPortableGameClient.TestHost;

import org.OpenUDID.OpenUDID_manager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DCPlatformKitTest {

    private static final String OTHER = "com.example.othergame";

    /**
     * Captured when the test instance is built, before any test runs. Locale.setDefault is
     * process-wide, so a locale left behind would carry into later tests.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private AppActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        // A new activity for each test; start also clears the NativeGame record and signs out any
        // Facebook user.
        activity = TestHost.start();
        // This shadow is what lets installOtherGame add packages, activities and intent filters.
        packages = shadowOf(activity.getPackageManager());
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    /** Installs a signed package with a launcher activity and an app that views market: links. */
    private byte[] installOtherGame() {
        // Arbitrary bytes, returned so that reportsTheAppsIdentity can compute the expected SHA-1
        // from the same certificate.
        byte[] certificate = {1, 2, 3, 4, 5};
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER;
        info.signatures = new Signature[] {new Signature(certificate)};
        packages.installPackage(info);
        // One activity carries both filters. The launcher filter gives OTHER a launch target, and
        // the market filter makes market: URLs resolve to an app.
        ComponentName main = new ComponentName(OTHER, OTHER + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        packages.addIntentFilterForActivity(main, market);
        return certificate;
    }

    @Test
    public void answersDefaultsBeforeInit() {
        // With the context cleared by init(null) and OpenUDID marked uninitialised, every query
        // falls back to a neutral value: "", -1, false or 0.
        DCPlatformKit.init(null);
        ReflectionHelpers.setStaticField(OpenUDID_manager.class, "sInitialized", false);

        assertEquals("", DCPlatformKit.getApplicationDisplayName());
        assertEquals("", DCPlatformKit.getApplicationVersionString());
        assertEquals(-1, DCPlatformKit.getApplicationVersionCode());
        assertFalse(DCPlatformKit.checkApplicationInstalled(activity.getPackageName()));
        assertFalse(DCPlatformKit.isSimplifiedChinesePlayer());
        assertFalse(DCPlatformKit.isBrazilianPortuguesePlayer());
        assertEquals(0, DCPlatformKit.haveInternetConnection());
        assertFalse(DCPlatformKit.canOpenUrl("https://example.com"));
        assertEquals("", DCPlatformKit.getOpenUDID());
        DCPlatformKit.launchApplication(activity.getPackageName());
        DCPlatformKit.openURL("https://example.com");
        // Neither launchApplication nor openURL started anything while no context was set.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reportsTheAppsIdentity() throws Exception {
        byte[] certificate = installOtherGame();

        // These are the test build's own values; only getAppSignature is asked about OTHER.
        assertEquals("DCPortableGameClient", DCPlatformKit.getApplicationDisplayName());
        assertEquals("1.0", DCPlatformKit.getApplicationVersionString());
        assertEquals(1, DCPlatformKit.getApplicationVersionCode());
        // Expected signature is the SHA-1 of the raw certificate bytes as lowercase hex, two
        // digits per byte; for example byte 0x0a becomes "0a", giving 40 characters. An unknown
        // package gives "".
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
            sha1.append(String.format("%02x", b));
        }
        assertEquals(sha1.toString(), DCPlatformKit.getAppSignature(OTHER));
        assertEquals("", DCPlatformKit.getAppSignature("com.example.unknown"));
    }

    @Test
    public void keepsOneDeviceIdAcrossCallsAndRestarts() {
        String id = DCPlatformKit.getOpenUDID();
        // The id is 16 lowercase hex digits, and a second call in the same run returns the same
        // one.
        assertTrue(id.matches("[0-9a-f]{16}"));
        assertEquals(id, DCPlatformKit.getOpenUDID());

        // A new process starts with nothing in memory.
        ReflectionHelpers.setStaticField(OpenUDID_manager.class, "sInitialized", false);
        ReflectionHelpers.setStaticField(OpenUDID_manager.class, "sOpenUDID", null);
        TestHost.start();
        assertEquals(id, DCPlatformKit.getOpenUDID());
    }

    @Test
    public void findsAndLaunchesOtherApps() {
        installOtherGame();

        // The app's own package counts as installed, as does the package just registered.
        assertTrue(DCPlatformKit.checkApplicationInstalled(activity.getPackageName()));
        assertTrue(DCPlatformKit.checkApplicationInstalled(OTHER));
        assertFalse(DCPlatformKit.checkApplicationInstalled("com.example.unknown"));

        // An unknown package starts nothing and raises nothing.
        DCPlatformKit.launchApplication("com.example.unknown");
        assertNull(shadowOf(activity).getNextStartedActivity());
        DCPlatformKit.launchApplication(OTHER);
        // The launch intent names OTHER's Main activity and carries CATEGORY_LAUNCHER, found
        // through the filter added in installOtherGame.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(OTHER, launch.getComponent().getPackageName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void tellsThePlayersCountry() {
        // The checks depend on country as well as language: zh_CN counts as simplified Chinese but
        // zh_TW does not, and pt_BR counts as Brazilian but pt_PT does not.
        Locale.setDefault(Locale.CHINA);
        assertTrue(DCPlatformKit.isSimplifiedChinesePlayer());
        Locale.setDefault(Locale.TAIWAN);
        assertFalse(DCPlatformKit.isSimplifiedChinesePlayer());
        Locale.setDefault(new Locale("pt", "BR"));
        assertTrue(DCPlatformKit.isBrazilianPortuguesePlayer());
        Locale.setDefault(new Locale("pt", "PT"));
        assertFalse(DCPlatformKit.isBrazilianPortuguesePlayer());
    }

    @Test
    public void tellsTheNetworkType() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each pair is an active network type and the code haveInternetConnection must return for
        // it: Wi-Fi 3, mobile 2, Ethernet 1. A disconnected network and no network at all both
        // give 0.
        int[][] typeAndAnswer = {
            {ConnectivityManager.TYPE_WIFI, 3}, {ConnectivityManager.TYPE_MOBILE, 2}, {ConnectivityManager.TYPE_ETHERNET, 1}};
        for (int[] pair : typeAndAnswer) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, pair[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(pair[1], DCPlatformKit.haveInternetConnection());
        }
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, DCPlatformKit.haveInternetConnection());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, DCPlatformKit.haveInternetConnection());
    }

    @Test
    public void opensOnlyUrlsThatAnAppHandles() {
        installOtherGame();

        // canOpenUrl is true only when some installed activity resolves a VIEW intent for the URL.
        // installOtherGame covers the market scheme, and nothing handles nohandler.
        assertTrue(DCPlatformKit.canOpenUrl("market://details?id=game"));
        assertFalse(DCPlatformKit.canOpenUrl("nohandler://page"));

        // A URL that no app handles starts no activity.
        DCPlatformKit.openURL("nohandler://page");
        assertNull(shadowOf(activity).getNextStartedActivity());
        DCPlatformKit.openURL("market://details?id=game");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=game"), view.getData());
    }

    /**
     * Opens the URL in the in-app browser, then builds a WebViewActivity from the intent that was
     * started. Its WebView is the first child of the content view. The helper checks that the URL
     * was loaded and returns the view, so its client can be tested. Each call consumes the next
     * started intent.
     */
    private WebView openInAppBrowser(boolean autoDetect) {
        DCPlatformKit.openURLWithInAppBrowser("https://example.com/news", autoDetect);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity browser = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    @Test
    public void inAppBrowserShowsTheUrlAndHandsOtherSchemesOnWhenAsked() {
        installOtherGame();

        // With auto-detection on, the client passes a market: link to the app that handles it by
        // returning true and starting a VIEW intent from the browser activity. It keeps https
        // links, and links with no handler, in the WebView by returning false.
        WebView detecting = openInAppBrowser(true);
        Activity browser = (Activity) detecting.getContext();
        assertTrue(shadowOf(detecting).getWebViewClient().shouldOverrideUrlLoading(detecting, "market://details?id=game"));
        assertEquals(Uri.parse("market://details?id=game"), shadowOf(browser).getNextStartedActivity().getData());
        assertFalse(shadowOf(detecting).getWebViewClient().shouldOverrideUrlLoading(detecting, "https://example.com/more"));
        assertFalse(shadowOf(detecting).getWebViewClient().shouldOverrideUrlLoading(detecting, "nohandler://page"));

        // With auto-detection off, even a market: link stays in the WebView and nothing is
        // started.
        WebView plain = openInAppBrowser(false);
        assertFalse(shadowOf(plain).getWebViewClient().shouldOverrideUrlLoading(plain, "market://details?id=game"));
        assertNull(shadowOf((Activity) plain.getContext()).getNextStartedActivity());
    }

    @Test
    public void showsSettingsCopiesToastsAndVibrates() {
        // The settings intent opens this app's own details page through a package: URI.
        DCPlatformKit.showAppSettingsPage();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        DCPlatformKit.copyStringToClipboard("invite code 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        DCPlatformKit.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // The vibrator shadow records both that vibration began and its duration of 300 ms.
        DCPlatformKit.playDeviceVibration(300);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }
}
