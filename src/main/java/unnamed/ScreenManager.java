/*
 * Drives the game's menus and text pages. setScreen builds a page into menuItems, either from a
 * description string in AvalancheScreen.helpLines or, for the score table, from the stored high
 * scores. update turns the pending key into a selection move, a scroll step, a settings change or
 * a numeric result code for the caller. paint slides the scroll and draws labels, arrows and
 * entries. The three share static state (screenId, menuItems, itemCount, selectedIndex, menuType,
 * layoutMode and the scroll pair), so setScreen must run before update or paint act on a page, and
 * several update branches call setScreen again mid-update.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most menu state is static, which lets the static paintItems read it. The timers, previous page,
 * option counts, scratch buffers and frame flag belong to the instance, which code here reaches
 * through AvalancheScreen.screenManager.
 */
public final class ScreenManager
{
    // Menu layout arrays
    public static final int[] baseOffsets = {
        GameConstants.baseOffsetA, 
        GameConstants.baseOffsetB, 
        GameConstants.baseOffsetA, 
        GameConstants.baseOffsetC
    };
    
    /**
     * baseOffsets and itemSpacings are both indexed by layoutMode, 0 to 3. baseOffsets is the
     * first row's offset in the scroll-edge tests and the skip margin above the list in
     * paintItems; itemSpacings is the vertical step from one row to the next. Modes 0 and 2 share
     * the same pair.
     */
    public static final int[] itemSpacings = {
        GameConstants.spacingA, 
        GameConstants.lineGap, 
        GameConstants.spacingA, 
        GameConstants.spacingB
    };
    
    // Timers
    public int keyRepeatTimer;
    /**
     * setScreen sets both timers to their delays, and each update call lowers them by one. Up and
     * down wait for keyRepeatTimer to reach zero and reset it, so a held key repeats at a fixed
     * rate. Select and the -7 back key wait for actionTimer (page 67's handler does not), so the
     * key that opened a page cannot act on it at once.
     */
    public int actionTimer;
    
    // Menu state
    public static int layoutMode;
    /**
     * Set on page 15 (entries 0 to 3 give 1 to 4) or page 9 (1 or 2). setScreen(22) uses it to
     * pick the block of five high-score entries to list. On page 1000, paintItems shows the first
     * statistics set for 1 and the second for any other value.
     */
    public static int scoreTable = 0;
    /**
     * Zero-based index of the highlighted entry; entry n is drawn from menuItems[n + 1]. On plain
     * lists (menuType 2) no cursor is drawn, and the arrow keys use it as a counter for scrolling.
     */
    public static int selectedIndex;
    /**
     * Number of entries held in menuItems[1] to menuItems[itemCount]. The decrement at the end of
     * setScreen's parse leaves the item in menuItems[0] out of the count.
     */
    public static int itemCount;
    /**
     * Page kind, read from the description's first character. 2 is a plain list without cursor; 4
     * word-wraps its second item and becomes 2 once wrapped; 5 reads an option list after each
     * entry. Every value other than 2 draws the selection cursor and the left soft-key label.
     */
    public static int menuType;
    
    // Menu strings
    public static String[] menuItems = new String[100];
    /**
     * menuItems holds the page strings: slot 0 for the first description item, 1 onward for the
     * entries. Its 100 slots are nulled when the page changes. For menuType 5, itemOptions[n]
     * holds the choices of entry n, and the count is one description digit, so at most nine.
     */
    public static String[][] itemOptions = new String[10][];
    /**
     * Page 10 cycles configBytes[n] modulo optionCounts[n] and shows
     * itemOptions[n][configBytes[n]] under entry n.
     */
    public byte[] optionCounts = new byte[10];
    
    // Scrolling
    public static int scrollPosition;
    /**
     * update lowers scrollTarget by one itemSpacings step when moving down past the bottom edge,
     * and raises it when moving up past the top. paint moves scrollPosition toward it by
     * scrollStep per frame, and paintItems adds scrollPosition to the list top. setScreen resets
     * both to 0.
     */
    public static int scrollTarget;
    /**
     * Current page, starting at 10. It indexes helpLines for the page description, and most
     * branches in update and paint are chosen by it.
     */
    public static int screenId = 10;
    /**
     * Page that was current before the last change of screenId. Back returns to it, and some back
     * paths overwrite it afterward so that repeated back presses lead toward page 0.
     */
    public int previousScreen;
    
    /**
     * Set when setScreen drops an entry while parsing. update uses it on pages 0 and 1 to map the
     * shifted selection back to the description's numbering.
     */
    public static boolean itemSkipped = false;
    
    /**
     * Set for the whole of paint; a paint call that arrives while it is set returns without
     * drawing.
     */
    public boolean isRendering = false;
    /**
     * charBuf holds one header character at a time. textBuffer collects one item, one option or
     * the whole wrapped text. An item longer than 1500 characters throws, and the catch in
     * setScreen ends parsing.
     */
    public byte[] charBuf = new byte[1];
    public char[] textBuffer = new char[1500];
    
    /**
     * Shared text drawer from AvalancheScreen, used for layouts 0 and 3, for the soft-key labels
     * and for measuring wrapped text. Callers set drawX and drawY before each drawString.
     */
    public static ScreenTypes textRenderer = AvalancheScreen.screenTypes;
    
    /**
     * Alternates 1, 2, 1, ... once per paint. paint draws its scroll arrows only on 1, so they
     * blink every other frame.
     */
    public int frameToggle = 1;
    
    /**
     * Time in milliseconds when the current game was saved from page 1, or 0 for none. update
     * clears it once more than 1000 ms have passed, and paintItems shows the save hint while it is
     * non-zero.
     */
    public static long saveHintTime = 0;
    
    /**
     * One flag per entry of page 14. Entries 0 and 1 start enabled and nothing here clears them,
     * so the up and down searches on page 14 always find an entry. Entries 2 to 5 are switched by
     * setScreen(14) and by choosing entry 3 or 5. A disabled entry gets a different second colour
     * when drawn in layout 2.
     */
    public static boolean[] enabledItems = new boolean[]
    {
        true, true, false, false, false, false
    };
    
