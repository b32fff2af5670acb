/*
 * Drives one full session by hand: load a source, play, read info, pause and unload, then record
 * to a file and stop. Each module call only asks Android to start or stop a service. runServices
 * must therefore follow such calls to create, start or destroy those services before the next step
 * depends on them. Every promise prints its outcome instead of settling in JavaScript.
 */
package uk.zalratro.ulla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Example, not a test: plays the host's part as React Native's JavaScript and bridge would, under
 * Robolectric. Run it with
 * mvn -q test -Dtest=AudioExample -Dexample.source=PATH_OR_URL -Dexample.output=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class AudioExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service controllers keyed by class name, so a later start reaches the running instance and a
     * stop can destroy it.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Each start command gets the next id, as Android gives every start a fresh one.
     */
    private int startId = 0;

    @Test
    public void run() throws Exception {
        String source = System.getProperty("example.source");
        String output = System.getProperty("example.output");
        List<NativeModule> modules = new AudioPackage().createNativeModules(new BridgeReactContext(app));
        PlaybackModule playback = (PlaybackModule) modules.get(0);
        RecordingModule recording = (RecordingModule) modules.get(1);
        // The device's part: Robolectric's player decodes nothing, so every source lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Arguments.createMap() builds a native map; a JavaOnlyMap stands in for it here.
        try (MockedStatic<Arguments> arguments = Mockito.mockStatic(Arguments.class)) {
            arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
            // Passes an empty headers map; source and output come from system properties and are
            // null when a property is not set.
            playback.createAudio(source, new JavaOnlyMap(), printing("load"));
            runServices();
            playback.play(printing("play"));
            playback.getPlaybackInfo(printing("info"));
            playback.pause(printing("pause"));
            playback.unload(printing("unload"));
            runServices();
            recording.start(output, printing("record"));
            runServices();
            recording.stop(printing("stop"));
            runServices();
        }
    }

    /** A promise that prints how JavaScript would see it settle. */
    private static Promise printing(String step) {
        // Mockito's default answer covers every Promise method, so resolve and each reject
        // overload all print, and the void methods return null.
        return Mockito.mock(Promise.class, invocation -> {
            System.out.println(step + ": " + invocation.getMethod().getName() + " "
                    + Arrays.toString(invocation.getArguments()));
            return null;
        });
    }

    /**
     * Android's part: Robolectric only records startService and stopService, so this stops,
     * creates and starts the services that were asked for, then runs the main thread's work.
     */
    private void runServices() throws ClassNotFoundException {
        // Stops are handled before starts, so a service stopped and started again in one round
        // ends as a fresh instance rather than the destroyed one.
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = running.remove(stop.getComponent().getClassName());
            // A stop for a service never started here has no controller and is skipped.
            if (controller != null) {
                controller.destroy();
            }
        }
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            // Created once per class; later starts deliver their intent to the same instance, as
            // Android does for a running service.
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                running.put(name, controller);
            }
            controller.withIntent(start).startCommand(0, ++startId);
        }
        // Lets posted work, such as a prepared callback, settle before the next step sends more
        // calls.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
