import javax.microedition.m3g.Transform;

/** 16.16 fixed-point maths, with angles in radians (205887 = pi), and Transform copies. */
public final class MathUtil {

  public static final int PI = 205887;

  private static float[] matrix = new float[16];

  public static int sin(int angle) {
    return (int) (Math.sin(angle / 65536.0) * 65536);
  }

  public static int cos(int angle) {
    return (int) (Math.cos(angle / 65536.0) * 65536);
  }

  /**
   * The angle of the point (x, y) from the x axis, in -pi..pi. Within each octant it uses
   * atan(t) = t * (pi/4 + 0.273 * (1 - t)) for t in 0..1, good to 0.004 rad.
   */
  public static int atan2(int y, int x) {
    if (x == 0 && y == 0) {
      return 0;
    }
    long ax = Math.abs((long) x);
    long ay = Math.abs((long) y);
    boolean steep = ay > ax;
    int t = (int) ((steep ? ax : ay) * 65536 / (steep ? ay : ax));
    int a = (int) ((long) t * (51472 + (17891L * (65536 - t) >> 16)) >> 16);
    if (steep) {
      a = (PI >> 1) - a;
    }
    if (x < 0) {
      a = PI - a;
    }
    return y < 0 ? -a : a;
  }

  /** The square root of a 16.16 value, in 16.16. */
  public static int sqrt(long value) {
    return (int) Math.sqrt((double) value * 65536);
  }

  /** Copies source into target. */
  public static void setFrom(Transform target, Transform source) {
    source.get(matrix);
    target.set(matrix);
  }

  /** Sets the transform to the row-major matrix. */
  public static void transform(Transform target, float[] m) {
    target.set(m);
  }
}
