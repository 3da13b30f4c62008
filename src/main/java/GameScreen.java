/*
 * Runs a full-screen MIDP canvas that handles the game's input, drawing, packed resources,
 * localized strings, music and saved records, with nearly all state in static fields reached
 * through static methods. Touches on the keypad image at the bottom are turned into key codes. The
 * key callbacks buffer those codes until flushKeyQueues passes them to the midlet's handleKey with
 * an event type. Resources and strings come from packed files that are read whole into one cached
 * array and split into chunks by an offset table. setMidlet must run first to create the instance,
 * and loadResources must run before painting or getSoftKeyY, which need the font, bar height and
 * keypad image.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen
  extends GameCanvas
  implements PlayerListener
{
  /**
   * Width of the left label as last painted, held between a third and half of the screen width.
   */
  private static int leftLabelWidth;
  /**
   * Set by paint and read by pointerPressed to place the right soft-key touch area.
   */
  private static int rightLabelWidth;
  private static Image keypadImage;
  private static GameMidlet midlet;
  private static boolean ready;
  /**
   * Set by showScreen so that the next showNotify skips restarting the midlet once.
   */
  private static boolean skipNextShow;
  /**
   * Button index on the left soft key, or -1 when the slot is empty; the right slot mirrors it,
   * and each Value field keeps the priority that setSoftKey compares against.
   */
  private static int leftSoftKey;
  private static String leftLabel;
  private static int leftSoftValue;
  private static int rightSoftKey;
  private static String rightLabel;
  private static int rightSoftValue;
  /**
   * Each key carries a tag in its top byte: the bare key maps to the label id, 0x1000000 to the
   * label text and 0x3000000 to the priority.
   */
  private static Hashtable valueTable;
  private static Font font;
  /**
   * paint draws only while this is true, and updateLayout sets it around a synchronous repaint.
   */
  private static boolean repainting;
  private static int screenWidth;
  /**
   * Holds the soft-key bar top rather than the full height, so the landscape test compares the
   * width with the space above the bar and keypad.
   */
  private static int cachedHeight;
  private static int barHeight;
  private static GameScreen instance;
  /**
   * While true, every key and pointer callback returns at once and paint shows only the wrapped
   * message.
   */
  private static boolean landscape;
  private static String[] landscapeLines;
  /**
   * Keys currently held, in press order; keyQueueSize is the index of the last one, -1 when none
   * are held, and the array grows by one slot when full.
   */
  private static int[] keyQueue;
  private static int keyQueueSize;
  /**
   * The pressed, released and repeated buffers each keep at most five events between flushes; each
   * count is the last used index, so further events are dropped until flushKeyQueues resets it to
   * -1.
   */
  private static int[] pressedKeys;
  private static int pressedCount;
  private static int[] releasedKeys;
  private static int releasedCount;
  private static int[] repeatedKeys;
  private static int repeatedCount;
  private static boolean hasPressed = false;
  private static boolean hasReleased = false;
  private static boolean hasRepeated = false;
  /**
   * The key sent by the last touch press on a cell other than the two soft-key cells, so
   * pointerReleased can release it even if the touch ends on another cell.
   */
  private int lastKey = 0;
  private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
  private static Player player;
  /**
   * Resource index of the current music, or -1 after releasePlayer; setVolume rebuilds the player
   * from it.
   */
  private static int playerId;
  /**
   * Zero mutes; startPlayer multiplies it by 20, so 5 becomes level 100.
   */
  private static int volume;
  private static int loopCount;
  /**
   * Only one packed file is cached at a time, as a name plus its bytes; loading another file
   * replaces both.
   */
  private static String currentResourceName;
  private static byte[] resourceData;
  /**
   * Selects the string files named l<index>_<group>.
   */
  private static int languageIndex;
  private static String[] languageNames;
  /**
   * One row per language: column 0 is that language's string 0 and column 1 its string 350.
   */
  private static String[][] languageTable;
  /**
   * Twenty-four properties addressed by keys 1 to 24, filled from resource p and overridden by
   * DCHOC-n application properties.
   */
  private static String[] appProperties;
  /**
   * Once set, saveRecord writes only when called with override 1.
   */
  private static boolean saveLocked;
  private static Settings options;
  
  public GameScreen()
  {
    // Passing false keeps the keyPressed, keyReleased and keyRepeated callbacks active.
    super(false);
    setFullScreenMode(true);
    keyQueue = new int[5];
    pressedKeys = new int[5];
    releasedKeys = new int[5];
    repeatedKeys = new int[5];
    // Each list starts at -1, meaning empty, because the counts hold the last used index.
    keyQueueSize = (pressedCount = releasedCount = repeatedCount = -1);
  }
  
  /**
   * Below the soft-key bar the keypad image is a grid of 72-pixel columns and 60-pixel rows, and
   * y2 is the bottom of the first row. The left column gives -6, -8 and star, the right column -7,
   * 0 and pound, and the middle three columns give the digits 1 to 9. For example, with the keypad
   * top at 400, y2 is 460, so a touch at (100, 500) sends 4. A point exactly on a grid line
   * matches no cell.
   */
  public final void pointerPressed(int x, int y)
  {
    try
    {
      if (landscape) {
        return;
      }
      flushKeys(3);
      if (y > getSoftKeyY() + barHeight)
      {
        int y2 = getSoftKeyY() + barHeight + 60;
        // The two soft-key cells (-6 here, -7 below) leave lastKey unset, so pointerReleased sends
        // no release for them.
        if ((x < 72) && (y < y2)) {
          keyPressed(-6);
        } else if ((x < 72) && (y > y2) && (y < y2 + 60)) {
          lastKey = -8;
          keyPressed(-8);
        } else if ((x < 72) && (y > y2 + 60))
        {
          lastKey = KEY_STAR;
          keyPressed(KEY_STAR);
        }
        else if ((x > 72) && (x < 144) && (y < y2))
        {
          lastKey = KEY_NUM1;
          keyPressed(KEY_NUM1);
        }
        else if ((x > 72) && (x < 144) && (y > y2) && (y < y2 + 60))
        {
          lastKey = KEY_NUM4;
          keyPressed(KEY_NUM4);
        }
        else if ((x > 72) && (x < 144) && (y > y2 + 60))
        {
          lastKey = KEY_NUM7;
          keyPressed(KEY_NUM7);
        }
        else if ((x > 144) && (x < 216) && (y < y2))
        {
          lastKey = KEY_NUM2;
          keyPressed(KEY_NUM2);
        }
        else if ((x > 144) && (x < 216) && (y > y2) && (y < y2 + 60))
        {
          lastKey = KEY_NUM5;
          keyPressed(KEY_NUM5);
        }
        else if ((x > 144) && (x < 216) && (y > y2 + 60))
        {
          lastKey = KEY_NUM8;
          keyPressed(KEY_NUM8);
        }
        else if ((x > 216) && (x < 288) && (y < y2))
        {
          lastKey = KEY_NUM3;
          keyPressed(KEY_NUM3);
        }
        else if ((x > 216) && (x < 288) && (y > y2) && (y < y2 + 60))
        {
          lastKey = KEY_NUM6;
          keyPressed(KEY_NUM6);
        }
        else if ((x > 216) && (x < 288) && (y > y2 + 60))
        {
          lastKey = KEY_NUM9;
          keyPressed(KEY_NUM9);
        }
        // This is a separate test, but an x above 288 matches none of the earlier cells, so one
        // touch still sends at most one key.
        if ((x > 288) && (y < y2)) {
          keyPressed(-7);
        } else if ((x > 288) && (y > y2) && (y < y2 + 60))
        {
          lastKey = KEY_NUM0;
          keyPressed(KEY_NUM0);
        }
        else if ((x > 288) && (y > y2 + 60))
        {
          lastKey = KEY_POUND;
          keyPressed(KEY_POUND);
        }
      }
      else if (y > getSoftKeyY())
      {
        // Inside the bar, the left fifth of the width fires the left soft key and the part right
        // of rightLabelWidth + 72 fires the right one. On a 360-pixel screen paint sets
        // rightLabelWidth to 240, so the right area starts past 312. Both go straight to handleKey
        // with type 3, bypassing the key buffers.
        boolean selectRight = x > rightLabelWidth + 72;
        boolean selectLeft = x < instance.getWidth() / 5;
        if ((leftSoftKey != -1) && (selectLeft))
        {
          midlet.handleKey(leftSoftKey, 3);
          return;
        }
        if ((rightSoftKey != -1) && (selectRight))
        {
          midlet.handleKey(rightSoftKey, 3);
          return;
        }
      }
      else
      {
        // Touches above the bar go to the midlet as pointer type 0; release and drag use types 1
        // and 2.
        midlet.handlePointer(x, y, 0);
      }
    }
    catch (Exception e) {}
  }
  
  public final void pointerReleased(int x, int y)
  {
    if (landscape) {
      return;
    }
    
    try
    {
      synchronized (this)
      {
        // Pauses for 10 ms, giving up this monitor while waiting, before any release is reported.
        wait(10L);
      }
      // The key recorded at press time is released first, whatever cell the touch ends on.
      if (lastKey != 0) {
        keyReleased(lastKey);
        lastKey = 0;
      }
      if (y > getSoftKeyY() + barHeight)
      {
        int y2 = getSoftKeyY() + barHeight + 60;
        // the left soft key cell sends no release
        if ((x >= 72) || (y >= y2))
        {
          // These cells mirror pointerPressed, except that the 4 and 6 cells here also accept
          // points on their grid lines.
          if ((x < 72) && (y > y2) && (y < y2 + 60)) {
            keyReleased(-8);
          } else if ((x < 72) && (y > y2 + 60)) {
            keyReleased(KEY_STAR);
          } else if ((x > 72) && (x < 144) && (y < y2)) {
            keyReleased(KEY_NUM1);
          } else if ((x > 72) && (x <= 144) && (y >= y2) && (y <= y2 + 60)) {
            keyReleased(KEY_NUM4);
          } else if ((x > 72) && (x < 144) && (y > y2 + 60)) {
            keyReleased(KEY_NUM7);
          } else if ((x > 144) && (x < 216) && (y < y2)) {
            keyReleased(KEY_NUM2);
          } else if ((x > 144) && (x < 216) && (y > y2) && (y < y2 + 60)) {
            keyReleased(KEY_NUM5);
          } else if ((x > 144) && (x < 216) && (y > y2 + 60)) {
            keyReleased(KEY_NUM8);
          } else if ((x > 216) && (x < 288) && (y < y2)) {
            keyReleased(KEY_NUM3);
          } else if ((x >= 216) && (x <= 288) && (y >= y2) && (y <= y2 + 60)) {
            keyReleased(KEY_NUM6);
          } else if ((x > 216) && (x < 288) && (y > y2 + 60)) {
            keyReleased(KEY_NUM9);
          }
        }
        // Like the left one, the right soft-key cell sends no release.
        if ((x > 288) && (y < y2)) {
          return;
        }
        if ((x > 288) && (y > y2) && (y < y2 + 60))
        {
          keyReleased(KEY_NUM0);
          return;
        }
        if ((x > 288) && (y > y2 + 60)) {
          keyReleased(KEY_POUND);
        }
      }
      else
      {
        // Every other release, including one inside the soft-key bar, goes to the midlet as
        // pointer type 1.
        midlet.handlePointer(x, y, 1);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Dragging over a keypad cell reports that cell's key as a repeat, so sliding across the grid
   * can repeat several different keys; the soft-key cells are skipped.
   */
  public final void pointerDragged(int x, int y)
  {
    if (landscape) {
      return;
    }
    
    try
    {
      if (y > getSoftKeyY() + barHeight)
      {
        int y2 = getSoftKeyY() + barHeight + 60;
        if ((x >= 72) || (y >= y2))
        {
          if ((x < 72) && (y > y2) && (y < y2 + 60)) {
            keyRepeated(-8);
          } else if ((x < 72) && (y > y2 + 60)) {
            keyRepeated(KEY_STAR);
          } else if ((x > 72) && (x < 144) && (y < y2)) {
            keyRepeated(KEY_NUM1);
          } else if ((x > 72) && (x < 144) && (y > y2) && (y < y2 + 60)) {
            keyRepeated(KEY_NUM4);
          } else if ((x > 72) && (x < 144) && (y > y2 + 60)) {
            keyRepeated(KEY_NUM7);
          } else if ((x > 144) && (x < 216) && (y < y2)) {
            keyRepeated(KEY_NUM2);
          } else if ((x > 144) && (x < 216) && (y > y2) && (y < y2 + 60)) {
            keyRepeated(KEY_NUM5);
          } else if ((x > 144) && (x < 216) && (y > y2 + 60)) {
            keyRepeated(KEY_NUM8);
          } else if ((x > 216) && (x < 288) && (y < y2)) {
            keyRepeated(KEY_NUM3);
          } else if ((x > 216) && (x < 288) && (y > y2) && (y < y2 + 60)) {
            keyRepeated(KEY_NUM6);
          } else if ((x > 216) && (x < 288) && (y > y2 + 60)) {
            keyRepeated(KEY_NUM9);
          }
        }
        if ((x > 288) && (y < y2)) {
          return;
        }
        if ((x > 288) && (y > y2) && (y < y2 + 60))
        {
          keyRepeated(KEY_NUM0);
          return;
        }
        if ((x > 288) && (y > y2 + 60)) {
          keyRepeated(KEY_POUND);
        }
      }
      else
      {
        // Drags above the keypad go to the midlet as pointer type 2.
        midlet.handlePointer(x, y, 2);
      }
    }
    catch (Exception e) {}
  }
  
  private static void closePlayer(Player p)
  {
    if (p != null) {
      try
      {
        p.close();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Synchronized on the instance, the same monitor that flushKeyQueues takes, so the buffers are
   * never read halfway through an update.
   */
  protected final synchronized void keyPressed(int key)
  {
    if (landscape) {
      return;
    }
    // Grows the held-key array by one slot, so it never overflows however many keys are held.
    if (++keyQueueSize >= keyQueue.length)
    {
      int[] aux = keyQueue;
      keyQueue = new int[aux.length + 1];
      System.arraycopy(aux, 0, keyQueue, 0, aux.length);
    }
    keyQueue[keyQueueSize] = key;
    // A sixth press before the next flush is still recorded as held but is never reported as
    // pressed.
    if (pressedCount < 4) {
      pressedKeys[(++pressedCount)] = key;
    }
    hasPressed = true;
  }
  
  /**
   * Shifts later entries down over the released key. For example, held keys [5, 7, 9] and a
   * release of 7 leave [5, 9] with keyQueueSize 1.
   */
  protected final synchronized void keyReleased(int key)
  {
    if (landscape) {
      return;
    }
    int count = 0;
    for (int i = 0; i <= keyQueueSize; i++)
    {
      if (keyQueue[i] == key) {
        count++;
      }
      if (i + count <= keyQueueSize) {
        keyQueue[i] = keyQueue[(i + count)];
      }
    }
    keyQueueSize -= count;
    // The release is buffered even when the key was not in the held list.
    if (releasedCount < 4) {
      releasedKeys[(++releasedCount)] = key;
    }
    hasReleased = true;
  }
  
  protected final synchronized void keyRepeated(int key)
  {
    if (landscape) {
      return;
    }
    // Soft keys never produce repeat events.
    if ((key != -6) && (key != -7))
    {
      if (repeatedCount < 4) {
        repeatedKeys[(++repeatedCount)] = key;
      }
      hasRepeated = true;
    }
  }
  
  public final void paint(Graphics graphics)
  {
    // A repaint that updateLayout did not start draws nothing.
    if (repainting)
    {
      if (landscape)
      {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        graphics.setColor(0);
        graphics.setFont(font);
        if (landscapeLines == null) {
          // The message is wrapped here only when updateLayout has not already done it, and this
          // path uses seven-eighths of the width instead of five-sixths.
          landscapeLines = wrapText(formatMessage(loadString(381), new String[] { loadString(5) }), screenWidth - screenWidth / 8, font);
        }
        // Centres the block of wrapped lines vertically and each line horizontally.
        int lineY = instance.getHeight() / 2 - landscapeLines.length * font.getHeight() / 2;
        for (int i = 0; i < landscapeLines.length; i++)
        {
          int lineX = instance.getWidth() / 2 - font.stringWidth(landscapeLines[i]) / 2;
          graphics.drawString(landscapeLines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
          lineY += font.getHeight();
        }
        return;
      }
      // The midlet draws the whole frame first, and the bar and keypad are then drawn over its
      // bottom part.
      midlet.paint(graphics);
      int width = instance.getWidth();
      int labelBottom = getSoftKeyY() + barHeight - 2;
      // Clips to the area above the keypad so the labels cannot spill onto it.
      graphics.setClip(0, 0, instance.getWidth(), getSoftKeyY() + barHeight);
      graphics.setColor(16777215);
      graphics.fillRect(0, getSoftKeyY(), instance.getWidth(), barHeight);
      graphics.setFont(font);
      if (leftSoftKey != -1)
      {
        // Each label's bottom edge sits three pixels above the bar's bottom edge.
        int labelY = labelBottom - 1;
        leftLabelWidth = font.stringWidth(leftLabel);
        // outline first, then the label on top
        graphics.setColor(0);
        // The four offset copies give the white label a one-pixel black outline.
        graphics.drawString(leftLabel, 2, labelY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(leftLabel, 3, labelY - 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(leftLabel, 4, labelY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(leftLabel, 3, labelY + 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(leftLabel, 3, labelY, Graphics.BOTTOM | Graphics.LEFT);
        // Holds the width between a third and half of the screen. On a 240-pixel screen, a
        // 30-pixel label gives 80 and a 150-pixel label gives 120.
        leftLabelWidth = Math.max(Math.min(leftLabelWidth, instance.getWidth() / 2), instance.getWidth() / 3);
      }
      if (rightSoftKey != -1)
      {
        int labelX = width - 2;
        int labelY = labelBottom - 1;
        rightLabelWidth = font.stringWidth(rightLabel);
        graphics.setColor(0);
        graphics.drawString(rightLabel, labelX - 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(rightLabel, labelX, labelY - 1, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(rightLabel, labelX + 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(rightLabel, labelX, labelY + 1, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(16777215);
        graphics.drawString(rightLabel, labelX, labelY, Graphics.BOTTOM | Graphics.RIGHT);
        // Math.min caps the value at half the screen, which is below two thirds, so Math.max
        // always yields twice a third of the width: 240 on a 360-pixel screen.
        rightLabelWidth = Math.max(Math.min(rightLabelWidth, instance.getWidth() / 2), instance.getWidth() / 3 << 1);
      }
      graphics.setClip(0, 0, instance.getWidth(), instance.getHeight());
      graphics.setColor(0, 0, 0);
      // The black fill behind the keypad image shows through any transparent pixels.
      graphics.fillRect(0, getSoftKeyY() + barHeight, instance.getWidth(), keypadImage.getHeight());
      graphics.drawImage(keypadImage, 0, getSoftKeyY() + barHeight, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  public static void updateLayout()
  {
    // The first call only records the size; a landscape screen shows the wrapped message and sets
    // landscape, which blocks all input until a later call finds a portrait size.
    if ((screenWidth == 0) && (cachedHeight == 0))
    {
      screenWidth = instance.getWidth();
      cachedHeight = getSoftKeyY();
      // The width is compared with getSoftKeyY rather than the full height. At 360 by 640, with a
      // 19-pixel bar and a 240-pixel keypad, 381 exceeds 360, so the layout counts as portrait.
      if (screenWidth > cachedHeight)
      {
        midlet.setLayoutMode(0);
        midlet.setFullScreen(true);
        String message = loadString(381);
        landscapeLines = wrapText(formatMessage(message, new String[] { loadString(5) }), screenWidth - screenWidth / 6, font);
        landscape = true;
      }
    }
    else if ((screenWidth != instance.getWidth()) || (cachedHeight != getSoftKeyY()))
    {
      // Later calls act only when the width or the bar position has changed. A portrait size
      // clears landscape and switches the midlet to layout mode 1 without full screen.
      screenWidth = instance.getWidth();
      cachedHeight = getSoftKeyY();
      if (screenWidth > cachedHeight)
      {
        midlet.setLayoutMode(0);
        midlet.setFullScreen(true);
        String message = loadString(381);
        landscapeLines = wrapText(formatMessage(message, new String[] { loadString(5) }), screenWidth - screenWidth / 6, font);
        landscape = true;
      }
      else
      {
        midlet.setLayoutMode(1);
        midlet.setFullScreen(false);
        landscape = false;
      }
    }
    // paint draws only while the flag is set, and serviceRepaints waits for that paint to finish
    // before the flag is cleared.
    repainting = true;
    instance.repaint();
    instance.serviceRepaints();
    repainting = false;
  }
  
  protected final void showNotify()
  {
    // The single show that showScreen triggers is consumed here without restarting the midlet.
    if (skipNextShow)
    {
      skipNextShow = false;
      return;
    }
    try
    {
      // Any error from startApp is dropped so the canvas still shows; hideNotify does the same for
      // pauseApp.
      midlet.startApp();
    }
    catch (Throwable e) {}
  }
  
  protected final void hideNotify()
  {
    try
    {
      midlet.pauseApp();
    }
    catch (Throwable e) {}
  }
  
  public static Image loadImage(int index)
  {
    // -1 means no image; any other index names a packed file and chunk, split as in loadResource.
    if (index != -1)
    {
      byte[] bytes = loadResource(index);
      return Image.createImage(bytes, 0, bytes.length);
    }
    return null;
  }
  
  public static DataInputStream openResourceStream(int index)
  {
    if (index != -1) {
      return new DataInputStream(new ByteArrayInputStream(loadResource(index)));
    }
    return null;
  }
  
  /**
   * Empties both soft-key slots, so the next paint draws no labels and touches in the bar fire
   * nothing.
   */
  public static void resetSoftKeys()
  {
    leftSoftKey = -1;
    leftLabel = null;
    rightSoftKey = -1;
    rightLabel = null;
  }
  
  public static byte[] readRecord(String id)
  {
    // Marks the midlet busy; nothing here clears the flag.
    GameMidlet.busy = true;
    byte[] bytes = null;
    try
    {
      // Opens the store without creating it, so a missing store returns null; only record 1 is
      // read, which is the record saveRecord writes into a freshly created store.
      RecordStore store = RecordStore.openRecordStore(id, false);
      bytes = store.getRecord(1);
      store.closeRecordStore();
    }
    catch (Exception e) {}
    return bytes;
  }
  
  public static byte[] loadResource(int index)
  {
    if (index != -1)
    {
      // high 16 bits select the resource file, low 16 bits the chunk in it
      int chunkGroup = index >>> 16;
      int chunkIndex = index & 0xFFFF;
      // For example, index 0x20005 loads file r2 and returns its chunk 5.
      String name = new StringBuffer().append("r").append(chunkGroup).toString();
      loadResourceFile(name);
      return getResourceChunk(chunkIndex);
    }
    return null;
  }
  
  public static int mapKeyCode(int code)
  {
    // Digits, star and pound pass through unchanged.
    if (((code < KEY_NUM0) || (code > KEY_NUM9)) && (code != KEY_STAR) && (code != KEY_POUND))
    {
      int action = 0;
      try
      {
        action = instance.getGameAction(code);
      }
      catch (Exception e) {}
      // Other keys map by game action onto the keypad: FIRE to 5, UP to 2, DOWN to 8, LEFT to 4
      // and RIGHT to 6. Any other action, a code with no action, or a failed lookup gives 0.
      if (action != 0)
      {
        int result = 0;
        if (action == FIRE) {
          result = KEY_NUM5;
        } else if (action == UP) {
          result = KEY_NUM2;
        } else if (action == DOWN) {
          result = KEY_NUM8;
        } else if (action == LEFT) {
          result = KEY_NUM4;
        } else if (action == RIGHT) {
          result = KEY_NUM6;
        }
        return result;
      }
      return 0;
    }
    return code;
  }
  
  public static int getScreenWidth()
  {
    return instance.getWidth();
  }
  
  public static String formatMessage(String template, String[] params)
  {
    try
    {
      // With one parameter only the first %U is replaced. With several, the first %0U, %1U and so
      // on are replaced, so "%0U of %1U" with 3 and 9 gives "3 of 9". A null params array leaves
      // the template unchanged.
      if (params.length == 1) {
        return replaceToken(template, "%U", params[0]);
      }
      for (int i = 0; i < params.length; i++) {
        template = replaceToken(template, new StringBuffer().append("%").append(i).append("U").toString(), params[i]);
      }
    }
    catch (Exception e) {}
    return template;
  }
  
  public static int getSoftKeyY()
  {
    // This is the top of the bar: the canvas height minus the bar height and the keypad image
    // height, for example 640 - 19 - 240 = 381.
    return instance.getHeight() - barHeight - keypadImage.getHeight();
  }
  
  public static String[][] getLanguageTable()
  {
    return languageTable;
  }
  
  /**
   * All buffered presses are delivered before the releases, and the releases before the repeats,
   * so the original interleaving across event types is lost.
   */
  public static void flushKeyQueues()
  {
    synchronized (instance)
    {
      if (hasPressed)
      {
        for (int i = 0; i <= pressedCount; i++)
        {
          flushKeys(3);
          int key = pressedKeys[i];
          // Soft-key presses go with type 3 to whatever button setSoftKey placed on that side, and
          // are dropped when that side is empty; other presses go as type 0.
          if (key == -6)
          {
            if (leftSoftKey != -1) {
              midlet.handleKey(leftSoftKey, 3);
            }
          }
          else if (key == -7)
          {
            if (rightSoftKey != -1) {
              midlet.handleKey(rightSoftKey, 3);
            }
          }
          else {
            midlet.handleKey(key, 0);
          }
        }
        hasPressed = false;
        pressedCount = -1;
      }
      if (hasReleased)
      {
        for (int i = 0; i <= releasedCount; i++)
        {
          int key = releasedKeys[i];
          // Removes the released key from the held list again, as keyReleased does, then reports
          // it as type 1 unless it is a soft key.
          int count = 0;
          for (int j = 0; j <= keyQueueSize; j++)
          {
            if (keyQueue[j] == key) {
              count++;
            }
            if (j + count <= keyQueueSize) {
              keyQueue[j] = keyQueue[(j + count)];
            }
          }
          keyQueueSize -= count;
          if ((key != -6) && (key != -7)) {
            midlet.handleKey(key, 1);
          }
        }
        hasReleased = false;
        releasedCount = -1;
      }
      if (hasRepeated)
      {
        for (int i = 0; i <= repeatedCount; i++)
        {
          int key = repeatedKeys[i];
          midlet.handleKey(key, 2);
        }
        hasRepeated = false;
        repeatedCount = -1;
      }
    }
  }
  
  public static void loadResources()
  {
    GameMidlet.busy = true;
    appProperties = new String[24];
    try
    {
      // File p holds records made of one key byte and one UTF string, read until end of file.
      InputStream is = instance.getClass().getResourceAsStream("p");
      if (is != null)
      {
        DataInputStream dis = new DataInputStream(is);
        try
        {
          for (;;)
          {
            byte key = dis.readByte();
            // Key byte 1 fills slot 0. A key outside 1 to 24 throws, and the outer catch stops
            // reading while keeping the earlier entries.
            appProperties[(key - 1)] = dis.readUTF();
          }
        }
        catch (EOFException e)
        {
          dis.close();
        }
      }
    }
    catch (Exception e) {}
    for (int i = 1; i <= 24; i++)
    {
      // Application properties DCHOC-1 to DCHOC-24 override the matching entries from p.
      String property = GameMidlet.midletApp.getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
      if (property != null) {
        appProperties[(i - 1)] = property;
      }
    }
    int count = 0;
    Vector langEntries = new Vector();
    // Collects strings 0, 1 and 350 from each language in turn. Language 0 always gets a row, and
    // another language is added while file l<count>_0 exists. That check also caches the file, so
    // the next pass's loadString(0) reuses it.
    do
    {
      languageIndex = count;
      langEntries.addElement(loadString(0));
      langEntries.addElement(loadString(1));
      langEntries.addElement(loadString(350));
      count++;
    } while (loadResourceFile(new StringBuffer().append("l").append(count).append("_0").toString()));
    languageTable = new String[count][2];
    languageNames = new String[count];
    int idx = 0;
    int selectedLang = 0;
    for (int i = 0; i < count; i++)
    {
      languageTable[i][0] = ((String)langEntries.elementAt(idx++));
      languageNames[i] = ((String)langEntries.elementAt(idx++));
      // The starting language is the one whose string 1 equals property 7; with no match it is
      // language 0.
      if (languageNames[i].equals(appProperties[6])) {
        selectedLang = i;
      }
      languageTable[i][1] = ((String)langEntries.elementAt(idx++));
    }
    languageIndex = selectedLang;
    valueTable = new Hashtable();
    leftSoftKey = -1;
    rightSoftKey = -1;
    // The soft-key bar is the font's height plus 6 pixels.
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    barHeight = font.getHeight() + 2 + 2 + 2;
    // The keypad image is chunk 1 of file r3, since 196609 is 3 << 16 | 1.
    keypadImage = loadImage(196609);
  }
  
  // A resource file starts with its total length, the chunk count and a table of chunk offsets.
  private static byte[] getResourceChunk(int index)
  {
    // The total comes from the array's length because loadResourceFile leaves the first four bytes
    // zero. Bytes 4 to 7 hold the chunk count, and entry i of the offset table sits at 8 + 4i,
    // counted from the start of the file.
    int totalLength = resourceData.length;
    int count = readInt(4);
    int offset = readInt(8 + (index << 2));
    // Each chunk runs to the next offset, and the last one to the end of the data. With three
    // chunks at 20, 50 and 90 in 120 bytes, chunk 1 is 40 bytes and chunk 2 is 30.
    int length;
    if (index == count - 1) {
      length = totalLength - offset;
    } else {
      length = readInt(8 + (index << 2) + 4) - offset;
    }
    byte[] chunk = new byte[length];
    System.arraycopy(resourceData, offset, chunk, 0, length);
    return chunk;
  }
  
  public static void clearResourceData()
  {
    // Clearing the name forces the next request to read its file again.
    currentResourceName = null;
    resourceData = null;
  }
  
  public static int getVolume()
  {
    return volume;
  }
  
  public static void setVolume(int newVolume)
  {
    volume = newVolume;
    // Zero closes the player and forgets the track, so raising the volume later plays nothing
    // until playMusic is called.
    if (newVolume == 0)
    {
      releasePlayer();
    }
    else
    {
      closePlayer(player);
      if ((volume != 0) && (player != null)) {
        try
        {
          // The close just above always leaves the player CLOSED, so it is built again at the new
          // volume.
          if (player.getState() == Player.CLOSED)
          {
            // The rebuilt player starts the same track from the beginning with the stored loop
            // count.
            player = startPlayer(playerId, loopCount, volume);
          }
          else
          {
            player.start();
          }
        }
        catch (Exception e) {}
      }
    }
  }
  
  /**
   * Player events are ignored.
   */
  public final void playerUpdate(Player p, String event, Object data) {}
  
  public static String loadString(int index)
  {
    // -1 gives null and -2 an empty string; other indexes split as in loadResource but read from
    // l<language>_<group>.
    if (index == -1) {
      return null;
    }
    if (index == -2) {
      return "";
    }
    try
    {
      int chunkGroup = index >>> 16;
      int chunkIndex = index & 0xFFFF;
      // Loading a string file replaces any cached resource file, so alternating between images and
      // strings rereads files.
      loadResourceFile(new StringBuffer().append("l").append(languageIndex).append("_").append(chunkGroup).toString());
      byte[] bytes = getResourceChunk(chunkIndex);
      // Each string chunk holds one writeUTF-encoded string; any failure returns null.
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
      String result = stream.readUTF();
      stream.close();
      return result;
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Breaks text greedily by pixel width. Character widths are summed until wrapWidth is reached,
   * then the line ends before the last space, or one character back when there is none. With
   * 6-pixel characters and wrapWidth 20, "ab cd" becomes "ab" and "cd". Empty text gives one empty
   * line.
   */
  private static String[] wrapText(String text, int wrapWidth, Font f)
  {
    int lineStart = 0;
    int lineEnd = 0;
    int totalChars = text.length();
    Vector lines = new Vector();
    if (text.length() == 0) {
      lines.addElement(text);
    }
    while (lineEnd < totalChars)
    {
      // line breaks are written as the two characters backslash and n
      lineEnd = text.indexOf("\\n", lineStart);
      if (lineEnd == -1) {
        lineEnd = totalChars;
      }
      int done = 0;
      while (done == 0)
      {
        int i = lineStart;
        int charTotalWidth = 0;
        int lastSpace = -1;
        while ((charTotalWidth < wrapWidth) && (i < lineEnd))
        {
          char ch = text.charAt(i);
          charTotalWidth += f.charWidth(ch);
          i++;
          if (ch == ' ') {
            lastSpace = i;
          }
        }
        // The segment fits when the scan reaches its end within the width.
        if ((i == lineEnd) && (charTotalWidth <= wrapWidth)) {
          done = 1;
        }
        else if (lastSpace != -1) {
          // Ends the line at the space itself, which the i++ below then skips.
          i = lastSpace - 1;
        } else {
          i--;
        }
        lines.addElement(text.substring(lineStart, i));
        if ((done != 0) && (i < totalChars)) {
          // Steps over the two characters of the line-break marker.
          i += 2;
        } else if (lastSpace != -1) {
          i++;
        }
        lineStart = i;
      }
    }
    String[] wrappedLines = new String[lines.size()];
    for (int k = 0; k < wrappedLines.length; k++) {
      wrappedLines[k] = ((String)lines.elementAt(k));
    }
    return wrappedLines;
  }
  
  private static boolean loadResourceFile(String resourceFile)
  {
    // A repeated request for the cached file returns at once without reading anything.
    if (resourceFile.equals(currentResourceName)) {
      return true;
    }
    GameMidlet.busy = true;
    // The cache is emptied first, so a failed load leaves nothing cached and returns false.
    currentResourceName = null;
    resourceData = null;
    try
    {
      resourceData = new byte[4];
      InputStream stream = instance.getClass().getResourceAsStream(resourceFile);
      if (stream != null)
      {
        int read = 0;
        stream.read(resourceData, 0, 4);
        int totalLength = readInt(0);
        read = 4;
        // The four length bytes are not copied into the new array, so its first four bytes stay
        // zero, and the rest of the file fills positions 4 onward.
        resourceData = new byte[totalLength];
        while (read < totalLength) {
          read += stream.read(resourceData, read, totalLength - read);
        }
        stream.close();
        currentResourceName = resourceFile;
        return true;
      }
    }
    catch (Exception e) {}
    return false;
  }
  
  private static int readInt(int offset)
  {
    // Reads a big-endian 32-bit value from the cached file at the given offset.
    return (resourceData[offset] & 0xFF) << 24 | (resourceData[(offset + 1)] & 0xFF) << 16 | (resourceData[(offset + 2)] & 0xFF) << 8 | resourceData[(offset + 3)] & 0xFF;
  }
  
  public static void lockSave()
  {
    saveLocked = true;
  }
  
  public static void flushKeys(int key)
  {
    // Only 0 acts: every held key is reported released with type 1, and the held list is emptied.
    // Any other value does nothing.
    if (key == 0)
    {
      for (int i = 0; i <= keyQueueSize; i++) {
        midlet.handleKey(keyQueue[i], 1);
      }
      keyQueueSize = -1;
    }
  }
  
  public static void setLanguageIndex(int index)
  {
    languageIndex = index;
  }
  
  public static int getLanguageIndex()
  {
    return languageIndex;
  }
  
  public static Settings getOptions()
  {
    // Created on first use and shared afterwards.
    if (options == null) {
      options = new Settings();
    }
    return options;
  }
  
  public static String getSoftKeyLabel(int type)
  {
    String value = null;
    // The type argument is not used. Only the third row of ids is read, indexed by property 22.
    int[][] labelIds = { { -1, -2, -2, -2, -2 }, { -1, -2, -2, -2, -1 }, { -1, 382, -2, 383, 384 } };
    int band = 0;
    String bandStr;
    if ((bandStr = appProperties[21]) != null)
    {
      band = Integer.parseInt(bandStr);
      // A one-character string counts as no label; a missing property or a missing label gives an
      // empty string.
      if (((value = loadString(labelIds[2][band])) != null) && (value.length() == 1)) {
        value = null;
      }
    }
    if (value != null) {
      return value;
    }
    return "";
  }
  
  public static void showScreen(boolean buffered)
  {
    instance.setFullScreenMode(true);
    ready = false;
    // setCurrent will trigger showNotify, and this flag tells it to skip startApp.
    skipNextShow = true;
    Display.getDisplay(GameMidlet.midletApp).setCurrent(instance);
  }
  
  public static void putLabelEntry(int key, int labelId, int priority)
  {
    // The three tagged keys hold the label id, its text in the current language and its priority;
    // a key of 0x1000000 or more would overlap another tag.
    valueTable.put(new Integer(0x0 | key), new Integer(labelId));
    valueTable.put(new Integer(0x1000000 | key), loadString(labelId));
    valueTable.put(new Integer(0x3000000 | key), new Integer(priority));
  }
  
  public static void putLanguageString(String text)
  {
    // Replaces the text of button 0 and, if button 0 is on a soft key, the shown label too;
    // 16777216 is 0x1000000 | 0.
    valueTable.put(new Integer(16777216), text);
    if (leftSoftKey == 0) {
      leftLabel = text;
    }
    if (rightSoftKey == 0) {
      rightLabel = text;
    }
  }
  
  public static int getLabelValue(int key)
  {
    // A key never given to putLabelEntry finds no entry, and intValue then throws.
    Integer value = (Integer)valueTable.get(new Integer(0x3000000 | key));
    return value.intValue();
  }
  
  public static String getAppProperty(int key)
  {
    return appProperties[(key - 1)];
  }
  
  /**
   * Mode 1 puts the button in the left slot, and any mode other than 0 or 1 puts it in the right.
   * In mode 0, priority 0 or 1 goes left if the left slot is empty or holds a higher value, and
   * goes right otherwise. Any other priority goes right if that slot is empty or if it exceeds the
   * right occupant's value, and goes left otherwise.
   */
  public static void setSoftKey(int buttonIndex, int mode)
  {
    String label = (String)valueTable.get(new Integer(0x1000000 | buttonIndex));
    Integer priorityValue = (Integer)valueTable.get(new Integer(0x3000000 | buttonIndex));
    int priority = priorityValue.intValue();
    boolean allowed = true;
    int resetIndex = -1;
    if (mode == 0)
    {
      if ((priority == 0) || (priority == 1))
      {
        if (leftSoftKey != -1)
        {
          if (priority < leftSoftValue) {
            resetIndex = leftSoftKey;
          } else {
            allowed = false;
          }
        }
      }
      else if (rightSoftKey == -1) {
        allowed = false;
      } else if (priority > rightSoftValue) {
        resetIndex = rightSoftKey;
        allowed = false;
      }
      // resetSoftKeys clears both slots, and only the displaced button is placed again. For
      // example, with A at priority 1 on the left, B on the right and C at 0 arriving, A moves
      // right, C goes left and B is dropped.
      if (resetIndex != -1)
      {
        resetSoftKeys();
        if (allowed) {
          setSoftKey(resetIndex, 3);
        } else {
          setSoftKey(resetIndex, 1);
        }
      }
    }
    else if (mode == 1)
    {
      allowed = true;
    }
    else
    {
      allowed = false;
    }
    if (allowed)
    {
      leftSoftKey = buttonIndex;
      leftLabel = label;
      leftSoftValue = priority;
    }
    else
    {
      rightSoftKey = buttonIndex;
      rightLabel = label;
      rightSoftValue = priority;
    }
  }
  
  private static String replaceToken(String input, String token, String replacement)
  {
    // Replaces only the first occurrence; with no match the input is returned unchanged.
    int index = input.indexOf(token);
    if (index >= 0) {
      return new StringBuffer().append(input.substring(0, index)).append(replacement).append(input.substring(index + token.length())).toString();
    }
    return input;
  }
  
  private static Player createPlayer(int resourceIndex)
  {
    try
    {
      // Every track is opened as audio/midi, the first MIME type, with this canvas as its
      // listener; any failure gives null.
      Player p = Manager.createPlayer(new ByteArrayInputStream(loadResource(resourceIndex)), mimeTypes[0]);
      p.addPlayerListener(instance);
      return p;
    }
    catch (Exception e) {}
    return null;
  }
  
  private static Player startPlayer(int resourceIndex, int playCount, int volLevel)
  {
    Player p = null;
    try
    {
      p = createPlayer(resourceIndex);
      // A null player from createPlayer throws here and is caught, so null is returned; a failure
      // after creation returns the partly set-up player.
      if (p.getState() != Player.PREFETCHED) {
        p.prefetch();
      }
      p.setLoopCount(playCount);
      VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
      if (vc != null) {
        // Volume steps of 20 map onto the control's 0 to 100 level.
        vc.setLevel(volLevel * 20);
      }
      p.start();
    }
    catch (Exception e) {}
    return p;
  }
  
  public static void playMusic(int resourceIndex, int playCount)
  {
    // When muted or given -1, nothing plays and the current player is left alone.
    if ((volume == 0) || (resourceIndex == -1)) {
      return;
    }
    closePlayer(null);
    releasePlayer();
    // The loop count and track are kept so setVolume can rebuild the player.
    loopCount = playCount;
    player = startPlayer(resourceIndex, loopCount, volume);
    playerId = resourceIndex;
  }
  
  public static void stopMusic()
  {
    closePlayer(null);
  }
  
  public static void stopPlayer()
  {
    // Stops without closing, so player and playerId stay set.
    if (player != null) {
      try
      {
        player.stop();
      }
      catch (Exception e) {}
    }
  }
  
  public static void releasePlayer()
  {
    closePlayer(player);
    playerId = -1;
    player = null;
  }
  
  public static void setMidlet(GameMidlet midlet)
  {
    // Creates the single canvas on the first call only; later calls just replace the midlet. This
    // must run before any method that uses instance.
    if (instance == null) {
      instance = new GameScreen();
    }
    GameScreen.midlet = midlet;
  }
  
  public static void saveRecord(String id, byte[] data, int override)
  {
    GameMidlet.busy = true;
    // While saving is locked, only override 1 writes.
    if ((saveLocked) && (override != 1)) {
      return;
    }
    try
    {
      // Deleting first means the data becomes the only record of a fresh store, the record 1 that
      // readRecord reads; null data just deletes the store.
      RecordStore.deleteRecordStore(id);
    }
    catch (Exception e) {}
    if (data != null) {
      try
      {
        RecordStore store = RecordStore.openRecordStore(id, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }
}
