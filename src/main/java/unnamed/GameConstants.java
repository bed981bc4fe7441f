package unnamed;

/**
 * The game's layout and board constants: the 176x208 screen, the three boards (Avalanche 25x14
 * half-tile grid, Showdown 9x9 iso grid, Chicken Bricks 5x5 catch grid), image frame sizes taken
 * from the PNG strips, HUD/menu/dialog positions and timings. Synonyms are defined from one
 * another so that they cannot drift apart.
 */
public final class GameConstants {
    // Screen and timing
    public static final int screenWidth = 176;
    public static final int screenHeight = 208; // 13 open Avalanche rows x 16 (the placeholder backdrops are 204 high)
    public static final int SCREEN_HEIGHT = screenHeight;
    public static final int centerX = screenWidth / 2;
    public static final int textCenterX = centerX;
    public static final int frameDelay = 60; // ms per frame
    public static final int ROUND_TIME = 50; // frames the level intro stays up
    public static final int actionDelay = 5;
    public static final int keyRepeatDelay = 3;
    public static boolean noSound = false;

    // Names and high scores
    public static final int NAME_LENGTH = 8;
    public static final int nameLength = NAME_LENGTH;
    public static final int nameEntryLength = NAME_LENGTH;
    public static final int HIGH_SCORE_COUNT = 15;

    // Image frame sizes (from the PNG strips)
    public static final int tileWidth = 16; // acorns.png frames
    public static final int tileHeight = 16;
    public static final int timerIconWidth = tileWidth;
    public static final int timerIconHeight = tileHeight;
    public static final int digitWidth = 7; // digits.png 84x10, 12 glyphs
    public static final int digitHeight = 10;
    public static final int clockDigitWidth = digitWidth;
    public static final int clockDigitHeight = digitHeight;
    public static final int DIGIT_WIDTH = 7; // fontPolly.png 70x10, 10 glyphs
    public static final int DIGIT_HEIGHT = 10;
    public static final int emotionWidth = 24; // emotion.png 120x24
    public static final int emotionHeight = 24;
    public static final int stageIconWidth = emotionWidth;
    public static final int stageIconHeight = emotionHeight;
    public static final int bombWidth = 20; // bonuses.png 140x20
    public static final int bombHeight = 20;
    public static final int hitWidth = 20; // streamer.png 40x24
    public static final int hitHeight = 24;
    public static final int sparkWidth = 26; // expl.png 156x26
    public static final int sparkHeight = 26;
    public static final int badgeWidth = 16; // star.png 32x16
    public static final int badgeHeight = 16;
    public static final int popWidth = 20; // dust.png 60x20
    public static final int popHeight = 20;
    public static final int CELL_WIDTH = 16; // brick*.png 96x16; also the catch column pitch
    public static final int CELL_HEIGHT = 16;
    public static final int isoTileSize = 10; // cell.png 21x11 = 2*10+1 x 10+1
    public static final int tileStep = isoTileSize;
    public static final int cursorImageWidth = 16;
    public static final int cursorBoxWidth = 12;
    public static final int cursorBoxHeight = 12;

    // Avalanche board: 25 half-tile columns (walls 0, 1, 23, 24), 14 rows (row 13 is the floor)
    public static final int GRID_COLUMNS = 25; // setupStage fills columns up to 22
    public static final int boardWidth = GRID_COLUMNS;
    public static final int boardColumns = GRID_COLUMNS;
    public static final int GRID_ROWS = 14; // must be even: setupStage puts odd columns on row GRID_ROWS-2
    public static final int boardHeight = GRID_ROWS;
    public static final int boardRows = GRID_ROWS;
    public static final int subRowCount = 2 * GRID_ROWS;
    public static final int colStep = tileWidth / 2;
    public static final int cellWidth = colStep;
    public static final int cellHeight = tileHeight;
    public static final int STEP_SIZE = tileHeight;
    public static final int halfCellHeight = tileHeight / 2;
    public static final int pieceRowStep = tileHeight / 2;
    public static final int spawnColumn = 12;
    public static final int centerColumn = spawnColumn;
    public static final int spawnSlots = (GRID_COLUMNS - 5) / 2; // even columns 2..20, pair inside the walls
    public static final int fieldX = 4; // x of column 2: open columns span 4..172
    public static final int fieldY = 0; // falling pieces halve their y, so this must stay 0
    public static final int boardOriginX = fieldX - 2 * colStep;
    public static final int boardOriginY = fieldY;
    public static final int shakeStepX = colStep / 4;
    public static final int shakeStepY = tileHeight / 4;

