import javax.microedition.m3g.Transform;

/** The marking on the ground under a sign in mode 0, drawn as a box while active and visible. */
public final class Trail {

  public boolean active;
  public boolean visible;
  public FixedVector position = new FixedVector();
  public Transform transform = new Transform();

  public Trail(GameScene scene) {
  }

  /** Every trail is drawn as the same box, so only visible is kept. */
  public void setMode(int mode, boolean visible) {
    this.visible = visible;
  }
}
