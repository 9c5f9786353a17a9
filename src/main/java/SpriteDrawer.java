import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: an image cache, three map tile slots, and a render queue kept as
 * parallel arrays indexed by slot. Each queue method writes only the fields its drawType reads, so
 * the other fields of a reused slot keep their older values.
 */
public final class SpriteDrawer
{

	static final int cellSize = 20;
	static final int spriteCapacity = 200;
	public static Random random = new Random();
	public static final int startValue = 100;
	/**
	 * There are exactly 100 names, so image ids run 0-99. drawTile reads any id of 100 or more as
	 * a map tile, so a name added here would not be drawn as an image.
	 */
	public static final String[] imageNames = { "2", "ah", "bg3_1", "bg3_2",
			"bg3_3", "bg3_4", "bg7", "bg8", "bg9", "blood", "bombEff", "boom",
			"boom2", "boss", "boss1", "bosseff", "bossShot", "car", "car2",
			"car3", "car4", "carbg1", "carbg2", "careff", "carhit", "carhit2",
			"cg1", "cg2", "cg3", "cg4", "charact", "charact2", "charact3",
			"charactbg", "cp", "dust2", "dust3", "dust4", "enemy_0",
			"enemy_00", "enemy_1", "enemy_11", "enemy_2", "enemy_3",
			"enemy_4", "gate", "hong", "item2", "item3", "item4", "item6",
			"item7", "item7eff", "limit", "loading", "menu5", "menubg",
			"monternet", "number3", "open12", "open13", "open14", "open15",
			"open16", "open17", "open18", "open19", "open20", "open21",
			"open3", "open31", "open32", "open33", "open4", "open5", "open6",
			"open7", "open8", "open9", "openDeck", "role", "role2", "role3",
			"shop", "shop2", "shop3", "shot", "shot2", "shua", "smoke", "sp",
			"talk", "talk0", "talk1", "tishi", "trap0", "ui", "ui2", "uiNum",
			"enemy6" };
	public static final byte spriteKind0 = 0;
	public static final byte spriteKind1 = 1;
	public static final byte spriteKind2 = 2;
	public static final byte spriteKind3 = 3;
	public static final byte spriteKind4 = 4;
	public static final byte spriteKind5 = 5;
	public static final byte spriteKind6 = 6;
	public static final byte spriteKind7 = 7;
	public static final byte spriteKind8 = 8;
	public static final byte spriteKind9 = 9;
	public static final byte spriteKind10 = 10;
	public static final byte spriteKind11 = 11;
	public static final byte spriteKind12 = 12;
	public static final byte spriteKind13 = 13;
	public static final byte spriteKind14 = 14;
	public static final byte spriteKind15 = 15;
	public static final byte spriteKind16 = 16;
	public static final byte spriteKind17 = 17;
	public static final byte spriteKind18 = 18;
	public static final byte spriteKind19 = 19;
	public static final byte spriteKind20 = 20;
	public static final byte spriteKind21 = 21;
	public static final byte spriteKind22 = 22;
	public static final byte spriteKind23 = 23;
	public static final byte spriteKind24 = 24;
	public static final byte spriteKind25 = 25;
	public static final byte spriteKind26 = 26;
	public static final byte spriteKind27 = 27;
	public static final byte spriteKind28 = 28;
	public static final byte spriteKind29 = 29;
	public static final byte spriteKind30 = 30;
	public static final byte spriteKind31 = 31;
	public static final byte spriteKind32 = 32;
	public static final byte spriteKind33 = 33;
	public static final byte spriteKind34 = 34;
	public static final byte spriteKind35 = 35;
	public static final byte spriteKind36 = 36;
	public static final byte spriteKind37 = 37;
	public static final byte spriteKind38 = 38;
	public static final byte spriteKind39 = 39;
	public static final byte spriteKind40 = 40;
	public static final byte spriteKind41 = 41;
	public static final byte spriteKind42 = 42;
	public static final byte spriteKind43 = 43;
	public static final byte spriteKind44 = 44;
	public static final byte spriteKind45 = 45;
	public static final byte spriteKind46 = 46;
	public static final byte spriteKind47 = 47;
	public static final byte spriteKind48 = 48;
	public static final byte spriteKind49 = 49;
	public static final byte spriteKind50 = 50;
	public static final byte spriteKind51 = 51;
	public static final byte spriteKind52 = 52;
	public static final byte spriteKind53 = 53;
	public static final byte spriteKind54 = 54;
	public static final byte spriteKind55 = 55;
	public static final byte spriteKind56 = 56;
	public static final byte spriteKind57 = 57;
	public static final byte spriteKind58 = 58;
	public static final byte spriteKind59 = 59;
	public static final byte spriteKind60 = 60;
	public static final byte spriteKind61 = 61;
	public static final byte spriteKind62 = 62;
	public static final byte spriteKind63 = 63;
	public static final byte spriteKind64 = 64;
	public static final byte spriteKind65 = 65;
	public static final byte spriteKind66 = 66;
	public static final byte spriteKind67 = 67;
	public static final byte spriteKind68 = 68;
	public static final byte spriteKind69 = 69;
	public static final byte spriteKind70 = 70;
	public static final byte spriteKind71 = 71;
	public static final byte spriteKind72 = 72;
	public static final byte spriteKind73 = 73;
	public static final byte spriteKind74 = 74;
	public static final byte spriteKind75 = 75;
	public static final byte spriteKind76 = 76;
	public static final byte spriteKind77 = 77;
	public static final byte spriteKind78 = 78;
	public static final byte spriteKind79 = 79;
	public static final byte spriteKind80 = 80;
	public static final byte spriteKind81 = 81;
	public static final byte spriteKind82 = 82;
	public static final byte spriteKind83 = 83;
	public static final byte spriteKind84 = 84;
	public static final byte spriteKind85 = 85;
	public static final byte spriteKind86 = 86;
	public static final byte spriteKind87 = 87;
	public static final byte spriteKind88 = 88;
	public static final byte spriteKind89 = 89;
	public static final byte spriteKind90 = 90;
	public static final byte spriteKind91 = 91;
	public static final byte spriteKind92 = 92;
	public static final byte spriteKind93 = 93;
	public static final byte spriteKind94 = 94;
	public static final byte spriteKind95 = 95;
	public static final byte spriteKind96 = 96;
	public static final byte spriteKind97 = 97;
	public static final byte spriteKind98 = 98;
	public static final byte spriteKind99 = 99;
	/**
	 * With TOP|LEFT, inView treats posY as the top edge, and drawQueued draws shapes from posY
	 * directly.
	 */
	public static final int cullModeNormal = Graphics.TOP | Graphics.LEFT;

