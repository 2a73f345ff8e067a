import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every view in SceneManager.scenes. Keys are kept as bits by index: 0-9 the digit keys,
 * 10 '*', 11 '#', 12 and 13 the left and right soft keys, 16-20 the LEFT, RIGHT, UP, DOWN and
 * FIRE game actions. A key counts as pressed from the key event until the end of the next tick.
 */
public abstract class GameView {

  public static int screenWidth;
  public static int screenHeight;
  public static Screen screen;
  public static int keysDown;
  public static int keysPressed;
  private static Image defaultBackground;
  private static int frames;
  private static int framesPerSecond;
  private static long frameTime;

  /** Steps the view by one frame; only the front view is stepped. */
  public abstract void update();

  /** Paints the view's backdrop and body. */
  public abstract void renderScene(Graphics g);

  /** Paints what lies on top of the view's body. */
  public abstract void paintIfReady(Graphics g);

  public static boolean isKeyDown(int key) {
    return (keysDown & (1 << key)) != 0;
  }

  public static boolean isKeyPressed(int key) {
    return (keysPressed & (1 << key)) != 0;
  }

  /** One frame: steps the front view, paints every view back to front and clears the presses. */
  public static void tick() {
    GameView front = null;
    synchronized (SceneManager.scenes) {
      if (!SceneManager.scenes.isEmpty()) {
        front = (GameView) SceneManager.scenes.elementAt(0);
      }
    }
    if (front != null) {
      front.update();
    }
    keysPressed = 0;
    screen.repaint();
    screen.serviceRepaints();
  }

  /** The menu background, /menuback.png, which the image cache never loads. */
  public void drawDefaultBackground(Graphics g) {
    g.setColor(0x203060);
    g.fillRect(0, 0, screenWidth, screenHeight);
    try {
      if (defaultBackground == null) {
        defaultBackground = Image.createImage("/menuback.png");
      }
      g.drawImage(defaultBackground, screenWidth >> 1, screenHeight >> 1,
          Graphics.HCENTER | Graphics.VCENTER);
    } catch (Exception e) {
    }
  }

  /** The frame rate, counted over the last second, at the top of the screen. */
  public void drawOverlay(Graphics g) {
    frames++;
    long now = MMApp.time();
    if (now - frameTime >= 1000) {
      framesPerSecond = frames;
      frames = 0;
      frameTime = now;
    }
    g.setFont(LoadingScreen.fonts[0]);
    g.setColor(0xffffff);
    g.drawString(framesPerSecond + " fps", screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
  }

  public void dispose() {
    SceneManager.scenes.removeElement(this);
  }

  /** The one full-screen canvas. */
  public static final class Screen extends Canvas {

    public Screen() {
      setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
      Vector scenes = SceneManager.scenes;
      Object[] views;
      synchronized (scenes) {
        views = new Object[scenes.size()];
        scenes.copyInto(views);
      }
      for (int i = views.length - 1; i >= 0; i--) {
        ((GameView) views[i]).renderScene(g);
        ((GameView) views[i]).paintIfReady(g);
      }
    }

    protected void keyPressed(int keyCode) {
      int bits = keyBits(keyCode);
      keysDown |= bits;
      keysPressed |= bits;
    }

    protected void keyReleased(int keyCode) {
      keysDown &= ~keyBits(keyCode);
    }

    private int keyBits(int keyCode) {
      int bits = 0;
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
        bits = 1 << (keyCode - KEY_NUM0);
      } else if (keyCode == KEY_STAR) {
        bits = 1 << 10;
      } else if (keyCode == KEY_POUND) {
        bits = 1 << 11;
      } else if (keyCode == -6) {
        bits = 1 << 12;
      } else if (keyCode == -7) {
        bits = 1 << 13;
      }
      int action = 0;
      try {
        action = getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
      }
      if (action == LEFT) {
        bits |= 1 << 16;
      } else if (action == RIGHT) {
        bits |= 1 << 17;
      } else if (action == UP) {
        bits |= 1 << 18;
      } else if (action == DOWN) {
        bits |= 1 << 19;
      } else if (action == FIRE) {
        bits |= 1 << 20;
      }
      return bits;
    }
  }
}
