import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 13-19 and 22 for the default-package MIDlet: options, language, help, score tables,
 * statistics, about, sound and exit, played with the keys the device sends. One MIDlet run for
 * the class; exit ends it, so it runs last. What a job keeps across runs is read back from the
 * record store "hs4" and restored through persistState(true), as the next start does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("AcornAvalanche", () -> GameCanvas.screenState);
    }

    /** Moves the cursor of the current screen to a visible row (a held key may move twice). */
    private static void row(int target) {
        for (int k = 0; k < 20 && HudPanel.selectedIndex != target; k++) {
            Emulator.press(HudPanel.selectedIndex < target ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(target, HudPanel.selectedIndex);
    }

    /** Chooses a row of the current screen and waits for the screen it opens. */
    private static void open(int target, int screen) {
        row(target);
        pressUntil(Emulator.FIRE, () -> HudPanel.screenId == screen, "screen " + screen);
    }

    private static void back(int screen) {
        pressUntil(Emulator.SOFT_RIGHT, () -> HudPanel.screenId == screen, "back to " + screen);
    }

    /**
     * Presses a key until the condition holds (a loaded machine can drop a short press; a screen
     * takes no action in its first 5 frames).
     */
    private static void pressUntil(int key, java.util.function.BooleanSupplier done, String what) {
        for (int k = 0; k < 4 && !done.getAsBoolean(); k++) {
            Emulator.sleep(300);
            Emulator.press(key);
            Emulator.await(done, 2000);
        }
        assertTrue(what, done.getAsBoolean());
    }


    private static void startGame() {
        open(0, 14);
        row(0);
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState != 1, "new game");
        assertTrue("in play", Emulator.await(() -> GameCanvas.screenState == 7, 5000));
    }

    /** The in-play code *#17 ends the game (typed again if a key was dropped: it completes). */
    private static void endGame() {
        for (int k = 0; k < 3 && GameCanvas.screenState == 7; k++) {
            Emulator.type("*#17");
            Emulator.await(() -> GameCanvas.screenState != 7, 1000);
        }
        assertEquals(12, GameCanvas.screenState);
    }

    // Main menu rows without a saved game: Play, Help, Scores, Statistics, Options, Language,
    // About, Credits, Exit.

    @Test
    public void job13_optionsCycleAndAreKept() throws Exception {
        open(4, 10);
        pressUntil(Emulator.FIRE, () -> GameCanvas.saveBytes[0] == 1, "sound: music");
        row(2);
        pressUntil(Emulator.FIRE, () -> GameCanvas.saveBytes[2] == 1, "speed: slow");
        row(3);
        pressUntil(Emulator.FIRE, () -> GameCanvas.saveBytes[3] == 1, "hints: off");
        assertEquals(1, GameCanvas.saveBytes[2]);
        assertEquals(1, GameCanvas.saveBytes[3]);
        back(0);
        byte[] r = Emulator.record();
        assertEquals(1, r[0]);
        assertEquals(1, r[2]);
        assertEquals(1, r[3]);
        // The speed option is what the level setup reads: 512 is the slow entry.
        assertEquals(512, GameCanvas.speedTable[GameCanvas.saveBytes[2]]);
        GameCanvas.saveBytes[0] = 2;
        GameCanvas.saveBytes[2] = 0;
        GameCanvas.persistState(true);
        assertEquals(1, GameCanvas.saveBytes[0]);
        assertEquals(1, GameCanvas.saveBytes[2]);
        assertEquals(1, GameCanvas.saveBytes[3]);
    }

    @Test
    public void job14_languageSwitchesEveryTextAndIsKept() throws Exception {
        String english = GameCanvas.helpLines[0];
        open(5, 11);
        row(3); // rows 2-6: English, Francais, Italiano, Ellinika, Espanol
        pressUntil(Emulator.FIRE, () -> HudPanel.screenId == 0 && GameCanvas.language == 1, "French");
        assertTrue(GameCanvas.helpLines[0].contains("Jouer"));
        assertEquals("Jouer", HudPanel.lines[1]);
        assertEquals(77, GameCanvas.helpLines.length);
        assertEquals(1, Emulator.record()[263]);
        GameCanvas.language = 0;
        GameCanvas.persistState(true);
        assertEquals(1, GameCanvas.language);
        // Back to English.
        open(5, 11);
        row(2);
        pressUntil(Emulator.FIRE, () -> HudPanel.screenId == 0 && GameCanvas.language == 0, "English");
        assertEquals(english, GameCanvas.helpLines[0]);
    }

    @Test
    public void job15_helpScreensAndSubPages() {
        // The body's last word has no space after it: the wrapped text still ends there.
        String help = GameCanvas.helpLines[5];
        GameCanvas.helpLines[5] = help.substring(0, help.length() - 2) + "/";
        open(1, 2);
        open(0, 3);
        open(1, 5);
        GameCanvas.helpLines[5] = help;
        assertEquals("Chicken Bricks", HudPanel.lines[0]);
        assertTrue(HudPanel.itemCount > 3);
        assertTrue(HudPanel.lines[HudPanel.itemCount].endsWith("is full."));
        // Centred text is drawn whatever clip a sprite left (the paint may take graphics back).
        Graphics g = Image.createImage(GameConfig.width, GameConfig.height).getGraphics();
        g.setClip(0, 0, 1, 1);
        for (int k = 0; k < 3 && g.getClipWidth() == 1; k++) {
            GameCanvas.graphics = g;
            HudPanel.textPainter.drawCentered("Help");
        }
        assertEquals(GameConfig.width, g.getClipWidth());
        back(3);
        back(2);
        open(1, 8);
        back(2);
        open(2, 7);
        back(2);
        back(0);
    }

    @Test
    public void job16_scoreTablesAndResetAfterConfirmation() throws Exception {
        GameCanvas.highScores[4] = 99999;
        GameCanvas.persistState(false);
        open(2, 15);
        open(0, 22);
        assertEquals("99999", HudPanel.lines[2]);
        back(15);
        open(1, 22);
        assertEquals("10000", HudPanel.lines[2]);
        back(15);
        open(3, 67);
        back(15);
        assertEquals(99999, GameCanvas.highScores[4]);
        open(3, 67);
        pressUntil(Emulator.FIRE, () -> HudPanel.screenId == 15, "yes");
        assertEquals(5000, GameCanvas.highScores[4]);
        byte[] r = Emulator.record();
        int slot4 = 4 + 4 * 12 + 8;
        assertEquals(5000, (r[slot4] & 0xFF) | (r[slot4 + 1] & 0xFF) << 8);
        back(0);
    }

    @Test
    public void job17_statisticsCountPlay() throws Exception {
        startGame();
        Emulator.sleep(1500);
        endGame();
        assertTrue("back on the menu", Emulator.await(() -> GameCanvas.screenState == 1 && HudPanel.screenId == 0, 8000));
        assertEquals(1, GameCanvas.highestLevel);
        assertTrue(GameCanvas.piecesPlaced > 0);
        assertTrue(GameCanvas.playTimeMs > 500);
        assertTrue(GameCanvas.bestRunMs > 500);
        open(3, 9);
        open(0, 1000);
        assertEquals(1, HudPanel.gameMode);
        back(9);
        open(2, 1000);
        assertEquals(2, HudPanel.gameMode);
        back(9);
        back(0);
        // The end of the game saved the figures: read them back from the record store.
        long time = GameCanvas.playTimeMs;
        int pieces = GameCanvas.piecesPlaced;
        GameCanvas.playTimeMs = 0;
        GameCanvas.piecesPlaced = 0;
        GameCanvas.highestLevel = 0;
        GameCanvas.persistState(true);
        assertEquals(time, GameCanvas.playTimeMs);
        assertEquals(pieces, GameCanvas.piecesPlaced);
        assertEquals(1, GameCanvas.highestLevel);
    }

    @Test
    public void job18_aboutShowsTheJadVersion() throws Exception {
        Properties jad = new Properties();
        try (FileInputStream in = new FileInputStream("AcornAvalanche.jad")) {
            jad.load(in);
        }
        open(6, 12);
        assertEquals("Version " + jad.getProperty("MIDlet-Version"), HudPanel.lines[2]);
        back(0);
    }

    @Test
    public void job22_soundFollowsTheOptions() {
        // Music (option 1): the chosen tune loops while playing.
        GameCanvas.saveBytes[0] = 1;
        GameCanvas.saveBytes[1] = 1;
        startGame();
        assertTrue("music", Emulator.await(() -> GameSounds.playing && GameSounds.currentSound == 19
                && SoundPlayer.activePlayer.getState() == Player.STARTED, 3000));
        endGame();
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 1, 8000));
        assertTrue("music stops on the menu", Emulator.await(() -> !GameSounds.playing, 2000));
        // Effects (option 0): the game-over sound plays, and plays again the next time although
        // the emulator closed its player at the end of the first.
        GameCanvas.saveBytes[0] = 0;
        startGame();
        endGame();
        assertTrue(Emulator.await(() -> GameSounds.playing && GameSounds.currentSound == 17, 3000));
        Player first = SoundPlayer.activePlayer;
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 1, 8000));
        assertTrue(Emulator.await(() -> first.getState() == Player.CLOSED, 3000));
        startGame();
        endGame();
        assertTrue(Emulator.await(() -> SoundPlayer.activePlayer != first, 3000));
        assertEquals(17, GameSounds.currentSound);
        assertTrue(Emulator.await(() -> GameCanvas.screenState == 1, 8000));
        Emulator.sleep(300);
    }

    @Test
    public void zJob19_exitAsksSavesAndEndsTheMidlet() throws Exception {
        open(8, 21);
        back(0);
        startGame();
        pressUntil(Emulator.SOFT_LEFT, () -> GameCanvas.screenState == 2 && HudPanel.screenId == 1, "pause");
        open(3, 21);
        back(1);
        open(3, 21);
        Object midlet = MIDletBridge.getMIDletContext().getMIDlet();
        GameCanvas.saveBytes[3] = 0;
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 16, "yes");
        assertTrue("destroyed", Emulator.await(() -> MIDletBridge.getMIDletContext() == null
                || MIDletBridge.getMIDletContext().getMIDlet() != midlet, 5000));
        assertEquals(16, GameCanvas.screenState);
        byte[] r = Emulator.record();
        assertEquals(300, r.length);
        assertEquals(0, r[3]);
    }
}
