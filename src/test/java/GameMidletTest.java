/*
 * Drives the running game through GameScreen's input methods and checks the results by reading
 * pixels of the emulated screen and the music player's state. Game.start launches the game once
 * for the whole run, so state carries from test to test. Each test therefore places the marker
 * with a touch first, and any test that turns the screen restores portrait in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class GameMidletTest
{
  /**
   * Matches the background paint fills; WHITE is the marker and the bar.
   */
  private static final int GAME = 0x004080;
  private static final int WHITE = 0xFFFFFF;
  
  @Test
  public void startShowsTheGameTheBarAndTheKeypadAndPlaysMusic() throws Exception
  {
    GameScreen screen = Game.start();
    assertEquals(360, screen.getWidth());
    assertEquals(640, screen.getHeight());
    int barY = GameScreen.getSoftKeyY();
    // Just above the bar is game background, just below it is the white bar, and y 550 falls on
    // the grey keypad.
    assertEquals(GAME, Game.pixel(1, barY - 1));
    assertEquals(WHITE, Game.pixel(180, barY + 2));
    assertEquals(0x808080, Game.pixel(180, 550));
    assertEquals(Player.STARTED, Game.musicAtStart);
  }
  
  @Test
  public void keysMoveTheMarker() throws Exception
  {
    GameScreen screen = Game.start();
    // Puts the marker at a known spot, since earlier tests moved it.
    screen.pointerPressed(100, 100);
    int right = screen.getKeyCode(Canvas.RIGHT);
    screen.keyPressed(right);
    screen.keyRepeated(right);
    screen.keyReleased(right);
    Game.frames();
    assertEquals(GAME, Game.pixel(100, 100));
    assertEquals(WHITE, Game.pixel(108, 100));
    int[] actions = { Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN };
    int[] digits = new int[actions.length];
    for (int i = 0; i < actions.length; i++) {
      digits[i] = GameScreen.mapKeyCode(screen.getKeyCode(actions[i]));
    }
    // Actions without a digit of their own still map: FIRE gives 5, and a code that is already a
    // digit, such as #, passes through unchanged.
    assertArrayEquals(new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM8 },
      digits);
    assertEquals(Canvas.KEY_POUND, GameScreen.mapKeyCode(Canvas.KEY_POUND));
  }
  
  @Test
  public void touchMovesTheMarkerPressesKeypadCellsAndRunsSoftKeys() throws Exception
  {
    GameScreen screen = Game.start();
    screen.pointerPressed(60, 60);
    Game.frames();
    assertEquals(WHITE, Game.pixel(60, 60));
    // The key 6 of the keypad: fourth column, middle row.
    screen.pointerPressed(250, 550);
    screen.pointerReleased(250, 550);
    Game.frames();
    // The centre moves from 60 to 64, so the square covers x 60 to 67: pixel 64 is white and 57,
    // inside the old square, is background again.
    assertEquals(WHITE, Game.pixel(64, 60));
    assertEquals(GAME, Game.pixel(57, 60));
    int barY = GameScreen.getSoftKeyY() + 5;
    // x 20 is the left soft key, which holds the sound command: volume goes from 5 to 0 and the
    // byte 0 is saved.
    screen.pointerPressed(20, barY);
    assertEquals(0, GameScreen.getVolume());
    assertArrayEquals(new byte[] { 0 }, GameScreen.readRecord("sound"));
    screen.pointerPressed(20, barY);
    assertEquals(5, GameScreen.getVolume());
    assertEquals(Player.STARTED, Game.musicState());
  }
  
  @Test
  public void landscapeCoversTheGameAndBlocksInputUntilPortrait() throws Exception
  {
    GameScreen screen = Game.start();
    screen.pointerPressed(100, 100);
    Game.resize(640, 360);
    try
    {
      // In landscape the message's white page covers the game.
      assertEquals(WHITE, Game.pixel(10, 10));
      // Headless keeps its first 360x640 image, which shows the message's left half.
      boolean text = false;
      for (int x = 0; x < 360; x++) {
        // A black pixel anywhere on row 180 counts as message text.
        text |= Game.pixel(x, 180) == 0;
      }
      assertTrue(text);
      assertTrue(Game.player().getState() != Player.STARTED);
      // Input during landscape must not move the marker: back in portrait, 60,60 is still
      // background and 100,100 still white.
      screen.pointerPressed(60, 60);
      screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
      Game.frames();
    }
    finally
    {
      Game.resize(360, 640);
    }
    assertEquals(GAME, Game.pixel(60, 60));
    assertEquals(WHITE, Game.pixel(100, 100));
    assertEquals(Player.STARTED, Game.musicState());
  }
  
  @Test
  public void pauseStopsTheMusicAndResumeGoesOnWithoutASecondStart() throws Exception
  {
    GameScreen screen = Game.start();
    screen.pointerPressed(80, 80);
    // The marker at 80,80 survives hide and show, so the resume did not run the first-start setup
    // that recentres it.
    screen.hideNotify();
    assertTrue(Game.player().getState() != Player.STARTED);
    screen.showNotify();
    Game.frames();
    assertEquals(Player.STARTED, Game.musicState());
    assertEquals(WHITE, Game.pixel(80, 80));
  }
}
