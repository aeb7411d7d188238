package ch.talrilin.sihf.gamecenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String GAME = Constants.WEBAPP_URL + "games/1";

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void pauseActivity() {
        if (controller.get().isResumed()) controller.pause();
    }

    private WebView webView() {
        return controller.get().findViewById(R.id.webView);
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(webView());
    }

    private WebViewClient client() {
        return shadowWebView().getWebViewClient();
    }

    private int visibility(int id) {
        return controller.get().findViewById(id).getVisibility();
    }

    static void goOffline(Context context) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The WebView's client as a real page load calls it. */
    static void finishLoading(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }

    /** Robolectric's WebView drops the debugging switch; this one keeps it. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void launcherStartsMainActivityWithTheWebAppSetUp() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        start(launcher);

        WebSettings settings = webView().getSettings();
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith(" AndroidApp"));
        assertEquals(context.getColor(R.color.colorBackground), shadowWebView().getBackgroundColor());
        assertEquals(BuildConfig.DEBUG, DebuggingWebView.debugging);
        assertEquals(Constants.WEBAPP_URL, shadowWebView().getLastLoadedUrl());

        assertTrue(shadowWebView().wasOnResumeCalled());
        assertEquals("window.reload();", shadowWebView().getLastEvaluatedJavascript());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        controller.pause();
        assertTrue(shadowWebView().wasOnPauseCalled());
    }

    @Test
    public void cacheIsUsedFirstWhenResumedOffline() {
        start(new Intent(Intent.ACTION_MAIN));
        controller.pause();
        goOffline(context);
        controller.resume();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView().getSettings().getCacheMode());
    }

    @Test
    public void webAppLinksOpenAtStartAndWhileRunning() {
        ResolveInfo handler = context.getPackageManager()
                .resolveActivity(view(GAME).addCategory(Intent.CATEGORY_BROWSABLE), 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);

        start(view(GAME));
        assertEquals(GAME, shadowWebView().getLastLoadedUrl());

        String standings = Constants.WEBAPP_URL + "standings";
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("path", standings));
        assertEquals(standings, shadowWebView().getLastLoadedUrl());

        controller.newIntent(view(GAME));
        assertEquals(GAME, shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void linksOutsideTheWebAppLoadHome() {
        start(view(GAME));
        for (String url : new String[] {
                "https://other.example/games/1",
                "https://user:secret@webapp.example/games/1",
                "https://webapp.example\\@other.example/",
                "ftp://webapp.example/games/1"}) {
            webView().loadUrl(GAME);
            controller.newIntent(view(url));
            assertEquals(url, Constants.WEBAPP_URL, shadowWebView().getLastLoadedUrl());
        }
    }

    @Test
    public void homeButtonBackAndExternalLinks() {
        start(view(GAME));
        assertEquals(View.INVISIBLE, visibility(R.id.homeButton));
        finishLoading(webView(), GAME);
        assertEquals(View.VISIBLE, visibility(R.id.homeButton));
        controller.get().findViewById(R.id.homeButton).performClick();
        assertEquals(Constants.WEBAPP_URL, shadowWebView().getLastLoadedUrl());

        shadowWebView().pushEntryToHistory(Constants.WEBAPP_URL);
        shadowWebView().pushEntryToHistory(GAME);
        controller.get().onBackPressed();
        assertEquals(Constants.WEBAPP_URL, webView().getUrl());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());

        String outside = "https://other.example/news";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view(outside), browser);
        assertTrue(client().shouldOverrideUrlLoading(webView(), request(outside)));
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(outside, started.getDataString());

        assertFalse(client().shouldOverrideUrlLoading(webView(), request(GAME)));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsOfflineScreenThatRetriesHome() {
        start(view(GAME));
        client().onReceivedError(webView(), request(GAME), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(View.INVISIBLE, visibility(R.id.webView));
        assertEquals(View.INVISIBLE, visibility(R.id.homeButton));
        assertEquals(View.VISIBLE, visibility(R.id.offlineContainer));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.NETWORK_AVAILABLE_INTERVAL));
        assertEquals(Constants.WEBAPP_URL, shadowWebView().getLastLoadedUrl());

        webView().loadUrl(GAME);
        controller.get().findViewById(R.id.offlineContainer).performClick();
        assertEquals(Constants.WEBAPP_URL, shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void onlyPageErrorsOtherThanUnsupportedSchemeGoOffline() {
        start(view(GAME));
        shadowWebView().pushEntryToHistory(Constants.WEBAPP_URL);
        shadowWebView().pushEntryToHistory(GAME);

        client().onReceivedError(webView(), request(GAME + "/logo.png"), error(WebViewClient.ERROR_CONNECT));
        client().onReceivedError(new WebView(context), request(GAME), error(WebViewClient.ERROR_CONNECT));
        assertEquals(View.INVISIBLE, visibility(R.id.offlineContainer));

        client().onReceivedError(webView(), request(GAME), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, shadowWebView().getGoBackInvocations());
        assertEquals(View.INVISIBLE, visibility(R.id.offlineContainer));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
    }
}
