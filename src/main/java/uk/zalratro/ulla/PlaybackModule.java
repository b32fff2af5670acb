/*
 * Exposes PlaybackForegroundService to JavaScript as the PlaybackModule native module. createAudio
 * loads a source by starting the service with a path and JSON headers, and settles its promise
 * from the service's PlaybackServiceReady broadcast. Every other method reaches the running
 * service through its static instance. Each of them rejects with SERVICE_NOT_RUNNING when there is
 * none, except unload, which always resolves, so createAudio has to start the service before
 * control calls can succeed.
 */
package uk.zalratro.ulla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;

public class PlaybackModule extends ReactContextBaseJavaModule {
    private final ReactContext reactContext;
    /**
     * Intent of the last started service, kept so createAudio and unload can stop it.
     */
    private Intent currentServiceIntent;
    private String filePath;

    public PlaybackModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "PlaybackModule";
    }

    /**
     * The promise resolves when the service broadcasts readiness after preparing, and rejects
     * when the broadcast carries the error that kept the player from loading.
     */
    @ReactMethod
    public void createAudio(String filePath, ReadableMap headers, Promise promise) {
        // Stopping the previous service first lets its onDestroy release the old player, since the
        // service's createMedia ignores a new source while one exists.
        if (currentServiceIntent != null) {
            reactContext.stopService(currentServiceIntent);
        }
        currentServiceIntent = new Intent(reactContext, PlaybackForegroundService.class);
        currentServiceIntent.putExtra("filePath", filePath);
        this.filePath = filePath;

        // Headers travel as a JSON string and are parsed back into a string map by the service; a
        // map is always sent, so the service takes its header path even when it is empty.
        JSONObject headersJSON = new JSONObject(headers.toHashMap());
        currentServiceIntent.putExtra("headers", headersJSON.toString());

        // Register a BroadcastReceiver to receive the "PlaybackServiceReady" broadcast
        ReactApplicationContext context = getReactApplicationContext();
        // The receiver is registered before the service starts, so a fast preparation cannot
        // broadcast before anyone listens.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Unregistering on the first broadcast settles the promise exactly once, with
                // either readiness or the error extra.
                context.unregisterReceiver(this); // Unregister the receiver after receiving the broadcast
                String error = intent.getStringExtra("error");
                if (error != null) {
                    promise.reject("LOAD_FAILED", error);
                } else {
                    promise.resolve(null); // Resolve the promise when the "PlaybackServiceReady" signal is received
                }
            }
        };

        // From Android Tiramisu the receiver is registered as not exported, so only broadcasts
        // from this app reach it; the service sets its own package on each broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter("PlaybackServiceReady"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter("PlaybackServiceReady"));
        }

        // Start the playback service
        context.startService(currentServiceIntent);
    }

    @ReactMethod
    public void play(Promise promise) {
        PlaybackForegroundService service = PlaybackForegroundService.getInstance();
        if (service != null) {
            // startPlayback catches its own exceptions and returns nothing, so the flag read next
            // is the only sign of success.
            service.startPlayback();
            // isPlaying is set only when the player started.
            if (service.getIsPlaying()) {
                promise.resolve(null);
            } else {
                promise.reject("PLAYBACK_FAILED", "Playback could not start");
            }
        } else {
            promise.reject("SERVICE_NOT_RUNNING", "Playback service is not running");
        }
    }

    @ReactMethod
    public void stop(Promise promise) {
        PlaybackForegroundService service = PlaybackForegroundService.getInstance();
        if (service != null) {
            // Resolves even when nothing was playing, since stopPlayback only touches a player
            // that is playing.
            service.stopPlayback();
            promise.resolve(null);
        } else {
            promise.reject("SERVICE_NOT_RUNNING", "Playback service is not running");
        }
    }

    @ReactMethod
    public void unload(Promise promise) {
        PlaybackForegroundService service = PlaybackForegroundService.getInstance();
        if (service != null) {
            // The player is released directly before the service is stopped, and the promise
            // resolves even when no service was running.
            service.unload();
        }
        if (currentServiceIntent != null) {
            reactContext.stopService(currentServiceIntent);
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void getPlaybackInfo(Promise promise) {
        PlaybackForegroundService service = PlaybackForegroundService.getInstance();
        if (service != null) {
            // All values are milliseconds from MediaPlayer; currentPosition and duration fall back
            // to 0 when the service has no player.
            int currentPosition = service.getCurrentPosition();
            int duration = service.getDuration();
            int playableDuration = service.getPlayableDuration();
            boolean isPlaying = service.getIsPlaying();

            WritableMap resultMap = Arguments.createMap();
            resultMap.putInt("currentPosition", currentPosition);
            resultMap.putInt("duration", duration);
            resultMap.putInt("playableDuration", playableDuration);
            resultMap.putBoolean("isPlaying", isPlaying);

            promise.resolve(resultMap);
        } else {
            promise.reject("SERVICE_NOT_RUNNING", "Playback service is not running");
        }
    }

    @ReactMethod
    public void playFromPositionAsync(int positionMillis, Promise promise) {
        PlaybackForegroundService service = PlaybackForegroundService.getInstance();
        if (service != null) {
            // Resolves even if the service had no player, since playFromPosition then only logs.
            service.playFromPosition(positionMillis);
            promise.resolve(null);
        } else {
            promise.reject("SERVICE_NOT_RUNNING", "Playback service is not running");
        }
    }

    @ReactMethod
    public void setPositionAsync(int positionMillis, Promise promise) {
        PlaybackForegroundService service = PlaybackForegroundService.getInstance();
        if (service != null) {
            // Seeks without changing the playing state; like playFromPositionAsync it resolves
            // when no player exists.
            service.setPosition(positionMillis);
            promise.resolve(null);
        } else {
            promise.reject("SERVICE_NOT_RUNNING", "Playback service is not running");
        }
    }

    @ReactMethod
    public void pause(Promise promise) {
        PlaybackForegroundService service = PlaybackForegroundService.getInstance();
        if (service != null) {
            // A pause while already paused is ignored by the service and still resolves.
            service.pausePlayback();
            promise.resolve(null);
        } else {
            promise.reject("SERVICE_NOT_RUNNING", "Playback service is not running");
        }
    }

    @ReactMethod
    public void setRate(float rate, Promise promise) {
        PlaybackForegroundService service = PlaybackForegroundService.getInstance();
        if (service != null) {
            // The new speed applies without starting playback, as the service pauses again a
            // player that is not meant to play.
            service.setRate(rate);
            promise.resolve(null);
        } else {
            promise.reject("SERVICE_NOT_RUNNING", "Playback service is not running");
        }
    }

}
