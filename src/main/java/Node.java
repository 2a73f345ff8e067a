import java.io.DataInputStream;
import java.io.IOException;

/** A crossing of a road graph, with the crossings it leads to. */
public final class Node {

  public int id;
  public FixedVector position = new FixedVector();
  public Node[] links;

  public Node(int id) {
    this.id = id;
  }

  /** Reads x and y (16.16), a link count and the linked node indices. */
  public void readLinks(DataInputStream is, Node[] nodes) throws IOException {
    position.x = is.readInt();
    position.y = is.readInt();
    links = new Node[is.readInt()];
    for (int i = 0; i < links.length; i++) {
      links[i] = nodes[is.readInt()];
    }
  }

  /** A pooled copy of the position, to use between FixedVector.begin and end. */
  public FixedVector getPosition() {
    return FixedVector.obtain(position.x, position.y, position.z);
  }
}
