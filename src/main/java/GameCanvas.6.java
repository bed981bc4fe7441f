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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
	public static int endingType;
	public static Graphics graphics;
	public static int[] cellColors;
	public static int[] bonusValues;
	public static int[] effectY;
	public static int[] effectTimer2;
	/**
	 * applyMove sets this to true whenever it converts a neighbouring piece, and nothing here
	 * resets it.
	 */
	public static boolean captured;
	public static int[][] cloudSprites;
	public static boolean hasMoves;
	/**
	 * Indexed as grid[row][col], with x as the column. The values used are: 3 and -3 for pieces, 2
	 * and -2 for a selected piece, 1 and -1 for reach markers, 6 and -6 for converted pieces not
	 * yet finalized, and -4 for cells the cursor skips.
	 */
	public static int[][] grid;
	/**
	 * Together with aiTurn, this picks the side: when flipped is set and it is not the AI's turn,
	 * applyMove acts for the negative side.
	 */
	public static boolean flipped;
	public static int cursorCol;
	public static int cursorRow;
	public static boolean aiTurn;
	/**
	 * Filled only by applyMove with moveType 4. countPlus holds the number of 3 pieces and
	 * countMinus the number of -3 pieces.
	 */
	public static int countPlus;
	public static int countMinus;
	/**
	 * findBestMove writes these four only when a candidate wins, so if no candidate wins they keep
	 * their earlier values.
	 */
	public static int bestFromX;
	public static int bestFromY;
	public static int bestToX;
	public static int bestToY;
	/**
	 * quickSort increments this on entry and decrements it on exit. It therefore equals the
	 * current recursion depth during a sort and returns to its starting value afterwards.
	 */
	public static int nextTick;
	/**
	 * These four arrays run in parallel: index i describes one block in all of them, and quickSort
	 * swaps all four together.
	 */
	public static int[] blockX;
	public static int[] blockY;
	public static int[] blockColor;
	public static int[] blockMove;
	public static Image digitImage;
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
				int temp2 = blockY[index];
				blockY[index] = blockY[high];
				blockY[high] = temp2;
				temp2 = blockColor[index];
				blockColor[index] = blockColor[high];
				blockColor[high] = temp2;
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
		for (int col = 0; col < GameConfig.boardCols; col++) {
			for (int row = 0; row < GameConfig.boardRows; row++) {
				switch (moveType) {
					case -6:
						if (grid[row][col] == -6) grid[row][col] = -3;
						break;
					case -5:
						if (flipped && !aiTurn) {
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
						if (flipped && !aiTurn) {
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
						if (flipped && !aiTurn) {
							if (grid[row][col] == 3) if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) {
								// Marks the converted piece as -6 rather than its final value. A
								// later pass of case -6 or case 6 turns it into -3.
								grid[row][col] = -6;
								captured = true;
								winner = 0;
							}
							// This assignment repeats on every cell but always stores the same
							// value, placing the mover's piece at the destination.
							grid[originY][originX] = -3;
						} else {
							if (grid[row][col] == -3) if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) {
								grid[row][col] = 6;
								captured = true;
								winner = 0;
							}
							grid[originY][originX] = 3;
						}
						break;
					case 0:
						if (grid[row][col] == -1 || grid[row][col] == 1) // clear reach markers
							grid[row][col] = 0;
						// Case 0 always acts for the negative side, whatever the flipped and
						// aiTurn settings.
						if (grid[row][col] == 3) if ((col - originX) * (col - originX) + (row - originY) * (row - originY) < 4) {
							grid[row][col] = -6;
							captured = true;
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
						if (flipped && !aiTurn) {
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
							for (int i = 0; i < GameConfig.boardCols; i++) {
								for (int j = 0; j < GameConfig.boardRows; j++) {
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
						if (flipped && !aiTurn) {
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
						if (currentX < 0 || currentY >= GameConfig.boardRows) {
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
						if (currentY >= GameConfig.boardRows) {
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
						if (currentX >= GameConfig.boardCols || currentY < 0) {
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
						if (currentX >= GameConfig.boardCols) {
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
						if (currentX >= GameConfig.boardCols || currentY >= GameConfig.boardRows) {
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
	// Chooses a move for the pieces of peiceValue, preferring destinations next to the most opposing pieces
	private void findBestMove(int peiceValue) {
		int bestFitnessScore = 0;
		for (int sourceX = 0; sourceX < GameConfig.boardCols; sourceX++) {
			for (int sourceY = 0; sourceY < GameConfig.boardRows; sourceY++) {
				if (grid[sourceY][sourceX] == peiceValue) {
					// This is not reset between destinations. Once one destination of this source
					// has an opposing neighbour, every later destination of the same source counts
					// as a capture.
					boolean canCapture = false;
					for (int destinationX = 0; destinationX < GameConfig.boardCols; destinationX++) {
						for (int destinationY = 0; destinationY < GameConfig.boardRows; destinationY++) {
							if ((destinationX - sourceX) * (destinationX - sourceX) + (destinationY - sourceY) * (destinationY - sourceY) < 8 && grid[destinationY][destinationX] == 0) {
								int score = 0;
								// A one-cell move earns 1 point, and each opposing piece next to
								// the destination adds 1, up to 9. For example, a one-cell move
								// beside three opponents scores 4.
								if ((destinationX - sourceX) * (destinationX - sourceX) + (destinationY - sourceY) * (destinationY - sourceY) < 4) {
									score++;
								}
								int scanX = 0;
								while (scanX < GameConfig.boardCols) {
									int scanY = 0;
									while (scanY < GameConfig.boardRows) {
										if ((scanX - destinationX) * (scanX - destinationX) + (scanY - destinationY) * (scanY - destinationY) < 4 && grid[scanY][scanX] == -peiceValue) {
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
}
