/*
 * A set of per-frame steps for a game canvas, all sharing the static fields declared at the bottom
 * of the class. The intro, splash, menu, high-score, game-over and fade steps move things along by
 * rewriting loadState. The play steps rewrite gameState instead. The steps cover a turn-based grid
 * mode (two cursor input handlers plus applyMove and scanDirection), a column fill animation,
 * camera scrolling, and a falling-pair board driven by advanceTimer, processDrops and applyEffect.
 * Many steps test exact frameCounter values and reset it to zero. None of this code ever
 * increments frameCounter, so each step assumes it rises by one between calls.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    /**
     * Loaded by updateIntro once the intro reaches frame 110; it is set to null and
     * garbage-collected first so the old image can be freed before the new one is decoded.
     */
    public static Image gameOverImage;

    private void awardBonus() {
        // Acts only once a key is pending and more than 40 frames have passed, then hands over by
        // setting loadState 3 with the sound stopped.
        if (hasPendingKey && frameCounter > 40) {
            // either an extra life or bonus points, depending on the options and the lives already held
            if ((!HudPanel.options[2] && !HudPanel.options[4] && lives < 4)
                    | (!(HudPanel.options[2] && HudPanel.options[4]) && lives < 2)) {
                // Traced: with options 2 and 4 both off, lives 3 gives a fourth life but lives 4
                // gives 100000 points. With only option 2 on, lives 1 gives a life and lives 2
                // gives points. With both on, neither term can be true, so it is always points.
                lives++;
            } else {
                score += 100000;
            }
            GameSounds.stop();
            loadState = 3;
        }
    }

    private void waitSplash() {
        // Set on every call and cleared only on the call that ends the splash.
        waitingForKey = true;
        // The splash ends either on timeout or on a key press; both branches reset the same state
        // and move to loadState 7.
        if (frameCounter >= GameConfig.splashFrames) {
            frameCounter = 0;
            hasPendingKey = false;
            loadState = 7;
            waitingForKey = false;
        }
        if (hasPendingKey) {
            frameCounter = 0;
            hasPendingKey = false;
            loadState = 7;
            waitingForKey = false;
        }
        // Queued on every call for these stage codes, including the call that ends the splash.
        if (stageCode == 11 || stageCode == 21 || stageCode == 31 || stageCode == 41) {
            GameSounds.queueSound(21);
        }
    }

    private void handleMenuSelection() {
        // Selections 13 and 14 only switch the menu screen and leave loadState alone. Unlisted
        // selections do nothing.
        switch (menuScreen.getSelection()) {
            case 10:
                // Resumes whatever state was saved in returnState.
                loadState = returnState;
                return;
            case 12:
                loadState = 1;
                menuScreen.enterScreen(0);
                setPlaying(false);
                return;
            case 13:
                menuScreen.enterScreen(21);
                return;
            case 14:
                menuScreen.enterScreen(1);
                return;
            case 999:
                loadState = 16;
                break;
            default:
                break;
        }
    }

    /**
     * The incoming rank is overwritten. Before frame 40 the method only queues sound 17 and
     * returns the argument unchanged.
     */
    private int checkHighScore(int rank) {
        if (frameCounter >= 40) {
            if (!secondScoreTable) {
                // skip the table entries below the score
                for (rank = 0; rank < 5 && highScores[rank] < score; rank++) {
                }
                newScoreRank = rank;
                // Rank 0 means no entry was beaten, so play ends straight back to menu screen 0
                // without a name entry.
                if (rank > 0) {
                    loadState = 13;
                } else {
                    GameSounds.stop();
                    menuScreen.enterScreen(0);
                    setPlaying(false);
                    loadState = 1;
                }
            } else {
                // The second table occupies indices 5 to 9, so the same test is offset by 5.
                for (rank = 5; rank < 10 && highScores[rank] < score; rank++) {
                }
                newScoreRank = rank;
                if (rank > 5) {
                    loadState = 13;
                } else {
                    GameSounds.stop();
                    menuScreen.enterScreen(0);
                    setPlaying(false);
                    loadState = 1;
                }
            }
        } else {
            GameSounds.queueSound(17);
        }
        return rank;
    }

    private void updateIntro() {
        // Each action fires on one exact frame value (0, 1, 3, 110), so frameCounter must step by
        // one per call or an action is skipped.
        if (frameCounter == 0) {
            GameConfig.init();

            loadAssets();
            System.gc();
        }

        // In demo mode the intro leaves at frame 1, before the title image is loaded.
        if (frameCounter == 1 && demoStarted) {
            menuScreen.enterScreen(11);
            loadState = 15;
        }

        if (frameCounter == 3) {
            // A failed load is swallowed and the intro continues with the sound.
            try {
                titleImage = Image.createImage("/title.png");
            } catch (Exception e) {
            }
            GameSounds.queueSound(22);
        }

        if (frameCounter == 110) {
            titleImage = null;
        }

        // Runs on every call from frame 110 on, but it also switches loadState, so normally once.
        if (frameCounter >= 110) {
            gameOverImage = null;
            System.gc();
            try {
                gameOverImage = Image.createImage("/gameover.png");
            } catch (Exception e) {
            }
            menuScreen.enterScreen(0);
            loadState = 1;
        }
    }

    private int updateBlocks() {
        // Fill phase: spawnEnemies seeds columnTicker 0 and deltaTime gridHeight. Each call fills
        // one cell, sweeping columns from gridWidth-1 down to 0 and then moving up one row.
        // Example with gridWidth 4: the first call sets deltaTime to gridHeight-1 and fills column
        // 3, and the next three calls fill columns 2, 1 and 0 of that row. Filling stops once
        // deltaTime reaches -1.
        if (deltaTime >= 0) {
            if (columnTicker == 0) {
                deltaTime--;
                columnTicker = GameConfig.gridWidth;
            }
            columnTicker--;

            // Rechecked because the decrement above can take deltaTime to -1.
            if (deltaTime >= 0) {
                highScoreValue += 10;
                cellCounts[columnTicker][deltaTime] = 1;
            }
        }

        int sound = 0;

        int row;
        // Every nonzero cell counts up one per call, from 1 to 7. A cell found at 7 is flagged 7
        // and skipped from then on.
        for (row = GameConfig.gridWidth; --row >= 0;) {
            for (int col = GameConfig.gridHeight; --col >= 0;) {
                if (cellFlag[row][col] == 7) {
                    continue;
                }
                int cell = cellCounts[row][col];
                if (cell > 0) {
                    if (cell > 6) {
                        cellFlag[row][col] = 7;
                        continue;
                    }
                    cellCounts[row][col]++;
                    sound++;
                }
            }
        }

        // A cell filled this call always counts, so gameState 0 comes only after filling has
        // stopped and every cell has reached 7.
        if (sound == 0) {
            gameState = 0;
        }

        // The loop only exits at -1, so this always returns -1.
        return row;
    }

    /**
     * The first block restarts the fill sequence read by updateBlocks. The rest of the method
     * randomly picks a cursor target, with cursorFlags as a 10-call cooldown between picks.
     */
    private void spawnEnemies() {
        if ((((levelIndex < 4 && clearedCount >= clearTarget) || (levelIndex == 4 && isFirstRun && armed && charged))
                || (levelIndex == 5 && timeLeft > 100)) && active && !finished2) {
            // Same seed values updateBlocks expects: column counter 0 and row counter one past the
            // last row.
            columnTicker = 0;
            deltaTime = GameConfig.gridHeight;
            gameState = 4;
            GameSounds.queueSound(4);
        }

        if (cursorFlags == 0) {
            // A one-in-fifty roll per call while the cooldown is idle.
            if (randomInt(50) == 0) {
                cursorMode = randomInt(4);

                // A nonzero mode with bestCombo 0 picks nothing and leaves cursorFlags at 0, so
                // the roll is tried again next call.
                if (bestCombo > 0) {
                    if (cursorMode != 0) {
                        do {
                            cursorCol2 = randomInt(GameConfig.gridWidth);
                            // Rows are drawn from the first bestCombo / gridWidth + 1 rows; with
                            // bestCombo 10 and gridWidth 4 that is randomInt(3). The loop only
                            // ends once it samples a cell with nonzero content and flag 5.
                            cursorRow2 = randomInt((bestCombo / GameConfig.gridWidth) + 1);

                            if (cursorRow2 == GameConfig.gridHeight) {
                                cursorRow2--;
                            }

                        } while ((cellContent[cursorRow2][cursorCol2] == 0)
                                || (cellFlag[cursorRow2][cursorCol2] != 5));

                        cursorFlags = 10;
                        return;
                    }
                }
                if (cursor > 0 && cursorMode == 0) {
                    cursorIndex = randomInt(cursor);

                    // Clamp in case randomInt returns its bound, keeping cursorIndex below cursor.
                    if (cursorIndex == cursor) {
                        cursorIndex--;
                    }
                    cursorFlags = 10;
                    return;
                } 
            }
        } else {
            cursorFlags--;
        }
    }

    private int updateScroll() {
        // Column under the player; for example playerX 70, gridOriginX 10 and cellWidth 20 give
        // column 3.
        gridX = (playerX - GameConfig.gridOriginX) / GameConfig.cellWidth; 
        int i = 0;
        while (i < cursor) {
            // Entities in state 2 are kept at a fixed offset from the player each frame.
            if (entityState[i] == 2) {
                ammoCount[i] = playerX + GameConfig.ammoOffset;
            } 
            i = i + 1;
        }


        // levelIndex must be at least 1 to index jumpHeights. centerText, set by resetPlayer,
        // forces a spawn regardless of the frame and is cleared when used.
        if (((frameCounter % jumpHeights[levelIndex - 1]) == 0) || (centerText)) {
            if ((!collapsing) && (!finished2)) {
                centerText = false;
                spawnEntity();
            } 
        } 

        // Returns the loop end, which is cursor when cursor is positive and 0 otherwise.
        return i;
    }

    private void scrollRight() { 
        // The camera always advances by cameraStep, and the player moves with it until clamped at
        // playerMaxX, which ends the transition.
        if (cameraX < GameConfig.cameraLimit) {
            cameraX += GameConfig.cameraStep;
            playerX += GameConfig.cameraStep;

            if (playerX > GameConfig.playerMaxX) {
                playerX = GameConfig.playerMaxX;
                isTransition = false;
                return;
            }
        } else {
            // Backs out any overshoot one unit at a time, moving player and camera together.
            // Example: limit 100, step 8 and camera 96 gives 104 on one call; the next call walks
            // both back 4.
            while (cameraX > GameConfig.cameraLimit) {
                playerX--;
                cameraX--;
            }

            isTransition = false;
        }
    }

    private void scrollLeft() {
        // cameraX grows here as in scrollRight, but the player moves left, so overshoot is undone
        // with playerX++.
        if (cameraX < GameConfig.cameraLimit)  {
            cameraX += GameConfig.cameraStep;
            playerX -= GameConfig.cameraStep;

            if (playerX < GameConfig.gridOriginX) {
                playerX = GameConfig.gridOriginX;
                scrollingLeft = false;
                return;
            }
        } else  {
            while (cameraX > GameConfig.cameraLimit) {
                playerX++;
                cameraX--;
            }

            scrollingLeft = false;
        }
    }

    private void resetPlayer() {
        // Screen 48 + levelIndex - 1 is the per-level screen, so level 2 shows screen 49. It is
        // shown only when demoStats[3] is 0.
        resetBoard();
        if (demoStats[3] == 0) {
            menuScreen.enterScreen(48 + levelIndex - 1);
            loadState = 14;
            hudSpriteHeight = 25;
            flashTimer = 11;
            isConfirming = true;
        }
        gameState = 2;
        // Makes the next updateScroll spawn an entity immediately.
        centerText = true;
    }

    private void checkDeath() {
        // Acts only when finished is set, and clears it, so it runs once per finish. Both branches
        // zero the same counters; only the next loadState differs (14 with screen 18, or 11).
        if ((finished) && (demoStats[3] == 0)) {
            menuScreen.enterScreen(18);
            loadState = 14;
            flashTimer = 11;
            isConfirming = true;
            floatOffset = 0;
            bonus = 0;
            highScoreValue = 0;
            gameState = 0;
            finished = false;
            return;
        } 
        if ((finished)) {
            loadState = 11;
            floatOffset = 0;
            bonus = 0;
            highScoreValue = 0;
            gameState = 0;
            finished = false;
        } 
    }

    private void updateBounce() {
        // This method only ever sets bounceDelay to 16 and never lowers it, so progress depends on
        // it counting down between calls.
        if (bounceDelay > 0) {
            return;
        } 

        // Two-step sequence. A pending bounce first tries a move: from the cursor when aiTurn or
        // flipped is set, otherwise to bestToX/bestToY. If applyMove returns nonzero, the matching
        // 6 or -6 call follows at once and the bounce stays pending. Otherwise the thread sleeps
        // 100 ms and bounceUp stays true, so the next eligible call makes that ±6 call.
        if (bouncePending) {
            bouncePending = false;
            bounceUp = true; 

            // The sign passed with 6 follows the same aiTurn or flipped choice in both steps.
            if (aiTurn || flipped) {
                if (applyMove(cursorCol, cursorRow, -1) != 0) {
                    bounceUp = false;
                    applyMove(0, 0, 6);
                    bouncePending = true;
                    gameState = 3;
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }

            } else if (applyMove(bestToX, bestToY, 0) != 0) {
                bounceUp = false;
                applyMove(0, 0, -6);
                bouncePending = true;
                gameState = 3;
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
            
            bounceDelay = 16;
        } else if (bounceUp) {
            bounceUp = false;

            if ((aiTurn) || (flipped)) {
                applyMove(0, 0, 6);
                bouncePending = true;
            } else {
                applyMove(0, 0, -6);
                bouncePending = true;
            }
            
            bounceDelay = 16;
            gameState = 3;
        } 
    }

    private void showGameOver() {
        // The sound is picked only on the first frame, by flipped.
        if (animFrame == 0) {
            if (flipped) {
                GameSounds.queueSound(16);
            } else {
                GameSounds.queueSound(17);
            } 
        }
        repaint();
        // animFrame counts 0 to 40 across 41 calls; the 42nd call sees 41, resets it and returns
        // to menu screen 0.
        if (animFrame > 40) {
            animFrame = 0;
            loadState = 1;
            menuScreen.enterScreen(0);
            return;
        }
        animFrame++;
    }

    private void fadeOut()  {
        if (animFrame > 40)   {
            animFrame = 0;
            menuScreen.enterScreen(0);
            loadState = 1;
            return;
        }

        animFrame++;
    }

    private void handleMenuInput() {
        // Result 0 queries applyMove mode 5 for flags. Results 1 to 3 map to gameState 4, 5 or 6
        // and clear both flags. Any other result leaves everything unchanged.
        switch (applyMove(0, 0, 4)) {
            case 0: {
                    // Flags are only set here, never cleared in this branch, so earlier values
                    // carry over until a result of 1 to 3 or loadLevel clears them.
                    switch (applyMove(0, 0, 5)) {
                        case 1: {
                                hasNextLevel = true;
                                isMenuOpen = true;
                                break;
                            }
                        case 2: {
                                cursorHidden = true;
                                break;
                            }
                    }
                    // The cursor returns to the stored position of the side to move:
                    // bonusMultiplier/selectedRow come from processGridInputA, and
                    // dropCount/comboTimer from processGridInputB.
                    if (aiTurn) {
                        if (cursorHidden) {
                            gameState = 1;
                        } else {
                            gameState = 2;
                        } 
                        cursorCol = bonusMultiplier;
                        cursorRow = selectedRow;
                    } else {
                        if (hasNextLevel) {
                            gameState = 2;
                        } else {
                            gameState = 1;
                        } 
                        cursorCol = dropCount;
                        cursorRow = comboTimer;
                    } 
                    return;
                }
            case 1: {
                    gameState = 4;
                    GameSounds.queueSound(14);
                    hasNextLevel = false;
                    cursorHidden = false;
                    return;
                }
            case 2: {
                    gameState = 5;
                    hasNextLevel = false;
                    cursorHidden = false;
                    return;
                }
            case 3: {
                    gameState = 6;
                    hasNextLevel = false;
                    cursorHidden = false;
                    return;
                }
        }
    }

    private void processGridInputA() {
        // Consumes at most one pending key per call. Codes 48 to 57 are the MIDP KEY_NUM digit
        // codes: 4, 6, 2 and 8 move orthogonally, 1, 3, 7 and 9 diagonally, and 5 selects. Each of
        // the orthogonal digits and 5 shares its branch with a negative code.
        if (hasPendingKey) {
            switch (keyCode) {
                case -3:
                case 52: {
                        scanDirection(cursorCol, cursorRow, -1, 0);
                        break;
                    }
                case -4:
                case 54: {
                        scanDirection(cursorCol, cursorRow, 1, 0);
                        break;
                    }
                case -1:
                case 50: {
                        scanDirection(cursorCol, cursorRow, 0, -1);
                        break;
                    }
                case -2:
                case 56: {
                        scanDirection(cursorCol, cursorRow, 0, 1);
                        break;
                    }
                case 53:
                case -5: {
                        // grid is indexed [row][col]. This side acts on cell values -3, -2, 1 and
                        // -1, the negatives of those processGridInputB handles.
                        switch (grid[cursorRow][cursorCol]) {
                            case -3:
                                applyMove(cursorCol, cursorRow, 2);
                                // A -3 cell becomes -2 when applyMove mode 3 returns 0 after the
                                // mode 2 call.
                                if (applyMove(cursorCol, cursorRow, 3) == 0) {
                                    grid[cursorRow][cursorCol] = -2;
                                }
                                break;
                            case -2:
                                applyMove(cursorCol, cursorRow, 2);
                                break;
                            case 1:
                                // The chosen cell is marked -5 and its position saved for
                                // handleMenuInput to restore; gameState 7 follows.
                                grid[cursorRow][cursorCol] = -5;
                                applyMove(cursorCol, cursorRow, -5);
                                bonusMultiplier = cursorCol;
                                selectedRow = cursorRow;
                                gameState = 7;
                                break;
                            case -1:
                                grid[cursorRow][cursorCol] = -5;
                                applyMove(cursorCol, cursorRow, -5);
                                bonusMultiplier = cursorCol;
                                selectedRow = cursorRow;
                                gameState = 7;
                                break;
                        }
                        break;
                    }
                case 49:
                    scanDirection(cursorCol, cursorRow, -1, -1);
                    break;
                case 51:
                    scanDirection(cursorCol, cursorRow, 1, -1);
                    break;
                case 57:
                    scanDirection(cursorCol, cursorRow, 1, 1);
                    break;
                case 55:
                    scanDirection(cursorCol, cursorRow, -1, 1);
                    break;
            } 
            // Called after every key, including codes matched by no case.
            applyMove(cursorCol, cursorRow, -3);
            hasPendingKey = false;
        } 
    }

    private void processGridInputB() {
        // Mirrors processGridInputA for the other side: cell values 3 and 2 instead of -3 and -2,
        // selected cells marked 5, the position saved in dropCount/comboTimer, and sound 4 queued
        // on selection.
        if (hasPendingKey) {
            switch (keyCode) {
                case -3:
                case 52: {
                        scanDirection(cursorCol, cursorRow, -1, 0);
                        break;
                    }

                case -4:
                case 54: {
                        scanDirection(cursorCol, cursorRow, 1, 0);
                        break;
                    }
                case -1:
                case 50: {
                        scanDirection(cursorCol, cursorRow, 0, -1);
                        break;
                    }
                case -2:
                case 56: {
                        scanDirection(cursorCol, cursorRow, 0, 1);
                        break;
                    }

                case 53:
                case -5:
                    switch (grid[cursorRow][cursorCol]) {
                        case 3:
                            applyMove(cursorCol, cursorRow, 2);
                            if (applyMove(cursorCol, cursorRow, 3) == 0) {
                                grid[cursorRow][cursorCol] = 2;
                            }
                            break;
                        case 2:
                            applyMove(cursorCol, cursorRow, 2);
                            break;
                        case 1:
                            GameSounds.queueSound(4);
                            grid[cursorRow][cursorCol] = 5;
                            applyMove(cursorCol, cursorRow, -5);
                            dropCount = cursorCol;
                            comboTimer = cursorRow;
                            gameState = 7;
                            break;
                        case -1:
                            GameSounds.queueSound(4);
                            grid[cursorRow][cursorCol] = 5;
                            applyMove(cursorCol, cursorRow, -5);
                            dropCount = cursorCol;
                            comboTimer = cursorRow;
                            gameState = 7;
                            break;
                    } 
                    break;

                case 49:
                    scanDirection(cursorCol, cursorRow, -1, -1);
                    break;
                case 51:
                    scanDirection(cursorCol, cursorRow, 1, -1);
                    break;
                case 57:
                    scanDirection(cursorCol, cursorRow, 1, 1);
                    break;
                case 55:
                    scanDirection(cursorCol, cursorRow, -1, 1);
                    break;
            } 
            applyMove(cursorCol, cursorRow, -3);
            hasPendingKey = false;
        } 
    }

    /**
     * The argument is ignored. The return is levelRows after a full load, or the row reached when
     * an exception stops it.
     */
    private int loadLevel(int row) {
        animFrame = 0;
        barPainter.x = GameConfig.barStartX;
        barPainter.y = GameConfig.barStartY;
        dropTimer = 0;

        try {
            // A name without a leading slash resolves relative to this class's package. The file
            // holds consecutive levels of levelRows * levelCols bytes, and one of the first nine
            // is picked at random by skipping whole levels.
            InputStream in = this.getClass().getResourceAsStream("infection.bin");
            in.skip(randomInt(9) * GameConfig.levelRows * GameConfig.levelCols);
            for (row = 0; row < GameConfig.levelRows; row++) {
                for (int col = 0; col < GameConfig.levelCols; col++) {
                    // read returns 0 to 255, so a stored 253 becomes -3 after the adjustment
                    // below.
                    grid[row][col] = in.read();
                    // stored as signed bytes
                    if (grid[row][col] > 127) {
                        grid[row][col] = grid[row][col] - 256;
                    }
                    // Cells 3 and -3 give the two sides' start positions. If either value occurs
                    // more than once, the last in row-major order wins.
                    if (grid[row][col] == 3) {
                        dropCount = col;
                        comboTimer = row;
                    }
                    if (grid[row][col] == -3) {
                        bonusMultiplier = col;
                        selectedRow = row;
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // Any exception is swallowed, leaving the grid partly loaded, yet the flags below are
        // reset in either case.
        aiTurn = false;
        if ((levelIntroPending) && (demoStats[3] == 0)) {
            menuScreen.enterScreen(19);
            loadState = 14;
            flashTimer = 10;
            isConfirming = true;
            levelIntroPending = false;
            isMenuOpen = false;
        }
        gameState = 3;
        hasNextLevel = false;
        cursorHidden = false;
        return row;
    }

    private void restartLevel() {
        // Waits nine frames, then clears the press state and combo and moves to gameState 4.
        if (frameCounter >= 9) {
            frameCounter = 0;
            isButtonPressed = false;
            combo = 0;
            gameState = 4;
        }
    }

    private void showLevelEnd() {
        if (frameCounter >= 9) {
            gameState = 11;
        }
        // Queued on every call, before and after the state changes.
        GameSounds.queueSound(6);
    }

    /**
     * bonusCount climbs toward cycleLength. At 0 the next colours are pre-picked into dropTable
     * and nextDropRow; at the top they are moved onto the board. Example with cycleLength 64 and
     * dropInterval 8: 0 goes to 8, then climbs 4 per call, reaching 64 after 14 more calls.
     */
    private void updateWave() {
        if (bonusCount == 0) {
            if (blockCount > 0) {
                int i = 0;
                do {
                    int color = randomInt(dragDy) + 1;
                    // Only pairs whose left cell is 6 or below are updated, in this branch and in
                    // the two loops below.
                    if (board[blockX[i]][blockY[i]][0] <= 6) {
                        // Both halves of a pair, at blockX and blockX + 1, get the same colour.
                        dropTable[blockX[i]][blockY[i]] = color;
                        dropTable[blockX[i] + 1][blockY[i]] = color;
                        nextDropRow[i] = color;
                    } 
                    i++;
                } while (i < blockCount);
            } 
            bonusCount += dropInterval;
            return;
        }
        if (bonusCount >= GameConfig.cycleLength) {
            dropInterval--;
            bonusCount = 0;
            // dropInterval drops by one per cycle from 8. When it reaches 1 the pending colours
            // are committed without new ones being drawn, the interval resets to 8, and gameState
            // 4 follows.
            if (dropInterval <= 1) {
                dropInterval = 8;
                int i = 0;
                do {
                    if (board[blockX[i]][blockY[i]][0] <= 6) {
                        blockColor[i] = nextDropRow[i];
                        board[blockX[i]][blockY[i]][0] = dropTable[blockX[i]][blockY[i]];
                        board[blockX[i] + 1][blockY[i]][0] = dropTable[blockX[i] + 1][blockY[i]];
                    }
                    i++;
                } while (i < blockCount);
                frameCounter = 0;
                isButtonPressed = false;
                combo = 0;
                gameState = 4;
                return;
            }
            // Intermediate cycle: each pair takes its pending colour and a new one is drawn for
            // the next cycle.
            int i = 0;
            do {
                if (board[blockX[i]][blockY[i]][0] <= 6) {
                    int color = randomInt(dragDy) + 1;
                    blockColor[i] = nextDropRow[i];
                    nextDropRow[i] = color;
                    board[blockX[i]][blockY[i]][0] = dropTable[blockX[i]][blockY[i]];
                    dropTable[blockX[i]][blockY[i]] = color;
                    board[blockX[i] + 1][blockY[i]][0] = dropTable[blockX[i] + 1][blockY[i]];
                    dropTable[blockX[i] + 1][blockY[i]] = color;
                }
                i++;
            } while (i < blockCount);
            return;
        }
        // Climbs at half the interval, clamped so bonusCount lands exactly on cycleLength. The
        // interval reset at 1 means the smallest step used is 1.
        bonusCount += (dropInterval >> 1);
        if (bonusCount > GameConfig.cycleLength) {
            bonusCount = GameConfig.cycleLength;
        }
    }

    private int tickSpawn(int i) {
        // Runs on every fourth frame (0, 4, 8 and so on).
        if ((frameCounter & 3) == 0) {
            int cell;
            // Cells holding 1 to 13 under the pair's row are cleared to -1; other values are left.
            if ((((cell = (board[colPos][cursorY][0])) > 0) &&
                    (cell < 14))) {
                board[colPos][cursorY][0] = -1;
            }
            if ((((cell = (board[colPos + 1][cursorY][0])) > 0) &&
                    (cell < 14))) {
                board[colPos + 1][cursorY][0] = -1;
            }
            // Compares the value before the increment. Once cursorY was at rowLimit - 2 or more,
            // the sweep ends with gameState 4.
            if ((cursorY++) >= GameConfig.rowLimit - 2) {
                frameCounter = 0;
                combo = 0;
                gameState = 4;
            }
            i = blockCount;
            // Any pair with a negative half is marked dead with colour -1. After the loop i is -1,
            // which is what gets returned when this block runs.
            while (--i >= 0) {
                if (((board[blockX[i]][blockY[i]][0]) < 0) || ((board[blockX[i] + 1][blockY[i]][0]) < 0)) {
                    blockColor[i] = -1;
                }
            }
        }
        return i;
    }

    private boolean advanceTimer(boolean done) {
        // Fixed-point step: accumFraction carries 1/256 units into accumCounter. Example: accelY
        // 200 on a fraction of 100 gives 300, so the counter gains 1 and the fraction drops to 44.
        // Only one carry is taken per call. Nothing changes once done is true.
        if (!done) {
            if (phase > 3) {
                accumCounter += ((accelX + accelX) >> 1);
                accumFraction += ((accelY + accelY) >> 1);
            } else {
                accumCounter += accelX;
                accumFraction += accelY;
            }
            if (accumFraction >= 256) {
                accumCounter++;
                accumFraction -= 256;
            }
            // Reaching cycleLength sets done and wraps the counter, keeping the remainder.
            if (accumCounter >= GameConfig.cycleLength) {
                done = true;
                accumCounter -= GameConfig.cycleLength;
            }
        }
        return done;
    }

    private int processDrops(int result, boolean drop, int steps) {
        // Moves the pair at colPos/colPos+1 down by up to steps rows, stopping early when it
        // lands.
        if (drop) {
            while (--steps >= 0) {
                // In phase 5 every step leaves a new random pair just above the moving one and
                // appends it to the block arrays.
                if (phase == 5) {
                    int color = randomInt(dragDy) + 1;
                    board[colPos][cursorY - 1][0] = color;
                    board[colPos + 1][cursorY - 1][0] = color;
                    blockX[blockCount] = colPos;
                    blockY[blockCount] = cursorY - 1;
                    blockColor[blockCount++] = color;
                }
                int left = board[colPos][cursorY + 1][0];
                int right = board[colPos + 1][cursorY + 1][0];
                // Both cells below empty or cleared (0 or less), so the pair falls a row. Unless
                // endless is set, pulseFrame cycles 0 to dragDy-1, which applyEffect phase 0 maps
                // to a colour.
                if (left <= 0 && right <= 0) {
                    cursorY++;
                    if (!endless) {
                        pulseFrame++;
                        pulseFrame %= dragDy;
                    }
                    continue;
                }
                // Landed on something other than type 14: the phase effect runs. gameState 16
                // (phase 4) survives a pressed button, and 13 (phase 1) survives an unpressed one.
                if (left != 14 && right != 14) {
                    result = applyEffect(result, left, right);
                    frameCounter = 0;
                    if (isButtonPressed) {
                        if (gameState == 16) {
                            return result;
                        }
                        gameState = 10;
                        return result;
                    }
                    if (gameState != 13) {
                        combo = 0;
                        gameState = 4;
                    }
                    return result;
                }
                // slide sideways off cells of type 14
                int tmpX = 1;
                // Slides right by default, or left when the right cell is 14. Example: left 14 and
                // right 0 moves one column right, and the old right cell becomes the new left. The
                // step still counts after the slide.
                if (right == 14) {
                    tmpX = -1;
                }
                for (; (left == 14) || (right == 14);
                        left = board[colPos][cursorY + 1][0], right = board[colPos + 1][cursorY + 1][0]) {
                    colPos += tmpX;
                }
            }
        }
        return result;
    }

    private int applyEffect(int result, int left, int right) {
        // Phase picks the landing effect. Cases 0, 2 and 3 return -1 from their loops; the others
        // return result unchanged, as does an unknown phase.
        switch (phase) {
            case 0: {
                result = blockCount;
                while (--result >= 0) {
                    // Clears every block whose colour is pulseFrame + 1.
                    if (blockColor[result] == (pulseFrame) + 1) {
                        blockColor[result] = -1;
                    }
                }
                return result;
            }
            case 1: {
                cursorY++;
                frameCounter = 0;
                // processDrops keeps gameState 13 unless the button is pressed.
                gameState = 13;
                return result;
            }
            case 2: {
                // No effect when both cells below are above 12.
                if (left > 12 && right > 12) {
                    return result;
                }
                int centerCol = colPos;
                int centerRow = cursorY + 1;
                // On cells where column plus row is even, the centre shifts one column left.
                if (((centerCol + centerRow) & 1) == 0) {
                    centerCol--;
                }
                int dy = -1;
                do {
                    int r;
                    if ((r = centerRow + dy) >= 0 && r < GameConfig.rowLimit) {
                        int d = dy;
                        if (dy < 0) {
                            d = -d;
                        }
                        // Half-width is |dy| + 3, and dx runs from -d to d - 1. Example: colPos 5
                        // and cursorY 4 give centre (4, 5). Row 5 covers columns 1 to 6, and rows
                        // 4 and 6 cover columns 0 to 7, clipped to the board.
                        d += 3;
                        int dx = -d;
                        do {
                            int c;
                            if ((c = centerCol + dx) >= 0 && c < GameConfig.blockCols
                                    && board[c][r][0] > 0 && board[c][r][0] <= 12) {
                                board[c][r][0] = -1;
                            }
                        } while (++dx < d);
                    }
                } while (++dy <= 1);
                // Blocks standing on a cleared cell lose their colour.
                result = blockCount;
                while (--result >= 0) {
                    if ((board[blockX[result]][blockY[result]][0]) < 0) {
                        blockColor[result] = -1;
                    }
                }
                return result;
            }
            case 3: {
                if (left > 12 && right > 12) {
                    return result;
                }

                // Same area and clipping as phase 2, but the cells are set to 7 instead of
                // cleared.
                GameSounds.queueSound(0);
                int centerCol = colPos;
                int centerRow = cursorY + 1;
                if (((centerCol + centerRow) & 1) == 0) {
                    centerCol--;
                }
                int dy = -1;
                do {
                    int r;
                    if ((r = centerRow + dy) >= 0 && r < GameConfig.rowLimit) {
                        int d = dy;
                        if (dy < 0) {
                            d = -d;
                        }
                        d += 3;
                        int dx = -d;
                        do {
                            int c;
                            if ((c = centerCol + dx) >= 0 && c < GameConfig.blockCols
                                    && board[c][r][0] > 0 && board[c][r][0] <= 12) {
                                board[c][r][0] = 7;
                            }
                        } while (++dx < d);
                    }
                } while (++dy <= 1);
                // Blocks on a cell that is now 7 are coloured 7.
                result = blockCount;
                while (--result >= 0) {
                    if ((board[blockX[result]][blockY[result]][0]) == 7) {
                        blockColor[result] = 7;
                    }
                }
                return result;
            }
            case 4: {
                if (left > 12 && right > 12) {
                    return result;
                }
                // processDrops keeps gameState 16 when the button is pressed.
                frameCounter = 0;
                gameState = 16;
                return result;
            }
        } 
        return result;
    }
    public static int demoIndex;
    public static int demoMode;
    public static int birdY;
    public static boolean birdActive;
    public static boolean birdFlag;
    public static boolean demoStarted;
    public static int birdFrame;
    public static boolean birdMirrored;
    /**
     * Indexed [row][col]; filled by loadLevel with signed values from the level file.
     */
    public static int[][] grid;
    public static int[][] cloudSprites;
    public static boolean gameStarted;
    /**
     * Play sub-state rewritten by most play steps; processDrops keeps 13 and 16 in the cases noted
     * there.
     */
    public static int gameState;
    public static boolean hasPendingKey;
    public static boolean finished;
    public static boolean demoRunning;
    public static int oldFrameCount;
    public static int bestToY;
    public static int bestToX;
    public static int menuSelection;
    public static boolean flipped;
    public static int cursorCol;
    public static int cursorRow;
    public static int dropCount;
    public static int comboTimer;
    public static int bonusMultiplier;
    public static int selectedRow;
    public static byte[][] levelData;
    public static boolean aiTurn;
    public static int acornCount;
    public static int dropTimer;
    public static int keyCode;
    public static boolean hasNextLevel;
    public static boolean cursorHidden;
    public static boolean isMenuOpen;
    public static boolean isFirstRun;
    public static boolean charged;
    public static boolean scrollingLeft;
    public static boolean isTransition;
    public static int cursorY;
    public static boolean bouncePending;
    public static boolean bounceUp;
    public static int bounceDelay;
    public static int animFrame;
    public static boolean armed;
    public static boolean levelIntroPending;
    public static int floatOffset;
    public static int playerX;
    public static int cameraX;
    public static int gridX;
    public static int levelIndex;
    public static int bonusAmount;
    public static int highScoreValue;
    public static int bonus;
    public static int clearedCount;
    public static int clearTarget;
    public static int timeLeft;
    public static boolean centerText;
    public static int bestCombo;
    /**
     * Indexed [column][row]; each cell counts from 1 to 7 in updateBlocks, which then marks it
     * done in cellFlag.
     */
    public static int[][] cellCounts;
    public static int[][] cellContent;
    public static int[][] cellFlag;
    public static int cursorFlags;
    public static int cursorIndex;
    public static int cursorMode;
    public static int cursorCol2;
    public static int cursorRow2;
    public static boolean active;
    public static int[] bonusValues;
    public static boolean collapsing;
    public static boolean finished2;
    public static int[] effectY;
    public static int[] levelTargets;
    public static int[] jumpHeights;
    public static int[] ammoCount;
    public static int dragDy;
    public static boolean isConfirming;
    public static int flashTimer;
    public static int pulseFrame;
    public static int returnState;
    public static boolean isButtonPressed;
    public static boolean waitingForKey;
    public static int colPos;
    public static int hudSpriteHeight;
    public static Sprite barPainter;
    public static boolean endless;
    /**
     * Two tables of five, at indices 0 to 4 and 5 to 9; secondScoreTable picks which one
     * checkHighScore uses.
     */
    public static int[] highScores;
    public static int newScoreRank;
    public static boolean secondScoreTable;
    public static int score;
    public static int accelX;
    public static int accelY;
    public static int accumCounter;
    /**
     * Fraction in 1/256 units, carried into accumCounter by advanceTimer.
     */
    public static int accumFraction;
    public static int phase;
    public static int lives;
    public static int combo;
    public static int bonusCount;
    public static int dropInterval;
    public static int stageCode;
    /**
     * Indexed [column][row][0]; values 1 to 12 can be cleared, 14 makes a falling pair slide
     * sideways, and -1 marks a cleared cell.
     */
    public static int[][][] board;
    /**
     * blockX, blockY and blockColor are parallel arrays of blockCount pairs, each covering board
     * columns x and x + 1; colour -1 marks a dead pair.
     */
    public static int[] blockX;
    public static int[] blockY;
    public static int blockCount;
    public static int[] blockColor;
    public static int[] entityState;
    public static byte[] demoStats;
    public static Image titleImage;
    public static HudPanel menuScreen;
    /**
     * Top-level step selector written by the intro, menu, high-score and end steps.
     */
    public static int loadState;
    public static int cursor;
    public static int frameCounter;
    /**
     * Colour pending for each board cell, moved onto the board by updateWave.
     */
    public static int[][] dropTable;
    public static int[] nextDropRow;
}
