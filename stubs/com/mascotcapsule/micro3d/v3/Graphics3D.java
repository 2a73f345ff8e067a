package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the MascotCapsule renderer. It draws nothing; it only checks that drawing happens
 * between bind and release, as the real one requires.
 */
public class Graphics3D {

  private Graphics bound;

  public void bind(Graphics g) {
    if (bound != null) {
      throw new IllegalStateException("already bound");
    }
    bound = g;
  }

  public void release(Graphics g) {
    bound = null;
  }

  public void flush() {
    checkBound();
  }

  public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    checkBound();
  }

  public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
      int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    checkBound();
  }

  private void checkBound() {
    if (bound == null) {
      throw new IllegalStateException("not bound");
    }
  }
}
