/*
 * Shows a web page under a header with a title, taking the title and URL from the intent the
 * static open methods build. The openWithAuthorization variants add a flag that makes loadUrl
 * replace session cookies with the stored auth cookie for that URL before loading, and each load
 * carries an X-Super-Client header. A progress bar appears when a page starts; when it finishes, a
 * JavaScript call goes back through JavaScriptInterface, which makes the WebView visible and hides
 * the bar.
 */
package com.lorrenix.proapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.prefs.ProPrefs;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private View progressBar;

    public static void open(Context context, @StringRes int titleId, String url) {
        // Resolves the string resource and goes through the String-title overload.
        open(context, context.getString(titleId), url);
    }

    public static void open(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void openWithAuthorization(Context context, @StringRes int titleId, String url) {
        openWithAuthorization(context, context.getString(titleId), url);
    }

    public static void openWithAuthorization(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // Read in loadUrl to decide whether the auth cookie is set before loading.
        intent.putExtra("add_auth", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String title = getIntent().getStringExtra("title");
        // A missing or empty title falls back to the app name.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }

        findViewById(R.id.vh_back_arrow).setOnClickListener(view -> onBackPressed());
        ((TextView) findViewById(R.id.vh_title)).setText(title);

        progressBar = findViewById(R.id.awv_progress_bar);

        setupWebView();

        loadUrl(getIntent().getStringExtra("url"));
    }

    private void setupWebView() {
        webView = findViewById(R.id.awv_web_view);
        setupWebSettings();

        webView.setWebViewClient(new CustomWebViewClient());

        // The name must match window.CallToAnAndroidFunction used in onPageFinished, or the page
        // never becomes visible.
        webView.addJavascriptInterface(new JavaScriptInterface(), "CallToAnAndroidFunction");
    }

    private void setupWebSettings() {
        WebSettings webSettings = webView.getSettings();
        // Needed for both the page's scripts and the evaluateJavascript call after each load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);

        // Lets pages inside this WebView set and send third-party cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    protected void loadUrl(String url) {
        Timber.d("Loading URL: %s", url);

        if (getIntent().getBooleanExtra("add_auth", false)) {

            CookieManager cookieManager = CookieManager.getInstance();
            // remove the current session cookies
            cookieManager.removeSessionCookies(null);

            // Sets the stored auth cookie for this URL, and flush writes the cookie store to
            // persistent storage.
            cookieManager.setCookie(url, ProPrefs.getAuthCookie());
            cookieManager.flush();
        }

        Map<String, String> extraHeaders = new HashMap<String, String>();
        // Sent on each load through this method, with or without the auth flag.
        extraHeaders.put("X-Super-Client", "pro android 2.7.10");
        webView.loadUrl(url, extraHeaders);
    }

    private void callJsFunction(String jsFunction) {
        // Posting runs evaluateJavascript on the UI thread, where WebView calls must happen.
        webView.post(new Runnable() {

            @Override
            public void run() {
                webView.evaluateJavascript(jsFunction, null);
            }
        });
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Shown on every page start, redirects included, and hidden again only through
            // showWebView.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The round trip through JavaScript means the page is shown only if the interface was
            // registered and scripts run.
            callJsFunction("window.CallToAnAndroidFunction.showWebView()");
        }
    }

    public class JavaScriptInterface {

        @JavascriptInterface
        public void showWebView() {
            // WebView calls interface methods on a background thread, so view changes are moved to
            // the UI thread.
            runOnUiThread(() -> {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        }
    }
}
