package app.ui;

import javax.microedition.lcdui.Font;

/**
 * The engine of the MIDlet: starts the game, ends the MIDlet and wraps text for the widgets.
 */
public class GameScreen extends Screen {

    public static void init() {
        // Sets the engine that AppController holds; calling init again replaces the earlier one.
        AppController.engine = new GameScreen();
    }

    public static void update() {
        AppController.instance.startHangman();
    }

    public static void release() {
        AppController.midlet.notifyDestroyed();
    }

    /**
     * A width of 0 or less leaves the text as it is. Otherwise the last space before a line would
     * pass width pixels becomes a newline; a line with no space is left too wide.
     */
    public String wrapText(String text, int width, Font font) {
        if (width <= 0) {
            return text;
        }
        if (font == null) {
            // With no font given, widths are measured with the platform default font.
            font = Font.getDefaultFont();
        }
        StringBuffer wrapped = new StringBuffer(text);
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < wrapped.length(); i++) {
            char c = wrapped.charAt(i);
            if (c == '\n') {
                lineStart = i + 1;
                lastSpace = -1;
                continue;
            }
            // Measuring text instead of wrapped gives the same widths, since only spaces become
            // newlines and each changed one lies before lineStart. A space never triggers a break,
            // so trailing spaces may overhang.
            if (c != ' ' && lastSpace != -1 && font.substringWidth(text, lineStart, i - lineStart + 1) > width) {
                wrapped.setCharAt(lastSpace, '\n');
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
            if (c == ' ') {
                lastSpace = i;
            }
        }
        return wrapped.toString();
    }
}
