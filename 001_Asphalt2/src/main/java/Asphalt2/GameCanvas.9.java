package Asphalt2;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// class responsible for handling all drawings
// and ingame logic
final public class GameCanvas extends Canvas implements Runnable {

    // good order of rendering
    static int[] slotOrder = {0, 2, 1, 3, 5, 4, 7, 6};

    static Graphics screen;
    static int selection;
    static long lastTime;
    static long startTime;
    static long timeStamp;
    static int frameIndex;
    static boolean running;
    static boolean resumed;
    static int menuIndex;
    static boolean closing;
    static boolean imagesReady;

    static int score = 0;

    static int loadProgress;
    static int delayTimer;
    static int[] state;
    static int[] optionValues;
    static int[] optionLimits;
    static String[] labels;

    static boolean memoryLow;
    static int[] scoreBuffer;

    static boolean appFlag;

    // enable options
    static boolean vibrationOn;
    static boolean largeScreen;

    static int scaleFactor;

    static int rowOffset;
    static int colOffset;
    static int ctrlA;
    static int ctrlB;
    static int[] colorMask;
    static int actionCount;

    static int graphicsIndex;
    static int heightIndex;

    static int[] colorBuf;
    static int[] clipBuf;
    static int runtimeIndex;

    static int stateIndex;
    static int widthIndex;
    static int loadIndex;
    static int lastIndex;
    static int lengthIndex;
    static int nextIndex;
    static int outIndex;
    static int prefetchIndex;
    static int waveIndex;
    static byte difficulty;
    static long resumeTime;
    static int stageTimer;
    static int runCount;

    static Asset[] assets;
    static Image[][] images;
    static byte[][] imageData;
    static int[] pixelBuffer;
    static Widget mainWidget;
    static Widget menuWidget;
    static Widget infoWidget;
    static Widget hudWidget;
    static Widget dialogWidget;
    static Widget titleWidget;
    static Widget listWidget;
    static int cursor;
    static int tick;
    static boolean frozen;
    static int counter;

    // track data
    static int trackLength;
    static byte[][] carTypes;
    static byte[] objectTypes;
    static short[] objectParams;
    static short[] trackData;
    static int[] positions;
    static ActionData[] actors;
    static int spawnIndex;
    static boolean suspended;
    static int endWave;

    // shake amplitude / speed pairs
    static byte[] stepTable = {0, 1, 4, 6, 6, 6, 6, 8};
    static byte offsetX2, offsetY2;	// current shake offsets
    static byte effectFlags;
    static short effectDuration; // how long the effect lasts
    static short effectTime;
    static short originX, originY; // random start phase
    static byte viewX = 0;
    static byte viewY = 0;
    private static boolean loading;
    static byte[] previousTicks;
    static byte[] ticks;
    static int gameState;
    static int returnState;
    static boolean hidden; // has been "hidden"
    static boolean skipDraw = false;

    static Random random;
    static int randomRaw;
    static long frameStart;
    static int blinkPhase;
    static boolean blinkOn;

    static int[][] gridCells = new int[12][2];

    public static long playTime = 0L;
    public static long elapsedTime = 0L;
    public static long runStart = 0L;
    public boolean repaintPending = false;

