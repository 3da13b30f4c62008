/*
 * Calls GameScreen's static services directly and checks them: language strings and their tokens,
 * the wrapped landscape message, the language table, resource chunks and images, saved records and
 * the save lock, soft-key placement, and the volume's effect on the player. All tests share the
 * game started by Game.start. Each test therefore restores in a finally block whatever it changes:
 * language, orientation, the lock, the soft keys or the volume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class GameScreenTest
{
  @Test
  public void textComesFromTheLanguageFileWithItsTokensFilledAndWrapped() throws Exception
  {
    Game.start();
    // Id -1 gives null and id -2 the empty string.
    assertNull(GameScreen.loadString(-1));
    assertEquals("", GameScreen.loadString(-2));
    int language = GameScreen.getLanguageIndex();
    GameScreen.setLanguageIndex(0);
    try
    {
      assertEquals("Sound", GameScreen.loadString(2));
    }
    finally
    {
      // Later tests expect the German strings, which use index 1.
      GameScreen.setLanguageIndex(language);
    }
    assertEquals("Turn x on", GameScreen.formatMessage("Turn %U on", new String[] { "x" }));
    // %U takes the next argument and %nU takes argument n, so "%1U then %0U" with a and b gives "b
    // then a".
    assertEquals("b then a", GameScreen.formatMessage("%1U then %0U", new String[] { "a", "b" }));
    // 200x150 is wider than tall, so the landscape message is built and wrapped for that width.
    Game.resize(200, 150);
    try
    {
      String[] lines = (String[])Game.field("landscapeLines");
      Font font = (Font)Game.field("font");
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < lines.length; i++)
      {
        // Each line must fit 200 - 200/6 = 167 pixels, since integer division gives 33.
        assertTrue(lines[i], font.stringWidth(lines[i]) <= 200 - 200 / 6);
        text.append(i == 0 ? "" : " ").append(lines[i]);
      }
      assertTrue(lines.length > 1);
      // The lines joined by single spaces must equal message 381 with the game title, string 5,
      // filled in.
      assertEquals(GameScreen.formatMessage(GameScreen.loadString(381), new String[] { GameScreen.loadString(5) }), text.toString());
    }
    finally
    {
      Game.resize(360, 640);
    }
  }
  
  @Test
  public void languagesAreCountedAndTheFirstIsPickedByProperty7() throws Exception
  {
    Game.start();
    String[][] table = GameScreen.getLanguageTable();
    assertEquals(2, table.length);
    assertArrayEquals(new String[] { "en", "English" }, table[0]);
    assertArrayEquals(new String[] { "de", "Deutsch" }, table[1]);
    // At start the test expects the second entry, German, to be in use, and the soft-key label
    // follows the language.
    assertEquals(1, GameScreen.getLanguageIndex());
    assertEquals("Spiel", GameScreen.loadString(5));
    assertEquals("Men\u00fc", GameScreen.getSoftKeyLabel(0));
    GameScreen.setLanguageIndex(0);
    try
    {
      assertEquals("Game", GameScreen.loadString(5));
      assertEquals("Menu", GameScreen.getSoftKeyLabel(0));
    }
    finally
    {
      GameScreen.setLanguageIndex(1);
    }
  }
  
  @Test
  public void resourcesAreChunksOfTheirFile() throws Exception
  {
    Game.start();
    byte[] music = GameScreen.loadResource(196608);
    assertEquals("MThd", new String(music, 0, 4));
    // The MIDI track's end: chunk 0 stops where chunk 1 starts.
    assertEquals(0xFF2F00, (music[music.length - 3] & 0xFF) << 16 | music[music.length - 2] << 8 | music[music.length - 1]);
    byte[] keypad = GameScreen.loadResource(196609);
    // The last chunk runs to the end of the file: the PNG's IEND chunk and its checksum.
    assertEquals("IEND", new String(keypad, keypad.length - 8, 4));
    Image image = GameScreen.loadImage(196609);
    // loadImage decodes the same chunk: a 360x180 keypad picture.
    assertEquals(360, image.getWidth());
    assertEquals(180, image.getHeight());
    GameScreen.clearResourceData();
    // Even after clearing, the stream yields exactly the chunk's bytes and then -1.
    DataInputStream stream = GameScreen.openResourceStream(196608);
    byte[] read = new byte[music.length];
    stream.readFully(read);
    assertEquals(-1, stream.read());
    assertArrayEquals(music, read);
    assertNull(GameScreen.loadImage(-1));
  }
  
  @Test
  public void savesKeepOneRecordAndALockLetsOnlyOverridesWrite() throws Exception
  {
    Game.start();
    assertNull(GameScreen.readRecord("test"));
    GameScreen.saveRecord("test", new byte[] { 1, 2, 3 }, 0);
    // A save replaces the whole record, and saving null removes it.
    GameScreen.saveRecord("test", new byte[] { 4, 5 }, 0);
    assertArrayEquals(new byte[] { 4, 5 }, GameScreen.readRecord("test"));
    GameScreen.saveRecord("test", null, 0);
    assertNull(GameScreen.readRecord("test"));
    GameScreen.lockSave();
    try
    {
      // Under the lock a third argument of 0 is dropped, while 1 still writes.
      GameScreen.saveRecord("test", new byte[] { 6 }, 0);
      assertNull(GameScreen.readRecord("test"));
      GameScreen.saveRecord("test", new byte[] { 7 }, 1);
      assertArrayEquals(new byte[] { 7 }, GameScreen.readRecord("test"));
    }
    finally
    {
      // Cleared through the private field, so later saves, such as the sound byte, are written
      // again.
      Game.setField("saveLocked", Boolean.FALSE);
    }
  }
  
  @Test
  public void softKeysArePlacedByPriorityAndRunTheirCommands() throws Exception
  {
    GameScreen screen = Game.start();
    try
    {
      GameScreen.putLabelEntry(10, 2, 1);
      GameScreen.putLabelEntry(11, 3, 2);
      GameScreen.putLabelEntry(12, 3, 0);
      GameScreen.resetSoftKeys();
      GameScreen.setSoftKey(10, 0);
      GameScreen.setSoftKey(11, 0);
      // With both on side 0, 10 takes the left and 11 the right; adding 12 gives 12 on the left
      // and 10 on the right; pinning 11 with 1 and 12 with 2 gives 11 and 12.
      assertSoftKeys(10, 11);
      GameScreen.setSoftKey(12, 0);
      assertSoftKeys(12, 10);
      GameScreen.setSoftKey(11, 1);
      GameScreen.setSoftKey(12, 2);
      assertSoftKeys(11, 12);
      // The Sound command on the right: -7 runs it, and its label can be replaced.
      GameScreen.setSoftKey(0, 2);
      GameScreen.putLanguageString("Mute");
      // putLanguageString replaces the text shown on the right key.
      assertEquals("Mute", Game.field("rightLabel"));
      // -7 is the right soft key, so it runs the sound command and turns the volume from 5 to 0.
      screen.keyPressed(-7);
      Game.frames();
      assertEquals(0, GameScreen.getVolume());
      GameScreen.resetSoftKeys();
      // After a reset both keys hold -1 and pressing them does nothing, so the volume stays 0.
      assertSoftKeys(-1, -1);
      screen.keyPressed(-6);
      screen.keyPressed(-7);
      Game.frames();
      assertEquals(0, GameScreen.getVolume());
      // Pinned on the left, the command runs from -6, bringing back volume 5 and the music.
      GameScreen.setSoftKey(0, 1);
      screen.keyPressed(-6);
      Game.frames();
      assertEquals(5, GameScreen.getVolume());
      assertEquals(Player.STARTED, Game.musicState());
    }
    finally
    {
      // Restores string 2 as the label and the arrangement startApp set up.
      GameScreen.putLanguageString(GameScreen.loadString(2));
      GameScreen.resetSoftKeys();
      GameScreen.setSoftKey(0, 0);
      GameScreen.setSoftKey(1, 0);
    }
  }
  
  private static void assertSoftKeys(int left, int right) throws Exception
  {
    // The fields hold command ids, with -1 for an empty key.
    assertEquals(new Integer(left), Game.field("leftSoftKey"));
    assertEquals(new Integer(right), Game.field("rightSoftKey"));
  }
  
  @Test
  public void volumeRebuildsTheTrackAndZeroForgetsIt() throws Exception
  {
    Game.start();
    try
    {
      Player before = Game.player();
      GameScreen.setVolume(3);
      // A new volume closes the old player and starts a new one.
      assertEquals(Player.CLOSED, before.getState());
      assertNotSame(before, Game.player());
      assertEquals(Player.STARTED, Game.player().getState());
      GameScreen.setVolume(0);
      assertNull(Game.player());
      GameScreen.playMusic(196608, -1);
      assertNull(Game.player());
      GameScreen.setVolume(5);
      // At volume 0 the player is dropped, playMusic creates none, and raising the volume alone
      // does not bring it back, so the finally block calls both methods.
      assertNull(Game.player());
    }
    finally
    {
      GameScreen.setVolume(5);
      GameScreen.playMusic(196608, -1);
    }
  }
}
