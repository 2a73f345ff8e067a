/*
 * A single menu row 15 pixels tall, drawn from the frame image as a left cap, repeated middle
 * tiles and a right cap, with optional side icons and a shadowed label. flags chooses the look:
 * 0x1 and 0x2 widen the left and right caps, 0x10 and 0x20 add left and right icons, and bits 2
 * and 3 pick the frame row. getPreferredWidth sizes the row from the label and these margins,
 * getWidth caps it at maxWidth, and paint uses that width and scrolls labels that still do not
 * fit.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuEntry extends Hud {

  public String label;
  
  public short flags;
  
  public short maxWidth;
  
  /**
   * extraCount and cursorLength are stored as bytes, so values outside -128 to 127 wrap. maxWidth
   * starts at the largest short, which leaves the preferred width in force until setMaxWidth is
   * called.
   */
  public MenuEntry(String text, int flags, int extraCount,
      int cursorLength) {
    this.label = text;
    
    this.flags = (short) flags;
    this.extraCount = (byte) extraCount;
    this.cursorLength = (byte) cursorLength;
    maxWidth = Short.MAX_VALUE;
  }
  
  /**
   * Label width plus one, plus a margin of 4 on each side, 8 for a wide cap and 19 for an icon
   * side; a 40 pixel label with flags 0x11 gives 41 + 19 + 4 = 64.
   */
  public final int getPreferredWidth() {
    int width = (label == null) ? 0 : (font.stringWidth(label) + 1);

    int leftWidth = 4;
    int rightWidth = 4;
    
    if ((flags & 0x1) != 0) {
      leftWidth = 8;
    }
    
    if ((flags & 0x2) != 0) {
      rightWidth = 8;
    }
    
    if ((flags & 0x10) != 0) {
      leftWidth = 19;
    }
    
    if ((flags & 0x20) != 0) {
      rightWidth = 19;
    }
    
      
    return width + leftWidth + rightWidth;
  }
  
  public final void setMaxWidth(int maxWidth) {
    this.maxWidth = (short) maxWidth;
  }

  public final int getWidth() {
    return Math.min(maxWidth, getPreferredWidth());
  }
  
  public final int getHeight() {
    return 15;
  }
  
  public final void paint(Graphics g) {
    // Each border value picks a 15 pixel row of the frame image; selection moves to the next row
    // and wraps after 3, so border 2 becomes 0.
    int border = (flags & 0xc) >> 2;
    
    if (selected) {
      border = (border + 1) % 3;
    }
    
    int w = getWidth();
    
    int innerLeft = 0;
    int innerRight = w;
    
    if ((flags & 0x1) != 0) {
      LoadingScreen.drawClippedImage(g, LoadingScreen.getImage(frameImage), 
          25, 15 * border, 6, 15, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
      innerLeft += 6;
    } else {
      LoadingScreen.drawClippedImage(g, LoadingScreen.getImage(frameImage), 
          0, 15 * border, 2, 15, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
      innerLeft += 2;
    }
    
    if ((flags & 0x2) != 0) {
      LoadingScreen.drawClippedImage(g, LoadingScreen.getImage(frameImage), 
          17, 15 * border, 6, 15, 0, w, 0, Graphics.TOP | Graphics.RIGHT);
      innerRight -= 6;
    } else {
      LoadingScreen.drawClippedImage(g, 
          LoadingScreen.getImage(frameImage), 
          23,
          15 * border,
          2,
          15,
          0,
          w,
          0,
          Graphics.TOP | Graphics.RIGHT);
      innerRight -= 2;
    }
    
    // Middle tiles are 15 wide but step by 14, so they overlap by one pixel; the last tile is cut
    // to the space left.
    for (int x = innerLeft; x < innerRight; x += 14) {
      LoadingScreen.drawClippedImage(g, LoadingScreen.getImage(frameImage), 
          3, 15 * border, Math.min(14, innerRight - x) + 1, 15, 0, x, 0, Graphics.TOP | Graphics.LEFT);
    }

    if ((flags & 0x10) != 0) {
      LoadingScreen.drawClippedImage(g, LoadingScreen.getImage(frameImage), 
          0, 45, 14, 15, 0, 2, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    if ((flags & 0x20) != 0) {
      LoadingScreen.drawClippedImage(g, LoadingScreen.getImage(frameImage), 
          16, 45, 14, 15, 0, w - 2, 0, Graphics.TOP | Graphics.RIGHT);
      innerRight -= 10;
    } else {
      innerRight -= 2;
    }
    
    // An entry without text shows only its frame and icons.
    if (label == null) {
      return;
    }
    
    int x = 4;
    if ((flags & 0x1) != 0) {
      x = 8;
    }
    
    if ((flags & 0x10) != 0) {
      x = 19;
    }
    
    int y = 7;
    y -= baselineFont.getBaselinePosition() >> 1;  //find text anchor location
    
    g.setFont(font);
    
    g.setColor((pulse / 18) * 0x050505);
    
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipW = g.getClipWidth();
    int oldClipH = g.getClipHeight();

    // Text is clipped to the span between its start and the inner right edge.
    g.setClip(x, 0, innerRight - x, getHeight());
    
    int overflow = font.stringWidth(label) + 1 - (innerRight - x); 
    
    // scroll labels that do not fit back and forth
    if (overflow > 0) {
      int period = overflow + 50;
      int frame = ticks % (period + period);
      if (frame > 50) {
        frame -= 50;
        if (frame <= overflow) {
          x -= frame;
        } else 
          if (frame > overflow + 50) {
            x -= overflow + overflow - frame + 50; 
          } else {
            x -= overflow;
          }
      }
      
    }
  
    
    // A dark shadow one pixel down and right is drawn first, then the label in white, or in a
    // pulse-tinted orange when selected.
    drawText(g, label, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    
    g.setColor(selected ? 0xEF8263 + (pulse / 18) * 258 : 0xffffff);
    drawText(g, label, x, y, Graphics.TOP | Graphics.LEFT);
  
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    
  }
  
}
