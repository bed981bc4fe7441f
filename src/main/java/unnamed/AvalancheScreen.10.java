package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen containing the game logic.
 */
public final class AvalancheScreen extends BaseCanvas implements Runnable
{
    //--------------------------------------------------------------------------
    // MAIN GAME FIELDS
    
    public static int level                   = 0;
    public static boolean soundEnabled        = true;
    public static int moveCount               = 0;
    /**
     * Set when a horizontal match is made.
     */
    public static boolean bonusRowMade        = false;
    /**
     * Set when a vertical match is made.
     */
    public static boolean bonusColumnMade     = false;
    /**
     * Set when a diagonal match is made.
     */
    public static boolean bonusDiagonalMade   = false;
    
    //--------------------------------------------------------------------------
    // MATCHES
    
    /**
     * Countdown started when a match is made.
     */
    public static int flashTimer2            = 0;
    /**
     * Points added by the matches made.
     */
    public static int comboCount2            = 0;
    /**
     * Column recorded for the last match.
     */
    public static int cursorCol2             = 0;
    /**
     * Row recorded for the last match.
     */
    public static int cursorRow2             = 0;
    
    //--------------------------------------------------------------------------
    // BALLS
    
    public static int[] colX                    = new int[GameConstants.BALL_COUNT];
    public static int[] colY                    = new int[GameConstants.BALL_COUNT];
    public static int[] colSpeed                = new int[GameConstants.BALL_COUNT];
    public static int[] animStep                = new int[GameConstants.BALL_COUNT];
    public static int[] colTargetY              = new int[GameConstants.BALL_COUNT];
    public static int[] colDelay                = new int[GameConstants.BALL_COUNT];
    public static int[] colFrame                = new int[GameConstants.BALL_COUNT];
    
    //--------------------------------------------------------------------------
    // BOARD AND SCORE
    
    public static int count                     = 0;
    /**
     * Tile type of each board cell: (row, column).
     */
    public static int[][] tileTypes             = new int[GameConstants.ROWS][GameConstants.COLUMNS];
    /**
     * State of each board cell: 1 holds a tile, 2 matches any tile.
     */
    public static int[][] cellBase              = new int[GameConstants.ROWS][GameConstants.COLUMNS];
    /**
     * Drawing state of each board cell: -1 after a reset, 6 for cells of a completed match.
     */
    public static int[][] cellState             = new int[GameConstants.ROWS][GameConstants.COLUMNS];
    
    /**
     * Strip of digit pictures used to draw numbers.
     */
    public static Image digitImage;
    public static int cursorX;
    public static int baseY;
    public static boolean aimingLeft                  = false;
    public static boolean aimingRight                 = false;
    public static int activeIndex;
    public static int dragStart                     = 0;
    public static int activeCount               = 0;
    public static int startLevel;
    public static int dropCount                 = 0;
    /**
     * Points scored by the last match.
     */
    public static int comboCount                = 0;
    /**
     * Running total of match points.
     */
    public static int bonusScore                       = 0;
    /**
     * Value of bonusScore when the game was last reset.
     */
    public static int levelStartScore           = 0;
    /**
     * Length of the last match minus two.
     */
    public static int bounceCount               = 0;
    /**
     * Sum of bounceCount over the matches that count toward it.
     */
    public static int brickCount               = 0;
    public static int bestScore                     = 0;
    public static int bonusScore2          = 0;
    public static int bestCombo2               = 0;
    /**
     * 1 when the last match did not add to brickCount, else 0.
     */
    public static int chainCount                   = 0;
    public static int bonusTimer                    = 0;
    /**
     * Cleared to 0 for the cells of a completed match: (row, column).
     */
    public static int[][] bonusPoints;
    public static int boxHeight                = 0;
    public static boolean bonusActive2                = false;
    public static boolean bonusPending                   = false;
    
    //--------------------------------------------------------------------------
    // DRAWING AUXILIARY FIELDS
    
