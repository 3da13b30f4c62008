import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Starts the game once for the whole test run, as the host starts it, and reads its screen and
 * GameScreen's private state.
 */
final class Game
{
  private static GameScreen screen;
  static int musicAtStart;
  
  static GameScreen start() throws Exception
  {
    if (screen == null)
    {
      Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "360", "640", "GameMidlet" });
      for (int i = 0; (i < 100) && !(Display.getDisplay(GameMidlet.midletApp).getCurrent() instanceof GameScreen); i++) {
        Thread.sleep(100L);
      }
      screen = (GameScreen)Display.getDisplay(GameMidlet.midletApp).getCurrent();
      musicAtStart = musicState();
      frames();
    }
    return screen;
  }
  
  static void frames() throws InterruptedException
  {
    Thread.sleep(300L);
  }
  
  /** Reads the screen on the thread that paints it, so that no frame is read half drawn. */
  static int pixel(final int x, final int y) throws InterruptedException
  {
    final int[] rgb = new int[1];
    synchronized (rgb)
    {
      Display.getDisplay(GameMidlet.midletApp).callSerially(new Runnable()
      {
        public void run()
        {
          synchronized (rgb)
          {
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
            rgb.notify();
          }
        }
      });
      rgb.wait(5000L);
    }
    return rgb[0] & 0xFFFFFF;
  }
  
  /** Turns the screen as the emulator's Resize does, then waits until the game loop has seen it. */
  static void resize(int width, int height) throws Exception
  {
    ((DeviceDisplayImpl)DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
    MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    Boolean landscape = Boolean.valueOf(width > height);
    for (int i = 0; (i < 100) && !landscape.equals(field("landscape")); i++) {
      Thread.sleep(50L);
    }
    frames();
  }
  
  static Object field(String name) throws Exception
  {
    Field field = GameScreen.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }
  
  static void setField(String name, Object value) throws Exception
  {
    Field field = GameScreen.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
  
  static Player player() throws Exception
  {
    return (Player)field("player");
  }
  
  /** The music's state once the game loop has had time to start it, as a closing player can be slow. */
  static int musicState() throws Exception
  {
    for (int i = 0; (i < 100) && ((player() == null) || (player().getState() != Player.STARTED)); i++) {
      Thread.sleep(50L);
    }
    return player() == null ? Player.CLOSED : player().getState();
  }
}
