package com.talvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP_PAGE = "https://mobileapp.example/Member.aspx";
    private Application application;
    private MainActivity activity;
    private WebView webview;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
    }

    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webview = activity.findViewById(R.id.webview);
        client = shadowOf(webview).getWebViewClient();
        chrome = shadowOf(webview).getWebChromeClient();
    }

    private String follow(String url) {
        client.shouldOverrideUrlLoading(webview, url);
        return shadowOf(webview).getLastLoadedUrl();
    }

    private JsResult alert(String url, String message, boolean[] handled) {
        JsResult result = new JsResult(r -> { });
        handled[0] = chrome.onJsAlert(webview, url, message, result);
        return result;
    }

    private boolean command(String message) {
        boolean[] handled = new boolean[1];
        alert(APP_PAGE, message, handled);
        return handled[0];
    }

    private SharedPreferencesHolder prefs() {
        return new SharedPreferencesHolder();
    }

    private class SharedPreferencesHolder {
        final android.content.SharedPreferences prefs =
                application.getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) shadowOf(cm).setActiveNetworkInfo(null);
    }

    private String logOf(String tag) {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.append(item.msg).append('\n');
        return out.toString();
    }

    @Test
    public void startOpensSiteWithIds() throws Exception {
        start();
        assertNotNull(activity.progressBar);
        assertNotNull(activity.progressBarMessage);
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        assertTrue(logOf("JiceSDK").contains("appstart"));
        String vendorId = "CASHBOX_ANDROID_FCM,1.0," + android.os.Build.VERSION.SDK_INT;
        assertEquals(vendorId, BaseActivity.VENDOR_ID);
        assertEquals(BaseActivity.SERVER_URL + "?regID=&osID=Android&vendorID=" + vendorId,
                shadowOf(webview).getLastLoadedUrl());

        // A second start in the same process appends nothing more.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(vendorId, BaseActivity.VENDOR_ID);
    }

    @Test
    public void offlineStartOpensBundledPage() throws Exception {
        setOnline(false);
        start();
        assertEquals("file:///android_asset/index.html", shadowOf(webview).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("index.html")) {
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains(BaseActivity.SERVER_URL));
        }
    }
}
