/*
 * Keeps AudioTrack output as plain two-channel stereo and feeds it 16-bit frames. On API 32 and
 * later, attributes and configure turn off spatialization and dual-mono handling. select sets
 * per-channel volume for one ear or both, and write copies a short array into a per-thread direct
 * buffer, blocking until the track takes all of it. Failures in select and write come out as
 * IllegalStateException.
 */
package com.echo.music.minimal;

import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StereoOutput {
    /**
     * One direct buffer per thread, reused until a larger array needs a bigger one.
     */
    private static final ThreadLocal<ByteBuffer> buffers = new ThreadLocal<>();
    private StereoOutput() {}
    public static AudioAttributes attributes() {
        AudioAttributes.Builder builder = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) builder.setSpatializationBehavior(AudioAttributes.SPATIALIZATION_BEHAVIOR_NEVER);
        return builder.build();
    }
    public static void configure(AudioTrack track) {
        // On API 32 and later, dual-mono handling is turned off, which keeps the two channels
        // distinct.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) track.setDualMonoMode(AudioTrack.DUAL_MONO_MODE_OFF);
    }
    // Ear 1 mutes the right channel, ear 2 mutes the left channel, anything else plays both.
    public static void select(AudioTrack track, int ear) {
        float left = ear == 2 ? 0f : 1f, right = ear == 1 ? 0f : 1f;
        // A result other than SUCCESS becomes an exception the caller's loop can catch.
        if (track.setStereoVolume(left, right) != AudioTrack.SUCCESS)
            throw new IllegalStateException("Unable to select stereo output");
    }
    public static void write(AudioTrack track, short[] frames) {
        // Interleaved left and right samples must come in pairs.
        if ((frames.length & 1) != 0) throw new IllegalArgumentException("Stereo frames required");
        // For example, 2048 shorts need 4096 bytes.
        int bytes = frames.length * Short.BYTES;
        ByteBuffer buffer = buffers.get();
        if (buffer == null || buffer.capacity() < bytes) {
            buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
            buffers.set(buffer);
        }
        ((Buffer) buffer).clear(); buffer.asShortBuffer().put(frames); ((Buffer) buffer).limit(bytes);
        // Each write must consume whole 16-bit stereo frames (4 bytes).
        while (buffer.hasRemaining()) {
            // The shorts go in through a view that leaves the byte buffer's position at 0, so the
            // limit marks the data to send; each blocking write advances the position until
            // nothing remains.
            int written = track.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING);
            // Zero, a negative error code, or a count that is not a whole number of 4-byte frames
            // ends the write with an exception.
            if (written <= 0 || (written & 3) != 0) throw new IllegalStateException("Stereo audio write failed");
        }
    }
}
