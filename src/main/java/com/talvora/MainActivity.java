/*
 * Main screen of the app: a WebView shows the member site, or a page bundled in the assets when
 * checkInternet reports no connection. The view references and both clients are set before the
 * first load, so that load and every later navigation, progress update and alert pass through
 * webViewClient and webChromeClient. processCommand takes one command from a page as a name and an
 * optional value; it saves member and app ids, keeps purchase fields for a calendar entry, inserts
 * that entry or asks for calendar permission, opens the rating flow, or closes the activity. Back
 * walks the WebView history before leaving the screen.
 */
package com.talvora;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends BaseActivity {
    private static final String OFFLINE_URL = "file:///android_asset/index.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webview = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBarMessage = (TextView) findViewById(R.id.progressBarMessage);

        // The pages talk to the app through JavaScript alerts.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(webViewClient);
        webview.setWebChromeClient(webChromeClient);

        MemberID = getMemberID();
        checkPlayServices();

        // The first page goes through the client so that it gets regID, osID and vendorID.
        if (checkInternet()) webViewClient.shouldOverrideUrlLoading(webview, SERVER_URL);
        else webview.loadUrl(OFFLINE_URL);
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) webview.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void processCommand(String[] command) throws Exception {
        String name = command[0];
        // A missing value becomes an empty string, so memberid or appid without one stores empty
        // text, and exit without one makes parseInt throw.
        String value = command.length > 1 ? command[1] : "";
        switch (name) {
            case "memberid":
                MemberID = value;
                storeMemberID(value);
                break;
            case "appid":
                storeAppID(value);
                break;
            case "storename":
                mStoreName = value;
                break;
            case "consumedatetime":
                mConsumeDateTime = value;
                break;
            case "orderno":
                mOrderNo = value;
                break;
            case "calendar":
                // Both permissions are needed to insert; when either is missing, both are
                // requested under REQUEST_CALENDAR and nothing is inserted here.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                    insertCalendar();
                else
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQUEST_CALENDAR);
                break;
            case "rate":
                RateMyApp();
                break;
            case "exit":
                // A non-numeric value such as x makes parseInt throw NumberFormatException, which
                // leaves processCommand before exitActivity runs.
                exitActivity(Integer.parseInt(value));
                break;
            default:
                break;
        }
    }
}
