/*
 * Checks what MainActivity loads at start: the main page and two footer buttons when online, and
 * the packaged offline page when not. It also covers how Back, the retry bridge call and
 * main-frame load errors move between the two, plus the manifest entries the launchers need.
 */
package tv.tellazo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndOfflineTest {
    private static final String MAIN_PAGE = "https://webapp.example/tv/1?gz_dev=phone";
    private static final String OFFLINE_PAGE = "file:///android_asset/offline.html";

    @Test
    public void startLoadsTheVersionedMainPageWithTheFooter() {
        AppHost app = AppHost.start(true);
        assertEquals(MAIN_PAGE, app.lastUrl());
        assertEquals("Menu", app.footer(0).getText().toString());
        assertEquals("Stop and exit", app.footer(1).getText().toString());
        PackageManager pm = app.activity.getPackageManager();
        // Both the normal and the leanback launcher intents resolve to MainActivity, and the
        // application declares the icon, TV banner and theme.
        assertEquals(MainActivity.class.getName(), pm.getLaunchIntentForPackage("tv.tellazo.com").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), pm.getLeanbackLaunchIntentForPackage("tv.tellazo.com").getComponent().getClassName());
        ApplicationInfo info = app.activity.getApplicationInfo();
        assertEquals(R.mipmap.ic_launcher, info.icon);
        assertEquals(R.drawable.tv_banner, info.banner);
        assertEquals(R.style.Theme_Web2App, info.theme);
    }

    @Test
    public void offlineStartShowsTheOfflinePageAndBackOrRetryLoadTheMainPageOnceOnline() throws Exception {
        AppHost app = AppHost.start(false);
        assertEquals(OFFLINE_PAGE, app.lastUrl());
        // Back on the offline page retries, but without a network the offline page is loaded
        // again.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Back retries and stays offline without a network", OFFLINE_PAGE, app.lastUrl());

        AppHost.setNetwork(true);
        // With the network validated, the retry bridge call loads the main page.
        app.bridge("retry");
        assertEquals(MAIN_PAGE, app.lastUrl());

        // A minimal WebResourceRequest: isForMainFrame answers true and every other method answers
        // null, which is enough for the client's error path here.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? Boolean.TRUE : null);
        // A main-frame load error switches to the offline page even while online; the error
        // argument is null.
        shadowOf(app.webView).getWebViewClient().onReceivedError(app.webView, mainFrame, null);
        assertEquals(OFFLINE_PAGE, app.lastUrl());
        // This time Back on the offline page finds the network and returns to the main page.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MAIN_PAGE, app.lastUrl());
    }

    @Test
    public void offlinePageButtonsCallTheBridgeAndExitFinishesTheApp() throws Exception {
        AppHost app = AppHost.start(false);
        // The offline page is read from the APK's assets, and exitApp is then called directly as
        // its button would.
        String page = new String(app.activity.getAssets().open("offline.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("AndroidTV.retry()") && page.contains("AndroidTV.exitApp()"));
        app.bridge("exitApp");
        assertTrue(app.activity.isFinishing());
    }
}
