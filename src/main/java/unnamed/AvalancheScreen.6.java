package unnamed;

public final class AvalancheScreen extends BaseCanvas implements Runnable {
    public static int level = 0;
    public static boolean soundEnabled = true;
    public static int columnSlots[] = new int[10];
    public static int slotValues[] = new int[10];
    public static int effectTimer[] = new int[10];
    public static int moveCount = 0;
    public static boolean paused2;
    public static boolean gameOver2 = false;
    public static int cheatCode[] = {42, 35, 49, 51};
    public static int codesSecondary[] = {42, 35, 49, 55};
    public static int cheatIndex = 0;
    public static int cursorY = 0;
    public static int bubbleState[][] = new int[4][20];
    public static int spawnTable[][] = {
        {
            0, 5, 1 }, {
            0, 0, 0 }, {
                0, 0, 0 }, {
                    0, 0, 0 }
    };
    public static int scrollOffset = -40;
    public static boolean bonusFlag = false;
    public static int selectedIndex = -1;
    public static boolean confirmPending2 = false;
    public static boolean bonusActive3 = false;
    public static int bonusStage = 0;
    public static int activeBlocks = 0;
    public static int bonusY = 0;
    public static int cursorOffset = 0;
    public static boolean dragging = false;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static int acornCount = 0;
    public static boolean canSkip;
    public static boolean dialogVisible;
    public static boolean active;
    public static int cooldownFrames;
    public static int dialogTime;
    public static int dialogRow;
    public static int comboX;
    public static int comboY;
    public static int comboCount3;
    public static int comboTimer;
    public static int comboIndex;
    public static int expectedState;
    public static int dropInterval;
    public static int hitCountdown;
    public static int hitIndex;
    public static int hitLimit;
    public static int pendingHigh;
    public static int pendingLow;
    public static int frameRemainder;
    public static int frameAccumulator;
    public static boolean comboPending;
    public static boolean bonusRound;
    public static int difficulty3;
    public static int chainColor;
    public static int bonusCounter;
    public static int chainCount2;
    public static int glyphX[];
    public static int glyphY[];
    public static boolean bonusStarted;
    public static ScreenManager screenManager;
    public static int screenState;
    public static int bonusPoints2[];
    public static int boardMaxX;
    public static int boardRow;
    public static int animFrame2;
    public static int board2[][][];
    public static int cellCols[];
    public static int cellCols2[];
    public static int cellColor[];
    public static int cellMove[];
    public static int cellCount;
    public static int dropIndex;
    public static int actionState;
    public static boolean actionPending;
    public static int keyCode;
    public static int gameState;
    public static boolean fireHeld;
    public int chainCount3;
    public static int flagStack[][];
    public static int matchCount;
    public static int boardTop;
    public static int boardRight;
    public static int boardBottom;
    public static int costLevel;
    public static int columnCount;
    public static int dragEndY;
    public static int difficultyLevel;
    public static int moveDeltas[][];
    public static int activeGroup;
    public static int activeUnitCount;
    public static int fallDelays[];
    public static int patternSizes[];
    public Sprite bonusSprite;
    public Sprite ballSprite;
    public Sprite sparkSprite;
    
