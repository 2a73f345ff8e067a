/*
 * Checks the track loader, the player's driving under held keys, wall collision, the two segment
 * helpers and the mode that state 12 chooses. The loader and collision tests change GameScene
 * statics inside Emulator.frozen. readTrackData appends to the shared vectors, so these tests cut
 * the vectors back to their sizes from before the call. The geometry tests call the helpers
 * directly with 16.16 fixed-point values, where 1 << 16 is one unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The track data, the car's driving and the geometry under it. */
public class RaceTest {

  @Test
  public void shippedTrackLoadsAndATruncatedOneIsRefused() throws Exception {
    Emulator.menu();
    byte[] town = LoadingScreen.readResource("/town.dat");
    Emulator.frozen(() -> {
      int jumpers = GameScene.nodePositions.size();
      int markers = GameScene.waypointIds.size();
      try {
        // Dropping the last 9 bytes must make readTrackData throw IllegalArgumentException instead
        // of loading a partial town.
        GameScene.readTrackData(new DataInputStream(new ByteArrayInputStream(town, 0, town.length - 9)));
        fail();
      } catch (IllegalArgumentException expected) {
      }
      // Cuts back what the failed read had already appended before the whole file is read.
      GameScene.nodePositions.setSize(jumpers);
      GameScene.waypointIds.setSize(markers);
      GameScene.readTrackData(new DataInputStream(new ByteArrayInputStream(town)));
      // The shipped town is expected to have 144 waypoint cells and 16 road nodes, node 5 with
      // four links. It also has 12 nodes B and 16 parts, and the crossings in
      // ResourceHeader.stageGroups run 0 to 15.
      assertEquals(144, GameScene.waypoints.length);
      assertEquals(16, GameScene.nodesA.length);
      assertEquals(4, GameScene.nodesA[5].links.length);
      assertEquals(12, GameScene.nodesB.length);
      assertEquals(16, GameScene.parts.length);
      // Cell values are 16.16: -150 << 16 is -150 units and 65536 is one unit.
      assertEquals(-150 << 16, GameScene.cells[0][0][0].x);
      assertEquals(65536, GameScene.cells[0][0][1].x);
      // The second read appends every jumper again, so the list holds twice as many.
      assertEquals(2 * jumpers, GameScene.nodePositions.size());
      GameScene.nodePositions.setSize(jumpers);
      GameScene.nodeTransforms.setSize(jumpers);
      GameScene.waypointIds.setSize(markers);
      GameScene.pendingTextures.setSize(markers);
    });
    // Checked after the frozen block: wallData keeps 696 values, and the first, -290, is the x of
    // wall 0 used in the collision test.
    assertEquals(696, GameScene.wallData.length);
    assertEquals(-290, GameScene.wallData[0]);
  }

  @Test
  public void theCarDrivesTurnsAndBrakesUnderInput() throws Exception {
    GameScene scene = Emulator.race(0);
    Racer player = scene.playerRacer;
    int x = player.position.x;
    Emulator.hold(Emulator.UP, true);
    Thread.sleep(800);
    // Holding UP for 800 ms must move the player more than 5 units along +x while y stays at -150
    // units.
    assertTrue(player.position.x > x + (5 << 16));
    assertEquals(-150 << 16, player.position.y);
    Emulator.hold(Emulator.LEFT, true);
    Thread.sleep(300);
    Emulator.hold(Emulator.LEFT, false);
    Emulator.hold(Emulator.UP, false);
    // A 300 ms LEFT turn from that +x heading must take the car to smaller y.
    assertTrue(player.position.y < -150 << 16);
    // Holding '0' must set brakeTimer, and the car must show a positive speed before the key is
    // let go.
    Emulator.hold('0', true);
    Emulator.waitFor(() -> player.brakeTimer > 0);
    Emulator.waitFor(() -> player.getSpeed() > 0);
    Emulator.hold('0', false);
    Emulator.press('7');
    assertEquals(0, GameState.states[5]);
    Emulator.press('9');
    assertEquals(1, GameState.states[5]);
    Emulator.menu();
  }

