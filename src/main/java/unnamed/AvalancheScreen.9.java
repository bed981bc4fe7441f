package unnamed;
import javax.microedition.lcdui.Image;

final public class AvalancheScreen extends BaseCanvas implements Runnable {

    // ======================================================================
    // Game variables
    // ======================================================================

    public static int level = 0;

    public static boolean soundEnabled = true;

    public static int[] slotValues = new int[10];

    public static int[] effectTimer = new int[10];

    public static boolean paused;
    public static boolean gameOver = false;
    public static int moveCount = 0;
    public static int blinkTimer = 0;
    public static boolean animating = false;
    public static int blinkTimer2 = 0;

    public static int bestY = -1;

    public static Image cellHeight;

    public static int cellSize = 8;

    public static boolean stateFlag = false;
    public static boolean auxFlag = false;

    public static int[] colX = new int[GameConfig.MAX_ITEMS];
    public static int[] colY = new int[GameConfig.MAX_ITEMS];
    public static int[] colSpeed = new int[GameConfig.MAX_ITEMS];
    public static int[] animStep = new int[GameConfig.MAX_ITEMS];
    public static int[] colTargetY = new int[GameConfig.MAX_ITEMS];
    public static int[] colDelay = new int[GameConfig.MAX_ITEMS];
    public static int[] colFrame = new int[GameConfig.MAX_ITEMS];
    public static int count = 0;

    public static int[][] tileTypes = new int[GameConfig.ROWS][GameConfig.COLUMNS];
    public static int[][] cellBase = new int[GameConfig.ROWS][GameConfig.COLUMNS];
    public static int[][] cellState = new int[GameConfig.ROWS][GameConfig.COLUMNS];

    public static int cursorX;
    public static int baseY;
    public static int activeIndex;
    public static int activeCount;
    public static int dropCount;
    public static int bonusScore;
    public static int comboCount;
    public static int bonusScore2;
    public static int dropInterval2;
    public static int bestCombo2;
    public static int chainCount;
    public static int bonusTimer;
    public static int chainScore;
    public static int[][] bonusPoints;
    public static int boxHeight;
    public static boolean bonusActive2;
    public static boolean bonusPending;
    public static boolean lockedBoard;

    public static int[] bonusScores;
    public static int animFrame2;
    public static int gameState;

    public final void spawn() {
        if (count >= GameConfig.MAX_ITEMS || bonusPending) {
            return;
        }
        int blocked = 0;
        for (int i = 0; i < GameConfig.BOARD_TOP + 30; i++) {
            for (int f = 0; f < count; f++) {
                // Scans only the first count items for one with the same x at or above the top
                // edge; an item index up to BOARD_TOP + 29 is read from colX, so that many slots
                // must exist in the arrays.
                if (colX[f] == colX[i] && colY[f] <= 0) {
                    blocked++;
                    break;
                }
            }
        }

        // Spawning stops only when every scanned index was matched by a waiting item and at least
        // one item exists; with an empty list the loop above counts nothing.
        if (blocked == GameConfig.BOARD_TOP + 30 && count > 0) {
            return;
        }

        bestCombo2++;

        // pick a column that has no item still entering from above
        int colC = 0;
        // Loops until a column is found with no item still above the screen in the falling state;
        // if every column held such an item this would never end.
        do {
            colC = nextRandom(GameConfig.COLUMNS);
            boolean occupied = false;
            for (int f = 0; f < count; f++) {
                if (colX[f] == colC && colY[f] < 0 && colDelay[f] == 0) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) {
                break;
            }
        } while (true);

        // The x position is a pixel coordinate, so later column checks compare pixel values, not
        // column indices.
        colX[count] = GameConfig.BOARD_LEFT + 30 + colC * GameConfig.CELL_WIDTH;
        // Starts fully above the screen, so the new item counts as still entering until its y
        // reaches zero.
        colY[count] = -GameConfig.ITEM_HEIGHT;
        animStep[count] = nextRandom(6);
        colSpeed[count] = boxHeight;

        // Once every bonusScores[dropCount - 1] * 8 frames a bonus box is offered; dropCount must
        // be at least 1 and that entry non-zero, or this fails with an index or divide error.
        if (animFrame2 % (bonusScores[dropCount - 1] * 8) == 0) {
            colTargetY[count] = 2;
            // A bonus box is downgraded to a normal one when the board or a falling item already
            // holds one, so at most one bonus is produced this way; the break only leaves the
            // inner loop, which is enough since the value is only ever set to 1.
            for (int m = 0; m < GameConfig.ROWS; m++) {
                for (int l = 0; l < GameConfig.COLUMNS; l++) {
                    if (cellBase[m][l] == 2) {
                        colTargetY[count] = 1;
                        break;
                    }
                }
            }
            for (int k = 0; k < count; k++) {
                if (colTargetY[k] == 2) {
                    colTargetY[count] = 1;
                    break;
                }
            }
        } else {
            colTargetY[count] = 1;
            if (nextRandom(20) == 0) {
                // Value 6 lies outside the 0..5 range used for normal animation steps, making a
                // rare special item about one time in 20.
                animStep[count] = 6;
            }
        }

        colDelay[count] = 0;
        colFrame[count] = 2;
        count++;
    }

