/*
 * Uses the screen as a person would: sign in, add a song, tap it, then work each control. Each tap
 * that starts the service is followed by deliver(), which hands the recorded intent to
 * PlaybackService. idleFor moves the clock so the one-second refresh and the timers run.
 * Notification actions and MediaSession callbacks are also exercised, as other ways to control the
 * same service.
 */
package com.echo.music.minimal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The README's start command: MainActivity started as the launcher does, then each music control used from its screen. */
public class MainActivityTest extends AppTest {
  /**
   * setup() creates, starts and resumes the activity, so the screen is built and the refresh
   * posted.
   */
  MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
  /**
   * Signing in first makes show() build the player screen.
   */
  MainActivity signedIn() { AuthStore.signIn(app, "ann"); return start(); }
  static ListView list(MainActivity activity) { return find(activity.getWindow().getDecorView(), v -> v instanceof ListView); }
  // Taps the first song in the library list and hands the resulting start to the service.
  PlaybackService tapSong(MainActivity activity) { list(activity).performItemClick(null, 0, 0); PlaybackService p = deliver(); idleFor(1000); return p; }
  /**
   * Reads the callback registered on the service's MediaSession through private fields, so tests
   * can call it as a media button would.
   */
  static MediaSession.Callback callback(PlaybackService p) { return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(p, "session"), "mCallback"), "mCallback"); }
  static Intent action(Notification n, String title) {
    // Returns the intent saved in the PendingIntent of the action with that title; an unknown
    // title fails the test.
    for (Notification.Action a : n.actions) if (a.title.equals(title)) return shadowOf(a.actionIntent).getSavedIntent();
    throw new AssertionError(title);
  }

  @Test public void signInNeedsAName() {
    // With no session, the form is shown.
    MainActivity activity = start();
    // The name field is still empty, so sign-in is refused.
    click(activity, "Sign in");
    assertNull(AuthStore.session(app)); assertEquals("Enter an account name.", ShadowToast.getTextOfLatestToast());
    ((EditText) find(activity, "Account name")).setText("ann"); click(activity, "Sign in");
    // Success rebuilds the screen, which now has Add.
    assertEquals("ann", AuthStore.account(app)); assertNotNull(find(activity, "Add"));
  }

  @Test public void signOutStopsBothServices() {
    // Playback is live before signing out.
    song("a.mp3", 60000); MainActivity activity = signedIn(); PlaybackService p = tapSong(activity);
    // A noise service built and started directly.
    NoiseService noise = Robolectric.buildService(NoiseService.class).create().startCommand(0, 1).get();
    click(activity, "Sign out");
    assertNotNull(find(activity, "Account name"));
    // resume under a cleared session stops the service and leaves no player.
    p.resume(); assertNull(p.player); assertTrue(shadowOf(p).isStoppedBySelf());
    // The noise service is checked only after a second of looper time has run.
    idleFor(1000); assertTrue(shadowOf(noise).isStoppedBySelf());
  }

  @Test public void addKeepsThePickedSong() {
    MainActivity activity = signedIn();
    click(activity, "Add");
    // The picker is recorded, not shown, so the test returns its result.
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction()); assertEquals("audio/*", pick.getType());
    Uri uri = Uri.parse("content://docs/song.mp3");
    // Delivers request 1 to onActivityResult as an OK result carrying the uri.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    // "song.mp3" equals the last path segment, the fallback title.
    assertEquals("song.mp3", MusicStore.find(app, uri.toString()).optString("title"));
    assertEquals(uri, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    assertEquals("song.mp3", list(activity).getAdapter().getItem(0));
  }

  @Test public void tapPlaysTheSongWithNotificationAndSession() throws Exception {
    String a = song("a.mp3", 60000), b = song("b.mp3", 60000); MainActivity activity = signedIn();
    // The list is in add order, so position 0 is a.
    list(activity).performItemClick(null, 0, 0);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals("play", start.getAction()); assertEquals(a, start.getStringExtra("uri"));
    // The queue is the whole library in order.
    assertEquals(Arrays.asList(a, b), Arrays.asList(start.getStringArrayExtra("queue")));
    PlaybackService p = Robolectric.buildService(PlaybackService.class, start).create().get();
    MediaMetadata[] metadata = {null};
    // A proxy binder stands in for the session's own and records the metadata the service sets.
    ReflectionHelpers.setField(ReflectionHelpers.getField(p, "session"), "mBinder", Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{Class.forName("android.media.session.ISession")}, (o, m, args) -> { if (m.getName().equals("setMetadata")) metadata[0] = (MediaMetadata) args[0]; return null; }));
    // deliver reuses p, which creating it made the active instance.
    deliver(start);
    assertTrue(p.playing());
    // The playback notification is posted under id 1.
    Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
    assertEquals("a.mp3", n.extras.getString(Notification.EXTRA_TITLE));
    // While playing, the second action reads Pause.
    assertEquals("Previous Pause Next Stop", Arrays.stream(n.actions).map(x -> x.title).reduce((x, y) -> x + " " + y).get());
    assertEquals("a.mp3", metadata[0].getString(MediaMetadata.METADATA_KEY_TITLE));
    PlaybackState state = ReflectionHelpers.getField(ReflectionHelpers.getField(p, "session"), "mPlaybackState");
    assertEquals(PlaybackState.STATE_PLAYING, state.getState());
  }

  @Test public void pauseAndResumeFromScreenNotificationAndSession() {
    song("a.mp3", 60000); MainActivity activity = signedIn(); PlaybackService p = tapSong(activity);
    // The screen's Pause sends a command that deliver hands on; idleFor lets the label refresh to
    // Play.
    click(activity, "Pause"); deliver(); idleFor(1000); assertFalse(p.playing());
    click(activity, "Play"); deliver(); assertTrue(p.playing());
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // The notification's own intents toggle the same service.
    deliver(action(shadowOf(nm).getNotification(1), "Pause")); assertFalse(p.playing());
    deliver(action(shadowOf(nm).getNotification(1), "Play")); assertTrue(p.playing());
    // Session callbacks are the third route to pause and play.
    callback(p).onPause(); assertFalse(p.playing());
    callback(p).onPlay(); assertTrue(p.playing());
  }

  @Test public void nextAndPreviousFromTheScreen() {
    String a = song("a.mp3", 60000), b = song("b.mp3", 60000); MainActivity activity = signedIn(); PlaybackService p = tapSong(activity);
    // Next moves from a to b and Previous comes back.
    click(activity, "Next"); deliver(); assertEquals(b, p.current.optString("uri"));
    click(activity, "Previous"); deliver(); assertEquals(a, p.current.optString("uri"));
  }

  @Test public void shuffleAndRepeatAreKeptForTheNextStart() {
    song("a.mp3", 60000); MainActivity activity = signedIn(); tapSong(activity);
    // One tap each: shuffle from off to on, and repeat from off to all.
    click(activity, "Shuffle off"); click(activity, "Repeat off");
    assertEquals("Shuffle on", text(activity, "Shuffle")); assertEquals("Repeat all", text(activity, "Repeat"));
    // A new instance reads both settings back from the playback preferences.
    PlaybackService next = Robolectric.buildService(PlaybackService.class).create().get();
    assertTrue(next.shuffle); assertEquals(1, next.repeat);
  }

  @Test public void seekIsClampedToTheSong() {
    song("a.mp3", 60000); MainActivity activity = signedIn(); PlaybackService p = tapSong(activity);
    // Ten seconds forward, to within 100 ms.
    int at = p.position(); click(activity, "+10 s"); assertEquals(at + 10000, p.position(), 100);
    // Two -10 s taps from about 10 s end at 0, not below.
    click(activity, "-10 s"); click(activity, "-10 s"); assertEquals(0, p.position(), 100);
    // A seek past the 60 s length ends at 60 s.
    callback(p).onPause(); callback(p).onSeekTo(90000); idle(); assertEquals(60000, p.position(), 100);
  }

  @Test public void sleepTimerPausesAndKeepsTheSong() {
    // A one-hour song outlasts the first 15-minute step.
    song("a.mp3", 3600000); MainActivity activity = signedIn(); PlaybackService p = tapSong(activity);
    click(activity, "Timer off"); assertNotEquals("Timer off", text(activity, "Timer"));
    // Fifteen minutes plus a second lets the timer fire and the refresh redraw.
    idleFor(15 * 60000 + 1000);
    // The timer pauses and gives up audio focus, but the song stays prepared and current.
    assertFalse(p.playing()); assertTrue(p.prepared); assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest()); assertEquals("a.mp3", p.current.optString("title"));
    // With the deadline cleared, update() resets the label.
    assertEquals("Timer off", text(activity, "Timer"));
  }

  @Test public void stopFromScreenNotificationAndSession() {
    String a = song("a.mp3", 60000); MainActivity activity = signedIn(); PlaybackService p = tapSong(activity);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // Read before stopping, because stopping removes the notification.
    Intent stop = action(shadowOf(nm).getNotification(1), "Stop");
    click(activity, "Stop"); deliver();
    // Stop releases the player, stops the service and cancels its notification.
    assertNull(p.player); assertTrue(shadowOf(p).isStoppedBySelf()); assertNull(shadowOf(nm).getNotification(1));
    // The saved notification Stop intent still stops a fresh playback.
    play(a); deliver(stop); assertNull(p.player);
    play(a); callback(p).onStop(); assertNull(p.player); assertNull(shadowOf(nm).getNotification(1));
  }

  @Test public void failuresShowOnTheScreen() {
    // b is in the library, but its shadow player throws IOException when opened.
    String a = song("a.mp3", 60000), b = "content://docs/broken.mp3"; MusicStore.add(app, b, "broken");
    ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(b)), new IOException());
    MainActivity activity = signedIn();
    // A uri that was never added to the library.
    PlaybackService p = play("content://docs/gone.mp3"); idleFor(1000);
    assertTrue(text(activity, "Nothing").endsWith("This song is no longer in your library."));
    play(b); idleFor(1000); assertTrue(text(activity, "broken").endsWith("File unavailable. Add it again from your phone."));
    // An error reported by the player during playback.
    play(a); shadowOf(p.player).invokeErrorListener(1, 0); idleFor(1000);
    assertTrue(text(activity, "a.mp3").endsWith("Cannot play this file. Try MP3, WAV or M4A audio."));
  }
}
