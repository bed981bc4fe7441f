import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AvalancheScreen;
import unnamed.GameConstants;
import unnamed.ScreenManager;

/**
 * Rules under jobs 11 and 12 of unnamed.AcornAvalanche. The board game (Acorn Showdown): copy and
 * jump moves, conversions, the phone filling the board when the player has no move, and the three
 * results, each played with keys on a small board laid out over a game started from the menu. The
 * catch game (Chicken Bricks): lines through markMatchAt and catching onto the stack through
 * update(), called on the canvas while the main menu shows (the menu leaves those fields alone).
 */
public class UnnamedShowdownRulesTest {
    static final int HOLE = -4, MINE = 3, PHONE = -3;

    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("unnamed.AcornAvalanche", () -> AvalancheScreen.screenState);
        ScreenManager.enabledItems[4] = true; // Acorn Showdown unlocked
    }

    @Before
    public void atTheMainMenu() {
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 1 && ScreenManager.screenId == 0, 5000));
        Emulator.sleep(300);
    }

    @Test
    public void twoPlayersJumpAndCopyAndConvertTheNeighbours() {
        UnnamedExtraGamesTest.startShowdown(1);
        layout(new int[][]{{4, 1, MINE}, {3, 2, PHONE}, {4, 4, PHONE}, {4, 6, PHONE},
                {4, 2, 0}, {4, 3, 0}, {4, 5, 0}, {4, 7, 0}}, 1, 4);
        AvalancheScreen.player2Col = 6; // where the second player's cursor comes back
        AvalancheScreen.player2Row = 4;
        // First player: (4,1) jumps two cells to (4,3), and takes (4,4) and (3,2) next to it.
        pressUntil(Emulator.FIRE, () -> cell(4, 1) == 2);
        assertEquals(1, cell(4, 3)); // a cell two away is marked 1, one away -1
        assertEquals(-1, cell(4, 2));
        pressUntil(Emulator.RIGHT, () -> AvalancheScreen.cursorCol == 2);
        pressUntil(Emulator.RIGHT, () -> AvalancheScreen.cursorCol == 3);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.gameState != 1);
        assertTrue("second player's turn", Emulator.await(() -> AvalancheScreen.gameState == 2, 3000));
        assertEquals(0, cell(4, 1));
        assertEquals(MINE, cell(4, 3));
        assertEquals(MINE, cell(4, 4));
        assertEquals(MINE, cell(3, 2));
        assertEquals(PHONE, cell(4, 6));
        // Second player: (4,6) copies to (4,5), keeps (4,6), and takes back (4,4).
        pressUntil(Emulator.FIRE, () -> cell(4, 6) == -2);
        pressUntil(Emulator.LEFT, () -> AvalancheScreen.cursorCol == 5);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.gameState != 2);
        assertTrue("first player's turn", Emulator.await(() -> AvalancheScreen.gameState == 1, 3000));
        assertEquals(PHONE, cell(4, 5));
        assertEquals(PHONE, cell(4, 6));
        assertEquals(PHONE, cell(4, 4));
        assertEquals(MINE, cell(4, 3));
        leaveThroughThePauseMenu();
    }

    @Test
    public void aMoveThatTakesTheLastEnemyPiecesNextToItWins() {
        UnnamedExtraGamesTest.startShowdown(0);
        layout(new int[][]{{0, 0, MINE}, {0, 1, 0}, {0, 2, PHONE}, {8, 8, PHONE}}, 0, 0);
        copyRight();
        assertTrue("won", Emulator.await(() -> AvalancheScreen.gameState == 4, 3000));
        assertEquals(MINE, cell(0, 2));
        assertEquals(1, AvalancheScreen.ownCount);
        assertEquals(3, AvalancheScreen.enemyCount);
    }

    @Test
    public void whenThePlayerHasNoMoveThePhoneFillsTheBoardAndWins() {
        UnnamedExtraGamesTest.startShowdown(0);
        layout(new int[][]{{0, 0, MINE}, {0, 1, 0}, {0, 3, PHONE}, {0, 4, 0}, {8, 8, PHONE}}, 0, 0);
        copyRight();
        // (0,4) is out of the player's reach: the phone takes it, and the board is full.
        assertTrue("lost", Emulator.await(() -> AvalancheScreen.gameState == 5, 3000));
        assertEquals(PHONE, cell(0, 4));
        assertEquals(PHONE, cell(0, 3));
        assertEquals(MINE, cell(0, 1));
    }

    @Test
    public void aDrawShowsItsResultAndReturnsToTheMenu() {
        UnnamedExtraGamesTest.startShowdown(0);
        layout(new int[][]{{0, 0, MINE}, {0, 1, 0}, {0, 3, PHONE}, {0, 4, PHONE}}, 0, 0);
        copyRight();
        assertTrue("draw", Emulator.await(() -> AvalancheScreen.gameState == 6, 3000));
        assertEquals(AvalancheScreen.ownCount, AvalancheScreen.enemyCount);
        assertTrue("menu", Emulator.await(() -> AvalancheScreen.screenState == 1 && ScreenManager.screenId == 0, 5000));
    }

    @Test
    public void linesOfThreeScoreByDirectionAndAWildcardTakesEitherNeighbour() {
        AvalancheScreen game = canvas();
        AvalancheScreen.waveNumber = 1;
        AvalancheScreen.catchScore = 0;
        AvalancheScreen.brickCount = 0;
        // Vertical (row 0 is the bottom): 100, and it counts toward the first wave's goal.
        clearGrid();
        brick(0, 0, 2);
        brick(1, 0, 2);
        brick(2, 0, 2);
        assertTrue(game.markMatchAt(0, 2));
        assertEquals(100, AvalancheScreen.catchScore);
        assertEquals(1, AvalancheScreen.brickCount);
        assertEquals(6, AvalancheScreen.cellState[1][0]);
        // Horizontal: 500.
        clearGrid();
        brick(0, 1, 4);
        brick(0, 2, 4);
        brick(0, 3, 4);
        assertTrue(game.markMatchAt(3, 0));
        assertEquals(600, AvalancheScreen.catchScore);
        // Diagonal: 1000.
        clearGrid();
        brick(0, 0, 1);
        brick(1, 1, 1);
        brick(2, 2, 1);
        assertTrue(game.markMatchAt(1, 1));
        assertEquals(1600, AvalancheScreen.catchScore);
        // Two of a colour and one of another make no line.
        clearGrid();
        brick(0, 0, 1);
        brick(0, 1, 1);
        brick(0, 2, 5);
        assertFalse(game.markMatchAt(2, 0));
        assertEquals(1600, AvalancheScreen.catchScore);
        // A wildcard (cell kind 2) between a colour-5 brick down-left and two colour-3 bricks
        // up-right completes the colour-3 line.
        clearGrid();
        brick(3, 0, 5);
        brick(1, 2, 3);
        brick(0, 3, 3);
        brick(2, 1, 0);
        AvalancheScreen.cellBase[2][1] = 2;
        assertTrue(game.markMatchAt(1, 2));
        assertEquals(2600, AvalancheScreen.catchScore);
        assertEquals(6, AvalancheScreen.cellState[0][3]);
        assertEquals(5, AvalancheScreen.cellState[3][0]);
        clearGrid();
    }

    @Test
    public void aBrickLandsOnTheStackOnlyOverTheChickenAndBelowFive() {
        AvalancheScreen game = canvas();
        game.resetGame();
        int base = AvalancheScreen.baseY;
        int landing = base + GameConstants.STACK_BASE_Y - GameConstants.ITEM_HEIGHT;
        // Over the chicken: caught, the stack grows and moves down one step.
        falling(0, AvalancheScreen.cursorX, landing);
        game.update();
        assertEquals(1, AvalancheScreen.stackCount);
        assertEquals(2, AvalancheScreen.itemState[0]);
        assertEquals(0, AvalancheScreen.activeIndex);
        assertEquals(base + GameConstants.STACK_STEP, AvalancheScreen.baseY);
        // One column aside: missed, it falls away (3), and when gone costs one of the five lives.
        falling(1, AvalancheScreen.cursorX + GameConstants.COLUMN_WIDTH,
                AvalancheScreen.baseY + GameConstants.STACK_BASE_Y - GameConstants.STACK_STEP - GameConstants.ITEM_HEIGHT);
        game.update();
        assertEquals(3, AvalancheScreen.itemState[1]);
        assertEquals(1, AvalancheScreen.stackCount);
        AvalancheScreen.itemY[1] = GameConstants.SCREEN_HEIGHT;
        game.update();
        game.update();
        assertEquals(1, AvalancheScreen.count);
        assertEquals(4, AvalancheScreen.catchLives);
        // A full stack (five) catches nothing more.
        AvalancheScreen.stackCount = GameConstants.MAX_STACK;
        falling(1, AvalancheScreen.cursorX, 200);
        game.update();
        assertEquals(3, AvalancheScreen.itemState[1]);
        game.resetGame();
    }

    // ---- helpers ----

    static AvalancheScreen canvas() {
        return (AvalancheScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** A board of holes with the given {row, col, value} cells; the cursor at (col, row). */
    static void layout(int[][] cells, int col, int row) {
        for (int[] r : AvalancheScreen.board) {
            java.util.Arrays.fill(r, HOLE);
        }
        for (int[] c : cells) {
            AvalancheScreen.board[c[0]][c[1]] = c[2];
        }
        AvalancheScreen.cursorCol = col;
        AvalancheScreen.cursorRow = row;
    }

    static int cell(int row, int col) {
        return AvalancheScreen.board[row][col];
    }

    /** Selects the piece at the cursor and copies it one cell to the right. */
    static void copyRight() {
        int col = AvalancheScreen.cursorCol;
        pressUntil(Emulator.FIRE, () -> cell(AvalancheScreen.cursorRow, col) == 2);
        pressUntil(Emulator.RIGHT, () -> AvalancheScreen.cursorCol == col + 1);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.gameState != 1);
    }

    static void pressUntil(int key, java.util.function.BooleanSupplier done) {
        UnnamedExtraGamesTest.pressUntil(key, done);
    }

    static void leaveThroughThePauseMenu() {
        pressUntil(Emulator.SOFT_LEFT, () -> AvalancheScreen.screenState == 2 && ScreenManager.screenId == 1);
        UnnamedExtraGamesTest.select(1);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.screenState == 1);
    }

    static void clearGrid() {
        for (int r = 0; r < GameConstants.ROWS; r++) {
            for (int c = 0; c < GameConstants.COLUMNS; c++) {
                AvalancheScreen.cellBase[r][c] = 0;
                AvalancheScreen.tileTypes[r][c] = 0;
                AvalancheScreen.cellState[r][c] = -1;
                AvalancheScreen.popAge[r][c] = 0;
            }
        }
    }

    static void brick(int row, int col, int colour) {
        AvalancheScreen.cellBase[row][col] = 1;
        AvalancheScreen.tileTypes[row][col] = colour;
        AvalancheScreen.cellState[row][col] = 5;
    }

    static void falling(int k, int x, int y) {
        AvalancheScreen.itemX[k] = x;
        AvalancheScreen.itemY[k] = y;
        AvalancheScreen.itemState[k] = 0;
        AvalancheScreen.itemKind[k] = 1;
        AvalancheScreen.itemFallStep[k] = 2;
        AvalancheScreen.count = Math.max(AvalancheScreen.count, k + 1);
    }
}
