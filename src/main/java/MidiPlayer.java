import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {
    private Player player;
    public static boolean muted;
    private boolean listening = false;
    private int trackNumber = -1;

    /**
     * Muting releases the player and clears the track, so unmuting plays nothing until loadTrack
     * runs again.
     */
    final void setMuted(boolean isMuted) {
        muted = isMuted;
        if (isMuted) {
            stop();
        }
    }

    private void play() {
        if (!muted && trackNumber != -1) {
            try {
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void loadTrack(int track, boolean loop) {
        if (!muted) {
            // A track that is already loaded is not recreated; it is only started again.
            if (trackNumber != track) {
                stop();
                trackNumber = track;
                String path = "/" + String.valueOf(trackNumber) + ".mid";
                try {
                    InputStream stream = getClass().getResourceAsStream(path);
                    player = Manager.createPlayer(stream, "audio/midi");
                    listening = true;
                    if (listening) {
                        player.addPlayerListener(this);
                    }
                    player.realize();
                    player.prefetch();
                    stream.close();
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                    trackNumber = -1;
                    return;
                }
            }
            trackNumber = track;
            listening = loop;
            play();
        }
    }

    public final void playerUpdate(Player player, String s, Object o) {
        // Restarts on each end of media while listening, which loadTrack sets from its loop flag,
        // so a looping track repeats until stop() clears the flag.
        if (listening && s == END_OF_MEDIA) {
            play(); // Replay it
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                if (listening) {
                    player.removePlayerListener(this);
                }
                // The checks cascade in Player state order: started is stopped to prefetched,
                // which is deallocated to realized, which is closed, so each test
                // sees the state the previous step left.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
                    player.close();
                }
                player = null;
                trackNumber = -1;
                listening = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