    public final void moveItems() {
        for (int i = 0; i < count; i++) {
            // State 3 items keep falling even while the board is locked or a bonus is pending; all
            // movement happens only on frames divisible by FALL_DELAY.
            if (((colDelay[i] == 0 && !bonusPending && !lockedBoard) || colDelay[i] == 3) && animFrame2 % GameConfig.FALL_DELAY == 0) {
                colY[i] += colFrame[i];
            }
        }
    }

    public final boolean removeItem(int k) {
        // k equal to count passes this check; the shift loop below reads index k + 1, so the
        // arrays must keep a spare slot past the last item.
        if (k > count || k < 0 || count == 0) {
            return false;
        }

        // check for active
        if (colDelay[k] == 2) {
            // The stacked count is decreased before the shift so it tracks the item being removed.
            activeCount--;
        }

        // Shifts every later item down one slot; each copy reads i + 1, up to index count.
        for (int i = k; i < count; i++) {
            colX[i] = colX[i + 1];
            colY[i] = colY[i + 1];
            animStep[i] = animStep[i + 1];
            colSpeed[i] = colSpeed[i + 1];
            colTargetY[i] = colTargetY[i + 1];
            colDelay[i] = colDelay[i + 1];
            colFrame[i] = colFrame[i + 1];
        }
        count--;

        // select the active item with the smallest y
        activeIndex = -1;
        // Seeds hy with the last stacked item so the second pass can only move activeIndex to a
        // stacked item with a smaller y; activeIndex stays -1 when none is stacked.
        int hy = 0;
        for (int i = count - 1; i >= 0; i--) {
            if (colDelay[i] == 2) {
                activeIndex = i;
                hy = colY[i];
                break;
            }
        }
        for (int i = count - 1; i >= 0; i--) {
            if (colDelay[i] == 2 && colY[i] < hy) {
                activeIndex = i;
                hy = colY[i];
            }
        }

        return true;
    }

    public final int insertSorted(int key) {
        // 1. find position for key
        int pos = count;
        boolean found = false;
        for (int i = 0; i < count; i++) {
            if (colY[i] < key) {
                found = true;
                pos = i;
                break;
            }
        }
        // no position found
        if (found == false) {
            // When every y is at least the key, count is returned and nothing is moved, so the
            // caller writes at the end.
            return pos;
        }

        // now pos - index of position, where we must write key
        for (int i = count, j = count + 1; i >= pos; i--) {
            colX[j] = colX[i];
            colY[j] = colY[i];
            animStep[j] = animStep[i];
            colSpeed[j] = colSpeed[i];
            colTargetY[j] = colTargetY[i];
            colDelay[j] = colDelay[i];
            colFrame[j] = colFrame[i];
            j = i;
        }

        // set active item to the last active index
        for (int i = count; i >= 0; i--) {
            if (colDelay[i] == 2) {
                activeIndex = i;
                break;
            }
        }
        return pos;
    }

