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
    private final int length;
    /** clock time of position 0 while playing */
    private long t0;
    /** position in ms while stopped */
    private int position;
    private boolean playing;
    /** volume 0-255, kept for the sound output that does not exist here */
    int volume = 255;

    ImVi(URL url) throws IOException, UnsupportedAudioFileException {
        AudioFileFormat f = AudioSystem.getAudioFileFormat(url);
        length = (int)(f.getFrameLength() * 1000L / (long)f.getFormat().getFrameRate());
    }

    /** Milliseconds played; reaching the end stops the player there. */
    final synchronized int time() {
        if (playing) {
            long t = System.currentTimeMillis() - t0;
            if (t < length)
                return (int)t;
            playing = false;
            position = length;
        }
        return position;
    }

    /** Seek to t ms. */
    final synchronized void seek(int t) {
        position = Math.max(0, Math.min(t, length));
        t0 = System.currentTimeMillis() - position;
    }

    /** Whether it is playing: false once the end is reached. */
    final synchronized boolean isPlaying() { time(); return playing; }

    final void setVolume(int volume) { this.volume = volume; }

    final synchronized void start() {
        if (!isPlaying() && position < length) {
            playing = true;
            t0 = System.currentTimeMillis() - position;
        }
    }

    final synchronized void stop()  { position = time(); playing = false; }
}
