/**
 * Fixed game data: the BMP header of the vehicle textures, the racers' colours, the section times
 * of mode 0 and the stages.
 */
public final class ResourceHeader {

  /**
   * File and info header of an 8-bit, 16-colour, 16 x 16 BMP: the .tex files hold such images,
   * so header + palette + pixels is a whole file (54 + 64 + 256 = 374 bytes, pixels at 118).
   */
  public static byte[] textureHeader = {
      'B', 'M', 118, 1, 0, 0, 0, 0, 0, 0, 118, 0, 0, 0,
      40, 0, 0, 0, 16, 0, 0, 0, 16, 0, 0, 0, 1, 0, 8, 0,
      0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      16, 0, 0, 0, 0, 0, 0, 0};

  /** One colour per racer palette: red, blue, green and yellow. */
  public static int[] colors = {0xe02020, 0x2040e0, 0x20a020, 0xe0d020};

  /** Mode 0: the time of each sign and spinner pair, in ms, by stage % 4. */
  public static int[][] raceTimes = {
      {20000, 20000},
      {20000, 20000},
      {20000, 20000},
      {20000, 20000}};

  /**
   * Group 0: stages 0-3 are mode 0 (sign, spinner, sign, spinner), 4-7 mode 1. Group 1 is mode 3
   * and group 2 mode 2. Part i stands on road crossing i (see town.dat).
   */
  public static Stage[] stageGroups = {
      new Stage(null, new Stage[] {
          new Stage(new int[] {1, 2, 6, 10}, null),
          new Stage(new int[] {5, 6, 10, 9}, null),
          new Stage(new int[] {14, 13, 9, 5}, null),
          new Stage(new int[] {11, 15, 14, 10}, null),
          new Stage(new int[] {0, 4, 5, 9, 10}, null),
          new Stage(new int[] {3, 7, 6, 2, 1}, null),
          new Stage(new int[] {12, 13, 9, 8}, null),
          new Stage(new int[] {15, 11, 7, 6, 5}, null)}),
      new Stage(null, new Stage[] {new Stage(new int[] {1, 5, 6, 7, 11, 10}, null)}),
      new Stage(null, new Stage[] {new Stage(new int[] {9, 10, 14, 13}, null)})};
}
