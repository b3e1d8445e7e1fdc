/*
 * Runs the whole game on one full-screen MIDP canvas and its own thread: the constructor starts
 * run, which loads the boot library, shows the splash screens, loads shared data and then runs
 * mainLoop, which asks for a synchronous repaint about every 83 ms. Each paint passes through
 * renderFrame, which turns key callbacks into held, pressed and released masks and calls one
 * handler chosen by the static state: logo, credits, title intro, main menu, loading, title card,
 * level, pause menu or info page. Almost all data is static and shared by these handlers: resource
 * libraries read through openLib and readLibEntry, string packs, sprites, the tile map with its
 * wrapped 132x132 back buffer, the object lists, the script interpreter for scripted sequences,
 * the menu stack and the sound player. Level loading is split over frames by loadStep. While state
 * is 8, level objects are created from packed records, updated, compacted and painted each frame.
 */
package game;

import SellaNia.cMIDlet;
import debug.Log;
import debug.VM;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Set by menu item 1 and cleared whenever the selection moves or the right soft key acts;
	 * while set, drawMainMenu shows string 20 of pack 1 in place of the selected item's text.
	 */
	public static boolean showOptionNote = false;

	/**
	 * Milliseconds spent in frames that ran in state 8 while visible; mainLoop sets state 0 once
	 * the limit is reached.
	 */
	public static long totalTime = 0;
	/**
	 * Length of the last main-loop frame in ms, including the busy wait.
	 */
	public static long frameTime = 0;
	public static long frameStart = 0;

	/**
	 * Set by mainLoop at the start of a frame in state 8 and cleared at the end of every frame and
	 * by hideNotify and showNotify, so only frames that stay in the level the whole time add to
	 * totalTime.
	 */
	public boolean inLevel = false;

	/**
	 * The one canvas, set in the constructor before the game thread starts; static code uses it
	 * for repaint requests and the repaintPending check.
	 */
	private static GameCanvas instance;

	static Random random = new Random();

	static String version;

	/**
	 * Chooses the renderFrame handler: 1 logo, 2 credits, 4 title intro, 5 main menu, 6 loading, 7
	 * title card, 8 level, 9 pause menu, 11 info page; 0 ends mainLoop.
	 */
	static int state;

	/**
	 * Frame counter of the current state; most handlers redraw their whole screen when it is 0 or
	 * below and then set it positive, so setting it to 0 or -1 forces a full redraw.
	 */
	static int stateTimer;

	static boolean showHint = false;

	static boolean hidden = false;

	/**
	 * Guards paint against running again while a frame is still being drawn.
	 */
	static boolean painting = false;

	static Sprite logoSprite;

	static Sprite copyrightSprite;

	static Sprite font;

	/**
	 * Thirty slots indexed by sprite id; drawHud reads slot 29, drawTitle slot 28 and the message
	 * icons come from slot 27.
	 */
	static Sprite sprites[] = new Sprite[30];

	static Sprite levelTileset;

	static Sprite skyTileset;

	static GameObject player;

	/**
	 * 0 while playing; 1 makes the next updateLevel show the failure message of kind 1; 2 once an
	 * end message has been started.
	 */
	static int endState;

	// key sequence that unlocks all levels and the debug keys
	static int keys[] = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};

	/**
	 * Number of keys of the keys sequence matched so far on the main menu; any other press sets it
	 * back to 0.
	 */
	static int keyIndex;

	/**
	 * Set once the keys sequence is complete; enables the level keys in updateLevel (flag 128
	 * refills health, 512 jumps to the next level).
	 */
	static boolean canSkip;

	/**
	 * Set by requestRedraw and showNotify; the next paint resets stateTimer and dirtyFlags, and
	 * mainLoop skips its frame wait while it is set.
	 */
	private boolean repaintPending;

	/**
	 * Graphics of the paint in progress; only valid inside renderFrame, which sets it back to
	 * null.
	 */
	static Graphics screen;

	/**
	 * Layer 0 objects, at most 64, painted before the foreground tiles.
	 */
	static GameObject[] backgroundObjects;
	static int backgroundCount;
	/**
	 * All other objects, at most 200, in creation order; specialObjects and movingObjects hold
	 * subsets of it chosen by type in addObject.
	 */
	static GameObject[] objects;
	static int objectCount;
	static GameObject[] specialObjects;
	static int specialCount;
	static GameObject[] movingObjects;
	static int movingCount;

	/**
	 * Packed object records of the loaded level, read by createLevelObjects.
	 */
	static byte[] levelObjData;

	/**
	 * Numbers the objects created from level records to give each a uid; 0 while
	 * createLevelObjects runs and -1 afterwards, so objects added later get uid -1.
	 */
	static int objIdCounter;

	static int mapWidth;
	static int mapHeight;

	/**
	 * Sky tile table from the level library: entry i is the tileset frame for sky image i,
	 * negative for none.
	 */
	static short[] skyConv;

	static byte[] skyImageIdx;

	/**
	 * Frame table for tileImages; tileImageIdx and skyImageIdx give, per map cell, an index into
	 * tileImages and skyImages.
	 */
	static short[] convTable;
	static byte[] tileImageIdx;
	/**
	 * One byte per map cell: bit 0 moves the cell's tile to the layer drawn over objects, bits 1
	 * to 3 hold the value getTile returns.
	 */
	static byte[] tileFlags;
	static Image tileImages[];
	static Image skyImages[];

	/**
	 * Level whose data is loaded, or -1 after resetLevelState freed it.
	 */
	static int levelId;
	/**
	 * Read from levelTable; picks the tileset library "/t" plus the type, the camera mode (type 1
	 * does not follow), the music in applyRequests and snow for type 2.
	 */
	static int levelType;
	/**
	 * Level chosen for the next load; also the key for checkpoint data.
	 */
	static int pendingLevel;
	/**
	 * Level whose checkpoint is held in saveRecords; -1 makes the next load drop the checkpoint.
	 */
	static int cachedLevel;
	/**
	 * Highest level the level menu offers; openMenu shows items up to unlockLevel + 1.
	 */
	static int unlockLevel;
	/**
	 * Level whose loading last started; a negative value hides the first main-menu item.
	 */
	static int lastLevel;

	/**
	 * Per level: a type byte, a sprite count and that many sprite ids, packed back to back.
	 */
	static byte levelTable[];
	/**
	 * Records of four bytes: bytes 0 to 2 form the object type (byte 0 alone is the id matched
	 * against level records), byte 3 is the sprite slot.
	 */
	static byte spriteTable[];
	/**
	 * Four bytes per sprite slot: library number (negative for the shared "/s" library), entry,
	 * palette count and a flag that, when positive, builds the image cache and drops the raw data.
	 */
	static byte spriteDefs[];

	/**
	 * Set after the first title intro starts; from then on loading steps 3 to 7 leave the shared
	 * sprites alone.
	 */
	private static boolean initialSpritesLoaded;

	/**
	 * Undo stack of tile changes made by pushTile; tileChangeTop indexes the last used short and
	 * is -1 when empty.
	 */
	static short[] tileChanges;
	static int tileChangeTop;
	/**
	 * Task started when deathTimer runs out, or -1; deathTimer counts frames down to that start
	 * and is -1 when idle.
	 */
	static int triggerTask;
	static int deathTimer;

	/**
	 * Frames the player has spent on the sled facing each way; resetCamera ramps a 48-unit
	 * look-ahead over 6 of them.
	 */
	static int camStepR;
	static int camStepL;

	/**
	 * Set by event 254; resetCamera then leaves camX and camY as they are.
	 */
	static boolean freezeCam;

	static boolean cameraFollow;

	/**
	 * Camera target in 24.8 fixed point world units, stored negated: a view left edge at world x
	 * 100 gives camX -25600.
	 */
	static int camX;
	static int camY;
	/**
	 * Steps left of the view jolt started by setNudge; each renderView uses one.
	 */
	static int nudge;
	static boolean nudgeVertical;

	/**
	 * Width in pixels of the black side bars, 0 to 15; shakeY is the height of the top and bottom
	 * bars, 0 to 8. The delta fields move them 2 pixels per renderView until a limit is hit.
	 */
	static int shake;
	static int shakeDelta;
	static int shakeY;
	static int shakeDeltaY;

	/**
	 * Game view rectangle on screen, computed by computeClip each renderView.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;

	/**
	 * The view actually drawn, in the same negated 24.8 units as camX and camY; it eases toward
	 * the camera when following.
	 */
	static int viewX;
	static int viewY;

	/**
	 * Eighty flakes in pixel coordinates inside the 121x121 view; snowInit says whether they move.
	 */
	private static int[] snowX;
	private static int[] snowY;
	private static int[] snowSpeed;
	private static byte[] snowType;
	private static boolean snowInit;

	/**
	 * Bit mask of screen parts to redraw, -1 for all: bits 0 and 1 are the top and bottom task
	 * bars, 0x1000 the side bars, and drawHud uses and then clears the upper 16 bits.
	 */
	static int dirtyFlags;
	/**
	 * Each bar keeps the last drawn width (-1 when unknown) and a flash countdown.
	 */
	static int hpBarOld;
	static int hpBarTimer;

	static int energyBarOld;
	static int energyBarTimer;

	static int bossBarOld;
	static int bossBarTimer;

	/**
	 * Hint text id in pack 3 shown in the bottom box of the HUD and its icon frame in sprite 27;
	 * -1 for none.
	 */
	static int msgText;
	static int msgIcon;

	/**
	 * HUD badge frame or -1; badgeTimer above 1 counts down a still frame, at 0 or 1 it toggles as
	 * the animation frame. msgTimer drives the minigame indicator and is -1 when none is shown.
	 */
	static int badge;
	static int badgeTimer;
	static int msgTimer;

	/**
	 * State of the minigame chosen by taskType (1 to 3), set up by setTaskType and advanced by
	 * updateTaskValue and drawHud.
	 */
	static int taskValue;
	static int taskVel;
	static int taskAccel;

	static int taskType;
	/**
	 * Tile and scroll position at the last tile-buffer update; -1 in lastTileX and lastTileY
	 * forces a full buffer redraw.
	 */
	static int lastTileY;
	static int lastTileX;
	static int lastViewY;
	static int lastViewX;

	/**
	 * Back buffer of 12x12 tiles of 11 pixels (132 pixels), addressed modulo 132 so scrolling only
	 * redraws the exposed strips.
	 */
	static Image buffer;

	static Graphics bufferGraphics;

	/**
	 * Value last set by event 200, or -1.
	 */
	static int savedNI;
	/**
	 * Text id of the full-screen message, -1 for none; msgKind selects how drawMessage shows it
	 * and msgFrame is its animation step.
	 */
	static int msgPending;
	static int msgKind;
	static int msgFrame;

	/**
	 * Task scripts of the level, laid out as described in initTask.
	 */
	static byte[] taskData;

	/**
	 * taskPhase drives the task bar animation in drawTaskBars: values of 12 and up mean the bars
	 * are still closing in and task objects are neither updated nor painted.
	 */
	static boolean taskActive;
	static int taskPhase;
	static int taskIndex;
	/**
	 * Offsets into taskData: first opcode, final sequence (absolute, or negative for none), end of
	 * script and current opcode.
	 */
	static int taskStart;
	static int taskFinalOffset;
	static int taskEnd;

	static int taskPos;
	static int taskInstr;
	/**
	 * Frames left in a Wait; taskLoopFlag restarts the script at its end in place of stopping it.
	 */
	static int taskWait;
	static boolean taskLoopFlag;

	/**
	 * View position used during a task, eased toward camGoalX and camGoalY over camMoveTicks
	 * frames.
	 */
	static int camTargetX;
	static int camTargetY;
	static int camGoalX;
	static int camGoalY;
	static int camMoveTicks;

	/**
	 * 256 slots that task opcodes refer to by number; created fresh by initTask.
	 */
	static GameObject[] taskSprites;
	/**
	 * Task caption: icon frame (255 for none), frames until it is cleared and text id in pack 3
	 * (-1 for none).
	 */
	static int msgTaskIcon;
	static int msgTaskTimer;
	static int msgTask;

	/**
	 * Alternates between the two position offsets opcode 21 applies to sprite type 18.
	 */
	static boolean flipFlag;

	/**
	 * Object states captured at the last checkpoint, saveCount of them; storedNI is savedNI at
	 * that time.
	 */
	static int[][] saveRecords;
	static int saveCount;
	static int storedNI;

	/**
	 * Checkpoint position in 24.8 fixed point, -1 for none, with facing and an event replayed
	 * after objects are recreated.
	 */
	static int saveX;
	static int saveY;
	static boolean saveFlip;
	static int saveEvent;
	/**
	 * True once a checkpoint was captured; entering the level then skips the opening task 1.
	 */
	static boolean savedFlag;

	/**
	 * uids of level objects removed since the level was created; savedIds is the copy taken at the
	 * checkpoint, which addObject uses to skip those objects.
	 */
	static int removedCount;
	static int[] removedIds;
	static int savedCount;
	static int[] savedIds;

	static int menuId;
	static int menuSel;
	static int menuPrevItem;
	/**
	 * Current menu from menus: entry 0 is the title (39 for none), entries 1 to length-3 are items
	 * (bit 0x20000 hides one), the second-last entry is run by key flag 0x10000 and labels the
	 * right soft key, the last is run by 0x8000 and labels the left one.
	 */
	static int[] menuItems;
	static int menuVisibleCount;
	/**
	 * Positive: frames left before a chosen action runs; negative: steps of the arrow slide from
	 * -7 up to 0.
	 */
	static int menuAnim;
	static int menuAction;
	static int menuBlink;
	/**
	 * Frames left of the sideways text slide (starts at 6) and its direction (+1 back, -1
	 * forward).
	 */
	static int menuScroll;
	static int menuScrollDir;
	static int menuArrowLeftX;
	static int menuArrowRightX;
	static int menuBlinkFrame;

	private static int[][] menus;

	static boolean hintsEnabled;
	static boolean soundEnabled;

	/**
	 * Up to 8 saved (state, menu, selection) entries; stackTop is -1 when empty.
	 */
	private static int[] stackState;
	private static int[] stackMenu;
	private static int[] stackSel;
	private static int stackTop;

	/**
	 * Step of drawLoadingLevel, 0 to 16; loadingLevel is true when loading a level and false when
	 * going back to the title.
	 */
	static int loadStep;
	static boolean loadingLevel;
	static String pendingText;

	/**
	 * Page index for the credits and info screens.
	 */
	static int menuIndex;
	static int infoTextBase;
	static int infoPageCount;

	/**
	 * 0 still title, 1 curtain opening over the intro task, 3 after it opened.
	 */
	static int introPhase;
	static int introTimer;
	static int curtainTop;
	static int curtainBottom;

	static int frameCounter;

	static int[] paletteBuf;
	static int[] soundBuf;

	/**
	 * keysDown is written by the key callbacks; renderFrame derives keysHeld, keysPressed and
	 * keysReleased from it once per frame. keysUp collects releases that arrived before the press
	 * was seen.
	 */
	static int keysHeld;
	static int keysPressed;
	static int keysReleased;
	static int keysDown;
	static int keysUp;

	/**
	 * Frames left during which key presses are ignored.
	 */
	static int keyLock;
	/**
	 * 3 or 5 after a press of flag group 0x1010 or 0x2040, 4 or 6 when the same group is pressed
	 * again within 500 ms.
	 */
	static int doubleTap;
	static long lastTapTime;

	/**
	 * Five string packs: 0 and 1 from "/d2", 2 from "/d1", 3 from the level library; each holds
	 * text bytes and end offsets.
	 */
	private static byte[][] stringPacks;
	private static short[][] stringOffsets;

	static String libName;
	/**
	 * Open library: entry count, offsets, preloaded entries (null when streaming), and in
	 * streaming mode the next entry the stream is positioned at.
	 */
	static int libCount;
	static int libPos;
	static int[] libOffsets;
	static byte[][] libData;
	static DataInputStream libStream;

	/**
	 * Two bytes per sound: the low four bits of the first are the type (0 none, 2 WAV, others
	 * MIDI), the second is the priority.
	 */
	static byte[] soundTable;
	static int currentSound;
	static cSoundServer soundServer;
	static ByteArrayInputStream[] soundStreams;
	static Player soundPlayer;
	static boolean soundsLoaded;

	/**
	 * Creates the 132x132 tile buffer, the fixed menu tables and the 8-deep menu stack once when
	 * the class loads, before any canvas exists.
	 */
	static
	{
		Log.print("Create CDB(%d x %d)...", 132, 132);
		buffer = Image.createImage(132, 132);
		bufferGraphics = buffer.getGraphics();
		Log.trace("...CDB");
		flipFlag = false;
		menus = new int[][] {
			{39, 1, 2, 3, 5, 6, 7, 39, 36},
			{39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36},
			{3, 19, 21, 35, 36},
			{39, 23, 3, 5, 24, 25, 7, 35, 36},
			{39, 26, 28, 27},
			{39, 32, 34, 33},
			{39, 29, 31, 30}};
		stackState = new int[8];
		stackMenu = new int[8];
		stackSel = new int[8];
		paletteBuf = new int[] {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
		soundBuf = new int[320];
		stringPacks = new byte[5][];
		stringOffsets = new short[5][];
		currentSound = -1;
		soundServer = null;
		soundsLoaded = false;
	}


	/**
	 * Sets full screen mode, records the instance and makes the canvas current before starting the
	 * game thread, so static code that uses instance never sees null.
	 */
	public GameCanvas()
	{
		super.setFullScreenMode(true);

		instance = this;
		Display.getDisplay(MidletHost.midlet).setCurrent(this);

		new Thread(this).start();
	}

	/**
	 * Used when the host brings the game back; hidden is kept up to date by hideNotify and
	 * showNotify.
	 */
	final public void showScreen()
	{
		// Only a hidden canvas is made current again: MicroEmulator hides one that is set current
		// while it is shown.
		if (hidden)
		{
			Display.getDisplay(MidletHost.midlet).setCurrent(this);
		}
	}

	/**
	 * The order matters: initGame loads the font and logo that the splash screens in runGameStart
	 * draw, and runGameStart loads the shared data mainLoop needs.
	 */
	final public void run()
	{
		Thread.yield();
		initGame();
		runGameStart();
		mainLoop();
	}

	/**
	 * Called by serviceRepaints from flushScreen, so it runs once per loop frame on the game
	 * thread.
	 */
	final public void paint(Graphics g)
	{
		if (painting) {
			return;
		}

		painting = true;

		// A redraw requested after hiding or showing resets the frame counter and marks everything
		// dirty, so the state's handler repaints its whole screen.
		if (repaintPending)
		{
			stateTimer = 0;
			dirtyFlags = -1;
			switch (state)
			{
			case 8:
				// returning to a running level opens the pause menu
				if (endState == 0 && msgPending < 0)
				{
					pushStack();
					state = 9;
					openMenu(3, 1);
					stateTimer = -1;
				}
				break;

			case 9:
				// drawPauseMenu raises -1 to 0 on its first step, which triggers its full redraw.
				stateTimer = -1;
				break;
			}

			repaintPending = false;
		}

		renderFrame(g);

		// repaintPending set again while renderFrame ran means the canvas was shown or asked to
		// redraw in the meantime; the frame is blanked white and the next paint redraws it.
		if (repaintPending)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 160);
		}

		painting = false;
	}

	/**
	 * Stops the current sound so it does not keep playing while the screen is being rebuilt.
	 */
	final public void requestRedraw()
	{
		repaintPending = true;
		stopSound();
	}

	/**
	 * Stops the sound and passes null to Display.setCurrent.
	 */
	final public void releaseScreen()
	{
		stopSound();

		Display.getDisplay(MidletHost.midlet).setCurrent(null);
	}

	/**
	 * hidden makes runSplash and mainLoop skip frames without drawing or counting time.
	 */
	protected final void hideNotify()
	{
		inLevel = false;
		hidden = true;
		stopSound();
	}

	/**
	 * lockKeys(5) drops the key state and ignores presses for five frames.
	 */
	protected final void showNotify()
	{
		inLevel = false;
		lockKeys(5);
		hidden = false;
		repaintPending = true;
	}

	private static void initGame()
	{
		Log.trace("Game_Init()...");

		try
		{
			Sprite.counters[0] = 0;
			GameObject.focusObject = null;

			System.gc();

			Log.trace("...classes");

			Log.trace("d1.lib...");

			openLib("/d1", true);

			Log.trace("FT...");

			Sprite.glyphTable = readLibEntry(3, false);
			levelTable = readLibEntry(4, false);
			spriteTable = readLibEntry(5, false);
			spriteDefs = readLibEntry(6, false);

			Log.trace("GLH...");

			logoSprite = new Sprite();
			logoSprite.load(readLibEntry(0, false), 0);
			logoSprite.buildCache(0, 0, -1, -1);

			Log.trace("UBI...");

			copyrightSprite = new Sprite();
			copyrightSprite.load(readLibEntry(1, false), 0);
			copyrightSprite.buildCache(0, 0, -1, -1);

			Log.trace("Copyright Text...");
			loadStrings(2, readLibEntry(7, false), readLibEntry(8, false));

			Log.trace("fnt...");
			font = new Sprite();
			font.load(readLibEntry(2, false), 0);
			font.prepare();

			closeLib();

			Log.trace("...d1.lib");
		}
		catch (Exception e)
		{
			Log.error(e, "Game_Init()");
		}
		Log.trace("...Game_Init()");
	}

	// shows the current splash screen for the given number of frames
	private void runSplash(int frames, int delay)
	{
		// frameCounter starts at -1 and is counted after each flush, so frames + 1 frames are
		// drawn; 168 frames at 20 ms take at least 3.4 s. Hidden frames are not counted.
		long startTime = System.currentTimeMillis();
		frameCounter = -1;

		while (frameCounter < frames)
		{
			Thread.yield();

			if (hidden) continue;

			flushScreen();
			frameCounter++;

			long timer;
			do
			{
				Thread.yield();
				timer = System.currentTimeMillis() - startTime;
			}
			while (timer < delay && timer >= 0);

			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Shows the logo (state 1), then three credit pages (state 2) with their own frame counts and
	 * delays, then loads the shared game data.
	 */
	private void runGameStart()
	{
		Log.trace("Game_Start()...");

		Log.trace("logo...");
		state = 1;
		runSplash(168, 20);

		Log.trace("copyright...");
		state = 2;
		menuIndex = 0;
		runSplash(50, 100);

		menuIndex = 1;
		runSplash(45, 100);

		menuIndex = 2;
		runSplash(50, 50);

		loadGameData();

		stateTimer = 0;
		state = 5;

		introPhase = 0;

		openMenu(5, 1);

		// Selecting 33 or 34 sets soundEnabled from the host flag and, through goToMainMenu,
		// pushes the main menu and switches to state 6 to load the title intro, so mainLoop starts
		// on the loading screen.
		selectMenuItem(cMIDlet.soundOn ? 33 : 34);

		// The splash images, the unused start buffers and pack 2 are dropped once the splash
		// screens are over.
		copyrightSprite = null;
		logoSprite = null;
		paletteBuf = null;
		soundBuf = null;

		unloadStrings(2);
	}

	/**
	 * Loads the preloaded "/d2" library and allocates the object arrays whose sizes match the
	 * limits in addObject and clearObjects.
	 */
	private static void loadGameData()
	{
		Log.log(0, "LoadGame()...");
		Log.trace("LoadGame()...");

		Log.trace("d2.lib...");

		openLib("/d2", true);

		Log.trace("COS...");

		// Entry 0 holds 181 little-endian shorts, one cosine value per whole degree from 0 to 180.
		GameObject.cosTable = new short[181];
		int ii;
		byte[] table = readLibEntry(0, false);
		for (ii = 0; ii < 181; ++ii)
		{
			GameObject.cosTable[ii] = readShort(table, ii << 1);
		}

		Log.trace("StringsPack: MI...");
		loadStrings(0, readLibEntry(1, false), readLibEntry(2, false));
		// freeLibEntry only drops the library's reference; the string pack keeps the array.
		freeLibEntry(1);
		freeLibEntry(2);
		Log.trace("StringsPack: SP...");
		loadStrings(1, readLibEntry(3, false), readLibEntry(4, false));
		freeLibEntry(3);
		freeLibEntry(4);

		Log.trace("snd...");

		soundTable = readLibEntry(6, false);

		Log.trace("...snd");

		closeLib();

		Log.trace("...d2.lib");

		// Loading settings only sets defaults: level 0 unlocked, no last level, hints on.
		storeSettings(false);

		version = MidletHost.midlet.getAppProperty("MIDlet-Version");

		Log.trace("buf...");

		backgroundObjects = new GameObject[64];
		objects = new GameObject[200];
		specialObjects = new GameObject[200];
		movingObjects = new GameObject[200];
		removedIds = new int[200];
		savedIds = new int[200];

		tileChanges = new short[32];
		tileChangeTop = -1;

		// levelId -1 differs from pendingLevel, so resetLevelState also clears all level data.
		levelId = -1;
		clearStack();
		resetLevelState();

		System.gc();
		Log.trace("...LoadGame");
		Log.log(0, "...LoadGame()");
	}

	private void mainLoop()
	{
		Log.print("BEGIN MAIN LOOP");
		Log.trace("BEGIN MAIN LOOP");
		// One iteration per frame until a handler sets state 0.
		while (!(state == 0))
		{
			Thread.yield();

			if (hidden) continue;

			// keyLock counts down one per frame, ending the key lock set by lockKeys.
			if (keyLock > 0) {
				keyLock--;
			}

			long startTime = System.currentTimeMillis();

			if (!inLevel && state == 8 && !hidden)
			{
				inLevel = true;
			}

			// Frames are paced to about 83 ms each, measured from before the paint, so a slow
			// paint shortens the wait.
			frameStart = System.currentTimeMillis();

			flushScreen();

			Log.frame(keysPressed, startTime);

			// While a full redraw is pending the wait is skipped so the redraw comes at once.
			if (!instance.repaintPending)
			{
				long timer;
				do
				{
					Thread.yield();
					timer = System.currentTimeMillis() - startTime;
				}
				while (timer < 83 && timer >= 0);
			}

			frameTime = System.currentTimeMillis() - frameStart;

			// play time is limited to one minute
			if (totalTime >= 60000 || (inLevel && ((totalTime + frameTime) >= 60000))) {
				state = 0;
			}

			// Time counts only for frames that were in state 8 and visible from start to end;
			// hideNotify or showNotify during the frame clears inLevel.
			if (inLevel && state == 8 && !hidden)
			{
				totalTime += frameTime;
			}

			inLevel = false;
		}

		// After the loop, applyRequests(1) drops the checkpoint and every object before the host
		// is told to take over.
		storeSettings(true);

		Log.print("END MAIN LOOP");
		Log.trace("END MAIN LOOP");

		applyRequests(1);

		MidletHost.instance.setActive(true);
	}

	/**
	 * repaint followed by serviceRepaints makes paint run before this returns, so the calling loop
	 * controls the frame rate.
	 */
	public final static void flushScreen()
	{
		instance.repaint();
		instance.serviceRepaints();
	}

	private static void renderFrame(Graphics g)
	{
		// A key counts as pressed for the one frame in which it is down but was not held: keysHeld
		// 0 and keysDown 32 give pressed 32; the next frame, with both 32, gives 0.
		keysPressed = ~keysHeld & keysDown;
		keysReleased = keysHeld & ~keysDown;
		keysHeld = keysDown;

		screen = g;
		setScreenClip(0, 0, 128, 160);

		switch (state)
		{
		case 1: drawLogo(); break;
		case 2: drawCredits(); break;
		case 4: drawTitle(); break;
		case 5: drawMainMenu(); break;
		case 6: drawLoadingLevel(); break;
		case 7: drawTitleCard(); break;
		case 8: updateLevel(); break;
		case 9: drawPauseMenu(); break;
		case 11: drawInfoPage(); break;
		}

		Log.paint(g, keysPressed);
		VM.paint(g);

		// A release that came before its press was seen (see keyReleased) clears keysDown only
		// now, after the press has been reported for one frame.
		if (keysUp != 0)
		{
			keysDown = 0;
		}

		keysUp = 0;
		screen = null;
	}

	/**
	 * Text ids come from pack 0; 39 means no label on that side.
	 */
	public final static void drawSoftKeys(Graphics g, int leftText, int rightText)
	{
		font.setPalette(0);
		if (leftText != 39) {
			font.drawString(g, getString(0, leftText), 2, 159, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightText != 39) {
			font.drawString(g, getString(0, rightText), 126, 159, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Linear search of objects (not background objects) for the first one with the given eventId;
	 * null when none matches.
	 */
	static final GameObject findObject(int id)
	{
		int ii;

		for (ii = 0; ii < objectCount; ++ii)
		{
			if (objects[ii].eventId == id)
			{
				return objects[ii];
			}
		}
		return null;
	}

	static final void addObject(GameObject newObject)
	{
		// objIdCounter is only non-negative while createLevelObjects runs, so only objects from
		// level records get a uid that checkpoints can refer to.
		if (objIdCounter >= 0)
		{
			newObject.uid = ++objIdCounter;

			// objects removed before the last checkpoint are not created again
			for (int ii = 0; ii < savedCount; ++ii)
			{
				if (newObject.uid == savedIds[ii])
				{
					return;
				}
			}
		}
		else
		{
			newObject.uid = -1;
		}

		if (newObject.layer == 0)
		{
			// Layer 0 objects go to backgroundObjects, which is painted before the foreground tiles. When
			// the array is full the object is dropped.
			if (backgroundCount < 64)
			{
				backgroundObjects[backgroundCount] = newObject;
				backgroundCount++;
			}
			else
			{
				Log.print("AddObject(_s_objs) OVERFLOW !");
			}
		}
		else
		{
			if (objectCount < 200)
			{
				objects[objectCount] = newObject;
				objectCount++;

				// Objects with type bit 0x80000 also go to specialObjects, objects of type 8388633
				// to movingObjects; those arrays have the same 200 slots as objects, so the check
				// above also keeps them in range.
				if ((newObject.type & 0x80000) != 0)
				{
					specialObjects[specialCount] = newObject;
					specialCount++;
				}
				else if (newObject.type == 8388633)
				{
					movingObjects[movingCount] = newObject;
					movingCount++;
				}
			}
			else
			{
				Log.print("AddObject(objs) OVERFLOW !");
			}
		}
	}

	/**
	 * Marks the object with flag 0x1000 so updateObjects drops it from objects at the end of the
	 * frame; uids of level objects other than the player and companion are logged for checkpoints.
	 */
	static final void removeObject(GameObject object)
	{
		if (object == null)
		{
			return;
		}

		if (object.uid != -1 && removedCount < removedIds.length
				&& object != player && object != GameObject.companion)
		{
			removedIds[removedCount++] = object.uid;
		}

		int ii;

		// specialObjects is trimmed at once by moving its last entry into the freed slot, so its
		// order is not kept.
		if ((object.type & 0x80000) != 0)
		{
			for (ii = 0; ii < specialCount; ++ii)
			{
				if (specialObjects[ii] != object)
				{
					continue;
				}

				specialObjects[ii] = specialObjects[specialCount - 1];
				specialObjects[specialCount - 1] = null;
				--specialCount;
				break;
			}

			if ((object.flags & 0x8000) != 0)
			{
				--GameObject.noDinosaurSpawn;
				Log.log(-1, " dec _noDinosaurSpawn = %d", GameObject.noDinosaurSpawn);

				// When the last such object is gone and a trigger task is set, the task starts 13
				// frames later through deathTimer in updateLevel.
				if (GameObject.noDinosaurSpawn <= 0 && triggerTask >= 0)
				{
					deathTimer = 13;
				}
			}
		}

		object.flags |= 0x1000;
	}

	/**
	 * Bits are handled in a fixed order: 1 drops checkpoint and objects, 2 creates the level
	 * objects, 8 enters the level, 16 creates the intro objects, 32 starts the title intro.
	 * selectMenuItem uses 11 (1|2|8) to restart a level from scratch.
	 */
	public static final void applyRequests(int requests)
	{
		if ((requests & 1) != 0)
		{
			resetCheckpoint();
			clearObjects();
		}

		if ((requests & 2) != 0)
		{
			createLevelObjects(false);

			GameObject.advancedLevel = levelId != 1;
		}

		// Entering the level forces a full tile-buffer redraw, undoes all pushTile changes and
		// starts the music by level type: types 0 and 2 play sound 1, type 1 plays sound 2.
		if ((requests & 8) != 0)
		{
			lastTileY = -1;
			lastTileX = -1;

			state = 8;
			popTiles();

			if (levelType != 0 && levelType != 2)
			{
				if (levelType == 1)
				{
					playSound(2);
				}
			}
			else
			{
				playSound(1);
			}

			// The level's opening task 1 runs only on a fresh start, not when resuming from a
			// checkpoint.
			if (!savedFlag)
			{
				beginTask(1, false);
			}
			lockKeys(10);
		}

		if ((requests & 16) != 0)
		{
			createLevelObjects(true);
			sprites[28].buildCache(0, 0, -1, -1);
		}

		if ((requests & 32) != 0)
		{
			startIntro(initialSpritesLoaded);
			initialSpritesLoaded = true;

			playSound(0);

			lockKeys(10);
		}
	}

	private static final void resetLevelState()
	{
		int ii;
		int jj;
		viewX = 0;
		viewY = 0;
		camX = 0;
		camY = 0;

		// Level data is freed only when a different level is about to load; sprites from the
		// shared "/s" library (negative library number) are kept.
		if (levelId != pendingLevel)
		{
			tileChangeTop = -1;

			for (ii = 0, jj = 0; ii < 30; ++ii, jj += 4)
			{
				if (spriteDefs[jj] >= 0)
				{
					sprites[ii] = null;
				}
			}

			skyConv = null;
			skyImageIdx = null;
			convTable = null;
			tileImageIdx = null;
			tileImages = null;

			snowX = null;
			snowY = null;
			snowSpeed = null;
			snowType = null;

			tileFlags = null;
			taskData = null;
			levelObjData = null;

			unloadStrings(3);

			levelId = -1;
		}

		// A checkpoint survives only a reload of the same level it was taken in.
		if (cachedLevel != pendingLevel)
		{
			resetCheckpoint();
		}

		if (sprites[28] != null)
		{
			sprites[28].cachedImages = null;
		}

		clearObjects();
	}

	/**
	 * Drops every object reference, including the special ones held by GameObject, and resets the
	 * per-level variables.
	 */
	private static void clearObjects()
	{
		player = null;

		GameObject.focusObject = null;
		GameObject.mainHero = null;
		GameObject.boss = null;
		GameObject.scriptedObject = null;
		GameObject.companion = null;
		GameObject.secondHero = null;
		GameObject.targetObject = null;
		GameObject.linkedObject = null;
		GameObject.carriedObject = null;
		GameObject.attachedObject = null;

		int ii;
		for (ii = 0; ii < 64; ++ii)
		{
			backgroundObjects[ii] = null;
		}
		backgroundCount = 0;

		for (ii = 0; ii < 200; ++ii)
		{
			objects[ii] = null;
		}
		objectCount = 0;

		for (ii = 0; ii < 200; ++ii)
		{
			specialObjects[ii] = null;
		}
		specialCount = 0;

		for (ii = 0; ii < 200; ++ii)
		{
			movingObjects[ii] = null;
		}
		movingCount = 0;

		resetGameVars();

		System.gc();
	}

	/**
	 * Sets every per-level counter, timer and message back to its idle value and stops any running
	 * task.
	 */
	private static void resetGameVars()
	{
		GameObject.noDinosaurSpawn = 0;
		GameObject.eventCount = 0;

		endState = 0;
		lastTileX = -1;
		lastTileY = -1;
		lastViewX = -1;
		lastViewY = -1;
		dirtyFlags = -1;

		shake = 0;
		shakeDelta = 0;
		shakeY = 0;
		shakeDeltaY = 0;
		nudge = 0;

		savedNI = -1;
		triggerTask = -1;
		deathTimer = -1;
		msgPending = -1;
		badge = -1;
		msgTimer = -1;
		msgText = -1;
		msgIcon = -1;
		freezeCam = false;
		snowInit = true;

		hpBarOld = -1;
		hpBarTimer = 0;
		energyBarOld = -1;
		energyBarTimer = 0;
		bossBarOld = -1;
		bossBarTimer = 0;

		stopTask();
	}

	/**
	 * Each record is a count byte n followed by n little-endian 16-bit values, sign-extended:
	 * value 0 is the object id, 1 and 2 the position and the rest up to 14 parameters; values not
	 * given stay 0.
	 */
	private static final void createLevelObjects(boolean introOnly)
	{
		Log.trace("Level_CreateEntities...");
		Log.log(0, "Level_CreateEntities(%d)...", levelId);

		objIdCounter = 0;

		int offset = 0;
		int length;

		byte[] newObjectsBuf = levelObjData;

		if (newObjectsBuf == null) {
			return;
		}

		final int RECORD_VALUES = 17;
		final int[] objData = new int[RECORD_VALUES];

		final int[] objParams = new int[RECORD_VALUES - 3];

		while (offset < newObjectsBuf.length)
		{
			for (int ii = 0; ii < RECORD_VALUES; ++ii)
			{
				objData[ii] = 0;
			}

			length = newObjectsBuf[offset++] & 0xff;

			for (int ii = 0; ii < length; ++ii)
			{
				objData[ii] = (short)((newObjectsBuf[offset++] & 0xff)
						+ ((newObjectsBuf[offset++] & 0xff) << 8));
			}

			final int objId = objData[0];
			// Positions are stored in 11-pixel tile units and scaled to 16 units per tile: x 110
			// becomes 160.
			int posX = (objData[1] * 16) / 11;
			int posY = (objData[2] * 16) / 11;
			for (int ii = 0; ii < RECORD_VALUES - 3; ++ii)
			{
				objParams[ii] = objData[ii + 3];
			}

			// 148 bytes are 37 four-byte records of spriteTable; a record whose id is not found is
			// only logged.
			for (length = 0; length < 148; length += 4)
			{
				if (objId == (spriteTable[length] & 0xff)) {
					break;
				}
			}

			if (length < 148)
			{
				final int objType = readInt(spriteTable, length) & 0xffffff;
				final byte spriteId = spriteTable[length + 3];

				Log.log(0, "  Creating object: id = %d, posX = %d, posY = %d", objId, posX, posY);
				Log.log(0, "                 : obj_type = %d, spr_id = %d", objType, spriteId);
				Log.log(0, "           params: %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d", objParams);

				// The title intro only creates objects of type 4194325.
				if (introOnly && objType != 4194325) {
					continue;
				}

				// Type bit 0x20000 marks the player: it starts at the checkpoint if there is one,
				// otherwise at the record position, and the view snaps there with a full tile
				// redraw.
				if ((objType & 0x20000) != 0)
				{
					if (saveX == -1 && saveY == -1)
					{
						saveX = posX << 8;
						saveY = posY << 8;
						saveFlip = objParams[0] != 0;
					}
					player = new GameObject(objType, spriteId, 0, 0, null);

					player.setPosition(saveX, saveY, saveFlip);
					resetCamera();

					viewX = camX;
					viewY = camY;

					lastTileX = -1;
					lastTileY = -1;
				}
				else
				{
					// Objects of type 327683 are placed next to the player's start: 16 units to
					// the right when saveFlip is set, to the left otherwise.
					if (objType == 327683)
					{
						posX = (saveX >> 8) - (saveFlip ? -16 : 16);
						posY = saveY >> 8;
					}

					new GameObject(objType, spriteId, posX, posY, objParams);
				}
			}
			else
			{
				Log.log(0, "  Creating object: id = %d -> ID UNKNOWN ", objId);
			}
		}

		Log.log(0, "   St: %d objects", backgroundCount);
		Log.log(0, "   Ob: %d objects", objectCount);

		Log.log(0, "... Level_CreateEntities(%d) ended succesfully", levelId);

		newObjectsBuf = null;

		// From here on new objects get uid -1 and are not tracked for checkpoints.
		objIdCounter = -1;

		GameObject.initObjects(levelType == 2 ? 256 : 5);

		restoreState();

		// The checkpoint's event is replayed after the objects exist, so it can reach them.
		if (saveEvent != 0 && !introOnly) {
			triggerEvent(saveEvent, 1);
		}

		System.gc();

		Log.trace("...Level_CreateEntities");
	}

	/**
	 * Bytes 0 and 1 are left to the caller (loadLevelData reads the map size from them), byte 2 is
	 * the entry count and little-endian shorts follow from byte 3; null gives null.
	 */
	private static short[] readShortTable(byte[] data) {
		if (data == null) {
			return null;
		}
		int size = data[2] & 0xff;
		short[] table = new short[size];
		for (int i = 0, offset = 3; i < size; i++) {
			table[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
		}
		return table;
	}

	private static void loadSprites(boolean load)
	{
		int offset;
		int count;

		if (load)
		{
			offset = 0;
			// Skips levelId level entries of levelTable, each 2 bytes plus its sprite count, to
			// reach the current level.
			for (int i = 0; i++ < levelId;)
			{
				offset += 2 + levelTable[offset + 1];
			}
			levelType = levelTable[offset++];
			count = levelTable[offset++];

			Log.trace("Load Sprites...");

			// Four passes, one per sprite library, so each library "/s" plus its number is opened
			// at most once; openLib closes the previous one.
			for (int i = 0; i < 4; ++i)
			{
				int lib = -1;

				for (int j = offset, k = 0; k < count; ++k)
				{
					final byte sprite = levelTable[j++];
					final int defOffset = sprite << 2;
					if (i == spriteDefs[defOffset])
					{
						if (lib == -1)
						{
							lib = 0;
							openLib("/" + "s" + spriteDefs[defOffset], false);
							Log.print("...Open s%d", spriteDefs[defOffset]);
						}

						sprites[sprite] = new Sprite();
						sprites[sprite].load(readLibEntry(spriteDefs[defOffset + 1], true), 0);
						Log.print("...spr[%d]", sprite);

						// With palettes, slot 0 is left to the sprite's own data and extra
						// palettes come from the entries after the sprite's entry.
						if (spriteDefs[defOffset + 2] > 0)
						{
							sprites[sprite].setPaletteData(0, null);
							for (int l = 1; l < spriteDefs[defOffset + 2]; ++l)
							{
								byte pal[] = readLibEntry(spriteDefs[defOffset + 1] + l, false);
								sprites[sprite].setPaletteData(l, pal);
								pal = null;
							}
						}
					}
				}
			}

			closeLib();
			Log.trace("...Load Sprites");
		}
		else
		{
			// After all sprites are loaded, those with a library number of 0 or more and the cache
			// flag get every palette cached and their raw pixel data dropped.
			Log.trace("Cache Sprites...");
			for (int i = 0, j = 3; i < 30; ++i, j += 4)
			{
				if (spriteDefs[j - 3] >= 0 && sprites[i] != null && spriteDefs[j] > 0)
				{
					for (int l = 0; l < sprites[i].paletteCount; ++l)
					{
						sprites[i].buildCache(l, 0, -1, -1);
					}

					Log.print("...cache(spr2[%d])", i);
					sprites[i].pixelData = null;
					sprites[i].frameOffsets = null;
					sprites[i].palettes = null;
					System.gc();
					Log.print("...free(spr2[%d])", i);
				}
			}
			Log.trace("...Cache Sprites");
		}
	}

	private static void loadLevelData()
	{
		int offset;

		Log.trace("l.lib...");

		// "/l" is streamed, so the nine entries of the level (at levelId * 9) must be read in
		// increasing order, as here.
		openLib("/l", false);

		offset = levelId * 9;
		byte skyConvData[] = readLibEntry(0 + offset, false);
		byte convData[] = readLibEntry(1 + offset, false);
		skyImageIdx = readLibEntry(2 + offset, true);
		tileImageIdx = readLibEntry(3 + offset, true);
		tileFlags = readLibEntry(4 + offset, true);
		levelObjData = readLibEntry(5 + offset, true);
		taskData = readLibEntry(6 + offset, true);

		loadStrings(3, readLibEntry(7 + offset, false), readLibEntry(8 + offset, false));

		closeLib();

		Log.trace("...l.lib");

		mapWidth = convData[0] & 0xff;
		mapHeight = convData[1] & 0xff;

		Log.log(0, "   Map Size = (%d x %d) = %d blocks", mapWidth, mapHeight, mapWidth * mapHeight);

		skyConv = readShortTable(skyConvData);
		Log.log(0, "   Sky Conv Table: %d tiles", (skyConv != null ? skyConv.length : 0));

		convTable = readShortTable(convData);
		Log.log(0, "   Conv Table: %d tiles", convTable.length);

		skyConvData = null;
		convData = null;

		System.gc();

		viewX = 0;
		viewY = 0;
	}

	/**
	 * Called with loadStep - 3 for steps 3 to 7; step 0 opens the preloaded "/s" library, 1
	 * unpacks the entry of slot 0, 3 builds sprite 0, 4 loads the other shared sprites and closes
	 * the library.
	 */
	private static void loadInitialSprites(int step)
	{
		int ii;
		int jj;

		switch (step)
		{
		case 0:
			Log.trace("Level_LoadInitialSprites...");

			Log.trace("s.lib...");
			openLib("/s", true);

			break;

		case 1:
			if (spriteDefs[0] < 0)
			{
				readLibEntry(spriteDefs[1], true);
			}
			break;

		case 3:
			if (spriteDefs[0] < 0)
			{
				ii = spriteDefs[1];

				// readLibEntry in step 1 stored the unpacked data back into libData, so it is
				// taken from there now.
				byte data[] = libData[ii];
				sprites[0] = new Sprite();
				sprites[0].load(data, 0);
				data = null;
				freeLibEntry(ii);
				if (spriteDefs[3] > 0)
				{
					Log.log(0, "..Cache Sprite(0)");
					sprites[0].buildCache(0, 0, -1, -1);
					sprites[0].pixelData = null;
					sprites[0].frameOffsets = null;
					sprites[0].palettes = null;
					System.gc();
				}
			}
			break;

		case 4:
			for (ii = 1, jj = 4; ii < 30; ++ii, jj += 4)
			{
				if (spriteDefs[jj] < 0)
				{
					Log.log(0, "..Load Sprite(%d)", ii);
					sprites[ii] = new Sprite();
					sprites[ii].load(readLibEntry(spriteDefs[jj + 1], true), 0);
					freeLibEntry(spriteDefs[jj + 1]);

					if (spriteDefs[jj + 3] > 0)
					{
						Log.log(0, "..Cache Sprite(%d)", ii);
						sprites[ii].buildCache(0, 0, -1, -1);
						sprites[ii].pixelData = null;
						sprites[ii].frameOffsets = null;
						sprites[ii].palettes = null;
						System.gc();
					}
				}
			}
			closeLib();
			Log.trace("close s.lib");
			Log.trace("...Level_LoadInitialSprites");
			break;
		}
	}

	/**
	 * Steps 8 to 14 of drawLoadingLevel, one per frame: level data, level sprites, tilesets,
	 * sounds, sprite caches, tile images and sky images.
	 */
	private static void runLoadStep(int level, int step)
	{
		switch (step)
		{
		case 8:
			Log.log(0, "LoadLevel(%d)...", level);
			levelId = level;
			loadLevelData();
			break;

		case 9:
			loadSprites(true);
			break;

		case 10:
			cameraFollow = (levelType != 1);

			levelTileset = loadTileset("/" + "t" + levelType);

			if (levelType == 2)
			{
				skyTileset = null;
			}
			else
			{
				skyTileset = loadTileset("/" + "ts");
			}

			Sprite.tempBuffer = null;
			break;

		case 11:
			initSounds();
			break;

		case 12:
			loadSprites(false);
			break;

		case 13:
			// The tileset is only needed to build the images and is dropped right after.
			tileImages = cacheTiles(levelTileset, convTable, 0);
			levelTileset = null;
			System.gc();
			break;

		case 14:
			// Level 2 builds its sky images with palette 1.
			skyImages = cacheTiles(skyTileset, skyConv, levelId == 2 ? 1 : 0);
			skyTileset = null;
			System.gc();
			Log.log(0, "...Level_Load()");
			break;
		}
	}

	static final void markTiles(int column, int row, int width, int height)
	{
		int tile;

		for (int j = 0; j < height; ++j)
		{
			tile = column + (row + j) * mapWidth;

			for (int i = 0; i < width; ++i)
			{
				// Setting bit 0 moves these tiles from the scrolling buffer to the layer drawn
				// over objects. Row j starts at column + (row + j) * mapWidth.
				tileFlags[tile] |= 1;
				++tile;
			}
		}
	}

	/**
	 * Loads entry 0 of the named preloaded library as a packed sprite; returns null if anything
	 * fails.
	 */
	private static Sprite loadTileset(String name) {
		Sprite tileset = null;
		Log.log(0, "LoadTilesetBK()...");
		try {
			Log.trace(name);

			openLib(name, true);
			Log.trace("tileset lib loadled...");
			tileset = new Sprite();
			tileset.load(readLibEntry(0, true), 0);
			closeLib();
			Log.trace("tileset loadled...");
		} catch (Exception ex) {
			Log.error(ex, "LoadTilesetBK()");
		}
		return tileset;
	}

	/**
	 * Builds one Image per table entry with the given palette; negative entries stay null, and a
	 * null tileset gives a null array.
	 */
	private static Image[] cacheTiles(Sprite tileset, short[] table, int palette) {
		Image images[] = null;
		Log.log(0, "CacheTilesetBK()...");

		try {
			if (tileset != null) {
				Log.trace("Build Cache Tiles...");
				Log.log(0, "Build Cache Tiles...");
				images = new Image[table.length];
				tileset.setPalette(palette);
				for (int i = 0; i < table.length; ++i)
				{
					if (table[i] >= 0)
					{
						images[i] = tileset.buildImage(table[i]);
					}
				}
				Log.trace("End Build Cache Tiles...");
			}
		} catch (Exception ex) {
			Log.error(ex, "LoadTilesetBK()");
		}
		Log.trace("...endTilesBuilding");

		Log.log(0, "...LoadTileset()");
		return images;
	}

	/**
	 * Returns bits 1 to 3 of the cell's flags, so flags 0x0B give 5; -1 outside the map.
	 */
	static final int getTile(int column, int row)
	{
		int tile;

		if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
			tile = (column + (row * mapWidth));
			tile = ((tileFlags[tile] & 15) >> 1);
			return tile;
		}
		return -1;
	}

	static final void pushTile(int column, int row, int blocking)
	{
		int tile = (column + (row * mapWidth));
		// Each change takes two shorts, old flags then index, so the 32 entries of tileChanges hold 16
		// changes. popTiles undoes them newest first, which restores the original flags even if a
		// tile was changed twice.
		tileChanges[++tileChangeTop] = tileFlags[tile];
		tileChanges[++tileChangeTop] = (short)tile;
		// 241 clears bits 1 to 3 and keeps bit 0, so blocking is passed already shifted: 6 makes
		// getTile return 3.
		tileFlags[tile] &= 241;
		tileFlags[tile] |= blocking;
	}

	/**
	 * Called when entering a level so a restart begins with the original tiles; entries are read
	 * back as index then old flags, the reverse of pushTile.
	 */
	private static final void popTiles()
	{
		while (tileChangeTop >= 0)
		{
			final short tile = tileChanges[tileChangeTop--];
			tileFlags[tile] = (byte)tileChanges[tileChangeTop--];
		}
	}

	/**
	 * Dispatches a numbered event from task scripts or game objects: 1 to 3 set the task caption,
	 * 100 to 199 go to objects with that eventId, 200 and up drive level flow, camera, sound and
	 * minigames.
	 */
	static final void triggerEvent(int event, int param)
	{
		Log.log(4, "TriggerEvent(%d, %d)...", event, param);

		if (event == 1)
		{
			msgTaskIcon = param;
			dirtyFlags |= 2;
		}
		else if (event == 2)
		{
			msgTaskTimer = param;
		}
		else if (event == 3)
		{
			msgTask = param;
			dirtyFlags |= 2;
		}
		else if (event >= 100 && event <= 199)
		{
			for (int ii = 0; ii < objectCount; ++ii)
			{
				if (objects[ii].eventId == event)
				{
					objects[ii].onEvent(param);
				}
			}
		}
		else if (event == 250)
		{
			playSound(param);
		}
		else if (event == 249)
		{
			if (param == 100)
			{
				player.hit(1000, 1);
			}
			else if (param == 0)
			{
				endState = 1;
			}
			else
			{
				endState = 2;
				showMessage(1, param);
			}
		}
		else if (event == 248)
		{
			if (endState == 0 && player != null && player.health <= 0)
			{
				endState = 1;
			}
		}
		else if (event == 251)
		{
			beginTask(param, false);
		}
		else if (event == 255)
		{
			startLevel(param);
		}
		else if (event == 253)
		{
			setNudge(param);
		}
		else if (event == 254)
		{
			if (param == 1)
			{
				resetCamera();
			}
			freezeCam = param == 1;
		}
		else if (event == 200)
		{
			savedNI = param;

			GameObject.noDinosaurSpawn = 0;

			if (savedNI == 4)
			{
				setTaskType(3, 4);
			}
		}
		else if (event == 201)
		{
			if (savedNI == 1 || savedNI == 2 || savedNI == 3)
			{
				GameObject.companion.state = 4;
			}
			savedNI = -1;
			msgTimer = -1;
		}
		else if (event == 203)
		{
			showMessage(2, param);
		}
		else if (event == 204)
		{
			if (param == 255)
			{
				deathTimer = -1;
				triggerTask = -1;
			}
			else
			{
				GameObject.noDinosaurSpawn = 0;
				triggerTask = param;
			}
		}
		else if (event == 205)
		{
			setMessage(2, -1);
			setTaskType(1, 6);
			player.state = 13;
			player.palette = 4;
			player.stateTimer = 20;
			player.setAnim(56);
		}
		else if (event == 230)
		{
			snowInit = (param == 1);
		}
		else if (event == 232)
		{
			removeObject(GameObject.scriptedObject);
			GameObject.scriptedObject = null;
		}
	}

	/**
	 * Level 255 ends the game with message 18 and hides the continue item; other levels are
	 * unlocked and their checkpoint is dropped. After levels 2 and 4 loading starts at once, after
	 * others a kind 5 message is shown.
	 */
	private static void startLevel(int level)
	{
		if (level == 255)
		{
			showMessage(3, 18);
			lastLevel = -2;
			playSound(4);
		}
		else
		{
			if (levelId != 2 && levelId != 4)
			{
				showMessage(5, levelId);
				playSound(3);
			}
			else
			{
				state = 6;
				loadStep = 0;
				stateTimer = 0;
				loadingLevel = true;
			}

			pendingLevel = level;
			cachedLevel = -1;

			if (unlockLevel < level)
			{
				unlockLevel = level;
			}
		}

		storeSettings(true);
	}

	/**
	 * Updates objects that are not marked for removal and either have flag 0x40000000 or are in
	 * view area 1; objects added during the loop are appended and, since objectCount is read each
	 * time, updated in the same frame.
	 */
	private static void updateObjects()
	{
		int ii;

		try
		{
			VM.resetCounter(0);
			VM.resetCounter(1);
			for (ii = 0; ii < objectCount; ++ii)
			{
				if ((objects[ii].flags & 0x1000) == 0
						&& ((objects[ii].flags & 0x40000000) != 0 || objects[ii].isInView(1)))
				{
					VM.count(0);
					if ((objects[ii].type & 0x80000) != 0)
					{
						VM.count(1);
					}

					objects[ii].update();
				}
			}

			int count = 0;

			// Compacts objects in place, keeping order: [A, B marked, C] becomes [A, C] with count
			// 2.
			for (ii = 0; ii < objectCount; ++ii)
			{
				if ((objects[ii].flags & 0x1000) != 0)
				{
					objects[ii] = null;
				}
				else
				{
					if (count != ii)
					{
						objects[count] = objects[ii];

						objects[ii] = null;
					}

					++count;
				}
			}

			objectCount = count;
		}
		catch (Exception exception)
		{
			Log.error(exception, "Level_Update()");
		}
	}

	/**
	 * Runs after drawing with the same visibility test but without the removal check.
	 */
	private static void postUpdateObjects()
	{
		int ii;
		for (ii = 0; ii < objectCount; ++ii)
		{
			if ((objects[ii].flags & 0x40000000) != 0
					|| objects[ii].isInView(1))
			{
				objects[ii].postUpdate();
			}
		}
	}

	/**
	 * Computes camX and camY from the player, in world units where the view is 176 wide: adding
	 * 88*256 centres a point, 58*256 or 117*256 keeps the player a third in from the side it
	 * faces.
	 */
	private static final void resetCamera()
	{
		GameObject player = GameCanvas.player;

		if (cameraFollow)
		{
			if (freezeCam) {
				return;
			}
			boolean onSled = player.animId == 17;
			// In state 16 the camera centres on the partner's bounds.
			if (player.state == 16)
			{
				int[] r = player.partner.getBounds();
				camX = -(r[0] + r[2]) / 2 + ((player.flags & 1) == 0 ? 58*256 : 117*256);
				camY = -(r[1] + r[3]) / 2 + 35*256;
			}
			else if (shake <= 0
					&& player.state != 13
					&& !onSled)
			{
				final boolean inverted = ((player.flags & 1) == 0) ^ (player.state == 10);

				if (onSled)
				{
					camX = -player.x + (inverted ? 35*256 : 140*256);
				}
				else if (player.state != 15
					&& player.animId != 77
					&& player.animId != 76
					&& player.animId != 80
					&& player.animId != 79)
				{
					camX = -player.x + (inverted ? 58*256 : 117*256);
				}
				else
				{
					int[] r = player.getBounds();
					camX = -(r[0] + r[2]) / 2 + 88*256;
				}

				camY = -player.y;
				if ((player.flags & 0x400) != 0)
				{
					camY += 132*256;
				}
				else if ((player.flags & 0x800) != 0)
				{
					camY += 58*256;
				}
				else if (player.state != 10
						&& player.state != 9)
				{
					camY = -player.y + 132*256;
				}
				else
				{
					camY += 88*256;
				}
			}
			else
			{
				int[] r;

				r = player.getBounds();

				camX = -(r[0] + r[2]) / 2 + 88*256;

				// During a shake the vertical target is only set while shake is 0.
				if (shake == 0)
				{
					camY = -(r[1] + r[3]) / 2 + (clipH / 2 << 8);
				}
			}

			// Look-ahead builds up over 6 frames: camStepR 3 adds 48*256*3/6 = 24*256, from 6 on
			// the full 48*256.
			if ((player.params[18] > 4 || onSled) && shake == 0)
			{
				if (onSled && (player.flags & 1) != 0)
				{
					++camStepR;
				}
				else
				{
					camStepR = 0;
				}
				if (onSled && (player.flags & 1) == 0)
				{
					++camStepL;
				}
				else
				{
					camStepL = 0;
				}

				camX += camStepR < 6 ? 48*256 * camStepR / 6 : 48*256;
				camX -= camStepL < 6 ? 48*256 * camStepL / 6 : 48*256;
			}
		}
		else
		{
			// the camera moves screen by screen
			final int[] r = player.getBounds();
			final int playerCenterX = player.x;
			final int playerCenterY = r[1] + r[3] >> 1;

			camX = -playerCenterX;
			// Java's remainder keeps the sign of the dividend, so this snaps to whole 176-unit
			// screens: camX -300*256 leaves -124*256 and becomes -176*256.
			camX -= camX % (176*256);

			camY = -playerCenterY;
			camY -= camY % (176*256);
		}
	}

	static final void setNudge(int value)
	{
		// Positive values jolt the view vertically, negative ones horizontally by the same amount;
		// 10 or more also plays sound 6.
		if (value > 0) {
			GameCanvas.nudge = value;
			nudgeVertical = true;
			if (value >= 10) playSound(6);
		} else {
			GameCanvas.nudge = -value;
			nudgeVertical = false;
		}
	}

	static final void growShake() {
		shakeDelta = 2;
	}

	static final void shrinkShakes() {
		shakeDelta = -2;
		shakeDeltaY = -2;
	}

	static final void growShakeY() {
		shakeDeltaY = 2;
	}

	static final void shrinkShakeY() {
		shakeDeltaY = -2;
	}

	/**
	 * In play the view is 121x121 at (4,10), cut to rows 21 to 98 while a task shows its bars; on
	 * the title it is the curtain gap, which is 0 high at curtain 79/82 and gains 10 per opening
	 * step.
	 */
	private static void computeClip()
	{
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;

		if (state != 4 && state != 5) {
			clipX = 4;
			clipY = 10;
			clipW = 121;
			clipH = 121;
			if (taskActive && taskPhase == 0) {
				final int TASK_TOP = 21;
				final int TASK_BOTTOM = 98;
				if (clipY < TASK_TOP) {
					clipH -= TASK_TOP - clipY;
					clipY = TASK_TOP;
				}
				int bottom = clipY + clipH;
				if (bottom > TASK_BOTTOM) {
					clipH = TASK_BOTTOM - clipY;
				}
			}

			if (msgText >= 0 && clipH > 122) {
				clipH = 112;
			}
		} else {
			clipX = 4;
			clipY = curtainTop + 2;
			clipW = 121;
			clipH = curtainBottom - curtainTop - 3;
		}

		GameCanvas.clipX = clipX;
		GameCanvas.clipY = clipY;
		GameCanvas.clipW = clipW;
		GameCanvas.clipH = clipH;
	}

	public final static void renderView()
	{
		int ii;
		int jj;

		int scrollX;
		int scrollY;
		int nudgeOffset = 0;
		// In the pause menu the view is frozen: camera, jolt and bars keep their values.
		if (state != 9)
		{
			// Smallest allowed view position: a map 20 tiles wide is 220 pixels, 99 more than the
			// view, which is 144 world units, so -36864.
			final int minX = -((mapWidth * 11 - 121) << 8) * 16 / 11;
			final int minY = -((mapHeight * 11 - 121) << 8) * 16 / 11;

			if (taskActive)
			{
				viewX = camTargetX;
				viewY = camTargetY;
			}
			else if (cameraFollow)
			{
				if (camX > 0) {
					camX = 0;
				}
				if (camX < minX) {
					camX = minX;
				}
				if (camY > 0) {
					camY = 0;
				}
				if (camY < minY) {
					camY = minY;
				}

				// Each frame closes half the remaining distance: view -1000 with camera -2000
				// becomes -1500, then -1750.
				viewY = (viewY + camY) / 2;

				viewX = (viewX + camX) / 2;
			}
			else
			{
				viewX = camX;
				viewY = camY;
			}

			if (nudge > 0)
			{
				// Applies an offset of nudge*128 with alternating sign, one step smaller each
				// frame: nudge 5 gives -640, then 512, then -384. When nudgeVertical is set it goes
				// to viewY, otherwise to viewX.
				nudgeOffset = (nudge << 7);

				if ((nudge & 1) != 0)
				{
					nudgeOffset = -nudgeOffset;
				}
				if (nudgeVertical)
				{
					viewY += nudgeOffset;
				}
				else
				{
					viewX += nudgeOffset;
				}

				--nudge;
			}

			if (viewX > 0)
			{
				viewX = 0;
			}
			if (viewX < minX)
			{
				viewX = minX;
			}

			if (viewY > 0)
			{
				viewY = 0;
			}
			if (viewY < minY)
			{
				viewY = minY;
			}

			shake += shakeDelta;
			shakeY += shakeDeltaY;

			if (shake < 0)
			{
				shake = 0;
				shakeDelta = 0;
			}

			if (shake > 15)
			{
				shake = 15;
				shakeDelta = 0;
			}

			if (shakeY < 0)
			{
				shakeY = 0;
				shakeDeltaY = 0;
			}

			if (shakeY > 8)
			{
				shakeY = 8;
				shakeDeltaY = 0;
			}
		}

		// Scroll position in whole world units, now positive.
		scrollX = -(viewX >> 8);
		scrollY = -(viewY >> 8);

		try
		{
			// Background-object visibility only changes when the view scrolls. Objects can move, so
			// theirs is updated every frame.
			if (scrollX != lastViewX || scrollY != lastViewY)
			{
				for (ii = 0; ii < backgroundCount; ++ii)
				{
					backgroundObjects[ii].updateVisibility();
				}
			}

			for (ii = 0; ii < objectCount; ++ii)
			{
				objects[ii].updateVisibility();
			}
		}
		catch (Exception exception)
		{
			Log.error(exception, "Update visibility flags");
		}

		computeClip();

		try
		{
			// The order is tile buffer, its copy to the screen, background objects, foreground
			// tiles, objects, snow and then the bars, each drawn over the previous.
			updateTileCache(scrollX, scrollY);

			drawBorders();

			setScreenClip(clipX, clipY, clipW, clipH);

			for (ii = 0; ii < backgroundCount; ++ii)
			{
				if (backgroundObjects[ii].isInView(2))
				{
					backgroundObjects[ii].paint(screen);
				}
			}

			if (levelType == 0)
			{
				drawTileMap(scrollX, scrollY);
			}
		}
		catch (Exception exception)
		{
			Log.error(exception, "PaintLevel(BB)");
		}

		try
		{
			setScreenClip(clipX, clipY, clipW, clipH);
			// During a task with phase below 12 only task sprites and objects of type bit 0x800000
			// are painted; otherwise objects of layers 2, 3 and 4 are painted in that order, each
			// only if in view area 2 or flagged 0x80000000.
			if (taskActive && taskPhase < 0xC)
			{
				if (taskActive)
				{
					paintTaskObjects();
				}
			}
			else
			{
				VM.startTimer(5);

				for (ii = 2; ii <= 4; ++ii)
				{
					for (jj = 0; jj < objectCount; ++jj)
					{
						if (objects[jj].layer == ii &&
						((objects[jj].flags & 0x80000000) != 0
								||
						objects[jj].isInView(2)))
						{
							objects[jj].paint(screen);
						}
					}
				}

				VM.stopTimer(5);
			}
		}
		catch (Exception exception)
		{
			Log.error(exception, "PaintLevel(objs)");
		}

		if (levelType == 2) {
			VM.startTimer(6);
			drawSnow();
			VM.stopTimer(6);
		}

		// The side and top/bottom bars are drawn over the view to narrow it.
		if (shake > 0)
		{
			setScreenClip(4, 10, 121, 121);
			screen.setColor(0x000000);
			screen.fillRect(4, clipY, shake, clipH);
			screen.fillRect(125 - shake, clipY, shake, clipH);
		}

		if (shakeY > 0)
		{
			setScreenClip(4, 10, 121, 121);
			screen.setColor(0x440000);
			screen.fillRect(4, 10, 121, shakeY);
			screen.fillRect(4, (10 + 121) - shakeY, 121, shakeY);
		}

		// Screen-by-screen levels draw a 2-pixel black edge while the view is jolted; at the
		// bottom only in level 1 and while no hint box is shown.
		if (cameraFollow == false && nudgeOffset != 0)
		{
			if (taskActive)
			{
				setScreenClip(4, 10, 0, 88);
			}
			else
			{
				setScreenClip(4, 10, 121, 121);
			}
			screen.setColor(0);
			screen.fillRect(4, 10, 121, 2);
			if (msgText < 0 && levelId == 1)
			{
				screen.fillRect(4, 10 + 119, 121, 2);
			}
		}
	}

	private static void initSnow()
	{
		snowX = new int[80];
		snowY = new int[80];
		snowSpeed = new int[80];
		snowType = new byte[80];

		for (int i = 0; i < 80; ++i)
		{
			// nextInt() % 100 lies between -99 and 99, so positions start between -119 and 119 and
			// drawSnow wraps them into 0 to 120; speeds are -10 to -6 sideways and 2 down.
			snowX[i] = (random.nextInt() % 100) * 121 / 100;
			snowY[i] = (random.nextInt() % 100) * 121 / 100;
			snowSpeed[i] = -10 + (Math.abs(random.nextInt() % 5));
			snowType[i] = (byte)(random.nextInt() % 2);
		}
		snowInit = true;
	}

	private static void drawSnow()
	{
		final int left = 0, top = 0, width = 121, height = 121;

		for (int i = 0; i < 80; ++i)
		{
			// Flakes move only while snowInit is set and the game is not paused, but are always
			// wrapped and drawn.
			if (snowInit && state != 9)
			{
				snowX[i] += snowSpeed[i];
				snowY[i] += 2;
			}

			int x = snowX[i] + left;
			int y = snowY[i] + top;

			while (x < 0)
			{
				x += width;
			}
			while (x >= width)
			{
				x -= width;
			}
			while (y < 0)
			{
				y += height;
			}
			while (y >= height)
			{
				y -= height;
			}

			snowX[i] = x;
			snowY[i] = y;

			screen.setColor(0xffffff);
			if (snowType[i] != 0)
			{
				screen.fillRect(x, y, 2, 2);
			}
			else
			{
				screen.fillRect(x, y, 1, 1);
			}
		}
	}

	/**
	 * Draws the cells flagged with bit 0 over the objects. scrollX 40 is 27 pixels, 5 into a tile,
	 * so the first column starts at x -1 and 12 columns are drawn.
	 */
	private static void drawTileMap(int scrollX, int scrollY)
	{
		int offsetX;
		int offsetY;
		int endX;
		int endY;
		int ix;
		int iy;
		int offset;
		int pictureX;
		int pictureY;
		int column;
		int row;
		int imageIndex;

		setScreenClip(clipX, clipY, clipW, clipH);
		offsetX = 4 - ((scrollX * 11 / 16) % 11);
		offsetY = 10 - ((scrollY * 11 / 16) % 11);
		column = scrollX >> 4;
		row = scrollY >> 4;
		endX = ((scrollX + 176 - 1) >> 4) - column;
		endY = ((scrollY + 176 - 1) >> 4) - row;

		for (iy = 0; iy <= endY; ++iy)
		{
			offset = (column) + ((row + iy) * mapWidth);
			pictureY = offsetY + (iy * 11);

			for (ix = 0; ix <= endX; ++ix)
			{
				pictureX = offsetX + (ix * 11);

				if ((tileFlags[offset] & 1) == 0)
				{
					imageIndex = -1;
				}
				else
				{
					imageIndex = tileImageIdx[offset] & 0xff;
				}

				if (imageIndex >= 0 && tileImages[imageIndex] != null)
				{
					screen.drawImage(tileImages[imageIndex], pictureX, pictureY, Graphics.TOP | Graphics.LEFT);
				}

				++offset;
			}
		}
	}

	/**
	 * Marks all HUD bits dirty so the box appears or disappears on the next drawHud.
	 */
	final static void setMessage(int text, int icon)
	{
		msgText = text;
		msgIcon = icon;
		dirtyFlags |= 0xFFFF0000;
	}

	/**
	 * Hides the hint box and blanks the side columns at once.
	 */
	final static void clearSideBars()
	{
		msgText = -1;
		msgIcon = -1;

		dirtyFlags |= 0xFFFF0000;

		screen.setColor(0);
		screen.fillRect(0, 0, 4, 160);
		screen.fillRect(128 - 3, 0, 3, 160);
	}

	/**
	 * A timed badge (timer above 1) is not replaced; frames above 4 are shown for 7 frames, as
	 * drawHud counts 8 down to 1.
	 */
	final static void setBadge(int frame)
	{
		if (badgeTimer <= 1) {
			badge = frame;
		}

		if (frame > 4) {
			badgeTimer = 8;
		}
	}

	/**
	 * Type 1 starts the needle upright with a small push, type 2 a bar of 13, type 3 a countdown
	 * of 300, which drawHud shows as "00:30".
	 */
	final static void setTaskType(int type, int text)
	{
		taskType = type;
		msgTimer = text;

		if (taskType == 1)
		{
			taskValue = 0;
			taskVel = 0;
			taskAccel = 256;
		}
		else if (taskType == 2)
		{
			taskValue = 13;
			taskVel = 1;
		}
		else if (taskType == 3)
		{
			taskValue = 600 / 2;
		}
	}

	/**
	 * Advances the minigame by one frame and returns true when it ends this frame.
	 */
	final static boolean updateTaskValue()
	{
		if (taskType == 1)
		{
			// Type 1: presses push the needle's speed by 512 each way, speed is capped at 1024 and
			// damped by an eighth per frame, and the drift feeds on itself by a 24th; from 256
			// with no press the drift becomes 266 and the needle moves 1 degree.
			if ((keysPressed & 0x1010) != 0)
			{
				taskVel -= 512;
			}
			if ((keysPressed & 0x2040) != 0)
			{
				taskVel += 512;
			}
			if (Math.abs(taskVel) > 1024)
			{
				if (taskVel < 0)
				{
					taskVel = -1024;
				}
				else
				{
					taskVel = 1024;
				}
			}
			taskVel -= taskVel / 8;

			taskAccel = (taskAccel) + (taskAccel / 24) + (taskVel / 4);

			if (taskAccel > 1024)
			{
				taskAccel = 1024;
			}
			else if (taskAccel < -1024)
			{
				taskAccel = -1024;
			}
			else if (taskAccel == 0)
			{
				taskAccel = 64;
			}

			taskValue += taskAccel >> 8;

			// Past 60 degrees either way the needle stops there and the round ends.
			if (Math.abs(taskValue) > 60)
			{
				if (taskValue < 0)
				{
					taskValue = -60;
				}
				else
				{
					taskValue = 60;
				}
				taskAccel = 0;
				--msgTimer;
				return true;
			}
		}
		else if (taskType == 2)
		{
			// Type 2: each press adds 6 up to 26; without presses it sinks by 1 and ends at 0. At
			// 26 it stays, and drawHud counts msgTimer down.
			if (taskValue < 26)
			{
				setBadge(1);
			}

			if ((keysPressed & 0x4020) != 0)
			{
				if (taskValue < 25) taskValue += 6;
				if (taskValue > 26) taskValue = 26;
			}
			else
			{
				if (taskValue < 26 && taskValue > 0) taskValue--;

				if (taskValue == 0)
				{
					msgTimer = -1;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Draws a 22-pixel bar on one line: empty colour first, then the filled part, and white over
	 * it while flash is odd.
	 */
	private static void drawHudBar(int leftX, int topY, int type, int width, int flash)
	{
		int colorA, colorFill, colorEmpty, colorH;

		switch (type)
		{
		case 1:
			colorA = 28592;
			colorFill = 41215;
			colorEmpty = 470582;
			colorH = 538432;
			break;

		case 2:
			colorA = 7078145;
			colorFill = 12058624;
			colorEmpty = 4002308;
			colorH = 5838342;
			break;

		default:
			colorA = 9699584;
			colorFill = 16711680;
			colorEmpty = 5838342;
			colorH = 6691335;
			break;
		}

		screen.setColor(colorEmpty);
		screen.drawLine(leftX, topY + 1, leftX + 21, topY + 1);

		if (width > 0)
		{
			screen.setColor(colorFill);
			screen.drawLine(leftX, topY + 1, leftX + width, topY + 1);
		}

		if ((flash & 1) == 1)
		{
			screen.setColor(0xFFFFFF);
			screen.drawLine(leftX, topY + 1, leftX + width, topY + 1);
		}
	}

	/**
	 * Scales value to 0 to 21 pixels with any non-zero value, even a negative one, giving at least
	 * 1: 3 of 100 gives 0 and becomes 1.
	 */
	private static int barWidth(int value, int max)
	{
		if (value == 0) return 0;

		int length = (value * 21) / max;

		if (length <= 0)
		{
			length = 1;
		}
		if (length > 21)
		{
			length = 21;
		}
		return length;
	}

	private static void drawHud()
	{
		// With the second hero the HUD uses skin 2 and the companion's health as the second bar;
		// otherwise the player's params[14] out of 50, plus skin 1 when a boss is present.
		boolean secondHeroPlays = player == GameObject.secondHero;
		boolean companionHere = GameObject.companion != null;
		boolean bossHere = GameObject.boss != null;
		// Timers only advance outside the pause menu and when no full-screen message is pending,
		// so these counters freeze behind overlays.
		boolean drawIcon = state != 9 && msgPending < 0;

		int skinIndex1 = 0;
		int skinIndex2 = -1;

		if (secondHeroPlays)
		{
			skinIndex1 = 2;

			if (companionHere)
			{
				skinIndex2 = 3;
			}
		}
		else if (bossHere)
		{
			skinIndex2 = 1;
		}

		final int health = barWidth(player.health, 100);

		// A change of width restarts the flash: the timer is set to 6 and counted down before
		// drawing, so the bar is white at 5, 3 and 1 and plain at 4, 2 and 0.
		if (hpBarOld != health)
		{
			dirtyFlags |= 0x20000;
			if (hpBarOld >= 0)
			{
				// 6 - (timer & 1) keeps the timer's parity, so a running flash keeps its phase.
				// drawHudBar draws white on odd values.
				hpBarTimer = 6 - (hpBarTimer & 1);
			}
		}
		if (hpBarTimer > 0) {
			--hpBarTimer;
			dirtyFlags |= 0x20000;
		}

		int energy;
		if (secondHeroPlays)
		{
			if (companionHere)
			{
				energy = barWidth(GameObject.companion.health, 100);
			}
			else
			{
				energy = 0;
			}
		}
		else
		{
			energy = barWidth(player.params[14], 50);
		}

		if (energyBarOld != energy)
		{
			dirtyFlags |= 0x40000;
			if (energyBarOld >= 0)
			{
				energyBarTimer = 6 - (energyBarTimer & 1);
			}
		}
		if (energyBarTimer > 0) {
			--energyBarTimer;
			dirtyFlags |= 0x40000;
		}

		int bossEnergy = bossBarOld;
		if (!secondHeroPlays && bossHere)
		{
			// Boss health is out of 500 in level 5 and 700 elsewhere.
			bossEnergy = barWidth(GameObject.boss.health, levelId == 5 ? 500 : 700);
		}

		if (bossBarOld != bossEnergy)
		{
			dirtyFlags |= 0x80000;
			if (bossBarOld >= 0) {
				bossBarTimer = 6 - (bossBarTimer & 1);
			}
		}
		if (bossBarTimer > 0) {
			--bossBarTimer;
			dirtyFlags |= 0x80000;
		}

		setScreenClip(0, 0, 128, 160);
		Sprite hud = sprites[29];

		if (badge >= 0)
		{
			if (badgeTimer > 1)
			{
				if (msgTimer >= 0 && (badge == 5 || badge == 13))
				{
					hud.paintFrame(screen, badge, 64, 129, 0, 0, 0);
				}
				else if (msgTimer >= 0 && (badge == 7 || badge == 15))
				{
					hud.paintFrame(screen, badge, 64, 129, 0, 0, 0);
				}
				else
				{
					hud.paintFrame(screen, badge, 64, 129, 0, 0, 0);
				}

				if (drawIcon) {
					--badgeTimer;
					if (badgeTimer == 1) {
						badge = -1;
					}
				}
			}
			else
			{
				int bmpX = 64;
				int bmpY = 129;

				int icon = badge;

				// the arrow points towards the boss
				if (bossHere && icon == 1 && player.params[23] > 0 && player.params[23] < 4 && player.params[16] != 1)
				{
					if (player.x < GameObject.boss.x)
					{
						icon = 2;
					}
					else
					{
						icon = 0;
					}
				}

				hud.paintAnimFrame(screen, icon, badgeTimer, bmpX, bmpY, 0, 0, 0);
				if (drawIcon) {
					badgeTimer = 1 - badgeTimer;
				}
			}
		}

		if (msgTimer >= 0) {
			switch (taskType)
			{
			// Type 1 draws a 45-pixel needle from (64,99), three lines one degree apart, turning
			// from (128,255,0) upright to (212,89,42) at 60 degrees; it blinks while msgTimer is
			// odd.
			case 1:
				if (msgTimer < 6 && drawIcon)
				{
					--msgTimer;
				}
				if ((msgTimer & 1) == 0)
				{
					hud.paintFrame(screen, 16, 64, 99, 0, 0, 0);

					screen.setColor(128 + (Math.abs(taskValue) * 127 / 90), 255 - (Math.abs(taskValue) * 250 / 90), (Math.abs(taskValue) * 64 / 90));

					screen.drawLine(64, 99,
						64 + ((GameObject.cos(taskValue - 90) * 45) >> 8), 99 + ((GameObject.sin(taskValue - 90) * 45) >> 8));
					screen.drawLine(64, 99,
						64 + ((GameObject.cos(taskValue - 90 - 1) * 45) >> 8), 99 + ((GameObject.sin(taskValue - 90 - 1) * 45) >> 8));
					screen.drawLine(64, 99,
						64 + ((GameObject.cos(taskValue - 90 + 1) * 45) >> 8), 99 + ((GameObject.sin(taskValue - 90 + 1) * 45) >> 8));
				}
				break;

			// Type 2 fills a bar up from y 100 as high as taskValue.
			case 2:
				hud.paintFrame(screen, 17, 64, 99, 0, 0, 0);

				if (taskValue == 26 && drawIcon) {
					--msgTimer;
				}

				if ((msgTimer & 1) == 0) {
					screen.setColor(Sprite.blendColor(0xFF0000, 0xFF, taskValue, 26));
					screen.fillRect(63, 100 - taskValue, 3, taskValue);
				}
				break;

			// Type 3 counts taskValue down once per frame and shows it as minutes value/600 and
			// seconds (value%600)/10; after 0 it counts msgTimer down and at 0 ends the level with
			// message 1.
			case 3:
				screen.setColor(0);
				screen.fillRect(50, 10, 28, 11);
				font.setPalette(0);
				String text = "0" + (taskValue / 600) + ":";
				if (taskValue < 100) {
					text += "0";
				}
				int seconds = ((taskValue % 600) / 10);

				text += "" + seconds;

				if ((msgTimer & 1) == 0) {
					font.drawString(screen, text, 64, 11, Graphics.TOP | Graphics.HCENTER);
				}

				if (taskValue > 0)
				{
					if (drawIcon) {
						--taskValue;
					}
				}
				else
				{
					if (drawIcon)
					{
						--msgTimer;
						if (msgTimer == 0)
						{
							endState = 2;
							showMessage(1, 1);
						}
					}
				}
				break;

			default:
				break;
			}
		}

		// getString returns the literal "" for empty or missing ids, so the reference comparison
		// detects those.
		if (msgText >= 0 && getString(3, msgText) != "")
		{
			screen.setColor(2826511);
			screen.fillRect(0, 122, 128, 38);
			screen.setColor(6112796);
			screen.drawLine(0, 122 + 1, 128, 122 + 1);
			screen.setColor(0);
			screen.drawLine(0, 122, 128, 122);

			font.setPalette(0);
			if (msgIcon >= 0) {
				screen.setColor(-8076544);
				screen.drawRect(7, 130, 17, 22);
				sprites[27].paintFrame(screen, msgIcon, 8, 131, 0, 0, 0);
				font.drawText(screen, getString(3, msgText), 80, 141, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				font.drawText(screen, getString(3, msgText), 64, 142, Graphics.VCENTER | Graphics.HCENTER);
			}
			drawSoftKeys(screen, 36, 39);
		}
		else
		{
			// Each HUD part is only redrawn when its dirty bit is set.
			if ((dirtyFlags & 0x10000) != 0) {
				screen.setColor(0);
				screen.fillRect(0, 131, 128, 29);
				hud.paintFrame(screen, skinIndex1, 64, 131, 0, 0, 0);
				if (skinIndex2 >= 0)
				{
					hud.paintFrame(screen, skinIndex2, 64, 131, 0, 0, 0);
				}

				drawSoftKeys(screen, 36, 39);
			}

			if ((dirtyFlags & 0x1000) != 0) {
				screen.setColor(0);
				screen.fillRect(0, 10, 4, 160 - 29 - 10);
				screen.fillRect(125, 10, 7, 160 - 29 - 10);
				dirtyFlags &= ~0x1000;
			}

			if ((dirtyFlags & 0x20000) != 0) {
				if (secondHeroPlays)
				{
					drawHudBar(20, 160 - 14, 0, health, hpBarTimer);
				}
				else
				{
					drawHudBar(25, 160 - 18, 0, health, hpBarTimer);
				}
				hpBarOld = health;
			}

			if ((dirtyFlags & 0x40000) != 0) {
				if (secondHeroPlays)
				{
					if (companionHere)
					{
						drawHudBar(20 + 41, 160 - 14, 0, energy, energyBarTimer);
					}
				}
				else
				{
					drawHudBar(25, 160 - 14, 1, energy, energyBarTimer);
				}

				energyBarOld = energy;
			}

			if ((dirtyFlags & 0x80000) != 0) {
				if (bossHere)
				{
					drawHudBar(81, 160 - 18, 2, bossEnergy, bossBarTimer);
				}

				bossBarOld = bossEnergy;
			}
		}
		// Keeps the low 16 bits, used by the task bars and side bars, and clears the HUD bits
		// drawn above.
		dirtyFlags &= 0xffff;
	}

	// redraws the tiles that scrolled into the buffer
	private static void updateTileCache(int scrollX, int scrollY)
	{
		int tileX;
		int tileY;
		int prevTileX;
		int prevTileY;
		int left;
		int right;
		int top;
		int bottom;

		// Tile coordinates of the view, 16 world units per tile.
		tileX = scrollX >> 4;
		tileY = scrollY >> 4;
		prevTileX = lastViewX >> 4;
		prevTileY = lastViewY >> 4;

		if (tileX == lastTileX && tileY == lastTileY)
		{
			lastTileX = tileX;
			lastTileY = tileY;
			lastViewX = scrollX;
			lastViewY = scrollY;

			return;
		}

		// The first update, or a jump of 12 tiles or more, redraws the whole 12x12 window.
		if ((lastTileX == -1 && lastTileY == -1)
				||
				(Math.abs(tileX - prevTileX) >= 12 || Math.abs(tileY - prevTileY) >= 12))
		{
			invalidateTiles(tileX, tileY, tileX + 12, tileY + 12);
		}
		else
		{
			// Otherwise only the newly exposed strips are drawn: moving right from tileX 5 to 6
			// redraws column 17 over the 12 rows of the window, and the row strip is empty because
			// tileY did not change.
			left = scrollX >= lastViewX ? prevTileX : tileX;
			top = scrollY >= lastViewY ? prevTileY : tileY;
			right = tileX + prevTileX - left;
			bottom = tileY + prevTileY - top;

			int columnFrom = lastViewX < scrollX ? left + 12 : left;
			int columnTo = columnFrom - left + right;

			if (columnFrom == columnTo)
			{
				if (scrollX > lastViewX)
				{
					--columnFrom;
				}
				else if (scrollX < lastViewX)
				{
					++columnTo;
				}
			}

			int stripTop = lastViewY <= scrollY ? bottom : top;
			invalidateTiles(columnFrom, stripTop, columnTo, stripTop + 12);

			int rowFrom = lastViewY < scrollY ? top + 12 : top;
			int rowTo = lastViewY < scrollY ? bottom + 12 : bottom;

			if (rowFrom == rowTo)
			{
				if (scrollY > lastViewY)
				{
					--rowFrom;
				}
				else if (scrollY < lastViewY)
				{
					++rowTo;
				}
			}

			invalidateTiles(right, rowFrom, left + 12, rowTo);
		}

		lastTileX = tileX;
		lastTileY = tileY;
		lastViewX = scrollX;
		lastViewY = scrollY;
	}

	/**
	 * Draws the sky tile, then the base tile over it unless the cell is a foreground tile (bit 0),
	 * which drawTileMap paints over the objects later.
	 */
	final private static void drawTile(Graphics g, int offset, int offsetX, int offsetY)
	{
		Image image;
		int imageIndex;

		if (skyImageIdx != null)
		{
			imageIndex = skyImageIdx[offset] & 0xff;
			image = skyImages[imageIndex];

			if (image != null)
			{
				g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}

		if ((tileFlags[offset] & 1) == 0)
		{
			imageIndex = tileImageIdx[offset] & 0xff;
			image = tileImages[imageIndex];
			if (image != null)
			{
				g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}

		Log.paintTile(g, offsetX, offsetY, (tileFlags[offset] & 15) >> 1);
	}

	/**
	 * Draws cells from left to right-1 and top to bottom-1, capped at the map's right and bottom
	 * edge, each at its place in the buffer modulo 132: column 13 lands at x 11.
	 */
	private static void invalidateTiles(int left, int top, int right, int bottom)
	{
		if (right > mapWidth)
		{
			right = mapWidth;
		}

		if (bottom > mapHeight)
		{
			bottom = mapHeight;
		}

		if (!(left != right && top != bottom))
		{
			return;
		}

		int ii;
		int jj;
		int tile;
		int offsetX;
		int offsetY;

		Log.log(6, "InvalidateTiles: (%d, %d) -> (%d, %d) -> %d", left, top, right, bottom, (right - left) * (bottom - top));

		setBufferClip(0, 0, 132, 132);

		for (ii = left; ii < right; ++ii)
		{
			for (jj = top; jj < bottom; ++jj)
			{
				tile = (ii + (jj * mapWidth));
				offsetX = (ii * 11) % 132;
				offsetY = (jj * 11) % 132;

				drawTile(bufferGraphics, tile, offsetX, offsetY);
			}
		}
	}

	// copies the wrapped tile buffer to the screen in four parts
	private static void drawBorders()
	{
		int bbPosX;
		int bbPosY;
		int bbWidthL;
		int bbWidthR;
		int bbHeightT;
		int bbHeightB;

		// Buffer pixel that belongs at the view's top-left; the four parts place it at screen
		// (4,10). With x 50, buffer x 50 to 131 goes to screen x 4 and buffer x 0 to 49 to screen
		// x 86.
		bbPosX = (-(viewX >> 8) * 11 / 16) % 132;
		bbPosY = (-(viewY >> 8) * 11 / 16) % 132;

		bbWidthR = 132 - bbPosX;
		bbWidthL = 132 - bbWidthR;
		bbHeightB = 132 - bbPosY;
		bbHeightT = 132 - bbHeightB;

		Log.log(6, "UpdateGameView: bb_pos_x = %d, bb_pos_y = %d, widthR = %d, widthL = %d, heightB = %d, heightT = %d",
				bbPosX, bbPosY, bbWidthR, bbWidthL, bbHeightB, bbHeightT);

		drawViewPart(4, 10, bbWidthR, bbHeightB, 4 - bbPosX, 10 - bbPosY);
		drawViewPart(4 + bbWidthR, 10, bbWidthL, bbHeightB, 4 + bbWidthR, 10 - bbPosY);

		drawViewPart(4, 10 + bbHeightB, bbWidthR, bbHeightT, 4 - bbPosX, 10 + bbHeightB);
		drawViewPart(4 + bbWidthR, 10 + bbHeightB, bbWidthL, bbHeightT, 4 + bbWidthR, 10 + bbHeightB);
	}

	/**
	 * Cuts the part to the view clip and draws the whole buffer through a clip set to that part.
	 */
	private static void drawViewPart(int x, int y, int width, int height, int offsetX, int offsetY)
	{
		if (x < clipX) {
			width = width - clipX + x;
			x = clipX;
		}

		if (y < clipY) {
			height = height - clipY + y;
			y = clipY;
		}

		if (x + width > clipX + clipW) {
			width = clipX + clipW - x;
		}

		if (y + height > clipY + clipH) {
			height = clipY + clipH - y;
		}

		if (width > 0 && height > 0)
		{
			setScreenClip(x, y, width, height);
			screen.drawImage(buffer, offsetX, offsetY, 0);
		}
	}

	/**
	 * Starts a full-screen message; during a task it starts at step 7, past the closing bars.
	 */
	final static void showMessage(int type, int text)
	{
		Log.log(-1, "Message type = %d, text = %d", type, text);

		msgPending = text;
		msgKind = type;
		msgFrame = 2;
		dirtyFlags |= 0xFFFF0000;

		if (taskActive)
		{
			msgFrame = 7;
		}

		shakeDelta = 0;
		shake = 0;
		badge = -1;

		lockKeys(10);
	}

	/**
	 * Kinds 3 and 4 return to the main menu, kind 5 loads pendingLevel; all mark the HUD and side
	 * bars for redraw.
	 */
	private static void endMessage()
	{
		if (msgKind == 3 || msgKind == 4)
		{
			goToMainMenu();
		}
		else if (msgKind == 5)
		{
			state = 6;
			loadStep = 0;
			stateTimer = 0;
			loadingLevel = true;
		}
		msgPending = -1;
		dirtyFlags |= 0xFFFF0000;
		dirtyFlags |= 0x1000;
	}

	public final static void drawMessage()
	{
		int barHeight;
		setScreenClip(0, 0, 128, 160);

		// Steps below 7 close black bars 11 pixels per step from top and bottom; steps from 47
		// open them again; steps between show the text on a black screen. msgFrame only advances
		// while below 7.
		if (msgFrame < 7 || msgFrame >= (7 + 40))
		{
			if (msgFrame < 7)
			{
				barHeight = msgFrame * 11;
			}
			else
			{
				barHeight = (54 - msgFrame) * 11;
			}

			int bottomBarY = 160 - barHeight;

			screen.setColor(-16777216);
			screen.fillRect(0, 0, 128, barHeight);
			screen.fillRect(0, bottomBarY, 128, barHeight);
			screen.setColor(-8076544);
			screen.drawLine(4, barHeight - 1, 128 - 4, barHeight - 1);
			screen.drawLine(4, bottomBarY + 1, 128 - 4, bottomBarY + 1);

			screen.setColor(-16777216);
			if (barHeight < -1)
			{
				screen.drawLine(4, (barHeight - 1) + 11, 128 - 4, (barHeight - 1) + 11);
			}
			if (bottomBarY > 160 - 18)
			{
				screen.drawLine(4, (bottomBarY + 1) - 11, 128 - 4, (bottomBarY + 1) - 11);
			}
		}
		else
		{
			screen.setColor(-16777216);
			screen.fillRect(0, 0, 128, 160);
			font.setPalette(0);

			// Kind 1 waits for a choice: flags 0xc020 rebuild the level from the checkpoint, where
			// clearObjects also clears msgPending, and flag 0x10000 returns to the main menu.
			if (msgKind == 1)
			{
				font.drawText(screen, getString(1, 0 + msgPending), 64, 80, Graphics.VCENTER | Graphics.HCENTER);

				drawSoftKeys(screen, 30, 31);
				if ((keysPressed & 0xc020) != 0)
				{
					clearObjects();
					createLevelObjects(false);
					applyRequests(8);
				}
				else if ((keysPressed & 0x10000) != 0)
				{
					selectMenuItem(30);
				}
			}
			else
			{
				if (msgKind == 3)
				{
					font.drawText(screen, getString(1, 18), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
				}
				else if (msgKind == 4)
				{
					font.drawText(screen, getString(1, msgPending), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
				}
				else if (msgKind == 5)
				{
					state = 0;
				}
				else
				{
					font.drawText(screen, getString(3, msgPending), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
				}

				drawSoftKeys(screen, 36, 39);

				// For the other kinds any held key sets state 0, which ends mainLoop.
				if (keysHeld != 0) {
					state = 0;
					return;
				}
			}
		}

		if (msgFrame < 7)
		{
			msgFrame++;
		}

		if (msgFrame > 54)
		{
			endMessage();
		}
	}

	/**
	 * Looping tasks (the title intro) start without the bar animation; others start at phase 25
	 * and close the bars first. Task 1 starts at phase 11, past the closing half, and runs its
	 * first step at once.
	 */
	private static final void beginTask(int type, boolean loop)
	{
		Log.log(2, "StartTask(%d)...", type);

		taskActive = true;

		if (loop)
		{
			taskLoopFlag = true;
			taskPhase = 0;
		}
		else
		{
			taskLoopFlag = false;
			taskPhase = 25;
		}

		shakeDelta = 0;
		shake = 0;
		shakeY = 0;
		badge = -1;

		initTask(type);

		dirtyFlags = -1;

		if (type == 1)
		{
			taskPhase = 11;
			updateTask();
		}
	}

	/**
	 * taskData starts with one byte that is skipped; each task then has a 2-byte length L and,
	 * when L > 0, a 2-byte final offset and L bytes of code. Task 0 with L 10 at offset 1 starts
	 * at 5 and ends at 15, where task 1's length follows.
	 */
	static final void initTask(int index)
	{
		taskIndex = 0;
		taskStart = 1;
		taskEnd = readShort(taskData, 1);

		// skip the preceding task scripts
		while (taskIndex < index)
		{
			taskIndex++;
			if (taskEnd > 0)
			{
				taskStart += 4 + taskEnd;
			}
			else
			{
				taskStart += 2;
			}
			taskEnd = readShort(taskData, taskStart);
		}
		taskStart += 2;
		Log.log(2, "TaskLength:           %d bytes", taskEnd);
		if (taskEnd > 0)
		{
			taskFinalOffset = readShort(taskData, taskStart);
			taskStart += 2;
			Log.log(2, "TaskFinnalyOffset:    %d bytes", taskFinalOffset);
			if (taskFinalOffset >= 0)
			{
				taskFinalOffset += taskStart;
			}
		}
		taskEnd += taskStart;

		taskPos = taskStart;
		taskInstr = 0;
		taskWait = 0;
		// The task camera starts at the current view, rounded down to a whole world unit.
		camTargetX = viewX & ~0xff;
		camTargetY = viewY & ~0xff;
		camGoalX = 0;
		camGoalY = 0;
		camMoveTicks = 0;
		msgTask = -1;
		msgTaskIcon = 0xFF;
		taskSprites = new GameObject[256];
	}

	/**
	 * Hands control back to the player: unless the player is in state 13 and not the second hero,
	 * it clears flags 0xc00, sets state 4 and palette 0 and re-aims the camera. The view then
	 * snaps to the camera with a full tile redraw.
	 */
	static final void stopTask() {
		if (!taskActive)
		{
			return;
		}

		Log.log(2, "StopTask()...");

		taskActive = false;
		taskLoopFlag = false;

		dirtyFlags |= 0xFFFF0000;

		if (player != null && (player == GameObject.secondHero || player.state != 13))
		{
			player.flags &= ~0xc00;
			player.state = 4;
			player.palette = 0;

			resetCamera();
			lockKeys(5);
		}

		taskSprites = null;
		GameObject.resetTaskObjects();

		viewX = camX;
		viewY = camY;

		lastTileX = -1;
		lastTileY = -1;

		nudge = 0;
	}

	static final boolean isTaskDone()
	{
		return (taskPos == taskEnd) && taskWait == 0;
	}

	/**
	 * Runs once per frame during a task: caption timer, skip keys, camera easing, object updates,
	 * then the script.
	 */
	private static final void updateTask()
	{
		int ii;

		if (taskPhase >= 0xC)
		{
			return;
		}

		if (taskPhase == 0 && msgTaskTimer > 0)
		{
			--msgTaskTimer;

			if (msgTaskTimer == 0)
			{
				msgTask = -1;

				dirtyFlags |= 2;
			}
		}

		// After the first opcode ran, holding flags 0x4020 jumps to the final sequence, or stops a
		// task that has none; flags 0x208000 open the pause menu.
		if (!taskLoopFlag && taskPos > taskStart)
		{
			if ((keysHeld & 0x4020) != 0)
			{
				Log.log(2, "Skiped By User");

				if (taskFinalOffset < 0)
				{
					stopTask();
					return;
				}
				else if (taskPos <= taskFinalOffset)
				{
					Log.log(2, "Execute Final Sequence");
					taskPos = taskFinalOffset;
					taskWait = 0;
				}
			}
			else if ((keysPressed & 0x208000) != 0)
			{
				pushStack();
				state = 9;
				openMenu(3, 1);
				stateTimer = -1;
				return;
			}
		}

		if (camMoveTicks > 0)
		{
			// Moves 1/n of the remaining distance with n frames left, reaching the goal on the
			// last one: from 0 toward 1200 over 3 frames gives 400, 800, 1200.
			camTargetX = ((camMoveTicks - 1) * camTargetX + camGoalX) / camMoveTicks;
			camTargetY = ((camMoveTicks - 1) * camTargetY + camGoalY) / camMoveTicks;
			camMoveTicks--;
		}

		for (ii = 0; ii < objectCount; ++ii)
		{
			if ((objects[ii].type & 0x800000) != 0
					&& objects[ii].isInView(2))
			{
				objects[ii].postUpdate();
			}
		}

		for (ii = 0; ii < 256; ++ii)
		{
			GameObject sprite = taskSprites[ii];
			if (sprite == null) {
				continue;
			}

			// A task sprite (flag 0x8000000) whose animation finished has the animation's offset
			// moved into its position.
			if ((sprite.flags & 0x8000000) != 0
					&& sprite.animMode >= 0
					&& sprite.isAnimDone())
			{
				sprite.applyAnimOffset();
				sprite.animOffsetX = 0;
				sprite.animOffsetY = 0;
			}

			sprite.updateVisibility();

			if ((sprite.flags & 0x20000000) == 0)
			{
				// Sprites with flag 0x20000000 are frozen; others are updated when in view and not
				// the player or companion, or always for type 557090.
				if (sprite.isInView(2) && sprite != player && sprite != GameObject.companion
						|| sprite.type == 557090)
				{
					sprite.update();
				}

				sprite.postUpdate();
			}
		}

		runTaskOps();
	}

	// interprets the current task script
	final static void runTaskOps()
	{
		byte opCode;
		int slot;
		int arg1;
		int arg2;
		int value;

		while (true)
		{
			// Wait(n) suspends this call and the next n-1; execution resumes on the nth call after
			// it, and Wait(0) does not pause.
			if (taskWait > 0)
			{
				--taskWait;
				return;
			}

			if (taskPos >= taskEnd)
			{
				break;
			}

			opCode = taskData[taskPos++];

			taskInstr++;

			switch (opCode)
			{
			// Camera move: x and y shorts in world units and a frame count byte; 0 frames jumps at
			// once.
			case 11:
				arg1 = readShort(taskData, taskPos);
				taskPos += 2;
				arg2 = readShort(taskData, taskPos);
				taskPos += 2;
				final int ticks = taskData[taskPos++] & 0xFF;

				Log.log(2, "Camera.MoveTo(%d, %d, %d);", arg1, arg2, ticks);
				camGoalX = -(arg1 << 8);
				camGoalY = -(arg2 << 8);
				if (ticks == 0)
				{
					camTargetX = camGoalX;
					camTargetY = camGoalY;
				}
				camMoveTicks = ticks;
				break;

			// New sprite: slot byte, one skipped byte, type byte, x and y shorts and one more
			// skipped byte, 9 bytes in all.
			case 21:
				slot = taskData[taskPos++] & 0xFF;

				taskPos++;
				arg1 = taskData[taskPos++] & 0xFF;

				arg2 = readShort(taskData, taskPos);
				taskPos += 2;
				int arg3 = readShort(taskData, taskPos);
				taskPos += 2;
				taskPos++;

				Log.log(2, "Sprite[%d].New(%d, %d, %d);", slot, arg1, arg2, arg3);

				if (arg1 == 20) {
					arg2 -= 2;
					arg3 -= 1;
				} else if (arg1 == 18 && !flipFlag) {
					arg2 += 1;
					arg3 -= 1;
					flipFlag = true;
				} else if (arg1 == 18 && flipFlag) {
					arg2 += 2;
					arg3 -= 1;
					flipFlag = false;
				}

				taskSprites[slot] = new GameObject(arg1, arg2, arg3, 4);
				taskSprites[slot].state = -1;
				taskSprites[slot].flags |= 0x8000000;
				break;

			case 22:
				slot = taskData[taskPos++] & 0xFF;

				Log.log(2, "Sprite[%d].Delete();", slot);

				taskSprites[slot] = null;
				break;

			// Flag masks are 4-byte little-endian ints.
			case 23:
				slot = taskData[taskPos++] & 0xFF;
				value = readInt(taskData, taskPos); taskPos += 4;

				Log.log(2, "Sprite[%d].AddFlags(0x%h);", slot, value);

				taskSprites[slot].flags |= value;
				break;

			case 24:
				slot = taskData[taskPos++] & 0xFF;
				value = readInt(taskData, taskPos); taskPos += 4;

				Log.log(2, "Sprite[%d].RemoveFlags(0x%h);", slot, value);

				taskSprites[slot].flags &= ~value;
				break;

			// 0xFF stands for -1; both -1 give animation mode 0, anything else fixes animation and
			// frame with mode -1.
			case 25:
				slot = taskData[taskPos++] & 0xFF;
				arg1 = taskData[taskPos++] & 0xFF;
				if (arg1 == 0xFF)
				{
					arg1 = -1;
				}
				arg2 = taskData[taskPos++] & 0xFF;
				if (arg2 == 0xFF)
				{
					arg2 = -1;
				}

				Log.log(2, "Sprite[%d].SetModule(%d, %d);", slot, arg1, arg2);

				if (arg1 < 0 && arg2 < 0)
				{
					taskSprites[slot].animMode = 0;
				}
				else
				{
					taskSprites[slot].animId = arg1;
					taskSprites[slot].animFrame = arg2;
					taskSprites[slot].animMode = -1;
				}
				break;

			case 26:
				slot = taskData[taskPos++] & 0xFF;
				arg1 = taskData[taskPos++] & 0xFF;

				Log.log(2, "Sprite[%d].SetAnim(%d);", slot, arg1);

				taskSprites[slot].setAnim(arg1);
				break;

			case 27:
				slot = taskData[taskPos++] & 0xFF;
				arg1 = taskData[taskPos++] & 0xFF;

				arg2 = taskData[taskPos++] & 0xFF;

				Log.log(2, "Sprite[%d].SetAnimEx(%d, %d);", slot, arg1, arg2);

				taskSprites[slot].setAnim(arg1);
				break;

			case 29:
				slot = taskData[taskPos++] & 0xFF;

				Log.log(2, "Sprite[%d].ApplyAnimOff();", slot);

				taskSprites[slot].applyAnimOffset();
				break;

			case 30:
				slot = taskData[taskPos++] & 0xFF;
				arg1 = readShort(taskData, taskPos);
				taskPos += 2;
				arg2 = readShort(taskData, taskPos);
				taskPos += 2;

				Log.log(2, "Sprite[%d].SetPos(%d, %d);", slot, arg1, arg2);

				taskSprites[slot].x = arg1 << 8;
				taskSprites[slot].y = arg2 << 8;
				break;

			// Type 20 keeps its speed in params 0 and 1, creating them if missing; other types use
			// params 1 and 2.
			case 31:
				slot = taskData[taskPos++] & 0xFF;
				arg1 = readShort(taskData, taskPos);
				taskPos += 2;
				arg2 = readShort(taskData, taskPos);
				taskPos += 2;

				Log.log(2, "Sprite[%d].SetSpeed(%d, %d);", slot, arg1, arg2);

				if (taskSprites[slot].type == 20)
				{
					if (taskSprites[slot].params == null)
					{
						taskSprites[slot].params = new int[2];
					}

					taskSprites[slot].params[0] = arg1 << 8;
					taskSprites[slot].params[1] = arg2 << 8;
				}
				else
				{
					taskSprites[slot].params[1] = arg1 << 8;
					taskSprites[slot].params[2] = arg2 << 8;
				}
				break;

			case 33:
				slot = taskData[taskPos++] & 0xFF;
				arg1 = taskData[taskPos++] & 0xFF;

				Log.log(2, "Sprite[%d].SetPalette(%d);", slot, arg1);

				taskSprites[slot].palette = arg1;
				break;

			// Binds the slot to the level object with that eventId, or to null if none has it.
			case 34:
				slot = taskData[taskPos++] & 0xFF;
				arg1 = taskData[taskPos++] & 0xFF;

				Log.log(2, "Sprite[%d].SetObject(%d);", slot, arg1);

				taskSprites[slot] = findObject(arg1);
				break;

			case 42:
				value = taskData[taskPos++] & 0xFF;

				Log.log(2, "Wait(%d);", value);

				taskWait = value;
				break;

			case 43:
				arg1 = taskData[taskPos++] & 0xFF;
				arg2 = taskData[taskPos++] & 0xFF;

				Log.log(2, "Event(%d, %d);", arg1, arg2);

				triggerEvent(arg1, arg2);
				break;

			default:
				Log.log(2, "ERROR !!! (Instr: %d,  OpCodePos: %d / %d)", taskInstr, taskPos, taskEnd);
				break;
			}
		}

		// At the end a looping script starts over from its first opcode; others stop the task.
		if (taskLoopFlag)
		{
			taskPos = taskStart;
			taskInstr = 0;
			taskWait = 0;
			Log.log(2, "LOOOOOOOOOOOP");
		}
		else
		{
			stopTask();
			Log.log(2, "Normal End - %d", taskEnd);
		}
	}

	/**
	 * Paints objects of type bit 0x800000 and then the task sprites, after renderView painted the
	 * tiles.
	 */
	private static void paintTaskObjects()
	{
		int ii = 0;

		if (taskPhase >= 0xC)
		{
			return;
		}
		try
		{
			for (ii = 0; ii < objectCount; ++ii)
			{
				if ((objects[ii].type & 0x800000) != 0
						&& objects[ii].isInView(2))
				{
					objects[ii].paint(screen);
				}
			}

			for (ii = 0; ii < 256; ++ii)
			{
				if (taskSprites[ii] != null
						&& taskSprites[ii].isInView(2))
				{
					taskSprites[ii].paint(screen);
				}
			}
		}
		catch (Exception exception)
		{
			Log.error(exception, "LevelTask_PaintObjects(%d)", "", ii);
		}
	}

	/**
	 * Shows the task caption in the bottom bar, with the icon frame boxed at the left unless it is
	 * 255.
	 */
	private final static void drawTaskText()
	{
		if (state == 9)
		{
			return;
		}

		if (msgTask != -1)
		{
			font.setPalette(0);
			if (msgTaskIcon < 255)
			{
				screen.setColor(-8076544);
				screen.drawRect(4, 117, 17, 22);
				sprites[27].paintFrame(screen, msgTaskIcon, 5, 118, 0, 0, 0);
				font.drawText(screen, getString(3, msgTask), 24, 129, Graphics.VCENTER | Graphics.LEFT);
			}
			else
			{
				font.drawText(screen, getString(3, msgTask), 64, 129, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/**
	 * taskPhase drops by 2 per frame outside the pause menu: from 25 down to 13 the bars grow from
	 * 10 to 80 pixels, below 12 they shrink to 11 at the top and 62 at the bottom, and 1 ends at 0
	 * with the caption.
	 */
	private final static void drawTaskBars()
	{
		setScreenClip(0, 0, 128, 160);

		int barHeight;
		int gap;
		int topBar = 11;
		int bottomBar = 62;

		if (taskPhase > 1)
		{
			if (state != 9)
			{
				taskPhase -= 2;
			}

			if (taskPhase >= 0xC)
			{
				gap = 24 - taskPhase;
			}
			else
			{
				gap = taskPhase + 2;
			}

			barHeight = (gap * 10);

			if (barHeight > 2 * 4 * 10)
			{
				barHeight = 2 * 4 * 10;
			}

			if (taskPhase >= 0xC)
			{
				bottomBar = topBar = barHeight;
			}
			else
			{
				if (barHeight > topBar)
				{
					topBar = barHeight;
				}
				if (barHeight > bottomBar)
				{
					bottomBar = barHeight;
				}
			}
			dirtyFlags |= 0xF;
		}
		else if (taskPhase == 1)
		{
			dirtyFlags |= 0xF;
			taskPhase = 0;
		}

		if ((dirtyFlags & 1) != 0)
		{
			screen.setColor(0);
			screen.fillRect(0, 0, 4, 121);
			screen.fillRect(125, 0, 125, 121);
			dirtyFlags &= ~1;

			screen.setColor(-16777216);
			screen.fillRect(4, 0, 121, topBar + 10);
			screen.setColor(-8076544);
			screen.drawLine(4, 10 + topBar - 1, 128 - 4, 10 + topBar - 1);
			if (taskPhase == 0)
			{
				font.setPalette(0);
				font.drawString(screen, getString(1, 22), 64, 11, Graphics.TOP | Graphics.HCENTER);
			}
		}

		if ((dirtyFlags & 2) != 0)
		{
			dirtyFlags &= ~2;

			screen.setColor(-16777216);
			screen.fillRect(0, 160 - bottomBar, 128, bottomBar);
			screen.setColor(-8076544);
			screen.drawLine(4, 160 - bottomBar, 128 - 4, 160 - bottomBar);

			drawTaskText();

			drawSoftKeys(screen, 36, 39);
		}
	}

	/**
	 * Drops the checkpoint position, object states and removal lists.
	 */
	private final static void resetCheckpoint()
	{
		saveX = -1;
		saveY = -1;
		saveFlip = false;

		saveEvent = 0;

		storedNI = -1;

		saveRecords = null;
		removedCount = 0;
		saveCount = 0;
		savedCount = 0;
		savedFlag = false;
	}

	/**
	 * Captures the objects of type 37, 65537 or with type bit 0x200000, and copies the removal
	 * list so addObject skips those objects when the level is recreated.
	 */
	private final static void captureState()
	{
		int ii;

		savedFlag = true;
		cachedLevel = pendingLevel;

		saveCount = 0;
		saveRecords = new int[200][];
		for (ii = 0; ii < objectCount; ++ii)
		{
			if (objects[ii].type == 37
					|| objects[ii].type == 65537
					|| (objects[ii].type & 0x200000) != 0)
			{
				saveRecords[saveCount] = objects[ii].saveState();
				saveCount++;
			}
		}

		for (ii = 0; ii < removedCount; ++ii)
		{
			savedIds[ii] = removedIds[ii];
		}
		savedCount = removedCount;

		storedNI = savedNI;
	}

	/**
	 * Applies only when the checkpoint belongs to the level being loaded; each record is matched
	 * to an object by the uid in element 0.
	 */
	private final static void restoreState()
	{
		int ii;
		int jj;

		if (cachedLevel != pendingLevel)
		{
			return;
		}

		for (ii = 0; ii < savedCount; ++ii)
		{
			removedIds[ii] = savedIds[ii];
		}
		removedCount = savedCount;

		for (ii = 0; ii < objectCount; ++ii)
		{
			for (jj = 0; jj < saveCount; ++jj)
			{
				if (saveRecords[jj][0] == objects[ii].uid)
				{
					objects[ii].loadState(saveRecords[jj]);
				}
			}
		}

		savedNI = storedNI;
	}

	final static void saveState(int x, int y, boolean flipped, int event)
	{
		Log.log(7, "SaveState(%d, %d, %d, %d, %d)", x, y, flipped ? 1 : 0, event, savedNI);

		// Positions come in whole world units and are kept in 24.8 fixed point like object
		// coordinates.
		saveX = x << 8;
		saveY = y << 8;
		saveFlip = flipped;
		saveEvent = event;

		captureState();
	}

	/**
	 * The order matters: a task or full-screen message replaces the normal frame, the pause key is
	 * checked before objects move, and the function stops after updateObjects if an object changed
	 * the state or started a task.
	 */
	private static void updateLevel()
	{
		if (canSkip)
		{
			if ((keysPressed & 0x80) != 0)
			{
				player.health = 100;
				if (player == GameObject.mainHero)
				{
					GameObject.mainHero.params[14] = 50;
				}
			}

			if ((keysPressed & 0x200) != 0)
			{
				stopTask();

				triggerTask = -1;

				if (levelId < 10)
				{
					triggerEvent(255, levelId + 1);
				}
				else
				{
					triggerEvent(255, 255);
				}
			}
		}

		// When the countdown ends it starts the trigger task, unless the player is in state 1, in
		// which case it waits one more frame.
		if (deathTimer >= 0)
		{
			--deathTimer;
			if (deathTimer < 0 && player.health > 0 && endState == 0)
			{
				if (player.state != 1)
				{
					beginTask(triggerTask, false);
					triggerTask = -1;
				}
				else
				{
					deathTimer = 1;
				}
			}
		}

		if (taskActive)
		{
			updateTask();
			if (taskActive)
			{
				renderView();
				drawTaskBars();
			}
			return;
		}
		else if (msgPending >= 0)
		{
			renderView();
			drawHud();
			drawMessage();
			return;
		}

		if (endState == 0 && (keysPressed & 0x208000) != 0) {
			pushStack();
			state = 9;
			openMenu(3, 1);
			stateTimer = -1;
			return;
		}

		updateObjects();

		if (state != 8 || taskActive)
		{
			return;
		}

		resetCamera();

		renderView();
		drawHud();

		postUpdateObjects();

		if (endState == 1)
		{
			endState = 2;
			showMessage(1, 0);
		}
	}

	private static void drawPauseMenu()
	{
		stateTimer++;
		if (stateTimer == 0)
		{
			dirtyFlags = -1;
			renderView();

			if (taskActive)
			{
				drawTaskBars();
			}
			else
			{
				drawHud();
			}

			setScreenClip(0, 0, 128, 160);

			screen.setColor(0x000000);
			for (int ii = -160; ii < 128; ii += 2)
			{
				screen.drawLine(ii, 0, ii + 160, 160);
			}

			screen.fillRect(0, 0, 128, 38);
			screen.fillRect(0, 160 - 38, 128, 38);
			screen.setColor(0x000000);

			screen.fillRect(0, 38, 4, 160 - 38 * 2);
			screen.fillRect(128 - 3, 38, 3, 160 - 38 * 2);

			drawSeparators(38, 160 - 38);

			drawSoftKeys(screen, menuItems[menuItems.length - 1], menuItems[menuItems.length - 2]);

			stateTimer++;
		}

		setScreenClip(0, 0, 128, 160);

		// The item list is redrawn only for a few frames after stateTimer resets. drawSelectedItem
		// repaints the selected item every frame.
		if (stateTimer >= 1
				&& stateTimer <= 3)
		{
			drawMenuItems(screen, 64, 79);
		}

		drawSelectedItem(screen, 64, 79);

		handleInput();

		// In the pause menu a chosen action runs on the next frame, with no countdown, and forces
		// a full redraw.
		if (menuAnim > 0)
		{
			selectMenuItem(menuAction);
			stateTimer = -1;

			menuAnim = 0;
		}
	}

	/**
	 * Keeps the current item's text for the slide and starts the arrow animation at -7.
	 */
	private static void openSubmenu(int id)
	{
		menuPrevItem = menuItems[menuSel] & 0xffff;
		pushStack();
		openMenu(id, 1);
		menuAnim = -7;
	}

	// opens the given menu; bit 0x20000 marks a hidden item
	private static void openMenu(int id, int selection)
	{
		menuId = id;
		menuSel = selection;
		menuItems = menus[id];
		menuVisibleCount = 0;

		// Menu 1 lists levels: with unlockLevel 2 items 1 to 3, levels 0 to 2, are shown.
		if (id == 1)
		{
			for (int ii = 1; ii <= menuItems.length - 3; ii++)
			{
				if (ii <= unlockLevel + 1)
				{
					menuItems[ii] &= ~0x20000;
				}
				else
				{
					menuItems[ii] |= 0x20000;
				}
			}
		}

		for (int ii = 1; ii <= menuItems.length - 3; ii++)
		{
			if ((menuItems[ii] & 0x20000) == 0)
			{
				menuVisibleCount++;
			}
		}

		// Moves the selection forward to a shown item, wrapping to 1; the loop runs only when some
		// item is shown.
		if (menuVisibleCount > 0)
		{
			while ((menuItems[menuSel] & 0x20000) != 0)
			{
				menuSel++;
				if (menuSel > menuItems.length - 3)
				{
					menuSel = 1;
				}
			}
		}

		menuScroll = 0;
		menuScrollDir = 0;
		menuAnim = 0;
		menuAction = -1;
		menuArrowLeftX = 22;
		menuArrowRightX = 106;
	}

	/**
	 * Checks the keys sequence, draws the title and its arrows, then runs one of three modes:
	 * waiting for input, the countdown or arrow slide after a choice, or the sideways text slide.
	 */
	private static void drawMainMenu()
	{
		if (menuId == 0 && keysPressed != 0)
		{
			if ((keysPressed & keys[keyIndex]) != 0)
			{
				keyIndex++;
				if (keyIndex == keys.length)
				{
					keyIndex = 0;
					canSkip = true;
					unlockLevel = 10;
					showMessage(4, 24);
				}
			}
			else
			{
				keyIndex = 0;
			}
		}

		drawTitle();

		if (stateTimer == 1)
		{
			setScreenClip(0, 0, 128, 160);
			drawSoftKeys(screen, menuItems[menuItems.length - 1], menuItems[menuItems.length - 2]);
			if (menuVisibleCount > 1 || menuAnim != 0)
			{
				font.setPalette(menuScrollDir > 0 ? 1 : 0);
				font.drawString(screen, "b", menuArrowLeftX, 130, Graphics.VCENTER | Graphics.RIGHT);
				font.setPalette(menuScrollDir < 0 ? 1 : 0);
				font.drawString(screen, "a", menuArrowRightX, 130, Graphics.VCENTER | Graphics.LEFT);
			}
			stateTimer++;
		}

		if (msgPending >= 0)
		{
			drawMessage();
			return;
		}

		if (menuScroll == 0)
		{
			if (menuId == 5)
			{
				setScreenClip(0, 121, 128, 18);
			}
			else
			{
				setScreenClip(menuArrowLeftX + 2, 121, menuArrowRightX - menuArrowLeftX - 4, 18);
			}

			// During the countdown the chosen item blinks on odd values when chosen with the fire
			// key.
			font.setPalette((menuAnim & 1) == 1 && menuAnim > 0 && menuBlink == 0 ? 1 : 0);

			if (menuAnim < -3)
			{
				font.drawString(screen, getMenuText(menuPrevItem), 65, 130, Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				if (showOptionNote)
				{
					screen.setColor(0);
					screen.fillRect(menuArrowLeftX + 2, 121, menuArrowRightX - menuArrowLeftX - 4, 18);
				}
				font.drawString(screen, showOptionNote ? getString(1, 20) : getMenuText(menuItems[menuSel] & 0xffff), 65, 130, Graphics.VCENTER | Graphics.HCENTER);
			}

			if (menuAnim == 1 || menuAction != menuItems[menuSel])
			{
				selectMenuItem(menuAction);
				menuAction = -1;
			}

			if (menuAnim > 0)
			{
				menuAnim--;
			}
			else if (menuAnim < 0)
			{
				// the arrows slide out and back in
				stateTimer = 0;
				// The arrows close toward the centre while the old text shows and then open again:
				// menuAnim -7 to -4 gives left x 22, 35, 48, 62, then -3 to -1 gives 62, 48, 35
				// and 0 gives 22.
				if (menuAnim < -3)
				{
					menuArrowLeftX = 22 + 80 * (7 + menuAnim) / 6;
					menuArrowRightX = 106 - 80 * (7 + menuAnim) / 6;
				}
				else
				{
					menuArrowLeftX = 22 + 80 * -menuAnim / 6;
					menuArrowRightX = 106 - 80 * -menuAnim / 6;
				}
				menuAnim++;
				if (menuAnim == 0)
				{
					menuArrowLeftX = 22;
					menuArrowRightX = 106;
				}
			}
			else
			{
				menuBlink = 0;
				handleInput();
			}
		}
		else
		{
			screen.setColor(0);
			setScreenClip(24, 121, 80, 18);
			screen.fillRect(24, 121, 80, 18);
			font.setPalette(0);
			// The new text slides 80 pixels over 6 frames with the old one beside it: going
			// forward, it moves from x 145 toward 65 while the old one leaves to the left.
			int textX = 65 - menuScrollDir * 80 * menuScroll / 6;
			font.drawString(screen, getMenuText(menuItems[menuSel] & 0xffff), textX, 130, Graphics.VCENTER | Graphics.HCENTER);
			int prevX = textX + 80 * menuScrollDir;
			font.drawString(screen, getMenuText(menuPrevItem), prevX, 130, Graphics.VCENTER | Graphics.HCENTER);
			menuScroll--;
			if (menuScroll == 0)
			{
				stateTimer = 0;
				menuScrollDir = 0;
			}
		}
	}

	/**
	 * Sixteen lines on the same row, each brighter (15 to 255) and shorter than the last, so the
	 * centre ends brightest.
	 */
	private static void drawGradientLine(Graphics g, int x, int y, int halfWidth)
	{
		for (int ii = 0; ii < 16; ii++)
		{
			int level = 15 + (ii << 4);
			g.setColor(level, level, level);
			int half = halfWidth - (ii * halfWidth >> 4);
			g.drawLine(x - half, y, x + half - 1, y);
		}
	}

	/**
	 * Shown items are 10 pixels apart, centred on y; a title adds 20 pixels above with a line
	 * under it.
	 */
	private static void drawMenuItems(Graphics g, int x, int y)
	{
		setGraphicsClip(g, 0, 0, 128, 160);
		int height = menuVisibleCount * 10;
		int top = y - height / 2;
		if ((menuItems[0] & 0xffff) != 39)
		{
			height += 20;
			top += 10;
			font.setPalette(0);
			font.drawString(g, getMenuText(menuItems[0] & 0xffff), x, top - 20, Graphics.TOP | Graphics.HCENTER);
			drawGradientLine(g, 65, top - 4, 60);
		}
		top -= 7;
		font.setPalette(0);
		int row = 1;
		for (int ii = 1; ii <= menuItems.length - 3; ii++)
		{
			int item = menuItems[ii];
			if ((item & 0x20000) == 0)
			{
				font.drawString(g, getMenuText(item & 0xffff), x, top + row * 10, Graphics.TOP | Graphics.HCENTER);
				row++;
			}
		}
	}

	// draws the selected item with a blinking palette
	private static void drawSelectedItem(Graphics g, int x, int y)
	{
		if (menuVisibleCount <= 0)
		{
			return;
		}
		int height = menuVisibleCount * 10;
		int top = y - height / 2 - 7;
		if ((menuItems[0] & 0xffff) != 39)
		{
			height += 20;
			top += 10;
		}
		// The row is the selection index minus the hidden items before it; the palette alternates
		// every 4 frames.
		int row = menuSel;
		for (int ii = 1; ii < menuSel; ii++)
		{
			if ((menuItems[ii] & 0x20000) != 0)
			{
				row--;
			}
		}
		font.setPalette(menuBlinkFrame % 8 < 4 ? 1 : 0);
		font.drawString(g, getMenuText(menuItems[menuSel] & 0xffff), x, top + row * 10, Graphics.TOP | Graphics.HCENTER);
		menuBlinkFrame++;
	}

	/**
	 * Toggle items use the next string id for their off state, so item 19 shows string 20 when
	 * sound is off.
	 */
	private static String getMenuText(int item)
	{
		if (item == 19)
		{
			return getString(0, soundEnabled ? item : item + 1);
		}
		if (item == 21)
		{
			return getString(0, hintsEnabled ? item : item + 1);
		}
		if (item == 2)
		{
			return getString(0, unlockLevel == 0 ? 2 : 0);
		}
		return getString(0, item);
	}

	private static void handleInput()
	{
		if (menuVisibleCount > 1)
		{
			// Flags 0x1414 step back and 0x2940 step forward, skipping hidden items and wrapping,
			// and start the text slide.
			if ((keysPressed & 0x1414) != 0)
			{
				showOptionNote = false;
				playSound(-2);
				menuPrevItem = menuItems[menuSel] & 0xffff;
				do
				{
					menuSel--;
					if (menuSel <= 0)
					{
						menuSel = menuItems.length - 3;
					}
				}
				while ((menuItems[menuSel] & 0x20000) != 0);
				menuBlinkFrame = 0;
				stateTimer = 0;
				menuScroll = 6;
				menuScrollDir = 1;
			}
			else if ((keysPressed & 0x2940) != 0)
			{
				showOptionNote = false;
				playSound(-2);
				menuPrevItem = menuItems[menuSel] & 0xffff;
				do
				{
					menuSel++;
					if (menuSel > menuItems.length - 3)
					{
						menuSel = 1;
					}
				}
				while ((menuItems[menuSel] & 0x20000) != 0);
				menuBlinkFrame = 0;
				stateTimer = 0;
				menuScroll = 6;
				menuScrollDir = -1;
			}
		}

		// The soft keys run the actions stored at the end of menuItems, fire (0x4020) runs the
		// selected item; with only one item shown the action runs at once.
		if ((keysPressed & 0x10000) != 0)
		{
			if (menuItems[menuItems.length - 2] != 39)
			{
				showOptionNote = false;
				menuAction = menuItems[menuItems.length - 2];
				menuAnim = 3;
				menuBlink = 1;
				if (menuVisibleCount == 1)
				{
					selectMenuItem(menuAction);
				}
			}
		}
		else if ((keysPressed & 0x8000) != 0)
		{
			if (menuItems[menuItems.length - 1] != 39)
			{
				menuAction = menuItems[menuItems.length - 1];
				menuAnim = 3;
				if (menuVisibleCount == 1)
				{
					selectMenuItem(menuAction);
				}
			}
		}
		else if ((keysPressed & 0x4020) != 0)
		{
			if (menuVisibleCount > 1)
			{
				menuAction = menuItems[menuSel];
				menuAnim = 3;
			}
		}
		else if ((keysPressed & 0x200000) != 0 && state == 5)
		{
			selectMenuItem(7);
		}
	}

	/**
	 * Only the low 16 bits choose the action, so the hidden flag does not matter.
	 */
	private static void selectMenuItem(int id)
	{
		int item = id & 0xffff;
		switch (item)
		{
		case 1:
			showOptionNote = true;
			break;

		// With nothing unlocked this starts level 0 directly in place of the level list.
		case 2:
			if (unlockLevel == 0)
			{
				selectMenuItem(8);
				break;
			}
			openSubmenu(1);
			break;

		case 3:
			openSubmenu(2);
			break;

		case 4:
			pushStack();
			state = 12;
			break;

		case 5:
			showInfo(26, 5);
			break;

		case 6:
			showInfo(31, 8);
			break;

		case 7:
			Log.dump();
			openSubmenu(4);
			break;

		// Items 8 to 18 load levels 0 to 10.
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			pushStack();
			pendingLevel = item - 8;
			cachedLevel = -1;
			state = 6;
			loadStep = 0;
			stateTimer = 0;
			loadingLevel = true;
			break;

		case 19:
			soundEnabled = !soundEnabled;
			if (!soundEnabled)
			{
				stopSound();
			}
			else if (state == 5)
			{
				playSound(0);
			}
			stateTimer = 0;
			break;

		case 21:
			hintsEnabled = !hintsEnabled;
			storeSettings(true);
			stateTimer = 0;
			if (!hintsEnabled)
			{
				clearSideBars();
			}
			break;

		// Resume: back to the stored state with a full redraw and the side columns cleared.
		case 23:
			lockKeys(2);
			popStack();
			dirtyFlags = -1;
			screen.setColor(0);
			screen.fillRect(0, 0, 4, 121);
			screen.fillRect(125, 0, 125, 121);
			break;

		// Restart: back to the level state, then drop checkpoint and objects, recreate them and
		// enter the level.
		case 24:
			popStack();
			applyRequests(11);
			break;

		case 27:
			state = 0;
			break;

		case 25:
			openSubmenu(6);
			break;

		// In the pause menu, back acts as resume; elsewhere it returns to the previous menu with
		// the arrow slide.
		case 35:
			if (state == 9)
			{
				selectMenuItem(23);
				return;
			}
			// falls through
		case 28:
		case 31:
			menuPrevItem = menuItems[menuSel] & 0xffff;
			popStack();
			stateTimer = -1;
			menuAnim = -7;
			break;

		// Sets sound from the choice and then goes to the main menu like item 30.
		case 33:
		case 34:
			soundEnabled = item == 33;
			// falls through
		case 30:
			goToMainMenu();
			break;

		case 36:
			if (menuVisibleCount > 0)
			{
				selectMenuItem(menuItems[menuSel]);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Stores the main menu in state 5 on the stack and switches to loading state 6 with
	 * loadingLevel false; loading ends in the title intro, whose end pops back to that menu.
	 */
	private static void goToMainMenu()
	{
		lockKeys(10);
		clearStack();
		state = 5;
		updateContinueItem();
		openMenu(0, 1);
		pushStack();
		state = 6;
		loadStep = 0;
		stateTimer = 0;
		loadingLevel = false;
	}

	/**
	 * The first main-menu item is hidden while lastLevel is negative.
	 */
	private static void updateContinueItem()
	{
		if (lastLevel < 0)
		{
			menus[0][1] |= 0x20000;
		}
		else
		{
			menus[0][1] &= ~0x20000;
		}
	}

	/**
	 * Saves state, menu and selection and starts the next screen at item 1 with a full redraw.
	 */
	public static final void pushStack()
	{
		Log.check(stackTop < 7, "Stack overflow!");
		stackTop++;
		stackState[stackTop] = state;
		stackMenu[stackTop] = menuId;
		stackSel[stackTop] = menuSel;
		menuSel = 1;
		stateTimer = 0;
	}

	/**
	 * Restores state, menu and selection, reopening the menu so hidden items are worked out again.
	 */
	public static final void popStack()
	{
		Log.check(stackTop >= 0, "Stack underflow!");
		state = stackState[stackTop];
		openMenu(stackMenu[stackTop], stackSel[stackTop]);
		stackTop--;
		stateTimer = 0;
	}

	public static final void clearStack()
	{
		stackTop = -1;
		stateTimer = 0;
	}

	/**
	 * Runs one loading step per frame and draws a progress bar 59*loadStep/16 pixels wide: step 8
	 * gives 29.
	 */
	private static void drawLoadingLevel()
	{
		if (stateTimer <= 0)
		{
			setScreenClip(0, 0, 128, 160);
			screen.setColor(0);
			screen.fillRect(0, 0, 128, 160);
			if (loadingLevel)
			{
				font.setPalette(0);
				font.drawText(screen, getString(1, 39 + pendingLevel), 64, 65, Graphics.VCENTER | Graphics.HCENTER);
			}
			else
			{
				drawSeparators(79, 82);
			}
			screen.setColor(4337419);
			screen.drawRect(32, 145, 64, 7);
			screen.drawRect(34, 147, 60, 3);
			stateTimer = 1;
		}

		font.setPalette(0);
		font.drawString(screen, getString(1, 21), 64, 143, Graphics.BOTTOM | Graphics.HCENTER);
		int progress = 59 * loadStep / 16;
		screen.setColor(9204786);
		screen.fillRect(35, 148, progress, 2);

		// one loading step per frame
		if (loadStep != 0)
		{
			// Step 1 stops sound and, for a level, records it as the last level; step 2 frees old
			// level data.
			if (loadStep == 1)
			{
				Log.trace("Sound_Stop()...");
				stopSound();
				Log.trace("RecordStore(true)...");
				if (loadingLevel)
				{
					lastLevel = pendingLevel;
					storeSettings(true);
				}
				System.gc();
			}
			else if (loadStep == 2)
			{
				Log.log(0, "*** LoadingLevel_Update(%d)...", pendingLevel);
				Log.trace("Level_ResetStart...");
				resetLevelState();
				Log.trace("Level_ResetStart2...");
			}
			else if (loadStep >= 3 && loadStep <= 7)
			{
				if (!initialSpritesLoaded)
				{
					loadInitialSprites(loadStep - 3);
				}
			}
			else if (loadStep >= 8 && loadStep <= 14)
			{
				runLoadStep(pendingLevel, loadStep);
			}
			else if (loadStep == 15)
			{
				if (levelType == 2)
				{
					initSnow();
				}
				if (loadingLevel)
				{
					applyRequests(2);
				}
				else
				{
					applyRequests(16);
				}
			}
			else
			{
				if (loadingLevel)
				{
					lockKeys(5);
					stateTimer = 0;
					state = 7;
				}
				else
				{
					applyRequests(32);
				}
				System.gc();
				Log.log(0, "*** ...LoadingLevel_Update(%d)", pendingLevel);
				return;
			}
		}
		loadStep++;
	}

	/**
	 * Shows the level name and blinks the prompt every 16 frames: cleared on frame 0, drawn on
	 * frame 8. Any key enters the level.
	 */
	private static void drawTitleCard()
	{
		if (stateTimer == 0)
		{
			setScreenClip(0, 0, 128, 160);
			screen.setColor(0);
			screen.fillRect(0, 0, 128, 160);
			font.setPalette(0);
			font.drawString(screen, getString(1, 7 + pendingLevel), 64, 85, Graphics.BOTTOM | Graphics.HCENTER);
			if (levelId != 2 && levelId != 4)
			{
				font.drawString(screen, getString(0, 8 + pendingLevel), 64, 77, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}

		if (stateTimer % 16 == 0)
		{
			screen.setColor(0);
			screen.fillRect(0, 148, 128, 160);
		}
		else if (stateTimer % 16 == 8)
		{
			font.setPalette(1);
			font.drawText(screen, getString(1, 23), 64, 158, Graphics.BOTTOM | Graphics.HCENTER);
		}

		stateTimer++;

		if (keysPressed != 0)
		{
			screen.setColor(0);
			screen.fillRect(0, 0, 4, 121);
			screen.fillRect(125, 0, 125, 121);
			pendingText = null;
			applyRequests(8);
		}
	}

	/**
	 * Pages are strings textBase + index of pack 1.
	 */
	public static final void showInfo(int textBase, int pageCount)
	{
		pushStack();
		infoTextBase = textBase;
		infoPageCount = pageCount;
		menuIndex = 0;
		state = 11;
	}

	private static void drawInfoPage()
	{
		if (stateTimer <= 0)
		{
			setScreenClip(0, 0, 128, 160);
			screen.setColor(-16777216);
			screen.fillRect(0, 0, 128, 160);
			font.setPalette(0);
			String text = getString(1, infoTextBase + menuIndex);
			// the first about page shows the version in place of '*'
			if (infoTextBase == 31 && menuIndex == 0)
			{
				int star = text.indexOf("*");
				if (star > 0)
				{
					text = text.substring(0, star) + version + text.substring(star + 1);
				}
			}
			font.drawText(screen, text, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
			drawSoftKeys(screen, 37, 38);
			stateTimer = 1;
		}

		// Going back past the first page or forward past the last, or pressing flag 0x10000,
		// returns to the previous screen.
		if ((keysPressed & 0x1010) != 0)
		{
			playSound(-2);
			stateTimer = 0;
			menuIndex--;
			if (menuIndex < 0)
			{
				popStack();
				stateTimer = -1;
			}
		}
		else if ((keysPressed & 0xa040) != 0)
		{
			playSound(-2);
			menuIndex++;
			stateTimer = 0;
			if (menuIndex >= infoPageCount)
			{
				popStack();
				stateTimer = -1;
			}
		}
		else if ((keysPressed & 0x10000) != 0)
		{
			stateTimer = 0;
			menuIndex = 0;
			popStack();
			stateTimer = -1;
		}
	}

	/**
	 * Shows the title with the looping task 0 running behind it.
	 */
	private static void startIntro(boolean loaded)
	{
		state = 4;
		introTimer = 0;
		introPhase = 1;
		stateTimer = 0;
		beginTask(0, true);
	}

	private static void drawSeparators(int top, int bottom)
	{
		screen.setColor(2630173);
		screen.fillRect(4, top - 1, 121, 3);
		screen.fillRect(4, bottom - 1, 121, 3);
		screen.setColor(3878952);
		screen.drawLine(4, top, 124, top);
		screen.drawLine(4, bottom, 124, bottom);
	}

	public static final void drawTitle()
	{
		Sprite title = sprites[28];
		boolean hasTitle = title != null;

		if (stateTimer <= 0)
		{
			screen.setColor(0);
			screen.fillRect(0, 0, 128, 160);
		}

		switch (introPhase)
		{
		case 0:
			stateTimer = 1;
			drawSeparators(79, 82);
			if (hasTitle)
			{
				title.paintFrame(screen, 0, 64, 82, 0, 0, 0);
				title.paintFrame(screen, 1, 64, 123, 0, 0, 0);
			}
			break;

		case 1:
		case 3:
			// the title opens like a curtain over the running intro task
			if (introTimer == 0)
			{
				curtainTop = 79;
				curtainBottom = 82;
			}
			else if (introTimer >= 11 && introTimer <= 16)
			{
				curtainTop -= 5;
				curtainBottom += 5;
			}

			updateTask();
			renderView();

			if (stateTimer <= 0)
			{
				setScreenClip(0, 0, 128, 160);
				drawSeparators(curtainTop, curtainBottom);
				if (hasTitle)
				{
					title.paintFrame(screen, 1, 64, curtainBottom + 43, 0, 0, 0);
				}
				stateTimer = 1;
			}

			if (hasTitle)
			{
				title.paintFrame(screen, 0, 64, curtainTop + 2, 0, 0, 0);
			}
			break;

		default:
			break;
		}

		// Each phase 1 frame redraws the separators; at frame 17 the intro ends and the main menu
		// is popped back.
		if (introPhase == 1)
		{
			stateTimer = 0;
			introTimer++;
			if (introTimer >= 17)
			{
				introPhase = 3;
				popStack();
			}
		}
	}

	private static void drawCredits()
	{
		screen.setColor(-16777216);
		screen.fillRect(0, 0, 128, 160);
		font.setPalette(0);
		if (menuIndex == 2)
		{
			if (copyrightSprite != null)
			{
				copyrightSprite.paintFrame(screen, 0, 64, 35, 0, 0, 0);
			}
			font.drawText(screen, getString(2, menuIndex), 64, 122, Graphics.TOP | Graphics.HCENTER);
			font.drawText(screen, getString(2, menuIndex + 1), 64, 105, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			font.drawText(screen, getString(2, menuIndex), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private static void drawLogo()
	{
		screen.setColor(0);
		screen.fillRect(0, 0, 128, 160);
		stateTimer++;
		if (logoSprite != null)
		{
			logoSprite.paintFrame(screen, 0, 64, 80, 0, 0, 0);
		}
	}

	public static final void setGraphicsClip(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}

	public static final void setScreenClip(int x, int y, int width, int height)
	{
		screen.setClip(x, y, width, height);
	}

	public static final void setBufferClip(int x, int y, int width, int height)
	{
		bufferGraphics.setClip(x, y, width, height);
	}

	// clears the key state and ignores keys for the given number of frames
	private static final void lockKeys(int delay)
	{
		GameCanvas.keyLock = delay;
		keysHeld = 0;
		keysPressed = 0;
		keysDown = 0;
	}

	/**
	 * Only the latest key is kept: keysDown is replaced, not combined.
	 */
	protected final void keyPressed(int keyCode)
	{
		if (keyLock > 0)
		{
			return;
		}
		keysDown = keyToFlag(keyCode);
		if ((keysDown & 0x1010) != 0)
		{
			long now = System.currentTimeMillis();
			// Two presses of the same flag group within 500 ms move doubleTap from 3 to 4 or from
			// 5 to 6.
			if (doubleTap == 3 && now - lastTapTime < 500)
			{
				doubleTap = 4;
				lastTapTime = 0;
			}
			else
			{
				doubleTap = 3;
				lastTapTime = now;
			}
		}
		if ((keysDown & 0x2040) != 0)
		{
			long now = System.currentTimeMillis();
			if (doubleTap == 5 && now - lastTapTime < 500)
			{
				doubleTap = 6;
				lastTapTime = 0;
			}
			else
			{
				doubleTap = 5;
				lastTapTime = now;
			}
		}
	}

	protected final void keyRepeated(int keyCode)
	{
		if (keyLock > 0)
		{
			return;
		}
		keysDown = keyToFlag(keyCode);
	}

	/**
	 * A release of a key already seen as held clears it now; a release before renderFrame saw the
	 * press is noted in keysUp, so the press still counts for one frame.
	 */
	protected final void keyReleased(int keyCode)
	{
		int flag = keyToFlag(keyCode);
		if ((keysHeld & flag) != 0)
		{
			keysDown &= ~flag;
		}
		else
		{
			keysUp |= flag;
		}
	}

	/**
	 * The standard MIDP digit codes 48 to 57 map to bits 1 to 512, '*' (42) and '#' (35) to 262144
	 * and 524288, the negative codes to bits 1024 to 65536; any other code gives 0.
	 */
	private static int keyToFlag(int keyCode)
	{
		switch (keyCode)
		{
		case -7:
			return 65536;
		case -6:
			return 32768;
		case -5:
			return 16384;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 2048;
		case -1:
			return 1024;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0;
		}
	}

	/**
	 * Offsets hold, for each string, the position just past its 1-byte terminator; without a table
	 * they are built from the zero bytes: "AB\0C\0" gives 3 and 5.
	 */
	private static final void loadStrings(int pack, byte[] data, byte[] offsets)
	{
		Log.check(pack >= 0 && pack < 5, "StrMgr: inccorect pack");
		stringPacks[pack] = data;
		if (offsets != null)
		{
			int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
			stringOffsets[pack] = new short[count];
			int pos = 2;
			for (int ii = 0; ii < count; ii++)
			{
				stringOffsets[pack][ii] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
			}
		}
		else
		{
			// strings are zero terminated
			int count = 0;
			for (int ii = 0; ii < stringPacks[pack].length; ii++)
			{
				if (stringPacks[pack][ii] == 0)
				{
					count++;
				}
			}
			stringOffsets[pack] = new short[count];
			int index = 0;
			for (int ii = 0; ii < stringPacks[pack].length; ii++)
			{
				if (stringPacks[pack][ii] == 0)
				{
					stringOffsets[pack][index++] = (short) (ii + 1);
				}
			}
		}
	}

	private static final void unloadStrings(int pack)
	{
		Log.check(pack >= 0 && pack < 5, "StrMgr: inccorect pack");
		stringOffsets[pack] = null;
		stringPacks[pack] = null;
	}

	/**
	 * String id starts where the previous one ended and stops before its terminator: with offsets
	 * 3 and 5, id 1 starts at 3 with length 1. Bytes are converted with the platform's default
	 * encoding.
	 */
	private static final String getString(int pack, int id)
	{
		Log.check(pack >= 0 && pack < 5, "StrMgr: inccorect pack");
		Log.check(stringPacks[pack] != null, "StrMgr: pack unloaded");
		if (id >= 0 && id < stringOffsets[pack].length)
		{
			int start = id == 0 ? 0 : stringOffsets[pack][id - 1] & 0xffff;
			int length = (stringOffsets[pack][id] & 0xffff) - start - 1;
			if (length == 0)
			{
				return "";
			}
			return new String(stringPacks[pack], start, length);
		}
		return "";
	}

	private static final void storeSettings(boolean save)
	{
		// Saving keeps the values; only loading sets them to their defaults.
		if (save)
		{
			return;
		}
		unlockLevel = 0;
		lastLevel = -1;
		hintsEnabled = true;
	}

	/**
	 * Little-endian signed: bytes 0x34 0x12 give 0x1234, 0xFF 0xFF give -1.
	 */
	static final short readShort(byte[] data, int offset)
	{
		return (short) (data[offset++] & 0xff | (data[offset++] & 0xff) << 8);
	}

	static final int readInt(byte[] data, int offset)
	{
		return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 24;
	}

	// opens a resource library: entry count, entry offsets, then the entries
	private static final void openLib(String name, boolean preload)
	{
		closeLib();
		libName = name;
		try
		{
			// The path is "/kk" plus the name; the header is a 2-byte count and 4-byte offsets,
			// and the last offset only marks the end, so there are count - 1 entries.
			libStream = new DataInputStream("a".getClass().getResourceAsStream("/kk" + name));
			libCount = libStream.read() & 0xff;
			libCount += (libStream.read() & 0xff) << 8;
			libOffsets = new int[libCount];
			for (int ii = 0; ii < libCount; ii++)
			{
				libOffsets[ii] = libStream.read() & 0xff;
				libOffsets[ii] += (libStream.read() & 0xff) << 8;
				libOffsets[ii] += (libStream.read() & 0xff) << 16;
				libOffsets[ii] += (libStream.read() & 0xff) << 24;
			}
			// Preloading reads every non-empty entry back to back and closes the stream; otherwise
			// the stream stays open just past the header.
			if (preload)
			{
				libData = new byte[libCount][];
				for (int ii = 0; ii < libCount - 1; ii++)
				{
					int size = libOffsets[ii + 1] - libOffsets[ii];
					if (size > 0)
					{
						libData[ii] = new byte[size];
						libStream.readFully(libData[ii]);
					}
				}
				libStream.close();
				libStream = null;
				System.gc();
			}
			else
			{
				libPos = 0;
			}
		}
		catch (Exception e)
		{
			Log.error(e, "Lib_Open() - ", name);
		}
		System.gc();
	}

	private static final void closeLib()
	{
		if (libStream != null)
		{
			try
			{
				libStream.close();
				libStream = null;
			}
			catch (Exception e)
			{
				Log.error(e, "Lib_Close()");
			}
		}
		libName = null;
		libOffsets = null;
		libData = null;
		libCount = 0;
		System.gc();
	}

	/**
	 * Drops the preloaded copy of an entry; has no effect on streamed libraries.
	 */
	private static final void freeLibEntry(int entry)
	{
		if (entry >= 0 && entry < libCount - 1 && libData != null)
		{
			libData[entry] = null;
		}
	}

	private static final byte[] readLibEntry(int entry, boolean unpack)
	{
		byte[] data = null;
		if (entry >= 0 && entry < libCount - 1)
		{
			// Empty, out-of-range or already passed entries give null.
			int size = libOffsets[entry + 1] - libOffsets[entry];
			if (size == 0)
			{
				return null;
			}
			if (libData == null)
			{
				// streamed libraries can only be read forward
				try
				{
					if (entry < libPos)
					{
						return null;
					}
					// Skips from the stream's entry to the wanted one: at entry 2, reading entry 5
					// skips offsets[5] - offsets[2] bytes.
					int skip = libOffsets[entry] - libOffsets[libPos];
					if (skip > 0)
					{
						libStream.skipBytes(skip);
					}
					data = new byte[size];
					libStream.readFully(data);
					libPos = entry + 1;
				}
				catch (Exception e)
				{
					Log.error(e, "Lib_GetData(%d) - ", libName, entry);
				}
				System.gc();
			}
			else
			{
				data = libData[entry];
			}
			// Unpacked data replaces the preloaded entry, so a later read returns it already
			// unpacked.
			if (unpack)
			{
				data = Sprite.unpack(data);
				if (libData != null)
				{
					libData[entry] = data;
					System.gc();
				}
			}
			return data;
		}
		return null;
	}

	public static final int getSoundType(int id)
	{
		return soundTable[(id << 1) + 0] & 0xf;
	}

	public static final int getSoundPriority(int id)
	{
		return soundTable[(id << 1) + 1];
	}

	/**
	 * Loads the 28 sounds of "/m" once per run and wraps each in a stream that playSound rewinds
	 * before each use.
	 */
	private static void initSounds()
	{
		if (soundsLoaded)
		{
			return;
		}
		soundsLoaded = true;
		byte[][] sounds = new byte[28][];
		Log.trace("m.lib...");
		openLib("/m", false);
		for (int ii = 0; ii < 28; ii++)
		{
			sounds[ii] = readLibEntry(0 + ii, false);
		}
		closeLib();
		Log.trace("...m.lib");
		soundStreams = new ByteArrayInputStream[28];
		for (int ii = 0; ii < 28; ii++)
		{
			try
			{
				if (sounds[ii] == null)
				{
					soundStreams[ii] = null;
				}
				else
				{
					soundStreams[ii] = new ByteArrayInputStream(sounds[ii]);
				}
			}
			catch (Exception e)
			{
				Log.error(e, "LoadSound(%d)", "", ii);
			}
			System.gc();
		}
		Log.trace("After Init Sounds");
	}

	/**
	 * Sounds of type 0 and players not in the STARTED state count as not playing.
	 */
	private static boolean isSoundPlaying()
	{
		if (currentSound < 0)
		{
			return false;
		}
		if (getSoundType(currentSound) == 0)
		{
			return false;
		}
		Player p = soundPlayer;
		if (p != null)
		{
			try
			{
				if (p.getState() != Player.STARTED)
				{
					return false;
				}
				return true;
			}
			catch (Exception e)
			{
				Log.error(e, "Sound_IsPlaying()");
				return false;
			}
		}
		return false;
	}

	/**
	 * -1 and other negative ids do nothing here, as do type 0 sounds and all sounds while sound is
	 * off.
	 */
	static final void playSound(int id)
	{
		if (id == -1)
		{
			return;
		}
		if (soundEnabled && id >= 0)
		{
			int type = getSoundType(id);
			if (type == 0)
			{
				return;
			}
			// a playing sound is not interrupted by one with a higher priority value
			if (isSoundPlaying() && currentSound >= 0 && getSoundPriority(id) > getSoundPriority(currentSound))
			{
				return;
			}
			stopSound();
			Log.log(9, "Try Play Sound: %d", id);
			try
			{
				soundStreams[id].reset();
				// The sound is current from its player's creation on, so stopSound closes a player
				// that fails to start.
				currentSound = id;
				soundPlayer = Manager.createPlayer(soundStreams[id], type == 2 ? "audio/x-wav" : "audio/midi");
				soundPlayer.realize();
				soundPlayer.prefetch();
				((VolumeControl) soundPlayer.getControl("VolumeControl")).setLevel(100);
				soundPlayer.start();
				Log.log(9, "Started Sound: %d", currentSound);
			}
			catch (Exception e)
			{
				Log.error(e, "Sound_Play(%d)", "", id);
				stopSound();
				currentSound = -1;
			}
		}
	}

	/**
	 * Closes the player of the current sound and clears currentSound; does nothing when no sound
	 * is current or it is of type 0.
	 */
	public static final void stopSound()
	{
		if (currentSound < 0)
		{
			return;
		}
		if (getSoundType(currentSound) == 0)
		{
			return;
		}
		Log.log(9, "Stop Sound: %d", currentSound);
		Player p = soundPlayer;
		try
		{
			if (p != null)
			{
				soundPlayer.close();
				soundPlayer = null;
			}
		}
		catch (Exception e)
		{
			Log.error(e, "Sound_Stop()");
		}
		currentSound = -1;
	}
}
