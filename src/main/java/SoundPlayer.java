/*
 * Wraps one MMAPI Player built from an in-memory sound, with its content type taken from
 * AppUtil.detectAudioType. The static activePlayer is shared by all instances. play stops and
 * deallocates the previously active player before starting its own, so a new sound replaces the
 * previous one. getStatus reports on that shared player rather than on this instance. restart
 * rewinds before playing, and the stored loop count is applied only at play time.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    public static Player activePlayer;
    private Player player;
    private byte[] data;
    private int playState;
    private int loopCount;
    private int toneNote;
    private int toneDuration;

    static {
        final int[][] toneTable = new int[][]{{28, 21}, {31, 23}, {33, 24},
                {37, 26}, {41, 28}, {44, 29}, {49, 31}, {55, 33}, {62, 35},
                {65, 36}, {73, 38}, {82, 40}, {87, 41}, {98, 43}, {110, 45},
                {123, 47}, {131, 48}, {147, 50}, {165, 52}, {175, 53},
                {196, 55}, {220, 57}, {247, 59}, {262, 60}, {294, 62},
                {330, 64}, {349, 65}, {392, 67}, {440, 69}, {494, 71},
                {523, 72}, {587, 74}, {659, 76}, {698, 77}, {784, 79},
                {880, 81}, {988, 83}, {1047, 84}, {1175, 86}, {1319, 88},
                {1397, 89}, {1568, 91}, {1760, 93}, {1976, 95}, {2093, 96},
                {2349, 98}, {2637, 100}, {2793, 101}, {3136, 103},
                {3520, 105}, {3951, 107}, {4186, 108}};

    }

    public SoundPlayer(byte[] data, int loopCount) {
        this.data = null;
        playState = 3;
        this.loopCount = 1;
        toneNote = 0;
        setData(data, loopCount);
    }

    private void createPlayer() {
        try {
            ByteArrayInputStream bais;
            String type = AppUtil.detectAudioType(data);

            bais = new ByteArrayInputStream(data);
            player = Manager.createPlayer(bais, type);
            player.addPlayerListener(this);
            // The player is realized at load time with a loop count of 1. A failure anywhere in
            // this block is printed and leaves player null or unrealized; play calls createPlayer
            // again only if player is null or closed.
            player.realize();
            player.setLoopCount(1);
            bais.close();

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final void setData(byte[] data, int loopCount)
            throws IllegalArgumentException {
        this.data = data;
        // A loopCount of 0 is stored as -1, which MMAPI treats as looping forever.
        this.loopCount = (loopCount == 0) ? -1 : loopCount;
        createPlayer();
        playState = 1;
    }

    public final synchronized void restart(int loopCount)
            throws IllegalArgumentException {
        try {
            if (player != null && player.getMediaTime() != 0L) {
                player.setMediaTime(0L);
            }
        } catch (MediaException e1) {
            System.out.println(e1.toString());
        } catch (Exception e2) {
            System.out.println(e2.toString());
        }

        this.loopCount = (loopCount == 0) ? -1 : loopCount;
        play();
    }

    public final synchronized void play() {
        try {
            if (toneNote != 0) {
                // With a non-zero toneNote, a tone of toneNote for toneDuration is played at full
                // volume instead of the media player.
                Manager.playTone(toneNote, toneDuration, 100);
            } else {
                // MicroEmulator closes a player at the end of its media, so a closed one is made
                // again like a missing one.
                if (player == null || player.getState() == Player.CLOSED) {
                    createPlayer();
                }
                // Stopping and deallocating the other player releases its resources before this
                // one is prefetched. A player that was already the active one skips both steps.
                if (activePlayer != null && activePlayer != player) {
                    if (activePlayer.getState() != Player.CLOSED) {
                        activePlayer.stop();
                        activePlayer.deallocate();
                    }
                    player.prefetch();
                }
                // MMAPI does not allow setLoopCount on a started player, so a player that is still
                // running keeps its old loop count.
                if (player.getState() != Player.STARTED
                		&& player.getState() != Player.CLOSED) {
                	player.setLoopCount(loopCount);
                }
                if (player.getState() != Player.CLOSED) {
                	player.start();
                }
                activePlayer = player;
                playState = 0;
            }
        } catch (MediaException e1) {
            System.out.println(e1.toString());
        } catch (Exception e2) {
            System.out.println(e2.toString());
        }
    }

    public final synchronized void stop() {
        try {
            if (toneNote == 0) {
                if (player != null && player.getState() != Player.CLOSED) {
                    player.stop();
                    playState = 1;
                }
            }
        } catch (MediaException e1) {
            System.out.println(e1.toString());
        } catch (Exception e2) {
            System.out.println(e2.toString());
        }
    }

    /**
     * Maps the shared activePlayer's state to 0 for started, 1 for prefetched, and 3 for closed,
     * unrealized, realized or no player. Under MMAPI a player stopped by stop or at the end of its
     * media is prefetched, so it reads as 1.
     */
    public final int getStatus() {
        if (activePlayer != null) {
            switch (activePlayer.getState()) {
            case Player.CLOSED:
            case Player.UNREALIZED:
            case Player.REALIZED:
                return 3;
            case Player.PREFETCHED:
                return 1;
            case Player.STARTED:
                return 0;
            default:
                break;
            }
        }

        return 3;
    }

    /**
     * Mirrors listener events into playState with the same codes: 0 started, 1 stopped or at end
     * of media, 3 closed. Events are matched by reference against the PlayerListener constants.
     */
    public final void playerUpdate(Player pl, String event, Object eventData) {
        if (event == PlayerListener.STARTED) {
            playState = 0;
        } else if (event == PlayerListener.STOPPED
                || event == PlayerListener.END_OF_MEDIA) {
            playState = 1;
        } else if (event == PlayerListener.CLOSED) {
            playState = 3;
        }
    }
}
