package javax.microedition.m3g;

/** Stand-in for the JSR-184 Background: it only keeps the colour clear flag. */
public class Background {

  private boolean colorClear = true;

  public void setColorClearEnable(boolean enable) {
    colorClear = enable;
  }
}
