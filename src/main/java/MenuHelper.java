import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The menu screen: MenuEntry rows, centred, over the default background. The main menu lists the
 * stages, the music switch and the exit; the pause menu stands in front of a race and lets it
 * be resumed, restarted or left.
 */
public final class MenuHelper extends GameView {

  public static final int PLAYER_NAME = 270;
  public static final int MUSIC_ON = 280;
  public static final int MUSIC_OFF = 281;
  public static final int EXIT = 282;
  public static final int RESUME = 283;
  public static final int RESTART = 284;
  public static final int QUIT = 285;
  public static final int WON = 286;
  public static final int LOST = 287;
  public static final int RANK = 288;
  public static final int MODE_NAMES = 290;

  public static int selection;
  /** A line shown above the main menu's rows, such as the result of the last race. */
  public static String caption;
  private Vector rows = new Vector();
  private boolean pauseMenu;

  /** Makes a menu without showing it. */
  public MenuHelper() {
    Hud.font = LoadingScreen.fonts[3];
    Hud.baselineFont = Hud.font;
  }

  public static void reset() {
    selection = 0;
  }

  public static void showMainMenu() {
    MenuHelper menu = new MenuHelper();
    for (int group = 0; group < ResourceHeader.stageGroups.length; group++) {
      Stage[] stages = ResourceHeader.stageGroups[group].stages;
      for (int stage = 0; stage < stages.length; stage++) {
        int mode = group == 0 ? stage / 4 : group == 1 ? 3 : 2;
        menu.add(LoadingScreen.getString(MODE_NAMES + mode) + " " + (stage % 4 + 1));
      }
    }
    menu.add(musicLabel());
    menu.add(LoadingScreen.getString(EXIT));
    menu.show();
  }

  public static void showPauseMenu() {
    MenuHelper menu = new MenuHelper();
    menu.pauseMenu = true;
    menu.add(LoadingScreen.getString(RESUME));
    menu.add(LoadingScreen.getString(RESTART));
    menu.add(LoadingScreen.getString(QUIT));
    menu.show();
  }

  private static String musicLabel() {
    return LoadingScreen.getString(GameState.states[1] != 0 ? MUSIC_ON : MUSIC_OFF);
  }

  private void add(String label) {
    MenuEntry entry = new MenuEntry(label, 0x3, 0, 0);
    entry.setMaxWidth(screenWidth - 16);
    rows.addElement(entry);
  }

  private void show() {
    reset();
    SceneManager.scenes.insertElementAt(this, 0);
  }

  public void update() {
    Hud.ticks++;
    // A triangle wave of period 48 frames: pulse / 18 runs 0..8 and back.
    Hud.pulse = (Hud.ticks % 48) * 6;
    if (Hud.pulse > 144) {
      Hud.pulse = 288 - Hud.pulse;
    }
    int n = rows.size();
    if (isKeyPressed(18) || isKeyPressed(2)) {
      selection = (selection + n - 1) % n;
    } else if (isKeyPressed(19) || isKeyPressed(8)) {
      selection = (selection + 1) % n;
    } else if (isKeyPressed(20) || isKeyPressed(5)) {
      choose(selection);
    }
  }

  private void choose(int row) {
    if (pauseMenu) {
      dispose();
      if (row == 0) {
        GameScene.resumeStage();
      } else if (row == 1) {
        GameScene.restartStage();
      } else {
        GameScene.unloadStage();
        showMainMenu();
      }
      return;
    }
    for (int group = 0; group < ResourceHeader.stageGroups.length; group++) {
      int count = ResourceHeader.stageGroups[group].stages.length;
      if (row < count) {
        dispose();
        caption = null;
        GameState.states[12] = (byte) (group * 8 + row);
        GameScene.startStage();
        return;
      }
      row -= count;
    }
    if (row == 0) {
      LoadingScreen.toggleMusic();
      GameState.save();
      ((MenuEntry) rows.elementAt(selection)).label = musicLabel();
    } else {
      // The exit row ends the app the way key 13 at the title does.
      throw new IllegalThreadStateException();
    }
  }

  public void renderScene(Graphics g) {
    if (!pauseMenu) {
      drawDefaultBackground(g);
    }
  }

  /** Shows as many rows as fit, keeping the selected one in view. */
  public void paintIfReady(Graphics g) {
    int top = 4;
    if (caption != null && !pauseMenu) {
      g.setFont(Hud.font);
      g.setColor(0xffffff);
      Hud.drawText(g, caption, screenWidth >> 1, top, Graphics.HCENTER | Graphics.TOP);
      top += 20;
    }
    int n = rows.size();
    int fit = Math.max(1, (screenHeight - top) / 17);
    int first = Math.max(0, Math.min(selection - fit / 2, n - fit));
    int shown = Math.min(fit, n);
    int y = top + (screenHeight - top - shown * 17) / 2;
    for (int i = first; i < first + shown; i++) {
      MenuEntry entry = (MenuEntry) rows.elementAt(i);
      entry.selected = i == selection;
      int x = (screenWidth - entry.getWidth()) >> 1;
      g.translate(x, y);
      entry.paint(g);
      g.translate(-x, -y);
      y += 17;
    }
  }
}
