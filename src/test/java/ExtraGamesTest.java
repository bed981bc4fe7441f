import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10-12 of the default-package MIDlet: Chicken Bricks (state 11), Acorn Showdown (state 10),
 * and the credits that unlock them, played with keys from the main menu. The credits test exits
 * the MIDlet, so it runs last; the two games are unlocked by the test itself before it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtraGamesTest {
    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("AcornAvalanche", () -> GameCanvas.screenState);
    }

    @Before
    public void atTheMainMenu() {
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 1 && HudPanel.screenId == 0, 5000));
        Emulator.sleep(300);
    }

    /** Job 11: intro, catch and drop a brick, a line, pause, the five rounds, ranking. */
    @Test
    public void t1_chickenBricksFromIntroToTheScoreTable() {
        HudPanel.unlocked[2] = true; // bought with credits in t3
        startChicken();
        assertEquals(1, GameCanvas.chickenLevel);
        // Right moves the chicken one column.
        int x = GameCanvas.playerX;
        tap(Emulator.RIGHT);
        assertTrue(Emulator.await(() -> GameCanvas.playerX == x + GameConfig.columnWidth, 2000));
        catchABrick();
        assertEquals(1, GameCanvas.stackHeight);
        // Three bricks of the caught colour below: the drop makes a vertical line of four.
        int col = GameCanvas.gridX;
        int colour = GameCanvas.entityBrick[GameCanvas.topStackedEntity];
        if (colour == 6) { // a brick that turns into a random colour when dropped
            GameCanvas.entityBrick[GameCanvas.topStackedEntity] = colour = 0;
        }
        for (int row = 0; row < 3; row++) {
            GameCanvas.cellFrame[row][col] = colour;
            GameCanvas.cellFlag[row][col] = 5;
            GameCanvas.cellContent[row][col] = 1;
        }
        // While the line clears, every roll picks a cursor on the board: the game must go on.
        GameCanvas.random = Emulator.lowRollsWhile(() -> GameCanvas.collapsing);
        pressUntil(Emulator.FIRE, () -> GameCanvas.chickenScore > 0);
        assertEquals(1000, GameCanvas.chickenScore);
        assertEquals(2, GameCanvas.clearedCount);
        assertEquals(1000, GameCanvas.linePoints); // the popup
        assertTrue(Arrays.deepToString(GameCanvas.cellContent) + Arrays.deepToString(GameCanvas.cellFlag) + GameCanvas.screenState + "/" + GameCanvas.gameState + " col " + col,
                Emulator.await(() -> GameCanvas.cellContent[0][col] == 0, 8000)); // cleared
        // The pause menu and back.
        pressUntil(Emulator.SOFT_LEFT, () -> GameCanvas.screenState == 2);
        assertEquals(1, HudPanel.screenId);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 11);
        // *#13 ends each round: the next round's intro (screens 49-52), then all done.
        for (int round = 2; round <= 5; round++) {
            Emulator.type("*#13");
            int intro = 48 + round - 1;
            assertTrue("round " + round, Emulator.await(() -> HudPanel.screenId == intro, 3000));
            pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 11);
            assertEquals(round, GameCanvas.chickenLevel);
        }
        Emulator.type("*#13");
        assertTrue("all done", Emulator.await(() -> GameCanvas.gameState == 5, 3000));
        // 1000 ranks above the five Chicken scores (100-500): name entry, then the menu.
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 13);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 1);
        assertEquals(1000, GameCanvas.highScores[14]);
    }

    /** Job 12: one player, a move and the phone's reply, then a last move that ends in a draw. */
    @Test
    public void t2_showdownAgainstThePhoneToADraw() {
        HudPanel.unlocked[4] = true; // bought with credits in t3
        startShowdown(0);
        assertFalse(GameCanvas.flipped);
        assertEquals(3, GameCanvas.grid[GameCanvas.cursorRow][GameCanvas.cursorCol]);
        // Fire picks the piece; its neighbours are marked -1, the cells two away 1.
        pressUntil(Emulator.FIRE, () -> GameCanvas.grid[GameCanvas.cursorRow][GameCanvas.cursorCol] == 2);
        int[] step = markedNeighbour();
        int toCol = GameCanvas.cursorCol + step[0], toRow = GameCanvas.cursorRow + step[1];
        pressUntil(step[2], () -> GameCanvas.cursorCol == toCol && GameCanvas.cursorRow == toRow);
        pressUntil(Emulator.FIRE, () -> GameCanvas.gameState != 1);
        // The copy keeps the piece; the phone answers with a copy of its own.
        assertTrue("the phone moved", Emulator.await(() -> GameCanvas.gameState == 1 && GameCanvas.countMinus == 3, 5000));
        assertEquals(3, GameCanvas.countPlus);
        assertEquals(3, GameCanvas.grid[toRow][toCol]);
        // A board with one cell left: filling it gives 2 against 2, a draw, and the menu.
        ShowdownRulesTest.layout(new int[][]{{0, 0, 3}, {0, 1, 0}, {8, 8, -3}, {8, 7, -3}}, 0, 0);
        ShowdownRulesTest.copyRight();
        assertTrue("draw", Emulator.await(() -> GameCanvas.gameState == 6, 3000));
        assertEquals(2, GameCanvas.countPlus);
        assertEquals(2, GameCanvas.countMinus);
        assertTrue("back to the menu", Emulator.await(() -> GameCanvas.screenState == 1 && HudPanel.screenId == 0, 5000));
    }

    /** Job 10: 00 gives credits, 2 unlock each game, and the exit writes the unlocks to "hs4". */
    @Test
    public void t3_creditsUnlockTheGamesAndAreKept() throws Exception {
        boolean[] locked = {true, true, false, false, false, false};
        System.arraycopy(locked, 0, HudPanel.unlocked, 0, 6);
        GameCanvas.credits = 0;
        Emulator.type("*#1300");
        assertEquals(4, GameCanvas.credits);
        openGameSelect();
        // Rows 3 and 5 (buy) are offered, rows 2 and 4 (the games) are locked.
        assertArrayEquals(new boolean[]{true, true, false, true, false, true}, HudPanel.unlocked);
        selectRow(3);
        assertTrue(Emulator.await(() -> HudPanel.unlocked[2], 2000));
        assertEquals(2, GameCanvas.credits);
        selectRow(5);
        assertTrue(Emulator.await(() -> HudPanel.unlocked[4], 2000));
        assertEquals(0, GameCanvas.credits);
        assertArrayEquals(new boolean[]{true, true, true, false, true, false}, HudPanel.unlocked);
        // Exit from the main menu (its last row) with the confirmation.
        pressUntil(Emulator.SOFT_RIGHT, () -> HudPanel.screenId == 0);
        for (int i = 0; i < 12; i++) {
            tap(Emulator.DOWN);
        }
        pressUntil(Emulator.FIRE, () -> HudPanel.screenId == 21);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 16);
        Emulator.sleep(500);
        byte[] record = Emulator.record();
        assertEquals("unlocks", "[1, 1, 1, 0, 1, 0]", Arrays.toString(Arrays.copyOfRange(record, 191, 197)));
        assertEquals("credits", 0, record[197]);
        // The next start reads them back.
        System.arraycopy(locked, 0, HudPanel.unlocked, 0, 6);
        GameCanvas.credits = 3;
        GameCanvas.persistState(true);
        assertTrue(HudPanel.unlocked[2] && HudPanel.unlocked[4]);
        assertEquals(0, GameCanvas.credits);
    }

    // ---- helpers, shared with ShowdownRulesTest ----

    /** A short press: menus move once per press. */
    public static void tap(int code) {
        Emulator.press(code, 60);
        Emulator.sleep(60);
    }

    /** Taps until the condition holds (a tap can land between two polls of the loop). */
    public static void pressUntil(int code, BooleanSupplier condition) {
        for (int i = 0; i < 8 && !condition.getAsBoolean(); i++) {
            tap(code);
            Emulator.await(condition, 400);
        }
        assertTrue("key " + code, condition.getAsBoolean());
    }

    static void openGameSelect() {
        pressUntil(Emulator.FIRE, () -> HudPanel.screenId == 14);
    }

    /** Moves the cursor of the current menu down to the row and selects it. */
    static void selectRow(int row) {
        for (int i = 0; i < 8 && HudPanel.selectedIndex != row; i++) {
            tap(Emulator.DOWN);
        }
        assertEquals(row, HudPanel.selectedIndex);
        tap(Emulator.FIRE);
    }

    /** Play -> Chicken Bricks, through its intro (screen 18) and the round 1 intro (48). */
    static void startChicken() {
        openGameSelect();
        selectRow(2);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 14 && HudPanel.screenId == 18, 3000));
        pressUntil(Emulator.FIRE, () -> HudPanel.screenId == 48);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 11 && GameCanvas.gameState == 2);
    }

    /** Play -> Acorn Showdown -> row 0 (against the phone) or 1 (two players), through intro 19. */
    public static void startShowdown(int playersRow) {
        openGameSelect();
        selectRow(4);
        assertTrue(Emulator.await(() -> HudPanel.screenId == 20, 2000));
        selectRow(playersRow);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 14 && HudPanel.screenId == 19, 3000));
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 10 && GameCanvas.gameState == 1);
    }

    /** Walks the chicken under the lowest falling brick until one is caught. */
    static void catchABrick() {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.stackHeight == 0 && System.currentTimeMillis() < end) {
            int lowest = -1;
            for (int i = 0; i < GameCanvas.liveEntityCount; i++) {
                if (GameCanvas.entityState[i] == 0 && (lowest < 0 || GameCanvas.entityY[i] > GameCanvas.entityY[lowest])) {
                    lowest = i;
                }
            }
            if (lowest < 0 || GameCanvas.movingLeft || GameCanvas.movingRight) {
                Emulator.sleep(50);
                continue;
            }
            int target = (GameCanvas.entityX[lowest] - GameConfig.boardLeft) / GameConfig.columnWidth;
            if (target != GameCanvas.gridX) {
                tap(target < GameCanvas.gridX ? Emulator.LEFT : Emulator.RIGHT);
            } else {
                Emulator.sleep(50);
            }
        }
        assertTrue("caught a brick", GameCanvas.stackHeight > 0);
    }

    /** A neighbour of the cursor marked -1, as {dCol, dRow, digit key that steps there}. */
    static int[] markedNeighbour() {
        int[][] steps = {{1, 0, '6'}, {-1, 0, '4'}, {0, 1, '8'}, {0, -1, '2'}, {1, 1, '9'}, {-1, -1, '1'}, {1, -1, '3'}, {-1, 1, '7'}};
        for (int[] s : steps) {
            int c = GameCanvas.cursorCol + s[0], r = GameCanvas.cursorRow + s[1];
            if (c >= 0 && r >= 0 && c < 9 && r < 9 && GameCanvas.grid[r][c] == -1) {
                return s;
            }
        }
        throw new AssertionError("no free neighbour");
    }
}
