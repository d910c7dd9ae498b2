/*
 * Checks a remote JSON manifest for a newer build of this app and, if the user accepts, downloads
 * the package into app-private storage, validates it and hands it to the system installer.
 * checkOnLaunch fetches the manifest and changelog on a background thread, then posts a dialog to
 * the UI thread whose positive button calls startUpdate. When install permission is required and
 * missing, startUpdate saves the package URL in shared preferences and opens the settings screen,
 * and onActivityResume resumes from that URL once permission is granted. Download and validation
 * run on a worker thread, while dialogs, toasts and the installer launch go back through
 * runOnUiThread.
 */
package tv.tellazo.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

final class AppUpdateChecker {
    private static final String TAG = "AppUpdateChecker";
    private static final String VERSION_URL = "https://updates.example/appstore/version.json";
    /**
     * Preferences file and key for the package URL that waits for install permission; startUpdate
     * writes it, and onActivityResume reads and clears it.
     */
    private static final String PREFS = "gz_updates";
    private static final String KEY_PENDING_APK_URL = "pending_apk_url";

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private AppUpdateChecker() {}

    /**
     * Returns at once and does all network work on a named background thread, so it can be called
     * from the UI thread without blocking it.
     */
    static void checkOnLaunch(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        new Thread(() -> {
            try {
                JSONObject info = fetchVersionJson();
                // Missing fields become 0 or empty strings; an empty apkUrl alone is enough to
                // skip the update below.
                int remote = info.optInt("versionCode", 0);
                String name = info.optString("versionName", "");
                String apkUrl = info.optString("apkUrl", "");
                int local = currentVersionCode(activity);
                // Only a strictly higher remote code offers an update: remote 42 against local 42
                // logs and returns, while 43 against 42 continues.
                if (remote <= local || apkUrl.isEmpty()) {
                    Log.d(TAG, "Geen update (lokaal=" + local + ", remote=" + remote + ")");
                    return;
                }
                // The changelog is fetched here, still on the worker thread, because network calls
                // are not allowed on the main thread.
                String changelog = resolveChangelog(info);
                activity.runOnUiThread(() -> {
                    // The activity may have finished while the network calls ran, in which case no
                    // dialog is shown.
                    if (activity.isFinishing()) return;
                    showUpdateDialog(activity, remote, name, apkUrl, changelog);
                });
            } catch (Exception e) {
                Log.w(TAG, "Update-check mislukt: " + e.getMessage());
            }
        }, "gz-update-check").start();
    }

