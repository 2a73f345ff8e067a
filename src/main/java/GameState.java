import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The settings and progress in states, kept in a RecordStore, and the state of the running race.
 * states: 1 music on, 5 minimap and speed dial shown, 6 frame-rate overlay hidden, 9 automatic
 * throttle, 12 chosen stage (group * 8 + stage), 13 vehicle, 14 + v the colour of vehicle v,
 * 22 + m marker m kept. flags holds the markers taken in the running race.
 */
public final class GameState {

  public static final int MARKERS = 8;

  public static byte[] states = new byte[22 + MARKERS];
  public static byte[] flags = new byte[MARKERS];
  public static String racerName;
  public static boolean ready;
  public static boolean saveEnabled = true;
  public static GameState storedState;
  /** The standings of the running race: one {name, score, id, flag} row per racer. */
  public static Vector standings = new Vector();

  private byte[] savedStates;
  private byte[] savedFlags;
  private Vector savedStandings;

  static {
    states[1] = 1;
    states[5] = 1;
  }

  /** Reads states back from the RecordStore, if it has them, and names the player. */
  public static void load() {
    racerName = LoadingScreen.getString(MenuHelper.PLAYER_NAME);
    try {
      RecordStore store = RecordStore.openRecordStore("settings", true);
      try {
        if (store.getNumRecords() > 0) {
          byte[] data = store.getRecord(1);
          System.arraycopy(data, 0, states, 0, Math.min(data.length, states.length));
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** The stage is loaded: the race starts. */
  public static void refresh() {
    ready = true;
    standings.removeAllElements();
    MMApp.exitRequested = false;
    GameScene.restartStage();
  }

  /** Puts the pause menu in front of the race. */
  public static void pause() {
    MMApp.exitRequested = false;
    MenuHelper.showPauseMenu();
  }

  public static void addRacer(String name, int score, int id, boolean flag) {
    standings.addElement(new Object[] {name, new Integer(score), new Integer(id),
        flag ? Boolean.TRUE : Boolean.FALSE});
  }

  /** Snapshots the live state into storedState; writes states only while saveEnabled. */
  public static void save() {
    GameState snapshot = new GameState();
    snapshot.savedStates = copy(states);
    snapshot.savedFlags = copy(flags);
    snapshot.savedStandings = new Vector();
    for (int i = 0; i < standings.size(); i++) {
      snapshot.savedStandings.addElement(standings.elementAt(i));
    }
    storedState = snapshot;
    if (!saveEnabled) {
      return;
    }
    try {
      RecordStore store = RecordStore.openRecordStore("settings", true);
      try {
        if (store.getNumRecords() == 0) {
          store.addRecord(states, 0, states.length);
        } else {
          store.setRecord(1, states, 0, states.length);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void restore() {
    if (storedState == null) {
      return;
    }
    System.arraycopy(storedState.savedStates, 0, states, 0, states.length);
    System.arraycopy(storedState.savedFlags, 0, flags, 0, flags.length);
    standings.removeAllElements();
    for (int i = 0; i < storedState.savedStandings.size(); i++) {
      standings.addElement(storedState.savedStandings.elementAt(i));
    }
  }

  /**
   * Ends the race: the result goes above the main menu, the markers taken are kept when won, the
   * state is saved and the menu comes back.
   */
  public static void endStage(boolean won) {
    String result = LoadingScreen.getString(won ? MenuHelper.WON : MenuHelper.LOST);
    GameScene scene = GameScene.instance;
    if (scene != null && scene.mode != 0) {
      result += " - " + LoadingScreen.getString(MenuHelper.RANK) + " " + scene.playerRacer.rank;
    }
    MenuHelper.caption = result;
    if (won) {
      for (int m = 0; m < MARKERS; m++) {
        if (flags[m] != 0) {
          states[22 + m] = 1;
        }
      }
    }
    save();
    GameScene.unloadStage();
    MenuHelper.showMainMenu();
  }

  private static byte[] copy(byte[] a) {
    byte[] b = new byte[a.length];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }
}
