/*
 * Runs a 128x160 front end on its own thread: run() loads packed resources, restores five unlock
 * values from a record store, then paces frames to at least 66 ms each. Each paint calls update(),
 * which turns the key handlers' bit masks into per-frame press and release edges and dispatches on
 * the integer state to one screen method. Those methods draw through g, read keyPressed_Event, and
 * change state, ctr and the selection fields that later frames read. Screens run from the splash
 * (1, 5) to the music choice (0) and the sample carousel (2). From there a sample goes either to
 * the main screen (4, 7) and the progress screen (8), which steps a stored unlock code, or to
 * state 3, which opens an address and ends the app. The pause, options and confirm screens (10 to
 * 13) lead back to those states or exit.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable {

    /**
     * Staging value for the little-endian int written into an unlock record; updateSplashState
     * sets it to 44444 when it creates the records, and updateIntroState steps it down.
     */
    int unlockCode = 60000;
    boolean stateChanged;
    /**
     * Bottom bar image, loaded on first use by whichever screen needs it first and then shared by
     * the others that test the same field.
     */
    Image menuImage = null;
    Image bannerImage = null;
    /**
     * Choice on the confirm screen (state 11): true marks the lower row, on which confirm exits
     * the app.
     */
    boolean exitSelected = false;
    /**
     * Row on the options screen (state 10), 0..2 with wraparound, where 2 is the top row.
     */
    int selectedMenuOption = 0;
    int selectedMainOption = 0;
    /**
     * Set once a screen has drawn its full layout; update() clears it before states 3, 7 and 9,
     * and hideNotify clears it too.
     */
    boolean hc = false;
    boolean loading = false;
    /**
     * Cleared when the carousel sends a locked sample to state 3, where it lengthens ctr's cycle
     * from 2 to 11 frames.
     */
    boolean canHC = true;
    GameCanvas self;
    /**
     * pause stops repainting in run() and paint(); quit ends the run() loop.
     */
    boolean pause = false, quit = false;
    /**
     * Graphics from the midlet's screen; every screen method draws through it.
     */
    Graphics g;
    /**
     * Back buffer that paintBuffer copies into the frame; while it is null, paintBuffer returns at
     * once.
     */
    Image buffer;
    /**
     * Start of the current frame; run() waits until 66 ms have passed since it.
     */
    long startTime = System.currentTimeMillis();
    cMIDlet midlet;
    /**
     * Screen index dispatched by update(); -1 matches no case, so nothing is updated until it
     * changes.
     */
    int state = -1;
    /**
     * While true, hideNotify leaves state 3 alone; updateFadeState clears it from its sixth frame
     * on.
     */
    boolean init2 = false;
    int k = 0;
    Random random = new Random();
    /**
     * Per-screen frame counter: blink phase on the menu screens, load step in state 5, progress in
     * state 8.
     */
    int ctr = 0;
    Sprite splash = null;
    Sprite font = null;
    Sprite loadingScreen;
    Sprite samples;
    Sprite title;
    Sprite fade;
    NumberDisplay leftArrow;
    NumberDisplay rightArrow;
    /**
     * One MIDI player and its source stream; index 0 is the only sound slot.
     */
    Player[] players = new Player[1];
    ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[1];
    /**
     * Key code of a release waiting for the next frame; 7 means that none is waiting.
     */
    int deferredRelease = 7;
    Image frameImage = Image.createImage(128, 160);
    boolean painting = false;
    int splashFrame = -1;
    int colors[] = {0x333300, 0x663300, 0xCC6600, 0xFF6633, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    int sheetDuration2[] = new int[320];
    /**
     * The current packed resource: its path, its header count (one more than the readable
     * entries), the next entry in streamed mode, and the offset table.
     */
    String resourcePath;
    int entriesNumber;
    int nextEntry;
    int offResources[];
    /**
     * Entries held in memory, or null in streamed mode or after unloadData.
     */
    private byte[][] entryData;
    InputStream resource;
    /**
     * All texts back to back, each ending in a zero byte, and the exclusive end offset of each
     * text, terminator included.
     */
    private byte[] textBytes;
    private short[] textEnds;
    /**
     * Key state as bit masks from keyToMask: keyCurrent is what the key handlers last set,
     * keyLastFrame its value at the previous update, and the two _Event fields the edges that
     * update() finds.
     */
    int keyLastFrame;
    int keyPressed_Event;
    int keyReleased_Event;
    int keyCurrent;
    int keyReleasedBuffer;
    int inputWait;
    /**
     * Carousel position 0..3; it also picks the title frame, the label and the unlock slot.
     */
    int selectedSample = 0;
    /**
     * Forces the carousel to redraw the whole screen instead of only the band around the arrows.
     */
    boolean firstUpdate = true;
    int m2;
    int elapsedMillis;
    /**
     * One-frame countdowns that paintMainScene turns into a step back or forward of
     * selectedSample.
     */
    int previousCountdown;
    int nextCountdown;
    int[] imSizeW = {155, 155, 160, 160, 150};
    /**
     * Index of the playing sound, or -1 when none plays.
     */
    int musicPlaying = -1;


    /**
     * Fields and the display are set before the thread starts, because run() uses midlet and g at
     * once.
     */
    GameCanvas(cMIDlet parent) {
        midlet = parent;
        self = this;
        g = parent.getScreen();
        Display.getDisplay(parent).setCurrent(this);
        this.setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Resumes after pauseGame by clearing pause and putting this canvas back on the display; when
     * not paused it does nothing.
     */
    public final void startGame() {
        if (pause) {
            pause = false;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * Moves a running screen to its pause screen with a default choice. Menu (2) goes to options
     * (10) on option 2. Main (7) goes to state 12 on option 0. State 3 goes to confirm (11) with
     * exitSelected false, but only while init2 is false. Each second test also fires when the state
     * is already the target, so the default is re-applied on every call. run() calls this every
     * frame while the canvas is hidden.
     */
    protected final void hideNotify() {
        pause = true;
        hc = false;

        if (state == 2) {
            stateChanged = true;
            state = 10;
        }
        if (state == 10) {
            selectedMenuOption = 2;
        }
        if (state == 7) {
            stateChanged = true;
            state = 12;
        }
        if (state == 12) {
            selectedMainOption = 0;
        }
        if ((state == 3) && (!init2)) {
            stateChanged = true;
            state = 11;
        }
        if (state == 11) {
            exitSelected = false;
        }
    }

    /**
     * Restarting startTime makes the next frame wait a full 66 ms from now instead of counting the
     * time spent hidden.
     */
    protected final void showNotify() {
        startTime = System.currentTimeMillis();
        elapsedMillis += System.currentTimeMillis() - startTime;
        pause = false;
    }

    /**
     * Only sets pause; run() keeps looping and waiting but stops repainting until startGame or
     * showNotify clears it.
     */
    public final void pauseGame() {
        pause = true;
    }

    /**
     * Stops the current sound before quit ends the run() loop; the screens that exit call
     * midlet.onExit() right after it.
     */
    public final void exitGame() {
        stopSound(musicPlaying);
        quit = true;
    }

    /**
     * Loads all of /d1 into memory and keeps it loaded, because loadMenuData reads its entries 1
     * to 6 later; entry 0 is the splash sprite.
     */
    private void loadSplashData() {
        buffer = midlet.getBackBuffer();
        g = midlet.getScreen();
        loadData("/d1", true);
        splash = new Sprite();
        splash.loadSprite(readEntry(0, false), 0);
    }

    /**
     * Reads the texts (entries 3 and 4), the font (entries 1 and 2), and the title and fade
     * sprites (entries 5 and 6) from the /d1 data that loadSplashData left in memory.
     */
    private void loadMenuData() {
        setTextData(readEntry(3, false), readEntry(4, false));
        // The text bytes stay referenced by textBytes, and the offsets are already parsed into
        // textEnds. Clearing only drops the table slots.
        clearEntry(3);
        clearEntry(4);

        font = new Sprite();
        font.spriteDefinitions = readEntry(1, false);
        font.loadSprite(readEntry(2, false), 0);
        font.init();
        title = new Sprite();
        title.loadSprite(readEntry(5, false), 0);
        fade = new Sprite();
        fade.loadSprite(readEntry(6, false), 0);
        // Releases /d1 once every entry needed from it has been read.
        unloadData();
    }

    /**
     * Thread body: loads the splash, restores the five unlock values, then draws one frame per
     * pass until quit is set. An exception outside the record block ends the loop and the thread.
     */
    public final void run() {
        try {
            loadSplashData();
            try {
                // Records 1 to 5 hold unlock1 to unlock5. With no records the midlet's values are
                // left as they are, and updateSplashState creates the records later.
                RecordStore rs_0 = RecordStore.openRecordStore("DemoPack", true);

                if (rs_0.getNumRecords() > 0) {
                    byte[] data_0 = new byte[5];

                    // each record holds a little-endian int
                    byte[] dta = rs_0.getRecord(1);
                    // The & 0xff stops sign extension of negative bytes. Example: bytes {0x9C,
                    // 0xAD, 0, 0} give 0xAD9C = 44444.
                    midlet.unlock1 = ((int) dta[3] & 0xff) << 24;
                    midlet.unlock1 += ((int) dta[2] & 0xff) << 16;
                    midlet.unlock1 += ((int) dta[1] & 0xff) << 8;
                    midlet.unlock1 += ((int) dta[0] & 0xff);
                    dta = rs_0.getRecord(2);
                    midlet.unlock2 = ((int) dta[3] & 0xff) << 24;
                    midlet.unlock2 += ((int) dta[2] & 0xff) << 16;
                    midlet.unlock2 += ((int) dta[1] & 0xff) << 8;
                    midlet.unlock2 += ((int) dta[0] & 0xff);
                    dta = rs_0.getRecord(3);
                    midlet.unlock3 = ((int) dta[3] & 0xff) << 24;
                    midlet.unlock3 += ((int) dta[2] & 0xff) << 16;
                    midlet.unlock3 += ((int) dta[1] & 0xff) << 8;
                    midlet.unlock3 += ((int) dta[0] & 0xff);
                    dta = rs_0.getRecord(4);
                    midlet.unlock4 = ((int) dta[3] & 0xff) << 24;
                    midlet.unlock4 += ((int) dta[2] & 0xff) << 16;
                    midlet.unlock4 += ((int) dta[1] & 0xff) << 8;
                    midlet.unlock4 += ((int) dta[0] & 0xff);
                    dta = rs_0.getRecord(5);
                    midlet.unlock5 = ((int) dta[3] & 0xff) << 24;
                    midlet.unlock5 += ((int) dta[2] & 0xff) << 16;
                    midlet.unlock5 += ((int) dta[1] & 0xff) << 8;
                    midlet.unlock5 += ((int) dta[0] & 0xff);
                    data_0 = null;
                    dta = null;
                }
                rs_0.closeRecordStore();
            } catch (Exception ex) {
                System.out.println("gromplante : " + ex);
            }
            for (; ; ) {
                if (quit) {
                    break;
                }
                // While the canvas is hidden, hideNotify moves the state to its pause screen on
                // each pass; showNotify then clears pause and restarts the frame clock, so frames
                // keep being drawn.
                if (!isShown()) {
                    hideNotify();
                    showNotify();
                }
                if (!pause) {
                    // serviceRepaints returns only after paint() has run, so the whole update and
                    // drawing finish inside this pass.
                    repaint();
                    serviceRepaints();
                }
                // wait for the rest of the 66 ms frame
                try {
                    // Busy-waits with yield instead of sleeping; a frame that already took longer
                    // than 66 ms goes on at once.
                    while (System.currentTimeMillis() - startTime < 66) {
                        Thread.yield();
                    }
                } catch (Exception e) {
                }
                // The clock restarts only after the wait, so each pass lasts at least 66 ms, about
                // 15 frames per second. elapsedMillis accumulates the elapsed milliseconds.
                elapsedMillis += System.currentTimeMillis() - startTime;
                startTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            System.out.println("Exception in JGame.run " + ex);
        }
    }

    /**
     * painting blocks a nested paint while a frame is being built. The frame is rendered into the
     * 128x160 frameImage and copied in one draw.
     */
    public final void paint(Graphics gr) {
        if (!painting && !pause) {
            painting = true;
            paintBuffer(frameImage.getGraphics());
            if ((!pause) && (gr != null)) {
                gr.drawImage(frameImage, 0, 0, 0);
            }
            painting = false;
        }
    }

    /**
     * Runs one game step and puts the result on gr: update() draws the current screen through g,
     * then the back buffer is copied to gr at the origin.
     */
    public final void paintBuffer(Graphics gr) {

        if (buffer == null) {
            return;
        }

        update();
        gr.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // deliver a key release that was deferred until this frame
        if (deferredRelease != 7) {
            keyReleased(deferredRelease);
            // Resetting to 7 after the call lets the next release be deferred in turn.
            deferredRelease = 7;
        }
    }

    /**
     * Must run once per frame: the edges compare keyCurrent with its value at the previous call,
     * so a held key gives keyPressed_Event only on its first frame.
     */
    public final void update() {
        // keys that went down / up since the previous frame
        keyPressed_Event = ~keyLastFrame & keyCurrent;
        keyReleased_Event = keyLastFrame & ~keyCurrent;
        // Example: keyLastFrame 0 and keyCurrent 32 give keyPressed_Event 32; on the next frame
        // both are 32, so the event is 0, and once the bit is cleared keyReleased_Event is 32.
        keyLastFrame = keyCurrent;

        switch (state) {
            case 0:
                updateWelcomeState();
                break;
            case 1:
                // State 1 shows the splash; once the menu data is loaded it moves to 5 with ctr 0,
                // so updateSplashState starts at its first step.
                if (loadSplash()) {
                    state = 5;
                    ctr = 0;
                }
                break;
            case 2:
                updateMenuState();
                break;
            case 3:
                // Clearing hc here makes updateFadeState, updateMainState and updateHelpState
                // redraw their whole screen on every frame, not only on the first.
                hc = false;
                updateFadeState();
                break;
            case 4:
                enterMainState();
                break;
            case 5:
                updateSplashState();
                break;
            case 7:
                hc = false;
                updateMainState();
                break;
            case 8:
                updateIntroState();
                break;
            case 9:
                hc = false;
                updateHelpState();
                break;
            case 10:
                updateOptionsState();
                break;
            case 11:
                updateConfirmState();
                break;
            case 12:
                updateMainOptionsState();
                break;
            case 13:
                updateOptionsAboutState();
                break;
        }
    }

    /**
     * splashFrame starts at -1, so the menu data loads on the 50th call, about 3.3 s at 66 ms a
     * frame. Only then does this return true.
     */
    private boolean loadSplash() {
        if (splash != null) {
            splashFrame++;
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            splash.drawFrame(g, 0, 64, 80, 0, 0, 0);
            if (splashFrame == 49) {
                loadMenuData();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Opens a packed resource: a 2-byte little-endian count, then that many 4-byte little-endian
     * offsets, then the entry bytes. Entry i spans offResources[i] to offResources[i+1], so the
     * last offset only marks the end and count - 1 entries are readable. With inMemory it reads
     * every entry and closes the stream; otherwise it keeps the stream open for readEntry to read
     * forward. Errors are swallowed, leaving whatever fields were already set.
     */
    private final void loadData(String fileName, boolean inMemory) {
        unloadData();
        resourcePath = fileName;
        try {
            // A leading '/' makes the name absolute for Class.getResourceAsStream.
            resource = "a".getClass().getResourceAsStream(fileName);
            entriesNumber = resource.read() & 0xFF;
            entriesNumber += (resource.read() & 0xFF) << 8;
            offResources = new int[entriesNumber];
            for (int i = 0; i < entriesNumber; i++) {
                offResources[i] = resource.read() & 0xFF;
                offResources[i] += (resource.read() & 0xFF) << 8;
                offResources[i] += (resource.read() & 0xFF) << 16;
                offResources[i] += (resource.read() & 0xFF) << 24;
            }
            if (inMemory == true) {
                entryData = new byte[entriesNumber][];
                // Entries are read back to back from the stream, so the bytes after the table must
                // hold entry 0 first; an entry of size zero leaves its slot null.
                for (int i = 0; i < entriesNumber - 1; i++) {
                    int bytesToLoad = offResources[i + 1] - offResources[i];
                    if (bytesToLoad > 0) {
                        entryData[i] = new byte[bytesToLoad];
                        resource.read(entryData[i]);
                    }
                }
                resource.close();
                resource = null;
                System.gc();
            } else {
                // Streamed mode: the stream now sits at the start of entry 0's data.
                nextEntry = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Closes any open stream and drops the table and the cached entries; with entriesNumber 0,
     * readEntry and clearEntry then reject every index.
     */
    private final void unloadData() {
        if (resource != null) {
            try {
                resource.close();
                resource = null;
            } catch (Exception e) {
            }
        }
        resourcePath = null;
        offResources = null;
        entryData = null;
        entriesNumber = 0;
        System.gc();
    }

    /**
     * Drops one cached entry so it can be collected; indexes outside 0..entriesNumber-2 are
     * ignored, and so is every call in streamed mode.
     */
    private final void clearEntry(int index) {
        if (index < 0 || index >= entriesNumber - 1) {
            return;
        }
        if (entryData != null) {
            entryData[index] = null;
        }
    }

    /**
     * Returns the bytes of entry index, or null when the index is out of range, the entry is
     * empty, or (when streaming) it has already been passed. In memory mode with copy false it
     * returns the cached array itself, which the caller then shares with the table.
     */
    private final byte[] readEntry(int index, boolean copy) {

        if ((index < 0) || (index >= this.entriesNumber - 1)) {
            return null;
        }
        int bytesToLoad = offResources[index + 1] - offResources[index];
        if (bytesToLoad == 0) {
            return null;
        }

        byte[] entry;
        if (entryData != null) {
            if (copy == true) {
                entry = new byte[bytesToLoad];
                System.arraycopy(this.entryData, index, entry, 0, bytesToLoad);
                return entry;
            }
            return entryData[index];
        }
        // streamed mode: entries can only be read in increasing order
        entry = null;
        try {
            // nextEntry is the next entry the stream is positioned at, and an index already passed
            // gives null. Example: after reading entry 2, nextEntry is 3. Reading entry 1 then gives
            // null, while reading entry 5 skips the bytes of entries 3 and 4.
            if (index < nextEntry) {
                return null;
            }
            // off is measured from the entry the stream is at; when index equals nextEntry it is 0
            // and nothing is skipped.
            int off = offResources[index] - offResources[nextEntry];
            if (off > 0) {
                resource.skip(off);
            }
            entry = new byte[bytesToLoad];
            resource.read(entry);
            // The stream now sits at the next entry, and later calls can't go back behind it.
            nextEntry = index + 1;
        } catch (Exception e) {
        }
        System.gc();
        return entry;
    }

    /**
     * Builds textEnds, the exclusive end of each text with its zero terminator, either from an
     * offset table (a 2-byte little-endian count, then one 2-byte little-endian end per text) or
     * by scanning textData for zero bytes. text() relies on this having run first.
     */
    private final void setTextData(byte[] textData, byte[] textOffsets) {
        this.textBytes = textData;
        if (textOffsets != null) {
            int texts = (textOffsets[0] & 0xFF) | ((textOffsets[1] & 0xFF) << 8);
            this.textEnds = new short[texts];
            int ofs = 2;
            for (int i = 0; i < texts; i++) {
                // Ends are read as unsigned 16-bit values but stored in a short; text() masks them
                // with 0xFFFF, so ends up to 65535 come back intact.
                this.textEnds[i] = (short) ((textOffsets[ofs++] & 0xFF) + ((textOffsets[ofs++] & 0xFF) << 8));
            }
        } else {
            // no offset table: texts are separated by zero bytes
            int texts = 0;
            // A last text without a terminator gets no entry.
            for (int i = 0; i < textBytes.length; i++) {
                if (textBytes[i] == '\0') {
                    texts++;
                }
            }
            textEnds = new short[texts];
            int next = 0;
            for (int i = 0; i < this.textBytes.length; i++) {
                if (this.textBytes[i] == '\0') {
                    // Example: "ab\0cde\0" gives textEnds {3, 7}.
                    textEnds[next++] = (short) (i + 1);
                }
            }
        }
    }

    /**
     * Text i runs from the end offset of text i-1 (0 for the first text) up to the terminator
     * before textEnds[i]. With textEnds {3, 7}, text(1) starts at 3 with length 7 - 3 - 1 = 3. An
     * out-of-range index gives an empty string.
     */
    private final String text(int textIndex) {
        int idxText = 0;
        if (textIndex < 0 || textIndex >= textEnds.length) {
            return "";
        }
        idxText = (textIndex == 0) ? 0 : (textEnds[textIndex - 1] & 0xFFFF);
        int lenText = (textEnds[textIndex] & 0xFFFF) - idxText - 1;

        // A text holding only its terminator has length 0 and gives the empty string.
        if (lenText == 0) {
            return "";
        }
        try {
            return new String(textBytes, idxText, lenText);
        } catch (Exception e) {
            System.out.println("\nunsupported encoding ...");
            return new String(textBytes, idxText, lenText);
        }
    }

    /**
     * Clears all key state so the key that confirmed an action is not seen as a new press by the
     * next state. While inputWait is above 0, keyPressed and keyRepeated are ignored, but
     * keyReleased is not.
     */
    private final void setWait(int wait) {
        inputWait = wait;
        keyLastFrame = 0;
        keyPressed_Event = 0;
        keyCurrent = 0;
    }

    /**
     * Replaces keyCurrent instead of adding to it, so only the last pressed key is tracked; a key
     * with no mapping sets it to 0.
     */
    protected final void keyPressed(int keyCode) {
        if (inputWait > 0) {
            return;
        }
        keyCurrent = keyToMask(keyCode);
    }

    /**
     * Same as keyPressed; since update() reports only changes, a repeat of the held key produces
     * no new press event.
     */
    protected final void keyRepeated(int keyCode) {
        if (inputWait > 0) {
            return;
        }
        keyCurrent = keyToMask(keyCode);
    }

    /**
     * Releases are applied one frame late. The first release only stores its key code in
     * deferredRelease and returns. paintBuffer calls this method again after the next update(), and
     * because deferredRelease is then not 7 the bit is cleared. A press and release that both arrive between two frames therefore
     * still produce one keyPressed_Event.
     */
    protected final void keyReleased(int keyCode) {
        int keyMask = keyToMask(keyCode);

        // defer the release to the next painted frame
        if (deferredRelease == 7) {
            deferredRelease = keyCode;
            return;
        }
        // A key that was down at the last update has its bit cleared now; one that update() has
        // not yet seen keeps its bit in keyCurrent and is only noted in keyReleasedBuffer.
        if ((keyLastFrame & keyMask) != 0) {
            keyCurrent &= ~keyMask;
        } else {
            keyReleasedBuffer |= keyMask;
        }
    }

    // maps a key code to the bit used in the key state masks
    private int keyToMask(int keyCode) {
        // abs() gives a negative key code the bit of its positive value. Codes 1 to 7 and 23 are
        // matched as raw numbers, and any other code gives 0. The screens test combined masks: for
        // example 0x4020 is key code 5 or KEY_NUM5, and 0x10000 is key code 7.
        switch (java.lang.Math.abs(keyCode)) {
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
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_POUND:
                return 524288;
            case 23:
                return 131072;
            case 7:
                return 65536;
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 4:
                return 8192;
            case 3:
                return 4096;
            case 5:
                return 16384;
            case 6:
                return 32768;
        }
        return 0;
    }

    /**
     * Draws the carousel. Samples 0 to 2 show their sample and title frames with a label at y 145;
     * sample 3 has a plain background and text(27) instead. A full redraw happens only when
     * firstUpdate is set; otherwise only the arrow band is repainted, with the sample's other
     * frame (2n + 1 instead of 2n). With animate, pending countdowns first move the selection, and
     * both arrows advance at the end.
     */
    private void paintMainScene(boolean animate) {

        if (animate == true) {
            // previousCountdown and nextCountdown are one-frame countdowns set by updateMenuState.
            // When one reaches 0, selectedSample steps down or up through 0..3 with wraparound, and a
            // full redraw is forced.
            if (previousCountdown > 0) {
                previousCountdown--;
                if (previousCountdown == 0) {
                    selectedSample--;
                    if (selectedSample < 0) {
                        selectedSample = 3;
                    }
                    firstUpdate = true;
                }
            }

            if (nextCountdown > 0) {
                nextCountdown--;

                if (nextCountdown == 0) {
                    selectedSample++;
                    if (selectedSample >= 4) {
                        selectedSample = 0;
                    }
                    firstUpdate = true;

                }

            }
        }

        // The positions are set on every frame because the clip just below is taken from
        // leftArrow's position.
        leftArrow.setPosition(1, 80);
        rightArrow.setPosition(111, 80);

        if ((firstUpdate == false)) {
            // After a full draw, only a 27-pixel band starting at (leftArrow.mPos >> 8) - 13 is
            // repainted.
            g.setClip(0, (leftArrow.mPos >> 8) - 13, 128, 27);
            g.clipRect(0, (leftArrow.mPos >> 8) - 13, 128, 27);
        }

        if (selectedSample >= 3) {
            g.setColor(0x4499);
            g.fillRect(0, 0, 128, 160);
            font.setFrame(0);
        } else {
            fillBackground();
        }
        // The clip goes back to the full screen before the sprites and the label are drawn, so
        // only the background fill is limited to the band.
        g.setClip(0, 0, 128, 160);
        g.clipRect(0, 0, 128, 160);

        if (selectedSample < 3) {
            if (firstUpdate == true) {
                samples.drawFrame(g, selectedSample << 1, 64, 80, 0, 0, 0);
                title.drawFrame(g, selectedSample, 64, 80, 0, 0, 0);
            } else {
                samples.drawFrame(g, (selectedSample << 1) + 1, 64, 80, 0, 0, 0);
            }
        }
        leftArrow.draw(g);
        rightArrow.draw(g);

        if (selectedSample >= 3) {
            font.setFrame(0);
        } else {
            font.setFrame(0);
        }

        switch (selectedSample) {
            case 0:
                font.drawLabel(g, text(22), 64, 145, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 1:
                font.drawLabel(g, text(23), 64, 145, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 2:
                font.drawLabel(g, text(24), 64, 145, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 3:
                font.drawLabel(g, text(27), 64, 70, Graphics.VCENTER | Graphics.HCENTER);
                break;
        }

        // Cleared here, so later frames repaint only the band until a selection change or another
        // screen sets it again.
        firstUpdate = false;
        if (animate == true) {
            leftArrow.update();
            rightArrow.update();
        }

    }

    /**
     * Carousel screen (state 2). A press sets a one-frame countdown that paintMainScene applies in
     * the same call: 0x1414 (key codes 1 and 3, KEY_NUM2, KEY_NUM4) steps back, and 0x2940 (key
     * codes 2 and 4, KEY_NUM6, KEY_NUM8) steps forward. A blinking prompt is drawn over the scene,
     * and on confirm the sample's unlock value picks the next state.
     */
    private void updateMenuState() {

        if ((keyPressed_Event & 0x1414) != 0) {
            previousCountdown = 1;
            nextCountdown = 0;
        } else if ((keyPressed_Event & 0x2940) != 0) {
            previousCountdown = 0;
            nextCountdown = 1;
        }

        paintMainScene(true);


        // ctr runs 0..10: at 10 it is set to -1 and incremented to 0, an 11-frame cycle. The
        // prompt shows on ctr 5 to 10 for samples 0 to 2, and on ctr 0 to 5 for sample 3.
        if (ctr >= 10) {
            ctr = -1;
        }
        ctr++;

        if (menuImage == null) {
            try {
                menuImage = Image.createImage("/menu.png");
            } catch (Exception ex) {
            }
        }
        // The image sits on the bottom edge at y 160.
        g.drawImage(menuImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT);

        if (selectedSample < 3 && ctr >= 5) {

            g.setColor(0x4499);
            g.setColor(0x4499);
            font.setFrame(1);
            int boxWidth = 66, boxY = 62;

            g.fillRect((128 - boxWidth) >> 1, boxY, boxWidth, 39);
            g.setColor(0xffffff);
            g.drawRect((128 - boxWidth) >> 1, boxY - 1, boxWidth, 40);
            g.setColor(0xffffff);
            font.drawLabel(g, text(6), 64, 80, Graphics.VCENTER | Graphics.HCENTER);


        } else if (selectedSample >= 3) {

            if (ctr <= 5) {

                // Width is 6 pixels per character plus a margin. From 21 characters on (128 - 131
                // < 2) the box spans the full width; otherwise it is centred. Example: 10
                // characters give width 62 at x (129 - 62) >> 1 = 33.
                if (128 - (5 + (6 * text(4).length())) < 2) {
                    g.setColor(0x4499);
                    g.fillRect(2, 131 + 1, 124, 16);
                    g.setColor(0xffffff);
                    g.drawRect(1, 132 - 1, 124 + 1, 17);
                } else {
                    g.setColor(0x4499);
                    int boxX = (129 - (2 + (6 * text(4).length()))) >> 1;
                    g.fillRect(boxX, 131, 2 + (6 * text(4).length()), 16);

                    g.setColor(0xffffff);
                    g.drawRect((128 - (2 + (6 * text(4).length()))) >> 1, 131, 2 + (6 * text(4).length()), 16);
                }


                font.setFrame(0);
                font.drawText(g, text(4), 64, 135, Graphics.TOP | Graphics.HCENTER);

            } else {
                g.setColor(0x4499);
                g.fillRect(0, 131, 128, 18);
            }

        }

        // Confirm is key code 5 or KEY_NUM5 (0x4020). setWait(0) clears the key state so the next
        // screen does not see the same press.
        if ((keyPressed_Event & 0x4020) != 0) {
            playSound(0);
            setWait(0);
            // Sample 3 ends the app through openUrl and returns before the unlock check.
            switch (selectedSample) {
                case 3:
                    quit = true;
                    openUrl(selectedSample);
                    return;
            }

            // An unlock value of 0 or 11111 sends the sample to state 3; any other value, such as
            // the 44444 stored when the records are created, goes to state 4 and from there to the
            // main screen.
            if (((selectedSample == 0) && ((midlet.unlock1 == 0) || (midlet.unlock1 == 11111)))
                    || ((selectedSample == 1) && ((midlet.unlock2 == 0) || (midlet.unlock2 == 11111)))
                    || ((selectedSample == 2) && ((midlet.unlock3 == 0) || (midlet.unlock3 == 11111)))
                    || ((selectedSample == 3) && ((midlet.unlock4 == 0) || (midlet.unlock4 == 11111)))
                    || ((selectedSample == 4) && ((midlet.unlock5 == 0) || (midlet.unlock5 == 11111)))) {


                state = 3;
                cMIDlet.fullGame = false;
                canHC = false;

            } else {

                canHC = true;
                state = 4;
                ctr = 0;

            }
        }
        // Key code 6 (0x8000) opens the options with the top row (option 2) selected.
        if ((keyPressed_Event & 0x8000) != 0) {
            state = 10;
            stateChanged = true;
            selectedMenuOption = 2;
        }
        // Key code 7 exits the app only while sample 3 is shown.
        if ((selectedSample >= 3) && ((keyPressed_Event & 0x10000) != 0)) {
            exitGame();
            midlet.onExit();
        }

    }

    private final void fillBackground() {
        g.setColor(0x4499);
        g.fillRect(0, 0, 128, 160);
    }

    /**
     * State 3, reached for a locked sample or from the confirm screen: draws the title and a
     * message chosen by cMIDlet.fullGame over the menu image. Key code 7 opens the address for
     * index 5, confirm opens the one for the current sample, and in both cases openUrl then
     * destroys the app; key code 6 goes to the confirm screen (11).
     */
    private void updateFadeState() {
        if (!hc) {
            g.setClip(0, 0, 128, 160);

            hc = true;
            if (font == null) {
                loadMenuData();
            }
            // k counts calls, so init2 is false from this state's sixth frame on; after that
            // hideNotify may move the state to 11.
            k++;
            if (k > 5) {
                init2 = false;
            }
            g.setColor(0x4499);
            g.fillRect(0, 0, 128, 160);
            title.drawFrame(g, selectedSample, 64, 120, 0, 0, 0);

            font.setFrame(0);

            if (cMIDlet.fullGame) {
                font.drawLabel(g, text(19), 64, 100, 0x3);
            } else {
                font.drawLabel(g, text(49), 64, 100, 0x3);
            }
            g.setColor(0xffffff);
            g.drawRect(63, 147, 63, 12);

            font.drawText(g, text(46), 125, 157, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (menuImage == null) {
            try {
                menuImage = Image.createImage("/menu.png");
            } catch (Exception ex) {
            }
        }
        // 36 is Graphics.BOTTOM | Graphics.LEFT (32 | 4), the same anchor as in updateMenuState.
        g.drawImage(menuImage, 0, 160, 36);

        // ctr's cycle is 2 frames, or 11 frames when canHC is false.
        int max2 = 1;
        int tmpBGHeight = 0;
        if (!canHC) {
            tmpBGHeight = 5;
            max2 = 10;
        }
        if (ctr >= max2) {
            ctr = -1;
        }
        ctr++;

        if ((keyPressed_Event & 0x10000) != 0) {
            quit = true;
            openUrl(5);
        } else if ((keyPressed_Event & 0x4020) != 0) {
            quit = true;
            openUrl(selectedSample);
        } else if ((keyPressed_Event & 0x8000) != 0) {
            state = 11;
            stateChanged = true;
        }


    }

    /**
     * State 0 asks whether to play music. Key code 7 or KEY_NUM0 turns it off, and key code 6 or
     * KEY_NUM5 turns it on; both reset the timers and go to the carousel (2) with ctr 0. If both
     * kinds arrive in one frame, the second test wins and music is on.
     */
    private final void updateWelcomeState() {
        g.setColor(0x4499);
        g.fillRect(0, 0, 128, 160);
        font.setFrame(0);

        font.drawText(g, text(1), 64, 75, Graphics.TOP | Graphics.HCENTER);

        font.setFrame(0);
        font.drawText(g, text(37), 2, 155, Graphics.BOTTOM | Graphics.LEFT);
        font.drawText(g, text(39), 126, 155, Graphics.BOTTOM | Graphics.RIGHT);


        if ((keyPressed_Event & 0x10000) != 0 || (keyPressed_Event & 1) != 0) {
            cMIDlet.musicOn = false;

            m2 = elapsedMillis = 0;
            state = 2;
            ctr = 0;
        }
        if ((keyPressed_Event & 0x8000) != 0 || (keyPressed_Event & 0x20) != 0) {
            cMIDlet.musicOn = true;

            m2 = elapsedMillis = 0;
            state = 2;
            ctr = 0;
        }

    }

    /**
     * The bar runs from x 21 to 50 + step * 45 / 10, so step 10 ends at 95, inside the frame from 20
     * to 107.
     */
    private final void drawProgress(int step) {
        fillBackground();
        font.setFrame(0);
        font.drawLabel(g, text(34), 64, 110, Graphics.VCENTER | Graphics.HCENTER);
        font.drawLabel(g, text(18), 64, 60, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0xFF0052DE);
        g.drawRect(20, 132, 87, 2);
        g.setColor(0xffffffff);
        g.drawLine(20 + 1, 132 + 1, 50 + step * 45 / 10, 132 + 1);

    }

    /**
     * State 5 shows the loading screen once its sprite exists and does one load step per frame,
     * indexed by ctr: /d2 into memory, the MIDI stream, the loading and samples sprites, the
     * font's frame rectangles and arrays, the two arrows, then the release of /d2. ctr 9 matches
     * no step. At step 10 it makes sure the record store holds the five unlock records and moves
     * to the welcome screen.
     */
    private final void updateSplashState() {
        if (loadingScreen != null) {
            loadingScreen.drawFrame(g, 0, 0, 0, 0, 0, 0);
            loadingScreen.drawFrame(g, 1, 0, 102, 0, 0, 0);

            if (font != null) {
                font.setFrame(0);
                font.drawLabel(g, text(33), 64, 135, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // load one resource step per frame
        switch (ctr++) {
            case 0:
                loadData("/d2", true);
                break;
            case 1:
                // midiStreams and players have one slot each, so sound index 0 is the only one.
                for (int i = 0; i < 1; i++) {
                    midiStreams[i] = new ByteArrayInputStream(readEntry(2 + i, false));
                }
                break;
            case 2:
                loadingScreen = new Sprite();
                loadingScreen.loadSprite(readEntry(0, false), 0);
                break;
            case 3:
                samples = new Sprite();
                samples.loadSprite(readEntry(1, false), 0);
                break;
            case 4:
                font.setFrameRect(0, 0, -1, -1);
                font.setFrameRect(1, 0, -1, -1);
                font.setFrameRect(2, 0, -1, -1);
                font.frameData = null;
                font.rectData = null;
                font.pixelData = null;

                System.gc();
                break;
            case 5:
                // Both arrows are built on the samples sprite loaded in step 3.
                leftArrow = new NumberDisplay(samples, null);
                leftArrow.setValue(0);
                break;
            case 6:
                rightArrow = new NumberDisplay(samples, null);
                rightArrow.setValue(1);
                break;
            case 7:
                unloadData();
                break;
            case 8:
                System.gc();
                break;
            case 10:
                firstUpdate = true;
                try {
                    // The 500 ms sleep blocks this thread, so no frame runs while the last loading
                    // frame is shown.
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                try {
                    RecordStore rs_0 = RecordStore.openRecordStore("DemoPack", true);

                    if (rs_0.getNumRecords() > 0) {
                        state = 0;
                    } else {
                        // first run: create the five unlock records
                        state = 0;
                        // Records are first added as zeros so that setRecord can find ids 1 to 5,
                        // then each is set to 44444 in little-endian form (bytes 0x9C, 0xAD, 0,
                        // 0); the fifth byte stays 0.
                        byte[] data_0 = new byte[5];
                        rs_0.addRecord(data_0, 0, 5);
                        rs_0.addRecord(data_0, 0, 5);
                        rs_0.addRecord(data_0, 0, 5);
                        rs_0.addRecord(data_0, 0, 5);
                        rs_0.addRecord(data_0, 0, 5);
                        data_0 = null;
                        data_0 = new byte[5];
                        unlockCode = 44444;
                        data_0[0] = (byte) (unlockCode & 0xFF);
                        data_0[1] = (byte) ((unlockCode >> 8) & 0xFF);
                        data_0[2] = (byte) ((unlockCode >> 16) & 0xFF);
                        data_0[3] = (byte) ((unlockCode >> 24) & 0xFF);
                        rs_0.setRecord(1, data_0, 0, 5);
                        rs_0.setRecord(2, data_0, 0, 5);
                        rs_0.setRecord(3, data_0, 0, 5);
                        rs_0.setRecord(4, data_0, 0, 5);
                        rs_0.setRecord(5, data_0, 0, 5);
                        data_0 = null;
                        data_0 = null;
                    }
                    rs_0.closeRecordStore();
                } catch (Exception ex) {
                    System.out.println("Exception with recordstore: " + ex);
                }

                // ctr and the countdowns are reset so the carousel starts its blink cycle at 0
                // with no pending step.
                ctr = 0;
                previousCountdown = 0;
                nextCountdown = 0;
                break;
        }
    }

    /**
     * Stops, deallocates and closes player i and clears its slot; when nothing is playing
     * (musicPlaying below 0) it does nothing. An error is printed, and if it happens before the
     * reset musicPlaying keeps its value.
     */
    public final void stopSound(int i) {
        if (musicPlaying < 0) {
            return;
        }
        try {
            players[i].stop();
            players[i].deallocate();
            musicPlaying = -1;
            players[i].close();
            players[i] = null;
        } catch (Exception E) {
            System.out.println("Stop Sound Exception" + E);
        }
    }

    /**
     * Plays a sound from the start only when music is on. Any playing sound is stopped first, the
     * stream is rewound with reset() so the same bytes can feed a new player, and the player is
     * realized, prefetched and started. musicPlaying is set only after realize succeeds.
     */
    private final void playSound(int index) {
        if (!cMIDlet.musicOn) {
            return;
        }
        try {
            stopSound(musicPlaying);
            midiStreams[index].reset();
            players[index] = Manager.createPlayer(midiStreams[index], "audio/midi");
            players[index].realize();
            musicPlaying = index;

            players[index].prefetch();
            players[index].start();
        } catch (Exception ex) {
            System.out.println("NR=" + index + "EXCEPTION " + ex);
        }
    }

    /**
     * State 4 only forwards to the main screen, which runs on the next frame.
     */
    private final void enterMainState() {
        state = 7;
    }

    /**
     * State 7 is the main screen of an unlocked sample, with its title, label and a blinking
     * text(2) prompt. Key code 7 returns to the carousel with a full redraw, confirm starts the
     * progress screen (8), and key code 6 opens the pause menu (12).
     */
    private final void updateMainState() {

        if (!hc) {
            hc = true;
            // Sample 5 switches to state 8, but this frame is still drawn as the main screen.
            if (selectedSample == 5) {
                state = 8;
            }
            if (font == null) {
                loadMenuData();
            }

            g.setClip(0, 0, 128, 160);
            g.setColor(0x4499);
            g.fillRect(0, 0, 128, 160);
            title.drawFrame(g, selectedSample, 64, 122, 0, 0, 0);

            if (menuImage == null) {
                try {
                    menuImage = Image.createImage("/menu.png");
                } catch (Exception ex) {
                }
            }
            g.drawImage(menuImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT);

            font.setFrame(0);
            String sav = "";
            sav = " 60 ";

            switch (selectedSample) {
                case 0:
                    font.drawLabel(g, text(28), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 1:
                    font.drawLabel(g, text(29), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 2:
                    font.drawLabel(g, text(30), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 3:
                    font.drawLabel(g, text(31), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 4:
                    font.drawLabel(g, text(32), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                    break;

            }

        }
        // The prompt box is 6 pixels per character plus 5, centred; for 8 characters the width is
        // 53 at x (128 - 53) >> 1 = 37. Since ctr runs 0..10 and the screen is redrawn each frame,
        // the box shows on 6 of every 11 frames.
        if (ctr >= 5) {
            font.setFrame(0);
            g.setColor(0xffffff);
            g.drawRect((128 - (5 + (6 * text(2).length()))) >> 1, 136, 5 + (6 * text(2).length()), 16);
            g.setColor(0x4499);
            g.fillRect(((129 - (5 + (6 * text(2).length()))) >> 1), 136 + 1, 4 + (6 * text(2).length()), 15);
            font.drawText(g, text(2), 64, 140, Graphics.TOP | Graphics.HCENTER);
        }


        if (ctr >= 10) {
            ctr = -1;
        }
        ctr++;


        if ((keyPressed_Event & 0x10000) != 0) {
            firstUpdate = true;
            state = 2;
            return;
        } else if ((keyPressed_Event & 0x4020) != 0) {
            state = 8;
            return;
        } else if ((keyPressed_Event & 0x8000) != 0) {
            state = 12;
            stateChanged = true;
            return;

        }
    }

    /**
     * State 9 draws frame 8 of the samples sprite on a plain background and returns to the welcome
     * screen once ctr reaches 40, about 2.6 s at 66 ms a frame when ctr starts at 0.
     */
    private final void updateHelpState() {
        if (!hc) {
            hc = true;
            if (font == null) {
                loadMenuData();
            }
            g.setClip(0, 0, 128, 160);
            g.setColor(0x4499);
            g.fillRect(0, 0, 128, 160);

            samples.drawFrame(g, 8, 64, 80, 0, 0, 3);
        }
        ctr++;
        if (ctr >= 40) {
            state = 0;
        }

    }

    /**
     * State 10, a pause menu drawn over the last image: a black band with three rows, from the top
     * text(44) for option 2, text(45) for option 1 and text(36) for option 0. 0x404 (key code 1,
     * KEY_NUM2) moves up by raising the option, and 0x900 (key code 2, KEY_NUM8) moves down, both
     * wrapping over 0..2. On confirm, 0 exits, 1 opens the about screen (13) and 2 returns to the
     * carousel; key code 7 also returns.
     */
    private final void updateOptionsState() {
        System.out.println("_menu_selection = " + selectedMenuOption);
        g.setColor(0, 0, 0);

        g.fillRect(0, 53, 128, 27 * 2);
        g.setColor(255, 255, 255);

        g.drawLine(0, 53, 128, 53);
        g.drawLine(0, 53 + 27 * 2, 128, 53 + 27 * 2);

        if (selectedMenuOption == 0) {
            g.setColor(0x4499);
            g.fillRect(14, 87, 100, 13);
        } else if (selectedMenuOption == 1) {
            g.setColor(0x4499);
            g.fillRect(14, 73, 100, 13);
        } else if (selectedMenuOption == 2) {
            g.setColor(0x4499);
            g.fillRect(14, 59, 100, 13);
        }
        if (selectedSample >= 3) {
            g.setColor(0x4499);
        }

        font.setFrame(0);
        font.drawText(g, text(36), 64, 80 + 9, Graphics.TOP | Graphics.HCENTER);
        font.drawText(g, text(45), 64, 66 + 9, Graphics.TOP | Graphics.HCENTER);
        font.drawText(g, text(44), 64, 52 + 9, Graphics.TOP | Graphics.HCENTER);

        if ((keyPressed_Event & 0x404) != 0) {

            selectedMenuOption++;
            if (selectedMenuOption > 2) {
                selectedMenuOption = 0;
            }
        }
        if ((keyPressed_Event & 0x900) != 0) {
            selectedMenuOption--;
            if (selectedMenuOption < 0) {
                selectedMenuOption = 2;
            }
        }

        if ((keyPressed_Event & 0x10000) != 0) {
            firstUpdate = true;
            state = 2;
        }
        if ((keyPressed_Event & 0x4020) != 0) {
            if (selectedMenuOption == 0) {
                exitGame();
                midlet.onExit();
            } else if (selectedMenuOption == 1) {
                firstUpdate = true;
                state = 13;

            } else if (selectedMenuOption == 2) {
                firstUpdate = true;
                state = 2;
            }
            return;
        }


    }

    /**
     * State 13 shows text(47), the MIDlet-Version attribute and text(48) as one label; key code 7
     * returns to the carousel with a full redraw.
     */
    private final void updateOptionsAboutState() {
        g.setColor(0x4499);
        g.fillRect(0, 0, 128, 160);

        String about = text(47) + cMIDlet.appInstance.getAppProperty("MIDlet-Version") + text(48);

        font.drawLabel(g, about, 64, 80, Graphics.VCENTER | Graphics.HCENTER);

        font.drawText(g, text(41), 126, 155, Graphics.BOTTOM | Graphics.RIGHT);

        if ((keyPressed_Event & 0x10000) != 0) {
            firstUpdate = true;
            state = 2;
            return;

        }

    }

    /**
     * State 11, reached from state 3: two rows over a black band, text(44) above and text(36)
     * below, where exitSelected true marks the lower row. Any key in 0xd04 (key codes 1 and 2,
     * KEY_NUM2, KEY_NUM8) toggles the choice. Confirm on the lower row exits and on the upper row
     * returns to state 3; key code 7 also returns, without setting firstUpdate.
     */
    private final void updateConfirmState() {
        g.setColor(0x4499);
        g.fillRect(0, 126, 128, 34);
        g.setColor(0, 0, 0);

        g.fillRect(0, 53 + 18, 128, 27 * 2);
        g.setColor(255, 255, 255);

        g.drawLine(0, 53 + 18, 128, 53 + 18);
        g.drawLine(0, 53 + 18 + 27 * 2, 128, 53 + 18 + 27 * 2);
        if (exitSelected) {
            g.setColor(0x4499);
            g.fillRect(14, 80 + 19, 100, 13);
        } else {
            g.setColor(0x4499);
            g.fillRect(14, 52 + 33, 100, 13);
        }

        font.setFrame(0);
        font.drawText(g, text(36), 64, 80 + 21, Graphics.TOP | Graphics.HCENTER);
        font.drawText(g, text(44), 64, 52 + 35, Graphics.TOP | Graphics.HCENTER);

        if ((keyPressed_Event & 0xd04) != 0) {
            exitSelected = !exitSelected;
        }

        if ((keyPressed_Event & 0x4020) != 0) {

            if (exitSelected) {
                exitGame();

                midlet.onExit();
                return;
            } else {

                firstUpdate = true;
                state = 3;
            }

        } else if ((keyPressed_Event & 0x10000) != 0) {
            state = 3;
        }
    }

    /**
     * selectedMainOption wraps over 0..2. Option 0 is the top row at y 80 and option 2 the bottom
     * row at y 108. Keys in 0x900 move down and keys in 0x404 move up.
     */
    private final void updateMainOptionsState() {
        g.setColor(0, 0, 0);
        g.fillRect(0, 53 + 22, 128, 27 * 2);
        g.setColor(255, 255, 255);
        g.drawLine(0, 53 + 22, 128, 53 + 22);
        g.drawLine(0, 53 + 22 + 27 * 2, 128, 53 + 22 + 27 * 2);
        if (selectedMainOption == 0) {
            g.setColor(0x4499);
            g.fillRect(14, 80, 100, 13);
        } else if (selectedMainOption == 1) {
            g.setColor(0x4499);
            g.fillRect(14, 94, 100, 13);
        } else if (selectedMainOption == 2) {
            g.setColor(0x4499);
            g.fillRect(14, 108, 100, 13);
        }
        font.setFrame(0);
        font.drawText(g, text(5), 64, 80 + 16, Graphics.TOP | Graphics.HCENTER);
        font.drawText(g, text(44), 64, 52 + 30, Graphics.TOP | Graphics.HCENTER);
        font.drawText(g, text(36), 64, 80 + 30, Graphics.TOP | Graphics.HCENTER);

        if ((keyPressed_Event & 0x900) != 0) {
            if (selectedMainOption == 2) {
                selectedMainOption = 0;
            } else {
                selectedMainOption++;
            }
        }
        if ((keyPressed_Event & 0x404) != 0) {
            if (selectedMainOption == 0) {
                selectedMainOption = 2;
            } else {
                selectedMainOption--;
            }
        }

        // Confirm: option 2 (text(36), bottom) exits the app, 1 (text(5)) returns to the carousel
        // with a full redraw, and 0 (text(44), top) resumes the main screen; key code 7 also
        // resumes it.
        if ((keyPressed_Event & 0x4020) != 0) {
            if (selectedMainOption == 2) {

                exitGame();

                midlet.onExit();

            } else if (selectedMainOption == 1) {
                firstUpdate = true;
                state = 2;
            } else {
                state = 7;
            }
            return;

        } else if ((keyPressed_Event & 0x10000) != 0) {

            state = 7;
            return;
        }

    }

    /**
     * State 8 fills a progress bar at step ctr * 10 / 175, so from ctr 0 it takes 176 frames,
     * about 11.6 s; ctr 88 gives step 5 and a bar ending at x 72. Once ctr passes 175, it writes
     * the next unlock code for samples 0 to 2 and calls the midlet's save for that slot, while
     * sample 3 ends through midlet.onQuit.
     */
    private final void updateIntroState() {

        drawProgress(ctr * 10 / 175);
        ctr++;
        if (ctr <= 175) {
            return;
        }
        int param = 0;
        drawProgress(10);
        // step the unlock code for the chosen sample down one level
        switch (selectedSample) {
            case 0:
                try {
                    RecordStore rs_0 = RecordStore.openRecordStore("DemoPack", true);
                    if (midlet.unlock1 == 44444) {
                        unlockCode = 33333;
                    } else if (midlet.unlock1 == 33333) {
                        unlockCode = 22222;
                    } else if (midlet.unlock1 == 22222) {
                        unlockCode = 11111;
                    } else if (midlet.unlock1 == 11111) {
                        unlockCode = param;
                    } else {
                        unlockCode = param;
                    }
                    if (unlockCode != param) {
                        midlet.unlock1 = 60000;
                    } else {
                        midlet.unlock1 = param;
                    }
                    // Same 4-byte little-endian layout that run() reads back; the fifth byte is
                    // left 0.
                    byte[] data_0 = new byte[5];
                    data_0[0] = (byte) (unlockCode & 0xFF);
                    data_0[1] = (byte) ((unlockCode >> 8) & 0xFF);
                    data_0[2] = (byte) ((unlockCode >> 16) & 0xFF);
                    data_0[3] = (byte) ((unlockCode >> 24) & 0xFF);
                    rs_0.setRecord(1, data_0, 0, 5);
                    data_0 = null;
                    rs_0.closeRecordStore();
                } catch (Exception ex) {
                    System.out.println("Exception with recordstore: " + ex);
                }
                midlet.saveSlot1();
                break;
            case 1:
                try {
                    RecordStore rs_0 = RecordStore.openRecordStore("DemoPack", true);
                    if (midlet.unlock2 == 44444) {
                        unlockCode = 33333;
                    } else if (midlet.unlock2 == 33333) {
                        unlockCode = 22222;
                    } else if (midlet.unlock2 == 22222) {
                        unlockCode = 11111;
                    } else if (midlet.unlock2 == 11111) {
                        unlockCode = param;
                    } else {
                        unlockCode = param;
                    }
                    if (unlockCode != param) {
                        midlet.unlock2 = 60000;
                    } else {
                        midlet.unlock2 = param;
                    }
                    byte[] data_0 = new byte[5];
                    data_0[0] = (byte) (unlockCode & 0xFF);
                    data_0[1] = (byte) ((unlockCode >> 8) & 0xFF);
                    data_0[2] = (byte) ((unlockCode >> 16) & 0xFF);
                    data_0[3] = (byte) ((unlockCode >> 24) & 0xFF);
                    rs_0.setRecord(2, data_0, 0, 5);
                    data_0 = null;
                    rs_0.closeRecordStore();
                } catch (Exception ex) {
                    System.out.println("Exception with recordstore: " + ex);
                }
                midlet.saveSlot2();
                break;
            case 2:
                try {
                    RecordStore rs_0 = RecordStore.openRecordStore("DemoPack", true);

                    if (midlet.unlock3 == 44444) {
                        unlockCode = 33333;
                    } else if (midlet.unlock3 == 33333) {
                        unlockCode = 22222;
                    } else if (midlet.unlock3 == 22222) {
                        unlockCode = 11111;
                    } else if (midlet.unlock3 == 11111) {
                        unlockCode = param;
                    } else {
                        unlockCode = param;
                    }
                    if (unlockCode != param) {
                        midlet.unlock3 = 60000;
                    } else {
                        midlet.unlock3 = param;
                    }

                    byte[] data_0 = new byte[5];
                    data_0[0] = (byte) (unlockCode & 0xFF);
                    data_0[1] = (byte) ((unlockCode >> 8) & 0xFF);
                    data_0[2] = (byte) ((unlockCode >> 16) & 0xFF);
                    data_0[3] = (byte) ((unlockCode >> 24) & 0xFF);
                    rs_0.setRecord(3, data_0, 0, 5);
                    data_0 = null;
                    rs_0.closeRecordStore();
                } catch (Exception ex) {
                    System.out.println("Exception with recordstore: " + ex);
                }
                midlet.saveSlot3();
                break;
            case 3:
                quit = true;
                midlet.onQuit(selectedSample);
                return;
            case 4:
                break;
        }
    }

    /**
     * Picks an address from an app descriptor attribute for the given index, with a built-in
     * default when the attribute is missing, asks the platform to open it, and then destroys the
     * app. Index 4 keeps the empty string, and index 3, 5 and any other index use the same
     * attribute. A failed request is printed, and destroyApp runs either way.
     */
    private final void openUrl(int selected) {
        String UrlStr = "";
        switch (selected) {
            case 0:
                try {
                    UrlStr = ((MIDlet) cMIDlet.appInstance).getAppProperty("URL-PPTT");
                    if (UrlStr != null) {
                        break;
                    }
                    UrlStr = "http://ads.example/redir/?from=JKBX&game=PPTT&op=SPMV";
                } catch (Exception ex) {
                }
                break;
            case 1:
                try {
                    UrlStr = ((MIDlet) cMIDlet.appInstance).getAppProperty("URL-KK");

                    if (UrlStr != null) {
                        break;
                    }
                    UrlStr = "http://ads.example/redir/?from=JKBX&game=ASP2&op=SPMV";
                } catch (Exception ex) {
                }
                break;
            case 2:
                try {
                    UrlStr = ((MIDlet) cMIDlet.appInstance).getAppProperty("URL-ASP2");

                    if (UrlStr != null) {
                        break;
                    }
                    UrlStr = "http://ads.example/redir/?from=JKBX&game=KIKO&op=SPMV";
                } catch (Exception ex) {
                }
                break;
            case 3:
                try {
                    UrlStr = ((MIDlet) cMIDlet.appInstance).getAppProperty("URL-OPERATOR");

                    if (UrlStr != null) {
                        break;
                    }
                    UrlStr = "http://ads.example/redir/?from=JKBX&op=SPMV";
                } catch (Exception ex) {
                }
                break;
            case 4:
                break;
            case 5:
                try {
                    UrlStr = ((MIDlet) cMIDlet.appInstance).getAppProperty("URL-OPERATOR");

                    if (UrlStr != null) {
                        break;
                    }
                    UrlStr = "http://ads.example/redir/?from=JKBX&op=SPMV";
                } catch (Exception ex) {
                }
                break;
            default:
                try {
                    UrlStr = ((MIDlet) cMIDlet.appInstance).getAppProperty("URL-OPERATOR");
                    if (UrlStr != null) {
                        break;
                    } else {
                        UrlStr = "http://ads.example/redir/?from=JKBX&op=SPMV";
                    }
                } catch (Exception ex) {
                }
                break;
        }
        try {
            Thread.sleep(10);
            ((MIDlet) cMIDlet.appInstance).platformRequest(UrlStr);
        } catch (Exception e) {
            System.out.println("Exception " + e + " in cGame.Shop_Update");
        }
        cMIDlet.appInstance.destroyApp(true);
    }
}
