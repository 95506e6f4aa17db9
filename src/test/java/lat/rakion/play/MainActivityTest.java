/*
 * Tests each job of MainActivity in Robolectric against a loopback HTTP server. Before every test,
 * Launcher.launch starts the app and waits for the startup check. Then activity.baseUrl is pointed
 * at the server, and each later check answers with the code and body that check() stores. The
 * helpers drive dialogs, link routing, back presses and outside opens through Robolectric shadows,
 * and read results back from the activity's public fields. The reply fields are written on the
 * test thread and read on the server's thread, and lastRequest goes the other way.
 */
package lat.rakion.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import app.webview.VersionCheckTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server handler runs on the HttpServer's own thread, not the test
     * thread.
     */
    private volatile HttpExchange lastRequest;
    private volatile int replyCode;
    private volatile String replyBody;

    @Before
    public void launchAndServeChecksFromLoopback() throws Exception {
        // The launch and its first check finish here against the default site, before the loopback
        // server exists, so only later checks reach it.
        controller = Launcher.launch();
        activity = controller.get();
        Launcher.awaitCheck(activity);
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastRequest = exchange;
            // replyBody is stored by check() before each request; the handler only echoes the
            // stored code and body.
            byte[] body = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // base ends in "/", and tests compare loaded() with it exactly, or with base plus a path
        // such as "app/".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity.baseUrl = Uri.parse(base);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs VersionCheckTask on the test thread, so the request completes before idle(). Idling the
     * main looper then runs queued main-thread work, such as a dialog or a page load, before the
     * test asserts.
     */
    private void check(int code, String body) {
        replyCode = code;
        replyBody = body;
        new VersionCheckTask(activity, false).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performClick alone fires the listener; idle() lets whatever it queues on the main looper run
     * too.
     */
    private void click(int which) {
        activity.dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Holds the rule for every outside open: a VIEW intent with exactly this data, the BROWSABLE
     * category and NEW_TASK set.
     */
    private static void assertOpenedOutside(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * The proxy answers getUrl with the parsed URL and every other method with mainFrame.
     * isForMainFrame therefore returns it, and the client must call only getUrl and boolean
     * getters. The result is true when the client takes the link, and false when the WebView loads
     * it.
     */
    private boolean route(String url, boolean mainFrame) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(activity.webView, request);
    }

    /**
     * onBackPressed asks the page through evaluateJavascript; the callback is then fed the page's
     * answer: "true" means the page handled back, while "false" or null leads to the exit
     * question.
     */
    private void pressBack(String pageAnswer) {
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    // Job 1
    @Test
    public void launchLoadsTheStartPageOnceTheCheckAnswersEvenWhenTheSiteIsUnreachable() {
        // The startup check aimed at the real site, unreachable in tests, still ends in the start
        // page.
        assertEquals("https://game.portal.example/", loaded());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" RakionLAT-Android/1.0.2"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    // Job 2
    @Test
    public void versionCheckAsksTheSiteWithoutCacheAndLoadsThePage() {
        // Clearing urlLoaded makes the check load base again; otherwise loaded() would keep the
        // start page.
        activity.urlLoaded = false;
        long before = System.currentTimeMillis();
        check(200, "{\"android\":{\"min\":\"1.0.0\",\"latest\":\"1.0.2\"}}");
        assertEquals("/app/version.json", lastRequest.getRequestURI().getPath());
        // The query is "t=<millis>", so it must lie between the time before the check and now.
        long t = Long.parseLong(lastRequest.getRequestURI().getQuery().replace("t=", ""));
        assertTrue(t >= before && t <= System.currentTimeMillis());
        assertEquals("RakionLAT-Android/1.0.2 android", lastRequest.getRequestHeaders().getFirst("User-Agent"));
        assertEquals("no-cache", lastRequest.getRequestHeaders().getFirst("Cache-Control"));
        assertEquals(base, loaded());
        assertNull(activity.dialog);
    }

    @Test
    public void failedOrEmptyChecksStillLoadThePage() {
        // One reply fails with 500 despite a blocking min; the other has no android entry. Neither
        // blocks, and about:test shows that the page really reloads.
        for (String[] reply : new String[][] {{"500", "{\"android\":{\"min\":\"9\"}}"}, {"200", "{\"ios\":{\"min\":\"9\"}}"}}) {
            activity.urlLoaded = false;
            activity.webView.loadUrl("about:test");
            check(Integer.parseInt(reply[0]), reply[1]);
            assertEquals(reply[1], base, loaded());
            assertFalse(activity.updateBlocked);
        }
    }

    // Job 3
    @Test
    public void aVersionBelowTheMinimumBlocksTheApp() {
        // min 2.0 is above the app's 1.0.2, so the page is blanked and an uncancellable dialog
        // names the current 1.0.2 and latest 2.1.
        check(200, "{\"android\":{\"min\":\"2.0\",\"latest\":\"2.1\"}}");
        AlertDialog dialog = activity.dialog;
        assertEquals("about:blank", loaded());
        assertTrue(activity.updateBlocked);
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.2"));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.1"));
        // Without a url field the download goes to base + "app/", and the block dialog stays up.
        click(DialogInterface.BUTTON_POSITIVE);
        assertOpenedOutside(base + "app/", started());
        assertTrue(dialog.isShowing());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aResultArrivingAfterARotationIsDropped() {
        // recreate builds a new activity; the field still holds the old one, whose late result
        // must change nothing.
        controller.recreate();
        check(200, "{\"android\":{\"min\":\"2.0\"}}");
        assertFalse(activity.updateBlocked);
        assertNull(activity.dialog);
    }

    @Test
    public void aBlockWithoutLatestNamesTheMinimumOpensItsUrlAndRechecksOnEveryResume() {
        // Without latest the message names min 2.0. The url field replaces the default download
        // address.
        check(200, "{\"android\":{\"min\":\"2.0\",\"url\":\"https://store.example/app\"}}");
        assertTrue(shadowOf(activity.dialog).getMessage().toString().contains("2.0"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertOpenedOutside("https://store.example/app", started());
        // One second ago is within two minutes, yet a blocked app checks again on resume.
        long recent = System.currentTimeMillis() - 1000;
        activity.lastCheckTime = recent;
        controller.pause().resume();
        assertTrue(activity.lastCheckTime > recent);
    }

    // Job 4
    @Test
    public void aNewerVersionShowsANoticeWhoseDownloadOpensTheUrl() {
        // latest 1.1.0 is newer while min 1.0.0 is met, so a dismissible notice appears instead of
        // a block.
        check(200, "{\"android\":{\"min\":\"1.0.0\",\"latest\":\"1.1.0\",\"url\":\"https://store.example/app\"}}");
        AlertDialog dialog = activity.dialog;
        assertTrue(dialog.isShowing());
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1.0"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertOpenedOutside("https://store.example/app", started());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theNoticeClosesOnLaterAndShowsOncePerActivity() {
        // A second identical answer keeps the same dialog instance and does not show it again
        // after Later.
        check(200, "{\"android\":{\"latest\":\"1.1.0\"}}");
        AlertDialog dialog = activity.dialog;
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        check(200, "{\"android\":{\"latest\":\"1.1.0\"}}");
        assertSame(dialog, activity.dialog);
        assertFalse(dialog.isShowing());
    }

    // Job 5
    @Test
    public void linksToTheSiteStayAndOthersGoOutside() {
        // Same host stays in the WebView (false); another host is opened outside (true).
        assertFalse(route(base + "play", true));
        assertTrue(route("https://other.example/page", true));
        assertOpenedOutside("https://other.example/page", started());
    }

    @Test
    public void linkRoutingKeepsHostCaseSubframesAndInlineSchemesInside() {
        activity.baseUrl = Uri.parse("https://game.portal.example/");
        // Host matching ignores case. Subframes stay inside whatever their host, and so do the
        // about, data, blob and javascript schemes.
        assertFalse(route("https://GAME.Portal.example/x", true));
        assertFalse(route("https://other.example/frame", false));
        for (String url : new String[] {"about:blank", "data:text/html,x", "blob:https://game.portal.example/1", "javascript:void(0)"}) {
            assertFalse(url, route(url, true));
        }
        // An intent: link is parsed, and its inner scheme, zxing, is what gets started.
        assertTrue(route("intent://scan#Intent;scheme=zxing;end", true));
        assertEquals("zxing", started().getScheme());
        // getNextStartedActivity consumes each intent, so exactly one was started.
        assertNull(started());
    }

    // Job 6
    @Test
    public void intentLinksOpenOutsideWithoutComponentSelectorOrGrants() {
        // The link asks for an explicit component, launch flags and a SEND selector; the started
        // intent must carry none of these.
        activity.openExternal(Uri.parse("intent://scan#Intent;scheme=zxing;component=com.other/.Evil;"
                + "launchFlags=0x3;SEL;action=android.intent.action.SEND;end"));
        Intent intent = started();
        assertNull(intent.getComponent());
        assertNull(intent.getSelector());
        // Checks that no URI-grant bit from launchFlags survives.
        assertEquals(0, intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openingOutsideDoesNothingWithoutAHandlerOrForABadIntentLink() {
        // checkActivities(true) makes starts with no resolving activity fail. openExternal must
        // absorb that failure, and also a link that does not parse as an intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.openExternal(Uri.parse("https://other.example/"));
        activity.openExternal(Uri.parse("intent://x#Intent;bogus;end"));
        assertNull(started());
    }

    // Job 7
    @Test
    public void downloadsOpenOutside() {
        // Arguments are URL, user agent, content disposition, MIME type and length; only the URL
        // reaches the intent.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("https://cdn.example/patch.zip", "ua", "attachment", "application/zip", 10);
        assertOpenedOutside("https://cdn.example/patch.zip", started());
    }

    // Job 8
    @Test
    public void backAsksThePageThenAsksToExit() {
        // The page declines back, so the exit question is shown, and Yes finishes the activity.
        pressBack("false");
        AlertDialog dialog = activity.dialog;
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.exit_question), shadowOf(dialog).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backHandledByThePageOrWithADialogShowingAddsNoDialog() {
        // "true" adds no dialog. null counts as declined, and "false" while that dialog shows
        // keeps it as the only one shown.
        pressBack("true");
        assertNull(activity.dialog);
        pressBack(null);
        AlertDialog dialog = activity.dialog;
        pressBack("false");
        assertSame(dialog, activity.dialog);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backFinishesWhileBlockedOrBeforeThePageLoads() throws Exception {
        // While blocked, back finishes at once without asking the page.
        activity.updateBlocked = true;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // A fresh launch with urlLoaded cleared stands for back pressed before the page loads.
        MainActivity second = Launcher.launch().get();
        second.urlLoaded = false;
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }

    // Job 9
    @Test
    public void resumeResumesTheWebViewAndChecksAgainAfterTwoMinutes() {
        // 121 s is past the two-minute limit, so resume starts a check and moves lastCheckTime
        // forward.
        long old = System.currentTimeMillis() - 121_000;
        activity.lastCheckTime = old;
        controller.pause();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
        assertTrue(activity.lastCheckTime > old);
    }

    @Test
    public void resumeWithinTwoMinutesStartsNoCheck() {
        // 90 s is within the limit, so lastCheckTime stays exactly as set.
        long recent = System.currentTimeMillis() - 90_000;
        activity.lastCheckTime = recent;
        controller.pause().resume();
        assertEquals(recent, activity.lastCheckTime);
    }

    // Job 10
    @Test
    public void savedHistoryComesBackWithoutReloading() {
        // The pushed entry goes into the saved Bundle. The restored activity must keep it as its
        // loaded page even after a check answers.
        shadowOf(activity.webView).pushEntryToHistory(base + "level/2");
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = restored.get();
        // The restored instance starts with its default baseUrl, so the loopback address is set
        // again before checking.
        activity.baseUrl = Uri.parse(base);
        check(200, "{}");
        assertEquals(base + "level/2", loaded());
    }

    // Job 11
    @Test
    public void closingDismissesTheDialogAndDestroysTheWebView() {
        pressBack("false");
        AlertDialog dialog = activity.dialog;
        // Destroy must dismiss the exit question and destroy the WebView.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
    }

    // Job 12
    @Test
    public void compareVersionComparesSegmentsNumericallyReadingMissingEmptyAndSuffixedOnes() {
        assertEquals(-1, MainActivity.compareVersion("1.0.10"));
        assertEquals(1, MainActivity.compareVersion("1.0.1"));
        assertEquals(0, MainActivity.compareVersion("1.0.2"));
        assertEquals(0, MainActivity.compareVersion("1.0.2.0"));
        assertEquals(1, MainActivity.compareVersion("1.0"));
        assertEquals(-1, MainActivity.compareVersion("2-beta"));
        assertEquals(0, MainActivity.compareVersion("1..2"));
    }
}
