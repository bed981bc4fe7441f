/**
 * The game's layout and board constants: screen size, board and grid dimensions, image frame
 * sizes and the fixed pixel positions of every HUD, menu and dialog element on the 176x204
 * screen. Synonyms are defined from one another so that they cannot drift apart.
 */
public final class GameConfig {
    // Screen
    public static final int screenWidth = 176;
    /**
     * The main board ends exactly at this height: boardY 12 plus tileRows 12 times cellHeight 16
     * is 204. softKeyY is measured up from here.
     */
    public static final int screenHeight = 204;
    public static final int width = screenWidth;
    public static final int height = screenHeight;
    /**
     * 88 on the 176-wide screen; textCenterX and the dialog's panelCenterX both land on it.
     */
    public static final int centerX = screenWidth / 2;
    public static final int frameIntervalMs = 50;
    public static final int splashFrames = 40;
    public static final int cycleLength = 64;

    // Sound
    public static boolean muted = false;

    // Names and high scores
    public static final int nameLength = 8;
    /**
     * Tied to nameLength so that a buffer holds exactly one 8-character name.
     */
    public static final int charBufferSize = nameLength;
    public static final int highScoreSlots = 15;

    // Image frame sizes (from the PNG strips)
    public static final int tileWidth = 16;
    public static final int tileHeight = 16;
    public static final int digitWidth = 7;
    public static final int digitHeight = 10;
    public static final int slotWidth = 26;
    public static final int slotHeight = 26;
    public static final int bonusWidth = 20;
    public static final int bonusHeight = 20;
    public static final int flashWidth = 20;
    public static final int flashHeight = 24;
    public static final int highlightWidth = 16;
    public static final int highlightHeight = 16;
    public static final int emotionWidth = 24;
    public static final int emotionHeight = 24;
    public static final int burstWidth = 20;
    public static final int burstHeight = 20;
    public static final int timeIconWidth = 16;
    public static final int timeIconHeight = 16;
    public static final int cursorWidth = 16; // one star.png frame; also clips HudPanel's 10x10 cursor.png
    public static final int cursorHeight = 16;
    public static final int barWidth = 32;
    public static final int acornHeight = 16;

    // Main (Avalanche) board: 21 half-tile columns, walls at 0, 1, 19, 20; bottom row is the floor
    public static final int tileCols = 21;
    /**
     * Aliases of the 21 columns. With walls at 0, 1, 19 and 20, columns 2 to 18 are open, 17 of
     * them.
     */
    public static final int boardCols = tileCols;
    public static final int boardColumns = tileCols;
    public static final int blockCols = tileCols;
    public static final int tileRows = 12;
    public static final int boardRows = tileRows;
    public static final int rowLimit = tileRows;
    /**
     * Each row splits into two sub-rows, giving 24.
     */
    public static final int boardSubRows = 2 * boardRows;
    public static final int rewardColumns = 8;
    /**
     * Column 10 is the middle of 0..20, with ten columns on each side.
     */
    public static final int spawnColumn = 10;
    /**
     * 8 pixels: each column is half a tile, so a 16-wide tile covers two columns and the 21
     * columns span 168 pixels.
     */
    public static final int columnStep = tileWidth / 2;
    public static final int cellHeight = tileHeight;
    public static final int boardX = 20;
    public static final int boardY = 12;
    public static final int boardTop = boardY;
    /**
     * 20 - 2 * 8 = 4. This puts column 2 at boardX and the board's right edge at 4 + 168 = 172,
     * inside the 176 screen.
     */
    public static final int boardLeft = boardX - 2 * columnStep; // x of column 0; also the Chicken grid's left edge
    public static final int rowOffset = 0;
    /**
     * A quarter step each way: 2 pixels from columnStep and, from tileHeight, 4 pixels for shiftY.
     */
    public static final int shiftX = columnStep / 4;
    public static final int shiftY = tileHeight / 4;

    // Main game: falling item, fox and effects
    public static final int foxOffsetX = 10;
    /**
     * The low, mid and high pairs are signed offsets. Mid reaches furthest, at -30, -24, and high
     * is the only pair with a positive y.
     */
    public static final int foxLowX = -10;
    public static final int foxLowY = -8;
    public static final int foxMidX = -30;
    public static final int foxMidY = -24;
    public static final int foxHighX = -2;
    public static final int foxHighY = 4;
    public static final int acornStartX = 160;
    public static final int birdMinY = 20;
    public static final int flockMinX = -16;
    /**
     * Together with flockMinX, the range runs from one tile off the left edge at -16 to the right
     * edge at 176.
     */
    public static final int flockMaxX = screenWidth;