    private int processFall(int group, boolean canDrop, int ticks)
    {
        if(canDrop)
            for(--ticks; ticks >= 0; ticks--)
            {
                if(actionState == 5)
                {
                    // Action 5 drops a same-coloured pair one row above the piece on every step.
                    // It is registered as a tracked pair so later matching sees it.
                    int randomState = nextRandom(columnCount) + 1;
                    board2[boardMaxX][boardRow - 1][0] = randomState;
                    board2[boardMaxX + 1][boardRow - 1][0] = randomState;
                    cellCols[cellCount] = boardMaxX;
                    cellCols2[cellCount] = boardRow - 1;
                    cellColor[cellCount++] = randomState;
                }
                int leftCell = board2[boardMaxX][boardRow + 1][0];
                int rightCell = board2[boardMaxX + 1][boardRow + 1][0];
                // Both cells below are free, so the piece falls a row. The preview colour cycles
                // through the columnCount colours each row unless the drop key was pressed.
                if(leftCell <= 0 && rightCell <= 0)
                {
                    boardRow++;
                    if(!fireHeld)
                    {
                        dialogRow++;
                        dialogRow %= columnCount;
                    }
                    continue;
                }
                // A cell of type 14 cannot be landed on. The piece is pushed one column at a time,
                // away from the side where it was hit, until neither cell below is 14.
                if(leftCell == 14 || rightCell == 14)
                {
                    // slide sideways until no cell of type 14 is below
                    int step = 1;
                    if(rightCell == 14)
                        step = -1;
                    for(; leftCell == 14 || rightCell == 14; leftCell = board2[boardMaxX][boardRow + 1][0], rightCell = board2[boardMaxX + 1][boardRow + 1][0])
                        boardMaxX += step;
    
                    continue;
                }
                group = applyPhase(group, leftCell, rightCell);
                animFrame2 = 0;
                if(bonusStarted)
                {
                    if(gameState == 16)
                        break;
                    gameState = 10;
                    break;
                }
                // State 13, set by action 1, is kept so that the piece's own handling continues.
                if(gameState != 13)
                {
                    cursorY = 0;
                    gameState = 4;
                }
                break;
            }
    
        return group;
    }

    private int applyPhase(int group, int leftCell, int rightCell)
    {
        switch(actionState)
        {
        case 0: // '\0'
            // Any falling-pair entry whose colour is dialogRow + 1 is marked -1. The stored colour
            // is 1-based and dialogRow runs 0..columnCount-1, so the colour shown while falling
            // matches this test.
            for(group = cellCount; --group >= 0;)
                if(cellColor[group] == dialogRow + 1)
                    cellColor[group] = -1;
    
            break;
    
        case 1: // '\001'
            boardRow++;
            animFrame2 = 0;
            gameState = 13;
            break;
    
        case 2: // '\002'
            if(leftCell <= 12 || rightCell <= 12)
            {
                int displayX = boardMaxX;
                int displayY = boardRow + 1;
                // Pairs sit on a staggered grid: a pair's left cell is where column plus row is
                // odd. On even parity the blast centre is moved one column left so it lines up
                // with a pair's left cell.
                if(((displayX + displayY) & 1) == 0)
                    displayX--;
                for(int x = -1; x <= 1; x++)
                {
                    int p = displayY + x;
                    if(p >= 0 && p < GameConstants.boardRows)
                    {
                        int mx = x;
                        if(x < 0)
                            mx = -x;
                        // The half-width is |x| + 3. The centre row (x = 0) clears y from -3 to 2,
                        // six columns; the rows above and below (x = ±1) clear y from -4 to 3,
                        // eight columns. Only cells holding 1..12 are touched, so special cells
                        // above 12 survive.
                        mx += 3;
                        for(int y = -mx; y < mx; y++)
                        {
                            int q = displayX + y;
                            if(q >= 0 && q < GameConstants.boardColumns && board2[q][p][0] > 0 && board2[q][p][0] <= 12)
                                board2[q][p][0] = -1;
                        }
    
                    }
                }
    
                // Any tracked pair whose board cell was cleared to -1 gets colour -1, so lockCells
                // will later remove it.
                for(group = cellCount; --group >= 0;)
                    if(board2[cellCols[group]][cellCols2[group]][0] < 0)
                        cellColor[group] = -1;
    
            }
            break;
    
        case 3: // '\003'
            if(leftCell <= 12 || rightCell <= 12)
            {
                SoundPlayer.playSound(0);
                int displayX = boardMaxX;
                int displayY = boardRow + 1;
                if(((displayX + displayY) & 1) == 0)
                    displayX--;
                for(int x = -1; x <= 1; x++)
                {
                    int p = displayY + x;
                    if(p >= 0 && p < GameConstants.boardRows)
                    {
                        int mx = x;
                        if(x < 0)
                            mx = -x;
                        mx += 3;
                        for(int y = -mx; y < mx; y++)
                        {
                            int q = displayX + y;
                            if(q >= 0 && q < GameConstants.boardColumns && board2[q][p][0] > 0 && board2[q][p][0] <= 12)
                                board2[q][p][0] = 7;
                        }
    
                    }
                }
    
                // Same footprint as case 2, but the cells are recoloured to 7 instead of cleared,
                // and every tracked pair is synced to colour 7.
                for(group = cellCount; --group >= 0;)
                    if(board2[cellCols[group]][cellCols2[group]][0] == 7)
                        cellColor[group] = 7;
    
            }
            break;
    
        case 4: // '\004'
            if(leftCell <= 12 || rightCell <= 12)
            {
                animFrame2 = 0;
                gameState = 16;
            }
            break;
        }
        return group;
    }

