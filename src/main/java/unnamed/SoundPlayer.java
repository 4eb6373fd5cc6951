/*
 * Plays one event sound per instance on a low-priority thread. The constructor stores the sound
 * type and starts a thread whose run maps the type to an AMR resource and starts a Player on it.
 * playerUpdate closes the player and its stream at end of media. The error type instead plays tone
 * pattern 6 through the static playTone, which synthesises short tone sequences and does nothing
 * while sound is disabled in Settings.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Responsible for playing sound
 */
public final class SoundPlayer implements Runnable, PlayerListener  {

    public static byte SOUND_FANFARE = 1;
    public static byte SOUND_SAT_LOST = 2; // Satellites lost
    public static byte SOUND_SAT_FOUND = 3; // Satellites found
    public static byte SOUND_GPS_CONNECT = 4; // GPS connect
    public static byte SOUND_NEXT_WPT = 5; // Next waypoint reached
    public static byte SOUND_ERROR = 6; // Played as a tone, not from a resource


    private byte soundType;
    /**
     * Kept so that playerUpdate can close it; each instance plays one sound, so each stream
     * belongs to a single player.
     */
    private InputStream stream;


    public SoundPlayer(byte soundType) {
        this.soundType = soundType;

        Thread t = new Thread(this);
        // Priority 2 keeps sound loading below the UI and tracking threads.
        t.setPriority(2);
        t.start();
    }

    public void run() {
        String resource = Constants.EMPTY;
        try {
            
            if (soundType == SoundPlayer.SOUND_FANFARE) {
                resource = "mel/fanfare_2.amr";
            } else if (soundType == SoundPlayer.SOUND_SAT_LOST) {
                resource = "mel/satl.amr";
            } else if (soundType == SoundPlayer.SOUND_SAT_FOUND) {
                resource = "mel/satf.amr";
            } else if (soundType == SoundPlayer.SOUND_GPS_CONNECT) {
                resource = "mel/gpscon.amr";
            } else if (soundType == SoundPlayer.SOUND_NEXT_WPT) {
                resource = "mel/nextwpt.amr";
            } else if (soundType == SoundPlayer.SOUND_ERROR) {
                // The error sound uses the tone generator, so it returns before any resource or
                // Player is created.
                SoundPlayer.playTone((byte) 6);
                return;
            }

            stream = getClass().getResourceAsStream(resource);
            Player player = Manager.createPlayer(stream, "audio/amr");
            player.addPlayerListener(this);
            // Prefetch acquires the resources before start. Any failure here or while loading is
            // swallowed, so a sound that cannot play stays silent.
            player.prefetch();
            player.start();

        } catch (Throwable e) {
        }
    }

    // A sound that has played to its end gives back its player and stream.
    public void playerUpdate(Player player, String event, Object eventData) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            player.close();
            try {
                stream.close();
            } catch (Throwable e) {
            }
        }
    }





    // ------ Plays indication tones ---------

    public static void playTone(byte tone) {
        if (!Settings.soundEnabled) {
            return;
        }
        try {
            // Manager.playTone takes a MIDI note number, a duration in ms and a volume from 0 to
            // 100. Tone codes other than 2, 4, 6 and 8 play nothing.
            switch (tone) {
                case 2: {
                    Manager.playTone(89, 200, 100);
                    // The sleeps space the notes, so pattern 2 holds the calling thread for about
                    // 800 ms.
                    Thread.sleep(300);
                    Manager.playTone(80, 200, 80);
                    Thread.sleep(300);
                    Manager.playTone(80, 200, 100);
                    Thread.sleep(200);
                    Manager.playTone(80, 10, 0);
                    return;
                }
                case 4: {
                    Manager.playTone(88, 1000, 100);
                    return;
                }
                case 6: {
                    Manager.playTone(97, 2000, 100);
                    return;
                }
                case 8: {
                    Manager.playTone(78, 300, 100);
                    break;
                }
            }
        } catch (MediaException e) {
        } catch (InterruptedException e) {
        } catch (Throwable e) {
        }
    }
}
