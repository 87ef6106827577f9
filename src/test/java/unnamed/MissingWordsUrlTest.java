/*
 * Starts the MIDlet with the Hangman-words-URL key dropped from the JAD, then expects the download
 * to show the missing-URL error and FIRE to return to the Words menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MissingWordsUrlTest {

    @Test
    public void downloadWithoutTheUrlShowsItsErrorAndReturnsToTheWordsMenu() throws Exception {
        start("memory", "Hangman-words-URL:");
        choose("Words");
        choose("Download new words");
        waitFor("the error", () -> canvas.screenId == 9);
        assertEquals("Missing URL on JAD file!", canvas.message);
        action(Canvas.FIRE);
        waitFor("the Words menu", () -> canvas.screenId == 24);
    }
}
