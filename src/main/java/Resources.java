/*
 * Runs the whole game on one full-screen canvas. A thread calls repaint about every 20 ms, and
 * each paint call drives a screen state machine keyed by a numeric screen id, through enter,
 * update, paint and leave events. Screens change only by queueing a target id, which takes effect
 * at the start of the next paint, so no handler runs in the middle of a switch. Resources load
 * step by step on a loading screen into a shared sprite slot array, and text comes from a
 * per-language string table. Platform key events are folded once per frame into held, newly
 * pressed and last-key bit masks. A single pending sound request, packed into one int, is played
 * through one Player, while the effect stage, the bonus animation queue and the per-level star
 * ratings are held in static fields that other classes read through the public static methods.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All game state is static, so the constructor sets it up only on the first instance and later
 * instances share it. run() drives the repaint loop, and the PlayerListener callback does nothing.
 */
public final class Resources extends Canvas implements Runnable, PlayerListener {
   static {
      new Random();
   }

   /**
    * Target frame length in milliseconds. run() sleeps for whatever part of it the last frame left
    * unused, and never for less than 1 ms.
    */
   private static int frameInterval = 20;
   private long lastFrameTime;
   /**
    * Milliseconds between the last two paint calls, clamped to 0..1000, so a long suspension or a
    * clock step backwards cannot make a timer jump. Board, effect and tutorial updates all advance
    * by this value.
    */
   public static int elapsedMillis;
   /**
    * Time of the previous paint. showNotify resets it so that the hidden period is not counted as
    * frame time.
    */
   private static long lastTickTime;
   private static long currentTime;
   /**
    * Set while the app is hidden on one of the two timed splash screens. While it is set,
    * splashStart holds the elapsed display time rather than a start time.
    */
   private static boolean paused = false;
   private static Graphics graphics = null;
   /**
    * Set by hideNotify. The loading screen does not advance its steps while this is true.
    */
   private static boolean hidden;
   /**
    * Ends the run loop. Screen 21 sets it, after which the MIDlet is destroyed.
    */
   private static boolean stopped;
   /**
    * Keys that were pressed and released before any frame saw them held. Their release is delayed
    * by one frame so that a quick tap still appears in pressedKeys.
    */
   private static int pressedKeysBuffer;
   /**
    * Keys whose release is applied at the start of the next paint.
    */
   private static int releasedKeys;
   private static int heldKeys = 0;
   /**
    * Mask of the most recently pressed key. keyReleased clears it to zero on any release.
    */
   private static int lastKey = 0;
   private static int previousHeldKeys = 0;
   /**
    * Keys that became held since the previous frame. This is the edge mask that isKeyPressed
    * tests, so one press is seen by exactly one update.
    */
   private static int pressedKeys = 0;
   /**
    * Only the length of this array is used, as the number of cells (12) in the 3-column language
    * grid of screen 3, which bounds the cursor.
    */
   private static short[] menuIndexes = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   private static String[] strings = null;
   /**
    * Number of loaded strings. getString returns null for indexes outside 0..stringCount-1.
    */
   private static int stringCount = 0;
   private static int thaiCount = 0;
   /**
    * For each table entry, the single char that replaces a matched Thai sequence. It is loaded
    * from "/5" only when language is 9.
    */
   private static char[] thaiChars = null;
   /**
    * Three codes per entry of thaiChars. A zero third code marks an entry that matches a two-char
    * sequence.
    */
   private static char[] thaiCodes = null;
   /**
    * Per-sound priority, indexed by sound number. A lower number wins when requests compete or
    * when a sound is already playing.
    */
   private static byte[] soundPriorities = null;
   /**
    * Sprite sheets indexed by slot 0..38. A null slot is not loaded, and code frees a sheet by
    * storing null, so every user must reload or check the slot first.
    */
   public static SpriteSheet[] sprites = null;
   private static SpriteSheet fontSmall = null;
   private static SpriteSheet font = null;
   private static SpriteSheet fontMedium = null;
   private static SpriteSheet menuBackground = null;
   private static SpriteSheet icons = null;
   /**
    * Two more font sheets used for large numbers. For language 11 they are aliases of font and
    * fontSmall.
    */
   private static SpriteSheet fontTall = null;
   private static SpriteSheet fontWide = null;
   /**
    * Resource path for each sprite slot, used by ensureSprite. loadSprite is given its path
    * explicitly instead.
    */
   private static String[] spriteResourcePaths = new String[]{
      "/39",
      "/40",
      "/41",
      "/42",
      "/44",
      "/45",
      "/46",
      "/47",
      "/48",
      "/51",
      "/52",
      "/59",
      "/60",
      "/61",
      "/62",
      "/63",
      "/69",
      "/70",
      "/71",
      "/72",
      "/73",
      "/74",
      "/75",
      "/76",
      "/77",
      "/78",
      "/79",
      "/80",
      "/64",
      "/65",
      "/66",
      "/67"
   };
   /**
    * Resource path for each sound number. Only the first 31 are read into soundStreams.
    */
   private static String[] soundResourcePaths = new String[]{
      "/7",
      "/8",
      "/9",
      "/10",
      "/11",
      "/12",
      "/13",
      "/14",
      "/15",
      "/16",
      "/17",
      "/18",
      "/19",
      "/20",
      "/21",
      "/22",
      "/23",
      "/24",
      "/25",
      "/26",
      "/27",
      "/28",
      "/29",
      "/30",
      "/31",
      "/32",
      "/33",
      "/34",
      "/35",
      "/36",
      "/37",
      "/38"
   };
   /**
    * One level file per chapter. The file for level n is entry n / 10, and the record inside it is
    * n % 10.
    */
   private static String[] levelResourcePaths = new String[]{"/82", "/83", "/84", "/85", "/86", "/87", "/88"};
   /**
    * Guards the one-time setup in the constructor, because all other state is static.
    */
   private static boolean initialized = false;
   /**
    * Set when a level is quit from the pause menu, so the pause menu cursor starts at the top the
    * next time it opens.
    */
   private static boolean resetPauseCursor = false;
   /**
    * Screen ids: previousScreen is the one left at the last switch, currentScreen receives events,
    * and nextScreen is -1 unless a switch is queued.
    */
   private static int previousScreen = -1;
   private static int currentScreen = 0;
   private static int nextScreen = -1;
   /**
    * Set by queueScreen and consumed at the start of the next paint. It also stops the paint event
    * on the frame in which a switch was queued.
    */
   private static boolean screenChanged = false;
   /**
    * Makes paint send the enter event to the new screen right after the swap, in the same frame.
    */
   private static boolean screenJustEntered = false;
   private static BoardStage boardStage;
   /**
    * Total stars earned across levels. It is compared with levelThresholds when a chapter may
    * unlock.
    */
   private static int starTotal;
   /**
    * Language index. It selects the string table, the fonts and the char maps. Languages 9, 11 and
    * 12 have their own font handling, and 11 also mirrors layouts right to left.
    */
   public static int language = 0;
   /**
    * Besides the stored setting, this flag gates every sound: playSound ignores all requests while
    * it is false.
    */
   private static boolean soundEnabled = false;
   private static boolean ghostEnabled = true;
   /**
    * Game mode. Mode 4 uses a PlayScreen (see handleGameOverScreen), and modes 0..3 come from
    * the level data through BoardStage.getMode.
    */
   private static int selectedMode = 4;
   /**
    * High-score names, scores and times. They are fetched from StatisticsStore the first time the
    * stats screen opens and then kept.
    */
   private static byte[] statNames = null;
   private static int[] highScores = null;
   private static long[] statsTimes = null;
   private static Field boardView = new Field();
   /**
    * Time of the last new key press. The Nokia-only backlight refresh in paint measures
    * backlightDelay from it.
    */
   private static long lastBacklight = 0L;
   private static long backlightDelay = 5000L;
   /**
    * Step list run by the loading screen. It is set together with sequenceMode (1 for startup, 2
    * for game start) before screen 5 is queued.
    */
   private static int[] sequence;
   private static int sequenceMode;
   private static int sequenceStep;
   private static int sequenceLength;
   private static boolean sequenceDone;
   /**
    * Slots loaded at game start and set to null again when the main menu opens.
    */
   private static int[] gameSprites = new int[]{16, 22, 23, 24, 25, 26};
   /**
    * Board background slots. Only the one matching the mode or chapter is kept loaded; see
    * freeOtherBackgrounds.
    */
   private static int[] backgroundSprites = new int[]{17, 18, 19, 20, 21};
   private static int[] startupSteps = new int[]{1, 2, 3};
   private static int[] gameSteps = new int[]{1, 2, 3, 4, 5};
   private static Image splashImage = null;
   private static long splashStart = -1L;
   public static boolean tutorialChosen = false;
   /**
    * Per-level rating byte: 0 locked, 1 open with no stars, n means n-1 stars. Levels are numbered
    * chapter * 10 + cell.
    */
   private static byte[] levelRatings;
   private static int selectedChapter;
   /**
    * Highest chapter the player has reached. Chapters 0..highestChapter are marked unlocked on the
    * level select screen.
    */
   private static int highestChapter;
   /**
    * Selected level, 0..69. It can briefly be -1 or step past the chapter range while navigating;
    * see screen 8.
    */
   private static int selectedCell;
   private static boolean[] unlocked = new boolean[10];
   /**
    * Star total needed to open each of chapters 0..6. applyLevelScore also requires every level of
    * the chapter before it to have a star.
    */
   private static int[] levelThresholds = new int[]{0, 20, 45, 70, 95, 120, 145};
   /**
    * While true, left and right switch chapters on the level select screen instead of moving
    * between levels.
    */
   private static boolean chapterSelecting;
   /**
    * Set by applyLevelScore when a chapter opens, so the game-over screen routes to screen 30.
    * Leaving screen 30 clears it.
    */
   private static boolean levelUnlocked = false;
   /**
    * Starting level for mode 4, 0-based, shown as 1 higher. -1 means it has not been read from
    * StatisticsStore yet.
    */
   private static int startLevel = -1;
   /**
    * Becomes true once statistics[1][2] reaches 15. It allows start level 16 and the one-time
    * notice on screen 31.
    */
   private static boolean extendedMode = false;
   /**
    * Raw bytes of the selected level record. BoardStage.create rebuilds the stage from them when a
    * level is retried.
    */
   private static byte[] boardBytes = null;
   /**
    * Set when a level with hint pages is started. The loading screen then routes to screen 29
    * before play.
    */
   public static boolean hintsPending = false;
   /**
    * Tutorial progress 0..3; see handleTutorialScreen.
    */
   public static int tutorialStep = 0;
   /**
    * While true the tutorial board simulation runs. While false it is paused and the instruction
    * text for the current step is drawn.
    */
   private static boolean boardRunning = false;
   private static int waitTimer;
   public static int tutorialRetries = 0;
   private static long tutorialStart = 0L;
   private static int menuCursor = 0;
   private String menuTitle;
   private boolean languageChosen = false;
   /**
    * Makes the next prepareSession rebuild or restart the stage. Mode 4 also keeps its progress
    * and start level.
    */
   private static boolean resultPending = false;
   private static boolean showStats;
   /**
    * Statistics rows from StatisticsStore. Row 0 is cleared when a mode-4 run starts, row 1 feeds
    * the records, and rows 1 and 2 feed the stats pages.
    */
   private static int[][] statistics;
   /**
    * Vertical start and step in pixels of the three medal frames beside the high-score table.
    */
   private int medalTop = 53;
   private int medalSpacing = 13;
   private static int statsScroll;
   /**
    * For each of the 26 stats rows, the statistics column shown. Rows 0..13 read statistics[1] and
    * rows 14..25 read statistics[2].
    */
   private static int[] statIndexes = new int[]{0, 1, 2, 15, 5, 6, 7, 8, 9, 11, 12, 13, 14, 10, 3, 15, 5, 6, 7, 8, 9, 11, 12, 13, 14, 10};
   private static Image titleImage = null;
   private static short[] aboutLines = null;
   /**
    * Vertical position of the scrolling text on screen 22. It starts at 135 and moves up each
    * frame.
    */
   private static int scrollOffset = -1;
   private static int instructionIndex = -1;
   private static int[] hintPages;
   private static int hintIndex = 0;
   /**
    * Levels that have hint pages, shown only while the level's rating is at most 1.
    */
   private static int[] hintLevels = new int[]{2, 12, 13, 20, 21, 30, 31};
   private static Animator leftMeter;
   private static Animator rightMeter;
   /**
    * Four counters that no code in this class reads or writes.
    */
   static int[] spawnCounts = new int[4];
   private static int pendingSound = -1;
   private static int leftIcon = -1;
   private static int rightIcon = -1;
   /**
    * Saved cursor per menu: slot 0 main menu, 1 pause menu, 2 options. Each is stored when its
    * screen is left.
    */
   private static int[] cursorSaves = new int[6];
   // An entry with the top bit set is a disabled row that the cursor skips.
   private static int[] menuEntries = new int[12];
   /**
    * Two frame ids per menu entry, for the normal and the selected look. -1 draws no frame.
    */
   private static int[] menuFrames = new int[24];
   private static int cursorIndex;
   /**
    * Index of the first visible menu row. It keeps cursorIndex inside the visibleCount rows drawn.
    */
   private static int scrollTop;
   private static int itemCount;
   private static int visibleCount;
   private static int rowHeight;
   /**
    * Main menu entries. Each value is both a string index and the id the update code compares
    * against.
    */
   private static int[] titleItems = new int[]{59, 60, 57};
   private static int[] titleFrames = new int[]{14, 15, 16, 17, 18, 19};
   private static int[] optionItems = new int[]{1, 17, 158, 64, 65, 174};
   /**
    * Pairs of normal and selected frames for each entry of the matching item list.
    */
   private static int[] optionFrames = new int[]{-1, 54, -1, 54, -1, 54, -1, 54, -1, 54, -1, 54};
   private static int[] pauseItems = new int[]{26, 27, 17, 158, 64, 67, 68};
   private static int[] pauseFrames = new int[]{-1, 69, -1, 69, -1, 69, -1, 69, -1, 69, -1, 69, -1, 69};
   /**
    * Dialog state for screen 15. showDialog sets the text and type, and inputState records the key
    * decision for one frame.
    */
   private static int resultIconLeft = -1;
   private static int resultIconRight = -1;
   private static int resultText = -1;
   private static int inputState = -1;
   private static int resultType = -1;
   /**
    * Stage of updateEffect: -1 no effect, 0 start its overlay, 1 wait one frame, 2 begin, 3
    * running, 4 clear.
    */
   public static int effectState = -1;
   public static Stage activeEffect = null;
   /**
    * Index into Offsets.spawnChances. It rises by one on each spawn attempt until the last entry
    * and is reset when an effect starts.
    */
   private static int difficultyIndex = 0;
   private static Animator overlay;
   private static Animator timerSprite;
   private static Animator[] sparkSprites;
   private static Animator bonusSprite;
   /**
    * Pending bonus animation ids, up to 5, played one after another by updateSprites.
    * currentAnimation is -1 when none is running.
    */
   private static int[] animQueue;
   private static int queueSize;
   private static int currentAnimation;
   /**
    * Frame countdown for the blinking text in drawScoreLine. flashScore sets it to 80, and a
    * negative value means no blinking.
    */
   private static int scoreFlash = 0;
   private static Animator menuAnim = null;
   /**
    * One tile of ARGB pixels, tileSize by tileSize, drawn with alpha by drawBackground.
    */
   private static int[] pixelBuffer = null;
   private static int tileSize = Settings.tileSize;
   private static int[] cotangentTable = null;
   private static int[] sineTable = null;
   /**
    * Per-sprite load rules. Column 1 is the slot; bit 2 of column 2 prepares frames at load; bit 8
    * of column 3 calls finishFrames; column 4 is a bit mask of frames for loadSprite.
    */
   private static int[][] spriteDefs = new int[][]{
      {2, 0, 2, 0, 1},
      {2, 1, 2, 0, 1},
      {2, 2, 2, 0, 1},
      {2, 3, 4, 0, 1},
      {2, 4, 4, 0, 1},
      {2, 5, 2, 0, 1},
      {2, 6, 2, 0, 1},
      {2, 7, 2, 0, 1},
      {0, 8, 4, 0, 2},
      {0, 9, 4, 0, 1},
      {0, 10, 4, 0, 1},
      {2, 11, 2, 0, 1},
      {2, 12, 2, 0, 1},
      {0, 13, 4, 0, 1},
      {0, 14, 4, 0, 1},
      {0, 15, 2, 0, 1},
      {1, 16, 2, 0, 1},
      {1, 17, 2, 0, 1},
      {1, 18, 2, 0, 1},
      {1, 19, 2, 0, 1},
      {1, 20, 2, 0, 1},
      {1, 21, 2, 0, 1},
      {1, 22, 2, 0, 1},
      {1, 23, 2, 0, 1},
      {1, 24, 2, 0, 1},
      {1, 25, 2, 0, 1},
      {1, 26, 2, 0, 1},
      {1, 27, 2, 0, 1},
      {1, 28, 2, 0, 1},
      {1, 29, 2, 0, 1},
      {2, 30, 2, 0, 1},
      {0, 31, 2, 0, 1},
      {0, 32, 2, 0, 1},
      {1, 33, 2, 0, 1},
      {1, 34, 2, 0, 1},
      {0, 35, 4, 0, 1},
      {0, 36, 4, 0, 1},
      {0, 37, 4, 0, 1},
      {2, 38, 2, 0, 1}
   };
   /**
    * Rules for any slot not listed in spriteDefs: frames are not prepared at load.
    */
   private static int[] defaultSpriteDef = new int[]{0, 0, 0, 0, 1};
   /**
    * Player content type for each sound number, passed to Manager.createPlayer.
    */
   private static String[] soundMimeTypes = new String[]{
      "audio/midi",
      "audio/midi",
      "audio/midi",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg",
      "audio/mpeg"
   };
   // Sound request: bits 0-7 sound index (255 = none), bits 8-11 priority, bits 12-15 loop count, bit 16 stop request.
   private static int soundQueue = 255;
   /**
    * The last request that was started. Its priority field decides whether a new request may
    * interrupt the sound playing now.
    */
   private static int lastSoundQueue = 255;
   private static Player player;
   /**
    * Sound number and priority of the most urgent request made while sounds play. It is reset to
    * -1 and 255 whenever no player is running.
    */
   private static int[] soundSlot = new int[2];
   /**
    * One stream per sound, built once at startup. startPlayer rewinds it before each use so a
    * sound can be replayed.
    */
   private static ByteArrayInputStream[] soundStreams;

   /**
    * The flag is reloaded from StatisticsStore whenever the options or pause menu opens.
    */
   public static boolean isGhostEnabled() {
      return ghostEnabled;
   }

   public Resources() {
      // Full-screen mode is requested before anything reads the canvas size.
      this.setFullScreenMode(true);
      // Later instances skip this block, so all static resources and settings are loaded only once
      // per run.
      if (!initialized) {
         SpriteSheet.init();
         soundEnabled = false;
         // Priority of each of the 31 sounds, copied into soundPriorities. For example, sound 0 has
         // priority 1 and sound 8 has priority 3, so sound 0 can interrupt sound 8 but not the
         // reverse.
         byte[] priorities = new byte[]{1, 1, 1, 3, 5, 6, 5, 6, 3, 3, 2, 2, 3, 4, 4, 4, 4, 6, 6, 3, 3, 3, 5, 6, 3, 3, 3, 3, 3, 3, 3};
         soundPriorities = new byte[31];
         System.arraycopy(priorities, 0, soundPriorities, 0, 31);
         sprites = new SpriteSheet[39];
         // Statistics are reloaded before the language, sound and ghost settings are read from
         // them.
         StatisticsStore.reloadStatistics();
         language = StatisticsStore.getLanguage();
         soundEnabled = StatisticsStore.isSoundEnabled();
         ghostEnabled = StatisticsStore.isGhostEnabled();
         initialized = true;
         // Both clocks start at the same time, so the first measured frame is short.
         lastTickTime = System.currentTimeMillis();
         this.lastFrameTime = lastTickTime;
      }

   }

   public final void showNotify() {
      super.showNotify();
      hidden = false;
      long now;
      // currentTime is refreshed before event 4 because the splash screens rebuild their start
      // time from it, and the frame clocks restart so the first frame after resuming does not
      // include the hidden time.
      currentTime = now = System.currentTimeMillis();
      lastTickTime = now;
      this.lastFrameTime = now;
      this.handleScreen(4);
   }