    /**
     * Makes screen the current page and fills menuItems, itemCount, menuType and layoutMode. When
     * screen differs from screenId, or is 1, selection, scroll and strings are reset first.
     * Calling it again with the current page of any other number keeps selection and scroll. Page
     * 22 is built from the high-score arrays; every other page is parsed from helpLines[screenId].
     * The input timers are reset at the end, except when the parse returns early.
     */
    public final void setScreen(final int screen)
    {
        // On page 14, entries 3 and 5 are offered only while finishCode is at least 2, and each
        // only while its partner (entry 2 or 4) is still off. Choosing 3 or 5 in update turns that
        // partner on. With finishCode below 2, both are turned off.
        if (screen == 14)
        {
            if (AvalancheScreen.finishCode >= 2)
            {
                if (!enabledItems[2])
                {
                    enabledItems[3] = true;
                }
                if (!enabledItems[4])
                {
                    enabledItems[5] = true;
                }
            }
            else
            {
                enabledItems[3] = false;
                enabledItems[5] = false;
            }
        }
        if (screen == 0)
        {
            AvalancheScreen.cheatIndex = 0;
            AvalancheScreen.typedLevel = 0;
            AvalancheScreen.newGameLevel = 0;
        }
        // Cleared so that a skip recorded for the last page does not shift selections on this one.
        itemSkipped = false;
        // Page 1 is reset even when it is already current, so its selection and scroll start over
        // at 0.
        if (screen != screenId || screen == 1)
        {
            previousScreen = screenId;
            screenId = screen;
            scrollPosition = 0;
            scrollTarget = 0;
            selectedIndex = 0;
            // Nulling every slot matters because paintItems stops at the first null label.
            for (int idx = 0; idx < 100; idx++)
            {
                menuItems[idx] = null;
            }
        }
        String line = "";
        int pos = 0;
        // Page 11 starts at entry 2, the first entry update lets it select.
        if (screen == 11)
        {
            selectedIndex = 2;
        }
        // Page 22 skips the description parse. It lists five name, score and spacer triples from
        // the high-score arrays, from index last down to last - 4.
        if (screen == 22)
        {
            menuType = 2;
            layoutMode = 0;
            menuItems[0] = "HighScore";
            // scoreTable must be 1 to 3 here. With 2, last is 9 and entries 9 down to 5 are
            // listed; with 0 the index would be negative.
            int last = scoreTable * 5 - 1;
            // The body writes three slots per pass and the loop header adds one more, so passes
            // start at slots 1, 4, 7, 10 and 13. (slot - 1) / 3 and (slot - 2) / 3 both give the
            // pass number 0 to 4, so a pass's name and score come from the same entry.
            for (int slot = 1; slot <= 15; slot++)
            {
                menuItems[slot] = AvalancheScreen.highScoreNames[last - ((slot - 1) / 3)];
                slot++;
                menuItems[slot] = new StringBuffer().append("").append(AvalancheScreen.highScores[last - ((slot - 2) / 3)]).toString();
                slot++;
                menuItems[slot] = " ";
            }
            itemCount = 15;
        }
        // Pages 21, 67 and 1000 start as headed empty lists. The description parse below still
        // runs for them and replaces these values wherever the description supplies them.
        if (screen == 21 || screen == 1000 || screen == 67)
        {
            menuType = 2;
            layoutMode = 0;
            menuItems[0] = "HighScore";
            itemCount = 0;
        }
        if (screen != 22)
        {
            // Parse the screen description: menu type, item count, layout mode, then '/'-separated items
            try
            {
                // A description reads: type digit, '/', a one- or two-digit count, '/', layout
                // digit, '/', then each item ended by '/'. For "2/12/0/..." menuType is 2,
                // itemCount 12 and layoutMode 0. Digits are read as the character minus 48, the
                // code of '0'.
                line = AvalancheScreen.helpLines[screenId];
                pos++;
                menuType = line.charAt(0) - 48;
                pos++;
                if (line.charAt(1) != '/')
                {
                    return;
                }
                pos++;
                itemCount = line.charAt(2) - 48;
                pos++;
                // charAt(3) is either a second count digit or the '/' after a one-digit count. For
                // a second digit the count is scaled by ten and pos moves past it, so layoutMode
                // is read at offset 4 or 5.
                charBuf[0] = (byte)AvalancheScreen.helpLines[screenId].charAt(3);
                if (charBuf[0] != '/')
                {
                    itemCount *= 10;
                    itemCount += charBuf[0] - 48;
                    pos++;
                }
                // The character after the layout digit must be '/'. Otherwise setScreen returns
                // with the header fields set and the timers left as they were.
                layoutMode = AvalancheScreen.helpLines[screenId].charAt(pos++) - 48;
                charBuf[0] = (byte)AvalancheScreen.helpLines[screenId].charAt(pos++);
                if (charBuf[0] != '/')
                {
                    return;
                }
                // Each row copies characters into textBuffer up to its closing '/'. A description
                // that ends before that throws, and the catch below ends the parse.
                for (int row = 0; row < itemCount; row++)
                {
                    char ch = AvalancheScreen.helpLines[screenId].charAt(pos++);
                    int len = 0;
                    while (ch != '/')
                    {
                        textBuffer[len] = ch;
                        len++;
                        ch = AvalancheScreen.helpLines[screenId].charAt(pos++);
                    }
                    // Only the second item of a menuType 4 page is wrapped, into menuItems[1]
                    // onward. Setting row past itemCount ends the item loop afterward, so later
                    // items in the description are not read.
                    if (menuType == 4 && row == 1)
                    {
                        // Word-wrap the text into lines that fit maxWidth
                        int maxWidth = GameConstants.maxTextWidth;
                        // The width limit is chosen in order and the last match wins: maxTextWidth
                        // by default, screenWidth for layout 1, listWidth for any page 16 or
                        // above.
                        if (layoutMode == 1)
                        {
                            maxWidth = GameConstants.screenWidth;
                        }
                        if (screen >= 16)
                        {
                            maxWidth = GameConstants.listWidth;
                        }
                        // start is where the current line begins in textBuffer, end the length of
                        // the candidate piece from start, and lastEnd the length of the longest
                        // piece that fit. outIndex is the next menuItems slot. breakMode is 0 for
                        // none, 1 for a line break, and 2 for a break plus an empty line.
                        boolean more = true;
                        int end = 1;
                        int start = 0;
                        int lastEnd = 0;
                        int outIndex = 1;
                        int breakMode = 0;
                        while (more)
                        {
                            char sepChar = 65535;
                            // Words end at ' ', at '|', which forces a line break, or at '^',
                            // which breaks and adds an empty line. The scan starts at offset 1, so
                            // the first character of a piece is never taken as a separator. The
                            // text's end also ends the scan, so a last word with no separator
                            // ends the text.
                            while (sepChar != ' ' && sepChar != '|' && sepChar != '^' && start + end < len)
                            {
                                sepChar = textBuffer[start + end];
                                // '/' ends an item in the description, so a slash in wrapped text
                                // is written as '&' and restored here as it is scanned.
                                if (sepChar == '&')
                                {
                                    textBuffer[start + end] = '/';
                                }
                                end++;
                            }
                            // The piece includes the separator just found, so its width counts a
                            // trailing space.
                            String piece = new String(textBuffer, start, end);
                            // Width is measured with the font the page is drawn in: textRenderer
                            // for layouts 0 and 3, fontLarge otherwise, matching paintItems.
                            int pieceWidth = (layoutMode == 0 || layoutMode == 3 
                                ? textRenderer.stringWidth(piece) 
                                : AvalancheScreen.fontLarge.stringWidth(piece));
                            if (pieceWidth > maxWidth)
                            {
                                breakMode = 1;
                            }
                            // A fitting piece becomes the new lastEnd, and end steps once more so
                            // the next scan starts past the next word's first character. A '|' or
                            // '^' does not emit at once; the next pass sees breakMode set and cuts
                            // at lastEnd.
                            if (breakMode == 0)
                            {
                                lastEnd = end;
                                end++;
                                if (sepChar == '|')
                                {
                                    breakMode = 1;
                                }
                                else if (sepChar == '^')
                                {
                                    breakMode = 2;
                                }
                            }
                            else
                            {
                                // Emits the text that last fit, minus its trailing separator, and
                                // starts the next line right after it. Example: in "ab cd ef" with
                                // only "ab cd " fitting, lastEnd is 6, so "ab cd" is emitted and
                                // the next line starts at offset 6.
                                int cut = lastEnd;
                                if (breakMode > 0)
                                {
                                    cut--;
                                }
                                menuItems[outIndex] = new String(textBuffer, start, cut);
                                end = 1;
                                start += lastEnd;
                                lastEnd = 0;
                                outIndex++;
                                if (breakMode == 2)
                                {
                                    menuItems[outIndex++] = "";
                                }
                                breakMode = 0;
                            }
                            // When the scan reaches the text's end, the rest from start is emitted
                            // as the last line, with end - 1 dropping the extra step taken after
                            // the last fit. Continuing the example, "ef" fits with start 6 and end
                            // 3, giving new String(textBuffer, 6, 2), which is "ef".
                            if (start + end >= len)
                            {
                                menuItems[outIndex] = new String(textBuffer, start, end - 1);
                                outIndex++;
                                more = false;
                                // itemCount becomes the slot after the last line, and the
                                // decrement after the loop turns it into the line count.
                                itemCount = outIndex;
                                row = itemCount + 2;
                                menuType = 2;
                            }
                        }
                    }
                    else if (itemSkipped || (!(row == 2 && !AvalancheScreen.hasSave && screen == 0) && (screenId != 1 || AvalancheScreen.resumeState == 7 || row != 2)))
                    {
                        // Row 0 lands in menuItems[0] and is not listed as an entry; rows 1 onward
                        // are the entries.
                        menuItems[row] = new String(textBuffer, 0, len);
                    }
                    else
                    {
                        // Row 2 is dropped on screen 0 when there is no save, and on screen 1
                        // unless resumeState is 7. Only the first such row is dropped per call. row
                        // and itemCount step back so the next item takes its slot, and update()
                        // shifts later selections back to the original numbering.
                        itemSkipped = true;
                        row--;
                        itemCount--;
                    }
                    // For menuType 5, each entry after row 0 is followed by a one-digit option
                    // count, '/', and that many '/'-terminated options, as in "Label/2/A/B/". They
                    // are stored at row - 1 so their index matches the entry's zero-based
                    // selectedIndex.
                    if (menuType == 5 && row > 0)
                    {
                        int optCount = AvalancheScreen.helpLines[screenId].charAt(pos++) - 48;
                        optionCounts[row - 1] = (byte)optCount;
                        itemOptions[row - 1] = new String[optCount];
                        if (AvalancheScreen.helpLines[screenId].charAt(pos++) != '/')
                        {
                            return;
                        }
                        for (int optIndex = 0; optIndex < optCount; optIndex++)
                        {
                            char optChar = AvalancheScreen.helpLines[screenId].charAt(pos++);
                            int optLen = 0;
                            while (optChar != '/')
                            {
                                textBuffer[optLen++] = optChar;
                                optChar = AvalancheScreen.helpLines[screenId].charAt(pos++);
                            }
                            itemOptions[row - 1][optIndex] = new String(textBuffer, 0, optLen);
                        }
                    }
                }
                itemCount--;
            }
            catch (Exception ex)
            {
            }
        }
        // An exception anywhere in the parse, such as reading past the description's end, lands in
        // the empty catch and leaves the fields as far as they were filled; the steps from here on
        // still run. Page 12's third item then gets the version appended after a space.
        if (screenId == 12)
        {
            menuItems[2] = menuItems[2].concat(" ").concat(AcornAvalanche.version);
        }
        // Page 19 lists one row more than its description's count.
        if (screenId == 19)
        {
            itemCount++;
        }
        // The key that led here must wait actionDelay updates before select or back act on the new
        // page.
        actionTimer = GameConstants.actionDelay;
        keyRepeatTimer = GameConstants.keyRepeatDelay;
    }
    
