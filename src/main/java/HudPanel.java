/*
 * Runs a menu and info-panel system with one shared set of static screen state. enterScreen builds
 * the rows of a screen: it fills lines, itemCount, menuType and mode, mostly by parsing a
 * '/'-delimited entry of GameCanvas.helpLines and word-wrapping long text. update is called each
 * frame. It reads the pending key, moves selectedIndex and scrollTarget, may switch screens
 * through enterScreen or change GameCanvas settings, and returns a code for the caller to act on.
 * paint eases scrollOffset toward scrollTarget, draws arrows, soft-key labels and headers, then
 * hands off to paintItems, which draws the visible rows, the stats page and the timed level code.
 */
import javax.microedition.lcdui.Graphics;

public final class HudPanel {
    /**
     * Set to 1 to 4 by screen 15 rows, or to 1 or 2 by screen 9. It picks the high-score slice on
     * screen 22 and the counter set on screen 1000.
     */
    public static int gameMode;
    /**
     * Zero-based row; row r shows lines[r + 1]. On text pages (menuType 2) no cursor is drawn, and
     * this tracks the row at the scroll edge.
     */
    public static int selectedIndex;
    /**
     * Row count after parsing. The header item is already subtracted, so the rows are lines[1] to
     * lines[itemCount].
     */
    public static int itemCount;
    /**
     * Header digit of the screen entry. 2 marks a page without a cursor. 4 wraps item 1 and then
     * becomes 2. 5 reads an option list after each item.
     */
    public static int menuType;
    /**
     * lines[0] holds the header item and is never drawn as a row. paintItems stops at the first
     * null row.
     */
    public static String[] lines = new String[100];
    /**
     * options[r] and optionCounts[r] belong to row r, i.e. item r + 1. Screen 10 cycles
     * saveBytes[r] within optionCounts[r] and shows options[r][saveBytes[r]].
     */
    public static String[][] options = new String[10][];
    public byte[] optionCounts = new byte[10];
    /**
     * Pixel offset currently applied to the rows. paint moves it toward scrollTarget by scrollStep
     * per frame.
     */
    public static int scrollOffset;
    /**
     * Offset that update wants. It changes in steps of one row spacing and is 0 or negative after
     * scrolling down.
     */
    public static int scrollTarget;
    public static int screenId;
    /**
     * Screen that was showing before the last screen change. The back key enters it, and some back
     * paths overwrite it right after.
     */
    public int previousScreen;
    /**
     * Set when item 2 of screen 0 or screen 1 was left out. Selection handlers then add one to
     * rows after the first.
     */
    public static boolean rowHidden;
    /**
     * Set while paint runs; a paint call arriving meanwhile returns at once without drawing.
     */
    public boolean busy = false;
    /**
     * Layout style 0 to 3, read from the screen header. It indexes rowOffsets and rowSpacings.
     * Modes 1 and 2 draw through Graphics with fontSmall and a clip; modes 0 and 3 use
     * textPainter.
     */
    public static int mode;

    /**
     * Indexed by mode: first-row offset. Modes 0 and 2 share the same value.
     */
    public static final int[] rowOffsets = {
        GameConfig.bitmapRowOffset,
        GameConfig.fontRowOffset,
        GameConfig.bitmapRowOffset,
        GameConfig.altRowOffset
    };

    /**
     * Indexed by mode: vertical distance between rows. Modes 0 and 2 share the same value.
     */
    public static final int[] rowSpacings = {
        GameConfig.bitmapRowSpacing,
        GameConfig.fontRowSpacing,
        GameConfig.bitmapRowSpacing,
        GameConfig.altRowSpacing
    };

    /**
     * One-byte scratch for the header character that may be a second count digit or a '/'.
     */
    public byte[] byteBuf = new byte[1];
    /**
     * Scratch copy of one item while it is parsed or wrapped. An item can hold at most 1500
     * characters.
     */
    public char[] charBuf = new char[1500];

    /**
     * Row availability on screen 14, one flag per row. Rows 0 and 1 start unlocked and are never
     * locked. Rows 2 and 4 unlock when bought, and rows 3 and 5 are the purchase offers.
     */
    public static boolean[] unlocked = {true, true, false, false, false, false};
    public static TextRenderer textPainter = GameCanvas.textRenderer;
    /**
     * Update calls left before select or back is accepted again.
     */
    public int actionCooldown;
    /**
     * Update calls left before up or down is accepted again.
     */
    public int moveCooldown;
    /**
     * Alternates 1 and 2 each paint; the scroll arrows draw only on 1.
     */
    public int blinkPhase = 1;
    /**
     * Time in milliseconds when the level code was shown; 0 means it is hidden. update clears it
     * after 1000 ms.
     */
    public static long levelCodeShownAt = 0;

    static {
        // Because screenId starts at 10, a first enterScreen(10) skips the reset block and leaves
        // previousScreen at 0.
        screenId = 10;
        rowHidden = false;
        gameMode = 0;
    }

