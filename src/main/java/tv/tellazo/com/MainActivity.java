/*
 * Hosts a full-screen WebView app on TV and phone, with native footer buttons, a settings menu, a
 * screen-dim timer and a Media3 ExoPlayer that plays streams for the page. The page drives
 * playback through the JavaScript bridge registered as AndroidTV. The activity talks back by
 * evaluating JavaScript: VU levels, zoom, column count and focus moves. Settings live in private
 * SharedPreferences; onCreate reads them once, the menu's setters write them, and Cancel restores
 * a snapshot taken when the menu opens. A non-null menuOverlay marks the menu as open, which
 * suspends dimming and changes key handling. While playback is wanted, the screen, Wi-Fi and CPU
 * are kept awake.
 */
package tv.tellazo.com;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public class MainActivity extends Activity {
    private static final String TAG = "TellazoTV";
    /**
     * Name of the private SharedPreferences file that holds the four settings keyed below; every
     * read and write goes through it.
     */
    private static final String PREFS = "gz_tv_prefs";
    private static final String PREF_DIM_MINUTES = "screen_dim_minutes";
    private static final String PREF_DIM_STRENGTH = "screen_dim_strength";
    private static final String PREF_APP_RESOLUTION = "app_resolution";
    private static final String PREF_STREAM_COLUMNS = "stream_columns";
    /**
     * The strength codes run 0 to 3 without gaps, so each range check in this class is a
     * comparison with LIGHT and BLACK.
     */
    private static final int DIM_STRENGTH_LIGHT = 0;
    private static final int DIM_STRENGTH_NORMAL = 1;
    private static final int DIM_STRENGTH_STRONG = 2;
    private static final int DIM_STRENGTH_BLACK = 3;
    /**
     * The resolution codes run 0 to 3 in the same way; resolutionZoom maps them to a page zoom,
     * and larger codes mean a smaller zoom.
     */
    private static final int RES_STANDARD = 0;
    private static final int RES_1080 = 1;
    private static final int RES_2K = 2;
    private static final int RES_4K = 3;
    /**
     * Timeout choices shown in the menu, in minutes; 0 is the Off choice and makes
     * scheduleScreenDim post nothing.
     */
    private static final int[] DIM_OPTIONS_MINUTES = {0, 5, 10, 15, 30};
    private static final int[] DIM_STRENGTH_OPTIONS = {
            DIM_STRENGTH_LIGHT, DIM_STRENGTH_NORMAL, DIM_STRENGTH_STRONG, DIM_STRENGTH_BLACK
    };
    private static final int[] RESOLUTION_OPTIONS = {RES_STANDARD, RES_1080, RES_2K, RES_4K};
    /**
     * Column choices; they match the 3 to 5 range that onCreate and setStreamColumns enforce, so
     * an out-of-range stored value falls back to COLUMNS_DEFAULT.
     */
    private static final int[] COLUMN_OPTIONS = {3, 4, 5};
    private static final int COLUMNS_DEFAULT = 4;
    // Moves D-pad focus from the bottom card row to the native exit button and back.
    private static final String TV_NAV_SCRIPT =
            "(function(){"
                    + "if(window.__tvNavInstalled)return;"
                    + "window.__tvNavInstalled=true;"
                    + "function cardBelow(el){"
                    + "if(typeof window.tvCardBelow==='function')return window.tvCardBelow(el);"
                    + "var r=el.getBoundingClientRect(),cx=r.left+r.width/2,best=null,bs=1e9;"
                    + "document.querySelectorAll('.tv-card').forEach(function(c){"
                    + "if(c===el)return;"
                    + "var p=c.getBoundingClientRect();"
                    + "if(p.top<r.bottom-4)return;"
                    + "var s=Math.abs(p.top-r.bottom)*100+Math.abs(p.left+p.width/2-cx);"
                    + "if(s<bs){bs=s;best=c;}"
                    + "});"
                    + "return best;"
                    + "}"
                    + "document.addEventListener('keydown',function(e){"
                    + "var f=document.activeElement;"
                    + "if(!f)return;"
                    + "if(e.key==='ArrowDown'&&f.classList.contains('tv-card')&&!cardBelow(f)){"
                    + "e.preventDefault();"
                    + "if(window.AndroidTV&&AndroidTV.focusExitButton){AndroidTV.focusExitButton();}"
                    + "}"
                    + "if(e.key==='ArrowUp'&&f.id==='exit-btn'){"
                    + "e.preventDefault();"
                    + "if(window.tvFocusBottomRowCard){window.tvFocusBottomRowCard();}"
                    + "}"
                    + "},true);"
                    + "})();";

    private WebView webView;
    private FrameLayout rootLayout;
    /**
     * Full-screen view drawn over the WebView while dimmed; its colour and alpha come from
     * overlayColorForStrength.
     */
    private View dimOverlay;

    private Handler mainHandler;
    /**
     * A single Runnable instance, so removeCallbacks in scheduleScreenDim and cancelScreenDim can
     * find and drop the pending post.
     */
    private final Runnable dimRunnable = this::dimScreen;
    /**
     * True between dimScreen and undimScreen; key presses and touches while it is set wake the
     * screen before anything else.
     */
    private boolean screenDimmed;
    /**
     * Minutes of inactivity before dimming; 0 or any negative value turns the timer off.
     */
    private int dimTimeoutMinutes;
    private LinearLayout bottomBar;
    private Button menuButton;
    private Button exitButton;
    private GradientDrawable menuButtonBackground;
    private GradientDrawable exitButtonBackground;
    /**
     * Non-null only while the settings menu is attached to rootLayout; several methods treat it as
     * the "menu open" flag.
     */
    private View menuOverlay;
    /**
     * Kept so the same listener object can be removed when the menu is rebuilt or dismissed.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener menuFocusListener;
    /**
     * Set when the bundled offline page is showing, so BACK reloads the main page instead of
     * moving in history.
     */
    private boolean showingOfflinePage;
    private ExoPlayer exoPlayer;
    /**
     * Records that the page asked for playback; onPause, onResume and undimScreen use it to
     * restore playback and the keep-screen-on flag.
     */
    private boolean userWantsPlayback;
    private VuMeterAudioProcessor vuMeterProcessor;
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;
    private int dimStrength;
    private int appResolution;
    private int streamColumns;
    /**
     * The four menuSaved fields hold the settings as they were when openAppMenu ran;
     * cancelAndCloseAppMenu writes them back only while menuSnapshotTaken is true.
     */
    private int menuSavedDimMinutes;
    private int menuSavedDimStrength;
    private int menuSavedResolution;
    private int menuSavedColumns;
    private boolean menuSnapshotTaken;
    /**
     * Which menu row gets focus after a rebuild: 0 means the first timeout button, 1 to 4 mean the
     * selected button of the timeout, strength, resolution or columns row.
     */
    private int menuFocusKind;
    private int menuFocusValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler on the main looper; it runs the dim timer and the delayed install report, and
        // onDestroy clears all of its callbacks.
        mainHandler = new Handler(Looper.getMainLooper());

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        webView = new WebView(this);
        webView.setId(View.generateViewId());
        // Children are stacked in the order added (WebView, dim overlay, footer bar), so each
        // later one draws on top of the earlier ones.
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        dimOverlay = new View(this);
        dimOverlay.setBackgroundColor(0xCC000000);
        dimOverlay.setVisibility(View.GONE);
        // Clickable so a tap while dimmed reaches onUserActivity and is not passed to the page;
        // not focusable so D-pad focus never lands on it.
        dimOverlay.setClickable(true);
        dimOverlay.setFocusable(false);
        dimOverlay.setOnClickListener(view -> onUserActivity());
        rootLayout.addView(dimOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        bottomParams.gravity = Gravity.BOTTOM | Gravity.END;
        // Margins are in dp; on a screen with density 2.0, dp(40) gives 80 px from the right edge
        // and dp(4) gives 8 px from the bottom.
        bottomParams.setMargins(0, 0, dp(40), dp(4));
        rootLayout.addView(bottomBar, bottomParams);

        menuButton = createFooterButton(getString(R.string.menu), true);
        menuButton.setOnClickListener(view -> openAppMenu());
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        menuParams.setMargins(0, 0, dp(10), 0);
        bottomBar.addView(menuButton, menuParams);

        exitButton = createFooterButton(getString(R.string.stop_and_exit), false);
        exitButton.setOnClickListener(view -> stopAndExitApp());
        bottomBar.addView(exitButton);

        setContentView(rootLayout);
        webView.setBackgroundColor(Color.BLACK);

        // Each stored value is range-checked after reading, so a corrupt or outdated value falls
        // back to the default instead of reaching the switch statements.
        dimTimeoutMinutes = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getInt(PREF_DIM_MINUTES, 0);
        dimStrength = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getInt(PREF_DIM_STRENGTH, DIM_STRENGTH_NORMAL);
        if (dimStrength < DIM_STRENGTH_LIGHT || dimStrength > DIM_STRENGTH_BLACK) {
            dimStrength = DIM_STRENGTH_NORMAL;
        }
        appResolution = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getInt(PREF_APP_RESOLUTION, RES_1080);
        if (appResolution < RES_STANDARD || appResolution > RES_4K) {
            appResolution = RES_1080;
        }
        streamColumns = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getInt(PREF_STREAM_COLUMNS, COLUMNS_DEFAULT);
        if (streamColumns < 3 || streamColumns > 5) {
            streamColumns = COLUMNS_DEFAULT;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets page audio and video start without a tap, which a remote control cannot give.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The user agent comes from a string resource, so the page sees that agent instead of the
        // WebView's own.
        settings.setUserAgentString(getString(R.string.desktop_user_agent));

        // The object is exposed as window.AndroidTV; the injected navigation script and the page
        // call its methods.
        webView.addJavascriptInterface(new WebAppBridge(), "AndroidTV");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The offline page gets only the zoom; it is not given the in-app class, the
                // navigation script or card focus.
                if (isOfflinePage(url)) {
                    showingOfflinePage = true;
                    applyAppResolution();
                    return;
                }
                if (url.startsWith("https://webapp.example")) {
                    showingOfflinePage = false;
                    // Tags the document root with the in-app class so the page's styles can tell
                    // they run inside this shell.
                    view.evaluateJavascript("document.documentElement.classList.add('in-app');", null);
                    applyAppResolution();
                    injectTvNavigation();
                    view.requestFocus();
                    // Puts D-pad focus on the card marked as playing, or on the first card if none
                    // plays, so the remote has a starting point after each load.
                    view.evaluateJavascript(
                            "(function(){var c=document.querySelector('.tv-card.is-playing')||document.querySelector('.tv-card');if(c&&c.focus){c.focus();}})();",
                            null
                    );
                } else {
                    applyAppResolution();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images, scripts and iframes are ignored; only a failure of the page
                // itself switches to the offline page.
                if (!request.isForMainFrame()) {
                    return;
                }
                showOfflinePage();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl != null && failingUrl.startsWith(getString(R.string.web_url))) {
                    showOfflinePage();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        if (savedInstanceState != null) {
            // After recreation the WebView restores its own history, and the offline flag is
            // worked out again from the restored URL.
            webView.restoreState(savedInstanceState);
            showingOfflinePage = isOfflinePage(webView.getUrl());
        } else {
            loadMainPage();
        }

        // Posted 1.5 s after creation; removeCallbacksAndMessages in onDestroy drops it if the
        // activity is destroyed first.
        mainHandler.postDelayed(() -> AppInstallReporter.reportOnce(MainActivity.this), 1500);
        AppUpdateChecker.checkOnLaunch(this);
        scheduleScreenDim();
    }

    /**
     * Builds one of the two footer buttons; isMenu picks the width, which background field is
     * filled, and which D-pad rules the key listener applies.
     */
    private Button createFooterButton(String label, boolean isMenu) {
        Button button = new Button(this);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.CYAN);
        button.setTextSize(13);
        button.setMinHeight(dp(28));
        button.setMinimumWidth(dp(isMenu ? 88 : 120));
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setFocusable(true);
        // Not focusable in touch mode, so a tap clicks the button without leaving it focused.
        button.setFocusableInTouchMode(false);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF11354B, 0xFF0C2535}
        );
        bg.setCornerRadius(dp(8));
        if (isMenu) {
            menuButtonBackground = bg;
        } else {
            exitButtonBackground = bg;
        }
        // Draws the unfocused stroke first; the focus listener below then swaps it on each focus
        // change.
        updateFooterButtonStroke(button, bg, false);
        button.setBackground(bg);
        button.setOnFocusChangeListener((view, hasFocus) ->
                updateFooterButtonStroke(button, bg, hasFocus));
        // This listener sees keys before Activity.onKeyDown, so the footer branches there only run
        // when it returns false; only ACTION_DOWN is handled, so each press acts once.
        button.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                focusLastCardRow();
                return true;
            }
            // Exit button: LEFT moves to Menu and CENTER/ENTER exits. Any other key, including
            // RIGHT, is left to default handling.
            if (!isMenu) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && menuButton != null) {
                    menuButton.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    stopAndExitApp();
                    return true;
                }
                return false;
            }
            // Menu button: LEFT and UP both go back into the card grid, and RIGHT goes to Exit.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusLastCardRow();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && exitButton != null) {
                exitButton.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                openAppMenu();
                return true;
            }
            return false;
        });
        return button;
    }

    /**
     * Focused: a 3 dp stroke in the highlight colour. Unfocused: a 2 dp stroke in the gradient's
     * bottom colour, so the edge blends in. The drawable is then reassigned so the button shows
     * the change.
     */
    private void updateFooterButtonStroke(Button button, GradientDrawable bg, boolean focused) {
        bg.setStroke(
                dp(focused ? 3 : 2),
                focused ? 0xFFFFD24A : 0xFF0C2535
        );
        if (button != null) {
            button.setBackground(bg);
        }
    }

    /**
     * Runs the navigation script on each app-page load; its window.__tvNavInstalled guard keeps
     * the keydown handler from being added twice on the same document. Its fallback search for a
     * card below scores each card whose top is no higher than 4 px above the focused card's bottom
     * as vertical gap × 100 + horizontal centre offset. For example, a card 10 px lower and 30 px
     * to the side scores 1030, so vertical nearness dominates.
     */
    private void injectTvNavigation() {
        webView.evaluateJavascript(TV_NAV_SCRIPT, null);
    }

    /**
     * Prefers the page's own tvFocusBottomRowCard. Otherwise it finds the greatest offsetTop and
     * focuses the first card within 8 px of it: with tops 0, 300, 600 and 603, maxTop is 603 and
     * the card at 600 gets focus.
     */
    private void focusLastCardRow() {
        webView.requestFocus();
        webView.evaluateJavascript(
                "(function(){"
                        + "if(window.tvFocusBottomRowCard){window.tvFocusBottomRowCard();return;}"
                        + "var cards=document.querySelectorAll('.tv-card');"
                        + "if(!cards.length)return;"
                        + "var maxTop=cards[0].offsetTop;"
                        + "for(var i=1;i<cards.length;i++){maxTop=Math.max(maxTop,cards[i].offsetTop);}"
                        + "for(var j=0;j<cards.length;j++){"
                        + "if(Math.abs(cards[j].offsetTop-maxTop)<8){cards[j].focus();return;}"
                        + "}"
                        + "})();",
                null
        );
    }

    /**
     * Called by the VU processor; the script is posted to the WebView's thread because
     * evaluateJavascript has to run on the UI thread. The call is skipped quietly if the page has
     * no tvNativeVuUpdate.
     */
    private void sendVuLevelsToWeb(int left, int right) {
        if (webView == null) {
            return;
        }
        final String script =
                "if(typeof window.tvNativeVuUpdate==='function'){window.tvNativeVuUpdate("
                        + left + "," + right + ");}";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Creates the player once and reuses it; every later call returns at once until onDestroy
     * releases it and sets the field to null.
     */
    private void ensureExoPlayer() {
        if (exoPlayer != null) {
            return;
        }
        vuMeterProcessor = new VuMeterAudioProcessor(this::sendVuLevelsToWeb);
        // Overrides the audio sink so the VU processor sits in the sink's processor chain and sees
        // the decoded PCM on its way to the audio output.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this) {
            @Override
            protected AudioSink buildAudioSink(
                    Context context,
                    boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams
            ) {
                return new DefaultAudioSink.Builder(context)
                        .setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .setAudioProcessors(new AudioProcessor[]{vuMeterProcessor})
                        .build();
            }
        };
        exoPlayer = new ExoPlayer.Builder(this, renderersFactory).build();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        // Passing true lets the player manage audio focus itself, pausing or ducking when another
        // app takes focus.
        exoPlayer.setAudioAttributes(audioAttributes, true);
        Log.d(TAG, "ExoPlayer met PCM VU-processor gestart");
    }

    /**
     * Switches all keep-alive measures together: screen-on flag, Wi-Fi lock, CPU wake lock and the
     * playback service. A blank or null title is replaced by the default notification text.
     */
    private void setPlaybackKeepAlive(boolean active, String title) {
        if (active) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            acquireWifiLock();
            acquireCpuWakeLock();
            MediaPlaybackService.start(
                    this,
                    title != null && !title.trim().isEmpty()
                            ? title.trim()
                            : getString(R.string.notification_playing_default)
            );
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            releaseWifiLock();
            releaseCpuWakeLock();
            MediaPlaybackService.stop(this);
        }
    }

    private void acquireWifiLock() {
        // Returns early while a lock is held, so repeated play calls do not create extra locks.
        if (wifiLock != null && wifiLock.isHeld()) {
            return;
        }
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (manager == null) {
            return;
        }
        // From Android 10 the low-latency mode is used; earlier versions get the high-performance
        // mode.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        wifiLock = manager.createWifiLock(mode, "TellazoTV:Wifi");
        // Not reference-counted, so the single release in releaseWifiLock frees it however many
        // times acquire ran.
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // Cleared even when the lock was not held, so the next acquire always creates a fresh
        // lock.
        wifiLock = null;
    }

    private void acquireCpuWakeLock() {
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) {
            return;
        }
        // A partial wake lock keeps the CPU running while the screen is off; it has no timeout and
        // stays until releaseCpuWakeLock runs.
        cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TellazoTV:Cpu");
        cpuWakeLock.setReferenceCounted(false);
        cpuWakeLock.acquire();
    }

    private void releaseCpuWakeLock() {
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
        cpuWakeLock = null;
    }

    /**
     * Keeps the current media item so resumeExoPlayer can continue it. It then releases the
     * keep-alive measures and sends 0,0 so the page's meters fall to rest.
     */
    private void pauseExoPlayer() {
        userWantsPlayback = false;
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        if (vuMeterProcessor != null) {
            vuMeterProcessor.setCaptureEnabled(false);
        }
        setPlaybackKeepAlive(false, null);
        sendVuLevelsToWeb(0, 0);
    }

    private void resumeExoPlayer() {
        userWantsPlayback = true;
        if (exoPlayer != null) {
            exoPlayer.play();
        }
        if (vuMeterProcessor != null) {
            vuMeterProcessor.setCaptureEnabled(true);
        }
        // The notification title comes from the current item's metadata; if no player, item or
        // title exists, null is passed and setPlaybackKeepAlive uses the default text.
        setPlaybackKeepAlive(true, exoPlayer != null && exoPlayer.getCurrentMediaItem() != null
                && exoPlayer.getCurrentMediaItem().mediaMetadata.title != null
                ? exoPlayer.getCurrentMediaItem().mediaMetadata.title.toString() : null);
    }

    /**
     * Unlike pause, this also clears the media items, so a later resumeStream has nothing to play
     * until playStream supplies a new URL.
     */
    private void stopExoPlayer() {
        userWantsPlayback = false;
        if (vuMeterProcessor != null) {
            vuMeterProcessor.setCaptureEnabled(false);
        }
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        setPlaybackKeepAlive(false, null);
        sendVuLevelsToWeb(0, 0);
    }

    /**
     * A null or blank URL does nothing and leaves any current playback alone. Null title and
     * artist become empty strings in the metadata.
     */
    private void playExoStream(String url, String title, String artist) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        ensureExoPlayer();
        userWantsPlayback = true;
        if (vuMeterProcessor != null) {
            vuMeterProcessor.setCaptureEnabled(true);
        }
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(title != null ? title : "")
                .setArtist(artist != null ? artist : "")
                .build();
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(url.trim())
                .setMediaMetadata(metadata)
                .build();
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        exoPlayer.play();
        setPlaybackKeepAlive(true, title);
        if (webView != null) {
            // Gives focus back to the WebView, since playback starts from a tap or key on a page
            // card.
            webView.requestFocus();
        }
    }

    /**
     * Asks the page to stop its own audio through tvStopPlayback if it defines it; the try/catch
     * keeps a page error from breaking the call.
     */
    private void stopWebAudio() {
        webView.evaluateJavascript(
                "(function(){try{if(typeof window.tvStopPlayback==='function'){window.tvStopPlayback();}}catch(e){}})();",
                null
        );
    }

    private void stopAndExitApp() {
        // Releases playback and the dim state first, then finishes the activity.
        prepareForUpdateInstall();
        finish();
    }

    /**
     * AppUpdateChecker calls this before the download, so nothing keeps running under the
     * installer: the same release as stopAndExitApp, without finish().
     */
    void prepareForUpdateInstall() {
        // Cancels the dim timer before undimming, so a pending dim cannot fire after the screen is
        // restored.
        userWantsPlayback = false;
        cancelScreenDim();
        undimScreen();
        stopExoPlayer();
        stopWebAudio();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        onUserActivity();
    }

    private void onUserActivity() {
        // While the menu is open the timer stays cancelled and the screen stays bright;
        // dismissAppMenu restarts the timer.
        if (menuOverlay != null) {
            return;
        }
        if (screenDimmed) {
            undimScreen();
        }
        scheduleScreenDim();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * The value is stored as given, with no range check; any value of 0 or below simply disables
     * dimming in scheduleScreenDim.
     */
    private void setDimTimeoutMinutes(int minutes) {
        dimTimeoutMinutes = minutes;
        prefs().edit().putInt(PREF_DIM_MINUTES, minutes).apply();
        scheduleScreenDim();
    }

    private void setDimStrength(int strength) {
        // An out-of-range strength is replaced by NORMAL before saving. The new strength takes
        // effect at the next dimScreen call.
        if (strength < DIM_STRENGTH_LIGHT || strength > DIM_STRENGTH_BLACK) {
            strength = DIM_STRENGTH_NORMAL;
        }
        dimStrength = strength;
        prefs().edit().putInt(PREF_DIM_STRENGTH, strength).apply();
    }

    private void setAppResolution(int resolution) {
        // Here an out-of-range value falls back to RES_STANDARD, so it is saved with zoom 1.0.
        if (resolution < RES_STANDARD || resolution > RES_4K) {
            resolution = RES_STANDARD;
        }
        appResolution = resolution;
        prefs().edit().putInt(PREF_APP_RESOLUTION, resolution).apply();
        applyAppResolution();
    }

    private void setStreamColumns(int columns) {
        if (columns < 3 || columns > 5) {
            columns = COLUMNS_DEFAULT;
        }
        streamColumns = columns;
        prefs().edit().putInt(PREF_STREAM_COLUMNS, columns).apply();
        applyAppResolution();
    }

    /**
     * Resets any native scale on the WebView, then sets the page zoom and the CSS variables
     * --app-zoom and --tv-cols. It scales the footer bar by the same factor so the native buttons
     * shrink with the page.
     */
    private void applyAppResolution() {
        if (webView == null) {
            return;
        }
        final float zoom = resolutionZoom();
        webView.setScaleX(1f);
        webView.setScaleY(1f);
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(params);
        }
        // For RES_2K with 4 columns the script sets zoom 0.65, --app-zoom 0.65 and --tv-cols 4 on
        // the document root.
        String script = "(function(){"
                + "var z=" + zoom + ";"
                + "var cols=" + streamColumns + ";"
                + "var r=document.documentElement;"
                + "r.style.zoom=String(z);"
                + "r.style.setProperty('--app-zoom',String(z));"
                + "r.style.setProperty('--tv-cols',String(cols));"
                + "})();";
        webView.evaluateJavascript(script, null);
        if (bottomBar != null) {
            Runnable applyScale = () -> {
                if (bottomBar == null) {
                    return;
                }
                // The pivot is the bar's bottom-right corner, so scaling keeps the bar pinned to
                // the corner it is anchored to.
                bottomBar.setPivotX(bottomBar.getWidth());
                bottomBar.setPivotY(bottomBar.getHeight());
                bottomBar.setScaleX(zoom);
                bottomBar.setScaleY(zoom);
            };
            // Before the first layout the size is 0 and the pivot would be wrong, so the scaling
            // is posted until after layout.
            if (bottomBar.getWidth() > 0 && bottomBar.getHeight() > 0) {
                applyScale.run();
            } else {
                bottomBar.post(applyScale);
            }
        }
    }

    /**
     * Unknown codes and RES_STANDARD both give 1.0; RES_4K halves the page size.
     */
    private float resolutionZoom() {
        switch (appResolution) {
            case RES_1080:
                return 0.85f;
            case RES_2K:
                return 0.65f;
            case RES_4K:
                return 0.50f;
            default:
                return 1.0f;
        }
    }

    private String appResolutionLabel(int resolution) {
        switch (resolution) {
            case RES_1080:
                return getString(R.string.menu_resolution_1080);
            case RES_2K:
                return getString(R.string.menu_resolution_2k);
            case RES_4K:
                return getString(R.string.menu_resolution_4k);
            default:
                return getString(R.string.menu_resolution_standard);
        }
    }

    private String dimStrengthLabel(int strength) {
        switch (strength) {
            case DIM_STRENGTH_LIGHT:
                return getString(R.string.menu_dim_strength_light);
            case DIM_STRENGTH_STRONG:
                return getString(R.string.menu_dim_strength_strong);
            case DIM_STRENGTH_BLACK:
                return getString(R.string.menu_dim_strength_black);
            default:
                return getString(R.string.menu_dim_strength_normal);
        }
    }

    /**
     * Removes any pending dim first, so each call restarts the countdown. With 15 minutes the
     * delay is 15 × 60 × 1000 = 900000 ms, computed in long.
     */
    private void scheduleScreenDim() {
        if (mainHandler == null) {
            return;
        }
        mainHandler.removeCallbacks(dimRunnable);
        if (dimTimeoutMinutes <= 0 || menuOverlay != null) {
            return;
        }
        mainHandler.postDelayed(dimRunnable, dimTimeoutMinutes * 60L * 1000L);
    }

    private void cancelScreenDim() {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(dimRunnable);
        }
    }

    private void dimScreen() {
        // Does nothing if already dimmed or the menu is open, so repeated timer runs cannot stack.
        if (screenDimmed || menuOverlay != null) {
            return;
        }
        screenDimmed = true;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Lowers the window brightness and shows the overlay on top at the same time; for example,
        // NORMAL gives brightness 0.06 and an overlay alpha of 0xCC.
        params.screenBrightness = brightnessForStrength(dimStrength);
        getWindow().setAttributes(params);
        if (dimOverlay != null) {
            dimOverlay.setBackgroundColor(overlayColorForStrength(dimStrength));
            dimOverlay.setVisibility(View.VISIBLE);
            dimOverlay.bringToFront();
        }
        // With BLACK the footer is hidden too, so nothing lit remains; the other strengths bring
        // it above the overlay to keep it usable.
        if (dimStrength == DIM_STRENGTH_BLACK) {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
        } else if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.bringToFront();
        }
        // Lets the device's own screen timeout take over while dimmed; undimScreen puts the flag
        // back only if playback is wanted.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void undimScreen() {
        // Even when not dimmed, any leftover brightness override is cleared and the footer is made
        // visible again, so calling this is always a way to reset the display state.
        if (!screenDimmed) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (params.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getWindow().setAttributes(params);
            }
            if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE) {
                bottomBar.setVisibility(View.VISIBLE);
            }
            return;
        }
        screenDimmed = false;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
        if (dimOverlay != null) {
            dimOverlay.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        if (userWantsPlayback) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Disabled while the menu is open so D-pad moves cannot leave the menu panel for the footer.
     */
    private void setBottomBarFocusEnabled(boolean enabled) {
        if (menuButton != null) {
            menuButton.setFocusable(enabled);
            menuButton.setClickable(enabled);
        }
        if (exitButton != null) {
            exitButton.setFocusable(enabled);
            exitButton.setClickable(enabled);
        }
    }

    /**
     * Resets focus to the first option and snapshots all four settings before building the panel;
     * menu option clicks rebuild the panel without taking a new snapshot.
     */
    private void openAppMenu() {
        menuFocusKind = 0;
        menuFocusValue = 0;
        menuSavedDimMinutes = dimTimeoutMinutes;
        menuSavedDimStrength = dimStrength;
        menuSavedResolution = appResolution;
        menuSavedColumns = streamColumns;
        menuSnapshotTaken = true;
        showAppMenu();
    }

    /**
     * Removes the old panel and its focus listener before building a new one, since showAppMenu
     * returns early while menuOverlay is set.
     */
    private void rebuildAppMenu() {
        if (menuOverlay != null && rootLayout != null) {
            rootLayout.getViewTreeObserver().removeOnGlobalFocusChangeListener(menuFocusListener);
            rootLayout.removeView(menuOverlay);
            menuOverlay = null;
        }
        showAppMenu();
    }

    /**
     * The four rebuild helpers record which row was just changed, so the rebuilt menu puts focus
     * back on that row's newly selected button.
     */
    private void rebuildAppMenuOnTimeout(int timeoutMinutes) {
        menuFocusKind = 1;
        menuFocusValue = timeoutMinutes;
        rebuildAppMenu();
    }

    private void rebuildAppMenuOnStrength(int strength) {
        menuFocusKind = 2;
        menuFocusValue = strength;
        rebuildAppMenu();
    }

    private void rebuildAppMenuOnResolution(int resolution) {
        menuFocusKind = 3;
        menuFocusValue = resolution;
        rebuildAppMenu();
    }

    private void rebuildAppMenuOnColumns(int columns) {
        menuFocusKind = 4;
        menuFocusValue = columns;
        rebuildAppMenu();
    }

    /**
     * Builds the menu on every call from the current setting values; it appears open and is
     * rebuilt after each change. The dim timer is stopped and the screen undimmed first, so the
     * menu is never shown under the overlay.
     */
    private void showAppMenu() {
        if (rootLayout == null || menuOverlay != null) {
            return;
        }
        cancelScreenDim();
        undimScreen();
        setBottomBarFocusEnabled(false);
        clearWebCardFocusRing();

        FrameLayout overlay = new FrameLayout(this);
        overlay.setClickable(true);
        overlay.setFocusable(false);
        overlay.setFocusableInTouchMode(false);
        overlay.setBackgroundColor(0x99000000);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(28), dp(24), dp(28), dp(24));
        panel.setClickable(true);
        panel.setFocusable(false);
        GradientDrawable panelBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0E4A70, 0xFF03395B}
        );
        panelBg.setCornerRadius(dp(12));
        panelBg.setStroke(dp(2), Color.CYAN);
        panel.setBackground(panelBg);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(0, 0, 0, dp(16));

        TextView title = new TextView(this);
        title.setText(R.string.menu_title);
        title.setTextColor(Color.CYAN);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.addView(title, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        ));

        TextView version = new TextView(this);
        version.setText(getString(R.string.menu_version_value, currentVersionName()));
        version.setTextColor(0xFFFFD24A);
        version.setTextSize(14);
        version.setTypeface(Typeface.DEFAULT_BOLD);
        version.setGravity(Gravity.END);
        titleRow.addView(version);
        panel.addView(titleRow);

        TextView dimLabel = new TextView(this);
        dimLabel.setText(R.string.menu_dim_heading);
        dimLabel.setTextColor(Color.WHITE);
        dimLabel.setTextSize(16);
        dimLabel.setPadding(0, 0, 0, dp(10));
        panel.addView(dimLabel);

        LinearLayout optionsRow = new LinearLayout(this);
        optionsRow.setOrientation(LinearLayout.HORIZONTAL);
        optionsRow.setGravity(Gravity.CENTER_VERTICAL);

        Button firstFocus = null;
        Button timeoutFocus = null;
        // A tick is appended to the current value's label. Clicking an option applies and saves it
        // at once, then rebuilds the menu to move the tick.
        for (int minutes : DIM_OPTIONS_MINUTES) {
            String label = minutes == 0
                    ? getString(R.string.menu_dim_off)
                    : getString(R.string.menu_dim_minutes, minutes);
            if (minutes == dimTimeoutMinutes) {
                label = label + " ✓";
            }
            Button option = createMenuOptionButton(label);
            // The first timeout button, the Off choice, is the default focus when no row has just
            // been changed.
            if (firstFocus == null) {
                firstFocus = option;
            }
            if (minutes == dimTimeoutMinutes) {
                timeoutFocus = option;
            }
            final int selectedMinutes = minutes;
            option.setOnClickListener(view -> {
                setDimTimeoutMinutes(selectedMinutes);
                rebuildAppMenuOnTimeout(selectedMinutes);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, dp(8), 0);
            optionsRow.addView(option, params);
        }
        panel.addView(optionsRow);

        TextView strengthLabel = new TextView(this);
        strengthLabel.setText(R.string.menu_dim_strength_heading);
        strengthLabel.setTextColor(Color.WHITE);
        strengthLabel.setTextSize(16);
        strengthLabel.setPadding(0, dp(18), 0, dp(10));
        panel.addView(strengthLabel);

        LinearLayout strengthRow = new LinearLayout(this);
        strengthRow.setOrientation(LinearLayout.HORIZONTAL);
        strengthRow.setGravity(Gravity.CENTER_VERTICAL);
        Button strengthFocus = null;
        for (int strength : DIM_STRENGTH_OPTIONS) {
            String label = dimStrengthLabel(strength);
            if (strength == dimStrength) {
                label = label + " ✓";
            }
            Button option = createMenuOptionButton(label);
            if (strength == dimStrength) {
                strengthFocus = option;
            }
            final int selectedStrength = strength;
            option.setOnClickListener(view -> {
                setDimStrength(selectedStrength);
                rebuildAppMenuOnStrength(selectedStrength);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, dp(8), 0);
            strengthRow.addView(option, params);
        }
        panel.addView(strengthRow);

        TextView resolutionLabel = new TextView(this);
        resolutionLabel.setText(R.string.menu_resolution_heading);
        resolutionLabel.setTextColor(Color.WHITE);
        resolutionLabel.setTextSize(16);
        resolutionLabel.setPadding(0, dp(18), 0, dp(10));
        panel.addView(resolutionLabel);

        LinearLayout resolutionRow = new LinearLayout(this);
        resolutionRow.setOrientation(LinearLayout.HORIZONTAL);
        resolutionRow.setGravity(Gravity.CENTER_VERTICAL);
        Button resolutionFocus = null;
        for (int resolution : RESOLUTION_OPTIONS) {
            String label = appResolutionLabel(resolution);
            if (resolution == appResolution) {
                label = label + " ✓";
            }
            Button option = createMenuOptionButton(label);
            if (resolution == appResolution) {
                resolutionFocus = option;
            }
            final int selectedResolution = resolution;
            option.setOnClickListener(view -> {
                setAppResolution(selectedResolution);
                rebuildAppMenuOnResolution(selectedResolution);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, dp(8), 0);
            resolutionRow.addView(option, params);
        }
        panel.addView(resolutionRow);

        TextView columnsLabel = new TextView(this);
        columnsLabel.setText(R.string.menu_columns_heading);
        columnsLabel.setTextColor(Color.WHITE);
        columnsLabel.setTextSize(16);
        columnsLabel.setPadding(0, dp(18), 0, dp(10));
        panel.addView(columnsLabel);

        LinearLayout columnsRow = new LinearLayout(this);
        columnsRow.setOrientation(LinearLayout.HORIZONTAL);
        columnsRow.setGravity(Gravity.CENTER_VERTICAL);
        Button columnsFocus = null;
        for (int columns : COLUMN_OPTIONS) {
            String label = getString(R.string.menu_columns_value, columns);
            if (columns == streamColumns) {
                label = label + " ✓";
            }
            Button option = createMenuOptionButton(label);
            if (columns == streamColumns) {
                columnsFocus = option;
            }
            final int selectedColumns = columns;
            option.setOnClickListener(view -> {
                setStreamColumns(selectedColumns);
                rebuildAppMenuOnColumns(selectedColumns);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, dp(8), 0);
            columnsRow.addView(option, params);
        }
        panel.addView(columnsRow);

        View divider = new View(this);
        divider.setBackgroundColor(Color.CYAN);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(1)
        );
        dividerParams.topMargin = dp(18);
        dividerParams.bottomMargin = dp(4);
        panel.addView(divider, dividerParams);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        actionRowParams.topMargin = dp(14);

        // Close keeps the settings already applied. Cancel restores the snapshot from openAppMenu.
        Button closeButton = createMenuOptionButton(getString(R.string.menu_close));
        closeButton.setOnClickListener(view -> saveAndCloseAppMenu());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        closeParams.setMargins(0, 0, dp(8), 0);
        actionRow.addView(closeButton, closeParams);

        Button cancelButton = createMenuOptionButton(getString(R.string.menu_cancel));
        cancelButton.setOnClickListener(view -> cancelAndCloseAppMenu());
        actionRow.addView(cancelButton);

        panel.addView(actionRow, actionRowParams);

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                dp(640),
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        panelParams.gravity = Gravity.CENTER;
        overlay.addView(panel, panelParams);

        rootLayout.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        menuOverlay = overlay;
        overlay.bringToFront();

        // Focus goes to the selected button of the row last changed; if no button matches, for
        // example a stored timeout not among the options, the first option is used instead.
        Button defaultFocus = firstFocus;
        if (menuFocusKind == 1 && timeoutFocus != null) {
            defaultFocus = timeoutFocus;
        } else if (menuFocusKind == 2 && strengthFocus != null) {
            defaultFocus = strengthFocus;
        } else if (menuFocusKind == 3 && resolutionFocus != null) {
            defaultFocus = resolutionFocus;
        } else if (menuFocusKind == 4 && columnsFocus != null) {
            defaultFocus = columnsFocus;
        }
        if (defaultFocus == null) {
            defaultFocus = closeButton;
        }

        final Button focusTarget = defaultFocus;
        // Posted so the focus request runs after the new views are laid out.
        overlay.post(() -> focusTarget.requestFocus());
        // Keep D-pad focus trapped inside the menu while it is open.
        menuFocusListener = (oldFocus, newFocus) -> {
            if (menuOverlay == null) {
                return;
            }
            // Any focus change to a view outside the overlay, or to nothing, is undone by posting
            // a new focus request to the remembered target.
            if (newFocus == null || !isViewUnder(menuOverlay, newFocus)) {
                if (focusTarget != null && focusTarget.getParent() != null) {
                    focusTarget.post(() -> focusTarget.requestFocus());
                }
            }
        };
        overlay.getViewTreeObserver().addOnGlobalFocusChangeListener(menuFocusListener);
    }

    /**
     * Walks up the parent chain from view; it returns true when container is the view itself or
     * one of its ancestors, and false once the chain reaches a parent that is not a View.
     */
    private boolean isViewUnder(View container, View view) {
        View current = view;
        while (current != null) {
            if (current == container) {
                return true;
            }
            ViewParent parent = current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
            } else {
                break;
            }
        }
        return false;
    }

    private Button createMenuOptionButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.CYAN);
        button.setTextSize(14);
        button.setMinHeight(dp(36));
        button.setPadding(dp(14), dp(6), dp(14), dp(6));
        button.setFocusable(true);
        // Unlike the footer buttons, menu options are focusable in touch mode as well.
        button.setFocusableInTouchMode(true);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF11354B, 0xFF0C2535}
        );
        bg.setCornerRadius(dp(8));
        bg.setStroke(dp(2), 0xFF0C2535);
        button.setBackground(bg);
        button.setOnFocusChangeListener((view, hasFocus) -> {
            bg.setStroke(dp(hasFocus ? 3 : 2), hasFocus ? 0xFFFFD24A : 0xFF0C2535);
            button.setBackground(bg);
        });
        return button;
    }

    /**
     * Drops the snapshot so nothing is restored; the settings were already saved when each option
     * was clicked.
     */
    private void saveAndCloseAppMenu() {
        menuSnapshotTaken = false;
        dismissAppMenu();
    }

    private void cancelAndCloseAppMenu() {
        // Each setter saves again, reapplies zoom and columns and reschedules dimming, so the
        // restored values take effect as soon as Cancel is pressed.
        if (menuSnapshotTaken) {
            setDimTimeoutMinutes(menuSavedDimMinutes);
            setDimStrength(menuSavedDimStrength);
            setAppResolution(menuSavedResolution);
            setStreamColumns(menuSavedColumns);
            menuSnapshotTaken = false;
        }
        dismissAppMenu();
    }

    private void dismissAppMenu() {
        if (menuOverlay != null && rootLayout != null) {
            // Removes the focus trap before removing the overlay so the listener does not act on
            // the focus changes that follow.
            rootLayout.getViewTreeObserver().removeOnGlobalFocusChangeListener(menuFocusListener);
            rootLayout.removeView(menuOverlay);
            menuOverlay = null;
        }
        menuFocusKind = 0;
        menuFocusValue = 0;
        // Re-enables the footer, clears any card focus ring and puts focus on the Menu button,
        // where the menu was opened from.
        setBottomBarFocusEnabled(true);
        clearWebCardFocusRing();
        if (menuButton != null) {
            menuButton.requestFocus();
        }
        scheduleScreenDim();
    }

    /**
     * Removes the is-dpad-focus class from every card and blurs a focused card, so no card looks
     * selected while focus is on native views.
     */
    private void clearWebCardFocusRing() {
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript(
                "(function(){"
                        + "document.querySelectorAll('.tv-card.is-dpad-focus').forEach(function(c){"
                        + "c.classList.remove('is-dpad-focus');"
                        + "});"
                        + "var a=document.activeElement;"
                        + "if(a&&a.classList&&a.classList.contains('tv-card')&&a.blur)a.blur();"
                        + "})();",
                null
        );
    }

    /**
     * Returns "?" if the package lookup fails; the menu's version label shows that value.
     */
    private String currentVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "?";
        }
    }

    /**
     * Converts dp to pixels with rounding: dp(28) on a 1.5-density screen gives 42 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private void loadMainPage() {
        // With no validated network, the offline page loads instead of a request that would fail.
        if (!isNetworkAvailable()) {
            showOfflinePage();
            return;
        }
        showingOfflinePage = false;
        String device = isTelevisionDevice() ? "tv" : "phone";
        String url = resolveWebAppUrl();
        // The device type is appended as a query parameter: gz_dev=tv is added after "?" when the
        // URL has no query yet, and after "&" when it already has one.
        String sep = url.contains("?") ? "&" : "?";
        webView.loadUrl(url + sep + "gz_dev=" + device);
    }

    /**
     * Trailing slashes are removed from the configured address, then the version code is appended
     * as a path segment; a version code of 42 adds "/42". A code of 0 or less leaves the base
     * address as it is.
     */
    private String resolveWebAppUrl() {
        String baseUrl = getString(R.string.web_url).replaceAll("/+$", "");
        int versionCode = currentVersionCode();
        if (versionCode <= 0) {
            return baseUrl;
        }
        return baseUrl + "/" + versionCode;
    }

    private int currentVersionCode() {
        try {
            // From API 28 the long version code is read and cast to int; older versions read the
            // int field. A failed lookup returns 0, so no version segment is added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                return (int) info.getLongVersionCode();
            }
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    /**
     * Counts as a TV if the UI mode says television, or else if the leanback feature is present.
     */
    private boolean isTelevisionDevice() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private void showOfflinePage() {
        showingOfflinePage = true;
        webView.loadUrl(getString(R.string.offline_page));
    }

    /**
     * The offline page is recognised only by this asset path prefix.
     */
    private boolean isOfflinePage(String url) {
        return url != null && url.startsWith("file:///android_asset/offline.html");
    }

    /**
     * The offline page always counts as an app page. Otherwise scheme and host must match the
     * configured address ignoring case, and ports must be equal, with -1 meaning none given. So an
     * explicit default port does not match an address that omits the port.
     */
    private boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        if (isOfflinePage(url)) {
            return true;
        }
        Uri page = Uri.parse(url);
        Uri app = Uri.parse(getString(R.string.web_url));
        return app.getScheme() != null
                && app.getScheme().equalsIgnoreCase(page.getScheme())
                && app.getHost() != null
                && app.getHost().equalsIgnoreCase(page.getHost())
                && app.getPort() == page.getPort();
    }

    /**
     * On API 23 and later the network must offer internet and be validated; on older versions,
     * being connected is enough.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history with the activity state so onCreate can restore it instead
        // of reloading.
        webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the activity only goes to the background, playback continues if the user wanted it;
        // everything is stopped and WebView timers are paused only when the activity is finishing.
        if (!isFinishing()) {
            if (userWantsPlayback && exoPlayer != null && !exoPlayer.isPlaying()) {
                exoPlayer.play();
            }
            return;
        }
        userWantsPlayback = false;
        stopExoPlayer();
        stopWebAudio();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timers are resumed on every resume because onPause pauses them when finishing.
        webView.onResume();
        webView.resumeTimers();
        if (userWantsPlayback) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (exoPlayer != null && !exoPlayer.isPlaying()) {
                exoPlayer.play();
            }
            if (vuMeterProcessor != null) {
                vuMeterProcessor.setCaptureEnabled(true);
            }
        }
        // Restarts the dim countdown unless already dimmed, so returning to the app does not undim
        // by itself.
        if (!screenDimmed) {
            scheduleScreenDim();
        }
        AppUpdateChecker.onActivityResume(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the menu is open, BACK is swallowed so only Close or Cancel can leave it; other
        // keys get normal handling for moving between options.
        if (menuOverlay != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        // Wakes the screen and restarts the timer, and the key is still processed below.
        if (screenDimmed) {
            onUserActivity();
        }

        // Fallback for the footer buttons when their key listener did not consume the key.
        if (menuButton != null && menuButton.hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                openAppMenu();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusLastCardRow();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && exitButton != null) {
                exitButton.requestFocus();
                return true;
            }
        }
        if (exitButton != null && exitButton.hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                stopAndExitApp();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                focusLastCardRow();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && menuButton != null) {
                menuButton.requestFocus();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            View focus = getCurrentFocus();
            // An arrow key with no focus, or with focus on the WebView itself, moves focus into
            // the page and onto the playing or first card unless a card already has focus.
            if (focus != menuButton && focus != exitButton
                    && (focus == null || focus == webView)) {
                if (webView != null) {
                    webView.requestFocus();
                    webView.evaluateJavascript(
                            "(function(){"
                                    + "var a=document.activeElement;"
                                    + "if(a&&a.classList&&a.classList.contains('tv-card'))return;"
                                    + "var c=document.querySelector('.tv-card.is-playing')"
                                    + "||document.querySelector('.tv-card');"
                                    + "if(c&&c.focus)c.focus();"
                                    + "})();",
                            null
                    );
                }
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the offline page, BACK retries the main page instead of leaving the app.
            if (showingOfflinePage) {
                loadMainPage();
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mainHandler != null) {
            // Drops the pending dim and the delayed install report before teardown.
            mainHandler.removeCallbacksAndMessages(null);
        }
        userWantsPlayback = false;
        stopExoPlayer();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        // When finishing, stopWebAudio already ran in onPause, so it is only called here for a
        // destroy without finishing.
        if (!isFinishing()) {
            stopWebAudio();
        }
        webView.onPause();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Window brightness while dimmed, from 0 to 1; NORMAL and any unknown value use 0.06.
     */
    private float brightnessForStrength(int strength) {
        switch (strength) {
            case DIM_STRENGTH_LIGHT:
                return 0.18f;
            case DIM_STRENGTH_STRONG:
                return 0.02f;
            case DIM_STRENGTH_BLACK:
                return 0.01f;
            default:
                return 0.06f;
        }
    }

    /**
     * Overlay alpha rises with strength: 0x88 is 136 of 255 (about 53%), 0xCC about 80%, 0xF2
     * about 95%, and BLACK is fully opaque.
     */
    private int overlayColorForStrength(int strength) {
        switch (strength) {
            case DIM_STRENGTH_LIGHT:
                return 0x88000000;
            case DIM_STRENGTH_STRONG:
                return 0xF2000000;
            case DIM_STRENGTH_BLACK:
                return 0xFF000000;
            default:
                return 0xCC000000;
        }
    }

    /**
     * The bridge methods are called on a thread the WebView owns, not the UI thread, so each one
     * hops to the UI thread through runForAppPage.
     */
    private class WebAppBridge {
        private void runForAppPage(Runnable action) {
            runOnUiThread(() -> {
                // The URL is checked on the UI thread when the action runs, so a call made while a
                // page from another origin is loaded is dropped.
                if (webView != null && isAppPage(webView.getUrl())) {
                    action.run();
                }
            });
        }

        @JavascriptInterface
        public void retry() {
            runForAppPage(MainActivity.this::loadMainPage);
        }

        @JavascriptInterface
        public void exitApp() {
            runForAppPage(MainActivity.this::stopAndExitApp);
        }

        @JavascriptInterface
        public void focusExitButton() {
            runForAppPage(() -> {
                if (exitButton != null) {
                    exitButton.requestFocus();
                }
            });
        }

        @JavascriptInterface
        public void pauseStream() {
            runForAppPage(MainActivity.this::pauseExoPlayer);
        }

        @JavascriptInterface
        public void resumeStream() {
            runForAppPage(MainActivity.this::resumeExoPlayer);
        }

        @JavascriptInterface
        public void stopStream() {
            runForAppPage(MainActivity.this::stopExoPlayer);
        }

        @JavascriptInterface
        public void playStream(String url, String title, String artist) {
            // Parameters come straight from the page; playExoStream ignores a blank URL, and null
            // title and artist become empty strings.
            runForAppPage(() -> playExoStream(url, title, artist));
        }

        @JavascriptInterface
        public void setVuPeakReference(int peak) {
            runForAppPage(() -> {
                if (vuMeterProcessor != null) {
                    vuMeterProcessor.setPeakReference(peak);
                }
            });
        }
    }
}
