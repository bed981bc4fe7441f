package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvalancheScreen extends BaseCanvas implements Runnable {
    public static int difficult = 0;
    public static boolean music = true;
    public static int[] dropDelay = new int[10];
    public static int[] columnSpeeds = new int[10];
    public static int[] dropTarget = new int[10];
    public static boolean gameOver;
    public static int count = 0;
    public static boolean doubleActive;
    public static boolean gravityActive = false;
    public static int[][] waveRows = new int[4][20];
    public static int[][] waveSettings = {{0, 5, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    public static int waveTimer = -40;
    public static boolean trashActive = false;
    public static int trashY = -1;
    public static boolean trashFalling = false;
    public static int trashX = 0;
    public static int trashFrame = 0;
    public static int trashLimit = 0;
    public static int trashTargetX = 0;
    public static boolean trashMoving = false;
    public static boolean rowGravity;
    public static int trashHolding = 0;
    public static int trashTimer = 0;
    public static int rowMove = -1;
    public static int markedRow = -1;
    public static int markedColumn = -1;
    public static Image panelImage;
    public static Image frameImage;
    public static Image iconImage;
    public static Image overlayImage;
    public static int popupTimer = 0;
    public static int popupActive = 0;
    public static int popupColumn = 0;
    public static int popupRow = 0;
    public static int[] trashTotal = new int[GameConstants.maxFallingPieces];
    public static int[] trashState = new int[GameConstants.maxFallingPieces];
    public static int[] incomingY = new int[GameConstants.maxFallingPieces];
    public static int[] trashScore = new int[GameConstants.maxFallingPieces];
    public static int[] trashSpawnY = new int[GameConstants.maxFallingPieces];
    public static int[] trashSide = new int[GameConstants.maxFallingPieces];
    public static int[] trashWarning = new int[GameConstants.maxFallingPieces];
    public static int trashStorage = 0;
    public static int pendingRows;
    public static int pendingColumns;
    public static int[][] boardCell = new int[GameConstants.boardRows][GameConstants.boardColumns];
    public static int[][] boardState = new int[GameConstants.boardRows][GameConstants.boardColumns];
    public static int[][] boardShade = new int[GameConstants.boardRows][GameConstants.boardColumns];
    public static Image pointerImage;
    public static Image[] imgBall = new Image[7];
    public static Image shadowTile;
    public static Image bubbleSheet;
    public static int pointerX;
    public static int pointerY;
    public static int gameMode;
    public static int lastPoints;
    public static int score;
    public static int goalCount;
    public static int clearedCount;
    public static int level;
    public static int modeGoal;
    public static int stageIndex;
    public static int stageIconTimer;
    public static int[][] popTimers;
    public static int cursorBlink;
    public static int cursorPiece;
    public static int cursorMode;
    public static int cursorColumn;
    public static int cursorRow;
    public static Image cursorImage;
    public static boolean inputLocked;
    public static boolean boardChanged;
    public static int spawnColumn;
    public static int spawnRow;
    public static int spawnColor;
    public static int dropSpeed;
    public static int dropStep;
    public static int dropCounter;
    public static long elapsedMillis;
    public static char[] helpNum;
    public static int tickNum;
    public static boolean timerVisible;
    public static int timerMode;
    public static int timerIconFrame;
    public static String[] helpLines;
    public static Menu postMenu;
    public static Image gameOverImage;
    public static Image imgCoinSlot;
    public static Image imgCloud1;
    public static Image imgCloud2;
    public static Image stageIcons;
    public static Image stageBadge;
    public static int point;
    public static int gameCount;
    public static Image creditsImageOne;
    public static Image creditsImageTwo;
    public static Image imgScore;
    public static Image clockDigits;
    public static int playState;
    public static Image timerIcons;
    public static int costLevel;
    public static int difficulty2;
    public static BitmapFont font;
    public SpriteAnim flockSprite;
    public SpriteAnim leafSprite;
    public SpriteAnim hopperSprite;
    public SpriteAnim bounceSprite;
    public SpriteAnim dropSprite;
    public static SpriteAnim stageSprite;

    private void paintGame(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(shadowTile, 0, 0, 0);
        stageSprite.frame = stageIndex;
        stageSprite.draw();
        if (stageIconTimer > 0) {
            graphics.setClip(GameConstants.stageIconX, GameConstants.stageIconY + 50, GameConstants.stageIconWidth,
                    GameConstants.stageIconHeight);
            graphics.drawImage(stageIcons, GameConstants.stageIconX - GameConstants.stageIconWidth * stageIndex,
                    GameConstants.stageIconY + 50, 0);
            graphics.drawImage(stageBadge, GameConstants.stageBadgeX - 10, GameConstants.stageBadgeY + 34, 0);
        }
        font.x = GameConstants.statsX;
        font.y = GameConstants.statsRow1Y + 20 - font.height - 2;
        String scoreLabel;
        // Capitalized label; shortened to four letters unless it starts with 'S'
        if ((scoreLabel = new StringBuffer().append(helpLines[44].charAt(0))
                .append(helpLines[44].substring(1).toLowerCase()).toString()).charAt(0) != 'S') {
            scoreLabel = new StringBuffer().append(scoreLabel.substring(0, 4)).append(".").toString();
        }
        font.drawLabel(scoreLabel);
        font.y = GameConstants.statsRow2Y + 36 - font.height - 2;
        font.drawLabel(helpLines[68]);
        font.y = GameConstants.statsRow3Y + 52 - font.height - 2;
        font.drawLabel(helpLines[69]);
        drawStatValue(score, GameConstants.statsX, GameConstants.statsRow1Y + 20);
        drawStatValue(level, GameConstants.statsX, GameConstants.statsRow2Y + 36);
        if (gameMode == 4) {
            drawStatValue(goalCount, GameConstants.statsX, GameConstants.statsRow3Y + 52);
        } else if (gameMode == 5) {
            if (clearedCount >= modeGoal) {
                // In mode 5 the third stat shows progress past modeGoal, never negative; other
                // modes except 4 measure against goalCount instead.
                drawStatValue(clearedCount - modeGoal, GameConstants.statsX, GameConstants.statsRow3Y + 52);
            } else {
                drawStatValue(0, GameConstants.statsX, GameConstants.statsRow3Y + 52);
            }
        } else if (clearedCount >= goalCount) {
            drawStatValue(clearedCount - goalCount, GameConstants.statsX, GameConstants.statsRow3Y + 52);
        } else {
            drawStatValue(0, GameConstants.statsX, GameConstants.statsRow3Y + 52);
        }
        // The board, pointer, falling pieces, cursor and popup are drawn only outside play states
        // 0, 1 and 5.
        if (playState != 1 && playState != 0 && playState != 5) {
            for (int row = 0; row < GameConstants.boardRows; row++) {
                // Columns are walked right to left so that, with overlapping cells, the left cell
                // is painted over its right neighbour.
                for (int col = GameConstants.boardColumns - 1; col >= 0; col--) {
                    switch (boardState[row][col]) {
                        case 1:
                        case 2:
                            {
                                // Cells overlap: each column is shifted back by cellWidth -
                                // cellStepX, giving a net step of cellStepX.
                                int cellX = GameConstants.boardX + 30 + col * GameConstants.cellWidth
                                        - col * (GameConstants.cellWidth - GameConstants.cellStepX);
                                int cellY = GameConstants.boardBottom - (row + 1) * GameConstants.cellHeight
                                        + row * (GameConstants.cellHeight - GameConstants.cellStepY);
                                // Shade 7 hides the cell entirely, including any pop animation.
                                if (boardShade[row][col] == 7) {
                                    break;
                                }
                                int popFrame;
                                if ((popFrame = popTimers[row][col]) > 0) {
                                    // Cell is popping: draw the burst frame and the score text
                                    int popX = cellX + GameConstants.popOffsetX;
                                    int popY = cellY + GameConstants.popOffsetY;
                                    graphics.setClip(popX + GameConstants.popOffsetX, popY + GameConstants.popOffsetY,
                                            GameConstants.popWidth, GameConstants.popHeight);
                                    // Sprite sheet strip: frames advance every two ticks, so
                                    // popFrame 1-2 show frame 0, 3-4 frame 1; the y offset uses
                                    // popOffsetX, not popOffsetY.
                                    graphics.drawImage(bubbleSheet, popX + GameConstants.popOffsetX
                                            - (popFrame - 1 >> 1) * GameConstants.popWidth,
                                            popY + GameConstants.popOffsetX, 0);
                                    if (playState == 4) {
                                        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                                        graphics.setColor(16776960);
                                        graphics.drawString("+10", popX, popY - popFrame + 2, 17);
                                        graphics.drawString("+10", popX + 2, popY - popFrame + 2, 17);
                                        graphics.drawString("+10", popX + 1, popY - popFrame + 1, 17);
                                        graphics.drawString("+10", popX + 1, popY - popFrame + 3, 17);
                                        graphics.setColor(16711680);
                                        graphics.drawString("+10", popX + 1, popY - popFrame + 2, 17);
                                        // Outside the popup branch below, the timer is also
                                        // decremented here for each popping cell on even ticks, so
                                        // several pops shorten it faster.
                                        if (gameCount % 2 == 0) {
                                            popupTimer--;
                                        }
                                    }
                                    break;
                                }
                                graphics.setClip(cellX, cellY, GameConstants.cellWidth, GameConstants.cellHeight);
                                // Ball images are strips; the sixth frame (index 5) is the one
                                // drawn for a resting cell.
                                graphics.drawImage(imgBall[boardCell[row][col]], cellX - 5 * GameConstants.cellWidth,
                                        cellY, 0);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            graphics.drawImage(pointerImage, pointerX, pointerY, 0);
            // Only the first trashStorage entries of the falling-piece arrays are live.
            for (int piece = 0; piece < trashStorage; piece++) {
                graphics.setClip(trashTotal[piece], trashState[piece], GameConstants.cellWidth,
                        GameConstants.cellHeight);
                switch (trashSpawnY[piece]) {
                    case 1:
                    case 2:
                        graphics.drawImage(imgBall[trashScore[piece]],
                                trashTotal[piece] - incomingY[piece] * GameConstants.cellWidth, trashState[piece], 0);
                        break;
                    default:
                        break;
                }
            }
            if (cursorBlink > 0) {
                int cursorX = 0;
                int cursorY = 0;
                if (cursorMode == 0) {
                    // In mode 0 the cursor follows a falling piece; if cursorPiece is out of range
                    // it stays at 0,0 and is not drawn.
                    if (cursorPiece < trashStorage) {
                        cursorX = trashTotal[cursorPiece];
                        cursorY = trashState[cursorPiece];
                    }
                } else {
                    cursorX = GameConstants.boardX + 30 + cursorColumn * GameConstants.cellStepX;
                    cursorY = GameConstants.boardBottom - (cursorRow + 1) * GameConstants.cellStepY;
                }
                if (cursorPiece < trashStorage) {
                    graphics.setClip(cursorX, cursorY, GameConstants.cursorWidth, GameConstants.cursorHeight);
                    // Bit 1 of cursorBlink flips between the two cursor frames every two counts.
                    if ((cursorBlink & 2) == 0) {
                        cursorX -= GameConstants.cursorWidth;
                    }
                    graphics.drawImage(cursorImage, cursorX, cursorY, 0);
                }
            }
            if (popupTimer > 0) {
                int textX = popupColumn * GameConstants.cellStepX + GameConstants.cellStepX;
                int textY = GameConstants.screenHeight - (popupRow + 2) * GameConstants.cellStepY
                        - GameConstants.cellStepY + popupTimer;
                String pointsText = new StringBuffer().append("+").append(lastPoints).toString();
                graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                graphics.setColor(16776960);
                graphics.drawString(pointsText, textX, textY, 17);
                graphics.setColor(16711680);
                graphics.drawString(pointsText, textX + 1, textY + 1, 17);
                if (gameCount % 2 == 0) {
                    popupTimer--;
                }
            } else {
                popupActive = 0;
            }
        }
        // States 1, 6 and 5 each show one message line from helpLines.
        if (playState == 1 || playState == 6 || playState == 5) {
            int textIndex = 0;
            if (playState == 1) {
                textIndex = 58;
            }
            if (playState == 6) {
                textIndex = 43;
            }
            if (playState == 5) {
                textIndex = 60;
            }
            String message = helpLines[textIndex];
            font.x = GameConstants.messageX;
            font.y = GameConstants.messageY;
            font.drawString(message);
        }
    }

    private void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        int x = 0;
        int y = 0;
        // Only on the first pass is the screen cleared and the bar drawn; count is a percentage,
        // 50 fills half the width.
        if (gameCount == 0) {
            x = GameConstants.screenWidth / 2;
            y = GameConstants.screenHeight / 2;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            graphics.setColor(16711680);
            graphics.fillRect(0, GameConstants.loadBarY, GameConstants.screenWidth * count / 100,
                    GameConstants.loadBarHeight);
        }
        // Later passes draw the coin-slot image at the origin since x and y stay 0.
        if (gameCount > 0) {
            if (imgCoinSlot != null) {
                graphics.drawImage(imgCoinSlot, x, y, 0);
                return;
            }
        } else if (gameOverImage != null) {
            // Anchor 3 centres the image on mid-screen.
            graphics.drawImage(gameOverImage, x, y, 3);
        }
    }

    private void PaintMenu(Graphics graphics) {
        graphics.setColor(6593484);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(imgCloud1, GameConstants.cloud1X, GameConstants.cloud1Y, 0);
        graphics.drawImage(imgCloud2, GameConstants.cloud2X, GameConstants.cloud2Y, 0);
        postMenu.draw(graphics);
    }

    private void PaintCredits(Graphics graphics) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(imgScore, GameConstants.resultsX, GameConstants.resultsTitleY, 17);
        drawNumber(difficulty2, GameConstants.resultsScoreX, GameConstants.resultsScoreY);
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(creditsImageOne, GameConstants.resultsX + 2, GameConstants.resultsLabel1Y + 7, 17);
        drawNumber(point, GameConstants.resultsX + 2, GameConstants.resultsValue1Y + 7);
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(creditsImageTwo, GameConstants.resultsX + 2, GameConstants.resultsLabel2Y + 7, 17);
        drawNumber(costLevel, GameConstants.resultsX + 2, GameConstants.resultsValue2Y + 7);
    }

    private void paintTimer(Graphics graphics) {
        if (timerVisible) {
            int remaining;
            if (timerMode == 2) {
                graphics.setClip(GameConstants.timerIconX + 2, GameConstants.timerIconY + 16,
                        GameConstants.timerIconWidth, GameConstants.timerIconHeight);
                graphics.drawImage(timerIcons,
                        GameConstants.timerIconX + 2 - GameConstants.timerIconWidth * (timerIconFrame - 1),
                        GameConstants.timerIconY + 16, 0);
                // Mode 2 counts down from three minutes, other modes from two; a negative
                // remainder is clamped to zero below.
                remaining = (int) (180000L - elapsedMillis);
            } else if (timerMode == 1) {
                remaining = (int) (120000L - elapsedMillis);
            } else {
                remaining = (int) (120000L - elapsedMillis);
            }
            int seconds;
            if ((seconds = remaining / 1000) < 0) {
                seconds = 0;
            }
            // Digits are drawn right to left as m:ss; frame 13 of the strip is the colon
            graphics.setClip(GameConstants.clockX, GameConstants.clockY, GameConstants.clockDigitWidth,
                    GameConstants.clockDigitHeight);
            // Ones digit of seconds selects frames 0-9 by shifting the strip left so the wanted
            // frame lands in the clip.
            graphics.drawImage(clockDigits, GameConstants.clockX - seconds % 10 * GameConstants.clockDigitWidth,
                    GameConstants.clockY, 0);
            int tens = seconds / 10;
            graphics.setClip(GameConstants.clockX - GameConstants.clockDigitWidth, GameConstants.clockY,
                    GameConstants.clockDigitWidth, GameConstants.clockDigitHeight);
            // Tens of seconds wrap at six, drawn from frames 1-6 of the strip; 125 s gives tens
            // 12, frame 12 % 6 + 1 = 1, minutes 2.
            graphics.drawImage(clockDigits, GameConstants.clockX - (tens % 6 + 1) * GameConstants.clockDigitWidth,
                    GameConstants.clockY, 0);
            int minutes = tens / 6;
            graphics.setClip(GameConstants.clockX - (GameConstants.clockDigitWidth << 1), GameConstants.clockY,
                    GameConstants.clockDigitWidth, GameConstants.clockDigitHeight);
            graphics.drawImage(clockDigits, GameConstants.clockX - 13 * GameConstants.clockDigitWidth,
                    GameConstants.clockY, 0);
            graphics.setClip(GameConstants.clockX - 3 * GameConstants.clockDigitWidth, GameConstants.clockY,
                    GameConstants.clockDigitWidth, GameConstants.clockDigitHeight);
            // Minutes digit starts at frame 3; only small minute values stay inside the strip,
            // which holds for a three-minute limit.
            graphics.drawImage(clockDigits, GameConstants.clockX - (minutes + 3) * GameConstants.clockDigitWidth,
                    GameConstants.clockY, 0);
        }
    }

    private void updateLeaves() {
        for (int leaf = 0; leaf < 20; leaf++) {
            if (waveRows[0][leaf] > 0) {
                // Leaves leaving the 150 by 208 area are retired by zeroing their live flag.
                if (waveRows[1][leaf] <= 150 && waveRows[2][leaf] <= 208) {
                    // Wind pushes leaves inside its horizontal band
                    if (waveRows[1][leaf] > waveSettings[0][0] && waveRows[1][leaf] < waveSettings[0][1]) {
                        waveRows[1][leaf] += waveSettings[0][2];
                        waveRows[2][leaf] += 2;
                    }
                    // Phase 0-18 of each leaf drives a swaying path; phases listed with zero
                    // change keep the leaf still on that axis.
                    if (waveRows[3][leaf] >= 0 && waveRows[3][leaf] <= 2 || waveRows[3][leaf] == 9) {
                        waveRows[2][leaf] -= 0;
                    }
                    if (waveRows[3][leaf] == 3 || waveRows[3][leaf] == 8) {
                        waveRows[2][leaf]--;
                    }
                    if (waveRows[3][leaf] == 10 || waveRows[3][leaf] >= 16 && waveRows[3][leaf] <= 18) {
                        waveRows[2][leaf]++;
                    }
                    if (waveRows[3][leaf] >= 4 && waveRows[3][leaf] <= 7) {
                        waveRows[2][leaf] -= 2;
                    }
                    if (waveRows[3][leaf] >= 11 && waveRows[3][leaf] <= 15) {
                        waveRows[2][leaf] += 2;
                    }
                    if (waveRows[3][leaf] >= 0 && waveRows[3][leaf] <= 3
                            || waveRows[3][leaf] >= 15 && waveRows[3][leaf] <= 18) {
                        waveRows[1][leaf] += 2;
                    }
                    if (waveRows[3][leaf] >= 7 && waveRows[3][leaf] <= 11) {
                        waveRows[1][leaf] -= 2;
                    }
                    if (waveRows[3][leaf] == 4 || waveRows[3][leaf] == 14) {
                        waveRows[1][leaf]++;
                    }
                    if (waveRows[3][leaf] == 6 || waveRows[3][leaf] == 12) {
                        waveRows[1][leaf]--;
                    }
                    if (waveRows[3][leaf] == 5 || waveRows[3][leaf] == 13) {
                        waveRows[1][leaf] += 0;
                    }
                    leafSprite.frame = waveRows[3][leaf];
                    leafSprite.x = waveRows[1][leaf];
                    leafSprite.y = waveRows[2][leaf];
                    leafSprite.draw();
                    // Phase advances on odd ticks only, so a full sway of 19 phases takes 38
                    // ticks.
                    if (gameCount % 2 == 1) {
                        waveRows[3][leaf]++;
                    }
                    if (waveRows[3][leaf] > 18) {
                        waveRows[3][leaf] = 0;
                    }
                } else {
                    waveRows[0][leaf] = 0;
                }
            }
        }
    }

    private void updateCritter() {
        // trashY picks which critter runs: 0 bounces, 1 plays a drop once, 2 hops with random
        // drift.
        if (trashY == 0) {
            bounceSprite.frame = trashX;
            bounceSprite.y = trashFrame;
            bounceSprite.draw();
            if (trashFalling) {
                if (gameCount % 3 == 0) {
                    trashX--;
                    trashFrame -= 2;
                    // The extra lift at frame 2 gives the bounce a steeper top.
                    if (trashX == 2) {
                        trashFrame -= 2;
                    }
                    if (trashX <= 0) {
                        trashFalling = false;
                    }
                }
            } else if (gameCount % 3 == 0) {
                trashX++;
                if (trashX >= 3) {
                    trashFalling = true;
                }
            }
        }
        if (trashY == 1) {
            dropSprite.frame = trashX;
            dropSprite.y = trashFrame;
            dropSprite.draw();
            if (gameCount % 4 == 0) {
                trashX++;
            }
            // Holding at frame 11 keeps the drop animation on its last frame.
            if (trashX >= 12) {
                trashX--;
            }
        }
        if (trashY == 2) {
            // The hopper drifts left three pixels a tick and is also pushed by the wind band.
            trashLimit -= 3;
            if (randomInt(3) <= 0 && trashX != 3) {
                if (trashX != 0 && trashX != 3) {
                    trashFrame += randomInt(3);
                } else {
                    trashFrame += randomInt(6);
                }
            } else {
                trashX++;
                if (trashX > 5) {
                    trashX = 0;
                }
                if (trashX == 0 || trashX == 4 || trashX == 5) {
                    trashFrame += randomInt(8);
                }
                if (trashX >= 1 && trashX <= 3) {
                    trashFrame -= randomInt(10);
                }
            }
            if (trashLimit > waveSettings[0][0] && trashLimit < waveSettings[0][1]) {
                trashLimit += waveSettings[0][2];
            }
            if (trashX > 3) {
                // Frames 4 and 5 mirror 2 and 1, so the hop cycle plays forward then back.
                hopperSprite.frame = 6 - trashX;
            } else {
                hopperSprite.frame = trashX;
            }
            hopperSprite.x = trashLimit;
            hopperSprite.y = trashFrame;
            hopperSprite.draw();
        }
    }

    private void drawFlock() {
        // waveTimer starts at -40, so the flock is hidden until it rises above that.
        if (waveTimer > -40) {
            flockSprite.overlay = true;
            int direction = 1;
            int savedY = flockSprite.y;
            // Flying right-to-left by default; trashActive reverses direction and uses the timer
            // directly as x.
            flockSprite.x = 140 - waveTimer;
            if (trashActive) {
                direction = -1;
                flockSprite.x = waveTimer;
            }
            for (int bird = 0; bird < 7; bird++) {
                if (flockSprite.x > GameConstants.flockMinX && flockSprite.x < GameConstants.flockMaxX) {
                    // Wing frames cycle 0-5 every two ticks and fold back past 3, each bird offset
                    // by its index.
                    flockSprite.frame = (gameCount + bird) % 12 / 2;
                    if (flockSprite.frame > 3) {
                        flockSprite.frame = 6 - flockSprite.frame;
                    }
                    flockSprite.draw();
                }
                // Birds alternate wide and narrow spacing and climb or sink to form a V.
                if (bird % 2 == 0) {
                    flockSprite.x -= 10 * direction;
                    flockSprite.y -= 2 * bird;
                } else {
                    flockSprite.x -= 2 * direction;
                    flockSprite.y += 2 * bird;
                }
            }
            flockSprite.overlay = false;
            // y is restored so the shared sprite starts from the same height next frame.
            flockSprite.y = savedY;
        }
    }

    private void PaintHelp(Graphics graphics) {
        graphics.setColor(6593484);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(imgCloud1, GameConstants.cloud1X, GameConstants.cloud1Y, 0);
        graphics.drawImage(imgCloud2, GameConstants.cloud2X, GameConstants.cloud2Y, 0);
        font.x = GameConstants.screenWidth >> 1;
        font.y = GameConstants.helpTitleY;
        for (int i = 0; i < 3; i++) {
            String line = helpLines[53 + i];
            font.drawCentered(line);
            font.y += GameConstants.helpLineSpacing;
        }
        int cursorX = GameConstants.nameEntryX;
        int blanks = GameConstants.nameEntryLength;
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        font.x = cursorX;
        font.y += GameConstants.helpLineSpacing;
        // Positions up to tickNum are shown; '.' marks an empty position and is skipped without
        // consuming a blank.
        for (int i = 0; i <= tickNum; i++) {
            if (helpNum[i] != '.') {
                if (i == tickNum) {
                    // Underline the character being edited
                    graphics.setClip(cursorX - 11 + 7, font.y + GameConstants.helpLineSpacing + 10, cursorX + 20 + 7,
                            font.y - GameConstants.helpLineSpacing + 10);
                    graphics.setColor(255);
                    graphics.drawLine(cursorX + 1 + 7, font.y + GameConstants.helpLineSpacing + 10,
                            cursorX + font.stringWidth(helpNum, i, 1) - 1 + 7,
                            font.y + GameConstants.helpLineSpacing + 10);
                    graphics.setColor(65280);
                    graphics.drawLine(cursorX + 1 + 7, font.y + GameConstants.helpLineSpacing + 1 + 10,
                            cursorX + font.stringWidth(helpNum, i, 1) - 1 + 7,
                            font.y + GameConstants.helpLineSpacing + 1 + 10);
                    graphics.setColor(16711680);
                    graphics.drawLine(cursorX + 1 + 7, font.y + GameConstants.helpLineSpacing + 2 + 10,
                            cursorX + font.stringWidth(helpNum, i, 1) - 1 + 7,
                            font.y + GameConstants.helpLineSpacing + 2 + 10);
                }
                // Draws the whole prefix up to i each time; later characters overdraw earlier ones
                // at the same origin.
                font.drawChar(helpNum, 0, i + 1);
                cursorX += font.stringWidth(helpNum, i, 1);
                blanks--;
            }
        }
        // Underlines for the still empty places
        for (int i = 0; i < blanks; i++) {
            graphics.setClip(cursorX + i * 11 + 7, font.y + GameConstants.helpLineSpacing + 10,
                    cursorX + i * 11 + 20 + 7, font.y - GameConstants.helpLineSpacing + 10);
            graphics.setColor(255);
            graphics.drawLine(cursorX + 1 + i * 11 + 7, font.y + GameConstants.helpLineSpacing + 10,
                    cursorX + i * 11 + 9 + 7, font.y + GameConstants.helpLineSpacing + 10);
            graphics.setColor(65280);
            graphics.drawLine(cursorX + 1 + i * 11 + 7, font.y + GameConstants.helpLineSpacing + 1 + 10,
                    cursorX + i * 11 + 9 + 7, font.y + GameConstants.helpLineSpacing + 1 + 10);
            graphics.setColor(16711680);
            graphics.drawLine(cursorX + 1 + i * 11 + 7, font.y + GameConstants.helpLineSpacing + 2 + 10,
                    cursorX + i * 11 + 9 + 7, font.y + GameConstants.helpLineSpacing + 2 + 10);
        }
        font.x = GameConstants.softKeyMargin;
        font.y = GameConstants.softKeyY;
        String leftKey = helpLines[56];
        font.drawString(leftKey);
        String rightKey = helpLines[57];
        // Right soft key is right-aligned by its measured width.
        font.x = GameConstants.screenWidth - font.getStringWidth(rightKey) - GameConstants.softKeyMargin;
        font.y = GameConstants.softKeyY;
        font.drawString(rightKey);
    }
}
