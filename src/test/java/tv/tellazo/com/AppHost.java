package tv.tellazo.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts MainActivity the way Android does and plays the web page's part through its bridge. */
final class AppHost {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        webView = findWebView();
    }

    static AppHost start(boolean online) {
        setNetwork(online);
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
    }

    static void setNetwork(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private WebView findWebView() {
        android.view.ViewGroup root = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        return (WebView) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Calls a method of the "AndroidTV" interface as the page does, then runs the UI thread. */
    void bridge(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidTV");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }

    Button footer(int index) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup)
                activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof android.widget.LinearLayout) {
                return (Button) ((android.widget.LinearLayout) root.getChildAt(i)).getChildAt(index);
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
