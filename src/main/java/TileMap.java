/*
 * Holds a level's two tile layers and the object tables placed on them, keeps a camera over that
 * world, draws the view and answers the tile and object collision queries of the game. loadLevel
 * clears the previous level, fills the per-level tables and reads two map files through loadMap,
 * which sets the shared static map size, tile size and layer bytes that the drawing and lookups
 * depend on, so it has to run before them. The camera is moved by followTarget or snapCamera;
 * paint then draws either queued layers or the wrap-around back buffer that drawViewport and
 * drawTileRange keep current, and it also steps movers, triggers and checkpoints. A tile byte
 * packs an id in its low six bits and a frame in bits 6 and 7, and collision queries test
 * attribute bits of layer-0 ids. updateEntities and updateCollisions run per-kind state machines
 * over rows laid out as x, y, kind, phase, counter, width, height.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// -----------------------------------------------------------------------
// TileMap: tilemap camera, layer rendering, and object collision detection
// -----------------------------------------------------------------------


public final class TileMap {
	/**
	 * Layer 0 is the one the collision queries read and the only one whose attributes loadMap
	 * keeps; layer 1 is only drawn.
	 */
	static final int DEFAULT_LAYER = 0;

	/**
	 * View size in pixels, set by the constructor; it drives the camera clamps, the culling tests
	 * and the back-buffer size.
	 */
	static int viewWidth;
	static int viewHeight;
	/**
	 * Tile size in pixels: createBuffer sets 16, then every loadMap call overwrites it with the
	 * values in the file.
	 */
	static byte tileWidth;
	static byte tileHeight;
	/**
	 * [0] is the map width in tiles (columns) and [1] its height (rows); the camera clamps
	 * multiply them by the tile size.
	 */
	static int[] mapDims = new int[2];
	/**
	 * Attribute flags for layer 0, indexed by tile id through getTileId; the collision queries
	 * test bits 8 to 15 of these.
	 */
	short[] tileAttributes;
	/**
	 * Per-layer name lists read from the map file and handed to SpriteDrawer right after each
	 * loadMap.
	 */
	String[][] mapStrings = new String[2][];
	/**
	 * World position in pixels of the view's top-left corner; followTarget and snapCamera clamp it
	 * to the map.
	 */
	static int cameraX;
	static int cameraY;
	/**
	 * Outputs of hitPlatform: the y to land on and the per-frame motion of the platform that was
	 * hit, zero while that platform pauses.
	 */
	short landY;
	short reserved;
	byte landDx;
	byte landDy;
	/**
	 * Two static tile layers stored column by column: the byte for column c, row r sits at c *
	 * mapDims[1] + r, and -1 marks an empty cell. Example with 30 rows: tile (2, 5) is at index
	 * 65.
	 */
	static byte[][] mapData = new byte[2][];
	byte levelIndex;
	short pickups[][];
	short doors[][];
	/**
	 * Hazard rows read by hitsHazard: [0] and [1] position, [2] kind, [4] and [5] size; only kinds
	 * 3 and 8 block.
	 */
	short hazards[][];
	/**
	 * Platform rows as used by updatePlatforms and hitPlatform: [0] and [1] position, [2] step
	 * counter, [3] phase (1 moving, 2 pausing), [4] and [5] step sizes, [6] and [8] x and y signs,
	 * [7] steps per leg.
	 */
	short platforms[][];
	short sprites[][];
	CombatScreen game;

	/**
	 * Mover rows of 11 ints: [0] and [1] anchor, [2] phase (0 idle, 1 moving, 2 finished), [3]
	 * segment count, [4] and [5] current position, [6] and [7] step per frame, [8] steps taken,
	 * [9] steps in total, [10] drawing direction flag.
	 */
	int movers[][];
	/**
	 * Built by updateScreenRects: the span each platform covers over one leg of its travel.
	 */
	static short screenRects[][];
	/**
	 * Marker rows in tile units: [0] column, [1] row, [2] kind, which picks the picture in
	 * drawSprites.
	 */
	short markers[][];

	/**
	 * Equals Graphics.TOP | Graphics.LEFT (16 + 4).
	 */
	public static final byte ANCHOR_LEFT_TOP = 20;
	/**
	 * Focus distances for followTarget: the target is held focusX from the left edge when facing
	 * left, focusX from the right edge when facing right, and focusY below the top edge.
	 */
	static int focusX = 110;
	static int focusY = 160;
	/**
	 * Camera position as it was before the latest followTarget call.
	 */
	static int prevCameraX;
	static int prevCameraY;
	/**
	 * Shared scroll position of drawScrollingBand, kept between calls within (-image width, 0].
	 */
	static int scrollX = 0;
	/**
	 * Wrap-around back buffer for drawViewport: tile column x is drawn at (x * tileWidth) %
	 * bufferWidth, so scrolling only has to redraw the columns and rows that come into view.
	 */
	Image buffer;
	int bufferWidth; // real-width of the back-buffer
	int bufferHeight; // real-height of the back-buffer
	/**
	 * Makes the next drawViewport call redraw the whole visible range; set by loadLevel and
	 * createBuffer.
	 */
	boolean dirty;
	/**
	 * Inclusive tile range the buffer currently holds; drawViewport compares it with the new range
	 * to find what scrolled in.
	 */
	int lastTileX;
	int lastTileY;
	int lastEndX;
	int lastEndY;
	/**
	 * Spawn rows for levels 2 and 20, laid out as updateEntities and updateCollisions index them:
	 * [0] and [1] position, [2] kind, [3] phase, [4] counter, [5] and [6] size.
	 */
	short spawnPoints[][];
	/**
	 * Shared counter shown as a 40-pixel bar by kind-8 entities and lowered by kind-8 hits;
	 * loadLevel resets it to 10 for levels 2 and 20.
	 */
	static int ammo = 10;

	/**
	 * Drops the per-level tables and replaces the layers with two empty slots for loadMap to fill;
	 * tileAttributes, mapStrings and the camera are kept. System.gc() then asks the VM to reclaim
	 * the discarded arrays before the next level allocates new ones.
	 */
	public void clearLayers() {
		mapData = new byte[2][];
		pickups = null;
		doors = null;
		hazards = null;
		platforms = null;
		screenRects = null;
		sprites = null;
		spawnPoints = null;
		movers = null;
		triggers = null;
		checkpoints = null;
		portals = null;
		markers = null;
		System.gc();
	}

	/**
	 * The buffer is created before any map is loaded, so createBuffer sizes it with 16-pixel
	 * tiles; the view size has to be stored first because the buffer size is derived from it.
	 */
	public TileMap(int width, int height, CombatScreen game) {
		viewWidth = width;
		viewHeight = height;
		createBuffer();
		setCameraPosition(0, 0);
		this.game = game;
	}

	public static void setCameraPosition(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Converts rows from tiles to pixels in place: x becomes x * 16 + 5 and y becomes y * 16, so
	 * {16, 11} becomes {261, 176}. The rows are overwritten, so each array must pass through here
	 * only once; null is ignored.
	 */
	public void toPixelCoords(short coordinates[][]) {
		if (coordinates == null) {
			return;
		}
		for (int i = 0; i < coordinates.length; i++) {
			coordinates[i][0] = (short) (coordinates[i][0] * 16 + 5);
			coordinates[i][1] = (short) (coordinates[i][1] * 16);
		}
	}

	/**
	 * The order matters: dirty is set so the next drawViewport redraws everything, clearLayers
	 * drops the old level, and each case then fills its tables and calls loadMap for a layer
	 * before passing that layer's names to SpriteDrawer, because loadMap is what fills mapStrings.
	 * An index without a case only clears.
	 */
	public void loadLevel(int levelIndex) {
		dirty = true;
		this.levelIndex = (byte) levelIndex;
		clearLayers();
		switch (levelIndex) {
		case 0:
			// Rows are {column, row, kind} in tiles; drawSprites multiplies the position by 16.
			markers = (new short[][] { { 14, 15, 2 }, { 46, 14, 2 }, { 64, 16, 2 }, { 89, 9, 2 }, { 155, 17, 2 },
					{ 56, 25, 3 }, { 56, 18, 6 }, { 39, 20, 4 }, { 74, 25, 5 }, { 135, 25, 5 }, { 164, 25, 4 } });
			loadMap("map0_1.dat", 0);
			// Level 0 loads images through loadMap0Images, levels 8 to 18 through loadMap2Images,
			// and the others with maps through loadImageBundle.
			SpriteDrawer.loadMap0Images(mapStrings[0], 1);
			loadMap("map0.dat", 1);
			SpriteDrawer.loadMap0Images(mapStrings[1], 2);
			// Trigger rows are already in pixels: [0] and [1] position, [3] phase, [4] counter,
			// read by updateTriggers and drawTriggers.
			triggers = (new short[][] { { 500, 351, 0, 0, 0, 0 }, { 530, 351, 0, 0, 0, 0 }, { 560, 351, 0, 0, 0, 0 },
					{ 320, 351, 0, 0, 0, 0 }, { 350, 351, 0, 0, 0, 0 }, { 380, 351, 0, 0, 0, 0 },
					{ 1410, 367, 0, 0, 0, 0 }, { 1440, 367, 0, 0, 0, 0 }, { 1470, 367, 0, 0, 0, 0 },
					{ 1560, 319, 0, 0, 0, 0 }, { 1590, 319, 0, 0, 0, 0 }, { 1620, 319, 0, 0, 0, 0 },
					{ 1420, 255, 0, 0, 0, 0 }, { 1450, 255, 0, 0, 0, 0 }, { 1480, 255, 0, 0, 0, 0 } });
			break;

		case 1:
			triggers = (new short[][] { { 334, 495, 0, 0, 0, 0 }, { 354, 495, 0, 0, 0, 0 }, { 374, 495, 0, 0, 0, 0 },
					{ 394, 495, 0, 0, 0, 0 }, { 524, 351, 0, 0, 0, 0 }, { 544, 351, 0, 0, 0, 0 }, { 564, 351, 0, 0, 0, 0 },
					{ 584, 351, 0, 0, 0, 0 }, { 1590, 415, 0, 0, 0, 0 }, { 1610, 415, 0, 0, 0, 0 }, { 1630, 415, 0, 0, 0, 0 },
					{ 1650, 415, 0, 0, 0, 0 } });
			// Example: once triggered, the first mover steps 8 right and 8 down for 28 frames and
			// ends 224 pixels away, at (1147, 373).
			movers = (new int[][] { { 923, 149, 0, 16, 923, 149, 8, 8, 0, 28, 0 }, { 2219, 373, 0, 17, 2219, 373, 8, 8, 0, 28, 0 } });
			// Builds the name map1.dat from the index.
			loadMap((new StringBuffer()).append("map").append(levelIndex).append(".dat").toString(), 0);
			SpriteDrawer.loadImageBundle(mapStrings[0], 1);
			loadMap("map1_1.dat", 1);
			SpriteDrawer.loadImageBundle(mapStrings[1], 2);
			break;
		case 2:
		case 20:
			// Levels 2 and 20 load no map file and only set ammo and the spawn rows, so mapData
			// keeps the two empty slots from clearLayers and the dimensions from the previous load
			// stay in place.
			ammo = 10;
			// Rows are {x, y, kind, 0, 0, 0, 0}: a pixel position and a kind from 0 to 8 that
			// selects a case in updateEntities and updateCollisions; the zeros are the phase,
			// counter and size, which change at run time.
			spawnPoints = (new short[][] { { 332, 244, 0, 0, 0, 0, 0 }, { 352, 238, 0, 0, 0, 0, 0 }, { 1360, 233, 0, 0, 0, 0, 0 }, 
				{ 1385, 239, 0, 0, 0, 0, 0 }, { 1369, 243, 0, 0, 0, 0, 0 }, { 1474, 297, 0, 0, 0, 0, 0 }, { 1493, 289, 0, 0, 0, 0, 0 },
				{ 1490, 204, 0, 0, 0, 0, 0 }, { 1728, 269, 0, 0, 0, 0, 0 }, { 1751, 270, 0, 0, 0, 0, 0 }, { 1745, 278, 0, 0, 0, 0, 0 },
				{ 1776, 274, 0, 0, 0, 0, 0 }, { 2310, 297, 0, 0, 0, 0, 0 }, { 2335, 290, 0, 0, 0, 0, 0 }, { 2327, 298, 0, 0, 0, 0, 0 },
				{ 2360, 286, 0, 0, 0, 0, 0 }, { 2385, 281, 0, 0, 0, 0, 0 }, { 2385, 297, 0, 0, 0, 0, 0 }, { 2474, 228, 0, 0, 0, 0, 0 },
				{ 2491, 241, 0, 0, 0, 0, 0 }, { 2471, 244, 0, 0, 0, 0, 0 }, { 2837, 233, 0, 0, 0, 0, 0 }, { 2858, 236, 0, 0, 0, 0, 0 },
				{ 2841, 246, 0, 0, 0, 0, 0 }, { 3362, 226, 0, 0, 0, 0, 0 }, { 3400, 225, 0, 0, 0, 0, 0 }, { 3438, 225, 0, 0, 0, 0, 0 },
				{ 3476, 225, 0, 0, 0, 0, 0 }, { 3513, 225, 0, 0, 0, 0, 0 }, { 3556, 225, 0, 0, 0, 0, 0 }, { 4632, 299, 0, 0, 0, 0, 0 },
				{ 4670, 287, 0, 0, 0, 0, 0 }, { 4712, 270, 0, 0, 0, 0, 0 }, { 4755, 250, 0, 0, 0, 0, 0 }, { 4793, 230, 0, 0, 0, 0, 0 },
				{ 5354, 231, 0, 0, 0, 0, 0 }, { 5377, 237, 0, 0, 0, 0, 0 }, { 5368, 244, 0, 0, 0, 0, 0 }, { 5805, 202, 0, 0, 0, 0, 0 },
				{ 5829, 295, 0, 0, 0, 0, 0 }, { 5830, 207, 0, 0, 0, 0, 0 }, { 5959, 236, 0, 0, 0, 0, 0 }, { 5984, 236, 0, 0, 0, 0, 0 },
				{ 5938, 236, 0, 0, 0, 0, 0 }, { 6431, 299, 0, 0, 0, 0, 0 }, { 6456, 293, 0, 0, 0, 0, 0 }, { 7249, 294, 0, 0, 0, 0, 0 },
				{ 7273, 290, 0, 0, 0, 0, 0 }, { 7274, 202, 0, 0, 0, 0, 0 }, { 7513, 245, 0, 0, 0, 0, 0 }, { 7536, 239, 0, 0, 0, 0, 0 },
				{ 7532, 248, 0, 0, 0, 0, 0 }, { 7415, 204, 0, 0, 0, 0, 0 }, { 7438, 295, 0, 0, 0, 0, 0 }, { 7440, 206, 0, 0, 0, 0, 0 },
				{ 7865, 271, 0, 0, 0, 0, 0 }, { 7858, 285, 0, 0, 0, 0, 0 }, { 8281, 246, 0, 0, 0, 0, 0 }, { 8306, 236, 0, 0, 0, 0, 0 },
				{ 8306, 246, 0, 0, 0, 0, 0 }, { 8297, 254, 0, 0, 0, 0, 0 }, { 8733, 254, 0, 0, 0, 0, 0 }, { 8758, 250, 0, 0, 0, 0, 0 },
				{ 8783, 239, 0, 0, 0, 0, 0 }, { 9065, 306, 0, 0, 0, 0, 0 }, { 9162, 245, 0, 0, 0, 0, 0 }, { 9589, 229, 0, 0, 0, 0, 0 },
				{ 9612, 232, 0, 0, 0, 0, 0 }, { 9137, 236, 0, 0, 0, 0, 0 }, { 9141, 248, 0, 0, 0, 0, 0 }, { 8944, 231, 0, 0, 0, 0, 0 },
				{ 8969, 238, 0, 0, 0, 0, 0 }, { 836, 240, 1, 0, 0, 0, 0 }, { 864, 241, 1, 0, 0, 0, 0 }, { 859, 249, 1, 0, 0, 0, 0 },
				{ 887, 250, 1, 0, 0, 0, 0 }, { 866, 225, 1, 0, 0, 0, 0 }, { 3814, 302, 1, 0, 0, 0, 0 }, { 3844, 303, 1, 0, 0, 0, 0 },
				{ 4315, 294, 1, 0, 0, 0, 0 }, { 4342, 286, 1, 0, 0, 0, 0 }, { 5199, 242, 1, 0, 0, 0, 0 }, { 5229, 236, 1, 0, 0, 0, 0 },
				{ 5692, 244, 1, 0, 0, 0, 0 }, { 5722, 241, 1, 0, 0, 0, 0 }, { 6661, 241, 1, 0, 0, 0, 0 }, { 6690, 247, 1, 0, 0, 0, 0 },
				{ 7438, 234, 1, 0, 0, 0, 0 }, { 7467, 234, 1, 0, 0, 0, 0 }, { 8061, 229, 1, 0, 0, 0, 0 }, { 8091, 241, 1, 0, 0, 0, 0 },
				{ 8067, 242, 1, 0, 0, 0, 0 }, { 8041, 236, 1, 0, 0, 0, 0 }, { 8448, 297, 1, 0, 0, 0, 0 }, { 8477, 295, 1, 0, 0, 0, 0 },
				{ 9357, 227, 1, 0, 0, 0, 0 }, { 9387, 234, 1, 0, 0, 0, 0 }, { 9589, 200, 1, 0, 0, 0, 0 }, { 1118, 240, 1, 0, 0, 0, 0 },
				{ 1143, 230, 1, 0, 0, 0, 0 }, { 1914, 241, 1, 0, 0, 0, 0 }, { 3143, 239, 1, 0, 0, 0, 0 }, { 3173, 239, 1, 0, 0, 0, 0 },
				{ 2633, 232, 1, 0, 0, 0, 0 }, { 2663, 240, 1, 0, 0, 0, 0 }, { 2636, 242, 1, 0, 0, 0, 0 }, { 3443, 299, 1, 0, 0, 0, 0 },
				{ 3472, 299, 1, 0, 0, 0, 0 }, { 3457, 278, 1, 0, 0, 0, 0 }, { 3561, 296, 1, 0, 0, 0, 0 }, { 7095, 239, 1, 0, 0, 0, 0 },
				{ 7125, 241, 1, 0, 0, 0, 0 }, { 7152, 247, 1, 0, 0, 0, 0 }, { 7125, 249, 1, 0, 0, 0, 0 }, { 7097, 250, 1, 0, 0, 0, 0 },
				{ 7122, 226, 1, 0, 0, 0, 0 }, { 7108, 256, 1, 0, 0, 0, 0 }, { 7137, 256, 1, 0, 0, 0, 0 }, { 7167, 256, 1, 0, 0, 0, 0 },
				{ 7152, 230, 1, 0, 0, 0, 0 }, { 8940, 244, 1, 0, 0, 0, 0 }, { 748, 293, 2, 0, 0, 0, 0 }, { 1066, 307, 2, 0, 0, 0, 0 },
				{ 1106, 298, 2, 0, 0, 0, 0 }, { 1146, 290, 2, 0, 0, 0, 0 }, { 1183, 280, 2, 0, 0, 0, 0 }, { 1222, 266, 2, 0, 0, 0, 0 },
				{ 4151, 235, 2, 0, 0, 0, 0 }, { 4182, 258, 2, 0, 0, 0, 0 }, { 4219, 277, 2, 0, 0, 0, 0 }, { 4142, 285, 2, 0, 0, 0, 0 },
				{ 5139, 280, 2, 0, 0, 0, 0 }, { 5179, 292, 2, 0, 0, 0, 0 }, { 5229, 283, 2, 0, 0, 0, 0 }, { 5268, 286, 2, 0, 0, 0, 0 },
				{ 5300, 279, 2, 0, 0, 0, 0 }, { 5565, 300, 2, 0, 0, 0, 0 }, { 5598, 280, 2, 0, 0, 0, 0 }, { 5620, 297, 2, 0, 0, 0, 0 },
				{ 6163, 256, 2, 0, 0, 0, 0 }, { 6191, 293, 2, 0, 0, 0, 0 }, { 6203, 268, 2, 0, 0, 0, 0 }, { 7284, 257, 2, 0, 0, 0, 0 },
				{ 8783, 280, 2, 0, 0, 0, 0 }, { 9633, 294, 2, 0, 0, 0, 0 }, { 9673, 269, 2, 0, 0, 0, 0 }, { 9880, 274, 2, 0, 0, 0, 0 },
				{ 487, 288, 3, 0, 0, 0, 0 }, { 524, 277, 3, 0, 0, 0, 0 }, { 564, 293, 3, 0, 0, 0, 0 }, { 1769, 294, 3, 0, 0, 0, 0 },
				{ 1798, 279, 3, 0, 0, 0, 0 }, { 1799, 252, 3, 0, 0, 0, 0 }, { 2766, 234, 3, 0, 0, 0, 0 }, { 2805, 261, 3, 0, 0, 0, 0 },
				{ 2842, 277, 3, 0, 0, 0, 0 }, { 2882, 265, 3, 0, 0, 0, 0 }, { 2896, 238, 3, 0, 0, 0, 0 }, { 3115, 295, 3, 0, 0, 0, 0 },
				{ 3154, 289, 3, 0, 0, 0, 0 }, { 3194, 296, 3, 0, 0, 0, 0 }, { 4486, 235, 3, 0, 0, 0, 0 }, { 6123, 273, 3, 0, 0, 0, 0 },
				{ 6151, 294, 3, 0, 0, 0, 0 }, { 6483, 248, 3, 0, 0, 0, 0 }, { 6518, 280, 3, 0, 0, 0, 0 }, { 6557, 255, 3, 0, 0, 0, 0 },
				{ 7557, 298, 3, 0, 0, 0, 0 }, { 7591, 276, 3, 0, 0, 0, 0 }, { 7631, 261, 3, 0, 0, 0, 0 }, { 8097, 292, 3, 0, 0, 0, 0 },
				{ 9025, 261, 3, 0, 0, 0, 0 }, { 9083, 274, 3, 0, 0, 0, 0 }, { 9137, 278, 3, 0, 0, 0, 0 }, { 9187, 295, 3, 0, 0, 0, 0 },
				{ 9242, 281, 3, 0, 0, 0, 0 }, { 9282, 264, 3, 0, 0, 0, 0 }, { 9800, 295, 3, 0, 0, 0, 0 }, { 9840, 285, 3, 0, 0, 0, 0 },
				{ 688, 250, 4, 0, 0, 0, 0 }, { 718, 272, 4, 0, 0, 0, 0 }, { 2496, 262, 4, 0, 0, 0, 0 }, { 2526, 271, 4, 0, 0, 0, 0 },
				{ 2556, 290, 4, 0, 0, 0, 0 }, { 2586, 299, 4, 0, 0, 0, 0 }, { 4427, 292, 4, 0, 0, 0, 0 }, { 4469, 279, 4, 0, 0, 0, 0 },
				{ 4440, 268, 4, 0, 0, 0, 0 }, { 5413, 238, 4, 0, 0, 0, 0 }, { 5443, 249, 4, 0, 0, 0, 0 }, { 6730, 302, 4, 0, 0, 0, 0 },
				{ 6770, 288, 4, 0, 0, 0, 0 }, { 6813, 274, 4, 0, 0, 0, 0 }, { 6843, 261, 4, 0, 0, 0, 0 }, { 6873, 241, 4, 0, 0, 0, 0 },
				{ 7314, 268, 4, 0, 0, 0, 0 }, { 7298, 247, 4, 0, 0, 0, 0 }, { 8396, 289, 4, 0, 0, 0, 0 }, { 8426, 267, 4, 0, 0, 0, 0 },
				{ 8473, 269, 4, 0, 0, 0, 0 }, { 8526, 295, 4, 0, 0, 0, 0 }, { 9215, 258, 4, 0, 0, 0, 0 }, { 9691, 281, 4, 0, 0, 0, 0 },
				{ 448, 244, 5, 0, 0, 0, 0 }, { 496, 244, 5, 0, 0, 0, 0 }, { 544, 244, 5, 0, 0, 0, 0 }, { 592, 244, 5, 0, 0, 0, 0 },
				{ 640, 244, 5, 0, 0, 0, 0 }, { 976, 260, 5, 0, 0, 0, 0 }, { 1024, 244, 5, 0, 0, 0, 0 }, { 1072, 228, 5, 0, 0, 0, 0 },
				{ 1296, 308, 5, 0, 0, 0, 0 }, { 1344, 292, 5, 0, 0, 0, 0 }, { 1392, 276, 5, 0, 0, 0, 0 }, { 1440, 260, 5, 0, 0, 0, 0 },
				{ 3280, 260, 5, 0, 0, 0, 0 }, { 3328, 260, 5, 0, 0, 0, 0 }, { 3376, 260, 5, 0, 0, 0, 0 }, { 3424, 260, 5, 0, 0, 0, 0 },
				{ 3472, 260, 5, 0, 0, 0, 0 }, { 3520, 260, 5, 0, 0, 0, 0 }, { 3568, 260, 5, 0, 0, 0, 0 }, { 3616, 260, 5, 0, 0, 0, 0 },
				{ 3664, 260, 5, 0, 0, 0, 0 }, { 5392, 308, 5, 0, 0, 0, 0 }, { 5440, 292, 5, 0, 0, 0, 0 }, { 5488, 276, 5, 0, 0, 0, 0 },
				{ 5536, 260, 5, 0, 0, 0, 0 }, { 5584, 244, 5, 0, 0, 0, 0 }, { 5776, 244, 5, 0, 0, 0, 0 }, { 5824, 244, 5, 0, 0, 0, 0 },
				{ 5872, 244, 5, 0, 0, 0, 0 }, { 5920, 244, 5, 0, 0, 0, 0 }, { 8560, 244, 5, 0, 0, 0, 0 }, { 8608, 276, 5, 0, 0, 0, 0 },
				{ 8656, 292, 5, 0, 0, 0, 0 }, { 9440, 244, 5, 0, 0, 0, 0 }, { 9488, 244, 5, 0, 0, 0, 0 }, { 9536, 244, 5, 0, 0, 0, 0 },
				{ 9584, 244, 5, 0, 0, 0, 0 }, { 400, 279, 6, 0, 0, 0, 0 }, { 2015, 279, 6, 0, 0, 0, 0 }, { 2115, 249, 6, 0, 0, 0, 0 },
				{ 2087, 299, 6, 0, 0, 0, 0 }, { 2175, 276, 6, 0, 0, 0, 0 }, { 3052, 291, 6, 0, 0, 0, 0 }, { 4035, 277, 6, 0, 0, 0, 0 },
				{ 4289, 235, 6, 0, 0, 0, 0 }, { 4872, 304, 6, 0, 0, 0, 0 }, { 4922, 270, 6, 0, 0, 0, 0 }, { 4982, 242, 6, 0, 0, 0, 0 },
				{ 5963, 286, 6, 0, 0, 0, 0 }, { 6049, 246, 6, 0, 0, 0, 0 }, { 6964, 301, 6, 0, 0, 0, 0 }, { 7007, 265, 6, 0, 0, 0, 0 },
				{ 7765, 268, 6, 0, 0, 0, 0 }, { 7815, 244, 6, 0, 0, 0, 0 }, { 7885, 291, 6, 0, 0, 0, 0 }, { 7925, 268, 6, 0, 0, 0, 0 },
				{ 7883, 241, 6, 0, 0, 0, 0 }, { 8631, 241, 6, 0, 0, 0, 0 }, { 8725, 299, 6, 0, 0, 0, 0 }, { 9452, 265, 6, 0, 0, 0, 0 },
				{ 9502, 277, 6, 0, 0, 0, 0 }, { 9755, 233, 6, 0, 0, 0, 0 }, { 297, 300, 7, 0, 0, 0, 0 }, { 331, 284, 7, 0, 0, 0, 0 },
				{ 304, 257, 7, 0, 0, 0, 0 }, { 1556, 267, 7, 0, 0, 0, 0 }, { 1596, 276, 7, 0, 0, 0, 0 }, { 3704, 275, 7, 0, 0, 0, 0 },
				{ 3743, 259, 7, 0, 0, 0, 0 }, { 3782, 244, 7, 0, 0, 0, 0 }, { 3822, 234, 7, 0, 0, 0, 0 }, { 3880, 252, 7, 0, 0, 0, 0 },
				{ 3920, 270, 7, 0, 0, 0, 0 }, { 3947, 287, 7, 0, 0, 0, 0 }, { 4998, 281, 7, 0, 0, 0, 0 }, { 6273, 270, 7, 0, 0, 0, 0 },
				{ 6311, 249, 7, 0, 0, 0, 0 }, { 6336, 285, 7, 0, 0, 0, 0 }, { 7057, 280, 7, 0, 0, 0, 0 }, { 8137, 272, 7, 0, 0, 0, 0 },
				{ 8166, 255, 7, 0, 0, 0, 0 }, { 8206, 296, 7, 0, 0, 0, 0 }, { 8844, 263, 7, 0, 0, 0, 0 }, { 8909, 294, 7, 0, 0, 0, 0 },
				{ 9412, 284, 7, 0, 0, 0, 0 }, { 10200, 284, 8, 0, 0, 0, 0 } });
			break;

		case 3:
			triggers = (new short[][] { { 104, 284, 0, 0, 0, 0 }, { 124, 284, 0, 0, 0, 0 }, { 144, 284, 0, 0, 0, 0 },
					{ 420, 284, 0, 0, 0, 0 }, { 440, 284, 0, 0, 0, 0 }, { 460, 284, 0, 0, 0, 0 }, { 480, 284, 0, 0, 0, 0 },
					{ 500, 284, 0, 0, 0, 0 }, { 730, 284, 0, 0, 0, 0 }, { 750, 284, 0, 0, 0, 0 }, { 770, 284, 0, 0, 0, 0 },
					{ 930, 284, 0, 0, 0, 0 }, { 950, 284, 0, 0, 0, 0 }, { 970, 284, 0, 0, 0, 0 } });
			loadMap("map4.dat", 0);
			SpriteDrawer.loadImageBundle(mapStrings[0], 1);
			loadMap("map4_1.dat", 1);
			SpriteDrawer.loadImageBundle(mapStrings[1], 2);
			break;

		case 4:
			triggers = (new short[][] { { 80, 284, 0, 0, 0, 0 }, { 100, 284, 0, 0, 0, 0 }, { 120, 284, 0, 0, 0, 0 },
					{ 140, 284, 0, 0, 0, 0 }, { 280, 284, 0, 0, 0, 0 }, { 300, 284, 0, 0, 0, 0 }, { 320, 284, 0, 0, 0, 0 },
					{ 340, 284, 0, 0, 0, 0 }, { 360, 284, 0, 0, 0, 0 }, { 380, 284, 0, 0, 0, 0 }, { 620, 284, 0, 0, 0, 0 },
					{ 640, 284, 0, 0, 0, 0 }, { 660, 284, 0, 0, 0, 0 } });
			loadMap("map5.dat", 0);
			SpriteDrawer.loadImageBundle(mapStrings[0], 1);
			loadMap("map4_1.dat", 1);
			SpriteDrawer.loadImageBundle(mapStrings[1], 2);
			break;

		case 5:
			triggers = (new short[][] { { 280, 284, 0, 0, 0, 0 }, { 300, 284, 0, 0, 0, 0 }, { 320, 284, 0, 0, 0, 0 },
					{ 340, 284, 0, 0, 0, 0 }, { 360, 284, 0, 0, 0, 0 }, { 380, 284, 0, 0, 0, 0 }, { 620, 284, 0, 0, 0, 0 },
					{ 640, 284, 0, 0, 0, 0 }, { 660, 284, 0, 0, 0, 0 } });
			loadMap("map6.dat", 0);
			SpriteDrawer.loadImageBundle(mapStrings[0], 1);
			loadMap("map6_1.dat", 1);
			SpriteDrawer.loadImageBundle(mapStrings[1], 2);
			break;

		case 6:
			triggers = (new short[][] { { 280, 284, 0, 0, 0, 0 }, { 300, 284, 0, 0, 0, 0 }, { 320, 284, 0, 0, 0, 0 },
					{ 340, 284, 0, 0, 0, 0 }, { 360, 284, 0, 0, 0, 0 }, { 380, 284, 0, 0, 0, 0 }, { 620, 284, 0, 0, 0, 0 },
					{ 640, 284, 0, 0, 0, 0 }, { 660, 284, 0, 0, 0, 0 } });
			loadMap("map7.dat", 0);
			SpriteDrawer.loadImageBundle(mapStrings[0], 1);
			loadMap("map6_1.dat", 1);
			SpriteDrawer.loadImageBundle(mapStrings[1], 2);
			break;

		case 7:
			// The level 7 markers use only kinds 0 and 1, the two regions of image 7.
			markers = (new short[][] { { 8, 16, 0, 0, 0 }, { 18, 16, 0, 0, 0 }, { 30, 16, 0, 0, 0 },
					{ 37, 16, 0, 0, 0 }, { 55, 16, 0, 0, 0 }, { 72, 16, 0, 0, 0 }, { 82, 16, 0, 0, 0 }, { 104, 16, 1, 0, 0 },
					{ 114, 16, 1, 0, 0 }, { 127, 16, 1, 0, 0 }, { 135, 16, 1, 0, 0 }, { 154, 16, 1, 0, 0 },
					{ 164, 16, 1, 0, 0 }, { 174, 16, 1, 0, 0 }, { 189, 16, 1, 0, 0 }, { 196, 16, 1, 0, 0 },
					{ 204, 16, 1, 0, 0 }, { 216, 16, 1, 0, 0 }, { 233, 16, 1, 0, 0 }, { 242, 16, 1, 0, 0 } });
			// Levels 7 to 18 load one file into both layers.
			loadMap("map8.dat", 0);
			SpriteDrawer.loadImageBundle(mapStrings[0], 1);
			loadMap("map8.dat", 1);
			SpriteDrawer.loadImageBundle(mapStrings[1], 2);
			break;

		case 8:
			// Checkpoints are given in tiles and converted by toPixelCoords; rows are {x, y,
			// state, timer} and come in pairs for activateCheckpoint.
			checkpoints = (new short[][] { { 16, 11, 0, 0 }, { 3, 11, 0, 0 } });
			toPixelCoords(checkpoints);
			loadMap("map9.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map9.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			break;

		case 9:
			// Each of these levels has a single portal given in tiles; after conversion {48, 46}
			// becomes (773, 736).
			portals = (new short[][] { { 48, 46 } });
			toPixelCoords(portals);
			loadMap("map10.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map10.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			triggers = (new short[][] { { 330, 511, 0, 0, 0, 0 }, { 360, 511, 0, 0, 0, 0 }, { 390, 511, 0, 0, 0, 0 },
					{ 40, 511, 0, 0, 0, 0 }, { 70, 511, 0, 0, 0, 0 }, { 100, 511, 0, 0, 0, 0 }, { 50, 287, 0, 0, 0, 0 },
					{ 80, 287, 0, 0, 0, 0 }, { 110, 287, 0, 0, 0, 0 }, { 340, 287, 0, 0, 0, 0 }, { 370, 287, 0, 0, 0, 0 },
					{ 400, 287, 0, 0, 0, 0 } });
			break;

		case 10:
			portals = (new short[][] { { 3, 29 } });
			toPixelCoords(portals);
			loadMap("map11.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map11.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			triggers = (new short[][] { { 350, 479, 0, 0, 0, 0 }, { 380, 479, 0, 0, 0, 0 }, { 410, 479, 0, 0, 0, 0 },
					{ 670, 479, 0, 0, 0, 0 }, { 700, 479, 0, 0, 0, 0 }, { 730, 479, 0, 0, 0, 0 }, { 120, 479, 0, 0, 0, 0 },
					{ 150, 479, 0, 0, 0, 0 }, { 180, 479, 0, 0, 0, 0 } });
			break;

		case 11:
			portals = (new short[][] { { 16, 11 } });
			toPixelCoords(portals);
			checkpoints = (new short[][] { { 16, 33, 0, 0 }, { 4, 11, 0, 0 } });
			toPixelCoords(checkpoints);
			loadMap("map12.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map12.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			break;

		case 12:
			portals = (new short[][] { { 12, 32 } });
			toPixelCoords(portals);
			checkpoints = (new short[][] { { 12, 9, 0, 0 }, { 42, 12, 0, 0 } });
			toPixelCoords(checkpoints);
			loadMap("map13.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map13.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			triggers = (new short[][] { { 160, 159, 0, 0, 0, 0 }, { 190, 159, 0, 0, 0, 0 }, { 220, 207, 0, 0, 0, 0 },
					{ 410, 367, 0, 0, 0, 0 }, { 440, 367, 0, 0, 0, 0 }, { 470, 367, 0, 0, 0, 0 }, { 690, 591, 0, 0, 0, 0 },
					{ 720, 591, 0, 0, 0, 0 }, { 750, 591, 0, 0, 0, 0 } });
			break;

		case 13:
			portals = (new short[][] { { 24, 17 } });
			toPixelCoords(portals);
			loadMap("map14.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map14.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			break;

		case 14:
			portals = (new short[][] { { 4, 31 } });
			toPixelCoords(portals);
			loadMap("map15.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map15.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			triggers = (new short[][] { { 140, 191, 0, 0, 0, 0 }, { 170, 191, 0, 0, 0, 0 }, { 200, 191, 0, 0, 0, 0 },
					{ 470, 335, 0, 0, 0, 0 }, { 500, 335, 0, 0, 0, 0 }, { 530, 335, 0, 0, 0, 0 }, { 160, 511, 0, 0, 0, 0 },
					{ 190, 511, 0, 0, 0, 0 }, { 210, 511, 0, 0, 0, 0 } });
			break;

		case 15:
			portals = (new short[][] { { 145, 25 } });
			toPixelCoords(portals);
			loadMap("map16.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map16.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			break;

		case 16:
			portals = (new short[][] { { 4, 9 } });
			toPixelCoords(portals);
			loadMap("map17.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map17.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			break;

		case 17:
			portals = (new short[][] { { 124, 6 } });
			toPixelCoords(portals);
			loadMap("map18.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map18.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			break;

		case 18:
			// Same setup as level 13.
			portals = (new short[][] { { 24, 17 } });
			toPixelCoords(portals);
			loadMap("map14.dat", 0);
			SpriteDrawer.loadMap2Images(mapStrings[0], 1);
			loadMap("map14.dat", 1);
			SpriteDrawer.loadMap2Images(mapStrings[1], 2);
			break;
		}
	}

	/**
	 * Advances and draws each mover. A moving mover adds its step to its current position on every
	 * call until the step count reaches the total. Segments are drawn from the fixed anchor, not
	 * from the moving position, one every 16 pixels diagonally down and right, or down and left
	 * when [10] is non-zero. paint calls this, so each paint also advances the movers.
	 */
	public void updateMovers(int m[][]) {
		if (m == null) {
			return;
		}
		for (int i = 0; i < m.length; i++) {
			if (m[i][2] == 1) {
				m[i][4] += m[i][6];
				m[i][5] += m[i][7];
				m[i][8]++;
				// The total has to be hit exactly; a finished mover stays in phase 2, and
				// triggerMovers only starts movers in phase 0, so it never runs again.
				if (m[i][8] == m[i][9]) {
					m[i][2] = 2;
				}
			}
			for (int j = 0; j < m[i][3]; j++) {
				if (m[i][10] == 0) {
					SpriteDrawer.queueImage(48, m[i][0] + j * 16, m[i][1] + j * 16, 36, (byte) 1, 19);
				} else {
					SpriteDrawer.queueImage(48, m[i][0] - j * 16, m[i][1] + j * 16, 36, (byte) 0, 19);
				}
				// The overlay image switches its source row between 0 and 16 every two frames of
				// GameMIDlet.frameCount.
				SpriteDrawer.queueImageRegion(94, m[i][0] - 8, m[i][1] + 16, 0, ((GameMIDlet.frameCount / 2) % 2) * 16, 16, 15, 36,
						(byte) 0, 18);
			}
		}
	}

	/**
	 * Starts an idle mover when the player overlaps its 16 by 16 box at the current position while
	 * in action 5 and not already riding in action 44. The player is switched to action 44, placed
	 * on the mover with an offset that depends on facing, and given the mover's step and step
	 * total so it travels along with it.
	 */
	public void triggerMovers(int m[][]) {
		if (m == null) {
			return;
		}
		for (int i = 0; i < m.length; i++) {
			if (SpriteDrawer.rectsOverlap(game.player.posX, game.player.posY, game.player.offsetY, game.player.height, m[i][4], m[i][5], 16, 16)
					&& game.player.action != 44) {
				if (game.player.action == 5 && m[i][2] == 0) {
					m[i][2] = 1;
					game.player.setState((byte) 44);
					// Facing left puts the player 30 right and 46 below the mover position; facing
					// right puts it 10 right and 30 below.
					if (game.player.facingLeft) {
						game.player.posX = m[i][4] + 30;
					} else {
						game.player.posX = m[i][4] + 10;
					}
					if (game.player.facingLeft) {
						game.player.posY = m[i][5] + 46;
					} else {
						game.player.posY = (m[i][5] + 46) - 16;
					}
					game.player.pendingDx = m[i][6];
					game.player.pendingDy = m[i][7];
					game.player.queuedCount = m[i][9];
				}
			}
		}
	}

	public void updateSprites() {
		if (sprites == null) {
			return;
		}
		int frame = 0;
		int speed = 0;
		for (int i = 0; i < sprites.length; i++) {
			switch (sprites[i][2]) {
			case 0:
			case 1:
				frame = ((GameMIDlet.frameCount % 4) / 2) == 0 ? 2 : 0;
				speed = 0;
				break;

			case 2:
			case 3:
				frame = ((GameMIDlet.frameCount % 4) / 2) == 0 ? 2 : 0;
				speed = 0;
				break;
			}
		}

	}

	/**
	 * Rebuilds screenRects from scratch. Each rect runs from a platform's start to the point one
	 * full leg away, shifted 28 right and 37 up; for example x 100 with step 2, sign 1 and 20
	 * steps spans x 128 to 168.
	 */
	public void updateScreenRects() {
		if (platforms != null) {
			screenRects = new short[platforms.length][4];
			for (int i = 0; i < screenRects.length; i++) {
				screenRects[i][0] = (short) (platforms[i][0] + 28);
				screenRects[i][1] = (short) (platforms[i][1] - 37);
				screenRects[i][2] = (short) (platforms[i][0] + platforms[i][4] * platforms[i][6] * platforms[i][7] + 28);
				screenRects[i][3] = (short) (platforms[i][1] + platforms[i][5] * platforms[i][8] * platforms[i][7] - 37);
			}

		}
	}

	/**
	 * Levels other than 0, 1 and 7 get a view-sized rectangle queued at the camera origin; those
	 * three queue nothing here.
	 */
	public void paintBackground(Graphics g) {
		switch (levelIndex) {
		default:
			SpriteDrawer.queueRectCulled((byte) 1, cameraX, cameraY, viewWidth, viewHeight, true, 20, 0, 0);
			break;

		case 0:
		case 1:
		case 7:
			break;
		}
	}
	
	/**
	 * Queues the visible part of one layer as images: it starts at the camera's column and row,
	 * covers two extra columns and rows for tiles that are partly on screen, and skips indices
	 * outside the layer as well as empty cells. Image ids are 100 + id for layer 0 and 200 + id
	 * for layer 1, the same scheme drawTileRange uses.
	 */
	public void drawLayer(int layer) {
		// y is the index of the first visible cell in the current column; adding mapDims[1] moves
		// it to the same row of the next column.
		for (int y = (cameraX) / tileWidth * mapDims[1] + cameraY / tileHeight, i = 0; i < viewWidth / tileWidth + 2; y = y + mapDims[1], i++) {
			for (int k = y; k < y + viewHeight / tileHeight + 2; k++) {
				int tileId = 0;
				int pixelX = 0;
				int pixelY = 0;
				if (!(k < mapData[layer].length && k >= 0) || mapData[layer][k] == -1) {
					continue;
				}

				tileId = getTileId(mapData[layer][k]);
				// k / rows is the column and k % rows the row.
				pixelX = k / mapDims[1] * tileHeight;
				pixelY = k % mapDims[1] * tileWidth;
				byte flipX = (byte) getTileFrame(mapData[layer][k]);
				SpriteDrawer.queueImageRegion(100 * (1 + layer) + tileId, pixelX, pixelY, 0, 0, tileWidth, tileHeight, 20, flipX, 10);
			}
		}
	}

	/**
	 * In game state 7 the world is drawn as queued images (a parallax band, a scrolling band, then
	 * layer 0); in other states drawViewport copies the back buffer straight to g. Markers,
	 * movers, triggers and checkpoints follow in both cases, and updateMovers and
	 * drawAnimatedSprites also change state, so each paint advances them.
	 */
	public void paint(Graphics g) {

		if (game.state == 7) {
			drawParallaxLayer(2, cameraY, 50, 1);
			// Places the band 70 pixels below the bottom of the map, using 16-pixel tiles.
			drawScrollingBand(3, mapDims[1] * 16 + 70, 20, 2);
			drawLayer(DEFAULT_LAYER);
		} else {
			drawViewport(g, cameraX, cameraY);
		}
		drawSprites(markers);
		updateMovers(movers);
		triggerMovers(movers);
		drawTriggers();
		drawAnimatedSprites(checkpoints);
	}

	/**
	 * Draws markers at tile coordinates times 16. Kinds 0 and 1 use the lower and upper 75 by 43
	 * regions of image 7, shifted 7 left and 7 down; kind 2 uses all of image 8; kinds 3 to 6 use
	 * strips of image 6. Other kinds draw nothing.
	 */
	public void drawSprites(short m[][]) {
		if (m == null) {
			return;
		}
		for (int i = 0; i < m.length; i++) {
			switch (m[i][2]) {
			case 0:
				SpriteDrawer.queueImageRegion(7, m[i][0] * 16 - 7, m[i][1] * 16 + 7, 0, 43, 75, 43, 36, (byte) 0, 19);
				break;

			case 1:
				SpriteDrawer.queueImageRegion(7, m[i][0] * 16 - 7, m[i][1] * 16 + 7, 0, 0, 75, 43, 36, (byte) 0, 19);
				break;

			case 2:
				SpriteDrawer.queueImage(8, m[i][0] * 16, m[i][1] * 16, 36, (byte) 0, 19);
				break;

			case 3:
				SpriteDrawer.queueImageRegion(6, m[i][0] * 16, m[i][1] * 16, 0, 16, 16, 80, 36, (byte) 0, 19);
				break;

			case 4:
				SpriteDrawer.queueImageRegion(6, m[i][0] * 16, m[i][1] * 16, 16, 16, 16, 64, 36, (byte) 0, 19);
				break;

			case 5:
				SpriteDrawer.queueImageRegion(6, m[i][0] * 16, m[i][1] * 16, 32, 16, 16, 64, 36, (byte) 0, 19);
				break;

			case 6:
				SpriteDrawer.queueImageRegion(6, m[i][0] * 16, m[i][1] * 16, 0, 0, 80, 16, 36, (byte) 0, 19);
				break;
			}
		}

	}

	/**
	 * Moves the camera toward a focus that depends on facing, snapping when within 20 pixels and
	 * otherwise stepping 20 toward it. Example, viewWidth 240, facing right, goal offset 130: with
	 * cameraX 0 and target x 200 the target is 70 past the goal, so cameraX goes to 20, then 40,
	 * then 60; at 60 the gap is 10, so it snaps to 70.
	 */
	public void followTarget(int objectX, int objectY, boolean isActorFacingRight) {
		prevCameraX = cameraX;
		prevCameraY = cameraY;
		if (isActorFacingRight) {
			if (Math.abs(objectX - (cameraX + viewWidth - focusX)) <= 20) {
				cameraX = objectX - (viewWidth - focusX);
			} else {
				if (objectX - cameraX < viewWidth - focusX) {
					cameraX -= 20;
				}
				if (objectX - cameraX > viewWidth - focusX) {
					cameraX += 20;
				}
			}
		} else if (Math.abs(objectX - (cameraX + focusX)) <= 20) {
			cameraX = objectX - focusX;
		} else {
			if (objectX - cameraX > focusX) {
				cameraX += 20;
			}
			if (objectX - cameraX < focusX) {
				cameraX -= 20;
			}
		}
		// Clamps to the range 0 to map width minus viewWidth; the upper bound is applied last, so
		// on a map narrower than the view it wins and cameraX becomes negative.
		cameraX = (short) Math.max(cameraX, 0);
		cameraX = (short) Math.min(cameraX, mapDims[0] * tileWidth - viewWidth);
		// The vertical follow keeps the target focusY below the top edge with the same 20-pixel
		// step or snap.
		if (Math.abs((objectY - cameraY) - focusY) > 20) {
			if (objectY - cameraY - focusY >= 20) {
				cameraY += 20;
			} else {
				cameraY -= 20;
			}
		} else {
			cameraY = (short) (objectY - focusY);
		}
		// In state 7 the vertical result is thrown away and the view is pinned to the bottom of
		// the map.
		if (game.state == 7) {
			cameraY = mapDims[1] * tileHeight - viewHeight;
		}
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, mapDims[1] * tileHeight - viewHeight);
	}

	/**
	 * Places the camera at once, with no easing, using its own focus values: 100 facing right or
	 * 75 facing left, and 116 vertically. These hide the static fields. Example: target (300, 200)
	 * facing right gives (200, 84) before clamping.
	 */
	public void snapCamera(int objectX, int objectY, boolean isActorFacingRight) {
		int focusX = isActorFacingRight ? 100 : 75;
		int focusY = 116;
		cameraX = (short) (objectX - focusX);
		cameraX = (short) Math.max(cameraX, 0);
		cameraX = (short) Math.min(cameraX, mapDims[0] * tileWidth - viewWidth);
		cameraY = (short) (objectY - focusY);
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, mapDims[1] * tileHeight - viewHeight);
	}

	/**
	 * A point is blocked when it lies inside a blocking hazard or on a layer-0 tile whose
	 * attribute bit 13 is clear; empty cells let it through.
	 */
	public boolean canMoveTo(int x, int y) {
		if (hitsHazard(x, y)) {
			return false;
		}
		if (getLayerTile(x, y, DEFAULT_LAYER) != -1 && !SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 13)) {
			return false;
		}
		return true;
	}

	/**
	 * Only hazard kinds 3 and 8 count. The point is tested against each hazard's position and its
	 * [4], [5] size through rectsIntersectRel, and the first match returns true.
	 */
	public boolean hitsHazard(int x, int y) {
		if (hazards == null) {
			return false;
		}
		for (int idx = 0; idx < hazards.length; idx++) {
			if ((hazards[idx][2] == 3 || hazards[idx][2] == 8) && SpriteDrawer.rectsIntersectRel(x, y, hazards[idx][0], hazards[idx][1], hazards[idx][4],
				hazards[idx][5])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passable unless a layer-0 tile is present with attribute bit 14 clear; unlike canMoveTo, it
	 * ignores hazards.
	 */
	public final boolean isClear(int x, int y) {
		if (mapData == null) {
			return true;
		}
		if (getLayerTile(x, y, DEFAULT_LAYER) != -1 && !SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 14)) {
			return false;
		}
		return true;
	}

	/**
	 * Compares the box (x, y, w, 5) with a 48 by 10 box that starts 10 below each platform's y,
	 * and stops at the first hit. The landing y (one above the platform) and, for a platform in
	 * its moving phase, its per-frame motion are left in landY, landDx and landDy; the motion is
	 * cast to byte, so it must stay between -128 and 127.
	 */
	public boolean hitPlatform(int x, int y, int w, int h) {
		if (platforms != null) {
			for (int p = 0; p < platforms.length; p++) {
				if (SpriteDrawer.rectsOverlap(x, y, w, 5, platforms[p][0], platforms[p][1] + 10, 48, 10)) {
					landY = (short) (platforms[p][1] - 1);
					if (platforms[p][3] == 1) {
						landDx = (byte) (platforms[p][4] * platforms[p][6]);
						landDy = (byte) (platforms[p][5] * platforms[p][8]);
					} else {
						landDx = 0;
						landDy = 0;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method, isDeadly and isBouncy return false for empty cells and true only for a tile
	 * with the tested bit set: bit 12 here, 9 in isDeadly, 8 in isBouncy.
	 */
	public boolean isClimbable(int x, int y) {
		if (mapData == null) {
			return false;
		}
		if (getLayerTile(x, y, DEFAULT_LAYER) == -1) {
			return false;
		}
		if (SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 12)) {
			return true;
		}
		return false;
	}

	public boolean isDeadly(int x, int y) {
		if (mapData == null) {
			return false;
		}
		if (getLayerTile(x, y, DEFAULT_LAYER) == -1) {
			return false;
		}
		if (SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 9)) {
			return true;
		}
		return false;
	}

	public boolean isBouncy(int x, int y) {
		if (mapData == null) {
			return false;
		}
		if (getLayerTile(x, y, DEFAULT_LAYER) == -1) {
			return false;
		}
		if (SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 8)) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as canMoveTo with bit 15 in place of bit 13; it also returns true when mapData is
	 * null.
	 */
	public boolean canStandAt(int x, int y) {
		if (mapData == null) {
			return true;
		}
		if (hitsHazard(x, y)) {
			return false;
		}
		if (getLayerTile(x, y, DEFAULT_LAYER) != -1 && !SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 15)) {
			return false;
		}
		return true;
	}

	/**
	 * The bit depends on facing: bit 11 counts while the player faces right, bit 10 while facing
	 * left. These are the bits isHalfBlock and isWall test.
	 */
	public boolean isTrigger(int x, int y) {
		if (mapData == null) {
			return false;
		}
		// Empty cells never count, whichever way the player faces.
		if (getLayerTile(x, y, DEFAULT_LAYER) == -1) {
			return false;
		}
		if (SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 11) && !game.player.facingLeft
				|| SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 10) && game.player.facingLeft) {
			return true;
		}
		return false;
	}

	/**
	 * Tests bit 11 alone, with no facing check; isWall does the same for bit 10.
	 */
	public boolean isHalfBlock(int x, int y) {
		if (mapData == null) {
			return false;
		}
		if (getLayerTile(x, y, DEFAULT_LAYER) == -1) {
			return false;
		}
		if (SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 11)) {
			return true;
		}
		return false;
	}

	public boolean isWall(int x, int y) {
		if (mapData == null) {
			return false;
		}
		if (getLayerTile(x, y, DEFAULT_LAYER) == -1) {
			return false;
		}
		if (SpriteDrawer.testBit(tileAttributes[getTileId(getLayerTile(x, y, DEFAULT_LAYER))], (byte) 10)) {
			return true;
		}
		return false;
	}

	/**
	 * Turns a pixel position into a layer index, column-major; a negative or past-the-end index
	 * gives -1, the same value as an empty cell, so callers treat off-map as empty. Example with
	 * 16-pixel tiles and 30 rows: (40, 90) is column 2, row 5, index 65.
	 */
	public static byte getLayerTile(int x, int y, int layer) {
		int idx = x / tileWidth * mapDims[1] + y / tileHeight;
		if (idx < 0 || idx >= mapData[layer].length) {
			return -1;
		} else {
			return mapData[layer][idx];
		}
	}

	/**
	 * Empties one cell and redraws that cell of the back buffer with both layers, so createBuffer
	 * must have run first; the pixel position must lie inside the layer.
	 */
	public void clearTile(int x, int y, int layer) {
		int tileIndex = (x) / tileWidth * mapDims[1] + y / tileHeight;
		mapData[layer][tileIndex] = -1;
		System.out.println("freeMapData");
		Graphics g = buffer.getGraphics();
		drawTileRange(g, x / tileWidth, y / tileHeight, x / tileWidth, y / tileHeight);
	}

	/**
	 * Takes bits 6 and 7 of a tile byte: the byte 0xC5, read as -59, gives frame 3, and getTileId
	 * gives id 5.
	 */
	public static int getTileFrame(int tile) {
		return tile >> 6 & 3;
	}

	/**
	 * Shifting left by one and then right by seven isolates bit 6, so 64 gives 1 and 128 gives 0.
	 */
	public static int getTileFlip(int tile) {
		return tile << 1 >> 7 & 1;
	}

	/**
	 * Keeps the low six bits, so ids range from 0 to 63 and an empty cell (-1) maps to 63; callers
	 * check for -1 before using the id.
	 */
	public static int getTileId(int tile) {
		return tile & 63;
	}

	/**
	 * Reads a byte as a value from 0 to 255; -1 becomes 255.
	 */
	static int toUnsigned(byte value) {
		int u = value;
		if (value < 0) {
			u += 256;
		}
		return u;
	}

	/**
	 * Tiles an image across the view, moving at speed percent of the camera. The offset is pushed
	 * forward by whole image widths until it is within one width of cameraX, so viewWidth / width
	 * + 2 copies cover the view. Example: cameraX 1000, speed 50, width 240 gives offset 500,
	 * pushed to 980, and three copies cover 980 to 1700.
	 */
	public static void drawParallaxLayer(int imageId, int y, int speed, int layer) {
		int imgWidth = SpriteDrawer.getImage(imageId).getWidth();
		int count = viewWidth / imgWidth + 2;
		int offset = (cameraX * speed) * 10 / 1000;
		while (cameraX - offset >= imgWidth) {
			offset += imgWidth;
		}
		for (int i = 0; i < count; i++) {
			SpriteDrawer.queueImage(imageId, offset + i * imgWidth, y, 20, (byte) 0, layer);
		}

	}

	/**
	 * Moves a band left by speed pixels per call, independent of the camera, and wraps scrollX by
	 * one image width: with width 100 and speed 20 it goes 0, -20, ..., -80, then back to 0.
	 * scrollX is static, so calls from any caller advance the same offset. Five copies are queued
	 * starting at cameraX + scrollX.
	 */
	public static void drawScrollingBand(int imageId, int y, int speed, int layer) {
		Image image = SpriteDrawer.getImage(imageId);
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		scrollX -= speed;
		if (scrollX <= -imgWidth) {
			scrollX += imgWidth;
		}
		for (int i = 0; i < 5; i++) {
			SpriteDrawer.queueImageRegion(imageId, scrollX + (i * imgWidth) + cameraX, y, 0, 0, imgWidth, imgHeight, 36, (byte) 0, layer);
		}

	}

	/**
	 * Points are scaled by spacing and must be sorted by x, because the loop returns at the first
	 * point beyond the right edge of the view; points whose image ends left of cameraX are
	 * skipped.
	 */
	public void drawSpriteRow(int imageId, short points[][], boolean flipY, int drawOrder, int spacing) {
		short imgWidth = (short) SpriteDrawer.getImage(imageId).getWidth();
		short imgHeight = (short) SpriteDrawer.getImage(imageId).getHeight();
		int xOffset = 0;
		int yOffset = 0;
		for (int i = 0; i < points.length; i++) {
			xOffset = points[i][0] * spacing;
			yOffset = points[i][1] * spacing;
			if (xOffset > cameraX + viewWidth) {
				return;
			}
			if (xOffset + imgWidth >= cameraX) {
				SpriteDrawer.queueImageRegion(imageId, xOffset, yOffset, 0, 0, imgWidth, imgHeight, 20, (byte) 0, drawOrder);
			}
		}
	}

	public void drawEnemies(short m[][]) {
		if (m == null) {
			return;
		}
		for (int i = 0; i < m.length; i++) {
			if (m[i][0] > cameraX + viewWidth || m[i][0] + 150 < cameraX) {
				continue;
			}
			int frame = m[i][3] / 10;
			boolean attacking = m[i][3] % 10 != 0;
			switch (m[i][2]) {
			default:
				break;
			}
		}

		if (hazards == null) {
			return;
		}
		for (int i = 0; i < hazards.length; i++) {
			if (hazards[i][0] > cameraX + viewWidth || hazards[i][0] + 150 < cameraX) {
				continue;
			}
			int frame = hazards[i][3] / 10;
			switch (hazards[i][2]) {
			default:
				break;
			}
		}

	}

	/**
	 * Queues the image 8 pixels left of and 5 above (x, y).
	 */
	public void drawSelector(int imageId, int x, int y, int drawOrder) {
		SpriteDrawer.queueImage(imageId, x - 8, y - 5, 36, (byte) 0, drawOrder);
	}

	public void drawOffsetSprite(int imageId, int y, int x, int drawOrder) {
		SpriteDrawer.queueImage(imageId, y, x + 50, 36, (byte) 0, drawOrder);
	}

	/**
	 * A moving platform steps by size times sign until its counter reaches [7]; then both signs
	 * flip and it pauses. A pausing platform waits 10 calls and then moves again, now backwards.
	 * Example: step 2, sign 1, 20 steps moves 40 pixels right, pauses, then moves 40 left.
	 */
	public void updatePlatforms() {
		if (platforms != null) {
			for (int i = 0; i < platforms.length; i++) {
				switch (platforms[i][3]) {
				case 1:
					if (platforms[i][2] == platforms[i][7]) {
						platforms[i][6] *= -1;
						platforms[i][8] *= -1;
						platforms[i][2] = 0;
						platforms[i][3] = 2;
					} else {
						platforms[i][0] += platforms[i][4] * platforms[i][6];
						platforms[i][1] += platforms[i][5] * platforms[i][8];
						platforms[i][2]++;
					}
					break;

				case 2:
					platforms[i][2]++;
					if (platforms[i][2] >= 10) {
						platforms[i][2] = 0;
						platforms[i][3] = 1;
					}
					break;
				}
			}

		}
	}

	/**
	 * Layout under /mapDat/: unsigned byte columns, unsigned byte rows, signed byte tile width and
	 * tile height, columns * rows tile bytes, a short name count, then for each name a byte
	 * length, that many bytes and a short attribute. Any read error, including a missing resource,
	 * is caught and printed with the layer number, and the fields read so far keep their values.
	 */
	public void loadMap(String fileName, int layer) {
		DataInputStream input = new DataInputStream(
				getClass().getResourceAsStream((new StringBuffer()).append("/mapDat/").append(fileName).toString()));
		try {
			mapDims[0] = SpriteDrawer.unsignedByte(input.readByte());
			mapDims[1] = SpriteDrawer.unsignedByte(input.readByte());
			tileWidth = input.readByte();
			tileHeight = input.readByte();
			// Each layer is sized from its own file; the shared mapDims and tile size end up
			// holding the values of whichever layer was read last.
			int dataLen = mapDims[0] * mapDims[1];
			mapData[layer] = new byte[dataLen];
			input.readFully(mapData[layer]);
			short stringCount = input.readShort();
			mapStrings[layer] = new String[stringCount];
			if (layer == DEFAULT_LAYER) {
				tileAttributes = new short[stringCount];
			}
			for (int i = 0; i < stringCount; i++) {
				// The length is a signed byte, so a name can be at most 127 bytes; the bytes are
				// decoded with the platform's default charset.
				byte strLen = input.readByte();
				byte[] strBuffer = new byte[strLen];
				input.readFully(strBuffer);
				mapStrings[layer][i] = new String(strBuffer);
				if (layer == DEFAULT_LAYER) {
					tileAttributes[i] = input.readShort();
				} else {
					// Attributes of layers other than 0 are still read and discarded so that the
					// next name starts at the right place in the stream.
					input.readShort();
				}
			}
			input.close();

		} catch (Exception e) {
			System.out.println((new StringBuffer()).append("map error:").append(layer).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs only while no buffer exists. The size is the view plus two tiles, rounded down to a
	 * multiple of the tile size, because + binds tighter than &: a width of 240 gives 272, and 250
	 * also gives 272.
	 */
	void createBuffer() {
		if (buffer == null) {
			dirty = true;
			tileWidth = 16;
			tileHeight = 16;
			bufferWidth = viewWidth + tileWidth * 2 & ~(tileWidth - 1);
			bufferHeight = viewHeight + tileHeight * 2 & ~(tileHeight - 1);
			buffer = Image.createImage(bufferWidth, bufferHeight);
		}
	}

	/**
	 * Copies a width by height piece that starts at buffer pixel (sx, sy) to view offset (dx, dy):
	 * the clip limits drawing to that piece, and the image is placed so that (sx, sy) lands there.
	 * Both add cameraX and cameraY, so g is expected in world coordinates. The clip is then reset
	 * to the view plus 30 extra rows.
	 */
	void drawBufferRegion(Graphics g, int sx, int sy, int width, int height, int dx, int dy) {
		g.setClip(dx + cameraX, dy + cameraY, width, height);
		g.drawImage(buffer, dx + cameraX - sx, dy + cameraY - sy, 20);
		g.setClip(cameraX, cameraY, viewWidth, viewHeight + 30);
	}

	/**
	 * Keeps the ring buffer in step with the camera, then copies it out. After a full redraw when
	 * dirty, only tile columns or rows that entered since the last call are drawn: when moving
	 * right, from the old end + 1 to the new end; when moving left, from the new start to the old
	 * start - 1. The view is then read from the buffer modulo its size.
	 */
	void drawViewport(Graphics g, int vx, int vy) {
		Graphics viewportGraphics = buffer.getGraphics();
		int tx0 = vx / tileWidth;
		int tx1 = (tx0 + viewWidth / tileWidth) + 1;
		int ty0 = vy / tileHeight;
		int ty1 = (ty0 + viewHeight / tileHeight) + 1;
		if (dirty) {
			dirty = false;
			drawTileRange(viewportGraphics, tx0, ty0, tx1, ty1);
			lastTileX = tx0;
			lastTileY = ty0;
			lastEndX = tx1;
			lastEndY = ty1;
		}
		// The column and row catch-up passes both use the new spans, so a diagonal move fills the
		// new columns first and the new rows after them.
		if (lastTileX != tx0) {
			int sx;
			int ex;
			if (lastTileX < tx0) {
				sx = lastEndX + 1;
				ex = tx1;
			} else {
				sx = tx0;
				ex = lastTileX - 1;
			}
			drawTileRange(viewportGraphics, sx, ty0, ex, ty1);
			lastTileX = tx0;
			lastEndX = tx1;
		}
		if (lastTileY != ty0) {
			int sy;
			int ey;
			if (lastTileY < ty0) {
				sy = lastEndY + 1;
				ey = ty1;
			} else {
				sy = ty0;
				ey = lastTileY - 1;
			}
			drawTileRange(viewportGraphics, tx0, sy, tx1, ey);
			lastTileY = ty0;
			lastEndY = ty1;
		}
		// When the view crosses a buffer edge, the copy is split. Example: bufferWidth 272,
		// viewWidth 240, vx 100 gives sx 100 and ex 68, so 172 pixels come from 100 to 272 and the
		// other 68 come from 0, placed at offset 172. A view that wraps in both directions takes
		// four pieces.
		int sx = vx % bufferWidth;
		int sy = vy % bufferHeight;
		int ex = (vx + viewWidth) % bufferWidth;
		int ey = (vy + viewHeight) % bufferHeight;
		if (ex > sx) {
			if (ey > sy) {
				drawBufferRegion(g, sx, sy, viewWidth, viewHeight, 0, 0);
			} else {
				drawBufferRegion(g, sx, sy, viewWidth, viewHeight - ey, 0, 0);
				drawBufferRegion(g, sx, 0, viewWidth, ey, 0, viewHeight - ey);
			}
		} else if (ey > sy) {
			drawBufferRegion(g, sx, sy, viewWidth - ex, viewHeight, 0, 0);
			drawBufferRegion(g, 0, sy, ex, viewHeight, viewWidth - ex, 0);
		} else {
			drawBufferRegion(g, sx, sy, viewWidth - ex, viewHeight - ey, 0, 0);
			drawBufferRegion(g, sx, 0, viewWidth - ex, ey, 0, viewHeight - ey);
			drawBufferRegion(g, 0, sy, ex, viewHeight - ey, viewWidth - ex, 0);
			drawBufferRegion(g, 0, 0, ex, ey, viewWidth - ex, viewHeight - ey);
		}
	}

	public static int getSpriteId(int tile) {
		return tile & 63;
	}

	/**
	 * Draws an inclusive tile range into the buffer at wrapped positions, layer 1 first and layer
	 * 0 over it, with each tile clipped to its own cell. An end below the start draws nothing.
	 */
	void drawTileRange(Graphics g, int tx0, int ty0, int tx1, int ty1) {
		int py = (ty0 * tileHeight) % bufferHeight;
		for (int y = ty0; y <= ty1; y++) {
			// One subtraction is enough to wrap, because a tile is narrower than the buffer; with
			// a 272-pixel buffer and 16-pixel tiles, column 17 lands at 0 and column 18 at 16.
			int px = (tx0 * tileWidth) % bufferWidth;
			for (int x = tx0; x <= tx1; x++) {
				byte tile = getLayerTile(x * tileWidth, y * tileHeight, 1);
				int tileId = getSpriteId(tile);
				int frame = getTileFrame(tile);
				if (tile != -1) {
					g.setClip(px, py, tileWidth, tileHeight);
					SpriteDrawer.drawTile(g, 200 + tileId, px, py, 0, 0, tileWidth, tileHeight, 20, frame);
					g.setClip(cameraX, cameraY, 240, 350);
				}
				tile = getLayerTile(x * tileWidth, y * tileHeight, DEFAULT_LAYER);
				tileId = getSpriteId(tile);
				frame = getTileFrame(tile);
				if (tile != -1) {
					g.setClip(px, py, tileWidth, tileHeight);
					SpriteDrawer.drawTile(g, 100 + tileId, px, py, 0, 0, tileWidth, tileHeight, 20, frame);
					g.setClip(cameraX, cameraY, 240, 350);
				}
				px += tileWidth;
				if (px >= bufferWidth) {
					px -= bufferWidth;
				}
			}

			py += tileHeight;
			if (py >= bufferHeight) {
				py -= bufferHeight;
			}
		}

	}

	/**
	 * Walks the range the same way as drawTileRange, but draws only layer 1 and prints each tile
	 * id to standard output.
	 */
	void drawTileRangeDebug(Graphics g, int tx0, int ty0, int tx1, int ty1) {
		int py = (ty0 * tileHeight) % bufferHeight;
		for (int y = ty0; y <= ty1; y++) {
			int px = (tx0 * tileWidth) % bufferWidth;
			for (int x = tx0; x <= tx1; x++) {
				byte tile = getLayerTile(x * tileWidth, y * tileHeight, 1);
				int tileId = getSpriteId(tile);
				System.out.println("dataTemp2:" + tileId);
				int frame = getTileFrame(tile);
				g.setClip(px, py, tileWidth, tileHeight);

				SpriteDrawer.drawTile(g, 200 + tileId, px, py, 0, 0, tileWidth, tileHeight, 20, frame);
				g.setClip(cameraX, cameraY, 240, 350);

				px += tileWidth;
				if (px >= bufferWidth) {
					px -= bufferWidth;
				}
			}

			py += tileHeight;
			if (py >= bufferHeight) {
				py -= bufferHeight;
			}
		}

	}

	/**
	 * Steps and queues each entity row by kind. [3] is a phase and [4] a counter that is reset on
	 * most phase changes. Drawing uses the position read before this call's movement, and a row in
	 * a phase without a case is not drawn. For kinds 2 to 7, [5] and [6], written by
	 * updateCollisions, give the size of the arc drawn by queueArcAt.
	 */
	public void updateEntities(short m[][]) {
		if (m == null) {
			return;
		}
		for (int idx = 0; idx < m.length; idx++) {
			short posX = m[idx][0];
			short posY = m[idx][1];
			short type = m[idx][2];
			int move[];
			switch (type) {
			case 0:
				switch (m[idx][3]) {
				case 0:
					// Kind 0 is drawn only in phase 0, so it disappears once updateCollisions
					// moves it to phase 1.
					SpriteDrawer.queueImage(47, posX, posY, 36, (byte) 0, posY);
					break;
				}
				break;
			case 1:
				byte bossAttack[][] = { { 0, 0, 36, 42 }, { 36, 0, 42, 36 }, { 78, 0, 45, 44 }, { 0, 43, 51, 45 },
						{ 52, 46, 41, 47 } };
				switch (m[idx][3]) {
				case 0:
					SpriteDrawer.queueImageRegion(49, posX, posY, 0, 0, 31, 31, 36, (byte) 0, posY);
					break;

				// Phase 1 closes half the distance to a point 142 right of and 80 above the battle
				// object on each call, alternating frames 0 and 1. After four calls it enters
				// phase 2, which plays frames 2 to 4 and ends in phase 3, where nothing is drawn.
				case 1:
					move = computeStep(posX, posY, game.battle.posX + 142, (game.battle.posY - 80), 2);
					m[idx][0] += move[0];
					m[idx][1] += move[1];
					SpriteDrawer.queueImageBytes(50, posX, posY, bossAttack[m[idx][4] % 2], 36, (byte) 0, posY);
					m[idx][4]++;
					if (m[idx][4] > 3) {
						m[idx][3] = 2;
						m[idx][4] = 0;
					}
					break;

				case 2:
					SpriteDrawer.queueImageBytes(50, posX, posY, bossAttack[2 + m[idx][4]], 36, (byte) 0, posY);
					m[idx][4]++;
					if (m[idx][4] > 2) {
						m[idx][3] = 3;
						m[idx][4] = 0;
					}
					break;
				}
				break;

			case 2:
			case 3:
				switch (m[idx][3]) {
				case 0:
					// Phase 0 shows frame 8 for kind 2 and frame 12 for kind 3.
					SpriteDrawer.queueArcAt(posX, posY + 2, m[idx][5], m[idx][6], posY - 1);
					SpriteDrawer.drawFrames((byte) 38, m[idx][0], m[idx][1], false, this.game.enemy0Clips,
							this.game.enemy0Frames[type != 2 ? 12 : 8], type != 2 ? 12 : 8, posY);
					break;

				case 1:
					// Moves a quarter of the way on each call toward a point 30 left of the view
					// and 30 above its middle; once the counter reaches 5 the row enters phase 2,
					// which has no case and is not drawn.
					move = computeStep(posX, posY, cameraX - 30, (cameraY + viewHeight / 2) - 30, 4);
					m[idx][0] += move[0];
					m[idx][1] += move[1];
					SpriteDrawer.drawFrames((byte) 38, m[idx][0], m[idx][1], false, this.game.enemy0Clips, this.game.enemy0Frames[16], 16, posY);
					m[idx][4]++;
					if (m[idx][4] >= 5) {
						m[idx][3] = 2;
					}
					break;
				}
				break;

			case 4:
				byte f2[][] = { { 0, 0, 32, 49 }, { 32, 0, 31, 49 } };
				switch (m[idx][3]) {
				case 0:
					SpriteDrawer.queueArcAt(posX, posY + 2, m[idx][5], m[idx][6], posY - 1);
					SpriteDrawer.queueImageBytes(42, posX, posY, f2[0], 36, (byte) 0, posY);
					break;

				case 1:
					// Kind 4 follows the same two phases using two frames of image 42.
					move = computeStep(posX, posY, cameraX - 30, (cameraY + viewHeight / 2) - 30, 4);
					m[idx][0] += move[0];
					m[idx][1] += move[1];
					SpriteDrawer.queueImageBytes(42, posX, posY, f2[1], 36, (byte) 0, posY);
					m[idx][4]++;
					if (m[idx][4] >= 5) {
						m[idx][3] = 2;
					}
					break;
				}
				break;

			case 5:
				byte f3[][] = { { 0, 0, 34, 32 }, { 34, 0, 34, 32 }, { 68, 0, 34, 32 } };
				switch (m[idx][3]) {
				case 0:
					// Kinds 5 to 7 wake once their x is less than cameraX + 240, and their counter
					// starts at a random value from game.randomInt.
					if (m[idx][0] < cameraX + 240) {
						m[idx][3] = 1;
						m[idx][4] = (short) this.game.randomInt(4);
					}
					break;

				case 1:
					m[idx][0] -= 6;
					// The vertical bob cycles 0, -5, -10, -5 over four counts while the frames
					// cycle over three, and an effect is added every fourth count.
					byte bob[] = { 0, -5, -10, -5 };
					if (m[idx][4] % 4 == 0) {
						this.game.addEffect(posX + 5, posY, 8, 0);
					}
					SpriteDrawer.queueArcAt(posX, posY + 2, m[idx][5], m[idx][6], posY - 1);
					SpriteDrawer.queueImageBytes(51, posX, posY + bob[m[idx][4] % 4], f3[m[idx][4] % 3], 36, (byte) 0, posY);
					m[idx][4]++;
					break;
				}
				break;

			case 6:
				switch (m[idx][3]) {
				case 0:
					if (m[idx][0] < cameraX + 240) {
						m[idx][3] = 1;
						m[idx][4] = (short) this.game.randomInt(3);
					}
					break;

				case 1:
					// Kind 6 runs left 10 pixels per call through frames 0, 2 and 5.
					m[idx][0] -= 10;
					byte frames[] = { 0, 2, 5 };
					byte frame = frames[m[idx][4] % 3];
					SpriteDrawer.queueArcAt(posX, posY + 2, m[idx][5], m[idx][6], posY - 1);
					SpriteDrawer.drawFrames((byte) 43, m[idx][0], m[idx][1], false, this.game.enemy3Clips, this.game.enemy3Frames[frame], frame, posY);
					m[idx][4]++;
					break;

				case 2:
					// Phase 2 is set by updateCollisions with the counter at 0, so frame 6 shows
					// once and frame 7 after that.
					if (m[idx][4] == 0) {
						SpriteDrawer.drawFrames((byte) 43, m[idx][0], m[idx][1], false, this.game.enemy3Clips, this.game.enemy3Frames[6], 6, 10);
					} else {
						SpriteDrawer.drawFrames((byte) 43, m[idx][0], m[idx][1], false, this.game.enemy3Clips, this.game.enemy3Frames[7], 7, 10);
					}
					m[idx][4]++;
					break;
				}
				break;

			case 7:
				switch (m[idx][3]) {
				case 0:
					if (m[idx][0] < cameraX + 240) {
						m[idx][3] = 1;
						m[idx][4] = (short) this.game.randomInt(2);
					}
					break;

				case 1:
					// Kind 7 runs the same way with frames 3 and 4.
					m[idx][0] -= 10;
					byte frames[] = { 3, 4 };
					byte frame = frames[m[idx][4] % 2];
					SpriteDrawer.queueArcAt(posX, posY + 2, m[idx][5], m[idx][6], posY - 1);
					SpriteDrawer.drawFrames((byte) 44, m[idx][0], m[idx][1], false, this.game.enemy4Clips, this.game.enemy4Frames[frame], frame, posY);
					m[idx][4]++;
					break;
				}
				break;

			case 8:
				// Kind 8 shows an icon while its x is more than 240 right of cameraX after phase
				// 1. It always queues the 40-pixel bar, whose filled part is 40 * ammo / 10, so 20
				// pixels at ammo 5.
				if (m[idx][3] > 1 && m[idx][0] > cameraX + 240) {
					this.game.drawIconSprite(cameraX + viewWidth / 2, cameraY / 2 + 160, 4);
				}
				SpriteDrawer.queueRectCulled((byte) 1, cameraX + 240 - 40, (cameraY + 320) - 5, 40, 5, true, 20, 15076904, 1000);
				SpriteDrawer.queueRectCulled((byte) 1, cameraX + 240 - 40, (cameraY + 320) - 5, (40 * ammo) / 10, 5, true, 20, 16247048, 1001);
				switch (m[idx][3]) {
				case 0:
					if (m[idx][0] < cameraX + 480) {
						m[idx][3] = 1;
					}
					break;

				// Phase 1 comes in from the right at 10 pixels per call; once x is below cameraX +
				// 120 it sets Player3.paused, calls changeStage(0) and moves to phase 2.
				case 1:
					SpriteDrawer.queueArcAt(posX, posY + 2, 126, 20, posY - 1);
					m[idx][0] -= 10;
					SpriteDrawer.queueImageRegion(17, m[idx][0], m[idx][1], 0, (m[idx][4] / 2 % 2) * 63, 126, 63, 36, (byte) 0, posY);
					SpriteDrawer.drawFrames((byte) 14, m[idx][0] + 12, m[idx][1] - 43, false, this.game.bossClips, this.game.bossFrames[0], 0, posY + 1);
					m[idx][4]++;
					if (m[idx][0] < cameraX + 120) {
						Player3.paused = true;
						this.game.changeStage(0);
						m[idx][3] = 2;
						m[idx][4] = 0;
					}
					break;

				case 2:
					// There is no break, so phase 2 becomes 6 and is drawn by the case 6 code in
					// the same call.
					m[idx][3] = 6;

				// Idle phase: waits more than 10 calls, and for GameCanvas.scene to be 7, before
				// moving to phase 4.
				case 6:
					SpriteDrawer.queueArcAt(posX, posY + 2, 126, 20, posY - 1);
					SpriteDrawer.queueImageRegion(17, m[idx][0], m[idx][1], 0, (m[idx][4] / 2 % 2) * 63, 126, 63, 36, (byte) 0, posY);
					SpriteDrawer.drawFrames((byte) 14, m[idx][0] + 12, m[idx][1] - 43, false, this.game.bossClips, this.game.bossFrames[0], 0, posY + 1);
					m[idx][4]++;
					if (m[idx][4] > 10 && GameCanvas.scene == 7) {
						m[idx][4] = 0;
						m[idx][3] = 4;
					}
					break;

				// Phase 3, set by updateCollisions after a hit, moves back 20 pixels per call for
				// 10 calls using image 20, then returns to phase 4 at a random y between
				// Player3.minY + 10 and Player3.maxY.
				case 3:
					m[idx][0] += 20;
					SpriteDrawer.queueArcAt(posX, posY + 2, 126, 20, posY - 1);
					SpriteDrawer.queueImageRegion(20, m[idx][0], m[idx][1], 0, (m[idx][4] / 2 % 2) * 63, 126, 63, 36, (byte) 0, posY);
					SpriteDrawer.drawFrames((byte) 14, m[idx][0] + 12, m[idx][1] - 43, false, this.game.bossClips, this.game.bossFrames[0], 0, posY + 1);
					m[idx][4]++;
					if (m[idx][4] == 10) {
						m[idx][4] = 0;
						m[idx][3] = 4;
						m[idx][1] = (short) this.game.randomRange(Player3.minY + 10, Player3.maxY);
					}
					break;

				// Advances 10 pixels per call; it enters phase 5 when the battle object passes a
				// point 40 plus its offsetY left of cameraX + 240, or when x drops below cameraX +
				// 160.
				case 4:
					m[idx][0] -= 10;
					SpriteDrawer.queueArcAt(posX, posY + 2, 126, 20, posY - 1);
					SpriteDrawer.queueImageRegion(17, m[idx][0], m[idx][1], 0, (m[idx][4] / 2 % 2) * 63, 126, 63, 36, (byte) 0, posY);
					SpriteDrawer.drawFrames((byte) 14, m[idx][0] + 12, m[idx][1] - 43, false, this.game.bossClips, this.game.bossFrames[0], 0, posY + 1);
					m[idx][4]++;
					if (this.game.battle.posX > (cameraX + 240) - 40 - this.game.battle.offsetY) {
						m[idx][3] = 5;
						m[idx][4] = 0;
					}
					if (m[idx][0] < cameraX + 160) {
						m[idx][3] = 5;
						m[idx][4] = 0;
					}
					break;

				// The counter indexes the five-entry frame tables, so it has to stay between 0 and
				// 4: it is reset on entry and when it reaches the table length. At count 3,
				// game.effData is set to a nine-int record with this row's position and a point
				// near the battle object.
				case 5:
					SpriteDrawer.queueArcAt(posX, posY + 2, 126, 20, posY - 1);
					SpriteDrawer.queueImageRegion(17, m[idx][0], m[idx][1], 0, (m[idx][4] / 2 % 2) * 63, 126, 63, 36, (byte) 0, posY);
					byte frameIds[] = { 22, 22, 22, 23, 23 };
					byte shiftX[] = { -6, -6, -6, -14, -14 };
					SpriteDrawer.drawFrames((byte) 14, m[idx][0] + 12 + shiftX[m[idx][4]], m[idx][1] - 43, false, this.game.bossClips, this.game.bossFrames[frameIds[m[idx][4]]],
						m[idx][4], posY + 1);
					if (m[idx][4] == 3) {
						this.game.effData = (new int[] { m[idx][0], m[idx][1] - 80, 1, 0, 0, 0, 0, this.game.battle.posX + 140, this.game.battle.posY - 5 });
					}
					m[idx][4]++;
					if (m[idx][4] == frameIds.length) {
						m[idx][4] = 0;
						m[idx][3] = 6;
					}
					break;
				}
				// Adds two effects, 7 and 74 pixels right of x, on every fourth frame of
				// GameMIDlet.frameCount, whatever the phase.
				if (GameMIDlet.frameCount % 4 == 0) {
					this.game.addEffect(posX + 7, posY, 9, 0);
					this.game.addEffect(posX + 74, posY, 9, 0);
				}
				break;
			}
		}
	}

	/**
	 * Writes each row's size into [5] and [6] according to its kind, tests the battle object's
	 * rectangle against it and scores 5 on a hit. Kinds 0 to 4 react only in phase 0, kinds 5 to 7
	 * only in phase 1 (after waking in updateEntities), and kind 8 only in phases 4 or 6 while
	 * GameCanvas.scene is 7. A hit moves the row to a later phase, so it cannot score again in the
	 * same phase.
	 */
	public void updateCollisions(short m[][]) {
		if (m == null) {
			return;
		}
		for (int idx = 0; idx < m.length; idx++) {
			short posX = m[idx][0];
			short posY = m[idx][1];
			switch (m[idx][2]) {
			case 0:
				m[idx][5] = 25;
				int width = 25;
				m[idx][6] = 15;
				int height = 15;
				if (SpriteDrawer.rectsOverlap(this.game.battle.posX, this.game.battle.posY, this.game.battle.offsetY, this.game.battle.height, posX, posY, width, height)
						&& m[idx][3] == 0) {
					this.game.addEffect(posX, posY, 1, 0);
					m[idx][3] = 1;
					CombatScreen.score += 5;
				}
				break;

			case 1:
				m[idx][5] = 31;
				width = 31;
				m[idx][6] = 15;
				height = 15;
				if (SpriteDrawer.rectsOverlap(this.game.battle.posX, this.game.battle.posY, this.game.battle.offsetY, this.game.battle.height, posX, posY, width, height)
						&& m[idx][3] == 0) {
					m[idx][3] = 1;
					this.game.addEffect((posX + width / 2), posY - 10, 6, 0);
					CombatScreen.score += 5;
				}
				break;

			case 2:
			case 3:
			case 4:
				m[idx][5] = 28;
				width = 28;
				m[idx][6] = 10;
				height = 10;
				if (SpriteDrawer.rectsOverlap(this.game.battle.posX, this.game.battle.posY, this.game.battle.offsetY, this.game.battle.height, posX, posY, width, height)
						&& m[idx][3] == 0) {
					m[idx][3] = 1;
					this.game.addEffect((posX + width / 2), posY - height, 6, 0);
					CombatScreen.score += 5;
				}
				break;

			case 5:
				m[idx][5] = 34;
				width = 34;
				m[idx][6] = 10;
				if (SpriteDrawer.rectsOverlap(this.game.battle.posX, this.game.battle.posY, this.game.battle.offsetY, this.game.battle.height, posX, posY, width, 10)
						&& m[idx][3] == 1) {
					m[idx][3] = 2;
					this.game.addEffect(posX, posY, 1, 0);
					CombatScreen.score += 5;
				}
				break;

			case 6:
				m[idx][5] = 51;
				width = 51;
				m[idx][6] = 10;
				height = 10;
				if (SpriteDrawer.rectsOverlap(this.game.battle.posX, this.game.battle.posY, this.game.battle.offsetY, this.game.battle.height, posX, posY, width, height)
						&& m[idx][3] == 1) {
					m[idx][3] = 2;
					m[idx][4] = 0;
					this.game.addEffect((posX + width / 2), posY - height, 6, 0);
					CombatScreen.score += 5;
				}
				break;

			case 7:
				m[idx][5] = 43;
				width = 43;
				m[idx][6] = 10;
				height = 10;
				if (SpriteDrawer.rectsOverlap(this.game.battle.posX, this.game.battle.posY, this.game.battle.offsetY, this.game.battle.height, posX, posY, width, height)
						&& m[idx][3] == 1) {
					CombatScreen.score += 5;
					m[idx][3] = 2;
					m[idx][4] = 0;
					this.game.addEffect((posX + width / 2), posY - height, 6, 0);
					this.game.addEffect(posX + width / 2, posY, 10, 0);
				}
				break;

			case 8:
				m[idx][5] = 126;
				width = 126;
				m[idx][6] = 20;
				height = 20;
				// Each hit lowers ammo only while GameCanvas.musicOn is false. When ammo drops
				// below 0 the stage changes to 2 and 20 points are added; otherwise the row moves
				// back into phase 3.
				if (SpriteDrawer.rectsOverlap(this.game.battle.posX, this.game.battle.posY, this.game.battle.offsetY, this.game.battle.height, posX, posY, width, height)
						&& (m[idx][3] == 4 || m[idx][3] == 6) && GameCanvas.scene == 7) {
					this.game.addEffect((posX + width / 2), posY - height, 6, 0);
					this.game.addEffect(posX + width / 2, posY - height, 17, 0);
					if (!GameCanvas.musicOn) {
						ammo--;
					}
					if (ammo < 0) {
						this.game.changeStage(2);
						CombatScreen.score += 20;
					} else {
						m[idx][3] = 3;
						m[idx][4] = 0;
					}
				}
				break;
			}
		}

	}

	/**
	 * Returns a new step covering 1/divisor of the distance, truncated toward zero, so repeated
	 * calls ease in. If both parts truncate to 0 it returns (10, 10) instead. Example with divisor
	 * 2: from (0, 0) to (11, 3) gives (5, 1), and to (1, 1) gives (10, 10).
	 */
	public static int[] computeStep(int currentX, int currentY, int targetX, int targetY, int divisor) {
		int[] step = new int[2];
		step[0] = (targetX - currentX) / divisor;
		step[1] = (targetY - currentY) / divisor;
		if (step[0] == 0 && step[1] == 0) {
			step[0] = 10;
			step[1] = 10;
		}
		return step;

	}
	short triggers[][];
	short checkpoints[][];
	/**
	 * Destination set by activateCheckpoint: the partner checkpoint's x + 7 and its y.
	 */
	int targetX;
	int targetY;
	/**
	 * Index of the checkpoint most recently entered through activateCheckpoint.
	 */
	int checkpointIndex;
	short portals[][];
	/**
	 * Phase 0 waits for the player to overlap the 11 by 8 box. Phase 1 counts ten calls, then ends
	 * in phase 3 with effect 13 just left of the box. Phase 2 ends in phase 3 on contact, and
	 * phase 3 does nothing.
	 */
	public void updateTriggers() {
		if (triggers == null) {
			return;
		}
		int boxWidth = 11;
		int boxHeight = 8;
		for (int i = 0; i < triggers.length; i++) {
			switch (triggers[i][3]) {
			case 0:
				if (SpriteDrawer.rectsOverlap(triggers[i][0], triggers[i][1], boxWidth, boxHeight, game.player.posX, game.player.posY, game.player.offsetY,
						game.player.height)) {
					triggers[i][3] = 1;
				}
				break;

			case 1:
				triggers[i][4]++;
				if (triggers[i][4] >= 10) {
					triggers[i][3] = 3;
					game.addEffect(triggers[i][0] - 15, triggers[i][1] + 2, 13, 0);
				}
				break;

			case 2:
				if (SpriteDrawer.rectsOverlap(triggers[i][0], triggers[i][1], boxWidth, boxHeight, game.player.posX, game.player.posY, game.player.offsetY,
						game.player.height)) {
					triggers[i][3] = 3;
				}
				break;
			}
		}

	}

	/**
	 * Image 95 is a strip of 11 by 8 cells. Phase 0 shows cell 0 and phase 2 shows cell 1. Phase 1
	 * flickers, showing cell 1 when the counter is a multiple of 3 and cell 2 otherwise, so
	 * counters 0, 1, 2, 3 give cells 1, 2, 2, 1. Phase 3 triggers are not drawn, and every
	 * position is offset vertically by Player2.yOffset.
	 */
	public void drawTriggers() {
		if (triggers == null) {
			return;
		}
		int boxWidth = 11;
		int boxHeight = 8;
		for (int i = 0; i < triggers.length; i++) {
			switch (triggers[i][3]) {
			case 0:
				SpriteDrawer.queueImageRegion(95, triggers[i][0], triggers[i][1] + Player2.yOffset, 0, 0, boxWidth, boxHeight, 36, (byte) 0, 100);
				break;

			case 1:
				int column = triggers[i][4] % 3 != 0 ? 2 : 1;
				SpriteDrawer.queueImageRegion(95, triggers[i][0], triggers[i][1] + Player2.yOffset, boxWidth * column, 0, boxWidth, boxHeight, 36, (byte) 0, 100);
				break;

			case 2:
				SpriteDrawer.queueImageRegion(95, triggers[i][0], triggers[i][1] + Player2.yOffset, boxWidth, 0, boxWidth, boxHeight, 36, (byte) 0, 100);
				break;
			}
		}

	}
	/**
	 * After activation, frame 1 (the lower 38 by 73 region) shows for six calls; then the
	 * checkpoint returns to state 0 and can be entered again. States 0 and 2 show frame 0.
	 */
	public void drawAnimatedSprites(short checks[][]) {
		if (checks == null) {
			return;
		}
		int frames[][] = { { 0, 0, 38, 74 }, { 0, 74, 38, 73 } };
		for (int i = 0; i < checks.length; i++) {
			switch (checks[i][2]) {
			case 0:
				SpriteDrawer.queueImageInts(45, checks[i][0], checks[i][1], frames[0], 36, (byte) 0, 10);
				break;

			case 1:
				SpriteDrawer.queueImageInts(45, checks[i][0], checks[i][1], frames[1], 36, (byte) 0, 10);
				checks[i][3]++;
				if (checks[i][3] >= 6) {
					checks[i][2] = 0;
					checks[i][3] = 0;
				}
				break;

			case 2:
				SpriteDrawer.queueImageInts(45, checks[i][0], checks[i][1], frames[0], 36, (byte) 0, 10);
				break;
			}
		}

	}

	/**
	 * Finds the first checkpoint in state 0 that the player overlaps while in action 8 or 21,
	 * moves the player to its x + 10 and marks it active. Rows must come in pairs. Example, level
	 * 8: entering (261, 176) sets the target to (60, 176), which is the partner at (53, 176) plus
	 * 7.
	 */
	public boolean activateCheckpoint() {
		if (checkpoints == null) {
			return false;
		}
		int i = 0;
		do {
			if (i >= checkpoints.length) {
				return false;
			}
			if ((game.player.action == 8 || game.player.action == 21)
					&& SpriteDrawer.rectsOverlap(game.player.posX, game.player.posY, game.player.offsetY, game.player.height, checkpoints[i][0], checkpoints[i][1], 38, 74)
					&& checkpoints[i][2] == 0) {
				break;
			}
			i++;
		} while (true);
		checkpointIndex = i;
		game.player.posX = checkpoints[i][0] + 10;
		checkpoints[i][2] = 1;
		// checkpoints come in pairs; jump to the partner of the one entered
		if (i % 2 == 0) {
			targetX = checkpoints[i + 1][0] + 7;
			targetY = checkpoints[i + 1][1];
		} else {
			targetX = checkpoints[i - 1][0] + 7;
			targetY = checkpoints[i - 1][1];
		}
		return true;
	}

	/**
	 * In game state 18 the portals stay shut until enemies[0] is in action 47. Otherwise the first
	 * portal whose 38 by 74 box the player overlaps moves the player onto it, and the method
	 * returns true.
	 */
	public boolean checkPortal() {
		if (portals == null) {
			return false;
		}
		if (game.state == 18 && game.enemies[0].action != 47) {
			return false;
		}
		for (int i = 0; i < portals.length; i++) {
			if (SpriteDrawer.rectsOverlap(game.player.posX, game.player.posY, game.player.offsetY, game.player.height, portals[i][0], portals[i][1], 38, 74)) {
				// The entry offset is 12 px facing left and 7 px facing right.
				game.player.posX = portals[i][0] + (game.player.facingLeft ? 12 : 7);
				return true;
			}
		}
		return false;
	}

}