    /**
     * Graphics object used to draw numbers.
     */
    public static Graphics screenGraphics;

    
    /**
     * Looks for lines of three or more matching tiles through the given cell, vertically,
     * horizontally and along both diagonals, and marks the cells and points of each line found.
     * A cell whose state is 2 matches any tile.
     * @param col Column coordinate of the board cell.
     * @param row Row coordinate of the board cell.
     * @return true if a line was marked.
     */
    public final boolean markMatchAt(int col, int row) {
        // Each direction that finds a line overwrites comboCount, bounceCount and the recorded
        // cell. After the call they describe the last line scored, while bonusScore and
        // comboCount2 hold the sum.
        boolean markNewTile = false;
        boolean comboFound = true;
        int comboLeft = 0;
        int comboLeftY = row;
        int comboRightY = row;
        try {
            // 1. Vertical combo search:
            // comboLeft counts the matching tiles found in both directions
            int tempType = 0;
            int ballHidden = 0;
            tempType = tileTypes[row][col];
            // A cell in state 2 has no type of its own, so it takes the type of the tile above. If
            // there is none, it takes the type of the tile below. If neither neighbour holds a
            // tile, this direction is skipped.
            if (cellBase[row][col] == 2) {
                if ((row > 0) && ((cellBase[row - 1][col] == 1) ||
                        (cellBase[row - 1][col] == 2))) {
                    // A retry with the tile below is allowed only when the type came from above
                    // and a row below exists.
                    ballHidden = (row < GameConstants.ROWS - 1) ? 1 : 0;
                    tempType = tileTypes[row - 1][col];
                } else if ((cellBase[row + 1][col] == 1) ||
                        (cellBase[row + 1][col] == 2)) {
                    tempType = tileTypes[row + 1][col];
                } else {
                    comboFound = false;
                }
            }
            if (comboFound) {
                // The lower scan starts at row + 1 and the upper scan starts at row, so the origin
                // cell is counted once. One matching tile above and one below the origin give a
                // comboLeft of 3.
                for (int row2 = row + 1; (row2 < GameConstants.ROWS) &&
                        (((tileTypes[row2][col] == tempType) &&
                        (cellBase[row2][col] == 1)) || 
                        (cellBase[row2][col] == 2)); ++row2) {
                    ++comboLeft;
                    comboRightY = row2;
                }
                for (int row2 = row; (row2 >= 0) &&
                        (((tileTypes[row2][col] == tempType) &&
                        (cellBase[row2][col] == 1)) ||
                        (cellBase[row2][col] == 2)); --row2) {
                    ++comboLeft;
                    comboLeftY = row2;
                }
                // The type from above gave fewer than three tiles, so the whole column is counted
                // again with the type of the tile below.
                if ((cellBase[row][col] == 2) && (comboLeft < 3) && (ballHidden != 0)) {
                    // Try again with the tile below instead of the one above
                    comboLeft = 0;
                    tempType = tileTypes[row + 1][col];
                    for (int row2 = row + 1; (row2 < GameConstants.ROWS) &&
                            (((tileTypes[row2][col] == tempType) &&
                            (cellBase[row2][col] == 1)) ||
                            (cellBase[row2][col] == 2)); ++row2) {
                        ++comboLeft;
                        comboRightY = row2;
                    }
                    for (int row2 = row; (row2 >= 0) &&
                            (((tileTypes[row2][col] == tempType) &&
                            (cellBase[row2][col] == 1)) ||
                            (cellBase[row2][col] == 2)); --row2) {
                        ++comboLeft;
                        comboLeftY = row2;
                    }
                }
                if (comboLeft >= 3) {
                    // Mark the matched cells of the column
                    cursorCol2 = col;
                    // The column is recorded, and the row is one past the lowest matched row. A
                    // match ending on row 5 records row 6.
                    cursorRow2 = comboRightY + 1;
                    // The cells from comboLeftY to comboRightY, both ends included, are marked as
                    // matched, and their points are cleared.
                    for (int r2 = comboRightY; r2 >= comboLeftY; --r2) {
                        cellState[r2][col] = 6;
                        bonusPoints[r2][col] = 0;
                    }
                    // Exactly three tiles score 100, and a length equal to COLUMNS scores 500. Any
                    // other length scores 1000.
                    if (comboLeft == 3) {
                        comboCount = 100;
                    } else if (comboLeft == GameConstants.COLUMNS) {
                        comboCount = 500;
                    } else {
                        comboCount = 1000;
                    }
                    if (dropCount == 4) {
                        bonusColumnMade = true;
                    }
                    flashTimer2 = 10;
                    comboCount2 += comboCount;
                    // This is the match length minus two. Three tiles give 1 and five tiles give
                    // 3.
                    bounceCount = comboLeft - 3 + 1;
                    bonusScore += comboCount;
                    // For vertical matches, a dropCount of 2 or 3 sets chainCount and leaves
                    // brickCount unchanged. Any other dropCount adds to brickCount.
                    if ((dropCount == 2) || (dropCount == 3)) {
                        chainCount = 1;
                    } else {
                        chainCount = 0;
                        brickCount += bounceCount;
                    }
                    markNewTile = true;
                }
            }
            // 2. Horizontal combo search:
            // comboLeft counts the matching tiles found in both directions
            comboLeft = 0;
            ballHidden = 0;
            comboFound = true;
            tempType = tileTypes[row][col];
            // The wildcard takes its type from the tile on the right first, then from the tile on
            // the left.
            if (cellBase[row][col] == 2) {
                if (((col + 1) < GameConstants.COLUMNS) &&
                        ((cellBase[row][col + 1] == 1) ||
                        (cellBase[row][col + 1] == 2))) {
                    // The second search with the left tile's type needs a column to the left, so
                    // ballHidden is set only when col > 0.
                    ballHidden = (col > 0) ? 1 : 0;
                    tempType = tileTypes[row][col + 1];
                } else if ((col > 0) && ((cellBase[row][col - 1] == 1) ||
                        (cellBase[row][col - 1] == 2))) {
                    tempType = tileTypes[row][col - 1];
                } else {
                    comboFound = false;
                }
            }
            int comboRightX = col;
            int comboLeftX = col;
            if (comboFound) {
                // The left scan includes the origin and the right scan starts at col + 1, so the
                // origin counts once.
                for (int col2 = col; (col2 >= 0) &&
                        (((tileTypes[row][col2] == tempType) &&
                        (cellBase[row][col2] == 1)) ||
                        (cellBase[row][col2] == 2)); --col2) {
                    ++comboLeft;
                    comboLeftX = col2;
                }
                for (int col2 = col + 1; (col2 < GameConstants.COLUMNS) &&
                        (((tileTypes[row][col2] == tempType) &&
                        (cellBase[row][col2] == 1)) ||
                        (cellBase[row][col2] == 2)); ++col2) {
                    ++comboLeft;
                    comboRightX = col2;
                }
                // When the wildcard has tiles on both sides, the line built from the right
                // neighbour's type is scored first. Then the line is counted again with the left
                // neighbour's type, and that result can also score below.
                if ((cellBase[row][col] == 2) && (ballHidden != 0)) {
                    if (comboLeft >= 3) {
                        // The column recorded is one past the leftmost matched column, and the row
                        // is the match row.
                        cursorCol2 = comboLeftX + 1;
                        cursorRow2 = row;
                        for (int c2 = comboLeftX; c2 <= comboRightX; ++c2) {
                            cellState[row][c2] = 6;
                            bonusPoints[row][c2] = 0;
                        }
                        // Horizontal matches score 500 for three tiles, 5000 for a length equal to
                        // COLUMNS, and 2500 otherwise.
                        if (comboLeft == 3) {
                            comboCount = 500;
                        } else if (comboLeft == GameConstants.COLUMNS) {
                            comboCount = 5000;
                        } else {
                            comboCount = 2500;
                        }
                        if (dropCount == 4) {
                            bonusRowMade = true;
                        }
                        bounceCount = comboLeft - 3 + 1;
                        bonusScore += comboCount;
                        flashTimer2 = 10;
                        comboCount2 += comboCount;
                        // For horizontal matches, a dropCount of 1 or 2 sets chainCount. Any other
                        // dropCount adds to brickCount.
                        if ((dropCount == 1) || (dropCount == 2)) {
                            chainCount = 1;
                        } else {
                            chainCount = 0;
                            brickCount += bounceCount;
                        }
                        markNewTile = true;
                    }
                    // Secondary search with the tile to the left
                    comboLeft = 0;
                    comboLeftX = col;
                    comboRightX = col;
                    // col - 1 is in range because ballHidden is nonzero only when col > 0.
                    tempType = tileTypes[row][col - 1];
                    for (int col2 = col; (col2 >= 0) &&
                            (((tileTypes[row][col2] == tempType) &&
                            (cellBase[row][col2] == 1)) ||
                            (cellBase[row][col2] == 2)); --col2) {
                        ++comboLeft;
                        comboLeftX = col2;
                    }
                    for (int col2 = col + 1; (col2 < GameConstants.COLUMNS) &&
                            (((tileTypes[row][col2] == tempType) &&
                            (cellBase[row][col2] == 1)) ||
                            (cellBase[row][col2] == 2)); ++col2) {
                        ++comboLeft;
                        comboRightX = col2;
                    }
                }
                if (comboLeft >= 3) {
                    cursorCol2 = comboLeftX + 1;
                    cursorRow2 = row;
                    for (int c2 = comboLeftX; c2 <= comboRightX; ++c2) {
                        cellState[row][c2] = 6;
                        bonusPoints[row][c2] = 0;
                    }
                    if (comboLeft == 3) {
                        comboCount = 500;
                    } else if (comboLeft == GameConstants.COLUMNS) {
                        comboCount = 5000;
                    } else {
                        comboCount = 2500;
                    }
                    if (dropCount == 4) {
                        bonusRowMade = true;
                    }
                    bounceCount = comboLeft - 3 + 1;
                    bonusScore += comboCount;
                    flashTimer2 = 10;
                    comboCount2 += comboCount;
                    if ((dropCount == 1) || (dropCount == 2)) {
                        chainCount = 1;
                    } else {
                        chainCount = 0;
                        brickCount += bounceCount;
                    }
                    markNewTile = true;
                }
            }
            // 3. Search for diagonal down to the right or up to the left (\):
            // comboLeft counts the matching tiles found in both directions
            comboLeft = 0;
            ballHidden = 0;
            comboFound = true;
            tempType = tileTypes[row][col];
            if (cellBase[row][col] == 2) {
                // The wildcard takes its type from the tile down and to the right first, then from
                // the tile up and to the left.
                if (((col + 1) < GameConstants.COLUMNS) && ((row + 1) < GameConstants.ROWS) &&
                        ((cellBase[row + 1][col + 1] == 1) ||
                            (cellBase[row + 1][col + 1] == 2))) {
                    ballHidden = ((col > 0) || (row > 0)) ? 1 : 0;
                    tempType = tileTypes[row + 1][col + 1];
                } else if ((col > 0) && (row > 0) && ((cellBase[row - 1][col - 1] == 1) ||
                        (cellBase[row - 1][col - 1] == 2))) {
                    tempType = tileTypes[row - 1][col - 1];
                } else {
                    comboFound = false;
                }
            }
            if (comboFound) {
                comboRightX = col;
                comboLeftX = col;
                comboRightY = row;
                comboLeftY = row;
                int row2;
                int col2;
                // This scan runs up and to the left from the origin, origin included. comboLeftX
                // and comboLeftY end at the upper-left end of the line.
                for (row2 = row, col2 = col; (row2 >= 0) && (col2 >= 0) &&
                        (((tileTypes[row2][col2] == tempType) &&
                        (cellBase[row2][col2] == 1)) ||
                        (cellBase[row2][col2] == 2)); --row2, --col2) {
                    ++comboLeft;
                    comboLeftX = col2;
                    comboLeftY = row2;
                }
                // This scan runs down and to the right from the cell after the origin. comboRightX
                // and comboRightY end at the lower-right end.
                for (row2 = row + 1, col2 = col + 1; (row2 < GameConstants.ROWS) && (col2 < GameConstants.COLUMNS) &&
                        (((tileTypes[row2][col2] == tempType) &&
                        (cellBase[row2][col2] == 1)) ||
                        (cellBase[row2][col2] == 2)); ++row2, ++col2) {
                    ++comboLeft;
                    comboRightX = col2;
                    comboRightY = row2;
                }
                if ((cellBase[row][col] == 2) && (comboLeft < 3) && (ballHidden != 0)) {
                    if (comboLeft >= 3) {
                        cursorCol2 = comboLeftX + 1;
                        cursorRow2 = row;
                        for (int c2 = comboLeftX; c2 <= comboRightX; ++c2) {
                            cellState[row][c2] = 6;
                            bonusPoints[row][c2] = 0;
                        }
                        if (comboLeft == 3) {
                            comboCount = 1000;
                        } else if (comboLeft == GameConstants.COLUMNS) {
                            comboCount = 7500;
                        } else {
                            comboCount = 5000;
                        }
                        if (dropCount == 4) {
                            bonusDiagonalMade = true;
                        }
                        bounceCount = comboLeft - 3 + 1;
                        bonusScore += comboCount;
                        flashTimer2 = 10;
                        comboCount2 += comboCount;
                        if ((dropCount == 1) || (dropCount == 2)) {
                            chainCount = 1;
                        } else {
                            chainCount = 0;
                            brickCount += bounceCount;
                        }
                        markNewTile = true;
                    }
                    // Secondary search
                    comboLeft = 0;
                    comboLeftX = col;
                    comboRightX = col;
                    tempType = cellBase[row + 1][col + 1];
                    for (row2 = row, col2 = col; (row2 >= 0) && (col2 >= 0) &&
                            (((tileTypes[row2][col2] == tempType) &&
                            (cellBase[row2][col2] == 1)) ||
                            (cellBase[row2][col2] == 2));
                                    --row2, --col2) {
                        ++comboLeft;
                        comboLeftX = col2;
                        comboLeftY = row2;
                    }
                    for (row2 = row + 1, col2 = col + 1; (row2 < GameConstants.ROWS) && (col2 < GameConstants.COLUMNS) &&
                            (((tileTypes[row2][col2] == tempType) &&
                            (cellBase[row2][col2] == 1)) ||
                            (cellBase[row2][col2] == 2));
                                    ++row2, ++col2) {
                        ++comboLeft;
                        comboRightX = col2;
                        comboRightY = row2;
                    }
                }
                if (comboLeft >= 3) {
                    cursorCol2 = comboLeftX + 1;
                    // Both recorded coordinates are one past the upper-left end. An end at column
                    // 2, row 3 records (3, 4).
                    cursorRow2 = comboLeftY + 1;
                    int c2 = comboLeftX;
                    // Row and column advance together along the diagonal, so the cells marked are
                    // exactly the counted run.
                    for (int r2 = comboLeftY; (r2 <= comboRightY) && (c2 <= comboRightX); ++r2, ++c2) {
                        cellState[r2][c2] = 6;
                        bonusPoints[r2][c2] = 0;
                    }
                    // Diagonal matches score 1000 for three tiles, 7500 for a length equal to
                    // COLUMNS, and 5000 otherwise.
                    if (comboLeft == 3) {
                        comboCount = 1000;
                    } else if (comboLeft == GameConstants.COLUMNS) {
                        comboCount = 7500;
                    } else {
                        comboCount = 5000;
                    }
                    if (dropCount == 4) {
                        bonusDiagonalMade = true;
                    }
                    bounceCount = comboLeft - 3 + 1;
                    bonusScore += comboCount;
                    flashTimer2 = 10;
                    comboCount2 += comboCount;
                    // For this diagonal, a dropCount of 1 or 3 sets chainCount. Any other
                    // dropCount adds to brickCount.
                    if ((dropCount == 1) || (dropCount == 3)) {
                        chainCount = 1;
                    } else {
                        chainCount = 0;
                        brickCount += bounceCount;
                    }
                    markNewTile = true;
                }
            }
            // 4. Search for diagonal down to the left or up to the right (/):
            // comboLeft counts the matching tiles found in both directions
            comboLeft = 0;
            comboFound = true;
            tempType = tileTypes[row][col];
            if (cellBase[row][col] == 2) {
                // Tile down to the left:
                if ((col > 0) && (row < GameConstants.ROWS - 1) &&
                        ((cellBase[row + 1][col - 1] == 1) ||
                        (cellBase[row + 1][col - 1] == 2))) {
                    tempType = tileTypes[row + 1][col - 1];
                } else if ((row > 0) && (col < GameConstants.COLUMNS - 1) &&
                        ((cellBase[row - 1][col + 1] == 1) ||
                        (cellBase[row - 1][col + 1] == 2))) {  // Tile up to the right:
                    tempType = tileTypes[row - 1][col + 1];
                } else {
                    comboFound = false;
                }
            }
            if (comboFound) {
                comboRightX = col;
                comboLeftX = col;
                comboRightY = row;
                comboLeftY = row;
                int row2;
                int col2;
                // This scan runs up and to the right, origin included. comboRightX and comboRightY
                // end at the upper-right end.
                for (row2 = row, col2 = col; (row2 >= 0) && (col2 < GameConstants.COLUMNS) &&
                        (((tileTypes[row2][col2] == tempType) &&
                        (cellBase[row2][col2] == 1)) ||
                        (cellBase[row2][col2] == 2)); --row2, ++col2) {
                    ++comboLeft;
                    comboRightX = col2;
                    comboRightY = row2;
                }
                // This scan runs down and to the left from the cell after the origin. comboLeftX
                // and comboLeftY end at the lower-left end.
                for (row2 = row + 1, col2 = col - 1; (row2 < GameConstants.ROWS) && (col2 >= 0) &&
                        (((tileTypes[row2][col2] == tempType) &&
                        (cellBase[row2][col2] == 1)) ||
                        (cellBase[row2][col2] == 2)); ++row2, --col2) {
                    ++comboLeft;
                    comboLeftX = col2;
                    comboLeftY = row2;
                }
                // The second search uses the cell up and to the right, so it runs only when that
                // cell is on the board.
                if ((cellBase[row][col] == 2) && ((col + 1) < GameConstants.COLUMNS) && ((row - 1) >= 0) &&
                        (comboLeft < 3)) {
                    if (comboLeft >= 3) {
                        cursorCol2 = comboLeftX + 1;
                        cursorRow2 = row;
                        for (int c2 = comboLeftX; c2 <= comboRightX; ++c2) {
                            cellState[row][c2] = 6;
                            bonusPoints[row][c2] = 0;
                        }
                        if (comboLeft == 3) {
                            comboCount = 1000;
                        } else if (comboLeft == GameConstants.COLUMNS) {
                            comboCount = 7500;
                        } else {
                            comboCount = 5000;
                        }
                        if (dropCount == 4) {
                            bonusDiagonalMade = true;
                        }
                        bounceCount = comboLeft - 3 + 1;
                        bonusScore += comboCount;
                        flashTimer2 = 10;
                        comboCount2 += comboCount;
                        if ((dropCount == 1) || (dropCount == 2)) {
                            chainCount = 1;
                        } else {
                            chainCount = 0;
                            brickCount += bounceCount;
                        }
                        markNewTile = true;
                    }
                    // Secondary search from the tile up to the right:
                    comboLeft = 0;
                    tempType = cellBase[row - 1][col + 1];
                    comboLeftX = col;
                    comboLeftY = row;
                    comboRightX = col;
                    comboRightY = row;
                    for (row2 = row, col2 = col; (row2 >= 0) && (col2 < GameConstants.COLUMNS) &&
                            (((tileTypes[row2][col2] == tempType) &&
                            (cellBase[row2][col2] == 1)) || (cellBase[row2][col2] == 2)); --row2, ++col2) {
                        ++comboLeft;
                        comboRightX = col2;
                        comboRightY = row2;
                    }
                    for (row2 = row + 1, col2 = col - 1; (row2 < GameConstants.ROWS) && (col2 >= 0) &&
                            (((tileTypes[row2][col2] == tempType) &&
                            (cellBase[row2][col2] == 1)) ||
                            (cellBase[row2][col2] == 2)); ++row2, --col2) {
                            ++comboLeft;
                        comboLeftX = col2;
                        comboLeftY = row2;
                    }
                }
                if (comboLeft >= 3) {
                    cursorCol2 = comboLeftX + 1;
                    // Both recorded coordinates are one past the lower-left end of the line.
                    cursorRow2 = comboLeftY + 1;
                    int c2 = comboLeftX;
                    // The walk starts at the lower-left end. The row goes up while the column goes
                    // right, until the upper-right end is reached.
                    for (int r2 = comboLeftY; (r2 >= comboRightY) && (c2 <= comboRightX); --r2, ++c2) {
                        cellState[r2][c2] = 6;
                        bonusPoints[r2][c2] = 0;
                    }
                    if (comboLeft == 3) {
                        comboCount = 1000;
                    } else if (comboLeft == GameConstants.COLUMNS) {
                        comboCount = 7500;
                    } else {
                        comboCount = 5000;
                    }
                    if (dropCount == 4) {
                        bonusDiagonalMade = true;
                    }
                    bounceCount = comboLeft - 3 + 1;
                    bonusScore += comboCount;
                    flashTimer2 = 10;
                    comboCount2 += comboCount;
                    // For this diagonal, a dropCount of 1 or 3 sets chainCount. Any other
                    // dropCount adds to brickCount.
                    if ((dropCount == 1) || (dropCount == 3)) {
                        chainCount = 1;
                    } else {
                        chainCount = 0;
                        brickCount += bounceCount;
                    }
                    markNewTile = true;
                }
            }
        } catch (Exception e) {
            // Reading past the board edge ends the search
        }
        // This is true if at least one direction marked a line, even when a later direction threw.
        return markNewTile;
    }
    
