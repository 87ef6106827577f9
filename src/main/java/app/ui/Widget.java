package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the widgets: a box at posX, posY with insets, borders, colours and alignment, read from
 * widget data or set by hand.
 */
public class Widget {
    public String name;
    public int posX, posY, width, cachedHeight, minHeight, wrapWidth;
    public int inset;
    public int[] borders = new int[4];
    public int borderWidth, currentBorderWidth;
    public int foreground, background, defaultBackground, currentBackground;
    public int focusedForeground, focusedBackground;
    public int verticalAlign, horizontalAlign;
    public int drawX, drawY, anchor;
    public boolean focused;

    public Widget(Object[] source) {
    }

    /**
     * The data must hold, in this order: name, short minHeight, inset byte, four border bytes,
     * border width byte, two int colours, then the vertical and horizontal alignment bytes.
     */
    public void read(DataInputStream in) throws IOException {
        name = in.readUTF();
        minHeight = in.readShort();
        inset = in.readByte();
        for (int i = 0; i < borders.length; i++) {
            borders[i] = in.readByte();
        }
        borderWidth = in.readByte();
        foreground = in.readInt();
        background = in.readInt();
        verticalAlign = in.readByte();
        horizontalAlign = in.readByte();

        // Focused and current values start as the read ones, so focus changes nothing until they
        // are set.
        defaultBackground = background;
        focusedBackground = defaultBackground;
        focusedForeground = foreground;
        currentBackground = background;
        currentBorderWidth = borderWidth;
    }

    /**
     * A negative value of the widget's own is unset, so the given one is taken instead.
     */
    public int selectValue(int current, int given) {
        return current < 0 ? given : current;
    }

    public void paintBackground(Graphics g) {
        g.setColor(currentBackground);
        g.fillRect(posX, posY, width, cachedHeight);
    }

    /**
     * Each border line is one rectangle further out round the box.
     */
    public void paintBorder(Graphics g) {
        g.setColor(focused ? focusedForeground : foreground);
        for (int i = 1; i <= currentBorderWidth; i++) {
            // drawRect covers w + 1 pixels: with width 10 and i = 1 the line runs from posX - 1 to
            // posX + 10, one pixel outside the filled box.
            g.drawRect(posX - i, posY - i, width - 1 + 2 * i, cachedHeight - 1 + 2 * i);
        }
    }
}
