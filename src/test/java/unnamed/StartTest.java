/*
 * Starts the MIDlet, checks the six main menu entries in order, then presses BACK on the menu. It
 * waits until MicroEmulator's current MIDlet is no longer AppController.midlet and expects
 * shutdownRequested to be set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.ui.AppController;

public class StartTest {

    @Test
    public void startsOnTheMainMenuAndExitEndsTheMidlet() throws Exception {
        Emulator.start("memory");
        String[] items = {"New Game", "Words", "Setup", "Instructions", "Highscores", "About"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], Emulator.item(i));
        }

        Emulator.press(Emulator.BACK);
        Emulator.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != AppController.midlet);
        assertTrue(AppController.shutdownRequested);

        Hangman unstarted = new Hangman();
        // destroyApp runs in its own thread, so a hang fails the assertion after five seconds
        // instead of blocking the run.
        Thread destroy = new Thread(() -> unstarted.destroyApp(true));
        destroy.start();
        destroy.join(5000);
        assertFalse("destroyApp of a MIDlet that never started returns", destroy.isAlive());
    }
}
