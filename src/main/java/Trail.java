import javax.microedition.m3g.Transform;

/** The marking on the ground under a sign in mode 0, drawn as a box while active and visible. */
public final class Trail {

  public boolean active;
  public boolean visible;
  public int mode;
  public FixedVector position = new FixedVector();
  public Transform transform = new Transform();
  private GameScene scene;

  public Trail(GameScene scene) {
    this.scene = scene;
  }

  public void setMode(int mode, boolean visible) {
    this.mode = mode;
    this.visible = visible;
  }
}
