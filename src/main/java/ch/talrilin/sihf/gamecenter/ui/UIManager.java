/*
 * Switches the main screen between the web view and an offline panel, and checks connectivity.
 * WebViewHelper calls setOffline(true) after a load error, which hides the web view and home
 * button and schedules one reload of the web app after NETWORK_AVAILABLE_INTERVAL. Tapping the
 * panel reloads at once. WebViewHelper's page callbacks decide whether the reload brings the page
 * back, by calling setOffline(false) and showHomeButton.
 */
package ch.talrilin.sihf.gamecenter.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ch.talrilin.sihf.gamecenter.Constants;
import ch.talrilin.sihf.gamecenter.R;

public class UIManager {

    private Activity activity;

    private LinearLayout offlineContainer;
    private WebView webView;
    private ImageButton homeButton;

    public UIManager(Activity activity) {
        this.activity = activity;

        // The layout must already be set, since the views are looked up once here; MainActivity
        // calls setContentView before creating this.
        offlineContainer = activity.findViewById(R.id.offlineContainer);
        webView = activity.findViewById(R.id.webView);
        homeButton = activity.findViewById(R.id.homeButton);

        offlineContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryGoOnline();
            }
        });
    }

    /**
     * True only when an active network reports itself connected; it does not check that the web
     * app is reachable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Going offline hides the home button, but coming back online leaves it hidden until
     * showHomeButton is called.
     */
    public void setOffline(boolean offline) {
        if (offline) {
            webView.setVisibility(View.INVISIBLE);
            homeButton.setVisibility(View.INVISIBLE);
            offlineContainer.setVisibility(View.VISIBLE);

            // Each switch to offline schedules one retry. If that retry fails with an ordinary
            // error, handleLoadError calls setOffline(true) again, so retries repeat every 2500 ms
            // until a load works.
            checkIfOnline();
        } else {
            webView.setVisibility(View.VISIBLE);
            offlineContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void showHomeButton() {
        homeButton.setVisibility(View.VISIBLE);
    }

    private void checkIfOnline() {
        // Handler() binds to the calling thread's looper. Callers here run on the UI thread, so
        // the reload also runs there, as WebView requires.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryGoOnline();
            }
        }, Constants.NETWORK_AVAILABLE_INTERVAL);
    }

    private void tryGoOnline() {
        webView.loadUrl(Constants.WEBAPP_URL);
    }
}
