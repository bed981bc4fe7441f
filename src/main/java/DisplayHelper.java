/*
 * Calls Display.getDisplay for the MIDlet and discards the result; startApp does this before it
 * shows the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DisplayHelper {
    public static final void initDisplay(MIDlet midlet) {
        Display.getDisplay(midlet);
    }
}