    /**
     * Builds the rows of a screen and makes it current. Call it before update and paint act on
     * that screen; update calls it for every screen change it makes. It ends by restarting both
     * cooldowns, so for actionDelay and moveDelay update calls the new screen ignores select and
     * movement keys. An early return on a malformed header skips that restart.
     */
    public final void enterScreen(int screen) {
        // Rows 3 and 5 of screen 14 are offered only while at least 2 credits remain, and only if
        // their counterpart rows 2 and 4 are not yet unlocked.
        if (screen == 14) {
            if (GameCanvas.credits >= 2) {
                if (!unlocked[2]) {
                    unlocked[3] = true;
                }
                if (!unlocked[4]) {
                    unlocked[5] = true;
                }
            } else {
                unlocked[3] = false;
                unlocked[5] = false;
            }
        }

        if (screen == 0) {
            // Every entry to screen 0 zeroes these three GameCanvas values.
            GameCanvas.cheatProgress = 0;
            GameCanvas.cheatNumber = 0;
            GameCanvas.startLevel = 0;
        }

        // Cleared before parsing because the parse sets it again at most once per call. Without
        // this, a row hidden on a previous visit would stay hidden.
        rowHidden = false;

        // Re-entering screen 1 still resets selection and scroll. previousScreen keeps the screen
        // being left, and the back key returns to it.
        if (screen != screenId || screen == 1) {
            previousScreen = screenId;
            screenId = screen;
            scrollOffset = 0;
            scrollTarget = 0;
            selectedIndex = 0;

            // All 100 slots are cleared because paintItems stops at the first null row. Rows left
            // over from a longer screen would otherwise still be drawn.
            for (int i = 0; i < 100; i++) {
                lines[i] = null;
            }
        }

        int pos = 0;

        // Rows 0 and 1 of screen 11 are not selectable; update keeps the selection at 2 or above.
        if (screen == 11) {
            selectedIndex = 2;
        }

        if (screen == 22) {
            menuType = 2;
            mode = 0;
            lines[0] = "HighScore";
            // Five entries of three lines each (name, score, blank), read from the highest index
            // down. Game mode 1 shows entries 4 to 0, and mode 2 shows 9 to 5.
            int highScoreIndex = gameMode * 5 - 1;

            // i also advances twice inside the body, so each pass writes three lines. First pass:
            // lines[1] gets name[idx], lines[2] gets score[idx] ((2-2)/3 = 0), lines[3] gets a
            // blank. The next pass starts at 4 and uses idx - 1.
            for (int i = 1; i <= 15; i++) {
                lines[i++] = GameCanvas.highScoreNames[highScoreIndex - ((i - 1) / 3)];
                lines[i++] = "" + GameCanvas.highScores[highScoreIndex - ((i - 2) / 3)];
                lines[i] = " ";
            }

            // Five entries times three lines; there is no header subtraction here because this
            // screen skips the parse.
            itemCount = 15;
        }

        // These screens start with no rows. The parse below still reads helpLines for the same
        // screen and replaces these values if it gets that far.
        if (screen == 21 || screen == 1000 || screen == 67) {
            menuType = 2;
            mode = 0;
            lines[0] = "HighScore";
            itemCount = 0;
        }

        // screenId equals screen here because of the switch above. Any exception while reading
        // ends the parse through the catch. That skips the final itemCount decrement and keeps
        // whatever rows were already written.
        if (screen != 22) {
            try {
                // Header: type '/' item count (one or two digits) '/' mode '/', then '/'-terminated items
                menuType = GameCanvas.helpLines[screenId].charAt(pos++) - 48;

                if (GameCanvas.helpLines[screenId].charAt(pos++) != '/') {
                    return;
                }

                itemCount = GameCanvas.helpLines[screenId].charAt(pos++) - 48;
                this.byteBuf[0] = (byte) GameCanvas.helpLines[screenId].charAt(pos++);

                if (this.byteBuf[0] != '/') {
                    // Two-digit count: "12/" gives 1 * 10 + 2 = 12, and pos++ steps over the '/'
                    // that follows.
                    itemCount = itemCount * 10 + this.byteBuf[0] - 48;
                    pos++;
                }

                // One mode digit, which must be followed by '/'. Otherwise the method returns
                // without parsing items or restarting the cooldowns.
                mode = GameCanvas.helpLines[screenId].charAt(pos++) - 48;
                this.byteBuf[0] = (byte) GameCanvas.helpLines[screenId].charAt(pos++);

                if (this.byteBuf[0] != '/') {
                    return;
                }

                // Item i goes to lines[i], so item 0 becomes the header line. The count includes
                // it and is reduced after the loop.
                for (int i = 0; i < itemCount; i++) {
                    char c = GameCanvas.helpLines[screenId].charAt(pos++);
                    int charCount;

                    // Copies characters up to the next '/', leaving pos just past it; charCount is
                    // the item length.
                    for (charCount = 0; c != '/'; charCount++) {
                        charBuf[charCount] = c;
                        c = GameCanvas.helpLines[screenId].charAt(pos++);
                    }

                    if (menuType == 4 && i == 1) {
                        // Word-wrap the text; '|' forces a break, '^' adds a blank line, '&' stands for '/'
                        int maxWidth = GameConfig.wrapWidth;

                        // Width limit: mode 1 uses the full screen width. Screens 16 and above use
                        // panelWidth whatever the mode.
                        if (mode == 1) {
                            maxWidth = GameConfig.screenWidth;
                        }

                        if (screen >= 16) {
                            maxWidth = GameConfig.panelWidth;
                        }

                        // start is the first character of the line being built. count is the scan
                        // position relative to start. lastCount is the length accepted so far,
                        // including its trailing delimiter. lineIndex is the next lines slot.
                        // splitMode is 0 for no break, 1 for a break, 2 for a break plus a blank
                        // line.
                        boolean hasRemaining = true;
                        int count = 1;
                        int start = 0;
                        int lastCount = 0;
                        int lineIndex = 1;
                        int splitMode = 0;

                        while (hasRemaining) {
                            // Starts as a value that is not a delimiter, so the scan runs whenever
                            // characters remain.
                            char ch = 65535;

                            // Scanning starts at start + count with count >= 1, so the first
                            // character of each word is never tested as a delimiter. The delimiter
                            // itself ends up inside the measured string. The item's end also stops
                            // the scan, so a last word with no delimiter ends the text.
                            while (ch != ' ' && ch != '|' && ch != '^' && start + count < charCount) {
                                ch = charBuf[start + count];

                                if (ch == '&') {
                                    charBuf[start + count] = '/';
                                }

                                count++;
                            }

                            // The measured string runs from the line start, so it is the whole
                            // candidate line, not one word. For "ab cd|ef" it is "ab ", then "ab
                            // cd|".
                            String word = new String(charBuf, start, count);
                            int wordWidth;

                            // Modes 0 and 3 are measured with textPainter and the others with
                            // fontSmall, matching how paintItems draws each mode.
                            if (mode == 0 || mode == 3) {
                                wordWidth = textPainter.stringWidth(word);
                            } else {
                                wordWidth = GameCanvas.fontSmall.stringWidth(word);
                            }

                            // A too-wide candidate forces a break at lastCount, the end of the
                            // last fitting word.
                            if (wordWidth > maxWidth) {
                                splitMode = 1;
                            }

                            // The candidate fits: it is remembered in lastCount. The extra count++
                            // moves past the first character of the next word, which the scan does
                            // not test.
                            if (splitMode == 0) {
                                lastCount = count;
                                count++;

                                if (ch == '|') {
                                    splitMode = 1;
                                } else if (ch == '^') {
                                    splitMode = 2;
                                }
                            } else {
                                // len drops the trailing delimiter. start jumps past it, and count
                                // restarts at 1 so the word after the break is rescanned on the
                                // new line. In "ab cd|ef" the '|' gives lines[1] = "ab cd" (6 - 1
                                // = 5 chars) and start = 6.
                                int len = lastCount;

                                if (splitMode > 0) {
                                    len--;
                                }

                                lines[lineIndex] = new String(charBuf, start, len);
                                count = 1;
                                start += lastCount;
                                lastCount = 0;
                                lineIndex++;

                                if (splitMode == 2) {
                                    lines[lineIndex++] = "";
                                }

                                splitMode = 0;
                            }

                            // At the item's end the rest becomes the last line of count - 1
                            // characters; in the example, "ef" goes to lines[2]. Setting i past
                            // itemCount ends the item loop, so no later items are read. The final
                            // decrement then leaves itemCount = 2 rows.
                            if (start + count >= charCount) {
                                lines[lineIndex] = new String(charBuf, start, count - 1);
                                lineIndex++;
                                hasRemaining = false;
                                itemCount = lineIndex;
                                i = itemCount + 2;
                                menuType = 2;
                            }
                        }
                    } else if (!rowHidden && ((i == 2 && !GameCanvas.hasSavedGame && screen == 0) || (screenId == 1 && GameCanvas.pauseReturnState != 7 && i == 2))) {
                        rowHidden = true;
                        i--;
                        itemCount--;
                    } else {
                        lines[i] = new String(charBuf, 0, charCount);
                    }

                    // Option list after each non-header item: a count digit, '/', then that many
                    // '/'-terminated strings. For example "3/Off/Low/High/" fills options[i-1]
                    // with three strings.
                    if (menuType == 5 && i > 0) {
                        int count = GameCanvas.helpLines[screenId].charAt(pos++) - 48;
                        optionCounts[i - 1] = (byte) count;
                        options[i - 1] = new String[count];

                        if (GameCanvas.helpLines[screenId].charAt(pos++) != '/') {
                            return;
                        }

                        for (int j = 0; j < count; j++) {
                            char optionChar = GameCanvas.helpLines[screenId].charAt(pos++);
                            int k;

                            for (k = 0; optionChar != '/'; optionChar = GameCanvas.helpLines[screenId].charAt(pos++)) {
                                charBuf[k++] = optionChar;
                            }

                            options[i - 1][j] = new String(charBuf, 0, k);
                        }
                    }
                }

                // Removes the header item from the count, so rows are lines[1] to
                // lines[itemCount].
                itemCount--;
            } catch (Exception e) {
            }
        }

        // lines[2] is the second row; the version string is appended after a space.
        if (screenId == 12) {
            lines[2] = lines[2].concat(" ").concat(AcornAvalanche.version);
        }

        // Counts one row more than was parsed; paintItems still stops at the first null row.
        if (screenId == 19) {
            itemCount++;
        }

        actionCooldown = GameConfig.actionDelay;
        moveCooldown = GameConfig.moveDelay;
    }

