/*
 * Runs a whole MIDP game on one Canvas. A thread started by start() repaints about every 80 ms,
 * and each paint() call advances a state machine keyed on gameStatus, handling input, game logic
 * (tick) and drawing in that one call. Resources come from packed files read through one shared
 * DataInputStream; LZMA archives are inflated by the built-in decoder, and packed palette images
 * are rebuilt into PNG bytes before Image.createImage. Levels load one step per frame, with
 * loadPercent serving as both progress and step selector. The world is drawn from a wrapping tile
 * buffer plus a pool of 50 actors, spawned and removed as trigger rectangles enter or leave the
 * view, while scores persist in a record store.
 */
package POP3;

import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method except cheatSequence is static, so game state lives at class level and
 * the canvas instance mainly supplies the paint, key and visibility callbacks.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Current screen state. paint switches on it every frame, and changeState is the only method
     * that assigns it. It starts at 1 so the first frame loads texts, font, splash images and
     * sounds before the splash sequence in state 0 begins.
     */
    static int gameStatus = 1;
    static int level;
    static boolean cinematicBars;
    /**
     * Frames spent in the current state. paint increments it before dispatching, so a state's
     * first frame sees 1 after changeState reset it to 0, and many states do their one-time setup
     * when it equals 1.
     */
    static int stateFrame;
    static boolean exitRequested;
    static boolean hidden;
    static int difficulty;
    static int continuesUsed;
    /**
     * Wall-clock start of the current level attempt in milliseconds. Time spent hidden, paused or
     * in script 1 is added to it, so the elapsed level time leaves those periods out.
     */
    static long levelStartTime;
    static long pauseStartTime;
    static long cutsceneStartTime;
    /**
     * Story result rows: continues used, health lost, two counters restored from the checkpoint,
     * potions, seconds played, and at index 6 the weighted total.
     */
    static int[] scores = new int[7];
    /**
     * Multipliers for rows 0 to 5; row 5, the time, is never multiplied and gets timeBonus
     * instead. Example: 1 continue, 20 health lost, rows 2 and 3 at 2 and 1, 4 potions and a fast
     * time give -100 - 100 + 100 + 100 + 40 + 5000 = 5040.
     */
    static final int[] scoreWeights = {
      -100, -5, 50, 100, 10, -1
    };
    /**
     * Best story total per level, persisted by syncRecords; totalScore is kept equal to the sum of
     * these entries.
     */
    static int[] levelBestScores;
    static int totalScore;
    /**
     * Survival result rows: kills, hits, potions, seconds, and the weighted total at index 4.
     */
    static int[] survivalScores = new int[5];
    /**
     * Example: 12 kills, 3 hits, 2 potions and 95 seconds give 120 + 60 + 20 + 95 = 295.
     */
    static final int[] survivalWeights = {
      10, 20, 10, 1
    };
    /**
     * Best survival total when the run is on level levelCount - 1, the level the survival menu
     * entry always starts; survivalBest takes the total on any other level.
     */
    static int lastLevelBest;
    static int survivalBest;
    /**
     * Set by changeState when a survival run would enter state 24. State 10 then unloads the level
     * and shows the results once that frame's drawing is done.
     */
    static boolean pendingResults;
    /**
     * Asks drawHud to repaint the bar area on its next call; drawHud clears it again unless a
     * blink or slow motion still needs it.
     */
    static boolean hudDirty = false;
    static int healthBlink = 0;
    static int hudAnimCounter = 0;
    static int flashStep = 0;
    /**
     * Calls left on the power-up. drawHud counts it down, and reaching zero clears
     * Hero.powerLevel.
     */
    static int powerTimer = 0;
    static Actor hudActor;
    /**
     * Item codes serve both as indexes into texts for the labels and as the case values in
     * selectMenuItem. The pause menu shows one item at a time.
     */
    static final int[] pauseMenuItems = {
      9, 10, 13, 7, 8, 5, 6
    };
    /**
     * Shown instead of mainMenuItems once the cheat is on. It adds items 1 and 2, which open the
     * level list and start survival.
     */
    static final int[] fullMainMenuItems = {
      0, 1, 2, 3, 4, 5, 6
    };
    static final int[] mainMenuItems = {
      0, 13, 3, 4, 5, 6
    };
    static final int[] difficultyMenuItems = {
      17, 18
    };
    static final int[] soundMenuItems = {
      7, 8
    };
    /**
     * Glyph index where the digits begin in the font's character order. drawTextLine turns '0' to
     * '9' into glyphs by adding an offset to this value instead of searching the string, which
     * works because the digits are consecutive in that order, as are the upper and lower letters.
     */
    static final int GLYPH_DIGITS = (" !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwx" +
    "yz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$").indexOf('0');
    static final int GLYPH_UPPER = (" !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwx" +
    "yz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$").indexOf('A');
    static final int GLYPH_LOWER = (" !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwx" +
    "yz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$").indexOf('a');
    /**
     * Glyphs per font. The second font's glyphs follow the first in the same sheet, so glyph g of
     * font f is sprite g + f * GLYPH_COUNT.
     */
    static final int GLYPH_COUNT = (" !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwx" +
    "yz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$").length();
    static int messageOffset;
    /**
     * Set by drawText to the index where the next undrawn line starts, or to -1 when the text ran
     * to its end.
     */
    static int textNextIndex;
    static int fontIndex;
    /**
     * Pixel width of the last line drawTextLine measured. It stays 0 for left-aligned lines, which
     * skip measuring.
     */
    static int textWidth;
    /**
     * Holds one line's glyph numbers between the measuring and drawing passes. With 50 entries, a
     * single drawn line must be at most 50 characters.
     */
    static short[] glyphBuffer = new short[50];
    static int menuSelection;
    static int pauseToggle;
    static String message;
    /**
     * Key masks that mapKey returns for the 7 and 9 number keys. Entering them in this order on
     * the main menu toggles cheatEnabled.
     */
    final int[] cheatSequence = {
      256, 512, 256, 512
    };
    static int cheatProgress;
    static Graphics currentGraphics;
    /**
     * Re-entry guard: paint returns at once while an earlier paint is still running.
     */
    static boolean painting;
    /**
     * In state 10, a message with this set darkens the top 32 rows below difficulty 2 and is not
     * shown at all at difficulty 2.
     */
    static boolean darkenMessage;
    static boolean messageShown;
    /**
     * State that back and exit actions return to. Menus set it to their own state every frame, so
     * the screens they open come back to them.
     */
    static int returnState;
    static int helpPage;
    static boolean confirmRestart;
    /**
     * Current growth of the bars in pixels; drawBars treats any value above 8 as fully closed.
     */
    static int barsHeight;
    /**
     * 1 shrinks the bars by one pixel per frame down to 0, -1 grows them by two per frame, and 0
     * keeps them at their base size.
     */
    static int barsDirection;
    static boolean showBarsIcon;
    static final int[] fadeColors = {
      0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816
    };
    static final int[] fadeLengths = {
      20, 9, 5, 12, 5, 5, 6, 5, 4, 17
    };
    static Random random;
    /**
     * Stream used by every read helper. setInput closes the old stream before replacing it, so one
     * resource is open at a time.
     */
    static DataInputStream input;
    /**
     * Progress of the stepwise loaders in percent. loadStep and loadLevelStep also use it to
     * choose their next step, so each range of values is one loading phase.
     */
    static int loadPercent;
    /**
     * Entry counter within a loader phase; readIndex resets it to 0.
     */
    static int loadIndex;
    /**
     * Bytes of entry data already passed since the index, so reaching entry i needs a skip of
     * entryOffsets[i] - streamPosition bytes.
     */
    static int streamPosition;
    static int entryCount;
    /**
     * entryCount + 1 offsets counted from the end of the index; entry i occupies entryOffsets[i]
     * up to entryOffsets[i + 1].
     */
    static int[] entryOffsets;
    static String[] texts;
    static Animation[] animations;
    static Image[][] images;
    static Image[] splashImages;
    static SpriteSheet[] spriteSheets;
    /**
     * For each level, the entry number of its map in /m.lz.
     */
    static byte[] levelMaps;
    static byte[] typeAnimation;
    static byte[] typeParams;
    static byte[] typeFlags;
    static int levelCount;
    static int animationCount;
    static int commonAnimationCount;
    /**
     * Per level, bit a is set when animation a must be loaded. As an int mask it can only select
     * animations 0 to 31.
     */
    static int[] levelAnimationMasks;
    static SpriteSheet font;
    /**
     * Tangent of each angle from 0 to 32 units (a full turn is 256 units), scaled by 4096;
     * atanLookup searches it to turn a ratio back into an angle.
     */
    static short[] atanTable = new short[33];
    /**
     * The cos and sin tables hold 65 entries covering a quarter turn of 64 units, scaled by 4096,
     * which is why callers shift the product right by 12.
     */
    static short[] cosTable = new short[65];
    static short[] sinTable = new short[65];
    /**
     * Bits of the keys that are down this frame, as mapped by mapKey.
     */
    static int keysHeld;
    /**
     * Bits that went down since the previous frame.
     */
    static int keysPressed;
    static int keysReleased;
    static int keysDoubleTapped;
    static int lastPressed;
    static int pressFrames;
    /**
     * Live key bits, changed by the key callbacks; snapshots of it feed the queue.
     */
    static int keyState;
    /**
     * Ring buffer of key snapshots from keyPressed and keyReleased, so a press and a release
     * inside one frame are still seen on separate frames.
     */
    private static int[] keyQueue = new int[6];
    private static int queueTail;
    private static int queueHead;
    static boolean drawBackground;
    static boolean redrawTiles;
    /**
     * Tile rectangle currently held in the buffer, in tile units and inclusive.
     */
    static int tileLeft;
    static int tileRight;
    static int tileTop;
    static int tileBottom;
    /**
     * The buffer is 136 by 160 pixels, 17 by 20 tiles, exactly the tiles a 128 by 147 view can
     * touch at any scroll offset. Menu screens also use it as their backdrop canvas.
     */
    static int bufferWidth;
    static int bufferHeight;
    static Image buffer;
    static Graphics bufferGraphics;
    static int layerCount;
    /**
     * Layer sizes in tiles; the matching pixel sizes are these values times 8.
     */
    static int[] layerWidths;
    static int[] layerHeights;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    /**
     * Tile bytes of each layer, stored row by row.
     */
    static byte[][] layerTiles;
    static int[] tilesetColumns;
    static int[] layerTilesets;
    /**
     * Raw tileset entry bytes, kept only between loading and image creation and then dropped.
     */
    static byte[][] tilesetData;
    static Image[] tilesetImages;
    /**
     * Rows for layers 0 and 1, each holding up to three palette versions of that layer's tileset.
     * setSlowMotion picks version 1 when slow motion is on and version 0 or 2 otherwise.
     */
    static Image[][] tilesetVariants;
    static SpriteSheet[] tilesetSheets;
    static Image[][] tilesetFrames;
    static boolean useSheets;
    /**
     * Pixel position of the view's top-left corner in the world.
     */
    static int cameraX;
    static int cameraY;
    /**
     * View rectangle as [left, top, right, bottom], kept in step with the camera by updateCamera.
     */
    static short[] cameraRect = new short[4];
    /**
     * Fixed pool of 50 actors; slot 0 holds the Hero instance that player also refers to.
     */
    static Actor[] actors = new Actor[50];
    /**
     * nextActor and prevActor link two doubly linked lists through the pool, one starting at
     * firstActive and one at firstFree, with -1 marking the end.
     */
    static int[] nextActor = new int[50];
    static int[] prevActor = new int[50];
    static int firstActive;
    static int firstFree;
    /**
     * Per-frame draw list: drawWorld links the visible actors by layer through this array.
     */
    static int[] drawOrder = new int[50];
    /**
     * Next actor of a list walk. It is read before each step so the current actor can leave the
     * list during that step.
     */
    static int iterActor;
    static int levelParam;
    /**
     * Thresholds in seconds for timeBonus, read from the level's entry in /POP3/s.
     */
    static int fastTime;
    static int slowTime;
    static int triggerCount;
    /**
     * All trigger records as shorts, one after another. Record t starts at triggerOffsets[t]; word
     * 1 holds its flags and words 6 to 9 its rectangle.
     */
    static short[] triggerData;
    static short[] triggerOffsets;
    /**
     * Slot of the actor spawned for each trigger, or -1 when it has none.
     */
    static short[] triggerActors;
    /**
     * cellMask of each trigger's rectangle, computed at level start so triggers far from the view
     * are rejected with one AND.
     */
    static long[] triggerCells;
    static String[] levelTexts;
    static int levelTrack;
    static byte[] levelExtra;
    /**
     * Trigger spawned first at level start. Because the free list then begins at slot 0, it
     * receives the Hero object.
     */
    static int playerTrigger;
    static Hero player;
    static boolean cheatEnabled;
    static int tickCount;
    /**
     * Height of the HUD band; the world is drawn translated down by this amount.
     */
    static int hudHeight;
    static boolean survivalMode;
    /**
     * Survival countdown in ticks, starting at 300.
     */
    static int survivalTime;
    static int survivalTicks;
    static int killCount;
    static int bonusCount;
    static int hitCount;
    static int survivalCounter;
    static int survivalExtra;
    static short[] savedTriggerData;
    /**
     * Copy of triggerData as loaded, put back by a full restart; savedTriggerData holds the
     * checkpoint copy. Both hold 4000 shorts, which bounds how long triggerData can be.
     */
    static short[] initialTriggerData;
    /**
     * Checkpoint values; saveCheckpoint uses indexes 20 to 23.
     */
    static short[] savedState;
    static short[] spareState;
    static long spareTime;
    static int noticeText;
    static int noticeTimer;
    static boolean shaking;
    /**
     * Frames of shake left; shaking stops on the frame the counter is found at 0.
     */
    static int shakeFrames;
    /**
     * Vertical shake offset in pixels; its sign flips every frame.
     */
    static int shakeOffset;
    /**
     * World point the camera centres on; 64 and 73 are half of the 128 by 147 view.
     */
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Index of the running script, or -1. scriptFrame stays -1 until the next tick starts the
     * script.
     */
    static int activeScript;
    static int scriptFrame;
    /**
     * Grows by 3 per tick at normal speed and by 1 in slow motion, where scriptFrame advances only
     * when this reaches a multiple of 3.
     */
    static int scriptTick;
    static int scriptCount;
    /**
     * Per script: its length in frames, its actor count, the trigger of each actor, and that
     * actor's commands of 8 bytes each.
     */
    static short[] scriptLengths;
    static byte[] scriptActorCounts;
    static short[][] scriptActors;
    static byte[][][] scriptCommands;
    static int scriptTrigger;
    static Actor scriptActor;
    static boolean scriptFlag;
    static boolean slowMotion;
    /**
     * Ticks since slow motion began; slow motion ends at 60.
     */
    static int slowMotionFrames;
    static int activeCount;
    /**
     * Actor whose movement resolveCollision corrects. tick sets it for every actor whose type has
     * flag 0x10.
     */
    static Actor collider;
    static int colliderPrevX;
    static int colliderPrevY;
    /**
     * Remaining life and per-life offset, in 8.8 fixed point, of the 30 sparks drawn in state 15.
     */
    static int[] sparkLife;
    static int[] sparkDx;
    static int[] sparkDy;
    static int sparksReady;
    /**
     * Number of levels the level list offers without the cheat; stored in the progress record.
     */
    static int unlockedLevels;
    static int lastLevel;
    static boolean musicEnabled;
    static boolean soundEnabled;
    /**
     * MIDI players by index. playSound treats indexes up to 7 as effects gated by soundEnabled and
     * higher ones as music gated by musicEnabled; empty entries stay null.
     */
    static Player[] sounds;
    /**
     * Music index last started, or -1; currentSound does the same for effects.
     */
    static int currentMusic;
    static int currentSound;
    /**
     * Fields of the packed image that buildPng is turning into a PNG. They are all static, so
     * images are built one at a time.
     */
    static int pngWidth;
    static int pngHeight;
    static int pngBitDepth;
    static int paletteSize;
    static int hasAlpha;
    static int pixelDataSize;
    static int alphaChunkSize;
    static int pngSize;
    static int pngTailOffset;
    static int pngPos;
    /**
     * CRC-32 lookup table, built on first use.
     */
    static int[] crcTable;
    static byte[] png;
    static byte[] lzmaInput;
    static int lzmaInputSize;
    /**
     * Range decoder state, kept in longs to hold unsigned 32-bit values.
     */
    static long range;
    static long code;
    /**
     * Set to 1 when the decoder asks for a byte past the end of the input; the read then returns
     * 255.
     */
    static int inputExhausted;
    static byte[] lzmaOutput;
    static int lzmaInputPos;
    /**
     * Adaptive bit probabilities of the LZMA model, out of 2048. decompress allocates them for
     * each call.
     */
    private static short[] probs;

    static
    {
        // Slot 0 gets the Hero, which player aliases. The other 49 actors are plain Actor objects
        // created once and reused, so actors are never reallocated during play.
        actors[0] = player = new Hero();
        for(int i = 1; i < 50; i++)
        {
            actors[i] = new Actor();
            actors[i].slot = i;
        }
        drawBackground = true;
        // The tile buffer is created when the class loads, so the splash screens can draw into it
        // before any level exists.
        createBuffer();
        savedTriggerData = new short[4000];
        initialTriggerData = new short[4000];
        savedState = new short[32];
        spareState = new short[10];
        spareTime = 0L;
        shaking = false;
        shakeFrames = 0;
        shakeOffset = 4;
        cameraTargetX = 64;
        cameraTargetY = 73;
        sparkLife = new int[30];
        sparkDx = new int[30];
        sparkDy = new int[30];
        sparksReady = 0;
        pngWidth = 0;
        pngHeight = 0;
        pngBitDepth = 0;
        paletteSize = 0;
        hasAlpha = 0;
        pixelDataSize = 0;
        alphaChunkSize = 0;
        pngSize = 0;
        pngTailOffset = 0;
        pngPos = 0;
        png = null;
    }

    public GameCanvas()
    {
        Debug.log("load other classes");
    }

    /**
     * Switches to full screen before the game thread starts, and clears loadPercent for the loader
     * that state 0 drives.
     */
    final void start()
    {
        super.setFullScreenMode(true);
        loadPercent = 0;
        new Thread(this).start();
    }

    /**
     * Exiting takes two calls. The first only sets exitRequested, so run leaves its loop; run then
     * calls shutdown again, and that second call drops the large tables and asks the MIDlet to
     * exit.
     */
    private final void shutdown()
    {
        if(!exitRequested)
        {
            exitRequested = true;
            return;
        } else
        {
            texts = null;
            animations = null;
            images = null;
            spriteSheets = null;
            levelMaps = null;
            levelAnimationMasks = null;
            typeAnimation = null;
            typeParams = null;
            typeFlags = null;
            atanTable = null;
            cosTable = null;
            sinTable = null;
            sounds = null;
            App.midlet.exit(true);
            return;
        }
    }

    protected final void hideNotify()
    {
        // Records when the canvas was hidden, so showNotify can move levelStartTime forward by the
        // hidden time. For example, 7 s hidden moves it 7000 ms later, and the level clock loses
        // nothing.
        hidden = true;
        pauseStartTime = System.currentTimeMillis();
        System.gc();
    }

    protected final void showNotify()
    {
        // On return the HUD is fully redrawn and held keys are forgotten, so a key released while
        // hidden does not stay down. Active play drops into the pause menu.
        hidden = false;
        hudDirty = true;
        levelStartTime += System.currentTimeMillis() - pauseStartTime;
        resetKeys();
        if(gameStatus == 10)
            changeState(11);
        System.gc();
    }

    public final void run()
    {
        // Each pass paints synchronously through serviceRepaints, so input, logic and drawing run
        // exactly once per pass; the pass then waits until 80 ms have passed since it began.
        long frameStart = System.currentTimeMillis();

        while(!exitRequested)
        {
            System.out.println("m_gameStatus = " + gameStatus);
            if(!hidden)
            {
                repaint();
                serviceRepaints();
            }
            // while loading, run without frame limiting
            if(gameStatus == 9)
                frameStart = (System.currentTimeMillis() + 5L) - 80L;
            // In state 9 the start time is set 75 ms in the past, so this wait lasts only about 5
            // ms. The second test ends the wait early if the clock goes backwards.
            while(System.currentTimeMillis() - frameStart < 80L && System.currentTimeMillis() >= frameStart)
                Thread.yield();
            frameStart = System.currentTimeMillis();
        }
        // Reached only after a first shutdown call has set exitRequested, so this second call
        // performs the exit.
        shutdown();
    }

    static final void changeState(int newState)
    {
        // Sound 7 plays in the main menu, so leaving state 7 stops it.
        if(gameStatus == 7)
            stopSound(7);
        // The frame counter restarts, so the new state's first paint sees 1.
        stateFrame = 0;
        // Menu position survives entering or leaving state 3, so cancelling the exit prompt
        // returns to the same item.
        if(newState != 3 && gameStatus != 3)
            menuSelection = 0;
        // A move from the continue screen straight into pause is refused. This return comes after
        // stateFrame and menuSelection were already reset.
        if(gameStatus == 24 && newState == 11)
            return;
        // Leaving pause or the continue screen adds the time spent there to levelStartTime, and
        // entering either stamps pauseStartTime; together the two steps keep pauses out of the
        // level time.
        if(gameStatus == 11 || gameStatus == 24)
            levelStartTime += System.currentTimeMillis() - pauseStartTime;
        if(newState == 11 || newState == 24)
            pauseStartTime = System.currentTimeMillis();
        // Survival has no continue screen: the run goes to results, and pendingResults tells state
        // 10 to unload the level after its frame.
        if(survivalMode && newState == 24)
        {
            newState = 19;
            pendingResults = true;
        }
        // The scores are computed when results are entered, so they reflect the moment of this
        // change.
        if(newState == 19)
            if(survivalMode)
            {
                survivalScores[0] = killCount;
                survivalScores[1] = hitCount;
                survivalScores[2] = Hero.potions;
                // Seconds since levelStartTime, which already leaves out pauses and hidden time.
                survivalScores[3] = (int)((System.currentTimeMillis() - levelStartTime) / 1000L);
                survivalScores[4] = 0;
                for(int i = 0; i < 4; i++)
                    survivalScores[4] += survivalScores[i] * survivalWeights[i];

                // Survival runs on the last level update lastLevelBest and any other level updates
                // survivalBest. Only a better total is stored and saved.
                if(level == levelCount - 1)
                {
                    if(lastLevelBest < survivalScores[4])
                    {
                        lastLevelBest = survivalScores[4];
                        saveProgress();
                    }
                } else
                if(survivalBest < survivalScores[4])
                {
                    survivalBest = survivalScores[4];
                    saveProgress();
                }
            } else
            {
                // Rows 2 and 3 are not set here; restoreState and play set them.
                scores[0] = continuesUsed;
                scores[1] = Hero.maxHealth - player.health;
                scores[4] = Hero.potions;
                scores[5] = (int)((System.currentTimeMillis() - levelStartTime) / 1000L);
                scores[6] = 0;
                // Row 5 holds seconds and is skipped in the weighted sum; its points come from
                // timeBonus, added after the loop.
                for(int i = 0; i < 6; i++)
                {
                    if(i == 5)
                        continue;
                    scores[6] += scores[i] * scoreWeights[i];
                }

                scores[6] += timeBonus(scores[5]);

                // Only an improvement is saved, and totalScore grows by the difference so it stays
                // the sum of all level bests. Example: a best of 3000 beaten by 3500 adds 500.
                if(levelBestScores[level] < scores[6])
                {
                    totalScore += scores[6] - levelBestScores[level];
                    levelBestScores[level] = scores[6];
                    saveProgress();
                }
            }
        gameStatus = newState;
        // Entering the loading state of a story level records it as the last level played.
        if(gameStatus == 9 && !survivalMode)
        {
            lastLevel = level;
            saveProgress();
        }
    }

    /**
     * Both comparisons are strict, so a time equal to either threshold earns the middle bonus.
     * With fastTime 90 and slowTime 180: 60 s gives 5000, 90 s gives 3000, 200 s gives 2000.
     */
    private static final int timeBonus(int seconds)
    {
       if (seconds < fastTime) return 5000;
       if (seconds > slowTime) return 2000;
       return 3000;
    }

    /**
     * Rectangles are [left, top, right, bottom]. A rectangle whose left equals its right counts as
     * empty and never intersects, and edges that only touch do not count as overlap.
     */
    static final boolean intersects(short[] rect, short[] other)
    {
        return rect[0] != rect[2] && other[0] != other[2] && rect[0] < other[2] && rect[2] > other[0] && rect[1] < other[3] && rect[3] > other[1];
    }

    /**
     * Grows rect in place to the bounding box of both rectangles.
     */
    static final void unionRect(short[] rect, short[] other)
    {
        rect[0] = rect[0] >= other[0] ? other[0] : rect[0];
        rect[1] = rect[1] >= other[1] ? other[1] : rect[1];
        rect[2] = rect[2] <= other[2] ? other[2] : rect[2];
        rect[3] = rect[3] <= other[3] ? other[3] : rect[3];
    }

    static final void moveRect(short[] rect, int dx, int dy)
    {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Unlike intersects, every edge is inclusive here, so a point on the border counts as inside.
     */
    static final boolean containsPoint(short[] rect, int x, int y)
    {
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    /**
     * Estimates the length of (dx, dy) as the larger magnitude plus 3/8 of the smaller, using only
     * shifts. For (30, 40) it gives 70 - 15 - 7 + 3 = 51 against an exact 50.
     */
    static final int approxLength(int dx, int dy)
    {
        int absX;
        if(dx >= 0)
            absX = dx;
        else
            absX = -dx;
        int absY;
        if(dy >= 0)
            absY = dy;
        else
            absY = -dy;
        int smaller;
        if(absX > absY)
            smaller = absY;
        else
            smaller = absX;
        return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    /**
     * Walks from the first point to the second in 8.8 fixed point and returns false at the first
     * sample whose 8-pixel cell Actor.tileAt reports as 10. The start point itself is never
     * tested.
     */
    static final boolean lineClear(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Two samples per 8 pixels along the longer axis, so samples land about 4 pixels apart.
        // Example: dx 40 and dy 10 give 10 steps of 4 and 1 pixels. A move under 8 pixels on both
        // axes gets a single step that tests only the end point.
        int steps = Math.max(Math.abs(dx / 8), Math.abs(dy / 8)) << 1;
        if(steps < 1)
            steps = 1;
        int stepX = (dx << 8) / steps;
        int stepY = (dy << 8) / steps;
        int x = x1 << 8;
        int y = y1 << 8;
        for(int step = 0; step < steps; step++)
        {
            x += stepX;
            y += stepY;
            if(10 == Actor.tileAt((x >> 8) / 8, (y >> 8) / 8))
                return false;
        }

        return true;
    }

    /**
     * Frame 10 of the HUD animation is drawn on every call. The coloured bars under it are
     * refilled only when hudDirty or slow motion asks for it, so frames where nothing changed skip
     * that work.
     */
    private final void drawHud(Graphics g)
    {
        if(survivalMode)
            hudDirty = true;
        Animation hud = animations[typeAnimation[10]];
        hud.drawFrame(10, 48, 0, false);
        // The power timer runs only while a power level is active; reaching zero ends the power-up
        // and forces a redraw.
        if(Hero.powerLevel > 0 && --powerTimer == 0)
        {
            Hero.powerLevel = 0;
            hudDirty = true;
        }
        if(hudDirty || slowMotion)
        {
            g.setClip(0, 0, 128, 13);
            g.setColor(1143422);
            g.fillRect(6, 6, 88, 12);
            if(!slowMotion)
                if(survivalMode)
                {
                    // Survival time bar: its width is 60 * survivalTime / 300, so 150 ticks fill
                    // 30 pixels. The colour index 3 * survivalTime / 301 is 0 up to 100, 1 from
                    // 101 to 200 and 2 from 201 to 300; dividing by 301 keeps the full 300 at
                    // index 2.
                    int colors[] = {
                        16711680, 16776960, 702413
                    };
                    int colorIndex = (colors.length * survivalTime) / 301;
                    g.setColor(0);
                    g.fillRect(33, 4, 60, 8);
                    g.setColor(colors[colorIndex]);
                    g.fillRect(33, 4, 60 * survivalTime / 300, 8);
                } else
                {
                    if(Hero.powerLevel > 0)
                        g.setColor(702413);
                    else
                        g.setColor(1143422);
                    g.fillRect(6, 6, 88, 12);
                }
            else
            {
                int color;
                // In slow motion the flash steps through four colours and the fifth call resets,
                // so the pattern repeats every five calls.
                switch(++flashStep)
                {
                case 1:
                    color = 702413;
                    break;
                case 2:
                    color = 3992063;
                    break;
                case 3:
                    color = 7274495;
                    break;
                case 4:
                    color = 16777215;
                    break;
                default:
                    flashStep = 0;
                    color = 1143422;
                    break;
                }
                g.setColor(color);
                g.fillRect(6, 6, 27, 12);
                // The slow-motion bar shrinks as slowMotionFrames grows: 0 gives 59 pixels and 59
                // gives 0.
                int remaining = (60 - slowMotionFrames) * 60 / 60 - 1;
                g.setColor(3992063);
                g.fillRect(33, 4, remaining, 8);
            }
            g.setColor(5384232);
            g.fillRect(28, 0, 55, 3);
            // Health bar width is health * 55 / 60, so 60 fills 55 pixels and 30 fills 27.
            // Negative health counts as 1, which gives width 0.
            int healthWidth = ((player.health < 0 ? 1 : player.health) * 55) / 60;
            // Odd healthBlink values draw the bar in the alternate colour, producing the blink
            // while the counter runs.
            if(healthBlink % 2 == 0)
                g.setColor(16672872);
            else
                g.setColor(16777215);
            g.drawLine(28, 1, 28 + healthWidth, 1);
            if(healthBlink % 2 == 0)
                g.setColor(16711680);
            else
                g.setColor(16777215);
            g.drawLine(28, 0, 28 + healthWidth, 0);
            g.drawLine(28, 2, 28 + healthWidth, 2);
            hud.drawFrame(9, 48, 0, false);
            int potions = Hero.potions;
            // Two digits drawn from frames 11 to 20; potions must stay below 100 for the tens
            // digit to stay within those frames.
            hud.drawFrame(11 + potions / 10, 48, 0, false);
            hud.drawFrame(11 + potions % 10, 54, 0, false);
            // While hudActor carries this flag, the blink counter advances on each redraw and
            // hudDirty stays set. At 4 the flag is cleared and the counter reset.
            if(hudActor.hasFlag(1073758208))
            {
                if(healthBlink == 4)
                {
                    hudActor.clearFlag(1073758208);
                    healthBlink = 0;
                } else
                {
                    healthBlink++;
                }
            } else
            if(!slowMotion)
                hudDirty = false;
        }
        // A cycle of 44 calls: frame 2 is drawn on four calls, then frame 1 once as the counter
        // resets.
        if(hudAnimCounter > 42)
        {
            hudAnimCounter = 0;
            hud.drawFrame(1, 48, 0, false);
        } else
        if(++hudAnimCounter >= 40)
            hud.drawFrame(2, 48, 0, false);
        if(survivalMode)
            hud.drawFrame(21, 48, 0, false);
    }

    /**
     * Creates a fresh HUD actor for the new attempt and marks the HUD for a full redraw.
     */
    private final void resetHud()
    {
        hudActor = Actor.create(10, 1, 12288, 0, false);
        healthBlink = 0;
        hudDirty = true;
    }

    /**
     * Draws up to lines lines from index start, splitting either at '|' characters or by word wrap
     * every lineLength characters. Anchor 4 aligns left, 8 right and 1 centres on x, matching the
     * Graphics LEFT, RIGHT and HCENTER values. Lines at y 0 or above the top are skipped, and a y
     * beyond 160 stops drawing and returns false. Otherwise it returns whether the y where it
     * stopped is negative, and textNextIndex tells where drawing stopped.
     */
    private static final boolean drawText(String text, int start, int x, int y, int anchor, int lines,
    int lineLength, boolean pipeBreaks, int fontNumber, int palette)
    {
        fontIndex = fontNumber;
        currentGraphics.setClip(0, 0, 128, 160);
        font.setPalette(palette);
        int end = start;
        int textLength = text.length();
        for(; lines > 0; lines--)
        {
            if(pipeBreaks)
            {
                while(end < textLength && text.charAt(end) != '|')
                    end++;
            } else
            {
                // Word wrap: the end moves back from start + lineLength to the last space, and
                // that space stays on the current line. Example: "hello world foo" with length 8
                // finds 'r' at 8, backs up to the space at 5, and draws "hello " with the next
                // line starting at "world".
                end += lineLength;
                if(end < textLength)
                {
                    for(; end > start && text.charAt(end) != ' '; end--);
                    if(end > start)
                        end++;
                } else
                {
                    end = textLength;
                }
            }
            if(y > 160)
                return false;
            if(y > 0)
                drawTextLine(text, start, end, x, y, anchor);
            if(end == textLength)
            {
                textNextIndex = -1;
                return y < 0;
            }
            // Line pitch is 15 in state 6, otherwise 12 for font 0 and 10 for font 1.
            if(gameStatus == 6)
                y += 15;
            else
                y += fontNumber != 0 ? 10 : 12;
            // Steps past the '|' so it is not drawn at the start of the next line.
            if(pipeBreaks)
                end++;
            start = end;
        }

        textNextIndex = start;
        return y < 0;
    }

    /**
     * Splits text by the same rules as drawText, with no line limit and no drawing, so callers can
     * centre a block vertically, as in (160 - lines * 12) / 2.
     */
    private static final int countLines(String text, int start, int lineLength, boolean pipeBreaks)
    {
        int end = start;
        int textLength = text.length();
        int lines = 0;
        do
        {
            if(pipeBreaks)
            {
                while(end < textLength && text.charAt(end) != '|')
                    end++;
            } else
            {
                end += lineLength;
                if(end < textLength)
                {
                    for(; end > start && text.charAt(end) != ' '; end--);
                    if(end > start)
                        end++;
                } else
                {
                    end = textLength;
                }
            }
            lines++;
            if(end == textLength)
                return lines;
            if(pipeBreaks)
                end++;
            start = end;
        } while(true);
    }

    /**
     * Two passes over one line. The first turns characters into glyph numbers in glyphBuffer and
     * sums their widths (left alignment skips the sum, as it does not need it). The second draws
     * them left to right from the adjusted start x. Characters the font lacks map to glyph 0.
     */
    private static final void drawTextLine(String text, int start, int end, int x, int y, int anchor)
    {
        int drawX = x;
        int width = 0;
        for(int pos = start; pos < end; pos++)
        {
            char ch = text.charAt(pos);
            int glyph;
            // Letters and digits are found by arithmetic from the glyph start indexes; other
            // characters by searching the order string.
            if(ch >= 'a' && ch <= 'z')
                glyph = (ch - 97) + GLYPH_LOWER;
            else
            if(ch >= 'A' && ch <= 'Z')
                glyph = (ch - 65) + GLYPH_UPPER;
            else
            if(ch >= '0' && ch <= '9')
                glyph = (ch - 48) + GLYPH_DIGITS;
            else
                glyph = (" !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwx" +
                "yz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$")
                        .indexOf(ch);
            if(glyph < 0)
                glyph = 0;
            glyphBuffer[pos - start] = (short)(glyph + (fontIndex * GLYPH_COUNT));
            if(glyph >= 0 && anchor != 4)
            {
                // frameSizes holds two values per frame, so a frame's width sits at index frame *
                // 2. The second font adds one pixel of spacing per glyph.
                width += font.frameSizes[(glyph + (fontIndex * GLYPH_COUNT)) * 2];
                if(fontIndex > 0)
                    width++;
            }
        }

        textWidth = width;
        if(anchor == 8)
            drawX = x - width;
        else
        if(anchor == 1)
            drawX = x - width / 2;
        for(int pos = start; pos < end; pos++)
        {
            short glyph = glyphBuffer[pos - start];
            // Glyph 0 of each font is the space, which takes up width but is not drawn.
            if(glyph % GLYPH_COUNT != 0)
                font.drawSprite(currentGraphics, glyph, drawX, y, 0, Graphics.BOTTOM | Graphics.LEFT);
            if(glyph >= 0)
            {
                drawX += font.frameSizes[glyph << 1];
                if(fontIndex > 0)
                    drawX++;
            }
        }
    }

    /**
     * Centres the list vertically at 12 pixels per item, offset by two rows; six items put the
     * first at y 68 and the last at 128. The on or off label from texts[24] or texts[25] is
     * appended only when items is the soundMenuItems array object itself, since it is compared by
     * identity.
     */
    private final void drawMenu(int items[])
    {
        int count = items.length;
        for(int i = 0; i < count; i++)
        {
            int y = (160 - count * 12) / 2 + (i + 2) * 12;
            String label = texts[items[i]];
            if(items == soundMenuItems)
            {
                if(i == 0)
                    label = label + " : " + texts[musicEnabled ? 24 : 25];
                else
                    label = label + " : " + texts[soundEnabled ? 24 : 25];
            }
            // The selected item is wrapped in the '~' and '$' glyphs.
            if(menuSelection == i)
                drawText("~ " + label + " $", 0, 64, y, 1, 1, 23, false, 0, 0);
            else
                drawText(label, 0, 64, y, 1, 1, 23, false, 0, 0);
        }
    }

    /**
     * Draws leftLabel at the bottom-left and rightLabel right-aligned at the bottom-right, both in
     * font 1; the parameter order puts the right label first.
     */
    private final void drawSoftkeys(String rightLabel, String leftLabel)
    {
        drawText(leftLabel, 0, 0, 160, 4, 1, 27, false, 1, 0);
        drawText(rightLabel, 0, 128, 160, 8, 1, 27, false, 1, 0);
    }

    /**
     * Shows only the selected item, on one line at y 149 over the cinematic bars, adding the
     * current on or off state for items 7 and 8.
     */
    private final void drawPauseMenu(int items[])
    {
        drawBars();
        pauseToggle = 2 - pauseToggle;
        String label = texts[items[menuSelection]];
        if(items[menuSelection] == 7)
            label = label + " : " + texts[musicEnabled ? 24 : 25];
        if(items[menuSelection] == 8)
            label = label + " : " + texts[soundEnabled ? 24 : 25];
        drawText("$ " + label + " ~", 0, 64, 149, 1, 1, 23, false, 1, 0);
    }

    /**
     * Key bits 1 and 4 (mask 5) move to the previous item and bits 2 and 8 (mask 10) to the next,
     * wrapping at both ends. Returns whether the selection moved.
     */
    private final boolean navigateMenu(int count)
    {
        if(isNewlyPressed(5))
        {
            menuSelection--;
            if(menuSelection < 0)
                menuSelection = count - 1;
            return true;
        }
        if(isNewlyPressed(10))
        {
            menuSelection++;
            if(menuSelection >= count)
                menuSelection = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Acts on a new press of key bit 8192 or 16384 (mask 24576). Every item except 13 plays sound
     * 6 and sets stateFrame to -1, so a state that is not left restarts its frame count over the
     * following frames.
     */
    private final void selectMenuItem(int item)
    {
        if(isNewlyPressed(24576))
        {
            if(item != 13)
            {
                playSound(6);
                stateFrame = -1;
            }
            switch(item)
            {
            case 0:
                // Starts a story game at level 0 and difficulty 0. survivalMode is cleared only
                // after changeState(9), so the lastLevel save inside it sees the mode of the
                // previous game.
                level = 0;
                menuSelection = 0;
                difficulty = 0;
                changeState(9);
                survivalMode = false;
                returnState = 7;
                break;
            case 1:
                changeState(8);
                // Preselects the last level played in the level list.
                menuSelection = lastLevel;
                break;
            case 2:
                // Survival always runs on the last level. survivalMode is set before changeState,
                // so no lastLevel is saved.
                level = levelCount - 1;
                menuSelection = 0;
                survivalMode = true;
                changeState(9);
                break;
            case 3:
                changeState(18);
                break;
            case 4:
                changeState(6);
                break;
            case 5:
                changeState(22);
                break;
            case 6:
                System.gc();
                changeState(3);
                break;
            case 7:
                musicEnabled = !musicEnabled;
                break;
            case 8:
                soundEnabled = !soundEnabled;
                break;
            case 9:
                hudDirty = true;
                changeState(10);
                break;
            case 10:
                changeState(27);
                break;
            case 11:
                confirmRestart = true;
                changeState(12);
                break;
            case 13:
                // Item 13 only changes returnState.
                returnState = 26;
                break;
            default:
                break;
            }
        }
    }

    /**
     * One call is one game frame: it advances stateFrame, takes one key snapshot, then runs the
     * current state's input, logic and drawing. An Exception thrown inside a state is swallowed,
     * the painting flag is still cleared, and the next frame runs normally.
     */
    protected final void paint(Graphics g)
    {
        if(painting)
            return;
        painting = true;
        currentGraphics = g;
        stateFrame++;
        updateKeys();
        try
        {
            switch(gameStatus)
            {
            // State 0 runs one loadStep per frame behind a splash sequence: a logo for frames 1 to
            // 19, with a 1.5 s sleep on frame 19 that blocks the game thread; texts[29] until
            // frame 39; a second image until frame 74; and from frame 75 the switch to the title
            // state.
            case 0:
                fillBand(g, 0, 0, 160);
                if(loadPercent < 100)
                    loadPercent = loadStep();
                if(stateFrame < 20)
                {
                    if(stateFrame == 1)
                    {
                        // The image is drawn once into the buffer and copied out on later frames,
                        // so the file is decoded only on the frame it first appears.
                        Image image = Image.createImage("/POP3/logo.png");
                        fillBand(bufferGraphics, 0, 0, 160);
                        bufferGraphics.drawImage(image, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                        image = null;
                    }
                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if(stateFrame == 19)
                        Thread.sleep(1500L);
                    break;
                }
                if(stateFrame < 40)
                {
                    int lineCount = countLines(texts[29], 0, 27, true);
                    drawText(texts[29], 0, 64, (160 - lineCount * 12) / 2 + 20, 1, 20, 27, true, 1, 0);
                    break;
                }
                if(stateFrame < 75)
                {
                    if(stateFrame == 40)
                    {
                        Image image = Image.createImage("/POP3/ubi.png");
                        fillBand(bufferGraphics, 0, 0, 160);
                        bufferGraphics.drawImage(image, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                        image = null;
                    }
                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if(stateFrame < 100)
                {
                    // The first frame in this range resets loadPercent, applies the MIDlet's
                    // default sound setting to both music and effects, switches to state 26 and
                    // rebuilds the sprite images with budget 200. texts[30] is still drawn in that
                    // same frame.
                    if(stateFrame < 98)
                    {
                        loadPercent = 0;
                        musicEnabled = cMIDlet.soundDefault;
                        soundEnabled = cMIDlet.soundDefault;
                        changeState(26);
                        reloadSheets(200);
                    }
                    int lineCount = countLines(texts[30], 0, 23, true);
                    drawText(texts[30], 0, 64, (160 - lineCount * 12) / 2, 1, 20, 23, true, 1, 0);
                }
                break;

            case 1:
                // State 1 is the very first frame: common texts, font, splash images and sounds
                // load in one go before the splash sequence starts.
                loadCommon();
                loadSounds();
                changeState(0);
                stateFrame = 0;
                break;

            case 3:
                // Exit confirmation, drawn over the menu backdrop when opened from the main menu
                // and over the frozen world otherwise.
                if(returnState == 7)
                {
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawText(texts[34], 0, 64, 80, 1, 1, 23, false, 1, 0);
                } else
                {
                    g.translate(0, hudHeight);
                    drawWorld(g);
                    g.translate(0, -hudHeight);
                    drawHud(g);
                    drawBars();
                    drawText(texts[34], 0, 64, 154, 1, 1, 23, false, 1, 0);
                }
                drawSoftkeys(texts[25], texts[24]);
                // Key bit 8192 starts the two-step exit; key bit 4096 returns to the state that
                // opened the prompt.
                if(isNewlyPressed(8192))
                {
                    shutdown();
                    break;
                }
                if(isNewlyPressed(4096))
                {
                    menuSelection = 0;
                    changeState(returnState);
                }
                break;

            case 6:
            {
                // State 6 scrolls texts[32], into which loadCommon inserted the MIDlet version,
                // upward two pixels per frame from the bottom. Once the text plus 460 pixels has
                // passed, it restarts; 20 lines take 700 pixels, that is 350 frames.
                fillBand(g, 0, 0, 160);
                int lineCount = countLines(texts[32], 0, 23, true);
                drawText(texts[32], 0, 64, 160 - stateFrame * 2, 1, 100, 23, true, 1, 0);
                if(stateFrame * 2 - 300 - 160 >= lineCount * 12)
                    stateFrame = 0;
                // The top and bottom 12-pixel bands are refilled over the text, leaving room for
                // the soft keys.
                fillBand(g, 0, 0, 12);
                fillBand(g, 0, 148, 12);
                drawSoftkeys(texts[23], texts[20]);
                if(isNewlyPressed(4096))
                    changeState(7);
                break;
            }

            case 7:
            {
                if(stateFrame == 1)
                {
                    // Coming from the title screen, sound 7 is already playing from state 26, so
                    // it starts here only on other entries.
                    if(returnState != 26)
                        playSound(7);
                    bufferGraphics.setClip(0, 0, 128, 160);
                    bufferGraphics.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                cinematicBars = false;
                // Each new press matching the next cheat key advances progress; because of the
                // post-increment, the fourth match toggles cheatEnabled and starts over. Any other
                // new press resets progress.
                if(isNewlyPressed(cheatSequence[cheatProgress]))
                {
                    if(cheatProgress++ >= 3)
                    {
                        cheatEnabled = !cheatEnabled;
                        cheatProgress = 0;
                    }
                } else
                if(isAnyNewlyPressed())
                    cheatProgress = 0;
                g.setClip(0, 0, 128, 160);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                int items[] = mainMenuItems;
                if(cheatEnabled)
                    items = fullMainMenuItems;
                drawMenu(items);
                navigateMenu(items.length);
                selectMenuItem(items[menuSelection]);
                drawSoftkeys(texts[20], texts[21]);
                // Set every frame so that screens opened from the menu come back here.
                returnState = 7;
                break;
            }

            case 8:
            {
                g.setClip(0, 0, 128, 160);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Lists the unlocked levels, or with the cheat every level except the last, which
                // survival uses.
                int count = unlockedLevels;
                if(cheatEnabled)
                    count = levelCount - 1;
                for(int i = 0; i < count; i++)
                {
                    // 11-pixel spacing, centred the same way as drawMenu.
                    int y = (160 - count * 11) / 2 + (i + 2) * 11;
                    if(menuSelection == i)
                        drawText("~ " + texts[45] + " " + (i + 1) + " $", 0,
                                  64, y, 1, 1, 23, true, 0, 0);
                    else
                        drawText(texts[45] + " " + (i + 1), 0, 64, y, 1, 1,
                                  23, true, 0, 0);
                }

                drawSoftkeys(texts[23], texts[21]);
                navigateMenu(count);
                if(isNewlyPressed(24576))
                {
                    // Starts the chosen level in story mode with difficulty 0. returnState 8 makes
                    // screens that go back by returnState return to this list.
                    level = menuSelection;
                    menuSelection = 0;
                    difficulty = 0;
                    menuSelection = 0;
                    changeState(9);
                    survivalMode = false;
                    returnState = 8;
                    survivalMode = false;
                    playSound(6);
                    break;
                }
                if(isNewlyPressed(4096))
                {
                    menuSelection = 0;
                    changeState(7);
                }
                break;
            }

            case 9:
            {
                // State 9 runs one level loading step per frame. When it reports 100 the level
                // starts fresh; restoreState(1) must run before startLevel because it rebuilds the
                // actor lists and trigger data that startLevel spawns from.
                if(loadLevelStep(level) >= 100)
                {
                    loadPercent = 0;
                    restoreState(1);
                    startLevel();
                    resetHud();
                    resetKeys();
                    playSound(3);
                    changeState(10);
                    break;
                }
                fillBand(g, 0, 0, 160);
                Actor.drawIcon(g, Actor.loadingIcons[stateFrame % 4], 64, 80);
                drawText(texts[33], 0, 64, 86, 1, 1, 23, false, 0, 0);
                g.setClip(0, 0, 128, 160);
                g.setColor(5592405);
                g.drawLine(0, 144, 128, 144);
                g.setColor(16777215);
                g.drawLine(0, 144, 128 * loadPercent / 100, 144);
                break;
            }

            case 10:
            {
                // State 10 is gameplay. Whether a script runs is sampled before tick, so this
                // frame's input checks use that value even if tick ends the script.
                boolean scriptRunning = activeScript >= 0;
                // Time spent in script 1 is measured and, once no script runs, added to
                // levelStartTime so it does not count toward the level time.
                if(activeScript == 1 && cutsceneStartTime == 0L)
                    cutsceneStartTime = System.currentTimeMillis();
                if(activeScript == -1 && cutsceneStartTime != 0L)
                {
                    levelStartTime += System.currentTimeMillis() - cutsceneStartTime;
                    cutsceneStartTime = 0L;
                }
                tick();
                g.translate(0, hudHeight);
                drawWorld(g);
                if(survivalMode)
                {
                    // In survival, kills, bonuses and hits are summed and shown at the top right
                    // of the play field.
                    int total = killCount + bonusCount + hitCount;
                    drawText(texts[44] + " : " + total, 0, 125, 15, 8, 1, 23, false, 0, 0);
                }
                g.translate(0, -hudHeight);
                // After a darkened message disappears, the HUD beneath it must be redrawn.
                if(messageShown && message == null)
                {
                    messageShown = false;
                    hudDirty = true;
                }
                drawHud(g);
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                // A notice wipes in: 42 pixels wide at timer 20, 85 at 19, then full width with
                // its text until the timer runs out.
                if(noticeTimer > 0)
                {
                    if(noticeTimer >= 20)
                        g.fillRect(0, hudHeight, 42, 12);
                    else
                    if(noticeTimer >= 19)
                        g.fillRect(0, hudHeight, 85, 12);
                    else
                    {
                        g.fillRect(0, hudHeight, 128, 16);
                        drawText(texts[noticeText], 0, 64, 12 + hudHeight, 1, 1, 23, false, 1, 0);
                    }
                    noticeTimer--;
                }
                drawText("#", 0, 3, 157, 4, 1, 23, false, 0, 0);
                if(cinematicBars)
                    drawBars();
                if(message != null)
                {
                    // Below difficulty 2 a darkened message gets a band over the top 32 rows; at
                    // difficulty 2 such messages are not drawn at all.
                    if(darkenMessage && difficulty != 2)
                    {
                        fillBand(currentGraphics, 0, 0, 32);
                        messageShown = true;
                    }
                    if(!darkenMessage || difficulty != 2)
                    {
                        // Messages are centred in a five-line area at the top, 12 pixels per line.
                        int lineCount = countLines(message, messageOffset, 27, false);
                        drawText(message, messageOffset, 64, 12 * (5 - lineCount) / 2, 1, lineCount, 27, false, 1, 0);
                        // During a script, key bit 4096 runs game ticks without drawing until the
                        // message is gone, fast-forwarding the scene.
                        if(scriptRunning && isNewlyPressed(4096))
                        {
                            while(message != null)
                                tick();
                        }
                    }
                }
                // When the script actor's property 16394 is 0, soft keys are shown, and key bit
                // 8192 or 16384 skips the rest of the script.
                if(scriptActor != null && scriptActor.getProp((short) 16394) == 0 && scriptRunning)
                {
                    drawSoftkeys(texts[message == null ? 20 : 26], texts[28]);
                    if(isNewlyPressed(24576))
                        skipScript();
                }
                // Key bit 4096 or 8192 (mask 12288) pauses, but only when no script runs.
                if(isNewlyPressed(12288) && !scriptRunning)
                {
                    changeState(11);
                    break;
                }
                // Once more than 60 seconds of level time have passed, the state moves to 16,
                // whose frame calls shutdown.
                if((int) (System.currentTimeMillis() - levelStartTime) / 1000 > 60)
                    changeState(16);
                // The level is unloaded here, after this frame's drawing. changeState(19) then
                // runs again, so the survival results are computed once more at this point.
                if(pendingResults)
                {
                    unloadLevel();
                    pendingResults = false;
                    changeState(19);
                }
                break;
            }

            // State 11 draws the world without calling tick, so play stays frozen behind the
            // one-line pause menu.
            case 11:
            {
                g.translate(0, hudHeight);
                drawWorld(g);
                g.translate(0, -hudHeight);
                drawHud(g);
                if(cinematicBars)
                    drawBars();
                drawPauseMenu(pauseMenuItems);
                drawSoftkeys(texts[20], texts[21]);
                navigateMenu(pauseMenuItems.length);
                selectMenuItem(pauseMenuItems[menuSelection]);
                returnState = 11;
                break;
            }

            case 12:
                // With confirmRestart set, state 12 asks first. Key bit 8192 clears the flag and
                // stays, so the next frame falls through to the restart below; key bit 4096 goes
                // back to pause.
                if(confirmRestart)
                {
                    g.translate(0, hudHeight);
                    drawWorld(g);
                    g.translate(0, -hudHeight);
                    drawHud(g);
                    drawBars();
                    drawText(texts[12], 0, 64, 154, 1, 1, 27, false, 1, 0);
                    drawSoftkeys(texts[25], texts[24]);
                    if(isNewlyPressed(8192))
                    {
                        confirmRestart = false;
                        break;
                    }
                    if(isNewlyPressed(4096))
                    {
                        confirmRestart = false;
                        changeState(11);
                    }
                    break;
                }
                // Restarts from the level's initial trigger data with a fresh timer.
                restoreState(1);
                startLevel();
                resetKeys();
                changeState(10);
                break;

            case 15:
                // State 15 draws sparks around the player with the world background turned off.
                // From frame 6, a new key press restores the background, ends slow motion and
                // resumes the player; after frame 20 the state returns to play on its own.
                if(stateFrame < 6)
                {
                    drawBackground = false;
                } else
                {
                    Hero.partner.setFlag(1073742080);
                    if(isAnyNewlyPressed())
                    {
                        drawBackground = true;
                        setSlowMotion(false);
                        changeState(10);
                        player.resume();
                    } else if(stateFrame > 20)
                    {
                        drawBackground = true;
                        changeState(10);
                        break;
                    }
                }
                g.translate(0, hudHeight);
                drawWorld(currentGraphics);
                drawSparks(g, (player.x >> 8) - cameraX,
                         (player.y >> 8) - cameraY + (player.getProp((short) 8221) + player.getProp((short) 8223)) / 2);
                g.translate(0, -hudHeight);
                drawHud(g);
                break;

            case 16:
                shutdown();
                break;

            // State 18 shows the sound options; the selection toggles music on row 0 and effects
            // on row 1.
            case 18:
            {
                g.setClip(0, 0, 128, 160);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenu(soundMenuItems);
                drawSoftkeys(texts[23], texts[27]);
                navigateMenu(2);
                if(isNewlyPressed(24576))
                {
                    if(menuSelection == 0)
                        musicEnabled = !musicEnabled;
                    else
                        soundEnabled = !soundEnabled;
                    playSound(6);
                    break;
                }
                if(isNewlyPressed(4096))
                    changeState(7);
                break;
            }

            case 19:
            {
                // After survival results, this asks whether to retry: key bit 4096 goes to the
                // main menu, and key bit 8192 starts another survival run on the last level.
                if(confirmRestart && survivalMode)
                {
                    fillBand(g, 0, 0, 160);
                    drawText(texts[38], 0, 64, 80, 1, 1, 27, false, 1, 0);
                    drawSoftkeys(texts[25], texts[24]);
                    if(isNewlyPressed(4096))
                    {
                        changeState(7);
                        confirmRestart = false;
                        break;
                    }
                    if(isNewlyPressed(8192))
                    {
                        level = levelCount - 1;
                        survivalMode = true;
                        changeState(9);
                        confirmRestart = false;
                    }
                    break;
                }
                // Results screen: rows appear one every four frames until revealFrames, then the
                // total and a blinking prompt. Story rows put label, value and points on one
                // 12-pixel line; survival rows take two lines each.
                if(stateFrame == 1)
                {
                    bufferGraphics.setClip(0, 0, 128, 160);
                    bufferGraphics.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, 128, 160);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                int titleText;
                int revealFrames;
                int rowCount;
                int timeRow;
                int[] values;
                int[] weights;
                if(survivalMode)
                {
                    titleText = 55;
                    revealFrames = 20;
                    rowCount = 4;
                    timeRow = 3;
                    values = survivalScores;
                    weights = survivalWeights;
                } else
                {
                    titleText = 47;
                    revealFrames = 28;
                    rowCount = 6;
                    timeRow = 5;
                    values = scores;
                    weights = scoreWeights;
                }
                drawText(texts[titleText], 0, 64, 23, 1, 1, 27, false, 1, 0);
                if(!survivalMode)
                {
                    for(int row = 0; row < (stateFrame >= revealFrames ? rowCount : stateFrame / 4); row++)
                    {
                        drawText(texts[titleText + 1 + row], 0, 6, 41 + row * 12 + 6, 4, 1, 27, false, 1, 0);
                        String value;
                        if(row == timeRow)
                        {
                            // Seconds are shown as h:mm:ss; 3725 gives 1:02:05.
                            int seconds = values[row];
                            int hours = seconds / 3600;
                            int rest = seconds - hours * 3600;
                            String hoursText = hours + ":";
                            int minutes = rest / 60;
                            int secs = rest - minutes * 60;
                            if(minutes < 10)
                                hoursText = hoursText + "0";
                            String minutesText = hoursText + minutes + ":";
                            if(secs < 10)
                                minutesText = minutesText + "0";
                            value = minutesText + secs;
                        } else
                        {
                            value = values[row] + "";
                        }
                        drawText(value, 0, 96, 41 + row * 12 + 6, 8, 1, 23, false, 1, 0);
                        String points;
                        // The story time row shows timeBonus rather than a weighted value,
                        // matching how changeState summed it.
                        if(row == timeRow && !survivalMode)
                            points = timeBonus(values[row]) + "";
                        else
                            points = values[row] * weights[row] + "";
                        drawText(points, 0, 121, 41 + row * 12 + 6, 8, 1, 27, false, 1, 0);
                    }
                } else
                {
                    for(int row = 0; row < (stateFrame >= revealFrames ? rowCount : stateFrame / 4); row++)
                    {
                        drawText(texts[titleText + 1 + row], 0, 6, 41 + row * 12 * 2, 4, 1, 27, false, 1, 0);
                        String value;
                        if(row == timeRow)
                        {
                            int seconds = values[row];
                            int hours = seconds / 3600;
                            int rest = seconds - hours * 3600;
                            String hoursText = hours + ":";
                            int minutes = rest / 60;
                            int secs = rest - minutes * 60;
                            if(minutes < 10)
                                hoursText = hoursText + "0";
                            String minutesText = hoursText + minutes + ":";
                            if(secs < 10)
                                minutesText = minutesText + "0";
                            value = minutesText + secs;
                        } else
                        {
                            value = values[row] + "";
                        }
                        drawText(value, 0, 16, 41 + (row * 2 + 1) * 12, 4, 1, 23, false, 1, 0);
                        String points;
                        if(row == timeRow && !survivalMode)
                            points = timeBonus(values[row]) + "";
                        else
                            points = values[row] * weights[row] + "";
                        drawText(points, 0, 121, 41 + (row * 2 + 1) * 12, 8, 1, 27, false, 1, 0);
                    }
                }
                // After the reveal, the total appears. A new key press then either sets up the
                // survival retry question or, in story mode, moves to state 16, which calls
                // shutdown.
                if(stateFrame > revealFrames)
                {
                    drawText(texts[54], 0, 6, 140, 4, 1, 27, false, 1, 0);
                    drawText(values[rowCount] + "", 0, 121, 140, 8,
                            1, 27, false, 1, 0);
                    g.fillRect(0, 140, 128, 20);
                    // The prompt is visible when stateFrame % 8 is 4 to 7, so it blinks every four
                    // frames.
                    if(stateFrame % 8 >= 4)
                        drawText(texts[42], 0, 64, 152, 1, 3, 28, false, 1, 0);
                    if(isAnyNewlyPressed())
                    {
                        if(survivalMode)
                        {
                            confirmRestart = true;
                            break;
                        }
                        changeState(16);
                    }
                }
                break;
            }

            // State 21 chooses the difficulty: picking one stores it, saves progress and loads the
            // level. Back returns to returnState with the selection restored to 0 or to the
            // current level.
            case 21:
            {
                g.setClip(0, 0, 128, 160);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenu(difficultyMenuItems);
                drawSoftkeys(texts[23], texts[21]);
                navigateMenu(difficultyMenuItems.length);
                if(isNewlyPressed(24576))
                {
                    difficulty = menuSelection;
                    menuSelection = 0;
                    changeState(9);
                    survivalMode = false;
                    saveProgress();
                    playSound(6);
                    break;
                }
                if(isNewlyPressed(4096))
                {
                    changeState(returnState);
                    menuSelection = returnState == 7 ? 0 : level;
                }
                break;
            }

            case 22:
            {
                fillBand(g, 0, 0, 160);
                // State 22 shows three help pages, from texts 60, 61 and 63.
                switch(helpPage)
                {
                case 0:
                    drawText(texts[60], 0, 64, 14, 1, 14, 23, true, 1, 0);
                    break;
                case 1:
                    drawText(texts[61], 0, 64, 14, 1, 14, 23, true, 1, 0);
                    break;
                case 2:
                    drawText(texts[63], 0, 64, 14, 1, 14, 23, true, 1, 0);
                    break;
                default:
                    break;
                }
                drawText("$   " + (helpPage + 1) + " / 3" + "   ~", 0, 64,
                          159, 1, 1, 23, false, 1, 0);
                drawSoftkeys(texts[23], texts[20]);
                if(isNewlyPressed(4096))
                {
                    changeState(returnState);
                    break;
                }
                if(isNewlyPressed(4))
                {
                    // Adding 2 modulo 3 steps back one page with wrap-around, so page 0 goes to 2.
                    helpPage = (helpPage + 2) % 3;
                    break;
                }
                if(isNewlyPressed(8))
                    helpPage = (helpPage + 1) % 3;
                break;
            }

            case 24:
            {
                // State 24 is game over with a continue offer.
                fillBand(g, 0, 0, 160);
                drawText(texts[36], 0, 64, 24, 1, 4, 24, false, 1, 0);
                // On difficulty 1 the wording changes when this continue would be the fourth.
                drawText(texts[difficulty == 1 && continuesUsed + 1 >= 4 ? 41 : 39], 0,
                          64, 80, 1, 20, 20, false, 1, 0);
                // Continues left are 3 - continuesUsed, shown on every difficulty except 0.
                if(difficulty != 0)
                    drawText(texts[40] + " - " + (4 - continuesUsed - 1), 0,
                              64, 128, 1, 20, 20, false, 0, 0);
                drawSoftkeys(texts[25], texts[24]);
                // Continuing resumes from the checkpoint, except the fourth continue on difficulty
                // 1, which restarts the level from its beginning and clears the count. Example:
                // continuesUsed 3 becomes 4 and triggers the full restart.
                if(isNewlyPressed(8192))
                {
                    continuesUsed++;
                    if(difficulty == 1 && continuesUsed >= 4)
                    {
                        continuesUsed = 0;
                        restoreState(1);
                    } else
                    {
                        restoreState(0);
                    }
                    startLevel();
                    resetHud();
                    resetKeys();
                    changeState(10);
                    break;
                }
                // Declining moves to state 16.
                if(isNewlyPressed(4096))
                    changeState(16);
                break;
            }

            // State 26 is the title screen. Frame 1 draws splash image 0 and starts sound 7, and
            // any key opens the main menu with returnState 26 so the menu does not start the sound
            // again.
            case 26:
                if(stateFrame == 1)
                {
                    bufferGraphics.setClip(0, 0, 128, 160);
                    bufferGraphics.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    playSound(7);
                }
                g.setClip(0, 0, 128, 160);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                if(stateFrame % 8 >= 4)
                    drawText(texts[42], 0, 64, 136, 1, 3, 28, false, 1, 0);
                if(isAnyNewlyPressed())
                {
                    changeState(7);
                    returnState = 26;
                }
                break;

            // State 27 confirms leaving the level: key bit 8192 unloads it, rebuilds the common
            // sprite images and opens the main menu; key bit 4096 returns to pause.
            case 27:
            {
                g.translate(0, hudHeight);
                drawWorld(g);
                g.translate(0, -hudHeight);
                drawBars();
                drawText(texts[35], 0, 64, 148, 1, 1, 27, false, 1, 0);
                drawSoftkeys(texts[25], texts[24]);
                if(isNewlyPressed(8192))
                {
                    unloadLevel();
                    reloadSheets(200);
                    changeState(7);
                    break;
                }
                if(isNewlyPressed(4096))
                    changeState(11);
                break;
            }

            default:
                break;
            }

        } catch(Exception exception)
        {
        }
        painting = false;
    }

    // draws the black cinematic bars above and below the play field
    private static final void drawBars()
    {
        // The bars grow from 32 pixels on top and 21 below at step 0 to 81 and 86 at step 8, which
        // together cover all 160 rows. The two-line edge is drawn only while they are not fully
        // closed. Growing adds 2 per frame to barsHeight without an upper bound, since step caps
        // at 8.
        int showIcon = 0;
        int showHint = 0;
        if(barsDirection == 1)
        {
            barsHeight--;
            if(barsHeight < 0)
            {
                barsHeight = 0;
                barsDirection = 0;
            }
            showBarsIcon = false;
        } else
        if(barsDirection == -1)
        {
            barsHeight += 2;
            if(barsHeight > 8)
                showIcon = 1;
            // The hint text appears only on level levelCount - 2, once the bars have grown past
            // 32.
            if(barsHeight > 32 && level == levelCount - 2)
                showHint = 1;
        } else
        {
            barsHeight = 0;
            showBarsIcon = false;
        }
        int step = barsHeight > 8 ? 8 : barsHeight;
        int top = 32 + (step * 49) / 8;
        int bottom = 16 + (step * 65) / 8 + 5;

        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, top);
        currentGraphics.fillRect(0, 160 - bottom, 128, bottom);

        if(step != 8)
        {
            currentGraphics.setColor(4276545);
            currentGraphics.drawLine(0, top, 128, top);
            currentGraphics.drawLine(0, 160 - bottom - 1, 128, 160 - bottom - 1);
            currentGraphics.setColor(6974058);
            currentGraphics.drawLine(0, top + 1, 128, top + 1);
            currentGraphics.drawLine(0, 160 - bottom - 2, 128, 160 - bottom - 2);
        }

        // The icon needs showBarsIcon, which this method never sets, and a height past 8.
        if(showBarsIcon && showIcon != 0)
        {
            animations[typeAnimation[37]].drawFrame(0, 64, 80, false);
            if(showHint != 0)
                drawText(texts[43], 0, 64, 116, 1, 1, 23, false, 0, 0);
        }
    }

    /**
     * Leaves the clip set to the band and the colour set, so callers drawing afterwards reset the
     * clip themselves.
     */
    public static final void fillBand(Graphics g, int color, int y, int height)
    {
        g.setClip(0, y, 128, height);
        g.setColor(color);
        g.fillRect(0, y, 128, height);
    }

    /**
     * Returns a value from min to max inclusive: randomInt(3, 5) takes the absolute value of a
     * random int modulo 3 and adds 3.
     */
    static final int randomInt(int min, int max)
    {
        return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
    }

    /**
     * Returns the direction of (dx, dy) in units of 256 per full turn. The smaller magnitude over
     * the larger, scaled by 4096, is looked up in the tangent table to give 0 to 32 units; steeper
     * vectors use 64 minus that, and the signs then place the angle in its quadrant. The zero
     * vector gives 0.
     */
    static final int angleOf(int dx, int dy)
    {
        if(dx == 0 && dy == 0)
            return 0;
        int absX;
        if(dx >= 0)
            absX = dx;
        else
            absX = -dx;
        int absY;
        if(dy >= 0)
            absY = dy;
        else
            absY = -dy;
        int angle;
        if(absX >= absY)
            angle = atanLookup((absY << 12) / absX);
        else
            angle = 64 - atanLookup((absX << 12) / absY);
        // Example: dx -5 and dy 20 look up 5 * 4096 / 20 = 1024, subtract the result from 64, then
        // subtract that from 128 because dx is negative and dy is not.
        if(dx >= 0)
            if(dy >= 0)
                return angle;
            else
                return 256 - angle;
        if(dy >= 0)
            return 128 - angle;
        else
            return 128 + angle;
    }

    // binary search in the arctangent table
    private static final int atanLookup(int ratio)
    {
        // Expects atanTable in ascending order. Five halving steps narrow a low and high bracket
        // around ratio, and the end picks whichever bound's entry is nearer, returning an index
        // from 0 to 32.
        int low = 0;
        int high = 32;
        int mid = 16;
        int step = 16;
        while(step > 0)
        {
            step >>= 1;
            if(atanTable[mid] > ratio)
            {
                high = mid;
                mid -= step;
                continue;
            }
            low = mid;
            mid += step;
        }
        return atanTable[high] - ratio < ratio - atanTable[low] ? high : low;
    }

    /**
     * Folds angle into 0 to 64 by mirroring, multiplies length by the table entry and shifts right
     * by 12, then applies the sign: positive for angles up to 64 or from 192. Example: 200 folds
     * to 56 and stays positive, while 100 folds to 28 and turns negative. Angles must lie between
     * 0 and 256.
     */
    static final int sinScaled(int length, int angle)
    {
        int index = angle;
        if(index >= 128)
            index = 256 - index;
        if(index > 64)
            index = 128 - index;
        int value = (length * sinTable[index]) >> 12;
        return angle <= 64 || angle >= 192 ? value : -value;
    }

    /**
     * Same folding with cosTable; the result is positive for angles up to 128 and negative above,
     * so 200 folds to 56 and turns negative.
     */
    static final int cosScaled(int length, int angle)
    {
        int index = angle;
        if(index >= 128)
            index = 256 - index;
        if(index > 64)
            index = 128 - index;
        int value = (length * cosTable[index]) >> 12;
        return angle <= 128 ? value : -value;
    }

    private static final void setInput(DataInputStream newInput)
    {
        // Closing the old stream also drops entryOffsets, so code that needs the offsets after
        // switching streams must keep its own reference, as loadSounds does.
        try
        {
            if(input != null)
            {
                entryOffsets = null;
                input.close();
            }
            input = newInput;
        } catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    private static final void readIndex()
    {
        // Index layout: a short entry count, then one int per entry giving where that entry ends;
        // entry 0 starts at 0. Resetting streamPosition and loadIndex makes each loader phase that
        // reads an index count entries from 0.
        streamPosition = 0;
        loadIndex = 0;
        entryCount = readShort();
        entryOffsets = new int[entryCount + 1];
        entryOffsets[0] = 0;
        for(int i = 1; i < entryCount + 1; i++)
            entryOffsets[i] = readInt();
    }

    private static final void skipBytes(long count)
        throws IOException
    {
        input.skip(count);
    }

    /**
     * The read helpers rethrow any checked exception unchecked through sneakyThrow, so callers
     * need no throws clauses and a failed read ends the current loader step in its catch.
     */
    static final byte readByte()
    {
        try
        {
            return input.readByte();
        } catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    static final void readBytes(byte data[])
    {
        try
        {
            input.read(data);
        } catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    static final short readShort()
    {
        try
        {
            return input.readShort();
        } catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Masking the low byte stops sign extension: high 0x12 and low 0xF0 give 0x12F0, not a
     * negative value.
     */
    static final short toShort(byte high, byte low)
    {
        return (short)(high << 8 | low & 255);
    }

    static final int readInt()
    {
        try
        {
            return input.readInt();
        } catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reads four bytes most significant first, the layout writeInt32 produces.
     */
    private static final int readInt32(byte data[], int pos)
    {
        return (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16
        | (data[pos++] & 255) << 8 | data[pos++] & 255;
    }

    private static final void writeInt32(byte data[], int pos, int value)
    {
        data[pos++] = (byte)(0xff & value >> 24);
        data[pos++] = (byte)(0xff & value >> 16);
        data[pos++] = (byte)(0xff & value >> 8);
        data[pos++] = (byte)(0xff & value);
    }

    /**
     * Opens the text file, skips past the index to the given section, and reads a short count
     * followed by that many DataInput.readUTF strings. Section 0 holds the common texts; each
     * level names its own section.
     */
    private static final String[] loadStrings(int section)
    {
        try
        {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/t")));
            readIndex();
            skipBytes(entryOffsets[section]);
            short count = readShort();
            String strings[] = new String[count];
            for(int i = 0; i < count; i++)
                strings[i] = input.readUTF();
            setInput(null);
            return strings;
        } catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Loads what every screen needs: a random generator, the common texts, the font sheet and the
     * two splash images.
     */
    private static final void loadCommon()
    {
        System.gc();
        random = new Random();
        System.gc();
        texts = loadStrings(0);
        System.gc();
        // The MIDlet-Version property replaces the text between the 9 characters starting at
        // "|VERS" and the next '|' in texts[32]. For example, "A|VERSION x|B" with version V
        // becomes "A|VERSION V|B". texts[32] must contain "|VERS" followed by a later '|'.
        String version = App.midlet.getAppProperty("MIDlet-Version");
        String about = texts[32];
        int versionStart = about.indexOf("|VERS");
        int versionEnd = about.indexOf('|', versionStart + 1);
        String withVersion = about.substring(0, versionStart + 9) + version + about.substring(versionEnd);
        texts[32] = withVersion;
        setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/font.gli")));
        font = new SpriteSheet();
        font.load();
        font.mode = 2;
        font.createImages(0, -1);
        SpriteSheet.setBudget(2, -1);
        setInput(null);
        System.gc();
        splashImages = new Image[2];
        // Both splash images come from the same file; the second is the same picture drawn with
        // alternative palette 1.
        splashImages[0] = loadImage("/splash.gli", 0);
        splashImages[1] = loadImage("/splash.gli", 1);
    }

    // loads the common resources a step at a time, returns the progress in percent
    private static final int loadStep()
    {
        // Each call performs one step and returns. The phases are: a few idle frames; the header
        // file /POP3/c with counts, per-level tables, actor type tables and trigonometry tables;
        // the saved progress; then common images from /ia.lz and animations from /aa.lz, one entry
        // per call. An exception leaves loadPercent unchanged, so the same step runs again on the
        // next call.
        try {
            if(loadPercent < 5)
                loadPercent++;
            else
            if(loadPercent < 7)
            {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/c")));
                animationCount = readByte();
                commonAnimationCount = readByte();
                levelCount = readByte();
                levelMaps = new byte[levelCount];
                levelAnimationMasks = new int[levelCount];
                readBytes(levelMaps);
                for(int i = 0; i < levelCount; i++)
                    levelAnimationMasks[i] = readInt();

                byte typeCount = readByte();
                typeAnimation = new byte[typeCount];
                typeParams = new byte[typeCount];
                typeFlags = new byte[typeCount];
                readBytes(typeAnimation);
                readBytes(typeParams);
                readBytes(typeFlags);
                // Each table entry is a big-endian short built from two bytes.
                for(int i = 0; i < 33; i++)
                    atanTable[i] = toShort(readByte(), readByte());

                for(int i = 0; i < 65; i++)
                    cosTable[i] = toShort(readByte(), readByte());

                for(int i = 0; i < 65; i++)
                    sinTable[i] = toShort(readByte(), readByte());

                setInput(null);
                loadPercent = 7;
            } else
            if(loadPercent < 8)
            {
                // Saved progress is read only after levelCount is known, because the record layout
                // depends on it.
                loadProgress();
                loadPercent = 8;
            } else
            if(loadPercent < 9)
            {
                images = new Image[animationCount][];
                spriteSheets = new SpriteSheet[animationCount];
                setInput(openCompressed("/ia.lz", 21000));
                loadPercent = 9;
            } else
            if(loadPercent < 10)
            {
                readIndex();
                // The common archives hold exactly the common animations, so animation i is entry
                // i there.
                Debug.check(entryCount == commonAnimationCount, "error in file '/ia' ");
                loadPercent = 10;
            } else
            if(loadPercent < 60)
            {
                loadImages(loadIndex, loadIndex);
                // Progress spreads over the remaining entries as (60 - p) / entries left. A step
                // may add 0 while entries outnumber the remaining percent, but the last entry
                // divides by 1 and lands exactly on 60. Example: p 10 with 25 entries adds 2 per
                // entry.
                loadPercent += (60 - loadPercent) / (entryCount - loadIndex++);
            } else
            if(loadPercent < 61)
            {
                setInput(null);
                loadPercent = 61;
            } else
            if(loadPercent < 62)
            {
                animations = new Animation[animationCount];
                setInput(openCompressed("/aa.lz", 30000));
                loadPercent = 62;
            } else
            if(loadPercent < 63)
            {
                readIndex();
                Debug.check(entryCount == commonAnimationCount, "error in file '/aa' ");
                loadPercent = 63;
            } else
            if(loadPercent < 90)
            {
                animations[loadIndex] = new Animation();
                animations[loadIndex].parse();
                loadPercent += (90 - loadPercent) / (entryCount - loadIndex++);
            } else
            if(loadPercent < 91)
            {
                setInput(null);
                loadPercent = 91;
                loadIndex = 0;
            } else
            if(loadPercent < 100)
            {
                // The last phase walks the common animations once more through updateAnimation
                // with skipImages set.
                updateAnimation(loadIndex, true, false);
                loadPercent += (100 - loadPercent) / (entryCount - loadIndex++);
            }
            System.gc();
        } catch (Exception exception) {
        }
        return loadPercent;
    }

    // loads the given level a step at a time, returns the progress in percent
    private static final int loadLevelStep(int levelIndex)
    {
        // One step per call, like loadStep: level images from /ib.lz and level animations from
        // /ab.lz (only those the level's mask selects), the map layers from /m.lz, tilesets from
        // /l.lz and their images, then triggers, scripts and texts from /POP3/s, and finally the
        // sprite image budgets. An exception leaves loadPercent unchanged, so the step repeats.
        try {
            if(loadPercent < 1)
            {
                // Everything from the previous level is freed first; only the common animations
                // stay.
                unloadLevel();
                if(commonAnimationCount == animationCount)
                {
                    loadPercent = 33;
                }
                loadPercent = 1;
            } else
            if(loadPercent < 2)
            {
                setInput(openCompressed("/ib.lz", 15000));
                loadPercent = 2;
            } else
            if(loadPercent < 3)
            {
                readIndex();
                loadPercent = 3;
            } else
            if(loadPercent < 20)
            {
                // Level archive entry i belongs to animation commonAnimationCount + i. Entries not
                // selected are passed over by the next skip, which jumps from streamPosition to
                // the wanted entry's offset.
                int animation = loadIndex + commonAnimationCount;
                if((levelAnimationMasks[level] & 1 << animation) != 0)
                {
                    skipBytes(entryOffsets[loadIndex] - streamPosition);
                    loadImages(animation, loadIndex);
                    streamPosition = entryOffsets[loadIndex + 1];
                }
                loadPercent += (20 - loadPercent) / (entryCount - loadIndex++);
            } else
            if(loadPercent < 21)
            {
                setInput(null);
                loadPercent = 21;
            } else
            if(loadPercent < 22)
            {
                setInput(openCompressed("/ab.lz", 18000));
                readIndex();
                loadPercent = 22;
            } else
            if(loadPercent < 32)
            {
                int animation = loadIndex + commonAnimationCount;
                if((levelAnimationMasks[level] & 1 << animation) != 0)
                {
                    skipBytes(entryOffsets[loadIndex] - streamPosition);
                    animations[animation] = new Animation();
                    animations[animation].parse();
                    streamPosition = entryOffsets[loadIndex + 1];
                }
                loadPercent += (32 - loadPercent) / (entryCount - loadIndex++);
            } else
            if(loadPercent < 33)
            {
                setInput(null);
                loadPercent = 33;
            } else
            if(loadPercent < 34)
            {
                setInput(openCompressed("/m.lz", 27000));
                readIndex();
                // The index was just read, so the stream sits at the start of the entry data, and
                // skipping the map's start offset reaches it.
                skipBytes(entryOffsets[levelMaps[levelIndex]]);
                loadPercent = 34;
            } else
            if(loadPercent < 35)
            {
                // Map header: one byte that is not kept, then the layer count.
                readByte();
                layerCount = readByte();
                layerWidths = new int[layerCount];
                layerHeights = new int[layerCount];
                layerPixelWidths = new int[layerCount];
                layerPixelHeights = new int[layerCount];
                layerTiles = new byte[layerCount][];
                tilesetColumns = new int[layerCount];
                layerTilesets = new int[layerCount];
                loadPercent = 35;
                loadIndex = 0;
            } else
            if(loadPercent < 40)
            {
                int layer = loadIndex;
                // Layer header: tileset entry, width and height in tiles, two bytes plus ten more
                // that are skipped, then width * height tile bytes. A 40 by 20 layer is 320 by 160
                // pixels and 800 bytes.
                layerTilesets[layer] = readByte();
                layerWidths[layer] = readShort();
                layerHeights[layer] = readShort();
                readByte();
                readByte();
                skipBytes(10L);
                layerPixelWidths[layer] = layerWidths[layer] * 8;
                layerPixelHeights[layer] = layerHeights[layer] * 8;
                int size = layerWidths[layer] * layerHeights[layer];
                layerTiles[layer] = new byte[size];
                readBytes(layerTiles[layer]);
                loadPercent += (40 - loadPercent) / (layerCount - loadIndex++);
            } else
            if(loadPercent < 41)
            {
                setInput(null);
                loadPercent = 41;
            } else
            if(loadPercent < 42)
            {
                // Layer 2 is never drawn. Its tiles are normalised so that 0xFF becomes 0 and 3
                // becomes 10, the value lineClear tests for. layerCount must be at least 3.
                for(int i = 0; i < layerTiles[2].length; i++)
                    if(layerTiles[2][i] == -1)
                        layerTiles[2][i] = 0;
                    else
                    if(layerTiles[2][i] == 3)
                        layerTiles[2][i] = 10;

                useSheets &= false;
                if(useSheets)
                {
                    tilesetSheets = new SpriteSheet[layerCount];
                    tilesetFrames = new Image[layerCount][];
                } else
                {
                    // tilesetVariants gets rows for layers 0 and 1, three palette versions each.
                    tilesetData = new byte[layerCount][];
                    tilesetImages = new Image[layerCount];
                    tilesetVariants = new Image[2][3];
                }
                loadPercent = 42;
            } else
            if(loadPercent < 43)
            {
                setInput(openCompressed("/l.lz", 24000));
                readIndex();
                loadPercent = 43;
            } else
            if(loadPercent < 61)
            {
                // A layer that shares its tileset with an earlier layer reads nothing; only the
                // first user of each tileset entry reads its bytes.
                int layer = loadIndex;
                if(layer != 2)
                    if(useSheets)
                    {
                        int shared = findSharedLayer(layer);
                        if(shared == layer)
                        {
                            int entry = layerTilesets[layer];
                            skipBytes(entryOffsets[entry] - streamPosition);
                            tilesetSheets[layer] = new SpriteSheet();
                            tilesetSheets[layer].mode = 1;
                            tilesetSheets[layer].load();
                            streamPosition = entryOffsets[entry + 1];
                        } else
                        {
                            tilesetSheets[layer] = tilesetSheets[shared];
                        }
                    } else
                    if(findSharedLayer(layer) == layer)
                    {
                        int entry = layerTilesets[layer];
                        skipBytes(entryOffsets[entry] - streamPosition);
                        // The entry's byte length is the difference of its two offsets.
                        tilesetData[layer] = new byte[entryOffsets[entry + 1] - entryOffsets[entry]];
                        readBytes(tilesetData[layer]);
                        streamPosition = entryOffsets[entry + 1];
                        System.gc();
                    }
                loadPercent += (61 - loadPercent) / (layerCount - loadIndex++);
            } else
            if(loadPercent < 62)
            {
                setInput(null);
                loadPercent = 62;
                loadIndex = 0;
            } else
            if(loadPercent < 65)
            {
                int layer = loadIndex;
                if(layer != 2)
                    if(useSheets)
                    {
                        if(tilesetSheets[layer] != null)
                            tilesetSheets[layer].createImages(0, -1);
                    } else
                    if(tilesetData[layer] != null)
                    {
                        // The first 8 bytes of a tileset entry are dropped before decoding, as for
                        // images in loadImages. Palette 1 is always built; levels 5 and 6,
                        // counting from 0, use palette 2 as their normal look, and all other
                        // levels use palette 0.
                        byte imageData[] = new byte[tilesetData[layer].length - 8];
                        System.arraycopy(tilesetData[layer], 8, imageData, 0, tilesetData[layer].length - 8);
                        tilesetVariants[layer][1] = createPaletteImage(imageData, 0, 1);
                        if(level != 5 && level != 6)
                        {
                            tilesetVariants[layer][0] = createPaletteImage(imageData, 0, 0);
                            tilesetVariants[layer][2] = null;
                            tilesetImages[layer] = tilesetVariants[layer][0];
                        } else
                        {
                            tilesetVariants[layer][2] = createPaletteImage(imageData, 0, 2);
                            tilesetVariants[layer][0] = null;
                            tilesetImages[layer] = tilesetVariants[layer][2];
                        }
                        // Tiles are 8 pixels square, so the tileset width divided by 8 gives tiles
                        // per row.
                        tilesetColumns[layer] = tilesetImages[layer].getWidth() / 8;
                        tilesetData[layer] = null;
                    } else
                    {
                        // A sharing layer takes the image of its first user, which already exists
                        // because layers are handled in ascending order.
                        int shared = findSharedLayer(layer);
                        tilesetImages[layer] = tilesetImages[shared];
                        tilesetColumns[layer] = tilesetColumns[shared];
                    }
                loadPercent += (65 - loadPercent) / (layerCount - loadIndex++);
            } else
            if(loadPercent < 66)
            {
                // Level logic lives in the uncompressed /POP3/s, one entry per level index.
                setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/s")));
                readIndex();
                skipBytes(entryOffsets[levelIndex]);
                loadPercent = 66;
            } else
            if(loadPercent < 70)
            {
                levelParam = readInt();
                fastTime = readShort();
                slowTime = readShort();
                triggerCount = readShort();
                triggerOffsets = new short[triggerCount];
                triggerActors = new short[triggerCount];
                triggerCells = new long[triggerCount];
                // The stored size is in bytes, so it is halved for shorts.
                triggerData = new short[readShort() / 2];
                loadPercent = 70;
            } else
            if(loadPercent < 77)
            {
                // Each trigger record is a size byte plus 10 shorts. byteOffset is a short, so all
                // records together must stay under 32768 bytes. Example: a first size byte of 4
                // makes 14 shorts, so the second record starts at word 14.
                short byteOffset = 0;
                for(int trigger = 0; trigger < triggerCount; trigger++)
                {
                    int start = byteOffset / 2;
                    triggerOffsets[trigger] = (short)start;
                    int size = readByte() + 10;
                    for(int i = 0; i < size; i++)
                        triggerData[start + i] = readShort();

                    byteOffset += size * 2;
                }

                playerTrigger = readShort();
                loadPercent = 77;
            } else
            if(loadPercent < 80)
            {
                scriptCount = readByte();
                scriptLengths = new short[scriptCount];
                scriptActorCounts = new byte[scriptCount];
                scriptActors = new short[scriptCount][];
                scriptCommands = new byte[scriptCount][][];
                for(int script = 0; script < scriptCount; script++)
                {
                    scriptLengths[script] = readShort();
                    byte actorsInScript = readByte();
                    scriptActorCounts[script] = actorsInScript;
                    scriptActors[script] = new short[actorsInScript];
                    scriptCommands[script] = new byte[actorsInScript][];
                    for(int i = 0; i < actorsInScript; i++)
                    {
                        scriptActors[script][i] = readShort();
                        byte commandCount = readByte();
                        // Each command is 8 bytes.
                        scriptCommands[script][i] = new byte[commandCount * 8];
                        readBytes(scriptCommands[script][i]);
                    }

                }
                loadPercent = 80;
            } else
            if(loadPercent < 81)
                loadPercent = 81;
            else
            if(loadPercent < 82)
            {
                // loadIndex is borrowed to hold the level's text section; a negative byte means
                // the level has no texts.
                loadIndex = readByte();
                levelTrack = readByte();
                setInput(null);
                loadPercent = 82;
            } else
            if(loadPercent < 86)
            {
                if(loadIndex >= 0)
                    levelTexts = loadStrings(loadIndex);
                loadPercent = 86;
            } else
            if(loadPercent < 88)
            {
                // Kept so that a full restart can put the trigger data back exactly as loaded.
                System.arraycopy(triggerData, 0, initialTriggerData, 0, triggerData.length);
                loadPercent = 88;
            } else
            if(loadPercent < 100)
            {
                // Sprite images are rebuilt with budget 160, and the budget slots are set for
                // play.
                reloadSheets(160);
                SpriteSheet.setBudget(1, 120);
                SpriteSheet.setBudget(2, -1);
                loadPercent = 100;
            }

            System.gc();
        } catch (Exception exception) {
        }
        return loadPercent;
    }

    /**
     * Sets SpriteSheet budget slot 0 to 0 while images are re-created for every loaded animation,
     * then sets it to the given value.
     */
    private static final void reloadSheets(int budget)
    {
        SpriteSheet.setBudget(0, 0);
        for(int i = 0; i < animationCount; i++)
            updateAnimation(i, false, false);

        SpriteSheet.setBudget(0, budget);
    }

    /**
     * Frees the map, triggers, scripts and texts, resets the script state, clears the sprite
     * caches, drops the level animations from the highest index down, and then rebuilds images for
     * the common animations with budget 200.
     */
    private static final void unloadLevel()
    {
        freeLayers();
        triggerData = null;
        triggerOffsets = null;
        triggerActors = null;
        triggerCells = null;
        scriptLengths = null;
        scriptActorCounts = null;
        scriptActors = null;
        scriptCommands = null;
        activeScript = -1;
        scriptFrame = -1;
        scriptTrigger = -1;
        cinematicBars = false;
        levelTexts = null;
        message = null;
        levelExtra = null;
        SpriteSheet.pixelCache = null;
        SpriteSheet.paletteCache = null;
        SpriteSheet.setBudget(0, 0);
        SpriteSheet.setBudget(1, 0);
        SpriteSheet.setBudget(2, -1);
        for(int i = animationCount - 1; i >= 0; i--)
            updateAnimation(i, false, true);

        System.gc();
        reloadSheets(200);
    }

    /**
     * With unload set, only level animations (index at least commonAnimationCount) are cleared,
     * together with their sheet and images; common ones stay. Otherwise images are re-created when
     * the animation has frame data and skipImages is clear.
     */
    private static final void updateAnimation(int index, boolean skipImages, boolean unload)
    {
        Animation animation = animations[index];
        if(animation == null)
            return;
        if(unload)
        {
            if(index >= commonAnimationCount)
            {
                animations[index] = null;
                spriteSheets[index] = null;
                images[index] = null;
            }
        } else
        if(animation.frameData != null && !skipImages)
            spriteSheets[index].createImages(0, -1);
    }

    /**
     * Entry layout: a flag byte, then the image bytes. A nonzero flag means packed palette image
     * data whose 8 leading bytes are dropped; zero means bytes Image.createImage reads as they
     * are. The animations of types 0, 11 and 33 get two palette versions and type 20 gets four;
     * all others get one.
     */
    private static final void loadImages(int animation, int entry)
    {
        if(readByte() != 0)
        {
            byte data[] = new byte[(entryOffsets[entry + 1] - entryOffsets[entry]) - 1];
            readBytes(data);
            byte imageData[] = new byte[((entryOffsets[entry + 1] - entryOffsets[entry]) - 1) - 8];
            System.arraycopy(data, 8, imageData, 0, data.length - 8);
            if(animation == typeAnimation[33])
            {
                images[animation] = new Image[2];
                images[animation][0] = createPaletteImage(imageData, 0, 0);
                images[animation][1] = createPaletteImage(imageData, 0, 1);
            } else
            if(animation == typeAnimation[0])
            {
                images[animation] = new Image[2];
                images[animation][0] = createPaletteImage(imageData, 0, 0);
                images[animation][1] = createPaletteImage(imageData, 0, 1);
            } else
            if(animation == typeAnimation[20])
            {
                images[animation] = new Image[4];
                images[animation][0] = createPaletteImage(imageData, 0, 0);
                images[animation][1] = createPaletteImage(imageData, 0, 1);
                images[animation][2] = createPaletteImage(imageData, 0, 2);
                images[animation][3] = createPaletteImage(imageData, 0, 3);
            } else
            if(animation == typeAnimation[11])
            {
                images[animation] = new Image[2];
                images[animation][0] = createPaletteImage(imageData, 0, 0);
                images[animation][1] = createPaletteImage(imageData, 0, 1);
            } else
            {
                images[animation] = new Image[1];
                images[animation][0] = createPaletteImage(imageData, 0, 0);
            }
        } else
        {
            byte data[] = new byte[(entryOffsets[entry + 1] - entryOffsets[entry]) - 1];
            readBytes(data);
            images[animation] = new Image[1];
            images[animation][0] = Image.createImage(data, 0, data.length);
        }
    }

    /**
     * Clears every key record, including the live state and the queue, so keys held at this moment
     * count as up until pressed again.
     */
    static final void resetKeys()
    {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysDoubleTapped = 0;
        lastPressed = 0;
        pressFrames = 0;
        keyState = 0;
        for(int i = 0; i < 6; i++)
            keyQueue[i] = 0;

        queueHead = 0;
        queueTail = 0;
    }

    /**
     * One slot always stays empty to tell full from empty, so at most 5 snapshots wait. When the
     * queue is full the snapshot is dropped, but keyState already holds the change and later
     * snapshots carry it.
     */
    private static final boolean enqueueKeys(int state)
    {
        if((queueTail + 1) % 6 == queueHead)
        {
            return false;
        } else
        {
            keyQueue[queueTail] = state;
            queueTail = (queueTail + 1) % 6;
            return true;
        }
    }

    /**
     * With nothing queued the live key state is used, so held keys stay held from frame to frame.
     */
    private static final int dequeueKeys()
    {
        if(queueTail == queueHead)
            return keyState;
        int state = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 6;
        return state;
    }

    /**
     * Called once per frame by paint. Pressed and released bits come from comparing the new
     * snapshot with the previous frame's keysHeld.
     */
    private static final void updateKeys()
    {
        int state = dequeueKeys();
        keysPressed = ~keysHeld & state;
        keysReleased = keysHeld & ~state;
        keysHeld = state;
        pressFrames++;
        if(keysPressed != 0)
        {
            // The same key set pressed again within 4 frames of the last press counts as a double
            // tap, which isDoubleTapped reads.
            if(lastPressed != 0 && pressFrames < 4 && lastPressed == keysPressed)
            {
                keysDoubleTapped = keysPressed;
                lastPressed = 0;
            } else
            {
                pressFrames = 0;
                keysDoubleTapped = 0;
                lastPressed = keysPressed;
            }
        } else
        if(keysDoubleTapped != 0)
            keysDoubleTapped = 0;
    }

    static final boolean isKeyHeld(int mask)
    {
        return (keysHeld & mask) != 0;
    }

    static final boolean isAnyNewlyPressed()
    {
        return keysPressed != 0;
    }

    static final boolean isDoubleTapped(int mask)
    {
        return (keysDoubleTapped & mask) != 0;
    }

    static final boolean isNewlyPressed(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    /**
     * The key callbacks update the live bit set and queue a full snapshot, so a press and its
     * release within one frame still appear on two frames.
     */
    protected final void keyPressed(int keyCode)
    {
        keyState |= mapKey(keyCode);
        enqueueKeys(keyState);
    }

    protected final void keyReleased(int keyCode)
    {
        keyState &= ~mapKey(keyCode);
        enqueueKeys(keyState);
    }

    /**
     * Several key codes map to the same bit: a negative code, a small positive code and a number
     * key often share one. Any other code maps to 0 and is ignored.
     */
    private static final int mapKey(int keyCode)
    {
        switch(keyCode)
        {
        case -7:
        case 21:
            return 4096;

        case -6:
        case 22:
            return 8192;

        case -5:
        case 20:
        case 53: // '5'
            return 16384;

        case -4:
        case 5:
        case 54: // '6'
            return 8;

        case -3:
        case 2:
        case 52: // '4'
            return 4;

        case -2:
        case 6:
        case 56: // '8'
            return 2;

        case -1:
        case 1:
        case 50: // '2'
            return 1;

        case 35: // '#'
            return 2048;

        case 42: // '*'
            return 1024;

        case 48: // '0'
            return 16;

        case 49: // '1'
            return 32;

        case 51: // '3'
            return 64;

        case 55: // '7'
            return 256;

        case 57: // '9'
            return 512;

        default:
            return 0;
        }
    }

    /**
     * Rebuilds the free list over all 50 slots in order 0 to 49 and empties the active list, so
     * the next spawn takes slot 0.
     */
    private static void resetActors()
    {
        activeCount = 0;
        for(int i = 0; i < 50; i++)
        {
            nextActor[i] = i + 1;
            prevActor[i] = i - 1;
            actors[i].slot = -1;
        }
        prevActor[0] = -1;
        nextActor[49] = -1;
        firstActive = -1;
        firstFree = 0;
    }

    /**
     * Order matters: statics and survival counters reset, slow motion forced off, script state
     * cleared, each trigger's actor link reset and cell mask computed, the player trigger spawned
     * first so it takes slot 0, the camera snapped and the whole tile buffer drawn, and one tick
     * run so the first frame shows a settled world. Expects restoreState to have rebuilt the actor
     * lists.
     */
    private static final void startLevel()
    {
        Actor.resetStatics();
        hudHeight = 13;
        if(survivalMode)
        {
            survivalTicks = 0;
            // 300 ticks of about 80 ms each, roughly 24 seconds when each frame ticks once.
            survivalTime = 300;
            killCount = 0;
            bonusCount = 0;
            hitCount = 0;
            survivalCounter = 10000;
            survivalExtra = 0;
            Actor.comboCount = 0;
            Actor.comboTimer = 0;
        }
        noticeTimer = 0;
        pendingResults = false;
        message = null;
        // slowMotion is set first so that setSlowMotion(false) below really runs and restores the
        // normal tilesets.
        slowMotion = true;
        setSlowMotion(false);
        activeScript = -1;
        scriptFrame = -1;
        scriptTrigger = -1;
        scriptActor = null;
        cinematicBars = false;
        barsDirection = 0;
        // Cell masks depend on layer 1's size, so the map must be loaded before this loop runs.
        for(int trigger = 0; trigger < triggerCount; trigger++)
        {
            triggerActors[trigger] = -1;
            getTriggerRect(trigger, Actor.tempRect);
            triggerCells[trigger] = cellMask(Actor.tempRect);
        }
        drawBackground = true;
        spawnActor(playerTrigger, true);
        player.activate();
        updateCamera(false);
        scrollTiles(cameraX, cameraY, true);
        tickCount = 0;
        setSlowMotion(false);
        hudDirty = true;
        tick();
        System.gc();
    }

    /**
     * Stores rows 2 and 3, the power level and the potions in savedState. Each active actor has
     * some flags cleared and its flags masked with 0x300000ff written into its property 16385, and
     * then triggerData is copied into savedTriggerData.
     */
    static final void saveCheckpoint()
    {
        savedState[20] = (short)scores[3];
        savedState[21] = (short)scores[2];
        savedState[22] = (short)Hero.powerLevel;
        savedState[23] = (short)Hero.potions;
        for(int i = firstActive; i >= 0; i = nextActor[i])
        {
            actors[i].clearFlag(-2147483646);
            actors[i].setProp((short)16385, actors[i].flags & 0x300000ff);
        }
        System.arraycopy(triggerData, 0, savedTriggerData, 0, triggerData.length);
    }

    /**
     * Mode 0 returns to the checkpoint. Any other mode returns to the level as loaded, resets
     * continues and the timer, and takes a new checkpoint. Both modes first empty the actor pool.
     */
    private static final void restoreState(int mode)
    {
        resetActors();
        if(mode == 0)
        {
            System.arraycopy(savedTriggerData, 0, triggerData, 0, triggerData.length);
            scores[3] = savedState[20];
            scores[2] = savedState[21];
            Hero.powerLevel = savedState[22];
            Hero.potions = savedState[23];
        } else
        {
            System.arraycopy(initialTriggerData, 0, triggerData, 0, triggerData.length);
            continuesUsed = 0;
            levelStartTime = System.currentTimeMillis();
            scores[3] = 0;
            scores[2] = 0;
            Hero.powerLevel = 0;
            Hero.potions = 0;
            saveCheckpoint();
        }
    }

    // one game tick: triggers, actors, scripts and camera
    private static final void tick()
    {
        // Runs once per frame in state 10, and also in the loops that fast-forward messages and
        // scripts. Survival time counts down only while no script runs; when it reaches 0 the tick
        // ends after changeState(24).
        tickCount++;
        if(survivalMode && activeScript < 0)
        {
            survivalTicks++;
            survivalCounter++;
            survivalTime--;
            if(survivalTime <= 0)
            {
                changeState(24);
                return;
            }
        }
        if(slowMotion)
        {
            slowMotionFrames++;
            if(slowMotionFrames >= 60)
                setSlowMotion(false);
        }
        // Triggers are tested against the view. Flag 4 keeps a trigger always inside; others must
        // share a 256-pixel cell with the view and then intersect it. Entering spawns the
        // trigger's actor and leaving removes it. When flags 0x10 and 2 are both set, leaving
        // clears bit 2 in the flags word, since property 16385 addresses word 1 of the record.
        long visibleCells = cellMask(cameraRect);
        for(int trigger = triggerCount - 1; trigger >= 0; trigger--)
        {
            short triggerFlags = triggerData[1 + triggerOffsets[trigger]];
            boolean inside = (triggerFlags & 4) == 4 || (triggerCells[trigger] & visibleCells) != 0L && intersects(cameraRect, getTriggerRect(trigger, Actor.tempRect));
            short actorIndex = triggerActors[trigger];
            Actor actor;
            if(inside && actorIndex < 0 && (actor = spawnActor(trigger, false)) != null)
                actor.activate();
            if(!inside)
            {
                Actor removed;
                if(actorIndex >= 0 && (removed = removeActor(actorIndex)) != null)
                    removed.deactivate();
                if((triggerFlags & 0x12) == 18)
                    setTriggerProperty(trigger, (short)16385, triggerFlags & ~2);
            }
        }

        boolean scripted = scriptFrame >= 0 && activeScript >= 0;
        for(int index = firstActive; index >= 0; index = iterActor)
        {
            // The next index is taken before the update, so an actor that removes itself during it
            // does not break the walk.
            iterActor = nextActor[index];
            Actor actor = actors[index];
            actor.preUpdate();
            if(scripted && actor.scriptIndex >= 0)
                actor.scriptUpdate();
            else
            {
                // Types with flag 0x10 are registered as collider before updating, so
                // resolveCollision works from their previous position.
                if((typeFlags[actor.type] & 0x10) != 0)
                    setCollider(actor);
                actor.update();
            }
        }

        if(activeScript >= 0)
        {
            // A newly set script starts here, after this tick's actor updates.
            if(scriptFrame < 0)
            {
                startScript();
            } else
            {
                // In slow motion a script advances one frame every third tick, so it runs at a
                // third of its speed; scriptTick counts in thirds of a frame either way.
                if(slowMotion)
                {
                    scriptTick++;
                    if(scriptTick % 3 == 0)
                        scriptFrame++;
                } else
                {
                    scriptTick += 3;
                    scriptFrame++;
                }
                if(scriptFrame >= scriptLengths[activeScript])
                {
                    endScript();
                } else
                {
                    // Property 16394 equal to 2 keeps the camera on its current target. Otherwise
                    // the camera follows the script actor, smoothly while its scriptState is 0 and
                    // jumping otherwise.
                    if(scriptActor.getProp((short) 16394) == 2)
                        updateCamera(true);
                    else
                    {
                        cameraTargetX = scriptActor.x >> 8;
                        cameraTargetY = scriptActor.y >> 8;
                        if(scriptActor.scriptState == 0)
                            updateCamera(true);
                        else
                            updateCamera(false);
                    }
                    // During action 3, any new key cancels the action and ends the script, unless
                    // the key includes bit 2.
                    if(scriptActor.action == 3 && isAnyNewlyPressed())
                    {
                        scriptActor.setAction(-1);
                        if(!isNewlyPressed(2))
                            endScript();
                    }
                }
            }
        } else
        {
            updateCamera(true);
        }
        // The tile buffer catches up with the camera once per tick; redrawTiles forces a full
        // redraw after a tileset swap.
        scrollTiles(cameraX, cameraY, redrawTiles);
        redrawTiles = false;
        // Garbage collection runs once every 128 ticks.
        if((tickCount & 0x7f) == 127)
            System.gc();
    }

    /**
     * The banner lasts 20 frames of state 10, the first two as a wipe.
     */
    static final void showNotice(int text)
    {
        noticeText = text;
        noticeTimer = 20;
    }

    /**
     * The shake offset is applied, negated, and applied again after drawing, so the net
     * translation is zero. With 4, the world is drawn 4 pixels down this frame and 4 pixels up the
     * next.
     */
    private static final void drawWorld(Graphics g)
    {
        if(shaking)
        {
            g.translate(0, shakeOffset);
            shakeOffset = -shakeOffset;
        }
        drawBuffer(g, cameraX, cameraY);
        int first = -1;
        // sort the visible actors by layer into a linked list
        for(int index = firstActive; index >= 0; index = nextActor[index])
        {
            // Inserts into a list sorted by ascending layer. A new actor goes before others of the
            // same layer, and lower layers are drawn first so higher ones cover them.
            int depth = actors[index].layer;
            if(depth >= 0 && actors[index].hasFlag(-2147483640))
            {
                int next = first;
                int previous = -1;
                for(; next >= 0 && actors[next].layer < depth; next = drawOrder[next])
                    previous = next;
                if(previous < 0)
                    first = index;
                else
                    drawOrder[previous] = index;
                drawOrder[index] = next;
            }
        }

        iterActor = first;
        while(iterActor >= 0)
        {
            actors[iterActor].draw(g);
            iterActor = drawOrder[iterActor];
        }

        // Shaking stops once shakeFrames is found at 0, and hudDirty makes the HUD bars repaint on
        // every shaking frame.
        if(shaking)
        {
            g.translate(0, shakeOffset);
            if(shakeFrames-- == 0)
                shaking = false;
            hudDirty = true;
        }
    }

    /**
     * Sets the point to centre on; updateCamera moves toward it on later ticks.
     */
    static final void setCamera(int x, int y)
    {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    /**
     * The target centre becomes a top-left corner clamped to layer 1, so on a 512-pixel-wide layer
     * x stays within 0 to 383. Smooth mode moves half the remaining distance after capping the
     * longer axis at 30 pixels and scaling the other by the slope in 8.8 fixed point. The other
     * mode jumps and also rewrites the target to the clamped centre.
     */
    private static final void updateCamera(boolean smooth)
    {
        int targetX = cameraTargetX - 64;

        if(targetX < 0)
            targetX = 0;

        if(targetX >= (layerPixelWidths[1] - 128))
            targetX = (layerPixelWidths[1] - 128) - 1;

        int targetY = cameraTargetY - 73;

        if(targetY < 0)
            targetY = 0;

        if(targetY >= (layerPixelHeights[1] - 147))
            targetY = (layerPixelHeights[1] - 147) - 1;

        if(smooth)
        {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int absX, absY;
            if (dx >= 0)
                absX = dx;
            else
                absX = -dx;
            if (dy >= 0)
                absY = dy;
            else
                absY = -dy;
            int slope;
            if (absX > absY)
            {
                if (absX > 30)
                {
                    // Example: dx 100 and dy 20 give slope 51, then dx 30 and dy 5, so the camera
                    // moves 15 and 2 pixels this tick.
                    slope = (dy << 8) / dx;
                    if (dx > 0)
                        dx = 30;
                    else
                        dx = -30;
                    dy = (dx * slope) >> 8;
                }
            } else
            if (absX < absY && absY > 30)
            {
                slope = (dx << 8) / dy;
                if (dy > 0)
                    dy = 30;
                else
                    dy = -30;
                dx = (dy * slope) >> 8;
            }
            cameraX += dx / 2;
            cameraY += dy / 2;
        } else
        {
            cameraX = targetX;
            cameraY = targetY;
            cameraTargetX = targetX + 64;
            cameraTargetY = targetY + 73;
        }
        cameraRect[0] = (short)cameraX;
        cameraRect[1] = (short)cameraY;
        cameraRect[2] = (short)(cameraX + 128);
        cameraRect[3] = (short)(cameraY + 147);
    }

    /**
     * Returns the first script that lists the trigger among its actors, or -1.
     */
    static final int findScript(int trigger)
    {
        for(int script = 0; script < scriptCount; script++)
        {
            for(int i = 0; i < scriptActorCounts[script]; i++)
                if(scriptActors[script][i] == trigger)
                    return script;

        }

        return -1;
    }

    /**
     * Turns slow motion off, detaches every actor from scripts, and attaches each script actor in
     * order, spawning its trigger's actor when absent. scriptActor must already be set, because
     * its property 16394 decides whether cinematic bars show. A scripted player drops its target.
     */
    private static final void startScript()
    {
        setSlowMotion(false);
        for(int i = firstActive; i >= 0; i = nextActor[i])
            actors[i].scriptIndex = -1;

        scriptFrame = 0;
        scriptTick = 0;
        for(int i = 0; i < scriptActorCounts[activeScript]; i++)
        {
            Actor actor = getTriggerActor(scriptActors[activeScript][i]);
            actor.scriptIndex = i;
            actor.scriptState = 0;
            actor.scriptUpdate();
        }

        if(player.scriptIndex >= 0)
            Hero.target = null;
        message = null;
        if(scriptActor.getProp((short) 16394) == 0 || scriptActor.getProp((short) 16394) == 3)
            cinematicBars = true;
    }

    /**
     * Disables the actor of the trigger that started the script and clears the script state. For a
     * scripted player it picks a resting animation from the last action, keeps only its 0x300000ff
     * flag bits and sets new ones.
     */
    static final void endScript()
    {
        activeScript = -1;
        scriptFrame = -1;
        short actorIndex = triggerActors[scriptTrigger];
        if(actorIndex >= 0)
            actors[actorIndex].setEnabled(false);
        scriptTrigger = -1;
        scriptActor = null;
        cinematicBars = false;
        message = null;
        if(player.scriptIndex >= 0)
        {
            int action = player.action;
            if(action == 1 || action == 2 || action == 3)
            {
                player.setAnimation(action == 2 ? 1 : 0);
                player.setAction(player.baseAction);
                player.resetPose();
            }
            if(action == 4 || action == 5)
            {
                player.setAnimation(2);
                player.resetPose();
            }
            if(action == 121)
            {
                player.setAnimation(36);
                player.resetPose();
            }
            player.flags &= 0x300000ff;
            player.setFlag(1107296256);
        }
        hudDirty = true;
    }

    /**
     * Runs ticks without drawing until the script ends, so skipping costs all remaining script
     * frames at once.
     */
    private static final void skipScript()
    {
        while(activeScript >= 0 && scriptFrame >= 0)
            tick();
    }

    static final void setScriptFlag(boolean flag)
    {
        scriptFlag = flag;
    }

    /**
     * Does nothing when the mode is unchanged. Switching swaps the tileset images of layers 0 and
     * 1 between palette version 1 and the level's normal version, and sets redrawTiles so the next
     * tick redraws the buffer; a level must be loaded.
     */
    static final void setSlowMotion(boolean on)
    {
        if(slowMotion == on)
            return;
        slowMotion = on;
        slowMotionFrames = 0;
        if(on)
        {
            for(int i = 0; i < 5; i++)
                Actor.addEffect();

            hudDirty = true;
        }
        for(int layer = 0; layer < 2; layer++)
        {
            int variant = on ? 1 : level != 5 && level != 6 ? 0 : 2;
            tilesetImages[layer] = tilesetVariants[layer][variant];
        }

        redrawTiles = true;
    }

    /**
     * Takes the head of the free list. If init refuses, the slot stays free and null is returned,
     * as it is when all 50 slots are used. On success the actor is pushed onto the front of the
     * active list and linked to its trigger.
     */
    static final Actor spawnActor(int trigger, boolean forced)
    {
        short slot = (short)firstFree;
        if(slot < 0)
            return null;
        if(actors[slot].init(slot, trigger, forced))
        {
            if(trigger >= 0)
                triggerActors[trigger] = slot;
            firstFree = nextActor[slot];
            if(firstFree >= 0)
                prevActor[firstFree] = -1;
            nextActor[slot] = firstActive;
            if(firstActive >= 0)
                prevActor[firstActive] = slot;
            firstActive = slot;
            activeCount++;
            return actors[slot];
        } else
        {
            return null;
        }
    }

    /**
     * If release agrees, unlinks the actor from the active list, pushes it onto the free list and
     * clears its trigger link; otherwise nothing changes and null is returned.
     */
    static final Actor removeActor(int index)
    {
        int trigger = actors[index].trigger;
        if(actors[index].release())
        {
            if(trigger >= 0)
                triggerActors[trigger] = -1;
            if(prevActor[index] >= 0)
                nextActor[prevActor[index]] = nextActor[index];
            else
                firstActive = nextActor[index];
            if(nextActor[index] >= 0)
                prevActor[nextActor[index]] = prevActor[index];
            prevActor[index] = -1;
            nextActor[index] = firstFree;
            if(firstFree >= 0)
                prevActor[firstFree] = index;
            firstFree = index;
            activeCount--;
            return actors[index];
        } else
        {
            return null;
        }
    }

    /**
     * Spawns the trigger's actor by force when it has none; that spawn must succeed.
     */
    static final Actor getTriggerActor(int trigger)
    {
        if(triggerActors[trigger] < 0)
            spawnActor(trigger, true).activate();
        return actors[triggerActors[trigger]];
    }

    /**
     * Copies words 6 to 9 of the record into rect.
     */
    static final short[] getTriggerRect(int trigger, short rect[])
    {
        System.arraycopy(triggerData, triggerOffsets[trigger] + 6, rect, 0, 4);
        return rect;
    }

    /**
     * Properties with bit 0x4000 address word (property & 0xff) of the trigger record; others
     * address the props of the trigger's actor, which must exist. For example, 16385 is 0x4001,
     * the flags word.
     */
    private static final void setTriggerProperty(int trigger, short property, int value)
    {
        if((property & 0x4000) == 16384)
            triggerData[(property & 0xff) + triggerOffsets[trigger]] = (short)value;
        else
            actors[triggerActors[trigger]].props[property & 0xff] = (short)value;
    }

    // bit mask of the 256 pixel map cells covered by the rectangle
    static final long cellMask(short rect[])
    {
        // Splits the map into 256-pixel cells numbered row by row, with columns equal to layer 1's
        // width in cells, and sets bit row * columns + column for each covered cell; the map may
        // have at most 64 cells. Example: a 1024 by 512 map has 4 columns, so x 300 to 600 at y
        // 100 to 200 covers cells 1 and 2, giving mask 6.
        long mask = 0L;
        int maxColumn = layerPixelWidths[1] - 1 >> 8;
        int maxRow = layerPixelHeights[1] - 1 >> 8;
        int right = rect[2] >> 8;
        if(right > maxColumn)
            right = maxColumn;
        int bottom = rect[3] >> 8;
        if(bottom > maxRow)
            bottom = maxRow;
        int top = rect[1] >> 8;
        if(top < 0)
            top = 0;
        int left = rect[0] >> 8;
        if(left < 0)
            left = 0;
        int columns = maxColumn + 1;
        long rowBit = 1L << top * columns;
        for(; top <= bottom; top++)
        {
            for(int column = left; column <= right; column++)
                mask |= rowBit << column;

            rowBit <<= columns;
        }
        return mask;
    }

    private static final void createBuffer()
    {
        bufferWidth = 136;
        bufferHeight = 160;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    private static final void freeLayers()
    {
        layerWidths = null;
        layerHeights = null;
        layerPixelWidths = null;
        layerPixelHeights = null;
        layerTiles = null;
        tilesetColumns = null;
        layerTilesets = null;
        tilesetData = null;
        tilesetImages = null;
        tilesetVariants = null;
        tilesetSheets = null;
        tilesetFrames = null;
    }

    // redraws the tile columns and rows that scrolled into the wrapping buffer
    private static final void scrollTiles(int x, int y, boolean redraw)
    {
        // The buffer keeps tiles left to left + 16 and top to top + 19 of the current view. When
        // the view moves, only the columns and rows that entered are drawn; for example, left
        // moving from 10 to 11 draws column 27 alone. A set redraw flag draws everything.
        int left = x / 8;
        int right = left + 16;
        int top = y / 8;
        int bottom = top + 18 + 1;
        if(redraw)
        {
            drawTiles(left, top, right, bottom);
            tileLeft = left;
            tileTop = top;
            tileRight = right;
            tileBottom = bottom;
        }
        if(tileLeft != left || tileRight != right)
        {
            int from;
            int to;
            if(tileLeft < left)
            {
                from = tileRight + 1;
                to = right;
            } else
            {
                from = left;
                to = tileLeft - 1;
            }
            drawTiles(from, top, to, bottom);
            tileLeft = left;
            tileRight = right;
        }
        if(tileTop != top || tileBottom != bottom)
        {
            int from;
            int to;
            if(tileTop < top)
            {
                from = tileBottom + 1;
                to = bottom;
            } else
            {
                from = top;
                to = tileTop - 1;
            }
            drawTiles(left, from, right, to);
            tileTop = top;
            tileBottom = bottom;
        }
    }

    /**
     * Copies the 128 by 147 view out of the wrapping buffer in one, two or four pieces. Example:
     * at x 100, startX is 100 and endX 92, so 36 columns come from 100 to 135 and 92 from column
     * 0, placed at 36.
     */
    private static final void drawBuffer(Graphics g, int x, int y)
    {
        if(!drawBackground)
        {
            g.setColor(0);
            g.setClip(0, 0, 128, 147);
            g.fillRect(0, 0, 128, 147);
            return;
        }
        int startX = x % bufferWidth;
        int startY = y % bufferHeight;
        int endX = (x + 128) % bufferWidth;
        int endY = (y + 147) % bufferHeight;
        if(endX > startX)
        {
            if(endY > startY)
            {
                blitBuffer(g, startX, startY, 128, 147, 0, 0);
            } else
            {
                blitBuffer(g, startX, startY, 128, 147 - endY, 0, 0);
                blitBuffer(g, startX, 0, 128, endY, 0, 147 - endY);
            }
        } else
        if(endY > startY)
        {
            blitBuffer(g, startX, startY, 128 - endX, 147, 0, 0);
            blitBuffer(g, 0, startY, endX, 147, 128 - endX, 0);
        } else
        {
            blitBuffer(g, startX, startY, 128 - endX, 147 - endY, 0, 0);
            blitBuffer(g, startX, 0, 128 - endX, endY, 0, 147 - endY);
            blitBuffer(g, 0, startY, endX, 147 - endY, 128 - endX, 0);
            blitBuffer(g, 0, 0, endX, endY, 128 - endX, 147 - endY);
        }
    }

    /**
     * Draws each cell of the inclusive tile range into its wrapped place in the buffer, layer by
     * layer, skipping layers 2 and 3. Bounds come from layer 0, so the drawn layers must be at
     * least that large. A tile byte holds a mirror flag in bit 7 and the tile number below it,
     * with 127 meaning empty.
     */
    private static final void drawTiles(int left, int top, int right, int bottom)
    {
        if(left < 0)
            left = 0;
        if(top < 0)
            top = 0;
        if(right >= layerWidths[0])
            right = layerWidths[0] - 1;
        if(bottom >= layerHeights[0])
            bottom = layerHeights[0] - 1;
        int bufferY = (top * 8) % bufferHeight;
        for(int row = top; row <= bottom; row++)
        {
            int bufferX = (left * 8) % bufferWidth;
            for(int column = left; column <= right; column++)
            {
                bufferGraphics.setClip(bufferX, bufferY, 8, 8);
                for(int layer = 0; layer < layerCount; layer++)
                {
                    if(layer == 2 || layer == 3)
                        continue;
                    int cell = layerWidths[layer] * row + column;
                    int tile = layerTiles[layer][cell] & 0xff;
                    int transform = 0;
                    if((tile & 0x80) != 0)
                        transform |= Sprite.TRANS_MIRROR;
                    int tileIndex = tile & 0x7f;
                    if(tileIndex == 127)
                        continue;
                    if(useSheets)
                        ;
                    int sourceY = (tileIndex / tilesetColumns[layer]) * 8;
                    int sourceX = (tileIndex % tilesetColumns[layer]) * 8;
                    if(transform == 0)
                    {
                        bufferGraphics.drawImage(tilesetImages[layer], bufferX - sourceX, bufferY - sourceY, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        bufferGraphics.drawRegion(tilesetImages[layer], sourceX, sourceY, 8, 8, transform, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                bufferX += 8;
                if(bufferX >= bufferWidth)
                    bufferX -= bufferWidth;
            }

            bufferY += 8;
            if(bufferY >= bufferHeight)
                bufferY -= bufferHeight;
        }
    }

    private static final void blitBuffer(Graphics g, int sourceX, int sourceY, int width, int height, int destX, int destY)
    {
        g.setClip(destX, destY, width, height);
        g.drawImage(buffer, destX - sourceX, destY - sourceY, Graphics.TOP | Graphics.LEFT);
    }

    static final void setCollider(Actor actor)
    {
        collider = actor;
        colliderPrevX = collider.prevX;
        colliderPrevY = collider.prevY;
    }

    static final int resolveCollision(int index)
    {
        collider.getRect(1, Actor.collisionRect);
        Actor.checkCollision(null, Actor.collisionRect, true);
        if(Actor.pushX != 0)
        {
            collider.x += Actor.pushX;
            collider.x &= ~0xff;
        }
        if(Actor.pushY != 0)
        {
            collider.y += Actor.pushY;
            collider.y &= ~0xff;
        }
        collider.getRect(1, Actor.collisionRect);
        Actor.updateRect(Actor.collisionRect, collider.getBox(), 0);
        return 0;
    }

    // first layer that uses the same tileset
    private static final int findSharedLayer(int layer)
    {
        int i;
        for(i = 0; i < layer && layerTilesets[i] != layerTilesets[layer]; i++);
        return i;
    }

    private static void drawSparks(Graphics g, int x, int y)
    {
        if(sparksReady == 0)
        {
            sparksReady = 1;
            for(int i = 0; i < 30; i++)
            {
                int angle = Math.abs(random.nextInt()) % 256;
                sparkDx[i] = cosScaled(768, angle);
                sparkDy[i] = sinScaled(768, angle);
                sparkLife[i] = Math.abs(random.nextInt()) % 15;
            }

        }
        for(int i = 0; i < 30; i++)
        {
            sparkLife[i]--;
            if(sparkLife[i] <= 0)
            {
                int angle = Math.abs(random.nextInt()) % 256;
                sparkDx[i] = cosScaled(768, angle);
                sparkDy[i] = sinScaled(768, angle);
                sparkLife[i] = 15;
            }
        }

        g.setClip(0, 0, 128, 160);
        for(int shade = 0; shade < 4; shade++)
        {
            g.setColor(16777215 - 1118481 * shade);
            for(int i = (shade * 30) / 4; i < ((shade + 1) * 30) / 4; i++)
            {
                int life = sparkLife[i];
                int dx = (life * sparkDx[i]) >> 8;
                int dy = (life * sparkDy[i]) >> 8;
                g.drawLine(x + dx, y + dy, (x + dx) + (dx >> 1), (y + dy) + (dy >> 1));
            }

        }

    }

    // saves (true) or loads (false) the progress record
    private static final void syncRecords(boolean save)
    {
        RecordStore store = null;
        int recordSize = 15 + levelCount * 4;
        if(!save)
        {
            difficulty = 0;
            unlockedLevels = 1;
            lastLevel = 0;
            levelBestScores = new int[levelCount];
            lastLevelBest = 0;
            survivalBest = 0;
            for(int i = 0; i < levelCount; i++)
                levelBestScores[i] = 0;
            totalScore = 0;
        }
        try
        {
            store = RecordStore.openRecordStore("r", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if(save)
            {
                byte record[] = new byte[recordSize];
                int pos = 0;
                record[pos++] = (byte)difficulty;
                record[pos++] = (byte)unlockedLevels;
                record[pos++] = (byte)lastLevel;
                writeInt32(record, pos, lastLevelBest);
                pos += 4;
                writeInt32(record, pos, survivalBest);
                pos += 4;
                writeInt32(record, pos, totalScore);
                pos += 4;
                for(int i = 0; i < levelCount; i++)
                {
                    writeInt32(record, pos, levelBestScores[i]);
                    pos += 4;
                }
                if(enumeration.hasNextElement())
                    store.setRecord(enumeration.nextRecordId(), record, 0, recordSize);
                else
                    store.addRecord(record, 0, recordSize);
            } else
            if(enumeration.hasNextElement())
            {
                byte record[] = store.getRecord(enumeration.nextRecordId());
                int pos = 0;
                difficulty = record[pos++];
                unlockedLevels = record[pos++];
                lastLevel = record[pos++];
                lastLevelBest = readInt32(record, pos);
                pos += 4;
                survivalBest = readInt32(record, pos);
                pos += 4;
                totalScore = 0;
                pos += 4;
                for(int i = 0; i < levelCount; i++)
                {
                    levelBestScores[i] = readInt32(record, pos);
                    pos += 4;
                    totalScore += levelBestScores[i];
                }
            }
            enumeration.destroy();
        } catch(Exception exception)
        {
        }
        try
        {
            if(store != null)
                store.closeRecordStore();
        } catch(Exception exception)
        {
        }
    }

    private static final void saveProgress()
    {
        syncRecords(true);
    }

    private static final void loadProgress()
    {
        syncRecords(false);
    }

    private final void loadSounds()
    {
        try
        {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/sou")));
            readIndex();
            sounds = new Player[entryCount];
            byte data[] = new byte[entryOffsets[entryCount]];
            int offsets[] = entryOffsets;
            readBytes(data);
            setInput(null);
            System.gc();
            for(int i = 0; i < entryCount; i++)
            {
                int size = offsets[i + 1] - offsets[i];
                if(size > 0)
                {
                    InputStream stream = new ByteArrayInputStream(data, offsets[i], size);
                    sounds[i] = Manager.createPlayer(stream, "audio/midi");
                    sounds[i].realize();
                    stream.close();
                }
            }

            System.gc();
            currentMusic = -1;
            currentSound = -1;
        } catch(Exception exception)
        {
        }
    }

    static final void playSound(int sound)
    {
        if(sound <= 7)
        {
            if(!soundEnabled)
                return;
        } else
        if(!musicEnabled)
            return;
        if(sounds[sound] != null && sounds[sound].getState() != Player.STARTED)
        {
            if(sound <= 7)
            {
                if(currentSound == 11 && sound == 8 && sounds[currentSound].getState() == Player.STARTED)
                    return;
                if(currentSound >= 0)
                    stopSound(currentSound);
                currentSound = sound;
            } else
            {
                if(currentMusic == 11 && sound == 8 && sounds[currentMusic].getState() == Player.STARTED)
                    return;
                if(currentMusic >= 0)
                    stopSound(currentMusic);
                currentMusic = sound;
            }
            try
            {
                sounds[sound].start();
            } catch(Exception exception)
            {}
        }
    }

    private static final void stopSound(int sound)
    {
        try
        {
            if(sounds[sound] == null)
                return;
            if(sounds[sound].getState() == Player.STARTED)
                sounds[sound].stop();
            if(sounds[sound].getState() == Player.PREFETCHED)
                sounds[sound].deallocate();
        } catch(Exception exception) {}
    }

    public static final Image createPngImage(byte data[], int offset)
    {
        try
        {
            png = null;
            buildPng(data, offset);
            Image image = Image.createImage(png, 0, png.length);
            png = null;
            return image;
        } catch(Exception exception)
        {
            return null;
        }
    }

    public static final Image loadImage(String path, int palette)
    {
        Image image;
        try
        {
            InputStream resourceStream = path.getClass().getResourceAsStream("/POP3" + path);
            DataInputStream stream = new DataInputStream(resourceStream);
            if(stream.readInt() <= 0)
                return null;
            byte data[] = new byte[stream.readInt()];
            stream.read(data);
            stream.close();
            if(palette <= 0)
                image = createPngImage(data, 0);
            else
                image = createPaletteImage(data, 0, palette);
        } catch(Exception exception)
        {
            return null;
        }
        return image;
    }

    // builds the image with the given alternative palette swapped in
    public static final Image createPaletteImage(byte data[], int offset, int palette)
    {
        if(palette <= 0)
            return createPngImage(data, offset);
        readImageHeader(data, offset);
        int pixelBytes = ((pngWidth * pngBitDepth + 7) / 8 + 1) * pngHeight;
        byte savedPalette[] = new byte[paletteSize];
        System.arraycopy(data, offset + 4, savedPalette, 0, paletteSize);
        System.arraycopy(data, offset + 4 + pixelBytes + 16 + paletteSize * palette, data, offset + 4, paletteSize);
        Image image = createPngImage(data, offset);
        System.arraycopy(savedPalette, 0, data, offset + 4, paletteSize);
        return image;
    }

    // assembles a PNG file from the packed image format
    private static void buildPng(byte data[], int offset)
    {
        int pos = offset;
        readImageHeader(data, pos);
        int width = pngWidth;
        int height = pngHeight;
        computePngSizes(width, height, pngBitDepth, paletteSize, hasAlpha);
        pos += 4;
        writePngHeader(data, width, height, pngBitDepth, paletteSize, pos, hasAlpha, pixelDataSize);
        int pixelStart = pos + paletteSize;
        System.arraycopy(data, pixelStart, png, pngPos, pixelDataSize);
        writePngTrailer(pngTailOffset, pixelDataSize, data, pixelStart + pixelDataSize);
    }

    private static void writePngHeader(byte data[], int width, int height, int bitDepth, int paletteBytes, int paletteOffset,
    int alpha, int pixelBytes)
    {
        png = new byte[pngSize];
        pngPos = 0;
        // PNG signature
        putBytes(-1991225785, 4);
        putBytes(218765834, 4);
        // IHDR
        putBytes(13, 4);
        putBytes(1229472850, 4);
        putBytes(width, 4);
        putBytes(height, 4);
        putBytes(bitDepth, 1);
        putBytes(50331648, 4);
        putBytes(crc32(-1, png, 12, 17), 4);
        // PLTE
        putBytes(paletteBytes, 4);
        putBytes(1347179589, 4);
        System.arraycopy(data, paletteOffset, png, pngPos, paletteBytes);
        pngPos += paletteBytes;
        putBytes(crc32(-1, png, 37, paletteBytes + 4), 4);
        if(alpha != 0)
            writeTransparency(1);
        // IDAT with an uncompressed deflate block
        putBytes(11 + pixelBytes, 4);
        putBytes(1229209940, 4);
        putBytes(7904257, 3);
        int lengthLittleEndian = (pixelBytes << 8 | pixelBytes >> 8 & 0xff) & 0xffff;
        putBytes(lengthLittleEndian, 2);
        putBytes(~lengthLittleEndian, 2);
    }

    private static void writePngTrailer(int tailOffset, int pixelBytes, byte data[], int trailerOffset)
    {
        int adler = readBigEndian(data, trailerOffset, 4, true);
        pngPos += pixelBytes;
        putBytes(adler, 4);
        putBytes(readBigEndian(data, trailerOffset + 4, 4, true), 4);
        // IEND
        putBytes(0, 4);
        putBytes(1229278788, 4);
        putBytes(-1371381630, 4);
    }

    private static void readImageHeader(byte data[], int offset)
    {
        int header = readBigEndian(data, offset, 4, true);
        hasAlpha = header >> 30 & 1;
        pngBitDepth = header >> 26 & 0xf;
        paletteSize = ((header & 0xff) + 1) * 3;
        pngHeight = header >> 8 & 0x1ff;
        pngWidth = header >> 17 & 0x1ff;
    }

    private static int computePngSizes(int width, int height, int bitDepth, int paletteBytes, int alpha)
    {
        int rowBytes = (width * bitDepth + 7) / 8;
        alphaChunkSize = alpha == 0 ? 0 : 13;
        pixelDataSize = (rowBytes + 1) * height;
        pngSize = 33 + (paletteBytes + 12) + alphaChunkSize + (pixelDataSize + 11 + 12) + 12;
        pngTailOffset = 33 + paletteBytes + 12 + alphaChunkSize + 4;
        return rowBytes;
    }

    private static void putBytes(int value, int count)
    {
        for(; count > 0; count--)
            png[pngPos++] = (byte)(value >> (count - 1) * 8);

    }

    private static int crc32(int seed, byte data[], int offset, int count)
    {
        int crc = seed;
        initCrcTable();
        for(int i = 0; i < count; i++)
        {
            int shifted;
            if(crc >= 0)
                shifted = crc >> 8;
            else
                shifted = (crc ^ 0x80000000) >> 8 | 0x800000;
            int index = (crc ^ data[offset + i]) & 0xff;
            crc = crcTable[index] ^ shifted;
        }

        return ~crc;
    }

    private static void writeTransparency(int count)
    {
        putBytes(count, 4);
        int chunkStart = pngPos;
        // tRNS
        putBytes(1951551059, 4);
        for(int i = 0; i < count - 1; i++)
            putBytes(255, 1);

        putBytes(0, 1);
        putBytes(crc32(-1, png, chunkStart, count + 4), 4);
    }

    private static final int readBigEndian(byte data[], int offset, int count, boolean unused)
    {
        int value = 0;
        for(int i = 0; i < count; i++)
            value = value << 8 | data[offset + i] & 255;

        return value;
    }

    private static void initCrcTable()
    {
        if(crcTable != null)
            return;
        crcTable = new int[256];
        for(int i = 0; i < 256; i++)
        {
            int value = i;
            for(int bit = 0; bit < 8; bit++)
                if((value & 1) != 0)
                    value = 0xedb88320 ^ (value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000);
                else
                    value = value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000;

            crcTable[i] = value;
        }
    }

    private static final DataInputStream openCompressed(String path, int maxSize)
    {
        try
        {
            InputStream stream = path.getClass().getResourceAsStream("/POP3" + path);
            byte readBuffer[] = new byte[maxSize];
            byte data[] = new byte[stream.read(readBuffer)];
            System.arraycopy(readBuffer, 0, data, 0, data.length);
            stream.close();
            System.gc();
            decompress(data);
            System.gc();
            return new DataInputStream(new ByteArrayInputStream(lzmaOutput));
        } catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    private static final int nextInputByte()
    {
        if(lzmaInputPos == lzmaInputSize)
        {
            inputExhausted = 1;
            return 255;
        }
        return lzmaInput[lzmaInputPos++] & 0xff;
    }

    private static final void initRangeDecoder(byte data[], int size)
    {
        lzmaInput = data;
        lzmaInputSize = size;
        lzmaInputPos = 0;
        inputExhausted = 0;
        code = 0L;
        range = 4294967295L;
        for(int i = 0; i < 5; i++)
            code = code << 8 | nextInputByte();

    }

    private static final int decodeBit(int index)
    {
        long bound = (range >> 11) * probs[index];
        if(code < bound)
        {
            range = bound;
            int delta = 2048 - probs[index];
            probs[index] += delta >> 5;
            if(range < 16777216L)
            {
                code = code << 8 | nextInputByte();
                range <<= 8;
            }
            return 0;
        }
        range -= bound;
        code -= bound;
        probs[index] -= probs[index] >> 5;
        if(range < 16777216L)
        {
            code = code << 8 | nextInputByte();
            range <<= 8;
        }
        return 1;
    }

    private static final int decodeMatchedLiteral(int base, byte matchByte)
    {
        int symbol = 1;
        do
        {
            int matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = decodeBit(base + ((1 + matchBit) << 8) + symbol);
            symbol = symbol << 1 | bit;
            if(matchBit != bit)
            {
                for(; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol));
                return symbol;
            }
        } while(symbol < 256);
        return symbol;
    }

    private static final int decodeLiteral(int base)
    {
        int symbol = 1;
        do
            symbol = symbol << 1 | decodeBit(base + symbol);
        while(symbol < 256);
        return symbol;
    }

    private static final int decodeBitTree(int base, int bits)
    {
        int symbol = 1;
        for(int i = bits; i > 0; i--)
            symbol = (symbol << 1) + decodeBit(base + symbol);

        return symbol - (1 << bits);
    }

    private static final int decodeLength(int base, int posState)
    {
        if(decodeBit(base + 0) == 0)
            return decodeBitTree(base + 2 + (posState << 3), 3);
        if(decodeBit(base + 1) == 0)
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        else
            return 16 + decodeBitTree(base + 258, 8);
    }

    private static final int decodeReverseBitTree(int base, int bits)
    {
        int index = 1;
        int symbol = 0;
        for(int i = 0; i < bits; i++)
        {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            symbol |= bit << i;
        }

        return symbol;
    }

    private static final int decodeDirectBits(int count)
    {
        long localRange = range;
        long localCode = code;
        int result = 0;
        for(int i = count; i > 0; i--)
        {
            localRange >>= 1;
            result <<= 1;
            if(localCode >= localRange)
            {
                localCode -= localRange;
                result |= 1;
            }
            if(localRange < 16777216L)
            {
                localRange <<= 8;
                localCode = localCode << 8 | nextInputByte();
            }
        }

        range = localRange;
        code = localCode;
        return result;
    }

    // LZMA decoder writing into lzmaOutput
    private static final void lzmaDecode(int probsBytes, int literalContextBits, int literalPosBits, int posBits, byte data[], int outSize)
    {
        int probCount = 1846 + (768 << (literalContextBits + literalPosBits));
        short localProbs[] = probs;
        int state = 0;
        int afterMatch = 0;
        int previousByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        if(probsBytes < probCount * 2)
            return;
        for(int i = 0; i < probCount; i++)
            localProbs[i] = 1024;

        initRangeDecoder(data, data.length);
        while(outPos < outSize)
        {
            int posState = outPos & posMask;
            if(decodeBit(0 + (state << 4) + posState) == 0)
            {
                int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((previousByte & 0xff) >> 8 - literalContextBits));
                if(state < 4)
                    state = 0;
                else
                if(state < 10)
                    state -= 3;
                else
                    state -= 6;
                if(afterMatch != 0)
                {
                    previousByte = decodeMatchedLiteral(literalBase, lzmaOutput[outPos - rep0]) & 0xff;
                    afterMatch = 0;
                } else
                {
                    previousByte = decodeLiteral(literalBase) & 0xff;
                }
                lzmaOutput[outPos++] = (byte)previousByte;
                continue;
            }
            afterMatch = 1;
            int length;
            if(decodeBit(192 + state) == 1)
            {
                if(decodeBit(204 + state) == 0)
                {
                    if(decodeBit(240 + (state << 4) + posState) == 0)
                    {
                        state = state < 7 ? 9 : 11;
                        previousByte = lzmaOutput[outPos - rep0] & 0xff;
                        lzmaOutput[outPos++] = (byte)previousByte;
                        continue;
                    }
                } else
                {
                    int distance;
                    if(decodeBit(216 + state) == 0)
                    {
                        distance = rep1;
                    } else
                    {
                        if(decodeBit(228 + state) == 0)
                        {
                            distance = rep2;
                        } else
                        {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                length = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else
            {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                length = decodeLength(818, posState);
                int posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6);
                if(posSlot >= 4)
                {
                    int directBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << directBits;
                    if(posSlot < 14)
                        rep0 = base + decodeReverseBitTree(688 + base - posSlot - 1, directBits);
                    else
                        rep0 = base + (decodeDirectBits(directBits - 4) << 4) + decodeReverseBitTree(802, 4);
                } else
                {
                    rep0 = posSlot;
                }
                rep0++;
            }
            length += 2;
            do
            {
                previousByte = lzmaOutput[outPos - rep0] & 0xff;
                lzmaOutput[outPos++] = (byte)previousByte;
            } while(--length > 0 && outPos < outSize);
        }
    }

    public static final void decompress(byte compressed[])
    {
        byte header[] = new byte[13];
        byte data[] = new byte[compressed.length - 13];
        System.arraycopy(compressed, 0, header, 0, 13);
        System.arraycopy(compressed, 13, data, 0, data.length);
        int headerBytes[] = new int[5];
        for(int i = 0; i < 5; i++)
            headerBytes[i] = header[i] & 255;

        int outSize = 0;
        for(int i = 0; i < 4; i++)
            outSize += (header[i + 5] & 255) << (i << 3);

        int properties = headerBytes[0];
        int posBits = 0;
        for(; properties >= 45; properties -= 45)
            posBits++;

        int literalPosBits = 0;
        for(; properties >= 9; properties -= 9)
            literalPosBits++;

        int literalContextBits = properties;
        int probCount = 1846 + (768 << literalContextBits + literalPosBits);
        lzmaOutput = new byte[outSize];
        probs = new short[probCount];
        lzmaDecode(probCount * 2, literalContextBits, literalPosBits, posBits, data, outSize);
        probs = null;
        lzmaInput = null;
        System.gc();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
