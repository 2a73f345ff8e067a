package com.mascotcapsule.micro3d.v3;

/** Stand-in for the MascotCapsule Effect3D: it only keeps the light, null for unlit drawing. */
public class Effect3D {

  private Light light;

  public void setLight(Light light) {
    this.light = light;
  }
}
