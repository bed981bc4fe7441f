/*
 * Runs the game's main loop on its own thread. Each pass plays queued sounds, times the frame and
 * dispatches on state, then on subState, to the matching update routine. It then applies any
 * pending screen change, repaints and sleeps out the rest of the frame interval. Nearly all game
 * data lives in static fields shared by the loop, the per-state routines and the drawing code, so
 * a routine usually reports its outcome by assigning state, subState or frameCounter rather than
 * by returning a value. State 3 builds each level, state 7 drives the falling-block cycle, and the
 * loop ends once state reaches 16, after which sound stops, state is persisted and the app exits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 게임 캔버스.
 *
 * 메인 루프를 돌리며 화면 상태(state)와 하위 상태(subState)에 따라
 * 게임 로직을 처리하고 매 프레임 다시 그립니다.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
	public static int endingType;
	public static int[] bonusValues;
	public static int[] extraTable;
	public static int[] effectTimers;
	/**
	 * Row 0 holds each level's block count (read unsigned) and row 1 its speed, both indexed by
	 * level minus one for levels 1 to 55.
	 */
	public static byte[][] levelData;
	public static boolean endless;
	public static boolean freshStart;
	public static int extraCounter;
	public static boolean bounceSoundPending;
	public static boolean gameCompleted;
	/**
	 * Four keys that must be pressed in order; cheatIndex counts how many have matched so far.
	 */
	public static int[] cheatKeys;
	public static int[] altCheatKeys;
	public static int cheatIndex;
	public static int enteredLevel;
	public static int levelIndex;
	public static int matchStep;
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
	public static boolean paused;
	public static int[][] grid;
	public static boolean gameStarted;
	public static boolean swipeActive;
	public static int scrollOffset;
	public static boolean dragMode;
	public static int cursorCol;
	public static int cursorRow;
	public static int plusCount;
	public static int minusCount;
	public static int moveCount;
	public static int turnCount;
	public static boolean playerMoved;
	public static int passCount;
	public static boolean autoPlayMinus;
	public static boolean autoPlayPlus;
	public static boolean fastAi;
	public static int scorePlus;
	public static int scoreMinus;
	public static int bestFromX;
	public static int bestFromY;
	public static int bestToX;
	public static int bestToY;
	public static boolean boardReady;
	public static boolean boardLocked;
	public static int bounceHeight;
	public static int bounceStep;
	public static int animFrame;
	public static boolean armed;
	public static boolean helpShown;
	public static boolean bonusShown;
	public static int comboCount;
	public static int swipeTotal;
	public static boolean movingLeft;
	public static boolean movingRight;
	public static int roundNumber;
	public static int swipePoints;
	public static int swipeCombo;
	public static int swipeMisses;
	public static int swipeHits;
	public static int swipeBonus;
	public static int swipeLevel;
	public static int swipeScore;
	public static int scoreFlashTimer;
	public static short[] speedTable;
	public static boolean showTutorial;
	public static boolean inputReady;
	public static boolean redrawAll;
	public static int bonusTimer;
	public static int bonusCooldown;
	public static int returnState;
	public static int levelTick;
	public static int lastSwipeScore;
	public static int startDelay;
	public static int previousState;
	public static long lastFrameTime;
	public static long levelTime;
	public static long runTime;
	public static int savedMode;
	public static int savedLevel;
	public static int savedScore;
	public static int savedLives;
	public static long bestRunTime;
	public static long totalPlayTime;
	public static int highestLevel;
	public static long bestEndlessRunTime;
	public static long totalEndlessTime;
	public static int highestEndlessLevel;
	/**
	 * Split into thirds: the first third holds normal-mode scores and the second third
	 * endless-mode scores, as read when a level starts.
	 */
	public static int[] highScores;
	public int bestScore;
	public static int levelSpeed;
	/**
	 * fallSpeed is the whole part and fallFraction the low 8 bits of the 8.8 fixed-point speed
	 * computed in resetStage.
	 */
	public static int fallSpeed;
	public static int fallFraction;
	public static int fallAccum;
	public static int fallCounter;
	public static int debugMode;
	public static boolean resetPending;
	public static int lives;
	public static int dangerThreshold;
	public static boolean bonusStage;
	public static int bonusStageType;
	public static int coinTarget;
	public static int chainCount;
	public static boolean rewardVisible;
	public static byte[] settings;
	public static HudPanel dialog;
	/**
	 * The main loop keeps running while this is below 16.
	 */
	public static int state;
	public static Image gameOverImage;
	public static int rewardColumn;
	public static int dropOffset;
	public static int sortDepth;
	public static int level;
	public long frameStart;
	public static int frameCounter;
	/**
	 * Indexed [col][row][0] for cell contents; 15 marks floor and walls, 14 marks markers, and any
	 * value above 0 stops a falling block.
	 */
	public static int[][][] board;
	/**
	 * Parallel block arrays; entries from fallingStart up to blockCount are the piece currently
	 * falling.
	 */
	public static int[] blockX;
	public static int[] blockY;
	public static int[] blockColor;
	public static int[] blockMove;
	public static int[] markerCols;
	public static int[] markerRows;
	public static int[] markerCounts;
	public static int[][][] markerSets;
	public static int blockCount;
	public static int fallingStart;
	public static int markerSetIndex;
	public static int pieceShape;
	public static boolean hasPendingKey;
	public static int keyCode;
	public static int subState;
	public static boolean fastFall;
	public int stillFalling;
	public static int groupCount;
	public static int blocksLeft;
	public static int levelBlocks;
	public static int colorCount;
	public static int pieceTypes;
	public static int score;
	public static int nextPiece;
	public static int nextPieceSize;
	public static int[] nextPieceColors;
	public static int[] pieceSizes;
	public static Actor player;
	/**
	 * -1 means no screen change; the loop hands this to changeScreen at the end of every frame and
	 * then resets it.
	 */
	public static int pendingScreen = -1;

	/**
	 * While paused, each pass only sleeps 50 ms, so no sound, timing, game logic or repaint
	 * happens until paused clears.
	 */
	public final void run() {
		while (state < 16) {
			if (paused) {
				try {
					Thread.sleep(50L);
					continue;
				} catch (Exception ex) {
					continue;
				}
			}
			if (state == 7) {
				GameSounds.queueSound(18 + settings[1]);
			}
			GameSounds.playPending();
			// The previous frame's start becomes lastFrameTime, so the difference includes the
			// previous frame's sleep.
			lastFrameTime = frameStart;
			frameStart = System.currentTimeMillis();

			// 플레이 시간 누적
			if (previousState == 7 && state == 7) {
				long frameDelta = frameStart - lastFrameTime;
				levelTime += frameDelta;
				runTime += frameDelta;
				if (endless) {
					if (runTime > bestEndlessRunTime) {
						bestEndlessRunTime = runTime;
					}
				} else if (runTime > bestRunTime) {
					bestRunTime = runTime;
				}
				if (endless) {
					totalEndlessTime += frameDelta;
				} else {
					totalPlayTime += frameDelta;
				}
			}

			// Counts down one per frame and stops at -40.
			if (cloudTimer > -40) {
				cloudTimer--;
			}

			switch (state) {

			case 0:
				updateIntro();
				break;

			case 1: {
				// 치트 키 입력 후 숫자 두 자리로 시작 레벨 지정
				if (hasPendingKey) {
					if (cheatIndex < 4) {
						if (keyCode == cheatKeys[cheatIndex]) {
							cheatIndex++;
							hasPendingKey = false;
						}
					} else if (cheatIndex < 6 && keyCode >= 48 && keyCode <= 57) {
						enteredLevel *= 10;
						enteredLevel += keyCode - 48;
						if (++cheatIndex == 6) {
							// An entry of 00 also sets debugMode 4 and re-enters screen 14 when it
							// is showing; its levelIndex of -1 falls back to 0, as does any value
							// of 56 or more.
							if (enteredLevel == 0) {
								debugMode = 4;
								if (HudPanel.screenId == 14) {
									dialog.enterScreen(14);
								}
							}
							levelIndex = enteredLevel - 1;
							if (levelIndex < 0 || levelIndex >= 55) {
								levelIndex = 0;
							}
							cheatIndex = 0;
						}
						hasPendingKey = false;
					}
				}

				// The returned menu event is also stored in pendingScreen so changeScreen sees it
				// at the end of the frame.
				int layoutEvent = dialog.update();
				Object unusedFirst = null;
				Object unusedSecond = null;
				pendingScreen = layoutEvent;
				GameSounds.resetPending();

				// Events 10 and 11 skip to the new-game code below, where 11 selects endless mode
				// and 10 normal mode.
				if (layoutEvent != 10 && layoutEvent != 11) {
					// Event 13 clears the grid and all move and AI fields, then enters state 10 at
					// subState 0.
					if (layoutEvent == 13) {
						animFrame = 0;
						for (int col = 0; col < GameConfig.gridWidth; col++) {
							for (int row = 0; row < GameConfig.gridHeight; row++) {
								grid[col][row] = 0;
							}
						}
						gameStarted = true;
						scrollOffset = 0;
						cursorCol = 0;
						cursorRow = 0;
						plusCount = 0;
						minusCount = 0;
						moveCount = 0;
						turnCount = 0;
						playerMoved = false;
						passCount = 0;
						autoPlayMinus = false;
						autoPlayPlus = false;
						fastAi = false;
						scorePlus = 0;
						scoreMinus = 0;
						bestFromX = -1;
						bestFromY = -1;
						bestToX = -1;
						bestToY = -1;
						boardReady = true;
						boardLocked = false;
						bounceHeight = 16;
						bounceStep = 8;
						gameStarted = true;
						state = 10;
						subState = 0;
						frameCounter = 0;
						break;
					}
					// Event 12 zeroes the swipe counters, puts the player at the start position
					// and enters state 11 at subState 7.
					if (layoutEvent == 12) {
						swipeTotal = 0;
						comboCount = 0;
						swipeScore = 0;
						swipePoints = 0;
						swipeBonus = 0;
						swipeCombo = 0;
						swipeMisses = 0;
						swipeHits = 0;
						swipeLevel = 0;
						redrawAll = true;
						swipeActive = true;
						player.x = GameConfig.startX;
						player.y = GameConfig.startY;
						state = 11;
						subState = 7;
						roundNumber = 0;
						frameCounter = 0;
						bonusShown = false;
						helpShown = false;
						armed = false;
						break;
					}
					if (layoutEvent == 2) {
						// 저장된 게임 이어하기
						endless = savedMode == 1;
						level = savedLevel;
						score = savedScore;
						lives = savedLives;
						freshStart = true;
						state = 3;
					}
					if (layoutEvent == 3) {
						loadHelpText();
						persistState(false);
						dialog.enterScreen(0);
					}
					if (layoutEvent == 999) {
						state = 16;
					}
					break;
				}
				// State 3 increments level before setupLevel, so levelIndex 0 starts play on level
				// 1.
				endless = layoutEvent == 11;
				level = levelIndex;
				score = 0;
				runTime = 0L;
				frameCounter = 0;
				blockCount = 0;
				freshStart = true;
				state = 3;
				break;
			}

			case 2:
				processInput();
				break;

			case 3: {
				// 새 레벨 준비
				player.x = GameConfig.startX;
				player.y = GameConfig.startY;
				bestScore = 0;
				if (endless) {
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
				cheatIndex = 0;
				levelTime = 0L;
				resetPending = false;
				bonusTimer = 0;
				bonusCooldown = 0;
				startDelay = 25;
				chainCount = 0;
				rewardVisible = false;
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

				// 바닥과 좌우 벽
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

				// 5레벨마다 보너스 스테이지
				bonusStage = !freshStart && level > 0 && level % 5 == 0 && !bonusStage;
				if (bonusStage) {
					bonusStageType = randomInt(3);
				}
				freshStart = false;
				if (bonusStage) {
					setupBonusStage();
				} else {
					level++;
					// Past level 55 the ending screen 23 opens, and the break skips resetStage.
					if (level > 55) {
						// 엔딩
						state = 14;
						returnState = 7;
						dialog.enterScreen(23);
						gameCompleted = true;
						redrawAll = true;
						inputReady = false;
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
				checkTimeout();
			case 5:
				collectReward();
				break;

			case 6:
				checkIdleExit();
				break;

			case 7:
				// 치트 키: 마지막 키에 따라 다음 레벨 또는 게임 오버 화면
				if (hasPendingKey && cheatIndex < 4
						&& (keyCode == cheatKeys[cheatIndex] || keyCode == altCheatKeys[cheatIndex])
						&& ++cheatIndex == 4) {
					if (keyCode == cheatKeys[3]) {
						state = 3;
					} else {
						state = 12;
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

				switch (subState) {

				case 0: {
					boolean blocked;
					// A true result means the new shape could not be placed; the board then
					// empties in subState 15, or a bonus stage switches to state 6.
					if (blocked = placeShape()) {
						frameCounter = 0;
						subState = 15;
						if (bonusStage) {
							hasPendingKey = false;
							state = 6;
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
					if (landed = updateFallSpeed(fastFall)) {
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
						// is written into both of its cells; subState 2 then lets loose blocks
						// settle.
						if (hit != 0) {
							// 더 내려갈 수 없으면 보드에 고정
							int setIdx = fallingStart;
							do {
								blockY[setIdx] >>= 1;
								board[blockX[setIdx]][blockY[setIdx]][0] = blockColor[setIdx];
								board[blockX[setIdx] + 1][blockY[setIdx]][0] = blockColor[setIdx];
								setIdx++;
							} while (setIdx < blockCount);
							stillFalling = 1;
							subState = 2;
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
					// With no blocks left, play returns to spawning, or to the reset in subState 8
					// when one is pending.
					if (blockCount == 0) {
						fallingStart = blockCount;
						subState = 0;
						if (resetPending) {
							subState = 8;
							resetPending = false;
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
							int unusedIndex = 0;
							moveBlocks(0);
							if (stillFalling == 0) {
								subState = 3;
							} else {
								int idx = 0;
								do {
									falling = tryDropBlock(idx, falling);
									idx++;
								} while (idx < blockCount);
								stillFalling = falling;
							}
						} else {
							subState = 3;
						}
					}
					break;

				case 3: {
					groupCount = 0;
					int count = blockCount;
					chainCount = 0;
					findMatchGroups(count);
					settleBlocks(blockCount);
					frameCounter = 0;
					stillFalling = 1;
					matchStep = 0;
					subState = 4;
					// With no matched groups the next piece spawns; a cleared level goes to
					// subState 14, a pending reset goes to subState 8, and from level 4 onward a
					// reward appears once bonusCooldown runs out.
					if (groupCount == 0) {
						fallingStart = blockCount;
						subState = 0;
						if (blocksLeft <= 0) {
							subState = 14;
							frameCounter = 0;
							if (bonusStage) {
								hasPendingKey = false;
								state = 5;
								GameSounds.queueSound(16);
							}
						} else if (resetPending) {
							subState = 8;
							resetPending = false;
						} else if (!bonusStage && level >= 4 && bonusCooldown <= 0) {
							frameCounter = 0;
							// Gives an even column from 2 up; a random value of 3 gives (3<<1)+2 =
							// 8.
							rewardColumn = (randomInt(GameConfig.rewardColumns) << 1) + 2;
							rewardVisible = true;
							subState = 9;
							GameSounds.queueSound(0);
							bonusCooldown = 400;

							// The tutorial screen 17 is shown once, on level 4, when settings[3]
							// is 0.
							if (showTutorial && settings[3] == 0 && level == 4) {
								dialog.enterScreen(17);
								state = 14;
								returnState = 7;
								redrawAll = true;
								showTutorial = false;
							}
						}
					}
					break;
				}

				case 4:
					removeMatchedBlocks(0);
					break;

				case 8:
					resetGame();
					break;

				case 9:
					showLevelEnd();
					break;

				case 10:
					processPieces();
					break;

				case 11:
					showScorePopup();
					break;

				case 12: {
					boolean rising = updateRise(fastFall);
					int steps = 1;
					if (pieceShape == 4 || pieceShape == 5 || pieceShape == 3) {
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
						if (effectTimers[idx] > 0) {
							effectTimers[idx]--;
							activeCount++;
						}
					}
					if (blockCount == 0 && activeCount == 0) {
						state = 3;
						lives--;
						frameCounter = 0;
						break;
					}
					tickBonusReveal();
					GameSounds.queueSound(4);
					break;
				}

				case 15:
					if (blockCount == 0) {
						state = 12;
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
				// In state 10 the cheat sequence jumps to subState 4, and key codes -6 and -7 open
				// dialog screens 1 and 10 in state 2.
				if (hasPendingKey && cheatIndex < 4 && keyCode == cheatKeys[cheatIndex] && ++cheatIndex == 4) {
					subState = 4;
					GameSounds.queueSound(14);
					autoPlayMinus = false;
					autoPlayPlus = false;
				}
				if (hasPendingKey && keyCode == -6) {
					GameSounds.stopWhenInactive();
					previousState = state;
					dialog.enterScreen(1);
					state = 2;
				}
				if (hasPendingKey && keyCode == -7) {
					GameSounds.stopWhenInactive();
					previousState = state;
					dialog.enterScreen(10);
					state = 2;
				}
				// 커서가 화면 밖으로 나가지 않도록 스크롤
				if (GameConfig.baseY + (cursorCol - cursorRow) * GameConfig.rowStep + scrollOffset < 20) {
					scrollOffset += 6;
					if (scrollOffset > 42) {
						scrollOffset = 42;
					}
				}
				if (GameConfig.baseY + (cursorCol - cursorRow) * GameConfig.rowStep + scrollOffset > GameConfig.boardBottom - 30) {
					scrollOffset -= 6;
					if (scrollOffset < -42) {
						scrollOffset = -42;
					}
				}

				switch (subState) {
				case 0:
					updateSelection(0);
					break;

				case 1:
					GameSounds.queueSound(18 + settings[1]);
					if (autoPlayPlus) {
						findBestMove(3);
						grid[bestToY][bestToX] = 3;
						((Canvas) this).repaint();
						applyMove(cursorCol, cursorRow, -3);
						subState = 3;
					} else {
						fastAi = false;
						moveCursor();
					}
					playerMoved = true;
					break;

				case 2:
					GameSounds.queueSound(18 + settings[1]);
					if (dragMode) {
						if (autoPlayMinus) {
							findBestMove(-3);
							grid[bestFromY][bestFromX] = -3;
							((Canvas) this).repaint();
							grid[bestToY][bestToX] = -3;
							playerMoved = false;
							subState = 3;
						} else {
							placeShapeAt();
						}
						playerMoved = false;
						break;
					}

					// The automatic move is animated by sleeping inside the loop thread, 200 ms
					// and then 100 ms with a repaint between, unless fastAi is set.
					if (autoPlayMinus) {
						findBestMove(-3);
						grid[bestFromY][bestFromX] = -2;
						((Canvas) this).repaint();
						if (!fastAi) {
							try {
								Thread.sleep(200L);
							} catch (Exception ex) {
							}
						}
						grid[bestFromY][bestFromX] = -3;
						grid[bestToY][bestToX] = 4;
						((Canvas) this).repaint();
						if (!fastAi) {
							try {
								Thread.sleep(100L);
							} catch (Exception ex) {
							}
						}
						grid[bestToY][bestToX] = -3;
						playerMoved = false;
						subState = 3;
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
						playerMoved = false;
						subState = 7;
						animFrame = -1;
					}
					animFrame++;
					((Canvas) this).repaint();
					break;

				case 3:
					GameSounds.queueSound(18 + settings[1]);
					handleMenuInput();
					break;

				case 4: {
					int unusedCount = 0;
					Object unusedRef = null;
					((Canvas) this).repaint();
					fadeOut();
					break;
				}

				case 5:
					showGameOver();
					break;

				case 7:
					// Cleared first so that updateBounce alone decides whether the bounce sound
					// plays this frame; bounceHeight then drops by 2 per frame.
					bounceSoundPending = false;
					GameSounds.queueSound(18 + settings[1]);
					updateBounce();
					bounceHeight -= 2;
					if (bounceSoundPending) {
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
					if (swipeScore != lastSwipeScore) {
						// The score flashes for 25 frames whenever swipeScore differs from
						// lastSwipeScore.
						scoreFlashTimer = 25;
					}
					if (scoreFlashTimer > 0) {
						scoreFlashTimer--;
					}
					updateParticles();
					switch (subState) {
					case 0:
						comboCount = 0;
						roundNumber++;
						// Each restart advances roundNumber; after round 5 it goes to subState 5
						// instead.
						if (roundNumber > 5) {
							subState = 5;
							break;
						}
						restartLevel2();
						break;
					case 1:
					case 6:
						hasPendingKey = false;
						frameCounter = 0;
						break;
					case 2:
						GameSounds.queueSound(18 + settings[1]);
						if (movingLeft) {
							scrollLeft();
						} else if (movingRight) {
							scrollRight();
						}
						updateScroll();
						updateEnemies();
						updateScroller();
						spawnEnemies();
						break;
					case 4:
						updateBlocks();
						break;
					case 7:
						checkDeath();
						break;
					default:
						break;
					}
					break;
				} catch (Exception ex) {
					break;
				}

			case 12:
				selectLevel(0);
				break;

			case 13:
				handleNameInput(0);
				break;

			case 14:
				dialog.update();
				break;

			case 15:
				handleBackKey();
				break;

			default:
				break;
			}

			Canvas canvas = this;
			// Drawing is forced to finish before the sleep is measured; with a 50 ms interval and
			// 30 ms used, the loop sleeps 20 ms, and an overrun skips sleeping.
			changeScreen(pendingScreen);
			pendingScreen = -1;
			canvas.repaint();
			Object unusedRef = null;
			((Canvas) this).serviceRepaints();
			frameCounter++;
			long sleepTime;
			if ((sleepTime = GameConfig.frameIntervalMs - System.currentTimeMillis() + frameStart) > 0L) {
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
		if ((event = dialog.update()) == 3) {
			loadHelpText();
			frameCounter = 1;
			state = 0;
			persistState(false);
		}
	}

	private int resetStage() {
		fallCounter = 0;
		fallAccum = 0;
		int speed;
		// 상위 8비트는 낙하 속도, 하위 8비트는 소수부
		fallSpeed = (speed = speedTable[settings[2]] * levelSpeed / 4) >> 8;
		fallFraction = speed & 0xff;
		blocksLeft = levelBlocks;
		// Four fifths of the level's blocks; 50 blocks gives 40.
		dangerThreshold = (blocksLeft << 2) / 5;
		bonusCooldown = 400;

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

		subState = 0;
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
		// returnState.
		if (state != 14) {
			state = 4;
		}
		levelTick = 0;
		// The loop leaves markerCount at -1, so this always returns -1.
		return markerCount;
	}

	private void setupLevel() {
		// n counts blocks of five levels; in normal mode colorCount cycles 4, 5, 6, so level 12
		// has n 2 and 6 colors and 6 piece types, while 4 colors give 3 piece types.
		int n = (level - 1) / 5;
		colorCount = 5;
		pieceTypes = 6;
		if (!endless) {
			if (highestLevel < level) {
				highestLevel = level;
			}
			colorCount = 4 + n % 3;
			pieceTypes = colorCount;
			if (pieceTypes == 4) {
				pieceTypes--;
			}
		} else if (highestEndlessLevel < level) {
			highestEndlessLevel = level;
		}
		levelSpeed = levelData[1][level - 1];
		// The mask reads the byte unsigned, so a stored -56 gives 200 blocks.
		levelBlocks = levelData[0][level - 1] & 0xFF;
		markerSetIndex = 0;
		// Level 31 uses marker set 7; multiples of 5 up to 50 use level/5, plus one from level 35
		// on, so 30 gives 6, 35 gives 8 and 50 gives 11.
		if (level == 31) {
			markerSetIndex = 7;
		}
		if (level <= 50 && level % 5 == 0) {
			if (level / 5 >= 7) {
				markerSetIndex = level / 5 + 1;
			} else {
				markerSetIndex = level / 5;
			}
		}
		fallingStart = 0;
		blockCount = 0;
	}

	private void setupBonusStage() {
		// Each bonus stage type sets its own colors, speed and block target, then opens dialog 32
		// plus the type.
		lives = 5;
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
			// 바닥 두 줄에 블록을 미리 깔아 둠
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
			coinTarget = randomInt(5) + 1;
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
		state = 14;
		returnState = 7;
		dialog.enterScreen(32 + bonusStageType);
		redrawAll = true;
		inputReady = false;
	}

	private void checkIdleExit() {
		// Only keys pressed after frame 40 count, so a key press already held on entering this
		// state does not skip it at once.
		if (hasPendingKey && frameCounter > 40) {
			GameSounds.stopWhenInactive();
			state = 3;
		}
	}
}
