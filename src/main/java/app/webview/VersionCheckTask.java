/*
 * Fetches version.json from the site's /app/ path on a background thread and hands its android
 * object to UpdateDialogTask on the main thread. A failed check, whether a non-200 reply or an
 * exception, still posts the task with null, so the start page loads even when the server cannot
 * be reached.
 */
package app.webview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lat.rakion.play.MainActivity;

import org.json.JSONObject;

public final class VersionCheckTask implements Runnable {

    public final MainActivity activity;
    public final boolean forced;

    public VersionCheckTask(MainActivity activity, boolean forced) {
        this.activity = activity;
        this.forced = forced;
    }

    @Override
    public final void run() {
        JSONObject versionJson = null;
        HttpURLConnection conn = null;
        try {
            // The t parameter set to the current time, together with disabled caches and the
            // no-cache header, keeps an intermediate cache from serving an old file.
            conn = (HttpURLConnection) new URL(
                activity.baseUrl.buildUpon().path("/app/version.json").clearQuery()
                    .appendQueryParameter("t", String.valueOf(System.currentTimeMillis()))
                    .build().toString())
                .openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent",
                "RakionLAT-Android/" + "1.0.2" + " android");
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Reading stops once 64 KiB have been collected
                while ((n = in.read(buf)) > 0 && baos.size() < 65536) {
                    baos.write(buf, 0, n);
                }
                in.close();
                // A reply without an android object yields null, which is handled like a failed
                // check.
                versionJson = new JSONObject(baos.toString("UTF-8")).optJSONObject("android");
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        activity.handler.post(new UpdateDialogTask(activity, versionJson, forced));
    }
}
