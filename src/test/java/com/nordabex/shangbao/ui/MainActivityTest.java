/*
 * Drives the main web screen under Robolectric, with a freshly set-up activity, its WebView and
 * the JavaScript interface the page calls. The tests check the start page and the WebView
 * settings, and the dialog shown when no network is active. They also check each bridge method,
 * the camera-permission path of the QR scan with the escaped text handed back to the page, the
 * back key, which links leave the app, and the loading dialog. Each result is read from
 * Robolectric shadows: the last loaded URL, started intents, and the latest toast or dialog.
 */
package com.nordabex.shangbao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;



import com.google.zxing.activity.CaptureActivity;
import com.nordabex.shangbao.R;
import com.nordabex.shangbao.db.Shared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String START_URL = "http://oa.example/login?misType=shop";

    /**
     * JUnit builds a new test object for each test, so every test gets its own activity, already
     * created, started and resumed, and the two fields below read from that activity.
     */
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.webView);
    /**
     * This is the object the activity registered on the WebView under the name the page uses; the
     * tests call its methods directly, as the page's script would.
     */
    MainActivity.AndroidFunc bridge = (MainActivity.AndroidFunc) shadowOf(webView).getJavascriptInterface("androidFunc");

    @Test
    public void startLoadsTheShopPageWithTheBridge() {
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertTrue(bridge != null);
    }

    @Test
    public void noNetworkShowsTheErrorDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // The network state must be set before the activity is built, because the check runs
        // during setup. The shadow keeps this state for the rest of the test, so the second
        // activity below sees no network too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        offline.onBackPressed(); // no page to ask: no crash
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络发生错误", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A dialog button click reaches its listener through a message on the main looper, so the
        // looper is idled before the outcome is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());

        MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no network still in place, the second screen shows the same dialog. Its positive
        // button opens the wireless settings and also finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void bridgeServesThePage() {
        bridge.showInfo("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        // The type is zero when nothing is stored. It is read again on each call, so a type saved
        // later shows up at once.
        assertEquals(0, bridge.getPrinterType());
        new Shared(activity).saveParam(Shared.PRINTER_TYPE, 3);
        assertEquals(3, bridge.getPrinterType());

        // The page's print parameters and data reach PrintActivity unchanged, as the intent extras
        // params and data.
        bridge.print("{\"copies\":1}", "小票");
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("{\"copies\":1}", print.getStringExtra("params"));
        assertEquals("小票", print.getStringExtra("data"));

        bridge.syncCookie();
        assertFalse(activity.isFinishing());
        bridge.closeApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanAsksForTheCameraAndHandsTheTextToThePage() {
        bridge.scanQrcode();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(11003, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // The permission is granted on the application before the result is delivered, so a
        // camera-permission check made while handling the result finds it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(11003, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The scanner returns it's a\b, and the loaded script holds it\'s a\\b: the quote and the
        // backslash each get a backslash, so the text stays one JavaScript string literal.
        shadowOf(activity).receiveResult(scan.intent, MainActivity.RESULT_OK, new Intent().putExtra("qr_scan_result", "it's a\\b"));
        assertEquals("javascript:androidCallJs('scanQrcode','it\\'s a\\\\b')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refusedCameraToastsWhereToAllowIt() {
        activity.onRequestPermissionsResult(11003, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请至权限中心打开本应用的相机访问权限", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backAsksThePageFirstAndExitsOnASecondPress() {
        // The first press hands the back key to the page and keeps the activity open; only a
        // second press finishes it.
        activity.onBackPressed();
        assertEquals("javascript:androidCallJs('backPressed')", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherSitesOpenInTheBrowserWithoutTheBridge() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link on the start page's host returns false, so the WebView loads it itself. A link to
        // another host returns true and goes out as a viewing intent instead, so that page never
        // loads where the bridge is reachable.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://oa.example/order?id=1"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://other.example/x", view.getDataString());
    }

    @Test
    public void loadingDialogShowsWhileTheStartPageLoads() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The loading dialog appears when the start page begins loading and is dismissed when the
        // page finishes.
        client.onPageStarted(webView, START_URL, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(webView, START_URL);
        assertFalse(loading.isShowing());
    }
}
