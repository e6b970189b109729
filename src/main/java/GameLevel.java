/*
 * Runs one level of a top-down game on a 176x208 screen whose top 32 rows are a status panel.
 * loadLevel reads a 40x40 cell grid, patrol paths and object records, and buildRooms derives
 * collision cells, roof rectangles, wall edges and doors from them. Up to 50 objects are int rows
 * linked through slot 4 into active, inactive and free lists, with positions in pixels shifted
 * left 8, so a position shifted right 13 is its 32-pixel cell. Each frame, update moves the
 * player, enemies and bombs and resolves contacts, and paint draws a wrap-around tile buffer,
 * perspective walls, objects and the HUD. loadStrings, loadTileSets and createWallSegments must
 * run before startLevel and paint use what they fill.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Object slots in objects[][]: 0 type, 1 item or kind, 2 state, 3 path point, 4 next in list,
// 5/6 position (8 bit fraction), 7 direction, 8/9 target, 10 target direction, 11 speed,
// 12 sub state, 13 animation, 14 flags, 15 timer, 16 idle time, 17 head turn, 18 path.
public class GameLevel
{
    /**
     * Camera pan state for mode 3: panStartX and panStartY accumulate the camera in 8-bit fixed
     * point, panDX and panDY are the per-frame steps set by startPan, panEndX is the target X in
     * the same units, and panNextState is the mode restored when the pan ends. panObjectId is the
     * object that mode 4 keeps centred.
     */
    int panDX;
    int panDY;
    int panEndX;
    int panStartX;
    int panStartY;
    int panNextState;
    int panObjectId;
    /**
     * Emitter whose junction point lies within 80 pixels of the player, or -1. updateEmitter sets
     * and clears it, and item 3 swaps that emitter's two direction slots.
     */
    int nearJunctionId;
    /**
     * Door index copied from slot 1 of the type 12 object a bomb reached; read when the kind 1
     * explosion finishes to remove that door.
     */
    int blastTriggerId;
    /**
     * Longest updateTileBuffer run in milliseconds, mirrored into game.maxTileTime. Starting at -1
     * lets a first measurement of 0 ms count.
     */
    long maxTileTime = -1L;
    int spareCounter = 0;
    boolean spareFlag = false;
    int trailIndex;
    long spareTimestamp = -1L;
    /**
     * Id of the first bubble the player spawned, or -1.
     */
    int firstBubbleId = -1;
    OlsenBanden game;
    Graphics screen;
    /**
     * Set from the "transparency" application property in the constructor. When true, view cones
     * or water are drawn as alpha fills through DirectGraphics instead of outlines and sprite
     * overlays.
     */
    static boolean alphaWater;
    static boolean alphaViewCone;
    DirectGraphics directScreen;
    Random random;
    /**
     * 256 random bytes filled once per game in newGame. randomIndex walks through them and is
     * masked with 0xff on every read, so it wraps and never needs resetting.
     */
    byte[] randomBytes;
    int randomIndex;
    int levelId;
    /**
     * Cell codes in [row][col] order. Code 0 cells are grouped into rooms, blocked, filled flat
     * and covered by roofs; other codes index the current tile sheet. On the rail stage codes 13
     * to 20 are switches, 21 to 24 corners and 25 to 32 straight track.
     */
    byte[][] cellTypes;
    int tileSetId;
    /**
     * Door index for each cell, or -1; three-cell doors write the same index into all three cells.
     */
    byte[][] cellTrigger;
    /**
     * Container object id for each cell, or -1. parseObjects fills it for type 5 records and
     * startLevel clears it before loading.
     */
    byte[][] cellObjects;
    /**
     * Table object on level 0 and its cell; all three stay -1 on levels without a table.
     */
    int tableObjectId;
    int tableY;
    int tableX;
    /**
     * Collision grid read by move and the pushing code. It is rebuilt for each level and changed
     * when doors open, close or are blasted.
     */
    boolean[][] blocked;
    /**
     * Room rectangles in pixels as left, top, right, bottom, with right and bottom exclusive; the
     * first roomCount rows are in use.
     */
    int[][] roomRects;
    int roomCount;
    /**
     * Wall edges in pixels as x, y, side, length. side tells which side of the edge the code-0
     * cell lies on, and the draw routines skip an edge whose side faces away from the view centre.
     */
    int[][] vEdges;
    int vEdgeCount;
    int[][] hEdges;
    int hEdgeCount;
    /**
     * Up to 16 doors of 9 ints: 0-1 door origin in pixels, 2 state (0 shut, 1 opening, 2 open, 3
     * closing), 3 how much of the door is drawn, from 256 down to 0, 4 layout (0 and 1 vertical of
     * 96 or 32 pixels, 2 and 3 horizontal of 96 or 32 pixels, -1 blasted away), 5-6 centre cell, 7
     * frames spent open, 8 the item code the door needs.
     */
    int[][] triggers;
    int triggerCount;
    /**
     * Top-left of the 176x176 map view in world pixels. followPlayer keeps it within 0 to 1104,
     * the 1280-pixel map less the view.
     */
    int camX;
    int camY;
    /**
     * Pixel origin, aligned to 32, of the area whose tiles are currently in the wrap-around
     * buffer. updateTileBuffer moves it one tile at a time toward the camera.
     */
    int drawGridX;
    int drawGridY;
    /**
     * 50 objects of 19 ints, laid out as in the class comment; slot 4 links objects into the lists
     * below.
     */
    int[][] objects;
    int playerObjectId;
    int targetObjectId;
    /**
     * Heads of singly linked lists through slot 4, each ended by -1: active objects are updated,
     * drawn and collided, inactive ones are parked away from the camera, and free slots wait for
     * spawnObject.
     */
    int activeHead;
    int inactiveHead;
    int freeHead;
    /**
     * Bit n set means item n is owned; items run 0 to 12, as selectNextItem wraps at 13.
     */
    int ownedItems;
    int startCount;
    /**
     * Shots left for item 2, set from FOAM_PER_DIFFICULTY when the item is picked up. Reaching 0
     * drops the item.
     */
    int foamCharges;
    int selectedItem;
    /**
     * Counts update calls; its low bits pace water rise, step sounds, bubble ageing and the net
     * animation.
     */
    int frameTimer;
    /**
     * Frames, counting down from 6 after an item switch or the last foam shot, during which
     * sprayFoam does nothing and the armed body sprite is not shown.
     */
    int itemCooldown;
    /**
     * Key of the player's last cell from checkCellChange; -1 makes the first comparison differ.
     */
    int lastCell;
    /**
     * Frame countdowns for the soft key labels and the message line. paint holds the text at y 192
     * while the count is above 10, then slides it down 4 pixels a frame.
     */
    int softkeyTimer;
    /**
     * Remaining side steps, one per frame: positive steps to the right of the facing, negative to
     * the left.
     */
    int sidestepFrames;
    int messageTimer;
    /**
     * Offset from STR_MESSAGES of the message to show: the item number when an item is first
     * picked up, 13 for an empty box, 14 for a locked door.
     */
    int messageId;
    /**
     * Squared pixel distance from the last canSeePlayer call; directionError is the off-axis
     * remainder left by directionTo.
     */
    int lastDistanceSq;
    int directionError;
    /**
     * Dirty flags. paint redraws the panel, the item box or the water gauge only when set, and the
     * draw methods clear them.
     */
    boolean changedItems;
    boolean changedPanel;
    boolean changedGauge;
    /**
     * Set while a pan runs that should end with sound 5 and the next hint.
     */
    boolean pendingSiren;
    /**
     * Hint sequence: hintShown displays strings[STR_HINTS + hintIndex] and freezes play, hintTimer
     * counts its 40 frames, and a non-zero hintDelay holds play for about 40 frames before the
     * next hint appears.
     */
    boolean hintShown;
    int hintTimer;
    int hintIndex;
    int hintDelay;
    /**
     * Set to 31 + levelId in startLevel.
     */
    int levelCode;
    /**
     * 0 normal play, 1 level failed, 2 the last stage finished, 3 camera pan, 4 camera locked on
     * panObjectId.
     */
    int mode;
    /**
     * Play time in milliseconds: startTimestamp marks the level start, pausedTime is subtracted,
     * lastSegment holds the last finished level's time and totalTime the sum over levels.
     * pauseStart records when the pause screen opened.
     */
    long totalTime;
    long savedTotalTime;
    long lastSegment;
    long startTimestamp;
    long pauseStart;
    long pausedTime;
    /**
     * While active, update only counts cutsceneTimer until failLevel. Type 1 draws fight sprites,
     * type 2 rising circles at the player, and type 3 dust at cutsceneX, cutsceneY in screen
     * coordinates.
     */
    boolean cutsceneActive;
    int cutsceneType;
    int cutsceneTimer;
    int cutsceneX;
    int cutsceneY;
    /**
     * currentTiles points at one of the two sheets loaded by loadTileSets, chosen per level by
     * selectTileSet.
     */
    Image currentTiles;
    Image tileSheet;
    Image bunkerTiles;
    Image railroadTiles;
    /**
     * 256x256 wrap-around cache of map tiles. drawBackground copies it to the screen with four
     * anchors, so any 176-pixel window can be shown without redrawing tiles.
     */
    Image buffer;
    Graphics bufferGraphics;
    DirectGraphics directBuffer;
    /**
     * Source wall textures. wallSegsH and wallSegsV hold 28 strips cut from them, one per depth
     * step, and flooding paints over those strips in place.
     */
    Image wallImageH;
    Image wallImageV;
    Image[] wallSegsH;
    Image[] wallSegsV;
    /**
     * 256 times the sine of direction d times 45 degrees, with direction 0 up and 2 right.
     * dirDX[d] is the x step and dirDX[d + 2] the upward y step, so callers subtract it from y;
     * the two extra entries let d + 2 reach 9. Example: direction 3 moves x by +181 and y by +181
     * per 256 of speed.
     */
    int[] dirDX = { 0, 181, 256, 181, 0, -181, -256, -181, 0, 181 };
    /**
     * Start angle of the 90-degree view arc for each facing, drawn with a -90 sweep; facing 0 runs
     * from 135 to 45, centred on straight up.
     */
    int[] arcAngles = { 135, 90, 45, 0, -45, -90, -135, -180, -225 };
    /**
     * Maps the low four key bits to a direction: 1 gives 6 (left), 2 gives 2 (right), 4 gives 0
     * (up), 8 gives 4 (down), and two adjacent bits give a diagonal, so 6 gives 1. Opposite pairs
     * map to 0.
     */
    int[] keyDirections = { 0, 6, 2, 0, 0, 7, 1, 0, 4, 5, 3, 0, 0, 0, 0, 0 };
    int[] wallInset;
    int[] wallLengths;
    /**
     * Types spawnObject may overwrite, in this order, when the pool is full and no disposable
     * object is active.
     */
    int[] recyclableTypes = { 0, 13 };
    int radarTargetId;
    int exitObjectId;
    /**
     * Collision radius in pixels per object type on normal stages; checkIntersections adds the two
     * radii to get the contact box.
     */
    int[] collisionRadii = { 0, 10, 10, 1, 0, 12, 3, 0, 0, 0, 12, 32, 12, 12, 0 };
    /**
     * Radii used instead on the rail stage.
     */
    int[] trainCollisionRadii = { 0, 8, 12, 0, 12, 0, 0, 1, 0, 0, 0, 16, 0, 0, 0 };
    /**
     * Initial slot 14 flags per type. Bits used: 1 remove on next update, 2 ignored by collisions,
     * 4 solid and pushed apart, 8 walking, 0x20 kept active at any distance, 0x40 disposable,
     * 0x200 never pushed. Example: 516 is 4 | 0x200, solid but immovable.
     */
    int[] typeFlags = { 64, 36, 36, 516, 516, 516, 0, 0, 66, 66, 516, 0, 0, 0, 0, 32 };
    /**
     * Right shift applied per type when separating two solid objects; a larger shift makes that
     * type yield less.
     */
    int[] pushShifts = { 0, 1, 2, 0, 0, 3, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 };
    /**
     * Enemy speeds for states 4 to 7, indexed by state - 4; 512 is 2 pixels a frame.
     */
    static final int[] STATE_SPEEDS = { 768, 512, 1536, 2560 };
    /**
     * Door roof colours for item codes 10 to 12, indexed by code - 10.
     */
    int[] triggerColors = { 10027008, 39168, 153 };
    /**
     * Item code each door needs, per level and in door index order: -1 lets any item open it, -2
     * matches no item and is drawn with colour 0, other values must equal selectedItem.
     */
    byte[][] triggerCodes = { { 10, -1, -1, -1, -1 }, { -1, 10, 12, 11, -1 }, { -1, -1, -1, -1 }, { -1, -1, -2 } };
    /**
     * Emitter definitions picked by type 14 records: cell column and row, firing direction,
     * interval pattern, junction direction or -1 for none, the alternate junction direction, and
     * the junction cell column and row.
     */
    byte[][] emitterDefs = { { 29, 13, 4, 0, -1, 0, 0, 0 }, { 13, 22, 0, 1, -1, 0, 0, 0 }, { 8, 5, 2, 1, -1, 0, 0, 0 },
            { 13, 7, 4, 1, -1, 0, 0, 0 }, { 16, 9, 0, 1, -1, 0, 0, 0 }, { 17, 7, 4, 1, -1, 0, 0, 0 },
            { 27, 25, 4, 1, 4, 6, 27, 31 }, { 15, 25, 2, 1, -1, 0, 0, 0 } };
    /**
     * Frame gaps between bombs, cycled per pattern; pattern 0 fires after 8, 8, 16 and 32 frames
     * in turn.
     */
    byte[][] emitIntervals = { { 8, 8, 16, 32 }, { 16 } };
    /**
     * Patrol paths as flat x, y pixel pairs; slot 3 of an object holds the even index of its
     * current pair.
     */
    short[][] pathPoints;
    /**
     * Non-zero once the level is lost; counts frames of the closing bars before the failure
     * screen.
     */
    int failTimer;
    private static byte stringCounter;
    static final byte STR_SOFTKEY_RIGHT;
    static final byte STR_SOFTKEY_LEFT;
    static final byte STR_MESSAGES;
    static final byte STR_FAILED;
    static final byte STR_HINTS;
    static final int STRING_COUNT;
    String[] strings;
    /**
     * On level 0, the first two enemies spawned; guardObjectId is the one the bait lures.
     */
    int guardObjectId;
    int secondGuardId;
    /**
     * baitPlaced: item 1 lies on the table. netPlaced: a net object is out on level 2.
     * rescueStarted: the level 2 target has begun walking the trail.
     */
    boolean baitPlaced;
    boolean netPlaced;
    boolean wearingDivingGear;
    boolean rescueStarted;
    /**
     * Per-call drawing state: drawFlood asks the wall routines to add the water overlay,
     * floodImage picks the horizontal or vertical overlay, and floodRows limits which vertical
     * strips get it.
     */
    boolean drawFlood;
    int floodImage;
    int floodRows;
    /**
     * 0 when dry. It rises toward 192, at which the drowning cutscene starts, and doubles as the
     * alpha of the water tint.
     */
    int waterLevel = 0;
    /**
     * Water animation column, waterLevel / 24 capped at 7.
     */
    int waterFrame;
    int blastGuardId;
    long explosionTime = 0L;
    long spareEventTime = 0L;
    /**
     * Index of the last wall strip painted over by raiseWater, or -1. startLevel repaints strips 0
     * to this index from the wall images.
     */
    int floodedSegment;
    /**
     * True on level 4, the rail stage: the player is a train, blocking comes from cell codes, and
     * walls and roofs are not drawn.
     */
    boolean isVictoryStage;
    /**
     * Column of the player's previous cell, used by a reversing train to tell which way it entered
     * a switch.
     */
    int lastColumn;
    /**
     * railFollowerId copies the player's switch choices, escapeCarId is the enemy of kind 4, and
     * railDirection is the direction the player last took through a switch.
     */
    int railFollowerId;
    int escapeCarId;
    int railDirection;
    /**
     * Per switch cell, indexed by code - 13: main line direction, branch direction, and the
     * direction key that selects the branch.
     */
    static final byte[] SWITCH_MAIN_DIRS;
    static final byte[] SWITCH_BRANCH_DIRS;
    static final byte[] SWITCH_TURN_KEYS;
    /**
     * The player's last 20 cells, newest at index 0, written by recordTrail. trailIndex is the
     * entry a follower walks to next, or -2 when no trail is kept.
     */
    int[] trailY = new int[ 20 ];
    int[] trailX = new int[ 20 ];
    /**
     * Previous keysHeld and heldDirection; a change records a trail point.
     */
    int lastKeysHeld = -1;
    int lastHeldDirection = -1;
    static final int[] FOAM_PER_DIFFICULTY;
    /**
     * Image indices into spriteImages and IMAGE_FILES, assigned in order in the static block, so
     * the two must stay in the same order.
     */
    static int imageCounter;
    static final int IMG_ITEMS;
    static final int IMG_PANEL_TOP;
    static final int IMG_FIGHT;
    static final int IMG_LEGS;
    static final int IMG_CONTAINERS;
    static final int IMG_KELD;
    static final int IMG_KELD_HEAD;
    static final int IMG_KELD_BODY_UNARMED;
    static final int IMG_BENNY;
    static final int IMG_BENNY_HEAD;
    static final int IMG_BENNY_BODY_UNARMED;
    static final int IMG_BENNY_BODY_ARMED;
    static final int IMG_EGON_HEAD;
    static final int IMG_EGON_BODY_UNARMED;
    static final int IMG_EGON_BODY_ARMED;
    static final int IMG_ENEMIES;
    static final int IMG_GUARD_HEAD;
    static final int IMG_GUARD_BODY;
    static final int IMG_GANGSTER_HEAD;
    static final int IMG_GANGSTER_BODY;
    static final int IMG_RICO_HEAD;
    static final int IMG_DIVING_HELMET;
    static final int IMG_DIVING_MASK;
    static final int IMG_NET;
    static final int IMG_FOAM;
    static final int IMG_BOMB;
    static final int IMG_WATER;
    static final int IMG_EXPLOSION;
    static final int IMG_TABLE;
    static final int IMG_MESSAGE_BALLOON;
    static final int IMG_JUNCTION;
    static final int IMG_LOCOMOTIVE;
    static final int IMG_POLICE_CAR;
    static final int IMG_PORSCHE;
    static final int IMG_DUST;
    static final int IMG_FLOODED_WALL_H;
    static final int IMG_FLOODED_WALL_V;
    static final int IMG_COUNT;
    Image[] spriteImages;
    static final String[] IMAGE_FILES;
    /**
     * Head image of the current player; +1 is its unarmed body and +2 its armed body.
     */
    int playerSpriteBase;

    static
    {
        // Each string constant takes the next index. 14 extra slots after STR_MESSAGES give 15
        // messages, and 3 hints follow STR_HINTS, so STRING_COUNT is 21.
        stringCounter = 0;
        STR_SOFTKEY_RIGHT = stringCounter++;
        STR_SOFTKEY_LEFT = stringCounter++;
        STR_MESSAGES = stringCounter++;
        stringCounter += 14;
        STR_FAILED = stringCounter++;
        STR_HINTS = stringCounter;
        STRING_COUNT = stringCounter + 3;
        // Switch tables, indexed by switch cell code - 13. Example: code 14 has main direction 2,
        // branch direction 1 and turn key 6.
        SWITCH_MAIN_DIRS = new byte[] { 6, 2, 6, 2, 0, 0, 4, 4 };
        SWITCH_BRANCH_DIRS = new byte[] { 7, 1, 5, 3, 1, 7, 5, 3 };
        SWITCH_TURN_KEYS = new byte[] { 2, 6, 6, 2, 2, 6, 2, 6 };
        // Foam charges granted by item 2, indexed by saveData[1], so that value must be 0 to 2.
        FOAM_PER_DIFFICULTY = new int[] { 9, 7, 5 };
        // IMG_KELD, IMG_BENNY and IMG_ENEMIES take the current index without advancing, so each
        // names the first image of its group. IMG_COUNT ends at 34, matching the 34 names in
        // IMAGE_FILES.
        imageCounter = 0;
        IMG_ITEMS = imageCounter++;
        IMG_PANEL_TOP = imageCounter++;
        IMG_FIGHT = imageCounter++;
        IMG_LEGS = imageCounter++;
        IMG_CONTAINERS = imageCounter++;
        IMG_KELD = imageCounter;
        IMG_KELD_HEAD = imageCounter++;
        IMG_KELD_BODY_UNARMED = imageCounter++;
        IMG_BENNY = imageCounter;
        IMG_BENNY_HEAD = imageCounter++;
        IMG_BENNY_BODY_UNARMED = imageCounter++;
        IMG_BENNY_BODY_ARMED = imageCounter++;
        IMG_EGON_HEAD = imageCounter++;
        IMG_EGON_BODY_UNARMED = imageCounter++;
        IMG_EGON_BODY_ARMED = imageCounter++;
        IMG_ENEMIES = imageCounter;
        IMG_GUARD_HEAD = imageCounter++;
        IMG_GUARD_BODY = imageCounter++;
        IMG_GANGSTER_HEAD = imageCounter++;
        IMG_GANGSTER_BODY = imageCounter++;
        IMG_RICO_HEAD = imageCounter++;
        IMG_DIVING_HELMET = imageCounter++;
        IMG_DIVING_MASK = imageCounter++;
        IMG_NET = imageCounter++;
        IMG_FOAM = imageCounter++;
        IMG_BOMB = imageCounter++;
        IMG_WATER = imageCounter++;
        IMG_EXPLOSION = imageCounter++;
        IMG_TABLE = imageCounter++;
        IMG_MESSAGE_BALLOON = imageCounter++;
        IMG_JUNCTION = imageCounter++;
        IMG_LOCOMOTIVE = imageCounter++;
        IMG_POLICE_CAR = imageCounter++;
        IMG_PORSCHE = imageCounter++;
        IMG_DUST = imageCounter++;
        IMG_FLOODED_WALL_H = imageCounter++;
        IMG_FLOODED_WALL_V = imageCounter++;
        IMG_COUNT = imageCounter;
        IMAGE_FILES = new String[] { "/items.png", "/panel_top.png", "/fight.png", "/legs.png", "/containers.png",
                "/keld_head.png", "/keld_body_unarmed.png", "/benny_head.png", "/benny_body_unarmed.png",
                "/benny_body_armed.png", "/egon_head.png", "/egon_body_unarmed.png", "/egon_body_armed.png",
                "/guard_head.png", "/guard_body.png", "/gangster_head.png", "/gangster_body.png", "/rico_head.png",
                "/diving_helmet.png", "/diving_mask.png", "/net.png", "/foam.png", "/bomb.png", "/water.png",
                "/explosion.png", "/table.png", "/game_message_balloon.png", "/junction.png", "/locomotive.png",
                "/police_car.png", "/porsche.png", "/dust.png", "/flooded_wall_segment_h.png",
                "/flooded_wall_segment_v.png" };
    }

    /**
     * Allocates every fixed-size table once so that all levels reuse them: a 40x40 grid, 50 rooms,
     * 50 edges per direction, 16 doors and 50 objects.
     */
    GameLevel( OlsenBanden game )
    {
        random = new Random();
        randomBytes = new byte[ 256 ];
        cellTypes = new byte[ 40 ][ 40 ];
        cellTrigger = new byte[ 40 ][ 40 ];
        cellObjects = new byte[ 40 ][ 40 ];
        blocked = new boolean[ 40 ][ 40 ];
        roomRects = new int[ 50 ][ 4 ];
        triggers = new int[ 16 ][ 9 ];
        objects = new int[ 50 ][ 19 ];
        this.game = game;
        tileSheet = null;
        vEdges = new int[ 50 ][ 4 ];
        hEdges = new int[ 50 ][ 4 ];
        wallSegsH = new Image[ 28 ];
        wallSegsV = new Image[ 28 ];
        floodedSegment = -1;
        // The tile buffer starts black, so unfilled parts show black until updateTileBuffer draws
        // them.
        buffer = Image.createImage( 256, 256 );
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor( 0 );
        bufferGraphics.fillRect( 0, 0, 256, 256 );
        tileSetId = 0;
        directBuffer = DirectUtils.getDirectGraphics( bufferGraphics );
        alphaViewCone = false;
        alphaWater = false;
        // The property selects alpha drawing: 1 for view cones, 2 for water, 3 for both. A
        // missing, other or unparsable value leaves both off.
        String appProperty = game.getAppProperty( "transparency" );
        if( appProperty != null )
        {
            try
            {
                switch( Integer.parseInt( appProperty ) )
                {
                case 1:
                    alphaViewCone = true;
                    break;

                case 2:
                    alphaWater = true;
                    break;

                case 3:
                    alphaViewCone = true;
                    alphaWater = true;
                    break;

                default:
                    break;
                }
            }
            catch( Exception e ) {}
        }
    }

    /**
     * Resets progress for a new game and refills the random table that parseObjects and the idle
     * head turns read from.
     */
    final void newGame()
    {
        levelId = 0;
        totalTime = 0L;
        mode = 0;
        startCount = 3;
        // Items 0 and 1 are owned from the start. Bit n of ownedItems means item n is owned.
        ownedItems = 3;
        foamCharges = 0;
        selectedItem = 0;
        for( int i = 0; i < 256; i++ )
            randomBytes[ i ] = ( byte )random.nextInt();
        randomIndex = 0;
    }

    /**
     * Prepares levelId for play: resets the object pool and per-level state, loads and adjusts the
     * level, builds collision and walls, places the camera and fills the tile buffer.
     */
    final void startLevel()
    {
        // Level 0 uses the first player sprite group, level 1 the second, and every later level
        // the third.
        if( levelId == 0 )
            playerSpriteBase = IMG_KELD_HEAD;
        else if( levelId == 1 )
            playerSpriteBase = IMG_BENNY_HEAD;
        else
            playerSpriteBase = IMG_EGON_HEAD;
        // Must be set before loadLevel, which adjusts the rail stage's paths and parses objects
        // according to it.
        isVictoryStage = levelId == 4;
        lastSegment = 0L;
        startTimestamp = System.currentTimeMillis();
        pausedTime = 0L;
        waterLevel = 0;
        activeHead = -1;
        inactiveHead = -1;
        freeHead = 0;
        // Rebuild the free list as 0, 1, ..., 49, -1 with empty active and inactive lists, so the
        // first spawn gets slot 0.
        for( int i = 0; i < 50; i++ )
            objects[ i ][ 4 ] = i + 1;
        objects[ 49 ][ 4 ] = -1;
        tableObjectId = -1;
        tableY = -1;
        tableX = -1;
        guardObjectId = -1;
        secondGuardId = -1;
        baitPlaced = false;
        targetObjectId = -1;
        netPlaced = false;
        rescueStarted = false;
        blastGuardId = -1;
        // cellObjects must be cleared before loadLevel, since parseObjects writes container ids
        // into it.
        for( int row = 0; row < 40; row++ )
        {
            for( int col = 0; col < 40; col++ )
                cellObjects[ row ][ col ] = -1;
        }
        // Order matters: loadLevel fills pathPoints that adjustPathsForDifficulty shifts, and
        // selectTileSet must choose the sheet before prerenderColumns draws tiles.
        loadLevel();
        adjustPathsForDifficulty();
        selectTileSet();
        if( isVictoryStage )
        {
            // On the rail stage only codes 2 to 9 and 13 to 32 are passable; 0, 1, 10 to 12 and
            // anything above 32 block. Example: code 15, a switch, is free and code 11 is blocked.
            for( int row = 0; row < 40; row++ )
            {
                for( int col = 0; col < 40; col++ )
                {
                    byte cell = cellTypes[ row ][ col ];
                    if( cell >= 2 && ( cell <= 9 || cell >= 13 ) && cell <= 32 )
                        blocked[ row ][ col ] = false;
                    else
                        blocked[ row ][ col ] = true;
                }
            }
        }
        else
        {
            buildRooms();
        }
        nearJunctionId = -1;
        hintShown = false;
        hintIndex = 0;
        for( int i = 0; i < 20; i++ )
        {
            trailY[ i ] = -1;
            trailX[ i ] = -1;
        }
        // -2 means no trail is being recorded.
        trailIndex = -2;
        // playerObjectId is fixed at 0, the first slot the rebuilt free list hands out.
        playerObjectId = 0;
        // Place the camera ahead of the player without easing: 3/16 of the direction vector, 48
        // pixels for a straight facing, then minus 88 to centre the 176-pixel view. Example: a
        // player at x 500 facing right gives camX 500 + 48 - 88 = 460.
        int dx = dirDX[ objects[ playerObjectId ][ 7 ] ];
        int dy = dirDX[ objects[ playerObjectId ][ 7 ] + 2 ];
        camX = ( objects[ playerObjectId ][ 5 ] >> 8 ) + ( dx >> 3 ) + ( dx >> 4 ) - 88;
        camY = ( objects[ playerObjectId ][ 6 ] >> 8 ) - ( dy >> 3 ) - ( dy >> 4 ) - 88;
        // followPlayer clamps the camera and draws newly exposed tiles; prerenderColumns then
        // refills the whole buffer.
        followPlayer();
        prerenderColumns();
        // Repaint wall strips flooded during an earlier level back to plain wall.
        if( floodedSegment != -1 )
        {
            restoreWallSegments( floodedSegment + 1 );
            floodedSegment = -1;
        }
        frameTimer = 0;
        itemCooldown = 0;
        lastCell = -1;
        softkeyTimer = 40;
        sidestepFrames = 0;
        changedItems = true;
        changedPanel = true;
        changedGauge = true;
        messageTimer = 0;
        messageId = 0;
        levelCode = 31 + levelId;
        game.gameCanvas.resetInput();
        // On the easiest setting the rail stage starts with the train already moving forward.
        if( game.saveData[ 1 ] == 0 && levelId == 4 )
            objects[ playerObjectId ][ 2 ] = 1;
        // Level 3 starts without item 4 (bit 0x10), and a selection of item 4 moves on to the next
        // owned item.
        if( levelId == 3 )
        {
            wearingDivingGear = false;
            ownedItems &= ~0x10;
            if( selectedItem == 4 )
                selectNextItem();
        }
        // The rail stage selects item 9 when owned (bit 0x200), otherwise item 8.
        if( levelId == 4 )
        {
            if( ( ownedItems & 0x200 ) != 0 )
                selectedItem = 9;
            else
                selectedItem = 8;
        }
    }

    /**
     * Moves chosen path coordinates by 32 or 16 pixels per difficulty step below the hardest.
     * shift is 2 - saveData[1], so setting 2 changes nothing and setting 0 moves each listed value
     * by 64 or 32 pixels. Indices are into the flat x, y arrays, so even indices move x and odd
     * ones y.
     */
    private void adjustPathsForDifficulty()
    {
        int shift = 2 - game.saveData[ 1 ];
        switch( levelId )
        {
        case 0:
            pathPoints[ 3 ][ 2 ] -= shift * 32;
            pathPoints[ 4 ][ 0 ] -= shift * 32;
            pathPoints[ 4 ][ 2 ] += shift * 32;
            break;

        case 1:
            pathPoints[ 0 ][ 3 ] += shift * 32;
            pathPoints[ 2 ][ 2 ] += shift * 16;
            pathPoints[ 2 ][ 7 ] += shift * 16;
            break;

        case 2:
            pathPoints[ 4 ][ 1 ] -= shift * 32;
            pathPoints[ 4 ][ 3 ] += shift * 32;
            break;

        case 3:
            pathPoints[ 1 ][ 3 ] += shift * 32;
            pathPoints[ 2 ][ 0 ] -= shift * 32;
            pathPoints[ 3 ][ 0 ] -= shift * 16;
            pathPoints[ 3 ][ 2 ] += shift * 32;
            pathPoints[ 4 ][ 0 ] -= shift * 16;
            pathPoints[ 4 ][ 2 ] += shift * 32;
            break;

        default:
            break;
        }
    }

    // Scrolls the tile buffer across the camera position so it is fully drawn.
    private void prerenderColumns()
    {
        // The temporary camera starts 256 pixels away, on whichever side stays inside the
        // 1280-pixel map (640 is its middle), and steps back 32 at a time; each step makes
        // updateTileBuffer draw one fresh column, so the buffer is refilled. The real camX is
        // restored at the end.
        int savedX = camX;
        int startX = camX;
        if( startX > 640 )
        {
            for( int x = startX - 256; x < startX; x += 32 )
            {
                camX = x;
                updateTileBuffer();
            }
        }
        else
        {
            for( int x = startX + 256; x > startX; x -= 32 )
            {
                camX = x;
                updateTileBuffer();
            }
        }
        camX = savedX;
    }

    /**
     * Puts an enemy on a patrol path at an even point index in state 5 and aims it at the
     * following point through chooseTarget. Example: point 4 places it at pathPoints[path][4], [5]
     * and targets [6], [7].
     */
    private void setOnPath( int id, int path, int point )
    {
        objects[ id ][ 2 ] = 5;
        objects[ id ][ 5 ] = pathPoints[ path ][ point ] << 8;
        objects[ id ][ 6 ] = pathPoints[ path ][ point + 1 ] << 8;
        objects[ id ][ 18 ] = path;
        objects[ id ][ 3 ] = point;
        chooseTarget( id );
    }

    /**
     * Rebuilds the level geometry from cellTypes: the door map is cleared, runs of code-0 cells
     * are merged into roof rectangles and blocked, outline edges are traced into hEdges and
     * vEdges, and door cells become triggers.
     */
    private final void buildRooms()
    {
        for( int row = 0; row < 40; row++ )
        {
            for( int col = 0; col < 40; col++ )
                cellTrigger[ row ][ col ] = -1;
        }
        roomCount = 0;
        for( int row = 0; row < 40; row++ )
        {
            for( int col = 0; col < 40; col++ )
            {
                // Greedy rectangle: take the run of zeros to the right, then extend down while
                // every cell under that run is zero. Adding 16 marks the cells as used so later
                // scans skip them. Example: zeros at columns 3 to 5 on rows 2 and 3 give the
                // rectangle 96, 64, 192, 128.
                if( cellTypes[ row ][ col ] == 0 )
                {
                    int right;
                    for( right = col; right < 40 && cellTypes[ row ][ right ] == 0; right++ ) {}
                    right--;
                    int bottom;
                    for( bottom = row; bottom < 40; bottom++ )
                    {
                        boolean empty = true;
                        for( int x = col; x <= right; x++ )
                        {
                            if( cellTypes[ bottom ][ x ] != 0 )
                            {
                                empty = false;
                                break;
                            }
                        }
                        if( !empty )
                            break;
                    }
                    bottom--;
                    roomRects[ roomCount ][ 0 ] = col * 32;
                    roomRects[ roomCount ][ 1 ] = row * 32;
                    roomRects[ roomCount ][ 2 ] = ( right + 1 ) * 32;
                    roomRects[ roomCount ][ 3 ] = ( bottom + 1 ) * 32;
                    roomCount++;
                    for( int y = row; y <= bottom; y++ )
                    {
                        for( int x = col; x <= right; x++ )
                            cellTypes[ y ][ x ] += 16;
                    }
                }
            }
        }
        // Any cell now at 16 or above, which includes every room cell, becomes blocked and is
        // lowered by 16; all others are free.
        for( int row = 0; row < 40; row++ )
        {
            for( int col = 0; col < 40; col++ )
            {
                if( cellTypes[ row ][ col ] >= 16 )
                {
                    blocked[ row ][ col ] = true;
                    cellTypes[ row ][ col ] -= 16;
                }
                else
                {
                    blocked[ row ][ col ] = false;
                }
            }
        }
        hEdgeCount = 0;
        vEdgeCount = 0;
        // Each edge run is recorded once, at its first cell: a run starts where the neighbouring
        // cell before it is not an edge, and extends while the cells after it are. Example: three
        // zero cells in a row with non-zero cells above give one top edge 96 pixels long.
        for( int row = 0; row < 40; row++ )
        {
            for( int col = 0; col < 40; col++ )
            {
                // Top edges: side 0, on the cell's top line.
                if( isWallEdge( col, row, col, row - 1 ) && !isWallEdge( col - 1, row, col - 1, row - 1 ) )
                {
                    int length = 32;
                    for( int x = col + 1; isWallEdge( x, row, x, row - 1 ); x++ )
                        length += 32;
                    hEdges[ hEdgeCount ][ 0 ] = col * 32;
                    hEdges[ hEdgeCount ][ 1 ] = row * 32;
                    hEdges[ hEdgeCount ][ 2 ] = 0;
                    hEdges[ hEdgeCount ][ 3 ] = length;
                    hEdgeCount++;
                }
                // Bottom edges: side 1, on the line below the cell.
                if( isWallEdge( col, row, col, row + 1 ) && !isWallEdge( col - 1, row, col - 1, row + 1 ) )
                {
                    int length = 32;
                    for( int x = col + 1; isWallEdge( x, row, x, row + 1 ); x++ )
                        length += 32;
                    hEdges[ hEdgeCount ][ 0 ] = col * 32;
                    hEdges[ hEdgeCount ][ 1 ] = ( row + 1 ) * 32;
                    hEdges[ hEdgeCount ][ 2 ] = 1;
                    hEdges[ hEdgeCount ][ 3 ] = length;
                    hEdgeCount++;
                }
                // Left edges: side 0, running down from this cell.
                if( isWallEdge( col, row, col - 1, row ) && !isWallEdge( col, row - 1, col - 1, row - 1 ) )
                {
                    int length = 32;
                    for( int y = row + 1; isWallEdge( col, y, col - 1, y ); y++ )
                        length += 32;
                    vEdges[ vEdgeCount ][ 0 ] = col * 32;
                    vEdges[ vEdgeCount ][ 1 ] = row * 32;
                    vEdges[ vEdgeCount ][ 2 ] = 0;
                    vEdges[ vEdgeCount ][ 3 ] = length;
                    vEdgeCount++;
                }
                // Right edges: side 1, on the cell's right line.
                if( isWallEdge( col, row, col + 1, row ) && !isWallEdge( col, row - 1, col + 1, row - 1 ) )
                {
                    int length = 32;
                    for( int y = row + 1; isWallEdge( col, y, col + 1, y ); y++ )
                        length += 32;
                    vEdges[ vEdgeCount ][ 0 ] = ( col + 1 ) * 32;
                    vEdges[ vEdgeCount ][ 1 ] = row * 32;
                    vEdges[ vEdgeCount ][ 2 ] = 1;
                    vEdges[ vEdgeCount ][ 3 ] = length;
                    vEdgeCount++;
                }
            }
        }
        // Door codes: 6 is a three-cell horizontal door (layout 2, 96 pixels) centred on this
        // cell, 7 a one-cell horizontal door (layout 3), 9 a three-cell vertical door (layout 0)
        // and 10 a one-cell vertical door (layout 1). Each starts shut, fully drawn at 256 and
        // blocked.
        triggerCount = 0;
        for( int row = 0; row < 40; row++ )
        {
            for( int col = 0; col < 40; col++ )
            {
                switch( cellTypes[ row ][ col ] )
                {
                case 6:
                    cellTrigger[ row ][ col ] = ( byte )triggerCount;
                    cellTrigger[ row ][ col - 1 ] = ( byte )triggerCount;
                    cellTrigger[ row ][ col + 1 ] = ( byte )triggerCount;
                    triggers[ triggerCount ][ 0 ] = ( col - 1 ) * 32;
                    triggers[ triggerCount ][ 1 ] = row * 32 + 16;
                    triggers[ triggerCount ][ 2 ] = 0;
                    triggers[ triggerCount ][ 3 ] = 256;
                    triggers[ triggerCount ][ 4 ] = 2;
                    triggers[ triggerCount ][ 5 ] = col;
                    triggers[ triggerCount ][ 6 ] = row;
                    triggers[ triggerCount ][ 7 ] = 0;
                    setDoorBlocked( triggerCount, true );
                    triggerCount++;
                    break;

                case 7:
                    cellTrigger[ row ][ col ] = ( byte )triggerCount;
                    triggers[ triggerCount ][ 0 ] = col * 32;
                    triggers[ triggerCount ][ 1 ] = row * 32 + 16;
                    triggers[ triggerCount ][ 2 ] = 0;
                    triggers[ triggerCount ][ 3 ] = 256;
                    triggers[ triggerCount ][ 4 ] = 3;
                    triggers[ triggerCount ][ 5 ] = col;
                    triggers[ triggerCount ][ 6 ] = row;
                    triggers[ triggerCount ][ 7 ] = 0;
                    setDoorBlocked( triggerCount, true );
                    triggerCount++;
                    break;

                case 9:
                    cellTrigger[ row ][ col ] = ( byte )triggerCount;
                    cellTrigger[ row - 1 ][ col ] = ( byte )triggerCount;
                    cellTrigger[ row + 1 ][ col ] = ( byte )triggerCount;
                    triggers[ triggerCount ][ 0 ] = col * 32 + 16;
                    triggers[ triggerCount ][ 1 ] = ( row - 1 ) * 32;
                    triggers[ triggerCount ][ 2 ] = 0;
                    triggers[ triggerCount ][ 3 ] = 256;
                    triggers[ triggerCount ][ 4 ] = 0;
                    triggers[ triggerCount ][ 5 ] = col;
                    triggers[ triggerCount ][ 6 ] = row;
                    triggers[ triggerCount ][ 7 ] = 0;
                    setDoorBlocked( triggerCount, true );
                    triggerCount++;
                    break;

                case 10:
                    cellTrigger[ row ][ col ] = ( byte )triggerCount;
                    triggers[ triggerCount ][ 0 ] = col * 32 + 16;
                    triggers[ triggerCount ][ 1 ] = row * 32;
                    triggers[ triggerCount ][ 2 ] = 0;
                    triggers[ triggerCount ][ 3 ] = 256;
                    triggers[ triggerCount ][ 4 ] = 1;
                    triggers[ triggerCount ][ 5 ] = col;
                    triggers[ triggerCount ][ 6 ] = row;
                    triggers[ triggerCount ][ 7 ] = 0;
                    setDoorBlocked( triggerCount, true );
                    triggerCount++;
                    break;

                default:
                    break;
                }
            }
        }
        // Door item codes come from this level's triggerCodes row, in the order the doors were
        // found, row by row.
        for( int i = 0; i < triggerCount; i++ )
            triggers[ i ][ 8 ] = triggerCodes[ levelId ][ i ];
    }

    // True when the first cell is floor and the second one is not.
    private final boolean isWallEdge( int x1, int y1, int x2, int y2 )
    {
        // Coordinates outside the 40x40 grid never form an edge, so callers can probe past the map
        // border.
        if( x1 >= 0 && x1 < 40 )
        {
            if( y1 >= 0 && y1 < 40 )
            {
                if( x2 >= 0 && x2 < 40 )
                {
                    if( y2 >= 0 && y2 < 40 )
                    {
                        if( cellTypes[ y1 ][ x1 ] != 0 )
                            return false;
                        return cellTypes[ y2 ][ x2 ] != 0;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Starts a camera pan (mode 3) toward a world point in 8-bit fixed point. 22528 is 88 << 8, so
     * the point ends up at the view centre; targets closer than 88 pixels to the top or left are
     * clamped. The longer axis moves 1280, 5 pixels, per frame and the other proportionally: dx
     * -51200, dy 25600 give panDX -1280, panDY 640. update ends the pan by X alone, so a target
     * straight above or below ends it at once.
     */
    private final void startPan( int x, int y, int nextState )
    {
        if( x - 22528 <= 0 )
            x = 22528;
        if( y - 22528 <= 0 )
            y = 22528;
        panNextState = nextState;
        panStartX = camX << 8;
        panStartY = camY << 8;
        int dx = x - 22528 - ( camX << 8 );
        int dy = y - 22528 - ( camY << 8 );
        int absX;
        if( dx < 0 )
            absX = -dx;
        else
            absX = dx;
        int absY;
        if( dy < 0 )
            absY = -dy;
        else
            absY = dy;
        if( absX > absY )
        {
            panDX = 1280;
            panDY = panDX * dy / absX;
            if( dx < 0 )
                panDX = -panDX;
        }
        else
        {
            panDY = 1280;
            panDX = panDY * dx / absY;
            if( dy < 0 )
                panDY = -panDY;
        }
        panEndX = x - 22528;
        mode = 3;
    }

    /**
     * Advances the level one frame. Checks run in priority order and most return early: failure
     * countdown, cutscene, hint pause, hint display, camera pan (mode 3), object-locked camera
     * (mode 4), then normal play with movement, collisions, camera follow, the pause key and
     * rising water.
     */
    final void update()
    {
        frameTimer++;
        if( failTimer > 0 )
        {
            if( failTimer++ > 30 )
            {
                cutsceneActive = false;
                cutsceneTimer = 0;
                failTimer = 0;
                game.introScreen.step = SafeScreen.LEVEL_FAILED;
                game.introScreen.setState( 14, 0 );
                game.screenState = 2;
            }
            return;
        }
        if( cutsceneActive )
        {
            // Cutscene length in frames: 20 for types 1 and 2, 8 for type 3, 40 otherwise. When it
            // runs out the level fails.
            int duration = 40;
            switch( cutsceneType )
            {
            case 1:
                duration = 20;
                break;

            case 2:
                duration = 20;
                break;

            case 3:
                duration = 8;
                break;

            default:
                break;
            }
            if( cutsceneTimer++ >= duration )
                failLevel();
            return;
        }
        // A non-zero hintDelay freezes play; once it passes 40 it clears and the next hint is
        // shown.
        if( hintDelay > 40 )
        {
            hintDelay = 0;
            hintShown = true;
        }
        else if( hintDelay > 0 )
        {
            hintDelay++;
            return;
        }
        // While a hint is shown nothing else updates. After 40 frames, hint 1 sets the table to
        // state 2 and starts a delay before hint 2, and hint 2 stuns the guard and drops the
        // trail.
        if( hintShown )
        {
            hintTimer++;
            if( hintTimer > 40 )
            {
                hintTimer = 0;
                if( hintIndex == 1 )
                {
                    game.soundManager.playSound( 2 );
                    hintDelay = 1;
                    objects[ tableObjectId ][ 2 ] = 2;
                }
                else if( hintIndex == 2 )
                {
                    game.soundManager.playSound( 0 );
                    objects[ guardObjectId ][ 2 ] = 8;
                    trailIndex = -2;
                    objects[ guardObjectId ][ 16 ] = 0;
                }
                hintIndex++;
                hintShown = false;
            }
            return;
        }
        if( mode == 3 )
        {
            // Keep stepping until camX reaches the pan end in the pan's X direction; then restore
            // panNextState and, if queued, play sound 5 and show the next hint.
            if( panDX > 0 && camX < panEndX >> 8 || panDX < 0 && camX > panEndX >> 8 )
            {
                panStartX += panDX;
                panStartY += panDY;
                camX = panStartX >> 8;
                camY = panStartY >> 8;
                if( camX < 0 )
                    camX = 0;
                if( camY < 0 )
                    camY = 0;
            }
            else
            {
                mode = panNextState;
                if( pendingSiren )
                {
                    game.soundManager.playSound( 5 );
                    hintShown = true;
                    pendingSiren = false;
                }
            }
            updateObjects();
            updateTileBuffer();
            return;
        }
        // Mode 4 keeps panObjectId centred, clamped only at the map's top and left, and runs
        // collisions only when the bait is out or level 2 follows its target.
        if( mode == 4 )
        {
            camX = ( objects[ panObjectId ][ 5 ] >> 8 ) - 88;
            camY = ( objects[ panObjectId ][ 6 ] >> 8 ) - 88;
            if( camX < 0 )
                camX = 0;
            if( camY < 0 )
                camY = 0;
            updateObjects();
            if( baitPlaced || levelId == 2 && panObjectId == targetObjectId )
                checkIntersections();
            updateTileBuffer();
            return;
        }
        updateObjects();
        checkIntersections();
        followPlayer();
        // Key bit 0x400 opens screen 7; pauseStart lets the paused time be subtracted later.
        if( ( game.keysPressed & 0x400 ) != 0 )
        {
            pauseStart = System.currentTimeMillis();
            game.introScreen.setState( 7, 0 );
            game.screenState = 2;
        }
        // Water rises 2 per frame up to 64, then 1 every 16 frames on the easiest setting or every
        // 8 otherwise; at 192 the drowning cutscene starts. Example: on the easiest setting 64 to
        // 192 takes 128 × 16 = 2048 frames.
        if( waterLevel > 0 )
        {
            if( waterLevel < 64 )
            {
                raiseWater( 2 );
                changedGauge = true;
            }
            else if( waterLevel < 192 )
            {
                int mask;
                if( game.saveData[ 1 ] == 0 )
                    mask = 15;
                else
                    mask = 7;
                if( ( frameTimer & mask ) == 0 )
                {
                    raiseWater( 1 );
                    changedGauge = true;
                }
            }
            else
            {
                cutsceneActive = true;
                cutsceneType = 2;
                game.soundManager.playSound( 7 );
            }
        }
    }

    /**
     * Raises the water and updates what depends on it. Every 11 levels one more wall strip, index
     * waterLevel / 11, is painted as flooded, reaching index 17 at level 192. Every 24 levels the
     * animation frame changes, capped at 7, and the buffer is refilled because water is drawn into
     * the tiles.
     */
    private void raiseWater( int amount )
    {
        waterLevel += amount;
        int segment = waterLevel / 11;
        if( floodedSegment != segment )
        {
            floodedSegment = segment;
            if( alphaWater )
            {
                Graphics graphics = wallSegsH[ segment ].getGraphics();
                DirectUtils.getDirectGraphics( graphics ).setARGBColor( 1862271231 );
                graphics.fillRect( 0, 0, 144, 2 );
                Graphics graphics1 = wallSegsV[ segment ].getGraphics();
                DirectUtils.getDirectGraphics( graphics1 ).setARGBColor( 1862271231 );
                graphics1.fillRect( 0, 0, 2, 144 );
            }
            else
            {
                wallSegsH[ segment ].getGraphics().drawImage( spriteImages[ IMG_FLOODED_WALL_H ], 0, 0, Graphics.TOP | Graphics.LEFT );
                wallSegsV[ segment ].getGraphics().drawImage( spriteImages[ IMG_FLOODED_WALL_V ], 1, 0, Graphics.TOP | Graphics.LEFT );
            }
        }
        int frame = waterLevel / 24;
        if( waterFrame != frame )
        {
            if( frame > 7 )
                frame = 7;
            waterFrame = frame;
            prerenderColumns();
        }
    }

    // Returns 0 for no door, 1 for a door that opens and 2 for a door locked for the current item.
    private final int checkDoor( int kind, int x, int y, int dir, boolean close )
    {
        // kind 1 means the caller already passed the cell in front; other kinds probe 32 pixels
        // ahead of x, y along dir. 327680 is 40 cells of 8192, the map size in fixed point.
        if( kind != 1 )
        {
            x += dirDX[ dir ] << 5;
            y -= dirDX[ dir + 2 ] << 5;
        }
        if( x >= 0 && x < 327680 )
        {
            if( y >= 0 && y < 327680 )
            {
                byte trigger = cellTrigger[ y >> 13 ][ x >> 13 ];
                if( trigger != -1 )
                {
                    // kind 2 ignores locks. A locked door returns before it is opened, so it stays
                    // shut.
                    if( selectedItem != triggers[ trigger ][ 8 ] && triggers[ trigger ][ 8 ] != -1 && kind != 2 )
                        return 2;
                    // A shut door starts opening; the close flag turns a fully open door into a
                    // closing one.
                    if( triggers[ trigger ][ 2 ] == 0 )
                    {
                        triggers[ trigger ][ 2 ] = 1;
                        game.soundManager.playSound( 3 );
                    }
                    if( close && triggers[ trigger ][ 2 ] == 2 )
                    {
                        triggers[ trigger ][ 2 ] = 3;
                        game.soundManager.playSound( 3 );
                    }
                    return 1;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Stops the player. A reversing train (state 2) stores its facing flipped, so it is turned
     * back by 4 directions first, leaving the stored direction as the train's front.
     */
    private final void stopPlayer()
    {
        if( objects[ playerObjectId ][ 2 ] == 2 )
            objects[ playerObjectId ][ 7 ] = objects[ playerObjectId ][ 7 ] + 4 & 7;
        objects[ playerObjectId ][ 2 ] = 0;
        game.soundManager.playSound( 0 );
    }

    /**
     * Applies the selected item to the cell in front of the player, 32 pixels ahead, since dirDX
     * << 5 is 32 pixels in fixed point. Containers and the level 0 table take priority over the
     * item switch at the end.
     */
    private final void useItem()
    {
        // On the rail stage the action key only stops the train.
        if( isVictoryStage )
        {
            stopPlayer();
            return;
        }
        int x = objects[ playerObjectId ][ 5 ];
        int y = objects[ playerObjectId ][ 6 ];
        int dir = objects[ playerObjectId ][ 7 ];
        int frontX = x + ( dirDX[ dir ] << 5 );
        int frontY = y - ( dirDX[ dir + 2 ] << 5 );
        byte container = cellObjects[ frontY >> 13 ][ frontX >> 13 ];
        // Container state 0 is shut and opens only when its slot 12 item is selected; state 1 is
        // open. With item 0 selected an open box gives up its item in slot 1, or closes when
        // empty. Example: a box holding item 5 adds bit 0x20 and shows message 5 on the first
        // pickup.
        if( container != -1 )
        {
            int item = objects[ container ][ 1 ];
            switch( objects[ container ][ 2 ] )
            {
            case 0:
                if( objects[ container ][ 12 ] == selectedItem )
                {
                    objects[ container ][ 2 ] = 1;
                    game.soundManager.playSound( 3 );
                    if( item == -1 )
                    {
                        messageTimer = 40;
                        messageId = 13;
                    }
                }
                break;

            case 1:
                if( selectedItem == 0 )
                {
                    if( item != -1 )
                    {
                        if( ( ownedItems & 1 << item ) == 0 )
                        {
                            ownedItems |= 1 << item;
                            messageTimer = 40;
                            messageId = item;
                        }
                        changedItems = true;
                        // Picking up item 2 refills the foam shots; item 7 points the radar at the
                        // exit.
                        if( item == 2 )
                            foamCharges = FOAM_PER_DIFFICULTY[ game.saveData[ 1 ] ];
                        if( item == 7 )
                            radarTargetId = exitObjectId;
                        objects[ container ][ 1 ] = -1;
                        game.soundManager.playSound( 2 );
                        break;
                    }
                    objects[ container ][ 2 ] = 0;
                    game.soundManager.playSound( 3 );
                }
                break;

            default:
                break;
            }
        }
        // Level 0 table: item 0 moves state 0 or 1 to state 2, and in state 1 also hands item 1
        // (bit 2) back and clears the bait; item 1 in state 2 puts the bait down as state 1.
        if( levelId == 0 && frontX >> 13 == objects[ tableObjectId ][ 5 ] >> 13 && frontY >> 13 == objects[ tableObjectId ][ 6 ] >> 13 )
        {
            switch( objects[ tableObjectId ][ 2 ] )
            {
            case 0:
                if( selectedItem == 0 )
                {
                    game.soundManager.playSound( 2 );
                    objects[ tableObjectId ][ 2 ] = 2;
                }
                break;

            case 1:
                if( selectedItem == 0 )
                {
                    game.soundManager.playSound( 2 );
                    objects[ tableObjectId ][ 2 ] = 2;
                    ownedItems |= 2;
                    baitPlaced = false;
                }
                break;

            case 2:
                if( selectedItem == 1 )
                {
                    game.soundManager.playSound( 2 );
                    objects[ tableObjectId ][ 2 ] = 1;
                    ownedItems &= ~2;
                    selectNextItem();
                    baitPlaced = true;
                }
                break;

            default:
                break;
            }
            return;
        }
        // The selected item decides the action.
        switch( selectedItem )
        {
        // Items 0 and 10 to 12 open doors; a door whose code differs from the selected item shows
        // message 14.
        case 0:
        case 10:
        case 11:
        case 12:
            if( checkDoor( 1, frontX, frontY, dir, false ) == 2 )
            {
                messageTimer = 40;
                messageId = 14;
                game.soundManager.playSound( 8 );
            }
            break;

        // Foam cannot be used in the flooded area. The last shot drops item 2 and selects the next
        // owned item.
        case 2:
            if( isInFloodedArea( playerObjectId ) )
            {
                game.soundManager.playSound( 8 );
                break;
            }
            sprayFoam();
            if( foamCharges == 0 )
            {
                ownedItems &= ~4;
                itemCooldown = 6;
                changedItems = true;
                game.soundManager.playSound( 2 );
                selectNextItem();
            }
            break;

        // Item 3 swaps the near emitter's junction direction (slot 10) with its alternate (slot
        // 17), which changes where its later bombs turn.
        case 3:
            if( nearJunctionId != -1 )
            {
                int swap = objects[ nearJunctionId ][ 10 ];
                objects[ nearJunctionId ][ 10 ] = objects[ nearJunctionId ][ 17 ];
                objects[ nearJunctionId ][ 17 ] = swap;
                game.soundManager.playSound( 1 );
                break;
            }
            game.soundManager.playSound( 8 );
            break;

        case 4:
            wearingDivingGear = !wearingDivingGear;
            game.soundManager.playSound( 2 );
            break;

        // The net can only be placed on level 2, on code 15 cells below row 23. It is centred
        // across the cell (cell start plus 4096, 16 pixels) and spawned with fixed-point
        // coordinates.
        case 5:
            if( levelId == 2 && cellTypes[ frontY >> 13 ][ frontX >> 13 ] == 15 && frontY >> 13 > 23 )
            {
                spawnObject( 3, ( frontX & ~0x1fff ) + 4096, frontY, false );
                ownedItems &= ~0x20;
                game.soundManager.playSound( 2 );
                selectNextItem();
                netPlaced = true;
                break;
            }
            game.soundManager.playSound( 8 );
            break;

        case 7:
        case 8:
        case 9:
            game.soundManager.playSound( 8 );
            break;

        default:
            break;
        }
    }

    /**
     * Eases the camera a quarter of the way (an eighth on the rail stage) toward a point 48 pixels
     * ahead of the player, clamps it to 0 to 1104 and draws newly exposed tiles. Example: camX 100
     * with target 140 moves by 40 >> 2 = 10 to 110.
     */
    private final void followPlayer()
    {
        int dx = dirDX[ objects[ playerObjectId ][ 7 ] ];
        int dy = dirDX[ objects[ playerObjectId ][ 7 ] + 2 ];
        int targetX = ( objects[ playerObjectId ][ 5 ] >> 8 ) + ( dx >> 3 ) + ( dx >> 4 ) - 88;
        int targetY = ( objects[ playerObjectId ][ 6 ] >> 8 ) - ( dy >> 3 ) - ( dy >> 4 ) - 88;
        int shift = 2;
        if( isVictoryStage )
            shift = 3;
        camX -= camX - targetX >> shift;
        camY -= camY - targetY >> shift;
        if( camX < 0 )
            camX = 0;
        if( camY < 0 )
            camY = 0;
        if( camX > 1104 )
            camX = 1104;
        if( camY > 1104 )
            camY = 1104;
        updateTileBuffer();
    }

    /**
     * Draws one frame: either the failure fade alone, or background, walls, objects, cutscene
     * effects, roofs, the HUD parts whose dirty flags are set, radar, hint balloon and sliding
     * texts. Rows 0 to 31 hold the panel and the map view starts at y 32.
     */
    final void paint( Graphics graphics )
    {
        screen = graphics;
        game.introScreen.graphics = graphics;
        directScreen = DirectUtils.getDirectGraphics( graphics );
        // Two black bars close from the top and bottom over 30 frames, each 104 px tall, half the
        // 208 px screen. The text is drawn twice, one pixel apart, as a shadow.
        if( failTimer > 0 )
        {
            graphics.setColor( 0, 0, 0 );
            graphics.setClip( 0, 0, 176, 208 );
            graphics.fillRect( 0, 0, 176, 104 * failTimer / 30 );
            graphics.fillRect( 0, 208 - 104 * failTimer / 30, 176, 104 );
            graphics.setFont( game.boldFont );
            graphics.setColor( 0 );
            graphics.drawString( strings[ STR_FAILED ], 89, 105, Graphics.BASELINE | Graphics.HCENTER );
            graphics.setColor( 16775332 );
            graphics.drawString( strings[ STR_FAILED ], 88, 104, Graphics.BASELINE | Graphics.HCENTER );
            return;
        }
        drawBackground();
        if( !isVictoryStage )
            drawWalls();
        drawObjects();
        // Cutscene effects are centred on the player's screen position; the +32 skips the panel.
        if( cutsceneActive )
        {
            int x = ( objects[ playerObjectId ][ 5 ] >> 8 ) - camX;
            int y = ( objects[ playerObjectId ][ 6 ] >> 8 ) - camY + 32;
            switch( cutsceneType )
            {
            // Fight: one sprite at the player and eight around it, 16 pixels out, each one frame
            // further on in the four-frame cycle.
            case 1:
                {
                    int frame = cutsceneTimer & 3;
                    setHudClip();
                    drawSprite( IMG_FIGHT, 24, x, y, frame );
                    int n = 0;
                    int spin = cutsceneTimer;
                    while( n < 8 )
                    {
                        spin &= 3;
                        int px = x + ( dirDX[ n ] >> 4 );
                        int py = y - ( dirDX[ n + 2 ] >> 4 );
                        drawSprite( IMG_FIGHT, 24, px, py, spin );
                        n++;
                        spin++;
                    }
                    break;
                }

            // Drowning: 12 small circles at random offsets within a 32-pixel square around the
            // player.
            case 2:
                x -= 16;
                y -= 16;
                for( int n = 0; n < 12; n++ )
                {
                    int bubbleX = x + ( randomBytes[ randomIndex++ & 0xff ] & 0x1f );
                    int bubbleY = y + ( randomBytes[ randomIndex++ & 0xff ] & 0x1f );
                    screen.setColor( 65535 );
                    screen.drawArc( bubbleX, bubbleY, 4, 4, 0, 360 );
                }
                break;

            case 3:
                drawSprite( IMG_DUST, 24, cutsceneX, cutsceneY, cutsceneTimer );
                break;

            default:
                break;
            }
        }
        if( !isVictoryStage )
            drawRoofs();
        // The panel redraw includes the item box, so the item box alone is drawn only when the
        // panel is clean.
        if( changedPanel )
            drawPanel();
        else if( changedItems )
            drawItemBox();
        // Level 2 redraws the gauge every frame because its value also depends on where the player
        // stands.
        if( changedGauge || levelId == 2 )
            drawWaterGauge();
        drawRadar();
        if( hintShown )
        {
            screen.drawImage( spriteImages[ IMG_MESSAGE_BALLOON ], 10, 124, Graphics.TOP | Graphics.LEFT );
            screen.setColor( 0 );
            screen.setFont( game.introScreen.smallFont );
            screen.drawString( strings[ STR_HINTS + hintIndex ], 88, 164, Graphics.TOP | Graphics.HCENTER );
        }
        if( softkeyTimer > 0 )
        {
            screen.setClip( 0, 0, 176, 208 );
            screen.setFont( game.introScreen.smallFont );
            // Text sits at y 192 while the count is above 10, then drops 4 pixels a frame: count
            // 10 gives 196 and count 1 gives 232, below the 208-pixel screen.
            int y = 236 - ( softkeyTimer << 2 );
            if( softkeyTimer > 10 )
                y = 192;
            screen.setColor( 16775332 );
            screen.drawString( strings[ STR_SOFTKEY_RIGHT ], 166, y, Graphics.TOP | Graphics.RIGHT );
            if( !isVictoryStage )
                screen.drawString( strings[ STR_SOFTKEY_LEFT ], 10, y, Graphics.TOP | Graphics.LEFT );
            softkeyTimer--;
        }
        if( messageTimer > 0 )
        {
            screen.setClip( 0, 0, 176, 208 );
            screen.setFont( game.introScreen.boldFont );
            int y = 236 - ( messageTimer << 2 );
            if( messageTimer > 10 )
                y = 192;
            // A negative messageId shows nothing while the timer runs out.
            if( messageId >= 0 )
            {
                screen.setColor( 16775332 );
                screen.drawString( strings[ STR_MESSAGES + messageId ], 88, y, Graphics.TOP | Graphics.HCENTER );
            }
            messageTimer--;
        }
    }

    /**
     * Fills a 20-pixel bar from the bottom in proportion to waterLevel out of 192, so 96 gives 10
     * pixels. In the flooded area the bar is full, and on a code 15 cell of level 2 it is half.
     */
    private void drawWaterGauge()
    {
        screen.setClip( 0, 0, 176, 208 );
        screen.setColor( 27466 );
        screen.fillRect( 139, 6, 5, 20 );
        int level = waterLevel * 20 / 192;
        if( isInFloodedArea( playerObjectId ) )
            level = 20;
        else if( levelId == 2 && cellTypes[ objects[ playerObjectId ][ 6 ] >> 13 ][ objects[ playerObjectId ][ 5 ] >> 13 ] == 15 )
            level = 10;
        if( level > 0 )
        {
            screen.setColor( 52479 );
            screen.fillRect( 139, 26 - level, 5, level );
        }
        changedGauge = false;
    }

    private final void setHudClip()
    {
        screen.setClip( 0, 32, 176, 208 );
    }

    private final void drawBackground()
    {
        // The buffer offset for the camera is taken modulo 256. Drawing the buffer four times at
        // one point, once with each corner anchor, tiles the wrap-around, so the 176 px view is
        // always covered.
        int x = -camX & 0xff;
        int y = ( -camY & 0xff ) + 32;
        setHudClip();
        screen.drawImage( buffer, x, y, Graphics.TOP | Graphics.LEFT );
        screen.drawImage( buffer, x, y, Graphics.TOP | Graphics.RIGHT );
        screen.drawImage( buffer, x, y, Graphics.BOTTOM | Graphics.LEFT );
        screen.drawImage( buffer, x, y, Graphics.BOTTOM | Graphics.RIGHT );
        // With alpha water the whole view is tinted, using waterLevel as the alpha.
        if( waterLevel > 0 && alphaWater )
        {
            setHudClip();
            int color = waterLevel << 24 | 0xff;
            directScreen.setARGBColor( color );
            screen.fillRect( 0, 0, 176, 208 );
        }
    }

    // Draws the tile rows and columns that scrolled into the 256x256 wrap-around buffer.
    private final void updateTileBuffer()
    {
        long start = System.currentTimeMillis();
        int columns = 0;
        // Moving right: the column entering on the right, seven tiles past drawGridX, is drawn
        // into buffer x (drawGridX + 224) & 0xff, where the column leaving on the left was. Each
        // pass draws 8 tiles down and advances drawGridX one tile, until it matches the camera at
        // 32-pixel resolution.
        while( ( camX & 0xffe0 ) > ( drawGridX & 0xffe0 ) )
        {
            int col = ( drawGridX >> 5 ) + 7;
            int row = drawGridY >> 5;
            int bufferX = drawGridX + 224 & 0xff;
            int bufferY = drawGridY & 0xff;
            if( col >= 40 )
                break;
            columns++;
            for( int n = 0; n < 8; n++ )
            {
                drawTile( bufferX, bufferY, row, col );
                bufferY = bufferY + 32 & 0xff;
                if( ++row >= 40 )
                    break;
            }
            drawGridX += 32;
        }
        // Moving left: the new column is drawGridX / 32 - 1, and (drawGridX + 224) & 0xff equals
        // (drawGridX - 32) & 0xff, the buffer column just left of the current origin.
        while( ( camX & 0xffe0 ) < ( drawGridX & 0xffe0 ) )
        {
            int col = ( drawGridX >> 5 ) - 1;
            int row = drawGridY >> 5;
            int bufferX = drawGridX + 224 & 0xff;
            int bufferY = drawGridY & 0xff;
            if( col < 0 )
                break;
            columns++;
            for( int n = 0; n < 8; n++ )
            {
                drawTile( bufferX, bufferY, row, col );
                bufferY = bufferY + 32 & 0xff;
                if( ++row >= 40 )
                    break;
            }
            drawGridX -= 32;
        }
        // Rows work the same way, drawing 8 tiles across per pass.
        while( ( camY & 0xffe0 ) > ( drawGridY & 0xffe0 ) )
        {
            int row = ( drawGridY >> 5 ) + 7;
            int col = drawGridX >> 5;
            int bufferY = drawGridY + 224 & 0xff;
            int bufferX = drawGridX & 0xff;
            if( row >= 40 )
                break;
            columns++;
            for( int n = 0; n < 8; n++ )
            {
                drawTile( bufferX, bufferY, row, col );
                bufferX = bufferX + 32 & 0xff;
                if( ++col >= 40 )
                    break;
            }
            drawGridY += 32;
        }
        while( ( camY & 0xffe0 ) < ( drawGridY & 0xffe0 ) )
        {
            int row = ( drawGridY >> 5 ) - 1;
            int col = drawGridX >> 5;
            int bufferY = drawGridY + 224 & 0xff;
            int bufferX = drawGridX & 0xff;
            if( row < 0 )
                break;
            columns++;
            for( int n = 0; n < 8; n++ )
            {
                drawTile( bufferX, bufferY, row, col );
                bufferX = bufferX + 32 & 0xff;
                if( ++col >= 40 )
                    break;
            }
            drawGridY -= 32;
        }
        // Track the slowest run for game.maxTileTime.
        long elapsed = System.currentTimeMillis() - start;
        if( elapsed > maxTileTime )
        {
            maxTileTime = elapsed;
            game.maxTileTime = ( int )elapsed;
        }
    }

    /**
     * Draws one map cell into the buffer. The tile sheet holds 8 tiles of 32 pixels per row, so
     * code 13 comes from column 5, row 1, offset 160, 32. Code 0 is filled flat, with its own
     * colour in the level 2 pool area. Water is laid over tiles in the flooded part of level 2
     * and, without alpha water, everywhere once water rises.
     */
    private void drawTile( int x, int y, int row, int col )
    {
        byte cell = cellTypes[ row ][ col ];
        bufferGraphics.setClip( x, y, 32, 32 );
        if( cell == 0 )
        {
            if( levelId == 2 && row > 23 && col > 18 && col != 29 && col != 31 )
                bufferGraphics.setColor( 255 );
            else
                bufferGraphics.setColor( 10257433 );
            bufferGraphics.fillRect( x, y, 32, 32 );
        }
        else
        {
            bufferGraphics.drawImage( currentTiles, x - ( ( cell & 7 ) << 5 ), y - ( cell >> 3 << 5 ), Graphics.TOP | Graphics.LEFT );
            if( levelId == 2 && row > 22 && col > 18 || waterLevel > 0 && !alphaWater )
            {
                if( alphaWater )
                {
                    directBuffer.setARGBColor( 2130706687 );
                    bufferGraphics.fillRect( x, y, 32, 32 );
                }
                else
                {
                    // The water frame follows waterFrame; level 2 always uses the last frame, 224
                    // pixels in.
                    int frameX = waterFrame << 5;
                    if( levelId == 2 )
                        frameX = 224;
                    bufferGraphics.setClip( x, y, 32, 32 );
                    bufferGraphics.drawImage( spriteImages[ IMG_WATER ], x - frameX, y, Graphics.TOP | Graphics.LEFT );
                }
            }
        }
    }

    private final void drawPanel()
    {
        screen.setClip( 0, 0, 176, 208 );
        screen.drawImage( spriteImages[ IMG_PANEL_TOP ], 0, 0, Graphics.TOP | Graphics.LEFT );
        drawItemBox();
        changedPanel = false;
    }

    /**
     * Draws the selected item's 20-pixel icon centred at 96, 16, plus the foam count when item 2
     * is selected.
     */
    private final void drawItemBox()
    {
        screen.setClip( 0, 0, 176, 208 );
        screen.setColor( 27466 );
        screen.fillRect( 86, 6, 20, 20 );
        drawIcon( IMG_ITEMS, 20, 96, 16, selectedItem );
        if( selectedItem == 2 )
        {
            screen.setClip( 0, 0, 176, 208 );
            screen.setColor( 16775332 );
            screen.setFont( game.introScreen.smallFont );
            screen.drawString( Integer.toString( foamCharges ), 100, 15, Graphics.TOP | Graphics.LEFT );
        }
        changedItems = false;
    }

    /**
     * Shows the radar target relative to the player at one radar pixel per 64 world pixels (>> 14
     * removes the 8 fraction bits and 6 more), clamped to 8 so the dot stays in the 20-pixel box.
     * Example: a target 320 pixels to the right gives dx -5 and a dot at x 47.
     */
    private final void drawRadar()
    {
        int dx = objects[ playerObjectId ][ 5 ] - objects[ radarTargetId ][ 5 ] >> 14;
        int dy = objects[ playerObjectId ][ 6 ] - objects[ radarTargetId ][ 6 ] >> 14;
        screen.setClip( 33, 6, 20, 20 );
        screen.setColor( 27466 );
        screen.fillRect( 33, 6, 20, 20 );
        screen.setColor( 65280 );
        screen.drawRect( 42, 15, 2, 2 );
        if( dx < -8 )
            dx = -8;
        else if( dx > 8 )
            dx = 8;
        if( dy < -8 )
            dy = -8;
        else if( dy > 8 )
            dy = 8;
        screen.setColor( 16711680 );
        screen.drawRect( 42 - dx, 15 - dy, 2, 2 );
        setHudClip();
    }

    /**
     * Draws every room rectangle near the view as a raised roof: its corners are projected with
     * scaleX and scaleY, outlined twice and filled.
     */
    private final void drawRoofs()
    {
        setHudClip();
        for( int n = 0; n < roomCount; n++ )
        {
            int left = roomRects[ n ][ 0 ] - camX;
            int top = roomRects[ n ][ 1 ] - camY;
            int right = roomRects[ n ][ 2 ] - camX;
            int bottom = roomRects[ n ][ 3 ] - camY;
            // Rough visibility test on the unscaled rectangle against the 176-pixel view.
            if( right >= 0 && left <= 176 && bottom >= 0 && top <= 176 )
            {
                int x = scaleX( left );
                int y = scaleY( top ) + 32;
                int x2 = scaleX( right );
                int y2 = scaleY( bottom ) + 32;
                int width = x2 - x;
                int height = y2 - y;
                screen.setColor( 7627793 );
                screen.drawRect( x, y, width, height );
                x++;
                y++;
                width -= 2;
                height -= 2;
                screen.drawRect( x, y, width, height );
                x++;
                y++;
                width -= 2;
                height -= 2;
                screen.setColor( 5459225 );
                screen.fillRect( x, y, width + 1, height + 1 );
            }
        }
    }

    // Projects a coordinate onto the raised roof plane.
    private final int scaleX( int x )
    {
        // Scales by 340/256, about 1.33, around the view centre 88. Example: 176 maps to 204 and
        // 88 stays 88.
        return ( ( x - 88 ) * 340 >> 8 ) + 88;
    }

    private final int scaleY( int y )
    {
        return ( ( y - 88 ) * 340 >> 8 ) + 88;
    }

    /**
     * Tells whether a wall edge lies in the flooded part of level 2, at x 576 or more and y 704 or
     * more, except horizontal edges on y 736. Also sets floodImage, which drawFloodOverlay reads
     * later.
     */
    private final boolean isFloodedEdge( int index, boolean horizontal )
    {
        int[] edge;
        if( horizontal )
        {
            edge = hEdges[ index ];
            floodImage = IMG_FLOODED_WALL_H;
            if( edge[ 1 ] == 736 )
                return false;
        }
        else
        {
            edge = vEdges[ index ];
            floodImage = IMG_FLOODED_WALL_V;
        }
        return edge[ 0 ] >= 576 && edge[ 1 ] >= 704;
    }

    /**
     * Lays water over one wall strip: a 2-pixel band of the given length, cut off at the panel
     * line y 32. With clip set, the clip is narrowed to the band and reset to the map view
     * afterwards; end pieces pass false to keep their own moving clip.
     */
    private final void drawFloodOverlay( int x, int y, int length, boolean clip )
    {
        int width;
        int height;
        if( floodImage == IMG_FLOODED_WALL_H )
        {
            width = length;
            height = 2;
        }
        else
        {
            width = 2;
            height = length;
        }
        int top;
        if( y < 32 )
        {
            top = 32;
            height -= 32 - y;
        }
        else
        {
            top = y;
        }
        if( clip )
            screen.setClip( x, top, width, height );
        if( alphaWater )
        {
            directScreen.setARGBColor( 2130706687 );
            screen.fillRect( x, top, width, height );
        }
        else
        {
            screen.drawImage( spriteImages[ floodImage ], x, y, Graphics.TOP | Graphics.LEFT );
            screen.drawImage( spriteImages[ floodImage ], x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
        }
        if( clip )
            setHudClip();
    }

    /**
     * Draws walls, then doors, and also runs the door state machine, so door timing advances only
     * when walls are drawn, that is on paint calls outside the rail stage.
     */
    private final void drawWalls()
    {
        for( int i = 0; i < hEdgeCount; i++ )
        {
            drawFlood = levelId == 2 && isFloodedEdge( i, true );
            drawHorizontalWall( hEdges[ i ][ 0 ] - camX, hEdges[ i ][ 1 ] - camY + 32, hEdges[ i ][ 2 ], hEdges[ i ][ 3 ], 22 );
        }
        for( int i = 0; i < vEdgeCount; i++ )
        {
            drawFlood = levelId == 2 && isFloodedEdge( i, false );
            // On level 2, vertical edges at x 960 and 992 get water only on their first 10 strips.
            floodRows = 22;
            if( levelId == 2 && ( vEdges[ i ][ 0 ] == 960 || vEdges[ i ][ 0 ] == 992 ) )
                floodRows = 10;
            drawVerticalWall( vEdges[ i ][ 0 ] - camX, vEdges[ i ][ 1 ] - camY + 32, vEdges[ i ][ 2 ], vEdges[ i ][ 3 ], 22 );
        }
        // Doors take the flood overlay when the player is in the flooded area.
        drawFlood = levelId == 2 && isInFloodedArea( playerObjectId );
        for( int i = 0; i < triggerCount; i++ )
        {
            // Opening lowers slot 3 by 32 a frame, 8 frames from 256 to 0, then unblocks. The door
            // stays open 40 frames, starts closing, and rises back to 256 over 8 frames before
            // blocking again.
            switch( triggers[ i ][ 2 ] )
            {
            case 1:
                triggers[ i ][ 3 ] -= 32;
                if( triggers[ i ][ 3 ] <= 0 )
                {
                    triggers[ i ][ 2 ] = 2;
                    triggers[ i ][ 7 ] = 0;
                    setDoorBlocked( i, false );
                }
                break;

            case 2:
                triggers[ i ][ 7 ]++;
                if( triggers[ i ][ 7 ] == 40 )
                {
                    triggers[ i ][ 2 ] = 3;
                    game.soundManager.playSound( 3 );
                }
                break;

            case 3:
                triggers[ i ][ 3 ] += 32;
                if( triggers[ i ][ 3 ] >= 256 )
                {
                    triggers[ i ][ 2 ] = 0;
                    setDoorBlocked( i, true );
                }
                break;

            default:
                break;
            }
            switch( triggers[ i ][ 4 ] )
            {
            case 0:
                floodImage = IMG_FLOODED_WALL_V;
                drawVerticalDoor( i, triggers[ i ][ 0 ] - camX, triggers[ i ][ 1 ] - camY + 32, triggers[ i ][ 3 ], 96 );
                break;

            case 1:
                floodImage = IMG_FLOODED_WALL_V;
                drawVerticalDoor( i, triggers[ i ][ 0 ] - camX, triggers[ i ][ 1 ] - camY + 32, triggers[ i ][ 3 ], 32 );
                break;

            case 2:
                floodImage = IMG_FLOODED_WALL_H;
                drawHorizontalDoor( i, triggers[ i ][ 0 ] - camX, triggers[ i ][ 1 ] - camY + 32, triggers[ i ][ 3 ], 96 );
                break;

            case 3:
                floodImage = IMG_FLOODED_WALL_H;
                drawHorizontalDoor( i, triggers[ i ][ 0 ] - camX, triggers[ i ][ 1 ] - camY + 32, triggers[ i ][ 3 ], 32 );
                break;

            default:
                break;
            }
        }
    }

    // Marks the door cells as blocked or free and pushes the player out of a closing door.
    private final void setDoorBlocked( int trigger, boolean closed )
    {
        int col = triggers[ trigger ][ 5 ];
        int row = triggers[ trigger ][ 6 ];
        int playerCol = objects[ playerObjectId ][ 5 ] >> 13;
        int playerRow = objects[ playerObjectId ][ 6 ] >> 13;
        boolean inside = false;
        blocked[ row ][ col ] = closed;
        if( playerCol == col && playerRow == row )
            inside = true;
        if( triggers[ trigger ][ 4 ] == 0 )
        {
            blocked[ row - 1 ][ col ] = closed;
            blocked[ row + 1 ][ col ] = closed;
            if( playerCol == col && ( playerRow == row - 1 || playerRow == row + 1 ) )
                inside = true;
        }
        else if( triggers[ trigger ][ 4 ] == 2 )
        {
            blocked[ row ][ col - 1 ] = closed;
            blocked[ row ][ col + 1 ] = closed;
            if( playerRow == row && ( playerCol == col - 1 || playerCol == col + 1 ) )
                inside = true;
        }
        // A closing door pushes the player 16 pixels (4096) to the nearer side of the door line:
        // along x for vertical layouts and along y for horizontal ones, depending on whether the
        // player is in the first half of the cell. Layouts 1 and 3 cover only the centre cell.
        if( closed && inside )
        {
            if( triggers[ trigger ][ 4 ] != 3 && triggers[ trigger ][ 4 ] != 2 )
            {
                if( ( objects[ playerObjectId ][ 5 ] >> 8 & 0x1f ) < 16 )
                    objects[ playerObjectId ][ 5 ] -= 4096;
                else
                    objects[ playerObjectId ][ 5 ] += 4096;
            }
            else if( ( objects[ playerObjectId ][ 6 ] >> 8 & 0x1f ) < 16 )
            {
                objects[ playerObjectId ][ 6 ] -= 4096;
            }
            else
            {
                objects[ playerObjectId ][ 6 ] += 4096;
            }
        }
    }

    /**
     * Draws a horizontal wall edge at screen position x, y as 96-pixel pieces plus a shorter end
     * piece. Faces turned away from the eye line y 120, the view centre 32 + 88, are skipped: side
     * 0 shows only below it and side 1 only above.
     */
    private final void drawHorizontalWall( int x, int y, int side, int length, int depth )
    {
        if( y < 120 )
        {
            if( side == 0 )
                return;
        }
        else if( side == 1 )
        {
            return;
        }
        setHudClip();
        for( ; length >= 96; length -= 96 )
        {
            if( x > -96 && x < 176 )
                drawHorizontalWallPiece( x, y, depth );
            x += 96;
        }
        if( length > 0 && x > -length && x < 176 )
            drawHorizontalWallEnd( x, y, length, depth );
    }

    /**
     * Fakes a raised wall by stacking strips from wallSegsH, each 2 pixels further from the eye
     * line. rate = 33600 / distance sets how many strip indices pass per step in 1/256 units, and
     * the loop ends once the index reaches depth. Each strip is shifted right by row × left / 68
     * pixels. Example: distance 60 gives rate 560, so rows 0, 2, 4, 6, 8 and so on are drawn.
     */
    private final void drawHorizontalWallPiece( int x, int y, int depth )
    {
        int step = 0;
        int row = 0;
        int dy = -2;
        int left = x - wallInset[ 0 ];
        int distance = 120 - y;
        // A wall exactly on the eye line has no visible face.
        if( distance == 0 )
            return;
        int rate = 33600 / distance;
        int slope = ( left << 8 ) / 68;
        // Walls above the eye line grow upward and walls below it grow downward.
        if( rate < 0 )
        {
            rate = -rate;
            dy = -dy;
        }
        for( ; row < depth; row = step >> 8 )
        {
            int offset = row * slope >> 8;
            screen.drawImage( wallSegsH[ row ], left + offset + wallInset[ row ], y, Graphics.TOP | Graphics.LEFT );
            if( drawFlood )
                drawFloodOverlay( left + offset + wallInset[ row ], y, wallLengths[ row ], true );
            y += dy;
            // Stop once a strip leaves the screen.
            if( y < 0 || y >= 208 )
                return;
            step += rate;
        }
    }

    /**
     * Same as the full piece for a remainder shorter than 96 pixels, with a right clip that starts
     * at the piece's end and moves by clipSlope per strip so the cut follows the perspective.
     */
    private final void drawHorizontalWallEnd( int x, int y, int length, int depth )
    {
        int step = 0;
        int row = 0;
        int dy = -2;
        int clipRight = x + length << 8;
        int left = x - wallInset[ 0 ];
        int distance = 120 - y;
        if( distance == 0 )
            return;
        int rate = 33600 / distance;
        int slope = ( left << 8 ) / 68;
        if( rate < 0 )
        {
            rate = -rate;
            dy = -dy;
        }
        int clipSlope = ( left + length - 88 + wallInset[ 0 ] ) * rate >> 6;
        for( ; row < depth; row = step >> 8 )
        {
            screen.setClip( 0, 32, clipRight >> 8, 208 );
            clipRight += clipSlope;
            int offset = row * slope >> 8;
            screen.drawImage( wallSegsH[ row ], left + offset + wallInset[ row ], y, Graphics.TOP | Graphics.LEFT );
            if( drawFlood )
                drawFloodOverlay( left + offset + wallInset[ row ], y, wallLengths[ row ], false );
            y += dy;
            if( y < 0 || y >= 208 )
                return;
            step += rate;
        }
    }

    /**
     * Vertical counterpart: pieces run down from y in 96-pixel steps, side 0 edges show only right
     * of the eye column x 88 and side 1 edges only left of it. Pieces up to 128 pixels above the
     * screen are still drawn because their strips can reach into view.
     */
    private final void drawVerticalWall( int x, int y, int side, int length, int depth )
    {
        if( x < 88 )
        {
            if( side == 0 )
                return;
        }
        else if( side == 1 )
        {
            return;
        }
        setHudClip();
        for( ; length >= 96; length -= 96 )
        {
            if( y > -128 && y < 208 )
                drawVerticalWallPiece( x, y, depth );
            y += 96;
        }
        if( length > 0 && y > -( length + 32 ) && y < 208 )
            drawVerticalWallEnd( x, y, length, depth );
    }

    /**
     * Mirror of drawHorizontalWallPiece along x: strips from wallSegsV step 2 pixels away from x
     * 88 and shift down by column × (top - 32) / 68 pixels, measured from the top of the map view.
     */
    private final void drawVerticalWallPiece( int x, int y, int depth )
    {
        int step = 0;
        int column = 0;
        int dx = -2;
        int top = y - wallInset[ 0 ];
        int distance = 88 - x;
        if( distance == 0 )
            return;
        int rate = 33600 / distance;
        int slope = ( top - 32 << 8 ) / 68;
        if( rate < 0 )
        {
            rate = -rate;
            dx = -dx;
        }
        for( ; column < depth; column = step >> 8 )
        {
            int offset = column * slope >> 8;
            screen.drawImage( wallSegsV[ column ], x, top + offset + wallInset[ column ], Graphics.TOP | Graphics.LEFT );
            // Only strips with an index below floodRows get water.
            if( drawFlood && column < floodRows )
                drawFloodOverlay( x, top + offset + wallInset[ column ], wallLengths[ column ], true );
            x += dx;
            if( x < 0 || x >= 176 )
                return;
            step += rate;
        }
    }

    /**
     * End piece of a vertical wall, with a bottom clip that moves by clipSlope per strip.
     */
    private final void drawVerticalWallEnd( int x, int y, int length, int depth )
    {
        int step = 0;
        int column = 0;
        int dx = -2;
        int clipBottom = y + length - 32 << 8;
        int top = y - wallInset[ 0 ];
        int distance = 88 - x;
        if( distance == 0 )
            return;
        int rate = 33600 / distance;
        int slope = ( top - 32 << 8 ) / 68;
        if( rate < 0 )
        {
            rate = -rate;
            dx = -dx;
        }
        int clipSlope = ( top + length - 88 - 32 + wallInset[ 0 ] ) * rate >> 6;
        for( ; column < depth; column = step >> 8 )
        {
            screen.setClip( 0, 32, 176, clipBottom >> 8 );
            clipBottom += clipSlope;
            int offset = column * slope >> 8;
            screen.drawImage( wallSegsV[ column ], x, top + offset + wallInset[ column ], Graphics.TOP | Graphics.LEFT );
            if( drawFlood )
                drawFloodOverlay( x, top + offset + wallInset[ column ], wallLengths[ column ], false );
            x += dx;
            if( x < 0 || x >= 176 )
                return;
            step += rate;
        }
    }

    /**
     * Draws a door as a wall end growing from its right end, plus a roof bar in the door's colour.
     * Slot 3 is eased: values up to 127 use open² / 128 and higher ones mirror it, so 64 gives 32
     * and 192 gives 224. Example: a 96-pixel door at 192 draws 96 × 224 / 256 = 84 pixels.
     */
    private final void drawHorizontalDoor( int trigger, int x, int y, int open, int width )
    {
        if( open == 0 )
            return;
        int eased;
        if( open > 127 )
        {
            int rest = 256 - open;
            eased = 256 - ( rest * rest >> 7 );
        }
        else
        {
            eased = open * open >> 7;
        }
        int length = width * eased >> 8;
        int left = x + width - length;
        if( left >= -width && left <= 176 && y >= 32 && y <= 208 )
        {
            drawHorizontalWallEnd( left, y, length, 22 );
            setHudClip();
            int roofX = scaleX( left );
            int roofY = scaleY( y - 32 ) + 32;
            int size = width * 340 >> 8;
            screen.setColor( doorColor( trigger ) );
            screen.fillRect( roofX, roofY - 1, size, 4 );
            screen.setColor( 7627793 );
            screen.drawRect( roofX, roofY - 2, size, 5 );
            return;
        }
    }

    /**
     * Code -2 gives colour 0, -1 keeps the default value, and item codes 10 to 12 take their entry
     * in triggerColors.
     */
    private int doorColor( int trigger )
    {
        int color = 7829367;
        if( triggers[ trigger ][ 8 ] == -2 )
            color = 0;
        else if( triggers[ trigger ][ 8 ] != -1 )
            color = triggerColors[ triggers[ trigger ][ 8 ] - 10 ];
        return color;
    }

    /**
     * Vertical twin of drawHorizontalDoor; the door grows up from its bottom end.
     */
    private final void drawVerticalDoor( int trigger, int x, int y, int open, int height )
    {
        if( open == 0 )
            return;
        int eased;
        if( open > 127 )
        {
            int rest = 256 - open;
            eased = 256 - ( rest * rest >> 7 );
        }
        else
        {
            eased = open * open >> 7;
        }
        int length = height * eased >> 8;
        int top = y + height - length;
        if( x >= 0 && x <= 176 && top >= -height && top <= 208 )
        {
            drawVerticalWallEnd( x, top, length, 22 );
            setHudClip();
            int roofX = scaleX( x );
            int roofY = scaleY( top - 32 ) + 32;
            int size = height * 340 >> 8;
            screen.setColor( doorColor( trigger ) );
            screen.fillRect( roofX - 1, roofY, 4, size );
            screen.setColor( 7627793 );
            screen.drawRect( roofX - 2, roofY, 5, size );
            return;
        }
    }

    /**
     * Spawns a level's objects from its object section. Each record starts with a type byte; all
     * types but 2 and 14 then give a cell column and row, and several types read further bytes.
     * Random choices are drawn first, so each game picks its own real exit on level 2 and its item
     * boxes on levels 0 and 3.
     */
    private final void parseObjects( byte[] data )
    {
        boolean easy = game.saveData[ 1 ] == 0;
        int enemyIndex = -1;
        // << 1 >>> 1 clears the sign bit so the modulo gives 0 to 2; the box picks below use the
        // low two bits, 0 to 3.
        int choice = ( randomBytes[ randomIndex++ & 0xff ] << 1 >>> 1 ) % 3;
        int item7Box = randomBytes[ randomIndex++ & 0xff ] & 3;
        int item7Count = 0;
        int item6Box = randomBytes[ randomIndex++ & 0xff ] & 3;
        int item8Box = randomBytes[ randomIndex++ & 0xff ] & 3;
        // If items 6 and 8 picked the same box, item 8 moves one box on; landing on 4 it may move
        // on to 5.
        if( item6Box == item8Box && ++item8Box == 4 )
            item8Box += randomBytes[ randomIndex++ & 0xff ] & 1;
        int boxIndex = 0;
        int exitIndex = 0;
        int pos = 0;
        while( pos < data.length )
        {
            byte type = data[ pos++ ];
            byte x = 0;
            byte y = 0;
            int id = -1;
            if( type != 2 && type != 14 )
            {
                x = data[ pos++ ];
                y = data[ pos++ ];
            }
            // Type 14 records spawn their emitter further down; every other record spawns here
            // with its cell coordinates centred.
            if( type != 14 )
                id = spawnObject( type, x, y, true );
            switch( type )
            {
            // Player: one direction byte. On the rail stage the train starts in state 0, stopped.
            case 1:
                objects[ id ][ 7 ] = data[ pos++ ];
                if( isVictoryStage )
                    objects[ playerObjectId ][ 2 ] = 0;
                break;

            // Enemy: kind, path and even point index. Kind 2 is the target and kind 4 the escape
            // car. Level 0 notes its first two enemies as guards and level 3 its first as blast
            // guard; on the easiest setting of level 1 the third and sixth enemies are flagged for
            // removal.
            case 2:
                enemyIndex++;
                objects[ id ][ 1 ] = data[ pos++ ];
                if( objects[ id ][ 1 ] == 2 )
                    targetObjectId = id;
                if( objects[ id ][ 1 ] == 4 )
                    escapeCarId = id;
                setOnPath( id, data[ pos++ ], data[ pos++ ] );
                if( levelId == 0 )
                {
                    if( guardObjectId == -1 )
                        guardObjectId = id;
                    else if( secondGuardId == -1 )
                        secondGuardId = id;
                }
                if( levelId == 3 && blastGuardId == -1 )
                    blastGuardId = id;
                if( easy && levelId == 1 )
                {
                    switch( enemyIndex )
                    {
                    case 2:
                    case 5:
                        objects[ id ][ 14 ] |= 1;
                        break;

                    default:
                        break;
                    }
                }
                break;

            // Type 4: one direction byte; owning item 9 makes it ignored by collisions.
            case 4:
                objects[ id ][ 7 ] = data[ pos++ ];
                if( ( ownedItems & 0x200 ) != 0 )
                    objects[ id ][ 14 ] |= 2;
                break;

            // Container: one item byte, recorded in cellObjects. A box listing item 7 opens only
            // with item 6 (slot 12) and keeps item 7 only if it is number item7Box among such
            // boxes. On level 0 box number choice holds item 10; on level 3 box numbers item6Box
            // and item8Box hold items 6 and 8.
            case 5:
                cellObjects[ y ][ x ] = ( byte )id;
                objects[ id ][ 1 ] = data[ pos++ ];
                if( objects[ id ][ 1 ] == 7 )
                {
                    objects[ id ][ 11 ] = 1;
                    objects[ id ][ 12 ] = 6;
                    if( item7Count++ != item7Box )
                        objects[ id ][ 1 ] = -1;
                    break;
                }
                objects[ id ][ 11 ] = 0;
                objects[ id ][ 12 ] = 0;
                if( levelId == 0 && boxIndex++ == choice )
                    objects[ id ][ 1 ] = 10;
                if( levelId == 3 )
                {
                    if( boxIndex == item6Box )
                        objects[ id ][ 1 ] = 6;
                    if( boxIndex++ == item8Box )
                        objects[ id ][ 1 ] = 8;
                }
                break;

            // Type 7: a kind byte. Kind 1 is offset 8 pixels along a direction byte; kind 2 stores
            // a path index in slot 2 for the escape car it will spawn.
            case 7:
                {
                    byte kind = data[ pos++ ];
                    objects[ id ][ 1 ] = kind;
                    switch( kind )
                    {
                    case 1:
                        {
                            byte dir = data[ pos++ ];
                            objects[ id ][ 5 ] += dirDX[ dir ] << 3;
                            objects[ id ][ 6 ] -= dirDX[ dir + 2 ] << 3;
                            break;
                        }

                    case 2:
                        objects[ id ][ 2 ] = data[ pos++ ];
                        break;

                    default:
                        break;
                    }
                    break;
                }

            // Table: remembered with its cell and shown on the radar.
            case 10:
                tableObjectId = id;
                radarTargetId = tableObjectId;
                baitPlaced = false;
                tableX = objects[ id ][ 5 ] >> 13;
                tableY = objects[ id ][ 6 ] >> 13;
                break;

            // Exit: on level 2 only exit number choice is real and the others are removed on the
            // first update; the real exit becomes the radar target.
            case 11:
                if( levelId == 2 && exitIndex++ != choice )
                {
                    objects[ id ][ 14 ] |= 1;
                    break;
                }
                radarTargetId = id;
                exitObjectId = id;
                break;

            // Type 12: slot 1 is the index of the door a bomb here will blast, and the object sits
            // 16 pixels right of its cell centre.
            case 12:
                objects[ id ][ 1 ] = data[ pos++ ];
                objects[ id ][ 5 ] += 4096;
                radarTargetId = id;
                break;

            // Emitter: a definition index into emitterDefs. It is placed 16 pixels behind its cell
            // centre, against its firing direction, and its junction cell is stored as a
            // fixed-point centre in slots 8 and 9. Definitions 0 and 1 are removed on the easiest
            // setting and 4 on both easier ones.
            case 14:
                {
                    byte def = data[ pos++ ];
                    int emitter = spawnObject( 14, emitterDefs[ def ][ 0 ], emitterDefs[ def ][ 1 ], true );
                    if( easy )
                    {
                        switch( def )
                        {
                        case 0:
                        case 1:
                            objects[ emitter ][ 14 ] |= 1;
                            break;

                        default:
                            break;
                        }
                    }
                    if( game.saveData[ 1 ] < 2 && def == 4 )
                        objects[ emitter ][ 14 ] |= 1;
                    byte dir = emitterDefs[ def ][ 2 ];
                    objects[ emitter ][ 7 ] = dir;
                    objects[ emitter ][ 5 ] -= dirDX[ dir ] << 4;
                    objects[ emitter ][ 6 ] += dirDX[ dir + 2 ] << 4;
                    objects[ emitter ][ 1 ] = emitterDefs[ def ][ 3 ];
                    objects[ emitter ][ 10 ] = emitterDefs[ def ][ 4 ];
                    objects[ emitter ][ 17 ] = emitterDefs[ def ][ 5 ];
                    objects[ emitter ][ 8 ] = ( emitterDefs[ def ][ 6 ] << 5 ) + 16 << 8;
                    objects[ emitter ][ 9 ] = ( emitterDefs[ def ][ 7 ] << 5 ) + 16 << 8;
                    break;
                }

            // Type 15: spawned as an enemy (spawnObject maps 15 to 2) of kind 3 that follows the
            // rails using the player's switch choices.
            case 15:
                objects[ id ][ 7 ] = data[ pos++ ];
                objects[ id ][ 1 ] = 3;
                railFollowerId = id;
                break;

            default:
                break;
            }
        }
    }

    // Takes a slot from the free list, or reuses a disposable object when the pool is full.
    private final int spawnObject( int type, int x, int y, boolean inCells )
    {
        int id = -1;
        // With no free slot: take the first active disposable object (flag 0x40), else the first
        // active object of type 0 then type 13, else slot 1. A reused slot keeps its place in its
        // list, which is why slot 4 is saved across the clearing below.
        if( freeHead == -1 )
        {
            for( int n = activeHead; n != -1; n = objects[ n ][ 4 ] )
            {
                if( ( objects[ n ][ 14 ] & 0x40 ) != 0 )
                {
                    id = n;
                    break;
                }
            }
            if( id == -1 )
            {
                for( int t = 0; t < recyclableTypes.length; t++ )
                {
                    for( int n = activeHead; n != -1; n = objects[ n ][ 4 ] )
                    {
                        if( objects[ n ][ 0 ] == recyclableTypes[ t ] )
                        {
                            id = n;
                            t = recyclableTypes.length;
                            break;
                        }
                    }
                }
                if( id == -1 )
                    id = 1;
            }
        }
        else
        {
            // A free slot is pushed onto the front of the active list.
            id = freeHead;
            freeHead = objects[ id ][ 4 ];
            objects[ id ][ 4 ] = activeHead;
            activeHead = id;
        }
        int next = objects[ id ][ 4 ];
        for( int n = 0; n < 19; n++ )
            objects[ id ][ n ] = 0;
        objects[ id ][ 4 ] = next;
        // Type 15 becomes type 2 before its flags are looked up.
        if( type == 15 )
            type = 2;
        objects[ id ][ 0 ] = type;
        // inCells takes cell coordinates and stores the cell centre in fixed point: cell 3 becomes
        // (96 + 16) << 8 = 28672. Otherwise x and y are already fixed point.
        if( inCells )
        {
            objects[ id ][ 5 ] = ( x << 5 ) + 16 << 8;
            objects[ id ][ 6 ] = ( y << 5 ) + 16 << 8;
        }
        else
        {
            objects[ id ][ 5 ] = x;
            objects[ id ][ 6 ] = y;
        }
        objects[ id ][ 14 ] = typeFlags[ type ];
        switch( type )
        {
        case 6:
            objects[ id ][ 12 ] = 512;
            break;

        // On level 3 bombs and emitters stay active at any distance.
        case 13:
        case 14:
            if( levelId == 3 )
                objects[ id ][ 14 ] |= 0x20;
            break;

        default:
            break;
        }
        return id;
    }

    /**
     * Unlinks an object from the active list and pushes it onto the free list; it expects the
     * object to be in the active list.
     */
    private final void releaseObject( int id )
    {
        if( id != activeHead )
        {
            for( int n = activeHead; n != -1; n = objects[ n ][ 4 ] )
            {
                if( objects[ n ][ 4 ] == id )
                {
                    objects[ n ][ 4 ] = objects[ id ][ 4 ];
                    break;
                }
            }
        }
        else
        {
            activeHead = objects[ id ][ 4 ];
        }
        objects[ id ][ 4 ] = freeHead;
        freeHead = id;
    }

    // Moves objects between the active and inactive lists depending on their distance from the camera.
    private final void updateActiveObjects()
    {
        int id = inactiveHead;
        int prev = inactiveHead;
        int next;
        for( ; id != -1; id = next )
        {
            next = objects[ id ][ 4 ];
            // Distances are measured from the point 88, 104 pixels into the view; 64000 in fixed
            // point is 250 pixels. Inactive objects within that on both axes move to the front of
            // the active list.
            int dx = objects[ id ][ 5 ] - ( camX + 88 << 8 );
            int dy = objects[ id ][ 6 ] - ( camY + 104 << 8 );
            if( dx > -64000 && dx < 64000 && dy > -64000 && dy < 64000 )
            {
                if( id == inactiveHead )
                {
                    inactiveHead = objects[ id ][ 4 ];
                    prev = inactiveHead;
                }
                else
                {
                    objects[ prev ][ 4 ] = objects[ id ][ 4 ];
                }
                objects[ id ][ 4 ] = activeHead;
                activeHead = id;
            }
            else
            {
                prev = id;
            }
        }
        int current = activeHead;
        int last = activeHead;
        int following;
        for( ; current != -1; current = following )
        {
            following = objects[ current ][ 4 ];
            int dx = objects[ current ][ 5 ] - ( camX + 88 << 8 );
            int dy = objects[ current ][ 6 ] - ( camY + 104 << 8 );
            // Active objects outside the box leave unless flagged 0x20; disposable ones (0x40) go
            // to the free list instead of the inactive one.
            if( ( objects[ current ][ 14 ] & 0x20 ) == 0 && ( dx <= -64000 || dx >= 64000 || dy <= -64000 || dy >= 64000 ) )
            {
                if( current == activeHead )
                {
                    activeHead = objects[ current ][ 4 ];
                    last = activeHead;
                }
                else
                {
                    objects[ last ][ 4 ] = objects[ current ][ 4 ];
                }
                if( ( objects[ current ][ 14 ] & 0x40 ) != 0 )
                {
                    objects[ current ][ 4 ] = freeHead;
                    freeHead = current;
                }
                else
                {
                    objects[ current ][ 4 ] = inactiveHead;
                    inactiveHead = current;
                }
            }
            else
            {
                last = current;
            }
        }
    }

    // Remembers the cells the player walked through so a follower can trace them.
    private final void recordTrail()
    {
        if( trailIndex == -2 )
            return;
        // Only a change of cell adds a point. trailIndex grows with each point, so a follower on
        // index k is k cells behind; past 20 the trail is dropped to -2. Example: with trailIndex
        // 3 a new cell shifts the history down and makes it 4.
        if( trailX[ 0 ] != objects[ playerObjectId ][ 5 ] >> 13 || trailY[ 0 ] != objects[ playerObjectId ][ 6 ] >> 13 )
        {
            trailIndex++;
            if( trailIndex > 20 )
            {
                trailIndex = -2;
                return;
            }
            for( int n = 19; n > 0; n-- )
            {
                trailX[ n ] = trailX[ n - 1 ];
                trailY[ n ] = trailY[ n - 1 ];
            }
            trailX[ 0 ] = objects[ playerObjectId ][ 5 ] >> 13;
            trailY[ 0 ] = objects[ playerObjectId ][ 6 ] >> 13;
        }
    }

    /**
     * Runs one frame for all active objects: objects flagged 1 are released first, then the player
     * or the train moves, then each object acts by type. During a pan only activation and the
     * stunned guard's stars advance.
     */
    private final void updateObjects()
    {
        int next;
        for( int id = activeHead; id != -1; id = next )
        {
            next = objects[ id ][ 4 ];
            // Deferred removal: objects set bit 1 during a frame and are released here at the
            // start of the next, so list walks in that frame stay valid.
            if( ( objects[ id ][ 14 ] & 1 ) != 0 )
                releaseObject( id );
        }
        if( mode == 3 )
        {
            updateActiveObjects();
            if( baitPlaced && objects[ guardObjectId ][ 2 ] == 8 )
            {
                objects[ guardObjectId ][ 15 ]++;
                objects[ guardObjectId ][ 15 ] &= 7;
            }
            return;
        }
        if( isVictoryStage )
            updateTrain();
        else
            updatePlayer();
        for( int id = activeHead; id != -1; id = objects[ id ][ 4 ] )
        {
            switch( objects[ id ][ 0 ] )
            {
            // Bubble: ages every second frame and is removed at age 8 on level 2 or 16 elsewhere.
            case 0:
                {
                    if( ( frameTimer & 1 ) == 0 )
                        objects[ id ][ 13 ]++;
                    int lifetime;
                    if( levelId == 2 )
                        lifetime = 8;
                    else
                        lifetime = 16;
                    if( objects[ id ][ 13 ] >= lifetime )
                        objects[ id ][ 14 ] |= 1;
                    break;
                }

            // While the level 0 bait is out and play is not in mode 0, only the lured guard moves.
            case 2:
                if( levelId == 0 && baitPlaced && mode != 0 && id != guardObjectId )
                    break;
                updateEnemy( id );
                break;

            // Type 4: once contact has started its timer, 20 frames later it switches to state 1
            // and drops out of collisions.
            case 4:
                if( objects[ id ][ 15 ] > 0 && ++objects[ id ][ 15 ] > 20 )
                {
                    objects[ id ][ 2 ] = 1;
                    objects[ id ][ 14 ] |= 2;
                    objects[ id ][ 15 ] = 0;
                }
                break;

            // Foam spray: moves 12 pixels a frame, its slot 12 range of 512 runs out after 8
            // frames, and it leaves a foam blob living 4 frames at each step. Hitting a wall ends
            // it.
            case 6:
                {
                    boolean hit = move( id, 3072 );
                    objects[ id ][ 12 ] -= 64;
                    if( objects[ id ][ 12 ] <= 0 )
                        objects[ id ][ 14 ] |= 1;
                    if( hit )
                    {
                        objects[ id ][ 14 ] |= 1;
                        break;
                    }
                    int foam = spawnObject( 9, objects[ id ][ 5 ], objects[ id ][ 6 ], false );
                    objects[ foam ][ 15 ] = 4;
                    break;
                }

            // Explosion: slot 13 counts frames up to slot 11. On expiry kind 1 removes door
            // blastTriggerId from drawing, unblocks its centre cell, raises the water and sends
            // the blast guard along path 1; kind 2 fails the level.
            case 8:
                objects[ id ][ 13 ]++;
                if( objects[ id ][ 13 ] >= objects[ id ][ 11 ] )
                {
                    if( objects[ id ][ 12 ] == 1 )
                    {
                        triggers[ blastTriggerId ][ 4 ] = -1;
                        blocked[ triggers[ blastTriggerId ][ 6 ] ][ triggers[ blastTriggerId ][ 5 ] ] = false;
                        explosionTime = System.currentTimeMillis();
                        raiseWater( 1 );
                        changedGauge = true;
                        setOnPath( blastGuardId, 1, 0 );
                    }
                    else if( objects[ id ][ 12 ] == 2 )
                    {
                        failLevel();
                    }
                    objects[ id ][ 14 ] |= 1;
                    break;
                }
                if( objects[ id ][ 2 ] <= 0 )
                    break;
                // Shock wave: solid objects not flagged for removal within 16 × age pixels are
                // nudged 4 pixels away, unless immovable (0x200) or the nudge lands in a blocked
                // cell. Example: at age 3 the radius is 48 pixels.
                for( int other = activeHead; other != -1; other = objects[ other ][ 4 ] )
                {
                    if( ( objects[ other ][ 14 ] & 5 ) == 4 )
                    {
                        int dx = objects[ other ][ 5 ] - objects[ id ][ 5 ] >> 8;
                        int dy = objects[ other ][ 6 ] - objects[ id ][ 6 ] >> 8;
                        if( objects[ id ][ 13 ] * objects[ id ][ 13 ] << 8 > dx * dx + dy * dy && ( objects[ other ][ 14 ] & 0x200 ) == 0 )
                        {
                            int oldX = objects[ other ][ 5 ];
                            int oldY = objects[ other ][ 6 ];
                            int dir = directionTo( dx, dy );
                            objects[ other ][ 5 ] += dirDX[ dir ] << 2;
                            objects[ other ][ 6 ] -= dirDX[ dir + 2 ] << 2;
                            if( blocked[ objects[ other ][ 6 ] >> 13 ][ objects[ other ][ 5 ] >> 13 ] )
                            {
                                objects[ other ][ 5 ] = oldX;
                                objects[ other ][ 6 ] = oldY;
                            }
                        }
                    }
                }
                break;

            // Foam blob: removed when its timer runs out.
            case 9:
                objects[ id ][ 15 ]--;
                if( objects[ id ][ 15 ] <= 0 )
                    objects[ id ][ 14 ] |= 1;
                break;

            case 13:
                updateBomb( id );
                break;

            case 14:
                updateEmitter( id );
                break;

            default:
                break;
            }
        }
    }

    /**
     * Marks the level lost; a non-zero failTimer then drives update and paint through the closing
     * bars.
     */
    private void failLevel()
    {
        game.levelInProgress = false;
        mode = 1;
        failTimer++;
    }

    /**
     * Moves a bomb 12 pixels a frame and removes it at a wall. A bomb heading down (4) that has a
     * junction turns to the junction direction once it passes the junction's y.
     */
    private final void updateBomb( int id )
    {
        if( move( id, 3072 ) )
        {
            objects[ id ][ 14 ] |= 1;
        }
        else if( objects[ id ][ 10 ] != -1 && objects[ id ][ 7 ] != objects[ id ][ 10 ] )
        {
            switch( objects[ id ][ 7 ] )
            {
            case 4:
                if( objects[ id ][ 6 ] > objects[ id ][ 9 ] )
                {
                    objects[ id ][ 6 ] = objects[ id ][ 9 ];
                    objects[ id ][ 7 ] = objects[ id ][ 10 ];
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Tracks whether the player is within 80 pixels (6400 = 80²) of the emitter's junction, then
     * fires. Slot 15 counts down and slot 2 is the position in the interval pattern; each bomb
     * starts 16 pixels ahead and carries the junction direction and point.
     */
    private final void updateEmitter( int id )
    {
        if( objects[ id ][ 10 ] != -1 )
        {
            int dx = objects[ playerObjectId ][ 5 ] - objects[ id ][ 8 ] >> 8;
            int dy = objects[ playerObjectId ][ 6 ] - objects[ id ][ 9 ] >> 8;
            if( dx * dx + dy * dy < 6400 )
            {
                if( nearJunctionId == -1 )
                {
                    nearJunctionId = id;
                    game.soundManager.playSound( 1 );
                }
            }
            else if( nearJunctionId != -1 )
            {
                nearJunctionId = -1;
            }
        }
        if( objects[ id ][ 15 ]-- < 0 )
        {
            int pattern = objects[ id ][ 1 ];
            if( ++objects[ id ][ 2 ] >= emitIntervals[ pattern ].length )
                objects[ id ][ 2 ] = 0;
            objects[ id ][ 15 ] = emitIntervals[ pattern ][ objects[ id ][ 2 ] ];
            int dir = objects[ id ][ 7 ];
            int bomb = spawnObject( 13, objects[ id ][ 5 ] + 16 * dirDX[ dir ], objects[ id ][ 6 ] - 16 * dirDX[ dir + 2 ], false );
            objects[ bomb ][ 7 ] = objects[ id ][ 7 ];
            objects[ bomb ][ 10 ] = objects[ id ][ 10 ];
            if( objects[ bomb ][ 10 ] != -1 )
            {
                objects[ bomb ][ 8 ] = objects[ id ][ 8 ];
                objects[ bomb ][ 9 ] = objects[ id ][ 9 ];
            }
        }
    }

    /**
     * Gives the diagonal direction for corner codes 21 to 24, chosen by whether the cell below
     * (21, 22) or above (23, 24) is code 32, and -1 for other cells. Example: code 21 with code 32
     * below gives 1.
     */
    private final int railCornerDirection( int row, int col )
    {
        switch( cellTypes[ row ][ col ] )
        {
        case 21:
            if( cellTypes[ row + 1 ][ col ] == 32 )
                return 1;
            return 5;

        case 22:
            if( cellTypes[ row + 1 ][ col ] == 32 )
                return 7;
            return 3;

        case 23:
            if( cellTypes[ row - 1 ][ col ] == 32 )
                return 7;
            return 3;

        case 24:
            if( cellTypes[ row - 1 ][ col ] == 32 )
                return 1;
            return 5;

        default:
            return -1;
        }
    }

    /**
     * Sets an object's direction from the rail cell it is on: corners give a diagonal, switches 13
     * to 20 choose main line or branch, and straight codes 25 to 32 set an axis direction and
     * centre the object across the track. The rail follower copies railDirection at switches, and
     * a reversing player is flipped by 4 at the end.
     */
    private final void steerOnRails( int id )
    {
        int x = objects[ id ][ 5 ];
        int y = objects[ id ][ 6 ];
        int col = x >> 13;
        int row = y >> 13;
        byte cell = cellTypes[ row ][ col ];
        int dir = objects[ id ][ 7 ];
        int corner = railCornerDirection( row, col );
        if( corner != -1 )
        {
            dir = corner;
        }
        else if( cell >= 13 && cell <= 20 )
        {
            if( id == playerObjectId )
            {
                int railSwitch = cell - 13;
                // Moving forward, a queued turn key equal to this switch's SWITCH_TURN_KEYS entry
                // takes the branch and is used up; either way railDirection records the choice for
                // the follower.
                if( objects[ playerObjectId ][ 2 ] == 1 )
                {
                    if( objects[ playerObjectId ][ 3 ] == SWITCH_TURN_KEYS[ railSwitch ] )
                    {
                        dir = SWITCH_BRANCH_DIRS[ railSwitch ];
                        objects[ playerObjectId ][ 3 ] = -1;
                        railDirection = dir;
                    }
                    else
                    {
                        railDirection = dir;
                    }
                }
                else if( objects[ playerObjectId ][ 2 ] == 2 )
                {
                    // Reversing, the way in decides the way out: (main >> 1 & 1) == 0 means a
                    // vertical main line, and whether the previous cell was in the same column
                    // tells whether the train came along it.
                    if( ( SWITCH_MAIN_DIRS[ railSwitch ] >> 1 & 1 ) == 0 )
                    {
                        if( lastColumn == col )
                            dir = SWITCH_MAIN_DIRS[ railSwitch ];
                        else
                            dir = SWITCH_BRANCH_DIRS[ railSwitch ];
                    }
                    else if( lastColumn == col )
                    {
                        dir = SWITCH_BRANCH_DIRS[ railSwitch ];
                    }
                    else
                    {
                        dir = SWITCH_MAIN_DIRS[ railSwitch ];
                    }
                }
            }
            if( id == railFollowerId )
                dir = railDirection;
        }
        else
        {
            switch( cell )
            {
            case 25:
            case 27:
            case 29:
            case 30:
                if( cell != 25 && cell != 27 )
                    dir = 2;
                else
                    dir = 6;
                // 4096 is 16 pixels: the object is centred on the track's row (codes 25, 27, 29,
                // 30) or column (26, 28, 31, 32).
                objects[ id ][ 6 ] = ( row << 13 ) + 4096;
                break;

            case 26:
            case 28:
            case 31:
            case 32:
                if( cell != 26 && cell != 28 )
                    dir = 0;
                else
                    dir = 4;
                objects[ id ][ 5 ] = ( col << 13 ) + 4096;
                break;

            default:
                break;
            }
        }
        if( id == playerObjectId && objects[ playerObjectId ][ 2 ] == 2 )
            dir = dir + 4 & 7;
        objects[ id ][ 7 ] = dir;
    }

    /**
     * Player control on the rail stage. Up starts a stopped train forward (state 1), down starts
     * it reversing (state 2, facing flipped), and left or right while moving forward in front of a
     * switch queues a turn in slot 3. A moving train speeds toward 3 pixels a frame and stops when
     * it hits a blocked cell.
     */
    private final void updateTrain()
    {
        int dir = objects[ playerObjectId ][ 7 ];
        int input = -1;
        // heldDirection is used only when even; -1, meaning no direction, is odd and so ignored.
        if( ( game.heldDirection & 1 ) == 0 )
            input = game.heldDirection;
        if( ( game.keysPressed & 0xf ) != 0 )
            input = keyDirections[ game.keysPressed & 0xf ];
        if( input != -1 )
        {
            objects[ playerObjectId ][ 3 ] = -1;
            switch( input )
            {
            case 0:
                if( objects[ playerObjectId ][ 2 ] == 0 )
                    objects[ playerObjectId ][ 2 ] = 1;
                break;

            case 2:
            case 6:
                if( objects[ playerObjectId ][ 2 ] == 1 && facingJunction() )
                    objects[ playerObjectId ][ 3 ] = input;
                break;

            case 4:
                if( objects[ playerObjectId ][ 2 ] == 0 )
                {
                    objects[ playerObjectId ][ 2 ] = 2;
                    objects[ playerObjectId ][ 7 ] = dir + 4 & 7;
                }
                break;

            default:
                break;
            }
        }
        if( objects[ playerObjectId ][ 2 ] != 0 )
        {
            accelerate( playerObjectId, 768, 256 );
            steerOnRails( playerObjectId );
            if( move( playerObjectId, objects[ playerObjectId ][ 11 ] ) )
                stopPlayer();
        }
        checkActionKey();
        checkCellChange();
    }

    /**
     * True when the cell 32 pixels ahead of the player is a switch, code 13 to 20.
     */
    private boolean facingJunction()
    {
        int x = objects[ playerObjectId ][ 5 ];
        int y = objects[ playerObjectId ][ 6 ];
        int dir = objects[ playerObjectId ][ 7 ];
        int frontX = x + ( dirDX[ dir ] << 5 );
        int frontY = y - ( dirDX[ dir + 2 ] << 5 );
        byte cell = cellTypes[ frontY >> 13 ][ frontX >> 13 ];
        return cell >= 13 && cell <= 20;
    }

    /**
     * Player control outside the rail stage, only in mode 0: side steps or walking by control
     * scheme, speed limits, walk animation, step sounds and bubbles, item keys, the level 2
     * drowning and rescue checks, and publishing the position to the game.
     */
    private final void updatePlayer()
    {
        if( mode != 0 )
            return;
        int speed = 0;
        int oldDir = objects[ playerObjectId ][ 7 ];
        objects[ playerObjectId ][ 16 ]++;
        // A side step turns 90 degrees for one move of 4 pixels, then restores the facing; slot 17
        // tilts the head toward the step and the walk cycle runs backward.
        if( sidestepFrames != 0 )
        {
            if( sidestepFrames > 0 )
            {
                objects[ playerObjectId ][ 7 ] = objects[ playerObjectId ][ 7 ] + 2 & 7;
                objects[ playerObjectId ][ 17 ] = 1;
                sidestepFrames--;
            }
            else
            {
                objects[ playerObjectId ][ 7 ] = objects[ playerObjectId ][ 7 ] - 2 & 7;
                objects[ playerObjectId ][ 17 ] = -1;
                sidestepFrames++;
            }
            move( playerObjectId, 1024 );
            recordTrail();
            objects[ playerObjectId ][ 7 ] = oldDir;
            objects[ playerObjectId ][ 13 ] -= 128;
            if( objects[ playerObjectId ][ 13 ] <= 0 )
                objects[ playerObjectId ][ 13 ] += 1536;
            objects[ playerObjectId ][ 14 ] |= 8;
        }
        else
        {
            // saveData[3] selects the controls. Schemes 0 and 2 walk toward the pressed direction;
            // 1 and 3 rotate 45 degrees per press and walk forward or backward.
            switch( game.saveData[ 3 ] )
            {
            case 0:
            case 2:
                if( ( game.keysHeld & 0xf ) != 0 )
                {
                    objects[ playerObjectId ][ 7 ] = keyDirections[ game.keysHeld & 0xf ];
                    speed = 2560;
                }
                if( lastHeldDirection != game.heldDirection )
                    recordTrail();
                lastHeldDirection = game.heldDirection;
                if( game.heldDirection != -1 )
                {
                    objects[ playerObjectId ][ 7 ] = game.heldDirection;
                    speed = 2560;
                }
                break;

            case 1:
            case 3:
                if( ( game.keysPressed & 1 ) != 0 )
                    objects[ playerObjectId ][ 7 ] = objects[ playerObjectId ][ 7 ] - 1 & 7;
                if( ( game.keysPressed & 2 ) != 0 )
                    objects[ playerObjectId ][ 7 ] = objects[ playerObjectId ][ 7 ] + 1 & 7;
                if( ( game.keysHeld & 4 ) != 0 )
                    speed = 2560;
                if( ( game.keysHeld & 8 ) != 0 )
                    speed = -2560;
                break;

            default:
                break;
            }
            // Step sounds come every 4 frames normally and every 8 in diving gear or water; diving
            // gear also halves speed.
            int stepMask = 3;
            if( wearingDivingGear )
            {
                speed >>= 1;
                stepMask = 7;
            }
            if( waterLevel > 0 )
                stepMask = 7;
            // A turn of more than one step stands still for that frame, so sharp turns happen in
            // place.
            int turn = oldDir - objects[ playerObjectId ][ 7 ] & 7;
            if( turn > 1 && turn < 7 )
                speed = 0;
            int acceleration = 512;
            // Water lowers the target speed by 8 per level and the acceleration by 2 per level.
            // Example: waterLevel 100 gives speed 2560 - 800 = 1760 and acceleration 312.
            if( waterLevel > 0 )
            {
                if( speed > 0 )
                    speed -= waterLevel << 3;
                if( speed < 0 )
                    speed += waterLevel << 3;
                acceleration -= waterLevel << 1;
            }
            accelerate( playerObjectId, speed, acceleration );
            if( move( playerObjectId, objects[ playerObjectId ][ 11 ] ) )
                recordTrail();
            // Walk cycle in slot 13 runs through 0 to 1536, six frames of 256, advancing by an
            // eighth of the speed.
            objects[ playerObjectId ][ 13 ] += objects[ playerObjectId ][ 11 ] >> 3;
            if( objects[ playerObjectId ][ 13 ] >= 1536 )
                objects[ playerObjectId ][ 13 ] -= 1536;
            if( objects[ playerObjectId ][ 13 ] <= 0 )
                objects[ playerObjectId ][ 13 ] += 1536;
            // Every few frames while walking: a step sound chosen by the water (6 above level 64,
            // 7 in the flooded area, else 5) and, in deep water, a bubble.
            if( ( objects[ playerObjectId ][ 14 ] & 8 ) != 0 && ( frameTimer & stepMask ) == 0 )
            {
                int sound = 5;
                if( waterLevel > 64 )
                    sound = 6;
                else if( isInFloodedArea( playerObjectId ) )
                    sound = 7;
                game.soundManager.playSound( sound );
                if( waterLevel > 64 || isInFloodedArea( playerObjectId ) )
                {
                    int bubble = spawnObject( 0, objects[ playerObjectId ][ 5 ], objects[ playerObjectId ][ 6 ], false );
                    if( firstBubbleId == -1 )
                        firstBubbleId = bubble;
                    objects[ bubble ][ 13 ] = 0;
                }
            }
            // Moving clears the idle count in slot 16 that head turns wait for.
            if( speed == 0 )
            {
                objects[ playerObjectId ][ 14 ] &= ~8;
            }
            else
            {
                objects[ playerObjectId ][ 14 ] |= 8;
                objects[ playerObjectId ][ 16 ] = 0;
            }
        }
        if( lastKeysHeld != game.keysHeld )
            recordTrail();
        lastKeysHeld = game.keysHeld;
        // Key bits 0x800000 and 0x400000 start a 4-frame side step to one side or the other.
        if( ( game.keysHeld & 0x800000 ) != 0 )
            sidestepFrames = -4;
        if( ( game.keysHeld & 0x400000 ) != 0 )
            sidestepFrames = 4;
        if( ( game.keysPressed & 0x200 ) != 0 )
        {
            game.soundManager.playSound( 2 );
            selectNextItem();
        }
        checkActionKey();
        checkCellChange();
        if( itemCooldown > 0 )
            itemCooldown--;
        // Entering the flooded area without diving gear starts the drowning cutscene.
        if( isInFloodedArea( playerObjectId ) )
        {
            if( !wearingDivingGear )
            {
                cutsceneActive = true;
                cutsceneType = 2;
                game.soundManager.playSound( 7 );
            }
            // Rescue on level 2: while the target still patrols and either no net is out or the
            // player has moved away, the trail is seeded with cells 30, 26 and 30, 22 and then the
            // player's cell, so the target walks to 30, 22, then 30, 26, then toward the player.
            // With a net out the camera pans to the target.
            if( !rescueStarted && trailIndex == -2 && objects[ targetObjectId ][ 2 ] == 5 && ( !netPlaced || netPlaced && playerAwayFromCell() ) )
            {
                game.soundManager.playSound( 5 );
                trailX[ 1 ] = 30;
                trailY[ 1 ] = 22;
                trailX[ 0 ] = 30;
                trailY[ 0 ] = 26;
                trailIndex = 1;
                recordTrail();
                objects[ targetObjectId ][ 2 ] = 7;
                chooseTarget( targetObjectId );
                rescueStarted = true;
                if( netPlaced )
                {
                    panObjectId = targetObjectId;
                    startPan( objects[ targetObjectId ][ 5 ], objects[ targetObjectId ][ 6 ], 4 );
                }
            }
        }
        // Publish the position in pixels, the facing and the camera for other parts of the game.
        game.playerX = objects[ playerObjectId ][ 5 ] >> 8;
        game.playerY = objects[ playerObjectId ][ 6 ] >> 8;
        game.playerDirection = objects[ playerObjectId ][ 7 ];
        game.cameraX = camX;
        game.cameraY = camY;
    }

    /**
     * Builds a cell key from the row's low three bits (y & 0xe000) and the column; on a change it
     * records the previous column in lastColumn and refreshes the active list. Example: row 9,
     * column 5 gives 8192 + 5.
     */
    private void checkCellChange()
    {
        int cell = ( objects[ playerObjectId ][ 6 ] & 0xe000 ) + ( objects[ playerObjectId ][ 5 ] >> 13 );
        if( cell != lastCell )
        {
            lastColumn = lastCell & ~0xe000;
            updateActiveObjects();
            lastCell = cell;
        }
    }

    /**
     * Control scheme 2 takes only key bit 0x800 as the action; the other schemes also accept
     * 0x20000.
     */
    private void checkActionKey()
    {
        if( game.saveData[ 3 ] == 2 )
        {
            if( ( game.keysPressed & 0x800 ) != 0 )
                useItem();
        }
        else if( ( game.keysPressed & 0x20800 ) != 0 )
        {
            useItem();
        }
    }

    /**
     * Level 2 only: column above 18 and row above 25.
     */
    private boolean isInFloodedArea( int id )
    {
        return levelId == 2 && objects[ id ][ 5 ] >> 13 > 18 && objects[ id ][ 6 ] >> 13 > 25;
    }

    /**
     * False once the target is stunned or netted (state 8 or more); otherwise true when the player
     * is below y 896 (229376 >> 8) or outside x 928 to 1024.
     */
    private boolean playerAwayFromCell()
    {
        if( objects[ targetObjectId ][ 2 ] >= 8 )
            return false;
        int x = objects[ playerObjectId ][ 5 ];
        return objects[ playerObjectId ][ 6 ] > 229376 || x < 237568 || x > 262144;
    }

    /**
     * Sets an object's target point (slots 8, 9, in pixels) and wanted direction (slot 10) from
     * its state, and resets slot 12 so updateEnemy turns before walking. State 4 keeps its target,
     * 5 takes the next path point, 6 the player and 7 the current trail cell.
     */
    private final void chooseTarget( int id )
    {
        int x = objects[ id ][ 5 ] >> 8;
        int y = objects[ id ][ 6 ] >> 8;
        int targetX = x;
        int targetY = y;
        switch( objects[ id ][ 2 ] )
        {
        case 4:
            targetX = objects[ id ][ 8 ];
            targetY = objects[ id ][ 9 ];
            break;

        case 5:
            {
                int point = objects[ id ][ 3 ];
                int path = objects[ id ][ 18 ];
                // The lured guard on the first points of path 1 heads for the table instead and
                // stops its walk animation.
                if( baitPlaced && id == guardObjectId && path == 1 && mode == 4 && point >> 1 == 0 )
                {
                    objects[ id ][ 14 ] &= ~8;
                    targetX = objects[ tableObjectId ][ 5 ] >> 8;
                    targetY = objects[ tableObjectId ][ 6 ] >> 8;
                    break;
                }
                point += 2;
                // Past the path's end a kind 4 enemy is removed and others loop to point 0. The
                // point index itself is stored later by updateEnemy.
                if( point >= pathPoints[ path ].length )
                {
                    if( objects[ id ][ 1 ] == 4 )
                    {
                        objects[ id ][ 14 ] |= 1;
                        break;
                    }
                    point = 0;
                }
                targetX = pathPoints[ path ][ point ];
                targetY = pathPoints[ path ][ point + 1 ];
                break;
            }

        case 6:
            targetX = objects[ playerObjectId ][ 5 ] >> 8;
            targetY = objects[ playerObjectId ][ 6 ] >> 8;
            break;

        case 7:
            // Without a trail the enemy falls back to path following and retargets.
            if( trailIndex < 0 )
            {
                game.label = "AI Error";
                objects[ id ][ 2 ] = 5;
                chooseTarget( id );
                break;
            }
            targetX = ( trailX[ trailIndex ] << 5 ) + 16;
            targetY = ( trailY[ trailIndex ] << 5 ) + 16;
            break;

        default:
            break;
        }
        int dir = directionTo( targetX - x, targetY - y );
        objects[ id ][ 10 ] = dir;
        objects[ id ][ 8 ] = targetX;
        objects[ id ][ 9 ] = targetY;
        objects[ id ][ 12 ] = 0;
    }

    /**
     * Runs one enemy per frame. The rail follower only follows rails. States 4 to 7 alternate
     * between turning toward slot 10 (sub-state 0) and walking to the target (sub-state 1); state
     * 8 spins the stun stars and state 9 plays the net.
     */
    private final void updateEnemy( int id )
    {
        if( id == railFollowerId )
        {
            accelerate( railFollowerId, 768, 256 );
            steerOnRails( railFollowerId );
            move( railFollowerId, objects[ railFollowerId ][ 11 ] );
            return;
        }
        if( objects[ id ][ 2 ] != 8 )
            objects[ id ][ 16 ]++;
        switch( objects[ id ][ 2 ] )
        {
        case 4:
        case 5:
        case 6:
        case 7:
            switch( objects[ id ][ 12 ] )
            {
            case 0:
                {
                    // Turn one step a frame the shorter way round, with the difference folded into
                    // -4 to 4. Example: facing 7 and wanting 1 gives -6, folded to 2, so it turns
                    // to 0 and then 1.
                    int turn = objects[ id ][ 10 ] - objects[ id ][ 7 ];
                    if( turn > 4 )
                        turn -= 8;
                    if( turn < -4 )
                        turn += 8;
                    if( turn > 0 )
                    {
                        objects[ id ][ 7 ]++;
                        objects[ id ][ 7 ] &= 7;
                        break;
                    }
                    if( turn < 0 )
                    {
                        objects[ id ][ 7 ]--;
                        objects[ id ][ 7 ] &= 7;
                        break;
                    }
                    int x = objects[ id ][ 5 ] >> 8;
                    int y = objects[ id ][ 6 ] >> 8;
                    int startX = x;
                    int startY = y;
                    int targetX;
                    int targetY;
                    // Once facing the target, a path walker advances its point index and stores
                    // the new target.
                    if( objects[ id ][ 2 ] == 5 )
                    {
                        int path = objects[ id ][ 18 ];
                        int point = objects[ id ][ 3 ];
                        // Bait sequence on level 0: the guard reaching the first points of path 1
                        // while the camera follows it sends the second guard to path 3, pans back
                        // to the player, and shows the next hint with the radar on the exit.
                        if( baitPlaced && id == guardObjectId && path == 1 && mode == 4 && point >> 1 == 0 )
                        {
                            if( objects[ secondGuardId ][ 2 ] == 5 )
                                setOnPath( secondGuardId, 3, 0 );
                            startPan( objects[ playerObjectId ][ 5 ], objects[ playerObjectId ][ 6 ], 0 );
                            hintShown = true;
                            radarTargetId = exitObjectId;
                            break;
                        }
                        point += 2;
                        if( point >= pathPoints[ path ].length )
                            point = 0;
                        objects[ id ][ 3 ] = point;
                        targetX = pathPoints[ path ][ point ];
                        targetY = pathPoints[ path ][ point + 1 ];
                        objects[ id ][ 8 ] = targetX;
                        objects[ id ][ 9 ] = targetY;
                        // Reaching the cell four left of and one below the table moves the guard
                        // from path 0 to path 1 at point 8; two left and one below starts a pan
                        // onto the guard that then follows it, with the siren queued.
                        if( baitPlaced && id == guardObjectId && path == 0 && point >> 1 == 0 && x >> 5 == tableX - 4
                                && y >> 5 == tableY + 1 )
                        {
                            setOnPath( id, 1, 8 );
                            break;
                        }
                        if( baitPlaced && id == guardObjectId && path == 1 && point >> 1 == 0 && x >> 5 == tableX - 2
                                && y >> 5 == tableY + 1 )
                        {
                            panObjectId = id;
                            mode = 3;
                            startPan( objects[ id ][ 5 ], objects[ id ][ 6 ], 4 );
                            pendingSiren = true;
                        }
                    }
                    else
                    {
                        targetX = objects[ id ][ 8 ];
                        targetY = objects[ id ][ 9 ];
                    }
                    int dx = targetX - x;
                    int dy = targetY - y;
                    int dir = objects[ id ][ 7 ];
                    // Heading straight while the target is off both axes: turn one step to the
                    // diagonal on the target's side. Example: facing 0 with the target at dx 10,
                    // dy -40 gives 1.
                    if( dx * dy != 0 && ( dir & 1 ) == 0 )
                    {
                        int sign = -1;
                        if( dx * dy < 0 )
                            sign = 1;
                        if( dx < 0 )
                            dx = -dx;
                        if( dy < 0 )
                            dy = -dy;
                        int newDir;
                        if( dx < dy )
                            newDir = dir + sign;
                        else
                            newDir = dir - sign;
                        objects[ id ][ 7 ] = newDir & 7;
                    }
                    objects[ id ][ 12 ] = 1;
                    break;
                }

            case 1:
                {
                    // Any walking state but chasing switches to chase on seeing the player, except
                    // on the rail stage; a trail follower drops the trail.
                    if( objects[ id ][ 2 ] != 6 && !isVictoryStage && canSeePlayer( id ) )
                    {
                        if( objects[ id ][ 2 ] == 7 )
                            trailIndex = -2;
                        objects[ id ][ 2 ] = 6;
                        chooseTarget( id );
                        return;
                    }
                    int x = objects[ id ][ 5 ] >> 8;
                    int y = objects[ id ][ 6 ] >> 8;
                    int targetX = objects[ id ][ 8 ];
                    int targetY = objects[ id ][ 9 ];
                    // Speed comes from STATE_SPEEDS; on the rail stage the escape car slows to 800
                    // on set stretches of paths 0 and 3.
                    int speed = STATE_SPEEDS[ objects[ id ][ 2 ] - 4 ];
                    if( !isVictoryStage )
                    {
                        hitDoor( id );
                    }
                    else if( id == escapeCarId && ( objects[ id ][ 18 ] == 0 && objects[ id ][ 3 ] > 22
                            || objects[ id ][ 18 ] == 3 && objects[ id ][ 3 ] > 12 && objects[ id ][ 3 ] < 22 ) )
                    {
                        speed = 800;
                    }
                    // Blocked: wait at a door, otherwise start stepping round.
                    boolean blockedMove = moveEnemy( id, speed );
                    if( blockedMove )
                    {
                        if( hitDoor( id ) )
                            break;
                        turnAside( id );
                        break;
                    }
                    boolean passed = passedTarget( id );
                    // Arriving snaps onto the target, except while stepping round an obstacle.
                    if( passed && objects[ id ][ 2 ] != 4 )
                    {
                        objects[ id ][ 5 ] = targetX << 8;
                        objects[ id ][ 6 ] = targetY << 8;
                    }
                    switch( objects[ id ][ 2 ] )
                    {
                    case 4:
                        // Stepping round: look at the cell left of the facing (dir - 2), opening a
                        // door there. If it is a wall, a box or the table, keep going 32 pixels
                        // straight when that cell is clear, else turn again; a clear side cell
                        // becomes the next target.
                        if( passed )
                        {
                            int dir = objects[ id ][ 7 ];
                            int side = dir - 2 & 7;
                            int col = x + ( dirDX[ side ] >> 3 ) >> 5;
                            int row = y - ( dirDX[ side + 2 ] >> 3 ) >> 5;
                            byte trigger = cellTrigger[ row ][ col ];
                            if( trigger != -1 )
                                triggers[ trigger ][ 2 ] = 1;
                            byte occupant = cellObjects[ row ][ col ];
                            if( blocked[ row ][ col ] && trigger == -1 || occupant != -1 || col == tableX && row == tableY )
                            {
                                int aheadCol = x + ( dirDX[ dir ] >> 3 ) >> 5;
                                int aheadRow = y - ( dirDX[ dir + 2 ] >> 3 ) >> 5;
                                if( cellObjects[ aheadRow ][ aheadCol ] == -1 && ( aheadCol != tableX || aheadRow != tableY ) )
                                {
                                    objects[ id ][ 8 ] += dirDX[ dir ] >> 3;
                                    objects[ id ][ 9 ] -= dirDX[ dir + 2 ] >> 3;
                                }
                                else
                                {
                                    turnAside( id );
                                }
                            }
                            else
                            {
                                objects[ id ][ 8 ] = cellCenterX( col );
                                objects[ id ][ 9 ] = cellCenterY( row );
                                chooseTarget( id );
                            }
                        }
                        break;

                    case 5:
                        if( passed )
                            chooseTarget( id );
                        break;

                    // Chasing: at the target, losing sight sends the enemy back to its path if a
                    // trail is already kept, or starts a trail from the player's current cell and
                    // follows it.
                    case 6:
                        if( passed )
                        {
                            if( !canSeePlayer( id ) )
                            {
                                if( trailIndex != -2 )
                                {
                                    objects[ id ][ 2 ] = 5;
                                }
                                else
                                {
                                    objects[ id ][ 2 ] = 7;
                                    trailIndex = -1;
                                    recordTrail();
                                }
                            }
                            chooseTarget( id );
                            break;
                        }
                        if( blockedMove )
                            chooseTarget( id );
                        break;

                    // Trail following: each point passed moves trailIndex one newer, recording a
                    // fresh point first at index 0 so the trail continues; a dropped trail returns
                    // the enemy to its path.
                    case 7:
                        if( passed )
                        {
                            if( trailIndex == -2 )
                            {
                                objects[ id ][ 2 ] = 5;
                            }
                            else
                            {
                                if( trailIndex == 0 )
                                    recordTrail();
                                trailIndex--;
                            }
                            chooseTarget( id );
                        }
                        break;

                    default:
                        break;
                    }
                    break;
                }

            default:
                break;
            }
            break;

        // Stunned: slot 15 cycles 0 to 7 for the circling stars.
        case 8:
            objects[ id ][ 15 ]++;
            objects[ id ][ 15 ] &= 7;
            break;

        // Netted: every fourth frame slot 15 advances the net animation; past 6 it holds frame 4
        // and play returns to mode 0.
        case 9:
            if( ( frameTimer & 3 ) == 0 && objects[ id ][ 15 ]++ > 6 )
            {
                objects[ id ][ 15 ] = 4;
                objects[ id ][ 16 ] = 0;
                mode = 0;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Starts stepping round (state 4): turns 90 degrees right of the facing, rounded up to a
     * straight direction, and targets the centre of the neighbouring cell that way. Example:
     * facing 1 gives 3, rounded to 4.
     */
    private final void turnAside( int id )
    {
        objects[ id ][ 2 ] = 4;
        int dir = objects[ id ][ 7 ];
        dir += 2;
        if( ( dir & 1 ) != 0 )
            dir++;
        int side = dir & 7;
        objects[ id ][ 8 ] = cellCenterX( objects[ id ][ 5 ] + ( dirDX[ side ] << 5 ) >> 13 );
        objects[ id ][ 9 ] = cellCenterY( objects[ id ][ 6 ] - ( dirDX[ side + 2 ] << 5 ) >> 13 );
        chooseTarget( id );
    }

    // True when the object has moved past its target along its direction; diagonals snap to an axis.
    private final boolean passedTarget( int id )
    {
        int x = objects[ id ][ 5 ] >> 8;
        int y = objects[ id ][ 6 ] >> 8;
        int targetX = objects[ id ][ 8 ];
        int targetY = objects[ id ][ 9 ];
        boolean passed = false;
        switch( objects[ id ][ 7 ] )
        {
        case 0:
            passed = y < targetY;
            break;

        // Diagonal not yet past on both axes: an axis already past is snapped to the target and
        // the facing turns to the remaining axis. Example: facing 1 past in x only snaps x and
        // faces 0.
        case 1:
            passed = x > targetX && y < targetY;
            if( !passed )
            {
                if( x > targetX )
                {
                    objects[ id ][ 7 ]--;
                    objects[ id ][ 5 ] = targetX << 8;
                }
                if( y < targetY )
                {
                    objects[ id ][ 7 ]++;
                    objects[ id ][ 6 ] = targetY << 8;
                }
            }
            break;

        case 2:
            passed = x > targetX;
            break;

        case 3:
            passed = x > targetX && y > targetY;
            if( !passed )
            {
                if( x > targetX )
                {
                    objects[ id ][ 7 ]++;
                    objects[ id ][ 5 ] = targetX << 8;
                }
                if( y > targetY )
                {
                    objects[ id ][ 7 ]--;
                    objects[ id ][ 6 ] = targetY << 8;
                }
            }
            break;

        case 4:
            passed = y > targetY;
            break;

        case 5:
            passed = x < targetX && y > targetY;
            if( !passed )
            {
                if( x < targetX )
                {
                    objects[ id ][ 7 ]--;
                    objects[ id ][ 5 ] = targetX << 8;
                }
                if( y > targetY )
                {
                    objects[ id ][ 7 ]++;
                    objects[ id ][ 6 ] = targetY << 8;
                }
            }
            break;

        case 6:
            passed = x < targetX;
            break;

        case 7:
            passed = x < targetX && y < targetY;
            if( !passed )
            {
                if( x < targetX )
                {
                    objects[ id ][ 7 ] = 0;
                    objects[ id ][ 5 ] = targetX << 8;
                }
                if( y < targetY )
                {
                    objects[ id ][ 7 ]--;
                    objects[ id ][ 6 ] = targetY << 8;
                }
            }
            break;

        default:
            break;
        }
        return passed;
    }

    /**
     * Lets an enemy open the door ahead, with kind 2 ignoring locks, and reopen a door it stands
     * in that is shut or closing. Returns true while it stands in a door cell, which makes a
     * blocked enemy wait there.
     */
    private final boolean hitDoor( int id )
    {
        int result = checkDoor( 2, objects[ id ][ 5 ], objects[ id ][ 6 ], objects[ id ][ 7 ], false );
        byte trigger = cellTrigger[ objects[ id ][ 6 ] >> 13 ][ objects[ id ][ 5 ] >> 13 ];
        if( trigger != -1 && ( triggers[ trigger ][ 2 ] == 0 || triggers[ trigger ][ 2 ] == 3 ) )
            triggers[ trigger ][ 2 ] = 1;
        return result == 2 || trigger != -1;
    }

    /**
     * Sight test, off during the level 0 bait pan; the target cannot see a player in the flooded
     * area while a net is out. Otherwise the player must be within about 109 pixels (12000
     * squared), the cell halfway between them free, and the direction to the player within one
     * step of the facing plus head turn.
     */
    private final boolean canSeePlayer( int id )
    {
        if( mode != 4 && mode != 3 || levelId != 0 || !baitPlaced )
        {
            if( id == targetObjectId && isInFloodedArea( playerObjectId ) && netPlaced )
                return false;
            int dx = objects[ playerObjectId ][ 5 ] - objects[ id ][ 5 ] >> 8;
            int dy = objects[ playerObjectId ][ 6 ] - objects[ id ][ 6 ] >> 8;
            lastDistanceSq = dx * dx + dy * dy;
            if( lastDistanceSq > 12000 )
                return false;
            if( blocked[ objects[ playerObjectId ][ 6 ] + objects[ id ][ 6 ] >> 13 >> 1 ][ objects[ playerObjectId ][ 5 ] + objects[ id ][ 5 ] >> 13 >> 1 ] )
                return false;
            int angle = objects[ id ][ 7 ] + objects[ id ][ 17 ] - directionTo( dx, dy ) & 7;
            return angle < 2 || angle == 7;
        }
        return false;
    }

    /**
     * Rounds a vector in screen coordinates (y down) to one of eight directions: if one axis is
     * under a quarter of the other the result is straight, otherwise diagonal. directionError
     * keeps the off-axis size, or the axis difference for diagonals. Examples: dx 10, dy -50 gives
     * 0; dx -30, dy 20 gives 5.
     */
    private final int directionTo( int dx, int dy )
    {
        int dir = 1;
        int absX;
        if( dx > 0 )
            absX = dx;
        else
            absX = -dx;
        int absY;
        if( dy > 0 )
            absY = dy;
        else
            absY = -dy;
        directionError = absX - absY;
        if( absX < absY >> 2 )
        {
            dir = 0;
            directionError = absX;
        }
        else if( absY < absX >> 2 )
        {
            dir = 2;
            directionError = absY;
        }
        if( dy > 0 )
            dir = 4 - dir;
        if( dx < 0 )
            dir = 8 - dir;
        if( directionError < 0 )
            directionError = -directionError;
        return dir & 7;
    }

    /**
     * Accelerates toward speed by 512, advances the walk cycle by an eighth of the speed within 0
     * to 1536, marks the enemy walking and moves it; returns true on hitting a wall.
     */
    private final boolean moveEnemy( int id, int speed )
    {
        accelerate( id, speed, 512 );
        int velocity = objects[ id ][ 11 ];
        objects[ id ][ 13 ] += velocity >> 3;
        if( objects[ id ][ 13 ] >= 1536 )
            objects[ id ][ 13 ] -= 1536;
        if( objects[ id ][ 13 ] <= 0 )
            objects[ id ][ 13 ] += 1536;
        objects[ id ][ 14 ] |= 8;
        return move( id, velocity );
    }

    /**
     * Fires one foam shot 16 pixels ahead of the player when the cooldown is over and shots
     * remain; the shot's movement is handled in updateObjects.
     */
    private void sprayFoam()
    {
        if( itemCooldown == 0 && foamCharges > 0 )
        {
            int dir = objects[ playerObjectId ][ 7 ];
            int spray = spawnObject( 6, objects[ playerObjectId ][ 5 ] + ( dirDX[ dir ] << 4 ), objects[ playerObjectId ][ 6 ] - ( dirDX[ dir + 2 ] << 4 ), false );
            objects[ spray ][ 7 ] = dir;
            objects[ spray ][ 11 ] = 4096;
            game.soundManager.playSound( 4 );
            objects[ playerObjectId ][ 16 ] = 0;
            foamCharges--;
            changedItems = true;
        }
    }

    /**
     * Cycles to the next owned item after selectedItem, wrapping at 13: with selectedItem 2 and
     * ownedItems 9 (items 0 and 3) it picks 3. If nothing is owned, selectedItem stays as it is.
     */
    private final void selectNextItem()
    {
        int item = selectedItem;
        for( int n = 0; n < 13; n++ )
        {
            if( ++item == 13 )
                item = 0;
            if( ( ownedItems & 1 << item ) != 0 )
            {
                selectedItem = item;
                itemCooldown = 6;
                changedItems = true;
                return;
            }
        }
    }

    /**
     * Moves slot 11 toward target by step, but slows four times faster than it speeds up and never
     * crosses zero while slowing. Example: from 2560 to 0 with step 512 drops to 512, then 0; from
     * 0 to 2560 takes 5 frames.
     */
    private final void accelerate( int id, int target, int step )
    {
        if( objects[ id ][ 11 ] == target )
            return;
        if( target >= 0 )
        {
            if( objects[ id ][ 11 ] > target )
            {
                objects[ id ][ 11 ] -= step << 2;
                if( objects[ id ][ 11 ] < 0 )
                    objects[ id ][ 11 ] = 0;
            }
            else
            {
                objects[ id ][ 11 ] += step;
                if( objects[ id ][ 11 ] > target )
                    objects[ id ][ 11 ] = target;
            }
        }
        else if( objects[ id ][ 11 ] < target )
        {
            objects[ id ][ 11 ] += step << 2;
            if( objects[ id ][ 11 ] > 0 )
                objects[ id ][ 11 ] = 0;
        }
        else
        {
            objects[ id ][ 11 ] -= step;
            if( objects[ id ][ 11 ] < target )
                objects[ id ][ 11 ] = target;
        }
    }

    // Moves along the current direction one axis at a time; returns true when a wall was hit.
    private final boolean move( int id, int speed )
    {
        if( speed == 0 )
            return false;
        int x = objects[ id ][ 5 ];
        int y = objects[ id ][ 6 ];
        int dir = objects[ id ][ 7 ];
        boolean hit = false;
        int oldX = x;
        int oldY = y;
        // speed is in 1/256 units of the direction table, so 1024 moves 4 pixels straight. The x
        // move is tested on the current row, then the y move on the new column, which lets an
        // object slide along a wall.
        int newX = x + ( dirDX[ dir ] * speed >> 8 );
        if( blocked[ y >> 13 ][ newX >> 13 ] )
        {
            if( objects[ id ][ 0 ] == 13 )
            {
                newX &= 0x1f;
                y = oldY;
            }
            else
            {
                newX = oldX;
                y = oldY;
            }
            hit = true;
        }
        int keptX = newX;
        int keptY = y;
        int newY = y - ( dirDX[ dir + 2 ] * speed >> 8 );
        if( blocked[ newY >> 13 ][ newX >> 13 ] )
        {
            if( objects[ id ][ 0 ] == 13 )
            {
                newX = keptX;
                newY &= 0x1f;
            }
            else
            {
                newX = keptX;
                newY = keptY;
            }
            hit = true;
        }
        objects[ id ][ 5 ] = newX;
        objects[ id ][ 6 ] = newY;
        // A player hitting a wall records a trail point.
        if( id == playerObjectId && hit )
            recordTrail();
        return hit;
    }

    /**
     * Net hit: the target is netted (state 9); any other enemy is stunned (state 8) and netPlaced
     * is cleared. Either way the net is removed.
     */
    private void catchEnemy( int netId, int enemyId )
    {
        game.soundManager.playSound( 0 );
        if( objects[ enemyId ][ 2 ] == 7 )
            trailIndex = -2;
        if( enemyId == targetObjectId )
        {
            objects[ enemyId ][ 15 ] = 0;
            objects[ enemyId ][ 2 ] = 9;
        }
        else
        {
            netPlaced = false;
            objects[ enemyId ][ 16 ] = 0;
            objects[ enemyId ][ 2 ] = 8;
        }
        objects[ netId ][ 14 ] |= 1;
    }

    /**
     * Tests every pair of active objects that take part in collisions (flag 2 clear) against a
     * square of their summed radii, then handles the pair by type, with the lower type as low.
     * Most special contacts end the pair there; solid pairs are then pushed apart, and path
     * walkers pick a new target.
     */
    private final void checkIntersections()
    {
        int first = activeHead;
        while( first != -1 )
        {
            if( ( objects[ first ][ 14 ] & 2 ) != 0 )
            {
                first = objects[ first ][ 4 ];
                continue;
            }
            int second = objects[ first ][ 4 ];
            while( second != -1 )
            {
                if( ( objects[ second ][ 14 ] & 2 ) != 0 )
                {
                    second = objects[ second ][ 4 ];
                    continue;
                }
                int[] radii;
                if( isVictoryStage )
                    radii = trainCollisionRadii;
                else
                    radii = collisionRadii;
                // Radii are pixels, shifted into fixed point. Example: player 10 and enemy 10 give
                // a 20-pixel box.
                int reach = radii[ objects[ first ][ 0 ] ] + radii[ objects[ second ][ 0 ] ] << 8;
                int dx = objects[ first ][ 5 ] - objects[ second ][ 5 ];
                if( dx > -reach && dx < reach )
                {
                    int dy = objects[ first ][ 6 ] - objects[ second ][ 6 ];
                    if( dy > -reach && dy < reach )
                    {
                        int low;
                        int high;
                        if( objects[ first ][ 0 ] < objects[ second ][ 0 ] )
                        {
                            low = first;
                            high = second;
                        }
                        else
                        {
                            low = second;
                            high = first;
                        }
                        // Spray and bombs never react to objects of a higher type.
                        if( objects[ low ][ 0 ] == 6 || objects[ low ][ 0 ] == 13 )
                        {
                            second = objects[ second ][ 4 ];
                            continue;
                        }
                        // Bomb touches player: explosion kind 2, which fails the level when it
                        // ends.
                        if( objects[ high ][ 0 ] == 13 && objects[ low ][ 0 ] == 1 )
                        {
                            spawnExplosion( objects[ high ][ 5 ], objects[ high ][ 6 ], 2 );
                            objects[ high ][ 14 ] |= 1;
                            second = objects[ second ][ 4 ];
                            continue;
                        }
                        // A kind 1 type 7 object stops the escape car.
                        if( objects[ high ][ 0 ] == 7 && objects[ high ][ 1 ] == 1 && objects[ low ][ 0 ] == 2 && objects[ low ][ 1 ] == 4 )
                        {
                            objects[ low ][ 2 ] = 8;
                            objects[ high ][ 14 ] |= 1;
                            second = objects[ second ][ 4 ];
                            continue;
                        }
                        // Bomb reaches a type 12 object: explosion kind 1 will blast the door
                        // whose index it holds.
                        if( objects[ high ][ 0 ] == 13 && objects[ low ][ 0 ] == 12 )
                        {
                            spawnExplosion( objects[ high ][ 5 ], objects[ high ][ 6 ], 1 );
                            objects[ high ][ 14 ] |= 1;
                            objects[ low ][ 14 ] |= 1;
                            blastTriggerId = objects[ low ][ 1 ];
                            second = objects[ second ][ 4 ];
                            continue;
                        }
                        // Net catches an enemy that is not already stunned or netted.
                        if( objects[ high ][ 0 ] == 3 )
                        {
                            if( objects[ low ][ 0 ] == 2 && objects[ low ][ 2 ] < 8 )
                                catchEnemy( high, low );
                            second = objects[ second ][ 4 ];
                            continue;
                        }
                        // Spray stuns a solid enemy; an enemy on the trail drops it.
                        if( objects[ high ][ 0 ] == 6 )
                        {
                            if( ( objects[ low ][ 14 ] & 4 ) != 0 && objects[ low ][ 0 ] == 2 )
                            {
                                if( objects[ low ][ 2 ] == 7 )
                                    trailIndex = -2;
                                objects[ low ][ 2 ] = 8;
                                objects[ low ][ 16 ] = 0;
                                objects[ high ][ 14 ] |= 1;
                            }
                            second = objects[ second ][ 4 ];
                            continue;
                        }
                        if( objects[ low ][ 0 ] == 1 )
                        {
                            switch( objects[ high ][ 0 ] )
                            {
                            // Player triggers: kind 2 spawns the escape car on the path in slot 2
                            // from point 2, kind 3 sets it patrolling. Either trigger is used up.
                            case 7:
                                if( objects[ high ][ 1 ] == 2 )
                                {
                                    escapeCarId = spawnObject( 2, 0, 0, false );
                                    objects[ escapeCarId ][ 1 ] = 4;
                                    setOnPath( escapeCarId, objects[ high ][ 2 ], 2 );
                                }
                                if( objects[ high ][ 1 ] == 3 )
                                    objects[ escapeCarId ][ 2 ] = 5;
                                objects[ high ][ 14 ] |= 1;
                                second = objects[ second ][ 4 ];
                                continue;

                            // Reaching the exit ends the level; on level 3 it also needs item 7.
                            // The time excluding pauses is added up, and ownedItems and foamCharges
                            // are handed to the game.
                            case 11:
                                if( levelId == 3 && ( ownedItems & 0x80 ) == 0 )
                                    break;
                                lastSegment = System.currentTimeMillis() - startTimestamp - pausedTime;
                                game.soundManager.playSound( 1 );
                                totalTime += lastSegment;
                                game.saveData[ 4 ] = ownedItems;
                                game.saveData[ 5 ] = foamCharges;
                                levelId++;
                                if( isVictoryStage )
                                {
                                    mode = 2;
                                    game.levelInProgress = false;
                                }
                                else
                                {
                                    game.introScreen.step = levelId;
                                    game.levelInProgress = false;
                                }
                                game.introScreen.setState( 16, 0 );
                                game.screenState = 2;
                                break;

                            default:
                                break;
                            }
                        }
                        // Both objects are solid (flag 4).
                        if( ( objects[ low ][ 14 ] & objects[ high ][ 14 ] & 4 ) != 0 )
                        {
                            if( objects[ low ][ 0 ] == 1 )
                            {
                                if( objects[ high ][ 0 ] == 2 )
                                {
                                    // An alert enemy catches the player: drowning in the flooded
                                    // area, a fight elsewhere. On the rail stage vehicles (kind 3
                                    // and up) crash instead.
                                    if( !isVictoryStage && objects[ high ][ 2 ] < 8 )
                                    {
                                        cutsceneActive = true;
                                        if( isInFloodedArea( playerObjectId ) )
                                        {
                                            wearingDivingGear = false;
                                            cutsceneType = 2;
                                            game.soundManager.playSound( 7 );
                                        }
                                        else
                                        {
                                            cutsceneType = 1;
                                            game.soundManager.playSound( 0 );
                                        }
                                        return;
                                    }
                                    if( objects[ high ][ 1 ] >= 3 )
                                    {
                                        startCrashCutscene( high );
                                        return;
                                    }
                                }
                                // Touching a type 4 object in state 0 stops the player and starts
                                // its timer.
                                if( objects[ high ][ 0 ] == 4 && objects[ high ][ 2 ] == 0 )
                                {
                                    stopPlayer();
                                    if( objects[ high ][ 15 ] == 0 )
                                        objects[ high ][ 15 ]++;
                                }
                            }
                            if( objects[ low ][ 0 ] == 2 && objects[ high ][ 0 ] == 2 )
                                deflectEnemy( low, high );
                            // Push both away from their midpoint by the per-type shift until the
                            // octagonal distance estimate, the larger gap plus a quarter of the
                            // smaller, reaches the contact size. Each axis move into a blocked
                            // cell is undone. Example: gaps of 30 and 40 pixels estimate 47.
                            int distance;
                            do
                            {
                                int lowX = objects[ low ][ 5 ];
                                int lowY = objects[ low ][ 6 ];
                                int highX = objects[ high ][ 5 ];
                                int highY = objects[ high ][ 6 ];
                                int midX = lowX + highX >> 1;
                                int midY = lowY + highY >> 1;
                                if( ( objects[ low ][ 14 ] & 0x200 ) == 0 )
                                {
                                    objects[ low ][ 5 ] += objects[ low ][ 5 ] - midX >> pushShifts[ objects[ low ][ 0 ] ];
                                    if( blocked[ objects[ low ][ 6 ] >> 13 ][ objects[ low ][ 5 ] >> 13 ] )
                                        objects[ low ][ 5 ] = lowX;
                                    objects[ low ][ 6 ] += objects[ low ][ 6 ] - midY >> pushShifts[ objects[ low ][ 0 ] ];
                                    if( blocked[ objects[ low ][ 6 ] >> 13 ][ objects[ low ][ 5 ] >> 13 ] )
                                        objects[ low ][ 6 ] = lowY;
                                }
                                if( ( objects[ high ][ 14 ] & 0x200 ) == 0 )
                                {
                                    objects[ high ][ 5 ] += objects[ high ][ 5 ] - midX >> pushShifts[ objects[ high ][ 0 ] ];
                                    if( blocked[ objects[ high ][ 6 ] >> 13 ][ objects[ high ][ 5 ] >> 13 ] )
                                        objects[ high ][ 5 ] = highX;
                                    objects[ high ][ 6 ] += objects[ high ][ 6 ] - midY >> pushShifts[ objects[ high ][ 0 ] ];
                                    if( blocked[ objects[ high ][ 6 ] >> 13 ][ objects[ high ][ 5 ] >> 13 ] )
                                        objects[ high ][ 6 ] = highY;
                                }
                                int gapX = objects[ low ][ 5 ] - objects[ high ][ 5 ];
                                if( gapX < 0 )
                                    gapX = -gapX;
                                int gapY = objects[ low ][ 6 ] - objects[ high ][ 6 ];
                                if( gapY < 0 )
                                    gapY = -gapY;
                                if( gapX > gapY )
                                    distance = gapX + ( gapY >> 2 );
                                else
                                    distance = gapY + ( gapX >> 2 );
                            }
                            while( distance < reach );
                        }
                        // Path walkers recompute their target after contact.
                        if( objects[ low ][ 0 ] == 2 && objects[ low ][ 2 ] == 5 && objects[ low ][ 1 ] != 4 )
                            chooseTarget( low );
                        if( objects[ high ][ 0 ] == 2 && objects[ high ][ 2 ] == 5 && objects[ high ][ 1 ] != 4 )
                            chooseTarget( high );
                    }
                }
                second = objects[ second ][ 4 ];
            }
            first = objects[ first ][ 4 ];
        }
    }

    /**
     * Starts the crash cutscene with dust 8 pixels ahead of the vehicle, or of the player when the
     * vehicle is stunned, in screen coordinates.
     */
    private void startCrashCutscene( int id )
    {
        cutsceneActive = true;
        cutsceneType = 3;
        int source = id;
        if( objects[ id ][ 2 ] == 8 )
            source = playerObjectId;
        cutsceneX = ( objects[ source ][ 5 ] >> 8 ) - camX;
        cutsceneY = 32 + ( objects[ source ][ 6 ] >> 8 ) - camY;
        int dir = objects[ source ][ 7 ];
        cutsceneX += dirDX[ dir ] * 32 >> 10;
        cutsceneY -= dirDX[ dir + 2 ] * 32 >> 10;
        game.soundManager.playSound( 0 );
    }

    /**
     * Two enemies met. If the first is patrolling or stunned the roles swap; the one then second
     * is turned 90 degrees right of the other's facing and moved 6 pixels, or turned opposite the
     * other's facing and moved if that is blocked, and retargets.
     */
    private void deflectEnemy( int first, int second )
    {
        if( isVictoryStage )
            return;
        if( objects[ first ][ 2 ] == 5 || objects[ first ][ 2 ] == 8 )
        {
            int swap = first;
            first = second;
            second = swap;
        }
        objects[ second ][ 7 ] = objects[ first ][ 7 ] + 2 & 7;
        if( move( second, 1536 ) )
        {
            objects[ second ][ 7 ] = objects[ first ][ 7 ] + 4 & 7;
            move( second, 1536 );
        }
        chooseTarget( second );
    }

    /**
     * Explosion of the given kind at fixed-point x, y lasting 7 frames; state 3 draws both rings.
     */
    private final int spawnExplosion( int x, int y, int kind )
    {
        int id = spawnObject( 8, x, y, false );
        objects[ id ][ 2 ] = 3;
        objects[ id ][ 12 ] = kind;
        game.soundManager.playSound( 0 );
        objects[ id ][ 11 ] = 7;
        return id;
    }

    /**
     * Draws every active object by type at its screen position, with the panel's 32 added. With
     * waterLevel above 64, four widening half rings are drawn first at a point near cell 20, 31.
     */
    private final void drawObjects()
    {
        if( waterLevel > 64 )
        {
            setHudClip();
            int x = cellCenterX( 20 ) - 16 - camX;
            int y = cellCenterY( 31 ) - camY + 32;
            int radius = frameTimer & 0xf;
            for( int ring = 0; ring < 4; ring++ )
            {
                // Ring colour fades with radius and water level.
                int color = 255 - ( ( radius << 2 ) * ( waterLevel + 64 ) >> 8 ) << 8 | 0xff;
                screen.setColor( color );
                screen.drawArc( x - radius, y - radius, radius << 1, radius << 1, 90, -180 );
                radius += 16;
            }
        }
        for( int id = activeHead; id != -1; id = objects[ id ][ 4 ] )
        {
            int x = ( objects[ id ][ 5 ] >> 8 ) - camX;
            int y = ( objects[ id ][ 6 ] >> 8 ) - camY + 32;
            setHudClip();
            switch( objects[ id ][ 0 ] )
            {
            // Bubble: one ring growing with age, with a second inner ring for ages 5 to 12.
            case 0:
                {
                    int age = objects[ id ][ 13 ];
                    int radius = 4 + age + ( waterLevel - 64 >> 4 );
                    int base = 255;
                    int fade;
                    if( age > 12 )
                    {
                        radius -= 4;
                        fade = age - 4 - 1 << 4;
                    }
                    else
                    {
                        fade = age - 1 << 4;
                    }
                    screen.setColor( base - fade << 8 | 0xff );
                    screen.drawArc( x - radius, y - radius, radius << 1, radius << 1, 0, 360 );
                    if( age > 4 && age <= 12 )
                    {
                        int innerBase = 255;
                        radius -= 4;
                        screen.setColor( innerBase - ( age - 4 - 1 << 4 ) << 8 | 0xff );
                        screen.drawArc( x - radius, y - radius, radius << 1, radius << 1, 0, 360 );
                    }
                    break;
                }

            case 1:
                {
                    // The train sprite shows its front, so a reversing train is drawn flipped
                    // back.
                    if( isVictoryStage )
                    {
                        int trainDir = objects[ id ][ 7 ];
                        if( objects[ id ][ 2 ] == 2 )
                            trainDir = trainDir + 4 & 7;
                        drawSprite( IMG_LOCOMOTIVE, 32, x, y, trainDir );
                        break;
                    }
                    // Walking player: legs, body (armed when foam is selected and not cooling
                    // down), then the head 4 pixels behind the body centre, replaced by the diving
                    // helmet when worn.
                    drawLegs( id, x, y );
                    if( selectedItem != 2 )
                        drawSprite( playerSpriteBase + 1, 32, x, y, objects[ id ][ 7 ] );
                    else if( itemCooldown == 0 )
                        drawSprite( playerSpriteBase + 2, 32, x, y, objects[ id ][ 7 ] );
                    else
                        drawSprite( playerSpriteBase + 1, 32, x, y, objects[ id ][ 7 ] );
                    int dir = objects[ id ][ 7 ];
                    int headX = x - ( dirDX[ dir ] >> 6 );
                    int headY = y + ( dirDX[ dir + 2 ] >> 6 );
                    int head = headDirection( id );
                    if( wearingDivingGear )
                    {
                        drawSprite( IMG_DIVING_HELMET, 24, headX, headY, head );
                        break;
                    }
                    drawSprite( playerSpriteBase, 24, headX, headY, head );
                    break;
                }

            case 2:
                {
                    // Vehicles (kinds 3 and 4) use the images starting at IMG_POLICE_CAR.
                    if( objects[ id ][ 1 ] >= 3 )
                    {
                        drawSprite( IMG_POLICE_CAR + objects[ id ][ 1 ] - 3, 32, x, y, objects[ id ][ 7 ] );
                        break;
                    }
                    // View cones are hidden on the hardest setting, during cutscenes and for
                    // stunned or netted enemies. Without alpha, the outline of the 110-pixel arc
                    // and its two edge lines are drawn.
                    if( objects[ id ][ 2 ] < 8 && !cutsceneActive && game.saveData[ 1 ] != 2 )
                    {
                        if( alphaViewCone )
                        {
                            directScreen.setARGBColor( 1073676288 );
                            int look = objects[ id ][ 7 ] + objects[ id ][ 17 ] & 7;
                            screen.fillArc( x - 110, y - 110, 220, 220, arcAngles[ look ], -90 );
                        }
                        else
                        {
                            screen.setColor( 16711680 );
                            int look = objects[ id ][ 7 ] + objects[ id ][ 17 ] & 7;
                            screen.drawArc( x - 110, y - 110, 220, 220, arcAngles[ look ], -90 );
                            look--;
                            int leftDir = look & 7;
                            int leftX = x + ( dirDX[ leftDir ] * 220 >> 9 );
                            int leftY = y - ( dirDX[ leftDir + 2 & 7 ] * 220 >> 9 );
                            screen.drawLine( x, y, leftX, leftY );
                            leftDir += 2;
                            int rightDir = leftDir & 7;
                            int rightX = x + ( dirDX[ rightDir ] * 220 >> 9 );
                            int rightY = y - ( dirDX[ rightDir + 2 & 7 ] * 220 >> 9 );
                            screen.drawLine( x, y, rightX, rightY );
                        }
                    }
                    int dir = objects[ id ][ 7 ];
                    int headX = x - ( dirDX[ dir ] >> 6 );
                    int headY = y + ( dirDX[ dir + 2 ] >> 6 );
                    boolean visible = objects[ id ][ 2 ] != 9;
                    // A netted enemy disappears from frame 4 of the net.
                    if( objects[ id ][ 2 ] == 9 )
                        visible = objects[ id ][ 15 ] < 4;
                    if( visible )
                    {
                        drawLegs( id, x, y );
                        // Heads follow IMG_ENEMIES, two images per kind; kind 2 takes its head at
                        // IMG_ENEMIES + 4 and uses IMG_GUARD_BODY, and the target wears the mask
                        // when flooded.
                        int headImage = IMG_ENEMIES + ( objects[ id ][ 1 ] << 1 );
                        int bodyImage;
                        if( objects[ id ][ 1 ] == 2 )
                            bodyImage = IMG_GUARD_BODY;
                        else
                            bodyImage = headImage + 1;
                        drawSprite( bodyImage, 32, x, y, objects[ id ][ 7 ] );
                        int head = headDirection( id );
                        if( id == targetObjectId && isInFloodedArea( targetObjectId ) )
                            headImage = IMG_DIVING_MASK;
                        drawSprite( headImage, 24, headX, headY, head );
                    }
                    // Stunned: a star 16 pixels from the head in the slot 15 direction.
                    if( objects[ id ][ 2 ] == 8 )
                    {
                        int star = objects[ id ][ 15 ];
                        int starX = headX + ( dirDX[ star ] >> 4 );
                        int starY = headY + ( dirDX[ star + 2 ] >> 4 );
                        screen.setColor( 16776960 );
                        screen.fillArc( starX - 2, starY - 2, 4, 4, 0, 360 );
                    }
                    if( objects[ id ][ 2 ] == 9 )
                        drawSprite( IMG_NET, 32, x, y, objects[ id ][ 15 ] );
                    break;
                }

            case 3:
                drawSprite( IMG_NET, 32, x, y, 0 );
                break;

            // Type 4: a knob 8 pixels from its base in its direction, with a lamp whose colour
            // changes in state 1.
            case 4:
                {
                    int radius = 8;
                    int color = 0;
                    int baseX = x;
                    int baseY = y;
                    int knobX = x + ( dirDX[ objects[ id ][ 7 ] ] >> 3 );
                    int knobY = y - ( dirDX[ objects[ id ][ 7 ] + 2 ] >> 3 );
                    screen.setColor( color );
                    screen.fillArc( knobX - radius, knobY - radius, radius << 1, radius << 1, 0, 360 );
                    screen.drawLine( knobX, knobY, baseX, baseY );
                    radius -= 2;
                    int lamp = 16711680;
                    if( objects[ id ][ 2 ] == 1 )
                        lamp = 65280;
                    screen.setColor( lamp );
                    screen.fillArc( knobX - radius, knobY - radius, radius << 1, radius << 1, 0, 360 );
                    break;
                }

            // Containers: sprite column by open state and row by slot 11; an open box shows its
            // item.
            case 5:
                setHudClip();
                drawSpriteFrame( IMG_CONTAINERS, 32, x, y, objects[ id ][ 2 ], objects[ id ][ 11 ] );
                if( objects[ id ][ 2 ] == 1 && objects[ id ][ 1 ] != -1 )
                    drawIcon( IMG_ITEMS, 20, x, y, objects[ id ][ 1 ] );
                break;

            // Explosion: sprite frame by age, then rings of radius 4 × age and, in state 3, 8 ×
            // age, both fading with age.
            case 8:
                {
                    drawSprite( IMG_EXPLOSION, 16, x, y, objects[ id ][ 13 ] );
                    if( objects[ id ][ 2 ] <= 0 )
                        break;
                    setHudClip();
                    int age = objects[ id ][ 13 ];
                    int shade = 255 - ( age << 3 );
                    screen.setColor( 255, shade, shade );
                    int radius = age << 2;
                    screen.drawArc( x - radius, y - radius, radius << 1, radius << 1, 0, 360 );
                    if( objects[ id ][ 2 ] < 3 )
                        break;
                    int outerShade = 255 - ( age << 4 );
                    screen.setColor( 255, outerShade, outerShade );
                    int outerRadius = age << 3;
                    screen.drawArc( x - outerRadius, y - outerRadius, outerRadius << 1, outerRadius << 1, 0, 360 );
                    break;
                }

            case 9:
                drawSprite( IMG_FOAM, 16, x, y, objects[ id ][ 15 ] );
                break;

            // Table icon: 13 in state 0, item 1 in state 1, none in state 2.
            case 10:
                {
                    setHudClip();
                    screen.drawImage( spriteImages[ IMG_TABLE ], x - 17, y - 17, Graphics.TOP | Graphics.LEFT );
                    int icon = -1;
                    switch( objects[ tableObjectId ][ 2 ] )
                    {
                    case 0:
                        icon = 13;
                        break;

                    case 1:
                        icon = 1;
                        break;

                    default:
                        break;
                    }
                    if( icon != -1 )
                        drawIcon( IMG_ITEMS, 20, x, y, icon );
                    break;
                }

            // Four bomb frames, one per pair of directions.
            case 13:
                setHudClip();
                drawSprite( IMG_BOMB, 32, x, y, objects[ id ][ 7 ] >> 1 );
                break;

            // While the player is near a junction, every junction shows its current direction.
            case 14:
                if( objects[ id ][ 10 ] != -1 && nearJunctionId != -1 )
                    drawSprite( IMG_JUNCTION, 12, ( objects[ id ][ 8 ] >> 8 ) - camX, ( objects[ id ][ 9 ] >> 8 ) - camY + 32, ( objects[ id ][ 10 ] >> 1 ) - 2 );
                break;

            default:
                break;
            }
        }
        screen.setClip( 0, 0, 176, 208 );
    }

    /**
     * Standing shows column 1; walking folds the six-step cycle into 0, 1, 2, 3, 2, 1. The row is
     * the facing.
     */
    private final void drawLegs( int id, int x, int y )
    {
        if( ( objects[ id ][ 14 ] & 8 ) == 0 )
        {
            drawSpriteFrame( IMG_LEGS, 32, x, y, 1, objects[ id ][ 7 ] );
            return;
        }
        int frame = objects[ id ][ 13 ] >> 8;
        if( frame > 3 )
            frame = 6 - frame;
        drawSpriteFrame( IMG_LEGS, 32, x, y, frame, objects[ id ][ 7 ] );
    }

    // Lets idle characters glance left and right now and then.
    private final int headDirection( int id )
    {
        int dir = objects[ id ][ 7 ];
        // Only in normal play, after 20 idle frames, and for enemies only while patrolling. On
        // even idle counts a 1 in 8 chance changes the turn: a turned head returns to centre and a
        // centred one turns one step left or right at random. Otherwise the turn resets to 0.
        if( mode == 0 && objects[ id ][ 16 ] >= 20 && ( objects[ id ][ 0 ] != 2 || objects[ id ][ 2 ] == 5 ) )
        {
            if( ( randomBytes[ randomIndex++ & 0xff ] & 7 ) == 0 && ( objects[ id ][ 16 ] & 1 ) == 0 )
            {
                if( objects[ id ][ 17 ] != 0 )
                {
                    objects[ id ][ 17 ] = 0;
                    return dir;
                }
                if( ( randomBytes[ randomIndex++ & 0xff ] & 1 ) == 0 )
                    objects[ id ][ 17 ] = 1;
                else
                    objects[ id ][ 17 ] = -1;
            }
            return dir + objects[ id ][ 17 ] & 7;
        }
        objects[ id ][ 17 ] = 0;
        return dir;
    }

    /**
     * Draws frame number frame of a horizontal strip of size-pixel frames centred on x, y, clipped
     * below the panel, then restores the map view clip.
     */
    private final void drawSprite( int image, int size, int x, int y, int frame )
    {
        int left = x - ( size >> 1 );
        int top = y - ( size >> 1 );
        if( left >= -size && left <= 176 && top >= 32 - size && top <= 208 )
        {
            int frameX = frame * size;
            if( top < 32 )
                screen.setClip( left, 32, size, size );
            else
                screen.setClip( left, top, size, size );
            screen.drawImage( spriteImages[ image ], left - frameX, top, Graphics.TOP | Graphics.LEFT );
            screen.setClip( 0, 32, 176, 208 );
            return;
        }
    }

    /**
     * Like drawSprite with a grid of frames by column and row, trimming the clip height at the
     * panel line.
     */
    private final void drawSpriteFrame( int image, int size, int x, int y, int column, int row )
    {
        int left = x - ( size >> 1 );
        int top = y - ( size >> 1 );
        if( left >= -size && left <= 176 && top >= 32 - size && top <= 208 )
        {
            int frameX = column * size;
            int frameY = row * size;
            if( top < 32 )
                screen.setClip( left, 32, size, size - 32 + top );
            else
                screen.setClip( left, top, size, size );
            screen.drawImage( spriteImages[ image ], left - frameX, top - frameY, Graphics.TOP | Graphics.LEFT );
            screen.setClip( 0, 32, 176, 208 );
            return;
        }
    }

    /**
     * Like drawSprite without the panel limit, so it can draw onto the panel.
     */
    private final void drawIcon( int image, int size, int x, int y, int frame )
    {
        int left = x - ( size >> 1 );
        int top = y - ( size >> 1 );
        if( left >= -size && left <= 176 && top >= -size && top <= 208 )
        {
            int frameX = frame * size;
            screen.setClip( left, top, size, size );
            screen.drawImage( spriteImages[ image ], left - frameX, top, Graphics.TOP | Graphics.LEFT );
            screen.setClip( 0, 32, 176, 208 );
            return;
        }
    }

    /**
     * Reads STRING_COUNT UTF strings from /common.dat after skipping a byte, an int and a byte,
     * the same header shape loadLevel reads. Any failure becomes an IllegalStateException.
     */
    final void loadStrings()
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream( getClass().getResourceAsStream( "/common.dat" ) );
            stream.readByte();
            stream.readInt();
            stream.readByte();
            strings = new String[ STRING_COUNT ];
            for( int i = 0; i < STRING_COUNT; i++ )
                strings[ i ] = stream.readUTF();
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e.toString() );
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch( Exception e ) {}
        }
    }

    /**
     * Loads both tile sheets; selectTileSet picks one per level.
     */
    final void loadTileSets()
    {
        try
        {
            railroadTiles = Image.createImage( "/tiles_railroad.png" );
            bunkerTiles = Image.createImage( "/tiles_bunker.png" );
            return;
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e.toString() );
        }
    }

    /**
     * The rail stage uses the railroad sheet and other levels the bunker sheet; tileSetId avoids
     * reassigning an unchanged choice.
     */
    private final void selectTileSet()
    {
        if( !isVictoryStage )
        {
            if( tileSetId != 1 )
            {
                tileSetId = 1;
                currentTiles = bunkerTiles;
            }
        }
        else if( tileSetId != 2 )
        {
            tileSetId = 2;
            currentTiles = railroadTiles;
        }
    }

    /**
     * Prepares 28 depth strips per direction. Insets shrink from 24 to 3 pixels (24 - i × 22 / 28)
     * and strips are 144 minus twice the inset, from 96 to 138 pixels. The strips start blank
     * until restoreWallSegments fills them.
     */
    final void createWallSegments()
    {
        try
        {
            wallImageH = Image.createImage( "/wall_h.png" );
            wallImageV = Image.createImage( "/wall_v.png" );
        }
        catch( Exception e )
        {
            throw new IllegalStateException();
        }
        wallInset = new int[ 28 ];
        for( int i = 0; i < 28; i++ )
            wallInset[ i ] = 24 - i * 22 / 28;
        wallLengths = new int[ 28 ];
        for( int i = 0; i < 28; i++ )
        {
            int length = 144 - wallInset[ i ] * 2;
            wallLengths[ i ] = length;
            try
            {
                wallSegsH[ i ] = Image.createImage( length, 2 );
                wallSegsV[ i ] = Image.createImage( 2, length );
            }
            catch( Exception e ) {}
        }
    }

    /**
     * Copies strips 0 to count - 1 from the wall textures: strip i takes row i of the horizontal
     * texture from its inset, and column i of the vertical one. This also removes flood tints.
     */
    final void restoreWallSegments( int count )
    {
        for( int pass = 0; pass < 2; pass++ )
        {
            for( int row = 0; row < count; row++ )
            {
                int inset = wallInset[ row ];
                switch( pass )
                {
                case 0:
                    wallSegsH[ row ].getGraphics().drawImage( wallImageH, -inset, -row, Graphics.TOP | Graphics.LEFT );
                    break;

                case 1:
                    wallSegsV[ row ].getGraphics().drawImage( wallImageV, -row, -inset, Graphics.TOP | Graphics.LEFT );
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Reads /<levelId>.dat: a section count, then for each section an int length, one skipped byte
     * and the data. Section 0 is the 1600 cell codes row by row, section 1 the paths and section 2
     * the objects, which must follow the paths because setOnPath reads them.
     */
    private final void loadLevel()
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream( getClass()
                    .getResourceAsStream( new StringBuffer().append( "/" ).append( levelId ).append( ".dat" ).toString() ) );
            byte sectionCount = stream.readByte();
            for( int i = 0; i < sectionCount; i++ )
            {
                int sectionLength = stream.readInt();
                stream.readByte();
                switch( i )
                {
                case 0:
                    {
                        int row = 0;
                        int col = 0;
                        while( row < 40 )
                        {
                            cellTypes[ row ][ col ] = stream.readByte();
                            if( ++col >= 40 )
                            {
                                col = 0;
                                row++;
                            }
                        }
                        break;
                    }

                case 1:
                    {
                        // Path and point counts are unsigned bytes and each coordinate byte is
                        // multiplied by 8, giving 0 to 2040 pixels.
                        int pathCount = stream.read();
                        pathPoints = new short[ pathCount ][];
                        for( int path = 0; path < pathCount; path++ )
                        {
                            int pointCount = stream.read();
                            pathPoints[ path ] = new short[ pointCount ];
                            for( int n = 0; n < pointCount; n++ )
                                pathPoints[ path ][ n ] = ( short )( stream.read() << 3 );
                        }
                        // Rail stage: two path y values are moved down by 48 and 16 pixels.
                        if( isVictoryStage )
                            pathPoints[ 0 ][ 3 ] += 48;
                        if( isVictoryStage )
                            pathPoints[ 3 ][ 3 ] += 16;
                        break;
                    }

                case 2:
                    {
                        byte[] data = new byte[ sectionLength ];
                        stream.read( data );
                        parseObjects( data );
                        break;
                    }

                default:
                    break;
                }
            }
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e.toString() );
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch( Exception e ) {}
        }
    }

    /**
     * Pixel centre of a column or row: 32 × index + 16.
     */
    private final short cellCenterX( int col )
    {
        return ( short )( col * 32 + 16 );
    }

    private final short cellCenterY( int row )
    {
        return ( short )( row * 32 + 16 );
    }
}
