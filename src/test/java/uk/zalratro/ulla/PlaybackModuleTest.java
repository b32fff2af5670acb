/*
 * Checks the playback module against a real service under Robolectric. Each test loads through the
 * module, then hands the start intent it queued to a ServiceController, so the service is created
 * as Android would create it. The shadow player reports a fixed 300 000 ms length, and its create
 * listener stores each new MediaPlayer in a field, so assertions read the latest player.
 * Arguments.createMap is mocked statically for every test and must be closed in tearDown, or the
 * next test's mockStatic fails.
 */
package uk.zalratro.ulla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackModuleTest {
    private static final String LOCAL = "/sdcard/Music/meeting.m4a";
    private static final String STREAM = "https://media.test/meeting.mp3";

    private Application app;
    private PlaybackModule playback;
    private MockedStatic<Arguments> arguments;
    private ServiceController<PlaybackForegroundService> controller;
    /**
     * Always the most recently created player, because the create listener overwrites it.
     */
    private MediaPlayer player;
    /**
     * The intent the current service was built from; it is compared against later stop requests.
     */
    private Intent started;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        playback = (PlaybackModule) new AudioPackage()
                .createNativeModules(new BridgeReactContext(app)).get(0);
        arguments = Mockito.mockStatic(Arguments.class);
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        // The device's part: every source lasts 300 000 ms and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    @After
    public void tearDown() {
        // getInstance is expected to be non-null only while a service is alive, so a service a
        // test already destroyed is not destroyed again.
        if (PlaybackForegroundService.getInstance() != null) {
            controller.destroy();
        }
        arguments.close();
    }

    /** Loads through the module and starts the service it asked for, as Android would. */
    private Promise load(String source, JavaOnlyMap headers) {
        Promise promise = mock(Promise.class);
        playback.createAudio(source, headers, promise);
        // createAudio only queues the start; nothing runs until this takes the intent from the
        // application's shadow.
        start(shadowOf(app).getNextStartedService());
        return promise;
    }

    private void start(Intent intent) {
        started = intent;
        // Every load uses startId 1 and builds a new service, replacing the controller field.
        controller = Robolectric.buildService(PlaybackForegroundService.class, intent)
                .create().startCommand(0, 1);
        idle();
    }

    /** Runs what the player and the service posted to the main thread. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaybackForegroundService service() {
        return controller.get();
    }

    private Notification notification() {
        return shadowOf(service()).getLastForegroundNotification();
    }

    private WritableMap playbackInfo() {
        Promise promise = mock(Promise.class);
        playback.getPlaybackInfo(promise);
        ArgumentCaptor<WritableMap> info = ArgumentCaptor.forClass(WritableMap.class);
        // verify fails the test if the promise was rejected instead of resolved.
        verify(promise).resolve(info.capture());
        return info.getValue();
    }

    private static String actionTitles(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            // Joins titles with commas and no spaces, so a Pause then Stop pair reads Pause,Stop.
            titles.append(titles.length() == 0 ? "" : ",").append(action.title);
        }
        return titles.toString();
    }

    @Test
    public void loadingLocalFileResolvesWhenPreparedWithFullPlayableDuration() {
        Promise promise = load(LOCAL, new JavaOnlyMap());

        // Checked after start has idled, so the prepare callback has already run.
        verify(promise).resolve(null);
        assertTrue(shadowOf(player).isPrepared());
        // A local file counts as fully playable: its playable duration equals the full 300 000 ms
        // length.
        assertEquals(300000, playbackInfo().getInt("playableDuration"));
    }

    @Test
    public void loadingMissingFileRejects() throws Exception {
        // Registers the failure for the same data source the service builds from the local path
        // with no headers, so setting that source throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(LOCAL), Map.of()),
                new IOException("No such file"));

        Promise promise = load(LOCAL, new JavaOnlyMap());

        // The rejection message is the exception's toString: class name, then message.
        verify(promise).reject("LOAD_FAILED", "java.io.IOException: No such file");
    }

    @Test
    public void loadingStreamSendsHeadersAndBufferingSetsPlayableDuration() {
        load(STREAM, JavaOnlyMap.of("Authorization", "Bearer t"));

        Map<String, String> headers = Map.of("Authorization", "Bearer t");
        // Comparing against a source built with the same headers proves the JavaScript map reached
        // the player as plain string headers.
        assertEquals(DataSource.toDataSource(service(), Uri.parse(STREAM), headers),
                shadowOf(player).getDataSource());
        // A stream starts with nothing playable until buffering reports progress.
        assertEquals(0, playbackInfo().getInt("playableDuration"));
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player, 40);
        // Forty percent of 300 000 ms gives 120 000 ms playable.
        assertEquals(120000, service().getPlayableDuration());
    }

    @Test
    public void loadingAgainStopsEarlierServiceFirst() {
        load(LOCAL, new JavaOnlyMap());

        playback.createAudio(STREAM, new JavaOnlyMap(), mock(Promise.class));

        // Loading again queues a stop for the earlier service's exact intent and a new start that
        // carries the new path in its filePath extra.
        assertEquals(started, shadowOf(app).getNextStoppedService());
        controller.destroy();
        // Destroying the old service releases its player and leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(STREAM, shadowOf(app).getNextStartedService().getStringExtra("filePath"));
    }

    @Test
    public void playShowsPlayingNotificationThatOpensMainActivity() {
        Promise none = mock(Promise.class);
        // With no load yet there is no service, so control calls reject rather than wait.
        playback.play(none);
        verify(none).reject("SERVICE_NOT_RUNNING", "Playback service is not running");
        load(LOCAL, new JavaOnlyMap());

        playback.play(mock(Promise.class));

        assertTrue(player.isPlaying());
        assertTrue(service().getIsPlaying());
        Notification notification = notification();
        assertEquals("Playing", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Actions are ordered toggle first, stop second; press relies on this order.
        assertEquals("Pause,Stop", actionTitles(notification));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void pauseTurnsNotificationToPlay() {
        load(LOCAL, new JavaOnlyMap());
        playback.play(mock(Promise.class));

        playback.pause(mock(Promise.class));

        assertFalse(player.isPlaying());
        assertFalse(service().getIsPlaying());
        assertEquals("Paused", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Play,Stop", actionTitles(notification()));
    }

    @Test
    public void stopEndsPlayback() {
        Promise none = mock(Promise.class);
        playback.stop(none);
        verify(none).reject("SERVICE_NOT_RUNNING", "Playback service is not running");
        load(LOCAL, new JavaOnlyMap());
        playback.play(mock(Promise.class));

        playback.stop(mock(Promise.class));

        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertFalse(service().getIsPlaying());
    }

    @Test
    public void seekingMovesPositionAndPlayFromPositionAlsoPlays() {
        load(LOCAL, new JavaOnlyMap());

        playback.setPositionAsync(5000, mock(Promise.class));
        // Seeks are reported through posted callbacks, so the looper is idled before the position
        // is read.
        idle();
        assertEquals(5000, playbackInfo().getInt("currentPosition"));
        // Seeking alone leaves a paused player paused.
        assertFalse(player.isPlaying());

        playback.playFromPositionAsync(90000, mock(Promise.class));
        idle();
        assertEquals(90000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        assertTrue(service().getIsPlaying());
    }

    /**
     * Keeps the PlaybackParams that Robolectric's MediaPlayer drops and, as a device does, starts
     * a prepared player on a nonzero speed.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowParamsMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts with default params so getPlaybackParams never returns null before a set.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
            if (params.getSpeed() != 0 && isPrepared()) {
                start();
            }
        }
    }

    @Test
    @Config(shadows = ShadowParamsMediaPlayer.class)
    public void setRateChangesSpeed() {
        load(LOCAL, new JavaOnlyMap());

        playback.setRate(1.5f, mock(Promise.class));

        assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0f);
        // The shadow starts a player on any nonzero speed, so "not playing" here shows that
        // setRate keeps a paused player paused.
        assertFalse(player.isPlaying());
    }

    @Test
    public void playbackInfoReportsServiceStateAndRejectsWithoutService() {
        Promise none = mock(Promise.class);
        playback.getPlaybackInfo(none);
        verify(none).reject("SERVICE_NOT_RUNNING", "Playback service is not running");

        load(LOCAL, new JavaOnlyMap());
        playback.play(mock(Promise.class));
        WritableMap info = playbackInfo();
        assertEquals(0, info.getInt("currentPosition"));
        assertEquals(300000, info.getInt("duration"));
        assertEquals(300000, info.getInt("playableDuration"));
        assertTrue(info.getBoolean("isPlaying"));
    }

    @Test
    public void unloadReleasesPlayerAndStopsService() {
        Promise none = mock(Promise.class);
        playback.unload(none);
        // Unloading with nothing loaded is not an error; it resolves null.
        verify(none).resolve(null);
        load(LOCAL, new JavaOnlyMap());
        playback.play(mock(Promise.class));

        playback.unload(mock(Promise.class));

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The service also leaves the foreground and removes its notification, not only stops.
        assertTrue(shadowOf(service()).getNotificationShouldRemoved());
        assertEquals(started, shadowOf(app).getNextStoppedService());
        controller.destroy();
        Promise after = mock(Promise.class);
        playback.getPlaybackInfo(after);
        // Once destroyed, no service remains, so info is rejected; the codes are not checked here.
        verify(after).reject(any(String.class), any(String.class));
    }

    @Test
    public void notificationButtonsReachTheService() {
        load(LOCAL, new JavaOnlyMap());
        playback.play(mock(Promise.class));

        // The first action toggles: pressed while playing it pauses, and pressed again it plays.
        press(notification().actions[0]);
        assertFalse(player.isPlaying());
        press(notification().actions[0]);
        assertTrue(player.isPlaying());
        press(notification().actions[1]);
        // The stop action makes the service stop itself, without going through the module.
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    private void press(Notification.Action action) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        // Each press re-delivers the action's intent to the same service with a fixed startId 2.
        controller.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void unparsableHeadersStillLoadWithoutHeaders() {
        // Starts the service directly, bypassing the module, to hand it a headers extra that is
        // not valid JSON.
        start(new Intent(app, PlaybackForegroundService.class)
                .putExtra("filePath", STREAM)
                .putExtra("headers", "{not json"));

        // The source matches the plain string form, so no headers were attached, yet the player
        // still prepares.
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(player).getDataSource());
        assertTrue(shadowOf(player).isPrepared());
    }
}
