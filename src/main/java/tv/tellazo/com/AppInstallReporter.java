/*
 * Sends one install report per install to a fixed server. reportOnce checks a private preferences
 * flag on the calling thread. If the flag is unset, it starts a named background thread that
 * builds a JSON body with the package name, version code and version name and POSTs it. The flag
 * is set only after the server accepts the report. That flag is both the gate and the only state
 * kept between calls.
 */
package tv.tellazo.com;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reports this install once to the app-store server, next to the version.json that
 * AppUpdateChecker reads. Only an HTTP 200 marks it as reported; a failure is tried again at the
 * next start.
 */
final class AppInstallReporter {
    private static final String TAG = "AppInstallReporter";
    private static final String REPORT_URL = "https://updates.example/appstore/install";
    private static final String PREFS = "gz_install_report";
    private static final String KEY_REPORTED = "install_reported";

    private AppInstallReporter() {}

    /**
     * Returns at once because the network work runs on its own thread, so this may be called from
     * the UI thread; a null activity does nothing.
     */
    static void reportOnce(Activity activity) {
        if (activity == null) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_REPORTED, false)) return;
        // The background thread keeps only the application context, not the Activity.
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // On Android 9 (API 28) and later the version code comes from getLongVersionCode,
                // and from the int field before that; for a build with version code 1 both give 1.
                JSONObject report = new JSONObject()
                    .put("packageName", info.packageName)
                    .put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? info.getLongVersionCode() : info.versionCode)
                    .put("versionName", info.versionName);
                HttpURLConnection connection = (HttpURLConnection) new URL(REPORT_URL).openConnection();
                // Connect and read timeouts are 8000 ms each; a timeout throws, lands in the catch
                // below and leaves the flag unset.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(report.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any code other than exactly 200, other 2xx codes included, is thrown as an
                // IllegalStateException, so it takes the same path as a network error.
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code != 200) {
                    throw new IllegalStateException("HTTP " + code);
                }
                // Only once this is written do later calls return before starting a thread.
                prefs.edit().putBoolean(KEY_REPORTED, true).apply();
                Log.d(TAG, "Installatie gemeld");
            } catch (Exception e) {
                // Failures are only logged; with the flag still false, the next reportOnce call
                // sends again.
                Log.w(TAG, "Installatiemelding mislukt: " + e.getMessage());
            }
        }, "gz-install-report").start();
    }
}