	/**
	 * With BOTTOM|LEFT, inView treats posY as the bottom edge, and drawQueued subtracts the height
	 * before drawing shapes.
	 */
	public static final int cullModeBottom = Graphics.BOTTOM
			| Graphics.LEFT;
	/**
	 * Entries follow the order of imageNames; getImage fills them lazily and releaseImage clears
	 * them.
	 */
	private static Image[] imageCache = new Image[imageNames.length];
	/**
	 * There are three tile slots, which getTile addresses as slot * 100 + tile index.
	 */
	private static Image[][] mapTiles = new Image[3][];
	public static final byte dirKind0 = 0;
	public static final byte dirKind1 = 1;
	public static final byte dirKind2 = 2;
	public static final byte dirKind3 = 3;
	public static final byte stateKind0 = 0;
	public static final byte stateKind1 = 1;
	public static final byte stateKind2 = 2;
	public static final byte stateKind3 = 3;
	public static final byte stateKind4 = 4;
	public static final byte stateKind5 = 5;
	public static final int queueSize = 600; // circular sprite queue depth
	static int queueIndex = 0; // current write slot in all batch arrays
	public static int[] recentIndices = new int[queueSize]; // slots queued so
															// far, in order
	public static short recentCount = 0; // number of entries in recentIndices

	static short[] srcX = new short[queueSize]; // source X in atlas
	static short[] srcY = new short[queueSize]; // source Y in atlas
	static short[] srcW = new short[queueSize]; // source width
	static short[] srcH = new short[queueSize]; // source height
	static short[] posX = new short[queueSize]; // X position (or start X for
												// lines)
	static short[] posY = new short[queueSize]; // Y position (or start Y for
												// lines)
	static short[] sizeW = new short[queueSize]; // rect/arc width, or end X
													// for lines
	static short[] sizeH = new short[queueSize]; // rect/arc height, or end Y
													// for lines
	static short[] arcW = new short[queueSize]; // corner arc width for round
												// rects, start angle for arcs
	static short[] arcH = new short[queueSize]; // corner arc height for round
												// rects, arc angle for arcs
	static short[] layer = new short[queueSize]; // render layer
	static short[] imageId = new short[queueSize]; // atlas image index (for
													// image mode)
	static int[] colorOrFlags = new int[queueSize]; // anchor or culling mode
	static byte[] flip = new byte[queueSize]; // sprite flip/rotation mode
	static boolean[] filled = new boolean[queueSize]; // fill vs outline draw
														// mode
	static int[] color = new int[queueSize]; // draw color
	static String[] text = new String[queueSize]; // string content (text
													// mode)
	static byte[] drawType = new byte[queueSize]; // 0=round rect, 1=rect,
													// 2=arc, 3=line, 4=text,
													// 5=image
	public static final byte tileKind15 = 15;
	public static final byte tileKind14 = 14;
	public static final byte tileKind13 = 13;
	public static final byte tileKind12 = 12;
	public static final byte tileKind11 = 11;
	public static final byte tileKind10 = 10;
	public static final byte tileKind9 = 9;
	public static final byte tileKind8 = 8;

	/**
	 * Queues a filled full ellipse whose left edge is x and whose bottom edge
	 * lies 2px below y. Skipped when outside the camera view.
	 *
	 * @param x
	 *            left edge X
	 * @param y
	 *            bottom edge Y minus 2
	 * @param width
	 *            ellipse width
	 * @param height
	 *            ellipse height
	 * @param layer
	 *            render layer
	 */
	public static void queueArcAt(int x, int y, int width, int height,
			int layer) {
		// bounding box: left edge = x, top edge = y+2-height
		queueRectIfVisible((byte) 2, x, y + 2 - height, width,
				height, 0, 360, true, cullModeNormal, 0, layer);
	}

