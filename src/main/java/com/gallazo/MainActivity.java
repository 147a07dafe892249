/*
 * Hosts a full-screen WebView that loads a bundled HTML page and lets that page's script drive
 * external fingerprint and face capture apps through Android intents. Page script calls a bridge
 * method, which stores the request XML in an activity field and launches an INFO intent.
 * onActivityResult then chains each INFO result into a CAPTURE intent carrying that stored XML,
 * and keeps the returned PID_DATA in a per-device field. The page reads those fields back through
 * getter bridge methods, and the first device path also pushes its result by calling
 * onCaptureSuccess in the page. File inputs in the page are served by the system chooser, whose
 * result returns through the same onActivityResult.
 */
package com.gallazo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    WebView webView;
    WebSettings webSettings;

    // ===== Morpho / external captures =====
    public String CaptureData     = "";
    /**
     * Each capture field starts empty and is overwritten only on an OK result that carries an
     * intent, so a cancelled capture leaves the previous value for the page to read.
     */
    public String CaptureMantraData = "";
    public String CaptureStartekData = "";
    public String CaptureFaceID   = "";

    // ===== Activity result codes =====
    public static final int REQUEST_SELECT_FILE = 100;

    // ===== File chooser =====
    public ValueCallback<Uri[]> uploadMessage;

    // Permission request code
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 200;

    /**
     * Request XML from the page is kept here because the CAPTURE intent is built later, in
     * onActivityResult, after the INFO intent returns.
     */
    public String PidOption = "";
    public String PidMantraOption = "";
    /**
     * Set by getMantraInfo and reused for both the INFO intent and the CAPTURE intent that
     * follows, so both go to the same service app.
     */
    public String MantraPackageName = "";
    public String PidStartekOption = "";

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.black);


          Window window = getWindow();

          // This flag is needed for the status and navigation bar colors set next to be drawn by
          // the window.
          window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          window.setStatusBarColor(Color.BLACK);
          window.setNavigationBarColor(Color.BLACK);

          // Clearing every visibility flag keeps both bars shown and drops any light-bar flag, so
          // bar icons are not switched to dark over the black background.
          window.getDecorView().setSystemUiVisibility(0);


