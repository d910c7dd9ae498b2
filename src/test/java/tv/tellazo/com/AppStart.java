package tv.tellazo.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import appstore.AppStoreStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=AppStart`. With the
 * app-store stand-in offering a newer version, it starts MainActivity with a validated network and
 * prints what the viewer would see and what the app store received. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Path folder = Files.createTempDirectory("appstore");
        AppHost.apk(folder.resolve("tellazo-2.apk"), "tv.tellazo.com", 2);
        Files.writeString(folder.resolve("changelog.txt"), "Faster start\nNew settings menu\n");
        Files.writeString(folder.resolve("version.json"), "{\"versionCode\": 2, \"versionName\": \"2.0\","
                + " \"apkUrl\": \"https://updates.example/appstore/tellazo-2.apk\","
                + " \"changelogUrl\": \"https://updates.example/appstore/changelog.txt\"}");
        try (AppStoreStandIn store = new AppStoreStandIn(folder)) {
            AppHost app = AppHost.start(true);
            System.out.println("Main page: " + app.lastUrl());
            System.out.println("Footer: [" + app.footer(0).getText() + "] [" + app.footer(1).getText() + "]");
            AppHost.await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Update dialog: " + shadowOf(dialog).getTitle()
                    + "\n  " + shadowOf(dialog).getMessage().toString().replace("\n", "\n  ")
                    + "\n  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            AppHost.idleFor(Duration.ofMillis(1500));
            AppHost.await("the install report", () -> !store.reports.isEmpty());
            System.out.println("Install report received by the app store: " + store.reports.get(0));
        }
    }
}
