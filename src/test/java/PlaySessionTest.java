/*
 * Drives one emulated MIDlet run through play-session jobs with key presses. boot copies the JAD
 * with one extra property, starts the headless emulator on it and steps from the start screen
 * (state 15) to the main menu (state 1). The helpers newGame, code, pause and choose each pair a
 * key with a wait on the game's static fields (screenState, screenId, selectedIndex,
 * cheatProgress), so a step only goes on once the MIDlet has reacted. The tests share that run and
 * the state each leaves behind, which is why they run in name order with the exiting test last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Jobs 7, 8, 9, 20 and 21 of the default-package MIDlet, played with keys in one MIDlet run. The
 * suite starts with the JAD property Jump-Cheat: Y. The exit (job 8) runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaySessionTest {
    @BeforeClass
    public static void boot() throws Exception {
        // A temporary copy lets the property be added without changing the packaged JAD;
        // deleteOnExit removes it when the JVM ends.
        File jad = File.createTempFile("jumpcheat", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write(new String(Files.readAllBytes(Paths.get("AcornAvalanche.jad")), "UTF-8"));
            w.write("Jump-Cheat: Y\n");
        }
        // With the system class loader the MIDlet runs from the test class path, so the tests read
        // and set the same GameCanvas and HudPanel statics the game uses.
        Headless.main(new String[]{"--device", "device/motorola.xml", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "AcornAvalanche"});
        Emulator.await(() -> GameCanvas.screenState == 15, 10000);
        Emulator.sleep(1000);
        // FIRE leaves the start screen; up to 15 s are allowed for the main menu to come up.
        Emulator.press(Emulator.FIRE);
        assertTrue("main menu", Emulator.await(() -> GameCanvas.screenState == 1, 15000));
        Emulator.sleep(500);
    }

    /** Play, fire on Acorn Avalanche: waits for the falling pieces (state 7). */
    private static void newGame() {
        // A screen just entered ignores keys for 5 frames.
        Emulator.sleep(300);
        // The first FIRE takes Play on main-menu row 0 and opens the game-select screen 14; the
        // second FIRE takes its row 0, Acorn Avalanche.
        Emulator.tap(Emulator.FIRE);
        assertTrue(Emulator.await(() -> HudPanel.screenId == 14, 2000));
        Emulator.sleep(300);
        Emulator.tap(Emulator.FIRE);
        assertTrue("play", Emulator.await(() -> GameCanvas.screenState == 7, 5000));
        Emulator.sleep(300);
    }

    /**
     * Types a code, checking each key against the code's progress (cheatProgress, from 0), and
     * presses a key again that a busy machine let pass unseen.
     */
    private static void code(String keys) {
        // For "*#17", done is 0 while '*' is pressed and the key counts once cheatProgress moves
        // off 0; each key is tried up to 3 times, 500 ms apart. A key that never registers fails
        // nothing here: the caller's next await fails instead.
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

    private static void pause() {
        Emulator.tap(Emulator.SOFT_LEFT);
        assertTrue("pause menu", Emulator.await(() -> GameCanvas.screenState == 2 && HudPanel.screenId == 1, 2000));
    }

    /** Moves the cursor of the pause menu to a row and selects it. */
    private static void choose(int row) {
        Emulator.sleep(300);
        // Pause menu rows as used below: 0 resume, 1 save, 2 main menu, 3 exit.
        while (HudPanel.selectedIndex != row) {
            Emulator.tap(Emulator.DOWN);
        }
        Emulator.tap(Emulator.FIRE);
    }

    @Test
    public void a_job20_codesOnTheMenuAndInPlay() {
        // The Jump-Cheat property gives 4 credits at start; clearing them lets "*#1300" show that
        // it grants them.
        assertEquals("Jump-Cheat credits", 4, GameCanvas.credits);
        GameCanvas.credits = 0;
        Emulator.sleep(500);
        code("*#1300");
        assertTrue("00 gives credits", Emulator.await(() -> GameCanvas.credits == 4, 2000));
        // "*#13" plus two digits on the menu sets the start level (07 gives level 7); "*#13" alone
        // in play skips one level, 7 to 8.
        code("*#1307");
        newGame();
        assertEquals(7, GameCanvas.avalancheLevel);
        code("*#13");
        assertTrue("level skipped", Emulator.await(() -> GameCanvas.avalancheLevel == 8 && GameCanvas.screenState == 7, 5000));
        code("*#17");
        assertTrue("game over", Emulator.await(() -> GameCanvas.screenState == 12, 2000));
        assertTrue("no rank: menu", Emulator.await(() -> GameCanvas.screenState == 1 && HudPanel.screenId == 0, 5000));
    }

    @Test
    public void b_job21_hiddenCanvasStopsAndComesBackPaused() {
        newGame();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas, the way an incoming call would.
        display.setCurrent(new Form("call"));
        assertTrue("hidden", Emulator.await(() -> GameCanvas.canvasHidden, 2000));
        int frame = GameCanvas.frameCounter;
        Emulator.sleep(500);
        assertEquals("no frames while hidden", frame, GameCanvas.frameCounter);
        display.setCurrent(canvas);
        assertTrue("pause menu", Emulator.await(() -> GameCanvas.screenState == 2 && HudPanel.screenId == 1, 2000));
        // On its return the game pauses and remembers state 7 (play) to resume into.
        assertEquals(7, GameCanvas.pauseReturnState);
        choose(2);
        assertTrue("menu", Emulator.await(() -> GameCanvas.screenState == 1 && HudPanel.screenId == 0, 2000));
    }

    @Test
    public void c_job7_gameOverWithARankingScoreTakesANameIntoTheTable() throws Exception {
        newGame();
        GameCanvas.avalancheScore = 3500;
        code("*#17");
        assertTrue("name entry", Emulator.await(() -> GameCanvas.screenState == 13, 5000));
        // On the name's first letter, key 2 gives capital A; it is pressed again only while A is
        // missing, since an extra press would cycle on to B.
        for (int t = 0; t < 3 && GameCanvas.nameBuffer[0] != 'A'; t++) {
            Emulator.press('2');
            Emulator.await(() -> GameCanvas.nameBuffer[0] == 'A', 500);
        }
        Emulator.tap(Emulator.FIRE);
        assertTrue("menu", Emulator.await(() -> GameCanvas.screenState == 1, 2000));
        // Normal table, slots 0-4 rising from 1000: 3500 goes above 3000, the lowest drops out.
        assertEquals(3500, GameCanvas.highScores[2]);
        assertEquals("A.......", GameCanvas.highScoreNames[2]);
        assertEquals(2000, GameCanvas.highScores[0]);
        byte[] rec = Emulator.record();
        // Score slots are 12 bytes from offset 4, name first: slot 2's name is bytes 28-35 and its
        // score's low two bytes, least significant first, are 36 and 37.
        assertEquals("A.......", new String(rec, 4 + 2 * 12, 8));
        assertEquals(3500, (rec[36] & 0xFF) | (rec[37] & 0xFF) << 8);
    }

    @Test
    public void d_job9_aSavedGameContinuesAtItsLevelScoreAndLives() {
        Emulator.sleep(500);
        // "*#1302" starts the game at level 2.
        code("*#1302");
        newGame();
        GameCanvas.avalancheScore = 4200;
        GameCanvas.levelsToBonus = 3;
        pause();
        choose(1);
        assertTrue("saved", Emulator.await(() -> GameCanvas.hasSavedGame, 2000));
        choose(2);
        assertTrue("menu", Emulator.await(() -> GameCanvas.screenState == 1 && HudPanel.screenId == 0, 2000));
        // The saved game shows the Continue row, yet newGame's FIRE on row 0 still starts afresh
        // at level 1; DOWN then FIRE below takes Continue and restores level 2, score 4200 and
        // levelsToBonus 3.
        assertFalse("Continue shown", HudPanel.rowHidden);
        newGame();
        assertEquals(1, GameCanvas.avalancheLevel);
        pause();
        choose(2);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 1, 2000));
        Emulator.sleep(300);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertTrue("continued", Emulator.await(() -> GameCanvas.screenState == 7, 5000));
        assertEquals(2, GameCanvas.avalancheLevel);
        assertEquals(4200, GameCanvas.avalancheScore);
        assertEquals(3, GameCanvas.levelsToBonus);
    }

    @Test
    public void e_job8_pauseMenuResumesSavesGoesToTheMenuAndExits() {
        // After d the game is still in play; run on its own, this test starts one.
        if (GameCanvas.screenState != 7) {
            newGame();
        }
        pause();
        choose(0);
        assertTrue("resumed", Emulator.await(() -> GameCanvas.screenState == 7, 2000));
        pause();
        choose(1);
        assertTrue("level code shown", HudPanel.levelCodeShownAt > 0);
        // Saving shows the level code and stays paused in state 2.
        assertEquals(2, GameCanvas.screenState);
        choose(2);
        assertTrue("menu", Emulator.await(() -> GameCanvas.screenState == 1 && HudPanel.screenId == 0, 2000));
        newGame();
        pause();
        choose(3);
        assertTrue("exit confirmation", Emulator.await(() -> HudPanel.screenId == 21, 2000));
        Emulator.sleep(300);
        // SOFT_RIGHT answers no and returns to the pause menu; FIRE answers yes and ends in state
        // 16.
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertTrue("no: back to the pause menu", Emulator.await(() -> HudPanel.screenId == 1, 2000));
        choose(3);
        assertTrue(Emulator.await(() -> HudPanel.screenId == 21, 2000));
        Emulator.sleep(300);
        Emulator.tap(Emulator.FIRE);
        assertTrue("exit", Emulator.await(() -> GameCanvas.screenState == 16, 2000));
    }
}
