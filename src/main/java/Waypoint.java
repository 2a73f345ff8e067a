import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.Transform;

/**
 * A cell of the town's waypoint grid: the road nodes (of GameScene.nodesA) in it, and the jumpers
 * and markers that stand in it.
 */
public final class Waypoint {

  public int nodeCount;
  public int[] nodes;
  /** One Transform per marker, in the order of GameScene.waypointIds. */
  private static Vector markers;

  /**
   * Reads the node indices, then the jumpers (x, y), then the markers (id, x, y); places are
   * 16.16. Jumpers go to GameScene.nodePositions and nodeTransforms, markers to
   * GameScene.waypointIds and to the given list of marker transforms.
   */
  public void read(DataInputStream is, Vector markerList) throws IOException {
    markers = markerList;
    nodes = new int[nodeCount = is.readInt()];
    for (int i = 0; i < nodeCount; i++) {
      nodes[i] = is.readInt();
    }
    for (int i = is.readInt(); i > 0; i--) {
      FixedVector place = new FixedVector();
      place.x = is.readInt();
      place.y = is.readInt();
      Transform t = new Transform();
      t.postTranslate(place.x / 65536F, 0, place.y / 65536F);
      GameScene.nodePositions.addElement(place);
      GameScene.nodeTransforms.addElement(t);
    }
    for (int i = is.readInt(); i > 0; i--) {
      GameScene.waypointIds.addElement(new Integer(is.readInt()));
      Transform t = new Transform();
      t.postTranslate(is.readInt() / 65536F, 1.5F, is.readInt() / 65536F);
      markers.addElement(t);
    }
  }

  /** Sets t to the place of marker i. */
  public static void setTransform(int i, Transform t) {
    MathUtil.setFrom(t, (Transform) markers.elementAt(i));
  }
}