    // Avalanche HUD, effects and scenery
    public static final int pieceOriginX = 140; // next-piece preview
    public static final int pieceOriginY = 44;
    public static final int panelX = 140; // high_score.png, centred
    public static final int panelY = 2;
    public static final int panelNumberY = panelY + 10;
    public static final int resultsX = 52; // score/level/to_advance labels, centred
    public static final int resultsTitleY = 0;
    public static final int resultsScoreX = resultsX;
    public static final int resultsScoreY = 16;
    public static final int resultsLabel1Y = 21; // drawn at +7
    public static final int resultsValue1Y = 37;
    public static final int resultsLabel2Y = 49;
    public static final int resultsValue2Y = 65;
    public static final int timerIconX = 116; // drawn at +2, +16
    public static final int timerIconY = 65;
    public static final int clockX = 160; // right-most clock digit
    public static final int clockY = 84;
    public static final int emotionX = 128;
    public static final int emotionY = 50; // drawn at +50
    public static final int emotionIconX = emotionX + 8; // emotion1.png 28x28, drawn at -10, +34
    public static final int emotionIconY = 64;
    public static final int stageIconX = emotionX;
    public static final int stageIconY = emotionY;
    public static final int stageBadgeX = emotionIconX;
    public static final int stageBadgeY = emotionIconY;
    public static final int effectOffsetX = 10;
    public static final int effectSmallX = -10;
    public static final int effectSmallY = -8;
    public static final int effectMainX = -30;
    public static final int effectMainY = -24;
    public static final int effectOverlayX = -2;
    public static final int effectOverlayY = 4;
    public static final int textY = 60;
    public static final int textYAlt = 50;
    public static final int textLineOffset = 12;
    public static final int flyerBaseY = 176;
    public static final int flyerWidth = 40; // start x = screenWidth - flyerWidth must be < 150
    public static final int bonusBaseX = 20;
    public static final int bubbleAreaWidth = 200;
    public static final int flockMinX = -16;
    public static final int flockMaxX = screenWidth;

    // Showdown: 9x9 isometric board
    public static final int BOARD_ROWS = 9;
    public static final int BOARD_COLS = 9;
    public static final int gridRows = BOARD_ROWS;
    public static final int gridCols = BOARD_COLS;
    public static final int gridHeight = BOARD_ROWS;
    public static final int gridWidth = BOARD_COLS;
    public static final int isoRows = BOARD_ROWS;
    public static final int isoCols = BOARD_COLS;
    public static final int isoOriginX = 84;
    public static final int isoOriginY = 60;
    public static final int gridOriginX = isoOriginX;
    public static final int firstFrameOffset = -24 * tileWidth;
    public static final int secondFrameOffset = -36 * tileWidth;
    public static final int firstIconX = 8;
    public static final int firstIconY = 4;
    public static final int firstScoreX = 36;
    public static final int firstScoreY = 8;
    public static final int secondIconX = 152;
    public static final int secondIconY = 4;
    public static final int secondScoreX = 140;
    public static final int secondScoreY = 8;

