/*
 * Decides which top-level navigations stay inside the WebView: http or https links to the base
 * URL's host (matched without regard to case), plus about, data, blob and javascript URLs. Any
 * other main-frame URL, including other hosts and intent links, goes to MainActivity.openExternal
 * and is cancelled in the WebView by returning true.
 */
package app.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lat.rakion.play.MainActivity;

public final class ExternalLinkWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public ExternalLinkWebViewClient(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Subframe loads such as embedded content are never intercepted.
        if (!request.isForMainFrame()) {
            return false;
        }
        Uri uri = request.getUrl();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        boolean keepInside = ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                && uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(activity.baseUrl.getHost());
        if (keepInside
                || scheme.equals("about") || scheme.equals("data") || scheme.equals("blob")
                || scheme.equals("javascript")) {
            return false;
        }
        activity.openExternal(uri);
        return true;
    }
}
