/*
 * Runs the game's full-screen 240x320 canvas as a scene state machine: the static scene byte picks
 * what paint draws and how keyPressed reacts, and changeScene swaps scenes while zeroing the
 * shared counters sceneTick, selectedIndex and animPhase. Each paint bumps paintTick, lets the
 * active draw method advance its own timers and queue images, text and rectangles into
 * SpriteDrawer, then flushDrawQueue sorts that queue by layer and draws it. Gameplay lives in the
 * CombatScreen held in gameData, and its state number steers which scene follows the intro,
 * transition, shop and continue screens, with saveGame and loadGame called at those hand-offs. Key
 * presses are also folded into the heldKeys bitmask through keyMask, and hideNotify and keyPressed
 * park and restore the scene around interruptions.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static and shared, and the constructor stores itself in instance, so a
 * second canvas would share scene, keys and timers with the first.
 */
public final class GameCanvas extends Canvas {
   /**
    * Copied into gameData.state when a new game starts; 0 sends the new game to the intro scene,
    * anything else straight to the stage intro.
    */
   public static byte saveSlot = 0;
   public static final int SCREEN_WIDTH = 240;
   public static final int SCREEN_HEIGHT = 320;
   /**
    * Face 0, style 0 and size 8 are the MIDP SYSTEM, PLAIN and SMALL constants; paint sets this
    * font on every frame and drawDialogText measures it to size its lines.
    */
   protected static final Font SMALL_FONT = Font.getFont(0, 0, 8);
   /**
    * Negative codes for the arrows, fire and soft keys, as switched on by keyPressed and keyMask.
    */
   public static final int KEY_UP = -1;
   public static final int KEY_DOWN = -2;
   public static final int KEY_LEFT = -3;
   public static final int KEY_RIGHT = -4;
   public static final int KEY_SOFT_LEFT = -6;
   public static final int KEY_SOFT_RIGHT = -7;
   public static final int KEY_FIRE = -5;
   public static final int KEY_RIGHT_ALT = -4;
   /**
    * ASCII codes of '0' to '9', '*' and '#', the same numbers as the MIDP Canvas KEY_NUM
    * constants.
    */
   public static final byte KEY_NUM0 = 48;
   public static final byte KEY_NUM1 = 49;
   public static final byte KEY_NUM2 = 50;
   public static final byte KEY_NUM3 = 51;
   public static final byte KEY_NUM4 = 52;
   public static final byte KEY_NUM5 = 53;
   public static final byte KEY_NUM6 = 54;
   public static final byte KEY_NUM7 = 55;
   public static final byte KEY_NUM8 = 56;
   public static final byte KEY_NUM9 = 57;
   public static final byte KEY_STAR = 42;
   public static final byte KEY_POUND = 35;
   /**
    * paint and keyPressed switch on the raw numbers; each name says what paint shows for its
    * value.
    */
   protected static final byte SCENE_LOGO_FADE = -3;
   protected static final byte SCENE_LOGO_2 = -2;
   protected static final byte SCENE_LOGO_1 = -1;
   protected static final byte SCENE_TITLE = 0;
   protected static final byte SCENE_STAGE_INTRO = 1;
   protected static final byte SCENE_SELECT = 2;
   protected static final byte SCENE_MENU = 3;
   protected static final byte SCENE_SETTINGS = 4;
   protected static final byte SCENE_HELP = 5;
   protected static final byte SCENE_ABOUT = 6;
   protected static final byte SCENE_PLAY = 7;
   protected static final byte SCENE_CONTINUE = 8;
   protected static final byte SCENE_PAUSE = 9;
   protected static final byte SCENE_DIALOG = 10;
   /**
    * paint has no case for 11, 13 or 17, so in those scenes it only flushes whatever was queued.
    */
   protected static final byte SCENE_SAVE = 11;
   protected static final byte SCENE_DIALOG_OPEN = 12;
   protected static final byte SCENE_RESULT = 13;
   protected static final byte SCENE_COUNTDOWN = 14;
   protected static final byte SCENE_TRANSITION = 15;
   /**
    * Drawn by drawGameOver, which walks the player in and then hands over to play or a stage
    * change.
    */
   protected static final byte SCENE_STAGE = 16;
   protected static final byte SCENE_BOSS = 17;
   protected static final byte SCENE_CREDITS = 18;
   protected static final byte SCENE_SOUND_PROMPT = 19;
   protected static final byte SCENE_LOADING = 20;
   protected static final byte SCENE_INTRO = 21;
   protected static final byte SCENE_CUTSCENE = 22;
   protected static final byte SCENE_SHOP = 23;
   protected static final byte SCENE_MUSIC_PROMPT = 24;
   protected static final byte SCENE_INTERRUPTED = 25;
   /**
    * Starts at the first logo. changeScene is the usual way to set it, but paint (7 to 9) and
    * keyPressed (leaving 25) assign it directly, which leaves sceneTick and previousScene
    * untouched.
    */
   static byte scene = -3;
   /**
    * Set by changeScene; settings, help and about return to it on their back keys.
    */
   static byte previousScene = -3;
   /**
    * Per-scene counter zeroed by changeScene. Most draw methods bump it once per paint as a timer,
    * while help and the shop use it as a page or cursor index moved only by keys.
    */
   static int sceneTick = 0;
   static boolean isRunning = true;
   /**
    * Holds players, enemies, score, save data and the state number that decides which stage and
    * scene come next.
    */
   CombatScreen gameData;
   static AudioManager audioManager = new AudioManager();
   static GameCanvas instance;
   /**
    * Cursor for the select screen (0-5) and the in-game menu (0-3); reset to 0 by changeScene.
    */
   static int selectedIndex = 0;
   /**
    * Set by a confirm key on the select screen or menu; while true the draw method plays the
    * three-frame selector icon and acts on the choice six ticks later.
    */
   boolean confirmPressed = false;
   /**
    * x and y of each select-screen entry, with x animated in place. changeScene replaces the array
    * with rows 40 pixels apart, so these 30-pixel spacings only hold until the first scene change.
    */
   static int[][] itemPositions = new int[][]{{-50, 30}, {290, 60}, {-50, 90}, {290, 120}, {-50, 150}, {290, 180}};
   /**
    * Select-screen phase: 0 slide in, 1 push entries out to the right one by one, 2 idle with the
    * selection centred, 3 slide a newly selected entry in. keyPressed moves the cursor or confirms
    * only in phase 2.
    */
   static int animPhase;
   /**
    * Entry being pushed out during phase 1, counting down from the last one.
    */
   static int animIndex;
   /**
    * Set to 1 after the first transition that leaves state 2; on Continue with a loaded state of 0
    * it picks the stage intro instead of the intro.
    */
   static byte continueFlag = 0;
   /**
    * Ten lines that drawCredits scrolls upward, 20 pixels apart.
    */
   String[] introLines = new String[]{"许文强安全的救", "出了程程后，冯", "敬尧也如愿的的", "获得了兰月坊这", "块地盘，许文强", "再次立了大功，在", "上海滩的地位也", "与日俱增，上海", "滩会由此和平", "了吗？……"};
   /**
    * Counts paint calls; drawTitle blinks its prompt from it.
    */
   public static int paintTick = 0;
   int[][] menuBox = new int[][]{{240, 30, 0}};
   /**
    * [0] and [1] are the x and y given to drawBossBar, with the player pinned 80 to the right of
    * and 70 above that point; [2] is the cutscene phase: 0 moving, 1 holding, 2 player released.
    */
   static int[] cutscenePos = new int[]{-200, 340, 0, 0};
   /**
    * Indexed [chapter][line]; loadDialogLine reads the current entry and onDialogEnd runs after
    * the last line of a chapter.
    */
   static String[][] dialogTexts;
   /**
    * Portrait per dialogue line, indexed like dialogTexts: 0 draws the left portrait with its
    * animated overlay, 1 the right one, any other value only the frame. Each row needs at least as
    * many entries as its chapter has lines, or drawPortrait indexes past the end.
    */
   byte[][] dialogPortraits = new byte[][]{{1, 0, 1, 0, 1, 0, 1}, {1, 0, 1, 0}, {0, 1}, {0}, {0, 1}, {0}, {0, 1}, {0, 2, 0, 2}, {0, 2}};
   /**
    * Single characters appended by parseColorMarks through addWord; neither method clears it.
    */
   static String[] wordList;
   /**
    * One [position, colour] pair per '#' code, rebuilt on each parseColorMarks call, with position
    * counted in the text after the codes are removed.
    */
   static int[][] colorMarks;
   /**
    * Characters of SMALL_FONT that fit in 200 pixels; 8 from the static block until drawDialogText
    * measures the font. One line is also the size of a dialogue page.
    */
   static int charsPerLine;
   static final byte DEFAULT_SPEED = 1;
   /**
    * currentText is the dialogue line on show; characters from textStart up to textEnd (exclusive)
    * are drawn, and textEnd grows by one per paint to type the page out.
    */
   static String currentText;
   static int textStart;
   static int textEnd;
   /**
    * Pick the dialogue entry; both must be valid indices into dialogTexts and dialogPortraits
    * before the dialogue scene paints.
    */
   static byte chapter;
   static byte lineIndex;
   static int dialogCounter;
   static int textColor;
   /**
    * Set by fire or 5 in the dialogue scene and consumed by the next drawDialogText.
    */
   boolean advanceRequested;
   /**
    * When the countdown ends in state 2, true changes to stage 5 and false to stage 4.
    */
   static boolean musicOn = false;
   byte pendingFlag;
   /**
    * Transition grid: cellSize is the column count, cellWidth the side of a square cell, and
    * waveStep the count a row must exceed before the next row starts growing.
    */
   byte cellSize;
   byte waveStep;
   byte waveLimitStep;
   int cellWidth;
   int rowCount;
   /**
    * Growth count per grid row; a row's squares are twice the count wide, capped at cellWidth.
    */
   int[] waveCounts;
   /**
    * Count of row 0 at which the transition ends.
    */
   int waveLimit;
   private static String[] aboutLines;
   /**
    * Shown seven per page by drawHelp.
    */
   static final String[] helpLines;
   final int menuSize;
   /**
    * Set by drawHelp; keyPressed reads it to stop page moves at the last page.
    */
   private int helpPages;
   int drawCount;
   int keyCode;
   /**
    * When set during play, paint switches to the pause scene without changeScene, and the pause
    * scene clears it.
    */
   boolean pauseRequested;
   /**
    * Scene to return to after an interruption; hidden stops a repeated hideNotify from overwriting
    * it with the interrupted scene.
    */
   byte savedScene;
   boolean hidden;
   /**
    * Bitmask of keys currently down, one bit per keyMask value.
    */
   static int heldKeys;
   static int unusedCountA;
   static int unusedCountB;
   /**
    * Gate for playMusic and the settings toggle; set by the music prompt and settings.
    */
   static boolean soundEnabled;