    /**
     * Runs once per frame. It counts the timers down and expires the save hint, then takes a
     * pending key through back (-7), select (5, -5, -6), down and up in that order. It returns 0
     * to stay, 1 after going back to previousScreen, and other values (2, 3, 10 and up, 13, 100,
     * 999) for the caller to act on.
     */
    public final int update()
    {
        // These bounds feed the down-key scroll tests; the other scroll tests read
        // GameConstants.menuTop directly. screenState 14 uses the alternative pair, and pages 15,
        // 9 and 20 start lower.
        int menuTop = GameConstants.menuTop;
        int menuBottom = GameConstants.menuBottom;
        if (AvalancheScreen.screenState == 14)
        {
            menuTop = GameConstants.altTop;
            menuBottom = GameConstants.altBottom;
        }
        else if (screenId == 15 || screenId == 9 || screenId == 20)
        {
            menuTop = GameConstants.secondaryTop;
        }
        if (keyRepeatTimer > 0)
        {
            keyRepeatTimer--;
        }
        if (actionTimer > 0)
        {
            actionTimer--;
        }
        if (saveHintTime > 0 && System.currentTimeMillis() - saveHintTime > 1000L)
        {
            saveHintTime = 0;
        }
        // The handling below acts only on a key that is still pending; each branch that takes the
        // key clears actionPending.
        if (AvalancheScreen.actionPending)
        {
            // Page 67 takes -6, -7, 5 and -5. Every one but -7 runs initHighScores, then each
            // returns to the page that opened 67 and zeroes previousScreen, so the next back leads
            // to page 0. Other keys are dropped, as actionPending is already cleared.
            if (screenId == 67)
            {
                AvalancheScreen.actionPending = false;
                if (AvalancheScreen.keyCode == -6 || AvalancheScreen.keyCode == -7 || AvalancheScreen.keyCode == Canvas.KEY_NUM5 || AvalancheScreen.keyCode == -5)
                {
                    if (AvalancheScreen.keyCode != -7)
                    {
                        AvalancheScreen.initHighScores();
                    }
                    setScreen(previousScreen);
                    previousScreen = 0;
                    return 1;
                }
            }
            // -7 acts as back on pages 1 to 15 and on 20, 21, 22 and 1000, once actionTimer is
            // zero; page 0 ignores it.
            if (AvalancheScreen.keyCode == -7 && screenId != 0 && (screenId < 16 || screenId == 21 || screenId == 22 || screenId == 1000 || screenId == 20) && actionTimer == 0)
            {
                AvalancheScreen.actionPending = false;
                actionTimer = GameConstants.actionDelay;
                if (screenId != 1)
                {
                    if (screenId == 11 && AvalancheScreen.screenState == 15)
                    {
                        return 10;
                    }
                    // Pages 4 to 6 are opened from page 3, so back lands on 3. setScreen has just
                    // stored the page being left, and overwriting it with 2 makes the next back
                    // from 3 go to page 2 rather than return here.
                    if ((screenId == 4 || screenId == 5 || screenId == 6))
                    {
                        setScreen(previousScreen);
                        previousScreen = 2;
                        return 1;
                    }
                    // Traced: back from 4 goes to 3 with previousScreen 2, then back from 3 goes
                    // to 2 with previousScreen 0. Back from 2 reaches page 0, unless screenState
                    // is 2, which returns 10.
                    if (screenId == 20 || screenId == 1000 || screenId == 22 || screenId == 3 || screenId == 7 || screenId == 8)
                    {
                        setScreen(previousScreen);
                        previousScreen = 0;
                        return 1;
                    }
                    if (AvalancheScreen.screenState == 2 && screenId != 21)
                    {
                        return 10;
                    }
                    setScreen(previousScreen);
                    return 1;
                }
                // On page 1, back returns 100 unless screenState is 2; in state 2 the key is
                // consumed with no result.
                if (AvalancheScreen.screenState != 2)
                {
                    if (screenId == 10)
                    {
                        AvalancheScreen.persistState(false);
                    }
                    return 100;
                }
            }
            // Select keys.
            if (AvalancheScreen.keyCode == Canvas.KEY_NUM5 || AvalancheScreen.keyCode == -5 || AvalancheScreen.keyCode == -6)
            {
                if (actionTimer == 0)
                {
                    // Page 1000 returns 0 at once on select, and page 21 hands 999 to the caller.
                    if (screenId == 1000)
                    {
                        return 0;
                    }
                    if (screenId == 21)
                    {
                        return 999;
                    }
                    // Plain lists use select only to leave dialog pages: pages 16 and up, other
                    // than 22, restore screenState. Every plain list then returns 0.
                    if (menuType == 2)
                    {
                        if (screenId >= 16 && screenId != 22)
                        {
                            // Screens 16 and up, other than 22, hand control back by restoring
                            // screenState from dialogReturnState.
                            AvalancheScreen.screenState = AvalancheScreen.dialogReturnState;
                            if (AvalancheScreen.gameCompleted)
                            {
                                int idx;
                                if (!AvalancheScreen.altMode)
                                {
                                    // Counts the stored weights below gameScore from the
                                    // start of the block, which assumes each block of five is in
                                    // ascending order. With weights 10, 20, 30, 40, 50 and level
                                    // 35, idx is 3. Any count above the block start leads to
                                    // screenState 13, and scoreRank keeps the position.
                                    for (idx = 0; idx < 5 && AvalancheScreen.highScores[idx] < AvalancheScreen.gameScore; idx++)
                                    {
                                    }
                                    AvalancheScreen.scoreRank = idx;
                                    if (idx > 0)
                                    {
                                        AvalancheScreen.screenState = 13;
                                    }
                                    else
                                    {
                                        SoundPlayer.stopOnGameState();
                                        AvalancheScreen.screenManager.setScreen(0);
                                        AvalancheScreen.screenState = 1;
                                    }
                                }
                                else
                                {
                                    // In alt mode, the second block (5 to 9) is used, so the count
                                    // is compared against 5 instead of 0.
                                    for (idx = 5; idx < 10 && AvalancheScreen.highScores[idx] < AvalancheScreen.gameScore; idx++)
                                    {
                                    }
                                    AvalancheScreen.scoreRank = idx;
                                    if (idx > 5)
                                    {
                                        AvalancheScreen.screenState = 13;
                                    }
                                    else
                                    {
                                        SoundPlayer.stopOnGameState();
                                        AvalancheScreen.screenManager.setScreen(0);
                                        AvalancheScreen.screenState = 1;
                                    }
                                }
                                // Cleared so that a later select does not rank the same score
                                // again.
                                AvalancheScreen.gameCompleted = false;
                            }
                            if (AvalancheScreen.dialogReturnState == 10)
                            {
                                // Centres the cursor horizontally at y -7: with a screen 176 wide
                                // and an image 16 wide, x is 88 - 8 = 80.
                                AvalancheScreen.cursor.x = (GameConstants.screenWidth >> 1) - (GameConstants.cursorImageWidth >> 1);
                                AvalancheScreen.cursor.y = -7;
                            }
                            AvalancheScreen.actionPending = false;
                            AvalancheScreen.frameCounter = 0;
                        }
                        return 0;
                    }
                    else
                    {
                        // Cursor menus consume the key and restart actionTimer before acting, so a
                        // held select does not fire again on the next frame.
                        AvalancheScreen.actionPending = false;
                        actionTimer = GameConstants.actionDelay;
                        if (screenId == 10)
                        {
                            SoundPlayer.stopOnGameState();
                            // Page 10 steps the chosen setting to its next value and wraps to 0:
                            // with 3 options, value 2 becomes 0. selectedIndex indexes configBytes
                            // and optionCounts alike because options are stored per zero-based
                            // entry.
                            int option = AvalancheScreen.configBytes[selectedIndex];
                            option++;
                            option %= optionCounts[selectedIndex];
                            AvalancheScreen.configBytes[selectedIndex] = (byte)option;
                            // Option 2 is saved only after fallSpeedWhole and fallSpeedFraction have been
                            // derived from its new value below.
                            if (selectedIndex != 2)
                            {
                                AvalancheScreen.persistState(false);
                            }
                            if (selectedIndex == 2)
                            {
                                // scaled is split into a high part and a low byte: 1000 gives
                                // fallSpeedWhole 3 and fallSpeedFraction 232.
                                int scaled = (AvalancheScreen.speedScale[AvalancheScreen.configBytes[2]] * AvalancheScreen.dropSpeed) / 4;
                                AvalancheScreen.fallSpeedWhole = scaled >> 8;
                                AvalancheScreen.fallSpeedFraction = scaled & 255;
                                AvalancheScreen.persistState(false);
                            }
                        }
                        // On screen 20, entry 0 clears twoPlayers and entry 1 sets it; any selection
                        // returns 13.
                        if (screenId == 20)
                        {
                            if (selectedIndex == 0)
                            {
                                AvalancheScreen.twoPlayers = false;
                            }
                            if (selectedIndex == 1)
                            {
                                AvalancheScreen.twoPlayers = true;
                            }
                            return 13;
                        }
                        if (screenId == 15)
                        {
                            // Entries 0 to 3 give scoreTable 1 to 4. Entry 3, value 4, goes to
                            // the confirmation screen 67 instead of a table.
                            scoreTable = selectedIndex + 1;
                            if (scoreTable == 4)
                            {
                                setScreen(67);
                            }
                            else
                            {
                                setScreen(22);
                            }
                            return 0;
                        }
                        // Page 9 offers entries 0 and 2 for the two statistics sets. Entry 1 is
                        // passed over by the up and down keys, so it is not selected here.
                        if (screenId == 9)
                        {
                            if (selectedIndex == 0)
                            {
                                scoreTable = 1;
                                setScreen(1000);
                                return 0;
                            }
                            if (selectedIndex == 2)
                            {
                                scoreTable = 2;
                                setScreen(1000);
                                return 0;
                            }
                        }
                        // Page 2 opens pages 3, 8 and 7 for entries 0 to 2, and page 3 opens pages
                        // 4 to 6; the back branches above retrace these steps.
                        if (screenId == 2)
                        {
                            if (selectedIndex == 0)
                            {
                                setScreen(3);
                                return 0;
                            }
                            if (selectedIndex == 1)
                            {
                                setScreen(8);
                                return 0;
                            }
                            if (selectedIndex == 2)
                            {
                                setScreen(7);
                                return 0;
                            }
                        }
                        else if (screenId == 3)
                        {
                            if (selectedIndex == 0)
                            {
                                setScreen(4);
                                return 0;
                            }
                            if (selectedIndex == 1)
                            {
                                setScreen(5);
                                return 0;
                            }
                            if (selectedIndex == 2)
                            {
                                setScreen(6);
                                return 0;
                            }
                        }
                        else
                        {
                            if (screenId == 11)
                            {
                                // The selection starts at 2, so entries 2 to 6 map to languages 0 to
                                // 4.
                                int step = selectedIndex - 2;
                                switch (step)
                                {
                                    case 0:
                                        AvalancheScreen.language = 0;
                                        break;
                                    case 1:
                                        AvalancheScreen.language = 1;
                                        break;
                                    case 2:
                                        AvalancheScreen.language = 2;
                                        break;
                                    case 3:
                                        AvalancheScreen.language = 3;
                                        break;
                                    case 4:
                                        AvalancheScreen.language = 4;
                                        break;
                                }
                                // Every selection returns 3, including an index outside 2 to 6
                                // that leaves language unchanged.
                                return 3;
                            }

                            // When the optional entry was dropped, sel is shifted back to the
                            // description's numbering, so on-screen entry 1 means original entry 2
                            // and opens page 2. Entry 9 is caught first and opens page 21. Entries
                            // 4 to 8 open pages 9 to 13 through sel + 5: sel 5 opens page 10.
                            if (screenId == 0)
                            {
                                int sel = selectedIndex;
                                if (itemSkipped && sel > 0)
                                {
                                    sel++;
                                }
                                if (sel == 0)
                                {
                                    setScreen(14);
                                    return 0;
                                }
                                if (sel == 1)
                                {
                                    return 2;
                                }                                 
                                if (sel == 2)
                                {
                                    setScreen(2);
                                    return 0;
                                }
                                if (sel == 3)
                                {
                                    setScreen(15);
                                    return 0;
                                }
                                if (sel == 9)
                                {
                                    setScreen(21);
                                    return 0;
                                }
                                
                                if (sel > 3)
                                {
                                    setScreen(sel + 9 - 4);
                                }
                            }
                            else if (screenId == 14)
                            {
                                // Page 14: entry 4 opens page 20 and entries 0 to 2 return 10 to
                                // 12. Entries 3 and 5 subtract 2 from finishCode, turn on entry 2
                                // or 4, and turn themselves off. If less than 2 remains, the other
                                // of 3 and 5 goes off too: with finishCode 3, choosing 3 leaves 1
                                // and disables entry 5. The selection then moves to entry 0.
                                if (selectedIndex == 4)
                                {
                                    setScreen(20);
                                }
                                else
                                {
                                    if (selectedIndex < 3)
                                    {
                                        return selectedIndex + 10;
                                    }
                                    if (selectedIndex == 3)
                                    {
                                        enabledItems[2] = true;
                                        enabledItems[3] = false;
                                        AvalancheScreen.finishCode -= 2;
                                        if (AvalancheScreen.finishCode < 2)
                                        {
                                            enabledItems[5] = false;
                                        }
                                        selectedIndex = 0;
                                    }
                                    if (selectedIndex == 4)
                                    {
                                        return 13;
                                    }
                                    if (selectedIndex == 5)
                                    {
                                        enabledItems[4] = true;
                                        enabledItems[5] = false;
                                        AvalancheScreen.finishCode -= 2;
                                        if (AvalancheScreen.finishCode < 2)
                                        {
                                            enabledItems[3] = false;
                                        }
                                        selectedIndex = 0;
                                    }
                                }
                            }
                            else if (screenId == 1)
                            {
                                int sel = selectedIndex;
                                // Only when resumeState is 7: entry 1 saves the current game and
                                // starts the one-second hint, and entry 2 resets livesLeft to 5.
                                // Both checks use the index before the skip adjustment below.
                                if (sel == 1 && AvalancheScreen.resumeState == 7)
                                {
                                    AvalancheScreen.savedMode = AvalancheScreen.altMode ? 1 : 0;
                                    AvalancheScreen.savedLevel = AvalancheScreen.currentLevel - 1;
                                    AvalancheScreen.savedScore = AvalancheScreen.gameScore;
                                    AvalancheScreen.savedLives = AvalancheScreen.livesLeft;
                                    AvalancheScreen.hasSave = true;
                                    AvalancheScreen.persistState(false);
                                    saveHintTime = System.currentTimeMillis();
                                }
                                if (sel == 2 && AvalancheScreen.resumeState == 7)
                                {
                                    AvalancheScreen.livesLeft = 5;
                                }
                                // After those checks, sel is moved to the original numbering and
                                // returned as sel + 10: with the row dropped, on-screen entry 1
                                // returns 12.
                                if (itemSkipped && sel > 0)
                                {
                                    sel++;
                                }
                                return sel + 10;
                            }
                        }
                    }
                }
            }
            // Down keys.
            if ((AvalancheScreen.keyCode == -2 || AvalancheScreen.keyCode == Canvas.KEY_NUM8) && keyRepeatTimer == 0 && (screenId != 21 && screenId != 1000))
            {
                keyRepeatTimer = GameConstants.keyRepeatDelay;
                // Cursor menus step to the next entry. Page 0 stops at the last entry and may
                // scroll; other pages wrap from the last entry to 0. Page 9 hops over entry 1, and
                // page 14 keeps stepping until it reaches an enabled entry.
                if (menuType != 2)
                {
                    boolean found = false;
                    while (!found)
                    {
                        selectedIndex++;
                        if (screenId == 9 && selectedIndex == 1)
                        {
                            selectedIndex++;
                        }
                        if (screenId == 0)
                        {
                            if (selectedIndex >= itemCount)
                            {
                                selectedIndex = itemCount - 1;
                            }
                            // Page 0 scrolls one row when the row below the new selection would
                            // have its midpoint past menuBottom. With menuTop 40, base offset 10,
                            // spacing 20, menuBottom 150 and no scroll, selecting entry 4 tests 40
                            // + 10 + 100 + 10 = 160 > 150, so the list moves up by 20.
                            if ((GameConstants.menuTop + baseOffsets[layoutMode] + (selectedIndex + 1) * itemSpacings[layoutMode] + scrollTarget) + (itemSpacings[layoutMode] >> 1) > menuBottom)
                            {
                                scrollTarget -= itemSpacings[layoutMode];
                            }
                        }
                        else
                        {
                            selectedIndex %= itemCount;
                        }
                        found = true;
                        if (screenId == 14 && !enabledItems[selectedIndex])
                        {
                            found = false;
                        }
                    }
                }
                else
                {
                    // Plain lists show no selection, so a press walks selectedIndex forward until
                    // one step needs a scroll, then scrolls one row. With menuTop 40, base offset
                    // 0, spacing 20 and bottom 120, indexes 1 to 4 test 50 to 110. Index 5 tests
                    // 40 + 80 + 10 = 130 > 120, so the list moves up 20 and selectedIndex stays 5.
                    // At the last entry the loop stops without scrolling.
                    boolean running = true;
                    while (running)
                    {
                        if (selectedIndex < itemCount - 1)
                        {
                            selectedIndex++;
                            if ((menuTop + baseOffsets[layoutMode] + (selectedIndex - 1) * itemSpacings[layoutMode] + scrollTarget) + (itemSpacings[layoutMode] >> 1) > menuBottom)
                            {
                                scrollTarget -= itemSpacings[layoutMode];
                                running = false;
                            }
                        }
                        else
                        {
                            running = false;
                        }
                    }
                }
            }
            // Up keys.
            if ((AvalancheScreen.keyCode == -1 || AvalancheScreen.keyCode == Canvas.KEY_NUM2) && keyRepeatTimer == 0)
            {
                keyRepeatTimer = GameConstants.keyRepeatDelay;
                // Cursor menus step back one entry. Page 0 stops at 0 and scrolls when the row
                // above the new selection would rise past the top; other pages wrap from 0 to the
                // last entry. Page 9 hops over entry 1, and page 14 skips disabled entries.
                if (menuType != 2)
                {
                    boolean found = false;
                    while (!found)
                    {
                        selectedIndex--;
                        if (screenId == 9 && selectedIndex == 1)
                        {
                            selectedIndex--;
                        }
                        if (screenId == 0)
                        {
                            if (selectedIndex < 0)
                            {
                                selectedIndex = 0;
                            }
                            if ((GameConstants.menuTop + baseOffsets[layoutMode] + (selectedIndex - 1) * itemSpacings[layoutMode] + scrollTarget) + (itemSpacings[layoutMode] >> 1) < GameConstants.menuTop)
                            {
                                scrollTarget += itemSpacings[layoutMode];
                            }
                        }
                        else if (selectedIndex < 0)
                        {
                            selectedIndex = itemCount - 1;
                        }
                        found = true;
                        if (screenId == 14 && !enabledItems[selectedIndex])
                        {
                            found = false;
                        }
                    }
                }
                else
                {
                    // Plain lists walk back until a step needs a scroll down, mirroring the down
                    // key, and stop at entry 0.
                    boolean running = true;
                    while (running)
                    {
                        if (selectedIndex > 0)
                        {
                            selectedIndex--;
                            if ((GameConstants.menuTop + baseOffsets[layoutMode] + (selectedIndex - 1) * itemSpacings[layoutMode] + scrollTarget) + (itemSpacings[layoutMode] >> 1) < GameConstants.menuTop)
                            {
                                scrollTarget += itemSpacings[layoutMode];
                                running = false;
                            }
                        }
                        else
                        {
                            running = false;
                        }
                    }
                }
            }
        }
        // In screenState 2, -6 and -7 are consumed here even when no branch above took them.
        if (AvalancheScreen.screenState == 2 && (AvalancheScreen.keyCode == -6 || AvalancheScreen.keyCode == -7))
        {
            AvalancheScreen.actionPending = false;
        }
        // Page 11 holds the selection at 2 or above. Moving up from 2 reaches 1 and is pulled
        // back, and wrapping down past the last entry lands on 0 and becomes 2.
        if (screenId == 11 && selectedIndex < 2)
        {
            selectedIndex = 2;
        }
        return 0;
    }
    
