/*
 * Plays one audio source in a foreground service that PlaybackModule drives from JavaScript. An
 * intent without a play, pause or stop action carries a file path and optional JSON headers. For
 * such an intent the service builds a MediaPlayer, prepares it asynchronously and broadcasts
 * PlaybackServiceReady, with an error extra when loading fails. Later control comes either from
 * the notification buttons, which send ACTION_PLAY, ACTION_PAUSE or ACTION_STOP back to
 * onStartCommand, or from direct calls through the static instance that onCreate sets and
 * onDestroy clears. The isPlaying flag is shared by the notification, the module's queries and
 * setRate, and changes only in the start, seek-and-play, pause, stop and unload paths.
 */
package uk.zalratro.ulla;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackForegroundService extends Service {
    public static final String CHANNEL_ID = "PlaybackForegroundService";
    public static final String ACTION_PLAY = "uk.zalratro.ulla.ACTION_PLAY";
    public static final String ACTION_STOP = "uk.zalratro.ulla.ACTION_STOP";
    public static final String ACTION_PAUSE = "uk.zalratro.ulla.ACTION_PAUSE";

    private MediaPlayer mediaPlayer;
    private boolean isPlaying = false;
    /**
     * Set in onCreate and cleared in onDestroy; PlaybackModule reaches the running service only
     * through getInstance, so it reads null before the first start and after the service is
     * destroyed.
     */
    private static PlaybackForegroundService instance;
    /**
     * Milliseconds of media that can be played: the full duration for local files, or the buffered
     * share of it for streams, written by the listeners in createMedia.
     */
    private int playableDuration = 0;

    public static PlaybackForegroundService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("uk.ulla.bot.log", "Write instance");
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The player is released and the notification removed before the static reference is
        // cleared, so calls made after this see no instance rather than a released player.
        unload();
        instance = null;
        stopSelf();
        super.onDestroy();
    }

    public void notifyServiceReady() {
        Intent intent = new Intent("PlaybackServiceReady");
        // Deliver the broadcast only within this app's package
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sent in place of readiness when the player cannot load, so createAudio rejects with the
     * error.
     */
    private void notifyServiceFailed(String error) {
        Intent intent = new Intent("PlaybackServiceReady");
        intent.setPackage(getPackageName());
        intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any intent whose action is not one of the three constants, including one with no action,
        // is treated as a load request in the final branch.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            startPlayback();
        } else if (ACTION_PAUSE.equals(action)) {
            pausePlayback();
        } else if (ACTION_STOP.equals(action)) {
            // Stop only asks the system to end the service; onDestroy then unloads the player and
            // removes the notification.
            stopSelf();
        } else {
            String filePath = intent.getStringExtra("filePath");
            String headers = intent.getStringExtra("headers");
            Map<String, String> headersMap = null;
            // If the JSON cannot be parsed, headersMap stays null and createMedia falls back to
            // the plain path overload of setDataSource.
            if (headers != null) {
                try {
                    headersMap = jsonToMap(headers);
                } catch (Exception e) {
                    Log.e("uk.ulla.bot.log", "Failed to parse headers: " + e);
                }
            }
            createMedia(filePath, headersMap);
        }
        return START_NOT_STICKY;
    }

    /**
     * Copies each top-level key into a string map; getString turns non-string values such as
     * numbers into their text, and malformed JSON throws JSONException to the caller.
     */
    private Map<String, String> jsonToMap(String jsonString) throws JSONException {
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Runs before each startForeground in startPlayback; registering the same channel ID again
     * does not add a second channel, and below Android O there are no channels to create.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Audio Playback",
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.enableVibration(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Does nothing while a player exists, so a new source needs unload first;
     * PlaybackModule.createAudio stops the running service before sending one. With a header map,
     * even an empty one, the source is set from a Uri plus those headers; with null it is set from
     * the raw path.
     */
    private MediaPlayer createMedia(String filePath, Map<String, String> headers) {
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                Uri mediaUri = Uri.parse(filePath);
                if (headers != null) {
                    mediaPlayer.setDataSource(this, mediaUri, headers);
                } else {
                    mediaPlayer.setDataSource(filePath);
                }

                mediaPlayer.setOnPreparedListener(mp -> {
                    // A local file is fully playable once prepared, so playableDuration goes
                    // straight to the full duration.
                    if (isLocalFile(filePath)) {
                        playableDuration = mediaPlayer.getDuration();
                    }
                    notifyServiceReady();
                });

                mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                    if (!isLocalFile(filePath)) {
                        // Streams report buffered progress as a percentage: at 40 percent of a
                        // 200000 ms track this gives 0.4 times 200000, or 80000 ms.
                        playableDuration = (int) (percent / 100.0f * getDuration());
                    }
                });

                // A preparation that fails reports its error instead of readiness.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    // An error after preparation sends the same broadcast, which reaches only a
                    // receiver still registered at that time.
                    notifyServiceFailed("MediaPlayer error " + what + ", " + extra);
                    return false;
                });

                // Returns at once. Readiness is reported through the prepared or error listener.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // setDataSource and prepareAsync can throw synchronously, for example on a null or
                // unreadable path, so this reports failure the same way the error listener does;
                // the half-built player stays in place until unload.
                Log.e("uk.ulla.bot.log", "Exception: " + e);
                notifyServiceFailed(e.toString());
            }
        }
        return mediaPlayer;
    }

    /**
     * A null path counts as remote, so buffering updates rather than preparation set
     * playableDuration.
     */
    private boolean isLocalFile(String filePath) {
        if (filePath == null)
            return false;

        return filePath.startsWith("file://") ||
                filePath.startsWith("/") ||
                filePath.startsWith(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Needs a prepared player: if none exists or start throws, the exception is caught and logged,
     * isPlaying is not set and no foreground notification is posted, which PlaybackModule.play
     * checks afterwards.
     */
    public void startPlayback() {
        createNotificationChannel();
        try {
            mediaPlayer.start();
            isPlaying = true;
            // isPlaying is set before the notification is built so it shows the Pause action and
            // the Playing text.
            startForeground(1, buildNotification());
        } catch (Exception e) {
            Log.e("uk.ulla.bot.log", "Exception: " + e);
        }
    }

    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        Intent playIntent = new Intent(this, PlaybackForegroundService.class);
        playIntent.setAction(ACTION_PLAY);
        // Request codes 0, 1 and 2 keep the three service PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT refreshes an existing one instead of keeping its old contents.
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent pauseIntent = new Intent(this, PlaybackForegroundService.class);
        pauseIntent.setAction(ACTION_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 1, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, PlaybackForegroundService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 2, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendingIntent;
        // The content intent opens MainActivity; from Android S a PendingIntent names its
        // mutability explicitly, while below S this uses immutable with update-current.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Ulla is playing")
                .setContentText(isPlaying ? "Playing" : "Paused")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_notification)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Only one of Pause or Play appears, chosen by isPlaying, and Stop is always added after
        // it.
        if (isPlaying) {
            notificationBuilder.addAction(R.mipmap.ic_pause, "Pause", pausePendingIntent);
        } else {
            notificationBuilder.addAction(R.mipmap.ic_play, "Play", playPendingIntent);
        }

        notificationBuilder.addAction(R.mipmap.ic_stop, "Stop", stopPendingIntent);

        return notificationBuilder.build();
    }

    private void updateNotification() {
        Notification notification = buildNotification();
        // Calling startForeground again with the same ID 1 replaces the posted notification in
        // place.
        startForeground(1, notification);
    }

    /**
     * Leaves MediaPlayer in its stopped state, from which start needs a new prepare, whereas
     * pausePlayback keeps the player resumable. The notification is not rebuilt here.
     */
    public void stopPlayback() {
        if (isPlaying && mediaPlayer != null) {
            mediaPlayer.stop(); // Stop the MediaPlayer
        }
        isPlaying = false;
    }

    /**
     * Can run with no player: stopPlayback and the null check skip it, and stopForeground(true)
     * still removes any posted notification.
     */
    public void unload() {
        stopPlayback();
        if (mediaPlayer != null) {
            mediaPlayer.release(); // Release the current MediaPlayer instance
            mediaPlayer = null; // Set mediaPlayer to null
        }
        isPlaying = false;
        stopForeground(true); // Remove the notification
    }

    /**
     * Returns milliseconds, or 0 when no player exists, so getPlaybackInfo can read it without its
     * own check.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public int getPlayableDuration() {
        return playableDuration;
    }

    public boolean getIsPlaying() {
        return isPlaying;
    }

    /**
     * Seeks and starts in one step and marks the player as playing, but leaves the notification as
     * it was.
     */
    public void playFromPosition(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            isPlaying = true;
            Log.e("uk.ulla.bot.log", "Playing from position: " + position);
        } else {
            Log.e("uk.ulla.bot.log", "Media player is not prepared");
        }
    }

    public void setPosition(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        } else {
            Log.e("uk.ulla.bot.log", "Media player is not prepared");
        }
    }

    public void pausePlayback() {
        // A pause while not playing is ignored, so the notification is rebuilt only on a real
        // change, now with the Play action and Paused text.
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
            updateNotification(); // Update the notification to show the play button
        }
    }

    /**
     * rate is a speed multiplier, e.g. 1.5 plays half again as fast. It does not start playback.
     */
    public void setRate(float rate) {
        if (mediaPlayer != null) {
            // The current parameters are read back and only their speed is changed, so the other
            // playback settings carry over.
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(rate));
            // A nonzero speed starts a prepared or paused player, so one that is not meant to play
            // is paused again.
            if (!isPlaying && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }
}