   /**
    * Derives the transition grid from the 240x320 screen: cellWidth = 240/8 = 30, and rowCount =
    * 320/30 + 1 = 11 so the rows reach past the bottom edge. instance is assigned before
    * CombatScreen is built.
    */
   public GameCanvas() {
      this.cellSize = 8;
      this.waveStep = 1;
      this.waveLimitStep = 3;
      this.cellWidth = 240 / this.cellSize;
      this.rowCount = 320 / this.cellWidth + 1;
      this.waveCounts = new int[this.rowCount];
      // 11*1 + 15 + 2 = 28. Rows run one count behind each other, so on the last drawn frame (row
      // 0 at 27) the bottom row is at 27 - 10 = 17, past the half cell width of 15 needed for its
      // squares to fill their cells.
      this.waveLimit = this.rowCount * this.waveStep + this.cellWidth / 2 + 2;
      this.menuSize = 7;
      this.drawCount = 0;
      this.pauseRequested = false;
      this.setFullScreenMode(true);
      instance = this;
      this.gameData = new CombatScreen();
   }

   /**
    * Zeroes the shared counters so each scene starts its timers, cursor and select animation
    * afresh, and remembers the old scene for the back keys. itemPositions is rebuilt because the
    * select screen moves its entries in place.
    */
   public static void changeScene(byte newScene) {
      sceneTick = 0;
      selectedIndex = 0;
      previousScene = scene;
      scene = newScene;
      itemPositions = new int[][]{{-50, 30}, {290, 70}, {-50, 110}, {290, 150}, {-50, 190}, {290, 230}};
      animPhase = 0;
   }

   /**
    * Animates six entries and, once a choice is confirmed, acts on it six ticks later. centerX is
    * 150 and sideX 270 pixels from x, so parked entries sit 30 pixels past the right edge of the
    * 240-pixel screen.
    */
   public void drawSelectScreen(int x, int y, int layer) {
      SpriteDrawer.queueImage(56, x, y, 20, (byte)0, layer);
      int centerX = x + 120 + 30;
      int sideX = x + 240 + 30;
      int step = 50;
      byte[] items = new byte[]{0, 1, 2, 3, 4, 5};
      int i;
      // At 50 pixels per tick and with the camera at 0, even entries from -50 reach 150 on the
      // fourth tick (0, 50, 100, 150) and odd ones from 290 on the third (240, 190, 140 clamped to
      // 150), so phase 1 begins once entries 4 and 5 have both arrived.
      if (animPhase == 0) {
         // Items slide in alternately from the left and the right
         for(i = 0; i < items.length; ++i) {
            if (i % 2 == 0) {
               itemPositions[i][0] += step;
               if (itemPositions[i][0] > centerX) {
                  itemPositions[i][0] = centerX;
               }
            } else {
               itemPositions[i][0] -= step;
               if (itemPositions[i][0] < centerX) {
                  itemPositions[i][0] = centerX;
               }
            }

            this.drawMenuItem(itemPositions[i][0], itemPositions[i][1], items[i], 0, layer + 1);
            if (itemPositions[4][0] == centerX && itemPositions[5][0] == centerX && animPhase == 0) {
               animPhase = 1;
               animIndex = items.length - 1;
            }
         }
      } else if (animPhase == 1) {
         for(i = 0; i < items.length; ++i) {
            this.drawMenuItem(itemPositions[i][0], itemPositions[i][1], items[i], 0, layer + 1);
         }

         itemPositions[animIndex][0] += step;
         if (itemPositions[animIndex][0] > sideX) {
            itemPositions[animIndex][0] = sideX;
            --animIndex;
         }

         if (animIndex == 0) {
            animPhase = 2;
         }
      } else if (animPhase == 2) {
         for(i = 0; i < items.length; ++i) {
            itemPositions[i][0] = selectedIndex == i ? centerX : sideX;
            this.drawMenuItem(selectedIndex == i ? centerX : sideX, itemPositions[i][1], items[i], selectedIndex == i ? 1 : 0, layer + 1);
         }
      } else if (animPhase == 3) {
         for(i = 0; i < items.length; ++i) {
            if (selectedIndex == i) {
               this.drawMenuItem(itemPositions[selectedIndex][0], itemPositions[i][1], items[i], selectedIndex == i ? 1 : 0, layer + 1);
               itemPositions[selectedIndex][0] -= step;
               if (itemPositions[selectedIndex][0] < centerX) {
                  itemPositions[selectedIndex][0] = centerX;
                  animPhase = 2;
               }
            } else {
               this.drawMenuItem(sideX, itemPositions[i][1], items[i], selectedIndex == i ? 1 : 0, layer + 1);
            }
         }
      }

      // Ticks 0-2 show selector icon frames 0-2 and ticks 3-5 show none; the choice runs on the
      // paint that brings sceneTick to 6.
      if (this.confirmPressed) {
         if (sceneTick < 3) {
            byte[] iconOffsets = new byte[]{-5, -4, 40};
            this.drawSelectorIcon(centerX, 20 + 38 * selectedIndex, sceneTick, layer + 1);
            ++sceneTick;
         } else {
            ++sceneTick;
            if (sceneTick >= 6) {
               switch(selectedIndex) {
               // New game: stops music, clears score and enemies, frees the menu backdrop and
               // takes its state from saveSlot; slot 0 plays the intro first.
               case 0:
                  playMusic(-1);
                  CombatScreen.score = 0;
                  this.gameData.enemies = null;
                  SpriteDrawer.releaseImage(56);
                  this.gameData.state = saveSlot;
                  if (saveSlot == 0) {
                     changeScene((byte)21);
                  } else {
                     changeScene((byte)1);
                  }
                  break;
               // Continue: loadGame fills gameData.state; a loaded 0 goes to the intro unless
               // continueFlag is set, any other state to the stage intro.
               case 1:
                  playMusic(-1);
                  SpriteDrawer.releaseImage(56);
                  this.gameData.loadGame();
                  if (this.gameData.state == 0) {
                     if (continueFlag == 0) {
                        changeScene((byte)21);
                     } else {
                        changeScene((byte)1);
                     }
                  } else {
                     changeScene((byte)1);
                  }
                  break;
               case 2:
                  changeScene((byte)4);
                  break;
               case 3:
                  changeScene((byte)5);
                  break;
               case 4:
                  changeScene((byte)6);
                  break;
               case 5:
                  GameMIDlet.quit();
                  break;
               default:
                  break;
               }

               // The flag is shared with drawMainMenu and changeScene does not reset it, so
               // clearing it here keeps the next menu shown from confirming at once.
               this.confirmPressed = false;
            }
         }

      }
   }

   /**
    * frame picks one of the three clips of image 55, so only 0-2 are valid; both callers pass
    * sceneTick while it is below 3. The icon goes five layers above the given layer.
    */
   public void drawSelectorIcon(int x, int y, int frame, int layer) {
      byte[][] clips = new byte[][]{{0, 0, 52, 33}, {52, 0, 103, 59}, {0, 59, 125, 61}};
      SpriteDrawer.queueImageBytes(55, x, y, clips[frame], 17, (byte)0, layer + 5);
   }