  @Test
  public void collideWithWallsPushesTheCarOutAndBouncesIt() throws Exception {
    GameScene scene = Emulator.race(1);
    Emulator.frozen(() -> {
      Racer car = scene.playerRacer;
      // Wall 4 is the lower side of the first house, (-290, -230) to (-232, -230), facing -y.
      GameScene.nearWalls[0] = 4;
      GameScene.nearWallCount = 1;
      car.position.x = -260 << 16;
      car.position.y = (-230 << 16) - 32768;
      car.velocity.x = 0;
      car.velocity.y = 65536;
      // The car starts 0.5 units (32768) in front of the wall and moves at 1 unit toward it. It
      // must end 101580 / 65536, about 1.55 units, out, with its velocity reversed and scaled to
      // 54613 / 65536, about 5/6, and x untouched.
      scene.collideWithWalls(car);
      assertEquals(-260 << 16, car.position.x);
      assertEquals((-230 << 16) - 101580, car.position.y, 200);
      assertEquals(-54613, car.velocity.y, 200);
      // Wall 0 is the doubled boundary, (-290, -230) to (-290, 290), 520 units long, facing +x.
      GameScene.nearWalls[0] = 0;
      car.position.x = (-290 << 16) + 32768;
      car.position.y = 0;
      car.velocity.x = -65536;
      car.velocity.y = 0;
      // The same case mirrored on the +x-facing wall: the push and the 5/6 bounce land on x, and y
      // stays 0.
      scene.collideWithWalls(car);
      assertEquals((-290 << 16) + 101580, car.position.x, 200);
      assertEquals(0, car.position.y);
      assertEquals(54613, car.velocity.x, 200);
    });
    Emulator.menu();
  }

  @Test
  public void distanceToSegmentMeasuresToTheNearestPoint() {
    GameScene scene = new GameScene();
    // The result is a squared 16.16 distance to a segment whose ends are given in whole units.
    // From (3, 4) the nearest point of (0,0)-(0,-10) is the end (0,0): 9 + 16 = 25. From (5, 2) it
    // is the foot (5, 0) of (0,0)-(10,0): 4. From (11, 0) it is the end (10, 0): 1.
    assertEquals(25L << 16, scene.distanceToSegment(3 << 16, 4 << 16, (short) 0, (short) 0, (short) 0, (short) -10));
    assertEquals(4L << 16, scene.distanceToSegment(5 << 16, 2 << 16, (short) 0, (short) 0, (short) 10, (short) 0));
    assertEquals(1L << 16, scene.distanceToSegment(11 << 16, 0, (short) 0, (short) 0, (short) 10, (short) 0));
  }

  @Test
  public void segmentsIntersectFindsTheCrossing() {
    // On a crossing the point is left in intersectPoint. (0,0)-(2,0) meets the vertical
    // (1,-1)-(1,1) at (1, 0), and (0,0)-(0,4) meets (-1,1)-(1,3) at (0, 2).
    assertTrue(GameScene.segmentsIntersect(0, 0, 2 << 16, 0, 1 << 16, -1 << 16, 1 << 16, 1 << 16));
    assertEquals(65536, GameScene.intersectPoint[0]);
    assertEquals(0, GameScene.intersectPoint[1]);
    assertTrue(GameScene.segmentsIntersect(0, 0, 0, 4 << 16, -1 << 16, 1 << 16, 1 << 16, 3 << 16));
    assertEquals(2 << 16, GameScene.intersectPoint[1]);
    // No crossing is found when the second segment lies beyond the end, at x = 3, or runs parallel
    // one unit above.
    assertFalse(GameScene.segmentsIntersect(0, 0, 2 << 16, 0, 3 << 16, -1 << 16, 3 << 16, 1 << 16));
    assertFalse(GameScene.segmentsIntersect(0, 0, 2 << 16, 0, 0, 1 << 16, 2 << 16, 1 << 16));
  }

  @Test
  public void countdownGivesWayToTheRaceAndStatesTwelveChoosesTheMode() throws Exception {
    GameScene scene = Emulator.race(4);
    Emulator.frozen(() -> {
      // Each case is {state 12, mode, state 13}. Values 2 and 5 fall in group 0 (2 / 8 = 5 / 8 =
      // 0), 8 in group 1 and 16 in group 2, giving modes 0, 1, 3 and 2. Only the mode 0 case turns
      // state 13 from 0 to 1, and partCount equals the chosen stage's number of parts.
      int[][] cases = {{2, 0, 1}, {5, 1, 0}, {8, 3, 0}, {16, 2, 0}};
      for (int[] c : cases) {
        GameState.states[12] = (byte) c[0];
        GameState.states[13] = 0;
        scene.resetRace();
        assertEquals(c[1], scene.mode);
        assertEquals(c[2], GameState.states[13]);
        assertEquals(ResourceHeader.stageGroups[c[0] / 8].stages[c[0] % 8].partIds.length, scene.partCount);
      }
      // updateState holds state 0 through gameTime 9000 and moves to state 1 one ms later.
      // Emulator.race sets 8950, just before this edge.
      scene.gameTime = 9000;
      scene.updateState();
      assertEquals(0, scene.state);
      scene.gameTime = 9001;
      scene.updateState();
      assertEquals(1, scene.state);
    });
    Emulator.menu();
    assertNull(GameScene.instance);
  }
}