    public final void swap(int k, int i) {
        int hj = animStep[k];
        int hj2 = colTargetY[k];
        int hx = colX[k];
        int hy = colY[k];
        int hk = colDelay[k];
        int type = colFrame[k];
        int hu = colSpeed[k];

        colDelay[k] = colDelay[i];
        colFrame[k] = colFrame[i];
        colY[k] = colY[i];
        animStep[k] = animStep[i];
        colTargetY[k] = colTargetY[i];
        colX[k] = colX[i];
        colSpeed[k] = colSpeed[i];

        colDelay[i] = hk;
        colFrame[i] = type;
        colY[i] = hy;
        animStep[i] = hj;
        colTargetY[i] = hj2;
        colX[i] = hx;
        colSpeed[i] = hu;
    }

    public final void update() {
        for (int i = 0; i < count; i++) {
            switch (colDelay[i]) {
            case 0:
                // An item counts as landed once its bottom reaches the top of the current stack,
                // which rises by STACK_STEP per stacked item.
                if (colY[i] + GameConfig.ITEM_HEIGHT >= baseY + GameConfig.STACK_BASE_Y - activeCount * GameConfig.STACK_STEP) {
                    // A catch needs the cursor within CATCH_RANGE pixels and room left on the
                    // stack; otherwise the item is missed and falls off the screen in state 3.
                    if (Math.abs(cursorX - colX[i]) < GameConfig.CATCH_RANGE && activeCount < GameConfig.MAX_STACK) {
                        activeIndex = i;
                        colX[i] = cursorX + GameConfig.STACK_OFFSET_X;
                        colY[i] = baseY + GameConfig.STACK_BASE_Y - activeCount * GameConfig.STACK_STEP;
                        colSpeed[i] = 5;
                        colDelay[i] = 2;
                        activeCount++;
                        // baseY and every stacked item move down one step together, so the stack's
                        // drawn top stays in place while it grows.
                        baseY += GameConfig.STACK_STEP;

                        // shift all stacked items by one step
                        for (int u = 0; u < count; u++) {
                            if (colDelay[u] == 2) {
                                colY[u] += GameConfig.STACK_STEP;
                            }
                        }
                        chainCount = activeCount - 1;
                        // sound 4
                        SoundPlayer.play(4);
                        // order stacked items by their y
                        for (int k = 0; k < count; k++) {
                            // Bubbles stacked items so that a later index holds a larger y;
                            // stacking speed is reset to 5 on each swap.
                            int max = 0;
                            int max_index = 0;
                            for (int j = k; j < count; j++) {
                                if (colDelay[j] == 2) {
                                    max = j;
                                    break;
                                }
                            }
                            if (max + 1 < count) {
                                for (int l = max + 1; l < count; l++) {
                                    if (colDelay[l] == 2) {
                                        max_index = l;
                                        if (colY[max_index] > colY[max]) {
                                            swap(max,max_index);
                                            max = max_index;
                                            colSpeed[max] = 5;
                                            colSpeed[max_index] = 5;
                                        }
                                    }
                                }
                            }
                        }
                        // set active element
                        for (int i2 = count - 1; i2 >= 0; i2--) {
                            if (colDelay[i2] == 2) {
                                activeIndex = i2;
                                break;
                            }
                        }
                    }
                    else {
                        chainCount = 4;
                        bonusTimer = 25;
                        // sound 10
                        SoundPlayer.play(10);
                        colDelay[i] = 3;
                    }
                }
                break;
            case 1:
                colDelay[i] = 0;
                colFrame[i] = 2;
                // State 1 resets an item to the drop start height and makes it a falling item
                // again.
                colY[i] = dropInterval2;
                break;
            case 2:
                colFrame[i] = 0;
                break;
            case 3:
                // State 4 is set only after the item leaves the bottom of the screen, and removal
                // happens on the next update.
                if (colY[i] + GameConfig.ITEM_HEIGHT > GameConfig.SCREEN_HEIGHT) {
                    colDelay[i] = 4;
                }
                colFrame[i] = 10;
                break;
            case 4:
                // Removing shifts the next item into slot i; the loop then moves on and that item
                // waits a frame, and the checks below use whichever item now sits at i.
                removeItem(i);
                // decrease timer
                bonusScore2--;
                if (bonusScore2 == 0) {
                    // The game ends when bonusScore2 reaches exactly zero; a count already below
                    // zero never triggers it.
                    bonusScore = comboCount;
                    gameState = 1;
                }
                break;
            }

            // if Bonus box, write step
            if (colTargetY[i] == 2 && animFrame2 % 10 == 0) {
                animStep[i]++;
                if (animStep[i] >= 6) {
                    animStep[i] = 0;
                }
            }

            if (animFrame2 % 3 == 0 && colDelay[i] != 2 && !bonusPending && !lockedBoard) {
                colSpeed[i]++;
                if (colSpeed[i] == 6) {
                    colSpeed[i] = 0;
                }
                // boxHeight keeps the last cycled value, and new items start from it so their
                // animation stays in phase.
                boxHeight = colSpeed[i];
            }
        }

        // update tile matrix
        boolean ex = false;
        chainScore = 0;
         for (int i = 0; i < GameConfig.ROWS; i++) {
             for (int k = 0; k < GameConfig.COLUMNS; k++) {
                 switch (cellState[i][k]) {
                    case 6:
                        bonusPending = true;
                        bonusActive2 = false;
                        bonusPoints[i][k]++;
                        // A cleared cell stays in state 6 for seven updates before collapsing, and
                        // holds the board in bonusPending meanwhile.
                        if (bonusPoints[i][k] > 6) {
                            cellState[i][k] = 7;
                            bonusPoints[i][k] = 0;
                        }
                        break;
                    case 7:
                        bonusPoints[i][k] = 0;
                        int n = i;
                        // Moves the column down one row into the cleared cell until an empty cell
                        // is reached; the freed top cell becomes empty with tile type -1.
                        while (n + 1 < GameConfig.ROWS && cellBase[n + 1][k] != 0) {
                            cellBase[n][k] = cellBase[n + 1][k];
                            cellState[n][k] = cellState[n + 1][k];
                            tileTypes[n][k] = tileTypes[n + 1][k];
                            n++;
                            ex = true;
                       }
                       cellBase[n][k] = 0;
                       tileTypes[n][k] = -1;
                       cellState[n][k] = 4;
                       bonusActive2 = true;
                       bonusPending = false;
                       break;
                }
                 // if Bonus box, write step
                 if (cellBase[i][k] == 2 && animFrame2 % 10 == 0) {
                    tileTypes[i][k]++;
                     if (tileTypes[i][k] >= 6) {
                         tileTypes[i][k] = 0;
                     }
                 }

                 if (cellBase[i][k] != 0) {
                     chainScore++;
                 }
             }

         }

       // re-check the board for matches after tiles moved
       if (ex || (lockedBoard && !bonusPending)) {
            lockedBoard = false;
            bonusActive2 = false;
            boolean ate = false;
            for (int i = 0; i < GameConfig.ROWS; i++) {
                for (int j = 0; j < GameConfig.COLUMNS; j++) {
                    if (markMatchAt(i,j)) {
                        bonusTimer = 25;
                        ate = true;
                        break;
                    }
                }
            }
           if (ate == false) {
                bonusActive2 = true;
           }
       }
    }
}