   /**
    * Mode 0 uses the plain strip (row 27 of image 33) and labels from column 73 of image 30, mode
    * 1 the highlighted strip (row 0) and labels from column 0; each label is an 11-pixel row, so
    * label 3 starts at y 33. Any other mode, such as the 2 that drawMainMenu passes for a
    * confirmed entry, queues nothing.
    */
   public void drawMenuItem(int x, int y, int labelIndex, int mode, int layer) {
      switch(mode) {
      case 0:
         SpriteDrawer.queueImageRegion(33, x, y, 0, 27, 101, 27, 17, (byte)0, layer);
         SpriteDrawer.queueImageRegion(30, x, y + 5, 73, 11 * labelIndex, 73, 11, 17, (byte)0, layer + 1);
         break;
      case 1:
         SpriteDrawer.queueImageRegion(33, x, y, 0, 0, 101, 27, 17, (byte)0, layer);
         SpriteDrawer.queueImageRegion(30, x, y + 5, 0, 11 * labelIndex, 73, 11, 17, (byte)0, layer + 1);
      }

   }

   /**
    * In-game menu of four entries 35 pixels apart from y+60 over a full-screen fill, confirmed on
    * the same tick schedule as drawSelectScreen: 0 resumes play, 1 settings, 2 help, 3 returns to
    * the select screen after dropping enemies, every image and the camera offset and restarting
    * track 0.
    */
   private void drawMainMenu(int x, int y, int layer) {
      SpriteDrawer.queueRectCulled((byte)1, x, y, 240, 320, true, 20, 0, layer);
      int centerX = x + 120;
      SpriteDrawer.queueImage(56, x, y, 20, (byte)0, layer);
      byte[] labels = new byte[]{6, 2, 3, 7};

      for(int i = 0; i < labels.length; ++i) {
         int mode;
         if (selectedIndex == i) {
            mode = this.confirmPressed ? 2 : 1;
            this.drawMenuItem(centerX, y + 60 + 35 * i, labels[i], mode, layer);
         } else {
            this.drawMenuItem(centerX, y + 60 + 35 * i, labels[i], 0, layer + 1);
         }
      }

      if (this.confirmPressed) {
         if (sceneTick < 3) {
            byte[] iconOffsets = new byte[]{-5, -4, 40};
            this.drawSelectorIcon(centerX, 200 + 35 * selectedIndex, sceneTick, layer + 1);
            ++sceneTick;
         } else {
            ++sceneTick;
            if (sceneTick >= 6) {
               switch(selectedIndex) {
               case 0:
                  changeScene((byte)7);
                  break;
               case 1:
                  changeScene((byte)4);
                  break;
               case 2:
                  changeScene((byte)5);
                  break;
               case 3:
                  changeScene((byte)2);
                  this.gameData.enemies = null;
                  SpriteDrawer.releaseAllImages();
                  TileMap.setCameraPosition(0, 0);
                  playMusic(0);
               }

               this.confirmPressed = false;
            }
         }

      }
   }

   /**
    * Full-screen fill at the camera position on layer 0, so everything queued on a higher layer
    * draws over it.
    */
   public void drawBackground(int color) {
      SpriteDrawer.queueRectCulled((byte)1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, color, 0);
   }

   /**
    * Scrolls introLines up 2 pixels per tick from the bottom: the first line is at 318 on tick 1
    * and at 20 on tick 150, after which the select screen opens. Any key skips to it from
    * keyPressed.
    */
   private void drawCredits() {
      ++sceneTick;
      if (sceneTick <= 150) {
         int top = -sceneTick * 2 + 320;

         for(int i = 0; i < this.introLines.length; ++i) {
            SpriteDrawer.queueText((byte)4, this.introLines[i], 120, top + i * 20, 17, 16777215, 0);
         }

      } else {
         changeScene((byte)2);
      }
   }

   /**
    * Draws straight onto g, not the queue: a white screen with the logo centred (1|2 is
    * HCENTER|VCENTER) for 11 paints, then it calls keyPressed(48), which moves -3 to -2 and -2 to
    * the music prompt and, through changeScene, zeroes sceneTick. The call also sets bit 128 in
    * heldKeys.
    */
   private void drawFade(Graphics g, int logo) {
      Image image = null;
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);
      switch(logo) {
      case -3:
         image = SpriteDrawer.getImage(57);
         break;
      case -2:
         image = SpriteDrawer.getImage(90);
         break;
      case -1:
         image = SpriteDrawer.getImage(90);
      }

