/*
 * Exercises WebviewActivity under Robolectric: the full-screen launch, links, console logs, keys
 * forwarded to the page script, and update checks. A static HTTP server at the address in the
 * update.url system property serves updateJson, or a 404 while it is null. finishChecks drains
 * pending checks before their results are read.
 */
package com.telraren.eitvplay.activities;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;

import com.sun.net.httpserver.HttpServer;
import com.telraren.eitvplay.R;
import com.telraren.eitvplay.util.update.CheckUpdateTask;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    /**
     * Volatile because the server's handler thread reads it while the tests write it.
     */
    private static volatile String updateJson; // null: the update server answers 404
    private int noUpdate;
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
    private final ShadowWebView web = shadowOf(activity.webView);

    @BeforeClass
    public static void startUpdateServer() throws Exception {
        URI uri = URI.create(System.getProperty("update.url"));
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            byte[] body = updateJson == null ? new byte[0] : updateJson.getBytes();
            // The status is read on each request, so tests can switch between an update and a 404
            // from one check to the next.
            exchange.sendResponseHeaders(updateJson == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    // Ends the update checks started so far
    private static void finishChecks() throws Exception {
        // The serial executor runs tasks one at a time in order, so when this empty task
        // completes, every earlier task has finished its background work.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        // Then the results those tasks posted to the main thread run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int check(String json, boolean showProgressDialog) throws Exception {
        updateJson = json;
        // Reset so that only this check is counted.
        noUpdate = 0;
        // The listener counts no-update reports, so check returns 0 or 1.
        new CheckUpdateTask(activity, showProgressDialog, () -> noUpdate++).execute();
        finishChecks();
        return noUpdate;
    }

    private boolean press(int keyCode) {
        return activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, keyCode));
    }

    @Test
    public void launchPlaysThePortalFullScreen() {
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        var settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && !settings.getMediaPlaybackRequiresUserGesture());
        assertEquals("https://tv.example/smarttv/index.html?type=androidtv", web.getLastLoadedUrl());
        assertEquals(R.layout.webview_layout, activity.webView.getSourceLayoutResId());
        // Qualifiers affect only activities built afterwards, so a second activity is built to get
        // the 3840x2160dp layout.
        RuntimeEnvironment.setQualifiers("w3840dp-h2160dp");
        assertEquals(R.layout.webview_layout2, Robolectric.buildActivity(WebviewActivity.class).setup().get().webView.getSourceLayoutResId());
    }

    @Test
    public void linksLoadInTheSameWebViewAndAboutBlankCloses() {
        // true means the client loads the link into the same view itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://tv.example/live"));
        assertEquals("https://tv.example/live", web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "about:blank");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consoleMessagesAreLoggedUnderWebView() {
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("ready", "index.html", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("ready", ShadowLog.getLogsForTag("WebView").get(0).msg);
    }

    @Test
    public void backKeyGoesToThePageWithHistoryElseCloses() {
        web.pushEntryToHistory("https://tv.example/a");
        web.pushEntryToHistory("https://tv.example/b");
        assertTrue(press(KEYCODE_BACK));
        // Back goes to the page script instead of to WebView navigation.
        assertEquals("emulateKeyboardListener(27)", web.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        // With the history cleared, back closes the activity.
        activity.webView.clearHistory();
        press(KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaKeysReachThePageAndOtherKeysTakeTheDefaultDispatch() {
        for (int key : new int[] {KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_PAUSE, KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_STOP,
                KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_PREVIOUS, KEYCODE_MEDIA_REWIND, KEYCODE_MEDIA_FAST_FORWARD}) {
            assertTrue(press(key));
            // For example, KEYCODE_MEDIA_PLAY (126) yields emulateKeyboardListener(126).
            assertEquals("emulateKeyboardListener(" + key + ")", web.getLastEvaluatedJavascript());
        }
        assertFalse(press(KEYCODE_DPAD_DOWN)); // the default dispatch: no view has focus in the host
    }

    @Test
    public void launchOffersANewerBuildForDownload() throws Exception {
        // Launch is expected to treat this version code as newer and show the dialog.
        updateJson = "{\"url\": \"http://127.0.0.1/tv.apk\", \"versionCode\": 120050}";
        Robolectric.buildActivity(WebviewActivity.class).setup();
        finishChecks();
        // The field is static and shared, so it is reset here for later tests to see a 404.
        updateJson = null;
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button posts its click to the looper, so the looper must run before the intent is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/tv.apk", download.getDataString());
    }

    @Test
    public void updateCheckWithoutANewerBuildShowsNoDialog() throws Exception {
        // The installed version code equals the served one, 120050, so no check finds a newer
        // build.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 120050;
        String installed = "{\"url\": \"http://127.0.0.1/tv.apk\", \"versionCode\": 120050}";
        // An up-to-date result is reported only when the progress dialog is shown.
        assertEquals(1, check(installed, true));
        assertEquals(0, check(installed, false));
        // A 404 or a body that is not JSON reports no update as well.
        assertEquals(1, check(null, false));
        assertEquals(1, check("not json", true));
        // None of these checks may show an alert.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
