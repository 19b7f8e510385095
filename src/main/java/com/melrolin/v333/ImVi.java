package com.melrolin.v333;

import java.io.IOException;
import java.net.URL;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Player of a media member. No sound device or video decoder exists here, so nothing is heard or
 * shown: the media's length is read from its audio header (WAV, AU or AIFF, whatever the file is
 * named) and its timeline is played on the system clock.
 */
final class ImVi {
    /** length in ms */
    private final int n;
    /** clock time of position 0 while playing */
    private long t0;
    /** position in ms while stopped */
    private int p;
    private boolean r;
    /** volume 0-255, kept for the sound output that does not exist here */
    int v = 255;

    ImVi(URL url) throws IOException, UnsupportedAudioFileException {
        AudioFileFormat f = AudioSystem.getAudioFileFormat(url);
        n = (int)(f.getFrameLength() * 1000L / (long)f.getFormat().getFrameRate());
    }

    /** Milliseconds played; reaching the end stops the player there. */
    final synchronized int I() {
        if (r) {
            long t = System.currentTimeMillis() - t0;
            if (t < n)
                return (int)t;
            r = false;
            p = n;
        }
        return p;
    }

    /** Seek to t ms. */
    final synchronized void I(int t) {
        p = Math.max(0, Math.min(t, n));
        t0 = System.currentTimeMillis() - p;
    }

    /** Whether it is playing: false once the end is reached. */
    final synchronized boolean Z() { I(); return r; }

    final void Z(int volume)        { v = volume; }

    final synchronized void start() {
        if (!Z() && p < n) {
            r = true;
            t0 = System.currentTimeMillis() - p;
        }
    }

    final synchronized void stop()  { p = I(); r = false; }
}