    // activates the cars that come into range along the track
    static final void spawnTraffic() {
	// Runs until the spawn cursor has caught up with positions[0] on the circular track. It loops
	// while the cursor is at most half a track behind, or more than half a track ahead. With
	// trackLength 1000, positions[0] 10 and spawnIndex 990, 990 - 10 = 980 > 500, so the cursor
	// keeps going and wraps to 0.
	while (positions[0] >= spawnIndex && positions[0] - spawnIndex < trackLength / 2
		|| spawnIndex - positions[0] > trackLength / 2) {
	    // Each wrap through index 0 starts the next difficulty, up to endWave + 1, and resets
	    // stageTimer to 3000.
	    if (spawnIndex == 0 && difficulty <= endWave) {
		difficulty++;
		stageTimer = 3000;
	    }
	    short marker = trackData[spawnIndex];
	    // A high nibble of 0x6 marks a car spawn, and the low 11 bits index objectParams and
	    // objectTypes. On the final wave, markers within 50 entries of the track end spawn
	    // nothing.
	    if ((marker & 0xf000) == 24576 && (difficulty != endWave || spawnIndex + 50 < trackLength)) {
		int spawnAt = spawnIndex;
		int objectIndex = marker & 0x7ff;
		short param = objectParams[objectIndex];
		int type = objectTypes[objectIndex] & 0xff;
		// Kinds 4 and 1 are thinned before the final wave. randomRange(0, 5) gives 0..4, so at
		// difficulty 1 four of five are skipped and at difficulty 3 two of five.
		if ((carTypes[type][2] == 4 || carTypes[type][2] == 1) && difficulty != endWave
			&& randomRange(0, 5) >= difficulty) {
		    // This advance and wrap must repeat here because continue bypasses the one at the
		    // bottom of the loop.
		    spawnIndex++;
		    if (spawnIndex == trackLength) {
			spawnIndex = 0;
		    }
		    continue;
		}
		// The first inactive actor is reused; if all are active the marker is passed over and not
		// retried.
		for (int i = 0; i < actors.length; i++) {
		    if (!actors[i].active) {
			actors[i].active = true;
			actors[i].distance = 0;
			actors[i].speed = 0;
			// The target lies 20 entries ahead and wraps at the end of the track, so spawnAt 990
			// with trackLength 1000 gives 10.
			actors[i].targetIndex = spawnAt + 20;
			if (actors[i].targetIndex >= trackLength) {
			    actors[i].targetIndex -= trackLength;
			}
			actors[i].lateral = 0;
			actors[i].param = param;
			actors[i].setType(5 + type);
			actors[i].kind = carTypes[type][2];
			actors[i].trackIndex = spawnAt;
			break;
		    }
		}
	    } else if ((marker & 0xf000) == 28672 && difficulty == 2 && state[2] != 3 && state[2] != 1) {
		triggerEvent(8);
	    }
	    spawnIndex++;
	    if (spawnIndex == trackLength) {
		spawnIndex = 0;
	    }
	}
	// Checked on every call, whether or not the loop above ran.
	int ahead = positions[10];
	if ((trackData[ahead] & 0xf000) == 28672 && difficulty == 2 && state[2] != 3 && state[2] != 1) {
	    triggerEvent(7);
	}
    }

    static final void startVibration(int duration, int modeX, int modeY) {
	effectDuration = (short) duration;
	// modeX goes in bits 0-2 and modeY in bits 3-5. stepTable holds four pairs, so each mode must
	// be 0..3.
	effectFlags = (byte) (modeX << 0 | modeY << 3);
	effectTime = 0;
	offsetX2 = 0;
	offsetY2 = 0;
	// Random start phase in 0..126, so two shakes with the same modes don't look the same.
	originX = (short) randomRange(0, 127);
	originY = (short) randomRange(0, 127);
	// The device only vibrates when vibrationOn is set; the screen shake runs either way.
	if (!noVibration() && vibrationOn) {
	    Display.getDisplay(GameMidlet.instance).vibrate(effectDuration);
	}
    }

    private static final void stopVibration() {
	effectFlags = 0;
	effectTime = 0;
	offsetX2 = 0;
	offsetY2 = 0;
	if (!noVibration()) {
	    Display.getDisplay(GameMidlet.instance).vibrate(0);
	}
	// Resets the translation to zero so the screen is not left offset after a shake.
	setViewOffset(offsetX2, offsetY2);
    }

    private static final void updateShake(int step) {
	if (frozen) {
	    return;
	}
	if (suspended) {
	    return;
	}
	if (effectFlags != 0) {
	    // effectTime and effectDuration are in milliseconds, the same value passed to vibrate.
	    if (effectTime > effectDuration) {
		effectFlags = 0;
		return;
	    }
	    // 256 phase steps per second. At effectTime 500 the phase is 128; with speed 6 the angle
	    // is 768 + origin, wrapped to 0..255.
	    int phase = (effectTime << 8) / 1000;
	    int modeX = (effectFlags & 7) >> 0;
	    int modeY = (effectFlags & 0x38) >> 3;
	    int angleX = phase * stepTable[modeX * 2 + 1] + originX;
	    int angleY = phase * stepTable[modeY * 2 + 1] + originY;
	    int indexX = angleX & 0xff;
	    int indexY = angleY & 0xff;
	    // fades out linearly over the effect duration
	    int fade = (effectDuration - 1 - effectTime << 10) / effectDuration;
	    int amplitudeX = stepTable[modeX * 2 + 0] * fade >> 10;
	    offsetX2 = (byte) (sin(indexX) * amplitudeX >> 12);
	    int amplitudeY = stepTable[modeY * 2 + 0] * fade >> 10;
	    offsetY2 = (byte) (sin(indexY) * amplitudeY >> 12);
	    setViewOffset(offsetX2, offsetY2);
	    // In state 44 the play-area clip depends on viewX and viewY, so it is re-applied after
	    // they change.
	    if (gameState == 44) {
		clipPlayArea();
	    }
	    effectTime += (short) step;
	}
    }

