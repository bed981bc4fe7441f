import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Rules under jobs 11 and 12 of the default-package MIDlet. Acorn Showdown: jumps and copies,
 * conversions, the phone's choice, a side with no move, win and loss, each played with keys on a
 * small board laid out over a game started from the menu (-4 marks a hole). Chicken Bricks: lines
 * through markMatches, catching onto the stack, and cleared cells collapsing into a new line
 * through updateEntities, called on the canvas while the main menu shows (the menu leaves those
 * fields alone).
 */
public class ShowdownRulesTest {
    static final int HOLE = -4, PLUS = 3, MINUS = -3;
    static GameCanvas canvas;

    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("AcornAvalanche", () -> GameCanvas.screenState);
        HudPanel.unlocked[4] = true; // Acorn Showdown bought
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    @Before
    public void atTheMainMenu() {
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 1 && HudPanel.screenId == 0, 8000));
        Emulator.sleep(300);
    }

    @Test
    public void twoPlayersJumpAndCopyAndConvertTheNeighbours() {
        ExtraGamesTest.startShowdown(1);
        assertTrue(GameCanvas.flipped);
        layout(new int[][]{{4, 1, PLUS}, {4, 2, 0}, {4, 3, 0}, {4, 4, MINUS}, {3, 4, MINUS}, {4, 5, 0}, {4, 6, MINUS}}, 1, 4);
        GameCanvas.minusCursorCol = 6; // where the second player's cursor comes back
        GameCanvas.minusCursorRow = 4;
        // Green jumps from (4,1) two cells to (4,3): the start empties, (4,4) and (3,4) turn.
        ExtraGamesTest.pressUntil(Emulator.FIRE, () -> cell(4, 1) == 2);
        assertEquals(-1, cell(4, 2)); // one away is marked -1, two away 1
        assertEquals(1, cell(4, 3));
        ExtraGamesTest.pressUntil(Emulator.RIGHT, () -> GameCanvas.cursorCol == 2);
        ExtraGamesTest.pressUntil(Emulator.RIGHT, () -> GameCanvas.cursorCol == 3);
        ExtraGamesTest.pressUntil(Emulator.FIRE, () -> GameCanvas.gameState != 1);
        assertTrue("purple's turn", Emulator.await(() -> GameCanvas.gameState == 2, 3000));
        assertEquals(0, cell(4, 1));
        assertEquals(PLUS, cell(4, 3));
        assertEquals(PLUS, cell(4, 4));
        assertEquals(PLUS, cell(3, 4));
        // Purple copies (4,6) to (4,5), keeps (4,6), and takes (4,4) and (3,4) back.
        ExtraGamesTest.pressUntil(Emulator.FIRE, () -> cell(4, 6) == -2);
        ExtraGamesTest.pressUntil(Emulator.LEFT, () -> GameCanvas.cursorCol == 5);
        ExtraGamesTest.pressUntil(Emulator.FIRE, () -> GameCanvas.gameState != 2);
        assertTrue("green's turn", Emulator.await(() -> GameCanvas.gameState == 1, 3000));
        assertEquals(MINUS, cell(4, 5));
        assertEquals(MINUS, cell(4, 6));
        assertEquals(MINUS, cell(4, 4));
        assertEquals(MINUS, cell(3, 4));
        assertEquals(PLUS, cell(4, 3));
        leaveThroughThePauseMenu();
    }

    @Test
    public void thePhoneMovesBesideTheMostPiecesAndTakesThem() {
        ExtraGamesTest.startShowdown(0);
        layout(new int[][]{{8, 0, PLUS}, {8, 1, 0}, {4, 4, MINUS}, {4, 3, 0}, {3, 4, 0}, {4, 5, 0},
                {3, 6, PLUS}, {4, 6, PLUS}, {5, 6, PLUS}, {5, 2, PLUS}}, 0, 8);
        copyRight();
        assertTrue("the phone moved", Emulator.await(() -> GameCanvas.gameState == 1, 5000));
        assertEquals(MINUS, cell(4, 5));
        assertEquals(MINUS, cell(4, 4));
        assertEquals(MINUS, cell(3, 6));
        assertEquals(MINUS, cell(4, 6));
        assertEquals(MINUS, cell(5, 6));
        assertEquals(0, cell(4, 3));
        assertEquals(PLUS, cell(5, 2));
        leaveThroughThePauseMenu();
    }

    @Test
    public void aMoveThatTakesTheLastPiecesWins() {
        ExtraGamesTest.startShowdown(0);
        layout(new int[][]{{0, 0, PLUS}, {0, 1, 0}, {0, 2, MINUS}}, 0, 0);
        copyRight();
        assertTrue("won", Emulator.await(() -> GameCanvas.gameState == 4, 3000));
        assertEquals(3, GameCanvas.countPlus);
        assertEquals(0, GameCanvas.countMinus);
        assertTrue("menu", Emulator.await(() -> GameCanvas.screenState == 1, 5000));
    }

    @Test
    public void whenThePlayerHasNoMoveThePhoneFillsTheBoardAndWins() {
        ExtraGamesTest.startShowdown(0);
        layout(new int[][]{{0, 0, PLUS}, {0, 1, 0}, {8, 8, MINUS}, {8, 7, 0}, {7, 8, 0}, {7, 7, 0}}, 0, 0);
        copyRight();
        assertTrue("lost", Emulator.await(() -> GameCanvas.gameState == 5, 5000));
        assertEquals(2, GameCanvas.countPlus);
        assertEquals(4, GameCanvas.countMinus);
        assertEquals(MINUS, cell(7, 7));
        assertTrue("menu", Emulator.await(() -> GameCanvas.screenState == 1, 5000));
    }

    @Test
    public void chickenLinesScoreByDirectionAndWildcards() {
        GameCanvas.chickenLevel = 4; // every direction counts, and sets its round-4 flag
        // {col, row} of three bricks, the cell markMatches is called on, the score
        int[][][] lines = {
                {{4, 0}, {4, 1}, {4, 2}, {4, 2}, {100}},   // vertical, in the last column
                {{0, 3}, {1, 3}, {2, 3}, {2, 3}, {500}},   // horizontal
                {{0, 0}, {1, 1}, {2, 2}, {2, 2}, {1000}},  // diagonal
                {{0, 2}, {1, 1}, {2, 0}, {0, 2}, {1000}},  // anti-diagonal
        };
        for (int[][] line : lines) {
            canvas.resetBoard();
            GameCanvas.chickenScore = 0;
            for (int i = 0; i < 3; i++) {
                brick(line[i][0], line[i][1], 1, 3);
            }
            assertTrue(canvas.markMatches(line[3][0], line[3][1]));
            assertEquals(line[4][0], GameCanvas.chickenScore);
            for (int i = 0; i < 3; i++) {
                assertEquals(6, GameCanvas.cellFlag[line[i][1]][line[i][0]]);
            }
        }
        assertTrue(GameCanvas.verticalLineMade && GameCanvas.horizontalLineMade && GameCanvas.diagonalLineMade);
        // A wildcard (content 2) on top of two of a colour completes their line.
        assertEquals(100, score(3, 2, new int[]{3, 0, 1, 5}, new int[]{3, 1, 1, 5}, new int[]{3, 2, 2, 0}));
        // Two of a colour and a third of another make no line.
        canvas.resetBoard();
        brick(1, 0, 1, 2);
        brick(1, 1, 1, 2);
        brick(1, 2, 1, 4);
        assertFalse(canvas.markMatches(1, 2));
        assertEquals(5, GameCanvas.cellFlag[1][1]); // not marked cleared (6)
        // A wildcard in the last row with nothing under it still completes its row.
        assertEquals(500, score(2, 4, new int[]{0, 4, 1, 3}, new int[]{1, 4, 1, 3}, new int[]{2, 4, 2, 0}));
        // A wildcard between two of one colour scores their row once.
        assertEquals(500, score(1, 3, new int[]{0, 3, 1, 3}, new int[]{1, 3, 2, 0}, new int[]{2, 3, 1, 3}));
        // A short run down-right: the wildcard completes the diagonal up-left of it.
        assertEquals(1000, score(2, 2, new int[]{3, 3, 1, 4}, new int[]{0, 0, 1, 5}, new int[]{1, 1, 1, 5},
                new int[]{2, 2, 2, 0}));
    }

    /** The points markMatches(col, row) adds, with a line found, on a board of the given bricks. */
    static int score(int col, int row, int[]... bricks) {
        canvas.resetBoard();
        GameCanvas.chickenScore = 0;
        for (int[] b : bricks) {
            brick(b[0], b[1], b[2], b[3]);
        }
        assertTrue(canvas.markMatches(col, row));
        return GameCanvas.chickenScore;
    }

    @Test
    public void chickenBrickSpawnsOnlyInAColumnWithNoneWaiting() {
        canvas.resetBoard();
        GameCanvas.chickenLevel = 1;
        GameCanvas.frameCounter = 1;
        GameCanvas.collapsing = false;
        entity(0, x(4), 50);
        for (int col = 0; col < 4; col++) {
            entity(col + 1, x(col), -GameConfig.entityHeight);
        }
        for (int k = 0; k < 5; k++) {
            GameCanvas.liveEntityCount = 5;
            canvas.spawnEntity();
            assertEquals(6, GameCanvas.liveEntityCount);
            assertEquals(x(4), GameCanvas.entityX[5]);
        }
    }

    @Test
    public void chickenCatchesWhatFallsOnItAndMissesTheRest() {
        canvas.resetBoard();
        GameCanvas.chickenLevel = 1;
        int column = GameCanvas.gridX;
        int x = GameConfig.boardLeft + column * GameConfig.columnWidth;
        int top = GameCanvas.boardY - GameConfig.entityHeight; // bottom edge on the stack line
        entity(0, x, top);
        entity(1, GameConfig.boardLeft, top); // column 0, away from the chicken
        GameCanvas.liveEntityCount = 2;
        canvas.updateEntities();
        assertEquals(1, GameCanvas.stackHeight);
        assertEquals(GameConfig.startY + GameConfig.stackItemHeight, GameCanvas.boardY);
        assertEquals(2, GameCanvas.entityState[0]);
        assertEquals(3, GameCanvas.entityState[1]); // missed: falls off
        // The next brick lands on top of the first one.
        entity(2, x, GameCanvas.boardY - GameCanvas.stackHeight * GameConfig.stackItemHeight - GameConfig.entityHeight);
        GameCanvas.liveEntityCount = 3;
        canvas.updateEntities();
        assertEquals(2, GameCanvas.stackHeight);
        assertEquals(2, GameCanvas.entityState[GameCanvas.topStackedEntity]);
        int topY = GameCanvas.entityY[GameCanvas.topStackedEntity];
        for (int i = 0; i < GameCanvas.liveEntityCount; i++) {
            assertTrue(GameCanvas.entityState[i] != 2 || GameCanvas.entityY[i] >= topY);
        }
        // The missed brick leaves the screen and costs one of the five misses.
        for (int i = 0; i < GameCanvas.liveEntityCount; i++) {
            if (GameCanvas.entityState[i] == 3) {
                GameCanvas.entityY[i] = GameConfig.screenHeight;
            }
        }
        canvas.updateEntities();
        canvas.updateEntities();
        assertEquals(2, GameCanvas.liveEntityCount);
        assertEquals(4, GameCanvas.missesLeft);
    }

    @Test
    public void chickenClearedBricksCollapseIntoANewLine() {
        canvas.resetBoard();
        GameCanvas.chickenLevel = 3;
        GameCanvas.chickenScore = 0;
        // Column 0: three cleared bricks (flag 6) under a brick of colour 2; row 0 holds two more
        // of colour 2 to its right, so the collapse makes a horizontal line.
        for (int row = 0; row < 3; row++) {
            brick(0, row, 1, 1);
            GameCanvas.cellFlag[row][0] = 6;
        }
        brick(0, 3, 1, 2);
        brick(1, 0, 1, 2);
        brick(2, 0, 1, 2);
        for (int i = 0; i < 30 && GameCanvas.chickenScore == 0; i++) {
            canvas.updateEntities();
        }
        assertEquals(500, GameCanvas.chickenScore);
        assertEquals(2, GameCanvas.cellFrame[0][0]);
        assertEquals(0, GameCanvas.cellContent[1][0]);
        assertEquals(6, GameCanvas.cellFlag[0][2]);
    }

    // ---- helpers ----

    static int cell(int row, int col) {
        return GameCanvas.grid[row][col];
    }

    /** Holes everywhere but the given {row, col, value} cells; the cursor on (col, row). */
    public static void layout(int[][] cells, int col, int row) {
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                GameCanvas.grid[r][c] = HOLE;
            }
        }
        for (int[] cell : cells) {
            GameCanvas.grid[cell[0]][cell[1]] = cell[2];
        }
        GameCanvas.cursorCol = col;
        GameCanvas.cursorRow = row;
    }

    /** The piece under the cursor copies one cell to the right. */
    public static void copyRight() {
        int col = GameCanvas.cursorCol, row = GameCanvas.cursorRow, sub = GameCanvas.gameState;
        ExtraGamesTest.pressUntil(Emulator.FIRE, () -> Math.abs(cell(row, col)) == 2);
        ExtraGamesTest.pressUntil(Emulator.RIGHT, () -> GameCanvas.cursorCol == col + 1);
        ExtraGamesTest.pressUntil(Emulator.FIRE, () -> GameCanvas.gameState != sub);
    }

    static void leaveThroughThePauseMenu() {
        ExtraGamesTest.pressUntil(Emulator.SOFT_LEFT, () -> GameCanvas.screenState == 2 && HudPanel.screenId == 1);
        ExtraGamesTest.tap(Emulator.DOWN); // Resume, (Save game is hidden), Main menu
        assertEquals(1, HudPanel.selectedIndex);
        ExtraGamesTest.pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 1);
    }

    static void brick(int col, int row, int content, int colour) {
        GameCanvas.cellContent[row][col] = content;
        GameCanvas.cellFrame[row][col] = colour;
        GameCanvas.cellFlag[row][col] = 5;
    }

    static int x(int column) {
        return GameConfig.boardLeft + column * GameConfig.columnWidth;
    }

    static void entity(int i, int x, int y) {
        GameCanvas.entityX[i] = x;
        GameCanvas.entityY[i] = y;
        GameCanvas.entityState[i] = 0;
        GameCanvas.entitySpeed[i] = 2;
        GameCanvas.entityKind[i] = 1;
        GameCanvas.entityBrick[i] = 2;
        GameCanvas.entityFrame[i] = 0;
    }
}
