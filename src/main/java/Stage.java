/**
 * A stage lists its parts (indices into GameScene.parts) in order. A stage group holds its stages
 * in stages.
 */
public final class Stage {

  public int[] partIds;
  public Stage[] stages;

  public Stage(int[] partIds, Stage[] stages) {
    this.partIds = partIds;
    this.stages = stages;
  }
}
