package ch.talrilin.sihf.gamecenter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: {@code mvn -q test -Dtest=Launch [-Durl=<link>]}.
 * Starts MainActivity from the launcher's intent, or from a VIEW intent for the link, takes it to
 * resumed and prints what the WebView loaded and which views show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("webView shown: " + shows(activity, R.id.webView));
        System.out.println("offlineContainer shown: " + shows(activity, R.id.offlineContainer));
        System.out.println("homeButton shown: " + shows(activity, R.id.homeButton));
    }

    private static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
