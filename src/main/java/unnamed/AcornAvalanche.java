/*
 * MIDlet entry point: startApp fetches the Display and calls showCanvas. On the first instance's
 * first call, showCanvas records the instance for quit, reads the version property, sets the
 * launched and fresh flags and shows a new AvalancheScreen.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AcornAvalanche extends MIDlet
{
    private static AcornAvalanche instance = null;
    private AvalancheScreen gameCanvas;
    public static String version;
    public static boolean launched = false;
    public static boolean fresh = true;
    public boolean started = false;

    public final void startApp()
    {
        DisplayHelper.initDisplay(this);
        showCanvas();
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
    }

    public static final void quit()
    {
        // Requires showCanvas to have run, since instance is null until then.
        instance.notifyDestroyed();
    }

    public final void showCanvas()
    {
        // startApp can run again after a pause, so once started is set, later calls on this
        // instance do nothing.
        if (started)
        {
            return;
        }

        started = true;
        if (instance == null)
        {
            instance = this;
            version = getAppProperty("MIDlet-Version");
            launched = true;
            fresh = false;
            gameCanvas = new AvalancheScreen(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
        else
        {
            if (Display.getDisplay(this).getCurrent() != gameCanvas)
            {
                Display.getDisplay(this).setCurrent(gameCanvas);
            }
        }
    }
}