    // Chicken Bricks: 5x5 grid, shovel stack, falling bricks
    public static final int ROWS = 5;
    public static final int COLUMNS = ROWS; // must be square: code mixes [row][col] and [col][row]
    public static final int CELL_ROWS = ROWS;
    public static final int CELL_COLS = COLUMNS;
    public static final int BOARD_HEIGHT = ROWS;
    public static final int BOARD_WIDTH = COLUMNS;
    public static final int MAX_STACK = 5;
    public static final int BOARD_TOP = 0;
    public static final int ITEM_COUNT = BOARD_TOP + 32; // spawn() reads indices up to BOARD_TOP + 29
    public static final int MAX_ITEMS = ITEM_COUNT;
    public static final int BALL_COUNT = ITEM_COUNT;
    public static final int COLUMN_WIDTH = CELL_WIDTH;
    public static final int SCROLL_STEPS = COLUMN_WIDTH;
    public static final int SCROLL_SPEED = 4;
    public static final int BOARD_LEFT = 2; // falling columns at BOARD_LEFT + 30 + col * CELL_WIDTH
    public static final int SCROLL_MIN = BOARD_LEFT;
    public static final int SCROLL_MAX = SCROLL_MIN + (COLUMNS - 1) * COLUMN_WIDTH;
    public static final int START_COLUMN = 2; // shovel starts over the middle column
    public static final int COUNTER_START = START_COLUMN;
    public static final int BOARD_X = SCROLL_MIN + START_COLUMN * COLUMN_WIDTH; // shovel x - 30
    public static final int BOARD_Y = 0; // shovel y - 40
    public static final int SHOVEL_BASE_X = BOARD_X;
    public static final int SHOVEL_BASE_Y = BOARD_Y;
    public static final int STACK_OFFSET_X = (24 - CELL_WIDTH) / 2; // centres a brick on the 24-wide shovel
    public static final int ITEM_OFFSET_X = STACK_OFFSET_X;
    public static final int DROP_OFFSET_X = STACK_OFFSET_X;
    public static final int STACK_STEP = 12;
    public static final int QUEUE_STEP = STACK_STEP;
    public static final int STACK_BASE_Y = -4; // the lowest brick rests on the shovel
    public static final int QUEUE_BOTTOM = STACK_BASE_Y;
    public static final int ITEM_HEIGHT = CELL_HEIGHT;
    public static final int PIECE_HEIGHT = ITEM_HEIGHT;
    public static final int PIECE_WIDTH = CELL_WIDTH;
    public static final int CATCH_RANGE = COLUMN_WIDTH / 2;
    public static final int FALL_DELAY = 1;
    public static final int FAST_DROP_LIMIT = 0;
    public static final int boardX = BOARD_LEFT + ITEM_OFFSET_X; // grid x - 30, under the stacked bricks
    public static final int boardBottom = screenHeight - 4;
    public static final int cellStepX = COLUMN_WIDTH;
    public static final int cellStepY = STACK_STEP;
    public static final int cursorWidth = CELL_WIDTH;
    public static final int cursorHeight = CELL_HEIGHT;
    public static final int popOffsetX = -1;
    public static final int popOffsetY = -1;
    public static final int statsX = 140; // right-hand HUD column
    public static final int statsRow1Y = 0; // drawn at +20
    public static final int statsRow2Y = 14; // drawn at +36
    public static final int statsRow3Y = 28; // drawn at +52
    public static final int messageX = 8;
    public static final int messageY = 80;
    public static final int CHICKEN_X = 140; // chicken.png 32x24 frames, drawn at y + 15
    public static final int CHICKEN_Y = 150;
    public static final int CURSOR_START_X = CHICKEN_X;
    public static final int CURSOR_START_Y = CHICKEN_Y;
    public static final int cursorStartX = CHICKEN_X;
    public static final int cursorStartY = CHICKEN_Y;

    // Loading, menu backdrop and name entry
    public static final int loadBarY = screenHeight - 14;
    public static final int loadBarHeight = 6;
    public static final int cloud1X = 0;
    public static final int cloud1Y = 10;
    public static final int cloud2X = 96;
    public static final int cloud2Y = 40;
    public static final int helpTitleY = 30;
    public static final int helpLineSpacing = 14;
    public static final int nameEntryX = (screenWidth - 11 * nameEntryLength - 7) / 2;
    public static final int lineGap = 16; // device-font row spacing; soft keys sit lineGap above the bottom
    public static final int softKeyMargin = 5;
    public static final int softKeyY = screenHeight - lineGap;

    // Menus (ScreenManager); rows per layoutMode 0-3 use {A, B, A, C} and {spacingA, lineGap, spacingA, spacingB}
    public static final int baseOffsetA = 2;
    public static final int baseOffsetB = 2;
    public static final int baseOffsetC = 4;
    public static final int spacingA = 14;
    public static final int spacingB = 20;
    public static final int menuTop = 76;
    public static final int menuBottom = 184;
    public static final int listHeight = menuBottom - menuTop;
    public static final int subtitleY = menuTop + 20;
    public static final int secondaryTop = menuTop + 20;
    public static final int columnX = 20;
    public static final int cursorX = 6;
    public static final int indent = 8;
    public static final int cursorOffsetY = 12;
    public static final int maxTextWidth = screenWidth - 20;
    public static final int scrollStep = 8;

    // Pause/dialog box and the list panel inside it
    public static final int pauseBoxX = 12;
    public static final int pauseBoxY = 30;
    public static final int pauseBoxWidth = 152;
    public static final int pauseBoxHeight = 150;
    public static final int pauseFrameX = pauseBoxX + 6; // bc.png 24x24
    public static final int pauseFrameY = pauseBoxY + 6;
    public static final int altLeft = pauseBoxX + 8; // panel clip x
    public static final int listWidth = pauseBoxWidth - 16;
    public static final int altTop = pauseBoxY + 30;
    public static final int altBottom = pauseBoxY + pauseBoxHeight - 10;
    public static final int altHeight = altBottom - altTop;
    public static final int textXAlt = altLeft + listWidth / 2;
    public static final int markerX = altLeft + listWidth - 12; // scroll arrows
    public static final int pauseBgX = altLeft - 4;
    public static final int pauseBgY = altTop - 4;
    public static final int pauseBgWidth = listWidth; // filled 12 wider
    public static final int pauseBgHeight = altHeight; // filled 7 higher
}
