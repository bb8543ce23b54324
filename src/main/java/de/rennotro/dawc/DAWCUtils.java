package de.rennotro.dawc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DAWCUtils {

    private static PrintStream logStream = System.err;

    private static int debugLevel = 0;

    // platform checks, results are not used
    static {
        new SimpleDateFormat("yy/MM/dd;HH:mm:ss.SS");
        System.getProperty("os.name").toLowerCase().indexOf("win");
        System.getProperty("os.name").toLowerCase().indexOf("linux");
    }

    /**
     * Dumps the bytes in the specified byte array to the log stream without any
     * message.
     * 
     * @param data
     *            byte array specifying data to be dumped.
     */
    static void dumpBytes(byte[] data) {
        dumpRange(-1, "", data, 0, data.length);
    }

    /**
     * Dumps the bytes in the specified byte array to the log stream with
     * specified message.
     * 
     * @param message
     *            text specifying what is being dumped.
     * @param data
     *            byte array specifying data to be dumped.
     */
    public static void dump(String message, byte[] data) {
        dumpRange(-1, message, data, 0, data.length);
    }

    /**
     * Dumps the bytes in the specified byte array to the log stream without any
     * message if the debug level is at least the specified value.
     * 
     * 
     * @param level
     *            minimum logging level needed to execute.
     * 
     * @param data
     *            byte array specifying data to be dumped.
     */
    static void dumpLevel(int level, byte[] data) {
        dumpRange(level, "", data, 0, data.length);
    }

    /**
     * Dumps the bytes in the specified byte array to the log stream with
     * specified message if the debug level is at least 2048.
     * 
     * @param message
     *            text specifying what is being dumped.
     * @param data
     *            byte array specifying data to be dumped.
     */
    static void dumpLabeled(int level, String message, byte[] data) {
        // The level argument is ignored; 2048 is always used as the threshold.
        dumpRange(2048, message, data, 0, data.length);
    }

    /**
     * Dumps the bytes in the specified byte array to the log stream with
     * specified message.
     * 
     * @param message
     *            text specifying what is being dumped.
     * @param data
     *            byte array specifying data to be dumped.
     * @param start
     *            the offset in the data array from where to start dumping.
     * @param len
     *            the total length of data to be dumped.
     */
    private static synchronized void dumpRange(int level, String message,
            byte b[], int start, int len) {
        // Returns without output when the requested level exceeds the current debug level or the
        // array is empty; a level of -1 always passes because debugLevel starts at 0 and is only
        // raised by setDebugLevel.
        if ((level > debugLevel) || (b.length <= 0))
            return;
        if (message.length() > 0) {
            print(message);
            if (message.length() >= 8)
                logStream.println("");
            else
                print("  ");
        }
        // A non-positive len is added to start, so the range ends at start+len; the result is then
        // capped at the array length, e.g. start 4, len -2 ends at index 2 and prints nothing.
        int lenvar = (len > 0) ? len : len + start;
        lenvar = Math.min(lenvar, b.length);
        boolean inChars = false;
        String val = "";
        for (int i = start; i < lenvar; i++) {
            inChars = false;
            try {
                val = (b[i] & 255) < 16 ? "0"
                        + Long.toHexString((long) (b[i] & 255)) : Long
                        .toHexString((long) (b[i] & 255));
                print((val.length() < 2 ? "0" : "") + val + " ");
                // Byte rows are laid out 16 to a line with an extra gap after the eighth byte;
                // counting from start keeps the grouping aligned with the dumped range, not with
                // the array.
                if (((i - start) + 1) % 8 == 0 && ((i - start) + 1) % 16 != 0)
                    print("  ");
                else if (((i - start) + 1) % 16 == 0) {
                    inChars = true;
                    print("  ");
                    // After every 16th byte the same 16 bytes are echoed as characters, with
                    // values of 32 and below (and negative bytes) shown as dots.
                    for (int j = i - 15; j <= i; j++) {
                        try {
                            if (b[j] > 32)
                                logStream.print((char) b[j]);
                            else
                                print(".");
                        } catch (Exception e) {
                        }
                    }
                    logLine(-1, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A trailing partial row is padded so its character column lines up with full rows. The
        // padding and the character echo use lenvar % 16, which matches the row only when start is
        // a multiple of 16.
        if (!inChars) {

            for (int i = lenvar % 16; i < 15; i++)
                print("   ");
            if ((lenvar % 16) > 8)
                print("  ");
            print(" ");
            print("  ");
            for (int i = lenvar - (lenvar % 16); i < lenvar; i++) {
                try {
                    if (b[i] > 32)
                        logStream.print((char) b[i]);
                    else
                        print(".");
                } catch (Exception e) {
                }
            }
            logStream.println("");
        }
    }

    private static void print(String text) {
        logStream.print(text);
        text.indexOf("\n");
    }

    static void println(String text) {
        logStream.println(text);
    }

    static void logLine(int level, String text) {
        // A negative level always prints; otherwise the current debug level must reach it.
        if (level < 0 || debugLevel >= level) {
            logStream.println(text);
        }
    }

    static void setLogStream(PrintStream ps) {
        logStream = ps;
    }

    public static void setLogFile(File f) {
        try {
            PrintStream out;
            // Missing parent directories are created first. A file name without a parent makes
            // getParent return null, and the resulting exception is only printed, so the log
            // stream stays unchanged.
            if (!(new File(f.getParent())).exists())
                (new File(f.getParent())).mkdirs();
            if (!f.exists())
                f.createNewFile();
            // Opening with append false truncates any earlier log; autoflush is off, so output may
            // stay buffered until the stream is flushed.
            out = new PrintStream(new FileOutputStream(f, false), false);
            out.println("==========================================");
            out.println(new Date(System.currentTimeMillis()).toString() + ":");
            out.println("==========================================");
            logStream = out;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void setDebugLevel(int val) {
        debugLevel = val;
    }
}
