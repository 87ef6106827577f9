/*
 * Serves stubs/words from a JDK HttpServer on a free local port and starts the MIDlet with its
 * words URL pointing at index.bin there. The handler maps each request path to a file under
 * stubs/words and swaps in the volatile index field for index.bin. One test can therefore serve a
 * missing or wrong file as the index. The tests walk the Words menu by keys and read record stores
 * directly to check what was saved. Each test returns to the main menu with toMenu, since the
 * MIDlet and its stores are shared.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The Words menu against the files of stubs/words, served on a free local port.
 */
public class WordsTest {
    private static HttpServer server;
    /** The file served as the index. */
    private static volatile String index = "index.bin";

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Port 0 lets the system pick a free port, read back with getAddress().getPort() for the
        // JAD key.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            // The handler runs on the server's thread while tests set index, which is why that
            // field is volatile.
            Path file = Paths.get("stubs/words", name.equals("index.bin") ? index : name);
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing file gets 404; a length of -1 tells HttpServer there is no body, which
            // also covers an empty file.
            exchange.sendResponseHeaders(Files.isRegularFile(file) ? 200 : 404, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        start("memory", "Hangman-words-URL: http://localhost:" + server.getAddress().getPort() + "/index.bin");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void waitForScreen(int id) throws Exception {
        waitFor("screen " + id, () -> canvas.screenId == id);
    }

    private static byte[] record(String store) throws Exception {
        // Opened without creating; the first record, id 1, is read and the store closed even on
        // failure.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** In Active Categories, leaves only the category at index on (none for -1), then goes back to the Words menu. */
    private static void enableOnly(int index) throws Exception {
        choose("Active Categories");
        waitForScreen(22);
        for (int i = 0; i < canvas.categoryEnabled.length; i++) {
            // Each category line is visited once in order: FIRE toggles it only when its highlight
            // differs from the wanted state, then DOWN moves on.
            if (canvas.menu.lines[canvas.menu.selectedIndex].highlighted != (i == index)) {
                action(Canvas.FIRE);
            }
            action(Canvas.DOWN);
        }
        press(BACK);
        waitForScreen(24);
    }

    private static void toMenu() throws Exception {
        while (canvas.screenId != 3) {
            press(BACK);
        }
    }

    @Test
    public void activeCategoriesAreSavedAndTheFirstStaysOnWhenAllAreOff() throws Exception {
        choose("Words");
        enableOnly(-1);
        byte[] flags = new byte[canvas.categoryEnabled.length];
        flags[0] = 1;
        // With every category off, the saved AD record keeps the first flag at 1, so Animals is
        // still played.
        assertArrayEquals(flags, record("AD"));
        toMenu();
        newGame(1);
        assertEquals("Animals", canvas.midlet.categoryName);
        toMenu();
    }

    @Test
    public void downloadedCategoriesArePlayedAndDeleted() throws Exception {
        choose("Words");
        choose("Download new words");
        waitForScreen(23);
        assertEquals("New words", item(0));
        // Three items: the "New words" header and the two categories on offer.
        assertEquals(3, canvas.menu.items.size());
        choose("Planets");
        // Each download removes its entry from the list.
        waitFor("the download", () -> canvas.screenId == 23 && canvas.menu.items.size() == 2);
        choose("Birds");
        waitForScreen(9);
        assertEquals("No more categories to download!", canvas.message);
        assertArrayEquals(new String[] {"Planets", "Birds"}, Hangman.loadCategories(true));
        // Birds, the second download, is stored byte for byte in record store rl1.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/words/birds.hang")), record("rl1"));
        action(Canvas.FIRE);
        waitForScreen(3);

        choose("Words");
        // Built-in categories come first, then the downloads, so Planets sits at categories.length
        // and Birds one after it.
        enableOnly(Hangman.categories.length + 1);
        toMenu();
        newGame(1);
        assertEquals("Birds", canvas.midlet.categoryName);
        assertTrue(Arrays.asList("SPARROW", "BLACKBIRD", "ROBIN", "WOODPECKER", "BARN OWL", "KINGFISHER",
                "HUMMINGBIRD", "BLUE-TIT").contains(canvas.midlet.currentWord));

        toMenu();
        choose("Words");
        choose("Delete category");
        choose("Planets");
        assertEquals("Do you really want to delete category Planets?", item(0));
        // No leaves both categories and returns to the main menu.
        choose("No");
        waitForScreen(3);
        assertEquals(2, Hangman.loadCategories(true).length);
        choose("Words");
        choose("Delete category");
        choose("Planets");
        choose("Yes");
        waitForScreen(24);
        assertArrayEquals(new String[] {"Birds"}, Hangman.loadCategories(true));
        // After Planets is deleted, Birds moves down to rl0, rl1 is removed and the enabled flags
        // shrink to the built-ins plus one.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/words/birds.hang")), record("rl0"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("rl1"));
        assertEquals(Hangman.categories.length + 1, canvas.categoryEnabled.length);
        toMenu();
    }

    @Test
    public void downloadErrorsShowTheirScreenAndReturnToTheWordsMenu() throws Exception {
        choose("Words");
        // A missing index file gives the 404 error, while serving a category file as the index
        // makes reading it end with an EOFException.
        String[][] errors = {{"missing.bin", "Network error - code: 404"}, {"planets.hang", "Error: java.io.EOFException"}};
        for (String[] error : errors) {
            index = error[0];
            choose("Download new words");
            waitForScreen(9);
            assertEquals(error[1], canvas.message);
            action(Canvas.FIRE);
            waitForScreen(24);
        }
        // Restored so later tests get the real index.
        index = "index.bin";
        toMenu();
    }
}
