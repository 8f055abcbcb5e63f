/*
 * Loads the four MIDI resources into byte arrays, then builds one realized player per sound, then
 * prefetches them; the calls must run in the order load, init, prefetch, since init reads data and
 * prefetch reads players. A player that fails to be created, realized or prefetched is set to
 * null, and play, stop and isPlaying all treat null as silence.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The four sounds: 65536 the sample, 65537 menu music, 131072 and 196608 game music. A device
 * without working audio leaves the game silent.
 */
public final class Sound {
    /**
     * The index in this array ties each resource id to its slot in data and players.
     */
    private static final int[] ids = {65536, 65537, 131072, 196608};
    private static byte[][] data;
    private static Player[] players;

    public static void load() {
        data = new byte[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            data[i] = PainterFactory.loadResource(ids[i]);
        }
    }

    public static void init() {
        players = new Player[ids.length];
        for (int i = 0; i < ids.length; i++) {
            try {
                players[i] = Manager.createPlayer(new ByteArrayInputStream(data[i]), "audio/midi");
                players[i].realize();
            } catch (Exception ex) {
                players[i] = null;
            }
        }
    }

    public static void prefetch() {
        for (int i = 0; i < ids.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].prefetch();
                }
            } catch (Exception ex) {
                players[i] = null;
            }
        }
    }

    /**
     * Linear search of ids; returns null for an unknown id, and before init has created the
     * players array.
     */
    private static Player get(int id) {
        for (int i = 0; players != null && i < ids.length; i++) {
            if (ids[i] == id) {
                return players[i];
            }
        }
        return null;
    }

    // Plays sound id loops times from the start; nothing while the volume is 0.
    public static void play(int id, int loops) {
        Player p = get(id);
        if (p == null || PainterFactory.getVolume() == 0) {
            return;
        }
        try {
            // Stopping and rewinding first makes a sound that is already running restart from the
            // beginning; any failure is swallowed, so a playback error only silences that one
            // call.
            p.stop();
            p.setMediaTime(0);
            p.setLoopCount(loops);
            p.start();
        } catch (Exception ex) {
        }
    }

    public static void stop(int id) {
        Player p = get(id);
        try {
            if (p != null) {
                p.stop();
            }
        } catch (Exception ex) {
        }
    }

    public static boolean isPlaying(int id) {
        Player p = get(id);
        // Only the STARTED state counts, so a player that has ended its loops or was only
        // prefetched reports false.
        return p != null && p.getState() == Player.STARTED;
    }
}