    private void handleKey()
    {
        // Left and right input is taken only for actions 0..2. Down or 8 just sets fireHeld, which
        // also freezes the colour cycling.
        if(actionPending && (actionState == 0 || actionState == 1 || actionState == 2))
            if(keyCode == -2 || keyCode == 56)
            {
                fireHeld = true;
                return;
            }
            else
                switch(keyCode)
                {
                case -4: // '\uFFFC'
                case 54: // '6'
                    // A move goes 2 columns so the pair stays on its grid. Both rows the piece
                    // covers, boardRow-1 and boardRow, must be empty where it would land.
                    if(board2[boardMaxX + 3][boardRow - 1][0] == 0 && board2[boardMaxX + 2][boardRow - 1][0] == 0 && board2[boardMaxX + 3][boardRow][0] == 0 && board2[boardMaxX + 2][boardRow][0] == 0)
                        boardMaxX += 2;
                    actionPending = false;
                    break;
    
                case -3: // '\uFFFD'
                case 52: // '4'
                    if(board2[boardMaxX - 3][boardRow - 1][0] == 0 && board2[boardMaxX - 2][boardRow - 1][0] == 0 && board2[boardMaxX - 3][boardRow][0] == 0 && board2[boardMaxX - 2][boardRow][0] == 0)
                        boardMaxX -= 2;
                    actionPending = false;
                    break;
                }
    }

    private void spawnPiece()
    {
        fireHeld = false;
        boardRow = 2;
        // Actions 3..5 are drawn here, while startGame draws 0..2; the two ranges never overlap.
        actionState = 3 + nextRandom(3);
        gameState = 12;
    }
    
    private void startGame()
    {
        dialogRow = 0;
        fireHeld = false;
        boardMaxX = GameConstants.centerColumn - 1;
        boardRow = 2;
        actionState = nextRandom(3);
        SoundPlayer.playSound(13);
        animFrame2 = 0;
        gameState = 12;
    }

    private int lockCells(int group)
    {
        // The post-increment makes this run only on the sixth consecutive call after cursorY is
        // reset to 0. Calls with cursorY 0..4 only count frames.
        if(cursorY++ >= 5)
        {
            comboX = 0;
            comboY = 0;
            int validCells = 0;
            boardTop = 0;
            for(group = cellCount; --group >= 0;)
            {
                int col = cellCols[group];
                int row = cellCols2[group];
                // Swap-remove: the last entry is copied into this slot and cellCount shrinks.
                // Iteration runs downward, so the moved entry has already been visited and nothing
                // is skipped. Its colour is reloaded from the low byte of its board cell.
                if(cellColor[group] < 0)
                {
                    comboX += col;
                    comboY += row;
                    validCells++;
                    board2[col][row][0] = 0;
                    board2[col + 1][row][0] = 0;
                    cellCount--;
                    int last = cellCols[cellCount];
                    int old_row = cellCols2[cellCount];
                    cellCols[group] = last;
                    cellCols2[group] = old_row;
                    cellColor[group] = board2[last][old_row][0] & 255;
                    boardTop++;
                    if(bonusRound)
                        switch(difficulty3)
                        {
                        case 0: // '\0'
                            costLevel--;
                            break;
    
                        case 1: // '\001'
                            if(chainCount2 > 0)
                            {
                                chainCount2--;
                                costLevel--;
                            }
                            break;
                        }
                    else
                        costLevel--;
                    SoundPlayer.playSound(14);
                }
            }
    
            if(validCells > 0)
            {
                // Average cell position of the removed pairs, converted to pixels for the combo
                // popup. For example, pairs at columns 2 and 4 on row 6 give column 3, row 6,
                // which is then scaled by the cell size and offset to the board origin.
                comboX /= validCells;
                comboY /= validCells;
                comboX *= GameConstants.cellWidth;
                comboY *= GameConstants.cellHeight;
                comboX += GameConstants.cellWidth + GameConstants.boardOriginX;
                comboY += GameConstants.halfCellHeight + GameConstants.boardOriginY;
                comboTimer = 30;
            }
            // Each removed pair beyond three scores 500: 5 pairs give comboCount3 2 and 1000
            // points. Below four pairs, points is zero or negative, so difficultyLevel is not
            // raised. cooldownFrames is still reduced by points, so a negative value raises it.
            comboCount3 = boardTop - 3;
            int points;
            if((points = 500 * comboCount3) > 0)
                difficultyLevel += points;
            if(cooldownFrames > 0)
                cooldownFrames -= points;
    
            gameState = 2;
        }
        return group;
    }

