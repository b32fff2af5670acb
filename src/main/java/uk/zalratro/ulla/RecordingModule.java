/*
 * Exposes RecordingForegroundService to JavaScript as RecordingModule: start launches the service
 * with an output path and a ResultReceiver that settles its promise, and stop ends the service and
 * resolves with the last path given to start.
 */
package uk.zalratro.ulla;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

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
     * Resolves once the service has started recording, and rejects if the recorder could not
     * start, e.g. for an output path that cannot be written or a microphone in use.
     */
    @ReactMethod
    public void start(String filePath, Promise promise) {
        // Stopping any earlier service first finalizes its recording through onDestroy before a
        // new one starts.
        if (currentServiceIntent != null) {
            reactContext.stopService(currentServiceIntent);
        }
        currentServiceIntent = new Intent(reactContext, RecordingForegroundService.class);
        currentServiceIntent.putExtra("filePath", filePath);
        // With a null handler, onReceiveResult runs on the thread that calls send, which is the
        // service's onStartCommand.
        currentServiceIntent.putExtra("result", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 1) {
                    promise.resolve(null);
                } else {
                    promise.reject("RECORDING_FAILED", "Recording could not start");
                }
            }
        });
        this.filePath = filePath;
        reactContext.startService(currentServiceIntent);
    }

    @ReactMethod
    public void stop(Promise promise) {
        // Resolves with the path even if no recording is running, and with null when start was
        // never called.
        if (currentServiceIntent != null) {
            reactContext.stopService(currentServiceIntent);
        }
        promise.resolve(filePath);
    }
}
