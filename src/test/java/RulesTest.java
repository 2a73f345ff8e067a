/*
 * Plays each mode to its end with Emulator.drive and reads the result from MenuHelper.caption. It
 * also checks how parts are taken and how racers are ranked, directly on a frozen scene. caption
 * waits until the race is gone and a menu is in front, so the text it returns is the one for the
 * stage just ended. Menu rows 0, 5, 8 and 9 are asserted, here and in MenuTest, to start modes 0,
 * 1, 3 and 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each mode played to its end, and the rules of parts and ranking. */
public class RulesTest {

  private static String caption() throws Exception {
    Emulator.waitFor(() -> GameScene.instance == null && Emulator.front() instanceof MenuHelper);
    return MenuHelper.caption;
  }

  @Test
  public void modeZeroSignsSpinnersAndTheGurneyEndWon() throws Exception {
    GameScene scene = Emulator.race(0);
    assertEquals(0, scene.mode);
    boolean[] seen = new boolean[5];
    // drive returns only after the race has gone, so a second thread marks each state the scene
    // passes through, and states 2, 3 and 4 must all be seen.
    Thread watcher = new Thread(() -> {
      while (GameScene.instance == scene) {
        seen[scene.state] = true;
        Thread.yield();
      }
    });
    watcher.start();
    Emulator.drive(scene, 90000);
    // The watcher stops once GameScene.instance is no longer this scene, so join makes seen
    // complete before it is checked.
    watcher.join();
    assertTrue(seen[3] && seen[4] && seen[2]);
    assertEquals(LoadingScreen.getString(286), caption());
  }

  @Test
  public void modeZeroLosesWhenTheSectionTimeRunsOut() throws Exception {
    GameScene scene = Emulator.race(1);
    // raceTime is pushed past 20000 ms, the section time in ResourceHeader.raceTimes, without any
    // driving, and the stage must end with string 287.
    scene.raceTime = 20500;
    assertEquals(LoadingScreen.getString(287), caption());
  }

  @Test
  public void modeOneOpponentWinsARaceThePlayerDoesNotDrive() throws Exception {
    // The player never drives here, so the one rival is expected to finish (partIndex -1), rank
    // first, and leave string 287 at the start of the caption.
    GameScene scene = Emulator.race(5);
    assertEquals(1, scene.mode);
    assertEquals(2, scene.racers.size());
    Racer rival = (Racer) scene.racers.elementAt(1);
    assertEquals(LoadingScreen.getString(271), rival.name);
    String result = caption();
    assertTrue(result, result.startsWith(LoadingScreen.getString(287)));
    assertEquals(-1, rival.partIndex);
    assertEquals(1, rival.rank);
  }

  @Test
  public void modeOnePlayerWhoFinishesFirstWins() throws Exception {
    GameScene scene = Emulator.race(4);
    Emulator.drive(scene, 90000);
    assertEquals(LoadingScreen.getString(286) + " - rank 1", caption());
  }

  @Test
  public void modeThreeTakesPartsInOrderAndEndsWhenAllFinish() throws Exception {
    GameScene scene = Emulator.race(8);
    assertEquals(3, scene.mode);
    // partIndex -1 marks a finished racer, so every racer must be done before the menu shows rank
    // 1.
    Emulator.drive(scene, 120000);
    for (int i = 0; i < scene.racers.size(); i++) {
      assertEquals(-1, ((Racer) scene.racers.elementAt(i)).partIndex);
    }
    assertEquals(LoadingScreen.getString(286) + " - rank 1", caption());
  }

  @Test
  public void modeTwoTakesPartsInAnyOrder() throws Exception {
    GameScene scene = Emulator.race(9);
    Emulator.drive(scene, 120000);
    // In mode 2 the player need not win, so the test only checks that the rank at the end of the
    // caption matches the player's own rank.
    assertTrue(caption().endsWith("rank " + scene.playerRacer.rank));
  }

