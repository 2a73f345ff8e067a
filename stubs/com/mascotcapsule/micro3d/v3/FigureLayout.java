package com.mascotcapsule.micro3d.v3;

/** Stand-in for the MascotCapsule FigureLayout: it keeps the projection and the model-view matrix. */
public class FigureLayout {

  private int near;
  private int far;
  private int angle;
  private int centerX;
  private int centerY;
  private final AffineTrans affine = new AffineTrans();

  public void setPerspective(int near, int far, int angle) {
    this.near = near;
    this.far = far;
    this.angle = angle;
  }

  public void setCenter(int x, int y) {
    centerX = x;
    centerY = y;
  }

  public void setAffineTrans(AffineTrans trans) {
    affine.set(trans);
  }
}
