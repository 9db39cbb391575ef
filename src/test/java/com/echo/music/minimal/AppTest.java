/*
 * Base class for the Robolectric tests. It holds the application, drains the main looper,
 * registers playable fake songs and finds views by their text. Started services are only recorded,
 * so deliver() creates PlaybackService once and hands it each intent. Statics in NoiseService,
 * PlaybackService and NoiseEngine outlive a test, so reset() clears them afterwards.
 */
package com.echo.music.minimal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Shared steps: the services that the app starts are created and handed their intents as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  final Application app = RuntimeEnvironment.getApplication();

  @After public void reset() {
    // A noise service left running is destroyed before its statics are cleared.
    if (NoiseService.active != null) NoiseService.active.onDestroy();
    // These statics stay set from one test to the next unless cleared here.
    PlaybackService.active = null; NoiseService.timerMinutes = 0; NoiseEngine.ear = 0;
  }
  /**
   * Runs every main-looper task that is due now, without moving the clock.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  /**
   * Moves the main looper's clock forward by ms and runs what falls due, such as refreshes and
   * timers.
   */
  static void idleFor(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

  // A song in the library that Robolectric's MediaPlayer can play for ms milliseconds.
  String song(String name, int ms) {
    String uri = "content://docs/" + name; MusicStore.add(app, uri, name);
    // MediaInfo with duration ms and no preparation delay lets the shadow MediaPlayer open this
    // uri.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(ms, 0));
    return uri;
  }
  PlaybackService deliver(Intent intent) {
    // Builds and creates the service only when none is active; the later lines assume create sets
    // PlaybackService.active.
    if (PlaybackService.active == null) Robolectric.buildService(PlaybackService.class, intent).create();
    // Every intent uses start id 1, and the idle lets work posted by the command finish.
    PlaybackService.active.onStartCommand(intent, 0, 1); idle(); return PlaybackService.active;
  }
  /**
   * Takes the next intent the app passed to startService or startForegroundService.
   */
  PlaybackService deliver() { return deliver(shadowOf(app).getNextStartedService()); }
  /**
   * Sends the same play intent a library tap sends, with the given queue.
   */
  PlaybackService play(String uri, String... queue) { return deliver(new Intent(app, PlaybackService.class).setAction("play").putExtra("uri", uri).putExtra("queue", queue)); }

  /**
   * Depth-first search that returns the first matching view, the root included, or null.
   */
  @SuppressWarnings("unchecked")
  static <T extends View> T find(View view, Predicate<View> match) {
    if (match.test(view)) return (T) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), match); if (found != null) return (T) found;
    }
    return null;
  }
  static <T extends View> T find(Activity activity, String text) {
    // Matches a TextView whose text starts with text or whose hint equals it, so "Timer" finds
    // "Timer 15 min".
    return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && (((TextView) v).getText().toString().startsWith(text) || text.equals(String.valueOf(((TextView) v).getHint()))));
  }
  /**
   * Idles after the tap so the work the click posted runs before the test goes on.
   */
  static void click(Activity activity, String text) { find(activity, text).performClick(); idle(); }
  static String text(Activity activity, String start) { return ((TextView) find(activity, start)).getText().toString(); }
}
