/*
 * Runs MainActivity's launch update check and install report against an AppStoreStandIn serving a
 * fresh temporary folder in each test. offer writes the version.json the check reads, and
 * AppHost.apk builds the APKs it downloads. The tests then read the resulting dialog, toast,
 * started intents and log. Robolectric's shadows keep the latest dialog and toast across several
 * app starts within one test, so the helpers compare against the earlier one or reset it first.
 */
package tv.tellazo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import appstore.AppStoreStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndInstallReportTest {
    private static final String STORE = "https://updates.example/appstore/";
    private Path folder;
    private AppStoreStandIn store;

    @Before
    public void serveFolder() throws Exception {
        folder = Files.createTempDirectory("appstore");
        store = new AppStoreStandIn(folder);
    }

    @After
    public void stopServing() {
        store.close();
    }

    /**
     * versionName is always the code plus .0, so offering 2 shows Version 2.0 (2); an empty string
     * means no APK or no changelog URL.
     */
    private void offer(int versionCode, String apkUrl, String changelogUrl, String changelog) throws Exception {
        Files.writeString(folder.resolve("version.json"), new JSONObject().put("versionCode", versionCode)
                .put("versionName", versionCode + ".0").put("apkUrl", apkUrl)
                .put("changelogUrl", changelogUrl).put("changelog", changelog).toString());
    }

    /**
     * The check counts as done once AppUpdateChecker logs a message starting with Geen update.
     */
    private static boolean checked() {
        return ShadowLog.getLogsForTag("AppUpdateChecker").stream().anyMatch(l -> l.msg.startsWith("Geen update"));
    }

    /** Starts the app and waits for the update dialog the launch check shows. */
    private static AppHost startAndAwaitDialog() throws Exception {
        // Taken before start, so a dialog left from an earlier start in the same test does not end
        // the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppHost app = AppHost.start(true);
        AppHost.await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return app;
    }

    private static void updateNow() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static String message() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newerVersionShowsTheDialogAndUpdateNowInstallsOnceInstallsAreAllowed() throws Exception {
        AppHost.apk(folder.resolve("tellazo-2.apk"), "tv.tellazo.com", 2);
        Files.writeString(folder.resolve("changelog.txt"), "Faster start\nNew menu\n");
        // Both changelogUrl and an inline changelog are set; the expected message uses the fetched
        // file without its trailing newline, not the inline text.
        offer(2, STORE + "tellazo-2.apk", STORE + "changelog.txt", "inline");
        // Installs are not yet allowed, so Update now must first send the viewer to the settings
        // page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        AppHost app = startAndAwaitDialog();
        MainActivity activity = app.activity;
        assertEquals("Version 2.0 (2) is available.\n\nWhat is new:\nFaster start\nNew menu", message());

        updateNow();
        assertEquals("Allow this app to install updates, then come back to go on.", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent is for this package only.
        assertEquals("package:tv.tellazo.com", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning from settings is played by pause and resume, after which the download and
        // install go on without another click.
        activity.onPause();
        activity.onResume();
        AppHost.await("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK goes to the installer as a content URI of the app's FileProvider with read
        // permission granted, not as a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("tv.tellazo.com.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The download is kept under files/updates; more than 1024 bytes shows an actual APK was
        // written there.
        assertTrue(new File(activity.getFilesDir(), "updates/example-tv-update.apk").length() > 1024);
        // Before the installer starts, the page is told to stop playback.
        assertTrue("prepared: page audio stopped", app.scripts().stream().anyMatch(s -> s.contains("tvStopPlayback")));
    }

    @Test
    public void checkShowsNothingForNoUpdateAndRefusesBadDownloads() throws Exception {
        // Offering the installed version 1 gives no dialog, and version 2 with no APK URL gives
        // none either.
        offer(1, STORE + "same.apk", "", "");
        AppHost.start(true);
        AppHost.await("the check", UpdateAndInstallReportTest::checked);
        offer(2, "", "", "");
        // Clearing the log makes the second wait need a fresh check message rather than the first
        // start's.
        ShadowLog.clear();
        AppHost.start(true);
        AppHost.await("the check", UpdateAndInstallReportTest::checked);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An APK for another package and one the server lacks each end in their own toast.
        AppHost.apk(folder.resolve("other.apk"), "tv.other.app", 2);
        assertEquals("The downloaded file is not an update for this app.", refusal("other.apk"));
        assertEquals("The update failed. Please try again later.", refusal("missing.apk"));
    }

    // Robolectric keeps the first APK it parsed at a path, so each parse of the download runs in a test of its own.
    @Test
    public void updateRefusesAnApkThatIsNotNewer() throws Exception {
        // Built as version 1 but offered as version 2, so only the downloaded file shows it is not
        // newer.
        AppHost.apk(folder.resolve("same.apk"), "tv.tellazo.com", 1);
        assertEquals("Version 1 is not newer than the installed version 1.", refusal("same.apk"));
    }

    /** Offers this APK with an inline changelog, answers "update now" and returns the toast shown. */
    private String refusal(String apk) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // With no changelog URL, the inline changelog is shown.
        offer(2, STORE + apk, "", "- fixes");
        MainActivity activity = startAndAwaitDialog().activity;
        assertEquals("the inline changelog", "Version 2.0 (2) is available.\n\nWhat is new:\n- fixes", message());
        // Reset so the wait below needs a toast from this update.
        ShadowToast.reset();
        updateNow();
        AppHost.await("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // A refused download starts no installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void installIsReportedOnceAndAFailedReportIsSentAgainAtTheNextStart() throws Exception {
        // With the server closed the first report fails; the wait needs only some log line under
        // AppInstallReporter.
        store.close();
        AppHost.start(true);
        // Each start here is followed by 1500 ms of fake time on the main looper before the report
        // is awaited.
        AppHost.idleFor(java.time.Duration.ofMillis(1500));
        AppHost.await("the failed report", () -> !ShadowLog.getLogsForTag("AppInstallReporter").isEmpty());

        // A new server on the same folder, which @After closes; the flag is still unset, so this
        // start reports again and sets it on HTTP 200.
        store = new AppStoreStandIn(folder);
        AppHost.start(true);
        AppHost.idleFor(java.time.Duration.ofMillis(1500));
        AppHost.await("the report", () -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("gz_install_report", Context.MODE_PRIVATE).getBoolean("install_reported", false));
        JSONObject report = new JSONObject(store.reports.get(0));
        assertEquals("tv.tellazo.com", report.getString("packageName"));
        // The report carries the test build's own package, version code 1 and version name 1.0.
        assertEquals(1, report.getInt("versionCode"));
        assertEquals("1.0", report.getString("versionName"));

        // With the flag set, reportOnce returns before starting a thread, so the server still
        // holds one report.
        AppHost.start(true);
        AppHost.idleFor(java.time.Duration.ofMillis(1500));
        assertEquals("a later start sends none", 1, store.reports.size());
    }
}
