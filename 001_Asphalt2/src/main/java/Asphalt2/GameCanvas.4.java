package Asphalt2;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole game state in static fields and loads and releases sprites, texts, cars, track
 * and road data from the pack files.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  static int[] indexOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
  static Graphics graphics;
  static InputStream packStream;
  static Image bufferImage;
  static int mode;
  static long startTime;
  static long lastTime;
  static boolean paused;
  static boolean running;
  static int[] settings;
  static int[] keyBuffer;
  static int[] scores;
  static int[][][] carData;
  static String[] labels;
  static Image[] icons;
  static boolean reloadCars;
  static boolean soundOn;
  static boolean vibrationOn;
  static boolean loaded;
  static int screenWidth;
  static int screenHeight;
  static int menuIndex;
  static int unlockedCount;
  static int selection;
  static int[] colors;
  static int lastAction;
  static int viewWidth;
  static int frameCount;
  static int level;
  static int tick;
  static SpritePart[] sprites;
  static Image[][] images;
  static byte[][] spriteData;
  static int[][] objectWidths;
  static int[][] objectHeights;
  static int[][] objectPivotX;
  static int[][] objectPivotY;
  static int[][] objectFrameFlags;
  static int[][][] objectModules;
  static Image[][][] objectImages;
  static short[] lookupTable;
  static Painter painter;
  static Painter hudPainter;
  static int scroll;
  static byte[][] texts;
  static int speedScale;
  static int[] trackHeader;
  static int skyColor;
  static int roadColor;
  static int roadEdgeColor;
  static int grassColor;
  static int horizonY;
  static Image[][] roadImages;
  static int roadImageSize;
  static int roadStep;
  static int roadMode;
  static int markColor;
  static int stripeColor;
  static int borderColor;
  static int roadLength;
  static int roadWidth;
  static int roadHeight;
  static int lineColor;
  static int shadowColor;
  static int fogColor;
  static byte laneCount;
  static int roadMargin;
  static int laneWidth;
  static int firstLaneOffset;
  static int activeLaneCount;
  static int forwardLaneCount;
  static int reverseLaneMask;
  static int laneMask;
  static byte[] laneStates;
  static int segmentCount;
  static byte[] segmentCurves;
  static byte[] segmentSlopes;
  static byte[] segmentKinds;
  static boolean hasDivider;
  static short eventCount;
  static byte[] eventSizes;
  static short[][][] eventCommands;
  static int[] eventTimes;
  static byte[][] objectSprites;
  static byte[][] objectExtraSprites;
  static int[] objectPositions;
  static int[] objectSpeeds;
  static int[] objectOffsets;
  static byte[] objectFlags;
  static byte[] objectLanes;
  static short triggerCount;
  static byte[] triggerObjects;
  static short[] triggerPositions;
  static short[] segmentObjects;
  static int markLength;
  static int markGap;
  static int markWidth;
  static int markOffset;
  static int bandCount;
  static int[] bandColors;
  static short[] bandStarts;
  static short[] bandEnds;
  static int sideColor;
  static int sideStripeColor;
  static int barrierColor;
  static int barrierStripeColor;
  static int lampColor;
  static int barrierHeight;
  static int sideStripeWidth;
  static int sideWidth;
  static int[] gradeTopSpeeds;
  static int[] gradeAccelerations;
  static int[] gradeOffsets;
  static byte opponentCount;
  static boolean raceFinished;
  static boolean raceStarted;
  static byte[] carIconOffsets = { 15, 15, 15, 15, 9, 15, 11, 13 };
  static int[] carPrices = { 0, 0, 5000, 60000, 120000, 200000, 300000, 500000 };
  static byte[][] spriteGroups = { { 55, 56, 57, 58 }, { 59, 60, 61, 62 }, { 63, 64 }, { 65, 66, 67, 68 }, { 69, 70, 71, 72 },
      { 73, 74, 75, 76 }, { 77, 78, 79 }, { 81, 80 }, { 83, 82 }, { 84, 85 } };

  /**
   * Runs one loading step per group number. Groups 7 and anything above 18 do nothing. full
   * controls whether the sprites, texts and stage kept across a partial release are rebuilt.
   */
  static final void loadSpriteGroup(int group, boolean full)
  {
    switch (group)
    {
    case 0:
      loadSprite("/SPRITE.pak", 1);

      break;
    case 1:
      loadSprite("/SPRITE.pak", 2);
      loadSprite("/SPRITE.pak", 3);

      break;
    case 2:
      loadSprite("/SPRITE.pak", 4);

      break;
    case 3:
      loadSprite("/SPRITE.pak", 40);

      break;
    case 4:
      loadSprite("/SPRITE.pak", 41);

      break;
    case 5:
      loadSprite("/SPRITE.pak", 42);

      break;
    case 6:
      loadSprite("/SPRITE.pak", 51);

      break;
    case 8:
      loadSprite("/SPRITE.pak", 52);
      loadSprite("/SPRITE.pak", 53);
      loadSprite("/SPRITE.pak", 54);

      break;
    case 9:
      for (int set = 0; set < 2; set++) {
        for (int k = 0; k < spriteGroups[set].length; k++)
          loadSprite("/SPRITE.pak", spriteGroups[set][k]);
      }
      loadSprite("/SPRITE.pak", 112);

      break;
    case 10:
      if (full) {
        sprites[0] = new SpritePart(0);
        sprites[1] = new SpritePart(1);
        sprites[2] = new SpritePart(2);
        sprites[3] = new SpritePart(3);
      }
      sprites[4] = new SpritePart(4);
      // Without full, this relies on sprites[0] and sprites[3] from an earlier full load.
      painter.sprite = sprites[0];
      hudPainter.sprite = sprites[3];

      break;
    case 11:
      for (int n = 0; n < 2; n++) {
        sprites[(5 + n)] = new SpritePart(5 + n);
      }
      sprites[41] = new SpritePart(41);

      break;
    case 12:
      if (full) {
        texts = loadTexts(0);
      }

      break;
    case 13:
      if (full) {
        loadStage(2);
      }

      break;
    case 14:
      loadCars();

      if (reloadCars) {
        initCars();
        placeCars(true);
      }
      break;
    case 15:
      closePack();
      System.gc();

      break;
    case 16:
      createSpriteImage(40, 0, 3);
      createSpriteImage(40, 1, 3);
      createSpriteImage(40, 2, 3);

      break;
    case 17:
      // Every draw until graphics is restored targets the 128x20 label image.
      Graphics previous = graphics;
      int car = 0;
      Image label = Image.createImage(128, 20);
      graphics = label.getGraphics();
      // car is fixed at 0, so only the first car's label is built. It shows the icon once any car
      // is unlocked and the price text otherwise.
      if (car < unlockedCount)
      {
        createSpriteImage(4 + car, 0, 1);
        drawImageAt(images[(4 + car)][0], 0, 0 - carIconOffsets[car], 20);
        freeSprite(4 + car);
      }
      else
      {
        graphics.setColor(0);
        fillBox(0, 0, 128, 20);
        // Needs texts from group 12.
        String price = new StringBuffer().append(new String(texts[93])).append(" ").append(carPrices[car]).append(" $").toString();

        painter.sprite = sprites[0];
        painter.palette = 0;
        drawText(price, 0, 64, 8, 3);
      }

      // The label replaces frame 0 of the car sprite, and its raw data is dropped.
      images[(4 + car)][0] = label;
      spriteData[(4 + car)] = null;
      graphics = previous;


      break;
    case 18:
      createSpriteImage(2, 0, 1);
      createSpriteImage(3, 0, 1);
      createSpriteImage(42, 0, 1);
      createSpriteImage(51, 0, 3);
      createSpriteImage(51, 1, 3);
      createSpriteImage(51, 2, 3);
      createSpriteImage(41, 0, 3);
      createSpriteImage(41, 1, 3);
      createSpriteImage(41, 2, 3);
      // The raw data of 41 and 51 is dropped only after their last frames are built. Sprites 2, 3
      // and 42 keep theirs.
      spriteData[41] = null;
      spriteData[51] = null;
    }
  }

  /**
   * Without full, sprites 0 to 3, the texts and the cleanup step survive. This matches
   * loadSpriteGroup skipping their reload when full is false. sprites[0] is never released here.
   */
  static final void releaseSprites(boolean full)
  {
    if (full) {
      cleanup();
    }
    painter.buffer = null;
    painter.sprite = null;
    hudPainter.buffer = null;
    hudPainter.sprite = null;
    if (full)
    {
      if (sprites[1] != null) {
        sprites[1].release();
        sprites[1] = null;
      }
      if (sprites[2] != null) {
        sprites[2].release();
        sprites[2] = null;
      }
      if (sprites[3] != null) {
        sprites[3].release();
        sprites[3] = null;
      }
    }
    if (sprites[4] != null) {
      sprites[4].release();
      sprites[4] = null;
    }
    for (int n = 0; n < 2; n++) {
      if (sprites[(5 + n)] != null) {
        sprites[(5 + n)].release();
        sprites[(5 + n)] = null;
      }
    }
    if (sprites[41] != null) {
      sprites[41].release();
      sprites[41] = null;
    }

    freeSprite(1);
    freeSprite(2);
    freeSprite(3);
    freeSprite(51);
    freeSprite(42);
    freeSprite(40);
    freeSprite(41);
    for (int n = 0; n < 3; n++) {
      freeSprite(52 + n);
    }
    for (int n = 0; n < 8; n++) {
      freeSprite(4 + n);
    }
    for (int set = 0; set < 2; set++) {
      for (int k = 0; k < spriteGroups[set].length; k++) {
        freeSprite(spriteGroups[set][k]);
      }
    }
    if (carData != null)
    {
      // Two cars, matching loadCars.
      for (int car = 0; car < 2; car++) {
        if (carData[car] != null) {
          for (int row = 0; row < carData[car].length; row++) {
            carData[car][row] = null;
          }
          carData[car] = null;
        }
      }
      carData = null;
    }

    if (full)
    {
      // This must run before the loop below clears all spriteData, since it still builds from
      // sprite 40.
      if (spriteData[40] != null) {
        createSpriteImage(40, 3, 1);
      }
      releaseText();
      painter.sprite = sprites[0];
      painter.palette = 0;
    }
    for (int n = 0; n < spriteData.length; n++)
      spriteData[n] = null;
    System.gc();
  }

  /**
   * A truncated entry leaves the remaining rows of that car null, because the exception is
   * swallowed.
   */
  static final void loadCars()
  {
    carData = new int[2][][];

    loadPack("/CAR.pak");
    for (int car = 0; car < 2; car++)
    {
      carData[car] = new int[34][];
      seekEntry(car);
      try
      {
        skipBytes(23);
        carData[car][0] = new int[7];
        carData[car][0][0] = readWord();
        // Unpacks bits 15-12, 11-10 and 9-0. For example, 0x5C2A gives 5, 3 and 42.
        int packed = readWord();
        carData[car][0][1] = ((packed & 0xF000) >> 12);
        carData[car][0][2] = ((packed & 0xC00) >> 10);
        carData[car][0][3] = (packed & 0x3FF);
        carData[car][0][4] = readByte();
        carData[car][0][5] = readWord();
        for (int row = 1; row < 33; row++)
        {
          carData[car][row] = new int[3];
          for (int col = 0; col < 3; col++) {
            carData[car][row][col] = readWord();
          }
        }
        int colorCount = readUnsignedByte();
        carData[car][0][6] = colorCount;
        carData[car][33] = new int[colorCount];
        // opaque RGB colors, one byte per channel
        for (int n = 0; n < colorCount; n++)
          carData[car][33][n] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      }
      catch (Exception e)
      {
      }
    }
    closePack();
  }

  static final byte[][] loadTexts(int entry) {
    byte[][] result = (byte[][])null;
    loadPack("/TEXT.pak");
    seekEntry(entry);
    try {
      // Counts and lengths are read as signed shorts. A value above 32767 turns negative, the
      // allocation throws, and a null or partly filled array is returned.
      short count = (short)readWord();
      result = new byte[count][];
      for (int n = 0; n < count; n++) {
        byte[] text = new byte[(short)readWord()];
        readBytes(text, text.length);
        result[n] = text;
      }
    }
    catch (Exception e)
    {
    }
    closePack();
    return result;
  }

  static final void releaseText() {
    if (texts != null) {
      for (int n = 0; n < texts.length; n++) {
        texts[n] = null;
      }
      texts = (byte[][])null;
    }
  }

  /**
   * Reads one track entry strictly in file order. Every read consumes bytes, so moving, adding or
   * dropping a read shifts every later field. Any exception ends the load silently, leaving later
   * fields at their old values and the race flags at the end unreset.
   */
  static final void loadTrack(int entry) {
    loadPack("/TRACK.pak");
    seekEntry(entry);
    trackHeader = new int[6];
    try {
      trackHeader[0] = readUnsignedByte();
      skyColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      roadColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      roadEdgeColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      grassColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      horizonY = readWord();
      trackHeader[1] = readUnsignedByte();
      trackHeader[2] = readUnsignedByte();
      trackHeader[3] = readWord();
      trackHeader[4] = readWord();
      trackHeader[5] = readWord();
      markColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      stripeColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      borderColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      roadWidth = readWord();
      roadHeight = readWord();
      roadLength = readWord();
      lineColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      shadowColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      // Bit 7 flags the divider, and the low seven bits give the lane count.
      byte laneInfo = (byte)readUnsignedByte();
      laneCount = ((byte)(laneInfo & 0x7F));
      hasDivider = ((laneInfo & 0x80) != 0);
      laneStates = new byte[laneCount];

      byte laneBits = (byte)readUnsignedByte();

      // The margin is 16% of the road width, and lanes share twice the rest. For example, width
      // 500 gives margin 80 and three lanes of 420*2/3 = 280. A lane count of 0 divides by zero
      // and ends the load.
      roadMargin = roadWidth * 16 / 100;
      laneWidth = ((roadWidth - roadMargin) * 2 / laneCount);
      if (laneCount == 2)
        firstLaneOffset = (-laneWidth);
      else if (laneCount == 3)
        firstLaneOffset = (-laneWidth - laneWidth / 2);
      else if (laneCount == 4) {
        firstLaneOffset = (-2 * laneWidth);
      }
      // Shifts from the left lane edge to its centre. For three lanes of 280 this gives -420 + 140
      // = -280, so the centres sit at -280, 0 and 280.
      firstLaneOffset += laneWidth / 2;

      // high nibble and low nibble are per-lane bit masks
      reverseLaneMask = ((byte)((laneBits & 0xF0) >>> 4) & 0xF);

      laneMask = ((byte)(laneBits & 0xF));

      // Both counts only look at the first laneCount bits. For example, laneBits 0x2B with four
      // lanes gives reverse 0010 and mask 1011, so 3 lanes are active and 2 of them run forward.
      activeLaneCount = 0;
      forwardLaneCount = 0;

      for (int lane = 0; lane < laneCount; lane++) {
        if ((laneMask >> lane & 0x1) == 1) {
          activeLaneCount++;
        }
      }

      for (int lane = 0; lane < laneCount; lane++) {
        if (((laneMask & ~reverseLaneMask) >> lane & 0x1) == 1) {
          forwardLaneCount++;
        }
      }

      fogColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      segmentCount = readWord();
      segmentCurves = new byte[segmentCount];
      segmentSlopes = new byte[segmentCount];
      segmentKinds = new byte[segmentCount];
      for (int seg = 0; seg < segmentCount; seg++) {
        // Stored times four in a byte, so only file values from -32 to 31 keep their sign and
        // size.
        segmentCurves[seg] = (byte)(readByte() << 2);
        segmentSlopes[seg] = (byte)(readByte() << 2);
        segmentKinds[seg] = (byte)readByte();
      }

      sideColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      sideStripeColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      barrierColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      barrierStripeColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      lampColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      sideWidth = readWord();
      sideStripeWidth = readWord();
      barrierHeight = readWord();
      markLength = readWord();
      markGap = readWord();
      markWidth = readWord();
      markOffset = readWord();
      bandCount = readWord();
      // With no bands, the band arrays are null and readers must check for that.
      if (bandCount != 0) {
        bandColors = new int[bandCount];
        bandStarts = new short[bandCount];
        bandEnds = new short[bandCount];
        for (int band = 0; band < bandCount; band++) {
          bandColors[band] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

          bandStarts[band] = readShort();
          bandEnds[band] = readShort();
        }
      }
      else
      {
        bandColors = null;
        bandStarts = null;
        bandEnds = null;
      }

      int objectCount = readWord();
      objectPositions = new int[objectCount];
      objectSpeeds = new int[objectCount];
      objectOffsets = new int[objectCount];

      objectFlags = new byte[objectCount];
      objectLanes = new byte[objectCount];

      objectSprites = new byte[objectCount][];
      objectExtraSprites = new byte[objectCount][];

      for (int obj = 0; obj < objectCount; obj++)
      {
        byte spriteA = (byte)readUnsignedByte();
        byte spriteB = (byte)readUnsignedByte();

        byte spriteC = (byte)readUnsignedByte();
        byte extraA = (byte)readUnsignedByte();
        byte extraB = (byte)readUnsignedByte();
        byte extraC = (byte)readUnsignedByte();

        // -1 marks an absent sprite
        if (spriteA != -1) {
          objectSprites[obj] = new byte[3];
          objectSprites[obj][0] = ((byte)spriteA);
          objectSprites[obj][1] = ((byte)spriteB);
          objectSprites[obj][2] = ((byte)spriteC);
        }

        if ((extraA != -1) || (extraB != -1) || (extraC != -1)) {
          objectExtraSprites[obj] = new byte[3];
          objectExtraSprites[obj][0] = ((byte)extraA);
          objectExtraSprites[obj][1] = ((byte)extraB);
          objectExtraSprites[obj][2] = ((byte)extraC);
        }

        objectPositions[obj] = readWord();
        objectSpeeds[obj] = readWord();
        objectOffsets[obj] = readWord();

        objectFlags[obj] = (byte)readByte();
        objectLanes[obj] = (byte)readByte();

        // Rescales each object speed by 640*512/(speedScale*100). For example, speed 100 with
        // speedScale 320 gives 100*327680/32000 = 1024. speedScale must be set before this runs;
        // zero throws and ends the load. Speeds of 6554 and above overflow int in the product.
        objectSpeeds[obj] = (objectSpeeds[obj] * 640 * 512 / (speedScale * 100));
      }

      eventCount = readShort();
      eventSizes = new byte[eventCount];
      eventCommands = new short[eventCount][][];
      eventTimes = new int[eventCount];
      for (int ev = 0; ev < eventCount; ev++) {
        eventSizes[ev] = (byte)readByte();
        eventCommands[ev] = new short[eventSizes[ev]][];
        eventTimes[ev] = readWord();

        for (int cmd = 0; cmd < eventSizes[ev]; cmd++) {
          // Command codes 0 to 4 carry 3 bytes, 4, 6, 4 and 2 words respectively. Any other code
          // reads no operands and leaves its slot null.
          byte command = (byte)readByte();
          if (command == 0)
          {
            eventCommands[ev][cmd] = new short[4];
            eventCommands[ev][cmd][0] = (short)command;
            eventCommands[ev][cmd][1] = (short)readUnsignedByte();
            eventCommands[ev][cmd][2] = (short)readUnsignedByte();
            eventCommands[ev][cmd][3] = (short)readUnsignedByte();
          } else if (command == 1)
          {
            eventCommands[ev][cmd] = new short[5];
            eventCommands[ev][cmd][0] = (short)command;
            eventCommands[ev][cmd][1] = (short)readWord();
            eventCommands[ev][cmd][2] = (short)readWord();
            eventCommands[ev][cmd][3] = (short)readWord();
            eventCommands[ev][cmd][4] = (short)readWord();
          } else if (command == 2)
          {
            eventCommands[ev][cmd] = new short[7];
            eventCommands[ev][cmd][0] = (short)command;
            eventCommands[ev][cmd][1] = (short)readWord();
            eventCommands[ev][cmd][2] = (short)readWord();
            eventCommands[ev][cmd][3] = (short)readWord();
            eventCommands[ev][cmd][4] = (short)readWord();
            eventCommands[ev][cmd][5] = (short)readWord();
            eventCommands[ev][cmd][6] = (short)readWord();
          } else if (command == 3)
          {
            eventCommands[ev][cmd] = new short[5];
            eventCommands[ev][cmd][0] = (short)command;
            eventCommands[ev][cmd][1] = (short)readWord();
            eventCommands[ev][cmd][2] = (short)readWord();
            eventCommands[ev][cmd][3] = (short)readWord();
            eventCommands[ev][cmd][4] = (short)readWord();
          } else if (command == 4)
          {
            eventCommands[ev][cmd] = new short[3];
            eventCommands[ev][cmd][0] = (short)command;
            eventCommands[ev][cmd][1] = (short)readWord();
            eventCommands[ev][cmd][2] = (short)readWord();
          }
        }
      }

      triggerCount = (short)readWord();
      triggerObjects = new byte[triggerCount];
      triggerPositions = new short[triggerCount];
      for (int trig = 0; trig < triggerCount; trig++) {
        triggerObjects[trig] = ((byte)readUnsignedByte());
        triggerPositions[trig] = ((short)readWord());
      }

      segmentObjects = new short[segmentCount];
      for (int seg = 0; seg < segmentCount; seg++) {
        short code = (short)readWord();
        // A top nibble of 6 (0x6000) marks a trigger reference whose low 11 bits index
        // triggerObjects, read unsigned. In settings[2] modes 1 and 3, the reference is kept only
        // when the object's extra kind is 0 or 1; otherwise the segment gets 0. Such an object
        // must have an extra triple, or the load ends here.
        if ((code & 0xF000) == 24576) {
          int obj = triggerObjects[(code & 0x7FF)] & 0xFF;
          byte extraKind = objectExtraSprites[obj][2];
          if (((settings[2] != 1) && (settings[2] != 3)) || (extraKind == 0) || (extraKind == 1))
            segmentObjects[seg] = code;
          else
            segmentObjects[seg] = 0;
        }
        else segmentObjects[seg] = code;

      }

      // The first five slots are reserved. Object n lives at slot 5 + n, matching
      // buildObjectSprite.
      objectImages = new Image[(5 + objectCount)][][];
      objectModules = new int[5 + objectCount][][];
      objectWidths = new int[5 + objectCount][];
      objectHeights = new int[5 + objectCount][];
      objectPivotX = new int[5 + objectCount][];
      objectPivotY = new int[5 + objectCount][];
      objectFrameFlags = new int[5 + objectCount][];

      opponentCount = (byte)readUnsignedByte();
      // There are two more rows than opponents; the last two keep zeros.
      Racer.params = new int[opponentCount + 2][];
      for (int n = 0; n < opponentCount + 2; n++) {
        Racer.params[n] = new int[7];
      }

      // The file order is 0, 1, 2, 5, 3; slot 4 copies 5 and slot 6 starts at -1.
      for (int n = 0; n < opponentCount; n++) {
        Racer.params[n][0] = readUnsignedByte();
        Racer.params[n][1] = readWord();
        Racer.params[n][2] = readUnsignedByte();
        Racer.params[n][5] = readUnsignedByte();
        Racer.params[n][3] = readWord();
        Racer.params[n][4] = Racer.params[n][5];
        Racer.params[n][6] = -1;
        // Percent becomes 1/256 units; for example, 75 becomes 192.
        Racer.params[n][0] = ((short)((Racer.params[n][0] << 8) / 100));
        Racer.params[n][2] *= 1000;
      }

      // These tables are fixed, not read from the file.
      gradeTopSpeeds = new int[3];
      gradeTopSpeeds[0] = 76800;
      gradeTopSpeeds[1] = 69120;
      gradeTopSpeeds[2] = 64000;

      gradeAccelerations = new int[3];
      gradeAccelerations[0] = 32768;
      gradeAccelerations[1] = 29184;
      gradeAccelerations[2] = 26880;

      gradeOffsets = new int[3];
      gradeOffsets[0] = 0;
      gradeOffsets[1] = 1024;
      gradeOffsets[2] = 2048;

      raceFinished = false;
      raceStarted = false;
    }
    catch (Exception e)
    {
    }
    closePack();
  }

  /**
   * After a build pass objectSprites is null, so any later call throws until loadTrack runs again.
   * Prepare and attach calls happen only in the non-build pass.
   */
  static final void loadTrackObjects(boolean build) {
    int[] objectParams = new int[1];
    if (build)
    {
      for (int obj = 0; obj < objectSprites.length; obj++) {
        if (objectSprites[obj] != null)
        {
          byte spriteId = objectSprites[obj][1];
          if (images[spriteId][0] == null)
          {
            createSpriteImage(spriteId, 0, 1);
            spriteData[spriteId] = null;
          }
        }
      }
      System.gc();
    }
    for (int obj = 0; obj < objectSprites.length; obj++)
    {
      if (objectSprites[obj] != null)
      {
        byte imageId = objectSprites[obj][0];
        byte spriteId = objectSprites[obj][1];
        byte param = objectSprites[obj][2];

        if (build) {
          objectParams[0] = param;
          buildObjectSprite(5 + obj, imageId, spriteId, objectParams, 0);
        }
        else {
          prepareSprite(spriteId, true, -1);
          attachSprite(imageId, null);
        }
        // Extra sprites are used only when flag bit 1 is set and the extra triple exists.
        if (((objectFlags[obj] & 0x2) != 0) && (objectExtraSprites[obj] != null))
        {
          byte extraImageId = objectExtraSprites[obj][0];
          byte extraSpriteId = objectExtraSprites[obj][1];
          byte extraParam = objectExtraSprites[obj][2];

          if ((extraImageId >= 0) && (!build)) {
            prepareSprite(extraSpriteId, false, 0);
            attachSprite(extraImageId, null);
          }
        }
      }
    }
    // Source sprites are freed only after every object has been built from them.
    if (build) {
      for (int obj = 0; obj < objectSprites.length; obj++) {
        if (objectSprites[obj] != null)
        {
          byte spriteId = objectSprites[obj][1];
          if (images[spriteId][0] != null) {
            freeSprite(spriteId);
          }
          objectSprites[obj] = null;
        }
      }
      objectSprites = (byte[][])null;
    }

    objectParams = null;
    System.gc();
  }

  static final void loadRoad() {
    roadStep = 4;
    roadImageSize = 512;
    roadImages = new Image[2][1024];
    roadMode = 1;

    byte[][] packed = new byte[2][];
    byte[][] decoded = new byte[2][];

    loadPack("/ROAD.pak");
    // Needs trackHeader from loadTrack. It is cleared at the end, so this runs once per track
    // load.
    packed[0] = readEntry(trackHeader[1]);
    packed[1] = readEntry(trackHeader[2]);
    // The pack is closed before decoding, so only the two raw entries stay in memory.
    closePack();

    decodeRoad(decoded, packed);

    renderRoad(decoded, roadImages, roadImageSize, roadStep, 0, roadMode, roadColor, roadEdgeColor, trackHeader[5], trackHeader[4], trackHeader[3]);

    packed[1] = null;
    packed[0] = null;
    packed = (byte[][])null;
    decoded[1] = null;
    decoded[0] = null;
    decoded = (byte[][])null;
    trackHeader = null;
    System.gc();
  }
}
