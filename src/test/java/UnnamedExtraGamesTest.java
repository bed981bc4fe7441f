import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.AvalancheScreen;
import unnamed.GameConstants;
import unnamed.ScreenManager;

/**
 * Jobs 10-12 for the MIDlet unnamed.AcornAvalanche: credits that unlock the two games on the
 * game-select screen (14), the catch-and-stack game (state 11) and the 9x9 board game (state 10).
 * One MIDlet run; the tests run in name order, and the first one unlocks the games the others play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnnamedExtraGamesTest {
    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("unnamed.AcornAvalanche", () -> AvalancheScreen.screenState);
    }

    /** Job 10: `*#1300` gives 4 credits; each unlock row spends 2; the unlocks reach "hs4". */
    @Test
    public void job10CreditsUnlockBothGamesAndAreKept() throws Exception {
        pressUntil(Emulator.FIRE, () -> ScreenManager.screenId == 14);
        assertFalse(ScreenManager.enabledItems[2] || ScreenManager.enabledItems[3] || ScreenManager.enabledItems[4]);
        Emulator.type("*#1300");
        assertTrue("4 credits", Emulator.await(() -> AvalancheScreen.finishCode == 4, 2000));
        assertTrue(ScreenManager.enabledItems[3] && ScreenManager.enabledItems[5]);
        select(3);
        pressUntil(Emulator.FIRE, () -> ScreenManager.enabledItems[2]);
        assertEquals(2, AvalancheScreen.finishCode);
        select(5);
        pressUntil(Emulator.FIRE, () -> ScreenManager.enabledItems[4]);
        assertEquals(0, AvalancheScreen.finishCode);
        assertFalse(ScreenManager.enabledItems[3] || ScreenManager.enabledItems[5]);
        // Play the unlocked catch game, and leave it through its pause menu: that writes "hs4".
        startCatchGame();
        pressUntil(Emulator.SOFT_LEFT, () -> AvalancheScreen.screenState == 2 && ScreenManager.screenId == 1);
        select(1); // Resume, Main menu, Quit game (no Save outside the avalanche game)
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.screenState == 1 && ScreenManager.screenId == 0);
        byte[] rec = Emulator.record();
        // 4 option bytes, 15 x (8-byte name + int), 2 bytes + int + 1 of the saved game, 6 unlocks, credits
        int unlocks = 4 + 15 * 12 + 7;
        assertEquals(1, rec[unlocks + 2]);
        assertEquals(1, rec[unlocks + 4]);
        assertEquals(0, rec[unlocks + 3]);
        assertEquals(0, rec[unlocks + 6]);
    }

    /** Job 11: intro, a wave with a catch and a line, pause/resume, the waves to the end, ranking. */
    @Test
    public void job11ChickenBricksFromIntroToRanking() throws Exception {
        startCatchGame();
        assertEquals(1, AvalancheScreen.waveNumber);
        assertEquals(5, AvalancheScreen.catchLives);
        catchBrick();
        // The caught brick is colour 3; two colour-3 bricks lie either side of the column it drops into.
        int col = (AvalancheScreen.cursorX - 32) / 16;
        int left = col == 0 ? 1 : col == 4 ? 2 : col - 1;
        int right = col == 0 ? 2 : col == 4 ? 3 : col + 1;
        for (int c : new int[]{left, right}) {
            AvalancheScreen.tileTypes[0][c] = 3;
            AvalancheScreen.cellState[0][c] = 5;
            AvalancheScreen.cellBase[0][c] = 1;
        }
        AvalancheScreen.itemKind[AvalancheScreen.activeIndex] = 1;
        AvalancheScreen.itemTile[AvalancheScreen.activeIndex] = 3;
        // While the line clears, every roll picks a box on the board: the game must go on.
        AvalancheScreen.random = Emulator.lowRollsWhile(() -> AvalancheScreen.popPending);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.stackCount == 0);
        assertTrue("a line of three", Emulator.await(() -> AvalancheScreen.catchScore == 500, 2000));
        // Pause and resume.
        pressUntil(Emulator.SOFT_LEFT, () -> AvalancheScreen.screenState == 2 && ScreenManager.screenId == 1);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.screenState == 11);
        // *#13 ends each wave; waves 2-5 open with their dialog; after the fifth the game is done.
        for (int wave = 2; wave <= 6; wave++) {
            final int done = wave - 1;
            cheat(() -> AvalancheScreen.waveNumber > done || AvalancheScreen.gameState == 5);
            if (wave <= 5) {
                dismissDialog(47 + wave);
                final int w = wave;
                assertTrue("wave " + wave, Emulator.await(() -> AvalancheScreen.waveNumber == w && AvalancheScreen.gameState == 2, 2000));
            }
        }
        assertTrue("all waves done", Emulator.await(() -> AvalancheScreen.gameState == 5, 2000));
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.screenState == 13);
        assertEquals(14, AvalancheScreen.scoreRank); // 500 beats the table's 100..400, not its 500
        pressUntil('2', () -> AvalancheScreen.nameChars[0] == 'A');
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.screenState == 1);
        assertEquals(500, AvalancheScreen.highScores[13]);
        byte[] rec = Emulator.record();
        int entry = 4 + 13 * 12 + 8;
        assertEquals(500, (rec[entry] & 0xff) | (rec[entry + 1] & 0xff) << 8);
    }

    /** Job 11: a wildcard box scores each line through it once; new bricks enter in free columns. */
    @Test
    public void job11RulesWildcardLinesAndTheBrickList() throws Exception {
        Field f = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField("gameCanvas");
        f.setAccessible(true);
        AvalancheScreen game = (AvalancheScreen) f.get(MIDletBridge.getCurrentMIDlet());
        int drop = AvalancheScreen.waveNumber;
        AvalancheScreen.waveNumber = 1;
        // Rows from the floor up; '.' is empty, W the wildcard, digits the brick colours.
        assertEquals(500, lines(game, 1, 0, "1W1.."));
        assertEquals(1000, lines(game, 2, 0, "22W33"));
        // Diagonals: the short run on the first side sends the count to the other side's colour.
        assertEquals(1000, lines(game, 2, 2, "1234.", ".150.", "..W2.", "...3."));
        assertEquals(1000, lines(game, 2, 2, ".1204", ".054.", ".2W..", ".3..."));
        lines(game, 0, 0);
        // A brick still entering from above keeps its column from the next one.
        Thread me = Thread.currentThread();
        Random rolls = AvalancheScreen.random;
        AvalancheScreen.random = new Random() {
            int n;
            public int nextInt() { return Thread.currentThread() != me ? super.nextInt() : n++ == 0 ? 2 : 3; }
        };
        java.util.Arrays.fill(AvalancheScreen.itemX, 0);
        AvalancheScreen.itemX[0] = GameConstants.BOARD_LEFT + 30 + 2 * GameConstants.CELL_WIDTH;
        AvalancheScreen.itemY[0] = -4;
        AvalancheScreen.itemState[0] = 0;
        AvalancheScreen.count = 1;
        game.spawn();
        AvalancheScreen.random = rolls;
        assertEquals(2, AvalancheScreen.count);
        assertTrue(AvalancheScreen.itemX[1] != AvalancheScreen.itemX[0]);
        // A full list gives up an item like any other.
        java.util.Arrays.fill(AvalancheScreen.itemState, 0);
        AvalancheScreen.count = GameConstants.MAX_ITEMS;
        assertTrue(game.removeItem(0));
        assertEquals(GameConstants.MAX_ITEMS - 1, AvalancheScreen.count);
        AvalancheScreen.count = 0;
        AvalancheScreen.waveNumber = drop;
    }

    /** The points markMatchAt(col, row) adds on a board of the given rows. */
    private static int lines(AvalancheScreen game, int col, int row, String... rows) {
        for (int r = 0; r < GameConstants.ROWS; r++) {
            for (int c = 0; c < GameConstants.COLUMNS; c++) {
                char ch = r < rows.length ? rows[r].charAt(c) : '.';
                AvalancheScreen.cellBase[r][c] = ch == '.' ? 0 : ch == 'W' ? 2 : 1;
                AvalancheScreen.tileTypes[r][c] = ch == '.' || ch == 'W' ? -1 : ch - '0';
                AvalancheScreen.cellState[r][c] = ch == '.' ? 4 : 5;
            }
        }
        AvalancheScreen.catchScore = 0;
        game.markMatchAt(col, row);
        return AvalancheScreen.catchScore;
    }

    /** Job 12: one player against the phone: a move, the phone's answer, pause, then `*#13` wins. */
    @Test
    public void job12ShowdownAgainstThePhone() {
        startShowdown(0);
        int own = count(3);
        int phone = count(-3);
        pressUntil(Emulator.FIRE, () -> cell(AvalancheScreen.cursorCol, AvalancheScreen.cursorRow) == 2);
        int c = AvalancheScreen.cursorCol;
        int r = AvalancheScreen.cursorRow;
        // Step onto a neighbouring cell the selection marked as reachable (-1).
        pressUntil(cell(c + 1, r) == -1 ? Emulator.RIGHT : cell(c - 1, r) == -1 ? Emulator.LEFT
                : cell(c, r + 1) == -1 ? Emulator.DOWN : Emulator.UP,
                () -> cell(AvalancheScreen.cursorCol, AvalancheScreen.cursorRow) == -1);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.gameState != 1);
        assertTrue("the phone moved", Emulator.await(() -> AvalancheScreen.gameState == 1 && count(-3) > phone, 5000));
        assertTrue("the copy stands", count(3) + count(-3) == own + phone + 2);
        pressUntil(Emulator.SOFT_LEFT, () -> AvalancheScreen.screenState == 2 && ScreenManager.screenId == 1);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.screenState == 10);
        cheat(() -> AvalancheScreen.gameState == 4);
        assertTrue("back to the menu", Emulator.await(() -> AvalancheScreen.screenState == 1 && ScreenManager.screenId == 0, 5000));
    }

    // ---- helpers ----

    /** Presses the key (again, up to three times, if the polling loop missed it) until the condition holds. */
    static void pressUntil(int key, java.util.function.BooleanSupplier done) {
        for (int k = 0; k < 3 && !done.getAsBoolean(); k++) {
            Emulator.press(key);
            Emulator.await(done, 300);
        }
        assertTrue("key " + key, done.getAsBoolean());
    }

    /** Types `*#13` in play, going on from where the game's cheat index stands if a key was missed. */
    static void cheat(java.util.function.BooleanSupplier done) {
        for (int k = 0; k < 3 && !done.getAsBoolean(); k++) {
            for (int i = AvalancheScreen.cheatIndex; i < 4; i++) {
                Emulator.press(AvalancheScreen.cheatCode[i]);
            }
            Emulator.await(done, 500);
        }
        assertTrue("*#13", done.getAsBoolean());
    }

    /** Moves the menu cursor down to row n. */
    static void select(int n) {
        for (int k = 0; k < 12 && AvalancheScreen.screenManager.selectedIndex != n; k++) {
            Emulator.press(Emulator.DOWN);
            Emulator.sleep(100);
        }
        assertEquals(n, AvalancheScreen.screenManager.selectedIndex);
    }

    static void dismissDialog(int screen) {
        assertTrue("dialog " + screen, Emulator.await(() -> AvalancheScreen.screenState == 14 && ScreenManager.screenId == screen, 3000));
        for (int k = 0; k < 6 && AvalancheScreen.screenState == 14 && ScreenManager.screenId == screen; k++) {
            Emulator.sleep(300);
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("dialog " + screen + " closed", Emulator.await(() -> AvalancheScreen.screenState != 14 || ScreenManager.screenId != screen, 3000));
    }

    /** Main menu -> Play -> Chicken Bricks, through its intro (18) and the first wave's dialog (48). */
    static void startCatchGame() {
        if (ScreenManager.screenId != 14) {
            pressUntil(Emulator.FIRE, () -> ScreenManager.screenId == 14);
        }
        select(2);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.screenState != 1);
        dismissDialog(18);
        dismissDialog(48);
        assertTrue("wave 1", Emulator.await(() -> AvalancheScreen.screenState == 11 && AvalancheScreen.gameState == 2, 2000));
    }

    /** Main menu -> Play -> Acorn Showdown -> 1 or 2 players, through its dialog (19). */
    static void startShowdown(int players) {
        pressUntil(Emulator.FIRE, () -> ScreenManager.screenId == 14);
        select(4);
        pressUntil(Emulator.FIRE, () -> ScreenManager.screenId == 20);
        select(players);
        pressUntil(Emulator.FIRE, () -> AvalancheScreen.screenState != 1);
        dismissDialog(19);
        assertTrue("your turn", Emulator.await(() -> AvalancheScreen.screenState == 10 && AvalancheScreen.gameState == 1, 3000));
    }

    /** Moves the chicken under the lowest falling brick until one lands on its stack. */
    static void catchBrick() {
        long end = System.currentTimeMillis() + 30000;
        while (AvalancheScreen.stackCount == 0 && System.currentTimeMillis() < end) {
            int target = -1;
            int lowest = Integer.MIN_VALUE;
            for (int k = 0; k < AvalancheScreen.count; k++) {
                if (AvalancheScreen.itemState[k] == 0 && AvalancheScreen.itemY[k] > lowest) {
                    lowest = AvalancheScreen.itemY[k];
                    target = AvalancheScreen.itemX[k];
                }
            }
            if (target >= 0 && target > AvalancheScreen.cursorX) {
                Emulator.press(Emulator.RIGHT);
            } else if (target >= 0 && target < AvalancheScreen.cursorX) {
                Emulator.press(Emulator.LEFT);
            } else {
                Emulator.sleep(50);
            }
        }
        assertTrue("a brick caught", AvalancheScreen.stackCount > 0);
    }

    static int cell(int col, int row) {
        return col < 0 || row < 0 || col > 8 || row > 8 ? 99 : AvalancheScreen.board[row][col];
    }

    static int count(int side) {
        int n = 0;
        for (int[] row : AvalancheScreen.board) {
            for (int v : row) {
                n += v == side ? 1 : 0;
            }
        }
        return n;
    }

}
