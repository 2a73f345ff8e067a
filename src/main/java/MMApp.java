import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its game thread shows the loading screen, loads the track and then ticks the front
 * view until the player leaves: key 13 at the title or the menu's exit row throw
 * IllegalThreadStateException, which ends the app.
 */
public final class MMApp extends MIDlet implements Runnable {

  public static MMApp instance;
  public static boolean exitRequested;
  private Thread thread;

  public MMApp() {
    instance = this;
  }

  protected void startApp() {
    if (thread != null) {
      LoadingScreen.resumeMusic();
      return;
    }
    GameView.screen = new GameView.Screen();
    Display.getDisplay(this).setCurrent(GameView.screen);
    GameView.screenWidth = GameView.screen.getWidth();
    GameView.screenHeight = GameView.screen.getHeight();
    thread = new Thread(this);
    thread.start();
  }

  protected void pauseApp() {
    exitRequested = true;
    LoadingScreen.silenceMusic();
  }

  protected void destroyApp(boolean unconditional) {
    LoadingScreen.stopMusic();
  }

  public void run() {
    try {
      LoadingScreen loading = new LoadingScreen();
      SceneManager.scenes.addElement(loading);
      if (loading.initialize()) {
        GameState.load();
        GameScene.loadTrackData();
        LoadingScreen.refreshMusic();
        for (;;) {
          // Any key at the title opens the main menu; key 13 makes the tick throw first.
          boolean pressed = GameView.keysPressed != 0;
          GameView.tick();
          if (pressed && SceneManager.isCurrent(loading)) {
            loading.dispose();
            MenuHelper.showMainMenu();
          }
          sleep(20);
        }
      }
    } catch (IllegalThreadStateException e) {
    }
    destroyApp(true);
    notifyDestroyed();
  }

  public static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  public static long time() {
    return System.currentTimeMillis();
  }
}