	/**
	 * Queues every part of an animation frame as an image region.
	 *
	 * @param spriteAtlasIndex
	 *            atlas image index
	 * @param worldX
	 *            frame X
	 * @param worldY
	 *            frame Y
	 * @param baseFlip
	 *            whether the frame is mirrored (uses the mirrored X offset and
	 *            XORs each part's flip with 1)
	 * @param frameTable
	 *            per-part src rects: each row is {srcX, srcY, srcW, srcH}
	 * @param track
	 *            parts, 5 bytes each: {partId, offsetX, offsetY,
	 *            mirroredOffsetX, flip}
	 * @param trackLen
	 *            unused
	 * @param layer
	 *            render layer
	 */
	public static void drawFrames(byte spriteAtlasIndex, int worldX, int worldY,
			boolean baseFlip, byte[][] frameTable, byte[] track, int trackLen,
			int layer) {
		// stride 5: {partId, offsetX, offsetY, mirroredOffsetX, flip}
		for (int i = 0; i < track.length; i += 5) {
			// Part ids and source rects are read unsigned, so byte values 128-255 reach higher
			// frameTable rows and pixel values above 127.
			int fid = unsignedByte(track[i]);
			// A mirrored frame takes the offset at byte 3 instead of byte 1 and XORs each part's
			// flip with 1. In drawImageRegion's codes this turns 0 into 1 (mirror) and 2 (mirror
			// plus 180) into 3 (180), and back again. Parts anchor BOTTOM|LEFT, so the Y offset
			// places their bottom edge.
			queueImageRegion(spriteAtlasIndex,
					worldX + track[i + (baseFlip ? 3 : 1)], worldY + track[i + 2],
					unsignedByte(frameTable[fid][0]),
					unsignedByte(frameTable[fid][1]),
					unsignedByte(frameTable[fid][2]),
					unsignedByte(frameTable[fid][3]), cullModeBottom,
					baseFlip ? (byte) (track[i + 4] ^ 1) : track[i + 4], layer);
		}
	}

	/**
	 * Returns a random integer in [-bound, bound]; the sign follows
	 * random.nextInt().
	 * 
	 * @param bound
	 *            maximum absolute value
	 */
	public static int randomInt(int bound) {
		// Java's % keeps the sign of the dividend, so the result lies in [-bound, bound]. With
		// bound 3, nextInt() = -7 gives -3. A bound of -1 divides by zero and throws
		// ArithmeticException.
		return random.nextInt() % (bound + 1);
	}

	/**
	 * Returns a cached image, loading it from /images/ on first access.
	 * 
	 * @param index
	 *            index into imageNames
	 */
	public static Image getImage(int index) {
		Image img = imageCache[index];
		if (img == null) {
			// A failed load stores null again, so a missing image is retried on every call and
			// null is returned each time.
			imageCache[index] = (img = loadImage(imageNames[index]));
		}
		return img;
	}

	/**
	 * Reads a big-endian 32-bit integer from the stream by combining four
	 * consecutive bytes, where the first byte read is the most significant.
	 * 
	 * @param stream
	 *            input stream to read from
	 * @return the 32-bit integer formed by the four bytes
	 * @throws Exception
	 *             if an I/O error occurs
	 */
	public static final int readInt(InputStream stream) throws Exception {
		// At end of stream read() returns -1, and every later read does too, so the last OR sets
		// every bit and a truncated stream yields -1 rather than an exception.
		return stream.read() << 24 | stream.read() << 16 | stream.read() << 8
				| stream.read();
	}

	/**
	 * Reads a big-endian signed short (high byte first); unsignedShort gives
	 * the unsigned value.
	 */
	public static final short readShort(InputStream stream) throws Exception {
		// For example, bytes 0x12 0x34 give 0x1234, and bytes 0xFF 0xFE give -2, which
		// unsignedShort turns into 65534. A truncated stream gives -1.
		return (short) (stream.read() << 8 | stream.read());
	}

