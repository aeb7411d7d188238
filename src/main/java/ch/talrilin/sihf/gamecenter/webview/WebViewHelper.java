/*
 * Configures the main web view and decides what it loads: the home page, links from intents, and
 * outside links, which it hands to other apps. It shares the isOrWasOffline flag with its
 * WebViewClient. loadHome and load errors set the flag, onPageStarted clears it once the network
 * is back, and onPageFinished reveals the page and sends the push token only while it is clear.
 * setupWebView must run before anything loads, and MainActivity forwards its pause, resume and
 * back events here.
 */
package ch.talrilin.sihf.gamecenter.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import ch.talrilin.sihf.gamecenter.BuildConfig;
import ch.talrilin.sihf.gamecenter.Constants;
import ch.talrilin.sihf.gamecenter.R;
import ch.talrilin.sihf.gamecenter.ui.UIManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class WebViewHelper {

    private Activity activity;
    private WebView webView;
    private WebSettings webSettings;
    private UIManager uiManager;
    /**
     * True after a load error, or after a home load started without a network. While it is set,
     * finished pages neither reveal the web view nor send the token.
     */
    private boolean isOrWasOffline = false;

    public WebViewHelper(Activity activity, UIManager uiManager) {
        this.activity = activity;
        this.uiManager = uiManager;

        // This is the same web view that UIManager shows and hides, so the layout must be set
        // first.
        webView = activity.findViewById(R.id.webView);
        webSettings = webView.getSettings();
    }

    /**
     * LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale, so pages seen before
     * can render offline. LOAD_DEFAULT follows the normal cache headers.
     */
    private void useCache(Boolean offline) {
        if (offline) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    public void forceCacheIfOffline() {
        useCache(!uiManager.isNetworkAvailable());
    }

    public void setupWebView() {
        CookieManager.getInstance().setAcceptCookie(true);
        //noinspection SetJavaScriptEnabled
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // forceCacheIfOffline below replaces this mode whenever there is no network.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(activity.getResources().getColor(R.color.colorBackground));

        if (Constants.ENABLE_MIXED_CONTENT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }

        // Remote debugging follows the build type and is false in this release configuration.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        forceCacheIfOffline();

        // Appends " AndroidApp" to the platform user agent, and the web app's server sees it on
        // every request.
        if (Constants.POSTFIX_USER_AGENT) {
            String userAgent = webSettings.getUserAgentString();
            userAgent += " " + Constants.USER_AGENT_POSTFIX;
            webSettings.setUserAgentString(userAgent);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The flag is cleared only when a new load starts with the network back, so a
                // retry begun after reconnecting can finish normally.
                if (isOrWasOffline) {
                    isOrWasOffline = !uiManager.isNetworkAvailable();
                }
            }

            //This method was deprecated in API level 23. Ignore the deprecation and handle both onReceivedError!
            @Override
            @Deprecated
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On API 23 and up, the newer overload handles errors. The version checks keep one
                // error from being handled by both overloads.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    handleLoadError(errorCode);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String url = request.getUrl().toString();
                    // Only errors for the page's own address count, so a failing image or script
                    // at another URL does not switch to offline.
                    if (url.equals(view.getUrl())) {
                        handleLoadError(error.getErrorCode());
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both checks are needed: a page that finishes from cache after an error, while
                // still offline, must not reveal the web view.
                if (!isOrWasOffline && uiManager.isNetworkAvailable()) {
                    handleFirebaseToken(view, url);

                    uiManager.setOffline(false);
                    uiManager.showHomeButton();
                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Any URL that does not start with the web app base opens in another app, and true
                // keeps the web view where it is. If no app can handle the URL, or starting one
                // throws, the click has no effect.
                if (!request.getUrl().toString().startsWith(Constants.WEBAPP_URL)) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(browserIntent);
                        }
                    } catch (Exception ignore) {
                    }
                    return true;
                }
                // The default implementation lets the web view load URLs under the web app base
                // itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            // This older overload covers API levels below 24 and applies the same rule to the
            // string URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (!url.startsWith(Constants.WEBAPP_URL)) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(browserIntent);
                        }
                    } catch (Exception ignore) {
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();

        // let the web app refresh its content after resuming
        webView.evaluateJavascript("window.reload();", null);
    }

    /**
     * Runs after every online page finish on the web app. The token request is asynchronous, so
     * the callback later calls the page's setAndroidDeviceToken function, which the page must
     * define. Pages outside the base URL are ignored.
     */
    private void handleFirebaseToken(WebView webView, String url) {
        if (!url.startsWith(Constants.WEBAPP_URL)) return;

        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            String deviceId = tryGetDeviceId();
                            Log.d("WebView", "Sending token to web view");
                            Log.d("WebView", "Sending device id to web view");
                            // The device id becomes a quoted JS string or the bare literal null,
                            // so the call reads ('tok', 'id') or ('tok', null).
                            deviceId = TextUtils.isEmpty(deviceId) ? "null" : ("'" + deviceId + "'");
                            webView.loadUrl("javascript:setAndroidDeviceToken('" + token + "', " + deviceId + ")");
                        }
                    });
        } catch (Exception e) {
            Log.e("WebView", "Couldn't get firebase instance", e);
        }
    }

    /**
     * An unsupported-scheme error steps back in history after 100 ms rather than showing the
     * offline panel. Every other error code is treated as lost connectivity.
     */
    private void handleLoadError(int errorCode) {
        if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            }, 100);
        } else {
            uiManager.setOffline(true);
            isOrWasOffline = true;
        }
    }

    /**
     * Returns whether a history entry was used; MainActivity treats false as a cue to run the
     * default back handling.
     */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void loadHome() {
        // The flag is set before loading, so a home load started offline cannot reveal the web
        // view when it finishes.
        isOrWasOffline = !uiManager.isNetworkAvailable();
        webView.loadUrl(Constants.WEBAPP_URL);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * Only http(s) URLs on the web app host are loaded, and anything else, including an empty
     * string, loads home. A relative path such as "/games" has no scheme, so it also loads home.
     */
    public void loadIntentUrl(String url) {

        if (!url.equals("") && isWebAppUrl(url)) {
            webView.loadUrl(url);
        } else {
            loadHome();
        }
    }

    private boolean isWebAppUrl(String url) {
        // Backslashes are refused outright, since parsers differ on reading them as slashes, and
        // the host checked here could then differ from the one loaded.
        if (url.indexOf('\\') >= 0) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // URLs with user info, of the form user@host, are refused. The host must equal WEBAPP_HOST
        // ignoring case, so subdomains do not match.
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && uri.getUserInfo() == null
                && Constants.WEBAPP_HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Prefers the IMEI when phone-state permission is granted on API 26 and up, and otherwise
     * falls back to ANDROID_ID. The result can still be null or empty, which the caller turns into
     * JS null.
     */
    private String tryGetDeviceId() {
        String deviceId = null;
        if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceId = telephonyManager.getImei();
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
}