    // Main game HUD: results column at the left, high score, preview, timer and emotion at the right
    public static final int resultX = 52;
    /**
     * Each result number sits 16 below its image, and the image rows are 28 apart: images at 0, 28
     * and 56, numbers at 16, 44 and 72.
     */
    public static final int resultTopImageY = 0;
    public static final int resultTopNumberX = resultX;
    public static final int resultTopNumberY = 16;
    public static final int resultMiddleImageY = 28;
    public static final int resultMiddleNumberY = 44;
    public static final int resultBottomImageY = 56;
    public static final int resultBottomNumberY = 72;
    public static final int hudX = 140;
    public static final int hudY = 2;
    /**
     * 10 below the HUD top, so 12.
     */
    public static final int hudNumberY = hudY + 10;
    /**
     * The drop preview shares the HUD's x of 140 and starts at y 44. Its rows step by 8, which is
     * half a tile.
     */
    public static final int dropOriginX = hudX;
    public static final int dropOriginY = 44;
    public static final int dropRowStep = 8;
    public static final int timerX = 160;
    public static final int timerY = 84;
    public static final int timeIconX = 118;
    public static final int timeIconY = 81;
    public static final int emotionX = 128;
    public static final int emotionY = 100;
    /**
     * 2 pixels up and left of the emotion image, at 126, 98. statusFrameX and statusFrameY are
     * derived the same way and give the same point.
     */
    public static final int emotionOverlayX = emotionX - 2;
    public static final int emotionOverlayY = emotionY - 2;
    public static final int spriteX = 144;
    public static final int spriteY = 128;

    // Result and message text
    public static final int textCenterX = centerX;
    public static final int textTopY = 60;
    public static final int textTopAltY = 50;
    public static final int messageGap = 12;
    public static final int messageX = 8;
    public static final int messageY = 80;

    // Showdown: 9x9 isometric grid
    public static final int gridColumns = 9;
    public static final int levelCols = gridColumns;
    public static final int levelRows = 9;
    public static final int isoTileSize = 10;
    public static final int isoOriginX = 84;
    public static final int isoOriginY = 60;
    /**
     * -24 * 16 = -384. The minus offset, -36 * 16 = -576, lies 12 tile widths further.
     */
    public static final int plusFrameOffset = -24 * tileWidth;
    public static final int minusFrameOffset = -36 * tileWidth;
    public static final int plusIconX = 8;
    public static final int plusIconY = 4;
    public static final int plusCountX = 36;
    public static final int plusCountY = 8;
    /**
     * 152 is the screen width less 24. The minus count at 140 sits to the left of this icon, while
     * the plus count at 36 sits to the right of its icon at 8.
     */
    public static final int minusIconX = 152;
    public static final int minusIconY = 4;
    public static final int minusCountX = 140;
    public static final int minusCountY = 8;
    public static final int barStartX = 72;
    public static final int barStartY = 172;

    // Chicken: 5x5 grid at the bottom left, shovel above it, HUD column at the right
    public static final int rows = 5;
    public static final int columns = 5;
    /**
     * Aliases for the 5x5 grid. Rows and columns are equal, so every one of these names gives 5.
     */
    public static final int rowCount = rows;
    public static final int columnCount = columns;
    public static final int gridRows = rows;
    public static final int gridCols = columns;
    public static final int gridWidth = columns;
    public static final int gridHeight = rows;
    public static final int tileStepX = 20;
    public static final int tileStepY = 12;
    public static final int columnWidth = tileStepX;
    public static final int cellWidth = columnWidth;
    /**
     * One column of 20 pixels; at a cameraStep of 4 that is five steps.
     */
    public static final int cameraLimit = columnWidth;
    public static final int cameraStep = 4;
    public static final int boardBottom = 200;
    public static final int stackOffsetX = (24 - tileWidth) / 2; // centres a brick on the 24-wide shovel
    public static final int ammoOffset = stackOffsetX;
    public static final int columnOffset = stackOffsetX;
    public static final int stackOffsetY = 0;
    public static final int stackItemHeight = 12;
    public static final int rowHeight = stackItemHeight;
    public static final int entityHeight = tileHeight;
    public static final int itemHeight = entityHeight;
    public static final int itemWidth = tileWidth;
    /**
     * boardLeft 4 minus stackOffsetX 4 is 0, so the Chicken grid starts at the screen's left edge.
     */
    public static final int gridOriginX = boardLeft - stackOffsetX;
    /**
     * Column 4, the last of five: 0 + 4 * 20 = 80.
     */
    public static final int playerMaxX = gridOriginX + (columns - 1) * columnWidth;
    /**
     * 10 is half the 20-pixel pitch, so the ranges around neighbouring columns meet without
     * overlapping.
     */
    public static final int catchRange = columnWidth / 2;
    public static final int maxStack = 4;
    public static final int maxEntities = 20;
    /**
     * Two more than maxEntities, so 22; entityCount repeats it.
     */
    public static final int entityCapacity = maxEntities + 2;
    public static final int entityCount = entityCapacity;
    public static final int spawnCheckCount = 3;
    public static final int moveInterval = 2;
    public static final int gridStartX = 2;
    public static final int startGridX = gridStartX;
    /**
     * Column 2 is the middle of five: 0 + 2 * 20 = 40.
     */
    public static final int playerStartX = gridOriginX + gridStartX * columnWidth;
    public static final int playerStartY = 60;
    public static final int startX = playerStartX;
    public static final int startY = playerStartY;
    /**
     * Leaves room for a full stack below the start: 60 + 4 * 12 = 108.
     */
    public static final int boardHeight = playerStartY + maxStack * rowHeight;
    public static final int dropLimit = 0;
    public static final int burstOffsetX = -1;
    public static final int burstOffsetY = -1;
    public static final int scoreY = 20;
    public static final int statY = 50;
    public static final int goalY = 80;
    public static final int statusX = 128;
    public static final int statusY = 100;
    public static final int statusWidth = emotionWidth;
    public static final int statusHeight = emotionHeight;
    public static final int statusFrameX = statusX - 2;
    public static final int statusFrameY = statusY - 2;

