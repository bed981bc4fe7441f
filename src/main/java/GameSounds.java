/*
 * Plays the game's sound effects and music through one SoundPlayer per sound id, loaded from
 * /m<id>.mid resources unless GameConfig.muted is set. Callers first request a sound with
 * requestSound or queueSound, which filter by game state, id, a 500 ms cooldown and priority, and
 * only record the winner as pending. A later playPending, if the state allows it, stops whatever
 * is playing and starts the pending sound. The GameCanvas state (saveBytes[0], canvasHidden,
 * screenState) decides what may play, and the two stop methods each clear the current sound under
 * their own conditions.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameSounds implements PlayerListener {
	// Priority of each sound; a request of equal or higher priority replaces the pending one.
    public final static byte[] priorities = {
        2, 2, 1, 2, 5,
        2, 2, 2, 2, 1,
        2, 5, 2, 5, 3,
        1, 1, 1, 1, 1,
        1, 1
        , 1
    };

    // Value of saveBytes[0] in which a request for each sound is ignored
    // (except sounds 15, 16, 17, 21 and 22).
    public static byte[] silencedBy = {
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 
        1, 1, 1, 1, 1, 
        0, 0, 0, 0, 0, 
        0, 0, 0
    };

    /**
     * -1 means no sound is pending.
     */
    private static int pendingSound = -1;
    public static boolean playing = false;
    public static int currentSound;
    public static int currentPriority = 0;
    private static SoundPlayer[] players;
    private static int soundCount = 23;
    private static boolean loopPlaying = false;
    private static long lastAccepted = 0;
    private static long cooldownUntil = 0;

    public GameSounds() {
        if (GameConfig.muted) {
            return;
        }
        players = new SoundPlayer[soundCount];
        for (int i = 0; i < soundCount; i++) {
            // Only sounds 0, 4 and 13 onward are loaded
            if (i == 0 || i == 4 || i >= 13) {
                try {
                    players[i] = new SoundPlayer(AppUtil.readResource("/m" + i + ".mid"), 1);
                } catch (Exception e) {
                }
            }
        }
        System.gc();
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }

    public static final void queueSound(int id) {
        requestSound(id);
    }

    public static final void stopMenuLoop() {
        if (GameConfig.muted) {
            return;
        }
        if (currentSound != 9) {
            return;
        }
        if (GameCanvas.saveBytes[0] != 0) {
            return;
        }
        if (playing) {
            try {
                playing = false;
                currentPriority = -1;
                pendingSound = -1;
                loopPlaying = false;
                players[currentSound].stop();
            } catch (Exception e) {
            }
        }
    }

    public static final void requestSound(int id) {
        if (GameConfig.muted) {
            return;
        }
        if (GameCanvas.canvasHidden) {
            return;
        }
        if (GameCanvas.saveBytes[0] == 2) {
            return;
        }
        // With saveBytes[0] equal to 1, sounds 0 to 14 are dropped here and 15 to 22 go on to the
        // next checks. With 0, only sounds 18 to 20 are dropped.
        if (GameCanvas.saveBytes[0] == silencedBy[id] && (id != 15 && id != 16 && id != 17 && id != 21) && id != 22) {
            return;
        }
        if (id == 1 || id == 2 || id == 3 || id == 5 || id == 6 || id == 7 || id == 8 || id == 9 || id == 10 || id == 11) {
            return;
        }

        if (id == 12) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now < cooldownUntil) {
            return;
        }

        // getStatus reads the shared activePlayer, so status 1 (prefetched, meaning stopped or
        // finished) of whichever player started last frees the priority slot.
        if (players[currentSound].getStatus() == 1) {
            currentPriority = -1;
        }
        // Worked case: sound 4 (priority 5) accepted at 0 ms blocks every request until 500 ms.
        // While it is still playing, it blocks sound 0 (priority 2) at 600 ms; at 1300 ms the
        // priority resets and sound 0 is accepted.
        if (now - lastAccepted >= 1300) {
            currentPriority = -1;
        }

        if (priorities[id] >= currentPriority) {
            currentPriority = priorities[id];
            pendingSound = id;
            lastAccepted = now;
            cooldownUntil = now + 500;
        }
    }

    /**
     * Stops the current sound only when GameCanvas.canvasHidden is set or saveBytes[0] is 1.
     */
    public static final void stopWhenInactive() {
        if (GameConfig.muted) {
            return;
        }
        if (!GameCanvas.canvasHidden && GameCanvas.saveBytes[0] != 1) {
            return;
        }
        if (playing) {
            try {
                playing = false;
                currentPriority = -1;
                pendingSound = -1;
                loopPlaying = false;
                players[currentSound].stop();
            } catch (Exception e) {
            }
        }
    }

    public static final void playPending() {
        if (GameConfig.muted) {
            return;
        }
        if (GameCanvas.saveBytes[0] == 2) {
            return;
        }
        // Sounds 18 to 20 are not started in state 0
        if (GameCanvas.saveBytes[0] == 0 && pendingSound >= 18 && pendingSound <= 20) {
            return;
        }
        if (GameCanvas.screenState == 2 || GameCanvas.screenState == 1) {
            return;
        }
        // loopPlaying is set while sound 18 to 20 loops. It blocks new sounds until stopMenuLoop
        // or stopWhenInactive clears it.
        if (pendingSound >= 0 && !loopPlaying) {
            loopPlaying = false;

            if (playing) {
                try {
                    players[currentSound].stop();
                    playing = false;
                    currentPriority = -1;
                } catch (Exception e) {
                }
            }

            try {
                // Sounds 18 to 20 loop endlessly
                if (pendingSound > 17 && pendingSound < 21) {
                    players[pendingSound].restart(0);
                    loopPlaying = true;
                } else {
                    players[pendingSound].restart(1);
                }
                playing = true;
                currentSound = pendingSound;
                currentPriority = priorities[pendingSound];
            } catch (Exception e) {
            }
        }

        // The early returns above keep the pending sound for a later call. From here it is cleared
        // whether or not anything started, so a request held back by loopPlaying is dropped.
        pendingSound = -1;
    }

    public static final void resetPending() {
        pendingSound = -1;
        currentPriority = -1;
    }
}
