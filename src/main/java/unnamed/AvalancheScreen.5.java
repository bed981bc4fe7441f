package unnamed;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class AvalancheScreen extends BaseCanvas implements Runnable {
    public static int phase = 0;
    public static boolean soundEnabled = true;
    public static int[] digitBuffer = new int[10];
    public static boolean secondScoreTable;
    public static boolean paused = false;
    public static int tick = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int selection = 0;
    public static int flashStep = 0;
    public static int[][] slotData = new int[4][20];
    public static int[][] levelSettings = {{0, 5, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    public static int bannerY = -40;
    public static boolean bannerShown = false;
    public static int selectedItem = -1;
    public static boolean keyHeld = false;
    public static boolean keyReleased = false;
    public static int bonusX = 0;
    public static int bonusY = 0;
    public static int bonusTimer = 0;
    public static int animAccumulator = 0;
    public static int accumulatorStep = 8;
    public static int[] pieceBuffer = new int[320];
    public static int[][] backupGrid = new int[GameConstants.GRID_COLS][GameConstants.GRID_ROWS];
    public static boolean gridDirty;
    public static int[][] board = new int[9][9];
    public static boolean firstRun = true;
    public static boolean firstIntro = true;
    public static int cursorOffset = 0;
    public static boolean animating = false;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static int acornCount = 0;
    public static int hoverRow = 0;
    public static int exitX = 0;
    public static int exitY = 0;
    public static boolean confirmPending = false;
    public static boolean playerStuck = false;
    public static boolean cursorHidden = false;
    public static boolean actionFlag;
    public static int bestX = -1;
    public static int bestY = -1;
    public static boolean canFlip = true;
    public static boolean debugMode = false;
    public static int energy = 16;
    public static int animFrame = 0;
    public static boolean leftTargetHit = false;
    public static boolean rightTargetHit = false;
    public static boolean centerTargetHit = false;
    public static int stageCounter = 0;
    public static int[] colX = new int[GameConstants.MAX_ITEMS];
    public static int[] colDelay = new int[GameConstants.MAX_ITEMS];
    public static int count = 0;
    public static int colIndex;
    public static int menuHeight;
    public static int[][] cellBase = new int[GameConstants.CELL_ROWS][GameConstants.CELL_COLS];
    public static int[][] cellState = new int[GameConstants.CELL_ROWS][GameConstants.CELL_COLS];
    public static int cursorX;
    public static boolean aimingLeft;
    public static boolean aimingRight;
    public static int dragStart;
    public static int startLevel;
    public static int dropCount;
    public static int bonusScore;
    public static int comboCount;
    public static int brickCount;
    public static int bestScore;
    public static int bestCombo2;
    public static boolean bonusActive;
    public static int roundDelay;
    public static int chainScore;
    public static int[][] bonusPoints;
    public static int gridTick;
    public static int highlightRow;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static boolean bonusActive2;
    public static boolean bonusPending;
    public static boolean lockedBoard;
    public static int[] spawnIntervals;
    public static boolean dialogVisible;
    public static boolean active;
    public static int dialogTime;
    public static int previousState;
    public static int[] highScores;
    public static int scoreRank;
    public static int readyCol;
    public static int pendingHigh;
    public static int pendingLow;
    public static int frameRemainder;
    public static int frameAccumulator;
    public static int finishCode;
    public static int cheatIndex;
    public static int scrollOffset;
    public static int patternKey;
    public static boolean flashing;
    public static boolean bonusStarted;
    public static byte[] configBytes;
    public static ScreenManager screenManager;
    public static int screenState;
    public static Image gameOverImage;
    public static Image imgCoinSlot;
    public static int boardMaxX;
    public static int boardRow;
    public static int bonusTotal;
    public static int animFrame2;
    public static int[][][] board2;
    public static int[] cellCols;
    public static int[] cellCols2;
    public static int[] cellColor;
    public static int cellCount;
    public static int columnCount;
    public static int hudTime;
    public static int actionState;
    public static boolean actionPending;
    public static int keyCode;
    public static int gameState;
    public static int blockLimit;
    public static int columnValue;
    public static int hitLimit;
    public static int difficultyLevel;
    public static Cursor cursor;

    private void setupStage() {
        cheatIndex = 5;
        switch (scrollOffset) {
            case 0:
                columnValue = 5;
                hitLimit = 6;
                readyCol = 6;
                blockLimit = 50;
                hudTime = 0;
                cellCount = 0;
                columnCount = 0;
                break;
            case 1:
                int count = 0;
                for (int i = 0; i < 10; i++) {
                    // The base row places 10 two-wide pieces at odd columns 3, 5 … 21. The second
                    // row places pieces at even columns 2 … 20 with a 5-in-7 chance each. The
                    // count reaches at most 20, so the cell arrays need at least 20 slots.
                    cellCols[count] = 2 * (i + 1) + 1;
                    cellCols2[count] = GameConstants.GRID_ROWS - 2;

                    cellColor[count] = 13;
                    // Each piece fills its column and the next one on the same row.
                    board2[cellCols[count]][cellCols2[count]][0] = 13;
                    board2[cellCols[count] + 1][cellCols2[count]][0] = 13;
                    count++;
                }
                for (int i = 0; i < 10; i++) {
                    if (nextRandom(7) > 2) {
                        cellCols[count] = 2 * (i + 1);
                        cellCols2[count] = GameConstants.GRID_ROWS - 3;

                        cellColor[count] = 13;
                        board2[cellCols[count]][cellCols2[count]][0] = 13;
                        board2[cellCols[count] + 1][cellCols2[count]][0] = 13;
                        count++;
                    }
                }
                columnCount = count;
                cellCount = count;

                columnValue = 5;
                hitLimit = 6;
                readyCol = 6;
                // In this stage the block limit equals the number of pieces actually placed.
                blockLimit = count;
                hudTime = 0;
                break;
            case 2:
                patternKey = nextRandom(5) + 1;

                columnValue = 5;

                hitLimit = 6;
                readyCol = 6;
                blockLimit = 20;
                hudTime = 0;

                cellCount = 0;
                columnCount = 0;
                break;
            default:
                break;
        }
        screenState = 14;
        dialogTime = 7;
        // Messages 32..34 match stages 0..2.
        screenManager.open(32 + scrollOffset);
        active = true;
        dialogVisible = false;
    }


    private void endRound() {
        if (actionPending && animFrame2 > 40) {
            SoundPlayer.stop();
            screenState = 3;
        }
    }


    private void endRoundScored() {
        if (actionPending && animFrame2 > 40) {
            // The non-short-circuit | evaluates both sides. finishCode goes up while either
            // condition holds; otherwise the score goes up by 100000 instead.
            if ((!ScreenManager.settings[2] && !ScreenManager.settings[4] && finishCode < 4) | !(ScreenManager.settings[2] && ScreenManager.settings[4] || finishCode >= 2)) {
                ++finishCode;
            } else {
                difficultyLevel += 100000;
            }
            SoundPlayer.stop();
            screenState = 3;
        }
    }


    private void updateRoundTimer() {
        bonusStarted = true;

        if (animFrame2 >= GameConstants.ROUND_TIME) {
            animFrame2 = 0;
            actionPending = false;

            screenState = 7;
            bonusStarted = false;
        }

        // A key press skips the rest of the round timer in the same way as a timeout.
        if (actionPending) {
            animFrame2 = 0;
            actionPending = false;

            screenState = 7;
            bonusStarted = false;
        }

        //SFX
        if (bonusTotal == 11 || bonusTotal == 21 || bonusTotal == 31 || bonusTotal == 41) {
            SoundPlayer.play(21);
        }
    }


    private void handleKeyCommand() {
        switch (screenManager.getCommand()) {
            case 10:
                screenState = previousState;
                return;
            case 12:
                screenState = 1;
                screenManager.open(0);
                persistState(false);
                return;
            case 13:
                screenManager.open(21);
                return;
            case 14:
                screenManager.open(1);
                return;
            // Command 999 falls through to the break instead of returning; the effect is the same.
            case 999:
                screenState = 16;
                break;
            default:
                break;
        }
    }


    /**
     * The incoming rank is ignored and reassigned. Before frame 40 it is returned unchanged, and
     * only a sound plays.
     */
    private int checkHighScore(int rank) {
        if (animFrame2 >= 40) {
            if (!secondScoreTable) {
                // count the table entries below the score
                for (rank = 0; rank < 5 && highScores[rank] < difficultyLevel; rank++) {}
                scoreRank = rank;
                if (rank > 0) {
                    screenState = 13;
                } else {
                    SoundPlayer.stop();
                    screenManager.open(0);
                    persistState(false);
                    screenState = 1;
                }
            } else {
                // The second table uses slots 5..9, so ranks start at 5, and only a rank above 5
                // qualifies.
                for (rank = 5; rank < 10 && highScores[rank] < difficultyLevel; rank++) {}
                scoreRank = rank;
                if (rank > 5) {
                    screenState = 13;
                } else {
                    SoundPlayer.stop();
                    screenManager.open(0);
                    persistState(false);
                    screenState = 1;
                }
            }
        } else {
            SoundPlayer.play(17);
        }
        return rank;
    }


    private void updateTitleScreen() {
        // Loading is spread across frames by animFrame2: resources at frame 0, the sound prompt at
        // 1, the title image at 3, and the switch to the game-over image from 110 on.
        if (animFrame2 == 0) {
            loadResources();
            System.gc();
        }
        if (animFrame2 == 1 && soundEnabled) {
            screenManager.open(11);
            screenState = 15;
        }
        if (animFrame2 == 3) {
            try {
                imgCoinSlot = Image.createImage("/title.png");
            } catch (Exception e) {
            }

            SoundPlayer.play(22);
        }
        if (animFrame2 == 110) {
            imgCoinSlot = null;
        }
        // This runs on every frame from 110 on, but the state change to 1 normally stops further
        // calls.
        if (animFrame2 >= 110) {
            gameOverImage = null;
            System.gc();
            try {
                gameOverImage = Image.createImage("/gameover.png");
            } catch (Exception e) {
            }

            screenManager.open(0);
            screenState = 1;
        }
    }


    private final int advanceRows() {
        // Cells are revealed one per call, walking columns down from CELL_COLS-1 and moving to the
        // next row up when a row is finished. Each revealed cell adds 10 points.
        if (menuHeight >= 0) {
            if (colIndex == 0) {
                --menuHeight;
                colIndex = GameConstants.CELL_COLS;
            }
            colIndex--;
            if (menuHeight >= 0) {
                bonusScore += 10;
                bonusPoints[colIndex][menuHeight] = 1;
            }
        }
        int growing = 0;
        int col = GameConstants.CELL_COLS;
        while (--col >= 0) {
            int row = GameConstants.CELL_ROWS;
            while (--row >= 0) {
                int age;
                // The assignment to age only happens when the cell is not already 7. State 7 marks
                // a finished cell, and an age of 0 or less means it has not been reached yet.
                if (cellState[col][row] == 7 || (age = bonusPoints[col][row]) <= 0) {
                    continue;
                }
                // Ages run from 1 up to 7. At 7 the cell is frozen into state 7 and is no longer
                // counted as growing.
                if (age > 6) {
                    cellState[col][row] = 7;
                    continue;
                }
                bonusPoints[col][row]++;
                growing++;
            }
        }
        // When nothing is still ageing, the sequence ends and gameState drops to 0.
        if (growing == 0) {
            gameState = 0;
        }
        // The loop always ends with col at -1, so this method always returns -1.
        return col;
    }


    private void updateSpawns() {
        if (((dropCount < 4 && brickCount >= bestScore) || (dropCount == 4 && rightTargetHit && leftTargetHit && centerTargetHit) || (dropCount == 5 && bestCombo2 > 100)) && bonusActive2 && !lockedBoard) {
            colIndex = 0;
            menuHeight = GameConstants.CELL_ROWS;
            gameState = 4;

            SoundPlayer.play(4);
        }

        //BONUS TIMER
        if (gridTick == 0) {
            if (nextRandom(50) == 0) {
                boxX = nextRandom(4);
                if ((chainScore > 0) && (boxX != 0)) {
                    do {
                        boxY = nextRandom(GameConstants.CELL_COLS);
                        // The width is in range 0..chainScore/CELL_COLS, and it is clamped below
                        // CELL_ROWS only when it lands exactly on CELL_ROWS. The loop retries
                        // until it finds a filled cell in state 5; if no such cell exists, it
                        // never ends.
                        boxWidth = nextRandom(chainScore / GameConstants.CELL_COLS + 1);
                        if (boxWidth == GameConstants.CELL_ROWS) {
                            boxWidth--;
                        }
                    }
                    while ((cellBase[boxWidth][boxY] == 0) || (cellState[boxWidth][boxY] != 5));
                    // gridTick counts down ten calls before the next random pick can happen.
                    gridTick = 10;
                } else if ((count > 0) && (boxX == 0)) {
                    highlightRow = nextRandom(count);

                    // nextRandom(count) is expected to stay below count. This clamp only covers
                    // the value count itself.
                    if (highlightRow == count) {
                        highlightRow--;
                    }
                    gridTick = 10;
                }
            }
        } else {
            gridTick--;
        }
    }


    private final int refreshRows() {
        int rowQueued;

        // The column under the cursor, counted from the left scroll limit. For example, with
        // COLUMN_WIDTH 20, a cursor 45 px past SCROLL_MIN+30 gives column 2.
        startLevel = (cursorX - (GameConstants.SCROLL_MIN + 30)) / GameConstants.COLUMN_WIDTH;
        for (rowQueued = 0; rowQueued < count; rowQueued++) {
            // Items with delay 2 follow the cursor horizontally.
            if (colDelay[rowQueued] == 2) {
                colX[rowQueued] = cursorX + GameConstants.ITEM_OFFSET_X;
            }
        }
        // spawnIntervals is indexed by dropCount - 1, so dropCount must be at least 1. A pending
        // bonusActive forces one immediate spawn, which then clears it.
        if ((animFrame2 % spawnIntervals[dropCount - 1] == 0 || bonusActive) && !bonusPending && !lockedBoard) {
            bonusActive = false;
            spawn();
        }
        return rowQueued;
    }


    private void scrollRight() {
        // A drag moves SCROLL_SPEED per call until dragStart passes SCROLL_STEPS. Any overshoot is
        // then walked back one pixel at a time, so one drag always totals SCROLL_STEPS unless the
        // edge clamp stops it first.
        if (dragStart < GameConstants.SCROLL_STEPS) {
            dragStart += GameConstants.SCROLL_SPEED;
            cursorX += GameConstants.SCROLL_SPEED;
            if (cursorX > GameConstants.SCROLL_MAX + 30) {
                cursorX = GameConstants.SCROLL_MAX + 30;
                aimingRight = false;
            }
        } else {
            // This undoes the overshoot from the last SCROLL_SPEED step, so a full drag moves
            // exactly SCROLL_STEPS.
            while (dragStart > GameConstants.SCROLL_STEPS) {
                cursorX--;
                dragStart--;
            }
            aimingRight = false;
        }
    }


    private void scrollLeft() {
        if (dragStart < GameConstants.SCROLL_STEPS) {
            dragStart += GameConstants.SCROLL_SPEED;
            cursorX -= GameConstants.SCROLL_SPEED;
            if (cursorX < GameConstants.SCROLL_MIN + 30) {
                cursorX = GameConstants.SCROLL_MIN + 30;
                aimingLeft = false;
            }
        } else {
            // This mirrors scrollRight: overshoot moves the cursor back right.
            while (dragStart > GameConstants.SCROLL_STEPS) {
                cursorX++;
                dragStart--;
            }
            aimingLeft = false;
        }
    }


    private void beginRound() {
        initStage();
        // configBytes[3] == 0 turns on the help dialogs. Messages 48 and up are indexed by
        // dropCount, starting from 1.
        if (configBytes[3] == 0) {
            screenManager.open(48 + dropCount - 1);
            screenState = 14;
            roundDelay = 25;
            dialogTime = 11;
            active = true;
        }
        gameState = 2;
        bonusActive = true;
    }


    private void startIntro() {
        if (firstIntro && configBytes[3] == 0) {
            screenManager.open(18);
            screenState = 14;
            dialogTime = 11;
            active = true;
            stageCounter = 0;

            comboCount = 0;
            bonusScore = 0;

            gameState = 0;
            firstIntro = false;
            return;
        }
        if (firstIntro) {
            screenState = 11;
            stageCounter = 0;

            comboCount = 0;
            bonusScore = 0;

            gameState = 0;
            firstIntro = false;
        }
    }


    private void updateFlip() {
        // This only acts once energy runs out. The first pass tries the move, and a second pass
        // with debugMode set undoes it. energy is reset to 16 in both cases.
        if (energy <= 0) {
            if (canFlip) {
                canFlip = false;
                debugMode = true;
                if (!confirmPending && !animating) {
                    // A non-zero result ends the turn at once and reverts by -6. A zero result
                    // waits 100 ms, and the revert then comes on the next call through the
                    // debugMode branch.
                    if (applyCellAction(bestX, bestY, 0) != 0) {
                        debugMode = false;
                        applyCellAction(0, 0, -6);
                        canFlip = true;
                        gameState = 3;
                    } else {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (applyCellAction(cursorCol, cursorRow, -1) != 0) {
                        debugMode = false;
                        applyCellAction(0, 0, 6);
                        canFlip = true;
                        gameState = 3;
                    } else {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    }
                }
                energy = 16;
            } else if (debugMode) {
                debugMode = false;
                if (!confirmPending && !animating) {
                    applyCellAction(0, 0, -6);
                    canFlip = true;
                } else {
                    applyCellAction(0, 0, 6);
                    canFlip = true;
                }
                energy = 16;
                gameState = 3;
            }
        }
    }


    private void updateEndScreen() {
        if (animFrame == 0) {
            if (animating) {
                SoundPlayer.play(16);
            } else {
                SoundPlayer.play(17);
            }
        }
        repaint();
        // The end screen holds for 41 frames, then returns to the menu. The sound plays only on
        // frame 0.
        if (animFrame > 40) {
            animFrame = 0;
            screenState = 1;
            screenManager.open(0);
            return;
        }
        animFrame++;
    }


    private void updateTimedScreen() {
        if (animFrame > 40) {
            animFrame = 0;
            screenManager.open(0);
            screenState = 1;
            return;
        }
        animFrame++;
    }


    private void handleMenuInput() {
        // Action 4 reports the outcome. Results 1..3 map to game states 4..6 and clear the stuck
        // flags. Result 0 means play continues, and action 5 decides whose turn is next.
        switch (applyCellAction(0, 0, 4)) {
            case 0:
                switch (applyCellAction(0, 0, 5)) {
                    case 1:
                        playerStuck = true;
                        actionFlag = true;
                        break;
                    case 2:
                        cursorHidden = true;
                        break;
                    default:
                        break;
                }
                // When confirmPending is set, the turn is taken from the exit-side marker;
                // otherwise it is taken from the 3-side marker.
                if (confirmPending) {
                    if (!cursorHidden) {
                        gameState = 2;
                    } else {
                        gameState = 1;
                    }
                    cursorCol = exitX;
                    cursorRow = exitY;
                    return;
                }
                if (!playerStuck) {
                    gameState = 1;
                } else {
                    gameState = 2;
                }
                cursorCol = acornCount;
                cursorRow = hoverRow;
                break;
            case 1:
                gameState = 4;
                SoundPlayer.play(14);
                playerStuck = false;
                cursorHidden = false;
                return;
            case 2:
                gameState = 5;
                playerStuck = false;
                cursorHidden = false;
                return;
            case 3:
                gameState = 6;
                playerStuck = false;
                cursorHidden = false;
                return;
            default:
                break;
        }
    }


    private void handleMoveInputA() {
        if (actionPending) {
            switch (keyCode) {
                case -5:
                case '5':
                    // board is indexed [row][col]. A -3 cell that action 3 reports as 0 drops to
                    // -2; choosing an empty ±1 cell claims it as -5 and moves the exit marker
                    // there.
                    switch (board[cursorRow][cursorCol]) {
                        case -3:
                            applyCellAction(cursorCol, cursorRow, 2);
                            if (applyCellAction(cursorCol, cursorRow, 3) == 0) {
                                board[cursorRow][cursorCol] = -2;
                            }
                            break;
                        case -2:
                            applyCellAction(cursorCol, cursorRow, 2);
                            break;
                        case -1:
                            board[cursorRow][cursorCol] = -5;
                            applyCellAction(cursorCol, cursorRow, -5);
                            exitX = cursorCol;
                            exitY = cursorRow;
                            gameState = 7;
                            break;
                        case 1:
                            board[cursorRow][cursorCol] = -5;
                            applyCellAction(cursorCol, cursorRow, -5);
                            exitX = cursorCol;
                            exitY = cursorRow;
                            gameState = 7;
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case '6':
                    moveCursor(cursorCol, cursorRow, 1, 0);
                    break;
                case -3:
                case '4':
                    moveCursor(cursorCol, cursorRow, -1, 0);
                    break;
                case -2:
                case '8':
                    moveCursor(cursorCol, cursorRow, 0, 1);
                    break;
                case -1:
                case '2':
                    moveCursor(cursorCol, cursorRow, 0, -1);
                    break;
                case '1':
                    moveCursor(cursorCol, cursorRow, -1, -1);
                    break;
                case '3':
                    moveCursor(cursorCol, cursorRow, 1, -1);
                    break;
                case '7':
                    moveCursor(cursorCol, cursorRow, -1, 1);
                    break;
                case '9':
                    moveCursor(cursorCol, cursorRow, 1, 1);
                    break;
                default:
                    break;
            }
            // Action -3 runs after every key, including unmatched ones, and the key is consumed
            // only once.
            applyCellAction(cursorCol, cursorRow, -3);
            actionPending = false;
        }
    }


    private void handleMoveInputB() {
        if (actionPending) {
            switch (keyCode) {
                case -5:
                case '5':
                    // This mirrors handleMoveInputA for the other side: ±1 cells become 5, and 3
                    // drops to 2.
                    switch (board[cursorRow][cursorCol]) {
                        case -1:
                            SoundPlayer.play(4);
                            board[cursorRow][cursorCol] = 5;
                            applyCellAction(cursorCol, cursorRow, -5);
                            acornCount = cursorCol;
                            hoverRow = cursorRow;
                            gameState = 7;
                            break;
                        case 1:
                            SoundPlayer.play(4);
                            board[cursorRow][cursorCol] = 5;
                            applyCellAction(cursorCol, cursorRow, -5);
                            acornCount = cursorCol;
                            hoverRow = cursorRow;
                            gameState = 7;
                            break;
                        case 2:
                            applyCellAction(cursorCol, cursorRow, 2);
                            break;
                        case 3:
                            applyCellAction(cursorCol, cursorRow, 2);
                            if (applyCellAction(cursorCol, cursorRow, 3) == 0) {
                                board[cursorRow][cursorCol] = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case '6':
                    moveCursor(cursorCol, cursorRow, 1, 0);
                    break;
                case -3:
                case '4':
                    moveCursor(cursorCol, cursorRow, -1, 0);
                    break;
                case -2:
                case '8':
                    moveCursor(cursorCol, cursorRow, 0, 1);
                    break;
                case -1:
                case '2':
                    moveCursor(cursorCol, cursorRow, 0, -1);
                    break;
                case '1':
                    moveCursor(cursorCol, cursorRow, -1, -1);
                    break;
                case '3':
                    moveCursor(cursorCol, cursorRow, 1, -1);
                    break;
                case '7':
                    moveCursor(cursorCol, cursorRow, -1, 1);
                    break;
                case '9':
                    moveCursor(cursorCol, cursorRow, 1, 1);
                    break;
                default:
                    break;
            }
            applyCellAction(cursorCol, cursorRow, -3);
            actionPending = false;
        }
    }


    private final int loadLevel(int level) {
        animFrame = 0;
        cursor.x = GameConstants.CURSOR_START_X;
        cursor.y = GameConstants.CURSOR_START_Y + 15;
        cursorOffset = 0;

        try {
            InputStream input = getClass().getResourceAsStream("infection.bin");
            // pick one of the stored boards at random
            input.skip(nextRandom(9) * GameConstants.BOARD_ROWS * GameConstants.BOARD_COLS);
            // The loop reuses the level parameter as the row index. The returned value is
            // therefore always BOARD_ROWS, not the level passed in.
            for (level = 0; level < GameConstants.BOARD_ROWS; level++) {
                for (int x = 0; x < GameConstants.BOARD_COLS; x++) {
                    board[level][x] = input.read();
                    // read() returns 0..255, or -1 at end of stream. Values above 127 are folded
                    // back to signed bytes, so 255 becomes -1 and 253 becomes -3. At end of stream
                    // the -1 is stored as is.
                    if (board[level][x] > 127) {
                        board[level][x] = board[level][x] - 256;
                    }

                    // remember where the 3 and -3 cells start
                    if (board[level][x] == 3) {
                        acornCount = x;
                        hoverRow = level;
                    }
                    // If a value occurs more than once, the last occurrence in row-major order
                    // wins.
                    if (board[level][x] == -3) {
                        exitX = x;
                        exitY = level;
                    }
                }
            }
            input.close();
        } catch (Exception e) {

        }

        confirmPending = false;

        // This tutorial dialog appears only once per run, on the first load with help enabled.
        if (firstRun && configBytes[3] == 0) {
            screenManager.open(19);
            screenState = 14;
            dialogTime = 10;
            active = true;
            firstRun = false;
            actionFlag = false;
        }

        gameState = 3;
        playerStuck = false;
        cursorHidden = false;
        return level;
    }


    private void resetAfterFlash() {
        if (animFrame2 >= 9) {
            animFrame2 = 0;
            flashing = false;
            flashStep = 0;
            gameState = 4;
        }
    }


    private void showPostRoundMessage() {
        if (animFrame2 >= 9) {
            gameState = 11;
        }
        SoundPlayer.play(6);
    }


    /**
     * This is a slot-machine style colour shuffle. Each frame adds step/2 to the accumulator; at
     * STEP_SIZE the colours rotate and the step shrinks. When the step reaches 1, the buffered
     * colours are committed and the state goes back to 4. Starting from step 8, that gives 7
     * rotations.
     */
    private final void updateCellAnimation() {
        if (animAccumulator == 0) {
            if (cellCount > 0) {
                int cell = 0;
                // A do-while runs the body once even when cellCount is 0. The check above protects
                // the first pass, but the commit loops below have no such check.
                do {
                    int color = nextRandom(columnValue) + 1;
                    // Only cells still holding a colour of 6 or less take part. Higher values,
                    // such as the 13 used for blocks, stay fixed.
                    if (board2[cellCols[cell]][cellCols2[cell]][0] <= 6) {
                        backupGrid[cellCols[cell]][cellCols2[cell]] = color;
                        backupGrid[cellCols[cell] + 1][cellCols2[cell]] = color;
                        pieceBuffer[cell] = color;
                    }
                    ++cell;
                }
                while (cell < cellCount);
            }
            // This non-zero value marks the shuffle as started, so the seeding branch runs only
            // once.
            animAccumulator += accumulatorStep;
            return;
        }
        if (animAccumulator >= GameConstants.STEP_SIZE) {
            --accumulatorStep;
            animAccumulator = 0;
            if (accumulatorStep <= 1) {
                accumulatorStep = 8;
                int cell = 0;
                do {

                    if (board2[cellCols[cell]][cellCols2[cell]][0] <= 6) {
                        cellColor[cell] = pieceBuffer[cell];
                        board2[cellCols[cell]][cellCols2[cell]][0] = backupGrid[cellCols[cell]][cellCols2[cell]];
                        board2[cellCols[cell] + 1][cellCols2[cell]][0] = backupGrid[cellCols[cell] + 1][cellCols2[cell]];
                    }
                    ++cell;
                }
                while (cell < cellCount);
                animFrame2 = 0;
                flashing = false;
                flashStep = 0;
                gameState = 4;
                return;
            }
            int cell = 0;
            do {
                if (board2[cellCols[cell]][cellCols2[cell]][0] <= 6) {
                    int color = nextRandom(columnValue) + 1;
                    cellColor[cell] = pieceBuffer[cell];
                    pieceBuffer[cell] = color;
                    board2[cellCols[cell]][cellCols2[cell]][0] = backupGrid[cellCols[cell]][cellCols2[cell]];
                    backupGrid[cellCols[cell]][cellCols2[cell]] = color;
                    board2[cellCols[cell] + 1][cellCols2[cell]][0] = backupGrid[cellCols[cell] + 1][cellCols2[cell]];
                    backupGrid[cellCols[cell] + 1][cellCols2[cell]] = color;
                }
                ++cell;
            }
            while (cell < cellCount);
            return;
        }
        animAccumulator += accumulatorStep >> 1;
        if (animAccumulator > GameConstants.STEP_SIZE) {

            // The accumulator is capped at STEP_SIZE, so the next call always takes the rotate
            // branch.
            animAccumulator = GameConstants.STEP_SIZE;
        }
    }


    private final int updateProbe(int index) {
        // The probe moves one row every 4 frames.
        if ((animFrame2 & 3) == 0) {
            int cell;

            // Only colours 1..13 are cleared, and they are marked -1. Empty cells and values of 14
            // or more are untouched.
            if (((cell = board2[boardMaxX][boardRow][0]) > 0) && (cell < 14)) {
                board2[boardMaxX][boardRow][0] = -1;
            }
            if (((cell = board2[boardMaxX + 1][boardRow][0]) > 0) && (cell < 14)) {
                board2[boardMaxX + 1][boardRow][0] = -1;
            }
            // The row check uses the value before the increment, so the last row processed is
            // GRID_ROWS-2, and that row finishes the probe.
            if (boardRow++ >= GameConstants.GRID_ROWS - 2) {
                animFrame2 = 0;
                flashStep = 0;
                gameState = 4;
            }
            index = cellCount;
            while (--index >= 0) {
                // A piece counts as cleared when either of its two cells went negative.
                if ((board2[cellCols[index]][cellCols2[index]][0] < 0) || (board2[cellCols[index] + 1][cellCols2[index]][0] < 0)) {
                    cellColor[index] = -1;
                }
            }
        }
        return index;
    }


    /**
     * This returns true when a step is due. If moving is already true on entry, nothing
     * accumulates that frame.
     */
    private final boolean accumulateMotion(boolean moving) {
        if (!moving) {
            if (actionState > 3) {
                // Java's + binds tighter than >>, so this adds (2 * pendingHigh) >> 1, which is
                // just pendingHigh, not 1.5 times it. Example: pendingHigh = 6 gives 12 >> 1 = 6.
                // The line below has the same shape.
                frameRemainder += pendingHigh + pendingHigh >> 1;
                frameAccumulator += pendingLow + pendingLow >> 1;
            } else {
                frameRemainder += pendingHigh;
                frameAccumulator += pendingLow;
            }
            // frameAccumulator holds a fraction in 1/256 units. Once it reaches 256, one whole
            // unit carries into frameRemainder. Only one carry happens per call, so a pendingLow
            // above 256 leaves the fraction above 256 until later calls.
            if (frameAccumulator >= 256) {
                frameRemainder++;
                frameAccumulator -= 256;
            }
            // A move is signalled at most once per call. Any excess over STEP_SIZE stays in
            // frameRemainder, so speed carries over into later frames and is not lost.
            if (frameRemainder >= GameConstants.STEP_SIZE) {
                moving = true;
                frameRemainder -= GameConstants.STEP_SIZE;
            }
        }
        return moving;
    }
}
