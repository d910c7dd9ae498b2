/*
 * Checks the audio side of MainActivity: playback started and controlled through the AndroidTV
 * bridge, the locks and foreground service that go with it, and the VU levels sent to the page. It
 * also checks MediaPlaybackService on its own. Activity state is read through AppHost's reflection
 * helper and through the shadow application's queues of started and stopped services.
 * VuMeterAudioProcessor is also driven directly with hand-built PCM buffers to pin the levels it
 * reports.
 */
package tv.tellazo.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.exoplayer.ExoPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The tests check only the player's requested state and media item, not any decoded audio.
     */
    private static final String STREAM = "http://localhost:9/live.mp3";
    private final Application application = RuntimeEnvironment.getApplication();

    private boolean keepsScreenOn(AppHost app) {
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * True only when the keep-screen-on flag is set and both the Wi-Fi lock and the CPU wake lock
     * exist and are held; a null field counts as not held.
     */
    private boolean holdsLocks(AppHost app) throws Exception {
        WifiManager.WifiLock wifi = (WifiManager.WifiLock) app.field("wifiLock");
        PowerManager.WakeLock cpu = (PowerManager.WakeLock) app.field("cpuWakeLock");
        return keepsScreenOn(app) && wifi != null && wifi.isHeld() && cpu != null && cpu.isHeld();
    }

    private String startedServiceTitle() {
        // Takes the next started service from Robolectric's queue, so each call consumes one start
        // and throws NullPointerException if none is left.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra(MediaPlaybackService.EXTRA_TITLE);
    }

    @Test
    public void playStreamPlaysWithLocksAndServiceAndPauseResumeStopFollowThePage() throws Exception {
        AppHost app = AppHost.start(true);
        // A blank URL leaves exoPlayer null, so the player is only created on the first real
        // stream.
        app.bridge("playStream", " ", "Nothing", "");
        assertNull("a blank URL is ignored", app.field("exoPlayer"));

        app.bridge("playStream", STREAM, "Radio One", "DJ");
        ExoPlayer player = (ExoPlayer) app.field("exoPlayer");
        // The URL and artist go into the media item and its metadata, while the title goes to the
        // service start.
        assertEquals(STREAM, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("DJ", player.getCurrentMediaItem().mediaMetadata.artist.toString());
        assertTrue(player.getPlayWhenReady());
        assertTrue(holdsLocks(app));
        assertEquals("Radio One", startedServiceTitle());

        // Pausing releases everything playing took: the screen flag is cleared, both lock fields
        // go back to null and the service is stopped.
        app.bridge("pauseStream");
        assertFalse(player.getPlayWhenReady());
        assertFalse(keepsScreenOn(app));
        assertNull(app.field("wifiLock"));
        assertNull(app.field("cpuWakeLock"));
        assertNotNull(shadowOf(application).getNextStoppedService());

        app.bridge("resumeStream");
        assertTrue(player.getPlayWhenReady());
        assertTrue(holdsLocks(app));
        // resumeStream passes no title, so the service gets the one kept in the media item's
        // metadata.
        assertEquals("title from the item's metadata", "Radio One", startedServiceTitle());

        // Pausing and stopping the activity must not pause playback; start and resume then bring
        // it back to the foreground for the next steps.
        app.controller.pause().stop();
        assertTrue("leaving the foreground keeps playing", player.getPlayWhenReady());
        app.controller.start().resume();

        app.bridge("stopStream");
        assertNull(player.getCurrentMediaItem());
        assertFalse(keepsScreenOn(app));

        // A blank title makes the service show Playing.
        app.bridge("playStream", STREAM, "", "");
        assertEquals("a blank title shows the default text", "Playing", startedServiceTitle());
        // finish followed by onPause stops playback, and onDestroy then releases the player and
        // clears the field.
        app.activity.finish();
        app.controller.pause();
        assertNull("finishing stops playback", player.getCurrentMediaItem());
        app.controller.stop().destroy();
        assertNull("onDestroy releases the player", app.field("exoPlayer"));
    }

    @Test
    public void vuLevelsOnThePagesPeakReferenceReachTheWebPage() throws Exception {
        AppHost app = AppHost.start(true);
        app.bridge("playStream", STREAM, "Radio One", "DJ");
        // The page sets 30000 as its peak reference; the processor is then fed by hand with the
        // format the audio sink would give it.
        app.bridge("setVuPeakReference", 30000);
        VuMeterAudioProcessor processor = (VuMeterAudioProcessor) app.field("vuMeterProcessor");
        processor.configure(new AudioFormat(44100, 2, C.ENCODING_PCM_16BIT));
        processor.flush();
        // Left 15000 is half of 30000 and right -30000 is the full reference; the page receives
        // them as 127 and 255.
        processor.queueInput(pcm16((short) 15000, (short) -30000));
        AppHost.idle();
        // The call sits inside a typeof check, so a page without tvNativeVuUpdate gets no error;
        // AppHost.idle above runs the main looper before the list is read.
        assertTrue(app.scripts().contains(
                "if(typeof window.tvNativeVuUpdate==='function'){window.tvNativeVuUpdate(127,255);}"));
    }

    private static ByteBuffer pcm16(short... samples) {
        // The samples are interleaved, so in stereo they alternate left and right.
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) {
            buffer.putShort(sample);
        }
        // flip sets the limit to the bytes written and the position to 0, so the processor reads
        // them all.
        buffer.flip();
        return buffer;
    }

    private static ByteBuffer pcmFloat(float... samples) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float sample : samples) {
            buffer.putFloat(sample);
        }
        buffer.flip();
        return buffer;
    }

    /** The levels a fresh processor reports for one buffer, configured as the audio sink does. */
    private static List<int[]> levels(int encoding, int channels, ByteBuffer input, boolean capture) throws Exception {
        List<int[]> reports = new ArrayList<>();
        // Each report the listener gets is kept as one left and right pair.
        VuMeterAudioProcessor processor = new VuMeterAudioProcessor((l, r) -> reports.add(new int[]{l, r}));
        processor.setCaptureEnabled(capture);
        processor.configure(new AudioFormat(44100, channels, encoding));
        // flush after configure applies the new format, as Media3's AudioProcessor does.
        processor.flush();
        // An inactive processor gets no input and so reports nothing.
        if (processor.isActive()) {
            // duplicate keeps the original position and limit while queueInput consumes the input,
            // so the output can be compared with the bytes as they were.
            ByteBuffer copy = input.duplicate();
            processor.queueInput(input);
            ByteBuffer output = processor.getOutput();
            assertEquals("audio passes through unchanged", copy, output);
        }
        return reports;
    }

    @Test
    public void vuProcessorReadsEachPcmLayoutAndStaysOutOfTheWayOtherwise() throws Exception {
        // Expected pairs per layout: 16-bit stereo gives 255 and 127, mono gives the same level on
        // both sides, float stereo gives 139 and 69, and a float beyond full scale caps at 255.
        assertArrayEquals(new int[]{255, 127}, levels(C.ENCODING_PCM_16BIT, 2, pcm16((short) 20000, (short) -7500, (short) 100, (short) 0), true).get(0));
        assertArrayEquals(new int[]{51, 51}, levels(C.ENCODING_PCM_16BIT, 1, pcm16((short) -3000, (short) 1000), true).get(0));
        assertArrayEquals(new int[]{139, 69}, levels(C.ENCODING_PCM_FLOAT, 2, pcmFloat(0.25f, -0.125f), true).get(0));
        assertArrayEquals(new int[]{255, 255}, levels(C.ENCODING_PCM_FLOAT, 1, pcmFloat(-2f), true).get(0));
        // With capture off, no level is reported.
        assertTrue("capture off reports nothing", levels(C.ENCODING_PCM_16BIT, 2, pcm16((short) 9000, (short) 9000), false).isEmpty());
        VuMeterAudioProcessor other = new VuMeterAudioProcessor((l, r) -> { });
        // 24-bit PCM is not read, so the processor stays inactive.
        other.configure(new AudioFormat(44100, 2, C.ENCODING_PCM_24BIT));
        assertFalse("other encodings leave it inactive", other.isActive());
    }

    @Test
    public void mediaServiceRunsInTheForegroundWithItsNotificationAndWakeLock() {
        AppHost app = AppHost.start(true);
        // start only sends the service intent; the test then builds the service from that same
        // intent and runs onCreate and onStartCommand with start ID 1.
        MediaPlaybackService.start(app.activity, "Radio One");
        Intent started = shadowOf(application).getNextStartedService();
        ServiceController<MediaPlaybackService> service =
                Robolectric.buildService(MediaPlaybackService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification uses the media_playback channel, that channel exists in the
        // NotificationManager, and the passed title becomes its text.
        assertEquals("media_playback", notification.getChannelId());
        assertNotNull(((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("media_playback"));
        assertEquals("Tellazo TV", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Radio One", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The service holds a wake lock while it runs, and destroy releases it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // A sticky restart delivers a null intent; with no title, the text falls back to Playing.
        service.get().onStartCommand(null, Notification.FLAG_ONGOING_EVENT, 2);
        assertEquals("a sticky restart shows the default text", "Playing",
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        service.destroy();
        assertFalse(wakeLock.isHeld());
    }
}
