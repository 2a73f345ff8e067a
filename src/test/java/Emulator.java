import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless mode, in this JVM, and plays it through its
 * keys: the game's own thread runs it as it does on a phone.
 */
public final class Emulator {

  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int FIRE = -5;
  private static boolean started;

  /** Starts MMApp once and brings the main menu to the front. */
  public static synchronized MenuHelper menu() throws Exception {
    if (!started) {
      started = true;
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MMApp"});
      waitFor(() -> GameScene.wallData != null && SceneManager.scenes.elementAt(0) instanceof LoadingScreen);
      press('1');
    }
    if (GameScene.instance != null || SceneManager.scenes.size() > 1) {
      frozen(() -> {
        Object blocker = front();
        SceneManager.scenes.removeAllElements();
        SceneManager.scenes.addElement(blocker);
        GameScene.unloadStage();
        MenuHelper.showMainMenu();
      });
    }
    waitFor(() -> front() instanceof MenuHelper && SceneManager.scenes.size() == 1);
    return (MenuHelper) front();
  }

  /** Chooses the main menu's row and waits for the race to run, past its countdown. */
  public static GameScene race(int row) throws Exception {
    menu();
    while (MenuHelper.selection != row) {
      press(DOWN);
    }
    press(FIRE);
    waitFor(() -> GameScene.instance != null && GameScene.instance.running);
    GameScene scene = GameScene.instance;
    scene.gameTime = 8950;
    waitFor(() -> scene.state == 1);
    return scene;
  }

  public static Object front() {
    synchronized (SceneManager.scenes) {
      return SceneManager.scenes.isEmpty() ? null : SceneManager.scenes.elementAt(0);
    }
  }

  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    waitFor(condition, 20000);
  }

  public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(5);
    }
  }

  /** Presses and releases a key, then waits for the game to have taken the press. */
  public static void press(int keyCode) throws InterruptedException {
    GameView.screen.keyPressed(keyCode);
    GameView.screen.keyReleased(keyCode);
    waitFor(() -> GameView.keysPressed == 0);
    Thread.sleep(60);
  }

  public static void hold(int keyCode, boolean down) {
    if (down) {
      GameView.screen.keyPressed(keyCode);
    } else {
      GameView.screen.keyReleased(keyCode);
    }
  }

  /**
   * Drives the player at its current part with the arrow keys until the race has gone: full
   * throttle, braking while it stands at a sign or the gurney flies, and while finished.
   */
  public static void drive(GameScene scene, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (GameScene.instance == scene) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the race did not end");
      }
      Racer player = scene.playerRacer;
      boolean wait = player.partIndex < 0 || scene.state > 2;
      int bearing = wait ? 0 : 2 * player.getProgress() - MathUtil.PI;
      hold(UP, !wait);
      hold(FIRE, wait);
      hold(LEFT, bearing > 4000);
      hold(RIGHT, bearing < -4000);
      Thread.sleep(20);
    }
    for (int key = FIRE; key <= UP; key++) {
      hold(key, false);
    }
  }

  /** Runs code while the game thread waits inside a view put in front of the others. */
  public static void frozen(Runnable code) throws InterruptedException {
    boolean[] flags = new boolean[2];
    GameView blocker = new GameView() {
      public void update() {
        flags[0] = true;
        while (!flags[1]) {
          Thread.yield();
        }
        dispose();
      }

      public void renderScene(Graphics g) {
      }

      public void paintIfReady(Graphics g) {
      }
    };
    SceneManager.scenes.insertElementAt(blocker, 0);
    waitFor(() -> flags[0]);
    try {
      code.run();
    } finally {
      flags[1] = true;
      waitFor(() -> !SceneManager.scenes.contains(blocker));
    }
  }
}
