/*
 * Runs a falling-block puzzle on a board where every block covers two adjacent columns, so pieces
 * shift sideways two columns at a time and settled blocks can slip one column diagonally as they
 * fall. spawnShape picks and colours a layout, placeShape appends it to the block lists,
 * applyPendingMove steers it and updateFallSpeed times its descent. tryDropBlock and moveBlocks
 * let settled blocks fall, findMatchGroups and markMatch mark connected colours, settleBlocks
 * turns those marks into removals and removeMatchedBlocks takes them off the board and lists. All
 * of these share static state: the board cells, the parallel blockX, blockY, blockColor and
 * blockMove arrays sized by blockCount, and fallingStart, which splits settled blocks from the
 * falling piece. updateScene drives scenery, the danger level and the dialog keys, and
 * handleNameInput builds a high score name by multi-tap and writes it into the score table.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;

public final class AvalancheCanvas extends BaseCanvas implements Runnable {
    public static int status;
    public static int[] bonusValues;
    public static int[] effectY;
    public static int[] effectTimer2;
    public static boolean altMode;
    public static boolean highScoreMode;
    public static int tally;
    public static int[] table;
    public static int[] auxTable;
    public static int offset;
    public static int limit;
    public static int step;
    public static int roundCounter;
    /**
     * Indexed [attribute][slot] over 20 slots; updateScene arms an idle slot (attribute 0 equal to
     * 0) by setting it to 1, an x in attribute 1, 0 in attribute 2 and randomInt(18) in attribute
     * 3.
     */
    public static int[][] particles;
    /**
     * Only row 0 is used here: entries 0 and 1 advance together by the speed in entry 2, and the
     * row restarts once entry 0 passes 176.
     */
    public static int[][] driftObjects;
    public static int birdX;
    public static boolean birdFlipped;
    public static int acornState;
    public static boolean acornActive;
    public static boolean acornFlag;
    public static int acornFrame;
    public static int acornY;
    public static int acornX;
    public static int delay;
    public static int period;
    public static boolean halted;
    public static int timeout;
    public static boolean enabled;
    public static boolean visible;
    public static int highScoreValue;
    public static boolean hintAvailable;
    public static boolean hintPending;
    public static boolean hintShown;
    public static int specialCooldown;
    public static int pointsRemaining;
    public static int hintDelay;
    public static int bonusCountdown;
    public static int popupX;
    public static int popupY;
    public static int popupBonus;
    public static int popupTimer;
    public static int animState;
    public static int lastAnimState;
    public static int warningTimer;
    public static int blinkTimer;
    public static int blinkIndex;
    public static int cooldownTarget;
    public static long elapsedMillis;
    public static int piecesPlaced;
    public static int altPiecesPlaced;
    public static String[] highScoreNames;
    public static int[] highScores;
    public int cursorBlink;
    public static int lastKey;
    public static int charIndex;
    /**
     * A '.' marks an empty character position, both while editing and in the stored name.
     */
    public static char[] nameBuffer;
    public static int cursorPos;
    /**
     * Number of letters on each key from 2 upward; summing the entries for the lower keys gives
     * the offset of a key's first letter.
     */
    public int[] nameCharSteps;
    public static int highScoreCount;
    /**
     * Each updateFallSpeed call adds accelX whole units to accumCounter and accelY 1/256 units to
     * accumFraction.
     */
    public static int accelX;
    public static int accelY;
    public static int accumCounter;
    public static int accumFraction;
    public static boolean isMenuVisible;
    public static int dangerLimit;
    public static boolean isCheatOn;
    public static int bonusStage;
    public static int challengeColor;
    public static int specialCount;
    public static int specialCleared;
    public static int[] specialX;
    public static int[] specialY;
    public static byte[] saveBytes;
    public static DialogOverlay dialogOverlay;
    public static int loadState;
    /**
     * Read from index 4 downward until an entry is at most blockCount; entry 0 must not exceed the
     * smallest blockCount or the search in updateScene goes below index 0.
     */
    public static int[] dangerLevels;
    /**
     * Pivot column of the piece; it changes in steps of 2 because a block spans two columns.
     */
    public static int colPos;
    /**
     * Pivot added to the shape's second offset to give the falling blocks' blockY.
     */
    public static int cursorY;
    public static int actionCode;
    public static Random random;
    public static int frameCounter;
    /**
     * Indexed [column][row][layer]. Layer 0 is 0 when empty, otherwise a colour in the low nibble
     * (13 for a special, -1 for removal) with a group marker in the high nibble after matching;
     * tryDropBlock writes 4 into layer 1 of cells it moves a block into.
     */
    public static int[][][] board;
    /**
     * Parallel to blockY, blockColor and blockMove, all valid up to blockCount. Entries below
     * fallingStart are settled blocks whose blockY is a board row; entries from fallingStart on
     * belong to the falling piece, whose blockY is in half rows (y >> 1 is the row).
     */
    public static int[] blockX;
    public static int[] blockY;
    public static int[] blockColor;
    /**
     * Move codes from tryDropBlock: 0 none, 1 down-left, 2 down-right, 3 left, 4 right, 5 straight
     * down.
     */
    public static int[] blockMove;
    public static int blockCount;
    public static int fallingStart;
    public static int phase;
    public static boolean hasPendingKey;
    public static int keyCode;
    public static int gameState;
    public static boolean endless;
    public int hasMoves2;
    /**
     * Six neighbour offsets walked by markMatch.
     */
    public static int[][] directionTable;
    /**
     * First three cells reached by the current flood in markMatch.
     */
    public static int[][] matchBuffer;
    /**
     * Counts groups of four or more; markMatch stores groupId + 1 in the high nibble, so markers
     * below 11 mean removal in settleBlocks.
     */
    public static int groupId;
    public static int clearedCount;
    public static int matchColor;
    public static int matchSize;
    public static int blocksToClear;
    public static int dragDy;
    public static int gridHint;
    public static int score;
    /**
     * Working copy of the piece as (x offset, half-row offset) pairs; rotation rewrites it in
     * place, leaving levelLayouts unchanged.
     */
    public static int[][] currentShape;
    public static int currentLevelIndex;
    public static int blockSize;
    public static int[] blockVariants;
    public static int[][][] levelLayouts;
    public static int[] pieceRows;
    public static int[] pieceCols;
    public SceneSprite birdSprites;
    public SceneSprite acornSprite;
    public SceneSprite cloudSprite;

    /**
     * Handles keys while phase is 0 to 2. A down key only sets endless and returns with the key
     * still pending; left and right move colPos by two when both cells on that side are empty in
     * rows cursorY - 1 and cursorY. Any other key is left pending.
     */
    private void applyPlayerMove() {
        if (((hasPendingKey) && ((phase == 0) || (phase == 1) || (phase == 2)))) {
            if (((keyCode == (-2)) || (keyCode == Canvas.KEY_NUM8))) {
                endless = true;

                return;
            }
            switch (keyCode) {
                case -4:
                case Canvas.KEY_NUM6:
                    // Move right if the two cells to the right are free in both rows
                    if (((((board[colPos + 3][cursorY - 1][0] == 0) && (board[colPos + 2][cursorY
                            - 1][0] == 0)) && (board[colPos + 3][cursorY][0] == 0)) && (board[colPos
                            + 2][cursorY][0] == 0))) {
                        colPos = colPos + 2;
                    }

                    // Clearing the key even when the move was blocked stops one press from being
                    // applied again on a later call.
                    hasPendingKey = false;
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (((((board[colPos - 3][cursorY - 1][0] == 0) && (board[colPos - 2][cursorY
                            - 1][0] == 0)) && (board[colPos - 3][cursorY][0] == 0)) && (board[colPos
                            - 2][cursorY][0] == 0))) {
                        colPos = colPos - 2;
                    }

                    hasPendingKey = false;
                    break;
            }
        }
    }

    /**
     * Enters state 12 with phase 3 + randomInt(3), outside the 0 to 2 range that applyPlayerMove
     * reacts to.
     */
    private void beginTurn() {
        endless = false;
        cursorY = 2;
        phase = (3 + AvalancheCanvas.randomInt(3));
        gameState = 12;
    }

    /**
     * Restarts at the spawn column with phase randomInt(3), so applyPlayerMove accepts left and
     * right keys; frameCounter goes back to 0.
     */
    private void resetGame() {
        bonusCountdown = 0;
        endless = false;
        colPos = GameConfig.spawnColumn - 1;
        cursorY = 2;
        phase = randomInt(3);
        GameSounds.queueSound(13);
        frameCounter = 0;
        gameState = 12;
    }

    /**
     * The first five calls only count up roundCounter; from the sixth on, since it is not reset
     * here, each call removes every block with a negative blockColor, updates the clear targets
     * and score, places the popup and sets gameState 2. Returns -1 after a pass, or the argument
     * while still waiting.
     */
    private int removeMatchedBlocks(int index) {
        if ((roundCounter++ >= 5)) {
            popupX = 0;
            popupY = 0;
            int removed = 0;
            clearedCount = 0;

            // Walking down from the end makes the swap-removal work: the last entry, moved into
            // the freed slot, sits at or above the current index and was already examined.
            for (index = blockCount; --index >= 0;) {
                int x = blockX[index];
                int y = blockY[index];
                if (blockColor[index] < 0) {
                    // Running sums of x and y feed the popup position, and both board columns of
                    // the block are emptied.
                    popupX = (popupX + x);
                    popupY = (popupY + y);
                    ++removed;
                    int row = y;
                    int col = x;
                    board[col][row][0] = 0;
                    board[col + 1][row][0] = 0;
                    blockCount--;
                    // Fill the freed slot with the last block of the list
                    x = blockX[blockCount];
                    y = blockY[blockCount];
                    blockX[index] = x;
                    blockY[index] = y;
                    // The moved block's colour is read back from its board cell rather than from
                    // its old blockColor entry.
                    blockColor[index] = board[x][y][0] & 255;
                    ++clearedCount;
                    // In cheat mode bonusStage decides what counts: stage 0 counts every block,
                    // stage 1 counts only while specials cleared in settleBlocks remain, and stage
                    // 2 counts in findMatchGroups instead.
                    if ((isCheatOn)) {
                        switch (bonusStage) {

                            case 0: {
                                blocksToClear--;
                                break;
                            }

                            case 1: {
                                if ((specialCleared > 0)) {
                                    specialCleared--;
                                    blocksToClear--;
                                }
                                break;
                            }
                        }
                    } else {
                        blocksToClear--;
                    }

                    GameSounds.queueSound(14);
                }
            }

            // Averages the removed cells and converts them to pixels; e.g. blocks at (4,6), (6,6),
            // (5,7) and (7,7) sum to 22 and 26, average 5 and 6 by integer division, so x = 5 *
            // cellWidth + cellWidth + boardLeft.
            if ((removed > 0)) {
                popupX /= removed;
                popupY /= removed;
                popupX = (popupX * GameConfig.cellWidth);
                popupY = (popupY * GameConfig.cellHeight);
                popupX +=
                        (GameConfig.cellWidth + GameConfig.boardLeft);
                popupY +=
                        (GameConfig.rowOffset + GameConfig.boardTop);
                popupTimer = 30;
            }

            // Each block beyond three is worth 500: six cleared give popupBonus 3 and 1500 points,
            // while three or fewer leave the score unchanged.
            popupBonus = (clearedCount - 3);
            int points = 500 * popupBonus;
            if ((points > 0)) {
                score += points;
            }

            // pointsRemaining is reduced only while positive and may end below zero.
            if ((pointsRemaining > 0)) {
                pointsRemaining -= points;
            }

            gameState = 2;
        }

        return index;
    }

    /**
     * Acts on even frameCounter values only. After frame 0 it drops the last block from the list,
     * then marks the new last block -1, adds 50 and starts a 10-frame effect in ring slot
     * (frameCounter / 2) % 10, so frame 26 uses slot 3. Repeated calls shrink blockCount by one
     * every two frames.
     */
    private void showScorePopup() {
        if (((frameCounter & 1) == 0)) {
            if ((frameCounter != (0))) {
                if ((blockCount > 0)) {
                    --blockCount;
                }

            }
            if ((blockCount > 0)) {
                blockColor[blockCount - 1] = -1;
                score += 50;
                int slot = frameCounter >> 1;
                slot %= 10;
                bonusValues[slot] = (GameConfig.cellWidth * blockX[blockCount - 1] + GameConfig.boardLeft);
                // The effect starts 15 pixels above the block's top edge.
                effectY[slot] = (GameConfig.cellHeight * blockY[blockCount - 1] + GameConfig.boardTop - 15);
                effectTimer2[slot] = 10;
            }
        }
    }

    /**
     * Turns the markers left by findMatchGroups into results for the blocks below blockIndex,
     * destroys recorded specials, flags their blocks, and clears every blockMove. Returns -1.
     */
    private int settleBlocks(int blockIndex) {
        while (--blockIndex >= 0) {
            int x = blockX[blockIndex];
            int y = blockY[blockIndex];
            int cell;
            // x must leave room for the block's second column x + 1.
            if (((x >= 0) && (x < GameConfig.boardColumns - 1)) && (y >= 0) && (y < GameConfig.boardRows)) {
                cell = board[x][y][0] & 255;
                // Low nibble 0 to 6 is a colour, so specials (13) are skipped. The high nibble is
                // groupId + 1 from markMatch or 11 from the small-group marker: 0x23 (group 1)
                // becomes -1 and is removed, while 0xB3 (group 10) becomes plain colour 3.
                if ((cell & 15) <= 6) {
                    // Blocks of a matched group are removed, others keep their colour
                    int groupNumber = (cell >> 4) - 1;
                    if (groupNumber < 10) {
                        cell = -1;
                    } else {
                        cell &= 15;
                    }

                    board[x][y][0] = cell;
                    board[x + 1][y][0] = cell;
                    blockColor[blockIndex] = cell;
                }
            }
        }
        // Specials recorded next to kept groups are set to -1. One special can be recorded more
        // than once, so the != -1 test makes specialCleared count it once.
        if ((specialCount > 0)) {
            int pendingCount = specialCount;
            specialCleared = (0);
            while ((--pendingCount >= 0)) {
                int x = specialX[pendingCount];
                int y = specialY[pendingCount];
                if (((x >= 0) && (x < (GameConfig.boardColumns - 1)) && (y >= 0) && (y < GameConfig.boardRows))
                        && (board[x][y][0] != (-1))) {
                    board[x][y][0] = (-1);
                    board[x + 1][y][0] = (-1);
                    specialCleared++;
                }
            }

            // Blocks whose cell became -1 through a special are flagged for removeMatchedBlocks.
            int blockIndex2 = blockCount;
            while ((--blockIndex2 >= 0)) {
                int x = blockX[blockIndex2];
                int y = blockY[blockIndex2];
                if (((x >= 0) && (x < (GameConfig.boardColumns - 1)) && (y >= 0) && (y < GameConfig.boardRows))) {
                    if ((board[x][y][0] < 0)) {
                        blockColor[blockIndex2] = (-1);
                    }
                }
            }

            if ((!isCheatOn)) {
                isMenuVisible = true;
            }
        }

        // Every blockMove is reset so the next falling pass starts with no moves.
        blockIndex = blockCount;

        while ((--blockIndex >= 0)) {
            blockMove[blockIndex] = 0;
        }

        return blockIndex;
    }

    /**
     * Floods from each listed block whose cell is still an unmarked colour 0 to 6. Marked cells
     * carry a high nibble and read above 6, so each group is flooded only once. Groups of four or
     * more keep their marker and advance groupId; smaller ones are re-marked 0xB0 and lose their
     * specials through the restored specialCount.
     */
    private void findMatchGroups(int index) {
        while ((--index >= 0)) {
            int x = blockX[index];
            int y = blockY[index];
            int color;
            if (((x < 0) || (x >= GameConfig.boardColumns)) || (y < 0) || (y >= GameConfig.boardRows)) {
                continue;
            }

            color = board[x][y][0] & 255;
            if ((color <= 6)) {
                matchSize = (0);
                matchColor = color;
                int savedSpecialCount = specialCount;
                markMatch(x, y);
                // In cheat stage 2 only groups of four or more in challengeColor count toward
                // blocksToClear, by their full size.
                if (((matchSize > 3) && (isCheatOn))) {
                    switch (bonusStage) {
                        case 2: {
                            if ((matchColor == challengeColor)) {
                                blocksToClear -= matchSize;
                            }
                            break;
                        }
                    }
                }

                if ((matchSize > 3)) {
                    groupId++;
                } else {
                    specialCount = savedSpecialCount;

                    // Small groups get the marker 0xb0 so they keep their colour when settled
                    for (int i = matchSize; --i >= 0;) {
                        int matchX = matchBuffer[i][0];
                        int matchY = matchBuffer[i][1];
                        if (((matchX < 0) || (matchX >= GameConfig.boardColumns)) || (matchY < 0) || (matchY
                                >= GameConfig.boardRows)) {
                            continue;
                        }

                        int low = board[matchX][matchY][0] & 15;
                        board[matchX][matchY][0] = (low | 176);
                    }
                }
            }
        }
    }

    /**
     * Tries in order to move the block straight down, down-left or down-right, and, only where x +
     * y is even, one column left or right in its own row. The board changes at once and the
     * destination cells get 4 in layer 1. blockX and blockY stay as they are: the move code goes
     * to blockMove for moveBlocks. Returns dropCount + 1 if the block moved.
     */
    private int tryDropBlock(int blockIndex, int dropCount) {
        int x;
        int y;
        int move = 0;
        x = blockX[blockIndex];
        y = blockY[blockIndex];

        int color = blockColor[blockIndex];
        if (((board[x][y + 1][0] == 0) && (board[x + 1][y + 1][0] == 0))) {
            board[x][y][0] = 0;
            board[x + 1][y][0] = 0;
            board[x][y + 1][0] = color;
            board[x + 1][y + 1][0] = color;
            board[x][y + 1][1] = 4;
            board[x + 1][y + 1][1] = 4;
            move = 5;
            dropCount++;
        } else if (((board[x - 1][y + 1][0] == 0) && (board[x][y + 1][0] == 0))) {
            board[x][y][0] = 0;
            board[x + 1][y][0] = 0;
            board[x - 1][y + 1][0] = color;
            board[x][y + 1][0] = color;
            board[x - 1][y + 1][1] = 4;
            board[x][y + 1][1] = 4;
            move = 1;
            dropCount++;
        } else if (((board[x + 1][y + 1][0] == 0) && (board[x + 2][y + 1][0] == 0))) {
            board[x][y][0] = 0;
            board[x + 1][y][0] = 0;
            board[x + 1][y + 1][0] = color;
            board[x + 2][y + 1][0] = color;
            board[x + 1][y + 1][1] = 4;
            board[x + 2][y + 1][1] = 4;
            move = 2;
            dropCount++;
        } else if (!((((x + y) & 1) != 0))) {
            if ((board[x - 1][y][0] == 0)) {
                board[x + 1][y][0] = 0;
                board[x - 1][y][0] = color;
                board[x - 1][y][1] = 4;
                move = 3;
                dropCount++;
            } else if ((board[x + 2][y][0] == 0)) {
                board[x][y][0] = 0;
                board[x + 2][y][0] = color;
                board[x + 2][y][1] = 4;
                move = 4;
                dropCount++;
            }
        }

        blockMove[blockIndex] = move;
        return dropCount;
    }

    /**
     * Applies the blockMove codes from tryDropBlock to the positions of blocks from index up to
     * blockCount, queuing sound 9 for diagonal moves. The do-while runs its body before testing,
     * so index must be below blockCount.
     */
    private void moveBlocks(int index) {
        do {
            int move = blockMove[index];
            int x = blockX[index];
            int y = blockY[index];
            switch (move) {
                case 1: {
                    x -= 1;
                    blockX[index] = x;
                    ++y;
                    blockY[index] = y;
                    GameSounds.queueSound(9);
                    break;
                }
                case 2: {
                    ++x;
                    blockX[index] = x;
                    ++y;
                    blockY[index] = y;
                    GameSounds.queueSound(9);
                    break;
                }
                case 3: {
                    x -= 1;
                    blockX[index] = x;
                    break;
                }
                case 4: {
                    ++x;
                    blockX[index] = x;
                    break;
                }
                case 5: {
                    ++y;
                    blockY[index] = y;
                    break;
                }
            }

            // When hasMoves2 is zero the loop ends after the first block, switching gameState to 3
            // and stopping the menu loop.
            if ((hasMoves2 == 0)) {
                gameState = 3;
                GameSounds.stopMenuLoop();
                return;
            }

            ++index;
        } while ((index < blockCount));

    }

    /**
     * Returns true at once if a cell under either column of any falling block holds a value above
     * 0. Otherwise, unless landed is already true, it adds to the accumulators and returns true
     * once a full cellHeight has built up, keeping the remainder. With cellHeight 12, accelX 3 and
     * accelY 160, the counter reads 3, then 7 after a carry, then 10, then 14 after another carry,
     * so the fourth call returns true and leaves 2.
     */
    private boolean updateFallSpeed(boolean landed) {
        int i = fallingStart;

        do {
            int x = blockX[i];
            // Falling blocks keep y in half rows, so y >> 1 is the board row under test.
            int row = blockY[i] >> 1;
            if (((board[x][row + 1][0] > 0) || (board[x + 1][row + 1][0] > 0))) {
                return true;
            }

            ++i;
        } while ((i < blockCount));

        if (((!(landed)))) {
            accumCounter += accelX;
            accumFraction += accelY;

            if ((accumFraction >= 256)) {
                ++accumCounter;
                accumFraction -= 256;
            }
            if ((accumCounter >= GameConfig.cellHeight)) {
                landed = true;
                accumCounter -= GameConfig.cellHeight;
            }
        }
        return landed;
    }

    /**
     * Applies one pending key to the falling piece unless endless is set, then clears the key.
     * Every move first checks all falling blocks and changes nothing if any target is blocked, so
     * the piece moves whole or not at all. Returns the loop index, or the argument if no loop ran.
     */
    private int applyPendingMove(int index) {
        if (hasPendingKey && (!(endless))) {
            boolean canMove = true;
            switch (keyCode) {
                case -4:
                case Canvas.KEY_NUM6:
                    index = blockCount;

                    // Moving right by two needs columns x + 2 and x + 3 free in each block's board
                    // row.
                    while ((--index >= fallingStart)) {
                        if (((board[blockX[index] + 2][blockY[index] >> 1][0] > 0) || (board[blockX[index] + 3][blockY[index]
                                >> 1][0] > 0))) {
                            canMove = false;
                            break;
                        }
                    }

                    if ((canMove)) {
                        index = blockCount;
                        while ((--index >= fallingStart)) {
                            blockX[index] = (blockX[index] + 2);
                        }
                        colPos = (colPos + 2);
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    index = blockCount;
                    // Moving left by two needs columns x - 2 and x - 1 free.
                    while ((--index >= fallingStart)) {
                        if (((board[blockX[index] - 2][blockY[index] >> 1][0] > 0) || (board[blockX[index]
                                - 1][blockY[index] >> 1][0] > 0))) {
                            canMove = false;
                            break;
                        }
                    }

                    if ((canMove)) {
                        index = blockCount;
                        while ((--index >= fallingStart)) {
                            blockX[index] = (blockX[index] - 2);
                        }
                        colPos = (colPos - 2);
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    // Rotate the piece by a quarter turn if every rotated block is free
                    index = blockCount;

                    // The rotated offset of (dx, dy) is (-dy, dx), so (2, 1) becomes (-1, 2). newY
                    // is in half rows, which is why it is bounded by boardSubRows and shifted
                    // right by 1 to read the board.
                    while ((--index >= fallingStart)) {
                        int newX = colPos - currentShape[index - fallingStart][1];
                        int newY = cursorY + currentShape[index - fallingStart][0];
                        if (((newX < 0) || (newX >= GameConfig.boardColumns) || (newY < 0) || (newY
                                >= GameConfig.boardSubRows) || (board[newX][newY >> 1][0] > 0) || (board[newX
                                + 1][newY >> 1][0] > 0))) {
                            canMove = false;
                            break;
                        }
                    }
                    if ((canMove)) {
                        index = blockCount;
                        while ((--index >= fallingStart)) {
                            int shapeIndex = index - fallingStart;
                            int oldX = currentShape[shapeIndex][0];
                            // oldX holds dx during the swap, giving the same (-dy, dx) position
                            // checked above.
                            currentShape[shapeIndex][0] = (-currentShape[shapeIndex][1]);
                            currentShape[shapeIndex][1] = oldX;
                            blockX[index] = (colPos + currentShape[shapeIndex][0]);
                            blockY[index] = (cursorY + currentShape[shapeIndex][1]);
                        }
                    }
                    break;
                case Canvas.KEY_NUM8:
                case (-2):
                    // Once endless is set, later calls ignore keys until placeShape or beginTurn
                    // clears it.
                    endless = true;
                    break;
            }

            hasPendingKey = (false);
        }

        return index;
    }

    /**
     * Updates state outside the board on each call: counts down the popup, moves the drifting
     * object, and in gameState 1 or 12 may start blinks, the acorn, the bird and particles. It
     * then sets the danger level in animState and opens a dialog for key codes -6 and -7.
     * cooldownTarget is set to 7 unless one of those keys stores loadState in it.
     */
    private void updateScene() {
        cooldownTarget = 7;
        if ((popupTimer > 0)) {
            --popupTimer;
        }
        // The object moves right by its speed until x passes 176, then restarts left of 0 with a
        // new random offset and speed.
        if ((driftObjects[0][0] > 176)) {
            driftObjects[0][1] = (0);
            driftObjects[0][0] = (driftObjects[0][1] - 25 - AvalancheCanvas.randomInt(125));
            driftObjects[0][2] = (AvalancheCanvas.randomInt(5) + 1);
        } else {
            driftObjects[0][1] += driftObjects[0][2];
            driftObjects[0][0] += driftObjects[0][2];
        }
        if (((gameState == 1) || (gameState == 12))) {
            if ((blinkTimer == 0)) {
                // A blink picks one of the settled blocks below fallingStart and lasts 10 calls;
                // each call has a 1 in 100 chance of starting one.
                if ((fallingStart > 0)) {
                    if ((AvalancheCanvas.randomInt(100) == 0)) {
                        blinkTimer = 10;
                        blinkIndex = (AvalancheCanvas.randomInt(fallingStart));
                    }
                }
            } else {
                --blinkTimer;
            }
            if ((!(acornActive))) {
                // The acorn runs through states 0 to 2. State 0 ends above y -15 or, with a 1 in
                // 30 chance while acornFrame is 0 and y is below 150, moves to state 1. State 1
                // moves to state 2 at frame 11, and state 2 ends outside x -15 to 191 or y -10 to
                // 218.
                if ((AvalancheCanvas.randomInt(1000) == 0)) {
                    acornSprite.x = GameConfig.acornStartX;
                    acornState = 0;
                    acornY = GameConfig.screenHeight - GameConfig.acornHeight;
                    acornFrame = 0;
                    acornFlag = false;
                    acornActive = true;
                }
            } else {
                if ((acornState == 0)) {
                    if ((acornY < -15)) {
                        acornActive = false;
                    }
                    if (((acornFrame == 0) && (AvalancheCanvas.randomInt(30) == 0) && (acornY
                            < 150))) {
                        acornState = 1;
                        cloudSprite.x = GameConfig.acornStartX;
                    }
                }
                if ((acornState == 1)) {
                    if ((acornFrame >= 11)) {
                        acornFrame = 0;
                        acornState = 2;
                        acornX = (GameConfig.acornStartX + 7);
                        acornY = (acornY + 15);
                    }
                }
                if (((acornState == 2) && ((((acornX < -15) || (acornX > 191)) || (acornY < -10))
                        || (acornY > 218)))) {
                    acornActive = false;
                }
            }
            if ((birdX <= (-40))) {
                // randomInt(1) is always 0, so a bird reappears whenever settled blocks exist. It
                // starts at x 140, y birdMinY + randomInt(40), and is flipped when randomInt(2) is
                // not 0.
                if (((fallingStart > 0) && (AvalancheCanvas.randomInt(1) == 0))) {
                    birdX = 140;
                    birdFlipped = false;
                    birdSprites.y = (GameConfig.birdMinY + AvalancheCanvas.randomInt(40));
                    if (((AvalancheCanvas.randomInt(2) != 0))) {
                        birdFlipped = true;
                    }
                }
            }
            // Each idle slot has a 1 in 800 chance per call of starting. Slots are spaced
            // screenWidth / 20 apart, starting 70 to the left.
            for (int i = 0; (i < 20); ++i) {
                if (((particles[0][i] == 0) && (fallingStart > 0)) && (AvalancheCanvas.randomInt(800)
                        == 0)) {
                    particles[0][i] = 1;
                    particles[1][i] = GameConfig.screenWidth / 20 * i - 70;
                    particles[2][i] = 0;
                    particles[3][i] = AvalancheCanvas.randomInt(18);
                }
            }
        } else {
            blinkTimer = 0;
        }
        // animState drops from 4 until dangerLevels[animState] is at most blockCount; with
        // thresholds {0, 10, 20, 30, 40} and 25 blocks it stops at 2. In gameState 9 or 15, or
        // state 12 with phase below 3, it stays 4.
        animState = 4;
        if (gameState != 9 && gameState != 15 && ((gameState != 12) || (phase >= 3))) {
            while ((blockCount < dangerLevels[animState])) {
                --animState;
            }
            // At level 4, sound 10 repeats while warningTimer is running; the timer restarts at 25
            // on every level change.
            if ((animState == 4)) {
                if ((warningTimer > 0)) {
                    GameSounds.queueSound(10);
                }
            }
        }

        if ((animState != lastAnimState)) {
            warningTimer = 25;
        }

        lastAnimState = animState;
        if ((warningTimer > 0)) {
            --warningTimer;
        }
        // Both keys keep the previous loadState in cooldownTarget and set loadState to 2, and the
        // key is not cleared here.
        if (hasPendingKey && keyCode == (-6)) {
            GameSounds.stopWhenInactive();
            cooldownTarget = loadState;
            dialogOverlay.enterScreen(1);
            loadState = 2;
        }
        if (hasPendingKey && keyCode == -7) {
            GameSounds.stopWhenInactive();
            cooldownTarget = loadState;
            dialogOverlay.enterScreen(10);
            loadState = 2;
        }

    }

    /**
     * If placeShape left hintPending set, shows the hint dialog once first. It then picks a random
     * layout below gridHint and gives each of its blockSize blocks 1 + randomInt(dragDy) as a
     * colour, leaving gameState 1. Returns -1 after colouring, otherwise the argument.
     */
    private int spawnShape(int blockIndex) {
        if ((hintPending)) {
            hintAvailable = false;
            loadState = 14;
            hintDelay = 7;
            dialogOverlay.enterScreen(16);
            hintShown = true;
            hintPending = false;
        }
        currentLevelIndex = (AvalancheCanvas.randomInt(gridHint));
        if ((currentLevelIndex >= 0)) {
            blockSize = pieceCols[currentLevelIndex];
            blockIndex = blockSize;
            while ((--blockIndex >= 0)) {
                blockVariants[blockIndex] = (AvalancheCanvas.randomInt(dragDy) + 1);
            }

        }

        gameState = 1;
        return blockIndex;
    }

    /**
     * Puts the chosen layout at the spawn column, with row pieceRows of that layout, and appends
     * its blocks to the block lists. Returns true if the piece overlaps occupied cells or a
     * cheat-mode time limit has passed.
     */
    private boolean placeShape() {
        if ((altMode)) {
            altPiecesPlaced++;
        } else {
            piecesPlaced++;
        }
        endless = false;
        boolean blocked = false;
        colPos = GameConfig.spawnColumn - 1;
        cursorY = pieceRows[currentLevelIndex];
        int i = blockSize;

        // Copying the layout lets rotation in applyPendingMove change only currentShape.
        while ((--i >= 0)) {
            currentShape[i][0] = levelLayouts[currentLevelIndex][i][0];
            currentShape[i][1] = levelLayouts[currentLevelIndex][i][1];
        }

        i = 0;

        do {
            int x = colPos + currentShape[i][0];
            int y = cursorY + currentShape[i][1];
            blockX[blockCount] = x;
            blockY[blockCount] = y;
            blockColor[blockCount++] = blockVariants[i];
            // The overlap test applies while y is at most boardRows and reads row y >> 1 because y
            // is in half rows. On the first clash the loop stops with that block already appended
            // and the rest left out.
            if (((y <= GameConfig.boardRows) && ((board[x][y >> 1][0] > 0)
                    || (board[x + 1][y >> 1][0] > 0)))) {
                blocked = true;
                break;
            }

            ++i;
        } while ((i < blockSize));

        // The cooldown drops before the check, so after it is set to 4 it reads 3, 2 and 1 on the
        // next pieces and 0 on the fourth, when another special may appear.
        if ((specialCooldown > 0)) {
            --specialCooldown;
        }
        // Now and then one block of the new piece becomes a special block
        if (((!(isCheatOn)) && (actionCode >= 3) && (blocksToClear <= dangerLimit)
                && (specialCooldown == 0))) {
            // Index blockCount - r - 1 with r = randomInt(blockSize) picks one of the last
            // blockSize entries, the new piece's blocks.
            blockColor[blockCount - AvalancheCanvas.randomInt(blockSize) - 1] = 13;
            // While saveBytes[3] is 0 and actionCode is exactly 3, hintAvailable moves into
            // hintPending once, for the next spawnShape call to show.
            if ((saveBytes[3] == 0)) {
                if (actionCode == 3) {
                    hintPending = hintAvailable;
                    hintAvailable = false;
                }
            }

            specialCooldown = 4;
        }
        // In cheat mode play ends on time: after 120000 ms (two minutes) in stages 0 and 1, and
        // after 180000 ms (three minutes) in stage 2.
        if ((isCheatOn)) {
            switch (bonusStage) {
                case 0: {
                    if (elapsedMillis > 120000L) {
                        blocked = true;
                    }
                    break;
                }

                case 1: {
                    if (elapsedMillis > 120000L) {
                        blocked = true;
                    }
                    break;
                }

                case 2: {
                    if (elapsedMillis > 180000L) {
                        blocked = true;
                    }
                    break;
                }
            }

        }

        return blocked;
    }

    /**
     * Edits the name in nameBuffer by multi-tap, with cursorBlink counting calls since the last
     * key. Key code -6 stores the name and score in the table and saves state. Returns the loop
     * index used, or the argument.
     */
    private int handleNameInput(int index) {
        int index2;

        cursorBlink++;

        // After 20 calls without a key the current letter is committed and the cursor moves on,
        // unless the slot is empty ('.') or at the last position.
        if (cursorBlink >= 20) {
            if (nameBuffer[cursorPos] != '.' && cursorPos < GameConfig.nameLength - 1) {
                cursorPos++;
                charIndex = 0;
                cursorBlink = 0;
            }
        }

        if (hasPendingKey) {
            hasPendingKey = false;

            // Multi-tap letter entry on the keys 2 to 9
            if (keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9
                    && cursorPos < GameConfig.nameLength) {
                index2 = keyCode - Canvas.KEY_NUM2;

                // Pressing a key other than the last one commits the current letter and advances;
                // on a full name the cursor stays on the last position.
                if (lastKey != keyCode) {
                    if (nameBuffer[cursorPos] != '.') {
                        charIndex = 0;
                        cursorPos++;
                        if (cursorPos == GameConfig.nameLength) {
                            cursorPos--;
                        }
                    }
                }

                // The letter is rebuilt each press as 'a' ('A' at position 0), plus the letter
                // counts of all lower keys, plus charIndex. With three letters on keys 2 and 3, a
                // second press of key 4 gives 'a' + 6 + 1 = 'h'.
                nameBuffer[cursorPos] = 97;
                if (cursorPos == 0) {
                    nameBuffer[cursorPos] = 65;
                }

                for (index = 0; index < index2; index++) {
                    nameBuffer[cursorPos] += nameCharSteps[index];
                }

                nameBuffer[cursorPos] += charIndex;
                charIndex++;

                // charIndex wraps after the key's last letter, so repeated presses cycle through
                // its letters.
                if (charIndex >= nameCharSteps[index2]) {
                    charIndex = 0;
                }

                cursorBlink = 0;

                lastKey = keyCode;

            } else {

                // Key code -7 clears the current slot; on a slot that is already empty it first
                // steps back, so repeated presses delete leftward.
                if (keyCode == -7) {
                    if (cursorPos > 0) {
                        if (nameBuffer[cursorPos] == '.') {
                            cursorPos--;
                        }
                    }
                    nameBuffer[cursorPos] = '.';
                } else {
                    if (keyCode == -6) {
                        // Pads the table's last name with spaces up to nameLength before the shift
                        // below moves it down.
                        if (highScoreNames[highScoreCount - 1].length() < GameConfig.nameLength) {
                            for (index = 0; index < GameConfig.nameLength; index++) {
                                StringBuffer tmp;
                                String[] names =
                                        highScoreNames;
                                int index3 = highScoreCount - 1;
                                names[index3] = (tmp = new StringBuffer()).append(
                                        names[index3]).append(" ").toString();
                                if (highScoreNames[highScoreCount - 1].length()
                                        == GameConfig.nameLength) {
                                    break;
                                }
                            }
                        }

                        // The shift starts at index 10 in highScoreMode, 5 in altMode and 0
                        // otherwise, moving each later entry down one and dropping the entry at
                        // the start. highScoreMode records highScoreValue instead of score.
                        int scoreIndex = 0;
                        int scoreValue = score;
                        if ((highScoreMode)) {
                            for (scoreIndex = 10, scoreValue = highScoreValue;
                                 scoreIndex < highScoreCount - 1; scoreIndex++) {
                                highScoreNames[scoreIndex] = highScoreNames[scoreIndex + 1];
                                highScores[scoreIndex] = highScores[scoreIndex + 1];
                            }

                        } else {
                            if ((altMode)) {
                                for (scoreIndex = 5; scoreIndex < highScoreCount - 1;
                                     scoreIndex++) {
                                    highScoreNames[scoreIndex] = highScoreNames[scoreIndex + 1];
                                    highScores[scoreIndex] = highScores[scoreIndex + 1];
                                }
                            } else {
                                for (scoreIndex = 0; scoreIndex < highScoreCount -
                                        1; scoreIndex++) {
                                    highScoreNames[scoreIndex] = highScoreNames[scoreIndex + 1];
                                    highScores[scoreIndex] = highScores[scoreIndex + 1];
                                }
                            }
                        }
                        highScoreNames[highScoreCount - 1] = null;
                        // The stored name keeps any '.' placeholders still in nameBuffer.
                        highScoreNames[highScoreCount - 1] = new String(nameBuffer);
                        highScores[highScoreCount - 1] = scoreValue;
                        dialogOverlay.enterScreen(0);
                        loadState = 1;
                        GameSounds.stopWhenInactive();
                        highScoreMode = false;
                        persistState(false);
                    }
                }
            }
        }

        return index;
    }

    /**
     * Recursive flood fill over the six neighbours in directionTable. ORing (groupId + 1) << 4
     * into a cell stops it from equalling matchColor again, so no cell is visited twice. Only the
     * first three cells go into matchBuffer. Neighbouring specials (value 13) are appended to
     * specialX and specialY, possibly repeatedly. Any exception silently ends that branch of the
     * fill.
     */
    public static final void markMatch(int x, int y) {
        try {
            // Shift binds more loosely than +, so this ORs in (groupId + 1) << 4.
            board[x][y][0] |= groupId + 1 << 4;
            if ((matchSize < 3)) {
                matchBuffer[matchSize][0] = x;
                matchBuffer[matchSize][1] = y;
            }

            ++matchSize;
            int direction = 6;

            while ((--direction >= 0)) {
                int nextX = x + directionTable[direction][0];
                int nextY = y + directionTable[direction][1];
                if (((nextX >= 0) && (nextX < GameConfig.boardColumns) && (nextY
                        >= 0) && (nextY < GameConfig.boardRows))) {
                    int cell;
                    if (((cell = board[nextX][nextY][0]) == 13)) {
                        specialX[specialCount] = nextX;
                        specialY[specialCount++] = nextY;
                    }

                    if ((cell == matchColor)) {
                        markMatch(nextX, nextY);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes the absolute value of the next int and its remainder by bound; a draw of -7 with bound
     * 3 gives 7 and then 1. A bound of 0 throws ArithmeticException, and a bound of 1 always gives
     * 0.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

}
