import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AvalancheScreen;
import unnamed.GameConstants;

/**
 * The rules the Avalanche game of unnamed.AcornAvalanche rests on, through the game's own routines
 * (called on the running MIDlet's canvas while it rests on the main menu): matching, falling, the
 * level data and the three bonus stage kinds.
 */
public class UnnamedAvalancheRulesTest {
    private static AvalancheScreen canvas;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.startToMenu("unnamed.AcornAvalanche", () -> AvalancheScreen.screenState);
        Field f = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField("gameCanvas");
        f.setAccessible(true);
        canvas = (AvalancheScreen) f.get(MIDletBridge.getCurrentMIDlet());
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method m : AvalancheScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Before
    public void emptyBoard() {
        AvalancheScreen.fieldCells = new int[GameConstants.boardWidth][GameConstants.boardHeight][2];
        AvalancheScreen.cellCount = 0;
    }

    /** A pair on the board: left cell at (col, row), both cells the colour. */
    private static void pair(int col, int row, int color) {
        int k = AvalancheScreen.cellCount++;
        AvalancheScreen.cellCols[k] = col;
        AvalancheScreen.cellRows[k] = row;
        AvalancheScreen.cellColor[k] = color;
        AvalancheScreen.fieldCells[col][row][0] = color;
        AvalancheScreen.fieldCells[col + 1][row][0] = color;
    }

    @Test
    public void fourTouchingPairsOfOneColourClearAndSmallerGroupsStay() throws Exception {
        // Pairs sit on a staggered grid (left cell where column + row is odd) and touch at
        // (+-2, 0) and (+-1, +-1).
        pair(3, 12, 2);
        pair(5, 12, 2);
        pair(7, 12, 2);
        pair(4, 11, 2);  // four of colour 2 touching
        pair(11, 12, 2); // apart
        pair(6, 11, 3);  // on top, another colour
        pair(13, 12, 5);
        pair(15, 12, 5);
        pair(17, 12, 5); // only three
        AvalancheScreen.matchCount = 0;
        AvalancheScreen.baseballCount = 0;
        call("markMatches", AvalancheScreen.cellCount);
        call("settleCells", AvalancheScreen.cellCount);
        assertEquals(1, AvalancheScreen.matchCount);
        for (int k = 0; k < 4; k++) {
            assertEquals(-1, AvalancheScreen.cellColor[k]);
            assertEquals(-1, AvalancheScreen.fieldCells[AvalancheScreen.cellCols[k]][AvalancheScreen.cellRows[k]][0]);
        }
        assertEquals(2, AvalancheScreen.cellColor[4]);
        assertEquals(3, AvalancheScreen.cellColor[5]);
        assertEquals(5, AvalancheScreen.cellColor[8]);
        assertEquals(5, AvalancheScreen.fieldCells[18][12][0]);
    }

    @Test
    public void aPairFallsStraightOrSlipsDownBesideWhatHoldsIt() throws Exception {
        pair(9, 4, 1);    // nothing below: straight down (5)
        pair(7, 12, 4);
        pair(6, 11, 2);   // held on its right only: slips down-left (1)
        pair(13, 12, 4);
        pair(14, 11, 3);  // held on its left only: slips down-right (2)
        call("placeCell", 0, 0);
        call("placeCell", 2, 0);
        call("placeCell", 4, 0);
        assertEquals(5, AvalancheScreen.cellMove[0]);
        assertEquals(1, AvalancheScreen.fieldCells[9][5][0]);
        assertEquals(0, AvalancheScreen.fieldCells[9][4][0]);
        assertEquals(1, AvalancheScreen.cellMove[2]);
        assertEquals(2, AvalancheScreen.fieldCells[5][12][0]);
        assertEquals(2, AvalancheScreen.cellMove[4]);
        assertEquals(3, AvalancheScreen.fieldCells[16][12][0]);
        assertEquals(0, AvalancheScreen.fieldCells[14][11][0]);
    }

