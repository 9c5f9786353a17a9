/**
 * Auto-scrolling player. Each update moves the camera and the player by scrollSpeed, applies the
 * held direction, then clamps. Up/down change posY and left/right change posX.
 */
public class Player3 extends Actor {

    /**
     * Set once by the constructor; update sends trail effects to it and drawRoad draws through its
     * camera.
     */
    CombatScreen game;

    /**
     * Only one direction is held at a time: handleKey replaces it, and releaseKey sets DIR_NONE.
     */
    public static final byte DIR_NONE = 0;
    public static final byte DIR_UP = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    public static final byte DIR_RIGHT = 4;

    /**
     * Only STATE_IDLE has a branch in updateState; in STATE_ACTIVE offsetY and height keep
     * whatever they held.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_ACTIVE = 1;

    int stepX;
    int moveStep;
    byte direction;
    /**
     * Added to both the camera and the player each update, so with no key held the player keeps
     * the same screen offset.
     */
    int scrollSpeed;

    /**
     * Lower vertical bound and the road's row; the camera Y is held at maxY - 320, which is 0 with
     * the default.
     */
    static int maxY = 320;
    static int mapWidth = 10300;
    static int minY = 235;
    /**
     * Static, so shared by all instances; while true, update sets scrollSpeed to 0, and only reset
     * puts it back to 12.
     */
    static boolean paused;

    public Player3(CombatScreen game) { this.game = game; }

    /**
     * Must run before the first update, since stepX, moveStep and scrollSpeed otherwise start at
     * 0; posY and direction are left unchanged.
     */
    public void reset() {
        posX = -100;
        stepX = 8;
        moveStep = 5;
        scrollSpeed = 12;
        state = STATE_IDLE;
        TileMap.setCameraPosition(0, maxY - 320);
        paused = false;
    }

    public void updateState() {
        switch (state) {
            case STATE_IDLE:
                offsetY = 186;
                height = 20;
                break;
            default:
                break;
        }
    }

    public void update() {
        // Camera Y is forced every update, so nothing else can move it vertically while this
        // player runs.
        TileMap.cameraY = maxY - 320;

        if (paused) {
            scrollSpeed = 0;
        }

        // Runs before the clamp below so the offsetY it sets applies in the same step.
        updateState();
        TileMap.cameraX += scrollSpeed;
        posX += scrollSpeed;

        switch (direction) {
            case DIR_UP:
                posY -= moveStep;
                break;
            case DIR_DOWN:
                posY += moveStep;
                break;
            case DIR_LEFT:
                // Moving back costs 2 more than moving forward: 10 against 8 with stepX 8.
                posX -= stepX + 2;
                break;
            case DIR_RIGHT:
                posX += stepX;
                break;
            default:
                break;
        }

        // Every fourth frame drops two effects, at posX and 140 to the right: type 11 while moving
        // left, 9 otherwise. frame advances only in the render methods, so without rendering the
        // same value repeats each update.
        if (frame % 4 == 0) {
            if (direction != DIR_LEFT) {
                game.addEffect(posX, posY, 9, 0);
                game.addEffect(posX + 155 - 15, posY, 9, 0);
            } else {
                game.addEffect(posX, posY, 11, 0);
                game.addEffect(posX + 155 - 15, posY, 11, 0);
            }
        }

        // With offsetY 186 and cameraX 1000, posX is kept between 864 and 1034.
        if (posX < TileMap.cameraX + 50 - offsetY) {
            posX = TileMap.cameraX + 50 - offsetY;
        }
        if (posX > TileMap.cameraX + 240 - 20 - offsetY) {
            posX = TileMap.cameraX + 240 - 20 - offsetY;
        }
        // Vertical range is minY to maxY, 235 to 320 by default.
        if (posY < minY) {
            posY = minY;
        }
        if (posY > maxY) {
            posY = maxY;
        }
    }

