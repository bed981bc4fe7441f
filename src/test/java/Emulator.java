import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: boots MicroEmulator headless inside the test JVM with the device stand-in
 * (stubs/device/motorola.xml) and a real MIDlet, and presses the phone's buttons through the
 * device, so the game receives the key codes the device sends.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    public static void start(String midlet) {
        Headless.main(new String[]{"--device", "device/motorola.xml", "--appclassloader", "system",
                "--propertiesjad", "AcornAvalanche.jad", midlet});
        await(() -> MIDletBridge.getMIDletAccess() != null, 5000);
    }

    /**
     * Starts the MIDlet and plays up to its main menu (state 1), taking the first-run language
     * choice (state 15) with fire; mainState reads the MIDlet's main state.
     */
    public static void startToMenu(String midlet, IntSupplier mainState) {
        start(midlet);
        await(() -> mainState.getAsInt() == 15 || mainState.getAsInt() == 1, 10000);
        if (mainState.getAsInt() == 15) {
            sleep(1000);
            press(FIRE);
        }
        if (!await(() -> mainState.getAsInt() == 1, 15000)) {
            throw new AssertionError("no main menu");
        }
        sleep(500);
    }

    /** Waits up to ms milliseconds for the condition; true once it holds. */
    public static boolean await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** Presses and releases the button for a Motorola key code or a character of 0-9, * and #. */
    public static void press(int code) {
        press(code, 150);
    }

    /** Presses a button for only holdMs (a quick tap: menus move once per 3 frames held). */
    public static void press(int code, long holdMs) {
        ButtonName name = buttonOf(code);
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(J2SEDeviceButtonsHelper.getButton(name), '\0');
        sleep(holdMs);
        input.buttonReleased(J2SEDeviceButtonsHelper.getButton(name), '\0');
        sleep(100);
    }

    /**
     * Presses a button briefly (60 ms, about one frame), so a menu cursor that repeats while a key
     * is held (every 3 frames) moves exactly one row.
     */
    public static void tap(int code) {
        press(code, 60);
        sleep(50);
    }

    /** Types characters of 0-9, * and #. */
    public static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    private static ButtonName buttonOf(int code) {
        switch (code) {
            case UP: return ButtonName.UP;
            case DOWN: return ButtonName.DOWN;
            case LEFT: return ButtonName.LEFT;
            case RIGHT: return ButtonName.RIGHT;
            case FIRE: return ButtonName.SELECT;
            case SOFT_LEFT: return ButtonName.SOFT1;
            case SOFT_RIGHT: return ButtonName.SOFT2;
            case '*': return ButtonName.KEY_STAR;
            case '#': return ButtonName.KEY_POUND;
            default: return ButtonName.getButtonName("KEY_NUM" + (char) code);
        }
    }

    /** The game's record: record 1 of the store "hs4". */
    public static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("hs4", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The display's pixels above its first row holding pure blue (name entry's underlines). */
    public static int[] aboveUnderline() {
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int width = screen.getWidth();
        int[] rgb = new int[width * screen.getHeight()];
        screen.getRGB(rgb, 0, width, 0, 0, width, screen.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xff) {
                return Arrays.copyOf(rgb, i - i % width);
            }
        }
        return rgb;
    }

    /** A Random for the game whose rolls go 0, 1, 0, 1... while the condition holds. */
    public static java.util.Random lowRollsWhile(BooleanSupplier condition) {
        return new java.util.Random() {
            int n;
            public int nextInt() { return condition.getAsBoolean() ? n++ & 1 : super.nextInt(); }
        };
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