    @Test
    public void theFoxItemMovesLeftOnlyOntoFreeCellsAndAShuffleWithoutPairsWritesNothing() throws Exception {
        // The item covers columns anchorCol and anchorCol + 1 and moves two columns at a time.
        AvalancheScreen.actionState = 0;
        AvalancheScreen.anchorCol = 10;
        AvalancheScreen.anchorRow = 5;
        AvalancheScreen.fieldCells[9][5][0] = 3;
        left();
        assertEquals(10, AvalancheScreen.anchorCol);
        AvalancheScreen.fieldCells[9][5][0] = 0;
        left();
        assertEquals(8, AvalancheScreen.anchorCol);
        // The last step of a colour shuffle with no pair on the board leaves the board as it is.
        AvalancheScreen.cellCols[0] = 5;
        AvalancheScreen.cellRows[0] = 10;
        AvalancheScreen.shuffleGrid[5][10] = 3;
        AvalancheScreen.shuffleProgress = GameConstants.STEP_SIZE;
        AvalancheScreen.shuffleStep = 2;
        int state = AvalancheScreen.gameState;
        call("updateCellAnimation");
        AvalancheScreen.gameState = state;
        assertEquals(0, AvalancheScreen.fieldCells[5][10][0]);
    }

    private static void left() throws Exception {
        AvalancheScreen.keyCode = 52;
        AvalancheScreen.actionPending = true;
        call("handleKey");
    }

    @Test
    public void levelDataGivesEachLevelItsQuotaSpeedAndColours() throws Exception {
        assertEquals(55, AvalancheScreen.gameData[0].length);
        for (int l = 1; l < 55; l++) {
            assertTrue((AvalancheScreen.gameData[0][l] & 0xff) > (AvalancheScreen.gameData[0][l - 1] & 0xff));
            assertTrue(AvalancheScreen.gameData[1][l] >= AvalancheScreen.gameData[1][l - 1]);
        }
        boolean endless = AvalancheScreen.altMode;
        AvalancheScreen.altMode = false;
        AvalancheScreen.currentLevel = 12;
        call("configureLevel");
        assertEquals(AvalancheScreen.gameData[0][11] & 0xff, AvalancheScreen.pieceQuota);
        assertEquals(AvalancheScreen.gameData[1][11], AvalancheScreen.dropSpeed);
        assertEquals(6, AvalancheScreen.colorCount);       // tier 2 of 4, 5, 6 colours
        AvalancheScreen.currentLevel = 2;
        call("configureLevel");
        assertEquals(3, AvalancheScreen.shapeCount);      // 4 colours, 3 shapes spawn
        AvalancheScreen.currentLevel = 35;
        call("configureLevel");
        assertEquals(8, AvalancheScreen.blockerLayout);          // blocker layout, one up past level 31's
        AvalancheScreen.altMode = true;
        call("configureLevel");
        assertEquals(5, AvalancheScreen.colorCount);       // endless: always 5
        AvalancheScreen.altMode = endless;
    }

    @Test
    public void theThreeBonusKindsSetTheirTargets() throws Exception {
        int[] quota = new int[3];
        for (int kind = 0; kind < 3; kind++) {
            emptyBoard();
            AvalancheScreen.bonusType = kind;
            call("setupStage");
            quota[kind] = AvalancheScreen.pieceQuota;
            assertEquals(32 + kind, unnamed.ScreenManager.screenId);
            if (kind == 1) {
                // a wall of baseballs (13) on the floor, one to clear for each
                assertEquals(AvalancheScreen.cellCount, quota[kind]);
                assertTrue(quota[kind] >= 10);
                assertEquals(13, AvalancheScreen.fieldCells[3][GameConstants.GRID_ROWS - 2][0]);
            }
            if (kind == 2) {
                assertTrue(AvalancheScreen.targetColor >= 1 && AvalancheScreen.targetColor <= 5);
            }
        }
        assertEquals(50, quota[0]);
        assertEquals(20, quota[2]);
        AvalancheScreen.cellCount = 0;
        AvalancheScreen.screenManager.setScreen(0);
        AvalancheScreen.screenState = 1;
    }
}