   public final void hideNotify() {
      super.hideNotify();
      // Sound stops before the screen hears event 5. During play, that event saves progress and
      // queues the pause menu.
      stopSound();
      hidden = true;
      this.handleScreen(5);
   }

   public final void run() {
      // Each pass asks for one repaint and then sleeps out the rest of the frame interval. It runs
      // until screen 21 sets stopped.
      while (!stopped) {
         this.repaint();
         long now = System.currentTimeMillis();
         // If the clock went backwards, lastFrameTime is pulled down to now, so the elapsed time
         // below is never negative.
         this.lastFrameTime = this.lastFrameTime < now ? this.lastFrameTime : now;

         try {
            // Sleeps for frameInterval minus the time since the last wake, at least 1 ms. For
            // example, a wake at 1000 and now at 1008 gives a 12 ms sleep, while 25 ms of work
            // gives 1 ms.
            Thread.sleep(1L > frameInterval - (now - this.lastFrameTime) ? 1L : frameInterval - (now - this.lastFrameTime));
            this.lastFrameTime = System.currentTimeMillis();
         } catch (Exception e) {
         }
      }

      // Reached only after stopped is set. It ends the MIDlet from the loop thread.
      GloftTEPH.instance.destroyApp(true);
   }

   public final void paint(Graphics g) {
      // The Graphics is kept in a static field because handleScreen and the drawing helpers read
      // it instead of taking a parameter.
      graphics = g;
      if (g != null) {
         // A queued switch runs in a fixed order: the old screen's leave event, the id swap, then
         // the new screen's enter, all before any update. The leave handler can therefore still
         // read nextScreen.
         if (screenChanged) {
            this.handleScreen(3);
            screenChanged = false;
            screenJustEntered = true;
            previousScreen = currentScreen;
            currentScreen = nextScreen;
            nextScreen = -1;
         }

         if (screenJustEntered) {
            screenJustEntered = false;
            this.handleScreen(0);
         }

         // Folds key events once per frame. For example, a key pressed and released between two
         // frames stays in heldKeys and moves from pressedKeysBuffer to releasedKeys, so this
         // frame sees it in pressedKeys. The next frame clears it from heldKeys.
         heldKeys &= ~releasedKeys;
         releasedKeys = pressedKeysBuffer;
         pressedKeysBuffer = 0;
         // New presses are keys held now but not held in the previous frame, so holding a key
         // yields one press.
         pressedKeys = ~previousHeldKeys & heldKeys;
         previousHeldKeys = heldKeys;
         // Only on platforms whose name contains NOKIA: a new key press restarts the timer, and on
         // screens 10 and 19 the display light is set to level 100 through the Nokia DeviceControl
         // API after 5000 ms without one.
         if (System.getProperty("microedition.platform").toUpperCase().indexOf("NOKIA") > -1) {
            if (pressedKeys != 0) {
               lastBacklight = lastTickTime;
            }

            if ((currentScreen == 10 || currentScreen == 19) && lastTickTime - lastBacklight > backlightDelay) {
               DeviceControl.setLights(0, 100);
               lastBacklight = 0L;
            }
         }

         this.handleScreen(1);
         // Runs after the update, so a sound requested during this update starts in the same
         // frame.
         playQueuedSound();
         // Drawing is skipped on the frame a switch is queued, so the next frame begins with the
         // new screen's enter instead of a last draw of the old one.
         if (!screenChanged) {
            this.handleScreen(2);
         }

         // Frame time is measured after the update and the draw and stored for the next update,
         // clamped to 0..1000 ms.
         if ((elapsedMillis = (int)((currentTime = System.currentTimeMillis()) - lastTickTime)) < 0) {
            elapsedMillis = 0;
         }

         if (elapsedMillis > 1000) {
            elapsedMillis = 1000;
         }

         lastTickTime = currentTime;
      }
   }

   private static void startGame() {
      // Starts a game by running the five game-start steps on the loading screen. It stops the
      // current sound first so the game-start music can take over.
      sequence = gameSteps;
      sequenceMode = 2;
      queueScreen(5);
      stopSound();
   }

   /**
    * Runs one step of the current list per call, and the loading screen calls it once per frame.
    * Every exception is swallowed, so a failing step still counts and the progress bar always
    * reaches the end.
    */
   private void runSequenceStep() {
      try {
         int step = sequence[sequenceStep];
         if (sequenceMode == 1) {
            switch (step) {
               case 1:
                  // Startup step 1 loads the fonts and char maps for the current language.
                  loadFonts();
                  break;
               case 2:
                  // Startup step 2 builds a replayable stream for each of the 31 sounds. A sound
                  // whose resource is missing or empty keeps a null stream, and startPlayer then
                  // skips it.
                  soundStreams = new ByteArrayInputStream[31];

                  for (int index = 0; index < 31; ++index) {
                     try {
                        ResourceReader reader;
                        if ((reader = new ResourceReader(soundResourcePaths[index])).data != null && reader.length != 0) {
                           soundStreams[index] = new ByteArrayInputStream(reader.data);
                        }
                     } catch (Exception e) {
                     }
                  }
                  break;
               case 3:
                  // Startup step 3 loads the string table for the current language.
                  loadStrings();
                  break;
               default:
                  break;
            }
         }

         if (sequenceMode == 2) {
            switch (step) {
               case 1:
                  // Game step 1 loads slots 0, 1, 12 and 27 and every slot in gameSprites.
                  // ensureSprite leaves already loaded sheets in place.
                  for (int index = 0; index < 39; ++index) {
                     switch (index) {
                        case 0:
                        case 1:
                        case 12:
                        case 27:
                           ensureSprite(index, true);
                           break;
                        default:
                           break;
                     }
                  }

                  for (int index = 0; index < gameSprites.length; ++index) {
                     ensureSprite(gameSprites[index], true);
                  }
                  break;
               case 2:
                  // Game step 2 in mode 4 keeps slot 17 as the background and frees the other
                  // background slots. Starting the loop at 1 skips entry 0, which is slot 17.
                  if (selectedMode == 4) {
                     if (sprites[17] == null) {
                        ensureSprite(17, true);
                     }

                     for (int index = 1; index < backgroundSprites.length; ++index) {
                        sprites[backgroundSprites[index]] = null;
                     }
                     break;
                  }

                  // Game step 2 in the level modes keeps only the background for the selected
                  // chapter.
                  loadChapterBackground();
                  break;
               case 3:
                  // Game step 3 builds the bonus meter: mode 0 gets the left meter at animation 7
                  // and mode 3 the right meter at animation 3. updateEffect then uses the overlay
                  // in every level mode.
                  if (selectedMode == 0) {
                     (leftMeter = new Animator(sprites[22], 14, 111)).setSpeed(10);
                     leftMeter.setFrame(0);
                     leftMeter.setAnimation(7);
                  } else if (selectedMode == 3) {
                     (rightMeter = new Animator(sprites[22], 14, 103)).setSpeed(10);
                     rightMeter.setFrame(0);
                     rightMeter.setAnimation(3);
                  }

                  if (selectedMode != 4) {
                     (overlay = new Animator(sprites[22], 14, 131)).setSpeed(10);
                     overlay.setFrame(0);
                  }
                  break;
               case 4:
                  // Game step 4 loads the timer, spark and bonus sheets. It also builds their
                  // animators, with frame -1 meaning the timer is hidden, and empties the bonus
                  // animation queue.
                  loadSprite(28, "/64", true);
                  (timerSprite = new Animator(sprites[28], 29, 80)).setSpeed(80);
                  timerSprite.setFrame(-1);
                  loadSprite(34, "/67", true);
                  sparkSprites = new Animator[4];

                  for (int index = 0; index < 4; ++index) {
                     sparkSprites[index] = new Animator(sprites[34], 64, 80);
                     sparkSprites[index].setSpeed(200);
                  }

                  animQueue = new int[5];
                  queueSize = 0;
                  currentAnimation = -1;
                  loadSprite(33, "/66", true);
                  (bonusSprite = new Animator(sprites[33], 64, 50)).setSpeed(30);
                  break;
               // Game step 5 clears any effect from the previous level and rebuilds the overlay at
               // speed 30, replacing the one from step 3.
               case 5:
                  if (selectedMode != 4) {
                     activeEffect = null;
                     difficultyIndex = 0;
                     (overlay = new Animator(sprites[22], 14, 131)).setSpeed(30);
                     overlay.setFrame(0);
                     effectState = -1;
                  }
                  break;
               default:
                  break;
            }
         }
      } catch (Exception e) {
      }

      // The step index stops at sequenceLength. The loading screen treats sequenceDone as its cue
      // to leave.
      if (!sequenceDone) {
         if (sequenceStep < sequenceLength) {
            ++sequenceStep;
         }

         if (sequenceStep >= sequenceLength) {
            sequenceDone = true;
         }
      }

   }

   /**
    * Returns the slot as it is if it is already loaded, so the path and load rules matter only on
    * the first load. A null path with an empty slot returns null without loading anything.
    */
   private static SpriteSheet loadSprite(int index, String path, boolean persistent) {
      int[] def = findSpriteDef(index);
      if (sprites[index] != null) {
         return sprites[index];
      } else if (path == null) {
         return null;
      } else {
         ResourceReader reader = new ResourceReader(path);
         sprites[index] = new SpriteSheet(index);
         sprites[index].load(reader);
         // Frames are prepared only when bit 2 of the rule is set and only for frames whose bit is
         // set in the mask. For example, slot 16 has rule {1, 16, 2, 0, 1}, so only its frame 0 is
         // prepared.
         boolean cached = (def[2] & 2) != 0;
         boolean release = (def[3] & 8) != 0;
         int frameMask = def[4];
         if (cached) {
            for (int frame = 0; frame < sprites[index].frameCount; ++frame) {
               if ((frameMask >> frame & 1) != 0) {
                  sprites[index].prepareFrame(frame, 0, -1);
               }
            }

            if (release) {
               sprites[index].finishFrames();
            }
         }

         return sprites[index];
      }
   }

   /**
    * Loads the fonts and char maps for language. It runs at startup and again after a language
    * change on screen 3.
    */
   private static void loadFonts() {
      ResourceReader reader = null;
      // Slots 8, 9 and 10 are cleared first, because loadSprite would otherwise return the previous
      // language's sheets instead of loading the new paths.
      sprites[8] = null;
      sprites[9] = null;
      sprites[10] = null;
      fontTall = loadSprite(31, "/49", false);
      fontWide = loadSprite(32, "/50", false);
      if (language == 9) {
         font = loadSprite(8, "/54", false);
         // Language 9 loads the same sheet for the large and medium font, with
         // SpriteSheet.prepareAltFont called between the two loads.
         SpriteSheet.prepareAltFont();
         fontMedium = loadSprite(9, "/54", false);
         fontSmall = loadSprite(10, "/55", false);
      } else if (language == 12) {
         // Language 12 draws text with PixelFont objects hung on empty sheets. Each sheet reports
         // half of PixelFont.maxCount as its frame count.
         sprites[13] = new SpriteSheet(13);
         sprites[14] = new SpriteSheet(14);
         sprites[15] = new SpriteSheet(15);
         font = sprites[13];
         fontMedium = sprites[14];
         fontSmall = sprites[15];
         font.pixelFont = new PixelFont();
         fontMedium.pixelFont = new PixelFont();
         fontSmall.pixelFont = new PixelFont();
         font.pixelFont.load("/61");
         fontMedium.pixelFont.load("/62");
         fontSmall.pixelFont.load("/63");
         font.frameCount = PixelFont.maxCount >> 1;
         fontMedium.frameCount = PixelFont.maxCount >> 1;
         fontSmall.frameCount = PixelFont.maxCount >> 1;
      } else if (language == 11) {
         // Language 11 reads a decoded char map from "/6" and reuses font and fontSmall as the tall
         // and wide fonts, so the block below is skipped for it.
         font = loadSprite(35, "/56", false);
         fontMedium = loadSprite(36, "/57", false);
         fontSmall = loadSprite(37, "/58", false);
      } else {
         font = loadSprite(8, "/48", false);
         fontMedium = loadSprite(9, "/51", false);
         fontSmall = loadSprite(10, "/52", false);
      }

      if (language == 9) {
         reader = new ResourceReader("/4");
      } else if (language == 11) {
         int[] charMap = (reader = new ResourceReader("/6")).decode();
         font.setCharMap(charMap);
         fontMedium.setCharMap(charMap);
         fontSmall.setCharMap(charMap);
         fontTall = font;
         fontWide = fontSmall;
      } else if (language != 12) {
         reader = new ResourceReader("/3");
      }

      // Builds the char map from the resource: the bytes after the first 3 form little-endian
      // 16-bit entries. For example, a 203-byte resource gives (203 - 3) / 2 = 100 entries.
      if (language != 12 && language != 11) {
         byte[] data = reader.data;
         int size;
         int[] charMap = new int[((size = reader.getLength()) - 3) / 2];
         int count = (size - 3) / 2;

         for (int index = 0; index < count; ++index) {
            charMap[index] = (data[(index << 1) + 3] & 0xff) + ((data[(index << 1) + 4] & 0xff) << 8) & 0xffff;
         }

         font.setCharMap(charMap, count);
         fontMedium.setCharMap(charMap, count);
         fontSmall.setCharMap(charMap, count);
         fontTall.setCharMap(charMap, count);
         fontWide.setCharMap(charMap, count);
      }

      // Language 9 also reads a substitution table from "/5": a 16-bit count, that many chars, then
      // three 16-bit codes per entry. A missing resource or a count of zero or less leaves the
      // table empty.
      if (language == 9) {
         byte[] data = new ResourceReader("/5").data;
         int offset = 0;
         if (data != null) {
            thaiCount = 0;
            thaiChars = null;
            thaiCodes = null;
            thaiCount = readShortAt(data, 0);
            offset += 2;
            if (thaiCount <= 0) {
               thaiCount = 0;
            } else {
               thaiChars = new char[thaiCount];

               for (int index = 0; index < thaiCount; ++index) {
                  thaiChars[index] = (char)readShortAt(data, offset);
                  offset += 2;
               }

               thaiCodes = new char[thaiCount * 3];

               for (int index = 0; index < thaiCount * 3; ++index) {
                  thaiCodes[index] = (char)readShortAt(data, offset);
                  offset += 2;
               }
            }
         }

         ResourceReader mapReader;
         // For language 9 the tall and wide fonts take their map from "/3" rather than the "/4" map
         // given to the other fonts.
         byte[] mapData = (mapReader = new ResourceReader("/3")).data;
         int size;
         int[] charMap = new int[((size = mapReader.getLength()) - 3) / 2];
         int count = (size - 3) / 2;

         for (int index = 0; index < count; ++index) {
            charMap[index] = (mapData[(index << 1) + 3] & 0xff) + ((mapData[(index << 1) + 4] & 0xff) << 8) & 0xffff;
         }

         fontTall.setCharMap(charMap, count);
         fontWide.setCharMap(charMap, count);
      }

      // Right-to-left drawing is switched on only for language 11 and off for all others.
      SpriteSheet.setRightToLeft(language == 11);
   }

   /**
    * Chapters share backgrounds in pairs: 0-1 use slot 18, 2-3 slot 19, 4-5 slot 20, and 6 and
    * above slot 21. The chosen slot is loaded if needed and the others are freed.
    */
   private static void loadChapterBackground() {
      if (selectedChapter < 2) {
         if (sprites[18] == null) {
            ensureSprite(18, true);
         }

         freeOtherBackgrounds(18);
      } else if (selectedChapter < 4) {
         if (sprites[19] == null) {
            ensureSprite(19, true);
         }

         freeOtherBackgrounds(19);
      } else if (selectedChapter < 6) {
         if (sprites[20] == null) {
            ensureSprite(20, true);
         }

         freeOtherBackgrounds(20);
      } else {
         if (sprites[21] == null) {
            ensureSprite(21, true);
         }

         freeOtherBackgrounds(21);
      }

   }

   /**
    * Frees every background slot except keep, including slot 17 used by mode 4.
    */
   private static void freeOtherBackgrounds(int keep) {
      for (int index = 0; index < backgroundSprites.length; ++index) {
         if (backgroundSprites[index] != keep) {
            sprites[backgroundSprites[index]] = null;
         }
      }

   }

   /**
    * Loads a slot from its entry in spriteResourcePaths if it is empty. Slots outside 0..38 return
    * null. Unlike loadSprite, it prepares every frame when bit 2 of the rule is set, ignoring the
    * frame mask, and does so again on each call.
    */
   private static SpriteSheet ensureSprite(int index, boolean persistent) {
      if (index >= 0 && index < 39) {
         if (sprites[index] == null) {
            sprites[index] = new SpriteSheet(index);
            ResourceReader reader = new ResourceReader(spriteResourcePaths[index]);
            sprites[index].load(reader);
         }

         int[] def;
         boolean cached = ((def = findSpriteDef(index))[2] & 2) != 0;
         boolean release = (def[3] & 8) != 0;
         if (cached && !release) {
            for (int frame = 0; frame < sprites[index].frameCount; ++frame) {
               sprites[index].prepareFrame(frame, 0, -1);
            }

            sprites[index].finishFrames();
         }

         return sprites[index];
      } else {
         return null;
      }
   }

   private static void loadStrings() {
      // Languages 0 to 11 each have one string table. Any other value loads nothing and leaves the
      // previous table in place.
      switch (language) {
         case 0:
            loadStringTable("/90");
            return;
         case 1:
            loadStringTable("/99");
            return;
         case 2:
            loadStringTable("/91");
            return;
         case 3:
            loadStringTable("/95");
            return;
         case 4:
            loadStringTable("/100");
            return;
         case 5:
            loadStringTable("/98");
            return;
         case 6:
            loadStringTable("/93");
            return;
         case 7:
            loadStringTable("/92");
            return;
         case 8:
            loadStringTable("/97");
            return;
         case 9:
            loadStringTable("/94");
            return;
         case 10:
            loadStringTable("/96");
            return;
         case 11:
            loadStringTable("/101");
            break;
         default:
            break;
      }

   }

   /**
    * Table layout: one skipped byte, a count n, then n end offsets. Entry 0 starts at offset 0,
    * and text begins right after the offsets. For example, offsets 5 and 12 give string 0 as 5
    * bytes and string 1 as 7 bytes, both decoded as UTF-8.
    */
   private static void loadStringTable(String path) {
      ResourceReader reader;
      (reader = new ResourceReader(path)).readByte();
      int count;
      int[] offsets = new int[(count = reader.readInt()) + 1];

      for (int index = 1; index < count + 1; ++index) {
         offsets[index] = reader.readInt();
      }

      byte[] data = reader.data;
      int base = reader.position;
      strings = new String[count];
      stringCount = count;

      for (int index = 0; index < count; ++index) {
         int length;
         // A zero-length entry stays null, and getString turns it into "".
         if ((length = offsets[index + 1] - offsets[index]) > 0) {
            try {
               strings[index] = new String(data, base + offsets[index], length, "UTF-8");
            } catch (Exception e) {
            }

            // String 35 carries a version placeholder that is filled from the application descriptor.
            int marker;
            if (index == 35 && (marker = strings[index].indexOf("X.X.X")) >= 0) {
               strings[index] = new StringBuffer().append(strings[index].substring(0, marker))
                  .append(GloftTEPH.instance.getAppProperty("MIDlet-Version"))
                  .append(strings[index].substring(marker + 5)).toString();
            }

            // For language 9, every string is rewritten through the Thai substitution table, so
            // text must be stored in the source sequences the table matches.
            if (language == 9) {
               String decoded = decodeThai(strings[index]);
               strings[index] = null;
               strings[index] = new String(decoded);
            }
         }
      }

   }

   /**
    * Returns "" for a missing entry and null for an index outside the table. Language 11 text is
    * reshaped by TextShaper on every call instead of once at load.
    */
   private static String getString(int index) {
      if (index >= 0 && index < stringCount) {
         String text = strings[index];
         String shaped;
         if (language == 11 && text != null) {
            char[] chars = new char[text.length()];
            text.getChars(0, text.length(), chars, 0);
            TextShaper.shape(chars, chars.length);
            shaped = String.valueOf(chars);
         } else {
            shaped = text;
         }

         String result = shaped;
         if (shaped == null) {
            result = "";
         }

         return result;
      } else {
         return null;
      }
   }

