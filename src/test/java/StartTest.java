/*
 * Checks LoadingScreen: when the splash may step on, the string table and its UTF-8 decoding, the
 * seven-slot image cache and the clipped image draw. start runs once before all tests, so the game
 * is running with its main menu in front. The splash test builds its own LoadingScreen and reads
 * its state field by reflection. The cache test changes the shared images inside Emulator.frozen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the loading screen's steps, the string table and the image cache. */
public class StartTest {

  @BeforeClass
  public static void start() throws Exception {
    Emulator.menu();
  }

  @Test
  public void splashStepsOnOnlyWhenShownLongEnoughAndReady() throws Exception {
    Field state = LoadingScreen.class.getDeclaredField("state");
    state.setAccessible(true);
    LoadingScreen screen = new LoadingScreen();
    assertTrue(screen.canLeave(0));
    // canLeave(1) becomes true only after about two seconds. Until then update keeps state 1, and
    // after the 2100 ms sleep it steps to 2.
    assertFalse(screen.canLeave(1));
    assertTrue(screen.isStateReady(1) && screen.isStateReady(3));
    screen.update();
    assertEquals(1, state.getInt(screen));
    screen.update();
    assertEquals(1, state.getInt(screen));
    Thread.sleep(2100);
    assertTrue(screen.canLeave(1));
    screen.update();
    assertEquals(2, state.getInt(screen));
    screen.setState(4);
    assertFalse(screen.canLeave(4));
    // isStateReady(4) depends on LoadingScreen.images, so the array is set to null and put back
    // only while the game thread is parked in frozen.
    Emulator.frozen(() -> {
      Image[] images = LoadingScreen.images;
      LoadingScreen.images = null;
      assertFalse(screen.isStateReady(4));
      assertTrue(screen.isStateReady(3));
      LoadingScreen.images = images;
    });
  }

  @Test
  public void stringsDecodeUtf8AndAMissingLocaleKeepsTheTable() {
    assertTrue(LoadingScreen.loadStrings("en"));
    assertEquals("Press any key", LoadingScreen.getString(177));
    // An id beyond the table gives "". A locale without a file returns false and leaves the
    // English table in place.
    assertEquals("", LoadingScreen.getString(5000));
    assertFalse(LoadingScreen.loadStrings("xx"));
    assertEquals("Pause", LoadingScreen.getString(273));
    byte[] bytes = {'a', (byte) 0xC3, (byte) 0xA9, (byte) 0x80, (byte) 0xE2, (byte) 0x82, (byte) 0xAC};
    // The expected result shows that the lone 0x80 byte is dropped while the two- and three-byte
    // sequences decode to one character each.
    assertEquals("a\u00e9\u20ac", LoadingScreen.decodeUtf8(bytes, 0, bytes.length));
  }

  @Test
  public void imageCacheDropsTheLeastRecentlyUsedOfSevenSlots() throws Exception {
    Emulator.frozen(() -> {
      LoadingScreen.resetCaches();
      // Ids 9 to 15 fill all seven slots, with a short sleep between loads so each use gets a
      // distinct time. Touching 9 again makes 10 the oldest, so loading 16 must evict 10.
      for (int id = 9; id < 16; id++) {
        assertNotNull(LoadingScreen.getImage(id));
        sleep();
      }
      LoadingScreen.getImage(9);
      sleep();
      LoadingScreen.getImage(16);
      assertNotNull(LoadingScreen.images[9]);
      assertNull(LoadingScreen.images[10]);
      assertNotNull(LoadingScreen.images[16]);
      // Id 23 is expected to have no image, and getImage returns null for it.
      assertNull(LoadingScreen.getImage(23));
    });
  }

  private static void sleep() {
    try {
      Thread.sleep(3);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void drawClippedImageClampsTheSourceAndRestoresTheClip() {
    int[] red = new int[8 * 8];
    java.util.Arrays.fill(red, 0xffff0000);
    Image source = Image.createRGBImage(red, 8, 8, false);
    Image target = Image.createImage(20, 20);
    Graphics g = target.getGraphics();
    g.setClip(1, 1, 18, 18);
    LoadingScreen.drawClippedImage(g, source, -3, 4, 10, 10, 0, 16, 2, Graphics.TOP | Graphics.RIGHT);
    // The clip set before the call must be restored after the draw.
    assertEquals(1, g.getClipX());
    assertEquals(18, g.getClipWidth());
    int[] row = new int[20];
    target.getRGB(row, 0, 20, 0, 3, 20, 1);
    // Source x -3 becomes 0 and w 8, h 10 from y 4 becomes 4: 8 px right-anchored at 16.
    assertEquals(0xffffffff, row[7]);
    assertEquals(0xffff0000, row[8] | 0xff000000);
    assertEquals(0xffff0000, row[15] | 0xff000000);
    assertEquals(0xffffffff, row[16]);
    // The four clamped rows are drawn from y 2 to y 5, so row 6 stays white.
    target.getRGB(row, 0, 20, 0, 6, 20, 1);
    assertEquals(0xffffffff, row[10]);
  }
}
