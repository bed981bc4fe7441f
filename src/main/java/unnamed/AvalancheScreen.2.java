package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for the game. Almost all state is static, so every instance shares it, and
 * paint() reads and changes that shared state while drawing.
 */
public final class AvalancheScreen extends BaseCanvas implements Runnable {

    public static int level = 0;
    public static boolean soundEnabled = true;
    public static int[] columnSlots = new int[10];
    public static int[] slotValues = new int[10];
    public static int[] effectTimer = new int[10];

    public static boolean paused = false, gameOver = false;
    public static int moveCount = 0;
    public static boolean paused2 = false, gameOver2 = false;
    // Key code sequences
    public static int[] cheatCode = {42, 35, 49, 51}, codesSecondary = {42, 35, 49, 55};
    public static int cheatIndex = 0, pauseTicks = 0, stepCount = 0, cursorY = 0, activeBlocks = 0, bonusY = 0, animAccumulator = 0;
    public static int accumulatorStep = 8;
    public static int[] pieceBuffer = new int[320];
    public static int[][] backupGrid = new int[Layout.fieldCols][Layout.fieldRows];
    public static boolean loading = false;
    public static int[][] board = new int[9][9];
    public static boolean boardDirty = true;
    public static boolean firstRun = true;
    public static int cursorOffset = 0;
    public static boolean dragging = false;
    public static int cursorCol = 0, cursorRow = 0, acornCount = 0;
    public static int hoverRow = 0;
    public static int exitX = 0, exitY = 0;
    public static boolean confirmPending = false;
    public static int blinkTimer = 0;
    public static boolean animating = false, cursorHidden = false;
    public static int blinkTimer2 = 0, blinkPhase = 0;
    public static int energy = 16;
    public static Image imgBackground, boardX, boardY, cellWidth, cellHeight;
    public static int cellSize = 8;
    public static int flashTimer;
    public static int[][] tileTypes = new int[Layout.boardCols][Layout.boardRows];
    public static int[][] cellBase = new int[Layout.boardCols][Layout.boardRows];
    public static int activeCount, startLevel, dropCount, dropInterval2, bestCombo2;
    public static boolean bonusActive = false;
    public static int chainCount;
    public static int bonusTimer = 0, chainScore = 0;
    public static int[][] bonusPoints;
    public static int gridTick, highlightRow, boxX, boxY, boxWidth, boxHeight;
    public static boolean bonusActive2 = false, bonusPending = false, lockedBoard = false;
    public static int[] bonusScores;
    public static Image badgeImage;
    public static short[] sparkX;
    public static boolean dialogVisible = false;
    public static boolean active = false;
    public static int alarmTimer, cooldownFrames, dialogTime, dialogRow;
    public static int comboX, comboY, comboCount3, comboTimer, comboIndex, dropInterval, hitCountdown, hitIndex, hitLimit;
    public int characterIndex;
    public static int frameRemainder;
    public static int finishCode = 0;
    public static boolean bonusRound = false;
    public static int difficulty3;
    public static boolean bonusStarted = false, fontsReady = false;
    public static String[] helpLines;
    public static ScreenManager screenManager;
    public static int screenState = 0;
    public static Image blockImage, hitImage, backdropImage, gameOverImage;
    public static Image bombImage, imgFrozen, imgBaseball, effectSmallImage, imgFoxy, effectOverlayImage, coinImage, frameImage, imgEmotion, imgEmotion1;
    public static Graphics screenGraphics;
    public static int boardMaxX, boardRow, bonusTotal;
    public static int animFrame2;
    public static int[][][] board2;
    public static int[] cellCols, cellCols2, cellColor, cellMove;
    public static int[] blockRows, blockCols, blockCounts;
    public static int cellCount, dropIndex, hudTime, actionState, gameState;
    public static Image imgAcorns;
    public static Image backBuffer;
    public static boolean fireHeld;
    public static int costLevel, activeGroup, activeUnitCount;
    public static int[] fallDelays;
    public static int[][][] pieceShapes;
    public static ScreenTypes screenTypes;
    public static Font fontLarge, fontSmall;
    public static Sprite cursor;

