/*
 * Runs Emulator.main in a child JVM with a fresh user.home: it plays one right and one wrong
 * guess, toggles tips and leaves. It then prints a "LEFT " line joining word, mask, score, bonus
 * and tips with '|'. This JVM then starts on the same home with file record stores and checks that
 * Continue restores those values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AutosaveTest {

    @Test
    public void theNextStartRestoresTheGameAndSettingsThatLeavingSaved() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // Merging stderr into stdout lets the one reader drain all output, so the child cannot
        // stall on a full pipe.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("surefire.test.class.path"),
                "unnamed.Emulator").redirectErrorStream(true).start();
        String left = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream(), "UTF-8"));
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("LEFT ")) {
                left = line.substring(5);
            }
        }
        assertEquals(0, first.waitFor());

        System.setProperty("user.home", home.getPath());
        start("file");
        assertEquals("Continue", item(0));
        choose("Continue");
        waitForGuess();
        assertEquals(left, canvas.midlet.currentWord + "|" + canvas.midlet.maskedWord + "|" + canvas.score + "|" + canvas.bonus + "|" + canvas.settings[0]);
        assertEquals(3, canvas.stage.section);

        // The next word is picked with no new game in between, and is kept from repeating.
        win();
        // Two FIREs step past the win cutscene and summary to the next guess.
        action(Canvas.FIRE);
        action(Canvas.FIRE);
        waitForGuess();
        assertEquals(-1, canvas.midlet.usedIndices[1]);
    }
}
