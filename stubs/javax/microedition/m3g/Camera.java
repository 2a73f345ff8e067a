package javax.microedition.m3g;

/** Stand-in for the JSR-184 Camera: it only keeps the perspective parameters. */
public class Camera {

  private float fovy;
  private float aspectRatio;
  private float near;
  private float far;

  public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    this.fovy = fovy;
    this.aspectRatio = aspectRatio;
    this.near = near;
    this.far = far;
  }
}
