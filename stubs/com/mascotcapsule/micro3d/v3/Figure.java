package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

/**
 * Stand-in for the MascotCapsule Figure: it reads its .mbac resource whole and keeps the bytes and
 * the texture. A missing resource throws IOException.
 */
public class Figure {

  private final byte[] data;
  private Texture texture;

  public Figure(String name) throws IOException {
    data = Texture.read(name);
  }

  public void setTexture(Texture texture) {
    this.texture = texture;
  }
}
