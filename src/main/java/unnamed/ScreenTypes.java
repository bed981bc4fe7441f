/*
 * Draws text at drawX and drawY, which callers set first, in one of two modes chosen by
 * AcornAvalanche.launched. When it is set, every draw uses AvalancheScreen's system fonts,
 * painting the text twice in two colours, the second pass one pixel right and down. Otherwise
 * glyphs come from a bitmap strip in name.png whose 36 cell widths are read from name.bin; letters
 * of either case share cells 0 to 25 and digits take 26 to 35. lookupGlyph passes its result
 * through the currentChar, glyphIndex and glyphWidth fields.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenTypes
{
    private Image fontImage;
    public byte[] charWidths;
    public short[] charOffsets;
    public int spaceWidth;
    public int lineHeight;
    public int drawX;
    public int drawY;
    private char currentChar;
    private int glyphIndex;
    private int glyphWidth;
    /**
     * Shared static scratch buffer of 100 characters used by drawString and stringWidth.
     */
    private static char[] charBuffer = new char[100];

    public ScreenTypes(String name)
    {
        charWidths = new byte[36];
        charOffsets = new short[36];

        // In launched mode only the line height is taken, from fontLarge; no bitmap font is
        // loaded.
        if (AcornAvalanche.launched)
        {
            lineHeight = AvalancheScreen.fontLarge.getHeight();
            return;
        }

        InputStream is = getClass().getResourceAsStream(name.concat(".bin"));
        int maxWidth = 0;
        try
        {
            fontImage = Image.createImage(name.concat(".png"));
            lineHeight = fontImage.getHeight();
            int x = 0;
            int i = 0;
            int width;
            // Offsets are running sums of widths, so widths 5, 7, 6 give offsets 0, 5, 12. An
            // exception stops the loop and leaves later cells at width 0.
            do
            {
                width = is.read();
                if (width > maxWidth) maxWidth = width;
                charWidths[i] = (byte) width;
                charOffsets[i] = (short) x;
                x += width;
            } while (++i < 36);
        } catch (Exception ex)
        {
        }
        try
        {
            is.close();
        } catch (Exception ex)
        {
        }
        // Integer third of the widest glyph; for example, a widest glyph of 13 gives a space of 4.
        spaceWidth = maxWidth / 3;
    }

    public final void drawChars(char[] chars, int offset, int length)
    {
        if (AcornAvalanche.launched)
        {
            AvalancheScreen.screenGraphics.setFont(AvalancheScreen.fontLarge);
            AvalancheScreen.screenGraphics.setColor(0xFFDF00);
            AvalancheScreen.screenGraphics.drawChars(chars, offset, length, drawX, drawY, Graphics.LEFT | Graphics.TOP);
            AvalancheScreen.screenGraphics.setColor(0xFF1000);
            AvalancheScreen.screenGraphics.drawChars(chars, offset, length, drawX + 1, drawY + 1, Graphics.LEFT | Graphics.TOP);
            return;
        }

        int x = drawX;
        for (int i = 0; i < length; i++)
        {
            currentChar = chars[i + offset];
            lookupGlyph();
            // Spaces and unmapped characters draw nothing; a space still advances by spaceWidth,
            // others by 0.
            if (glyphIndex >= 0)
            {
                Graphics g = AvalancheScreen.screenGraphics;
                g.setClip(x, drawY, glyphWidth, lineHeight);
                // The clip shows one cell while the strip is shifted left by the glyph's offset: a
                // glyph at offset 40, width 6, drawn at x 10 puts the image at -30 and the clip
                // over 10 to 16.
                g.drawImage(fontImage, x - charOffsets[glyphIndex], drawY, 0);
            }
            x += glyphWidth;
        }
    }

    public final void drawString(String s)
    {
        if (AcornAvalanche.launched)
        {
            // This path resets the clip to the full screen, as drawCentered does. drawChars keeps
            // whatever clip earlier draws left.
            AvalancheScreen.screenGraphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            AvalancheScreen.screenGraphics.setFont(AvalancheScreen.fontLarge);
            AvalancheScreen.screenGraphics.setColor(0xFFDF00);
            AvalancheScreen.screenGraphics.drawString(s, drawX, drawY, Graphics.LEFT | Graphics.TOP);
            AvalancheScreen.screenGraphics.setColor(0xFF1000);
            AvalancheScreen.screenGraphics.drawString(s, drawX + 1, drawY + 1, Graphics.LEFT | Graphics.TOP);
            return;
        }

        int len = s.length();
        s.getChars(0, len, charBuffer, 0);
        drawChars(charBuffer, 0, len);
    }

    public final void drawCentered(String s)
    {
        if (AcornAvalanche.launched)
        {
            AvalancheScreen.screenGraphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            AvalancheScreen.screenGraphics.setFont(AvalancheScreen.fontLarge);
            AvalancheScreen.screenGraphics.setColor(0xFFDF00);
            AvalancheScreen.screenGraphics.drawString(s, drawX, drawY, Graphics.HCENTER | Graphics.TOP);
            AvalancheScreen.screenGraphics.setColor(0xFF1000);
            AvalancheScreen.screenGraphics.drawString(s, drawX + 1, drawY + 1, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // stringWidth also copies the text into charBuffer
        int w = stringWidth(s);
        // For text 200 wide on a 240-wide screen, drawX becomes 20; this path overwrites drawX
        // with the left edge, while the launched path uses drawX as the centre.
        drawX = (GameConstants.screenWidth - w) >> 1;

        int len = s.length();
        drawChars(charBuffer, 0, len);
    }

    public final void drawSmallCentered(String s)
    {
        // Draws only in launched mode; with the bitmap font this method draws nothing.
        if (AcornAvalanche.launched)
        {
            AvalancheScreen.screenGraphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            AvalancheScreen.screenGraphics.setFont(AvalancheScreen.fontSmall);
            AvalancheScreen.screenGraphics.setColor(0xFFDF00);
            AvalancheScreen.screenGraphics.drawString(s, drawX, drawY, Graphics.HCENTER | Graphics.TOP);
            AvalancheScreen.screenGraphics.setColor(0xFF1000);
            AvalancheScreen.screenGraphics.drawString(s, drawX + 1, drawY + 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Sums right to left over the same widths drawChars advances by, so the result matches the
     * drawn advance.
     */
    public final int charsWidth(char[] chars, int offset, int length)
    {
        if (AcornAvalanche.launched)
        {
            int total = 0;
            int i = length;
            while (--i >= 0)
            {
                total += AvalancheScreen.fontLarge.charWidth(chars[offset + i]);
            }
            return total;
        }

        int total = 0;
        int i = length;
        while (--i >= 0)
        {
            currentChar = chars[offset + i];
            lookupGlyph();
            total += glyphWidth;
        }
        return total;
    }

    public final int stringWidth(String s)
    {
        if (AcornAvalanche.launched)
        {
            return AvalancheScreen.fontLarge.stringWidth(s);
        }

        int len = s.length();
        s.getChars(0, len, charBuffer, 0);
        return charsWidth(charBuffer, 0, len);
    }

    /**
     * Sets glyphIndex and glyphWidth from currentChar: '7' gives index 33 and its stored width,
     * 'q' and 'Q' both give 16, and punctuation gives -1 with width 0.
     */
    public final void lookupGlyph()
    {
        int idx = -1;

        if (currentChar == ' ')
        {
            glyphIndex = -1;
            glyphWidth = spaceWidth;
            return;
        }

        if (currentChar >= 'a' && currentChar <= 'z')
        {
            idx = currentChar - 'a';
        } else if (currentChar >= 'A' && currentChar <= 'Z')
        {
            idx = currentChar - 'A';
        } else if (currentChar >= '0' && currentChar <= '9')
        {
            idx = (currentChar - '0') + 26;
        }

        glyphIndex = idx;
        if (idx >= 0)
        {
            glyphWidth = charWidths[idx];
        } else
        {
            glyphWidth = 0;
        }
    }
}
