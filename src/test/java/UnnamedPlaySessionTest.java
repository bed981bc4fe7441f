import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.AvalancheScreen;
import unnamed.ScreenManager;

/**
 * Jobs 20, 8, 21, 9 and 7 of the MIDlet unnamed.AcornAvalanche, played in one run of the MIDlet
 * (in this order; each test starts and ends on the main menu).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnnamedPlaySessionTest {
    /** Offset of the saved game in the record "hs4": 4 option bytes, 15 x (8-char name + int). */
    static final int SAVE = 4 + 15 * 12;

    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("unnamed.AcornAvalanche", () -> AvalancheScreen.screenState);
    }

    /** Main menu -> Play -> Acorn Avalanche, up to the falling pieces (state 7). */
    static void startAvalanche() {
        assertEquals(0, ScreenManager.screenId);
        press(Emulator.FIRE);
        assertTrue("game select", Emulator.await(() -> ScreenManager.screenId == 14, 2000));
        press(Emulator.FIRE);
        assertTrue("in play", Emulator.await(() -> AvalancheScreen.screenState == 7, 8000));
    }

    /** A press after a short wait: a menu takes select and back only 5 frames after it opens. */
    static void press(int key) {
        Emulator.sleep(400);
        Emulator.press(key);
    }

    /** A quick tap on up or down moves a menu cursor by one row. */
    static void tap(int key) {
        Emulator.sleep(300);
        Emulator.press(key, 60);
    }


    static int intAt(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }

    @Test
    public void a_job20_codes() {
        // Menu: *#13 00 gives 4 credits, *#13 07 makes the next game start at level 7.
        Emulator.type("*#1300");
        assertTrue("00 gives credits", Emulator.await(() -> AvalancheScreen.finishCode == 4, 3000));
        Emulator.type("*#1307");
        startAvalanche();
        assertEquals(7, AvalancheScreen.currentLevel);
        // In play: *#13 skips the level, *#17 ends the game (score 0 ranks nowhere: menu).
        Emulator.type("*#13");
        assertTrue("level skipped", Emulator.await(() -> AvalancheScreen.currentLevel == 8, 2000));
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 7, 8000));
        Emulator.type("*#17");
        assertTrue("game over", Emulator.await(() -> AvalancheScreen.screenState == 12, 2000));
        assertTrue("back on the menu", Emulator.await(() -> AvalancheScreen.screenState == 1, 5000));
        assertEquals(0, ScreenManager.screenId);
    }

    @Test
    public void b_job8_pauseMenu() {
        startAvalanche();
        press(Emulator.SOFT_LEFT);
        assertTrue("pause menu", Emulator.await(() -> AvalancheScreen.screenState == 2 && ScreenManager.screenId == 1, 2000));
        assertEquals(7, AvalancheScreen.resumeState);
        press(Emulator.FIRE); // Resume
        assertTrue("resumed", Emulator.await(() -> AvalancheScreen.screenState == 7, 2000));
        press(Emulator.SOFT_RIGHT); // the options, over the paused game
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 2 && ScreenManager.screenId == 10, 2000));
        press(Emulator.SOFT_RIGHT);
        assertTrue("back to the game", Emulator.await(() -> AvalancheScreen.screenState == 7, 2000));
        // Resume, Save, Menu, Exit: Exit asks, "no" returns to the pause menu, Menu leaves.
        press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.await(() -> ScreenManager.screenId == 1, 2000));
        tap(Emulator.UP);
        press(Emulator.FIRE);
        assertTrue("exit confirmation", Emulator.await(() -> ScreenManager.screenId == 21, 2000));
        press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.await(() -> ScreenManager.screenId == 1, 2000));
        tap(Emulator.DOWN);
        tap(Emulator.DOWN);
        press(Emulator.FIRE);
        assertTrue("main menu", Emulator.await(() -> AvalancheScreen.screenState == 1 && ScreenManager.screenId == 0, 2000));
    }

    @Test
    public void c_job21_hideAndShow() {
        startAvalanche();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call")); // hideNotify
        assertTrue("stopped", Emulator.await(() -> AvalancheScreen.hidden, 2000));
        Emulator.sleep(200);
        int frame = AvalancheScreen.frameCounter;
        Emulator.sleep(300);
        assertEquals("no frames while hidden", frame, AvalancheScreen.frameCounter);
        display.setCurrent(canvas); // showNotify
        assertTrue("pause menu", Emulator.await(() -> AvalancheScreen.screenState == 2 && ScreenManager.screenId == 1, 2000));
        press(Emulator.FIRE);
        assertTrue("resumed", Emulator.await(() -> AvalancheScreen.screenState == 7, 2000));
        Emulator.type("*#17");
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 1, 5000));
    }

    @Test
    public void d_job9_continue() throws Exception {
        Emulator.type("*#1307");
        startAvalanche();
        // Score and lives as play would leave them (reaching them by play takes minutes).
        AvalancheScreen.gameScore = 4321;
        AvalancheScreen.livesLeft = 3;
        press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.await(() -> ScreenManager.screenId == 1, 2000));
        tap(Emulator.DOWN);
        press(Emulator.FIRE); // Save
        assertTrue("saved", Emulator.await(() -> AvalancheScreen.hasSave, 2000));
        tap(Emulator.DOWN);
        press(Emulator.FIRE); // Menu
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 1, 2000));
        // A new game lost at score 0 must not touch the saved one.
        startAvalanche();
        assertEquals(1, AvalancheScreen.currentLevel);
        Emulator.type("*#17");
        assertTrue(Emulator.await(() -> AvalancheScreen.screenState == 1, 5000));
        byte[] rec = Emulator.record();
        assertEquals("mode", 0, rec[SAVE]);
        assertEquals("level - 1", 6, rec[SAVE + 1]);
        assertEquals("score", 4321, intAt(rec, SAVE + 2));
        assertEquals("has a save", 1, rec[SAVE + 6]);
        assertEquals("lives", 3, rec[SAVE + 14]);
        // Continue is row 1 of the main menu now.
        tap(Emulator.DOWN);
        press(Emulator.FIRE);
        assertTrue("continued", Emulator.await(() -> AvalancheScreen.screenState == 7, 8000));
        assertEquals(7, AvalancheScreen.currentLevel);
        assertEquals(4321, AvalancheScreen.gameScore);
        assertEquals(3, AvalancheScreen.livesLeft);
    }

    @Test
    public void e_job7_gameOverNameEntryAndTable() throws Exception {
        // Continuing from d: a score of 5500 beats four of the five normal entries (1000..5000).
        AvalancheScreen.gameScore = 5500;
        Emulator.type("*#17");
        assertTrue("game over", Emulator.await(() -> AvalancheScreen.screenState == 12, 2000));
        assertTrue("name entry", Emulator.await(() -> AvalancheScreen.screenState == 13, 5000));
        Emulator.type("223"); // B, d
        Emulator.type("9"); // w
        press(Emulator.SOFT_RIGHT); // delete the w
        press(Emulator.FIRE); // confirm
        assertTrue("table, then the menu", Emulator.await(() -> AvalancheScreen.screenState == 1, 2000));
        assertEquals("Bd......", AvalancheScreen.highScoreNames[4]);
        assertEquals(5500, AvalancheScreen.highScores[4]);
        assertEquals(5000, AvalancheScreen.highScores[3]);
        byte[] rec = Emulator.record();
        assertEquals("Bd......", new String(rec, 4 + 4 * 12, 8));
        assertEquals(5500, intAt(rec, 4 + 4 * 12 + 8));
    }
}
