/*
 * Runs one side-scrolling combat stage. It builds enemy, pickup and trigger tables for the current
 * stage number, advances the player, enemies, shots and timed effects each frame, and queues
 * drawing through SpriteDrawer. updateGame only moves things; paintGame draws them and then runs
 * the hit checks through paintWorld, so collisions are resolved during painting, after movement.
 * In states 2 and 20, key input and per-frame work go to the Player3 instance instead of the
 * Player2 scroller. Shots and effects are int arrays kept in static Vectors that outlast any one
 * instance, and a record store named COMBAT keeps the continue flag, stage number and score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Instance fields hold the objects of the stage being played. The static fields (shot and effect
 * lists, pickups, triggers, flags, boss state, score) are shared by every instance and by the
 * static helpers such as addEffect and drawBossBar.
 */
public final class CombatScreen {

    GameCanvas core;
    TileMap camera;
    Player2 player;
    /**
     * Null when the current stage number has no enemy table, or after checkBossSequence clears the
     * stage. Every loop over it tests for null first, except inside the type 13 effect.
     */
    Player2[] enemies;
    Player3 battle;
    /**
     * Each element is the int[11] built by addShot. moveShots advances these lists, drawShots
     * draws them, and checkShotHits removes the ones that hit.
     */
    static Vector playerShots = new Vector();
    static Vector enemyShots = new Vector();
    /**
     * Stage number. It selects the tables in loadStage, loadPickups and loadTriggers and the
     * branches in paintGame and checkStageExit; the values 2 and 20 hand control to the Player3
     * instance. saveGame stores it and loadGame restores it.
     */
    byte state;

