/*
 * Loads one level's layout from a ".spc" resource and its animations from a ".ani" resource, then
 * paints the current section and frame by clipping single parts out of shared images. The keyboard
 * of letter keys follows the last sprite of the current frame: cellX and cellY add that sprite's
 * offsets, so the key grid, cursor and faded covers move with it. moveCursor walks the midlet's
 * alphaGroups and letterUsed grids and keeps the cursor off used letters. setSection plays
 * feedback, stores the section and calls updateImages, which frees images the section does not use
 * and loads the ones it needs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {
	/**
	 * Indices into the outer array of messages, one row per phase.
	 */
	public static byte phaseStart = 0;
	public static byte phaseRunning = 1;
	public static byte phaseEnd = 2;
	
	public static final String[][] messages = {
		//Phase start:
		{"You think the water is hot enough? I am a bit cold...", "Bon appetit, guys!", 
		"Oh! I've had enough of this pot already!",
		"Too much pepper... this is going to burn my eyes...",
		"One more mistake and I am going to turn into a noodles soup!", "I am not sure I am that tasty, guys...",
		"Hey man, chill out or I bust you both!",
		"I can be really useful! For example, I can fix your car...",
		"I am not even slightly worried.",
		"I count on you to save me.",
		"The guy on the right looks like my safari guide."
		},
		//Phase running:
		{"Cannibals' delights!", "Will be perfect with parmessan cheese...", "This pot will be enough for the entire village!",
		"Do you have croutons?", "At least dying for a good cause...", "Thus vanishes world glory..."},
		//Phase end:
		{"Well done!", "You are saved!", "Can you reveal the next word as well?",
		"No soup today! Maybe a hamburger instead?!", "You gave enough flavor to the dish...",
		"One more?! Well, let's do it!",
		"Just laughing, man - we only meant to wash you...", "So how was the bath?", "I smell like garlic and onion now..."
		}};
	public byte messageIndex;
	/**
	 * Drawn over every used key in paintKeyboard.
	 */
	private Image fadedImage = Image.createImage("/kbfaded.png");
	
	public byte levelId;
	
	/**
	 * Static, so it is loaded by the first Level and reused by every later one.
	 */
	private static Image background;
	public byte section;
	public byte frame;
	
	/**
	 * Size of one key in pixels; cellX and cellY add one more pixel of gap between neighbouring
	 * keys.
	 */
	public byte cellWidth;
	public byte cellHeight;
	
	/**
	 * Keyboard origin relative to the last sprite of the current frame; row1OriginX and
	 * row2OriginX replace originX for rows 1 and 2.
	 */
	public byte originY;
	public byte originX;
	public byte row1OriginX;
	public byte row2OriginX;
	
	/**
	 * Lowest y that parts of image 2 are drawn down to in paint.
	 */
	public short bottomLimit;
	
	/**
	 * widths[i][j] and heights[i][j] give the size of part j of image i; parts sit side by side,
	 * so a part's x inside its image is the sum of earlier widths.
	 */
	public short[][] widths;
	public short[][] heights;
	
	/**
	 * Static and indexed like widths; a null slot is an image that is not loaded.
	 */
	public static Image[] images;
	
	/**
	 * Indexed as [section][frame][sprite]; the ANI file must supply all 14 sections.
	 */
	public AnimFrame[][][] animations = new AnimFrame[14][][];
	
	public byte cursorRow;
	public byte cursorCol;
	
	public Level(byte levelId) throws IOException {
		this.levelId = levelId;
		
		if (background == null) {
			background = Image.createImage("/bg1.png");
		}
		
		//Read the SPC file:
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + levelId + ".spc"));
		// The reads must follow the SPC layout: two cell sizes, four origin bytes, one bottom
		// limit byte, the image count, then per image a part count and a width/height short pair
		// per part.
		cellWidth = dis.readByte();
		cellHeight = dis.readByte();
		
		originY = dis.readByte();

		originX = dis.readByte();
		row1OriginX = dis.readByte();
		row2OriginX = dis.readByte();

		// Read as a signed byte, so the file can only give -128..127; larger screens override it
		// with 160.
		bottomLimit = dis.readByte();

		if (Hangman.screenWidth >= 236 || Hangman.screenHeight >= 320) {
			bottomLimit = 160;
		}
		
		byte count = dis.readByte();
		widths = new short[count][];
		heights = new short[count][];
		
		images = new Image[count];
		
		// Example: an image with 3 parts takes one count byte, then 3 pairs of shorts, 12 bytes in
		// all.
		for (byte j, i = 0; i < widths.length; i++) {
			count = dis.readByte();
			widths[i] = new short[count];
			heights[i] = new short[count];
			
			for (j = 0; j < widths[i].length; j++) {
				widths[i][j] = dis.readShort();
				heights[i][j] = dis.readShort();
			}
		}
			
		dis.close();
		//Read the ANI file:
		dis = new DataInputStream(getClass().getResourceAsStream("/" + levelId + ".ani"));
		// The ANI layout is, per section, a frame count byte, per frame a sprite count byte, then
		// per sprite two bytes and two shorts; Java evaluates arguments left to right, so the four
		// reads fill imageIndex, partIndex, offsetX and offsetY in that order.
		for (byte j, i = 0; i < animations.length; i++) {
			animations[i] = new AnimFrame[dis.readByte()][];
			
			for (j = 0; j < animations[i].length; j++) {
				animations[i][j] = new AnimFrame[dis.readByte()];
				
				for (byte k = 0; k < animations[i][j].length; k++) {
					animations[i][j][k] = new AnimFrame(dis.readByte(), dis.readByte(), dis.readShort(), dis.readShort());
					
					// Sprites of image 0 are pulled up so their bottom stays on the canvas; e.g.
					// offsetY 300, part height 40 and canvas height 320 give 340 > 320, so offsetY
					// becomes 280.
					if (animations[i][j][k].imageIndex == 0) {
						if (animations[i][j][k].offsetY + heights[animations[i][j][k].imageIndex][animations[i][j][k].partIndex] > HangmanCanvas.instance.getHeight()) {
							animations[i][j][k].offsetY = (short) (HangmanCanvas.instance.getHeight() - heights[animations[i][j][k].imageIndex][animations[i][j][k].partIndex]);
						}
					}
				}
			}
		}
		
		dis.close();
		
		// Set before setSection because updateImages reads frame.
		frame = 0;
		setSection((byte) 0);
	}
	
	public void paint(Graphics g) {
		g.setClip(0, 0, HangmanCanvas.instance.getWidth(), HangmanCanvas.instance.getHeight());
		
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Sprites are drawn in array order, so later ones cover earlier ones.
		for (byte imageIndex, partIndex, i = 0; i < animations[section][frame].length; i++) {
			imageIndex = animations[section][frame][i].imageIndex;
			partIndex = animations[section][frame][i].partIndex;
			
			short offsetX = animations[section][frame][i].offsetX;
			short offsetY = animations[section][frame][i].offsetY;
			// offsetX counts from the right edge; e.g. canvas width 240, offsetX 20 and part width
			// 50 give posX 170.
			int posX = HangmanCanvas.instance.getWidth() - offsetX - widths[imageIndex][partIndex];
			if (imageIndex != 2) {
				g.setClip(posX >= 0 ? posX : 0, offsetY, widths[imageIndex][partIndex], heights[imageIndex][partIndex]);
			} else {
				// Parts of image 2 are cut at bottomLimit; e.g. offsetY 150, height 30 and limit
				// 160 leave a clip height of 10.
				int clipHeight = heights[imageIndex][partIndex];
				if (offsetY + clipHeight > bottomLimit) {
					clipHeight = bottomLimit - offsetY;
				}
				g.setClip(posX >= 0 ? posX : 0, offsetY, widths[imageIndex][partIndex], clipHeight);
			}
			
			// Slot 11 is drawn as the menu over the whole screen instead of as a bitmap.
			if (imageIndex != 11) {
				int sw = 0;
				// sw is the x of the chosen part inside its image, the widths of all earlier parts
				// added up.
				for (byte k = 0; k < partIndex; k++) {
					sw += widths[imageIndex][k];
				}

				// The whole image is anchored at its right edge, moved right by sw, and the clip
				// set above limits what shows.
				g.drawImage(images[imageIndex], HangmanCanvas.instance.getWidth() - (offsetX - sw) - 1, offsetY, Graphics.TOP | Graphics.RIGHT);
			} else {
				g.setClip(0, 0, HangmanCanvas.instance.getWidth(), HangmanCanvas.instance.getHeight());
				HangmanCanvas.instance.menu.paint(g);
			}
		}

		// In modes 3 and 4 the menu is painted again on top of every sprite.
		switch (HangmanCanvas.instance.mode) {
			case 3:
			case 4:
				g.setClip(0, 0, HangmanCanvas.instance.getWidth(), HangmanCanvas.instance.getHeight());
				HangmanCanvas.instance.menu.paint(g);
				break;
		}
	}

	/**
	 * Draws the red cursor frame one pixel outside its key, covers used keys with fadedImage, then
	 * lets the midlet paint the game over it.
	 */
	public void paintKeyboard(Graphics g) {
		int cursorX = this.cellX(this.cursorRow, this.cursorCol);
		int cursorY = this.cellY(this.cursorRow, this.cursorCol);
		g.setClip(0, 0, HangmanCanvas.instance.getWidth(), HangmanCanvas.instance.getHeight());
		g.setColor(16711680);
		g.drawRect(cursorX - 1, cursorY - 1, this.cellWidth + 1, this.cellHeight + 1);

		int imgX, imgY;

		//Cover the already used keys with the faded image:
		for(byte row = 0; row < HangmanCanvas.instance.midlet.letterUsed.length; row++) {
			for(byte col = 0; col < HangmanCanvas.instance.midlet.letterUsed[row].length; col++) {
				if(HangmanCanvas.instance.midlet.letterUsed[row][col]) {
					int x = cellX(row, col);
					int y = cellY(row, col);

					// The clip keeps the faded image inside this one key.
					g.setClip(x, y, this.cellWidth, this.cellHeight);
					int goodChar = -1;

					if(Hangman.screenHeight > 128) {
						// x cancels out, giving offsetX + cellWidth + 3 - (width difference)/2 for
						// every key, so the faded image always lies at one place and only the
						// per-key clip changes; small screens use 5 instead of 3.
						imgX = x + 3 - ((images[0].getWidth() - fadedImage.getWidth()) / 2) - ( x - animations[section][this.frame][animations[section][this.frame].length - 1].offsetX - this.cellWidth);
					} else {
						imgX = x + 5 - ((images[0].getWidth() - fadedImage.getWidth()) / 2) - ( x - animations[section][this.frame][animations[section][this.frame].length - 1].offsetX - this.cellWidth);
					}

					// y cancels the same way: offsetY + cellHeight - (height difference + 1)/2.
					imgY = y - ((images[0].getHeight() - fadedImage.getHeight() + 1) / 2) - (y - this.animations[this.section][this.frame][this.animations[this.section][this.frame].length - 1].offsetY - this.cellHeight);
					g.drawImage(fadedImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		HangmanCanvas.instance.midlet.paintGame(g);
	}

	/**
	 * Example: origin 4, cellWidth 12, col 3 and sprite offsetX 10 give 4 + 36 + 3 + 10 = 53; rows
	 * other than 1 and 2 use originX.
	 */
	private int cellX(byte row, byte col) {
		byte x = this.originX;
		switch(row) {
		case 1:
			x = this.row1OriginX;
			break;
		case 2:
			x = this.row2OriginX;
			break;
		default:
			
		}
		return x + col * this.cellWidth + col + this.animations[this.section][this.frame][this.animations[this.section][this.frame].length - 1].offsetX;
	}
	
	/**
	 * Same pattern as cellX: originY, plus cellHeight + 1 per row, plus the sprite's offsetY.
	 */
	private int cellY(byte row, byte col) {
		return this.originY + row * this.cellHeight + row + this.animations[this.section][this.frame][this.animations[this.section][this.frame].length - 1].offsetY;
	}

	/**
	 * dc and dr are column and row steps; rows wrap around, and the column is clamped or wrapped
	 * to the new row's length before used keys are skipped.
	 */
	public void moveCursor(int dc, int dr) {
		byte oldRow = this.cursorRow;
		this.cursorRow = (byte)(this.cursorRow + dr);
		this.cursorCol = (byte)(this.cursorCol + dc);

		if(this.cursorRow >= HangmanCanvas.instance.midlet.alphaGroups.length) {
			this.cursorRow = 0;
		} else {
			if(this.cursorRow < 0) {
				this.cursorRow = (byte)(HangmanCanvas.instance.midlet.alphaGroups.length - 1);
			}
		}

		// Moving from a longer row to a shorter one clamps the column; e.g. col 9 going into a
		// 9-key row becomes col 8, where wrapping would give col 0.
		if(HangmanCanvas.instance.midlet.alphaGroups[this.cursorRow].length < HangmanCanvas.instance.midlet.alphaGroups[oldRow].length && this.cursorCol >= HangmanCanvas.instance.midlet.alphaGroups[this.cursorRow].length) {
			this.cursorCol = (byte)(HangmanCanvas.instance.midlet.alphaGroups[this.cursorRow].length - 1);
		}

		if(this.cursorCol >= HangmanCanvas.instance.midlet.alphaGroups[this.cursorRow].length) {
			this.cursorCol = 0;
		} else {
			if(this.cursorCol < 0) {
				this.cursorCol = (byte)(HangmanCanvas.instance.midlet.alphaGroups[this.cursorRow].length - 1);
			}
		}

		//Skip keys that were already used:
		if(HangmanCanvas.instance.midlet.letterUsed[this.cursorRow][this.cursorCol]) {
			// A used key makes the method call itself with another step until it lands on a free
			// key.
			boolean found = false;
			boolean resetCursor = false;

			int index;
			// On a sideways move, if the row holds any free key the cursor keeps stepping in the
			// same direction.
			if(dc != 0) {
				for(index = 0; index < HangmanCanvas.instance.midlet.letterUsed[this.cursorRow].length && !found; index++) {
					found = !HangmanCanvas.instance.midlet.letterUsed[this.cursorRow][index];
				}

				if(found) {
					this.moveCursor(dc, 0);
				} else {
					resetCursor = true;
				}
			} else {
				// On an up or down move, free keys to the right are tried first, then to the left,
				// then the same column in other rows; the last step uses the column before it when
				// a row is too short.
				for(index = this.cursorCol; index < HangmanCanvas.instance.midlet.letterUsed[this.cursorRow].length && !found; index++) {
					found = !HangmanCanvas.instance.midlet.letterUsed[this.cursorRow][index];
				}

				if(found) {
					this.moveCursor(1, 0);
				} else {
					for(index = 0; index < this.cursorCol && !found; index++) {
						found = !HangmanCanvas.instance.midlet.letterUsed[this.cursorRow][index];
					}

					if(found) {
						this.moveCursor(-1, 0);
					} else {
						for(index = 0; index < HangmanCanvas.instance.midlet.letterUsed.length && !found; index++) {
							if(this.cursorCol < HangmanCanvas.instance.midlet.letterUsed[index].length) {
								found = !HangmanCanvas.instance.midlet.letterUsed[index][this.cursorCol];
							} else {
								found = !HangmanCanvas.instance.midlet.letterUsed[index][this.cursorCol - 1];
							}
						}

						if(found) {
							this.moveCursor(0, dr);
						} else {
							resetCursor = true;
						}
					}
				}
			}

			// Falls back to the first free key in row-then-column order; both stay -1 when every
			// letter is used.
			if(resetCursor) {
				byte freeRow = -1;
				byte freeCol = -1;

				for(index = 0; index < HangmanCanvas.instance.midlet.letterUsed.length && freeRow == -1; index++) {
					for(int col = 0; col < HangmanCanvas.instance.midlet.letterUsed[index].length && freeRow == -1; col++) {
						if(!HangmanCanvas.instance.midlet.letterUsed[index][col]) {
							freeRow = (byte)index;
							freeCol = (byte)col;
						}
					}
				}

				this.cursorRow = freeRow;
				this.cursorCol = freeCol;
			}

		}
	}
	
	/**
	 * Sections 12 and 13 play tracks 1 and 2; other even sections above 0 also vibrate and play
	 * track 3.
	 */
	public void setSection(byte value) {
		switch (value) {
			//Reveal the remaining hidden letters:
			case 12:
				HangmanCanvas.vibrate(100, 500);
				HangmanCanvas.instance.playSound((byte) 1);
				
				Vector charsV = new Vector();
				
				// Every '_' in maskedWord is replaced by the letter of word at that index, and the
				// filled letters are kept in order for recentGuesses.
				for (byte i = 0; i < HangmanCanvas.instance.midlet.maskedWord.length(); i++) {
					if (HangmanCanvas.instance.midlet.maskedWord.charAt(i) == '_') {
						char letter = HangmanCanvas.instance.midlet.currentWord.charAt(i);
						charsV.addElement(new Character(letter));
						
						HangmanCanvas.instance.midlet.maskedWord.setCharAt(i, letter);
					}
				}
				
				// Sized to the number of letters just revealed; an empty array when nothing was
				// hidden.
				HangmanCanvas.instance.midlet.recentGuesses = new char[charsV.size()];
				
				for (byte i = 0; i < charsV.size(); i++) {
					HangmanCanvas.instance.midlet.recentGuesses[i] = ((Character) charsV.elementAt(i)).charValue();
				}
				
				HangmanCanvas.instance.midlet.shakeFrame = 0;
				break;
			case 13:
				HangmanCanvas.instance.playSound((byte) 2);
				break;
			default:
				if (value % 2 == 0 && value > 0) {
					HangmanCanvas.vibrate(60, 200);
					HangmanCanvas.instance.playSound((byte) 3);
				}
				break;
		}

		// Stored after the sounds and before updateImages, which reads it.
		this.section = value;
		
		this.updateImages();
	}
	
	/**
	 * Any exception ends the method and is discarded, leaving the later slots as they were.
	 */
	public void updateImages() {
		try {
			int minusFrame = 0;
			int addFrame = 0;
			
			// Section 12 is split at frame 6: from frame 6 on, both scans start at frame 6; before
			// that, the loading scan leaves out the last 6 frames.
			if (section == 12) {
				if (frame >= 6) {
					addFrame = 6;
				} else {
					minusFrame = 6;
				}
			}
			
			//Release the images that the section doesn't use:
			for (byte j, i = 0; i < images.length; i++) {
				boolean exists = false;
				for (byte k = (byte) addFrame; k < animations[section].length && !exists; k++) {
					for (j = 0; j < animations[section][k].length && !exists; j++) {
						if (animations[section][k][j].imageIndex == i) {
							exists = true;
						}
					}
				}
				
				if (!exists) {
					images[i] = null;
				}
			}

			//Load the images that the section needs:
			for (byte j, i = 0; i < images.length; i++) {
				boolean exists = false;
				for (byte k = (byte) addFrame; k < animations[section].length - minusFrame && !exists; k++) {
					for (j = 0; j < animations[section][k].length && !exists; j++) {
						if (animations[section][k][j].imageIndex == i) {
							exists = true;
						}
					}
				}
				if (exists) {
					if (images[i] == null) {
						// On level 1, slot 11 is text rather than an image; the slot stays null,
						// so a new start message is picked every time this runs for a section that
						// uses slot 11.
						if (levelId == 1 && i == 11) {
							//Pick a random start message:
							messageIndex = (byte) Hangman.randomInt(messages[phaseStart].length - 1);
							HangmanCanvas.instance.menu.setText(messages[phaseStart][messageIndex]);
							// The layout x works out to 2 for any sprite offset; e.g. width 240
							// and offsetX 100 give textWidth 123 and x = 240 - 100 - 15 - 123 = 2.
							int textWidth = HangmanCanvas.instance.getWidth() - animations[section][frame][7].offsetX - 17;
							HangmanCanvas.instance.menu.layout(HangmanCanvas.instance.getWidth() - animations[section][frame][7].offsetX - 15 - textWidth, 0, HangmanCanvas.instance.getHeight() - 20, textWidth, (byte) 4, (byte) 0);
						} else {
							// The level id and the slot number are joined as decimal text, e.g.
							// level 1 slot 3 gives "/13.png".
							images[i] = Image.createImage("/" + levelId + i + ".png");
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
