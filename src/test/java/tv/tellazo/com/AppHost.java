/*
 * Wraps one MainActivity run under Robolectric for the tests. start sets the shadow network state
 * and drives the activity through setup. The constructor picks the WebView, dim overlay and footer
 * out of the content root by child position, and the other methods act as the page, the remote and
 * the WebView would. Helpers that touch the UI end by running the main looper, so posted work has
 * happened before a test asserts. RecordingWebView is the shadow that collects evaluated scripts,
 * which scripts() reads back.
 */
package tv.tellazo.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity the way Android does and plays the web page's part through its bridge. */
final class AppHost {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final FrameLayout root;
    final WebView webView;
    final View dimOverlay;
    final LinearLayout footer;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // Relies on MainActivity placing one FrameLayout under the content view whose children
        // are, in order, the WebView, the dim overlay and the footer; any other order makes these
        // casts throw ClassCastException.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        dimOverlay = root.getChildAt(1);
        footer = (LinearLayout) root.getChildAt(2);
    }

    /**
     * The network is set before setup because setup already runs create, start, postCreate, resume
     * and visible, so the activity sees this state from its first moment.
     */
    static AppHost start(boolean online) {
        setNetwork(online);
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
    }

    static void setNetwork(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is a capabilities object with no capabilities at all; online adds both INTERNET
        // and VALIDATED.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // Applies to whatever network is currently active, so calling this again mid-test switches
        // the same network between online and offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Tells MainActivity the page at this URL has loaded, as the WebView does. */
    void onPageFinished(String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** Every script MainActivity has evaluated in the page, oldest first. */
    List<String> scripts() {
        // The cast needs RecordingWebView to be the active WebView shadow; the list returned is
        // the shadow's own, so clearing it drops earlier scripts.
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /** Calls a method of the "AndroidTV" interface as the page does, then runs the UI thread. */
    void bridge(String name, Object... args) throws Exception {
        // Looks up the object the activity registered under AndroidTV and calls it directly,
        // without any JavaScript.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidTV");
        // Invokes every declared method with this name, with the same arguments; an overload the
        // arguments do not fit throws IllegalArgumentException, and a name with no match does
        // nothing.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Lets reflection call the method even when the bridge's class is not public.
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Runs whatever the call posted to the main looper, so callers can assert right away.
        idle();
    }

    Button footer(int index) {
        return (Button) footer.getChildAt(index);
    }

    /** The shown view whose text is exactly this, or null. */
    TextView text(String text) {
        return find(root, text);
    }

    private static TextView find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, styled text included; the
        // match is exact, so a label with a trailing check mark needs the mark in the search text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order and returns the first match.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void click(String text) {
        // Throws NullPointerException when no view has this text, which fails the test at the
        // click.
        text(text).performClick();
    }

    /** Sends a key press through the window, as the remote does. */
    void key(int keyCode) {
        // Activity.dispatchKeyEvent counts each event as user interaction and offers it to the
        // focused view before the activity's onKeyDown.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    Object field(String name) throws Exception {
        // Reads a private MainActivity field by name; a wrong name throws NoSuchFieldException,
        // and the value is whatever the field holds at that moment, null included.
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    /** Builds a real APK of the app's resources with aapt, under this package and version. */
    static void apk(Path file, String packageName, int versionCode) throws Exception {
        Path manifest = Files.createTempDirectory("apk").resolve("AndroidManifest.xml");
        // The manifest holds only the package and versionCode, and aapt compiles the app's
        // resources around it, so the app's update code can read both from the result.
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"/>");
        // Needs aapt on the PATH and the framework resource APK at that fixed path; -f overwrites
        // an existing output, and inheritIO shows aapt's messages in the test output.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.toString()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /** Runs the UI thread until the app's background work makes the condition true. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times with 25 ms sleeps, about 10 seconds in all, and runs the main
        // looper after each sleep so results posted by background threads get delivered.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // The condition is checked once more after the loop, so a final idle that made it true
        // still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    static void idle() {
        // Runs only the tasks due at the current fake time; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        // Moves the main looper's clock ahead and runs every task due within that span, so tests
        // can reach timeouts of minutes without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** ShadowWebView that keeps every evaluated script; robolectric.properties installs it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records the script first, then hands the call to ShadowWebView so its default
            // handling still happens.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
