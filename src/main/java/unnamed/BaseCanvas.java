/*
 * Full-screen Canvas base that reports a fixed height of 299 whatever the device, and paints
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas
{
    public BaseCanvas()
    {
        setFullScreenMode(true);
    }

    public final int getHeight()
    {
        return 299;
    }

    public void paint(Graphics g)
    {

    }
}
