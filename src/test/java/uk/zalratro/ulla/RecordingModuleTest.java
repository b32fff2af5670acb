/*
 * Checks the recording module with a real recording service under Robolectric. record() sends
 * start through the module, then creates and starts the queued service as Android would. The tests
 * read the service's private recorder by reflection to inspect its shadow. Two alternative
 * MediaRecorder shadows, each enabled by one test's Config, act as a device whose stop or start
 * throws. They prove the service still releases the recorder, or rejects and stops itself.
 */
package uk.zalratro.ulla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaRecorder;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingModuleTest {
    /**
     * An app-files path; the tests check only that it passes through unchanged as the output path,
     * the stop extra and the resolved value.
     */
    private static final String PATH = "/data/user/0/uk.zalratro.ulla/files/meeting.m4a";

    private Application app;
    private RecordingModule recording;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        recording = (RecordingModule) new AudioPackage()
                .createNativeModules(new BridgeReactContext(app)).get(1);
    }

    /** Starts recording through the module and runs the service it asked for, as Android would. */
    private ServiceController<RecordingForegroundService> record() {
        Promise promise = mock(Promise.class);
        ServiceController<RecordingForegroundService> controller = record(PATH, promise);
        // Verified only after startCommand, since the service, not the module call, settles this
        // promise.
        verify(promise).resolve(null);
        return controller;
    }

    private ServiceController<RecordingForegroundService> record(String path, Promise promise) {
        recording.start(path, promise);
        // start only queues the service; this takes the queued intent.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(RecordingForegroundService.class, intent).create().startCommand(0, 1);
    }

    /** As on a device, stop() fails when no audio was captured, which under Robolectric is always. */
    @Implements(MediaRecorder.class)
    public static class ShadowEmptyMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Calls the shadow's stop first, so its state still advances before the failure is
            // thrown.
            super.stop();
            throw new RuntimeException("stop failed");
        }
    }

    /** As on a device whose microphone another app holds, start() fails. */
    @Implements(MediaRecorder.class)
    public static class ShadowBusyMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Throws before any state change, so the recorder never reaches the recording state.
            throw new IllegalStateException("start failed");
        }
    }

    private static ShadowMediaRecorder recorder(RecordingForegroundService service) {
        // Read by reflection from the service's field named recorder, which fails if that field is
        // renamed.
        MediaRecorder recorder = ReflectionHelpers.getField(service, "recorder");
        return shadowOf(recorder);
    }

    @Test
    public void startRecordsMicrophoneToPathInForeground() {
        RecordingForegroundService service = record().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Recording in progress",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        ShadowMediaRecorder recorder = recorder(service);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        // Expected settings: stereo, 44 100 Hz, 128 000 bit/s AAC in an MPEG-4 container.
        assertEquals(2, recorder.getAudioChannels());
        assertEquals(44100, recorder.getAudioSamplingRate());
        assertEquals(128000, recorder.getAudioEncodingBitRate());
        assertEquals(PATH, recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    }

    @Test
    public void stopReleasesRecorderAndResolvesPathOrNullWithoutStart() {
        Promise withoutStart = mock(Promise.class);
        // With nothing recording, stop resolves null instead of rejecting.
        recording.stop(withoutStart);
        verify(withoutStart).resolve(null);

        ServiceController<RecordingForegroundService> controller = record();
        ShadowMediaRecorder recorder = recorder(controller.get());
        Promise promise = mock(Promise.class);
        recording.stop(promise);

        // stop queues a stop for the service, whose intent carries the output path; destroying the
        // service finishes the recording.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(PATH, stopped.getStringExtra("filePath"));
        controller.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // The promise resolves with the same path the recording was started with.
        verify(promise).resolve(PATH);
    }

    @Test
    @Config(shadows = ShadowEmptyMediaRecorder.class)
    public void stopRightAfterStartStillReleasesRecorder() {
        ServiceController<RecordingForegroundService> controller = record();
        ShadowMediaRecorder recorder = recorder(controller.get());

        // Even though stop throws during destroy, the recorder must still end up released.
        controller.destroy();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    @Config(shadows = ShadowBusyMediaRecorder.class)
    public void startRejectsWhenRecorderCannotStart() {
        Promise promise = mock(Promise.class);
        RecordingForegroundService service = record(PATH, promise).get();

        // A failed start rejects with a fixed code and message rather than the exception's own
        // text.
        verify(promise).reject("RECORDING_FAILED", "Recording could not start");
        // The service stops itself, so no foreground service is left behind after the failure.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