    //--------------------------------------------------------------------------
    // RESOURCE HANDLING
    
    /**
     * Sets initial aiming coordinates and initial variables to start a new game.
     */
    public final void resetGame() {
        // Ball array initialization
        for (int i = 0; i < GameConstants.BALL_COUNT; ++i) {
            // Every ball slot gets -1 in its position, target, step and delay, and 0 in its frame
            // and speed.
            colDelay[i] = colTargetY[i] = animStep[i] = colY[i] = colX[i] = -1;
            colFrame[i] = 0;
            colSpeed[i] = 0;
        }
        // No ball is counted as active after a reset.
        activeCount = count  = boxHeight = 0;
        // Clearing state variables on the board
        for (int r = 0; r < GameConstants.ROWS; ++r) {
            for (int c = 0; c < GameConstants.COLUMNS; ++c) {
                // Cells are emptied with state 0, so no cell holds a tile or acts as a wildcard.
                // bonusPoints must already be allocated here, because this loop writes into it.
                tileTypes[r][c] = 0;
                cellBase[r][c] = 0;
                // A drawing state of -1 marks a cell with nothing to draw.
                cellState[r][c] = -1;
                bonusPoints[r][c] = 0;
            }
        }
        // Initial aiming coordinates
        cursorX = GameConstants.BOARD_X + 30;
        baseY = GameConstants.BOARD_Y + 40;
        aimingLeft = aimingRight = false;
        dragStart = 0;
        // activeIndex is -1 after a reset.
        activeIndex = -1;
        startLevel = GameConstants.START_LEVEL;
        bounceCount = brickCount = 0;
        // The value depends on the current dropCount: 100 when it is 5, and 5 otherwise.
        bestScore = (dropCount != 5) ? 5 : 100;
        comboCount = 0;
        // bonusScore is not cleared. Its value here becomes the baseline for the new game.
        levelStartScore = bonusScore;
        bonusScore2 = 5;
        chainCount = 0;
        bestCombo2 = bonusTimer = 0;
        bonusActive2 = false;
        bonusPending = false;
    }
    
