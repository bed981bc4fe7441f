/*
 * Paints the screens of a board game on a MIDP canvas: loading, menu, name entry, results, a
 * countdown timer and the in-play board with its HUD, plus decorative leaves, a bird flock and a
 * small creature. Every value it draws comes from public static fields and sprite fields. The
 * paint routines also advance animation counters such as popupTimer and the leaf and creature
 * frames, paced by the shared tick. Most images are horizontal sprite strips: a routine clips to
 * one cell and draws the strip shifted left by frame times cell width, so only that frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int phase;
    public static int[] valueTable;
    public static int[] auxTable;
    public static int[] extraTable;
    public static byte[][] levelData;
    public static boolean ready;
    public static int loadProgress;
    public static int[] indexTable;
    public static int offset;
    public static int step;
    public static int limit;
    /**
     * Indexed as leaves[attribute][slot] over 20 slots: attribute 0 is nonzero while the leaf is
     * live, 1 is x, 2 is y, 3 is the animation frame that also picks its drift.
     */
    public static int[][] leaves;
    /**
     * Only wind[0] is read here: entries 0 and 1 bound an x band (both exclusive), and entry 2 is
     * the horizontal push given to leaves and the walker inside that band.
     */
    public static int[][] wind;
    public static int flockPos;
    public static boolean flockReversed;
    public static int creatureType;
    public static boolean creatureRising;
    public static int creatureFrame;
    public static int creatureY;
    public static int creatureX;
    /**
     * Counts down every other tick while a score popup shows; it is also added to the popup's y,
     * so the text rises as it shrinks.
     */
    public static int popupTimer;
    public static int popupState;
    public static int popupCol;
    public static int popupRow;
    public static int[] pieceX;
    public static int[] pieceY;
    public static int[] pieceFrame;
    public static int[] pieceImage;
    public static int[] pieceType;
    public static int pieceCount;
    public static int[][] boardImage;
    public static int[][] boardType;
    public static int[][] boardState;
    public static Image overlayImage;
    public static Image[] tileImages;
    public static Image backgroundImage;
    public static Image burstImage;
    public static int overlayX;
    public static int overlayY;
    public static int levelType;
    public static int popupScore;
    public static int score;
    public static int goal;
    public static int cleared;
    public static int statValue;
    public static int goalOffset;
    public static int statusFrame;
    public static int statusShown;
    /**
     * Per-cell burst animation counter; when positive the cell draws a burst frame instead of its
     * tile.
     */
    public static int[][] burstFrames;
    /**
     * Positive while the cursor is visible; bit 1 chooses between the cursor image's two frames.
     */
    public static int cursorBlink;
    public static int cursorIndex;
    public static int cursorMode;
    public static int cursorCol;
    public static int cursorRow;
    public static Image cursorImage;
    /**
     * Subtracted from the round length in paintTimer: three minutes when timeMode is 2, two
     * minutes otherwise.
     */
    public static long elapsedMillis;
    public static char[] nameChars;
    public static int nameCursor;
    public static boolean timerVisible;
    public static int timeMode;
    /**
     * One-based frame of the time icon strip; frame timeIcon - 1 is drawn.
     */
    public static int timeIcon;
    public static String[] texts;
    public static Menu menu;
    public static Image splashImage;
    public static Image loadingImage;
    public static Image menuBackground;
    public static Image menuLogo;
    public static Image statusImage;
    public static Image statusFrameImage;
    public static int resultMiddle;
    public static int tick;
    public static Image resultMiddleImage;
    public static Image resultBottomImage;
    public static Image resultTopImage;
    public static Image timeDigits;
    public static int gameState;
    public static Image timeIconImage;
    public static int resultBottom;
    public static int resultTop;
    public static TextRenderer font;
    public Sprite birdSprite;
    public Sprite leafSprite;
    public Sprite walkerSprite;
    public Sprite hopperSprite;
    public Sprite growerSprite;
    public static Sprite statusSprite;

    /**
     * Draws the in-play screen from back to front: background, status sprite, HUD labels and
     * values, board tiles, overlay, loose pieces, cursor, score popup and finally any state
     * message. Later layers cover earlier ones, so this order matters.
     */
    private void paintGame(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        statusSprite.frame = statusFrame;
        statusSprite.paint();
        if (statusShown > 0) {
            graphics.setClip(Layout.statusX, Layout.statusY, Layout.statusWidth, Layout.statusHeight);
            // Shifts the status strip left by statusFrame cells so the clip shows only frame
            // statusFrame.
            graphics.drawImage(statusImage, Layout.statusX - Layout.statusWidth * statusFrame, Layout.statusY, 0);
            graphics.drawImage(statusFrameImage, Layout.statusFrameX, Layout.statusFrameY, 0);
        }
        font.x = Layout.hudX;
        // Each label sits one line height plus 2 pixels above the value drawn under it.
        font.y = Layout.scoreY - font.lineHeight - 2;
        String label;
        // Capitalized label, cut to four letters unless it starts with 'S'
        if ((label = new StringBuffer().append(texts[44].charAt(0)).append(texts[44].substring(1).toLowerCase()).toString())
                .charAt(0) != 'S') {
            // Needs a label of at least four characters; a shorter one makes substring throw. A
            // six-letter label becomes its first four letters and a dot.
            label = new StringBuffer().append(label.substring(0, 4)).append(".").toString();
        }
        font.drawLabel(label);
        font.y = Layout.statY - font.lineHeight - 2;
        font.drawLabel(texts[68]);
        font.y = Layout.goalY - font.lineHeight - 2;
        font.drawLabel(texts[69]);
        drawStat(score, Layout.hudX, Layout.scoreY);
        drawStat(statValue, Layout.hudX, Layout.statY);
        // Level type 4 shows the goal itself; other types show how far cleared exceeds a
        // threshold, clamped at zero. With goal 10, cleared 7 shows 0 and cleared 12 shows 2.
        if (levelType == 4) {
            drawStat(goal, Layout.hudX, Layout.goalY);
        } else if (levelType == 5) {
            // Level type 5 measures against goalOffset instead of goal.
            if (cleared >= goalOffset) {
                drawStat(cleared - goalOffset, Layout.hudX, Layout.goalY);
            } else {
                drawStat(0, Layout.hudX, Layout.goalY);
            }
        } else if (cleared >= goal) {
            drawStat(cleared - goal, Layout.hudX, Layout.goalY);
        } else {
            drawStat(0, Layout.hudX, Layout.goalY);
        }
        // The board layer is skipped in game states 0, 1 and 5.
        if (gameState != 1 && gameState != 0 && gameState != 5) {
            for (int row = 0; row < Layout.boardRows; row++) {
                // Columns run right to left, so a tile painted later sits over its right neighbour
                // where the tiles overlap.
                for (int col = Layout.boardCols - 1; col >= 0; col--) {
                    switch (boardType[row][col]) {
                        case 1:
                        case 2:
                            {
                                // Simplifies to boardLeft + col * tileStepX; tiles overlap
                                // whenever the step is smaller than the tile width.
                                int tileX = Layout.boardLeft + col * Layout.tileWidth - col * (Layout.tileWidth - Layout.tileStepX);
                                // Simplifies to boardBottom - tileHeight - row * tileStepY, so row
                                // 0 is the bottom row and rows stack upward.
                                int tileY = Layout.boardBottom - (row + 1) * Layout.tileHeight + row * (Layout.tileHeight - Layout.tileStepY);
                                // A cell in state 7 draws nothing, neither tile nor burst.
                                if (boardState[row][col] == 7) {
                                    break;
                                }
                                int burst;
                                if ((burst = burstFrames[row][col]) > 0) {
                                    int burstX = tileX + Layout.burstOffsetX;
                                    int burstY = tileY + Layout.burstOffsetY;
                                    graphics.setClip(burstX + Layout.burstOffsetX, burstY + Layout.burstOffsetY, Layout.burstWidth, Layout.burstHeight);
                                    // Each burst frame lasts two counter values: burst 1 and 2
                                    // show frame 0, and 3 and 4 show frame 1.
                                    graphics.drawImage(burstImage, burstX + Layout.burstOffsetX - (burst - 1 >> 1) * Layout.burstWidth, burstY + Layout.burstOffsetX, 0);
                                    // In state 4 a bonus label rises with the burst counter; four
                                    // yellow copies offset by one pixel form an outline under the
                                    // red copy.
                                    if (gameState == 4) {
                                        // Outlined bonus text
                                        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                                        graphics.setColor(16776960);
                                        graphics.drawString("+10", burstX, burstY - burst + 2, 17);
                                        graphics.drawString("+10", burstX + 2, burstY - burst + 2, 17);
                                        graphics.drawString("+10", burstX + 1, burstY - burst + 1, 17);
                                        graphics.drawString("+10", burstX + 1, burstY - burst + 3, 17);
                                        graphics.setColor(16711680);
                                        graphics.drawString("+10", burstX + 1, burstY - burst + 2, 17);
                                        if (tick % 2 == 0) {
                                            popupTimer--;
                                        }
                                    }
                                    // A bursting cell shows only the burst, never its tile.
                                    break;
                                }
                                graphics.setClip(tileX, tileY, Layout.tileWidth, Layout.tileHeight);
                                // Always shows frame 5 of the tile strip selected by boardImage.
                                graphics.drawImage(tileImages[boardImage[row][col]], tileX - 5 * Layout.tileWidth, tileY, 0);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            // The overlay is drawn after the board so it covers the tiles, and before the pieces,
            // which stay on top.
            graphics.drawImage(overlayImage, overlayX, overlayY, 0);
            for (int index = 0; index < pieceCount; index++) {
                // Each piece clips to its own cell and shows frame pieceFrame; only types 1 and 2
                // draw.
                graphics.setClip(pieceX[index], pieceY[index], Layout.tileWidth, Layout.tileHeight);
                switch (pieceType[index]) {
                    case 1:
                    case 2:
                        graphics.drawImage(tileImages[pieceImage[index]], pieceX[index] - pieceFrame[index] * Layout.tileWidth, pieceY[index], 0);
                        break;
                    default:
                        break;
                }
            }
            if (cursorBlink > 0) {
                int cursorX = 0;
                int cursorY = 0;
                // Mode 0 puts the cursor on the loose piece at cursorIndex; any other mode puts it
                // on the board grid at cursorCol and cursorRow, spaced by the tile step.
                if (cursorMode == 0) {
                    if (cursorIndex < pieceCount) {
                        cursorX = pieceX[cursorIndex];
                        cursorY = pieceY[cursorIndex];
                    }
                } else {
                    cursorX = Layout.boardLeft + cursorCol * Layout.tileStepX;
                    cursorY = Layout.boardBottom - (cursorRow + 1) * Layout.tileStepY;
                }
                // The cursor draws only while cursorIndex names an existing piece, in either mode.
                if (cursorIndex < pieceCount) {
                    graphics.setClip(cursorX, cursorY, Layout.cursorWidth, Layout.cursorHeight);
                    if ((cursorBlink & 2) == 0) {
                        // When bit 1 of cursorBlink is clear, the image shifts one cell left to
                        // show its second frame, so the cursor alternates frames as the counter
                        // changes.
                        cursorX -= Layout.cursorWidth;
                    }
                    graphics.drawImage(cursorImage, cursorX, cursorY, 0);
                }
            }
            if (popupTimer > 0) {
                int textX = popupCol * Layout.tileStepX + Layout.tileStepX;
                // popupTimer in the y term lowers the text while the timer is high; as it counts
                // down the text climbs toward its resting row.
                int textY = Layout.screenHeight - (popupRow + 2) * Layout.tileStepY - Layout.tileStepY + popupTimer;
                String text = new StringBuffer().append("+").append(popupScore).toString();
                graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                graphics.setColor(16776960);
                graphics.drawString(text, textX, textY, 17);
                graphics.setColor(16711680);
                // The red copy sits one pixel down and right of the yellow one, giving a shadowed
                // look.
                graphics.drawString(text, textX + 1, textY + 1, 17);
                if (tick % 2 == 0) {
                    popupTimer--;
                }
            } else {
                // popupState returns to 0 once the popup has finished.
                popupState = 0;
            }
        }
        // Game states 1, 6 and 5 each show one message from the text table at the fixed message
        // position.
        if (gameState == 1 || gameState == 6 || gameState == 5) {
            int unusedIndex = 0;
            Object unusedObject = null;
            int textIndex = 0;
            if (gameState == 1) {
                textIndex = 58;
            }
            if (gameState == 6) {
                textIndex = 43;
            }
            if (gameState == 5) {
                textIndex = 60;
            }
            String message = texts[textIndex];
            font.x = Layout.messageX;
            font.y = Layout.messageY;
            font.drawString(message);
        }
    }

    /**
     * Draws the loading screen. Only on tick 0 does it clear to white and draw a red progress bar
     * whose width is loadProgress percent of the screen; at 50 on a 176-pixel screen the bar is 88
     * pixels wide.
     */
    private void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        int imageX = 0;
        int imageY = 0;
        if (tick == 0) {
            imageX = Layout.screenWidth / 2;
            // The centre point is used only on tick 0, where anchor 3 centres the splash on it;
            // later ticks keep 0 and draw the loading image at the top left.
            imageY = Layout.screenHeight / 2;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
            graphics.setColor(16711680);
            graphics.fillRect(0, Layout.loadBarY, Layout.screenWidth * loadProgress / 100, Layout.loadBarHeight);
        }
        // After tick 0, nothing is drawn if loadingImage is null.
        if (tick > 0) {
            if (loadingImage != null) {
                graphics.drawImage(loadingImage, imageX, imageY, 0);
                return;
            }
        } else if (splashImage != null) {
            graphics.drawImage(splashImage, imageX, imageY, 3);
        }
    }

    /**
     * Draws the menu: a solid fill, the menu background and logo, then the menu itself on top.
     */
    private void paintMenu(Graphics graphics) {
        if (splashImage != null) {
            // The splash is released the first time the menu paints, and a collection is requested
            // to reclaim its memory.
            splashImage = null;
            System.gc();
        }
        graphics.setColor(6593484);
        graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
        graphics.drawImage(menuBackground, Layout.menuBgX, Layout.menuBgY, 0);
        graphics.drawImage(menuLogo, Layout.menuLogoX, Layout.menuLogoY, 0);
        menu.paint(graphics);
    }

    /**
     * Draws three result images, each centred horizontally on resultX by anchor 17, with a number
     * below each.
     */
    private void paintResults(Graphics graphics) {
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        graphics.drawImage(resultTopImage, Layout.resultX, Layout.resultTopImageY, 17);
        drawNumber(resultTop, Layout.resultTopNumberX, Layout.resultTopNumberY);
        // The clip is reset before each image so that any clip left by the step before cannot cut
        // it off.
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        graphics.drawImage(resultMiddleImage, Layout.resultX, Layout.resultMiddleImageY, 17);
        drawNumber(resultMiddle, Layout.resultX, Layout.resultMiddleNumberY);
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        graphics.drawImage(resultBottomImage, Layout.resultX, Layout.resultBottomImageY, 17);
        drawNumber(resultBottom, Layout.resultX, Layout.resultBottomNumberY);
    }

    /**
     * Draws a countdown as m:ss from a four-cell digit strip, and in time mode 2 also a time icon.
     * A negative remainder shows as 0:00.
     */
    private void paintTimer(Graphics graphics) {
        if (timerVisible) {
            int remaining;
            if (timeMode == 2) {
                graphics.setClip(Layout.timeIconX, Layout.timeIconY, Layout.timeIconWidth, Layout.timeIconHeight);
                graphics.drawImage(timeIconImage, Layout.timeIconX - Layout.timeIconWidth * (timeIcon - 1), Layout.timeIconY, 0);
                remaining = (int) (180000L - elapsedMillis);
            } else if (timeMode == 1) {
                remaining = (int) (120000L - elapsedMillis);
            } else {
                remaining = (int) (120000L - elapsedMillis);
            }
            int seconds;
            // Example: in mode 1 with 45300 ms elapsed, 74700 ms remain, giving 74 seconds, drawn
            // below as 1:14.
            if ((seconds = remaining / 1000) < 0) {
                seconds = 0;
            }
            // Digits are drawn right to left as m:ss
            graphics.setClip(Layout.timerX, Layout.timerY, Layout.digitWidth, Layout.digitHeight);
            graphics.drawImage(timeDigits, Layout.timerX - seconds % 10 * Layout.digitWidth, Layout.timerY, 0);
            int tens = seconds / 10;
            graphics.setClip(Layout.timerX - Layout.digitWidth, Layout.timerY, Layout.digitWidth, Layout.digitHeight);
            // The clip sits one cell left of timerX, so the visible frame is tens % 6, the tens of
            // seconds between 0 and 5. For 74 seconds, tens is 7 and shows 1.
            graphics.drawImage(timeDigits, Layout.timerX - (tens % 6 + 1) * Layout.digitWidth, Layout.timerY, 0);
            int minutes = tens / 6;
            graphics.setClip(Layout.timerX - (Layout.digitWidth << 1), Layout.timerY, Layout.digitWidth, Layout.digitHeight);
            // Always frame 11 of the strip, the separator between minutes and seconds.
            graphics.drawImage(timeDigits, Layout.timerX - 13 * Layout.digitWidth, Layout.timerY, 0);
            graphics.setClip(Layout.timerX - 3 * Layout.digitWidth, Layout.timerY, Layout.digitWidth, Layout.digitHeight);
            // Shows frame minutes; with tens 7, minutes is 1. Only one minute digit is drawn.
            graphics.drawImage(timeDigits, Layout.timerX - (minutes + 3) * Layout.digitWidth, Layout.timerY, 0);
        }
    }

    /**
     * Moves, paints and animates each live leaf, and frees any slot whose leaf has passed x 150 or
     * y 208.
     */
    private void drawLeaves() {
        for (int index = 0; index < 20; index++) {
            if (leaves[0][index] > 0) {
                if (leaves[1][index] <= 150 && leaves[2][index] <= 208) {
                    // Inside the wind band, a leaf is pushed sideways by the wind and drops 2
                    // pixels more.
                    if (leaves[1][index] > wind[0][0] && leaves[1][index] < wind[0][1]) {
                        leaves[1][index] += wind[0][2];
                        leaves[2][index] += 2;
                    }
                    if (leaves[3][index] >= 0 && leaves[3][index] <= 2 || leaves[3][index] == 9) {
                        leaves[2][index] -= 0;
                    }
                    // The frame chooses the drift: frames 4 to 7 lift the leaf 2 pixels and 11 to
                    // 15 drop it 2; frames 0 to 3 and 15 to 18 push it right 2, and 7 to 11 push
                    // it left 2, with single-pixel steps at frames between.
                    if (leaves[3][index] == 3 || leaves[3][index] == 8) {
                        leaves[2][index]--;
                    }
                    if (leaves[3][index] == 10 || leaves[3][index] >= 16 && leaves[3][index] <= 18) {
                        leaves[2][index]++;
                    }
                    if (leaves[3][index] >= 4 && leaves[3][index] <= 7) {
                        leaves[2][index] -= 2;
                    }
                    if (leaves[3][index] >= 11 && leaves[3][index] <= 15) {
                        leaves[2][index] += 2;
                    }
                    if (leaves[3][index] >= 0 && leaves[3][index] <= 3 || leaves[3][index] >= 15 && leaves[3][index] <= 18) {
                        leaves[1][index] += 2;
                    }
                    if (leaves[3][index] >= 7 && leaves[3][index] <= 11) {
                        leaves[1][index] -= 2;
                    }
                    if (leaves[3][index] == 4 || leaves[3][index] == 14) {
                        leaves[1][index]++;
                    }
                    if (leaves[3][index] == 6 || leaves[3][index] == 12) {
                        leaves[1][index]--;
                    }
                    if (leaves[3][index] == 5 || leaves[3][index] == 13) {
                        leaves[1][index] += 0;
                    }
                    // The leaf is painted at its new position before the frame advances.
                    leafSprite.frame = leaves[3][index];
                    leafSprite.x = leaves[1][index];
                    leafSprite.y = leaves[2][index];
                    leafSprite.paint();
                    // The frame advances on odd ticks only and wraps after 18, giving a 19-frame
                    // cycle.
                    if (tick % 2 == 1) {
                        leaves[3][index]++;
                    }
                    if (leaves[3][index] > 18) {
                        leaves[3][index] = 0;
                    }
                } else {
                    leaves[0][index] = 0;
                }
            }
        }
    }

    /**
     * Animates and paints the creature chosen by creatureType; types 0 and 1 move only vertically,
     * and type 2 also moves horizontally.
     */
    private void drawCreature() {
        if (creatureType == 0) {
            hopperSprite.frame = creatureFrame;
            hopperSprite.y = creatureY;
            hopperSprite.paint();
            // The hopper's frame climbs 0 to 3 without moving, then falls back to 0 while y
            // decreases, every third tick. Going 3 to 2 moves up 4, then 2 pixels per step, so
            // each cycle lifts it 8 pixels.
            if (creatureRising) {
                if (tick % 3 == 0) {
                    creatureFrame--;
                    creatureY -= 2;
                    if (creatureFrame == 2) {
                        creatureY -= 2;
                    }
                    if (creatureFrame <= 0) {
                        creatureRising = false;
                    }
                }
            } else if (tick % 3 == 0) {
                creatureFrame++;
                if (creatureFrame >= 3) {
                    creatureRising = true;
                }
            }
        }
        if (creatureType == 1) {
            growerSprite.frame = creatureFrame;
            growerSprite.y = creatureY;
            growerSprite.paint();
            if (tick % 4 == 0) {
                creatureFrame++;
            }
            // The grower's frame advances every fourth tick and is held at 11: when it reaches 12
            // it drops straight back.
            if (creatureFrame >= 12) {
                creatureFrame--;
            }
        }
        if (creatureType == 2) {
            // The walker moves 3 pixels left on every call.
            creatureX -= 3;
            // Either a random vertical jitter with no frame change, or the next frame with a
            // random dip or rise; frame 3 always advances.
            if (random(3) <= 0 && creatureFrame != 3) {
                if (creatureFrame != 0 && creatureFrame != 3) {
                    creatureY += random(3);
                } else {
                    creatureY += random(6);
                }
            } else {
                creatureFrame++;
                if (creatureFrame > 5) {
                    creatureFrame = 0;
                }
                if (creatureFrame == 0 || creatureFrame == 4 || creatureFrame == 5) {
                    creatureY += random(8);
                }
                if (creatureFrame >= 1 && creatureFrame <= 3) {
                    creatureY -= random(10);
                }
            }
            if (creatureX > wind[0][0] && creatureX < wind[0][1]) {
                creatureX += wind[0][2];
            }
            // Frames run 0 to 5 but the sprite is given 0, 1, 2, 3, 2, 1, so the strip needs only
            // four frames.
            if (creatureFrame > 3) {
                walkerSprite.frame = 6 - creatureFrame;
            } else {
                walkerSprite.frame = creatureFrame;
            }
            walkerSprite.x = creatureX;
            walkerSprite.y = creatureY;
            walkerSprite.paint();
        }
    }

    /**
     * Paints seven birds in a staggered line while flockPos is above -40, moving from the right
     * unless flockReversed.
     */
    private void drawFlock() {
        if (flockPos > -40) {
            // repeating is set only while the flock draws and cleared afterwards.
            birdSprite.repeating = true;
            int direction = 1;
            // Each bird moves the shared sprite's y, so the start y is saved and restored after
            // the loop.
            int savedY = birdSprite.y;
            // Normally the lead bird sits at 140 - flockPos; reversed, it sits at flockPos and the
            // line trails the other way.
            birdSprite.x = 140 - flockPos;
            if (flockReversed) {
                direction = -1;
                birdSprite.x = flockPos;
            }
            for (int bird = 0; bird < 7; bird++) {
                // Birds outside the open flockMinX to flockMaxX range are skipped but still
                // advance the offsets for the birds after them.
                if (birdSprite.x > Layout.flockMinX && birdSprite.x < Layout.flockMaxX) {
                    // Adding the bird index puts each bird at a different wing phase; (tick +
                    // bird) % 12 / 2 gives 0 to 5, and frames 4 and 5 are shown as 2 and 1.
                    birdSprite.frame = (tick + bird) % 12 / 2;
                    if (birdSprite.frame > 3) {
                        birdSprite.frame = 6 - birdSprite.frame;
                    }
                    birdSprite.paint();
                }
                // Even birds step back 10 pixels and up 2 times their index; odd birds step back 2
                // and down 2 times their index, giving a zigzag.
                if (bird % 2 == 0) {
                    birdSprite.x -= 10 * direction;
                    birdSprite.y -= 2 * bird;
                } else {
                    birdSprite.x -= 2 * direction;
                    birdSprite.y += 2 * bird;
                }
            }
            birdSprite.repeating = false;
            birdSprite.y = savedY;
        }
    }

    /**
     * Draws the name-entry screen: menu backdrop, three centred title lines, the name typed so far
     * with its current character underlined, blank slots for the rest, and the two soft-key
     * labels.
     */
    private void paintNameEntry(Graphics graphics) {
        graphics.setColor(6593484);
        graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
        graphics.drawImage(menuBackground, Layout.menuBgX, Layout.menuBgY, 0);
        graphics.drawImage(menuLogo, Layout.menuLogoX, Layout.menuLogoY, 0);
        font.x = Layout.screenWidth >> 1;
        font.y = Layout.nameTitleY;
        Object unusedObject = null;
        for (int line = 0; line < 3; line++) {
            // Title lines come from three text entries in a row, each nameLineGap below the last.
            String title = texts[53 + line];
            font.drawCentered(title);
            font.y += Layout.nameLineGap;
        }
        int penX = Layout.nameX;
        int unusedIndex = 0;
        // Starts at the full name length and drops by one for each character drawn, leaving the
        // count of empty slots.
        int blanks = Layout.nameLength;
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        font.x = penX;
        font.y += Layout.nameLineGap;
        // Characters are drawn up to and including nameCursor; '.' entries take no space and leave
        // a slot free.
        for (int index = 0; index <= nameCursor; index++) {
            if (nameChars[index] != '.') {
                if (index == nameCursor) {
                    // Underline the character being edited
                    graphics.setClip(penX - 11, font.y + Layout.nameLineGap, penX + 20, font.y - Layout.nameLineGap);
                    graphics.setColor(255);
                    // The underline is three one-pixel lines, blue, green and red from top down,
                    // as wide as the character less a pixel on each side.
                    graphics.drawLine(penX + 1, font.y + Layout.nameLineGap, penX + font.charsWidth(nameChars, index, 1) - 1, font.y + Layout.nameLineGap);
                    graphics.setColor(65280);
                    graphics.drawLine(penX + 1, font.y + Layout.nameLineGap + 1, penX + font.charsWidth(nameChars, index, 1) - 1, font.y + Layout.nameLineGap + 1);
                    graphics.setColor(16711680);
                    graphics.drawLine(penX + 1, font.y + Layout.nameLineGap + 2, penX + font.charsWidth(nameChars, index, 1) - 1, font.y + Layout.nameLineGap + 2);
                }
                font.drawChars(nameChars, 0, index + 1);
                // penX advances by each drawn character's width, so the blanks start right after
                // the text.
                penX += font.charsWidth(nameChars, index, 1);
                blanks--;
            }
        }
        // Placeholder underlines for the remaining characters
        for (int index = 0; index < blanks; index++) {
            graphics.setClip(penX + index * 11, font.y + Layout.nameLineGap, penX + index * 11 + 20, font.y - Layout.nameLineGap);
            graphics.setColor(255);
            graphics.drawLine(penX + 1 + index * 11, font.y + Layout.nameLineGap, penX + index * 11 + 9, font.y + Layout.nameLineGap);
            graphics.setColor(65280);
            graphics.drawLine(penX + 1 + index * 11, font.y + Layout.nameLineGap + 1, penX + index * 11 + 9, font.y + Layout.nameLineGap + 1);
            graphics.setColor(16711680);
            graphics.drawLine(penX + 1 + index * 11, font.y + Layout.nameLineGap + 2, penX + index * 11 + 9, font.y + Layout.nameLineGap + 2);
        }
        font.x = Layout.softKeyMargin;
        font.y = Layout.softKeyY;
        String leftKey = texts[56];
        font.drawString(leftKey);
        String rightKey = texts[57];
        // The right label is aligned to the right edge by its measured width, with the same margin
        // as the left label.
        font.x = Layout.screenWidth - font.stringWidth(rightKey) - Layout.softKeyMargin;
        font.y = Layout.softKeyY;
        font.drawString(rightKey);
    }
}
