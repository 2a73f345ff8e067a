/*
 * Drives the running game through Emulator key presses and checks the main menu's selection and
 * music row, the pause menu, the saved state, the end of a stage and the widths of MenuEntry.
 * Emulator.menu starts the emulator only once, so all tests share one game and most tests that
 * start a race end by calling Emulator.menu again. Game statics are changed inside
 * Emulator.frozen, where the game thread is parked in a blocking view. Fields that have no getter
 * are read by reflection through field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menus, the pause menu and the saved state. */
public class MenuTest {

  @Test
  public void selectionWrapsAndTheMusicRowSwitchesItsLabel() throws Exception {
    Emulator.menu();
    // One UP is expected to land on row 11, the last of the twelve rows that
    // pauseResumesRestartsAndQuits counts.
    Emulator.press(Emulator.UP);
    assertEquals(11, MenuHelper.selection);
    Emulator.press(Emulator.DOWN);
    Emulator.press('8');
    assertEquals(1, MenuHelper.selection);
    // Three UPs from row 1 go 1 to 0 to 11 to 10, and row 10 is the music row whose label is read
    // below.
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.UP);
    // State 1 is read before the press, so the toggle is checked whichever way the saved setting
    // stood.
    byte music = GameState.states[1];
    Emulator.press(Emulator.FIRE);
    assertEquals(1 - music, GameState.states[1]);
    Vector rows = (Vector) field(Emulator.front(), "rows");
    // The new label is string 280 when the music was 0 before the press and 281 otherwise.
    assertEquals(LoadingScreen.getString(music == 0 ? 280 : 281), ((MenuEntry) rows.elementAt(10)).label);
    // The key '5' toggles the same row again, so state 1 returns to its first value.
    Emulator.press('5');
    assertEquals(music, GameState.states[1]);
  }

  @Test
  public void choosingAStageStartsItsRace() throws Exception {
    // Row 9 is expected to choose state 12 = 16, which is group 2 (16 / 8) stage 0, and that race
    // has four racers.
    GameScene scene = Emulator.race(9);
    assertEquals(16, GameState.states[12]);
    assertEquals(2, scene.mode);
    assertTrue(GameState.ready);
    assertEquals(4, scene.racers.size());
    // Returns to the main menu so the next test does not start inside this race.
    Emulator.menu();
  }

  @Test
  public void pauseResumesRestartsAndQuits() throws Exception {
    GameScene scene = Emulator.race(0);
    // The key '#' is expected to put the pause menu in front and set pendingExit, and FIRE on its
    // first row resumes the race.
    Emulator.press('#');
    MenuHelper pause = (MenuHelper) Emulator.front();
    assertTrue(scene.pendingExit);
    Emulator.press(Emulator.FIRE);
    assertSame(scene, Emulator.front());
    assertFalse(scene.pendingExit);

    // Setting MMApp.exitRequested also brings a menu to the front, and FIRE there must leave the
    // race in front even after 300 ms.
    MMApp.exitRequested = true;
    Emulator.waitFor(() -> Emulator.front() instanceof MenuHelper);
    Emulator.press(Emulator.FIRE);
    Thread.sleep(300);
    assertSame(scene, Emulator.front());

    // The key -7 opens the menu again. DOWN and FIRE then restart the race, so a gameTime set to
    // 20000 must drop and state must go back to 0.
    Emulator.press(-7);
    Emulator.press(Emulator.DOWN);
    scene.gameTime = 20000;
    Emulator.press(Emulator.FIRE);
    assertTrue(scene.gameTime < 20000);
    assertEquals(0, scene.state);

    // Pause, then UP to the last row, then FIRE quits: the race instance is dropped and the
    // twelve-row main menu comes back.
    Emulator.press('#');
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.FIRE);
    assertNull(GameScene.instance);
    assertTrue(Emulator.front() instanceof MenuHelper);
    assertEquals(12, ((Vector) field(Emulator.front(), "rows")).size());
  }

  @Test
  public void saveWritesStatesAndRestoreBringsTheSnapshotBack() throws Exception {
    Emulator.menu();
    Emulator.frozen(() -> {
      try {
        GameState.states[5] = 0;
        GameState.save();
        GameState.states[5] = 1;
        GameState.flags[2] = 1;
        // restore brings back both states and flags from the last save, so both changes are
        // undone.
        GameState.restore();
        assertEquals(0, GameState.states[5]);
        assertEquals(0, GameState.flags[2]);
        RecordStore store = RecordStore.openRecordStore("settings", false);
        // Record 1 of the "settings" store holds the states bytes, so its byte 5 is the saved
        // states[5].
        assertEquals(0, store.getRecord(1)[5]);
        store.closeRecordStore();
        // With saveEnabled false, save is expected to write nothing, so load reads the earlier 0
        // back.
        GameState.saveEnabled = false;
        GameState.states[5] = 1;
        GameState.save();
        GameState.states[5] = 0;
        GameState.load();
        assertEquals(0, GameState.states[5]);
        GameState.saveEnabled = true;
        GameState.states[5] = 1;
        GameState.save();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  @Test
  public void endStageKeepsTheMarkersOfAWinAndReturnsToTheMenu() throws Exception {
    GameScene scene = Emulator.race(4);
    Emulator.frozen(() -> {
      GameState.flags[1] = 1;
      // endStage(true) is called inside frozen with flag 1 set. Afterwards state 23 is expected to
      // be 1, and the race to be gone from the scenes.
      GameState.endStage(true);
    });
    assertNull(GameScene.instance);
    assertFalse(SceneManager.scenes.contains(scene));
    assertEquals(1, GameState.states[23]);
    assertTrue(MenuHelper.caption.startsWith(LoadingScreen.getString(286)));
    assertTrue(Emulator.front() instanceof MenuHelper);
    // Clears state 23 so later tests start without this win's marker.
    GameState.states[23] = 0;
  }

  @Test
  public void menuEntryWidthAddsCapsAndIsCappedByMaxWidthAndAnEntryWithoutTextPaints() throws Exception {
    Emulator.menu();
    // For "Duel" the label part is stringWidth + 1. Flags 0x11 and 0x22 each add 19 + 4 to it and
    // 0x3 adds 16, while setMaxWidth(10) caps getWidth at 10.
    MenuEntry entry = new MenuEntry("Duel", 0x11, 0, 0);
    int label = Hud.font.stringWidth("Duel") + 1;
    assertEquals(label + 19 + 4, entry.getPreferredWidth());
    assertEquals(label + 19 + 4, entry.getWidth());
    entry.flags = 0x22;
    assertEquals(label + 4 + 19, entry.getPreferredWidth());
    entry.flags = 0x3;
    assertEquals(label + 16, entry.getPreferredWidth());
    entry.setMaxWidth(10);
    assertEquals(10, entry.getWidth());
    // With no text the width is only the 16 of flags 0x3, and painting this entry into a 40 x 15
    // image must not throw.
    MenuEntry blank = new MenuEntry(null, 0x3, 0, 0);
    assertEquals(16, blank.getPreferredWidth());
    blank.paint(javax.microedition.lcdui.Image.createImage(40, 15).getGraphics());
  }

  static Object field(Object owner, String name) throws Exception {
    // getDeclaredField finds only fields declared on the object's own class, not inherited ones;
    // setAccessible lets a field of any access be read.
    java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
