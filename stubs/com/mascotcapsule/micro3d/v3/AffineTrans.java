package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for the MascotCapsule AffineTrans: a 3x4 integer matrix with 4096 as 1.0. Rotations
 * take 4096 as a full turn.
 */
public class AffineTrans {

  public int m00, m01, m02, m03;
  public int m10, m11, m12, m13;
  public int m20, m21, m22, m23;

  public AffineTrans() {
    setIdentity();
  }

  /** Takes the twelve values row by row: m00, m01, m02, m03, m10, ... m23. */
  public AffineTrans(int[] a) {
    m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
    m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
    m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
  }

  public void setIdentity() {
    m00 = m11 = m22 = 4096;
    m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
  }

  public void set(AffineTrans a) {
    m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
    m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
    m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
  }

  /** this = this x b, with b's fourth row taken as (0, 0, 0, 1). */
  public void multiply(AffineTrans b) {
    int[] r = {
        mul(m00, m01, m02, b.m00, b.m10, b.m20), mul(m00, m01, m02, b.m01, b.m11, b.m21),
        mul(m00, m01, m02, b.m02, b.m12, b.m22), mul(m00, m01, m02, b.m03, b.m13, b.m23) + m03,
        mul(m10, m11, m12, b.m00, b.m10, b.m20), mul(m10, m11, m12, b.m01, b.m11, b.m21),
        mul(m10, m11, m12, b.m02, b.m12, b.m22), mul(m10, m11, m12, b.m03, b.m13, b.m23) + m13,
        mul(m20, m21, m22, b.m00, b.m10, b.m20), mul(m20, m21, m22, b.m01, b.m11, b.m21),
        mul(m20, m21, m22, b.m02, b.m12, b.m22), mul(m20, m21, m22, b.m03, b.m13, b.m23) + m23};
    set(new AffineTrans(r));
  }

  /** Sets the 3x3 part to a rotation about y; the translation is left alone. */
  public void rotationY(int angle) {
    double rad = angle * Math.PI / 2048;
    int c = (int) Math.round(Math.cos(rad) * 4096);
    int s = (int) Math.round(Math.sin(rad) * 4096);
    m00 = c; m01 = 0; m02 = s;
    m10 = 0; m11 = 4096; m12 = 0;
    m20 = -s; m21 = 0; m22 = c;
  }

  /**
   * Builds the view matrix of a camera at position looking along look, with up as the up hint:
   * the rows are the camera's x, y and z axes, z being the look direction.
   */
  public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
    double[] z = unit(look.x, look.y, look.z);
    double[] x = unit(up.y * z[2] - up.z * z[1], up.z * z[0] - up.x * z[2], up.x * z[1] - up.y * z[0]);
    double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
    double[][] rows = {x, y, z};
    int[] r = new int[12];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        r[i * 4 + j] = (int) Math.round(rows[i][j] * 4096);
      }
      r[i * 4 + 3] = (int) -Math.round(rows[i][0] * position.x + rows[i][1] * position.y
          + rows[i][2] * position.z);
    }
    set(new AffineTrans(r));
  }

  private static int mul(int a0, int a1, int a2, int b0, int b1, int b2) {
    return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
  }

  private static double[] unit(double x, double y, double z) {
    double len = Math.sqrt(x * x + y * y + z * z);
    return len == 0 ? new double[] {0, 0, 0} : new double[] {x / len, y / len, z / len};
  }
}
