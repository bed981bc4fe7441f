/*
 * These tests boot the MIDlet to its main menu once, so both of them share its static state. The
 * first checks that persistState(false) writes the saved fields into one 300-byte record in store
 * "hs4", and that persistState(true) loads them back after they have been zeroed. The second
 * checks that GameSounds.requestSound takes or drops a request according to the sound option in
 * saveBytes[0], the lock-out after the last request, and a priority bar. The sound checks read the
 * private pendingSound field through reflection, with the game held in the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under jobs 13-19 and 22: the 300-byte record of "hs4" written and read back by
 * persistState, and the filters and priorities of GameSounds.requestSound.
 */
public class RecordStoreTest {
    @BeforeClass
    public static void boot() {
        Emulator.startToMenu("AcornAvalanche", () -> GameCanvas.screenState);
    }

    @Test
    public void theRecordRoundTripsThroughPersistState() throws Exception {
        GameCanvas.saveBytes[0] = 1;
        GameCanvas.saveBytes[1] = 2;
        GameCanvas.saveBytes[2] = 2;
        GameCanvas.saveBytes[3] = 1;
        GameCanvas.highScoreNames[0] = "ABCDEFGH";
        GameCanvas.highScores[0] = 123456;
        GameCanvas.highScores[14] = 777;
        GameCanvas.savedMode = 1;
        GameCanvas.savedLevel = 17;
        GameCanvas.savedScore = 65432;
        GameCanvas.savedLevelsToBonus = 3;
        GameCanvas.hasSavedGame = true;
        HudPanel.unlocked[4] = true;
        GameCanvas.credits = 6;
        GameCanvas.highestLevel = 12;
        GameCanvas.piecesPlaced = 345;
        GameCanvas.playTimeMs = 3725000L;
        GameCanvas.endlessPlayTimeMs = 61000L;
        GameCanvas.bestRunMs = 1766000000123L; // a millisecond timestamp, past 32 bits
        GameCanvas.endlessPiecesPlaced = 99;
        GameCanvas.language = 3;
        GameCanvas.persistState(false);

        // Opening with createIfNecessary false makes this call throw if persistState never created
        // the store.
        RecordStore rs = RecordStore.openRecordStore("hs4", false);
        assertEquals(1, rs.getNumRecords());
        // RMS record IDs start at 1, so this is the first and only record.
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(300, r.length);
        assertEquals(2, r[1]);
        // The name fills bytes 4 to 11, eight ASCII characters, so the first score starts at byte
        // 12.
        assertEquals("ABCDEFGH", new String(r, 4, 8));
        // The score is stored little-endian in three bytes. 123456 is 0x01E240, stored as 0x40,
        // 0xE2, 0x01. The 0xFF masks are needed because 0xE2 reads as -30 in a Java byte.
        assertEquals(123456, (r[12] & 0xFF) | (r[13] & 0xFF) << 8 | (r[14] & 0xFF) << 16);
        assertEquals(17, r[185]);
        assertEquals(6, r[197]);
        assertEquals(3, r[263]);

        // Each field is changed from its saved value, so the reload below has to restore every one
        // of them to pass.
        GameCanvas.saveBytes[1] = 0;
        GameCanvas.highScoreNames[0] = "x.......";
        GameCanvas.highScores[0] = 0;
        GameCanvas.highScores[14] = 0;
        GameCanvas.savedMode = GameCanvas.savedLevel = GameCanvas.savedScore = GameCanvas.savedLevelsToBonus = 0;
        GameCanvas.hasSavedGame = false;
        HudPanel.unlocked[4] = false;
        GameCanvas.credits = 0;
        GameCanvas.highestLevel = GameCanvas.piecesPlaced = GameCanvas.endlessPiecesPlaced = 0;
        GameCanvas.playTimeMs = GameCanvas.endlessPlayTimeMs = GameCanvas.bestRunMs = 0L;
        GameCanvas.language = 0;
        // With true, the same call reads the record back into the fields.
        GameCanvas.persistState(true);

        assertEquals(2, GameCanvas.saveBytes[1]);
        assertEquals("ABCDEFGH", GameCanvas.highScoreNames[0]);
        assertEquals(123456, GameCanvas.highScores[0]);
        assertEquals(777, GameCanvas.highScores[14]);
        assertEquals(1, GameCanvas.savedMode);
        assertEquals(17, GameCanvas.savedLevel);
        assertEquals(65432, GameCanvas.savedScore);
        assertEquals(3, GameCanvas.savedLevelsToBonus);
        assertTrue(GameCanvas.hasSavedGame);
        assertTrue(HudPanel.unlocked[4]);
        assertEquals(6, GameCanvas.credits);
        assertEquals(12, GameCanvas.highestLevel);
        assertEquals(345, GameCanvas.piecesPlaced);
        assertEquals(3725000L, GameCanvas.playTimeMs);
        assertEquals(61000L, GameCanvas.endlessPlayTimeMs);
        assertEquals(1766000000123L, GameCanvas.bestRunMs);
        assertEquals(99, GameCanvas.endlessPiecesPlaced);
        assertEquals(3, GameCanvas.language);
    }

    private static int pending() throws Exception {
        Field f = GameSounds.class.getDeclaredField("pendingSound");
        f.setAccessible(true);
        // The null target works because pendingSound is read as a static field.
        return f.getInt(null);
    }

    /** Requests a sound 600 ms after the last one (past the 500 ms lock-out); true if taken. */
    private static boolean taken(int id) throws Exception {
        Emulator.sleep(600);
        int before = pending();
        GameSounds.requestSound(id);
        // A request counts only if pendingSound changes to the id. An id that was already pending
        // before the call is reported as not taken.
        return pending() == id && before != id;
    }

    private static void pressUntil(int key, java.util.function.BooleanSupplier done) {
        // The loop makes up to four presses, each followed by a wait of up to 2000 ms, and stops
        // as soon as the condition holds. A press that is missed or repeated does not fail the
        // test on its own.
        for (int k = 0; k < 4 && !done.getAsBoolean(); k++) {
            Emulator.sleep(300);
            Emulator.press(key);
            Emulator.await(done, 2000);
        }
        // The test fails only if the condition still does not hold after the last press.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void soundRequestsFollowTheOptionAndThePriorities() throws Exception {
        // In the pause menu (state 2) the loop neither plays nor clears the pending request.
        pressUntil(Emulator.FIRE, () -> HudPanel.screenId == 14);
        // A second FIRE from screen 14 must reach screen state 7 before the pause key is sent.
        pressUntil(Emulator.FIRE, () -> GameCanvas.screenState == 7);
        pressUntil(Emulator.SOFT_LEFT, () -> GameCanvas.screenState == 2);
        // Off: nothing is taken.
        GameCanvas.saveBytes[0] = 2;
        assertFalse(taken(17));
        // Music only: effects are dropped, a tune is taken.
        GameCanvas.saveBytes[0] = 1;
        assertFalse(taken(4));
        assertTrue(taken(18));
        // Effects: the tunes are dropped, effects are taken.
        GameCanvas.saveBytes[0] = 0;
        assertFalse(taken(19));
        Emulator.sleep(1300);
        assertTrue(taken(4));
        // Within 1300 ms of a priority 5 sound a priority 2 one is refused, a priority 5 one is not.
        assertFalse(taken(0));
        assertTrue(taken(13));
        // After 1300 ms the bar drops again.
        Emulator.sleep(1300);
        assertTrue(taken(0));
    }
}
