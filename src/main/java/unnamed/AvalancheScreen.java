/*
 * Runs a Java ME canvas that hosts three games on one thread: a falling-pair puzzle (screenState
 * 7), a capture game on an isometric 9 by 9 board (state 10) and a catch-and-stack game (state
 * 11). Loading, menu, dialog, high-score and name-entry screens sit around them. The constructor
 * starts run(), which once per frame steps the logic chosen by screenState and gameState, then
 * repaints and sleeps out the frame. paint() draws from the same static fields the logic writes,
 * and key events only store keyCode and actionPending for the loop to read. State 0 must call
 * loadResources first, because later states need its images, helpLines and screenManager.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AvalancheScreen extends BaseCanvas implements Runnable {
    // ---------- Static fields ----------
    public static int language = 0;
    /**
     * Stays true only when no saved record could be loaded. While it is true, updateTitleScreen
     * opens screen 11 at frame 1. A successful persistState(true) sets it false, so that screen is
     * skipped on later starts.
     */
    public static boolean soundEnabled = true;
    /**
     * Ten reusable popup slots, written by spawnEffect and drawn in gameState 14 as rising "+10"
     * text. The stored x and y are masked to 0..255 when drawn.
     */
    public static int[] bonusPopupX = new int[10];
    public static int[] bonusPopupY = new int[10];
    /**
     * Each slot's countdown starts at 10. paint adds it to the slot's y, so the text climbs one
     * pixel per step, and gameState 14 waits until all ten slots reach zero before it ends the
     * stage.
     */
    public static int[] bonusPopupTimer = new int[10];
    /**
     * Per-level tables read from /gamedata.bin, 55 bytes a row to match the 55 levels.
     * configureLevel reads entry currentLevel - 1 of each row.
     */
    public static byte[][] gameData = new byte[2][55];
    /**
     * Selects the second set of records: high scores 5 to 9, altBestTime, altElapsedTime,
     * altBestLevel and altPiecesPlayed. Menu choice 11 sets it, and menu choice 2 sets it from
     * savedMode 1.
     */
    public static boolean altMode;
    /**
     * Has two uses. In the puzzle it stops state 3 from starting a bonus round on the stage that
     * begins or resumes a game. In name entry it picks the catch-game table at entry 10 and
     * catchScore as the score to store.
     */
    public static boolean freshStart = false;
    public static boolean isGamePaused = false;
    /**
     * Loading bar percentage, 0 to 100. loadResources raises it between groups of image loads and
     * repaints after each step.
     */
    public static int loadProgress = 0;
    /**
     * Set by applyCellAction actions -1 and 0 when a piece starts to flip. The flip step in state
     * 10 clears it before updateFlip runs and plays track 13 when it comes back set.
     */
    public static boolean captured;
    /**
     * Set when play passes level 55 and the final dialog opens.
     */
    public static boolean gameCompleted = false;
    /**
     * Four key codes that must be pressed in order, with cheatIndex counting the matches. In state
     * 7 the alternative list differs only in its last code, and which of the two last codes was
     * pressed picks the outcome.
     */
    public static int[] cheatCode = {0x2A, 0x23, 0x31, 0x33};
    public static int[] cheatCodeAlt = {0x2A, 0x23, 0x31, 0x37};
    /**
     * Progress through the key sequence, shared by states 1, 7, 10 and 11. A key that does not
     * match leaves it unchanged rather than resetting it. State 3 resets it to 0 for each new
     * stage.
     */
    public static int cheatIndex = 0;
    /**
     * Two digits typed on the menu after the key sequence, built as tens then units.
     */
    public static int typedLevel = 0;
    /**
     * Zero-based start level for the next new game. It stays 0 unless the typed digits set it.
     */
    public static int newGameLevel = 0;
    /**
     * In gameState 4, counts the frames before lockCells removes pairs. It also picks the
     * explosion frame drawn over pairs being cleared, 35 + clearStep, so the spark animates while
     * the count runs.
     */
    public static int clearStep = 0;
    /**
     * Twenty leaves, one per column of this table. Row 0 is the active flag, row 1 x, row 2 y and
     * row 3 the frame 0 to 18. The frame also picks the motion step in updateLeaves.
     */
    public static int[][] leafState = new int[4][20];
    /**
     * Only row 0 is used: left edge, right edge and speed of a moving wind band. Leaves and the
     * hopper inside the band are pushed right by the speed. Once the left edge passes 176, the
     * band restarts left of x 0 with a new speed of 1 to 5.
     */
    public static int[][] windBand = {{0,5,1},{0,0,0},{0,0,0},{0,0,0}};
    /**
     * Flock timer. updateScenery sets it to 140 to start a flock, and run lowers it by one per
     * frame until it rests at -40, where drawFlock hides the flock.
     */
    public static int flockPosition = -40;
    /**
     * Chooses how flockPosition maps to x. False uses 140 - flockPosition and true uses
     * flockPosition directly, and the bird-to-bird offsets in drawFlock flip sign with it.
     */
    public static boolean flockReversed = false;
    /**
     * Critter stage: -1 before the first appearance, then 0, 1 and 2 as updateScenery moves it on.
     * updateCritter draws the sprite that matches the stage.
     */
    public static int flyerPhase = -1;
    /**
     * True while a critter sequence runs. updateScenery starts a new one, with a 1-in-1000 chance
     * per frame, only while this is false.
     */
    public static boolean flyerActive = false;
    /**
     * Stage-0 direction flag: false while flyerFrame counts up to 3, and true while it counts back
     * down to 0.
     */
    public static boolean flyerRising = false;
    public static int foxyState = 0;
    /**
     * Position of the stage-2 hopper. updateScenery ends the sequence once it leaves the screen
     * bounds, and the wind band can push it.
     */
    public static int flyerX = 0;
    public static int flyerY = 0;
    /**
     * Height in pixels of the reveal clip in gameState 16. It grows toward STEP_SIZE, then goes
     * back to 0 for the next cycle of the shuffle.
     */
    public static int shuffleProgress = 0;
    /**
     * Growth rate of that reveal. Each call after the first adds shuffleStep / 2, the value drops
     * by one per cycle from 8, and the shuffle ends when it reaches 1.
     */
    public static int shuffleStep = 8;
    /**
     * Next colour for each pair during the shuffle, indexed like cellColor.
     */
    public static int[] shuffleColors = new int[320];
    /**
     * Next colour per field cell during the shuffle, indexed [column][row] like fieldCells and
     * written for both columns of each pair.
     */
    public static int[][] shuffleGrid = new int[GameConstants.GRID_COLUMNS][GameConstants.GRID_ROWS];
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run skips whole frames and
     * paint draws nothing.
     */
    public static boolean hidden;
    /**
     * Capture-game board, indexed [row][col]. loadBoard fills it with signed bytes. -4 is drawn
     * with cellImage and skipped by moveCursor, 3 and -3 are the two sides' pieces, and other
     * values mark selections, move targets and flips in progress.
     */
    public static int[][] board = new int[9][9];
    /**
     * Set when the capture game is started from the menu. loadBoard then shows help screen 19
     * once, if help dialogs are on, and clears it.
     */
    public static boolean boardDirty = true;
    /**
     * Set when the catch game starts. startIntro runs its setup, and optionally help screen 18,
     * only while it is set, then clears it.
     */
    public static boolean firstRun = true;
    public static int moveCount = 0;
    /**
     * Switches the -3 side of the capture game from the built-in mover to key input through
     * handlePlayer2Input. It also changes which side applyCellAction acts on for several actions.
     */
    public static boolean twoPlayers = false;
    /**
     * Cursor cell of the capture game. moveCursor changes it, and paint draws the selection marker
     * and the outline there.
     */
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    /**
     * Last cell the 3 side moved to; loadBoard also sets it to where that side's piece starts. The
     * cursor returns here when that side's turn comes round.
     */
    public static int player1Col = 0;
    public static int player1Row = 0;
    /**
     * The same for the -3 side, used when its turn comes round.
     */
    public static int player2Col = 0;
    public static int player2Row = 0;
    /**
     * True after the 3 side's turn, since gameState 1 sets it on each pass, and false after the -3
     * side has moved. evaluateTurn uses it to pick whose turn follows. applyCellAction uses it
     * with twoPlayers to pick which side's pieces it changes.
     */
    public static boolean confirmPending = false;
    public static int dropTimer = 0;
    /**
     * Set by evaluateTurn when applyCellAction(5) reports 1. The -3 side's moves then go through
     * findBestCell without the normal timed animation.
     */
    public static boolean opponentStuck = false;
    /**
     * Set when applyCellAction(5) reports 2. The 3 side's turn is then played by findBestCell(3)
     * instead of keys, and the cursor selection and outline are hidden.
     */
    public static boolean playerStuck = false;
    /**
     * When set, the -3 side's shortcut move skips its 200 ms and 100 ms sleeps. It is set together
     * with opponentStuck and cleared on the 3 side's key turn.
     */
    public static boolean fastMode;
    /**
     * Piece counts written by applyCellAction(4): ownCount is the number of -3 cells and
     * enemyCount the number of 3 cells. paint shows both and picks the mascot frame from them.
     */
    public static int enemyCount = 0;
    public static int ownCount = 0;
    /**
     * Source and target cells chosen by findBestCell. They stay -1 until a search has run.
     */
    public static int fromCol = -1;
    public static int fromRow = -1;
    public static int toCol = -1;
    public static int toRow = -1;
    public static boolean firstDraw = true;
    /**
     * Set while a flip waits for its second pass in updateFlip, which then finishes or undoes it.
     */
    public static boolean roundOver = false;
    /**
     * Flip animation clock, reset to 16. gameState 7 subtracts 2 per frame, and paint shows
     * tileHeight - flipTimer pixels of a flipping or new piece, so the piece grows back to full
     * height as the clock runs down.
     */
    public static int flipTimer = 16;
    /**
     * Tile drawn at board cells holding -4.
     */
    public static Image cellImage;
    /**
     * Marker for far move targets (board value 1).
     */
    public static Image distantImage;
    /**
     * Selection marker drawn under the cursor cell and over targets the cursor rests on.
     */
    public static Image selectedImage;
    /**
     * Marker for near move targets (board value -1).
     */
    public static Image nearImage;
    public static Image infoBgImage;
    /**
     * Eight-step cycle of the streamer shown for actionState 5. paint counts it down and sets it
     * back to 8 once it reaches 0.
     */
    public static int hitBlinkTimer = 8;
    /**
     * Frame counter for the capture game's timed steps. The built-in mover acts at 0, 15 and 25,
     * and the end screens return to the menu once it passes 40.
     */
    public static int moveTimer = 0;
    /**
     * Wave 4 of the catch game ends only when a column line, a row line and a diagonal line have
     * each been scored during that wave. All three flags are cleared when the catch game starts.
     */
    public static boolean bonusRowMade = false;
    public static boolean bonusColumnMade = false;
    public static boolean bonusDiagonalMade = false;
    /**
     * Lifetime of the "+points" text. It is set to 10 when a line scores and counted down every
     * other frame while it is drawn.
     */
    public static int pointsPopupTimer = 0;
    /**
     * Total points of the lines scored while the current popup shows. It is cleared once the popup
     * has run out.
     */
    public static int linePointsSum = 0;
    public static int pointsPopupCol = 0;
    public static int pointsPopupRow = 0;
    /**
     * Parallel arrays for catch-game items, of which only the first count entries are live.
     * itemState 0 falls, 1 is sent back to dropStartY, 2 sits in the stack on the shovel, 3 is a
     * miss dropping fast, and 4 is removed at the next update at the cost of a life.
     */
    public static int[] itemX = new int[GameConstants.ITEM_COUNT];
    public static int[] itemY = new int[GameConstants.ITEM_COUNT];
    /**
     * Animation column in the brick strip, cycling 0 to 5. Stacked items are pinned to 5.
     */
    public static int[] itemFrame = new int[GameConstants.ITEM_COUNT];
    /**
     * Brick picture 0 to 5, or 6 for the special tile that turns random when it is placed.
     */
    public static int[] itemTile = new int[GameConstants.ITEM_COUNT];
    /**
     * 1 is a brick and 2 a bonus box, which matches any tile once on the board. Other values are
     * not drawn.
     */
    public static int[] itemKind = new int[GameConstants.ITEM_COUNT];
    public static int[] itemState = new int[GameConstants.ITEM_COUNT];
    /**
     * Pixels moved every FALL_DELAY frames: 2 while falling, 10 after a miss and 0 in the stack.
     */
    public static int[] itemFallStep = new int[GameConstants.ITEM_COUNT];
    /**
     * Number of live catch-game items.
     */
    public static int count = 0;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int boardWidth;
    /**
     * Brick picture of each catch-board cell, indexed [row][col], with row 0 at the bottom of the
     * board.
     */
    public static int[][] tileTypes = new int[GameConstants.BOARD_HEIGHT][GameConstants.BOARD_WIDTH];
    /**
     * Content of each catch-board cell, [row][col]: 0 empty, 1 brick, 2 bonus box.
     */
    public static int[][] cellBase = new int[GameConstants.BOARD_HEIGHT][GameConstants.BOARD_WIDTH];
    /**
     * Phase of each cell: 5 settled, 6 popping, 7 collapsing this update, 4 after a collapse, -1
     * after a reset.
     */
    public static int[][] cellState = new int[GameConstants.BOARD_HEIGHT][GameConstants.BOARD_WIDTH];
    public static Image shovelImage;
    public static Image[] brickImages = new Image[7];
    public static Image pollyBgImage;
    public static Image pollyFontImage;
    public static Image dustImage;
    /**
     * Shovel x. A drag moves it in steps, and refreshRows turns it into cursorColumn.
     */
    public static int cursorX = GameConstants.SHOVEL_BASE_X + 30;
    /**
     * Shovel y. It grows by STACK_STEP for each caught item and shrinks by QUEUE_STEP for each
     * item placed or sent back.
     */
    public static int baseY = GameConstants.SHOVEL_BASE_Y + 40;
    public static boolean isDigging = false;
    public static boolean isThrowing = false;
    public static int pickedIndex = -1;
    public static int pickedX = 0;
    public static int pickedY = 0;
    public static int counterValue = GameConstants.COUNTER_START;
    /**
     * Catch-game score. resetGame keeps it and copies it into levelStartScore, which losing the
     * last life sets it back to.
     */
    public static int score = 0;
    public static int levelScore = 0;
    public static int catchScore = 0;
    /**
     * Points of the last scored line, shown in the popup text.
     */
    public static int linePoints = 0;
    /**
     * Mascot frame in the catch game, 0 to 4. It is mostly the stack size minus one, 1 after some
     * line types and 4 after a miss.
     */
    public static int chickenFrame = 0;
    /**
     * Line credits earned toward the goal of waves 1 to 4, each line adding its length minus two.
     */
    public static int brickCount = 0;
    public static int lineCount = 0;
    public static int lives = 5;
    public static int timeLeft = 30;
    public static int timeTick = 0;
    public static boolean isTimeUp = false;
    public static int tickCount = 0;
    public static int tickDelay = 0;
    public static int wobble = 0;
    /**
     * Pop animation age of each catch-board cell: 1 to 6 while popping, then back to 0 when the
     * cell collapses.
     */
    public static int[][] popAge = new int[GameConstants.BOARD_WIDTH][GameConstants.BOARD_HEIGHT];
    public static int dustFrame = 0;
    public static int dustX;
    public static int dustY;
    public static int cloudX;
    public static int cloud2X;
    public static int cloudY;
    public static boolean isCloudMoving = false;
    public static boolean isStarVisible = false;
    public static boolean isRaining = false;
    /**
     * Frames between spawns in each wave, indexed by waveNumber - 1. A bonus box is due once every
     * eight of these intervals.
     */
    public static int[] spawnIntervals = {40,35,35,35,30};
    public static Image starImage;
    /**
     * Speed multipliers indexed by configBytes[2]. resetLevelState turns multiplier × dropSpeed /
     * 4 into 8.8 fixed point, so 512 gives half a pixel per unit of dropSpeed. Example: dropSpeed
     * 6 at 585 gives 877, which is 3 whole pixels and 109/256.
     */
    public static short[] speedScale = {585,512,683};
    /**
     * One-time hints while help dialogs are on: the first foxy event at level 4 and the first
     * baseball at level 3 each open a dialog once.
     */
    public static boolean foxyHintPending = true;
    public static boolean baseballHintPending = true;
    /**
     * Set in checkEndCondition when the level-3 hint is due. nextPieces then shows screen 16 on
     * the next spawn and clears it.
     */
    public static boolean baseballHintDue = false;
    /**
     * Asks paint to draw the game beneath dialog screen 14 once. paint clears it after the dialog
     * frame has been drawn.
     */
    public static boolean fullRedraw;
    /**
     * Pieces to wait before another baseball may appear. It is set to 4 after one and counted down
     * per spawned piece.
     */
    public static int baseballCooldown;
    public static int starY;
    /**
     * Screen drawn beneath dialog screen 14 while fullRedraw is set.
     */
    public static int dialogReturnState;
    /**
     * Colour of the actionState 0 acorn item, 0-based. It cycles through colorCount colours for
     * each row it falls unless the drop key is held.
     */
    public static int acornColor;
    public static int emotionX;
    public static int emotionY;
    public static int emotionFrame;
    public static int emotionTimer;
    /**
     * Mood shown by the puzzle mascot, 0 to 4, found from how many pairs are on the field compared
     * with moodThresholds.
     */
    public static int moodLevel = 0;
    /**
     * Previous mood, or previous mascot frame in the catch game. A change starts the 25-frame
     * highlight in states 7 and 11.
     */
    public static int expectedState = 0;
    /**
     * Frames left of the puzzle mood highlight.
     */
    public static int moodChangeTimer = 0;
    public static int bonusMaxTimer = 0;
    /**
     * Frames left of the catch-game mascot badge.
     */
    public static int moodIconTimer;
    /**
     * State to return to from the pause menu. updateScenery also sets it to 7 on each puzzle
     * frame, which run checks before it counts stage time.
     */
    public static int resumeState = -1;
    public static long startTime;
    /**
     * Play time of the current stage in ms, reset by state 3. Bonus rounds end on it, and
     * paintTimer counts down from it.
     */
    public static long stageTime;
    /**
     * Play time of the whole game in ms, reset on a new game. bestTime or altBestTime keeps its
     * highest value.
     */
    public static long totalTime;
    /**
     * Resume data loaded from the record: mode (1 for alt), last finished level, score and lives.
     * Menu choice 2 copies them into the game.
     */
    public static int savedMode = -1;
    public static int savedLevel = 0;
    public static int savedScore = 0;
    public static int savedLives = 0;
    /**
     * Stats kept in the record; frozenStart and baseballStart are only loaded and saved here.
     */
    public static long frozenStart = 0L;
    /**
     * Longest single game in ms and total play time in ms, for normal mode. The alt fields hold
     * the same for alt mode.
     */
    public static long bestTime = 0L;
    public static long elapsedTime = 0L;
    /**
     * Highest level reached and pieces spawned, in normal mode.
     */
    public static int bestLevel = 0;
    public static int piecesPlayed = 0;
    public static long baseballStart = 0L;
    public static long altBestTime = 0L;
    public static long altElapsedTime = 0L;
    public static int altBestLevel = 0;
    public static int altPiecesPlayed = 0;
    /**
     * Fifteen entries in three groups of five, each kept in ascending order: 0 to 4 for normal
     * mode, 5 to 9 for alt mode and 10 to 14 for the catch game.
     */
    public static String[] highScoreNames = new String[GameConstants.HIGH_SCORE_COUNT];
    public static int[] highScores = new int[GameConstants.HIGH_SCORE_COUNT];
    /**
     * Frames since the last letter key. After 20 the name cursor moves on by itself.
     */
    public int idleTicks;
    public int menuOffset;
    /**
     * Key code of the previous letter press. Pressing a different key starts a new letter.
     */
    public static int lastLetterKey = -1;
    /**
     * Which letter of the current key the next press shows.
     */
    public static int letterIndex = 0;
    /**
     * Name being typed; '.' marks an unused position.
     */
    public static char[] nameChars = new char[GameConstants.NAME_LENGTH];
    /**
     * Index of the name position being edited.
     */
    public static int textLength = 0;
    /**
     * Letter counts for keys 2 to 9, summed to find the first letter of each key.
     */
    public int[] lettersPerKey;
    /**
     * Position just past the entry the new name replaces: the new score goes into
     * highScores[scoreRank - 1].
     */
    public static int scoreRank;
    /**
     * Level speed from gameData row 1, or 6 in a bonus round.
     */
    public static int dropSpeed;
    /**
     * Fall speed per tick as whole pixels and 1/256 pixels, which fallOffset and fallFraction
     * accumulate.
     */
    public static int fallSpeedWhole;
    public static int fallSpeedFraction;
    public static int fallOffset;
    public static int fallFraction;
    /**
     * Bonus progress counter stored in the record. Each won bonus raises it while the
     * screen-manager item condition holds, and typed level 00 sets it to 4.
     */
    public static int finishCode = 0;
    public static boolean isPostVisible;
    /**
     * Set to 5 by setupStage and lowered by one each time gameState 14 finishes clearing a stage.
     */
    public static int livesLeft = 5;
    public static int postTimer;
    /**
     * True during a bonus stage, which state 3 starts after every fifth level.
     */
    public static boolean bonusRound;
    /**
     * Bonus kind 0 to 2, drawn at random: 0 clears 50 pairs, 1 hits the baseball rows, and 2
     * clears groups of targetColor.
     */
    public static int bonusType = 0;
    /**
     * Colour 1 to 5 whose groups count in bonus kind 2.
     */
    public static int targetColor = 0;
    /**
     * Baseballs touching a matched group, up to 12, gathered by collectGroup and cleared by
     * settleCells.
     */
    public static int baseballCount;
    /**
     * Baseballs cleared in the last settle. In bonus kind 1, lockCells counts only that many
     * removals toward blocksLeft.
     */
    public static int baseballsHit;
    public static int[] baseballCols = new int[12];
    public static int[] baseballRows = new int[12];
    /**
     * True while the foxy event is drawn over the field.
     */
    public static boolean specialActive;
    /**
     * Set during the level intro so paint shows the level text.
     */
    public static boolean levelIntroShown;
    /**
     * Localized strings from the help file, addressed by fixed indexes throughout paint.
     */
    public static String[] helpLines;
    /**
     * Settings stored first in the record: [1] is added to 18 to pick the music track, [2] indexes
     * speedScale, and [3] equal to 0 turns on the help dialogs.
     */
    public static byte[] configBytes = {0, 0, 0, 0};
    /**
     * Menu and dialog handler. loadResources creates it, and states 1, 2, 14 and 15 drive it.
     */
    public static ScreenManager screenManager;
    /**
     * Whether a resumable game is stored in the record.
     */
    public static boolean hasSave = false;
    /**
     * Top-level screen: 0 loading, 1 menu, 2 pause, 3 stage setup, 4 level intro, 5 and 6 the two
     * bonus-result screens, 7 puzzle, 10 capture game, 11 catch game, 12 score check, 13 name
     * entry, 14 dialog, 15 back screen. Reaching 16 ends run.
     */
    public static int screenState;
    public static Image explosionImage;
    public static Image streamerImage;
    public static Image highScoreImage;
    public static Image logoImage;
    public static Image splashImage;
    public static Image cloud1Image;
    public static Image cloud2Image;
    public static Image bonusesImage;
    public static Image frozenImage;
    public static Image baseballImage;
    public static Image foxyPfImage;
    public static Image foxyImage;
    public static Image pawImage;
    public static Image postImage;
    public static Image bcImage;
    public static Image emotionImage;
    public static Image emotion1Image;
    public static int[] moodThresholds = {0, 10, 20, 30, 40};
    /**
     * Graphics of the latest paint, used by drawNumber and drawPollyNumber.
     */
    public static Graphics screenGraphics;
    /**
     * Column and row of the falling special item or the foxy event. During a piece's fall
     * anchorRow is counted in half rows; in states 12 and 13 it is counted in whole rows.
     */
    public static int anchorCol;
    public static int anchorRow;
    /**
     * Current recursion depth of sortCellsByRow.
     */
    public static int sortDepth;
    /**
     * Current puzzle level, 1 to 55 in play. Bonus rounds keep the level that came before them.
     */
    public static int currentLevel;
    public static Random random = new Random();
    public long lastFrameTime;

    /**
     * Counts run passes. Many states reset it to 0 and time themselves by it, and paint uses its
     * low bits for animation.
     */
    public static int     frameCounter   = 0;
    /**
     * The same columns-by-rows indexing as shuffleGrid, with two values per cell.
     */
    public static int[][][] fieldCells      = new int[GameConstants.GRID_COLUMNS][GameConstants.GRID_ROWS][2]; // [column][row][0] = 15 marks a border cell
    /**
     * Per-pair arrays of the puzzle field, with room for 320 pairs: left column, row, colour and
     * last move. Entries from firstFalling on belong to the falling piece, whose rows are kept in
     * half rows.
     */
    public static int[]   cellCols       = new int[320];
    public static int[]   cellRows   = new int[320];
    /**
     * Colour 1 to 6, 7 for frozen, 13 for a baseball, or -1 for a pair being cleared.
     */
    public static int[]   cellColor = new int[320];
    /**
     * Move planned by placeCell: 0 none, 1 down-left, 2 down-right, 3 left, 4 right, 5 down.
     */
    public static int[]   cellMove = new int[320];
    /**
     * Posts of the current layout, copied from blockerPatterns by resetLevelState.
     */
    public static int[]   blockerCols = new int[16];
    public static int[]   blockerRows = new int[16];
    /**
     * Number of posts for each blockerLayout 0 to 11; layout n uses blockerPatterns[n - 1].
     */
    public static int[]   blockerCounts = {0,1,2,1,3,2,3,2,3,1,4,5};

    // Coordinate pairs per pattern; replaced in loadResources()
    public static int[][][] blockerPatterns = {
        {{9,6}},{{7,6},{11,6}},{{9,6}},{{9,4},{7,6},{11,6}},
        {{8,5},{10,7}},{{7,4},{11,4},{9,6}},{{7,6},{11,6}},
        {{5,6},{9,6},{13,6}},{{9,6}},{{7,4},{11,6},{5,6},{13,6}},
        {{5,4},{13,4},{9,6},{5,8},{13,8}}
    };

    public static Image levelImage;
    public static Image toAdvanceImage;
    public static Image scoreImage;
    public static Image digitsImage;
    /**
     * Number of live entries in the per-pair arrays.
     */
    public static int cellCount;
    /**
     * Index of the first entry of the falling piece. It equals cellCount when nothing is falling.
     */
    public static int firstFalling;
    /**
     * Post layout of the stage, 0 for none, set by configureLevel or setupStage.
     */
    public static int blockerLayout;
    /**
     * Kind of the dropped special item, 0 to 5: 0 to 2 come from startComboDrop and 3 to 5 from
     * startFoxyDrop. applySpecialEffect acts on it when the item lands.
     */
    public static int actionState;

    // ---------- Key state ----------
    public static boolean actionPending = false;  // a key is held down
    /**
     * Last pressed key, already mapped by mapKeyCode and handleKeyPress. It keeps its value after
     * the key is released.
     */
    public static int keyCode;
    /**
     * Sub-state of the current screen. States 7, 10 and 11 each give its values their own meaning.
     */
    public static int gameState;
    /**
     * Strip of acorn tiles with six colours per frame row, so cell frame * 6 + colour - 1 picks
     * one.
     */
    public static Image imgAcorns;
    public static Image backgroundImage;
    public static boolean isLoading;
    /**
     * Nonzero while settling pairs still moved on the last pass of gameState 2.
     */
    public int moving;

    // ---------- Bee state ----------
    public static int[][] dirOffsets = {{-1,-1},{1,-1},{-2,0},{2,0},{-1,1},{1,1}};
    /**
     * First three cells of the last group found. Groups of three or fewer fit completely, so
     * markMatches can flag every cell of a small group.
     */
    public static int[][] groupCells = new int[3][2];
    public static int beeX;
    public static int beeY;
    public static int beeDx;
    public static int beeDy;
    /**
     * Pairs still to clear before the stage ends. lockCells and markMatches lower it.
     */
    public static int blocksLeft;
    /**
     * Pairs to clear per stage, from gameData row 0 or from the bonus setup.
     */
    public static int pieceQuota;
    /**
     * Number of colours and shapes in play. A new piece takes nextRandom of each.
     */
    public static int colorCount;
    public static int shapeCount;
    /**
     * Puzzle score shown in the HUD and stored as savedScore.
     */
    public static int gameScore;
    /**
     * Offsets of each unit of the falling piece from its anchor, copied from pieceShapes and
     * turned by the rotate key. There are up to six units.
     */
    public static int[][] moveDeltas = new int[6][2];
    /**
     * Shape index of the next piece shown in the preview; -1 before the first stage.
     */
    public static int activeGroup = -1;
    /**
     * Number of units in that shape.
     */
    public static int activeUnitCount;
    /**
     * Colour 1 to colorCount of each preview unit.
     */
    public static int[] nextColors = new int[10];
    /**
     * Unit offsets per shape as (column, half-row) pairs; each unit is a pair two field columns
     * wide.
     */
    public static int[][][] pieceShapes = {
        {{-1,0},{1,0}},
        {{0,-1},{-1,1},{1,1}},
        {{-1,-1},{1,-1},{-1,1},{1,1}},
        {{0,-2},{0,0},{0,2}},
        {{0,-2},{-1,0},{1,0},{0,2}},
        {{-2,-1},{0,-1},{2,-1},{-2,1},{0,1},{2,1}}
    };
    /**
     * Has seven entries while patternSizes has six, so an index of 6 is valid only here.
     */
    public static int[] shapeStartRows        = {0,1,1,2,2,1,1};
    /**
     * Units per shape, matching the row lengths of pieceShapes: 2, 3, 4, 3, 4 and 6.
     */
    public static int[] patternSizes        = {2,3,4,3,4,6};

    /**
     * Bitmap text writer built from /screentype. drawX and drawY set where its next string goes.
     */
    public static ScreenTypes screenTypes;
    /**
     * Bold proportional fonts, in medium and small sizes, for headings and popups.
     */
    public static Font fontLarge;
    public static Font fontSmall;

    /**
     * Scenery sprites: the birds, the leaves, the hopper and its two earlier stages.
     */
    public Sprite flockSprite, leafSprite, hopperSprite, trackSprite, chrysalisSprite;
    /**
     * Mascot sprite shared by all three games. Each screen sets its frame and position before
     * drawing it.
     */
    public static Sprite cursor;
    public boolean isStarted = false;

    /**
     * Loads only the logo before starting the thread, and ignores a failure so the screen can
     * still be built. The letter counts and state 0 are set before the thread starts so that run()
     * sees them.
     */
    public AvalancheScreen(AcornAvalanche avalanche) {
        idleTicks = 0;
        // Holds the number of letters on each key from 2 to 9. Keys 7 and 9 have four letters.
        lettersPerKey = new int[]{3, 3, 3, 3, 3, 4, 3, 4};
        // A missing logo only leaves logoImage null, which paintLoading checks for before drawing.
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (Exception exception) {
        }
        screenState = 0;
        // run() begins in screenState 0, whose first frame calls loadResources, so nothing else
        // needs the resources yet.
        new Thread(this).start();
    }

    /**
     * Loads everything the screens need, raising loadProgress and repainting between groups so the
     * loading bar moves. Settings load first, because the help file depends on the saved language.
     * A failed image or stream skips the rest of the try block, but the field walls and
     * screenManager below are still set up.
     */
    public final void loadResources() {
        // Rebuilds the post patterns. Each row here is four more than in the field initializer;
        // for example, pattern 0 moves from (9, 6) to (9, 10). Every column given is used with the
        // next column too, since a post fills a pair.
        blockerPatterns = new int[11][5][2];
        blockerPatterns[0][0][0] = 9;
        blockerPatterns[0][0][1] = 10;
        blockerPatterns[1][0][0] = 7;
        blockerPatterns[1][0][1] = 10;
        blockerPatterns[1][1][0] = 11;
        blockerPatterns[1][1][1] = 10;
        blockerPatterns[2][0][0] = 9;
        blockerPatterns[2][0][1] = 10;
        blockerPatterns[3][0][0] = 9;
        blockerPatterns[3][0][1] = 8;
        blockerPatterns[3][1][0] = 7;
        blockerPatterns[3][1][1] = 10;
        blockerPatterns[3][2][0] = 11;
        blockerPatterns[3][2][1] = 10;
        blockerPatterns[4][0][0] = 8;
        blockerPatterns[4][0][1] = 9;
        blockerPatterns[4][1][0] = 10;
        blockerPatterns[4][1][1] = 11;
        blockerPatterns[5][0][0] = 7;
        blockerPatterns[5][0][1] = 8;
        blockerPatterns[5][1][0] = 11;
        blockerPatterns[5][1][1] = 8;
        blockerPatterns[5][2][0] = 9;
        blockerPatterns[5][2][1] = 10;
        blockerPatterns[6][0][0] = 7;
        blockerPatterns[6][0][1] = 10;
        blockerPatterns[6][1][0] = 11;
        blockerPatterns[6][1][1] = 10;
        blockerPatterns[7][0][0] = 5;
        blockerPatterns[7][0][1] = 10;
        blockerPatterns[7][1][0] = 9;
        blockerPatterns[7][1][1] = 10;
        blockerPatterns[7][2][0] = 13;
        blockerPatterns[7][2][1] = 10;
        blockerPatterns[8][0][0] = 9;
        blockerPatterns[8][0][1] = 10;
        blockerPatterns[9][0][0] = 7;
        blockerPatterns[9][0][1] = 8;
        blockerPatterns[9][1][0] = 11;
        blockerPatterns[9][1][1] = 10;
        blockerPatterns[9][2][0] = 5;
        blockerPatterns[9][2][1] = 10;
        blockerPatterns[9][3][0] = 13;
        blockerPatterns[9][3][1] = 10;
        blockerPatterns[10][0][0] = 5;
        blockerPatterns[10][0][1] = 8;
        blockerPatterns[10][1][0] = 13;
        blockerPatterns[10][1][1] = 8;
        blockerPatterns[10][2][0] = 9;
        blockerPatterns[10][2][1] = 10;
        blockerPatterns[10][3][0] = 5;
        blockerPatterns[10][3][1] = 12;
        blockerPatterns[10][4][0] = 13;
        blockerPatterns[10][4][1] = 12;
        // Created before any track is requested; the instance itself is not kept here.
        new SoundPlayer();
        loadProgress = 10;
        repaint();

        for (int i = 0; i < GameConstants.NAME_LENGTH; i++) {
            nameChars[i] = '.';
        }
        for (int i = 0; i < 20; i++) {
            leafState[0][i] = 0;
        }
        fontLarge = Font.getFont(64, 1, 0);
        fontSmall = Font.getFont(64, 1, 8);
        screenTypes = new ScreenTypes("/screentype");
        persistState(true);
        try {
            explosionImage = Image.createImage("/expl.png");
            // The catch game's two-frame cursor. A failure here throws into the catch and
            // skips all later loads.
            cursorImage = Image.createImage("/coin.png");
            infoBgImage = Image.createImage("/I_bg.png");
            cellImage = Image.createImage("/cell.png");
            loadProgress = 15;
            repaint();

            distantImage = Image.createImage("/distant.png");

            selectedImage = Image.createImage("/selected.png");

            nearImage = Image.createImage("/near.png");
            highScoreImage = Image.createImage("/high_score.png");
            streamerImage = Image.createImage("/streamer.png");

            imgAcorns = Image.createImage("/acorns.png");
            backgroundImage = Image.createImage("/bg.png");
            loadProgress = 20;
            repaint();

            levelImage = Image.createImage("/level.png");
            scoreImage = Image.createImage("/score.png");
            toAdvanceImage = Image.createImage("/to_advance.png");
            digitsImage = Image.createImage("/digits.png");

            cloud1Image = Image.createImage("/cloud1.png");
            cloud2Image = Image.createImage("/cloud2.png");
            bonusesImage = Image.createImage("/bonuses.png");
            loadProgress = 30;
            repaint();

            frozenImage = Image.createImage("/frozen.png");
            baseballImage = Image.createImage("/baseball.png");
            foxyPfImage = Image.createImage("/foxy_pf.png");
            foxyImage = Image.createImage("/foxy.png");

            pawImage = Image.createImage("/paw.png");

            postImage = Image.createImage("/post.png");
            bcImage = Image.createImage("/bc.png");
            loadProgress = 40;
            repaint();

            emotionImage = Image.createImage("/emotion.png");

            emotion1Image = Image.createImage("/emotion1.png");
            starImage = Image.createImage("/star.png");

            brickImages[0] = Image.createImage("/brick1.png");
            brickImages[1] = Image.createImage("/brick2.png");
            loadProgress = 50;
            repaint();

            brickImages[2] = Image.createImage("/brick3.png");
            brickImages[3] = Image.createImage("/brick4.png");
            brickImages[4] = Image.createImage("/brick5.png");
            brickImages[5] = Image.createImage("/brick6.png");
            loadProgress = 60;
            repaint();

            brickImages[6] = Image.createImage("/brick7.png");
            shovelImage = Image.createImage("/shovel.png");

            pollyBgImage = Image.createImage("/bgPolly.png");
            pollyFontImage = Image.createImage("/fontPolly.png");
            dustImage = Image.createImage("/dust.png");
            loadProgress = 70;
            repaint();

            String hFile = "/hlp";
            // Picks the help file by language. Languages 1, 2 and 4 also swap in a different level
            // image. Languages 0 and 3 keep the image loaded above, and any other language value falls
            // back to "/hlp".
            switch (language) {
            case 0:
                hFile = "/hlp";
                break;

            case 1:
                hFile = "/hlp_fr";
                levelImage = null;
                levelImage = Image.createImage("/level_n.png");
                break;

            case 2:
                hFile = "/hlp_it";
                levelImage = null;
                levelImage = Image.createImage("/level_l.png");
                break;

            case 3:
                hFile = "/hlp_gr";
                break;

            case 4:
                hFile = "/hlp_sp";
                levelImage = null;
                levelImage = Image.createImage("/level_n.png");
                break;
            }
            // getResourceAsStream returns null for a missing resource, and the read below then
            // throws. That exception is swallowed by the catch, which leaves helpLines unset.
            InputStream uHelp = getClass().getResourceAsStream(hFile);
            int cntHelp = (uHelp.read() & 255);
            // The array is sized once, here. loadHelpText reuses it, so a help file for another
            // language with more entries than this one overflows it.
            helpLines = new String[cntHelp];
            DataInputStream dataInputstream = new DataInputStream(uHelp);
            loadProgress = 80;
            repaint();

            //get help
            for (int j = 0; j < cntHelp; j++) {
                helpLines[j] = dataInputstream.readUTF();
                System.out.println("i: " + j + ", " + helpLines[j]);
            }
            uHelp.close();

            //load game data
            DataInputStream gameDataStream = new DataInputStream(getClass().getResourceAsStream("/gamedata.bin"));
            // Each read fills one whole 55-byte row.
            gameDataStream.readFully(gameData[0]);
            gameDataStream.readFully(gameData[1]);
            gameDataStream.close();
            loadProgress = 90;
            repaint();

            flockSprite = new Sprite("bird");
            leafSprite = new Sprite("leaf");
            hopperSprite = new Sprite("batterfly");
            trackSprite = new Sprite("track");
            chrysalisSprite = new Sprite("chrysalis");
            cursor = new Sprite("chicken");
            // cursor is static, so each new screen replaces the shared instance and resets
            // its position.
            cursor.x = GameConstants.CHICKEN_X;
            cursor.y = GameConstants.CHICKEN_Y + 15;
            System.gc();
            loadProgress = 100;
            repaint();
        }

        catch (Exception exception) {
        }
        for (int column = GameConstants.GRID_COLUMNS; --column >= 0;) {
            fieldCells[column][GameConstants.GRID_ROWS - 1][0] = 15;
        }

        for (int row = GameConstants.GRID_ROWS; --row >= 0;) {
            fieldCells[0][row][0] = 15;

            fieldCells[1][row][0] = 15;

            fieldCells[GameConstants.GRID_COLUMNS - 2][row][0] = 15;

            fieldCells[GameConstants.GRID_COLUMNS - 1][row][0] = 15;
        }

        screenManager = new ScreenManager();
    }

    /**
     * Reloads the help strings and the level image for the current language into the existing
     * helpLines array. It assumes loadResources has already allocated that array with enough
     * entries. Unlike loadResources, every case here reloads the level image, so a switch back to
     * language 0 or 3 restores "/level.png".
     */
    public final void loadHelpText() {
        try {
            String hFile = "/hlp";
            switch (language) {
            case 0:
                hFile = "/hlp";
                levelImage = null;
                levelImage = Image.createImage("/level.png");
                break;

            case 1:
                hFile = "/hlp_fr";
                levelImage = null;
                levelImage = Image.createImage("/level_n.png");
                break;

            case 2:
                hFile = "/hlp_it";
                levelImage = null;
                levelImage = Image.createImage("/level_l.png");
                break;

            case 3:
                hFile = "/hlp_gr";
                levelImage = null;
                levelImage = Image.createImage("/level.png");
                break;

            case 4:
                hFile = "/hlp_sp";
                levelImage = null;
                levelImage = Image.createImage("/level_n.png");
                break;
            }
            InputStream uHelp = getClass().getResourceAsStream(hFile);
            int cntHelp = (uHelp.read() & 255);
            DataInputStream dataInputstream = new DataInputStream(uHelp);
            // Writes past helpLines.length throw, and the catch swallows the exception, leaving
            // the strings only partly updated.
            for (int j = 0; j < cntHelp; j++) {
                helpLines[j] = dataInputstream.readUTF();
                System.out.println("" + j + ": " + helpLines[j]);
            }
            uHelp.close();
            System.gc();
        }

        catch (Exception exception) {
        }
    }

    public final void handleKeyPress(int keyCode) {
        actionPending = true;
        AvalancheScreen.keyCode = keyCode;
        // key -10 acts as -6 in state 13 and as the '5' key elsewhere
        if (screenState == 13 && keyCode == -10) {
            AvalancheScreen.keyCode = -6;
            return;
        }

        if (keyCode == -10) {
            AvalancheScreen.keyCode = 53;
        }
    }

    /**
     * Clears the held flag only. keyCode keeps the last pressed code.
     */
    public final void handleKeyRelease(int keyCode) {
        actionPending = false;
    }

    public static int cursorOffset = 0;
    public static int blinkTimer = 0;
    public static int comboX, comboY, comboMultiplier, comboTimer, hitCountdown, hitIndex;
    public int bestRecord;
    public static boolean fireHeld;

    /**
     * Draws whatever screenState selects. Painting has side effects: it clamps cursorOffset, steps
     * several frame counters, decrements fieldCells flash counts and clears fullRedraw, so repaint count
     * changes animation speed.
     */
    public final void paint(Graphics g) {
        // Keep the scrolled board within its bounds
        if (screenState == 10) {
            if (-42 + cursorOffset + 31 > 0) {
                cursorOffset = 11;
            }
            if (-42 + cursorOffset + 31 < -24) {
                cursorOffset = -13;
            }
        }
        // While hidden, nothing is drawn and screenGraphics keeps the previous Graphics.
        if (hidden) return;
        screenGraphics = g;
        int screenType = screenState;
        // Screen 14 draws a dialog over the screen saved in dialogReturnState
        if (screenState == 14) {
            if (!fullRedraw) {
                g.setColor(6725842);
                g.fillRect(GameConstants.pauseBgX, GameConstants.pauseBgY, GameConstants.pauseBgWidth + 8 + 4, GameConstants.pauseBgHeight + 7);
                screenManager.paint(g);
                return;
            }
            screenType = dialogReturnState;
        }
        switch (screenType) {
        case 0:
                paintLoading(g);
            break;
        case 1:
        case 2:
        case 15:
                paintMenu(g);
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            {
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            g.drawImage(backgroundImage, 0, 0, 0);

            drawFlock();
            updateCritter();
            updateLeaves();

            // Draws each unit of the active piece. Every unit takes its own strip cell from
            // imgAcorns, picked by its nextColors entry shifted by 5 tile widths.
            for (int j = activeUnitCount; --j >= 0;) {
                int bX = GameConstants.pieceOriginX + pieceShapes[activeGroup][j][0] * GameConstants.colStep - 5;
                int bY = GameConstants.pieceOriginY + pieceShapes[activeGroup][j][1] * GameConstants.pieceRowStep;
                g.setClip(bX - 4, bY + 4, GameConstants.tileWidth, GameConstants.tileHeight);
                g.drawImage(imgAcorns, bX - (nextColors[j] + 5) * GameConstants.tileWidth - 4, bY + 4, 0);
            }

            paintHud(g);
            paintTimer(g);

            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            g.drawImage(highScoreImage, GameConstants.panelX, GameConstants.panelY, 17);

            drawNumber(bestRecord, GameConstants.panelX, GameConstants.panelNumberY);
            cursor.frame = moodLevel;
            cursor.draw();

            // The blocker count comes from blockerCounts[blockerLayout], and the posts are drawn from the last
            // index down. blockerCols and blockerRows must hold at least that many entries.
            int i = blockerCounts[blockerLayout];
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            while (--i >= 0) {
                g.drawImage(postImage, 1 + GameConstants.fieldX + GameConstants.colStep * (blockerCols[i] - 2) + GameConstants.shakeStepX, 1 + GameConstants.fieldY + GameConstants.tileHeight * blockerRows[i] + GameConstants.shakeStepY, 0);
            }

            if (screenState != 5 && screenState != 6) {
                if (moodChangeTimer > 0
                        && (!bonusRound || bonusType != 2)) {
                    g.setClip(GameConstants.emotionX, GameConstants.emotionY + 50, GameConstants.emotionWidth, GameConstants.emotionHeight);
                    g.drawImage(emotionImage, GameConstants.emotionX - GameConstants.emotionWidth * moodLevel, GameConstants.emotionY + 50, 0);
                    g.drawImage(emotion1Image, GameConstants.emotionIconX - 10, GameConstants.emotionIconY + 30 + 4, 0);
                }
                int hitX = -1;
                int hitY = -1;

                // Game states 9 to 13 draw the effect anchored at cell (anchorCol - 1, anchorRow -
                // 1).
                if (gameState == 9 || gameState == 10
                        || gameState == 11 || gameState == 12
                        || gameState == 13) {
                    int bX = GameConstants.colStep * (anchorCol - 1) + GameConstants.fieldX - GameConstants.effectOffsetX;
                    int bY = GameConstants.tileHeight * (anchorRow - 1) + GameConstants.fieldY;
                    if (specialActive) {

                        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                        int b = frameCounter;
                        if (gameState == 10) {
                            b = 11 - b;
                        }

                        if (b < 3) {
                            g.drawImage(foxyPfImage, bX + GameConstants.effectSmallX, GameConstants.effectSmallY, 0);
                        } else {
                            g.drawImage(foxyImage, bX + GameConstants.effectMainX, GameConstants.effectMainY, 0);
                            if (b >= 6) {
                                g.drawImage(pawImage, bX + GameConstants.effectOverlayX, GameConstants.effectOverlayY, 0);
                            }
                        }
                    }

                    if (gameState != 9 && gameState != 10
                            && gameState != 11) {
                        int specialY;
                        if (gameState == 12) {
                            // In state 12 the item falls by fallOffset. Action states 3, 4 and
                            // 5 add the offset twice, so those fall twice as fast.
                            specialY = bY + fallOffset;
                            if (actionState == 4 || actionState == 5 || actionState == 3) specialY += fallOffset;
                        } else specialY = bY + (GameConstants.shakeStepY * (frameCounter & 0x3));
                        switch (actionState) {
                            case 0:
                                bX += 2;
                                specialY += 2;
                                g.setClip(bX, specialY, GameConstants.tileWidth, GameConstants.tileHeight);
                                g.drawImage(imgAcorns, bX - GameConstants.tileWidth * acornColor, specialY, 0);
                                break;
                            case 4:
                                g.setClip(bX, specialY, GameConstants.bombWidth, GameConstants.bombHeight);
                                g.drawImage(bonusesImage, bX - 6 * GameConstants.bombWidth, specialY, 0);
                                break;
                            case 5:
                                hitX = bX + 2;
                                hitY = specialY - 3;
                                break;
                            default:
                                g.setClip(bX, specialY, GameConstants.bombWidth, GameConstants.bombHeight);
                                // Bomb frames come in pairs per actionState, alternating with
                                // frameCounter. For example, actionState 2 uses frames 2 and 3.
                                g.drawImage(bonusesImage, bX - GameConstants.bombWidth * ((((actionState - 1) << 1) + (frameCounter & 1))), specialY, 0);
                                break;
                        }
                    }
                }

                i = 0;

                int x, y, actualType;
                if (cellCount > 0) {
                    do {
                        actualType = cellMove[i];
                        x = GameConstants.fieldX + GameConstants.colStep * (cellCols[i] - 2);
                        y = GameConstants.fieldY + GameConstants.tileHeight * cellRows[i];
                        int frame = 1;
                        // Cells at index firstFalling and above are still dropping in, so their y is
                        // halved. In state 1 they also fall by fallOffset unless fire is held.
                        if (i >= firstFalling && gameState < 2) {
                            y >>= 1;
                            if (gameState == 1 && !fireHeld) {
                                y += fallOffset;
                            }
                        }
                        if (gameState == 2 && actualType > 0) {
                            int b = frameCounter & 3;
                            if (actualType != 3 && actualType != 4) {
                                y += GameConstants.shakeStepY * b;
                            }
                            if (actualType < 5) {
                                if ((actualType & 1) != 0) {
                                    b = -b;
                                }
                                if (actualType < 3) {
                                    frame = (b & 3) + 1;
                                } else {
                                    b /= 2;
                                }

                                if (actualType != 3 && actualType != 4) {
                                    if ((actualType & 1) == 0) {
                                        if (frame == 4) frame = 5;
                                        else if (frame == 1) frame = 1;
                                        else if (frame == 2) frame = 0;
                                        else if (frame == 3) frame = 3;
                                    } else {
                                        if (frame == 4) frame = 5;
                                        else if (frame == 1) frame = 4;
                                        else if (frame == 2) frame = 0;
                                        else if (frame == 3) frame = 2;
                                    }
                                } else {
                                    if (frame == 1) {
                                        frame = 0;
                                    }
                                }
                                x += GameConstants.shakeStepX * b;
                            }
                        }

                        g.setClip(x, y, GameConstants.tileWidth, GameConstants.tileHeight);
                        Image img = imgAcorns;
                        if (cellColor[i] >= 0) {
                            int actualFrame = frame * 6 + cellColor[i] - 1;
                            // Colours above 6 use a one-frame image: 13 uses baseballImage and every
                            // other such colour uses frozenImage.
                            if (cellColor[i] > 6) {
                                img = frozenImage;
                                if (cellColor[i] == 13) {
                                    img = baseballImage;
                                }
                                actualFrame = 0;
                            }
                            // Settled cells with a flash count above zero that are in the frame-1
                            // row switch to a frame 18 columns further on every other count. The
                            // count drops once every third frameCounter.
                            if (i < firstFalling && actualFrame > 5 && actualFrame < 12
                                    && fieldCells[cellCols[i]][cellRows[i]][1] > 0) {
                                actualFrame += ((fieldCells[cellCols[i]][cellRows[i]][1] & 1) * 18);
                                if ((frameCounter % 3) == 0) {
                                    fieldCells[cellCols[i]][cellRows[i]][1]--;
                                }
                            }
                            g.drawImage(img, x - GameConstants.tileWidth * actualFrame, y, 0);
                        }

                        // State 16 reveals the next colour from shuffleColors over the cell, with a
                        // clip that grows with shuffleProgress. Colours above 6 are not revealed.
                        if (gameState == 16) {
                            int overlayHidden = 0;
                            int overlayFrame = 30;
                            if (shuffleColors[i] >= 0) {
                                overlayFrame = 6 * frame + shuffleColors[i] - 1;
                                if (shuffleColors[i] > 6) {
                                    overlayHidden = 1;
                                }
                            }
                            if (overlayHidden == 0) {
                                g.setClip(x, y, GameConstants.tileWidth, shuffleProgress + 1);
                                g.drawImage(img, x - GameConstants.tileWidth * (11 + ((fieldCells[cellCols[i]][cellRows[i]][1] & 1) * 18)), y, 0);
                                g.setClip(x, y, GameConstants.tileWidth, shuffleProgress);
                                g.drawImage(img, x - GameConstants.tileWidth * overlayFrame, y, 0);
                            }
                        }
                    } while (++i < cellCount);

                    // selected spark
                    i = 0;
                    do {
                        if (cellColor[i] < 0) {
                            x = GameConstants.fieldX + GameConstants.colStep * (cellCols[i] - 2) - 5;
                            y = GameConstants.fieldY + GameConstants.tileHeight * cellRows[i] - 5;
                            g.setClip(x, y, GameConstants.sparkWidth, GameConstants.sparkHeight);
                            int sparkFrame = 35;
                            if (gameState != 13) {
                                sparkFrame = 35 + clearStep;
                            }
                            g.drawImage(explosionImage, x - GameConstants.sparkWidth * (sparkFrame - 35), y, 0);
                        }
                        i++;
                    } while (i < cellCount);
                }

                if (hitCountdown > 0) {
                    x = GameConstants.colStep * (cellCols[hitIndex] - 2) + GameConstants.fieldX;
                    y = GameConstants.tileHeight * cellRows[hitIndex] + GameConstants.fieldY;
                    g.setClip(x, y, GameConstants.badgeWidth, GameConstants.badgeHeight);
                    if ((hitCountdown & 2) == 0) {
                        x -= GameConstants.badgeWidth;
                    }
                    g.drawImage(starImage, x, y, 0);
                }

                if (comboTimer > 0 && comboMultiplier > 1) {
                    g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    y = comboY + comboTimer - 30;
                    String comboText = String.valueOf(comboMultiplier).concat("x");
                    g.setFont(fontSmall);
                    g.setColor(0xffff00);
                    g.drawString(comboText, comboX, y, 17);
                    g.setColor(0xff0000);
                    g.drawString(comboText, comboX + 1, y + 1, 17);
                }

                if (gameState == 14) {
                    g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    g.setFont(fontSmall);
                    i = 10;
                    String bonusText = "+10";
                    while (--i >= 0) {
                        y = bonusPopupTimer[i];
                        if (bonusPopupTimer[i] != 0) {
                            x = bonusPopupX[i] & 0xff;
                            y += bonusPopupY[i] & 0xff;
                            g.setColor(0xffff00);
                            g.drawString(bonusText, x, y, 17);
                            g.setColor(0xff0000);
                            g.drawString(bonusText, x + 1, y + 1, 17);
                        }
                    }
                }

                if (hitY >= 0) {
                    g.setClip(hitX, hitY, GameConstants.hitWidth, GameConstants.hitHeight);
                    // The hit image shows frame 0 while hitBlinkTimer is 5 to 8 and frame 1 while it is
                    // 1 to 4, then the count wraps back to 8. That gives an 8-paint cycle.
                    if (hitBlinkTimer > 4) {
                        g.drawImage(streamerImage, hitX, hitY, 0);
                        hitBlinkTimer--;
                    } else {
                        g.drawImage(streamerImage, hitX - GameConstants.hitWidth, hitY, 0);
                        hitBlinkTimer--;
                    }
                    if (hitBlinkTimer <= 0) {
                        hitBlinkTimer = 8;
                    }
                }

                if (levelIntroShown) {
                    // helpLines entries 28 to 31 must exist. The first line of the following block
                    // has blocksLeft appended.
                    String levelLine = helpLines[28].concat(String.valueOf(currentLevel));
                    int step = screenTypes.lineHeight;
                    screenTypes.drawX = GameConstants.textCenterX - (screenTypes.stringWidth(levelLine) >> 1);
                    screenTypes.drawY = GameConstants.textY;
                    screenTypes.drawY += 50;
                    screenTypes.drawString(levelLine);
                    screenTypes.drawY += 3 * step >> 1;
                    int line = 0;
                    do {
                        String lineText = helpLines[29 + line];
                        if (line == 0) {
                            lineText = lineText.concat(String.valueOf(blocksLeft));
                        }
                        screenTypes.drawX = GameConstants.textCenterX - (screenTypes.stringWidth(lineText) >> 1);
                        screenTypes.drawString(lineText);
                        screenTypes.drawY += step;
                    } while (++line < 3);
                }
                break;
            }

            // Case 7 falls through to here when levelIntroShown is false, and also for screens 5 and 6.
            int step = screenTypes.lineHeight;
            String heading = "";
            int firstLine = 0;
            int lineCount = 0;
            boolean plainText = false;
            switch (screenState) {
                case 5:
                    if ((!ScreenManager.enabledItems[2] && !ScreenManager.enabledItems[4] && finishCode < 4)
                            || !(ScreenManager.enabledItems[2] && ScreenManager.enabledItems[4] || finishCode >= 2)) {
                        heading = helpLines[46];
                        plainText = true;
                        firstLine = 35;
                        lineCount = 2;
                        break;
                    }
                    heading = helpLines[46];
                    plainText = true;
                    firstLine = 37;
                    lineCount = 3;
                    break;
                case 6:
                    heading = helpLines[47];
                    plainText = true;
                    firstLine = 40;
                    lineCount = 2;
                    break;
                default:
                    break;
            }
            if (plainText) {
                int textY = GameConstants.textY;
                if (screenState == 5 || screenState == 6) {
                    textY = GameConstants.textYAlt;
                }
                g.setFont(fontLarge);
                g.setColor(16768768);
                g.drawString(heading, GameConstants.textCenterX, textY, 17);
                g.setColor(16715776);
                g.drawString(heading, GameConstants.textCenterX + 1, textY + 1, 17);
                int lineY = textY + (3 * step >> 1);
                int line = 0;
                do {
                    String lineText = helpLines[firstLine + line];
                    g.setColor(16768768);
                    g.drawString(lineText, GameConstants.textCenterX, lineY, 17);
                    g.setColor(16715776);
                    g.drawString(lineText, GameConstants.textCenterX + 1, lineY + 1, 17);
                    lineY += step;
                } while (++line < lineCount);
                break;
            }
            screenTypes.drawX = GameConstants.textCenterX - (screenTypes.stringWidth(heading) >> 1);
            screenTypes.drawY = GameConstants.textY;
            screenTypes.drawString(heading);
            screenTypes.drawY += 3 * step >> 1;
            int line = 0;
            do {
                String lineText = helpLines[firstLine + line];
                if (line == 0) {
                    lineText = lineText.concat(String.valueOf(blocksLeft));
                }
                screenTypes.drawX = GameConstants.textCenterX - (screenTypes.stringWidth(lineText) >> 1);
                screenTypes.drawString(lineText);
                screenTypes.drawY += step;
            } while (++line < lineCount);
            break;
            }
        case 10:
            {
            int scoreShift = 0;
            Image img = imgAcorns;
            g.setFont(fontSmall);
            g.drawImage(infoBgImage, -42 + cursorOffset + 31, 0, 0);
            g.setColor(0, 127, 0);
            drawPollyNumber(enemyCount, GameConstants.firstScoreX, GameConstants.firstScoreY);
            g.setColor(127, 0, 127);
            if (ownCount >= 10) {
                scoreShift += 7;
            }
            drawPollyNumber(ownCount, GameConstants.secondScoreX - scoreShift, GameConstants.secondScoreY);
            g.setClip(GameConstants.firstIconX, GameConstants.firstIconY, GameConstants.tileWidth, GameConstants.tileHeight);
            g.drawImage(img, GameConstants.firstFrameOffset + GameConstants.firstIconX, GameConstants.firstIconY, 0);
            g.setClip(GameConstants.secondIconX, GameConstants.secondIconY, GameConstants.tileWidth, GameConstants.tileHeight);
            g.drawImage(img, GameConstants.secondFrameOffset + GameConstants.secondIconX, GameConstants.secondIconY, 0);
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            for (int i = 0; i < GameConstants.isoCols; i++)
            for (int j = 0; j < GameConstants.isoRows; j++) {
                if (board[j][i] == -4) {
                    g.drawImage(cellImage, (i - j) * GameConstants.isoTileSize + GameConstants.isoOriginX + cursorOffset - 6, GameConstants.isoOriginY + (i + j) * GameConstants.isoTileSize / 2 + 4, 0);
                }
            }

            int cursorX = GameConstants.isoOriginX + (cursorCol - cursorRow) * GameConstants.isoTileSize + cursorOffset;
            int cursorTop = GameConstants.isoOriginY + (cursorRow + cursorCol) * GameConstants.isoTileSize / 2;
            if (!playerStuck) {
                g.setColor(0, 0, 200);
                g.setClip(cursorX - 6, cursorTop + 3, GameConstants.isoTileSize * 2 + 1, GameConstants.isoTileSize + 1);
                g.drawImage(selectedImage, cursorX - 6, cursorTop + 4, 0);
            }

            for (int i = 0; i < GameConstants.isoCols; i++)
            for (int j = 0; j < GameConstants.isoRows; j++) {
                int tileX = GameConstants.isoOriginX + cursorOffset + (i - j) * GameConstants.isoTileSize;
                int tileY = GameConstants.isoOriginY + (i + j) * GameConstants.isoTileSize / 2;
                switch (board[j][i]) {
                case -6:
                    {
                    // Bit 1 of flipTimer picks between two 6-column-apart frames, so the frame flips
                    // every 2 flipTimer units.
                    int blinkOffset = GameConstants.firstFrameOffset - GameConstants.tileWidth * 6 * (flipTimer >> 1 & 1);
                    g.setClip(tileX - 1, tileY - 1, GameConstants.tileWidth, GameConstants.tileHeight);
                    g.drawImage(img, tileX + blinkOffset - 1, tileY - 1, 0);
                    // The second draw clips off flipTimer pixels at the bottom, so the tile empties
                    // as flipTimer grows.
                    g.setClip(tileX - 1, tileY - 1, GameConstants.tileWidth, GameConstants.tileHeight - flipTimer);
                    g.drawImage(img, tileX + blinkOffset - 1, tileY - 1, 0);
                    break;
                    }
                case -5:
                    g.setClip(tileX - 1, tileY - 1, GameConstants.tileWidth, GameConstants.tileHeight - flipTimer);
                    g.drawImage(img, tileX + GameConstants.secondFrameOffset - 1, tileY - 1, 0);
                    break;
                case -3:
                    g.setClip(tileX - 1, tileY - 1, GameConstants.tileWidth, GameConstants.tileHeight);
                    g.drawImage(img, tileX + GameConstants.secondFrameOffset - 1, tileY - 1, 0);
                    break;
                case -2:
                    if (blinkTimer < 2) {
                        g.setClip(tileX, tileY, GameConstants.tileWidth, GameConstants.tileWidth);
                        g.drawImage(img, tileX + GameConstants.secondFrameOffset - 1, tileY - 1, 0);
                    }
                    blinkTimer--;
                    if (blinkTimer < 0) blinkTimer = 4;
                    break;
                case -1:
                    g.setClip(tileX - 6, tileY + 4, GameConstants.isoTileSize * 2 + 1, GameConstants.isoTileSize + 1);
                    g.drawImage(nearImage, tileX - 6, tileY + 4, 0);
                    if (cursorCol == i && cursorRow == j) {
                        g.setClip(cursorX - 6, cursorTop + 4, GameConstants.isoTileSize * 2 + 1, GameConstants.isoTileSize + 1);
                        g.drawImage(selectedImage, cursorX - 6, cursorTop + 4, 0);
                    }
                    break;
                case 1:
                    g.setClip(tileX - 6, tileY + 4, GameConstants.isoTileSize * 2 + 1, GameConstants.isoTileSize + 1);
                    g.drawImage(distantImage, tileX - 6, tileY + 4, 0);
                    if (cursorCol == i && cursorRow == j) {
                        g.setClip(cursorX - 6, cursorTop + 4, GameConstants.isoTileSize * 2 + 1, GameConstants.isoTileSize + 1);
                        g.drawImage(selectedImage, cursorX - 6, cursorTop + 4, 0);
                    }
                    break;
                case 2:
                    if (blinkTimer < 2) {
                        g.setClip(tileX, tileY, GameConstants.tileWidth, GameConstants.tileWidth);
                        g.drawImage(img, tileX + GameConstants.firstFrameOffset - 1, tileY - 1, 0);
                    }
                    blinkTimer--;
                    if (blinkTimer < 0) blinkTimer = 4;
                    break;
                case 3:
                    g.setClip(tileX - 1, tileY - 1, GameConstants.tileWidth, GameConstants.tileHeight);
                    g.drawImage(img, tileX + GameConstants.firstFrameOffset - 1, tileY - 1, 0);
                    break;
                case 4:
                    g.setClip(tileX - 6, tileY + 4, GameConstants.isoTileSize * 2, GameConstants.isoTileSize);
                    g.drawImage(selectedImage, tileX - 6, tileY + 4, 0);
                    break;
                case 5:
                    g.setClip(tileX - 1, tileY - 1, GameConstants.tileWidth, GameConstants.tileHeight - flipTimer);
                    g.drawImage(img, tileX + GameConstants.firstFrameOffset - 1, tileY - 1, 0);
                    break;
                case 6:
                    {
                    int blinkOffset = GameConstants.firstFrameOffset - GameConstants.tileWidth * 6 * (flipTimer >> 1 & 1);
                    g.setClip(tileX - 1, tileY - 1, GameConstants.tileWidth, GameConstants.tileHeight);
                    g.drawImage(img, tileX + blinkOffset - 1, tileY - 1, 0);
                    g.setClip(tileX - 1, tileY - 1, GameConstants.tileWidth, GameConstants.tileHeight - flipTimer);
                    g.drawImage(img, tileX + blinkOffset - 1, tileY - 1, 0);
                    break;
                    }
                case 7:
                    g.setClip(tileX, tileY, GameConstants.isoTileSize, GameConstants.isoTileSize);
                    g.drawImage(selectedImage, tileX, tileY, 0);
                    break;
                default: break;
                }
            }

            int outlineX = cursorX - 7;
            int half = GameConstants.isoTileSize / 2;
            int full = GameConstants.isoTileSize;
            switch (gameState) {
                case 0:
                    g.setFont(fontSmall);
                    break;
                case 1:
                    cursor.frame = 2;
                    // The cursor frame shows which score is higher: 4 when ownCount leads, 0
                    // when enemyCount leads, 2 on a tie.
                    if (ownCount > enemyCount) {
                        cursor.frame = 4;
                    }
                    if (ownCount < enemyCount) {
                        cursor.frame = 0;
                    }
                    cursor.draw();
                    g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    if (!playerStuck) {
                        g.setColor(0, 0, 255);
                        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                        g.drawLine(outlineX, cursorTop + 3, outlineX + full, cursorTop + 3 + half);
                        g.drawLine(outlineX, cursorTop + 3, outlineX + full, cursorTop + 3 - half);
                        g.drawLine(outlineX + full, cursorTop + 3 - half, outlineX + full * 2, cursorTop + 3);
                        g.drawLine(outlineX + full * 2, cursorTop + 3, outlineX + full, cursorTop + 3 + half);
                        g.setColor(0, 255, 0);
                        g.drawLine(outlineX, cursorTop + 4, outlineX + full, cursorTop + 4 + half);
                        g.drawLine(outlineX, cursorTop + 4, outlineX + full, cursorTop + 4 - half);
                        g.drawLine(outlineX + full, cursorTop + 4 - half, outlineX + full * 2, cursorTop + 4);
                        g.drawLine(outlineX + full * 2, cursorTop + 4, outlineX + full, cursorTop + 4 + half);
                    }
                    break;
                case 2:
                    g.setClip((GameConstants.screenWidth >> 1) - 40, -11, 80, 51);
                    g.drawImage(foxyImage, (GameConstants.screenWidth >> 1) - 40, -11, 0);
                    if (twoPlayers && !opponentStuck) {
                        g.setColor(0, 0, 255);
                        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                        g.drawLine(outlineX, cursorTop + 3, outlineX + full, cursorTop + 3 + half);
                        g.drawLine(outlineX, cursorTop + 3, outlineX + full, cursorTop + 3 - half);
                        g.drawLine(outlineX + full, cursorTop + 3 - half, outlineX + full * 2, cursorTop + 3);
                        g.drawLine(outlineX + full * 2, cursorTop + 3, outlineX + full, cursorTop + 3 + half);
                        g.setColor(0, 255, 0);
                        g.drawLine(outlineX, cursorTop + 4, outlineX + full, cursorTop + 4 + half);
                        g.drawLine(outlineX, cursorTop + 4, outlineX + full, cursorTop + 4 - half);
                        g.drawLine(outlineX + full, cursorTop + 4 - half, outlineX + full * 2, cursorTop + 4);
                        g.drawLine(outlineX + full * 2, cursorTop + 4, outlineX + full, cursorTop + 4 + half);
                    }
                    break;
                case 3:
                    if (confirmPending) {
                        cursor.frame = 2;
                        if (ownCount > enemyCount) {
                            cursor.frame = 4;
                        }
                        if (ownCount < enemyCount) {
                            cursor.frame = 0;
                        }
                        cursor.draw();
                    } else {
                        g.setClip((GameConstants.screenWidth >> 1) - 40, -11, 80, 51);
                        g.drawImage(foxyImage, (GameConstants.screenWidth >> 1) - 40, -11, 0);
                    }
                    break;
                case 4:
                    if (twoPlayers) {
                        String str = helpLines[61].substring(0, helpLines[61].lastIndexOf(' '));
                        screenTypes.drawX = (GameConstants.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.drawY = (GameConstants.screenHeight >> 1) - screenTypes.lineHeight;
                        screenTypes.drawString(str);
                        str = helpLines[61].substring(helpLines[61].lastIndexOf(' ') + 1);
                        screenTypes.drawX = (GameConstants.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.drawY = (GameConstants.screenHeight >> 1) + 1;
                        screenTypes.drawString(str);
                    } else {
                        String str = helpLines[59];
                        screenTypes.drawX = (GameConstants.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.drawY = (GameConstants.screenHeight >> 1) - GameConstants.textLineOffset;
                        screenTypes.drawString(str);
                        str = helpLines[60];
                        screenTypes.drawX = (GameConstants.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.drawY = (GameConstants.screenHeight >> 1) + GameConstants.textLineOffset;
                        screenTypes.drawString(str);
                    }
                    break;
                case 5:
                    if (twoPlayers) {
                        String str = helpLines[62];
                        screenTypes.drawX = (GameConstants.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.drawY = (GameConstants.screenHeight >> 1);
                        screenTypes.drawString(str);
                    } else {
                        String str = helpLines[58];
                        screenTypes.drawX = (GameConstants.screenWidth >> 1) - (screenTypes.stringWidth(str) >> 1);
                        screenTypes.drawY = (GameConstants.screenHeight >> 1);
                        screenTypes.drawString(str);
                    }
                    break;
                case 6:
                    String resultText = helpLines[63];
                    screenTypes.drawX = (GameConstants.screenWidth >> 1) - (screenTypes.stringWidth(resultText) >> 1);
                    screenTypes.drawY = (GameConstants.screenHeight >> 1);
                    screenTypes.drawString(resultText);
                    break;
                case 7:
                    if (confirmPending) {
                        cursor.frame = 2;
                        if (ownCount > enemyCount) {
                            cursor.frame = 4;
                        }
                        if (ownCount < enemyCount) {
                            cursor.frame = 0;
                        }
                        cursor.draw();
                    } else {
                        g.setClip((GameConstants.screenWidth >> 1) - 40, -11, 80, 51);
                        g.drawImage(foxyImage, (GameConstants.screenWidth >> 1) - 40, -11, 0);
                    }
                    break;
                default: break;
            }
            break;
            }
        case 11:
                paintCatchGame(g);
            break;
        case 12:
            {
                g.drawImage(logoImage, 0, 0, 0);
                String s = helpLines[43];
                // Language 0 uses a fixed title instead of helpLines[43].
                if (language == 0) {
                    s = "The Sky Is Falling!";
                }
                g.setFont(fontLarge);
                g.setColor(0);
                int titleX = (GameConstants.screenWidth >> 1) - (fontLarge.stringWidth(s) >> 1);
                g.drawString(s, titleX, 30, 20);
                g.setColor(0xffffff);
                g.drawString(s, titleX + 1, 31, 20);
            }
            break;
        case 13:
                paintNameEntry(g);
            break;
        default:
            break;
        }
        if (screenState == 14) {
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            g.setColor(6725842);
            g.fillRoundRect(GameConstants.pauseBoxX, GameConstants.pauseBoxY, GameConstants.pauseBoxWidth, GameConstants.pauseBoxHeight, 8, 8);
            g.setColor(6836764);
            g.drawRoundRect(GameConstants.pauseBoxX, GameConstants.pauseBoxY, GameConstants.pauseBoxWidth, GameConstants.pauseBoxHeight, 8, 8);
            g.drawRoundRect(GameConstants.pauseBoxX + 2, GameConstants.pauseBoxY + 2, GameConstants.pauseBoxWidth - 4, GameConstants.pauseBoxHeight - 4, 8, 8);
            g.setColor(15789570);
            g.drawRoundRect(GameConstants.pauseBoxX + 1, GameConstants.pauseBoxY + 1, GameConstants.pauseBoxWidth - 2, GameConstants.pauseBoxHeight - 2, 8, 8);
            g.drawImage(bcImage, GameConstants.pauseFrameX, GameConstants.pauseFrameY, 0);
            if (dialogReturnState != 7) {
                cursor.frame = chickenFrame;
                cursor.draw();
            }
            // Clearing fullRedraw means the next paint in state 14 draws only the plain background
            // until something sets fullRedraw again.
            fullRedraw = false;
        }
    }

    public static int flyerFrame = 0;
    public static int waveNumber;
    public static int waveGoal;
    public static int catchLives;
    public static int itemsSpawned;
    public static int glintTimer;
    public static int glintItem;
    public static int glintMode;
    public static int glintCol;
    public static int glintRow;
    public static Image cursorImage;

    private void paintCatchGame(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(pollyBgImage, 0, 0, 0);
        cursor.frame = chickenFrame;
        cursor.draw();
        if (moodIconTimer > 0) {
            graphics.setClip(GameConstants.stageIconX, GameConstants.stageIconY + 50, GameConstants.stageIconWidth,
                    GameConstants.stageIconHeight);
            graphics.drawImage(emotionImage, GameConstants.stageIconX - GameConstants.stageIconWidth * chickenFrame,
                    GameConstants.stageIconY + 50, 0);
            graphics.drawImage(emotion1Image, GameConstants.stageBadgeX - 10, GameConstants.stageBadgeY + 34, 0);
        }
        screenTypes.drawX = GameConstants.statsX;
        screenTypes.drawY = GameConstants.statsRow1Y + 20 - screenTypes.lineHeight - 2;
        String scoreLabel;
        // Capitalized label; shortened to four letters unless it starts with 'S'
        if ((scoreLabel = new StringBuffer().append(helpLines[44].charAt(0))
                .append(helpLines[44].substring(1).toLowerCase()).toString()).charAt(0) != 'S') {
            scoreLabel = new StringBuffer().append(scoreLabel.substring(0, 4)).append(".").toString();
        }
        screenTypes.drawString(scoreLabel);
        screenTypes.drawY = GameConstants.statsRow2Y + 36 - screenTypes.lineHeight - 2;
        screenTypes.drawString(helpLines[68]);
        screenTypes.drawY = GameConstants.statsRow3Y + 52 - screenTypes.lineHeight - 2;
        screenTypes.drawString(helpLines[69]);
        drawPollyNumber(catchScore, GameConstants.statsX, GameConstants.statsRow1Y + 20);
        drawPollyNumber(catchLives, GameConstants.statsX, GameConstants.statsRow2Y + 36);
        if (waveNumber == 4) {
            drawPollyNumber(brickCount, GameConstants.statsX, GameConstants.statsRow3Y + 52);
        } else if (waveNumber == 5) {
            if (waveGoal >= itemsSpawned) {
                // In wave 5 the third stat shows waveGoal minus itemsSpawned, never negative; other
                // waves except 4 measure against brickCount instead.
                drawPollyNumber(waveGoal - itemsSpawned, GameConstants.statsX, GameConstants.statsRow3Y + 52);
            } else {
                drawPollyNumber(0, GameConstants.statsX, GameConstants.statsRow3Y + 52);
            }
        } else if (waveGoal >= brickCount) {
            drawPollyNumber(waveGoal - brickCount, GameConstants.statsX, GameConstants.statsRow3Y + 52);
        } else {
            drawPollyNumber(0, GameConstants.statsX, GameConstants.statsRow3Y + 52);
        }
        if (gameState != 1 && gameState != 0 && gameState != 5) {
            for (int row = 0; row < GameConstants.ROWS; row++) {
                for (int col = GameConstants.COLUMNS - 1; col >= 0; col--) {
                    switch (cellBase[row][col]) {
                        case 1:
                        case 2:
                            {
                                // Cells overlap: each column is shifted back by CELL_WIDTH -
                                // cellStepX, giving a net step of cellStepX.
                                int cellX = GameConstants.boardX + 30 + col * GameConstants.CELL_WIDTH
                                        - col * (GameConstants.CELL_WIDTH - GameConstants.cellStepX);
                                int cellY = GameConstants.boardBottom - (row + 1) * GameConstants.CELL_HEIGHT
                                        + row * (GameConstants.CELL_HEIGHT - GameConstants.cellStepY);
                                if (cellState[row][col] == 7) {
                                    break;
                                }
                                int popFrame;
                                if ((popFrame = popAge[row][col]) > 0) {
                                    // Cell is popping: draw the burst frame and the score text
                                    int popX = cellX + GameConstants.popOffsetX;
                                    int popY = cellY + GameConstants.popOffsetY;
                                    graphics.setClip(popX + GameConstants.popOffsetX, popY + GameConstants.popOffsetY,
                                            GameConstants.popWidth, GameConstants.popHeight);
                                    graphics.drawImage(dustImage, popX + GameConstants.popOffsetX
                                            - (popFrame - 1 >> 1) * GameConstants.popWidth,
                                            popY + GameConstants.popOffsetX, 0);
                                    if (gameState == 4) {
                                        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                                        graphics.setColor(16776960);
                                        graphics.drawString("+10", popX, popY - popFrame + 2, 17);
                                        graphics.drawString("+10", popX + 2, popY - popFrame + 2, 17);
                                        graphics.drawString("+10", popX + 1, popY - popFrame + 1, 17);
                                        graphics.drawString("+10", popX + 1, popY - popFrame + 3, 17);
                                        graphics.setColor(16711680);
                                        graphics.drawString("+10", popX + 1, popY - popFrame + 2, 17);
                                        if (frameCounter % 2 == 0) {
                                            pointsPopupTimer--;
                                        }
                                    }
                                    break;
                                }
                                graphics.setClip(cellX, cellY, GameConstants.CELL_WIDTH, GameConstants.CELL_HEIGHT);
                                graphics.drawImage(brickImages[tileTypes[row][col]], cellX - 5 * GameConstants.CELL_WIDTH,
                                        cellY, 0);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            graphics.drawImage(shovelImage, cursorX, baseY, 0);
            // Only the first count entries of the falling-piece arrays are live.
            for (int piece = 0; piece < count; piece++) {
                graphics.setClip(itemX[piece], itemY[piece], GameConstants.CELL_WIDTH,
                        GameConstants.CELL_HEIGHT);
                switch (itemKind[piece]) {
                    case 1:
                    case 2:
                        graphics.drawImage(brickImages[itemTile[piece]],
                                itemX[piece] - itemFrame[piece] * GameConstants.CELL_WIDTH, itemY[piece], 0);
                        break;
                    default:
                        break;
                }
            }
            if (glintTimer > 0) {
                int glintX = 0;
                int glintY = 0;
                if (glintMode == 0) {
                    // In mode 0 the glint follows a falling piece; if glintItem is out of range
                    // it stays at 0,0 and is not drawn.
                    if (glintItem < count) {
                        glintX = itemX[glintItem];
                        glintY = itemY[glintItem];
                    }
                } else {
                    glintX = GameConstants.boardX + 30 + glintCol * GameConstants.cellStepX;
                    glintY = GameConstants.boardBottom - (glintRow + 1) * GameConstants.cellStepY;
                }
                if (glintItem < count) {
                    graphics.setClip(glintX, glintY, GameConstants.cursorWidth, GameConstants.cursorHeight);
                    // Bit 1 of glintTimer flips between the two glint frames every two counts.
                    if ((glintTimer & 2) == 0) {
                        glintX -= GameConstants.cursorWidth;
                    }
                    graphics.drawImage(cursorImage, glintX, glintY, 0);
                }
            }
            if (pointsPopupTimer > 0) {
                int textX = pointsPopupCol * GameConstants.cellStepX + GameConstants.cellStepX;
                int textY = GameConstants.screenHeight - (pointsPopupRow + 2) * GameConstants.cellStepY
                        - GameConstants.cellStepY + pointsPopupTimer;
                String pointsText = new StringBuffer().append("+").append(linePoints).toString();
                graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                graphics.setColor(16776960);
                graphics.drawString(pointsText, textX, textY, 17);
                graphics.setColor(16711680);
                graphics.drawString(pointsText, textX + 1, textY + 1, 17);
                if (frameCounter % 2 == 0) {
                    pointsPopupTimer--;
                }
            } else {
                linePointsSum = 0;
            }
        }
        if (gameState == 1 || gameState == 6 || gameState == 5) {
            int textIndex = 0;
            if (gameState == 1) {
                textIndex = 58;
            }
            if (gameState == 6) {
                textIndex = 43;
            }
            if (gameState == 5) {
                textIndex = 60;
            }
            String message = helpLines[textIndex];
            screenTypes.drawX = GameConstants.messageX;
            screenTypes.drawY = GameConstants.messageY;
            screenTypes.drawString(message);
        }
    }

    private void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        int x = 0;
        int y = 0;
        // Only on the first pass is the screen cleared and the bar drawn; loadProgress is a percentage,
        // 50 fills half the width.
        if (frameCounter == 0) {
            x = GameConstants.screenWidth / 2;
            y = GameConstants.screenHeight / 2;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            graphics.setColor(16711680);
            graphics.fillRect(0, GameConstants.loadBarY, GameConstants.screenWidth * loadProgress / 100,
                    GameConstants.loadBarHeight);
        }
        if (frameCounter > 0) {
            if (splashImage != null) {
                graphics.drawImage(splashImage, x, y, 0);
                return;
            }
        } else if (logoImage != null) {
            graphics.drawImage(logoImage, x, y, 3);
        }
    }

    private void paintMenu(Graphics graphics) {
        graphics.setColor(6593484);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(cloud1Image, GameConstants.cloud1X, GameConstants.cloud1Y, 0);
        graphics.drawImage(cloud2Image, GameConstants.cloud2X, GameConstants.cloud2Y, 0);
        screenManager.paint(graphics);
    }

    private void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(scoreImage, GameConstants.resultsX, GameConstants.resultsTitleY, 17);
        drawNumber(gameScore, GameConstants.resultsScoreX, GameConstants.resultsScoreY);
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(levelImage, GameConstants.resultsX + 2, GameConstants.resultsLabel1Y + 7, 17);
        drawNumber(currentLevel, GameConstants.resultsX + 2, GameConstants.resultsValue1Y + 7);
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(toAdvanceImage, GameConstants.resultsX + 2, GameConstants.resultsLabel2Y + 7, 17);
        drawNumber(blocksLeft, GameConstants.resultsX + 2, GameConstants.resultsValue2Y + 7);
    }

    private void paintTimer(Graphics graphics) {
        if (bonusRound) {
            int remaining;
            if (bonusType == 2) {
                graphics.setClip(GameConstants.timerIconX + 2, GameConstants.timerIconY + 16,
                        GameConstants.timerIconWidth, GameConstants.timerIconHeight);
                graphics.drawImage(imgAcorns,
                        GameConstants.timerIconX + 2 - GameConstants.timerIconWidth * (targetColor - 1),
                        GameConstants.timerIconY + 16, 0);
                remaining = (int) (180000L - stageTime);
            } else if (bonusType == 1) {
                remaining = (int) (120000L - stageTime);
            } else {
                remaining = (int) (120000L - stageTime);
            }
            int seconds;
            if ((seconds = remaining / 1000) < 0) {
                seconds = 0;
            }
            // Digits are drawn right to left as m:ss; frame 13 of the strip is the colon
            graphics.setClip(GameConstants.clockX, GameConstants.clockY, GameConstants.clockDigitWidth,
                    GameConstants.clockDigitHeight);
            graphics.drawImage(digitsImage, GameConstants.clockX - seconds % 10 * GameConstants.clockDigitWidth,
                    GameConstants.clockY, 0);
            int tens = seconds / 10;
            graphics.setClip(GameConstants.clockX - GameConstants.clockDigitWidth, GameConstants.clockY,
                    GameConstants.clockDigitWidth, GameConstants.clockDigitHeight);
            graphics.drawImage(digitsImage, GameConstants.clockX - (tens % 6 + 1) * GameConstants.clockDigitWidth,
                    GameConstants.clockY, 0);
            int minutes = tens / 6;
            graphics.setClip(GameConstants.clockX - (GameConstants.clockDigitWidth << 1), GameConstants.clockY,
                    GameConstants.clockDigitWidth, GameConstants.clockDigitHeight);
            graphics.drawImage(digitsImage, GameConstants.clockX - 13 * GameConstants.clockDigitWidth,
                    GameConstants.clockY, 0);
            graphics.setClip(GameConstants.clockX - 3 * GameConstants.clockDigitWidth, GameConstants.clockY,
                    GameConstants.clockDigitWidth, GameConstants.clockDigitHeight);
            graphics.drawImage(digitsImage, GameConstants.clockX - (minutes + 3) * GameConstants.clockDigitWidth,
                    GameConstants.clockY, 0);
        }
    }

    private void updateLeaves() {
        for (int leaf = 0; leaf < 20; leaf++) {
            if (leafState[0][leaf] > 0) {
                if (leafState[1][leaf] <= 150 && leafState[2][leaf] <= 208) {
                    // Wind pushes leaves inside its horizontal band
                    if (leafState[1][leaf] > windBand[0][0] && leafState[1][leaf] < windBand[0][1]) {
                        leafState[1][leaf] += windBand[0][2];
                        leafState[2][leaf] += 2;
                    }
                    if (leafState[3][leaf] >= 0 && leafState[3][leaf] <= 2 || leafState[3][leaf] == 9) {
                        leafState[2][leaf] -= 0;
                    }
                    if (leafState[3][leaf] == 3 || leafState[3][leaf] == 8) {
                        leafState[2][leaf]--;
                    }
                    if (leafState[3][leaf] == 10 || leafState[3][leaf] >= 16 && leafState[3][leaf] <= 18) {
                        leafState[2][leaf]++;
                    }
                    if (leafState[3][leaf] >= 4 && leafState[3][leaf] <= 7) {
                        leafState[2][leaf] -= 2;
                    }
                    if (leafState[3][leaf] >= 11 && leafState[3][leaf] <= 15) {
                        leafState[2][leaf] += 2;
                    }
                    if (leafState[3][leaf] >= 0 && leafState[3][leaf] <= 3
                            || leafState[3][leaf] >= 15 && leafState[3][leaf] <= 18) {
                        leafState[1][leaf] += 2;
                    }
                    if (leafState[3][leaf] >= 7 && leafState[3][leaf] <= 11) {
                        leafState[1][leaf] -= 2;
                    }
                    if (leafState[3][leaf] == 4 || leafState[3][leaf] == 14) {
                        leafState[1][leaf]++;
                    }
                    if (leafState[3][leaf] == 6 || leafState[3][leaf] == 12) {
                        leafState[1][leaf]--;
                    }
                    if (leafState[3][leaf] == 5 || leafState[3][leaf] == 13) {
                        leafState[1][leaf] += 0;
                    }
                    leafSprite.frame = leafState[3][leaf];
                    leafSprite.x = leafState[1][leaf];
                    leafSprite.y = leafState[2][leaf];
                    leafSprite.draw();
                    if (frameCounter % 2 == 1) {
                        leafState[3][leaf]++;
                    }
                    if (leafState[3][leaf] > 18) {
                        leafState[3][leaf] = 0;
                    }
                } else {
                    leafState[0][leaf] = 0;
                }
            }
        }
    }

    private void updateCritter() {
        // flyerPhase picks which critter runs: 0 bounces, 1 plays a drop once, 2 hops with random
        // drift.
        if (flyerPhase == 0) {
            trackSprite.frame = flyerFrame;
            trackSprite.y = flyerY;
            trackSprite.draw();
            if (flyerRising) {
                if (frameCounter % 3 == 0) {
                    flyerFrame--;
                    flyerY -= 2;
                    if (flyerFrame == 2) {
                        flyerY -= 2;
                    }
                    if (flyerFrame <= 0) {
                        flyerRising = false;
                    }
                }
            } else if (frameCounter % 3 == 0) {
                flyerFrame++;
                if (flyerFrame >= 3) {
                    flyerRising = true;
                }
            }
        }
        if (flyerPhase == 1) {
            chrysalisSprite.frame = flyerFrame;
            chrysalisSprite.y = flyerY;
            chrysalisSprite.draw();
            if (frameCounter % 4 == 0) {
                flyerFrame++;
            }
            if (flyerFrame >= 12) {
                flyerFrame--;
            }
        }
        if (flyerPhase == 2) {
            flyerX -= 3;
            if (nextRandom(3) <= 0 && flyerFrame != 3) {
                if (flyerFrame != 0 && flyerFrame != 3) {
                    flyerY += nextRandom(3);
                } else {
                    flyerY += nextRandom(6);
                }
            } else {
                flyerFrame++;
                if (flyerFrame > 5) {
                    flyerFrame = 0;
                }
                if (flyerFrame == 0 || flyerFrame == 4 || flyerFrame == 5) {
                    flyerY += nextRandom(8);
                }
                if (flyerFrame >= 1 && flyerFrame <= 3) {
                    flyerY -= nextRandom(10);
                }
            }
            if (flyerX > windBand[0][0] && flyerX < windBand[0][1]) {
                flyerX += windBand[0][2];
            }
            if (flyerFrame > 3) {
                hopperSprite.frame = 6 - flyerFrame;
            } else {
                hopperSprite.frame = flyerFrame;
            }
            hopperSprite.x = flyerX;
            hopperSprite.y = flyerY;
            hopperSprite.draw();
        }
    }

    private void drawFlock() {
        // flockPosition starts at -40, so the flock is hidden until it rises above that.
        if (flockPosition > -40) {
            flockSprite.overlay = true;
            int direction = 1;
            int savedY = flockSprite.y;
            // Flying right-to-left by default; flockReversed reverses direction and uses the timer
            // directly as x.
            flockSprite.x = 140 - flockPosition;
            if (flockReversed) {
                direction = -1;
                flockSprite.x = flockPosition;
            }
            for (int bird = 0; bird < 7; bird++) {
                if (flockSprite.x > GameConstants.flockMinX && flockSprite.x < GameConstants.flockMaxX) {
                    flockSprite.frame = (frameCounter + bird) % 12 / 2;
                    if (flockSprite.frame > 3) {
                        flockSprite.frame = 6 - flockSprite.frame;
                    }
                    flockSprite.draw();
                }
                if (bird % 2 == 0) {
                    flockSprite.x -= 10 * direction;
                    flockSprite.y -= 2 * bird;
                } else {
                    flockSprite.x -= 2 * direction;
                    flockSprite.y += 2 * bird;
                }
            }
            flockSprite.overlay = false;
            flockSprite.y = savedY;
        }
    }

    private void paintNameEntry(Graphics graphics) {
        graphics.setColor(6593484);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.drawImage(cloud1Image, GameConstants.cloud1X, GameConstants.cloud1Y, 0);
        graphics.drawImage(cloud2Image, GameConstants.cloud2X, GameConstants.cloud2Y, 0);
        screenTypes.drawX = GameConstants.screenWidth >> 1;
        screenTypes.drawY = GameConstants.helpTitleY;
        for (int i = 0; i < 3; i++) {
            String line = helpLines[53 + i];
            screenTypes.drawCentered(line);
            screenTypes.drawY += GameConstants.helpLineSpacing;
        }
        int letterX = GameConstants.nameEntryX;
        int blanks = GameConstants.nameEntryLength;
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        screenTypes.drawX = letterX;
        screenTypes.drawY += GameConstants.helpLineSpacing;
        // Positions up to textLength are shown; '.' marks an empty position and is skipped without
        // consuming a blank.
        for (int i = 0; i <= textLength; i++) {
            if (nameChars[i] != '.') {
                if (i == textLength) {
                    // Underline the character being edited
                    graphics.setClip(letterX - 11 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 10, letterX + 20 + 7,
                            screenTypes.drawY - GameConstants.helpLineSpacing + 10);
                    graphics.setColor(255);
                    graphics.drawLine(letterX + 1 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 10,
                            letterX + screenTypes.charsWidth(nameChars, i, 1) - 1 + 7,
                            screenTypes.drawY + GameConstants.helpLineSpacing + 10);
                    graphics.setColor(65280);
                    graphics.drawLine(letterX + 1 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 1 + 10,
                            letterX + screenTypes.charsWidth(nameChars, i, 1) - 1 + 7,
                            screenTypes.drawY + GameConstants.helpLineSpacing + 1 + 10);
                    graphics.setColor(16711680);
                    graphics.drawLine(letterX + 1 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 2 + 10,
                            letterX + screenTypes.charsWidth(nameChars, i, 1) - 1 + 7,
                            screenTypes.drawY + GameConstants.helpLineSpacing + 2 + 10);
                    graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                }
                screenTypes.drawChars(nameChars, 0, i + 1);
                letterX += screenTypes.charsWidth(nameChars, i, 1);
                blanks--;
            }
        }
        // Underlines for the still empty places
        for (int i = 0; i < blanks; i++) {
            graphics.setClip(letterX + i * 11 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 10,
                    letterX + i * 11 + 20 + 7, screenTypes.drawY - GameConstants.helpLineSpacing + 10);
            graphics.setColor(255);
            graphics.drawLine(letterX + 1 + i * 11 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 10,
                    letterX + i * 11 + 9 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 10);
            graphics.setColor(65280);
            graphics.drawLine(letterX + 1 + i * 11 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 1 + 10,
                    letterX + i * 11 + 9 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 1 + 10);
            graphics.setColor(16711680);
            graphics.drawLine(letterX + 1 + i * 11 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 2 + 10,
                    letterX + i * 11 + 9 + 7, screenTypes.drawY + GameConstants.helpLineSpacing + 2 + 10);
        }
        screenTypes.drawX = GameConstants.softKeyMargin;
        screenTypes.drawY = GameConstants.softKeyY;
        String leftKey = helpLines[56];
        screenTypes.drawString(leftKey);
        String rightKey = helpLines[57];
        screenTypes.drawX = GameConstants.screenWidth - screenTypes.stringWidth(rightKey) - GameConstants.softKeyMargin;
        screenTypes.drawY = GameConstants.softKeyY;
        screenTypes.drawString(rightKey);
    }

    public static boolean canFlip = true;
    public static boolean aimingLeft;
    public static boolean aimingRight;
    public static int catchCount;
    public static int missCount;
    public static int levelStartScore;
    public static int fallCount;
    public static int cooldownFrames;
    public static long prevFrameTime;
    public static boolean comboPending;
    public static int baseballThreshold;
    public long lastTickTime;
    public static int matchCount;
    public boolean frameSkipped = false;

    public final void run() {
        while (screenState < 16) {
            if (hidden) {
                try {
                    // While hidden is set, the whole frame is skipped, with no input, timing or
                    // repaint, and the thread polls every 50 ms.
                    Thread.sleep(50L);
                } catch (Exception ex) {
                }
                continue;
            }
            if (screenState == 7) {
                SoundPlayer.requestTrack(18 + configBytes[1]);
            }
            SoundPlayer.playPendingTrack();
            prevFrameTime = lastTickTime;
            lastTickTime = System.currentTimeMillis();
            if (resumeState == 7 && screenState == 7) {
                long frameMs = lastTickTime - prevFrameTime;
                // A frame that took too long (e.g. after a pause) is not counted
                if (frameMs > 200L) {
                    frameSkipped = true;
                }
                stageTime += frameMs;
                totalTime += frameMs;
                if (frameSkipped) {
                    frameSkipped = false;
                    // This undoes the additions just above, and zeroing frameMs keeps the stalled
                    // frame out of elapsedTime and altElapsedTime as well.
                    stageTime -= frameMs;
                    totalTime -= frameMs;
                    frameMs = 0L;
                }
                if (altMode) {
                    if (totalTime > altBestTime) {
                        altBestTime = totalTime;
                    }
                } else if (totalTime > bestTime) {
                    bestTime = totalTime;
                }
                if (altMode) {
                    altElapsedTime += frameMs;
                } else {
                    elapsedTime += frameMs;
                }
            }
            if (flockPosition > -40) {
                // flockPosition counts down one per frame until it rests at -40.
                flockPosition--;
            }
            switch (screenState) {
                case 0:
                    updateTitleScreen();
                    break;
                case 1: {
                    // The cheat prefix followed by two digits picks the starting level
                    if (actionPending) {
                        if (cheatIndex < 4) {
                            if (keyCode == cheatCode[cheatIndex]) {
                                cheatIndex++;
                                actionPending = false;
                            }
                        } else if (cheatIndex < 6 && keyCode >= 48 && keyCode <= 57) {
                            typedLevel *= 10;
                            typedLevel += keyCode - 48;
                            if (++cheatIndex == 6) {
                                // An entry of 00 sets finishCode to 4, and if screen 14 is
                                // showing it is shown again so the change appears.
                                if (typedLevel == 0) {
                                    finishCode = 4;
                                    if (ScreenManager.screenId == 14) {
                                        screenManager.setScreen(14);
                                    }
                                }
                                newGameLevel = typedLevel - 1;
                                // Entries outside 1 to 55, including 00, fall back to
                                // newGameLevel 0.
                                if (newGameLevel < 0 || newGameLevel >= 55) {
                                    newGameLevel = 0;
                                }
                                // typedLevel is not cleared here, so a second code keeps
                                // multiplying the old value by ten and adds to it.
                                cheatIndex = 0;
                            }
                            actionPending = false;
                        }
                    }
                    int choice = screenManager.update();
                    SoundPlayer.stopTrackNine();
                    if (choice != 10 && choice != 11) {
                        if (choice == 13) {
                            moveTimer = 0;
                            for (int row = 0; row < GameConstants.gridRows; row++) {
                                for (int col = 0; col < GameConstants.gridCols; col++) {
                                    board[row][col] = 0;
                                }
                            }
                            boardDirty = true;
                            cursorOffset = 0;
                            cursorCol = 0;
                            cursorRow = 0;
                            player1Col = 0;
                            player1Row = 0;
                            player2Col = 0;
                            player2Row = 0;
                            confirmPending = false;
                            blinkTimer = 0;
                            opponentStuck = false;
                            playerStuck = false;
                            fastMode = false;
                            enemyCount = 0;
                            ownCount = 0;
                            fromCol = -1;
                            fromRow = -1;
                            toCol = -1;
                            toRow = -1;
                            canFlip = true;
                            roundOver = false;
                            flipTimer = 16;
                            hitBlinkTimer = 8;
                            boardDirty = true;
                            screenState = 10;
                            gameState = 0;
                            frameCounter = 0;
                            break;
                        }
                        if (choice == 12) {
                            linePointsSum = 0;
                            pointsPopupTimer = 0;
                            chickenFrame = 0;
                            catchCount = 0;
                            linePoints = 0;
                            missCount = 0;
                            catchScore = 0;
                            levelStartScore = 0;
                            fallCount = 0;
                            fullRedraw = true;
                            firstRun = true;
                            cursor.x = GameConstants.cursorStartX;
                            cursor.y = GameConstants.cursorStartY + 15;
                            screenState = 11;
                            gameState = 7;
                            waveNumber = 0;
                            frameCounter = 0;
                            bonusDiagonalMade = false;
                            bonusColumnMade = false;
                            bonusRowMade = false;
                            break;
                        }
                        if (choice == 2) {
                            altMode = savedMode == 1;
                            currentLevel = savedLevel;
                            gameScore = savedScore;
                            livesLeft = savedLives;
                            freshStart = true;
                            screenState = 3;
                        }
                        if (choice == 3) {
                            loadHelpText();
                            persistState(false);
                            screenManager.setScreen(0);
                        }
                        if (choice == 999) {
                            screenState = 16;
                        }
                        break;
                    }
                    // A new game starts at newGameLevel; state 3 adds one before loading, so
                    // newGameLevel 0 loads level 1.
                    altMode = choice == 11;
                    currentLevel = newGameLevel;
                    gameScore = 0;
                    totalTime = 0L;
                    frameCounter = 0;
                    cellCount = 0;
                    freshStart = true;
                    screenState = 3;
                    break;
                }
                case 2:
                    handlePauseMenu();
                    break;
                case 3: {
                    cursor.x = GameConstants.cursorStartX;
                    cursor.y = GameConstants.cursorStartY + 15;
                    bestRecord = 0;
                    if (altMode) {
                        // highScores is split into thirds: the first third holds normal-mode
                        // records and the second third holds alt-mode records. Only one of these
                        // thirds is scanned for bestRecord.
                        for (int idx = highScores.length / 3; idx < highScores.length * 2 / 3; idx++) {
                            if (bestRecord < highScores[idx]) {
                                bestRecord = highScores[idx];
                            }
                        }
                    } else {
                        for (int idx = 0; idx < highScores.length / 3; idx++) {
                            if (bestRecord < highScores[idx]) {
                                bestRecord = highScores[idx];
                            }
                        }
                    }
                    cheatIndex = 0;
                    stageTime = 0L;
                    comboPending = false;
                    baseballCooldown = 0;
                    cooldownFrames = 0;
                    moodChangeTimer = 25;
                    baseballCount = 0;
                    specialActive = false;
                    cellMove = new int[320];
                    cellCols = new int[320];
                    cellRows = new int[320];
                    // This clears the old fieldCells array, which is then replaced by a fresh one, so
                    // fieldCells must already exist when this state is first reached.
                    for (int row = 0; row < GameConstants.boardHeight; row++) {
                        for (int col = 0; col < GameConstants.boardWidth; col++) {
                            fieldCells[col][row][0] = 0;
                        }
                    }
                    fieldCells = new int[GameConstants.boardWidth][GameConstants.boardHeight][2];
                    // Walls: the bottom row and two columns on each side
                    int col = GameConstants.boardWidth;
                    while (--col >= 0) {
                        fieldCells[col][GameConstants.boardHeight - 1][0] = 15;
                    }
                    int row = GameConstants.boardHeight;
                    while (--row >= 0) {
                        fieldCells[0][row][0] = 15;
                        fieldCells[1][row][0] = 15;
                        fieldCells[GameConstants.boardWidth - 2][row][0] = 15;
                        fieldCells[GameConstants.boardWidth - 1][row][0] = 15;
                    }
                    dropSpeed = 0;
                    // A bonus round comes after every fifth level, and never twice in a row or on
                    // a resumed or newly started game. currentLevel is not increased for it, so the next
                    // normal stage still loads currentLevel+1.
                    bonusRound = !freshStart && currentLevel > 0 && currentLevel % 5 == 0 && !bonusRound;
                    if (bonusRound) {
                        bonusType = nextRandom(3);
                    }
                    freshStart = false;
                    if (bonusRound) {
                        setupStage();
                    } else {
                        currentLevel++;
                        // Passing level 55 ends the game on screen 23, and dialogReturnState 7 is kept
                        // for when that screen closes.
                        if (currentLevel > 55) {
                            screenState = 14;
                            dialogReturnState = 7;
                            screenManager.setScreen(23);
                            gameCompleted = true;
                            fullRedraw = true;
                            baseballHintDue = false;
                            break;
                        }
                        configureLevel();
                    }
                    resetLevelState();
                    break;
                }
                case 4:
                    updateLevelIntro();
                    // falls through
                case 5:
                    endBonusWon();
                    break;
                case 6:
                    endBonusLost();
                    break;
                case 7:
                    // A completed key sequence either restarts the stage or ends the game
                    if (actionPending && cheatIndex < 4 && (keyCode == cheatCode[cheatIndex] || keyCode == cheatCodeAlt[cheatIndex]) && ++cheatIndex == 4) {
                        if (keyCode == cheatCode[3]) {
                            screenState = 3;
                        } else {
                            screenState = 12;
                            frameCounter = 0;
                            logoImage = null;
                            // The old image is released and memory is collected before loading, so
                            // both images never have to fit in memory at once. If the load fails,
                            // logoImage stays null.
                            System.gc();
                            try {
                                logoImage = Image.createImage("/gameover.png");
                            } catch (Exception ex) {
                            }
                        }
                    }
                    updateScenery();
                    switch (gameState) {
                        case 0: {
                            if (checkEndCondition()) {
                                frameCounter = 0;
                                gameState = 15;
                                if (bonusRound) {
                                    actionPending = false;
                                    screenState = 6;
                                    SoundPlayer.requestTrack(15);
                                }
                                break;
                            }
                            nextPieces(0);
                            break;
                        }
                        case 1: {
                            if (advanceFall(fireHeld)) {
                                int idx = firstFalling;
                                boolean landed = false;
                                // A falling piece moves two half-rows per step, so anchorRow is
                                // counted in half-rows.
                                anchorRow += 2;
                                do {
                                    int pieceCol = cellCols[idx];
                                    // cellRows holds twice the row while a piece falls
                                    int pieceRow = cellRows[idx] >> 1;
                                    // A piece takes up two cells side by side. The group lands
                                    // when any cell under any falling piece, from firstFalling to
                                    // cellCount, is filled.
                                    if (fieldCells[pieceCol][pieceRow + 1][0] > 0 || fieldCells[pieceCol + 1][pieceRow + 1][0] > 0) {
                                        landed = true;
                                        break;
                                    }
                                    idx++;
                                } while (idx < cellCount);
                                if (landed) {
                                    int settle = firstFalling;
                                    do {
                                        // The half-row count is turned back into a whole row
                                        // before each piece is written into fieldCells at cellCols
                                        // and cellCols+1.
                                        cellRows[settle] >>= 1;
                                        fieldCells[cellCols[settle]][cellRows[settle]][0] = cellColor[settle];
                                        fieldCells[cellCols[settle] + 1][cellRows[settle]][0] = cellColor[settle];
                                        settle++;
                                    } while (settle < cellCount);
                                    moving = 1;
                                    gameState = 2;
                                    break;
                                }
                                int next = firstFalling;
                                do {
                                    cellRows[next] += 2;
                                    next++;
                                } while (next < cellCount);
                            }
                            applyMove(0);
                            break;
                        }
                        case 2: {
                            if (cellCount == 0) {
                                firstFalling = cellCount;
                                gameState = 0;
                                if (comboPending) {
                                    gameState = 8;
                                    comboPending = false;
                                }
                                break;
                            }
                            if ((frameCounter & 3) == 0) {
                                int stillMoving = 0;
                                if (cellCount > 0) {
                                    sortDepth = 0;
                                    sortCellsByRow(0, cellCount - 1);
                                    moveCells(0);
                                    if (moving == 0) {
                                        gameState = 3;
                                    } else {
                                        int idx = 0;
                                        do {
                                            stillMoving = placeCell(idx, stillMoving);
                                            idx++;
                                        } while (idx < cellCount);
                                        moving = stillMoving;
                                    }
                                } else {
                                    gameState = 3;
                                }
                            }
                            break;
                        }
                        case 3: {
                            matchCount = 0;
                            baseballCount = 0;
                            markMatches(cellCount);
                            settleCells(cellCount);
                            frameCounter = 0;
                            moving = 1;
                            clearStep = 0;
                            gameState = 4;
                            if (matchCount == 0) {
                                firstFalling = cellCount;
                                gameState = 0;
                                if (blocksLeft <= 0) {
                                    gameState = 14;
                                    frameCounter = 0;
                                    if (bonusRound) {
                                        actionPending = false;
                                        screenState = 5;
                                        SoundPlayer.requestTrack(16);
                                    }
                                } else if (comboPending) {
                                    gameState = 8;
                                    comboPending = false;
                                } else if (!bonusRound && currentLevel >= 4 && cooldownFrames <= 0) {
                                    frameCounter = 0;
                                    anchorCol = (nextRandom(GameConstants.spawnSlots) << 1) + 2;
                                    specialActive = true;
                                    gameState = 9;
                                    SoundPlayer.requestTrack(0);
                                    cooldownFrames = 400;
                                    // The level-4 hint appears only once: only when configBytes[3]
                                    // is zero, and foxyHintPending is then cleared.
                                    if (foxyHintPending && configBytes[3] == 0 && currentLevel == 4) {
                                        screenManager.setScreen(17);
                                        screenState = 14;
                                        dialogReturnState = 7;
                                        fullRedraw = true;
                                        foxyHintPending = false;
                                    }
                                }
                            }
                            break;
                        }
                        case 4:
                            lockCells(0);
                            break;
                        case 8:
                            startComboDrop();
                            break;
                        case 9:
                            updateFoxyArrival();
                            break;
                        case 10:
                            updateFoxyExit();
                            break;
                        case 11:
                            startFoxyDrop();
                            break;
                        case 12: {
                            boolean moved = accumulateMotion(fireHeld);
                            int steps = 1;
                            if (actionState == 4 || actionState == 5 || actionState == 3) {
                                steps++;
                            }
                            processFall(0, moved, steps);
                            handleKey();
                            break;
                        }
                        case 13:
                            clearColumnStep(0);
                            break;
                        case 14: {
                            int runningTimers = 0;
                            int idx = 10;
                            // bonusPopupTimer is ten countdowns. The stage ends only after every piece
                            // is gone and every countdown has reached zero.
                            while (--idx >= 0) {
                                if (bonusPopupTimer[idx] > 0) {
                                    bonusPopupTimer[idx]--;
                                    runningTimers++;
                                }
                            }
                            if (cellCount == 0 && runningTimers == 0) {
                                screenState = 3;
                                livesLeft--;
                                frameCounter = 0;
                                break;
                            }
                            spawnEffect();
                            SoundPlayer.requestTrack(4);
                            break;
                        }
                        case 15:
                            if (cellCount == 0) {
                                screenState = 12;
                                frameCounter = 0;
                                break;
                            }
                            if ((frameCounter & 1) == 0) {
                                SoundPlayer.requestTrack(14);
                                if (frameCounter != 0) {
                                    cellCount--;
                                }
                                if (cellCount != 0) {
                                    cellColor[cellCount - 1] = -1;
                                }
                            }
                            break;
                        case 16:
                            updateCellAnimation();
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    if (actionPending && cheatIndex < 4 && keyCode == cheatCode[cheatIndex] && ++cheatIndex == 4) {
                        gameState = 4;
                        SoundPlayer.requestTrack(14);
                        opponentStuck = false;
                        playerStuck = false;
                    }
                    // Key -6 opens menu 1 and key -7 opens menu 10. Both pause in state 2, and
                    // resumeState holds the state to resume.
                    if (actionPending && keyCode == ACTION_PAUSE) {
                        SoundPlayer.stopOnGameState();
                        resumeState = screenState;
                        screenManager.setScreen(1);
                        screenState = 2;
                    }
                    if (actionPending && keyCode == ACTION_QUIT) {
                        SoundPlayer.stopOnGameState();
                        resumeState = screenState;
                        screenManager.setScreen(10);
                        screenState = 2;
                    }
                    // Keep the cursor inside the visible area
                    if (GameConstants.gridOriginX + (cursorCol - cursorRow) * GameConstants.tileStep + cursorOffset < 20) {
                        cursorOffset += 6;
                        if (cursorOffset > 42) {
                            cursorOffset = 42;
                        }
                    }
                    if (GameConstants.gridOriginX + (cursorCol - cursorRow) * GameConstants.tileStep + cursorOffset > GameConstants.screenWidth - 30) {
                        cursorOffset -= 6;
                        if (cursorOffset < -42) {
                            cursorOffset = -42;
                        }
                    }
                    switch (gameState) {
                        case 0:
                            loadBoard(0);
                            break;
                        case 1:
                            SoundPlayer.requestTrack(18 + configBytes[1]);
                            if (playerStuck) {
                                findBestCell(3);
                                board[toRow][toCol] = 3;
                                repaint();
                                applyCellAction(cursorCol, cursorRow, -3);
                                gameState = 3;
                            } else {
                                fastMode = false;
                                handlePlayer1Input();
                            }
                            confirmPending = true;
                            break;
                        case 2:
                            SoundPlayer.requestTrack(18 + configBytes[1]);
                            if (twoPlayers) {
                                if (opponentStuck) {
                                    findBestCell(-3);
                                    board[fromRow][fromCol] = -3;
                                    repaint();
                                    board[toRow][toCol] = -3;
                                    confirmPending = false;
                                    gameState = 3;
                                } else {
                                    handlePlayer2Input();
                                }
                                confirmPending = false;
                                break;
                            }
                            if (opponentStuck) {
                                findBestCell(-3);
                                board[fromRow][fromCol] = -2;
                                repaint();
                                if (!fastMode) {
                                    try {
                                        Thread.sleep(200L);
                                    } catch (Exception ex) {
                                    }
                                }
                                board[fromRow][fromCol] = -3;
                                board[toRow][toCol] = 4;
                                repaint();
                                if (!fastMode) {
                                    try {
                                        Thread.sleep(100L);
                                    } catch (Exception ex) {
                                    }
                                }
                                board[toRow][toCol] = -3;
                                confirmPending = false;
                                gameState = 3;
                                break;
                            }
                            if (moveTimer == 0) {
                                findBestCell(-3);
                                applyCellAction(fromCol, fromRow, 1);
                                cursorCol = fromCol;
                                cursorRow = fromRow;
                            }
                            if (moveTimer == 15) {
                                board[fromRow][fromCol] = -3;
                                board[toRow][toCol] = 4;
                            }
                            if (moveTimer == 25) {
                                board[fromRow][fromCol] = -2;
                                board[toRow][toCol] = -5;
                                applyCellAction(toCol, toRow, -2);
                                confirmPending = false;
                                gameState = 7;
                                moveTimer = -1;
                            }
                            moveTimer++;
                            repaint();
                            break;
                        case 3:
                            SoundPlayer.requestTrack(18 + configBytes[1]);
                            evaluateTurn();
                            break;
                        case 4:
                            SoundPlayer.requestTrack(16);
                            repaint();
                            updateTimedScreen();
                            break;
                        case 5:
                            updateEndScreen();
                            break;
                        case 6:
                            // A draw holds its message, as a win does, then returns to the menu.
                            updateTimedScreen();
                            break;
                        case 7:
                            captured = false;
                            SoundPlayer.requestTrack(18 + configBytes[1]);
                            updateFlip();
                            // flipTimer drops by 2 on every flip frame.
                            flipTimer -= 2;
                            if (captured) {
                                SoundPlayer.requestTrack(13);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    try {
                        // A change in chickenFrame starts a 25-frame highlight.
                        if (chickenFrame != expectedState) {
                            expectedState = chickenFrame;
                            moodIconTimer = 25;
                        }
                        if (moodIconTimer > 0) {
                            moodIconTimer--;
                        }
                        updateGame();
                        switch (gameState) {
                            case 0:
                                pointsPopupTimer = 0;
                                waveNumber++;
                                if (waveNumber > 5) {
                                    gameState = 5;
                                    break;
                                }
                                beginRound();
                                break;
                            case 1:
                            case 5:
                            case 6:
                                actionPending = false;
                                frameCounter = 0;
                                break;
                            case 2:
                                SoundPlayer.requestTrack(18 + configBytes[1]);
                                if (aimingLeft) {
                                    scrollLeft();
                                } else if (aimingRight) {
                                    scrollRight();
                                }
                                refreshRows();
                                moveItems();
                                update();
                                updateSpawns();
                                break;
                            case 4:
                                revealNextCell();
                                break;
                            case 7:
                                startIntro();
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 12:
                    checkHighScore(0);
                    break;
                case 13:
                    handleNameEntry(0);
                    break;
                case 14:
                    screenManager.update();
                    break;
                case 15:
                    handleBack();
                    break;
                default:
                    break;
            }
            repaint();
            serviceRepaints();
            frameCounter++;
            long delay = GameConstants.frameDelay - System.currentTimeMillis() + lastTickTime;
            if (delay > 0L) {
                try {
                    Thread.sleep(delay);
                } catch (Exception ex) {
                }
            }
        }
        SoundPlayer.stopOnGameState();
        persistState(false);
        AcornAvalanche.quit();
    }

    /**
     * On choice 3 the game goes back to the title screen with frameCounter 1, and the state is saved.
     */
    public final void handleBack() {
        int choice = screenManager.update();
        if (choice == 3) {
            loadHelpText();
            frameCounter = 1;
            screenState = 0;
            persistState(false);
        }
    }

    private int resetLevelState() {
        fallFraction = 0;
        fallOffset = 0;
        // Fall speed in 8.8 fixed point: whole cells and fraction
        int speed = speedScale[configBytes[2]] * dropSpeed / 4;
        fallSpeedWhole = speed >> 8;
        fallSpeedFraction = speed & 0xff;
        blocksLeft = pieceQuota;
        // The baseball threshold is four fifths of the quota; for example, a quota of 50 gives 40.
        baseballThreshold = (blocksLeft << 2) / 5;
        cooldownFrames = 400;
        if (activeGroup < 0) {
            activeGroup = nextRandom(shapeCount);
            if (activeGroup >= 0) {
                activeUnitCount = patternSizes[activeGroup];
                int idx = activeUnitCount;
                while (--idx >= 0) {
                    nextColors[idx] = nextRandom(colorCount) + 1;
                }
            }
        }
        gameState = 0;
        // The layout list is read one position lower than the count list, so blockerLayout 0 has no
        // blockers, given that blockerCounts[0] is 0.
        int layout = blockerLayout - 1;
        int block = blockerCounts[blockerLayout];
        while (--block >= 0) {
            int col = blockerPatterns[layout][block][0];
            int row = blockerPatterns[layout][block][1];
            blockerCols[block] = col;
            blockerRows[block] = row;
            fieldCells[col][row][0] = 14;
            fieldCells[col + 1][row][0] = 14;
        }
        frameCounter = 0;
        actionPending = false;
        if (screenState != 14) {
            screenState = 4;
        }
        acornColor = 0;
        return block;
    }

    private void configureLevel() {
        int tier = (currentLevel - 1) / 5;
        colorCount = 5;
        shapeCount = 6;
        if (!altMode) {
            if (bestLevel < currentLevel) {
                bestLevel = currentLevel;
            }
            // In normal mode there are 4, 5 or 6 colors in turn by tier. With 4 colors only 3 of
            // the shapes spawn; alt mode always uses 5 colors and all 6 shapes.
            colorCount = 4 + tier % 3;
            shapeCount = colorCount;
            if (shapeCount == 4) {
                shapeCount--;
            }
        } else if (altBestLevel < currentLevel) {
            altBestLevel = currentLevel;
        }
        // gameData row 1 holds the speed of each level, and row 0 holds the quota, read as
        // unsigned so values of 128 to 255 work.
        dropSpeed = gameData[1][currentLevel - 1];
        pieceQuota = gameData[0][currentLevel - 1] & 0xff;
        blockerLayout = 0;
        if (currentLevel == 31) {
            blockerLayout = 7;
        }
        if (currentLevel <= 50 && currentLevel % 5 == 0) {
            if (currentLevel / 5 >= 7) {
                blockerLayout = currentLevel / 5 + 1;
            } else {
                blockerLayout = currentLevel / 5;
            }
        }
        firstFalling = 0;
        cellCount = 0;
    }

    public static int revealCol;
    public static int revealRow;
    public static int scrollProgress;
    public static int cursorColumn;
    public static boolean spawnRequested;
    public static int filledCells;
    public static boolean boardSettled;
    public static boolean popPending;
    public static boolean lockedBoard;

    private void setupStage() {
        livesLeft = 5;
        switch (bonusType) {
            case 0:
                colorCount = 5;
                shapeCount = 6;
                dropSpeed = 6;
                pieceQuota = 50;
                blockerLayout = 0;
                cellCount = 0;
                firstFalling = 0;
                break;
            case 1:
                int count = 0;
                for (int i = 0; i < 10; i++) {
                    cellCols[count] = 2 * (i + 1) + 1;
                    cellRows[count] = GameConstants.GRID_ROWS - 2;

                    cellColor[count] = 13;
                    fieldCells[cellCols[count]][cellRows[count]][0] = 13;
                    fieldCells[cellCols[count] + 1][cellRows[count]][0] = 13;
                    count++;
                }
                for (int i = 0; i < 10; i++) {
                    if (nextRandom(7) > 2) {
                        cellCols[count] = 2 * (i + 1);
                        cellRows[count] = GameConstants.GRID_ROWS - 3;

                        cellColor[count] = 13;
                        fieldCells[cellCols[count]][cellRows[count]][0] = 13;
                        fieldCells[cellCols[count] + 1][cellRows[count]][0] = 13;
                        count++;
                    }
                }
                firstFalling = count;
                cellCount = count;

                colorCount = 5;
                shapeCount = 6;
                dropSpeed = 6;
                pieceQuota = count;
                blockerLayout = 0;
                break;
            case 2:
                targetColor = nextRandom(5) + 1;

                colorCount = 5;

                shapeCount = 6;
                dropSpeed = 6;
                pieceQuota = 20;
                blockerLayout = 0;

                cellCount = 0;
                firstFalling = 0;
                break;
            default:
                break;
        }
        screenState = 14;
        dialogReturnState = 7;
        screenManager.setScreen(32 + bonusType);
        fullRedraw = true;
        baseballHintDue = false;
    }

    private void endBonusLost() {
        if (actionPending && frameCounter > 40) {
            SoundPlayer.stopOnGameState();
            screenState = 3;
        }
    }

    private void endBonusWon() {
        if (actionPending && frameCounter > 40) {
            if ((!ScreenManager.enabledItems[2] && !ScreenManager.enabledItems[4] && finishCode < 4) | !(ScreenManager.enabledItems[2] && ScreenManager.enabledItems[4] || finishCode >= 2)) {
                ++finishCode;
            } else {
                gameScore += 100000;
            }
            SoundPlayer.stopOnGameState();
            screenState = 3;
        }
    }

    private void updateLevelIntro() {
        levelIntroShown = true;

        if (frameCounter >= GameConstants.ROUND_TIME) {
            frameCounter = 0;
            actionPending = false;

            screenState = 7;
            levelIntroShown = false;
        }

        if (actionPending) {
            frameCounter = 0;
            actionPending = false;

            screenState = 7;
            levelIntroShown = false;
        }

        //SFX
        if (currentLevel == 11 || currentLevel == 21 || currentLevel == 31 || currentLevel == 41) {
            SoundPlayer.requestTrack(21);
        }
    }

    private void handlePauseMenu() {
        switch (screenManager.update()) {
            case 10:
                screenState = resumeState;
                return;
            case 12:
                screenState = 1;
                screenManager.setScreen(0);
                persistState(false);
                return;
            case 13:
                screenManager.setScreen(21);
                return;
            case 14:
                screenManager.setScreen(1);
                return;
            case 999:
                screenState = 16;
                break;
            default:
                break;
        }
    }

    private int checkHighScore(int rank) {
        if (frameCounter >= 40) {
            if (!altMode) {
                // count the table entries below the score
                for (rank = 0; rank < 5 && highScores[rank] < gameScore; rank++) {}
                scoreRank = rank;
                if (rank > 0) {
                    screenState = 13;
                } else {
                    SoundPlayer.stopOnGameState();
                    screenManager.setScreen(0);
                    persistState(false);
                    screenState = 1;
                }
            } else {
                for (rank = 5; rank < 10 && highScores[rank] < gameScore; rank++) {}
                scoreRank = rank;
                if (rank > 5) {
                    screenState = 13;
                } else {
                    SoundPlayer.stopOnGameState();
                    screenManager.setScreen(0);
                    persistState(false);
                    screenState = 1;
                }
            }
        } else {
            SoundPlayer.requestTrack(17);
        }
        return rank;
    }

    private void updateTitleScreen() {
        // Loading is spread across frames by frameCounter: resources at frame 0, the sound prompt at
        // 1, the title image at 3, and the switch to the game-over image from 110 on.
        if (frameCounter == 0) {
            loadResources();
            System.gc();
        }
        if (frameCounter == 1 && soundEnabled) {
            screenManager.setScreen(11);
            screenState = 15;
        }
        if (frameCounter == 3) {
            try {
                splashImage = Image.createImage("/title.png");
            } catch (Exception e) {
            }

            SoundPlayer.requestTrack(22);
        }
        if (frameCounter == 110) {
            splashImage = null;
        }
        if (frameCounter >= 110) {
            logoImage = null;
            System.gc();
            try {
                logoImage = Image.createImage("/gameover.png");
            } catch (Exception e) {
            }

            screenManager.setScreen(0);
            screenState = 1;
        }
    }

    private final int revealNextCell() {
        if (revealRow >= 0) {
            if (revealCol == 0) {
                --revealRow;
                revealCol = GameConstants.CELL_COLS;
            }
            revealCol--;
            if (revealRow >= 0) {
                catchScore += 10;
                popAge[revealCol][revealRow] = 1;
            }
        }
        int growing = 0;
        int col = GameConstants.CELL_COLS;
        while (--col >= 0) {
            int row = GameConstants.CELL_ROWS;
            while (--row >= 0) {
                int age;
                if (cellState[col][row] == 7 || (age = popAge[col][row]) <= 0) {
                    continue;
                }
                if (age > 6) {
                    cellState[col][row] = 7;
                    continue;
                }
                popAge[col][row]++;
                growing++;
            }
        }
        if (growing == 0) {
            gameState = 0;
        }
        return col;
    }

    private void updateSpawns() {
        if (((waveNumber < 4 && brickCount >= waveGoal) || (waveNumber == 4 && bonusColumnMade && bonusRowMade && bonusDiagonalMade) || (waveNumber == 5 && itemsSpawned > 100)) && boardSettled && !lockedBoard) {
            revealCol = 0;
            revealRow = GameConstants.CELL_ROWS;
            gameState = 4;

            SoundPlayer.requestTrack(4);
        }

        // Glint on a random falling item or settled cell
        if (glintTimer == 0) {
            if (nextRandom(50) == 0) {
                glintMode = nextRandom(4);
                // No pick while a clear is pending: its cells are not in state 5.
                if ((filledCells > 0) && (glintMode != 0) && !popPending) {
                    do {
                        glintCol = nextRandom(GameConstants.CELL_COLS);
                        // The row is in range 0..filledCells/CELL_COLS, and it is clamped below
                        // CELL_ROWS only when it lands exactly on CELL_ROWS. The loop retries
                        // until it finds a filled cell in state 5.
                        glintRow = nextRandom(filledCells / GameConstants.CELL_COLS + 1);
                        if (glintRow == GameConstants.CELL_ROWS) {
                            glintRow--;
                        }
                    }
                    while ((cellBase[glintRow][glintCol] == 0) || (cellState[glintRow][glintCol] != 5));
                    // glintTimer counts down ten calls before the next random pick can happen.
                    glintTimer = 10;
                } else if ((count > 0) && (glintMode == 0)) {
                    glintItem = nextRandom(count);

                    if (glintItem == count) {
                        glintItem--;
                    }
                    glintTimer = 10;
                }
            }
        } else {
            glintTimer--;
        }
    }

    private final int refreshRows() {
        int rowQueued;

        cursorColumn = (cursorX - (GameConstants.SCROLL_MIN + 30)) / GameConstants.COLUMN_WIDTH;
        for (rowQueued = 0; rowQueued < count; rowQueued++) {
            // Items in state 2 follow the cursor horizontally.
            if (itemState[rowQueued] == 2) {
                itemX[rowQueued] = cursorX + GameConstants.ITEM_OFFSET_X;
            }
        }
        // spawnIntervals is indexed by waveNumber - 1, so waveNumber must be at least 1. A pending
        // spawnRequested forces one immediate spawn, which then clears it.
        if ((frameCounter % spawnIntervals[waveNumber - 1] == 0 || spawnRequested) && !popPending && !lockedBoard) {
            spawnRequested = false;
            spawn();
        }
        return rowQueued;
    }

    private void scrollRight() {
        // A drag moves SCROLL_SPEED per call until scrollProgress passes SCROLL_STEPS. Any overshoot is
        // then walked back one pixel at a time, so one drag always totals SCROLL_STEPS unless the
        // edge clamp stops it first.
        if (scrollProgress < GameConstants.SCROLL_STEPS) {
            scrollProgress += GameConstants.SCROLL_SPEED;
            cursorX += GameConstants.SCROLL_SPEED;
            if (cursorX > GameConstants.SCROLL_MAX + 30) {
                cursorX = GameConstants.SCROLL_MAX + 30;
                aimingRight = false;
            }
        } else {
            while (scrollProgress > GameConstants.SCROLL_STEPS) {
                cursorX--;
                scrollProgress--;
            }
            aimingRight = false;
        }
    }

    private void scrollLeft() {
        if (scrollProgress < GameConstants.SCROLL_STEPS) {
            scrollProgress += GameConstants.SCROLL_SPEED;
            cursorX -= GameConstants.SCROLL_SPEED;
            if (cursorX < GameConstants.SCROLL_MIN + 30) {
                cursorX = GameConstants.SCROLL_MIN + 30;
                aimingLeft = false;
            }
        } else {
            while (scrollProgress > GameConstants.SCROLL_STEPS) {
                cursorX++;
                scrollProgress--;
            }
            aimingLeft = false;
        }
    }

    private void beginRound() {
        resetGame();
        // configBytes[3] == 0 turns on the help dialogs. Messages 48 and up are indexed by
        // waveNumber, starting from 1.
        if (configBytes[3] == 0) {
            screenManager.setScreen(48 + waveNumber - 1);
            screenState = 14;
            moodIconTimer = 25;
            dialogReturnState = 11;
            fullRedraw = true;
        }
        gameState = 2;
        spawnRequested = true;
    }

    private void startIntro() {
        if (firstRun && configBytes[3] == 0) {
            screenManager.setScreen(18);
            screenState = 14;
            dialogReturnState = 11;
            fullRedraw = true;
            linePointsSum = 0;

            levelStartScore = 0;
            catchScore = 0;

            gameState = 0;
            firstRun = false;
            return;
        }
        if (firstRun) {
            screenState = 11;
            linePointsSum = 0;

            levelStartScore = 0;
            catchScore = 0;

            gameState = 0;
            firstRun = false;
        }
    }

    private void updateFlip() {
        // This only acts once flipTimer runs out. The first pass tries the move, and a second pass
        // with roundOver set undoes it. flipTimer is reset to 16 in both cases.
        if (flipTimer <= 0) {
            if (canFlip) {
                canFlip = false;
                roundOver = true;
                if (!confirmPending && !twoPlayers) {
                    // A non-zero result ends the turn at once and reverts by -6. A zero result
                    // waits 100 ms, and the revert then comes on the next call through the
                    // roundOver branch.
                    if (applyCellAction(toCol, toRow, 0) != 0) {
                        roundOver = false;
                        applyCellAction(0, 0, -6);
                        canFlip = true;
                        gameState = 3;
                    } else {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (applyCellAction(cursorCol, cursorRow, -1) != 0) {
                        roundOver = false;
                        applyCellAction(0, 0, 6);
                        canFlip = true;
                        gameState = 3;
                    } else {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    }
                }
                flipTimer = 16;
            } else if (roundOver) {
                roundOver = false;
                if (!confirmPending && !twoPlayers) {
                    applyCellAction(0, 0, -6);
                    canFlip = true;
                } else {
                    applyCellAction(0, 0, 6);
                    canFlip = true;
                }
                flipTimer = 16;
                gameState = 3;
            }
        }
    }

    private void updateEndScreen() {
        if (moveTimer == 0) {
            if (twoPlayers) {
                SoundPlayer.requestTrack(16);
            } else {
                SoundPlayer.requestTrack(17);
            }
        }
        repaint();
        if (moveTimer > 40) {
            moveTimer = 0;
            screenState = 1;
            screenManager.setScreen(0);
            return;
        }
        moveTimer++;
    }

    private void updateTimedScreen() {
        if (moveTimer > 40) {
            moveTimer = 0;
            screenManager.setScreen(0);
            screenState = 1;
            return;
        }
        moveTimer++;
    }

    private void evaluateTurn() {
        switch (applyCellAction(0, 0, 4)) {
            case 0:
                switch (applyCellAction(0, 0, 5)) {
                    case 1:
                        opponentStuck = true;
                        fastMode = true;
                        break;
                    case 2:
                        playerStuck = true;
                        break;
                    default:
                        break;
                }
                // When confirmPending is set, the turn is taken from the second player's marker;
                // otherwise it is taken from the 3-side marker.
                if (confirmPending) {
                    if (!playerStuck) {
                        gameState = 2;
                    } else {
                        gameState = 1;
                    }
                    cursorCol = player2Col;
                    cursorRow = player2Row;
                    return;
                }
                if (!opponentStuck) {
                    gameState = 1;
                } else {
                    gameState = 2;
                }
                cursorCol = player1Col;
                cursorRow = player1Row;
                break;
            case 1:
                gameState = 4;
                SoundPlayer.requestTrack(14);
                opponentStuck = false;
                playerStuck = false;
                return;
            case 2:
                gameState = 5;
                opponentStuck = false;
                playerStuck = false;
                return;
            case 3:
                gameState = 6;
                opponentStuck = false;
                playerStuck = false;
                return;
            default:
                break;
        }
    }

    private void handlePlayer2Input() {
        if (actionPending) {
            switch (keyCode) {
                case -5:
                case '5':
                    switch (board[cursorRow][cursorCol]) {
                        case -3:
                            applyCellAction(cursorCol, cursorRow, 2);
                            if (applyCellAction(cursorCol, cursorRow, 3) == 0) {
                                board[cursorRow][cursorCol] = -2;
                            }
                            break;
                        case -2:
                            applyCellAction(cursorCol, cursorRow, 2);
                            break;
                        case -1:
                            board[cursorRow][cursorCol] = -5;
                            applyCellAction(cursorCol, cursorRow, -5);
                            player2Col = cursorCol;
                            player2Row = cursorRow;
                            gameState = 7;
                            break;
                        case 1:
                            board[cursorRow][cursorCol] = -5;
                            applyCellAction(cursorCol, cursorRow, -5);
                            player2Col = cursorCol;
                            player2Row = cursorRow;
                            gameState = 7;
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case '6':
                    moveCursor(cursorCol, cursorRow, 1, 0);
                    break;
                case -3:
                case '4':
                    moveCursor(cursorCol, cursorRow, -1, 0);
                    break;
                case -2:
                case '8':
                    moveCursor(cursorCol, cursorRow, 0, 1);
                    break;
                case -1:
                case '2':
                    moveCursor(cursorCol, cursorRow, 0, -1);
                    break;
                case '1':
                    moveCursor(cursorCol, cursorRow, -1, -1);
                    break;
                case '3':
                    moveCursor(cursorCol, cursorRow, 1, -1);
                    break;
                case '7':
                    moveCursor(cursorCol, cursorRow, -1, 1);
                    break;
                case '9':
                    moveCursor(cursorCol, cursorRow, 1, 1);
                    break;
                default:
                    break;
            }
            applyCellAction(cursorCol, cursorRow, -3);
            actionPending = false;
        }
    }

    private void handlePlayer1Input() {
        if (actionPending) {
            switch (keyCode) {
                case -5:
                case '5':
                    // This mirrors handlePlayer2Input for the other side: ±1 cells become 5, and 3
                    // drops to 2.
                    switch (board[cursorRow][cursorCol]) {
                        case -1:
                            SoundPlayer.requestTrack(4);
                            board[cursorRow][cursorCol] = 5;
                            applyCellAction(cursorCol, cursorRow, -5);
                            player1Col = cursorCol;
                            player1Row = cursorRow;
                            gameState = 7;
                            break;
                        case 1:
                            SoundPlayer.requestTrack(4);
                            board[cursorRow][cursorCol] = 5;
                            applyCellAction(cursorCol, cursorRow, -5);
                            player1Col = cursorCol;
                            player1Row = cursorRow;
                            gameState = 7;
                            break;
                        case 2:
                            applyCellAction(cursorCol, cursorRow, 2);
                            break;
                        case 3:
                            applyCellAction(cursorCol, cursorRow, 2);
                            if (applyCellAction(cursorCol, cursorRow, 3) == 0) {
                                board[cursorRow][cursorCol] = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case '6':
                    moveCursor(cursorCol, cursorRow, 1, 0);
                    break;
                case -3:
                case '4':
                    moveCursor(cursorCol, cursorRow, -1, 0);
                    break;
                case -2:
                case '8':
                    moveCursor(cursorCol, cursorRow, 0, 1);
                    break;
                case -1:
                case '2':
                    moveCursor(cursorCol, cursorRow, 0, -1);
                    break;
                case '1':
                    moveCursor(cursorCol, cursorRow, -1, -1);
                    break;
                case '3':
                    moveCursor(cursorCol, cursorRow, 1, -1);
                    break;
                case '7':
                    moveCursor(cursorCol, cursorRow, -1, 1);
                    break;
                case '9':
                    moveCursor(cursorCol, cursorRow, 1, 1);
                    break;
                default:
                    break;
            }
            applyCellAction(cursorCol, cursorRow, -3);
            actionPending = false;
        }
    }

    private final int loadBoard(int row) {
        moveTimer = 0;
        cursor.x = GameConstants.CURSOR_START_X;
        cursor.y = GameConstants.CURSOR_START_Y + 15;
        cursorOffset = 0;

        try {
            InputStream input = getClass().getResourceAsStream("infection.bin");
            // pick one of the stored boards at random
            input.skip(nextRandom(9) * GameConstants.BOARD_ROWS * GameConstants.BOARD_COLS);
            // The loop reuses the parameter as the row index. The returned value is
            // therefore always BOARD_ROWS, not the value passed in.
            for (row = 0; row < GameConstants.BOARD_ROWS; row++) {
                for (int x = 0; x < GameConstants.BOARD_COLS; x++) {
                    board[row][x] = input.read();
                    if (board[row][x] > 127) {
                        board[row][x] = board[row][x] - 256;
                    }

                    // remember where the 3 and -3 cells start
                    if (board[row][x] == 3) {
                        player1Col = x;
                        player1Row = row;
                    }
                    if (board[row][x] == -3) {
                        player2Col = x;
                        player2Row = row;
                    }
                }
            }
            input.close();
        } catch (Exception e) {

        }

        confirmPending = false;

        if (boardDirty && configBytes[3] == 0) {
            screenManager.setScreen(19);
            screenState = 14;
            dialogReturnState = 10;
            fullRedraw = true;
            boardDirty = false;
            fastMode = false;
        }

        gameState = 3;
        opponentStuck = false;
        playerStuck = false;
        return row;
    }

    private void updateFoxyExit() {
        if (frameCounter >= 9) {
            frameCounter = 0;
            specialActive = false;
            clearStep = 0;
            gameState = 4;
        }
    }

    private void updateFoxyArrival() {
        if (frameCounter >= 9) {
            gameState = 11;
        }
        SoundPlayer.requestTrack(6);
    }

    private final void updateCellAnimation() {
        if (shuffleProgress == 0) {
            if (cellCount > 0) {
                int cell = 0;
                // A do-while runs the body once even when cellCount is 0, so the check above
                // protects this pass; the loops below test cellCount first.
                do {
                    int color = nextRandom(colorCount) + 1;
                    if (fieldCells[cellCols[cell]][cellRows[cell]][0] <= 6) {
                        shuffleGrid[cellCols[cell]][cellRows[cell]] = color;
                        shuffleGrid[cellCols[cell] + 1][cellRows[cell]] = color;
                        shuffleColors[cell] = color;
                    }
                    ++cell;
                }
                while (cell < cellCount);
            }
            shuffleProgress += shuffleStep;
            return;
        }
        if (shuffleProgress >= GameConstants.STEP_SIZE) {
            --shuffleStep;
            shuffleProgress = 0;
            if (shuffleStep <= 1) {
                shuffleStep = 8;
                int cell = 0;
                while (cell < cellCount) {

                    if (fieldCells[cellCols[cell]][cellRows[cell]][0] <= 6) {
                        cellColor[cell] = shuffleColors[cell];
                        fieldCells[cellCols[cell]][cellRows[cell]][0] = shuffleGrid[cellCols[cell]][cellRows[cell]];
                        fieldCells[cellCols[cell] + 1][cellRows[cell]][0] = shuffleGrid[cellCols[cell] + 1][cellRows[cell]];
                    }
                    ++cell;
                }
                frameCounter = 0;
                specialActive = false;
                clearStep = 0;
                gameState = 4;
                return;
            }
            int cell = 0;
            while (cell < cellCount) {
                if (fieldCells[cellCols[cell]][cellRows[cell]][0] <= 6) {
                    int color = nextRandom(colorCount) + 1;
                    cellColor[cell] = shuffleColors[cell];
                    shuffleColors[cell] = color;
                    fieldCells[cellCols[cell]][cellRows[cell]][0] = shuffleGrid[cellCols[cell]][cellRows[cell]];
                    shuffleGrid[cellCols[cell]][cellRows[cell]] = color;
                    fieldCells[cellCols[cell] + 1][cellRows[cell]][0] = shuffleGrid[cellCols[cell] + 1][cellRows[cell]];
                    shuffleGrid[cellCols[cell] + 1][cellRows[cell]] = color;
                }
                ++cell;
            }
            return;
        }
        shuffleProgress += shuffleStep >> 1;
        if (shuffleProgress > GameConstants.STEP_SIZE) {

            shuffleProgress = GameConstants.STEP_SIZE;
        }
    }

    private final int clearColumnStep(int index) {
        if ((frameCounter & 3) == 0) {
            int cell;

            if (((cell = fieldCells[anchorCol][anchorRow][0]) > 0) && (cell < 14)) {
                fieldCells[anchorCol][anchorRow][0] = -1;
            }
            if (((cell = fieldCells[anchorCol + 1][anchorRow][0]) > 0) && (cell < 14)) {
                fieldCells[anchorCol + 1][anchorRow][0] = -1;
            }
            if (anchorRow++ >= GameConstants.GRID_ROWS - 2) {
                frameCounter = 0;
                clearStep = 0;
                gameState = 4;
            }
            index = cellCount;
            while (--index >= 0) {
                if ((fieldCells[cellCols[index]][cellRows[index]][0] < 0) || (fieldCells[cellCols[index] + 1][cellRows[index]][0] < 0)) {
                    cellColor[index] = -1;
                }
            }
        }
        return index;
    }

    private final boolean accumulateMotion(boolean moving) {
        if (!moving) {
            if (actionState > 3) {
                // This adds 1.5 times the normal amount. Example: fallSpeedWhole = 6 gives 6 + 3 = 9.
                fallOffset += fallSpeedWhole + (fallSpeedWhole >> 1);
                fallFraction += fallSpeedFraction + (fallSpeedFraction >> 1);
            } else {
                fallOffset += fallSpeedWhole;
                fallFraction += fallSpeedFraction;
            }
            // fallFraction holds a fraction in 1/256 units. Once it reaches 256, one whole
            // unit carries into fallOffset. Only one carry happens per call, so a fallSpeedFraction
            // above 256 leaves the fraction above 256 until later calls.
            if (fallFraction >= 256) {
                fallOffset++;
                fallFraction -= 256;
            }
            // A move is signalled at most once per call. Any excess over STEP_SIZE stays in
            // fallOffset, so speed carries over into later frames and is not lost.
            if (fallOffset >= GameConstants.STEP_SIZE) {
                moving = true;
                fallOffset -= GameConstants.STEP_SIZE;
            }
        }
        return moving;
    }

    public static int removedCount;
    public static int groupColor;
    public static int groupSize;
    
    private int processFall(int group, boolean canDrop, int ticks)
    {
        if(canDrop)
            for(--ticks; ticks >= 0; ticks--)
            {
                if(actionState == 5)
                {
                    int randomColor = nextRandom(colorCount) + 1;
                    fieldCells[anchorCol][anchorRow - 1][0] = randomColor;
                    fieldCells[anchorCol + 1][anchorRow - 1][0] = randomColor;
                    cellCols[cellCount] = anchorCol;
                    cellRows[cellCount] = anchorRow - 1;
                    cellColor[cellCount++] = randomColor;
                }
                int leftCell = fieldCells[anchorCol][anchorRow + 1][0];
                int rightCell = fieldCells[anchorCol + 1][anchorRow + 1][0];
                // Both cells below are free, so the piece falls a row. The preview colour cycles
                // through the colorCount colours each row unless the drop key was pressed.
                if(leftCell <= 0 && rightCell <= 0)
                {
                    anchorRow++;
                    if(!fireHeld)
                    {
                        acornColor++;
                        acornColor %= colorCount;
                    }
                    continue;
                }
                if(leftCell == 14 || rightCell == 14)
                {
                    // slide sideways until no cell of type 14 is below
                    int step = 1;
                    if(rightCell == 14)
                        step = -1;
                    for(; leftCell == 14 || rightCell == 14; leftCell = fieldCells[anchorCol][anchorRow + 1][0], rightCell = fieldCells[anchorCol + 1][anchorRow + 1][0])
                        anchorCol += step;
    
                    continue;
                }
                group = applySpecialEffect(group, leftCell, rightCell);
                frameCounter = 0;
                if(specialActive)
                {
                    if(gameState == 16)
                        break;
                    gameState = 10;
                    break;
                }
                if(gameState != 13)
                {
                    clearStep = 0;
                    gameState = 4;
                }
                break;
            }
    
        return group;
    }

    private int applySpecialEffect(int group, int leftCell, int rightCell)
    {
        switch(actionState)
        {
        case 0:
            // Any falling-pair entry whose colour is acornColor + 1 is marked -1. The stored colour
            // is 1-based and acornColor runs 0..colorCount-1, so the colour shown while falling
            // matches this test.
            for(group = cellCount; --group >= 0;)
                if(cellColor[group] == acornColor + 1)
                    cellColor[group] = -1;
    
            break;
    
        case 1:
            anchorRow++;
            frameCounter = 0;
            gameState = 13;
            break;
    
        case 2:
            if(leftCell <= 12 || rightCell <= 12)
            {
                int centerCol = anchorCol;
                int centerRow = anchorRow + 1;
                if(((centerCol + centerRow) & 1) == 0)
                    centerCol--;
                for(int dRow = -1; dRow <= 1; dRow++)
                {
                    int row = centerRow + dRow;
                    if(row >= 0 && row < GameConstants.boardRows)
                    {
                        int halfWidth = dRow;
                        if(dRow < 0)
                            halfWidth = -dRow;
                        // The half-width is |dRow| + 3. The centre row (dRow = 0) clears dCol from -3 to 2,
                        // six columns; the rows above and below (dRow = ±1) clear dCol from -4 to 3,
                        // eight columns. Only cells holding 1..12 are touched, so special cells
                        // above 12 survive.
                        halfWidth += 3;
                        for(int dCol = -halfWidth; dCol < halfWidth; dCol++)
                        {
                            int col = centerCol + dCol;
                            if(col >= 0 && col < GameConstants.boardColumns && fieldCells[col][row][0] > 0 && fieldCells[col][row][0] <= 12)
                                fieldCells[col][row][0] = -1;
                        }
    
                    }
                }
    
                for(group = cellCount; --group >= 0;)
                    if(fieldCells[cellCols[group]][cellRows[group]][0] < 0)
                        cellColor[group] = -1;
    
            }
            break;
    
        case 3:
            if(leftCell <= 12 || rightCell <= 12)
            {
                SoundPlayer.requestTrack(0);
                int centerCol = anchorCol;
                int centerRow = anchorRow + 1;
                if(((centerCol + centerRow) & 1) == 0)
                    centerCol--;
                for(int dRow = -1; dRow <= 1; dRow++)
                {
                    int row = centerRow + dRow;
                    if(row >= 0 && row < GameConstants.boardRows)
                    {
                        int halfWidth = dRow;
                        if(dRow < 0)
                            halfWidth = -dRow;
                        halfWidth += 3;
                        for(int dCol = -halfWidth; dCol < halfWidth; dCol++)
                        {
                            int col = centerCol + dCol;
                            if(col >= 0 && col < GameConstants.boardColumns && fieldCells[col][row][0] > 0 && fieldCells[col][row][0] <= 12)
                                fieldCells[col][row][0] = 7;
                        }
    
                    }
                }
    
                for(group = cellCount; --group >= 0;)
                    if(fieldCells[cellCols[group]][cellRows[group]][0] == 7)
                        cellColor[group] = 7;
    
            }
            break;
    
        case 4:
            if(leftCell <= 12 || rightCell <= 12)
            {
                frameCounter = 0;
                gameState = 16;
            }
            break;
        }
        return group;
    }

    private void handleKey()
    {
        if(actionPending && (actionState == 0 || actionState == 1 || actionState == 2))
            if(keyCode == -2 || keyCode == 56)
            {
                fireHeld = true;
                return;
            }
            else
                switch(keyCode)
                {
                case -4:
                case 54: // '6'
                    // A move goes 2 columns so the pair stays on its grid. Both rows the piece
                    // covers, anchorRow-1 and anchorRow, must be empty where it would land.
                    if(fieldCells[anchorCol + 3][anchorRow - 1][0] == 0 && fieldCells[anchorCol + 2][anchorRow - 1][0] == 0 && fieldCells[anchorCol + 3][anchorRow][0] == 0 && fieldCells[anchorCol + 2][anchorRow][0] == 0)
                        anchorCol += 2;
                    actionPending = false;
                    break;
    
                case -3:
                case 52: // '4'
                    if(fieldCells[anchorCol - 2][anchorRow - 1][0] == 0 && fieldCells[anchorCol - 1][anchorRow - 1][0] == 0 && fieldCells[anchorCol - 2][anchorRow][0] == 0 && fieldCells[anchorCol - 1][anchorRow][0] == 0)
                        anchorCol -= 2;
                    actionPending = false;
                    break;
                }
    }

    private void startFoxyDrop()
    {
        fireHeld = false;
        anchorRow = 2;
        // Actions 3..5 are drawn here, while startComboDrop draws 0..2; the two ranges never overlap.
        actionState = 3 + nextRandom(3);
        gameState = 12;
    }
    
    private void startComboDrop()
    {
        acornColor = 0;
        fireHeld = false;
        anchorCol = GameConstants.centerColumn - 1;
        anchorRow = 2;
        actionState = nextRandom(3);
        SoundPlayer.requestTrack(13);
        frameCounter = 0;
        gameState = 12;
    }

    private int lockCells(int group)
    {
        // The post-increment makes this run only on the sixth consecutive call after clearStep is
        // reset to 0. Calls with clearStep 0..4 only count frames.
        if(clearStep++ >= 5)
        {
            comboX = 0;
            comboY = 0;
            int validCells = 0;
            removedCount = 0;
            for(group = cellCount; --group >= 0;)
            {
                int col = cellCols[group];
                int row = cellRows[group];
                if(cellColor[group] < 0)
                {
                    comboX += col;
                    comboY += row;
                    validCells++;
                    fieldCells[col][row][0] = 0;
                    fieldCells[col + 1][row][0] = 0;
                    cellCount--;
                    int lastCol = cellCols[cellCount];
                    int lastRow = cellRows[cellCount];
                    cellCols[group] = lastCol;
                    cellRows[group] = lastRow;
                    cellColor[group] = fieldCells[lastCol][lastRow][0] & 255;
                    removedCount++;
                    if(bonusRound)
                        switch(bonusType)
                        {
                        case 0:
                            blocksLeft--;
                            break;
    
                        case 1:
                            if(baseballsHit > 0)
                            {
                                baseballsHit--;
                                blocksLeft--;
                            }
                            break;
                        }
                    else
                        blocksLeft--;
                    SoundPlayer.requestTrack(14);
                }
            }
    
            if(validCells > 0)
            {
                comboX /= validCells;
                comboY /= validCells;
                comboX *= GameConstants.cellWidth;
                comboY *= GameConstants.cellHeight;
                comboX += GameConstants.cellWidth + GameConstants.boardOriginX;
                comboY += GameConstants.halfCellHeight + GameConstants.boardOriginY;
                comboTimer = 30;
            }
            // Each removed pair beyond three scores 500: 5 pairs give comboMultiplier 2 and 1000
            // points. Below four pairs, points is zero or negative, so gameScore is not
            // raised. cooldownFrames is still reduced by points, so a negative value raises it.
            comboMultiplier = removedCount - 3;
            int points;
            if((points = 500 * comboMultiplier) > 0)
                gameScore += points;
            if(cooldownFrames > 0)
                cooldownFrames -= points;
    
            gameState = 2;
        }
        return group;
    }

    private void spawnEffect()
    {
        if((frameCounter & 1) == 0)
        {
            if(frameCounter != 0 && cellCount > 0)
                cellCount--;
            if(cellCount > 0)
            {
                cellColor[cellCount - 1] = -1;
                gameScore += 50;
                // The ten effect slots are reused in turn. Slot = (frameCounter / 2) mod 10.
                int slot = (frameCounter >> 1) % 10;
                bonusPopupX[slot] = GameConstants.cellWidth * cellCols[cellCount - 1] + GameConstants.boardOriginX;
                bonusPopupY[slot] = GameConstants.cellHeight * cellRows[cellCount - 1] + (GameConstants.boardOriginY - 10) - 15;
                bonusPopupTimer[slot] = 10;
            }
        }
    }
    
    private int settleCells(int pairIndex)
    {
        for(; --pairIndex >= 0;)
        {
            int bx = cellCols[pairIndex];
            int by = cellRows[pairIndex];
            int cell;
            if(bx >= 0 && bx < GameConstants.boardColumns - 1 && by >= 0 && by < GameConstants.boardRows && ((cell = fieldCells[bx][by][0] & 255) & 15) <= 6)
            {
                if((cell >> 4) - 1 < 10)
                    cell = -1;
                else
                    cell &= 15;
                fieldCells[bx][by][0] = cell;
                fieldCells[bx + 1][by][0] = cell;
                cellColor[pairIndex] = cell;
            }
        }
    
        if(baseballCount > 0)
        {
            int count = baseballCount;
            baseballsHit = 0;
            for(; --count >= 0;)
            {
                int fx = baseballCols[count];
                int fy = baseballRows[count];
                if(fx >= 0 && fx < GameConstants.boardColumns - 1 && fy >= 0 && fy < GameConstants.boardRows && fieldCells[fx][fy][0] != -1)
                {
                    fieldCells[fx][fy][0] = -1;
                    fieldCells[fx + 1][fy][0] = -1;
                    baseballsHit++;
                }
            }
    
            for(int i = cellCount; --i >= 0;)
            {
                int ex = cellCols[i];
                int ey = cellRows[i];
                if(ex >= 0 && ex < GameConstants.boardColumns - 1 && ey >= 0 && ey < GameConstants.boardRows && fieldCells[ex][ey][0] < 0)
                    cellColor[i] = -1;
            }
    
            if(!bonusRound)
                comboPending = true;
        }
        int index;
        for(index = cellCount; --index >= 0;)
            cellMove[index] = 0;
    
        return index;
    }

    private void markMatches(int pairIndex)
    {
        for(; --pairIndex >= 0;)
        {
            int bx = cellCols[pairIndex];
            int by = cellRows[pairIndex];
            int value;
            if(bx >= 0 && bx < GameConstants.boardColumns && by >= 0 && by < GameConstants.boardRows && (value = fieldCells[bx][by][0] & 255) <= 6)
            {
                groupSize = 0;
                groupColor = value;
                // collectGroup fills groupCells and groupSize with the connected group and may add
                // to the baseball list. For groups of three or fewer, the counter is rolled back so
                // those baseballs are dropped.
                int savedBaseballCount = baseballCount;
                collectGroup(bx, by);

                if(groupSize > 3 && bonusRound && bonusType == 2 && groupColor == targetColor)
                    blocksLeft -= groupSize;
                if(groupSize > 3)
                    matchCount++;
                else
                {
                    // too small a group: restore the counter and mark the cells as checked
                    baseballCount = savedBaseballCount;
                    int flagCount = groupSize;
                    for(; --flagCount >= 0;)
                    {
                        int flagX = groupCells[flagCount][0];
                        int flagY = groupCells[flagCount][1];
                        if(flagX >= 0 && flagX < GameConstants.boardColumns && flagY >= 0 && flagY < GameConstants.boardRows)
                        {
                            int col = fieldCells[flagX][flagY][0] & 15;
                            fieldCells[flagX][flagY][0] = col | 176;
                        }
                    }
                }
            }
        }
    }
    
    private int placeCell(int pairIndex, int moveCount)
    {
        int result = 0;
        int cellX = cellCols[pairIndex];
        int cellY = cellRows[pairIndex];
        int color = cellColor[pairIndex];
        if(fieldCells[cellX][cellY + 1][0] == 0 && fieldCells[cellX + 1][cellY + 1][0] == 0)
        {
            fieldCells[cellX][cellY][0] = 0;
            fieldCells[cellX + 1][cellY][0] = 0;
            fieldCells[cellX][cellY + 1][0] = color;
            fieldCells[cellX + 1][cellY + 1][0] = color;
            fieldCells[cellX][cellY + 1][1] = 4;
            fieldCells[cellX + 1][cellY + 1][1] = 4;
            result = 5;
            moveCount++;
        } else
        if(fieldCells[cellX - 1][cellY + 1][0] == 0 && fieldCells[cellX][cellY + 1][0] == 0)
        {
            fieldCells[cellX][cellY][0] = 0;
            fieldCells[cellX + 1][cellY][0] = 0;
            fieldCells[cellX - 1][cellY + 1][0] = color;
            fieldCells[cellX][cellY + 1][0] = color;
            fieldCells[cellX - 1][cellY + 1][1] = 4;
            fieldCells[cellX][cellY + 1][1] = 4;
            result = 1;
            moveCount++;
        } else
        if(fieldCells[cellX + 1][cellY + 1][0] == 0 && fieldCells[cellX + 2][cellY + 1][0] == 0)
        {
            fieldCells[cellX][cellY][0] = 0;
            fieldCells[cellX + 1][cellY][0] = 0;
            fieldCells[cellX + 1][cellY + 1][0] = color;
            fieldCells[cellX + 2][cellY + 1][0] = color;
            fieldCells[cellX + 1][cellY + 1][1] = 4;
            fieldCells[cellX + 2][cellY + 1][1] = 4;
            result = 2;
            moveCount++;
        } else
        if((cellX + cellY) % 2 == 0)
            if(fieldCells[cellX - 1][cellY][0] == 0)
            {
                fieldCells[cellX + 1][cellY][0] = 0;
                fieldCells[cellX - 1][cellY][0] = color;
                fieldCells[cellX - 1][cellY][1] = 4;
                result = 3;
                moveCount++;
            } else
            if(fieldCells[cellX + 2][cellY][0] == 0)
            {
                fieldCells[cellX][cellY][0] = 0;
                fieldCells[cellX + 2][cellY][0] = color;
                fieldCells[cellX + 2][cellY][1] = 4;
                result = 4;
                moveCount++;
            }
        cellMove[pairIndex] = result;
        return moveCount;
    }
    
    private void moveCells(int pairIndex)
    {
        do
        {
            int moveType = cellMove[pairIndex];
            int cellX = cellCols[pairIndex];
            int cellY = cellRows[pairIndex];
            switch(moveType)
            {
            case 1:
                cellCols[pairIndex] = cellX - 1;
                cellRows[pairIndex] = cellY + 1;
                SoundPlayer.requestTrack(9);
                break;

            case 2:
                cellCols[pairIndex] = cellX + 1;
                cellRows[pairIndex] = cellY + 1;
                SoundPlayer.requestTrack(9);
                break;

            case 3:
                cellCols[pairIndex] = cellX - 1;
                break;

            case 4:
                cellCols[pairIndex] = cellX + 1;
                break;

            case 5:
                cellRows[pairIndex] = cellY + 1;
                break;
            }
            // With moving at 0, only the first pair is moved; the state then switches to 3
            // and the music stops.
            if(moving == 0)
            {
                gameState = 3;
                SoundPlayer.stopOnGameState();
                break;
            }
            pairIndex++;
        } while(pairIndex < cellCount);
    }

    private boolean advanceFall(boolean stepDue)
    {
        // The loop body runs before its test, so firstFalling must be below cellCount.
        int pairIndex = firstFalling;
        do
        {
            int cellX = cellCols[pairIndex];
            int cellY = cellRows[pairIndex] >> 1;
            if(fieldCells[cellX][cellY + 1][0] > 0 || fieldCells[cellX + 1][cellY + 1][0] > 0)
            {
                stepDue = true;
                break;
            }
            pairIndex++;
        } while(pairIndex < cellCount);
        // The fall speed is fallSpeedWhole whole pixels plus fallSpeedFraction/256 per tick. For example,
        // with 1 and 128, two ticks give fallOffset 3 and fallFraction 0. Subtracting
        // cellHeight, rather than zeroing, keeps the leftover for the next row.
        if(!stepDue)
        {
            // whole step plus a fraction in 1/256 units
            fallOffset += fallSpeedWhole;
            fallFraction += fallSpeedFraction;
            if(fallFraction >= 256)
            {
                fallOffset++;
                fallFraction -= 256;
            }
            if(fallOffset >= GameConstants.cellHeight)
            {
                stepDue = true;
                fallOffset -= GameConstants.cellHeight;
            }
        }
        return stepDue;
    }

    private int applyMove(int pairIndex)
    {
        if(actionPending && !fireHeld)
        {
            boolean canMove = true;
            switch(keyCode)
            {
            case -3:
            case 52: // '4'
                pairIndex = cellCount;
                do
                {
                    if(--pairIndex < firstFalling)
                        break;
                    if(fieldCells[cellCols[pairIndex] - 2][cellRows[pairIndex] >> 1][0] > 0 || fieldCells[cellCols[pairIndex] - 1][cellRows[pairIndex] >> 1][0] > 0)
                    {
                        canMove = false;
                        break;
                    }
                } while(true);
                if(canMove)
                {
                    pairIndex = cellCount;
                    do
                    {
                        if(--pairIndex < firstFalling)
                            break;
                        cellCols[pairIndex] -= 2;
                    } while(true);
                    anchorCol -= 2;
                }
                break;

            case -4:
            case 54: // '6'
                pairIndex = cellCount;
                do
                {
                    if(--pairIndex < firstFalling)
                        break;
                    if(fieldCells[cellCols[pairIndex] + 2][cellRows[pairIndex] >> 1][0] > 0 || fieldCells[cellCols[pairIndex] + 3][cellRows[pairIndex] >> 1][0] > 0)
                    {
                        canMove = false;
                        break;
                    }
                } while(true);
                if(canMove)
                {
                    pairIndex = cellCount;
                    do
                    {
                        if(--pairIndex < firstFalling)
                            break;
                        cellCols[pairIndex] += 2;
                    } while(true);
                    anchorCol += 2;
                }
                break;

            case -2:
            case 56: // '8'
                fireHeld = true;
                break;

            case -1:
            case 50: // '2'
                pairIndex = cellCount;
                do
                {
                    if(--pairIndex < firstFalling)
                        break;
                    // The test uses the offset after the quarter turn, (d0, d1) becoming (-d1,
                    // d0), as column anchorCol - d1 and row anchorRow + d0. The rotation applies
                    // only if every pair fits inside the board and onto empty cells.
                    int cellX = anchorCol - moveDeltas[pairIndex - firstFalling][1];
                    int cellY = anchorRow + moveDeltas[pairIndex - firstFalling][0];
                    if(cellX < 0 || cellX >= GameConstants.boardColumns || cellY < 0 || cellY >= GameConstants.subRowCount || fieldCells[cellX][cellY >> 1][0] > 0 || fieldCells[cellX + 1][cellY >> 1][0] > 0)
                    {
                        canMove = false;
                        break;
                    }
                } while(true);
                if(canMove)
                {
                    // rotate every offset by a quarter turn around the pivot
                    pairIndex = cellCount;
                    do
                    {
                        if(--pairIndex < firstFalling)
                            break;
                        // The index is shifted to be relative to firstFalling for moveDeltas and
                        // restored before the loop test. For example, the offset (1, 0) becomes
                        // (0, 1).
                        pairIndex -= firstFalling;
                        int tmp = moveDeltas[pairIndex][0];
                        moveDeltas[pairIndex][0] = -moveDeltas[pairIndex][1];
                        moveDeltas[pairIndex][1] = tmp;
                        cellCols[pairIndex + firstFalling] = anchorCol + moveDeltas[pairIndex][0];
                        cellRows[pairIndex + firstFalling] = anchorRow + moveDeltas[pairIndex][1];
                        pairIndex += firstFalling;
                    } while(true);
                }
                break;
            }
            actionPending = false;
        }
        return pairIndex;
    }

    private void updateScenery()
    {
        resumeState = 7;
        if(comboTimer > 0)
            comboTimer--;
        if(windBand[0][0] > 176)
        {
            windBand[0][1] = 0;
            windBand[0][0] = (windBand[0][1] - 25) - nextRandom(125);
            windBand[0][2] = nextRandom(5) + 1;
        } else
        {
            windBand[0][1] += windBand[0][2];
            windBand[0][0] += windBand[0][2];
        }
        if(gameState == 1 || gameState == 12)
        {
            if(hitCountdown == 0)
            {
                // Random events are rolled only during states 1 and 12, and only while falling
                // pairs exist (firstFalling > 0).
                if(firstFalling > 0 && nextRandom(100) == 0)
                {
                    hitCountdown = 10;
                    hitIndex = nextRandom(firstFalling);
                }
            } else
            {
                hitCountdown--;
            }
            if(!flyerActive)
            {
                if(nextRandom(1000) == 0)
                {
                    trackSprite.y = GameConstants.flyerBaseY;
                    flyerPhase = 0;
                    flyerX = GameConstants.screenWidth - GameConstants.flyerWidth;
                    flyerFrame = 0;
                    flyerRising = false;
                    flyerActive = true;
                }
            } else
            {
                // Flyer stage 0 crosses the screen and may switch to stage 1 once before x 150.
                // Stage 1 advances to 2 when flyerFrame reaches 11. Stage 2 ends when the object
                // leaves the shown bounds.
                if(flyerPhase == 0)
                {
                    if(flyerX < -15)
                        flyerActive = false;
                    if(flyerFrame == 0 && nextRandom(30) == 0 && flyerX < 150)
                    {
                        flyerPhase = 1;
                        chrysalisSprite.y = GameConstants.flyerBaseY;
                    }
                }
                if(flyerPhase == 1 && flyerFrame >= 11)
                {
                    flyerFrame = 0;
                    flyerPhase = 2;
                    flyerY = GameConstants.flyerBaseY + 7;
                    flyerX += 15;
                }
                if(flyerPhase == 2)
                    if(flyerY < -15 || flyerY > 191 || flyerX < -10 || flyerX > 218)
                        flyerActive = false;
            }
            if(flockPosition <= -40 && firstFalling > 0 && nextRandom(1) == 0)
            {
                flockPosition = 140;
                flockReversed = false;
                flockSprite.x = GameConstants.bonusBaseX + nextRandom(40);
                if(nextRandom(2) != 0)
                    flockReversed = true;
            }
            for(int i = 0; i < 20; i++)
                if(leafState[0][i] == 0 && firstFalling > 0 && nextRandom(800) == 0)
                {
                    leafState[0][i] = 1;
                    leafState[1][i] = (GameConstants.bubbleAreaWidth / 20) * i - 70;
                    leafState[2][i] = 0;
                    leafState[3][i] = nextRandom(18);
                }

        } else
        {
            hitCountdown = 0;
        }
        moodLevel = 4;
        if(gameState != 9 && gameState != 15 && (gameState != 12 || actionState < 3))
        {
            // The loop walks down until cellCount reaches the threshold. moodThresholds[0] must not
            // exceed any cellCount reached here, or the index goes below 0.
            for(; cellCount < moodThresholds[moodLevel]; moodLevel--);
            if(moodLevel == 4 && moodChangeTimer > 0)
                SoundPlayer.requestTrack(10);
        }
        // A change of mood level restarts the 25-tick moodChangeTimer. The warning sound plays each tick
        // of that window while at the top mood level.
        if(moodLevel != expectedState)
            moodChangeTimer = 25;
        expectedState = moodLevel;
        if(moodChangeTimer > 0)
            moodChangeTimer--;
        if(actionPending && keyCode == ACTION_PAUSE)
        {
            SoundPlayer.stopOnGameState();
            // resumeState keeps the screen state to return to. It is set before screenState becomes
            // 2.
            resumeState = screenState;
            screenManager.setScreen(1);
            screenState = 2;
        }
        if(actionPending && keyCode == ACTION_QUIT)
        {
            SoundPlayer.stopOnGameState();
            resumeState = screenState;
            screenManager.setScreen(10);
            screenState = 2;
        }
    }

    
    private int nextPieces(int pairIndex)
    {
        if(baseballHintDue)
        {
            baseballHintPending = false;
            screenState = 14;
            dialogReturnState = 7;
            screenManager.setScreen(16);
            fullRedraw = true;
            baseballHintDue = false;
        }
        activeGroup = nextRandom(shapeCount);
        if(activeGroup >= 0)
        {
            activeUnitCount = patternSizes[activeGroup];
            // Each unit of the next pattern gets a random colour from 1 to colorCount.
            for(pairIndex = activeUnitCount; --pairIndex >= 0;)
                nextColors[pairIndex] = nextRandom(colorCount) + 1;
        }
        gameState = 1;
        return pairIndex;
    }

    private boolean checkEndCondition() {
        if (altMode) {
            altPiecesPlayed++;
        } else {
            piecesPlayed++;
        }

        fireHeld = false;
        boolean finished = false;
        anchorCol = GameConstants.spawnColumn - 1;
        anchorRow = shapeStartRows[activeGroup];

        for (int unit = activeUnitCount; --unit >= 0; ) {
            int[] delta = moveDeltas[unit];
            int[] shape = pieceShapes[activeGroup][unit];
            delta[0] = shape[0];
            delta[1] = shape[1];
        }

        int index = 0;
        do {
            int col = anchorCol + moveDeltas[index][0];
            int row = anchorRow + moveDeltas[index][1];
            cellCols[cellCount] = col;
            cellRows[cellCount] = row;
            cellColor[cellCount++] = nextColors[index];
            // Rows are stored at half resolution, so row >> 1 maps a unit row to a fieldCells row;
            // each unit covers two columns, col and col + 1, and any occupied cell there ends the
            // game.
            if (row <= GameConstants.boardRows && (fieldCells[col][row >> 1][0] > 0 || fieldCells[col + 1][row >> 1][0] > 0)) {
                finished = true;
                break;
            }
            ++index;
        } while (index < activeUnitCount);

        if (baseballCooldown > 0) {
            --baseballCooldown;
        }

        if (!bonusRound && currentLevel >= 3 && blocksLeft <= baseballThreshold && baseballCooldown == 0) {
            cellColor[cellCount - nextRandom(activeUnitCount) - 1] = 13;
            if (configBytes[3] == 0 && currentLevel == 3) {
                baseballHintDue = baseballHintPending;
                baseballHintPending = false;
            }

            baseballCooldown = 4;
        }

        if (bonusRound) {
            switch (bonusType) {
                case 0:
                    // In the bonus round, bonusType 0 and 1 end after two minutes of elapsed time
                    // (120000 ms) and bonusType 2 after three minutes (180000 ms).
                    if (stageTime > 120000L) {
                        finished = true;
                    }
                    break;
                case 1:
                    if (stageTime > 120000L) {
                        finished = true;
                    }
                    break;
                case 2:
                    if (stageTime > 180000L) {
                        finished = true;
                    }
                    break;
                default:
                    break;
            }
        }

        return finished;
    }

    private int handleNameEntry(int counter) {
        int lockTicks = ++idleTicks;
        if (lockTicks >= 20 && nameChars[textLength] != '.' && textLength < GameConstants.nameLength - 1) {
            ++textLength;
            letterIndex = 0;
            idleTicks = 0;
        }

        if (actionPending) {
            actionPending = false;
            // Key codes 50 to 57 are the characters '2' to '9', so key is 0 to 7. lettersPerKey[i]
            // gives how many letters key i cycles through.
            if (keyCode >= 50 && keyCode <= 57 && textLength < GameConstants.nameLength) {
                int key = keyCode - 50;
                // Pressing a different key than last time starts a new letter, but the cursor is
                // clamped so it never moves past the last position in nameChars.
                if (lastLetterKey != keyCode && nameChars[textLength] != '.') {
                    letterIndex = 0;
                    ++textLength;
                    if (textLength == GameConstants.nameLength) {
                        --textLength;
                    }
                }

                // Each letter starts at 'a' (97); the first letter of the name starts at 'A' (65).
                // Example: if lettersPerKey begins {3, 3}, key 1 (code 51) gives 'a' + 3 = 'd', and
                // repeated presses give 'e', then 'f'.
                nameChars[textLength] = 97;
                if (textLength == 0) {
                    nameChars[textLength] = 65;
                }

                for (counter = 0; counter < key; ++counter) {
                    nameChars[textLength] += lettersPerKey[counter];
                }

                nameChars[textLength] += letterIndex;
                ++letterIndex;
                // letterIndex wraps, so repeated presses of one key cycle through its letters.
                if (letterIndex >= lettersPerKey[key]) {
                    letterIndex = 0;
                }

                idleTicks = 0;
                lastLetterKey = keyCode;
            } else if (keyCode == -7) {
                if (textLength > 0 && nameChars[textLength] == '.') {
                    --textLength;
                }

                nameChars[textLength] = '.';
                // The next key starts at its first letter.
                letterIndex = 0;
            } else if (keyCode == -6) {
                if (highScoreNames[scoreRank - 1].length() < GameConstants.nameLength) {
                    for (counter = 0; counter < GameConstants.nameLength; ++counter) {
                        highScoreNames[scoreRank - 1] = new StringBuffer().append(highScoreNames[scoreRank - 1]).append(" ").toString();
                        if (highScoreNames[scoreRank - 1].length() == GameConstants.nameLength) {
                            break;
                        }
                    }
                }

                int slot = 0;
                int score;
                // The table start depends on the mode: 10 when freshStart, 5 in alt mode,
                // otherwise 0. catchScore is recorded in the first case and gameScore
                // otherwise.
                if (freshStart) {
                    slot = 10;
                    score = catchScore;
                } else {
                    score = gameScore;
                    if (altMode) {
                        slot = 5;
                    }
                }

                // shift the entries up and store the new one in the last slot
                while (true) {
                    int current = slot;
                    // Once the shift reaches entry scoreRank - 1, the new name and score go in
                    // there, the screen and sound are reset, and the state is saved with
                    // persistState(false).
                    if (current >= scoreRank - 1) {
                        highScoreNames[scoreRank - 1] = null;
                        highScoreNames[scoreRank - 1] = new String(nameChars, 0, nameChars.length);
                        highScores[scoreRank - 1] = score;
                        screenManager.setScreen(0);
                        screenState = 1;
                        SoundPlayer.stopOnGameState();
                        freshStart = false;
                        persistState(false);
                        break;
                    }

                    int next = current + 1;
                    highScoreNames[current] = highScoreNames[next];
                    highScores[slot] = highScores[next];
                    slot = next;
                }
            }
        }

        return counter;
    }

    // Marks the cell and, recursively, its neighbours of the same kind; neighbours of kind 13 are collected.
    public static final void collectGroup(int col, int row) {
        try {
            int startCol = col;
            int startRow = row;
            // Tags the cell with a group id, matchCount + 1, in bits 4 and up. The low bits are
            // kept, so a tagged cell no longer equals groupColor and is not visited again.
            fieldCells[col][row][0] |= matchCount + 1 << 4;
            // Only the first three cells are recorded, but groupSize still counts every cell in
            // the group.
            if (groupSize < 3) {
                groupCells[groupSize][0] = col;
                groupCells[groupSize][1] = row;
            }

            ++groupSize;

            for (int dir = 6; --dir >= 0; ) {
                col = startCol + dirOffsets[dir][0];
                row = startRow + dirOffsets[dir][1];
                if (col >= 0 && col < GameConstants.boardColumns && row >= 0 && row < GameConstants.boardRows) {
                    int cell;
                    // Compares the whole value, so a cell holding 13 with no tag bits is collected
                    // in baseballCols and baseballRows; baseballCount grows with each one.
                    if ((cell = fieldCells[col][row][0]) == 13) {
                        baseballCols[baseballCount] = col;
                        baseballRows[baseballCount++] = row;
                    }

                    if (cell == groupColor) {
                        collectGroup(col, row);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static final int nextRandom(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Quicksort of the cell arrays by their row value.
    private void sortCellsByRow(int low, int high) {
        // sortDepth holds the current recursion depth while the sort runs, and is restored on
        // return.
        ++sortDepth;
        int left = low;
        int right = high;
        int pivot = cellRows[left + right >> 1];

        while (left <= right) {
            while (left < high && cellRows[left] < pivot) {
                ++left;
            }

            while (right > low && cellRows[right] > pivot) {
                --right;
            }

            if (left <= right) {
                int tmp = cellCols[left];
                cellCols[left] = cellCols[right];
                cellCols[right] = tmp;
                tmp = cellRows[left];
                cellRows[left] = cellRows[right];
                cellRows[right] = tmp;
                tmp = cellColor[left];
                cellColor[left] = cellColor[right];
                cellColor[right] = tmp;
                tmp = cellMove[left];
                cellMove[left] = cellMove[right];
                cellMove[right] = tmp;
                ++left;
                --right;
            }
        }

        if (low < right) {
            this.sortCellsByRow(low, right);
        }

        if (left < high) {
            this.sortCellsByRow(left, high);
        }

        --sortDepth;
    }

    // Draws the number centred on x, with a separator glyph between groups of three digits.
    public final void drawNumber(int value, int x, int y) {
        if (value < 0) {
            value = 0;
        }

        int remaining = value;
        int digitCount = 0;

        do {
            remaining /= 10;
            ++digitCount;
        } while (remaining > 0);

        // Starts from the right edge of a block of the digits and separators centred on x, and
        // draws the digits from right to left.
        int halfWidth = (GameConstants.digitWidth * digitCount + (digitCount - 1) / 3 * (GameConstants.digitWidth + 2)) >> 1;
        int position = 1;
        x += halfWidth;

        int drawX;
        do {
            x -= GameConstants.digitWidth;
            int digit = value % 10;
            if (position > 1 && position % 3 == 1) {
                --x;
                screenGraphics.setClip(x, y + 1, GameConstants.digitWidth, GameConstants.digitHeight);
                drawX = x - GameConstants.digitWidth * 10;
                screenGraphics.drawImage(digitsImage, drawX, y + 1, 0);
                --x;
                x -= GameConstants.digitWidth;
            }

            screenGraphics.setClip(x, y, GameConstants.digitWidth, GameConstants.digitHeight);
            // digitsImage is a horizontal strip of glyphs, each digitWidth wide. Shifting the
            // image left by digitWidth * digit puts the wanted glyph inside the clip.
            drawX = x - GameConstants.digitWidth * digit;
            screenGraphics.drawImage(digitsImage, drawX, y, 0);
            value /= 10;
            ++position;
        } while (value > 0);
    }

    private int applyCellAction(int col, int row, int action) {
        int own = 0;
        int enemy = 0;
        boolean hasEmpty = false;
        boolean noBs = true;
        boolean noRs = true;
        int ret = -1;

        for (int x = 0; x < GameConstants.gridWidth; ++x) {
            for (int y = 0; y < GameConstants.gridHeight; ++y) {
                int delta;
                switch (action) {
                    case -6:
                        if (board[y][x] == -6) {
                            board[y][x] = -3;
                        }
                        break;
                    case -5:
                        if (this.twoPlayers && !this.confirmPending) {
                            if (board[y][x] == -2) {
                                delta = (x - col) * (x - col) + (y - row) * (y - row);
                                if (delta < 4) {
                                    board[y][x] = -3;
                                } else {
                                    board[y][x] = 0;
                                }
                            }
                        } else if (board[y][x] == 2) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4) {
                                board[y][x] = 3;
                            } else {
                                board[y][x] = 0;
                            }
                        }
                        break;
                    case -3:
                        if (this.twoPlayers && !this.confirmPending) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4 && board[y][x] == 3) {
                            }
                        } else {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4 && board[y][x] == -3) {
                            }
                        }
                        break;
                    case -2:
                        if (board[y][x] == -2) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4) {
                                board[y][x] = -3;
                            } else {
                                board[y][x] = 0;
                            }
                        }
                        break;
                    case -1:
                        if (board[y][x] == -1 || board[y][x] == 1) {
                            board[y][x] = 0;
                        }

                        if (this.twoPlayers && !this.confirmPending) {
                            if (board[y][x] == 3) {
                                delta = (x - col) * (x - col) + (y - row) * (y - row);
                                if (delta < 4) {
                                    board[y][x] = -6;
                                    captured = true;
                                    ret = 0;
                                }
                            }

                            board[row][col] = -3;
                        } else {
                            if (board[y][x] == -3) {
                                delta = (x - col) * (x - col) + (y - row) * (y - row);
                                if (delta < 4) {
                                    board[y][x] = 6;
                                    captured = true;
                                    ret = 0;
                                }
                            }

                            board[row][col] = 3;
                        }
                        break;
                    case 0:
                        if (board[y][x] == -1 || board[y][x] == 1) {
                            board[y][x] = 0;
                        }

                        if (board[y][x] == 3) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4) {
                                board[y][x] = -6;
                                captured = true;
                                ret = 0;
                            }
                        }

                        if (board[y][x] == -2) {
                            delta = (x - col) * (x - col) + (y - row) * (y - row);
                            if (delta < 4) {
                                board[y][x] = -3;
                            } else {
                                board[y][x] = 0;
                            }
                        }

                        board[row][col] = -3;
                        break;
                    case 1:
                        delta = (x - col) * (x - col) + (y - row) * (y - row);
                        if (delta < 4 && board[y][x] == 0) {
                            board[y][x] = -1;
                            hasEmpty = true;
                        }

                        delta = (x - col) * (x - col) + (y - row) * (y - row);
                        if (delta < 8 && board[y][x] == 0) {
                            board[y][x] = 1;
                            hasEmpty = true;
                        }

                        board[row][col] = -2;
                        break;
                    case 2:
                        if (board[y][x] == -1 || board[y][x] == 1) {
                            board[y][x] = 0;
                        }

                        if (this.twoPlayers && !this.confirmPending) {
                            if (board[y][x] == -2) {
                                board[y][x] = -3;
                            }
                        } else if (board[y][x] == 2) {
                            board[y][x] = 3;
                        }
                        break;
                    case 3:
                        delta = (x - col) * (x - col) + (y - row) * (y - row);
                        if (delta < 4 && board[y][x] == 0) {
                            board[y][x] = -1;
                            hasEmpty = true;
                        }

                        delta = (x - col) * (x - col) + (y - row) * (y - row);
                        if (delta < 8 && board[y][x] == 0) {
                            board[y][x] = 1;
                            hasEmpty = true;
                        }
                        break;
                    case 4:
                        if (board[y][x] == 0) {
                            hasEmpty = true;
                        }

                        if (board[y][x] == -3) {
                            ++own;
                        }

                        if (board[y][x] == 3) {
                            ++enemy;
                        }
                        break;
                    case 5:
                        if (board[y][x] == 0) {
                            for (int otherX = 0; otherX < GameConstants.gridWidth; ++otherX) {
                                for (int otherY = 0; otherY < GameConstants.gridHeight; ++otherY) {
                                    delta = (otherX - x) * (otherX - x) + (otherY - y) * (otherY - y);
                                    if (delta < 8) {
                                        if (board[otherY][otherX] == -3) {
                                            noRs = false;
                                        }

                                        if (board[otherY][otherX] == 3) {
                                            noBs = false;
                                        }
                                    }
                                }
                            }
                        }

                        if (noBs) {
                            ret = 1;
                        }

                        if (noRs) {
                            ret = 2;
                        }

                        if (!noRs && !noBs) {
                            ret = 0;
                            hasEmpty = true;
                        }
                        break;
                    case 6:
                        if (this.twoPlayers && !this.confirmPending) {
                            if (board[y][x] == -6) {
                                board[y][x] = -3;
                                ret = 0;
                            }
                        } else if (board[y][x] == 6) {
                            board[y][x] = 3;
                            ret = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (action == 4) {
            ownCount = own;
            enemyCount = enemy;
            if (own == enemy) {
                ret = 3;
            }

            if (own > enemy) {
                ret = 2;
            }

            if (own < enemy) {
                ret = 1;
            }
        }

        if (hasEmpty) {
            ret = 0;
        }

        return ret;
    }

    // Steps the cursor in the given direction, skipping cells of kind -4.
    private void moveCursor(int col, int row, int colStep, int rowStep) {
        // colStep is the column step and rowStep is the row step, each -1, 0 or 1. Cells of kind -4 are
        // jumped over by recursing; the cursor does not move if the step leaves the grid.
        switch (colStep) {
            case -1:
                switch (rowStep) {
                    case -1:
                        --col;
                        --row;
                        if (col >= 0 && row >= 0) {
                            if (board[row][col] == -4) {
                                this.moveCursor(col, row, colStep, rowStep);
                            } else {
                                cursorCol = col;
                                cursorRow = row;
                            }
                        }
                        break;
                    case 0:
                        --col;
                        if (col < 0) {
                            break;
                        }

                        if (board[row][col] == -4) {
                            this.moveCursor(col, row, colStep, rowStep);
                        } else {
                            cursorCol = col;
                        }
                        break;
                    case 1:
                        --col;
                        ++row;
                        if (col >= 0 && row < GameConstants.gridHeight) {
                            if (board[row][col] == -4) {
                                this.moveCursor(col, row, colStep, rowStep);
                            } else {
                                cursorCol = col;
                                cursorRow = row;
                            }
                        }
                }
                break;
            case 0:
                switch (rowStep) {
                    case -1:
                        --row;
                        if (row < 0) {
                            break;
                        }

                        if (board[row][col] == -4) {
                            this.moveCursor(col, row, colStep, rowStep);
                        } else {
                            cursorRow = row;
                        }
                        break;
                    case 1:
                        ++row;
                        if (row >= GameConstants.gridHeight) {
                            break;
                        }

                        if (board[row][col] == -4) {
                            this.moveCursor(col, row, colStep, rowStep);
                        } else {
                            cursorRow = row;
                        }
                }
                break;
            case 1:
                switch (rowStep) {
                    case -1:
                        ++col;
                        --row;
                        if (col < GameConstants.gridWidth && row >= 0) {
                            if (board[row][col] == -4) {
                                this.moveCursor(col, row, colStep, rowStep);
                            } else {
                                cursorCol = col;
                                cursorRow = row;
                            }
                        }
                        break;
                    case 0:
                        ++col;
                        if (col >= GameConstants.gridWidth) {
                            break;
                        }

                        if (board[row][col] == -4) {
                            this.moveCursor(col, row, colStep, rowStep);
                        } else {
                            cursorCol = col;
                        }
                        break;
                    case 1:
                        ++col;
                        ++row;
                        if (col < GameConstants.gridWidth && row < GameConstants.gridHeight) {
                            if (board[row][col] == -4) {
                                this.moveCursor(col, row, colStep, rowStep);
                            } else {
                                cursorCol = col;
                                cursorRow = row;
                            }
                        }
                }
        }

    }

    private void findBestCell(int player) {
        int bestScore = 0;
        int cellScore = 0;

        for (int col = 0; col < GameConstants.gridWidth; ++col) {
            for (int row = 0; row < GameConstants.gridHeight; ++row) {
                if (board[row][col] == player) {
                    boolean nearOpponent = false;

                    for (int targetCol = 0; targetCol < GameConstants.gridWidth; ++targetCol) {
                        for (int targetRow = 0; targetRow < GameConstants.gridHeight; ++targetRow) {
                            int delta = (targetCol - col) * (targetCol - col) + (targetRow - row) * (targetRow - row);
                            if (delta < 8 && board[targetRow][targetCol] == 0) {
                                cellScore = 0;
                                nearOpponent = false;
                                int adjacentDelta = (targetCol - col) * (targetCol - col) + (targetRow - row) * (targetRow - row);
                                if (adjacentDelta < 4) {
                                    ++cellScore;
                                }

                                for (int nearCol = 0; nearCol < GameConstants.gridWidth; ++nearCol) {
                                    for (int nearRow = 0; nearRow < GameConstants.gridHeight; ++nearRow) {
                                        int nearDelta = (nearCol - targetCol) * (nearCol - targetCol) + (nearRow - targetRow) * (nearRow - targetRow);
                                        if (nearDelta < 4 && board[nearRow][nearCol] == -player) {
                                            ++cellScore;
                                            nearOpponent = true;
                                        }
                                    }
                                }

                                // A higher score wins. Ties favour a cell with an opponent nearby,
                                // and random 1-in-10 draws break other ties and sometimes take a
                                // score of 8 or more.
                                if (cellScore >= 8 && this.nextRandom(10) == 1 || bestScore < cellScore || bestScore == cellScore && nearOpponent || bestScore == cellScore && this.nextRandom(10) == 1 && !nearOpponent) {
                                    bestScore = cellScore;
                                    // fromCol and fromRow get the source column and row, in that
                                    // order; toCol and toRow get the target column and row.
                                    fromCol = col;
                                    fromRow = row;
                                    toCol = targetCol;
                                    toRow = targetRow;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static final int TILE_TYPES = 6;
    static final int ACTION_MOVE_LEFT = -3;
    static final int ACTION_MOVE_RIGHT = -4;
    static final int ACTION_SHOOT = -5;
    static final int ACTION_PAUSE = -6;
    static final int ACTION_QUIT = -7;

    private static final int STATE_ACTIVE = 2;
    private static final int STATE_EVENT = 3;

    private static final int LEVEL_COUNT = 10;

    public static int flashTimer;
    public static int activeIndex;
    public static int stackCount;
    public static int dropStartY;
    public static int spawnFrame;

    // true reads the "hs4" record into the fields, false writes the fields to it
    public static final void persistState(boolean load) {
        int index = 0;
        byte[] buffer = new byte[300];
        RecordStore store = null;
        if (load) {
            try {
                store = RecordStore.openRecordStore("hs4", false);
                store.getRecord(1, buffer, 0);
                configBytes[0] = buffer[index++];
                configBytes[1] = buffer[index++];
                configBytes[2] = buffer[index++];
                configBytes[3] = buffer[index++];
                for (int i = 0; i < 15; i++) {
                    highScoreNames[i] = new String(buffer, index, GameConstants.NAME_LENGTH);
                    index += GameConstants.NAME_LENGTH;
                    highScores[i] = (buffer[index++] & 0xFF)
                            | ((buffer[index++] & 0xFF) << 8)
                            | ((buffer[index++] & 0xFF) << 16)
                            | ((buffer[index++] & 0xFF) << 24);
                }
                savedMode = buffer[index++];
                savedLevel = buffer[index++];
                savedScore = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                hasSave = buffer[index++] == 1;
                for (int i = 0; i < 6; i++) {
                    ScreenManager.enabledItems[i] = buffer[index++] == 1;
                }
                finishCode = buffer[index++];
                savedLives = buffer[index++];
                frozenStart = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((long) (buffer[index++] & 0xFF) << 24)
                        | ((long) (buffer[index++] & 0xFF) << 32)
                        | ((long) (buffer[index++] & 0xFF) << 40)
                        | ((long) (buffer[index++] & 0xFF) << 48)
                        | ((long) (buffer[index++] & 0xFF) << 56);
                bestTime = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((long) (buffer[index++] & 0xFF) << 24)
                        | ((long) (buffer[index++] & 0xFF) << 32)
                        | ((long) (buffer[index++] & 0xFF) << 40)
                        | ((long) (buffer[index++] & 0xFF) << 48)
                        | ((long) (buffer[index++] & 0xFF) << 56);
                elapsedTime = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((long) (buffer[index++] & 0xFF) << 24)
                        | ((long) (buffer[index++] & 0xFF) << 32)
                        | ((long) (buffer[index++] & 0xFF) << 40)
                        | ((long) (buffer[index++] & 0xFF) << 48)
                        | ((long) (buffer[index++] & 0xFF) << 56);
                bestLevel = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                piecesPlayed = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                baseballStart = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((long) (buffer[index++] & 0xFF) << 24)
                        | ((long) (buffer[index++] & 0xFF) << 32)
                        | ((long) (buffer[index++] & 0xFF) << 40)
                        | ((long) (buffer[index++] & 0xFF) << 48)
                        | ((long) (buffer[index++] & 0xFF) << 56);
                altBestTime = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((long) (buffer[index++] & 0xFF) << 24)
                        | ((long) (buffer[index++] & 0xFF) << 32)
                        | ((long) (buffer[index++] & 0xFF) << 40)
                        | ((long) (buffer[index++] & 0xFF) << 48)
                        | ((long) (buffer[index++] & 0xFF) << 56);
                altElapsedTime = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((long) (buffer[index++] & 0xFF) << 24)
                        | ((long) (buffer[index++] & 0xFF) << 32)
                        | ((long) (buffer[index++] & 0xFF) << 40)
                        | ((long) (buffer[index++] & 0xFF) << 48)
                        | ((long) (buffer[index++] & 0xFF) << 56);
                altBestLevel = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                altPiecesPlayed = (buffer[index++] & 0xFF)
                        | ((buffer[index++] & 0xFF) << 8)
                        | ((buffer[index++] & 0xFF) << 16)
                        | ((buffer[index++] & 0xFF) << 24);
                // The language is the last byte and is read without moving the offset.
                language = buffer[index];
                soundEnabled = false;
            } catch (Exception e) {
                // The default for the first config byte depends on AcornAvalanche.fresh. The
                // other three always reset to 0.
                configBytes[0] = (byte) (AcornAvalanche.fresh ? 0 : 2);
                configBytes[1] = 0;
                configBytes[2] = 0;
                configBytes[3] = 0;
                initHighScores();
                hasSave = false;
                soundEnabled = true;
                language = 0;
            }
        } else {
            buffer[index++] = configBytes[0];
            buffer[index++] = configBytes[1];
            buffer[index++] = configBytes[2];
            buffer[index++] = configBytes[3];
            for (int i = 0; i < 15; i++) {
                byte[] bytes = highScoreNames[i].getBytes();
                for (int j = 0; j < GameConstants.NAME_LENGTH; j++) {
                    buffer[index++] = bytes[j];
                }
                buffer[index++] = (byte) (highScores[i] & 0xFF);
                buffer[index++] = (byte) ((highScores[i] & 0xFF00) >> 8);
                buffer[index++] = (byte) ((highScores[i] & 0xFF0000) >> 16);
                buffer[index++] = (byte) ((highScores[i] & 0xFF000000) >> 24);
            }
            buffer[index++] = (byte) savedMode;
            buffer[index++] = (byte) savedLevel;
            buffer[index++] = (byte) (savedScore & 0xFF);
            buffer[index++] = (byte) ((savedScore & 0xFF00) >> 8);
            buffer[index++] = (byte) ((savedScore & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((savedScore & 0xFF000000) >> 24);
            buffer[index++] = (byte) (hasSave ? 1 : 0);
            for (int i = 0; i < 6; i++) {
                buffer[index++] = ScreenManager.enabledItems[i] ? (byte) 1 : (byte) 0;
            }
            buffer[index++] = (byte) finishCode;
            buffer[index++] = (byte) savedLives;
            buffer[index++] = (byte) (frozenStart & 0xFF);
            buffer[index++] = (byte) ((frozenStart & 0xFF00) >> 8);
            buffer[index++] = (byte) ((frozenStart & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((frozenStart & 0xFF000000) >> 24);
            buffer[index++] = (byte) ((frozenStart & 0xFF00000000L) >> 32);
            buffer[index++] = (byte) ((frozenStart & 0xFF0000000000L) >> 40);
            buffer[index++] = (byte) ((frozenStart & 0xFF000000000000L) >> 48);
            buffer[index++] = (byte) ((frozenStart & 0xFF00000000000000L) >> 56);
            buffer[index++] = (byte) (bestTime & 0xFF);
            buffer[index++] = (byte) ((bestTime & 0xFF00) >> 8);
            buffer[index++] = (byte) ((bestTime & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((bestTime & 0xFF000000) >> 24);
            buffer[index++] = (byte) ((bestTime & 0xFF00000000L) >> 32);
            buffer[index++] = (byte) ((bestTime & 0xFF0000000000L) >> 40);
            buffer[index++] = (byte) ((bestTime & 0xFF000000000000L) >> 48);
            buffer[index++] = (byte) ((bestTime & 0xFF00000000000000L) >> 56);
            buffer[index++] = (byte) (elapsedTime & 0xFF);
            buffer[index++] = (byte) ((elapsedTime & 0xFF00) >> 8);
            buffer[index++] = (byte) ((elapsedTime & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((elapsedTime & 0xFF000000) >> 24);
            buffer[index++] = (byte) ((elapsedTime & 0xFF00000000L) >> 32);
            buffer[index++] = (byte) ((elapsedTime & 0xFF0000000000L) >> 40);
            buffer[index++] = (byte) ((elapsedTime & 0xFF000000000000L) >> 48);
            buffer[index++] = (byte) ((elapsedTime & 0xFF00000000000000L) >> 56);
            buffer[index++] = (byte) (bestLevel & 0xFF);
            buffer[index++] = (byte) ((bestLevel & 0xFF00) >> 8);
            buffer[index++] = (byte) ((bestLevel & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((bestLevel & 0xFF000000) >> 24);
            buffer[index++] = (byte) (piecesPlayed & 0xFF);
            buffer[index++] = (byte) ((piecesPlayed & 0xFF00) >> 8);
            buffer[index++] = (byte) ((piecesPlayed & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((piecesPlayed & 0xFF000000) >> 24);
            buffer[index++] = (byte) (baseballStart & 0xFF);
            buffer[index++] = (byte) ((baseballStart & 0xFF00) >> 8);
            buffer[index++] = (byte) ((baseballStart & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((baseballStart & 0xFF000000) >> 24);
            buffer[index++] = (byte) ((baseballStart & 0xFF00000000L) >> 32);
            buffer[index++] = (byte) ((baseballStart & 0xFF0000000000L) >> 40);
            buffer[index++] = (byte) ((baseballStart & 0xFF000000000000L) >> 48);
            buffer[index++] = (byte) ((baseballStart & 0xFF00000000000000L) >> 56);
            buffer[index++] = (byte) (altBestTime & 0xFF);
            buffer[index++] = (byte) ((altBestTime & 0xFF00) >> 8);
            buffer[index++] = (byte) ((altBestTime & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((altBestTime & 0xFF000000) >> 24);
            buffer[index++] = (byte) ((altBestTime & 0xFF00000000L) >> 32);
            buffer[index++] = (byte) ((altBestTime & 0xFF0000000000L) >> 40);
            buffer[index++] = (byte) ((altBestTime & 0xFF000000000000L) >> 48);
            buffer[index++] = (byte) ((altBestTime & 0xFF00000000000000L) >> 56);
            buffer[index++] = (byte) (altElapsedTime & 0xFF);
            buffer[index++] = (byte) ((altElapsedTime & 0xFF00) >> 8);
            buffer[index++] = (byte) ((altElapsedTime & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((altElapsedTime & 0xFF000000) >> 24);
            buffer[index++] = (byte) ((altElapsedTime & 0xFF00000000L) >> 32);
            buffer[index++] = (byte) ((altElapsedTime & 0xFF0000000000L) >> 40);
            buffer[index++] = (byte) ((altElapsedTime & 0xFF000000000000L) >> 48);
            buffer[index++] = (byte) ((altElapsedTime & 0xFF00000000000000L) >> 56);
            buffer[index++] = (byte) (altBestLevel & 0xFF);
            buffer[index++] = (byte) ((altBestLevel & 0xFF00) >> 8);
            buffer[index++] = (byte) ((altBestLevel & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((altBestLevel & 0xFF000000) >> 24);
            buffer[index++] = (byte) (altPiecesPlayed & 0xFF);
            buffer[index++] = (byte) ((altPiecesPlayed & 0xFF00) >> 8);
            buffer[index++] = (byte) ((altPiecesPlayed & 0xFF0000) >> 16);
            buffer[index++] = (byte) ((altPiecesPlayed & 0xFF000000) >> 24);
            buffer[index] = (byte) language;
            try {
                try {
                    RecordStore.deleteRecordStore("hs4");
                } catch (Exception ignore) {
                }
                store = RecordStore.openRecordStore("hs4", true);
                store.addRecord(buffer, 0, 300);
            } catch (Exception ignore) {
            }
        }
        try {
            store.closeRecordStore();
        } catch (Exception ignore) {
        }
        System.gc();
    }

    /**
     * Fills all 15 entries, so highScoreNames and highScores must each hold at least 15 elements.
     * Entries 0 to 9 get ascending scores from 1000 to 10000. Entries 10 to 14 get 100 to 500; for
     * example, i = 12 gives (12 - 10 + 1) * 100 = 300.
     */
    public static final void initHighScores() {
        highScoreNames[0] = "ann.....";
        highScoreNames[1] = "joe.....";
        highScoreNames[2] = "Mira....";
        highScoreNames[3] = "Rob.....";
        highScoreNames[4] = "kate....";
        highScoreNames[5] = "ann.....";
        highScoreNames[6] = "joe.....";
        highScoreNames[7] = "Mira....";
        highScoreNames[8] = "Rob.....";
        highScoreNames[9] = "kate....";
        highScoreNames[10] = "ann.....";
        highScoreNames[11] = "joe.....";
        highScoreNames[12] = "Mira....";
        highScoreNames[13] = "Rob.....";
        highScoreNames[14] = "kate....";
        for (int i = 0; i < 15; i++) {
            int score = (i + 1) * 1000;
            if (i >= LEVEL_COUNT) {
                score = (i - LEVEL_COUNT + 1) * 100;
            }
            highScores[i] = score;
        }
    }

    /**
     * Sound is stopped and released whenever the canvas is hidden, and hidden is raised until
     * showNotify clears it.
     */
    public final void hideNotify() {
        actionPending = false;
        hidden = true;
        SoundPlayer.stopOnGameState();
        SoundPlayer.clearPendingTrack();
    }

    public final void showNotify() {
        fullRedraw = true;
        hidden = false;
        // Screen states 7 to 11 inclusive are sent to screen 1 on return, the same way the pause
        // key does. The interrupted state is kept in resumeState.
        if (screenState >= 7 && screenState < 12) {
            SoundPlayer.stopOnGameState();
            resumeState = screenState;
            screenManager.setScreen(1);
            screenState = 2;
        }
    }

    public final void updateGame() {
        if (actionPending || gameState == STATE_EVENT) {
            // Typing the cheatCode key sequence resets the game state
            if (actionPending && cheatIndex < cheatCode.length) {
                if (keyCode == cheatCode[cheatIndex]) {
                    cheatIndex++;
                    if (cheatIndex == cheatCode.length) {
                        gameState = 0;
                        cheatIndex = 0;
                        return;
                    }
                }
            }
            if (keyCode == ACTION_PAUSE) {
                SoundPlayer.stopOnGameState();
                resumeState = screenState;
                screenManager.setScreen(1);
                screenState = 2;
                return;
            }
            if (keyCode == ACTION_QUIT) {
                SoundPlayer.stopOnGameState();
                resumeState = screenState;
                screenManager.setScreen(10);
                screenState = 2;
                return;
            }

            switch (gameState) {
                case 1: {
                    if (keyCode == ACTION_SHOOT || keyCode == 53) {
                        // Rank the score among the entries 10 to 14
                        int scoreIndex;
                        // The loop stops at the first entry that is not below catchScore. It
                        // yields 10 when the score does not beat entry 10, and 15 when it beats
                        // all five. For example, with entries 100 to 500 and catchScore 250, it
                        // stops at index 12 (300).
                        for (scoreIndex = 10; scoreIndex < 15 && highScores[scoreIndex] < catchScore; scoreIndex++) {
                        }
                        scoreRank = scoreIndex;
                        if (scoreRank > 10) {
                            freshStart = true;
                            screenState = 13;
                        } else {
                            SoundPlayer.stopOnGameState();
                            screenManager.setScreen(0);
                            screenState = 1;
                        }
                        return;
                    }
                    return;
                }
                case 5:
                case 6: {
                    if (keyCode == ACTION_SHOOT || keyCode == 53) {
                        // Rank the score among the entries 10 to 14
                        int scoreIndex;
                        for (scoreIndex = 10; scoreIndex < 15 && highScores[scoreIndex] < catchScore; scoreIndex++) {
                        }
                        scoreRank = scoreIndex;
                        if (scoreRank > 10) {
                            freshStart = true;
                            screenState = 13;
                        } else {
                            SoundPlayer.stopOnGameState();
                            screenManager.setScreen(0);
                            screenState = 1;
                        }
                        return;
                    }
                    return;
                }
                case STATE_ACTIVE:
                    // Move left
                    if (keyCode == ACTION_MOVE_LEFT || keyCode == 52) {
                        if (!aimingLeft && !aimingRight) {
                            scrollProgress = 0;
                            aimingLeft = true;
                        }
                        return;
                    }
                    // Move right
                    if (keyCode == ACTION_MOVE_RIGHT || keyCode == 54) {
                        if (!aimingLeft && !aimingRight) {
                            scrollProgress = 0;
                            aimingRight = true;
                        }
                        return;
                    }
                    // Up: put the active piece back among the falling pieces at a free height
                    if (keyCode == -1 || keyCode == 50) {
                        actionPending = false;
                        // The search starts at height 30 and alternates between moving the
                        // candidate below and above a resting piece it overlaps. Only pieces with
                        // itemState 0 are treated as obstacles.
                        int activeCopy = activeIndex;
                        if (activeCopy >= 0) {
                            boolean positionFree = false;
                            dropStartY = 30;
                            int baseRight = dropStartY;
                            int baseLeft = baseRight - GameConstants.PIECE_HEIGHT;
                            int bottomBound = baseY + GameConstants.QUEUE_BOTTOM - stackCount * GameConstants.QUEUE_STEP;
                            int direction = 1;
                            // The search gives up once the candidate leaves the range from 0 to
                            // bottomBound. The queue's own height, stackCount times QUEUE_STEP,
                            // lowers that bound.
                            while (!positionFree && dropStartY >= 0
                                    && dropStartY + GameConstants.PIECE_HEIGHT < bottomBound) {
                                positionFree = true;
                                for (int slot = 0; slot < count; slot++) {
                                    if (activeCopy == slot || itemState[slot] != 0) {
                                        continue;
                                    }
                                    int offset = itemY[slot] - dropStartY;
                                    if (Math.abs(cursorX - itemX[slot]) < GameConstants.PIECE_WIDTH
                                            && Math.abs(offset) < GameConstants.PIECE_HEIGHT) {
                                        if (direction < 0 && baseLeft >= 0) {
                                            baseLeft = baseLeft - GameConstants.PIECE_HEIGHT + offset;
                                            dropStartY = baseRight;
                                        } else {
                                            baseRight = baseRight + GameConstants.PIECE_HEIGHT + offset;
                                            dropStartY = baseLeft;
                                        }
                                        positionFree = false;
                                        direction *= -1;
                                        break;
                                    }
                                }
                                if (dropStartY >= 0 && dropStartY + GameConstants.PIECE_HEIGHT <= bottomBound) {
                                    continue;
                                }
                                positionFree = false;
                                break;
                            }
                            if (positionFree) {
                                int tile = itemTile[activeCopy];
                                int kind = itemKind[activeCopy];
                                int xPos = itemX[activeCopy];
                                removeItem(activeCopy);
                                chickenFrame = stackCount - 1;
                                if (chickenFrame < 0) {
                                    chickenFrame = 0;
                                }
                                // After removal, the queue moves up one QUEUE_STEP. Pieces still
                                // in the queue (itemState 2) move with it.
                                baseY -= GameConstants.QUEUE_STEP;
                                for (int iter = 0; iter < count; iter++) {
                                    if (itemState[iter] == 2) {
                                        itemY[iter] -= GameConstants.QUEUE_STEP;
                                    }
                                }
                                int slot = insertSorted(dropStartY);
                                itemState[slot] = 0;
                                itemFallStep[slot] = 2;
                                itemY[slot] = dropStartY;
                                itemTile[slot] = tile;
                                itemKind[slot] = kind;
                                // The piece re-enters DROP_OFFSET_X to the left of its old x
                                // position, starting from animation frame spawnFrame.
                                itemX[slot] = xPos - GameConstants.DROP_OFFSET_X;
                                itemFrame[slot] = spawnFrame;
                                count++;
                            }
                        }
                    }
                    // Down: push the falling pieces further down
                    if (keyCode == -2 || keyCode == 56) {
                        if (!popPending && !lockedBoard) {
                            for (int i = 0; i < count; i++) {
                                if (itemState[i] == 0) {
                                    if (itemY[i] + GameConstants.PIECE_HEIGHT > GameConstants.FAST_DROP_LIMIT) {
                                        itemY[i] += 10;
                                    }
                                }
                            }
                        }
                    }
                    // Fire: drop the active piece into the selected column
                    if (keyCode != ACTION_SHOOT && keyCode != 53) {
                        return;
                    }
                    actionPending = false;
                    if (stackCount == 0) {
                        return;
                    }
                    int spawnRow = 0;
                    for (int row = 0; row < GameConstants.ROWS; row++) {
                        if (cellBase[row][cursorColumn] != 0) {
                            spawnRow++;
                        }
                    }
                    if (spawnRow >= GameConstants.ROWS) {
                        SoundPlayer.requestTrack(4);
                        return;
                    }
                    if (itemTile[activeIndex] == 6) {
                        itemTile[activeIndex] = nextRandom(TILE_TYPES);
                        flashTimer = TILE_TYPES;
                        gameState = STATE_EVENT;
                    }
                    cellBase[spawnRow][cursorColumn] = itemKind[activeIndex];
                    if (cellBase[spawnRow][cursorColumn] == 1 || cellBase[spawnRow][cursorColumn] == 2) {
                        tileTypes[spawnRow][cursorColumn] = itemTile[activeIndex];
                    }
                    cellState[spawnRow][cursorColumn] = 5;
                    SoundPlayer.requestTrack(14);
                    if (removeItem(activeIndex)) {
                        baseY -= GameConstants.QUEUE_STEP;
                    }
                    for (int i = 0; i < count; i++) {
                        if (itemState[i] == 2) {
                            itemY[i] -= GameConstants.QUEUE_STEP;
                        }
                    }
                    if (popPending) {
                        lockedBoard = true;
                    } else if (!markMatchAt(cursorColumn, spawnRow)) {
                        chickenFrame = stackCount - 1;
                        // A score quotient of exactly 5 is capped to 4. chickenFrame becomes the
                        // larger of this value and the queue size minus one.
                        int scoreBonus = filledCells / GameConstants.ROWS;
                        if (scoreBonus == 5) {
                            scoreBonus--;
                        }
                        if (scoreBonus > chickenFrame) {
                            chickenFrame = scoreBonus;
                        }
                        int totalFilled = 0;
                        for (int row = 0; row < GameConstants.ROWS; row++) {
                            for (int col = 0; col < GameConstants.COLUMNS; col++) {
                                if (cellBase[row][col] != 0) {
                                    totalFilled++;
                                }
                            }
                        }
                        if (totalFilled == GameConstants.ROWS * GameConstants.COLUMNS) {
                            gameState = 6;
                            SoundPlayer.requestTrack(18 + configBytes[1]);
                        }
                    } else {
                        SoundPlayer.requestTrack(4);
                        moodIconTimer = 25;
                    }
                    SoundPlayer.requestTrack(14);
                    return;
                case STATE_EVENT: {
                    if ((flashTimer & 1) == 0) {
                        int row = GameConstants.COLUMNS;
                        while (--row >= 0) {
                            int col = GameConstants.ROWS;
                            while (--col >= 0) {
                                if (cellBase[row][col] == 1) {
                                    tileTypes[row][col]++;
                                    tileTypes[row][col] %= TILE_TYPES;
                                }
                            }
                        }
                    }
                    flashTimer--;
                    if (flashTimer <= 0) {
                        gameState = STATE_ACTIVE;
                    }
                    return;
                }
                default:
                    return;
            }
        }
    }

    public final void spawn() {
        if (count >= GameConstants.MAX_ITEMS || popPending) {
            return;
        }
        int blocked = 0;
        for (int i = 0; i < GameConstants.BOARD_TOP + 30; i++) {
            for (int f = 0; f < count; f++) {
                // Scans only the first count items for one with the same x at or above the top
                // edge; an item index up to BOARD_TOP + 29 is read from itemX, so that many slots
                // must exist in the arrays.
                if (itemX[f] == itemX[i] && itemY[f] <= 0) {
                    blocked++;
                    break;
                }
            }
        }

        if (blocked == GameConstants.BOARD_TOP + 30 && count > 0) {
            return;
        }

        itemsSpawned++;

        // pick a column that has no item still entering from above
        int spawnCol = 0;
        do {
            spawnCol = nextRandom(GameConstants.COLUMNS);
            boolean occupied = false;
            for (int f = 0; f < count; f++) {
                if (itemX[f] == GameConstants.BOARD_LEFT + 30 + spawnCol * GameConstants.CELL_WIDTH && itemY[f] < 0 && itemState[f] == 0) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) {
                break;
            }
        } while (true);

        // The x position is a pixel coordinate, so column checks compare pixel values, as the
        // loop above does.
        itemX[count] = GameConstants.BOARD_LEFT + 30 + spawnCol * GameConstants.CELL_WIDTH;
        itemY[count] = -GameConstants.ITEM_HEIGHT;
        itemTile[count] = nextRandom(6);
        itemFrame[count] = spawnFrame;

        // Once every spawnIntervals[waveNumber - 1] * 8 frames a bonus box is offered; waveNumber must
        // be at least 1 and that entry non-zero, or this fails with an index or divide error.
        if (frameCounter % (spawnIntervals[waveNumber - 1] * 8) == 0) {
            itemKind[count] = 2;
            for (int m = 0; m < GameConstants.ROWS; m++) {
                for (int l = 0; l < GameConstants.COLUMNS; l++) {
                    if (cellBase[m][l] == 2) {
                        itemKind[count] = 1;
                        break;
                    }
                }
            }
            for (int k = 0; k < count; k++) {
                if (itemKind[k] == 2) {
                    itemKind[count] = 1;
                    break;
                }
            }
        } else {
            itemKind[count] = 1;
            if (nextRandom(20) == 0) {
                itemTile[count] = 6;
            }
        }

        itemState[count] = 0;
        itemFallStep[count] = 2;
        count++;
    }

    public final void moveItems() {
        for (int i = 0; i < count; i++) {
            if (((itemState[i] == 0 && !popPending && !lockedBoard) || itemState[i] == 3) && frameCounter % GameConstants.FALL_DELAY == 0) {
                itemY[i] += itemFallStep[i];
            }
        }
    }

    public final boolean removeItem(int k) {
        // k equal to count passes this check; the shift loop below then copies nothing.
        if (k > count || k < 0 || count == 0) {
            return false;
        }

        // check for active
        if (itemState[k] == 2) {
            stackCount--;
        }

        // Shifts every later item down one slot; each copy reads i + 1, up to index count - 1.
        for (int i = k; i < count - 1; i++) {
            itemX[i] = itemX[i + 1];
            itemY[i] = itemY[i + 1];
            itemTile[i] = itemTile[i + 1];
            itemFrame[i] = itemFrame[i + 1];
            itemKind[i] = itemKind[i + 1];
            itemState[i] = itemState[i + 1];
            itemFallStep[i] = itemFallStep[i + 1];
        }
        count--;

        // select the active item with the smallest y
        activeIndex = -1;
        // Seeds topY with the last stacked item so the second pass can only move activeIndex to a
        // stacked item with a smaller y; activeIndex stays -1 when none is stacked.
        int topY = 0;
        for (int i = count - 1; i >= 0; i--) {
            if (itemState[i] == 2) {
                activeIndex = i;
                topY = itemY[i];
                break;
            }
        }
        for (int i = count - 1; i >= 0; i--) {
            if (itemState[i] == 2 && itemY[i] < topY) {
                activeIndex = i;
                topY = itemY[i];
            }
        }

        return true;
    }

    public final int insertSorted(int key) {
        // find position for key
        int pos = count;
        boolean found = false;
        for (int i = 0; i < count; i++) {
            if (itemY[i] < key) {
                found = true;
                pos = i;
                break;
            }
        }
        // no position found
        if (found == false) {
            return pos;
        }

        // now pos - index of position, where we must write key
        for (int i = count, j = count + 1; i >= pos; i--) {
            itemX[j] = itemX[i];
            itemY[j] = itemY[i];
            itemTile[j] = itemTile[i];
            itemFrame[j] = itemFrame[i];
            itemKind[j] = itemKind[i];
            itemState[j] = itemState[i];
            itemFallStep[j] = itemFallStep[i];
            j = i;
        }

        // set active item to the last active index
        for (int i = count; i >= 0; i--) {
            if (itemState[i] == 2) {
                activeIndex = i;
                break;
            }
        }
        return pos;
    }

    public final void swap(int k, int i) {
        int savedTile = itemTile[k];
        int savedKind = itemKind[k];
        int savedX = itemX[k];
        int savedY = itemY[k];
        int savedItemState = itemState[k];
        int savedFallStep = itemFallStep[k];
        int savedFrame = itemFrame[k];

        itemState[k] = itemState[i];
        itemFallStep[k] = itemFallStep[i];
        itemY[k] = itemY[i];
        itemTile[k] = itemTile[i];
        itemKind[k] = itemKind[i];
        itemX[k] = itemX[i];
        itemFrame[k] = itemFrame[i];

        itemState[i] = savedItemState;
        itemFallStep[i] = savedFallStep;
        itemY[i] = savedY;
        itemTile[i] = savedTile;
        itemKind[i] = savedKind;
        itemX[i] = savedX;
        itemFrame[i] = savedFrame;
    }

    public final void update() {
        for (int i = 0; i < count; i++) {
            switch (itemState[i]) {
            case 0:
                if (itemY[i] + GameConstants.ITEM_HEIGHT >= baseY + GameConstants.STACK_BASE_Y - stackCount * GameConstants.STACK_STEP) {
                    if (Math.abs(cursorX - itemX[i]) < GameConstants.CATCH_RANGE && stackCount < GameConstants.MAX_STACK) {
                        activeIndex = i;
                        itemX[i] = cursorX + GameConstants.STACK_OFFSET_X;
                        itemY[i] = baseY + GameConstants.STACK_BASE_Y - stackCount * GameConstants.STACK_STEP;
                        itemFrame[i] = 5;
                        itemState[i] = 2;
                        stackCount++;
                        baseY += GameConstants.STACK_STEP;

                        // shift all stacked items by one step
                        for (int u = 0; u < count; u++) {
                            if (itemState[u] == 2) {
                                itemY[u] += GameConstants.STACK_STEP;
                            }
                        }
                        chickenFrame = stackCount - 1;
                        // sound 4
                        SoundPlayer.requestTrack(4);
                        // order stacked items by their y
                        for (int k = 0; k < count; k++) {
                            int max = 0;
                            int laterIndex = 0;
                            for (int j = k; j < count; j++) {
                                if (itemState[j] == 2) {
                                    max = j;
                                    break;
                                }
                            }
                            if (max + 1 < count) {
                                for (int l = max + 1; l < count; l++) {
                                    if (itemState[l] == 2) {
                                        laterIndex = l;
                                        if (itemY[laterIndex] > itemY[max]) {
                                            swap(max,laterIndex);
                                            max = laterIndex;
                                            itemFrame[max] = 5;
                                            itemFrame[laterIndex] = 5;
                                        }
                                    }
                                }
                            }
                        }
                        // set active element
                        for (int item = count - 1; item >= 0; item--) {
                            if (itemState[item] == 2) {
                                activeIndex = item;
                                break;
                            }
                        }
                    }
                    else {
                        chickenFrame = 4;
                        moodIconTimer = 25;
                        // sound 10
                        SoundPlayer.requestTrack(10);
                        itemState[i] = 3;
                    }
                }
                break;
            case 1:
                itemState[i] = 0;
                itemFallStep[i] = 2;
                itemY[i] = dropStartY;
                break;
            case 2:
                itemFallStep[i] = 0;
                break;
            case 3:
                if (itemY[i] + GameConstants.ITEM_HEIGHT > GameConstants.SCREEN_HEIGHT) {
                    itemState[i] = 4;
                }
                itemFallStep[i] = 10;
                break;
            case 4:
                removeItem(i);
                // a missed item costs a life
                catchLives--;
                if (catchLives == 0) {
                    // The game ends when catchLives reaches exactly zero; a count already below
                    // zero never triggers it.
                    catchScore = levelStartScore;
                    gameState = 1;
                }
                break;
            }

            // if Bonus box, write step
            if (itemKind[i] == 2 && frameCounter % 10 == 0) {
                itemTile[i]++;
                if (itemTile[i] >= 6) {
                    itemTile[i] = 0;
                }
            }

            if (frameCounter % 3 == 0 && itemState[i] != 2 && !popPending && !lockedBoard) {
                itemFrame[i]++;
                if (itemFrame[i] == 6) {
                    itemFrame[i] = 0;
                }
                // spawnFrame keeps the last cycled value, and new items start from it so their
                // animation stays in phase.
                spawnFrame = itemFrame[i];
            }
        }

        // update tile matrix
        boolean tilesMoved = false;
        filledCells = 0;
         for (int i = 0; i < GameConstants.ROWS; i++) {
             for (int k = 0; k < GameConstants.COLUMNS; k++) {
                 switch (cellState[i][k]) {
                    case 6:
                        popPending = true;
                        boardSettled = false;
                        popAge[i][k]++;
                        // A cleared cell stays in state 6 for seven updates before collapsing, and
                        // holds the board in popPending meanwhile.
                        if (popAge[i][k] > 6) {
                            cellState[i][k] = 7;
                            popAge[i][k] = 0;
                        }
                        break;
                    case 7:
                        popAge[i][k] = 0;
                        int n = i;
                        while (n + 1 < GameConstants.ROWS && cellBase[n + 1][k] != 0) {
                            cellBase[n][k] = cellBase[n + 1][k];
                            cellState[n][k] = cellState[n + 1][k];
                            tileTypes[n][k] = tileTypes[n + 1][k];
                            n++;
                            tilesMoved = true;
                       }
                       cellBase[n][k] = 0;
                       tileTypes[n][k] = -1;
                       cellState[n][k] = 4;
                       boardSettled = true;
                       popPending = false;
                       break;
                }
                 // if Bonus box, write step
                 if (cellBase[i][k] == 2 && frameCounter % 10 == 0) {
                    tileTypes[i][k]++;
                     if (tileTypes[i][k] >= 6) {
                         tileTypes[i][k] = 0;
                     }
                 }

                 if (cellBase[i][k] != 0) {
                     filledCells++;
                 }
             }

         }

       // re-check the board for matches after tiles moved
       if (tilesMoved || (lockedBoard && !popPending)) {
            lockedBoard = false;
            boardSettled = false;
            boolean ate = false;
            for (int i = 0; i < GameConstants.ROWS; i++) {
                for (int j = 0; j < GameConstants.COLUMNS; j++) {
                    if (markMatchAt(i,j)) {
                        moodIconTimer = 25;
                        ate = true;
                        break;
                    }
                }
            }
           if (ate == false) {
                boardSettled = true;
           }
       }
    }

    /**
     * Length of the last match minus two.
     */
    public static int lineCredit               = 0;

    
    /**
     * Looks for lines of three or more matching tiles through the given cell, vertically,
     * horizontally and along both diagonals, and marks the cells and points of each line found.
     * A cell whose state is 2 matches any tile.
     * @param col Column coordinate of the board cell.
     * @param row Row coordinate of the board cell.
     * @return true if a line was marked.
     */
    public final boolean markMatchAt(int col, int row) {
        // Each direction that finds a line overwrites linePoints, lineCredit and the recorded
        // cell. After the call they describe the last line scored, while catchScore and
        // linePointsSum hold the sum.
        boolean markNewTile = false;
        boolean comboFound = true;
        int lineLength = 0;
        int comboLeftY = row;
        int comboRightY = row;
        try {
            // 1. Vertical combo search:
            // lineLength counts the matching tiles found in both directions
            int tempType = 0;
            int canRetry = 0;
            tempType = tileTypes[row][col];
            if (cellBase[row][col] == 2) {
                if ((row > 0) && ((cellBase[row - 1][col] == 1) ||
                        (cellBase[row - 1][col] == 2))) {
                    canRetry = (row < GameConstants.ROWS - 1) ? 1 : 0;
                    tempType = tileTypes[row - 1][col];
                } else if ((row < GameConstants.ROWS - 1) && ((cellBase[row + 1][col] == 1) ||
                        (cellBase[row + 1][col] == 2))) {
                    tempType = tileTypes[row + 1][col];
                } else {
                    comboFound = false;
                }
            }
            if (comboFound) {
                // The lower scan starts at row + 1 and the upper scan starts at row, so the origin
                // cell is counted once. One matching tile above and one below the origin give a
                // lineLength of 3.
                for (int scanRow = row + 1; (scanRow < GameConstants.ROWS) &&
                        (((tileTypes[scanRow][col] == tempType) &&
                        (cellBase[scanRow][col] == 1)) || 
                        (cellBase[scanRow][col] == 2)); ++scanRow) {
                    ++lineLength;
                    comboRightY = scanRow;
                }
                for (int scanRow = row; (scanRow >= 0) &&
                        (((tileTypes[scanRow][col] == tempType) &&
                        (cellBase[scanRow][col] == 1)) ||
                        (cellBase[scanRow][col] == 2)); --scanRow) {
                    ++lineLength;
                    comboLeftY = scanRow;
                }
                if ((cellBase[row][col] == 2) && (lineLength < 3) && (canRetry != 0)) {
                    // Try again with the tile below instead of the one above
                    lineLength = 0;
                    tempType = tileTypes[row + 1][col];
                    for (int scanRow = row + 1; (scanRow < GameConstants.ROWS) &&
                            (((tileTypes[scanRow][col] == tempType) &&
                            (cellBase[scanRow][col] == 1)) ||
                            (cellBase[scanRow][col] == 2)); ++scanRow) {
                        ++lineLength;
                        comboRightY = scanRow;
                    }
                    for (int scanRow = row; (scanRow >= 0) &&
                            (((tileTypes[scanRow][col] == tempType) &&
                            (cellBase[scanRow][col] == 1)) ||
                            (cellBase[scanRow][col] == 2)); --scanRow) {
                        ++lineLength;
                        comboLeftY = scanRow;
                    }
                }
                if (lineLength >= 3) {
                    // Mark the matched cells of the column
                    pointsPopupCol = col;
                    pointsPopupRow = comboRightY + 1;
                    // The cells from comboLeftY to comboRightY, both ends included, are marked as
                    // matched, and their pop ages are cleared.
                    for (int markRow = comboRightY; markRow >= comboLeftY; --markRow) {
                        cellState[markRow][col] = 6;
                        popAge[markRow][col] = 0;
                    }
                    if (lineLength == 3) {
                        linePoints = 100;
                    } else if (lineLength == GameConstants.COLUMNS) {
                        linePoints = 500;
                    } else {
                        linePoints = 1000;
                    }
                    if (waveNumber == 4) {
                        bonusColumnMade = true;
                    }
                    pointsPopupTimer = 10;
                    linePointsSum += linePoints;
                    lineCredit = lineLength - 3 + 1;
                    catchScore += linePoints;
                    // For vertical matches, a waveNumber of 2 or 3 sets chickenFrame and leaves
                    // brickCount unchanged. Any other waveNumber adds to brickCount.
                    if ((waveNumber == 2) || (waveNumber == 3)) {
                        chickenFrame = 1;
                    } else {
                        chickenFrame = 0;
                        brickCount += lineCredit;
                    }
                    markNewTile = true;
                }
            }
            // 2. Horizontal combo search:
            // lineLength counts the matching tiles found in both directions
            lineLength = 0;
            canRetry = 0;
            comboFound = true;
            tempType = tileTypes[row][col];
            if (cellBase[row][col] == 2) {
                if (((col + 1) < GameConstants.COLUMNS) &&
                        ((cellBase[row][col + 1] == 1) ||
                        (cellBase[row][col + 1] == 2))) {
                    // The second search with the left tile's type needs a column to the left, so
                    // canRetry is set only when col > 0.
                    canRetry = (col > 0) ? 1 : 0;
                    tempType = tileTypes[row][col + 1];
                } else if ((col > 0) && ((cellBase[row][col - 1] == 1) ||
                        (cellBase[row][col - 1] == 2))) {
                    tempType = tileTypes[row][col - 1];
                } else {
                    comboFound = false;
                }
            }
            int comboRightX = col;
            int comboLeftX = col;
            if (comboFound) {
                for (int scanCol = col; (scanCol >= 0) &&
                        (((tileTypes[row][scanCol] == tempType) &&
                        (cellBase[row][scanCol] == 1)) ||
                        (cellBase[row][scanCol] == 2)); --scanCol) {
                    ++lineLength;
                    comboLeftX = scanCol;
                }
                for (int scanCol = col + 1; (scanCol < GameConstants.COLUMNS) &&
                        (((tileTypes[row][scanCol] == tempType) &&
                        (cellBase[row][scanCol] == 1)) ||
                        (cellBase[row][scanCol] == 2)); ++scanCol) {
                    ++lineLength;
                    comboRightX = scanCol;
                }
                // When the tile on the left is of another type than the one on the right, the line
                // built from the right neighbour's type is scored first. Then the line is counted
                // again with the left neighbour's type, and that result can also score below.
                if ((cellBase[row][col] == 2) && (canRetry != 0) && (tileTypes[row][col - 1] != tempType)) {
                    if (lineLength >= 3) {
                        pointsPopupCol = comboLeftX + 1;
                        pointsPopupRow = row;
                        for (int markCol = comboLeftX; markCol <= comboRightX; ++markCol) {
                            cellState[row][markCol] = 6;
                            popAge[row][markCol] = 0;
                        }
                        if (lineLength == 3) {
                            linePoints = 500;
                        } else if (lineLength == GameConstants.COLUMNS) {
                            linePoints = 5000;
                        } else {
                            linePoints = 2500;
                        }
                        if (waveNumber == 4) {
                            bonusRowMade = true;
                        }
                        lineCredit = lineLength - 3 + 1;
                        catchScore += linePoints;
                        pointsPopupTimer = 10;
                        linePointsSum += linePoints;
                        // For horizontal matches, a waveNumber of 1 or 2 sets chickenFrame. Any other
                        // waveNumber adds to brickCount.
                        if ((waveNumber == 1) || (waveNumber == 2)) {
                            chickenFrame = 1;
                        } else {
                            chickenFrame = 0;
                            brickCount += lineCredit;
                        }
                        markNewTile = true;
                    }
                    // Secondary search with the tile to the left
                    lineLength = 0;
                    comboLeftX = col;
                    comboRightX = col;
                    // col - 1 is in range because canRetry is nonzero only when col > 0.
                    tempType = tileTypes[row][col - 1];
                    for (int scanCol = col; (scanCol >= 0) &&
                            (((tileTypes[row][scanCol] == tempType) &&
                            (cellBase[row][scanCol] == 1)) ||
                            (cellBase[row][scanCol] == 2)); --scanCol) {
                        ++lineLength;
                        comboLeftX = scanCol;
                    }
                    for (int scanCol = col + 1; (scanCol < GameConstants.COLUMNS) &&
                            (((tileTypes[row][scanCol] == tempType) &&
                            (cellBase[row][scanCol] == 1)) ||
                            (cellBase[row][scanCol] == 2)); ++scanCol) {
                        ++lineLength;
                        comboRightX = scanCol;
                    }
                }
                if (lineLength >= 3) {
                    pointsPopupCol = comboLeftX + 1;
                    pointsPopupRow = row;
                    for (int markCol = comboLeftX; markCol <= comboRightX; ++markCol) {
                        cellState[row][markCol] = 6;
                        popAge[row][markCol] = 0;
                    }
                    if (lineLength == 3) {
                        linePoints = 500;
                    } else if (lineLength == GameConstants.COLUMNS) {
                        linePoints = 5000;
                    } else {
                        linePoints = 2500;
                    }
                    if (waveNumber == 4) {
                        bonusRowMade = true;
                    }
                    lineCredit = lineLength - 3 + 1;
                    catchScore += linePoints;
                    pointsPopupTimer = 10;
                    linePointsSum += linePoints;
                    if ((waveNumber == 1) || (waveNumber == 2)) {
                        chickenFrame = 1;
                    } else {
                        chickenFrame = 0;
                        brickCount += lineCredit;
                    }
                    markNewTile = true;
                }
            }
            // 3. Search for diagonal down to the right or up to the left (\):
            // lineLength counts the matching tiles found in both directions
            lineLength = 0;
            canRetry = 0;
            comboFound = true;
            tempType = tileTypes[row][col];
            if (cellBase[row][col] == 2) {
                if (((col + 1) < GameConstants.COLUMNS) && ((row + 1) < GameConstants.ROWS) &&
                        ((cellBase[row + 1][col + 1] == 1) ||
                            (cellBase[row + 1][col + 1] == 2))) {
                    canRetry = ((col > 0) && (row > 0)) ? 1 : 0;
                    tempType = tileTypes[row + 1][col + 1];
                } else if ((col > 0) && (row > 0) && ((cellBase[row - 1][col - 1] == 1) ||
                        (cellBase[row - 1][col - 1] == 2))) {
                    tempType = tileTypes[row - 1][col - 1];
                } else {
                    comboFound = false;
                }
            }
            if (comboFound) {
                comboRightX = col;
                comboLeftX = col;
                comboRightY = row;
                comboLeftY = row;
                int scanRow;
                int scanCol;
                for (scanRow = row, scanCol = col; (scanRow >= 0) && (scanCol >= 0) &&
                        (((tileTypes[scanRow][scanCol] == tempType) &&
                        (cellBase[scanRow][scanCol] == 1)) ||
                        (cellBase[scanRow][scanCol] == 2)); --scanRow, --scanCol) {
                    ++lineLength;
                    comboLeftX = scanCol;
                    comboLeftY = scanRow;
                }
                for (scanRow = row + 1, scanCol = col + 1; (scanRow < GameConstants.ROWS) && (scanCol < GameConstants.COLUMNS) &&
                        (((tileTypes[scanRow][scanCol] == tempType) &&
                        (cellBase[scanRow][scanCol] == 1)) ||
                        (cellBase[scanRow][scanCol] == 2)); ++scanRow, ++scanCol) {
                    ++lineLength;
                    comboRightX = scanCol;
                    comboRightY = scanRow;
                }
                if ((cellBase[row][col] == 2) && (lineLength < 3) && (canRetry != 0)) {
                    if (lineLength >= 3) {
                        pointsPopupCol = comboLeftX + 1;
                        pointsPopupRow = row;
                        for (int markCol = comboLeftX; markCol <= comboRightX; ++markCol) {
                            cellState[row][markCol] = 6;
                            popAge[row][markCol] = 0;
                        }
                        if (lineLength == 3) {
                            linePoints = 1000;
                        } else if (lineLength == GameConstants.COLUMNS) {
                            linePoints = 7500;
                        } else {
                            linePoints = 5000;
                        }
                        if (waveNumber == 4) {
                            bonusDiagonalMade = true;
                        }
                        lineCredit = lineLength - 3 + 1;
                        catchScore += linePoints;
                        pointsPopupTimer = 10;
                        linePointsSum += linePoints;
                        if ((waveNumber == 1) || (waveNumber == 2)) {
                            chickenFrame = 1;
                        } else {
                            chickenFrame = 0;
                            brickCount += lineCredit;
                        }
                        markNewTile = true;
                    }
                    // Secondary search
                    lineLength = 0;
                    comboLeftX = col;
                    comboRightX = col;
                    tempType = tileTypes[row - 1][col - 1];
                    for (scanRow = row, scanCol = col; (scanRow >= 0) && (scanCol >= 0) &&
                            (((tileTypes[scanRow][scanCol] == tempType) &&
                            (cellBase[scanRow][scanCol] == 1)) ||
                            (cellBase[scanRow][scanCol] == 2));
                                    --scanRow, --scanCol) {
                        ++lineLength;
                        comboLeftX = scanCol;
                        comboLeftY = scanRow;
                    }
                    for (scanRow = row + 1, scanCol = col + 1; (scanRow < GameConstants.ROWS) && (scanCol < GameConstants.COLUMNS) &&
                            (((tileTypes[scanRow][scanCol] == tempType) &&
                            (cellBase[scanRow][scanCol] == 1)) ||
                            (cellBase[scanRow][scanCol] == 2));
                                    ++scanRow, ++scanCol) {
                        ++lineLength;
                        comboRightX = scanCol;
                        comboRightY = scanRow;
                    }
                }
                if (lineLength >= 3) {
                    pointsPopupCol = comboLeftX + 1;
                    pointsPopupRow = comboLeftY + 1;
                    int markCol = comboLeftX;
                    for (int markRow = comboLeftY; (markRow <= comboRightY) && (markCol <= comboRightX); ++markRow, ++markCol) {
                        cellState[markRow][markCol] = 6;
                        popAge[markRow][markCol] = 0;
                    }
                    if (lineLength == 3) {
                        linePoints = 1000;
                    } else if (lineLength == GameConstants.COLUMNS) {
                        linePoints = 7500;
                    } else {
                        linePoints = 5000;
                    }
                    if (waveNumber == 4) {
                        bonusDiagonalMade = true;
                    }
                    lineCredit = lineLength - 3 + 1;
                    catchScore += linePoints;
                    pointsPopupTimer = 10;
                    linePointsSum += linePoints;
                    // For this diagonal, a waveNumber of 1 or 3 sets chickenFrame. Any other
                    // waveNumber adds to brickCount.
                    if ((waveNumber == 1) || (waveNumber == 3)) {
                        chickenFrame = 1;
                    } else {
                        chickenFrame = 0;
                        brickCount += lineCredit;
                    }
                    markNewTile = true;
                }
            }
            // 4. Search for diagonal down to the left or up to the right (/):
            // lineLength counts the matching tiles found in both directions
            lineLength = 0;
            comboFound = true;
            tempType = tileTypes[row][col];
            if (cellBase[row][col] == 2) {
                // Tile down to the left:
                if ((col > 0) && (row < GameConstants.ROWS - 1) &&
                        ((cellBase[row + 1][col - 1] == 1) ||
                        (cellBase[row + 1][col - 1] == 2))) {
                    tempType = tileTypes[row + 1][col - 1];
                } else if ((row > 0) && (col < GameConstants.COLUMNS - 1) &&
                        ((cellBase[row - 1][col + 1] == 1) ||
                        (cellBase[row - 1][col + 1] == 2))) {  // Tile up to the right:
                    tempType = tileTypes[row - 1][col + 1];
                } else {
                    comboFound = false;
                }
            }
            if (comboFound) {
                comboRightX = col;
                comboLeftX = col;
                comboRightY = row;
                comboLeftY = row;
                int scanRow;
                int scanCol;
                for (scanRow = row, scanCol = col; (scanRow >= 0) && (scanCol < GameConstants.COLUMNS) &&
                        (((tileTypes[scanRow][scanCol] == tempType) &&
                        (cellBase[scanRow][scanCol] == 1)) ||
                        (cellBase[scanRow][scanCol] == 2)); --scanRow, ++scanCol) {
                    ++lineLength;
                    comboRightX = scanCol;
                    comboRightY = scanRow;
                }
                for (scanRow = row + 1, scanCol = col - 1; (scanRow < GameConstants.ROWS) && (scanCol >= 0) &&
                        (((tileTypes[scanRow][scanCol] == tempType) &&
                        (cellBase[scanRow][scanCol] == 1)) ||
                        (cellBase[scanRow][scanCol] == 2)); ++scanRow, --scanCol) {
                    ++lineLength;
                    comboLeftX = scanCol;
                    comboLeftY = scanRow;
                }
                if ((cellBase[row][col] == 2) && ((col + 1) < GameConstants.COLUMNS) && ((row - 1) >= 0) &&
                        (lineLength < 3)) {
                    if (lineLength >= 3) {
                        pointsPopupCol = comboLeftX + 1;
                        pointsPopupRow = row;
                        for (int markCol = comboLeftX; markCol <= comboRightX; ++markCol) {
                            cellState[row][markCol] = 6;
                            popAge[row][markCol] = 0;
                        }
                        if (lineLength == 3) {
                            linePoints = 1000;
                        } else if (lineLength == GameConstants.COLUMNS) {
                            linePoints = 7500;
                        } else {
                            linePoints = 5000;
                        }
                        if (waveNumber == 4) {
                            bonusDiagonalMade = true;
                        }
                        lineCredit = lineLength - 3 + 1;
                        catchScore += linePoints;
                        pointsPopupTimer = 10;
                        linePointsSum += linePoints;
                        if ((waveNumber == 1) || (waveNumber == 2)) {
                            chickenFrame = 1;
                        } else {
                            chickenFrame = 0;
                            brickCount += lineCredit;
                        }
                        markNewTile = true;
                    }
                    // Secondary search from the tile up to the right:
                    lineLength = 0;
                    tempType = tileTypes[row - 1][col + 1];
                    comboLeftX = col;
                    comboLeftY = row;
                    comboRightX = col;
                    comboRightY = row;
                    for (scanRow = row, scanCol = col; (scanRow >= 0) && (scanCol < GameConstants.COLUMNS) &&
                            (((tileTypes[scanRow][scanCol] == tempType) &&
                            (cellBase[scanRow][scanCol] == 1)) || (cellBase[scanRow][scanCol] == 2)); --scanRow, ++scanCol) {
                        ++lineLength;
                        comboRightX = scanCol;
                        comboRightY = scanRow;
                    }
                    for (scanRow = row + 1, scanCol = col - 1; (scanRow < GameConstants.ROWS) && (scanCol >= 0) &&
                            (((tileTypes[scanRow][scanCol] == tempType) &&
                            (cellBase[scanRow][scanCol] == 1)) ||
                            (cellBase[scanRow][scanCol] == 2)); ++scanRow, --scanCol) {
                            ++lineLength;
                        comboLeftX = scanCol;
                        comboLeftY = scanRow;
                    }
                }
                if (lineLength >= 3) {
                    pointsPopupCol = comboLeftX + 1;
                    pointsPopupRow = comboLeftY + 1;
                    int markCol = comboLeftX;
                    for (int markRow = comboLeftY; (markRow >= comboRightY) && (markCol <= comboRightX); --markRow, ++markCol) {
                        cellState[markRow][markCol] = 6;
                        popAge[markRow][markCol] = 0;
                    }
                    if (lineLength == 3) {
                        linePoints = 1000;
                    } else if (lineLength == GameConstants.COLUMNS) {
                        linePoints = 7500;
                    } else {
                        linePoints = 5000;
                    }
                    if (waveNumber == 4) {
                        bonusDiagonalMade = true;
                    }
                    lineCredit = lineLength - 3 + 1;
                    catchScore += linePoints;
                    pointsPopupTimer = 10;
                    linePointsSum += linePoints;
                    // For this diagonal, a waveNumber of 1 or 3 sets chickenFrame. Any other
                    // waveNumber adds to brickCount.
                    if ((waveNumber == 1) || (waveNumber == 3)) {
                        chickenFrame = 1;
                    } else {
                        chickenFrame = 0;
                        brickCount += lineCredit;
                    }
                    markNewTile = true;
                }
            }
        } catch (Exception e) {
            // Reading past the board edge ends the search
        }
        return markNewTile;
    }
    
    //--------------------------------------------------------------------------
    // RESOURCE HANDLING
    
    /**
     * Sets initial aiming coordinates and initial variables to start a new game.
     */
    public final void resetGame() {
        // Ball array initialization
        for (int i = 0; i < GameConstants.BALL_COUNT; ++i) {
            // Every ball slot gets -1 in its state, kind, tile, y and x, and 0 in its fall step
            // and frame.
            itemState[i] = itemKind[i] = itemTile[i] = itemY[i] = itemX[i] = -1;
            itemFallStep[i] = 0;
            itemFrame[i] = 0;
        }
        stackCount = count  = spawnFrame = 0;
        // Clearing state variables on the board
        for (int r = 0; r < GameConstants.ROWS; ++r) {
            for (int c = 0; c < GameConstants.COLUMNS; ++c) {
                // Cells are emptied with state 0, so no cell holds a tile or acts as a wildcard.
                // popAge must already be allocated here, because this loop writes into it.
                tileTypes[r][c] = 0;
                cellBase[r][c] = 0;
                cellState[r][c] = -1;
                popAge[r][c] = 0;
            }
        }
        // Initial aiming coordinates
        cursorX = GameConstants.BOARD_X + 30;
        baseY = GameConstants.BOARD_Y + 40;
        aimingLeft = aimingRight = false;
        scrollProgress = 0;
        activeIndex = -1;
        cursorColumn = GameConstants.START_COLUMN;
        lineCredit = brickCount = 0;
        // The value depends on the current waveNumber: 100 when it is 5, and 5 otherwise.
        waveGoal = (waveNumber != 5) ? 5 : 100;
        linePoints = 0;
        // catchScore is not cleared. Its value here becomes the baseline for the new game.
        levelStartScore = catchScore;
        catchLives = 5;
        chickenFrame = 0;
        itemsSpawned = moodIconTimer = 0;
        boardSettled = false;
        popPending = false;
    }
    
    /**
     * Draws a non-negative number centered on the given x coordinate, using the digit strip.
     */
    public final void drawPollyNumber(int n, int x, int y) {
        // Assume a viable value
        if (n < 0) {
            n = 0;
        }
        // Count the digits to center the number
        int nDigits = 0;
        int rest = n;
        do {
            rest /= 10;
            ++nDigits;
        } while (rest > 0);
        // Right to left drawing
        x += (GameConstants.DIGIT_WIDTH * nDigits) >> 1;
        do {
            x -= GameConstants.DIGIT_WIDTH;
            int d = n % 10;
            screenGraphics.setClip(x, y, GameConstants.DIGIT_WIDTH, GameConstants.DIGIT_HEIGHT);
            screenGraphics.drawImage(pollyFontImage, x - GameConstants.DIGIT_WIDTH * d, y, 0);
        } while ((n /= 10) > 0);
    }
    
    //--------------------------------------------------------------------------
    // BASECANVAS FUNCTIONS
    
    /**
     * Notified when a key is pressed. Translates device-specific key codes before handling them.
     * @param keyCode Integer of the key pressed.
     */
    public final void keyPressed(int keyCode) {
        // Translate certain keys to the appropriate codes
        handleKeyPress(mapKeyCode(keyCode));
    }
    
    /**
     * Notified when a key is released. Translates device-specific key codes before handling them.
     * @param keyCode Integer of the key released.
     */
    public final void keyReleased(int keyCode) {
        // Translate certain keys to the appropriate codes
        handleKeyRelease(mapKeyCode(keyCode));
    }
    
    public final void keyRepeated(int keyCode) {} // ignored
    
    /**
     * Maps device-specific key codes to the codes handled by the game.
     */
    public final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -5:
                keyCode = -4;
                break;
            case -6:
                keyCode = -2;
                break;
            case -21:
                keyCode = -6;
                break;
            case -22:
                keyCode = -7;
                break;
            case -2:
                keyCode = -3;
                break;
            case -20:
                keyCode = -10;
                break;
        }
        return keyCode;
    }
    
}
