/*
 * Sets up GameScreen on the first start and then runs a frame loop on its own thread, which
 * flushes queued input and updates the layout about every 50 ms. Keys and touches move a white
 * 8-pixel marker over a blue area above the soft-key bar. Two soft-key commands toggle the sound,
 * which is saved as one byte, or end the game. The marker, the busy flag and the layout mode are
 * static state shared by the loop, the input handlers and paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
  extends MIDlet
  implements Runnable
{
  static GameMidlet midletApp;
  /**
   * The loop clears this after one frame, and that frame skips its sleep.
   */
  static boolean busy;
  /**
   * Tells the first startApp, which does all the setup, apart from later resumes.
   */
  private static boolean started;
  private static boolean running;
  private static int layoutMode = 1;
  /**
   * Marker centre in screen pixels, moved 4 pixels per direction key or set by a touch.
   */
  private static int markerX;
  private static int markerY;
  
  public GameMidlet()
  {
    midletApp = this;
  }
  
  public void startApp()
  {
    if (started)
    {
      // A resume plays the remembered track again, unless the landscape message covers the game.
      if (layoutMode != 0) {
        GameScreen.setVolume(GameScreen.getVolume());
      }
      return;
    }
    started = true;
    GameScreen.setMidlet(this);
    GameScreen.loadResources();
    byte[] saved = GameScreen.readRecord("sound");
    // With no saved record the volume is 5.
    GameScreen.setVolume(saved == null ? 5 : saved[0]);
    GameScreen.putLabelEntry(0, 2, 0);
    GameScreen.putLabelEntry(1, 3, 2);
    // Side 0 leaves placement to GameScreen; command 0 ends up on the left key, where
    // GameMidletTest taps it.
    GameScreen.setSoftKey(0, 0);
    GameScreen.setSoftKey(1, 0);
    markerX = GameScreen.getScreenWidth() / 2;
    // On a 360-wide screen the marker starts at x 180, halfway down the area above the bar.
    markerY = GameScreen.getSoftKeyY() / 2;
    GameScreen.showScreen(true);
    GameScreen.playMusic(196608, -1);
    running = true;
    new Thread(this).start();
  }
  
  public void pauseApp()
  {
    GameScreen.stopPlayer();
  }
  
  public void destroyApp(boolean unconditional)
  {
    running = false;
    GameScreen.releasePlayer();
  }
  
  public void run()
  {
    while (running)
    {
      GameScreen.flushKeyQueues();
      GameScreen.updateLayout();
      // A frame that read or wrote storage has spent its time already.
      if (busy) {
        busy = false;
      } else {
        try
        {
          Thread.sleep(50L);
        }
        catch (InterruptedException e) {}
      }
    }
  }
  
  public void handleKey(int key, int type)
  {
    // Type 3 is a soft-key command: 0 turns the sound off or on, 1 ends the game.
    if (type == 3)
    {
      if (key == 0)
      {
        if (GameScreen.getVolume() == 0)
        {
          GameScreen.setVolume(5);
          // playMusic is needed here because volume 0 discards the track and raising the volume
          // alone does not rebuild it.
          GameScreen.playMusic(196608, -1);
        }
        else
        {
          GameScreen.setVolume(0);
        }
        // With a third argument of 0, the write is skipped while saves are locked.
        GameScreen.saveRecord("sound", new byte[] { (byte)GameScreen.getVolume() }, 0);
      }
      else if (key == 1)
      {
        // Stops the loop and releases the player before the end is reported.
        destroyApp(true);
        notifyDestroyed();
      }
    }
    else if (type != 1)
    {
      // Direction keys map onto digits 2, 4, 6 and 8, so both kinds of key move the marker.
      int digit = GameScreen.mapKeyCode(key);
      if (digit == Canvas.KEY_NUM2) {
        markerY -= 4;
      } else if (digit == Canvas.KEY_NUM8) {
        markerY += 4;
      } else if (digit == Canvas.KEY_NUM4) {
        markerX -= 4;
      } else if (digit == Canvas.KEY_NUM6) {
        markerX += 4;
      }
    }
  }
  
  public void handlePointer(int x, int y, int type)
  {
    // Type 1, and touches on or below the bar, leave the marker alone.
    if ((type != 1) && (y < GameScreen.getSoftKeyY()))
    {
      markerX = x;
      markerY = y;
    }
  }
  
  public void paint(Graphics g)
  {
    int width = GameScreen.getScreenWidth();
    g.setColor(0, 64, 128);
    g.fillRect(0, 0, width, GameScreen.getSoftKeyY());
    g.setColor(16777215);
    g.drawString(GameScreen.loadString(5), width / 2, 4, Graphics.TOP | Graphics.HCENTER);
    g.fillRect(markerX - 4, markerY - 4, 8, 8);
  }
  
  public void setLayoutMode(int mode)
  {
    layoutMode = mode;
  }
  
  public void setFullScreen(boolean full)
  {
    // The music stops while the landscape message covers the game and starts again in portrait.
    if (full) {
      GameScreen.stopPlayer();
    } else {
      GameScreen.setVolume(GameScreen.getVolume());
    }
  }
}