    /**
     * Draws a non-negative number centered on the given x coordinate, using the digit strip.
     */
    public final void drawNumber2(int n, int x, int y) {
        // Assume a viable value
        if (n < 0) {
            n = 0;
        }
        // Count the digits to center the number
        int nDigits = 0;
        int rest = n;
        // The do-while counts at least one digit, so 0 is drawn as a single digit.
        do {
            rest /= 10;
            ++nDigits;
        } while (rest > 0);
        // Right to left drawing
        x += (GameConstants.DIGIT_WIDTH * nDigits) >> 1;
        do {
            // Digits are produced from the lowest one up, so each step moves one digit width left.
            x -= GameConstants.DIGIT_WIDTH;
            int d = n % 10;
            // The clip limits drawing to one digit cell. The strip is shifted left by d digit
            // widths so that only digit d shows. This assumes digits 0 to 9 sit left to right,
            // each DIGIT_WIDTH wide. The clip stays set after the call.
            screenGraphics.setClip(x, y, GameConstants.DIGIT_WIDTH, GameConstants.DIGIT_HEIGHT);
            // Anchor 0 places the strip by its top-left corner.
            screenGraphics.drawImage(digitImage, x - GameConstants.DIGIT_WIDTH * d, y, 0);
        } while ((n /= 10) > 0);
    }
    
