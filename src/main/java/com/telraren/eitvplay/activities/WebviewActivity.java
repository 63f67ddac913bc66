/*
 * Hosts a full-screen web app in an AdvancedWebView and connects the TV remote to it. onCreate
 * picks a layout by screen size, configures and loads the page, and starts an update check. After
 * that, dispatchKeyEvent routes key presses: media keys and Back reach the page through its
 * emulateKeyboardListener JavaScript function. The page can close the activity by navigating to
 * about:blank.
 */
package com.telraren.eitvplay.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telraren.eitvplay.R;
import com.telraren.eitvplay.util.update.CheckUpdateTask;

import im.delight.android.webview.AdvancedWebView;

public class WebviewActivity extends Activity
{
    public AdvancedWebView webView;
    /**
     * D-pad key codes whose non-down events, such as key up, still reach normal dispatch;
     * dispatchKeyEvent swallows the non-down events of every other key.
     */
    public int[] mOverrideKeyCodes = {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int deviceHeight = outMetrics.heightPixels;
        int deviceWidth = outMetrics.widthPixels;

        // Screens no larger than 1920x1080 in both dimensions get webview_layout, for example
        // 1280x720; 3840x2160 or 1920x1200 get webview_layout2.
        if (deviceWidth <= 1920 && deviceHeight <= 1080)
            setContentView(R.layout.webview_layout);
        else
            setContentView(R.layout.webview_layout2);

        webView = findViewById(R.id.webView1);
        webView.setScrollbarFadingEnabled(true);
        webView.setBackgroundColor(Color.BLACK);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        AdvancedWebView.setWebContentsDebuggingEnabled(true);

        webView.setInitialScale(100);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadWithOverviewMode(true);

        // Keeps all navigation inside this WebView, since returning true skips the default
        // handling; a navigation to about:blank closes the activity instead.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                if (url.equals("about:blank")) {
                    finish();
                }
                else
                    view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat under the WebView tag, and returning true
                // marks the message as handled.
                Log.d("WebView", consoleMessage.message());
                return true;
            }

        });
        webView.loadUrl("https://tv.example/smarttv/index.html?type=androidtv");

        // Runs without a progress dialog or listener, so only an available update produces
        // anything visible.
        new CheckUpdateTask(this, false, null).execute();
    }

    @Override
    public void onBackPressed() {
        // With history present, Back is passed to the page as code 27 rather than navigating the
        // WebView back; without history the activity closes.
        if (webView.canGoBack()) {
            webView.evaluateJavascript("emulateKeyboardListener(27)", null);
        } else {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only key-down events are translated here; each media key goes to the page with its
        // numeric Android keyCode concatenated into the JavaScript call.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            Log.d("TAG", "dispatchKeyEvent: " + keyCode);
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    webView.evaluateJavascript("emulateKeyboardListener(" + keyCode + ")", null);
                    return true;
                // Back is consumed on key down so the system's own back handling does not also
                // run; its key-up event is then swallowed by the loop below.
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        // Only non-down events reach this loop: D-pad events pass through so focus navigation
        // keeps working, and all others are consumed by returning true.
        for (int code : mOverrideKeyCodes) {
            if (code == keyCode)
                return super.dispatchKeyEvent(event);
        }
        return true;
    }
}
