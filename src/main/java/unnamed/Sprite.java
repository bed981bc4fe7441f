/*
 * Draws one frame of a strip image, loaded with its frame table from name.png and name.bin.
 * Callers set x, y and frame. draw clips the screen to the frame's width and height at the
 * position plus the frame's offsets, and shifts the strip so the frame's source column lands
 * there. A negative frame or visible false draws nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public Image image;
    public short[] originX;
    public short[] widths;
    public short[] heights;
    public byte[] offsetX;
    public byte[] offsetY;
    public int frame;
    public int frameCount;
    public int x;
    public int y;
    public boolean visible = true;
    public boolean overlay;

    public Sprite()
    {
    }

    public Sprite(String name)
    {
        try
        {
            image = Image.createImage("/" + name + ".png");
            InputStream is = getClass().getResourceAsStream("/" + name.concat(".bin"));
            readData(is);
            is.close();
            visible = true;
        } catch (Exception e)
        {
            System.out.println("sprite create error: " + name + ", e: " + e.toString());
        }
    }

    public final void readData(InputStream is) throws Exception
    {
        try
        {
            // Layout: a frame count byte, then per frame a little-endian 16-bit source x, then all
            // signed x offsets, all y offsets, all widths and all heights as bytes. Bytes 0x2C
            // then 0x01 give a source x of 300.
            frameCount = is.read();
            originX = new short[frameCount];
            widths = new short[frameCount];
            heights = new short[frameCount];
            offsetX = new byte[frameCount];
            offsetY = new byte[frameCount];

            int i = 0;
            do
            {
                originX[i] = (short) (is.read() + (is.read() << 8));
                i++;
            } while (i < frameCount);

            is.read(offsetX);
            is.read(offsetY);

            i = 0;
            do
            {
                widths[i] = (short) is.read();
                i++;
            } while (i < frameCount);

            i = 0;
            do
            {
                heights[i] = (short) is.read();
                i++;
            } while (i < frameCount);
        } catch (Exception e)
        {
        }
    }

    public final void draw()
    {
        if (frame < 0) return;
        if (!visible) return;

        int x1 = x;
        int y1 = y;

        // Right and bottom culling uses the raw position, left and top culling the offset one: a
        // frame 16 wide at x1 -20 is skipped, at -10 drawn.
        if (x1 >= GameConstants.screenWidth || y1 >= GameConstants.screenHeight) return;

        x1 += offsetX[frame];
        y1 += offsetY[frame];
        int tw = widths[frame];
        int th = heights[frame];

        if (x1 < -tw || y1 < -th) return;

        AvalancheScreen.screenGraphics.setClip(x1, y1, tw, th);
        AvalancheScreen.screenGraphics.drawImage(image, x1 - originX[frame], y1, Graphics.LEFT | Graphics.TOP);
    }
}