    /**
     * Handles one frame of input and returns a code for the caller. 0 is returned both when
     * nothing happened and after the panel switched screens itself. Other values pass an action
     * out: 1 for back handled, 2, 3, 10, 13, 100, 999, or a row number plus 10.
     */
    public final int update() {
        // These bounds are used only for the text-page downward scroll check.
        int startY = GameConfig.menuTop;
        int endY = GameConfig.menuBottom;

        if (GameCanvas.screenState == 14) {
            startY = GameConfig.panelTop;
            endY = GameConfig.panelBottom;
        } else if (screenId == 15 || screenId == 9 || screenId == 20) {
            startY = GameConfig.titledMenuTop;
        }

        if (moveCooldown > 0) {
            moveCooldown--;
        }

        if (actionCooldown > 0) {
            actionCooldown--;
        }

        // Hides the level code one second after it was shown.
        if (levelCodeShownAt > 0 && System.currentTimeMillis() - levelCodeShownAt > 1000) {
            levelCodeShownAt = 0;
        }

        // Each branch below either clears hasPendingKey when it acts or leaves the key pending.
        if (GameCanvas.hasPendingKey) {
            if (screenId == 67) {
                GameCanvas.hasPendingKey = false;

                // Every one of these keys leaves screen 67, and each of them except -7 resets and
                // saves the high scores first.
                if (GameCanvas.keyCode == -6 || GameCanvas.keyCode == -7 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -5) {
                    if (GameCanvas.keyCode != -7) {
                        GameCanvas.resetHighScores();
                        GameCanvas.persistState(false);
                    }

                    enterScreen(previousScreen);
                    // enterScreen just stored 67 in previousScreen, so it is overwritten to make
                    // the next back step go to screen 0, not back to 67.
                    previousScreen = 0;
                    return 1;
                }
            }

            // -7 acts as back on the listed screens. Screen 0 has no back. Screen 1 instead
            // returns 100 when screenState is not 2.
            if (GameCanvas.keyCode == -7 && screenId != 0 && (screenId < 16 || screenId == 21 || screenId == 22 || screenId == 1000 || screenId == 20) && actionCooldown == 0) {
                GameCanvas.hasPendingKey = false;
                actionCooldown = GameConfig.actionDelay;

                if (screenId != 1) {
                    // Screen 11 in screenState 15 returns 10 without changing screen.
                    if (screenId == 11 && GameCanvas.screenState == 15) {
                        return 10;
                    }

                    // Back from 4, 5 or 6 enters 3, and that call sets previousScreen to 4. It is
                    // then overwritten with 2, so the chain of backs runs 4, 3, 2, 0.
                    if (screenId == 4 || screenId == 5 || screenId == 6) {
                        enterScreen(previousScreen);
                        previousScreen = 2;
                        return 1;
                    }

                    // After going back from these screens, previousScreen is 0, so the next back
                    // leads to screen 0.
                    if (screenId == 20 || screenId == 1000 || screenId == 22 || screenId == 3 || screenId == 7 || screenId == 8) {
                        enterScreen(previousScreen);
                        previousScreen = 0;
                        return 1;
                    }

                    if (GameCanvas.screenState == 2 && screenId != 21) {
                        return 10;
                    }

                    // previousScreen is left holding the screen just left.
                    enterScreen(previousScreen);
                    return 1;
                }

                if (GameCanvas.screenState != 2) {
                    if (screenId == 10) {
                        GameCanvas.persistState(false);
                    }

                    return 100;
                }
            }

            // 53 is Canvas.KEY_NUM5; -5 and -6 are device key codes.
            if ((GameCanvas.keyCode == 53 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == -6) && actionCooldown == 0) {
                // Screens 1000 and 21 return here without clearing hasPendingKey.
                if (screenId == 1000) {
                    return 0;
                }

                if (screenId == 21) {
                    return 999;
                }

                // Text pages: select acts only on screens 16 and above, except 22. These are
                // closed by restoring dialogReturnState.
                if (menuType == 2) {
                    if (screenId >= 16 && screenId != 22) {
                        GameCanvas.screenState = GameCanvas.dialogReturnState;

                        if (GameCanvas.gameCompleted) {
                            int i;

                            if (!GameCanvas.endlessMode) {
                                // Counts the leading entries of the table that are below
                                // avalancheScore. The first five entries are used when not in endless mode,
                                // and entries 5 to 9 in endless mode. Any count past the table start
                                // sends screenState to 13; otherwise the overlay returns to screen
                                // 0.
                                for (i = 0; i < 5 && GameCanvas.highScores[i] < GameCanvas.avalancheScore; i++) {
                                }

                                // For example, with entries 100, 200, 300, 400, 500 and a score of
                                // 250, the loop stops at i = 2. highScoreCount becomes 2 and
                                // screenState becomes 13.
                                GameCanvas.highScoreCount = i;

                                if (i > 0) {
                                    GameCanvas.screenState = 13;
                                } else {
                                    GameSounds.stopWhenInactive();
                                    GameCanvas.dialogOverlay.enterScreen(0);
                                    GameCanvas.screenState = 1;
                                }
                            } else {
                                for (i = 5; i < 10 && GameCanvas.highScores[i] < GameCanvas.avalancheScore; i++) {
                                }

                                GameCanvas.highScoreCount = i;

                                if (i > 5) {
                                    GameCanvas.screenState = 13;
                                } else {
                                    GameSounds.stopWhenInactive();
                                    GameCanvas.dialogOverlay.enterScreen(0);
                                    GameCanvas.screenState = 1;
                                }
                            }

                            GameCanvas.gameCompleted = false;
                        }

                        // Centres the bar horizontally: a 176-wide screen and a 40-wide bar give x
                        // = 88 - 20 = 68.
                        if (GameCanvas.dialogReturnState == 10) {
                            GameCanvas.barPainter.x = (GameConfig.screenWidth >> 1) - (GameConfig.barWidth >> 1);
                            GameCanvas.barPainter.y = -7;
                        }

                        GameCanvas.hasPendingKey = false;
                        GameCanvas.frameCounter = 0;
                    }

                    return 0;
                }

                // Menus with a cursor: the key is consumed and the action cooldown restarts before
                // the screen handlers below run.
                GameCanvas.hasPendingKey = false;
                actionCooldown = GameConfig.actionDelay;
                int i;

                // Advances the option for the selected row and wraps it. With 3 options, value 2
                // becomes (2 + 1) % 3 = 0.
                if (screenId == 10) {
                    GameSounds.stopWhenInactive();
                    i = GameCanvas.saveBytes[selectedIndex];
                    i++;
                    i %= optionCounts[selectedIndex];
                    GameCanvas.saveBytes[selectedIndex] = (byte) i;

                    if (selectedIndex != 2) {
                        GameCanvas.persistState(false);
                    }

                    // Option 2 feeds the scaled price into two fields: the high bits go to fallSpeed
                    // and the low 8 bits to fallSpeedFraction. For example, 1000 gives fallSpeed 3 and fallSpeedFraction
                    // 232. Saving for option 2 happens only after these are set.
                    switch (i = selectedIndex) {
                        case 2:
                            i = (GameCanvas.speedTable[GameCanvas.saveBytes[2]] * GameCanvas.levelSpeed) / 4;
                            GameCanvas.fallSpeed = i >> 8;

                            i &= 255;
                            GameCanvas.fallSpeedFraction = i;
                            GameCanvas.persistState(false);
                            break;
                    }
                }

                // Row 0 clears flipped and row 1 sets it; any row returns 13.
                if (screenId == 20) {
                    if (selectedIndex == 0) {
                        GameCanvas.flipped = false;
                    }

                    if (selectedIndex == 1) {
                        GameCanvas.flipped = true;
                    }

                    return 13;
                }

                if (screenId == 15) {
                    // Game modes 1 to 3 open the high-score table; value 4 opens screen 67 instead.
                    gameMode = i = selectedIndex + 1;

                    if (gameMode == 4) {
                        enterScreen(67);
                    } else {
                        enterScreen(22);
                    }

                    return 0;
                }

                // Row 1 is never selected, because movement skips it. Row 0 opens the stats screen
                // for mode 1 and row 2 for mode 2.
                if (screenId == 9) {
                    if ((i = selectedIndex) == 0) {
                        gameMode = 1;
                        enterScreen(1000);
                        return 0;
                    }

                    if (i == 2) {
                        gameMode = 2;
                        enterScreen(1000);
                        return 0;
                    }
                }

                // Screen 2 rows 0 to 2 open screens 3, 8 and 7; screen 3 rows 0 to 2 open screens
                // 4, 5 and 6.
                if (screenId == 2) {
                    if ((i = selectedIndex) == 0) {
                        enterScreen(3);
                        return 0;
                    }

                    if (i == 1) {
                        enterScreen(8);
                        return 0;
                    }

                    if (i == 2) {
                        enterScreen(7);
                        return 0;
                    }
                } else if (screenId == 3) {
                    if ((i = selectedIndex) == 0) {
                        enterScreen(4);
                        return 0;
                    }

                    if (i == 1) {
                        enterScreen(5);
                        return 0;
                    }

                    if (i == 2) {
                        enterScreen(6);
                        return 0;
                    }
                } else {
                    if (screenId == 11) {
                        i = selectedIndex - 2;

                        // Screen 11 rows start at index 2, so row 2 is language 0 and row 6 is
                        // language 4.
                        switch (i) {
                            case 0:
                                GameCanvas.language = 0;
                                break;
                            case 1:
                                GameCanvas.language = 1;
                                break;
                            case 2:
                                GameCanvas.language = 2;
                                break;
                            case 3:
                                GameCanvas.language = 3;
                                break;
                            case 4:
                                GameCanvas.language = 4;
                                break;
                        }

                        return 3;
                    }

                    if (screenId == 0) {
                        i = selectedIndex;

                        // When item 2 was hidden, every row after the first sits one place higher
                        // than its item. Adding one maps it back, so i == 1 is reachable only
                        // while that row is shown.
                        if (rowHidden && i > 0) {
                            i++;
                        }

                        if (i == 0) {
                            enterScreen(14);
                            return 0;
                        }

                        if (i == 1) {
                            return 2;
                        }

                        if (i == 2) {
                            enterScreen(2);
                            return 0;
                        }

                        if (i == 3) {
                            enterScreen(15);
                            return 0;
                        }

                        if (i == 9) {
                            enterScreen(21);
                            return 0;
                        }

                        // Rows 4 to 8 open screens 9 to 13 (i + 5); row 9 was handled above.
                        if (i > 3) {
                            enterScreen(i + 9 - 4);
                        }
                    } else if (screenId == 14) {
                        // Row 4 opens screen 20. Rows 0 to 2 are returned as 10 to 12.
                        if (selectedIndex == 4) {
                            enterScreen(20);
                        } else {
                            if (selectedIndex < 3) {
                                return selectedIndex + 10;
                            }

                            // Unlocking row 2 costs two credits. If fewer than two remain, the other
                            // purchasable row 5 is locked too. Selection returns to row 0, which
                            // is never locked here.
                            if (selectedIndex == 3) {
                                unlocked[2] = true;
                                unlocked[3] = false;
                                GameCanvas.credits -= 2;

                                if (GameCanvas.credits < 2) {
                                    unlocked[5] = false;
                                }

                                selectedIndex = 0;
                            }

                            if (selectedIndex == 4) {
                                return 13;
                            }

                            // Same rule for row 4: it costs two credits and locks row 3 when fewer
                            // than two remain.
                            if (selectedIndex == 5) {
                                unlocked[4] = true;
                                unlocked[5] = false;
                                GameCanvas.credits -= 2;

                                if (GameCanvas.credits < 2) {
                                    unlocked[3] = false;
                                }

                                selectedIndex = 0;
                            }
                        }
                    } else if (screenId == 1) {
                        i = selectedIndex;

                        // Row 1 with pauseReturnState 7 stores the current reward values and saves
                        // them. It then shows the action code on screen for one second through
                        // levelCodeShownAt.
                        if (i == 1 && GameCanvas.pauseReturnState == 7) {
                            GameCanvas.savedMode = GameCanvas.endlessMode ? 1 : 0;
                            GameCanvas.savedLevel = GameCanvas.avalancheLevel - 1;
                            GameCanvas.savedScore = GameCanvas.avalancheScore;
                            GameCanvas.savedLevelsToBonus = GameCanvas.levelsToBonus;
                            GameCanvas.hasSavedGame = true;
                            GameCanvas.persistState(false);

                            levelCodeShownAt = System.currentTimeMillis();
                        }

                        // Row 2 with pauseReturnState 7 sets levelsToBonus to 5, then returns 12
                        // below.
                        if (i == 2 && GameCanvas.pauseReturnState == 7) {
                            GameCanvas.levelsToBonus = 5;
                        }

                        // On screen 1, rowHidden is set only when pauseReturnState is not 7, so
                        // the two branches above always see unshifted rows.
                        if (rowHidden && i > 0) {
                            i++;
                        }

                        return i + 10;
                    }
                }
            }

            // -2 or 56 (Canvas.KEY_NUM8) moves down; screens 21 and 1000 ignore it.
            if ((GameCanvas.keyCode == -2 || GameCanvas.keyCode == 56) && moveCooldown == 0 && (screenId != 21 && screenId != 1000)) {
                moveCooldown = GameConfig.moveDelay;

                if (menuType != 2) {
                    boolean canMove = false;

                    while (!canMove) {
                        selectedIndex++;

                        // Row 1 of screen 9 is stepped over in both directions.
                        if (screenId == 9 && selectedIndex == 1) {
                            selectedIndex++;
                        }

                        // Screen 0 stops at the last row instead of wrapping. It scrolls one row
                        // when the row below the selection would cross endY. For example, with
                        // menuTop 40, offset 0, spacing 20 and endY 150, selecting row 5 gives 40
                        // + 120 = 160, and 160 + 10 > 150, so it scrolls.
                        if (screenId == 0) {
                            if (selectedIndex >= itemCount) {
                                selectedIndex = itemCount - 1;
                            }

                            int itemY = GameConfig.menuTop + rowOffsets[mode] + ((selectedIndex + 1) * rowSpacings[mode]) + scrollTarget;

                            if (itemY + (rowSpacings[mode] >> 1) > endY) {
                                scrollTarget -= rowSpacings[mode];
                            }
                        } else {
                            // Other cursor menus wrap from the last row to row 0.
                            selectedIndex %= itemCount;
                        }

                        canMove = true;

                        // Locked rows on screen 14 are passed over; the loop ends because rows 0
                        // and 1 are never locked.
                        if (screenId == 14 && !unlocked[selectedIndex]) {
                            canMove = false;
                        }
                    }
                } else {
                    // Each press moves past rows that are already visible to the first one whose
                    // midpoint lies below endY, then scrolls one row. At the last row nothing
                    // moves.
                    boolean shouldScroll = true;

                    while (shouldScroll) {
                        if (selectedIndex < itemCount - 1) {
                            selectedIndex++;

                            int itemY = startY + rowOffsets[mode] + ((selectedIndex - 1) * rowSpacings[mode]) + scrollTarget;

                            if (itemY + (rowSpacings[mode] >> 1) > endY) {
                                scrollTarget -= rowSpacings[mode];
                                shouldScroll = false;
                            }
                        } else {
                            shouldScroll = false;
                        }
                    }
                }
            }

            // -1 or 50 (Canvas.KEY_NUM2) moves up; unlike down, this is not blocked on screens 21
            // and 1000.
            if ((GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50) && moveCooldown == 0) {
                moveCooldown = GameConfig.moveDelay;

                if (menuType != 2) {
                    boolean canMove = false;

                    while (!canMove) {
                        selectedIndex--;

                        if (screenId == 9 && selectedIndex == 1) {
                            selectedIndex--;
                        }

                        // Screen 0 stops at row 0. It scrolls back one row when the row above the
                        // selection rises above menuTop.
                        if (screenId == 0) {
                            if (selectedIndex < 0) {
                                selectedIndex = 0;
                            }

                            int itemY = GameConfig.menuTop + rowOffsets[mode] + ((selectedIndex - 1) * rowSpacings[mode]) + scrollTarget;

                            if (itemY + (rowSpacings[mode] >> 1) < GameConfig.menuTop) {
                                scrollTarget += rowSpacings[mode];
                            }
                        } else if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }

                        canMove = true;

                        if (screenId == 14 && !unlocked[selectedIndex]) {
                            canMove = false;
                        }
                    }
                } else {
                    // Mirror of the downward page scroll. It tests against menuTop even where
                    // startY differs.
                    boolean shouldScroll = true;

                    while (shouldScroll) {
                        if (selectedIndex > 0) {
                            selectedIndex--;

                            int itemY = GameConfig.menuTop + rowOffsets[mode] + ((selectedIndex - 1) * rowSpacings[mode]) + scrollTarget;

                            if (itemY + (rowSpacings[mode] >> 1) < GameConfig.menuTop) {
                                scrollTarget += rowSpacings[mode];
                                shouldScroll = false;
                            }
                        } else {
                            shouldScroll = false;
                        }
                    }
                }
            }
        }

