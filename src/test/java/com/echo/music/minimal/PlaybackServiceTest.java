/*
 * Drives PlaybackService without the screen. Each test signs in or writes a session itself, then
 * adds songs through song(). The service is driven through play() and direct calls, and the looper
 * is idled so completion and timers run.
 */
package com.echo.music.minimal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Session rules, the order of next and previous, and audio focus. */
public class PlaybackServiceTest extends AppTest {
  /**
   * Uri of the song now current.
   */
  static String uri(PlaybackService p) { return p.current.optString("uri"); }

  @Test public void expiredSessionStopsMusicAndNoise() throws Exception {
    // A session expiring one second from now, written with commit so it is stored before the
    // service reads it.
    app.getSharedPreferences("auth", 0).edit().putString("session", "{\"account\":\"ann\",\"expires\":" + (System.currentTimeMillis() + 1000) + "}").commit();
    PlaybackService p = play(song("a.mp3", 600000));
    NoiseService noise = Robolectric.buildService(NoiseService.class).create().startCommand(0, 1).get();

    // Both play while the session is still valid.
    assertTrue(p.playing()); assertTrue(noise.running);
    // "expires" is wall-clock time, so the test waits for it before the services' timers run.
    Thread.sleep(1100); idleFor(1000);
    // Once it has expired, music and noise stop and the session is cleared.
    assertNull(p.player); assertTrue(shadowOf(noise).isStoppedBySelf()); assertNull(AuthStore.session(app));
  }

  @Test public void changedAccountStopsStartAndResume() {
    // Paused under ann, then another account signs in over the session.
    AuthStore.signIn(app, "ann"); PlaybackService p = play(song("a.mp3", 60000)); p.pause();
    // resume sees the changed account, stops and drops the player.
    AuthStore.signIn(app, "bob"); p.resume();
    assertNull(p.player); assertTrue(shadowOf(p).isStoppedBySelf());
    // A fresh instance started with resume under a third account also stops.
    PlaybackService other = Robolectric.buildService(PlaybackService.class).create().get();
    AuthStore.signIn(app, "carl"); other.onStartCommand(new Intent("resume"), 0, 1);
    assertTrue(shadowOf(other).isStoppedBySelf());
  }

  @Test public void orderFollowsTheQueueThenRepeat() {
    AuthStore.signIn(app, "ann"); String a = song("a", 60000), b = song("b", 60000), c = song("c", 60000);
    // Queued songs that left the library are skipped.
    PlaybackService p = play(a, a, "content://docs/gone", c);
    // Queue a, a, gone, c started at a: the duplicate a and the missing uri are passed over, so
    // next reaches c.
    p.next(1, false); assertEquals(c, uri(p));
    // Next from the end of the queue wraps back to a.
    p.next(1, false); assertEquals(a, uri(p));
    // Previous from a wraps to c.
    p.next(-1, false); assertEquals(c, uri(p));
    // Four seconds into c, previous restarts c at 0 instead of going back.
    idleFor(4000); p.next(-1, false); idle(); assertEquals(c, uri(p)); assertEquals(0, p.position(), 100);
    // With repeat off, the last queued song finishing leaves c paused at 0.
    shadowOf(p.player).invokeCompletionListener(); idle();
    assertEquals(c, uri(p)); assertFalse(p.playing()); assertEquals(0, p.position());
    // Repeat all: finishing c wraps to a.
    p.cycleRepeat(); shadowOf(p.player).invokeCompletionListener(); idle(); assertEquals(a, uri(p));
    // Repeat one: finishing a replays a and keeps playing.
    p.cycleRepeat(); shadowOf(p.player).invokeCompletionListener(); idle(); assertEquals(a, uri(p)); assertTrue(p.playing());
    // With no queued song left, the order is the whole library.
    play(b, "content://docs/gone"); p.next(1, false); assertEquals(c, uri(p));
  }

  @Test public void shuffleDrawsAnotherSongAndPreviousWalksBack() {
    AuthStore.signIn(app, "ann"); String a = song("a", 60000); song("b", 60000); song("c", 60000);
    PlaybackService p = play(a); p.setShuffle(true);
    // With shuffle, next draws a song other than a.
    p.next(1, false); String first = uri(p); assertNotEquals(a, first);
    p.next(1, false); assertNotEquals(first, uri(p));
    // Previous walks back through the drawn songs in reverse: first, then a.
    p.next(-1, false); assertEquals(first, uri(p));
    p.next(-1, false); assertEquals(a, uri(p));
  }

  @Test public void focusLossDucksPausesAndResumes() {
    AuthStore.signIn(app, "ann"); PlaybackService p = play(song("a", 60000));
    // The focus listener the service gave its last focus request.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    // A duck lowers volume to 0.2 and keeps playing.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    assertEquals(.2f, shadowOf(p.player).getLeftVolume(), 0); assertTrue(p.playing());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); assertFalse(p.playing());
    // Gain after a transient loss resumes at full volume.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); assertTrue(p.playing()); assertEquals(1f, shadowOf(p.player).getLeftVolume(), 0);
    // After a permanent loss, a later gain does not resume.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); assertFalse(p.playing());
  }
}
