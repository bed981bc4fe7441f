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
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * Picks the help file: 0 to 4 select a language file, and any other value falls back to
     * "/hlp".
     */
    public static int language;
    public static boolean introDone;
    public static int[] vals;
    public static int[] ys;
    public static int[] ticks;
    /**
     * Two blocks of 55 bytes each, filled in order from gamedata.bin by loadResources.
     */
    public static byte[][] gameData;
    public static boolean gameOver;
    public static boolean highScoreMode;
    public static boolean introDone2;
    /**
     * Raised in steps from 1 to 100 during loadResources, with a repaint after each step. A
     * failure inside the image and data block skips straight from the last value reached to 80.
     */
    public static int loadProgress;
    public static boolean pause;
    public static boolean over;
    public static int[] cellColors;
    public static int[] loadFraming;
    public static int bonusCount2;
    public static int lives2;
    public static int comboCount;
    public static int combo;
    public static int[][] bonusSprites;
    public static int[][] cloudSprites;
    public static int cloudTimer;
    public static boolean birdMirrored;
    public static int aliveTicks;
    public static boolean birdActive;
    public static boolean birdFlag;
    public static int birdFrame;
    public static int acornCount;
    public static int birdY;
    public static int bonusCount;
    public static int dropInterval;
    public static int[] nextDropRow;
    public static int[][] dropTable;
    public static boolean boardDirty;
    public static int[][] grid;
    public static boolean finished;
    public static boolean firstFrame;
    public static int menuSelection;
    public static boolean aiTurn;
    public static int cursorCol;
    public static int cursorRow;
    public static int nextStageID;
    public static int dropCount;
    public static int comboTimer;
    public static int bonusMultiplier;
    public static boolean hasNextLevel;
    public static int pendingCount;
    public static boolean cursorHidden;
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
    public static Image rollImage;
    public static Image scoreSprites;
    public static Image energyImage;
    public static Image menuBorderImage;
    public static int flashCounter;
    public static int animFrame;
    public static boolean armed;
    public static boolean helpShown;
    public static boolean bonusActive;
    public static int effectTimer;
    public static int floatOffset;
    public static int comboCol;
    public static int comboRow;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] ageA;
    public static int[] ageB;
    public static int[] ages;
    public static int[] entityState;
    public static int[] entitySpeed;
    public static int cursor;
    public static int columnTicker;
    public static int deltaTime;
    public static int idleTime;
    public static int[][] cellFrame;
    public static int[][] cellContent;
    public static int[][] cellFlag;
    public static Image boardImage;
    public static Image[] brickImages;
    public static Image backdropImage;
    public static Image fontImage;
    public static Image dustImage;
    public static int playerX;
    public static int boardY;
    public static boolean isFirstRun;
    public static boolean isTransition;
    public static int selectedCol;
    public static int cameraX;
    public static int cameraY;
    public static int gridX;
    public static int levelIndex;
    public static int bonusAmount;
    public static int highScoreValue;
    public static int bonus;
    public static int matchCount;
    public static int clearedCount;
    public static int hudValueB;
    public static int hudIndexC;
    public static int resetY;
    public static int timeLeft;
    public static boolean centerText;
    public static int bestScore;
    public static int bestTime;
    public static int bestCombo;
    /**
     * Indexed column first, [gridCols][gridRows], while cellFrame, cellContent and cellFlag are
     * indexed row first.
     */
    public static int[][] cellCounts;
    public static int cursorFlags;
    public static int cursorIndex;
    public static int cursorMode;
    public static int cursorCol2;
    public static int cursorRow2;
    public static int currentFrame;
    public static boolean active;
    public static boolean collapsing;
    public static boolean finished2;
    public static int[] jumpHeights;
    public static Image starImage;
    public static short[] pricePoints;
    public static boolean imagesReady;
    public static boolean isInputEnabled;
    public static boolean isCheatOn;
    public static boolean isConfirming;
    public static int cursorTileX;
    public static int bonusCountdown;
    public static int flashTimer;
    public static int pulseFrame;
    public static int comboTextX;
    public static int comboTextY;
    public static int comboLevel;
    public static int comboTimer2;
    public static int animState;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    public static int cooldownTarget;
    public static int hudSpriteHeight;
    public static long startTimeMs;
    public static long currentTimeMs;
    public static long elapsedTimeMs;
    public static int rewardA;
    public static int rewardB;
    public static int rewardC;
    public static int rewardD;
    public static long totalTimeMs;
    public static long lastTickMs;
    public static long frameTimeMs;
    public static int soundVolume;
    public static int musicVolume;
    public static long lastSaveMs;
    public static long lastLoadMs;
    public static long lastAnimMs;
    public static int mouseX;
    public static int mouseY;
    public static String[] highScoreNames;
    public static int[] highScores;
    /**
     * One of the few per-instance fields; most other state is static and shared through the class
     * rather than the canvas object.
     */
    public int anchorIndex;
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
    public static int accelX;
    public static int accelY;
    public static int accumCounter;
    public static int accumFraction;
    public static int lives;
    public static boolean isMenuVisible;
    public static int volumeLevel;
    public static int dangerLimit;
    public static boolean bonusActive2;
    public static int bonusStage;
    public static int challengeColor;
    public static int creditsY;
    public static int creditsSpeed;
    public static int[] buttonX;
    public static int[] buttonY;
    public static boolean isButtonPressed;
    public static boolean isButtonHeld;
    /**
     * Created by loadResources with exactly as many slots as the help file's leading count byte;
     * reloadHelpText reuses the array without resizing it.
     */
    public static String[] helpLines;
    public static byte[] saveBytes;
    public static HudPanel dialogOverlay;
    public static boolean isLevelLoaded;
    /**
     * Set to 0 by the constructor. onKeyPressed checks for the value 13 to decide how the clear
     * key is mapped.
     */
    public static int screenState;
    public static Image explosionImage;
    public static Image flashImage;
    public static Image frameImage;
    public static Image logoImage;
    public static Image gameOverImage;
    public static Image imgCloud1;
    public static Image imgCloud2;
    public static Image bonusesImage;
    public static Image altSpriteA;
    public static Image altSpriteB;
    public static Image imgFoxyPf;
    public static Image imgFoxy;
    public static Image highLevelImage;
    public static Image imgBasketSide;
    public static Image imgBc;
    public static Image imgEmotion;
    public static Image imgEmotion1;
    public static int[] rowOffsets;
    public static Graphics graphics;
    public static int nextX;
    public static int nextY;
    public static int colPos;
    public static int cursorY;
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
    public static int[] animSequence;
    /**
     * Eleven lists of coordinate pairs, each holding from one to five pairs.
     */
    public static int[][][] enemyPaths;
    public static Image buttonImageA;
    public static Image buttonImageB;
    public static Image buttonImageC;
    public static Image digitImage;
    public static int blockCount;
    public static int fallingStart;
    public static int markerSetIndex;
    public static int actionCode;
    /**
     * Set by onKeyPressed and cleared by onKeyReleased, so it stays true only while a key is held.
     * keyCode keeps the last press even after release.
     */
    public static boolean hasPendingKey;
    public static int keyCode;
    public static int stateCode;
    public static Image imgAcorns;
    public static Image backdrop;
    public static boolean endless;
    public int moveCount;
    /**
     * Six (dx, dy) offsets. The two horizontal steps move by 2 with dy 0, and the four diagonal
     * steps move by 1 on each axis.
     */
    public static int[][] directionTable;
    public static int[][] matchBuffer;
    public static int groupId;
    public static int clearedCount2;
    public static int matchColor;
    public static int matchSize;
    public static int bonusAmount2;
    public static int dragDx;
    public static int dragDy;
    public static int gridHint;
    public static int gridHintRow;
    /**
     * Six pairs, which is enough room for the largest entry in levelLayouts (six offsets).
     */
    public static int[][] currentShape;
    public static int currentLevelIndex;
    public static int blockSize;
    public static int[] blockVariants;
    /**
     * Six offset lists. Their lengths are 2, 3, 4, 3, 4 and 6, the same values as pieceCols.
     */
    public static int[][][] levelLayouts;
    public static int[] pieceRows;
    /**
     * pieceCols[i] equals levelLayouts[i].length for all six entries; for example, entry 5 is 6
     * and levelLayouts[5] holds six pairs.
     */
    public static int[] pieceCols;
    public static TextRenderer textRenderer;
    public static Font fontMedium;
    public static Font fontSmall;
    public Sprite birdSprite;
    public Sprite leafSprite;
    public Sprite butterflySprite;
    public Sprite acornSprite;
    public Sprite cloudSprite;
    public static Sprite chickenSprite;
    /**
     * highlightIndex and lastHighlightIndex both start at -1, set per instance at construction.
     */
    public int highlightIndex = -1;
    public static Image cursorImage;
    private int lastHighlightIndex = -1;
    public static int pendingAction = -1;

    static {
        // Runs once when the class is loaded, before any constructor. Many arrays take their sizes
        // from GameConfig, so those constants fix the board and entity capacities for the whole
        // run.
        language = 0;
        introDone = true;
        vals = new int[10];
        ys = new int[10];
        ticks = new int[10];
        gameData = new byte[2][55];
        highScoreMode = false;
        introDone2 = false;
        loadProgress = 0;
        over = false;
        cellColors = new int[]{42, 35, 49, 51};
        loadFraming = new int[]{42, 35, 49, 55};
        bonusCount2 = 0;
        lives2 = 0;
        comboCount = 0;
        combo = 0;
        bonusSprites = new int[4][20];
        // Only the first of the four rows starts non-zero.
        cloudSprites = new int[][]{{0, 5, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        cloudTimer = -40;
        birdMirrored = false;
        aliveTicks = -1;
        birdActive = false;
        birdFlag = false;
        birdFrame = 0;
        acornCount = 0;
        birdY = 0;
        bonusCount = 0;
        dropInterval = 8;
        // Same length, 320, as the block arrays below.
        nextDropRow = new int[320];
        // Has the same column and row dimensions as board.
        dropTable = new int[GameConfig.tileCols][GameConfig.tileRows];
        // A fixed 9 by 9 grid, not sized from GameConfig.
        grid = new int[9][9];
        finished = true;
        firstFrame = true;
        menuSelection = 0;
        aiTurn = false;
        cursorCol = 0;
        cursorRow = 0;
        nextStageID = 0;
        dropCount = 0;
        comboTimer = 0;
        bonusMultiplier = 0;
        hasNextLevel = false;
        pendingCount = 0;
        cursorHidden = false;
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
        armed = false;
        helpShown = false;
        bonusActive = false;
        effectTimer = 0;
        floatOffset = 0;
        comboCol = 0;
        comboRow = 0;
        entityX = new int[GameConfig.entityCapacity];
        entityY = new int[GameConfig.entityCapacity];
        ageA = new int[GameConfig.entityCapacity];
        ageB = new int[GameConfig.entityCapacity];
        ages = new int[GameConfig.entityCapacity];
        entityState = new int[GameConfig.entityCapacity];
        entitySpeed = new int[GameConfig.entityCapacity];
        cursor = 0;
        // cellFrame, cellContent and cellFlag are parallel row-first grids of the same size.
        cellFrame = new int[GameConfig.gridRows][GameConfig.gridCols];
        cellContent = new int[GameConfig.gridRows][GameConfig.gridCols];
        cellFlag = new int[GameConfig.gridRows][GameConfig.gridCols];
        brickImages = new Image[7];
        playerX = GameConfig.playerStartX;
        boardY = GameConfig.playerStartY;
        isFirstRun = false;
        isTransition = false;
        selectedCol = -1;
        cameraX = 0;
        cameraY = 0;
        gridX = GameConfig.startGridX;
        levelIndex = 0;
        bonusAmount = 0;
        highScoreValue = 0;
        bonus = 0;
        matchCount = 0;
        clearedCount = 0;
        hudValueB = 0;
        hudIndexC = 5;
        resetY = 30;
        timeLeft = 0;
        centerText = false;
        bestScore = 0;
        bestTime = 0;
        bestCombo = 0;
        cellCounts = new int[GameConfig.gridCols][GameConfig.gridRows];
        cursorFlags = 0;
        active = false;
        collapsing = false;
        finished2 = false;
        // Five values.
        jumpHeights = new int[]{40, 35, 35, 35, 30};
        pricePoints = new short[]{585, 512, 683};
        imagesReady = true;
        isInputEnabled = true;
        isCheatOn = false;
        animState = 0;
        bonusB = 0;
        bonusC = 0;
        bonusD = 0;
        hudSpriteHeight = -1;
        rewardA = -1;
        rewardB = 0;
        rewardC = 0;
        rewardD = 0;
        totalTimeMs = 0L;
        lastTickMs = 0L;
        frameTimeMs = 0L;
        soundVolume = 0;
        musicVolume = 0;
        lastSaveMs = 0L;
        lastLoadMs = 0L;
        lastAnimMs = 0L;
        mouseX = 0;
        mouseY = 0;
        // highScoreNames and highScores are parallel arrays with GameConfig.stringSlots entries
        // each.
        highScoreNames = new String[GameConfig.stringSlots];
        highScores = new int[GameConfig.stringSlots];
        lastKey = -1;
        charIndex = 0;
        nameBuffer = new char[GameConfig.charBufferSize];
        cursorPos = 0;
        lives = 0;
        volumeLevel = 5;
        bonusStage = 0;
        challengeColor = 0;
        buttonX = new int[12];
        buttonY = new int[12];
        saveBytes = new byte[]{0, 0, 0, 0};
        isLevelLoaded = false;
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
        animSequence = new int[]{0, 1, 2, 1, 3, 2, 3, 2, 3, 1, 4, 5};
        enemyPaths = new int[][][]{{{9, 6}}, {{7, 6}, {11, 6}}, {{9, 6}}, {{9, 4}, {7, 6}, {11, 6}}, {{8, 5}, {10, 7}},
                {{7, 4}, {11, 4}, {9, 6}}, {{7, 6}, {11, 6}}, {{5, 6}, {9, 6}, {13, 6}}, {{9, 6}},
                {{7, 4}, {11, 6}, {5, 6}, {13, 6}}, {{5, 4}, {13, 4}, {9, 6}, {5, 8}, {13, 8}}};
        hasPendingKey = false;
        // The dy values come in three pairs: -1 for the first two offsets, 0 for the middle two
        // and +1 for the last two.
        directionTable = new int[][]{{-1, -1}, {1, -1}, {-2, 0}, {2, 0}, {-1, 1}, {1, 1}};
        matchBuffer = new int[3][2];
        currentShape = new int[6][2];
        currentLevelIndex = -1;
        blockVariants = new int[10];
        levelLayouts = new int[][][]{{{-1, 0}, {1, 0}}, {{0, -1}, {-1, 1}, {1, 1}}, {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}},
                {{0, -2}, {0, 0}, {0, 2}}, {{0, -2}, {-1, 0}, {1, 0}, {0, 2}},
                {{-2, -1}, {0, -1}, {2, -1}, {-2, 1}, {0, 1}, {2, 1}}};
        // Has seven entries, one more than levelLayouts and pieceCols.
        pieceRows = new int[]{0, 1, 1, 2, 2, 1, 1};
        pieceCols = new int[]{2, 3, 4, 3, 4, 6};
    }

    /**
     * The constructor does only light work; the heavy loading sits in loadResources.
     */
    public GameCanvas(AcornAvalanche avalanche) {
        anchorIndex = 0;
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
        fontMedium = Font.getFont(64, 1, 0);
        loadProgress = 4;
        repaint();
        fontSmall = Font.getFont(64, 1, 8);
        loadProgress = 7;
        repaint();
        textRenderer = new TextRenderer("/screentype");
        loadProgress = 10;
        repaint();
        // The new instance is not kept in any field here.
        new DataTables();
        loadProgress = 20;
        repaint();
        initState(true);
        loadProgress = 30;
        repaint();
        for (int idx = 0; idx < GameConfig.charBufferSize; idx++) {
            nameBuffer[idx] = '.';
        }
        // Clears only the first row of bonusSprites; the other three rows keep their values.
        for (int idx = 0; idx < 20; idx++) {
            bonusSprites[0][idx] = 0;
        }
        loadProgress = 40;
        repaint();
        // Every step from cursor.png through gamedata.bin shares one catch. The first exception
        // abandons all later loads in the block, leaving those images, helpLines or gameData
        // unset, and loading carries on at 80.
        try {
            cursorImage = Image.createImage("/cursor.png");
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
            chickenSprite = new Sprite("chicken");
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
            (dataStream = getClass().getResourceAsStream("/gamedata.bin")).read(gameData[0]);
            dataStream.read(gameData[1]);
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
}
