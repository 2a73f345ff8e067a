package com.mascotcapsule.micro3d.v3;

/** Stand-in for the MascotCapsule Vector3D: three integer components. */
public class Vector3D {

  public int x;
  public int y;
  public int z;
}
