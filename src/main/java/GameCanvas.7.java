/*
 * Keeps the game's shared state in static fields, saves part of it as one fixed-layout record in
 * the RMS store "hs4" and restores it from there, and turns key presses into play.
 * persistState(true) fills fields from record 1, or falls back to defaults through resetHighScores
 * when that fails; persistState(false) rebuilds the store from the current fields. processInput
 * runs only when a key is pending or gameState is 3, and branches on gameState. In state 2 it
 * moves pieces between the parallel entity arrays and the cell grids. hideNotify and showNotify
 * stop sound and, on return, can open the same overlay that key -6 opens.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int endingType;
    public static boolean introDone;
    public static int[] valueTable;
    public static int[] offsetTable;
    public static int[] indexTable;
    public static boolean paused;
    public static boolean highScoreMode;
    /**
     * Expected key codes, matched in order starting at index chainCount; four matches in a row set
     * gameState to 0.
     */
    public static int[] cheatKeys;
    /**
     * Number of cheatKeys matched so far; a key that does not match leaves it unchanged rather
     * than clearing it.
     */
    public static int chainCount;
    public static boolean needsUpdate;
    public static int stepCount;
    public static boolean flagActive;
    public static int frameDelay;
    public static int tickCounter;
    public static boolean flagReady;
    public static Image fontImage;
    public static boolean flagVisible;
    public static boolean flagEnabled;
    /**
     * Per-entity horizontal position, compared with nextX in the placement search and carried
     * over, less columnOffset, when an entity is moved.
     */
    public static int[] ammoCount;
    public static int[] entityY;
    public static int[] ageA;
    public static int[] ageB;
    public static int[] ages;
    /**
     * Per-entity state: only state-0 entities block placement and are pushed by the 2/8 keys, and
     * state-2 entities move up by rowHeight whenever a row is used up.
     */
    public static int[] entityState;
    public static int[] entitySpeed;
    public static int entityCount;
    public static int idleTime;
    /**
     * The drop logic indexes these grids [row][col]; cellContent 0 is empty, and a column fills
     * from row 0 up because its count of non-empty cells is used as the next row.
     */
    public static int[][] cellFrame;
    public static int[][] cellContent;
    public static int[][] cellFlag;
    public static int nextX;
    public static int boardOffsetY;
    public static boolean isFirstRun;
    public static boolean isTransition;
    public static int selectedCol;
    public static int introScroll;
    public static int cameraY;
    public static int gridX;
    /**
     * Score compared against table slots 10 to 14 to choose insertIndex.
     */
    public static int highScoreValue;
    public static int nextY;
    public static int bestScore;
    public static int bestTime;
    public static int bestCombo;
    public static int currentFrame;
    public static boolean collapsing;
    public static boolean finished2;
    public static int hudSpriteHeight;
    public static int rewardA;
    public static int rewardB;
    public static int savedGridHintRow;
    public static int savedVolumeLevel;
    public static long totalTimeMs;
    public static long lastTickMs;
    public static long frameTimeMs;
    public static int soundVolume;
    public static int musicVolume;
    public static long lastSaveMs;
    public static long lastLoadMs;
    public static long lastAnimMs;
    public static int mouseX;
    public static int mouseY;
    /**
     * Fifteen names and scores in matching slots; in the defaults, slots 0-9 and 10-14 are two
     * separately ascending blocks.
     */
    public static String[] highScoreNames;
    public static int[] highScores;
    /**
     * Table slot chosen for a new score; any value above 10 turns on highScoreMode.
     */
    public static int insertIndex;
    public static int lives;
    public static int volumeLevel;
    /**
     * Four header bytes stored at the start of the record; saveBytes[1] also offsets the sound
     * played when the board fills.
     */
    public static byte[] saveBytes;
    public static HudPanel dialogOverlay;
    public static boolean isLevelLoaded;
    /**
     * Screen code: values 7 to 11 are copied into hudSpriteHeight before an overlay opens, and the
     * key handlers set it to 1, 2 or 13.
     */
    public static int loadState;
    public static boolean hasPendingKey;
    public static int keyCode;
    public static int gameState;
    public static int gridHintRow;

    /**
     * Moves state to or from one 300-byte record, with multi-byte values stored low byte first.
     * Both branches must visit fields in the same order. The layout takes 144 + 15 × nameLength
     * bytes, so nameLength can be at most 10 (294 bytes) before the write indexes run past buf.
     */
    public static final void persistState(boolean load) {
        int i2, i = 0;
        byte[] buf = new byte[300];

        RecordStore rs = null;

        if (load) {
            try {
                // Opening with false throws when the store does not exist yet, so a first run
                // lands in the catch block and gets its defaults.
                rs = RecordStore.openRecordStore("hs4", false);
                // The save branch recreates the store before adding, so its only record is the
                // first one, id 1.
                rs.getRecord(1, buf, 0);
                saveBytes[0] = buf[i++];
                saveBytes[1] = buf[i++];
                saveBytes[2] = buf[i++];
                saveBytes[3] = buf[i++];
                // Each table entry is nameLength name bytes followed by a 4-byte score.
                for (i2 = 0; i2 < 15; ++i2) {
                    String name = new String(buf, i, GameConfig.nameLength);
                    i += GameConfig.nameLength;
                    highScoreNames[i2] = name;
                    // Each higher byte is shifted and then masked, which cuts off the sign
                    // extension of negative bytes; for example, bytes 0xE8 0x03 0x00 0x00 give
                    // 1000.
                    highScores[i2] = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                            | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);
                }
                // Single signed bytes, so values stored as 128 to 255 come back negative.
                rewardA = buf[i++];
                rewardB = buf[i++];
                savedGridHintRow = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);
                // Booleans are stored as 1 or 0; any other byte reads as false.
                isLevelLoaded = buf[i++] == 1;
                for (i2 = 0; i2 < 6; i2++) {
                    HudPanel.unlocked[i2] = buf[i++] == 1;
                }
                lives = buf[i++];
                savedVolumeLevel = buf[i++];

                // the shifts are int shifts, so only the low 32 bits are kept
                totalTimeMs = (buf[i++] & 0xFF) | (buf[i++] & 0xFF) << 8
                        | (buf[i++] & 0xFF) << 16 | (buf[i++] & 0xFF) << 24
                        | (buf[i++] & 0xFF) << 32 | (buf[i++] & 0xFF) << 40
                        | (buf[i++] & 0xFF) << 48 | (buf[i++] & 0xFF) << 56;

                lastTickMs = (buf[i++] & 0xFF) | (buf[i++] & 0xFF) << 8
                        | (buf[i++] & 0xFF) << 16 | (buf[i++] & 0xFF) << 24
                        | (buf[i++] & 0xFF) << 32 | (buf[i++] & 0xFF) << 40
                        | (buf[i++] & 0xFF) << 48 | (buf[i++] & 0xFF) << 56;

                frameTimeMs = (buf[i++] & 0xFF) | (buf[i++] & 0xFF) << 8
                        | (buf[i++] & 0xFF) << 16 | (buf[i++] & 0xFF) << 24
                        | (buf[i++] & 0xFF) << 32 | (buf[i++] & 0xFF) << 40
                        | (buf[i++] & 0xFF) << 48 | (buf[i++] & 0xFF) << 56;

                soundVolume = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);

                musicVolume = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);

                lastSaveMs = (buf[i++] & 0xFF) | (buf[i++] & 0xFF) << 8
                        | (buf[i++] & 0xFF) << 16 | (buf[i++] & 0xFF) << 24
                        | (buf[i++] & 0xFF) << 32 | (buf[i++] & 0xFF) << 40
                        | (buf[i++] & 0xFF) << 48 | (buf[i++] & 0xFF) << 56;

                lastLoadMs = (buf[i++] & 0xFF) | (buf[i++] & 0xFF) << 8
                        | (buf[i++] & 0xFF) << 16 | (buf[i++] & 0xFF) << 24
                        | (buf[i++] & 0xFF) << 32 | (buf[i++] & 0xFF) << 40
                        | (buf[i++] & 0xFF) << 48 | (buf[i++] & 0xFF) << 56;

                lastAnimMs = (buf[i++] & 0xFF) | (buf[i++] & 0xFF) << 8
                        | (buf[i++] & 0xFF) << 16 | (buf[i++] & 0xFF) << 24
                        | (buf[i++] & 0xFF) << 32 | (buf[i++] & 0xFF) << 40
                        | (buf[i++] & 0xFF) << 48 | (buf[i++] & 0xFF) << 56;

                mouseX = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);

                mouseY = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);

                // The last byte used, at index 143 + 15 × nameLength.
                endingType = buf[i];
                // A successful load clears introDone, while the defaults path sets it.
                introDone = false;

            } catch (Exception e) {
                // Any exception ends up here, for example a missing store or a record longer than
                // buf. Fields not assigned in this block keep what they held, including any the
                // try block filled before it failed.
                saveBytes[0] = (byte) (AcornAvalanche.firstLaunch ? 0 : 2);
                saveBytes[1] = saveBytes[2] = saveBytes[3] = 0;
                resetHighScores();
                isLevelLoaded = false;
                introDone = true;
                endingType = 0;
            }

        } else {
            // Byte offsets in this branch match the load branch one for one.
            buf[i++] = saveBytes[0];
            buf[i++] = saveBytes[1];
            buf[i++] = saveBytes[2];
            buf[i++] = saveBytes[3];
            for (i2 = 0; i2 < 15; i2++) {
                byte[] name = highScoreNames[i2].getBytes();
                // Copies exactly nameLength bytes, so every name must encode to at least that
                // many; the default names are padded with dots for this reason.
                for (int j = 0; j < GameConfig.nameLength; j++) buf[i++] = name[j];
                // Ints go low byte first, matching the masks used when reading.
                buf[i++] = (byte) (highScores[i2] & 0xFF);
                buf[i++] = (byte) ((highScores[i2] & 0xFF00) >> 8);
                buf[i++] = (byte) ((highScores[i2] & 0xFF0000) >> 16);
                buf[i++] = (byte) ((highScores[i2] & 0xFF000000) >> 24);
            }
            buf[i++] = (byte) (paused ? 1 : 0);
            buf[i++] = (byte) rewardB;
            buf[i++] = (byte) (gridHintRow & 0xFF);
            buf[i++] = (byte) ((gridHintRow & 0xFF00) >> 8);
            buf[i++] = (byte) ((gridHintRow & 0xFF0000) >> 16);
            buf[i++] = (byte) ((gridHintRow & 0xFF000000) >> 24);
            buf[i++] = (byte) (isLevelLoaded ? 1 : 0);
            for (i2 = 0; i2 < 6; ++i2) {
                buf[i++] = HudPanel.unlocked[i2] ? (byte) 1 : (byte) 0;
            }
            buf[i++] = (byte) lives;
            buf[i++] = (byte) volumeLevel;

            // Each long takes eight bytes so that the later offsets stay aligned with the load
            // branch.
            buf[i++] = (byte) (totalTimeMs & 0xFF);
            buf[i++] = (byte) ((totalTimeMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((totalTimeMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((totalTimeMs & 0xFF000000) >> 24);
            buf[i++] = (byte) (totalTimeMs & 0xFF);
            buf[i++] = (byte) ((totalTimeMs & 0xFF00) >> 40);
            buf[i++] = (byte) ((totalTimeMs & 0xFF0000) >> 48);
            buf[i++] = (byte) ((totalTimeMs & 0xFF000000) >> 56);

            buf[i++] = (byte) (lastTickMs & 0xFF);
            buf[i++] = (byte) ((lastTickMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((lastTickMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((lastTickMs & 0xFF000000) >> 24);
            buf[i++] = (byte) (lastTickMs & 0xFF);
            buf[i++] = (byte) ((lastTickMs & 0xFF00) >> 40);
            buf[i++] = (byte) ((lastTickMs & 0xFF0000) >> 48);
            buf[i++] = (byte) ((lastTickMs & 0xFF000000) >> 56);

            buf[i++] = (byte) (frameTimeMs & 0xFF);
            buf[i++] = (byte) ((frameTimeMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((frameTimeMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((frameTimeMs & 0xFF000000) >> 24);
            buf[i++] = (byte) (frameTimeMs & 0xFF);
            buf[i++] = (byte) ((frameTimeMs & 0xFF00) >> 40);
            buf[i++] = (byte) ((frameTimeMs & 0xFF0000) >> 48);
            buf[i++] = (byte) ((frameTimeMs & 0xFF000000) >> 56);

            buf[i++] = (byte) (soundVolume & 0xFF);
            buf[i++] = (byte) ((soundVolume & 0xFF00) >> 8);
            buf[i++] = (byte) ((soundVolume & 0xFF0000) >> 16);
            buf[i++] = (byte) ((soundVolume & 0xFF000000) >> 24);

            buf[i++] = (byte) (musicVolume & 0xFF);
            buf[i++] = (byte) ((musicVolume & 0xFF00) >> 8);
            buf[i++] = (byte) ((musicVolume & 0xFF0000) >> 16);
            buf[i++] = (byte) ((musicVolume & 0xFF000000) >> 24);

            buf[i++] = (byte) (lastSaveMs & 0xFF);
            buf[i++] = (byte) ((lastSaveMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((lastSaveMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((lastSaveMs & 0xFF000000) >> 24);
            buf[i++] = (byte) (lastSaveMs & 0xFF);
            buf[i++] = (byte) ((lastSaveMs & 0xFF00) >> 40);
            buf[i++] = (byte) ((lastSaveMs & 0xFF0000) >> 48);
            buf[i++] = (byte) ((lastSaveMs & 0xFF000000) >> 56);

            buf[i++] = (byte) (lastLoadMs & 0xFF);
            buf[i++] = (byte) ((lastLoadMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((lastLoadMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((lastLoadMs & 0xFF000000) >> 24);
            buf[i++] = (byte) (lastLoadMs & 0xFF);
            buf[i++] = (byte) ((lastLoadMs & 0xFF00) >> 40);
            buf[i++] = (byte) ((lastLoadMs & 0xFF0000) >> 48);
            buf[i++] = (byte) ((lastLoadMs & 0xFF000000) >> 56);

            buf[i++] = (byte) (lastAnimMs & 0xFF);
            buf[i++] = (byte) ((lastAnimMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((lastAnimMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((lastAnimMs & 0xFF000000) >> 24);
            buf[i++] = (byte) (lastAnimMs & 0xFF);
            buf[i++] = (byte) ((lastAnimMs & 0xFF00) >> 40);
            buf[i++] = (byte) ((lastAnimMs & 0xFF0000) >> 48);
            buf[i++] = (byte) ((lastAnimMs & 0xFF000000) >> 56);

            buf[i++] = (byte) (mouseX & 0xFF);
            buf[i++] = (byte) ((mouseX & 0xFF00) >> 8);
            buf[i++] = (byte) ((mouseX & 0xFF0000) >> 16);
            buf[i++] = (byte) ((mouseX & 0xFF000000) >> 24);

            buf[i++] = (byte) (mouseY & 0xFF);
            buf[i++] = (byte) ((mouseY & 0xFF00) >> 8);
            buf[i++] = (byte) ((mouseY & 0xFF0000) >> 16);
            buf[i++] = (byte) ((mouseY & 0xFF000000) >> 24);

            buf[i] = (byte) endingType;

            // Deleting first makes the new record the store's only one; if the delete fails, for
            // example because no store exists yet, the failure is ignored.
            try {
                RecordStore.deleteRecordStore("hs4");
            } catch (Exception e) {
            }

            try {
                // All 300 bytes are written, including the unused zero tail after endingType.
                rs = RecordStore.openRecordStore("hs4", true);
                rs.addRecord(buf, 0, 300);
            } catch (Exception e) {
            }
        }

        try {
            // rs is still null if opening failed in either branch, so this call can throw
            // NullPointerException, which the catch absorbs.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        System.gc();

        // Runs after both branches, so the flag overrides both loaded and default lives.
        if (AcornAvalanche.jumpCheat) lives = 4;
    }

    /**
     * Fills all 15 slots with default names and scores. Slots 0-9 get 1000 to 10000 in steps of
     * 1000, and slots 10-14 get 100 to 500; for example, slot 12 gets (12 - 9) × 100 = 300.
     */
    public final static void resetHighScores() {
        highScoreNames[0] = "ray.....";
        highScoreNames[1] = "gus.....";
        highScoreNames[2] = "Mira....";
        highScoreNames[3] = "Leo.....";
        highScoreNames[4] = "ivan....";
        highScoreNames[5] = "ray.....";
        highScoreNames[6] = "gus.....";
        highScoreNames[7] = "Mira....";
        highScoreNames[8] = "Leo.....";
        highScoreNames[9] = "ivan....";
        highScoreNames[10] = "ray.....";
        highScoreNames[11] = "gus.....";
        highScoreNames[12] = "Mira....";
        highScoreNames[13] = "Leo.....";
        highScoreNames[14] = "ivan....";
        for (int i = 0; i < 15; i++) {
            int score = (i + 1) * 1000;
            if (i >= 10) score = (i - 9) * 100;
            highScores[i] = score;
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen: drops any queued key so it is not
     * handled later, sets needsUpdate and stops both sound paths.
     */
    public final void hideNotify() {
        hasPendingKey = false;
        needsUpdate = true;
        GameSounds.stopWhenInactive();
        GameSounds.stopMenuLoop();
    }

    /**
     * Called when the canvas comes back: a loadState of 7 to 11 is saved in hudSpriteHeight, then
     * overlay screen 1 opens with loadState 2, the same steps key -6 runs in processInput.
     */
    public final void showNotify() {
        needsUpdate = false;
        if (loadState >= 7 && loadState < 12) {
            GameSounds.stopWhenInactive();
            hudSpriteHeight = loadState;
            dialogOverlay.enterScreen(1);
            loadState = 2;
        }
    }

    public final void processInput() {
        // State 3 runs even with no key so that its animation advances on every call; in any other
        // state, only a pending key is handled.
        if (hasPendingKey || gameState == 3) {
            // secret key sequence
            if (hasPendingKey && chainCount < 4 && keyCode == cheatKeys[chainCount] && ++chainCount == 4) {
                gameState = 0;
                chainCount = 0;
                return;
            }

            // This key and the next one open overlay screens 1 and 10 from any state, saving
            // loadState in hudSpriteHeight first.
            if (keyCode == -6) {
                GameSounds.stopWhenInactive();
                hudSpriteHeight = loadState;
                dialogOverlay.enterScreen(1);
                loadState = 2;
                return;
            }

            if (keyCode == -7) {
                GameSounds.stopWhenInactive();
                hudSpriteHeight = loadState;
                dialogOverlay.enterScreen(10);
                loadState = 2;
                return;
            }

            switch (gameState) {
            case 1:
            case 5:
            case 6:
                // Key codes come in pairs handled the same way; 53 is Canvas.KEY_NUM5.
                if (keyCode == -5 || keyCode == 53) {
                    int position;
                    // Stops at the first of slots 10-14 whose score is not below highScoreValue.
                    // With the default scores and a value of 250, slots 10 (100) and 11 (200) are
                    // passed and it stops at 12 (300).
                    for (position = 10; position < 15 && highScores[position] < highScoreValue; ++position) {
                    }

                    insertIndex = position;
                    // Position 10 means the value does not beat slot 10, so no entry is made and
                    // overlay 0 opens instead.
                    if (position > 10) {
                        highScoreMode = true;
                        loadState = 13;
                    } else {
                        GameSounds.stopWhenInactive();
                        dialogOverlay.enterScreen(0);
                        loadState = 1;
                    }

                    return;
                }
                return;
            case 2:
                // 52 and 54 are KEY_NUM4 and KEY_NUM6; each sets one of two flags, but only while
                // neither is set yet, and restarts introScroll at 0.
                if (keyCode != -3 && keyCode != 52) {
                    if (keyCode == -4 || keyCode == 54) {
                        if (!isFirstRun && !isTransition) {
                            introScroll = 0;
                            isTransition = true;
                        }

                        return;
                    }
                } else {
                    if (!isFirstRun && !isTransition) {
                        introScroll = 0;
                        isFirstRun = true;
                    }

                    return;
                }

                // Tries to move the selected entity to a free vertical spot in column nextX, then
                // re-inserts it with its type, kind and shifted x.
                if (keyCode == -1 || keyCode == 50) {
                    hasPendingKey = false;
                    int selected;
                    if ((selected = selectedCol) >= 0) {
                        // search for a free vertical slot for the selected entity
                        int placed = 0;
                        // below and above are the downward and upward search fronts; both start at
                        // the first candidate, 30, with above one itemHeight higher.
                        nextY = 30;
                        int below = nextY;
                        int above = nextY - GameConfig.itemHeight;
                        // Lowest allowed bottom edge; it shrinks by rowHeight for each cameraY
                        // step.
                        int limit = boardOffsetY + GameConfig.boardHeight - cameraY * GameConfig.rowHeight;
                        int direction = 1;

                        // Repeats until a candidate overlaps no other entity, or until a candidate
                        // leaves 0..limit.
                        while (placed == 0 && nextY >= 0 && nextY + GameConfig.itemHeight < limit) {
                            placed = 1;

                            for (int j = 0; j < entityCount; ++j) {
                                int dy;
                                // Only other state-0 entities closer than itemWidth in x and
                                // itemHeight in y count as blockers.
                                if (selected == j || entityState[j] != 0
                                        || Math.abs(nextX - ammoCount[j]) >= GameConfig.itemWidth
                                        || Math.abs(dy = entityY[j] - nextY) >= GameConfig.itemHeight) {
                                    continue;
                                }
                                // Each collision moves the front just tested past the blocker and
                                // switches to the other front. For example, the first blocker sets
                                // below to its y plus itemHeight and the next try is above; a
                                // second blocker sets above to its y minus itemHeight and the next
                                // try is below.
                                if (direction < 0 && above >= 0) {
                                    above = above - GameConfig.itemHeight + dy;
                                    nextY = below;
                                } else {
                                    below = below + GameConfig.itemHeight + dy;
                                    nextY = above;
                                }

                                direction *= -1;
                                placed = 0;
                                break;
                            }

                            // A candidate outside the board ends the search without placing
                            // anything.
                            if (nextY < 0 || nextY + GameConfig.itemHeight > limit) {
                                placed = 0;
                                break;
                            }
                        }

                        if (placed != 0) {
                            // Copies the fields before removeEntity, which may reuse or shift the
                            // selected slot.
                            int type = ageB[selected];
                            int kind = ages[selected];
                            int x = ammoCount[selected];
                            removeEntity(selected);
                            // cameraY minus one, clamped at 0.
                            bestScore = cameraY - 1;
                            if (bestScore < 0) {
                                bestScore = 0;
                            }

                            // Moving an entity uses up a row, so the board and every state-2
                            // entity move up by rowHeight.
                            boardOffsetY -= GameConfig.rowHeight;

                            for (int j = 0; j < entityCount; ++j) {
                                if (entityState[j] == 2) {
                                    entityY[j] -= GameConfig.rowHeight;
                                }
                            }

                            // insertEntity picks the slot from nextY; the count is raised only
                            // after the slot's fields are filled.
                            int slot = insertEntity(nextY);
                            entityState[slot] = 0;
                            entitySpeed[slot] = 2;
                            entityY[slot] = nextY;
                            ageB[slot] = type;
                            ages[slot] = kind;
                            ammoCount[slot] = x - GameConfig.columnOffset;
                            ageA[slot] = currentFrame;
                            entityCount++;
                        }
                    }
                }

                // Pushes idle entities whose bottom is past dropLimit down by 10 on each press.
                // This runs after the placement code, whether or not it placed anything.
                if ((keyCode == -2 || keyCode == 56) && !collapsing && !finished2) {
                    for (int j = 0; j < entityCount; ++j) {
                        if (entityState[j] == 0 && entityY[j] + GameConfig.itemHeight > GameConfig.dropLimit) {
                            entityY[j] += 10;
                        }
                    }
                }

                if (keyCode != -5 && keyCode != 53) {
                    return;
                }

                hasPendingKey = false;
                // Nothing is dropped while cameraY is 0.
                if (cameraY == 0) {
                    return;
                }

                int filled = 0;

                // Counts non-empty cells in column gridX; the count is also the row the new cell
                // goes into.
                for (int row = 0; row < GameConfig.rows; ++row) {
                    if (cellContent[row][gridX] != 0) {
                        ++filled;
                    }
                }

                // A full column only plays sound 4 and consumes the key.
                if (filled >= GameConfig.rows) {
                    GameSounds.queueSound(4);
                    return;
                }

                // Type 6 is swapped for randomInt(6) and starts six calls of the state-3
                // animation.
                if (ageB[selectedCol] == 6) {
                    ageB[selectedCol] = randomInt(6);
                    idleTime = 6;
                    gameState = 3;
                }

                // Cells of content 1 or 2 also take their starting frame from the entity's ageB.
                cellContent[filled][gridX] = ages[selectedCol];
                if (cellContent[filled][gridX] == 1 || cellContent[filled][gridX] == 2) {
                    cellFrame[filled][gridX] = ageB[selectedCol];
                }

                cellFlag[filled][gridX] = 5;
                // The board moves up a row only when removeEntity reports true, but state-2
                // entities move up after every drop.
                if (removeEntity(selectedCol)) {
                    boardOffsetY -= GameConfig.rowHeight;
                }

                for (int j = 0; j < entityCount; ++j) {
                    if (entityState[j] == 2) {
                        entityY[j] -= GameConfig.rowHeight;
                    }
                }

                // During a collapse, the drop only sets finished2, and the match and full-board
                // checks are skipped.
                if (collapsing) {
                    finished2 = true;
                } else if (!markMatches(gridX, filled)) {
                    bestScore = cameraY - 1;
                    int level;
                    // The level is bestCombo divided by rows; only a result of exactly 5 is
                    // lowered to 4. bestScore becomes the larger of that and cameraY - 1.
                    if ((level = bestCombo / GameConfig.rows) == 5) {
                        --level;
                    }

                    if (level > bestScore) {
                        bestScore = level;
                    }

                    int occupied = 0;
                    for (int row = 0; row < GameConfig.rows; ++row) {
                        for (int col = 0; col < GameConfig.columns; ++col) {
                            if (cellContent[row][col] != 0) {
                                ++occupied;
                            }
                        }
                    }

                    // A board with every cell filled switches to state 6 and plays sound 18 +
                    // saveBytes[1].
                    if (occupied == GameConfig.rows * GameConfig.columns) {
                        gameState = 6;
                        GameSounds.queueSound(18 + saveBytes[1]);
                    }
                } else {
                    // A match plays sound 14 and sets bestTime to 25.
                    GameSounds.queueSound(14);
                    bestTime = 25;
                }

                // Sound 4 plays after every drop that got this far.
                GameSounds.queueSound(4);
                return;
            case 3:
                // Frames advance only on even idleTime. Starting from 6, they advance at 6, 4 and
                // 2, which is three steps over six calls; play returns to state 2 when idleTime
                // falls to 0.
                if ((idleTime & 1) == 0) {
                    int i = GameConfig.columns;

                    // Walks the grid from the far end, cycling content-1 cells through frames 0 to
                    // 5.
                    while (--i >= 0) {
                        for (int j = GameConfig.rows; --j >= 0; ) {
                            if (cellContent[i][j] == 1) {
                                cellFrame[i][j]++;
                                cellFrame[i][j] %= 6;
                            }
                        }
                    }
                }

                if (--idleTime <= 0) {
                    gameState = 2;
                    return;
                }
                return;
            default:
            }
        }
    }
}
