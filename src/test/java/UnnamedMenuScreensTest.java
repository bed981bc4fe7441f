import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.AcornAvalanche;
import unnamed.AvalancheScreen;
import unnamed.ScreenManager;
import unnamed.SoundPlayer;

/**
 * Jobs 13-19 and 22 for the MIDlet unnamed.AcornAvalanche, played from its main menu in one run
 * (the tests run in name order; exit comes last). Main menu rows without a save: 0 Play, 1 Help,
 * 2 Scores, 3 Statistics, 4 Options, 5 Language, 6 About, 7 Credits, 8 Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnnamedMenuScreensTest {
    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("unnamed.AcornAvalanche", () -> AvalancheScreen.screenState);
    }

    /** Moves the menu cursor to the row, one key at a time (a key the loop missed is sent again). */
    private static void moveTo(int row) {
        for (int tries = 0; ScreenManager.selectedIndex != row && tries < 30; tries++) {
            int before = ScreenManager.selectedIndex;
            Emulator.tap(row > before ? Emulator.DOWN : Emulator.UP);
            Emulator.await(() -> ScreenManager.selectedIndex != before, 300);
        }
        assertEquals("cursor", row, ScreenManager.selectedIndex);
    }

    /** Presses the key until the outcome shows (a new screen ignores keys for a few frames). */
    private static void pressFor(int key, String what, BooleanSupplier outcome) {
        for (int tries = 0; tries < 4 && !outcome.getAsBoolean(); tries++) {
            Emulator.press(key);
            Emulator.await(outcome, 1000);
        }
        assertTrue(what, outcome.getAsBoolean());
    }

    private static void select(int screen) {
        pressFor(Emulator.FIRE, "screen " + screen, () -> ScreenManager.screenId == screen);
    }

    private static void back(int screen) {
        pressFor(Emulator.SOFT_RIGHT, "back to screen " + screen, () -> ScreenManager.screenId == screen);
    }

    /** From the main menu, selects the row and waits for its screen. */
    private static void openRow(int row, int screen) {
        assertTrue("main menu", Emulator.await(() -> ScreenManager.screenId == 0 && AvalancheScreen.screenState == 1, 3000));
        moveTo(row);
        select(screen);
    }

    /** Plays Acorn Avalanche from the main menu until the condition holds, then pause -> Main menu. */
    private static void playUntil(String what, BooleanSupplier condition) {
        openRow(0, 14);
        pressFor(Emulator.FIRE, "game", () -> AvalancheScreen.screenState >= 3);
        assertTrue(what, Emulator.await(condition, 15000));
        pressFor(Emulator.SOFT_LEFT, "pause", () -> AvalancheScreen.screenState == 2);
        // Pause menu: Resume, Save game, Main menu, Quit game.
        moveTo(2);
        pressFor(Emulator.FIRE, "menu", () -> AvalancheScreen.screenState == 1);
    }


    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void job13_optionsAreAppliedAndKeptInTheRecordStore() throws Exception {
        openRow(4, 10);
        // Each select cycles the row's option: sound Off -> Effects, then music, speed, hints.
        for (int row = 0; row < 4; row++) {
            moveTo(row);
            int option = row;
            pressFor(Emulator.FIRE, "option " + row, () -> AvalancheScreen.configBytes[option] != (option == 0 ? 2 : 0));
        }
        assertArrayEquals(new byte[]{0, 1, 1, 1}, AvalancheScreen.configBytes);
        byte[] saved = Emulator.record();
        assertEquals(300, saved.length);
        assertArrayEquals(new byte[]{0, 1, 1, 1}, new byte[]{saved[0], saved[1], saved[2], saved[3]});
        // What the next run's loading reads back.
        AvalancheScreen.configBytes = new byte[]{2, 0, 0, 0};
        AvalancheScreen.persistState(true);
        assertArrayEquals(new byte[]{0, 1, 1, 1}, AvalancheScreen.configBytes);
        back(0);
    }

    @Test
    public void job14_aLanguageSwitchesTextsAndImagesAndIsKept() throws Exception {
        int english = pixel(AvalancheScreen.levelImage);
        // Language rows 2-6: English, French, Italian, Greek, Spanish.
        openRow(5, 11);
        moveTo(3);
        pressFor(Emulator.FIRE, "French", () -> AvalancheScreen.language == 1 && ScreenManager.screenId == 0);
        assertEquals("Jouer", ScreenManager.menuItems[1]);
        assertEquals(pixel(Image.createImage("/level_n.png")), pixel(AvalancheScreen.levelImage));
        assertEquals(1, Emulator.record()[263]);
        openRow(5, 11);
        moveTo(4);
        pressFor(Emulator.FIRE, "Italian", () -> AvalancheScreen.language == 2 && ScreenManager.screenId == 0);
        assertEquals("Gioca", ScreenManager.menuItems[1]);
        assertEquals(pixel(Image.createImage("/level_l.png")), pixel(AvalancheScreen.levelImage));
        openRow(5, 11);
        moveTo(2);
        pressFor(Emulator.FIRE, "English", () -> AvalancheScreen.language == 0 && ScreenManager.screenId == 0);
        assertEquals("Play", ScreenManager.menuItems[1]);
        assertEquals(english, pixel(AvalancheScreen.levelImage));
        assertEquals(0, Emulator.record()[263]);
    }

    @Test
    public void job15_helpOpensItsPagesAndSubPages() {
        // The body's last word has no space after it: the wrapped text still ends there.
        String help = AvalancheScreen.helpLines[4];
        AvalancheScreen.helpLines[4] = help.substring(0, help.length() - 2) + "/";
        openRow(1, 2);
        select(3);
        select(4);
        AvalancheScreen.helpLines[4] = help;
        // A text page is wrapped into a scrolled list of lines.
        assertEquals(2, ScreenManager.menuType);
        assertTrue(ScreenManager.itemCount > 3);
        assertTrue(ScreenManager.menuItems[ScreenManager.itemCount].endsWith("bonus round."));
        back(3);
        moveTo(1);
        select(5);
        back(3);
        moveTo(2);
        select(6);
        back(3);
        back(2);
        moveTo(1);
        select(8);
        back(2);
        moveTo(2);
        select(7);
        back(2);
        back(0);
    }

    @Test
    public void job16_scoreTablesAndTheirResetAfterConfirmation() {
        openRow(2, 15);
        select(22);
        // The table lists its mode's five entries, best first.
        assertEquals(AvalancheScreen.highScoreNames[4], ScreenManager.menuItems[1]);
        assertEquals("" + AvalancheScreen.highScores[4], ScreenManager.menuItems[2]);
        back(15);
        moveTo(1);
        select(22);
        assertEquals("" + AvalancheScreen.highScores[9], ScreenManager.menuItems[2]);
        back(15);
        AvalancheScreen.highScores[4] = 123456;
        moveTo(3);
        select(67);
        back(15);
        assertEquals(123456, AvalancheScreen.highScores[4]);
        moveTo(3);
        select(67);
        select(15);
        assertEquals(5000, AvalancheScreen.highScores[4]);
        back(0);
    }

    @Test
    public void job17_statisticsShowWhatAGameCounted() {
        playUntil("pieces played", () -> AvalancheScreen.screenState == 7 && AvalancheScreen.piecesPlayed > 0 && AvalancheScreen.bestTime > 1000);
        assertEquals(1, AvalancheScreen.bestLevel);
        assertTrue(AvalancheScreen.elapsedTime >= AvalancheScreen.bestTime);
        openRow(3, 9);
        select(1000);
        assertEquals(1, ScreenManager.scoreTable);
        back(9);
        // The cursor steps over the "-" row to the endless figures.
        moveTo(2);
        select(1000);
        assertEquals(2, ScreenManager.scoreTable);
        back(9);
        back(0);
    }

    @Test
    public void job18_aboutShowsTheMidletVersion() {
        openRow(6, 12);
        assertNotNull(AcornAvalanche.version);
        assertEquals("Version " + AcornAvalanche.version, ScreenManager.menuItems[2]);
        back(0);
    }

    @Test
    public void job22_musicPlaysTheChosenTuneWhenTheOptionsAllowIt() {
        openRow(4, 10);
        // Sound: Effects -> Music (music only); tune: Tune 2 (set in job 13) -> Tune 3.
        pressFor(Emulator.FIRE, "music only", () -> AvalancheScreen.configBytes[0] == 1);
        moveTo(1);
        pressFor(Emulator.FIRE, "tune 3", () -> AvalancheScreen.configBytes[1] == 2);
        back(0);
        // In play the loop asks for track 18 + tune, which is /m20.mid.
        playUntil("music", () -> AvalancheScreen.screenState == 7 && SoundPlayer.currentTrack == 20);
    }

    @Test
    public void lastJob19_exitAsksThenWritesTheRecordStoreAndEnds() throws Exception {
        openRow(8, 21);
        back(0);
        assertEquals(1, AvalancheScreen.screenState);
        AvalancheScreen.altPiecesPlayed = 4242;
        openRow(8, 21);
        pressFor(Emulator.FIRE, "ended", () -> AvalancheScreen.screenState == 16);
        // notifyDestroyed hands the device back to MicroEmulator's launcher.
        assertTrue("destroyed", Emulator.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof AcornAvalanche), 3000));
        byte[] saved = Emulator.record();
        assertEquals(4242, (saved[259] & 0xFF) | (saved[260] & 0xFF) << 8);
    }
}
