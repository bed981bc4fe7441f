import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2 for the default-package MIDlet: start up to the main menu, and the menus. */
public class StartTest {
    @BeforeClass
    public static void boot() {
        Emulator.start("AcornAvalanche");
        // First run: the language choice (state 15, screen 11) after loading.
        assertTrue("language choice", Emulator.await(() -> GameCanvas.screenState == 15, 10000));
        assertEquals(11, HudPanel.screenId);
        Emulator.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertTrue("main menu", Emulator.await(() -> GameCanvas.screenState == 1, 15000));
    }

    @Test
    public void reachesTheMainMenu() {
        assertEquals(1, GameCanvas.screenState);
        assertEquals(0, HudPanel.screenId);
        assertTrue(GameCanvas.helpLines.length >= 77);
    }

    @Test
    public void aMenuRowOpensItsScreenAndBackReturns() {
        // Rows: Play, (Continue hidden without a save), Help, ...: down once is Help (screen 2).
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("help", Emulator.await(() -> HudPanel.screenId == 2, 2000));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the main menu", Emulator.await(() -> HudPanel.screenId == 0, 2000));
        assertEquals(1, GameCanvas.screenState);
    }
}
