/*
 * Lays out and draws a string, broken at newlines and optionally wrapped at spaces, inside a
 * widget box whose padding column can hold a short text label. read fills the text, font style,
 * padding and label from a stream, and setSize picks the width and clears the cached height.
 * layout calls computeHeight, which records break positions in lineBreaks and lineCount, then
 * places the draw origin by alignment. paint draws one substring per line from those breaks, so
 * layout must run after any text or size change and before paint.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Widget {

	private Font font;
	private String text;
	private boolean wordWrap;
	private int padding, maxLineWidth, lineCount, labelX, labelY;

	private int labelMode;
	private Object label;
	private int[] lineBreaks;

	public TextLabel(String text) {
		super(new String[0]);
		
		// A negative minimum lets Math.max in computeHeight always use the measured text height.
		minHeight = -100;
		
		inset = 0;
		
		borders[0] = 0;
		borders[1] = 0;
		borders[2] = 0;
		borders[3] = 0;
		
		defaultBackground = 0;
		foreground = 0xFFFFFF;
		background = defaultBackground;
		
		borderWidth = 0;
		
		focusedBackground = defaultBackground;
		focusedForeground = foreground;
		
		currentBackground = background;
		currentBorderWidth = borderWidth;
		
		// Value 1 means centred on both axes, per the switches in layout.
		verticalAlign = 1;
		horizontalAlign = 1;
		
		name = "";
		
		this.text = text;

		this.font = Font.getDefaultFont();
		this.padding = 0;
		labelMode = 0;
	}

	public TextLabel(Object[] source) {
		super(source);
	}

	/**
	 * The stream must hold, in order: base widget data, UTF text, one style byte, a short padding,
	 * a mode byte, and a UTF label only when the mode is 1.
	 */
	public void read(DataInputStream in) throws IOException {
		super.read(in);

		setText(in.readUTF());

		byte style = in.readByte();
		applyStyle(style);

		padding = in.readShort();

		labelMode = in.readByte();
		if (labelMode == 1) {
			label = in.readUTF();
		}
	}

	public void setSize(int minHeight, int hint, int fixedWidth) {
		this.minHeight = selectValue(this.minHeight, minHeight);
		padding = selectValue(padding, hint);

		// Auto sizing, limited to the hint
		if (fixedWidth < 1) {
			// For example, with zero inset, borders and padding, a text 150 pixels wide and a hint
			// of 120 give a width of 120.
			width = inset + borders[1] + padding + font.stringWidth(text) + borders[3] + inset;
			if (width > hint) {
				width = hint;
			}
		} else
			width = fixedWidth;

		cachedHeight = 0;
	}

	public void layout() {
		// setSize zeroed cachedHeight, so this recomputes the lines before the positions below use
		// lineCount.
		cachedHeight = computeHeight();

		// The label is centred in the padding column to the left of the text.
		labelX = posX + inset + padding / 2;

		switch (horizontalAlign) {
		case 0:
			drawX = posX + inset + padding + borders[1];
			anchor = Graphics.LEFT | Graphics.TOP;
			break;

		case 1:
			// Centre of the text area: posX 10, padding 20, no inset or borders and width 100 give
			// drawX = 10 + 20 + 80 / 2 = 70, drawn with HCENTER.
			drawX = posX + inset + padding + borders[1] + (width - inset * 2 - padding - borders[1] - borders[3]) / 2;
			anchor = Graphics.HCENTER | Graphics.TOP;
			break;

		case 2:
			drawX = posX + width - inset - borders[3];
			anchor = Graphics.RIGHT | Graphics.TOP;
			break;
		}

		final int textHeight = font.getHeight() * lineCount;

		switch (verticalAlign) {
		case 0:
			drawY = posY + inset + borders[0];
			break;

		case 1:
			// For example, cachedHeight 40 and two 10-pixel lines at posY 0 with no inset or
			// borders give drawY 10.
			drawY = posY + inset + borders[0] + (cachedHeight - inset * 2 - borders[0] - borders[2] - textHeight) / 2;
			break;

		case 2:
			drawY = posY + cachedHeight - inset - borders[2] - textHeight;
			break;
		}

		labelY = drawY;
	}
	
	public int computeHeight() {		
		// Only a positive cache short-circuits; this method never stores its result, layout does.
		if (cachedHeight > 0) {
			return cachedHeight;
		}

		maxLineWidth = width - inset * 2 - 
				padding - // Label
				borders[1] - borders[3]; // Borders

		// A lastWordBreak of 0 means there is no candidate space, so a space at index 0 is never a
		// break point; a lastLineBreak of -1 makes the first line start at index 0.
		int lastLineBreak = -1, lastWordBreak = 0, lineWidth = 0;
		int len = text.length();
		int lineCount = 1;
		int[] lineBreaks = new int[5];
		int lineBreakIndex = 0;

		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);

			switch (c) {
			case '\n':
				// Without wrapping nothing is measured and the newline only ends the line; with
				// wrapping, an overlong line before it is also split at its last fitting space.
				lineWidth = wordWrap ? 
						font.substringWidth(text, lastLineBreak + 1, i - lastLineBreak - 1) : 0;
				
				if (lineWidth > maxLineWidth && lastWordBreak != 0) {
					++lineCount;
					lineBreaks = appendLineBreak(lastWordBreak, lineBreakIndex, lineBreaks);
					++lineBreakIndex;
				}

				lastWordBreak = 0;
				lastLineBreak = i;
				++lineCount;				
				lineBreaks = appendLineBreak(lastLineBreak, lineBreakIndex, lineBreaks);
				++lineBreakIndex;
				break;

			case ' ':
				if (!wordWrap) {
					break;
				}

				lineWidth = font.substringWidth(text, lastLineBreak + 1, i - lastLineBreak - 1);
				// Worked case at 10 pixels per character, maxLineWidth 50, text abc de fg: the
				// space at 3 measures 30 and becomes the candidate; the space at 6 measures 60, so
				// the line breaks at 3 and 6 becomes the new candidate.
				if (lineWidth < maxLineWidth) {
					lastWordBreak = i;

				} else {
					if (lineWidth == maxLineWidth || lastWordBreak == 0) {
						// Simple break case
						lastLineBreak = i;
						lastWordBreak = 0;
					} else {
						// Need to break at last word
						lastLineBreak = lastWordBreak;
						lastWordBreak = i;
					}

					++lineCount;
					lineBreaks = appendLineBreak(lastLineBreak, lineBreakIndex, lineBreaks);
					++lineBreakIndex;
				}
				break;
			}
		}

		// Finish off the last line, if needed
		if (lastWordBreak > lastLineBreak &&
			font.substringWidth(text, lastLineBreak + 1, len - lastLineBreak - 1) > maxLineWidth) {
			// In the abc de fg case the tail after index 3 measures exactly 50, so no break is
			// added here and lineCount stays 2.
			++lineCount;
			lineBreaks = appendLineBreak(lastWordBreak, lineBreakIndex, lineBreaks);
		}

		this.lineCount = lineCount;
		// Each entry is the index of the space or newline that ends a line; paint starts the next
		// line one character after it.
		this.lineBreaks = lineBreaks;

		final int height = font.getHeight() * lineCount;

		return Math.max(
			height + (
				inset * 2 +
				borders[0] + borders[2]
			), minHeight);
	}

	public void paint(Graphics g) {
		paintBorder(g);
		paintBackground(g);

		g.setColor(focused ? focusedForeground : foreground);
		g.setFont(font);

		// The label is drawn only when positive padding leaves a column for it.
		if (padding > 0) {
			paintLabel(g);
		}

		if (lineCount == 1) {
			// Fast path
			g.drawString(text, drawX, drawY, anchor);
		} else {
			int index;
			int lastLineBreak = -1;
			final int elementHeight = font.getHeight();

			for (int i = 0; i < lineCount - 1; ++i) {
				index = lineBreaks[i];
				g.drawSubstring(text, lastLineBreak + 1, index - lastLineBreak - 1, drawX, drawY + i * elementHeight, anchor);
				lastLineBreak = index;
			}
			
			// Don't render empty lines
			if (lastLineBreak + 1 == text.length()) {
				return;
			}

			// Last line
			g.drawSubstring(text, lastLineBreak + 1, text.length() - lastLineBreak - 1, drawX, drawY + (lineCount - 1) * elementHeight, anchor);
		}
	}

	private int[] appendLineBreak(int lineBreak, int index, int[] lineBreaks) {
		// A full array grows by 5, e.g. a sixth break at index 5 goes into a new array of length
		// 10, so callers must keep the returned array.
		if (index == lineBreaks.length) {
			int[] newLineBreaks = new int[lineBreaks.length + 5];
			System.arraycopy(lineBreaks, 0, newLineBreaks, 0, lineBreaks.length);
			newLineBreaks[index] = lineBreak;
			return newLineBreaks;
		} else {
			lineBreaks[index] = lineBreak;
			return lineBreaks;
		}
	}

	private void paintLabel(Graphics g) {
		switch (labelMode) {
		case 0: // None
			return;

		case 1: // Text
			// labelY equals drawY, so the top of the label lines up with the first text line.
			g.drawString(label.toString(), labelX, labelY, Graphics.TOP | Graphics.HCENTER);
			break;
		}
	}

	private void applyStyle(byte style) {
		// Word wrap flag
		if ((style & 8) == 8) {
			wordWrap = true;
		} else {
			wordWrap = false;
		}

		// Font type
		int face = style & 192;
		// Bits 6-7 pick the face and bits 4-5 the size; codes 192 and 48 fall back to the system
		// face and small size. For example, style 156 (128 + 16 + 8 + 4) gives proportional,
		// medium, wrapped and bold.
		int size = style & 48;

		if (face == 128) {
			face = Font.FACE_PROPORTIONAL;
		} else if (face == 64) {
			face = Font.FACE_MONOSPACE;
		} else {
			face = Font.FACE_SYSTEM;
		}

		if (size == 16) {
			size = Font.SIZE_MEDIUM;
		} else if (size == 32) {
			size = Font.SIZE_LARGE;
		} else {
			size = Font.SIZE_SMALL;
		}

		int fontStyle = 0;

		// Boldness
		if ((style & 4) == 4) {
			fontStyle |= Font.STYLE_BOLD;
		}

		// Italics
		if ((style & 2) == 2) {
			fontStyle |= Font.STYLE_ITALIC;
		}

		// Underline
		if ((style & 1) == 1) {
			fontStyle |= Font.STYLE_UNDERLINED;
		}
		
		font = Font.getFont(face, fontStyle, size);
	}
	
	public TextLabel setText(String text) {
		// The stored text is what the engine screen's wrapText returns for the argument and
		// wrapWidth.
		this.text = ((GameScreen)AppController.engine).wrapText(text, wrapWidth, null);
		// The next layout rebuilds lineCount and lineBreaks for the new text.
		cachedHeight = 0;
		return this;
	}
}