   // Screen events: 0 enter, 1 update, 2 paint, 3 leave, 4 shown, 5 hidden.
   private void handleScreen(int event) {
      // Each case is one screen id, and event tells which part runs. A case ignores the events it
      // does not list.
      switch (currentScreen) {
         // Screen 0 clears the 128x160 screen once and hands over at once to the first timed image
         // screen, 28.
         case 0:
            if (event == 0) {
               graphics.setClip(0, 0, 128, 160);
               graphics.setColor(15773389);
               graphics.fillRect(0, 0, 128, 160);
            }

            if (event == 1) {
               queueScreen(28);
            }
            return;
         // Screen 2 shows the splash image for 3 s while it reads the stored language, the icon
         // sheet and two numeric tables.
         case 2:
            if (event == 0) {
               language = StatisticsStore.getLanguage();
               int locale;
               // The device locale fills in the language only while none is stored (-1), and is
               // then saved as the new language.
               if ((locale = detectLocale()) != -1 && language == -1) {
                  language = locale;
                  StatisticsStore.setLanguage(locale);
               }

               ResourceReader reader = new ResourceReader("/0");
               splashStart = System.currentTimeMillis();
               splashImage = Image.createImage(reader.data, 0, reader.length);
               icons = loadSprite(30, "/43", false);
               // The tables are read only once per run. Entry i of sineTable is entry 90-i of
               // cotangentTable divided by entry i, times 100000, truncated.
               if (cotangentTable == null) {
                  ResourceReader tableReader = new ResourceReader("/2");
                  cotangentTable = new int[90];
                  sineTable = new int[90];

                  for (int index = 0; index < cotangentTable.length; ++index) {
                     cotangentTable[index] = tableReader.readInt();
                  }

                  // Entry 0 is fixed at 0 because the formula would read cotangentTable[90], one
                  // past the end.
                  sineTable[0] = 0;

                  for (int index = 1; index < sineTable.length; ++index) {
                     double ratio = (double)cotangentTable[90 - index] / cotangentTable[index];
                     sineTable[index] = (int)(ratio * 100000.0D);
                  }
               }
            }

            // Leaves 3000 ms after splashStart. While paused it never leaves, because splashStart
            // then holds elapsed time.
            if (event == 1 && System.currentTimeMillis() - splashStart >= 3000L && !paused) {
               sequence = startupSteps;
               sequenceMode = 1;
               queueScreen(5);
            }

            if (event == 2) {
               graphics.setClip(0, 0, 128, 160);
               graphics.setColor(-16475398);
               graphics.fillRect(0, 0, 128, 160);
               // Anchor 3 is HCENTER | VCENTER, so the image is centered on the 128x160 screen.
               graphics.drawImage(splashImage, 64, 80, 3);
            }

            if (event == 3) {
               splashImage = null;
            }

            // On show, the saved elapsed time becomes a start time again. For example, a start at
            // 1000, hidden at 2500, stores 1500, and a show at 9000 sets 7500, so 1.5 s of display
            // remain.
            if (event == 4 && paused) {
               paused = false;
               splashStart = currentTime - splashStart;
            }

            if (event == 5 && !paused) {
               paused = true;
               splashStart = System.currentTimeMillis() - splashStart;
            }
            return;
         // Screen 3 is the language grid: 12 cells in 3 columns and 4 rows, where the cursor index
         // equals the language index.
         case 3:
            if (event == 0) {
               if (sprites[22] == null) {
                  loadSprite(22, "/75", false);
               }

               if (sprites[16] == null) {
                  loadSprite(16, "/69", false);
               }

               if (menuAnim == null) {
                  menuAnim = new Animator(sprites[22], 0, 0);
               }

               menuAnim.setSpeed(200);
               menuAnim.setFrame(-1);
               setIconIndexes(3, 0);
               // The cursor starts on the current language, so confirming at once keeps it.
               menuCursor = language < 0 ? 0 : language;
               this.menuTitle = getString(1);
               this.languageChosen = false;
            }

            if (event == 3) {
               this.menuTitle = null;
               menuAnim = null;
            }

            if (event == 1) {
               // After a confirm, the selection animation plays, and the new language is applied
               // only when it finishes.
               if (menuAnim != null && menuAnim.getFrame() != -1 && !menuAnim.isDone()) {
                  menuAnim.update();
               }

               if (menuAnim.isDone()) {
                  playSound(9, false, -1);
                  // Applying a language reloads the fonts and strings, then saves, so the choice
                  // survives a restart.
                  language = menuCursor;
                  loadFonts();
                  loadStrings();
                  saveProgress();
                  queueScreen(9);
                  return;
               }

               // Key code 7 leaves for the options screen without changing the language.
               if (isKeyPressed(65536)) {
                  playSound(19, false, -1);
                  queueScreen(9);
               } else if (!isKeyPressed(32768) && !isKeyPressed(49184)) {
                  if (isKeyPressed(1028)) {
                     if (!this.languageChosen) {
                        if ((menuCursor -= 3) < 0) {
                           menuCursor += 3;
                        } else {
                           playSound(8, false, -1);
                        }
                     }
                  } else if (isKeyPressed(4112)) {
                     if (!this.languageChosen) {
                        if (--menuCursor < 0) {
                           menuCursor = 0;
                        } else {
                           playSound(8, false, -1);
                        }
                     }
                  } else if (isKeyPressed(8256)) {
                     if (!this.languageChosen) {
                        if (++menuCursor >= menuIndexes.length) {
                           menuCursor = menuIndexes.length - 1;
                        } else {
                           playSound(8, false, -1);
                        }
                     }
                  } else if (isKeyPressed(2304) && !this.languageChosen) {
                     if ((menuCursor += 3) >= menuIndexes.length) {
                        menuCursor -= 3;
                     } else {
                        playSound(8, false, -1);
                     }
                  }
               } else if (menuAnim.getFrame() == -1) {
                  int x = 17 + menuCursor % 3 * 35;
                  int y = 30 + menuCursor / 3 * 25;
                  menuAnim.setAnimation(8);
                  menuAnim.setFrame(0);
                  menuAnim.setPosition(x, y);
                  this.languageChosen = true;
               }
            }

            if (event == 2) {
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               font.setPalette(5);
               icons.drawFrame(graphics, 55, 64, 0, 0);
               font.drawString(graphics, this.menuTitle, 64, 5, 3);

               for (int index = 0; index < menuIndexes.length; ++index) {
                  int row = index / 3;
                  int column = index % 3;
                  if (index == menuCursor) {
                     // The cell under the cursor uses frame index + 71 and other cells use index +
                     // 59, at the same grid positions as the animation.
                     sprites[22].drawFrame(graphics, index + 71, 17 + column * 35, 30 + row * 25, 0);
                  } else {
                     sprites[22].drawFrame(graphics, index + 59, 17 + column * 35, 30 + row * 25, 0);
                  }
               }

               if (menuAnim != null && menuAnim.getFrame() != -1 && !menuAnim.isDone()) {
                  menuAnim.draw(graphics, 0);
               }

               drawIcons(graphics);
            }
            return;
         // Screen 5 is the loading screen. It runs one step of sequence per frame and draws a
         // progress bar.
         case 5:
            // Enter resets the step counter, so sequence and sequenceMode must be set before this
            // screen is queued.
            if (event == 0) {
               sequenceStep = 0;
               sequenceLength = sequence.length;
               sequenceDone = false;
               if (sprites[16] == null) {
                  loadSprite(16, "/69", false);
               }
            }

            if (event == 1) {
               // Steps wait while the app is hidden. The done check below still runs.
               if (!hidden) {
                  this.runSequenceStep();
               }

               if (sequenceDone) {
                  // After startup, a stored language of -1 opens the language grid. Any other
                  // value shows dialog type 6, which leads on to screen 6.
                  if (sequenceMode == 1) {
                     if (StatisticsStore.getLanguage() == -1) {
                        queueScreen(3);
                     } else {
                        showDialog(107, 6);
                        queueScreen(15);
                     }
                  }

                  // After game start, the first mode-4 game with the tutorial pending opens the
                  // tutorial, a level with pending hints opens the hint screen unless it is a
                  // retry, and otherwise play begins.
                  if (sequenceMode == 2) {
                     if (StatisticsStore.isTutorialPending() && selectedMode == 4) {
                        queueScreen(19);
                     } else if (hintsPending && !resultPending) {
                        queueScreen(29);
                     } else {
                        queueScreen(10);
                     }
                  }
               }
            }

            if (event == 2) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 128, 160);
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               graphics.setColor(16777215);
               graphics.drawRect(32, 112, 64, 10);
               int barWidth;
               // The bar fills in proportion to the next step. For example, with 5 steps at step 2
               // the width is 64 * 3 / 5 = 38 px, capped at 64.
               if ((barWidth = 64 * (sequenceStep + 1) / sequenceLength) > 64) {
                  barWidth = 64;
               }

               graphics.setColor(65280);
               graphics.fillRect(33, 113, barWidth - 1, 9);
            }
            return;
         // Screen 6 loads slots 2, 3 and 4, reloads the stored language and moves straight on to
         // the main menu.
         case 6:
            if (event == 0) {
               graphics.setClip(0, 0, 128, 160);
               loadSprite(2, "/41", false);
               loadSprite(3, "/42", false);
               loadSprite(4, "/44", false);
            }

            if (event == 1) {
               language = StatisticsStore.getLanguage();
               queueScreen(7);
            }
            return;
         // Screen 7 is the main menu.
         case 7:
            if (event == 0) {
               // Sound 0 starts when arriving from screen 6, from the game-over screen, or from a
               // dialog of type 1.
               if (previousScreen == 6 || previousScreen == 13 || previousScreen == 15 && resultType == 1) {
                  playSound(0, false, -1);
               }

               // Gameplay sheets are freed whenever the main menu opens, and the next game start
               // loads them again.
               for (int index = 0; index < 39; ++index) {
                  switch (index) {
                     case 0:
                     case 1:
                     case 12:
                     case 27:
                        sprites[index] = null;
                        break;
                     default:
                        break;
                  }
               }

               for (int index = 0; index < gameSprites.length; ++index) {
                  sprites[gameSprites[index]] = null;
               }

               hintsPending = false;
               if (sprites[16] == null) {
                  loadSprite(16, "/69", false);
               }

               setMenuItems(0, titleItems, titleFrames, 4, 20);
               if (menuBackground == null) {
                  menuBackground = loadSprite(6, "/46", false);
               }

               // Checks whether column 2 of the records row has reached 15, which turns on
               // extendedMode for the start-level screen and the unlock notice.
               if ((statistics = StatisticsStore.getStatistics())[1][2] >= 15) {
                  extendedMode = true;
               }

               setIconIndexes(6, 5);
            }

            if (event == 1) {
               moveCursor();
               // Key code 5 or digit 5 chooses the entry under the cursor. Key code 6 opens
               // options, and key code 7 asks to leave through dialog type 0.
               if (!isKeyPressed(16384) && !isKeyPressed(32)) {
                  if (isKeyPressed(32768)) {
                     playSound(9, false, -1);
                     queueScreen(9);
                  } else if (isKeyPressed(65536)) {
                     playSound(9, false, -1);
                     showDialog(22, 0);
                     queueScreen(15);
                  }
               } else {
                  playSound(9, false, -1);
                  // The top bits are masked off before comparing, so an entry id is matched
                  // whether or not it is flagged.
                  if ((menuEntries[cursorIndex] & 0xfffffff) == 59) {
                     // Entry 59 shows dialog type 4 until a game has been played. After that it
                     // opens the start-level screen, showing the unlock notice once first when
                     // extendedMode is on.
                     if (StatisticsStore.isFirstGameDone()) {
                        if (extendedMode && !StatisticsStore.isUnlockNoticeShown()) {
                           queueScreen(31);
                           StatisticsStore.setUnlockNoticeShown(true);
                           saveProgress();
                        } else {
                           queueScreen(26);
                        }
                     } else {
                        showDialog(70, 4);
                        queueScreen(15);
                     }
                  } else if ((menuEntries[cursorIndex] & 0xfffffff) == 60) {
                     queueScreen(8);
                  } else if ((menuEntries[cursorIndex] & 0xfffffff) == 57) {
                     queueScreen(24);
                  }
               }
            }

            if (event == 2) {
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               menuBackground.drawFrame(graphics, 0, 64, 0, 0);
               font.setPalette(0);
               drawMenu(graphics, icons, 64, 110, font, 5, 2);
               font.setPalette(5);
               font.drawString(graphics, getString(61).toUpperCase(), 3, language == 11 ? 150 : 154, 6);
               font.setPalette(5);
               font.drawString(graphics, getString(20).toUpperCase(), 126, language == 11 ? 150 : 154, 10);
               drawIcons(graphics);
            }

            // The cursor is saved in slot 0 so the menu reopens on the same entry.
            if (event == 3) {
               menuBackground = null;
               sprites[6] = null;
               cursorSaves[0] = cursorIndex;
            }
            return;
         // Screen 8 is the level select screen: 7 chapters of 10 levels each, plus a chapter mode
         // entered by moving above the first row.
         case 8:
            if (event == 0) {
               starTotal = StatisticsStore.getStarCount();
               levelRatings = StatisticsStore.getLevelRatings();
               int level = 0;

               // Finds the first locked level. For example, with levels 0..14 rated and 15 at 0,
               // the cursor lands on level 14 in chapter 1 and chapters 0 and 1 unlock. Coming
               // back from the briefing keeps the old cursor and only recomputes the chapters.
               while (level < 70) {
                  if (levelRatings[level] != 0) {
                     if (previousScreen != 27) {
                        // If every one of the 70 levels is rated, the loop runs to the end with
                        // the cursor on level 69 and all 7 chapters unlocked.
                        selectedCell = 69;
                     }

                     selectedChapter = selectedCell / 10;
                     highestChapter = 6;
                     ++level;
                     continue;
                  }

                  if (previousScreen != 27) {
                     // If level 0 itself is locked, this gives -1. Integer division still yields
                     // chapter 0 for both, so chapter 0 stays unlocked.
                     selectedCell = level - 1;
                  }

                  selectedChapter = selectedCell / 10;
                  highestChapter = (level - 1) / 10;
                  break;
               }

               for (int chapter = 0; chapter < 7; ++chapter) {
                  if (chapter <= highestChapter) {
                     unlocked[chapter] = true;
                  } else {
                     unlocked[chapter] = false;
                  }
               }

               chapterSelecting = false;
               if (unlocked[selectedChapter]) {
                  setIconIndexes(3, 0);
               } else {
                  setIconIndexes(-1, 0);
               }
            }

            if (event == 1) {
               // Key codes 5 and 6 and digit 5 confirm and key code 7 goes back; the other keys
               // move through levels or, in chapter mode, through chapters.
               if (!isKeyPressed(16384) && !isKeyPressed(32) && !isKeyPressed(32768)) {
                  if (isKeyPressed(65536)) {
                     playSound(19, false, -1);
                     queueScreen(7);
                  } else if (isKeyPressed(4112)) {
                     // In chapter mode, left and right wrap around chapters 0..6, and the right
                     // soft icon disappears on locked chapters.
                     if (chapterSelecting) {
                        if (selectedChapter > 0) {
                           --selectedChapter;
                        } else {
                           selectedChapter = 6;
                        }

                        if (unlocked[selectedChapter]) {
                           setIconIndexes(3, 0);
                           playSound(8, true, 100);
                        } else {
                           setIconIndexes(-1, 0);
                           playSound(8, true, 100);
                        }
                     } else if (selectedCell > selectedChapter * 10 && levelRatings[selectedCell - 1] >= 1) {
                        playSound(8, false, -1);
                        --selectedCell;
                     }
                  } else if (isKeyPressed(8256)) {
                     if (chapterSelecting) {
                        if (selectedChapter < 6) {
                           ++selectedChapter;
                        } else {
                           selectedChapter = 0;
                        }

                        if (unlocked[selectedChapter]) {
                           setIconIndexes(3, 0);
                           playSound(8, false, -1);
                        } else {
                           setIconIndexes(-1, 0);
                           playSound(8, false, -1);
                        }
                     } else if (selectedCell < (selectedChapter + 1) * 10 - 1 && levelRatings[selectedCell + 1] > 0) {
                        ++selectedCell;
                        playSound(8, false, -1);
                     } else if (selectedCell < (selectedChapter + 1) * 10 - 1) {
                        playSound(18, false, -1);
                     }
                  } else if (isKeyPressed(2304)) {
                     if (chapterSelecting) {
                        if (unlocked[selectedChapter]) {
                           chapterSelecting = false;
                           selectedCell = selectedChapter * 10;
                           playSoundEffect(8);
                        } else {
                           playSoundEffect(18);
                        }
                     } else {
                        // Down moves 3 levels. A move past the chapter's last level is undone, and
                        // a move onto a locked level is undone below, both with sound 18.
                        if ((selectedCell += 3) >= (selectedChapter + 1) * 10) {
                           if ((selectedCell -= 3) + 2 < (selectedChapter + 1) * 10 - 1) {
                              playSoundEffect(18);
                           }
                        } else if (levelRatings[selectedCell] != 0) {
                           playSoundEffect(8);
                        }

                        if (levelRatings[selectedCell] == 0) {
                           selectedCell -= 3;
                           playSoundEffect(18);
                        }
                     }
                  } else if (isKeyPressed(1028) && !chapterSelecting) {
                     playSoundEffect(8);
                     if ((selectedCell -= 3) < selectedChapter * 10) {
                        chapterSelecting = true;
                     }
                  }
               } else if (!chapterSelecting && unlocked[selectedChapter]) {
                  playSound(9, false, -1);
                  queueScreen(27);
               }
            }

            if (event == 2) {
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               font.setPalette(5);
               icons.drawFrame(graphics, chapterSelecting ? 83 : 76, 64, 0, 0);
               font.drawString(graphics, new StringBuffer().append(getString(108)).append(" ").append(selectedChapter + 1).toString(), 64, 5, 3);
               icons.drawFrame(graphics, chapterSelecting ? 12 : 9, 18, 5, 0);
               icons.drawFrame(graphics, chapterSelecting ? 13 : 10, 110, 5, 0);
               // Draws 10 level cells in rows of 3 at the x positions from Layout.columnX, 29 px
               // apart. An open level uses frame cell + 34, or + 44 under the cursor, and a locked
               // one cell + 24.
               if (unlocked[selectedChapter]) {
                  int[] columns = Layout.columnX;
                  int rowY = 30;
                  int inRow = 0;
                  int starHeight = icons.getFrameHeight(57);
                  int cellHeight = icons.getFrameHeight(34);

                  for (int cell = 0; cell < 10; ++cell) {
                     byte rating;
                     if ((rating = levelRatings[selectedChapter * 10 + cell]) >= 1) {
                        if (!chapterSelecting && cell == selectedCell % 10) {
                           icons.drawFrame(graphics, cell + 44, columns[cell % 3], rowY, 0);
                        } else {
                           icons.drawFrame(graphics, cell + 34, columns[cell % 3], rowY, 0);
                        }
                     } else {
                        icons.drawFrame(graphics, cell + 24, columns[cell % 3], rowY, 0);
                     }

                     // Three star slots under each cell. With rating r the middle slot uses frame
                     // 57 when r > 2, the left when r > 1 and the right when r > 3, so rating 3
                     // marks two slots.
                     icons.drawFrame(graphics, rating > 2 ? 57 : 58, columns[cell % 3], rowY + cellHeight / 2 + starHeight / 2, 0);
                     icons.drawFrame(graphics, rating > 1 ? 57 : 58, columns[cell % 3] - 12, rowY + cellHeight / 2 + starHeight / 2, 0);
                     icons.drawFrame(graphics, rating > 3 ? 57 : 58, columns[cell % 3] + 12, rowY + cellHeight / 2 + starHeight / 2, 0);
                     if (++inRow == 3) {
                        rowY += 29;
                        inRow = 0;
                     }
                  }
               } else {
                  icons.drawFrame(graphics, 73, 64, 80, 0);
                  font.setPalette(1);
                  font.drawString(graphics, getString(109), 64, 55, 3);
                  font.setPalette(5);
                  if (language == 11) {
                     icons.drawFrame(graphics, 57, 74, 75, 0);
                     font.drawString(graphics, new StringBuffer().append(levelThresholds[selectedChapter]).append(" x").toString(), 54, 75, 3);
                  } else {
                     icons.drawFrame(graphics, 57, 54, 75, 0);
                     font.drawString(graphics, new StringBuffer().append("x ").append(levelThresholds[selectedChapter]).toString(), 74, 75, 3);
                  }

                  short[] lines = font.wrapText(getString(110), 90);
                  font.setPalette(1);
                  font.drawWrapped(graphics, getString(110), lines, 64, 100, 0, -1, 3);
               }

               font.setPalette(5);
               if (language == 11) {
                  icons.drawFrame(graphics, 60, 69, 147, 0);
                  font.drawString(graphics, new StringBuffer().append(starTotal).append("x").toString(), 54, 147, 10);
               } else {
                  icons.drawFrame(graphics, 60, 59, 147, 0);
                  font.drawString(graphics, new StringBuffer().append("x ").append(starTotal).toString(), 74, 147, 6);
               }

               drawIcons(graphics);
            }
            return;
         // Screen 9 is the options menu. Toggle entries swap their id in menuEntries, so the label
         // and the next action follow the stored setting.
         case 9:
            if (event == 0) {
               setIconIndexes(3, 0);
               setMenuItems(2, optionItems, optionFrames, 7, 17);
               if (StatisticsStore.isSoundEnabled()) {
                  replaceEntry(18, 17);
               } else {
                  replaceEntry(17, 18);
               }

               if (ghostEnabled = StatisticsStore.isGhostEnabled()) {
                  replaceEntry(159, 158);
               } else {
                  replaceEntry(158, 159);
               }

               // Without a usable URL-OPERATOR property, entry 174 is removed: every later entry
               // shifts down one slot, the count drops, and the cursor and scroll are put back in
               // range.
               if (!isUrlOperatorSet()) {
                  boolean removed = false;

                  for (int index = 0; index < itemCount; ++index) {
                     if (menuEntries[index] == 174) {
                        menuEntries[index] |= 0x80000000;
                        removed = true;
                     }

                     if (removed) {
                        menuEntries[index] = menuEntries[index + 1];
                     }
                  }

                  if (removed) {
                     --itemCount;
                     if (cursorIndex > itemCount) {
                        cursorIndex = 0;
                     }

                     if (cursorIndex > visibleCount - 1) {
                        scrollTop = cursorIndex - (visibleCount - 1);
                     }
                  }
               }
            }