    /**
     * Called each frame. Slides scrollPosition toward scrollTarget, draws the blinking scroll
     * arrows, the soft-key labels and the page titles, then has paintItems draw the list. Labels
     * and titles come from fixed helpLines entries 24 to 27, 65 and 66.
     */
    public final void paint(final Graphics graphics)
    {
        if (isRendering)
        {
            return;
        }
        isRendering = true;
        // Moves by at most scrollStep per frame and clamps so it stops exactly on the target: from
        // 0 toward -20 with a step of 6, it goes -6, -12, -18, -20.
        if (scrollTarget > scrollPosition)
        {
            scrollPosition += GameConstants.scrollStep;
            if (scrollTarget < scrollPosition)
            {
                scrollPosition = scrollTarget;
            }
        }
        else if (scrollTarget < scrollPosition)
        {
            scrollPosition -= GameConstants.scrollStep;
            if (scrollTarget > scrollPosition)
            {
                scrollPosition = scrollTarget;
            }
        }
        // Arrows are centred horizontally: the up arrow starts nine pixels above the menu top, and
        // the down arrow sits at the screen's bottom edge.
        int top = GameConstants.menuTop - 9;
        int bottom = GameConstants.screenHeight;
        int midX = GameConstants.screenWidth >> 1;
        // On these pages an up arrow shows while the selection is past the first entry, and a down
        // arrow while it is before the last, on frames where frameToggle is 1. Each arrow is a
        // triangle outline 8 pixels wide with a smaller triangle inside in a second colour.
        if ((screenId == 0 || screenId == 22 || screenId == 13 || (screenId >= 4 && screenId < 9))) 
        {
            if (frameToggle == 1)
            {
                if (selectedIndex > 0)
                {
                    graphics.setColor(16776960);
                    graphics.drawLine(midX, top + 4, midX + 8, top + 4);
                    graphics.drawLine(midX, top + 4, midX + 4, top);
                    graphics.drawLine(midX + 4, top, midX + 8, top + 4);
                    graphics.setColor(16711680);
                    graphics.drawLine(midX + 2, top + 3, midX + 6, top + 3);
                    graphics.drawLine(midX + 2, top + 3, midX + 4, top + 1);
                    graphics.drawLine(midX + 4, top + 1, midX + 6, top + 3);
                }
                if (selectedIndex < itemCount - 1)
                {
                    graphics.setColor(16776960);
                    graphics.drawLine(midX, bottom - 5, midX + 8, bottom - 5);
                    graphics.drawLine(midX, bottom - 5, midX + 4, bottom - 1);
                    graphics.drawLine(midX + 4, bottom - 1, midX + 8, bottom - 5);
                    graphics.setColor(16711680);
                    graphics.drawLine(midX + 2, bottom - 4, midX + 6, bottom - 4);
                    graphics.drawLine(midX + 2, bottom - 4, midX + 4, bottom - 2);
                    graphics.drawLine(midX + 4, bottom - 2, midX + 6, bottom - 4);
                }
            }
        }
        frameToggle++;
        if (frameToggle > 2)
        {
            frameToggle = 1;
        }
        // Cursor menus get the left soft-key label, helpLines[24].
        if (menuType != 2)
        {
            textRenderer.drawX = GameConstants.softKeyMargin;
            textRenderer.drawY = GameConstants.softKeyY;
            textRenderer.drawString(AvalancheScreen.helpLines[24]);
        }
        // The right label, helpLines[25], is right-aligned: its x is the screen width minus its
        // width minus the margin.
        if ((screenId > 1 && screenId < 16 && (screenId != 11 || AvalancheScreen.screenState != 15)) || screenId == 22 || screenId == 1000 || screenId == 20)
        {
            textRenderer.drawX = GameConstants.screenWidth - textRenderer.stringWidth(AvalancheScreen.helpLines[25]) - GameConstants.softKeyMargin;
            textRenderer.drawY = GameConstants.softKeyY;
            textRenderer.drawString(AvalancheScreen.helpLines[25]);
        }
        // Pages 21 and 67 show two labels, helpLines[26] at left and [27] at right, five pixels
        // above the usual soft-key row.
        if (screenId == 21 || screenId == 67)
        {
            textRenderer.drawX = GameConstants.softKeyMargin;
            textRenderer.drawY = GameConstants.softKeyY - 5;
            textRenderer.drawString(AvalancheScreen.helpLines[26]);
            textRenderer.drawX = GameConstants.screenWidth - textRenderer.stringWidth(AvalancheScreen.helpLines[27]) - GameConstants.softKeyMargin;
            textRenderer.drawY = GameConstants.softKeyY - 5;
            textRenderer.drawString(AvalancheScreen.helpLines[27]);
        }
        // Reset to the full screen because paintItems can leave the clip narrowed to the list area
        // from the previous frame.
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setFont(AvalancheScreen.fontLarge);
        // Titles are drawn twice, the second copy one pixel right and down in another colour, the
        // same two-layer style the list text uses.
        if (screenId == 2 || screenId == 3)
        {
            graphics.setColor(16768768);
            graphics.drawString(AvalancheScreen.helpLines[65], GameConstants.centerX, GameConstants.menuTop, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16715776);
            graphics.drawString(AvalancheScreen.helpLines[65], GameConstants.centerX + 1, GameConstants.menuTop + 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (screenId == 20)
        {
            graphics.setColor(16768768);
            graphics.drawString(AvalancheScreen.helpLines[66], GameConstants.centerX, GameConstants.menuTop, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16715776);
            graphics.drawString(AvalancheScreen.helpLines[66], GameConstants.centerX + 1, GameConstants.menuTop + 1, Graphics.TOP | Graphics.HCENTER);
        }
        paintItems(graphics);
        isRendering = false;
    }
    
    /**
     * Draws the current page's visible entries from menuItems[1] onward. It starts at the list top
     * plus scrollPosition, steps by itemSpacings[layoutMode], and stops at itemCount, a null label
     * or the bottom edge. Layouts 1 and 2 use fontLarge with a one-pixel shadow inside a clip;
     * layouts 0 and 3 use textRenderer. Page 1000 adds a statistics table, and every page shows
     * the save hint while saveHintTime is set.
     */
    public static final void paintItems(final Graphics graphics)
    {
        // Page 15 is drawn seven pixels to the left. The shift is undone at the end, and the
        // cursor's clip reset is widened by 7 so it still reaches the right edge.
        if (screenId == 15)
        {
            graphics.translate(-7, 0);
        }
        int top = GameConstants.menuTop;
        // Pages 2 and 3 start the list at subtitleY, below the title paint draws at menuTop.
        if (screenId == 2 || screenId == 3)
        {
            top = GameConstants.subtitleY;
        }
        int bottom = GameConstants.menuBottom;
        int left = 0;
        int listWidth = GameConstants.screenWidth;
        int listHeight = GameConstants.listHeight;
        if (AvalancheScreen.screenState == 14)
        {
            top = GameConstants.altTop;
            bottom = GameConstants.altBottom;
            left = GameConstants.altLeft;
            listWidth = GameConstants.listWidth;
            listHeight = GameConstants.altHeight;
        }
        else if (screenId == 15 || screenId == 9 || screenId == 20)
        {
            top = GameConstants.secondaryTop;
        }
        // In screenState 14, with the game not completed, arrows at markerX show more entries
        // above or below when itemCount rows of baseOffsets height exceed listHeight.
        if (AvalancheScreen.screenState == 14 && !AvalancheScreen.gameCompleted && itemCount * baseOffsets[layoutMode] > listHeight)
        {
            if (selectedIndex > 0)
            {
                graphics.setColor(16776960);
                graphics.drawLine(GameConstants.markerX, top + 4, GameConstants.markerX + 8, top + 4);
                graphics.drawLine(GameConstants.markerX, top + 4, GameConstants.markerX + 4, top);
                graphics.drawLine(GameConstants.markerX + 4, top, GameConstants.markerX + 8, top + 4);
                graphics.setColor(16711680);
                graphics.drawLine(GameConstants.markerX + 2, top + 3, GameConstants.markerX + 6, top + 3);
                graphics.drawLine(GameConstants.markerX + 2, top + 3, GameConstants.markerX + 4, top + 1);
                graphics.drawLine(GameConstants.markerX + 4, top + 1, GameConstants.markerX + 6, top + 3);
            }
            if (selectedIndex < itemCount - 1)
            {
                graphics.setColor(16776960);
                graphics.drawLine(GameConstants.markerX, bottom - 5, GameConstants.markerX + 8, bottom - 5);
                graphics.drawLine(GameConstants.markerX, bottom - 5, GameConstants.markerX + 4, bottom - 1);
                graphics.drawLine(GameConstants.markerX + 4, bottom - 1, GameConstants.markerX + 8, bottom - 5);
                graphics.setColor(16711680);
                graphics.drawLine(GameConstants.markerX + 2, bottom - 4, GameConstants.markerX + 6, bottom - 4);
                graphics.drawLine(GameConstants.markerX + 2, bottom - 4, GameConstants.markerX + 4, bottom - 2);
                graphics.drawLine(GameConstants.markerX + 4, bottom - 2, GameConstants.markerX + 6, bottom - 4);
            }
        }
        if (layoutMode > 0 && layoutMode < 3)
        {
            // Layouts 1 and 2 clip drawing to the list area, which is 15 pixels shorter on pages
            // 13, 5, 6, 22, 7 and 8.
            int clipH = listHeight;
            if (screenId == 13 || screenId == 5 || screenId == 6 || screenId == 22 || screenId == 7 || screenId == 8)
            {
                clipH -= 15;
            }
            // A second arrow test for these layouts measures rows as fontLarge height plus
            // lineGap.
            if (AvalancheScreen.screenState == 14 && !AvalancheScreen.gameCompleted && itemCount * (AvalancheScreen.fontLarge.getHeight() + GameConstants.lineGap) > listHeight)
            {
                if (selectedIndex > 0)
                {
                    graphics.setColor(16776960);
                    graphics.drawLine(GameConstants.markerX, top + 4, GameConstants.markerX + 8, top + 4);
                    graphics.drawLine(GameConstants.markerX, top + 4, GameConstants.markerX + 4, top);
                    graphics.drawLine(GameConstants.markerX + 4, top, GameConstants.markerX + 8, top + 4);
                    graphics.setColor(16711680);
                    graphics.drawLine(GameConstants.markerX + 2, top + 3, GameConstants.markerX + 6, top + 3);
                    graphics.drawLine(GameConstants.markerX + 2, top + 3, GameConstants.markerX + 4, top + 1);
                    graphics.drawLine(GameConstants.markerX + 4, top + 1, GameConstants.markerX + 6, top + 3);
                }
                if (selectedIndex < itemCount - 1)
                {
                    graphics.setColor(16776960);
                    graphics.drawLine(GameConstants.markerX, bottom - 5, GameConstants.markerX + 8, bottom - 5);
                    graphics.drawLine(GameConstants.markerX, bottom - 5, GameConstants.markerX + 4, bottom - 1);
                    graphics.drawLine(GameConstants.markerX + 4, bottom - 1, GameConstants.markerX + 8, bottom - 5);
                    graphics.setColor(16711680);
                    graphics.drawLine(GameConstants.markerX + 2, bottom - 4, GameConstants.markerX + 6, bottom - 4);
                    graphics.drawLine(GameConstants.markerX + 2, bottom - 4, GameConstants.markerX + 4, bottom - 2);
                    graphics.drawLine(GameConstants.markerX + 4, bottom - 2, GameConstants.markerX + 6, bottom - 4);
                }
            }
            graphics.setClip(left, top, listWidth, clipH);
        }
        // Rows at or above minY, one base offset above the top, are skipped while y still
        // advances, so rows scrolled out of view are not drawn.
        int y = top + scrollPosition;
        int minY = top - baseOffsets[layoutMode];
        int idx = 0;
        
        while (true)
        {
            if ((screenId == 13 || screenId == 5 || screenId == 6 || screenId == 22 || screenId == 4 || screenId == 7 || screenId == 8) && idx == itemCount)
            {
                itemCount++;
            }
            if (idx >= itemCount || y > bottom)
            {
                break;
            }
            if ((screenId == 13 || screenId == 5 || screenId == 6 || screenId == 22 || screenId == 4 || screenId == 7 || screenId == 8) && idx == itemCount)
            {
                idx--;
            }
            // Entry idx is in menuItems[idx + 1]; slot 0 holds the first description item and is
            // not drawn here.
            String label = menuItems[idx + 1];
            if (label == null)
            {
                break;
            }
            if (y > minY)
            {
                // The cursor is drawn only for the selected entry on cursor menus.
                if (idx == selectedIndex && menuType != 2)
                {
                    int cx = GameConstants.cursorX;
                    int cy = y;
                    if (screenId == 10)
                    {
                        cx += GameConstants.indent;
                        cy += GameConstants.cursorOffsetY;
                    }
                    // The clip window is one cursor box wide at (cx, cy + 5), and the image sits
                    // eight box widths to its left, so the slice of imgAcorns from 8 to 9 box
                    // widths across is what shows. The clip is then opened to the full screen
                    // again.
                    graphics.setClip(cx, cy + 5, GameConstants.cursorBoxWidth, GameConstants.cursorBoxHeight);
                    Image cursorImage = AvalancheScreen.imgAcorns;
                    int imgX = cx - 8 * GameConstants.cursorBoxWidth;
                    graphics.drawImage(cursorImage, imgX, cy + 5, Graphics.TOP | Graphics.LEFT);
                    int clipW = GameConstants.screenWidth;
                    if (screenId == 15)
                    {
                        clipW += 7;
                    }
                    graphics.setClip(0, 0, clipW, GameConstants.screenHeight);
                }
                if (layoutMode > 0 && layoutMode < 3)
                {
                    int textX = GameConstants.centerX;
                    // Layouts 1 and 2 centre text at centerX, or place it at textXAlt on pages 16
                    // and up other than 21 and 67.
                    if (screenId >= 16 && screenId != 21 && screenId != 67)
                    {
                        textX = GameConstants.textXAlt;
                    }
                    int textY = y;
                    int anchor = Graphics.TOP | Graphics.HCENTER;
                    int shadowColor = 16715776;
                    graphics.setFont(AvalancheScreen.fontLarge);
                    // Layout 2 anchors text on the left at columnX, three pixels lower.
                    if (layoutMode == 2)
                    {
                        textX = GameConstants.columnX;
                        textY += 3;
                        if (screenId == 14)
                        {
                            graphics.setColor(16768768);
                            String prefix = AvalancheScreen.helpLines[74];
                            String suffix;
                            if (AvalancheScreen.finishCode == 1)
                            {
                                suffix = AvalancheScreen.helpLines[75];
                            }
                            else
                            {
                                suffix = AvalancheScreen.helpLines[76];
                            }
                            graphics.drawString(new StringBuffer().append(prefix).append(" ").append(AvalancheScreen.finishCode).append(" ").append(suffix).toString(), GameConstants.centerX, GameConstants.screenHeight - 50, Graphics.TOP | Graphics.HCENTER);
                            graphics.setColor(shadowColor);
                            graphics.drawString(new StringBuffer().append(prefix).append(" ").append(AvalancheScreen.finishCode).append(" ").append(suffix).toString(), GameConstants.centerX + 1, GameConstants.screenHeight - 49, Graphics.TOP | Graphics.HCENTER);
                            if (!enabledItems[idx])
                            {
                                shadowColor = 255;
                            }
                        }
                        anchor = Graphics.TOP | Graphics.LEFT;
                    }
                    // Each label is drawn in the base colour, then again one pixel right and down
                    // in shadowColor, which ends on top.
                    graphics.setColor(16768768);
                    String text = label;
                    if (idx == itemCount)
                    {
                        text = " ";
                    }
                    graphics.drawString(text, textX, textY, anchor);
                    graphics.setColor(shadowColor);
                    graphics.drawString(text, textX + 1, textY + 1, anchor);
                }
                else
                {
                    // Layouts 0 and 3 draw at columnX; page 10 is indented, and plain and wrapped
                    // pages are centred. Subtraction binds before >>, so x is half the free width:
                    // a 176-pixel screen and a 60-pixel label give 58.
                    textRenderer.drawX = GameConstants.columnX;
                    if (screenId == 10)
                    {
                        textRenderer.drawX += GameConstants.indent;
                    }
                    else if (menuType == 2 || menuType == 4)
                    {
                        textRenderer.drawX = GameConstants.screenWidth - textRenderer.stringWidth(label) >> 1;
                    }
                    textRenderer.drawY = y;
                    textRenderer.drawString(label);
                    // Page 22 entries come in name, score, spacer triples, so idx % 3 == 0 marks
                    // each name after the first. Above it goes a red line with a yellow line
                    // below, 10 pixels above textRenderer.drawY, between 10-pixel margins, under a
                    // clip of those two rows.
                    if (screenId == 22 && idx % 3 == 0 && idx > 0 && idx < itemCount)
                    {
                        graphics.setClip(0, textRenderer.drawY - 10, GameConstants.screenWidth, 2);
                        graphics.setColor(255, 0, 0);
                        graphics.drawLine(10, textRenderer.drawY - 10, GameConstants.screenWidth - 10, textRenderer.drawY - 10);
                        graphics.setColor(255, 255, 0);
                        graphics.drawLine(10, textRenderer.drawY - 10 + 1, GameConstants.screenWidth - 10, textRenderer.drawY - 10 + 1);
                    }
                    if (screenId == 10)
                    {
                        // Page 10 shows each entry's current setting, itemOptions[idx] at
                        // configBytes[idx], cursorOffsetY below textRenderer.drawY.
                        String optionText = itemOptions[idx][AvalancheScreen.configBytes[idx]];
                        textRenderer.drawY += GameConstants.cursorOffsetY;
                        textRenderer.drawString(optionText);
                    }
                }
            }
            // Page 20 spaces its rows twice as far apart.
            int step = itemSpacings[layoutMode];
            if (screenId == 20)
            {
                step <<= 1;
            }
            y += step;
            idx++;
        }
        // Page 1000 shows four statistics for the set scoreTable picks. Labels are at x 15; values
        // are right-aligned six pixels from the right edge, or at x 80 for the two times. MIDP
        // treats anchor 0 as TOP | LEFT.
        if (screenId == 1000)
        {
            graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            graphics.setFont(AvalancheScreen.fontLarge);
            graphics.setColor(16768768);
            String levelLabel = AvalancheScreen.helpLines[70];
            graphics.drawString(levelLabel, 15, 10, 0);
            graphics.setColor(16715776);
            graphics.drawString(levelLabel, 16, 11, 0);
            int rightX = GameConstants.screenWidth - 6;
            long bestLevel;
            // scoreTable 1 shows the first set of statistics, and any other value shows the
            // second.
            if (scoreTable == 1)
            {
                bestLevel = AvalancheScreen.bestLevel;
            }
            else
            {
                bestLevel = AvalancheScreen.altBestLevel;
            }
            graphics.setColor(16768768);
            graphics.drawString(new StringBuffer().append("").append(bestLevel).toString(), rightX - 1, 10, Graphics.TOP | Graphics.RIGHT);
            graphics.setColor(16715776);
            graphics.drawString(new StringBuffer().append("").append(bestLevel).toString(), rightX, 11, Graphics.TOP | Graphics.RIGHT);
            graphics.setColor(16768768);
            String piecesLabel = AvalancheScreen.helpLines[71];
            graphics.drawString(piecesLabel, 15, 35, 0);
            graphics.setColor(16715776);
            graphics.drawString(piecesLabel, 16, 36, 0);
            long pieces;
            if (scoreTable == 1)
            {
                pieces = AvalancheScreen.piecesPlayed;
            }
            else
            {
                pieces = AvalancheScreen.altPiecesPlayed;
            }
            graphics.setColor(16768768);
            graphics.drawString(new StringBuffer().append("").append(pieces).toString(), rightX - 1, 35, Graphics.TOP | Graphics.RIGHT);
            graphics.setColor(16715776);
            graphics.drawString(new StringBuffer().append("").append(pieces).toString(), rightX, 36, Graphics.TOP | Graphics.RIGHT);
            long longestGame;
            if (scoreTable == 1)
            {
                longestGame = AvalancheScreen.bestTime;
            }
            else
            {
                longestGame = AvalancheScreen.altBestTime;
            }
            long secs;
            // Milliseconds become whole seconds, then hours, minutes and seconds: 3,725,000 ms is
            // 3725 s, shown as 1h 2m 5s. The seconds are cast to int before dividing, so this
            // holds while the count fits in an int.
            long hours = (int) (secs = longestGame / 1000L) / 3600;
            long minutes = (int) (secs % 3600L) / 60;
            long seconds = (int) (secs % 60L);
            graphics.setColor(16768768);
            String longestGameLabel = AvalancheScreen.helpLines[72];
            graphics.drawString(longestGameLabel, 15, 60, 0);
            graphics.setColor(16715776);
            graphics.drawString(longestGameLabel, 16, 61, 0);
            graphics.setColor(16768768);
            graphics.drawString(new StringBuffer().append("").append(hours).append("h ").append(minutes).append("m ").append(seconds).append("s").toString(), 80, 80, 0);
            graphics.setColor(16715776);
            graphics.drawString(new StringBuffer().append("").append(hours).append("h ").append(minutes).append("m ").append(seconds).append("s").toString(), 81, 81, 0);
            long playTime;
            if (scoreTable == 1)
            {
                playTime = AvalancheScreen.elapsedTime;
            }
            else
            {
                playTime = AvalancheScreen.altElapsedTime;
            }
            long playSecs;
            // Total play time uses the same conversion as the longest game above.
            long playHours = (int) (playSecs = playTime / 1000L) / 3600;
            long playMinutes = (int) (playSecs % 3600L) / 60;
            long playSeconds = (int) (playSecs % 60L);
            graphics.setColor(16768768);
            String playTimeLabel = AvalancheScreen.helpLines[73];
            graphics.drawString(playTimeLabel, 15, 105, 0);
            graphics.setColor(16715776);
            graphics.drawString(playTimeLabel, 16, 106, 0);
            graphics.setColor(16768768);
            graphics.drawString(new StringBuffer().append("").append(playHours).append("h ").append(playMinutes).append("m ").append(playSeconds).append("s").toString(), 80, 125, 0);
            graphics.setColor(16715776);
            graphics.drawString(new StringBuffer().append("").append(playHours).append("h ").append(playMinutes).append("m ").append(playSeconds).append("s").toString(), 81, 126, 0);
        }
        // Shown while saveHintTime is non-zero, which update limits to about a second after the
        // save.
        if (saveHintTime > 0)
        {
            textRenderer.drawX = GameConstants.centerX;
            textRenderer.drawY = GameConstants.screenHeight - 70;
            // currentLevel is padded to two digits, so 7 shows as "07".
            String hint = new StringBuffer().append(AvalancheScreen.helpLines[64]).append(" ").append(AvalancheScreen.currentLevel < 10 ? "0" : "").append(AvalancheScreen.currentLevel).toString();
            textRenderer.drawCentered(hint);
        }
        // Undoes the shift applied at the start for page 15, so later drawing is not offset.
        if (screenId == 15)
        {
            graphics.translate(7, 0);
        }
    }
}
