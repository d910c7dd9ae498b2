/*
 * Drives MainActivity's settings menu, screen dim timer, stop-and-exit paths and remote-control
 * focus through AppHost. The tests check the stored preferences, the overlay, the window
 * attributes and the scripts sent to the page. Each test starts a fresh activity. The gz_tv_prefs
 * values are read straight from the application to check what MainActivity wrote, and some tests
 * write values there before start to set the starting state.
 */
package tv.tellazo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuDimExitNavigationTest {
    /**
     * This is the preferences file the assertions show MainActivity storing its settings in.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gz_tv_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void menuChoicesApplyPersistAndCancelRestoresTheSnapshot() {
        AppHost app = AppHost.start(true);
        app.footer(0).requestFocus();
        // DPAD_CENTER on the focused Menu button opens the menu the way the remote does.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(app.text("Version 1.0"));
        app.click("10 min");
        app.click("Strong");
        app.click("4K");
        app.click("5 columns");
        // Choosing 4K with 5 columns sends a script that sets zoom 0.5 and the --tv-cols variable
        // to 5 on the page's root element.
        assertTrue(app.scripts().contains(
                "(function(){var z=0.5;var cols=5;var r=document.documentElement;r.style.zoom=String(z);"
                        + "r.style.setProperty('--app-zoom',String(z));r.style.setProperty('--tv-cols',String(cols));})();"));
        // Each choice is stored as soon as it is clicked: 10 minutes, strength 2 for Strong,
        // resolution 3 for 4K and 5 columns.
        assertEquals(10, prefs().getInt("screen_dim_minutes", -1));
        assertEquals(2, prefs().getInt("screen_dim_strength", -1));
        assertEquals(3, prefs().getInt("app_resolution", -1));
        assertEquals(5, prefs().getInt("stream_columns", -1));
        // The chosen entry of each group carries a trailing check mark.
        for (String chosen : new String[]{"10 min ✓", "Strong ✓", "4K ✓", "5 columns ✓"}) {
            assertNotNull(chosen, app.text(chosen));
        }

        // onKeyDown returns true for Back, so it is consumed while the menu is open.
        assertTrue(app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNotNull("Back leaves the menu open", app.text("Cancel"));
        app.click("Cancel");
        assertNull(app.text("Cancel"));
        assertFalse(app.activity.isFinishing());
        // Cancel writes back the values from when the menu opened: dim off as 0, strength 1,
        // resolution 1 and 4 columns.
        assertEquals(0, prefs().getInt("screen_dim_minutes", -1));
        assertEquals(1, prefs().getInt("screen_dim_strength", -1));
        assertEquals(1, prefs().getInt("app_resolution", -1));
        assertEquals(4, prefs().getInt("stream_columns", -1));
    }

    @Test
    public void closeKeepsChoicesAndOutOfRangeStoredValuesFallBackToDefaults() {
        AppHost app = AppHost.start(true);
        // Close keeps 4K and ends that menu session, so Cancel in the next session restores that
        // session's starting values, 4K among them.
        app.footer(0).performClick();
        app.click("4K");
        app.click("Close");
        app.footer(0).performClick();
        app.click("Cancel");
        assertEquals("Cancel after Close restores nothing", 3, prefs().getInt("app_resolution", -1));

        // Strength 4, resolution -1 and 6 columns lie outside what the menu offers; commit writes
        // them synchronously before the next start reads them.
        prefs().edit().putInt("screen_dim_strength", 4).putInt("app_resolution", -1)
                .putInt("stream_columns", 6).commit();
        AppHost restarted = AppHost.start(true);
        restarted.footer(0).performClick();
        // Each out-of-range value shows as its default: Normal, 1080p and 4 columns, and Off for
        // the dim time, which was never set here.
        for (String chosen : new String[]{"Off ✓", "Normal ✓", "1080p ✓", "4 columns ✓"}) {
            assertNotNull(chosen, restarted.text(chosen));
        }
    }

    @Test
    public void screenDimsAfterTheTimeoutUndimsOnActivityAndPausesWhileTheMenuIsOpen() {
        prefs().edit().putInt("screen_dim_minutes", 5).putInt("screen_dim_strength", 0).commit();
        AppHost app = AppHost.start(true);
        AppHost.idleFor(Duration.ofMinutes(5));
        // With strength 0 the overlay is translucent black with alpha 0x88, window brightness
        // drops to 0.18 and the footer stays visible.
        assertEquals(View.VISIBLE, app.dimOverlay.getVisibility());
        assertEquals(0x88000000, ((ColorDrawable) app.dimOverlay.getBackground()).getColor());
        assertEquals(0.18f, app.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(View.VISIBLE, app.footer.getVisibility());

        // Any key counts as activity: the overlay goes and the brightness override returns to
        // none.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.GONE, app.dimOverlay.getVisibility());
        assertEquals(BRIGHTNESS_OVERRIDE_NONE, app.activity.getWindow().getAttributes().screenBrightness, 0f);
        // Four minutes after the key the overlay is still gone, and one more minute dims again, so
        // the 5-minute timer restarts at each key.
        AppHost.idleFor(Duration.ofMinutes(4));
        assertEquals("the timer restarted at the key", View.GONE, app.dimOverlay.getVisibility());
        AppHost.idleFor(Duration.ofMinutes(1));
        assertEquals(View.VISIBLE, app.dimOverlay.getVisibility());

        // A click on the overlay undims it, and an open menu keeps the dim off for as long as it
        // stays open, here past 30 minutes.
        app.dimOverlay.performClick();
        app.footer(0).performClick();
        AppHost.idleFor(Duration.ofMinutes(30));
        assertEquals("the open menu holds the dim off", View.GONE, app.dimOverlay.getVisibility());
        // After Close the 5-minute timer runs again, and Black dims to opaque black.
        app.click("Black");
        app.click("Close");
        AppHost.idleFor(Duration.ofMinutes(5));
        assertEquals(0xFF000000, ((ColorDrawable) app.dimOverlay.getBackground()).getColor());
        assertEquals("black hides the footer", View.GONE, app.footer.getVisibility());
    }

    @Test
    public void stopAndExitUndimsStopsAudioAndFinishesFromEachTrigger() throws Exception {
        // Strength 3 dims with the footer hidden, so each run starts from that state.
        prefs().edit().putInt("screen_dim_minutes", 5).putInt("screen_dim_strength", 3).commit();
        // Runs the same checks for three triggers: a click on Stop and exit, DPAD_CENTER on that
        // button, and exitApp from the page.
        for (int trigger = 0; trigger < 3; trigger++) {
            AppHost app = AppHost.start(true);
            // The page is loaded on the web app's origin, since the navigation test shows bridge
            // calls from other origins are ignored.
            app.onPageFinished("https://webapp.example/tv/1");
            app.bridge("playStream", "http://localhost:9/stream.mp3", "Radio", "Artist");
            AppHost.idleFor(Duration.ofMinutes(5));
            assertEquals(View.GONE, app.footer.getVisibility());
            // Clearing the script list means the tvStopPlayback check below sees only scripts sent
            // by the exit.
            app.scripts().clear();
            if (trigger == 0) {
                app.footer(1).performClick();
            } else if (trigger == 1) {
                // The dim hid the footer, so it is made visible before its button can take focus.
                app.footer.setVisibility(View.VISIBLE);
                app.footer(1).requestFocus();
                app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            } else {
                app.bridge("exitApp");
            }
            // Every trigger ends in the same state: the activity finishing, the screen undimmed,
            // the footer shown, brightness released, the page told to stop, the player emptied and
            // keep-screen-on cleared.
            assertTrue(app.activity.isFinishing());
            assertEquals(View.GONE, app.dimOverlay.getVisibility());
            assertEquals(View.VISIBLE, app.footer.getVisibility());
            assertEquals(BRIGHTNESS_OVERRIDE_NONE, app.activity.getWindow().getAttributes().screenBrightness, 0f);
            assertTrue(app.scripts().stream().anyMatch(s -> s.contains("window.tvStopPlayback()")));
            assertNull(((ExoPlayer) app.field("exoPlayer")).getCurrentMediaItem());
            assertEquals(0, app.activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        }
    }

    @Test
    public void tvNavigationInjectsTheScriptMovesFooterFocusAndIgnoresOtherOrigins() throws Exception {
        AppHost app = AppHost.start(true);
        // A finished load on the web app's origin injects the navigation script, marked by
        // window.__tvNavInstalled.
        app.onPageFinished("https://webapp.example/tv/1");
        assertTrue(app.scripts().stream().anyMatch(s -> s.contains("window.__tvNavInstalled=true")));

        // focusExitButton moves native focus to Stop and exit; left and right then move between
        // the two footer buttons.
        app.bridge("focusExitButton");
        assertTrue(app.footer(1).isFocused());
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(app.footer(0).isFocused());
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(app.footer(1).isFocused());
        // Up from the footer hands focus back to the page by calling tvFocusBottomRowCard.
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(app.scripts().get(app.scripts().size() - 1).contains("window.tvFocusBottomRowCard()"));

        // After a load on another origin, bridge calls are ignored: focus stays on Menu, the
        // activity keeps running and no script is sent.
        app.webView.loadUrl("https://elsewhere.example/");
        app.onPageFinished("https://elsewhere.example/");
        app.footer(0).requestFocus();
        int before = app.scripts().size();
        app.bridge("focusExitButton");
        app.bridge("exitApp");
        assertTrue(app.footer(0).isFocused());
        assertFalse(app.activity.isFinishing());
        assertEquals(before, app.scripts().size());
    }
}