            if (event == 1) {
               moveCursor();
               if (!isKeyPressed(16384) && !isKeyPressed(32) && !isKeyPressed(32768)) {
                  if (isKeyPressed(65536)) {
                     playSound(19, false, -1);
                     queueScreen(7);
                  }
               } else if ((menuEntries[cursorIndex] & 0xfffffff) == 1) {
                  playSound(9, false, -1);
                  queueScreen(3);
               } else if ((menuEntries[cursorIndex] & 0xfffffff) == 17) {
                  // Turning the setting off calls stopSound instead of playing the confirm sound,
                  // since playSound ignores requests while soundEnabled is false.
                  replaceEntry(17, 18);
                  soundEnabled = false;
                  stopSound();
                  StatisticsStore.setSoundEnabled(soundEnabled);
               } else if ((menuEntries[cursorIndex] & 0xfffffff) == 18) {
                  replaceEntry(18, 17);
                  soundEnabled = true;
                  playSound(9, false, -1);
                  StatisticsStore.setSoundEnabled(soundEnabled);
               } else if ((menuEntries[cursorIndex] & 0xfffffff) == 158) {
                  replaceEntry(158, 159);
                  ghostEnabled = false;
                  playSound(9, false, -1);
                  StatisticsStore.setGhostEnabled(ghostEnabled);
               } else if ((menuEntries[cursorIndex] & 0xfffffff) == 159) {
                  replaceEntry(159, 158);
                  ghostEnabled = true;
                  playSound(9, false, -1);
                  StatisticsStore.setGhostEnabled(ghostEnabled);
               } else if ((menuEntries[cursorIndex] & 0xfffffff) == 64) {
                  playSound(9, false, -1);
                  queueScreen(23);
               } else if ((menuEntries[cursorIndex] & 0xfffffff) == 65) {
                  playSound(9, false, -1);
                  queueScreen(22);
               } else if ((menuEntries[cursorIndex] & 0xfffffff) == 174) {
                  // Plays the confirm sound and waits 300 ms before opening the operator URL.
                  playSound(9, true, 300);
                  AppBase.openUrl(AppBase.midlet.getAppProperty("URL-OPERATOR"));
               }
            }

            if (event == 2) {
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               font.setPalette(5);
               icons.drawFrame(graphics, 55, 64, 0, 0);
               font.drawString(graphics, getString(63).toUpperCase(), 64, 5, 3);
               drawMenu(graphics, icons, 64, 80, font, 0, 5);
               drawIcons(graphics);
            }

            // The cursor is saved in slot 2 for the next visit.
            if (event == 3) {
               cursorSaves[2] = cursorIndex;
            }
            return;
         // Screen 10 is active play. It runs the stage, the board view, the effects and the HUD.
         case 10:
            if (event == 0) {
               // Returning from the pause menu resumes the board if it needs it. Any other arrival
               // starts a new session, and if that session kept mode-4 progress the first-game
               // flag is cleared and saved.
               if (previousScreen == 11) {
                  if (boardView.isPaused()) {
                     boardView.unpause();
                  }
               } else if (this.prepareSession()) {
                  StatisticsStore.setFirstGameDone(false);
                  saveProgress();
               }

               boardView.resetAnimationPhase();
            }

            if (event == 1) {
               // Key code 6 pauses: sound stops, the pause sound plays with a 400 ms wait, and the
               // pause menu is queued.
               if (isKeyPressed(32768)) {
                  stopSound();
                  playSound(9, true, 400);
                  queueScreen(11);
                  return;
               }

               // A finished stage is scored, ended and stored, then saved. Only won levels outside
               // mode 4 add stars.
               if (boardStage.isFinished()) {
                  startLevel = StatisticsStore.getStartLevel();
                  if (boardStage.isWon() && selectedMode != 4) {
                     this.applyLevelScore();
                  }

                  boardStage.end();
                  boardStage.storeProgress();
                  if (selectedMode == 4) {
                     StatisticsStore.setFirstGameDone(true);
                  }

                  saveProgress();
                  queueScreen(13);
               } else {
                  // The effect stage advances only while the board view is not animating, so an
                  // effect never moves during a board animation.
                  boardStage.tick();
                  boardView.update(elapsedMillis);
                  if (!boardView.isCountingDown()) {
                     updateEffect();
                  }
               }

               // The bonus meter animates only while the stage's bonus is active: the left meter
               // in mode 0 and the right meter in mode 3.
               if (selectedMode == 0) {
                  if (boardStage.isBonusActive()) {
                     leftMeter.update();
                  }
               } else if (selectedMode == 3 && boardStage.isBonusActive()) {
                  rightMeter.update();
               }

               if (overlay != null) {
                  overlay.update();
               }

               updateSprites();
            }

            if (event == 2) {
               drawBoardBackground(graphics);
               boardView.paint(graphics);
               if (!boardView.isCountingDown()) {
                  boardStage.paint(graphics);
               }

               drawEffect(graphics);
               this.drawGameView(graphics);
               drawOverlays(graphics);
            }

            if (event == 3) {
               // Leaving an unfinished mode-4 game clears the stage's saved flag.
               if (selectedMode == 4 && !boardView.isFinished()) {
                  boardStage.setSaved(false);
               }

               // When pausing, pending bonus animations are dropped so they do not play after the
               // resume.
               if (nextScreen == 11) {
                  queueSize = 0;
                  currentAnimation = -1;
                  return;
               }
            }

            // When the app is hidden during play, progress is saved and the pause menu is queued,
            // so play is paused on return.
            if (event == 5) {
               saveProgress();
               queueScreen(11);
            }
            return;
         // Screen 11 is the pause menu. Its settings toggles work like the options menu.
         case 11:
            if (event == 0) {
               boardView.pause();
               // Sound is stopped only when arriving straight from play.
               if (previousScreen == 10) {
                  stopSounds();
               }

               setIconIndexes(3, 0);
               setMenuItems(1, pauseItems, pauseFrames, 7, 17);
               if (resetPauseCursor) {
                  cursorIndex = 0;
                  resetPauseCursor = false;
               }

               if (StatisticsStore.isSoundEnabled()) {
                  replaceEntry(18, 17);
               } else {
                  replaceEntry(17, 18);
               }

               if (ghostEnabled = StatisticsStore.isGhostEnabled()) {
                  replaceEntry(159, 158);
               } else {
                  replaceEntry(158, 159);
               }
            }

            if (event == 1) {
               moveCursor();
               // Key code 7 resumes play, going to the tutorial instead if it is still pending in
               // mode 4.
               if (!isKeyPressed(16384) && !isKeyPressed(32) && !isKeyPressed(32768)) {
                  if (isKeyPressed(65536)) {
                     playSound(19, true, 300);
                     if (StatisticsStore.isTutorialPending() && selectedMode == 4) {
                        queueScreen(19);
                     } else {
                        queueScreen(10);
                     }
                  }
               } else {
                  if ((menuEntries[cursorIndex] & 0xfffffff) == 17) {
                     soundEnabled = false;
                     replaceEntry(17, 18);
                     StatisticsStore.setSoundEnabled(false);
                  } else if ((menuEntries[cursorIndex] & 0xfffffff) == 18) {
                     replaceEntry(18, 17);
                     soundEnabled = true;
                     StatisticsStore.setSoundEnabled(true);
                  } else if ((menuEntries[cursorIndex] & 0xfffffff) == 158) {
                     replaceEntry(158, 159);
                     ghostEnabled = false;
                     StatisticsStore.setGhostEnabled(false);
                  } else if ((menuEntries[cursorIndex] & 0xfffffff) == 159) {
                     replaceEntry(159, 158);
                     ghostEnabled = true;
                     StatisticsStore.setGhostEnabled(true);
                  }

                  // The confirm sound plays after any toggle, so turning soundEnabled off
                  // silences it and turning it on plays it.
                  playSound(9, true, 300);
                  if ((menuEntries[cursorIndex] & 0xfffffff) == 26) {
                     if (StatisticsStore.isTutorialPending() && selectedMode == 4) {
                        queueScreen(19);
                     } else {
                        queueScreen(10);
                     }
                  } else if ((menuEntries[cursorIndex] & 0xfffffff) == 27) {
                     // Entry 27 asks through dialog type 5, entry 67 through type 1 and entry 68
                     // through type 3. Entry 64 opens the instructions.
                     showDialog(23, 5);
                     queueScreen(15);
                  } else if ((menuEntries[cursorIndex] & 0xfffffff) == 64) {
                     queueScreen(23);
                  } else if ((menuEntries[cursorIndex] & 0xfffffff) == 67) {
                     showDialog(21, 1);
                     queueScreen(15);
                  } else if ((menuEntries[cursorIndex] & 0xfffffff) == 68) {
                     showDialog(22, 3);
                     queueScreen(15);
                  }
               }
            }

            if (event == 2) {
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               font.setPalette(5);
               icons.drawFrame(graphics, 55, 64, 0, 0);
               font.drawString(graphics, getString(66), 64, 5, 3);
               drawMenu(graphics, icons, 64, 80, font, 0, 5);
               drawIcons(graphics);
            }

            if (event == 3) {
               cursorSaves[1] = cursorIndex;
            }
            return;
         case 13:
            handleGameOverScreen(event);
            return;
         // Screen 15 is the dialog. showDialog chooses its text and type, and the type decides
         // where each answer leads.
         case 15:
            if (event == 0 && sprites[16] == null) {
               loadSprite(16, "/69", false);
            }

            if (event == 2) {
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               int width = icons.getFrameWidth(71);
               int height = icons.getFrameHeight(71);
               icons.drawFrame(graphics, 71, 64, 80, 0);
               if (resultType == 2) {
                  icons.drawFrame(graphics, 56, 64, 80 - height / 2, 0);
               }

               short[] lines = font.wrapText(getString(resultText), width - 2);
               font.setPalette(1);
               font.drawWrapped(graphics, getString(resultText), lines, 64, 80, 0, -1, 3);
               if (resultIconLeft != -1) {
                  icons.drawFrame(graphics, resultIconLeft, 28, 147, 0);
               }

               if (resultIconRight != -1) {
                  icons.drawFrame(graphics, resultIconRight, 100, 147, 0);
               }
            }

            if (event == 1) {
               // inputState becomes 1 for key code 6 or digit 5 and 2 for key code 7. The value 3
               // is set only by key code 5, since digit 5 is caught by the first test.
               if (!isKeyPressed(32768) && !isKeyPressed(32)) {
                  if (isKeyPressed(65536)) {
                     if (resultType != 6 && (resultType == 0 || resultType == 3 || resultType == 5 || resultType == 4 || resultType == 1)) {
                        playSound(19, true, 300);
                     }

                     inputState = 2;
                  } else if (isKeyPressed(16384) || isKeyPressed(32)) {
                     inputState = 3;
                  }
               } else {
                  inputState = 1;
               }

               // Type 0 quits through screen 21, type 1 ends the session for the main menu, type 3
               // ends it and quits, type 5 replays the level, and types 1, 3 and 5 return to pause
               // on key code 7.
               switch (resultType) {
                  case 0:
                     if (inputState == 1) {
                        playSound(9, true, 300);
                        queueScreen(21);
                        break;
                     }

                     if (inputState == 2) {
                        queueScreen(7);
                     }
                     break;
                  case 1:
                     if (inputState == 1) {
                        endSession();
                        resetPauseCursor = true;
                        playSound(9, true, 300);
                        queueScreen(7);
                        playSoundEffect(0);
                        break;
                     }

                     if (inputState == 2) {
                        queueScreen(11);
                     }
                     break;
                  case 3:
                     if (inputState == 1) {
                        endSession();
                        playSound(9, true, 300);
                        queueScreen(21);
                        break;
                     }

                     if (inputState == 2) {
                        queueScreen(11);
                     }
                     break;
                  // Type 4 starts the tutorial game in mode 4 on confirm. Declining opens the
                  // start-level screen, or the unlock notice first if it is due.
                  case 4:
                     if (inputState == 1) {
                        playSound(9, true, 400);
                        resultPending = false;
                        tutorialChosen = true;
                        selectedMode = 4;
                        startGame();
                        break;
                     }

                     if (inputState == 2) {
                        tutorialChosen = false;
                        if (extendedMode && !StatisticsStore.isUnlockNoticeShown()) {
                           queueScreen(31);
                           markUnlockNoticeShown();
                           break;
                        }

                        resultPending = true;
                        queueScreen(26);
                     }
                     break;
                  case 5:
                     if (inputState == 1) {
                        playSound(9, true, 300);
                        queueScreen(10);
                        resultPending = true;
                        break;
                     }

                     if (inputState == 2) {
                        queueScreen(11);
                     }
                     break;
                  // Type 6 stores soundEnabled on or off and continues to screen 6 either way.
                  case 6:
                     if (inputState == 1) {
                        soundEnabled = true;
                        StatisticsStore.setSoundEnabled(true);
                        playSound(9, true, 300);
                        queueScreen(6);
                        break;
                     }

                     if (inputState == 2) {
                        soundEnabled = false;
                        StatisticsStore.setSoundEnabled(false);
                        queueScreen(6);
                     }
                     break;
                  // Type 7 opens the operator URL on confirm and returns to level select either
                  // way.
                  case 7:
                     if (inputState == 1) {
                        AppBase.openUrl(AppBase.midlet.getAppProperty("URL-OPERATOR"));
                        playSound(9, true, 300);
                        queueScreen(8);
                        break;
                     }

                     if (inputState == 2) {
                        queueScreen(8);
                     }
                     break;
                  default:
                     break;
               }
            }

            // Leaving clears the icons and the decision, so a stale answer cannot act in the next
            // dialog.
            if (event == 3) {
               resultIconLeft = -1;
               resultIconRight = -1;
               inputState = -1;
            }
            return;
         case 19:
            handleTutorialScreen(event);
            return;
         case 21:
            // Screen 21 only sets stopped, so run() ends its loop and destroys the MIDlet.
            stopped = true;
            return;
         // Screen 22 scrolls string 35 upward inside a clipped band, restarting from 135 once the
         // text has passed the top.
         case 22:
            if (event == 0) {
               playSoundEffect(0);
               setIconIndexes(-1, 0);
               aboutLines = font.wrapText(getString(35), 118);
               scrollOffset = 135;
               if (sprites[22] == null) {
                  loadSprite(22, "/75", false);
               }
            }

            if (event == 1) {
               int speed = 1;
               if (isKeyPressed(65536)) {
                  playSoundEffect(19);
                  // Going back returns to options if opened from there. After the last level (cell
                  // 70) with an operator URL set, dialog type 7 is shown; otherwise level select
                  // opens.
                  if (previousScreen == 9) {
                     queueScreen(9);
                  } else if (selectedCell == 70 && isUrlOperatorSet()) {
                     showDialog(175, 7);
                     queueScreen(15);
                  } else {
                     queueScreen(8);
                  }
               } else if (isKeyHeld(256) || isKeyHeld(2048)) {
                  speed = 2;
               }

               if (isKeyPressed(2048) || isKeyPressed(256)) {
                  playSoundEffect(8);
               }

               int textHeight = font.getTextHeight(aboutLines[0]);
               if (scrollOffset > -textHeight) {
                  scrollOffset -= speed;

                  try {
                     // The extra 50 ms sleep per frame slows the scroll on top of the normal frame
                     // interval.
                     Thread.sleep(50L);
                  } catch (Exception e) {
                  }
               } else {
                  scrollOffset = 135;
               }
            }

            if (event == 2) {
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               font.setPalette(5);
               icons.drawFrame(graphics, 55, 64, 0, 0);
               font.drawString(graphics, getString(31), 64, 5, 3);
               sprites[22].drawFrame(graphics, 139, 64, 25, 0);
               icons.drawFrame(graphics, 8, 64, 148, 0);
               drawIcons(graphics);
               graphics.setClip(0, 50, 128, 85);
               font.setPalette(0);
               font.drawWrapped(graphics, getString(35), aboutLines, 64, scrollOffset, 0, aboutLines[0] + 1, 17);
               graphics.setClip(0, 0, 128, 160);
            }
            return;
         // Screen 23 pages through 16 instruction texts, strings 41..56, clamped at both ends.
         case 23:
            if (event == 0) {
               setIconIndexes(-1, 0);
               instructionIndex = 0;
            }

            if (event == 1) {
               if (isKeyPressed(65536)) {
                  playSoundEffect(19);

                  try {
                     Thread.sleep(300L);
                  } catch (Exception e) {
                  }

                  if (previousScreen == 9) {
                     queueScreen(9);
                  } else {
                     queueScreen(11);
                  }
               } else if (isKeyPressed(4112)) {
                  if (--instructionIndex < 0) {
                     instructionIndex = 0;
                  } else {
                     playSoundEffect(8);
                  }
               } else if (isKeyPressed(8256)) {
                  if (++instructionIndex >= 16) {
                     instructionIndex = 15;
                  } else {
                     playSoundEffect(8);
                  }
               }
            }

            if (event == 2) {
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               icons.drawFrame(graphics, 55, 64, 0, 0);
               font.setPalette(5);
               font.drawString(graphics, getString(19), 64, 5, 3);
               icons.drawFrame(graphics, 62, 64, 70, 0);
               // Section title for each of the 16 pages: pages 0-2 use string 37, page 3 string
               // 38, and so on in groups.
               int[] titles = new int[]{37, 37, 37, 38, 60, 60, 60, 60, 39, 39, 39, 39, 40, 40, 40, 40};
               font.setPalette(1);
               font.drawString(graphics, getString(titles[instructionIndex]).toUpperCase(), 64, 17, 3);
               int width = icons.getFrameWidth(62);
               short[] lines = font.wrapText(getString(41 + instructionIndex), width - 5);
               font.drawWrapped(graphics, getString(41 + instructionIndex), lines, 64, 83, 0, -1, 3);
               String page = new StringBuffer().append("").append(instructionIndex + 1).append("/").append(16).toString();
               // Language 11 writes the page counter mirrored, with the total first.
               if (language == 11) {
                  page = new StringBuffer().append("16/").append(instructionIndex + 1).toString();
               }

               font.measureString(page);
               font.setPalette(5);
               font.drawString(graphics, page, 64, 153, 3);
               if (instructionIndex > 0) {
                  // The arrows are placed just outside the counter text, using the width
                  // measureString left in SpriteSheet.stringWidth.
                  icons.drawFrame(graphics, 9, 64 - SpriteSheet.stringWidth / 2 - 3, 153, 0);
               }

               if (instructionIndex < 15) {
                  icons.drawFrame(graphics, 10, 64 + SpriteSheet.stringWidth / 2 + 3, 153, 0);
               }

               drawIcons(graphics);
            }
            return;
         case 24:
            handleStatsScreen(event);
            return;
         case 26:
            handleStartLevelScreen(event);
            return;
         case 27:
            handleBriefingScreen(event);
            return;
         // Screen 28 shows the first image for 3 s, with the same hide-and-resume timing as screen
         // 2, then opens screen 2.
         case 28:
            if (event == 0) {
               ResourceReader reader = new ResourceReader("/1");
               splashStart = System.currentTimeMillis();
               titleImage = Image.createImage(reader.data, 0, reader.length);
            }

