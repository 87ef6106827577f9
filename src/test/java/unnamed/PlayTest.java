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
        choose("New Game");
        choose("Solo");
        waitFor("the intro", () -> canvas.screenId == 0 && canvas.stage.section == 0 && canvas.menu.lines.length > 0);
        assertTrue(Arrays.asList(Level.messages[Level.phaseStart]).contains(item(0)));
        waitForGuess();
        Hangman game = canvas.midlet;
        assertTrue(Arrays.asList(Hangman.categories).contains(game.categoryName));
        assertEquals(6, canvas.bonus);

        char hit = game.currentWord.charAt(game.maskedWord.toString().indexOf('_'));
        pick(hit);
        assertEquals(2, canvas.mode);
        for (int i = 0; i < game.currentWord.length(); i++) {
            assertEquals(game.currentWord.charAt(i) == hit, game.maskedWord.charAt(i) == hit);
        }
        waitForGuess();

        printed.setLength(0);
        pick(wrongLetter());
        assertEquals(5, canvas.bonus);
        assertEquals(2, canvas.stage.section);
        assertTrue(printed.toString().contains("SOUND 3"));
        waitFor("the next guess", () -> canvas.mode == 0 && canvas.stage.section == 3);

        byte tips = canvas.settings[0];
        action(Canvas.GAME_C);
        assertEquals(1 - tips, canvas.settings[0]);

        String word = game.currentWord;
        String masked = game.maskedWord.toString();
        action(Canvas.GAME_D);
        waitForMenu();
        assertTrue(menuText().startsWith("Continue\nNew Game\n"));
        choose("Continue");
        waitForGuess();
        assertEquals(word, game.currentWord);
        assertEquals(masked, game.maskedWord.toString());
        assertEquals(3, canvas.stage.section);

        press(BACK);
        waitForMenu();
        choose("New Game");
        assertEquals(21, canvas.screenId);
        assertEquals("Warning! This will terminate the current game. Continue?", item(0));
        choose("No");
        waitForMenu();
    }
}
