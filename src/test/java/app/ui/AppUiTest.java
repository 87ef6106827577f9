/*
 * Runs app.ui from JUnit inside the MIDlet that Emulator.start launches, on MicroEmulator's MIDP
 * classes. The label tests paint into an off-screen image and reduce it with rowsWith to one '#'
 * or '.' per pixel row. They then check with inLines that the text fills the expected number of
 * font-height bands, with nothing drawn below them. The other tests drive AppController's screen
 * stack, error alert, URL opening, full-screen switch and byte streams on the live Display.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;

/**
 * app.ui as a caller uses it, on MicroEmulator's MIDP classes inside the started MIDlet.
 */
public class AppUiTest {

    /**
     * BeforeClass runs once, so every test here shares one MIDlet and its Display; "memory" goes
     * to MicroEmulator as its --rms option.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start("memory");
    }

    /** A mutable image filled with a colour that no label here draws. */
    private static Image blank() {
        Image image = Image.createImage(240, 100);
        Graphics g = image.getGraphics();
        // None of the colours the tests search for equals this fill, so any match came from
        // painting.
        g.setColor(0x336633);
        g.fillRect(0, 0, 240, 100);
        return image;
    }

    private static void waitForCurrent(Display display, Object screen) throws Exception {
        // A screen change may show up later than the call that made it, so this polls until the
        // screen is current and fails after 30 seconds.
        Emulator.waitFor("the screen", () -> display.getCurrent() == screen);
    }