            if (event == 1 && System.currentTimeMillis() - splashStart >= 3000L && !paused) {
               queueScreen(2);
            }

            if (event == 2) {
               graphics.drawImage(titleImage, 64, 80, 3);
            }

            if (event == 3) {
               titleImage = null;
            }

            if (event == 4 && paused) {
               paused = false;
               splashStart = currentTime - splashStart;
            }

            if (event == 5 && !paused) {
               paused = true;
               splashStart = System.currentTimeMillis() - splashStart;
            }
            return;
         // Screen 29 shows the hint pages for a level over a dimmed game view. Left and right page
         // through them, and confirm starts play.
         case 29:
            if (event == 0) {
               if (sprites[22] == null) {
                  loadSprite(22, "/75", false);
               }

               if (sprites[24] == null) {
                  loadSprite(24, "/77", false);
               }

               if (sprites[38] == null) {
                  loadSprite(38, "/68", false);
               }

               loadChapterBackground();
               hintIndex = 0;
            }

            if (event == 3) {
               hintPages = null;
            }

            if (event == 1) {
               if (!isKeyPressed(16384) && !isKeyPressed(32)) {
                  if (isKeyPressed(4112)) {
                     if (hintPages.length > 0 && hintIndex > 0) {
                        --hintIndex;
                        playSoundEffect(8);
                     }
                  } else if (isKeyPressed(8256) && hintPages.length > 0 && hintIndex < hintPages.length - 1) {
                     ++hintIndex;
                     playSoundEffect(8);
                  }
               } else {
                  playSoundEffect(9);
                  queueScreen(10);
                  hintsPending = false;
               }
            }

            if (event == 2) {
               drawBoardBackground(graphics);
               this.drawGameView(graphics);
               // The board and HUD are drawn first, then covered by one translucent tile repeated
               // over the whole screen.
               fillBackground(-1358954496);
               drawBackground(graphics, 0, 0, 128, 160);
               icons.drawFrame(graphics, 76, 64, 0, 0);
               font.setPalette(5);
               font.drawString(graphics, getString(144), 64, 5, 3);
               icons.drawFrame(graphics, 82, 64, 80, 0);
               font.setPalette(1);
               // Each hint page p shows title string 91 + p, picture frame p of slot 38 and body
               // string 99 + p.
               font.drawString(graphics, getString(91 + hintPages[hintIndex]), 64, 30, 3);
               if (hintPages.length > 1) {
                  icons.drawFrame(graphics, 9, 44, 136, 0);
                  icons.drawFrame(graphics, 10, 84, 136, 0);
                  font.setPalette(0);
                  if (language != 11) {
                     font.drawString(graphics, new StringBuffer().append(hintIndex + 1).append("/").append(hintPages.length).toString(), 64, 136, 3);
                  } else {
                     font.drawString(graphics, new StringBuffer().append(hintPages.length).append("/").append(hintIndex + 1).toString(), 64, 136, 3);
                  }
               }

               sprites[38].drawFrame(graphics, hintPages[hintIndex], 64, 60, 0);
               short[] lines = font.wrapText(getString(99 + hintPages[hintIndex]), 123);
               font.setPalette(1);
               font.drawWrapped(graphics, getString(99 + hintPages[hintIndex]), lines, 64, 100, 0, -1, 3);
               font.setPalette(0);
               font.drawString(graphics, getString(15), 64, 150, 3);
            }
            return;
         case 30:
            handleChapterUnlocked(event);
            return;
         case 31:
            if (event == 0) {
               stopSound();
               setIconIndexes(3, -1);
            }

            if (event == 1 && isKeyPressed(32768)) {
               queueScreen(26);
            }