    private static final void setViewOffset(int x, int y) {
	// The old offset is undone before the new one is applied; otherwise offsets would pile up on
	// every frame.
	screen.translate(-viewX, -viewY);
	viewX = (byte) x;
	viewY = (byte) y;
	screen.translate(viewX, viewY);
    }

    static final void clipPlayArea() {
	setClip(0, 33, 128, 103);
    }

    private static final void setClip(int x, int y, int width, int height) {
	// The view offset is subtracted so the clip stays fixed on the screen while the view shakes.
	if (x - viewX < 0) {
	    x = viewX;
	}
	if (y - viewY < 0) {
	    y = viewY;
	}
	if (x - viewX + width > 128) {
	    width = 128 - x + viewX;
	}
	if (x - viewX + width > 160) {
	    height = 128 - y + viewY;
	}
	try {
	    screen.setClip(x - viewX, y - viewY, width, height);
	} catch (Exception e) {
	    System.out.println("exc: " + e.toString() + " ");
	}
    }

    static final void clipArea(int x, int y, int width, int height) {
	try {
	    // Narrows the current clip; any exception is ignored.
	    screen.clipRect(x - viewX, y - viewY, width, height);
	} catch (Exception e) {}
    }

    GameCanvas() {
	super();

	loading = true;
	ActionData.stats = null;
	previousTicks = new byte[15];
	ticks = new byte[15];
	gameState = 0;
	hidden = false;
	random = null;
	randomRaw = 0;
	startTime = System.currentTimeMillis();
	running = true;
	resumed = false;
	appFlag = false;
	tick = 0;
	frozen = false;
	counter = 0;
	mainWidget = new Widget();
	menuWidget = new Widget();
	infoWidget = new Widget();
	dialogWidget = new Widget();
	hudWidget = new Widget();
	titleWidget = new Widget();
	listWidget = new Widget();
	memoryLow = false;
	appFlag = false;
	state = new int[12];
	optionValues = new int[8];
	optionLimits = new int[8];
	labels = new String[4];
	vibrationOn = true;
	largeScreen = true;
	scaleFactor = 1;
	scoreBuffer = new int[28];
	colorMask = new int[2];
	clipBuf = new int[2];
	colorBuf = new int[2];
	rowOffset = 0;
	colOffset = 3;
	ctrlA = 2;
	ctrlB = 2;
	actionCount = 0;
	graphicsIndex = 0;
	heightIndex = 0;
	blinkPhase = 0;
	blinkOn = false;
	// colorMask gets bits 0-3 plus every fourth bit from 4 to 28, which is 0x1111111F. clipBuf
	// gets every fourth bit from 0, which is 0x11111111.
	for (int i = 0; i < 2; i++) {
	    for (int j = 0; j < 4; j++) {
		colorMask[i] |= 1 << j;
	    }
	    for (int j = 4; j < 32; j += 4) {
		colorMask[i] |= 1 << j;
	    }
	    colorBuf[i] = 0;
	    for (int j = 0; j < 32; j += 4) {
		clipBuf[i] |= 1 << j;
	    }
	}
	menuIndex = 0;
	closing = false;
	imagesReady = false;
	// paint returns early while loading is true. random stays null until after loadAll, so
	// randomRange cannot be used during loading.
	loadAll();
	loading = false;
	random = new Random(System.currentTimeMillis());
    }

    @Override
    public void showNotify() {
        repaintPending = false;
        skipDraw = true;
	if (hidden) {
	    hidden = false;
	    resumed = true;
	}
        run();
    }

