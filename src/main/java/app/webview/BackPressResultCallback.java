/*
 * Receives the result of the back-press script that MainActivity runs in the page.
 * evaluateJavascript delivers a JSON-encoded value, so the string "true" means the page consumed
 * the press. Anything else, including "false" when the page's handler is missing or throws, asks
 * the user whether to exit, unless another dialog is already showing.
 */
package app.webview;

import android.app.AlertDialog;
import android.webkit.ValueCallback;

import lat.rakion.play.MainActivity;
import lat.rakion.play.R;

public final class BackPressResultCallback implements ValueCallback<String> {

    public final MainActivity activity;

    public BackPressResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String result) {
        // The page handled the back press itself
        if ("true".equals(result)) {
            return;
        }
        AlertDialog alertDialog = activity.dialog;
        if (alertDialog == null || !alertDialog.isShowing()) {
            activity.dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setMessage(R.string.exit_question).setPositiveButton(R.string.exit_yes, new FinishOnClickListener(activity, 1)).setNegativeButton(R.string.exit_no, null).create();
            activity.dialog.show();
        }
    }
}
