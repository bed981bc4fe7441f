/*
 * Draws text with a bitmap font or, while AcornAvalanche.launched is true, with GameCanvas's
 * device fonts and a two-colour offset shadow. The bitmap font is a .png sheet of 36 glyphs, a to
 * z then 0 to 9, laid side by side, with a .bin file giving their widths. Letters are case-folded,
 * and other characters draw nothing. Callers set penX and penY, then call a draw method. The
 * static charBuffer is shared by all instances and holds the last string copied by drawString or
 * stringWidth.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    private Image sheet;
    public int lineHeight;
    public byte[] charWidths;
    public short[] charOffsets;
    private static char[] charBuffer;

    private int glyphWidth;
    public int penX;
    public int penY;
    private int glyphIndex;
    private char currentChar;
    public int spaceWidth;

    static {
        charBuffer = new char[100];
    }

    public TextRenderer(String fontFile) {
        int maxWidth = 0;
        // In this mode nothing is loaded, lineHeight comes from the small device font, and
        // spaceWidth stays 0.
        if (AcornAvalanche.launched) {
            charWidths = new byte[36];
            charOffsets = new short[36];
            lineHeight = GameCanvas.fontSmall.getHeight();
            return;
        }
        InputStream is;
        is = getClass().getResourceAsStream(fontFile.concat(".bin"));
        try {
            charWidths = new byte[36];
            charOffsets = new short[36];
            sheet = Image.createImage(fontFile.concat(".png"));
            lineHeight = sheet.getHeight();

            int offset = 0;
            int i = offset;
            // Offsets accumulate the widths, so widths 5, 6 and 4 give offsets 0, 5 and 11.
            do {
                int w = is.read();
                if (w > maxWidth) {
                    maxWidth = w;
                }
                charWidths[i] = (byte) w;
                charOffsets[i] = (short) offset;
                offset += w;
            } while (++i < 36);
        } catch (Exception e) {
        }
        try {
            is.close();
        } catch (Exception e) {
        }

        // A widest glyph of 9 gives a space of 3.
        spaceWidth = maxWidth / 3;
    }

    public final void drawChars(char[] data, int offset, int length) {
        if (AcornAvalanche.launched) {
            GameCanvas.graphics.setFont(GameCanvas.fontSmall);
            // The text is drawn in 0xffdf00 and again one pixel right and down in 0xff1000, with
            // the second pass on top.
            GameCanvas.graphics.setColor(0xffdf00);
            GameCanvas.graphics.drawChars(data, offset, length, penX, penY,
                    Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.setColor(0xff1000);
            GameCanvas.graphics.drawChars(data, offset, length, penX + 1, penY + 1,
                    Graphics.TOP | Graphics.LEFT);
            return;
        }
        int currentX = penX;

        for (int i = 0; i < length; i++) {
            currentChar = data[i + offset];
            selectGlyph();

            // Characters without a glyph draw nothing, though a space still advances by
            // spaceWidth. The clip is left on the last glyph drawn.
            if (glyphIndex >= 0) {
                Graphics g = GameCanvas.graphics;
                g.setClip(currentX, penY, glyphWidth, lineHeight);
                g.drawImage(sheet, currentX - charOffsets[glyphIndex], penY, 0);
            }

            currentX += glyphWidth;
        }
    }

    public final void drawString(String str) {
        if (AcornAvalanche.launched) {
            GameCanvas.graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
            GameCanvas.graphics.setFont(GameCanvas.fontSmall);
            GameCanvas.graphics.setColor(0xffdf00);
            GameCanvas.graphics.drawString(str, penX, penY,
                    Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.setColor(0xff1000);
            GameCanvas.graphics.drawString(str, penX + 1, penY + 1,
                    Graphics.TOP | Graphics.LEFT);
            return;
        }
        int length = str.length();
        // Strings longer than the 100-char buffer make getChars throw.
        str.getChars(0, length, charBuffer, 0);
        drawChars(charBuffer, 0, length);
    }

    public final void drawCentered(String str) {
        if (AcornAvalanche.launched) {
            GameCanvas.graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
            GameCanvas.graphics.setFont(GameCanvas.fontSmall);
            GameCanvas.graphics.setColor(0xffdf00);
            // Here penX is the centre anchor, while the bitmap path below computes penX from the
            // screen width.
            GameCanvas.graphics.drawString(str, penX, penY,
                    Graphics.TOP | Graphics.HCENTER);
            GameCanvas.graphics.setColor(0xff1000);
            GameCanvas.graphics.drawString(str, penX + 1, penY + 1,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int textWidth = stringWidth(str);
        // stringWidth has already copied str into charBuffer, which drawChars reuses, so this
        // order matters. For example, a screen width of 176 and a text width of 60 give penX 58.
        penX = (GameConfig.width - textWidth) >> 1;
        drawChars(charBuffer, 0, str.length());
    }

    /**
     * Draws only while launched is true, using bodyFont; otherwise it does nothing.
     */
    public final void drawTitle(String str) {
        if (AcornAvalanche.launched) {
            GameCanvas.graphics.setClip(0, 0, GameConfig.width, GameConfig.height);
            GameCanvas.graphics.setFont(GameCanvas.bodyFont);
            GameCanvas.graphics.setColor(0xffdf00);
            GameCanvas.graphics.drawString(str, penX, penY,
                    Graphics.TOP | Graphics.HCENTER);
            GameCanvas.graphics.setColor(0xff1000);
            GameCanvas.graphics.drawString(str, penX + 1, penY + 1,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Sums glyph widths from the end backwards. Spaces add spaceWidth and unknown characters add
     * 0, matching how drawChars advances.
     */
    public final int charsWidth(char[] data, int offset, int length) {
        if (AcornAvalanche.launched) {
            int width = 0;
            int i = length;
            while (--i >= 0) {
                width += GameCanvas.fontSmall.charWidth(data[offset + i]);
            }
            return width;
        }
        int width = 0;
        int i = length;
        while (--i >= 0) {
            currentChar = data[offset + i];
            selectGlyph();
            width += glyphWidth;
        }
        return width;
    }

    public final int stringWidth(String str) {
        if (AcornAvalanche.launched)
            return GameCanvas.fontSmall.stringWidth(str);
        int length = str.length();
        str.getChars(0, length, charBuffer, 0);
        return charsWidth(charBuffer, 0, length);
    }

    /**
     * Sets glyphIndex and glyphWidth from currentChar: 'C' and 'c' map to 2 and '7' to 33. A space
     * gives index -1 with spaceWidth; anything else gives -1 with width 0.
     */
    public final void selectGlyph() {
        glyphIndex = -1;
        glyphWidth = 0;
        if (currentChar == ' ') {
            glyphWidth = spaceWidth;
            return;
        }

        if (currentChar >= 'a' && currentChar <= 'z') {
            glyphIndex = currentChar - 'a';
        } else if (currentChar >= 'A' && currentChar <= 'Z') {
            glyphIndex = currentChar - 'A';
        } else if (currentChar >= '0' && currentChar <= '9') {
            glyphIndex = (currentChar - '0') + 26;
        }

        if (glyphIndex >= 0) {
            glyphWidth = charWidths[glyphIndex];
        }
    }

}
