/*
 * Dialog button handler that passes the stored URL to MainActivity.openExternal for the optional
 * update notice; as usual for AlertDialog buttons, the dialog closes after the click.
 */
package app.webview;

import android.content.DialogInterface;
import android.net.Uri;

import lat.rakion.play.MainActivity;

public final class OpenUrlDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String url;

    public OpenUrlDialogListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.openExternal(Uri.parse(url));
    }
}
