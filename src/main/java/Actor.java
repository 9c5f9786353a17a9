/**
 * Base type for game objects: it holds public fields for kind, position, speed, size, counters and
 * a per-type state byte, and declares update for one simulation step and render for one draw. The
 * class itself changes no field; subclasses such as Player3 set and read them in their own update
 * and render code.
 */
public abstract class Actor {

    /**
     * Values for action. The numbering has gaps, so an action value that is not listed here matches
     * no constant.
     */
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;
    public static final byte KIND_10 = 10;
    public static final byte KIND_11 = 11;
    public static final byte KIND_12 = 12;
    public static final byte KIND_14 = 14;
    public static final byte KIND_15 = 15;
    public static final byte KIND_17 = 17;
    public static final byte KIND_18 = 18;
    public static final byte KIND_19 = 19;
    public static final byte KIND_20 = 20;
    public static final byte KIND_21 = 21;
    public static final byte KIND_22 = 22;
    public static final byte KIND_23 = 23;
    public static final byte KIND_25 = 25;
    public static final byte KIND_26 = 26;
    public static final byte KIND_27 = 27;
    public static final byte KIND_29 = 29;
    public static final byte KIND_30 = 30;
    public static final byte KIND_31 = 31;
    public static final byte KIND_32 = 32;
    public static final byte KIND_33 = 33;
    public static final byte KIND_34 = 34;
    public static final byte KIND_35 = 35;
    public static final byte KIND_36 = 36;
    public static final byte KIND_37 = 37;
    public static final byte KIND_39 = 39;
    public static final byte KIND_40 = 40;
    public static final byte KIND_41 = 41;
    public static final byte KIND_42 = 42;
    public static final byte KIND_43 = 43;
    public static final byte KIND_44 = 44;
    public static final byte KIND_45 = 45;
    public static final byte KIND_46 = 46;
    public static final byte KIND_47 = 47;
    public static final byte KIND_48 = 48;

    /**
     * Meant to hold one of the KIND_ values; as a plain byte it also accepts any other value from
     * -128 to 127.
     */
    public byte action;

    public byte group;

    /** Current world position. */
    public int posX;
    public int posY;

    /**
     * Player3 sets this to 186 in its idle state and subtracts it from both horizontal clamp
     * bounds in update.
     */
    public int offsetY;

    /**
     * Player3 sets this to 20 in its idle state.
     */
    public int height;

    public int hitWidth;
    public int hitHeight;

    public int energy;

    /**
     * Stored as shorts, so values outside -32768 to 32767 wrap.
     */
    public short speedX;
    public short speedY;

    public short lifeTicks;

    public short damage;

    public int score;

    public short anim;

    public boolean active;

    /**
     * Signed byte, so a value stored above 127 reads back negative.
     */
    public byte alpha;

    /** Frame counter advanced while drawing. */
    public int frame;

    byte phase;

    public short pointer;

    /** Type-specific state machine value. */
    public byte state;

    int startX;
    int startY;

    /** Runs one actor simulation step. */
    public abstract void update();

    /** Draws this actor. */
    public abstract void render();
}
