/*
 * Plays one MIDI track at a time through a single Player slot. requestTrack filters a track id by
 * the sound option in AvalancheScreen.configBytes[0] and the hidden flag, then records it as
 * pending. playPendingTrack later stops and frees the current player, loads the pending track
 * through MediaHelper, starts it once and clears the request. The slot array exists only after a
 * SoundPlayer is constructed, so that must happen before playback. stopTrackNine and
 * stopOnGameState stop the current track under their own conditions.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private static Player[] players;

    static {
    // There is one entry per track id from 0 to 22. trackKind is compared with configBytes[0]
    // (0 effects only, 1 music only, 2 off), and 0 loads /m<id>.mid and 1 loads /<id>.mid.
    trackTypes = new byte[] {
            2, 2, 1, 2, 5, 2, 2, 2, 2, 1,
            2, 5, 2, 5, 3, 1, 1, 1, 1, 1,
            1, 1, 1
        };
        trackKind = new byte[] {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            0, 0, 0
        };
    }

    public static int currentTrack = -1;
    private static int pendingTrack = -1;
    public static int state;
    public static boolean playing = false;
    public static long lastStartTime = -1L;
    /**
     * A start is refused, and its request dropped, when less than this many milliseconds have
     * passed since the last start: with the last start at 5000 and now at 5600, the request is
     * discarded.
     */
    public static long minRestartMillis = 1000L;

    public static final byte[] trackTypes;

    public static byte[] trackKind;

    public final void playerUpdate(Player player, String event, Object info) {
    }

    public static final void playPendingTrack() {
        if (GameConstants.noSound) return;
        if (AvalancheScreen.configBytes[0] == 2) return;
        // These early returns keep pendingTrack, so the request is tried again on a later call;
        // from the rate-limit check on, the request is cleared.
        if (AvalancheScreen.screenState == 2 || AvalancheScreen.screenState == 1) return;
        if (isExcludedTrack(pendingTrack)) return;
        if (AvalancheScreen.configBytes[0] == 0) {
            if (pendingTrack >= 18 && pendingTrack <= 20) return;
        }

        // A request arriving while a track is still started is not queued: it falls through and is
        // cleared below.
        if (pendingTrack >= 0 && (players[0] == null || players[0].getState() != Player.STARTED)) {
            if (players[0] == null || players[0].getState() != Player.STARTED) {
                long now = System.currentTimeMillis();
                if (lastStartTime == -1L || now - lastStartTime >= minRestartMillis) {
                    try {
                        playing = false;
                        // Both branches stop and free the old player; any error is ignored so
                        // loading still goes ahead.
                        if (players[0] != null && pendingTrack != currentTrack) {
                            players[0].stop();
                            players[0].deallocate();
                        } else if (players[0] != null) {
                            players[0].stop();
                            players[0].deallocate();
                        }
                    } catch (Throwable t) {}

                    try {
                        playing = true;
                        InputStream inputStream = null;
                        String mimeType = "audio/midi";

                        if (pendingTrack != -1 && !isExcludedTrack(pendingTrack)) {
                            try {
                                // The slot is emptied and the collector run before loading, so the
                                // old player can be reclaimed first. Any failure while loading is
                                // swallowed, and the start below is still tried.
                                players[0] = null;
                                System.gc();
                                if (trackKind[pendingTrack] == 0) {
                                    Class<?> cls = Class.forName("unnamed.SoundPlayer");
                                    inputStream = cls.getResourceAsStream("/m" + pendingTrack + ".mid");
                                    players[0] = MediaHelper.createPlayer(inputStream, mimeType);
                                } else {
                                    Class<?> cls = Class.forName("unnamed.SoundPlayer");
                                    inputStream = cls.getResourceAsStream("/" + pendingTrack + ".mid");
                                    players[0] = MediaHelper.createPlayer(inputStream, mimeType);
                                }
                                players[0].realize();
                                players[0].prefetch();
                                // Set to play once from the beginning.
                                players[0].setLoopCount(1);
                                players[0].setMediaTime(0L);
                            } catch (Throwable t) {}
                        }

                        // Recorded even when loading failed, so a failed attempt still counts for
                        // the rate limit.
                        currentTrack = pendingTrack;
                        lastStartTime = System.currentTimeMillis();

                        try {
                            players[0].start();
                        } catch (Throwable t) {}
                    } catch (Throwable t) {}
                    System.gc();
                } else {
                    pendingTrack = -1;
                    return;
                }
            }
        }
        pendingTrack = -1;
    }

    /**
     * This stops playback only of track 9 when configBytes[0] is 0.
     */
    public static final void stopTrackNine() {
        if (GameConstants.noSound) {
            return;
        }
        if (currentTrack == 9 && AvalancheScreen.configBytes[0] == 0) {
            if (playing) {
                try {
                    playing = false;
                    players[0].stop();
                    players[0].deallocate();
                } catch (Throwable t) {}
            }
        }
    }

    /**
     * This stops playback only while hidden or when configBytes[0] is 1.
     */
    public static final void stopOnGameState() {
        if (GameConstants.noSound) {
            return;
        }
        if (!AvalancheScreen.hidden && AvalancheScreen.configBytes[0] != 1) {
            return;
        }
        if (playing) {
            try {
                playing = false;
                players[0].stop();
                players[0].deallocate();
            } catch (Throwable t) {}
        }
    }

    /**
     * Only records the id, overwriting any request not yet played; trackId must be 0 to 22 to
     * index trackKind. With option 0, track 18 (kind 0) is skipped, track 15 is kept and track 3
     * (kind 1) passes.
     */
    public static final void requestTrack(int trackId) {
        if (GameConstants.noSound) return;
        if (AvalancheScreen.hidden) return;
        if (AvalancheScreen.configBytes[0] == 2) return;
        // Skip a track of the kind the option leaves out, except for the listed tracks
        if (AvalancheScreen.configBytes[0] == trackKind[trackId] &&
            (trackId != 15 && trackId != 16 && trackId != 17 && trackId != 21) &&
            trackId != 22) return;
        pendingTrack = trackId;
    }

    public SoundPlayer() {
        if (GameConstants.noSound) {
            return;
        }
        // With noSound the array stays null, which the static methods allow for by returning early
        // on the same flag.
        players = new Player[1];
        System.gc();
    }

    public static final void clearPendingTrack() {
        pendingTrack = -1;
    }

    public static final boolean isExcludedTrack(int trackNum) {
        // Tracks listed here are never started by playPendingTrack, whatever requestTrack accepts.
        int[] excluded = new int[]{1, 2, 3, 5, 8, 12, 4, 9};
        for (int i = 0; i < excluded.length; ++i) {
            if (trackNum == excluded[i]) {
                return true;
            }
        }
        return false;
    }
}
