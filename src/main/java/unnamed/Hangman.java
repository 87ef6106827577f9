/*
 * Runs the game's MIDlet. On first display it parses the built-in category list, creates the
 * shared HangmanCanvas and starts a thread that ticks, paints and flushes that canvas at about 43
 * ms per frame while it is shown. pickWord picks a word from a random selected category, read from
 * a bundled ".hang" resource or a custom record store, and builds the masked form and apostrophe
 * marks that paintGame lays out in wrapped lines. stopGame ends the frame loop by clearing
 * gameThread, waits for run to set isPaused, then writes an autosave and the settings bytes to
 * record stores.
 */
package unnamed;

import app.ui.AppController;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Hangman extends MIDlet implements Runnable {
  /**
   * Guards the one-time setup in showGameScreen, so later calls only stop sounds and show the
   * canvas again.
   */
  private boolean initialized;
  private Thread gameThread;
  /**
   * Starts true and is false only while run's loop is active; stopGame(true) polls it to know the
   * thread has left the loop.
   */
  private boolean isPaused = true;
  /**
   * Shared between the game thread and other threads: run sets it to -1 after each tick and then
   * waits until another thread changes it; 1 means the canvas was not shown.
   */
  public volatile byte frameFlag;
  public static int screenWidth;
  public static int screenHeight;
  public static int rightSoftKey;
  public static int leftSoftKey;
  /**
   * Set in initScreenConstants to the default menu font height plus 5 pixels.
   */
  public static int lineSpacing = 0;
  private static final Random rnd;
  /**
   * -1 means no reveal animation; otherwise paintGame uses it as a step from 0 upward, raising
   * matching letters by a quarter of the font height per step and resetting after step 4.
   */
  public byte shakeFrame;
  /**
   * Letters that paintGame animates while shakeFrame is not -1; matching ignores case.
   */
  public char[] recentGuesses;
  public static String[] categories;
  /**
   * The guessable A to Z letters, split into rows of 9, 8 and 9; letterUsed has the same shape.
   */
  public static final char[][] alphaGroups = new char[][]{{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I'}, {'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q'}, {'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'}};
  /**
   * Parallel to alphaGroups: letterUsed[row][col] belongs to alphaGroups[row][col]. pickWord
   * clears it for each new word.
   */
  public boolean[][] letterUsed;
  public String currentWord;
  /**
   * Same length as currentWord: '_' for each guessable letter and the real character for
   * everything else.
   */
  public StringBuffer maskedWord;
  /**
   * Indexed like currentWord; true where an apostrophe followed that letter in the source word.
   */
  public boolean[] underlined;
  public static final Font gameFont;
  public static int letterWidth;
  public static int maxCharsPerLine;
  /**
   * Six slots of recently picked word indices, used by pickWord to avoid repeats; -1 marks free
   * slots.
   */
  public int[] usedIndices;
  public String categoryName;
  /**
   * Makes showGameScreen call resetState only on its first call, so a return to the game screen
   * keeps the round state.
   */
  private boolean defaultsApplied;

  /**
   * Clears the per-round state and sets frameFlag to 1. It also clears initialized, so the next
   * showGameScreen repeats the one-time setup.
   */
  public void resetState() {
    this.initialized = false;
    this.frameFlag = 1;
    this.shakeFrame = -1;
    // The rows have 9, 8 and 9 entries to match alphaGroups.
    this.letterUsed = new boolean[][]{{false, false, false, false, false, false, false, false, false}, {false, false, false, false, false, false, false, false}, {false, false, false, false, false, false, false, false, false}};
    this.currentWord = null;
    this.maskedWord = null;
    this.underlined = null;
    // All six slots free, so the first pickWord may choose any word.
    this.usedIndices = new int[]{-1, -1, -1, -1, -1, -1};
  }

  /**
   * Builds the app state on the first call and starts the game thread; later calls only stop any
   * playing sound. Every call then shows the shared canvas. Any throwable is printed, not passed
   * on.
   */
  public void showGameScreen() {
    if (!this.defaultsApplied) {
      this.defaultsApplied = true;
      this.resetState();
    }

    try {
      if (!this.initialized) {
        this.initialized = true;
        // SoundPlayer loads its MIDI resources through this class, so it must be set before any
        // sound plays.
        SoundPlayer.resourceClass = this.getClass();
        initScreenConstants();
        // Index i in this list is also the name of the bundled resource "/i.hang" that pickWord
        // opens.
        String categoryList = "Animals%Capital Cities%Countries%Movies%Singers & Bands%Sports%Television%Valentine's Day%Objects%General%Heroes & Myths%Food & Drink";
        Vector categoryVector = new Vector();

        // the built-in category names are separated by '%'
        while (categoryList.length() > 0) {
          // A '%' found at index 0 is not treated as a separator, so the rest of the string
          // becomes one entry.
          if (categoryList.indexOf("%") > 0) {
            categoryVector.addElement(categoryList.substring(0, categoryList.indexOf("%")));
            categoryList = categoryList.substring(categoryList.indexOf("%") + 1, categoryList.length());
          } else {
            categoryVector.addElement(categoryList);
            categoryList = "";
          }
        }

        categories = new String[categoryVector.size()];

        for (int i = 0; i < categories.length; ++i) {
          categories[i] = (String)categoryVector.elementAt(i);
        }

        // The canvas must exist before the thread starts, because run reads HangmanCanvas.instance
        // straight away.
        HangmanCanvas.instance = new HangmanCanvas(this);
        this.gameThread = new Thread(this);
        this.gameThread.start();
      } else {
        SoundPlayer.stopAll();
      }

      // Runs on both paths, so a resumed game shows the same canvas instance again.
      AppController.showScreen(Display.getDisplay(this), HangmanCanvas.instance);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Uses a fixed 240x320 size and the soft key codes -6 for left and -7 for right, whatever the
   * actual device reports.
   */
  private void initScreenConstants() {
    lineSpacing = Menu.defaultFont.getHeight() + 5;
    rightSoftKey = -7;
    leftSoftKey = -6;
    screenWidth = 240;
    screenHeight = 320;
  }

  /**
   * Frame loop. It keeps going while gameThread still refers to this thread, so stopGame ends it
   * by setting gameThread to null. The repeated checks stop a frame part-way once that happens.
   * Exceptions are printed and the loop goes on.
   */
  public void run() {
    Thread thread = Thread.currentThread();
    this.isPaused = false;
    Graphics graphics = HangmanCanvas.instance.getGraphics();

    // All frames are drawn into the one Graphics taken from the canvas before the loop starts.
    while (thread == this.gameThread) {
      try {
        long frameStart = System.currentTimeMillis();
        setDeviceLights();
        if (HangmanCanvas.instance.isShown()) {
          HangmanCanvas.instance.tick();
          // Marks the frame as ticked; the wait loop below holds the thread until another thread
          // sets the flag to a value other than -1.
          this.frameFlag = -1;
          if (thread == this.gameThread) {
            HangmanCanvas.instance.paint(graphics);
          }

          if (thread == this.gameThread) {
            HangmanCanvas.instance.flushGraphics();
          }
        } else {
          this.frameFlag = 1;
        }

        long elapsed = System.currentTimeMillis() - frameStart;
        if (thread == this.gameThread) {
          // Sleeps for the rest of a 43 ms frame. For example, a 30 ms frame sleeps 13 ms. A frame
          // that overran only yields and sleeps 5 ms.
          if (elapsed < 43L) {
            synchronized (this) {
              Thread.sleep(43L - elapsed);
            }
          } else {
            Thread.yield();
            Thread.sleep(5L);
          }
        }

        while (this.frameFlag == -1 && thread == this.gameThread) {
          Thread.yield();
          Thread.sleep(5L);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Tells stopGame that the loop has finished.
    this.isPaused = true;
  }

  public void destroyApp(boolean unconditional) {
    this.stopGame(true);
    AppController.shutdown();
  }

  public void pauseApp() {
  }

  /**
   * Stops the frame loop and all sounds, then saves. With waitForThread set, it blocks until run
   * has left its loop, so saving does not overlap a frame. The autosave is skipped on screen 6
   * when loadingAction is 25, 27, 29 or 30. The settings bytes are always written when the canvas
   * exists. Errors are caught inside the method.
   */
  public void stopGame(boolean waitForThread) {
    try {
      // Clearing this ends run's loop at its next thread check.
      this.gameThread = null;
      SoundPlayer.stopAll();
      if (waitForThread) {
        while (!this.isPaused) {
          Thread.sleep(3L);
        }
      }

      if (HangmanCanvas.instance != null) {
        // Each clause is false only for screen 6 with that one loadingAction, so the whole test
        // fails for those four actions alone.
        if ((HangmanCanvas.instance.screenId != 6 || HangmanCanvas.instance.loadingAction != 27)
            && (HangmanCanvas.instance.screenId != 6 || HangmanCanvas.instance.loadingAction != 25)
            && (HangmanCanvas.instance.screenId != 6 || HangmanCanvas.instance.loadingAction != 29)
            && (HangmanCanvas.instance.screenId != 6 || HangmanCanvas.instance.loadingAction != 30)) {
          // Otherwise waits on screen 6 until pendingScreen is no longer -1 before saving.
          while (HangmanCanvas.instance.screenId == 6 && HangmanCanvas.instance.pendingScreen == -1) {
            Thread.yield();
            Thread.sleep(1L);
          }

          RecordStore saveStore = null;

          try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            HangmanCanvas.instance.saveGame(dataStream);
            // addRecord appends a new record each time; it does not replace an earlier autosave.
            saveStore = RecordStore.openRecordStore("AUTOSAVE", true);
            saveStore.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            dataStream.close();
          } catch (Exception e) {
          } finally {
            if (saveStore != null) {
              saveStore.closeRecordStore();
            }
          }
        }

        RecordStore settingsStore = null;

        try {
          try {
            // setRecord needs record 1 to exist in "9S"; if it is missing, the exception is caught
            // and printed and the settings are not saved.
            settingsStore = RecordStore.openRecordStore("9S", true);
            settingsStore.setRecord(1, HangmanCanvas.instance.settings, 0, HangmanCanvas.instance.settings.length);
          } finally {
            if (settingsStore != null) {
              settingsStore.closeRecordStore();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
    }
  }

  // returns a random value from 0 to max inclusive
  public static final int randomInt(int max) {
    // The shift clears the sign bit, so the remainder is never negative; for max 4 it gives 0 to
    // 4.
    return Math.abs(rnd.nextInt() >>> 1) % (max + 1);
  }

  /**
   * Chooses a random category among the true entries, reads the word list for that category and
   * picks a word not among the recent picks. It then turns the word into upper case, strips the
   * apostrophes into marks and rebuilds the mask. At least one entry of selectedCategories must be
   * true. Entries past the built-in count refer to custom categories.
   */
  public void pickWord(boolean[] selectedCategories) throws IOException, RecordStoreException {
    String[] names = loadCategories(false);
    Vector selected = new Vector();

    for (int i = 0; i < selectedCategories.length; ++i) {
      if (selectedCategories[i]) {
        selected.addElement(new Integer(i));
      }
    }

    int categoryIndex;
    // A single selection needs no random draw; otherwise randomInt(n - 1) gives an index from 0 to
    // n - 1.
    if (selected.size() == 1) {
      categoryIndex = (Integer)selected.elementAt(0);
    } else {
      categoryIndex = (Integer)selected.elementAt(randomInt(selected.size() - 1));
    }

    this.categoryName = names[categoryIndex];
    InputStream input;
    // Built-in categories come first in names, so for custom category k the index is
    // categories.length + k and its words are in store "rl" + k.
    if (categoryIndex < categories.length) {
      input = HangmanCanvas.instance.getClass().getResourceAsStream("/" + categoryIndex + ".hang");
    } else {
      // The custom category's data is all in record 1 of its own store, which must already exist.
      RecordStore store = RecordStore.openRecordStore("rl" + (categoryIndex - categories.length), false);
      input = new ByteArrayInputStream(store.getRecord(1));
      store.closeRecordStore();
    }

    DataInputStream stream = new DataInputStream(input);
    // The stream starts with a UTF string that is skipped, then the word count as a decimal UTF
    // string, then one UTF string per word.
    stream.readUTF();
    // The count is parsed from text; the words follow it in order.
    int wordCount = Integer.parseInt(stream.readUTF());
    boolean retry = true;
    int wordIndex = 0;

    // usedIndices is a ring of recent picks; -1 marks the next free slot
    while (retry) {
      wordIndex = randomInt(wordCount - 1);
      retry = false;
      // Repeats are only refused when there are at least as many words as slots; with fewer words,
      // any index is accepted.
      if (wordCount >= this.usedIndices.length) {
        for (int i = 0; i < this.usedIndices.length && !retry; ++i) {
          if (wordIndex == this.usedIndices[i]) {
            retry = true;
          }
        }
      }

      if (!retry) {
        boolean stored = false;

        for (int i = 0; i < this.usedIndices.length && !stored; ++i) {
          if (-1 == this.usedIndices[i]) {
            this.usedIndices[i] = wordIndex;
            // Clearing the slot after the new entry keeps a -1 ahead of the next write. For
            // example, [3, 7, -1, ...] plus pick 5 gives [3, 7, 5, -1, ...]. After slot 5 is
            // written, slot 0 is cleared, so the five most recent picks are kept.
            if (i < this.usedIndices.length - 1) {
              this.usedIndices[i + 1] = -1;
            } else {
              this.usedIndices[0] = -1;
            }

            stored = true;
          }
        }
      }
    }

    // Words are read one after another, so reaching word wordIndex means reading and discarding
    // all the words before it.
    for (int i = 0; i < wordIndex; ++i) {
      stream.readUTF();
    }

    this.currentWord = stream.readUTF().toUpperCase();
    this.currentWord = this.currentWord.replace('?', '?');
    this.currentWord = this.currentWord.replace('?', '?');
    this.currentWord = this.currentWord.replace('?', '?');
    this.currentWord = this.currentWord.replace('?', '?');
    this.currentWord = this.currentWord.replace('?', '?');
    this.currentWord = this.currentWord.replace('\u00f3', '\u00d3');
    this.currentWord = this.currentWord.replace('?', '?');
    this.currentWord = this.currentWord.replace('?', '?');
    this.currentWord = this.currentWord.replace('?', '?');
    this.currentWord = this.currentWord.replace('\u00e1', '\u00c1');
    this.currentWord = this.currentWord.replace('\u00e0', '\u00c0');
    this.currentWord = this.currentWord.replace('\u00e3', '\u00c3');
    this.currentWord = this.currentWord.replace('\u00e7', '\u00c7');
    this.currentWord = this.currentWord.replace('\u00e9', '\u00c9');
    this.currentWord = this.currentWord.replace('\u00ed', '\u00cd');
    this.currentWord = this.currentWord.replace('\u00fa', '\u00da');
    this.currentWord = this.currentWord.replace('\u00e2', '\u00c2');
    this.currentWord = this.currentWord.replace('\u00ea', '\u00ca');
    this.currentWord = this.currentWord.replace('\u00f4', '\u00d4');
    this.currentWord = this.currentWord.replace('\u00f5', '\u00d5');
    // Sized to the word before apostrophes are removed; only the first currentWord.length entries
    // are copied to underlined.
    boolean[] marks = new boolean[this.currentWord.length()];
    int pos = 0;

    // an apostrophe is removed from the word and marks the letter before it
    while (pos < this.currentWord.length()) {
      if (this.currentWord.charAt(pos) == '\'') {
        if (pos <= 0) {
          ++pos;
        } else {
          marks[pos - 1] = true;
          // After a removal, pos stays the same, so the character that moved into pos is checked
          // next. For example, "DON'T" becomes "DONT" with marks[2] true.
          if (pos == this.currentWord.length() - 1) {
            this.currentWord = this.currentWord.substring(0, pos);
          } else {
            this.currentWord = this.currentWord.substring(0, pos).concat(this.currentWord.substring(pos + 1, this.currentWord.length()));
          }
        }
      } else {
        marks[pos] = false;
        ++pos;
      }
    }

    // An apostrophe at index 0 is kept in the word and shows as itself, because it is not a
    // guessable letter.
    this.underlined = new boolean[this.currentWord.length()];
    System.arraycopy(marks, 0, this.underlined, 0, this.underlined.length);
    stream.close();

    for (int row = 0; row < this.letterUsed.length; ++row) {
      for (int col = 0; col < this.letterUsed[row].length; ++col) {
        this.letterUsed[row][col] = false;
      }
    }

    // Each guessable letter becomes '_'; spaces, hyphens and other characters appear as they are.
    this.maskedWord = new StringBuffer();

    for (int i = 0; i < this.currentWord.length(); ++i) {
      // isSpecialChar is true for characters the player cannot guess.
      if (!isSpecialChar(this.currentWord.charAt(i))) {
        this.maskedWord.append('_');
      } else {
        this.maskedWord.append(this.currentWord.charAt(i));
      }
    }

    System.out.println("word " + this.currentWord);
  }

  /**
   * Returns false for the letters in alphaGroups and for the listed accented and other-script
   * letters, and true for every other character.
   */
  private boolean isSpecialChar(char c) {
    boolean special = true;

    for (int row = 0; row < alphaGroups.length && special; ++row) {
      for (int col = 0; col < alphaGroups[row].length && special; ++col) {
        if (c == alphaGroups[row][col]) {
          special = false;
        }
      }
    }

    // Only checked when the character is not in A to Z.
    if (special) {
      switch (c) {
        case '\u00c0':
        case '\u00c1':
        case '\u00c2':
        case '\u00c3':
        case '\u00c7':
        case '\u00c9':
        case '\u00ca':
        case '\u00cd':
        case '\u00d3':
        case '\u00d4':
        case '\u00d5':
        case '\u00da':
        case '\u0104':
        case '\u0106':
        case '\u0118':
        case '\u0141':
        case '\u0143':
        case '\u015a':
        case '\u0179':
        case '\u017b':
        case '\u05da':
        case '\u05dd':
        case '\u05df':
        case '\u05e3':
        case '\u05e5':
          special = false;
          break;
        default:
          break;
      }
    }

    return special;
  }

  /**
   * Reads the custom category names stored as UTF strings in record 1 of store "tn" until end of
   * stream. Any error while opening or reading leaves only the names read so far. With customOnly
   * false, the built-in names come first and the custom names follow, in the order pickWord
   * expects.
   */
  public static String[] loadCategories(boolean customOnly) {
    RecordStore store = null;
    Vector names = new Vector();
    DataInputStream stream = null;

    try {
      // With createIfNecessary false, a missing store throws, so there are no custom names.
      store = RecordStore.openRecordStore("tn", false);
      if (store != null) {
        stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        boolean done = false;

        // The record has no count, so reading stops at the first EOFException.
        while (!done) {
          try {
            names.addElement(stream.readUTF());
          } catch (EOFException e) {
            done = true;
          }
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (Exception e) {
      }

      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }

    String[] result;
    if (!customOnly) {
      result = new String[categories.length + names.size()];
      System.arraycopy(categories, 0, result, 0, categories.length);
      String[] custom = new String[names.size()];
      names.copyInto(custom);
      System.arraycopy(custom, 0, result, categories.length, custom.length);
    } else {
      result = new String[names.size()];
      names.copyInto(result);
    }

    return result;
  }

  /**
   * Draws the masked word in a box, wrapped into lines of at most maxCharsPerLine characters. It
   * moves on the reveal animation by one step per call and draws the score or player label, and
   * the category name when the stage allows it.
   */
  public void paintGame(Graphics graphics) {
    graphics.setClip(0, 0, HangmanCanvas.instance.getWidth(), HangmanCanvas.instance.getHeight());
    graphics.setFont(gameFont);
    int margin = 9;
    Vector lineVector = new Vector();
    String remaining = this.maskedWord.toString();
    int breakAt = 0;

    // split the masked word into lines, preferring breaks after '-' or ' '
    while (remaining.length() > 0) {
      // Only lines strictly shorter than maxCharsPerLine are taken whole; a line of exactly that
      // length goes through the break search.
      if (remaining.length() < maxCharsPerLine) {
        lineVector.addElement(remaining);
        remaining = "";
        continue;
      }

      // The earlier of '-' and ' ' becomes the first candidate break.
      int nextBreak = remaining.indexOf('-');
      int nextSpace = remaining.indexOf(' ');
      if (nextSpace < nextBreak || nextBreak == -1 && nextSpace != -1) {
        nextBreak = nextSpace;
      }

      // A break at index 0 is not used, so a leading separator falls through to the hard cut
      // below.
      if (nextBreak > 0 && nextBreak < maxCharsPerLine) {
        // Moves breakAt to the last '-' or ' ' before maxCharsPerLine. For example, with limit 10
        // and "_____ _______", breakAt becomes 5 and no later separator exists.
        while (nextBreak > 0 && nextBreak < maxCharsPerLine) {
          breakAt = nextBreak;
          nextBreak = remaining.indexOf('-', breakAt + 1);
          int followingSpace = remaining.indexOf(' ', breakAt + 1);
          // Takes the next '-' unless a space comes earlier, or no '-' is left while a space
          // remains.
          if (followingSpace >= nextBreak && (nextBreak != -1 || followingSpace == -1)) {
            continue;
          }

          nextBreak = followingSpace;
        }

        // The separator stays at the end of this line. A trailing space is later removed by trim,
        // while a hyphen stays on the line.
        lineVector.addElement(remaining.substring(0, breakAt + 1));
        remaining = remaining.substring(breakAt + 1, remaining.length());
        continue;
      }

      // Without a usable separator, the line is cut hard at maxCharsPerLine characters.
      lineVector.addElement(remaining.substring(0, maxCharsPerLine));
      remaining = remaining.substring(maxCharsPerLine, remaining.length());
    }

    String[] lines = new String[lineVector.size()];
    lineVector.copyInto(lines);
    int maxWidth = 0;

    // Trims each line and measures it at letterWidth plus a 1 pixel gap per character; the widest
    // line sets the box width.
    for (int line = 0; line < lines.length; ++line) {
      lines[line] = lines[line].trim();
      int width = letterWidth * lines[line].length() + lines[line].length();
      if (maxWidth < width) {
        maxWidth = width;
      }
    }

    // right minus maxWidth equals margin, so every character x position below starts at 9 pixels
    // plus its column offset.
    int top = graphics.getFont().getHeight() + 8;
    int right = maxWidth + margin;
    HangmanCanvas.drawBox(graphics, top, right, maxWidth, lines.length, false);
    graphics.setColor(3551286);
    int charIndex = 0;

    for (int line = 0; line < lines.length; ++line) {
      for (int col = 0; col < lines[line].length(); ++col) {
        // Centre of column col, including the 1 pixel gap after each earlier character.
        int centerX = col * letterWidth + letterWidth / 2 + col;
        boolean drawUnderscore = false;
        if (lines[line].charAt(col) != '_') {
          boolean animating = false;
          // A shown letter that matches a recent guess is drawn raised by the animation step,
          // clipped above its row, and gets an underscore like a blank.
          if (this.shakeFrame != -1) {
            for (int i = 0; i < this.recentGuesses.length && !animating; ++i) {
              if (Character.toUpperCase(lines[line].charAt(col)) == Character.toUpperCase(this.recentGuesses[i])) {
                animating = true;
              }
            }
          }

          if (animating) {
            // The clip height stops at the bottom of the row, so the raised letter does not draw
            // below its line.
            graphics.setClip(right - maxWidth + centerX - letterWidth / 2, 0, letterWidth, top + gameFont.getHeight() * line + (line + 1));
            graphics.drawChar(lines[line].charAt(col), right - maxWidth + centerX, top + gameFont.getHeight() * (line + 1) - gameFont.getHeight() / 4 * this.shakeFrame + (line + 1), Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setClip(0, 0, HangmanCanvas.instance.getWidth(), HangmanCanvas.instance.getHeight());
            drawUnderscore = true;
          } else {
            graphics.drawChar(lines[line].charAt(col), right - maxWidth + centerX, top + gameFont.getHeight() * line + (line + 1), Graphics.HCENTER | Graphics.BOTTOM);
            // charIndex counts positions in the full masked word, so it lines up with underlined
            // even after lines were trimmed. The mark is a 1x3 stroke at the upper right of the
            // letter, where the removed apostrophe sat.
            if (this.underlined[charIndex]) {
              graphics.fillRect(right - maxWidth + centerX + letterWidth / 2, top + gameFont.getHeight() * (line - 1) + 1 + (line + 1), 1, 3);
            }
          }
        } else {
          drawUnderscore = true;
        }

        if (drawUnderscore) {
          // Draws a line letterWidth - 2 pixels wide, inset 1 pixel at each side of the column.
          graphics.fillRect(right - maxWidth + col * letterWidth + 1 + col, top - 1 + gameFont.getHeight() * line + (line + 1), letterWidth - 2, 1);
        }

        ++charIndex;
      }

      // Spaces that trim took from the line ends still count in the word.
      while (charIndex < this.maskedWord.length() && this.maskedWord.charAt(charIndex) == ' ') {
        ++charIndex;
      }
    }

    // Each paint moves the animation one step; after step 4 it ends and, unless the stage section
    // is 12, the canvas is set to mode 0.
    if (this.shakeFrame != -1) {
      ++this.shakeFrame;
      if (this.shakeFrame > 4) {
        this.shakeFrame = -1;
        if (HangmanCanvas.instance.stage.section != 12) {
          HangmanCanvas.instance.setMode((byte)0);
        }
      }
    }

    graphics.setClip(0, 0, HangmanCanvas.instance.getWidth(), HangmanCanvas.instance.getHeight());
    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    String label;
    // A negative playerCount shows the score; otherwise the label is "P" plus the 1-based current
    // player.
    if (HangmanCanvas.instance.playerCount < 0) {
      label = String.valueOf(HangmanCanvas.instance.score);
    } else {
      label = "P" + (HangmanCanvas.instance.currentPlayer + 1);
    }

    // Places the label a fixed distance below the first row, plus one font height and 1 pixel for
    // each extra line.
    int labelY = top + 5 + (lines.length - 1) * gameFont.getHeight() + 1 + (lines.length - 1);
    graphics.setColor(5219503);
    graphics.fillRect(margin - 1, labelY, graphics.getFont().stringWidth(label) + 2, graphics.getFont().getHeight() + 2);
    graphics.setColor(16777215);
    graphics.drawString(label, margin, labelY + 1, Graphics.TOP | Graphics.LEFT);
    // The category is shown in section 1, or when settings[0] is 1 outside sections 12 and 13.
    if (HangmanCanvas.instance.stage.section == 1 || HangmanCanvas.instance.settings[0] == 1 && HangmanCanvas.instance.stage.section != 13 && HangmanCanvas.instance.stage.section != 12) {
      int nameWidth = graphics.getFont().stringWidth(this.categoryName);
      graphics.setColor(5219503);
      graphics.fillRect(HangmanCanvas.instance.getWidth() - 6 - nameWidth, labelY, nameWidth + 2, graphics.getFont().getHeight() + 2);
      graphics.setColor(16777215);
      graphics.drawString(this.categoryName, HangmanCanvas.instance.getWidth() - 5, labelY + 1, Graphics.TOP | Graphics.RIGHT);
    }

    graphics.setColor(0);
  }

  /**
   * Sets device light 0 to level 100; run calls this every frame, whether or not the canvas is
   * shown.
   */
  public static void setDeviceLights() {
    DeviceControl.setLights(0, 100);
  }

  public void quit() {
    AppController.shutdown();
  }

  public void startApp() {
    AppController.instance.start();
  }

  /**
   * Registers this MIDlet with AppController, which startApp and quit then rely on.
   */
  public Hangman() {
    AppController.midlet = this;
  }

  static {
    // Shared by all randomInt calls.
    rnd = new Random();
    // Monospace, so every letter has the same width.
    gameFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }
}
