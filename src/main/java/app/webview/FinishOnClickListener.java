/*
 * Dialog button handler that closes the activity. UpdateDialogTask uses it for the exit button of
 * the update block, and BackPressResultCallback uses it to confirm exit; the kind value picks a
 * case, and each case calls finish().
 */
package app.webview;

import android.content.DialogInterface;

import lat.rakion.play.MainActivity;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public FinishOnClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            default:
                activity.finish();
                return;
        }
    }
}
