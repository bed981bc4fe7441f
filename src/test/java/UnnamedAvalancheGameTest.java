import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AvalancheScreen;
import unnamed.ScreenManager;

/**
 * Jobs 3-6 for the MIDlet unnamed.AcornAvalanche: the Acorn Avalanche game, endless mode, the bonus
 * stages and the special items. One MIDlet run; each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnnamedAvalancheGameTest {
    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("unnamed.AcornAvalanche", () -> AvalancheScreen.screenState);
    }

    @Before
    public void onMainMenu() {
        assertTrue("main menu", Emulator.await(() -> AvalancheScreen.screenState == 1 && ScreenManager.screenId == 0, 5000));
        Emulator.sleep(500);
    }

    /** Play -> game select; rows: 0 Acorn Avalanche, 1 Endless. Waits for the level intro. */
    private static void startGame(String code, int row) {
        Emulator.type(code);
        Emulator.press(Emulator.FIRE);
        assertTrue("game select", Emulator.await(() -> ScreenManager.screenId == 14, 2000));
        Emulator.sleep(300);
        // A held key repeats on the menus, so step until the row is selected.
        for (int k = 0; k < 6 && AvalancheScreen.screenManager.selectedIndex != row; k++) {
            Emulator.press(Emulator.DOWN);
            Emulator.sleep(200);
        }
        assertEquals(row, AvalancheScreen.screenManager.selectedIndex);
        Emulator.press(Emulator.FIRE);
        assertTrue("level intro", Emulator.await(() -> AvalancheScreen.screenState == 4, 3000));
    }

    /** Fire closes the intro or dialog; waits for play (state 7). */
    private static void play() {
        Emulator.sleep(400);
        Emulator.press(Emulator.FIRE);
        assertTrue("in play", Emulator.await(() -> AvalancheScreen.screenState == 7, 3000));
    }

    /** In play *#17 ends the game; a ranking score is confirmed with fire; back on the menu. */
    private static void endGame() {
        Emulator.type("*#17");
        assertTrue("game over", Emulator.await(() -> AvalancheScreen.screenState == 12, 3000));
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 13 || AvalancheScreen.screenState == 1, 6000));
        if (AvalancheScreen.screenState == 13) {
            Emulator.press(Emulator.FIRE);
        }
    }

    @Test
    public void job3_piecesMoveDropAndClearUpToTheNextLevel() {
        startGame("", 0);
        assertEquals(1, AvalancheScreen.currentLevel);
        assertEquals(AvalancheScreen.gameData[0][0] & 0xff, AvalancheScreen.blocksLeft);
        play();
        assertTrue("a piece falls", Emulator.await(() -> AvalancheScreen.gameState == 1, 3000));
        int x = AvalancheScreen.anchorCol;
        Emulator.press(Emulator.LEFT);
        assertEquals(x - 2, AvalancheScreen.anchorCol);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(x + 2, AvalancheScreen.anchorCol);
        Emulator.press(Emulator.DOWN);
        assertTrue("down drops it", Emulator.await(() -> AvalancheScreen.gameState != 1, 1500));
        // Spread the pieces and drop them until a group clears and the blocks-left count falls.
        int quota = AvalancheScreen.blocksLeft;
        for (int n = 0; AvalancheScreen.blocksLeft == quota && n < 80; n++) {
            assertTrue(Emulator.await(() -> AvalancheScreen.gameState == 1, 5000));
            for (int k = 0; k < n % 5; k++) {
                Emulator.press(n % 2 == 0 ? Emulator.LEFT : Emulator.RIGHT);
            }
            Emulator.press(Emulator.DOWN);
            Emulator.await(() -> AvalancheScreen.gameState == 0 || AvalancheScreen.gameState == 1
                    && AvalancheScreen.cellCount == AvalancheScreen.firstFalling, 3000);
        }
        assertTrue("blocks left falls", AvalancheScreen.blocksLeft < quota);
        assertEquals(7, AvalancheScreen.screenState);
        // The rest of the level as cleared: the tally pops the pairs left (50 each), then level 2.
        AvalancheScreen.blocksLeft = 0;
        assertTrue("tally", Emulator.await(() -> AvalancheScreen.gameState == 14, 15000));
        int score = AvalancheScreen.gameScore;
        int pairs = AvalancheScreen.cellCount;
        assertTrue("next level intro", Emulator.await(() -> AvalancheScreen.screenState == 4, 10000));
        assertTrue("50 a pair", AvalancheScreen.gameScore >= score + 50 * (pairs - 1));
        assertEquals(0, AvalancheScreen.cellCount);
        assertEquals(2, AvalancheScreen.currentLevel);
        assertEquals(AvalancheScreen.gameData[0][1] & 0xff, AvalancheScreen.blocksLeft);
        play();
        endGame();
    }

    @Test
    public void job4_endlessModeHasItsOwnScoreTable() {
        int[] normal = java.util.Arrays.copyOfRange(AvalancheScreen.highScores, 0, 5);
        startGame("", 1);
        assertTrue("endless", AvalancheScreen.altMode);
        assertEquals(5, AvalancheScreen.colorCount);
        play();
        AvalancheScreen.gameScore = 7500; // as if scored
        Emulator.type("*#17");
        assertTrue("name entry", Emulator.await(() -> AvalancheScreen.screenState == 13, 6000));
        // The endless block 5..9 is ascending from 6000: 7500 goes in above 7000, which moves down.
        assertEquals("rank in the endless block", 7, AvalancheScreen.scoreRank);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 1, 2000));
        assertEquals(7500, AvalancheScreen.highScores[6]);
        assertEquals(7000, AvalancheScreen.highScores[5]);
        assertEquals(java.util.Arrays.toString(normal),
                java.util.Arrays.toString(java.util.Arrays.copyOfRange(AvalancheScreen.highScores, 0, 5)));
    }

    @Test
    public void job5_bonusStageIntroTimerLostAndWon() {
        // Level 10, skipped with *#13: the bonus stage with its intro (screen 32 + kind).
        startGame("*#1310", 0);
        play();
        Emulator.type("*#13");
        assertTrue("bonus intro", Emulator.await(() -> AvalancheScreen.screenState == 14 && AvalancheScreen.bonusRound, 3000));
        assertEquals(32 + AvalancheScreen.bonusType, ScreenManager.screenId);
        assertEquals(10, AvalancheScreen.currentLevel);
        play();
        assertTrue("timer runs", Emulator.await(() -> AvalancheScreen.stageTime > 500, 3000));
        AvalancheScreen.stageTime = 180000L; // as if the time ran out
        assertTrue("bonus lost", Emulator.await(() -> AvalancheScreen.screenState == 6, 15000));
        Emulator.sleep(2500);
        Emulator.press(Emulator.FIRE);
        assertTrue("level 11", Emulator.await(() -> AvalancheScreen.screenState == 4, 3000));
        assertEquals(11, AvalancheScreen.currentLevel);
        assertEquals(0, AvalancheScreen.finishCode);
        play();
        endGame();
        // Level 54 -> 55 -> bonus: won, with a credit as its reward; after it the ending.
        startGame("*#1354", 0);
        play();
        Emulator.type("*#13");
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 4 && AvalancheScreen.currentLevel == 55, 3000));
        play();
        Emulator.type("*#13");
        assertTrue("bonus intro", Emulator.await(() -> AvalancheScreen.screenState == 14 && AvalancheScreen.bonusRound, 3000));
        play();
        AvalancheScreen.blocksLeft = 0; // as if the stage's target was met
        assertTrue("bonus won", Emulator.await(() -> AvalancheScreen.screenState == 5, 15000));
        Emulator.sleep(2500);
        Emulator.press(Emulator.FIRE);
        assertTrue("ending", Emulator.await(() -> ScreenManager.screenId == 23, 3000));
        assertEquals("a credit", 1, AvalancheScreen.finishCode);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 1 || AvalancheScreen.screenState == 13, 3000));
        if (AvalancheScreen.screenState == 13) {
            Emulator.press(Emulator.FIRE);
        }
    }

    @Test
    public void job6_specialAcornAndFoxFromLevelsThreeAndFour() {
        // Level 3: once a fifth of the quota is cleared, a special acorn (13) comes with a piece.
        startGame("*#1303", 0);
        play();
        AvalancheScreen.blocksLeft = AvalancheScreen.baseballThreshold;
        assertTrue("special acorn", Emulator.await(() -> {
            for (int k = 0; k < AvalancheScreen.cellCount; k++) {
                if (AvalancheScreen.cellColor[k] == 13) {
                    return true;
                }
            }
            return false;
        }, 15000));
        assertTrue("its hint", Emulator.await(() -> AvalancheScreen.screenState == 14 && ScreenManager.screenId == 16, 3000));
        play();
        // Level 4: the fox comes once the cooldown is spent, with its hint and an item.
        Emulator.type("*#13");
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 4 && AvalancheScreen.currentLevel == 4, 5000));
        play();
        AvalancheScreen.cooldownFrames = 0;
        assertTrue("fox hint", Emulator.await(() -> ScreenManager.screenId == 17, 20000));
        assertTrue(AvalancheScreen.specialActive);
        play();
        assertTrue("the fox drops an item", Emulator.await(() -> AvalancheScreen.gameState == 12, 3000));
        assertTrue("item " + AvalancheScreen.actionState, AvalancheScreen.actionState >= 3 && AvalancheScreen.actionState <= 5);
        assertTrue("the item lands", Emulator.await(() -> !AvalancheScreen.specialActive, 15000));
        endGame();
    }
}
