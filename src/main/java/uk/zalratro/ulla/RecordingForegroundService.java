/*
 * Records microphone audio to a file inside a foreground service that RecordingModule starts and
 * stops. onStartCommand posts the ongoing notification and starts a MediaRecorder on the path from
 * the intent. It then reports through the intent's ResultReceiver whether recording began.
 * Stopping the service runs onDestroy, which finalizes and releases the recorder.
 */
package uk.zalratro.ulla;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class RecordingForegroundService extends Service {
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    private MediaRecorder recorder;
    /**
     * Null until StartRecorder succeeds, true while recording and false after StopRecorder, which
     * is why the checks compare against Boolean.TRUE.
     */
    private Boolean isRecording;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        StopRecorder();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filePath = intent.getStringExtra("filePath");

        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Recording in progress")
                .setContentText("Ulla is currently recording the meeting")
                .setSmallIcon(R.mipmap.ic_notification)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        // The service enters the foreground with its notification before the microphone is opened.
        startForeground(1, notification.build());

        StartRecorder(filePath);
        // Tells RecordingModule whether recording began: 1 if so, else 0.
        ResultReceiver result = intent.getParcelableExtra("result");
        result.send(Boolean.TRUE.equals(isRecording) ? 1 : 0, null);
        // START_NOT_STICKY keeps the system from recreating the service, and so a recorder, after
        // killing it.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel ID separate from playback, at default rather than low importance.
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Audio Recording",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * stop() is called only on a recorder that actually started. release() runs in every case,
     * also when stop() fails because no audio was captured yet.
     */
    public void StopRecorder() {
        // isRecording stays null when the recorder failed to start
        if (Boolean.TRUE.equals(isRecording)) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("uk.ulla.bot.log", "Exception: " + e);
            }
        }
        // After release, recorder is null and isRecording false, so the next recording needs
        // StartRecorder to build a new recorder.
        recorder.release();
        recorder = null;
        isRecording = false;
    }

    public void StartRecorder(String filePath) {
        recorder = new MediaRecorder();

        // MediaRecorder takes the source before the output format, and the format before the
        // encoder and its parameters. These settings give stereo AAC at 44100 Hz and 128000 bits
        // per second, about 16000 bytes per second or 960000 per minute.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(2);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(128000);
        recorder.setOutputFile(filePath);

        try {
            // prepare opens the output file and start claims the microphone; if either throws,
            // isRecording stays null and the result sent to RecordingModule is 0.
            recorder.prepare();
            recorder.start();
            isRecording = true;
        } catch (Exception e) {
            Log.e("uk.ulla.bot.log", "Exception: " + e);
            // Nothing records, so the service and its notification go; onDestroy releases.
            stopSelf();
        }
    }
}
