/*
 * Runs on the main thread after a version check and applies its JSON result to the activity. When
 * the installed version is below the server's minimum, it blanks the WebView and shows a dialog
 * that cannot be dismissed. Otherwise it loads the start page once and may show a one-time update
 * notice. It reads and writes the activity's shared dialog slot and its urlLoaded, updateBlocked
 * and noticeShown flags, so it must run on the UI thread; VersionCheckTask ensures this by posting
 * it to the main handler.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;

import lat.rakion.play.MainActivity;
import lat.rakion.play.R;

import org.json.JSONObject;

public final class UpdateDialogTask implements Runnable {

    public final MainActivity activity;

    public final JSONObject versionInfo;

    public UpdateDialogTask(MainActivity activity, JSONObject versionInfo, boolean forced) {
        this.activity = activity;
        this.versionInfo = versionInfo;
    }

    @Override
    public final void run() {
        // The network result can arrive after the activity has started finishing or was destroyed,
        // for example by a rotation, and showing a dialog then would fail, so the task does nothing.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // A null object comes from a failed or non-200 check and leaves all three values empty,
        // which skips the block and the notice and just loads the page.
        String required = versionInfo == null ? "" : versionInfo.optString("min", "");
        String latest = versionInfo == null ? "" : versionInfo.optString("latest", "");
        String url = versionInfo == null ? "" : versionInfo.optString("url", "");
        if (url.isEmpty()) {
            // Without a url from the server, the download link is the base URL with path /app/ and
            // no query.
            url = activity.baseUrl.buildUpon().path("/app/").clearQuery().build().toString();
        }
        // Installed version is below the minimum: block the app until it is updated
        if (!required.isEmpty() && MainActivity.compareVersion(required) < 0) {
            // The message names latest as the target when it is given, otherwise the minimum; for
            // example, min 1.1 and latest 1.3 asks for 1.3.
            if (!latest.isEmpty()) {
                required = latest;
            }
            activity.updateBlocked = true;
            activity.urlLoaded = false;
            activity.webView.stopLoading();
            // Clearing urlLoaded and showing about:blank keeps the site hidden while blocked, and
            // onBackPressed falls back to default behavior on these same flags.
            activity.webView.loadUrl("about:blank");
            if (activity.dialog != null && activity.dialog.isShowing()) {
                activity.dialog.dismiss();
            }
            activity.dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.upd_block_title).setMessage(activity.getString(R.string.upd_block_msg, "1.0.2", required)).setCancelable(false).setPositiveButton(R.string.upd_download, null).setNegativeButton(R.string.upd_exit, new FinishOnClickListener(activity, 0)).create();
            activity.dialog.show();
            // The handler is set on the button after show() because getButton only returns it
            // then, and replacing the button's listener keeps the dialog open when Download is
            // tapped.
            activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OpenUrlClickListener(activity, url));
            return;
        }
        if (activity.updateBlocked) {
            return;
        }
        // Loads the start page only once: the first load waits for this check, and a page restored
        // from saved state already counts as loaded.
        if (!activity.urlLoaded && !activity.updateBlocked) {
            activity.urlLoaded = true;
            activity.webView.loadUrl(activity.baseUrl.toString());
        }
        // Optional update notice, shown once
        if (activity.noticeShown || latest.isEmpty() || MainActivity.compareVersion(latest) >= 0) {
            return;
        }
        // The flag is set before the dialog check, so if another dialog occupies the shared slot
        // the notice is skipped and will not appear later in this activity.
        activity.noticeShown = true;
        if (activity.dialog == null || !activity.dialog.isShowing()) {
            activity.dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.upd_notice_title).setMessage(activity.getString(R.string.upd_notice_msg, latest)).setPositiveButton(R.string.upd_download, new OpenUrlDialogListener(activity, url)).setNegativeButton(R.string.upd_later, null).create();
            activity.dialog.show();
        }
    }
}
