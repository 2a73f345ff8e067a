import javax.microedition.m3g.Transform;

/**
 * A point or direction in 16.16: x and y on the ground, z the height. In a Transform these are the
 * x, z and y axes. Temporaries come from a pool between begin and end.
 */
public final class FixedVector {

  public int x;
  public int y;
  public int z;

  private static FixedVector[] pool = new FixedVector[64];
  private static int used;
  private static int[] marks = new int[16];
  private static int depth;
  private static float[] matrix = new float[16];

  public static void begin() {
    marks[depth++] = used;
  }

  /** Gives back every temporary taken since the matching begin. */
  public static void end() {
    used = marks[--depth];
  }

  public static FixedVector temp() {
    if (pool[used] == null) {
      pool[used] = new FixedVector();
    }
    FixedVector v = pool[used++];
    v.clear();
    return v;
  }

  public static FixedVector obtain(int x, int y, int z) {
    FixedVector v = temp();
    v.x = x;
    v.y = y;
    v.z = z;
    return v;
  }

  /** Puts this point through the transform. */
  public void setFrom(Transform t) {
    t.get(matrix);
    float fx = x / 65536F;
    float fy = z / 65536F;
    float fz = y / 65536F;
    x = (int) ((matrix[0] * fx + matrix[1] * fy + matrix[2] * fz + matrix[3]) * 65536F);
    z = (int) ((matrix[4] * fx + matrix[5] * fy + matrix[6] * fz + matrix[7]) * 65536F);
    y = (int) ((matrix[8] * fx + matrix[9] * fy + matrix[10] * fz + matrix[11]) * 65536F);
  }

  public void clear() {
    x = 0;
    y = 0;
    z = 0;
  }

  /** Multiplies by s in 16.16 and returns this. */
  public FixedVector scale(int s) {
    x = (int) ((long) x * s >> 16);
    y = (int) ((long) y * s >> 16);
    z = (int) ((long) z * s >> 16);
    return this;
  }

  public int length() {
    return MathUtil.sqrt(((long) x * x + (long) y * y + (long) z * z) >> 16);
  }
}