    @Override
    public void hideNotify() {
        repaintPending = false;
	// Only states 44 and 45 are parked in 46, and returnState remembers which one to go back to.
	if (gameState == 44 || gameState == 45) {
	    returnState = gameState;
	    gameState = 46;
	    delayTimer = 0;
	}
	hidden = true;
	flushState();
	saveProgress();
    }

    public void resumeGame() {
        if (hidden) {
            hidden = false;
            resumed = true;
            flushState();
            setFullScreenMode(true);
        }
        run();
    }

    public static void pauseGame() {
        skipDraw = true;

        if (gameState == 44 || gameState == 45) {
            returnState = gameState;
            gameState = 46;
            delayTimer = 0;
        }
        hidden = true;
        flushState();
        saveProgress();
    }

    public static void idle() {}

    public static void seedTable() {
	for (int i = 0; i < 12; i++) {
	    gridCells[i][0] = randomRange(0, 256);
	    gridCells[i][1] = randomRange(0, 50);
	}
    }

    public void run() {
        setFullScreenMode(true);
        setCommandListener(null);

        frameStart = System.currentTimeMillis();

	// Marks this frame as counting toward playTime; only visible frames in state 44 count.
	if (!repaintPending && gameState == 44 && !hidden) {
            repaintPending = true;
        }
        runStart = System.currentTimeMillis();

        if (!hidden) {
            repaint();
            // Queuing run again after the repaint keeps the game loop going. Once hidden, nothing
            // re-queues it, so the loop stops.
            Display.getDisplay(GameMidlet.instance).callSerially(this);
            if (gameState == -1) {
                releaseMemory();
                // final exit
                GameMidlet.instance.quit(true);
            }
        }
    }

    public void paint(Graphics graphics) {
	try {
	    if (loading) {
		return;
	    }
	    if (hidden) {
		return;
	    }
	    screen = graphics;
	    drawFrame();
	    // The previous values are copied before updating. Positive counts climb to at most 126 so
	    // they stay within a byte. Negative values last one frame and then become 0.
	    for (byte i = 0; i < 15; i++) {
		previousTicks[i] = ticks[i];
		if (ticks[i] != 0) {
		    if (ticks[i] < 0) {
			ticks[i] = 0;
		    } else if (ticks[i] < 126) {
			ticks[i]++;
		    }
		}
	    }
	    setClip(0, 0, getWidth(), getHeight());
	    screen.setColor(0, 0, 0);
	    fillArea(0, 160, 128, 5);
	    screen.setColor(255, 255, 255);
	    screen.drawString("mem:" + Runtime.getRuntime().freeMemory(), 1, 165, 20);
	    // A frame lasts 100 ms in state 6 and 58 ms otherwise.
	    int fps = gameState == 6 ? 10 : 17;
	    // wait until the frame time is used up
	    try {
		while (System.currentTimeMillis() - frameStart < 1000 / fps) {
		    Thread.sleep(5L);
		}
	    } catch (Exception e) {}
	    elapsedTime = System.currentTimeMillis() - runStart;
	    // play time limit of 60 seconds
	    if (playTime >= 60000L || repaintPending && playTime + elapsedTime >= 60000L) {
		gameState = -1;
	    }
	    if (repaintPending && gameState == 44 && !hidden) {
		playTime += elapsedTime;
	    }
	    repaintPending = false;
	} catch (Exception e) {
	    System.out.println("exception in paint ! " + e);
	    e.printStackTrace();
	    setClip(0, 0, getWidth(), getHeight());
	    screen.setColor(0, 0, 0);
	    fillArea(0, 0, 128, 40);
	    screen.setColor(255, 255, 255);
	    screen.drawString("e:" + e, 1, 1, 20);
	}
    }

    public static final int randomRange(int min, int max) {
	if (max != min) {
	    randomRaw = random.nextInt();
	    if (randomRaw < 0) {
		randomRaw *= -1;
	    }
	    // When max > min the result is in [min, max), e.g. 0..4 for (0, 5). When the two are
	    // equal, max is returned without drawing a number.
	    return min + randomRaw % (max - min);
	}
	return max;
    }

    static final boolean isSupported(boolean flag) {
	return true;
    }

