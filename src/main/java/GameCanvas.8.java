/*
 * Runs a falling-object catching loop: spawnEntity adds objects above the screen into seven
 * parallel arrays, moveEntities drops them, and updateEntities steps each through its state,
 * stacking those that land within reach of playerX and sending the rest off-screen for removal.
 * All seven per-entity arrays share the index range 0 to cursor-1, and removeEntity, insertEntity
 * and swapEntities always move the seven together so an entry never splits. updateEntities also
 * collapses flagged grid cells and re-checks the grid with markMatches once cells have dropped.
 * All state is static and shared.
 */
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable
{
    public static int mode;
    public static int[] scoreTable;
    public static int[] levelTargets;
    public static int[] levelTimes;
    public static byte[][] levelData;
    public static boolean paused;
    public static boolean soundOn;
    public static int[] keyStates;
    public static int comboCount;
    public static boolean gameOver;
    public static int lives;
    public static int level;
    public static boolean started;
    public static Image backgroundImage;
    public static Image tilesImage;
    public static Image spritesImage;
    public static int score;
    public static int lastScore;
    public static boolean showHelp;
    public static boolean needsRepaint;
    /**
     * Horizontal pixel position of each entity, set from a column in spawnEntity and snapped
     * beside playerX when stacked.
     */
    public static int[] ammoCount;
    public static int[] entityY;
    /**
     * Animation frame of each entity, cycled 0 to 5 and set to 5 when stacked.
     */
    public static int[] ageA;
    public static int[] ageB;
    /**
     * Entity kind, 1 or 2; spawnEntity gives kind 2 only when no live entity and no grid cell
     * already holds it.
     */
    public static int[] ages;
    /**
     * States: 0 falling, 1 reset to resetY, 2 stacked, 3 missed and falling fast, 4 due for
     * removal.
     */
    public static int[] entityState;
    public static int[] entitySpeed;
    /**
     * Number of live entries; valid indices are 0 to cursor-1.
     */
    public static int cursor;
    public static int[][] cellFrame;
    public static int[][] cellContent;
    public static int[][] cellFlag;
    public static int playerX;
    /**
     * Base of the stack; grows by stackItemHeight per catch so the catch line stays at a fixed y.
     */
    public static int boardY;
    public static int selectedCol;
    /**
     * Count of stacked entities, kept below GameConfig.maxStack by the catch test.
     */
    public static int cameraY;
    public static int levelIndex;
    public static int highScoreValue;
    public static int bonus;
    public static int hudIndexC;
    /**
     * Decremented per removed missed entity; reaching zero sets gameState to 1.
     */
    public static int resetY;
    public static int timeLeft;
    public static int bestScore;
    public static int bestTime;
    public static int bestCombo;
    public static int[][] cellCounts;
    /**
     * Last frame written by the animation step, copied into new entities so they start in phase.
     */
    public static int currentFrame;
    public static boolean active;
    public static boolean collapsing;
    public static boolean finished2;
    public static int[] jumpHeights;
    public static int frameCounter;
    public static int gameState;

    /**
     * Adds one entity at index cursor unless the arrays are full or a collapse is running.
     */
    public final void spawnEntity()
    {
        if (cursor >= GameConfig.maxEntities || collapsing)
        {
            return;
        }

        // For each of the first spawnCheckCount slots, checks whether a live entry with the same x
        // has not yet moved below y = 0; if all pass and the list is non-empty, nothing is added
        // this call.
        int freeAmmo = 0;
        for (int z = 0; z < GameConfig.spawnCheckCount; z++)
        {
            for (int k = 0; k < cursor; k++)
            {
                if (ammoCount[k] == ammoCount[z] && entityY[k] <= 0)
                {
                    freeAmmo++;
                    break;
                }
            }
        }
        if (freeAmmo == GameConfig.spawnCheckCount && cursor > 0)
        {
            return;
        }

        // Counts successful spawns; reached only after both early exits.
        timeLeft++;

        // pick a column that has no entity still waiting above the screen
        int col;
        boolean blocked;
        do
        {
            col = randomInt(GameConfig.columns);
            blocked = false;
            for (int i = 0; i < cursor; i++)
            {
                if (ammoCount[i] == col && entityY[i] < 0 && entityState[i] == 0)
                {
                    blocked = true;
                    break;
                }
            }
        } while (blocked);

        // Converts the column to pixels, e.g. boardLeft 10, columnWidth 20, column 3 gives x = 70;
        // y of -entityHeight puts the entity just fully above the screen.
        int x = GameConfig.boardLeft + col * GameConfig.columnWidth;
        ammoCount[cursor] = x;
        entityY[cursor] = -GameConfig.entityHeight;

        int animRow = randomInt(6);
        ageB[cursor] = animRow;

        int animCol = currentFrame;
        ageA[cursor] = animCol;

        // levelIndex is 1-based here; with jumpHeights[0] = 3 the interval is 24, so only spawns
        // on frames 0, 24, 48 and so on can produce kind 2. A zero entry makes the modulo throw
        // ArithmeticException.
        int waveInterval = jumpHeights[levelIndex - 1] * 8;

        if (frameCounter % waveInterval == 0)
        {
            ages[cursor] = 2;
            for (int i = 0; i < GameConfig.rows; i++)
            {
                for (int j = 0; j < GameConfig.columns; j++)
                {
                    if (cellContent[i][j] == 2)
                    {
                        ages[cursor] = 1;
                        break;
                    }
                }
            }
            for (int i = 0; i < cursor; i++)
            {
                if (ages[i] == 2)
                {
                    ages[cursor] = 1;
                    break;
                }
            }
        }
        else
        {
            ages[cursor] = 1;
            // When randomInt(20) returns 0 the entity gets ageB 6, outside the 0 to 5 cycle.
            if (randomInt(20) == 0)
            {
                ageB[cursor] = 6;
            }
        }

        entityState[cursor] = 0;
        entitySpeed[cursor] = 2;
        cursor++;
    }

    /**
     * Moves entries only on frames that are multiples of moveInterval; state 0 entries halt during
     * a collapse or while finished2 is set, state 3 entries keep falling regardless, and stacked
     * ones never move here.
     */
    public final void moveEntities()
    {
        for (int i = 0; i < cursor; i++)
        {
            if (((entityState[i] != 0 || collapsing || finished2) && entityState[i] != 3)
                    || frameCounter % GameConfig.moveInterval != 0)
            {
                continue;
            }
            entityY[i] += entitySpeed[i];
        }
    }

    /**
     * Deletes entry dest by shifting later entries down one slot; dest equal to cursor passes the
     * check, and the shift reads index cursor, so every array needs a slot past the last live
     * entry.
     */
    public final boolean removeEntity(int dest)
    {
        if (dest > cursor || dest < 0 || cursor == 0)
        {
            return false;
        }

        if (entityState[dest] == 2)
        {
            cameraY--;
        }

        for (int i = dest; i < cursor; i++)
        {
            ammoCount[i] = ammoCount[i + 1];
            entityY[i] = entityY[i + 1];
            ageB[i] = ageB[i + 1];
            ageA[i] = ageA[i + 1];
            ages[i] = ages[i + 1];
            entityState[i] = entityState[i + 1];
            entitySpeed[i] = entitySpeed[i + 1];
        }
        cursor--;

        // The two passes pick the stacked entry with the smallest y, the top of the pile; on equal
        // y the higher index wins since only a strictly smaller y replaces it, and with none
        // stacked selectedCol stays -1.
        int weightY = 0;
        selectedCol = -1;

        // select the highest caught entity
        int i;
        for (i = cursor - 1; i >= 0; i--)
        {
            if (entityState[i] == 2)
            {
                selectedCol = i;
                weightY = entityY[i];
                break;
            }
        }
        for (i = cursor - 1; i >= 0; i--)
        {
            if (entityState[i] != 2)
            {
                continue;
            }
            if (entityY[i] < weightY)
            {
                selectedCol = i;
                weightY = entityY[i];
            }
        }
        return true;
    }

    /**
     * Finds the first entry whose y is smaller than the argument and opens a gap there; with no
     * such entry it returns cursor and moves nothing.
     */
    public final int insertEntity(int index)
    {
        boolean found = false;
        int insertAt = cursor;
        for (int i = 0; i < cursor; i++)
        {
            if (entityY[i] < index)
            {
                found = true;
                insertAt = i;
                break;
            }
        }
        if (!found)
        {
            return insertAt;
        }
        // shift entries one slot up to open a gap at insertAt
        int i = cursor + 1;
        for (int k = cursor; k >= insertAt; k--)
        {
            ammoCount[i] = ammoCount[k];
            entityY[i] = entityY[k];
            ageB[i] = ageB[k];
            ageA[i] = ageA[k];
            ages[i] = ages[k];
            entityState[i] = entityState[k];
            entitySpeed[i] = entitySpeed[k];
            i = k;
        }
        // Takes the highest stacked index at or below cursor, without comparing heights as
        // removeEntity does.
        for (int i2 = cursor; i2 >= 0; i2--)
        {
            if (entityState[i2] == 2)
            {
                selectedCol = i2;
                break;
            }
        }
        return insertAt;
    }

    /**
     * Exchanges every per-entity field so the seven arrays stay aligned; a equal to b leaves the
     * entry unchanged.
     */
    public final void swapEntities(int a, int b)
    {
        int savedAgeB = ageB[a];
        int savedAge = ages[a];
        int savedX = ammoCount[a];
        int savedY = entityY[a];
        int savedState = entityState[a];
        int savedSpeed = entitySpeed[a];
        int savedAgeA = ageA[a];
        entityState[a] = entityState[b];
        entitySpeed[a] = entitySpeed[b];
        entityY[a] = entityY[b];
        ageB[a] = ageB[b];
        ages[a] = ages[b];
        ammoCount[a] = ammoCount[b];
        ageA[a] = ageA[b];
        entityState[b] = savedState;
        entitySpeed[b] = savedSpeed;
        entityY[b] = savedY;
        ageB[b] = savedAgeB;
        ages[b] = savedAge;
        ammoCount[b] = savedX;
        ageA[b] = savedAgeA;
    }

    public final void updateEntities()

    {
        for (int i = 0; i < cursor; i++)
        {
            switch (entityState[i])
            {
            case 0:
            {
                // waveY is the y of the next stack slot: with boardY 100, stackOffsetY 0,
                // stackItemHeight 10 and cameraY 2 it is 80.
                int waveY = boardY + GameConfig.stackOffsetY - cameraY * GameConfig.stackItemHeight;
                if (entityY[i] + GameConfig.entityHeight >= waveY)
                {
                    if (Math.abs(playerX - ammoCount[i]) < GameConfig.catchRange
                            && cameraY < GameConfig.maxStack)
                    {
                        selectedCol = i;
                        ammoCount[i] = playerX + GameConfig.stackOffsetX;
                        entityY[i] = boardY + GameConfig.stackOffsetY - cameraY * GameConfig.stackItemHeight;
                        ageA[i] = 5;
                        entityState[i] = 2;
                        // After the count grows and boardY and all stacked entries move down one
                        // item, the next slot is at the same y: boardY 110 minus 3 × 10 is still
                        // 80, while the new entry moves from 80 to 90.
                        cameraY++;
                        boardY += GameConfig.stackItemHeight;
                        for (int j = 0; j < cursor; j++)
                        {
                            if (entityState[j] == 2)
                            {
                                entityY[j] += GameConfig.stackItemHeight;
                            }
                        }
                        // waveY is reused only to hold the new top index, cameraY - 1.
                        waveY = cameraY - 1;

                        bestScore = waveY;
                        // keep the caught entities ordered by height
                        int secondAnchor;
                        // Whenever a later stacked entry has a larger y it is swapped forward, so
                        // stacked entries end in descending y, bottom of the pile first and top
                        // last.
                        for (secondAnchor = 0; secondAnchor < cursor; secondAnchor++)
                        {
                            int v = 0;
                            for (int k3 = secondAnchor; k3 < cursor; k3++)
                            {
                                if (entityState[k3] == 2)
                                {
                                    v = k3;
                                    break;
                                }
                            }
                            if (v + 1 >= cursor)
                            {
                                continue;
                            }
                            for (int k3 = v + 1; k3 < cursor; k3++)
                            {
                                if (entityState[k3] != 2)
                                {
                                    continue;
                                }
                                int firstAnchor = k3;
                                if (entityY[firstAnchor] > entityY[v])
                                {
                                    swapEntities(v, firstAnchor);
                                    v = firstAnchor;
                                    k3 = firstAnchor;
                                    ageA[v] = 5;
                                    ageA[firstAnchor] = 5;
                                }
                            }
                        }
                        // Given that order, the last stacked index is the top of the pile.
                        for (int k3 = cursor - 1; k3 >= 0; k3--)
                        {
                            if (entityState[k3] == 2)
                            {
                                selectedCol = k3;
                                break;
                            }
                        }
                    }
                    else
                    {

                        // Missed or stack full: state 3 keeps moving even during a collapse, and
                        // sound 10 is queued.
                        bestScore = 4;
                        bestTime = 25;
                        GameSounds.queueSound(10);
                        entityState[i] = 3;
                    }
                }
                break;
            }
            case 1:
                entityState[i] = 0;
                entitySpeed[i] = 2;
                entityY[i] = resetY;
                break;
            case 2:
                entitySpeed[i] = 0;
                break;
            // Missed entities fall at speed 10 and switch to removal once their bottom passes
            // screenHeight.
            case 3:
                if (entityY[i] + GameConfig.entityHeight > GameConfig.screenHeight)
                {
                    entityState[i] = 4;
                }
                entitySpeed[i] = 10;
                break;
            case 4:
                // removeEntity shifts the next entry into slot i, so the loop's i++ skips its
                // state step until the next call, while the animation code below already acts on
                // it.
                removeEntity(i);
                hudIndexC--;
                if (hudIndexC == 0)
                {
                    highScoreValue = bonus;
                    gameState = 1;
                }
                break;
            default:
                break;
            }
            if (ages[i] == 2 && frameCounter % 10 == 0)
            {
                ageB[i]++;
                if (ageB[i] >= 6)
                {
                    ageB[i] = 0;
                }
            }
            // Non-stacked entities advance ageA every 3 frames, wrapping at 6, and publish it to
            // currentFrame for new spawns.
            if (frameCounter % 3 == 0 && entityState[i] != 2 && !collapsing && !finished2)
            {
                ageA[i]++;
                if (ageA[i] == 6)
                {
                    ageA[i] = 0;
                }
                currentFrame = ageA[i];
            }
        }

        boolean swapped = false;
        bestCombo = 0;
        for (int i = 0; i < GameConfig.rows; i++)
        {
            for (int j = 0; j < GameConfig.columns; j++)
            {
                // Flag 6 holds a cell for seven calls, blocking spawns through collapsing, before
                // it becomes 7.
                switch (cellFlag[i][j])
                {
                case 6:
                    collapsing = true;
                    active = false;
                    cellCounts[i][j]++;
                    if (cellCounts[i][j] > 6)
                    {
                        cellFlag[i][j] = 7;
                        cellCounts[i][j] = 0;
                    }
                    break;
                case 7:
                    // drop the cells above into the emptied slot
                    cellCounts[i][j] = 0;
                    // Each non-empty cell at row k + 1 moves down into row k until an empty cell
                    // or the last row; the topmost moved slot is then emptied with frame -1 and
                    // flag 4, and any move sets swapped.
                    int k = i;
                    while (k + 1 < GameConfig.rows
                            && cellContent[k + 1][j] != 0)
                    {
                        cellContent[k][j] = cellContent[k + 1][j];
                        cellFlag[k][j] = cellFlag[k + 1][j];
                        cellFrame[k][j] = cellFrame[k + 1][j];
                        k++;
                        swapped = true;
                    }
                    cellContent[k][j] = 0;
                    cellFrame[k][j] = -1;
                    cellFlag[k][j] = 4;

                    active = true;
                    // Clearing collapsing lets spawnEntity add entities again.
                    collapsing = false;
                    break;
                default:
                    break;
                }
                if (cellContent[i][j] == 2 && frameCounter % 10 == 0)
                {
                    cellFrame[i][j]++;
                    if (cellFrame[i][j] >= 6)
                    {
                        cellFrame[i][j] = 0;
                    }
                }
                if (cellContent[i][j] != 0)
                {
                    // bestCombo ends as the number of non-empty grid cells.
                    bestCombo++;
                }
            }
        }
        // After cells drop, or when finished2 is set with no collapse running, every cell is
        // tested with markMatches; the break leaves only the current row, and active is restored
        // only when no match is found.
        if (swapped || (finished2 && !collapsing))
        {
            finished2 = false;
            active = false;
            boolean found = false;
            for (int i = 0; i < GameConfig.rows; i++)
            {
                for (int j = 0; j < GameConfig.columns; j++)
                {
                    if (markMatches(i, j))
                    {
                        found = true;
                        bestTime = 25;
                        break;
                    }
                }
            }
            if (!found)
            {
                active = true;
            }
        }
    }

};
