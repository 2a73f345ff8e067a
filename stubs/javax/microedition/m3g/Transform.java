package javax.microedition.m3g;

/**
 * Stand-in for the JSR-184 Transform: a 4x4 float matrix, row-major in get and set. The post
 * operations multiply on the right, so they act in the frame the matrix already holds.
 */
public class Transform {

  private final float[] m = new float[16];

  public Transform() {
    m[0] = m[5] = m[10] = m[15] = 1;
  }

  public void get(float[] matrix) {
    System.arraycopy(m, 0, matrix, 0, 16);
  }

  public void set(float[] matrix) {
    System.arraycopy(matrix, 0, m, 0, 16);
  }

  public void postTranslate(float tx, float ty, float tz) {
    postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
  }

  /** Rotates by angle degrees about the axis (ax, ay, az), which is normalised first. */
  public void postRotate(float angle, float ax, float ay, float az) {
    float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
    if (len == 0) {
      return;
    }
    ax /= len;
    ay /= len;
    az /= len;
    double rad = Math.toRadians(angle);
    float c = (float) Math.cos(rad);
    float s = (float) Math.sin(rad);
    float t = 1 - c;
    postMultiply(new float[] {
        t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
        t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
        t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
        0, 0, 0, 1});
  }

  /** Multiplies each 4-component vector of the array by this matrix, in place. */
  public void transform(float[] vectors) {
    for (int i = 0; i + 3 < vectors.length; i += 4) {
      float x = vectors[i];
      float y = vectors[i + 1];
      float z = vectors[i + 2];
      float w = vectors[i + 3];
      for (int r = 0; r < 4; r++) {
        vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
      }
    }
  }

  private void postMultiply(float[] b) {
    float[] a = new float[16];
    System.arraycopy(m, 0, a, 0, 16);
    for (int r = 0; r < 4; r++) {
      for (int c = 0; c < 4; c++) {
        m[r * 4 + c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c]
            + a[r * 4 + 3] * b[12 + c];
      }
    }
  }
}