    private void spawnEffect()
    {
        if((animFrame2 & 1) == 0)
        {
            // This runs on even frames. The first frame marks the top pair without shrinking the
            // list, and each later even frame pops one pair. Each popped pair scores 50.
            if(animFrame2 != 0 && cellCount > 0)
                cellCount--;
            if(cellCount > 0)
            {
                cellColor[cellCount - 1] = -1;
                difficultyLevel += 50;
                // The ten effect slots are reused in turn. Slot = (animFrame2 / 2) mod 10.
                int slot = (animFrame2 >> 1) % 10;
                columnSlots[slot] = GameConstants.cellWidth * cellCols[cellCount - 1] + GameConstants.boardOriginX;
                slotValues[slot] = GameConstants.cellHeight * cellCols2[cellCount - 1] + (GameConstants.boardOriginY - 10) - 15;
                effectTimer[slot] = 10;
            }
        }
    }
    
    private int settleCells(int pairIndex)
    {
        for(; --pairIndex >= 0;)
        {
            int bx = cellCols[pairIndex];
            int by = cellCols2[pairIndex];
            int cell;
            // The bound is boardColumns - 1 because a pair also writes column bx + 1.
            if(bx >= 0 && bx < GameConstants.boardColumns - 1 && by >= 0 && by < GameConstants.boardRows && ((cell = board2[bx][by][0] & 255) & 15) <= 6)
            {
                // The high nibble is a tag. Only cells tagged 176 (high nibble 11) by markMatches
                // keep their colour, stripped back to the low nibble. Every other pair with colour
                // 0..6 is cleared to -1.
                if((cell >> 4) - 1 < 10)
                    cell = -1;
                else
                    cell &= 15;
                board2[bx][by][0] = cell;
                board2[bx + 1][by][0] = cell;
                cellColor[pairIndex] = cell;
            }
        }
    
        if(bonusCounter > 0)
        {
            int count = bonusCounter;
            chainCount2 = 0;
            for(; --count >= 0;)
            {
                int fx = glyphX[count];
                int fy = glyphY[count];
                if(fx >= 0 && fx < GameConstants.boardColumns - 1 && fy >= 0 && fy < GameConstants.boardRows && board2[fx][fy][0] != -1)
                {
                    board2[fx][fy][0] = -1;
                    board2[fx + 1][fy][0] = -1;
                    chainCount2++;
                }
            }
    
            for(int i = cellCount; --i >= 0;)
            {
                int ex = cellCols[i];
                int ey = cellCols2[i];
                if(ex >= 0 && ex < GameConstants.boardColumns - 1 && ey >= 0 && ey < GameConstants.boardRows && board2[ex][ey][0] < 0)
                    cellColor[i] = -1;
            }
    
            if(!bonusRound)
                comboPending = true;
        }
        int index;
        // The returned value is always -1 once the loop ends.
        for(index = cellCount; --index >= 0;)
            cellMove[index] = 0;
    
        return index;
    }

