/*
 * Provides a base Activity for screens that show the app's web pages in a WebView and link them to
 * native features. JavaScript alerts whose text starts with the app scheme are treated as page
 * commands: they are accepted only from bundled asset pages or https pages on the server's host,
 * split into "name:value" pairs and passed to the subclass's processCommand. Link loads go through
 * the client's shouldOverrideUrlLoading, which picks a cache mode by connectivity, sets zoom and
 * screen brightness, and appends registration, vendor and, for store pages, location parameters to
 * app pages. The rest stores member and app IDs in shared preferences, adds a purchase event to a
 * local calendar or opens a calendar editor instead, uploads the advertising ID through the
 * analytics SDK, and resumes location or calendar work after permission results.
 */
package com.talvora;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvora.calendar.CalendarIntentHelper;
import com.talvora.util.LocationService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lndata.jice.api.JiceConfig;
import com.lndata.jice.api.JiceSDK;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Subclasses implement processCommand and must assign progressBar, progressBarMessage and webview
 * before pages load, because the web clients below update the progress views on every page start,
 * finish, error and progress change.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Marks an alert message as a command; its five characters are stripped before the rest is
     * split into pairs.
     */
    private static final String APP_SCHEME = "CB://";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 4097;

    private static final int RECEIVE_ANDROID_ADVERTISING_ID_OK = 8193;
    private static final int RECEIVE_ANDROID_ADVERTISING_ID_ERROR = 8194;
    /**
     * Written from the background thread in fetchAdvertisingID; stays empty until a lookup
     * succeeds.
     */
    private String strAdId = "";

    public final boolean DEBUG = false;

    protected String VersionName = "";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Static and mutable: onCreate appends a comma, the version name, a comma and the SDK level
     * once per process. The guard compares with the initial value, so later activities in the same
     * process, whose VersionName is still empty, do not append again.
     */
    public static String VENDOR_ID = "CASHBOX_ANDROID_FCM";
    protected String WebUID = "";
    protected String regid;
    /**
     * Null until onCreate's getInstance succeeds; fetchAdvertisingID uses it to send the
     * advertising ID.
     */
    protected JiceSDK mJiceAPI;

    public static final String CARD_URL = "https://mobileapp.example/MemberCard/MyPartyCard.aspx";
    public static final String SETTINGS_URL = "https://mobileapp.example/SettingPage.aspx";

    public static final String SERVER_URL = "https://mobileapp.example/IndexV2.aspx";
    public static final String PROMOTION_URL = "https://mobileapp.example/Promotion/PromotionDetailV3.aspx";
    public static final String SERVER_REGISTER_URL = "https://mobileapp.example/webservice/AppRegisterWebService.asmx/ModifyAppRegisterInfo";

    public static final String GCM_DISPLAY_MESSAGE_BROADCAST_ACTION = "com.talvora.action.DISPLAY_MESSAGE";
    public static final String GCM_BROADCAST_MESSAGE_ACTION = "com.talvora.action.GCM_RECEIVED";
    public static final String GCM_EXTRA_MESSAGE = "message";
    public static final String GCM_EXTRA_PUSH_ID = "pushID";
    public static final String GCM_EXTRA_TITLE = ".....";
    public static final String GCM_EXTRA_COUPON = "cupon";
    public static final String GCM_EXTRA_SOUND = "sound";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_ID = "app_id";
    public static final String PROPERTY_FIRST_START = "first_start";
    public static final String PROPERTY_MEMBER_ID = "member_id";
    public static final String PROPERTY_IMEI = "device_imei";
    /**
     * Name of the private preferences file behind getAppSharedPreferences, which holds the member
     * ID, registration ID, app ID and app version.
     */
    public static final String PREFERENCE_NAME = "CASHBOX_ANDROID_V2";

    protected String MemberID = "";
    protected String MemberSex = "";
    protected String MemberYears = "";
    protected String CardNo = "";
    protected ProgressBar progressBar;
    protected TextView progressBarMessage;

    protected boolean isHome = false;
    protected boolean isSetting = true;

    protected ActionBar actionBar;
    protected WebView webview;

    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Request code matched in onRequestPermissionsResult to call getLocationInfo again once
     * location permission is granted.
     */
    private static final int REQUEST_LOCATION = 10001;

    protected LocationService locationService;

    /**
     * Pending purchase details for the calendar. mConsumeDateTime must follow "yyyy-MM-dd HH:mm"
     * to give real event times, and insertCalendar clears the store name, date-time and order
     * number after adding an event.
     */
    protected String mStoreName;
    protected String mConsumeDateTime;
    protected String mOrderNo;
    protected String mLastUpdateTime;

    /**
     * Protected so subclasses can request calendar permission with it; onRequestPermissionsResult
     * then inserts the event when granted or opens the calendar editor when denied.
     */
    protected static final int REQUEST_CALENDAR = 10002;

    /**
     * One client per activity; its networkError flag carries state between successive page
     * finishes.
     */
    protected MyWebViewClient webViewClient = new MyWebViewClient();
    protected WebChromeClient webChromeClient = new WebChromeClient() {
        // Returning true stops the WebView's own dialog. Command alerts are cancelled at once, so
        // the page's alert() returns without anything shown, while plain alerts get a native
        // dialog.
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Debug.log(message);
            // Alerts starting with the app scheme carry comma-separated "name:value" commands
            if (message.startsWith(APP_SCHEME)) {
                // Command alerts from any other origin are cancelled and swallowed, so pages
                // outside the app's own host cannot drive processCommand.
                if (!isAppPage(url)) {
                    Debug.err("Ignoring command from " + url);
                    result.cancel();
                    return true;
                }
                String[] params = message.substring(APP_SCHEME.length()).split(",");
                try {
                    for (String param : params)
                        processCommand(param.split(":", 2));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Returning false leaves the alert to the WebView's default handling; pairs
                    // processed before the exception have already run.
                    return false;
                }
                result.cancel();
                return true;
            }

            // The dialog cannot be dismissed by back or outside taps, so the script stays blocked
            // until OK confirms it.
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.setCancelable(false);
            b.create();
            b.show();
            return true;
        }

        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        // OK confirms (the script's confirm() gets true) and Cancel, placed as the neutral button,
        // cancels (false); the dialog is not cancelable, so one of them must be pressed.
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            b.setCancelable(false);
            b.create();
            b.show();

            return true;
        }

        public boolean onJsPrompt(WebView view, String url,
                                  String message, String defaultValue, JsPromptResult
                                          result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Shows the load percentage, for example "45 %", in the overlay that the page start
            // and finish callbacks show and hide.
            progressBarMessage.setText(String.valueOf(newProgress) + " %");
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // 首先初始化SDK
            mJiceAPI = JiceSDK.getInstance(this.getApplicationContext(), new JiceConfig());
            // The SDK instance must exist before any event is tracked; "appstart" is sent on every
            // onCreate.
            mJiceAPI.trackEventName("appstart");

            // Any exception here, including a failed package lookup, is swallowed, which leaves
            // VENDOR_ID unchanged.
            if (VersionName.isEmpty() && VENDOR_ID.equals("CASHBOX_ANDROID_FCM")) {
                VersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                VENDOR_ID += "," + VersionName + "," + android.os.Build.VERSION.SDK_INT;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * From Android M on, true only when the active network has a Wi-Fi, cellular, Bluetooth or
     * Ethernet transport; this tests the link type, not whether the internet is reachable. Before
     * M it falls back to the active NetworkInfo's isConnected. No active network gives false on
     * both paths.
     */
    protected boolean checkInternet() {
        boolean result = true;
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities networkCapabilities = null;
            Network network = mgr.getActiveNetwork();
            if (network == null) result = false;
            else {
                networkCapabilities = mgr.getNetworkCapabilities(network);
                if (networkCapabilities == null) result = false;
                else {
                    if ((networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) ||
                            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) ||
                            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) ||
                            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                        result = true;
                    } else result = false;
                }
            }
        } else {
            result = false;
            NetworkInfo netInfo = mgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) result = true;
        }
        return result;
    }

    /**
     * Receives one split "name:value" pair per call, in page order; throwing stops the remaining
     * pairs and makes onJsAlert return false.
     */
    protected abstract void processCommand(String[] command) throws Exception;

    /**
     * True for bundled asset files, or for https URLs whose host equals SERVER_URL's host ignoring
     * case. An http URL on the same host, or a subdomain such as "sub." plus that host, is
     * rejected.
     */
    private static boolean isAppPage(String url) {
        if (url == null) return false;
        if (url.startsWith("file:///android_asset/")) return true;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                && host.equalsIgnoreCase(Uri.parse(SERVER_URL).getHost());
    }

    /**
     * Rewrites app page URLs before loading them and keeps the back history from returning to the
     * offline asset page or to pages before the server's main page.
     */
    public class MyWebViewClient extends WebViewClient {
        public boolean networkError = false;

        MyWebViewClient() {}

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Debug.info("shouldOverrideUrlLoading 1. " + url);

            // Online, pages load normally; offline, cached copies are used even when stale, with
            // the network only as fallback.
            if (checkInternet())
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            else view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            // Falls back to the stored app ID when no registration ID exists; if both are empty,
            // "regID=" is appended with no value.
            regid = getRegistrationId();
            if (regid.isEmpty()) regid = getAppID();

            // Substring test on the lower-cased URL, so "scale=y" anywhere, including inside
            // another parameter's value, turns zoom on; every other URL turns it off again because
            // settings persist between loads.
            if (url.toLowerCase().contains("scale=y")) {
                Debug.info("shouldOverrideUrlLoading scale=y");
                view.getSettings().setSupportZoom(true);
                view.getSettings().setBuiltInZoomControls(true);
            } else {
                view.getSettings().setSupportZoom(false);
                view.getSettings().setBuiltInZoomControls(false);
            }

            // The member card page forces full brightness (1F is the maximum); every other page
            // hands brightness back to the system setting.
            if (url.toLowerCase().contains("mypartycard.aspx")) {
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = 1F;
                getWindow().setAttributes(layout);
            } else {
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getWindow().setAttributes(layout);
            }

            boolean appPage = isAppPage(url);
            // Store pages always get the parameters, checked before the "regid" test, with lat and
            // lon left empty when location is unavailable or permission is still pending.
            if (appPage && url.toLowerCase().contains("stores.aspx")) {
                String lat = "", lon = "";
                if (getLocationInfo()) {
                    lat = String.valueOf(locationService.latitude);
                    lon = String.valueOf(locationService.longitude);
                }

                // Picks "?" or "&" by whether a query exists. Example: ".../Stores.aspx" becomes
                // ".../Stores.aspx?regID=R&osID=Android&vendorID=V&lat=&lon=" when no location is
                // known.
                if (url.toLowerCase().contains("?"))
                    url += "&regID=" + regid + "&osID=Android&vendorID=" + VENDOR_ID + "&lat=" + lat + "&lon=" + lon;
                else
                    url += "?regID=" + regid + "&osID=Android&vendorID=" + VENDOR_ID + "&lat=" + lat + "&lon=" + lon;

            } else if (appPage && !url.toLowerCase().contains("regid")) {

                // Other app pages get the parameters only when "regid" is absent in any case, so a
                // URL that already carries them is not extended a second time.
                if (url.toLowerCase().contains("?"))
                    url += "&regID=" + regid + "&osID=Android&vendorID=" + VENDOR_ID;
                else url += "?regID=" + regid + "&osID=Android&vendorID=" + VENDOR_ID;
            }

            Debug.info("shouldOverrideUrlLoading 2. " + url);
            // Loading the rewritten URL here and returning true tells the WebView the original
            // navigation is handled, so only the rewritten URL loads.
            view.loadUrl(url);
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Debug.log("onPageStarted " + url);
            // The progress overlay is shown on each start and hidden again in onPageFinished or
            // either onReceivedError.
            progressBar.setVisibility(View.VISIBLE);
            progressBarMessage.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            progressBarMessage.setVisibility(View.GONE);
            Debug.log("onPageFinished: " + url);

            // After the offline asset index page finishes, networkError is set; the next finished
            // page clears history and resets the flag, so back cannot return to the offline page.
            // Finishing any URL that contains SERVER_URL, with or without a query, also clears
            // history, making the main page the root.
            if (networkError) {
                Debug.log("clear history");
                networkError = false;
                view.clearHistory();
            }
            else if (url.contains("file:///android_asset/index.html")) {
                Debug.log("networkError");
                networkError = true;
            }
            else if (url.contains(SERVER_URL)) {
                Debug.log("Clear History");
                view.clearHistory();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            progressBar.setVisibility(View.GONE);
            progressBarMessage.setVisibility(View.GONE);

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Failures on the payment host or on any URL containing "onlinepay" show the
                // error_pay message; the OK button only closes the dialog.
                if ((failingUrl.toLowerCase().contains("taishinbank.com.tw")) || (failingUrl.toLowerCase().contains("onlinepay"))) {
                    String message = getResources().getString(R.string.error_pay);
                    AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                    b.setMessage(message);
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    b.setCancelable(false);
                    b.create();
                    b.show();
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            progressBar.setVisibility(View.GONE);
            progressBarMessage.setVisibility(View.GONE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Uri req = request.getUrl();
                // On newer releases the request's host is matched with contains, so subdomains of
                // the payment host count too, while "onlinepay" is searched in the whole
                // lower-cased URL.
                if ((req.getHost() != null && req.getHost().contains("taishinbank.com.tw")) || (req.toString().toLowerCase().contains("onlinepay"))) {
                    String message = getResources().getString(R.string.error_pay);
                    AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                    b.setMessage(message);
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    b.setCancelable(false);
                    b.create();
                    b.show();

                }
            }
            super.onReceivedError(view, request, error);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Check Permission
     */
    public boolean getLocationInfo() {
        // True only when location permission is held (always before M) and the location service
        // reports itself available. Without permission it requests it and returns false;
        // onRequestPermissionsResult calls this again after a grant, but that call's result is not
        // returned to whoever built the URL.
        boolean result = false;
        Context context = getApplicationContext();
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Created on first successful call and reused afterwards, so later calls only read
                // its latest coordinates.
                if (locationService == null) {
                    locationService = LocationService.getLocationManager(BaseActivity.this);
                }
                if (locationService.locationServiceAvailable) {
                    Debug.info("lat: " + String.valueOf(locationService.latitude) + " lon: " + String.valueOf(locationService.longitude));
                    result = true;
                }
            } catch (Exception ex) {
                Debug.err("Exception getLocationInfo: " + ex.toString());
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
        return result;
    }

    public boolean insertCalendar() {
        // Runs only when all three pending fields are non-empty, and clears them afterwards so a
        // repeated call adds no second event. True means addCalendars returned without throwing;
        // it reports its own failures with a toast. A null field throws, which is caught and gives
        // false.
        boolean bResult = false;
        try {
            if (!(mStoreName.isEmpty()) && !(mConsumeDateTime.isEmpty()) && !(mOrderNo.isEmpty())) {
                // Insert event
                addCalendars();
                mStoreName = "";
                mConsumeDateTime = "";
                mOrderNo = "";
                bResult = true;
            }
        } catch (Exception ex) {
            Debug.err("Exception insertCalendar: " + ex.toString());
        }
        return bResult;
    }

    private void addCalendars() {
        String calendarId;

        // Only the _ID column is read later, at index 0.
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR
        };
        // Looks up calendars belonging to the app's own local account, matched by account name and
        // the local account type.
        Cursor calCursor = getContentResolver().
                query(CalendarContract.Calendars.CONTENT_URI,
                        projection,
                        "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))",
                        new String[]{"CASHBOX", CalendarContract.ACCOUNT_TYPE_LOCAL},
                        null);

        // When several calendars match, the last row's ID is used.
        if (calCursor.getCount() > 0) {
            calCursor.moveToLast();
            calendarId = calCursor.getString(0);
        } else {
            ContentResolver cr = getApplicationContext().getContentResolver();

            ContentValues cv = new ContentValues();
            cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "CASHBOX");
            cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            cv.put(CalendarContract.Calendars.NAME, "priv_" + "CASHBOX");

            cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "CASHBOX");
            cv.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff738359);
            cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, "CASHBOX");
            cv.put(CalendarContract.Calendars.VISIBLE, 1);
            cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);

            // Creating a calendar through the provider requires the caller-is-sync-adapter flag
            // plus the account name and type as query parameters on the URI.
            Uri calendarUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "CASHBOX")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build();

            calendarUri = cr.insert(calendarUri, cv);
            if (calendarUri == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_add_calendars), Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Queries again to read the new calendar's ID, using the same selection as the
                // first lookup.
                calCursor = getContentResolver().
                        query(CalendarContract.Calendars.CONTENT_URI,
                                projection,
                                "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))",
                                new String[]{"CASHBOX", CalendarContract.ACCOUNT_TYPE_LOCAL},
                                null);

                calCursor.moveToLast();
                calendarId = calCursor.getString(0);
            }
        }

        // Parses with the default time zone, which matches EVENT_TIMEZONE below. Example: a value
        // at 18:30 gives 18:30 to 21:30; 23:00 rolls the end to 02:00 the next day. If parsing
        // fails both times stay at the moment of this call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar beginTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();

        Date d;
        try {
            d = simpleDateFormat.parse(mConsumeDateTime);
            beginTime.setTime(d);
            endTime.setTime(d);
            endTime.add(Calendar.HOUR, 3);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        ContentResolver cr = getApplicationContext().getContentResolver();
        ContentValues eventValues = new ContentValues();
        eventValues.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
        eventValues.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
        eventValues.put(CalendarContract.Events.TITLE, getApplicationContext().getResources().getString(R.string.cal_title));
        eventValues.put(CalendarContract.Events.DESCRIPTION, mStoreName + getApplicationContext().getResources().getText(R.string.cal_desp) + mOrderNo);
        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);

        // The new event's ID is the last path segment of the returned URI, used to attach an alert
        // reminder.
        Uri eUri = cr.insert(CalendarContract.Events.CONTENT_URI, eventValues);
        if (eUri != null) {
            long eID = Long.parseLong(eUri.getLastPathSegment());
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID, eID);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            // 3 * 60 = 180, so the alert fires three hours before the start.
            values.put(CalendarContract.Reminders.MINUTES, 3 * 60);
            getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, values);
            Toast.makeText(getApplicationContext(), getString(R.string.add_calendars), Toast.LENGTH_SHORT).show();
        } else {
            Debug.err("Insert Calendar Fail!!!");
            Toast.makeText(getApplicationContext(), getString(R.string.error_add_events), Toast.LENGTH_SHORT).show();
        }
    }

    protected void projectCalendar() {

        // Same time handling as addCalendars, so a failed parse leaves both times at the current
        // moment.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar beginTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        Date d;
        try {
            d = simpleDateFormat.parse(mConsumeDateTime);
            beginTime.setTime(d);
            endTime.setTime(d);
            endTime.add(Calendar.HOUR, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opens a calendar editor with the details filled in instead of writing to the provider,
        // so no calendar permission is needed; the store name doubles as the location.
        CalendarIntentHelper calendarIntentHelper = new CalendarIntentHelper();
        calendarIntentHelper.setTitle((String) getApplicationContext().getResources().getText(R.string.cal_title));
        calendarIntentHelper.setDescription(mStoreName + getApplicationContext().getResources().getText(R.string.cal_desp) + mOrderNo);
        calendarIntentHelper.setBeginTimeInMillis(beginTime.getTimeInMillis());
        calendarIntentHelper.setEndTimeInMillis(endTime.getTimeInMillis());
        calendarIntentHelper.setLocation(mStoreName);
        Intent intent = calendarIntentHelper.getIntentAfterSetting();

        // NEW_TASK is required because the activity is started from the application context rather
        // than from this Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request here asks for one permission, so only the first grant result is checked; an
        // empty array, as when the request is interrupted, counts as not granted.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getLocationInfo();
        }
        // A denied calendar permission still lets the user add the event by hand through
        // projectCalendar.
        if (requestCode == REQUEST_CALENDAR) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                insertCalendar();
            else projectCalendar();
        }
    }

    private int getAppVersion() {
        // Reads versionCode of this app's own package; a lookup failure becomes an unchecked
        // exception.
        try {
            Context context = getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    protected boolean checkPlayServices() {
        // When Play services is unusable it asks the platform to make it available, shows the
        // resolution dialog for user-resolvable errors and returns false; only on success is the
        // advertising ID fetched.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
                GoogleApiAvailability.getInstance()
                        .getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            return false;
        } else {
            fetchAdvertisingID();
            return true;
        }
    }
    private void fetchAdvertisingID() {
        final BaseActivity activity = this;
        // The advertising ID lookup blocks and may not run on the main thread, so it runs on a new
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).
                    Debug.err(e.getMessage());
                } catch (Exception e) {
                    Debug.err(e.getMessage());
                }
                // Any lookup failure leaves idInfo null, so nothing is stored or uploaded.
                if (idInfo == null) return;
                strAdId = idInfo.getId();
                // The id is uploaded only when the user has not turned on limit ad tracking.
                if (!idInfo.isLimitAdTrackingEnabled()) {
                    final HashMap<String, String> map = new HashMap<>();
                    map.put("ADID", strAdId);
                    // MemberID is read when the thread runs, so it may still be empty if it is set
                    // after checkPlayServices.
                    map.put("memberid", MemberID);
                    mJiceAPI.trackEventName("uploadADID", map);
                }
            }
        }).start();
    }

    protected String getMemberID() {
        // Returns an empty string when no member ID has been stored.
        SharedPreferences prefs = getAppSharedPreferences();
        String memberId = prefs.getString(PROPERTY_MEMBER_ID, "");
        if (memberId.isEmpty()) Debug.info("User Name not found.");
        return memberId;
    }

    protected String getRegistrationId() {
        final SharedPreferences prefs = getAppSharedPreferences();
        // An empty result means no registration; shouldOverrideUrlLoading then uses the app ID
        // instead.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Debug.err("Registration not found.");
            return "";
        }
        // The Integer.MIN_VALUE default makes a missing stored version always differ; the mismatch
        // is only logged and the old ID is still returned.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) Debug.err("App version changed. " + currentVersion);

        return registrationId;

    }

    protected String getAppID() {
        // Returns an empty string when no app ID has been stored.
        SharedPreferences prefs = getAppSharedPreferences();
        String appId = prefs.getString(PROPERTY_APP_ID, "");
        if (appId.isEmpty()) Debug.info("App ID not found.");
        return appId;
    }

    private SharedPreferences getAppSharedPreferences() {
        return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    protected void storeMemberID(String uid) {
        final SharedPreferences prefs = getAppSharedPreferences();
        // The version is read only for the log message; commit writes synchronously before
        // returning.
        int appVersion = getAppVersion();
        Debug.info("Saving username on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_MEMBER_ID, uid);
        editor.commit();
    }

    protected void storeAppID(String uid) {
        final SharedPreferences prefs = getAppSharedPreferences();
        String old_app_id = prefs.getString(PROPERTY_APP_ID, "");
        // Writes when the value differs or is empty. Example: stored "A" with uid "A" writes
        // nothing, uid "B" stores "B", and uid "" always stores "", clearing the ID.
        if (uid.isEmpty() || !old_app_id.equals(uid)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_APP_ID, uid);
            editor.commit();
        }
    }

    public void RateMyApp() {
        // Tries the store app's details page first; if no activity handles the market scheme, the
        // same page opens on the web.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    public void exitActivity(int mode) {
        // Mode 0 kills the process, 1 exits the VM, 2 only finishes this Activity, and any other
        // value does nothing; each failure falls back to finish().
        switch (mode) {
            case 0:
                try {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception ex) {
                    finish();
                }
                break;
            case 1:
                try {
                    System.exit(0);
                } catch (Exception ex) {
                    finish();
                }
                break;
            case 2:
                try {
                    finish();
                } catch (Exception ex) {
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
