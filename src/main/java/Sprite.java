/*
 * Animated sprite drawn from one horizontal sheet. The constructor loads <path>.png and the frame
 * table <path>.bin, and paintFrame draws the current frame at x, y onto GameCanvas.graphics.
 * Callers set x, y, frame and visible between paints. Any load error is printed and leaves the
 * sprite partly set up.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Animation frame metadata: x-offset, y-offset, width, and height for each
     * frame.
     */
    public byte[] offsetX;
    public byte[] offsetY;
    public short[] widths;
    public short[] heights;
    public int frameCount;
    /**
     * Sprite sheet image containing all animation frames.
     */
    public Image image;
    public int x;
    public int y;
    public int frame;
    /**
     * X-coordinate of each frame within the sprite sheet.
     */
    public short[] sheetX;

    public boolean visible = true;

    public Sprite() {
    }

    public Sprite(String path) {
        String resourcePath;

        try {
            image = Image.createImage(("/").concat(path).concat(".png"));
            resourcePath = ("/").concat(path).concat(".bin");
            InputStream is = getClass().getResourceAsStream(resourcePath);
            loadFrames(is);
            is.close();
            visible = true;
        } catch (Exception e) {
            System.out.println("sprite create error: " + (path) + ", e: "
                    + (e).toString());
        }
    }

    /**
     * Table layout: a frame-count byte, then a 16-bit little-endian sheet x per frame, then one
     * signed byte per frame for the x offsets and another for the y offsets, then one unsigned
     * byte per frame for the widths and another for the heights. Errors inside are swallowed.
     */
    public final void loadFrames(InputStream stream) throws Exception {
        int i;

        try {
            frameCount = stream.read();
            sheetX = new short[frameCount];
            widths = new short[frameCount];
            heights = new short[frameCount];
            offsetX = new byte[frameCount];
            offsetY = new byte[frameCount];

            for (i = 0; i < frameCount; i++) {
                // Low byte first: bytes 0x10 then 0x01 give 16 + 256 = 272.
                sheetX[i] = (short) (stream.read() + (stream.read() << 8));
            }

            stream.read(offsetX);
            stream.read(offsetY);

            for (i = 0; i < frameCount; i++) {
                widths[i] = (short) stream.read();
            }

            for (i = 0; i < frameCount; i++) {
                heights[i] = (short) stream.read();
            }

        } catch (Exception e2) {
        }
    }

    /**
     * A negative frame draws nothing. Only the frame's rectangle is shown, by clipping to it and
     * shifting the sheet left by sheetX.
     */
    public final void paintFrame() {
        if (frame < 0)
            return;
        int screenX;
        int screenY;
        int drawX;

        if (visible) {
            int baseX = 0;
            int baseY = 0;
            int width = GameConfig.width;
            int height = GameConfig.height;

            // Skips sprites that start at or beyond the right or bottom edge.
            if (x < width && y < height) {
                screenX = baseX + x;
                screenY = baseY + y;
                drawX = screenX + offsetX[this.frame];
                int drawY = screenY + offsetY[this.frame];
                int frameWidth = widths[this.frame];
                int frameHeight = heights[this.frame];

                // Worked case: x 10, offset -2, width 20 and sheetX 40 give drawX 8. The clip then
                // covers columns 8 to 27 and the sheet is drawn at -32, so sheet columns 40 to 59
                // fill it. The clip stays set after this call.
                if (drawX >= -frameWidth && drawY >= -frameHeight) {
                    GameCanvas.graphics.setClip(drawX, drawY, frameWidth, frameHeight);
                    GameCanvas.graphics.drawImage(image, drawX - sheetX[this.frame], drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