    private void markMatches(int pairIndex)
    {
        for(; --pairIndex >= 0;)
        {
            int bx = cellCols[pairIndex];
            int by = cellCols2[pairIndex];
            int value;
            if(bx >= 0 && bx < GameConstants.boardColumns && by >= 0 && by < GameConstants.boardRows && (value = board2[bx][by][0] & 255) <= 6)
            {
                boardBottom = 0;
                boardRight = value;
                // revealArea fills flagStack and boardBottom with the connected group and may add
                // to the glyph list. For groups of three or fewer, the counter is rolled back so
                // those glyphs are dropped.
                int savedBonusCounter = bonusCounter;
                revealArea(bx, by);

                if(boardBottom > 3 && bonusRound && difficulty3 == 2 && boardRight == chainColor)
                    costLevel -= boardBottom;
                if(boardBottom > 3)
                    matchCount++;
                else
                {
                    // too small a group: restore the counter and mark the cells as checked
                    bonusCounter = savedBonusCounter;
                    int flagCount = boardBottom;
                    for(; --flagCount >= 0;)
                    {
                        int flagX = flagStack[flagCount][0];
                        int flagY = flagStack[flagCount][1];
                        if(flagX >= 0 && flagX < GameConstants.boardColumns && flagY >= 0 && flagY < GameConstants.boardRows)
                        {
                            int col = board2[flagX][flagY][0] & 15;
                            // Tagging with 176 (0xB0) keeps the colour in the low nibble.
                            // settleCells then keeps these cells instead of clearing them.
                            board2[flagX][flagY][0] = col | 176;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The moveCount parameter shadows the static field. Callers must store the returned count
     * themselves.
     */
    private int placeCell(int pairIndex, int moveCount)
    {
        int result = 0;
        int cellX = cellCols[pairIndex];
        int cellY = cellCols2[pairIndex];
        int color = cellColor[pairIndex];
        // A pair covers columns cellX and cellX+1. The order of preference is straight down (5),
        // down-left (1), down-right (2). Sideways moves (3 left, 4 right) are tried only on even
        // parity. The result code is read later by moveCells; 0 means the pair stays.
        if(board2[cellX][cellY + 1][0] == 0 && board2[cellX + 1][cellY + 1][0] == 0)
        {
            board2[cellX][cellY][0] = 0;
            board2[cellX + 1][cellY][0] = 0;
            board2[cellX][cellY + 1][0] = color;
            board2[cellX + 1][cellY + 1][0] = color;
            board2[cellX][cellY + 1][1] = 4;
            board2[cellX + 1][cellY + 1][1] = 4;
            result = 5;
            moveCount++;
        } else
        if(board2[cellX - 1][cellY + 1][0] == 0 && board2[cellX][cellY + 1][0] == 0)
        {
            board2[cellX][cellY][0] = 0;
            board2[cellX + 1][cellY][0] = 0;
            board2[cellX - 1][cellY + 1][0] = color;
            board2[cellX][cellY + 1][0] = color;
            board2[cellX - 1][cellY + 1][1] = 4;
            board2[cellX][cellY + 1][1] = 4;
            result = 1;
            moveCount++;
        } else
        if(board2[cellX + 1][cellY + 1][0] == 0 && board2[cellX + 2][cellY + 1][0] == 0)
        {
            board2[cellX][cellY][0] = 0;
            board2[cellX + 1][cellY][0] = 0;
            board2[cellX + 1][cellY + 1][0] = color;
            board2[cellX + 2][cellY + 1][0] = color;
            board2[cellX + 1][cellY + 1][1] = 4;
            board2[cellX + 2][cellY + 1][1] = 4;
            result = 2;
            moveCount++;
        } else
        if((cellX + cellY) % 2 == 0)
            if(board2[cellX - 1][cellY][0] == 0)
            {
                // The left move writes only column cellX-1 and clears cellX+1. cellX stays filled
                // as the pair's new right half.
                board2[cellX + 1][cellY][0] = 0;
                board2[cellX - 1][cellY][0] = color;
                board2[cellX - 1][cellY][1] = 4;
                result = 3;
                moveCount++;
            } else
            if(board2[cellX + 2][cellY][0] == 0)
            {
                board2[cellX][cellY][0] = 0;
                board2[cellX + 2][cellY][0] = color;
                board2[cellX + 2][cellY][1] = 4;
                result = 4;
                moveCount++;
            }
        cellMove[pairIndex] = result;
        return moveCount;
    }
    
    private void moveCells(int pairIndex)
    {
        // This replays the move codes stored by placeCell onto the tracked coordinates. It assumes
        // pairIndex < cellCount on entry, because the body runs once before the test.
        do
        {
            int moveType = cellMove[pairIndex];
            int cellX = cellCols[pairIndex];
            int cellY = cellCols2[pairIndex];
            switch(moveType)
            {
            case 1: // '\001'
                cellCols[pairIndex] = cellX - 1;
                cellCols2[pairIndex] = cellY + 1;
                SoundPlayer.playSound(9);
                break;

            case 2: // '\002'
                cellCols[pairIndex] = cellX + 1;
                cellCols2[pairIndex] = cellY + 1;
                SoundPlayer.playSound(9);
                break;

            case 3: // '\003'
                cellCols[pairIndex] = cellX - 1;
                break;

            case 4: // '\004'
                cellCols[pairIndex] = cellX + 1;
                break;

            case 5: // '\005'
                cellCols2[pairIndex] = cellY + 1;
                break;
            }
            // With chainCount3 at 0, only the first pair is moved; the state then switches to 3
            // and the music stops.
            if(chainCount3 == 0)
            {
                gameState = 3;
                SoundPlayer.stopMusic();
                break;
            }
            pairIndex++;
        } while(pairIndex < cellCount);
    }

    private boolean tickScroll(boolean canScroll)
    {
        // The loop body runs before its test, so dropIndex must be below cellCount.
        int pairIndex = dropIndex;
        do
        {
            int cellX = cellCols[pairIndex];
            // Falling rows are stored in half-row units, so >> 1 gives the board row.
            int cellY = cellCols2[pairIndex] >> 1;
            if(board2[cellX][cellY + 1][0] > 0 || board2[cellX + 1][cellY + 1][0] > 0)
            {
                canScroll = true;
                break;
            }
            pairIndex++;
        } while(pairIndex < cellCount);
        // The fall speed is pendingHigh whole pixels plus pendingLow/256 per tick. For example,
        // with 1 and 128, two ticks give frameRemainder 3 and frameAccumulator 0. Subtracting
        // cellHeight, rather than zeroing, keeps the leftover for the next row.
        if(!canScroll)
        {
            // whole step plus a fraction in 1/256 units
            frameRemainder += pendingHigh;
            frameAccumulator += pendingLow;
            if(frameAccumulator >= 256)
            {
                frameRemainder++;
                frameAccumulator -= 256;
            }
            if(frameRemainder >= GameConstants.cellHeight)
            {
                canScroll = true;
                frameRemainder -= GameConstants.cellHeight;
            }
        }
        return canScroll;
    }

    private int applyMove(int pairIndex)
    {
        if(actionPending && !fireHeld)
        {
            boolean canMove = true;
            switch(keyCode)
            {
            case -3: // '\uFFFD'
            case 52: // '4'
                pairIndex = cellCount;
                do
                {
                    if(--pairIndex < dropIndex)
                        break;
                    // A left shift is 2 columns, so the two cells just left of each falling pair
                    // must be empty, checked on its current board row.
                    if(board2[cellCols[pairIndex] - 2][cellCols2[pairIndex] >> 1][0] > 0 || board2[cellCols[pairIndex] - 1][cellCols2[pairIndex] >> 1][0] > 0)
                    {
                        canMove = false;
                        break;
                    }
                } while(true);
                if(canMove)
                {
                    pairIndex = cellCount;
                    do
                    {
                        if(--pairIndex < dropIndex)
                            break;
                        cellCols[pairIndex] -= 2;
                    } while(true);
                    boardMaxX -= 2;
                }
                break;

            case -4: // '\uFFFC'
            case 54: // '6'
                pairIndex = cellCount;
                do
                {
                    if(--pairIndex < dropIndex)
                        break;
                    // The pair covers x and x+1, so moving right by 2 needs x+2 and x+3 free.
                    if(board2[cellCols[pairIndex] + 2][cellCols2[pairIndex] >> 1][0] > 0 || board2[cellCols[pairIndex] + 3][cellCols2[pairIndex] >> 1][0] > 0)
                    {
                        canMove = false;
                        break;
                    }
                } while(true);
                if(canMove)
                {
                    pairIndex = cellCount;
                    do
                    {
                        if(--pairIndex < dropIndex)
                            break;
                        cellCols[pairIndex] += 2;
                    } while(true);
                    boardMaxX += 2;
                }
                break;

            case -2: // '\uFFFE'
            case 56: // '8'
                fireHeld = true;
                break;

            case -1: // '\uFFFF'
            case 50: // '2'
                pairIndex = cellCount;
                do
                {
                    if(--pairIndex < dropIndex)
                        break;
                    // The test uses the offset after the quarter turn, (d0, d1) becoming (-d1,
                    // d0), as column boardMaxX - d1 and row boardRow + d0. The rotation applies
                    // only if every pair fits inside the board and onto empty cells.
                    int cellX = boardMaxX - moveDeltas[pairIndex - dropIndex][1];
                    int cellY = boardRow + moveDeltas[pairIndex - dropIndex][0];
                    if(cellX < 0 || cellX >= GameConstants.boardColumns || cellY < 0 || cellY >= GameConstants.subRowCount || board2[cellX][cellY >> 1][0] > 0 || board2[cellX + 1][cellY >> 1][0] > 0)
                    {
                        canMove = false;
                        break;
                    }
                } while(true);
                if(canMove)
                {
                    // rotate every offset by a quarter turn around the pivot
                    pairIndex = cellCount;
                    do
                    {
                        if(--pairIndex < dropIndex)
                            break;
                        // The index is shifted to be relative to dropIndex for moveDeltas and
                        // restored before the loop test. For example, the offset (1, 0) becomes
                        // (0, 1).
                        pairIndex -= dropIndex;
                        int tmp = moveDeltas[pairIndex][0];
                        moveDeltas[pairIndex][0] = -moveDeltas[pairIndex][1];
                        moveDeltas[pairIndex][1] = tmp;
                        cellCols[pairIndex + dropIndex] = boardMaxX + moveDeltas[pairIndex][0];
                        cellCols2[pairIndex + dropIndex] = boardRow + moveDeltas[pairIndex][1];
                        pairIndex += dropIndex;
                    } while(true);
                }
                break;
            }
            // A key press is used once per call, whether or not the move succeeded.
            actionPending = false;
        }
        return pairIndex;
    }

    private void updateBonus()
    {
        hitLimit = 7;
        if(comboTimer > 0)
            comboTimer--;
        if(spawnTable[0][0] > 176)
        {
            spawnTable[0][1] = 0;
            // When the drifting object passes x 176, it restarts off-screen left between -25 and
            // -149, with a new speed of 1..5 per tick.
            spawnTable[0][0] = (spawnTable[0][1] - 25) - nextRandom(125);
            spawnTable[0][2] = nextRandom(5) + 1;
        } else
        {
            spawnTable[0][1] += spawnTable[0][2];
            spawnTable[0][0] += spawnTable[0][2];
        }
        if(gameState == 1 || gameState == 12)
        {
            if(hitCountdown == 0)
            {
                // Random events are rolled only during states 1 and 12, and only while falling
                // pairs exist (dropIndex > 0).
                if(dropIndex > 0 && nextRandom(100) == 0)
                {
                    hitCountdown = 10;
                    hitIndex = nextRandom(dropIndex);
                }
            } else
            {
                hitCountdown--;
            }
            if(!confirmPending2)
            {
                if(nextRandom(1000) == 0)
                {
                    ballSprite.posY = GameConstants.flyerBaseY;
                    selectedIndex = 0;
                    activeBlocks = GameConstants.screenWidth - GameConstants.flyerWidth;
                    bonusStage = 0;
                    bonusActive3 = false;
                    confirmPending2 = true;
                }
            } else
            {
                // Flyer stage 0 crosses the screen and may switch to stage 1 once before x 150.
                // Stage 1 advances to 2 when bonusStage reaches 11. Stage 2 ends when the object
                // leaves the shown bounds.
                if(selectedIndex == 0)
                {
                    if(activeBlocks < -15)
                        confirmPending2 = false;
                    if(bonusStage == 0 && nextRandom(30) == 0 && activeBlocks < 150)
                    {
                        selectedIndex = 1;
                        sparkSprite.posY = GameConstants.flyerBaseY;
                    }
                }
                if(selectedIndex == 1 && bonusStage >= 11)
                {
                    bonusStage = 0;
                    selectedIndex = 2;
                    bonusY = GameConstants.flyerBaseY + 7;
                    activeBlocks += 15;
                }
                if(selectedIndex == 2)
                    if(bonusY < -15 || bonusY > 191 || activeBlocks < -10 || activeBlocks > 218)
                        confirmPending2 = false;
            }
            if(scrollOffset <= -40 && dropIndex > 0 && nextRandom(1) == 0)
            {
                scrollOffset = 140;
                bonusFlag = false;
                bonusSprite.posX = GameConstants.bonusBaseX + nextRandom(40);
                if(nextRandom(2) != 0)
                    bonusFlag = true;
            }
            for(int i = 0; i < 20; i++)
                if(bubbleState[0][i] == 0 && dropIndex > 0 && nextRandom(800) == 0)
                {
                    bubbleState[0][i] = 1;
                    bubbleState[1][i] = (GameConstants.bubbleAreaWidth / 20) * i - 70;
                    bubbleState[2][i] = 0;
                    bubbleState[3][i] = nextRandom(18);
                }

        } else
        {
            hitCountdown = 0;
        }
        comboIndex = 4;
        if(gameState != 9 && gameState != 15 && (gameState != 12 || actionState < 3))
        {
            // The loop walks down until cellCount reaches the threshold. bonusPoints2[0] must not
            // exceed any cellCount reached here, or the index goes below 0.
            for(; cellCount < bonusPoints2[comboIndex]; comboIndex--);
            if(comboIndex == 4 && dropInterval > 0)
                SoundPlayer.playSound(10);
        }
        // A change of level restarts the 25-tick dropInterval. The warning sound plays each tick
        // of that window while at the top level.
        if(comboIndex != expectedState)
            dropInterval = 25;
        expectedState = comboIndex;
        if(dropInterval > 0)
            dropInterval--;
        if(actionPending && keyCode == -6)
        {
            SoundPlayer.stopSound();
            // hitLimit keeps the screen state to return to. It is set before screenState becomes
            // 2.
            hitLimit = screenState;
            screenManager.showScreen(1);
            screenState = 2;
        }
        if(actionPending && keyCode == -7)
        {
            SoundPlayer.stopSound();
            hitLimit = screenState;
            screenManager.showScreen(10);
            screenState = 2;
        }
    }

    
    private int nextPieces(int pairIndex)
    {
        if(dialogVisible)
        {
            canSkip = false;
            screenState = 14;
            dialogTime = 7;
            screenManager.showScreen(16);
            active = true;
            dialogVisible = false;
        }
        activeGroup = nextRandom(dragEndY);
        // The pattern setup is guarded so a negative result from nextRandom skips it.
        if(activeGroup >= 0)
        {
            activeUnitCount = patternSizes[activeGroup];
            // Each unit of the next pattern gets a random colour from 1 to columnCount.
            for(pairIndex = activeUnitCount; --pairIndex >= 0;)
                fallDelays[pairIndex] = nextRandom(columnCount) + 1;
        }
        gameState = 1;
        return pairIndex;
    }
}
