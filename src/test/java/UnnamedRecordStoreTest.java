/*
 * Checks the "hs4" record store and the sound choices of the MIDlet, booted once to its main menu
 * and shared by every test through the static fields of AvalancheScreen, ScreenManager and
 * SoundPlayer. persistState(false) must write a single 300-byte record, and persistState(true)
 * must load every written field back, or load defaults when no record exists. The sound option in
 * configBytes[0] decides which track requestTrack leaves pending. A MIDI player that has ended
 * must not stop the next one from realizing, and each playable track in trackKind must have its
 * MIDI resource.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AvalancheScreen;
import unnamed.MediaHelper;
import unnamed.ScreenManager;
import unnamed.SoundPlayer;

/**
 * Rules under jobs 13-19 and 22 of unnamed.AcornAvalanche: the 300-byte "hs4" record written and
 * read back by persistState, and the sound option's choice of tracks in `i`. The MIDlet runs at
 * its main menu (RMS and sound need the device), where the loop neither saves nor plays.
 */
public class UnnamedRecordStoreTest {
    @BeforeClass
    public static void boot() {
        // Runs once for the whole class, so every test acts on the same running MIDlet and the
        // same record store.
        Emulator.startToMenu("unnamed.AcornAvalanche", () -> AvalancheScreen.screenState);
    }