	/**
	 * Loads the named images from the /imgMapPackage.dat bundle into the map
	 * tile slot tileIndex, in the order of tileNames.
	 * 
	 * @param tileNames
	 *            names to match against the bundle's entry list
	 * @param tileIndex
	 *            destination slot in mapTiles (0-2)
	 */
	public static void loadImageBundle(String[] tileNames, int tileIndex) {

		// Any Class can resolve the path; the leading slash makes it absolute from the resource
		// root.
		DataInputStream atlasStream = new DataInputStream("".getClass().getResourceAsStream(
				"/imgMapPackage.dat"));
		String[] atlasEntries = null;
		short entryCount = 0;

		// Parse atlas header
		try {
			// Header: a 2-byte big-endian magic value that must be 'A', a
			// 2-byte entry count, then for each entry a 1-byte name length and
			// the UTF-8 name.
			if ((char) readShort(atlasStream) != 'A') {
				// On a wrong magic value the method returns before touching mapTiles, so the slot
				// keeps its previous images.
				System.out.println("map file format error");
				return;
			}
			entryCount = readShort(atlasStream);
			atlasEntries = new String[entryCount];
			for (int i = 0; i < atlasEntries.length; i++) {
				// The name length is one unsigned byte from read(), so names are at most 255
				// bytes.
				byte[] nameBytes = new byte[atlasStream.read()];
				atlasStream.readFully(nameBytes);
				atlasEntries[i] = new String(nameBytes, "UTF-8");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// Find position of each requested tile in the archive
		int readEnd = 0;
		// The slot is replaced before the offsets are read, so a later failure leaves an array
		// whose unfilled entries are null.
		mapTiles[tileIndex] = null;
		mapTiles[tileIndex] = new Image[tileNames.length];
		int[] entries = new int[tileNames.length];
		int[] requestedEntries = new int[tileNames.length];
		// requestedEntries keeps the request order while entries is sorted next. If a name occurs
		// twice in the bundle the later entry wins, and a name that is not found keeps entry index
		// 0.
		for (int i = 0; i < tileNames.length; i++) {
			for (int j = 0; j < atlasEntries.length; j++) {
				if (tileNames[i].equals(atlasEntries[j])) {
					requestedEntries[i] = j;
					entries[i] = j;
				}
			}
		}

		// Sort entry indices ascending so the stream is only read forward
		for (int i = 0; i < entries.length; i++) {
			for (int j = i + 1; j < entries.length; j++) {
				if (entries[i] > entries[j]) {
					// An XOR swap needs two distinct positions, which holds because j starts at i
					// + 1.
					entries[i] ^= entries[j];
					entries[j] = entries[i] ^ entries[j];
					entries[i] ^= entries[j];
				}
			}
		}

		// Read the offset table (start and end per entry) and extract tile
		// images
		try {
			// The offset table follows the names: a start and an end per entry, stored as unsigned
			// shorts and counted from the end of this table, so each bound is at most 65535.
			int[] offsets = new int[entryCount << 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = unsignedShort(readShort(atlasStream));
			}
			int offset = 0;
			for (int i = 0; i < entries.length; i++) {
				int length, skip;
				// For example, an entry starting at 100 and ending at 350, with the previous read
				// ending at 40, gives a length of 250 and a skip of 60.
				offset = offsets[entries[i] * 2];
				length = offsets[entries[i] * 2 + 1] - offset;
				skip = offset - readEnd;
				byte[] data = new byte[length];
				atlasStream.skipBytes(skip);
				atlasStream.readFully(data, 0, length);
				// The image goes to the first requested position mapped to this entry; positions
				// are matched through requestedEntries because entries is now sorted.
				for (int j = 0; j < requestedEntries.length; j++) {
					if (requestedEntries[j] == entries[i]) {
						mapTiles[tileIndex][j] = Image.createImage(data, 0,
								data.length);
						break;
					}
				}
				// This tracks the stream position relative to the table end, so the next skip
				// covers only the gap.
				readEnd = offset + length;
			}
			atlasStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns the unsigned value of a short.
	 * 
	 * @param s
	 *            signed short value
	 */
	public static int unsignedShort(short s) {
		// This is the same as s & 0xFFFF; for example, -2 gives 65534.
		int i = s;
		if (s < 0) {
			i += 65536;
		}
		return i;
	}

	/**
	 * Loads the named images from /map2/ into the map tile slot tileIndex.
	 * 
	 * @return always null
	 */
	public static Image[] loadMap2Images(String[] tileNames, int tileIndex) {
		// The slot is replaced even if every file fails. A file that fails to load only logs its
		// name and leaves a null entry, which getTile returns as is.
		mapTiles[tileIndex] = null;
		mapTiles[tileIndex] = new Image[tileNames.length];
		for (int i = 0; i < tileNames.length; i++) {
			try {
				mapTiles[tileIndex][i] = Image.createImage("/map2/"
						+ tileNames[i] + ".png");
			} catch (Exception exception) {
				System.out.println(" indexs[i]:" + tileNames[i]);
			}
		}
		return null;
	}

	/**
	 * Loads the named images from /map0/ into the map tile slot tileIndex.
	 * 
	 * @return always null
	 */
	public static Image[] loadMap0Images(String[] tileNames, int tileIndex) {
		// The same rules apply as in loadMap2Images: failures log and leave null entries.
		mapTiles[tileIndex] = null;
		mapTiles[tileIndex] = new Image[tileNames.length];
		for (int i = 0; i < tileNames.length; i++) {
			try {
				mapTiles[tileIndex][i] = Image.createImage("/map0/"
						+ tileNames[i] + ".png");
			} catch (Exception exception) {
				System.out.println(" indexs[i]:" + tileNames[i]);
			}
		}
		return null;
	}

	/**
	 * Loads /images/name.png, or returns null when it cannot be loaded.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/images/" + name + ".png");
		} catch (Exception exception) {
			System.out.println(name);
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * Drops a cached image so it is reloaded on next use.
	 */
	public static void releaseImage(int index) {
		imageCache[index] = null;
	}

	/**
	 * Drops all cached images.
	 */
	public static void releaseAllImages() {
		for (int i = 0; i < imageCache.length; i++) {
			releaseImage(i);
		}
	}

	/**
	 * Returns the unsigned value of a byte.
	 * 
	 * @param b
	 *            signed byte value
	 */
	public static int unsignedByte(byte b) {
		// This is the same as b & 0xFF; for example, -1 gives 255.
		int i = b;
		if (b < 0) {
			i += 256;
		}
		return i;
	}

	/**
	 * Queues a text string (no visibility check).
	 * 
	 * @param x
	 *            text X
	 * @param y
	 *            text Y
	 * @param colorOrFlags
	 *            text anchor
	 * @param color
	 *            text color
	 * @param layer
	 *            render layer
	 */
	public static void queueText(byte drawType, String text, int x, int y,
			int colorOrFlags, int color, int layer) {
		// Pass drawType 4 for drawQueued to draw this slot as text; only the text fields are
		// written.
		SpriteDrawer.text[queueIndex] = text;
		SpriteDrawer.drawType[queueIndex] = drawType;
		posX[queueIndex] = (short) x;
		posY[queueIndex] = (short) y;
		SpriteDrawer.colorOrFlags[queueIndex] = colorOrFlags;
		SpriteDrawer.color[queueIndex] = color;
		SpriteDrawer.layer[queueIndex] = (short) layer;
		pushQueueIndex();
	}

	/**
	 * Queues a shape with position and size (no visibility check).
	 * 
	 * @param x
	 *            drawing start X coordinate
	 * @param y
	 *            drawing start Y coordinate
	 * @param width
	 *            drawing width (end X for lines)
	 * @param height
	 *            drawing height (end Y for lines)
	 * @param layer
	 *            render layer
	 */
	public static void queueRect(byte drawType, int x, int y,
			int width, int height, int colorOrFlags, int color, int layer) {
		// filled and the arc fields are not written here, so a rect or round rect drawn from this
		// slot uses the slot's earlier values. For drawType 3, width and height are the line's end
		// point.
		SpriteDrawer.drawType[queueIndex] = drawType;
		posX[queueIndex] = (short) x;
		posY[queueIndex] = (short) y;
		sizeW[queueIndex] = (short) width;
		sizeH[queueIndex] = (short) height;
		SpriteDrawer.colorOrFlags[queueIndex] = colorOrFlags;
		SpriteDrawer.color[queueIndex] = color;
		SpriteDrawer.layer[queueIndex] = (short) layer;
		pushQueueIndex();
	}

	/**
	 * Queues a filled or outlined shape, skipped when outside the camera view.
	 * 
	 * @param x
	 *            drawing start X coordinate
	 * @param y
	 *            drawing start Y coordinate
	 * @param width
	 *            drawing width
	 * @param height
	 *            drawing height
	 * @param filled
	 *            fill instead of outline
	 * @param layer
	 *            render layer
	 */
	public static void queueRectCulled(byte drawType, int x, int y,
			int width, int height, boolean filled, int colorOrFlags, int color,
			int layer) {
		// The anchor doubles as the cull mode: only TOP|LEFT and BOTTOM|LEFT are tested, and any
		// other anchor is always queued.
		if (inView(x, y, width, height, colorOrFlags)) {
			SpriteDrawer.drawType[queueIndex] = drawType;
			posX[queueIndex] = (short) x;
			posY[queueIndex] = (short) y;
			sizeW[queueIndex] = (short) width;
			sizeH[queueIndex] = (short) height;
			SpriteDrawer.colorOrFlags[queueIndex] = colorOrFlags;
			SpriteDrawer.color[queueIndex] = color;
			SpriteDrawer.filled[queueIndex] = filled;
			SpriteDrawer.layer[queueIndex] = (short) layer;
			pushQueueIndex();
		}
	}

	/**
	 * Queues a round rect or arc, skipped when outside the camera view.
	 * 
	 * @param x
	 *            drawing start X coordinate
	 * @param y
	 *            drawing start Y coordinate
	 * @param width
	 *            drawing width
	 * @param height
	 *            drawing height
	 * @param offsetX
	 *            corner arc width, or start angle for arcs
	 * @param offsetY
	 *            corner arc height, or arc angle for arcs
	 * @param filled
	 *            fill instead of outline
	 * @param layer
	 *            render layer
	 */
	public static void queueRectIfVisible(byte drawType, int x, int y,
			int width, int height, int offsetX, int offsetY, boolean filled,
			int colorOrFlags, int color, int layer) {
		if (inView(x, y, width, height, colorOrFlags)) {
			SpriteDrawer.drawType[queueIndex] = drawType;
			posX[queueIndex] = (short) x;
			posY[queueIndex] = (short) y;
			sizeW[queueIndex] = (short) width;
			sizeH[queueIndex] = (short) height;
			// For drawType 2 these are the start angle and the arc angle in degrees, as fillArc
			// and drawArc take them.
			SpriteDrawer.arcW[queueIndex] = (short) offsetX;
			SpriteDrawer.arcH[queueIndex] = (short) offsetY;
			SpriteDrawer.filled[queueIndex] = filled;
			SpriteDrawer.colorOrFlags[queueIndex] = colorOrFlags;
			SpriteDrawer.color[queueIndex] = color;
			SpriteDrawer.layer[queueIndex] = (short) layer;
			pushQueueIndex();
		}
	}

	/**
	 * Queues a text string with a shadow: two copies in color at (x+1, y) and
	 * (x+1, y-1), then the main copy in color2 at (x, y).
	 * 
	 * @param x
	 *            text X
	 * @param y
	 *            text Y
	 * @param text
	 *            the text string
	 * @param colorOrFlags
	 *            text anchor
	 * @param layer
	 *            render layer
	 */
	public static void queueTextOutline(byte drawType, String text, int x, int y,
			int colorOrFlags, int color, int color2, int layer) {
		// --- First draw slot: shadow/offset pass ---
		SpriteDrawer.text[queueIndex] = text;
		// This takes three queue slots; the two offset copies in color are pushed before the main
		// copy in color2.
		SpriteDrawer.drawType[queueIndex] = drawType;
		posX[queueIndex] = (short) (x + 1);
		posY[queueIndex] = (short) (y);
		SpriteDrawer.colorOrFlags[queueIndex] = colorOrFlags;
		SpriteDrawer.color[queueIndex] = color;
		SpriteDrawer.layer[queueIndex] = (short) layer;
		pushQueueIndex();

		// --- Second draw slot ---
		SpriteDrawer.text[queueIndex] = text;
		SpriteDrawer.drawType[queueIndex] = drawType;
		posX[queueIndex] = (short) (x + 1);
		posY[queueIndex] = (short) (y - 1);
		SpriteDrawer.colorOrFlags[queueIndex] = colorOrFlags;
		SpriteDrawer.color[queueIndex] = color;
		SpriteDrawer.layer[queueIndex] = (short) layer;
		pushQueueIndex();

		// --- Main draw slot on top ---
		SpriteDrawer.text[queueIndex] = text;
		SpriteDrawer.drawType[queueIndex] = drawType;
		posX[queueIndex] = (short) x;
		posY[queueIndex] = (short) y;
		SpriteDrawer.colorOrFlags[queueIndex] = colorOrFlags;
		SpriteDrawer.color[queueIndex] = color2;
		SpriteDrawer.layer[queueIndex] = (short) layer;
		pushQueueIndex();
	}

	/**
	 * Queues a whole image, skipped when outside the camera view.
	 * 
	 * @param imageId
	 *            image index
	 * @param posX
	 *            image X
	 * @param posY
	 *            image Y
	 * @param color
	 *            anchor / cull mode
	 * @param flip
	 *            transform code
	 * @param layer
	 *            render layer
	 */
	public static void queueImage(int imageId, int posX, int posY, int color,
			byte flip, int layer) {
		// imageId must load, because getImage returns null for a missing file and getWidth then
		// throws NullPointerException. The source rect is the whole image.
		if (inView(posX, posY, getImage(imageId).getWidth(), getImage(imageId).getHeight(), color)) {
			SpriteDrawer.imageId[queueIndex] = (short) imageId;
			SpriteDrawer.posX[queueIndex] = (short) posX;
			SpriteDrawer.posY[queueIndex] = (short) posY;
			srcX[queueIndex] = 0;
			srcY[queueIndex] = 0;
			srcW[queueIndex] = (short) getImage(imageId)
					.getWidth();
			srcH[queueIndex] = (short) getImage(imageId)
					.getHeight();
			SpriteDrawer.colorOrFlags[queueIndex] = color;
			SpriteDrawer.flip[queueIndex] = flip;
			SpriteDrawer.layer[queueIndex] = (short) layer;
			SpriteDrawer.drawType[queueIndex] = 5;
			pushQueueIndex();
		}
	}

	/**
	 * Queues a region of an image, skipped when outside the camera view.
	 * 
	 * @param imageId
	 *            image index (100 and above address map tiles)
	 * @param posX
	 *            region X
	 * @param posY
	 *            region Y
	 * @param srcX
	 *            source-rect X inside the image
	 * @param srcY
	 *            source-rect Y inside the image
	 * @param width
	 *            source-rect width
	 * @param height
	 *            source-rect height
	 * @param color
	 *            anchor / cull mode
	 * @param flip
	 *            transform code
	 * @param layer
	 *            render layer
	 */
	public static void queueImageRegion(int imageId, int posX, int posY,
			int srcX, int srcY, int width, int height,
			int color, byte flip, int layer) {
		if (inView(posX, posY, width, height, color)) {
			SpriteDrawer.imageId[queueIndex] = (short) imageId;
			SpriteDrawer.posX[queueIndex] = (short) posX;
			SpriteDrawer.posY[queueIndex] = (short) posY;
			SpriteDrawer.srcX[queueIndex] = (short) srcX;
			SpriteDrawer.srcY[queueIndex] = (short) srcY;
			SpriteDrawer.srcW[queueIndex] = (short) width;
			SpriteDrawer.srcH[queueIndex] = (short) height;
			SpriteDrawer.colorOrFlags[queueIndex] = color;
			SpriteDrawer.flip[queueIndex] = flip;
			SpriteDrawer.layer[queueIndex] = (short) layer;
			SpriteDrawer.drawType[queueIndex] = 5;
			pushQueueIndex();
		}
	}

	/**
	 * Byte-array overload of queueImageRegion.
	 * 
	 * @param imageId
	 *            image index
	 * @param posX
	 *            region X
	 * @param posY
	 *            region Y
	 * @param info
	 *            {srcX, srcY, width, height} source rect
	 * @param color
	 *            anchor / cull mode
	 * @param flip
	 *            transform code
	 * @param layer
	 *            render layer
	 */
	public static void queueImageBytes(int imageId, int posX, int posY,
			byte[] info, int color, byte flip, int layer) {
		// Bytes are used signed here, unlike in drawFrames, so every value must stay within 0-127.
		if (inView(posX, posY, info[2], info[3], color)) {
			SpriteDrawer.imageId[queueIndex] = (short) imageId;
			SpriteDrawer.posX[queueIndex] = (short) posX;
			SpriteDrawer.posY[queueIndex] = (short) posY;
			srcX[queueIndex] = (short) info[0];
			srcY[queueIndex] = (short) info[1];
			srcW[queueIndex] = (short) info[2];
			srcH[queueIndex] = (short) info[3];
			SpriteDrawer.colorOrFlags[queueIndex] = color;
			SpriteDrawer.flip[queueIndex] = flip;
			SpriteDrawer.layer[queueIndex] = (short) layer;
			SpriteDrawer.drawType[queueIndex] = 5;
			pushQueueIndex();
		}
	}

	/**
	 * Short-array overload of queueImageRegion.
	 * 
	 * @param imageId
	 *            image index
	 * @param posX
	 *            region X
	 * @param posY
	 *            region Y
	 * @param info
	 *            {srcX, srcY, width, height} source rect
	 * @param color
	 *            anchor / cull mode
	 * @param flip
	 *            transform code
	 * @param layer
	 *            render layer
	 */
	public static void queueImageShorts(int imageId, int posX, int posY,
			short[] info, int color, byte flip, int layer) {
		if (inView(posX, posY, info[2], info[3], color)) {
			SpriteDrawer.imageId[queueIndex] = (short) imageId;
			SpriteDrawer.posX[queueIndex] = (short) posX;
			SpriteDrawer.posY[queueIndex] = (short) posY;
			srcX[queueIndex] = info[0];
			srcY[queueIndex] = info[1];
			srcW[queueIndex] = info[2];
			srcH[queueIndex] = info[3];
			SpriteDrawer.colorOrFlags[queueIndex] = color;
			SpriteDrawer.flip[queueIndex] = flip;
			SpriteDrawer.layer[queueIndex] = (short) layer;
			SpriteDrawer.drawType[queueIndex] = 5;
			pushQueueIndex();
		}
	}

	/**
	 * Int-array overload of queueImageRegion.
	 * 
	 * @param imageId
	 *            image index
	 * @param posX
	 *            region X
	 * @param posY
	 *            region Y
	 * @param info
	 *            {srcX, srcY, width, height} source rect
	 * @param color
	 *            anchor / cull mode
	 * @param flip
	 *            transform code
	 * @param layer
	 *            render layer
	 */
	public static void queueImageInts(int imageId, int posX, int posY,
			int[] info, int color, byte flip, int layer) {
		if (inView(posX, posY, info[2], info[3], color)) {
			SpriteDrawer.imageId[queueIndex] = (short) imageId;
			SpriteDrawer.posX[queueIndex] = (short) posX;
			SpriteDrawer.posY[queueIndex] = (short) posY;
			srcX[queueIndex] = (short) info[0];
			srcY[queueIndex] = (short) info[1];
			srcW[queueIndex] = (short) info[2];
			srcH[queueIndex] = (short) info[3];
			SpriteDrawer.colorOrFlags[queueIndex] = color;
			SpriteDrawer.flip[queueIndex] = flip;
			SpriteDrawer.layer[queueIndex] = (short) layer;
			SpriteDrawer.drawType[queueIndex] = 5;
			pushQueueIndex();
		}
	}

	/**
	 * Returns a map tile image; idx is slot * 100 + tile index.
	 * 
	 * @param idx
	 *            encoded tile id
	 */
	public static Image getTile(int idx) {
		// For example, 214 gives slot 2, tile 14. mapTiles has three slots, so ids of 300 and up
		// throw. drawTile only passes ids of 100 and up, which leaves slot 0 reachable only by
		// direct calls.
		int type = idx / 100;
		int tile = idx % 100;
		return mapTiles[type][tile];
	}

	/**
	 * Draws a region of a map tile (tileId 100 and above) or of a cached image.
	 */
	public static void drawTile(Graphics g, int tileId, int x, int y,
			int srcX, int srcY, int srcW, int srcH, int anchor, int transform) {
		drawImageRegion(g, tileId >= 100 ? getTile(tileId) : getImage(tileId), x, y, srcX, srcY, srcW, srcH,
				anchor, transform);
	}

	/**
	 * Draws a region of an image, clipped to the image bounds. transform 1
	 * mirrors, 2 mirrors and rotates 180, 3 rotates 180; anything else draws
	 * untransformed.
	 */
	public static void drawImageRegion(Graphics g, Image image, int x, int y,
			int srcX, int srcY, int srcW, int srcH, int anchor, int transform) {
		int flip = 0;
		// This maps game flip codes to Sprite transforms; game codes 1 and 2 are swapped relative
		// to Sprite's numbering.
		switch (transform) {
		case 1:
			flip = 2; // Sprite.TRANS_MIRROR
			break;
		case 2:
			flip = 1; // Sprite.TRANS_MIRROR_ROT180
			break;
		case 3:
			flip = 3; // Sprite.TRANS_ROT180
			break;
		}
		// For example, a 64-pixel-wide image with srcX 48 and srcW 32 is cut to srcW 16.
		if (srcX + srcW >= image.getWidth()) {
			srcW = image.getWidth() - srcX;
		}
		if (srcY + srcH >= image.getHeight()) {
			srcH = image.getHeight() - srcY;
		}
		// Empty or negative regions are skipped rather than passed to drawRegion, which rejects a
		// source rect outside the image.
		if (srcW > 0 && srcH > 0 && srcX >= 0 && srcY >= 0) {
			g.drawRegion(image, srcX, srcY, srcW, srcH, flip, x, y, anchor);
		}
	}

	/**
	 * Returns true if the rect lies within the 240x320 camera window. For
	 * cullModeNormal posY is the top edge; for cullModeBottom it is the bottom
	 * edge. Other modes are always visible.
	 * 
	 * @param posX
	 *            rect X
	 * @param posY
	 *            rect Y
	 * @param w
	 *            rect width
	 * @param h
	 *            rect height
	 * @param cullMode
	 *            anchor of the rect
	 */
	public static final boolean inView(int posX, int posY, int w, int h,
			int cullMode) {
		// Positions are compared against a 240x320 view after subtracting TileMap.cameraX and
		// cameraY, and all edges are strict. For example, with the camera at (0, 0), BOTTOM|LEFT
		// and height 30, posY 1 to 349 is visible but posY 0 is culled.
		switch (cullMode) {
		case cullModeBottom:
			if (posX - TileMap.cameraX > -w && posX - TileMap.cameraX < 240 && posY - TileMap.cameraY > 0 && posY
					- TileMap.cameraY < 320 + h) {
				return true;
			}
			return false;
		case cullModeNormal:
			if (posX - TileMap.cameraX > -w && posX - TileMap.cameraX < 240 && posY - TileMap.cameraY > -h && posY
					- TileMap.cameraY < 320) {
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	/**
	 * Overlap test of two rects whose Y is the bottom edge (inclusive edges).
	 * 
	 * @param ax
	 *            rect A X
	 * @param ay
	 *            rect A bottom Y
	 * @param aw
	 *            rect A width
	 * @param ah
	 *            rect A height
	 * @param bx
	 *            rect B X
	 * @param by
	 *            rect B bottom Y
	 * @param bw
	 *            rect B width
	 * @param bh
	 *            rect B height
	 * @return true if overlap, false otherwise
	 */
	public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx,
			int by, int bw, int bh) {
		int aTop = ay - ah;
		int bTop = by - bh;
		// Edges are inclusive, so rects that only touch count as overlapping; for example, A at x
		// 0 with width 10 and B at x 10.
		return ax <= bx + bw && bx <= ax + aw && aTop <= bTop + bh && bTop <= aTop + ah;
	}

	/**
	 * Returns true if the point (px, py) lies in the rect at (ox, oy) whose Y
	 * is the bottom edge.
	 * 
	 * @param px
	 *            point X
	 * @param py
	 *            point Y
	 * @param ox
	 *            rect X
	 * @param oy
	 *            rect bottom Y
	 * @param w
	 *            rect width
	 * @param h
	 *            rect height
	 */
	public static boolean rectsIntersectRel(int px, int py, int ox, int oy,
			int w, int h) {
		int bTop = oy - h;
		// The rect is half-open: its left and top edges are inside, its right and bottom edges
		// outside. For example, with oy 50 and h 20, py 30 to 49 is inside but py 50 is not.
		if (px < ox + w && ox <= px && py < bTop + h && bTop <= py) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the boxes of the two actors overlap.
	 */
	public static boolean rectsCollide(Actor a, Actor b) {
		// offsetY is passed as each box's width, and posY as its bottom edge.
		if (rectsOverlap(a.posX, a.posY, a.offsetY, a.height,
				b.posX, b.posY, b.offsetY, b.height)) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the colour, then draws the string at (posX, posY).
	 * 
	 * @param g
	 *            target graphics
	 * @param text
	 *            the text string
	 * @param posX
	 *            text X
	 * @param posY
	 *            text Y
	 * @param anchor
	 *            text anchor
	 * @param textColor
	 *            text color
	 */
	public static void drawText(Graphics g, String text, int posX, int posY,
			int anchor, int textColor) {
		g.setColor(textColor);
		g.drawString(text, posX, posY, anchor);
	}

	/**
	 * Records the current slot in recentIndices and advances the circular
	 * queue cursor. Callers fill the slot's fields first.
	 */
	private static void pushQueueIndex() {
		// recentCount never wraps here. Once it reaches queueSize, the next push throws
		// ArrayIndexOutOfBoundsException.
		recentIndices[recentCount++] = queueIndex;
		// After 600 pushes the cursor wraps, so the 601st push overwrites slot 0.
		if (++queueIndex == queueSize) {
			queueIndex = 0;
		}
	}

	/**
	 * Draws one queued slot according to its drawType.
	 * 
	 * @param g
	 *            target graphics
	 * @param index
	 *            queue slot
	 */
	public static void drawQueued(Graphics g, int index) {
		// Shapes are drawn from their top-left corner, which is derived here from posY and the
		// anchor; text and images take the anchor directly.
		switch (drawType[index]) {
		case 0:
			int roundRecty = posY[index];
			// Unless anchored TOP|LEFT, posY is the bottom edge.
			if (colorOrFlags[index] != (Graphics.LEFT | Graphics.TOP)) {
				// For example, posY 100 and sizeH 30 anchored BOTTOM|LEFT draws from y 70.
				roundRecty = posY[index] - sizeH[index];
			}
			g.setColor(color[index]);
			if (filled[index]) {
				g.fillRoundRect(posX[index], roundRecty, sizeW[index],
						sizeH[index], arcW[index], arcH[index]);
			} else {
				g.drawRoundRect(posX[index], roundRecty, sizeW[index],
						sizeH[index], arcW[index], arcH[index]);
			}
			break;
		case 1:
			int recty = posY[index];
			// Unless anchored TOP|LEFT, posY is the bottom edge.
			if (colorOrFlags[index] != (Graphics.LEFT | Graphics.TOP)) {
				recty = posY[index] - sizeH[index];
			}
			g.setColor(color[index]);
			if (filled[index]) {
				g.fillRect(posX[index], recty, sizeW[index], sizeH[index]);
			} else {
				g.drawRect(posX[index], recty, sizeW[index], sizeH[index]);
			}
			break;
		case 2:
			int arctop = posY[index];
			// Unless anchored TOP|LEFT, posY is the bottom edge.
			if (colorOrFlags[index] != cullModeNormal) {
				// cullModeNormal equals LEFT|TOP, so this is the same test as in the cases above.
				arctop = posY[index] - sizeH[index];
			}
			g.setColor(color[index]);
			if (filled[index]) {
				g.fillArc(posX[index], arctop, sizeW[index], sizeH[index], arcW[index], arcH[index]);
			} else {
				g.drawArc(posX[index], arctop, sizeW[index], sizeH[index], arcW[index], arcH[index]);
			}
			break;
		case 3:
			g.setColor(color[index]);
			// sizeW and sizeH hold the line's end point here, not a size.
			g.drawLine(posX[index], posY[index], sizeW[index], sizeH[index]);
			break;
		case 4:
			SpriteDrawer.drawText(g, text[index], posX[index],
					posY[index], colorOrFlags[index], color[index]);
			break;
		case 5:
			// An imageId of 100 or above draws a map tile, and flip holds a game flip code 0-3.
			drawTile(g, imageId[index], posX[index], posY[index], srcX[index],
					srcY[index], srcW[index], srcH[index], colorOrFlags[index],
					flip[index]);
			break;
		default:
			break;
		}
	}

	/**
	 * Tests a single bit of a short.
	 * 
	 * @param cell
	 *            value to test
	 * @param bit
	 *            bit index to query
	 * @return true if set
	 */
	public static boolean testBit(short cell, byte bit) {
		// The short is sign-extended, so for a negative cell bits 16-31 read as set. For example,
		// cell 6 with bit 2 gives true.
		return ((cell >> bit & 1) == 1);
	}
}
