/*
 * Hosts the app's single screen, which holds a web view showing the web app, a home button and an
 * offline panel. onCreate builds the UIManager before the WebViewHelper, because the helper takes
 * it, then configures the web view and loads either a link from the launching intent or the home
 * page. A receiver for local notification broadcasts is registered in onResume and removed in
 * onPause, so it exists only while the activity is resumed. Back presses go through the web view's
 * history first.
 */
package ch.talrilin.sihf.gamecenter;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.talrilin.sihf.gamecenter.messaging.NotificationReceiver;
import ch.talrilin.sihf.gamecenter.ui.UIManager;
import ch.talrilin.sihf.gamecenter.webview.WebViewHelper;

public class MainActivity extends AppCompatActivity {

    public WebViewHelper webViewHelper;
    private UIManager uiManager;
    private BroadcastReceiver notificationReceiver;
    /**
     * Still false at the check in onCreate, because the field initializer has just run; it becomes
     * true once onCreate has opened a page from the launching intent.
     */
    private boolean intentHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        uiManager = new UIManager(this);
        webViewHelper = new WebViewHelper(this, uiManager);
        webViewHelper.setupWebView();

        setupHomeButton();

        // Any exception thrown while handling the intent falls back to loading the home page.
        try {
            // handleIntent returns false when the intent carries no usable link. For example, a
            // plain launcher start has ACTION_MAIN and no "path" extra, so the home page is loaded
            // instead.
            if (intentHandled || !handleIntent(getIntent())) {
                webViewHelper.loadHome();
            } else {
                intentHandled = true;
            }
        }
        catch (Exception e)
        {
            webViewHelper.loadHome();
        }

        getWindow().setBackgroundDrawableResource(R.color.colorBackground);
    }

    private void setupHomeButton() {
        ImageButton homeButton = findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webViewHelper.loadHome();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent reaching the running instance, such as a notification tap routed here by
        // CLEAR_TOP | SINGLE_TOP, is handled the same way. If it carries no usable link, the
        // current page stays as it is rather than going home.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        webViewHelper.onPause();
        // Pairs with the registration in onResume. The field is nulled so the paused activity no
        // longer keeps a receiver that refers back to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        notificationReceiver = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The cache mode is chosen again on every resume because connectivity may have changed
        // while paused.
        webViewHelper.forceCacheIfOffline();
        webViewHelper.onResume();
        notificationReceiver = new NotificationReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, NotificationReceiver.CURRENT_ACTIVITY_RECEIVER_FILTER);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web view's history, and the default back handling runs only when
        // that history is empty.
        if (!webViewHelper.goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only after a non-empty link was passed to loadIntentUrl. VIEW intents supply
     * the link as their data URI and MAIN intents as the "path" extra. loadIntentUrl may still
     * fall back to the home page when the link is not on the web app host.
     */
    private boolean handleIntent(Intent intent)
    {
        String intentAction = intent.getAction();
        if (intentAction == null || intentAction.equals("")) return false;

        if (intentAction.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            String intentData = uri != null ? uri.toString() : "";

            if (!intentData.equals("")) {
                webViewHelper.loadIntentUrl(intentData);
                return true;
            }
        } else if (intentAction.equals(Intent.ACTION_MAIN)) {
            String intentData = intent.getStringExtra("path");
            if (intentData != null && !intentData.equals("")) {
                webViewHelper.loadIntentUrl(intentData);
                return true;
            }
        }

        return false;
    }
}