    //--------------------------------------------------------------------------
    // BASECANVAS FUNCTIONS
    
    /**
     * Notified when a key is pressed. Translates device-specific key codes before handling them.
     * @param keyCode Integer of the key pressed.
     */
    public final void keyPressed(int keyCode) {
        // Translate certain keys to the appropriate codes
        keyPressed2(mapKeyCode(keyCode));
    }
    
    /**
     * Notified when a key is released. Translates device-specific key codes before handling them.
     * @param keyCode Integer of the key released.
     */
    public final void keyReleased(int keyCode) {
        // Translate certain keys to the appropriate codes
        keyReleased2(mapKeyCode(keyCode));
    }
    
    /**
     * Repeat events do nothing, so holding a key acts as a single press.
     */
    public final void keyRepeated(int keyCode) {} // ignored
    
    /**
     * Maps device-specific key codes to the codes handled by the game.
     */
    public final int mapKeyCode(int keyCode) {
        // Each code is translated once. A result is not looked up again, and codes not listed are
        // returned unchanged.
        switch (keyCode) {
            case -5:
                keyCode = -4;
                break;
            case -6:
                keyCode = -2;
                break;
            case -21:
                keyCode = -6;
                break;
            case -22:
                keyCode = -7;
                break;
            case -2:
                keyCode = -3;
                break;
            case -20:
                keyCode = -10;
                break;
        }
        return keyCode;
    }
    
}
