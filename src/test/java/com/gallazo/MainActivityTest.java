/*
 * Robolectric tests drive MainActivity as a page would, through its JavaScript bridges, file
 * chooser and back handling, and answer each activity it starts for result in place of the
 * external app. The helper answer() pops the oldest pending request and feeds a result back, so
 * calls must match the order in which the activity starts requests. Each test method gets a new
 * test instance, so the storage grant and the freshly set-up activity are never shared between
 * tests.
 */
package com.gallazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String XML = "<PidOptions ver=\"1.0\"/>";
    static final String PID = "<PidData><Resp errCode=\"0\"/></PidData>";

    static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    {
        // Instance initializers and field initializers run in source order, so this grant happens
        // before the activity field below is built; moving it after that field would make every
        // activity see the permission denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity shadow = shadowOf(activity);

    ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    Object bridge(String name) {
        return web().getJavascriptInterface(name);
    }

    /** Answers the activity's last started request as an RD service app would, and returns that request. */
    Intent answer(int resultCode, Intent data) {
        // Reading the next started request removes it from the queue, so the next call to answer()
        // gets the request that follows.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, resultCode, data);
        return request;
    }

    Intent pidData() {
        return new Intent().putExtra("PID_DATA", PID);
    }

    void assertRequest(Intent request, String action, String pkg) {
        assertEquals(action, request.getAction());
        assertEquals(pkg, request.getPackage());
    }

    /** Runs a fingerprint job whose INFO request the bridge has started, and checks both requests. */
    void captureFingerprint(String pkg) {
        // Answering the INFO request with OK is what makes the activity start the CAPTURE request,
        // which is why the two are answered in this order.
        assertRequest(answer(Activity.RESULT_OK, new Intent()), "in.gov.uidai.rdservice.fp.INFO", pkg);
        Intent capture = answer(Activity.RESULT_OK, pidData());
        assertRequest(capture, "in.gov.uidai.rdservice.fp.CAPTURE", pkg);
        assertEquals(XML, capture.getStringExtra("PID_OPTIONS"));
    }

    @Test
    public void launchShowsPageWithBridgesAndAsksForStorageWhenDenied() {
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", web().getLastLoadedUrl());
        for (String name : new String[]{"Morpho", "Mantra", "Startek", "Aadharface"}) {
            assertTrue(name, bridge(name) != null);
        }
        // Null here shows the activity asks for nothing while storage is already granted.
        assertNull(shadow.getLastRequestedPermission());

        // Denying only changes activities built from now on, so a second activity is set up to
        // check the request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(STORAGE, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void morphoCaptureReachesPage() {
        MainActivity.MorphoE3APK morpho = (MainActivity.MorphoE3APK) bridge("Morpho");
        morpho.getDeviceInfo(XML);
        captureFingerprint("com.idemia.l1rdservice");
        // The page callback is posted to the main looper, so it must be run before the evaluated
        // script can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected script has the payload's quotes escaped and each "/" written as "\/", so
        // the PID text is passed as an escaped string literal.
        assertEquals("onCaptureSuccess(\"<PidData><Resp errCode=\\\"0\\\"\\/><\\/PidData>\");", web().getLastEvaluatedJavascript());
        assertEquals(PID, morpho.GetCaptureData());
    }

    @Test
    public void mantraCaptureGoesToModelsPackage() {
        MainActivity.MantraAPK mantra = (MainActivity.MantraAPK) bridge("Mantra");
        mantra.getMantraInfo(XML, "MANTRA110");
        captureFingerprint("com.mantra.mfs110.rdservice");
        assertEquals(PID, mantra.GetMantraCaptureData());

        mantra.getMantraInfo(XML, "MANTRA100");
        // Only the package is checked; the request is never answered.
        assertEquals("com.mantra.rdservice", shadow.getNextStartedActivityForResult().intent.getPackage());
    }

    @Test
    public void startekCapture() {
        MainActivity.StartekAPK startek = (MainActivity.StartekAPK) bridge("Startek");
        startek.getStartekInfo(XML);
        captureFingerprint("com.acpl.registersdk");
        assertEquals(PID, startek.GetStartekCaptureData());
    }

    @Test
    public void faceCapture() {
        MainActivity.AadharAPK face = (MainActivity.AadharAPK) bridge("Aadharface");
        face.getFaceInfo(XML);
        Intent request = answer(Activity.RESULT_OK, pidData());
        assertEquals("in.gov.uidai.rdservice.face.CAPTURE", request.getAction());
        assertEquals(XML, request.getStringExtra("request"));
        assertEquals(PID, face.GetfaceCaptureData());
    }

    @Test
    public void cancelledRdServiceStartsNoCapture() {
        ((MainActivity.MorphoE3APK) bridge("Morpho")).getDeviceInfo(XML);
        answer(Activity.RESULT_CANCELED, new Intent());
        // A cancelled INFO result leaves no CAPTURE request behind, and the stored capture data
        // stays empty.
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals("", activity.CaptureData);
    }

    @Test
    public void fileChooserHandsPickedFileToPage() {
        WebChromeClient chrome = web().getWebChromeClient();
        // The one-slot array lets the lambda record the result, since a captured local must be
        // effectively final.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        Uri file = Uri.parse("content://files/1");

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, new Params()));
        // Peeking keeps the request queued so answer() can still take it.
        assertEquals(MainActivity.REQUEST_SELECT_FILE, shadow.peekNextStartedActivityForResult().requestCode);
        answer(Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, received[0][0]);

        chrome.onShowFileChooser(activity.webView, callback, new Params());
        // A cancel with null data must reach the page as a null Uri array.
        answer(Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // With this check on, starting an activity that nothing resolves fails, so the chooser
        // reports false and leaves no pending callback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(activity.webView, callback, new Params()));
        assertNull(activity.uploadMessage);
    }

    @Test
    public void backGoesThroughHistoryThenFinishes() {
        // Two history entries give exactly one step back: the first press goes back, the second
        // finishes.
        web().pushEntryToHistory("file:///android_asset/index.html");
        web().pushEntryToHistory("file:///android_asset/next.html");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, web().getGoBackInvocations());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * FileChooserParams is abstract, so the tests pass this fixed open-one-file set of values with
     * a plain GET_CONTENT intent.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