    // Loading, menu backdrop and name entry
    public static final int loadBarY = 190;
    /**
     * With loadBarY at 190, the bar covers y 190 to 196.
     */
    public static final int loadBarHeight = 6;
    public static final int menuBgX = 0;
    public static final int menuBgY = 10;
    public static final int menuLogoX = 96;
    public static final int menuLogoY = 40;
    public static final int nameTitleY = 30;
    public static final int nameLineGap = 14;
    /**
     * Names are laid out at 11 pixels per character, so (176 - 88) / 2 = 44 centres all 8
     * characters.
     */
    public static final int nameX = (screenWidth - 11 * nameLength) / 2;
    public static final int softKeyMargin = 5;

    // HudPanel menus (rows per mode: bitmap font, system font, bitmap font, alternate)
    public static final int bitmapRowOffset = 2;
    /**
     * The offset and spacing pairs give each menu mode its first-row offset and row pitch: 2 and
     * 14 for the bitmap font, 2 and 16 for the system font, 4 and 20 for the alternate mode.
     */
    public static final int bitmapRowSpacing = 14;
    public static final int fontRowOffset = 2;
    public static final int fontRowSpacing = 16;
    public static final int altRowOffset = 4;
    public static final int altRowSpacing = 20;
    /**
     * 204 - 16 = 188, one system-font row above the bottom edge.
     */
    public static final int softKeyY = screenHeight - fontRowSpacing;
    public static final int menuTop = 76;
    public static final int menuBottom = 180;
    /**
     * 180 - 76 = 104. The submenu and titled tops both start 20 lower, at 96.
     */
    public static final int menuHeight = menuBottom - menuTop;
    public static final int subMenuTop = menuTop + 20;
    public static final int titledMenuTop = menuTop + 20;
    public static final int textLeft = 20;
    public static final int cursorX = 6;
    public static final int optionIndent = 8;
    public static final int optionLineOffset = 12;
    public static final int wrapWidth = 150;
    public static final int scrollStep = 4;
    public static final int actionDelay = 5;
    public static final int moveDelay = 3;

    // Pause dialog box and the menu panel inside it
    public static final int dialogX = 12;
    public static final int dialogY = 30;
    /**
     * The box spans x 12 to 164, which leaves 12 pixels on each side of the 176 screen. Vertically
     * it runs from 30 to 180.
     */
    public static final int dialogWidth = 152;
    public static final int dialogHeight = 150;
    public static final int dialogIconX = dialogX + 6;
    public static final int dialogIconY = dialogY + 6;
    /**
     * The panel is inset 8 on each side: x 20 and width 136, so its centre is 88, the screen's
     * centre.
     */
    public static final int panelX = dialogX + 8;
    public static final int panelWidth = dialogWidth - 16;
    public static final int panelCenterX = panelX + panelWidth / 2;
    public static final int panelTop = dialogY + 30;
    /**
     * The panel's top is 60 and its bottom is 30 + 150 - 10 = 170, for a height of 110.
     */
    public static final int panelBottom = dialogY + dialogHeight - 10;
    public static final int panelHeight = panelBottom - panelTop;
    /**
     * 12 in from the panel's right edge: 20 + 136 - 12 = 144.
     */
    public static final int panelArrowX = panelX + panelWidth - 12;
    public static final int dialogBarX = panelX - 4;
    /**
     * The bar starts 4 above the panel, at 56, and its height of 118 carries it 4 below the panel,
     * to 174.
     */
    public static final int dialogBarY = panelTop - 4;
    public static final int dialogBarWidth = panelWidth;
    public static final int dialogBarHeight = panelHeight + 8;

    public static void init() {
        // Nothing needs setting up: every value above is a compile-time constant.
    }
}
