import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Transform;

/**
 * A checkpoint of the town. Its gate runs 3 units either way along the transform's x axis. mode
 * says how it is drawn: 0 a checkpoint quad, 2 a sign, 4 a spinner.
 */
public final class Part {

  public boolean active;
  public boolean inView;
  public int mode;
  public Trail trail;
  public Transform transform = new Transform();

  /** Reads x and y (16.16) and the heading in degrees. */
  public void read(DataInputStream is) throws IOException {
    transform.postTranslate(is.readInt() / 65536F, 0, is.readInt() / 65536F);
    transform.postRotate(is.readInt(), 0, 1, 0);
  }
}
