import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules under game over and the saved game of the default-package MIDlet: multi-tap name
 * entry, ranking in the normal and endless tables, and the saved game's bytes in the record store
 * hs4. One MIDlet run; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest {
    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("AcornAvalanche", () -> GameCanvas.screenState);
    }

    /** From the main menu: Play, then the game-select row (0 normal, 1 endless). */
    private static void play(int row) {
        Emulator.sleep(300);
        Emulator.tap(Emulator.FIRE);
        assertTrue(Emulator.await(() -> HudPanel.screenId == 14, 2000));
        Emulator.sleep(300);
        while (HudPanel.selectedIndex != row) {
            Emulator.tap(Emulator.DOWN);
        }
        Emulator.tap(Emulator.FIRE);
        assertTrue("play", Emulator.await(() -> GameCanvas.screenState == 7, 5000));
        Emulator.sleep(300);
    }

    /** Ends the game with the given score through the *#17 code. */
    private static void gameOverWith(int score) {
        GameCanvas.avalancheScore = score;
        code("*#17");
        assertTrue("game over", Emulator.await(() -> GameCanvas.screenState == 12, 2000));
    }

    /** As PlaySessionTest.code: types a code, pressing again a key that went unseen. */
    private static void code(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            int done = i;
            for (int t = 0; t < 3; t++) {
                Emulator.press(keys.charAt(i));
                if (Emulator.await(() -> GameCanvas.cheatProgress != done, 500)) {
                    break;
                }
            }
        }
    }

    /** Presses a name-entry key; each of these presses changes the name. */
    private static void key(int code) {
        String before = name();
        for (int t = 0; t < 3; t++) {
            Emulator.press(code);
            if (Emulator.await(() -> !name().equals(before), 500)) {
                break;
            }
        }
    }

    private static void letters(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    private static String name() {
        return new String(GameCanvas.nameBuffer);
    }

    @Test
    public void a_multiTapCyclesALetterAnotherKeyOrAPauseMovesOnDeleteStepsBack() {
        play(0);
        gameOverWith(3500);
        assertTrue("name entry", Emulator.await(() -> GameCanvas.screenState == 13, 5000));
        // Key 7 holds four letters: the fifth press wraps to the first; capital at position 0.
        // The letter at the cursor is drawn while it is typed.
        letters("7");
        int[] shown = Emulator.aboveUnderline();
        letters("7");
        assertTrue("Q drawn", Emulator.await(() -> !Arrays.equals(shown, Emulator.aboveUnderline()), 300));
        letters("777");
        assertEquals("P.......", name());
        letters("33");
        assertEquals("Pe......", name());
        // A second of no key commits the letter, so the same key starts the next one.
        Emulator.sleep(1300);
        letters("3");
        assertEquals("Ped.....", name());
        key(Emulator.SOFT_RIGHT);
        assertEquals("Pe......", name());
        key(Emulator.SOFT_RIGHT);
        assertEquals("P.......", name());
        letters("9999");
        assertEquals("Pz......", name());
        Emulator.press(Emulator.FIRE);
        assertTrue("menu", Emulator.await(() -> GameCanvas.screenState == 1, 2000));
        assertEquals("Pz......", GameCanvas.highScoreNames[2]);
        assertEquals(3500, GameCanvas.highScores[2]);
    }

    @Test
    public void b_aScoreRanksOnlyAboveTheLowestOfItsOwnTable() {
        int[] before = GameCanvas.highScores.clone();
        play(0);
        gameOverWith(900);
        assertTrue("no rank: menu", Emulator.await(() -> GameCanvas.screenState == 1, 5000));
        assertEquals(before[0], GameCanvas.highScores[0]);

        play(1);
        assertTrue(GameCanvas.endlessMode);
        gameOverWith(6500);
        assertTrue("name entry", Emulator.await(() -> GameCanvas.screenState == 13, 5000));
        Emulator.press(Emulator.FIRE);
        assertTrue("menu", Emulator.await(() -> GameCanvas.screenState == 1, 2000));
        // Endless slots 5-9 (6000-10000): 6500 replaces 6000; the normal table is untouched.
        assertEquals(6500, GameCanvas.highScores[5]);
        assertEquals(7000, GameCanvas.highScores[6]);
        for (int i = 0; i < 5; i++) {
            assertEquals(before[i], GameCanvas.highScores[i]);
        }
    }

    @Test
    public void c_theSavedGameRecordKeepsTheSavedValuesNotTheLiveOnes() throws Exception {
        Emulator.sleep(500);
        code("*#1302");
        play(0);
        assertEquals(2, GameCanvas.avalancheLevel);
        GameCanvas.avalancheScore = 70000;
        GameCanvas.levelsToBonus = 3;
        Emulator.tap(Emulator.SOFT_LEFT);
        assertTrue("pause", Emulator.await(() -> GameCanvas.screenState == 2, 2000));
        Emulator.sleep(300);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertTrue("saved", Emulator.await(() -> GameCanvas.hasSavedGame, 2000));

        // A later write (options, a score, exit) made while other values are live.
        GameCanvas.endlessMode = true;
        GameCanvas.avalancheScore = 12;
        GameCanvas.levelsToBonus = 5;
        GameCanvas.persistState(false);
        byte[] rec = Emulator.record();
        assertEquals(300, rec.length);
        assertEquals("mode", 0, rec[184]);
        assertEquals("level - 1", 1, rec[185]);
        assertEquals("score", 70000, (rec[186] & 0xFF) | (rec[187] & 0xFF) << 8 | (rec[188] & 0xFF) << 16 | (rec[189] & 0xFF) << 24);
        assertEquals("saved flag", 1, rec[190]);
        assertEquals("lives", 3, rec[198]);

        // The next run's load brings them back.
        GameCanvas.savedScore = 0;
        GameCanvas.savedLevelsToBonus = 0;
        GameCanvas.hasSavedGame = false;
        GameCanvas.persistState(true);
        assertTrue(GameCanvas.hasSavedGame);
        assertEquals(0, GameCanvas.savedMode);
        assertEquals(1, GameCanvas.savedLevel);
        assertEquals(70000, GameCanvas.savedScore);
        assertEquals(3, GameCanvas.savedLevelsToBonus);
        assertFalse(GameCanvas.firstRun);
    }
}
