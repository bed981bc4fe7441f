package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvalancheScreen extends BaseCanvas implements Runnable {
    // ---------- Static fields ----------
    public static int level = 0;
    public static boolean isSoundOn = true;
    public static int[] slotValues = new int[10];
    public static int[] slotTimers = new int[10];
    public static int[] slotStates = new int[10];
    public static byte[][] gameData = new byte[2][55];
    public static boolean isReady;
    public static boolean isPaused = false;
    public static boolean isGamePaused = false;
    public static int loadProgress = 0;
    public static boolean isLoaded;
    public static boolean pausedByCall = false;
    /**
     * Holds character codes for '*', '#', '1', '3'. The alternate entry below differs only in its
     * last code, which is '7'.
     */
    public static int[] cheatCode = {0x2A, 0x23, 0x31, 0x33};
    public static int[] cheatCodeAlt = {0x2A, 0x23, 0x31, 0x37};
    public static int dialogMode = 0;
    public static int error = 0;
    public static int guest = 0;
    public static int highScore = 0;
    public static int[][] bubbleState = new int[4][20];
    /**
     * Only the first screen has a non-zero entry.
     */
    public static int[][] autoMoveScreens = {{0,5,1},{0,0,0},{0,0,0},{0,0,0}};
    public static int screenX = -40;
    public static boolean isScrolling = false;
    public static int toScreenHovered = -1;
    public static boolean isFoxy = false;
    public static boolean foxyMoving = false;
    public static int foxyState = 0;
    public static int itemY = 0;
    public static int px = 0;
    public static int py = 0;
    public static int bonusRatio = 8;
    public static int[] cellBuffer = new int[320];
    public static int[][] grid = new int[Constants.GRID_COLUMNS][Constants.GRID_ROWS];
    public static boolean gridChanged;
    public static int[][] matrix = new int[9][9];
    public static boolean showHints = true;
    public static boolean showIntro = true;
    public static int moveCount = 0;
    public static boolean isMoving = false;
    public static int moveX = 0;
    public static int moveY = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    public static int stepX = 0;
    public static int stepY = 0;
    public static boolean isDropping = false;
    public static int dropTimer = 0;
    public static boolean isFalling = false;
    public static boolean isLanded = false;
    public static boolean hasBonus;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int selectedX = -1;
    public static int selectedY = -1;
    public static int hoverX = -1;
    public static int hoverY = -1;
    public static boolean firstDraw = true;
    public static boolean redrawAll = false;
    public static int cellSize = 16;
    public static Image cellImage;
    public static Image distantImage;
    public static Image selectedImage;
    public static Image nearImage;
    public static Image infoBgImage;
    public static int speed = 8;
    public static int frame = 0;
    public static boolean isBlinking = false;
    public static boolean isShaking = false;
    public static boolean isFlashing = false;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int flashTimer = 0;
    public static int blinkTimer = 0;
    public static int[] particleX = new int[Constants.ITEM_COUNT];
    public static int[] particleY = new int[Constants.ITEM_COUNT];
    public static int[] particleDx = new int[Constants.ITEM_COUNT];
    public static int[] particleDy = new int[Constants.ITEM_COUNT];
    public static int[] particleType = new int[Constants.ITEM_COUNT];
    public static int[] particleLife = new int[Constants.ITEM_COUNT];
    public static int[] particleFrame = new int[Constants.ITEM_COUNT];
    public static int particleCount = 0;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int boardWidth;
    public static int[][] board = new int[Constants.BOARD_HEIGHT][Constants.BOARD_WIDTH];
    public static int[][] boardMarks = new int[Constants.BOARD_HEIGHT][Constants.BOARD_WIDTH];
    public static int[][] boardFlags = new int[Constants.BOARD_HEIGHT][Constants.BOARD_WIDTH];
    public static Image shovelImage;
    public static Image[] brickImages = new Image[7];
    public static Image pollyBgImage;
    public static Image pollyFontImage;
    public static Image dustImage;
    public static int shovelX = Constants.SHOVEL_BASE_X + 30;
    public static int shovelY = Constants.SHOVEL_BASE_Y + 40;
    public static boolean isDigging = false;
    public static boolean isThrowing = false;
    public static int pickedIndex = -1;
    public static int pickedX = 0;
    public static int pickedY = 0;
    public static int counterValue = Constants.COUNTER_START;
    public static int score = 0;
    public static int levelScore = 0;
    public static int bonusScore = 0;
    public static int comboCount = 0;
    public static int chainCount = 0;
    public static int acornCount = 0;
    public static int lineCount = 0;
    public static int lives = 5;
    public static int timeLeft = 30;
    public static int timeTick = 0;
    public static boolean isTimeUp = false;
    public static int tickCount = 0;
    public static int tickDelay = 0;
    public static int wobble = 0;
    public static int[][] boardCopy = new int[Constants.BOARD_WIDTH][Constants.BOARD_HEIGHT];
    public static int dustFrame = 0;
    public static int dustX;
    public static int dustY;
    public static int cloudX;
    public static int cloud2X;
    public static int cloudY;
    public static boolean isCloudMoving = false;
    public static boolean isStarVisible = false;
    public static boolean isRaining = false;
    public static int[] special = {40,35,35,35,30};
    public static Image starImage;
    public static short[] noteValues = {585,512,683};
    public static boolean bonusHovered0 = true;
    public static boolean bonusHovered1 = true;
    public static boolean bonusHovered2 = false;
    public static boolean bonusHovered3;
    public static int starX;
    public static int starY;
    public static int starFrame;
    public static int starTimer;
    public static int emotionX;
    public static int emotionY;
    public static int emotionFrame;
    public static int emotionTimer;
    public static int bonusActive = 0;
    public static int bonusSize = 0;
    public static int RESISTANCE = 0;
    public static int bonusMaxTimer = 0;
    public static int bonusTimer;
    public static int bonusIndex = -1;
    public static long startTime;
    public static long pauseTime;
    public static long elapsedTime;
    public static int timerIndex = -1;
    public static int timerValue = 0;
    public static int timerMax = 0;
    public static int timerStep = 0;
    public static long frozenStart = 0L;
    public static long frozenPause = 0L;
    public static long frozenElapsed = 0L;
    public static int frozenTime = 0;
    public static int frozenMax = 0;
    public static long baseballStart = 0L;
    public static long baseballPause = 0L;
    public static long baseballElapsed = 0L;
    public static int baseballTime = 0;
    public static int baseballMax = 0;
    public static String[] highScoreNames = new String[Constants.HIGH_SCORE_COUNT];
    public static int[] highScoreValues = new int[Constants.HIGH_SCORE_COUNT];
    public int menuIndex;
    public int menuOffset;
    public static int newHighScoreRank = -1;
    public static int nameIndex = 0;
    public static char[] nameChars = new char[Constants.NAME_LENGTH];
    public static int nameLetter = 0;
    public int[] menuItemCounts;
    public static int foxyX;
    public static int foxyY;
    public static int foxyFrame;
    public static int pawX;
    public static int pawY;
    public static int pawFrame;
    public static int postFrame = 0;
    public static boolean isPostVisible;
    public static int postDelay = 5;
    public static int postTimer;
    public static boolean isBcVisible;
    public static int bcX = 0;
    public static int bcY = 0;
    public static int bcFrame;
    public static int bcTimer;
    public static int[] cloudXs = new int[12];
    public static int[] cloudYs = new int[12];
    public static boolean isSoundPlaying;
    public static boolean isMusicOn;
    public static String[] dialogType;
    public static byte[] settings = {0, 0, 0, 0};
    public static ScreenManager screenManager;
    public static boolean isSaved = false;
    public static int state;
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
    public static int[] scoreSteps = {0, 10, 20, 30, 40};
    public static Graphics offscreenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Random random = new Random();
    public long lastFrameTime;

    public static int     benchItemCount   = 0;
    /**
     * The same columns-by-rows indexing as grid, with two values per cell.
     */
    public static int[][][] shopItems      = new int[Constants.GRID_COLUMNS][Constants.GRID_ROWS][2]; // [column][row][0] = 15 marks a border cell
    public static int[]   benchItems       = new int[320];
    public static int[]   benchKindCount   = new int[320];
    public static int[]   benchPX = new int[320];
    public static int[]   benchPY = new int[320];
    public static int[]   sX = new int[16];
    public static int[]   sY = new int[16];
    public static int[]   patternMap = {0,1,2,1,3,2,3,2,3,1,4,5};

    // Coordinate pairs per pattern; replaced in loadResources()
    public static int[][][] levelPatterns = {
        {{9,6}},{{7,6},{11,6}},{{9,6}},{{9,4},{7,6},{11,6}},
        {{8,5},{10,7}},{{7,4},{11,4},{9,6}},{{7,6},{11,6}},
        {{5,6},{9,6},{13,6}},{{9,6}},{{7,4},{11,6},{5,6},{13,6}},
        {{5,4},{13,4},{9,6},{5,8},{13,8}}
    };

    public static Image levelImage;
    public static Image toAdvanceImage;
    public static Image scoreImage;
    public static Image digitsImage;
    public static int digitsWidth;
    public static int digitsHeight;
    public static int levelImageX;
    public static int levelImageY;

    // ---------- Key state ----------
    public static boolean isUp = false;  // a key is held down
    public static int lastKey;
    public static int keyRepeat;
    public static Image acornsImage;
    public static Image backgroundImage;
    public static boolean isLoading;
    public int loadStep;

    // ---------- Bee state ----------
    public static int[][] beeOffsets = {{-1,-1},{1,-1},{-2,0},{2,0},{-1,1},{1,1}};
    public static int[][] beePositions = new int[3][2];
    public static int beeX;
    public static int beeY;
    public static int beeDx;
    public static int beeDy;
    public static int beeFrame;
    public static int beeTimer;
    public static int beeTarget;
    public static int beeSpeed;
    public static int beeState;
    public static int[][] beeTargets = new int[6][2];
    public static int beeCount = -1;
    public static int beeIndex;
    public static int[] bee = new int[10];
    /**
     * Each entry is a list of {dx,dy} offsets, with 2, 3, 4, 3, 4 and 6 offsets in turn.
     */
    public static int[][][] neighborOffsets = {
        {{-1,0},{1,0}},
        {{0,-1},{-1,1},{1,1}},
        {{-1,-1},{1,-1},{-1,1},{1,1}},
        {{0,-2},{0,0},{0,2}},
        {{0,-2},{-1,0},{1,0},{0,2}},
        {{-2,-1},{0,-1},{2,-1},{-2,1},{0,1},{2,1}}
    };
    /**
     * Has seven entries while agrSpeed has six, so an index of 6 is valid only for agrLevel.
     */
    public static int[] agrLevel        = {0,1,1,2,2,1,1};
    public static int[] agrSpeed        = {2,3,4,3,4,6};

    public static ScreenTypes screenType;
    public static Font font;
    public static Font font2;

    public Sprite bonusSprite, uberSprite, initBugSprite, trackSprite, chrysalisSprite;
    public static Sprite chickenSprite;
    public boolean isStarted = false;

    /**
     * Loads only the logo before starting the thread, and ignores a failure so the screen can
     * still be built. The menu counts and state 0 are set before the thread starts so that run()
     * sees them.
     */
    public AvalancheScreen(AcornAvalanche avalanche) {
        menuIndex = 0;
        // Holds one item count per menu. Menus 5 and 7 have four items.
        menuItemCounts = new int[]{3, 3, 3, 3, 3, 4, 3, 4};
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (Exception exception) {
        }
        state = 0;
        // Starts run() on this object. That happens inside the constructor, so the thread can
        // observe fields set later by subclass or caller code.
        new Thread(this).start();
    }

    public final void loadResources() {
        // Replaces the initializer table with an 11x5 array: up to five coordinate pairs per
        // pattern, and unused pairs stay {0,0}. Each pattern keeps its x values, but every y is
        // four greater than in the initializer, for example pattern 0 moves from {9,6} to {9,10}.
        levelPatterns = new int[11][5][2];
        levelPatterns[0][0][0] = 9;
        levelPatterns[0][0][1] = 10;
        levelPatterns[1][0][0] = 7;
        levelPatterns[1][0][1] = 10;
        levelPatterns[1][1][0] = 11;
        levelPatterns[1][1][1] = 10;
        levelPatterns[2][0][0] = 9;
        levelPatterns[2][0][1] = 10;
        levelPatterns[3][0][0] = 9;
        levelPatterns[3][0][1] = 8;
        levelPatterns[3][1][0] = 7;
        levelPatterns[3][1][1] = 10;
        levelPatterns[3][2][0] = 11;
        levelPatterns[3][2][1] = 10;
        levelPatterns[4][0][0] = 8;
        levelPatterns[4][0][1] = 9;
        levelPatterns[4][1][0] = 10;
        levelPatterns[4][1][1] = 11;
        levelPatterns[5][0][0] = 7;
        levelPatterns[5][0][1] = 8;
        levelPatterns[5][1][0] = 11;
        levelPatterns[5][1][1] = 8;
        levelPatterns[5][2][0] = 9;
        levelPatterns[5][2][1] = 10;
        levelPatterns[6][0][0] = 7;
        levelPatterns[6][0][1] = 10;
        levelPatterns[6][1][0] = 11;
        levelPatterns[6][1][1] = 10;
        levelPatterns[7][0][0] = 5;
        levelPatterns[7][0][1] = 10;
        levelPatterns[7][1][0] = 9;
        levelPatterns[7][1][1] = 10;
        levelPatterns[7][2][0] = 13;
        levelPatterns[7][2][1] = 10;
        levelPatterns[8][0][0] = 9;
        levelPatterns[8][0][1] = 10;
        levelPatterns[9][0][0] = 7;
        levelPatterns[9][0][1] = 8;
        levelPatterns[9][1][0] = 11;
        levelPatterns[9][1][1] = 10;
        levelPatterns[9][2][0] = 5;
        levelPatterns[9][2][1] = 10;
        levelPatterns[9][3][0] = 13;
        levelPatterns[9][3][1] = 10;
        levelPatterns[10][0][0] = 5;
        levelPatterns[10][0][1] = 8;
        levelPatterns[10][1][0] = 13;
        levelPatterns[10][1][1] = 8;
        levelPatterns[10][2][0] = 9;
        levelPatterns[10][2][1] = 10;
        levelPatterns[10][3][0] = 5;
        levelPatterns[10][3][1] = 12;
        levelPatterns[10][4][0] = 13;
        levelPatterns[10][4][1] = 12;
        // Constructed only for its side effects, since no reference to it is kept.
        new SoundPlayer();
        // Each loadProgress step is followed by repaint() so a progress display can update between
        // the slow image loads.
        loadProgress = 10;
        repaint();

        for (int i = 0; i < Constants.NAME_LENGTH; i++) {
            nameChars[i] = '.';
        }
        for (int i = 0; i < 20; i++) {
            bubbleState[0][i] = 0;
        }
        // Both fonts use size 64, which is the medium size, and style 1, which is bold. The first
        // uses face 0 (system) and the second uses face 8.
        font = Font.getFont(64, 1, 0);
        font2 = Font.getFont(64, 1, 8);
        screenType = new ScreenTypes("/screentype");
        // Called with true while loading, before any image loads. Its effect on the statics is not
        // shown here.
        persistState(true);
        try {
            explosionImage = Image.createImage("/expl.png");
            // Creates the image and discards the result. Only a failure here matters, because it
            // throws into the catch and skips all later loads.
            Image.createImage("/coin.png");
            infoBgImage = Image.createImage("/I_bg.png");
            cellImage = Image.createImage("/cell.png");
            loadProgress = 15;
            repaint();

            distantImage = Image.createImage("/distant.png");

            selectedImage = Image.createImage("/selected.png");

            nearImage = Image.createImage("/near.png");
            highScoreImage = Image.createImage("/high_score.png");
            streamerImage = Image.createImage("/streamer.png");

            acornsImage = Image.createImage("/acorns.png");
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
            // Picks the help file by level. Levels 1, 2 and 4 also swap in a different level
            // image. Levels 0 and 3 keep the image loaded above, and any other level value falls
            // back to "/hlp".
            switch (level) {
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
            // throws. That exception is swallowed by the catch, which leaves dialogType unset.
            InputStream uHelp = getClass().getResourceAsStream(hFile);
            // The first byte is an unsigned entry count, 0 to 255. It is masked with & 255 because
            // read() already returns 0..255, and the mask keeps the count non-negative.
            int cntHelp = (uHelp.read() & 255);
            // The array is sized once, here. loadHelpText reuses it, so a help file for another
            // level with more entries than this one overflows it.
            dialogType = new String[cntHelp];
            DataInputStream dataInputstream = new DataInputStream(uHelp);
            loadProgress = 80;
            repaint();

            //get help
            for (int j = 0; j < cntHelp; j++) {
                dialogType[j] = dataInputstream.readUTF();
                System.out.println("i: " + j + ", " + dialogType[j]);
            }
            uHelp.close();

            //load game data
            InputStream gameDataStream = getClass().getResourceAsStream("/gamedata.bin");
            // Each read fills at most one 55-byte row. InputStream.read may return fewer bytes
            // than asked, and any bytes it does not fill stay zero.
            gameDataStream.read(gameData[0]);
            gameDataStream.read(gameData[1]);
            gameDataStream.close();
            loadProgress = 90;
            repaint();

            bonusSprite = new Sprite("bird");
            uberSprite = new Sprite("leaf");
            initBugSprite = new Sprite("batterfly");
            trackSprite = new Sprite("track");
            chrysalisSprite = new Sprite("chrysalis");
            chickenSprite = new Sprite("chicken");
            // chickenSprite is static, so each new screen replaces the shared instance and resets
            // its position.
            chickenSprite.x = Constants.CHICKEN_X;
            chickenSprite.y = Constants.CHICKEN_Y + 15;
            // Requests a collection after the bulk allocations, before loading is reported
            // complete.
            System.gc();
            loadProgress = 100;
            repaint();
        }

        catch (Exception exception) {
        }
        // Marks the last row of every column as a border cell (value 15).
        for (int r = Constants.GRID_COLUMNS; --r >= 0;) {
            shopItems[r][Constants.GRID_ROWS - 1][0] = 15;
        }

        // Marks the two leftmost and two rightmost columns as border cells in every row. Together
        // with the bottom row this leaves open cells only between columns 2 and GRID_COLUMNS-3,
        // above the last row. This runs after the try block, so the border is set even when a
        // resource fails to load.
        for (int column = Constants.GRID_ROWS; --column >= 0;) {
            shopItems[0][column][0] = 15;

            shopItems[1][column][0] = 15;

            shopItems[Constants.GRID_COLUMNS - 2][column][0] = 15;

            shopItems[Constants.GRID_COLUMNS - 1][column][0] = 15;
        }

        screenManager = new ScreenManager();
    }

    /**
     * Reloads the help strings and the level image for the current level into the existing
     * dialogType array. It assumes loadResources has already allocated that array with enough
     * entries. Unlike loadResources, every case here reloads the level image, so a switch back to
     * level 0 or 3 restores "/level.png".
     */
    public final void loadHelpText() {
        try {
            String hFile = "/hlp";
            switch (level) {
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
            // Writes past dialogType.length throw, and the catch swallows the exception, leaving
            // the strings only partly updated.
            for (int j = 0; j < cntHelp; j++) {
                dialogType[j] = dataInputstream.readUTF();
                System.out.println("" + j + ": " + dialogType[j]);
            }
            uHelp.close();
            System.gc();
        }

        catch (Exception exception) {
        }
    }

    /**
     * Records the key as held and stores it for later polling. Key code -10 is remapped so that
     * one physical key serves two roles.
     */
    public final void keyPressed2(int keyCode) {
        isUp = true;
        lastKey = keyCode;
        // key -10 acts as -6 in state 13 and as the '5' key elsewhere
        if (state == 13 && keyCode == -10) {
            lastKey = -6;
            return;
        }

        if (keyCode == -10) {
            // 53 is the key code of the '5' key.
            lastKey = 53;
        }
    }

    /**
     * Clears the held flag only. lastKey keeps the last pressed code.
     */
    public final void keyReleased2(int keyCode) {
        isUp = false;
    }
}
