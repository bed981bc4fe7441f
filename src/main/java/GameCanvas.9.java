/*
 * Canvas that keeps a grid of coloured cells, finds and scores lines of three or more cells, and
 * loads or frees image sets as the game moves between screens. It also draws numbers from a digit
 * strip and turns key codes into the values passed to the base canvas. Nearly all state is in
 * public static fields, so the board arrays, score counters and images are shared with any other
 * code that reads them. changeScreen decides which of three image groups is loaded and calls
 * resetBoard whenever screen 12 starts. markMatches then reads cellFrame and cellContent and
 * writes cellFlag, cellCounts and the score fields. The board arrays and brickImages must be
 * allocated, and barPainter assigned, before these methods run.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    /**
     * Chooses which level-button image loadGameImages loads.
     */
    public static int endingType;
    public static int[] cellColors;
    public static byte[][] levelData;
    public static boolean paused;
    public static int frameCounter2;
    public static boolean introDone2;
    public static int[] nameCharSteps;
    public static int[] slotValues;
    public static int bonusCount2;
    public static boolean gameStarted;
    public static boolean finished;
    public static int dropTimer;
    public static boolean hasNextLevel;
    public static boolean bouncePending;
    public static boolean bounceUp;
    public static int bounceDelay;
    public static Image cellImage;
    public static Image distantImage;
    public static Image cursorImage;
    public static Image iconImage;
    public static Image backdropImage2;
    public static int animFrame;
    public static boolean armed;
    public static boolean helpShown;
    public static boolean bonusActive;
    /**
     * Every cleared line sets effectTimer to 10 and adds its bonusAmount to floatOffset.
     */
    public static int effectTimer;
    public static int floatOffset;
    /**
     * After a clear these hold one past the first end of the last line cleared.
     */
    public static int comboCol;
    public static int comboRow;
    /**
     * Per-entity slot arrays, all indexed up to GameConfig.entityCount - 1.
     */
    public static int[] ammoCount;
    public static int[] entityY;
    public static int[] ageA;
    public static int[] ageB;
    public static int[] ages;
    public static int[] entityState;
    public static int[] entitySpeed;
    public static int cursor;
    /**
     * Colour of each cell, indexed [row][col]; markMatches compares this value along a line.
     */
    public static int[][] cellFrame;
    /**
     * markMatches treats 1 as a coloured piece and 2 as a wildcard that joins any run; resetBoard
     * fills every cell with 0.
     */
    public static int[][] cellContent;
    /**
     * Set to -1 by resetBoard and to 6 for every cell of a line that markMatches clears.
     */
    public static int[][] cellFlag;
    public static Image boardImage;
    public static Image[] brickImages;
    public static Image backdropImage;
    public static Image digitStrip;
    public static Image dustImage;
    public static int playerX;
    public static int boardY;
    public static boolean isFirstRun;
    public static boolean isTransition;
    public static int selectedCol;
    public static int cameraX;
    public static int cameraY;
    public static int gridX;
    public static int levelIndex;
    /**
     * Score of the most recently cleared line.
     */
    public static int bonusAmount;
    /**
     * Running score total; each cleared line adds its bonusAmount, and resetBoard does not clear
     * it.
     */
    public static int highScoreValue;
    public static int bonus;
    /**
     * Length of the last cleared line minus two.
     */
    public static int matchCount;
    public static int clearedCount;
    public static int hudValueB;
    public static int hudIndexC;
    public static int timeLeft;
    public static int bestScore;
    public static int bestTime;
    public static int[][] cellCounts;
    public static int currentFrame;
    public static boolean active;
    public static boolean collapsing;
    public static boolean imagesReady;
    public static boolean isInputEnabled;
    public static Image explosionImage;
    public static Image flashImage;
    public static Image frameImage;
    public static Image bonusesImage;
    public static Image altSpriteA;
    public static Image altSpriteB;
    public static Image highLevelImage;
    public static Image imgBasketSide;
    public static Graphics graphics;
    public static Image buttonImageA;
    public static Image buttonImageB;
    public static Image buttonImageC;
    public static Image digitImage;
    public static Image backdrop;

    public Sprite birdSprites;
    public Sprite leafSprites;
    public Sprite butterflySprites;
    public Sprite acornSprite;
    public Sprite cloudSprite;

    /**
     * Shared sprite whose position every image-loading method resets to GameConfig.spriteX and
     * spriteY.
     */
    public static Sprite barPainter;
    /**
     * Stays -1 until changeScreen first loads a screen, then holds the last screen whose images
     * were loaded.
     */
    private int currentState = -1;

    /**
     * Looks for lines of three or more matching cells through the given cell
     * (vertical, horizontal and both diagonals) and marks them as cleared.
     * A cell with content 2 acts as a wildcard taking the colour of a neighbour.
     */
    public final boolean markMatches(int col, int row) {
        // One call can score in several directions. Each scoring run overwrites bonusAmount,
        // matchCount, comboCol and comboRow, so afterwards these describe the last direction that
        // scored. highScoreValue and floatOffset hold the sum of all of them.
        int count = 0;
        int endRow = row;
        int startRow = row;
        boolean found = false;
        boolean check = true;

        try {
            boolean retry = false;
            // Each direction starts from the cell's own colour. A wildcard takes a neighbour's
            // colour instead, and check becomes false when no neighbour has content 1 or 2, which
            // skips that direction.
            int color = cellFrame[row][col];
            int r;
            int c;
            if (cellContent[row][col] == 2) {
                // Vertical: the neighbour above is tried first. retry records that the neighbour
                // below can supply a second colour if the first run is too short.
                if (row > 0 && (cellContent[row - 1][col] == 1 || cellContent[row - 1][col] == 2)) {
                    if (row < GameConfig.rowCount - 1) {
                        retry = true;
                    }

                    color = cellFrame[row - 1][col];
                } else if (cellContent[row + 1][col] == 1 || cellContent[row + 1][col] == 2) {
                    color = cellFrame[row + 1][col];
                } else {
                    check = false;
                }
            }

            if (check) {
                // The condition groups as (same colour and content 1) or content 2, so a wildcard
                // cell continues a run whatever its colour. This loop counts downward from the row
                // below. The next loop counts upward from the cell itself, so the cell is counted
                // once. Example: colour 3 in rows 4, 5 and 6 with the call on row 5 gives count 3,
                // startRow 4 and endRow 6.
                for (r = row + 1; r < GameConfig.rowCount && (cellFrame[r][col] == color &&
                        cellContent[r][col] == 1 || cellContent[r][col] == 2); ++r) {
                    ++count;
                    endRow = r;
                }

                for (r = row; r >= 0 && (cellFrame[r][col] == color && cellContent[r][col] == 1 || cellContent[r][col] == 2); --r) {
                    ++count;
                    startRow = r;
                }

                // Only when the colour above gave fewer than three cells is the column counted
                // again with the colour below. This second pass overwrites startRow and endRow.
                if (cellContent[row][col] == 2 && count < 3 && retry) {
                    count = 0;
                    color = cellFrame[row + 1][col];

                    for (r = row + 1; r < GameConfig.rowCount && (cellFrame[r][col] == color && cellContent[r][col] == 1 || cellContent[r][col] == 2); ++r) {
                        ++count;
                        endRow = r;
                    }

                    for (r = row; r >= 0 && (cellFrame[r][col] == color && cellContent[r][col] == 1 || cellContent[r][col] == 2); --r) {
                        ++count;
                        startRow = r;
                    }
                }

                if (count >= 3) {
                    comboCol = col;
                    // comboRow is one below the lowest cleared row.
                    comboRow = endRow + 1;

                    // Each cell of the run gets flag 6 and a zeroed cellCounts entry. Its colour
                    // and content are left unchanged.
                    for (r = endRow; r >= startRow; --r) {
                        cellFlag[r][col] = 6;
                        cellCounts[r][col] = 0;
                    }

                    // Vertical score: exactly three cells give 100, a run equal to
                    // GameConfig.columnCount gives 500, and any other length gives 1000.
                    if (count == 3) {
                        bonusAmount = 100;
                    } else if (count == GameConfig.columnCount) {
                        bonusAmount = 500;
                    } else {
                        bonusAmount = 1000;
                    }

                    if (levelIndex == 4) {
                        helpShown = true;
                    }

                    effectTimer = 10;
                    floatOffset += bonusAmount;
                    // Three cells give matchCount 1 and five give 3. On levels 2 and 3 the line
                    // sets bestScore to 1 and adds nothing to clearedCount. On other levels
                    // matchCount is added to clearedCount.
                    matchCount = count - 3 + 1;
                    highScoreValue += bonusAmount;
                    if (levelIndex == 2 || levelIndex == 3) {
                        bestScore = 1;
                    } else {
                        bestScore = 0;
                        clearedCount += matchCount;
                    }

                    found = true;
                }
            }

            // Horizontal: a wildcard takes its right neighbour's colour first and sets retry when
            // there is a column to its left. Otherwise it takes the left neighbour's colour.
            count = 0;
            retry = false;
            check = true;
            color = cellFrame[row][col];
            if (cellContent[row][col] == 2) {
                if (col + 1 < GameConfig.columnCount && (cellContent[row][col + 1] == 1 || cellContent[row][col + 1] == 2)) {
                    if (col > 0) {
                        retry = true;
                    }

                    color = cellFrame[row][col + 1];
                } else if (col > 0 && (cellContent[row][col - 1] == 1 || cellContent[row][col - 1] == 2)) {
                    color = cellFrame[row][col - 1];
                } else {
                    check = false;
                }
            }

            int startCol = col;
            int endCol = col;
            if (check) {
                // Counts left from the cell itself, then right from col + 1. startCol and endCol
                // bound the run.
                for (c = col; c >= 0 && (cellFrame[row][c] == color && cellContent[row][c] == 1 || cellContent[row][c] == 2); --c) {
                    ++count;
                    startCol = c;
                }

                for (c = col + 1; c < GameConfig.columnCount && (cellFrame[row][c] == color && cellContent[row][c] == 1 || cellContent[row][c] == 2); ++c) {
                    ++count;
                    endCol = c;
                }

                // With a wildcard that has pieces on both sides, the run in the right neighbour's
                // colour is scored if it is long enough. The row is then counted again in the left
                // neighbour's colour, and the block below scores that run. One wildcard can
                // therefore complete two differently coloured lines in the same row.
                if (cellContent[row][col] == 2 && retry) {
                    if (count >= 3) {
                        // comboCol is one past the leftmost cleared column.
                        comboCol = startCol + 1;
                        comboRow = row;

                        for (c = startCol; c <= endCol; ++c) {
                            cellFlag[row][c] = 6;
                            cellCounts[row][c] = 0;
                        }

                        // Horizontal score: three cells give 500, a run of GameConfig.columnCount
                        // gives 5000, and other lengths give 2500. On levelIndex 4 a horizontal
                        // line sets armed.
                        if (count == 3) {
                            bonusAmount = 500;
                        } else if (count == GameConfig.columnCount) {
                            bonusAmount = 5000;
                        } else {
                            bonusAmount = 2500;
                        }

                        if (levelIndex == 4) {
                            armed = true;
                        }

                        matchCount = count - 3 + 1;
                        highScoreValue += bonusAmount;
                        effectTimer = 10;
                        floatOffset += bonusAmount;
                        // In the horizontal case it is levels 1 and 2 that set bestScore instead
                        // of adding to clearedCount.
                        if (levelIndex == 1 || levelIndex == 2) {
                            bestScore = 1;
                        } else {
                            bestScore = 0;
                            clearedCount += matchCount;
                        }

                        found = true;
                    }

                    count = 0;
                    startCol = col;
                    endCol = col;
                    color = cellFrame[row][col - 1];

                    for (c = col; c >= 0 && (cellFrame[row][c] == color && cellContent[row][c] == 1 || cellContent[row][c] == 2); --c) {
                        ++count;
                        startCol = c;
                    }

                    for (c = col + 1; c < GameConfig.columnCount && (cellFrame[row][c] == color && cellContent[row][c] == 1 || cellContent[row][c] == 2); ++c) {
                        ++count;
                        endCol = c;
                    }
                }

                // Scores a horizontal run for an ordinary cell, or the left-colour recount for a
                // wildcard, using the same table as above.
                if (count >= 3) {
                    comboCol = startCol + 1;
                    comboRow = row;

                    for (c = startCol; c <= endCol; ++c) {
                        cellFlag[row][c] = 6;
                        cellCounts[row][c] = 0;
                    }

                    if (count == 3) {
                        bonusAmount = 500;
                    } else if (count == GameConfig.columnCount) {
                        bonusAmount = 5000;
                    } else {
                        bonusAmount = 2500;
                    }

                    if (levelIndex == 4) {
                        armed = true;
                    }

                    matchCount = count - 3 + 1;
                    highScoreValue += bonusAmount;
                    effectTimer = 10;
                    floatOffset += bonusAmount;
                    if (levelIndex == 1 || levelIndex == 2) {
                        bestScore = 1;
                    } else {
                        bestScore = 0;
                        clearedCount += matchCount;
                    }

                    found = true;
                }
            }

            // Down-right diagonal, where row and column rise together: a wildcard takes the colour
            // of the cell down-right, otherwise the cell up-left.
            count = 0;
            retry = false;
            check = true;
            color = cellFrame[row][col];
            if (cellContent[row][col] == 2) {
                if (col + 1 < GameConfig.columnCount && row + 1 < GameConfig.rowCount && (cellContent[row + 1][col + 1] == 1 || cellContent[row + 1][col + 1] == 2)) {
                    if (col > 0 || row > 0) {
                        retry = true;
                    }

                    color = cellFrame[row + 1][col + 1];
                } else if (col > 0 && row > 0 && (cellContent[row - 1][col - 1] == 1 || cellContent[row - 1][col - 1] == 2)) {
                    color = cellFrame[row - 1][col - 1];
                } else {
                    check = false;
                }
            }

            if (check) {
                startCol = col;
                endCol = col;
                startRow = row;
                endRow = row;
                c = col;
                // Walks up-left from the cell inclusive, then down-right from (row + 1, col + 1).
                // The start values keep the upper-left end and the end values keep the lower-right
                // end. Example: matching cells at (2,2), (3,3) and (4,4) with the call on (3,3)
                // give count 3, start (2,2) and end (4,4).
                for (r = row; r >= 0 && c >= 0
                        && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); --r, --c) {
                    ++count;
                    startCol = c;
                    startRow = r;
                }

                c = col + 1;
                for (r = row + 1; r < GameConfig.rowCount && c < GameConfig.columnCount
                        && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); ++r, ++c) {
                    ++count;
                    endCol = c;
                    endRow = r;
                }

                if (cellContent[row][col] == 2 && count < 3 && retry) {
                    if (count >= 3) {
                        comboCol = startCol + 1;
                        comboRow = row;

                        for (c = startCol; c <= endCol; ++c) {
                            cellFlag[row][c] = 6;
                            cellCounts[row][c] = 0;
                        }

                        if (count == 3) {
                            bonusAmount = 1000;
                        } else if (count == GameConfig.columnCount) {
                            bonusAmount = 7500;
                        } else {
                            bonusAmount = 5000;
                        }

                        if (levelIndex == 4) {
                            bonusActive = true;
                        }

                        matchCount = count - 3 + 1;
                        highScoreValue += bonusAmount;
                        effectTimer = 10;
                        floatOffset += bonusAmount;
                        if (levelIndex == 1 || levelIndex == 2) {
                            bestScore = 1;
                        } else {
                            bestScore = 0;
                            clearedCount += matchCount;
                        }

                        found = true;
                    }

                    startCol = col;
                    endCol = col;
                    count = 0;
                    color = cellContent[row + 1][col + 1];

                    c = col;
                    for (r = row; r >= 0 && c >= 0
                            && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); --r, --c) {
                        ++count;
                        startCol = c;
                        startRow = r;
                    }

                    c = col + 1;
                    for (r = row + 1; r < GameConfig.rowCount && c < GameConfig.columnCount
                            && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); ++r, ++c) {
                        ++count;
                        endCol = c;
                        endRow = r;
                    }
                }

                // Clears from the upper-left end, one row and one column per step, and puts
                // comboCol and comboRow one past that end. Diagonal score: 1000 for three cells,
                // 7500 for a run of GameConfig.columnCount, and 5000 otherwise. levelIndex 4 sets
                // bonusActive, and levels 1 and 3 set bestScore.
                if (count >= 3) {
                    comboCol = startCol + 1;
                    comboRow = startRow + 1;
                    c = startCol;

                    for (r = startRow; r <= endRow && c <= endCol; ++r, ++c) {
                        cellFlag[r][c] = 6;
                        cellCounts[r][c] = 0;
                    }

                    if (count == 3) {
                        bonusAmount = 1000;
                    } else if (count == GameConfig.columnCount) {
                        bonusAmount = 7500;
                    } else {
                        bonusAmount = 5000;
                    }

                    if (levelIndex == 4) {
                        bonusActive = true;
                    }

                    matchCount = count - 3 + 1;
                    highScoreValue += bonusAmount;
                    effectTimer = 10;
                    floatOffset += bonusAmount;
                    if (levelIndex == 1 || levelIndex == 3) {
                        bestScore = 1;
                    } else {
                        bestScore = 0;
                        clearedCount += matchCount;
                    }

                    found = true;
                }
            }

            // Anti-diagonal: a wildcard takes the colour of the cell down-left, otherwise the cell
            // up-right.
            count = 0;
            check = true;
            color = cellFrame[row][col];
            if (cellContent[row][col] == 2) {
                if (col > 0 && row < GameConfig.rowCount - 1 && (cellContent[row + 1][col - 1] == 1 || cellContent[row + 1][col - 1] == 2)) {
                    color = cellFrame[row + 1][col - 1];
                } else if (row > 0 && col < GameConfig.columnCount - 1 && (cellContent[row - 1][col + 1] == 1 || cellContent[row - 1][col + 1] == 2)) {
                    color = cellFrame[row - 1][col + 1];
                } else {
                    check = false;
                }
            }

            if (check) {
                // startRow is the lower end of this diagonal, endRow the upper end
                startCol = col;
                endCol = col;
                startRow = row;
                endRow = row;
                c = col;
                // Walks up-right from the cell inclusive, then down-left from (row + 1, col - 1).
                // Example: cells at (5,1), (4,2) and (3,3) with the call on (4,2) give endRow 3,
                // endCol 3, startRow 5, startCol 1 and count 3.
                for (r = row; r >= 0 && c < GameConfig.columnCount
                        && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); --r, ++c) {
                    ++count;
                    endCol = c;
                    endRow = r;
                }

                c = col - 1;
                for (r = row + 1; r < GameConfig.rowCount && c >= 0
                        && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); ++r, --c) {
                    ++count;
                    startCol = c;
                    startRow = r;
                }

                if (cellContent[row][col] == 2 && col + 1 < GameConfig.columnCount && row - 1 >= 0 && count < 3) {
                    if (count >= 3) {
                        comboCol = startCol + 1;
                        comboRow = row;

                        for (c = startCol; c <= endCol; ++c) {
                            cellFlag[row][c] = 6;
                            cellCounts[row][c] = 0;
                        }

                        if (count == 3) {
                            bonusAmount = 1000;
                        } else if (count == GameConfig.columnCount) {
                            bonusAmount = 7500;
                        } else {
                            bonusAmount = 5000;
                        }

                        if (levelIndex == 4) {
                            bonusActive = true;
                        }

                        matchCount = count - 3 + 1;
                        highScoreValue += bonusAmount;
                        effectTimer = 10;
                        floatOffset += bonusAmount;
                        if (levelIndex == 1 || levelIndex == 2) {
                            bestScore = 1;
                        } else {
                            bestScore = 0;
                            clearedCount += matchCount;
                        }

                        found = true;
                    }

                    count = 0;
                    color = cellContent[row - 1][col + 1];
                    startCol = col;
                    endCol = col;
                    startRow = row;
                    endRow = row;

                    c = col;
                    for (r = row; r >= 0 && c < GameConfig.columnCount
                            && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); --r, ++c) {
                        ++count;
                        endCol = c;
                        endRow = r;
                    }

                    c = col - 1;
                    for (r = row + 1; r < GameConfig.rowCount && c >= 0
                            && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); ++r, --c) {
                        ++count;
                        startCol = c;
                        startRow = r;
                    }
                }

                if (count >= 3) {
                    comboCol = startCol + 1;
                    comboRow = startRow + 1;
                    c = startCol;

                    // Clears from the lower-left end, with the row falling and the column rising,
                    // until it reaches the upper-right end. Scores as the other diagonal does:
                    // 1000, 7500 or 5000, with bonusActive on levelIndex 4.
                    for (r = startRow; r >= endRow && c <= endCol; --r, ++c) {
                        cellFlag[r][c] = 6;
                        cellCounts[r][c] = 0;
                    }

                    if (count == 3) {
                        bonusAmount = 1000;
                    } else if (count == GameConfig.columnCount) {
                        bonusAmount = 7500;
                    } else {
                        bonusAmount = 5000;
                    }

                    if (levelIndex == 4) {
                        bonusActive = true;
                    }

                    matchCount = count - 3 + 1;
                    highScoreValue += bonusAmount;
                    effectTimer = 10;
                    floatOffset += bonusAmount;
                    if (levelIndex == 1 || levelIndex == 3) {
                        bestScore = 1;
                    } else {
                        bestScore = 0;
                        clearedCount += matchCount;
                    }

                    found = true;
                }
            }
        } catch (Exception e) {
            // neighbours outside the board end the search
        }

        // found stays true for any direction already scored, even if an exception stopped the
        // checks that follow it.
        return found;
    }

    /**
     * Returns the board and entity slots to their start-of-level state; changeScreen calls this
     * whenever screen 12 is entered. The cell arrays must already be at least GameConfig.rowCount
     * by GameConfig.columnCount, and the entity arrays GameConfig.entityCount long, or the loops
     * throw.
     */
    public final void resetBoard() {
        int slot;
        // Each entity slot gets -1 in its position, state and age entries and 0 in entitySpeed and
        // ageA.
        for (slot = 0; slot < GameConfig.entityCount; ++slot) {
            ammoCount[slot] = -1;
            entityY[slot] = -1;
            ageB[slot] = -1;
            entityState[slot] = -1;
            ages[slot] = -1;
            entitySpeed[slot] = 0;
            ageA[slot] = 0;
        }

        cameraY = 0;
        cursor = 0;
        currentFrame = 0;

        // Every cell gets colour 0, content 0, flag -1 and count 0. The flag -1 differs from the 6
        // that marks a cleared cell.
        for (int row = 0; row < GameConfig.rowCount; ++row) {
            for (int col = 0; col < GameConfig.columnCount; ++col) {
                cellFrame[row][col] = 0;
                cellFlag[row][col] = -1;
                cellContent[row][col] = 0;
                cellCounts[row][col] = 0;
            }
        }

        playerX = GameConfig.startX;
        boardY = GameConfig.startY;
        isFirstRun = false;
        isTransition = false;
        cameraX = 0;
        selectedCol = -1;
        gridX = GameConfig.gridStartX;
        matchCount = 0;
        clearedCount = 0;
        // hudValueB starts at 5 on every level except levelIndex 5, where it starts at 100.
        if (levelIndex != 5) {
            hudValueB = 5;
        } else {
            hudValueB = 100;
        }

        bonusAmount = 0;
        // bonus takes a snapshot of the running total at the start of the board; the total itself
        // is kept.
        bonus = highScoreValue;
        hudIndexC = 5;
        timeLeft = 0;
        bestScore = 0;
        bestTime = 0;
        active = false;
        collapsing = false;
    }

    /**
     * Draws a non-negative integer centred on x with its top at y. It uses digitStrip, whose
     * glyphs are each GameConfig.digitWidth wide and ordered by digit value.
     */
    public final void drawDigits(int value, int x, int y) {
        if (value < 0) {
            value = 0;
        }

        int anchor = 0;
        int digitCount = 0;
        int rest = value;

        // Zero still counts as one digit, so 0 draws a single glyph.
        do {
            rest /= 10;
            ++digitCount;
        } while (rest > 0);

        // centre the number on x, then draw digits right to left
        x += GameConfig.digitWidth * digitCount >> 1;

        // The multiply happens before the shift, so x moves right by half the total width. Example
        // with digitWidth 8 and value 205: three digits move x right by 12. The digits 5, 0 and 2
        // are then drawn with left edges at x0+4, x0-4 and x0-12, spanning x0-12 to x0+12.
        do {
            x -= GameConfig.digitWidth;
            int digit = value % 10;
            graphics.setClip(x, y, GameConfig.digitWidth, GameConfig.digitHeight);
            // The clip shows one glyph cell, and shifting the strip left by digit times the width
            // puts that digit's glyph inside it. The clip stays set to the last digit drawn, so
            // later drawing must set its own clip.
            graphics.drawImage(digitStrip, x - GameConfig.digitWidth * digit, y, anchor);
        } while ((value /= 10) > 0);
    }

    /**
     * Loads the image set shared by screens 2, 10 and 11. barPainter must already be assigned,
     * since its position is set first.
     */
    public final void loadGameImages() throws IOException {
        barPainter.x = GameConfig.spriteX;
        barPainter.y = GameConfig.spriteY;
        explosionImage = Image.createImage("/expl.png");
        frameImage = Image.createImage("/high_score.png");
        flashImage = Image.createImage("/streamer.png");
        backdrop = Image.createImage("/bg.png");
        // endingType 1 or 4 selects level_n.png, 2 selects level_l.png, and any other value
        // selects level.png.
        if (endingType != 1 && endingType != 4) {
            if (endingType == 2) {
                buttonImageA = Image.createImage("/level_l.png");
            } else {
                buttonImageA = Image.createImage("/level.png");
            }
        } else {
            buttonImageA = Image.createImage("/level_n.png");
        }
        buttonImageC = Image.createImage("/score.png");
        buttonImageB = Image.createImage("/to_advance.png");
        digitImage = Image.createImage("/digits.png");
        bonusesImage = Image.createImage("/bonuses.png");
        altSpriteA = Image.createImage("/frozen.png");
        altSpriteB = Image.createImage("/baseball.png");
        highLevelImage = Image.createImage("/paw.png");
        imgBasketSide = Image.createImage("/post.png");
        // Unlike the images, these Sprite objects are instance fields, so they belong to this
        // canvas object.
        birdSprites = new Sprite("bird");
        leafSprites = new Sprite("leaf");
        butterflySprites = new Sprite("batterfly");
        acornSprite = new Sprite("track");
        cloudSprite = new Sprite("chrysalis");
    }

    /**
     * Drops every reference loadGameImages created so the memory can be reclaimed; barPainter is
     * left alone.
     */
    public final void unloadGameImages() {
        System.out.println("unloadAcornAvalanche()");
        explosionImage = null;
        frameImage = null;
        flashImage = null;
        backdrop = null;
        buttonImageA = null;
        buttonImageC = null;
        buttonImageB = null;
        digitImage = null;
        bonusesImage = null;
        altSpriteA = null;
        altSpriteB = null;
        highLevelImage = null;
        imgBasketSide = null;
        birdSprites = null;
        leafSprites = null;
        butterflySprites = null;
        acornSprite = null;
        cloudSprite = null;
    }

    /**
     * Image set used only by screen 13.
     */
    public final void loadBackgroundImages() throws IOException {
        barPainter.x = GameConfig.spriteX;
        barPainter.y = GameConfig.spriteY;
        backdropImage2 = Image.createImage("/I_bg.png");
        cellImage = Image.createImage("/cell.png");
        distantImage = Image.createImage("/distant.png");
        cursorImage = Image.createImage("/selected.png");
        iconImage = Image.createImage("/near.png");
    }

    /**
     * Only assigns null, so it works the same whether or not the set was loaded.
     */
    public final void unloadBackgroundImages() {
        System.out.println("unloadAcornShowdown()");
        backdropImage2 = null;
        cellImage = null;
        distantImage = null;
        cursorImage = null;
        iconImage = null;
    }

    /**
     * Image set used only by screen 12. brickImages must already have at least seven slots,
     * because only its elements are assigned here.
     */
    public final void loadBrickImages() throws IOException {
        barPainter.x = GameConfig.spriteX;
        barPainter.y = GameConfig.spriteY;
        brickImages[0] = Image.createImage("/brick1.png");
        brickImages[1] = Image.createImage("/brick2.png");
        brickImages[2] = Image.createImage("/brick3.png");
        brickImages[3] = Image.createImage("/brick4.png");
        brickImages[4] = Image.createImage("/brick5.png");
        brickImages[5] = Image.createImage("/brick6.png");
        brickImages[6] = Image.createImage("/brick7.png");
        boardImage = Image.createImage("/shovel.png");
        backdropImage = Image.createImage("/bgPolly.png");
        dustImage = Image.createImage("/dust.png");
    }

    /**
     * Clears the seven brick slots but keeps the array itself for the next load.
     */
    public final void unloadBrickImages() {
        System.out.println("unloadChickenBricks()");
        brickImages[0] = null;
        brickImages[1] = null;
        brickImages[2] = null;
        brickImages[3] = null;
        brickImages[4] = null;
        brickImages[5] = null;
        brickImages[6] = null;
        boardImage = null;
        backdropImage = null;
        dustImage = null;
    }

    /**
     * Only screens 2 and 10 to 13 are handled; any other value returns without changing anything.
     */
    public final void changeScreen(int screen) throws IOException {
        if (screen == 2 || screen >= 10 && screen <= 13) {
            // Screens 2, 10 and 11 share one image set, so moving between two of them only sets
            // the input and ready flags. Nothing is reloaded and currentState keeps its value.
            if (screen != 2 && screen != 10 && screen != 11 || this.currentState != 2 && this.currentState != 10 && this.currentState != 11) {
                // Entering 13 or 12 again from itself restarts that screen's state but keeps its
                // images.
                if (screen == 13 && this.currentState == 13) {
                    animFrame = 0;
                    bounceDelay = 16;
                    bouncePending = true;
                    bounceUp = false;
                    gameStarted = true;
                } else if (screen == 12 && this.currentState == 12) {
                    resetBoard();
                    bestTime = 1;
                    finished = true;
                } else {
                    // Each unload is skipped only for the set the target screen uses. System.gc
                    // runs before the load so the released images can be reclaimed before new ones
                    // are allocated. Example: moving from 13 to 12 unloads the game and background
                    // sets, loads the brick set and resets the board.
                    if (screen != 2 && screen != 10 && screen != 11) {
                        unloadGameImages();
                    }

                    if (screen != 13) {
                        unloadBackgroundImages();
                    }

                    if (screen != 12) {
                        unloadBrickImages();
                    }

                    System.gc();
                    if (screen != 2 && screen != 10 && screen != 11) {
                        if (screen == 13) {
                            loadBackgroundImages();
                            animFrame = 0;
                            bounceDelay = 16;
                            bouncePending = true;
                            bounceUp = false;
                            gameStarted = true;
                        } else if (screen == 12) {
                            loadBrickImages();
                            resetBoard();
                            bestTime = 1;
                            finished = true;
                        }
                    } else {
                        // Loads the shared set for 2, 10 and 11 and enables input.
                        loadGameImages();
                        isInputEnabled = true;
                        imagesReady = true;
                    }

                    // If a load throws IOException, this line is never reached, so currentState
                    // keeps the previous screen even though its images may already be released.
                    this.currentState = screen;
                }
            } else {
                isInputEnabled = true;
                imagesReady = true;
            }
        }
    }

    public final void paint(Graphics g) {
        // Clips to a fixed 176 by 204 region before handing all drawing to render.
        g.setClip(0, 0, 176, 204);
        render(g);
    }

    public final void keyPressed(int keyCode) {
        // Presses and releases are normalised by mapKeyCode before they reach the base canvas
        // pending-key methods.
        setPendingKey(mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {
        clearPendingKey(mapKeyCode(keyCode));
    }

    public final void keyRepeated(int keyCode) {
        // The mapped value is discarded, so key repeats have no effect in this class.
        mapKeyCode(keyCode);
    }

    public final int mapKeyCode(int keyCode) {
        // Matches on the absolute value, so a code and its negation map the same way. Codes 1, 2,
        // 5, 6, 20, 21 and 22 become fixed negative values, and every other code is returned
        // unchanged with its sign.
        switch (Math.abs(keyCode)) {
            case 1:
                keyCode = -1;
                break;
            case 2:
                keyCode = -3;
                break;
            case 5:
                keyCode = -4;
                break;
            case 6:
                keyCode = -2;
                break;
            case 20:
                keyCode = -10;
                break;
            case 21:
                keyCode = -7;
                break;
            case 22:
                keyCode = -6;
        }

        return keyCode;
    }

}
