/*
 * Sends every download the WebView starts to MainActivity.openExternal as a view intent on its
 * URL, so another app handles the file; the user agent, headers, type and size are not used.
 */
package app.webview;

import android.net.Uri;
import android.webkit.DownloadListener;

import lat.rakion.play.MainActivity;

public final class DownloadStartListener implements DownloadListener {

    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        activity.openExternal(Uri.parse(url));
    }
}
