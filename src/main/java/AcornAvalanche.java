/*
 * MIDlet entry point. startApp runs once, guarded by the static started flag, and then calls
 * showGame. On its first call showGame reads the Jump-Cheat and MIDlet-Version properties, builds
 * the one GameCanvas and shows it; later calls only bring that canvas back to the front. exitApp
 * ends the MIDlet through the stored instance, so it needs showGame to have run.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AcornAvalanche extends MIDlet {
    private static AcornAvalanche instance = null;
    private GameCanvas gameCanvas;
    public static String version;
    public static boolean launched = false;
    public static boolean firstLaunch = true;
    public static boolean started = false;
    public static boolean jumpCheat = false;

    public final void showGame() {
        if (instance == null)
            jumpCheat = "Y".equals(getAppProperty("Jump-Cheat"));
        if (instance == null) {
            instance = this;
            version = getAppProperty("MIDlet-Version");
            launched = true;
            firstLaunch = false;
            gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
        } else if (Display.getDisplay(this).getCurrent() != gameCanvas)
            Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Precondition: showGame has already stored instance.
     */
    public static final void exitApp() {
        instance.notifyDestroyed();
    }

    public final void startApp() {
        if (started)
            return;
        started = true;
        DisplayHelper.initDisplay(this);
        showGame();
    }
}