            if (event == 2) {
               sprites[16].drawFrame(graphics, 1, 0, 0, 0);
               icons.drawFrame(graphics, 73, 64, 80, 0);
               short[] lines = font.wrapText(getString(143), 80);
               font.setPalette(1);
               font.drawWrapped(graphics, getString(143), lines, 64, 80, 0, -1, 3);
               drawIcons(graphics);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Only records the switch, which runs at the next paint. Clearing the keys keeps the press that
    * caused the switch from also acting on the new screen.
    */
   private static void queueScreen(int screen) {
      nextScreen = screen;
      screenChanged = true;
      clearKeys();
   }

   public static void playSoundEffect(int sound) {
      playSound(sound, false, -1);
   }

   /**
    * Requests are dropped unless soundEnabled is true. A request replaces the pending one only
    * if nothing is pending or it has a lower priority number, and it always asks to play once.
    * With wait set, it starts at once and then sleeps delay ms.
    */
   private static void playSound(int sound, boolean wait, int delay) {
      if (sound >= 0 && sound < 31 && soundEnabled) {
         byte priority = soundPriorities[sound];
         if ((soundQueue & 0xff) == 255) {
            soundQueue = (soundQueue & ~0xffff) | sound | priority << 8 | 0x1000;
         } else if ((soundQueue >> 8 & 0xf) > priority) {
            soundQueue = (soundQueue & ~0xffff) | sound | priority << 8 | 0x1000;
         }

         // Keeps the most urgent request made since the player last went idle. playQueuedSound
         // resets it to priority 255.
         if (priority < soundSlot[1]) {
            soundSlot[0] = sound;
            soundSlot[1] = priority;
         }

         if (wait) {
            playQueuedSound();

            try {
               Thread.sleep(delay);
            } catch (Exception e) {
            }
         }
      }
   }

   public static void stopSounds() {
      stopSound();
   }

   public final void playerUpdate(Player player, String event, Object data) {
   }

   /**
    * Screen 26 chooses the starting level for mode 4 and shows the stored best level and best
    * score.
    */
   private void handleStartLevelScreen(int event) {
      if (event == 0) {
         if (sprites[22] == null) {
            loadSprite(22, "/75", false);
         }

         // The stored start level is clamped to 15, the highest value extendedMode allows.
         if ((startLevel = StatisticsStore.getStartLevel()) >= 16) {
            startLevel = 15;
         }

         if ((statistics = StatisticsStore.getStatistics())[1][2] >= 15) {
            extendedMode = true;
         }

         setIconIndexes(3, 0);
      }

      if (event == 1) {
         if (!isKeyPressed(32768) && !isKeyPressed(16384) && !isKeyPressed(32)) {
            if (isKeyPressed(65536)) {
               playSound(19, false, -1);
               queueScreen(7);
            } else if (isKeyPressed(4112)) {
               if (--startLevel < 0) {
                  startLevel = 0;
               } else {
                  playSound(8, false, -1);
               }
            } else if (isKeyPressed(8256)) {
               // The highest start level is 15 with extendedMode and 14 without. A step past it is
               // undone silently.
               if (++startLevel > (extendedMode ? 15 : 14)) {
                  --startLevel;
               } else {
                  playSound(8, false, -1);
               }
            }
         } else {
            // Confirming stores the start level, clears statistics row 0 and starts a mode-4 game.
            // Both branches do the same thing.
            playSound(9, true, 300);
            StatisticsStore.setStartLevel(startLevel);

            for (int index = 0; index < statistics[0].length; ++index) {
               statistics[0][index] = 0;
            }

            StatisticsStore.setStatistics(statistics);
            selectedMode = 4;
            if (StatisticsStore.isTutorialPending()) {
               startGame();
            } else {
               startGame();
            }
         }
      }

      if (event == 2) {
         sprites[16].drawFrame(graphics, 1, 0, 0, 0);
         icons.drawFrame(graphics, 55, 64, 0, 0);
         font.setPalette(5);
         font.drawString(graphics, getString(59), 64, 5, 3);
         sprites[22].drawFrame(graphics, 127, 64, 38, 0);
         font.setPalette(0);
         font.drawString(graphics, getString(135), 64, 50, 3);
         if (language == 11) {
            fontWide.drawString(graphics, new StringBuffer().append("").append(startLevel + 1).toString(), 64, 33, 3);
         } else {
            fontWide.drawString(graphics, new StringBuffer().append("").append(startLevel + 1).toString(), 64, 33, 3);
         }

         // Up to two smaller numbers are drawn on each side of the chosen one, 18 px apart, with
         // an arrow when more exist in that direction.
         if (startLevel > 0) {
            sprites[22].drawFrame(graphics, 129, 10, 33, 0);
            int x = 42;

            for (int row = startLevel - 1; row >= 0 && row >= startLevel - 2; --row) {
               font.drawString(graphics, new StringBuffer().append("").append(row + 1).toString(), x, 33, 3);
               x -= 18;
            }
         }

         if (startLevel < (extendedMode ? 15 : 14)) {
            sprites[22].drawFrame(graphics, 130, 118, 33, 0);
            int x = 84;

            for (int row = startLevel + 1; row <= (extendedMode ? 15 : 14) && row <= startLevel + 2; ++row) {
               font.drawString(graphics, new StringBuffer().append("").append(row + 1).toString(), x, 33, 3);
               x += 18;
            }
         }

         sprites[22].drawFrame(graphics, 126, 64, 100, 0);
         font.setPalette(1);
         font.drawString(graphics, getString(136), 64, 77, 3);
         font.setPalette(0);
         font.drawString(graphics, getString(137), 64, 104, 3);
         // Languages 9 and 11 draw the records in the normal font instead of fontWide.
         if (language != 11 && language != 9) {
            fontWide.setPalette(1);
            fontWide.drawString(graphics, new StringBuffer().append("").append(StatisticsStore.getBestLevel()).toString(), 64, 90, 3);
            fontWide.setPalette(0);
            fontWide.drawString(graphics, new StringBuffer().append("").append(StatisticsStore.getBestScore()).toString(), 64, 116, 3);
         } else {
            font.setPalette(1);
            font.drawString(graphics, new StringBuffer().append("").append(StatisticsStore.getBestLevel()).toString(), 64, 87, 3);
            font.setPalette(0);
            font.drawString(graphics, new StringBuffer().append("").append(StatisticsStore.getBestScore()).toString(), 64, 116, 3);
         }

         drawIcons(graphics);
      }

   }

   /**
    * Screen 27 is the level briefing. It loads the level record, builds its stage and lists the
    * goal, the limit and the available bonuses.
    */
   private void handleBriefingScreen(int event) {
      if (event == 0) {
         if (sprites[22] == null) {
            loadSprite(22, "/75", false);
         }

         if (sprites[27] == null) {
            loadSprite(27, "/80", false);
         }

         int level = selectedCell;
         // Each chapter file has one header byte, then per level an int size and that many bytes.
         // For example, level 23 reads file 2 and skips 3 records to reach its own.
         String path = levelResourcePaths[level / 10];
         ResourceReader reader;
         (reader = new ResourceReader(path)).readByte();
         int skipCount = level % 10;

         for (int skip = 0; skip < skipCount; ++skip) {
            int size = reader.readInt();
            reader.position += size;
         }

         int size;
         byte[] levelData = new byte[size = reader.readInt()];
         System.arraycopy(reader.data, reader.position, levelData, 0, size);
         boardBytes = levelData;
         // Walks the level header; the rows it turns into text are not used.
         int offset = 0;
         ++offset;
         ++offset;
         offset += 4;
         offset += 4;

         for (int index = 0; index < 3; ++index) {
            offset += 4;
         }

         for (int index = 0; index < 4; ++index) {
            offset += 4;
         }

         for (int index = 0; index < 4; ++index) {
            offset += 4;
         }

         for (int index = 0; index < 4; ++index) {
            offset += 4;
         }

         for (int index = 0; index < 4; ++index) {
            offset += 4;
         }

         ++offset;
         byte rowCount = levelData[86];

         for (int row = 0; row < rowCount; ++row) {
            String line = "";

            for (int column = 0; column < 10; ++column) {
               line = new StringBuffer().append(line).append(levelData[offset++]).append("\t").toString();
            }
         }

         // The stage is built here so that the briefing can read the mode and targets, and the
         // same stage is then played.
         selectedMode = (boardStage = BoardStage.create(boardView, boardBytes)).getMode();
         setIconIndexes(3, 0);
      }

      if (event == 1) {
         if (isKeyPressed(49184)) {
            playSound(9, true, 400);
            // Hint levels that are not yet rated above 1 set hint pages before starting, so the
            // loading screen routes to screen 29. Level 2 has two pages, the others one.
            if (needsHints(selectedCell)) {
               switch (selectedCell) {
                  case 2:
                     (hintPages = new int[2])[0] = 0;
                     hintPages[1] = 4;
                     hintsPending = true;
                     break;
                  case 12:
                     (hintPages = new int[1])[0] = 1;
                     hintsPending = true;
                     break;
                  case 13:
                     (hintPages = new int[1])[0] = 7;
                     hintsPending = true;
                     break;
                  case 20:
                     (hintPages = new int[1])[0] = 3;
                     hintsPending = true;
                     break;
                  case 21:
                     (hintPages = new int[1])[0] = 5;
                     hintsPending = true;
                     break;
                  case 30:
                     (hintPages = new int[1])[0] = 2;
                     hintsPending = true;
                     break;
                  case 31:
                     (hintPages = new int[1])[0] = 6;
                     hintsPending = true;
                     break;
                  default:
                     break;
               }

               startGame();
            } else {
               startGame();
            }
         } else if (isKeyPressed(65536)) {
            playSound(19, false, -1);
            queueScreen(8);
         }
      }

      if (event == 2) {
         sprites[16].drawFrame(graphics, 1, 0, 0, 0);
         icons.drawFrame(graphics, 81, 64, 0, 0);
         int iconX = 3;
         int labelX = 5;
         int valueX = 125;
         int labelAnchor = 4;
         int valueAnchor = 8;
         // Language 11 mirrors the layout: icons and labels move to the right edge and values to
         // the left, with the anchors swapped.
         if (language == 11) {
            iconX = 125;
            labelX = 123;
            valueX = 3;
            labelAnchor = 8;
            valueAnchor = 4;
         }

         int mode = boardStage.getMode();
         font.setPalette(5);
         font.drawString(graphics, getString(mode + 77), 74, 8, 3);
         font.setPalette(0);
         font.drawString(graphics, new StringBuffer().append("").append(selectedCell / 10 + 1).append("-").append(selectedCell % 10 + 1).toString(), 13, 8, 3);
         sprites[22].drawFrame(graphics, 140, iconX, 40, 0);
         font.drawString(graphics, getString(148), labelX, 40, labelAnchor | 2);
         // Modes 0 and 1 list the stage target; modes 2 and 3 show a fixed text instead.
         if (mode != 0 && mode != 1) {
            if (mode == 2 || mode == 3) {
               font.drawString(graphics, mode == 3 ? getString(157) : getString(156), valueX, 40, valueAnchor | 2);
            }
         } else {
            font.drawString(graphics, new StringBuffer().append("").append(boardStage.getTarget()).append(" ").append(getString(146)).toString(), valueX, 40, valueAnchor | 2);
         }

         String[] goalLabels = new String[]{"", getString(149), new StringBuffer().append(getString(147)).append(language == 1 ? " :" : ":").toString(), getString(151)};
         String[] goalUnits = new String[]{"", "s", "", new StringBuffer().append(" ").append(getString(146)).toString()};
         if (mode != 0) {
            sprites[22].drawFrame(graphics, 140, iconX, 55, 0);
            font.drawString(graphics, goalLabels[mode], labelX, 55, labelAnchor | 2);
            // Language 11 writes the unit before the value, except when selectedMode is 2 or 3.
            if (language == 11 && selectedMode != 3 && selectedMode != 2) {
               font.drawString(graphics, new StringBuffer().append("").append(goalUnits[mode]).append(" ").append(boardStage.getGoal()).toString(), valueX, 55, valueAnchor | 2);
            } else {
               font.drawString(graphics, new StringBuffer().append("").append(boardStage.getGoal()).append(" ").append(goalUnits[mode]).toString(), valueX, 55, valueAnchor | 2);
            }
         }

         int[] limits = boardStage.getLimits();
         String[] limitUnits = new String[]{getString(152), "s", getString(146), getString(146)};
         if (mode == 0) {
            sprites[22].drawFrame(graphics, 140, iconX, 55, 0);
            font.drawString(graphics, getString(150), labelX, 55, labelAnchor | 2);
            if (language == 9) {
               font.drawString(graphics, new StringBuffer().append(limitUnits[mode]).append(" < ").append(limits[0]).toString(), valueX, 55, valueAnchor | 2);
            } else {
               font.drawString(graphics, new StringBuffer().append("< ").append(limits[0]).append(" ").append(limitUnits[mode]).toString(), valueX, 55, valueAnchor | 2);
            }
         } else {
            sprites[22].drawFrame(graphics, 140, iconX, 70, 0);
            font.drawString(graphics, getString(150), labelX, 70, labelAnchor | 2);
            if (language == 11 && selectedMode != 3 && selectedMode != 2) {
               font.drawString(graphics, new StringBuffer().append("").append(limitUnits[mode]).append(" ").append(limits[0]).toString(), valueX, 70, valueAnchor | 2);
            } else {
               font.drawString(graphics, new StringBuffer().append("").append(limits[0]).append(" ").append(limitUnits[mode]).toString(), valueX, 70, valueAnchor | 2);
            }
         }

         font.setPalette(5);
         font.drawString(graphics, getString(153), 64, 95, 17);
         font.setPalette(0);
         sprites[22].drawFrame(graphics, 140, iconX, 114, 0);
         font.drawString(graphics, getString(154), labelX, 114, labelAnchor | 2);
         int bonusX = 92;
         int step = 10;
         if (language == 11) {
            bonusX = 40;
            step = -10;
         }

         int[] bonuses = boardStage.getBonusFlags();

         // One icon per bonus flag, frame index + 51 when the flag is set and + 59 when not,
         // stepping 10 px and leftward for language 11.
         for (int index = 0; index < bonuses.length; ++index) {
            if (bonuses[index] > 0) {
               sprites[27].drawFrame(graphics, index + 51, bonusX, 116, 0);
            } else {
               sprites[27].drawFrame(graphics, index + 59, bonusX, 116, 0);
            }

            bonusX += step;
         }

         sprites[22].drawFrame(graphics, 140, iconX, 128, 0);
         font.drawString(graphics, getString(155), labelX, 128, labelAnchor | 2);
         int itemX = 92;
         if (language == 11) {
            itemX = 40;
         }

         int[] items = boardStage.getItemFlags();

         for (int index = 0; index < items.length; ++index) {
            if (items[index] > 0) {
               sprites[27].drawFrame(graphics, index + 55, itemX, 130, 0);
            } else {
               sprites[27].drawFrame(graphics, index + 63, itemX, 130, 0);
            }

            itemX += step;
         }

         drawIcons(graphics);
      }

   }

   /**
    * Screen 19 is the scripted tutorial game in mode 4. tutorialStep goes 0 to 3, and boardRunning
    * decides whether the board simulation runs or the step's instruction is shown.
    */
   private void handleTutorialScreen(int event) {
      if (event == 0) {
         boardStage = BoardStage.create(boardView);
         boardView.setAutoPlay(true);
         this.prepareSession();

         // All 9 slots are preset to value 2 before the tutorial starts.
         for (int slot = 0; slot < 9; ++slot) {
            boardView.setCellAt(slot, (byte)2);
         }

         if (sprites[22] == null) {
            loadSprite(22, "/75", false);
         }

         if (sprites[24] == null) {
            loadSprite(24, "/77", false);
         }

         tutorialStep = 0;
         boardRunning = true;
      }

      if (event == 1) {
         // The simulation pauses as soon as the board goes idle, so the player sees each
         // instruction before the next action.
         if (boardView.isAtSpawnSpot()) {
            boardRunning = false;
         }

         // Step 2 ends when the soft drop is used. Step 3 then waits 80 frames, about 1.6 s at the 20
         // ms frame interval, before clearing the tutorial flag and starting normal play.
         if (boardView.softDropping && tutorialStep == 2) {
            boardRunning = false;
            ++tutorialStep;
            waitTimer = 80;
         }

         if (tutorialStep == 3 && --waitTimer <= 0) {
            StatisticsStore.setTutorialPending(false);
            boardView.setAutoPlay(false);
            queueScreen(10);
         }

         if (!isKeyPressed(32) && !isKeyPressed(16384)) {
            if (isKeyPressed(8256)) {
               // In step 1, each right press moves the slot on by one with sound 17. The press
               // made at slot 8 moves once more and advances to step 2.
               if (tutorialStep == 1) {
                  if (boardView.getPieceX() < 8) {
                     boardView.setPiecePosition(boardView.getPieceX() + 1, boardView.getPieceY());
                     playSound(17, false, -1);
                  } else {
                     boardView.setPiecePosition(boardView.getPieceX() + 1, boardView.getPieceY());
                     ++tutorialStep;
                     boardRunning = false;
                  }
               }
            } else if ((isKeyPressed(2304) || isKeyHeld(2304)) && tutorialStep == 2) {
               boardRunning = true;
            }
         } else if (tutorialStep == 0 && boardView.isAtSpawnSpot()) {
            tutorialStart = System.currentTimeMillis();
            boardRunning = true;
            ++tutorialRetries;
         }

         // The board runs only while boardRunning is set and the last pressed key is not key code 3
         // or digit 4.
         if (boardRunning && !isLastKey(4112)) {
            boardStage.tick();
            boardView.update(elapsedMillis);
            updateEffect();
            updateSprites();
            if (tutorialStep == 0 && tutorialRetries == 3) {
               ++tutorialStep;
            }
         }
      }

      if (event == 2) {
         drawBoardBackground(graphics);
         this.drawGameView(graphics);
         boardView.paint(graphics);
         boardStage.paint(graphics);
         drawEffect(graphics);
         drawOverlays(graphics);
         if (!boardRunning) {
            if (tutorialStep == 0) {
               // Between the first and third try, after 2 s, step 0 shows string 89 instead of the
               // step text.
               if (System.currentTimeMillis() - tutorialStart > 2000L && tutorialRetries > 0 && tutorialRetries < 3) {
                  font.setPalette(0);
                  short[] lines = font.wrapText(getString(89), 67);
                  font.drawWrapped(graphics, getString(89), lines, 64, 67, 0, -1, 3);
                  return;
               }

               font.setPalette(0);
               short[] lines = font.wrapText(getString(85 + tutorialStep), 67);
               font.drawWrapped(graphics, getString(85 + tutorialStep), lines, 64, 67, 0, -1, 3);
               return;
            }

            font.setPalette(0);
            short[] lines = font.wrapText(getString(85 + tutorialStep), 67);
            font.drawWrapped(graphics, getString(85 + tutorialStep), lines, 64, 67, 0, -1, 3);
         }
      }

   }

   private static boolean isUrlOperatorSet() {
      String url;
      // True only when the URL-OPERATOR property is present and is neither empty nor "0".
      if ((url = AppBase.midlet.getAppProperty("URL-OPERATOR")) != null && !url.equals("") && !url.equals("0")) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Prepares the stage before play. Mode 4 always gets a new endless stage and returns whether it
    * kept earlier progress. The level modes rebuild from boardBytes on a replay and otherwise
    * restart the current stage. Any leftover effect is released.
    */
   private boolean prepareSession() {
      effectState = -1;
      boolean keepProgress = false;
      if (selectedMode == 4) {
         boardStage = BoardStage.create(boardView);
         // Progress is kept on a replay, after a finished first game, while the tutorial is
         // pending, or when the last dialog ended with key code 7.
         if (resultPending || StatisticsStore.isFirstGameDone() || StatisticsStore.isTutorialPending() || inputState == 2) {
            if (resultPending) {
               // On a mode-4 replay the start level is written back, read from storage first if
               // none was chosen.
               if (startLevel == -1) {
                  startLevel = StatisticsStore.getStartLevel();
               }

               StatisticsStore.setStartLevel(startLevel);
            }

            keepProgress = true;
         }

         boardStage.enter(keepProgress);
         scoreFlash = 0;
      } else {
         if (resultPending) {
            releaseEffect();
            selectedMode = (boardStage = BoardStage.create(boardView, boardBytes)).getMode();
         }

         boardStage.restart();
      }

      if (activeEffect != null) {
         activeEffect.reset();
      }

      resultPending = false;
      return keepProgress;
   }

   /**
    * Ends the current game from a dialog. Mode 4 marks and stores its progress and saves, the
    * level modes drop their effect, and the stage reference is cleared, so a stage must exist when
    * this is called.
    */
   private static void endSession() {
      boardStage.end();
      if (selectedMode == 4) {
         boardStage.setSaved(true);
         boardStage.storeProgress();
         StatisticsStore.setFirstGameDone(false);
         saveProgress();
         startLevel = StatisticsStore.getStartLevel();
      } else {
         releaseEffect();
      }

      releaseMeters();
      clearSprites();
      boardStage = null;
   }

   /**
    * Turns the stage result into a level rating and stars, opens the next level and may open a new
    * chapter. For example, an old rating of 1 and getRating() of 2 give rating 3 and 2 new stars,
    * while an old rating of 3 and a new 4 add 1.
    */
   private void applyLevelScore() {
      byte rating = (byte)(boardStage.getRating() + 1);
      byte previous = StatisticsStore.getLevelRating(selectedCell);
      int gained = 0;
      if (previous <= 1) {
         gained = rating - 1;
      } else if (rating > previous) {
         gained = rating - previous;
      }

      StatisticsStore.setStarCount(starTotal += gained);
      StatisticsStore.setLevelRating(selectedCell, rating > previous ? rating : previous);
      int chapter = selectedCell / 10;
      // The next level opens only inside the same chapter and below level 69, and only if it was
      // still locked.
      if (selectedCell < 69 && StatisticsStore.getLevelRating(selectedCell + 1) == 0 && selectedCell + 1 < chapter * 10 + 10) {
         StatisticsStore.setLevelRating(selectedCell + 1, (byte)1);
      }

      boolean found = false;

      // Looks for the first locked chapter after the current one. If there is none, chapter stays
      // the current, unlocked chapter and nothing changes below.
      for (int next = chapter + 1; next < 7 && !found; ++next) {
         if (!unlocked[next]) {
            chapter = next;
            found = true;
         }
      }

      // A locked chapter opens when the star total reaches its threshold and every level of the
      // chapter before it has a rating above 1. Its first level becomes rated 1.
      if (starTotal >= levelThresholds[chapter] && !unlocked[chapter]) {
         int first;
         int level = first = (chapter - 1) * 10;
         boolean complete;

         while (true) {
            if (level >= first + 10) {
               complete = true;
               break;
            }

            if (StatisticsStore.getLevelRating(level) <= 1) {
               complete = false;
               break;
            }

            ++level;
         }

         if (complete) {
            StatisticsStore.setLevelRating(chapter * 10, (byte)1);
            unlocked[chapter] = true;
            levelUnlocked = true;
         }
      }
   }

   /**
    * Screen 13 shows the result of a finished game and routes on: next level, chapter unlock,
    * level select or replay for levels, and menu or replay for mode 4.
    */
   private void handleGameOverScreen(int event) {
      if (event == 0) {
         stopSound();
         ensureSprite(1, true);
         loadSprite(33, "/66", true);
         if (selectedMode == 4) {
            statistics = StatisticsStore.getStatistics();
            // In mode 4, while the unlock notice is due, only the confirm icon is shown, and the
            // notice is drawn in place of the score page.
            if (shouldShowUnlockNotice()) {
               setIconIndexes(3, -1);
            } else {
               setIconIndexes(2, 0);
            }

            playSound(1, false, -1);
         } else if (boardStage.isWon()) {
            playSound(1, false, -1);
            setIconIndexes(3, 0);
         } else {
            playSound(2, false, -1);
            setIconIndexes(2, 4);
         }
      }

      if (event == 1) {
         if (isKeyPressed(65536)) {
            playSound(19, true, 300);
            // Going back after a won level opens screen 30 if a chapter just opened and level
            // select otherwise. Meters and gameplay sprites are freed when back leaves the screen;
            // on a due unlock notice it stays, and a replay from there still needs them.
            if (selectedMode != 4 && boardStage.isWon()) {
               if (levelUnlocked) {
                  queueScreen(30);
               } else {
                  playSound(9, true, 300);
                  queueScreen(8);
               }
            } else if (selectedMode == 4) {
               if (!shouldShowUnlockNotice()) {
                  queueScreen(7);
               }
            } else {
               queueScreen(7);
            }

            if (screenChanged) {
               releaseMeters();
               clearSprites();
            }
         } else if (isKeyPressed(32768) || isKeyPressed(16384) || isKeyPressed(32)) {
            playSound(9, true, 300);
            if (selectedMode == 4) {
               // Confirming the notice marks it shown and saves it, so the next frame draws the
               // score page.
               if (shouldShowUnlockNotice()) {
                  StatisticsStore.setUnlockNoticeShown(true);
                  saveProgress();
                  setIconIndexes(2, 0);
               } else {
                  resultPending = true;
                  queueScreen(10);
               }
            } else if (boardStage.isWon()) {
               ++selectedCell;
               if (levelUnlocked && selectedCell < 70) {
                  queueScreen(30);
               } else if (selectedCell == 70) {
                  queueScreen(22);
               } else if (selectedCell % 10 == 0) {
                  --selectedCell;
                  queueScreen(8);
               } else {
                  queueScreen(27);
               }
            } else {
               resultPending = true;
               queueScreen(10);
            }
         }
      }

      if (event == 2) {
         sprites[16].drawFrame(graphics, 1, 0, 0, 0);
         if (selectedMode == 4) {
            if (shouldShowUnlockNotice()) {
               icons.drawFrame(graphics, 73, 64, 80, 0);
               short[] lines = font.wrapText(getString(143), 80);
               font.setPalette(1);
               font.drawWrapped(graphics, getString(143), lines, 64, 80, 0, -1, 3);
            } else {
               PlayScreen endless = (PlayScreen)boardStage;
               int labelX = 8;
               int valueX = 117;
               int rowY = 38;
               int labelAnchor = 4;
               int valueAnchor = 8;
               if (language == 11) {
                  labelX = 117;
                  valueX = 8;
                  labelAnchor = 8;
                  valueAnchor = 4;
               }

               int score = endless.pendingScore;
               int bestScore = statistics[1][0];
               int level = endless.totalScore;
               int bestLevel = statistics[1][1];
               // A new record, either the best score or best level matched with a value above 0,
               // gets a heading frame and text. Otherwise the stored records are listed below the
               // run's values.
               if (score >= bestScore && score > 0 || level >= bestLevel && level > 0) {
                  icons.drawFrame(graphics, 78, 64, 5, 0);
                  font.setPalette(0);
                  font.drawString(graphics, getString(71), 64, 15, 3);
               } else {
                  icons.drawFrame(graphics, 77, 64, 5, 0);
                  font.setPalette(0);
                  font.drawString(graphics, getString(125), 64, 15, 3);
                  font.setPalette(0);
                  font.drawString(graphics, getString(142), 64, 90, 3);
                  icons.drawFrame(graphics, 80, 64, 120, 0);
                  font.setPalette(5);
                  font.drawString(graphics, getString(138), labelX, 110, 2 | labelAnchor);
                  font.drawString(graphics, getString(139), labelX, 125, 2 | labelAnchor);
                  font.setPalette(2);
                  font.drawString(graphics, new StringBuffer().append("").append(statistics[1][0]).toString(), valueX, 110, 2 | valueAnchor);
                  font.drawString(graphics, new StringBuffer().append("").append(statistics[1][1]).toString(), valueX, 125, 2 | valueAnchor);
               }

               // Three rows of this run's values, 12 px apart with 2 px more after the second row,
               // from labels 138..140.
               for (int row = 0; row < 3; ++row) {
                  font.setPalette(row < 3 ? 0 : 5);
                  font.drawString(graphics, getString(row + 138), labelX, rowY, 2 | labelAnchor);
                  font.setPalette(0);
                  if (row == 0) {
                     font.drawString(graphics, new StringBuffer().append("").append(endless.getScore()).toString(), valueX, rowY, 2 | valueAnchor);
                  } else if (row == 1) {
                     font.drawString(graphics, new StringBuffer().append("").append(endless.totalScore).toString(), valueX, rowY, 2 | valueAnchor);
                  } else if (row == 2) {
                     font.drawString(graphics, new StringBuffer().append("").append(boardStage.getPlayTime()).toString(), valueX, rowY, 2 | valueAnchor);
                  }

                  rowY += 12;
                  if (row == 1) {
                     rowY += 2;
                  }
               }
            }
         } else if (boardStage.isWon()) {
            icons.drawFrame(graphics, 68, 64, 63, 0);
            int result;
            if (selectedMode == 3) {
               result = boardStage.getProgress();
            } else {
               result = boardStage.getScore();
            }

            if (language != 9 && language != 11) {
               fontSmall.setPalette(0);
               fontSmall.drawString(graphics, getString(126), 64, 61, 3);
               fontSmall.drawString(graphics, new StringBuffer().append("").append(result).toString(), 64, 83, 3);
            } else {
               font.setPalette(0);
               font.drawString(graphics, getString(126), 64, 61, 3);
               font.drawString(graphics, new StringBuffer().append("").append(result).toString(), 64, 83, 3);
            }

            font.setPalette(5);
            if (language == 11) {
               font.drawString(graphics, new StringBuffer().append(getString(127)).append(": ").toString(), 64, 98, 6);
            } else {
               font.drawString(graphics, new StringBuffer().append(getString(127)).append(": ").toString(), 64, 98, 10);
            }

            int stars;
            // A negative star count is shown as one star. Stars step 12 px, leftward for language
            // 11.
            if ((stars = boardStage.getRating()) < 0) {
               stars = 1;
            }

            int starX = 64 + (language == 11 ? -8 : 8);

            for (int index = 0; index < stars; ++index) {
               icons.drawFrame(graphics, 57, starX, 98, 0);
               if (language == 11) {
                  starX -= 12;
               } else {
                  starX += 12;
               }
            }
         } else {
            icons.drawFrame(graphics, 74, 64, 80, 0);
            if (language != 9 && language != 11) {
               fontSmall.setPalette(0);
               fontSmall.drawString(graphics, getString(122), 64, 65, 3);
            } else {
               font.setPalette(0);
               font.drawString(graphics, getString(122), 64, 62, 3);
            }

            short[] lines = font.wrapText(getString(121), 100);
            font.setPalette(1);
            font.drawWrapped(graphics, getString(121), lines, 64, 86, 0, -1, 3);
         }

         drawIcons(graphics);
      }

      if (event == 3) {
         stopSound();
         hintsPending = false;
      }

   }

   private static void markUnlockNoticeShown() {
      StatisticsStore.setUnlockNoticeShown(true);
      saveProgress();
   }

   /**
    * True while the notice has not been shown and statistics[1][2] is at least 15. statistics must
    * be loaded first.
    */
   private static boolean shouldShowUnlockNotice() {
      if (!StatisticsStore.isUnlockNoticeShown() && statistics[1][2] >= 15) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Screen 24 switches between the high-score table and the stats pages with left or right. Up
    * and down scroll the stats rows.
    */
   private void handleStatsScreen(int event) {
      if (event == 0) {
         setIconIndexes(-1, 0);
         if (sprites[22] == null) {
            loadSprite(22, "/75", false);
         }

         if (statNames == null || highScores == null || statsTimes == null) {
            statNames = StatisticsStore.getHighScoreNames();
            highScores = StatisticsStore.getHighScores();
            statsTimes = StatisticsStore.getHighScoreTimes();
         }

         statistics = StatisticsStore.getStatistics();
         showStats = false;
      }

      if (event == 1) {
         if (isKeyPressed(65536)) {
            playSound(19, false, -1);
            queueScreen(7);
         } else if (isKeyPressed(4112)) {
            playSound(8, false, -1);
            showStats = !showStats;
         } else if (isKeyPressed(8256)) {
            playSound(8, false, -1);
            showStats = !showStats;
         } else if (isKeyPressed(1028)) {
            if (showStats && statsScroll > 0) {
               playSound(8, false, -1);
            }

            if (--statsScroll < 0) {
               statsScroll = 0;
            }
         } else if (isKeyPressed(2304)) {
            if (showStats) {
               playSound(8, false, -1);
            }

            // The scroll goes from 0 to 25 and wraps back to 0 from the last row, while up stops
            // at 0.
            if (++statsScroll >= 26) {
               statsScroll = 0;
            }
         }
      }

      if (event == 2) {
         sprites[16].drawFrame(graphics, 1, 0, 0, 0);
         if (showStats) {
            sprites[22].drawFrame(graphics, 132, 64, 20, 0);
            int x = 10;
            int y = 60;
            int anchor = 4;
            if (language == 11) {
               x = 105;
               anchor = 8;
            }

            String[] labels = new String[]{
               getString(138),
               getString(139),
               getString(160),
               getString(162),
               getString(163),
               getString(164),
               getString(165),
               getString(166),
               getString(167),
               getString(168),
               getString(169),
               getString(170),
               getString(171),
               getString(161),
               getString(172),
               getString(162),
               getString(163),
               getString(164),
               getString(165),
               getString(166),
               getString(167),
               getString(168),
               getString(169),
               getString(170),
               getString(171),
               getString(161)
            };
            font.setPalette(5);
            // The heading switches at row 14, where the rows change from statistics[1] to
            // statistics[2].
            font.drawString(graphics, statsScroll >= 14 ? getString(131) : getString(132), 64, 44, 3);
            if (statsScroll > 0) {
               icons.drawFrame(graphics, 11, 118, 42, 0);
            }

            icons.drawFrame(graphics, 8, 118, 137, 0);
            int end = statsScroll + 4;

            // Four rows are drawn from the scroll position, 22 px apart, with the value 10 px
            // under each label. A zero or negative value is shown as "-".
            for (int index = statsScroll; index < end && index < 26; ++index) {
               font.setPalette(5);
               font.drawString(graphics, labels[index], x, y, 2 | anchor);
               String value;
               if (index < 14) {
                  if (statistics[1][statIndexes[index]] > 0) {
                     // Column 2 is printed as it is; every other value goes through
                     // RandomUtil.formatNumber.
                     if (statIndexes[index] == 2) {
                        value = new StringBuffer().append("").append(statistics[1][statIndexes[index]]).toString();
                     } else {
                        value = RandomUtil.formatNumber(new StringBuffer().append("").append(statistics[1][statIndexes[index]]).toString());
                     }
                  } else {
                     value = "-";
                  }

                  font.drawString(graphics, value, x, y + 10, 2 | anchor);
               } else {
                  if (statistics[2][statIndexes[index]] > 0) {
                     value = RandomUtil.formatNumber(new StringBuffer().append("").append(statistics[2][statIndexes[index]]).toString());
                  } else {
                     value = "-";
                  }

                  font.drawString(graphics, value, x, y + 10, 2 | anchor);
               }

               y += 22;
            }
         } else {
            sprites[22].drawFrame(graphics, 131, 64, 20, 0);
            drawHighScores(graphics);

            for (int index = 0; index < 3; ++index) {
               if (language == 11) {
                  sprites[22].drawFrame(graphics, index + 134, 120, this.medalTop + index * this.medalSpacing, 0);
               } else {
                  sprites[22].drawFrame(graphics, index + 134, 10, this.medalTop + index * this.medalSpacing, 0);
               }
            }
         }

         font.setPalette(5);
         icons.drawFrame(graphics, 55, 64, 0, 0);
         font.drawString(graphics, getString(34), 64, 5, 3);
         icons.drawFrame(graphics, 9, 10, 10, 0);
         icons.drawFrame(graphics, 10, 118, 10, 0);
         font.setPalette(0);
         font.drawString(graphics, getString(133), 35, 28, 3);
         font.drawString(graphics, getString(134), 93, 28, 3);
         drawIcons(graphics);
      }

      if (event == 3) {
         statistics = null;
      }

   }

   /**
    * Draws up to 7 rows from the stored table and puts the player's best score in front of the
    * first entry it beats, once. For example, best 500 against 900, 700, 400 gives 900, 700, 500,
    * 400, with the last table entry pushed off.
    */
   private static void drawHighScores(Graphics g) {
      int rowY = 53;
      font.setPalette(5);
      if (language == 11) {
         font.drawString(g, getString(128), 110, 42, 10);
         font.drawString(g, getString(130), 63, 42, 10);
      } else {
         font.drawString(g, getString(128), 17, 42, 6);
         font.drawString(g, getString(130), 105, 42, 10);
      }

      int drawn = 0;
      boolean playerShown = false;
      font.setPalette(0);

      for (int entry = 0; entry < 7 && drawn < 7; ++entry) {
         if (StatisticsStore.getBestScore() > highScores[entry] && !playerShown) {
            font.setPalette(2);
            // Every second row gets the stripe frame 133 and palette 5 instead of palette 2.
            if (drawn % 2 != 0) {
               sprites[22].drawFrame(g, 133, 64, rowY, 0);
               font.setPalette(5);
            }

            if (language == 11) {
               font.drawString(g, getString(58), 110, rowY, 10);
               font.drawString(g, new StringBuffer().append("").append(StatisticsStore.getBestScore()).toString(), 63, rowY, 10);
            } else {
               font.drawString(g, getString(58), 17, rowY, 6);
               font.drawString(g, new StringBuffer().append("").append(StatisticsStore.getBestScore()).toString(), 105, rowY, 10);
            }

            ++drawn;
            rowY += 13;
            playerShown = true;
         }

         if (drawn < 7) {
            font.setPalette(2);
            if (drawn % 2 != 0) {
               sprites[22].drawFrame(g, 133, 64, rowY, 0);
               font.setPalette(5);
            }

            if (language == 11) {
               font.drawString(g, StatisticsStore.getName(statNames[entry]), 110, rowY, 10);
               font.drawString(g, new StringBuffer().append("").append(highScores[entry]).toString(), 63, rowY, 10);
            } else {
               font.drawString(g, StatisticsStore.getName(statNames[entry]), 17, rowY, 6);
               font.drawString(g, new StringBuffer().append("").append(highScores[entry]).toString(), 105, rowY, 10);
            }

            rowY += 13;
            ++drawn;
         }
      }

   }

   /**
    * A level gets hint pages only when it is listed in hintLevels and its rating is still at most
    * 1, so the hints show until the level earns a star. levelRatings must already be loaded.
    */
   private static boolean needsHints(int level) {
      for (int index = 0; index < hintLevels.length; ++index) {
         if (level == hintLevels[index] && levelRatings[level] <= 1) {
            return true;
         }
      }

      return false;
   }

   /**
    * Screen 30 announces a newly opened chapter. Confirm goes to its first briefing and key code 7
    * to level select.
    */
   private static void handleChapterUnlocked(int event) {
      if (event == 0) {
         playSound(3, false, -1);
         levelRatings = StatisticsStore.getLevelRatings();

         // Puts the cursor on the last rated level before the first locked one. If none of the
         // first 100 entries is locked, the cursor stays at level 99 and chapter 9.
         for (int level = 0; level < 100; ++level) {
            if (levelRatings[level] == 0) {
               selectedChapter = (selectedCell = level - 1) / 10;
               break;
            }

            selectedCell = 99;
            selectedChapter = 9;
         }
      }

      if (event == 3) {
         levelUnlocked = false;
      }

      if (event == 1) {
         if (!isKeyPressed(32768) && !isKeyPressed(32)) {
            if (isKeyPressed(65536)) {
               playSound(19, false, -1);
               queueScreen(8);
            }
         } else {
            playSound(9, false, -1);
            queueScreen(27);
         }
      }

      if (event == 2) {
         sprites[16].drawFrame(graphics, 1, 0, 0, 0);
         icons.drawFrame(graphics, 73, 64, 80, 0);
         short[] lines = font.wrapText(getString(112), 80);
         font.setPalette(1);
         font.drawWrapped(graphics, getString(112), lines, 64, 55, 0, -1, 3);
         icons.drawFrame(graphics, 75, 64, 80, 0);
         font.setPalette(0);
         font.drawString(graphics, new StringBuffer().append("").append(selectedChapter + 1).toString(), 64, 80, 3);
         short[] moreLines = font.wrapText(getString(111), 80);
         font.setPalette(1);
         font.drawWrapped(graphics, getString(111), moreLines, 64, 105, 0, -1, 3);
         icons.drawFrame(graphics, 3, 28, 147, 0);
         icons.drawFrame(graphics, 4, 100, 147, 0);
      }

   }

   /**
    * Draws the background for the mode or chapter, using the slots kept loaded by game step 2 and
    * loadChapterBackground.
    */
   private static void drawBoardBackground(Graphics g) {
      if (selectedMode == 4) {
         sprites[17].drawFrame(g, 0, 29, 9, 0);
      } else if (selectedChapter < 2) {
         sprites[18].drawFrame(g, 0, 29, 9, 0);
      } else if (selectedChapter < 4) {
         sprites[19].drawFrame(g, 0, 29, 9, 0);
      } else if (selectedChapter < 6) {
         sprites[20].drawFrame(g, 0, 29, 9, 0);
      } else {
         sprites[21].drawFrame(g, 0, 29, 9, 0);
      }

   }

   private static void drawLeftHud(Graphics g) {
      font.setPalette(7);
      font.drawString(g, getString(118), 14, 10, 3);
      boardView.drawHeldPiece(g);
   }

   /**
    * In mode 4, while scoreFlash counts down from 80, string 173 blinks 10 frames on and 10 off
    * instead of the score. Mode 4 shows the score plus the extra score, and the other modes show
    * the plain score.
    */
   private static void drawScoreLine(Graphics g) {
      if (scoreFlash >= 0 && selectedMode == 4) {
         if (scoreFlash-- % 20 < 10) {
            font.setPalette(5);
            font.drawString(g, getString(173), 64, 4, 3);
         }

         return;
      }

      font.setPalette(0);
      if (selectedMode == 4) {
         font.drawString(g, new StringBuffer().append("").append(boardStage.getScore() + boardStage.getExtraScore()).toString(), 64, 4, 3);
         return;
      }

      font.drawString(g, new StringBuffer().append("").append(boardStage.getScore()).toString(), 64, 4, 3);
   }

   private static void drawMarker(Graphics g, int x) {
      // The marker frame is 92 plus the stage's level icon minus 1, always drawn at x 14; the x
      // argument is not read.
      int frame = 92 + boardStage.getLevelIcon() - 1;
      sprites[22].drawFrame(g, frame, 14, 69, 0);
   }

   /**
    * Draws score/target with the target replaced by progress in mode 3. Language 11 swaps the two
    * sides of the slash.
    */
   private static void drawScore(Graphics g) {
      font.setPalette(5);
      font.drawString(g, "/", 64, 4, 3);
      if (language == 11) {
         font.setPalette(0);
         font.drawString(g, new StringBuffer().append("").append(boardStage.getScore()).toString(), 69, 4, 6);
         font.setPalette(6);
         font.drawString(g, new StringBuffer().append("").append(selectedMode == 3 ? boardStage.getProgress() : boardStage.getTarget()).toString(), 59, 4, 10);
         return;
      }

      font.setPalette(0);
      font.drawString(g, new StringBuffer().append("").append(boardStage.getScore()).toString(), 59, 4, 10);
      font.setPalette(6);
      font.drawString(g, new StringBuffer().append("").append(selectedMode == 3 ? boardStage.getProgress() : boardStage.getTarget()).toString(), 69, 4, 6);
   }

   private static void releaseMeters() {
      leftMeter = null;
      rightMeter = null;
   }

   /**
    * Draws the HUD panels and the mode-specific values over the board, then the effect overlay
    * while an effect is running and the board is not animating.
    */
   private void drawGameView(Graphics g) {
      sprites[22].drawFrame(g, 0 + selectedMode, 0, 0, 0);
      // The icon at the bottom left is hidden only during the mode-4 tutorial.
      if (!StatisticsStore.isTutorialPending() || selectedMode != 4) {
         sprites[30].drawFrame(g, 7, 14, 157, 0);
      }

      font.setPalette(7);
      font.drawString(g, getString(119), 116, 10, 3);
      boardView.drawQueue(g);
      switch (selectedMode) {
         case 0:
            drawLeftHud(g);
            drawScore(g);
            drawMarker(g, 14);
            sprites[27].drawFrame(g, 122, 10, 95, 0);
            font.setPalette(5);
            font.drawString(g, new StringBuffer().append(" ").append(boardStage.getMoveCount()).toString(), 18, 94, 3);
            if (boardStage.isBonusActive()) {
               leftMeter.draw(g, 0);
            }
            break;
         case 1:
            drawLeftHud(g);
            drawMarker(g, 14);
            font.setPalette(4);
            if (language == 11) {
               font.drawString(g, new StringBuffer().append("s ").append(boardStage.getTimeLeft()).toString(), 14, 45, 3);
            } else {
               font.drawString(g, new StringBuffer().append(boardStage.getTimeLeft()).append(" s").toString(), 14, 45, 3);
            }

            drawScore(g);
            break;
         case 2:
            drawScoreLine(g);
            font.setPalette(7);
            font.drawString(g, getString(120), 14, 10, 3);
            fontTall.setPalette(4);
            fontTall.drawString(g, new StringBuffer().append("").append(boardStage.getRemaining() < 0 ? 0 : boardStage.getRemaining()).toString(), 14, 32, 3);
            drawMarker(g, 14);
            break;
         case 3:
            drawScoreLine(g);
            drawLeftHud(g);
            drawMarker(g, 14);
            sprites[22].drawFrame(g, 137, 114, 110, 0);
            g.setColor(65280);
            // The mode-3 gauge is 29 px tall and fills from the bottom. For example, progress 10
            // of goal 40 gives 10 * 29 / 40 = 7 px starting at y 123.
            int fill = boardStage.getProgress() * 29 / boardStage.getGoal();
            g.fillRect(112, 101 + (29 - fill), 5, fill);
            font.setPalette(5);
            font.drawString(g, new StringBuffer().append("").append(boardStage.getProgress()).toString(), 114, 140, 3);
            if (boardStage.isBonusActive()) {
               rightMeter.draw(g, 0);
            }
            break;
         case 4:
            drawScoreLine(g);
            drawLeftHud(g);
            font.setPalette(5);
            font.drawString(g, getString(24), 14, 40, 3);
            font.drawString(g, new StringBuffer().append("").append(boardView.getLevel() + 1).toString(), 14, 55, 3);
            font.setPalette(7);
            font.drawString(g, getString(117), 14, 68, 3);
            font.drawString(g, new StringBuffer().append("").append(boardView.getTotalLines()).toString(), 14, 83, 3);
            break;
         default:
            break;
      }

      if (overlay != null && isEffectRunning() && !boardView.isCountingDown()) {
         overlay.draw(g, 0);
      }

   }

   /**
    * Writes the settings into StatisticsStore, lets a current stage store its progress, then saves
    * once.
    */
   public static void saveProgress() {
      StatisticsStore.setLanguage(language);
      StatisticsStore.setSoundEnabled(soundEnabled);
      StatisticsStore.setGhostEnabled(ghostEnabled);
      if (boardStage != null) {
         boardStage.storeProgress();
      }

      StatisticsStore.save();
   }

   /**
    * A press adds to heldKeys at once and cancels a pending delayed release of the same key.
    */
   protected final void keyPressed(int keyCode) {
      int key = mapKeyCode(keyCode);
      heldKeys |= key;
      lastKey = key;
      releasedKeys &= ~key;
   }

   protected final void keyReleased(int keyCode) {
      // Any release clears lastKey completely, whichever key it was.
      lastKey &= ~lastKey;
      int key;
      // A key that was never seen held at a frame is released one frame later through
      // pressedKeysBuffer, so its press is not lost.
      if (((key = mapKeyCode(keyCode)) & previousHeldKeys) == 0) {
         pressedKeysBuffer |= key;
         return;
      }

      heldKeys &= ~key;
   }

   /**
    * True only in the one frame where a key in mask became held; see paint.
    */
   static boolean isKeyPressed(int mask) {
      if ((pressedKeys & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   static boolean isLastKey(int mask) {
      if ((lastKey & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True every frame while a key in mask is held, including the frame of the press.
    */
   static boolean isKeyHeld(int mask) {
      if ((heldKeys & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   // Digits 0-9 map to bits 0-9; direction, fire and soft keys use the higher bits.
   private static int mapKeyCode(int keyCode) {
      // Negative key codes are treated like their positive values before mapping, and unknown
      // codes map to 0, which no mask matches.
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      switch (keyCode) {
         case 1:
            return 1024;
         case 2:
            return 2048;
         case 3:
            return 4096;
         case 4:
            return 8192;
         case 5:
            return 16384;
         case 6:
            return 32768;
         case 7:
            return 65536;
         case 9:
         case 11:
            return 2097152;
         case Canvas.KEY_POUND:
            return 524288;
         case Canvas.KEY_STAR:
            return 262144;
         case Canvas.KEY_NUM0:
            return 1;
         case Canvas.KEY_NUM1:
            return 2;
         case Canvas.KEY_NUM2:
            return 4;
         case Canvas.KEY_NUM3:
            return 8;
         case Canvas.KEY_NUM4:
            return 16;
         case Canvas.KEY_NUM5:
            return 32;
         case Canvas.KEY_NUM6:
            return 64;
         case Canvas.KEY_NUM7:
            return 128;
         case Canvas.KEY_NUM8:
            return 256;
         case Canvas.KEY_NUM9:
            return 512;
         default:
            return 0;
      }
   }

   /**
    * Forgets all held and pending keys, so a key still held during a screen switch will not count
    * as pressed until it is released and pressed again.
    */
   static void clearKeys() {
      heldKeys = 0;
      previousHeldKeys = 0;
      pressedKeys = 0;
      releasedKeys = 0;
      pressedKeysBuffer = 0;
   }

   protected final void pointerReleased(int x, int y) {
   }

   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerDragged(int x, int y) {
   }

   /**
    * Copies the bounds last recorded by SpriteSheet and widens small boxes. For example, 10, 20,
    * 40, 30 is 30 wide and 10 high, so it becomes 5, 15, 50, 40.
    */
   public static void getTextBounds(int[] bounds) {
      bounds[0] = SpriteSheet.boundsLeft;
      bounds[1] = SpriteSheet.boundsTop;
      bounds[2] = SpriteSheet.boundsRight;
      bounds[3] = SpriteSheet.boundsBottom;
      if (bounds[2] - bounds[0] <= 40) {
         bounds[0] -= 5;
         bounds[2] += 10;
      }

      if (bounds[3] - bounds[1] <= 28) {
         bounds[1] -= 5;
         bounds[3] += 10;
      }

   }

   public static void clearPendingSound(int sound) {
      if (sound == pendingSound) {
         pendingSound = -1;
      }

   }

   /**
    * Frames for the bottom-left and bottom-right icons; -1 hides one. drawIcons draws them at x 10
    * and 118.
    */
   private static void setIconIndexes(int left, int right) {
      leftIcon = left;
      rightIcon = right;
   }

   private static void drawIcons(Graphics g) {
      if (leftIcon != -1) {
         icons.drawFrame(g, leftIcon, 10, 158, 0);
      }

      if (rightIcon != -1) {
         icons.drawFrame(g, rightIcon, 118, 158, 0);
      }

   }

   /**
    * Loads a menu into the shared menu arrays. It restores the cursor from cursorSaves[saveSlot],
    * resetting it to 0 when out of range, and scrolls so the cursor row is visible.
    */
   private static void setMenuItems(int saveSlot, int[] entries, int[] frames, int visible, int height) {
      itemCount = entries.length;
      rowHeight = height;

      for (int index = 0; index < itemCount; ++index) {
         menuEntries[index] = entries[index];
         menuFrames[index << 1] = frames[index << 1];
         menuFrames[(index << 1) + 1] = frames[(index << 1) + 1];
      }

      scrollTop = 0;
      visibleCount = visible;
      if ((cursorIndex = saveSlot < 0 ? 0 : cursorSaves[saveSlot]) > itemCount) {
         cursorIndex = 0;
      }

      if (cursorIndex > visibleCount - 1) {
         scrollTop = cursorIndex - (visibleCount - 1);
      }

   }

   /**
    * Replaces only the first entry equal to from, and the comparison includes any flag bit.
    */
   private static void replaceEntry(int from, int to) {
      for (int index = 0; index < itemCount; ++index) {
         if (menuEntries[index] == from) {
            menuEntries[index] = to;
            return;
         }
      }

   }

   /**
    * Moves the cursor one entry and wraps at both ends, scrolling to keep it visible. The loops
    * stop only on an entry without the top bit, so at least one entry must be enabled.
    */
   private static void moveCursor() {
      if (isKeyPressed(1024) || isKeyPressed(4)) {
         playSound(8, false, -1);

         do {
            if (--cursorIndex < scrollTop) {
               --scrollTop;
            }

            if (cursorIndex < 0) {
               cursorIndex = itemCount - 1;
               // Wrapping to the last entry scrolls to the bottom. For example, 6 entries with 5
               // visible give scrollTop 1.
               scrollTop = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
            }
         } while ((menuEntries[cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
      }

      if (isKeyPressed(2048) || isKeyPressed(256)) {
         playSound(8, false, -1);

         do {
            if (++cursorIndex > scrollTop + visibleCount - 1) {
               ++scrollTop;
            }

            if (cursorIndex == itemCount) {
               cursorIndex = 0;
               scrollTop = 0;
            }
         } while ((menuEntries[cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
      }

   }

   /**
    * Draws the visible rows centered on y. For example, 3 rows of height 20 at y 110 start at 110
    * - 2 * 10 = 90, giving 90, 110 and 130. Each entry value is drawn as a string index.
    */
   private static void drawMenu(Graphics g, SpriteSheet frames, int x, int y, SpriteSheet textFont, int normalPalette, int selectedPalette) {
      int rowY = y - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * (rowHeight >> 1);

      for (int row = 0; row < (itemCount < visibleCount ? itemCount : visibleCount); ++row) {
         int entry = (scrollTop + row) % itemCount;
         int frame = menuFrames[row + scrollTop << 1];
         if (entry >= 0) {
            // A flagged entry draws its frame and its text with the flag bit removed, and without
            // the cursor highlight.
            if ((menuEntries[entry] & 0x80000000) == Integer.MIN_VALUE) {
               if (frame >= 0) {
                  frames.drawFrame(g, frame, 64, rowY, 0);
                  textFont.drawString(g, getString(menuEntries[entry] ^ 0x80000000), 64, rowY, 3);
               }
            } else if (row + scrollTop == cursorIndex) {
               frames.drawFrame(g, menuFrames[(cursorIndex << 1) + 1], 64, rowY, 0);
               if (selectedPalette >= 0) {
                  textFont.setPalette(selectedPalette);
               }

               textFont.drawString(g, getString(menuEntries[row + scrollTop]), 64, rowY, 3);
            } else {
               if (frame >= 0) {
                  frames.drawFrame(g, frame, 64, rowY, 0);
               }

               if (normalPalette >= 0) {
                  textFont.setPalette(normalPalette);
               }

               textFont.drawString(g, getString(menuEntries[row + scrollTop]), 64, rowY, 3);
            }
         }

         rowY += rowHeight;
      }

   }

   /**
    * Sets up screen 15 with text string text and routing type, and clears any earlier answer. The
    * caller still has to queue screen 15.
    */
   private static void showDialog(int text, int type) {
      resultIconLeft = 3;
      resultIconRight = 4;
      resultText = text;
      resultType = type;
      inputState = -1;
   }

   private static void releaseEffect() {
      if (activeEffect == null) {
         return;
      }

      activeEffect.reset();
      activeEffect = null;
   }

   private static void drawEffect(Graphics g) {
      // An effect is drawn only in the level modes while it is running and the board is not
      // animating.
      if (selectedMode != 4 && !boardView.isCountingDown() && isEffectRunning()) {
         activeEffect.paint(g);
      }
   }

   /**
    * Advances the effect stage one state per call from the play update; mode 4 never has effects.
    * States 0 to 2 start it over three frames, and 3 runs it until the stage reports state 3.
    */
   private static void updateEffect() {
      if (selectedMode == 4) {
         return;
      }

      switch (effectState) {
         case -1:
            return;
         case 0: {
            difficultyIndex = 0;
            // Types 0..3 use overlay animation 5 and sound 25, and the other types use animation 6
            // and sound 26.
            if (activeEffect.type != 0 && activeEffect.type != 1 && activeEffect.type != 2 && activeEffect.type != 3) {
               overlay.setAnimation(6);
               playSound(26, false, -1);
            } else {
               overlay.setAnimation(5);
               playSound(25, false, -1);
            }

            overlay.setFrame(0);
            effectState = 1;
            return;
         }
         case 1:
            effectState = 2;
            return;
         case 2:
            if (activeEffect != null && activeEffect.state == 0) {
               activeEffect.init();
            }

            effectState = 3;
            return;
         case 3: {
            if (activeEffect.state == 3) {
               effectState = 4;
               return;
            }

            Stage effect = activeEffect;
            // Frame time accumulates, and the stage takes one step each time it passes the stage's
            // timer, with the remainder dropped.
            effect.elapsed += elapsedMillis;
            if (effect.elapsed >= effect.timer) {
               effect.elapsed = 0;
               effect.update();
            }

            // Keys steer only a ready stage whose step is 1. releaseEffectControl sets
            // it to 2 and ends steering.
            if (effect.ready && effect.step == 1) {
               boolean fastRepeat = false;
               // After a left or right key is held longer than 500 ms, fastRepeat is true on every
               // frame, so a held direction then moves one column per frame.
               if (isKeyHeld(12368)) {
                  effect.repeatDelay -= elapsedMillis;
                  if (effect.repeatDelay < 0) {
                     effect.repeatRate -= elapsedMillis;
                     if (effect.repeatRate < 500) {
                        effect.repeatRate = 500;
                        fastRepeat = true;
                     }
                  }
               } else {
                  effect.repeatDelay = 500;
                  effect.repeatRate = 500;
               }

               // When the last key pressed was left, left is tested first and right only
               // otherwise; after any other key, right is tested first. This decides which wins
               // when both are active.
               if (isLastKey(4112)) {
                  if (!isKeyPressed(4112) && (!fastRepeat || !isKeyHeld(4112))) {
                     if (isKeyPressed(8256) || fastRepeat && isKeyHeld(8256)) {
                        effect.tryMove(effect.col + 1, effect.row);
                     }
                  } else {
                     effect.tryMove(effect.col - 1, effect.row);
                  }
               } else if (!isKeyPressed(8256) && (!fastRepeat || !isKeyHeld(8256))) {
                  if (isKeyPressed(4112) || fastRepeat && isKeyHeld(4112)) {
                     effect.tryMove(effect.col - 1, effect.row);
                  }
               } else {
                  effect.tryMove(effect.col + 1, effect.row);
               }

               // Down pushes the stage down while pressed or held, with sound 7 only on the press.
               // Up pushes it up once per press.
               if (!isKeyPressed(2304) && !isKeyHeld(2304)) {
                  if (isKeyPressed(1028)) {
                     effect.onDrop();
                  }
               } else {
                  effect.fall();
                  if (isKeyPressed(2304)) {
                     playSound(7, false, -1);
                  }
               }
            }

            effect.updateMotion();
            effect.updatePosition();
            effect.tick();
            return;
         }
         case 4:
            activeEffect = null;
            effectState = -1;
            break;
         default:
            break;
      }
   }

   /**
    * May start an effect in a level mode while no bonus is active. The chance grows with each
    * attempt, since the difficulty index is raised before it is used: the first attempt already
    * uses entry 1.
    */
   public static void spawnEffect() {
      if (selectedMode == 4) {
         return;
      }

      if (boardStage.isBonusActive()) {
         return;
      }

      if (difficultyIndex < Offsets.spawnChances.length - 1) {
         ++difficultyIndex;
      }

      int roll = 0;

      // The roll is the sum of one random value per entry of spawnChances. An effect starts when
      // the sum is at most the threshold for the current difficulty.
      for (int index = 0; index < Offsets.spawnChances.length; ++index) {
         roll += RandomUtil.nextInt(0, 20);
      }

      if (roll <= Offsets.spawnChances[difficultyIndex]) {
         int startColumn = RandomUtil.nextInt(3, 7);
         int startRow = 19;
         int interval = Offsets.intervals[0];
         boolean busy = false;
         int type = -1;
         int[][] types;
         if ((types = boardStage.getEffectTypes()) != null) {
            // The parity of the frame time picks one of the two type lists, falling back to the
            // other when it is empty. Both empty means no effect.
            int group = elapsedMillis % 2;
            if (types[group].length == 0) {
               group = (group + 1) % 2;
            }

            if (types[group].length > 0) {
               type = types[group][RandomUtil.nextInt(0, types[group].length)];
               boolean allowed;
               check: {
                  // Types 5 and 7 start only when rows 9..19 are empty. Otherwise the first other
                  // type from either list is used, or none.
                  if (type == 7 || type == 5) {
                     for (int row = 9; row < 20; ++row) {
                        if (boardView.isRowFilled(row)) {
                           allowed = false;
                           break check;
                        }
                     }
                  }

                  allowed = true;
               }

               if (!allowed) {
                  type = -1;

                  for (int candidateGroup = 0; candidateGroup <= 1; ++candidateGroup) {
                     for (int index = 0; index < types[candidateGroup].length; ++index) {
                        if (types[candidateGroup][index] != 5 && types[candidateGroup][index] != 7) {
                           type = types[candidateGroup][index];
                           break;
                        }
                     }

                     if (type != -1) {
                        break;
                     }
                  }
               }
            }
         }

         Stage effect;
         build: {
            if (type == -1) {
               effect = null;
            } else {
               // Types 0..4 are busy and stop the falling piece, and type 4 also uses its own
               // timer. Types 5 and 7 start at column 0 on rows 14 and 11, and type 6 uses another
               // timer.
               switch (type) {
                  case 0:
                     busy = true;
                     break;
                  case 1:
                     busy = true;
                     break;
                  case 2:
                     busy = true;
                     break;
                  case 3:
                     busy = true;
                     break;
                  case 4:
                     busy = true;
                     interval = Offsets.specialIntervals[0];
                     break;
                  case 5:
                     startColumn = 0;
                     startRow = 14;
                     break;
                  case 6:
                     interval = Offsets.specialIntervals[7];
                     break;
                  case 7:
                     startColumn = 0;
                     startRow = 11;
                     break;
                  default:
                     break;
               }

               Stage created;
               switch (type) {
                  case 0:
                     created = new ClearStage();
                     break;
                  case 1:
                     created = new ShiftStage();
                     break;
                  case 2:
                     created = new PathStage();
                     break;
                  case 3:
                     created = new BombStage();
                     break;
                  case 4:
                     created = new DropStage();
                     break;
                  case 5:
                     created = new SlideStage();
                     break;
                  case 6:
                     created = new IdleStage();
                     break;
                  case 7:
                     created = new WalkStage();
                     break;
                  default:
                     effect = null;
                     break build;
               }

               created.type = type;
               created.col = startColumn;
               created.row = startRow;
               created.timer = interval;
               created.state = 0;
               created.board = boardView;
               created.busy = busy;
               effect = created;
            }
         }

         activeEffect = effect;
         // A busy effect sets the fall speed to 0, and state 0 makes updateEffect start it on the
         // next play update.
         if (effect != null) {
            if (activeEffect.busy) {
               boardView.setState(0);
            }

            effectState = 0;
         }
      }
   }

   /**
    * Moves the current effect. It must exist, since this does not check for null.
    */
   public static void setEffectTarget(int col, int row) {
      activeEffect.col = col;
      activeEffect.row = row;
   }

   public static boolean isEffectBusy() {
      if (activeEffect != null && activeEffect.busy) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True when no effect is in progress, including after one has fully finished.
    */
   public static boolean isEffectFinished() {
      if (effectState == -1) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isEffectRunning() {
      if (effectState == 3) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean hasEffect() {
      if (activeEffect != null) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isEffectLocked() {
      if (activeEffect != null && activeEffect.isLocked()) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isFlaggedEffectLocked() {
      if (activeEffect != null && activeEffect.type == 6 && activeEffect.isLocked()) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isEffectFlagged() {
      // Reads the current effect without a null check, so callers must first know one exists.
      if (activeEffect.type == 6) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isEffectAt(int col, int row) {
      if (activeEffect != null) {
         if (activeEffect.col == col && activeEffect.row == row) {
            return true;
         }
      }

      return false;
   }

   public static boolean isEffectControlled(int unused) {
      if (activeEffect.step == 1) {
         return true;
      } else {
         return false;
      }
   }

   public static void releaseEffectControl(int unused) {
      activeEffect.step = 2;
   }

   /**
    * Drops the timer and bonus animators with their sheets. Game step 4 rebuilds them for the next
    * game.
    */
   private static void clearSprites() {
      timerSprite = null;
      sprites[28] = null;
      bonusSprite = null;
      sprites[33] = null;
   }

   /**
    * Runs the timer while it is shown and the board is not clearing. When no bonus animation is
    * running, it takes the next queued id in first-in order, positions the bonus sprite and plays
    * that id's sound.
    */
   private static void updateSprites() {
      if (timerSprite != null && !isTimerHidden() && !boardView.isSubstateIdle()) {
         timerSprite.update();
      }

      if (currentAnimation == -1) {
         int next;
         if (queueSize == 0) {
            next = -1;
         } else {
            int first = animQueue[0];

            for (int index = 0; index < queueSize - 1; ++index) {
               animQueue[index] = animQueue[index + 1];
            }

            --queueSize;
            next = first;
         }

         currentAnimation = next;
         if (next != -1) {
            bonusSprite.setFrame(0);
            bonusSprite.setAnimation(currentAnimation);
            bonusSprite.setPosition(64, 50);
            // Animations 4, 5 and 6 have their own sounds, 7..9 share sound 30 and 10 uses sound
            // 20, each started at once with a 100 ms wait.
            switch (currentAnimation) {
               case 4:
                  playSound(27, true, 100);
                  break;
               case 5:
                  playSound(28, true, 100);
                  break;
               case 6:
                  playSound(29, true, 100);
                  break;
               case 7:
               case 8:
               case 9:
                  playSound(30, true, 100);
                  break;
               case 10:
                  playSound(20, true, 100);
                  break;
               default:
                  break;
            }
         }
      }

      if (currentAnimation != -1) {
         bonusSprite.update();
         // The sprite stays on its animation until it reports done, and only then is the next
         // queued one taken.
         if (bonusSprite.isDone()) {
            currentAnimation = -1;
         }
      }

   }

   private static void drawOverlays(Graphics g) {
      if (timerSprite != null && !isTimerHidden() && !boardView.isSubstateIdle()) {
         timerSprite.draw(g, 0);
      }

      // Sparks are drawn only while the board view's spark mode is 1, one per spark it reports,
      // and only once game step 4 has built them.
      if (boardView.getPhase() == 1) {
         for (int index = 0; index < boardView.getBlockCount(); ++index) {
            if (sparkSprites != null) {
               sparkSprites[index].draw(g, 0);
            }
         }
      }

      if (currentAnimation != -1) {
         bonusSprite.draw(g, 0);
      }

   }

   /**
    * Frame -1 hides the timer, and updateSprites and drawOverlays both skip a hidden timer.
    */
   public static void hideTimer() {
      timerSprite.setFrame(-1);
   }

   public static void showTimer(int animation, int y) {
      timerSprite.setAnimation(animation);
      timerSprite.setFrame(0);
      timerSprite.setPosition(29, y);
   }

   public static boolean isTimerDone() {
      return timerSprite.isDone();
   }

   private static boolean isTimerHidden() {
      if (timerSprite.getFrame() == -1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Restarts spark index at animation 0 at the given position, for duration. Index must be 0..3,
    * the four sparks built in game step 4.
    */
   public static void startSpark(int index, int x, int y, int duration) {
      sparkSprites[index].setFrame(0);
      sparkSprites[index].setAnimation(0);
      sparkSprites[index].setPosition(x, y);
      sparkSprites[index].setDuration(duration);
   }

   public static boolean isSparkDone(int index) {
      return sparkSprites[index].isDone();
   }

   public static void updateSpark(int index) {
      if (sparkSprites == null) {
         return;
      }

      sparkSprites[index].update();
   }

   /**
    * A request made while 5 animations are already queued is dropped.
    */
   public static void queueAnimation(int animation) {
      if (queueSize == animQueue.length) {
         return;
      }

      animQueue[queueSize++] = animation;
   }

   public static void flashScore() {
      scoreFlash = 80;
   }

   /**
    * True only when both strings are non-null, the two lengths are equal and the first textLength
    * chars of text match code. Longer text can still match because only its prefix is compared.
    */
   private static boolean matchesPrefix(String text, int textLength, String code, int codeLength) {
      if (text != null && code != null) {
         if (textLength != codeLength) {
            return false;
         } else {
            for (int index = 0; index < textLength; ++index) {
               if (text.charAt(index) != code.charAt(index)) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Reads a little-endian signed 16-bit value. For example, bytes 0x34, 0x12 give 0x1234.
    */
   private static short readShortAt(byte[] data, int offset) {
      return (short)((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
   }

   /**
    * Chars that can start a substitution sequence, only for language 9: U+0E01..U+0E30, U+0E32,
    * U+0E3F..U+0E46 and U+0E4F..U+0E5B.
    */
   private static boolean isThaiLeading(char c) {
      if (language == 9) {
         if (c >= '\u0e01' && c <= '\u0e30') {
            return true;
         }

         if (c == '\u0e32') {
            return true;
         }

         if (c >= '\u0e3f' && c <= '\u0e46') {
            return true;
         }

         if (c >= '\u0e4f' && c <= '\u0e5b') {
            return true;
         }
      }

      return false;
   }

   /**
    * Chars that can follow a leading char, only for language 9: U+0E31, U+0E33, U+0E34..U+0E3A and
    * U+0E47..U+0E4E.
    */
   private static boolean isThaiTrailing(char c) {
      if (language == 9) {
         if (c == '\u0e31' || c == '\u0e33') {
            return true;
         }

         if (c >= '\u0e34' && c <= '\u0e3a') {
            return true;
         }

         if (c >= '\u0e47' && c <= '\u0e4e') {
            return true;
         }
      }

      return false;
   }

   /**
    * Finds the table entry whose codes match the first length chars of text. A three-char run
    * matches entries with a nonzero third code, and a two-char run only those whose third code is
    * 0. With no match it returns '?'.
    */
   private static char matchThaiSequence(String text, int length) {
      if (language == 9) {
         for (int index = 0; index < thaiCount; ++index) {
            String code = "";

            for (int part = 0; part < 3; ++part) {
               code = new StringBuffer().append(code).append("").append(thaiCodes[index * 3 + part]).toString();
            }

            if (matchesPrefix(text, length, code, thaiCodes[index * 3 + 2] != '\0' ? 3 : 2)) {
               return thaiChars[index];
            }
         }
      }

      return '?';
   }

   /**
    * Scans left to right, replacing a leading char followed by two trailing chars with one table
    * char, or else a leading char followed by one trailing char. For example, for leading L and
    * trailing T1 and T2, "L T1 T2 x" becomes the table char for that run followed by x.
    */
   private static String decodeThai(String text) {
      String result = "";

      for (int index = 0; index < text.length(); ++index) {
         int length = text.length();
         char current = text.charAt(index);
         char next = index + 1 < length ? text.charAt(index + 1) : ' ';
         char after = index + 2 < length ? text.charAt(index + 2) : ' ';
         if (isThaiLeading(current) && isThaiTrailing(next) && isThaiTrailing(after)) {
            current = matchThaiSequence(text.substring(index), 3);
            index += 2;
         } else if (isThaiLeading(current) && isThaiTrailing(next)) {
            current = matchThaiSequence(text.substring(index), 2);
            ++index;
         }

         result = new StringBuffer().append(result).append("").append(current).toString();
      }

      return result;
   }

   /**
    * Fills the shared tile with one ARGB color, creating it on first use at the tileSize from
    * Settings.
    */
   public static void fillBackground(int color) {
      if (pixelBuffer == null) {
         pixelBuffer = new int[tileSize * tileSize];
      }

      int index = tileSize * tileSize;

      while (index > 0) {
         --index;
         pixelBuffer[index] = color;
      }

   }

   /**
    * Covers the whole 128x160 screen with the tile, drawn with alpha, and restores the caller's
    * clip afterwards. A tile larger than the screen area of 20480 pixels is drawn once; otherwise
    * it is repeated, for example 8 by 10 times for a 16 px tile.
    */
   public static void drawBackground(Graphics g, int x, int y, int width, int height) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(0, 0, 128, 160);
      if (20480 < tileSize * tileSize) {
         g.drawRGB(pixelBuffer, 0, tileSize, 0, 0, 128, 160, true);
      } else {
         for (int tileX = 0; tileX < 128; tileX += tileSize) {
            for (int tileY = 0; tileY < 160; tileY += tileSize) {
               g.drawRGB(pixelBuffer, 0, tileSize, tileX, tileY, tileSize, tileSize, true);
            }
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Maps the microedition.locale property to a language index by substring, in a fixed order, so
    * the first code found wins. For example, "pt-BR" matches BR before PT and gives 5, and "es-AR"
    * gives 4. Returns -1 when the property is absent or nothing matches.
    */
   static int detectLocale() {
      try {
         String locale;
         if ((locale = System.getProperty("microedition.locale")) == null) {
            return -1;
         }

         String upper;
         if ((upper = locale.toUpperCase()).indexOf("EN") >= 0) {
            return 0;
         } else if (upper.indexOf("DE") >= 0) {
            return 2;
         } else if (upper.indexOf("FR") >= 0) {
            return 1;
         } else if (upper.indexOf("IT") >= 0) {
            return 3;
         } else if (upper.indexOf("ES") >= 0) {
            return 4;
         } else if (upper.indexOf("ID") >= 0) {
            return 10;
         } else if (upper.indexOf("BR") >= 0) {
            return 5;
         } else if (upper.indexOf("PT") >= 0) {
            return 6;
         } else if (upper.indexOf("RU") >= 0) {
            return 7;
         } else if (upper.indexOf("TH") >= 0) {
            return 9;
         } else if (upper.indexOf("VI") >= 0) {
            return 8;
         } else if (upper.indexOf("VN") >= 0) {
            return 8;
         } else if (upper.indexOf("AR") < 0) {
            return -1;
         } else {
            return 11;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Finds the rule row whose column 1 equals the slot, falling back to the default rule.
    */
   private static int[] findSpriteDef(int index) {
      int[] def = defaultSpriteDef;

      for (int entry = 0; entry < spriteDefs.length; ++entry) {
         if (spriteDefs[entry][1] == index) {
            def = spriteDefs[entry];
            break;
         }
      }

      return def;
   }

   /**
    * Stops a running player and cancels any pending request: the low 12 bits become index 255,
    * priority 15 and loop count 0.
    */
   private static void stopSound() {
      if (player != null && player.getState() == Player.STARTED) {
         stopPlayer();
      }

      if ((soundQueue & 0xff) != 255) {
         soundQueue = (soundQueue & ~0xffff) | 0xfff;
      }

   }

   /**
    * Plays the pending request. Bit 16 first stops the player. A request starts when nothing
    * plays, or interrupts when its priority number is lower than the playing request's, and is
    * dropped otherwise. For example, sound 8 (priority 3) is dropped while sound 0 (priority 1)
    * plays.
    */
   private static void playQueuedSound() {
      boolean halted = false;
      if ((soundQueue >> 16 & 1) != 0) {
         stopPlayer();
         soundQueue &= 0xffff;
         halted = true;
      }

      if ((soundQueue & 0xff) != 255) {
         if (player != null && player.getState() == Player.STARTED) {
            if ((soundQueue >> 8 & 0xf) < (lastSoundQueue >> 8 & 0xf)) {
               if (!halted) {
                  stopPlayer();
               }

               startPlayer(soundQueue & 0xff, soundQueue >> 12 & 0xf);
               lastSoundQueue = soundQueue;
               // Setting the low 8 bits marks the request as consumed, and the other fields stay
               // for comparison.
               soundQueue |= 0xff;
            } else {
               soundQueue |= 0xfff;
            }
         } else {
            startPlayer(soundQueue & 0xff, soundQueue >> 12 & 0xf);
            lastSoundQueue = soundQueue;
            soundQueue |= 0xff;
         }
      }

      // When no player is running, the slot of the most urgent request resets, so the next request
      // is recorded again.
      if (player == null || player.getState() != Player.STARTED) {
         soundSlot[0] = -1;
         soundSlot[1] = 255;
      }

   }

   /**
    * Replaces any current player with one for the rewound stream of sound. A loop count of 0 loops
    * without end, and a missing stream plays nothing. All failures are ignored.
    */
   private static void startPlayer(int sound, int loops) {
      try {
         if (player != null) {
            stopPlayer();
         }

         if (soundStreams[sound] == null) {
            return;
         }

         soundStreams[sound].reset();
         player = Manager.createPlayer(soundStreams[sound], soundMimeTypes[sound]);
         if (loops == 0) {
            player.setLoopCount(-1);
         } else {
            player.setLoopCount(loops);
         }

         player.start();
         // Sounds 9 and 19 block for 250 ms after starting, so a screen switch made right after
         // them does not cut them off at once.
         if (sound == 9 || sound == 19) {
            try {
               Thread.sleep(250L);
            } catch (Exception e) {
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Stops, deallocates and closes the player and clears the reference, so the next start builds a
    * new one. All failures are ignored.
    */
   private static void stopPlayer() {
      try {
         if (player != null) {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
         }
      } catch (Exception e) {
      }

   }
}
