import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3-6 for the default-package MIDlet, played with the device's keys from the main menu:
 * Acorn Avalanche, endless mode, the bonus stages (and the ending after level 55), the fox and the
 * special blocks. Where a job waits on luck or on minutes of play (a cleared level, a ranking
 * score, a bonus stage's clock, the fox's cooldown) the test sets that one field and lets the
 * game's own code take it from there. Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AvalancheGameTest {
    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("AcornAvalanche", () -> GameCanvas.screenState);
    }

    private static GameCanvas canvas() {
        try {
            Field instance = AcornAvalanche.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Field field = AcornAvalanche.class.getDeclaredField("gameCanvas");
            field.setAccessible(true);
            return (GameCanvas) field.get(instance.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(String what, BooleanSupplier condition, long ms) {
        assertTrue(what, Emulator.await(condition, ms));
    }

    /** Presses the key until the condition holds (dialogs ignore keys for their first frames). */
    private static void pressUntil(int key, BooleanSupplier condition, String what) {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            Emulator.press(key);
            Emulator.await(condition, 300);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** From the main menu: an optional start-level code, Play, then a game-select row. */
    private static void newGame(String code, int row) {
        assertEquals(1, GameCanvas.screenState);
        Emulator.type(code);
        pressUntil(Emulator.FIRE, () -> HudPanel.screenId == 14, "game select");
        for (int i = 0; i < 10 && HudPanel.selectedIndex != row; i++) {
            Emulator.tap(Emulator.DOWN);
        }
        assertEquals("game-select row", row, HudPanel.selectedIndex);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 4 || GameCanvas.screenState == 14,
                "level intro");
    }

    /** Past the level intro into play, with a piece falling. */
    private static void play() {
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 7, "play");
        await("a falling piece", () -> GameCanvas.gameState == 1, 3000);
    }

    /** Ends the game with *#17 and takes its way back to the main menu. */
    private static void endGame() {
        Emulator.type("*#17");
        await("main menu or name entry",
                () -> GameCanvas.screenState == 1 || GameCanvas.screenState == 13, 6000);
        if (GameCanvas.screenState == 13) {
            pressUntil(Emulator.SOFT_LEFT, () -> GameCanvas.screenState == 1, "main menu");
        }
    }

    @Test
    public void job3_avalanche_fallMoveDropTallyAndNextLevel() {
        newGame("", 0);
        assertEquals(4, GameCanvas.screenState);
        assertEquals(1, GameCanvas.avalancheLevel);
        assertFalse(GameCanvas.endlessMode);
        // Level 1 from /gamedata.bin: its block count, and its speed in 8.8 fixed point.
        assertEquals(GameCanvas.gameData[0][0] & 0xFF, GameCanvas.blocksLeft);
        int speed = GameCanvas.speedTable[GameCanvas.saveBytes[2]] * GameCanvas.gameData[1][0] / 4;
        assertEquals(speed >> 8, GameCanvas.fallSpeed);
        assertEquals(speed & 0xFF, GameCanvas.fallSpeedFraction);
        play();

        int col = GameCanvas.pieceCol;
        Emulator.press(Emulator.LEFT);
        await("moved left", () -> GameCanvas.pieceCol == col - 2, 3000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        await("moved right", () -> GameCanvas.pieceCol == col + 2, 3000);
        Emulator.press(Emulator.DOWN);
        await("fast drop landed at once", () -> GameCanvas.gameState != 1, 1500);

        // The level's count runs out: once the pieces settle, the tally counts every block off
        // the board with 50 points each, then the next level's intro.
        await("next piece", () -> GameCanvas.gameState == 1, 5000);
        int score = GameCanvas.avalancheScore;
        GameCanvas.blocksLeft = 0;
        Emulator.press(Emulator.DOWN);
        await("tally", () -> GameCanvas.gameState == 14, 5000);
        await("level 2 intro", () -> GameCanvas.screenState == 4, 10000);
        assertEquals(2, GameCanvas.avalancheLevel);
        assertEquals(0, GameCanvas.blockCount);
        assertTrue(GameCanvas.avalancheScore > score);
        assertEquals(0, (GameCanvas.avalancheScore - score) % 50);
        assertEquals(GameCanvas.gameData[0][1] & 0xFF, GameCanvas.blocksLeft);
        play();
        endGame();
    }

    @Test
    public void job4_endless_ownColoursAndOwnScoreTable() {
        int[] normal = new int[5];
        System.arraycopy(GameCanvas.highScores, 0, normal, 0, 5);
        newGame("", 1);
        assertTrue("endless", GameCanvas.endlessMode);
        assertEquals(1, GameCanvas.avalancheLevel);
        assertEquals(5, GameCanvas.colorCount);
        assertEquals(6, GameCanvas.pieceTypes);
        int best = 0;
        for (int i = 5; i < 10; i++) {
            best = Math.max(best, GameCanvas.highScores[i]);
        }
        assertEquals("best of the endless table", best, canvas().bestScore);
        play();
        GameCanvas.avalancheScore = best + 1;
        endGame();
        assertEquals("top of the endless table", best + 1, GameCanvas.highScores[9]);
        for (int i = 0; i < 5; i++) {
            assertEquals("normal table untouched", normal[i], GameCanvas.highScores[i]);
        }
    }

    @Test
    public void job5_bonusStageWonAndLost_thenTheEndingAfterLevel55() {
        newGame("*#1305", 0);
        assertEquals(5, GameCanvas.avalancheLevel);
        play();
        Emulator.type("*#13");
        await("bonus intro", () -> GameCanvas.screenState == 14 && GameCanvas.inBonusStage, 3000);
        int kind = GameCanvas.bonusStageType;
        assertEquals(32 + kind, HudPanel.screenId);
        assertEquals(new int[]{50, GameCanvas.blockCount, 20}[kind], GameCanvas.levelBlocks);
        if (kind == 1) {
            assertTrue("pre-filled specials", GameCanvas.blockCount > 0 && GameCanvas.blockColor[0] == 13);
        }
        if (kind == 2) {
            assertTrue(GameCanvas.bonusStageColor >= 1 && GameCanvas.bonusStageColor <= 5);
        }
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 7, "bonus play");
        await("the clock runs", () -> GameCanvas.levelTimeMs > 1000, 3000);

        // Won: the target reached; the reward is a credit or 100000 points.
        int credits = GameCanvas.credits;
        int score = GameCanvas.avalancheScore;
        GameCanvas.blocksLeft = 0;
        await("bonus won", () -> GameCanvas.screenState == 5, 8000);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState != 5, "past the won screen");
        assertTrue("reward", GameCanvas.credits == credits + 1 || GameCanvas.avalancheScore >= score + 100000);
        await("level 6", () -> GameCanvas.avalancheLevel == 6 && !GameCanvas.inBonusStage, 2000);
        play();
        endGame();

        // Lost: the clock runs out on level 55's bonus stage; after it comes the ending.
        newGame("*#1355", 0);
        assertEquals(55, GameCanvas.avalancheLevel);
        play();
        Emulator.type("*#13");
        await("bonus intro", () -> GameCanvas.screenState == 14 && GameCanvas.inBonusStage, 3000);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 7, "bonus play");
        GameCanvas.levelTimeMs = 200000L;
        await("bonus lost", () -> GameCanvas.screenState == 6, 8000);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState != 6, "past the lost screen");
        await("the ending", () -> GameCanvas.screenState == 14 && HudPanel.screenId == 23, 2000);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 1 || GameCanvas.screenState == 13, "after the ending");
        if (GameCanvas.screenState == 13) {
            pressUntil(Emulator.SOFT_LEFT, () -> GameCanvas.screenState == 1, "main menu");
        }
    }

    @Test
    public void job6_foxItemAndSpecialBlocks() {
        newGame("*#1304", 0);
        assertEquals(4, GameCanvas.avalancheLevel);
        play();
        // The fox comes on a landing without a match once its cooldown is 0.
        GameCanvas.bonusCountdown = 0;
        await("the fox", () -> GameCanvas.gameState == 9 && GameCanvas.foxVisible, 8000);
        if (GameCanvas.screenState == 14) {
            assertEquals("fox hint", 17, HudPanel.screenId);
            pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 7, "past the hint");
        }
        await("its item falls", () -> GameCanvas.gameState == 12, 3000);
        assertTrue(GameCanvas.itemType >= 3 && GameCanvas.itemType <= 5);
        await("the fox leaves", () -> !GameCanvas.foxVisible, 30000);
        await("play goes on", () -> GameCanvas.gameState == 1, 10000);

        // Special blocks come once a fifth of the level is cleared.
        GameCanvas.blocksLeft = GameCanvas.dangerLimit;
        await("a special block in a piece", () -> {
            for (int i = GameCanvas.fallingStart; i < GameCanvas.blockCount; i++) {
                if (GameCanvas.blockColor[i] == 13) {
                    return GameCanvas.gameState == 1;
                }
            }
            return false;
        }, 20000);
        // A special cleared beside a group gives a steerable item (phases 0-2).
        GameCanvas.specialHit = true;
        await("steerable item", () -> GameCanvas.gameState == 12, 10000);
        assertTrue(GameCanvas.itemType <= 2);
        assertFalse(GameCanvas.foxVisible);
        int col = GameCanvas.pieceCol;
        Emulator.press(Emulator.LEFT);
        await("item moved left", () -> GameCanvas.pieceCol == col - 2, 3000);
        // A block just left of the item stops the next move.
        int[] kept = new int[GameConfig.boardRows];
        for (int row = 0; row < kept.length - 1; row++) {
            kept[row] = GameCanvas.board[col - 3][row][0];
            GameCanvas.board[col - 3][row][0] = 1;
        }
        Emulator.press(Emulator.LEFT);
        Emulator.sleep(500);
        assertEquals(col - 2, GameCanvas.pieceCol);
        for (int row = 0; row < kept.length - 1; row++) {
            GameCanvas.board[col - 3][row][0] = kept[row];
        }
        endGame();
    }
}
