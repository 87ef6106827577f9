/*
 * Runs a hangman game on a MIDP device: the screen id chooses what paint draws and how handleKey
 * reacts, setScreen rebuilds the shared Menu for each screen, and a mode byte picks the sub-state
 * while a game is on screen. keyPressed only stores a key code; tick hands it to handleKey and
 * advances animations, and handleKey calls setScreen, setMode or startLoading. startLoading shows
 * the loading screen and starts a thread whose run waits until paint reports that screen through
 * the midlet's frameFlag. It then does the slow job (record stores, HTTP downloads, setting up the
 * next round) and names the next screen through pendingScreen, which paint applies after drawing.
 * Settings, enabled categories, highscores and the autosaved game live in record stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class HangmanCanvas extends GameCanvas implements Runnable 
{

	/**
	 * Wrong guesses left in the current round: each miss takes one off, and at the next round
	 * start every remaining one is worth 10 points before it is reset to 6.
	 */
	public byte 						bonus;
	/**
	 * Number of players (2 to 6) in a multiplayer game, or -1 for solo as set on the game-type
	 * screen; only positive values make the code read or write playerStatus.
	 */
	public byte 						playerCount;
	/**
	 * One state per player: 0 still in, 1 out after a results screen, 9 last survivor, 10 (set on
	 * slot 0) no winners; any value above 1 ends the game at the next turn change.
	 */
	public byte[] 						playerStatus;
	/**
	 * Index into playerStatus; a new game sets it to -1 so that the first turn change lands on
	 * player 0.
	 */
	public byte 						currentPlayer;

	/**
	 * Letters that UP and DOWN step through while a highscore name is entered, wrapping at both
	 * ends.
	 */
	private static char[] 				ALPHABET = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
	
	/**
	 * Title, names and file paths from the downloaded category list; categoryNames and
	 * categoryFiles are parallel, and all three are dropped on entering the game or the main menu.
	 */
	private String 						wordsTitle;
	private String[]					categoryNames;
	private String[]					categoryFiles;
	/**
	 * Index picked on screen 23 (into categoryNames) or screen 50 (into the list from
	 * Hangman.loadCategories(true)); loading actions 30 and 31 and screen 51 read it.
	 */
	private short						selectedCategory;

	
	/**
	 * Running total; a new game starts it at -50 so that the first round start (50 + 0 bonus)
	 * brings it to 0.
	 */
	public int 			 				score;
	
	/**
	 * Ticks since the last animation frame; tick resets it to -1 and increments it straight after,
	 * so each frame starts counting from 0.
	 */
	private byte						tickCounter					= 0;
	
	public Level 						stage;
	
	/**
	 * Which screen is shown: 0 game, 3 main menu, 4 and 10 intro images, 6 loading, 9 message, 16
	 * settings, 24 words menu, and the other ids for the dialogs that setScreen builds.
	 */
	public byte 						screenId;
	public Menu 						menu 						= new Menu();


	/**
	 * Screen requested from the loading thread or setScreen callers; paint applies it after
	 * drawing a frame and resets it to -1, meaning nothing pending.
	 */
	public byte 						pendingScreen 				= -1;

	/**
	 * Shared "Ok" entry (code 10) placed at the end of the round-summary menu.
	 */
	private static Message okItem;

	public Hangman 						midlet;
	/**
	 * Job run performs: 25 new game, 26 next round or player, 27 startup load, 29 category list
	 * download, 30 category download, 31 category delete, 32 save enabled flags.
	 */
	public byte 						loadingAction 				= -1;
	/**
	 * Progress bar limit and value on the loading screen; in highscore name entry progressValue is
	 * reused as the cursor position and progressMax as the blink counter.
	 */
	public int 							progressMax;
	public int 							progressValue;
	/**
	 * Screen that FIRE or the right soft key goes to from the message screen 9.
	 */
	public byte 						errorNextScreen;
	/**
	 * Text of the message screen, cut to 120 characters, and in name entry the six-letter name
	 * being edited.
	 */
	public String 						message;

	/**
	 * Ticks spent on an intro screen; tick injects a key after 45, and handleKey only leaves once
	 * it is above 2.
	 */
	public byte 						counter 					= 0;

	/**
	 * Image drawn above the menus; null when loading failed or it would be too tall, and the menus
	 * then start at y 0.
	 */
	public Image 						logo;

	/**
	 * Last constructed canvas, used by the static vibrate and by code that reads settings through
	 * it.
	 */
	public static HangmanCanvas 		instance;
	
	/**
	 * Persisted in store "9S": [0] tip toggle, [1] sound volume 0 to 100 in steps of 10, [2] vibra
	 * (1 on); a non-zero volume and vibra switch each other off.
	 */
	public byte[] 						settings = { 0, 70, 0 };
	
	/**
	 * One flag per category, in the order Hangman.loadCategories(false) returns them; saved to
	 * store "AD" as one byte each (1 on, 0 off).
	 */
	public boolean[]					categoryEnabled;
	
	/**
	 * In-game sub-state: -1 no game in progress, 0 choosing a letter, 1 animation after a guess, 2
	 * after a correct guess, 3 cutscene, 4 final cutscene, 8 name entry, 9 round summary.
	 */
	public byte 						mode 						= -1;
	
	/**
	 * Six highscore slots in falling score order, saved in store "rank" as a UTF name and an int
	 * for each slot.
	 */
	private static String[] 			highscoreNames 				= new String[6];
	private static int[] 				highscores					= new int[6];
	
	// -127 means no key is waiting
	private volatile int				pendingKey 					= -127;

	/**
	 * Switches to full screen, finds the widest letter in Hangman.alphaGroups to work out how many
	 * letters fit on a line, then starts the startup load (action 27); any failure goes to the
	 * message screen. Example: a 176 px screen and 9 px letters give (176-15)/(9+1) = 16 letters
	 * per line.
	 */
	public HangmanCanvas(Hangman midlet) 
	{
		// Passing false keeps key events flowing to keyPressed, which is where input enters.
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		try 
		{
			okItem = new Message(10, "Ok");
			// Set before the width calculation below, which reads the size through instance.
			instance = this;

			// Reset so the maximum search below starts from zero.
			Hangman.letterWidth = 0;
			// checking for maximum letter width
			for (byte i=0; i<Hangman.alphaGroups.length; i++)
				for (byte j=0; j<Hangman.alphaGroups[i].length; j++)
					if (Hangman.gameFont.charWidth(Hangman.alphaGroups[i][j]) > Hangman.letterWidth)
						Hangman.letterWidth = Hangman.gameFont.charWidth(Hangman.alphaGroups[i][j]);

			// calculating word spacing from screen width
			Hangman.maxCharsPerLine = (instance.getWidth()-15)/(Hangman.letterWidth+1);
			
			// loading the data
			startLoading((byte) 27);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			showError(e.toString(), (byte)3);
		}
	}

	/**
	 * Draws the frame for the current screen; an exception turns into the message screen. The
	 * finally block reports the painted screen id to the midlet, which run polls before starting
	 * work, and only after that is a pending screen change applied, so the change never happens in
	 * the middle of a frame.
	 */
	public final void paint(Graphics g) 
	{
		try 
		{
			// The game screen is fully covered by stage.paint, so only the other screens clear to
			// black first.
			if (screenId != 0) 
			{
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			switch (screenId) 
			{
				case 17:
				case 18:
				case 20:
					if (logo != null) g.drawImage(logo, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
					drawSoftKeys(g, null, "Back");
					menu.paint(g);
					break;

				case 3:
				case 9:
				case 16:
				case 21:
				case 22:
				case 23:
				case 24:
				case 50:
				case 51:
				case 52:
					if (logo != null) g.drawImage(logo, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
					if (screenId == 3)
					{
						g.setClip(0, 0, Hangman.screenWidth, Hangman.screenHeight);
						drawSoftKeys(g, "Select", "Exit");
					}
					else if (screenId == 9 || screenId == 16 || screenId == 22)
					{
						drawSoftKeys(g, null, "Back");
					}
					else
					{
						drawSoftKeys(g, "Select", "Back");
					}
					menu.paint(g);
					
					break;
				case 6:
					g.setFont(Menu.defaultFont);
					g.setColor(16777215);
					g.drawString("Loading...", getWidth()/2, getHeight()/2 - g.getFont().getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
					g.setColor(9603710);
					g.drawRect(2, getHeight()/2, getWidth()-4, 8);
					g.setColor(12345392);
					// Fill width is progressValue * (width-6) / progressMax, with progressMax set
					// to 100 by startLoading; on a 176 px screen a value of 40 gives 40*170/100 =
					// 68, drawn as 3 + 68 = 71 px.
					g.fillRect(3, getHeight()/2 + 1, 3 + progressValue * (getWidth()-6) / progressMax, 7);
					// setScreen(6) always builds the "Wait" item, but it is drawn only during the
					// two downloads.
					if (loadingAction == 29 || loadingAction == 30) menu.paint(g);
					break;
				case 10:
				case 4:
					g.setClip(0, 0, getWidth(), getHeight());
					g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
					break;
				case 0:
					// The level is drawn first and the mode-specific overlay is drawn on top of
					// it.
					stage.paint(g);  
					switch (mode) 
					{
						case 0:
						case 2:
							stage.paintKeyboard(g);
							break;
						case 1: 
						case 3:					      
						case 4:
							// In the animation and cutscene modes midlet.paintGame is drawn only
							// while the stage section is 12 or 13 and no player has a status above
							// 1.
							boolean skip = false;
							if (playerCount > 0)
							{
								for (byte i=0; i<playerStatus.length; i++)
									if (playerStatus[i] > 1)
										skip = true;
							}
							if (stage.section != 13 && stage.section != 12 || skip) break;
							midlet.paintGame(g);
							break;
						// Draws the title box and then the name one character at a time, so that
						// the character under the cursor can be left out.
						case 8 : // enter player name for highscore
							g.setClip(0, 0, getWidth(), getHeight());
							g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
							String text = "New high score!";
							drawBox(g, getHeight() / 2 - g.getFont().getHeight() / 4, getWidth() / 2 + g.getFont().stringWidth(text) / 2, g.getFont().stringWidth(text), 2, true);
							g.setColor(0xFFFFFF);
							g.drawString(text, getWidth() / 2, getHeight() / 2 - g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);	

							g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
							int width = g.getFont().stringWidth(message);
							int pos = 0;
							for (byte i=0; i<message.length(); i++)
							{
								boolean paint = true;
								// blinking the selected letter
								if (progressMax < 4 && progressValue == i) paint = false;
								if (paint)
								{
									g.drawChar(message.charAt(i), getWidth()/2 - width/2 + pos, getHeight() / 2, Graphics.TOP | Graphics.LEFT);					
								}
								else if (message.charAt(i) == ' ')
								{
									g.drawChar('_', getWidth()/2 - width/2 + pos, getHeight() / 2, Graphics.TOP | Graphics.LEFT);											
								}
								pos += g.getFont().charWidth(message.charAt(i));
							}
							// Blink counter, wrapping after 8.
							progressMax++;
							if (progressMax > 8) progressMax = 0;
							break;
						case 9: // displays round summary
							g.setClip(0, 0, getWidth(), getHeight());
							menu.paint(g);
							break;
						default:
							break;
					}
					g.setColor(16777215);
					// Small downward triangle in the bottom-right corner, drawn larger on screens
					// wider than 128 px.
					if (Hangman.screenWidth > 128) g.fillTriangle(Hangman.screenWidth - 18, Hangman.screenHeight - 10, Hangman.screenWidth - 6, Hangman.screenHeight - 10, Hangman.screenWidth - 12, Hangman.screenHeight - 4);
					else g.fillTriangle(Hangman.screenWidth - 10, Hangman.screenHeight - 10, Hangman.screenWidth - 2, Hangman.screenHeight - 10, Hangman.screenWidth - 6, Hangman.screenHeight - 4);
					
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showError(e.toString(), (byte)3);
		}
		finally
		{
			// saving current screen
			midlet.frameFlag = screenId;
		}
		// Runs after frameFlag is updated, so a screen chosen by the loading thread is set up on
		// the painting thread.
		if (pendingScreen != -1)
		{
			setScreen(pendingScreen);
			pendingScreen = -1;
		}
	}

	/**
	 * Fills a bar one font height plus 3 px tall at the bottom and draws the left label
	 * left-aligned and the right label right-aligned; a null label is skipped.
	 */
	private Graphics drawSoftKeys(Graphics g, String left, String right) 
	{
		g.setColor(37535);
		g.fillRect(0, Hangman.screenHeight - Menu.defaultFont.getHeight() - 3, Hangman.screenWidth, Menu.defaultFont.getHeight() + 3);
		g.setColor(16777215);
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		if (left != null) g.drawString(left, 5, Hangman.screenHeight - Menu.defaultFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		if (right != null) g.drawString(right, Hangman.screenWidth - 5, Hangman.screenHeight - Menu.defaultFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
		return g;
	}

	/**
	 * Switches screens: clears the menu, frees level images unless entering the game, builds the
	 * menu or loads the image for the target id, then stores the id. The menus for 16 and 24 are
	 * built after screenId is assigned because buildSettingsMenu decides what to list from
	 * screenId.
	 */
	public void setScreen(byte id) 
	{
		menu.items = null;
		// clearing old level images
		if (id != 0 && stage != null)
		{
			// Leaving the game frees level images; entering it reloads them through
			// stage.updateImages.
			for (byte i=0; i<Level.images.length; i++) Level.images[i] = null;
		}
		switch (id) 
		{
			default:
				break;
			case 3:
			// Falls through from 3 into 0: both drop the logo and the downloaded category lists,
			// and the main menu then loads its own logo again.
			case 0:
				logo = null;
				wordsTitle = null;
				categoryNames = null;
				categoryFiles = null;
				// no break
		}
		switch (id) 
		{
			default:
				break;
			case 0:
				stage.updateImages();
				playSound((byte)-1);
				// Calling setMode with the current mode runs its setup again (for mode 0, the
				// check for a solved word) without changing mode.
				setMode(mode);
				// restoring the final stage of a multiplayer game
				if (playerCount > 0 && playerStatus != null)
				{
					for (byte i=0; i<playerStatus.length; i++)
					{
						if (playerStatus[i] == 9) stage.setSection((byte)13);
						else if (playerStatus[i] == 10) stage.setSection((byte)12);
					}
				}
				break;
			case 3:
				int topPadding = 0;

				// loading the titles image
				try 
				{
					logo = null;
					logo = Image.createImage("/titles.png");
					// A logo within 30 px of the screen height is dropped, leaving room for the
					// menu; otherwise the menu starts one pixel below it.
					if (logo.getHeight() >= getHeight() - 30)
					{
						// image was too big, we unload it
						logo = null;
					}
					else
					{
						topPadding = logo.getHeight() + 1;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				menu.setText(null);
				
				// "Continue" is offered only while a game is in progress.
				if (mode != -1) menu.items.addElement(new Message(1, "Continue"));
				menu.items.addElement(new Message(4, "New Game"));
				menu.items.addElement(new Message(24, "Words"));
				menu.items.addElement(new Message(5, "Setup"));
				menu.items.addElement(new Message(8, "Instructions"));
				menu.items.addElement(new Message(9, "Highscores"));
				menu.items.addElement(new Message(6, "About"));
				
				menu.layout(3, topPadding, getHeight()-Hangman.lineSpacing, getWidth()-6, (byte)4, (byte)16);
				break;

			case 21:
				menu.setText(null);
				menu.items.addElement(new Message(-1, "Warning! This will terminate the current game. Continue?"));
				menu.items.addElement(new Message(0, "No"));
				menu.items.addElement(new Message(1, "Yes"));
				topPadding = 0;
				if (logo != null) topPadding = logo.getHeight() + 1;
				menu.layout(3, topPadding, getHeight()-Hangman.lineSpacing, getWidth()-6, (byte)4, (byte)16);
				break;
			case 18:
				menu.setText("Guess the hidden word letter by letter in order to be saved from the hands of the cannibals threatening to eat you!");
				menu.items.addElement(new Message(-1, "In WORDS menu you can activate or deactivate word categories and also download new words to the game."));
				menu.items.addElement(new Message(-1, "Play solo to reach the highscore table, or multiplayer (up to 6 players) to be the last survivor."));
				menu.items.addElement(new Message(-1, "Controls:"));
				menu.items.addElement(new Message(-1, "2, 4, 6, 8 or joystick - move cursor on keyboard."));
				menu.items.addElement(new Message(-1, "5 or pressing joystick - choose letter."));
				// Key labels come from the device so the text matches the real keys for game
				// actions D and C.
				menu.items.addElement(new Message(-1, getKeyName(getKeyCode(GameCanvas.GAME_D)) + " - exit to menu."));
				menu.items.addElement(new Message(-1, getKeyName(getKeyCode(GameCanvas.GAME_C)) + " - always display tip."));
				
				topPadding = 0;
				if (logo != null) topPadding = logo.getHeight() + 1;
				menu.layout(1, topPadding, getHeight()-Hangman.lineSpacing, getWidth()-2, (byte)4, (byte)48);
				break;
			case 17:
				menu.setText(null);
				menu.items.addElement(new Message(-2, "Developed by"));
				menu.items.addElement(new Message(-1, "Bluefern Studio (2005)"));
				// Shows the version from the application descriptor property.
				menu.items.addElement(new Message(-2, "V " + midlet.getAppProperty("MIDlet-Version")));
				topPadding = 0;
				if (logo != null) topPadding = logo.getHeight() + 1;
				menu.layout(1, topPadding, getHeight()-Hangman.lineSpacing, getWidth()-2, (byte)4, (byte)48);
				menu.style = 64;
				break;
			case 9:
				menu.setText(message);
				topPadding = 0;
				if (logo != null) topPadding = logo.getHeight() + 1;
				menu.layout(3, topPadding, getHeight(), getWidth()-6, (byte)4, (byte)16);
				break;
			case 20:
				menu.setText(null);
				menu.items.addElement(new Message(-2, "Highscores"));
				// A missing name becomes blank and every name is padded to 6 characters, so the
				// scores line up in the monospaced font.
				for (int i=0; i<highscoreNames.length; i++)
				{
					String name = highscoreNames[i];
					if (name == null) name = "";
					while (name.length() < 6) name += ' ';
					menu.items.addElement(new Message(-1, name + ' ' + highscores[i]));
				}
				topPadding = 0;
				if (logo != null) topPadding = logo.getHeight() + 1;
				menu.layout(12, topPadding, getHeight()-Hangman.lineSpacing, getWidth()-24, (byte)4, (byte)48);
				menu.style = 64;
				break;
			case 22:
			{
				menu.setText(null);
				menu.items.addElement(new Message(-1, "Active Categories"));
				String[] names = Hangman.loadCategories(false);
				for (int i=0; i<names.length; i++)
				{
					// Item codes are index+1 so that the header's -1 can be skipped; saving maps
					// code-1 back to categoryEnabled.
					Message item = new Message(i + 1, names[i], categoryEnabled[i]);
					menu.items.addElement(item);
				}
				menu.layout(1, 0, getHeight()-Hangman.lineSpacing, getWidth()-2, (byte)4, (byte)8);
				break;
			}
			case 23:
			{
				menu.setText(null);
				menu.items.addElement(new Message(-1, wordsTitle));
				String[] names = Hangman.loadCategories(false);
				boolean found = false;
				// Offers only listed categories whose name matches no installed one; each item's
				// code is its index into categoryNames.
				for (int i=0; i<categoryNames.length; i++)
				{
					// offering only categories not installed yet
					boolean installed = false;
					for (short s=0; s<names.length && !installed; s++)
					{
						if (categoryNames[i].equals(names[s])) installed = true;
					}
					if (!installed)
					{
						menu.items.addElement(new Message(i, categoryNames[i]));
						found = true;
					}
				}
				if (found)
				{
					topPadding = 0;
					if (logo != null) topPadding = logo.getHeight() + 1;
					menu.layout(3, topPadding, getHeight()-Hangman.lineSpacing, getWidth()-6, (byte)4, (byte)16);
					break;
				}
				// When nothing is left to offer, showError has already switched to screen 9, and
				// id is set to 9 so that the assignment at the end keeps that screen.
				showError("No more categories to download!", (byte)3);
				id = 9;
				break;
			}
			case 50:
				menu.setText(null);
				menu.items.addElement(new Message(-1, "Delete category:"));
				// Item codes are indices into this list, which screen 51 and loading action 31
				// look up again through selectedCategory.
				String[] categories = Hangman.loadCategories(true);
				for (int i=0; i<categories.length; i++)
				{
					menu.items.addElement(new Message(i, categories[i]));
				}	
				menu.layout(1, 0, getHeight()-Hangman.lineSpacing, getWidth()-2, (byte)4, (byte)48);
				menu.style = 64;
				break;
			case 51:
				menu.setText(null);
				menu.items.addElement(new Message(-1, "Do you really want to delete category " + Hangman.loadCategories(true)[selectedCategory] + "?"));
				menu.items.addElement(new Message(0, "No"));
				menu.items.addElement(new Message(1, "Yes"));
				topPadding = 0;
				if (logo != null) topPadding = logo.getHeight() + 1;
				menu.layout(3, topPadding, getHeight()-Hangman.lineSpacing, getWidth()-6, (byte)4, (byte)16);
				break;
			case 52:
				// The game-type screen starts at 2 players.
				playerCount = 2;
				showPlayerCountMenu();
				break;
			case 4:
				try
				{
					logo = Image.createImage("/title.png");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The intro timer restarts for each intro image.
				counter = 0;
				break;
			case 10:
				try
				{
					logo = Image.createImage("/log.png");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				counter = 0;
				break;
			case 6:
				menu.setText(null);
				Message loadingItem = new Message(10, "Wait");
				menu.items.addElement(loadingItem);
				// topPadding is reused here to hold the item's width, the text width plus 24.
				topPadding = Menu.smallFont.stringWidth(loadingItem.text);
				topPadding += 24;
				menu.layout(topPadding/2 - getWidth()/2, getHeight()/2 + 12, getHeight(), topPadding, (byte)4, (byte)48);
				menu.style = 64;
				break;
		}

		this.screenId = id;
		if (id == 3) playSound((byte)0);
		if (screenId == 16 || screenId == 24) buildSettingsMenu(false);
		System.gc();
	}

	/**
	 * Lists the game type choices with the current player count between angle brackets; LEFT and
	 * RIGHT call it again so the label follows the count.
	 */
	private void showPlayerCountMenu()
	{
		menu.setText(null);
		menu.items.addElement(new Message(-1, "Game type:"));
		menu.items.addElement(new Message(0, "Solo"));
		menu.items.addElement(new Message(1, "Multiplayer: <" + playerCount + "> players"));
		int topPadding = 0;
		if (logo != null) topPadding = logo.getHeight() + 1;
		menu.layout(3, topPadding, getHeight()-Hangman.lineSpacing, getWidth()-6, (byte)4, (byte)16);	
	}
	
	/**
	 * Only records the code; tick passes it to handleKey, so input runs on the same thread as the
	 * animation.
	 */
	public void keyPressed(int code) 
	{
		pendingKey = code;
	}

	/**
	 * Routes a key by screen: the soft keys are matched by raw code against Hangman.leftSoftKey
	 * and Hangman.rightSoftKey, and every other key by its game action. On most menus the left
	 * soft key acts as FIRE and the right soft key goes back.
	 */
	public void handleKey(int key) {
		byte direction;
		byte i;
		boolean dismiss = false;
		// converting int code to game action
		int gameAction = getGameAction(key);
		String name;

		switch (screenId) 
		{
			case 21:
				if (key == Hangman.rightSoftKey)
				{
					setScreen((byte) 3);
					break;
				}
				if (key == Hangman.leftSoftKey) gameAction = Canvas.FIRE;
				
				if (gameAction == Canvas.FIRE) 
				{
					// "No" (code 0) returns to the main menu; "Yes" drops the current game by
					// setting mode to -1 before opening the game-type screen.
					if (menu.lines[menu.selectedIndex].code == 0) setScreen((byte) 3);
					else
					{
						mode = -1;
						setScreen((byte)52);
					}
				} else
					menu.handleKey(gameAction);
				break;
			case 18:				
			case 20:
			case 17:
				if (gameAction == Canvas.FIRE || key == Hangman.rightSoftKey)
				{
					setScreen((byte) 3);
				}
				else
				{
					menu.handleKey(gameAction);
				}
					
				break;
			case 9:
				// Both FIRE and the right soft key leave the message screen for errorNextScreen.
				if (key == Hangman.rightSoftKey) gameAction = Canvas.FIRE;
				if (gameAction == Canvas.FIRE) setScreen(errorNextScreen);
				break;
			case 22:
				if (key == Hangman.rightSoftKey) gameAction = Canvas.FIRE;
				
				if (gameAction == Canvas.FIRE)
				{
					// The right soft key saves and leaves: each item's highlight is copied to
					// categoryEnabled[code-1], and the header (code -1) is skipped; action 32 then
					// writes the flags.
					if (key == Hangman.rightSoftKey)
					{
						// saving selections
						for (int k=0; k<menu.lines.length; k++)
						{
							if (menu.lines[k].code >= 0) categoryEnabled[menu.lines[k].code-1] = menu.lines[k].highlighted;
						}
						startLoading((byte) 32);
					}
					else
					{
						// FIRE flips the selection and applies it to every line that shares the
						// item's code, so an item laid out over several lines toggles as one.
						boolean newValue = !menu.lines[menu.selectedIndex].highlighted;
						for (int k=0; k<menu.lines.length; k++)
							if (menu.lines[k].code == menu.lines[menu.selectedIndex].code) menu.lines[k].highlighted = newValue;
					}
				}
				else
				{
					menu.handleKey(gameAction);
				}
				break;
			case 23:
				if (key == Hangman.rightSoftKey)
				{
					setScreen((byte)24);
					break;
				}
				
				if (key == Hangman.leftSoftKey) gameAction = Canvas.FIRE;
				
				if (gameAction == Canvas.FIRE) 
				{
					// The code is the index into categoryNames and categoryFiles that action 30
					// downloads.
					selectedCategory = menu.lines[menu.selectedIndex].code;
					startLoading((byte)30);
				} else
					menu.handleKey(gameAction);
				break;
			case 50:
				if (key == Hangman.rightSoftKey)
				{
					setScreen((byte)24);
					break;
				}
				
				if (key == Hangman.leftSoftKey) gameAction = Canvas.FIRE;
				
				if (gameAction == Canvas.FIRE) 
				{
					// A negative selected index means nothing selectable is listed, so FIRE just
					// goes back.
					if (menu.selectedIndex >= 0)
					{
						selectedCategory = menu.lines[menu.selectedIndex].code;
						setScreen((byte)51);
					}
					else setScreen((byte)24);
				} else
					menu.handleKey(gameAction);
				break;
			case 51:
				if (key == Hangman.rightSoftKey)
				{
					setScreen((byte)3);
					break;
				}
				if (key == Hangman.leftSoftKey) gameAction = Canvas.FIRE;
				
				if (gameAction == Canvas.FIRE) 
				{
					// "No" (code 0) returns to the main menu; "Yes" runs the delete (action 31).
					if (menu.lines[menu.selectedIndex].code == 0) setScreen((byte)3);
					else startLoading((byte)31);
				} else
					menu.handleKey(gameAction);
				break;
			case 24:
				if (key == Hangman.rightSoftKey)
				{
					setScreen((byte)3);
					break;
				}
				
				if (key == Hangman.leftSoftKey) gameAction = Canvas.FIRE;
				
				if (gameAction == Canvas.FIRE) 
				{
					// Codes match the items built by buildSettingsMenu for screen 24.
					switch (menu.lines[menu.selectedIndex].code)
					{
						case 22:
							setScreen((byte)22);
							break;
						case 21:
							setScreen((byte)50);
							break;
						case 20:
							startLoading((byte)29);
							break;
						default: break;
					}
				} else
					menu.handleKey(gameAction);
				break;
			case 16: // settings
				// The left soft key does nothing here; the right soft key becomes FIRE with
				// command 10, which returns to the main menu.
				if (key == Hangman.leftSoftKey) 
					break;
				short command = menu.lines[menu.selectedIndex].code;
				if (key == Hangman.rightSoftKey)
				{
					gameAction = Canvas.FIRE;
					command = 10;
				}
				switch (gameAction) {
					case Canvas.LEFT:
					case Canvas.RIGHT:
						// Only the sound item (code 2) reacts to LEFT and RIGHT: the volume moves
						// by 10 and is clamped to 0..100, and 100+10 = 110 still fits in a byte,
						// so the clamp sees it. Example: 70 goes to 80 with RIGHT, and a non-zero
						// volume turns vibra off.
						if (menu.lines[menu.selectedIndex].code == 2)
						{
							if (gameAction == Canvas.LEFT) direction = -10; else direction = 10;
							settings[command-1] += direction;
							if (settings[command-1] < 0) settings[command-1] = 0;
							if (settings[command-1] > 100) settings[command-1] = 100;
							if (settings[command-1] > 0) settings[2] = 0; // turning off vibra
							// Stops and restarts the menu sound so the new volume can be heard.
							playSound((byte)-1);
							playSound((byte)0);
							buildSettingsMenu(true);
						}
						break;
					case Canvas.FIRE:
						switch (command) 
						{
							default:
								break;
							case 3:
								// Flips vibra by reading whether the label ends in "On"; switching
								// it on sets volume to 0, and vibrate gives a 300 ms pulse only if
								// vibra is now on.
								settings[command - 1] = (byte) (menu.lines[menu.selectedIndex].text.endsWith("On") ? 0 : 1);
								if (settings[command-1] > 0) 
								{
									settings[1] = 0;
									playSound((byte)0);
								}
								vibrate(50, 300);
	
								// Rebuilds the menu with start true so the label changes and the
								// cursor stays on the same item.
								buildSettingsMenu(true);
								break;
					
							case 10:
								setScreen((byte) 3);
								break;
						}
						break;

					default:
						menu.handleKey(gameAction);
						break;
				}
				break;
			case 3: // main menu
				dismiss = false;
				// The right soft key ends the midlet: the game is stopped first, then quit is
				// called.
				if (key == Hangman.rightSoftKey)
				{
					dismiss = true;
					midlet.stopGame(false);
					midlet.quit();
				}
				else if (key == Hangman.leftSoftKey)
				{
					gameAction = Canvas.FIRE;
				}
				if (!dismiss)
				{
					if (gameAction != Canvas.FIRE) 
					{
						menu.handleKey(gameAction);
					} 
					else 
					{
						switch (menu.lines[menu.selectedIndex].code) {
							default:
								break;
							case 1:
								setScreen((byte)0);
								break;
							case 5:
								// settings
								setScreen((byte)16);
								break;
							case 4:
								// With a game in progress, "New Game" first asks for confirmation
								// on screen 21.
								if (mode != -1)
								{
									// new game
									setScreen((byte)21);
								}
								else
								{
									setScreen((byte)52);
								}
								break;
							case 8:
								// instructions
								setScreen((byte) 18);
								break;
							case 9:
								setScreen((byte)20);
								break;
							case 6:
								// about
								setScreen((byte) 17);
								break;
							case 24:
								// words
								setScreen((byte)24);
								break;
						}
					}
				}
				break;

			case 0:
				// The right soft key leaves the game without changing mode, so the main menu
				// offers "Continue".
				if (key == Hangman.rightSoftKey) 
				{
					setScreen((byte)3);
					break;
				}
				switch (mode) 
				{
					case 8 : // entering player name for highscore
						
						byte dir = 0;
						switch (gameAction) 
						{
							case Canvas.FIRE :
								// Puts the entered name into the highscore table and rewrites
								// record 1 of "rank", which the startup load creates.
								RecordStore store = null;
								DataOutputStream dos = null;
								try
								{
									store = RecordStore.openRecordStore("rank", true);
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									dos = new DataOutputStream(baos);
									i = 0;
									// finding the new rank
									for (byte j=(byte)(highscores.length-1); j>=0; j--)
									{
										if (score > highscores[j]) i = j;
									}
									for (byte j=(byte)(highscores.length-1); j>i; j--) 
									{
										highscoreNames[j] = highscoreNames[j-1];
										highscores[j] = highscores[j-1];
									}
									highscoreNames[i] = message;
									highscores[i] = score;
									// saving the records
									for (byte j=0; j<highscoreNames.length; j++)
									{
										dos.writeUTF(highscoreNames[j]);
										dos.writeInt(highscores[j]);
									}
									store.setRecord(1, baos.toByteArray(), 0, baos.size());
								}
								catch (Exception ex)
								{
									showError(ex.toString(), (byte)3);
								}
								finally
								{
									try
									{
										if (dos != null) dos.close();
										if (store != null)
										{
											store.closeRecordStore();
										}
									}
									catch (Exception ex)
									{
										showError(ex.toString(), (byte)3);
									}
								}
								// Ends the game; a failed save stays on its error screen, and a
								// successful one shows the table.
								setMode((byte)-1);
								// A failed save stays on its error screen.
								if (screenId != 9) setScreen((byte)20);
								return;
							case Canvas.RIGHT:
								// go to next letter
								progressValue++;
								if (progressValue >= message.length()) progressValue = 0;
								return;
							case Canvas.LEFT:
								// go to previous letter
								progressValue--;
								if (progressValue < 0) progressValue = message.length()-1;
								return;
							case Canvas.UP:
								dir = -1;
								break;
							case Canvas.DOWN:
								break;
							default:
								return;
						}
						if (gameAction == Canvas.DOWN)
						{
							dir = 1;
						}
						// Rebuilds the name, swapping the letter under the cursor for its
						// neighbour in ALPHABET. Example: 'A' with UP gives position -1, which
						// wraps to 25, so 'Z'.
						name = "";
						for (i=0; i<message.length(); i++)
						{
							if (i != progressValue) name += message.charAt(i);
							else
							{
								char letter = message.charAt(i);
								int pos = -1;
								for (int j=0; j<ALPHABET.length && pos == -1; j++)
									if (ALPHABET[j] == letter) pos = j;
								pos += dir;
								if (pos >= ALPHABET.length) pos = 0;
								if (pos < 0) pos = ALPHABET.length-1;
								name += ALPHABET[pos];
							}
						}
						message = name;
						break;
					case 3 : // results
						// A solo game goes on to name entry; in multiplayer the current player is
						// out (status 1) and the next turn is loaded.
						if (playerCount < 0)
							setMode((byte)8); // continue with - waiting for highscore name
						else
						{
							playerStatus[currentPlayer] = 1;
							startLoading((byte)26); // next level or player
						}
						break;
					case 9 : // round summary
						startLoading((byte)26); // next level or player
						break;
					case 4 :
						// After the final cutscene, multiplayer moves to the next turn and solo
						// shows the round summary.
						if (playerCount > 0)
							startLoading((byte)26); // next level or player
						else
							setMode((byte)9);
						break;
					case 0 : // cursor is on the keyboard, choose a letter
						// i is reused as the row step and direction as the column step for
						// moveCursor.
						i = 0;
						direction = 0;
						
						switch (gameAction) 
						{
							case Canvas.DOWN:
								i = 1;
								break;
							case Canvas.UP:
								i = -1;
								break;
							case Canvas.RIGHT:
								direction = 1;
								break;
							case Canvas.LEFT:
								direction = -1;
								break;
							case Canvas.FIRE:
								// The letter is marked used whether it hits or misses.
								midlet.letterUsed[stage.cursorRow][stage.cursorCol] = true;
								
								// Holds every character that counts as this guess: the chosen
								// letter plus the variants listed below for it.
								Vector buffer = new Vector();
								char theLetter = Hangman.alphaGroups[stage.cursorRow][stage.cursorCol];
								buffer.addElement(new Character(theLetter));
								// accented variants count as the same letter
								switch (theLetter)
								{
									case 'A':
										buffer.addElement(new Character('\u00c1'));
										buffer.addElement(new Character('\u00c0'));
										buffer.addElement(new Character('\u00c3'));
										buffer.addElement(new Character('?'));
										buffer.addElement(new Character('\u00c2'));
										break;
									case 'C':
										buffer.addElement(new Character('\u00c7'));
										buffer.addElement(new Character('?'));
										break;	
									case 'E':
										buffer.addElement(new Character('\u00c9'));
										buffer.addElement(new Character('?'));
										buffer.addElement(new Character('\u00ca'));
										break;
									case 'I':
										buffer.addElement(new Character('\u00cd'));
										break;
									case 'L':
										buffer.addElement(new Character('?'));
										break;	
									case 'N':
										buffer.addElement(new Character('?'));
										break;	
									case 'O':
										buffer.addElement(new Character('\u00d3'));
										buffer.addElement(new Character('\u00d4'));
										buffer.addElement(new Character('\u00d5'));
										break;
									case 'S':
										buffer.addElement(new Character('?'));
										break;	
									case 'U':
										buffer.addElement(new Character('\u00da'));
										break;
									case 'Z':
										buffer.addElement(new Character('?'));
										buffer.addElement(new Character('?'));
										break;
									case '\u05db':
										buffer.addElement(new Character('\u05da'));
										break;
									case '\u05de':
										buffer.addElement(new Character('\u05dd'));
										break;
									case '\u05e0':
										buffer.addElement(new Character('\u05df'));
										break;
									case '\u05e4':
										buffer.addElement(new Character('\u05e3'));
										break;
									case '\u05e6':
										buffer.addElement(new Character('\u05e5'));
										break;
									default : break;
								}
								
								// Compares each character of the word in upper case with each
								// character in the buffer; every match reveals that position in
								// maskedWord with the word's own character.
								boolean wrong = true;
								for (byte j=0; j<midlet.currentWord.length(); j++)
								{
									for (byte k=0; k<buffer.size(); k++)
									{
										char toFind = ((Character)buffer.elementAt(k)).charValue();
										toFind = Character.toUpperCase(toFind);
										if (Character.toUpperCase(midlet.currentWord.charAt(j)) == toFind)
										{
											midlet.maskedWord.setCharAt(j, midlet.currentWord.charAt(j));
											// found
											wrong = false;
										}
									}	
								}
								// A miss costs one bonus, moves the stage to its next section from
								// frame 0 and starts the animation mode.
								if (wrong) 
								{
									bonus--;
									stage.frame = 0;
									stage.setSection((byte) (stage.section+1));
									setMode((byte)1);
								}
								else
								{
									// found
									midlet.shakeFrame = 0;
									// A hit stores the matched set in recentGuesses and resets
									// shakeFrame before the post-hit mode.
									midlet.recentGuesses = new char[buffer.size()];
									for (byte j=0; j<buffer.size(); j++)
										midlet.recentGuesses[j] = ((Character)buffer.elementAt(j)).charValue();
									setMode((byte)2);
								}
								// After a guess the cursor is asked to move one step to the right.
								direction = 1;
								break;
							case Canvas.GAME_C:
								// turning on and off level tips
								if (instance.settings[0] == 0) instance.settings[0] = 1;
								else instance.settings[0] = 0;
								break;
							case Canvas.GAME_D:
								setScreen((byte) 3);
								break;
							default:
								break;
						}
						
						// Keys that set no step pass zeros here.
						stage.moveCursor(direction, i);
						break;

				}
				break;
				
			case 4:
				// Intro screens ignore keys for the first 3 ticks, so a leftover key press does
				// not skip them.
				if (counter > 2) 
				{
					counter = 0;
					setScreen((byte) 3);
				}
				break;

			case 10:
				if (counter > 2) 
				{
					counter = 0;
					setScreen((byte) 4);
				}
				break;

			case 52:
				if (key == Hangman.rightSoftKey)
				{
					setScreen((byte)3);
					break;
				}
				
				if (key == Hangman.leftSoftKey) gameAction = Canvas.FIRE;
				
				switch (gameAction)
				{
					case Canvas.LEFT:
					case Canvas.RIGHT:
						// LEFT and RIGHT change the count only on the multiplayer item, within
						// 2..6; the menu is rebuilt for the new label and the previous selection
						// is restored.
						short oldSelected = menu.selectedIndex;
						if (gameAction == Canvas.RIGHT)
						{
							if (menu.lines[menu.selectedIndex].code == 1)
								if (playerCount < 6) playerCount++;
						}
						else
						{
							if (menu.lines[menu.selectedIndex].code == 1)
								if (playerCount > 2) playerCount--;
						}
						showPlayerCountMenu();
						menu.selectedIndex = oldSelected;
						break;
					case Canvas.FIRE:
						// Solo is stored as -1; multiplayer keeps the chosen count.
						if (menu.lines[menu.selectedIndex].code == 0) playerCount = -1; // solo game
						startLoading((byte)25);
						break;
					default:
						menu.handleKey(gameAction);
						break;
				}
				break;
		}
	}

	/**
	 * Body of the loading thread started by startLoading: performs loadingAction and sets
	 * progressValue for the bar as it goes. Results reach the UI through pendingScreen or
	 * showError, and an uncaught exception leads to the message screen returning to the main menu.
	 */
	public void run() 
	{
		try 
		{
			// Waits until paint has drawn the loading screen (id 6), so the progress bar is on
			// screen before the work starts.
			while (midlet.frameFlag != 6) 
			{
				Thread.yield();
			}
			switch (loadingAction)
			{
				case 27:
				{
					progressValue = 40;
					// loading settings & highscores
					RecordStore store = null;
					DataInputStream dis = null;
					DataOutputStream dos = null;
					try
					{
						store = RecordStore.openRecordStore("9S", true);
						// On first run the default settings are stored; later runs copy the stored
						// bytes back into settings.
						if (store.getNumRecords() == 0)
						{
							store.addRecord(settings, 0, settings.length);
						}
						else
						{
							byte[] buffer = store.getRecord(1);
							for (byte i=0; i<settings.length; i++)
								settings[i] = buffer[i];
						}
						store.closeRecordStore();
						
						store = RecordStore.openRecordStore("AD", true);
						boolean categoriesChanged = false;
						String[] categories = Hangman.loadCategories(false);
						// Stored flags are used only if their count equals the number of
						// categories; otherwise, or with no record, every category is switched on
						// and saved.
						if  (store.getNumRecords() > 0)
						{
							byte[] buffer = store.getRecord(1);
							if (buffer.length == categories.length)
							{
								categoryEnabled = new boolean[buffer.length];
								for (byte i=0; i<buffer.length; i++)
									categoryEnabled[i] = buffer[i] == 1;
							}
							else
							{
								categoriesChanged = true;
							}
						}
						else
						{
							categoriesChanged = true;
						}
						store.closeRecordStore();
						if (categoriesChanged)
						{
							categoryEnabled = new boolean[categories.length];
							for (int i=0; i<categoryEnabled.length; i++) categoryEnabled[i] = true;
							saveCategories();
						}
						
						store = null;
						store = RecordStore.openRecordStore("rank", true);
						// On first run the table is seeded with six default entries; both paths
						// then read six name and score pairs from record 1.
						if (store.getNumRecords() == 0)
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							dos = new DataOutputStream(baos);
							
							dos.writeUTF("HERO  ");
							dos.writeInt(2000);
							
							dos.writeUTF("GENIUS");
							dos.writeInt(1000);
							
							dos.writeUTF("WISE  ");
							dos.writeInt(500);
							
							dos.writeUTF("LUCKY ");
							dos.writeInt(300);
							
							dos.writeUTF("KIDDO ");
							dos.writeInt(100);
							
							dos.writeUTF("STONY ");
							dos.writeInt(10);
														
							byte[] buffer = baos.toByteArray();
							store.addRecord(buffer, 0, buffer.length);
						}
						
						ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
						dis = new DataInputStream(bais);
						for (byte i=0; i<highscoreNames.length; i++)
						{
							highscoreNames[i] = dis.readUTF();
							highscores[i] = dis.readInt();
						}
					}
					catch (Exception e)
					{
						// Failures here are only logged, and the saved-game step below still runs.
						e.printStackTrace();
					}
					finally
					{
						try
						{
							if (dos != null) dos.close();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						try
						{
							if (dis != null) dis.close();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						
						try
						{
							if (store != null) store.closeRecordStore();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					progressValue = 60;
					
					// loading saved game
					store = null;
					try 
					{
						// Opening with create false throws when no autosave exists; the exception
						// is caught and the game starts fresh. Fields are read in exactly the
						// order saveGame writes them.
						store = RecordStore.openRecordStore("AUTOSAVE", false);
						DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
						
						mode = dis2.readByte();
						
						if (mode != -1)
						{
							score = dis2.readInt();
							tickCounter = dis2.readByte();
							stage = new Level(dis2.readByte());
							stage.section = dis2.readByte();
							stage.messageIndex = dis2.readByte();
							stage.frame = dis2.readByte();
							stage.cursorRow = dis2.readByte();
							stage.cursorCol = dis2.readByte();
							midlet.shakeFrame = dis2.readByte();
							byte count = dis2.readByte();
							// saveGame writes -1 when there were no recent guesses, which restores
							// null.
							if (count > 0)
							{
								midlet.recentGuesses = new char[count];
								for (byte x=0; x<midlet.recentGuesses.length; x++)
								{
									midlet.recentGuesses[x] = dis2.readChar();
								}
							}
							else
							{
								midlet.recentGuesses = null;
							}
							
							for (byte x=0; x<midlet.letterUsed.length; x++)
								for (byte y=0; y<midlet.letterUsed[x].length; y++)
									midlet.letterUsed[x][y] = dis2.readBoolean();
									
							midlet.currentWord = dis2.readUTF();							
							midlet.maskedWord = new StringBuffer(dis2.readUTF());
							
							midlet.underlined = new boolean[midlet.currentWord.length()];
							for (byte o=0; o<midlet.underlined.length; o++) midlet.underlined[o] = dis2.readBoolean();
							
							bonus = dis2.readByte();
							midlet.categoryName = dis2.readUTF();
							
							playerCount = dis2.readByte();
							// Player states are stored only for multiplayer games.
							if (playerCount > 0)
							{
								playerStatus = new byte[playerCount];
								dis2.read(playerStatus);
							}
							currentPlayer = dis2.readByte();
						}
						dis2.close();
						pendingScreen = 10;
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					} 
					finally 
					{
						// The autosave is deleted once read, so a saved game is restored at most
						// once.
						if (store != null) 
						{
							store.closeRecordStore();
							// deleting the store
							try
							{
								RecordStore.deleteRecordStore("AUTOSAVE");
							}
							catch (Exception ex)
							{
								
							}
						}
					}
					progressValue = 100;
					// Either way the loader ends on the first intro screen.
					pendingScreen = 10;
					break;
				}
				case 29:
				{
					// downloading words file
					String addr = midlet.getAppProperty("Hangman-words-URL");
					if (addr != null)
					{
						HttpConnection conn = null;
						DataInputStream dis = null;
						try
						{
	            			progressValue = 10;
	            			conn = (HttpConnection)Connector.open(addr, Connector.READ, true);
					        conn.setRequestProperty("Content-Type", "application/octet-stream");
					        int responseCode = conn.getResponseCode();
					        if (responseCode == HttpConnection.HTTP_OK)
					        {
	           					progressValue = 40;
	           					dis = conn.openDataInputStream();
	           					// Expected stream: a title, the category count as a decimal UTF
	           					// string, then a name and a file path for each category; a
	           					// negative count is rejected.
	           					wordsTitle = dis.readUTF();
	           					int count = Integer.parseInt(dis.readUTF());
	           					if (count < 0) throw new IOException("Invalid category count: " + count);
	           					// growing with the data actually received
	           					Vector names = new Vector();
	           					Vector files = new Vector();
	           					
	           					for (int s=0; s<count; s++)
	           					{
	           						names.addElement(dis.readUTF());
	           						files.addElement(dis.readUTF());
	           					}
	           					categoryNames = new String[names.size()];
	           					categoryFiles = new String[files.size()];
	           					names.copyInto(categoryNames);
	           					files.copyInto(categoryFiles);
	           					// On success the download screen lists the categories not
	           					// installed yet.
	           					pendingScreen = 23;
	           					progressValue = 80;
					        }
					        else
					        {
					        	showError("Network error - code: " + responseCode, (byte)24);
					        }
					    }
	   					catch (Exception e)
   						{
   							e.printStackTrace();
   							showError("Error: " + e.toString(), (byte)24);
   						}
   						finally
   						{
	   						// Close failures are not caught here and fall through to the handler
	   						// at the end of run.
	   						if (dis != null) dis.close();
	   						if (conn != null)
				    		{
				    			conn.close();
				    			conn = null;
				    		}
	   					}
					}
					else
					{
						showError("Missing URL on JAD file!", (byte)24);
					}
					progressValue = 100;
					break;
				}
				case 30:
				{
					// downloading a word category
					String addr = midlet.getAppProperty("Hangman-words-URL");
					InputStream is = null;
					HttpConnection conn = null;

            		RecordStore store2 = null;
            		try
            		{
            			progressValue = 10;
            			String file = categoryFiles[selectedCategory];
            			// A path that does not start with "http" is resolved against the list
            			// address, by prefixing everything up to and including its last '/'.
            			if (!file.startsWith("http")) // rel URL
            			{
            				file = addr.substring(0, addr.lastIndexOf('/') + 1) + file;
            			}
            			
            			conn = (HttpConnection)Connector.open(file, Connector.READ, true);
				        conn.setRequestProperty("Content-Type", "application/octet-stream");
				        int responseCode = conn.getResponseCode();
				        if (responseCode == HttpConnection.HTTP_OK)
				        {
           					progressValue = 40;
           					int length = 0;
           					is = conn.openInputStream();
           					// pobrać dane
           					ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[256];
							// Reads the whole response in 256-byte chunks into memory before
							// anything is stored.
							while ((length = is.read(buffer)) != -1) 
							{
								baos.write(buffer, 0, length);
							}
							
							progressValue = 60;
							
							// naming store
						    String[] names = Hangman.loadCategories(true);
						    
						    progressValue = 70;
							buffer = baos.toByteArray();
		            		// The new words go to store "rl" plus the count of installed
		            		// categories, so with two installed they land in "rl2".
		            		store2 = RecordStore.openRecordStore("rl" + names.length, true);
            				store2.addRecord(buffer, 0, buffer.length);
            				
            				progressValue = 85;
            				// rozszerzyc plik names
            				RecordStore namesStore = null;
            				try
            				{
            					// Store "tn" holds every installed name in one record; it is
            					// rewritten with the new name appended.
            					baos = new ByteArrayOutputStream();
            					DataOutputStream dos = new DataOutputStream(baos);
            					for (int i=0; i<names.length; i++)
								{
									dos.writeUTF(names[i]);
								}
								dos.writeUTF(categoryNames[selectedCategory]);

            					namesStore = RecordStore.openRecordStore("tn", true);
							    buffer = baos.toByteArray();
							    if (namesStore.getNumRecords() == 0)
							    {
							    	namesStore.addRecord(buffer, 0, buffer.length);
							    }
							    else
							    {
							    	namesStore.setRecord(1, buffer, 0, buffer.length);
							    }								
            				}
            				finally
            				{
            					if (namesStore != null) namesStore.closeRecordStore();
            				}
            				
            				// worked - we can enable this category
            				progressValue = 90;
            				// categoryEnabled grows by one, and the new last flag (the new
            				// category) is switched on and saved.
            				boolean[] oldEnabled = categoryEnabled;
            				categoryEnabled = new boolean[categoryEnabled.length + 1];
            				System.arraycopy(oldEnabled, 0, categoryEnabled, 0, oldEnabled.length);
            				categoryEnabled[categoryEnabled.length-1] = true;
            				saveCategories();
           					pendingScreen = 23;
				        }
				        else
				        {
				        	showError("Network error - code: " + responseCode, (byte)24);
				        }
				    }
   					catch (RecordStoreFullException ex)
   					{
   						// A full record store gets its own message; other failures return to the
   						// download list.
   						showError("There is no sufficient memory left for new words. Please delete a category.", (byte)24);
   					}
   					catch (Exception e)
   					{
   						e.printStackTrace();
   						showError("Error: " + e.toString(), (byte)23);
   					}
   					finally
   					{
   						try
   						{
   							if (is != null) is.close();
   						}
   						catch (Exception ex)
   						{
   							
   						}
   						try
   						{
   							if (conn != null)
			    			{
			    				conn.close();
			    				conn = null;
			    			}
   						}
   						catch (Exception ex)
   						{
   							
   						}
   						try
   						{
   							if (store2 != null)
				            {
					           	// zamknięcie sklepu
				            	store2.closeRecordStore();
				            	store2 = null;
				            }
   						}
   						catch (Exception ex)
   						{
   							
   						}
					}
					progressValue = 100;
					break;
				}
				case 31:
				{
					// deleting a category
					String[] categories = Hangman.loadCategories(true);

	            	RecordStore store3 = null;
					DataOutputStream dos3 = null;
					byte[] buffer = new byte[256];
					
	            	progressValue = 15;
	            	try
            		{
            			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            			dos3 = new DataOutputStream(baos2);
            			for (short s=0; s<categories.length; s++)
						{
							if (s != selectedCategory) dos3.writeUTF(categories[s]);
						}

            			store3 = RecordStore.openRecordStore("tn", true);
					    buffer = baos2.toByteArray();
					    if (store3.getNumRecords() == 0)
					    {
					    	store3.addRecord(buffer, 0, buffer.length);
					    }
					    else
					    {
					    	store3.setRecord(1, buffer, 0, buffer.length);
					    }
					}
					finally
					{
						if (store3 != null)
			           	{
				           	// zamknięcie sklepu
			            	store3.closeRecordStore();
			            }
					}
	            	
	            	progressValue = 40;
	            	
	            	// shifting the following word stores down by one
	            	RecordStore.deleteRecordStore("rl" + selectedCategory);
					for (int s=selectedCategory+1; s<categories.length; s++)
					{
		                buffer = null;
		                try
		                {
		                	store3 = RecordStore.openRecordStore("rl" + s, false);
		                    buffer = store3.getRecord(1);
		                }
		                finally
	                	{
	                		if (store3 != null)
	                		{
	                			store3.closeRecordStore();
	                		}
	                	}
		                if (buffer != null)
		                {
		                	try
		                	{
				                store3 = RecordStore.openRecordStore("rl" + (s-1), true);
				                if (store3.getNumRecords() > 0)
				                {
				                    store3.setRecord(1, buffer, 0, buffer.length);
				                }
				                else
				                {
				                    store3.addRecord(buffer, 0, buffer.length);
				                }
		                	}
		                	finally
		                	{
		                		if (store3 != null)
		                		{
		                			store3.closeRecordStore();
		                		}
		                	}
		                }
					}
					if (categories.length-1 != selectedCategory)
						RecordStore.deleteRecordStore("rl" + (categories.length-1));
					
					progressValue = 75;
					// categoryEnabled shrinks by one: flags before selectedCategory plus the
					// length of Hangman.categories stay put, and later ones shift down, so flags
					// for these downloaded categories follow that offset.
					boolean[] oldEnabled = categoryEnabled;
					categoryEnabled = new boolean[categoryEnabled.length - 1];
					boolean apply = false;
					for (int k=0; k<categoryEnabled.length; k++)
					{
						if (k == selectedCategory + Hangman.categories.length) apply = true;
						categoryEnabled[k] = oldEnabled[k + (apply ? 1 : 0)];
					}
					saveCategories();
					progressValue = 100;
					pendingScreen = 24;
					break;
				}
				case 32:
					// active categories saved
					saveCategories();
					progressValue = 100;
					pendingScreen = 24;
					break;
				case 25:
				{
					// starting a new game
					for (byte s=0; s<midlet.usedIndices.length; s++)
						midlet.usedIndices[s] = -1;
					score = -50;
					bonus = 0;
					if (playerCount > 0)
					{
						playerStatus = new byte[playerCount];
						currentPlayer = -1;
					}
				}
				case 26:
				{
					progressValue = 25;
					boolean continueSolo = false;
					boolean endGame = false;
					// Counts players still at status 0; any status above 1 means the game has a
					// result and ends it.
					if (playerCount > 0)
					{
						byte survivorCount = 0;
						for (byte s=0; s<playerStatus.length; s++)
						{
							if (playerStatus[s] == 0) survivorCount++;
							else if (playerStatus[s] > 1) endGame = true;
						}
						if (endGame)
						{
							// end game - we found a winner
							setMode((byte)-1);
							playSound((byte)-1);
							pendingScreen = 3;
						}
						else if (survivorCount > 0)
						{
							boolean nextCycle = false;
							
							// Moves to the next player still in and notes wrapping past the last
							// one. Example: states [1,0,1] with current player 1 go 2, then 0
							// (wrapped), then 1; with one survivor after a wrap that player gets
							// status 9 and keeps the current word.
							do
							{
							
								currentPlayer++;
								if (currentPlayer >= playerCount)
								{
									currentPlayer = 0;
									nextCycle = true;
								}
							}
							while (playerStatus[currentPlayer] != 0);
							if (nextCycle && survivorCount == 1) // last player left keeps the current word
							{
								playerStatus[currentPlayer] = 9;
								continueSolo = true;
							}
						}
						else
						{
							// With no one left, slot 0 is marked 10 (no winners) and the current
							// word stays.
							playerStatus[0] = 10;
							continueSolo = true;
						}
					}
					progressValue = 85;
					// Unless the game ended, a fresh word and level are set up (kept when a
					// survivor plays on), the score gains 50 plus 10 per remaining bonus, and
					// bonus resets to 6. Example: 3 bonus left adds 80.
					if (!endGame)
					{
						if (!continueSolo)
						{
							midlet.pickWord(categoryEnabled);
							stage = null;
							stage = new Level((byte) 1);
							stage.cursorRow = 0;
							stage.cursorCol = 0;
						}
						score += 50 + bonus * 10;
						bonus = 6;
						setMode((byte) 1);
						pendingScreen = 0;
					}
					break;
				}
				default:
					break;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			showError(e.toString(), (byte)3);
		}
	}
	
	/**
	 * Sets the job and a 0 of 100 progress, shows the loading screen, then starts the thread; run
	 * waits for that screen to be painted before working.
	 */
	private void startLoading(byte type) 
	{
		loadingAction = type;
		progressMax = 100;
		progressValue = 0;
		setScreen((byte) 6);
		new Thread(this).start();
	}
	
	/**
	 * Shows text on screen 9, cut to 120 characters, and remembers where FIRE or the right soft
	 * key should return.
	 */
	public void showError(String text, byte nextScreen) 
	{
		message = text;
		if (message.length() > 120) message = message.substring(0, 120);
		errorNextScreen = nextScreen;
		setScreen((byte) 9);
	}

	/**
	 * Builds the words menu (24) or the settings menu (16) depending on screenId; with start true,
	 * after a change on the same screen, the selected index is kept instead of the layout's
	 * default.
	 */
	private final void buildSettingsMenu(boolean start) 
	{
		short current = 0;
		if (screenId == 16 || screenId == 24) 
			current = menu.selectedIndex;
		menu.setText(null);
		if (screenId == 24)
		{
			menu.items.addElement(new Message(22, "Active Categories"));
			menu.items.addElement(new Message(20, "Download new words"));
			menu.items.addElement(new Message(21, "Delete category"));
		}
		if (screenId == 16)
		{
			// Volume is shown in tens, so 70 appears as "Sound 7".
			menu.items.addElement(new Message(2, "Sound " + (settings[1]/10)));
			menu.items.addElement(new Message(3, "Vibra " + (settings[2] == 1 ? "On" : "Off")));
		}
		int topPadding = 0;
		if (logo != null) topPadding = logo.getHeight() + 1;
		menu.layout(3, topPadding, getHeight()-Hangman.lineSpacing, getWidth()-6, (byte)4, (byte)16);
		if (start) menu.selectedIndex = current;
	}

	/**
	 * Callers pass -1 before replaying the menu sound and when entering the game.
	 */
	public final void playSound(byte track) 
	{
		SoundPlayer.play(track);
	}

	/**
	 * The first argument is ignored; the device vibrates only when vibra is on, and any exception
	 * is swallowed.
	 */
	public final static void vibrate(int dont_care, int duration) 
	{
		try 
		{
			if (instance.settings[2] == 1) Display.getDisplay(instance.midlet).vibrate(duration);
		} 
		catch (Exception ex) 
		{
		}
	}
	
	/**
	 * Per-frame update: takes at most one stored key and handles it, runs the intro timer, and in
	 * the animation modes advances the stage animation. Synchronized so that calls do not overlap.
	 */
	public synchronized void tick() throws IOException 
	{
		int key = pendingKey;
		pendingKey = -127;
		if (key != -127) handleKey(key);
		
		if (screenId == 10 || screenId == 4) 
		{// leaving the intro screen after a while
			// After 45 ticks a simulated key is stored, which the next tick passes to handleKey to
			// leave the intro.
			if (counter > 45) keyPressed(Canvas.KEY_NUM0); // simulating key press
			else counter++;
		}
		if (screenId == 0) 
		{
			byte i;

			switch (mode) {
				case 1:
				case 3:           
				case 4:
					// Frame delay in ticks: 4 normally, 1 in section 2. Since tickCounter restarts
					// from 0, that is one frame every 5 ticks, or every 2 in section 2.
					i = 4;
					if (stage.section == 2) i = 1;
					if (tickCounter >= i) 
					{
						stage.frame++;
						
						// Images are reloaded on every frame from frame 6 onward in section 12.
						if (stage.section == 12 && stage.frame >= 6) stage.updateImages();
						
						if (stage.frame >= stage.animations[stage.section].length) {
							// end of animation - advancing to next stage
							switch (stage.section) {
								case 13:
									stage.frame = 0;
									setMode((byte) 4);
									break;
								case 12:
									stage.frame = 6;
									setMode((byte) 3);
									break;
								default:
									stage.frame = 0;
									stage.setSection((byte) (stage.section + 1));
									setMode((byte) 0);
									break;
							}
						}
						tickCounter = -1;
					}
					tickCounter++;
					break;

				default:
					break;
			}
		}
	}


	/**
	 * Writes the game state in the order the startup load reads it back; any field added or moved
	 * here must change there too. With no game in progress only the mode is written.
	 */
	public void saveGame(DataOutputStream dos) throws IOException 
	{
		byte i;
		dos.writeByte(mode);
		if (mode != -1)
		{
			dos.writeInt(score);
			dos.writeByte(tickCounter);
			dos.writeByte(stage.levelId);
			dos.writeByte(stage.section);
			dos.writeByte(stage.messageIndex);
			dos.writeByte(stage.frame);
			dos.writeByte(stage.cursorRow);
			dos.writeByte(stage.cursorCol);
			dos.writeByte(midlet.shakeFrame);
			if (midlet.recentGuesses != null)
			{
				dos.writeByte(midlet.recentGuesses.length);
				for (i=0; i<midlet.recentGuesses.length; i++)
				{
					dos.writeChar(midlet.recentGuesses[i]);
				}
			}
			else
			{
				// -1 marks that there are no recent guesses.
				dos.writeByte(-1);
			}
			
			for (i=0; i<midlet.letterUsed.length; i++)
				for (byte j=0; j<midlet.letterUsed[i].length; j++)
					dos.writeBoolean(midlet.letterUsed[i][j]);
					
			dos.writeUTF(midlet.currentWord);
			dos.writeUTF(midlet.maskedWord.toString());
			// underlined is read back with currentWord's length, so the two must stay the same
			// size.
			for (i=0; i<midlet.underlined.length; i++)
			{
				dos.writeBoolean(midlet.underlined[i]);
			}
			
			dos.writeByte(bonus);
			dos.writeUTF(midlet.categoryName);
			
			dos.writeByte(playerCount);
			if (playerCount > 0)
			{
				dos.write(playerStatus);
			}
			dos.writeByte(currentPlayer);
		}
	}

	/**
	 * Sets up the menu or state for the new mode, then stores it; the mode 8 path that finds no
	 * highscore returns before the final assignment.
	 */
	public void setMode(byte newMode) 
	{
		switch (newMode) 
		{
			default:
				break;
			
			case 0: // turn start
				boolean won = true;
				// The word is solved when no '_' is left in maskedWord; the mode then becomes the
				// animation with the win section 13.
				for (byte i=0; i<midlet.maskedWord.length() && won; i++)
					if (midlet.maskedWord.charAt(i) == '_') won = false;
				if (won) 
				{
					newMode = 1;
					stage.setSection((byte) 13); // we win!
				}
				break;
			
			case 9: // display text message - OK item
				menu.setText(null);
				menu.items.addElement(new Message(-1, "Awarded points: 50"));
				// Shows the points that the next round start will add: 50 plus 10 per remaining
				// bonus. Example: bonus 3 gives 30, round 80, and a total of score + 80, since
				// score itself is updated only in the next-round job.
				int w = bonus * 10;
				menu.items.addElement(new Message(-1, "Bonus points: " + w));
				w += 50;
				menu.items.addElement(new Message(-1, "Round points: " + w));
				menu.items.addElement(new Message(-1, "Total score: " + (score + w)));
				menu.items.addElement(okItem);
				menu.layout(1, 0, getHeight()-2, getWidth()-2, (byte)4, (byte)48);
				menu.style = 64;
				break;
			
			case 3: // cutscene
				// A new random message is picked only on entering the cutscene, so setting the
				// same mode again keeps the text.
				if (mode != 3) stage.messageIndex = (byte) Hangman.randomInt(Level.messages[Level.phaseRunning].length - 1);
				// prepare menu
				menu.setText(null);
				
				boolean displayText = true;

				// displaying information about player standings
				if (playerCount > 0)
				{
					// Slot 0 set to 10 means no one won, and the normal cutscene text is left out.
					if (playerStatus[0] == 10)
					{
						menu.items.addElement(new Message(0, "No winners!"));
						displayText = false;
					}
					else
					{
						menu.items.addElement(new Message(0, "Player " + (currentPlayer+1) + ":"));
					}

				}
				
				if (displayText)
				{
					menu.items.addElement(new Message(-1, Level.messages[Level.phaseRunning][stage.messageIndex]));
				}
				menu.layout(15, 
					0, 
					instance.getHeight(), 
					instance.getWidth() - 30, 
					(byte)4, 
					(byte)16);

				break;
			case 4: // final cutscene
				if (mode != 4) stage.messageIndex = (byte) Hangman.randomInt(Level.messages[Level.phaseEnd].length - 1);
				// prepare menu
				menu.setText(null);
				
				boolean end = false;
				// displaying information about player standings
				if (playerCount > 0)
				{
					// If the current player is the only one still at 0, they are marked 9; any
					// non-zero status for the current player shows "You win!" in place of the end
					// message.
					byte count = 0;
					byte winner = -1; // initial value
					for (byte i=0; i<playerStatus.length; i++)
					{
						if (playerStatus[i] == 0) 
						{
							count++;
							winner = i;
						}
					}
					
					if (count == 1 && winner == currentPlayer)
					{
						playerStatus[currentPlayer] = 9;
					}
					
					menu.items.addElement(new Message(0, "Player " + (currentPlayer+1) + ":"));
					if (playerStatus[currentPlayer] != 0)
					{
						menu.items.addElement(new Message(-1, "You win!"));
						end = true;
					}
				}
				
				if (!end) menu.items.addElement(new Message(-1, Level.messages[Level.phaseEnd][stage.messageIndex]));
				menu.layout(15, 
					0, 
					instance.getHeight(), 
					instance.getWidth() - 30, 
					(byte)4, 
					(byte)16);
				break;
				
			case 8: // player initials - new highscore
				// checking if highscore
				boolean isHighscore = false;
				// Without a score above some slot the game ends and the main menu opens; mode is
				// forced to -1 after setScreen, and the return skips the final assignment.
				for (byte i=0; i<highscores.length && !isHighscore; i++)
				{
					if (score > highscores[i]) isHighscore = true;
				}
				if (!isHighscore)
				{
					setMode((byte)-1);
					setScreen((byte)3);
					mode = -1;
					return;
				}
				
				// Name entry starts as six 'A's with the cursor on the first letter and the blink
				// counter at 0.
				message = "AAAAAA";
				// display keypad for entering name initials
				progressValue = 0;
				progressMax = 0;
				break;
		}
		mode = newMode;
	}
	
	/**
	 * Draws a filled box whose right edge sits at x and whose text area is w wide, tall enough for
	 * rows lines of the current font; adjacent picks the colours and leaves out the two edge
	 * lines. Height is font + 8 + (rows-1)*(font+1), so two rows of a 15 px font give 39 px.
	 */
	public static void drawBox(Graphics g, int y, int x, int w, int rows, boolean adjacent) 
	{
		if (adjacent) g.setColor(10197837);
		else g.setColor(12561069);
		g.fillRect(x - w - 3, y - g.getFont().getHeight() - 3, w + 6, g.getFont().getHeight() + 8 + ((rows - 1) * g.getFont().getHeight()) + (rows - 1));
		if (adjacent) g.setColor(12345392);
		else g.setColor(14405577);
		g.fillRect(x - w - 2, y - g.getFont().getHeight() - 2, w + 4, g.getFont().getHeight() + 6 + ((rows - 1) * g.getFont().getHeight()) + (rows - 1));

		if (!adjacent) 
		{
			g.setColor(16772591);
			g.drawLine(x - w - 2, y - g.getFont().getHeight() - 2, x - w - 2, y + 3 + ((rows - 1) * g.getFont().getHeight()) + (rows - 1));
			g.drawLine(x - w - 2, y + 3 + ((rows - 1) * g.getFont().getHeight()), x + 1,  y + 3 + ((rows - 1) * g.getFont().getHeight()) + (rows - 1));
		}
	}
	
	/**
	 * Makes GameCanvas's protected getGraphics public.
	 */
	public Graphics getGraphics() 
	{
		return super.getGraphics();
	}
	
	/**
	 * Forces category 0 on when every flag is off, then writes one byte per flag to record 1 of
	 * "AD", adding the record if the store is empty; failures are only logged.
	 */
	private final void saveCategories()
	{
		boolean reset = true;
		for (int i=0; i<categoryEnabled.length && reset; i++)
			if (categoryEnabled[i]) reset = false;

		if (reset)
			categoryEnabled[0] = true; // at least one category must be on
		
		RecordStore store = null;
		
		try
		{
			try
			{
				byte[] buffer = new byte[categoryEnabled.length];
				for (int i=0; i<categoryEnabled.length; i++)
				{
					buffer[i] = (byte)(categoryEnabled[i] ? 1 : 0);
				}
				store = RecordStore.openRecordStore("AD", true);
				if  (store.getNumRecords() > 0) 
				{
					store.setRecord(1, buffer, 0, buffer.length);
				}
				else
				{
					store.addRecord(buffer, 0, buffer.length);
				}
			}
			finally
			{
				if (store != null)
					store.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Width and height come from Hangman's stored screen size, so every layout in this class uses
	 * those values instead of the canvas's own size.
	 */
	public int getWidth()
	{
		return Hangman.screenWidth;
	}
	
	public int getHeight()
	{
		return Hangman.screenHeight;
	}
	
}