    static Random random;
    /**
     * Rows of {x, y, kind, taken, spare}. collectPickup sets column 3 to 1 so a pickup is
     * collected once.
     */
    static short pickups[][];
    static final int MAX_PICKUPS = 100;
    /**
     * Written by isPlayerSandwiched on each call: hitLeft when a nearby enemy lies to the player's
     * left, hitRight when one lies to the right or at the same centre.
     */
    boolean hitLeft;
    boolean hitRight;
    /**
     * Same row layout as pickups: {x, y, kind, used, spare}. checkTriggers sets column 3 so each
     * trigger fires once.
     */
    static short triggers[][];
    byte platforms[][] = {
        {0x0, 0x0, 0x17, 0x10},
        {0x17, 0x0, 0x16, 0x10},
        {0x2d, 0x0, 0x18, 0x15},
        {0x0, 0x10, 0x17, 0x11},
        {0x17, 0x10, 0xa, 0x5},
        {0x18, 0x16, 0x9, 0x9},
        {0x23, 0x11, 0x5, 0xa}
    };
    boolean running = true;
    /**
     * flags[0] is set by checkIntroTrigger; while it is 0, a player shot touching an enemy in
     * state 6 makes checkShotHits stop for that frame.
     */
    static byte flags[] = {0, 0, 0};
    /**
     * [0] and [1] are the boss bar position and [2] selects its phase in checkBossSequence: 0
     * holds it at a fixed spot, 1 moves it right.
     */
    static int bossState[] = {0, 0, 0};
    static int timer = 99;
    static int score = 0;
    /**
     * Rows of four bytes passed whole to SpriteDrawer. drawAnimA picks them by index, and the type
     * 16 effect reuses this table as its frameRects.
     */
    byte bulletFrames[][] = {
        {0x0, 0x0, 0x16, 0x15},
        {0x16, 0x0, 0x13, 0x12},
        {0x29, 0x0, 0x10, 0x10}
    };
    /**
     * Same form as bulletFrames. drawAnimB uses it with image 46, and the type 17 effect uses it
     * as its frameRects.
     */
    byte effectFrames[][] = {
        {0x0, 0x0, 0x35, 0x36},
        {0x35, 0x0, 0x25, 0x24},
        {0x35, 0x24, 0x1c, 0x1c}
    };
    public static final byte TYPE_WALKER = 1;
    public static final byte TYPE_FLYER = 5;
    public static final byte TYPE_TURRET = 6;
    public static final byte TYPE_CRAWLER = 7;
    public static final byte TYPE_BOMB = 8;
    public static final byte TYPE_SHIELD = 9;
    public static final byte TYPE_ROLLER = 10;
    public static final byte TYPE_LAUNCHER = 11;
    public static final byte TYPE_SPRING = 12;
    public static final byte TYPE_DRONE = 13;
    public static final byte TYPE_GUNNER = 14;
    public static final byte TYPE_SPIKE = 15;
    public static final byte TYPE_HEALER = 16;
    public static final byte TYPE_MINE = 17;
    public static final byte TYPE_ORBITER = 18;
    /**
     * Each element is int[5] {x, y, frame, type, flip} made by addEffect. updateEffects draws one
     * frame per call and removes the entry after its last frame.
     */
    public static Vector effects;
    /**
     * Set to 5 when the type 13 effect lands on the Player3 instance in state 2.
     */
    static int pendingEvent;
    public static final byte STATE_PLAYING = 8;
    public static final byte STATE_TITLE = 0;
    public static final byte STATE_PAUSED = 5;
    RecordStore saveStore;
    static byte roleClips[][];
    static byte roleFrames[][];
    static byte role2Clips[][];
    static byte role2Frames[][];
    static byte role3Clips[][];
    static byte role3Frames[][];
    static byte enemy0Clips[][];
    static byte enemy0Frames[][];
    static byte bossClips[][];
    static byte bossFrames[][];
    static byte enemy3Clips[][];
    static byte enemy3Frames[][];
    static byte enemy4Clips[][];
    static byte enemy4Frames[][];
    static byte enemy1Clips[][];
    static byte enemy1Frames[][];
    static byte boss2Frames[][];
    static byte boss2Clips[][];
    static byte enemy6Frames[][];
    static byte enemy6Clips[][];
    /**
     * State of the single arc projectile run by updateProjectile: [0],[1] position, [2] nonzero
     * while active, [3] tick counter (0 means not yet launched), [4] ticks left, [5],[6] x and y
     * speed, [7],[8] target point. The fields are reset together by replacing the whole array.
     */
    static int effData[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    short offsetX;
    short offsetY;
    /**
     * Cap on the per-tick x speed in computeVelocityX and the divisor in computeSteps.
     */
    byte speedLimit;
    /**
     * Frames of screen shake left. updateShake counts it down, and checkStageExit sets it to 5.
     */
    static byte shakeTimer;

    /**
     * GameCanvas.instance must already be set, because core takes it here. The camera and the
     * Player3 instance both get this object, so they are built before any stage is loaded.
     */
    public CombatScreen() {
        speedLimit = 12;
        core = GameCanvas.instance;
        camera = new TileMap(240, 320, this);
        battle = new Player3(this);
    }

    public void updatePlayer() {
        player.resetInput();
    }

    /**
     * States 2 and 20 send keys to the Player3 instance and all other states send them to the
     * Player2 player, matching the split in updateGame and paintGame.
     */
    public void onKey(int key) {
        if (state == 2 || state == 20) {
            battle.handleKey(key);
        } else {
            player.handleGameKey(key);
        }
    }

    /**
     * Replaces the enemy array for stage i. Enemies is cleared first, so a stage with no table
     * leaves no enemies rather than those of the stage before.
     */
    public void loadStage(int i) {
        enemies = null;
        short sprites[][] = null;
        // Each row is {x, y, enemy type} handed to Player2.initAt. Stage numbers with no case
        // here, such as 2, 8 or anything above 18, leave sprites null and reach the failure
        // message.
        switch (i) {
            case 0:
                sprites = (new short[][]{
                    new short[]{286, 463, 1},
                    new short[]{394, 463, 1},
                    new short[]{514, 463, 1},
                    new short[]{234, 239, 1},
                    new short[]{342, 239, 1},
                    new short[]{438, 239, 1},
                    new short[]{732, 223, 1},
                    new short[]{816, 223, 1},
                    new short[]{1008, 255, 1},
                    new short[]{1036, 351, 1},
                    new short[]{970, 463, 1},
                    new short[]{1102, 463, 1},
                    new short[]{1234, 463, 1},
                    new short[]{1354, 463, 1},
                    new short[]{1496, 463, 1},
                    new short[]{1430, 143, 1},
                    new short[]{1526, 143, 1},
                    new short[]{1770, 191, 1},
                    new short[]{2038, 255, 1},
                    new short[]{2012, 463, 1},
                    new short[]{2144, 463, 1},
                    new short[]{2490, 271, 1},
                    new short[]{2502, 463, 1},
                    new short[]{2622, 463, 1},
                    new short[]{2742, 463, 1}
                });
                break;

            case 1:
                sprites = (new short[][]{
                    new short[]{284, 495, 1},
                    new short[]{404, 399, 2},
                    new short[]{626, 351, 4},
                    new short[]{430, 255, 2},
                    new short[]{406, 159, 1},
                    new short[]{547, 95, 4},
                    new short[]{828, 191, 1},
                    new short[]{1157, 447, 2},
                    new short[]{1313, 527, 4},
                    new short[]{1734, 479, 2},
                    new short[]{2006, 351, 1},
                    new short[]{2132, 415, 2}
                });
                break;

            case 3:
                sprites = (new short[][]{
                    new short[]{134, 287, 1},
                    new short[]{381, 287, 2},
                    new short[]{489, 287, 3},
                    new short[]{585, 287, 2},
                    new short[]{711, 287, 3},
                    new short[]{771, 287, 1},
                    new short[]{843, 287, 3},
                    new short[]{975, 287, 2}
                });
                break;

            case 4:
                sprites = (new short[][]{
                    new short[]{120, 287, 3},
                    new short[]{294, 287, 1},
                    new short[]{402, 287, 2},
                    new short[]{590, 287, 1},
                    new short[]{644, 287, 2},
                    new short[]{722, 287, 1},
                    new short[]{918, 287, 3},
                    new short[]{966, 287, 3}
                });
                break;

            case 5:
                sprites = (new short[][]{
                    new short[]{131, 287, 1},
                    new short[]{314, 287, 2},
                    new short[]{356, 287, 4},
                    new short[]{410, 287, 1},
                    new short[]{470, 287, 1},
                    new short[]{512, 287, 2},
                    new short[]{638, 287, 4},
                    new short[]{692, 287, 2},
                    new short[]{746, 287, 1},
                    new short[]{800, 287, 1},
                    new short[]{923, 287, 4}
                });
                break;

            case 6:
                sprites = (new short[][]{
                    new short[]{191, 287, 2},
                    new short[]{239, 287, 2},
                    new short[]{317, 287, 4},
                    new short[]{524, 287, 1},
                    new short[]{584, 287, 4},
                    new short[]{773, 287, 4},
                    new short[]{851, 287, 1},
                    new short[]{935, 287, 1}
                });
                break;

            case 7:
                sprites = (new short[][]{
                    new short[]{204, 239, 7},
                    new short[]{404, 239, 7},
                    new short[]{996, 239, 7},
                    new short[]{1601, 239, 7},
                    new short[]{2316, 239, 7},
                    new short[]{3370, 239, 7},
                    new short[]{3582, 239, 7}
                });
                break;

            case 9:
                sprites = (new short[][]{
                    new short[]{208, 751, 4},
                    new short[]{304, 751, 4},
                    new short[]{567, 319, 4},
                    new short[]{635, 319, 4},
                    new short[]{669, 319, 4},
                    new short[]{783, 543, 4},
                    new short[]{735, 543, 4},
                    new short[]{639, 543, 4},
                    new short[]{568, 751, 4},
                    new short[]{676, 751, 4},
                    new short[]{758, 751, 4}
                });
                break;

            case 10:
                sprites = (new short[][]{
                    new short[]{346, 479, 3},
                    new short[]{490, 479, 3},
                    new short[]{574, 479, 3},
                    new short[]{670, 479, 3},
                    new short[]{145, 287, 3},
                    new short[]{49, 287, 3},
                    new short[]{120, 479, 3},
                    new short[]{72, 479, 3},
                    new short[]{180, 479, 3}
                });
                break;

            case 11:
                sprites = (new short[][]{
                    new short[]{734, 543, 3},
                    new short[]{802, 543, 8},
                    new short[]{818, 271, 3},
                    new short[]{750, 271, 3},
                    new short[]{456, 543, 4},
                    new short[]{360, 543, 8},
                    new short[]{264, 543, 4},
                    new short[]{180, 543, 3},
                    new short[]{60, 543, 4},
                    new short[]{76, 191, 8},
                    new short[]{110, 191, 4},
                    new short[]{194, 191, 8},
                    new short[]{278, 191, 4}
                });
                break;

            case 12:
                sprites = (new short[][]{
                    new short[]{112, 159, 3},
                    new short[]{160, 159, 4},
                    new short[]{194, 159, 4},
                    new short[]{690, 207, 3},
                    new short[]{622, 207, 3},
                    new short[]{526, 207, 3},
                    new short[]{410, 367, 4},
                    new short[]{506, 367, 4},
                    new short[]{614, 367, 4},
                    new short[]{688, 591, 3},
                    new short[]{592, 591, 4},
                    new short[]{472, 591, 4},
                    new short[]{364, 591, 3}
                });
                break;

            case 13:
                sprites = (new short[][]{
                    new short[]{118, 287, 8},
                    new short[]{166, 287, 8},
                    new short[]{220, 287, 8},
                    new short[]{268, 287, 8},
                    new short[]{336, 287, 8},
                    new short[]{404, 287, 8}
                });
                break;

            case 14:
                sprites = (new short[][]{
                    new short[]{140, 191, 4},
                    new short[]{224, 191, 4},
                    new short[]{434, 335, 8},
                    new short[]{566, 335, 4},
                    new short[]{158, 511, 8},
                    new short[]{226, 511, 4},
                    new short[]{326, 511, 4},
                    new short[]{446, 511, 4}
                });
                break;

            case 15:
                sprites = (new short[][]{
                    new short[]{162, 223, 4},
                    new short[]{258, 223, 8},
                    new short[]{454, 415, 4},
                    new short[]{586, 415, 4},
                    new short[]{682, 415, 4},
                    new short[]{1141, 335, 3},
                    new short[]{1398, 335, 4},
                    new short[]{1494, 335, 8},
                    new short[]{1673, 415, 4},
                    new short[]{1741, 415, 3},
                    new short[]{1852, 335, 8},
                    new short[]{2001, 255, 4},
                    new short[]{2069, 255, 4},
                    new short[]{2290, 255, 8},
                    new short[]{2326, 415, 3}
                });
                break;

            case 16:
                sprites = (new short[][]{
                    new short[]{1960, 255, 4},
                    new short[]{1852, 255, 4},
                    new short[]{1710, 447, 8},
                    new short[]{1614, 447, 4},
                    new short[]{1497, 367, 4},
                    new short[]{1429, 367, 8},
                    new short[]{1333, 447, 4},
                    new short[]{1237, 447, 4},
                    new short[]{1081, 351, 3},
                    new short[]{921, 271, 4},
                    new short[]{789, 351, 4},
                    new short[]{693, 351, 4},
                    new short[]{525, 271, 3},
                    new short[]{406, 351, 8},
                    new short[]{298, 351, 3},
                    new short[]{190, 351, 4},
                    new short[]{196, 159, 8},
                    new short[]{76, 159, 3},
                    new short[]{124, 159, 4}
                });
                break;

            case 17:
                sprites = (new short[][]{
                    new short[]{92, 351, 4},
                    new short[]{176, 351, 4},
                    new short[]{272, 351, 4},
                    new short[]{387, 287, 8},
                    new short[]{471, 287, 8},
                    new short[]{637, 351, 4},
                    new short[]{721, 351, 4},
                    new short[]{805, 351, 3},
                    new short[]{920, 287, 4},
                    new short[]{1016, 287, 4},
                    new short[]{1158, 351, 3},
                    new short[]{1240, 351, 8},
                    new short[]{1318, 159, 8},
                    new short[]{1366, 159, 3},
                    new short[]{1420, 159, 4},
                    new short[]{1523, 351, 8},
                    new short[]{1571, 351, 4},
                    new short[]{1702, 271, 8},
                    new short[]{1837, 191, 4}
                });
                break;

            case 18:
                sprites = (new short[][]{
                    new short[]{314, 287, 6}
                });
                break;
        }
        if (sprites != null) {
            enemies = new Player2[sprites.length];
            for (int j = 0; j < sprites.length; j++) {
                enemies[j] = new Player2(this);
                // The y passed on is one pixel lower than the table value; a row {286, 463, 1}
                // starts its enemy at (286, 464).
                enemies[j].initAt(sprites[j][0], sprites[j][1] + 1, sprites[j][2]);
            }

        } else {
            System.out.println("Load Enemy Data Fail");
        }
    }

    /**
     * Three type 1 enemies: one at x 240 and the given y, and two at x 255, 15 px above and below it.
     */
    public void spawnWave(int y) {
        // Replaces any enemies of the current stage with these three.
        enemies = null;
        short sprites[][] = {
            {240, (short) y, 1},
            {255, (short) (y - 15), 1},
            {255, (short) (y + 15), 1}
        };
        if (sprites != null) {
            enemies = new Player2[sprites.length];
            for (int j = 0; j < sprites.length; j++) {
                enemies[j] = new Player2(this);
                enemies[j].initAt(sprites[j][0], sprites[j][1] + 1, sprites[j][2]);
            }

        } else {
            System.out.println("Load Enemy Data Fail");
        }
    }

    /**
     * Calls update on each enemy in array order, dead ones included, since no energy test is made
     * here.
     */
    public void updateEnemies() {
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].update();
        }

    }

    /**
     * Only calls render on each enemy; the damage checks are in checkEnemyCollisions.
     */
    public void attackWithEnemies() {
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].render();
        }

    }

    /**
     * Chooses the table by the state field, not by an argument, so state must be set first. States
     * other than 2 to 6 leave pickups null, and collectPickup then returns -1.
     */
    public void loadPickups() {
        pickups = null;
        switch (state) {
            case 2:
                pickups = (new short[][]{
                    new short[]{753, 371, 0, 0, 0},
                    new short[]{2412, 212, 0, 0, 0},
                    new short[]{389, 372, 1, 0, 0},
                    new short[]{1283, 242, 1, 0, 0},
                    new short[]{2038, 371, 1, 0, 0},
                    new short[]{1514, 371, 2, 0, 0}
                });
                break;

            case 3:
                pickups = (new short[][]{
                    new short[]{123, 498, 0, 0, 0},
                    new short[]{189, 259, 1, 0, 0},
                    new short[]{576, 115, 1, 0, 0}
                });
                break;

            case 4:
                pickups = (new short[][]{
                    new short[]{203, 707, 0, 0, 0},
                    new short[]{1029, 708, 0, 0, 0},
                    new short[]{743, 355, 0, 0, 0},
                    new short[]{229, 708, 1, 0, 0},
                    new short[]{730, 708, 1, 0, 0},
                    new short[]{1551, 258, 1, 0, 0}
                });
                break;

            case 5:
                pickups = (new short[][]{
                    new short[]{261, 421, 0, 0, 0},
                    new short[]{647, 195, 0, 0, 0},
                    new short[]{478, 292, 1, 0, 0},
                    new short[]{264, 179, 1, 0, 0}
                });
                break;

            case 6:
                pickups = (new short[][]{
                    new short[]{206, 626, 0, 0, 0},
                    new short[]{1843, 178, 0, 0, 0},
                    new short[]{908, 627, 1, 0, 0},
                    new short[]{1517, 355, 1, 0, 0},
                    new short[]{2392, 534, 1, 0, 0}
                });
                break;
        }
    }

    /**
     * Returns the kind of the first untaken pickup the player touches and marks it taken, or -1 if
     * none is touched. At most one pickup is collected per call, so two overlapping pickups are
     * collected on successive calls.
     */
    public int collectPickup() {
        if (pickups == null) {
            return -1;
        }
        for (int i = 0; i < pickups.length; i++) {
            // Each pickup is tested as a 30 by 25 box at its x and y; the player box uses offsetY
            // as its width, as elsewhere in this class.
            if (pickups[i][3] != 1 && SpriteDrawer.rectsOverlap(pickups[i][0], pickups[i][1], 30, 25, player.posX, player.posY, player.offsetY, player.height)) {
                pickups[i][3] = 1;
                return pickups[i][2];
            }
        }

        return -1;
    }

    public void clearState() {
    }

    /**
     * True when living enemies stand close on both sides of the player, tested only while
     * Player2.attackPhase is 1 or 2. Outside those phases it returns false at once and leaves
     * hitLeft and hitRight from the last call.
     */
    public boolean isPlayerSandwiched() {
        if (Player2.attackPhase != 1 && Player2.attackPhase != 2) {
            return false;
        }
        hitLeft = false;
        hitRight = false;
        // Horizontal centres are posX plus half of offsetY, the same centre passed to
        // camera.followTarget.
        int i = player.posX + player.offsetY / 2;
        int j = player.posY;
        for (int k = 0; enemies != null && k < enemies.length; k++) {
            if (enemies[k].energy <= 0) {
                continue;
            }
            int l = enemies[k].posX + enemies[k].offsetY / 2;
            // An enemy counts when its posY is within 15 px and its centre within 99 px. Example:
            // a player centre of 500 with enemy centres at 450 and 560 sets hitLeft and hitRight
            // and returns true; an enemy at centre 620 is too far.
            if (Math.abs(j - enemies[k].posY) < 16 && Math.abs(i - l) < 100) {
                if (i > l) {
                    hitLeft = true;
                } else {
                    hitRight = true;
                }
            }
        }

        return hitLeft && hitRight;
    }

    /**
     * Like loadPickups it is keyed by state. States other than 0 and 1 leave triggers as it was.
     */
    public void loadTriggers() {
        switch (state) {
            case 0:
                triggers = (new short[][]{
                    new short[]{159, 399, 1, 0, 0},
                    new short[]{510, 367, 2, 0, 0},
                    new short[]{924, 463, 0, 0, 0},
                    new short[]{52, 191, 0, 0, 0}
                });
                break;

            case 1:
                triggers = (new short[][]{
                    new short[]{875, 815, 1, 0, 0},
                    new short[]{906, 591, 0, 0, 0},
                    new short[]{622, 687, 2, 0, 0},
                    new short[]{49, 303, 3, 0, 0},
                    new short[]{56, 399, 0, 0, 0}
                });
                break;
        }
    }

    /**
     * Each untouched trigger the player overlaps fires once: it is marked used whatever its kind,
     * and the 30 by 25 box matches the one used for pickups.
     */
    public void checkTriggers() {
        if (triggers == null) {
            return;
        }
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i][3] != 1 && SpriteDrawer.rectsOverlap(triggers[i][0], triggers[i][1], 30, 25, player.posX, player.posY, player.offsetY, player.height)) {
                switch (triggers[i][2]) {
                    case 0:
                        // Kind 0 restores the player to maxEnergy.
                        player.energy = player.maxEnergy;
                        if (player.action != 8 && player.action == 21) {
                            ;
                        }
                        break;
                }
                triggers[i][3] = 1;
            }
        }

    }

    public void updateSpecials() {
    }

    private void loadFrameTable(int i, int j, int k, int l) {
        Object obj = null;
        switch (k) {
            case 0:
                byte sequence[] = {
                    0, 0, 0, 0, 0
                };
                break;

            case 1:
                byte sequence2[] = {
                    1, 0, 0, 0, 0
                };
                break;

            case 2:
                byte sequence3[] = {
                    2, 0, 0, 0, 0, 5, 8, -10, 7, 1
                };
                break;

            case 3:
                byte sequence4[] = {
                    2, 0, 0, 0, 0, 6, 9, -13, 10, 0
                };
                break;

            case 4:
                byte sequence5[] = {
                    2, 0, 0, 0, 0, 5, 6, -17, 9, 0
                };
                break;

            case 5:
                byte sequence6[] = {
                    2, 0, 0, 0, 0, 4, 6, -23, 8, 0
                };
                break;

            case 6:
                byte sequence7[] = {
                    2, 0, 0, 0, 0, 5, 8, -18, 7, 1
                };
                break;

            case 7:
                byte sequence8[] = {
                    2, 0, 0, 0, 0, 6, 10, -14, 9, 0
                };
                break;

            case 8:
                byte sequence9[] = {
                    2, 0, 0, 0, 0, 5, 9, -11, 6, 3
                };
                break;

            case 9:
                byte sequence10[] = {
                    3, 0, 0, 0, 0
                };
                break;
        }
    }

    /**
     * Draws one frame. drawPlayer lets the caller leave the player out while the world still
     * draws. HUD, boss sequence and effects are drawn in every state, after the state-specific
     * part.
     */
    public void paintGame(Graphics g, boolean drawPlayer) {
        if (state != 2 && state != 20) {
            // Shake is applied before the translate below, so the shifted cameraY moves this
            // frame's drawing.
            updateShake();
        }
        // From here on, drawing uses world coordinates; the HUD is later drawn at the camera
        // position so it stays fixed on screen.
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        if (state == 2 || state == 20) {
            battle.drawRoad();
            battle.render();
            updateProjectile();
        } else {
            updateCamera();
            camera.paint(g);
            if (drawPlayer) {
                if (state == 1) {
                    // In stage 1 the player is not drawn once posX passes the map's pixel width
                    // minus 240. With mapDims[0] of 160 that is 2560 - 240 = 2320.
                    if (player.posX <= TileMap.mapDims[0] * 16 - 240) {
                        player.render();
                    }
                } else {
                    player.render();
                }
            }
            updateSpecials();
            attackWithEnemies();
            clearState();

            // Shots are drawn only in scene 7, although updateGame moves them in every scene.
            if (GameCanvas.scene == 7) {
                drawShots(playerShots);
                drawShots(enemyShots);
            }
            // Runs the melee, shot and intro-trigger checks after enemies are drawn, so hits found
            // here show on the next frame.
            paintWorld(g);
        }
        drawHud(g, TileMap.cameraX, TileMap.cameraY);
        checkBossSequence();
        updateEffects();
    }

    /**
     * Per-stage exit rules, called once per updateGame after the camera has moved.
     */
    public void checkStageExit() {
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 6:
                // Stages 3 to 6 start a 5-frame shake every 20 frames and end when the player
                // passes x 1035.
                if (GameMIDlet.frameCount % 20 == 0) {
                    shakeTimer = 5;
                }
                if (player.posX > 1035) {
                    GameCanvas.changeScene((byte) 15);
                }
                break;

            case 1:
                // Stage 1 has no exit test here; it draws the animated type 2 icon at (372, 440)
                // each frame.
                drawIconSprite(372, 440, 2);
                break;

            case 0:
            case 7:
                // Ends the stage when the player's right edge comes within 5 px of the map's right
                // edge. Example: mapDims[0] of 100 gives 1600 px, so with offsetY 30 the scene
                // changes once posX passes 1565.
                if (player.posX > TileMap.mapDims[0] * 16 - player.offsetY - 5) {
                    GameCanvas.changeScene((byte) 15);
                }
                break;
        }
    }

    /**
     * Order matters: shots move before the map, enemies and player, so checkShotHits in the next
     * paint sees their new places, and the camera follows the player only after the player has
     * moved.
     */
    public void updateGame() {
        if (state != 2 && state != 20) {
            moveShots(playerShots);
            moveShots(enemyShots);
            camera.updatePlatforms();
            updateEnemies();
            player.update();
            checkTriggers();
            camera.updateTriggers();
            // The camera tracks the player's horizontal centre and its facing direction.
            camera.followTarget(player.posX + player.offsetY / 2, player.posY, player.facingLeft);
            checkStageExit();
        } else {
            battle.update();
        }
    }

    /**
     * The argument sets only the chapter.
     */
    public void changeStage(int chapter) {
        GameCanvas.chapter = (byte) chapter;
        GameCanvas.lineIndex = 0;
        GameCanvas.loadDialogLine();
        GameCanvas.changeScene((byte) 12);
        player.setState((byte) 8);
    }

    public void updateCamera() {
    }

    /**
     * In stage 18, fires chapter 7 once when the player passes x 200; flags[0] keeps it from
     * firing again.
     */
    public void checkIntroTrigger() {
        if (state != 18 || flags[0] != 0) {
            return;
        }
        if (player.posX > 200) {
            changeStage(7);
            flags[0] = 1;
        }
    }

    /**
     * Collision work run from paintGame: melee hits, shot hits, then the stage 18 trigger.
     */
    public void paintWorld(Graphics g) {
        checkEnemyCollisions();
        checkShotHits(g);
        checkIntroTrigger();
    }

    /**
     * Runs only in stage 1. It starts chapter 3 when the player, in action 21, 8 or 43, touches
     * the 100 by 100 box at (2470, 687) during scene 7 while bossState[2] is 0, and drives the
     * boss bar once the player passes x 2304.
     */
    public void checkBossSequence() {
        if (state != 1) {
            return;
        }
        if ((player.action == 21 || player.action == 8 || player.action == 43) && SpriteDrawer.rectsOverlap(player.posX, player.posY, player.offsetY, player.height, 2470, 687, 100, 100) && GameCanvas.scene == 7 && bossState[2] == 0) {
            changeStage(3);
        }
        if (player.posX > 2304) {
            // Past x 2304 the enemies are dropped and five images are released on every such
            // frame, so no enemy can hit the player here.
            enemies = null;
            SpriteDrawer.releaseImage(38);
            SpriteDrawer.releaseImage(40);
            SpriteDrawer.releaseImage(42);
            SpriteDrawer.releaseImage(43);
            SpriteDrawer.releaseImage(44);

            switch (bossState[2]) {
                case 0:
                    // Phase 0 keeps the bar parked at (2400, 704) with wheel frame 0.
                    bossState[0] = 2400;
                    bossState[1] = 704;
                    drawBossBar(2400, 704, 0, 704);
                    break;

                case 1:
                    // Phase 1 moves the bar and the player 10 px right per frame, cycles the wheel
                    // frame 0 to 2, and every 4th frame adds type 11 effects at the bar's left end
                    // and 155 px to its right. The scene ends when the bar passes the map's pixel
                    // width.
                    bossState[0] += 10;
                    player.posX += 10;
                    drawBossBar(bossState[0], bossState[1], GameMIDlet.frameCount % 3, bossState[1]);
                    if (GameMIDlet.frameCount % 4 == 0) {
                        addEffect(bossState[0], bossState[1], 11, 0);
                        addEffect(bossState[0] + 155, bossState[1], 11, 0);
                    }
                    if (bossState[0] > TileMap.mapDims[0] * 16) {
                        GameCanvas.changeScene((byte) 15);
                    }
                    break;
            }
        }
    }

    /**
     * frame must be 0, 1 or 2 because it picks s[1 + frame]. s[0] is the 185 by 66 body and s[1]
     * to s[3] are 18 by 18 wheel frames.
     */
    public static void drawBossBar(int x, int y, int frame, int layer) {
        int s[][] = {
            {0, 0, 185, 66},
            {185, 36, 18, 18},
            {185, 18, 18, 18},
            {185, 0, 18, 18}
        };
        // The arc is queued one layer below the body so the body draws over it.
        SpriteDrawer.queueArcAt(x, y + 2, 185, 20, layer - 1);
        SpriteDrawer.queueImageInts(18, x, y, s[0], 36, (byte) 0, layer);
        // Both wheels use the same frame, placed 16 px and 157 px from x and 5 px above y.
        SpriteDrawer.queueImageInts(18, x + 16, y - 5, s[1 + frame], 36, (byte) 0, layer);
        SpriteDrawer.queueImageInts(18, x + 157, y - 5, s[1 + frame], 36, (byte) 0, layer);
    }

    /**
     * Player hits land on every frame of overlap during frame 51 or action 33. The attack box
     * starts at posX and is offsetY + attackExtent + attackMargin wide.
     */
    public void checkEnemyCollisions() {
        // With no enemies, neither direction of melee damage is checked.
        if (enemies == null) {
            return;
        }
        if (player.frameIndex == 51 || player.action == 33) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].energy > 0 && SpriteDrawer.rectsOverlap(player.posX, player.posY, player.offsetY + player.attackExtent + player.attackMargin, player.height, enemies[i].posX, enemies[i].posY, enemies[i].offsetY, enemies[i].height)) {
                    enemies[i].drainEnergy(player.damage);
                }
            }

        }
        // enemies only hurt the player while in one of their attack poses
        for (int j = 0; j < enemies.length; j++) {
            if (enemies[j].energy <= 0) {
                continue;
            }
            // Enemies deal damage only in state 1 or 3 on frame 10, or in state 6 when action is
            // 35.
            if (enemies[j].state == 1 || enemies[j].state == 3) {
                if (enemies[j].frameIndex == 10) {
                    if (SpriteDrawer.rectsOverlap(player.posX, player.posY, player.offsetY, player.height, enemies[j].posX, enemies[j].posY, enemies[j].offsetY + enemies[j].attackExtent + enemies[j].attackMargin, enemies[j].height)) {
                        player.spendEnergy(enemies[j].damage);
                    }
                }
            } else if (enemies[j].state == 6 && enemies[j].action == 35 && SpriteDrawer.rectsOverlap(player.posX, player.posY, player.offsetY, player.height, enemies[j].posX, enemies[j].posY, enemies[j].offsetY + enemies[j].attackExtent + enemies[j].attackMargin, enemies[j].height)) {
                player.spendEnergy(enemies[j].damage);
            }
        }

    }

    /**
     * Applies player shots to enemies and enemy shots to the player. g is not used for drawing
     * here.
     */
    public void checkShotHits(Graphics g) {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].energy <= 0) {
                    continue;
                }
                // Scanned from the end, so removing the current shot does not skip the next one.
                for (int n = playerShots.size() - 1; n >= 0; n--) {
                    int shot[] = (int[]) playerShots.elementAt(n);
                    if (SpriteDrawer.rectsOverlap(enemies[i].posX, enemies[i].posY, enemies[i].offsetY, enemies[i].height, shot[0], shot[1], shot[5], shot[6])) {
                        // The return ends the whole method, so no other enemy and no enemy shot is
                        // checked this frame.
                        if (enemies[i].state == 6 && flags[0] == 0) {
                            return;
                        }
                        // Type 0 takes 2 and type 5 takes 5, each by lowering energy directly and
                        // also through drainEnergy. Other types do no damage here but still count
                        // as a hit.
                        switch (shot[8]) {
                            case 0:
                                enemies[i].energy -= 2;
                                enemies[i].drainEnergy(2);
                                break;

                            case 5:
                                enemies[i].energy -= 5;
                                enemies[i].drainEnergy(5);
                                break;

                        }
                        // Type 3 shots stay in the list after hitting; every other type is
                        // removed.
                        if (shot[8] != 3) {
                            playerShots.removeElement(shot);
                        }
                        if (enemies[i].energy > 0) {
                            // The hit spark (effect 5) is placed at the enemy's horizontal centre
                            // less 5 and half its height above posY, only if the enemy survived,
                            // and its flip follows the enemy's facing.
                            addEffect(enemies[i].posX + enemies[i].offsetY / 2 - 5, enemies[i].posY - enemies[i].height / 2, 5, enemies[i].facingLeft ? 1 : 0);
                        }
                        // At most one shot hits each enemy per frame.
                        break;
                    }
                }
            }

        }
        // Only the first enemy shot found touching the player is handled each frame, since both
        // outcomes return.
        for (int j = enemyShots.size() - 1; j >= 0; j--) {
            int shot[] = (int[]) enemyShots.elementAt(j);
            if (SpriteDrawer.rectsOverlap(player.posX, player.posY, player.offsetY, player.height, shot[0], shot[1], shot[5], shot[6])) {
                // Action 48 ignores the hit and leaves the shot in place.
                if (player.action == 48) {
                    return;
                }
                // Damage grows with the stage number by integer division: state 3 costs 2, state 8
                // costs 4, and state 12 costs 5.
                player.spendEnergy(2 + state / 4);
                if (shot[8] != 3) {
                    enemyShots.removeElement(shot);
                }
                return;
            }
        }

    }

    /**
     * Draws a 240 by 32 panel, then one 2 by 4 bar per energy point 3 px apart from x + 64, then
     * the score. With 10 energy the bars reach from x + 64 to x + 92.
     */
    public final void drawHud(Graphics g, int x, int y) {
        SpriteDrawer.queueImageRegion(96, x, y, 0, 0, 240, 32, 20, (byte) 0, 200);
        for (int n = 0; n < player.energy; n++) {
            SpriteDrawer.queueImageRegion(96, x + 64 + n * 3, y + 5, 0, 33, 2, 4, 20, (byte) 0, 200);
        }

        // drawDigits shows four 6 px digits at x + 187, so only the last four digits of score
        // appear.
        drawDigits((byte) 58, score, x + 187, y + 3, 6, 11, 20, 200);
    }

    /**
     * Handles the steps of stage setup. Case 6 builds the player, case 4 clears shots and effects
     * and loads the map, and case 8 loads enemies, triggers and pickups; cases 4 and 8 read the
     * state field, so it must be set before they run.
     */
    public void onStateChange(int i) {
        switch (i) {
            case 6:
                // The player is rebuilt, so its energy and position come from setStage; state 2
                // also resets the Player3 instance.
                player = new Player2(this);
                player.setStage(state);
                SpriteDrawer.getImage(80);
                SpriteDrawer.getImage(81);
                if (state == 2) {
                    battle.reset();
                }
                break;

            case 4:
                effects.removeAllElements();
                playerShots.removeAllElements();
                enemyShots.removeAllElements();
                camera.loadLevel(state);
                break;

            case 8:
                loadStage(state);
                loadTriggers();
                loadPickups();
                break;
        }
    }

    /**
     * Picks the index-th 22 by 23 cell from a horizontal strip in image 88.
     */
    public void drawIcon(int x, int y, int index, int layer) {
        SpriteDrawer.queueImageRegion(88, x, y, index * 22, 0, 22, 23, 36, (byte) 0, layer);
    }

    /**
     * stage must be 0, 1 or 2, since other values leave data null. data holds groups of five: a
     * bulletFrames index, an x and a y offset, then two values not read here.
     */
    public void drawAnimA(int x, int y, int stage, int layer) {
        byte data[] = null;
        switch (stage) {
            case 0:
                data = (new byte[]{
                    0, 0, 0, 0, 0
                });
                break;

            case 1:
                data = (new byte[]{
                    2, 32, -2, 0, 0, 2, 28, -2, 4, 0, 1, 18, -1, 11, 0, 1,
                    12, -1, 17, 0, 0, 0, 0, 26, 0
                });
                break;

            case 2:
                data = (new byte[]{
                    2, 54, -2, 0, 0, 2, 42, -2, 12, 0, 1, 26, -1, 25, 0, 1,
                    13, -1, 38, 0, 0, 0, 0, 48, 0
                });
                break;
        }
        for (int n = 0; n < data.length; n += 5) {
            // Example: stage 1's first group {2, 32, -2, ...} draws bulletFrames[2] at (x + 32, y
            // - 2).
            SpriteDrawer.queueImageBytes(1, x + data[n + 1], y + data[n + 2], bulletFrames[data[n]], 36, (byte) 0, layer);
        }

    }

    /**
     * Same group layout and stage range as drawAnimA, but the frames come from effectFrames drawn
     * with image 46.
     */
    public void drawAnimB(int x, int y, int stage, int layer) {
        byte data[] = null;
        switch (stage) {
            case 0:
                data = (new byte[]{
                    0, 0, 0, 0, 0
                });
                break;

            case 1:
                data = (new byte[]{
                    2, 62, -22, 0, 0, 2, 53, -23, 9, 0, 1, 34, -15, 19, 0, 1,
                    25, -11, 28, 0, 0, 0, 0, 37, 0
                });
                break;

            case 2:
                data = (new byte[]{
                    2, 101, -12, 0, 0, 2, 82, -20, 19, 0, 1, 53, -23, 39, 0, 1,
                    27, -23, 65, 0, 0, 0, 0, 76, 0
                });
                break;
        }
        for (int n = 0; n < data.length; n += 5) {
            SpriteDrawer.queueImageBytes(46, x + data[n + 1], y + data[n + 2], effectFrames[data[n]], 36, (byte) 0, layer);
        }

    }

    /**
     * Advances every effect by one frame and draws it. Most types draw and finish inside their own
     * case; only type 5 falls to the shared draw at the end, and types 16 and 17 also reach the
     * shared end test.
     */
    public void updateEffects() {
        int j;
        // Walked from the end, so removeElementAt(i) does not skip the next effect.
        for (int i = effects.size() - 1; i >= 0; i--) {
            int inst[] = (int[]) effects.elementAt(i);
            int k = -1;
            byte frameOrder[] = null;
            byte frameRects[][] = null;
            byte data3[] = null;
            byte data4[] = null;
            byte data5[] = null;
            // Layer used by the shared draw below.
            int l = 0x140;
            j = 0;
            // one-shot effects draw themselves and skip the shared draw below
            switch (inst[3]) {
                // Type 13 uses data4 for x and data5 for y. Frame 2, for example, draws
                // frameRects[2] at (x - 3, y - 5). All its hit work happens on frame 0 only.
                case 13:
                    frameRects = (new byte[][]{
                        {0, 0, 28, 21},
                        {38, 0, 46, 48},
                        {84, 0, 32, 47},
                        {0, 52, 37, 38},
                        {37, 48, 43, 36},
                        {0, 21, 38, 31}
                    });
                    data4 = (new byte[]{
                        0, -8, -3, -5, -7, -2
                    });
                    data5 = (new byte[]{
                        0, 0, -5, -26, -36, -47
                    });
                    frameOrder = (new byte[]{
                        0, 1, 2, 3, 4
                    });
                    if (state == 2) {
                        // In state 2 a shadow arc as wide as the frame's fourth value is queued
                        // one layer below the effect's y, and the sprite is layered by y;
                        // otherwise it uses layer 0x15.
                        SpriteDrawer.queueArcAt(inst[0], inst[1], frameRects[inst[2]][3], 10, inst[1] - 1);
                    }
                    SpriteDrawer.queueImageBytes(12, inst[0] + data4[inst[2]], inst[1] + data5[inst[2]], frameRects[frameOrder[inst[2]]], 36, (byte) 0, state == 2 ? inst[1] : 0x15);
                    if (inst[2] == 0 && state != 2) {
                        // On its first frame, outside state 2, it spawns a type 17 effect 6 px
                        // left and 10 px up and plays music 2.
                        addEffect(inst[0] + 21 - 27, inst[1] - 10, 17, 0);
                        GameCanvas.playMusic(2);
                    }
                    // The damage box is frameRects[0][3] wide and 10 tall at the effect's
                    // position, against a 20 px tall box 10 px below each target's posY. The
                    // player loses 4, then each enemy inside loses 4.
                    if (state != 2 && inst[2] == 0 && SpriteDrawer.rectsOverlap(inst[0], inst[1], frameRects[inst[2]][3], 10, player.posX, player.posY + 10, player.offsetY, 20)) {
                        player.spendEnergy(4);
                        for (int n = 0; n < enemies.length; n++) {
                            if (SpriteDrawer.rectsOverlap(inst[0], inst[1], frameRects[inst[2]][3], 10, enemies[n].posX, enemies[n].posY + 10, enemies[n].offsetY, 20)) {
                                enemies[n].drainEnergy(4);
                            }
                        }

                    }
                    // In state 2 the hit is tested against the Player3 instance; it lowers the
                    // Player2 energy by 3 and ends the scene at 0 or below.
                    if (state == 2 && inst[2] == 0 && SpriteDrawer.rectsOverlap(inst[0], inst[1], frameRects[inst[2]][3], 10, battle.posX, battle.posY, battle.offsetY, 20)) {
                        pendingEvent = 5;
                        player.energy -= 3;
                        if (player.energy <= 0) {
                            GameCanvas.changeScene((byte) 15);
                        }
                    }
                    // Ends after five frames, the length of frameOrder, though frameRects, data4 and
                    // data5 hold six rows.
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 9:
                    frameRects = (new byte[][]{
                        {0, 0, 18, 9},
                        {0, 9, 20, 10},
                        {0, 19, 22, 16}
                    });
                    frameOrder = (new byte[]{
                        0, 1, 2
                    });
                    SpriteDrawer.queueImageBytes(23, inst[0], inst[1], frameRects[frameOrder[inst[2]]], 36, (byte) 0, inst[1]);
                    // Every case uses the same end test: the frame counter is raised after
                    // drawing, and the entry is removed once it equals frameOrder.length, so a
                    // three-entry order draws frames 0, 1 and 2.
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 8:
                    frameRects = (new byte[][]{
                        {0, 0, 18, 15},
                        {19, 0, 16, 13},
                        {0, 16, 22, 16},
                        {23, 15, 22, 17}
                    });
                    frameOrder = (new byte[]{
                        0, 1, 2, 3
                    });
                    SpriteDrawer.queueImageBytes(52, inst[0], inst[1], frameRects[frameOrder[inst[2]]], 36, (byte) 0, inst[1]);
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 7:
                // Types 6 and 7 share frames and draw with images 24 and 25. The offsets keep each
                // growing frame centred: frame 0 draws at (x - 14, y + 14), frame 2 at (x - 21, y
                // + 21), layered at y + 10.
                case 6:
                    frameRects = (new byte[][]{
                        {0, 0, 27, 27},
                        {27, 0, 33, 33},
                        {0, 33, 41, 41}
                    });
                    frameOrder = (new byte[]{
                        0, 1, 2
                    });
                    data4 = (new byte[]{
                        -14, -17, -21
                    });
                    data5 = (new byte[]{
                        14, 17, 21
                    });
                    SpriteDrawer.queueImageBytes(inst[3] != 6 ? 25 : 24, inst[0] + data4[inst[2]], inst[1] + data5[inst[2]], frameRects[frameOrder[inst[2]]], 36, (byte) 0, inst[1] + 10);
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                // Type 5 is the hit spark from checkShotHits. It uses the shared draw with image
                // 9: unflipped, frame 2 lands at (x - 2, y - 3); flipped, data3 replaces data5 and
                // it lands at (x + 2, y - 3).
                case 5:
                    frameRects = (new byte[][]{
                        {0, 0, 12, 8},
                        {12, 0, 12, 17},
                        {24, 0, 14, 19},
                        {38, 0, 11, 15}
                    });
                    frameOrder = (new byte[]{
                        0, 1, 2, 3
                    });
                    data4 = (new byte[]{
                        0, 0, -3, -6
                    });
                    data5 = (new byte[]{
                        0, -9, -2, -5
                    });
                    data3 = (new byte[]{
                        0, 2, 2, 9
                    });
                    k = 9;
                    break;

                case 1:
                    frameRects = (new byte[][]{
                        {0, 0, 47, 37},
                        {0, 37, 46, 57},
                        {47, 57, 44, 58},
                        {48, 0, 44, 57}
                    });
                    data4 = (new byte[]{
                        0, -2, -6, -19
                    });
                    data5 = (new byte[]{
                        0, -1, 0, -1
                    });
                    frameOrder = (new byte[]{
                        0, 1, 2, 3
                    });
                    // As in the shared draw, data5 shifts x and data4 shifts y, but the flip is
                    // ignored.
                    SpriteDrawer.queueImageBytes(11, inst[0] + data5[inst[2]], inst[1] + data4[inst[2]], frameRects[frameOrder[inst[2]]], 36, (byte) 0, inst[1]);
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 18:
                    frameOrder = (new byte[]{
                        4, 5, 6, 7
                    });
                    // k is still -1 in this case, so these frames are drawn unflipped on layer
                    // 0x15, showing drawPlayerFrame frames 4 to 7.
                    drawPlayerFrame(inst[0], inst[1], frameOrder[inst[2]], k == -1, 0x15);
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 10:
                    frameRects = (new byte[][]{
                        {0, 0, 33, 40},
                        {33, 0, 35, 42},
                        {0, 42, 39, 41},
                        {39, 42, 30, 29}
                    });
                    frameOrder = (new byte[]{
                        0, 1, 2, 3
                    });
                    SpriteDrawer.queueImageBytes(35, inst[0], inst[1], frameRects[frameOrder[inst[2]]], 36, (byte) 0, inst[1]);
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 11:
                    frameRects = (new byte[][]{
                        {0, 0, 16, 7},
                        {0, 7, 16, 7}
                    });
                    frameOrder = (new byte[]{
                        0, 1
                    });
                    SpriteDrawer.queueImageBytes(37, inst[0], inst[1], frameRects[frameOrder[inst[2]]], 36, (byte) 0, inst[1]);
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 12:
                    frameRects = (new byte[][]{
                        {0, 0, 34, 13},
                        {0, 13, 47, 22},
                        {0, 35, 44, 19}
                    });
                    frameOrder = (new byte[]{
                        0, 1, 2
                    });
                    SpriteDrawer.queueImageBytes(36, inst[0], inst[1], frameRects[frameOrder[inst[2]]], 36, (byte) 0, inst[1]);
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 14:
                    frameRects = (new byte[][]{
                        new byte[]{0, 0, 23, 12},
                        new byte[]{0, 12, 23, 11},
                        new byte[]{0, 23, 23, 13}
                    });
                    frameOrder = (new byte[]{
                        0, 1, 2
                    });
                    // Type 14 is the one own-draw case that follows the flip value in inst[4].
                    SpriteDrawer.queueImageBytes(87, inst[0], inst[1], frameRects[frameOrder[inst[2]]], 36, inst[4] != 0 ? (byte) 1 : 0, inst[1]);
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 15:
                    frameOrder = (new byte[]{
                        0, 1, 2
                    });
                    if (++inst[2] == frameOrder.length) {
                        effects.removeElementAt(i);
                    }
                    continue;

                case 16:
                    // Types 16 and 17 set j to 1, which skips the shared draw, so their frames are
                    // only counted until the end test removes them.
                    frameRects = bulletFrames;
                    frameOrder = (new byte[]{
                        0, 1, 2, 2, 2, 2, 2
                    });
                    data4 = (new byte[]{
                        0, 0, 0, 2, -2, 2, -2
                    });
                    data5 = (new byte[]{
                        0, -11, -26, -26, -26, -26, -26
                    });
                    data3 = (new byte[]{
                        0, -15, -22, -22, -22, -22, -22
                    });
                    k = 1;
                    j = 1;
                    break;

                case 17:
                    frameRects = effectFrames;
                    frameOrder = (new byte[]{
                        0, 1, 2, 2
                    });
                    data4 = (new byte[]{
                        0, 3, 8, 4
                    });
                    data5 = (new byte[]{
                        0, -19, -38, -38
                    });
                    data3 = (new byte[]{
                        0, -18, -38, -38
                    });
                    k = 46;
                    j = 1;
                    break;
            }
            // Shared draw: k is the image, x is offset by data3 when flipped and by data5
            // otherwise, y by data4, and the flip value also mirrors the sprite.
            if (j == 0) {
                SpriteDrawer.queueImageBytes(k, inst[0] + (inst[4] != 0 ? data3[inst[2]] : data5[inst[2]]), inst[1] + data4[inst[2]], frameRects[frameOrder[inst[2]]], 36, inst[4] != 0 ? (byte) 1 : 0, l);
            }
            if (++inst[2] == frameOrder.length) {
                effects.removeElementAt(i);
            }
        }

    }

    public static void addEffect(int x, int y, int type, int flip) {
        // New effects start at frame 0 and are first drawn on the next updateEffects pass.
        effects.addElement(new int[]{
            x, y, 0, type, flip
        });
    }

    /**
     * Fills the int[11] layout the shot code reads: [0] x, [1] y, [2] image, [3] flip, [4] x step
     * per update, [5],[6] hit box size, [7] extra, [8] type, and [9],[10] start at 0. vector
     * chooses playerShots or enemyShots.
     */
    public void addShot(int x, int y, int image, boolean flip, int speed, int width, int height, int extra, int type, Vector vector) {
        int inst[] = new int[11];
        inst[0] = x;
        inst[1] = y;
        inst[2] = image;
        inst[3] = flip ? 1 : 0;
        inst[4] = speed;
        inst[5] = width;
        inst[6] = height;
        inst[7] = extra;
        inst[8] = type;
        inst[9] = 0;
        inst[10] = 0;
        vector.addElement(inst);
    }

    /**
     * Types 0 and 8 take their image from inst[2] and shift y by Player2.yOffset; type 5 uses a 6
     * by 6 cell of image 87. Types 0 and 5 follow the flip value and type 8 never flips. Other
     * types are not drawn here.
     */
    public void drawShots(Vector vector) {
        for (int i = vector.size() - 1; i >= 0; i--) {
            int inst[] = (int[]) vector.elementAt(i);
            switch (inst[8]) {
                case 5:
                    SpriteDrawer.queueImageRegion(87, inst[0], inst[1], 23, 0, 6, 6, 36, inst[3] != 0 ? (byte) 1 : 0, 100);
                    break;

                case 0:
                    SpriteDrawer.queueImageRegion(inst[2], inst[0], inst[1] + Player2.yOffset, 0, 0, 12, 3, 36, inst[3] != 0 ? (byte) 1 : 0, 100);
                    break;

                case 8:
                    SpriteDrawer.queueImageRegion(inst[2], inst[0], inst[1] + Player2.yOffset, 0, 3, 12, 3, 36, (byte) 0, 100);
                    break;
            }
        }

    }

    public void moveShots(Vector vector) {
        for (int i = vector.size() - 1; i >= 0; i--) {
            int inst[] = (int[]) vector.elementAt(i);
            // x moves by the signed speed each update, so a negative speed travels left.
            inst[0] += inst[4];
            switch (inst[8]) {
                case 5:
                case 0:
                case 8:
                    // Types 5, 0 and 8 are dropped once x leaves the span from cameraX to cameraX
                    // + viewWidth; other types, such as 3, stay until a hit removes them.
                    if (inst[0] < TileMap.cameraX || inst[0] > TileMap.cameraX + TileMap.viewWidth) {
                        vector.removeElementAt(i);
                    }
                    break;
            }
        }

    }

    /**
     * Reads a big-endian short count, then four bytes per row, from /dat/fileName. On a read error
     * it logs and returns the rows filled so far, with zeros in the rest, or null if the count was
     * never read.
     */
    public byte[][] readClipData(String fileName) {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/dat/" + fileName));
        byte data[][] = null;
        int i = 0;
        try {
            i = dataInputStream.readShort();
            data = new byte[i][4];
            for (int j = 0; j < i; j++) {
                data[j][0] = dataInputStream.readByte();
                data[j][1] = dataInputStream.readByte();
                data[j][2] = dataInputStream.readByte();
                data[j][3] = dataInputStream.readByte();
            }

            dataInputStream.close();
            return data;
        } catch (Exception e) {
            System.out.println("readClipData:" + fileName);
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Layout: one signed count byte, then for each row an unsigned length byte followed by that
     * many bytes. A count byte of 128 or more reads as negative, so the array allocation throws
     * and the method returns null.
     */
    public byte[][] readSpriteList(String fileName) {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/dat/" + fileName));
        byte data[][] = null;
        int i = 0;
        try {
            i = dataInputStream.readByte();
            data = new byte[i][];
            for (int j = 0; j < data.length; j++) {
                data[j] = new byte[SpriteDrawer.unsignedByte(dataInputStream.readByte())];
                for (int k = 0; k < data[j].length; k++) {
                    data[j][k] = dataInputStream.readByte();
                }

            }

            dataInputStream.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public byte[][] readFrameData(String fileName) {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/dat/" + fileName));
        byte data[][] = null;
        int i = 0;
        try {
            byte count = dataInputStream.readByte();
            data = new byte[count][];
            for (int j = 0; j < data.length; j++) {
                // Row lengths are counted in groups of five bytes, so a length byte of 3 reads 15
                // bytes.
                data[j] = new byte[dataInputStream.readByte() * 5];
                for (int k = 0; k < data[j].length; k++) {
                    data[j][k] = dataInputStream.readByte();
                }

            }

            byte data2[][] = new byte[count][2];
            for (int l = 0; l < data2.length; l++) {
                data2[l][0] = dataInputStream.readByte();
                data2[l][1] = dataInputStream.readByte();
            }

            dataInputStream.close();
            return data;
        } catch (Exception e) {
            System.out.println("readFrameData_2:" + fileName);
        }
        return data;
    }

    /**
     * Layout: short rows, short cols, then rows times cols shorts in row order. A missing resource
     * or a read error returns null.
     */
    public static short[][] readShortGrid(String fileName) {
        // The lookup goes through a String's class because this method is static and has no
        // instance to call getClass on.
        InputStream inputStream = "".getClass().getResourceAsStream("/dat/" + fileName);
        if (inputStream == null) {
            return null;
        }
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            short rows = dataInputStream.readShort();
            short cols = dataInputStream.readShort();
            short mapData[][] = new short[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    mapData[i][j] = dataInputStream.readShort();
                }

            }

            dataInputStream.close();
            return mapData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws value with one glyph per digit from a strip of ten equal cells in image. Align 0 draws
     * left to right from x; align 1 starts at x with the lowest digit and steps left. Other align
     * values draw nothing.
     */
    public static void drawNumber(byte image, int value, int x, int y, int spacing, int align, int layer) {
        int count = 0;
        int digits[] = new int[10];
        // The do-while stores one digit even for 0, so 0 draws "0". Ten slots cover every positive
        // int.
        do {
            digits[count] = value % 10;
            value /= 10;
            count++;
        } while (value > 0);
        int digitWidth = SpriteDrawer.getImage(image).getWidth() / 10;
        int digitHeight = SpriteDrawer.getImage(image).getHeight();
        switch (align) {
            case 0:
                for (int n = count - 1; n >= 0; n--) {
                    SpriteDrawer.queueImageRegion(image, x, y, digits[n] * digitWidth, 0, digitWidth, digitHeight, 36, (byte) 0, layer);
                    x += spacing + digitWidth;
                }

                break;

            case 1:
                for (int n = 0; n <= count - 1; n++) {
                    SpriteDrawer.queueImageRegion(image, x, y, digits[n] * digitWidth, 0, digitWidth, digitHeight, 40, (byte) 0, layer);
                    x -= spacing + digitWidth;
                }

                break;
        }
    }

    /**
     * Draws exactly four digits with leading zeros. The step passed in is the glyph width, and the
     * extra 2 is the gap between glyphs. Example: value 57 with step 6 draws 0, 0, 5, 7 at x, x +
     * 8, x + 16 and x + 24, with the 7 taken from source x 42. Values of 10000 or more show only
     * their last four digits.
     */
    public static void drawDigits(byte image, int value, int x, int y, int step, int digitHeight, int anchor, int layer) {
        step += 2;
        int digits[] = new int[4];
        for (int n = digits.length - 1; n >= 0; n--) {
            digits[n] = value % 10;
            value /= 10;
            SpriteDrawer.queueImageRegion(image, x + n * step, y, digits[n] * (step - 2), 0, step - 2, digitHeight, anchor, (byte) 0, layer);
        }

    }

    /**
     * The store is closed first because a record store cannot be deleted while it is open. Each
     * step catches its own exception so the delete is tried even if closing fails.
     */
    private void deleteSave() {
        try {
            saveStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("COMBAT");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens COMBAT, creating it if missing; callers must close it.
     */
    private void openSave() {
        try {
            saveStore = RecordStore.openRecordStore("COMBAT", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a 6-byte record: continue flag, stage byte, then the score as a 4-byte int. The first
     * save adds the record, which gets id 1 in a new store; later saves overwrite record 1.
     */
    public void saveGame() {
        openSave();
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(GameCanvas.continueFlag);
            dataOutputStream.writeByte(state);
            dataOutputStream.writeInt(score);
            byte data[] = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            if (saveStore.getNumRecords() < 1) {
                saveStore.addRecord(data, 0, data.length);
                saveStore.closeRecordStore();
            } else {
                saveStore.setRecord(1, data, 0, data.length);
                saveStore.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the save was read or when no save exists, in which case nothing is
     * changed. Returns false on any error, after closing the store; fields read before the failure
     * keep their new values.
     */
    public boolean loadGame() {
        try {
            openSave();
            if (saveStore.getNumRecords() < 1) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
                return true;
            }
            byte data[] = saveStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            GameCanvas.continueFlag = dataInputStream.readByte();
            state = dataInputStream.readByte();
            score = dataInputStream.readInt();
            byteArrayInputStream.close();
            dataInputStream.close();
            saveStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception closeError) {
            }
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when a living enemy not in action 7 has posX within 44 px and posY within 9 px of the
     * player's. Unlike isPlayerSandwiched, it compares posX and not centres.
     */
    public boolean isEnemyNear() {
        if (enemies == null) {
            return false;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].action != 7 && enemies[i].energy > 0 && Math.abs(player.posX - enemies[i].posX) < 45 && Math.abs(player.posY - enemies[i].posY) < 10) {
                return true;
            }
        }

        return false;
    }

    /**
     * The unsigned shift keeps the value non-negative, giving 0 to bound - 1; bound must be
     * positive.
     */
    public int randomInt(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * Returns 1 if either bound is 1 or less, and max if max <= min; otherwise min to max - 1.
     * Example: (3, 7) gives 3 to 6.
     */
    public int randomRange(int min, int max) {
        if (min <= 1 || max <= 1) {
            return 1;
        }
        if (max <= min) {
            return max;
        } else {
            return (random.nextInt() >>> 1) % (max - min) + min;
        }
    }

    /**
     * Flies the effData arc projectile for one tick, or does nothing while effData[2] is 0. Launch
     * takes 10 ticks; at the end a type 13 effect is added where the arc stops and effData is
     * cleared.
     */
    private void updateProjectile() {
        if (effData[2] == 0) {
            return;
        }
        byte data[][] = {
            {0, 0, 9, 11},
            {9, 0, 9, 11}
        };
        byte data1[] = {
            0, 1
        };
        // On the first tick speeds are set from the start point to the target. The y result is
        // negated so that a positive launch speed means upward. Example: x from 100 to 160 gives 6
        // px per tick and ends exactly at 160.
        if (effData[3] == 0) {
            effData[3] = 1;
            int i = 10;
            effData[4] = i;
            effData[5] = (short) computeVelocityX(effData[0], effData[7], i);
            effData[6] = (short) (computeVelocityY(effData[1], effData[8], i) * -1);
        }
        // Gravity is added before the move, which is the step the y formula solves for.
        effData[6]++;
        effData[0] += effData[5];
        effData[1] += effData[6];
        // A marker arc is drawn at the target point each tick, and the projectile is layered by
        // the target's y.
        SpriteDrawer.queueArcAt(effData[7], effData[8], 9, 5, effData[8] - 1);
        SpriteDrawer.queueImageBytes(16, effData[0], effData[1], data[0], 36, (byte) 0, effData[8]);
        effData[4]--;
        effData[3]++;
        if (effData[4] <= 0) {
            addEffect(effData[0], effData[1], 13, 0);
            effData = (new int[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0
            });
        }
    }

    /**
     * Even x speed over ticks, truncated toward zero and clamped to plus or minus speedLimit.
     * Example: 0 to 250 over 10 ticks gives 25, clamped to 12, so the shot falls short of its
     * target; 0 to 25 gives 2.
     */
    public int computeVelocityX(int from, int to, int ticks) {
        int velocity = (to - from) / ticks;
        if (velocity > speedLimit) {
            velocity = speedLimit;
        }
        if (velocity < -speedLimit) {
            velocity = -speedLimit;
        }
        return velocity;
    }

    public int computeVelocityY(int from, int to, int ticks) {
        // Solves for the launch speed so an arc of the given ticks spans to - from, with gravity
        // adding 1 to the speed before each move. The arc then ends about ticks/2 past the target.
        // Example: from 100 to 150 with ticks = 10 gives 0; the ticks add 1+2+...+10 = 55, so it
        // ends at 155.
        return (ticks * ticks - (to - from) * 2) / (2 * ticks);
    }

    /**
     * Short moves take a fixed 11 steps; long ones take enough steps at speedLimit plus one.
     * Example: 0 to 100 gives 10 per tenth, under 12, so 11; 0 to 300 gives 30, so 300 / 12 + 1 =
     * 26.
     */
    public int computeSteps(int from, int to) {
        int steps = 0;
        if (Math.abs((to - from) / 10) < speedLimit) {
            steps = 11;
        } else {
            steps = Math.abs(to - from) / speedLimit + 1;
        }
        return steps;
    }

    public void updateShake() {
        if (shakeTimer > 0) {
            shakeTimer--;
            // While counting down, odd values move the view 2 px up and even values 2 px down.
            // Starting from 5 the moves are +2, -2, +2, -2, +2, so a full shake leaves cameraY 2
            // px lower unless clamped.
            TileMap.cameraY = (short) (shakeTimer % 2 != 0 ? TileMap.cameraY - 2 : TileMap.cameraY + 2);
        }
        // The clamp runs every frame, shaking or not, keeping cameraY from 0 to the map's pixel
        // height of mapDims[1] times 16.
        TileMap.cameraY = (short) Math.max(TileMap.cameraY, 0);
        TileMap.cameraY = (short) Math.min(TileMap.cameraY, TileMap.mapDims[1] * 16);
    }

    public void drawIconSprite(int x, int y, int type) {
        switch (type) {
            case 2:
                // Both types flip between two 16 px rows every 2 frames: frameCount 5 gives row 0
                // and frameCount 6 gives row 16. Type 2 sits 2 px right of x on layer 18, and type
                // 4 uses the second column on layer 198.
                SpriteDrawer.queueImageRegion(94, x + 2, y, 0, GameMIDlet.frameCount / 2 % 2 * 16, 16, 15, 36, (byte) 0, 18);
                break;

            case 4:
                SpriteDrawer.queueImageRegion(94, x, y, 16, GameMIDlet.frameCount / 2 % 2 * 16, 16, 15, 36, (byte) 0, 198);
                break;
        }
    }

    /**
     * frame indexes the 11 frames; unflipped draws the frame as stored.
     */
    public void drawPlayerFrame(int x, int y, int frame, boolean unflipped, int layer) {
        int frames[][] = {
            {0, 0, 45, 12},
            {0, 13, 44, 45},
            {0, 59, 47, 41},
            {46, 0, 45, 37},
            {47, 39, 32, 42},
            {92, 0, 40, 52},
            {47, 83, 39, 55},
            {91, 53, 42, 53},
            {0, 101, 15, 6},
            {0, 121, 22, 17},
            {18, 101, 22, 16}
        };
        // Frames are int rectangles, so queueImageInts is used instead of the byte variant; frame
        // must be 0 to 10.
        SpriteDrawer.queueImageInts(13, x, y, frames[frame], 36, unflipped ? (byte) 0 : 1, layer);
    }

    static {
        // Runs once per class load, so the shared effect list and random source are set up before
        // any instance is made.
        random = new Random();
        triggers = null;
        effects = new Vector();
        pendingEvent = 0;
        roleClips = null;
        roleFrames = null;
        role2Clips = null;
        role2Frames = null;
        role3Clips = null;
        role3Frames = null;
        enemy0Clips = null;
        enemy0Frames = null;
        bossClips = null;
        bossFrames = null;
        enemy3Clips = null;
        enemy3Frames = null;
        enemy4Clips = null;
        enemy4Frames = null;
        enemy1Clips = null;
        enemy1Frames = null;
        boss2Frames = null;
        boss2Clips = null;
        enemy6Frames = null;
        enemy6Clips = null;
        shakeTimer = 0;
    }
}
