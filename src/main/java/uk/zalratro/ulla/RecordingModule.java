package uk.zalratro.ulla;

import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Bridge to the recording service. The path is kept so stop() can hand it back.
 */
public class RecordingModule extends ReactContextBaseJavaModule {
    private final ReactContext reactContext;
    private Intent currentServiceIntent;
    private String filePath;

    public RecordingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RecordingModule";
    }

    /**
     * Resolves as soon as the service is asked to start, not when recording actually begins.
     */
    @ReactMethod
    public void start(String filePath, Promise promise) {
        if (currentServiceIntent != null) {
            reactContext.stopService(currentServiceIntent);
        }
        currentServiceIntent = new Intent(reactContext, RecordingForegroundService.class);
        currentServiceIntent.putExtra("filePath", filePath);
        this.filePath = filePath;
        reactContext.startService(currentServiceIntent);

        promise.resolve(null);
    }

    /**
     * Resolves with the path from the last start call, or null if start was never called.
     */
    @ReactMethod
    public void stop(Promise promise) {
        if (currentServiceIntent != null) {
            reactContext.stopService(currentServiceIntent);
        }
        promise.resolve(filePath);
    }
}
