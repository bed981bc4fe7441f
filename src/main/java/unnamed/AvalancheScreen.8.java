package unnamed;
import javax.microedition.rms.RecordStore;

public final class AvalancheScreen extends BaseCanvas implements Runnable {
    static final int TILE_TYPES = 6;
    static final int ACTION_MOVE_LEFT = -3;
    static final int ACTION_MOVE_RIGHT = -4;
    static final int ACTION_SHOOT = -5;
    static final int ACTION_PAUSE = -6;
    static final int ACTION_QUIT = -7;

    private static final int STATE_ACTIVE = 2;
    private static final int STATE_EVENT = 3;

    private static final int LEVEL_COUNT = 10;

    public static int level = 0;
    public static boolean soundEnabled = true;
    public static int[] columnSlots = new int[10];
    public static int[] slotValues = new int[10];
    public static int[] effectTimer = new int[10];
    public static boolean paused;
    public static boolean pauseRequested = false;
    public static int moveCount = 0;
    public static int[] cheatCode = {42, 35, 49, 51};
    public static int cheatIndex = 0;
    public static boolean loading;
    public static int[] colX = new int[GameConstants.MAX_PIECES];
    public static int[] colY = new int[GameConstants.MAX_PIECES];
    public static int[] colSpeed = new int[GameConstants.MAX_PIECES];
    public static int[] animStep = new int[GameConstants.MAX_PIECES];
    public static int[] colTargetY = new int[GameConstants.MAX_PIECES];
    public static int[] colDelay = new int[GameConstants.MAX_PIECES];
    public static int[] colFrame = new int[GameConstants.MAX_PIECES];
    public static int count = 0;
    public static int flashTimer;
    public static int[][] tileTypes = new int[GameConstants.ROWS][GameConstants.COLUMNS];
    public static int[][] cellBase = new int[GameConstants.ROWS][GameConstants.COLUMNS];
    public static int[][] cellState = new int[GameConstants.ROWS][GameConstants.COLUMNS];
    public static int cursorX;
    public static int baseY;
    public static boolean aimingLeft;
    public static boolean aimingRight;
    public static int activeIndex;
    public static int dragStart;
    public static int activeCount;
    public static int startLevel;
    public static int bonusScore;
    public static int dropInterval2;
    public static int chainCount;
    public static int bonusTimer;
    public static int chainScore;
    public static int boxHeight;
    public static boolean bonusPending;
    public static boolean lockedBoard;
    public static boolean active;
    public static int hitLimit;
    public static int difficulty;
    public static int difficulty2;
    public static int startScore;
    public static int lastStage;
    public static long bestTimeMs;
    public static long bestTime;
    public static long elapsedTime;
    public static int bestStreak;
    public static int bestCombo;
    public static long lastTimeA;
    public static long bestTimeTwo;
    public static long lastTimeC;
    public static int ammo;
    public static int cycleCount;
    public static String[] levelNames;
    public static int[] columnWeights;
    public static int charCount;
    public static int bonusRow;
    public static int finishCode;
    public static int livesLeft;
    public static byte[] configBytes;
    public static ScreenManager screenManager;
    public static boolean hasSave;
    public static int screenState;
    public static boolean actionPending;
    public static int keyCode;
    public static int gameState;
    public static int difficultyLevel;

