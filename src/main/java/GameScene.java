/*
 * Runs one racing stage with MascotCapsule Micro3D drawing and M3G Transform poses. loadTrackData
 * fills the static track tables and wallData, and buildWallMeshes needs that data before it turns
 * walls into textured meshes. startStage creates the single scene and a thread whose run() calls
 * enterStage, which picks mode and stage from GameState.states[12], spawns racers and places
 * parts. update and renderScene do nothing until resetRace sets running. Each update waits out a
 * 50-unit frame, steps racers, culls against a view cone, advances the race state machine and
 * reads keys; renderScene then draws sky, figures, walls and HUD from the same shared static
 * fields.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class GameScene extends GameView implements Runnable {
    /**
     * Four shorts per wall: x0, z0, x1, z1 in whole units. loadTrackData reads 696 values, which
     * is 174 walls. The first 16 values, the first four walls, are stored doubled and are drawn
     * with the arc meshes. wallVisible, nearWalls, wallTransforms and wallLevels all index walls
     * as offset >> 2.
     */
    public static short[] wallData;
    /**
     * When set, the next update() runs System.gc() and sleeps 500 before anything else, then
     * clears the flag.
     */
    public static boolean gcPending = false;
    private Graphics3D renderer;
    /**
     * Factor from world units to Micro3D integer coordinates. renderScene multiplies matrix
     * translations by it while rotation terms use 4096 for 1.0, and buildWallMeshes sizes every
     * vertex with the value it holds at that time.
     */
    public int scale = 64;
    /**
     * Degrees by which sign, symbol and waypoint figures are spun. update adds about 9 per call,
     * so one full turn takes 40 updates.
     */
    public float spinAngle;
    /**
     * Pose of the gurney figure that renderScene draws only in state 4; the state-4 branch of
     * updateState moves it each frame.
     */
    public Transform bodyTransform = new Transform();
    /**
     * Feeds the vertical part of bodyTransform's drift in state 4 and drops by 16052 on each frame
     * there.
     */
    public float riseSpeed;
    /**
     * One flag per nodeTransforms entry, set by updateVisibility. It is sized from nodePositions
     * on first use and never resized, so nodePositions and nodeTransforms must hold the same count
     * before the first update.
     */
    public static boolean[] visibleNodes;
    /**
     * One flag per waypointIds entry, allocated on the first updateVisibility call from the size
     * waypointIds has at that moment.
     */
    public static boolean[] visibleWaypoints;
    /**
     * FixedVector positions in 16.16 used for culling; the same index selects the Transform in
     * nodeTransforms that renderScene draws with the jumper figure.
     */
    public static Vector nodePositions = new Vector();
    public static Vector nodeTransforms = new Vector();
    /**
     * Integer keys, one per waypoint arrow. A value m selects GameState.states[22 + m] and
     * GameState.flags[m], while the list index is what Waypoint.setTransform receives.
     */
    public static Vector waypointIds = new Vector();
    public static Texture houseTexture;
    public static Texture arcTexture;
    public static Texture checkpointTexture;
    public static FigureLayout layout;
    /**
     * Built by lookAt at the start of each renderScene; every figure's layout is viewMatrix times
     * a per-object model matrix.
     */
    public static AffineTrans viewMatrix;
    /**
     * Shared scratch objects: renderScene loads scratchMatrix with a model matrix and tempMatrix
     * with viewMatrix times it, so neither keeps a meaningful value from one draw to the next.
     */
    public static AffineTrans tempMatrix;
    public static AffineTrans scratchMatrix;
    /**
     * Shared render settings. renderScene clears its light for the scene and sets light only for
     * the compass figure.
     */
    public static Effect3D effect;
    public Light light;
    /**
     * One quad for mode-0 parts: four corners of three ints each, drawn as vertices.length / 12 =
     * 1 primitive.
     */
    public static int[] vertices;
    public static int[] normals;
    /**
     * Two values per corner, 0 or 63, passed in the same renderPrimitives argument where
     * renderWalls passes wallUvs.
     */
    public static int[] colors;
    public static int[] unusedIndices;
    /**
     * 37 meshes indexed by level. Entry i below 35 has i + 1 segments of two rows. Entries 35 and
     * 36 have ten segments of eight rows and are the arc meshes used by the first four walls.
     */
    public static int[][] wallVertices;
    public static int[][] wallNormals;
    public static int[][] wallUvs;
    public static int[][] wallExtraIndices;
    /**
     * Per-wall model matrix that orients and stretches the chosen mesh from (x0, z0) to (x1, z1).
     */
    public static AffineTrans[] wallTransforms;
    /**
     * Number of update() steps since clearCounters.
     */
    public static long frameCounter;
    /**
     * Two homogeneous points written and transformed by computeCameraBasis: [0..3] starts as the
     * rig origin and [4..7] as local (0, 0, 1).
     */
    public static float[] cornerCoords;
    /**
     * Per-wall draw flag, rewritten by updateVisibility on every update.
     */
    public static boolean[] wallVisible;
    /**
     * Mesh index per wall, derived from its length. It is 14 for the first four walls, and
     * renderWalls swaps in an arc mesh for those.
     */
    public static short[] wallLevels;
    /**
     * Indices of walls with an endpoint within 100 units of the eye. Only the first nearWallCount
     * entries are current, and collideWithWalls scans just those. Sized to the wall count, so it
     * cannot overflow.
     */
    public static short[] nearWalls;
    public static int nearWallCount;
    private Background background;
    public static boolean cheatEnabled = false;
    public static int[] opponentNameIds = new int[] {217, 218, 219, 220};
    /**
     * updateTargets places kind-3 racers only while this is nonzero; updateIdle sets it to 0.
     */
    public int idleCountdown = 0;
    /**
     * Image ids of the digit strips: entry 0 is the normal strip, and entry 1 is used by drawHud
     * when less than 10000 of a time-attack section remains.
     */
    public int[] digitSprites = new int[2];
    /**
     * The single scene made by startStage and cleared by unloadStage; the static stage helpers act
     * on it.
     */
    public static GameScene instance;
    public boolean running;
    /**
     * Cell index in the five-cell strip of image 9 for each mode, turned into gearOffset by
     * layoutHud.
     */
    public static final int[] modeOffsets = {
        0, 1, 2, 3
    };
    /**
     * raceTime grows only in states 1 and 2, gameTime on every update, and modeStartTime records
     * gameTime at the last setState. All three are in MMApp.time() units and start from 0 in
     * resetRace.
     */
    public int raceTime;
    public int gameTime;
    public int modeStartTime;
    /**
     * id of the racer ranked first, used by drawHud as an index into ResourceHeader.colors.
     */
    public int leaderColorIndex;
    /**
     * gameTime when the current message was accepted; drawMessage shows that message until 2000
     * later.
     */
    public int lastMessageTime;
    /**
     * Priority of the current message. A lower value wins, and a level of 100 or more lets any new
     * message replace it.
     */
    public int messageLevel;
    public String[] messageLines;
    /**
     * True between the registration of racers early in modes 2 and 3 and the GameState restore
     * once gameTime passes 6000.
     */
    public boolean aiSpawned;
    public boolean started;
    public Camera camera;
    /**
     * Pose the view follows. renderScene sets it from the player pose through MathUtil.setFrom,
     * and drawSky, computeCameraBasis and mode-2 part drawing read its matrix.
     */
    private Transform cameraRig;
    public Transform workTransform;
    /**
     * Row-major 4x4 buffers filled by Transform.get: indices 3, 7 and 11 hold the translation, and
     * 0..2, 4..6 and 8..10 the rotation rows.
     */
    private float[] cameraMatrix = new float[16];
    private float[] tmpMatrix = new float[16];
    private float[] workMatrix = new float[16];
    public boolean pendingExit;
    /**
     * GameState snapshot taken on an exit request and put back when the modes-2-and-3 restore
     * runs.
     */
    public GameState savedState;
    /**
     * HUD positions computed once by layoutHud from image sizes and the screen size.
     */
    public int dialLeft;
    public int dialTop;
    public int dialX;
    public int dialY;
    public int dialRadiusX;
    public int scoreX;
    public int dialRadiusY;
    public int timerLeft;
    public int timerTop;
    public int gearOffset;
    public int gearY;
    public int gearCellWidth;
    public int gearCellHeight;
    /**
     * Two node graphs read by readTrackData; nodesA supplies the targets updateTargets picks from
     * a waypoint's node list.
     */
    public static Node[] nodesA;
    public static Node[] nodesB;
    /**
     * Fixed 10 x 4 x 2 table filled from the track file; slots the file does not list stay null.
     */
    public static FixedVector[][][] cells;
    /**
     * Track parts, null where the file marks an entry absent; stage.partIds selects the current
     * stage's parts, in order.
     */
    public static Part[] parts;
    public static int[] partOrder;
    /**
     * Stage from ResourceHeader.stageGroups; partCount caches stage.partIds.length so loops need
     * not reach through the stage.
     */
    public Stage stage;
    public int partCount;
    /**
     * Set once buildWallMeshes has run. unloadStage clears it, so the next enterStage rebuilds the
     * wall meshes.
     */
    public static boolean initialized = false;
    /**
     * Grid of waypoint cells, row-major with mapWidth cells per row; findWaypoint maps a world
     * point into it.
     */
    public static Waypoint[] waypoints;
    public int mapOriginX;
    public int mapOriginY;
    public int mapWidth;
    /**
     * Race phase: 0 until gameTime passes 9000, then 1; 2 ends the race; 3 and 4 each return to 1
     * after 3000. Always changed through setState so modeStartTime stays in step.
     */
    public int state;
    /**
     * 0 to 3, decoded from GameState.states[12]. It chooses opponents, part layout, HUD details
     * and the start message.
     */
    public int mode;
    /**
     * focusRacer feeds the HUD numbers and minimap offsets, and playerRacer takes input and
     * carries the view. spawnPlayers sets both to the same racer.
     */
    public Racer focusRacer;
    public Racer playerRacer;
    /**
     * racers and trails are recreated by initCamera; every loop in update and renderScene walks
     * them by index.
     */
    public Vector racers;
    public Vector trails;
    /**
     * lastFrameTime is when the last frame began; frameDelta is the gap to the frame before, at
     * least 50 after syncFrame.
     */
    public long lastFrameTime;
    public int frameDelta;
    /**
     * Passed to each Waypoint.read while the track loads.
     */
    public static Vector pendingTextures = new Vector();
    /**
     * Reused Micro3D vectors for lookAt: a position in scale units, and direction and up vectors
     * scaled by 4096.
     */
    public Vector3D cameraPos;
    public Vector3D cameraTarget;
    public Vector3D cameraUp;
    public long previousFrameTime;
    /**
     * Crossing point from segmentsIntersect, written only by calls that return true.
     */
    public static int[] intersectPoint = new int[2];
    public long previousGameTime;
    /**
     * Counts findWaypoint calls; its value modulo 3 picks the probe direction.
     */
    public int waypointCursor;

    /**
     * Only the camera vectors exist after construction; enterStage, run on the scene's thread,
     * builds everything else.
     */
    public GameScene() {
        cameraPos = new Vector3D();
        cameraTarget = new Vector3D();
        cameraUp = new Vector3D();
        waypointCursor = 0;
    }

    /**
     * Returns -1, 0 or 1; used to compare which side of a view-cone edge a wall endpoint lies on.
     */
    private static final int sign(int i) {
        if (i < 0) {
            return -1;
        }
        if (i == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Recreates the shared Micro3D objects and cornerCoords. enterStage runs it on every entry,
     * unlike buildWallMeshes.
     */
    private final void initMatrices() {
        cornerCoords = new float[8];
        layout = new FigureLayout();
        viewMatrix = new AffineTrans();
        scratchMatrix = new AffineTrans();
        tempMatrix = new AffineTrans();
        effect = new Effect3D();
        light = new Light();
    }

    /**
     * Builds the shared quad, the 37 wall meshes and one model matrix per wall from wallData, then
     * loads the three textures. wallData must already be loaded, and the meshes depend on scale at
     * call time.
     */
    private final void buildWallMeshes() {
        short[] walls = wallData;
        // The quad spans x -4..4 and y 0..7 in scale units at z 0, with one normal facing +z.
        vertices = new int[12];
        normals = new int[3];
        colors = new int[8];
        unusedIndices = new int[0];
        vertices[0] = -scale * 4;
        vertices[1] = 0;
        vertices[2] = 0;
        vertices[3] = -scale * 4;
        vertices[4] = scale * 7;
        vertices[5] = 0;
        vertices[6] = scale * 4;
        vertices[7] = scale * 7;
        vertices[8] = 0;
        vertices[9] = scale * 4;
        vertices[10] = 0;
        vertices[11] = 0;
        normals[0] = 0;
        normals[1] = 0;
        normals[2] = 4096;
        colors[0] = 63;
        colors[1] = 63;
        colors[2] = 63;
        colors[3] = 0;
        colors[4] = 0;
        colors[5] = 0;
        colors[6] = 0;
        colors[7] = 63;
        wallVertices = new int[37][];
        wallNormals = new int[37][];
        wallUvs = new int[37][];
        wallExtraIndices = new int[37][];
        for (int i = 0; i < wallVertices.length; i++) {
            // i10 / 4 gives the segment count i8, and i11 gives the rows. Mesh 0 has one segment
            // of two rows, mesh 34 has 35 segments, and meshes 35 and 36 have ten segments of
            // eight rows.
            int i10 = (i + 1) * 4;
            int i11 = 2;
            if (i >= 35) {
                i10 = 40;
                i11 = 8;
            }
            int i8;
            if ((i8 = i10 / 4) == 0) {
                i8 = 1;
            }
            // Twelve ints per quad, i8 * i11 quads. Segment k5 spans x from 24*k5 - 1 to 24*(k5+1)
            // + 1 in scale units, so neighbours overlap by two units, and rows stack evenly to a
            // height of 24. With scale 64, mesh 0 covers x -64..1600 and y 0..768..1536.
            int[] coords = new int[12 * i8 * i11];
            int j = 0;
            // j advances by one segment's worth of quads, 12 * i11 ints, so the loop stops after
            // i8 segments.
            for (int k5 = 0; j < coords.length; k5++) {
                for (int l5 = 0; l5 < i11; l5++) {
                    int i19 = j + l5 * 12;
                    int off = scale * 24 / i11;
                    int h1 = l5 * off;
                    coords[i19 + 0] = scale * (24 * k5 - 1);
                    coords[i19 + 1] = h1;
                    coords[i19 + 2] = 0;
                    coords[i19 + 3] = scale * (24 * k5 - 1);
                    coords[i19 + 4] = h1 + off;
                    coords[i19 + 5] = 0;
                    coords[i19 + 6] = scale * (24 * (k5 + 1) + 1);
                    coords[i19 + 7] = h1 + off;
                    coords[i19 + 8] = 0;
                    coords[i19 + 9] = scale * (24 * (k5 + 1) + 1);
                    coords[i19 + 10] = h1;
                    coords[i19 + 11] = 0;
                }
                j += 12 * i11;
            }
            // One normal per quad, all +z with 4096 as 1.0.
            int[] norms = new int[3 * i8 * i11];
            for (int l = 0; l < norms.length; l += 3 * i11) {
                for (int j6 = 0; j6 < i11; j6++) {
                    int i20 = l + j6 * 3;
                    norms[i20 + 0] = 0;
                    norms[i20 + 1] = 0;
                    norms[i20 + 2] = 4096;
                }
            }
            // Eight UV values per quad. Rows are written in reverse: coord row l5 gets band i11 -
            // 1 - l5, so the lowest quad takes the band with the larger v.
            int[] uvs = new int[8 * i8 * i11];
            if (i < 35) {
                // For the plain meshes every segment repeats u 0..15. With two rows, i12 is 31,
                // and the bands are v 0..31 and 31..62.
                int i12 = 63 / i11;
                for (int j4 = 0; j4 < uvs.length; j4 += 8 * i11) {
                    for (int j6 = 0; j6 < i11; j6++) {
                        int i21 = j4 + (i11 - j6 - 1) * 8;
                        int i13 = j6 * i12;
                        uvs[i21 + 0] = 0;
                        uvs[i21 + 1] = i13 + i12;
                        uvs[i21 + 2] = 0;
                        uvs[i21 + 3] = i13;
                        uvs[i21 + 4] = 15;
                        uvs[i21 + 5] = i13;
                        uvs[i21 + 6] = 15;
                        uvs[i21 + 7] = i13 + i12;
                    }
                }
            } else {
                int i12 = 64 / i11;
                // Mesh 35 spreads u over its ten segments as 38*s/10 and folds values above 19
                // back down, so u climbs to 19 and returns. Segment 0 covers 0..3, segment 5
                // covers 19..16, and segment 9 covers 4..0.
                if (i == 35) {
                    for (int k4 = 0; k4 < uvs.length; k4 += 8 * i11) {
                        int i15 = 38 * (k4 / i11 >> 3) / i8;
                        int j5 = 38 * ((k4 / i11 >> 3) + 1) / i8;
                        if (i15 > 19) {
                            i15 = 38 - i15;
                        }
                        if (j5 > 19) {
                            j5 = 38 - j5;
                        }
                        for (int j6 = 0; j6 < i11; j6++) {
                            int i22 = k4 + (i11 - j6 - 1) * 8;
                            int i14 = j6 * i12;
                            uvs[i22 + 0] = i15;
                            uvs[i22 + 1] = i14 + i12;
                            uvs[i22 + 2] = i15;
                            uvs[i22 + 3] = i14;
                            uvs[i22 + 4] = j5;
                            uvs[i22 + 5] = i14;
                            uvs[i22 + 6] = j5;
                            uvs[i22 + 7] = i14 + i12;
                        }
                    }
                } else {
                    // Mesh 36 does the same over 20 with a fold at 10, then flips the result to 32
                    // - u. Segment 0 covers u 32..30 and segment 9 covers 30..32.
                    for (int l4 = 0; l4 < uvs.length; l4 += 8 * i11) {
                        int i15 = 20 * (l4 / i11 >> 3) / i8;
                        int k5 = 20 * ((l4 / i11 >> 3) + 1) / i8;
                        if (i15 > 10) {
                            i15 = 20 - i15;
                        }
                        if (k5 > 10) {
                            k5 = 20 - k5;
                        }
                        int k6 = 32 - i15;
                        int l6 = 32 - k5;
                        for (int j6 = 0; j6 < i11; j6++) {
                            int i23 = l4 + (i11 - j6 - 1) * 8;
                            int i16 = j6 * i12;
                            uvs[i23 + 0] = k6;
                            uvs[i23 + 1] = i16 + i12;
                            uvs[i23 + 2] = k6;
                            uvs[i23 + 3] = i16;
                            uvs[i23 + 4] = l6;
                            uvs[i23 + 5] = i16;
                            uvs[i23 + 6] = l6;
                            uvs[i23 + 7] = i16 + i12;
                        }
                    }
                }
            }
            wallVertices[i] = coords;
            wallNormals[i] = norms;
            wallUvs[i] = uvs;
            wallExtraIndices[i] = new int[0];
        }
        // Per-wall tables, 174 entries for 696 values; nearWalls matches wallVisible so every wall
        // could be listed as near.
        wallVisible = new boolean[walls.length >> 2];
        nearWalls = new short[wallVisible.length];
        nearWallCount = 0;
        wallTransforms = new AffineTrans[walls.length >> 2];
        wallLevels = new short[wallTransforms.length];
        int[] coords = new int[12];
        // i steps through wallData four shorts at a time while j counts walls.
        for (int i = 0, j = 0; i < walls.length; i += 4, j++) {
            short x0 = walls[i + 0];
            short z0 = walls[i + 1];
            short x1 = walls[i + 2];
            short z1 = walls[i + 3];
            int i1 = x1 - x0;
            int j1 = z1 - z0;
            float f1;
            // Level is ceil(length) / 4 - 1, clamped to 0..34 so that length never selects the arc
            // meshes 35 and 36. A wall of length 40 gets level 9, the ten-segment mesh.
            int i10 = (int) Math.ceil(f1 = (float) Math.sqrt(i1 * i1 + j1 * j1)) / 4 - 1;
            if (i10 < 0) {
                i10 = 0;
            } else if (i10 > wallVertices.length - 3) {
                i10 = wallVertices.length - 3;
            }
            int x0Fixed = scale * x0;
            int z0Fixed = scale * z0;
            // Model matrix: local x runs along (dx, dz) / length, local y stays vertical, local z
            // maps to the horizontal perpendicular (dz, -dx) / length, and the origin is the start
            // point in scale units.
            AffineTrans model;
            (model = new AffineTrans()).m00 = (int) (4096 * i1 / f1);
            model.m01 = 0;
            model.m02 = (int) (4096 * j1 / f1);
            model.m03 = x0Fixed;
            model.m10 = 0;
            model.m11 = 4096;
            model.m12 = 0;
            model.m13 = 0;
            model.m20 = (int) (4096 * j1 / f1);
            model.m21 = 0;
            model.m22 = (int) (4096 * -i1 / f1);
            model.m23 = z0Fixed;
            // Height factor: 12 units, or four times that for the first four walls, which also
            // take level 14.
            float f2 = 12;
            if (j < 4) {
                f2 *= 4;
                i10 = 14;
            }
            AffineTrans stretch;
            (stretch = new AffineTrans(coords)).m00 = j < 4 ? (int) (4096 * (4 * f1 / 40) / 24)
                    : (int) (4096 * (f1 / (i10 + 1)) / 24);
            // The m00 set above scales x so that the level's i10 + 1 segments of 24 units span
            // exactly the wall length f1; for the first four walls 4 * f1 / 40 spreads the arc
            // mesh's ten segments the same way. Length 40 at level 9 gives 4096 * 4 / 24, about
            // 682.
            stretch.m01 = 0;
            stretch.m02 = 0;
            stretch.m03 = 0;
            stretch.m10 = 0;
            stretch.m11 = (int) (4096 * f2 / 24);
            stretch.m12 = 0;
            stretch.m13 = 0;
            stretch.m20 = 0;
            stretch.m21 = 0;
            stretch.m22 = 170;
            stretch.m23 = 0;
            // model times stretch applies the stretch in mesh space first, then places the result
            // along the wall.
            model.multiply(stretch);
            wallTransforms[j] = model;
            wallLevels[j] = (short) i10;
        }
        // A texture that fails to load is skipped without notice and its field keeps its previous
        // value.
        try {
            houseTexture = new Texture("/house_xx.bmp", true);
            checkpointTexture = new Texture("/checkpoint.bmp", true);
            arcTexture = new Texture("/arc.bmp", true);
        } catch (Throwable t) {
        }
    }

    /**
     * Restarts the step count that update increments.
     */
    public final void clearCounters() {
        frameCounter = 0L;
    }

    /**
     * Reads town.dat through readTrackData, then 696 shorts from walls.dat. An IOException ends
     * loading quietly with whatever was read so far. The IllegalArgumentException that
     * readTrackData throws on a read error is not caught here.
     */
    public static final void loadTrackData() {
        try {
            DataInputStream is = new DataInputStream(MMApp.instance.getClass()
                    .getResourceAsStream("/town.dat"));
            readTrackData(is);
            is.close();
            System.gc();
            is = new DataInputStream(MMApp.instance.getClass()
                    .getResourceAsStream("/walls.dat"));
            wallData = new short[696];
            for (int i = 0; i < wallData.length; i++) {
                // The first 16 values, the four arc walls, are stored at twice their file value.
                if (i < 16) {
                    wallData[i] = (short) (2 * is.readShort());
                } else {
                    wallData[i] = is.readShort();
                }
            }
            is.close();
            System.gc();
            return;
        } catch (IOException ex) {
        }
    }

    /**
     * Prepares the scene for the stage chosen in GameState.states[12]; run() calls it on the
     * scene's thread after figures are loaded.
     */
    public final void enterStage() {
        // GameState.ready is cleared first, and setup ends with GameState.refresh().
        GameState.ready = false;
        // Wall meshes are built once per load, while the Micro3D scratch objects are rebuilt on
        // every entry.
        if (!initialized) {
            initMatrices();
            buildWallMeshes();
            initialized = true;
        } else {
            initMatrices();
        }
        digitSprites[0] = 18;
        digitSprites[1] = 19;
        // states[12] holds group*8 + stage. 13 gives group 1, stage 5, and modeBit = 1 (the bit
        // worth 4). In group 0 that bit picks mode 0 for stages 0..3 and mode 1 for 4..7. A group
        // above 2 leaves mode as it was. resetRace decodes it the same way, and the two must stay
        // in step.
        int group = GameState.states[12] / 8;
        int modeBit = GameState.states[12] % 8 / 4;
        int stageIndex = GameState.states[12] % 8;
        switch (group) {
            default:
                break;

            case 0:
                mode = modeBit == 0 ? 0 : 1;
                if (mode == 0) {
                    GameState.states[13] = 1;
                } else {
                    GameState.states[13] = 0;
                }
                break;

            case 1:
                mode = 3;
                break;

            case 2:
                mode = 2;
                break;
        }
        // stageIndex keeps all three bits of states[12] % 8, so the group must hold that many
        // stages.
        stage = ResourceHeader.stageGroups[group].stages[stageIndex];
        partCount = stage.partIds.length;
        // Order matters: initCamera makes the fresh racers and trails vectors that spawnPlayers
        // and layoutParts fill, layoutHud reads mode, and layoutParts(true) gives each checkpoint
        // a new trail because the old ones went with the old vector.
        updateIdle();
        initCamera();
        initWaypointGrid();
        clearCounters();
        layoutHud();
        spawnPlayers();
        layoutParts(true);
        GameState.refresh();
    }

    /**
     * Reads the track file in a fixed order: waypoint slots, two node graphs, the cell table,
     * parts and then partOrder, all sizes as ints.
     */
    public static final void readTrackData(DataInputStream is) {
        try {
            int i;
            // Waypoint slots come first and start null; then a count of (index, data) entries
            // fills the chosen slots.
            waypoints = new Waypoint[i = is.readInt()];
            for (int j = 0; j < i; j++) {
                waypoints[j] = null;
            }

            i = is.readInt();
            for (int j = 0; j < i; j++) {
                int k = is.readInt();
                System.gc();
                waypoints[k] = new Waypoint();
                waypoints[k].read(is, pendingTextures);
            }

            // All nodes of a graph are created before any links are read, so a link may refer to a
            // later node.
            nodesA = new Node[i = is.readInt()];
            for (int j = 0; j < i; j++) {
                nodesA[j] = new Node(j);
            }
            for (int j = 0; j < i; j++) {
                nodesA[j].readLinks(is, nodesA);
            }
            nodesB = new Node[i = is.readInt()];
            for (int j = 0; j < i; j++) {
                nodesB[j] = new Node(j);
            }
            for (int j = 0; j < i; j++) {
                nodesB[j].readLinks(is, nodesB);
            }
            // Each cell entry carries three indices followed by x, z and y, in that order.
            cells = new FixedVector[10][][];
            for (int j = 0; j < 10; j++) {
                cells[j] = new FixedVector[4][];
                for (int k = 0; k < 4; k++) {
                    cells[j][k] = new FixedVector[2];
                }
            }

            i = is.readInt();
            for (int j = 0; j < i; j++) {
                int k5 = is.readInt();
                int l5 = is.readInt();
                int i6 = is.readInt();
                FixedVector cell;
                (cell = new FixedVector()).x = is.readInt();
                cell.z = is.readInt();
                cell.y = is.readInt();
                cells[k5][l5][i6] = cell;
            }
            // Each part is preceded by a presence flag; absent ones stay null.
            parts = new Part[i = is.readInt()];
            for (int j = 0; j < i; j++) {
                if (is.readBoolean()) {
                    parts[j] = new Part();
                    parts[j].read(is);
                }
            }

            partOrder = new int[i = is.readInt()];
            for (int j = 0; j < i; j++) {
                partOrder[j] = is.readInt();
            }

        } catch (IOException ioe) {
            // Any read failure surfaces as an unchecked IllegalArgumentException after the stack
            // trace is printed.
            ioe.printStackTrace();
            throw new IllegalArgumentException();
        }
    }

    /**
     * Creates an inactive trail and appends it to trails, which updateVisibility and renderScene
     * walk.
     */
    private final Trail addTrail(int i3) {
        Trail trail;
        (trail = new Trail(this)).active = false;
        trails.addElement(trail);
        return trail;
    }

    /**
     * Dial image 17 sits 5 px from the right and 24 from the bottom, with dialX and dialY at its
     * centre and half sizes as needle radii. Image 9 is five cells wide and image 20 four cells
     * wide.
     */
    private final void layoutHud() {
        Image image = LoadingScreen.getImage(17);
        dialLeft = GameView.screenWidth - image.getWidth() - 5;
        dialTop = GameView.screenHeight - image.getHeight() - 24;
        dialX = GameView.screenWidth - image.getWidth() / 2 - 5;
        dialY = GameView.screenHeight - image.getHeight() / 2 - 24;
        dialRadiusX = image.getWidth() / 2;
        dialRadiusY = image.getHeight() / 2;
        Image gear = LoadingScreen.getImage(9);
        gearOffset = gear.getWidth() / 5 * modeOffsets[mode];
        gearY = 0;
        gearCellWidth = gear.getWidth() / 5;
        gearCellHeight = gear.getHeight();
        // Leaves room for one gear cell plus 18 px of margin at the right edge.
        scoreX = GameView.screenWidth - gearCellWidth - 3 - 5 - 2 - 8;
        Image timer = LoadingScreen.getImage(20);
        // Shift binds looser than minus, so this is (screen width - one cell) / 2, which centres a
        // single countdown cell; timerTop centres it vertically on two fifths of the height.
        timerLeft = GameView.screenWidth - timer.getWidth() / 4 >> 1;
        timerTop = GameView.screenHeight * 2 / 5 - timer.getHeight() / 2;
    }

    /**
     * Creates a racer of the given kind and adds it to racers; kind 3 starts hidden. spawnPlayers
     * uses kind 1 for the player and kind 2 for opponents.
     */
    private final Racer spawnRacer(int vehicle, String name, int colour, int kind) {
        new MenuHelper();
        Racer racer = new Racer(this);
        MenuHelper.reset();
        racer.init(vehicle, name, colour, kind);
        racers.addElement(racer);
        if (kind == 3) {
            racer.visible = false;
        }
        return racer;
    }

    /**
     * The colour index comes from states[14 + vehicle] and is forced to 0 when vehicle is 1. Mode
     * 0 has no opponents. Mode 1 has one, named by string 271. Modes 2 and 3 have three, named
     * from opponentNameIds. Opponent colours step on cyclically: with 4 colours and the player on
     * 2, they get 3, 0, 1.
     */
    private final void spawnPlayers() {
        byte vehicle = GameState.states[13];
        byte colour = GameState.states[14 + vehicle];
        if (vehicle == 1) {
            colour = 0;
        }
        playerRacer = spawnRacer(vehicle, GameState.racerName, colour, 1);
        // Slot 0 is the player; opponents take slots 1 to 3.
        playerRacer.slot = 0;
        focusRacer = playerRacer;
        if (mode != 0) {
            int j = colour;
            for (int k = 0; k < 3; k++) {
                if (++j >= ResourceHeader.colors.length) {
                    j = 0;
                }
                Racer opponent = spawnRacer(vehicle,
                        LoadingScreen.getString(mode == 1 ? 271 : opponentNameIds[k]), j, 2);
                opponent.slot = k + 1;
                if (mode == 1) {
                    return;
                }
            }
        }
    }

    /**
     * Math.toDegrees of 0.314159 gives an 18-degree vertical field, with near 1 and far 5. New
     * racers and trails vectors are made here, dropping any racers and trails from an earlier
     * entry.
     */
    private final void initCamera() {
        renderer = new Graphics3D();
        camera = new Camera();
        camera.setPerspective((float) Math.toDegrees(0.3141592653589793D), (float) GameView.screenWidth
                / GameView.screenHeight, 1.0F, 5.0F);
        background = new Background();
        background.setColorClearEnable(false);
        cameraRig = new Transform();
        workTransform = new Transform();
        racers = new Vector();
        trails = new Vector();
        // The rig starts 2 units up; renderScene later sets it from the player pose.
        cameraRig.postTranslate(0.0F, 2.0F, 0.0F);
    }

    /**
     * Origin and row width of the waypoint grid that findWaypoint indexes; the origin is in the
     * same fixed-point units as racer positions.
     */
    private final void initWaypointGrid() {
        mapOriginX = -19219900;
        mapOriginY = -15559214;
        mapWidth = 12;
    }

    /**
     * Accepts the text when the current message is at least 2000 old, when its level is 100 or
     * more, or when its level is above pri. A pri-0 message therefore blocks other pri-0 text for
     * 2000, while a 1000-level music message can be replaced at once. resetRace's -2000 lets the
     * first message through at gameTime 0.
     */
    public final void showMessage(String text, int pri) {
        if (gameTime - lastMessageTime >= 2000 || messageLevel >= 100 || messageLevel > pri) {
            lastMessageTime = gameTime;
            messageLevel = pri;
            messageLines = TextWrap.wrap(text, LoadingScreen.fonts[5], null, GameView.screenWidth);
        }
    }

    /**
     * Draws the overlay only while running and while states[6] is 0.
     */
    public final void paintIfReady(Graphics g) {
        if (!running) {
            return;
        }
        if (GameState.states[6] == 0) {
            drawOverlay(g);
        }
    }

    public final void drawSky(Graphics g) {
        cameraRig.get(tmpMatrix);
        // Heading of the rig from rotation entries 8 and 10, scaled to 16.16 for MathUtil.atan2.
        int angle = MathUtil.atan2((int) (tmpMatrix[8] * 65536F), (int) (tmpMatrix[10] * 65536F));
        Image bg = LoadingScreen.getImage(22);
        int hh = bg.getHeight();
        int hy = GameView.screenHeight / 2 - 4;
        // Maps the heading to a scroll offset over a 2560-px span: angle 0 gives 1280, angle
        // 205887 gives 0 and -205887 gives 2560. The long shift keeps the product from overflowing
        // int.
        int off = (int) (((long) ((205887 - angle) * 2560) << 16) / 411774L) >> 16;
        // Near the left end the full image goes at off and the 128-px slice starting at source x
        // 128 fills leftwards. Near the right end the pattern wraps using off % 256. In between
        // that slice is tiled on both sides of off % 256.
        if (off < GameView.screenWidth) {
            g.drawImage(bg, off, hy, Graphics.BOTTOM | Graphics.LEFT);
            LoadingScreen.drawClippedImage(g, bg, 128, 0, 128, hh, 0, off, hy,
                    Graphics.BOTTOM | Graphics.RIGHT);
            LoadingScreen.drawClippedImage(g, bg, 128, 0, 128, hh, 0, off - 128, hy,
                    Graphics.BOTTOM | Graphics.RIGHT);
        } else if (off > 2560 - GameView.screenWidth) {
            int off3 = off % 256;
            LoadingScreen.drawClippedImage(g, bg, 128, 0, 128, hh, 0, off3, hy,
                    Graphics.BOTTOM | Graphics.LEFT);
            LoadingScreen.drawClippedImage(g, bg, 128, 0, 128, hh, 0, off3 + 128, hy,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(bg, off3, hy, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            int off3 = off % 256;
            LoadingScreen.drawClippedImage(g, bg, 128, 0, 128, hh, 0, off3, hy,
                    Graphics.BOTTOM | Graphics.LEFT);
            LoadingScreen.drawClippedImage(g, bg, 128, 0, 128, hh, 0, off3 + 128, hy,
                    Graphics.BOTTOM | Graphics.LEFT);
            LoadingScreen.drawClippedImage(g, bg, 128, 0, 128, hh, 0, off3, hy,
                    Graphics.BOTTOM | Graphics.RIGHT);
            LoadingScreen.drawClippedImage(g, bg, 128, 0, 128, hh, 0, off3 - 128, hy,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        g.setColor(3490507);
        // The BOTTOM anchor puts the image bottom at hy. This fill covers everything above the
        // image top, plus one row.
        g.fillRect(0, 0, GameView.screenWidth, hy - hh + 1);
    }

    /**
     * Paints one frame: background fill, sky, every 3D object through one bound Graphics3D, then
     * the 2D overlays. Nothing past the fill is drawn until update has set started.
     */
    public final void renderScene(Graphics g) {
        g.setColor(3158064);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        if (!running) {
            return;
        }
        if (!started) {
            return;
        }
        drawSky(g);
        boolean bound = false;
        try {
            int i;
            FixedVector.begin();
            // The view follows the player. The eye comes from the rig translation in scale units,
            // and the target direction and up come from matrix entries 8..10 and 4..6 scaled by
            // 4096, with their z terms negated.
            MathUtil.setFrom(cameraRig, playerRacer.pose);
            cameraRig.get(cameraMatrix);
            // Perspective 1, 32000, 512 applies to the scene; the compass later switches the same
            // layout to 227.
            layout.setPerspective(1, 32000, 512);
            layout.setCenter(GameView.screenWidth / 2, GameView.screenHeight / 2);
            cameraPos.x = (int) (scale * cameraMatrix[3]);
            cameraPos.y = (int) (scale * cameraMatrix[7]);
            cameraPos.z = (int) (scale * cameraMatrix[11]);
            cameraTarget.x = (int) (cameraMatrix[8] * 4096F);
            cameraTarget.y = (int) (cameraMatrix[9] * 4096F);
            cameraTarget.z = (int) (-cameraMatrix[10] * 4096F);
            cameraUp.x = (int) (cameraMatrix[4] * 4096F);
            cameraUp.y = (int) (cameraMatrix[5] * 4096F);
            cameraUp.z = (int) (-cameraMatrix[6] * 4096F);
            viewMatrix.lookAt(cameraPos, cameraTarget, cameraUp);
            // No light for the scene. The compass turns the light on last, so clearing it here
            // keeps that setting from carrying into the next frame.
            effect.setLight(null);
            try {
                // bound records a successful bind, so finally releases only a bound context.
                renderer.bind(g);
                bound = true;
                int j = racers.size();
                for (i = 0; i < j; i++) {
                    Racer racer = (Racer) racers.elementAt(i);
                    if (racer.visible) {
                        MathUtil.setFrom(workTransform, racer.transform);
                        AffineTrans scratch = scratchMatrix;
                        AffineTrans product = tempMatrix;
                        workTransform.get(workMatrix);
                        // For racer and trail figures the first and third rows are negated,
                        // turning the model half a turn about the vertical axis. 3192 in place of
                        // 4096 scales it to about 0.78, and the translation goes to scale units.
                        scratch.m00 = (int) (-workMatrix[0] * 3192F);
                        scratch.m01 = (int) (-workMatrix[1] * 3192F);
                        scratch.m02 = (int) (-workMatrix[2] * 3192F);
                        scratch.m03 = (int) (workMatrix[3] * scale);
                        scratch.m10 = (int) (workMatrix[4] * 3192F);
                        scratch.m11 = (int) (workMatrix[5] * 3192F);
                        scratch.m12 = (int) (workMatrix[6] * 3192F);
                        scratch.m13 = (int) (workMatrix[7] * scale);
                        scratch.m20 = (int) (-workMatrix[8] * 3192F);
                        scratch.m21 = (int) (-workMatrix[9] * 3192F);
                        scratch.m22 = (int) (-workMatrix[10] * 3192F);
                        scratch.m23 = (int) (workMatrix[11] * scale);
                        product.set(viewMatrix);
                        product.multiply(scratch);
                        layout.setAffineTrans(product);
                        Figure fig = LoadingScreen.getFigure(racer.figureKey);
                        // The texture is picked per racer id for the racer's figure key.
                        fig.setTexture(LoadingScreen.getTexture(racer.figureKey, racer.id));
                        renderer.renderFigure(fig, 0, 0, layout, effect);
                    }
                }

                j = trails.size();
                for (i = 0; i < j; i++) {
                    Trail trail = (Trail) trails.elementAt(i);
                    if (trail.active && trail.visible) {
                        MathUtil.setFrom(workTransform, trail.transform);
                        AffineTrans scratch = scratchMatrix;
                        AffineTrans product = tempMatrix;
                        workTransform.get(workMatrix);
                        scratch.m00 = (int) (-workMatrix[0] * 3192F);
                        scratch.m01 = (int) (-workMatrix[1] * 3192F);
                        scratch.m02 = (int) (-workMatrix[2] * 3192F);
                        scratch.m03 = (int) (workMatrix[3] * scale);
                        scratch.m10 = (int) (workMatrix[4] * 3192F);
                        scratch.m11 = (int) (workMatrix[5] * 3192F);
                        scratch.m12 = (int) (workMatrix[6] * 3192F);
                        scratch.m13 = (int) (workMatrix[7] * scale);
                        scratch.m20 = (int) (-workMatrix[8] * 3192F);
                        scratch.m21 = (int) (-workMatrix[9] * 3192F);
                        scratch.m22 = (int) (-workMatrix[10] * 3192F);
                        scratch.m23 = (int) (workMatrix[11] * scale);
                        product.set(viewMatrix);
                        product.multiply(scratch);
                        layout.setAffineTrans(product);
                        renderer.renderFigure(LoadingScreen.boxFigure, 0, 0, layout, effect);
                    }
                }

                for (i = 0; i < partCount; i++) {
                    Part part = parts[stage.partIds[i]];
                    if (part.active && part.inView) {
                        // tmpMatrix keeps the part's own matrix, so mode 2 can borrow its x and z
                        // below.
                        part.transform.get(tmpMatrix);
                        MathUtil.setFrom(workTransform, part.transform);
                        // Mode 2 parts take the rig's rotation, the part's x and z, and height 0,
                        // replacing the 1.5 set by layoutParts.
                        if (part.mode == 2) {
                            cameraRig.get(workMatrix);
                            workMatrix[3] = tmpMatrix[3];
                            workMatrix[7] = 0.0F;
                            workMatrix[11] = tmpMatrix[11];
                            workTransform.set(workMatrix);
                        }
                        // Mode 0 draws the shared quad with the checkpoint texture.
                        if (part.mode == 0) {
                            AffineTrans scratch = scratchMatrix;
                            AffineTrans product = tempMatrix;
                            workTransform.get(workMatrix);
                            scratch.m00 = (int) (workMatrix[0] * 4096F);
                            scratch.m01 = (int) (workMatrix[1] * 4096F);
                            scratch.m02 = (int) (workMatrix[2] * 4096F);
                            scratch.m03 = (int) (workMatrix[3] * scale);
                            scratch.m10 = (int) (workMatrix[4] * 4096F);
                            scratch.m11 = (int) (workMatrix[5] * 4096F);
                            scratch.m12 = (int) (workMatrix[6] * 4096F);
                            scratch.m13 = (int) (workMatrix[7] * scale);
                            scratch.m20 = (int) (workMatrix[8] * 4096F);
                            scratch.m21 = (int) (workMatrix[9] * 4096F);
                            scratch.m22 = (int) (workMatrix[10] * 4096F);
                            scratch.m23 = (int) (workMatrix[11] * scale);
                            product.set(viewMatrix);
                            product.multiply(scratch);
                            layout.setAffineTrans(product);
                            renderer.renderPrimitives(
                                    checkpointTexture, 0, 0, layout, effect,
                                    0x4000000 | 0x200 | 0x3000, vertices.length / 12,
                                    vertices, normals, colors, unusedIndices);
                        } else if (part.mode == 4) {
                            // Mode 4 draws the symbol figure spun by spinAngle about y.
                            AffineTrans scratch = scratchMatrix;
                            AffineTrans product = tempMatrix;
                            workTransform.postRotate(spinAngle, 0.0F, 1.0F, 0.0F);
                            workTransform.get(workMatrix);
                            scratch.m00 = (int) (workMatrix[0] * 4096F);
                            scratch.m01 = (int) (workMatrix[1] * 4096F);
                            scratch.m02 = (int) (workMatrix[2] * 4096F);
                            scratch.m03 = (int) (workMatrix[3] * scale);
                            scratch.m10 = (int) (workMatrix[4] * 4096F);
                            scratch.m11 = (int) (workMatrix[5] * 4096F);
                            scratch.m12 = (int) (workMatrix[6] * 4096F);
                            scratch.m13 = (int) (workMatrix[7] * scale);
                            scratch.m20 = (int) (workMatrix[8] * 4096F);
                            scratch.m21 = (int) (workMatrix[9] * 4096F);
                            scratch.m22 = (int) (workMatrix[10] * 4096F);
                            scratch.m23 = (int) (workMatrix[11] * scale);
                            product.set(viewMatrix);
                            product.multiply(scratch);
                            layout.setAffineTrans(product);
                            renderer.renderFigure(LoadingScreen.symbolFigure, 0, 0, layout, effect);
                        } else if (part.mode == 2) {
                            // In race mode 1 a mode-2 part adds an arrow with the unspun rig
                            // orientation. Every mode-2 part then draws the sign, spun about y and
                            // tipped -90 degrees about x.
                            if (mode == 1) {
                                AffineTrans scratch = scratchMatrix;
                                AffineTrans product = tempMatrix;
                                workTransform.get(workMatrix);
                                scratch.m00 = (int) (workMatrix[0] * 4096F);
                                scratch.m01 = (int) (workMatrix[1] * 4096F);
                                scratch.m02 = (int) (workMatrix[2] * 4096F);
                                scratch.m03 = (int) (workMatrix[3] * scale);
                                scratch.m10 = (int) (workMatrix[4] * 4096F);
                                scratch.m11 = (int) (workMatrix[5] * 4096F);
                                scratch.m12 = (int) (workMatrix[6] * 4096F);
                                scratch.m13 = (int) (workMatrix[7] * scale);
                                scratch.m20 = (int) (workMatrix[8] * 4096F);
                                scratch.m21 = (int) (workMatrix[9] * 4096F);
                                scratch.m22 = (int) (workMatrix[10] * 4096F);
                                scratch.m23 = (int) (workMatrix[11] * scale);
                                product.set(viewMatrix);
                                product.multiply(scratch);
                                layout.setAffineTrans(product);
                                renderer.renderFigure(LoadingScreen.arrowFigure, 0, 0, layout,
                                        effect);
                            }
                            workTransform.postRotate(spinAngle, 0.0F, 1.0F, 0.0F);
                            workTransform.postRotate(-90.0F, 1.0F, 0.0F, 0.0F);
                            AffineTrans scratch = scratchMatrix;
                            AffineTrans product = tempMatrix;
                            workTransform.get(workMatrix);
                            scratch.m00 = (int) (workMatrix[0] * 4096F);
                            scratch.m01 = (int) (workMatrix[1] * 4096F);
                            scratch.m02 = (int) (workMatrix[2] * 4096F);
                            scratch.m03 = (int) (workMatrix[3] * scale);
                            scratch.m10 = (int) (workMatrix[4] * 4096F);
                            scratch.m11 = (int) (workMatrix[5] * 4096F);
                            scratch.m12 = (int) (workMatrix[6] * 4096F);
                            scratch.m13 = (int) (workMatrix[7] * scale);
                            scratch.m20 = (int) (workMatrix[8] * 4096F);
                            scratch.m21 = (int) (workMatrix[9] * 4096F);
                            scratch.m22 = (int) (workMatrix[10] * 4096F);
                            scratch.m23 = (int) (workMatrix[11] * scale);
                            product.set(viewMatrix);
                            product.multiply(scratch);
                            layout.setAffineTrans(product);
                            renderer.renderFigure(LoadingScreen.signFigure, 0, 0, layout, effect);
                        }
                    }
                }

                // Walls are drawn after the figures within the same bind and need the bound
                // renderer.
                renderWalls();
                // visibleNodes is indexed by nodeTransforms position, so the two lists must match
                // in length.
                if (visibleNodes != null) {
                    j = nodeTransforms.size();
                    for (i = 0; i < j; i++) {
                        if (!visibleNodes[i]) {
                            continue;
                        }
                        AffineTrans scratch = scratchMatrix;
                        AffineTrans product = tempMatrix;
                        ((Transform) nodeTransforms.elementAt(i)).get(workMatrix);
                        scratch.m00 = (int) (workMatrix[0] * 4096F);
                        scratch.m01 = (int) (workMatrix[1] * 4096F);
                        scratch.m02 = (int) (workMatrix[2] * 4096F);
                        scratch.m03 = (int) (workMatrix[3] * scale);
                        scratch.m10 = (int) (workMatrix[4] * 4096F);
                        scratch.m11 = (int) (workMatrix[5] * 4096F);
                        scratch.m12 = (int) (workMatrix[6] * 4096F);
                        scratch.m13 = (int) (workMatrix[7] * scale);
                        scratch.m20 = (int) (workMatrix[8] * 4096F);
                        scratch.m21 = (int) (workMatrix[9] * 4096F);
                        scratch.m22 = (int) (workMatrix[10] * 4096F);
                        scratch.m23 = (int) (workMatrix[11] * scale);
                        product.set(viewMatrix);
                        product.multiply(scratch);
                        layout.setAffineTrans(product);
                        renderer.renderFigure(LoadingScreen.jumperFigure, 0, 0, layout, effect);
                    }

                }
                if (visibleWaypoints != null) {
                    j = waypointIds.size();
                    for (i = 0; i < j; i++) {
                        if (!visibleWaypoints[i]) {
                            continue;
                        }
                        AffineTrans scratch = scratchMatrix;
                        AffineTrans product = tempMatrix;
                        // Waypoint arrows spin about the (1, 1, 0) axis.
                        Waypoint.setTransform(i, workTransform);
                        workTransform.postRotate(spinAngle, 1.0F, 1.0F, 0.0F);
                        workTransform.get(workMatrix);
                        scratch.m00 = (int) (workMatrix[0] * 4096F);
                        scratch.m01 = (int) (workMatrix[1] * 4096F);
                        scratch.m02 = (int) (workMatrix[2] * 4096F);
                        scratch.m03 = (int) (workMatrix[3] * scale);
                        scratch.m10 = (int) (workMatrix[4] * 4096F);
                        scratch.m11 = (int) (workMatrix[5] * 4096F);
                        scratch.m12 = (int) (workMatrix[6] * 4096F);
                        scratch.m13 = (int) (workMatrix[7] * scale);
                        scratch.m20 = (int) (workMatrix[8] * 4096F);
                        scratch.m21 = (int) (workMatrix[9] * 4096F);
                        scratch.m22 = (int) (workMatrix[10] * 4096F);
                        scratch.m23 = (int) (workMatrix[11] * scale);
                        product.set(viewMatrix);
                        product.multiply(scratch);
                        layout.setAffineTrans(product);
                        renderer.renderFigure(LoadingScreen.arrowFigure, 0, 0, layout, effect);
                    }

                }
                renderer.flush();
                // The gurney and compass are each flushed right after they are drawn, on top of
                // the flushed world.
                if (state == 4) {
                    AffineTrans scratch = scratchMatrix;
                    AffineTrans product = tempMatrix;
                    bodyTransform.get(workMatrix);
                    scratch.m00 = (int) (workMatrix[0] * 4096F);
                    scratch.m01 = (int) (workMatrix[1] * 4096F);
                    scratch.m02 = (int) (workMatrix[2] * 4096F);
                    scratch.m03 = (int) (workMatrix[3] * scale);
                    scratch.m10 = (int) (workMatrix[4] * 4096F);
                    scratch.m11 = (int) (workMatrix[5] * 4096F);
                    scratch.m12 = (int) (workMatrix[6] * 4096F);
                    scratch.m13 = (int) (workMatrix[7] * scale);
                    scratch.m20 = (int) (workMatrix[8] * 4096F);
                    scratch.m21 = (int) (workMatrix[9] * 4096F);
                    scratch.m22 = (int) (workMatrix[10] * 4096F);
                    scratch.m23 = (int) (workMatrix[11] * scale);
                    product.set(viewMatrix);
                    product.multiply(scratch);
                    layout.setAffineTrans(product);
                    renderer.renderFigure(LoadingScreen.gurneyFigure, 0, 0, layout, effect);
                    renderer.flush();
                }
                // The compass has its own fixed view: eye at (0, -96, -1200) looking along +z,
                // rotated by the focus racer's progress. Progress 0 gives a Y rotation of -2048,
                // half a turn in Micro3D's 4096 units. It is shown from 6000 in state 0 and
                // throughout state 1.
                if (state == 1 || state == 0 && gameTime >= 6000) {
                    AffineTrans scratch = scratchMatrix;
                    AffineTrans product = tempMatrix;
                    cameraPos.x = 0;
                    cameraPos.y = -96;
                    cameraPos.z = -1200;
                    cameraTarget.x = 0;
                    cameraTarget.y = 0;
                    cameraTarget.z = 4096;
                    cameraUp.x = 0;
                    cameraUp.y = 4096;
                    cameraUp.z = 0;
                    scratch.lookAt(cameraPos, cameraTarget, cameraUp);
                    int angle = focusRacer.getProgress();
                    product.setIdentity();
                    product.rotationY(((int) (((long) (4096 * angle) << 16) / 205783L) >> 16) - 2048);
                    scratch.multiply(product);
                    layout.setPerspective(1, 32000, 227);
                    layout.setAffineTrans(scratch);
                    effect.setLight(light);
                    renderer.renderFigure(LoadingScreen.compassFigure, 0, 0, layout, effect);
                    renderer.flush();
                }
            } catch (Throwable error) {
            }
        } finally {
            // Runs whether or not drawing failed; any error inside the bind was already swallowed,
            // so the frame simply stops drawing 3D objects at that point.
            if (bound) {
                renderer.flush();
                renderer.release(g);
            }
            FixedVector.end();
        }
        // 2D overlays only while this scene is current: minimap when enabled, HUD and message from
        // 6000 in state 0 and throughout state 1. When another scene is on top and an exit is
        // pending, every other row is blacked out instead.
        if (SceneManager.isCurrent(this)) {
            if (state == 1 || state == 0 && gameTime >= 6000) {
                if (GameState.states[5] != 0) {
                    try {
                        drawMinimap(g);
                    } catch (Throwable t) {
                    }
                }
                drawHud(g);
                drawMessage(g);
            }
        } else if (pendingExit) {
            g.setColor(0);
            for (int k = 0; k < GameView.screenHeight; k += 2) {
                g.fillRect(0, k, GameView.screenWidth, 1);
            }
        }
        // Soft-key button bottom-right with string 273 centred on it.
        if (SceneManager.isCurrent(this)) {
            Image btn = LoadingScreen.getImage(2);
            Font f = LoadingScreen.fonts[3];
            // The anchor pins the button's bottom-right corner to the screen corner.
            g.drawImage(btn, GameView.screenWidth, GameView.screenHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
            g.setFont(f);
            g.setColor(0);
            Hud.drawText(g, LoadingScreen.getString(273), GameView.screenWidth - (btn.getWidth() >> 1),
                    GameView.screenHeight - btn.getHeight() + (7 - (f.getBaselinePosition() >> 1)),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Shows the wrapped message until 2000 after it was accepted, centred vertically, with a black
     * copy under a white one offset 2 px up and left.
     */
    public final void drawMessage(Graphics g) {
        int elapsed = gameTime - lastMessageTime;
        if (messageLines != null && elapsed < 2000) {
            g.setFont(LoadingScreen.fonts[5]);
            int total = messageLines.length * LoadingScreen.fonts[5].getHeight();
            int y = (GameView.screenHeight - total) / 2;
            for (int j = 0; j < messageLines.length; j++) {
                g.setColor(0);
                g.drawString(messageLines[j], GameView.screenWidth / 2, y,
                        Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString(messageLines[j], GameView.screenWidth / 2 - 2, y - 2,
                        Graphics.TOP | Graphics.HCENTER);
                y += LoadingScreen.fonts[5].getHeight();
            }
        }
    }

    public final void drawHud(Graphics g) {
        if (GameState.states[5] != 0) {
            int i;
            // Needle angle: speed above 364380 adds (excess * 5950) >> 16 to a base of 37748. Any
            // speed up to 364380 points at 37748, and 65536 more adds 5950.
            if ((i = (int) ((focusRacer.getSpeed() - 364380) * 5950L >> 16)) < 0) {
                i = 0;
            }
            int needle = i + 37748;
            g.drawImage(LoadingScreen.getImage(17), dialLeft, dialTop,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(16711680);
            g.drawLine(dialX, dialY, dialX - (MathUtil.sin(needle) * dialRadiusX >> 16),
                    dialY + (MathUtil.cos(needle) * dialRadiusY >> 16));
        }
        // Elapsed race time for the focus racer, or its finish time once that is nonzero.
        long j = focusRacer.finishTime != 0L ? focusRacer.finishTime : raceTime - focusRacer.startTime;
        int digitIndex = 0;
        // The time table row is states[12] % 4 and the column the section, partIndex >> 1.
        if (mode == 0 && playerRacer.partIndex >= 0) {
            // Time-attack: show the time left for the current section
            if ((j = ResourceHeader.raceTimes[GameState.states[12] % 4][playerRacer.partIndex >> 1]
                    - (raceTime - playerRacer.lapStartTime)) < 10000L) {
                digitIndex = 1;
            }
            if (j < 0L) {
                j = 0L;
            }
        }
        // Digits from right to left at x 62, 54, 38, 30, 14 and 6, with separator cells at 46 and
        // 22. Tens of seconds and tens of minutes wrap at 6. j = 83450 gives l1 8345, shown as
        // 1:23.45.
        Image wholeDigit = LoadingScreen.getImage(digitSprites[digitIndex]);
        long l1 = j / 10L;
        LoadingScreen.drawClippedImage(g, wholeDigit, (int) (l1 % 10L * 8L), 0, 8, 13, 0, 62, 8,
                Graphics.TOP | Graphics.LEFT);
        l1 /= 10L;
        LoadingScreen.drawClippedImage(g, wholeDigit, (int) (l1 % 10L * 8L), 0, 8, 13, 0, 54, 8,
                Graphics.TOP | Graphics.LEFT);
        LoadingScreen.drawClippedImage(g, wholeDigit, 96, 0, 8, 13, 0, 46, 8,
                Graphics.TOP | Graphics.LEFT);
        l1 /= 10L;
        LoadingScreen.drawClippedImage(g, wholeDigit, (int) (l1 % 10L * 8L), 0, 8, 13, 0, 38, 8,
                Graphics.TOP | Graphics.LEFT);
        l1 /= 10L;
        LoadingScreen.drawClippedImage(g, wholeDigit, (int) (l1 % 6L * 8L), 0, 8, 13, 0, 30, 8,
                Graphics.TOP | Graphics.LEFT);
        LoadingScreen.drawClippedImage(g, wholeDigit, 80, 0, 8, 13, 0, 22, 8,
                Graphics.TOP | Graphics.LEFT);
        l1 /= 6L;
        LoadingScreen.drawClippedImage(g, wholeDigit, (int) (l1 % 10L * 8L), 0, 8, 13, 0, 14, 8,
                Graphics.TOP | Graphics.LEFT);
        l1 /= 10L;
        LoadingScreen.drawClippedImage(g, wholeDigit, (int) (l1 % 6L * 8L), 0, 8, 13, 0, 6, 8,
                Graphics.TOP | Graphics.LEFT);

        LoadingScreen.drawClippedImage(g, LoadingScreen.getImage(9), 80, 0, gearCellWidth, gearCellHeight, 0,
                73, 6, Graphics.TOP | Graphics.LEFT);
        int score = focusRacer.score;
        int total = partCount;
        // Mode 0 counts parts in pairs, matching the partIndex >> 1 used for its time table.
        if (mode == 0) {
            score >>= 1;
            total >>= 1;
        }
        // The block shifts 8 px left for each digit. A score of 3 out of 12 is three digits, so it
        // starts at scoreX - 24.
        int start = scoreX
                - ((score > 9 ? 2 : 1) + (total > 9 ? 2 : 1)) * 8;
        LoadingScreen.drawClippedImage(g, LoadingScreen.getImage(9), gearOffset, gearY, gearCellWidth,
                gearCellHeight, 0, start + 1, 6, Graphics.TOP | Graphics.LEFT);

        // After the gear cell come score, the slash cell at source x 88 and total, each digit 8 px
        // wide, with tens drawn only above 9.
        int xpos = start + gearCellWidth;
        Image scoreDigit = LoadingScreen.getImage(digitSprites[0]);
        if (score > 9) {
            xpos += 8;
            LoadingScreen.drawClippedImage(g, scoreDigit, 8 * (score / 10), 0, 8, 13, 0, xpos, 8,
                    Graphics.TOP | Graphics.LEFT);
        }
        xpos += 8;
        LoadingScreen.drawClippedImage(g, scoreDigit, 8 * (score % 10), 0, 8, 13, 0, xpos, 8,
                Graphics.TOP | Graphics.LEFT);
        xpos += 8;
        LoadingScreen.drawClippedImage(g, scoreDigit, 88, 0, 8, 13, 0, xpos, 8,
                Graphics.TOP | Graphics.LEFT);
        if (total > 9) {
            xpos += 8;
            LoadingScreen.drawClippedImage(g, scoreDigit, 8 * (total / 10), 0, 8, 13, 0, xpos, 8,
                    Graphics.TOP | Graphics.LEFT);
        }
        xpos += 8;
        LoadingScreen.drawClippedImage(g, scoreDigit, 8 * (total % 10), 0, 8, 13, 0, xpos, 8,
                Graphics.TOP | Graphics.LEFT);
        // Position box for modes with opponents: the leader's colour, the focus racer's rank, a
        // slash and the field size, 2 in mode 1 and 4 otherwise.
        if (mode != 0) {
            g.setColor(ResourceHeader.colors[leaderColorIndex]);
            g.fillRect(8, 41, 16, 14);
            LoadingScreen.drawClippedImage(g, scoreDigit, 8 * focusRacer.rank, 0, 8, 13, 0, 29, 41,
                    Graphics.TOP | Graphics.LEFT);
            LoadingScreen.drawClippedImage(g, scoreDigit, 88, 0, 8, 13, 0, 37, 41,
                    Graphics.TOP | Graphics.LEFT);
            LoadingScreen.drawClippedImage(g, scoreDigit, 8 * (mode == 1 ? 2 : 4), 0, 8, 13, 0, 45,
                    41, Graphics.TOP | Graphics.LEFT);
        }
        // Countdown cells from image 20, 33 px each: 6000..8999 shows cells 0..2 and 9000..9999
        // the fourth cell at x 99; nothing shows before 6000 or from 10000 on. gameTime 7500 picks
        // cell 1.
        if (gameTime >= 10000) {
            return;
        }
        if (gameTime >= 9000) {
            Image go = LoadingScreen.getImage(20);
            LoadingScreen.drawClippedImage(g, go, 99, 0, 33, go.getHeight(), 0, timerLeft,
                    timerTop, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (gameTime >= 6000) {
            Image three = LoadingScreen.getImage(20);
            LoadingScreen.drawClippedImage(g, three, (gameTime - 6000) / 1000 * 33, 0, 33,
                    three.getHeight(), 0, timerLeft, timerTop, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a square map at the bottom-left, shifted 4 px right and 4 up, scrolled so the player
     * is at its centre, with markers for parts and racers.
     */
    public final void drawMinimap(Graphics g) {
        g.translate(4, -4);
        // Side is 48 px or 24% of the screen height, whichever is larger: a height of 320 gives
        // 76.
        int map = Math.max(48, GameView.screenHeight * 48 / 200);
        // Markers farther from the centre than this radius are pulled back onto it.
        int clipR = map / 2 + 4;
        g.setClip(0, GameView.screenHeight - map, map, map);
        g.setColor(15527394);
        g.fillRect(0, GameView.screenHeight - map, map, map);
        Image img = LoadingScreen.getImage(16);
        int i5 = img.getWidth();
        int i6 = img.getHeight();
        // The map image covers 600 units each way, so scaleX and scaleY are whole units per pixel:
        // an image 150 px wide gives 4. Positions are 16.16, divided by these before >> 16.
        int scaleX = 600 / i5;
        int scaleY = 600 / i6;
        int x = -playerRacer.position.x / scaleX;
        int y = -playerRacer.position.y / scaleY;
        g.drawImage(img, (x >> 16) + map / 2 - i5 / 2,
                (y >> 16) + GameView.screenHeight - map / 2 - i6 / 2, Graphics.TOP | Graphics.LEFT);
        // With the translation still applied, this clip covers the whole screen again.
        g.setClip(-4, 4, GameView.screenWidth, GameView.screenHeight);
        g.setColor(0);
        g.drawRect(0, GameView.screenHeight - map, map - 1, map - 1);
        // A part marker needs bit i8 set in focusRacer.passedMask. In modes 0 and 3 only the
        // player's current part qualifies.
        for (int i8 = 0; i8 < partCount; i8++) {
            if ((mode != 0 && mode != 3 || i8 == playerRacer.partIndex)
                    && (focusRacer.passedMask & 1 << i8) != 0) {
                parts[stage.partIds[i8]].transform.get(tmpMatrix);
                int dx = ((int) (tmpMatrix[3] * 65536F) - focusRacer.position.x) / scaleX;
                int dy = ((int) (tmpMatrix[11] * 65536F) - focusRacer.position.y) / scaleY;
                int dx2 = dx >> 16;
                int dy2 = dy >> 16;
                int dist2;
                // The far-marker clamp rescales the offset by clipR through the inverse of its
                // length from MathUtil.sqrt, keeping its direction.
                if ((dist2 = dx2 * dx2 + dy2 * dy2) > clipR * clipR) {
                    int inv = (int) (4294967296L / MathUtil.sqrt(dist2 << 16));
                    dx2 = clipR * dx2 * inv >> 16;
                    dy2 = clipR * dy2 * inv >> 16;
                }
                int scrX3 = dx2 + map / 2;
                int scrY3 = dy2 + (GameView.screenHeight - map / 2);
                int j2 = 8;
                // The focus racer's current part pulses between 8 and 12 px every 1000: gameTime %
                // 1000 of 250 gives 10 and 500 gives 12.
                if (focusRacer.partIndex == i8) {
                    int i16;
                    if ((i16 = gameTime % 1000) >= 500) {
                        i16 = 1000 - i16;
                    }
                    j2 = i16 * 4 / 500 + 8;
                }
                g.setColor(255);
                g.fillRect(scrX3 - j2 / 2, scrY3 - j2 / 2, j2, j2);
                g.setColor(0);
                g.drawRect(scrX3 - j2 / 2, scrY3 - j2 / 2, j2 - 1, j2 - 1);
            }
        }
        // Racer dots for every kind but 3, placed relative to the focus racer and clamped like the
        // part markers.
        int i9 = racers.size();
        for (int j = 0; j < i9; j++) {
            Racer racer = (Racer) racers.elementAt(j);
            if (racer.kind != 3) {
                int l3 = (racer.position.x - focusRacer.position.x) / scaleX;
                int l4 = (racer.position.y - focusRacer.position.y) / scaleY;
                int dx2 = l3 >> 16;
                int dy2 = l4 >> 16;
                int dist2;
                if ((dist2 = dx2 * dx2 + dy2 * dy2) > clipR * clipR) {
                    int inv = (int) (4294967296L / MathUtil.sqrt(dist2 << 16));
                    dx2 = clipR * dx2 * inv >> 16;
                    dy2 = clipR * dy2 * inv >> 16;
                }
                int scrX4 = dx2 + map / 2;
                int scrY4 = dy2 + (GameView.screenHeight - map / 2);
                if (racer.kind == 2) {
                    g.setColor(255);
                } else if (racer.kind == 1) {
                    g.setColor(16711680);
                }
                g.drawRect(scrX4 - 2, scrY4 - 2, 3, 3);
            }
        }
        g.translate(-4, 4);
    }

    /**
     * Steps each racer with steer(0); kind-3 racers are stepped only on passes 0 and 1.
     */
    public final void tickRacers(int pass) {
        int j = racers.size();
        for (int k = 0; k < j; k++) {
            Racer racer = (Racer) racers.elementAt(k);
            if (racer.kind != 3 || pass <= 1) {
                racer.steer(0);
            }
        }
    }

    /**
     * Refreshes each racer's body once steering and collisions are done.
     */
    public final void refreshRacers() {
        int i = racers.size();
        for (int j = 0; j < i; j++) {
            ((Racer) racers.elementAt(j)).updateBody();
        }
    }

    /**
     * Yields until at least 50 have passed since the last frame, then takes frameDelta as the full
     * gap, so it is at least 50 while the clock does not run backwards. resumeStage and resetRace
     * seed lastFrameTime so the first gap stays near 50.
     */
    public final void syncFrame() {
        Thread.yield();
        int j;
        do {
            j = (int) (MMApp.time() - lastFrameTime);
            Thread.yield();
        } while (j < 50);
        previousFrameTime = lastFrameTime;
        lastFrameTime = MMApp.time();
        frameDelta = (int) (lastFrameTime - previousFrameTime);
    }

    /**
     * Bumps each unordered pair of visible racers once, in list order.
     */
    public final void resolveCollisions() {
        int count = racers.size();
        for (int j = 0; j < count; j++) {
            Racer racer = (Racer) racers.elementAt(j);
            if (racer.visible) {
                for (int k = j + 1; k < count; k++) {
                    Racer other = (Racer) racers.elementAt(k);
                    if (other.visible) {
                        racer.bump(other);
                    }
                }
            }
        }
    }

    /**
     * Turns held and pressed keys into steering, throttle, brake, music, pause and HUD toggles for
     * the player racer.
     */
    public final void handleInput() {
        boolean wheelLeft = isKeyDown(1);
        boolean wheelRight = isKeyDown(3);
        int steer = 0;
        // With cheatEnabled, holding key 10 sets Racer.stopped, which updateState treats as a win
        // when the race ends.
        if (cheatEnabled && isKeyDown(10)) {
            Racer.stopped = true;
        }
        // Left and right cancel to 0. turn and accelerate take 16.16 values, so a step of 1
        // becomes 65536.
        if (isKeyDown(16) || isKeyDown(4) || wheelLeft) {
            steer++;
        }
        if (isKeyDown(17) || isKeyDown(6) || wheelRight) {
            steer--;
        }
        playerRacer.turn(steer << 16);
        int throttleInput = 0;
        // Forward comes from its keys, either wheel key or states[9]. Reverse overrides it, and
        // the brake keys below override both.
        if (isKeyDown(18) || isKeyDown(2) || wheelLeft || wheelRight || GameState.states[9] != 0) {
            throttleInput = 1;
        }
        if (isKeyDown(19) || isKeyDown(8)) {
            throttleInput = -1;
        }
        // While braking, throttle is -1 if brakeTimer is still positive and 0 otherwise.
        if (!isKeyDown(20) && !isKeyDown(0) && !isKeyDown(5)) {
            playerRacer.braking = false;
        } else {
            throttleInput = playerRacer.brakeTimer > 0 ? -1 : 0;
            playerRacer.braking = true;
        }
        // The music message uses priority 1000, so any later message may replace it at once.
        if (isKeyPressed(10)) {
            if (LoadingScreen.toggleMusic()) {
                showMessage(LoadingScreen.getString(246), 1000);
            } else {
                showMessage(LoadingScreen.getString(245), 1000);
            }
        }
        // Pause keys set pendingExit, which stops update at its start until resumeStage or
        // resetRace clears it.
        if (isKeyPressed(11) || isKeyPressed(13)) {
            pendingExit = true;
            GameState.pause();
        }
        // states[5] switches the speed dial and the minimap together.
        if (isKeyPressed(9) || isKeyPressed(7)) {
            GameState.states[5] = GameState.states[5] == 0 ? (byte) 1 : (byte) 0;
        }
        playerRacer.accelerate(throttleInput << 16);
    }

    /**
     * Runs one simulation step. The order is: frame wait, racer passes, collisions, body refresh,
     * culling, targets, clocks, state machine, ranks and finally input.
     */
    public final void update() {
        int i;
        if (gcPending) {
            System.gc();
            MMApp.sleep(500);
            gcPending = false;
        }
        if (!running) {
            return;
        }
        if (pendingExit) {
            return;
        }
        started = true;
        spinAngle += 8.997803F;
        // Outside state 2, an exit request keeps the first stored GameState in savedState before
        // pausing.
        if (state != 2 && MMApp.exitRequested) {
            if (savedState == null) {
                savedState = GameState.storedState;
            }
            pendingExit = true;
            GameState.pause();
            return;
        }
        // In modes 2 and 3, the first update at or before 6000 registers the player and kind-2
        // racers with GameState and saves with saving switched off. The first update after 6000
        // restores GameState, using savedState when an exit stored one, and turns saving back on.
        if ((mode != 0) && (mode != 1)) {
            if ((gameTime <= 6000) && (!aiSpawned)) {
                int size;
                i = 0;
                Racer racer;
                for (size = racers.size(); i < size; i++)
                    if (((racer = (Racer) racers.elementAt(i)).kind == 2) || (racer.kind == 1)) {
                        if (racer.kind == 1)
                            racer.name = GameState.racerName;
                        GameState.addRacer(racer.name, 0, racer.id, false);
                    }
                GameState.saveEnabled = false;
                GameState.save();
                aiSpawned = true;
            } else if ((gameTime > 6000) && (aiSpawned)) {
                if (savedState != null)
                    GameState.storedState = savedState;
                GameState.restore();
                GameState.saveEnabled = true;
                aiSpawned = false;
            }
        }

        syncFrame();
        int pass = 0;
        int remaining = frameDelta;
        // Up to two passes while remaining stays non-negative. frameDelta 50 leaves remaining 0
        // after the first pass, which still allows the second.
        for (i = 0; (remaining >= 0) && (i < 2); i++) {
            tickRacers(pass++);
            remaining -= 50;
        }

        resolveCollisions();
        refreshRacers();
        frameCounter += 1L;
        // Culling runs after the racers have moved, refreshing visibility flags and the nearWalls
        // list used by collideWithWalls.
        updateVisibility();
        updateTargets();
        // gameTime advances after culling and before updateState, and raceTime only while racing
        // or finished.
        gameTime += frameDelta;
        if ((state == 1) || (state == 2))
            raceTime += frameDelta;
        updateState();
        assignRacerOrder();

        // Input is read last and ignored once the race is in state 2.
        if (state != 2)
            handleInput();
    }

    /**
     * Pushes the racer out of the first near wall within reach and reflects its velocity; other
     * walls wait for a later call.
     */
    public final void collideWithWalls(Racer racer) {
        int x = racer.position.x;
        int y = racer.position.y;
        short[] walls = wallData;
        for (int i = 0; i < nearWallCount; i++) {
            int off = nearWalls[i] << 2;
            short x0 = walls[off + 0];
            short z0 = walls[off + 1];
            short x1 = walls[off + 2];
            short z1 = walls[off + 3];
            long l;
            // 147456 is 2.25 in 16.16, so this catches a squared distance under 1.5 units.
            if ((l = distanceToSegment(x, y, x0, z0, x1, z1)) < 147456L) {
                int dist = MathUtil.sqrt(l);
                int dx = z1 - z0;
                int dz = x0 - x1;
                int inv = (int) (4294967296L / MathUtil.sqrt(((long) dx * dx + (long) dz * dz) << 16));
                int nx = dx * inv;
                int ny = dz * inv;
                // Moves the racer along the wall normal (z1 - z0, x0 - x1) by 101580 minus the
                // distance, both in 16.16.
                racer.position.x += (int) ((long) nx * (101580 - dist) >> 16);
                racer.position.y += (int) ((long) ny * (101580 - dist) >> 16);
                int vx = racer.velocity.x;
                int vy = racer.velocity.y;
                int speed;
                // Velocity is reflected about the normal, r = u - 2(u.n)n, then divided by
                // 78643/65536, about 1.2, so speed drops to about 83%. A zero velocity skips this
                // step.
                if ((speed = racer.velocity.length()) != 0) {
                    int ux = (int) (((long) vx << 16) / speed);
                    int uy = (int) (((long) vy << 16) / speed);
                    int k1 = (int) ((long) ux * nx >> 16) + (int) ((long) uy * ny >> 16);
                    int rx = ux - 2 * (int) ((long) k1 * nx >> 16);
                    int ry = uy - 2 * (int) ((long) k1 * ny >> 16);
                    racer.velocity.x = (int) (((long) (int) ((long) rx * speed >> 16) << 16) / 78643L);
                    racer.velocity.y = (int) (((long) (int) ((long) ry * speed >> 16) << 16) / 78643L);
                }
                racer.updateBody();
                return;
            }
        }
    }

    /**
     * Squared distance in 16.16 from a 16.16 point to a segment given in whole units. Segment
     * (0,0)-(4,0) and point (2,3): dot is 8, len2 is 16, t is 0.5, the foot is (2,0) and the
     * result is 9 * 65536.
     */
    public final long distanceToSegment(int x, int y, short x0, short z0, short x1, short z1) {
        int dx = x1 - x0 << 16;
        int dz = z1 - z0 << 16;
        long dot;
        // A projection at or before the start point measures to the start.
        if ((dot = ((long) (x - (x0 << 16)) * dx >> 16) + ((long) (y - (z0 << 16)) * dz >> 16)) <= 0L) {
            int dx0 = x - (x0 << 16);
            int dz0 = y - (z0 << 16);
            return ((long) dx0 * dx0 >> 16) + ((long) dz0 * dz0 >> 16);
        }
        long len2;
        // A projection at or past the end measures to the end.
        if ((len2 = ((long) dx * dx >> 16) + ((long) dz * dz >> 16)) <= dot) {
            int dx1 = x - (x1 << 16);
            int dz1 = y - (z1 << 16);
            return ((long) dx1 * dx1 >> 16) + ((long) dz1 * dz1 >> 16);
        }
        // Otherwise t, in 16.16, places the foot of the perpendicular on the segment.
        int t = (int) ((dot << 16) / len2);
        x -= (x0 << 16) + (int) ((long) t * dx >> 16);
        y -= (z0 << 16) + (int) ((long) t * dz >> 16);
        return ((long) x * x >> 16) + ((long) y * y >> 16);
    }

    /**
     * Squared distance in 16.16 from pos to a part, or, with checkBounds, to a segment through the
     * part spanning local x from -3 to 3 units. The segment ends are truncated to whole units for
     * distanceToSegment. FixedVector.begin and end bracket the temporaries even on exceptions.
     */
    public final long distanceToPart(int partLocalIndex, FixedVector pos, boolean checkBounds) {
        try {
            FixedVector.begin();
            if (checkBounds) {
                FixedVector min = FixedVector.obtain(-196608, 0, 0);
                FixedVector max = FixedVector.obtain(196608, 0, 0);
                min.setFrom(parts[stage.partIds[partLocalIndex]].transform);
                max.setFrom(parts[stage.partIds[partLocalIndex]].transform);
                return distanceToSegment(pos.x, pos.y, (short) (min.x >> 16), (short) (min.y >> 16),
                        (short) (max.x >> 16), (short) (max.y >> 16));
            }
            FixedVector p2;
            (p2 = FixedVector.temp()).setFrom(parts[stage.partIds[partLocalIndex]].transform);
            int dx = p2.x - pos.x;
            int dy = p2.y - pos.y;
            return ((long) dx * dx >> 16) + ((long) dy * dy >> 16);
        } finally {
            FixedVector.end();
        }
    }

    public final void setPartMode(Part part, int mode) {
        part.mode = mode;
    }

    /**
     * Places the stage's parts for the current mode, first switching off every part in the track.
     * init forces new trails; without it, existing trails are reused and repositioned.
     */
    private final void layoutParts(boolean init) {
        float[] matrix = new float[16];
        // matrix[7] below is the y translation of the row-major matrix.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                parts[i].active = false;
            }
        }

        for (int i = 0; i < partCount; i++) {
            switch (mode) {
                // Mode 0: odd parts become inactive mode-4 symbols at height 5; even parts become
                // mode-2 signs at height 1.5 with a trail at height 0. Only part 0 and its trail
                // start active.
                case 0: {
                    if ((i & 1) != 0) {
                        Part part = parts[stage.partIds[i]];
                        setPartMode(part, 4);
                        part.transform.get(matrix);
                        matrix[7] = 5F;
                        MathUtil.transform(part.transform, matrix);
                        part.active = false;
                        break;
                    }
                    Part part;
                    (part = parts[stage.partIds[i]]).transform.get(matrix);
                    matrix[7] = 1.5F;
                    MathUtil.transform(part.transform, matrix);
                    setPartMode(part, 2);
                    Trail trail;
                    if ((trail = parts[stage.partIds[i]].trail) == null || init) {
                        trail = addTrail((i >> 1) % 2);
                        parts[stage.partIds[i]].trail = trail;
                    }
                    matrix[7] = 0.0F;
                    trail.position.clear();
                    MathUtil.transform(trail.transform, matrix);
                    trail.position.setFrom(trail.transform);
                    trail.setMode(4, true);
                    trail.active = i == 0;
                    part.active = i == 0;
                    break;
                }
                // Mode 1: mode-2 signs at height 1.5 without trails, only part 0 active.
                case 1: {
                    Part part;
                    (part = parts[stage.partIds[i]]).transform.get(matrix);
                    matrix[7] = 1.5F;
                    MathUtil.transform(part.transform, matrix);
                    setPartMode(part, 2);
                    part.active = i == 0;
                    break;
                }
                // Mode 2: every part active as a mode-0 quad.
                case 2: {
                    Part part = parts[stage.partIds[i]];
                    setPartMode(part, 0);
                    part.active = true;
                    break;
                }
                // Mode 3: mode-0 quads with only part 0 active.
                case 3: {
                    Part part = parts[stage.partIds[i]];
                    setPartMode(part, 0);
                    part.active = i == 0;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Restarts the race on the current stage without rebuilding racers: stage and mode are decoded
     * again, racers are reset, clocks are cleared, parts are placed again, and running is set.
     */
    public final void resetRace() {
        previousGameTime = 0L;
        savedState = null;
        started = false;
        int group = GameState.states[12] / 8;
        int modeBit = GameState.states[12] % 8 / 4;
        int stageIndex = GameState.states[12] % 8;
        switch (group) {
            default:
                break;

            case 0:
                mode = modeBit == 0 ? 0 : 1;
                if (mode == 0) {
                    GameState.states[13] = 1;
                } else {
                    GameState.states[13] = 0;
                }
                break;

            case 1:
                mode = 3;
                break;

            case 2:
                mode = 2;
                break;
        }
        stage = ResourceHeader.stageGroups[group].stages[stageIndex];
        partCount = stage.partIds.length;
        // Each racer is reset, and kind-3 racers go back to hidden.
        for (Enumeration enu = racers.elements(); enu.hasMoreElements();) {
            Racer entry;
            (entry = (Racer) enu.nextElement()).reset();
            if (entry.kind == 3) {
                entry.visible = false;
            }
        }
        state = 0;
        modeStartTime = 0;
        raceTime = 0;
        gameTime = 0;
        // -2000 lets showMessage accept a message at gameTime 0.
        lastMessageTime = -2000;
        aiSpawned = false;
        lastFrameTime = MMApp.time();
        // Seeds the previous frame 50 before now, so the first frameDelta is not the whole loading
        // gap.
        previousFrameTime = lastFrameTime - 50L;
        layoutParts(false);
        running = true;
        pendingExit = false;
    }

    /**
     * Tests whether segment A crosses segment B and, if so, writes the crossing to intersectPoint.
     * Coordinates are 16.16, so products are divided by 65536. A (0,0)-(4,0) and B (2,-1)-(2,1)
     * give the point (2, 0), both in 16.16.
     */
    public static final boolean segmentsIntersect(int ax0, int ay0, int ax1, int ay1, int bx0,
            int by0, int bx1, int by1) {
        long l1 = 65536L;
        long l = ay0 - ay1;
        long i1 = ax1 - ax0;
        long j1 = ((long) ay1 * ax0 - (long) ax1 * ay0) / l1;
        // A's line is l*x + i1*y + j1 = 0; B's endpoints on the same side of it, sign included,
        // mean no crossing.
        if (sign((int) ((l * bx0 + i1 * by0) / l1 + j1)) == sign((int) ((l * bx1 + i1 * by1) / l1 + j1))) {
            return false;
        }
        long k1 = by0 - by1;
        long l1b = bx1 - bx0;
        long i2 = ((long) by1 * bx0 - (long) bx1 * by0) / l1;
        if (sign((int) ((k1 * ax0 + l1b * ay0) / l1 + i2)) == sign((int) ((k1 * ax1 + l1b * ay1) / l1 + i2))) {
            return false;
        }
        // With A vertical (i1 = 0), the point is solved for y first, and a zero-length A is
        // rejected.
        if (i1 != 0L) {
            intersectPoint[0] = (int) ((l1b * j1 - i1 * i2) / ((i1 * k1 - l1b * l) / l1));
            intersectPoint[1] = (int) (-(l * intersectPoint[0] + j1 * l1) / i1);
        } else {
            if (l == 0L) {
                return false;
            }
            intersectPoint[1] = (int) ((k1 * j1 - l * i2) / ((l * l1b - k1 * i1) / l1));
            intersectPoint[0] = (int) (-(i1 * intersectPoint[1] + j1 * l1) / l);
        }
        return true;
    }

    /**
     * Stamps modeStartTime so that states 3 and 4 can count 3000 from entry.
     */
    public final void setState(int s) {
        modeStartTime = gameTime;
        state = s;
    }

    /**
     * Advances the race state once per update from gameTime, raceTime and player progress.
     */
    public final void updateState() {
        switch (state) {
            case 0:
                if (gameTime > 9000) {
                    setState(1);
                }
                break;

            case 1:
                // Fires once, on the update that crosses 10000, because previousGameTime still
                // holds the value from the last call.
                if (previousGameTime <= 10000L && gameTime >= 10000) {
                    String s = null;
                    switch (mode) {
                        case 0:
                            s = LoadingScreen.getString(221);
                            break;

                        case 1:
                            s = LoadingScreen.getString(225);
                            break;

                        case 2:
                            s = LoadingScreen.getString(243);
                            break;

                        case 3:
                            s = LoadingScreen.getString(242);
                            break;

                        default:
                            break;
                    }
                    showMessage(s, 0);
                }
                // Mode 0 ends the race when the current section's time from
                // ResourceHeader.raceTimes runs out.
                if (mode == 0
                        && raceTime
                                - playerRacer.lapStartTime > ResourceHeader.raceTimes[GameState.states[12] % 4][playerRacer.partIndex >> 1]) {
                    setState(2);
                }
                break;

            case 2:
                // Modes 2 and 3 remain in state 2 without ending the stage.
                if (mode != 0 && mode != 1) {
                    break;
                }
                pendingExit = true;
                // Counts as a win if Racer.stopped is set, or if the player is ranked 1 with
                // partIndex -1.
                GameState.endStage(Racer.stopped || playerRacer.rank == 1 && playerRacer.partIndex == -1);
                break;

            case 3:
                // After 3000 in state 3, the current part's trail is switched off, parts are
                // dropped, the next part is switched on if one exists, and message 222 is shown.
                if (gameTime - modeStartTime > 3000) {
                    Part part;
                    part = playerRacer.addPart();
                    part.trail.active = false;
                    playerRacer.dropParts();
                    Part next;
                    if ((next = playerRacer.addPart()) != null) {
                        next.active = true;
                    }
                    showMessage(LoadingScreen.getString(222), 0);
                    setState(1);
                }
                break;

            case 4:
                // After 3000 in state 4, the previous part's trail and the current part go off,
                // the next part and its trail go on with message 221, and the player's section
                // clock restarts before returning to state 1.
                if (gameTime - modeStartTime > 3000) {
                    parts[stage.partIds[playerRacer.partIndex - 1]].trail.active = false;
                    playerRacer.addPart().active = false;
                    playerRacer.dropParts();
                    Part part;
                    if ((part = playerRacer.addPart()) != null) {
                        part.active = true;
                        part.trail.active = true;
                        showMessage(LoadingScreen.getString(221), 0);
                    }
                    playerRacer.lapStartTime = raceTime;
                    playerRacer.restart();
                    setState(1);
                    break;
                }
                // For the 3000 ms, bodyTransform drifts each frame by half the node position, with
                // a height taken from riseSpeed, which drops by 16052 per frame. FixedVector.z
                // feeds translate's y.
                try {
                    FixedVector.begin();
                    FixedVector drift = playerRacer.node.getPosition().scale(32768);
                    drift.z = (int) ((long) riseSpeed * 3276L >> 16);
                    riseSpeed -= 16052F;
                    bodyTransform.postTranslate(drift.x / 65536F, drift.z / 65536F, drift.y / 65536F);
                } finally {
                    FixedVector.end();
                }
                break;

            default:
                break;
        }
        // Saved for the 10000 crossing test on the next call.
        previousGameTime = gameTime;
    }

    /**
     * Sets idleCountdown to 0 whatever states[7] holds; updateTargets then hides kind-3 racers.
     */
    public final void updateIdle() {
        idleCountdown = 0 * GameState.states[7];
    }

    /**
     * Ranks kind-1 and kind-2 racers by repeated selection: each round picks the best unranked
     * racer by isAheadOf. With four racers there are four rounds, and the first pick also sets
     * leaderColorIndex.
     */
    public final void assignRacerOrder() {
        playerRacer.rank = 0;
        int size = racers.size();
        for (int k = 0; k < size; k++) {
            Racer racer = (Racer) racers.elementAt(k);
            if (racer.kind == 2) {
                racer.rank = 0;
            }
        }

        // Every kind-1 or kind-2 racer must start the rounds at rank 0; the resets above cover the
        // player and all kind-2 racers.
        int place = 1;
        for (int k = 0; k < size; k++) {
            Racer racer = (Racer) racers.elementAt(k);
            if (racer.kind == 2 || racer.kind == 1) {
                Racer best = null;
                for (int i1 = 0; i1 < size; i1++) {
                    Racer candidate;
                    if (((candidate = (Racer) racers.elementAt(i1)).kind == 2 || candidate.kind == 1) && candidate.rank == 0 && (best == null || candidate.isAheadOf(best))) {
                        best = candidate;
                    }
                }

                if (place == 1) {
                    leaderColorIndex = best.id;
                }
                best.rank = place++;
            }
        }
    }

    /**
     * Body of the loading thread: clears model caches, loads figures and calls enterStage, with
     * collections and short sleeps between steps. Any error is printed and the thread ends.
     */
    public final void run() {
        try {
            LoadingScreen.resetCaches();
            for (int i = 0; i < LoadingScreen.mModels.length; i++) {
                LoadingScreen.mModels[i] = null;
            }
            System.gc();
            LoadingScreen.loadFigures();
            System.gc();
            MMApp.sleep(100);
            enterStage();
            System.gc();
            MMApp.sleep(100);
        } catch (Throwable e) {
            System.out.println("e");
            System.gc();
            e.printStackTrace();
        }
    }

    /**
     * Clears caches, resets Racer.stopped and starts music when states[1] is set. The scene and
     * its loading thread are created only when no instance exists.
     */
    public static final void startStage() {
        LoadingScreen.resetCaches();
        System.gc();
        Racer.stopped = false;
        System.gc();
        MMApp.sleep(100);
        if (GameState.states[1] != 0) {
            LoadingScreen.playMusic();
        }

        // The new scene goes to the front of SceneManager.scenes, and its thread runs run().
        if (instance == null) {
            instance = new GameScene();
            instance.pendingExit = false;
            SceneManager.scenes.insertElementAt(instance, 0);
            new Thread(instance).start();
        }

        System.gc();
        MMApp.sleep(100);
        System.gc();
    }

    /**
     * Resumes after a pause by clearing pendingExit and the stopped flag, and by seeding the frame
     * clock.
     */
    public static final void resumeStage() {
        LoadingScreen.resetCaches();
        Racer.stopped = false;
        if (instance != null) {
            System.gc();
            MMApp.sleep(100);
            // Seeding lastFrameTime to now keeps the first frameDelta near 50 instead of the
            // length of the pause.
            instance.lastFrameTime = MMApp.time();
            instance.previousFrameTime = instance.lastFrameTime - 50L;
            instance.pendingExit = false;
            instance.updateIdle();
            System.gc();
            MMApp.sleep(100);
        }
    }

    /**
     * Disposes the scene and drops the figures, textures, Micro3D objects and wall meshes.
     * wallData and the track tables stay loaded.
     */
    public static final void unloadStage() {
        if (instance != null) {
            instance.pendingExit = false;
        }
        Racer.stopped = false;
        System.gc();
        MMApp.sleep(100);
        if (instance != null) {
            instance.dispose();
        }
        instance = null;
        for (int i = 0; i < LoadingScreen.mModels.length; i++) {
            LoadingScreen.mModels[i] = null;
        }
        System.gc();
        LoadingScreen.unloadFigures();
        LoadingScreen.resetCaches();
        houseTexture = null;
        arcTexture = null;
        checkpointTexture = null;
        layout = null;
        viewMatrix = null;
        tempMatrix = null;
        scratchMatrix = null;
        effect = null;
        vertices = null;
        normals = null;
        colors = null;
        unusedIndices = null;
        wallVertices = null;
        wallNormals = null;
        wallUvs = null;
        wallExtraIndices = null;
        wallTransforms = null;
        // Cleared so that the next enterStage runs buildWallMeshes again from the kept wallData.
        initialized = false;
        LoadingScreen.resetCaches();
        System.gc();
        MMApp.sleep(100);
    }

    /**
     * Restarts the current race on the existing scene through resetRace, if there is one.
     */
    public static final void restartStage() {
        if (instance != null) {
            instance.pendingExit = false;
        }
        Racer.stopped = false;
        LoadingScreen.resetCaches();
        if (instance != null) {
            System.gc();
            MMApp.sleep(100);
            instance.resetRace();
            System.gc();
            MMApp.sleep(100);
        }
    }

    /**
     * Draws every wall flagged by updateVisibility with its mesh and model matrix; it must run
     * while renderScene has the renderer bound.
     */
    public final void renderWalls() {
        AffineTrans product = tempMatrix;
        for (int i = 0; i < wallData.length; i += 4) {
            int j = i >> 2;
            if (!wallVisible[j]) {
                continue;
            }
            // Level from wall length; 37 + (j & 1) - 2 below gives mesh 35 for even arc walls and
            // 36 for odd ones.
            int k = wallLevels[j];
            // The first four walls use the two arc meshes at the end of the table
            if (j < 4) {
                k = wallVertices.length + (j & 1) - 2;
            }
            // viewMatrix times the wall's model matrix places it in view.
            product.set(viewMatrix);
            product.multiply(wallTransforms[j]);
            layout.setAffineTrans(product);
            renderer.renderPrimitives(j < 4 ? arcTexture
                    : houseTexture, 0, 0, layout, effect,
                    0x4000000 | 0x200 | 0x3000, wallVertices[k].length / 12,
                    wallVertices[k], wallNormals[k], wallUvs[k],
                    wallExtraIndices[k]);
        }
    }

    /**
     * Sets visibility flags for trails, racers, parts, waypoints, nodes and walls against a view
     * cone around the rig, and rebuilds nearWalls.
     */
    public final void updateVisibility() {
        computeCameraBasis();
        // Two edge planes of the view cone, derived from the camera's forward direction
        int a1 = (int) (256F * (cornerCoords[0] - cornerCoords[4]));
        int a2 = (int) (256F * (cornerCoords[2] - cornerCoords[6]));
        int eyeX = (int) (256F * cornerCoords[0]);
        int eyeZ = (int) (256F * cornerCoords[2]);
        // (237, 98) over 256 rotates the direction by close to 22.5 degrees, one way for each
        // edge. Each edge line passes through the eye, and a point is inside when the left test is
        // <= 0 and the right test is >= 0.
        int leftA = 237 * a1 + 98 * a2 >> 8;
        int leftB = -98 * a1 + 237 * a2 >> 8;
        int leftCap = -leftA;
        int leftC = leftA * eyeZ - leftB * eyeX >> 8;
        int rightA = 237 * a1 - 98 * a2 >> 8;
        int rightB = 98 * a1 + 237 * a2 >> 8;
        int rightCap = -rightA;
        int rightC = rightA * eyeZ - rightB * eyeX >> 8;
        // Points inside both edges must also be within 200 units of the eye; 40000 is 200 squared.
        int j1 = trails.size();
        for (int k1 = 0; k1 < j1; k1++) {
            Trail trail = (Trail) trails.elementAt(k1);
            if (trail.active) {
                int x = trail.position.x >> 16;
                int y = trail.position.y >> 16;
                if (leftB * x + leftCap * y + leftC <= 0 && rightB * x + rightCap * y + rightC >= 0) {
                    int dx = x - (eyeX >> 8);
                    int dy = y - (eyeZ >> 8);
                    if (dx * dx + dy * dy < 40000) {
                        trail.visible = true;
                    } else {
                        trail.visible = false;
                    }
                } else {
                    trail.visible = false;
                }
            }
        }

        j1 = racers.size();
        for (int l1 = 0; l1 < j1; l1++) {
            Racer racer = (Racer) racers.elementAt(l1);
            // Racers outside the race are hidden, and the player is always shown while in it.
            if (!racer.inRace) {
                racer.visible = false;
            } else if (racer == playerRacer) {
                racer.visible = true;
            } else {
                int x = racer.position.x >> 16;
                int y = racer.position.y >> 16;
                if (leftB * x + leftCap * y + leftC <= 0 && rightB * x + rightCap * y + rightC >= 0) {
                    int dx = x - (eyeX >> 8);
                    int dy = y - (eyeZ >> 8);
                    if (dx * dx + dy * dy < 40000) {
                        racer.visible = true;
                    } else {
                        racer.visible = false;
                    }
                } else {
                    racer.visible = false;
                }
            }
        }

        // Parts use their float matrix translation directly in whole units.
        for (int p = 0; p < partCount; p++) {
            Part part = parts[stage.partIds[p]];
            if (part.active) {
                part.transform.get(tmpMatrix);
                int x = (int) tmpMatrix[3];
                int y = (int) tmpMatrix[11];
                if (leftB * x + leftCap * y + leftC <= 0 && rightB * x + rightCap * y + rightC >= 0) {
                    int dx = x - (eyeX >> 8);
                    int dy = y - (eyeZ >> 8);
                    if (dx * dx + dy * dy < 40000) {
                        part.inView = true;
                    } else {
                        part.inView = false;
                    }
                } else {
                    part.inView = false;
                }
            }
        }

        if (visibleWaypoints == null) {
            visibleWaypoints = new boolean[waypointIds.size()];
        }
        for (int k2 = 0; k2 < visibleWaypoints.length; k2++) {
            int m = ((Integer) waypointIds.elementAt(k2)).intValue();
            // A waypoint is tested only while both states[22 + m] and flags[m] are 0; otherwise it
            // is hidden.
            if (GameState.states[22 + m] == 0 && GameState.flags[m] == 0) {
                Waypoint.setTransform(k2, workTransform);
                workTransform.get(tmpMatrix);
                int x = (int) tmpMatrix[3];
                int y = (int) tmpMatrix[11];
                if (leftB * x + leftCap * y + leftC <= 0 && rightB * x + rightCap * y + rightC >= 0) {
                    int dx = x - (eyeX >> 8);
                    int dy = y - (eyeZ >> 8);
                    if (dx * dx + dy * dy < 40000) {
                        visibleWaypoints[k2] = true;
                    } else {
                        visibleWaypoints[k2] = false;
                    }
                } else {
                    visibleWaypoints[k2] = false;
                }
            } else {
                visibleWaypoints[k2] = false;
            }
        }

        if (visibleNodes == null) {
            visibleNodes = new boolean[nodePositions.size()];
        }
        for (int l2 = 0; l2 < visibleNodes.length; l2++) {
            FixedVector position = (FixedVector) nodePositions.elementAt(l2);
            int x = position.x >> 16;
            int y = position.y >> 16;
            if (leftB * x + leftCap * y + leftC <= 0 && rightB * x + rightCap * y + rightC >= 0) {
                int dx = x - (eyeX >> 8);
                int dy = y - (eyeZ >> 8);
                if (dx * dx + dy * dy < 40000) {
                    visibleNodes[l2] = true;
                } else {
                    visibleNodes[l2] = false;
                }
            } else {
                visibleNodes[l2] = false;
            }
        }

        // Each wall is listed as near when either endpoint is within 100 units of the eye.
        nearWallCount = 0;
        short al[] = wallData;
        for (int i3 = 0; i3 < al.length; i3 += 4) {
            short x0 = al[i3 + 0];
            short z0 = al[i3 + 1];
            short x1 = al[i3 + 2];
            short z1 = al[i3 + 3];
            int leftStart = sign(leftB * x0 + leftCap * z0 + leftC);
            int rightStart = sign(rightB * x0 + rightCap * z0 + rightC);
            int leftEnd = sign(leftB * x1 + leftCap * z1 + leftC);
            int rightEnd = sign(rightB * x1 + rightCap * z1 + rightC);
            int j2 = x0 - (eyeX >> 8);
            int k2 = z0 - (eyeZ >> 8);
            int l2 = x1 - (eyeX >> 8);
            int i2a = z1 - (eyeZ >> 8);
            int j2a = j2 * j2 + k2 * k2;
            int k2a = l2 * l2 + i2a * i2a;
            if (j2a < 10000 || k2a < 10000) {
                nearWalls[nearWallCount++] = (short) (i3 >> 2);
            }
            // Hidden when both endpoints lie outside the same edge.
            if (leftStart == leftEnd && leftStart > 0
                    || rightStart == rightEnd && rightStart < 0) {
                wallVisible[i3 >> 2] = false;
            } else {
                // Also hidden when the normal (z1 - z0, x0 - x1) has a positive dot product with
                // both rotated directions.
                int i = z1 - z0;
                int k = x0 - x1;
                if (leftA * i + leftB * k > 0 && rightA * i + rightB * k > 0) {
                    wallVisible[i3 >> 2] = false;
                } else {
                    // Otherwise drawn if it is one of the first four walls or an endpoint is
                    // within 200 units.
                    wallVisible[i3 >> 2] = i3 < 16 || j2a < 40000
                            || k2a < 40000;
                }
            }
        }
    }

    /**
     * Writes the origin and local (0, 0, 1) as homogeneous points, both with w = 1, so [0..2] ends
     * as the rig position and [4..6] as the point one unit along local z.
     */
    public final void computeCameraBasis() {
        cornerCoords[0] = 0.0F;
        cornerCoords[1] = 0.0F;
        cornerCoords[2] = 0.0F;
        cornerCoords[3] = 1.0F;
        cornerCoords[4] = 0.0F;
        cornerCoords[5] = 0.0F;
        cornerCoords[6] = 1.0F;
        cornerCoords[7] = 1.0F;
        // Into world coordinates.
        cameraRig.transform(cornerCoords);
    }

    /**
     * In state 1, brings hidden kind-3 racers into play at nodes of a waypoint cell near the
     * player, or removes them all while idleCountdown is 0.
     */
    private final void updateTargets() {
        if (state != 1) {
            return;
        }
        if (idleCountdown == 0) {
            int size = racers.size();
            for (int i = 0; i < size; i++) {
                Racer racer = (Racer) racers.elementAt(i);
                if (racer.kind == 3) {
                    racer.inRace = false;
                    racer.visible = false;
                }
            }
            return;
        }
        // computeCameraBasis refreshes cornerCoords for findWaypoint.
        computeCameraBasis();
        int size = racers.size();
        for (int j = 0; j < size; j++) {
            Racer racer = (Racer) racers.elementAt(j);
            if (racer.kind == 3) {
                int dx1 = racer.position.x - playerRacer.position.x >> 16;
                int dy1 = racer.position.y - playerRacer.position.y >> 16;
                Waypoint waypoint;
                // Only hidden racers farther than sqrt(4444), about 66.7 units, from the player
                // are placed. Each call to findWaypoint advances the probe direction, so
                // successive racers probe different cells.
                if (!racer.visible && dx1 * dx1 + dy1 * dy1 > 4444
                        && (waypoint = findWaypoint()) != null && waypoint.nodeCount > 0) {
                    for (int i2 = 0; i2 < waypoint.nodeCount; i2++) {
                        int j2 = 0;
                        Node target = nodesA[waypoint.nodes[i2]];
                        // A node is taken when another hidden kind-3 racer within 66.7 units
                        // already heads to it or through it.
                        for (int k2 = 0; k2 < size; k2++) {
                            Racer other = (Racer) racers.elementAt(k2);
                            if (other.kind == 3) {
                                int dx = other.position.x - playerRacer.position.x >> 16;
                                int dy = other.position.y - playerRacer.position.y >> 16;
                                if (!other.visible && dx * dx + dy * dy < 4444
                                        && (other.targetNode == target || other.nextNode == target)) {
                                    j2 = 1;
                                    break;
                                }
                            }
                        }
                        int i3 = target.position.x - playerRacer.position.x >> 16;
                        int j3 = target.position.y - playerRacer.position.y >> 16;
                        // A free node also more than 66.7 units from the player gets the racer:
                        // slot becomes minus the node index, then start, shown and in race. A node
                        // that fails leaves the racer hidden and out of the race.
                        if (j2 == 0 && i3 * i3 + j3 * j3 > 4444) {
                            racer.slot = -waypoint.nodes[i2];
                            racer.start();
                            racer.visible = true;
                            racer.inRace = true;
                            break;
                        }
                        racer.visible = false;
                        racer.inRace = false;
                    }
                }
            }
        }
    }

    /**
     * Returns the waypoint cell 100 units ahead of the player, or to the left or right of that. It
     * yields null for an empty slot or when the index falls outside the array.
     */
    public final Waypoint findWaypoint() {
        try {
            int i1 = (int) (256F * (cornerCoords[0] - cornerCoords[4]));
            int j1 = (int) (256F * (cornerCoords[2] - cornerCoords[6]));
            // k1, l1 are the forward direction in 16.16, and i2..l2 the two rotated directions
            // also at 16.16 scale; 200 * v / 2 steps 100 units.
            int k1 = 256 * i1;
            int l1 = 256 * j1;
            int i2 = 237 * i1 + 98 * j1;
            int j2 = -98 * i1 + 237 * j1;
            int k2 = 237 * i1 - 98 * j1;
            int l2 = 98 * i1 + 237 * j1;
            int dir;
            int px;
            int py;
            // Probe ahead, to the left and to the right in turn
            if ((dir = waypointCursor++ % 3) == 0) {
                px = playerRacer.position.x + 200 * k1 / 2;
                py = playerRacer.position.y + 200 * l1 / 2;
            } else if (dir == 1) {
                px = playerRacer.position.x + 200 * i2 / 2;
                py = playerRacer.position.y + 200 * j2 / 2;
            } else {
                px = playerRacer.position.x + 200 * k2 / 2;
                py = playerRacer.position.y + 200 * l2 / 2;
            }
            // 1310 / 65536 is about 1/50, so each cell spans about 50 units, and the row index n
            // is multiplied by mapWidth.
            int m = (int) ((long) (px - mapOriginX) * 1310 >> 16) >> 16;
            int n = (int) ((long) (py - mapOriginY) * 1310 >> 16) >> 16;
            return waypoints[m + n * mapWidth];
        } catch (Exception ex) {
            return null;
        }
    }
}