    /**
     * Like update but with no pause check, state update or effects. Both directions move by
     * stepX, and posX is kept within 120 of cameraX.
     */
    public void updateScroll() {
        TileMap.cameraX += scrollSpeed;
        posX += scrollSpeed;

        switch (direction) {
            case DIR_UP:
                posY -= moveStep;
                break;
            case DIR_DOWN:
                posY += moveStep;
                break;
            case DIR_LEFT:
                posX -= stepX;
                break;
            case DIR_RIGHT:
                posX += stepX;
                break;
            default:
                break;
        }

        // With cameraX 1000, posX is kept between 880 and 1120.
        if (posX < TileMap.cameraX - 120) {
            posX = TileMap.cameraX - 120;
        }
        if (posX > TileMap.cameraX + 120) {
            posX = TileMap.cameraX + 120;
        }
        if (posY < minY) {
            posY = minY;
        }
        if (posY > maxY) {
            posY = maxY;
        }
    }

    public void drawRoad() {
        game.camera.drawParallaxLayer(22, TileMap.cameraY, 50, 1);

        if (!paused) {
            // Tiles image 21 from x 0 across mapWidth plus two spare copies; a width of 100 gives
            // 10300 / 100 + 2 = 105 copies.
            int width = SpriteDrawer.getImage(21).getWidth();
            for (int i = 0; i < mapWidth / width + 2; i++) {
                SpriteDrawer.queueImage(21, i * width, maxY, 36, (byte) 0, 5);
            }
        } else {
            // While paused, the camera's scrolling band draws the road instead of fixed tiles.
            game.camera.drawScrollingBand(21, maxY, 12, 6);
        }

        // Entities are updated first, then collisions are checked, both over the camera's spawn
        // points.
        game.camera.updateEntities(game.camera.spawnPoints);
        game.camera.updateCollisions(game.camera.spawnPoints);
    }

    public void render() {
        // Row 0 is drawn at posX; rows 1 to 3 are cycled by frame % 3 at offsets 16 and 157.
        int[][] frames = {
            {0, 0, 185, 66},
            {185, 36, 18, 18},
            {185, 18, 18, 18},
            {185, 0, 18, 18}
        };
        SpriteDrawer.queueArcAt(posX, posY + 2, 185, 20, posY - 1);
        // Decremented once per render: a value of 3 becomes 2 and picks image 19, while 1 becomes
        // 0 and picks 18.
        CombatScreen.pendingEvent--;
        SpriteDrawer.queueImageInts(CombatScreen.pendingEvent < 1 ? 18 : 19, posX, posY, frames[0], 36, (byte) 0, posY);
        SpriteDrawer.queueImageInts(CombatScreen.pendingEvent < 1 ? 18 : 19, posX + 16, posY - 5, frames[1 + frame % 3], 36, (byte) 0, posY);
        SpriteDrawer.queueImageInts(CombatScreen.pendingEvent < 1 ? 18 : 19, posX + 157, posY - 5, frames[1 + frame % 3], 36, (byte) 0, posY);
        frame++;
    }

    public void renderIdle() {
        SpriteDrawer.queueArcAt(posX, posY + 2, 126, 20, posY - 1);
        // The source row switches every two frames: frames 0 and 1 use row 0, frames 2 and 3 use
        // row 63.
        SpriteDrawer.queueImageRegion(17, posX, posY, 0, (frame / 2 % 2) * 63, 126, 63, 36, (byte) 0, posY);
        frame++;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    /**
     * Each direction accepts two key codes; 35 prints the position and game state to standard
     * output instead of moving.
     */
    public void handleKey(int key) {
        switch (key) {
            case -1:
            case 50:
                setDirection(DIR_UP);
                break;
            case -2:
            case 56:
                setDirection(DIR_DOWN);
                break;
            case -3:
            case 52:
                setDirection(DIR_LEFT);
                break;
            case -4:
            case 54:
                setDirection(DIR_RIGHT);
                break;
            case 35:
                System.out.println("{" + posX + "," + posY + ",}," + "gamerank" + game.state);
                break;
            default:
                break;
        }
    }

    /**
     * Any direction key sets DIR_NONE, whatever direction is held, so releasing an earlier key
     * also stops a later one.
     */
    public void releaseKey(int key) {
        switch (key) {
            case -1:
            case 50:
                setDirection(DIR_NONE);
                break;
            case -2:
            case 56:
                setDirection(DIR_NONE);
                break;
            case -3:
            case 52:
                setDirection(DIR_NONE);
                break;
            case -4:
            case 54:
                setDirection(DIR_NONE);
                break;
            default:
                break;
        }
    }
}