    // true reads the "hs4" record into the fields, false writes the fields to it
    public static final void persistState(boolean save) {
        int index = 0;
        // The record is a fixed 300-byte layout. The read and write branches must keep the same
        // field order and widths, because every field is found only by its running offset.
        byte[] buffer = new byte[300];
        RecordStore store = null;
        if (save) {
            try {
                store = RecordStore.openRecordStore("hs4", false);
                store.getRecord(1, buffer, 0);
                configBytes[0] = buffer[index++];
                configBytes[1] = buffer[index++];
                configBytes[2] = buffer[index++];
                configBytes[3] = buffer[index++];
                for (int i = 0; i < 15; i++) {
                    // Each name takes exactly NAME_LENGTH bytes with no terminator. The write side
                    // copies that many bytes from getBytes(), so each stored name must encode to
                    // at least NAME_LENGTH bytes.
                    levelNames[i] = new String(buffer, index, GameConstants.NAME_LENGTH);
                    index += GameConstants.NAME_LENGTH;
                    // Multi-byte values are stored little-endian, low byte first. For example, the
                    // bytes 0xE8, 0x03, 0x00, 0x00 read back as 1000. The & 0xFF on each byte
                    // stops sign extension of bytes above 0x7F.
                    columnWeights[i] = (buffer[index++] & 0xFF)
                            | ((buffer[index++] & 0xFF) << 8)
                            | ((buffer[index++] & 0xFF) << 16)
                            | ((buffer[index++] & 0xFF) << 24);
                }
                // Single bytes are read without masking, so a stored value above 127 comes back
                // negative.
                difficulty = buffer[index++];
                difficulty2 = buffer[index++];
                startScore = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                hasSave = buffer[index++] == 1;
                for (int i = 0; i < 6; i++) {
                    ScreenManager.optionFlags[i] = buffer[index++] == 1;
                }
                finishCode = buffer[index++];
                lastStage = buffer[index++];
                bestTimeMs = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24)
                        | ((buffer[index++] & 0xFF) << 32)
                        | ((buffer[index++] & 0xFF) << 40)
                        | ((buffer[index++] & 0xFF) << 48)
                        | ((buffer[index++] & 0xFF) << 56);
                bestTime = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24)
                        | ((buffer[index++] & 0xFF) << 32)
                        | ((buffer[index++] & 0xFF) << 40)
                        | ((buffer[index++] & 0xFF) << 48)
                        | ((buffer[index++] & 0xFF) << 56);
                elapsedTime = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24)
                        | ((buffer[index++] & 0xFF) << 32)
                        | ((buffer[index++] & 0xFF) << 40)
                        | ((buffer[index++] & 0xFF) << 48)
                        | ((buffer[index++] & 0xFF) << 56);
                bestStreak = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                bestCombo = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                lastTimeA = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24)
                        | ((buffer[index++] & 0xFF) << 32)
                        | ((buffer[index++] & 0xFF) << 40)
                        | ((buffer[index++] & 0xFF) << 48)
                        | ((buffer[index++] & 0xFF) << 56);
                bestTimeTwo = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24)
                        | ((buffer[index++] & 0xFF) << 32)
                        | ((buffer[index++] & 0xFF) << 40)
                        | ((buffer[index++] & 0xFF) << 48)
                        | ((buffer[index++] & 0xFF) << 56);
                lastTimeC = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24)
                        | ((buffer[index++] & 0xFF) << 32)
                        | ((buffer[index++] & 0xFF) << 40)
                        | ((buffer[index++] & 0xFF) << 48)
                        | ((buffer[index++] & 0xFF) << 56);
                ammo = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                cycleCount = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                // The level is the last byte and is read without moving the offset.
                level = buffer[index];
                // A successful load leaves sound off. Only the fallback path turns it on.
                soundEnabled = false;
            } catch (Exception e) {
                // The default for the first config byte depends on AcornAvalanche.altDefaults. The
                // other three always reset to 0.
                configBytes[0] = (byte) (AcornAvalanche.altDefaults ? 0 : 2);
                configBytes[1] = 0;
                configBytes[2] = 0;
                configBytes[3] = 0;
                // With no saved table, the high-score names and scores come from the built-in
                // list.
                initHighScores();
                hasSave = false;
                soundEnabled = true;
                level = 0;
            }
        } else {
            buffer[index++] = configBytes[0];
            buffer[index++] = configBytes[1];
            buffer[index++] = configBytes[2];
            buffer[index++] = configBytes[3];
            for (int i = 0; i < 15; i++) {
                byte[] bytes = levelNames[i].getBytes();
                for (int j = 0; j < GameConstants.NAME_LENGTH; j++) {
                    buffer[index++] = bytes[j];
                }
                buffer[index++] = (byte) (columnWeights[i] & 0xFF);
                buffer[index++] = (byte) ((columnWeights[i] & 0xFF00) >> 8);
                buffer[index++] = (byte) ((columnWeights[i] & 0xFF0000) >> 16);
                buffer[index++] = (byte) ((columnWeights[i] & 0xFF000000) >> 24);
            }
            buffer[index++] = (byte) (paused ? 1 : 0);
            buffer[index++] = (byte) difficulty2;
            buffer[index++] = (byte) (difficultyLevel & 0xFF);
            buffer[index++] = (byte) ((difficultyLevel & 0xFF00) >> 8);
            buffer[index++] = (byte) ((difficultyLevel & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((difficultyLevel & 0xFF000000) >> 24);
            buffer[index++] = (byte) (hasSave ? 1 : 0);
            for (int i = 0; i < 6; i++) {
                buffer[index++] = ScreenManager.optionFlags[i] ? (byte) 1 : (byte) 0;
            }
            buffer[index++] = (byte) finishCode;
            buffer[index++] = (byte) livesLeft;
            buffer[index++] = (byte) (bestTimeMs & 0xFF);
            buffer[index++] = (byte) ((bestTimeMs & 0xFF00) >> 8);
            buffer[index++] = (byte) ((bestTimeMs & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((bestTimeMs & 0xFF000000) >> 24);
            buffer[index++] = (byte) (bestTimeMs & 0xFF);
            buffer[index++] = (byte) ((bestTimeMs & 0xFF00) >> 40);
            buffer[index++] = (byte) ((bestTimeMs & 0xFF0000) >> 48);
            buffer[index++] = (byte) ((bestTimeMs & 0xFF000000) >> 56);
            buffer[index++] = (byte) (bestTime & 0xFF);
            buffer[index++] = (byte) ((bestTime & 0xFF00) >> 8);
            buffer[index++] = (byte) ((bestTime & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((bestTime & 0xFF000000) >> 24);
            buffer[index++] = (byte) (bestTime & 0xFF);
            buffer[index++] = (byte) ((bestTime & 0xFF00) >> 40);
            buffer[index++] = (byte) ((bestTime & 0xFF0000) >> 48);
            buffer[index++] = (byte) ((bestTime & 0xFF000000) >> 56);
            buffer[index++] = (byte) (elapsedTime & 0xFF);
            buffer[index++] = (byte) ((elapsedTime & 0xFF00) >> 8);
            buffer[index++] = (byte) ((elapsedTime & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((elapsedTime & 0xFF000000) >> 24);
            buffer[index++] = (byte) (elapsedTime & 0xFF);
            buffer[index++] = (byte) ((elapsedTime & 0xFF00) >> 40);
            buffer[index++] = (byte) ((elapsedTime & 0xFF0000) >> 48);
            buffer[index++] = (byte) ((elapsedTime & 0xFF000000) >> 56);
            buffer[index++] = (byte) (bestStreak & 0xFF);
            buffer[index++] = (byte) ((bestStreak & 0xFF00) >> 8);
            buffer[index++] = (byte) ((bestStreak & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((bestStreak & 0xFF000000) >> 24);
            buffer[index++] = (byte) (bestCombo & 0xFF);
            buffer[index++] = (byte) ((bestCombo & 0xFF00) >> 8);
            buffer[index++] = (byte) ((bestCombo & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((bestCombo & 0xFF000000) >> 24);
            buffer[index++] = (byte) (lastTimeA & 0xFF);
            buffer[index++] = (byte) ((lastTimeA & 0xFF00) >> 8);
            buffer[index++] = (byte) ((lastTimeA & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((lastTimeA & 0xFF000000) >> 24);
            buffer[index++] = (byte) (lastTimeA & 0xFF);
            buffer[index++] = (byte) ((lastTimeA & 0xFF00) >> 40);
            buffer[index++] = (byte) ((lastTimeA & 0xFF0000) >> 48);
            buffer[index++] = (byte) ((lastTimeA & 0xFF000000) >> 56);
            buffer[index++] = (byte) (bestTimeTwo & 0xFF);
            buffer[index++] = (byte) ((bestTimeTwo & 0xFF00) >> 8);
            buffer[index++] = (byte) ((bestTimeTwo & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((bestTimeTwo & 0xFF000000) >> 24);
            buffer[index++] = (byte) (bestTimeTwo & 0xFF);
            buffer[index++] = (byte) ((bestTimeTwo & 0xFF00) >> 40);
            buffer[index++] = (byte) ((bestTimeTwo & 0xFF0000) >> 48);
            buffer[index++] = (byte) ((bestTimeTwo & 0xFF000000) >> 56);
            buffer[index++] = (byte) (lastTimeC & 0xFF);
            buffer[index++] = (byte) ((lastTimeC & 0xFF00) >> 8);
            buffer[index++] = (byte) ((lastTimeC & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((lastTimeC & 0xFF000000) >> 24);
            buffer[index++] = (byte) (lastTimeC & 0xFF);
            buffer[index++] = (byte) ((lastTimeC & 0xFF00) >> 40);
            buffer[index++] = (byte) ((lastTimeC & 0xFF0000) >> 48);
            buffer[index++] = (byte) ((lastTimeC & 0xFF000000) >> 56);
            buffer[index++] = (byte) (ammo & 0xFF);
            buffer[index++] = (byte) ((ammo & 0xFF00) >> 8);
            buffer[index++] = (byte) ((ammo & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((ammo & 0xFF000000) >> 24);
            buffer[index++] = (byte) (cycleCount & 0xFF);
            buffer[index++] = (byte) ((cycleCount & 0xFF00) >> 8);
            buffer[index++] = (byte) ((cycleCount & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((cycleCount & 0xFF000000) >> 24);
            buffer[index] = (byte) level;
            try {
                try {
                    // The store is deleted first so it holds a single record. A freshly created
                    // record store hands out record id 1 to its first record, which is the id the
                    // read branch fetches. A missing store on delete is ignored.
                    RecordStore.deleteRecordStore("hs4");
                } catch (Exception ignore) {
                }
                store = RecordStore.openRecordStore("hs4", true);
                // The whole 300-byte buffer is always written, including unused trailing zeros.
                store.addRecord(buffer, 0, 300);
            } catch (Exception ignore) {
            }
        }
        // If opening failed, store is still null, and the resulting exception is swallowed along
        // with any close error.
        try {
            store.closeRecordStore();
        } catch (Exception ignore) {
        }
        // This is a hint to reclaim the buffer and store objects straight away.
        System.gc();
    }

    /**
     * Fills all 15 entries, so levelNames and columnWeights must each hold at least 15 elements.
     * Entries 0 to 9 get ascending scores from 1000 to 10000. Entries 10 to 14 get 100 to 500; for
     * example, i = 12 gives (12 - 10 + 1) * 100 = 300.
     */
    public static final void initHighScores() {
        levelNames[0] = "ann.....";
        levelNames[1] = "joe.....";
        levelNames[2] = "Mira....";
        levelNames[3] = "Rob.....";
        levelNames[4] = "kate....";
        levelNames[5] = "ann.....";
        levelNames[6] = "joe.....";
        levelNames[7] = "Mira....";
        levelNames[8] = "Rob.....";
        levelNames[9] = "kate....";
        levelNames[10] = "ann.....";
        levelNames[11] = "joe.....";
        levelNames[12] = "Mira....";
        levelNames[13] = "Rob.....";
        levelNames[14] = "kate....";
        for (int i = 0; i < 15; i++) {
            int score = (i + 1) * 1000;
            if (i >= LEVEL_COUNT) {
                score = (i - LEVEL_COUNT + 1) * 100;
            }
            columnWeights[i] = score;
        }
    }

    /**
     * Sound is stopped and released whenever the canvas is hidden, and loading is raised until
     * showNotify clears it.
     */
    public final void hideNotify() {
        actionPending = false;
        loading = true;
        SoundPlayer.stop();
        SoundPlayer.release();
    }

    public final void showNotify() {
        active = true;
        loading = false;
        // Screen states 7 to 11 inclusive are sent to screen 1 on return, the same way the pause
        // key does. The interrupted state is kept in hitLimit.
        if (screenState >= 7 && screenState < 12) {
            SoundPlayer.stop();
            hitLimit = screenState;
            screenManager.show(1);
            screenState = 2;
        }
    }

    /**
     * Input is only handled when a key is pending or the board is in the event state, which runs
     * without a key.
     */
    public final void updateGame() {
        if (actionPending || gameState == STATE_EVENT) {
            // Typing the cheatCode key sequence resets the game state
            if (actionPending && cheatIndex < cheatCode.length) {
                // A key that does not match leaves cheatIndex where it is, so progress through the
                // sequence is never lost. Completing it sets gameState to 0 and returns before any
                // other key handling.
                if (keyCode == cheatCode[cheatIndex]) {
                    cheatIndex++;
                    if (cheatIndex == cheatCode.length) {
                        gameState = 0;
                        cheatIndex = 0;
                        return;
                    }
                }
            }
            // Pause and quit are checked before the per-state switch, so they work in every state.
            if (keyCode == ACTION_PAUSE) {
                SoundPlayer.stop();
                hitLimit = screenState;
                screenManager.show(1);
                screenState = 2;
                return;
            }
            if (keyCode == ACTION_QUIT) {
                SoundPlayer.stop();
                hitLimit = screenState;
                screenManager.show(10);
                screenState = 2;
                return;
            }

            switch (gameState) {
                case 1: {
                    if (keyCode == ACTION_SHOOT || keyCode == 53) {
                        // Rank the score among the entries 10 to 14
                        int scoreIndex;
                        // The loop stops at the first entry that is not below bonusScore. It
                        // yields 10 when the score does not beat entry 10, and 15 when it beats
                        // all five. For example, with entries 100 to 500 and bonusScore 250, it
                        // stops at index 12 (300).
                        for (scoreIndex = 10; scoreIndex < 15 && columnWeights[scoreIndex] < bonusScore; scoreIndex++) {
                        }
                        bonusRow = scoreIndex;
                        // Only a score that beats at least entry 10 opens the entry screen, state
                        // 13. Otherwise the game returns to screen 0.
                        if (bonusRow > 10) {
                            pauseRequested = true;
                            screenState = 13;
                        } else {
                            SoundPlayer.stop();
                            screenManager.show(0);
                            screenState = 1;
                        }
                        return;
                    }
                    return;
                }
                case 5:
                case 6: {
                    if (keyCode == ACTION_SHOOT || keyCode == 53) {
                        // Rank the score among the entries 10 to 14
                        int scoreIndex;
                        for (scoreIndex = 10; scoreIndex < 15 && columnWeights[scoreIndex] < bonusScore; scoreIndex++) {
                        }
                        bonusRow = scoreIndex;
                        if (bonusRow > 10) {
                            pauseRequested = true;
                            screenState = 13;
                        } else {
                            SoundPlayer.stop();
                            screenManager.show(0);
                            screenState = 1;
                        }
                        return;
                    }
                    return;
                }
                case STATE_ACTIVE:
                    // Move left
                    if (keyCode == ACTION_MOVE_LEFT || keyCode == 52) {
                        // Only one aim direction can be active at a time. A second direction key
                        // is ignored until the first is cleared elsewhere.
                        if (!aimingLeft && !aimingRight) {
                            dragStart = 0;
                            aimingLeft = true;
                        }
                        return;
                    }
                    // Move right
                    if (keyCode == ACTION_MOVE_RIGHT || keyCode == 54) {
                        if (!aimingLeft && !aimingRight) {
                            dragStart = 0;
                            aimingRight = true;
                        }
                        return;
                    }
                    // Up: put the active piece back among the falling pieces at a free height
                    if (keyCode == -1 || keyCode == 50) {
                        actionPending = false;
                        // The search starts at height 30 and alternates between moving the
                        // candidate below and above a resting piece it overlaps. Only pieces with
                        // colDelay 0 are treated as obstacles.
                        int activeCopy = activeIndex;
                        if (activeCopy >= 0) {
                            boolean positionFree = false;
                            dropInterval2 = 30;
                            int baseRight = dropInterval2;
                            int baseLeft = baseRight - GameConstants.PIECE_HEIGHT;
                            int bottomBound = baseY + GameConstants.QUEUE_BOTTOM - activeCount * GameConstants.QUEUE_STEP;
                            int direction = 1;
                            // The search gives up once the candidate leaves the range from 0 to
                            // bottomBound. The queue's own height, activeCount times QUEUE_STEP,
                            // lowers that bound.
                            while (!positionFree && dropInterval2 >= 0
                                    && dropInterval2 + GameConstants.PIECE_HEIGHT < bottomBound) {
                                positionFree = true;
                                for (int slot = 0; slot < count; slot++) {
                                    if (activeCopy == slot || colDelay[slot] != 0) {
                                        continue;
                                    }
                                    int offset = colY[slot] - dropInterval2;
                                    if (Math.abs(cursorX - colX[slot]) < GameConstants.PIECE_WIDTH
                                            && Math.abs(offset) < GameConstants.PIECE_HEIGHT) {
                                        // baseLeft grows upward and baseRight downward, each
                                        // adjusted by the overlap offset. Because direction flips
                                        // after every collision, the candidates alternate sides.
                                        if (direction < 0 && baseLeft >= 0) {
                                            baseLeft = baseLeft - GameConstants.PIECE_HEIGHT + offset;
                                            dropInterval2 = baseRight;
                                        } else {
                                            baseRight = baseRight + GameConstants.PIECE_HEIGHT + offset;
                                            dropInterval2 = baseLeft;
                                        }
                                        positionFree = false;
                                        direction *= -1;
                                        break;
                                    }
                                }
                                if (dropInterval2 >= 0 && dropInterval2 + GameConstants.PIECE_HEIGHT <= bottomBound) {
                                    continue;
                                }
                                positionFree = false;
                                break;
                            }
                            if (positionFree) {
                                // The active piece's data is copied before removeItem, because
                                // removal can shift the arrays.
                                int anim = animStep[activeCopy];
                                int target = colTargetY[activeCopy];
                                int xPos = colX[activeCopy];
                                removeItem(activeCopy);
                                chainCount = activeCount - 1;
                                if (chainCount < 0) {
                                    chainCount = 0;
                                }
                                // After removal, the queue moves up one QUEUE_STEP. Pieces still
                                // in the queue (colDelay 2) move with it.
                                baseY -= GameConstants.QUEUE_STEP;
                                for (int iter = 0; iter < count; iter++) {
                                    if (colDelay[iter] == 2) {
                                        colY[iter] -= GameConstants.QUEUE_STEP;
                                    }
                                }
                                // insertSorted returns the slot for the new piece, and count is
                                // incremented here afterwards, not inside it.
                                int slot = insertSorted(dropInterval2);
                                colDelay[slot] = 0;
                                colFrame[slot] = 2;
                                colY[slot] = dropInterval2;
                                animStep[slot] = anim;
                                colTargetY[slot] = target;
                                // The piece re-enters DROP_OFFSET_X to the left of its old x
                                // position, falling at the current boxHeight speed.
                                colX[slot] = xPos - GameConstants.DROP_OFFSET_X;
                                colSpeed[slot] = boxHeight;
                                count++;
                            }
                        }
                    }
                    // Down: push the falling pieces further down
                    if (keyCode == -2 || keyCode == 56) {
                        // Fast drop is blocked while a bonus is pending or the board is locked.
                        // Only resting pieces below FAST_DROP_LIMIT move, each by 10 per key
                        // press.
                        if (!bonusPending && !lockedBoard) {
                            for (int i = 0; i < count; i++) {
                                if (colDelay[i] == 0) {
                                    if (colY[i] + GameConstants.PIECE_HEIGHT > GameConstants.FAST_DROP_LIMIT) {
                                        colY[i] += 10;
                                    }
                                }
                            }
                        }
                    }
                    // Fire: drop the active piece into the selected column
                    if (keyCode != ACTION_SHOOT && keyCode != 53) {
                        return;
                    }
                    actionPending = false;
                    // Firing with an empty queue does nothing, after the pending key has already
                    // been consumed.
                    if (activeCount == 0) {
                        return;
                    }
                    int spawnRow = 0;
                    // spawnRow counts the filled cells in the chosen column. This assumes filled
                    // cells are stacked from row 0 with no gaps, so the count is also the first
                    // free row.
                    for (int row = 0; row < GameConstants.ROWS; row++) {
                        if (cellBase[row][startLevel] != 0) {
                            spawnRow++;
                        }
                    }
                    // When the column is full, a sound plays and the active piece stays in the
                    // queue.
                    if (spawnRow >= GameConstants.ROWS) {
                        SoundPlayer.play(4);
                        return;
                    }
                    // Since TILE_TYPES is 6, valid types are 0 to 5, so a value of 6 is rerolled
                    // here. That starts a six-tick flash in the event state.
                    if (animStep[activeIndex] == 6) {
                        animStep[activeIndex] = nextRandom(TILE_TYPES);
                        flashTimer = TILE_TYPES;
                        gameState = STATE_EVENT;
                    }
                    cellBase[spawnRow][startLevel] = colTargetY[activeIndex];
                    // Only cells of kind 1 or 2 carry a tile type. Other kinds leave tileTypes
                    // untouched.
                    if (cellBase[spawnRow][startLevel] == 1 || cellBase[spawnRow][startLevel] == 2) {
                        tileTypes[spawnRow][startLevel] = animStep[activeIndex];
                    }
                    cellState[spawnRow][startLevel] = 5;
                    SoundPlayer.play(14);
                    // The queue only moves up when removeItem reports that it removed the item.
                    if (removeItem(activeIndex)) {
                        baseY -= GameConstants.QUEUE_STEP;
                    }
                    for (int i = 0; i < count; i++) {
                        if (colDelay[i] == 2) {
                            colY[i] -= GameConstants.QUEUE_STEP;
                        }
                    }
                    // While a bonus is pending, the board locks instead of being checked for
                    // matches.
                    if (bonusPending) {
                        lockedBoard = true;
                    } else if (!markMatchAt(startLevel, spawnRow)) {
                        chainCount = activeCount - 1;
                        // A score quotient of exactly 5 is capped to 4. chainCount becomes the
                        // larger of this value and the queue size minus one.
                        int scoreBonus = chainScore / GameConstants.ROWS;
                        if (scoreBonus == 5) {
                            scoreBonus--;
                        }
                        if (scoreBonus > chainCount) {
                            chainCount = scoreBonus;
                        }
                        int totalFilled = 0;
                        for (int row = 0; row < GameConstants.ROWS; row++) {
                            for (int col = 0; col < GameConstants.COLUMNS; col++) {
                                if (cellBase[row][col] != 0) {
                                    totalFilled++;
                                }
                            }
                        }
                        // A board with every cell filled ends the round in state 6. The sound
                        // index is offset by the second config byte.
                        if (totalFilled == GameConstants.ROWS * GameConstants.COLUMNS) {
                            gameState = 6;
                            SoundPlayer.play(18 + configBytes[1]);
                        }
                    } else {
                        // A match arms a 25-tick bonus timer.
                        SoundPlayer.play(4);
                        bonusTimer = 25;
                    }
                    SoundPlayer.play(14);
                    return;
                case STATE_EVENT: {
                    // Tiles in cells of kind 1 step through types 0 to 5 on even ticks only, with
                    // 5 wrapping to 0. Starting from a flashTimer of 6, they advance three times,
                    // at 6, 4 and 2, and play returns to the active state after six calls.
                    if ((flashTimer & 1) == 0) {
                        int row = GameConstants.COLUMNS;
                        while (--row >= 0) {
                            int col = GameConstants.ROWS;
                            while (--col >= 0) {
                                if (cellBase[row][col] == 1) {
                                    tileTypes[row][col]++;
                                    tileTypes[row][col] %= TILE_TYPES;
                                }
                            }
                        }
                    }
                    flashTimer--;
                    if (flashTimer <= 0) {
                        gameState = STATE_ACTIVE;
                    }
                    return;
                }
                default:
                    return;
            }
        }
    }

}
