/*
 * Opens the point window after choosing a server and builds PointWindowWeb from the intent that
 * createPointWindow started. It then checks the URL the WebView loaded, and checks that both the
 * close link and a back press report onClose 3 and finish the screen.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class PointWindowTest extends Harness {

    private PointWindowWeb open(int server) {
        init();
        Zena2d.getInstance().setServer(server);
        Zena2d.getInstance().createPointWindow();
        Intent intent = nextStarted();
        return Robolectric.buildActivity(PointWindowWeb.class, intent).setup().get();
    }

    @Test
    public void loadsTheEthPageAndClosesOnTheCloseLink() {
        PointWindowWeb screen = open(Zena2d.STAGE_SERVER);
        ShadowWebView web = shadowOf(find(screen.getWindow().getDecorView(), WebView.class));
        // The expected URL joins the stage ETH page with the Base64 ad ID, platform 1, the SDK
        // version and the Android release.
        String resource = Base64.encodeToString(playServices.id.getBytes(), Base64.NO_WRAP);
        // a WebView drops the line break that Base64.DEFAULT ends the resource with
        assertEquals(Config.STAGE_WEB_ETH + "?resource=" + resource + "&platform=1&version=SDK1.0.4&os=Android"
                + Build.VERSION.RELEASE, web.getLastLoadedUrl().replace("\n", ""));

        WebView view = find(screen.getWindow().getDecorView(), WebView.class);
        web.getWebViewClient().shouldOverrideUrlLoading(view, "http://close/");
        assertTrue(events.contains("onClose 3 "));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesIt() {
        PointWindowWeb screen = open(Zena2d.PRODUCT_SERVER);
        screen.onBackPressed();
        assertTrue(events.contains("onClose 3 "));
        assertTrue(screen.isFinishing());
    }
}
