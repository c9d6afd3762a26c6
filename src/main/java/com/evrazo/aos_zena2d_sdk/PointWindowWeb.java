/*
 * Full-screen activity that shows the eth web page in a WebView held in a static field, so a
 * loaded page survives the activity being recreated. onCreate registers the activity with Zena2d,
 * then either re-attaches the existing WebView or shows a loading text and loads a new page built
 * from the intent's resource extra. Links stay inside the WebView and new-window requests go to
 * Zena2d.openUrl. Back or the close URL drops the WebView and tells the main listener.
 */
package com.evrazo.aos_zena2d_sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PointWindowWeb extends Activity {

    private RelativeLayout rootLayout;
    private TextView textView;
    @SuppressLint("StaticFieldLeak")
    private static WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Zena2d.getInstance().setSubActivity(this);

        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(rootLayout, layoutParams);

        // The launching intent must carry extras holding a resource string; getExtras() returns
        // null when there are none.
        String resource = getIntent().getExtras().getString("resource");
        createView(resource);
    }


    private void createView(String resource) {

        // Re-adding works because onDestroy detached the WebView from the old layout; a view that
        // still has a parent can't be added again.
        if (webView != null) {
            rootLayout.addView(webView);
        }
        else {
            String resourceStr = "?resource=" + resource;
            String deviceStr = "&os=Android" + Build.VERSION.RELEASE;
            setTextView();
            // For example, resource abc on Android 13 gives the eth web path followed by
            // ?resource=abc&platform=1&version=SDK1.0.4&os=Android13.
            setWebView(Config.getEthWebPath() + resourceStr + "&platform=1&version=SDK1.0.4" + deviceStr);
        }
    }


    private void setTextView() {
        textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        rootLayout.addView(textView);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textView.setLayoutParams(layoutParams);

        if (webView == null) textView.setText(getString(R.string.loading));
    }


    private void setWebView(String url) {
        webView = new WebView(this);
        rootLayout.addView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClientClass());
        webView.setWebViewClient(new WebViewClientClass());

        webView.loadUrl(url);
    }


    // Keeps navigation inside the WebView; the close URL ends the activity
    final private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL keeps all navigation in this WebView. The close URL
            // goes through the sub activity's onBackPressed, so the same cleanup runs as for the
            // back key.
            if (Config.WEB_CLOSE.equals(url))
                Zena2d.getInstance().getSubActivity().onBackPressed();
            else
                view.loadUrl(url);

            return true;
        }
    }

    private class WebChromeClientClass extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Because multiple windows are enabled, links that ask for a new window land here. The
            // hit-test extra holds the link URL, which goes to Zena2d.openUrl instead of a new
            // WebView.
            String url = view.getHitTestResult().getExtra();
            boolean result;
            if (url != null) {
                Zena2d.getInstance().openUrl(url);
                result = true;
            }
            else
                result = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);

            return result;
        }
    }

    @Override
    public void onBackPressed() {

        if (textView != null)
            textView.setText("");
        rootLayout.removeView(webView);
        // Clearing the static field makes the next opening load a fresh page.
        webView = null;
        ListenerManager.getInstance().getMainListener().onClose(Zena2d.POINT, "");

        Zena2d.getInstance().setSubIntent(null);
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the activity ends without back, the WebView stays in the static field and is only
        // detached, so the next onCreate can re-add it.
        Zena2d.getInstance().setSubActivity(null);

        if (webView != null)
            rootLayout.removeView(webView);

    }


}
