package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the MascotCapsule Texture: it holds the bytes of a BMP image, from a resource or
 * from an array. Data that is not a BMP is refused, and a missing resource throws IOException.
 */
public class Texture {

  private final byte[] data;

  public Texture(String name, boolean isForModel) throws IOException {
    this(read(name), isForModel);
  }

  public Texture(byte[] data, boolean isForModel) {
    if (data == null || data.length < 54 || data[0] != 'B' || data[1] != 'M') {
      throw new IllegalArgumentException("not a BMP image");
    }
    this.data = data;
  }

  static byte[] read(String name) throws IOException {
    InputStream in = Texture.class.getResourceAsStream(name);
    if (in == null) {
      throw new IOException(name + " not found");
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