    /**
     * Draws whatever screenState selects. Painting has side effects: it clamps cursorOffset, steps
     * several frame counters, decrements board2 flash counts and clears active, so repaint count
     * changes animation speed.
     */
    public final void paint(Graphics g) {
        // Keep the scrolled board within its bounds
        if (screenState == 10) {
            // The board image is drawn at -42 + cursorOffset + 31, which is cursorOffset - 11.
            // This keeps that x in the range -24..0, so cursorOffset stays in -13..11.
            if (-42 + cursorOffset + 31 > 0) {
                cursorOffset = 11;
            }
            if (-42 + cursorOffset + 31 < -24) {
                cursorOffset = -13;
            }
        }
        // While loading, nothing is drawn and screenGraphics keeps the previous Graphics.
        if (loading) return;
        screenGraphics = g;
        int screenType = screenState;
        // Screen 14 draws a dialog over the screen saved in dialogTime
        if (screenState == 14) {
            if (!active) {
                g.setColor(6725842);
                g.fillRect(Layout.pauseBgX, Layout.pauseBgY, Layout.pauseBgWidth + 8 + 4, Layout.pauseBgHeight + 7);
                screenManager.draw(g);
                return;
            }
            // The switch below uses the saved state, but later checks still read screenState,
            // which is 14 here.
            screenType = dialogTime;
        }
        switch (screenType) {
        case 0:
                paintLoading(g);
            break;
        case 1:
        case 2:
        case 15:
                paintMenu(g);
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            {
            // The back buffer holds the static scene. It must be drawn first so the pieces and
            // effects after it appear on top.
            g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            g.drawImage(backBuffer, 0, 0, 0);

            // These updates run during paint, so game state moves forward once per painted frame.
            updateRow();
            updateBonus2();
            updateBubbles();

            // Draws each unit of the active piece. Every unit takes its own strip cell from
            // imgAcorns, picked by its fallDelays entry shifted by 5 tile widths.
            for (int j = activeUnitCount; --j >= 0;) {
                int bX = Layout.pieceOriginX + pieceShapes[activeGroup][j][0] * Layout.colStep - 5;
                int bY = Layout.pieceOriginY + pieceShapes[activeGroup][j][1] * Layout.pieceRowStep;
                g.setClip(bX - 4, bY + 4, Layout.tileWidth, Layout.tileHeight);
                // Strip images are drawn shifted left by frame * tileWidth with the clip set to
                // one tile, so only that frame shows. For example, frame 3 with tileWidth 16 draws
                // at x - 48.
                g.drawImage(imgAcorns, bX - (fallDelays[j] + 5) * Layout.tileWidth - 4, bY + 4, 0);
            }

            paintPlayfield(g);
            paintTimer(g);

            g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            g.drawImage(backdropImage, Layout.panelX, Layout.panelY, 17);

            drawNumber(characterIndex, Layout.panelX, Layout.panelNumberY);
            cursor.frame = comboIndex;
            cursor.draw();

            // The coin count comes from blockCounts[hudTime], and coins are drawn from the last
            // index down. blockRows and blockCols must hold at least that many entries.
            int i = blockCounts[hudTime];
            g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            while (--i >= 0) {
                g.drawImage(coinImage, 1 + Layout.fieldX + Layout.colStep * (blockRows[i] - 2) + Layout.shakeStepX, 1 + Layout.fieldY + Layout.tileHeight * blockCols[i] + Layout.shakeStepY, 0);
            }

            // Screens 5 and 6 skip the playfield effects and show their result text below.
            if (screenState != 5 && screenState != 6) {
                if (dropInterval > 0
                        && (!bonusRound || difficulty3 != 2)) {
                    g.setClip(Layout.emotionX, Layout.emotionY + 50, Layout.emotionWidth, Layout.emotionHeight);
                    g.drawImage(imgEmotion, Layout.emotionX - Layout.emotionWidth * comboIndex, Layout.emotionY + 50, 0);
                    g.drawImage(imgEmotion1, Layout.emotionIconX - 10, Layout.emotionIconY + 30 + 4, 0);
                }
                // hitY stays -1 unless actionState 5 sets it. A negative hitY means no hit image
                // is drawn later.
                int hitX = -1;
                int hitY = -1;

                // Game states 9 to 13 draw the effect anchored at cell (boardMaxX - 1, boardRow -
                // 1).
                if (gameState == 9 || gameState == 10
                        || gameState == 11 || gameState == 12
                        || gameState == 13) {
                    int bX = Layout.colStep * (boardMaxX - 1) + Layout.fieldX - Layout.effectOffsetX;
                    int bY = Layout.tileHeight * (boardRow - 1) + Layout.fieldY;
                    if (bonusStarted) {

                        g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                        int b = animFrame2;
                        if (gameState == 10) {
                            // In state 10 the frame count runs backwards (11 - b), so the effect
                            // plays in reverse. For example, frame 2 becomes 9.
                            b = 11 - b;
                        }

                        if (b < 3) {
                            g.drawImage(effectSmallImage, bX + Layout.effectSmallX, Layout.effectSmallY, 0);
                        } else {
                            g.drawImage(imgFoxy, bX + Layout.effectMainX, Layout.effectMainY, 0);
                            if (b >= 6) {
                                g.drawImage(effectOverlayImage, bX + Layout.effectOverlayX, Layout.effectOverlayY, 0);
                            }
                        }
                    }

                    // The bomb or acorn at the anchor cell is drawn only in states 12 and 13.
                    if (gameState != 9 && gameState != 10
                            && gameState != 11) {
                        int bY2;
                        if (gameState == 12) {
                            // In state 12 the item falls by frameRemainder. Action states 3, 4 and
                            // 5 add the offset twice, so those fall twice as fast.
                            bY2 = bY + frameRemainder;
                            if (actionState == 4 || actionState == 5 || actionState == 3) bY2 += frameRemainder;
                        } else bY2 = bY + (Layout.shakeStepY * (animFrame2 & 0x3));
                        switch (actionState) {
                            case 0:
                                bX += 2;
                                bY2 += 2;
                                g.setClip(bX, bY2, Layout.tileWidth, Layout.tileHeight);
                                g.drawImage(imgAcorns, bX - Layout.tileWidth * dialogRow, bY2, 0);
                                break;
                            case 4:
                                g.setClip(bX, bY2, Layout.bombWidth, Layout.bombHeight);
                                g.drawImage(bombImage, bX - 6 * Layout.bombWidth, bY2, 0);
                                break;
                            case 5:
                                hitX = bX + 2;
                                hitY = bY2 - 3;
                                break;
                            default:
                                g.setClip(bX, bY2, Layout.bombWidth, Layout.bombHeight);
                                // Bomb frames come in pairs per actionState, alternating with
                                // animFrame2. For example, actionState 2 uses frames 2 and 3.
                                g.drawImage(bombImage, bX - Layout.bombWidth * ((((actionState - 1) << 1) + (animFrame2 & 1))), bY2, 0);
                                break;
                        }
                    }
                }

                i = 0;

                int x, y, actualType;
                if (cellCount > 0) {
                    // This do-while draws cell 0 even before checking the count, which is why it
                    // sits inside the cellCount > 0 check.
                    do {
                        actualType = cellMove[i];
                        x = Layout.fieldX + Layout.colStep * (cellCols[i] - 2);
                        y = Layout.fieldY + Layout.tileHeight * cellCols2[i];
                        int frame = 1;
                        // Cells at index dropIndex and above are still dropping in, so their y is
                        // halved. In state 1 they also fall by frameRemainder unless fire is held.
                        if (i >= dropIndex && gameState < 2) {
                            y >>= 1;
                            if (gameState == 1 && !fireHeld) {
                                y += frameRemainder;
                            }
                        }
                        // In state 2 a nonzero cellMove wobbles the cell. Types 3 and 4 move only
                        // sideways, types 1 and 2 also move down, and odd types move the other
                        // way.
                        if (gameState == 2 && actualType > 0) {
                            int b = animFrame2 & 3;
                            if (actualType != 3 && actualType != 4) {
                                y += Layout.shakeStepY * b;
                            }
                            if (actualType < 5) {
                                if ((actualType & 1) != 0) {
                                    b = -b;
                                }
                                if (actualType < 3) {
                                    // b can be negative here. b & 3 still gives 0..3, so frame is
                                    // always 1..4.
                                    frame = (b & 3) + 1;
                                } else {
                                    b /= 2;
                                }

                                if (actualType != 3 && actualType != 4) {
                                    if ((actualType & 1) == 0) {
                                        // These remap the wobble frame to a sprite column. Even
                                        // and odd types mirror each other, and some branches keep
                                        // the frame unchanged on purpose.
                                        if (frame == 4) frame = 5;
                                        else if (frame == 1) frame = 1;
                                        else if (frame == 2) frame = 0;
                                        else if (frame == 3) frame = 3;
                                    } else {
                                        if (frame == 4) frame = 5;
                                        else if (frame == 1) frame = 4;
                                        else if (frame == 2) frame = 0;
                                        else if (frame == 3) frame = 2;
                                    }
                                } else {
                                    if (frame == 1) {
                                        frame = 0;
                                    }
                                }
                                x += Layout.shakeStepX * b;
                            }
                        }

                        g.setClip(x, y, Layout.tileWidth, Layout.tileHeight);
                        Image img = imgAcorns;
                        if (cellColor[i] >= 0) {
                            // Each frame row holds 6 colours, so the column is frame * 6 + colour
                            // - 1. For example, frame 1 with colour 2 gives column 7.
                            int actualFrame = frame * 6 + cellColor[i] - 1;
                            // Colours above 6 use a one-frame image: 13 uses imgBaseball and every
                            // other such colour uses imgFrozen.
                            if (cellColor[i] > 6) {
                                img = imgFrozen;
                                if (cellColor[i] == 13) {
                                    img = imgBaseball;
                                }
                                actualFrame = 0;
                            }
                            // Settled cells with a flash count above zero that are in the frame-1
                            // row switch to a frame 18 columns further on every other count. The
                            // count drops once every third animFrame2.
                            if (i < dropIndex && actualFrame > 5 && actualFrame < 12
                                    && board2[cellCols[i]][cellCols2[i]][1] > 0) {
                                actualFrame += ((board2[cellCols[i]][cellCols2[i]][1] & 1) * 18);
                                if ((animFrame2 % 3) == 0) {
                                    board2[cellCols[i]][cellCols2[i]][1]--;
                                }
                            }
                            g.drawImage(img, x - Layout.tileWidth * actualFrame, y, 0);
                        }

                        // State 16 reveals the next colour from pieceBuffer over the cell, with a
                        // clip that grows with animAccumulator. Colours above 6 are not revealed.
                        if (gameState == 16) {
                            int overlayHidden = 0;
                            int overlayFrame = 30;
                            if (pieceBuffer[i] >= 0) {
                                overlayFrame = 6 * frame + pieceBuffer[i] - 1;
                                if (pieceBuffer[i] > 6) {
                                    overlayHidden = 1;
                                }
                            }
                            if (overlayHidden == 0) {
                                g.setClip(x, y, Layout.tileWidth, animAccumulator + 1);
                                g.drawImage(img, x - Layout.tileWidth * (11 + ((board2[cellCols[i]][cellCols2[i]][1] & 1) * 18)), y, 0);
                                g.setClip(x, y, Layout.tileWidth, animAccumulator);
                                g.drawImage(img, x - Layout.tileWidth * overlayFrame, y, 0);
                            }
                        }
                    } while (++i < cellCount);

                    // selected spark
                    i = 0;
                    do {
                        if (cellColor[i] < 0) {
                            x = Layout.fieldX + Layout.colStep * (cellCols[i] - 2) - 5;
                            y = Layout.fieldY + Layout.tileHeight * cellCols2[i] - 5;
                            g.setClip(x, y, Layout.sparkWidth, Layout.sparkHeight);
                            int sparkFrame = 35;
                            if (gameState != 13) {
                                sparkFrame = 35 + cursorY;
                            }
                            g.drawImage(blockImage, x - Layout.sparkWidth * (sparkFrame - 35), y, 0);
                        }
                        i++;
                    } while (i < cellCount);
                }

                if (hitCountdown > 0) {
                    x = Layout.colStep * (cellCols[hitIndex] - 2) + Layout.fieldX;
                    y = Layout.tileHeight * cellCols2[hitIndex] + Layout.fieldY;
                    g.setClip(x, y, Layout.badgeWidth, Layout.badgeHeight);
                    // The badge switches between two frames every 2 countdown ticks, following bit
                    // 1 of hitCountdown.
                    if ((hitCountdown & 2) == 0) {
                        x -= Layout.badgeWidth;
                    }
                    g.drawImage(badgeImage, x, y, 0);
                }

                // The combo text is shown only for chains of 2 or more, and it rises as comboTimer
                // counts down.
                if (comboTimer > 0 && comboCount3 > 1) {
                    g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                    y = comboY + comboTimer - 30;
                    String sB2 = String.valueOf(comboCount3).concat("x");
                    g.setFont(fontSmall);
                    g.setColor(0xffff00);
                    g.drawString(sB2, comboX, y, 17);
                    g.setColor(0xff0000);
                    g.drawString(sB2, comboX + 1, y + 1, 17);
                }

                if (gameState == 14) {
                    g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                    g.setFont(fontSmall);
                    i = 10;
                    String sB2 = "+10";
                    while (--i >= 0) {
                        // A timer of zero marks a free slot. Only the low byte of each slot
                        // position is used as a coordinate.
                        y = effectTimer[i];
                        if (effectTimer[i] != 0) {
                            x = columnSlots[i] & 0xff;
                            y += slotValues[i] & 0xff;
                            g.setColor(0xffff00);
                            g.drawString(sB2, x, y, 17);
                            g.setColor(0xff0000);
                            g.drawString(sB2, x + 1, y + 1, 17);
                        }
                    }
                }

                if (hitY >= 0) {
                    g.setClip(hitX, hitY, Layout.hitWidth, Layout.hitHeight);
                    // The hit image shows frame 0 while cellSize is 5 to 8 and frame 1 while it is
                    // 1 to 4, then the count wraps back to 8. That gives an 8-paint cycle.
                    if (cellSize > 4) {
                        g.drawImage(hitImage, hitX, hitY, 0);
                        cellSize--;
                    } else {
                        g.drawImage(hitImage, hitX - Layout.hitWidth, hitY, 0);
                        cellSize--;
                    }
                    if (cellSize <= 0) {
                        cellSize = 8;
                    }
                }

                if (fontsReady) {
                    // helpLines entries 28 to 31 must exist. The first line of the following block
                    // has costLevel appended.
                    String s5 = helpLines[28].concat(String.valueOf(bonusTotal));
                    int step = screenTypes.lineHeight;
                    screenTypes.x = Layout.textCenterX - (screenTypes.stringWidth(s5) >> 1);
                    screenTypes.y = Layout.textY;
                    screenTypes.y += 50;
                    screenTypes.drawString(s5);
                    screenTypes.y += 3 * step >> 1;
                    int line = 0;
                    do {
                        String s3 = helpLines[29 + line];
                        if (line == 0) {
                            s3 = s3.concat(String.valueOf(costLevel));
                        }
                        screenTypes.x = Layout.textCenterX - (screenTypes.stringWidth(s3) >> 1);
                        screenTypes.drawString(s3);
                        screenTypes.y += step;
                    } while (++line < 3);
                }
                break;
            }

            // Case 7 falls through to here when fontsReady is false, and also for screens 5 and 6.
            int step = screenTypes.lineHeight;
            String s1 = "";
            int firstLine = 0;
            int lineCount = 0;
            boolean plainText = false;
            switch (screenState) {
                case 5:
                    // This picks which help lines 35 to 39 to show from the flags and finishCode.
                    // Both branches use the same heading.
                    if ((!ScreenManager.flags[2] && !ScreenManager.flags[4] && finishCode < 4)
                            || !(ScreenManager.flags[2] && ScreenManager.flags[4] || finishCode >= 2)) {
                        s1 = helpLines[46];
                        plainText = true;
                        firstLine = 35;
                        lineCount = 2;
                        break;
                    }
                    s1 = helpLines[46];
                    plainText = true;
                    firstLine = 37;
                    lineCount = 3;
                    break;
                case 6:
                    s1 = helpLines[47];
                    plainText = true;
                    firstLine = 40;
                    lineCount = 2;
                    break;
                default:
                    break;
            }
            if (plainText) {
                int textY = Layout.textY;
                if (screenState == 5 || screenState == 6) {
                    textY = Layout.textYAlt;
                }
                g.setFont(fontLarge);
                g.setColor(16768768);
                g.drawString(s1, Layout.textCenterX, textY, 17);
                g.setColor(16715776);
                g.drawString(s1, Layout.textCenterX + 1, textY + 1, 17);
                // The first body line starts one and a half line heights below the title.
                int lineY = textY + (3 * step >> 1);
                int line = 0;
                do {
                    String s2 = helpLines[firstLine + line];
                    g.setColor(16768768);
                    g.drawString(s2, Layout.textCenterX, lineY, 17);
                    g.setColor(16715776);
                    g.drawString(s2, Layout.textCenterX + 1, lineY + 1, 17);
                    lineY += step;
                } while (++line < lineCount);
                break;
            }
            screenTypes.x = Layout.textCenterX - (screenTypes.stringWidth(s1) >> 1);
            screenTypes.y = Layout.textY;
            screenTypes.drawString(s1);
            screenTypes.y += 3 * step >> 1;
            int line = 0;
            do {
                String s2 = helpLines[firstLine + line];
                if (line == 0) {
                    s2 = s2.concat(String.valueOf(costLevel));
                }
                screenTypes.x = Layout.textCenterX - (screenTypes.stringWidth(s2) >> 1);
                screenTypes.drawString(s2);
                screenTypes.y += step;
            } while (++line < lineCount);
            break;
            }
        case 10:
            {
            // Screen 10 is an isometric board. A cell at (i, j) sits at x = (i - j) * isoTileSize
            // and y = (i + j) * isoTileSize / 2, and board is indexed [row][col].
            int scoreTear = 0;
            Image img = imgAcorns;
            g.setFont(fontSmall);
            g.drawImage(cellHeight, -42 + cursorOffset + 31, 0, 0);
            g.setColor(0, 127, 0);
            drawNumber2(blinkTimer2, Layout.firstScoreX, Layout.firstScoreY);
            g.setColor(127, 0, 127);
            // Two-digit scores are moved 7 pixels left so they stay right-aligned.
            if (blinkPhase >= 10) {
                scoreTear += 7;
            }
            drawNumber2(blinkPhase, Layout.secondScoreX - scoreTear, Layout.secondScoreY);
            g.setClip(Layout.firstIconX, Layout.firstIconY, Layout.tileWidth, Layout.tileHeight);
            g.drawImage(img, Layout.firstFrameOffset + Layout.firstIconX, Layout.firstIconY, 0);
            g.setClip(Layout.secondIconX, Layout.secondIconY, Layout.tileWidth, Layout.tileHeight);
            g.drawImage(img, Layout.secondFrameOffset + Layout.secondIconX, Layout.secondIconY, 0);
            g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            for (int i = 0; i < Layout.isoCols; i++)
            for (int j = 0; j < Layout.isoRows; j++) {
                // Cells with value -4 get only a background tile, drawn in a first pass so the
                // other cells are drawn over them.
                if (board[j][i] == -4) {
                    g.drawImage(imgBackground, (i - j) * Layout.isoTileSize + Layout.isoOriginX + cursorOffset - 6, Layout.isoOriginY + (i + j) * Layout.isoTileSize / 2 + 4, 0);
                }
            }

            int cursorX = Layout.isoOriginX + (cursorCol - cursorRow) * Layout.isoTileSize + cursorOffset;
            int cursorTop = Layout.isoOriginY + (cursorRow + cursorCol) * Layout.isoTileSize / 2;
            if (!cursorHidden) {
                g.setColor(0, 0, 200);
                g.setClip(cursorX - 6, cursorTop + 3, Layout.isoTileSize * 2 + 1, Layout.isoTileSize + 1);
                g.drawImage(boardY, cursorX - 6, cursorTop + 4, 0);
            }

            for (int i = 0; i < Layout.isoCols; i++)
            for (int j = 0; j < Layout.isoRows; j++) {
                int tileX = Layout.isoOriginX + cursorOffset + (i - j) * Layout.isoTileSize;
                int tileY = Layout.isoOriginY + (i + j) * Layout.isoTileSize / 2;
                switch (board[j][i]) {
                case -6:
                    {
                    // Bit 1 of energy picks between two 6-column-apart frames, so the frame flips
                    // every 2 energy units.
                    int blinkOffset = Layout.firstFrameOffset - Layout.tileWidth * 6 * (energy >> 1 & 1);
                    g.setClip(tileX - 1, tileY - 1, Layout.tileWidth, Layout.tileHeight);
                    g.drawImage(img, tileX + blinkOffset - 1, tileY - 1, 0);
                    // The second draw clips off energy pixels at the bottom, so the tile empties
                    // as energy grows.
                    g.setClip(tileX - 1, tileY - 1, Layout.tileWidth, Layout.tileHeight - energy);
                    g.drawImage(img, tileX + blinkOffset - 1, tileY - 1, 0);
                    break;
                    }
                case -5:
                    g.setClip(tileX - 1, tileY - 1, Layout.tileWidth, Layout.tileHeight - energy);
                    g.drawImage(img, tileX + Layout.secondFrameOffset - 1, tileY - 1, 0);
                    break;
                case -3:
                    g.setClip(tileX - 1, tileY - 1, Layout.tileWidth, Layout.tileHeight);
                    g.drawImage(img, tileX + Layout.secondFrameOffset - 1, tileY - 1, 0);
                    break;
                case -2:
                    // blinkTimer is shared by every blinking cell and steps once per cell drawn,
                    // so with several blinking cells the rate varies. It cycles 4..0 and the tile
                    // shows while it is below 2.
                    if (blinkTimer < 2) {
                        g.setClip(tileX, tileY, Layout.tileWidth, Layout.tileWidth);
                        g.drawImage(img, tileX + Layout.secondFrameOffset - 1, tileY - 1, 0);
                    }
                    blinkTimer--;
                    if (blinkTimer < 0) blinkTimer = 4;
                    break;
                case -1:
                    g.setClip(tileX - 6, tileY + 4, Layout.isoTileSize * 2 + 1, Layout.isoTileSize + 1);
                    g.drawImage(cellWidth, tileX - 6, tileY + 4, 0);
                    // The cursor diamond is drawn again over the cursor cell so the tile does not
                    // hide it.
                    if (cursorCol == i && cursorRow == j) {
                        g.setClip(cursorX - 6, cursorTop + 4, Layout.isoTileSize * 2 + 1, Layout.isoTileSize + 1);
                        g.drawImage(boardY, cursorX - 6, cursorTop + 4, 0);
                    }
                    break;
                case 1:
                    g.setClip(tileX - 6, tileY + 4, Layout.isoTileSize * 2 + 1, Layout.isoTileSize + 1);
                    g.drawImage(boardX, tileX - 6, tileY + 4, 0);
                    if (cursorCol == i && cursorRow == j) {
                        g.setClip(cursorX - 6, cursorTop + 4, Layout.isoTileSize * 2 + 1, Layout.isoTileSize + 1);
                        g.drawImage(boardY, cursorX - 6, cursorTop + 4, 0);
                    }
                    break;
                case 2:
                    if (blinkTimer < 2) {
                        g.setClip(tileX, tileY, Layout.tileWidth, Layout.tileWidth);
                        g.drawImage(img, tileX + Layout.firstFrameOffset - 1, tileY - 1, 0);
                    }
                    blinkTimer--;
                    if (blinkTimer < 0) blinkTimer = 4;
                    break;
                case 3:
                    g.setClip(tileX - 1, tileY - 1, Layout.tileWidth, Layout.tileHeight);
                    g.drawImage(img, tileX + Layout.firstFrameOffset - 1, tileY - 1, 0);
                    break;
                case 4:
                    g.setClip(tileX - 6, tileY + 4, Layout.isoTileSize * 2, Layout.isoTileSize);
                    g.drawImage(boardY, tileX - 6, tileY + 4, 0);
                    break;
                case 5:
                    g.setClip(tileX - 1, tileY - 1, Layout.tileWidth, Layout.tileHeight - energy);
                    g.drawImage(img, tileX + Layout.firstFrameOffset - 1, tileY - 1, 0);
                    break;
                case 6:
                    {
                    int blinkOffset = Layout.firstFrameOffset - Layout.tileWidth * 6 * (energy >> 1 & 1);
                    g.setClip(tileX - 1, tileY - 1, Layout.tileWidth, Layout.tileHeight);
                    g.drawImage(img, tileX + blinkOffset - 1, tileY - 1, 0);
                    g.setClip(tileX - 1, tileY - 1, Layout.tileWidth, Layout.tileHeight - energy);
                    g.drawImage(img, tileX + blinkOffset - 1, tileY - 1, 0);
                    break;
                    }
                case 7:
                    g.setClip(tileX, tileY, Layout.isoTileSize, Layout.isoTileSize);
                    g.drawImage(boardY, tileX, tileY, 0);
                    break;
                default: break;
                }
            }

            // The outline is drawn twice, in blue and then in green one pixel lower, around the
            // diamond at the cursor.
            int outlineX = cursorX - 7;
            int half = Layout.isoTileSize / 2;
            int full = Layout.isoTileSize;
            switch (gameState) {
                case 0:
                    g.setFont(fontSmall);
                    break;
                case 1:
                    cursor.frame = 2;
                    // The cursor frame shows which score is higher: 4 when blinkPhase leads, 0
                    // when blinkTimer2 leads, 2 on a tie.
                    if (blinkPhase > blinkTimer2) {
                        cursor.frame = 4;
                    }
                    if (blinkPhase < blinkTimer2) {
                        cursor.frame = 0;
                    }
                    cursor.draw();
                    g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                    if (!cursorHidden) {
                        g.setColor(0, 0, 255);
                        g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                        g.drawLine(outlineX, cursorTop + 3, outlineX + full, cursorTop + 3 + half);
                        g.drawLine(outlineX, cursorTop + 3, outlineX + full, cursorTop + 3 - half);
                        g.drawLine(outlineX + full, cursorTop + 3 - half, outlineX + full * 2, cursorTop + 3);
                        g.drawLine(outlineX + full * 2, cursorTop + 3, outlineX + full, cursorTop + 3 + half);
                        g.setColor(0, 255, 0);
                        g.drawLine(outlineX, cursorTop + 4, outlineX + full, cursorTop + 4 + half);
                        g.drawLine(outlineX, cursorTop + 4, outlineX + full, cursorTop + 4 - half);
                        g.drawLine(outlineX + full, cursorTop + 4 - half, outlineX + full * 2, cursorTop + 4);
                        g.drawLine(outlineX + full * 2, cursorTop + 4, outlineX + full, cursorTop + 4 + half);
                    }
                    break;
                case 2:
                    g.setClip((Layout.screenWidth >> 1) - 40, -11, 80, 51);
                    g.drawImage(imgFoxy, (Layout.screenWidth >> 1) - 40, -11, 0);
                    if (dragging && !animating) {
                        g.setColor(0, 0, 255);
                        g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                        g.drawLine(outlineX, cursorTop + 3, outlineX + full, cursorTop + 3 + half);
                        g.drawLine(outlineX, cursorTop + 3, outlineX + full, cursorTop + 3 - half);
                        g.drawLine(outlineX + full, cursorTop + 3 - half, outlineX + full * 2, cursorTop + 3);
                        g.drawLine(outlineX + full * 2, cursorTop + 3, outlineX + full, cursorTop + 3 + half);
                        g.setColor(0, 255, 0);
                        g.drawLine(outlineX, cursorTop + 4, outlineX + full, cursorTop + 4 + half);
                        g.drawLine(outlineX, cursorTop + 4, outlineX + full, cursorTop + 4 - half);
                        g.drawLine(outlineX + full, cursorTop + 4 - half, outlineX + full * 2, cursorTop + 4);
                        g.drawLine(outlineX + full * 2, cursorTop + 4, outlineX + full, cursorTop + 4 + half);
                    }
                    break;
                case 3:
                    if (confirmPending) {
                        cursor.frame = 2;
                        if (blinkPhase > blinkTimer2) {
                            cursor.frame = 4;
                        }
                        if (blinkPhase < blinkTimer2) {
                            cursor.frame = 0;
                        }
                        cursor.draw();
                    } else {
                        g.setClip((Layout.screenWidth >> 1) - 40, -11, 80, 51);
                        g.drawImage(imgFoxy, (Layout.screenWidth >> 1) - 40, -11, 0);
                    }
                    break;
                case 4:
                    if (dragging) {
                        // helpLines[61] is split at its last space into two centred lines. The
                        // text must contain a space, or lastIndexOf returns -1 and substring
                        // throws.
                        String str = helpLines[61].substring(0, helpLines[61].lastIndexOf(' '));
                        screenTypes.x = (Layout.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.y = (Layout.screenHeight >> 1) - screenTypes.lineHeight;
                        screenTypes.drawString(str);
                        str = helpLines[61].substring(helpLines[61].lastIndexOf(' ') + 1);
                        screenTypes.x = (Layout.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.y = (Layout.screenHeight >> 1) + 1;
                        screenTypes.drawString(str);
                    } else {
                        String str = helpLines[59];
                        screenTypes.x = (Layout.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.y = (Layout.screenHeight >> 1) - Layout.textLineOffset;
                        screenTypes.drawString(str);
                        str = helpLines[60];
                        screenTypes.x = (Layout.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.y = (Layout.screenHeight >> 1) + Layout.textLineOffset;
                        screenTypes.drawString(str);
                    }
                    break;
                case 5:
                    if (dragging) {
                        String str = helpLines[62];
                        screenTypes.x = (Layout.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.y = (Layout.screenHeight >> 1);
                        screenTypes.drawString(str);
                    } else {
                        String str = helpLines[58];
                        screenTypes.x = (Layout.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.y = (Layout.screenHeight >> 1);
                        screenTypes.drawString(str);
                    }
                    break;
                case 6:
                    String carry = helpLines[63];
                    screenTypes.x = (Layout.screenWidth >> 1) - (screenTypes.stringWidth(carry) >> 1);
                    screenTypes.y = (Layout.screenHeight >> 1);
                    screenTypes.drawString(carry);
                    break;
                case 7:
                    if (confirmPending) {
                        cursor.frame = 2;
                        if (blinkPhase > blinkTimer2) {
                            cursor.frame = 4;
                        }
                        if (blinkPhase < blinkTimer2) {
                            cursor.frame = 0;
                        }
                        cursor.draw();
                    } else {
                        g.setClip((Layout.screenWidth >> 1) - 40, -11, 80, 51);
                        g.drawImage(imgFoxy, (Layout.screenWidth >> 1) - 40, -11, 0);
                    }
                    break;
                default: break;
            }
            break;
            }
        case 11:
                paintCredits(g);
            break;
        case 12:
            {
                g.drawImage(gameOverImage, 0, 0, 0);
                String s = helpLines[43];
                // Level 0 uses a fixed title instead of helpLines[43].
                if (level == 0) {
                    s = "The Sky Is Falling!";
                }
                g.setFont(fontLarge);
                g.setColor(0);
                int sW = (Layout.screenWidth >> 1) - (fontLarge.stringWidth(s) >> 1);
                g.drawString(s, sW, 30, 20);
                g.setColor(0xffffff);
                g.drawString(s, sW + 1, 31, 20);
            }
            break;
        case 13:
                paintHelp(g);
            break;
        default:
            break;
        }
        if (screenState == 14) {
            g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            g.setColor(6725842);
            g.fillRoundRect(Layout.pauseBoxX, Layout.pauseBoxY, Layout.pauseBoxWidth, Layout.pauseBoxHeight, 8, 8);
            g.setColor(6836764);
            g.drawRoundRect(Layout.pauseBoxX, Layout.pauseBoxY, Layout.pauseBoxWidth, Layout.pauseBoxHeight, 8, 8);
            g.drawRoundRect(Layout.pauseBoxX + 2, Layout.pauseBoxY + 2, Layout.pauseBoxWidth - 4, Layout.pauseBoxHeight - 4, 8, 8);
            g.setColor(15789570);
            g.drawRoundRect(Layout.pauseBoxX + 1, Layout.pauseBoxY + 1, Layout.pauseBoxWidth - 2, Layout.pauseBoxHeight - 2, 8, 8);
            g.drawImage(frameImage, Layout.pauseFrameX, Layout.pauseFrameY, 0);
            // No cursor is drawn over screen 7.
            if (dialogTime != 7) {
                cursor.frame = chainCount;
                cursor.draw();
            }
            // Clearing active means the next paint in state 14 draws only the plain background
            // until something sets active again.
            active = false;
        }
    }

}
