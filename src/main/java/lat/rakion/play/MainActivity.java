/*
 * Hosts the game site in a full-screen WebView and gates it behind a server version check.
 * onCreate configures the WebView and starts VersionCheckTask on a new thread. The resulting
 * UpdateDialogTask then loads the page, blocks the app or shows an update notice, sharing the
 * dialog and flag fields below. onResume repeats the check, links leaving the site and downloads
 * go through openExternal, and the back button first asks the page whether it handled the press.
 */
package lat.rakion.play;

import app.webview.WindowUiHelper;
import app.webview.BackPressResultCallback;
import app.webview.DownloadStartListener;
import app.webview.ExternalLinkWebViewClient;
import app.webview.VersionCheckTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URISyntaxException;

public class MainActivity extends Activity {
    public static final int placeholder = 0;

    public WebView webView;
    public Uri baseUrl;
    /**
     * The dialog currently shown. Each dialog-showing path checks or replaces it so dialogs do not
     * stack, and onDestroy dismisses it.
     */
    public AlertDialog dialog;
    /**
     * Main-thread handler that background version checks post their results to.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Start time of the last version check in milliseconds, which onResume uses to space checks
     * apart.
     */
    public long lastCheckTime;
    /**
     * True once the start page is loaded or restored, and cleared while blocked.
     */
    public boolean urlLoaded;
    /**
     * Set when the installed version is below the server minimum; it stops page loading, sends
     * back presses to default handling and forces a re-check on every resume.
     */
    public boolean updateBlocked;
    /**
     * Limits the optional update notice to one attempt per activity instance.
     */
    public boolean noticeShown;

    // Compares the installed version with the given one: -1 if older, 1 if newer, 0 if equal
    public static int compareVersion(String other) {
        // Segments are compared numerically from left to right; for example, against 1.1 the first
        // segments are equal, then 0 < 1 gives -1. Missing segments count as 0, so 1.0.2 equals
        // 1.0.2.0.
        String[] currentParts = "1.0.2".split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(currentParts.length, otherParts.length); i++) {
            int currentNum;
            int otherNum;
            if (i < currentParts.length) {
                String s = currentParts[i];
                // Everything from the first non-digit onward is dropped, so 2-beta reads as 2, and
                // an empty or non-numeric segment fails parsing and counts as 0.
                try { currentNum = Integer.parseInt(s.replaceAll("[^0-9].*$", "")); } catch (Exception ignored) { currentNum = 0; }
            } else {
                currentNum = 0;
            }
            if (i < otherParts.length) {
                String s = otherParts[i];
                try { otherNum = Integer.parseInt(s.replaceAll("[^0-9].*$", "")); } catch (Exception ignored) { otherNum = 0; }
            } else {
                otherNum = 0;
            }
            if (currentNum != otherNum) return currentNum < otherNum ? -1 : 1;
        }
        return 0;
    }

    // Immersive mode
    public final void hideSystemUi() {
        // Called from onCreate, onResume and every focus gain, so the bars are hidden again after
        // anything brings them back.
        Window window = getWindow();
        // Android 11 and later use the insets controller, while older versions fall back to the
        // legacy flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowUiHelper.prepareWindow(window);
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                WindowUiHelper.applyBarsBehavior(insetsController);
            }
        } else {
            // Legacy immersive UI flags
            View decorView = window.getDecorView();
            int immersiveFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(immersiveFlags);
        }
    }

    /**
     * Opens a URI in another app, and silently does nothing when no app can handle it or an
     * intent: URI cannot be parsed.
     */
    public final void openExternal(Uri uri) {
        try {
            Intent intent;
            if ("intent".equals(uri.getScheme())) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Clearing the component and selector leaves resolution to action, data and
                // categories, and removing the grant flags means the launched app receives no URI
                // permissions from this one.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            // BROWSABLE limits matches to activities that accept links from a browser, and
            // NEW_TASK starts them in their own task.
            intent.addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException ignored) {}
    }

    @Override public final void onBackPressed() {
        // While blocked or before the page loads, back uses the default behavior, which finishes
        // the activity.
        if (updateBlocked || !urlLoaded) { super.onBackPressed(); return; }
        // Let the page handle the back press first
        webView.evaluateJavascript("(function(){try{return !!(window.__rwBack&&window.__rwBack());}catch(e){return false;}})()",
                new BackPressResultCallback(this));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host check for links, the version URL and the fallback download link all derive from
        // this base.
        baseUrl = Uri.parse("https://game.portal.example/");
        // Hardware acceleration & keep screen on
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize WebView
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        setContentView(webView);

        // Hide System Bars
        hideSystemUi();

        // --- WebView Configuration ---

        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Blocks file system access from the WebView.
        settings.setAllowFileAccess(false);
        // The app token is appended to the default agent, matching the agent VersionCheckTask
        // sends.
        settings.setUserAgentString(settings.getUserAgentString() + " RakionLAT-Android/1.0.2");

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, separately from the global switch above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new ExternalLinkWebViewClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));

        if (savedInstanceState != null) {
            // Restores saved history after recreation; urlLoaded then reflects whether a page came
            // back, so UpdateDialogTask does not reload over it.
            webView.restoreState(savedInstanceState);
            urlLoaded = webView.getUrl() != null;
        }

        lastCheckTime = System.currentTimeMillis();
        // The first page load waits for this check, because UpdateDialogTask loads the base URL
        // only after the result arrives.
        new Thread(new VersionCheckTask(this, true)).start();
    }

    @Override public final void onDestroy() {
        // Dismissing the dialog first avoids a leaked-window error when the activity goes away
        // with a dialog open.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        webView.destroy();
        super.onDestroy();
    }

    @Override public final void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        hideSystemUi();
        webView.onResume();
        // Re-checks on every resume while blocked, otherwise only after more than 120 s; for
        // example, resuming 90 s after the last check starts none.
        if (updateBlocked || System.currentTimeMillis() - lastCheckTime > 120_000L) {
            lastCheckTime = System.currentTimeMillis();
            new Thread(new VersionCheckTask(this, false)).start();
        }
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, hides the bars again.
        if (hasFocus) hideSystemUi();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history into the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }
}
