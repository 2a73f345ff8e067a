package javax.microedition.m3g;

/** Stand-in for the JSR-184 Appearance: it only keeps the compositing mode. */
public class Appearance {

  private CompositingMode compositingMode;

  public void setCompositingMode(CompositingMode mode) {
    compositingMode = mode;
  }
}
