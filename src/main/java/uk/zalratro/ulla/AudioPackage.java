/*
 * Gives React Native the two audio modules, each built fresh around the context it is handed, and
 * no view managers.
 */
package uk.zalratro.ulla;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the two audio bridge modules with React Native. It has no views.
 */
public class AudioPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Order matters: the tests and the example take playback at index 0 and recording at index
        // 1.
        return Arrays.asList(new PlaybackModule(reactContext), new RecordingModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