    static final void loadAll() {
	images = new Image[113][];
	for (int i = 0; i < 113; i++) {
	    images[i] = new Image[4];
	}
	imageData = new byte[113][];
	assets = new Asset[42];
	initTables();
	initImages();
    }

    // progress bar centred on x
    static final void drawBar(int x, int y, int value, int max) {
	// The bar is 50 px wide and centred on x. max must be nonzero whenever value > 0.
	x -= 25;
	y--;
	screen.setColor(0);
	screen.drawRect(x - 1, y - 1, 51, 3);
	screen.setColor(4737096);
	fillArea(x, y, 50, 2);
	if (value > 0) {
	    screen.setColor(16711680);
	    fillArea(x, y, value * 50 / max, 2);
	}
    }

    static final void drawTiled(Image image, int srcX, int srcY, int destX, int destY, int width, int height) {
	int imageHeight = image.getHeight();
	int imageWidth = image.getWidth();
	for (; width < 0; width += imageWidth) {}
	int firstWidth = width;
	int secondWidth = width;
	int drawHeight = height;
	int heightLeft = height;
	int startX;
	// The source x wraps to the image width, so the span is drawn in up to two pieces. With width
	// 64, startX 50 and span 30, the pieces are 14 and 16. Vertically, only the part inside the
	// image is drawn.
	for (startX = srcX + destX; startX >= imageWidth; startX -= imageWidth) {}
	if (imageWidth < startX + width) {
	    firstWidth = imageWidth - startX;
	    secondWidth = width - firstWidth;
	}
	if (imageHeight < srcY + height) {
	    drawHeight = imageHeight - srcY;
	    int overflowY = height - drawHeight;
	}
	drawRegionClipped(image, startX, srcY, firstWidth, drawHeight, 0, destX, destY, 20);
	if (firstWidth != width) {
	    drawRegionClipped(image, 0, srcY, secondWidth, drawHeight, 0, destX + firstWidth, destY, 20);
	}
    }

    static final void grayscale(Image image) {
	Graphics g = image.getGraphics();
	// Rows are converted in strips that fit pixelBuffer, e.g. 1024 entries at width 128 gives 8
	// rows. The buffer must hold at least one row, and the image must be mutable for getGraphics.
	int h = pixelBuffer.length / image.getWidth();

	int w = image.getWidth(),
	h1 = image.getHeight(),
	y2 = 0;

	for (int y = 0; y < h1; y = y2) {
	    y2 += h;
	    if (y2 > h1) {
		y2 = h1;
	    }
	    image.getRGB(pixelBuffer, 0, w, 0, y, w, y2 - y);
	    for (int i = 0; i < (y2 - y) * w; i++) {
		int c = ((pixelBuffer[i] & 0xff)
			+ ((pixelBuffer[i] >> 8) & 0xff)
			+ ((pixelBuffer[i] >> 16) & 0xff)) / 3;
		// Averages R, G and B; alpha is dropped and drawRGB ignores it.
		pixelBuffer[i] = c + (c << 8) + (c << 16);
	    }
	    g.drawRGB(pixelBuffer, 0, w, 0, y, w, y2 - y, false);
	}
    }

    static final int scaleValue(int code) {
	if (code == 0) {
	    return 0;
	}
	int da;
	if (largeScreen) {
	    // Rounded fixed-point scaling: code 256 gives 3 on large screens and 2 on small ones.
	    da = (code * 36 + 18) / 2560;
	} else {
	    da = (code * 22 + 11) / 2560;
	}
	return da;
    }

    // inserts a space before the last three digits
    private static final String formatScore(int localDiv) {
	// 1234567 becomes "1234 567"; only one space is ever inserted.
	String str = "" + localDiv;
	String result = str;
	if (str.length() > 3) {
	    result = str.substring(0, str.length() - 3) + " "
		    + str.substring(str.length() - 3, str.length());
	}
	return result;
    }

    /**
     * @return true if the game is over
     */
    private static final boolean isOver() {
	// The game is over once difficulty passes endWave, or when stats[0][4] is at most 0 while
	// waveIndex is 18.
	return difficulty > endWave
		|| ActionData.stats[0][4] <= 0 && waveIndex == 18;
    }

}
