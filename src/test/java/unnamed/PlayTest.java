/*
 * Plays the game through the keys Emulator sends, on one MIDlet started once for the class with
 * in-memory record stores. Since the MIDlet is shared, each test that leaves the main menu ends
 * back on it. Sounds are checked through the "SOUND n" text the MIDlet prints, collected in
 * Emulator.printed and cleared just before the step being checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("memory");
    }

    private static void waitForMenu() throws Exception {
        waitFor("the main menu", () -> canvas.screenId == 3);
    }

    @Test
    public void soloRoundRevealsHitsAndPlaysMisses() throws Exception {
        // Screen 21 is the warning shown when a game is already running; Yes starts over.
        choose("New Game");
        if (canvas.screenId == 21) {
            choose("Yes");
        }
        choose("Solo");
        // Section 0 with menu lines is the intro, whose first item comes from the phaseStart
        // messages.
        waitFor("the intro", () -> canvas.screenId == 0 && canvas.stage.section == 0 && canvas.menu.lines.length > 0);
        assertTrue(Arrays.asList(Level.messages[Level.phaseStart]).contains(item(0)));
        waitForGuess();
        Hangman game = canvas.midlet;
        assertTrue(Arrays.asList(Hangman.categories).contains(game.categoryName));
        // A new word starts with a bonus of 6.
        assertEquals(6, canvas.bonus);

        // The first hidden letter always belongs to the word, so this pick is a hit.
        char hit = game.currentWord.charAt(game.maskedWord.toString().indexOf('_'));
        pick(hit);
        assertEquals(2, canvas.mode);
        // Exactly the positions holding the hit letter show it in the mask.
        for (int i = 0; i < game.currentWord.length(); i++) {
            assertEquals(game.currentWord.charAt(i) == hit, game.maskedWord.charAt(i) == hit);
        }
        waitForGuess();
        int row = canvas.stage.cursorRow, keys = Hangman.alphaGroups[row].length;
        action(Canvas.LEFT);
        assertEquals(row, canvas.stage.cursorRow);
        // LEFT moves one column left in the same row and goes round at the start: from column 0 of
        // a 9-key row it lands on (0 + 9 - 1) % 9 = 8.
        assertEquals((new String(Hangman.alphaGroups[row]).indexOf(hit) + keys - 1) % keys, canvas.stage.cursorCol);

        printed.setLength(0);
        pick(wrongLetter());
        // A miss costs one bonus point, 6 to 5, moves the section to 2 and plays track 3.
        assertEquals(5, canvas.bonus);
        assertEquals(2, canvas.stage.section);
        assertTrue(printed.toString().contains("SOUND 3"));
        waitFor("the next guess", () -> canvas.mode == 0 && canvas.stage.section == 3);

        byte tips = canvas.settings[0];
        action(Canvas.GAME_C);
        // GAME_C flips the tips setting between 0 and 1.
        assertEquals(1 - tips, canvas.settings[0]);

        String word = game.currentWord;
        String masked = game.maskedWord.toString();
        printed.setLength(0);
        // GAME_D leaves to the menu with sound 0 and offers Continue first, which resumes the same
        // word, mask and section.
        action(Canvas.GAME_D);
        waitForMenu();
        assertTrue(printed.toString().contains("SOUND 0"));
        assertEquals("Continue", item(0));
        choose("Continue");
        waitForGuess();
        assertEquals(word, game.currentWord);
        assertEquals(masked, game.maskedWord.toString());
        assertEquals(3, canvas.stage.section);

        // With a game in progress, New Game now asks first, and No keeps the game.
        press(BACK);
        waitForMenu();
        choose("New Game");
        assertEquals(21, canvas.screenId);
        assertEquals("Warning! This will terminate the current game. Continue?", item(0));
        choose("No");
        waitForMenu();
    }

    @Test
    public void cursorLeavesAFullyUsedRowFromItsLastColumn() throws Exception {
        newGame(1);
        // With every key of row 0 marked used, DOWN from row 2, column 8 is expected to pass that
        // row and land on row 1, column 7.
        Arrays.fill(canvas.midlet.letterUsed[0], true);
        moveCursor(2, 8);
        action(Canvas.DOWN);
        assertEquals(1, canvas.stage.cursorRow);
        assertEquals(7, canvas.stage.cursorCol);
        press(BACK);
        waitForMenu();
    }

    @Test
    public void menuGivesAWordWiderThanTheBoxOneLine() {
        Menu menu = new Menu();
        menu.setText("Llanfairpwllgwyngyll station");
        // The box is only a little wider than "station", yet the longer word stays whole on its
        // own line rather than being split.
        menu.layout(3, 0, 300, Menu.defaultFont.stringWidth("station") + 5, (byte) 4, (byte) 16);
        assertEquals(2, menu.lines.length);
        assertEquals("Llanfairpwllgwyngyll", menu.lines[0].text);
        assertEquals("station", menu.lines[1].text);
    }

    @Test
    public void winShowsTheSummaryThenALossWithAHighScoreAsksForAName() throws Exception {
        newGame(1);
        String first = canvas.midlet.currentWord;
        printed.setLength(0);
        win();
        assertEquals(13, canvas.stage.section);
        assertTrue(printed.toString().contains("SOUND 2"));
        assertTrue(Arrays.asList(Level.messages[Level.phaseEnd]).contains(item(0)));
        action(Canvas.FIRE);
        assertEquals(9, canvas.mode);
        // The summary is expected to show a bonus of 60 and a total of 110, which then becomes the
        // score.
        assertEquals("Bonus points: 60", item(1));
        assertEquals("Total score: 110", item(3));
        action(Canvas.FIRE);
        waitForGuess();
        assertEquals(110, canvas.score);
        assertNotEquals(first, canvas.midlet.currentWord);

        printed.setLength(0);
        lose();
        assertTrue(printed.toString().contains("SOUND 1"));
        // After a loss the mask shows the whole word.
        assertEquals(canvas.midlet.currentWord, canvas.midlet.maskedWord.toString());
        assertTrue(Arrays.asList(Level.messages[Level.phaseRunning]).contains(item(0)));
        action(Canvas.FIRE);
        assertEquals(8, canvas.mode);
        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        action(Canvas.UP);
        // After FIRE the test expects mode 8, where DOWN, RIGHT and UP turn the entered name into
        // BZAAAA.
        assertEquals("BZAAAA", canvas.message);
        action(Canvas.FIRE);
        waitFor("the highscores", () -> canvas.screenId == 20);
        // The new 110 entry is expected to rank just above the 100 entry.
        assertEquals("BZAAAA 110", item(5));
        assertEquals("KIDDO  100", item(6));
        press(BACK);
        waitForMenu();
    }

    @Test
    public void lossBelowTheTableGoesBackToTheMenu() throws Exception {
        newGame(1);
        lose();
        action(Canvas.FIRE);
        waitForMenu();
        // A loss scoring below the table goes straight to the menu, and with no game to continue
        // New Game is first.
        assertEquals(-1, canvas.mode);
        assertEquals("New Game", item(0));
    }

    @Test
    public void multiplayerPlaysTurnsUntilTheLastPlayerWins() throws Exception {
        newGame(3);
        assertEquals(0, canvas.currentPlayer);
        lose();
        assertEquals("Player 1:", item(0));
        action(Canvas.FIRE);
        waitForGuess();
        // Each loss passes the turn to the next player, named as "Player n:" on the loss screen.
        assertEquals(1, canvas.currentPlayer);
        lose();
        action(Canvas.FIRE);
        waitForGuess();
        assertEquals(2, canvas.currentPlayer);
        win();
        assertEquals("Player 3:", item(0));
        // A win by the last player ends the game with "You win!".
        assertEquals("You win!", item(1));
        action(Canvas.FIRE);
        waitForMenu();
        assertEquals(-1, canvas.mode);
    }

    @Test
    public void multiplayerWithNobodyLeftHasNoWinners() throws Exception {
        newGame(2);
        lose();
        action(Canvas.FIRE);
        waitForGuess();
        lose();
        assertEquals("Player 2:", item(0));
        action(Canvas.FIRE);
        // When every player has lost, mode 3 shows "No winners!".
        waitFor("the end", () -> canvas.mode == 3 && "No winners!".equals(item(0)));
        action(Canvas.FIRE);
        waitForMenu();
    }

    @Test
    public void setupChangesSoundAndVibraAndLevelZeroPlaysNothing() throws Exception {
        choose("Setup");
        assertEquals("Sound 7", item(0));
        action(Canvas.RIGHT);
        assertEquals(80, canvas.settings[1]);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals("Sound 0", item(0));
        assertEquals("Vibra On", item(1));
        assertEquals(1, canvas.settings[2]);
        assertEquals(-1, SoundPlayer.currentTrack);
        action(Canvas.UP);
        action(Canvas.RIGHT);
        assertEquals("Sound 1", item(0));
        assertEquals("Vibra Off", item(1));
        action(Canvas.LEFT);
        action(Canvas.LEFT);
        assertEquals(0, canvas.settings[1]);
        press(BACK);
        waitForMenu();
        SoundPlayer.play((byte) 2);
        // At sound level 0, play leaves currentTrack at -1, so nothing plays.
        assertEquals(-1, SoundPlayer.currentTrack);
        // Puts the level back to 70 for tests that run after this one in the shared MIDlet.
        canvas.settings[1] = 70;
    }

    @Test
    public void instructionsHighscoresAndAboutShowAndBackReturns() throws Exception {
        choose("Instructions");
        assertEquals(18, canvas.screenId);
        assertTrue(item(0).startsWith("Guess the hidden word"));
        press(BACK);
        waitForMenu();
        choose("Highscores");
        assertEquals(20, canvas.screenId);
        assertEquals(7, canvas.menu.lines.length);
        press(BACK);
        waitForMenu();
        choose("About");
        assertEquals("V 1.0.0", item(2));
        press(BACK);
        waitForMenu();
    }
}
