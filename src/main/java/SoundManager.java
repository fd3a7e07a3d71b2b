/*
 * Plays one looping MIDI track at a time: playMusic first calls stop, which stops and closes any
 * current player, then builds a new player from the track's resource and starts it; stop is
 * harmless when nothing plays.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * Plays one looping music track at a time from /snd/<track>.mid.
 */
public final class SoundManager {
    private javax.microedition.media.Player media;
    /** The track playing now, -1 when none. */
    int track = -1;

    public void playMusic(final int track) {
        this.stop();
        try {
            InputStream in = this.getClass().getResourceAsStream("/snd/" + track + ".mid");
            this.media = Manager.createPlayer(in, "audio/midi");
            this.media.setLoopCount(-1);
            this.media.start();
            // Set only after start succeeds, so a failing track leaves the -1 written by stop.
            this.track = track;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        if (this.media != null) {
            try {
                this.media.stop();
            } catch (Exception ex) {
            }
            this.media.close();
            this.media = null;
        }
        this.track = -1;
    }
}
