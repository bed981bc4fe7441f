package unnamed;

import javax.microedition.lcdui.Image;

// Game canvas: runs the main loop and drives each phase of play, and sets up a stage and its board.
public final class AvalancheScreen extends BaseCanvas implements Runnable {
    public static int menuIndex = 0;
    public static boolean soundEnabled = true;
    public static int[] highScores = new int[10];
    public static int[] effectTimer = new int[10];
    public static byte[][] levelData = new byte[2][55];
    public static boolean altMode;
    public static boolean freshStart = false;
    public static int menuDelay = 0;
    public static boolean captured;
    public static boolean gameCompleted = false;
    public static int[] cheatCode = {42, 35, 49, 51};
    public static int[] cheatCodeAlt = {42, 35, 49, 55};
    public static int cheatIndex = 0;
    public static int levelEntry = 0;
    public static int selectedLevel = 0;
    public static int clearStep = 0;
    public static int[][] effectData = new int[4][20];
    public static int[][] effectState = {{0, 5, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    public static int scrollOffset = -40;
    public static boolean vibration = false;
    public static int selectedItem = -1;
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    public static int menuItem = 0;
    public static int menuTop = 0;
    public static int scrollPos = 0;
    public static int scrollMax = 0;
    public static int visibleItems = 8;
    public static int[] effectBuffer = new int[320];
    public static int[][] boardShadow = new int[Settings.boardWidth][Settings.boardHeight];
    public static boolean loading;
    public static int[][] grid = new int[9][9];
    public static boolean boardDirty = true;
    public static boolean firstRun = true;
    public static int cursorOffset = 0;
    public static boolean cpuTurn = false;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    public static int moveCount = 0;
    public static int turnCount = 0;
    public static boolean playerMoved = false;
    public static int blinkTimer = 0;
    public static boolean opponentStuck = false;
    public static boolean playerStuck = false;
    public static boolean fastMode;
    public static int markerX = 0;
    public static int markerY = 0;
    public static int fromCol = -1;
    public static int fromRow = -1;
    public static int toCol = -1;
    public static int toRow = -1;
    public static boolean canFlip = true;
    public static boolean roundOver = false;
    public static int energy = 16;
    public static int cellSize = 8;
    public static int moveTimer = 0;
    public static boolean moveLeft = false;
    public static boolean moveRight = false;
    public static boolean firing = false;
    public static int spawnCounter = 0;
    public static int collected = 0;
    public static boolean aimingLeft;
    public static boolean aimingRight;
    public static int waveCount;
    public static int catchCount;
    public static int missCount;
    public static int bonusScore;
    public static int bestCombo;
    public static int comboCount;
    public static int fallCount;
    public static int catchScore;
    public static int highlightTimer;
    public static short[] speedTable;
    public static boolean hintPending;
    public static boolean dialogVisible;
    public static boolean fullRedraw;
    public static int bonusTicks;
    public static int cooldownFrames;
    public static int returnState;
    public static int chainLength;
    public static int lastCatchScore;
    public static int dropDelay;
    public static int previousState;
    public static long prevFrameTime;
    public static long stageTime;
    public static long totalTime;
    public static int savedMode;
    public static int savedLevel;
    public static int savedScore;
    public static int savedLives;
    public static long bestTime;
    public static long playTime;
    public static int bestLevel;
    public static long bestTimeAlt;
    public static long playTimeAlt;
    public static int bestLevelAlt;
    public static int[] levelRecords;
    public int bestRecord;
    public static int levelSpeed;
    public static int fallSpeed;
    public static int fallFraction;
    public static int fallAccum;
    public static int fallTicks;
    public static int unlockedLevel;
    public static boolean comboPending;
    public static int livesLeft;
    public static int scoreThreshold;
    public static boolean bonusRound;
    public static int bonusStage;
    public static int clearedCount;
    public static boolean specialActive;
    public static byte[] configBytes;
    public static ScreenManager menu;
    public static int screenState;
    public static Image gameOverImage;
    public static int spawnColumn;
    public static int fallDistance;
    public static int swapCount;
    public static int level;
    public long lastTickTime;
    public static int tick;
    public static int[][][] board;
    public static int[] pieceX;
    public static int[] pieceY;
    public static int[] pieceColor;
    public static int[] pieceState;
    public static int[] blockerX;
    public static int[] blockerY;
    public static int[] blockerCounts;
    public static int[][][] blockerLayouts;
    public static int pieceCount;
    public static int firstFalling;
    public static int layoutIndex;
    public static int controlMode;
    public static boolean actionPending;
    public static int keyCode;
    public static int gameState;
    public static boolean fireHeld;
    public int moving;
    public static int matchCount;
    public static int piecesLeft;
    public static int pieceQuota;
    public static int colorCount;
    public static int spawnColors;
    public static int score;
    public static int specialGroup;
    public static int specialCount;
    public static int[] specialValues;
    public static int[] groupSizes;
    public static Sprite cursor;
    public boolean frameSkipped = false;

    public final void run() {
        // The loop runs until screenState reaches 16 or more, which choice 999 on the main menu
        // sets; persistState and quit then run only on that exit.
        while (screenState < 16) {
            if (loading) {
                try {
                    // While loading is set, the whole frame is skipped, with no input, timing or
                    // repaint, and the thread polls every 50 ms.
                    Thread.sleep(50L);
                } catch (Exception ex) {
                }
                continue;
            }
            if (screenState == 7) {
                SoundPlayer.play(18 + configBytes[1]);
            }
            SoundPlayer.update();
            // Frame timing and the timers below count only while both the state of the last pause
            // and the current state are 7, so time spent on menus is never added.
            prevFrameTime = lastTickTime;
            lastTickTime = System.currentTimeMillis();
            if (previousState == 7 && screenState == 7) {
                long frameMs = lastTickTime - prevFrameTime;
                // A frame that took too long (e.g. after a pause) is not counted
                if (frameMs > 200L) {
                    // Any frame longer than 200 ms is treated as a stall: its time is added and
                    // then taken back out below, so it counts toward neither the stage, the total
                    // nor the play time.
                    frameSkipped = true;
                }
                stageTime += frameMs;
                totalTime += frameMs;
                if (frameSkipped) {
                    frameSkipped = false;
                    // This undoes the additions just above, and zeroing frameMs keeps the stalled
                    // frame out of playTime and playTimeAlt as well.
                    stageTime -= frameMs;
                    totalTime -= frameMs;
                    frameMs = 0L;
                }
                if (altMode) {
                    // The best time for each mode is the longest single run of totalTime, so it
                    // grows while a run goes on, not only at the end.
                    if (totalTime > bestTimeAlt) {
                        bestTimeAlt = totalTime;
                    }
                } else if (totalTime > bestTime) {
                    bestTime = totalTime;
                }
                if (altMode) {
                    playTimeAlt += frameMs;
                } else {
                    playTime += frameMs;
                }
            }
            if (scrollOffset > -40) {
                // scrollOffset counts down one per frame until it rests at -40.
                scrollOffset--;
            }
            switch (screenState) {
                case 0:
                    updateTitleScreen();
                    break;
                case 1: {
                    // The cheat prefix followed by two digits picks the starting level
                    if (actionPending) {
                        // The first four keys must match cheatCode in order; a wrong key is left
                        // pending and does not reset cheatIndex.
                        if (cheatIndex < 4) {
                            if (keyCode == cheatCode[cheatIndex]) {
                                cheatIndex++;
                                actionPending = false;
                            }
                        } else if (cheatIndex < 6 && keyCode >= 48 && keyCode <= 57) {
                            levelEntry *= 10;
                            levelEntry += keyCode - 48;
                            if (++cheatIndex == 6) {
                                // An entry of 00 sets unlockedLevel to 4, and if screen 14 is
                                // showing it is shown again so the change appears.
                                if (levelEntry == 0) {
                                    unlockedLevel = 4;
                                    if (ScreenManager.current == 14) {
                                        menu.show(14);
                                    }
                                }
                                selectedLevel = levelEntry - 1;
                                // Entries outside 1 to 55, including 00, fall back to
                                // selectedLevel 0.
                                if (selectedLevel < 0 || selectedLevel >= 55) {
                                    selectedLevel = 0;
                                }
                                // levelEntry is not cleared here, so a second code keeps
                                // multiplying the old value by ten and adds to it.
                                cheatIndex = 0;
                            }
                            actionPending = false;
                        }
                    }
                    int choice = menu.update();
                    SoundPlayer.refresh();
                    // Choices 10 and 11 skip this block and start a new avalanche game at the
                    // break below; 11 picks the alt mode.
                    if (choice != 10 && choice != 11) {
                        if (choice == 13) {
                            moveTimer = 0;
                            // Choice 13 clears the grid and resets every field of the board game
                            // before going to screenState 10.
                            for (int row = 0; row < Settings.gridRows; row++) {
                                for (int col = 0; col < Settings.gridCols; col++) {
                                    grid[row][col] = 0;
                                }
                            }
                            boardDirty = true;
                            cursorOffset = 0;
                            cursorX = 0;
                            cursorY = 0;
                            targetX = 0;
                            targetY = 0;
                            moveCount = 0;
                            turnCount = 0;
                            playerMoved = false;
                            blinkTimer = 0;
                            opponentStuck = false;
                            playerStuck = false;
                            fastMode = false;
                            markerX = 0;
                            markerY = 0;
                            fromCol = -1;
                            fromRow = -1;
                            toCol = -1;
                            toRow = -1;
                            canFlip = true;
                            roundOver = false;
                            energy = 16;
                            cellSize = 8;
                            boardDirty = true;
                            screenState = 10;
                            gameState = 0;
                            tick = 0;
                            break;
                        }
                        // Choice 12 resets the catching game and goes to screenState 11 with
                        // gameState 7, which runs its intro.
                        if (choice == 12) {
                            collected = 0;
                            spawnCounter = 0;
                            catchScore = 0;
                            catchCount = 0;
                            comboCount = 0;
                            missCount = 0;
                            bonusScore = 0;
                            bestCombo = 0;
                            fallCount = 0;
                            fullRedraw = true;
                            firstRun = true;
                            cursor.x = Settings.cursorStartX;
                            cursor.y = Settings.cursorStartY + 15;
                            screenState = 11;
                            gameState = 7;
                            waveCount = 0;
                            tick = 0;
                            firing = false;
                            moveRight = false;
                            moveLeft = false;
                            break;
                        }
                        // Choice 2 resumes the saved game, and freshStart stops the setup in state
                        // 3 from making that level a bonus round.
                        if (choice == 2) {
                            altMode = savedMode == 1;
                            level = savedLevel;
                            score = savedScore;
                            livesLeft = savedLives;
                            freshStart = true;
                            screenState = 3;
                        }
                        if (choice == 3) {
                            loadHelpText();
                            persistState(false);
                            menu.show(0);
                        }
                        if (choice == 999) {
                            screenState = 16;
                        }
                        break;
                    }
                    // A new game starts at selectedLevel; state 3 adds one before loading, so
                    // selectedLevel 0 loads level 1.
                    altMode = choice == 11;
                    level = selectedLevel;
                    score = 0;
                    totalTime = 0L;
                    tick = 0;
                    pieceCount = 0;
                    freshStart = true;
                    screenState = 3;
                    break;
                }
                case 2:
                    updatePauseMenu();
                    break;
                case 3: {
                    cursor.x = Settings.cursorStartX;
                    cursor.y = Settings.cursorStartY + 15;
                    bestRecord = 0;
                    if (altMode) {
                        // levelRecords is split into thirds: the first third holds normal-mode
                        // records and the second third holds alt-mode records. Only one of these
                        // thirds is scanned for bestRecord.
                        for (int idx = levelRecords.length / 3; idx < levelRecords.length * 2 / 3; idx++) {
                            if (bestRecord < levelRecords[idx]) {
                                bestRecord = levelRecords[idx];
                            }
                        }
                    } else {
                        for (int idx = 0; idx < levelRecords.length / 3; idx++) {
                            if (bestRecord < levelRecords[idx]) {
                                bestRecord = levelRecords[idx];
                            }
                        }
                    }
                    cheatIndex = 0;
                    stageTime = 0L;
                    comboPending = false;
                    bonusTicks = 0;
                    cooldownFrames = 0;
                    dropDelay = 25;
                    clearedCount = 0;
                    specialActive = false;
                    pieceState = new int[320];
                    pieceX = new int[320];
                    pieceY = new int[320];
                    // This clears the old board array, which is then replaced by a fresh one, so
                    // board must already exist when this state is first reached.
                    for (int row = 0; row < Settings.boardHeight; row++) {
                        for (int col = 0; col < Settings.boardWidth; col++) {
                            board[col][row][0] = 0;
                        }
                    }
                    board = new int[Settings.boardWidth][Settings.boardHeight][2];
                    // Walls: the bottom row and two columns on each side
                    int col = Settings.boardWidth;
                    while (--col >= 0) {
                        board[col][Settings.boardHeight - 1][0] = 15;
                    }
                    int row = Settings.boardHeight;
                    while (--row >= 0) {
                        board[0][row][0] = 15;
                        board[1][row][0] = 15;
                        board[Settings.boardWidth - 2][row][0] = 15;
                        board[Settings.boardWidth - 1][row][0] = 15;
                    }
                    levelSpeed = 0;
                    // A bonus round comes after every fifth level, and never twice in a row or on
                    // a resumed or newly started game. level is not increased for it, so the next
                    // normal stage still loads level+1.
                    bonusRound = !freshStart && level > 0 && level % 5 == 0 && !bonusRound;
                    if (bonusRound) {
                        bonusStage = nextRandom(3);
                    }
                    freshStart = false;
                    if (bonusRound) {
                        setupStage();
                    } else {
                        level++;
                        // Passing level 55 ends the game on screen 23, and returnState 7 is kept
                        // for when that screen closes.
                        if (level > 55) {
                            screenState = 14;
                            returnState = 7;
                            menu.show(23);
                            gameCompleted = true;
                            fullRedraw = true;
                            dialogVisible = false;
                            break;
                        }
                        configureLevel();
                    }
                    resetLevelState();
                    break;
                }
                case 4:
                    updateRoundTimer();
                    // falls through
                case 5:
                    endRoundScored();
                    break;
                case 6:
                    endRound();
                    break;
                case 7:
                    // A completed key sequence either restarts the stage or ends the game
                    if (actionPending && cheatIndex < 4 && (keyCode == cheatCode[cheatIndex] || keyCode == cheatCodeAlt[cheatIndex]) && ++cheatIndex == 4) {
                        if (keyCode == cheatCode[3]) {
                            screenState = 3;
                        } else {
                            screenState = 12;
                            tick = 0;
                            gameOverImage = null;
                            // The old image is released and memory is collected before loading, so
                            // both images never have to fit in memory at once. If the load fails,
                            // gameOverImage stays null.
                            System.gc();
                            try {
                                gameOverImage = Image.createImage("/gameover.png");
                            } catch (Exception ex) {
                            }
                        }
                    }
                    updateBonus();
                    switch (gameState) {
                        case 0: {
                            if (checkEndCondition()) {
                                tick = 0;
                                gameState = 15;
                                if (bonusRound) {
                                    actionPending = false;
                                    screenState = 6;
                                    SoundPlayer.play(15);
                                }
                                break;
                            }
                            nextPieces(0);
                            break;
                        }
                        case 1: {
                            if (tickScroll(fireHeld)) {
                                int idx = firstFalling;
                                boolean landed = false;
                                // A falling piece moves two half-rows per step, so fallDistance is
                                // counted in half-rows.
                                fallDistance += 2;
                                do {
                                    int pieceCol = pieceX[idx];
                                    // pieceY holds twice the row while a piece falls
                                    int pieceRow = pieceY[idx] >> 1;
                                    // A piece takes up two cells side by side. The group lands
                                    // when any cell under any falling piece, from firstFalling to
                                    // pieceCount, is filled.
                                    if (board[pieceCol][pieceRow + 1][0] > 0 || board[pieceCol + 1][pieceRow + 1][0] > 0) {
                                        landed = true;
                                        break;
                                    }
                                    idx++;
                                } while (idx < pieceCount);
                                if (landed) {
                                    int settle = firstFalling;
                                    do {
                                        // The half-row count is turned back into a whole row
                                        // before each piece is written into the board at pieceX
                                        // and pieceX+1.
                                        pieceY[settle] >>= 1;
                                        board[pieceX[settle]][pieceY[settle]][0] = pieceColor[settle];
                                        board[pieceX[settle] + 1][pieceY[settle]][0] = pieceColor[settle];
                                        settle++;
                                    } while (settle < pieceCount);
                                    moving = 1;
                                    gameState = 2;
                                    break;
                                }
                                int next = firstFalling;
                                do {
                                    pieceY[next] += 2;
                                    next++;
                                } while (next < pieceCount);
                            }
                            applyMove(0);
                            break;
                        }
                        case 2: {
                            if (pieceCount == 0) {
                                firstFalling = pieceCount;
                                gameState = 0;
                                if (comboPending) {
                                    gameState = 8;
                                    comboPending = false;
                                }
                                break;
                            }
                            // Settling runs only on every fourth frame, so pieces drop one step
                            // per four ticks.
                            if ((tick & 3) == 0) {
                                int stillMoving = 0;
                                if (pieceCount > 0) {
                                    swapCount = 0;
                                    // Pieces are sorted before they move, so each one is placed in
                                    // a fixed order.
                                    sortByKey(0, pieceCount - 1);
                                    moveCells(0);
                                    if (moving == 0) {
                                        gameState = 3;
                                    } else {
                                        int idx = 0;
                                        do {
                                            // placeCell returns the running count of pieces still
                                            // moving. When it reaches zero after a pass, settling
                                            // ends and the board is checked for matches in state
                                            // 3.
                                            stillMoving = placeCell(idx, stillMoving);
                                            idx++;
                                        } while (idx < pieceCount);
                                        moving = stillMoving;
                                    }
                                } else {
                                    gameState = 3;
                                }
                            }
                            break;
                        }
                        case 3: {
                            matchCount = 0;
                            int count = pieceCount;
                            clearedCount = 0;
                            markMatches(count);
                            settleCells(pieceCount);
                            tick = 0;
                            moving = 1;
                            clearStep = 0;
                            gameState = 4;
                            // When there are no matches, the turn ends. Running out of pieces
                            // leads to the win sequence in state 14; otherwise a pending combo, or
                            // a special drop from level 4 on, may follow.
                            if (matchCount == 0) {
                                firstFalling = pieceCount;
                                gameState = 0;
                                if (piecesLeft <= 0) {
                                    gameState = 14;
                                    tick = 0;
                                    if (bonusRound) {
                                        actionPending = false;
                                        screenState = 5;
                                        SoundPlayer.play(16);
                                    }
                                } else if (comboPending) {
                                    gameState = 8;
                                    comboPending = false;
                                } else if (!bonusRound && level >= 4 && cooldownFrames <= 0) {
                                    tick = 0;
                                    // The spawn column is always even, counted in pairs of cells
                                    // from column 2, which leaves the two wall columns free.
                                    spawnColumn = (nextRandom(Settings.spawnSlots) << 1) + 2;
                                    specialActive = true;
                                    gameState = 9;
                                    SoundPlayer.play(0);
                                    // The 400-frame cooldown keeps the special drop from being
                                    // triggered again at once.
                                    cooldownFrames = 400;
                                    // The level-4 hint appears only once: only when configBytes[3]
                                    // is zero, and hintPending is then cleared.
                                    if (hintPending && configBytes[3] == 0 && level == 4) {
                                        menu.show(17);
                                        screenState = 14;
                                        returnState = 7;
                                        fullRedraw = true;
                                        hintPending = false;
                                    }
                                }
                            }
                            break;
                        }
                        case 4:
                            lockCells(0);
                            break;
                        case 8:
                            startGame();
                            break;
                        case 9:
                            showPostRoundMessage();
                            break;
                        case 10:
                            resetAfterFlash();
                            break;
                        case 11:
                            spawnPiece();
                            break;
                        case 12: {
                            boolean moved = accumulateMotion(fireHeld);
                            int steps = 1;
                            if (controlMode == 4 || controlMode == 5 || controlMode == 3) {
                                steps++;
                            }
                            processFall(0, moved, steps);
                            handleKey();
                            break;
                        }
                        case 13:
                            updateProbe(0);
                            break;
                        case 14: {
                            int active = 0;
                            int idx = 10;
                            // effectTimer is ten countdowns. The stage ends only after every piece
                            // is gone and every countdown has reached zero.
                            while (--idx >= 0) {
                                if (effectTimer[idx] > 0) {
                                    effectTimer[idx]--;
                                    active++;
                                }
                            }
                            if (pieceCount == 0 && active == 0) {
                                screenState = 3;
                                livesLeft--;
                                tick = 0;
                                break;
                            }
                            spawnEffect();
                            SoundPlayer.play(4);
                            break;
                        }
                        case 15:
                            if (pieceCount == 0) {
                                screenState = 12;
                                tick = 0;
                                break;
                            }
                            // On even ticks the last piece is marked with color -1, and it is then
                            // removed on the next even tick. Tick 0 does not remove one, so the
                            // first piece is marked before anything is taken away.
                            if ((tick & 1) == 0) {
                                SoundPlayer.play(14);
                                if (tick != 0) {
                                    pieceCount--;
                                }
                                if (pieceCount != 0) {
                                    pieceColor[pieceCount - 1] = -1;
                                }
                            }
                            break;
                        case 16:
                            updateCellAnimation();
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    // On the board game, the cheat forces gameState 4 and clears both stuck flags.
                    if (actionPending && cheatIndex < 4 && keyCode == cheatCode[cheatIndex] && ++cheatIndex == 4) {
                        gameState = 4;
                        SoundPlayer.play(14);
                        opponentStuck = false;
                        playerStuck = false;
                    }
                    // Key -6 opens menu 1 and key -7 opens menu 10. Both pause in state 2, and
                    // previousState holds the state to resume.
                    if (actionPending && keyCode == -6) {
                        SoundPlayer.stopAll();
                        previousState = screenState;
                        menu.show(1);
                        screenState = 2;
                    }
                    if (actionPending && keyCode == -7) {
                        SoundPlayer.stopAll();
                        previousState = screenState;
                        menu.show(10);
                        screenState = 2;
                    }
                    // Keep the cursor inside the visible area
                    if (Settings.gridOriginX + (cursorX - cursorY) * Settings.tileStep + cursorOffset < 20) {
                        cursorOffset += 6;
                        if (cursorOffset > 42) {
                            cursorOffset = 42;
                        }
                    }
                    if (Settings.gridOriginX + (cursorX - cursorY) * Settings.tileStep + cursorOffset > Settings.screenWidth - 30) {
                        cursorOffset -= 6;
                        if (cursorOffset < -42) {
                            cursorOffset = -42;
                        }
                    }
                    switch (gameState) {
                        case 0:
                            loadLevel(0);
                            break;
                        case 1:
                            SoundPlayer.play(18 + configBytes[1]);
                            if (playerStuck) {
                                findBestCell(3);
                                // A stuck player has a best cell chosen for them, and the turn
                                // passes to state 3.
                                grid[toRow][toCol] = 3;
                                repaint();
                                applyCellAction(cursorX, cursorY, -3);
                                gameState = 3;
                            } else {
                                fastMode = false;
                                handleMoveInputB();
                            }
                            playerMoved = true;
                            break;
                        case 2:
                            SoundPlayer.play(18 + configBytes[1]);
                            if (cpuTurn) {
                                if (opponentStuck) {
                                    findBestCell(-3);
                                    grid[fromRow][fromCol] = -3;
                                    repaint();
                                    grid[toRow][toCol] = -3;
                                    playerMoved = false;
                                    gameState = 3;
                                } else {
                                    handleMoveInputA();
                                }
                                playerMoved = false;
                                break;
                            }
                            if (opponentStuck) {
                                findBestCell(-3);
                                // The stuck-opponent animation sleeps on the game thread, which
                                // blocks the whole loop for up to 300 ms unless fastMode is set.
                                grid[fromRow][fromCol] = -2;
                                repaint();
                                if (!fastMode) {
                                    try {
                                        Thread.sleep(200L);
                                    } catch (Exception ex) {
                                    }
                                }
                                grid[fromRow][fromCol] = -3;
                                grid[toRow][toCol] = 4;
                                repaint();
                                if (!fastMode) {
                                    try {
                                        Thread.sleep(100L);
                                    } catch (Exception ex) {
                                    }
                                }
                                grid[toRow][toCol] = -3;
                                playerMoved = false;
                                gameState = 3;
                                break;
                            }
                            // The opponent's move plays over 26 frames: at frame 0 it picks a
                            // cell, at 15 it marks it, and at 25 it places it and moves to state
                            // 7. moveTimer is set to -1 so that the increment below brings it back
                            // to 0.
                            if (moveTimer == 0) {
                                findBestCell(-3);
                                applyCellAction(fromCol, fromRow, 1);
                                cursorX = fromCol;
                                cursorY = fromRow;
                            }
                            if (moveTimer == 15) {
                                grid[fromRow][fromCol] = -3;
                                grid[toRow][toCol] = 4;
                            }
                            if (moveTimer == 25) {
                                grid[fromRow][fromCol] = -2;
                                grid[toRow][toCol] = -5;
                                applyCellAction(toCol, toRow, -2);
                                playerMoved = false;
                                gameState = 7;
                                moveTimer = -1;
                            }
                            moveTimer++;
                            repaint();
                            break;
                        case 3:
                            SoundPlayer.play(18 + configBytes[1]);
                            handleMenuInput();
                            break;
                        case 4:
                            SoundPlayer.play(16);
                            repaint();
                            updateTimedScreen();
                            break;
                        case 5:
                            updateEndScreen();
                            break;
                        case 7:
                            captured = false;
                            SoundPlayer.play(18 + configBytes[1]);
                            updateFlip();
                            // energy drops by 2 on every flip frame.
                            energy -= 2;
                            if (captured) {
                                SoundPlayer.play(13);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    try {
                        // A change in catchScore starts a 25-frame highlight. lastCatchScore is
                        // not updated here.
                        if (catchScore != lastCatchScore) {
                            highlightTimer = 25;
                        }
                        if (highlightTimer > 0) {
                            highlightTimer--;
                        }
                        updateGame();
                        switch (gameState) {
                            case 0:
                                spawnCounter = 0;
                                waveCount++;
                                // A catching game runs five waves, and the sixth start moves to
                                // state 5.
                                if (waveCount > 5) {
                                    gameState = 5;
                                    break;
                                }
                                showStageIntro();
                                break;
                            case 1:
                            case 6:
                                actionPending = false;
                                tick = 0;
                                break;
                            case 2:
                                SoundPlayer.play(18 + configBytes[1]);
                                if (aimingLeft) {
                                    scrollLeft();
                                } else if (aimingRight) {
                                    scrollRight();
                                }
                                refreshRows();
                                moveItems();
                                update();
                                updateSpawns();
                                break;
                            case 4:
                                advanceRows();
                                break;
                            case 7:
                                startIntro();
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 12:
                    findRank(0);
                    break;
                case 13:
                    handleKeyInput(0);
                    break;
                case 14:
                    menu.update();
                    break;
                case 15:
                    handleBack();
                    break;
                default:
                    break;
            }
            repaint();
            serviceRepaints();
            tick++;
            // Sleeping makes the frame take frameDelay milliseconds in total; a frame that is
            // already late sleeps not at all.
            long delay = Settings.frameDelay - System.currentTimeMillis() + lastTickTime;
            if (delay > 0L) {
                try {
                    Thread.sleep(delay);
                } catch (Exception ex) {
                }
            }
        }
        SoundPlayer.stopAll();
        persistState(false);
        AcornAvalanche.quit();
    }

    /**
     * On choice 3 the game goes back to the title screen with tick 1, and the state is saved.
     */
    public final void handleBack() {
        int choice = menu.update();
        if (choice == 3) {
            loadHelpText();
            tick = 1;
            screenState = 0;
            persistState(false);
        }
    }

    /**
     * This sets up timing, quota and blockers for the loaded stage and starts it in screenState 4,
     * unless dialog 14 is showing. It returns -1, the value left at the end of the blocker loop.
     */
    private int resetLevelState() {
        fallTicks = 0;
        fallAccum = 0;
        // Fall speed in 8.8 fixed point: whole cells and fraction
        int speed = speedTable[configBytes[2]] * levelSpeed / 4;
        fallSpeed = speed >> 8;
        fallFraction = speed & 0xff;
        piecesLeft = pieceQuota;
        // The score threshold is four fifths of the quota; for example, a quota of 50 gives 40.
        scoreThreshold = (piecesLeft << 2) / 5;
        cooldownFrames = 400;
        // The special group is picked only when none is set, and it then carries over to later
        // stages until it is cleared elsewhere.
        if (specialGroup < 0) {
            specialGroup = nextRandom(spawnColors);
            if (specialGroup >= 0) {
                specialCount = groupSizes[specialGroup];
                int idx = specialCount;
                while (--idx >= 0) {
                    specialValues[idx] = nextRandom(colorCount) + 1;
                }
            }
        }
        gameState = 0;
        // The layout list is read one position lower than the count list, so layoutIndex 0 has no
        // blockers, given that blockerCounts[0] is 0.
        int layout = layoutIndex - 1;
        int block = blockerCounts[layoutIndex];
        while (--block >= 0) {
            int col = blockerLayouts[layout][block][0];
            int row = blockerLayouts[layout][block][1];
            blockerX[block] = col;
            blockerY[block] = row;
            // Blockers are stored as value 14 across two cells, the same width as a piece.
            board[col][row][0] = 14;
            board[col + 1][row][0] = 14;
        }
        tick = 0;
        actionPending = false;
        if (screenState != 14) {
            screenState = 4;
        }
        chainLength = 0;
        return block;
    }

    private void configureLevel() {
        // The tier steps up every five levels: levels 1 to 5 are tier 0, and levels 6 to 10 are
        // tier 1.
        int tier = (level - 1) / 5;
        colorCount = 5;
        spawnColors = 6;
        if (!altMode) {
            if (bestLevel < level) {
                bestLevel = level;
            }
            // In normal mode there are 4, 5 or 6 colors in turn by tier. With 4 colors only 3 of
            // them spawn; alt mode always uses 5 colors and spawns 6.
            colorCount = 4 + tier % 3;
            spawnColors = colorCount;
            if (spawnColors == 4) {
                spawnColors--;
            }
        } else if (bestLevelAlt < level) {
            bestLevelAlt = level;
        }
        // levelData row 1 holds the speed of each level, and row 0 holds the quota, read as
        // unsigned so values of 128 to 255 work.
        levelSpeed = levelData[1][level - 1];
        pieceQuota = levelData[0][level - 1] & 0xff;
        layoutIndex = 0;
        if (level == 31) {
            layoutIndex = 7;
        }
        // Every fifth level up to 50 gets a blocker layout of level/5. From level 35 on, it is
        // moved up one, since layout 7 belongs to level 31.
        if (level <= 50 && level % 5 == 0) {
            if (level / 5 >= 7) {
                layoutIndex = level / 5 + 1;
            } else {
                layoutIndex = level / 5;
            }
        }
        firstFalling = 0;
        pieceCount = 0;
    }
}
