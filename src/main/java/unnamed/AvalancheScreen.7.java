package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvalancheScreen extends BaseCanvas implements Runnable {
    public static int gameState = 0;
    public static boolean soundEnabled = true;
    public static int[] slotValues = new int[10];
    public static int[] effectTimer = new int[10];
    public static boolean paused;
    public static boolean pauseRequested = false;
    public static int cursorPosition = 0;
    public static boolean paused2;
    public static int canvasShakeDuration = 0;
    public static int canvasShakeIntensity = 0;
    public static int[][] board = new int[9][9];
    public static boolean dragging = false;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static int hoverRow = 0;
    public static boolean confirmPending = false;
    public static int enemyCount = 0;
    public static int ownCount = 0;
    public static int bestRow = -1;
    public static int bestCol = -1;
    public static int bestX = -1;
    public static int bestY = -1;
    public static int bonusScore;
    public static boolean canSkip;
    public static boolean dialogVisible;
    public static int alarmTimer;
    public static long elapsedMillis;
    public static int bestCombo;
    public static int cycleCount;
    public static String[] levelNames;
    public static int[] columnWeights;
    public int inputLock;
    public static int activeSlot;
    public static int charCount;
    public static char[] nameBuffer;
    public static int textLength;
    public int[] letterSteps;
    public static int bonusRow;
    public static int scoreThreshold;
    public static boolean bonusRound;
    public static int difficulty3;
    public static int bonusCounter;
    public static int[] glyphX;
    public static int[] glyphY;
    public static byte[] configBytes;
    public static ScreenManager screenManager;
    public static int screenState;
    public static Graphics screenGraphics;
    public static int boardMaxX;
    public static int boardRow;
    public static int clipWidth;
    public static int bonusTotal;
    public static Random random;
    public static int[][][] board2;
    public static int[] cellCols;
    public static int[] cellCols2;
    public static int[] cellColor;
    public static int[] cellMove;
    public static Image digitImage2;
    public static int cellCount;
    public static boolean actionPending;  // a key press is waiting to be handled
    public static int keyCode;            // raw key code of the pending press
    public static boolean fireHeld;
    public static int[][] dirOffsets;
    public static int[][] flagStack;
    public static int matchCount;
    public static int boardRight;
    public static int boardBottom;
    public static int costLevel;
    public static int difficultyLevel;
    public static int[][] moveDeltas;
    public static int activeGroup;
    public static int activeUnitCount;
    public static int[] fallDelays;
    public static int[][][] pieceShapes;
    public static int[] pieceRotations;

    private boolean checkEndCondition() {
        if (paused) {
            cycleCount++;
        } else {
            bestCombo++;
        }

        fireHeld = false;
        boolean finished = false;
        boardMaxX = GameConstants.spawnColumn - 1;
        boardRow = pieceRotations[activeGroup];

        // Copies the active group's shape offsets into moveDeltas, counting down from
        // activeUnitCount - 1 to 0.
        for (int unit = activeUnitCount; --unit >= 0; ) {
            int[] delta = moveDeltas[unit];
            int[] shape = pieceShapes[activeGroup][unit];
            delta[0] = shape[0];
            delta[1] = shape[1];
        }

        // This is a do-while, so the first unit is always placed, even when activeUnitCount is
        // zero; cellCount grows by one per unit placed before a collision.
        int index = 0;
        do {
            int col = boardMaxX + moveDeltas[index][0];
            int row = boardRow + moveDeltas[index][1];
            cellCols[cellCount] = col;
            cellCols2[cellCount] = row;
            cellColor[cellCount++] = fallDelays[index];
            // Rows are stored at half resolution, so row >> 1 maps a unit row to a board2 row;
            // each unit covers two columns, col and col + 1, and any occupied cell there ends the
            // game.
            if (row <= GameConstants.boardRows && (board2[col][row >> 1][0] > 0 || board2[col + 1][row >> 1][0] > 0)) {
                finished = true;
                break;
            }
            ++index;
        } while (index < activeUnitCount);

        if (alarmTimer > 0) {
            --alarmTimer;
        }

        if (!bonusRound && bonusTotal >= 3 && costLevel <= scoreThreshold && alarmTimer == 0) {
            // Picks one of the units just appended, counting back from the end of the cell arrays,
            // and sets its colour to 13. With activeUnitCount 4 and cellCount 10, the index is 9
            // minus a value from 0 to 3, so 6 to 9.
            cellColor[cellCount - nextRandom(activeUnitCount) - 1] = 13;
            if (configBytes[3] == 0 && bonusTotal == 3) {
                dialogVisible = canSkip;
                canSkip = false;
            }

            // Together with the decrement above, this allows at most one such colour change every
            // four calls.
            alarmTimer = 4;
        }

        if (bonusRound) {
            switch (difficulty3) {
                case 0:
                    // In the bonus round, difficulty 0 and 1 end after two minutes of elapsed time
                    // (120000 ms) and difficulty 2 after three minutes (180000 ms).
                    if (elapsedMillis > 120000L) {
                        finished = true;
                    }
                    break;
                case 1:
                    if (elapsedMillis > 120000L) {
                        finished = true;
                    }
                    break;
                case 2:
                    if (elapsedMillis > 180000L) {
                        finished = true;
                    }
                    break;
                default:
                    break;
            }
        }

        return finished;
    }

    private int handleKeyInput(int counter) {
        int lockTicks = ++inputLock;
        // After 20 calls with no key press, the cursor advances to the next letter, unless the
        // current one is '.' or the cursor is already on the last letter.
        if (lockTicks >= 20 && nameBuffer[textLength] != '.' && textLength < GameConstants.nameLength - 1) {
            ++textLength;
            charCount = 0;
            inputLock = 0;
        }

        if (actionPending) {
            actionPending = false;
            // Key codes 50 to 57 are the characters '2' to '9', so key is 0 to 7. letterSteps[i]
            // gives how many letters key i cycles through.
            if (keyCode >= 50 && keyCode <= 57 && textLength < GameConstants.nameLength) {
                int key = keyCode - 50;
                // Pressing a different key than last time starts a new letter, but the cursor is
                // clamped so it never moves past the last position in nameBuffer.
                if (activeSlot != keyCode && nameBuffer[textLength] != '.') {
                    charCount = 0;
                    ++textLength;
                    if (textLength == GameConstants.nameLength) {
                        --textLength;
                    }
                }

                // Each letter starts at 'a' (97); the first letter of the name starts at 'A' (65).
                // Example: if letterSteps begins {3, 3}, key 1 (code 51) gives 'a' + 3 = 'd', and
                // repeated presses give 'e', then 'f'.
                nameBuffer[textLength] = 97;
                if (textLength == 0) {
                    nameBuffer[textLength] = 65;
                }

                for (counter = 0; counter < key; ++counter) {
                    nameBuffer[textLength] += letterSteps[counter];
                }

                nameBuffer[textLength] += charCount;
                ++charCount;
                // charCount wraps, so repeated presses of one key cycle through its letters.
                if (charCount >= letterSteps[key]) {
                    charCount = 0;
                }

                inputLock = 0;
                activeSlot = keyCode;
            } else if (keyCode == -7) {
                if (textLength > 0 && nameBuffer[textLength] == '.') {
                    --textLength;
                }

                nameBuffer[textLength] = '.';
            } else if (keyCode == -6) {
                // Pads the stored name with spaces up to nameLength; the loop runs at most
                // nameLength times.
                if (levelNames[bonusRow - 1].length() < GameConstants.nameLength) {
                    for (counter = 0; counter < GameConstants.nameLength; ++counter) {
                        StringBuffer buffer = new StringBuffer();
                        String[] names = levelNames;
                        int last = bonusRow - 1;
                        names[last] = buffer.append(names[last]).append(" ").toString();
                        if (levelNames[bonusRow - 1].length() == GameConstants.nameLength) {
                            break;
                        }
                    }
                }

                int slot = 0;
                int score;
                // The table start depends on the mode: 10 when pauseRequested, 5 when paused,
                // otherwise 0. bonusScore is recorded in the first case and difficultyLevel
                // otherwise.
                if (pauseRequested) {
                    slot = 10;
                    score = bonusScore;
                } else {
                    score = difficultyLevel;
                    if (paused) {
                        slot = 5;
                    }
                }

                // shift the entries up and store the new one in the last slot
                while (true) {
                    int current = slot;
                    // Once the shift reaches entry bonusRow - 1, the new name and score go in
                    // there, the screen and sound are reset, and the state is saved with
                    // persistState(false).
                    if (current >= bonusRow - 1) {
                        levelNames[bonusRow - 1] = null;
                        int last = bonusRow - 1;
                        char[] chars = nameBuffer;
                        levelNames[last] = new String(chars, 0, chars.length);
                        columnWeights[bonusRow - 1] = score;
                        screenManager.setMode(0);
                        screenState = 1;
                        SoundPlayer.stop();
                        pauseRequested = false;
                        persistState(false);
                        break;
                    }

                    int next = current + 1;
                    // Each entry moves one place toward the start of its block, which drops the
                    // entry at slot.
                    levelNames[current] = levelNames[next];
                    columnWeights[slot] = columnWeights[next];
                    slot = next;
                }
            }
        }

        return counter;
    }

    // Marks the cell and, recursively, its neighbours of the same kind; neighbours of kind 13 are collected.
    public static final void revealArea(int col, int row) {
        try {
            int startCol = col;
            int startRow = row;
            // Tags the cell with a group id, matchCount + 1, in bits 4 and up. The low bits are
            // kept, so a tagged cell no longer equals boardRight and is not visited again.
            board2[col][row][0] |= matchCount + 1 << 4;
            // Only the first three cells are recorded, but boardBottom still counts every cell in
            // the group.
            if (boardBottom < 3) {
                flagStack[boardBottom][0] = col;
                flagStack[boardBottom][1] = row;
            }

            ++boardBottom;

            // Six directions, taken from dirOffsets, are checked from the start cell.
            for (int dir = 6; --dir >= 0; ) {
                col = startCol + dirOffsets[dir][0];
                row = startRow + dirOffsets[dir][1];
                if (col >= 0 && col < GameConstants.boardColumns && row >= 0 && row < GameConstants.boardRows) {
                    int cell;
                    // Compares the whole value, so a cell holding 13 with no tag bits is collected
                    // in glyphX and glyphY; bonusCounter grows with each one.
                    if ((cell = board2[col][row][0]) == 13) {
                        glyphX[bonusCounter] = col;
                        glyphY[bonusCounter++] = row;
                    }

                    if (cell == boardRight) {
                        revealArea(col, row);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static final int nextRandom(int bound) {
        // Math.abs(Integer.MIN_VALUE) stays negative, so in that one case the result can be
        // negative; bound must be positive or the modulo throws ArithmeticException.
        return Math.abs(random.nextInt()) % bound;
    }

    // Quicksort of the cell arrays by their row value.
    private void sortByKey(int low, int high) {
        // clipWidth holds the current recursion depth while the sort runs, and is restored on
        // return.
        ++clipWidth;
        int left = low;
        int right = high;
        // The middle element is the pivot; left + right >> 1 parses as (left + right) >> 1.
        int pivot = cellCols2[left + right >> 1];

        while (left <= right) {
            while (left < high && cellCols2[left] < pivot) {
                ++left;
            }

            while (right > low && cellCols2[right] > pivot) {
                --right;
            }

            // All four parallel arrays are swapped together so that each cell's column, row,
            // colour and move stay aligned.
            if (left <= right) {
                int tmp = cellCols[left];
                cellCols[left] = cellCols[right];
                cellCols[right] = tmp;
                tmp = cellCols2[left];
                cellCols2[left] = cellCols2[right];
                cellCols2[right] = tmp;
                tmp = cellColor[left];
                cellColor[left] = cellColor[right];
                cellColor[right] = tmp;
                tmp = cellMove[left];
                cellMove[left] = cellMove[right];
                cellMove[right] = tmp;
                ++left;
                --right;
            }
        }

        if (low < right) {
            this.sortByKey(low, right);
        }

        if (left < high) {
            this.sortByKey(left, high);
        }

        --clipWidth;
    }

    // Draws the number centred on x, with a separator glyph between groups of three digits.
    public final void drawNumber(int value, int x, int y) {
        // Negative values are drawn as 0.
        if (value < 0) {
            value = 0;
        }

        int remaining = value;
        int digitCount = 0;

        do {
            remaining /= 10;
            ++digitCount;
        } while (remaining > 0);

        // Starts from the right edge of a block of width digitWidth * digitCount centred on x, and
        // draws the digits from right to left.
        int halfWidth = GameConstants.digitWidth * digitCount >> 1;
        int position = 1;
        x += halfWidth;

        int drawX;
        do {
            x -= GameConstants.digitWidth;
            int digit = value % 10;
            // Before the 4th, 7th and later digits, glyph 10 of the strip is drawn as a separator
            // and x moves left by one extra cell. The two single-pixel steps leave a one-pixel gap
            // on each side.
            if (position > 1 && position % 3 == 1) {
                ++x;
                screenGraphics.setClip(x, y + 1, GameConstants.digitWidth, GameConstants.digitHeight);
                drawX = x - GameConstants.digitWidth * 10;
                screenGraphics.drawImage(digitImage2, drawX, y + 1, 0);
                ++x;
                x -= GameConstants.digitWidth;
            }

            screenGraphics.setClip(x, y, GameConstants.digitWidth, GameConstants.digitHeight);
            // digitImage2 is a horizontal strip of glyphs, each digitWidth wide. Shifting the
            // image left by digitWidth * digit puts the wanted glyph inside the clip.
            drawX = x - GameConstants.digitWidth * digit;
            screenGraphics.drawImage(digitImage2, drawX, y, 0);
            value /= 10;
            ++position;
        } while (value > 0);
    }

    /**
     * Runs the action over every cell, in column-major order. It returns 0 when any empty cell is
     * involved, and otherwise the result of action 4 or 5, or -1.
     */
    private int applyCellAction(int col, int row, int action) {
        int own = 0;
        int enemy = 0;
        boolean hasEmpty = false;
        boolean noBs = true;
        boolean noRs = true;
        int ret = -1;

        for (int x = 0; x < GameConstants.gridWidth; ++x) {
            for (int y = 0; y < GameConstants.gridHeight; ++y) {
                int delta;
                switch (action) {
                    case -6:
                        if (board[y][x] == -6) {
                            board[y][x] = -3;
                        }
                        break;
                    case -5:
                        if (this.dragging && !this.confirmPending) {
                            if (board[y][x] == -2) {
                                // The value is the squared distance, so delta < 4 means within one
                                // step, including diagonals (1 + 1 = 2). delta < 8 reaches two
                                // steps in a straight line (4), or one step plus a diagonal (5).
                                delta = (x - col) * (x - col) + (y - row) * (y - row);
                                if (delta < 4) {
                                    board[y][x] = -3;
                                } else {
                                    board[y][x] = 0;
                                }
                            }
                        } else if (board[y][x] == 2) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4) {
                                board[y][x] = 3;
                            } else {
                                board[y][x] = 0;
                            }
                        }
                        break;
                    case -3:
                        if (this.dragging && !this.confirmPending) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4 && board[y][x] == 3) {
                            }
                        } else {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4 && board[y][x] == -3) {
                            }
                        }
                        break;
                    case -2:
                        if (board[y][x] == -2) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4) {
                                board[y][x] = -3;
                            } else {
                                board[y][x] = 0;
                            }
                        }
                        break;
                    case -1:
                        if (board[y][x] == -1 || board[y][x] == 1) {
                            board[y][x] = 0;
                        }

                        if (this.dragging && !this.confirmPending) {
                            if (board[y][x] == 3) {
                                delta = (x - col) * (x - col) + (y - row) * (y - row);
                                if (delta < 4) {
                                    board[y][x] = -6;
                                    paused2 = true;
                                    ret = 0;
                                }
                            }

                            // The acting cell is written inside the loop, on every pass, and that
                            // can affect cells scanned later.
                            board[row][col] = -3;
                        } else {
                            if (board[y][x] == -3) {
                                delta = (x - col) * (x - col) + (y - row) * (y - row);
                                if (delta < 4) {
                                    board[y][x] = 6;
                                    paused2 = true;
                                    ret = 0;
                                }
                            }

                            board[row][col] = 3;
                        }
                        break;
                    case 0:
                        if (board[y][x] == -1 || board[y][x] == 1) {
                            board[y][x] = 0;
                        }

                        if (board[y][x] == 3) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4) {
                                board[y][x] = -6;
                                paused2 = true;
                                ret = 0;
                            }
                        }

                        if (board[y][x] == -2) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4) {
                                board[y][x] = -3;
                            } else {
                                board[y][x] = 0;
                            }
                        }

                        board[row][col] = -3;
                        break;
                    case 1:
                        delta = (x - col) * (x - col) + (y - row) * (y - row);
                        if (delta < 4 && board[y][x] == 0) {
                            board[y][x] = -1;
                            hasEmpty = true;
                        }

                        delta = (x - col) * (x - col) + (y - row) * (y - row);
                        if (delta < 8 && board[y][x] == 0) {
                            board[y][x] = 1;
                            hasEmpty = true;
                        }

                        // Case 1 marks the chosen cell as -2 and marks empty cells near it: -1
                        // when adjacent, 1 when farther out.
                        board[row][col] = -2;
                        break;
                    case 2:
                        if (board[y][x] == -1 || board[y][x] == 1) {
                            board[y][x] = 0;
                        }

                        if (this.dragging && !this.confirmPending) {
                            if (board[y][x] == -2) {
                                board[y][x] = -3;
                            }
                        } else if (board[y][x] == 2) {
                            board[y][x] = 3;
                        }
                        break;
                    case 3:
                        delta = (x - col) * (x - col) + (y - row) * (y - row);
                        if (delta < 4 && board[y][x] == 0) {
                            board[y][x] = -1;
                            hasEmpty = true;
                        }

                        delta = (x - col) * (x - col) + (y - row) * (y - row);
                        if (delta < 8 && board[y][x] == 0) {
                            board[y][x] = 1;
                            hasEmpty = true;
                        }
                        break;
                    case 4:
                        if (board[y][x] == 0) {
                            hasEmpty = true;
                        }

                        if (board[y][x] == -3) {
                            ++own;
                        }

                        if (board[y][x] == 3) {
                            ++enemy;
                        }
                        break;
                    case 5:
                        // Checks, for each empty cell, whether any -3 or 3 lies within squared
                        // distance 8. With no empty cells, noBs and noRs both stay true, so ret
                        // ends as 2.
                        if (board[y][x] == 0) {
                            for (int x2 = 0; x2 < GameConstants.gridWidth; ++x2) {
                                for (int y2 = 0; y2 < GameConstants.gridHeight; ++y2) {
                                    delta = (x2 - x) * (x2 - x) + (y2 - y) * (y2 - y);
                                    if (delta < 8) {
                                        if (board[y2][x2] == -3) {
                                            noRs = false;
                                        }

                                        if (board[y2][x2] == 3) {
                                            noBs = false;
                                        }
                                    }
                                }
                            }
                        }

                        if (noBs) {
                            ret = 1;
                        }

                        if (noRs) {
                            ret = 2;
                        }

                        if (!noRs && !noBs) {
                            ret = 0;
                            hasEmpty = true;
                        }
                        break;
                    case 6:
                        if (this.dragging && !this.confirmPending) {
                            if (board[y][x] == -6) {
                                board[y][x] = -3;
                                ret = 0;
                            }
                        } else if (board[y][x] == 6) {
                            board[y][x] = 3;
                            ret = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (action == 4) {
            ownCount = own;
            enemyCount = enemy;
            // Compares the counts of -3 and 3: a tie gives 3, more -3 gives 2, and more 3 gives 1.
            // Any empty cell overrides this with 0.
            if (own == enemy) {
                ret = 3;
            }

            if (own > enemy) {
                ret = 2;
            }

            if (own < enemy) {
                ret = 1;
            }
        }

        if (hasEmpty) {
            ret = 0;
        }

        return ret;
    }

    // Steps the cursor in the given direction, skipping cells of kind -4.
    private void moveCursor(int col, int row, int dir, int cursor) {
        // dir is the column step and cursor is the row step, each -1, 0 or 1. Cells of kind -4 are
        // jumped over by recursing; the cursor does not move if the step leaves the grid.
        switch (dir) {
            case -1:
                switch (cursor) {
                    case -1:
                        --col;
                        --row;
                        if (col >= 0 && row >= 0) {
                            if (board[row][col] == -4) {
                                this.moveCursor(col, row, dir, cursor);
                            } else {
                                cursorCol = col;
                                cursorRow = row;
                            }
                        }
                        break;
                    case 0:
                        --col;
                        if (col < 0) {
                            break;
                        }

                        if (board[row][col] == -4) {
                            this.moveCursor(col, row, dir, cursor);
                        } else {
                            cursorCol = col;
                        }
                        break;
                    case 1:
                        --col;
                        ++row;
                        if (col >= 0 && row < GameConstants.gridHeight) {
                            if (board[row][col] == -4) {
                                this.moveCursor(col, row, dir, cursor);
                            } else {
                                cursorCol = col;
                                cursorRow = row;
                            }
                        }
                }
                break;
            case 0:
                switch (cursor) {
                    case -1:
                        --row;
                        if (row < 0) {
                            break;
                        }

                        if (board[row][col] == -4) {
                            this.moveCursor(col, row, dir, cursor);
                        } else {
                            cursorRow = row;
                        }
                        break;
                    case 1:
                        ++row;
                        if (row >= GameConstants.gridHeight) {
                            break;
                        }

                        if (board[row][col] == -4) {
                            this.moveCursor(col, row, dir, cursor);
                        } else {
                            cursorRow = row;
                        }
                }
                break;
            case 1:
                switch (cursor) {
                    case -1:
                        ++col;
                        --row;
                        if (col < GameConstants.gridWidth && row >= 0) {
                            if (board[row][col] == -4) {
                                this.moveCursor(col, row, dir, cursor);
                            } else {
                                cursorCol = col;
                                cursorRow = row;
                            }
                        }
                        break;
                    case 0:
                        ++col;
                        if (col >= GameConstants.gridWidth) {
                            break;
                        }

                        if (board[row][col] == -4) {
                            this.moveCursor(col, row, dir, cursor);
                        } else {
                            cursorCol = col;
                        }
                        break;
                    case 1:
                        ++col;
                        ++row;
                        if (col < GameConstants.gridWidth && row < GameConstants.gridHeight) {
                            if (board[row][col] == -4) {
                                this.moveCursor(col, row, dir, cursor);
                            } else {
                                cursorCol = col;
                                cursorRow = row;
                            }
                        }
                }
        }

    }

    /**
     * Picks a move for the given player. It looks at empty cells within squared distance 8 of the
     * player's pieces, and scores each by how many opponent cells (-player) are adjacent, plus one
     * if the empty cell itself is adjacent.
     */
    private void findBestCell(int player) {
        int ent = 0;
        int entCount = 0;

        for (int col = 0; col < GameConstants.gridWidth; ++col) {
            for (int row = 0; row < GameConstants.gridHeight; ++row) {
                if (board[row][col] == player) {
                    boolean nearOpponent = false;

                    for (int v = 0; v < GameConstants.gridWidth; ++v) {
                        for (int sv = 0; sv < GameConstants.gridHeight; ++sv) {
                            int delta = (v - col) * (v - col) + (sv - row) * (sv - row);
                            if (delta < 8 && board[sv][v] == 0) {
                                entCount = 0;
                                int delta2 = (v - col) * (v - col) + (sv - row) * (sv - row);
                                if (delta2 < 4) {
                                    ++entCount;
                                }

                                for (int x3 = 0; x3 < GameConstants.gridWidth; ++x3) {
                                    for (int y3 = 0; y3 < GameConstants.gridHeight; ++y3) {
                                        int delta3 = (x3 - v) * (x3 - v) + (y3 - sv) * (y3 - sv);
                                        if (delta3 < 4 && board[y3][x3] == -player) {
                                            ++entCount;
                                            nearOpponent = true;
                                        }
                                    }
                                }

                                // A higher score wins. Ties favour a cell with an opponent nearby,
                                // and random 1-in-10 draws break other ties and sometimes take a
                                // score of 8 or more. nearOpponent is not reset for each
                                // candidate.
                                if (entCount >= 8 && this.nextRandom(10) == 1 || ent < entCount || ent == entCount && nearOpponent || ent == entCount && this.nextRandom(10) == 1 && !nearOpponent) {
                                    ent = entCount;
                                    // bestRow and bestCol get the source column and row, in that
                                    // order; bestX and bestY get the target column and row.
                                    bestRow = col;
                                    bestCol = row;
                                    bestX = v;
                                    bestY = sv;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
