/*
 * Android 11+ half of MainActivity.hideSystemUi: lays the window out behind the system bars and
 * lets hidden bars come back only briefly when the user swipes from an edge.
 */
package app.webview;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowUiHelper {

    public static void prepareWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void applyBarsBehavior(WindowInsetsController insetsController) {
        insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
