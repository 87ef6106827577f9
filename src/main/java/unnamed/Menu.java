/*
 * Word-wraps a vector of coded text entries into display lines, tracks which selectable entry is
 * highlighted and which window of lines is visible, and draws them as a box with optional
 * checkboxes, an icon and blinking scroll arrows. items must be filled, for example by setText,
 * before layout runs. layout builds lines, picks the first selectable line and sizes the visible
 * window. paint and handleKey then read and update selectedIndex and scrollOffset. Lines split
 * from one entry share its code, so selection moves and highlights by code rather than by line,
 * and lines with code -1 are plain text that cannot be selected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
    /**
     * Source entries before wrapping, read by layout as Message objects; layout throws if this is
     * still null.
     */
    public Vector items;
    /**
     * Shared by all menus: loaded on demand by paint for style 0 and dropped when any other style
     * is painted.
     */
    private static Image iconImage = null;
	public static final Font defaultFont = Font.getDefaultFont();
	public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font font = defaultFont;
    /**
     * Wrapped output of layout, where several consecutive lines may carry the same code.
     */
    public Message[] lines = new Message[0];
	/**
	 * Index into lines, or -1 when no line has a code above -1.
	 */
	public short selectedIndex = -1;
	private int left;
	private int width;
	public int top;
	public int bottom;
	private long lastBlinkTime = 0;
	private boolean blinkOn = false;
	/**
	 * Index of the first visible line, kept by scroll between 0 and lines.length - visibleCount.
	 */
	public short scrollOffset = 0;
	private byte visibleCount = 0;
	/**
	 * Set to 5 when the lines overflow the box, reserving a strip below the text for the scroll
	 * arrows, otherwise 0.
	 */
	private byte arrowHeight = 0;
	public byte verticalAlign = 0;
	public byte horizontalAlign = 0;
	public byte style = 0;

    /**
     * The text becomes one unselectable entry with code -1, and null text leaves items empty, so
     * layout then produces no lines.
     */
    public void setText(String text) {
        items = new Vector();
        if (text != null) {
            items.addElement(new Message(-1, text));
        }
    }

	/**
	 * Returns the trimmed text up to its first space, or the whole untrimmed line when the trimmed
	 * text has no space, so " go home" gives "go".
	 */
	private static final String firstWord(String line) {
		String ret = line;
		if (line.trim().indexOf(" ") >= 0)
			ret = line.trim().substring(0, line.trim().indexOf(" "));
		return ret;
	}

	public final void layout(int left, int top, int bottom, int width, byte verticalAlign, byte style) {
		// align == 1: bottom, 2: top, 4: middle
        // style == 0: plain with icon, 8: checkboxes, 16 and 48: box, other: rounded box
		this.left = left;
		this.top = top;		
		if (this.top < 0) this.top = 0;
		this.bottom = bottom;
		this.width = width;
		this.verticalAlign = verticalAlign;
		this.style = style;
		
		// Get font to use
		switch (this.style) {
			case 8:
				this.left += 10;
			case 0:
			case 48:
				font = smallFont;
				break;
			default:
				font = defaultFont;
				break;
		}
		horizontalAlign = (byte)(style == 16 ? 64 : 0);
		// Only the parameter shrinks, so wrapping leaves a 4-pixel margin while the field keeps
		// the full box width that paint uses.
		width -= 4;
		Vector tmpLines = new Vector();
		for (int l = 0; l < items.size(); l++) {
            String txt = ((Message)items.elementAt(l)).text;
			String word = firstWord(txt);
			String line = word;
			String lastTxt = "";
			// Word-wrap the text into lines that fit the available width
			while (txt.trim().length() > 0) {
				// Greedily adds words while the trimmed line is narrower than the width, removing
				// each accepted word from txt; lastTxt keeps the last line that fitted.
				for (; font.stringWidth(line.trim()) < width && txt.trim().length() > 0; line = line + " " + word) {
					lastTxt = line;
					if (!line.equals("")) {
						txt = txt.substring(txt.indexOf(word) + word.length(), txt.length());
					}
					word = firstWord(txt);
				}
				String lineText = lastTxt;
				// When not even one word fitted, that word is removed and emitted alone, so
				// wrapping always advances; a 60-pixel word in a 40-pixel width becomes one
				// overflowing line.
				if (lastTxt.equals("")) {
					txt = txt.substring(txt.indexOf(word) + word.length(), txt.length());
					lineText = line;
				}
				Message item = (Message)items.elementAt(l);
				// Each wrapped line copies the entry's code and highlighted flag, which ties the
				// pieces together for selection and checkbox drawing.
				tmpLines.addElement(new Message(item.code, lineText.trim(), item.highlighted));
				lastTxt = "";
				line = "";
			}
		}
		lines = new Message[tmpLines.size()];
		tmpLines.copyInto(lines);
            
		selectedIndex = -1;
		for (byte x = 0; x < lines.length && selectedIndex == -1; x++) {
			if (lines[x].code > -1) {
				selectedIndex = (short)x;
			}
		}
		scrollOffset = 0;
		arrowHeight = 0;
		// With top 0, bottom 100 and font height 12 this gives 8 rows; 10 lines then set
		// arrowHeight to 5 and rows to (100 - 5) / 12 = 7. When everything fits, visibleCount
		// equals lines.length, so paint never indexes past the array.
		visibleCount = (byte)((this.bottom - this.top) / font.getHeight());
		if (lines.length > visibleCount) {
			arrowHeight = 5;
			visibleCount = (byte)((this.bottom - (this.top + arrowHeight)) / font.getHeight());
		} else {
			visibleCount = (byte)lines.length;
		}
	}

	/**
	 * Page mode moves scrollOffset and clamps it. Selection mode jumps to the next line with a
	 * different code and falls back to paging when that line is out of view. ignoreSelection stops
	 * paging from reselecting.
	 */
	private final void scroll(int scroll, boolean scrollSelection, boolean ignoreSelection) {
		if (!scrollSelection) {
			// Scroll the page rather than the selection
            boolean up = (this.scrollOffset == 0 && scroll < 0);
            // up and down record whether the page already sat at its top or bottom edge before
            // this move.
            boolean down = (this.scrollOffset == lines.length - visibleCount && scroll > 0);
			scrollOffset += scroll;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			if (scrollOffset > lines.length - visibleCount) {
				scrollOffset = (short)(lines.length - visibleCount);
			}
			if (selectedIndex != -1 && !ignoreSelection) {
                boolean selVisible = (selectedIndex >= scrollOffset && selectedIndex < scrollOffset + visibleCount);
				// When the selection left the view, or the user pushed up at the top, the first
				// selectable visible line is chosen; pushing down at the bottom picks the last one
				// instead.
				if (!selVisible || (up && selVisible)) {
					boolean found = false;
					for (int z = scrollOffset; z < scrollOffset + visibleCount && !found; z++) {
						if (lines[z].code > -1) {
							selectedIndex = (short)z;
							found = true;
						}
					}
				} else {
					if (down && selVisible) {
						boolean found = false;
						for (int z = scrollOffset + visibleCount - 1; z >= scrollOffset && !found; z--) {
							if (lines[z].code > -1) {
								selectedIndex = (short)z;
								found = true;
							}
						}
					}
				}
			}
		} else {
			if (selectedIndex != -1) {
                boolean selVisible = (selectedIndex >= scrollOffset && selectedIndex < scrollOffset + visibleCount);
				boolean ret = !selVisible;
				if (selVisible) {
					if (scroll > 0) {
						boolean found = false;
						// Skipping lines that share the current code passes over all wrapped
						// pieces of one entry in a single press.
						int currentCode = lines[selectedIndex].code;
						for (byte z = (byte)(selectedIndex + 1); z < lines.length && !found; z++) {
							if (lines[z].code > -1 && lines[z].code != currentCode) {
								selectedIndex = (short)z;
								found = true;
								ret = !(selectedIndex >= scrollOffset && selectedIndex < scrollOffset + visibleCount);
							}
						}
					} else {
						boolean found = false;
						int currentCode = lines[selectedIndex].code;
						for (byte z = (byte)(selectedIndex - 1); z >= 0 && !found; z--) {
							if (lines[z].code > -1 && lines[z].code != currentCode) {
								selectedIndex = (short)z;
								found = true;
								ret = !(selectedIndex >= scrollOffset && selectedIndex < scrollOffset + visibleCount);
							}
						}
                        // Moving up with no earlier entry still pages up, revealing text lines
                        // above; moving down with no later entry leaves the view unchanged.
                        if (!found) {
							ret = true;
						}
					}
				}
				// The page scroll runs with ignoreSelection true so the line just chosen is kept.
				if (ret) {
					scroll(scroll, false, true);
				}
			} else {
				scroll(scroll, false, false);
			}
		}
	}

	public void paint(Graphics g) {
		int borderColour = 0x928a7e;
		int bgColour = 0xbc6030;
		int selectedBgColour = 0x824628;
		int shadowColour = 0xfcecc4;
		int textColour = 0xfcecc4;
		int selectedTextColour = 0xffffff;

		// The box is centred on the canvas width, except style 0, which is anchored at left with
		// the icon drawn to its right.
		int x = (HangmanCanvas.instance.getWidth() - width) / 2;
		int y = 0;
		if (style == 0) {
			x = left;
			if (iconImage == null) {
				// A failed icon load is ignored, leaving the icon null so the next style-0 paint
				// tries again.
				try {
					iconImage = Image.createImage("/b.png");
				} catch (Exception e) {
				}
			}
		} else {
			iconImage = null;
		}

		switch (verticalAlign) {
			case 1:
				// The box ends above the arrow strip; styles with bit 16 set (16 and 48) sit 2
				// pixels higher. Unknown alignments keep y at 0.
				y = bottom - arrowHeight - (font.getHeight() * visibleCount) - ((style & 0x10) == 16 ? 2 : 0);
				break;
			case 2:
				y = top;
				break;
			case 4:
				y = ((bottom - arrowHeight) - (font.getHeight() * visibleCount) - top) / 2 + top;
				break;
			default:
				break;
		}

		switch (style) {
			case 0:
				bgColour = 0xffffff;
				borderColour = 0;
				break;
		}
        g.setColor(bgColour);
		switch (style) {
			case 16:
			case 48:
				g.fillRect(x, y, width, font.getHeight() * visibleCount + arrowHeight + 1);
				break;
			default:
				g.fillRoundRect(x, y, width, font.getHeight() * visibleCount + arrowHeight + 2, 7, 7);
				break;
		}
		g.setColor(borderColour);
		switch (style) {
			case 16:
			case 48:
				g.drawRect(x, y, width, font.getHeight() * visibleCount + arrowHeight + 1);
				break;
			default:
				g.drawRoundRect(x, y, width, font.getHeight() * visibleCount + arrowHeight + 2, 7, 7);
				break;
		}
				
		if (style == 0 && iconImage != null) {
			g.drawImage(iconImage, left + width, top + (bottom - top) / 2, Graphics.LEFT | Graphics.VCENTER);
		}

		// Every visible line whose code matches the selected line is filled, so a wrapped entry
		// highlights as one block.
		if (selectedIndex > -1) {
			for (int i = 0; i < visibleCount; i++) {
				if (lines[i + scrollOffset].code != -1 && 
						lines[selectedIndex].code == lines[i + scrollOffset].code) {
					g.setColor(selectedBgColour);
					g.fillRect(x + 1, y + (font.getHeight() * i) + 1, width - 1, font.getHeight());
				}
			}
		}

		g.setFont(font);
		for (int i = 0; i < visibleCount; i++) {
			if (lines[i + scrollOffset].code == -1) {
				g.setColor(255, 255, 255);
				switch (style) {
					case 0:
						g.setColor(0, 0, 0);
						break;
					case 16: case 48:
						g.setColor(255, 255, 255);
						break;
				}
			} else {
                int currentCode = -1;
				if (selectedIndex > -1) {
					currentCode = lines[selectedIndex].code;
				} 
				if (currentCode == lines[i + scrollOffset].code) {
					g.setColor(selectedTextColour);
				} else {
					switch (style) {
						case 16:
						case 48:
							g.setColor(shadowColour);
							break;
						default:
							g.setColor(textColour);
							break;
					}
				}
			}
			// Left-aligned text starts from left, which includes the checkbox shift, while centred
			// text is measured from the box x.
			int stringX = left + 2;
			if (horizontalAlign == 64) {
				stringX = (x + width / 2) - (g.getFont().stringWidth(lines[i + scrollOffset].text)) / 2;
			}
			g.drawString(lines[i + scrollOffset].text, stringX, y + 2 + (font.getHeight() * i), Graphics.TOP | Graphics.LEFT);
			// draw checkbox
			if (style == 8) {
				if (lines[i + scrollOffset].code != -1) {
                    boolean firstItem = true;
					// Only the first line of an entry gets a box, and its highlighted flag draws
					// an X inside it.
					if (i + scrollOffset > 0 && lines[i + scrollOffset].code == lines[(i + scrollOffset) - 1].code) {
						firstItem = false;
					}
					if (firstItem) {
                        int boxY = y + 2 + (font.getHeight() * i);
                        int boxSize = 6;
						g.drawRect(x + 3, boxY, boxSize, boxSize);
						if (lines[i + scrollOffset].highlighted) {
							g.drawLine(x + 3, boxY,
									x + 3 + boxSize, boxY + boxSize);
							g.drawLine(x + 3, boxY + boxSize,
									x + 3 + boxSize, boxY);
						}
					}
				}
			}
		}

		// The blink toggles at most every 300 ms and only during paint, so the arrows flash only
		// while the caller keeps repainting.
		if (System.currentTimeMillis() > (lastBlinkTime + 300)) {
			blinkOn = !blinkOn;
			lastBlinkTime = System.currentTimeMillis();
		}
		if (blinkOn && arrowHeight > 0) {
			int ftop = y + (font.getHeight() * visibleCount);
			g.setColor(0, 128, 0);
			// The left arrow at x + 6 points down when lines remain below; the one at x + 16
			// points up once scrolled. Each is filled green, then outlined in black.
			if (scrollOffset + visibleCount < lines.length) {
				for (int z = 0; z < 3 + 1; z++) {
					g.drawLine((x + 6) - 4 + z, ftop + z,
							(x + 6) + 4 - z, ftop + z);
				}
			}
			if (scrollOffset != 0) {
				for (int z = 0; z < 3 + 1; z++) {
					g.drawLine((x + 16) - 4 + z, ftop + (3 - z),
							(x + 16) + 4 - z,
							ftop + (3 - z));
				}
			}
			g.setColor(0, 0, 0);
			if (scrollOffset + visibleCount < lines.length) {
				g.drawLine((x + 6) - 4, ftop, (x + 6) + 4, ftop);
				g.drawLine((x + 6) - 4, ftop, x + 6, ftop + 3);
				g.drawLine(x + 6, ftop + 3, (x + 6) + 4, ftop);
			}
			if (scrollOffset != 0) {
				g.drawLine((x + 16) - 4, ftop + 3,
						(x + 16) + 4, ftop + 3);
				g.drawLine((x + 16) - 4, ftop + 3, x + 16, ftop);
				g.drawLine(x + 16, ftop, (x + 16) + 4, ftop + 3);
			}
		}
	}

	/**
	 * UP and DOWN move the selection by one entry, LEFT and RIGHT page by visibleCount, and other
	 * values are ignored.
	 */
	public void handleKey(int key) {
        switch (key) {
			case Canvas.UP:
				scroll(-1, true, false);
				break;
			case Canvas.LEFT:
				scroll(-visibleCount, false, false);
				break;
			case Canvas.RIGHT:
				scroll(visibleCount, false, false);
				break;
			case Canvas.DOWN:
				scroll(1, true, false);
				break;
			default:
				break;
		}
	}
}
