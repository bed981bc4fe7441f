/*
 * Drives the game screen: it loads every resource the game needs, keeps nearly all game state in
 * static fields shared across the program, and turns raw key events into a single pending key. The
 * constructor loads the logo, sets screenState to 0 and starts a thread on this Runnable.
 * loadResources then builds fonts, the text renderer, data tables, images, the help text,
 * gamedata.bin, the board walls and the dialog overlay in a fixed order, stepping loadProgress so
 * the loading screen can show progress. reloadHelpText swaps the help text after a language
 * change, and the key handlers record presses in hasPendingKey and keyCode for later polling.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * Picks the help file: 0 to 4 select a language file, and any other value falls back to
     * "/hlp".
     */
    public static int language;
    public static boolean firstRun;
    public static int[] popupX;
    public static int[] popupY;
    public static int[] popupTimers;
    /**
     * Two blocks of 55 bytes each, filled in order from gamedata.bin by loadResources.
     */
    public static byte[][] gameData;
    public static boolean endlessMode;
    public static boolean chickenScoreEntry;
    public static boolean gameCompleted;
    /**
     * Raised in steps from 1 to 100 during loadResources, with a repaint after each step. A
     * failure inside the image and data block skips straight from the last value reached to 80.
     */
    public static int loadProgress;
    public static boolean piecesConverted;
    public static boolean over;
    public static int[] cheatKeys;
    public static int[] gameOverCheatKeys;
    public static int cheatProgress;
    public static int cheatNumber;
    public static int startLevel;
    public static int explosionFrame;
    public static int[][] leafData;
    public static int[][] windBands;
    public static int flockX;
    public static boolean flockReversed;
    public static int creatureType;
    public static boolean creatureActive;
    public static boolean creatureRising;
    public static int creatureFrame;
    public static int creatureY;
    public static int creatureX;
    public static int bonusCount;
    public static int dropInterval;
    public static int[] nextDropRow;
    public static int[][] dropTable;
    public static boolean canvasHidden;
    public static int[][] grid;
    public static boolean chickenIntroPending;
    public static boolean showdownIntroPending;
    public static int panX;
    public static boolean plusMoved;
    public static int cursorCol;
    public static int cursorRow;
    public static int nextStageID;
    public static int plusCursorCol;
    public static int plusCursorRow;
    public static int minusCursorCol;
    public static boolean plusStuck;
    public static int pendingCount;
    public static boolean minusStuck;
    public static boolean dropPending;
    public static boolean waitingInput;
    public static int countPlus;
    public static int countMinus;
    public static int bestFromX;
    public static int bestFromY;
    public static int bestToX;
    public static int bestToY;
    public static boolean bouncePending;
    public static boolean bounceUp;
    public static int bounceDelay;
    public static Image cellImage;
    public static Image distantImage;
    public static Image selectedImage;
    public static Image nearImage;
    public static Image showdownBackdrop;
    public static int flashCounter;
    public static int animFrame;
    public static boolean horizontalLineMade;
    public static boolean verticalLineMade;
    public static boolean diagonalLineMade;
    public static int linePopupTimer;
    public static int floatOffset;
    public static int linePopupCol;
    public static int linePopupRow;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityFrame;
    public static int[] entityBrick;
    public static int[] entityKind;
    public static int[] entityState;
    public static int[] entitySpeed;
    public static int liveEntityCount;
    public static int fillColumn;
    public static int fillRow;
    public static int idleTime;
    public static int[][] cellFrame;
    public static int[][] cellContent;
    public static int[][] cellFlag;
    public static Image shovelImage;
    public static Image[] brickImages;
    public static Image backdropImage;
    public static Image fontImage;
    public static Image dustImage;
    public static int playerX;
    public static int boardY;
    public static boolean movingLeft;
    public static boolean movingRight;
    public static int topStackedEntity;
    public static int cameraX;
    public static int stackHeight;
    public static int gridX;
    public static int chickenLevel;
    public static int linePoints;
    public static int chickenScore;
    public static int levelStartScore;
    public static int matchCount;
    public static int clearedCount;
    public static int levelTarget;
    public static int missesLeft;
    public static int resetY;
    public static int spawnCount;
    public static boolean spawnPending;
    public static int statusFace;
    public static int statusFaceTimer;
    public static int filledCells;
    /**
     * Indexed row first, [gridRows][gridCols], like cellFrame, cellContent and cellFlag.
     */
    public static int[][] cellCounts;
    public static int hintTimer;
    public static int hintEntity;
    public static int hintMode;
    public static int hintCol;
    public static int hintRow;
    public static int currentFrame;
    public static boolean active;
    public static boolean collapsing;
    public static boolean deferredDrop;
    public static int[] spawnIntervals;
    public static Image starImage;
    public static short[] speedTable;
    public static boolean foxHintUnseen;
    public static boolean specialHintUnseen;
    public static boolean specialHintDue;
    public static boolean isConfirming;
    public static int cursorTileX;
    public static int bonusCountdown;
    public static int dialogReturnState;
    public static int pulseFrame;
    public static int comboTextX;
    public static int comboTextY;
    public static int comboLevel;
    public static int comboTextTimer;
    public static int dangerLevel;
    public static int lastDangerLevel;
    public static int warningTimer;
    public static int blinkTimer;
    public static int blinkIndex;
    public static int pauseReturnState;
    public static long previousFrameTime;
    public static long levelTimeMs;
    public static long runTimeMs;
    public static int savedMode;
    public static int savedLevel;
    public static int savedScore;
    public static int savedLevelsToBonus;
    public static long totalTimeMs;
    public static long bestRunMs;
    public static long playTimeMs;
    public static int highestLevel;
    public static int piecesPlaced;
    public static long lastSaveMs;
    public static long endlessBestRunMs;
    public static long endlessPlayTimeMs;
    public static int endlessHighestLevel;
    public static int endlessPiecesPlaced;
    public static String[] highScoreNames;
    public static int[] highScores;
    /**
     * One of the few per-instance fields; most other state is static and shared through the class
     * rather than the canvas object.
     */
    public int bestScore;
    public int cursorBlink;
    public static int lastKey;
    public static int charIndex;
    /**
     * Sized by GameConfig.charBufferSize and filled with '.' in every slot by loadResources.
     */
    public static char[] nameBuffer;
    public static int cursorPos;
    public int[] charSteps;
    public static int highScoreCount;
    public static int menuSelected;
    public static int fallSpeed;
    public static int fallSpeedFraction;
    public static int fallOffset;
    public static int fallFraction;
    public static int credits;
    public static boolean specialHit;
    public static int levelsToBonus;
    public static int dangerLimit;
    public static boolean inBonusStage;
    public static int bonusStageType;
    public static int bonusStageColor;
    public static int specialCount;
    public static int specialsCleared;
    public static int[] specialX;
    public static int[] specialY;
    public static boolean foxVisible;
    public static boolean isButtonHeld;
    /**
     * Created by loadResources with exactly as many slots as the help file's leading count byte;
     * reloadHelpText reuses the array without resizing it.
     */
    public static String[] helpLines;
    public static byte[] saveBytes;
    public static HudPanel dialogOverlay;
    public static boolean hasSavedGame;
    /**
     * Set to 0 by the constructor. onKeyPressed checks for the value 13 to decide how the clear
     * key is mapped.
     */
    public static int screenState;
    public static Image explosionImage;
    public static Image streamerImage;
    public static Image highScoreImage;
    public static Image logoImage;
    public static Image gameOverImage;
    public static Image imgCloud1;
    public static Image imgCloud2;
    public static Image bonusesImage;
    public static Image frozenImage;
    public static Image baseballImage;
    public static Image imgFoxyPf;
    public static Image imgFoxy;
    public static Image pawImage;
    public static Image postImage;
    public static Image imgBc;
    public static Image imgEmotion;
    public static Image imgEmotion1;
    public static int[] rowOffsets;
    public static Graphics graphics;
    public static int nextX;
    public static int nextY;
    public static int pieceCol;
    public static int pieceRow;
    public static Random random;
    public long lastFrameTime;
    public static int frameCounter;
    /**
     * Indexed [column][row][layer]. loadResources stores 15 in layer 0 of the wall cells and never
     * touches layer 1.
     */
    public static int[][][] board;
    /**
     * blockX, blockY, blockColor and blockMove are parallel arrays of 320 entries, the same length
     * as nextDropRow.
     */
    public static int[] blockX;
    public static int[] blockY;
    public static int[] blockColor;
    public static int[] blockMove;
    public static int[] markerCols;
    public static int[] markerRows;
    public static int[] markerCounts;
    /**
     * Eleven lists of coordinate pairs, each holding from one to five pairs.
     */
    public static int[][][] markerSets;
    public static Image levelLabelImage;
    public static Image toAdvanceImage;
    public static Image scoreLabelImage;
    public static Image digitImage;
    public static int blockCount;
    public static int fallingStart;
    public static int markerSetIndex;
    public static int avalancheLevel;
    /**
     * Set by onKeyPressed and cleared by onKeyReleased, so it stays true only while a key is held.
     * keyCode keeps the last press even after release.
     */
    public static boolean hasPendingKey;
    public static int keyCode;
    public static int gameState;
    public static Image imgAcorns;
    public static Image backdrop;
    public static boolean fastDrop;
    public int stillFalling;
    /**
     * Six (dx, dy) offsets. The two horizontal steps move by 2 with dy 0, and the four diagonal
     * steps move by 1 on each axis.
     */
    public static int[][] directionTable;
    public static int[][] matchBuffer;
    public static int groupId;
    public static int blocksCleared;
    public static int matchColor;
    public static int matchSize;
    public static int blocksLeft;
    public static int levelBlocks;
    public static int colorCount;
    public static int pieceTypes;
    public static int avalancheScore;
    /**
     * Six pairs, which is enough room for the largest entry in pieceShapes (six offsets).
     */
    public static int[][] currentShape;
    public static int nextPiece;
    public static int nextPieceSize;
    public static int[] nextPieceColors;
    /**
     * Six offset lists. Their lengths are 2, 3, 4, 3, 4 and 6, the same values as pieceSizes.
     */
    public static int[][][] pieceShapes;
    public static int[] pieceRows;
    /**
     * pieceSizes[i] equals pieceShapes[i].length for all six entries; for example, entry 5 is 6
     * and pieceShapes[5] holds six pairs.
     */
    public static int[] pieceSizes;
    public static TextRenderer textRenderer;
    public static Font bodyFont;
    public static Font fontSmall;
    public Sprite birdSprite;
    public Sprite leafSprite;
    public Sprite butterflySprite;
    public Sprite trackSprite;
    public Sprite chrysalisSprite;
    public static Sprite barPainter;
    /**
     * renderedState and loadedScreen both start at -1, set per instance at construction.
     */
    public int renderedState = -1;
    public static Image imgCursor;
    private int loadedScreen = -1;
    public static int pendingAction = -1;

    static {
        // Runs once when the class is loaded, before any constructor. Many arrays take their sizes
        // from GameConfig, so those constants fix the board and entity capacities for the whole
        // run.
        language = 0;
        firstRun = true;
        popupX = new int[10];
        popupY = new int[10];
        popupTimers = new int[10];
        gameData = new byte[2][55];
        chickenScoreEntry = false;
        gameCompleted = false;
        loadProgress = 0;
        over = false;
        cheatKeys = new int[]{42, 35, 49, 51};
        gameOverCheatKeys = new int[]{42, 35, 49, 55};
        cheatProgress = 0;
        cheatNumber = 0;
        startLevel = 0;
        explosionFrame = 0;
        leafData = new int[4][20];
        // Only the first of the four rows starts non-zero.
        windBands = new int[][]{{0, 5, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        flockX = -40;
        flockReversed = false;
        creatureType = -1;
        creatureActive = false;
        creatureRising = false;
        creatureFrame = 0;
        creatureY = 0;
        creatureX = 0;
        bonusCount = 0;
        dropInterval = 8;
        // Same length, 320, as the block arrays below.
        nextDropRow = new int[320];
        // Has the same column and row dimensions as board.
        dropTable = new int[GameConfig.tileCols][GameConfig.tileRows];
        // A fixed 9 by 9 grid, not sized from GameConfig.
        grid = new int[9][9];
        chickenIntroPending = true;
        showdownIntroPending = true;
        panX = 0;
        plusMoved = false;
        cursorCol = 0;
        cursorRow = 0;
        nextStageID = 0;
        plusCursorCol = 0;
        plusCursorRow = 0;
        minusCursorCol = 0;
        plusStuck = false;
        pendingCount = 0;
        minusStuck = false;
        dropPending = false;
        countPlus = 0;
        countMinus = 0;
        bestFromX = -1;
        bestFromY = -1;
        bestToX = -1;
        bestToY = -1;
        bouncePending = true;
        bounceUp = false;
        bounceDelay = 16;
        flashCounter = 8;
        animFrame = 0;
        horizontalLineMade = false;
        verticalLineMade = false;
        diagonalLineMade = false;
        linePopupTimer = 0;
        floatOffset = 0;
        linePopupCol = 0;
        linePopupRow = 0;
        entityX = new int[GameConfig.entityCapacity];
        entityY = new int[GameConfig.entityCapacity];
        entityFrame = new int[GameConfig.entityCapacity];
        entityBrick = new int[GameConfig.entityCapacity];
        entityKind = new int[GameConfig.entityCapacity];
        entityState = new int[GameConfig.entityCapacity];
        entitySpeed = new int[GameConfig.entityCapacity];
        liveEntityCount = 0;
        // cellFrame, cellContent and cellFlag are parallel row-first grids of the same size.
        cellFrame = new int[GameConfig.gridRows][GameConfig.gridCols];
        cellContent = new int[GameConfig.gridRows][GameConfig.gridCols];
        cellFlag = new int[GameConfig.gridRows][GameConfig.gridCols];
        brickImages = new Image[7];
        playerX = GameConfig.playerStartX;
        boardY = GameConfig.playerStartY;
        movingLeft = false;
        movingRight = false;
        topStackedEntity = -1;
        cameraX = 0;
        stackHeight = 0;
        gridX = GameConfig.startGridX;
        chickenLevel = 0;
        linePoints = 0;
        chickenScore = 0;
        levelStartScore = 0;
        matchCount = 0;
        clearedCount = 0;
        levelTarget = 0;
        missesLeft = 5;
        resetY = 30;
        spawnCount = 0;
        spawnPending = false;
        statusFace = 0;
        statusFaceTimer = 0;
        filledCells = 0;
        cellCounts = new int[GameConfig.gridRows][GameConfig.gridCols];
        hintTimer = 0;
        active = false;
        collapsing = false;
        deferredDrop = false;
        // Five values.
        spawnIntervals = new int[]{40, 35, 35, 35, 30};
        speedTable = new short[]{585, 512, 683};
        foxHintUnseen = true;
        specialHintUnseen = true;
        specialHintDue = false;
        dangerLevel = 0;
        lastDangerLevel = 0;
        warningTimer = 0;
        blinkTimer = 0;
        pauseReturnState = -1;
        savedMode = -1;
        savedLevel = 0;
        savedScore = 0;
        savedLevelsToBonus = 0;
        totalTimeMs = 0L;
        bestRunMs = 0L;
        playTimeMs = 0L;
        highestLevel = 0;
        piecesPlaced = 0;
        lastSaveMs = 0L;
        endlessBestRunMs = 0L;
        endlessPlayTimeMs = 0L;
        endlessHighestLevel = 0;
        endlessPiecesPlaced = 0;
        // highScoreNames and highScores are parallel arrays with GameConfig.highScoreSlots entries
        // each.
        highScoreNames = new String[GameConfig.highScoreSlots];
        highScores = new int[GameConfig.highScoreSlots];
        lastKey = -1;
        charIndex = 0;
        nameBuffer = new char[GameConfig.charBufferSize];
        cursorPos = 0;
        credits = 0;
        levelsToBonus = 5;
        bonusStageType = 0;
        bonusStageColor = 0;
        specialX = new int[12];
        specialY = new int[12];
        saveBytes = new byte[]{0, 0, 0, 0};
        hasSavedGame = false;
        // Offsets in steps of 10, from 0 to 40.
        rowOffsets = new int[]{0, 10, 20, 30, 40};
        random = new Random();
        frameCounter = 0;
        board = new int[GameConfig.tileCols][GameConfig.tileRows][2];
        blockX = new int[320];
        blockY = new int[320];
        blockColor = new int[320];
        blockMove = new int[320];
        markerCols = new int[16];
        markerRows = new int[16];
        // Twelve entries, each between 0 and 5.
        markerCounts = new int[]{0, 1, 2, 1, 3, 2, 3, 2, 3, 1, 4, 5};
        markerSets = new int[][][]{{{9, 6}}, {{7, 6}, {11, 6}}, {{9, 6}}, {{9, 4}, {7, 6}, {11, 6}}, {{8, 5}, {10, 7}},
                {{7, 4}, {11, 4}, {9, 6}}, {{7, 6}, {11, 6}}, {{5, 6}, {9, 6}, {13, 6}}, {{9, 6}},
                {{7, 4}, {11, 6}, {5, 6}, {13, 6}}, {{5, 4}, {13, 4}, {9, 6}, {5, 8}, {13, 8}}};
        hasPendingKey = false;
        // The dy values come in three pairs: -1 for the first two offsets, 0 for the middle two
        // and +1 for the last two.
        directionTable = new int[][]{{-1, -1}, {1, -1}, {-2, 0}, {2, 0}, {-1, 1}, {1, 1}};
        matchBuffer = new int[3][2];
        currentShape = new int[6][2];
        nextPiece = -1;
        nextPieceColors = new int[10];
        pieceShapes = new int[][][]{{{-1, 0}, {1, 0}}, {{0, -1}, {-1, 1}, {1, 1}}, {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}},
                {{0, -2}, {0, 0}, {0, 2}}, {{0, -2}, {-1, 0}, {1, 0}, {0, 2}},
                {{-2, -1}, {0, -1}, {2, -1}, {-2, 1}, {0, 1}, {2, 1}}};
        // Has seven entries, one more than pieceShapes and pieceSizes.
        pieceRows = new int[]{0, 1, 1, 2, 2, 1, 1};
        pieceSizes = new int[]{2, 3, 4, 3, 4, 6};
    }

    /**
     * The constructor does only light work; the heavy loading sits in loadResources.
     */
    public GameCanvas(AcornAvalanche avalanche) {
        bestScore = 0;
        // Eight step values, seven of them 3 or 4.
        charSteps = new int[]{3, 3, 3, 3, 3, 4, 3, 4};
        try {
            // A missing or unreadable logo is swallowed here and leaves logoImage null.
            logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {}
        screenState = 0;
        // Started only after screenState is set to 0. Thread.start guarantees that the new thread
        // sees that value.
        new Thread(this).start();
    }

    // Loads fonts, images and data files, advancing loadProgress (0..100) for the loading screen.
    public final void loadResources() {
        // repaint only queues a redraw, so the loading screen may skip some values and show only
        // the latest one reached.
        loadProgress = 1;
        repaint();
        AcornAvalanche.started = true;
        // The arguments are the MIDP constants FACE_PROPORTIONAL (64) and STYLE_BOLD (1), with
        // SIZE_MEDIUM (0) here and SIZE_SMALL (8) for fontSmall.
        bodyFont = Font.getFont(64, 1, 0);
        loadProgress = 4;
        repaint();
        fontSmall = Font.getFont(64, 1, 8);
        loadProgress = 7;
        repaint();
        textRenderer = new TextRenderer("/screentype");
        loadProgress = 10;
        repaint();
        // The new instance is not kept in any field here.
        new GameSounds();
        loadProgress = 20;
        repaint();
        persistState(true);
        loadProgress = 30;
        repaint();
        for (int idx = 0; idx < GameConfig.charBufferSize; idx++) {
            nameBuffer[idx] = '.';
        }
        // Clears only the first row of leafData; the other three rows keep their values.
        for (int idx = 0; idx < 20; idx++) {
            leafData[0][idx] = 0;
        }
        loadProgress = 40;
        repaint();
        // Every step from cursor.png through gamedata.bin shares one catch. The first exception
        // abandons all later loads in the block, leaving those images, helpLines or gameData
        // unset, and loading carries on at 80.
        try {
            imgCursor = Image.createImage("/cursor.png");
            imgCloud1 = Image.createImage("/cloud1.png");
            imgCloud2 = Image.createImage("/cloud2.png");
            loadProgress = 50;
            repaint();
            imgAcorns = Image.createImage("/acorns.png");
            imgFoxyPf = Image.createImage("/foxy_pf.png");
            imgFoxy = Image.createImage("/foxy.png");
            imgBc = Image.createImage("/bc.png");
            imgEmotion = Image.createImage("/emotion.png");
            imgEmotion1 = Image.createImage("/emotion1.png");
            starImage = Image.createImage("/star.png");
            barPainter = new Sprite("chicken");
            fontImage = Image.createImage("/fontPolly.png");
            loadProgress = 60;
            repaint();
            String helpPath = "/hlp";
            // language 0 and any value outside 0 to 4 both end up with "/hlp".
            switch (language) {
                case 0:
                    helpPath = "/hlp";
                    break;
                case 1:
                    helpPath = "/hlp_fr";
                    break;
                case 2:
                    helpPath = "/hlp_it";
                    break;
                case 3:
                    helpPath = "/hlp_gr";
                    break;
                case 4:
                    helpPath = "/hlp_sp";
                    break;
                default:
                    break;
            }
            // Help file: one count byte followed by that many UTF strings.
            InputStream helpStream;
            int lineCount;
            // The first byte gives the line count. Masking with 0xff keeps it in 0 to 255, so a
            // byte of 0x0C gives 12 lines. If the resource is missing, getResourceAsStream returns
            // null and the resulting exception is caught by the outer catch. If the stream is
            // empty, read returns -1, which masks to 255, and the first readUTF throws.
            helpLines = new String[lineCount = (helpStream = getClass().getResourceAsStream(helpPath)).read() & 0xff];
            // Wraps the same stream, so readUTF starts right after the count byte that was already
            // consumed.
            DataInputStream stream = new DataInputStream(helpStream);
            for (int line = 0; line < lineCount; line++) {
                helpLines[line] = stream.readUTF();
            }
            helpStream.close();
            loadProgress = 70;
            repaint();
            InputStream dataStream;
            (stream = new DataInputStream(dataStream = getClass().getResourceAsStream("/gamedata.bin"))).readFully(gameData[0]);
            stream.readFully(gameData[1]);
            dataStream.close();
            System.gc();
        } catch (Exception e) {}
        loadProgress = 80;
        repaint();
        // Wall cells: bottom row and the two outer columns on each side.
        int col = GameConfig.tileCols;
        while (--col >= 0) {
            board[col][GameConfig.tileRows - 1][0] = 15;
        }
        int row = GameConfig.tileRows;
        while (--row >= 0) {
            board[0][row][0] = 15;
            board[1][row][0] = 15;
            board[GameConfig.tileCols - 2][row][0] = 15;
            board[GameConfig.tileCols - 1][row][0] = 15;
        }
        loadProgress = 90;
        repaint();
        // Built last, after the wall cells are set, then progress reaches 100.
        dialogOverlay = new HudPanel();
        loadProgress = 100;
        repaint();
    }

    // Reloads the help text for the current language into the existing array.
    public final void reloadHelpText() {
        // Needs helpLines to exist already, so loadResources must have run first; if it is null,
        // the exception is caught and nothing changes. Lines are written over the old array in
        // place. A new file with more lines than the array stops at the array's end, and one with
        // fewer lines leaves the previous language's text in the remaining slots.
        try {
            String helpPath = "/hlp";
            switch (language) {
                case 0:
                    helpPath = "/hlp";
                    break;
                case 1:
                    helpPath = "/hlp_fr";
                    break;
                case 2:
                    helpPath = "/hlp_it";
                    break;
                case 3:
                    helpPath = "/hlp_gr";
                    break;
                case 4:
                    helpPath = "/hlp_sp";
                    break;
                default:
                    break;
            }
            InputStream helpStream;
            // Reads the count the same way as loadResources: the first byte masked to 0 to 255.
            int lineCount = (helpStream = getClass().getResourceAsStream(helpPath)).read() & 0xff;
            DataInputStream stream = new DataInputStream(helpStream);
            for (int line = 0; line < lineCount; line++) {
                helpLines[line] = stream.readUTF();
            }
            helpStream.close();
            // Asks the VM to reclaim the old strings and the stream buffers now.
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Remaps raw key codes and stores only the result. A second press before the key is polled
     * overwrites keyCode.
     */
    public final void onKeyPressed(int key) {
        // Swap the two soft keys.
        if (key == -6) {
            key = -7;
        } else if (key == -7) {
            key = -6;
        }
        // The clear key acts as a soft key on screen 13 and as '5' elsewhere.
        if (screenState == 13 && key == -10) {
            key = -6;
        } else if (key == -10) {
            key = 53;
        }
        hasPendingKey = true;
        keyCode = key;
    }

    /**
     * Clears the pending flag whatever key is released and leaves keyCode unchanged.
     */
    public final void onKeyReleased(int key) {
        hasPendingKey = false;
    }

    /*
     * Draws every screen of the game from shared static state on each repaint. render picks what to
     * draw from screenState. When a dialog is up (state 14) it draws the screen in dialogReturnState
     * first and then the dialog box and bar on top. The play screens 4–7 draw the backdrop, layout
     * acorns, HUD, baskets, blocks, held items and text; state 10 draws an isometric grid; the
     * remaining states hand off to helper methods. Most sprites are horizontal strips: each draw clips
     * to one frame-sized rectangle and shifts the image left by frame index times frame width. render
     * also advances several animation counters (flashCounter, dropTimer and the board flash counts),
     * so the repaint rate sets how fast those animate.
     */
    /**
     * Set true at the start of every render and cleared once the dialog box has been drawn.
     */
    public static boolean redrawUnderDialog;
    /**
     * On the state 10 screen this selects between the two message sets in gameStates 4 and 5, and,
     * together with plusStuck, whether gameState 2 outlines the cursor.
     */
    public static boolean flipped;
    public static boolean showResult;
    /**
     * One countdown shared by every cell of code 2 or -2: it drops once per such cell drawn and
     * wraps from -1 to 4, and those cells only show while it is below 2, so the blink rate depends
     * on how many of them are on the grid.
     */
    public static int dropTimer;
    public static int itemType;
    public static int infoIdleTime;

    /**
     * Paints one frame. After the canvasHidden early exit and the dialog substitution, a single switch
     * on the screen state draws it, and the dialog box and bar are added last so they sit on top
     * of everything. Drawing order inside each case is the layering order, and clip rectangles
     * carry over between steps, which is why many draws reset the clip first.
     */
    public final void render(Graphics screen)
    {
        // Set before the checks below, so the state-14 test further down swaps in the underlying
        // screen instead of drawing only the dialog.
        redrawUnderDialog = true;
        // Because renderedState now equals screenState, every later renderedState == 14 test means
        // the dialog is open in this very call.
        renderedState = screenState;

        // With canvasHidden set, nothing else in render runs; the screen keeps whatever was drawn
        // before, apart from the dialog bar.
        if (canvasHidden)
        {
            if (renderedState == 14)
            {
                // The bar rectangle is drawn 8 px wider than dialogBarWidth and then dialogOverlay
                // paints over it.
                screen.setColor(6725842);
                screen.fillRect(GameConfig.dialogBarX, GameConfig.dialogBarY, GameConfig.dialogBarWidth + 8, GameConfig.dialogBarHeight);
                dialogOverlay.paint(screen);
            }
            return;
        }

        // Stored in the static field before any drawing, so that the calls below that are not
        // passed screen have the current context available.
        graphics = screen;
        int stateToDraw = screenState;

        if (screenState == 14)
        {
            if (redrawUnderDialog)
            {
                // The dialog screen first draws the screen it covers; the box itself is added
                // after the switch.
                stateToDraw = dialogReturnState;
            }
            else
            {
                screen.setColor(6725842);
                screen.fillRect(GameConfig.dialogBarX, GameConfig.dialogBarY, GameConfig.dialogBarWidth + 8,
                              GameConfig.dialogBarHeight);
                dialogOverlay.paint(screen);
                if (renderedState == 14)
                {
                    screen.setColor(6725842);
                    screen.fillRect(GameConfig.dialogBarX, GameConfig.dialogBarY,
                                  GameConfig.dialogBarWidth + 8, GameConfig.dialogBarHeight);
                    dialogOverlay.paint(screen);
                }
                return;
            }
        }

        switch (stateToDraw)
        {
            case 4:
            case 5:
            case 6:
            case 7:
            {
                // Full-screen clip first, since a narrow clip left from a previous draw would
                // otherwise crop the backdrop.
                screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                screen.drawImage(backdrop, 0, 0, 0);
                // These three updates run from the paint path, once per repaint, after the
                // backdrop and before everything else on the play screen.
                drawFlock();
                if (creatureActive)
                {
                    drawCreature();
                }
                drawLeaves();

                // Draw acorns of the level layout
                for (int i = nextPieceSize; --i >= 0;)
                {
                    // The layout acorns are shifted 5 px left of the column grid, and their frames
                    // start at index 5, so variant 0 shows frame 5 and variant 2 frame 7. The loop
                    // counts down from nextPieceSize - 1, so a nextPieceSize of 0 draws nothing.
                    int acornX = GameConfig.dropOriginX + GameConfig.columnStep * pieceShapes[nextPiece][i][0] - 5;
                    int acornY = GameConfig.dropOriginY + GameConfig.dropRowStep * pieceShapes[nextPiece][i][1];
                    // The clip limits the strip to one tile; the negative x shift then selects the
                    // frame.
                    screen.setClip(acornX, acornY, GameConfig.tileWidth, GameConfig.tileHeight);
                    screen.drawImage(imgAcorns,
                                   acornX - GameConfig.tileWidth * (nextPieceColors[i] + 5), acornY, 0);
                }

                paintResults(screen);
                paintTimer(screen);

                // Draw HUD
                screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // Anchor 17 is HCENTER|TOP, so the frame is centred horizontally on hudX.
                screen.drawImage(highScoreImage, GameConfig.hudX, GameConfig.hudY, 17);
                drawNumber(bestScore, GameConfig.hudX, GameConfig.hudNumberY);

                // The bar frame follows dangerLevel, the same index that drives the emotion strip.
                barPainter.frame = dangerLevel;
                barPainter.paintFrame();

                // Draw game elements
                int markerCount = markerCounts[markerSetIndex];
                screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                while (--markerCount >= 0)
                {
                    // Baskets use the same column - 2 origin as blocks plus a one-pixel inset and
                    // the shift offsets, so they line up with the block cells; the loop counts
                    // down, so a count of 0 draws none.
                    screen.drawImage(postImage,
                                   GameConfig.boardX + GameConfig.columnStep * (markerCols[markerCount] - 2) + 1 + GameConfig.shiftX,
                                   GameConfig.boardY + GameConfig.tileHeight * markerRows[markerCount] + 1 + GameConfig.shiftY,
                                   0);
                }

                // States 5 and 6 replace the play details with a centred result text block.
                if (stateToDraw == 5 || stateToDraw == 6)
                {
                    int lineHeight = textRenderer.lineHeight;
                    String levelTitle = "";
                    int infoStartIdx = 0;
                    int infoLineCount = 0;
                    boolean useIndivWidth = false;

                    switch (stateToDraw)
                    {
                        case 5:
                            boolean hasAllBonuses = !(!HudPanel.unlocked[2] && !HudPanel.unlocked[4] && credits < 4)
                                && (HudPanel.unlocked[2] && HudPanel.unlocked[4] || credits >= 2);

                            if (hasAllBonuses)
                            {
                                levelTitle = helpLines[46];
                                useIndivWidth = true;
                                infoStartIdx = 37;
                                infoLineCount = 3;
                            }
                            else
                            {
                                levelTitle = helpLines[46];
                                useIndivWidth = true;
                                infoStartIdx = 35;
                                infoLineCount = 2;
                            }
                            break;
                        case 6:
                            levelTitle = helpLines[47];
                            useIndivWidth = true;
                            infoStartIdx = 40;
                            infoLineCount = 2;
                            break;
                    }

                    if (useIndivWidth)
                    {
                        int startY = GameConfig.textTopY;
                        if (stateToDraw == 5 || stateToDraw == 6)
                        {
                            // In states 5 and 6 the block starts at textTopAltY instead of
                            // textTopY.
                            startY = GameConfig.textTopAltY;
                        }

                        // Each string is drawn twice in two colours, the second one pixel right
                        // and down, giving an outlined look; anchor 17 centres it on textCenterX.
                        screen.setFont(fontSmall);
                        screen.setColor(16768768);
                        screen.drawString(levelTitle, GameConfig.textCenterX, startY, 17);
                        screen.setColor(16715776);
                        screen.drawString(levelTitle, GameConfig.textCenterX + 1, startY + 1, 17);

                        // Leaves one and a half line heights under the heading; with a line height
                        // of 10 this adds 15.
                        startY += (3 * lineHeight) >> 1;

                        int line = 0;
                        // A do-while draws at least one line, so infoLineCount must be 1 or more;
                        // it reads helpLines[infoStartIdx] through helpLines[infoStartIdx +
                        // infoLineCount - 1].
                        do
                        {
                            String lineText = helpLines[infoStartIdx + line];
                            screen.setColor(16768768);
                            screen.drawString(lineText, GameConfig.textCenterX, startY, 17);
                            screen.setColor(16715776);
                            screen.drawString(lineText, GameConfig.textCenterX + 1, startY + 1, 17);
                            startY += lineHeight;
                        }
                        while (++line < infoLineCount);
                    }
                    else
                    {
                        // Centring with the bitmap font: penX is the centre minus half the width,
                        // so a 41 px string starts 20 px left of centre.
                        textRenderer.penX = GameConfig.textCenterX - (textRenderer.stringWidth(levelTitle) >> 1);
                        textRenderer.penY = GameConfig.textTopY;
                        textRenderer.drawString(levelTitle);
                        textRenderer.penY += (3 * lineHeight) >> 1;

                        int line = 0;
                        do
                        {
                            String lineText = helpLines[infoStartIdx + line];
                            if (line == 0)
                            {
                                // Only the first line gets the blocksLeft value appended.
                                lineText = lineText.concat(String.valueOf(blocksLeft));
                            }
                            textRenderer.penX = GameConfig.textCenterX - (textRenderer.stringWidth(lineText) >> 1);
                            textRenderer.drawString(lineText);
                            textRenderer.penY += lineHeight;
                        }
                        while (++line < infoLineCount);
                    }
                }
                else
                {
                    int elemX;
                    int elemY;

                    // Bonus emotion display
                    if (warningTimer > 0 && (!inBonusStage || bonusStageType != 2))
                    {
                        screen.setClip(GameConfig.emotionX, GameConfig.emotionY, GameConfig.emotionWidth, GameConfig.emotionHeight);
                        // The emotion strip frame is dangerLevel; the second image is a fixed
                        // overlay at its own position.
                        screen.drawImage(imgEmotion, GameConfig.emotionX - GameConfig.emotionWidth * dangerLevel, GameConfig.emotionY, 0);
                        screen.drawImage(imgEmotion1, GameConfig.emotionOverlayX, GameConfig.emotionOverlayY, 0);
                    }

                    // -1 marks "no flash"; only itemType 5 sets these, and the flash at the end draws
                    // only when elemY is 0 or more.
                    elemX = -1;
                    elemY = -1;

                    if (gameState == 9 || gameState == 10 || gameState == 11 ||
                        gameState == 12 || gameState == 13)
                    {
                        // Both the fox and the held item are placed relative to pieceCol - 1 and
                        // pieceRow - 1; foxOffsetX pulls baseX left.
                        int baseX = GameConfig.boardX + GameConfig.columnStep * (pieceCol - 1) - GameConfig.foxOffsetX;
                        int baseY = GameConfig.boardY + GameConfig.tileHeight * (pieceRow - 1);

                        if (foxVisible)
                        {
                            screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            int animFrame = frameCounter;

                            if (gameState == 10)
                            {
                                // gameState 10 plays the same animation backwards over ticks 0 to
                                // 11: tick 2 becomes 9, showing the mid pose plus the high image.
                                animFrame = 11 - animFrame;
                            }

                            // Ticks below 3 show the low pose, 3 to 5 the mid pose, and 6 or more
                            // the mid pose with the high image added.
                            if (animFrame < 3)
                            {
                                screen.drawImage(imgFoxyPf, baseX + GameConfig.foxLowX, GameConfig.foxLowY, 0);
                            }
                            else
                            {
                                screen.drawImage(imgFoxy, baseX + GameConfig.foxMidX, GameConfig.foxMidY, 0);
                                if (animFrame >= 6)
                                {
                                    screen.drawImage(pawImage,
                                                   baseX + GameConfig.foxHighX,
                                                   GameConfig.foxHighY, 0);
                                }
                            }
                        }

                        // Only gameStates 12 and 13 draw the held item; 9, 10 and 11 show the fox
                        // alone.
                        if (gameState != 9 && gameState != 10 && gameState != 11)
                        {
                            int drawY;
                            if (gameState == 12)
                            {
                                drawY = baseY + fallOffset;
                                if (itemType == 4 || itemType == 5 || itemType == 3)
                                {
                                    drawY += fallOffset;
                                }
                            }
                            else
                            {
                                // In gameState 13 the item steps down shiftY each tick, cycling
                                // through offsets 0 to 3.
                                drawY = baseY + GameConfig.shiftY * (frameCounter & 3);
                            }

                            // Draw based on itemType
                            switch (itemType)
                            {
                                case 0:
                                    // The acorn is inset 2 px in both directions from the item
                                    // origin and uses pulseFrame as its frame.
                                    screen.setClip(baseX + 2, drawY + 2, GameConfig.tileWidth, GameConfig.tileHeight);
                                    screen.drawImage(imgAcorns,
                                                   baseX + 2 - GameConfig.tileWidth * pulseFrame,
                                                   drawY + 2, 0);
                                    break;
                                case 4:
                                    screen.setClip(baseX, drawY, GameConfig.bonusWidth, GameConfig.bonusHeight);
                                    // Phase 4 always shows bonus frame 6.
                                    screen.drawImage(bonusesImage,
                                                   baseX - GameConfig.bonusWidth * 6, drawY, 0);
                                    break;
                                case 5:
                                    // Flash is drawn later at this spot
                                    elemX = baseX + 2;
                                    elemY = drawY - 3;
                                    break;
                                // Two frames per itemType alternating on the low bit of frameCounter:
                                // the shift binds looser than the minus, so itemType 1 gives frames
                                // 0/1, itemType 2 frames 2/3, and itemType 3 frames 4/5.
                                default:
                                    screen.setClip(baseX, drawY, GameConfig.bonusWidth, GameConfig.bonusHeight);
                                    screen.drawImage(bonusesImage,
                                                   baseX - GameConfig.bonusWidth * ((itemType - 1 << 1) + (frameCounter & 1)),
                                                   drawY, 0);
                                    break;
                            }
                        }
                    }

                    // Render game blocks
                    int blockIdx = 0;
                    // The guard also covers the empty-slot pass below, whose do-while would
                    // otherwise touch index 0 with no blocks.
                    if (blockCount > 0)
                    {
                        do
                        {
                            int moveType = blockMove[blockIdx];
                            int blockX = GameConfig.boardX + GameConfig.columnStep * (GameCanvas.blockX[blockIdx] - 2);
                            int blockY = GameConfig.boardY + GameConfig.tileHeight * GameCanvas.blockY[blockIdx];
                            // offsetX picks which group of six frames (a pose) a coloured block
                            // uses; 1 is the resting pose.
                            int offsetX = 1;

                            if (blockIdx >= fallingStart && gameState < 2)
                            {
                                offsetX = 1;
                                // Falling blocks keep blockY in half rows, so only the row part
                                // is halved and the board origin stays as it is.
                                blockY = GameConfig.boardY + (GameConfig.tileHeight * GameCanvas.blockY[blockIdx] >> 1);
                                if (gameState == 1 && !fastDrop)
                                {
                                    blockY += fallOffset;
                                }
                            }

                            // In gameState 2 blocks with a movement type animate over animTick 0
                            // to 3.
                            if (gameState == 2 && moveType > 0)
                            {
                                int animTick = frameCounter & 3;
                                // Types 3 and 4 do not step down; all other types move shiftY per
                                // tick.
                                if (moveType != 3 && moveType != 4)
                                {
                                    blockY += GameConfig.shiftY * animTick;
                                }

                                if (moveType < 5)
                                {
                                    int moveOffset = animTick;
                                    // Odd types move left: the step is negated.
                                    if ((moveType & 1) != 0)
                                    {
                                        moveOffset = -moveOffset;
                                    }

                                    // Types 1 and 2 take their pose from the step masked to 0–3,
                                    // plus one; negative steps wrap, so -1 gives 3 + 1 = 4. Types
                                    // 3 and 4 halve the step instead, truncating toward zero, so
                                    // -3 becomes -1.
                                    if (moveType < 3)
                                    {
                                        offsetX = (moveOffset & 3) + 1;
                                    }
                                    else
                                    {
                                        moveOffset /= 2;
                                    }

                                    // Types 3 and 4 keep the default pose 1 here and swap it for
                                    // pose 0.
                                    if (moveType == 3 || moveType == 4)
                                    {
                                        if (offsetX == 1)
                                        {
                                            offsetX = 0;
                                        }
                                    }
                                    else if ((moveType & 1) == 0)
                                    {
                                        if (offsetX == 4)
                                        {
                                            offsetX = 5;
                                        }
                                        else if (offsetX == 1)
                                        {
                                            offsetX = 1;
                                        }
                                        else if (offsetX == 2)
                                        {
                                            offsetX = 0;
                                        }
                                        else if (offsetX == 3)
                                        {
                                            offsetX = 3;
                                        }
                                    }
                                    else if (offsetX == 4)
                                    {
                                        offsetX = 5;
                                    }
                                    else if (offsetX == 1)
                                    {
                                        offsetX = 4;
                                    }
                                    else if (offsetX == 2)
                                    {
                                        offsetX = 0;
                                    }
                                    else if (offsetX == 3)
                                    {
                                        offsetX = 2;
                                    }

                                    // The horizontal move uses the possibly negated and halved
                                    // step.
                                    blockX += GameConfig.shiftX * moveOffset;
                                }
                            }

                            screen.setClip(blockX, blockY, GameConfig.tileWidth, GameConfig.tileHeight);

                            int colorToDraw = 0;
                            Image imageToUse = imgAcorns;

                            // Negative colours are empty slots; they draw nothing here and are
                            // drawn in the pass after this loop.
                            if (blockColor[blockIdx] >= 0)
                            {
                                // Frame = 6 × pose + colour - 1, so colours 1–6 pick a column
                                // within the pose's group; colour 3 in pose 0 is frame 2, in pose
                                // 5 frame 32.
                                colorToDraw = 6 * offsetX + blockColor[blockIdx] - 1;
                                // Colours above 6 use the alternate strips at frame 0, with colour
                                // 13 taking baseballImage.
                                if (blockColor[blockIdx] > 6)
                                {
                                    imageToUse = frozenImage;
                                    if (blockColor[blockIdx] == 13)
                                    {
                                        imageToUse = baseballImage;
                                    }
                                    colorToDraw = 0;
                                }

                                // Settled blocks in pose 1 (frames 6–11) with a positive board
                                // count flash: odd counts add 18, and the count drops every third
                                // tick, so a count of 3 alternates flashed, normal, flashed and
                                // then stops at 0.
                                if (blockIdx < fallingStart && colorToDraw > 5 &&
                                    colorToDraw < 12 && board[GameCanvas.blockX[blockIdx]][GameCanvas.blockY[blockIdx]][1] > 0)
                                {
                                    colorToDraw += (board[GameCanvas.blockX[blockIdx]][GameCanvas.blockY[blockIdx]][1] & 1) * 18;
                                    if (frameCounter % 3 == 0)
                                    {
                                        board[GameCanvas.blockX[blockIdx]][GameCanvas.blockY[blockIdx]][1] =
                                            board[GameCanvas.blockX[blockIdx]][GameCanvas.blockY[blockIdx]][1] - 1;
                                    }
                                }
                                screen.drawImage(imageToUse, blockX - GameConfig.tileWidth * colorToDraw, blockY, 0);
                            }

                            // In gameState 16 the under layer (frame 11, or 29 when the cell's
                            // count is odd) is clipped one row taller than the next frame, so as
                            // bonusCount grows the new frame reveals from the top with a
                            // one-pixel edge of the old one below it.
                            if (gameState == 16)
                            {
                                int nextColor = 0;
                                int nextFrame = 30;

                                if (nextDropRow[blockIdx] >= 0)
                                {
                                    // The next frame follows the same formula as the main colour,
                                    // using the current pose.
                                    nextFrame = 6 * offsetX + nextDropRow[blockIdx] - 1;
                                    if (nextDropRow[blockIdx] > 6)
                                    {
                                        nextColor = 1;
                                    }
                                }

                                if (nextColor == 0)
                                {
                                    screen.setClip(blockX, blockY, GameConfig.tileWidth, bonusCount + 1);
                                    screen.drawImage(imageToUse,
                                                   blockX - GameConfig.tileWidth * (11 +
                                                   (board[GameCanvas.blockX[blockIdx]][GameCanvas.blockY[blockIdx]][1] & 1) * 18),
                                                   blockY, 0);
                                    screen.setClip(blockX, blockY, GameConfig.tileWidth, bonusCount);
                                    screen.drawImage(imageToUse, blockX - GameConfig.tileWidth * nextFrame, blockY, 0);
                                }
                            }

                            blockIdx++;
                        }
                        while (blockIdx < blockCount);

                        // Draw empty slots
                        int emptyIdx = 0;
                        // Second pass so empty slots, which overhang their tile by 5 px up and
                        // left, are drawn over the neighbouring blocks.
                        do
                        {
                            if (blockColor[emptyIdx] < 0)
                            {
                                int slotX = GameConfig.boardX + GameConfig.columnStep * (blockX[emptyIdx] - 2) - 5;
                                int slotY = GameConfig.boardY + GameConfig.tileHeight * blockY[emptyIdx] - 5;
                                screen.setClip(slotX, slotY, GameConfig.slotWidth, GameConfig.slotHeight);

                                int frameToShow = 35;
                                if (gameState != 13)
                                {
                                    // Subtracting 35 again cancels out, so the strip shift is just
                                    // explosionFrame slot widths, or none in gameState 13.
                                    frameToShow = 35 + explosionFrame;
                                }
                                screen.drawImage(explosionImage,
                                               slotX - GameConfig.slotWidth * (frameToShow - 35), slotY, 0);
                            }
                            emptyIdx++;
                        }
                        while (emptyIdx < blockCount);
                    }

                    // Draw special effect
                    if (blinkTimer > 0)
                    {
                        // The highlight is anchored to block blinkIndex's tile using the same
                        // column - 2 origin as the blocks.
                        int highlightX = GameConfig.columnStep * (blockX[blinkIndex] - 2) + GameConfig.boardX;
                        int highlightY = GameConfig.tileHeight * blockY[blinkIndex] + GameConfig.boardY;

                        screen.setClip(highlightX, highlightY, GameConfig.highlightWidth, GameConfig.highlightHeight);
                        if ((blinkTimer & 2) == 0)
                        {
                            // Shifting left one highlight width shows the strip's second frame
                            // inside the same clip.
                            highlightX = highlightX - GameConfig.highlightWidth;
                        }
                        screen.drawImage(starImage, highlightX, highlightY, 0);
                    }

                    // Draw combo text
                    if (comboTextTimer > 0 && comboLevel > 1)
                    {
                        screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        int comboY = comboTextY + comboTextTimer - 30;
                        // For example a comboLevel of 3 shows "3x".
                        String comboStr = String.valueOf(comboLevel).concat("x");
                        screen.setFont(bodyFont);
                        screen.setColor(16776960);
                        screen.drawString(comboStr, comboTextX, comboY, 17);
                        screen.setColor(16711680);
                        screen.drawString(comboStr, comboTextX + 1, comboY + 1, 17);
                    }

                    if (gameState == 14)
                    {
                        screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        screen.setFont(bodyFont);
                        // Counts down from index 9 to 0, drawing every popup whose timer is
                        // nonzero.
                        int effectIdx = 10;
                        String effectStr = "+10";

                        while (--effectIdx >= 0)
                        {
                            int timer = popupTimers[effectIdx];
                            if (popupTimers[effectIdx] != 0)
                            {
                                int effectX = popupX[effectIdx] & 0xFF;
                                int effectY = (popupY[effectIdx] & 0xFF) + timer;

                                screen.setColor(16776960);
                                screen.drawString(effectStr, effectX, effectY, 17);
                                screen.setColor(16711680);
                                screen.drawString(effectStr, effectX + 1, effectY + 1, 17);
                            }
                        }
                    }

                    if (elemY >= 0)
                    {
                        screen.setClip(elemX, elemY, GameConfig.flashWidth, GameConfig.flashHeight);

                        // The clip is one flash wide, so x = elemX shows the first frame and elemX
                        // - flashWidth the second.
                        if (flashCounter > 4)
                        {
                            screen.drawImage(streamerImage, elemX, elemY, 0);
                            flashCounter--;
                        }
                        else
                        {
                            screen.drawImage(streamerImage, elemX - GameConfig.flashWidth, elemY, 0);
                            flashCounter--;
                        }

                        if (flashCounter <= 0)
                        {
                            // A counter that starts at 0 or below shows the second frame once and
                            // then restarts the 8-step cycle.
                            flashCounter = 8;
                        }
                    }

                    // Draw pause/info text
                    if (isButtonHeld)
                    {
                        int infoLineIdx = 0;
                        // The first line pairs helpLines[28] with infoIdleTime; three more lines (29
                        // to 31) follow, the first of them with blocksLeft appended.
                        String timeStr = helpLines[28].concat(String.valueOf(infoIdleTime));
                        int lineHeightVal = textRenderer.lineHeight;

                        textRenderer.penX = GameConfig.textCenterX - (textRenderer.stringWidth(timeStr) >> 1);
                        textRenderer.penY = GameConfig.textTopY;
                        textRenderer.drawString(timeStr);

                        textRenderer.penY += (3 * lineHeightVal) >> 1;
                        int lineNum = 0;

                        do
                        {
                            String lineText = helpLines[29 + lineNum];
                            if (lineNum == 0)
                            {
                                lineText = lineText.concat(String.valueOf(blocksLeft));
                            }
                            textRenderer.penX = GameConfig.textCenterX - (textRenderer.stringWidth(lineText) >> 1);
                            textRenderer.drawString(lineText);
                            textRenderer.penY += lineHeightVal;
                        }
                        while (++lineNum < 3);
                    }
                }
                break;
            }

            // Isometric board screen: cell (col, row) maps to x = isoOriginX + panX + (col -
            // row) × isoTileSize and y = isoOriginY + (col + row) × isoTileSize / 2, so cell (2,
            // 0) sits two tile sizes right of and one tile size below the origin.
            case 10:
            {
                screen.setFont(bodyFont);
                // The backdrop starts 42 px left of the screen and pans with panX.
                screen.drawImage(showdownBackdrop, -42 + panX, 0, 0);

                // Draw counters (plus and minus)
                screen.setColor(0, 127, 0);
                // Plus and minus counters take their colours from explicit RGB components.
                drawDigits(countPlus, GameConfig.plusCountX, GameConfig.plusCountY);

                screen.setColor(127, 0, 127);
                int minusOffset = 0;
                // Two-digit minus counts move 7 px left so the number grows leftward; counts of
                // 100 or more get the same single shift.
                if (countMinus >= 10)
                {
                    minusOffset += 7;
                }
                drawDigits(countMinus, GameConfig.minusCountX - minusOffset, GameConfig.minusCountY);

                screen.setClip(GameConfig.plusIconX, GameConfig.plusIconY, GameConfig.tileWidth, GameConfig.tileHeight);
                // The GameConfig frame offsets, added to the icon x, pick the plus and minus
                // frames from the acorn strip.
                screen.drawImage(imgAcorns, GameConfig.plusFrameOffset + GameConfig.plusIconX, GameConfig.plusIconY, 0);
                screen.setClip(GameConfig.minusIconX, GameConfig.minusIconY, GameConfig.tileWidth, GameConfig.tileHeight);
                screen.drawImage(imgAcorns, GameConfig.minusFrameOffset + GameConfig.minusIconX, GameConfig.minusIconY, 0);

                // Draw board tiles
                screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

                // Holes (-4) are drawn in their own first pass so that the cursor and every other
                // cell type draw over them.
                for (int col = 0; col < GameConfig.gridColumns; col++)
                {
                    for (int row = 0; row < GameConfig.levelRows; row++)
                    {
                        if (grid[row][col] == -4)
                        {
                            screen.drawImage(cellImage,
                                           (col - row) * GameConfig.isoTileSize + GameConfig.isoOriginX + panX - 6,
                                           GameConfig.isoOriginY + (col + row) * GameConfig.isoTileSize / 2 + 4, 0);
                        }
                    }
                }

                // The cursor is drawn before the cell pass, so cells drawn later can cover it;
                // codes -1 and 1 redraw it on their own cell to keep it visible.
                if (!minusStuck)
                {
                    screen.setColor(0, 0, 200);
                    screen.setClip(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 6,
                                 GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                 GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);

                    screen.drawImage(selectedImage,
                                   GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 6,
                                   GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4, 0);
                }

                // Second pass over all cells, columns outer and rows inner; negative codes use the
                // minus frame and positive codes the plus frame, matching the two counters.
                for (int col = 0; col < GameConfig.gridColumns; col++)
                {
                    for (int row = 0; row < GameConfig.levelRows; row++)
                    {
                        int x = col - row;
                        int y = col + row;

                        switch (grid[row][col])
                        {
                            case -6:
                            {
                                // Bit 1 of bounceDelay moves both layers six tile widths along the
                                // strip, so delays of 2 and 3 show the alternate frame and 0 and 1
                                // the normal one.
                                int shift = GameConfig.tileWidth * 6 * (bounceDelay >> 1 & 1);
                                int topOffset = GameConfig.plusFrameOffset - shift;
                                int bottomOffset = GameConfig.plusFrameOffset - shift;
                                screen.setClip(GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + topOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                // The second layer is the same frame clipped bounceDelay pixels
                                // shorter, drawn over the full-height one.
                                screen.setClip(GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight - bounceDelay);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + bottomOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;
                            }

                            case -5:
                                // The minus icon with its bottom cut by bounceDelay pixels.
                                screen.setClip(GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight - bounceDelay);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + GameConfig.minusFrameOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;

                            case -3:
                                screen.setClip(GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + GameConfig.minusFrameOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;

                            case -2:
                                // Shown only while the shared dropTimer is 0 or 1, and the clip
                                // here is tileWidth square without the -1 offset.
                                if (dropTimer < 2)
                                {
                                    screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX,
                                                 GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2,
                                                 GameConfig.tileWidth, GameConfig.tileWidth);
                                    screen.drawImage(imgAcorns,
                                                   GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + GameConfig.minusFrameOffset - 1,
                                                   GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                }
                                // Every blinking cell lowers the shared timer, so two such cells
                                // in a row see different values in the same repaint.
                                dropTimer--;
                                if (dropTimer < 0)
                                {
                                    dropTimer = 4;
                                }
                                break;

                            case -1:
                                screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX - 6,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4,
                                             GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);
                                screen.drawImage(nearImage,
                                               GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX - 6,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4, 0);

                                // The cursor is redrawn over this cell when it sits on it, since
                                // the cell image would otherwise cover the earlier cursor draw.
                                if (cursorCol == col && cursorRow == row)
                                {
                                    screen.setClip(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 6,
                                                 GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                                 GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);
                                    screen.drawImage(selectedImage,
                                                   GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 6,
                                                   GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4, 0);
                                }
                                break;

                            case 1:
                                screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX - 6,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4,
                                             GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);
                                screen.drawImage(distantImage,
                                               GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX - 6,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4, 0);

                                if (cursorCol == col && cursorRow == row)
                                {
                                    screen.setClip(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 6,
                                                 GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                                 GameConfig.isoTileSize * 2 + 1, GameConfig.isoTileSize + 1);
                                    screen.drawImage(selectedImage,
                                                   GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 6,
                                                   GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4, 0);
                                }
                                break;

                            case 2:
                                if (dropTimer < 2)
                                {
                                    screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX,
                                                 GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2,
                                                 GameConfig.tileWidth, GameConfig.tileWidth);
                                    screen.drawImage(imgAcorns,
                                                   GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + GameConfig.plusFrameOffset - 1,
                                                   GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                }
                                dropTimer--;
                                if (dropTimer < 0)
                                {
                                    dropTimer = 4;
                                }
                                break;

                            case 3:
                                screen.setClip(GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + GameConfig.plusFrameOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;

                            case 4:
                                // This clip is one pixel narrower and shorter than the cursor clip
                                // used for codes -1 and 1.
                                screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX - 6,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4,
                                             GameConfig.isoTileSize * 2, GameConfig.isoTileSize);
                                screen.drawImage(selectedImage,
                                               GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX - 6,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 + 4, 0);
                                break;

                            case 5:
                                screen.setClip(GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight - bounceDelay);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + GameConfig.plusFrameOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;

                            case 6:
                            {
                                int shift = GameConfig.tileWidth * 6 * (bounceDelay >> 1 & 1);
                                int topOffset = GameConfig.plusFrameOffset - shift;
                                int bottomOffset = GameConfig.plusFrameOffset - shift;
                                screen.setClip(GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + bottomOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                screen.setClip(GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize - 1,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1,
                                             GameConfig.tileWidth, GameConfig.tileHeight - bounceDelay);
                                screen.drawImage(imgAcorns,
                                               GameConfig.isoOriginX + panX + x * GameConfig.isoTileSize + topOffset - 1,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2 - 1, 0);
                                break;
                            }

                            case 7:
                                // Code 7 draws the cursor image at the raw cell origin, without
                                // the -6/+4 offsets, clipped to one tile size square.
                                screen.setClip(GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX,
                                             GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2,
                                             GameConfig.isoTileSize, GameConfig.isoTileSize);
                                screen.drawImage(selectedImage,
                                               GameConfig.isoOriginX + x * GameConfig.isoTileSize + panX,
                                               GameConfig.isoOriginY + y * GameConfig.isoTileSize / 2, 0);
                                break;

                            default:
                                break;
                        }
                    }
                }

                // Draw state-specific elements
                switch (gameState)
                {
                    // States of the isometric screen add their own elements on top of the grid.
                    case 0:
                        screen.setFont(bodyFont);
                        break;

                    case 1:
                        // Same bar-frame choice as the counters: 0 when plus leads, 4 when minus
                        // leads, 2 on a tie.
                        barPainter.frame = 2;
                        if (countMinus > countPlus)
                        {
                            barPainter.frame = 4;
                        }
                        if (countMinus < countPlus)
                        {
                            barPainter.frame = 0;
                        }
                        barPainter.paintFrame();

                        screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        if (!minusStuck)
                        {
                            screen.setColor(0, 0, 255);
                            screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            // The cursor outline is a diamond: left vertex at x - 7, right vertex
                            // 2 × isoTileSize further, top and bottom half a tile size up and
                            // down; four lines link them.
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 + GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 - GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 - GameConfig.isoTileSize / 2,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 + GameConfig.isoTileSize / 2);

                            // The same diamond again one pixel lower in the second colour, so the
                            // outline shows as two stacked colours.
                            screen.setColor(0, 255, 0);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 + GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 - GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 - GameConfig.isoTileSize / 2,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 + GameConfig.isoTileSize / 2);
                        }
                        break;

                    case 2:
                        // The fox image is centred in an 80 px wide clip that starts at y -11, so
                        // its top 11 rows fall above the screen.
                        screen.setClip((GameConfig.screenWidth >> 1) - 40, -11, 80, 51);
                        screen.drawImage(imgFoxy, (GameConfig.screenWidth >> 1) - 40, -11, 0);

                        // The outline shows only when flipped is set and plusStuck is clear.
                        if (flipped && !plusStuck)
                        {
                            screen.setColor(0, 0, 255);
                            screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 + GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 - GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 - GameConfig.isoTileSize / 2,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 3 + GameConfig.isoTileSize / 2);

                            screen.setColor(0, 255, 0);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 + GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 - GameConfig.isoTileSize / 2);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 - GameConfig.isoTileSize / 2,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4);
                            screen.drawLine(GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize * 2,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4,
                                          GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX - 7 + GameConfig.isoTileSize,
                                          GameConfig.isoOriginY + (cursorRow + cursorCol) * GameConfig.isoTileSize / 2 + 4 + GameConfig.isoTileSize / 2);
                        }
                        break;

                    case 3:
                        // States 3 and 7 show the result bar when showResult is set, and the fox
                        // otherwise.
                        if (showResult)
                        {
                            barPainter.frame = 2;
                            if (countMinus > countPlus)
                            {
                                barPainter.frame = 4;
                            }
                            if (countMinus < countPlus)
                            {
                                barPainter.frame = 0;
                            }
                            barPainter.paintFrame();
                        }
                        else
                        {
                            screen.setClip((GameConfig.screenWidth >> 1) - 40, -11, 80, 51);
                            screen.drawImage(imgFoxy, (GameConfig.screenWidth >> 1) - 40, -11, 0);
                        }
                        break;

                    case 4:
                    {
                        if (flipped)
                        {
                            // Split the message at its last space into two lines
                            String descStr = helpLines[61].substring(0, helpLines[61].lastIndexOf(32));

                            // helpLines[61] must contain a space: lastIndexOf returns -1 otherwise
                            // and substring(0, -1) throws. The first half ends one line height
                            // above the centre and the second half starts one pixel below it.
                            textRenderer.penX = (GameConfig.screenWidth >> 1) - (textRenderer.stringWidth(descStr) >> 1);
                            textRenderer.penY = (GameConfig.screenHeight >> 1) - textRenderer.lineHeight;
                            textRenderer.drawString(descStr);

                            descStr = helpLines[61].substring(helpLines[61].lastIndexOf(32) + 1);
                            textRenderer.penX = (GameConfig.screenWidth >> 1) - (textRenderer.stringWidth(descStr) >> 1);
                            textRenderer.penY = (GameConfig.screenHeight >> 1) + 1;
                            textRenderer.drawString(descStr);
                        }
                        else
                        {
                            String titleStr = helpLines[59];

                            textRenderer.penX = (GameConfig.screenWidth >> 1) - (textRenderer.stringWidth(titleStr) >> 1);
                            // The two lines sit messageGap above and below the vertical centre.
                            textRenderer.penY = (GameConfig.screenHeight >> 1) - GameConfig.messageGap;
                            textRenderer.drawString(titleStr);

                            titleStr = helpLines[60];

                            textRenderer.penX = (GameConfig.screenWidth >> 1) - (textRenderer.stringWidth(titleStr) >> 1);
                            textRenderer.penY = (GameConfig.screenHeight >> 1) + GameConfig.messageGap;
                            textRenderer.drawString(titleStr);
                        }
                        break;
                    }

                    case 5:
                    {
                        String titleStr;
                        if (flipped)
                        {
                            // flipped picks message 62 over 58, drawn starting at the vertical
                            // centre.
                            titleStr = helpLines[62];
                            textRenderer.penX = (GameConfig.screenWidth >> 1) - (textRenderer.stringWidth(titleStr) >> 1);
                            textRenderer.penY = GameConfig.screenHeight >> 1;
                            textRenderer.drawString(titleStr);
                        }
                        else
                        {
                            titleStr = helpLines[58];
                            textRenderer.penX = (GameConfig.screenWidth >> 1) - (textRenderer.stringWidth(titleStr) >> 1);
                            textRenderer.penY = GameConfig.screenHeight >> 1;
                            textRenderer.drawString(titleStr);
                        }
                        break;
                    }

                    case 6:
                    {
                        String titleStr = helpLines[63];
                        textRenderer.penX = (GameConfig.screenWidth >> 1) - (textRenderer.stringWidth(titleStr) >> 1);
                        textRenderer.penY = GameConfig.screenHeight >> 1;
                        textRenderer.drawString(titleStr);
                        break;
                    }

                    case 7:
                        if (showResult)
                        {
                            barPainter.frame = 2;
                            if (countMinus > countPlus)
                            {
                                barPainter.frame = 4;
                            }
                            if (countMinus < countPlus)
                            {
                                barPainter.frame = 0;
                            }
                            barPainter.paintFrame();
                        }
                        else
                        {
                            screen.setClip((GameConfig.screenWidth >> 1) - 40, -11, 80, 51);
                            screen.drawImage(imgFoxy, (GameConfig.screenWidth >> 1) - 40, -11, 0);
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            case 11:
                paintGame(screen);
                break;

            case 12:
            {
                // The game-over image is loaded on first use and cached in the field; a failed
                // load leaves the field null, so the next repaint tries again.
                Image image = gameOverImage;
                Graphics target = screen;
                if (gameOverImage == null)
                {
                    try
                    {
                        gameOverImage = Image.createImage("/gameover.png");
                    }
                    catch (IOException e)
                    {
                        // the image stays unset
                    }
                    image = gameOverImage;
                }
                target.drawImage(image, 0, 0, 0);
                String title = helpLines[43];
                // Language 0 uses a fixed title instead of helpLines[43].
                if (language == 0)
                {
                    title = "The Sky Is Falling!";
                }
                screen.setFont(fontSmall);
                screen.setColor(0);
                // Centred with the system font's width; anchor 20 is TOP|LEFT, and the title is
                // drawn twice with a one-pixel offset for an outline.
                int titleX = (GameConfig.screenWidth >> 1) - (fontSmall.stringWidth(title) >> 1);
                screen.drawString(title, titleX, 30, 20);
                screen.setColor(16777215);
                screen.drawString(title, titleX + 1, 31, 20);
                break;
            }

            case 13:
                paintNameEntry(screen);
                break;

            case 0:
                paintLoading(screen);
                break;

            case 1:
            case 2:
            case 15:
                paintMenu(screen);
                break;

            default:
                break;
        }

        // Draw dialog overlay
        if (screenState == 14)
        {
            screen.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            screen.setColor(6725842);
            screen.fillRoundRect(GameConfig.dialogX, GameConfig.dialogY,
                               GameConfig.dialogWidth, GameConfig.dialogHeight, 8, 8);
            screen.setColor(6836764);
            screen.drawRoundRect(GameConfig.dialogX, GameConfig.dialogY,
                               GameConfig.dialogWidth, GameConfig.dialogHeight, 8, 8);
            screen.drawRoundRect(GameConfig.dialogX + 2, GameConfig.dialogY + 2,
                               GameConfig.dialogWidth - 4, GameConfig.dialogHeight - 4, 8, 8);
            screen.setColor(15789570);
            screen.drawRoundRect(GameConfig.dialogX + 1, GameConfig.dialogY + 1,
                               GameConfig.dialogWidth - 2, GameConfig.dialogHeight - 2, 8, 8);
            screen.drawImage(imgBc, GameConfig.dialogIconX, GameConfig.dialogIconY, 0);

            // The box shows the statusFace bar unless the screen underneath is state 7.
            if (dialogReturnState != 7)
            {
                barPainter.frame = statusFace;
                barPainter.paintFrame();
            }
            // Cleared once the dialog has been drawn over the screen beneath it.
            redrawUnderDialog = false;
        }

        // The dialog bar and overlay are painted last so they sit above the dialog box and
        // everything else.
        if (renderedState == 14)
        {
            screen.setColor(6725842);
            screen.fillRect(GameConfig.dialogBarX, GameConfig.dialogBarY,
                          GameConfig.dialogBarWidth + 8, GameConfig.dialogBarHeight);
            dialogOverlay.paint(screen);
        }
    }

    /*
     * Paints the screens of a board game on a MIDP canvas: loading, menu, name entry, results, a
     * countdown timer and the in-play board with its HUD, plus decorative leaves, a bird flock and a
     * small creature. Every value it draws comes from public static fields and sprite fields. The
     * paint routines also advance animation counters such as linePopupTimer and the leaf and creature
     * frames, paced by the shared tick. Most images are horizontal sprite strips: a routine clips to
     * one cell and draws the strip shifted left by frame times cell width, so only that frame shows.
     */
    public static Image titleImage;

    /**
     * Draws the in-play screen from back to front: background, status sprite, HUD labels and
     * values, board tiles, overlay, loose pieces, cursor, score popup and finally any state
     * message. Later layers cover earlier ones, so this order matters.
     */
    private void paintGame(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(backdropImage, 0, 0, 0);
        barPainter.frame = statusFace;
        barPainter.paintFrame();
        if (statusFaceTimer > 0) {
            graphics.setClip(GameConfig.statusX, GameConfig.statusY, GameConfig.statusWidth, GameConfig.statusHeight);
            // Shifts the status strip left by statusFace cells so the clip shows only frame
            // statusFace.
            graphics.drawImage(imgEmotion, GameConfig.statusX - GameConfig.statusWidth * statusFace, GameConfig.statusY, 0);
            graphics.drawImage(imgEmotion1, GameConfig.statusFrameX, GameConfig.statusFrameY, 0);
        }
        textRenderer.penX = GameConfig.hudX;
        // Each label sits one line height plus 2 pixels above the value drawn under it.
        textRenderer.penY = GameConfig.scoreY - textRenderer.lineHeight - 2;
        String label;
        // Capitalized label, cut to four letters unless it starts with 'S'
        if ((label = new StringBuffer().append(helpLines[44].charAt(0)).append(helpLines[44].substring(1).toLowerCase()).toString())
                .charAt(0) != 'S') {
            // Needs a label of at least four characters; a shorter one makes substring throw. A
            // six-letter label becomes its first four letters and a dot.
            label = new StringBuffer().append(label.substring(0, 4)).append(".").toString();
        }
        textRenderer.drawString(label);
        textRenderer.penY = GameConfig.statY - textRenderer.lineHeight - 2;
        textRenderer.drawString(helpLines[68]);
        textRenderer.penY = GameConfig.goalY - textRenderer.lineHeight - 2;
        textRenderer.drawString(helpLines[69]);
        drawDigits(chickenScore, GameConfig.hudX, GameConfig.scoreY);
        drawDigits(missesLeft, GameConfig.hudX, GameConfig.statY);
        // Level type 4 shows clearedCount itself; other types show how far levelTarget exceeds a
        // threshold, clamped at zero. With clearedCount 10, levelTarget 7 shows 0 and levelTarget 12
        // shows 2.
        if (chickenLevel == 4) {
            drawDigits(clearedCount, GameConfig.hudX, GameConfig.goalY);
        } else if (chickenLevel == 5) {
            // Level type 5 measures against spawnCount instead of clearedCount.
            if (levelTarget >= spawnCount) {
                drawDigits(levelTarget - spawnCount, GameConfig.hudX, GameConfig.goalY);
            } else {
                drawDigits(0, GameConfig.hudX, GameConfig.goalY);
            }
        } else if (levelTarget >= clearedCount) {
            drawDigits(levelTarget - clearedCount, GameConfig.hudX, GameConfig.goalY);
        } else {
            drawDigits(0, GameConfig.hudX, GameConfig.goalY);
        }
        // The board layer is skipped in game states 0, 1 and 5.
        if (gameState != 1 && gameState != 0 && gameState != 5) {
            for (int row = 0; row < GameConfig.gridRows; row++) {
                // Columns run right to left, so a tile painted later sits over its right neighbour
                // where the tiles overlap.
                for (int col = GameConfig.gridCols - 1; col >= 0; col--) {
                    switch (cellContent[row][col]) {
                        case 1:
                        case 2:
                            {
                                // Simplifies to boardLeft + col * tileStepX; tiles overlap
                                // whenever the step is smaller than the tile width.
                                int tileX = GameConfig.boardLeft + col * GameConfig.tileWidth - col * (GameConfig.tileWidth - GameConfig.tileStepX);
                                // Simplifies to boardBottom - tileHeight - row * tileStepY, so row
                                // 0 is the bottom row and rows stack upward.
                                int tileY = GameConfig.boardBottom - (row + 1) * GameConfig.tileHeight + row * (GameConfig.tileHeight - GameConfig.tileStepY);
                                // A cell in state 7 draws nothing, neither tile nor burst.
                                if (cellFlag[row][col] == 7) {
                                    break;
                                }
                                int burst;
                                if ((burst = cellCounts[row][col]) > 0) {
                                    int burstX = tileX + GameConfig.burstOffsetX;
                                    int burstY = tileY + GameConfig.burstOffsetY;
                                    graphics.setClip(burstX + GameConfig.burstOffsetX, burstY + GameConfig.burstOffsetY, GameConfig.burstWidth, GameConfig.burstHeight);
                                    // Each burst frame lasts two counter values: burst 1 and 2
                                    // show frame 0, and 3 and 4 show frame 1.
                                    graphics.drawImage(dustImage, burstX + GameConfig.burstOffsetX - (burst - 1 >> 1) * GameConfig.burstWidth, burstY + GameConfig.burstOffsetX, 0);
                                    // In state 4 a bonus label rises with the burst counter; four
                                    // yellow copies offset by one pixel form an outline under the
                                    // red copy.
                                    if (gameState == 4) {
                                        // Outlined bonus text
                                        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                        graphics.setColor(16776960);
                                        graphics.drawString("+10", burstX, burstY - burst + 2, 17);
                                        graphics.drawString("+10", burstX + 2, burstY - burst + 2, 17);
                                        graphics.drawString("+10", burstX + 1, burstY - burst + 1, 17);
                                        graphics.drawString("+10", burstX + 1, burstY - burst + 3, 17);
                                        graphics.setColor(16711680);
                                        graphics.drawString("+10", burstX + 1, burstY - burst + 2, 17);
                                        if (frameCounter % 2 == 0) {
                                            linePopupTimer--;
                                        }
                                    }
                                    // A bursting cell shows only the burst, never its tile.
                                    break;
                                }
                                graphics.setClip(tileX, tileY, GameConfig.tileWidth, GameConfig.tileHeight);
                                // Always shows frame 5 of the tile strip selected by cellFrame.
                                graphics.drawImage(brickImages[cellFrame[row][col]], tileX - 5 * GameConfig.tileWidth, tileY, 0);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // The overlay is drawn after the board so it covers the tiles, and before the pieces,
            // which stay on top.
            graphics.drawImage(shovelImage, playerX, boardY, 0);
            for (int index = 0; index < liveEntityCount; index++) {
                // Each piece clips to its own cell and shows frame entityFrame; only types 1 and 2
                // draw.
                graphics.setClip(entityX[index], entityY[index], GameConfig.tileWidth, GameConfig.tileHeight);
                switch (entityKind[index]) {
                    case 1:
                    case 2:
                        graphics.drawImage(brickImages[entityBrick[index]], entityX[index] - entityFrame[index] * GameConfig.tileWidth, entityY[index], 0);
                        break;
                    default:
                        break;
                }
            }
            if (hintTimer > 0) {
                int cursorX = 0;
                int cursorY = 0;
                // Mode 0 puts the cursor on the loose piece at hintEntity; any other mode puts it
                // on the board grid at hintCol and hintRow, spaced by the tile step.
                if (hintMode == 0) {
                    if (hintEntity < liveEntityCount) {
                        cursorX = entityX[hintEntity];
                        cursorY = entityY[hintEntity];
                    }
                } else {
                    cursorX = GameConfig.boardLeft + hintCol * GameConfig.tileStepX;
                    cursorY = GameConfig.boardBottom - (hintRow + 1) * GameConfig.tileStepY;
                }
                // The cursor draws only while hintEntity names an existing piece, in either mode.
                if (hintEntity < liveEntityCount) {
                    graphics.setClip(cursorX, cursorY, GameConfig.cursorWidth, GameConfig.cursorHeight);
                    if ((hintTimer & 2) == 0) {
                        // When bit 1 of hintTimer is clear, the image shifts one cell left to
                        // show its second frame, so the cursor alternates frames as the counter
                        // changes.
                        cursorX -= GameConfig.cursorWidth;
                    }
                    graphics.drawImage(starImage, cursorX, cursorY, 0);
                }
            }
            if (linePopupTimer > 0) {
                int textX = linePopupCol * GameConfig.tileStepX + GameConfig.tileStepX;
                // linePopupTimer in the y term lowers the text while the timer is high; as it counts
                // down the text climbs toward its resting row.
                int textY = GameConfig.screenHeight - (linePopupRow + 2) * GameConfig.tileStepY - GameConfig.tileStepY + linePopupTimer;
                String text = new StringBuffer().append("+").append(linePoints).toString();
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.setColor(16776960);
                graphics.drawString(text, textX, textY, 17);
                graphics.setColor(16711680);
                // The red copy sits one pixel down and right of the yellow one, giving a shadowed
                // look.
                graphics.drawString(text, textX + 1, textY + 1, 17);
                if (frameCounter % 2 == 0) {
                    linePopupTimer--;
                }
            } else {
                // floatOffset returns to 0 once the popup has finished.
                floatOffset = 0;
            }
        }
        // Game states 1, 6 and 5 each show one message from the text table at the fixed message
        // position.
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
            textRenderer.penX = GameConfig.messageX;
            textRenderer.penY = GameConfig.messageY;
            textRenderer.drawString(message);
        }
    }

    /**
     * Draws the loading screen. Only on tick 0 does it clear to white and draw a red progress bar
     * whose width is loadProgress percent of the screen; at 50 on a 176-pixel screen the bar is 88
     * pixels wide.
     */
    private void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int imageX = 0;
        int imageY = 0;
        if (frameCounter == 0) {
            imageX = GameConfig.screenWidth / 2;
            // The centre point is used only on tick 0, where anchor 3 centres the splash on it;
            // later ticks keep 0 and draw the loading image at the top left.
            imageY = GameConfig.screenHeight / 2;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.setColor(16711680);
            graphics.fillRect(0, GameConfig.loadBarY, GameConfig.screenWidth * loadProgress / 100, GameConfig.loadBarHeight);
        }
        // After tick 0, nothing is drawn if titleImage is null.
        if (frameCounter > 0) {
            if (titleImage != null) {
                graphics.drawImage(titleImage, imageX, imageY, 0);
                return;
            }
        } else if (logoImage != null) {
            graphics.drawImage(logoImage, imageX, imageY, 3);
        }
    }

    /**
     * Draws the menu: a solid fill, the menu background and logo, then the menu itself on top.
     */
    private void paintMenu(Graphics graphics) {
        if (logoImage != null) {
            // The splash is released the first time the menu paints, and a collection is requested
            // to reclaim its memory.
            logoImage = null;
            System.gc();
        }
        graphics.setColor(6593484);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(imgCloud1, GameConfig.menuBgX, GameConfig.menuBgY, 0);
        graphics.drawImage(imgCloud2, GameConfig.menuLogoX, GameConfig.menuLogoY, 0);
        dialogOverlay.paint(graphics);
    }

    /**
     * Draws three result images, each centred horizontally on resultX by anchor 17, with a number
     * below each.
     */
    private void paintResults(Graphics graphics) {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(scoreLabelImage, GameConfig.resultX, GameConfig.resultTopImageY, 17);
        drawNumber(avalancheScore, GameConfig.resultTopNumberX, GameConfig.resultTopNumberY);
        // The clip is reset before each image so that any clip left by the step before cannot cut
        // it off.
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(levelLabelImage, GameConfig.resultX, GameConfig.resultMiddleImageY, 17);
        drawNumber(avalancheLevel, GameConfig.resultX, GameConfig.resultMiddleNumberY);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(toAdvanceImage, GameConfig.resultX, GameConfig.resultBottomImageY, 17);
        drawNumber(blocksLeft, GameConfig.resultX, GameConfig.resultBottomNumberY);
    }

    /**
     * Draws a countdown as m:ss from a four-cell digit strip, and in time mode 2 also a time icon.
     * A negative remainder shows as 0:00.
     */
    private void paintTimer(Graphics graphics) {
        if (inBonusStage) {
            int remaining;
            if (bonusStageType == 2) {
                graphics.setClip(GameConfig.timeIconX, GameConfig.timeIconY, GameConfig.timeIconWidth, GameConfig.timeIconHeight);
                graphics.drawImage(imgAcorns, GameConfig.timeIconX - GameConfig.timeIconWidth * (bonusStageColor - 1), GameConfig.timeIconY, 0);
                remaining = (int) (180000L - levelTimeMs);
            } else if (bonusStageType == 1) {
                remaining = (int) (120000L - levelTimeMs);
            } else {
                remaining = (int) (120000L - levelTimeMs);
            }
            int seconds;
            // Example: in mode 1 with 45300 ms elapsed, 74700 ms remain, giving 74 seconds, drawn
            // below as 1:14.
            if ((seconds = remaining / 1000) < 0) {
                seconds = 0;
            }
            // Digits are drawn right to left as m:ss
            graphics.setClip(GameConfig.timerX, GameConfig.timerY, GameConfig.digitWidth, GameConfig.digitHeight);
            graphics.drawImage(digitImage, GameConfig.timerX - seconds % 10 * GameConfig.digitWidth, GameConfig.timerY, 0);
            int tens = seconds / 10;
            graphics.setClip(GameConfig.timerX - GameConfig.digitWidth, GameConfig.timerY, GameConfig.digitWidth, GameConfig.digitHeight);
            // The clip sits one cell left of timerX, so the visible frame is tens % 6, the tens of
            // seconds between 0 and 5. For 74 seconds, tens is 7 and shows 1.
            graphics.drawImage(digitImage, GameConfig.timerX - (tens % 6 + 1) * GameConfig.digitWidth, GameConfig.timerY, 0);
            int minutes = tens / 6;
            graphics.setClip(GameConfig.timerX - (GameConfig.digitWidth << 1), GameConfig.timerY, GameConfig.digitWidth, GameConfig.digitHeight);
            // Always frame 11 of the strip, the separator between minutes and seconds.
            graphics.drawImage(digitImage, GameConfig.timerX - 13 * GameConfig.digitWidth, GameConfig.timerY, 0);
            graphics.setClip(GameConfig.timerX - 3 * GameConfig.digitWidth, GameConfig.timerY, GameConfig.digitWidth, GameConfig.digitHeight);
            // Shows frame minutes; with tens 7, minutes is 1. Only one minute digit is drawn.
            graphics.drawImage(digitImage, GameConfig.timerX - (minutes + 3) * GameConfig.digitWidth, GameConfig.timerY, 0);
        }
    }

    /**
     * Moves, paints and animates each live leaf, and frees any slot whose leaf has passed x 150 or
     * y 208.
     */
    private void drawLeaves() {
        for (int index = 0; index < 20; index++) {
            if (leafData[0][index] > 0) {
                if (leafData[1][index] <= 150 && leafData[2][index] <= 208) {
                    // Inside the wind band, a leaf is pushed sideways by the wind and drops 2
                    // pixels more.
                    if (leafData[1][index] > windBands[0][0] && leafData[1][index] < windBands[0][1]) {
                        leafData[1][index] += windBands[0][2];
                        leafData[2][index] += 2;
                    }
                    if (leafData[3][index] >= 0 && leafData[3][index] <= 2 || leafData[3][index] == 9) {
                        leafData[2][index] -= 0;
                    }
                    // The frame chooses the drift: frames 4 to 7 lift the leaf 2 pixels and 11 to
                    // 15 drop it 2; frames 0 to 3 and 15 to 18 push it right 2, and 7 to 11 push
                    // it left 2, with single-pixel steps at frames between.
                    if (leafData[3][index] == 3 || leafData[3][index] == 8) {
                        leafData[2][index]--;
                    }
                    if (leafData[3][index] == 10 || leafData[3][index] >= 16 && leafData[3][index] <= 18) {
                        leafData[2][index]++;
                    }
                    if (leafData[3][index] >= 4 && leafData[3][index] <= 7) {
                        leafData[2][index] -= 2;
                    }
                    if (leafData[3][index] >= 11 && leafData[3][index] <= 15) {
                        leafData[2][index] += 2;
                    }
                    if (leafData[3][index] >= 0 && leafData[3][index] <= 3 || leafData[3][index] >= 15 && leafData[3][index] <= 18) {
                        leafData[1][index] += 2;
                    }
                    if (leafData[3][index] >= 7 && leafData[3][index] <= 11) {
                        leafData[1][index] -= 2;
                    }
                    if (leafData[3][index] == 4 || leafData[3][index] == 14) {
                        leafData[1][index]++;
                    }
                    if (leafData[3][index] == 6 || leafData[3][index] == 12) {
                        leafData[1][index]--;
                    }
                    if (leafData[3][index] == 5 || leafData[3][index] == 13) {
                        leafData[1][index] += 0;
                    }
                    // The leaf is painted at its new position before the frame advances.
                    leafSprite.frame = leafData[3][index];
                    leafSprite.x = leafData[1][index];
                    leafSprite.y = leafData[2][index];
                    leafSprite.paintFrame();
                    // The frame advances on odd ticks only and wraps after 18, giving a 19-frame
                    // cycle.
                    if (frameCounter % 2 == 1) {
                        leafData[3][index]++;
                    }
                    if (leafData[3][index] > 18) {
                        leafData[3][index] = 0;
                    }
                } else {
                    leafData[0][index] = 0;
                }
            }
        }
    }

    /**
     * Animates and paints the creature chosen by creatureType; types 0 and 1 move only vertically,
     * and type 2 also moves horizontally.
     */
    private void drawCreature() {
        if (creatureType == 0) {
            trackSprite.frame = creatureFrame;
            trackSprite.y = creatureY;
            trackSprite.paintFrame();
            // The hopper's frame climbs 0 to 3 without moving, then falls back to 0 while y
            // decreases, every third tick. Going 3 to 2 moves up 4, then 2 pixels per step, so
            // each cycle lifts it 8 pixels.
            if (creatureRising) {
                if (frameCounter % 3 == 0) {
                    creatureFrame--;
                    creatureY -= 2;
                    if (creatureFrame == 2) {
                        creatureY -= 2;
                    }
                    if (creatureFrame <= 0) {
                        creatureRising = false;
                    }
                }
            } else if (frameCounter % 3 == 0) {
                creatureFrame++;
                if (creatureFrame >= 3) {
                    creatureRising = true;
                }
            }
        }
        if (creatureType == 1) {
            chrysalisSprite.frame = creatureFrame;
            chrysalisSprite.y = creatureY;
            chrysalisSprite.paintFrame();
            if (frameCounter % 4 == 0) {
                creatureFrame++;
            }
            // The grower's frame advances every fourth tick and is held at 11: when it reaches 12
            // it drops straight back.
            if (creatureFrame >= 12) {
                creatureFrame--;
            }
        }
        if (creatureType == 2) {
            // The walker moves 3 pixels left on every call.
            creatureX -= 3;
            // Either a random vertical jitter with no frame change, or the next frame with a
            // random dip or rise; frame 3 always advances.
            if (randomInt(3) <= 0 && creatureFrame != 3) {
                if (creatureFrame != 0 && creatureFrame != 3) {
                    creatureY += randomInt(3);
                } else {
                    creatureY += randomInt(6);
                }
            } else {
                creatureFrame++;
                if (creatureFrame > 5) {
                    creatureFrame = 0;
                }
                if (creatureFrame == 0 || creatureFrame == 4 || creatureFrame == 5) {
                    creatureY += randomInt(8);
                }
                if (creatureFrame >= 1 && creatureFrame <= 3) {
                    creatureY -= randomInt(10);
                }
            }
            if (creatureX > windBands[0][0] && creatureX < windBands[0][1]) {
                creatureX += windBands[0][2];
            }
            // Frames run 0 to 5 but the sprite is given 0, 1, 2, 3, 2, 1, so the strip needs only
            // four frames.
            if (creatureFrame > 3) {
                butterflySprite.frame = 6 - creatureFrame;
            } else {
                butterflySprite.frame = creatureFrame;
            }
            butterflySprite.x = creatureX;
            butterflySprite.y = creatureY;
            butterflySprite.paintFrame();
        }
    }

    /**
     * Paints seven birds in a staggered line while flockX is above -40, moving from the right
     * unless flockReversed.
     */
    private void drawFlock() {
        if (flockX > -40) {
            // visible is set only while the flock draws and cleared afterwards.
            birdSprite.visible = true;
            int direction = 1;
            // Each bird moves the shared sprite's y, so the start y is saved and restored after
            // the loop.
            int savedY = birdSprite.y;
            // Normally the lead bird sits at 140 - flockX; reversed, it sits at flockX and the
            // line trails the other way.
            birdSprite.x = 140 - flockX;
            if (flockReversed) {
                direction = -1;
                birdSprite.x = flockX;
            }
            for (int bird = 0; bird < 7; bird++) {
                // Birds outside the open flockMinX to flockMaxX range are skipped but still
                // advance the offsets for the birds after them.
                if (birdSprite.x > GameConfig.flockMinX && birdSprite.x < GameConfig.flockMaxX) {
                    // Adding the bird index puts each bird at a different wing phase; (tick +
                    // bird) % 12 / 2 gives 0 to 5, and frames 4 and 5 are shown as 2 and 1.
                    birdSprite.frame = (frameCounter + bird) % 12 / 2;
                    if (birdSprite.frame > 3) {
                        birdSprite.frame = 6 - birdSprite.frame;
                    }
                    birdSprite.paintFrame();
                }
                // Even birds step back 10 pixels and up 2 times their index; odd birds step back 2
                // and down 2 times their index, giving a zigzag.
                if (bird % 2 == 0) {
                    birdSprite.x -= 10 * direction;
                    birdSprite.y -= 2 * bird;
                } else {
                    birdSprite.x -= 2 * direction;
                    birdSprite.y += 2 * bird;
                }
            }
            birdSprite.visible = false;
            birdSprite.y = savedY;
        }
    }

    /**
     * Draws the name-entry screen: menu backdrop, three centred title lines, the name typed so far
     * with its current character underlined, blank slots for the rest, and the two soft-key
     * labels.
     */
    private void paintNameEntry(Graphics graphics) {
        graphics.setColor(6593484);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(imgCloud1, GameConfig.menuBgX, GameConfig.menuBgY, 0);
        graphics.drawImage(imgCloud2, GameConfig.menuLogoX, GameConfig.menuLogoY, 0);
        textRenderer.penX = GameConfig.screenWidth >> 1;
        textRenderer.penY = GameConfig.nameTitleY;
        for (int line = 0; line < 3; line++) {
            // Title lines come from three text entries in a row, each nameLineGap below the last.
            String title = helpLines[53 + line];
            textRenderer.drawCentered(title);
            textRenderer.penY += GameConfig.nameLineGap;
        }
        int penX = GameConfig.nameX;
        // Starts at the full name length and drops by one for each character drawn, leaving the
        // count of empty slots.
        int blanks = GameConfig.nameLength;
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        textRenderer.penX = penX;
        textRenderer.penY += GameConfig.nameLineGap;
        // Characters are drawn up to and including cursorPos; '.' entries take no space and leave
        // a slot free.
        for (int index = 0; index <= cursorPos; index++) {
            if (nameBuffer[index] != '.') {
                if (index == cursorPos) {
                    // Underline the character being edited
                    graphics.setClip(penX - 11, textRenderer.penY + GameConfig.nameLineGap, penX + 20, textRenderer.penY - GameConfig.nameLineGap);
                    graphics.setColor(255);
                    // The underline is three one-pixel lines, blue, green and red from top down,
                    // as wide as the character less a pixel on each side.
                    graphics.drawLine(penX + 1, textRenderer.penY + GameConfig.nameLineGap, penX + textRenderer.charsWidth(nameBuffer, index, 1) - 1, textRenderer.penY + GameConfig.nameLineGap);
                    graphics.setColor(65280);
                    graphics.drawLine(penX + 1, textRenderer.penY + GameConfig.nameLineGap + 1, penX + textRenderer.charsWidth(nameBuffer, index, 1) - 1, textRenderer.penY + GameConfig.nameLineGap + 1);
                    graphics.setColor(16711680);
                    graphics.drawLine(penX + 1, textRenderer.penY + GameConfig.nameLineGap + 2, penX + textRenderer.charsWidth(nameBuffer, index, 1) - 1, textRenderer.penY + GameConfig.nameLineGap + 2);
                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                }
                textRenderer.drawChars(nameBuffer, 0, index + 1);
                // penX advances by each drawn character's width, so the blanks start right after
                // the text.
                penX += textRenderer.charsWidth(nameBuffer, index, 1);
                blanks--;
            }
        }
        // Placeholder underlines for the remaining characters
        for (int index = 0; index < blanks; index++) {
            graphics.setClip(penX + index * 11, textRenderer.penY + GameConfig.nameLineGap, penX + index * 11 + 20, textRenderer.penY - GameConfig.nameLineGap);
            graphics.setColor(255);
            graphics.drawLine(penX + 1 + index * 11, textRenderer.penY + GameConfig.nameLineGap, penX + index * 11 + 9, textRenderer.penY + GameConfig.nameLineGap);
            graphics.setColor(65280);
            graphics.drawLine(penX + 1 + index * 11, textRenderer.penY + GameConfig.nameLineGap + 1, penX + index * 11 + 9, textRenderer.penY + GameConfig.nameLineGap + 1);
            graphics.setColor(16711680);
            graphics.drawLine(penX + 1 + index * 11, textRenderer.penY + GameConfig.nameLineGap + 2, penX + index * 11 + 9, textRenderer.penY + GameConfig.nameLineGap + 2);
        }
        textRenderer.penX = GameConfig.softKeyMargin;
        textRenderer.penY = GameConfig.softKeyY;
        String leftKey = helpLines[56];
        textRenderer.drawString(leftKey);
        String rightKey = helpLines[57];
        // The right label is aligned to the right edge by its measured width, with the same margin
        // as the left label.
        textRenderer.penX = GameConfig.screenWidth - textRenderer.stringWidth(rightKey) - GameConfig.softKeyMargin;
        textRenderer.penY = GameConfig.softKeyY;
        textRenderer.drawString(rightKey);
    }

    /*
     * Runs the game's main loop on its own thread. Each pass plays queued sounds, times the frame and
     * dispatches on state, then on gameState, to the matching update routine. It then applies any
     * pending screen change, repaints and sleeps out the rest of the frame interval. Nearly all game
     * data lives in static fields shared by the loop, the per-state routines and the drawing code, so
     * a routine usually reports its outcome by assigning state, gameState or frameCounter rather than
     * by returning a value. State 3 builds each level, state 7 drives the falling-block cycle, and the
     * loop ends once state reaches 16, after which sound stops, state is persisted and the app exits.
     */
	public static boolean freshStart;
	public static int minusCursorRow;
	public static int swipePoints;
	public static int swipeCombo;
	public static int swipeMisses;
	public static int swipeHits;
	public static int swipeBonus;
	public static int swipeLevel;
	public static int lastSwipeScore;
	public static int startDelay;
	public static int levelSpeed;
	public static int dropOffset;
	public static int sortDepth;

	/**
	 * While canvasHidden is set, each pass only sleeps 50 ms, so no sound, timing, game logic or repaint
	 * happens until canvasHidden clears.
	 */
	public final void run() {
		while (screenState < 16) {
			if (canvasHidden) {
				try {
					Thread.sleep(50L);
					continue;
				} catch (Exception ex) {
					continue;
				}
			}
			if (screenState == 7) {
				GameSounds.queueSound(18 + saveBytes[1]);
			}
			GameSounds.playPending();
			// The previous frame's start becomes previousFrameTime, so the difference includes the
			// previous frame's sleep.
			previousFrameTime = lastFrameTime;
			lastFrameTime = System.currentTimeMillis();

			// Add up the play time
			if (pauseReturnState == 7 && screenState == 7) {
				long frameDelta = lastFrameTime - previousFrameTime;
				levelTimeMs += frameDelta;
				runTimeMs += frameDelta;
				if (endlessMode) {
					if (runTimeMs > endlessBestRunMs) {
						endlessBestRunMs = runTimeMs;
					}
				} else if (runTimeMs > bestRunMs) {
					bestRunMs = runTimeMs;
				}
				if (endlessMode) {
					endlessPlayTimeMs += frameDelta;
				} else {
					playTimeMs += frameDelta;
				}
			}

			// Counts down one per frame and stops at -40.
			if (flockX > -40) {
				flockX--;
			}

			switch (screenState) {

			case 0:
				updateIntro();
				break;

			case 1: {
				// After the cheat keys, two digits choose the start level
				if (hasPendingKey) {
					if (cheatProgress < 4) {
						if (keyCode == cheatKeys[cheatProgress]) {
							cheatProgress++;
							hasPendingKey = false;
						}
					} else if (cheatProgress < 6 && keyCode >= 48 && keyCode <= 57) {
						cheatNumber *= 10;
						cheatNumber += keyCode - 48;
						if (++cheatProgress == 6) {
							// An entry of 00 also sets credits 4 and re-enters screen 14 when it
							// is showing; its startLevel of -1 falls back to 0, as does any value
							// of 56 or more.
							if (cheatNumber == 0) {
								credits = 4;
								if (HudPanel.screenId == 14) {
									dialogOverlay.enterScreen(14);
								}
							}
							startLevel = cheatNumber - 1;
							if (startLevel < 0 || startLevel >= 55) {
								startLevel = 0;
							}
							cheatProgress = 0;
						}
						hasPendingKey = false;
					}
				}

				// The returned menu event is also stored in pendingAction so changeScreen sees it
				// at the end of the frame.
				int layoutEvent = dialogOverlay.update();
				pendingAction = layoutEvent;
				GameSounds.resetPending();

				// Events 10 and 11 skip to the new-game code below, where 11 selects endless mode
				// and 10 normal mode.
				if (layoutEvent != 10 && layoutEvent != 11) {
					// Event 13 clears the grid and all move and AI fields, then enters state 10 at
					// gameState 0.
					if (layoutEvent == 13) {
						animFrame = 0;
						for (int col = 0; col < GameConfig.gridColumns; col++) {
							for (int row = 0; row < GameConfig.levelRows; row++) {
								grid[col][row] = 0;
							}
						}
						showdownIntroPending = true;
						panX = 0;
						cursorCol = 0;
						cursorRow = 0;
						plusCursorCol = 0;
						plusCursorRow = 0;
						minusCursorCol = 0;
						minusCursorRow = 0;
						plusMoved = false;
						dropTimer = 0;
						plusStuck = false;
						minusStuck = false;
						waitingInput = false;
						countPlus = 0;
						countMinus = 0;
						bestFromX = -1;
						bestFromY = -1;
						bestToX = -1;
						bestToY = -1;
						bouncePending = true;
						bounceUp = false;
						bounceDelay = 16;
						flashCounter = 8;
						showdownIntroPending = true;
						screenState = 10;
						gameState = 0;
						frameCounter = 0;
						break;
					}
					// Event 12 zeroes the swipe counters, puts the player at the start position
					// and enters state 11 at gameState 7.
					if (layoutEvent == 12) {
						floatOffset = 0;
						linePopupTimer = 0;
						statusFace = 0;
						swipePoints = 0;
						swipeBonus = 0;
						swipeCombo = 0;
						swipeMisses = 0;
						swipeHits = 0;
						swipeLevel = 0;
						isConfirming = true;
						chickenIntroPending = true;
						playerX = GameConfig.startX;
						boardY = GameConfig.startY;
						screenState = 11;
						gameState = 7;
						chickenLevel = 0;
						frameCounter = 0;
						diagonalLineMade = false;
						verticalLineMade = false;
						horizontalLineMade = false;
						break;
					}
					if (layoutEvent == 2) {
						// Continue the saved game
						endlessMode = savedMode == 1;
						avalancheLevel = savedLevel;
						avalancheScore = savedScore;
						levelsToBonus = savedLevelsToBonus;
						freshStart = true;
						screenState = 3;
					}
					if (layoutEvent == 3) {
						reloadHelpText();
						persistState(false);
						dialogOverlay.enterScreen(0);
					}
					if (layoutEvent == 999) {
						screenState = 16;
					}
					break;
				}
				// State 3 increments level before setupLevel, so startLevel 0 starts play on level
				// 1.
				endlessMode = layoutEvent == 11;
				avalancheLevel = startLevel;
				avalancheScore = 0;
				runTimeMs = 0L;
				frameCounter = 0;
				blockCount = 0;
				freshStart = true;
				screenState = 3;
				break;
			}

			case 2:
				handleMenuSelection();
				break;

			case 3: {
				// Prepare a new level
				playerX = GameConfig.startX;
				boardY = GameConfig.startY;
				bestScore = 0;
				if (endlessMode) {
					for (int idx = highScores.length / 3; idx < highScores.length * 2 / 3; idx++) {
						if (bestScore < highScores[idx]) {
							bestScore = highScores[idx];
						}
					}
				} else {
					for (int idx = 0; idx < highScores.length / 3; idx++) {
						if (bestScore < highScores[idx]) {
							bestScore = highScores[idx];
						}
					}
				}
				cheatProgress = 0;
				levelTimeMs = 0L;
				specialHit = false;
				cursorTileX = 0;
				bonusCountdown = 0;
				startDelay = 25;
				specialCount = 0;
				foxVisible = false;
				// The position and move arrays get 320 fresh slots for each level; blockColor
				// keeps its existing array.
				blockMove = new int[320];
				blockX = new int[320];
				blockY = new int[320];
				for (int row = 0; row < GameConfig.boardRows; row++) {
					for (int col = 0; col < GameConfig.boardCols; col++) {
						board[col][row][0] = 0;
					}
				}
				// Each cell holds two ints; only index 0 is written in this file.
				board = new int[GameConfig.boardCols][GameConfig.boardRows][2];

				// Floor and side walls
				int col = GameConfig.boardCols;
				while (--col >= 0) {
					board[col][GameConfig.boardRows - 1][0] = 15;
				}
				int row = GameConfig.boardRows;
				while (--row >= 0) {
					board[0][row][0] = 15;
					board[1][row][0] = 15;
					board[GameConfig.boardCols - 2][row][0] = 15;
					board[GameConfig.boardCols - 1][row][0] = 15;
				}
				levelSpeed = 0;

				// A bonus stage every 5 levels
				inBonusStage = !freshStart && avalancheLevel > 0 && avalancheLevel % 5 == 0 && !inBonusStage;
				if (inBonusStage) {
					bonusStageType = randomInt(3);
				}
				freshStart = false;
				if (inBonusStage) {
					setupBonusStage();
				} else {
					avalancheLevel++;
					// Past level 55 the ending screen 23 opens, and the break skips resetStage.
					if (avalancheLevel > 55) {
						// Ending
						screenState = 14;
						dialogReturnState = 7;
						dialogOverlay.enterScreen(23);
						gameCompleted = true;
						isConfirming = true;
						specialHintUnseen = false;
						break;
					}
					setupLevel();
				}
				// Runs for bonus stages too; resetStage leaves state at 14 when setupBonusStage
				// has set it.
				resetStage();
				break;
			}

			case 4:
				// State 4 falls through, so it runs both the timeout check and reward collection.
				waitSplash();
			case 5:
				awardBonus();
				break;

			case 6:
				checkIdleExit();
				break;

			case 7:
				// Cheat keys: the last key picks the next level or the game-over screen
				if (hasPendingKey && cheatProgress < 4
						&& (keyCode == cheatKeys[cheatProgress] || keyCode == gameOverCheatKeys[cheatProgress])
						&& ++cheatProgress == 4) {
					if (keyCode == cheatKeys[3]) {
						screenState = 3;
					} else {
						screenState = 12;
						frameCounter = 0;
						gameOverImage = null;
						System.gc();
						try {
							gameOverImage = Image.createImage("/gameover.png");
						} catch (Exception ex) {
						}
					}
				}

				updateScene();

				switch (gameState) {

				case 0: {
					boolean blocked;
					// A true result means the new shape could not be placed; the board then
					// empties in gameState 15, or a bonus stage switches to state 6.
					if (blocked = placeShape()) {
						frameCounter = 0;
						gameState = 15;
						if (inBonusStage) {
							hasPendingKey = false;
							screenState = 6;
							GameSounds.queueSound(15);
						}
						break;
					}
					spawnShape(0);
					break;
				}

				case 1: {
					boolean landed;
					// Falling blocks keep blockY in half-row units, so blockY 10 is row 5 and the
					// test reads row 6 under both of the block's columns; a clear path adds 2, one
					// whole row.
					if (landed = updateFallSpeed(fastDrop)) {
						int idx = fallingStart;
						int hit = 0;
						dropOffset += 2;
						do {
							int bx = blockX[idx];
							int by = blockY[idx] >> 1;
							if (board[bx][by + 1][0] > 0 || board[bx + 1][by + 1][0] > 0) {
								hit = 1;
								break;
							}
							idx++;
						} while (idx < blockCount);

						// On contact, each block's blockY is converted back to a row and its color
						// is written into both of its cells; gameState 2 then lets loose blocks
						// settle.
						if (hit != 0) {
							// If it cannot fall further, fix it on the board
							int setIdx = fallingStart;
							do {
								blockY[setIdx] >>= 1;
								board[blockX[setIdx]][blockY[setIdx]][0] = blockColor[setIdx];
								board[blockX[setIdx] + 1][blockY[setIdx]][0] = blockColor[setIdx];
								setIdx++;
							} while (setIdx < blockCount);
							stillFalling = 1;
							gameState = 2;
							break;
						}
						int yIdx = fallingStart;
						do {
							blockY[yIdx] += 2;
							yIdx++;
						} while (yIdx < blockCount);
					}
					// Sideways and rotation input is applied every frame, whether or not the piece
					// stepped down.
					applyPendingMove(0);
					break;
				}

				case 2:
					// With no blocks left, play returns to spawning, or to the reset in gameState 8
					// when one is pending.
					if (blockCount == 0) {
						fallingStart = blockCount;
						gameState = 0;
						if (specialHit) {
							gameState = 8;
							specialHit = false;
						}
						break;
					}
					// Settling runs every fourth frame: blocks are sorted and moved, and
					// tryDropBlock ORs together the falling results of every block until a pass
					// drops nothing.
					if ((frameCounter & 3) == 0) {
						int falling = 0;
						if (blockCount > 0) {
							sortDepth = 0;
							quickSort(0, blockCount - 1);
							moveBlocks(0);
							if (stillFalling == 0) {
								gameState = 3;
							} else {
								int idx = 0;
								do {
									falling = tryDropBlock(idx, falling);
									idx++;
								} while (idx < blockCount);
								stillFalling = falling;
							}
						} else {
							gameState = 3;
						}
					}
					break;

				case 3: {
					groupId = 0;
					int count = blockCount;
					specialCount = 0;
					findMatchGroups(count);
					settleBlocks(blockCount);
					frameCounter = 0;
					stillFalling = 1;
					explosionFrame = 0;
					gameState = 4;
					// With no matched groups the next piece spawns; a cleared level goes to
					// gameState 14, a pending reset goes to gameState 8, and from level 4 onward a
					// reward appears once bonusCountdown runs out.
					if (groupId == 0) {
						fallingStart = blockCount;
						gameState = 0;
						if (blocksLeft <= 0) {
							gameState = 14;
							frameCounter = 0;
							if (inBonusStage) {
								hasPendingKey = false;
								screenState = 5;
								GameSounds.queueSound(16);
							}
						} else if (specialHit) {
							gameState = 8;
							specialHit = false;
						} else if (!inBonusStage && avalancheLevel >= 4 && bonusCountdown <= 0) {
							frameCounter = 0;
							// Gives an even column from 2 up; a random value of 3 gives (3<<1)+2 =
							// 8.
							pieceCol = (randomInt(GameConfig.rewardColumns) << 1) + 2;
							foxVisible = true;
							gameState = 9;
							GameSounds.queueSound(0);
							bonusCountdown = 400;

							// The tutorial screen 17 is shown once, on level 4, when settings[3]
							// is 0.
							if (foxHintUnseen && saveBytes[3] == 0 && avalancheLevel == 4) {
								dialogOverlay.enterScreen(17);
								screenState = 14;
								dialogReturnState = 7;
								isConfirming = true;
								foxHintUnseen = false;
							}
						}
					}
					break;
				}

				case 4:
					removeMatchedBlocks(0);
					break;

				case 8:
					startSteerableItem();
					break;

				case 9:
					showLevelEnd();
					break;

				case 10:
					restartLevel();
					break;

				case 11:
					startFallingItem();
					break;

				case 12: {
					boolean rising = advanceTimer(fastDrop);
					int steps = 1;
					if (itemType == 4 || itemType == 5 || itemType == 3) {
						steps++;
					}
					processDrops(0, rising, steps);
					applyPlayerMove();
					break;
				}

				case 13:
					tickSpawn(0);
					break;

				case 14: {
					// Counts down up to ten effect timers; once no blocks remain and all timers
					// are zero, the game goes to state 3 with one life fewer.
					int activeCount = 0;
					int idx = 10;
					while (--idx >= 0) {
						if (popupTimers[idx] > 0) {
							popupTimers[idx]--;
							activeCount++;
						}
					}
					if (blockCount == 0 && activeCount == 0) {
						screenState = 3;
						levelsToBonus--;
						frameCounter = 0;
						break;
					}
					tallyRemainingBlocks();
					GameSounds.queueSound(4);
					break;
				}

				case 15:
					if (blockCount == 0) {
						screenState = 12;
						frameCounter = 0;
						break;
					}
					// Removes one block every other frame, starting from the end; with 3 blocks,
					// frame 0 marks index 2, frame 2 drops to 2 and marks index 1, frame 4 marks
					// index 0, and frame 6 reaches 0, so the next frame enters state 12.
					if ((frameCounter & 1) == 0) {
						GameSounds.queueSound(14);
						if (frameCounter != 0) {
							blockCount--;
						}
						if (blockCount != 0) {
							blockColor[blockCount - 1] = -1;
						}
					}
					break;

				case 16:
					updateWave();
					break;

				default:
					break;
				}
				break;

			case 10:
				// In state 10 the cheat sequence jumps to gameState 4, and key codes -6 and -7 open
				// dialog screens 1 and 10 in state 2.
				if (hasPendingKey && cheatProgress < 4 && keyCode == cheatKeys[cheatProgress] && ++cheatProgress == 4) {
					gameState = 4;
					GameSounds.queueSound(14);
					plusStuck = false;
					minusStuck = false;
				}
				if (hasPendingKey && keyCode == -6) {
					GameSounds.stopWhenInactive();
					pauseReturnState = screenState;
					dialogOverlay.enterScreen(1);
					screenState = 2;
				}
				if (hasPendingKey && keyCode == -7) {
					GameSounds.stopWhenInactive();
					pauseReturnState = screenState;
					dialogOverlay.enterScreen(10);
					screenState = 2;
				}
				// Scroll so that the cursor stays on screen
				if (GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX < 20) {
					panX += 6;
					if (panX > 42) {
						panX = 42;
					}
				}
				if (GameConfig.isoOriginX + (cursorCol - cursorRow) * GameConfig.isoTileSize + panX > GameConfig.screenWidth - 30) {
					panX -= 6;
					if (panX < -42) {
						panX = -42;
					}
				}

				switch (gameState) {
				case 0:
					loadLevel(0);
					break;

				case 1:
					GameSounds.queueSound(18 + saveBytes[1]);
					if (minusStuck) {
						findBestMove(3);
						grid[bestToY][bestToX] = 3;
						repaint();
						applyMove(cursorCol, cursorRow, -3);
						gameState = 3;
					} else {
						waitingInput = false;
						processGridInputB();
					}
					plusMoved = true;
					break;

				case 2:
					GameSounds.queueSound(18 + saveBytes[1]);
					if (flipped) {
						if (plusStuck) {
							findBestMove(-3);
							grid[bestFromY][bestFromX] = -3;
							repaint();
							grid[bestToY][bestToX] = -3;
							plusMoved = false;
							gameState = 3;
						} else {
							processGridInputA();
						}
						plusMoved = false;
						break;
					}

					// The automatic move is animated by sleeping inside the loop thread, 200 ms
					// and then 100 ms with a repaint between, unless waitingInput is set.
					if (plusStuck) {
						findBestMove(-3);
						grid[bestFromY][bestFromX] = -2;
						repaint();
						if (!waitingInput) {
							try {
								Thread.sleep(200L);
							} catch (Exception ex) {
							}
						}
						grid[bestFromY][bestFromX] = -3;
						grid[bestToY][bestToX] = 4;
						repaint();
						if (!waitingInput) {
							try {
								Thread.sleep(100L);
							} catch (Exception ex) {
							}
						}
						grid[bestToY][bestToX] = -3;
						plusMoved = false;
						gameState = 3;
						break;
					}

					// The manual sequence acts at animFrame 0, 15 and 25; setting -1 at 25 makes
					// the increment below restart it at 0.
					if (animFrame == 0) {
						findBestMove(-3);
						applyMove(bestFromX, bestFromY, 1);
						cursorCol = bestFromX;
						cursorRow = bestFromY;
					}
					if (animFrame == 15) {
						grid[bestFromY][bestFromX] = -3;
						grid[bestToY][bestToX] = 4;
					}
					if (animFrame == 25) {
						grid[bestFromY][bestFromX] = -2;
						grid[bestToY][bestToX] = -5;
						applyMove(bestToX, bestToY, -2);
						plusMoved = false;
						gameState = 7;
						animFrame = -1;
					}
					animFrame++;
					repaint();
					break;

				case 3:
					GameSounds.queueSound(18 + saveBytes[1]);
					judgeTurn();
					break;

				// A draw (6) ends like a win of the plus side: the result shows, then the menu.
				case 6:
				case 4: {
					repaint();
					fadeOut();
					break;
				}

				case 5:
					showGameOver();
					break;

				case 7:
					// Cleared first so that updateBounce alone decides whether the bounce sound
					// plays this frame; bounceDelay then drops by 2 per frame.
					piecesConverted = false;
					GameSounds.queueSound(18 + saveBytes[1]);
					updateBounce();
					bounceDelay -= 2;
					if (piecesConverted) {
						GameSounds.queueSound(13);
					}
					break;

				default:
					break;
				}
				break;

			case 11:
				// Any exception in state 11 ends that frame's logic without leaving the loop.
				try {
					if (statusFace != lastSwipeScore) {
						// The score flashes for 25 frames whenever statusFace differs from
						// lastSwipeScore.
						statusFaceTimer = 25;
					}
					if (statusFaceTimer > 0) {
						statusFaceTimer--;
					}
					processInput();
					switch (gameState) {
					case 0:
						linePopupTimer = 0;
						chickenLevel++;
						// Each restart advances chickenLevel; after round 5 it goes to gameState 5
						// instead.
						if (chickenLevel > 5) {
							gameState = 5;
							break;
						}
						resetPlayer();
						break;
					case 1:
					case 6:
						hasPendingKey = false;
						frameCounter = 0;
						break;
					case 2:
						GameSounds.queueSound(18 + saveBytes[1]);
						if (movingLeft) {
							scrollLeft();
						} else if (movingRight) {
							scrollRight();
						}
						updateScroll();
						moveEntities();
						updateEntities();
						spawnEnemies();
						break;
					case 4:
						fillGridStep();
						break;
					case 7:
						startChickenGame();
						break;
					default:
						break;
					}
					break;
				} catch (Exception ex) {
					break;
				}

			case 12:
				checkHighScore(0);
				break;

			case 13:
				handleNameInput(0);
				break;

			case 14:
				dialogOverlay.update();
				break;

			case 15:
				handleBackKey();
				break;

			default:
				break;
			}

			// Drawing is forced to finish before the sleep is measured; with a 50 ms interval and
			// 30 ms used, the loop sleeps 20 ms, and an overrun skips sleeping.
			try {
				changeScreen(pendingAction);
			} catch (Exception ex) {
			}
			pendingAction = -1;
			repaint();
			serviceRepaints();
			frameCounter++;
			long sleepTime;
			if ((sleepTime = GameConfig.frameIntervalMs - System.currentTimeMillis() + lastFrameTime) > 0L) {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception ex) {
				}
			}
		}

		// Reached only after state is set to 16 or higher.
		GameSounds.stopWhenInactive();
		persistState(false);
		AcornAvalanche.exitApp();
	}

	public final void handleBackKey() {
		int event;
		// Event 3 reloads the help text, returns to state 0 with frameCounter 1 and saves.
		if ((event = dialogOverlay.update()) == 3) {
			reloadHelpText();
			frameCounter = 1;
			screenState = 0;
			persistState(false);
		}
	}

	private int resetStage() {
		fallFraction = 0;
		fallOffset = 0;
		int speed;
		// The high 8 bits are the fall speed, the low 8 bits the fraction
		fallSpeed = (speed = speedTable[saveBytes[2]] * levelSpeed / 4) >> 8;
		fallSpeedFraction = speed & 0xff;
		blocksLeft = levelBlocks;
		// Four fifths of the level's blocks; 50 blocks gives 40.
		dangerLimit = (blocksLeft << 2) / 5;
		bonusCountdown = 400;

		// A preview piece is drawn only when none exists yet, with random colors 1 to colorCount
		// for each of its pieceSizes cells.
		if (nextPiece < 0) {
			nextPiece = randomInt(pieceTypes);
			if (nextPiece >= 0) {
				nextPieceSize = pieceSizes[nextPiece];
				int n = nextPieceSize;
				while (--n >= 0) {
					nextPieceColors[n] = randomInt(colorCount) + 1;
				}
			}
		}

		gameState = 0;
		// Copies markerCounts[markerSetIndex] markers from markerSets[markerSetIndex - 1] and
		// writes 14 into both cells of each.
		int markerIdx = markerSetIndex - 1;
		int markerCount = markerCounts[markerSetIndex];
		while (--markerCount >= 0) {
			int x = markerSets[markerIdx][markerCount][0];
			int y = markerSets[markerIdx][markerCount][1];
			markerCols[markerCount] = x;
			markerRows[markerCount] = y;
			board[x][y][0] = 14;
			board[x + 1][y][0] = 14;
		}

		frameCounter = 0;
		hasPendingKey = false;
		// A dialog state 14 set during setup is kept, so play resumes through that dialog's
		// dialogReturnState.
		if (screenState != 14) {
			screenState = 4;
		}
		pulseFrame = 0;
		// The loop leaves markerCount at -1, so this always returns -1.
		return markerCount;
	}

	private void setupLevel() {
		// n counts blocks of five levels; in normal mode colorCount cycles 4, 5, 6, so level 12
		// has n 2 and 6 colors and 6 piece types, while 4 colors give 3 piece types.
		int n = (avalancheLevel - 1) / 5;
		colorCount = 5;
		pieceTypes = 6;
		if (!endlessMode) {
			if (highestLevel < avalancheLevel) {
				highestLevel = avalancheLevel;
			}
			colorCount = 4 + n % 3;
			pieceTypes = colorCount;
			if (pieceTypes == 4) {
				pieceTypes--;
			}
		} else if (endlessHighestLevel < avalancheLevel) {
			endlessHighestLevel = avalancheLevel;
		}
		levelSpeed = gameData[1][avalancheLevel - 1];
		// The mask reads the byte unsigned, so a stored -56 gives 200 blocks.
		levelBlocks = gameData[0][avalancheLevel - 1] & 0xFF;
		markerSetIndex = 0;
		// Level 31 uses marker set 7; multiples of 5 up to 50 use level/5, plus one from level 35
		// on, so 30 gives 6, 35 gives 8 and 50 gives 11.
		if (avalancheLevel == 31) {
			markerSetIndex = 7;
		}
		if (avalancheLevel <= 50 && avalancheLevel % 5 == 0) {
			if (avalancheLevel / 5 >= 7) {
				markerSetIndex = avalancheLevel / 5 + 1;
			} else {
				markerSetIndex = avalancheLevel / 5;
			}
		}
		fallingStart = 0;
		blockCount = 0;
	}

	private void setupBonusStage() {
		// Each bonus stage type sets its own colors, speed and block target, then opens dialog 32
		// plus the type.
		levelsToBonus = 5;
		switch (bonusStageType) {
		case 0:
			colorCount = 5;
			pieceTypes = 6;
			levelSpeed = 6;
			levelBlocks = 50;
			markerSetIndex = 0;
			blockCount = 0;
			fallingStart = 0;
			break;

		case 1: {
			// Lay blocks in advance on the two bottom rows
			int count = 0;
			// Type 1 pre-fills row boardRows-2 at odd columns 3 to 17 and randomly fills row
			// boardRows-3 at even columns 2 to 16; all of these count as placed blocks, and
			// levelBlocks equals their count.
			for (int slot = 0; slot < 8; slot++) {
				blockX[count] = (slot + 1) * 2 + 1;
				blockY[count] = GameConfig.boardRows - 2;
				blockColor[count] = 13;
				board[blockX[count]][blockY[count]][0] = 13;
				board[blockX[count] + 1][blockY[count]][0] = 13;
				count++;
			}
			for (int slot = 0; slot < 8; slot++) {
				if (randomInt(7) > 2) {
					blockX[count] = (slot + 1) * 2;
					blockY[count] = GameConfig.boardRows - 3;
					blockColor[count] = 13;
					board[blockX[count]][blockY[count]][0] = 13;
					board[blockX[count] + 1][blockY[count]][0] = 13;
					count++;
				}
			}
			fallingStart = count;
			blockCount = count;
			colorCount = 5;
			pieceTypes = 6;
			levelSpeed = 6;
			levelBlocks = count;
			markerSetIndex = 0;
			break;
		}

		case 2:
			// The coin target is randomInt(5) plus one.
			bonusStageColor = randomInt(5) + 1;
			colorCount = 5;
			pieceTypes = 6;
			levelSpeed = 6;
			levelBlocks = 20;
			markerSetIndex = 0;
			blockCount = 0;
			fallingStart = 0;
			break;

		default:
			break;
		}
		screenState = 14;
		dialogReturnState = 7;
		dialogOverlay.enterScreen(32 + bonusStageType);
		isConfirming = true;
		specialHintUnseen = false;
	}

	private void checkIdleExit() {
		// Only keys pressed after frame 40 count, so a key press already held on entering this
		// state does not skip it at once.
		if (hasPendingKey && frameCounter > 40) {
			GameSounds.stopWhenInactive();
			screenState = 3;
		}
	}

    /*
     * A set of per-frame steps for a game canvas, all sharing the static fields declared at the bottom
     * of the class. The intro, splash, menu, high-score, game-over and fade steps move things along by
     * rewriting screenState. The play steps rewrite gameState instead. The steps cover a turn-based grid
     * mode (two cursor input handlers plus applyMove and scanDirection), a column fill animation,
     * camera scrolling, and a falling-pair board driven by advanceTimer, processDrops and applyEffect.
     * Many steps test exact frameCounter values and reset it to zero. None of this code ever
     * increments frameCounter, so each step assumes it rises by one between calls.
     */
    public static int demoIndex;
    public static int demoMode;
    public static boolean demoRunning;
    public static int oldFrameCount;
    public static boolean waitingForKey;

    private void awardBonus() {
        // Acts only once a key is pending and more than 40 frames have passed, then hands over by
        // setting screenState 3 with the sound stopped.
        if (hasPendingKey && frameCounter > 40) {
            // either an extra credit or bonus points, depending on the options and the credits already held
            if ((!HudPanel.unlocked[2] && !HudPanel.unlocked[4] && credits < 4)
                    | (!(HudPanel.unlocked[2] && HudPanel.unlocked[4]) && credits < 2)) {
                // With unlocked 2 and 4 both off, credits 3 gives a fourth credit but credits 4
                // gives 100000 points. With only unlocked 2 on, credits 1 gives a credit and credits 2
                // gives points. With both on, neither term can be true, so it is always points.
                credits++;
            } else {
                avalancheScore += 100000;
            }
            GameSounds.stopWhenInactive();
            screenState = 3;
        }
    }

    private void waitSplash() {
        // Set on every call and cleared only on the call that ends the splash.
        waitingForKey = true;
        // The splash ends either on timeout or on a key press; both branches reset the same state
        // and move to screenState 7.
        if (frameCounter >= GameConfig.splashFrames) {
            frameCounter = 0;
            hasPendingKey = false;
            screenState = 7;
            waitingForKey = false;
        }
        if (hasPendingKey) {
            frameCounter = 0;
            hasPendingKey = false;
            screenState = 7;
            waitingForKey = false;
        }
        // Queued on every call for these stage codes, including the call that ends the splash.
        if (avalancheLevel == 11 || avalancheLevel == 21 || avalancheLevel == 31 || avalancheLevel == 41) {
            GameSounds.queueSound(21);
        }
    }

    private void handleMenuSelection() {
        // Selections 13 and 14 only switch the menu screen and leave screenState alone. Unlisted
        // selections do nothing.
        switch (dialogOverlay.update()) {
            case 10:
                // Resumes whatever state was saved in pauseReturnState.
                screenState = pauseReturnState;
                return;
            case 12:
                screenState = 1;
                dialogOverlay.enterScreen(0);
                persistState(false);
                return;
            case 13:
                dialogOverlay.enterScreen(21);
                return;
            case 14:
                dialogOverlay.enterScreen(1);
                return;
            case 999:
                screenState = 16;
                break;
            default:
                break;
        }
    }

    /**
     * The incoming rank is overwritten. Before frame 40 the method only queues sound 17 and
     * returns the argument unchanged.
     */
    private int checkHighScore(int rank) {
        if (frameCounter >= 40) {
            if (!endlessMode) {
                // skip the table entries below the score
                for (rank = 0; rank < 5 && highScores[rank] < avalancheScore; rank++) {
                }
                highScoreCount = rank;
                // Rank 0 means no entry was beaten, so play ends straight back to menu screen 0
                // without a name entry.
                if (rank > 0) {
                    screenState = 13;
                } else {
                    GameSounds.stopWhenInactive();
                    dialogOverlay.enterScreen(0);
                    persistState(false);
                    screenState = 1;
                }
            } else {
                // The second table occupies indices 5 to 9, so the same test is offset by 5.
                for (rank = 5; rank < 10 && highScores[rank] < avalancheScore; rank++) {
                }
                highScoreCount = rank;
                if (rank > 5) {
                    screenState = 13;
                } else {
                    GameSounds.stopWhenInactive();
                    dialogOverlay.enterScreen(0);
                    persistState(false);
                    screenState = 1;
                }
            }
        } else {
            GameSounds.queueSound(17);
        }
        return rank;
    }

    private void updateIntro() {
        // Each action fires on one exact frame value (0, 1, 3, 110), so frameCounter must step by
        // one per call or an action is skipped.
        if (frameCounter == 0) {
            GameConfig.init();

            loadResources();
            System.gc();
        }

        // In demo mode the intro leaves at frame 1, before the title image is loaded.
        if (frameCounter == 1 && firstRun) {
            dialogOverlay.enterScreen(11);
            screenState = 15;
        }

        if (frameCounter == 3) {
            // A failed load is swallowed and the intro continues with the sound.
            try {
                titleImage = Image.createImage("/title.png");
            } catch (Exception e) {
            }
            GameSounds.queueSound(22);
        }

        if (frameCounter == 110) {
            titleImage = null;
        }

        // Runs on every call from frame 110 on, but it also switches screenState, so normally once.
        if (frameCounter >= 110) {
            gameOverImage = null;
            System.gc();
            try {
                gameOverImage = Image.createImage("/gameover.png");
            } catch (Exception e) {
            }
            dialogOverlay.enterScreen(0);
            screenState = 1;
        }
    }

    private int fillGridStep() {
        // Fill phase: spawnEnemies seeds fillColumn 0 and fillRow gridHeight. Each call fills
        // one cell, sweeping columns from gridWidth-1 down to 0 and then moving up one row.
        // Example with gridWidth 4: the first call sets fillRow to gridHeight-1 and fills column
        // 3, and the next three calls fill columns 2, 1 and 0 of that row. Filling stops once
        // fillRow reaches -1.
        if (fillRow >= 0) {
            if (fillColumn == 0) {
                fillRow--;
                fillColumn = GameConfig.gridWidth;
            }
            fillColumn--;

            // Rechecked because the decrement above can take fillRow to -1.
            if (fillRow >= 0) {
                chickenScore += 10;
                cellCounts[fillRow][fillColumn] = 1;
            }
        }

        int sound = 0;

        int row;
        // Every nonzero cell counts up one per call, from 1 to 7. A cell found at 7 is flagged 7
        // and skipped from then on.
        for (row = GameConfig.gridHeight; --row >= 0;) {
            for (int col = GameConfig.gridWidth; --col >= 0;) {
                if (cellFlag[row][col] == 7) {
                    continue;
                }
                int cell = cellCounts[row][col];
                if (cell > 0) {
                    if (cell > 6) {
                        cellFlag[row][col] = 7;
                        continue;
                    }
                    cellCounts[row][col]++;
                    sound++;
                }
            }
        }

        // A cell filled this call always counts, so gameState 0 comes only after filling has
        // stopped and every cell has reached 7.
        if (sound == 0) {
            gameState = 0;
        }

        // The loop only exits at -1, so this always returns -1.
        return row;
    }

    /**
     * The first block restarts the fill sequence read by fillGridStep. The rest of the method
     * randomly picks a cursor target, with hintTimer as a 10-call cooldown between picks.
     */
    private void spawnEnemies() {
        if ((((chickenLevel < 4 && clearedCount >= levelTarget) || (chickenLevel == 4 && verticalLineMade && horizontalLineMade && diagonalLineMade))
                || (chickenLevel == 5 && spawnCount > 100)) && active && !deferredDrop) {
            // Same seed values fillGridStep expects: column counter 0 and row counter one past the
            // last row.
            fillColumn = 0;
            fillRow = GameConfig.gridHeight;
            gameState = 4;
            GameSounds.queueSound(4);
        }

        if (hintTimer == 0) {
            // A one-in-fifty roll per call while the cooldown is idle.
            if (randomInt(50) == 0) {
                hintMode = randomInt(4);

                // A nonzero mode with filledCells 0, or while cells collapse (their flag is not 5),
                // picks nothing and leaves hintTimer at 0, so the roll is tried again next call.
                if (filledCells > 0 && !collapsing) {
                    if (hintMode != 0) {
                        do {
                            hintCol = randomInt(GameConfig.gridWidth);
                            // Rows are drawn from the first filledCells / gridWidth + 1 rows; with
                            // filledCells 10 and gridWidth 4 that is randomInt(3). The loop only
                            // ends once it samples a cell with nonzero content and flag 5.
                            hintRow = randomInt((filledCells / GameConfig.gridWidth) + 1);

                            if (hintRow == GameConfig.gridHeight) {
                                hintRow--;
                            }

                        } while ((cellContent[hintRow][hintCol] == 0)
                                || (cellFlag[hintRow][hintCol] != 5));

                        hintTimer = 10;
                        return;
                    }
                }
                if (liveEntityCount > 0 && hintMode == 0) {
                    hintEntity = randomInt(liveEntityCount);

                    // Clamp in case randomInt returns its bound, keeping hintEntity below liveEntityCount.
                    if (hintEntity == liveEntityCount) {
                        hintEntity--;
                    }
                    hintTimer = 10;
                    return;
                } 
            }
        } else {
            hintTimer--;
        }
    }

    private int updateScroll() {
        // Column under the player; for example playerX 70, gridOriginX 10 and cellWidth 20 give
        // column 3.
        gridX = (playerX - GameConfig.gridOriginX) / GameConfig.cellWidth; 
        int i = 0;
        while (i < liveEntityCount) {
            // Entities in state 2 are kept at a fixed offset from the player each frame.
            if (entityState[i] == 2) {
                entityX[i] = playerX + GameConfig.ammoOffset;
            } 
            i = i + 1;
        }

        // chickenLevel must be at least 1 to index spawnIntervals. spawnPending, set by resetPlayer,
        // forces a spawn regardless of the frame and is cleared when used.
        if (((frameCounter % spawnIntervals[chickenLevel - 1]) == 0) || (spawnPending)) {
            if ((!collapsing) && (!deferredDrop)) {
                spawnPending = false;
                spawnEntity();
            } 
        } 

        // Returns the loop end, which is liveEntityCount when liveEntityCount is positive and 0 otherwise.
        return i;
    }

    private void scrollRight() { 
        // The camera always advances by cameraStep, and the player moves with it until clamped at
        // playerMaxX, which ends the transition.
        if (cameraX < GameConfig.cameraLimit) {
            cameraX += GameConfig.cameraStep;
            playerX += GameConfig.cameraStep;

            if (playerX > GameConfig.playerMaxX) {
                playerX = GameConfig.playerMaxX;
                movingRight = false;
                return;
            }
        } else {
            // Backs out any overshoot one unit at a time, moving player and camera together.
            // Example: limit 100, step 8 and camera 96 gives 104 on one call; the next call walks
            // both back 4.
            while (cameraX > GameConfig.cameraLimit) {
                playerX--;
                cameraX--;
            }

            movingRight = false;
        }
    }

    private void scrollLeft() {
        // cameraX grows here as in scrollRight, but the player moves left, so overshoot is undone
        // with playerX++.
        if (cameraX < GameConfig.cameraLimit)  {
            cameraX += GameConfig.cameraStep;
            playerX -= GameConfig.cameraStep;

            if (playerX < GameConfig.gridOriginX) {
                playerX = GameConfig.gridOriginX;
                movingLeft = false;
                return;
            }
        } else  {
            while (cameraX > GameConfig.cameraLimit) {
                playerX++;
                cameraX--;
            }

            movingLeft = false;
        }
    }

    private void resetPlayer() {
        // Screen 48 + chickenLevel - 1 is the per-level screen, so level 2 shows screen 49. It is
        // shown only when saveBytes[3] is 0.
        resetBoard();
        if (saveBytes[3] == 0) {
            dialogOverlay.enterScreen(48 + chickenLevel - 1);
            screenState = 14;
            statusFaceTimer = 25;
            dialogReturnState = 11;
            isConfirming = true;
        }
        gameState = 2;
        // Makes the next updateScroll spawn an entity immediately.
        spawnPending = true;
    }

    private void startChickenGame() {
        // Acts only when chickenIntroPending is set, and clears it, so it runs once per game. Both branches
        // zero the same counters; only the next screenState differs (14 with screen 18, or 11).
        if ((chickenIntroPending) && (saveBytes[3] == 0)) {
            dialogOverlay.enterScreen(18);
            screenState = 14;
            dialogReturnState = 11;
            isConfirming = true;
            floatOffset = 0;
            levelStartScore = 0;
            chickenScore = 0;
            gameState = 0;
            chickenIntroPending = false;
            return;
        } 
        if ((chickenIntroPending)) {
            screenState = 11;
            floatOffset = 0;
            levelStartScore = 0;
            chickenScore = 0;
            gameState = 0;
            chickenIntroPending = false;
        } 
    }

    private void updateBounce() {
        // This method only ever sets bounceDelay to 16 and never lowers it, so progress depends on
        // it counting down between calls.
        if (bounceDelay > 0) {
            return;
        } 

        // Two-step sequence. A pending bounce first tries a move: from the cursor when plusMoved or
        // flipped is set, otherwise to bestToX/bestToY. If applyMove returns nonzero, the matching
        // 6 or -6 call follows at once and the bounce stays pending. Otherwise the thread sleeps
        // 100 ms and bounceUp stays true, so the next eligible call makes that ±6 call.
        if (bouncePending) {
            bouncePending = false;
            bounceUp = true; 

            // The sign passed with 6 follows the same plusMoved or flipped choice in both steps.
            if (plusMoved || flipped) {
                if (applyMove(cursorCol, cursorRow, -1) != 0) {
                    bounceUp = false;
                    applyMove(0, 0, 6);
                    bouncePending = true;
                    gameState = 3;
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }

            } else if (applyMove(bestToX, bestToY, 0) != 0) {
                bounceUp = false;
                applyMove(0, 0, -6);
                bouncePending = true;
                gameState = 3;
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
            
            bounceDelay = 16;
        } else if (bounceUp) {
            bounceUp = false;

            if ((plusMoved) || (flipped)) {
                applyMove(0, 0, 6);
                bouncePending = true;
            } else {
                applyMove(0, 0, -6);
                bouncePending = true;
            }
            
            bounceDelay = 16;
            gameState = 3;
        } 
    }

    private void showGameOver() {
        // The sound is picked only on the first frame, by flipped.
        if (animFrame == 0) {
            if (flipped) {
                GameSounds.queueSound(16);
            } else {
                GameSounds.queueSound(17);
            } 
        }
        repaint();
        // animFrame counts 0 to 40 across 41 calls; the 42nd call sees 41, resets it and returns
        // to menu screen 0.
        if (animFrame > 40) {
            animFrame = 0;
            screenState = 1;
            dialogOverlay.enterScreen(0);
            return;
        }
        animFrame++;
    }

    private void fadeOut()  {
        if (animFrame > 40)   {
            animFrame = 0;
            dialogOverlay.enterScreen(0);
            screenState = 1;
            return;
        }

        animFrame++;
    }

    private void judgeTurn() {
        // Result 0 queries applyMove mode 5 for flags. Results 1 to 3 map to gameState 4, 5 or 6
        // and clear both flags. Any other result leaves everything unchanged.
        switch (applyMove(0, 0, 4)) {
            case 0: {
                    // Flags are only set here, never cleared in this branch, so earlier values
                    // carry over until a result of 1 to 3 or loadLevel clears them.
                    switch (applyMove(0, 0, 5)) {
                        case 1: {
                                plusStuck = true;
                                waitingInput = true;
                                break;
                            }
                        case 2: {
                                minusStuck = true;
                                break;
                            }
                    }
                    // The cursor returns to the stored position of the side to move:
                    // minusCursorCol/minusCursorRow come from processGridInputA, and
                    // plusCursorCol/plusCursorRow from processGridInputB.
                    if (plusMoved) {
                        if (minusStuck) {
                            gameState = 1;
                        } else {
                            gameState = 2;
                        } 
                        cursorCol = minusCursorCol;
                        cursorRow = minusCursorRow;
                    } else {
                        if (plusStuck) {
                            gameState = 2;
                        } else {
                            gameState = 1;
                        } 
                        cursorCol = plusCursorCol;
                        cursorRow = plusCursorRow;
                    } 
                    return;
                }
            case 1: {
                    gameState = 4;
                    GameSounds.queueSound(14);
                    plusStuck = false;
                    minusStuck = false;
                    return;
                }
            case 2: {
                    gameState = 5;
                    plusStuck = false;
                    minusStuck = false;
                    return;
                }
            case 3: {
                    gameState = 6;
                    plusStuck = false;
                    minusStuck = false;
                    return;
                }
        }
    }

    private void processGridInputA() {
        // Consumes at most one pending key per call. Codes 48 to 57 are the MIDP KEY_NUM digit
        // codes: 4, 6, 2 and 8 move orthogonally, 1, 3, 7 and 9 diagonally, and 5 selects. Each of
        // the orthogonal digits and 5 shares its branch with a negative code.
        if (hasPendingKey) {
            switch (keyCode) {
                case -3:
                case 52: {
                        scanDirection(cursorCol, cursorRow, -1, 0);
                        break;
                    }
                case -4:
                case 54: {
                        scanDirection(cursorCol, cursorRow, 1, 0);
                        break;
                    }
                case -1:
                case 50: {
                        scanDirection(cursorCol, cursorRow, 0, -1);
                        break;
                    }
                case -2:
                case 56: {
                        scanDirection(cursorCol, cursorRow, 0, 1);
                        break;
                    }
                case 53:
                case -5: {
                        // grid is indexed [row][col]. This side acts on cell values -3, -2, 1 and
                        // -1, the negatives of those processGridInputB handles.
                        switch (grid[cursorRow][cursorCol]) {
                            case -3:
                                applyMove(cursorCol, cursorRow, 2);
                                // A -3 cell becomes -2 when applyMove mode 3 returns 0 after the
                                // mode 2 call.
                                if (applyMove(cursorCol, cursorRow, 3) == 0) {
                                    grid[cursorRow][cursorCol] = -2;
                                }
                                break;
                            case -2:
                                applyMove(cursorCol, cursorRow, 2);
                                break;
                            case 1:
                                // The chosen cell is marked -5 and its position saved for
                                // judgeTurn to restore; gameState 7 follows.
                                grid[cursorRow][cursorCol] = -5;
                                applyMove(cursorCol, cursorRow, -5);
                                minusCursorCol = cursorCol;
                                minusCursorRow = cursorRow;
                                gameState = 7;
                                break;
                            case -1:
                                grid[cursorRow][cursorCol] = -5;
                                applyMove(cursorCol, cursorRow, -5);
                                minusCursorCol = cursorCol;
                                minusCursorRow = cursorRow;
                                gameState = 7;
                                break;
                        }
                        break;
                    }
                case 49:
                    scanDirection(cursorCol, cursorRow, -1, -1);
                    break;
                case 51:
                    scanDirection(cursorCol, cursorRow, 1, -1);
                    break;
                case 57:
                    scanDirection(cursorCol, cursorRow, 1, 1);
                    break;
                case 55:
                    scanDirection(cursorCol, cursorRow, -1, 1);
                    break;
            } 
            // Called after every key, including codes matched by no case.
            applyMove(cursorCol, cursorRow, -3);
            hasPendingKey = false;
        } 
    }

    private void processGridInputB() {
        // Mirrors processGridInputA for the other side: cell values 3 and 2 instead of -3 and -2,
        // selected cells marked 5, the position saved in plusCursorCol/plusCursorRow, and sound 4 queued
        // on selection.
        if (hasPendingKey) {
            switch (keyCode) {
                case -3:
                case 52: {
                        scanDirection(cursorCol, cursorRow, -1, 0);
                        break;
                    }

                case -4:
                case 54: {
                        scanDirection(cursorCol, cursorRow, 1, 0);
                        break;
                    }
                case -1:
                case 50: {
                        scanDirection(cursorCol, cursorRow, 0, -1);
                        break;
                    }
                case -2:
                case 56: {
                        scanDirection(cursorCol, cursorRow, 0, 1);
                        break;
                    }

                case 53:
                case -5:
                    switch (grid[cursorRow][cursorCol]) {
                        case 3:
                            applyMove(cursorCol, cursorRow, 2);
                            if (applyMove(cursorCol, cursorRow, 3) == 0) {
                                grid[cursorRow][cursorCol] = 2;
                            }
                            break;
                        case 2:
                            applyMove(cursorCol, cursorRow, 2);
                            break;
                        case 1:
                            GameSounds.queueSound(4);
                            grid[cursorRow][cursorCol] = 5;
                            applyMove(cursorCol, cursorRow, -5);
                            plusCursorCol = cursorCol;
                            plusCursorRow = cursorRow;
                            gameState = 7;
                            break;
                        case -1:
                            GameSounds.queueSound(4);
                            grid[cursorRow][cursorCol] = 5;
                            applyMove(cursorCol, cursorRow, -5);
                            plusCursorCol = cursorCol;
                            plusCursorRow = cursorRow;
                            gameState = 7;
                            break;
                    } 
                    break;

                case 49:
                    scanDirection(cursorCol, cursorRow, -1, -1);
                    break;
                case 51:
                    scanDirection(cursorCol, cursorRow, 1, -1);
                    break;
                case 57:
                    scanDirection(cursorCol, cursorRow, 1, 1);
                    break;
                case 55:
                    scanDirection(cursorCol, cursorRow, -1, 1);
                    break;
            } 
            applyMove(cursorCol, cursorRow, -3);
            hasPendingKey = false;
        } 
    }

    /**
     * The argument is ignored. The return is levelRows after a full load, or the row reached when
     * an exception stops it.
     */
    private int loadLevel(int row) {
        animFrame = 0;
        barPainter.x = GameConfig.barStartX;
        barPainter.y = GameConfig.barStartY;
        dropTimer = 0;

        try {
            // A name without a leading slash resolves relative to this class's package. The file
            // holds consecutive levels of levelRows * levelCols bytes, and one of the first nine
            // is picked at random by skipping whole levels.
            InputStream in = this.getClass().getResourceAsStream("infection.bin");
            in.skip(randomInt(9) * GameConfig.levelRows * GameConfig.levelCols);
            for (row = 0; row < GameConfig.levelRows; row++) {
                for (int col = 0; col < GameConfig.levelCols; col++) {
                    // read returns 0 to 255, so a stored 253 becomes -3 after the adjustment
                    // below.
                    grid[row][col] = in.read();
                    // stored as signed bytes
                    if (grid[row][col] > 127) {
                        grid[row][col] = grid[row][col] - 256;
                    }
                    // Cells 3 and -3 give the two sides' start positions. If either value occurs
                    // more than once, the last in row-major order wins.
                    if (grid[row][col] == 3) {
                        plusCursorCol = col;
                        plusCursorRow = row;
                    }
                    if (grid[row][col] == -3) {
                        minusCursorCol = col;
                        minusCursorRow = row;
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // Any exception is swallowed, leaving the grid partly loaded, yet the flags below are
        // reset in either case.
        plusMoved = false;
        if ((showdownIntroPending) && (saveBytes[3] == 0)) {
            dialogOverlay.enterScreen(19);
            screenState = 14;
            dialogReturnState = 10;
            isConfirming = true;
            showdownIntroPending = false;
            waitingInput = false;
        }
        gameState = 3;
        plusStuck = false;
        minusStuck = false;
        return row;
    }

    private void restartLevel() {
        // Waits nine frames, then clears the press state and explosionFrame and moves to gameState 4.
        if (frameCounter >= 9) {
            frameCounter = 0;
            foxVisible = false;
            explosionFrame = 0;
            gameState = 4;
        }
    }

    private void showLevelEnd() {
        if (frameCounter >= 9) {
            gameState = 11;
        }
        // Queued on every call, before and after the state changes.
        GameSounds.queueSound(6);
    }

    /**
     * bonusCount climbs toward cycleLength. At 0 the next colours are pre-picked into dropTable
     * and nextDropRow; at the top they are moved onto the board. Example with cycleLength 64 and
     * dropInterval 8: 0 goes to 8, then climbs 4 per call, reaching 64 after 14 more calls.
     */
    private void updateWave() {
        if (bonusCount == 0) {
            if (blockCount > 0) {
                int i = 0;
                do {
                    int color = randomInt(colorCount) + 1;
                    // Only pairs whose left cell is 6 or below are updated, in this branch and in
                    // the two loops below.
                    if (board[blockX[i]][blockY[i]][0] <= 6) {
                        // Both halves of a pair, at blockX and blockX + 1, get the same colour.
                        dropTable[blockX[i]][blockY[i]] = color;
                        dropTable[blockX[i] + 1][blockY[i]] = color;
                        nextDropRow[i] = color;
                    } 
                    i++;
                } while (i < blockCount);
            } 
            bonusCount += dropInterval;
            return;
        }
        if (bonusCount >= GameConfig.cycleLength) {
            dropInterval--;
            bonusCount = 0;
            // dropInterval drops by one per cycle from 8. When it reaches 1 the pending colours
            // are committed without new ones being drawn, the interval resets to 8, and gameState
            // 4 follows.
            if (dropInterval <= 1) {
                dropInterval = 8;
                int i = 0;
                while (i < blockCount) {
                    if (board[blockX[i]][blockY[i]][0] <= 6) {
                        blockColor[i] = nextDropRow[i];
                        board[blockX[i]][blockY[i]][0] = dropTable[blockX[i]][blockY[i]];
                        board[blockX[i] + 1][blockY[i]][0] = dropTable[blockX[i] + 1][blockY[i]];
                    }
                    i++;
                }
                frameCounter = 0;
                foxVisible = false;
                explosionFrame = 0;
                gameState = 4;
                return;
            }
            // Intermediate cycle: each pair takes its pending colour and a new one is drawn for
            // the next cycle.
            int i = 0;
            while (i < blockCount) {
                if (board[blockX[i]][blockY[i]][0] <= 6) {
                    int color = randomInt(colorCount) + 1;
                    blockColor[i] = nextDropRow[i];
                    nextDropRow[i] = color;
                    board[blockX[i]][blockY[i]][0] = dropTable[blockX[i]][blockY[i]];
                    dropTable[blockX[i]][blockY[i]] = color;
                    board[blockX[i] + 1][blockY[i]][0] = dropTable[blockX[i] + 1][blockY[i]];
                    dropTable[blockX[i] + 1][blockY[i]] = color;
                }
                i++;
            }
            return;
        }
        // Climbs at half the interval, clamped so bonusCount lands exactly on cycleLength. The
        // interval reset at 1 means the smallest step used is 1.
        bonusCount += (dropInterval >> 1);
        if (bonusCount > GameConfig.cycleLength) {
            bonusCount = GameConfig.cycleLength;
        }
    }

    private int tickSpawn(int i) {
        // Runs on every fourth frame (0, 4, 8 and so on).
        if ((frameCounter & 3) == 0) {
            int cell;
            // Cells holding 1 to 13 under the pair's row are cleared to -1; other values are left.
            if ((((cell = (board[pieceCol][pieceRow][0])) > 0) &&
                    (cell < 14))) {
                board[pieceCol][pieceRow][0] = -1;
            }
            if ((((cell = (board[pieceCol + 1][pieceRow][0])) > 0) &&
                    (cell < 14))) {
                board[pieceCol + 1][pieceRow][0] = -1;
            }
            // Compares the value before the increment. Once pieceRow was at rowLimit - 2 or more,
            // the sweep ends with gameState 4.
            if ((pieceRow++) >= GameConfig.rowLimit - 2) {
                frameCounter = 0;
                explosionFrame = 0;
                gameState = 4;
            }
            i = blockCount;
            // Any pair with a negative half is marked dead with colour -1. After the loop i is -1,
            // which is what gets returned when this block runs.
            while (--i >= 0) {
                if (((board[blockX[i]][blockY[i]][0]) < 0) || ((board[blockX[i] + 1][blockY[i]][0]) < 0)) {
                    blockColor[i] = -1;
                }
            }
        }
        return i;
    }

    private boolean advanceTimer(boolean done) {
        // Fixed-point step: fallFraction carries 1/256 units into fallOffset. Example: fallSpeedFraction
        // 200 on a fraction of 100 gives 300, so the counter gains 1 and the fraction drops to 44.
        // Only one carry is taken per call. Nothing changes once done is true.
        if (!done) {
            if (itemType > 3) {
                fallOffset += ((fallSpeed + fallSpeed) >> 1);
                fallFraction += ((fallSpeedFraction + fallSpeedFraction) >> 1);
            } else {
                fallOffset += fallSpeed;
                fallFraction += fallSpeedFraction;
            }
            if (fallFraction >= 256) {
                fallOffset++;
                fallFraction -= 256;
            }
            // Reaching cycleLength sets done and wraps the counter, keeping the remainder.
            if (fallOffset >= GameConfig.cycleLength) {
                done = true;
                fallOffset -= GameConfig.cycleLength;
            }
        }
        return done;
    }

    private int processDrops(int result, boolean drop, int steps) {
        // Moves the pair at pieceCol/pieceCol+1 down by up to steps rows, stopping early when it
        // lands.
        if (drop) {
            while (--steps >= 0) {
                // In itemType 5 every step leaves a new random pair just above the moving one and
                // appends it to the block arrays.
                if (itemType == 5) {
                    int color = randomInt(colorCount) + 1;
                    board[pieceCol][pieceRow - 1][0] = color;
                    board[pieceCol + 1][pieceRow - 1][0] = color;
                    blockX[blockCount] = pieceCol;
                    blockY[blockCount] = pieceRow - 1;
                    blockColor[blockCount++] = color;
                }
                int left = board[pieceCol][pieceRow + 1][0];
                int right = board[pieceCol + 1][pieceRow + 1][0];
                // Both cells below empty or cleared (0 or less), so the pair falls a row. Unless
                // fastDrop is set, pulseFrame cycles 0 to colorCount-1, which applyEffect itemType 0 maps
                // to a colour.
                if (left <= 0 && right <= 0) {
                    pieceRow++;
                    if (!fastDrop) {
                        pulseFrame++;
                        pulseFrame %= colorCount;
                    }
                    continue;
                }
                // Landed on something other than type 14: the item effect runs. gameState 16
                // (itemType 4) survives a pressed button, and 13 (itemType 1) survives an unpressed one.
                if (left != 14 && right != 14) {
                    result = applyEffect(result, left, right);
                    frameCounter = 0;
                    if (foxVisible) {
                        if (gameState == 16) {
                            return result;
                        }
                        gameState = 10;
                        return result;
                    }
                    if (gameState != 13) {
                        explosionFrame = 0;
                        gameState = 4;
                    }
                    return result;
                }
                // slide sideways off cells of type 14
                int tmpX = 1;
                // Slides right by default, or left when the right cell is 14. Example: left 14 and
                // right 0 moves one column right, and the old right cell becomes the new left. The
                // step still counts after the slide.
                if (right == 14) {
                    tmpX = -1;
                }
                for (; (left == 14) || (right == 14);
                        left = board[pieceCol][pieceRow + 1][0], right = board[pieceCol + 1][pieceRow + 1][0]) {
                    pieceCol += tmpX;
                }
            }
        }
        return result;
    }

    private int applyEffect(int result, int left, int right) {
        // Phase picks the landing effect. Cases 0, 2 and 3 return -1 from their loops; the others
        // return result unchanged, as does an unknown itemType.
        switch (itemType) {
            case 0: {
                result = blockCount;
                while (--result >= 0) {
                    // Clears every block whose colour is pulseFrame + 1.
                    if (blockColor[result] == (pulseFrame) + 1) {
                        blockColor[result] = -1;
                    }
                }
                return result;
            }
            case 1: {
                pieceRow++;
                frameCounter = 0;
                // processDrops keeps gameState 13 unless the button is pressed.
                gameState = 13;
                return result;
            }
            case 2: {
                // No effect when both cells below are above 12.
                if (left > 12 && right > 12) {
                    return result;
                }
                int centerCol = pieceCol;
                int centerRow = pieceRow + 1;
                // On cells where column plus row is even, the centre shifts one column left.
                if (((centerCol + centerRow) & 1) == 0) {
                    centerCol--;
                }
                int dy = -1;
                do {
                    int r;
                    if ((r = centerRow + dy) >= 0 && r < GameConfig.rowLimit) {
                        int d = dy;
                        if (dy < 0) {
                            d = -d;
                        }
                        // Half-width is |dy| + 3, and dx runs from -d to d - 1. Example: pieceCol 5
                        // and pieceRow 4 give centre (4, 5). Row 5 covers columns 1 to 6, and rows
                        // 4 and 6 cover columns 0 to 7, clipped to the board.
                        d += 3;
                        int dx = -d;
                        do {
                            int c;
                            if ((c = centerCol + dx) >= 0 && c < GameConfig.blockCols
                                    && board[c][r][0] > 0 && board[c][r][0] <= 12) {
                                board[c][r][0] = -1;
                            }
                        } while (++dx < d);
                    }
                } while (++dy <= 1);
                // Blocks standing on a cleared cell lose their colour.
                result = blockCount;
                while (--result >= 0) {
                    if ((board[blockX[result]][blockY[result]][0]) < 0) {
                        blockColor[result] = -1;
                    }
                }
                return result;
            }
            case 3: {
                if (left > 12 && right > 12) {
                    return result;
                }

                // Same area and clipping as itemType 2, but the cells are set to 7 instead of
                // cleared.
                GameSounds.queueSound(0);
                int centerCol = pieceCol;
                int centerRow = pieceRow + 1;
                if (((centerCol + centerRow) & 1) == 0) {
                    centerCol--;
                }
                int dy = -1;
                do {
                    int r;
                    if ((r = centerRow + dy) >= 0 && r < GameConfig.rowLimit) {
                        int d = dy;
                        if (dy < 0) {
                            d = -d;
                        }
                        d += 3;
                        int dx = -d;
                        do {
                            int c;
                            if ((c = centerCol + dx) >= 0 && c < GameConfig.blockCols
                                    && board[c][r][0] > 0 && board[c][r][0] <= 12) {
                                board[c][r][0] = 7;
                            }
                        } while (++dx < d);
                    }
                } while (++dy <= 1);
                // Blocks on a cell that is now 7 are coloured 7.
                result = blockCount;
                while (--result >= 0) {
                    if ((board[blockX[result]][blockY[result]][0]) == 7) {
                        blockColor[result] = 7;
                    }
                }
                return result;
            }
            case 4: {
                if (left > 12 && right > 12) {
                    return result;
                }
                // processDrops keeps gameState 16 when the button is pressed.
                frameCounter = 0;
                gameState = 16;
                return result;
            }
        } 
        return result;
    }

    /*
     * Runs a two-sided board game on a shared static grid, in which 3 and -3 are the pieces of the two
     * sides and 0 is an empty cell, and also provides a few drawing helpers. applyMove handles every
     * board change: each moveType makes one pass over all cells. A pass can mark reachable cells,
     * settle a selected source piece, convert neighbouring opposing pieces, or count pieces and free
     * moves to decide a result. findBestMove writes one side's move into bestFromX, bestFromY, bestToX
     * and bestToY, scanDirection moves cursorCol and cursorRow, and drawNumber draws integers from a
     * strip of digit frames. All state is static, so these methods read and write the same grid,
     * cursor and counters.
     */
	/**
	 * quickSort increments this on entry and decrements it on exit. It therefore equals the
	 * current recursion depth during a sort and returns to its starting value afterwards.
	 */
	public static int nextTick;
	// Sorts the block arrays by blockY, keeping the entries of all four arrays together
	private void quickSort(int startIndex, int endIndex) {
		nextTick++;
		int index = startIndex;
		int high = endIndex;
		// The + operator binds tighter than >>, so the pivot is the middle element. For example,
		// bounds 0 and 9 give index 4.
		int temp = blockY[index + high >> 1];
		// This is a Hoare-style partition: values left of index end up no greater than the pivot,
		// and values right of high end up no smaller.
		while (index <= high) {
			while (index < endIndex && blockY[index] < temp) index++;
			while (high > startIndex && blockY[high] > temp) high--;
			if (index <= high) {
				int swapTemp = blockX[index];
				blockX[index] = blockX[high];
				blockX[high] = swapTemp;
				int swapValue = blockY[index];
				blockY[index] = blockY[high];
				blockY[high] = swapValue;
				swapValue = blockColor[index];
				blockColor[index] = blockColor[high];
				blockColor[high] = swapValue;
				swapTemp = blockMove[index];
				blockMove[index] = blockMove[high];
				blockMove[high] = swapTemp;
				index++;
				high--;
			}
		}
		// Each side is recursed into only if it holds at least two elements, which ends the
		// recursion.
		if (startIndex < high) {
			quickSort(startIndex, high);
		}
		if (index < endIndex) {
			quickSort(index, endIndex);
		}
		nextTick--;
	}
	public final void drawNumber(int number, int drawX, int drawY) {
		// Negative numbers are drawn as 0. The do-while loop below counts 0 as one digit.
		if (number < 0) number = 0;
		int count = 0;
		int temp = number;
		do {
			temp /= 10;
			count++;
		} while (temp > 0);
		int position = 1;
		// Starts half the digit width past drawX so the digits are centred, then fills them in
		// from right to left. For 1234 with width w, the digits 4, 3 and 2 land at drawX+w, drawX
		// and drawX-w.
		int posX = drawX + (GameConfig.digitWidth * count >> 1);
		do {
			posX -= GameConfig.digitWidth;
			int digit = number % 10;
			// separator glyph (frame 10) between groups of three digits
			if (position > 1 && position % 3 == 1) {
				// The separator sits one pixel lower, with a one-pixel gap on each side.
				// Continuing 1234, the separator goes at drawX-2w+1 and the digit 1 at drawX-3w+2.
				posX++;
				graphics.setClip(posX, drawY + 1, GameConfig.digitWidth, GameConfig.digitHeight);
				graphics.drawImage(digitImage, posX - GameConfig.digitWidth * 10, drawY + 1, 0);
				posX++;
				posX -= GameConfig.digitWidth;
			}
			graphics.setClip(posX, drawY, GameConfig.digitWidth, GameConfig.digitHeight);
			// The clip shows one frame, and shifting the image left by digit frames brings that
			// digit's glyph under the clip.
			graphics.drawImage(digitImage, posX - digit * GameConfig.digitWidth, drawY, 0);
			number /= 10;
			position++;
		} while (number > 0);
	}
	// Applies the board action selected by moveType around (originX, originY).
	// Returns -1 by default and 0 when a piece changed side or empty cells remain; for moveType 4 it returns
	// 1 or 2 for the side with more pieces and 3 for a draw, for moveType 5 the side that can still move.
	private int applyMove(int originX, int originY, int moveType) {
		int spaceCount = 0;
		int blockCount = 0;
		boolean existsEmptyCell = false;
		int cx = 1;
		int cy = 1;
		// Every pass that neither converts a piece nor finds an empty cell leaves -1 here.
		int winner = -1;
		for (int col = 0; col < GameConfig.gridColumns; col++) {
			for (int row = 0; row < GameConfig.levelRows; row++) {
				switch (moveType) {
					case -6:
						if (grid[row][col] == -6) grid[row][col] = -3;
						break;
					case -5:
						if (flipped && !plusMoved) {
							// A squared distance below 4 covers the cell itself and its eight
							// neighbours, where the squared distance is 1 or 2.
							if (grid[row][col] == -2) if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) {
								// Settles the selected source: after a one-cell move the piece
								// stays, and after a longer move its cell is emptied.
								grid[row][col] = -3;
							} else grid[row][col] = 0;
						} else if (grid[row][col] == 2) if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) {
							grid[row][col] = 3;
						} else grid[row][col] = 0;
						break;
					case -3:
						if (flipped && !plusMoved) {
							if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4 && grid[row][col] == 3) {
								;
							}
						} else if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4 && grid[row][col] == -3) {
							;
						}
						break;
					case -2:
						if (grid[row][col] == -2) {
							if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) {
								grid[row][col] = -3;
							} else grid[row][col] = 0;
						}
						break;
					case -1:
						if (grid[row][col] == -1 || grid[row][col] == 1) // clear reach markers
							grid[row][col] = 0;
						if (flipped && !plusMoved) {
							if (grid[row][col] == 3) if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) {
								// Marks the converted piece as -6 rather than its final value. A
								// later pass of case -6 or case 6 turns it into -3.
								grid[row][col] = -6;
								piecesConverted = true;
								winner = 0;
							}
							// This assignment repeats on every cell but always stores the same
							// value, placing the mover's piece at the destination.
							grid[originY][originX] = -3;
						} else {
							if (grid[row][col] == -3) if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) {
								grid[row][col] = 6;
								piecesConverted = true;
								winner = 0;
							}
							grid[originY][originX] = 3;
						}
						break;
					case 0:
						if (grid[row][col] == -1 || grid[row][col] == 1) // clear reach markers
							grid[row][col] = 0;
						// Case 0 always acts for the negative side, whatever the flipped and
						// plusMoved settings.
						if (grid[row][col] == 3) if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) {
							grid[row][col] = -6;
							piecesConverted = true;
							winner = 0;
						}
						if (grid[row][col] == -2) {
							if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4)
								grid[row][col] = -3;
							else grid[row][col] = 0;
						}
						grid[originY][originX] = -3;
						break;
					case 1: // mark empty cells within reach
						// The squared-distance bound of 4 marks the neighbours as -1. The bound of
						// 8 then marks the remaining empty cells two steps away as 1, such as
						// offsets (2,0) and (2,1), but not the corner offset (2,2), whose squared
						// distance is 8.
						if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) if (grid[row][col] == 0) {
							grid[row][col] = -1;
							existsEmptyCell = true;
						}
						if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 8) if (grid[row][col] == 0) {
							grid[row][col] = 1;
							existsEmptyCell = true;
						}
						// Marks the origin as the selected piece, so that a later case 0, -2 or -5
						// pass can settle it.
						grid[originY][originX] = -2;
						break;
					case 2:
						if (grid[row][col] == -1 || grid[row][col] == 1) // clear reach markers
							grid[row][col] = 0;
						if (flipped && !plusMoved) {
							if (grid[row][col] == -2) grid[row][col] = -3;
						} else {
							if (grid[row][col] == 2) grid[row][col] = 3;
						}
						break;
					case 3: // mark empty cells within reach
						if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) if (grid[row][col] == 0) {
							grid[row][col] = -1;
							existsEmptyCell = true;
						}
						if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 8) if (grid[row][col] == 0) {
							grid[row][col] = 1;
							existsEmptyCell = true;
						}
						break;
					case 4: // check empty cell, current block count
						if (grid[row][col] == 0) existsEmptyCell = true;
						if (grid[row][col] == -3)
							spaceCount++;
						if (grid[row][col] == 3)
							blockCount++;
						break;
					case 5: // check if a empty cell is reachable
						// For each empty cell, clears cy if some -3 piece can reach it and cx if
						// some 3 piece can. Both flags only ever go from 1 to 0.
						if (grid[row][col] == 0) {
							for (int i = 0; i < GameConfig.gridColumns; i++) {
								for (int j = 0; j < GameConfig.levelRows; j++) {
									if ((i - col) * (i - col) + (j - row) * (j - row) < 8) {
										if (grid[j][i] == -3) cy = 0; // has [canMinus]
										if (grid[j][i] == 3) cx = 0; // has [canPlus]
									}
								}
							}
						}
						// The result comes from the flags after the last cell. It is 2 whenever no
						// -3 piece can reach an empty cell, 1 when only the 3 pieces are stuck,
						// and 0 when both sides can move. A full board gives 2.
						if (cx != 0) winner = 1;
						if (cy != 0) winner = 2;
						if (cx == 0 && cy == 0) {
							winner = 0;
							existsEmptyCell = true;
						}
						break;
					case 6:
						if (flipped && !plusMoved) {
							if (grid[row][col] == -6) {
								grid[row][col] = -3;
								winner = 0;
							}
						} else if (grid[row][col] == 6) {
							grid[row][col] = 3;
							winner = 0;
						}
						break;
				}
			}
		}
		// For example, 10 pieces of -3 and 12 pieces of 3 give 1. Any empty cell left still
		// overrides this with 0 below.
		if (moveType == 4) {
			countMinus = spaceCount;
			countPlus = blockCount;
			if (spaceCount == blockCount) winner = 3;
			if (spaceCount > blockCount) winner = 2;
			if (spaceCount < blockCount) winner = 1;
		}
		// For passes 1, 3, 4 and 5, any empty cell found forces 0 whatever was computed above.
		if (existsEmptyCell) winner = 0;
		return winner;
	}
	// Steps from (currentX, currentY) in the given direction, skipping cells of value -4, and moves the cursor there
	private void scanDirection(int currentX, int currentY, int targetX, int targetY) {
		// targetX and targetY are steps of -1, 0 or 1 per axis. A step of (0,0), or any other
		// value, leaves the cursor unchanged.
		switch (targetX) {
			case -1:
				switch (targetY) {
					case -1:
						currentX--;
						currentY--;
						if (currentX < 0 || currentY < 0) {
							return;
						}
						// Cells holding -4 are jumped over by recursing one more step. If the walk
						// leaves the board, the cursor stays where it was.
						if (grid[currentY][currentX] == -4) {
							scanDirection(currentX, currentY, targetX, targetY);
						} else {
							cursorCol = currentX;
							cursorRow = currentY;
						}
						return;
					case 0:
						currentX--;
						if (currentX < 0) {
							return;
						}
						if (grid[currentY][currentX] == -4) {
							scanDirection(currentX, currentY, targetX, targetY);
						} else {
							// A purely horizontal step changes only cursorCol, and a purely
							// vertical step only cursorRow.
							cursorCol = currentX;
						}
						return;
					case 1:
						currentX--;
						currentY++;
						if (currentX < 0 || currentY >= GameConfig.levelRows) {
							return;
						}
						if (grid[currentY][currentX] == -4) {
							scanDirection(currentX, currentY, targetX, targetY);
						} else {
							cursorCol = currentX;
							cursorRow = currentY;
						}
						return;
					default:
						break;
				}
				return;
			case 0:
				switch (targetY) {
					case -1:
						currentY--;
						if (currentY < 0) {
							return;
						}
						if (grid[currentY][currentX] == -4) {
							scanDirection(currentX, currentY, targetX, targetY);
						} else {
							cursorRow = currentY;
						}
						return;
					case 1:
						currentY++;
						if (currentY >= GameConfig.levelRows) {
							return;
						}
						if (grid[currentY][currentX] == -4) {
							scanDirection(currentX, currentY, targetX, targetY);
						} else {
							cursorRow = currentY;
						}
						return;
					default:
						break;
				}
				return;
			case 1:
				switch (targetY) {
					case -1:
						currentX++;
						currentY--;
						if (currentX >= GameConfig.gridColumns || currentY < 0) {
							return;
						}
						if (grid[currentY][currentX] == -4) {
							scanDirection(currentX, currentY, targetX, targetY);
						} else {
							cursorCol = currentX;
							cursorRow = currentY;
						}
						return;
					case 0:
						currentX++;
						if (currentX >= GameConfig.gridColumns) {
							return;
						}
						if (grid[currentY][currentX] == -4) {
							scanDirection(currentX, currentY, targetX, targetY);
						} else {
							cursorCol = currentX;
						}
						return;
					case 1:
						currentX++;
						currentY++;
						if (currentX >= GameConfig.gridColumns || currentY >= GameConfig.levelRows) {
							return;
						}
						if (grid[currentY][currentX] == -4) {
							scanDirection(currentX, currentY, targetX, targetY);
						} else {
							cursorCol = currentX;
							cursorRow = currentY;
						}
						return;
					default:
						return;
				}
			default:
				break;
		}
	}
	// Chooses a move for the pieces of pieceValue, preferring destinations next to the most opposing pieces
	private void findBestMove(int pieceValue) {
		int bestFitnessScore = 0;
		for (int sourceX = 0; sourceX < GameConfig.gridColumns; sourceX++) {
			for (int sourceY = 0; sourceY < GameConfig.levelRows; sourceY++) {
				if (grid[sourceY][sourceX] == pieceValue) {
					// Reset for each destination, so only a destination with an opposing neighbour
					// counts as a capture.
					boolean canCapture = false;
					for (int destinationX = 0; destinationX < GameConfig.gridColumns; destinationX++) {
						for (int destinationY = 0; destinationY < GameConfig.levelRows; destinationY++) {
							if ((destinationX - sourceX) * (destinationX - sourceX) + (destinationY - sourceY) * (destinationY - sourceY) < 8 && grid[destinationY][destinationX] == 0) {
								int score = 0;
								canCapture = false;
								// A one-cell move earns 1 point, and each opposing piece next to
								// the destination adds 1, up to 9. For example, a one-cell move
								// beside three opponents scores 4.
								if ((destinationX - sourceX) * (destinationX - sourceX) + (destinationY - sourceY) * (destinationY - sourceY) < 4) {
									score++;
								}
								int scanX = 0;
								while (scanX < GameConfig.gridColumns) {
									int scanY = 0;
									while (scanY < GameConfig.levelRows) {
										if ((scanX - destinationX) * (scanX - destinationX) + (scanY - destinationY) * (scanY - destinationY) < 4 && grid[scanY][scanX] == -pieceValue) {
											score++;
											canCapture = true;
										}
										scanY++;
									}
									scanX++;
								}
								// A candidate wins if it scores higher. On a tie it wins when
								// canCapture is set, or otherwise when randomInt(10) returns 1. A
								// score of 8 or more can also replace the best when randomInt(10)
								// returns 1.
								if (score >= 8 && randomInt(10) == 1 || bestFitnessScore < score || bestFitnessScore == score && canCapture
										|| bestFitnessScore == score && randomInt(10) == 1 && !canCapture) {
									bestFitnessScore = score;
									bestFromX = sourceX;
									bestFromY = sourceY;
									bestToX = destinationX;
									bestToY = destinationY;
								}
							}
						}
					}
				}
			}
		}
	}

    /*
     * Keeps the game's shared state in static fields, saves part of it as one fixed-layout record in
     * the RMS store "hs4" and restores it from there, and turns key presses into play.
     * persistState(true) fills fields from record 1, or falls back to defaults through resetHighScores
     * when that fails; persistState(false) rebuilds the store from the current fields. processInput
     * runs only when a key is pending or gameState is 3, and branches on gameState. In state 2 it
     * moves pieces between the parallel entity arrays and the cell grids. hideNotify and showNotify
     * stop sound and, on return, can open the same overlay that key -6 opens.
     */
    /**
     * Moves state to or from one 300-byte record, with multi-byte values stored low byte first.
     * Both branches must visit fields in the same order. The layout takes 144 + 15 × nameLength
     * bytes, so nameLength can be at most 10 (294 bytes) before the write indexes run past buf.
     */
    public static final void persistState(boolean load) {
        int slot, i = 0;
        byte[] buf = new byte[300];

        RecordStore rs = null;

        if (load) {
            try {
                // Opening with false throws when the store does not exist yet, so a first run
                // lands in the catch block and gets its defaults.
                rs = RecordStore.openRecordStore("hs4", false);
                // The save branch recreates the store before adding, so its only record is the
                // first one, id 1.
                rs.getRecord(1, buf, 0);
                saveBytes[0] = buf[i++];
                saveBytes[1] = buf[i++];
                saveBytes[2] = buf[i++];
                saveBytes[3] = buf[i++];
                // Each table entry is nameLength name bytes followed by a 4-byte score.
                for (slot = 0; slot < 15; ++slot) {
                    String name = new String(buf, i, GameConfig.nameLength);
                    i += GameConfig.nameLength;
                    highScoreNames[slot] = name;
                    // Each higher byte is shifted and then masked, which cuts off the sign
                    // extension of negative bytes; for example, bytes 0xE8 0x03 0x00 0x00 give
                    // 1000.
                    highScores[slot] = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                            | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);
                }
                // Single signed bytes, so values stored as 128 to 255 come back negative.
                savedMode = buf[i++];
                savedLevel = buf[i++];
                savedScore = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);
                // Booleans are stored as 1 or 0; any other byte reads as false.
                hasSavedGame = buf[i++] == 1;
                for (slot = 0; slot < 6; slot++) {
                    HudPanel.unlocked[slot] = buf[i++] == 1;
                }
                credits = buf[i++];
                savedLevelsToBonus = buf[i++];

                // 0xFFL makes each shift a long shift, so all eight bytes are kept
                totalTimeMs = (buf[i++] & 0xFFL) | (buf[i++] & 0xFFL) << 8
                        | (buf[i++] & 0xFFL) << 16 | (buf[i++] & 0xFFL) << 24
                        | (buf[i++] & 0xFFL) << 32 | (buf[i++] & 0xFFL) << 40
                        | (buf[i++] & 0xFFL) << 48 | (buf[i++] & 0xFFL) << 56;

                bestRunMs = (buf[i++] & 0xFFL) | (buf[i++] & 0xFFL) << 8
                        | (buf[i++] & 0xFFL) << 16 | (buf[i++] & 0xFFL) << 24
                        | (buf[i++] & 0xFFL) << 32 | (buf[i++] & 0xFFL) << 40
                        | (buf[i++] & 0xFFL) << 48 | (buf[i++] & 0xFFL) << 56;

                playTimeMs = (buf[i++] & 0xFFL) | (buf[i++] & 0xFFL) << 8
                        | (buf[i++] & 0xFFL) << 16 | (buf[i++] & 0xFFL) << 24
                        | (buf[i++] & 0xFFL) << 32 | (buf[i++] & 0xFFL) << 40
                        | (buf[i++] & 0xFFL) << 48 | (buf[i++] & 0xFFL) << 56;

                highestLevel = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);

                piecesPlaced = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);

                lastSaveMs = (buf[i++] & 0xFFL) | (buf[i++] & 0xFFL) << 8
                        | (buf[i++] & 0xFFL) << 16 | (buf[i++] & 0xFFL) << 24
                        | (buf[i++] & 0xFFL) << 32 | (buf[i++] & 0xFFL) << 40
                        | (buf[i++] & 0xFFL) << 48 | (buf[i++] & 0xFFL) << 56;

                endlessBestRunMs = (buf[i++] & 0xFFL) | (buf[i++] & 0xFFL) << 8
                        | (buf[i++] & 0xFFL) << 16 | (buf[i++] & 0xFFL) << 24
                        | (buf[i++] & 0xFFL) << 32 | (buf[i++] & 0xFFL) << 40
                        | (buf[i++] & 0xFFL) << 48 | (buf[i++] & 0xFFL) << 56;

                endlessPlayTimeMs = (buf[i++] & 0xFFL) | (buf[i++] & 0xFFL) << 8
                        | (buf[i++] & 0xFFL) << 16 | (buf[i++] & 0xFFL) << 24
                        | (buf[i++] & 0xFFL) << 32 | (buf[i++] & 0xFFL) << 40
                        | (buf[i++] & 0xFFL) << 48 | (buf[i++] & 0xFFL) << 56;

                endlessHighestLevel = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);

                endlessPiecesPlaced = (buf[i++] & 0xFF) | (buf[i++] << 8 & 0xFF00)
                        | (buf[i++] << 16 & 0xFF0000) | (buf[i++] << 24 & 0xFF000000);

                // The last byte used, at index 143 + 15 × nameLength.
                language = buf[i];
                // A successful load clears firstRun, while the defaults path sets it.
                firstRun = false;

            } catch (Exception e) {
                // Any exception ends up here, for example a missing store or a record longer than
                // buf. Fields not assigned in this block keep what they held, including any the
                // try block filled before it failed.
                saveBytes[0] = (byte) (AcornAvalanche.firstLaunch ? 0 : 2);
                saveBytes[1] = saveBytes[2] = saveBytes[3] = 0;
                resetHighScores();
                hasSavedGame = false;
                firstRun = true;
                language = 0;
            }

        } else {
            // Byte offsets in this branch match the load branch one for one.
            buf[i++] = saveBytes[0];
            buf[i++] = saveBytes[1];
            buf[i++] = saveBytes[2];
            buf[i++] = saveBytes[3];
            for (slot = 0; slot < 15; slot++) {
                byte[] name = highScoreNames[slot].getBytes();
                // Copies exactly nameLength bytes, so every name must encode to at least that
                // many; the default names are padded with dots for this reason.
                for (int j = 0; j < GameConfig.nameLength; j++) buf[i++] = name[j];
                // Ints go low byte first, matching the masks used when reading.
                buf[i++] = (byte) (highScores[slot] & 0xFF);
                buf[i++] = (byte) ((highScores[slot] & 0xFF00) >> 8);
                buf[i++] = (byte) ((highScores[slot] & 0xFF0000) >> 16);
                buf[i++] = (byte) ((highScores[slot] & 0xFF000000) >> 24);
            }
            buf[i++] = (byte) savedMode;
            buf[i++] = (byte) savedLevel;
            buf[i++] = (byte) (savedScore & 0xFF);
            buf[i++] = (byte) ((savedScore & 0xFF00) >> 8);
            buf[i++] = (byte) ((savedScore & 0xFF0000) >> 16);
            buf[i++] = (byte) ((savedScore & 0xFF000000) >> 24);
            buf[i++] = (byte) (hasSavedGame ? 1 : 0);
            for (slot = 0; slot < 6; ++slot) {
                buf[i++] = HudPanel.unlocked[slot] ? (byte) 1 : (byte) 0;
            }
            buf[i++] = (byte) credits;
            buf[i++] = (byte) savedLevelsToBonus;

            // Each long takes eight bytes so that the later offsets stay aligned with the load
            // branch.
            buf[i++] = (byte) (totalTimeMs & 0xFF);
            buf[i++] = (byte) ((totalTimeMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((totalTimeMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((totalTimeMs & 0xFF000000) >> 24);
            buf[i++] = (byte) ((totalTimeMs & 0xFF00000000L) >> 32);
            buf[i++] = (byte) ((totalTimeMs & 0xFF0000000000L) >> 40);
            buf[i++] = (byte) ((totalTimeMs & 0xFF000000000000L) >> 48);
            buf[i++] = (byte) ((totalTimeMs & 0xFF00000000000000L) >> 56);

            buf[i++] = (byte) (bestRunMs & 0xFF);
            buf[i++] = (byte) ((bestRunMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((bestRunMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((bestRunMs & 0xFF000000) >> 24);
            buf[i++] = (byte) ((bestRunMs & 0xFF00000000L) >> 32);
            buf[i++] = (byte) ((bestRunMs & 0xFF0000000000L) >> 40);
            buf[i++] = (byte) ((bestRunMs & 0xFF000000000000L) >> 48);
            buf[i++] = (byte) ((bestRunMs & 0xFF00000000000000L) >> 56);

            buf[i++] = (byte) (playTimeMs & 0xFF);
            buf[i++] = (byte) ((playTimeMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((playTimeMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((playTimeMs & 0xFF000000) >> 24);
            buf[i++] = (byte) ((playTimeMs & 0xFF00000000L) >> 32);
            buf[i++] = (byte) ((playTimeMs & 0xFF0000000000L) >> 40);
            buf[i++] = (byte) ((playTimeMs & 0xFF000000000000L) >> 48);
            buf[i++] = (byte) ((playTimeMs & 0xFF00000000000000L) >> 56);

            buf[i++] = (byte) (highestLevel & 0xFF);
            buf[i++] = (byte) ((highestLevel & 0xFF00) >> 8);
            buf[i++] = (byte) ((highestLevel & 0xFF0000) >> 16);
            buf[i++] = (byte) ((highestLevel & 0xFF000000) >> 24);

            buf[i++] = (byte) (piecesPlaced & 0xFF);
            buf[i++] = (byte) ((piecesPlaced & 0xFF00) >> 8);
            buf[i++] = (byte) ((piecesPlaced & 0xFF0000) >> 16);
            buf[i++] = (byte) ((piecesPlaced & 0xFF000000) >> 24);

            buf[i++] = (byte) (lastSaveMs & 0xFF);
            buf[i++] = (byte) ((lastSaveMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((lastSaveMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((lastSaveMs & 0xFF000000) >> 24);
            buf[i++] = (byte) ((lastSaveMs & 0xFF00000000L) >> 32);
            buf[i++] = (byte) ((lastSaveMs & 0xFF0000000000L) >> 40);
            buf[i++] = (byte) ((lastSaveMs & 0xFF000000000000L) >> 48);
            buf[i++] = (byte) ((lastSaveMs & 0xFF00000000000000L) >> 56);

            buf[i++] = (byte) (endlessBestRunMs & 0xFF);
            buf[i++] = (byte) ((endlessBestRunMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((endlessBestRunMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((endlessBestRunMs & 0xFF000000) >> 24);
            buf[i++] = (byte) ((endlessBestRunMs & 0xFF00000000L) >> 32);
            buf[i++] = (byte) ((endlessBestRunMs & 0xFF0000000000L) >> 40);
            buf[i++] = (byte) ((endlessBestRunMs & 0xFF000000000000L) >> 48);
            buf[i++] = (byte) ((endlessBestRunMs & 0xFF00000000000000L) >> 56);

            buf[i++] = (byte) (endlessPlayTimeMs & 0xFF);
            buf[i++] = (byte) ((endlessPlayTimeMs & 0xFF00) >> 8);
            buf[i++] = (byte) ((endlessPlayTimeMs & 0xFF0000) >> 16);
            buf[i++] = (byte) ((endlessPlayTimeMs & 0xFF000000) >> 24);
            buf[i++] = (byte) ((endlessPlayTimeMs & 0xFF00000000L) >> 32);
            buf[i++] = (byte) ((endlessPlayTimeMs & 0xFF0000000000L) >> 40);
            buf[i++] = (byte) ((endlessPlayTimeMs & 0xFF000000000000L) >> 48);
            buf[i++] = (byte) ((endlessPlayTimeMs & 0xFF00000000000000L) >> 56);

            buf[i++] = (byte) (endlessHighestLevel & 0xFF);
            buf[i++] = (byte) ((endlessHighestLevel & 0xFF00) >> 8);
            buf[i++] = (byte) ((endlessHighestLevel & 0xFF0000) >> 16);
            buf[i++] = (byte) ((endlessHighestLevel & 0xFF000000) >> 24);

            buf[i++] = (byte) (endlessPiecesPlaced & 0xFF);
            buf[i++] = (byte) ((endlessPiecesPlaced & 0xFF00) >> 8);
            buf[i++] = (byte) ((endlessPiecesPlaced & 0xFF0000) >> 16);
            buf[i++] = (byte) ((endlessPiecesPlaced & 0xFF000000) >> 24);

            buf[i] = (byte) language;

            // Deleting first makes the new record the store's only one; if the delete fails, for
            // example because no store exists yet, the failure is ignored.
            try {
                RecordStore.deleteRecordStore("hs4");
            } catch (Exception e) {
            }

            try {
                // All 300 bytes are written, including the unused zero tail after language.
                rs = RecordStore.openRecordStore("hs4", true);
                rs.addRecord(buf, 0, 300);
            } catch (Exception e) {
            }
        }

        try {
            // rs is still null if opening failed in either branch, so this call can throw
            // NullPointerException, which the catch absorbs.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        System.gc();

        // Runs after both branches, so the flag overrides both loaded and default credits.
        if (AcornAvalanche.jumpCheat) credits = 4;
    }

    /**
     * Fills all 15 slots with default names and scores. Slots 0-9 get 1000 to 10000 in steps of
     * 1000, and slots 10-14 get 100 to 500; for example, slot 12 gets (12 - 9) × 100 = 300.
     */
    public final static void resetHighScores() {
        highScoreNames[0] = "ray.....";
        highScoreNames[1] = "gus.....";
        highScoreNames[2] = "Mira....";
        highScoreNames[3] = "Leo.....";
        highScoreNames[4] = "ivan....";
        highScoreNames[5] = "ray.....";
        highScoreNames[6] = "gus.....";
        highScoreNames[7] = "Mira....";
        highScoreNames[8] = "Leo.....";
        highScoreNames[9] = "ivan....";
        highScoreNames[10] = "ray.....";
        highScoreNames[11] = "gus.....";
        highScoreNames[12] = "Mira....";
        highScoreNames[13] = "Leo.....";
        highScoreNames[14] = "ivan....";
        for (int i = 0; i < 15; i++) {
            int score = (i + 1) * 1000;
            if (i >= 10) score = (i - 9) * 100;
            highScores[i] = score;
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen: drops any queued key so it is not
     * handled later, sets canvasHidden and stops both sound paths.
     */
    public final void hideNotify() {
        hasPendingKey = false;
        canvasHidden = true;
        GameSounds.stopWhenInactive();
        GameSounds.stopMenuLoop();
    }

    /**
     * Called when the canvas comes back: a screenState of 7 to 11 is saved in pauseReturnState, then
     * overlay screen 1 opens with screenState 2, the same steps key -6 runs in processInput.
     */
    public final void showNotify() {
        canvasHidden = false;
        if (screenState >= 7 && screenState < 12) {
            GameSounds.stopWhenInactive();
            pauseReturnState = screenState;
            dialogOverlay.enterScreen(1);
            screenState = 2;
        }
    }

    public final void processInput() {
        // State 3 runs even with no key so that its animation advances on every call; in any other
        // state, only a pending key is handled.
        if (hasPendingKey || gameState == 3) {
            // secret key sequence
            if (hasPendingKey && cheatProgress < 4 && keyCode == cheatKeys[cheatProgress] && ++cheatProgress == 4) {
                gameState = 0;
                cheatProgress = 0;
                return;
            }

            // This key and the next one open overlay screens 1 and 10 from any state, saving
            // screenState in pauseReturnState first.
            if (keyCode == -6) {
                GameSounds.stopWhenInactive();
                pauseReturnState = screenState;
                dialogOverlay.enterScreen(1);
                screenState = 2;
                return;
            }

            if (keyCode == -7) {
                GameSounds.stopWhenInactive();
                pauseReturnState = screenState;
                dialogOverlay.enterScreen(10);
                screenState = 2;
                return;
            }

            switch (gameState) {
            case 1:
            case 5:
            case 6:
                // Key codes come in pairs handled the same way; 53 is Canvas.KEY_NUM5.
                if (keyCode == -5 || keyCode == 53) {
                    int position;
                    // Stops at the first of slots 10-14 whose score is not below chickenScore.
                    // With the default scores and a value of 250, slots 10 (100) and 11 (200) are
                    // passed and it stops at 12 (300).
                    for (position = 10; position < 15 && highScores[position] < chickenScore; ++position) {
                    }

                    highScoreCount = position;
                    // Position 10 means the value does not beat slot 10, so no entry is made and
                    // overlay 0 opens instead.
                    if (position > 10) {
                        chickenScoreEntry = true;
                        screenState = 13;
                    } else {
                        GameSounds.stopWhenInactive();
                        dialogOverlay.enterScreen(0);
                        screenState = 1;
                    }

                    return;
                }
                return;
            case 2:
                // 52 and 54 are KEY_NUM4 and KEY_NUM6; each sets one of two flags, but only while
                // neither is set yet, and restarts cameraX at 0.
                if (keyCode != -3 && keyCode != 52) {
                    if (keyCode == -4 || keyCode == 54) {
                        if (!movingLeft && !movingRight) {
                            cameraX = 0;
                            movingRight = true;
                        }

                        return;
                    }
                } else {
                    if (!movingLeft && !movingRight) {
                        cameraX = 0;
                        movingLeft = true;
                    }

                    return;
                }

                // Tries to move the selected entity to a free vertical spot in column playerX, then
                // re-inserts it with its type, kind and shifted x.
                if (keyCode == -1 || keyCode == 50) {
                    hasPendingKey = false;
                    int selected;
                    if ((selected = topStackedEntity) >= 0) {
                        // search for a free vertical slot for the selected entity
                        int placed = 0;
                        // below and above are the downward and upward search fronts; both start at
                        // the first candidate, 30, with above one itemHeight higher.
                        resetY = 30;
                        int below = resetY;
                        int above = resetY - GameConfig.itemHeight;
                        // Lowest allowed bottom edge; it shrinks by rowHeight for each stackHeight
                        // step.
                        int limit = boardY + GameConfig.boardHeight - stackHeight * GameConfig.rowHeight;
                        int direction = 1;

                        // Repeats until a candidate overlaps no other entity, or until a candidate
                        // leaves 0..limit.
                        while (placed == 0 && resetY >= 0 && resetY + GameConfig.itemHeight < limit) {
                            placed = 1;

                            for (int j = 0; j < liveEntityCount; ++j) {
                                int dy;
                                // Only other state-0 entities closer than itemWidth in x and
                                // itemHeight in y count as blockers.
                                if (selected == j || entityState[j] != 0
                                        || Math.abs(playerX - entityX[j]) >= GameConfig.itemWidth
                                        || Math.abs(dy = entityY[j] - resetY) >= GameConfig.itemHeight) {
                                    continue;
                                }
                                // Each collision moves the front just tested past the blocker and
                                // switches to the other front. For example, the first blocker sets
                                // below to its y plus itemHeight and the next try is above; a
                                // second blocker sets above to its y minus itemHeight and the next
                                // try is below.
                                if (direction < 0 && above >= 0) {
                                    above = above - GameConfig.itemHeight + dy;
                                    resetY = below;
                                } else {
                                    below = below + GameConfig.itemHeight + dy;
                                    resetY = above;
                                }

                                direction *= -1;
                                placed = 0;
                                break;
                            }

                            // A candidate outside the board ends the search without placing
                            // anything.
                            if (resetY < 0 || resetY + GameConfig.itemHeight > limit) {
                                placed = 0;
                                break;
                            }
                        }

                        if (placed != 0) {
                            // Copies the fields before removeEntity, which may reuse or shift the
                            // selected slot.
                            int type = entityBrick[selected];
                            int kind = entityKind[selected];
                            int x = entityX[selected];
                            removeEntity(selected);
                            // stackHeight minus one, clamped at 0.
                            statusFace = stackHeight - 1;
                            if (statusFace < 0) {
                                statusFace = 0;
                            }

                            // Moving an entity uses up a row, so the board and every state-2
                            // entity move up by rowHeight.
                            boardY -= GameConfig.rowHeight;

                            for (int j = 0; j < liveEntityCount; ++j) {
                                if (entityState[j] == 2) {
                                    entityY[j] -= GameConfig.rowHeight;
                                }
                            }

                            // insertEntity picks the slot from resetY; the count is raised only
                            // after the slot's fields are filled.
                            int slot = insertEntity(resetY);
                            entityState[slot] = 0;
                            entitySpeed[slot] = 2;
                            entityY[slot] = resetY;
                            entityBrick[slot] = type;
                            entityKind[slot] = kind;
                            entityX[slot] = x - GameConfig.columnOffset;
                            entityFrame[slot] = currentFrame;
                            liveEntityCount++;
                        }
                    }
                }

                // Pushes idle entities whose bottom is past dropLimit down by 10 on each press.
                // This runs after the placement code, whether or not it placed anything.
                if ((keyCode == -2 || keyCode == 56) && !collapsing && !deferredDrop) {
                    for (int j = 0; j < liveEntityCount; ++j) {
                        if (entityState[j] == 0 && entityY[j] + GameConfig.itemHeight > GameConfig.dropLimit) {
                            entityY[j] += 10;
                        }
                    }
                }

                if (keyCode != -5 && keyCode != 53) {
                    return;
                }

                hasPendingKey = false;
                // Nothing is dropped while stackHeight is 0.
                if (stackHeight == 0) {
                    return;
                }

                int filled = 0;

                // Counts non-empty cells in column gridX; the count is also the row the new cell
                // goes into.
                for (int row = 0; row < GameConfig.rows; ++row) {
                    if (cellContent[row][gridX] != 0) {
                        ++filled;
                    }
                }

                // A full column only plays sound 4 and consumes the key.
                if (filled >= GameConfig.rows) {
                    GameSounds.queueSound(4);
                    return;
                }

                // Type 6 is swapped for randomInt(6) and starts six calls of the state-3
                // animation.
                if (entityBrick[topStackedEntity] == 6) {
                    entityBrick[topStackedEntity] = randomInt(6);
                    idleTime = 6;
                    gameState = 3;
                }

                // Cells of content 1 or 2 also take their starting frame from the entity's entityBrick.
                cellContent[filled][gridX] = entityKind[topStackedEntity];
                if (cellContent[filled][gridX] == 1 || cellContent[filled][gridX] == 2) {
                    cellFrame[filled][gridX] = entityBrick[topStackedEntity];
                }

                cellFlag[filled][gridX] = 5;
                // The board moves up a row only when removeEntity reports true, but state-2
                // entities move up after every drop.
                if (removeEntity(topStackedEntity)) {
                    boardY -= GameConfig.rowHeight;
                }

                for (int j = 0; j < liveEntityCount; ++j) {
                    if (entityState[j] == 2) {
                        entityY[j] -= GameConfig.rowHeight;
                    }
                }

                // During a collapse, the drop only sets deferredDrop, and the match and full-board
                // checks are skipped.
                if (collapsing) {
                    deferredDrop = true;
                } else if (!markMatches(gridX, filled)) {
                    statusFace = stackHeight - 1;
                    int level;
                    // The level is filledCells divided by rows; only a result of exactly 5 is
                    // lowered to 4. statusFace becomes the larger of that and stackHeight - 1.
                    if ((level = filledCells / GameConfig.rows) == 5) {
                        --level;
                    }

                    if (level > statusFace) {
                        statusFace = level;
                    }

                    int occupied = 0;
                    for (int row = 0; row < GameConfig.rows; ++row) {
                        for (int col = 0; col < GameConfig.columns; ++col) {
                            if (cellContent[row][col] != 0) {
                                ++occupied;
                            }
                        }
                    }

                    // A board with every cell filled switches to state 6 and plays sound 18 +
                    // saveBytes[1].
                    if (occupied == GameConfig.rows * GameConfig.columns) {
                        gameState = 6;
                        GameSounds.queueSound(18 + saveBytes[1]);
                    }
                } else {
                    // A match plays sound 14 and sets statusFaceTimer to 25.
                    GameSounds.queueSound(14);
                    statusFaceTimer = 25;
                }

                // Sound 4 plays after every drop that got this far.
                GameSounds.queueSound(4);
                return;
            case 3:
                // Frames advance only on even idleTime. Starting from 6, they advance at 6, 4 and
                // 2, which is three steps over six calls; play returns to state 2 when idleTime
                // falls to 0.
                if ((idleTime & 1) == 0) {
                    int i = GameConfig.columns;

                    // Walks the grid from the far end, cycling content-1 cells through frames 0 to
                    // 5.
                    while (--i >= 0) {
                        for (int j = GameConfig.rows; --j >= 0; ) {
                            if (cellContent[j][i] == 1) {
                                cellFrame[j][i]++;
                                cellFrame[j][i] %= 6;
                            }
                        }
                    }
                }

                if (--idleTime <= 0) {
                    gameState = 2;
                    return;
                }
                return;
            default:
            }
        }
    }

    /*
     * Runs a falling-object catching loop: spawnEntity adds objects above the screen into seven
     * parallel arrays, moveEntities drops them, and updateEntities steps each through its state,
     * stacking those that land within reach of playerX and sending the rest off-screen for removal.
     * All seven per-entity arrays share the index range 0 to liveEntityCount-1, and removeEntity, insertEntity
     * and swapEntities always move the seven together so an entry never splits. updateEntities also
     * collapses flagged grid cells and re-checks the grid with markMatches once cells have dropped.
     * All state is static and shared.
     */
    /**
     * Adds one entity at index liveEntityCount unless the arrays are full or a collapse is running.
     */
    public final void spawnEntity()
    {
        if (liveEntityCount >= GameConfig.maxEntities || collapsing)
        {
            return;
        }

        // For each of the first spawnCheckCount slots, checks whether a live entry with the same x
        // has not yet moved below y = 0; if all pass and the list is non-empty, nothing is added
        // this call.
        int freeAmmo = 0;
        for (int z = 0; z < GameConfig.spawnCheckCount; z++)
        {
            for (int k = 0; k < liveEntityCount; k++)
            {
                if (entityX[k] == entityX[z] && entityY[k] <= 0)
                {
                    freeAmmo++;
                    break;
                }
            }
        }
        if (freeAmmo == GameConfig.spawnCheckCount && liveEntityCount > 0)
        {
            return;
        }

        // Counts successful spawns; reached only after both early exits.
        spawnCount++;

        // pick a column that has no entity still waiting above the screen
        int col;
        boolean blocked;
        do
        {
            col = randomInt(GameConfig.columns);
            blocked = false;
            for (int i = 0; i < liveEntityCount; i++)
            {
                if (entityX[i] == GameConfig.boardLeft + col * GameConfig.columnWidth && entityY[i] < 0 && entityState[i] == 0)
                {
                    blocked = true;
                    break;
                }
            }
        } while (blocked);

        // Converts the column to pixels, e.g. boardLeft 10, columnWidth 20, column 3 gives x = 70;
        // y of -entityHeight puts the entity just fully above the screen.
        int x = GameConfig.boardLeft + col * GameConfig.columnWidth;
        entityX[liveEntityCount] = x;
        entityY[liveEntityCount] = -GameConfig.entityHeight;

        entityBrick[liveEntityCount] = randomInt(6);

        entityFrame[liveEntityCount] = currentFrame;

        // chickenLevel is 1-based here; with spawnIntervals[0] = 40 the interval is 320, so only spawns
        // on frames 0, 320, 640 and so on can produce kind 2. A zero entry makes the modulo throw
        // ArithmeticException.
        int waveInterval = spawnIntervals[chickenLevel - 1] * 8;

        if (frameCounter % waveInterval == 0)
        {
            entityKind[liveEntityCount] = 2;
            for (int i = 0; i < GameConfig.rows; i++)
            {
                for (int j = 0; j < GameConfig.columns; j++)
                {
                    if (cellContent[i][j] == 2)
                    {
                        entityKind[liveEntityCount] = 1;
                        break;
                    }
                }
            }
            for (int i = 0; i < liveEntityCount; i++)
            {
                if (entityKind[i] == 2)
                {
                    entityKind[liveEntityCount] = 1;
                    break;
                }
            }
        }
        else
        {
            entityKind[liveEntityCount] = 1;
            // When randomInt(20) returns 0 the entity gets entityBrick 6, outside the 0 to 5 cycle.
            if (randomInt(20) == 0)
            {
                entityBrick[liveEntityCount] = 6;
            }
        }

        entityState[liveEntityCount] = 0;
        entitySpeed[liveEntityCount] = 2;
        liveEntityCount++;
    }

    /**
     * Moves entries only on frames that are multiples of moveInterval; state 0 entries halt during
     * a collapse or while deferredDrop is set, state 3 entries keep falling regardless, and stacked
     * ones never move here.
     */
    public final void moveEntities()
    {
        for (int i = 0; i < liveEntityCount; i++)
        {
            if (((entityState[i] != 0 || collapsing || deferredDrop) && entityState[i] != 3)
                    || frameCounter % GameConfig.moveInterval != 0)
            {
                continue;
            }
            entityY[i] += entitySpeed[i];
        }
    }

    /**
     * Deletes entry dest by shifting later entries down one slot; dest equal to liveEntityCount passes the
     * check, and the shift reads index liveEntityCount, so every array needs a slot past the last live
     * entry.
     */
    public final boolean removeEntity(int dest)
    {
        if (dest > liveEntityCount || dest < 0 || liveEntityCount == 0)
        {
            return false;
        }

        if (entityState[dest] == 2)
        {
            stackHeight--;
        }

        for (int i = dest; i < liveEntityCount; i++)
        {
            entityX[i] = entityX[i + 1];
            entityY[i] = entityY[i + 1];
            entityBrick[i] = entityBrick[i + 1];
            entityFrame[i] = entityFrame[i + 1];
            entityKind[i] = entityKind[i + 1];
            entityState[i] = entityState[i + 1];
            entitySpeed[i] = entitySpeed[i + 1];
        }
        liveEntityCount--;

        // The two passes pick the stacked entry with the smallest y, the top of the pile; on equal
        // y the higher index wins since only a strictly smaller y replaces it, and with none
        // stacked topStackedEntity stays -1.
        int weightY = 0;
        topStackedEntity = -1;

        // select the highest caught entity
        int i;
        for (i = liveEntityCount - 1; i >= 0; i--)
        {
            if (entityState[i] == 2)
            {
                topStackedEntity = i;
                weightY = entityY[i];
                break;
            }
        }
        for (i = liveEntityCount - 1; i >= 0; i--)
        {
            if (entityState[i] != 2)
            {
                continue;
            }
            if (entityY[i] < weightY)
            {
                topStackedEntity = i;
                weightY = entityY[i];
            }
        }
        return true;
    }

    /**
     * Finds the first entry whose y is smaller than the argument and opens a gap there; with no
     * such entry it returns liveEntityCount and moves nothing.
     */
    public final int insertEntity(int index)
    {
        boolean found = false;
        int insertAt = liveEntityCount;
        for (int i = 0; i < liveEntityCount; i++)
        {
            if (entityY[i] < index)
            {
                found = true;
                insertAt = i;
                break;
            }
        }
        if (!found)
        {
            return insertAt;
        }
        // shift entries one slot up to open a gap at insertAt
        int i = liveEntityCount + 1;
        for (int k = liveEntityCount; k >= insertAt; k--)
        {
            entityX[i] = entityX[k];
            entityY[i] = entityY[k];
            entityBrick[i] = entityBrick[k];
            entityFrame[i] = entityFrame[k];
            entityKind[i] = entityKind[k];
            entityState[i] = entityState[k];
            entitySpeed[i] = entitySpeed[k];
            i = k;
        }
        // Takes the highest stacked index at or below liveEntityCount, without comparing heights as
        // removeEntity does.
        for (int stackIndex = liveEntityCount; stackIndex >= 0; stackIndex--)
        {
            if (entityState[stackIndex] == 2)
            {
                topStackedEntity = stackIndex;
                break;
            }
        }
        return insertAt;
    }

    /**
     * Exchanges every per-entity field so the seven arrays stay aligned; a equal to b leaves the
     * entry unchanged.
     */
    public final void swapEntities(int a, int b)
    {
        int savedAgeB = entityBrick[a];
        int savedAge = entityKind[a];
        int savedX = entityX[a];
        int savedY = entityY[a];
        int savedState = entityState[a];
        int savedSpeed = entitySpeed[a];
        int savedAgeA = entityFrame[a];
        entityState[a] = entityState[b];
        entitySpeed[a] = entitySpeed[b];
        entityY[a] = entityY[b];
        entityBrick[a] = entityBrick[b];
        entityKind[a] = entityKind[b];
        entityX[a] = entityX[b];
        entityFrame[a] = entityFrame[b];
        entityState[b] = savedState;
        entitySpeed[b] = savedSpeed;
        entityY[b] = savedY;
        entityBrick[b] = savedAgeB;
        entityKind[b] = savedAge;
        entityX[b] = savedX;
        entityFrame[b] = savedAgeA;
    }

    public final void updateEntities()

    {
        for (int i = 0; i < liveEntityCount; i++)
        {
            switch (entityState[i])
            {
            case 0:
            {
                // waveY is the y of the next stack slot: with boardY 100, stackOffsetY 0,
                // stackItemHeight 10 and stackHeight 2 it is 80.
                int waveY = boardY + GameConfig.stackOffsetY - stackHeight * GameConfig.stackItemHeight;
                if (entityY[i] + GameConfig.entityHeight >= waveY)
                {
                    if (Math.abs(playerX - entityX[i]) < GameConfig.catchRange
                            && stackHeight < GameConfig.maxStack)
                    {
                        topStackedEntity = i;
                        entityX[i] = playerX + GameConfig.stackOffsetX;
                        entityY[i] = boardY + GameConfig.stackOffsetY - stackHeight * GameConfig.stackItemHeight;
                        entityFrame[i] = 5;
                        entityState[i] = 2;
                        // After the count grows and boardY and all stacked entries move down one
                        // item, the next slot is at the same y: boardY 110 minus 3 × 10 is still
                        // 80, while the new entry moves from 80 to 90.
                        stackHeight++;
                        boardY += GameConfig.stackItemHeight;
                        for (int j = 0; j < liveEntityCount; j++)
                        {
                            if (entityState[j] == 2)
                            {
                                entityY[j] += GameConfig.stackItemHeight;
                            }
                        }
                        // waveY is reused only to hold the new top index, stackHeight - 1.
                        waveY = stackHeight - 1;

                        statusFace = waveY;
                        // keep the caught entities ordered by height
                        int secondAnchor;
                        // Whenever a later stacked entry has a larger y it is swapped forward, so
                        // stacked entries end in descending y, bottom of the pile first and top
                        // last.
                        for (secondAnchor = 0; secondAnchor < liveEntityCount; secondAnchor++)
                        {
                            int v = 0;
                            for (int stacked = secondAnchor; stacked < liveEntityCount; stacked++)
                            {
                                if (entityState[stacked] == 2)
                                {
                                    v = stacked;
                                    break;
                                }
                            }
                            if (v + 1 >= liveEntityCount)
                            {
                                continue;
                            }
                            for (int stacked = v + 1; stacked < liveEntityCount; stacked++)
                            {
                                if (entityState[stacked] != 2)
                                {
                                    continue;
                                }
                                int firstAnchor = stacked;
                                if (entityY[firstAnchor] > entityY[v])
                                {
                                    swapEntities(v, firstAnchor);
                                    v = firstAnchor;
                                    stacked = firstAnchor;
                                    entityFrame[v] = 5;
                                    entityFrame[firstAnchor] = 5;
                                }
                            }
                        }
                        // Given that order, the last stacked index is the top of the pile.
                        for (int stacked = liveEntityCount - 1; stacked >= 0; stacked--)
                        {
                            if (entityState[stacked] == 2)
                            {
                                topStackedEntity = stacked;
                                break;
                            }
                        }
                    }
                    else
                    {

                        // Missed or stack full: state 3 keeps moving even during a collapse, and
                        // sound 10 is queued.
                        statusFace = 4;
                        statusFaceTimer = 25;
                        GameSounds.queueSound(10);
                        entityState[i] = 3;
                    }
                }
                break;
            }
            case 1:
                entityState[i] = 0;
                entitySpeed[i] = 2;
                entityY[i] = resetY;
                break;
            case 2:
                entitySpeed[i] = 0;
                break;
            // Missed entities fall at speed 10 and switch to removal once their bottom passes
            // screenHeight.
            case 3:
                if (entityY[i] + GameConfig.entityHeight > GameConfig.screenHeight)
                {
                    entityState[i] = 4;
                }
                entitySpeed[i] = 10;
                break;
            case 4:
                // removeEntity shifts the next entry into slot i, so the loop's i++ skips its
                // state step until the next call, while the animation code below already acts on
                // it.
                removeEntity(i);
                missesLeft--;
                if (missesLeft == 0)
                {
                    chickenScore = levelStartScore;
                    gameState = 1;
                }
                break;
            default:
                break;
            }
            if (entityKind[i] == 2 && frameCounter % 10 == 0)
            {
                entityBrick[i]++;
                if (entityBrick[i] >= 6)
                {
                    entityBrick[i] = 0;
                }
            }
            // Non-stacked entities advance entityFrame every 3 frames, wrapping at 6, and publish it to
            // currentFrame for new spawns.
            if (frameCounter % 3 == 0 && entityState[i] != 2 && !collapsing && !deferredDrop)
            {
                entityFrame[i]++;
                if (entityFrame[i] == 6)
                {
                    entityFrame[i] = 0;
                }
                currentFrame = entityFrame[i];
            }
        }

        boolean swapped = false;
        filledCells = 0;
        for (int i = 0; i < GameConfig.rows; i++)
        {
            for (int j = 0; j < GameConfig.columns; j++)
            {
                // Flag 6 holds a cell for seven calls, blocking spawns through collapsing, before
                // it becomes 7.
                switch (cellFlag[i][j])
                {
                case 6:
                    collapsing = true;
                    active = false;
                    cellCounts[i][j]++;
                    if (cellCounts[i][j] > 6)
                    {
                        cellFlag[i][j] = 7;
                        cellCounts[i][j] = 0;
                    }
                    break;
                case 7:
                    // drop the cells above into the emptied slot
                    cellCounts[i][j] = 0;
                    // Each non-empty cell at row k + 1 moves down into row k until an empty cell
                    // or the last row; the topmost moved slot is then emptied with frame -1 and
                    // flag 4, and any move sets swapped.
                    int k = i;
                    while (k + 1 < GameConfig.rows
                            && cellContent[k + 1][j] != 0)
                    {
                        cellContent[k][j] = cellContent[k + 1][j];
                        cellFlag[k][j] = cellFlag[k + 1][j];
                        cellFrame[k][j] = cellFrame[k + 1][j];
                        k++;
                        swapped = true;
                    }
                    cellContent[k][j] = 0;
                    cellFrame[k][j] = -1;
                    cellFlag[k][j] = 4;

                    active = true;
                    // Clearing collapsing lets spawnEntity add entities again.
                    collapsing = false;
                    break;
                default:
                    break;
                }
                if (cellContent[i][j] == 2 && frameCounter % 10 == 0)
                {
                    cellFrame[i][j]++;
                    if (cellFrame[i][j] >= 6)
                    {
                        cellFrame[i][j] = 0;
                    }
                }
                if (cellContent[i][j] != 0)
                {
                    // filledCells ends as the number of non-empty grid cells.
                    filledCells++;
                }
            }
        }
        // After cells drop, or when deferredDrop is set with no collapse running, every cell is
        // tested with markMatches; the break leaves only the current row, and active is restored
        // only when no match is found.
        if (swapped || (deferredDrop && !collapsing))
        {
            deferredDrop = false;
            active = false;
            boolean found = false;
            for (int i = 0; i < GameConfig.rows; i++)
            {
                for (int j = 0; j < GameConfig.columns; j++)
                {
                    if (markMatches(j, i))
                    {
                        found = true;
                        statusFaceTimer = 25;
                        break;
                    }
                }
            }
            if (!found)
            {
                active = true;
            }
        }
    }

    /*
     * Canvas that keeps a grid of coloured cells, finds and scores lines of three or more cells, and
     * loads or frees image sets as the game moves between screens. It also draws numbers from a digit
     * strip and turns key codes into the values passed to the base canvas. Nearly all state is in
     * public static fields, so the board arrays, score counters and images are shared with any other
     * code that reads them. changeScreen decides which of three image groups is loaded and calls
     * resetBoard whenever screen 12 starts. markMatches then reads cellFrame and cellContent and
     * writes cellFlag, cellCounts and the score fields. The board arrays and brickImages must be
     * allocated, and barPainter assigned, before these methods run.
     */
    public static int frameCounter2;

    /**
     * Looks for lines of three or more matching cells through the given cell
     * (vertical, horizontal and both diagonals) and marks them as cleared.
     * A cell with content 2 acts as a wildcard taking the colour of a neighbour.
     */
    public final boolean markMatches(int col, int row) {
        // One call can score in several directions. Each scoring run overwrites linePoints,
        // matchCount, linePopupCol and linePopupRow, so afterwards these describe the last direction that
        // scored. chickenScore and floatOffset hold the sum of all of them.
        int count = 0;
        int endRow = row;
        int startRow = row;
        boolean found = false;
        boolean check = true;

        try {
            boolean retry = false;
            // Each direction starts from the cell's own colour. A wildcard takes a neighbour's
            // colour instead, and check becomes false when no neighbour has content 1 or 2, which
            // skips that direction.
            int color = cellFrame[row][col];
            int r;
            int c;
            if (cellContent[row][col] == 2) {
                // Vertical: the neighbour above is tried first. retry records that the neighbour
                // below can supply a second colour if the first run is too short.
                if (row > 0 && (cellContent[row - 1][col] == 1 || cellContent[row - 1][col] == 2)) {
                    if (row < GameConfig.rowCount - 1) {
                        retry = true;
                    }

                    color = cellFrame[row - 1][col];
                } else if (row < GameConfig.rowCount - 1 && (cellContent[row + 1][col] == 1 || cellContent[row + 1][col] == 2)) {
                    color = cellFrame[row + 1][col];
                } else {
                    check = false;
                }
            }

            if (check) {
                // The condition groups as (same colour and content 1) or content 2, so a wildcard
                // cell continues a run whatever its colour. This loop counts downward from the row
                // below. The next loop counts upward from the cell itself, so the cell is counted
                // once. Example: colour 3 in rows 4, 5 and 6 with the call on row 5 gives count 3,
                // startRow 4 and endRow 6.
                for (r = row + 1; r < GameConfig.rowCount && (cellFrame[r][col] == color &&
                        cellContent[r][col] == 1 || cellContent[r][col] == 2); ++r) {
                    ++count;
                    endRow = r;
                }

                for (r = row; r >= 0 && (cellFrame[r][col] == color && cellContent[r][col] == 1 || cellContent[r][col] == 2); --r) {
                    ++count;
                    startRow = r;
                }

                // Only when the colour above gave fewer than three cells is the column counted
                // again with the colour below. This second pass overwrites startRow and endRow.
                if (cellContent[row][col] == 2 && count < 3 && retry) {
                    count = 0;
                    color = cellFrame[row + 1][col];

                    for (r = row + 1; r < GameConfig.rowCount && (cellFrame[r][col] == color && cellContent[r][col] == 1 || cellContent[r][col] == 2); ++r) {
                        ++count;
                        endRow = r;
                    }

                    for (r = row; r >= 0 && (cellFrame[r][col] == color && cellContent[r][col] == 1 || cellContent[r][col] == 2); --r) {
                        ++count;
                        startRow = r;
                    }
                }

                if (count >= 3) {
                    linePopupCol = col;
                    // linePopupRow is one below the lowest cleared row.
                    linePopupRow = endRow + 1;

                    // Each cell of the run gets flag 6 and a zeroed cellCounts entry. Its colour
                    // and content are left unchanged.
                    for (r = endRow; r >= startRow; --r) {
                        cellFlag[r][col] = 6;
                        cellCounts[r][col] = 0;
                    }

                    // Vertical score: exactly three cells give 100, a run equal to
                    // GameConfig.columnCount gives 500, and any other length gives 1000.
                    if (count == 3) {
                        linePoints = 100;
                    } else if (count == GameConfig.columnCount) {
                        linePoints = 500;
                    } else {
                        linePoints = 1000;
                    }

                    if (chickenLevel == 4) {
                        verticalLineMade = true;
                    }

                    linePopupTimer = 10;
                    floatOffset += linePoints;
                    // Three cells give matchCount 1 and five give 3. On levels 2 and 3 the line
                    // sets statusFace to 1 and adds nothing to clearedCount. On other levels
                    // matchCount is added to clearedCount.
                    matchCount = count - 3 + 1;
                    chickenScore += linePoints;
                    if (chickenLevel == 2 || chickenLevel == 3) {
                        statusFace = 1;
                    } else {
                        statusFace = 0;
                        clearedCount += matchCount;
                    }

                    found = true;
                }
            }

            // Horizontal: a wildcard takes its right neighbour's colour first and sets retry when
            // there is a column to its left. Otherwise it takes the left neighbour's colour.
            count = 0;
            retry = false;
            check = true;
            color = cellFrame[row][col];
            if (cellContent[row][col] == 2) {
                if (col + 1 < GameConfig.columnCount && (cellContent[row][col + 1] == 1 || cellContent[row][col + 1] == 2)) {
                    if (col > 0) {
                        retry = true;
                    }

                    color = cellFrame[row][col + 1];
                } else if (col > 0 && (cellContent[row][col - 1] == 1 || cellContent[row][col - 1] == 2)) {
                    color = cellFrame[row][col - 1];
                } else {
                    check = false;
                }
            }

            int startCol = col;
            int endCol = col;
            if (check) {
                // Counts left from the cell itself, then right from col + 1. startCol and endCol
                // bound the run.
                for (c = col; c >= 0 && (cellFrame[row][c] == color && cellContent[row][c] == 1 || cellContent[row][c] == 2); --c) {
                    ++count;
                    startCol = c;
                }

                for (c = col + 1; c < GameConfig.columnCount && (cellFrame[row][c] == color && cellContent[row][c] == 1 || cellContent[row][c] == 2); ++c) {
                    ++count;
                    endCol = c;
                }

                // With a wildcard that has pieces on both sides, the run in the right neighbour's
                // colour is scored if it is long enough. When the left neighbour's colour differs,
                // the row is then counted again in it, and the block below scores that run. One
                // wildcard can therefore complete two differently coloured lines in the same row.
                if (cellContent[row][col] == 2 && retry && cellFrame[row][col - 1] != color) {
                    if (count >= 3) {
                        // linePopupCol is one past the leftmost cleared column.
                        linePopupCol = startCol + 1;
                        linePopupRow = row;

                        for (c = startCol; c <= endCol; ++c) {
                            cellFlag[row][c] = 6;
                            cellCounts[row][c] = 0;
                        }

                        // Horizontal score: three cells give 500, a run of GameConfig.columnCount
                        // gives 5000, and other lengths give 2500. On chickenLevel 4 a horizontal
                        // line sets horizontalLineMade.
                        if (count == 3) {
                            linePoints = 500;
                        } else if (count == GameConfig.columnCount) {
                            linePoints = 5000;
                        } else {
                            linePoints = 2500;
                        }

                        if (chickenLevel == 4) {
                            horizontalLineMade = true;
                        }

                        matchCount = count - 3 + 1;
                        chickenScore += linePoints;
                        linePopupTimer = 10;
                        floatOffset += linePoints;
                        // In the horizontal case it is levels 1 and 2 that set statusFace instead
                        // of adding to clearedCount.
                        if (chickenLevel == 1 || chickenLevel == 2) {
                            statusFace = 1;
                        } else {
                            statusFace = 0;
                            clearedCount += matchCount;
                        }

                        found = true;
                    }

                    count = 0;
                    startCol = col;
                    endCol = col;
                    color = cellFrame[row][col - 1];

                    for (c = col; c >= 0 && (cellFrame[row][c] == color && cellContent[row][c] == 1 || cellContent[row][c] == 2); --c) {
                        ++count;
                        startCol = c;
                    }

                    for (c = col + 1; c < GameConfig.columnCount && (cellFrame[row][c] == color && cellContent[row][c] == 1 || cellContent[row][c] == 2); ++c) {
                        ++count;
                        endCol = c;
                    }
                }

                // Scores a horizontal run for an ordinary cell, or the left-colour recount for a
                // wildcard, using the same table as above.
                if (count >= 3) {
                    linePopupCol = startCol + 1;
                    linePopupRow = row;

                    for (c = startCol; c <= endCol; ++c) {
                        cellFlag[row][c] = 6;
                        cellCounts[row][c] = 0;
                    }

                    if (count == 3) {
                        linePoints = 500;
                    } else if (count == GameConfig.columnCount) {
                        linePoints = 5000;
                    } else {
                        linePoints = 2500;
                    }

                    if (chickenLevel == 4) {
                        horizontalLineMade = true;
                    }

                    matchCount = count - 3 + 1;
                    chickenScore += linePoints;
                    linePopupTimer = 10;
                    floatOffset += linePoints;
                    if (chickenLevel == 1 || chickenLevel == 2) {
                        statusFace = 1;
                    } else {
                        statusFace = 0;
                        clearedCount += matchCount;
                    }

                    found = true;
                }
            }

            // Down-right diagonal, where row and column rise together: a wildcard takes the colour
            // of the cell down-right, otherwise the cell up-left.
            count = 0;
            retry = false;
            check = true;
            color = cellFrame[row][col];
            if (cellContent[row][col] == 2) {
                if (col + 1 < GameConfig.columnCount && row + 1 < GameConfig.rowCount && (cellContent[row + 1][col + 1] == 1 || cellContent[row + 1][col + 1] == 2)) {
                    if (col > 0 && row > 0) {
                        retry = true;
                    }

                    color = cellFrame[row + 1][col + 1];
                } else if (col > 0 && row > 0 && (cellContent[row - 1][col - 1] == 1 || cellContent[row - 1][col - 1] == 2)) {
                    color = cellFrame[row - 1][col - 1];
                } else {
                    check = false;
                }
            }

            if (check) {
                startCol = col;
                endCol = col;
                startRow = row;
                endRow = row;
                c = col;
                // Walks up-left from the cell inclusive, then down-right from (row + 1, col + 1).
                // The start values keep the upper-left end and the end values keep the lower-right
                // end. Example: matching cells at (2,2), (3,3) and (4,4) with the call on (3,3)
                // give count 3, start (2,2) and end (4,4).
                for (r = row; r >= 0 && c >= 0
                        && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); --r, --c) {
                    ++count;
                    startCol = c;
                    startRow = r;
                }

                c = col + 1;
                for (r = row + 1; r < GameConfig.rowCount && c < GameConfig.columnCount
                        && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); ++r, ++c) {
                    ++count;
                    endCol = c;
                    endRow = r;
                }

                if (cellContent[row][col] == 2 && count < 3 && retry) {
                    if (count >= 3) {
                        linePopupCol = startCol + 1;
                        linePopupRow = row;

                        for (c = startCol; c <= endCol; ++c) {
                            cellFlag[row][c] = 6;
                            cellCounts[row][c] = 0;
                        }

                        if (count == 3) {
                            linePoints = 1000;
                        } else if (count == GameConfig.columnCount) {
                            linePoints = 7500;
                        } else {
                            linePoints = 5000;
                        }

                        if (chickenLevel == 4) {
                            diagonalLineMade = true;
                        }

                        matchCount = count - 3 + 1;
                        chickenScore += linePoints;
                        linePopupTimer = 10;
                        floatOffset += linePoints;
                        if (chickenLevel == 1 || chickenLevel == 2) {
                            statusFace = 1;
                        } else {
                            statusFace = 0;
                            clearedCount += matchCount;
                        }

                        found = true;
                    }

                    startCol = col;
                    endCol = col;
                    count = 0;
                    color = cellFrame[row - 1][col - 1];

                    c = col;
                    for (r = row; r >= 0 && c >= 0
                            && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); --r, --c) {
                        ++count;
                        startCol = c;
                        startRow = r;
                    }

                    c = col + 1;
                    for (r = row + 1; r < GameConfig.rowCount && c < GameConfig.columnCount
                            && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); ++r, ++c) {
                        ++count;
                        endCol = c;
                        endRow = r;
                    }
                }

                // Clears from the upper-left end, one row and one column per step, and puts
                // linePopupCol and linePopupRow one past that end. Diagonal score: 1000 for three cells,
                // 7500 for a run of GameConfig.columnCount, and 5000 otherwise. chickenLevel 4 sets
                // diagonalLineMade, and levels 1 and 3 set statusFace.
                if (count >= 3) {
                    linePopupCol = startCol + 1;
                    linePopupRow = startRow + 1;
                    c = startCol;

                    for (r = startRow; r <= endRow && c <= endCol; ++r, ++c) {
                        cellFlag[r][c] = 6;
                        cellCounts[r][c] = 0;
                    }

                    if (count == 3) {
                        linePoints = 1000;
                    } else if (count == GameConfig.columnCount) {
                        linePoints = 7500;
                    } else {
                        linePoints = 5000;
                    }

                    if (chickenLevel == 4) {
                        diagonalLineMade = true;
                    }

                    matchCount = count - 3 + 1;
                    chickenScore += linePoints;
                    linePopupTimer = 10;
                    floatOffset += linePoints;
                    if (chickenLevel == 1 || chickenLevel == 3) {
                        statusFace = 1;
                    } else {
                        statusFace = 0;
                        clearedCount += matchCount;
                    }

                    found = true;
                }
            }

            // Anti-diagonal: a wildcard takes the colour of the cell down-left, otherwise the cell
            // up-right.
            count = 0;
            check = true;
            color = cellFrame[row][col];
            if (cellContent[row][col] == 2) {
                if (col > 0 && row < GameConfig.rowCount - 1 && (cellContent[row + 1][col - 1] == 1 || cellContent[row + 1][col - 1] == 2)) {
                    color = cellFrame[row + 1][col - 1];
                } else if (row > 0 && col < GameConfig.columnCount - 1 && (cellContent[row - 1][col + 1] == 1 || cellContent[row - 1][col + 1] == 2)) {
                    color = cellFrame[row - 1][col + 1];
                } else {
                    check = false;
                }
            }

            if (check) {
                // startRow is the lower end of this diagonal, endRow the upper end
                startCol = col;
                endCol = col;
                startRow = row;
                endRow = row;
                c = col;
                // Walks up-right from the cell inclusive, then down-left from (row + 1, col - 1).
                // Example: cells at (5,1), (4,2) and (3,3) with the call on (4,2) give endRow 3,
                // endCol 3, startRow 5, startCol 1 and count 3.
                for (r = row; r >= 0 && c < GameConfig.columnCount
                        && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); --r, ++c) {
                    ++count;
                    endCol = c;
                    endRow = r;
                }

                c = col - 1;
                for (r = row + 1; r < GameConfig.rowCount && c >= 0
                        && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); ++r, --c) {
                    ++count;
                    startCol = c;
                    startRow = r;
                }

                if (cellContent[row][col] == 2 && col + 1 < GameConfig.columnCount && row - 1 >= 0 && count < 3) {
                    if (count >= 3) {
                        linePopupCol = startCol + 1;
                        linePopupRow = row;

                        for (c = startCol; c <= endCol; ++c) {
                            cellFlag[row][c] = 6;
                            cellCounts[row][c] = 0;
                        }

                        if (count == 3) {
                            linePoints = 1000;
                        } else if (count == GameConfig.columnCount) {
                            linePoints = 7500;
                        } else {
                            linePoints = 5000;
                        }

                        if (chickenLevel == 4) {
                            diagonalLineMade = true;
                        }

                        matchCount = count - 3 + 1;
                        chickenScore += linePoints;
                        linePopupTimer = 10;
                        floatOffset += linePoints;
                        if (chickenLevel == 1 || chickenLevel == 2) {
                            statusFace = 1;
                        } else {
                            statusFace = 0;
                            clearedCount += matchCount;
                        }

                        found = true;
                    }

                    count = 0;
                    color = cellFrame[row - 1][col + 1];
                    startCol = col;
                    endCol = col;
                    startRow = row;
                    endRow = row;

                    c = col;
                    for (r = row; r >= 0 && c < GameConfig.columnCount
                            && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); --r, ++c) {
                        ++count;
                        endCol = c;
                        endRow = r;
                    }

                    c = col - 1;
                    for (r = row + 1; r < GameConfig.rowCount && c >= 0
                            && (cellFrame[r][c] == color && cellContent[r][c] == 1 || cellContent[r][c] == 2); ++r, --c) {
                        ++count;
                        startCol = c;
                        startRow = r;
                    }
                }

                if (count >= 3) {
                    linePopupCol = startCol + 1;
                    linePopupRow = startRow + 1;
                    c = startCol;

                    // Clears from the lower-left end, with the row falling and the column rising,
                    // until it reaches the upper-right end. Scores as the other diagonal does:
                    // 1000, 7500 or 5000, with diagonalLineMade on chickenLevel 4.
                    for (r = startRow; r >= endRow && c <= endCol; --r, ++c) {
                        cellFlag[r][c] = 6;
                        cellCounts[r][c] = 0;
                    }

                    if (count == 3) {
                        linePoints = 1000;
                    } else if (count == GameConfig.columnCount) {
                        linePoints = 7500;
                    } else {
                        linePoints = 5000;
                    }

                    if (chickenLevel == 4) {
                        diagonalLineMade = true;
                    }

                    matchCount = count - 3 + 1;
                    chickenScore += linePoints;
                    linePopupTimer = 10;
                    floatOffset += linePoints;
                    if (chickenLevel == 1 || chickenLevel == 3) {
                        statusFace = 1;
                    } else {
                        statusFace = 0;
                        clearedCount += matchCount;
                    }

                    found = true;
                }
            }
        } catch (Exception e) {
            // neighbours outside the board end the search
        }

        // found stays true for any direction already scored, even if an exception stopped the
        // checks that follow it.
        return found;
    }

    /**
     * Returns the board and entity slots to their start-of-level state; changeScreen calls this
     * whenever screen 12 is entered. The cell arrays must already be at least GameConfig.rowCount
     * by GameConfig.columnCount, and the entity arrays GameConfig.entityCount long, or the loops
     * throw.
     */
    public final void resetBoard() {
        int slot;
        // Each entity slot gets -1 in its position, state and age entries and 0 in entitySpeed and
        // entityFrame.
        for (slot = 0; slot < GameConfig.entityCount; ++slot) {
            entityX[slot] = -1;
            entityY[slot] = -1;
            entityBrick[slot] = -1;
            entityState[slot] = -1;
            entityKind[slot] = -1;
            entitySpeed[slot] = 0;
            entityFrame[slot] = 0;
        }

        stackHeight = 0;
        liveEntityCount = 0;
        currentFrame = 0;

        // Every cell gets colour 0, content 0, flag -1 and count 0. The flag -1 differs from the 6
        // that marks a cleared cell.
        for (int row = 0; row < GameConfig.rowCount; ++row) {
            for (int col = 0; col < GameConfig.columnCount; ++col) {
                cellFrame[row][col] = 0;
                cellFlag[row][col] = -1;
                cellContent[row][col] = 0;
                cellCounts[row][col] = 0;
            }
        }

        playerX = GameConfig.startX;
        boardY = GameConfig.startY;
        movingLeft = false;
        movingRight = false;
        cameraX = 0;
        topStackedEntity = -1;
        gridX = GameConfig.gridStartX;
        matchCount = 0;
        clearedCount = 0;
        // levelTarget starts at 5 on every level except chickenLevel 5, where it starts at 100.
        if (chickenLevel != 5) {
            levelTarget = 5;
        } else {
            levelTarget = 100;
        }

        linePoints = 0;
        // levelStartScore takes a snapshot of the running total at the start of the board; the total itself
        // is kept.
        levelStartScore = chickenScore;
        missesLeft = 5;
        spawnCount = 0;
        statusFace = 0;
        statusFaceTimer = 0;
        active = false;
        collapsing = false;
    }

    /**
     * Draws a non-negative integer centred on x with its top at y. It uses fontImage, whose
     * glyphs are each GameConfig.digitWidth wide and ordered by digit value.
     */
    public final void drawDigits(int value, int x, int y) {
        if (value < 0) {
            value = 0;
        }

        int anchor = 0;
        int digitCount = 0;
        int rest = value;

        // Zero still counts as one digit, so 0 draws a single glyph.
        do {
            rest /= 10;
            ++digitCount;
        } while (rest > 0);

        // centre the number on x, then draw digits right to left
        x += GameConfig.digitWidth * digitCount >> 1;

        // The multiply happens before the shift, so x moves right by half the total width. Example
        // with digitWidth 8 and value 205: three digits move x right by 12. The digits 5, 0 and 2
        // are then drawn with left edges at x0+4, x0-4 and x0-12, spanning x0-12 to x0+12.
        do {
            x -= GameConfig.digitWidth;
            int digit = value % 10;
            graphics.setClip(x, y, GameConfig.digitWidth, GameConfig.digitHeight);
            // The clip shows one glyph cell, and shifting the strip left by digit times the width
            // puts that digit's glyph inside it. The clip stays set to the last digit drawn, so
            // later drawing must set its own clip.
            graphics.drawImage(fontImage, x - GameConfig.digitWidth * digit, y, anchor);
        } while ((value /= 10) > 0);
    }

    /**
     * Loads the image set shared by screens 2, 10 and 11. barPainter must already be assigned,
     * since its position is set first.
     */
    public final void loadGameImages() throws IOException {
        barPainter.x = GameConfig.spriteX;
        barPainter.y = GameConfig.spriteY;
        explosionImage = Image.createImage("/expl.png");
        highScoreImage = Image.createImage("/high_score.png");
        streamerImage = Image.createImage("/streamer.png");
        backdrop = Image.createImage("/bg.png");
        // language 1 or 4 selects level_n.png, 2 selects level_l.png, and any other value
        // selects level.png.
        if (language != 1 && language != 4) {
            if (language == 2) {
                levelLabelImage = Image.createImage("/level_l.png");
            } else {
                levelLabelImage = Image.createImage("/level.png");
            }
        } else {
            levelLabelImage = Image.createImage("/level_n.png");
        }
        scoreLabelImage = Image.createImage("/score.png");
        toAdvanceImage = Image.createImage("/to_advance.png");
        digitImage = Image.createImage("/digits.png");
        bonusesImage = Image.createImage("/bonuses.png");
        frozenImage = Image.createImage("/frozen.png");
        baseballImage = Image.createImage("/baseball.png");
        pawImage = Image.createImage("/paw.png");
        postImage = Image.createImage("/post.png");
        // Unlike the images, these Sprite objects are instance fields, so they belong to this
        // canvas object.
        birdSprite = new Sprite("bird");
        leafSprite = new Sprite("leaf");
        butterflySprite = new Sprite("batterfly");
        trackSprite = new Sprite("track");
        chrysalisSprite = new Sprite("chrysalis");
    }

    /**
     * Drops every reference loadGameImages created so the memory can be reclaimed; barPainter is
     * left alone.
     */
    public final void unloadGameImages() {
        System.out.println("unloadAcornAvalanche()");
        explosionImage = null;
        highScoreImage = null;
        streamerImage = null;
        backdrop = null;
        levelLabelImage = null;
        scoreLabelImage = null;
        toAdvanceImage = null;
        digitImage = null;
        bonusesImage = null;
        frozenImage = null;
        baseballImage = null;
        pawImage = null;
        postImage = null;
        birdSprite = null;
        leafSprite = null;
        butterflySprite = null;
        trackSprite = null;
        chrysalisSprite = null;
    }

    /**
     * Image set used only by screen 13.
     */
    public final void loadBackgroundImages() throws IOException {
        barPainter.x = GameConfig.spriteX;
        barPainter.y = GameConfig.spriteY;
        showdownBackdrop = Image.createImage("/I_bg.png");
        cellImage = Image.createImage("/cell.png");
        distantImage = Image.createImage("/distant.png");
        selectedImage = Image.createImage("/selected.png");
        nearImage = Image.createImage("/near.png");
    }

    /**
     * Only assigns null, so it works the same whether or not the set was loaded.
     */
    public final void unloadBackgroundImages() {
        System.out.println("unloadAcornShowdown()");
        showdownBackdrop = null;
        cellImage = null;
        distantImage = null;
        selectedImage = null;
        nearImage = null;
    }

    /**
     * Image set used only by screen 12. brickImages must already have at least seven slots,
     * because only its elements are assigned here.
     */
    public final void loadBrickImages() throws IOException {
        barPainter.x = GameConfig.spriteX;
        barPainter.y = GameConfig.spriteY;
        brickImages[0] = Image.createImage("/brick1.png");
        brickImages[1] = Image.createImage("/brick2.png");
        brickImages[2] = Image.createImage("/brick3.png");
        brickImages[3] = Image.createImage("/brick4.png");
        brickImages[4] = Image.createImage("/brick5.png");
        brickImages[5] = Image.createImage("/brick6.png");
        brickImages[6] = Image.createImage("/brick7.png");
        shovelImage = Image.createImage("/shovel.png");
        backdropImage = Image.createImage("/bgPolly.png");
        dustImage = Image.createImage("/dust.png");
    }

    /**
     * Clears the seven brick slots but keeps the array itself for the next load.
     */
    public final void unloadBrickImages() {
        System.out.println("unloadChickenBricks()");
        brickImages[0] = null;
        brickImages[1] = null;
        brickImages[2] = null;
        brickImages[3] = null;
        brickImages[4] = null;
        brickImages[5] = null;
        brickImages[6] = null;
        shovelImage = null;
        backdropImage = null;
        dustImage = null;
    }

    /**
     * Only screens 2 and 10 to 13 are handled; any other value returns without changing anything.
     */
    public final void changeScreen(int screen) throws IOException {
        if (screen == 2 || screen >= 10 && screen <= 13) {
            // Screens 2, 10 and 11 share one image set, so moving between two of them only sets
            // the input and ready flags. Nothing is reloaded and loadedScreen keeps its value.
            if (screen != 2 && screen != 10 && screen != 11 || this.loadedScreen != 2 && this.loadedScreen != 10 && this.loadedScreen != 11) {
                // Entering 13 or 12 again from itself restarts that screen's state but keeps its
                // images.
                if (screen == 13 && this.loadedScreen == 13) {
                    animFrame = 0;
                    bounceDelay = 16;
                    bouncePending = true;
                    bounceUp = false;
                    showdownIntroPending = true;
                } else if (screen == 12 && this.loadedScreen == 12) {
                    resetBoard();
                    statusFaceTimer = 1;
                    chickenIntroPending = true;
                } else {
                    // Each unload is skipped only for the set the target screen uses. System.gc
                    // runs before the load so the released images can be reclaimed before new ones
                    // are allocated. Example: moving from 13 to 12 unloads the game and background
                    // sets, loads the brick set and resets the board.
                    if (screen != 2 && screen != 10 && screen != 11) {
                        unloadGameImages();
                    }

                    if (screen != 13) {
                        unloadBackgroundImages();
                    }

                    if (screen != 12) {
                        unloadBrickImages();
                    }

                    System.gc();
                    if (screen != 2 && screen != 10 && screen != 11) {
                        if (screen == 13) {
                            loadBackgroundImages();
                            animFrame = 0;
                            bounceDelay = 16;
                            bouncePending = true;
                            bounceUp = false;
                            showdownIntroPending = true;
                        } else if (screen == 12) {
                            loadBrickImages();
                            resetBoard();
                            statusFaceTimer = 1;
                            chickenIntroPending = true;
                        }
                    } else {
                        // Loads the shared set for 2, 10 and 11 and enables input.
                        loadGameImages();
                        specialHintUnseen = true;
                        foxHintUnseen = true;
                    }

                    // If a load throws IOException, this line is never reached, so loadedScreen
                    // keeps the previous screen even though its images may already be released.
                    this.loadedScreen = screen;
                }
            } else {
                specialHintUnseen = true;
                foxHintUnseen = true;
            }
        }
    }

    public final void paint(Graphics g) {
        // Clips to the 176 by 204 screen before handing all drawing to render.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        render(g);
    }

    public final void keyPressed(int keyCode) {
        // Presses and releases are normalised by mapKeyCode before they reach the base canvas
        // pending-key methods.
        onKeyPressed(mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {
        onKeyReleased(mapKeyCode(keyCode));
    }

    public final void keyRepeated(int keyCode) {
        // The mapped value is discarded, so key repeats have no effect in this class.
        mapKeyCode(keyCode);
    }

    public final int mapKeyCode(int keyCode) {
        // Matches on the absolute value, so a code and its negation map the same way. Codes 1, 2,
        // 5, 6, 20, 21 and 22 become fixed negative values, and every other code is returned
        // unchanged with its sign.
        switch (Math.abs(keyCode)) {
            case 1:
                keyCode = -1;
                break;
            case 2:
                keyCode = -3;
                break;
            case 5:
                keyCode = -4;
                break;
            case 6:
                keyCode = -2;
                break;
            case 20:
                keyCode = -10;
                break;
            case 21:
                keyCode = -7;
                break;
            case 22:
                keyCode = -6;
        }

        return keyCode;
    }

    /*
     * Runs a falling-block puzzle on a board where every block covers two adjacent columns, so pieces
     * shift sideways two columns at a time and settled blocks can slip one column diagonally as they
     * fall. spawnShape picks and colours a layout, placeShape appends it to the block lists,
     * applyPendingMove steers it and updateFallSpeed times its descent. tryDropBlock and moveBlocks
     * let settled blocks fall, findMatchGroups and markMatch mark connected colours, settleBlocks
     * turns those marks into removals and removeMatchedBlocks takes them off the board and lists. All
     * of these share static state: the board cells, the parallel blockX, blockY, blockColor and
     * blockMove arrays sized by blockCount, and fallingStart, which splits settled blocks from the
     * falling piece. updateScene drives scenery, the danger level and the dialog keys, and
     * handleNameInput builds a high score name by multi-tap and writes it into the score table.
     */
    public static int pointsRemaining;

    /**
     * Handles keys while itemType is 0 to 2. A down key only sets fastDrop and returns with the key
     * still pending; left and right move pieceCol by two when both cells on that side are empty in
     * rows pieceRow - 1 and pieceRow. Any other key is left pending.
     */
    private void applyPlayerMove() {
        if (((hasPendingKey) && ((itemType == 0) || (itemType == 1) || (itemType == 2)))) {
            if (((keyCode == (-2)) || (keyCode == Canvas.KEY_NUM8))) {
                fastDrop = true;

                return;
            }
            switch (keyCode) {
                case -4:
                case Canvas.KEY_NUM6:
                    // Move right if the two cells to the right are free in both rows
                    if (((((board[pieceCol + 3][pieceRow - 1][0] == 0) && (board[pieceCol + 2][pieceRow
                            - 1][0] == 0)) && (board[pieceCol + 3][pieceRow][0] == 0)) && (board[pieceCol
                            + 2][pieceRow][0] == 0))) {
                        pieceCol = pieceCol + 2;
                    }

                    // Clearing the key even when the move was blocked stops one press from being
                    // applied again on a later call.
                    hasPendingKey = false;
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (((((board[pieceCol - 1][pieceRow - 1][0] == 0) && (board[pieceCol - 2][pieceRow
                            - 1][0] == 0)) && (board[pieceCol - 1][pieceRow][0] == 0)) && (board[pieceCol
                            - 2][pieceRow][0] == 0))) {
                        pieceCol = pieceCol - 2;
                    }

                    hasPendingKey = false;
                    break;
            }
        }
    }

    /**
     * Enters state 12 with itemType 3 + randomInt(3), outside the 0 to 2 range that applyPlayerMove
     * reacts to.
     */
    private void startFallingItem() {
        fastDrop = false;
        pieceRow = 2;
        itemType = (3 + randomInt(3));
        gameState = 12;
    }

    /**
     * Restarts at the spawn column with itemType randomInt(3), so applyPlayerMove accepts left and
     * right keys; frameCounter goes back to 0.
     */
    private void startSteerableItem() {
        bonusCountdown = 0;
        fastDrop = false;
        pieceCol = GameConfig.spawnColumn - 1;
        pieceRow = 2;
        itemType = randomInt(3);
        GameSounds.queueSound(13);
        frameCounter = 0;
        gameState = 12;
    }

    /**
     * The first five calls only count up explosionFrame; from the sixth on, since it is not reset
     * here, each call removes every block with a negative blockColor, updates the clear targets
     * and score, places the popup and sets gameState 2. Returns -1 after a pass, or the argument
     * while still waiting.
     */
    private int removeMatchedBlocks(int index) {
        if ((explosionFrame++ >= 5)) {
            comboTextX = 0;
            comboTextY = 0;
            int removed = 0;
            blocksCleared = 0;

            // Walking down from the end makes the swap-removal work: the last entry, moved into
            // the freed slot, sits at or above the current index and was already examined.
            for (index = blockCount; --index >= 0;) {
                int x = blockX[index];
                int y = blockY[index];
                if (blockColor[index] < 0) {
                    // Running sums of x and y feed the popup position, and both board columns of
                    // the block are emptied.
                    comboTextX = (comboTextX + x);
                    comboTextY = (comboTextY + y);
                    ++removed;
                    int row = y;
                    int col = x;
                    board[col][row][0] = 0;
                    board[col + 1][row][0] = 0;
                    blockCount--;
                    // Fill the freed slot with the last block of the list
                    x = blockX[blockCount];
                    y = blockY[blockCount];
                    blockX[index] = x;
                    blockY[index] = y;
                    // The moved block's colour is read back from its board cell rather than from
                    // its old blockColor entry.
                    blockColor[index] = board[x][y][0] & 255;
                    ++blocksCleared;
                    // In a bonus stage bonusStageType decides what counts: stage 0 counts every block,
                    // stage 1 counts only while specials cleared in settleBlocks remain, and stage
                    // 2 counts in findMatchGroups instead.
                    if ((inBonusStage)) {
                        switch (bonusStageType) {

                            case 0: {
                                blocksLeft--;
                                break;
                            }

                            case 1: {
                                if ((specialsCleared > 0)) {
                                    specialsCleared--;
                                    blocksLeft--;
                                }
                                break;
                            }
                        }
                    } else {
                        blocksLeft--;
                    }

                    GameSounds.queueSound(14);
                }
            }

            // Averages the removed cells and converts them to pixels; e.g. blocks at (4,6), (6,6),
            // (5,7) and (7,7) sum to 22 and 26, average 5 and 6 by integer division, so x = 5 *
            // cellWidth + cellWidth + boardLeft.
            if ((removed > 0)) {
                comboTextX /= removed;
                comboTextY /= removed;
                comboTextX = (comboTextX * GameConfig.columnStep);
                comboTextY = (comboTextY * GameConfig.cellHeight);
                comboTextX +=
                        (GameConfig.columnStep + GameConfig.boardLeft);
                comboTextY +=
                        (GameConfig.rowOffset + GameConfig.boardTop);
                comboTextTimer = 30;
            }

            // Each block beyond three is worth 500: six cleared give comboLevel 3 and 1500 points,
            // while three or fewer leave the score unchanged.
            comboLevel = (blocksCleared - 3);
            int points = 500 * comboLevel;
            if ((points > 0)) {
                avalancheScore += points;
            }

            // pointsRemaining is reduced only while positive and may end below zero.
            if ((pointsRemaining > 0)) {
                pointsRemaining -= points;
            }

            gameState = 2;
        }

        return index;
    }

    /**
     * Acts on even frameCounter values only. After frame 0 it drops the last block from the list,
     * then marks the new last block -1, adds 50 and starts a 10-frame effect in ring slot
     * (frameCounter / 2) % 10, so frame 26 uses slot 3. Repeated calls shrink blockCount by one
     * every two frames.
     */
    private void tallyRemainingBlocks() {
        if (((frameCounter & 1) == 0)) {
            if ((frameCounter != (0))) {
                if ((blockCount > 0)) {
                    --blockCount;
                }

            }
            if ((blockCount > 0)) {
                blockColor[blockCount - 1] = -1;
                avalancheScore += 50;
                int slot = frameCounter >> 1;
                slot %= 10;
                popupX[slot] = (GameConfig.columnStep * blockX[blockCount - 1] + GameConfig.boardLeft);
                // The effect starts 15 pixels above the block's top edge.
                popupY[slot] = (GameConfig.cellHeight * blockY[blockCount - 1] + GameConfig.boardTop - 15);
                popupTimers[slot] = 10;
            }
        }
    }

    /**
     * Turns the markers left by findMatchGroups into results for the blocks below blockIndex,
     * destroys recorded specials, flags their blocks, and clears every blockMove. Returns -1.
     */
    private int settleBlocks(int blockIndex) {
        while (--blockIndex >= 0) {
            int x = blockX[blockIndex];
            int y = blockY[blockIndex];
            int cell;
            // x must leave room for the block's second column x + 1.
            if (((x >= 0) && (x < GameConfig.boardColumns - 1)) && (y >= 0) && (y < GameConfig.boardRows)) {
                cell = board[x][y][0] & 255;
                // Low nibble 0 to 6 is a colour, so specials (13) are skipped. The high nibble is
                // groupId + 1 from markMatch or 11 from the small-group marker: 0x23 (group 1)
                // becomes -1 and is removed, while 0xB3 (group 10) becomes plain colour 3.
                if ((cell & 15) <= 6) {
                    // Blocks of a matched group are removed, others keep their colour
                    int groupNumber = (cell >> 4) - 1;
                    if (groupNumber < 10) {
                        cell = -1;
                    } else {
                        cell &= 15;
                    }

                    board[x][y][0] = cell;
                    board[x + 1][y][0] = cell;
                    blockColor[blockIndex] = cell;
                }
            }
        }
        // Specials recorded next to kept groups are set to -1. One special can be recorded more
        // than once, so the != -1 test makes specialsCleared count it once.
        if ((specialCount > 0)) {
            int pendingCount = specialCount;
            specialsCleared = (0);
            while ((--pendingCount >= 0)) {
                int x = specialX[pendingCount];
                int y = specialY[pendingCount];
                if (((x >= 0) && (x < (GameConfig.boardColumns - 1)) && (y >= 0) && (y < GameConfig.boardRows))
                        && (board[x][y][0] != (-1))) {
                    board[x][y][0] = (-1);
                    board[x + 1][y][0] = (-1);
                    specialsCleared++;
                }
            }

            // Blocks whose cell became -1 through a special are flagged for removeMatchedBlocks.
            int block = blockCount;
            while ((--block >= 0)) {
                int x = blockX[block];
                int y = blockY[block];
                if (((x >= 0) && (x < (GameConfig.boardColumns - 1)) && (y >= 0) && (y < GameConfig.boardRows))) {
                    if ((board[x][y][0] < 0)) {
                        blockColor[block] = (-1);
                    }
                }
            }

            if ((!inBonusStage)) {
                specialHit = true;
            }
        }

        // Every blockMove is reset so the next falling pass starts with no moves.
        blockIndex = blockCount;

        while ((--blockIndex >= 0)) {
            blockMove[blockIndex] = 0;
        }

        return blockIndex;
    }

    /**
     * Floods from each listed block whose cell is still an unmarked colour 0 to 6. Marked cells
     * carry a high nibble and read above 6, so each group is flooded only once. Groups of four or
     * more keep their marker and advance groupId; smaller ones are re-marked 0xB0 and lose their
     * specials through the restored specialCount.
     */
    private void findMatchGroups(int index) {
        while ((--index >= 0)) {
            int x = blockX[index];
            int y = blockY[index];
            int color;
            if (((x < 0) || (x >= GameConfig.boardColumns)) || (y < 0) || (y >= GameConfig.boardRows)) {
                continue;
            }

            color = board[x][y][0] & 255;
            if ((color <= 6)) {
                matchSize = (0);
                matchColor = color;
                int savedSpecialCount = specialCount;
                markMatch(x, y);
                // In bonus stage 2 only groups of four or more in bonusStageColor count toward
                // blocksLeft, by their full size.
                if (((matchSize > 3) && (inBonusStage))) {
                    switch (bonusStageType) {
                        case 2: {
                            if ((matchColor == bonusStageColor)) {
                                blocksLeft -= matchSize;
                            }
                            break;
                        }
                    }
                }

                if ((matchSize > 3)) {
                    groupId++;
                } else {
                    specialCount = savedSpecialCount;

                    // Small groups get the marker 0xb0 so they keep their colour when settled
                    for (int i = matchSize; --i >= 0;) {
                        int matchX = matchBuffer[i][0];
                        int matchY = matchBuffer[i][1];
                        if (((matchX < 0) || (matchX >= GameConfig.boardColumns)) || (matchY < 0) || (matchY
                                >= GameConfig.boardRows)) {
                            continue;
                        }

                        int low = board[matchX][matchY][0] & 15;
                        board[matchX][matchY][0] = (low | 176);
                    }
                }
            }
        }
    }

    /**
     * Tries in order to move the block straight down, down-left or down-right, and, only where x +
     * y is even, one column left or right in its own row. The board changes at once and the
     * destination cells get 4 in layer 1. blockX and blockY stay as they are: the move code goes
     * to blockMove for moveBlocks. Returns moved + 1 if the block moved.
     */
    private int tryDropBlock(int blockIndex, int moved) {
        int x;
        int y;
        int move = 0;
        x = blockX[blockIndex];
        y = blockY[blockIndex];

        int color = blockColor[blockIndex];
        if (((board[x][y + 1][0] == 0) && (board[x + 1][y + 1][0] == 0))) {
            board[x][y][0] = 0;
            board[x + 1][y][0] = 0;
            board[x][y + 1][0] = color;
            board[x + 1][y + 1][0] = color;
            board[x][y + 1][1] = 4;
            board[x + 1][y + 1][1] = 4;
            move = 5;
            moved++;
        } else if (((board[x - 1][y + 1][0] == 0) && (board[x][y + 1][0] == 0))) {
            board[x][y][0] = 0;
            board[x + 1][y][0] = 0;
            board[x - 1][y + 1][0] = color;
            board[x][y + 1][0] = color;
            board[x - 1][y + 1][1] = 4;
            board[x][y + 1][1] = 4;
            move = 1;
            moved++;
        } else if (((board[x + 1][y + 1][0] == 0) && (board[x + 2][y + 1][0] == 0))) {
            board[x][y][0] = 0;
            board[x + 1][y][0] = 0;
            board[x + 1][y + 1][0] = color;
            board[x + 2][y + 1][0] = color;
            board[x + 1][y + 1][1] = 4;
            board[x + 2][y + 1][1] = 4;
            move = 2;
            moved++;
        } else if (!((((x + y) & 1) != 0))) {
            if ((board[x - 1][y][0] == 0)) {
                board[x + 1][y][0] = 0;
                board[x - 1][y][0] = color;
                board[x - 1][y][1] = 4;
                move = 3;
                moved++;
            } else if ((board[x + 2][y][0] == 0)) {
                board[x][y][0] = 0;
                board[x + 2][y][0] = color;
                board[x + 2][y][1] = 4;
                move = 4;
                moved++;
            }
        }

        blockMove[blockIndex] = move;
        return moved;
    }

    /**
     * Applies the blockMove codes from tryDropBlock to the positions of blocks from index up to
     * blockCount, queuing sound 9 for diagonal moves. The do-while runs its body before testing,
     * so index must be below blockCount.
     */
    private void moveBlocks(int index) {
        do {
            int move = blockMove[index];
            int x = blockX[index];
            int y = blockY[index];
            switch (move) {
                case 1: {
                    x -= 1;
                    blockX[index] = x;
                    ++y;
                    blockY[index] = y;
                    GameSounds.queueSound(9);
                    break;
                }
                case 2: {
                    ++x;
                    blockX[index] = x;
                    ++y;
                    blockY[index] = y;
                    GameSounds.queueSound(9);
                    break;
                }
                case 3: {
                    x -= 1;
                    blockX[index] = x;
                    break;
                }
                case 4: {
                    ++x;
                    blockX[index] = x;
                    break;
                }
                case 5: {
                    ++y;
                    blockY[index] = y;
                    break;
                }
            }

            // When stillFalling is zero the loop ends after the first block, switching gameState to 3
            // and stopping the menu loop.
            if ((stillFalling == 0)) {
                gameState = 3;
                GameSounds.stopMenuLoop();
                return;
            }

            ++index;
        } while ((index < blockCount));

    }

    /**
     * Returns true at once if a cell under either column of any falling block holds a value above
     * 0. Otherwise, unless landed is already true, it adds to the accumulators and returns true
     * once a full cellHeight has built up, keeping the remainder. With cellHeight 12, fallSpeed 3 and
     * fallSpeedFraction 160, the counter reads 3, then 7 after a carry, then 10, then 14 after another carry,
     * so the fourth call returns true and leaves 2.
     */
    private boolean updateFallSpeed(boolean landed) {
        int i = fallingStart;

        do {
            int x = blockX[i];
            // Falling blocks keep y in half rows, so y >> 1 is the board row under test.
            int row = blockY[i] >> 1;
            if (((board[x][row + 1][0] > 0) || (board[x + 1][row + 1][0] > 0))) {
                return true;
            }

            ++i;
        } while ((i < blockCount));

        if (((!(landed)))) {
            fallOffset += fallSpeed;
            fallFraction += fallSpeedFraction;

            if ((fallFraction >= 256)) {
                ++fallOffset;
                fallFraction -= 256;
            }
            if ((fallOffset >= GameConfig.cellHeight)) {
                landed = true;
                fallOffset -= GameConfig.cellHeight;
            }
        }
        return landed;
    }

    /**
     * Applies one pending key to the falling piece unless fastDrop is set, then clears the key.
     * Every move first checks all falling blocks and changes nothing if any target is blocked, so
     * the piece moves whole or not at all. Returns the loop index, or the argument if no loop ran.
     */
    private int applyPendingMove(int index) {
        if (hasPendingKey && (!(fastDrop))) {
            boolean canMove = true;
            switch (keyCode) {
                case -4:
                case Canvas.KEY_NUM6:
                    index = blockCount;

                    // Moving right by two needs columns x + 2 and x + 3 free in each block's board
                    // row.
                    while ((--index >= fallingStart)) {
                        if (((board[blockX[index] + 2][blockY[index] >> 1][0] > 0) || (board[blockX[index] + 3][blockY[index]
                                >> 1][0] > 0))) {
                            canMove = false;
                            break;
                        }
                    }

                    if ((canMove)) {
                        index = blockCount;
                        while ((--index >= fallingStart)) {
                            blockX[index] = (blockX[index] + 2);
                        }
                        pieceCol = (pieceCol + 2);
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    index = blockCount;
                    // Moving left by two needs columns x - 2 and x - 1 free.
                    while ((--index >= fallingStart)) {
                        if (((board[blockX[index] - 2][blockY[index] >> 1][0] > 0) || (board[blockX[index]
                                - 1][blockY[index] >> 1][0] > 0))) {
                            canMove = false;
                            break;
                        }
                    }

                    if ((canMove)) {
                        index = blockCount;
                        while ((--index >= fallingStart)) {
                            blockX[index] = (blockX[index] - 2);
                        }
                        pieceCol = (pieceCol - 2);
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    // Rotate the piece by a quarter turn if every rotated block is free
                    index = blockCount;

                    // The rotated offset of (dx, dy) is (-dy, dx), so (2, 1) becomes (-1, 2). newY
                    // is in half rows, which is why it is bounded by boardSubRows and shifted
                    // right by 1 to read the board.
                    while ((--index >= fallingStart)) {
                        int newX = pieceCol - currentShape[index - fallingStart][1];
                        int newY = pieceRow + currentShape[index - fallingStart][0];
                        if (((newX < 0) || (newX >= GameConfig.boardColumns) || (newY < 0) || (newY
                                >= GameConfig.boardSubRows) || (board[newX][newY >> 1][0] > 0) || (board[newX
                                + 1][newY >> 1][0] > 0))) {
                            canMove = false;
                            break;
                        }
                    }
                    if ((canMove)) {
                        index = blockCount;
                        while ((--index >= fallingStart)) {
                            int shapeIndex = index - fallingStart;
                            int oldX = currentShape[shapeIndex][0];
                            // oldX holds dx during the swap, giving the same (-dy, dx) position
                            // checked above.
                            currentShape[shapeIndex][0] = (-currentShape[shapeIndex][1]);
                            currentShape[shapeIndex][1] = oldX;
                            blockX[index] = (pieceCol + currentShape[shapeIndex][0]);
                            blockY[index] = (pieceRow + currentShape[shapeIndex][1]);
                        }
                    }
                    break;
                case Canvas.KEY_NUM8:
                case (-2):
                    // Once fastDrop is set, later calls ignore keys until placeShape or startFallingItem
                    // clears it.
                    fastDrop = true;
                    break;
            }

            hasPendingKey = (false);
        }

        return index;
    }

    /**
     * Updates state outside the board on each call: counts down the popup, moves the drifting
     * object, and in gameState 1 or 12 may start blinks, the acorn, the bird and particles. It
     * then sets the danger level in dangerLevel and opens a dialog for key codes -6 and -7.
     * pauseReturnState is set to 7 unless one of those keys stores screenState in it.
     */
    private void updateScene() {
        pauseReturnState = 7;
        if ((comboTextTimer > 0)) {
            --comboTextTimer;
        }
        // The object moves right by its speed until x passes 176, then restarts left of 0 with a
        // new random offset and speed.
        if ((windBands[0][0] > 176)) {
            windBands[0][1] = (0);
            windBands[0][0] = (windBands[0][1] - 25 - randomInt(125));
            windBands[0][2] = (randomInt(5) + 1);
        } else {
            windBands[0][1] += windBands[0][2];
            windBands[0][0] += windBands[0][2];
        }
        if (((gameState == 1) || (gameState == 12))) {
            if ((blinkTimer == 0)) {
                // A blink picks one of the settled blocks below fallingStart and lasts 10 calls;
                // each call has a 1 in 100 chance of starting one.
                if ((fallingStart > 0)) {
                    if ((randomInt(100) == 0)) {
                        blinkTimer = 10;
                        blinkIndex = (randomInt(fallingStart));
                    }
                }
            } else {
                --blinkTimer;
            }
            if ((!(creatureActive))) {
                // The acorn runs through states 0 to 2. State 0 ends above y -15 or, with a 1 in
                // 30 chance while creatureFrame is 0 and y is below 150, moves to state 1. State 1
                // moves to state 2 at frame 11, and state 2 ends outside x -15 to 191 or y -10 to
                // 218.
                if ((randomInt(1000) == 0)) {
                    trackSprite.x = GameConfig.acornStartX;
                    creatureType = 0;
                    creatureY = GameConfig.screenHeight - GameConfig.acornHeight;
                    creatureFrame = 0;
                    creatureRising = false;
                    creatureActive = true;
                }
            } else {
                if ((creatureType == 0)) {
                    if ((creatureY < -15)) {
                        creatureActive = false;
                    }
                    if (((creatureFrame == 0) && (randomInt(30) == 0) && (creatureY
                            < 150))) {
                        creatureType = 1;
                        chrysalisSprite.x = GameConfig.acornStartX;
                    }
                }
                if ((creatureType == 1)) {
                    if ((creatureFrame >= 11)) {
                        creatureFrame = 0;
                        creatureType = 2;
                        creatureX = (GameConfig.acornStartX + 7);
                        creatureY = (creatureY + 15);
                    }
                }
                if (((creatureType == 2) && ((((creatureX < -15) || (creatureX > 191)) || (creatureY < -10))
                        || (creatureY > 218)))) {
                    creatureActive = false;
                }
            }
            if ((flockX <= (-40))) {
                // randomInt(1) is always 0, so a bird reappears whenever settled blocks exist. It
                // starts at x 140, y birdMinY + randomInt(40), and is flipped when randomInt(2) is
                // not 0.
                if (((fallingStart > 0) && (randomInt(1) == 0))) {
                    flockX = 140;
                    flockReversed = false;
                    birdSprite.y = (GameConfig.birdMinY + randomInt(40));
                    if (((randomInt(2) != 0))) {
                        flockReversed = true;
                    }
                }
            }
            // Each idle slot has a 1 in 800 chance per call of starting. Slots are spaced
            // screenWidth / 20 apart, starting 70 to the left.
            for (int i = 0; (i < 20); ++i) {
                if (((leafData[0][i] == 0) && (fallingStart > 0)) && (randomInt(800)
                        == 0)) {
                    leafData[0][i] = 1;
                    leafData[1][i] = GameConfig.screenWidth / 20 * i - 70;
                    leafData[2][i] = 0;
                    leafData[3][i] = randomInt(18);
                }
            }
        } else {
            blinkTimer = 0;
        }
        // dangerLevel drops from 4 until rowOffsets[dangerLevel] is at most blockCount; with
        // thresholds {0, 10, 20, 30, 40} and 25 blocks it stops at 2. In gameState 9 or 15, or
        // state 12 with itemType below 3, it stays 4.
        dangerLevel = 4;
        if (gameState != 9 && gameState != 15 && ((gameState != 12) || (itemType >= 3))) {
            while ((blockCount < rowOffsets[dangerLevel])) {
                --dangerLevel;
            }
            // At level 4, sound 10 repeats while warningTimer is running; the timer restarts at 25
            // on every level change.
            if ((dangerLevel == 4)) {
                if ((warningTimer > 0)) {
                    GameSounds.queueSound(10);
                }
            }
        }

        if ((dangerLevel != lastDangerLevel)) {
            warningTimer = 25;
        }

        lastDangerLevel = dangerLevel;
        if ((warningTimer > 0)) {
            --warningTimer;
        }
        // Both keys keep the previous screenState in pauseReturnState and set screenState to 2, and the
        // key is not cleared here.
        if (hasPendingKey && keyCode == (-6)) {
            GameSounds.stopWhenInactive();
            pauseReturnState = screenState;
            dialogOverlay.enterScreen(1);
            screenState = 2;
        }
        if (hasPendingKey && keyCode == -7) {
            GameSounds.stopWhenInactive();
            pauseReturnState = screenState;
            dialogOverlay.enterScreen(10);
            screenState = 2;
        }

    }

    /**
     * If placeShape left specialHintDue set, shows the hint dialog once first. It then picks a random
     * layout below pieceTypes and gives each of its nextPieceSize blocks 1 + randomInt(colorCount) as a
     * colour, leaving gameState 1. Returns -1 after colouring, otherwise the argument.
     */
    private int spawnShape(int blockIndex) {
        if ((specialHintDue)) {
            specialHintUnseen = false;
            screenState = 14;
            dialogReturnState = 7;
            dialogOverlay.enterScreen(16);
            isConfirming = true;
            specialHintDue = false;
        }
        nextPiece = (randomInt(pieceTypes));
        if ((nextPiece >= 0)) {
            nextPieceSize = pieceSizes[nextPiece];
            blockIndex = nextPieceSize;
            while ((--blockIndex >= 0)) {
                nextPieceColors[blockIndex] = (randomInt(colorCount) + 1);
            }

        }

        gameState = 1;
        return blockIndex;
    }

    /**
     * Puts the chosen layout at the spawn column, with row pieceRows of that layout, and appends
     * its blocks to the block lists. Returns true if the piece overlaps occupied cells or a
     * bonus-stage time limit has passed.
     */
    private boolean placeShape() {
        if ((endlessMode)) {
            endlessPiecesPlaced++;
        } else {
            piecesPlaced++;
        }
        fastDrop = false;
        boolean blocked = false;
        pieceCol = GameConfig.spawnColumn - 1;
        pieceRow = pieceRows[nextPiece];
        int i = nextPieceSize;

        // Copying the layout lets rotation in applyPendingMove change only currentShape.
        while ((--i >= 0)) {
            currentShape[i][0] = pieceShapes[nextPiece][i][0];
            currentShape[i][1] = pieceShapes[nextPiece][i][1];
        }

        i = 0;

        do {
            int x = pieceCol + currentShape[i][0];
            int y = pieceRow + currentShape[i][1];
            blockX[blockCount] = x;
            blockY[blockCount] = y;
            blockColor[blockCount++] = nextPieceColors[i];
            // The overlap test applies while y is at most boardRows and reads row y >> 1 because y
            // is in half rows. On the first clash the loop stops with that block already appended
            // and the rest left out.
            if (((y <= GameConfig.boardRows) && ((board[x][y >> 1][0] > 0)
                    || (board[x + 1][y >> 1][0] > 0)))) {
                blocked = true;
                break;
            }

            ++i;
        } while ((i < nextPieceSize));

        // The cooldown drops before the check, so after it is set to 4 it reads 3, 2 and 1 on the
        // next pieces and 0 on the fourth, when another special may appear.
        if ((cursorTileX > 0)) {
            --cursorTileX;
        }
        // Now and then one block of the new piece becomes a special block
        if (((!(inBonusStage)) && (avalancheLevel >= 3) && (blocksLeft <= dangerLimit)
                && (cursorTileX == 0))) {
            // Index blockCount - r - 1 with r = randomInt(nextPieceSize) picks one of the last
            // nextPieceSize entries, the new piece's blocks.
            blockColor[blockCount - randomInt(nextPieceSize) - 1] = 13;
            // While saveBytes[3] is 0 and avalancheLevel is exactly 3, specialHintUnseen moves into
            // specialHintDue once, for the next spawnShape call to show.
            if ((saveBytes[3] == 0)) {
                if (avalancheLevel == 3) {
                    specialHintDue = specialHintUnseen;
                    specialHintUnseen = false;
                }
            }

            cursorTileX = 4;
        }
        // In a bonus stage play ends on time: after 120000 ms (two minutes) in stages 0 and 1, and
        // after 180000 ms (three minutes) in stage 2.
        if ((inBonusStage)) {
            switch (bonusStageType) {
                case 0: {
                    if (levelTimeMs > 120000L) {
                        blocked = true;
                    }
                    break;
                }

                case 1: {
                    if (levelTimeMs > 120000L) {
                        blocked = true;
                    }
                    break;
                }

                case 2: {
                    if (levelTimeMs > 180000L) {
                        blocked = true;
                    }
                    break;
                }
            }

        }

        return blocked;
    }

    /**
     * Edits the name in nameBuffer by multi-tap, with cursorBlink counting calls since the last
     * key. Key code -6 stores the name and score in the table and saves state. Returns the loop
     * index used, or the argument.
     */
    private int handleNameInput(int index) {
        int keyIndex;

        cursorBlink++;

        // After 20 calls without a key the current letter is committed and the cursor moves on,
        // unless the slot is empty ('.') or at the last position.
        if (cursorBlink >= 20) {
            if (nameBuffer[cursorPos] != '.' && cursorPos < GameConfig.nameLength - 1) {
                cursorPos++;
                charIndex = 0;
                cursorBlink = 0;
            }
        }

        if (hasPendingKey) {
            hasPendingKey = false;

            // Multi-tap letter entry on the keys 2 to 9
            if (keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9
                    && cursorPos < GameConfig.nameLength) {
                keyIndex = keyCode - Canvas.KEY_NUM2;

                // Pressing a key other than the last one commits the current letter and advances;
                // on a full name the cursor stays on the last position.
                if (lastKey != keyCode) {
                    if (nameBuffer[cursorPos] != '.') {
                        charIndex = 0;
                        cursorPos++;
                        if (cursorPos == GameConfig.nameLength) {
                            cursorPos--;
                        }
                    }
                }

                // The letter is rebuilt each press as 'a' ('A' at position 0), plus the letter
                // counts of all lower keys, plus charIndex. With three letters on keys 2 and 3, a
                // second press of key 4 gives 'a' + 6 + 1 = 'h'.
                nameBuffer[cursorPos] = 97;
                if (cursorPos == 0) {
                    nameBuffer[cursorPos] = 65;
                }

                for (index = 0; index < keyIndex; index++) {
                    nameBuffer[cursorPos] += charSteps[index];
                }

                nameBuffer[cursorPos] += charIndex;
                charIndex++;

                // charIndex wraps after the key's last letter, so repeated presses cycle through
                // its letters.
                if (charIndex >= charSteps[keyIndex]) {
                    charIndex = 0;
                }

                cursorBlink = 0;

                lastKey = keyCode;

            } else {

                // Key code -7 clears the current slot; on a slot that is already empty it first
                // steps back, so repeated presses delete leftward. The next key starts at its
                // first letter.
                if (keyCode == -7) {
                    if (cursorPos > 0) {
                        if (nameBuffer[cursorPos] == '.') {
                            cursorPos--;
                        }
                    }
                    nameBuffer[cursorPos] = '.';
                    charIndex = 0;
                } else {
                    if (keyCode == -6) {
                        // Pads the table's last name with spaces up to nameLength before the shift
                        // below moves it down.
                        if (highScoreNames[highScoreCount - 1].length() < GameConfig.nameLength) {
                            for (index = 0; index < GameConfig.nameLength; index++) {
                                StringBuffer tmp;
                                String[] names =
                                        highScoreNames;
                                int entrySlot = highScoreCount - 1;
                                names[entrySlot] = (tmp = new StringBuffer()).append(
                                        names[entrySlot]).append(" ").toString();
                                if (highScoreNames[highScoreCount - 1].length()
                                        == GameConfig.nameLength) {
                                    break;
                                }
                            }
                        }

                        // The shift starts at index 10 in chickenScoreEntry, 5 in endlessMode and 0
                        // otherwise, moving each later entry down one and dropping the entry at
                        // the start. chickenScoreEntry records chickenScore instead of score.
                        int scoreIndex = 0;
                        int scoreValue = avalancheScore;
                        if ((chickenScoreEntry)) {
                            for (scoreIndex = 10, scoreValue = chickenScore;
                                 scoreIndex < highScoreCount - 1; scoreIndex++) {
                                highScoreNames[scoreIndex] = highScoreNames[scoreIndex + 1];
                                highScores[scoreIndex] = highScores[scoreIndex + 1];
                            }

                        } else {
                            if ((endlessMode)) {
                                for (scoreIndex = 5; scoreIndex < highScoreCount - 1;
                                     scoreIndex++) {
                                    highScoreNames[scoreIndex] = highScoreNames[scoreIndex + 1];
                                    highScores[scoreIndex] = highScores[scoreIndex + 1];
                                }
                            } else {
                                for (scoreIndex = 0; scoreIndex < highScoreCount -
                                        1; scoreIndex++) {
                                    highScoreNames[scoreIndex] = highScoreNames[scoreIndex + 1];
                                    highScores[scoreIndex] = highScores[scoreIndex + 1];
                                }
                            }
                        }
                        highScoreNames[highScoreCount - 1] = null;
                        // The stored name keeps any '.' placeholders still in nameBuffer.
                        highScoreNames[highScoreCount - 1] = new String(nameBuffer);
                        highScores[highScoreCount - 1] = scoreValue;
                        dialogOverlay.enterScreen(0);
                        screenState = 1;
                        GameSounds.stopWhenInactive();
                        chickenScoreEntry = false;
                        persistState(false);
                    }
                }
            }
        }

        return index;
    }

    /**
     * Recursive flood fill over the six neighbours in directionTable. ORing (groupId + 1) << 4
     * into a cell stops it from equalling matchColor again, so no cell is visited twice. Only the
     * first three cells go into matchBuffer. Neighbouring specials (value 13) are appended to
     * specialX and specialY, possibly repeatedly. Any exception silently ends that branch of the
     * fill.
     */
    public static final void markMatch(int x, int y) {
        try {
            // Shift binds more loosely than +, so this ORs in (groupId + 1) << 4.
            board[x][y][0] |= groupId + 1 << 4;
            if ((matchSize < 3)) {
                matchBuffer[matchSize][0] = x;
                matchBuffer[matchSize][1] = y;
            }

            ++matchSize;
            int direction = 6;

            while ((--direction >= 0)) {
                int nextX = x + directionTable[direction][0];
                int nextY = y + directionTable[direction][1];
                if (((nextX >= 0) && (nextX < GameConfig.boardColumns) && (nextY
                        >= 0) && (nextY < GameConfig.boardRows))) {
                    int cell;
                    if (((cell = board[nextX][nextY][0]) == 13)) {
                        specialX[specialCount] = nextX;
                        specialY[specialCount++] = nextY;
                    }

                    if ((cell == matchColor)) {
                        markMatch(nextX, nextY);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes the absolute value of the next int and its remainder by bound; a draw of -7 with bound
     * 3 gives 7 and then 1. A bound of 0 throws ArithmeticException, and a bound of 1 always gives
     * 0.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }
}
