import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AvalancheScreen;
import unnamed.ScreenManager;

/**
 * The rules under jobs 7 and 9 of the MIDlet unnamed.AcornAvalanche: multi-tap name entry, where a
 * score ranks in the score tables, and the layout of the saved game in the record "hs4". One run
 * of the MIDlet; the tests run in order and each starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnnamedNameEntryTest {
    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("unnamed.AcornAvalanche", () -> AvalancheScreen.screenState);
    }

    /**
     * Plays a game of the given game-select row (0 normal, 1 endless) and ends it with *#17 at
     * the given score; returns once the game is over (state 13 or the menu).
     */
    static void gameOverWith(int row, int score) {
        UnnamedPlaySessionTest.press(Emulator.FIRE);
        assertTrue(Emulator.await(() -> ScreenManager.screenId == 14, 2000));
        for (int k = 0; k < row; k++) {
            UnnamedPlaySessionTest.tap(Emulator.DOWN);
        }
        UnnamedPlaySessionTest.press(Emulator.FIRE);
        assertTrue("in play", Emulator.await(() -> AvalancheScreen.screenState == 7, 8000));
        AvalancheScreen.gameScore = score;
        Emulator.type("*#17");
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 12, 2000));
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState != 12, 5000));
    }

    static String name() {
        return new String(AvalancheScreen.nameChars);
    }

    @Test
    public void a_multiTapLettersDeleteAndIdleAdvance() {
        gameOverWith(0, 20000);
        assertEquals(13, AvalancheScreen.screenState);
        // The letter at the cursor is drawn while it is typed; key 2 holds three letters, so its
        // next press below is A again.
        Emulator.type("2");
        int[] shown = Emulator.aboveUnderline();
        Emulator.type("2");
        assertTrue("B drawn", Emulator.await(() -> !Arrays.equals(shown, Emulator.aboveUnderline()), 300));
        Emulator.type("2");
        // One press of each key 2..9: its first letter, capital for the first place.
        Emulator.type("23456789");
        assertEquals("Adgjmptw", name());
        // The same key again cycles its letters (wxyz) and wraps; the last place stays the last.
        Emulator.type("999");
        assertEquals("Adgjmptz", name());
        Emulator.type("9");
        assertEquals("Adgjmptw", name());
        Emulator.type("2");
        assertEquals("Adgjmpta", name());
        // Delete clears the letter, then steps back.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("Adgjmp..", name());
        assertEquals(6, AvalancheScreen.textLength);
        // A pause of 20 frames after a letter moves on, so the same key starts a new letter.
        Emulator.type("6");
        assertTrue("idle advance", Emulator.await(() -> AvalancheScreen.textLength == 7, 3000));
        Emulator.type("6");
        assertEquals("Adgjmpmm", name());
        Emulator.press(Emulator.SOFT_LEFT); // confirm
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 1, 2000));
        assertEquals("Adgjmpmm", AvalancheScreen.highScoreNames[4]);
        assertEquals(20000, AvalancheScreen.highScores[4]);
    }

    @Test
    public void b_rankingInEachTable() {
        // Normal table (entries 0-4, lowest first): beating two entries places the score second,
        // the lower one moves down and the lowest drops out.
        int[] before = AvalancheScreen.highScores.clone();
        gameOverWith(0, before[1] + 1);
        assertEquals(2, AvalancheScreen.scoreRank);
        UnnamedPlaySessionTest.press(Emulator.FIRE);
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 1, 2000));
        assertEquals(before[1], AvalancheScreen.highScores[0]);
        assertEquals(before[1] + 1, AvalancheScreen.highScores[1]);
        assertEquals(name(), AvalancheScreen.highScoreNames[1]);
        for (int k = 2; k < 15; k++) {
            assertEquals(before[k], AvalancheScreen.highScores[k]);
        }
        // Endless table (entries 5-9): 8500 beats 6000, 7000 and 8000.
        before = AvalancheScreen.highScores.clone();
        gameOverWith(1, 8500);
        assertEquals(8, AvalancheScreen.scoreRank);
        UnnamedPlaySessionTest.press(Emulator.FIRE);
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 1, 2000));
        int[] expected = before.clone();
        expected[5] = 7000;
        expected[6] = 8000;
        expected[7] = 8500;
        assertArrayEquals(expected, AvalancheScreen.highScores);
        // A score below the lowest entry goes straight back to the menu.
        before = AvalancheScreen.highScores.clone();
        gameOverWith(1, 10);
        assertEquals(1, AvalancheScreen.screenState);
        assertArrayEquals(before, AvalancheScreen.highScores);
    }

    @Test
    public void c_savedGameLayoutRoundTrip() throws Exception {
        // The saved game (mode, level - 1, score, lives) is written from its own fields, not from
        // the game being played.
        AvalancheScreen.savedMode = 1;
        AvalancheScreen.savedLevel = 12;
        AvalancheScreen.savedScore = 123456;
        AvalancheScreen.savedLives = 2;
        AvalancheScreen.hasSave = true;
        AvalancheScreen.gameScore = 99;
        AvalancheScreen.livesLeft = 4;
        AvalancheScreen.persistState(false);
        byte[] rec = Emulator.record();
        int save = UnnamedPlaySessionTest.SAVE;
        assertEquals(1, rec[save]);
        assertEquals(12, rec[save + 1]);
        assertEquals(123456, UnnamedPlaySessionTest.intAt(rec, save + 2));
        assertEquals(1, rec[save + 6]);
        assertEquals(2, rec[save + 14]);
        for (int k = 0; k < 15; k++) {
            assertEquals(AvalancheScreen.highScoreNames[k], new String(rec, 4 + 12 * k, 8));
            assertEquals(AvalancheScreen.highScores[k], UnnamedPlaySessionTest.intAt(rec, 4 + 12 * k + 8));
        }
        // Read back into the fields.
        AvalancheScreen.savedMode = AvalancheScreen.savedLevel = AvalancheScreen.savedScore = AvalancheScreen.savedLives = 0;
        AvalancheScreen.hasSave = false;
        AvalancheScreen.persistState(true);
        assertEquals(1, AvalancheScreen.savedMode);
        assertEquals(12, AvalancheScreen.savedLevel);
        assertEquals(123456, AvalancheScreen.savedScore);
        assertEquals(2, AvalancheScreen.savedLives);
        assertTrue(AvalancheScreen.hasSave);
    }
}