    /** The rows of the image, from top, that hold a pixel of the colour within columns from x0 to x1. */
    private static String rowsWith(Image image, int colour, int x0, int x1) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < image.getHeight(); y++) {
            boolean found = false;
            for (int x = x0; x < x1; x++) {
                // getRGB stores rows with the image width as scan length, so pixel (x, y) is at y
                // * width + x; the mask drops alpha so only 0xRRGGBB is compared.
                found |= (rgb[y * image.getWidth() + x] & 0xFFFFFF) == colour;
            }
            rows.append(found ? '#' : '.');
        }
        return rows.toString();
    }

    /** Whether each of lines bands of h rows from top has a '#', and no row from there to end. */
    private static boolean inLines(String rows, int top, int lines, int h, int end) {
        for (int line = 0; line < lines; line++) {
            // Band number line spans rows top + line * h up to but not including top + (line + 1)
            // * h; with top 0, h 16 and two lines that is rows 0 to 15 and 16 to 31.
            if (rows.substring(top + line * h, top + (line + 1) * h).indexOf('#') < 0) {
                return false;
            }
        }
        // Rows after the last band up to end must stay empty, which catches a surplus line.
        return rows.substring(top + lines * h, end).indexOf('#') < 0;
    }

    @Test
    public void textLabelBreaksAtNewlinesAndDrawsEachLine() throws Exception {
        Font font = Font.getDefaultFont();
        TextLabel label = new TextLabel("first line\nsecond");
        label.setSize(-1, 200, 0);
        label.layout();
        // Exactly two font lines means the newline alone split the text and nothing added padding
        // here.
        assertEquals(2 * font.getHeight(), label.cachedHeight);

        Image image = blank();
        label.paint(image.getGraphics());
        assertTrue(inLines(rowsWith(image, 0xFFFFFF, 0, 240), 0, 2, font.getHeight(), 100));
    }

    @Test
    public void textLabelFromWidgetDataWrapsAtSpacesBesideItsLabel() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Up to the two alignment bytes, the fields follow the order Widget.read reads them: name,
        // minHeight, inset 2, four border bytes, borderWidth 1, yellow foreground, navy
        // background.
        out.writeUTF("label");
        out.writeShort(0);
        out.writeByte(2);
        out.write(new byte[] {1, 1, 1, 1});
        out.writeByte(1);
        out.writeInt(0xFFFF00);
        out.writeInt(0x000080);
        out.writeByte(0);
        out.writeByte(0);
        // TextLabel's own fields follow; the checks below rely on 30 being the width of the column
        // holding the label "L", with the text in the column after it.
        out.writeUTF("alpha beta gamma");
        out.writeByte(8);
        out.writeShort(30);
        out.writeByte(1);
        out.writeUTF("L");
        TextLabel label = new TextLabel(new Object[0]);
        label.read(AppController.newStream(bytes.toByteArray(), 0, bytes.size()));

        // The expected heights assume the label read from data draws with the small plain system
        // font.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int words = Math.max(font.stringWidth("alpha"), Math.max(font.stringWidth("beta"), font.stringWidth("gamma")));
        label.posX = 5;
        label.posY = 5;
        // Inset 2 and border 1 on each side, the label column of 30, the widest word and one pixel
        // more; with a 35-px widest word that is 72, room for one word per line only.
        label.setSize(0, 100, 2 + 1 + 30 + words + 1 + 1 + 2);
        label.layout();
        // Three lines plus inset 2 and border 1 above and below: with a 16-px font that is 3 * 16
        // + 6 = 54.
        assertEquals(3 * font.getHeight() + 6, label.cachedHeight);

        Image image = blank();
        label.paint(image.getGraphics());
        // The first text row is posY 5 plus inset 2 plus border 1, row 8; since posX is also 5, 8
        // doubles as the left edge of the label column.
        int top = 5 + 2 + 1;
        int bottomBorder = 5 + label.cachedHeight;
        String text = rowsWith(image, 0xFFFF00, top + 30, 5 + label.width - 3);
        assertTrue(inLines(text, top, 3, font.getHeight(), bottomBorder));
        String labelColumn = rowsWith(image, 0xFFFF00, top, top + 30);
        assertTrue(inLines(labelColumn, top, 1, font.getHeight(), bottomBorder));
        // Column 4 is posX - 1, where paintBorder's rectangle runs; every row from its top edge at
        // 4 through its bottom edge must be yellow, the foreground.
        assertTrue(rowsWith(image, 0xFFFF00, 4, 5).substring(4, bottomBorder + 1).indexOf('.') < 0);
        assertTrue(rowsWith(image, 0x000080, 5 + label.width - 2, 5 + label.width - 1).substring(5, bottomBorder).indexOf('.') < 0);
    }

    @Test
    public void setTextWrapsThroughTheEngine() throws Exception {
        Font font = Font.getDefaultFont();
        TextLabel label = new TextLabel("");
        label.wrapWidth = font.stringWidth("alpha beta");
        // wrapWidth equals the width of "alpha beta", and the rule of GameScreen.wrapText breaks
        // only when a line would pass it, so "alpha beta" stays whole and the space before "gamma"
        // becomes a newline.
        label.setText("alpha beta gamma");
        label.setSize(-1, 240, 0);
        label.layout();
        assertEquals(2 * font.getHeight(), label.cachedHeight);

        label.setText("alpha");
        // A layout after a shorter text must drop the old second line.
        label.layout();
        assertEquals(font.getHeight(), label.cachedHeight);
        label.paint(blank().getGraphics());
    }

    @Test
    public void screenStackShowsPushesAndPopsWithAlertsOverTheEntryUnder() throws Exception {
        Display display = Display.getDisplay(AppController.midlet);
        Form first = new Form("first");
        Form second = new Form("second");
        Alert alert = new Alert("alert");
        AppController.clearScreens();
        AppController.showScreen(display, first);
        waitForCurrent(display, first);
        AppController.popScreen();
        AppController.showScreen(display, second);
        AppController.showScreen(display, alert);
        Thread.sleep(100);
        // After the pop, the test expects the next two showScreen calls to leave first on the
        // display; the sleep gives a late switch time to show up.
        assertSame(first, display.getCurrent());
        AppController.popScreen();
        waitForCurrent(display, alert);
        AppController.clearScreens();
        AppController.showScreen(display, first);
        waitForCurrent(display, first);
    }

    @Test
    public void showErrorOpenUrlAndFullScreenUseThePlatform() throws Exception {
        Display display = Display.getDisplay(AppController.midlet);
        // The alert is expected to carry the message and the ERROR type and to have no timeout, so
        // it stays until dismissed.
        AppController.showError("Broken", new Exception());
        Emulator.waitFor("the alert", () -> display.getCurrent() instanceof Alert);
        Alert alert = (Alert) display.getCurrent();
        assertEquals("Broken", alert.getString());
        assertSame(AlertType.ERROR, alert.getType());
        assertEquals(Alert.FOREVER, alert.getTimeout());

        assertTrue(AppController.openUrl("http://localhost/"));
        MIDlet midlet = AppController.midlet;
        // With no MIDlet, openUrl returns false; the finally puts the MIDlet back for the tests
        // that follow.
        AppController.midlet = null;
        try {
            assertFalse(AppController.openUrl("http://localhost/"));
        } finally {
            AppController.midlet = midlet;
        }

        Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        assertTrue(AppController.enableFullScreen(canvas));
        // A certain microedition.platform value makes enableFullScreen return false; clearing it
        // afterwards keeps it from the other tests.
        System.setProperty("microedition.platform", "Nokia6600/4.09.1");
        try {
            assertFalse(AppController.enableFullScreen(canvas));
        } finally {
            System.clearProperty("microedition.platform");
        }
    }

    @Test
    public void streamsReadAndSkipThroughBytes() throws Exception {
        byte[] data = new byte[60];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Each byte equals its index, so the slice from offset 5 with length 50 holds 5 to 54;
        // skipping 40 reaches 45, and the ten bytes left end at 54.
        DataInputStream in = AppController.newStream(data, 5, 50);
        AppController.skipFully(in, 40);
        byte[] rest = new byte[10];
        in.readFully(rest);
        assertArrayEquals(new byte[] {45, 46, 47, 48, 49, 50, 51, 52, 53, 54}, rest);
        try {
            // Skipping past the end of a 10-byte stream must throw EOFException rather than stop
            // short; fail runs only if it does not.
            AppController.skipFully(AppController.newStream(data, 0, 10), 11);
            fail();
        } catch (EOFException expected) {
        }
    }
}
