import java.io.IOException;

import javax.microedition.m3g.Transform;

/**
 * A car in the race. Kind 1 is the player, kind 2 an opponent that drives the road graph
 * GameScene.nodesA, kind 3 a car that updateTargets places. steer is one 50 ms physics step;
 * positions and speeds are 16.16 world units (per step), the heading is in 16.16 radians with
 * (sin, cos) its direction on the ground.
 */
public final class Racer {

  /** Top speed, acceleration and braking per step, and the turn rate at top speed. */
  public static final int MAX_SPEED = 58982;
  public static final int ACCELERATION = 1966;
  public static final int BRAKING = 3932;
  public static final int TURN_RATE = 3932;
  /** A part's gate is reached within 4 units (squared, 16.16); cars bump within 3 units. */
  public static final long REACH = 16L << 16;
  public static final int CAR_SIZE = 3 << 16;

  public static boolean stopped;
  public boolean visible;
  public boolean inRace;
  public boolean braking;
  public int brakeTimer;
  public int slot;
  public int kind;
  public int id;
  public String name;
  public int rank;
  public int score;
  /** The current part of the stage, -1 once finished. */
  public int partIndex;
  /** One bit per part of the stage that is still to be reached. */
  public int passedMask;
  public long startTime;
  public long finishTime;
  public long lapStartTime;
  public Object figureKey;
  public Transform transform = new Transform();
  /** The chase camera: behind and above the car, looking along its heading. */
  public Transform pose = new Transform();
  public FixedVector position = new FixedVector();
  public FixedVector velocity = new FixedVector();
  /** The player's gurney launch in mode 0: half its position is the flight per frame. */
  public Node node;
  public Node targetNode;
  public Node nextNode;
  private GameScene scene;
  private int heading;
  private int turnInput;
  private int throttleInput;
  private float[] matrix = new float[16];
  private Transform marker = new Transform();
  private FixedVector place = new FixedVector();

  public Racer(GameScene scene) {
    this.scene = scene;
  }

