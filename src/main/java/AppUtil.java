/*
 * Static helpers that read a classpath resource into a byte array, guess an audio MIME type from a
 * file's first bytes, and turn soft-key commands into synthetic key presses on the game canvas.
 * CommandCanvas.commandAction maps a command to a key id, and pulseKey hands that id to a
 * short-lived thread through the static pendingKey. That thread presses and then releases the
 * matching key code on the BaseCanvas returned by getGameCanvas. The platform check inside
 * pulseKey runs on the first call only and can switch threading off for the rest of the run.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AppUtil {
	/**
	 * Cleared by pulseKey on the GX25 and GX15 platforms; while it is false, pulseKey sends no key
	 * at all.
	 */
	public static boolean useThreads = true;
    private static BaseCanvas gameCanvas;
    private static Command leftCommand;
    private static Command rightCommand;
    public static int rightKey = 2;
    public static int leftKey = 1;
    /**
     * Stays true until pulseKey has done its one-time platform check.
     */
    public static boolean platformChecked = true;
    private static final class CommandCanvas extends Canvas implements
            CommandListener {
        public final synchronized void commandAction(Command c, Displayable d) {
            try {
                // The commands are crossed over: the left command pulses rightKey (2), which
                // becomes key code -7, and the right command pulses leftKey (1), which becomes -6.
                if (c == getLeftCommand()) {
                    pulseKey(rightKey);
                } else if (c == getRightCommand()) {
                    pulseKey(leftKey);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private CommandCanvas() {
        }

        public static int pendingKey;

        // Presses and releases a soft key (-6 or -7) on a separate thread
        public final void pulseKey(int key) {
            if (platformChecked) {
                try {
                    String platform = System.getProperty("microedition.platform");
                    if (platform != null) {
                        if (platform.equals("GX25")
                                || platform.equals("GX15")
                                ) {
                            useThreads = false;
                        }
                    }
                } catch (Throwable error) {
                }
                platformChecked = false;
            }
            if (useThreads) {
                // The runnable reads pendingKey when it runs rather than capturing key, so the
                // static field carries the value into the new thread.
                pendingKey = key;
                final Runnable keyPress = new Runnable() {
                    public final void run() {
                        final BaseCanvas canvas = getGameCanvas();
                        if (pendingKey == 1) {
                            canvas.pressKey(-6);
                            // The press and release reach the canvas 200 ms apart, from this new
                            // thread and not from the event thread.
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException error) {
                                error.printStackTrace();
                            }
                            canvas.releaseKey(-6);
                        } else if (pendingKey == 2) {
                            canvas.pressKey(-7);
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException error) {
                                error.printStackTrace();
                            }
                            canvas.releaseKey(-7);
                        }
                    }
                };
                new Thread(keyPress).start();
            }
        }

        public final void paint(Graphics graphics) {
        }
    };

    /**
     * Looks the resource up through AppUtil's class.
     */
    public static final byte[] readResource(String path) {
        return readResource(AppUtil.class, path);
    }

    static {
        new CommandCanvas();
    }

    /**
     * Returns null if the resource is missing or a read fails. Otherwise it copies the stream in
     * 1024-byte chunks until read returns 0 or -1, then closes both streams.
     */
    public static final byte[] readResource(Class owner, String path) {
        byte[] readData = null;
        InputStream stream;

        if ((stream = owner.getResourceAsStream(path)) != null) {
            try {
                byte[] readBuffer = new byte[1024];

                int readLength;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((readLength = stream.read(readBuffer)) > 0) {
                    baos.write(readBuffer, 0, readLength);
                }

                readData = baos.toByteArray();
                baos.close();
                stream.close();

            } catch (IOException error1) {
                error1.printStackTrace();
            }
        }

        return readData;
    }

    /**
     * Checks only the bytes named in each branch, so data must be non-null and long enough for the
     * indices it reads. Any header that matches no branch is reported as MIDI, including a RIFF
     * file whose byte 8 matches neither tag.
     */
    public static final String detectAudioType(byte[] data) {
        if (data[0] == (byte) 0x52) {
            // RIFF...
            if (data[8] == (byte) 0x57) {
                return "audio/x-wav";
            }

            // RIFF....QLCM
            else if (data[8] == (byte) 0x51) {
                return "audio/vnd.qcelp";
            }
        }

        // MThd
        else if (data[0] == (byte) 0x4D && data[1] == (byte) 0x54) {
            return "audio/midi";
        }

        // #!AMR
        else if (data[0] == (byte) 0x23) {
            return "audio/amr";
        }

        // MMMD
        else if (data[0] == (byte) 0x4D && data[1] == (byte) 0x4D) {
            int bytePtr;
            // Byte 15 gives the length to skip past the 16-byte header; for example, a value of 5
            // puts the chunk tag checked below at bytes 21 to 23. The byte is signed, so values
            // above 127 become negative offsets.
            bytePtr = data[15];
            bytePtr += 16;

            // ATR chunk
            if (data[bytePtr] == (byte) 0x41 && data[bytePtr + 1] == (byte) 0x54 && data[bytePtr + 2] == (byte) 0x52) {
                return "audio/adpmc";
            }

            // MTR chunk
            if (data[bytePtr] == (byte) 0x4D && data[bytePtr + 1] == (byte) 0x54 && data[bytePtr + 2] == (byte) 0x52) {
                return "audio/adpmc";
            }

            // MMM chunk
            if (data[bytePtr] == (byte) 0x4D && data[bytePtr + 1] == (byte) 0x4D && data[bytePtr + 2] == (byte) 0x4D) {
                return "audio/smaf-phrase";
            }
        }

        // 0xFF (MP3)
        else if (data[0] == (byte) 0xFF) {
            return "audio/mp3";
        }

        // default to MIDI
        return "audio/midi";
    }

    public static final Command getLeftCommand() {
        return leftCommand;
    }

    public static final Command getRightCommand() {
        return rightCommand;
    }

    public static final BaseCanvas getGameCanvas() {
        return gameCanvas;
    }

}