    @Test
    public void theRecordReadsBackWhatWasWritten() throws Exception {
        AvalancheScreen.configBytes = new byte[]{1, 2, 1, 1};
        AvalancheScreen.highScoreNames[3] = "Zed.....";
        AvalancheScreen.highScores[3] = 123456789;
        AvalancheScreen.highScores[14] = 77;
        ScreenManager.enabledItems = new boolean[]{true, true, true, false, true, false};
        AvalancheScreen.finishCode = 3;
        AvalancheScreen.bestLevel = 17;
        AvalancheScreen.piecesPlayed = 4321;
        AvalancheScreen.bestTime = 3725000L;
        AvalancheScreen.elapsedTime = 5000000000L; // 58 days, more than 32 bits
        AvalancheScreen.altBestLevel = 9;
        AvalancheScreen.altPiecesPlayed = 55;
        AvalancheScreen.altBestTime = 61000L;
        AvalancheScreen.altElapsedTime = 120000L;
        AvalancheScreen.language = 4;
        // The saved game: mode, level, score, lives.
        AvalancheScreen.savedMode = 1;
        AvalancheScreen.savedLevel = 12;
        AvalancheScreen.savedScore = 654321;
        AvalancheScreen.savedLives = 3;
        AvalancheScreen.hasSave = true;
        // With false, persistState writes the fields. RMS numbers records from 1, so record 1 is
        // the single record checked for its 300 bytes.
        AvalancheScreen.persistState(false);

        RecordStore store = RecordStore.openRecordStore("hs4", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(300, store.getRecordSize(1));
        store.closeRecordStore();

        // Each field written above now gets a different value. The assertions below can then pass
        // only if persistState(true) really read the values back from the record.
        AvalancheScreen.configBytes = new byte[]{2, 0, 0, 0};
        AvalancheScreen.highScoreNames[3] = "x";
        AvalancheScreen.highScores[3] = 0;
        AvalancheScreen.highScores[14] = 0;
        ScreenManager.enabledItems = new boolean[6];
        AvalancheScreen.finishCode = 0;
        AvalancheScreen.bestLevel = AvalancheScreen.piecesPlayed = AvalancheScreen.altBestLevel = AvalancheScreen.altPiecesPlayed = 0;
        AvalancheScreen.bestTime = AvalancheScreen.elapsedTime = AvalancheScreen.altBestTime = AvalancheScreen.altElapsedTime = 0L;
        AvalancheScreen.language = 0;
        AvalancheScreen.savedMode = AvalancheScreen.savedLevel = AvalancheScreen.savedScore = AvalancheScreen.savedLives = 0;
        AvalancheScreen.hasSave = false;
        // soundEnabled is set true here so that the assertFalse below shows that reading an
        // existing record cleared it.
        AvalancheScreen.soundEnabled = true;
        AvalancheScreen.persistState(true);

        assertArrayEquals(new byte[]{1, 2, 1, 1}, AvalancheScreen.configBytes);
        assertEquals("Zed.....", AvalancheScreen.highScoreNames[3]);
        assertEquals(123456789, AvalancheScreen.highScores[3]);
        assertEquals(77, AvalancheScreen.highScores[14]);
        assertArrayEquals(new boolean[]{true, true, true, false, true, false}, ScreenManager.enabledItems);
        assertEquals(3, AvalancheScreen.finishCode);
        assertEquals(17, AvalancheScreen.bestLevel);
        assertEquals(4321, AvalancheScreen.piecesPlayed);
        assertEquals(3725000L, AvalancheScreen.bestTime);
        assertEquals(5000000000L, AvalancheScreen.elapsedTime);
        assertEquals(9, AvalancheScreen.altBestLevel);
        assertEquals(55, AvalancheScreen.altPiecesPlayed);
        assertEquals(61000L, AvalancheScreen.altBestTime);
        assertEquals(120000L, AvalancheScreen.altElapsedTime);
        assertEquals(4, AvalancheScreen.language);
        assertEquals(1, AvalancheScreen.savedMode);
        assertEquals(12, AvalancheScreen.savedLevel);
        assertEquals(654321, AvalancheScreen.savedScore);
        assertEquals(3, AvalancheScreen.savedLives);
        assertTrue(AvalancheScreen.hasSave);
        // A record read back means no first-run language choice.
        assertFalse(AvalancheScreen.soundEnabled);
    }

    @Test
    public void withoutARecordTheDefaultsAndTheFirstRunChoiceApply() throws Exception {
        // Deleting the store forces the no-record path and drops whatever the other tests wrote.
        // The values 1 and 3 differ from the defaults, so the checks show the defaults replaced
        // them: 1000 as the first high score, language 0 and config {2, 0, 0, 0}.
        RecordStore.deleteRecordStore("hs4");
        AvalancheScreen.highScores[0] = 1;
        AvalancheScreen.language = 3;
        AvalancheScreen.persistState(true);
        assertArrayEquals(new byte[]{2, 0, 0, 0}, AvalancheScreen.configBytes);
        assertEquals(1000, AvalancheScreen.highScores[0]);
        assertEquals(0, AvalancheScreen.language);
        assertTrue(AvalancheScreen.soundEnabled);
    }

    /** The track requestTrack leaves pending for the given sound option, or -1. */
    private static int chosen(int soundOption, int track) throws Exception {
        // The pending track is cleared before the request, so the result comes only from this
        // request. It is cleared again afterwards, so no request stays pending for the next call.
        AvalancheScreen.configBytes[0] = (byte) soundOption;
        SoundPlayer.clearPendingTrack();
        SoundPlayer.requestTrack(track);
        // pendingTrack is private and static, so reflection reads it with a null instance.
        Field pending = SoundPlayer.class.getDeclaredField("pendingTrack");
        pending.setAccessible(true);
        int id = pending.getInt(null);
        SoundPlayer.clearPendingTrack();
        return id;
    }

    @Test
    public void theSoundOptionChoosesEffectsMusicOrNothing() throws Exception {
        // The array is cloned and put back in finally, so option bytes changed here do not leak
        // into the other tests or into a later persistState.
        byte[] saved = AvalancheScreen.configBytes.clone();
        try {
            AvalancheScreen.configBytes[1] = 2;
            // 0: effects only - effects and jingles, no music (18-20).
            assertEquals(14, chosen(0, 14));
            assertEquals(16, chosen(0, 16));
            assertEquals(-1, chosen(0, 19));
            // 1: music only - music and jingles, no effects; the tune does not change track 16.
            assertEquals(-1, chosen(1, 14));
            assertEquals(16, chosen(1, 16));
            assertEquals(19, chosen(1, 19));
            assertEquals(22, chosen(1, 22));
            // 2: off.
            assertEquals(-1, chosen(2, 16));
            assertEquals(-1, chosen(2, 20));
        } finally {
            AvalancheScreen.configBytes = saved;
        }
    }

    @Test
    public void aTrackThatHasEndedLetsTheNextOneRealize() throws Exception {
        // As `i` does: one player per track through MediaHelper, the last one stopped when done.
        Player first = MediaHelper.createPlayer(SoundPlayer.class.getResourceAsStream("/m13.mid"), "audio/midi");
        // The first player is realized and then started. The await gives it up to 3 seconds to
        // leave STARTED, which happens when the track ends.
        first.realize();
        first.start();
        assertTrue("ended", Emulator.await(() -> first.getState() != Player.STARTED, 3000));
        Player next = MediaHelper.createPlayer(SoundPlayer.class.getResourceAsStream("/m14.mid"), "audio/midi");
        next.realize();
        // A second player has to reach REALIZED while the first one still exists; closing it
        // afterwards frees its resources.
        assertEquals(Player.REALIZED, next.getState());
        next.close();
    }

    @Test
    public void everyPlayableTrackHasTheMidiFileItsTableNames() {
        // Excluded ids are skipped. Kind 0 selects the "/m" prefix and any other kind selects
        // plain "/": if track 13 has kind 0, the loop looks for "/m13.mid".
        for (int id = 0; id < SoundPlayer.trackKind.length; id++) {
            if (!SoundPlayer.isExcludedTrack(id)) {
                String name = (SoundPlayer.trackKind[id] == 0 ? "/m" : "/") + id + ".mid";
                assertNotNull(name, SoundPlayer.class.getResourceAsStream(name));
            }
        }
    }
}
