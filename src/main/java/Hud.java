import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the menu rows. The fonts, pulse and ticks are shared by every row; whatever shows the
 * rows advances ticks and pulse each frame.
 */
public class Hud {

  public static Font font;
  public static Font baselineFont;
  public static int pulse;
  public static int ticks;
  public boolean selected;
  /** The image id of the row frame, /menu_common.png. */
  public int frameImage = 8;
  public byte extraCount;
  public byte cursorLength;

  public static void drawText(Graphics g, String text, int x, int y, int anchor) {
    g.drawString(text, x, y, anchor);
  }
}