    /**
     * Meant for the activity's resume: after the user returns from the install-permission settings
     * screen, this restarts a deferred update.
     */
    static void onActivityResume(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        String pending = prefs(activity).getString(KEY_PENDING_APK_URL, null);
        if (pending == null || pending.isEmpty()) return;
        // While permission is still denied, the pending URL is kept so a later resume can try
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            return;
        }
        // The key is removed before starting, so a second resume cannot start the same download
        // again.
        prefs(activity).edit().remove(KEY_PENDING_APK_URL).apply();
        startUpdate(activity, pending);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int currentVersionCode(Activity activity) throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        // From API 28 the code is read through getLongVersionCode; older releases expose only the
        // int field. A missing own package throws NameNotFoundException to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) pm.getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        }
        return pm.getPackageInfo(activity.getPackageName(), 0).versionCode;
    }

    private static JSONObject fetchVersionJson() throws Exception {
        // A timestamp query parameter makes each request URL distinct, so HTTP caches cannot
        // return a stale manifest.
        String url = VERSION_URL + "?t=" + System.currentTimeMillis();
        String body = fetchUtf8Text(url, "application/json");
        return new JSONObject(body);
    }

    /**
     * Prefers text fetched from changelogUrl and falls back to the inline "changelog" field when
     * the URL is absent, the fetch fails or the body is blank; the result is trimmed and may be
     * empty.
     */
    private static String resolveChangelog(JSONObject info) {
        String changelogUrl = info.optString("changelogUrl", "").trim();
        if (!changelogUrl.isEmpty()) {
            try {
                // The cache-busting parameter joins with "&" when a query already exists:
                // "notes.txt?lang=en" becomes "notes.txt?lang=en&t=...", and "notes.txt" becomes
                // "notes.txt?t=...".
                String url = changelogUrl + (changelogUrl.contains("?") ? "&" : "?")
                    + "t=" + System.currentTimeMillis();
                String text = fetchUtf8Text(url, "text/plain");
                if (text != null && !text.trim().isEmpty()) return text.trim();
            } catch (Exception e) {
                Log.w(TAG, "Changelog niet gelezen: " + e.getMessage());
            }
        }
        String inline = info.optString("changelog", "");
        return inline != null ? inline.trim() : "";
    }

    /**
     * Sends a request with 8-second connect and read timeouts and returns the body decoded as
     * UTF-8; any status other than 200, including 204 or 304, throws IllegalStateException.
     */
    private static String fetchUtf8Text(String urlString, String accept) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        if (accept != null && !accept.isEmpty()) {
            connection.setRequestProperty("Accept", accept);
        }
        connection.connect();
        int code = connection.getResponseCode();
        if (code != 200) {
            connection.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        StringBuilder body = new StringBuilder();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are rejoined with '\n' and no trailing newline, so "\r\n" endings become
                // "\n" and a final newline is dropped.
                if (body.length() > 0) body.append('\n');
                body.append(line);
            }
        } finally {
            connection.disconnect();
        }
        return body.toString();
    }

    private static void showUpdateDialog(
        Activity activity,
        int remoteVersionCode,
        String remoteVersionName,
        String apkUrl,
        String changelog
    ) {
        String message = activity.getString(
            R.string.update_available_message,
            remoteVersionName,
            remoteVersionCode);
        // A non-blank changelog goes below a heading, separated from the version text by a blank
        // line.
        if (changelog != null && !changelog.trim().isEmpty()) {
            message = message + "\n\n"
                + activity.getString(R.string.update_changelog_heading)
                + "\n" + changelog.trim();
        }
        new AlertDialog.Builder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(message)
            .setPositiveButton(R.string.update_now, (dialog, which) -> startUpdate(activity, apkUrl))
            .setNegativeButton(R.string.update_later, null)
            .show();
    }

    /**
     * Must run on the UI thread, since it shows toasts and a dialog directly.
     */
    private static void startUpdate(Activity activity, String apkUrl) {
        // On API 26 and above, installing needs a per-app unknown-sources grant from the user;
        // without it, the URL is saved and this package's settings page is opened, and the flow
        // continues in onActivityResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            prefs(activity).edit().putString(KEY_PENDING_APK_URL, apkUrl).apply();
            Toast.makeText(activity, R.string.update_allow_install, Toast.LENGTH_LONG).show();
            Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            return;
        }

        // Only when the host is MainActivity is this hook called, before the progress dialog
        // appears; other activities skip it.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).prepareForUpdateInstall();
        }

        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(R.string.update_preparing_title);
        progress.setMessage(activity.getString(R.string.update_preparing_message));
        progress.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it mid-download; each exit path of the worker
        // dismisses it.
        progress.setCancelable(false);
        progress.show();

        new Thread(() -> {
            File apk = null;
            try {
                apk = downloadApk(activity, apkUrl);
                String err = validateApkForUpdate(activity, apk);
                if (err != null) {
                    activity.runOnUiThread(() -> {
                        progress.dismiss();
                        Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                // apk is reassigned inside the try and so is not effectively final; this copy lets
                // the lambda capture it.
                File apkFile = apk;
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    // The dialog is dismissed before the finishing check, so it is closed even
                    // when the activity is going away.
                    if (activity.isFinishing()) return;
                    try {
                        launchInstallerIntent(activity, apkFile);
                    } catch (Exception launchErr) {
                        Log.e(TAG, "Installer openen mislukt", launchErr);
                        Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Update mislukt", e);
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
                });
                // After an exception, any partly written file is deleted.
                if (apk != null && apk.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                }
            }
        }, "gz-update").start();
    }

    /**
     * Downloads to a fixed file under files/updates, with longer timeouts than the manifest fetch
     * (15 s connect, 2 min read) for a large file, and follows redirects explicitly.
     */
    private static File downloadApk(Activity activity, String apkUrl) throws Exception {
        File updatesDir = new File(activity.getFilesDir(), "updates");
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            throw new IllegalStateException("Kan update-map niet maken");
        }

        File apk = new File(updatesDir, "example-tv-update.apk");
        if (apk.exists()) apk.delete();

        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(120000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
        connection.connect();
        int code = connection.getResponseCode();
        if (code != 200) {
            connection.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }

        // Holds Content-Length, or -1 when the server omits it; it is used after the download to
        // detect truncation.
        long expected = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(apk)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            connection.disconnect();
        }

        // Files under 1024 bytes are rejected as not a real package; then, if the server gave a
        // length, it must match exactly, so 4,990,000 bytes written against 5,000,000 expected
        // throws "incomplete".
        if (apk.length() < 1024) {
            //noinspection ResultOfMethodCallIgnored
            apk.delete();
            throw new IllegalStateException("APK te klein");
        }
        if (expected > 0 && apk.length() != expected) {
            //noinspection ResultOfMethodCallIgnored
            apk.delete();
            throw new IllegalStateException("APK incompleet");
        }
        return apk;
    }

    /**
     * Returns null when the archive may be installed, otherwise a user-facing message; it requires
     * the archive to parse, to carry this app's package name and to have a strictly higher version
     * code.
     */
    private static String validateApkForUpdate(Activity activity, File apk) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)) {
            return activity.getString(R.string.update_bad_apk);
        }
        long apkVersion = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            ? archive.getLongVersionCode()
            : archive.versionCode;
        // If the installed version cannot be read, the failure is logged, the version check is
        // skipped and the package counts as valid.
        try {
            long installed = currentVersionCode(activity);
            // Same rule as the manifest check: archive 42 against installed 42 returns
            // update_version_blocked filled with both numbers.
            if (apkVersion <= installed) {
                return activity.getString(
                    R.string.update_version_blocked,
                    apkVersion,
                    installed);
            }
        } catch (Exception e) {
            Log.w(TAG, "versionCode check: " + e.getMessage());
        }
        return null;
    }

    /**
     * Exposes the file through FileProvider with authority "<package>.fileprovider", which must
     * match a provider declared for this app; other apps reject plain file URIs from API 24 on.
     */
    private static void launchInstallerIntent(Activity activity, File apk) {
        Uri fileUri = FileProvider.getUriForFile(
            activity,
            activity.getPackageName() + ".fileprovider",
            apk);

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(fileUri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ClipData carries the same URI, so the read-grant flag also travels with the clip, not
        // only with the data field.
        install.setClipData(ClipData.newRawUri("", fileUri));

        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> handlers = pm.queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
        // Each activity that resolves the intent gets an explicit read grant, so whichever
        // installer the user picks can open the file.
        for (ResolveInfo ri : handlers) {
            if (ri.activityInfo != null) {
                activity.grantUriPermission(
                    ri.activityInfo.packageName,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // Common system installer packages also get grants in case the query missed them;
        // grantUriPermission fails for an absent package, and each failure is caught so the loop
        // continues.
        for (String pkg : new String[]{
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.google.android.permissioncontroller"
        }) {
            try {
                activity.grantUriPermission(pkg, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
                // Package not present on this device
            }
        }

        // Throws when no activity handles the intent; the caller catches this and shows
        // update_failed.
        activity.startActivity(install);
    }
}
