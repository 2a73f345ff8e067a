import java.util.Vector;

/**
 * The views on screen. The front view, at index 0, is the one that GameView.tick steps; all of
 * them are painted, back to front.
 */
public final class SceneManager {

  public static Vector scenes = new Vector();

  public static boolean isCurrent(GameView view) {
    synchronized (scenes) {
      return !scenes.isEmpty() && scenes.elementAt(0) == view;
    }
  }
}