// ================= ROOT LAYOUT =================
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Keep content clear of the system bars
        root.setFitsSystemWindows(true);

        // ================= WEBVIEW =================
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        root.addView(webView);
        setContentView(root);

        // Request storage permission for File Upload
        if (!hasStoragePermission()) {
            // The permission is requested only when not yet granted, and the page load below does
            // not wait for the user's answer.
            requestStoragePermissions();
        }

        // ===== Configure WebView =====
        configureWebView();

        // ===== JS Interfaces =====
        webView.addJavascriptInterface(new MorphoE3APK(this), "Morpho");
        // Each bridge object becomes a global in the page under the given name, and its annotated
        // methods are called from script on a background thread rather than the UI thread.
        webView.addJavascriptInterface(new MantraAPK(this), "Mantra");
        webView.addJavascriptInterface(new StartekAPK(this), "Startek");
        webView.addJavascriptInterface(new AadharAPK(this), "Aadharface");

        // ===== Load Local HTML =====
        webView.loadUrl("file:///android_asset/index.html");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        // File upload handling
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                // The callback is held until onActivityResult delivers the picked files, and the
                // WebView expects it to be answered once per chooser.
                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    // This throws when no app can handle the chooser intent; clearing the callback
                    // and returning false tells the WebView that no chooser was shown.
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (Exception e) {
                    uploadMessage = null;
                    return false;
                }
                return true;
            }
        });

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }


    public boolean hasStoragePermission() {
        // Only READ_EXTERNAL_STORAGE is checked, the same single permission that
        // requestStoragePermissions asks for with code 200.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermissions() {
        // Directly request permission using the array directly in requestPermissions
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
    }

    // Handle biometric responses and File Upload
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle Biometric responses
        if (resultCode == Activity.RESULT_OK && data != null) {
            // This runs only for an OK result with an intent, so any cancel or failure skips every
            // biometric step below.
            Bundle bundle = data.getExtras();

            // Code 1 is the INFO reply started by getDeviceInfo; it is chained into a CAPTURE
            // request with code 2 carrying the stored PidOption, so capture always follows a
            // device-info round trip.
            if (requestCode == 1) {
                Intent intent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE");
                intent.setPackage("com.idemia.l1rdservice");
                intent.putExtra("PID_OPTIONS", PidOption);
                startActivityForResult(intent, 2);
            }
            if (requestCode == 2) {
                // JSONObject.quote wraps the value in double quotes and escapes quotes,
                // backslashes and newlines, so XML like <PidData a="1"/> reaches onCaptureSuccess
                // as one string literal. A missing extra gives null, which String.valueOf turns
                // into the text "null". Posting queues the script on the WebView's thread.
                CaptureData = bundle.getString("PID_DATA");
                // Pass the data as a properly escaped JS string literal
                webView.post(() ->
                        webView.evaluateJavascript(
                                "onCaptureSuccess(" + JSONObject.quote(String.valueOf(CaptureData)) + ");", null)
                );
            }
            // The same two-step flow runs for the model-selected package, with INFO on code 3 and
            // CAPTURE on code 5. The result is only stored, so the page must poll
            // GetMantraCaptureData.
            if (requestCode == 3) {
                Intent intent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE");
                intent.setPackage(MantraPackageName);
                intent.putExtra("PID_OPTIONS", PidMantraOption);
                startActivityForResult(intent, 5);
            }
            if (requestCode == 5) {
                CaptureMantraData = bundle.getString("PID_DATA");
            }
            // Codes 6 and then 7 follow the same pattern for the fixed package used in
            // getStartekInfo.
            if (requestCode == 6) {
                Intent intent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE");
                intent.setPackage("com.acpl.registersdk");
                intent.putExtra("PID_OPTIONS", PidStartekOption);
                startActivityForResult(intent, 7);
            }
            if (requestCode == 7) {
                CaptureStartekData = bundle.getString("PID_DATA");
            }
            // Code 8 comes straight from getFaceInfo's single CAPTURE intent, with no INFO step.
            if (requestCode == 8) {
                CaptureFaceID = bundle.getString("PID_DATA");
            }
        }

        // Handle File Upload responses
        if (requestCode == REQUEST_SELECT_FILE) {
            // This is checked outside the OK test so a cancelled chooser also answers the
            // callback, since parseResult returns null for a non-OK result. The field is cleared
            // so the next chooser starts fresh.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                );
                uploadMessage = null;
            }
        }
    }

    // Android Back Button
    @Override
    public void onBackPressed() {
        // Back first walks through the page's own history and leaves the activity only when there
        // is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // ================= JS BRIDGES =================

    class MorphoE3APK {
        Context context;
        MorphoE3APK(Context context) { this.context = context; }

        @JavascriptInterface
        public void getDeviceInfo(String inputXml) {
            // The XML is stored before launching so onActivityResult can attach it to the code 2
            // capture intent.
            PidOption = inputXml;
            Intent intent = new Intent("in.gov.uidai.rdservice.fp.INFO");
            intent.setPackage("com.idemia.l1rdservice");
            startActivityForResult(intent, 1);
        }

        /**
         * The getter returns whatever the last successful capture stored, initially an empty
         * string.
         */
        @JavascriptInterface
        public String GetCaptureData() {
            return CaptureData;
        }
    }

    class MantraAPK {
        Context context;
        MantraAPK(Context context) { this.context = context; }

        @JavascriptInterface
        public void getMantraInfo(String inputXml, String model) {
            PidMantraOption = inputXml;
            // Objects.equals tolerates a null model, which like any value other than "MANTRA110"
            // selects the default package.
            MantraPackageName = Objects.equals(model, "MANTRA110")
                    ? "com.mantra.mfs110.rdservice"
                    : "com.mantra.rdservice";

            Intent intent = new Intent("in.gov.uidai.rdservice.fp.INFO");
            intent.setPackage(MantraPackageName);
            startActivityForResult(intent, 3);
        }

        @JavascriptInterface
        public String GetMantraCaptureData() {
            return CaptureMantraData;
        }
    }

    class StartekAPK {
        Context context;
        StartekAPK(Context context) { this.context = context; }

        @JavascriptInterface
        public void getStartekInfo(String inputXml) {
            // onActivityResult reads this value when it builds the code 7 capture intent.
            PidStartekOption = inputXml;
            Intent intent = new Intent("in.gov.uidai.rdservice.fp.INFO");
            intent.setPackage("com.acpl.registersdk");
            startActivityForResult(intent, 6);
        }

        @JavascriptInterface
        public String GetStartekCaptureData() {
            return CaptureStartekData;
        }
    }

    class AadharAPK {
        Context context;
        AadharAPK(Context context) { this.context = context; }

        @JavascriptInterface
        public void getFaceInfo(String uidai) {
            // No package is set, so the system resolves the handler by action alone. The page's
            // string goes in the "request" extra and the reply arrives under code 8.
            Intent intent = new Intent("in.gov.uidai.rdservice.face.CAPTURE");
            intent.putExtra("request", uidai);
            startActivityForResult(intent, 8);
        }

        @JavascriptInterface
        public String GetfaceCaptureData() {
            return CaptureFaceID;
        }
    }
}
