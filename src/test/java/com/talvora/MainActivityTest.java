/*
 * Robolectric tests that start MainActivity and drive it the way its pages would. URLs go through
 * the activity's own WebViewClient via follow, and app commands arrive as JavaScript alerts via
 * command, sent as if from APP_PAGE. Results are read from shared preferences, the shadow WebView,
 * logs, dialogs, toasts, started intents and the calendar provider stub. Each test calls start
 * itself, so that conditions such as being offline, an installed package, granted permissions or a
 * registered provider are in place before onCreate runs.
 */
package com.talvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
    /**
     * Origin given with every command alert; commandFromAnotherHostIsDropped expects an alert from
     * a different host to change nothing.
     */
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

    /**
     * Runs the activity through create, start and resume, then picks up the clients it installed
     * on its WebView, which follow and command use.
     */
    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webview = activity.findViewById(R.id.webview);
        client = shadowOf(webview).getWebViewClient();
        chrome = shadowOf(webview).getWebChromeClient();
    }

    /**
     * Feeds the URL to the activity's client and returns the last URL the WebView loaded, which is
     * the rewritten URL whenever the client loads the page itself.
     */
    private String follow(String url) {
        client.shouldOverrideUrlLoading(webview, url);
        return shadowOf(webview).getLastLoadedUrl();
    }

    /**
     * The JsResult callback does nothing, so only onJsAlert's boolean and getResult tell how the
     * commands went: true means handled, false hands the alert back to the WebView.
     */
    private boolean command(String message) {
        return chrome.onJsAlert(webview, APP_PAGE, message, new JsResult(r -> { }));
    }

    /**
     * Same preference file that BaseActivity stores the member, app and reg ids in.
     */
    private SharedPreferences prefs() {
        return application.getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * With no active network the app's internet check reports offline, for starts and follows made
     * after this call.
     */
    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Joins every message logged under the tag, one per line; the JiceSDK stub logs each tracked
     * event this way, so tests search the text for event names.
     */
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
        // The JiceSDK stub logs every tracked event, so appstart here shows the start was tracked.
        assertTrue(logOf("JiceSDK").contains("appstart"));
        // VENDOR_ID is this fixed prefix plus the SDK level; on API 28, for example, it reads
        // CASHBOX_ANDROID_FCM,1.0,28.
        String vendorId = "CASHBOX_ANDROID_FCM,1.0," + android.os.Build.VERSION.SDK_INT;
        assertEquals(vendorId, BaseActivity.VENDOR_ID);
        // No reg id is stored yet, so regID is empty, followed by osID and vendorID.
        assertEquals(BaseActivity.SERVER_URL + "?regID=&osID=Android&vendorID=" + vendorId,
                shadowOf(webview).getLastLoadedUrl());

        // A second start in the same process appends nothing more.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(vendorId, BaseActivity.VENDOR_ID);
    }

    @Test
    public void offlineStartOpensBundledPage() throws Exception {
        goOffline();
        start();
        // Offline, the first page comes from the assets instead of the server.
        assertEquals("file:///android_asset/index.html", shadowOf(webview).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("index.html")) {
            // The delimiter \\A matches only at the start of input, so next returns the whole
            // file, which must contain the server URL.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains(BaseActivity.SERVER_URL));
        }
    }

    @Test
    public void playServicesMissingShowsErrorDialog() {
        // The Play services package is not installed by default, so the stub reports it missing
        // and its error dialog is expected.
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
    }

    @Test
    public void playServicesUploadAdvertisingIdWhenTrackingAllowed() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing the package makes the stub report Play services available, so no error dialog
        // should appear.
        shadowOf(application.getPackageManager()).installPackage(gms);
        // The stored member id must travel with the upload, checked as memberid=M7 below.
        prefs().edit().putString(BaseActivity.PROPERTY_MEMBER_ID, "M7").commit();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        // The stub hands out one id for the whole process, so this equals the id the app uploaded.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        // The upload may be logged later than start returns, so the log is polled every 50 ms for
        // up to about 5 seconds.
        for (int i = 0; i < 100 && !logOf("JiceSDK").contains("uploadADID"); i++) Thread.sleep(50);
        String log = logOf("JiceSDK");
        assertTrue(log, log.contains("uploadADID"));
        assertTrue(log, log.contains("ADID=" + adId));
        assertTrue(log, log.contains("memberid=M7"));
    }

    @Test
    public void pageRules() {
        start();
        String ids = "&osID=Android&vendorID=" + BaseActivity.VENDOR_ID;
        // With only an app id stored, regID takes it: ?scale=y gains &regID=A1 and the ids, and
        // scale=y turns zoom on.
        prefs().edit().putString(BaseActivity.PROPERTY_APP_ID, "A1").commit();
        assertEquals(APP_PAGE + "?scale=y&regID=A1" + ids, follow(APP_PAGE + "?scale=y"));
        assertTrue(webview.getSettings().supportZoom());
        assertEquals(WebSettings.LOAD_DEFAULT, webview.getSettings().getCacheMode());

        // Once a reg id is stored it wins over the app id, giving R1 rather than A1.
        prefs().edit().putString(BaseActivity.PROPERTY_REG_ID, "R1").commit();
        assertEquals(APP_PAGE + "?regID=R1" + ids, follow(APP_PAGE));
        // Without scale=y, zoom is off again.
        assertFalse(webview.getSettings().supportZoom());
        // A URL that already carries regid in lower case is loaded unchanged.
        assertEquals(APP_PAGE + "?regid=X", follow(APP_PAGE + "?regid=X"));

        // Store pages get the ids even when the url has them, and empty lat/lon without a fix.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        String stores = "https://mobileapp.example/Stores.aspx?regid=X";
        assertEquals(stores + "&regID=R1" + ids + "&lat=&lon=", follow(stores));

        // The member card page raises window brightness to full (1F).
        follow("https://mobileapp.example/MemberCard/MyPartyCard.aspx");
        assertEquals(1F, activity.getWindow().getAttributes().screenBrightness, 0);
        // Offline, the next page is served from cache first, and leaving the card page hands
        // brightness back to the system.
        goOffline();
        assertEquals("https://other.example/page", follow("https://other.example/page"));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webview.getSettings().getCacheMode());
    }

    @Test
    public void memberIdAndAppIdAreStored() {
        start();
        // Two commands in one alert, separated by a comma, each written as name:value.
        assertTrue(command("CB://memberid:M1,appid:A2"));
        assertEquals("M1", prefs().getString(BaseActivity.PROPERTY_MEMBER_ID, ""));
        assertEquals("M1", activity.MemberID);
        // The stored app id serves as regID while no reg id exists.
        assertTrue(follow(APP_PAGE).contains("?regID=A2&"));
    }

    @Test
    public void commandFromAnotherHostIsDropped() {
        start();
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        JsResult result = new JsResult(r -> { });
        // The alert is still consumed (true), but its result is never confirmed, nothing is
        // stored, and no new dialog replaces the Play services one.
        assertTrue(chrome.onJsAlert(webview, "https://other.example/", "CB://memberid:M1", result));
        assertFalse(result.getResult());
        assertEquals("", prefs().getString(BaseActivity.PROPERTY_MEMBER_ID, ""));
        assertSame(playServices, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failingCommandEndsTheRestAndHandsAlertBack() {
        start();
        // Commands run in order: memberid is stored, exit:x fails to parse, and appid after it
        // never runs; false hands the alert back to the WebView.
        assertFalse(command("CB://memberid:M1,exit:x,appid:A1"));
        assertEquals("M1", prefs().getString(BaseActivity.PROPERTY_MEMBER_ID, ""));
        assertEquals("", prefs().getString(BaseActivity.PROPERTY_APP_ID, ""));
        // The failed exit must leave the activity running.
        assertFalse(activity.isFinishing());
    }

    /**
     * The trailing comma lets tests append more commands; the time text has the yyyy-MM-dd HH:mm
     * form that noon parses.
     */
    private static final String PURCHASE = "CB://storename:Shop,consumedatetime:2026-12-20 12:30,orderno:A1,";

    /**
     * Epoch milliseconds of the purchase time, parsed in the JVM's default time zone.
     */
    private static long noon() throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-20 12:30").getTime();
    }

    /**
     * Projection, selection and sort order are all null, so every row of the table comes back in
     * the provider's own order.
     */
    private Cursor rows(Uri uri) {
        return application.getContentResolver().query(uri, null, null, null, null);
    }

    @Test
    public void calendarWithPermissionAddsEventAndReminder() throws Exception {
        // Registers the SQLite calendar stub under the real calendar authority, so the app's
        // inserts land in it.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        start();
        assertTrue(command(PURCHASE + "calendar"));
        assertEquals(activity.getString(R.string.add_calendars), ShadowToast.getTextOfLatestToast());
        // The purchase fields are reset after the insert, so a calendar command needs a new
        // purchase before it adds anything more.
        assertEquals("", activity.mStoreName);

        Cursor calendar = rows(CalendarContract.Calendars.CONTENT_URI);
        assertEquals(1, calendar.getCount());
        calendar.moveToFirst();
        assertEquals("CASHBOX", calendar.getString(calendar.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)));
        Cursor event = rows(CalendarContract.Events.CONTENT_URI);
        assertEquals(1, event.getCount());
        event.moveToFirst();
        long begin = noon();
        assertEquals(begin, event.getLong(event.getColumnIndex(CalendarContract.Events.DTSTART)));
        // The event lasts three hours: 3 * 3600 * 1000 = 10,800,000 ms after the start.
        assertEquals(begin + 3 * 3600 * 1000, event.getLong(event.getColumnIndex(CalendarContract.Events.DTEND)));
        // The description joins store name, the cal_desp text and the order number.
        assertEquals("Shop" + activity.getString(R.string.cal_desp) + "A1",
                event.getString(event.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
        // Column 0 is the calendar's _id, which the event must point to.
        assertEquals(calendar.getLong(0), event.getLong(event.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
        Cursor reminder = rows(CalendarContract.Reminders.CONTENT_URI);
        reminder.moveToFirst();
        // The reminder fires 180 minutes, the same three hours, before the event starts.
        assertEquals(180, reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES)));

        // A second purchase goes into the same calendar; a repeated calendar command adds nothing.
        command(PURCHASE + "calendar,calendar");
        assertEquals(1, rows(CalendarContract.Calendars.CONTENT_URI).getCount());
        assertEquals(2, rows(CalendarContract.Events.CONTENT_URI).getCount());
    }

    @Test
    public void calendarWithFieldsUnsetAddsNothing() {
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        start();
        // Without consumedatetime and orderno nothing is inserted and no toast shows, yet the
        // alert still counts as handled.
        assertTrue(command("CB://storename:Shop,calendar"));
        assertEquals(0, rows(CalendarContract.Calendars.CONTENT_URI).getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarPermissionAskedThenDeniedOrGranted() throws Exception {
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        start();
        // No calendar permission is granted, so the command only requests it.
        command(PURCHASE + "calendar");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BaseActivity.REQUEST_CALENDAR, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);

        // When both are denied, the app falls back to an insert intent for a calendar app, filled
        // in from the same purchase, and writes no rows itself.
        activity.onRequestPermissionsResult(BaseActivity.REQUEST_CALENDAR, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(activity.getString(R.string.cal_title), intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Shop", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(noon(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(noon() + 3 * 3600 * 1000, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals(0, rows(CalendarContract.Events.CONTENT_URI).getCount());

        // A later grant inserts directly; exactly one event appears, so the purchase fields
        // outlived the denial.
        activity.onRequestPermissionsResult(BaseActivity.REQUEST_CALENDAR, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, rows(CalendarContract.Events.CONTENT_URI).getCount());
    }

    @Test
    public void storeLinkAsksLocationThenSendsIt() {
        start();
        String stores = "https://mobileapp.example/Stores.aspx";
        // Without location permission, lat and lon are sent empty and the permission is requested.
        assertTrue(follow(stores).endsWith("&lat=&lon="));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(25.03);
        location.setLongitude(121.56);
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Seeding the last known fix lets LocationService read it as soon as it is constructed.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // Reporting the grant through the result callback is what lets the app start reading
        // location.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The coordinates reach the URL as plain decimals, 25.03 and 121.56.
        assertTrue(follow(stores).endsWith("&lat=25.03&lon=121.56"));
    }

    @Test
    public void alertAndConfirmDialogs() {
        start();
        JsResult result = new JsResult(r -> { });
        assertTrue(chrome.onJsAlert(webview, APP_PAGE, "Hello", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // OK confirms the JsResult; idling the main looper runs any posted handling before the
        // result is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.getResult());

        JsResult confirm = new JsResult(r -> { });
        assertTrue(chrome.onJsConfirm(webview, APP_PAGE, "Sure?", confirm));
        // The neutral button cancels the confirm, so its result is false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.getResult());
    }

    @Test
    public void progressAndHistory() {
        start();
        client.onPageStarted(webview, APP_PAGE, null);
        chrome.onProgressChanged(webview, 42);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // Progress is shown as the number followed by a space and a percent sign.
        assertEquals("42 %", activity.progressBarMessage.getText().toString());
        client.onPageFinished(webview, APP_PAGE);
        assertEquals(View.GONE, activity.progressBarMessage.getVisibility());
        // Finishing an ordinary page leaves history alone.
        assertFalse(shadowOf(webview).wasClearHistoryCalled());

        client.onPageFinished(webview, "file:///android_asset/index.html");
        assertFalse(shadowOf(webview).wasClearHistoryCalled());
        // An app page finished right after the bundled offline page clears history, so Back can't
        // return to the offline copy.
        client.onPageFinished(webview, APP_PAGE);
        assertTrue(shadowOf(webview).wasClearHistoryCalled());

        WebView other = new WebView(activity);
        // The start URL, SERVER_URL with regID, clears history on whichever WebView finished it.
        client.onPageFinished(other, BaseActivity.SERVER_URL + "?regID=");
        assertTrue(shadowOf(other).wasClearHistoryCalled());

        shadowOf(webview).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(webview).setCanGoBack(false);
        // Back uses WebView history only while it can go back; otherwise the activity handles it,
        // so goBack runs once.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
    }

    /**
     * A request that carries only a URL, a GET method and no headers, which is all the error
     * handler is given in these tests.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void paymentErrorShowsDialog() {
        start();
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        client.onPageStarted(webview, APP_PAGE, null);
        // Errors on other hosts and on data: URLs hide the progress bar but show no dialog.
        client.onReceivedError(webview, request("https://other.example/page"), null);
        client.onReceivedError(webview, request("data:text/html,offline"), null);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertSame(playServices, ShadowAlertDialog.getLatestAlertDialog());

        // An error on the payment page's host shows the error_pay message in a dialog.
        client.onReceivedError(webview, request("https://www.taishinbank.com.tw/pay"), null);
        assertEquals(activity.getString(R.string.error_pay),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void rateOpensStoreElseWebPage() {
        start();
        command("CB://rate");
        // Robolectric doesn't check by default that any app handles an intent, so the market:
        // intent counts as started.
        assertEquals("market://details?id=com.talvora",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // With checkActivities on, starting an intent that nothing resolves fails, so the app
        // falls back to the web page, which the browser entry resolves.
        shadowOf(application).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvora"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(web, browser);
        command("CB://rate");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void exitFinishes() {
        start();
        // A numeric value parses, so exit finishes the activity.
        assertTrue(command("CB://exit:2"));
        assertTrue(activity.isFinishing());
    }
}
