/*
 * Shares state with NoiseService and NoiseEngine only through their statics: active for the
 * running instance, timerMinutes for the chosen length and ear for the channel the worker reads.
 * Taps write those statics and call update() at once. A one-second loop, started in onResume and
 * removed in onPause, keeps the status and countdown current. The layout reuses MainActivity's
 * static row and button helpers.
 */
package com.echo.music.minimal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Noise controls, built in code like MainActivity's: start and stop, the ear, the timer and a status
 * line refreshed every second.
 */
public class NoiseActivity extends Activity {
    /**
     * Indexed by NoiseEngine.ear, so 0, 1 and 2 read Both, Left and Right.
     */
    private static final String[] EARS = {"Both", "Left", "Right"};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private Button timer;
    private final Runnable refresh = new Runnable() {
        public void run() { update(); handler.postDelayed(this, 1000); }
    };

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); setContentView(root);
        status = new TextView(this); root.addView(status);
        LinearLayout run = MainActivity.row(this, root);
        // Started as a foreground service, which must then show its notification.
        MainActivity.button(this, run, R.drawable.ic_play, "Start", v -> startForegroundService(new Intent(this, NoiseService.class)));
        // Stop uses the service's stop action, which works even when signed out.
        MainActivity.button(this, run, 0, "Stop", v -> startService(new Intent(this, NoiseService.class).setAction("stop")));
        LinearLayout ears = MainActivity.row(this, root);
        // ear copies i because the lambda needs an effectively final value. A tap sets the shared
        // ear, which the worker uses from its next buffer.
        for (int i = 0; i < EARS.length; i++) { int ear = i; MainActivity.button(this, ears, 0, EARS[i], v -> { NoiseEngine.ear = ear; update(); }); }
        // While noise plays the timer restarts from now; otherwise the choice waits for the next start.
        timer = MainActivity.button(this, MainActivity.row(this, root), 0, "", v -> {
            // Steps from the stored choice: 0 to 15, 15 to 30, 30 to 60 and 60 back to 0.
            int minutes = MainActivity.nextTimer(NoiseService.timerMinutes); NoiseService service = NoiseService.active;
            if (service != null) service.setTimer(minutes); else NoiseService.timerMinutes = minutes;
            update();
        });
    }

    protected void onResume() { super.onResume(); handler.post(refresh); }
    protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }

    void update() {
        // playing needs both a live instance and its running flag.
        NoiseService service = NoiseService.active; boolean playing = service != null && service.running;
        // e.g. playing on the left with 14:59 to go reads "Playing · Left · 14:59 left"; the
        // countdown appears only while a deadline is set.
        status.setText((playing ? "Playing" : "Stopped") + " · " + EARS[NoiseEngine.ear]
                + (playing && service.deadline > 0 ? " · " + MainActivity.clock(service.deadline - SystemClock.elapsedRealtime()) + " left" : ""));
        // Shows the chosen minutes, not the time left.
        timer.setText(NoiseService.timerMinutes == 0 ? "Timer off" : "Timer " + NoiseService.timerMinutes + " min");
    }
}
