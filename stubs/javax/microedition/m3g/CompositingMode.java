package javax.microedition.m3g;

/** Stand-in for the JSR-184 CompositingMode: it only keeps the blending mode. */
public class CompositingMode {

  public static final int ALPHA = 64;

  private int blending;

  public void setBlending(int mode) {
    blending = mode;
  }
}
