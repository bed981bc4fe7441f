import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AvalancheScreen;
import unnamed.ScreenManager;

/** Jobs 1 and 2 for the MIDlet unnamed.AcornAvalanche: start up to the main menu, and the menus. */
public class UnnamedStartTest {
    @BeforeClass
    public static void boot() {
        Emulator.start("unnamed.AcornAvalanche");
        // First run: the language choice (state 15, screen 11) after loading.
        assertTrue("language choice", Emulator.await(() -> AvalancheScreen.screenState == 15, 10000));
        assertEquals(11, ScreenManager.screenId);
        Emulator.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertTrue("main menu", Emulator.await(() -> AvalancheScreen.screenState == 1, 15000));
    }

    @Test
    public void reachesTheMainMenu() {
        assertEquals(1, AvalancheScreen.screenState);
        assertEquals(0, ScreenManager.screenId);
        assertTrue(AvalancheScreen.helpLines.length >= 77);
    }

    @Test
    public void aMenuRowOpensItsScreenAndBackReturns() {
        // Rows: Play, (Continue hidden without a save), Help, ...: down once is Help (screen 2).
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("help", Emulator.await(() -> ScreenManager.screenId == 2, 2000));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the main menu", Emulator.await(() -> ScreenManager.screenId == 0, 2000));
        assertEquals(1, AvalancheScreen.screenState);
    }
}
