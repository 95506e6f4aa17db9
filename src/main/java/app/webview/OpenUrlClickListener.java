/*
 * View-level click handler that opens the stored URL outside the app through
 * MainActivity.openExternal; because it is attached directly to the positive button, tapping it
 * leaves the blocking update dialog open.
 */
package app.webview;

import android.net.Uri;
import android.view.View;

import lat.rakion.play.MainActivity;

public final class OpenUrlClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final String url;

    public OpenUrlClickListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        activity.openExternal(Uri.parse(url));
    }
}
