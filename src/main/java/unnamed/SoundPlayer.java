/*
 * Loads sounds from an archive of header/data entry pairs and plays them with Mobile Media API
 * players on one worker thread. Each 4-byte header holds a MIME index, loop count, channel (0 is
 * music) and preload flag; with more than four sounds, flag-0 sounds stay as raw bytes until first
 * played. play hands an index to the worker under the players monitor, and the worker swaps music
 * tracks.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener, Runnable {
    private static final String[] MIME_TYPES = { "audio/x-wav", "audio/mpeg",
            "audio/midi", "audio/x-tone-seq", "audio/amr" };

    /**
     * Each loop step reads a header then its data, so entries must alternate; a null archive gives
     * zero sounds.
     */
    public SoundPlayer(ResourceArchive archive) {
        instance = this;
        count = archive == null ? 0 : archive.getEntryCount() >> 1;
        sounds = new byte[count][4];
        players = new Player[count];
        if(4 < count) {
            pending = new byte[count][];
        }

        byte[] data = null;

        for(int i = 0; i < count; i++) {
            sounds[i] = archive.readEntry();

            data = archive.readEntry();

            if(4 < count && sounds[i][3] == 0) {
                pending[i] = data;
            } else {
                createPlayer(i, data);
            }

            data = null;
        }

        if(archive != null)
            archive.close();
        thread = new Thread(this);
        thread.start();
    }

    public static void loadPending(int idx) {
        if (pending == null) {
            return;
        }

        if (pending[idx] != null) {
            createPlayer(idx, pending[idx]);
        }
    }

    public static void play(int idx) {
        if (idx >= count) {
            return;
        } else {
            // Channel 0 is gated by musicEnabled, any other by sfxEnabled.
            boolean bg = sounds[idx][2] == 0;

            if(!(bg ? musicEnabled : sfxEnabled)) {
                return;
            }
        }

        // While the slot-1 player is started, every new request is dropped, music included.
        Player activePlayer = activePlayers[1];

        if(activePlayer != null && activePlayer.getState() == Player.STARTED)
            return;

        // Only the latest index is kept, so calls before the worker wakes overwrite each other.
        synchronized (players) {
            pendingIndex = idx;
            players.notify();
        }
    }

    /**
     * A player that fails to stop is closed and dropped; it comes back only if its bytes are still
     * pending.
     */
    public static void stopSound(int idx) {
        Player player = players[idx];

        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException mediaException) {

            if (player != null) {
                player.close();
                players[idx] = null;
            }
        }
    }

    /**
     * Stops without closing, so players can restart; also discards any queued request.
     */
    public static void stopAll() {
        for (int i = players.length - 1; i >= 0; i--) {
            if (players[i] != null) {
                stopPlayer(players[i]);
            }
        }

        activePlayers[1] = null;
        activePlayers[0] = null;

        pendingIndex = -1;
    }

    /**
     * Clears running and wakes the worker so its loop can end, then closes all players and drops
     * the data; with count 0, play ignores every index afterwards.
     */
    public static void release() {
        if (thread != null) {
            running = false;

            synchronized (players) {
                pendingIndex = -1;
                players.notify();
            }

            thread = null;
        }

        if (players != null) {

            for (int i = players.length - 1; i >= 0; i--) {
                if (players[i] != null) {
                    players[i].close();
                    players[i] = null;
                }
                if (pending != null) {
                    pending[i] = null;
                }
                sounds[i] = null;
            }
            players = null;
        }

        activePlayers[1] = null;
        activePlayers[0] = null;
        pendingIndex = -1;
        count = 0;
        playerCount = 0;
    }

    public void run() {
        running = true;
        int index = -1;
        while (this.running) {
            try {
                // Waits only when nothing is queued, so a request posted earlier is not lost.
                synchronized (players) {
                    if (pendingIndex == -1)
                        players.wait();
                    index = pendingIndex;
                    pendingIndex = -1;
                }
                startPlayer(index);
            } catch (Throwable ex) {
                ex.printStackTrace();
                if (players[index] != null) {
                    players[index].close();
                    players[index] = null;
                }
            }
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }

    private static void createPlayer(int idx, byte[] data) {
        if (players[idx] != null) {
            return;
        }

        // keep at most four prefetched players when there are more sounds
        if ((count > 4) && (playerCount >= 4)) {
            // Scans from the highest index and closes the first player whose preload flag is 0; if
            // none qualifies nothing is closed.
            for (int i = count - 1; i >= 0; i--) {
                if ((players[i] != null) && (sounds[i][3] == 0)) {
                    players[i].close();
                    players[i] = null;
                    playerCount--;
                    break;
                }
            }
        }
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            // Header byte 0 indexes MIME_TYPES; byte 1 is the loop count.
            players[idx] = Manager.createPlayer(stream, MIME_TYPES[sounds[idx][0]]);
            players[idx].prefetch();
            players[idx].setLoopCount(sounds[idx][1]);
            stream.close();
            playerCount++;
            return;
        } catch (Exception ignored) {
        }
        if (players[idx] != null) {
            players[idx].close();
        }
        players[idx] = null;
    }

    private static void startPlayer(int idx) throws MediaException {
        // A music request stops the current music player unless it is the same one.
        boolean isBackground = sounds[idx][2] == 0;

        if (isBackground && activePlayers[0] != null
                && (players[idx] != activePlayers[0])) {
            stopPlayer(activePlayers[0]);
        }

        if (players[idx] == null) {
            loadPending(idx);
        }
        // The channel byte is used as the slot index, so it must be 0 or 1.
        activePlayers[sounds[idx][2]] = players[idx];
        if (players[idx] != null) {
            players[idx].start();
        }
    }

    private static void stopPlayer(Player player) {
        try {
            player.stop();
        } catch (Exception ignored) {
        }
    }

    public static int count;
    public static int playerCount;
    public static Player[] players;
    private static Player[] activePlayers = new Player[2];
    private static byte[][] pending;
    public static byte[][] sounds;
    private static int pendingIndex = -1;
    private static Thread thread;
    private static SoundPlayer instance;
    private static boolean running;
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
}
