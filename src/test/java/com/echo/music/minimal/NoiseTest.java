/*
 * Opens the noise screen signed in and builds the service from the intent its Start button
 * recorded. A ShadowAudioTrack listener keeps the last bytes any track wrote. Audio is written off
 * the main thread, so await polls that record while draining the looper. The last test drives
 * StereoOutput.write with a track that writes too little, and checks that NoiseEngine silences the
 * muted side.
 */
package com.echo.music.minimal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** NoiseActivity and NoiseService as the app joins them, then StereoOutput's and NoiseEngine's rules. */
public class NoiseTest extends AppTest {
  /**
   * Set from the audio thread and read on the test thread, so an atomic reference carries it.
   */
  final AtomicReference<byte[]> written = new AtomicReference<>();
  final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.set(data);
  /**
   * The listener registry is static, so each test adds the listener here and unlistens afterwards.
   */
  @Before public void listen() { ShadowAudioTrack.addAudioDataListener(listener); }
  @After public void unlisten() { ShadowAudioTrack.removeAudioDataListener(listener); }

  NoiseActivity open() { AuthStore.signIn(app, "ann"); return Robolectric.buildActivity(NoiseActivity.class).setup().get(); }
  NoiseService start(NoiseActivity activity) {
    click(activity, "Start");
    // Start is only recorded, so the test builds the service from that intent and runs its start
    // command.
    return Robolectric.buildService(NoiseService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
  }
  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 400 polls 5 ms apart, about two seconds, draining the looper between them.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(5); idle(); }
    assertTrue(done.getAsBoolean());
  }
  // Side 0 is left, 1 is right: 16-bit little-endian samples, left then right in each 4-byte frame.
  static boolean silent(byte[] data, int side) {
    // (i & 3) / 2 is 0 for bytes 0 and 1 of a frame and 1 for bytes 2 and 3; e.g. i = 6 gives 2 /
    // 2 = 1, the right side.
    for (int i = 0; i < data.length; i++) if ((i & 3) / 2 == side && data[i] != 0) return false;
    return true;
  }

  @Test public void startPlaysThroughOneTrackAndStopEndsIt() throws Exception {
    // A signed-in MainActivity, used to check that its Noise button opens this screen.
    NoiseActivity activity = open(); MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(main, "Noise"); assertEquals(NoiseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    NoiseService service = start(activity); AudioTrack track = service.outputTrack();
    // The output is 48 kHz stereo.
    assertEquals(48000, track.getSampleRate()); assertEquals(2, track.getChannelCount());
    // With ear 0, noise is written to both sides.
    await(() -> written.get() != null && !silent(written.get(), 0) && !silent(written.get(), 1));
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals(NoiseActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("stop", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
    // A second start command with no action keeps the same track instead of opening another.
    service.onStartCommand(new Intent(), 0, 2); assertSame(track, service.outputTrack());
    // Stop still works after sign-out.
    AuthStore.signOut(app); click(activity, "Stop");
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3); assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test public void earMutesTheOtherSide() throws Exception {
    NoiseActivity activity = open(); NoiseService service = start(activity);
    // Left mutes the right side both in the samples and in the track's right volume.
    click(activity, "Left"); assertEquals(1, NoiseEngine.ear);
    await(() -> written.get() != null && silent(written.get(), 1) && !silent(written.get(), 0));
    assertEquals(0f, (float) ReflectionHelpers.getField(service.outputTrack(), "mRightVolume"), 0);
    assertEquals(1f, (float) ReflectionHelpers.getField(service.outputTrack(), "mLeftVolume"), 0);
  }

  @Test public void timerEndsTheNoise() {
    // With no service running, the choice waits for the next start.
    NoiseActivity activity = open(); click(activity, "Timer off"); assertEquals("Timer 15 min", text(activity, "Timer"));
    NoiseService service = start(activity); idleFor(1000);
    // One second into a 15-minute timer leaves 14:59.
    assertTrue(text(activity, "Playing").endsWith("14:59 left"));
    // The rest of the fifteen minutes ends the service.
    idleFor(15 * 60000); assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test public void stereoOutputAndEngineRules() throws Exception {
    AudioFormat format = new AudioFormat.Builder().setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    // A track whose write always reports 2 bytes, fewer than asked.
    AudioTrack partial = new AudioTrack(StereoOutput.attributes(), format, 8192, AudioTrack.MODE_STREAM, 0) {
      public int write(ByteBuffer data, int size, int mode) { return 2; }
    };
    // Three shorts are not whole stereo frames.
    assertThrows(IllegalArgumentException.class, () -> StereoOutput.write(partial, new short[3]));
    // Four shorts are 8 bytes, so a 2-byte write is short and throws.
    assertThrows(IllegalStateException.class, () -> StereoOutput.write(partial, new short[4]));
    // With ear 2 every even index, the left side, is 0.
    short[] buffer = new short[64]; new NoiseEngine().fill(buffer, 2);
    for (int i = 0; i < 64; i += 2) assertEquals(0, buffer[i]);
    // At least one of the first three right samples is nonzero.
    assertNotEquals(0, buffer[1] | buffer[3] | buffer[5]);
    // A failed write on the playing track stops the service.
    NoiseService service = start(open()); service.outputTrack().release();
    // The service is stopped by the worker thread, so the test polls for it.
    await(() -> shadowOf(service).isStoppedBySelf());
  }
}
