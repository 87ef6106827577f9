/*
 * Holds MIDlet-wide static state and helpers: the running MIDlet, the engine screen, a stack of
 * queued screens, start and shutdown flags, and base64 lookup tables built once at class load.
 * start runs GameScreen.init and then GameScreen.update, and shutdown later calls
 * GameScreen.release. showScreen, popScreen and clearScreens share screenStack, screenDepth and
 * currentScreen to show or queue displayables. The other methods are small helpers for full-screen
 * mode, URLs, error alerts and reading or skipping stream bytes.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Hangman;

public class AppController {
    public static MIDlet midlet;
    public static int magicNumber = 38374;
    public static Screen engine;
    private static Stack screenStack;
    public static AppController instance;
    public static boolean started;
    public static boolean shutdownRequested;
    private static Displayable currentScreen;
    private static int screenDepth;
    private static boolean screenSet;
    private static byte[] copyBuffer;
    private static boolean isSonyEricsson;
    public static final char[] base64Chars;
    public static final byte[] base64Values;

    static {
        screenStack = new Stack();
        instance = new AppController();
        started = false;
        shutdownRequested = false;
        // Scratch space for skipFully; its 32-byte length sets the chunk size, and its contents
        // are overwritten on every call.
        copyBuffer = new byte[32];
        String sys;
        // Checked once here; openUrl uses this flag to exit after every platform request.
        if ((sys = System.getProperty("microedition.platform")) != null && sys.startsWith("SonyEricsson")) {
            isSonyEricsson = true;
        }
        base64Chars = new char[64];
        int ci = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            base64Chars[ci++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            base64Chars[ci++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            base64Chars[ci++] = c;
        }
        base64Chars[ci++] = '+';
        base64Chars[ci++] = '/';
        // Reverse table indexed by ASCII code: each alphabet character maps to its index, e.g. 'a'
        // (97) to 26 and '/' to 63, and every other code below 128 stays -1.
        base64Values = new byte[128];
        for (int i = 0; i < base64Values.length; i++) {
            base64Values[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            base64Values[base64Chars[i]] = (byte) i;
        }
    }

    public static void startGame() {
        GameScreen.init();
    }

    public static void updateGame() {
        GameScreen.update();
    }

    public static synchronized void shutdown() {
        // The two flags make release run at most once, and never before start has set started.
        if (started && !shutdownRequested) {
            shutdownRequested = true;
            GameScreen.release();
        }
    }

    public static void showScreen(Display display, Displayable screen) {
        screenSet = true;
        // At depth zero the screen is shown at once; otherwise it is only pushed, so popScreen can
        // show it later.
        if (screenDepth == 0) {
            currentScreen = screen;
            Display.getDisplay(midlet).setCurrent(screen);
        } else {
            screenStack.push(screen);
        }
    }

    public static void clearScreens() {
        screenDepth = 0;
        currentScreen = null;
        screenStack.removeAllElements();
    }

    public static void popScreen() {
        Display display = Display.getDisplay(midlet);
        currentScreen = null;
        if (!screenStack.empty()) {
            currentScreen = (Displayable) screenStack.pop();
            // An alert on top is shown over the displayable beneath it, which is popped as well
            // and becomes current once the alert closes.
            if (currentScreen instanceof Alert) {
                Alert modal = (Alert) currentScreen;
                Displayable nextCurrent = (Displayable) screenStack.pop();
                currentScreen = nextCurrent;
                display.setCurrent(modal, nextCurrent);
            } else {
                display.setCurrent(currentScreen);
            }
        }
        screenDepth--;
    }

    public static boolean enableFullScreen(Canvas canvas) {
        String name = System.getProperty("microedition.platform");
        // Full-screen mode is skipped for one device named in the platform string, and any
        // Throwable from setFullScreenMode is swallowed and reported as false.
        boolean bad = name != null && name.indexOf("Nokia6600") != -1;
        if (!bad) {
            try {
                canvas.setFullScreenMode(true);
                return true;
            } catch (Throwable e) {
            }
        }
        return false;
    }

    public static boolean openUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled. A true result here means only that no exception was thrown.
            if (midlet.platformRequest(url) || isSonyEricsson) {
                midlet.notifyDestroyed();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void showError(String title, Throwable e) {
        Alert alert = new Alert("error", title, null, AlertType.ERROR);
        // The user must dismiss the alert.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
    }

    public static DataInputStream newStream(byte[] data, int start, int len) {
        return new DataInputStream(new ByteArrayInputStream(data, start, len));
    }

    public AppController() {
    }

    public void start() {
        // The flag makes init and the first update run once, however often start is called.
        if (!started) {
            started = true;
            startGame();
            updateGame();
        }
    }

    public void startHangman() {
        ((Hangman) midlet).showGameScreen();
    }

    public static final void skipFully(DataInput in, int count) throws IOException {
        while (count > 0) {
            // Reads in chunks of at most 32 bytes, e.g. a count of 70 reads 32, then 32, then 6;
            // readFully throws EOFException if the stream ends first.
            int read = Math.min(count, copyBuffer.length);
            in.readFully(copyBuffer, 0, read);
            count -= read;
        }
    }
}
