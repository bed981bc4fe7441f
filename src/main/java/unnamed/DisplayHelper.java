/*
 * Looks up the MIDlet's Display without keeping the result, so calling it has no effect visible
 * here.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DisplayHelper
{
    static
    {
        new Hashtable();
    }

    public static final void initDisplay(MIDlet midlet)
    {
        Display.getDisplay(midlet);
    }
}