  @Test
  public void rankingPutsFinishedFirstThenMorePartsThenNearer() throws Exception {
    GameScene scene = Emulator.race(8);
    Emulator.frozen(() -> {
      // All four racers start on part 1 with score 1. Then r[3] and r[2] are finished, r[3]
      // earlier (4000 < 5000), r[1] is on part 2 with score 2, and r[0] stands 10 units from its
      // part.
      Racer[] r = new Racer[4];
      for (int i = 0; i < 4; i++) {
        r[i] = (Racer) scene.racers.elementAt(i);
        r[i].partIndex = 1;
        r[i].score = 1;
      }
      r[2].partIndex = -1;
      r[2].finishTime = 5000;
      r[3].partIndex = -1;
      r[3].finishTime = 4000;
      r[1].score = 2;
      r[1].partIndex = 2;
      // Part 1 of the stage is crossing 5 at (-70, -30): r[0] stands nearer to it than r[1]
      // stands to its part 2.
      r[0].position.x = -70 << 16;
      r[0].position.y = -40 << 16;
      // The expected order puts finished racers first and, among them, the earlier finish first.
      // Next come more parts, so r[1] is ahead of r[0].
      assertTrue(r[3].isAheadOf(r[2]));
      assertFalse(r[2].isAheadOf(r[3]));
      assertTrue(r[2].isAheadOf(r[1]));
      assertTrue(r[1].isAheadOf(r[0]));
      // On equal parts r[1] at (-70, -100) is 70 units from crossing 5 and r[0] only 10, so r[0]
      // ranks ahead.
      r[1].score = 1;
      r[1].partIndex = 1;
      r[1].position.x = -70 << 16;
      r[1].position.y = -100 << 16;
      assertTrue(r[0].isAheadOf(r[1]));
      // assignRacerOrder turns that order into ranks 1 to 4, and leaderColorIndex takes the id of
      // the leader, r[3].
      scene.assignRacerOrder();
      assertEquals(1, r[3].rank);
      assertEquals(2, r[2].rank);
      assertEquals(3, r[0].rank);
      assertEquals(4, r[1].rank);
      assertEquals(r[3].id, scene.leaderColorIndex);
    });
    Emulator.menu();
  }

  /** Puts the player on part i of the stage and takes one physics step. */
  private static void reach(GameScene scene, int i) {
    // The part's row-major 4 x 4 matrix holds its x in element 3 and its ground z in element 11.
    // These become the car's 16.16 x and y, and steer(0) then runs one step so the part can be
    // taken.
    float[] m = new float[16];
    GameScene.parts[scene.stage.partIds[i]].transform.get(m);
    scene.playerRacer.position.x = (int) (m[3] * 65536);
    scene.playerRacer.position.y = (int) (m[11] * 65536);
    scene.playerRacer.steer(0);
  }

  @Test
  public void modeThreeTakesOnlyTheCurrentPart() throws Exception {
    GameScene scene = Emulator.race(8);
    Emulator.frozen(() -> {
      Racer player = scene.playerRacer;
      // Mask 63 has six bits, one for each part of this six-part stage. In mode 3, reaching part 2
      // first takes nothing. Reaching part 0 clears bit 0 (63 to 62), moves on to part 1, switches
      // part 0 off and part 1 on, and adds 1 to score.
      assertEquals(63, player.passedMask);
      reach(scene, 2);
      assertEquals(0, player.partIndex);
      assertEquals(63, player.passedMask);
      reach(scene, 0);
      assertEquals(1, player.partIndex);
      assertEquals(62, player.passedMask);
      assertFalse(GameScene.parts[scene.stage.partIds[0]].active);
      assertTrue(GameScene.parts[scene.stage.partIds[1]].active);
      assertEquals(1, player.score);
    });
    Emulator.menu();
  }

  @Test
  public void modeTwoTakesAnyPartAndFinishesOnTheLast() throws Exception {
    GameScene scene = Emulator.race(9);
    Emulator.frozen(() -> {
      Racer player = scene.playerRacer;
      reach(scene, 2);
      // Stage 16 has four parts, so the mask starts at 15. Taking part 2 first clears bit 2 (15 -
      // 4 = 11) while partIndex stays 0, and part 3 is switched on next.
      assertEquals(11, player.passedMask);
      assertEquals(0, player.partIndex);
      assertFalse(GameScene.parts[scene.stage.partIds[2]].active);
      assertTrue(GameScene.parts[scene.stage.partIds[3]].active);
      reach(scene, 3);
      reach(scene, 0);
      assertEquals(1, player.partIndex);
      reach(scene, 1);
      // After parts 3, 0 and 1 the mask is 0 and the player has finished. One more step moves the
      // scene to state 2, and the rival took no part during these frozen steps, so its mask is
      // still 15.
      assertEquals(0, player.passedMask);
      assertEquals(-1, player.partIndex);
      assertTrue(player.finishTime > 0);
      player.steer(0);
      assertEquals(2, scene.state);
      Racer rival = (Racer) scene.racers.elementAt(1);
      assertEquals(15, rival.passedMask);
    });
    Emulator.menu();
  }
}
