package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in this JVM as MicroEmulator starts it, headless on a 240x320 device, and
 * drives it through HangmanCanvas.keyPressed.
 */
public final class Emulator {
    /**
     * Raw key codes passed straight to keyPressed, not game actions.
     */
    public static final int SELECT = -6, BACK = -7;

    static HangmanCanvas canvas;

    /** What the MIDlet printed, where SoundPlayer names each track it is asked for. */
    static final StringBuffer printed = new StringBuffer();

    /**
     * Starts the suite with target/hangman.jad, each given "Key: value" line in place of the key's
     * own ("Key:" drops it), and waits for the main menu.
     */
    public static void start(String rms, String... properties) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("target/hangman.jad")), "UTF-8");
        for (String line : properties) {
            // (?m) makes ^ match at each line start, so the key's own lines go before any
            // replacement is appended.
            jad = jad.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*\n", "");
            if (!line.endsWith(":")) {
                jad += line + "\n";
            }
        }
        File file = File.createTempFile("hangman", ".jad");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(jad.getBytes("UTF-8"));
        out.close();
        // The system class loader loads the MIDlet's classes as the tests' own, so fields such as
        // HangmanCanvas.instance are the ones the MIDlet sets.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--resizableDevice", "240", "320",
                "--propertiesjad", file.getPath(), "unnamed.Hangman"});
        PrintStream console = System.out;
        // Replaced after the emulator starts. Output still reaches the console, and autoflush
        // pushes each println through at once.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                // One char per byte, which reads ASCII output such as the SOUND lines correctly.
                printed.append((char) b);
                console.write(b);
            }
        }, true));
        // Screen 3 is the main menu.
        waitFor("main menu", () -> HangmanCanvas.instance != null && HangmanCanvas.instance.screenId == 3);
        canvas = HangmanCanvas.instance;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 20 ms for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                HangmanCanvas at = HangmanCanvas.instance;
                // Naming the screen and mode shows where the MIDlet stood when it stopped.
                throw new AssertionError("timed out waiting for " + what
                        + (at == null ? "" : " on screen " + at.screenId + " in mode " + at.mode));
            }
            Thread.sleep(20);
        }
    }

    /** Presses a key and waits until the game loop has handled it. */
    static void press(int code) throws Exception {
        Field pending = HangmanCanvas.class.getDeclaredField("pendingKey");
        pending.setAccessible(true);
        canvas.keyPressed(code);
        // pendingKey is back to -127 once the game loop has taken the key.
        waitFor("key " + code, () -> pending.getInt(canvas) == -127);
        // Gives the handling of the key time to finish before the next check or key.
        Thread.sleep(60);
    }

    static void action(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    /** Moves the menu selection to the entry with the given text and selects it. */
    static void choose(String text) throws Exception {
        // At most 20 moves; if the entry is never reached, SELECT picks whatever is selected.
        for (int i = 0; i < 20 && !selectedItem().startsWith(text); i++) {
            action(Canvas.DOWN);
        }
        press(SELECT);
    }

    /** From the main menu: New Game, then Solo (one player) or Multiplayer, and waits for the first guess. */
    static void newGame(int players) throws Exception {
        choose("New Game");
        // Screen 21 is the warning that a game is in progress.
        if (canvas.screenId == 21) {
            choose("Yes");
        }
        if (players > 1) {
            // DOWN picks Multiplayer with 2 players and each RIGHT adds one. For 3 players that is
            // DOWN and one RIGHT.
            action(Canvas.DOWN);
            for (int i = 2; i < players; i++) {
                action(Canvas.RIGHT);
            }
            assertEquals(players, canvas.playerCount);
        }
        press(SELECT);
        waitForGuess();
    }

    static void waitForGuess() throws Exception {
        // Screen 0, mode 0 and an odd section mean the game is waiting for a letter.
        waitFor("a guess", () -> canvas.screenId == 0 && canvas.mode == 0 && canvas.stage.section % 2 == 1);
    }

    /** Moves the cursor over the keyboard to the letter and picks it. */
    static void pick(char letter) throws Exception {
        int row = 0, col;
        // A letter found in no row runs past the last row and throws.
        while ((col = new String(Hangman.alphaGroups[row]).indexOf(letter)) < 0) {
            row++;
        }
        moveCursor(row, col);
        action(Canvas.FIRE);
    }

    /** Moves the keyboard cursor down to the row, then right to the column. */
    static void moveCursor(int row, int col) throws Exception {
        // At most 40 moves each way, so an unreachable key ends the loop.
        for (int i = 0; i < 40 && canvas.stage.cursorRow != row; i++) {
            action(Canvas.DOWN);
        }
        for (int i = 0; i < 40 && canvas.stage.cursorCol != col; i++) {
            action(Canvas.RIGHT);
        }
    }

    /** A letter of the keyboard that the current word does not hold and that is not used yet. */
    static char wrongLetter() {
        // Only the first three keyboard rows are searched.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < Hangman.alphaGroups[row].length; col++) {
                char c = Hangman.alphaGroups[row][col];
                if (canvas.midlet.currentWord.indexOf(c) < 0 && !canvas.midlet.letterUsed[row][col]) {
                    return c;
                }
            }
        }
        throw new AssertionError("no wrong letter left");
    }

    /** Guesses every hidden letter of the word, then waits for the win cutscene. */
    static void win() throws Exception {
        // Picking the letter at the first gap reveals all its places, so the loop ends when no gap
        // is left.
        while (canvas.midlet.maskedWord.toString().indexOf('_') >= 0) {
            int i = canvas.midlet.maskedWord.toString().indexOf('_');
            pick(canvas.midlet.currentWord.charAt(i));
            // Section 13 is reached when the last letter wins the word.
            waitFor("the guess", () -> canvas.mode == 0 || canvas.stage.section == 13);
        }
        waitFor("the win cutscene", () -> canvas.mode == 4);
    }

    /** Misses until the word is lost, then waits for the loss cutscene. */
    static void lose() throws Exception {
        // Section 12 is reached when the word is lost.
        while (canvas.stage.section < 12) {
            pick(wrongLetter());
            waitFor("the miss", () -> canvas.stage.section >= 12 || canvas.mode == 0);
        }
        waitFor("the loss cutscene", () -> canvas.mode == 3);
    }

    /** The text, as it was given, of the menu item that holds the selected line. */
    static String selectedItem() {
        // Wrapped lines share the code of the item they came from.
        short code = canvas.menu.lines[canvas.menu.selectedIndex].code;
        // No bound: if no item has the code, elementAt throws.
        for (int i = 0; ; i++) {
            if (((Message) canvas.menu.items.elementAt(i)).code == code) {
                return item(i);
            }
        }
    }

    /** The text of a menu item as it was given, before wrapping. */
    static String item(int index) {
        return ((Message) canvas.menu.items.elementAt(index)).text;
    }

    /**
     * A first run for AutosaveTest: starts a solo game, guesses one letter right and one wrong,
     * turns the tips on, leaves as the host does and prints the game it left.
     */
    public static void main(String[] args) throws Exception {
        start("file");
        newGame(1);
        Hangman game = canvas.midlet;
        pick(game.currentWord.charAt(game.maskedWord.toString().indexOf('_')));
        waitForGuess();
        pick(wrongLetter());
        waitForGuess();
        // GAME_C toggles the tips setting, settings[0].
        action(Canvas.GAME_C);
        game.destroyApp(true);
        System.out.println("LEFT " + game.currentWord + "|" + game.maskedWord + "|" + canvas.score + "|" + canvas.bonus + "|" + canvas.settings[0]);
        // AutosaveTest requires exit code 0.
        System.exit(0);
    }

    private Emulator() {
    }
}
