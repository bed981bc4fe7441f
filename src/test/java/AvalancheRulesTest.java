import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules Acorn Avalanche (default package) rests on, through GameCanvas's own routines while
 * the MIDlet waits on its main menu (the loop does not touch the board there): same-colour groups
 * and the special blocks beside them, settled blocks falling and slipping, the level data.
 * A block covers two board cells (x, x + 1); its neighbours are (x +- 2, y) and (x +- 1, y +- 1),
 * and it rests where x + y is odd.
 */
public class AvalancheRulesTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.startToMenu("AcornAvalanche", () -> GameCanvas.screenState);
        Field instance = AcornAvalanche.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field field = AcornAvalanche.class.getDeclaredField("gameCanvas");
        field.setAccessible(true);
        canvas = (GameCanvas) field.get(instance.get(null));
    }

    /** An empty board with its floor and walls, as state 3 builds it, and no blocks. */
    @Before
    public void emptyBoard() {
        GameCanvas.board = new int[GameConfig.boardCols][GameConfig.boardRows][2];
        for (int col = 0; col < GameConfig.boardCols; col++) {
            GameCanvas.board[col][GameConfig.boardRows - 1][0] = 15;
        }
        for (int row = 0; row < GameConfig.boardRows; row++) {
            GameCanvas.board[0][row][0] = 15;
            GameCanvas.board[1][row][0] = 15;
            GameCanvas.board[GameConfig.boardCols - 2][row][0] = 15;
            GameCanvas.board[GameConfig.boardCols - 1][row][0] = 15;
        }
        GameCanvas.blockCount = 0;
        GameCanvas.fallingStart = 0;
        GameCanvas.groupId = 0;
        GameCanvas.specialCount = 0;
        GameCanvas.specialHit = false;
        GameCanvas.inBonusStage = false;
    }

    private static void block(int x, int y, int color) {
        GameCanvas.blockX[GameCanvas.blockCount] = x;
        GameCanvas.blockY[GameCanvas.blockCount] = y;
        GameCanvas.blockColor[GameCanvas.blockCount++] = color;
        GameCanvas.board[x][y][0] = color;
        GameCanvas.board[x + 1][y][0] = color;
    }

    private static Object call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Boolean ? boolean.class : int.class;
        }
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(canvas, args);
    }

    /** gameState 3 then 4: marks the groups, settles the marks, removes after the five-call wait. */
    private static void matchAndRemove() throws Exception {
        call("findMatchGroups", GameCanvas.blockCount);
        call("settleBlocks", GameCanvas.blockCount);
        GameCanvas.explosionFrame = 5;
        call("removeMatchedBlocks", 0);
    }

    private static int colorAt(int x, int y) {
        for (int i = 0; i < GameCanvas.blockCount; i++) {
            if (GameCanvas.blockX[i] == x && GameCanvas.blockY[i] == y) {
                return GameCanvas.blockColor[i];
            }
        }
        return 0;
    }

    @Test
    public void fourOfAColourClearWithScoreAndCountWhileThreeStay() throws Exception {
        // colour 2: a row of three and one resting on the first two; colour 3: only three.
        block(3, 10, 2);
        block(5, 10, 2);
        block(7, 10, 2);
        block(4, 9, 2);
        block(11, 10, 3);
        block(13, 10, 3);
        block(12, 9, 3);
        GameCanvas.blocksLeft = 20;
        GameCanvas.avalancheScore = 0;
        matchAndRemove();
        assertEquals("one group of four or more", 1, GameCanvas.groupId);
        assertEquals(3, GameCanvas.blockCount);
        assertEquals("blocks left", 16, GameCanvas.blocksLeft);
        assertEquals("500 for each block past three", 500, GameCanvas.avalancheScore);
        assertEquals(0, GameCanvas.board[3][10][0]);
        assertEquals(0, GameCanvas.board[4][9][0]);
        assertEquals(3, colorAt(12, 9));
        assertEquals(3, GameCanvas.board[13][10][0]);
        assertEquals("back to settling", 2, GameCanvas.gameState);
    }

    @Test
    public void aColourCycleWithNoBlocksLeftChangesNoCell() throws Exception {
        // A pair slot and its pending colour left from an earlier board.
        GameCanvas.blockX[0] = 5;
        GameCanvas.blockY[0] = 10;
        GameCanvas.dropTable[5][10] = GameCanvas.dropTable[6][10] = 3;
        for (int interval : new int[]{5, 2}) { // a middle cycle, then the last one
            GameCanvas.dropInterval = interval;
            GameCanvas.bonusCount = GameConfig.cycleLength;
            call("updateWave");
            assertEquals(0, GameCanvas.board[5][10][0]);
            assertEquals(0, GameCanvas.board[6][10][0]);
        }
    }

    @Test
    public void aSpecialBesideAClearedGroupGoesAndStartsItsItem() throws Exception {
        block(3, 10, 2);
        block(5, 10, 2);
        block(7, 10, 2);
        block(4, 9, 2);
        block(6, 9, 13);   // touches the group of four
        block(13, 10, 4);
        block(15, 10, 4);
        block(14, 9, 13);  // touches only a pair
        GameCanvas.blocksLeft = 20;
        matchAndRemove();
        assertTrue("the item sequence (gameState 8) is due", GameCanvas.specialHit);
        assertEquals(0, GameCanvas.board[6][9][0]);
        assertEquals(13, colorAt(14, 9));
        assertEquals(3, GameCanvas.blockCount);
        assertEquals(15, GameCanvas.blocksLeft);
    }

    @Test
    public void settledBlocksFallStraightOrSlipDiagonally() throws Exception {
        block(3, 10, 1);
        block(4, 9, 2);   // rests on the right half of (3,10) only: slips down-right
        block(10, 5, 3);  // nothing below: falls straight
        int moved = 0;
        for (int i = 0; i < GameCanvas.blockCount; i++) {
            moved = (Integer) call("tryDropBlock", i, moved);
        }
        assertEquals(2, moved);
        canvas.stillFalling = moved;
        call("moveBlocks", 0);
        assertEquals(3, GameCanvas.blockX[0]);
        assertEquals(10, GameCanvas.blockY[0]);
        assertEquals(5, GameCanvas.blockX[1]);
        assertEquals(10, GameCanvas.blockY[1]);
        assertEquals(2, GameCanvas.board[5][10][0]);
        assertEquals(2, GameCanvas.board[6][10][0]);
        assertEquals(0, GameCanvas.board[4][9][0]);
        assertEquals(6, GameCanvas.blockY[2]);
        assertEquals(3, GameCanvas.board[10][6][0]);

        // A block on two halves below it stays, and a pass that moves nothing ends settling.
        GameCanvas.blockCount = 2;
        assertEquals(0, ((Integer) call("tryDropBlock", 0, 0)).intValue());
        canvas.stillFalling = 0;
        call("moveBlocks", 0);
        assertEquals("on to matching", 3, GameCanvas.gameState);
    }

    @Test
    public void levelDataGivesEachLevelItsBlocksSpeedAndColours() throws Exception {
        assertEquals(55, GameCanvas.gameData[0].length);
        assertEquals(55, GameCanvas.gameData[1].length);
        boolean savedMode = GameCanvas.endlessMode;
        int savedLevel = GameCanvas.avalancheLevel;
        try {
            GameCanvas.endlessMode = false;
            int lastBlocks = 0;
            int lastSpeed = 0;
            for (int level = 1; level <= 55; level++) {
                GameCanvas.avalancheLevel = level;
                call("setupLevel");
                assertEquals(GameCanvas.gameData[0][level - 1] & 0xFF, GameCanvas.levelBlocks);
                assertEquals(GameCanvas.gameData[1][level - 1], GameCanvas.levelSpeed);
                assertTrue("more blocks on level " + level, GameCanvas.levelBlocks > lastBlocks);
                assertTrue("no slower on level " + level, GameCanvas.levelSpeed >= lastSpeed);
                assertEquals("colours on level " + level, 4 + (level - 1) / 5 % 3, GameCanvas.colorCount);
                lastBlocks = GameCanvas.levelBlocks;
                lastSpeed = GameCanvas.levelSpeed;
            }
            GameCanvas.avalancheLevel = 1;
            call("setupLevel");
            assertEquals("four colours give three piece types", 3, GameCanvas.pieceTypes);
            GameCanvas.endlessMode = true;
            call("setupLevel");
            assertEquals("endless: five colours", 5, GameCanvas.colorCount);
            assertEquals("endless: all six piece types", 6, GameCanvas.pieceTypes);
        } finally {
            GameCanvas.endlessMode = savedMode;
            GameCanvas.avalancheLevel = savedLevel;
        }
        assertFalse(GameCanvas.inBonusStage);
    }
}