        // In screenState 2 the soft keys are consumed even when no branch above handled them.
        if (GameCanvas.screenState == 2 && (GameCanvas.keyCode == -6 || GameCanvas.keyCode == -7)) {
            GameCanvas.hasPendingKey = false;
        }

        // Keeps screen 11 on its language rows. Up from row 2 reaches 1 and is pulled back to 2,
        // and a down wrap to 0 also lands on 2.
        if (screenId == 11 && selectedIndex < 2) {
            selectedIndex = 2;
        }

        return 0;
    }

    /**
     * Draws one frame of the current screen; the rows themselves come from paintItems, called
     * last.
     */
    public final void paint(Graphics g) {
        if (this.busy) {
            return;
        }

        this.busy = true;

        // Moves scrollOffset one step toward scrollTarget without overshooting. With offset 0,
        // target -20 and step 8, successive frames give -8, -16, then -20.
        if (scrollTarget > scrollOffset) {
            scrollOffset += GameConfig.scrollStep;

            if (scrollTarget < scrollOffset) {
                scrollOffset = scrollTarget;
            }
        } else if (scrollTarget < scrollOffset) {
            scrollOffset -= GameConfig.scrollStep;

            if (scrollTarget > scrollOffset) {
                scrollOffset = scrollTarget;
            }
        }

        // Two 9-pixel carets, one just above menuTop and one at the screen bottom. Their left edge
        // is at the horizontal centre.
        int chevronSize = 9;
        int chevronTop = GameConfig.menuTop - chevronSize;
        int chevronBottom = GameConfig.screenHeight;
        int chevronX = GameConfig.screenWidth >> 1;

        // Each caret is two nested outlines in two colors. The up caret shows when rows lie above
        // the selection, the down caret when rows lie below.
        if (screenId == 0 || screenId == 22 || screenId == 13 || (screenId >= 4 && screenId < 9)) {
            if (this.blinkPhase == 1) {
                if (selectedIndex > 0) {
                    g.setColor(16776960);
                    g.drawLine(chevronX, chevronTop + 4, chevronX + chevronSize - 1, chevronTop + 4);
                    g.drawLine(chevronX, chevronTop + 4, chevronX + (chevronSize >> 1), chevronTop);
                    g.drawLine(chevronX + (chevronSize >> 1), chevronTop, chevronX + chevronSize - 1, chevronTop + 4);
                    g.setColor(16711680);
                    g.drawLine(chevronX + 2, chevronTop + 3, chevronX + chevronSize - 3, chevronTop + 3);
                    g.drawLine(chevronX + 2, chevronTop + 3, chevronX + (chevronSize >> 1), chevronTop + 1);
                    g.drawLine(chevronX + (chevronSize >> 1), chevronTop + 1, chevronX + chevronSize - 3, chevronTop + 3);
                }

                if (selectedIndex < itemCount - 1) {
                    g.setColor(16776960);
                    g.drawLine(chevronX, chevronBottom - 5, chevronX + 8, chevronBottom - 5);
                    g.drawLine(chevronX, chevronBottom - 5, chevronX + 4, chevronBottom - 1);
                    g.drawLine(chevronX + 4, chevronBottom - 1, chevronX + 8, chevronBottom - 5);
                    g.setColor(16711680);
                    g.drawLine(chevronX + 2, chevronBottom - 4, chevronX + 6, chevronBottom - 4);
                    g.drawLine(chevronX + 2, chevronBottom - 4, chevronX + (chevronSize >> 1), chevronBottom - 2);
                    g.drawLine(chevronX + (chevronSize >> 1), chevronBottom - 2, chevronX + chevronSize - 3, chevronBottom - 4);
                }
            }
        }

        // Arrows blink: drawn only on every other frame
        if (++this.blinkPhase > 2) {
            this.blinkPhase = 1;
        }

        // Pages without a cursor omit the left soft-key label.
        if (menuType != 2) {
            textPainter.penX = GameConfig.softKeyMargin;
            textPainter.penY = GameConfig.screenHeight - GameConfig.fontRowSpacing;
            textPainter.drawString(GameCanvas.helpLines[24]);
        }

        // Right soft-key label on screens that accept back. Screen 11 is excluded while screenState
        // is 15.
        if ((screenId > 1 && screenId < 16 && (screenId != 11 || GameCanvas.screenState != 15)) || screenId == 22 || screenId == 1000 || screenId == 20) {
            // Right-aligned: x = screenWidth - label width - softKeyMargin.
            textPainter.penX = GameConfig.screenWidth - textPainter.stringWidth(GameCanvas.helpLines[25]) - GameConfig.softKeyMargin;
            textPainter.penY = GameConfig.screenHeight - GameConfig.fontRowSpacing;
            textPainter.drawString(GameCanvas.helpLines[25]);
        }

        // Screens 21 and 67 show two labels of their own, 5 pixels higher than the normal pair.
        if (screenId == 21 || screenId == 67) {
            textPainter.penX = GameConfig.softKeyMargin;
            textPainter.penY = GameConfig.screenHeight - GameConfig.fontRowSpacing - 5;
            textPainter.drawString(GameCanvas.helpLines[26]);
            textPainter.penX = GameConfig.screenWidth - textPainter.stringWidth(GameCanvas.helpLines[27]) - GameConfig.softKeyMargin;
            textPainter.penY = GameConfig.screenHeight - GameConfig.fontRowSpacing - 5;
            textPainter.drawString(GameCanvas.helpLines[27]);
        }

        // Restores the full clip before headers are drawn, since paintItems and the cursor change
        // the clip.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setFont(GameCanvas.fontSmall);

        // Drawn twice with a 1-pixel offset for a shadow. Anchor 17 is Graphics.TOP | HCENTER.
        if (screenId == 2 || screenId == 3) {
            g.setColor(16768768);
            g.drawString(GameCanvas.helpLines[65], GameConfig.centerX, GameConfig.menuTop, 17);
            g.setColor(16715776);
            g.drawString(GameCanvas.helpLines[65], GameConfig.centerX + 1, GameConfig.menuTop + 1, 17);
        }

        if (screenId == 20) {
            g.setColor(16768768);
            g.drawString(GameCanvas.helpLines[66], GameConfig.centerX, GameConfig.menuTop, 17);
            g.setColor(16715776);
            g.drawString(GameCanvas.helpLines[66], GameConfig.centerX + 1, GameConfig.menuTop + 1, 17);
        }

        paintItems(g);
        this.busy = false;
    }

    /**
     * Draws the visible rows of the current screen from lines, plus the stats page for screen 1000
     * and the timed level code. It reads the same static state that enterScreen and update set.
     */
    public static final void paintItems(Graphics g) {
        int startY = GameConfig.menuTop;

        // Screens 2 and 3 start lower to leave room for the header that paint draws.
        if (screenId == 2 || screenId == 3) {
            startY = GameConfig.subMenuTop;
        }

        int endY = GameConfig.menuBottom;
        int clipX = 0;
        int clipW = GameConfig.screenWidth;
        int clipH = GameConfig.menuHeight;

        // In screenState 14 the rows go in a smaller panel, with their own top, bottom and clip.
        if (GameCanvas.screenState == 14) {
            startY = GameConfig.panelTop;
            endY = GameConfig.panelBottom;
            clipX = GameConfig.panelX;
            clipW = GameConfig.panelWidth;
            clipH = GameConfig.panelHeight;
        } else if (screenId == 15 || screenId == 9 || screenId == 20) {
            startY = GameConfig.titledMenuTop;
        }

        // Panel arrows appear only in screenState 14, before gameCompleted, and when the rows exceed
        // the panel clip height.
        if (GameCanvas.screenState == 14 && !GameCanvas.gameCompleted && itemCount * rowSpacings[mode] > clipH) {
            if (selectedIndex > 0) {
                g.setColor(16776960);
                g.drawLine(GameConfig.panelArrowX, startY + 4, GameConfig.panelArrowX + 8, startY + 4);
                g.drawLine(GameConfig.panelArrowX, startY + 4, GameConfig.panelArrowX + 4, startY);
                g.drawLine(GameConfig.panelArrowX + 4, startY, GameConfig.panelArrowX + 8, startY + 4);
                g.setColor(16711680);
                g.drawLine(GameConfig.panelArrowX + 2, startY + 3, GameConfig.panelArrowX + 6, startY + 3);
                g.drawLine(GameConfig.panelArrowX + 2, startY + 3, GameConfig.panelArrowX + 4, startY + 1);
                g.drawLine(GameConfig.panelArrowX + 4, startY + 1, GameConfig.panelArrowX + 6, startY + 3);
            }

            if (selectedIndex < itemCount - 1) {
                g.setColor(16776960);
                g.drawLine(GameConfig.panelArrowX, endY - 5, GameConfig.panelArrowX + 8, endY - 5);
                g.drawLine(GameConfig.panelArrowX, endY - 5, GameConfig.panelArrowX + 4, endY - 1);
                g.drawLine(GameConfig.panelArrowX + 4, endY - 1, GameConfig.panelArrowX + 8, endY - 5);
                g.setColor(16711680);
                g.drawLine(GameConfig.panelArrowX + 2, endY - 4, GameConfig.panelArrowX + 6, endY - 4);
                g.drawLine(GameConfig.panelArrowX + 2, endY - 4, GameConfig.panelArrowX + 4, endY - 2);
                g.drawLine(GameConfig.panelArrowX + 4, endY - 2, GameConfig.panelArrowX + 6, endY - 4);
            }
        }

        // Modes 1 and 2 clip drawing to the list area; modes 0 and 3 leave the clip as it is.
        if (mode > 0 && mode < 3) {
            g.setClip(clipX, startY, clipW, clipH);
        }

        // y is the top of the current row after scrolling; rows at or above minY are skipped but
        // still take up space.
        int y = startY + scrollOffset;
        int minY = startY - rowOffsets[mode];
        int i = 0;
        int longestSeconds = 0;
        int playSeconds = 0;

        // Stops at the row count, at the first row below endY, or at the first null line.
        while (i < itemCount && y <= endY && lines[i + 1] != null) {
            if (y > minY) {
                // The cursor image is drawn only on menus with a cursor. The clip is set to the
                // cursor size around it and then restored.
                if (i == selectedIndex && menuType != 2) {
                    int cursorX = GameConfig.cursorX;
                    int cursorY = y;

                    if (screenId == 10) {
                        cursorX += GameConfig.optionIndent;
                        cursorY += GameConfig.optionLineOffset;
                    }

                    g.setClip(cursorX, cursorY, GameConfig.cursorWidth, GameConfig.cursorHeight);

                    g.drawImage(GameCanvas.imgCursor, cursorX, cursorY, 20);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                }

                if (mode > 0 && mode < 3) {
                    int textX = GameConfig.centerX;

                    // Screens 16 and above use the panel centre, except 21 and 67.
                    if (screenId >= 16 && screenId != 21 && screenId != 67) {
                        textX = GameConfig.panelCenterX;
                    }

                    int textY = y;
                    int anchor = 17;
                    int color = 16715776;

                    g.setFont(GameCanvas.fontSmall);

                    // Mode 2 is left-aligned (anchor 20 is TOP | LEFT) and 3 pixels lower.
                    if (mode == 2) {
                        textX = GameConfig.textLeft;
                        textY += 3;

                        if (screenId == 14) {
                            g.setColor(16768768);

                            String creditsPrefix = GameCanvas.helpLines[74];
                            String creditsSuffix;

                            // The label after the number is chosen for exactly one credit versus
                            // any other count.
                            if (GameCanvas.credits == 1) {
                                creditsSuffix = GameCanvas.helpLines[75];
                            } else {
                                creditsSuffix = GameCanvas.helpLines[76];
                            }

                            g.drawString(creditsPrefix + " " + GameCanvas.credits + " " + creditsSuffix, GameConfig.centerX, GameConfig.screenHeight - 50, 17);
                            g.setColor(color);
                            g.drawString(creditsPrefix + " " + GameCanvas.credits + " " + creditsSuffix, GameConfig.centerX + 1, GameConfig.screenHeight - 49, 17);

                            // Locked rows get a different second color.
                            if (!unlocked[i]) {
                                color = 255;
                            }
                        }

                        anchor = 20;
                    }

                    // Each string is drawn first in one color, then again 1 pixel right and down
                    // in another.
                    g.setColor(16768768);
                    g.drawString(lines[i + 1], textX, textY, anchor);
                    g.setColor(color);
                    g.drawString(lines[i + 1], textX + 1, textY + 1, anchor);
                } else {
                    textPainter.penX = GameConfig.textLeft;

                    if (screenId == 10) {
                        textPainter.penX += GameConfig.optionIndent;
                    } else if (menuType == 2 || menuType == 4) {
                        // Text pages are centred: a 60-pixel line on a 176-pixel screen starts at
                        // (176 - 60) >> 1 = 58.
                        textPainter.penX = (GameConfig.screenWidth - textPainter.stringWidth(lines[i + 1])) >> 1;
                    }

                    textPainter.penY = y;
                    textPainter.drawString(lines[i + 1]);

                    // Draws a two-line rule 10 pixels above every third row after the first. These
                    // rows are the name rows after the first high-score entry.
                    if (screenId == 22 && i % 3 == 0 && i > 0 && i < itemCount) {
                        g.setClip(0, textPainter.penY - 10, GameConfig.screenWidth, 2);
                        g.setColor(255, 0, 0);
                        g.drawLine(10, textPainter.penY - 10, GameConfig.screenWidth - 10, textPainter.penY - 10);
                        g.setColor(255, 255, 0);
                        g.drawLine(10, textPainter.penY - 10 + 1, GameConfig.screenWidth - 10, textPainter.penY - 10 + 1);
                    }

                    // The current option for this row is drawn one optionLineOffset below its
                    // label.
                    if (screenId == 10) {
                        String opt = options[i][GameCanvas.saveBytes[i]];
                        textPainter.penY += GameConfig.optionLineOffset;
                        textPainter.drawString(opt);
                    }
                }
            }

            y += rowSpacings[mode];

            // Screen 20 rows are spaced twice as far apart.
            if (screenId == 20) {
                y += rowSpacings[mode];
            }

            i++;
        }

        if (screenId == 1000) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

            g.setFont(GameCanvas.fontSmall);
            g.setColor(16768768);
            String bestLevelLabel = GameCanvas.helpLines[70];
            g.drawString(bestLevelLabel, 15, 10, 0);
            g.setColor(16715776);
            g.drawString(bestLevelLabel, 16, 11, 0);
            // Values are right-aligned at this x with anchor 24 (TOP | RIGHT); labels use anchor
            // 0, which Graphics treats as TOP | LEFT.
            int rightX = GameConfig.screenWidth - 6;
            long bestLevel;

            // Game mode 1 shows one set of counters and any other mode shows the second set. The
            // same rule applies to each value below.
            if (gameMode == 1) {
                bestLevel = GameCanvas.highestLevel;
            } else {
                bestLevel = GameCanvas.endlessHighestLevel;
            }

            g.setColor(16768768);
            g.drawString("" + bestLevel, rightX - 1, 10, 24);
            g.setColor(16715776);
            g.drawString("" + bestLevel, rightX, 11, 24);

            g.setColor(16768768);
            String piecesLabel = GameCanvas.helpLines[71];
            g.drawString(piecesLabel, 15, 35, 0);
            g.setColor(16715776);
            g.drawString(piecesLabel, 16, 36, 0);
            long pieceCount;

            if (gameMode == 1) {
                pieceCount = GameCanvas.piecesPlaced;
            } else {
                pieceCount = GameCanvas.endlessPiecesPlaced;
            }

            g.setColor(16768768);
            g.drawString("" + pieceCount, rightX - 1, 35, 24);
            g.setColor(16715776);
            g.drawString("" + pieceCount, rightX, 36, 24);

            long longestGameMs;

            if (gameMode == 1) {
                longestGameMs = GameCanvas.bestRunMs;
            } else {
                longestGameMs = GameCanvas.endlessBestRunMs;
            }

            // Splits milliseconds into hours, minutes and seconds: 3,725,000 ms gives 3725 s,
            // drawn as "1h 2m 5s".
            long totalSeconds = longestGameMs / 1000L;
            longestSeconds = (int) totalSeconds;
            int hours = longestSeconds / 3600;
            int minutes = (int) (totalSeconds % 3600L) / 60;
            int seconds = (int) (totalSeconds % 60L);

            g.setColor(16768768);
            String longestGameLabel = GameCanvas.helpLines[72];
            g.drawString(longestGameLabel, 15, 60, 0);
            g.setColor(16715776);
            g.drawString(longestGameLabel, 16, 61, 0);

            g.setColor(16768768);
            g.drawString("" + hours + "h " + minutes + "m " + seconds + "s", 80, 80, 0);
            g.setColor(16715776);
            g.drawString("" + hours + "h " + minutes + "m " + seconds + "s", 81, 81, 0);

            long playTimeMs;

            if (gameMode == 1) {
                playTimeMs = GameCanvas.playTimeMs;
            } else {
                playTimeMs = GameCanvas.endlessPlayTimeMs;
            }

            long totalSeconds2 = playTimeMs / 1000L;
            playSeconds = (int) totalSeconds2;
            int hours2 = playSeconds / 3600;
            int minutes2 = (int) (totalSeconds2 % 3600L) / 60;
            int seconds2 = (int) (totalSeconds2 % 60L);

            g.setColor(16768768);
            String playTimeLabel = GameCanvas.helpLines[73];
            g.drawString(playTimeLabel, 15, 105, 0);
            g.setColor(16715776);
            g.drawString(playTimeLabel, 16, 106, 0);

            g.setColor(16768768);
            g.drawString("" + hours2 + "h " + minutes2 + "m " + seconds2 + "s", 80, 125, 0);
            g.setColor(16715776);
            g.drawString("" + hours2 + "h " + minutes2 + "m " + seconds2 + "s", 81, 126, 0);
        }

        // Shown until update clears levelCodeShownAt. Levels below 10 get a leading zero, so level
        // 7 shows as "07".
        if (levelCodeShownAt > 0) {
            textPainter.penX = GameConfig.centerX;
            textPainter.penY = GameConfig.screenHeight - 70;
            String helpText = GameCanvas.helpLines[64] + " " + (GameCanvas.avalancheLevel < 10 ? "0" : "") + GameCanvas.avalancheLevel;
            textPainter.drawCentered(helpText);
        }
    }
}