  /** The colour picks the vehicle's palette; the vehicle's model loads on first use. */
  public void init(int vehicle, String name, int colour, int kind) {
    this.name = name;
    this.id = colour;
    this.kind = kind;
    if (LoadingScreen.mModels[vehicle] == null) {
      try {
        LoadingScreen.mModels[vehicle] = LoadingScreen.loadModel(LoadingScreen.VEHICLE_NAMES[vehicle], colour);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    figureKey = LoadingScreen.mModels[vehicle];
  }

  public void reset() {
    partIndex = 0;
    passedMask = (1 << scene.partCount) - 1;
    score = 0;
    rank = 0;
    startTime = 0;
    finishTime = 0;
    lapStartTime = 0;
    inRace = kind != 3;
    visible = inRace;
    targetNode = null;
    nextNode = null;
    if (kind == 1) {
      for (int m = 0; m < GameState.flags.length; m++) {
        GameState.flags[m] = 0;
      }
    }
    start();
  }

  /**
   * Puts the car, standing, at its slot's start place of the stage's start area; a negative slot
   * means node -slot of nodesA.
   */
  public void start() {
    if (slot < 0) {
      FixedVector p = GameScene.nodesA[-slot].position;
      position.x = p.x;
      position.y = p.y;
      heading = 0;
    } else {
      int stage = GameState.states[12];
      FixedVector[] place = GameScene.cells[stage < 8 ? stage : 7 + stage / 8][slot];
      position.x = place[0].x;
      position.y = place[0].y;
      heading = MathUtil.atan2(place[1].x, place[1].y);
    }
    position.z = 0;
    restart();
  }

  /** Stops the car where it stands, as after the gurney's flight. */
  public void restart() {
    velocity.clear();
    braking = false;
    brakeTimer = 0;
    turnInput = 0;
    throttleInput = 0;
    node = null;
    updateBody();
  }

  /** +1 (16.16) turns left, -1 right. */
  public void turn(int amount) {
    turnInput = amount;
  }

  /** +1 (16.16) is full throttle, -1 full reverse. */
  public void accelerate(int amount) {
    throttleInput = amount;
  }

  public void steer(int step) {
    if (!inRace) {
      return;
    }
    GameScene sc = scene;
    if (kind == 1 && partIndex < 0 && sc.state == 1) {
      sc.setState(2);
    }
    if (kind == 2) {
      drive();
    }
    int fx = MathUtil.sin(heading);
    int fy = MathUtil.cos(heading);
    int speed = (int) (((long) velocity.x * fx + (long) velocity.y * fy) >> 16);
    int sideX = velocity.x - (int) ((long) speed * fx >> 16);
    int sideY = velocity.y - (int) ((long) speed * fy >> 16);
    boolean hold = sc.state == 0 || partIndex < 0;
    if (hold) {
      speed = speed > BRAKING ? speed - BRAKING : speed < -BRAKING ? speed + BRAKING : 0;
    } else if (braking && speed > 0) {
      speed = Math.max(0, speed - BRAKING);
      brakeTimer = 0;
    } else if (braking) {
      // A brake held on a car that stands or backs lets handleInput turn it into reverse.
      brakeTimer++;
    } else {
      brakeTimer = 0;
    }
    if (!hold) {
      speed += (int) ((long) throttleInput * ACCELERATION >> 16);
    }
    speed -= speed >> 6;
    speed = Math.max(-MAX_SPEED / 3, Math.min(MAX_SPEED, speed));
    heading += (int) ((long) turnInput * TURN_RATE / MAX_SPEED * speed >> 16);
    fx = MathUtil.sin(heading);
    fy = MathUtil.cos(heading);
    int oldX = position.x;
    int oldY = position.y;
    velocity.x = (int) ((long) speed * fx >> 16) + (sideX >> 1);
    velocity.y = (int) ((long) speed * fy >> 16) + (sideY >> 1);
    position.x += velocity.x;
    position.y += velocity.y;
    sc.collideWithWalls(this);
    reachParts(oldX, oldY);
    if (kind == 1 && sc.mode >= 2 && sc.state == 2 && sc == GameScene.instance && allFinished()) {
      GameState.endStage(rank == 1);
    }
  }

  private boolean allFinished() {
    for (int i = 0; i < scene.racers.size(); i++) {
      Racer r = (Racer) scene.racers.elementAt(i);
      if (r.kind != 3 && r.partIndex >= 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Takes a part whose gate the car is near or crossed on its last move: the current one, or in
   * mode 2 any one still to be reached. In mode 0 the player takes parts only while racing
   * (state 1), and updateState moves it on.
   */
  private void reachParts(int oldX, int oldY) {
    GameScene sc = scene;
    if (kind == 1) {
      takeMarkers();
    }
    if (partIndex < 0 || sc.state == 0 || sc.mode == 0 && sc.state != 1) {
      return;
    }
    for (int i = 0; i < sc.partCount; i++) {
      if ((sc.mode == 2 ? (passedMask & 1 << i) != 0 : i == partIndex) && crosses(i, oldX, oldY)) {
        take(i);
        return;
      }
    }
  }

  private boolean crosses(int i, int oldX, int oldY) {
    if (scene.distanceToPart(i, position, true) < REACH) {
      return true;
    }
    try {
      FixedVector.begin();
      Transform t = GameScene.parts[scene.stage.partIds[i]].transform;
      FixedVector a = FixedVector.obtain(-196608, 0, 0);
      FixedVector b = FixedVector.obtain(196608, 0, 0);
      a.setFrom(t);
      b.setFrom(t);
      return GameScene.segmentsIntersect(oldX, oldY, position.x, position.y, a.x, a.y, b.x, b.y);
    } finally {
      FixedVector.end();
    }
  }

  private void take(int i) {
    GameScene sc = scene;
    passedMask &= ~(1 << i);
    score++;
    Part part = GameScene.parts[sc.stage.partIds[i]];
    if (kind == 1) {
      part.active = false;
    }
    if (sc.mode == 0 && kind == 1) {
      if ((i & 1) == 0) {
        sc.setState(3);
      } else {
        // The gurney flies from the spinner along the car's heading for updateState's 3 s.
        sc.setState(4);
        part.transform.get(matrix);
        matrix[7] = 1;
        MathUtil.transform(sc.bodyTransform, matrix);
        sc.riseSpeed = 481560F;
        node = new Node(0);
        node.position.x = MathUtil.sin(heading) * 2 / 3;
        node.position.y = MathUtil.cos(heading) * 2 / 3;
        velocity.clear();
      }
      return;
    }
    dropParts();
    Part next = addPart();
    if (kind == 1 && next != null) {
      next.active = true;
    }
  }

  /** Marks a shown marker that the player drives through as taken. */
  private void takeMarkers() {
    boolean[] shown = GameScene.visibleWaypoints;
    for (int k = 0; shown != null && k < shown.length; k++) {
      if (shown[k]) {
        Waypoint.setTransform(k, marker);
        placeOf(marker);
        int dx = place.x - position.x >> 8;
        int dy = place.y - position.y >> 8;
        int m = ((Integer) GameScene.waypointIds.elementAt(k)).intValue();
        if (GameState.flags[m] == 0 && (long) dx * dx + (long) dy * dy < REACH) {
          GameState.flags[m] = 1;
          scene.showMessage(LoadingScreen.getString(289), 0);
        }
      }
    }
  }

  /** The current part, or null once finished. */
  public Part addPart() {
    return partIndex < 0 ? null : GameScene.parts[scene.stage.partIds[partIndex]];
  }

  /**
   * Moves on to the first part still to be reached, or finishes. In mode 1 the first car to
   * finish ends the race.
   */
  public void dropParts() {
    partIndex = -1;
    for (int i = scene.partCount - 1; i >= 0; i--) {
      if ((passedMask & 1 << i) != 0) {
        partIndex = i;
      }
    }
    if (partIndex < 0) {
      finishTime = Math.max(1, scene.raceTime - startTime);
      if (scene.mode == 1 && scene.state == 1) {
        scene.setState(2);
      }
    }
  }

  /** Sets transform (the car) and pose (the chase camera) from the position and heading. */
  public void updateBody() {
    float s = (float) Math.sin(heading / 65536.0);
    float c = (float) Math.cos(heading / 65536.0);
    float x = position.x / 65536F;
    float y = position.y / 65536F;
    float[] m = matrix;
    m[0] = c; m[1] = 0; m[2] = s; m[3] = x;
    m[4] = 0; m[5] = 1; m[6] = 0; m[7] = position.z / 65536F;
    m[8] = -s; m[9] = 0; m[10] = c; m[11] = y;
    m[12] = 0; m[13] = 0; m[14] = 0; m[15] = 1;
    MathUtil.transform(transform, m);
    // The camera looks along its -z axis, so its z axis points back from the heading.
    m[0] = -c; m[2] = -s; m[3] = x - 7 * s;
    m[7] = 2.5F;
    m[8] = s; m[10] = -c; m[11] = y - 7 * c;
    MathUtil.transform(pose, m);
  }

  /** Pushes two cars that overlap apart and swaps their speeds along the line between them. */
  public void bump(Racer other) {
    if (!inRace || !other.inRace) {
      return;
    }
    int dx = other.position.x - position.x;
    int dy = other.position.y - position.y;
    long d2 = ((long) dx * dx + (long) dy * dy) >> 16;
    if (d2 >= (long) CAR_SIZE * CAR_SIZE >> 16) {
      return;
    }
    int d = MathUtil.sqrt(d2);
    if (d == 0) {
      dx = d = 65536;
    }
    int nx = (int) (((long) dx << 16) / d);
    int ny = (int) (((long) dy << 16) / d);
    int push = (CAR_SIZE - d) >> 1;
    position.x -= (int) ((long) nx * push >> 16);
    position.y -= (int) ((long) ny * push >> 16);
    other.position.x += (int) ((long) nx * push >> 16);
    other.position.y += (int) ((long) ny * push >> 16);
    int va = (int) (((long) velocity.x * nx + (long) velocity.y * ny) >> 16);
    int vb = (int) (((long) other.velocity.x * nx + (long) other.velocity.y * ny) >> 16);
    velocity.x += (int) ((long) (vb - va) * nx >> 16);
    velocity.y += (int) ((long) (vb - va) * ny >> 16);
    other.velocity.x += (int) ((long) (va - vb) * nx >> 16);
    other.velocity.y += (int) ((long) (va - vb) * ny >> 16);
  }

  /** Speed for the dial, 16.16. */
  public int getSpeed() {
    return velocity.length() * 48;
  }

  /**
   * The bearing of the current part from the heading, -pi..pi, mapped to 0..pi as the compass
   * takes it: pi/2 is straight ahead.
   */
  public int getProgress() {
    Part part = addPart();
    if (part == null) {
      return MathUtil.PI >> 1;
    }
    placeOf(part.transform);
    int bearing = MathUtil.atan2(place.x - position.x, place.y - position.y) - heading;
    return (normalize(bearing) + MathUtil.PI) >> 1;
  }

  /**
   * A finished car is ahead of one still racing, and the earlier finish wins; otherwise more
   * parts reached wins, then being nearer to the current part.
   */
  public boolean isAheadOf(Racer other) {
    if (partIndex < 0 || other.partIndex < 0) {
      return other.partIndex >= 0 || partIndex < 0 && finishTime < other.finishTime;
    }
    if (score != other.score) {
      return score > other.score;
    }
    return scene.distanceToPart(partIndex, position, false)
        < scene.distanceToPart(other.partIndex, other.position, false);
  }

  /**
   * The opponent's driving: along the road graph to the crossing of its current part, steering
   * for targetNode, with nextNode the crossing after it.
   */
  private void drive() {
    Node[] graph = GameScene.nodesA;
    Part part = addPart();
    if (part == null) {
      throttleInput = 0;
      turnInput = 0;
      return;
    }
    placeOf(part.transform);
    Node goal = nearest(graph, place.x, place.y, false);
    if (targetNode == null) {
      targetNode = nearest(graph, position.x, position.y, true);
    }
    if (distance(targetNode) < 100 && targetNode != goal) {
      targetNode = next(graph, targetNode, goal);
    }
    nextNode = next(graph, targetNode, goal);
    int bearing = normalize(MathUtil.atan2(targetNode.position.x - position.x,
        targetNode.position.y - position.y) - heading);
    turnInput = Math.max(-65536, Math.min(65536, bearing * 4));
    throttleInput = Math.abs(bearing) > 32768 ? 16384 : 49152;
  }

  /** Sets place to where the transform puts the origin. */
  private void placeOf(Transform t) {
    place.clear();
    place.setFrom(t);
  }

  private long distance(Node n) {
    long dx = n.position.x - position.x >> 16;
    long dy = n.position.y - position.y >> 16;
    return dx * dx + dy * dy;
  }

  /** The node nearest to (x, y); ahead only, when asked and one lies ahead. */
  private Node nearest(Node[] graph, int x, int y, boolean ahead) {
    Node best = null;
    long bestDistance = Long.MAX_VALUE;
    int fx = MathUtil.sin(heading);
    int fy = MathUtil.cos(heading);
    for (int pass = ahead ? 0 : 1; pass < 2 && best == null; pass++) {
      for (int i = 0; i < graph.length; i++) {
        long dx = graph[i].position.x - x >> 16;
        long dy = graph[i].position.y - y >> 16;
        if ((pass == 1 || dx * fx + dy * fy > 0)
            && dx * dx + dy * dy < bestDistance) {
          best = graph[i];
          bestDistance = dx * dx + dy * dy;
        }
      }
    }
    return best;
  }

  /** The first step from one node toward goal, by the fewest links. */
  private static Node next(Node[] graph, Node from, Node goal) {
    if (from == goal) {
      return goal;
    }
    int[] hops = new int[graph.length];
    Node[] queue = new Node[graph.length];
    queue[0] = goal;
    hops[goal.id] = 1;
    for (int head = 0, tail = 1; head < tail; head++) {
      Node n = queue[head];
      for (int i = 0; i < n.links.length; i++) {
        if (hops[n.links[i].id] == 0) {
          hops[n.links[i].id] = hops[n.id] + 1;
          queue[tail++] = n.links[i];
        }
      }
    }
    Node best = from;
    for (int i = 0; i < from.links.length; i++) {
      Node n = from.links[i];
      if (hops[n.id] != 0 && (best == from || hops[n.id] < hops[best.id])) {
        best = n;
      }
    }
    return best;
  }

  private static int normalize(int angle) {
    while (angle > MathUtil.PI) {
      angle -= 2 * MathUtil.PI;
    }
    while (angle < -MathUtil.PI) {
      angle += 2 * MathUtil.PI;
    }
    return angle;
  }
}
