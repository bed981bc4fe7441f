/*
 * Draws every screen of the game from shared static state on each repaint. render picks what to
 * draw from loadState. When a dialog is up (state 14) it draws the screen in stateUnderDialog
 * first and then the dialog box and bar on top. The play screens 4–7 draw the backdrop, layout
 * acorns, HUD, baskets, blocks, held items and text; state 10 draws an isometric grid; the
 * remaining states hand off to helper methods. Most sprites are horizontal strips: each draw clips
 * to one frame-sized rectangle and shifts the image left by frame index times frame width. render
 * also advances several animation counters (flashCounter, dropTimer and the board flash counts),
 * so the repaint rate sets how fast those animate.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable
{
    /**
     * Read only by the game-over screen, where 0 replaces helpLines[43] with a fixed English
     * title.
     */
    public static int languageIndex;
    /**
     * Low byte of each entry is the x of a "+10" popup in gameState 14; the ten entries run
     * parallel to effectBaseY and effectTimer2.
     */
    public static int[] bonusValues;
    /**
     * Low byte is the popup's base y; the popup is drawn at that y plus its timer, so both
     * coordinates stay within 0–255 before the timer is added.
     */
    public static int[] effectBaseY;
    /**
     * A zero entry hides that popup; a nonzero entry both shows it and pushes it down by its value
     * in pixels.
     */
    public static int[] effectTimer2;
    public static byte[][] levelBytes;
    public static boolean firstRun;
    public static boolean pausedFlag;
    public static int frameTick;
    public static boolean loadingDone;
    public static int[] columnHeights;
    public static int[] rowCounts;
    public static int menuSelection;
    public static int pointTotal;
    public static int highScore;
    /**
     * Picks the empty-slot cell frame: the slot strip is shifted by combo widths, except in
     * gameState 13, which always shows the first frame.
     */
    public static int combo;
    public static int bonusTimer;
    public static int levelTimer;
    /**
     * Height in pixels of the reveal in gameState 16: the next frame is clipped to this many rows,
     * and the layer under it to one row more.
     */
    public static int cursorFlags;
    public static int dropSpeed;
    /**
     * Per-block frame source for the gameState 16 overlay; negative selects frame 30, and values
     * above 6 suppress the overlay for that block.
     */
    public static int[] nextDropRow;
    public static int[][] dropPattern;
    /**
     * When true, render draws nothing but the dialog bar (and only in state 14) and returns at
     * once.
     */
    public static boolean hasMoves;
    /**
     * Indexed grid[row][col]; the state 10 screen maps each cell code (-6 to 7) to a sprite, and
     * -4 cells are drawn in a separate first pass.
     */
    public static int[][] grid;
    public static boolean levelLoaded;
    public static boolean levelStarted;
    /**
     * Horizontal pan for the state 10 screen, added to the backdrop x and to every isometric x
     * coordinate.
     */
    public static int cameraY;
    /**
     * On the state 10 screen this selects between the two message sets in gameStates 4 and 5, and,
     * together with hasNextLevel, whether gameState 2 outlines the cursor.
     */
    public static boolean flipped;
    public static int cursorCol;
    public static int cursorRow;
    public static int targetCol;
    public static int targetRow;
    public static int moveCount;
    public static int moveLimit;
    public static boolean showResult;
    /**
     * One countdown shared by every cell of code 2 or -2: it drops once per such cell drawn and
     * wraps from -1 to 4, and those cells only show while it is below 2, so the blink rate depends
     * on how many of them are on the grid.
     */
    public static int dropTimer;
    public static boolean hasNextLevel;
    public static boolean cursorHidden;
    /**
     * countPlus and countMinus are compared to pick the bar frame: 0 when plus leads, 4 when minus
     * leads, 2 on a tie.
     */
    public static int countPlus;
    public static int countMinus;
    /**
     * Pixels cut from the bottom of the clip for cell codes -6, -5, 5 and 6; bit 1 also shifts
     * codes -6 and 6 by six tile widths to a second frame.
     */
    public static int bounceDelay;
    public static Image holeImage;
    public static Image distantImage;
    public static Image cursorImage;
    public static Image iconImage;
    public static Image backdropImage2;
    /**
     * Two-frame flash timer: values 8 to 5 show the first frame and 4 to 1 the second, each draw
     * subtracts one, and reaching 0 resets it to 8, so each frame lasts four repaints.
     */
    public static int flashCounter;
    public static int introTimer;
    public static int[][] pathPoints;
    public static int[][] pathTargets;
    public static int scrollOffset;
    public static int scrollSpeed;
    public static int scrollTarget;
    public static int shakeTimer;
    public static int shakeOffset;
    public static boolean menuShown;
    /**
     * Bar frame painted inside the dialog box, unless the screen under the dialog is state 7.
     */
    public static int dialogFrame;
    public static int menuScroll;
    public static int menuItemCount;
    public static int[][] highScores;
    public static int keyRepeatDelay;
    public static int keyRepeatTimer;
    public static int inputState;
    public static int pendingAction;
    public static int dialogResult;
    public static int dialogTimer;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean keyFireHeld;
    public static int[] scoreTable;
    public static Image cursorImage2;
    public static short[] soundData;
    public static boolean repaintPending;
    /**
     * Set true at the start of every render and cleared once the dialog box has been drawn.
     */
    public static boolean redrawUnderDialog;
    public static int titleTimer;
    public static int titleFrame;
    /**
     * The screen drawn underneath the dialog while loadState is 14.
     */
    public static int stateUnderDialog;
    /**
     * Acorn strip frame used for the held item when phase is 0.
     */
    public static int markerSetIndex;
    public static int comboTextX;
    public static int comboTextY;
    /**
     * comboLevel is shown as "<n>x" only when above 1; comboTimer2 sets its rise, with y =
     * comboTextY + comboTimer2 - 30, so at 30 the text sits on comboTextY and each unit less lifts
     * it one pixel.
     */
    public static int comboLevel;
    public static int comboTimer2;
    /**
     * Frame index for both the emotion strip and the HUD bar on the play screens.
     */
    public static int animState;
    public static int bonusCountdown;
    /**
     * While positive, the highlight is drawn over block cooldownTarget; bit 1 picks its frame, so
     * 3 and 2 show the first frame and 1 the second.
     */
    public static int bonusD;
    public static int cooldownTarget;
    public static int bonusTarget;
    /**
     * Instance field drawn as a number on the HUD.
     */
    public int anchorIndex;
    /**
     * Vertical pixel offset added to falling blocks in gameState 1 (not endless) and to the held
     * item in gameState 12, where phases 3, 4 and 5 add it twice.
     */
    public static int accumCounter;
    public static int lives;
    public static boolean bonusActive2;
    public static int bonusStage;
    /**
     * Enables the fox sprites for gameStates 9 to 13.
     */
    public static boolean isButtonPressed;
    /**
     * Shows the idle-time info block (helpLines 28 to 31) over the play screen.
     */
    public static boolean isButtonHeld;
    /**
     * Text table read at fixed positions: 28–31 info block, 35–42 result lines, 43 game-over
     * title, 46–47 result headings, 58–63 state 10 messages.
     */
    public static String[] helpLines;
    public static HudPanel dialogOverlay;
    /**
     * Selects the screen render draws; 14 means a dialog is open over stateUnderDialog.
     */
    public static int loadState;
    public static Image cellImage;
    public static Image flashImage;
    public static Image frameImage;
    public static Image gameOverImage;
    public static Image bonusesImage;
    public static Image altSpriteA;
    public static Image altSpriteB;
    public static Image imgFoxyPf;
    public static Image imgFoxy;
    public static Image highLevelImage;
    public static Image imgBasketSide;
    public static Image imgBc;
    public static Image imgEmotion;
    public static Image imgEmotion1;
    public static Graphics graphics;
    /**
     * Column and row of the fox and held item; both are used minus one when converted to board
     * pixels.
     */
    public static int colPos;
    public static int cursorY;
    public static int idleTime;
    /**
     * Animation tick read for many effects: low two bits drive movement steps, low bit alternates
     * frames, and multiples of three step the board flash counts.
     */
    public static int frameCounter;
    /**
     * board[col][row][1] holds a per-cell flash count: odd values swap a settled block to a frame
     * 18 further along, and render lowers it every third frame.
     */
    public static int[][][] board;
    /**
     * Parallel per-block arrays with blockCount entries: column, row, colour (negative for an
     * empty slot) and movement type.
     */
    public static int[] blockCols;
    public static int[] blockRows;
    public static int[] blockColor;
    public static int[] blockMove;
    public static int[] markerCols;
    public static int[] markerRows;
    /**
     * Number of basket markers to draw for each stageIndex; markerCols and markerRows hold their
     * cells.
     */
    public static int[] animSequence;
    public static int blockCount;
    /**
     * Blocks at or past this index are treated as falling: drawn at half their y in gameStates 0
     * and 1 and excluded from the flash effect.
     */
    public static int fallingStart;
    public static int stageIndex;
    public static int phase;
    public static int gameState;
    public static Image imgAcorns;
    public static Image backdrop;
    public static boolean endless;
    /**
     * Appended to the first line of the info and result text blocks.
     */
    public static int bonusAmount2;
    public static int currentLevelIndex;
    public static int dropCount;
    public static int[] blockVariants;
    /**
     * levelLayouts[level][i] gives column (index 0) and row (index 1) of layout acorn i; dropCount
     * entries are drawn and blockVariants[i] picks each one's frame.
     */
    public static int[][][] levelLayouts;
    /**
     * Text is placed by setting penX and penY before drawString; every centred line subtracts half
     * of stringWidth from the centre x.
     */
    public static BitmapFont bitmapFont;
    public static Font fontSmall;
    public static Font bodyFont;
    /**
     * Used by setting frame and then calling paintFrame.
     */
    public static BarPainter barPainter;
    /**
     * Copy of loadState taken at the start of each render; -1 before the first render.
     */
    public int previousScreen = -1;

    /**
     * Paints one frame. After the hasMoves early exit and the dialog substitution, a single switch
     * on the screen state draws it, and the dialog box and bar are added last so they sit on top
     * of everything. Drawing order inside each case is the layering order, and clip rectangles
     * carry over between steps, which is why many draws reset the clip first.
     */
    public final void render(Graphics screen)
    {
        // Set before the checks below, so the state-14 test further down swaps in the underlying
        // screen instead of drawing only the dialog.
        redrawUnderDialog = true;
        // Because previousScreen now equals loadState, every later previousScreen == 14 test means
        // the dialog is open in this very call.
        previousScreen = loadState;

        // With hasMoves set, nothing else in render runs; the screen keeps whatever was drawn
        // before, apart from the dialog bar.
        if (hasMoves)
        {
            Object placeholder = null;
            if (previousScreen == 14)
            {
                // The bar rectangle is drawn 8 px wider than dialogBarWidth and then dialogOverlay
                // paints over it.
                screen.setColor(6725842);
                screen.fillRect(GameConfig.dialogBarX, GameConfig.dialogBarY, GameConfig.dialogBarWidth + 8, GameConfig.dialogBarHeight);
                dialogOverlay.paint(screen);
            }
            return;
        }

        // Stored in the static field before any drawing, so that the calls below that are not
        // passed screen have the current context available.
        graphics = screen;
        int stateToDraw = loadState;

        if (loadState == 14)
        {
            if (redrawUnderDialog)
            {
                // The dialog screen first draws the screen it covers; the box itself is added
                // after the switch.
                stateToDraw = stateUnderDialog;
            }
            else
            {
                screen.setColor(6725842);
                screen.fillRect(GameConfig.dialogBarX, GameConfig.dialogBarY, GameConfig.dialogBarWidth + 8,
                              GameConfig.dialogBarHeight);
                dialogOverlay.paint(screen);
                Object placeholder = null;
                if (previousScreen == 14)
                {
                    screen.setColor(6725842);
                    screen.fillRect(GameConfig.dialogBarX, GameConfig.dialogBarY,
                                  GameConfig.dialogBarWidth + 8, GameConfig.dialogBarHeight);
                    dialogOverlay.paint(screen);
                }
                return;
            }
        }

        switch (stateToDraw)
        {
            case 4:
            case 5:
            case 6:
            case 7:
            {
                // Full-screen clip first, since a narrow clip left from a previous draw would
                // otherwise crop the backdrop.
                screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                screen.drawImage(backdrop, 0, 0, 0);
                // These three updates run from the paint path, once per repaint, after the
                // backdrop and before everything else on the play screen.
                updateScroller();
                updateEnemies();
                updateParticles();

                // Draw acorns of the level layout
                for (int i = dropCount; --i >= 0;)
                {
                    // The layout acorns are shifted 5 px left of the column grid, and their frames
                    // start at index 5, so variant 0 shows frame 5 and variant 2 frame 7. The loop
                    // counts down from dropCount - 1, so a dropCount of 0 draws nothing.
                    int acornX = GameConfig.dropOriginX + GameConfig.columnStep * levelLayouts[currentLevelIndex][i][0] - 5;
                    int acornY = GameConfig.dropOriginY + GameConfig.dropRowStep * levelLayouts[currentLevelIndex][i][1];
                    // The clip limits the strip to one tile; the negative x shift then selects the
                    // frame.
                    screen.setClip(acornX, acornY, GameConfig.tileWidth, GameConfig.tileHeight);
                    screen.drawImage(imgAcorns,
                                   acornX - GameConfig.tileWidth * (blockVariants[i] + 5), acornY, 0);
                }

                renderButtons(screen);
                renderTimer(screen);

                // Draw HUD
                screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // Anchor 17 is HCENTER|TOP, so the frame is centred horizontally on hudX.
                screen.drawImage(frameImage, GameConfig.hudX, GameConfig.hudY, 17);
                drawNumber(anchorIndex, GameConfig.hudX, GameConfig.hudNumberY);

                // The bar frame follows animState, the same index that drives the emotion strip.
                barPainter.frame = animState;
                barPainter.paintFrame();

                // Draw game elements
                int markerCount = animSequence[stageIndex];
                screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                while (--markerCount >= 0)
                {
                    // Baskets use the same column - 2 origin as blocks plus a one-pixel inset and
                    // the shift offsets, so they line up with the block cells; the loop counts
                    // down, so a count of 0 draws none.
                    screen.drawImage(imgBasketSide,
                                   GameConfig.boardX + GameConfig.columnStep * (markerCols[markerCount] - 2) + 1 + GameConfig.shiftX,
                                   GameConfig.boardY + GameConfig.tileHeight * markerRows[markerCount] + 1 + GameConfig.shiftY,
                                   0);
                }

                // States 5 and 6 replace the play details with a centred result text block.
                if (loadState == 5 || loadState == 6)
                {
                    int lineHeight = bitmapFont.lineHeight;
                    String levelTitle = "";
                    int infoStartIdx = 0;
                    int infoLineCount = 0;
                    boolean useIndivWidth = false;

                    switch (loadState)
                    {
                        case 5:
                            boolean hasAllBonuses = !(!HudPanel.unlocked[2] && !HudPanel.unlocked[4] && lives < 4)
                                && (HudPanel.unlocked[2] && HudPanel.unlocked[4] || lives >= 2);

                            if (hasAllBonuses)
                            {
                                levelTitle = helpLines[46];
                                useIndivWidth = true;
                                infoStartIdx = 37;
                                infoLineCount = 3;
                            }
                            else
                            {
                                levelTitle = helpLines[46];
                                useIndivWidth = true;
                                infoStartIdx = 35;
                                infoLineCount = 2;
                            }
                            break;
                        case 6:
                            levelTitle = helpLines[47];
                            useIndivWidth = true;
                            infoStartIdx = 40;
                            infoLineCount = 2;
                            break;
                    }

                    if (useIndivWidth)
                    {
                        int startY = GameConfig.textTopY;
                        if (loadState == 5 || loadState == 6)
                        {
                            // In states 5 and 6 the block starts at textTopAltY instead of
                            // textTopY.
                            startY = GameConfig.textTopAltY;
                        }

                        // Each string is drawn twice in two colours, the second one pixel right
                        // and down, giving an outlined look; anchor 17 centres it on textCenterX.
                        screen.setFont(fontSmall);
                        screen.setColor(16768768);
                        screen.drawString(levelTitle, GameConfig.textCenterX, startY, 17);
                        screen.setColor(16715776);
                        screen.drawString(levelTitle, GameConfig.textCenterX + 1, startY + 1, 17);

                        // Leaves one and a half line heights under the heading; with a line height
                        // of 10 this adds 15.
                        startY += (3 * lineHeight) >> 1;

                        int line = 0;
                        // A do-while draws at least one line, so infoLineCount must be 1 or more;
                        // it reads helpLines[infoStartIdx] through helpLines[infoStartIdx +
                        // infoLineCount - 1].
                        do
                        {
                            String lineText = helpLines[infoStartIdx + line];
                            screen.setColor(16768768);
                            screen.drawString(lineText, GameConfig.textCenterX, startY, 17);
                            screen.setColor(16715776);
                            screen.drawString(lineText, GameConfig.textCenterX + 1, startY + 1, 17);
                            startY += lineHeight;
                        }
                        while (++line < infoLineCount);
                    }
                    else
                    {
                        // Centring with the bitmap font: penX is the centre minus half the width,
                        // so a 41 px string starts 20 px left of centre.
                        bitmapFont.penX = GameConfig.textCenterX - (bitmapFont.stringWidth(levelTitle) >> 1);
                        bitmapFont.penY = GameConfig.textTopY;
                        bitmapFont.drawString(levelTitle);
                        bitmapFont.penY += (3 * lineHeight) >> 1;

                        int line = 0;
                        do
                        {
                            String lineText = helpLines[infoStartIdx + line];
                            if (line == 0)
                            {
                                // Only the first line gets the bonusAmount2 value appended.
                                lineText = lineText.concat(String.valueOf(bonusAmount2));
                            }
                            bitmapFont.penX = GameConfig.textCenterX - (bitmapFont.stringWidth(lineText) >> 1);
                            bitmapFont.drawString(lineText);
                            bitmapFont.penY += lineHeight;
                        }
                        while (++line < infoLineCount);
                    }
                }
                else
                {
                    int elemX;
                    int elemY;

                    // Bonus emotion display
                    if (bonusCountdown > 0 && (!bonusActive2 || bonusStage != 2))
                    {
                        screen.setClip(GameConfig.emotionX, GameConfig.emotionY, GameConfig.emotionWidth, GameConfig.emotionHeight);
                        // The emotion strip frame is animState; the second image is a fixed
                        // overlay at its own position.
                        screen.drawImage(imgEmotion, GameConfig.emotionX - GameConfig.emotionWidth * animState, GameConfig.emotionY, 0);
                        screen.drawImage(imgEmotion1, GameConfig.emotionOverlayX, GameConfig.emotionOverlayY, 0);
                    }

                    // -1 marks "no flash"; only phase 5 sets these, and the flash at the end draws
                    // only when elemY is 0 or more.
                    elemX = -1;
                    elemY = -1;

                    if (gameState == 9 || gameState == 10 || gameState == 11 ||
                        gameState == 12 || gameState == 13)
                    {
                        // Both the fox and the held item are placed relative to colPos - 1 and
                        // cursorY - 1; foxOffsetX pulls baseX left.
                        int baseX = GameConfig.boardX + GameConfig.columnStep * (colPos - 1) - GameConfig.foxOffsetX;
                        int baseY = GameConfig.boardY + GameConfig.tileHeight * (cursorY - 1);

                        if (isButtonPressed)
                        {
                            screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            int animFrame = frameCounter;

                            if (gameState == 10)
                            {
                                // gameState 10 plays the same animation backwards over ticks 0 to
                                // 11: tick 2 becomes 9, showing the mid pose plus the high image.
                                animFrame = 11 - animFrame;
                            }

                            // Ticks below 3 show the low pose, 3 to 5 the mid pose, and 6 or more
                            // the mid pose with the high image added.
                            if (animFrame < 3)
                            {
                                screen.drawImage(imgFoxyPf, baseX + GameConfig.foxLowX, GameConfig.foxLowY, 0);
                            }
                            else
                            {
                                screen.drawImage(imgFoxy, baseX + GameConfig.foxMidX, GameConfig.foxMidY, 0);
                                if (animFrame >= 6)
                                {
                                    screen.drawImage(highLevelImage,
                                                   baseX + GameConfig.foxHighX,
                                                   GameConfig.foxHighY, 0);
                                }
                            }
                        }

                        // Only gameStates 12 and 13 draw the held item; 9, 10 and 11 show the fox
                        // alone.
                        if (gameState != 9 && gameState != 10 && gameState != 11)
                        {
                            int drawY;
                            if (gameState == 12)
                            {
                                drawY = baseY + accumCounter;
                                if (phase == 4 || phase == 5 || phase == 3)
                                {
                                    drawY += accumCounter;
                                }
                            }
                            else
                            {
                                // In gameState 13 the item steps down shiftY each tick, cycling
                                // through offsets 0 to 3.
                                drawY = baseY + GameConfig.shiftY * (frameCounter & 3);
                            }

                            // Draw based on phase
                            switch (phase)
                            {
                                case 0:
                                    // The acorn is inset 2 px in both directions from the item
                                    // origin and uses markerSetIndex as its frame.
                                    screen.setClip(baseX + 2, drawY + 2, GameConfig.tileWidth, GameConfig.tileHeight);
                                    screen.drawImage(imgAcorns,
                                                   baseX + 2 - GameConfig.tileWidth * markerSetIndex,
                                                   drawY + 2, 0);
                                    break;
                                case 4:
                                    screen.setClip(baseX, drawY, GameConfig.bonusWidth, GameConfig.bonusHeight);
                                    // Phase 4 always shows bonus frame 6.
                                    screen.drawImage(bonusesImage,
                                                   baseX - GameConfig.bonusWidth * 6, drawY, 0);
                                    break;
                                case 5:
                                    // Flash is drawn later at this spot
                                    elemX = baseX + 2;
                                    elemY = drawY - 3;
                                    break;
                                // Two frames per phase alternating on the low bit of frameCounter:
                                // the shift binds looser than the minus, so phase 1 gives frames
                                // 0/1, phase 2 frames 2/3, and phase 3 frames 4/5.
                                default:
                                    screen.setClip(baseX, drawY, GameConfig.bonusWidth, GameConfig.bonusHeight);
                                    screen.drawImage(bonusesImage,
                                                   baseX - GameConfig.bonusWidth * ((phase - 1 << 1) + (frameCounter & 1)),
                                                   drawY, 0);
                                    break;
                            }
                        }
                    }

                    // Render game blocks
                    int blockIdx = 0;
                    // The guard also covers the empty-slot pass below, whose do-while would
                    // otherwise touch index 0 with no blocks.
                    if (blockCount > 0)
                    {
                        do
                        {
                            int moveType = blockMove[blockIdx];
                            int blockX = GameConfig.boardX + GameConfig.columnStep * (blockCols[blockIdx] - 2);
                            int blockY = GameConfig.boardY + GameConfig.tileHeight * blockRows[blockIdx];
                            // offsetX picks which group of six frames (a pose) a coloured block
                            // uses; 1 is the resting pose.
                            int offsetX = 1;

                            if (blockIdx >= fallingStart && gameState < 2)
                            {
                                offsetX = 1;
                                // Halves the whole screen y, board origin included, so falling
                                // blocks show in the upper half of the board area.
                                blockY >>= 1;
                                if (gameState == 1 && !endless)
                                {
                                    blockY += accumCounter;
                                }
                            }

                            // In gameState 2 blocks with a movement type animate over animTick 0
                            // to 3.
                            if (gameState == 2 && moveType > 0)
                            {
                                int animTick = frameCounter & 3;
                                // Types 3 and 4 do not step down; all other types move shiftY per
                                // tick.
                                if (moveType != 3 && moveType != 4)
                                {
                                    blockY += GameConfig.shiftY * animTick;
                                }

                                if (moveType < 5)
                                {
                                    int moveOffset = animTick;
                                    // Odd types move left: the step is negated.
                                    if ((moveType & 1) != 0)
                                    {
                                        moveOffset = -moveOffset;
                                    }

                                    // Types 1 and 2 take their pose from the step masked to 0–3,
                                    // plus one; negative steps wrap, so -1 gives 3 + 1 = 4. Types
                                    // 3 and 4 halve the step instead, truncating toward zero, so
                                    // -3 becomes -1.
                                    if (moveType < 3)
                                    {
                                        offsetX = (moveOffset & 3) + 1;
                                    }
                                    else
                                    {
                                        moveOffset /= 2;
                                    }

                                    // Types 3 and 4 keep the default pose 1 here and swap it for
                                    // pose 0.
                                    if (moveType == 3 || moveType == 4)
                                    {
                                        if (offsetX == 1)
                                        {
                                            offsetX = 0;
                                        }
                                    }
                                    else if ((moveType & 1) == 0)
                                    {
                                        if (offsetX == 4)
                                        {
                                            offsetX = 5;
                                        }
                                        else if (offsetX == 1)
                                        {
                                            offsetX = 1;
                                        }
                                        else if (offsetX == 2)
                                        {
                                            offsetX = 0;
                                        }
                                        else if (offsetX == 3)
                                        {
                                            offsetX = 3;
                                        }
                                    }
                                    else if (offsetX == 4)
                                    {
                                        offsetX = 5;
                                    }
                                    else if (offsetX == 1)
                                    {
                                        offsetX = 4;
                                    }
                                    else if (offsetX == 2)
                                    {
                                        offsetX = 0;
                                    }
                                    else if (offsetX == 3)
                                    {
                                        offsetX = 2;
                                    }

                                    // The horizontal move uses the possibly negated and halved
                                    // step.
                                    blockX += GameConfig.shiftX * moveOffset;
                                }
                            }

                            screen.setClip(blockX, blockY, GameConfig.tileWidth, GameConfig.tileHeight);

                            int colorToDraw = 0;
                            Image imageToUse = imgAcorns;

                            // Negative colours are empty slots; they draw nothing here and are
                            // drawn in the pass after this loop.
                            if (blockColor[blockIdx] >= 0)
                            {
                                // Frame = 6 × pose + colour - 1, so colours 1–6 pick a column
                                // within the pose's group; colour 3 in pose 0 is frame 2, in pose
                                // 5 frame 32.
                                colorToDraw = 6 * offsetX + blockColor[blockIdx] - 1;
                                // Colours above 6 use the alternate strips at frame 0, with colour
                                // 13 taking altSpriteB.
                                if (blockColor[blockIdx] > 6)
                                {
                                    imageToUse = altSpriteA;
                                    if (blockColor[blockIdx] == 13)
                                    {
                                        imageToUse = altSpriteB;
                                    }
                                    colorToDraw = 0;
                                }

                                // Settled blocks in pose 1 (frames 6–11) with a positive board
                                // count flash: odd counts add 18, and the count drops every third
                                // tick, so a count of 3 alternates flashed, normal, flashed and
                                // then stops at 0.
                                if (blockIdx < fallingStart && colorToDraw > 5 &&
                                    colorToDraw < 12 && board[blockCols[blockIdx]][blockRows[blockIdx]][1] > 0)
                                {
                                    colorToDraw += (board[blockCols[blockIdx]][blockRows[blockIdx]][1] & 1) * 18;
                                    if (frameCounter % 3 == 0)
                                    {
                                        board[blockCols[blockIdx]][blockRows[blockIdx]][1] =
                                            board[blockCols[blockIdx]][blockRows[blockIdx]][1] - 1;
                                    }
                                }
                                screen.drawImage(imageToUse, blockX - GameConfig.tileWidth * colorToDraw, blockY, 0);
                            }

                            // In gameState 16 the under layer (frame 11, or 29 when the cell's
                            // count is odd) is clipped one row taller than the next frame, so as
                            // cursorFlags grows the new frame reveals from the top with a
                            // one-pixel edge of the old one below it.
                            if (gameState == 16)
                            {
                                int nextColor = 0;
                                int nextFrame = 30;

                                if (nextDropRow[blockIdx] >= 0)
                                {
                                    // The next frame follows the same formula as the main colour,
                                    // using the current pose.
                                    nextFrame = 6 * offsetX + nextDropRow[blockIdx] - 1;
                                    if (nextDropRow[blockIdx] > 6)
                                    {
                                        nextColor = 1;
                                    }
                                }

                                if (nextColor == 0)
                                {
                                    screen.setClip(blockX, blockY, GameConfig.tileWidth, cursorFlags + 1);
                                    screen.drawImage(imageToUse,
                                                   blockX - GameConfig.tileWidth * (11 +
                                                   (board[blockCols[blockIdx]][blockRows[blockIdx]][1] & 1) * 18),
                                                   blockY, 0);
                                    screen.setClip(blockX, blockY, GameConfig.tileWidth, cursorFlags);
                                    screen.drawImage(imageToUse, blockX - GameConfig.tileWidth * nextFrame, blockY, 0);
                                }
                            }

                            blockIdx++;
                        }
                        while (blockIdx < blockCount);

                        // Draw empty slots
                        int emptyIdx = 0;
                        // Second pass so empty slots, which overhang their tile by 5 px up and
                        // left, are drawn over the neighbouring blocks.
                        do
                        {
                            if (blockColor[emptyIdx] < 0)
                            {
                                int slotX = GameConfig.boardX + GameConfig.columnStep * (blockCols[emptyIdx] - 2) - 5;
                                int slotY = GameConfig.boardY + GameConfig.tileHeight * blockRows[emptyIdx] - 5;
                                screen.setClip(slotX, slotY, GameConfig.slotWidth, GameConfig.slotHeight);

                                int frameToShow = 35;
                                if (gameState != 13)
                                {
                                    // Subtracting 35 again cancels out, so the strip shift is just
                                    // combo slot widths, or none in gameState 13.
                                    frameToShow = 35 + combo;
                                }
                                screen.drawImage(cellImage,
                                               slotX - GameConfig.slotWidth * (frameToShow - 35), slotY, 0);
                            }
                            emptyIdx++;
                        }
                        while (emptyIdx < blockCount);
                    }

                    // Draw special effect
                    if (bonusD > 0)
                    {
                        // The highlight is anchored to block cooldownTarget's tile using the same
                        // column - 2 origin as the blocks.
                        int highlightX = GameConfig.columnStep * (blockCols[cooldownTarget] - 2) + GameConfig.boardX;
                        int highlightY = GameConfig.tileHeight * blockRows[cooldownTarget] + GameConfig.boardY;

                        screen.setClip(highlightX, highlightY, GameConfig.highlightWidth, GameConfig.highlightHeight);
                        if ((bonusD & 2) == 0)
                        {
                            // Shifting left one highlight width shows the strip's second frame
                            // inside the same clip.
                            highlightX = highlightX - GameConfig.highlightWidth;
                        }
                        screen.drawImage(cursorImage2, highlightX, highlightY, 0);
                    }

                    // Draw combo text
                    if (comboTimer2 > 0 && comboLevel > 1)
                    {
                        screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        int comboY = comboTextY + comboTimer2 - 30;
                        // For example a comboLevel of 3 shows "3x".
                        String comboStr = String.valueOf(comboLevel).concat("x");
                        screen.setFont(bodyFont);
                        screen.setColor(16776960);
                        screen.drawString(comboStr, comboTextX, comboY, 17);
                        screen.setColor(16711680);
                        screen.drawString(comboStr, comboTextX + 1, comboY + 1, 17);
                    }

                    if (gameState == 14)
                    {
                        screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        screen.setFont(bodyFont);
                        // Counts down from index 9 to 0, drawing every popup whose timer is
                        // nonzero.
                        int effectIdx = 10;
                        String effectStr = "+10";

                        while (--effectIdx >= 0)
                        {
                            int timer = effectTimer2[effectIdx];
                            if (effectTimer2[effectIdx] != 0)
                            {
                                int effectX = bonusValues[effectIdx] & 0xFF;
                                int effectY = (effectBaseY[effectIdx] & 0xFF) + timer;

                                screen.setColor(16776960);
                                screen.drawString(effectStr, effectX, effectY, 17);
                                screen.setColor(16711680);
                                screen.drawString(effectStr, effectX + 1, effectY + 1, 17);
                            }
                        }
                    }

                    if (elemY >= 0)
                    {
                        screen.setClip(elemX, elemY, GameConfig.flashWidth, GameConfig.flashHeight);

                        // The clip is one flash wide, so x = elemX shows the first frame and elemX
                        // - flashWidth the second.
                        if (flashCounter > 4)
                        {
                            screen.drawImage(flashImage, elemX, elemY, 0);
                            flashCounter--;
                        }
                        else
                        {
                            screen.drawImage(flashImage, elemX - GameConfig.flashWidth, elemY, 0);
                            flashCounter--;
                        }

                        if (flashCounter <= 0)
                        {
                            // A counter that starts at 0 or below shows the second frame once and
                            // then restarts the 8-step cycle.
                            flashCounter = 8;
                        }
                    }

                    // Draw pause/info text
                    if (isButtonHeld)
                    {
                        int infoLineIdx = 0;
                        // The first line pairs helpLines[28] with idleTime; three more lines (29
                        // to 31) follow, the first of them with bonusAmount2 appended.
                        String timeStr = helpLines[28].concat(String.valueOf(idleTime));
                        int lineHeightVal = bitmapFont.lineHeight;

                        bitmapFont.penX = GameConfig.textCenterX - (bitmapFont.stringWidth(timeStr) >> 1);
                        bitmapFont.penY = GameConfig.textTopY;
                        bitmapFont.drawString(timeStr);

                        bitmapFont.penY += (3 * lineHeightVal) >> 1;
                        int lineNum = 0;

                        do
                        {
                            String lineText = helpLines[29 + lineNum];
                            if (lineNum == 0)
                            {
                                lineText = lineText.concat(String.valueOf(bonusAmount2));
                            }
                            bitmapFont.penX = GameConfig.textCenterX - (bitmapFont.stringWidth(lineText) >> 1);
                            bitmapFont.drawString(lineText);
                            bitmapFont.penY += lineHeightVal;
                        }
                        while (++lineNum < 3);
                    }
                }
                break;
            }

            // Isometric board screen: cell (col, row) maps to x = isoOriginX + cameraY + (col -
            // row) × isoTileSize and y = isoOriginY + (col + row) × isoTileSize / 2, so cell (2,
            // 0) sits two tile sizes right of and one tile size below the origin.
            case 10:
            {
                screen.setFont(bodyFont);
                // The backdrop starts 42 px left of the screen and pans with cameraY.
                screen.drawImage(backdropImage2, -42 + cameraY, 0, 0);

                // Draw counters (plus and minus)
                screen.setColor(0, 127, 0);
                // Plus and minus counters take their colours from explicit RGB components.
                drawDigits(countPlus, GameConfig.plusCountX, GameConfig.plusCountY);

                screen.setColor(127, 0, 127);
                int minusOffset = 0;
                // Two-digit minus counts move 7 px left so the number grows leftward; counts of
                // 100 or more get the same single shift.
                if (countMinus >= 10)
                {
                    minusOffset += 7;
                }
                drawDigits(countMinus, GameConfig.minusCountX - minusOffset, GameConfig.minusCountY);

                screen.setClip(GameConfig.plusIconX, GameConfig.plusIconY, GameConfig.tileWidth, GameConfig.tileHeight);
                // The GameConfig frame offsets, added to the icon x, pick the plus and minus
                // frames from the acorn strip.
                screen.drawImage(imgAcorns, GameConfig.plusFrameOffset + GameConfig.plusIconX, GameConfig.plusIconY, 0);
                screen.setClip(GameConfig.minusIconX, GameConfig.minusIconY, GameConfig.tileWidth, GameConfig.tileHeight);
                screen.drawImage(imgAcorns, GameConfig.minusFrameOffset + GameConfig.minusIconX, GameConfig.minusIconY, 0);

                // Draw board tiles
                screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                // Holes (-4) are drawn in their own first pass so that the cursor and every other
                // cell type draw over them.
                for (int col = 0; col < GameConfig.gridColumns; col++)
                {
                    for (int row = 0; row < GameConfig.gridRows; row++)
                    {
                        if (grid[row][col] == -4)
                        {
                            screen.drawImage(holeImage,
                                           (col - row) * GameConfig.isoTileSize + GameConfig.isoOriginX + cameraY - 6,
                                           GameConfig.isoOriginY + (col + row) * GameConfig.isoTileSize / 2 + 4, 0);
                        }
                    }
                }

                // The cursor is drawn before the cell pass, so cells drawn later can cover it;
                // codes -1 and 1 redraw it on their own cell to keep it visible.
                if (!cursorHidden)
                {
                    screen.setColor(0, 0, 200);
                    screen.setClip(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 6,
                                 GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                 GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);

                    screen.drawImage(cursorImage,
                                   GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 6,
                                   GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4, 0);
                }

                // Second pass over all cells, columns outer and rows inner; negative codes use the
                // minus frame and positive codes the plus frame, matching the two counters.
                for (int col = 0; col < GameConfig.gridColumns; col++)
                {
                    for (int row = 0; row < GameConfig.gridRows; row++)
                    {
                        int x = col - row;
                        int y = col + row;

                        switch (grid[row][col])
                        {
                            case -6:
                            {
                                // Bit 1 of bounceDelay moves both layers six tile widths along the
                                // strip, so delays of 2 and 3 show the alternate frame and 0 and 1
                                // the normal one.
                                int shift = GameConfig.tileWidth * 6 * (bounceDelay >> 1 & 1);
                                int topOffset = GameConfig.plusFrameOffset - shift;
                                int bottomOffset = GameConfig.plusFrameOffset - shift;
                                screen.setClip(GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + topOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                // The second layer is the same frame clipped bounceDelay pixels
                                // shorter, drawn over the full-height one.
                                screen.setClip(GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight - bounceDelay);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + bottomOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;
                            }

                            case -5:
                                // The minus icon with its bottom cut by bounceDelay pixels.
                                screen.setClip(GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight - bounceDelay);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + GameConfig.minusFrameOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;

                            case -3:
                                screen.setClip(GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + GameConfig.minusFrameOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;

                            case -2:
                                // Shown only while the shared dropTimer is 0 or 1, and the clip
                                // here is tileWidth square without the -1 offset.
                                if (dropTimer < 2)
                                {
                                    screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY,
                                                 GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2,
                                                 GameConfig.tileWidth, GameConfig.tileWidth);
                                    screen.drawImage(imgAcorns,
                                                   GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + GameConfig.minusFrameOffset - 1,
                                                   GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                }
                                // Every blinking cell lowers the shared timer, so two such cells
                                // in a row see different values in the same repaint.
                                dropTimer--;
                                if (dropTimer < 0)
                                {
                                    dropTimer = 4;
                                }
                                break;

                            case -1:
                                screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY - 6,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4,
                                             GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);
                                screen.drawImage(iconImage,
                                               GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY - 6,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4, 0);

                                // The cursor is redrawn over this cell when it sits on it, since
                                // the cell image would otherwise cover the earlier cursor draw.
                                if (cursorCol == col && cursorRow == row)
                                {
                                    screen.setClip(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 6,
                                                 GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                                 GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);
                                    screen.drawImage(cursorImage,
                                                   GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 6,
                                                   GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4, 0);
                                }
                                break;

                            case 1:
                                screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY - 6,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4,
                                             GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);
                                screen.drawImage(distantImage,
                                               GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY - 6,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4, 0);

                                if (cursorCol == col && cursorRow == row)
                                {
                                    screen.setClip(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 6,
                                                 GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                                 GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);
                                    screen.drawImage(cursorImage,
                                                   GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 6,
                                                   GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4, 0);
                                }
                                break;

                            case 2:
                                if (dropTimer < 2)
                                {
                                    screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY,
                                                 GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2,
                                                 GameConfig.tileWidth, GameConfig.tileWidth);
                                    screen.drawImage(imgAcorns,
                                                   GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + GameConfig.plusFrameOffset - 1,
                                                   GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                }
                                dropTimer--;
                                if (dropTimer < 0)
                                {
                                    dropTimer = 4;
                                }
                                break;

                            case 3:
                                screen.setClip(GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + GameConfig.plusFrameOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;

                            case 4:
                                // This clip is one pixel narrower and shorter than the cursor clip
                                // used for codes -1 and 1.
                                screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY - 6,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4,
                                             GameConfig.isoTileSize * 2, GameConfig.isoTileSize);
                                screen.drawImage(cursorImage,
                                               GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY - 6,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4, 0);
                                break;

                            case 5:
                                screen.setClip(GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight - bounceDelay);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + GameConfig.plusFrameOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;

                            case 6:
                            {
                                int shift = GameConfig.tileWidth * 6 * (bounceDelay >> 1 & 1);
                                int topOffset = GameConfig.plusFrameOffset - shift;
                                int bottomOffset = GameConfig.plusFrameOffset - shift;
                                screen.setClip(GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + bottomOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                screen.setClip(GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight - bounceDelay);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + cameraY + x * GameConfig.isoTileSize + topOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;
                            }

                            case 7:
                                // Code 7 draws the cursor image at the raw cell origin, without
                                // the -6/+4 offsets, clipped to one tile size square.
                                screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2,
                                             GameConfig.isoTileSize, GameConfig.isoTileSize);
                                screen.drawImage(cursorImage,
                                               GameConfig.isoOriginX + x * GameConfig.isoTileSize + cameraY,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2, 0);
                                break;

                            default:
                                break;
                        }
                    }
                }

                // Draw state-specific elements
                switch (gameState)
                {
                    // States of the isometric screen add their own elements on top of the grid.
                    case 0:
                        screen.setFont(bodyFont);
                        break;

                    case 1:
                        // Same bar-frame choice as the counters: 0 when plus leads, 4 when minus
                        // leads, 2 on a tie.
                        barPainter.frame = 2;
                        if (countMinus > countPlus)
                        {
                            barPainter.frame = 4;
                        }
                        if (countMinus < countPlus)
                        {
                            barPainter.frame = 0;
                        }
                        barPainter.paintFrame();

                        screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        if (!cursorHidden)
                        {
                            screen.setColor(0, 0, 255);
                            screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            // The cursor outline is a diamond: left vertex at x - 7, right vertex
                            // 2 × isoTileSize further, top and bottom half a tile size up and
                            // down; four lines link them.
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 + GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 - GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 - GameConfig.isoTileSize / 2,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 + GameConfig.isoTileSize / 2);

                            // The same diamond again one pixel lower in the second colour, so the
                            // outline shows as two stacked colours.
                            screen.setColor(0, 255, 0);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 + GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 - GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 - GameConfig.isoTileSize / 2,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 + GameConfig.isoTileSize / 2);
                        }
                        break;

                    case 2:
                        // The fox image is centred in an 80 px wide clip that starts at y -11, so
                        // its top 11 rows fall above the screen.
                        screen.setClip((GameConfig.screenWidth >> 1) - 40, -11, 80, 51);
                        screen.drawImage(imgFoxy, (GameConfig.screenWidth >> 1) - 40, -11, 0);

                        // The outline shows only when flipped is set and there is no next level.
                        if (flipped && !hasNextLevel)
                        {
                            screen.setColor(0, 0, 255);
                            screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 + GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 - GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 - GameConfig.isoTileSize / 2,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 + GameConfig.isoTileSize / 2);

                            screen.setColor(0, 255, 0);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 + GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 - GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 - GameConfig.isoTileSize / 2,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + cameraY - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 + GameConfig.isoTileSize / 2);
                        }
                        break;

                    case 3:
                        // States 3 and 7 show the result bar when showResult is set, and the fox
                        // otherwise.
                        if (showResult)
                        {
                            barPainter.frame = 2;
                            if (countMinus > countPlus)
                            {
                                barPainter.frame = 4;
                            }
                            if (countMinus < countPlus)
                            {
                                barPainter.frame = 0;
                            }
                            barPainter.paintFrame();
                        }
                        else
                        {
                            screen.setClip((GameConfig.screenWidth >> 1) - 40, -11, 80, 51);
                            screen.drawImage(imgFoxy, (GameConfig.screenWidth >> 1) - 40, -11, 0);
                        }
                        break;

                    case 4:
                    {
                        if (flipped)
                        {
                            // Split the message at its last space into two lines
                            String descStr = helpLines[61].substring(0, helpLines[61].lastIndexOf(32));

                            // helpLines[61] must contain a space: lastIndexOf returns -1 otherwise
                            // and substring(0, -1) throws. The first half ends one line height
                            // above the centre and the second half starts one pixel below it.
                            bitmapFont.penX = (GameConfig.screenWidth >> 1) - (bitmapFont.stringWidth(descStr) >> 1);
                            bitmapFont.penY = (GameConfig.screenHeight >> 1) - bitmapFont.lineHeight;
                            bitmapFont.drawString(descStr);

                            descStr = helpLines[61].substring(helpLines[61].lastIndexOf(32) + 1);
                            bitmapFont.penX = (GameConfig.screenWidth >> 1) - (bitmapFont.stringWidth(descStr) >> 1);
                            bitmapFont.penY = (GameConfig.screenHeight >> 1) + 1;
                            bitmapFont.drawString(descStr);
                        }
                        else
                        {
                            String titleStr = helpLines[59];

                            bitmapFont.penX = (GameConfig.screenWidth >> 1) - (bitmapFont.stringWidth(titleStr) >> 1);
                            // The two lines sit messageGap above and below the vertical centre.
                            bitmapFont.penY = (GameConfig.screenHeight >> 1) - GameConfig.messageGap;
                            bitmapFont.drawString(titleStr);

                            titleStr = helpLines[60];

                            bitmapFont.penX = (GameConfig.screenWidth >> 1) - (bitmapFont.stringWidth(titleStr) >> 1);
                            bitmapFont.penY = (GameConfig.screenHeight >> 1) + GameConfig.messageGap;
                            bitmapFont.drawString(titleStr);
                        }
                        break;
                    }

                    case 5:
                    {
                        String titleStr;
                        if (flipped)
                        {
                            // flipped picks message 62 over 58, drawn starting at the vertical
                            // centre.
                            titleStr = helpLines[62];
                            bitmapFont.penX = (GameConfig.screenWidth >> 1) - (bitmapFont.stringWidth(titleStr) >> 1);
                            bitmapFont.penY = GameConfig.screenHeight >> 1;
                            bitmapFont.drawString(titleStr);
                        }
                        else
                        {
                            titleStr = helpLines[58];
                            bitmapFont.penX = (GameConfig.screenWidth >> 1) - (bitmapFont.stringWidth(titleStr) >> 1);
                            bitmapFont.penY = GameConfig.screenHeight >> 1;
                            bitmapFont.drawString(titleStr);
                        }
                        break;
                    }

                    case 6:
                    {
                        String titleStr = helpLines[63];
                        bitmapFont.penX = (GameConfig.screenWidth >> 1) - (bitmapFont.stringWidth(titleStr) >> 1);
                        bitmapFont.penY = GameConfig.screenHeight >> 1;
                        bitmapFont.drawString(titleStr);
                        break;
                    }

                    case 7:
                        if (showResult)
                        {
                            barPainter.frame = 2;
                            if (countMinus > countPlus)
                            {
                                barPainter.frame = 4;
                            }
                            if (countMinus < countPlus)
                            {
                                barPainter.frame = 0;
                            }
                            barPainter.paintFrame();
                        }
                        else
                        {
                            screen.setClip((GameConfig.screenWidth >> 1) - 40, -11, 80, 51);
                            screen.drawImage(imgFoxy, (GameConfig.screenWidth >> 1) - 40, -11, 0);
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            case 11:
                renderBoard(screen);
                break;

            case 12:
            {
                // The game-over image is loaded on first use and cached in the field; a failed
                // load leaves the field null, so the next repaint tries again.
                Image image = gameOverImage;
                Graphics target = screen;
                if (gameOverImage == null)
                {
                    try
                    {
                        gameOverImage = Image.createImage("/gameover.png");
                    }
                    catch (IOException e)
                    {
                        // the image stays unset
                    }
                    image = gameOverImage;
                }
                target.drawImage(image, 0, 0, 0);
                Object placeholder = null;
                String title = helpLines[43];
                // Language 0 uses a fixed title instead of helpLines[43].
                if (languageIndex == 0)
                {
                    title = "The Sky Is Falling!";
                }
                screen.setFont(fontSmall);
                screen.setColor(0);
                // Centred with the system font's width; anchor 20 is TOP|LEFT, and the title is
                // drawn twice with a one-pixel offset for an outline.
                int titleX = (GameConfig.screenWidth >> 1) - (fontSmall.stringWidth(title) >> 1);
                screen.drawString(title, titleX, 30, 20);
                screen.setColor(16777215);
                screen.drawString(title, titleX + 1, 31, 20);
                break;
            }

            case 13:
                renderNameEntry(screen);
                break;

            case 0:
                renderLoading(screen);
                break;

            case 1:
            case 2:
            case 15:
                renderTitle(screen);
                break;

            default:
                break;
        }

        // Draw dialog overlay
        if (loadState == 14)
        {
            screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            screen.setColor(6725842);
            screen.fillRoundRect(GameConfig.dialogX, GameConfig.dialogY,
                               GameConfig.dialogWidth, GameConfig.dialogHeight, 8, 8);
            screen.setColor(6836764);
            screen.drawRoundRect(GameConfig.dialogX, GameConfig.dialogY,
                               GameConfig.dialogWidth, GameConfig.dialogHeight, 8, 8);
            screen.drawRoundRect(GameConfig.dialogX + 2, GameConfig.dialogY + 2,
                               GameConfig.dialogWidth - 4, GameConfig.dialogHeight - 4, 8, 8);
            screen.setColor(15789570);
            screen.drawRoundRect(GameConfig.dialogX + 1, GameConfig.dialogY + 1,
                               GameConfig.dialogWidth - 2, GameConfig.dialogHeight - 2, 8, 8);
            screen.drawImage(imgBc, GameConfig.dialogIconX, GameConfig.dialogIconY, 0);

            // The box shows the dialogFrame bar unless the screen underneath is state 7.
            if (stateUnderDialog != 7)
            {
                barPainter.frame = dialogFrame;
                barPainter.paintFrame();
            }
            // Cleared once the dialog has been drawn over the screen beneath it.
            redrawUnderDialog = false;
        }

        Object placeholder = null;
        // The dialog bar and overlay are painted last so they sit above the dialog box and
        // everything else.
        if (previousScreen == 14)
        {
            screen.setColor(6725842);
            screen.fillRect(GameConfig.dialogBarX, GameConfig.dialogBarY,
                          GameConfig.dialogBarWidth + 8, GameConfig.dialogBarHeight);
            dialogOverlay.paint(screen);
        }
    }
}
