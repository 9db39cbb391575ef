/*
 * Each engine keeps one Random, and fill() overwrites the caller's buffer in place with left/right
 * pairs. The channel to mute comes in as an argument, and the caller supplies it.
 */
package com.echo.music.minimal;

import java.util.Random;

/**
 * Generates white noise as interleaved 16-bit stereo. ear is read by NoiseService's worker before
 * every buffer: 0 both ears, 1 left ear only, 2 right ear only.
 */
public final class NoiseEngine {
    public static volatile int ear = 0;
    private final Random random = new Random();

    // Each side gets its own samples at about a quarter of full scale; the muted side gets silence.
    public void fill(short[] buffer, int ear) {
        // i + 1 < length handles only whole pairs, so a buffer of 5 fills indexes 0 to 3 and
        // leaves the last.
        for (int i = 0; i + 1 < buffer.length; i += 2) {
            // nextInt(16001) - 8000 spans -8000 to 8000 inclusive.
            buffer[i] = ear == 2 ? 0 : (short) (random.nextInt(16001) - 8000);
            buffer[i + 1] = ear == 1 ? 0 : (short) (random.nextInt(16001) - 8000);
        }
    }
}
