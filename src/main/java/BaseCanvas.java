/*
 * Full-screen Canvas that lets other code inject key events through pressKey and releaseKey, which
 * call this canvas's own keyPressed and keyReleased.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {
    private boolean fullScreen = false;

    public BaseCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
    }

    public final void pressKey(int keyCode) {
        keyPressed(keyCode);
    }

    public final void releaseKey(int keyCode) {
        keyReleased(keyCode);
    }

    public final void setFullScreenMode(boolean enabled) {
        // Set to true whatever the argument is, so getHeight reports 204 after any call, including
        // the one in the constructor.
        fullScreen=true;
        super.setFullScreenMode(enabled);
    }

    public final int getHeight() {
        if (fullScreen) {
            return 204;
        } else {
            return 182;
        }
    }
}