      ++sceneTick;
      if (sceneTick < 12) {
         if (image != null) {
            g.drawImage(image, 120, 160, 1|2);
         }
      } else {
         this.keyPressed(48);
      }

   }

   /**
    * Blinks the prompt while paintTick % 4 is 0 or 1, two paints of every four; any key then moves
    * to the loading scene.
    */
   public void drawTitle(Graphics g, int x, int y) {
      this.drawBackground(0);
      SpriteDrawer.queueImage(69, 0, 0, 20, (byte)0, 5);
      if (paintTick % 4 < 2) {
         SpriteDrawer.queueTextOutline((byte)4, "按下任意键继续", x + 120, 170, 33, 255, 16777215, 10);
      }

   }

   // An end tick of -99 keeps the image shown from the start tick on
   public void drawTimedImage(int startTick, int endTick, int x, int y, byte imageId, int anchor, byte transform, int layer) {
      if (sceneTick >= startTick && endTick == -99) {
         SpriteDrawer.queueImage(imageId, x, y, anchor, transform, layer);
      }

      if (sceneTick >= startTick && sceneTick <= endTick) {
         SpriteDrawer.queueImage(imageId, x, y, anchor, transform, layer);
      }

   }

   /**
    * Same timing as drawTimedImage but queues only the given clip of the image; start 5 and end 9
    * show it on sceneTick 5 through 9 inclusive.
    */
   public void drawTimedImageRegion(int startTick, int endTick, int x, int y, byte imageId, int anchor, byte transform, int layer, int clipX, int clipY, int clipWidth, int clipHeight) {
      if (sceneTick >= startTick && endTick == -99) {
         SpriteDrawer.queueImageRegion(imageId, x, y, clipX, clipY, clipWidth, clipHeight, anchor, transform, layer);
      }

      if (sceneTick >= startTick && sceneTick <= endTick) {
         SpriteDrawer.queueImageRegion(imageId, x, y, clipX, clipY, clipWidth, clipHeight, anchor, transform, layer);
      }

   }

   /**
    * Scripted opening timed by sceneTick: images 26, 27 and 28 for 20 ticks each, then an enemy
    * wave spawned on tick 70 that walks left. Enemies 0-2 are used by index, so spawnWave must
    * create at least three.
    */
   public void drawIntro() {
      if (sceneTick == 0) {
         SpriteDrawer.releaseAllImages();
      }

      int iconX = 32;
      int baseY = 210;
      // Recomputed every paint: true only while enemy 0 is left of x 70, which also switches image
      // 29 from its 0-17 clip to its 17-48 clip.
      boolean enemiesStopped = false;
      ++sceneTick;
      if (sceneTick < 20) {
         SpriteDrawer.queueImage(26, iconX, baseY, 36, (byte)0, 0);
      } else if (sceneTick < 40) {
         SpriteDrawer.queueImage(27, iconX, baseY, 36, (byte)0, 0);
      } else if (sceneTick < 60) {
         SpriteDrawer.queueImage(28, iconX, baseY, 36, (byte)0, 0);
      } else if (sceneTick < 200) {
         if (sceneTick == 70) {
            this.gameData.spawnWave(baseY - 10);
         }

         if (sceneTick > 70) {
            for(int i = 0; i < this.gameData.enemies.length; ++i) {
               this.gameData.enemies[i].facingLeft = true;
            }

            if (this.gameData.enemies[0].posX < 70) {
               this.gameData.enemies[0].setState((byte)8);
               this.gameData.enemies[1].setState((byte)8);
               this.gameData.enemies[2].setState((byte)8);
               enemiesStopped = true;
            }
         }

         this.gameData.updateEnemies();
         this.gameData.attackWithEnemies();
         if (enemiesStopped) {
            SpriteDrawer.queueImageRegion(29, 30, baseY, 17, 0, 31, 42, 36, (byte)0, 0);
            // Ends on the first paint after tick 120 on which the enemies are held; state is set
            // to 2 after changeScene, ready for the stage intro.
            if (sceneTick > 120) {
               changeScene((byte)1);
               this.gameData.state = 2;
               System.out.println("in");
            }
         } else {
            SpriteDrawer.queueImageRegion(29, 30, baseY, 0, 0, 17, 42, 36, (byte)0, 0);
         }
      }

   }

   /**
    * Phase 0 moves cutscenePos right 5 pixels per paint from -200 with the player pinned to it;
    * once x + 170 passes 192 (x = 25, after 45 paints) phase 1 holds for 11 paints, then phase 2
    * sets player state 5 and stops pinning, and the scene ends when the player's x passes 240.
    */
   public void drawCutscene(int x, int y) {
      TileMap.drawParallaxLayer(2, TileMap.cameraY, 50, 1);
      TileMap.drawScrollingBand(3, 320, 12, 2);
      SpriteDrawer.queueImage(4, 152, 312, 36, (byte)0, 3);
      SpriteDrawer.queueImage(5, 152, 312, 36, (byte)0, 50);
      if (cutscenePos[2] == 0) {
         cutscenePos[0] += 5;
         this.gameData.player.posX = cutscenePos[0] + 80;
         this.gameData.player.posY = cutscenePos[1] - 40 - 30;
         this.gameData.player.facingLeft = false;
         this.gameData.player.setState((byte)8);
      }

      CombatScreen.drawBossBar(cutscenePos[0], cutscenePos[1], GameMIDlet.frameCount % 3, 4);
      this.gameData.player.update();
      this.gameData.player.render();
      if (cutscenePos[2] == 1) {
         this.gameData.player.posX = cutscenePos[0] + 80;
         this.gameData.player.posY = cutscenePos[1] - 40 - 30;
         this.gameData.player.facingLeft = false;
         this.gameData.player.setState((byte)8);
         ++sceneTick;
         if (sceneTick > 10) {
            cutscenePos[2] = 2;
            this.gameData.player.setState((byte)5);
         }
      }

      // Checked after the phase-1 block, so holding starts counting on the next paint.
      if (cutscenePos[0] + 170 > 192 && cutscenePos[2] == 0) {
         cutscenePos[2] = 1;
      }

      if (this.gameData.player.posX > 240) {
         changeScene((byte)1);
      }

   }

   /**
    * Scene methods either draw straight to g (logos, pause) or queue into SpriteDrawer, and the
    * flush at the end runs for every scene. Scenes that translate by the negative camera position
    * queue camera-relative world coordinates so they land on screen.
    */
   protected void paint(Graphics g) {
      ++paintTick;
      g.setFont(SMALL_FONT);
      switch(scene) {
      case -3:
         this.drawFade(g, -3);
         break;
      case -2:
         this.drawFade(g, -2);
         break;
      case -1:
         this.drawFade(g, -1);
         break;
      case 0:
         this.drawTitle(g, 0, 0);
         break;
      case 1:
         this.drawStageIntro(g, TileMap.cameraX, TileMap.cameraY);
         break;
      case 2:
         g.translate(-TileMap.cameraX, -TileMap.cameraY);
         this.drawSelectScreen(TileMap.cameraX, TileMap.cameraY, 0);
         break;
      case 3:
         g.translate(-TileMap.cameraX, -TileMap.cameraY);
         this.drawMainMenu(TileMap.cameraX, TileMap.cameraY, 2000);
         break;
      case 4:
         g.translate(-TileMap.cameraX, -TileMap.cameraY);
         this.drawSettings(g, TileMap.cameraX, TileMap.cameraY);
         break;
      case 5:
         g.translate(-TileMap.cameraX, -TileMap.cameraY);
         this.drawHelp(g, TileMap.cameraX, TileMap.cameraY);
         break;
      case 6:
         g.translate(-TileMap.cameraX, -TileMap.cameraY);
         this.drawAbout(g, TileMap.cameraX, TileMap.cameraY);
         break;
      case 7:
         this.gameData.updateGame();
         this.gameData.paintGame(g, true);
         if (this.pauseRequested) {
            // Direct assignment keeps sceneTick and previousScene; the pause key in keyPressed
            // goes through changeScene instead.
            scene = 9;
         }
         break;
      case 8:
         g.translate(-TileMap.cameraX, -TileMap.cameraY);
         this.drawContinuePrompt(TileMap.cameraX, TileMap.cameraY, 2000);
         break;
      case 9:
         // Nothing is queued in the pause scene; the text goes straight to g, with 16|1 meaning
         // TOP|HCENTER and 32|8 BOTTOM|RIGHT.
         g.setColor(16777215);
         g.drawString("暂停", 120, 160, 16|1);
         g.drawString("返回", 239, 319, 32|8);
         this.pauseRequested = false;
         break;
      case 10:
         this.gameData.paintGame(g, true);
         this.drawDialogText(g, TileMap.cameraX, TileMap.cameraY);
         break;
      case 12:
         // Grows the letterbox bars and then hands over to the dialogue scene, which keeps them at
         // full height.
         this.gameData.paintGame(g, true);
         this.drawPanelsOpen(TileMap.cameraX, TileMap.cameraY);
         break;
      case 14:
         this.gameData.paintGame(g, false);
         this.drawStartCountdown(g);
         break;
      case 15:
         this.drawWaveTransition(g);
         break;
      case 16:
         this.drawGameOver(g);
         break;
      case 18:
         this.drawBackground(0);
         this.drawCredits();
         break;
      case 19:
         this.drawSoundPrompt();
         break;
      case 20:
         this.drawLoading(g, 0, 0);
         break;
      case 21:
         this.drawBackground(0);
         this.drawIntro();
         break;
      case 22:
         this.drawBackground(0);
         this.drawCutscene(0, 0);
         break;
      case 23:
         SpriteDrawer.queueImage(56, 0, 0, 20, (byte)0, 10);
         this.drawScoreBoard(36, 41);
         this.drawButtons("购买", "返回");
         break;
      case 24:
         this.drawMusicPrompt(g);
         break;
      case 25:
         // Entered from hideNotify; any key restores savedScene.
         g.translate(-TileMap.cameraX, -TileMap.cameraY);
         this.drawBackground(0);
         SpriteDrawer.queueText((byte)4, "暂   停", TileMap.cameraX + 120, TileMap.cameraY + 160 - 10, 16|1, 16777215, 1);
         SpriteDrawer.queueText((byte)4, "按任意键继续", TileMap.cameraX + 120, TileMap.cameraY + 160 + 20, 16|1, 16777215, 1);
      }

      this.flushDrawQueue(g);
   }

   /**
    * Keeps the player facing right in action 21 (set only if not already 21, so the action is not
    * restarted each paint) until its x passes 40; then state 0 changes stage, any other resumes
    * play, input is unlocked and the action follows the state: 21 for 7, 41 for 9-12, 8 otherwise.
    * States above 9 get 41 on every paint.
    */
   private void drawGameOver(Graphics g) {
      this.gameData.player.facingLeft = false;
      if (this.gameData.player.action != 21) {
         this.gameData.player.setState((byte)21);
      }

      if (this.gameData.player.posX > 40) {
         if (this.gameData.state == 0) {
            this.gameData.changeStage(1);
         } else {
            changeScene((byte)7);
         }

         Player2.inputLocked = false;
         switch(this.gameData.state) {
         case 7:
            this.gameData.player.setState((byte)21);
            break;
         default:
            this.gameData.player.setState((byte)8);
            break;
         case 9:
         case 10:
         case 11:
         case 12:
            this.gameData.player.setState((byte)41);
         }
      }

      if (this.gameData.state > 9) {
         this.gameData.player.setState((byte)41);
      }

      this.gameData.player.update();
      this.gameData.paintGame(g, true);
   }

   /**
    * Left soft key, fire or 5 restart from the stage intro; the right soft key returns to the
    * select screen with track 0.
    */
   private void drawContinuePrompt(int x, int y, int layer) {
      SpriteDrawer.queueText((byte)4, "是否继续游戏", 120, 70, 17, 16777215, 1);
      this.drawButtons("继续", "返回菜单");
   }

   /**
    * A 17-tick stage intro: the bar in image 54 fills to min(tick,15)*147/15 pixels (tick 5 gives
    * 49), a row of 16-pixel track pieces slides from -240 to 0 at 16 pixels per tick, and the end
    * pieces alternate between two clips. Each tick is passed to gameData.onStateChange; on tick 17
    * the countdown starts.
    */
   private void drawStageIntro(Graphics g, int x, int y) {
      int[][] clips = new int[][]{{0, 0, 147, 14}, {0, 14, 147, 4}, {0, 18, 16, 16}, {16, 18, 14, 13}, {30, 18, 16, 10}, {46, 18, 37, 14}, {84, 19, 45, 13}, {84, 19, 52, 13}, {84, 19, 59, 13}};
      g.translate(-TileMap.cameraX, -TileMap.cameraY);
      this.drawBackground(0);
      SpriteDrawer.queueImage(69, x, y, 20, (byte)0, 0);
      int barX = x + 120 - 74;
      int barY = y + 160 - 10;
      SpriteDrawer.queueImageInts(54, barX, barY, clips[0], 20, (byte)0, 0);
      SpriteDrawer.queueImageRegion(54, barX, barY + 5, clips[1][0], clips[1][1], (sceneTick > 15 ? 15 : sceneTick) * clips[1][2] / 15, clips[1][3], 20, (byte)0, 0);
      SpriteDrawer.queueImageInts(54, x + 120 - clips[7][2] / 2, barY + 30, clips[6 + sceneTick % 3], 20, (byte)0, 0);
      // 240 / 16 = 15 piece widths span the screen; the loop fills the first 13 and the two end
      // clips sit near the 15th position, 224.
      int segments = 240 / clips[4][2];
      int trackX = x + (sceneTick > 15 ? 15 : sceneTick) * 240 / 15 - 240;
      int trackY = barY - 20;

      for(int i = 0; i < segments - 2; ++i) {
         SpriteDrawer.queueImageInts(54, i * clips[4][2] + trackX, trackY, clips[4], 20, (byte)0, 0);
      }

      SpriteDrawer.queueImageInts(54, 0 + (segments - 1) * clips[4][2] + trackX - 2, trackY - 2, clips[5], 20, (byte)0, 5);
      SpriteDrawer.queueImageInts(54, 0 + (segments - 1) * clips[4][2] - 20 + trackX, trackY - 2 + (sceneTick % 2 == 0 ? -2 : 0), clips[2 + sceneTick % 2], 20, (byte)0, 1);
      this.gameData.onStateChange(sceneTick);
      ++sceneTick;
      if (sceneTick >= 17) {
         // Clears bits set during the intro so they are not read as held once the countdown and
         // play begin.
         heldKeys = 0;
         changeScene((byte)14);
      }

   }

   /**
    * Grows black bars from the top and bottom edges 4 pixels per tick up to 40 at tick 10, then
    * opens the dialogue scene, whose bars are also 40 high so the look does not jump.
    */
   public void drawPanelsOpen(int x, int y) {
      SpriteDrawer.queueRectCulled((byte)1, x, y, 240, (sceneTick > 10 ? 10 : sceneTick) * 4, true, 20, 0, 2000);
      SpriteDrawer.queueRectCulled((byte)1, x, y + 320, 240, (sceneTick > 10 ? 10 : sceneTick) * 4, true, 36, 0, 2000);
      ++sceneTick;
      if (sceneTick >= 11) {
         changeScene((byte)10);
      }

   }

   /**
    * Maps a code letter to 0xRRGGBB: 'B' 0xFFFF00, 'R' 0xFF0000, 'W' and anything else 0xFFFFFF.
    * It never returns 0, which parseColorMarks uses to find free slots.
    */
   public static int colorOf(char code) {
      switch(code) {
      case 'B':
         return 16776960;
      case 'R':
         return 16711680;
      case 'W':
         return 16777215;
      default:
         return 16777215;
      }
   }

   // Records the '#'-prefixed colour codes and splits the rest of the text into single characters
   public static void parseColorMarks(String text) {
      byte markCount = 0;
      int mark = 0;
      int length = text.length();

      int i;
      for(i = 0; i < length; ++i) {
         if (text.charAt(i) == '#') {
            ++markCount;
         }
      }

      // Sized exactly by the first count; the fill loop then takes the first slot whose colour is
      // still 0.
      colorMarks = new int[markCount][2];

      // Each '#' must be followed by its code letter; a '#' as the last character makes charAt(i +
      // 1) throw StringIndexOutOfBoundsException.
      for(i = 0; i < length; ++i) {
         if (text.charAt(i) == '#') {
            for(mark = 0; mark < colorMarks.length; ++mark) {
               if (colorMarks[mark][1] == 0) {
                  // Every earlier mark removed two characters ('#' and its letter), so subtracting
                  // 2*mark gives the index in the stripped text: in "a#Rb#Wc" the marks land on 1
                  // (b) and 4 - 2 = 2 (c).
                  colorMarks[mark][0] = i - 2 * mark;
                  colorMarks[mark][1] = colorOf(text.charAt(i + 1));
                  break;
               }
            }
         }
      }

      // The extra ++i skips the code letter; every other character is appended to wordList on its
      // own, after any words left by earlier calls.
      for(i = 0; i < length; ++i) {
         if (text.charAt(i) == '#') {
            ++i;
         } else {
            addWord(text.substring(i, i + 1));
         }
      }

   }

   /**
    * Grows wordList by one slot per call, copying the old entries, so adding n characters costs on
    * the order of n squared copies; a null list starts as a one-element array.
    */
   public static void addWord(String word) {
      String[] copy;
      if (wordList != null) {
         copy = new String[wordList.length];
         String[] oldList = wordList;
         wordList = new String[1 + oldList.length];

         for(int i = 0; i < oldList.length; ++i) {
            wordList[i] = oldList[i];
         }

         wordList[wordList.length - 1] = word;
      } else {
         wordList = new String[1];
         wordList[0] = word;
      }

   }

   /**
    * Starts the chapter and lineIndex entry with an empty window, nothing typed yet, in white.
    */
   static void loadDialogLine() {
      currentText = dialogTexts[chapter][lineIndex];
      textStart = 0;
      textEnd = 0;
      textColor = 16777215;
   }

   /**
    * Typewriter dialogue: each paint shows currentText from textStart to textEnd and types one
    * more character until a page of charsPerLine characters is out. Fire advances three ways: with
    * the whole line shown it moves to the next line or ends the chapter, while a page is typing it
    * completes it, otherwise it turns to the next page at textEnd.
    */
   public void drawDialogText(Graphics g, int x, int y) {
      SpriteDrawer.queueRectCulled((byte)1, x, y, 240, 40, true, 20, 0, 2000);
      SpriteDrawer.queueRectCulled((byte)1, x, y + 320, 240, 40, true, 36, 0, 2000);
      if (this.advanceRequested) {
         this.advanceRequested = false;
         int length = currentText.length();
         // With 16 characters per page and a 40-character line, pages cover 0-16, 16-32 and 32-40;
         // a press on a finished page turns it, and a press after character 40 moves to the next
         // line.
         if (textEnd >= length) {
            if (lineIndex >= dialogTexts[chapter].length - 1) {
               this.onDialogEnd();
               // Returns before drawing, so nothing from the finished chapter is queued after
               // onDialogEnd has changed scene.
               return;
            }

            ++lineIndex;
            loadDialogLine();
         } else if (textEnd < textStart + charsPerLine * 1) {
            textEnd = Math.min(textStart + charsPerLine * 1, length);
         } else {
            textStart = textEnd;
         }
      }

      this.drawPortrait(x, y + 320, 30000);
      int lineStart = textStart;
      int row = 0;
      int lineEnd;

      // Runs at least once, so an empty window still queues an empty string; a page holds at most
      // charsPerLine characters, so normally one row is drawn at y+281, inside the bottom bar.
      do {
         // Measured from the width of a CJK character; a 12-pixel glyph gives 200/12 = 16
         // characters.
         charsPerLine = 200 / SMALL_FONT.charWidth('字');
         lineEnd = Math.min(lineStart + charsPerLine, textEnd);
         SpriteDrawer.queueText((byte)4, currentText.substring(lineStart, lineEnd), x + 20, y + 320 - 44 + 18 * row + 5, 20, 16777215, 30000);
         lineStart = lineEnd;
         ++row;
      } while(lineEnd < textEnd);

      // One character per paint, up to the end of the page or of the line, whichever comes first.
      if (textEnd < Math.min(textStart + charsPerLine * 1, currentText.length())) {
         ++textEnd;
      }

   }

   /**
    * Queues the dialogue frame (image 91), then the portrait for the current line. For portrait 0
    * a three-clip overlay from image 89 shows on steps 0, 1 and 2 of every nine frameCount/2
    * steps, 6 frames in 18, moved by that clip's offsets.
    */
   public void drawPortrait(int x, int y, int layer) {
      byte portrait = this.dialogPortraits[chapter][lineIndex];
      SpriteDrawer.queueImage(91, x, y, 36, (byte)0, layer);
      switch(portrait) {
      case 0:
         int portraitY = y - 51;
         SpriteDrawer.queueImage(92, x, portraitY, 36, (byte)0, layer);
         byte[][] clips = new byte[][]{{0, 0, 22, 39}, {0, 39, 16, 31}, {0, 70, 12, 21}};
         byte[] offsetX = new byte[]{0, 7, 6};
         byte[] offsetY = new byte[]{0, -11, -22};
         byte[] frames = new byte[]{0, 1, 2, -1, -1, -1, -1, -1, -1};
         if (frames[GameMIDlet.frameCount / 2 % frames.length] != -1) {
            SpriteDrawer.queueImageBytes(89, x + 53 + offsetX[frames[GameMIDlet.frameCount / 2 % 3]], portraitY - 20 + offsetY[frames[GameMIDlet.frameCount / 2 % 3]], clips[frames[GameMIDlet.frameCount / 2 % 3]], 36, (byte)0, layer);
         }
         break;
      case 1:
         int rightX = x + 240 - 65;
         int rightY = y - 45;
         SpriteDrawer.queueImage(93, rightX, rightY, 36, (byte)0, layer);
      }

   }

   /**
    * Chapters 2 and 5 end in the wave transition; chapter 3 resumes play with player action 46 and
    * bossState[2] set to 1; every other chapter just resumes play.
    */
   public void onDialogEnd() {
      switch(chapter) {
      case 2:
      case 5:
         changeScene((byte)15);
         break;
      case 3:
         changeScene((byte)7);
         this.gameData.player.setState((byte)46);
         CombatScreen.bossState[2] = 1;
         break;
      default:
         changeScene((byte)7);
      }

   }

   /**
    * Covers the screen with black squares growing from each cell centre, row by row: row r runs r
    * counts behind row 0, so with row 0 at 5 row 3 is at 2 and its squares are 4 pixels wide. When
    * row 0 reaches waveLimit the next scene is chosen from gameData.state and the player's energy.
    */
   private void drawWaveTransition(Graphics g) {
      TileMap.setCameraPosition(0, 0);
      if (this.waveCounts[0] < this.waveLimit) {
         for(int row = 0; row < this.rowCount; ++row) {
            for(int column = 0; column < this.cellSize; ++column) {
               // Each square is centred in its 30-pixel cell: its corner moves back by the count
               // (capped at 15) and its side is twice the count (capped at 30).
               SpriteDrawer.queueRectCulled((byte)1, TileMap.cameraX + this.cellWidth / 2 + column * this.cellWidth - (this.waveCounts[row] > this.cellWidth / 2 ? this.cellWidth / 2 : this.waveCounts[row]), TileMap.cameraY + this.cellWidth / 2 + row * this.cellWidth - (this.waveCounts[row] > this.cellWidth / 2 ? this.cellWidth / 2 : this.waveCounts[row]), this.waveCounts[row] * 2 > this.cellWidth ? this.cellWidth : this.waveCounts[row] * 2, this.waveCounts[row] * 2 > this.cellWidth ? this.cellWidth : this.waveCounts[row] * 2, true, 20, 0, 500);
            }
         }
      } else {
         // Frees images, clears CombatScreen.flags and the row counts, resets the camera and
         // Player2.attackPhase. No energy goes to the continue prompt; otherwise state 18 rolls
         // the credits, 2 becomes 0 and 6 becomes 7 with a save before the stage intro, and any
         // other state, 7 first becoming 8, opens the shop.
         SpriteDrawer.releaseAllImages();
         CombatScreen.flags = new byte[]{0, 0, 0};

         for(int row = 0; row < this.rowCount; ++row) {
            this.waveCounts[row] = 0;
         }

         TileMap.setCameraPosition(0, 0);
         Player2.attackPhase = 0;
         if (this.gameData.player.energy <= 0) {
            changeScene((byte)8);
            return;
         }

         if (this.gameData.state == 18) {
            changeScene((byte)18);
         } else if (this.gameData.state == 2) {
            changeScene((byte)1);
            this.gameData.state = 0;
            continueFlag = 1;
            this.gameData.saveGame();
         } else if (this.gameData.state == 6) {
            this.gameData.state = 7;
            changeScene((byte)1);
            this.gameData.saveGame();
         } else {
            if (this.gameData.state == 7) {
               this.gameData.state = 8;
            }

            if (this.gameData.state != 7) {
               changeScene((byte)23);
            }
         }
      }

      // These also run after a finished transition, so the next transition starts with row 0
      // already at 1.
      ++sceneTick;
      ++this.waveCounts[0];

      for(int row = 0; row < this.waveCounts.length - 1; ++row) {
         if (this.waveCounts[row] > this.waveStep) {
            ++this.waveCounts[row + 1];
         }
      }

   }

   /**
    * For ticks 0-9 queues four shapes that differ only by a 90*i argument and share a size
    * argument shrinking 9 per tick, from 90 at tick 0 to 9 at tick 9. At tick 10 state 2 starts
    * track 0 and changes to stage 5 or 4 by musicOn; any other state goes to scene 16.
    */
   private void drawStartCountdown(Graphics g) {
      if (sceneTick < 10) {
         for(int i = 0; i < 4; ++i) {
            SpriteDrawer.queueRectIfVisible((byte)2, TileMap.cameraX - 200 + 120, TileMap.cameraY - 200 + 160, 400, 400, 90 * i, (10 - sceneTick) * 9, true, 20, 0, 3000);
         }
      } else if (this.gameData.state == 1) {
         changeScene((byte)16);
      } else if (this.gameData.state == 2) {
         playMusic(0);
         if (musicOn) {
            this.gameData.changeStage(5);
         } else {
            this.gameData.changeStage(4);
         }
      } else {
         changeScene((byte)16);
      }

      ++sceneTick;
   }

   /**
    * Reads a classpath resource in 512-byte chunks into memory and decodes it as UTF-8; a missing
    * resource or any exception gives the empty string.
    */
   public String readTextFile(String name) {
      String text = "";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      byte[] buffer = new byte[512];

      try {
         InputStream in = this.getClass().getResourceAsStream("/" + name);
         if (in != null) {
            int read;

            while((read = in.read(buffer)) > 0) {
               out.write(buffer, 0, read);
            }

            byte[] data = bytes.toByteArray();
            text = new String(data, "UTF-8");
            in.close();
         }

         out.close();
         bytes.close();
      } catch (Exception e) {
         System.out.println("getTextByUTF Error:");
      }

      return text;
   }

   /**
    * Text of a resource as trimmed, non-blank lines.
    */
   public String[] readLines(String name) {
      String text = this.readTextFile(name);
      String[] lines = splitLines(text, "\n");
      return lines;
   }

   /**
    * Cuts at each separator, drops one '\r' just before it, trims and skips blank pieces: "a\r\n\n
    * b\n" gives ["a", "b"]. A text without the separator comes back as its single trimmed entry,
    * or as an empty array if blank.
    */
   public static String[] splitLines(String text, String separator) {
      Vector lines = new Vector();
      int start = 0;
      boolean done = false;

      while(!done) {
         int end = text.indexOf(separator, start);
         if (end == -1) {
            end = text.length();
            done = true;
         }

         int lineEnd = end;
         if (end > 0 && text.charAt(end - 1) == '\r') {
            lineEnd = end - 1;
         }

         String line = text.substring(start, lineEnd).trim();
         if (!line.equalsIgnoreCase("")) {
            lines.addElement(line);
         }

         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Chops text into 10-character pieces, the last shorter: 23 characters give 10, 10 and 3, and
    * an empty string an empty Vector.
    */
   public Vector wrapText(String text) {
      Vector parts = new Vector();
      int partLength = 10;

      while(!text.equals("")) {
         if (text.length() > partLength) {
            parts.addElement(text.substring(0, partLength));
            text = text.substring(partLength);
         } else {
            parts.addElement(text);
            text = "";
         }
      }

      return parts;
   }

   private void drawAbout(Graphics g, int x, int y) {
      this.drawBackground(0);

      for(int i = 0; i < aboutLines.length; ++i) {
         SpriteDrawer.queueText((byte)4, aboutLines[i], x + 120, y + 15 + i * 20, 16|1, 16777215, 1);
      }

      this.drawButtons("", "返回");
   }

   /**
    * Fills the view, then puts image 79 in each corner: anchors 20, 24, 36 and 40 match Graphics
    * TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, each copy with its own transform 0-3.
    */
   public void drawCorners(int x, int y, int layer) {
      SpriteDrawer.queueRectCulled((byte)1, x, y, 240, 320, true, 20, 0, layer);
      SpriteDrawer.queueImage(79, x, y, 20, (byte)0, layer);
      SpriteDrawer.queueImage(79, x + 240, y, 24, (byte)1, layer);
      SpriteDrawer.queueImage(79, x, y + 320, 36, (byte)2, layer);
      SpriteDrawer.queueImage(79, x + 240, y + 320, 40, (byte)3, layer);
   }

   private void drawHelp(Graphics g, int x, int y) {
      this.drawBackground(0);
      this.helpPages = (helpLines.length - 1) / 7 + 1;
      if (sceneTick >= this.helpPages || sceneTick < 0) {
         sceneTick = (sceneTick + this.helpPages) % this.helpPages;
      }

      int first = sceneTick * 7;
      SpriteDrawer.queueText((byte)4, "游戏帮助", x + 120 + 1, y + 30, 17, 16777215, 3000);

      for(int i = 0; i < 7 && first + i < helpLines.length; ++i) {
         SpriteDrawer.queueText((byte)4, helpLines[first + i], x + 120, y + 55 + i * 20, 17, 16777215, 3000);
      }

      if (sceneTick != 0) {
         SpriteDrawer.queueText((byte)4, "<<", x + 120 - 1, y + 195, 24, 16777215, 3000);
      }

      if (sceneTick != this.helpPages - 1) {
         SpriteDrawer.queueText((byte)4, ">>", x + 120 + 1, y + 195, 20, 16777215, 3000);
      }

      this.drawButtons("", "返回");
   }

   /**
    * Shows sound on or off from soundEnabled; keyPressed toggles it.
    */
   public void drawSettings(Graphics g, int x, int y) {
      this.drawBackground(0);
      SpriteDrawer.queueText((byte)4, "游戏设置", 121 + TileMap.cameraX, 30 + TileMap.cameraY, 17, 15790335, 1);
      SpriteDrawer.queueText((byte)4, "声音    " + (soundEnabled ? "开" : "关"), 120 + TileMap.cameraX, 90 + TileMap.cameraY, 16|1, 16777215, 1);
      this.drawButtons("", "返回");
   }

   /**
    * Records the key in heldKeys, then acts per scene. During the cutscene keys only print the
    * player's position and action, and scenes without a case only record the key.
    */
   public void keyPressed(int key) {
      if (scene == 22) {
         System.out.println("x" + this.gameData.player.posX + "y" + this.gameData.player.posY + "sx" + this.gameData.player.startX + "sy" + this.gameData.player.startY + "curStatus" + this.gameData.player.action);
      } else {
         this.keyCode = key;
         pressKey(this.keyCode);
         switch(scene) {
         case -3:
            SpriteDrawer.releaseImage(57);
            changeScene((byte)-2);
            break;
         case -2:
            SpriteDrawer.releaseImage(90);
            changeScene((byte)24);
            break;
         case 0:
            changeScene((byte)20);
            break;
         case 2:
            // The cursor moves or confirms only in animPhase 2, so input during the slides is
            // dropped; it wraps over the six entries and phase 3 slides the new one in.
            switch(key) {
            case -6:
            case -5:
            case 53:
               if (animPhase == 2) {
                  this.confirmPressed = true;
               }
               break;
            case -2:
            case 56:
               if (animPhase == 2) {
                  animPhase = 3;
                  if (selectedIndex < 5) {
                     ++selectedIndex;
                  } else {
                     selectedIndex = 0;
                  }
               }
               break;
            case -1:
            case 50:
               if (animPhase == 2) {
                  animPhase = 3;
                  if (selectedIndex > 0) {
                     --selectedIndex;
                  } else {
                     selectedIndex = 5;
                  }
               }
               break;
            default:
               break;
            }
            break;
         case 3:
            // Wraps over four entries, and confirming is accepted at any time.
            switch(key) {
            case -6:
            case -5:
            case 53:
               this.confirmPressed = true;
               break;
            case -2:
            case 56:
               if (selectedIndex < 3) {
                  ++selectedIndex;
               } else {
                  selectedIndex = 0;
               }
               break;
            case -1:
            case 50:
               if (selectedIndex > 0) {
                  --selectedIndex;
               } else {
                  selectedIndex = 3;
               }
               break;
            default:
               break;
            }
            break;
         case 4:
            // The toggle starts or stops music at once only when settings were reached from the
            // select screen or gameData.state is 2; elsewhere the new value applies on the next
            // playMusic call.
            switch(this.keyCode) {
            case -7:
               changeScene(previousScene);
               break;
            case -6:
            case -5:
            case 53:
               soundEnabled = !soundEnabled;
               if (previousScene == 2 || this.gameData.state == 2) {
                  if (soundEnabled) {
                     playMusic(0);
                  } else {
                     playMusic(-1);
                  }
               }
               break;
            default:
               break;
            }
            break;
         case 5:
            // sceneTick is the page here: right and left step through pages, clamped to 0 and
            // helpPages - 1, and it is zeroed before leaving.
            switch(key) {
            case -7:
            case -6:
            case -5:
               sceneTick = 0;
               changeScene(previousScene);
               break;
            case -4:
               if (sceneTick < this.helpPages - 1) {
                  ++sceneTick;
               }
               break;
            case -3:
               if (sceneTick > 0) {
                  --sceneTick;
               }
               break;
            default:
               break;
            }
            break;
         case 6:
            switch(key) {
            case -7:
            case -6:
            case -5:
               changeScene(previousScene);
               break;
            default:
               break;
            }
            break;
         case 7:
            // Keys reach gameData.onKey first; the right soft key then pauses with music stopped
            // and the left soft key opens the in-game menu.
            this.gameData.onKey(key);
            switch(key) {
            case -7:
               playMusic(-1);
               changeScene((byte)9);
               break;
            case -6:
               changeScene((byte)3);
               break;
            default:
               break;
            }
            break;
         case 8:
            switch(key) {
            case -7:
               changeScene((byte)2);
               playMusic(0);
               break;
            case -6:
            case -5:
            case 53:
               changeScene((byte)1);
               break;
            default:
               break;
            }
            break;
         case 9:
            switch(key) {
            case -7:
               changeScene((byte)7);
               playMusic(0);
               break;
            default:
               break;
            }
            break;
         case 10:
            switch(key) {
            case -5:
            case 53:
               // Only fire and 5 ask drawDialogText to advance; the request is used on the next
               // paint.
               switch(this.keyCode) {
               case -5:
               case 53:
                  this.advanceRequested = true;
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            break;
         case 18:
            changeScene((byte)2);
            break;
         case 23:
            // sceneTick is the shop cursor, 0-2. Buying sets Player2.attackPhase to 1, 2 or 3 for
            // 299, 499 or 799 points, taken only when the score covers it: 600 points at cursor 1
            // buy phase 2 and leave 101. The right soft key leaves, saving after advancing
            // gameData.state.
            switch(this.keyCode) {
            case -7:
               // From state 1 the cutscene follows, with energy refilled, action 8 and state
               // raised by two to 3 before saving; any other state rises by one and goes to the
               // stage intro.
               if (this.gameData.state == 1) {
                  changeScene((byte)22);
                  System.out.println("in" + this.gameData.player.action + "  " + this.gameData.player.energy);
                  this.gameData.player.energy = this.gameData.player.maxEnergy;
                  this.gameData.player.action = 8;
                  ++this.gameData.state;
                  ++this.gameData.state;
                  System.out.println("out" + this.gameData.player.action);
                  this.gameData.saveGame();
               } else {
                  ++this.gameData.state;
                  this.gameData.saveGame();
                  changeScene((byte)1);
               }
               break;
            case -6:
            case -5:
            case 53:
               if (sceneTick == 0 && CombatScreen.score >= 299) {
                  Player2.attackPhase = 1;
                  CombatScreen.score -= 299;
               }

               if (sceneTick == 1 && CombatScreen.score >= 499) {
                  Player2.attackPhase = 2;
                  CombatScreen.score -= 499;
               }

               if (sceneTick == 2 && CombatScreen.score >= 799) {
                  Player2.attackPhase = 3;
                  CombatScreen.score -= 799;
               }
               break;
            case -2:
            case 56:
               if (sceneTick < 2) {
                  ++sceneTick;
               }
               break;
            case -1:
            case 50:
               if (sceneTick > 0) {
                  --sceneTick;
               }
               break;
            default:
               break;
            }
            break;
         case 24:
            // Right soft key turns sound off; left soft key, fire or 5 turn it on and start track
            // 0. Both go on to the title.
            switch(this.keyCode) {
            case -7:
               soundEnabled = false;
               changeScene((byte)0);
               break;
            case -6:
            case -5:
            case 53:
               soundEnabled = true;
               audioManager.stopAll();
               audioManager.play(0);
               changeScene((byte)0);
               break;
            default:
               break;
            }
            break;
         case 25:
            // Restores the scene saved by hideNotify by direct assignment, so its sceneTick and
            // previousScene carry on; the key is not passed to the restored scene.
            if (soundEnabled) {
               audioManager.play(0);
            }

            scene = this.savedScene;
            this.hidden = false;
            break;
         default:
            break;
         }

      }
   }

   /**
    * While gameData.state is 2 releases go to battle.releaseKey instead of heldKeys; otherwise the
    * bit is cleared and, during play, gameData.updatePlayer runs.
    */
   public void keyReleased(int key) {
      if (this.gameData.state == 2) {
         this.gameData.battle.releaseKey(key);
      } else {
         clearKey(key);
         if (scene == 7) {
            this.gameData.updatePlayer();
         }

      }
   }

   private void flushDrawQueue(Graphics g) {
      this.sortDrawQueue();

      // Draws in ascending layer order, so higher layers end up on top. Resetting recentCount
      // empties the queue for the next paint.
      for(int i = 0; i < SpriteDrawer.recentCount; ++i) {
         SpriteDrawer.drawQueued(g, SpriteDrawer.recentIndices[i]);
      }

      SpriteDrawer.recentCount = 0;
   }

   // Insertion sort of the queued draw calls by layer
   private void sortDrawQueue() {
      // The strict < keeps equal layers in queue order, so within a layer later calls draw over
      // earlier ones; the do-while shifts once unconditionally because the if already found the
      // entry below its neighbour.
      for(int i = 1; i < SpriteDrawer.recentCount; ++i) {
         if (SpriteDrawer.layer[SpriteDrawer.recentIndices[i]] < SpriteDrawer.layer[SpriteDrawer.recentIndices[i - 1]]) {
            int entry = SpriteDrawer.recentIndices[i];
            int j = i - 1;

            do {
               SpriteDrawer.recentIndices[j + 1] = SpriteDrawer.recentIndices[j];
            } while(--j >= 0 && SpriteDrawer.layer[entry] < SpriteDrawer.layer[SpriteDrawer.recentIndices[j]]);

            SpriteDrawer.recentIndices[j + 1] = entry;
         }
      }

   }

   /**
    * Audio is stopped on showing too; sound comes back only when a key leaves the interrupted
    * scene.
    */
   public void showNotify() {
      audioManager.stopAll();
   }

   /**
    * Parks the game in scene 25. The hidden flag saves the scene only on the first hide, so a
    * second hideNotify before any key cannot replace savedScene with 25.
    */
   public void hideNotify() {
      audioManager.stopAll();
      if (!this.hidden) {
         this.savedScene = scene;
      }

      this.hidden = true;
      scene = 25;
   }

   // Bit for a key code in heldKeys
   public static int keyMask(int key) {
      // Arrows take bits 1-8, left soft key 16, right soft key 32, fire 64, and digit d is 128 <<
      // d ('5' gives 4096); any other code gives 0, so pressKey and clearKey ignore it and
      // isKeyHeld reports false.
      switch(key) {
      case -7:
         return 32;
      case -6:
         return 16;
      case -5:
         return 64;
      case -4:
         return 8;
      case -3:
         return 4;
      case -2:
         return 2;
      case -1:
         return 1;
      case 48:
         return 128;
      case 49:
         return 256;
      case 50:
         return 512;
      case 51:
         return 1024;
      case 52:
         return 2048;
      case 53:
         return 4096;
      case 54:
         return 8192;
      case 55:
         return 16384;
      case 56:
         return 32768;
      case 57:
         return 65536;
      default:
         return 0;
      }
   }

   public static boolean isKeyHeld(int key) {
      return (heldKeys & keyMask(key)) != 0;
   }

   public static void pressKey(int key) {
      heldKeys |= keyMask(key);
   }

   public static void clearKey(int key) {
      heldKeys &= ~keyMask(key);
   }

   /**
    * Queues the question and two answers at the bottom corners over a black fill.
    */
   private void drawSoundPrompt() {
      this.drawBackground(0);
      SpriteDrawer.queueText((byte)4, "开启声音？", 120, 269, 17, 16777215, 10);
      SpriteDrawer.queueText((byte)4, "是", 10, 314, 36, 16777215, 10);
      SpriteDrawer.queueText((byte)4, "否", 230, 314, 40, 16777215, 10);
   }

   /**
    * Loads the CombatScreen clip and frame data on ticks 4 to 14, at most two file pairs per
    * paint, while the red bar grows to sceneTick*240/15 pixels (112 at tick 7); tick 15 opens the
    * select screen. Ticks 4 and 5 both load the enemy0 files.
    */
   public void drawLoading(Graphics g, int x, int y) {
      this.drawBackground(0);
      SpriteDrawer.queueText((byte)4, "加载中", 120, 150, 17, 16777215, 10);
      SpriteDrawer.queueRectCulled((byte)1, 0, 180, sceneTick * 240 / 15, 2, true, 20, 16711680, 10);
      ++sceneTick;
      switch(sceneTick) {
      case 4:
      case 5:
         CombatScreen.enemy0Clips = this.gameData.readClipData("enemy0clip.dat");
         CombatScreen.enemy0Frames = this.gameData.readFrameData("enemy0frame.dat");
         break;
      case 6:
         CombatScreen.enemy1Clips = this.gameData.readClipData("enemy1clip.dat");
         CombatScreen.enemy1Frames = this.gameData.readFrameData("enemy1frame.dat");
         break;
      case 8:
         CombatScreen.roleClips = this.gameData.readClipData("roleclip.dat");
         CombatScreen.roleFrames = this.gameData.readSpriteList("roleframe.dat");
         break;
      case 9:
         CombatScreen.role2Clips = this.gameData.readClipData("role2clip.dat");
         CombatScreen.role2Frames = this.gameData.readSpriteList("role2frame.dat");
         break;
      case 10:
         CombatScreen.role3Clips = this.gameData.readClipData("role3clip.dat");
         CombatScreen.role3Frames = this.gameData.readSpriteList("role3frame.dat");
         break;
      case 11:
         CombatScreen.enemy4Clips = this.gameData.readClipData("enemy4clip.dat");
         CombatScreen.enemy4Frames = this.gameData.readFrameData("enemy4frame.dat");
         break;
      case 12:
         CombatScreen.boss2Clips = this.gameData.readClipData("boss2clip.dat");
         CombatScreen.boss2Frames = this.gameData.readFrameData("boss2frame.dat");
         break;
      case 13:
         CombatScreen.enemy3Clips = this.gameData.readClipData("enemy3clip.dat");
         CombatScreen.enemy3Frames = this.gameData.readFrameData("enemy3frame.dat");
         CombatScreen.enemy6Clips = this.gameData.readClipData("enemy6clip.dat");
         CombatScreen.enemy6Frames = this.gameData.readFrameData("enemy6frame.dat");
         break;
      case 14:
         CombatScreen.bossClips = this.gameData.readClipData("bossclip.dat");
         CombatScreen.bossFrames = this.gameData.readFrameData("bossframe.dat");
         break;
      case 15:
         changeScene((byte)2);
      }

   }

   /**
    * Shop board: three 56-pixel rows from image 85, the cursor image 84 on row sceneTick capped at
    * 2, and the score drawn with image 58.
    */
   public void drawScoreBoard(int x, int y) {
      SpriteDrawer.queueImage(83, 0, 0, 20, (byte)0, 10);

      for(int i = 0; i < 3; ++i) {
         SpriteDrawer.queueImageRegion(85, x + 5, y + 56 + i * 56 + 2, 0, 35 * (sceneTick > 2 ? i + 1 : i), 140, 35, 20, (byte)0, 10);
      }

      SpriteDrawer.queueImage(84, x + 5, y + 56 + 56 * (sceneTick > 2 ? 2 : sceneTick), 20, (byte)0, 10);
      CombatScreen.drawDigits((byte)58, CombatScreen.score, x + 136, 18, 6, 11, 20, 200);
   }

   /**
    * Soft-key labels at the bottom left and bottom right of the camera view on layer 50; callers
    * pass "" for a side without a label, which is then not queued.
    */
   public void drawButtons(String left, String right) {
      if (left != "") {
         SpriteDrawer.queueText((byte)4, left, TileMap.cameraX + 5, TileMap.cameraY + 320 - 1, 36, 16777215, 50);
      }

      if (right != "") {
         SpriteDrawer.queueText((byte)4, right, TileMap.cameraX + 240 - 5, TileMap.cameraY + 320 - 1, 40, 16777215, 50);
      }

   }

   public void drawMusicPrompt(Graphics g) {
      this.drawBackground(0);
      SpriteDrawer.queueText((byte)4, "是否开启音乐", 120, 160, 33, 16777215, 50);
      this.drawButtons("是", "否");
   }

   /**
    * -1 stops all audio; any other track stops and restarts audio only when soundEnabled, so with
    * sound off it leaves the audio as it is.
    */
   public static void playMusic(int track) {
      if (track == -1) {
         audioManager.stopAll();
      } else if (soundEnabled) {
         audioManager.stopAll();
         audioManager.play(track);
      }

   }

   static {
      // Nine chapters; drawPortrait reads dialogPortraits with the same chapter and line indices.
      dialogTexts = new String[][]{{"我知道你来是做什么的,想要这块地方,劝你先考虑清楚点.", "上海这地方,没有什么可以让你考虑的,想得到什么就要靠自己的实力夺回来.", "说的好,怪不得姓冯的那么器重你,看看我身后是谁.", "程程……杜天笙,你太卑鄙了,快放了她.", ":哈哈……我也告诉你,在上海没有什么卑鄙不卑鄙的,只要得到想要的,姓冯的干过的丑事没比我少多少,你自己也说了想得到什么就要靠自己的实力夺回来,想救这个女人,就看你自己有多少实力了."}, {"不愧是姓冯的看中的人啊，居然能追到这里，但是你的生命也在此终结吧！哈哈哈！", "杜天笙！快点把东西交出来，不然的话明年的今天就是你的忌日?", "为了那个东西你值得吗？不如跟着我，到时候，我们平分整个上海滩。", "就算我肯，我的枪也不会答应你的！"}, {"杜天笙，不想死的话就快放了程程，交出兰月坊。", "哼！你别得意，有本事就追来吧！"}, {"杜天笙就在前面，他把程程抓走了，快带我追上去！"}, {"杜天笙,看你往哪里跑", "弟兄们给我拦住他们，谁杀了他重重有赏。"}, {"居然这么大意给追到这里，这次不要再给他们跑了！"}, {"杜天笙，不想死的话交出兰月坊。", "哼！你别得意，有本事就追来吧！"}, {"想不到杜天笙居然和你们日本人勾结，想活命的就快放了程程，交出兰月坊。", "日本忍者:哈哈……许先生的能力我的很佩服，不如考虑下加入我们", "如果你们滚出我们的国家我可以考虑下。", "日本忍者:既然这样，那我的就不客气了。"}, {"怎么样？中国人的拳头还算可以吧？", "日本忍者:天皇万岁！"}};
      charsPerLine = 8;
      aboutLines = new String[]{"关      于", "星河互动发行", "客服电话及邮箱", "000-00000000", "support@publisher.example"};
      helpLines = new String[]{"1930年代的上海", "泥沙俱下，龙蛇", "混杂，各种社会", "矛盾纵横交错、", "斗争激烈，他", "会勇往直前吗？", "他将何去何从？", "操作说明", "方向键左/数字键4:", "左移", "方向键右/数字键6:", "右移", "方向键上/数字键2:", "跳跃", "方向键下/数字键8:", "蹲下", "数字键5:攻击", "蹲下时按方向键下", "为滑行", "左软键:菜单/确定", "右软键:暂停/返回"};
      unusedCountA = 0;
      unusedCountB = 0;
   }
}
