package lat.rakion.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch().get();
        Launcher.awaitCheck(activity);
    }

    private String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    // Job 1
    @Test
    public void launchLoadsTheStartPageOnceTheCheckAnswersEvenWhenTheSiteIsUnreachable() {
        assertEquals("https://game.portal.example/", loaded());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" RakionLAT-Android/1.0.2"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }
}
