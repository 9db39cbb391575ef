/*
 * Streams generated noise in a foreground service, through a 48 kHz, 16-bit stereo AudioTrack fed
 * from its own audio-priority thread. onStartCommand checks for a session and goes foreground. It
 * then takes audio focus, builds and starts the track, holds a partial wake lock, and starts the
 * worker plus a once-a-second tick on the main looper. The worker keeps reading NoiseEngine.ear,
 * routes the track to that side through StereoOutput and writes buffers filled by NoiseEngine
 * until running turns false. The tick, focus loss, the stop action and a failed write all end in
 * stopSelf, and onDestroy clears running before it tears down the track, wake lock and focus.
 */
package com.echo.music.minimal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

public class NoiseService extends Service {
    /**
     * Set to this instance only after playback has started, and cleared in onDestroy; volatile, so
     * other threads see the change.
     */
    public static volatile NoiseService active;
    /**
     * Outlives each instance: setTimer stores the last value here, and the next start applies it
     * again. Zero means no timer.
     */
    public static int timerMinutes = 0;
    /**
     * The worker loop reads this on every pass, and clearing it in onDestroy is what ends that
     * loop.
     */
    public volatile boolean running;
    /**
     * Both are elapsedRealtime milliseconds; a deadline of 0 means no timer, and only the tick
     * checks it, so a timer can end up to a second late.
     */
    public long started, deadline;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private AudioTrack track;
    private Thread worker;
    private PowerManager.WakeLock wake;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Stops once the session is gone or the timer ran out, otherwise re-checks access every second.
    private final Runnable tick = new Runnable() {
        public void run() {
            if (AuthStore.session(NoiseService.this) == null ||
                    (deadline > 0 && SystemClock.elapsedRealtime() >= deadline)) stopSelf();
            else {
                AccessCheck.check(NoiseService.this);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Null until onStartCommand has built the track.
     */
    public AudioTrack outputTrack() { return track; }

    public void onCreate() {
        super.onCreate();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any negative focus change, transient or permanent, stops the service rather than pausing
        // it.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(StereoOutput.attributes())
                .setOnAudioFocusChangeListener(change -> { if (change < 0) stopSelf(); })
                .build();
        NotificationChannel channel = new NotificationChannel("cmn_noise", "CMN noise playback", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action from the notification button is handled before the session check.
        if (intent != null && "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        if (AuthStore.session(this) == null) { stopSelf(); return START_NOT_STICKY; }
        // startForeground runs before the running check, so a repeat start only refreshes the
        // notification and leaves the playing track alone.
        startForeground(2, notification());
        if (running) return START_NOT_STICKY;
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { stopSelf(); return START_NOT_STICKY; }
        // Any setup failure calls stopSelf, and onDestroy skips the track and wake lock when they
        // were never created.
        try {
            int rate = 48000, channels = AudioFormat.CHANNEL_OUT_STEREO, encoding = AudioFormat.ENCODING_PCM_16BIT;
            // The buffer is at least 8192 bytes: at 4 bytes per stereo frame that is 2048 frames,
            // about 43 ms at 48 kHz.
            int min = Math.max(8192, AudioTrack.getMinBufferSize(rate, channels, encoding));
            track = new AudioTrack.Builder()
                    .setAudioAttributes(StereoOutput.attributes())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setChannelMask(channels).setEncoding(encoding).build())
                    .setBufferSizeInBytes(min).build();
            StereoOutput.configure(track);
            // Routes the track to the chosen ear before play starts, so the first samples already
            // come out on the selected channel.
            StereoOutput.select(track, NoiseEngine.ear);
            track.play();
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CMN:NoisePlayback");
            wake.acquire();
            running = true; active = this; started = SystemClock.elapsedRealtime();
            setTimer(timerMinutes);
            // Local copy, so the worker keeps writing to this track whatever happens to the field.
            AudioTrack output = track;
            // StereoOutput throws IllegalStateException when a volume change or write fails. While
            // still running, that posts stopSelf to the main thread; after shutdown it is ignored.
            worker = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                // 2048 shorts are 1024 stereo frames, so each write is 4096 bytes.
                NoiseEngine engine = new NoiseEngine(); short[] buffer = new short[2048];
                try {
                    // The ear is read again on each pass, so a change takes effect at the next
                    // buffer boundary.
                    while (running) { int ear = NoiseEngine.ear; StereoOutput.select(output, ear); engine.fill(buffer, ear); StereoOutput.write(output, buffer); }
                } catch (IllegalStateException e) { if (running) handler.post(this::stopSelf); }
            }, "CMNBackgroundNoise");
            worker.start(); handler.post(tick);
        } catch (Exception e) { stopSelf(); }
        return START_NOT_STICKY;
    }

    public void setTimer(int minutes) {
        timerMinutes = minutes;
        // The deadline counts from now, not from started: 30 minutes gives now + 1,800,000 ms, and
        // 0 clears it.
        deadline = minutes == 0 ? 0 : SystemClock.elapsedRealtime() + minutes * 60000L;
    }

    Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, NoiseActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The stop intent comes back to onStartCommand with the action stop, under a request code
        // different from the open intent's.
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, NoiseService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "cmn_noise").setSmallIcon(R.drawable.ic_play).setContentTitle("CMN")
                .setContentText("Noise playing · tap to open controls").setContentIntent(open).setOnlyAlertOnce(true).setOngoing(true)
                .setCategory(Notification.CATEGORY_TRANSPORT).addAction(android.R.drawable.ic_media_pause, "Stop", stop).build();
    }

    public IBinder onBind(Intent intent) { return null; }

    public void onDestroy() {
        // Clearing running first lets the worker leave its loop, and removing callbacks keeps the
        // tick from posting itself again.
        running = false; handler.removeCallbacksAndMessages(null);
        if (track != null) {
            // Pausing and flushing come before the join, which waits at most 400 ms, so the track
            // is released only after the worker has had a chance to stop writing.
            try { track.pause(); track.flush(); } catch (Exception e) {}
            if (worker != null) try { worker.join(400); } catch (Exception e) {}
            track.release();
        }
        if (wake != null && wake.isHeld()) wake.release();
        audio.abandonAudioFocusRequest(focus); active = null; stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
