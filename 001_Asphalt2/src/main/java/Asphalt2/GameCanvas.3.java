package Asphalt2;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Step 13 points this at an offscreen image while compositing and restores the previous target
    * afterwards.
    */
   static Graphics currentGraphics;
   static InputStream resourceStream;
   static Image screenBuffer;
   static int gameState;
   static long lastFrameTime;
   static long frameStartTime;
   static boolean loadingFinished;
   static int menuIndex;
   static int loadingStep;
   static int screenWidth;
   static int screenHeight;
   static boolean paused;
   static boolean soundOn;
   static int[] raceSetup;
   static int[] keyStates;
   static int[] keyTimers;
   static String[] texts;
   static Image[] fontImages;
   static int fontHeight;
   static boolean raceRunning;
   static boolean firstRace;
   static int viewWidth;
   static int viewX;
   static int viewY;
   static int viewHeight;
   static int frameCounter;
   static int raceTime;
   static int lapTime;
   static int targetScore;
   static int difficulty;
   static int bestLapTime;
   static int lastLapTime;
   static int recordTime;
   static int splitTime;
   static int nitroLevel;
   static int messageTimer;
   static byte raceResult;
   static long raceStartTime;
   static boolean raceFinished;
   static Image hudImage;
   static int pauseTimer;
   static Sprite[] sprites;
   static Image[][] images;
   static byte[][] imageData;
   static int[] pixelBuffer;
   static int[][] frameWidths;
   static int[][] frameHeights;
   static int[][] frameOffsetsX;
   static int[][] frameOffsetsY;
   static int[][] frameFlags;
   static int[][][] frameData;
   static LaneState backgroundAnim;
   static LaneState skyAnim;
   static LaneState sparkAnim;
   static LaneState dustAnim;
   static LaneState flashAnim;
   static LaneState nitroAnim;
   static LaneState shadowAnim;
   static byte crashState;
   static byte crashTimer;
   static int shakeX;
   static int shakeY;
   static int shakeTimer;
   static byte[][] trackTables;
   static int roadScale;
   static int roadDepth;
   static int maxSpeed;
   static int maxSpeedFixed;
   static int cameraX;
   static int cameraY;
   static int cameraZ;
   static int cameraAngle;
   static int playerPosition;
   static int prevCameraZ;
   static int prevCameraAngle;
   static int prevCameraX;
   static int horizonDistance;
   static int roadCurve;
   static int horizonX;
   static int horizonY;
   static int scrollOffset;
   static boolean wrongWay;
   static int[] trackImageIds;
   static int backgroundImageId;
   static Image backgroundImage;
   static int backgroundScroll;
   static int backgroundTop;
   static int backgroundHeight;
   static int trafficCount;
   static int trafficTimer;
   static Image[][] trackImages;
   static byte[] segmentTypes;
   static byte[] segmentCurves;
   static byte[] segmentHills;
   static byte[] segmentLanes;
   static byte[] segmentFlags;
   static short[][][] objectPositions;
   static int[] objectCounts;
   static byte[][] sceneryLeft;
   static byte[][] sceneryRight;
   static int[] checkpointPositions;
   static int[] checkpointTimes;
   static int[] checkpointBonus;
   static byte[] lightTypes;
   static byte[] lightPositions;
   static byte[] signTypes;
   static short[] signPositions;
   static short[] signOffsets;
   static int[] racerX;
   static int[] racerY;
   static int[] racerZ;
   static int[] racerSpeed;
   static int[] racerLane;
   static int[] racerTarget;
   static int[] racerState;
   static int[] racerTimer;
   static short[] racerFlags;
   static short[][] racerHistory;
   static int[][] racerSamples;
   static int[] racerDepth;
   static int[] racerScreenX;
   static int[] racerScreenY;
   static int[] racerScale;
   static int[] racerWidth;
   static int[] racerHeight;
   static int[] racerModels;
   static short[] racerColors;
   static short[] racerKits;
   static int[] racerLaps;
   static int[] racerPlaces;
   static int[] racerBestLaps;
   static int[] racerCheckpoints;
   static int[] racerNitro;
   static int[] rankOrder;
   static int[] rankTimes;
   static int[] rankPoints;
   static int playerImageId;
   static int playerSpriteId;
   static int rivalImageId;
   static int rivalSpriteId;
   static int spriteLoadIndex;
   static Car playerCar;
   static Car[] trafficCars;
   static boolean cameraFollow;
   static Car policeCar;
   static Car bonusCar;
   static Car[] rivalCars;
   static Car trackObject;
   static Car[] civilianCars;
   static int cameraShake;
   static byte lastSegment;
   static byte lastCheckpoint;
   static int lastObjectIndex;
   static int policeTimer;
   static boolean tutorialActive;
   static boolean policeChasing;
   static int lapTimeLimit;
   static int raceLaps;
   /**
    * These are null between races. Step 2 allocates them and freeRaceResources clears them.
    */
   static boolean[] spriteNeeded = null;
   static boolean[] spriteDataNeeded = null;
   static byte[] spritePalettes = null;
   static boolean[] animNeeded = null;
   static LaneState[][] animUsers = (LaneState[][]) null;
   /**
    * Ten (model, rival model) pairs for models 0 to 9. Step 9 reads the odd entry of each pair.
    */
   static byte[] rivalModelMap = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
   static int bonusScore;

   // Runs one step of race loading; returns false once loading is complete.
   static final boolean loadStep(int step) {
      // Steps run in order from 1 to 20, and each depends on what earlier steps filled in. Any
      // step number other than 20 returns true, so loading continues.
      switch(step) {
      case 1:
         trackTables = loadByteTables(2);
         break;
      case 2:
         Car.projectedX = new int[128];
         Car.projectedY = new int[128];
         // There are 20 racer slots. racerHistory and racerSamples keep 10 entries per racer.
         racerX = new int[20];
         racerY = new int[20];
         racerZ = new int[20];
         racerSpeed = new int[20];
         racerLane = new int[20];
         racerTarget = new int[20];
         racerState = new int[20];
         racerTimer = new int[20];
         racerFlags = new short[20];
         racerHistory = new short[20][10];
         racerSamples = new int[20][10];
         racerDepth = new int[20];
         racerScreenX = new int[20];
         racerScreenY = new int[20];
         racerWidth = new int[20];
         racerScale = new int[20];
         racerHeight = new int[20];
         racerLaps = new int[20];
         racerPlaces = new int[20];
         racerBestLaps = new int[20];
         racerCheckpoints = new int[20];
         racerNitro = new int[20];
         hudImage = Image.createImage(51, 47);
         // The sizes 113 and 42 must match the loop bounds in steps 10 and 11.
         spriteNeeded = new boolean[113];
         spritePalettes = new byte[113];
         spriteDataNeeded = new boolean[113];
         animNeeded = new boolean[42];
         animUsers = new LaneState[42][];
         roadScale = 128;
         roadDepth = 32768;
         maxSpeed = 1100;
         // maxSpeed shifted by 8 bits: 1100 << 8 = 281600.
         maxSpeedFixed = maxSpeed << 8;
         trafficCount = 0;
         trafficTimer = 0;
         raceRunning = false;
         break;
      case 3:
         loadTrack(raceSetup[1]);
         // The background is the first track image. Step 4 requests it and step 18 reads it back
         // from images.
         backgroundImageId = trackImageIds[0];
         break;
      case 4:
         requestImage(trackImageIds[0], false, 0);
         break;
      case 5:
         loadTrackGraphics();
         break;
      case 6:
         loadTrackObjects(false);
         break;
      case 7:
         requestImage(86, false, 0);
         requestImage(87, false, 0);
         break;
      case 8:
         requestImage(102, false, 0);
         requestImage(103, false, 0);
         requestImage(103, false, 0);
         requestSprite(31, null);
         requestSprite(32, sparkAnim);
         requestSprite(32, dustAnim);
         requestSprite(32, flashAnim);
         break;
      case 9:
         {
            int[] modelIds = new int[2];
            playerCar = new Car(0, 5);
            if (raceSetup[2] == 3) {
               loadCarModel(10, playerCar, modelIds, false);
            } else {
               loadCarModel(raceSetup[0], playerCar, modelIds, true);
            }

            playerCar.lane = 0;
            playerCar.laneOffset = 0;
            // In mode 3 the player car is loaded again with raceSetup[0]. The player's image and
            // sprite ids come from this second load, while part 0 takes sprite 27 on image 98.
            if (raceSetup[2] == 3) {
               int[] playerIds = new int[2];
               loadCarModel(raceSetup[0], playerCar, playerIds, true);
               playerImageId = playerIds[0];
               playerSpriteId = playerIds[1];
               requestImage(playerImageId, true, -1);
               requestSprite(playerSpriteId, null);
               requestImage(98, false, 0);
               requestSprite(27, playerCar.parts[0]);
            } else {
               playerImageId = modelIds[0];
               playerSpriteId = modelIds[1];
               requestImage(playerImageId, true, -1);
               requestSprite(playerSpriteId, playerCar.parts[0]);
            }

            requestSprite(15, playerCar.parts[1]);
            requestSprite(16, playerCar.parts[2]);
            requestSprite(16, playerCar.parts[4]);
            // Kit images start at 16. Body kit variant v uses 16 + v - 1 (variant 1 → 16, variant
            // 2 → 17), raceSetup[7] uses 18 and raceSetup[6] uses 19. Step 13 blits them with the
            // same numbering.
            int kitBase = 16;
            int bodykit = raceSetup[5];
            if (bodykit > 0) {
               requestImage(kitBase + bodykit - 1, true, -1);
            }

            if (raceSetup[6] > 0) {
               requestImage(kitBase + 3, true, -1);
            }

            if (raceSetup[7] > 0) {
               requestImage(kitBase + 2, true, -1);
            }

            civilianCars = new Car[6];

            for (int n = 0; n < 6; n++) {
               civilianCars[n] = new Car(4, 0);
            }

            requestImage(100, true, -1);
            requestSprite(29, null);
            trafficCars = new Car[1];

            for (int n = 0; n < 1; n++) {
               trafficCars[n] = new Car(2, 0);
               trafficCars[n].params = new short[10];
               trafficCars[n].params[5] = 182;
               trafficCars[n].params[6] = 273;
            }

            // In mode 1 the rival takes the paired entry from rivalModelMap, e.g. model 2 reads
            // index 5 and gets 7. Mode 3 then overrides this with model 0.
            int rivalModel = raceSetup[0];
            if (raceSetup[2] == 1) {
               rivalModel = rivalModelMap[rivalModel * 2 + 1];
            }

            if (raceSetup[2] == 3) {
               rivalModel = 0;
            }

            // All rivals share one model. modelIds keeps the ids from the last load only, and they
            // must be read below before the police car's load overwrites the same array.
            rivalCars = new Car[2];

            for (int n = 0; n < 2; n++) {
               rivalCars[n] = new Car(1, 1);
               loadCarModel(rivalModel, rivalCars[n], modelIds, false);
            }

            // Only modes 1 and 3 request a separate rival image. Other modes recolor the player's
            // image for the rivals in step 12.
            if (raceSetup[2] == 1 || raceSetup[2] == 3) {
               rivalImageId = modelIds[0];
               rivalSpriteId = modelIds[1];
               requestImage(rivalImageId, true, -1);
               requestSprite(rivalSpriteId, null);
            }

            policeCar = new Car(3, 2);
            loadCarModel(10, policeCar, modelIds, false);
            // In mode 3, image 98 and sprite 27 were already requested for the player above, so
            // they are not requested again.
            if (raceSetup[2] != 3) {
               requestImage(98, false, 0);
               requestSprite(27, policeCar.parts[0]);
            }

            bonusCar = new Car(5, 1);
            requestImage(99, false, 0);
            requestSprite(28, bonusCar.parts[0]);
            requestSprite(15, shadowAnim);
            trackObject = new Car(6, 0);
            trackObject.params = new short[10];
            trackObject.params[5] = 364;
            trackObject.params[6] = 273;
            requestImage(112, true, -1);
            requestSprite(41, null);
            Object released = null;
            System.gc();
            // Step 10 walks the sprite flags from index 0, after steps 4 to 9 have made all their
            // requests.
            spriteLoadIndex = 0;
            break;
         }
      case 10:
         {
            // Step 10 handles one sprite index per call, 113 calls in all, so loading stays spread
            // over frames. The decrement below only works if the caller advances loadingStep after
            // every call. The step falls through to 11 once index 112 is done.
            int index = spriteLoadIndex;
            if (spriteNeeded[index]) {
               if (spriteDataNeeded[index]) {
                  loadSpriteData("/SPRITE.pak", index);
               }

               byte palette = spritePalettes[index];
               // A negative palette means the sprite's frame data is loaded but no image is.
               if (palette >= 0) {
                  loadPackedImage("/SPRITE.pak", index, palette, 1);
               }
            }

            System.gc();
            spriteLoadIndex++;
            if (spriteLoadIndex >= 113) {
               closeResourceStream();
               break;
            }

            // repeat this step for the next sprite
            loadingStep--;
            break;
         }
      case 11:
         // Sprite objects are built only after step 10 has read all sprite data. Each flagged anim
         // must have an animUsers entry with at least 4 slots, since all 4 are read. Owners start
         // again at frame 0.
         for (int anim = 0; anim < 42; anim++) {
            if (animNeeded[anim]) {
               sprites[anim] = new Sprite(anim);

               for (int part = 0; part < 4; part++) {
                  if (animUsers[anim][part] != null) {
                     animUsers[anim][part].sprite = sprites[anim];
                     animUsers[anim][part].frame = 0;
                  }
               }
            }
         }

         closeResourceStream();
         System.gc();
         break;
      case 12:
         {
            // If randomRange can only return raceSetup[4], the loop below never exits. The color
            // it picks is used only in the branch outside modes 1 and 3.
            int color;

            // pick a color different from the player's
            for (color = raceSetup[4]; color == raceSetup[4]; color = randomRange(0, playerCar.colorCount)) {
            }

            int[] paletteParams = new int[3];
            paletteParams[0] = 7;
            paletteParams[1] = 6;
            paletteParams[2] = 30;
            if (raceSetup[2] != 1 && raceSetup[2] != 3) {
               loadPalettedImage(playerImageId, color, 1);
               applyPalette(1, playerSpriteId, playerImageId, paletteParams, color);

               for (int n = 0; n < 2; n++) {
                  rivalCars[n].refreshParts(1);
               }

               unloadImage(playerImageId);
               System.gc();
               break;
            }

            loadPalettedImage(rivalImageId, 0, 1);
            applyPalette(1, rivalSpriteId, rivalImageId, paletteParams, 0);

            for (int n = 0; n < 2; n++) {
               rivalCars[n].refreshParts(1);
            }

            unloadImage(rivalImageId);
            System.gc();
            break;
         }
      case 13:
         if (raceSetup[2] == 3) {
            loadPalettedImage(playerImageId, 0, 1);
         } else {
            loadPalettedImage(playerImageId, raceSetup[4], 1);
            int width = images[playerImageId][0].getWidth();
            int height = images[playerImageId][0].getHeight();
            Image composite = Image.createImage(width, height);
            // The previous target is kept so it can be restored at the end of this branch. Until
            // then, drawing goes into the composite.
            Graphics graphics = currentGraphics;
            currentGraphics = composite.getGraphics();
            // -65281 is 0xFFFF00FF, opaque magenta. It is the key color that the loop below turns
            // transparent, so a car layer that uses this exact color would get holes.
            currentGraphics.setColor(-65281);
            fillRectangle(0, 0, width, height);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            drawImageAt(images[playerImageId][0], 0, 0, 20);
            unloadImage(playerImageId);
            System.gc();
            int kitBase = 16;

            // Each layer has its own try, so one failing layer still leaves the base car and the
            // other layers in the composite. Layer order sets overlap: raceSetup[7], then
            // raceSetup[6], then the body kit on top.
            try {
               int variant = raceSetup[7];
               if (variant > 0) {
                  int layer = kitBase + 2;
                  loadPalettedImage(layer, variant - 1, 1);
                  drawImageAt(images[layer][0], 0, 0, 20);
                  unloadImage(layer);
                  // The packed source bytes are dropped right after each blit to keep peak memory
                  // low.
                  imageData[layer] = null;
                  System.gc();
               }
            } catch (Exception ex) {
               System.out.println("crash on VINYLS BLIT!");
            }

            try {
               int variant = raceSetup[6];
               if (variant > 0) {
                  int layer = kitBase + 3;
                  loadPalettedImage(layer, variant - 1, 1);
                  drawImageAt(images[layer][0], 0, 0, 20);
                  unloadImage(layer);
                  imageData[layer] = null;
                  System.gc();
               }
            } catch (Exception ex) {
               System.out.println("crash on VINYLS BLIT!");
            }

            try {
               int variant = raceSetup[5];
               if (variant > 0) {
                  // The body kit is tinted with the player's color raceSetup[4] before blitting,
                  // unlike the vinyl layers, which use variant - 1.
                  int layer = kitBase + variant - 1;
                  loadTintedImage(layer, playerImageId, raceSetup[4], 1);
                  drawImageAt(images[layer][0], 0, 0, 20);
                  unloadImage(layer);
                  imageData[layer] = null;
                  System.gc();
               }
            } catch (Exception ex) {
               System.out.println("crash on BODYKIT BLIT!");
            }

            // One int per pixel, e.g. a 60x40 car needs 2400 ints.
            int[] pixels = new int[width * height];
            composite.getRGB(pixels, 0, width, 0, 0, width, height);
            Object unusedRef = null;
            System.gc();
            // getDisplayColor gives the value the device really stores for 0xFF00FF. On displays
            // with fewer color bits, the filled background reads back as that value, not as the
            // exact magenta, so the test below compares against it.
            int displayColor = currentGraphics.getDisplayColor(16711935);
            int count = width * height;

            // turn the magenta background transparent
            for (int p = 0; p < count; p++) {
               if ((pixels[p] & 0xffffff) == displayColor) {
                  // 16777215 is 0x00FFFFFF, whose alpha byte is 0. Because createRGBImage below is
                  // called with processAlpha true, these pixels come out fully transparent.
                  pixels[p] = 16777215;
               }
            }

            // The player image is replaced by the flattened composite, so the race draws one image
            // instead of separate layers.
            images[playerImageId][0] = Image.createRGBImage(pixels, width, height, true);
            Object unusedImage = null;
            currentGraphics = graphics;
            System.gc();
         }

         imageData[playerImageId] = null;
         break;
      case 14:
         loadTrackObjects(true);
         break;
      case 15:
         {
            loadPalettedImage(112, 0, 1);
            int[] params = new int[1];
            params[0] = 0;
            applyPalette(4, 41, 112, params, 0);
            trackObject.refreshParts(4);
            unloadImage(112);
            imageData[112] = null;
            System.gc();
            break;
         }
      case 16:
         {
            int[] menuParams = new int[2];
            menuParams[0] = 2;
            menuParams[1] = 19;
            applyPalette(0, 15, 86, menuParams, 0);
            loadPalettedImage(100, 0, 1);
            int[] trafficParams = new int[2];
            trafficParams[0] = 1;
            trafficParams[1] = 0;
            applyPalette(2, 29, 100, trafficParams, 0);

            for (int n = 0; n < 1; n++) {
               trafficCars[n].refreshParts(2);
            }

            imageData[100] = null;
            unloadImage(100);
            System.gc();
            Object unusedRef = null;
            System.gc();
            break;
         }
      case 17:
         {
            int maxArea = 0;
            int unusedWidth = 0;
            int unusedHeight = 0;

            // pixelBuffer is sized for the largest frame of any loaded set, e.g. a 40x30 frame
            // needs 1200 ints. With no frames, it keeps its previous value.
            for (int set = 0; set < frameData.length; set++) {
               if (frameData[set] != null) {
                  for (int frame = 0; frame < frameData[set].length; frame++) {
                     int w = frameWidths[set][frame];
                     int h = frameHeights[set][frame];
                     if (w * h > maxArea) {
                        maxArea = w * h;
                     }
                  }
               }
            }

            if (maxArea != 0) {
               pixelBuffer = new int[maxArea];
            }
            break;
         }
      case 18:
         // This relies on the image requested in step 4 being decoded by now.
         backgroundImage = images[backgroundImageId][0];
         backgroundHeight = backgroundImage.getHeight();
         cameraX = 0;
         cameraY = 0;
         cameraZ = 0;
         cameraAngle = 360;
         playerPosition = 0;
         prevCameraZ = cameraZ;
         prevCameraAngle = cameraAngle;
         prevCameraX = cameraX;
         backgroundScroll = 0;
         backgroundTop = 20;
         horizonDistance = 350;
         roadCurve = 0;
         horizonX = 128;
         horizonY = 84;
         lastSegment = -1;
         lastCheckpoint = -1;
         lastObjectIndex = -1;
         raceTime = 0;
         bestLapTime = 0;
         lastLapTime = 0;
         lapTime = 0;
         difficulty = 2;
         bonusScore = 0;
         targetScore = 0;
         raceResult = 0;
         policeTimer = 0;
         // The tutorial runs only in mode 0 on the first race.
         if (raceSetup[2] == 0 && firstRace) {
            tutorialActive = true;
         } else {
            tutorialActive = false;
         }

         policeChasing = false;
         // This replaces the 0 assigned above with the car's start position.
         playerPosition = playerCar.startPosition;
         scrollOffset = 0;
         wrongWay = false;
         crashState = 0;
         crashTimer = 0;
         messageTimer = 18;
         nitroLevel = 0;
         shakeX = 0;
         shakeY = 0;
         shakeTimer = 0;
         // Sprite 31 was requested in step 8 with no owner, so step 11 never links it. It is
         // attached to nitroAnim here by hand.
         nitroAnim.sprite = sprites[31];
         nitroAnim.visible = true;
         cameraFollow = true;
         cameraShake = 0;
         Car.resetStatics();
         resetRaceStats();
         raceStartTime = 0L;
         // The default race is 3 laps. Mode 1 runs 2 laps with a lap time limit of 20. Mode 3 sets
         // a target score of 10000 and difficulty 8.
         raceLaps = 3;
         if (raceSetup[2] == 1) {
            lapTimeLimit = 20;
            raceLaps = 2;
         } else if (raceSetup[2] == 3) {
            targetScore = 10000;
            difficulty = 8;
         }

         // These values overwrite the zeros set for lastLapTime and bestLapTime above, so the
         // times start at 1000.
         recordTime = 1000;
         splitTime = 1000;
         lastLapTime = 1000;
         bestLapTime = 1000;
         raceFinished = false;
         break;
      case 19:
         resetTimers();
         preloadResource(4);
         preloadGroup(6);
         break;
      case 20:
         if (imageData != null) {
            // Packed bytes are dropped, so only decoded images and frame tables stay for the race.
            for (int n = 0; n < imageData.length; n++) {
               imageData[n] = null;
            }
         }

         // loadingFinished is set before returning false, which ends the step sequence.
         loadingFinished = true;
         return false;
      default:
         break;
      }

      return true;
   }

   /**
    * Releases what loadStep allocates, so the next race has to run every load step again from the
    * start. Most blocks check for null, so this can run after a partial load.
    */
   static final void freeRaceResources() {
      trackImageIds = null;
      releaseTrack();
      hudImage = null;
      spriteNeeded = null;
      spritePalettes = null;
      spriteDataNeeded = null;
      animNeeded = null;
      if (animUsers != null) {
         for (int n = 0; n < animUsers.length; n++) {
            animUsers[n] = null;
         }

         animUsers = (LaneState[][]) null;
      }

      racerX = null;
      racerY = null;
      racerZ = null;
      racerSpeed = null;
      racerLane = null;
      racerTarget = null;
      racerState = null;
      racerTimer = null;
      racerFlags = null;
      if (racerHistory != null) {
         for (int n = 0; n < racerHistory.length; n++) {
            racerHistory[n] = null;
         }

         racerHistory = (short[][]) null;
      }

      if (racerSamples != null) {
         for (int n = 0; n < racerSamples.length; n++) {
            racerSamples[n] = null;
         }

         racerSamples = (int[][]) null;
      }

      racerDepth = null;
      racerScreenX = null;
      racerScreenY = null;
      racerWidth = null;
      racerScale = null;
      racerHeight = null;
      racerLaps = null;
      racerPlaces = null;
      racerBestLaps = null;
      racerCheckpoints = null;
      racerNitro = null;
      backgroundImage = null;
      segmentCurves = null;
      segmentHills = null;
      segmentLanes = null;
      segmentTypes = null;
      racerModels = null;
      racerColors = null;
      racerKits = null;
      checkpointPositions = null;
      checkpointTimes = null;
      checkpointBonus = null;
      lightTypes = null;
      lightPositions = null;
      if (sceneryLeft != null) {
         for (int n = 0; n < sceneryLeft.length; n++) {
            sceneryLeft[n] = null;
         }

         sceneryLeft = (byte[][]) null;
      }

      if (sceneryRight != null) {
         for (int n = 0; n < sceneryRight.length; n++) {
            sceneryRight[n] = null;
         }

         sceneryRight = (byte[][]) null;
      }

      signTypes = null;
      signPositions = null;
      signOffsets = null;
      if (trackImages != null) {
         for (int n = 0; n < trackImages.length; n++) {
            if (trackImages[n] != null) {
               for (int inner = 0; inner < trackImages[n].length; inner++) {
                  trackImages[n][inner] = null;
               }
            }

            trackImages[n] = null;
         }

         trackImages = (Image[][]) null;
      }

      objectCounts = null;
      segmentFlags = null;
      if (objectPositions != null) {
         for (int n = 0; n < objectPositions.length; n++) {
            if (objectPositions[n] != null) {
               for (int inner = 0; inner < objectPositions[n].length; inner++) {
                  objectPositions[n][inner] = null;
               }

               objectPositions[n] = (short[][]) null;
            }
         }

         objectPositions = (short[][][]) null;
      }

      rankOrder = null;
      rankTimes = null;
      rankPoints = null;
      if (backgroundAnim != null) {
         backgroundAnim.frameData = null;
         backgroundAnim.sprite = null;
      }

      if (skyAnim != null) {
         skyAnim.frameData = null;
         skyAnim.sprite = null;
      }

      if (sparkAnim != null) {
         sparkAnim.frameData = null;
         sparkAnim.sprite = null;
      }

      if (dustAnim != null) {
         dustAnim.frameData = null;
         dustAnim.sprite = null;
      }

      if (flashAnim != null) {
         flashAnim.frameData = null;
         flashAnim.sprite = null;
      }

      if (nitroAnim != null) {
         nitroAnim.frameData = null;
         nitroAnim.sprite = null;
      }

      if (shadowAnim != null) {
         shadowAnim.frameData = null;
         shadowAnim.sprite = null;
      }

      pixelBuffer = null;
      // Each car is disposed before its reference is dropped.
      if (playerCar != null) {
         playerCar.dispose();
         playerCar = null;
      }

      if (trackObject != null) {
         trackObject.dispose();
         trackObject = null;
      }

      if (bonusCar != null) {
         bonusCar.dispose();
         bonusCar = null;
      }

      if (policeCar != null) {
         policeCar.dispose();
         policeCar = null;
      }

      if (trafficCars != null) {
         for (int n = 0; n < trafficCars.length; n++) {
            if (trafficCars[n] != null) {
               trafficCars[n].dispose();
               trafficCars[n] = null;
            }
         }

         trafficCars = null;
      }

      if (rivalCars != null) {
         for (int n = 0; n < rivalCars.length; n++) {
            if (rivalCars[n] != null) {
               rivalCars[n].dispose();
               rivalCars[n] = null;
            }
         }

         rivalCars = null;
      }

      if (civilianCars != null) {
         for (int n = 0; n < civilianCars.length; n++) {
            if (civilianCars[n] != null) {
               civilianCars[n].dispose();
               civilianCars[n] = null;
            }
         }

         civilianCars = null;
      }

      if (Car.routePoints != null) {
         for (int n = 0; n < Car.routePoints.length; n++) {
            Car.routePoints[n] = null;
         }

         Car.routePoints = (int[][]) null;
      }

      if (frameData != null) {
         for (int n = 0; n < frameData.length; n++) {
            if (frameData[n] != null) {
               for (int inner = 0; inner < frameData[n].length; inner++) {
                  frameData[n][inner] = null;
               }

               frameData[n] = (int[][]) null;
            }
         }

         frameData = (int[][][]) null;
      }

      if (frameWidths != null) {
         for (int n = 0; n < frameWidths.length; n++) {
            frameWidths[n] = null;
         }

         frameWidths = (int[][]) null;
      }

      if (frameHeights != null) {
         for (int n = 0; n < frameHeights.length; n++) {
            frameHeights[n] = null;
         }

         frameHeights = (int[][]) null;
      }

      if (frameOffsetsX != null) {
         for (int n = 0; n < frameOffsetsX.length; n++) {
            frameOffsetsX[n] = null;
         }

         frameOffsetsX = (int[][]) null;
      }

      if (frameOffsetsY != null) {
         for (int n = 0; n < frameOffsetsY.length; n++) {
            frameOffsetsY[n] = null;
         }

         frameOffsetsY = (int[][]) null;
      }

      if (frameFlags != null) {
         for (int n = 0; n < frameFlags.length; n++) {
            frameFlags[n] = null;
         }

         frameFlags = (int[][]) null;
      }

      // sprite 0 stays loaded
      if (sprites != null) {
         // Every other sprite must be requested and built again by the next load.
         for (int n = 0; n < sprites.length; n++) {
            if (sprites[n] != null && n != 0) {
               sprites[n].dispose();
               sprites[n] = null;
            }
         }
      }

      // image 40 stays loaded
      if (images != null) {
         // Every other image is unloaded and has to be requested again by the next load.
         for (int n = 0; n < images.length; n++) {
            if (images[n] != null && n != 40) {
               unloadImage(n);
            }
         }
      }

      // These arrays are allocated again in step 2 before the next race uses them.
      Car.projectedX = null;
      Car.projectedY = null;
      releaseCache();
      if (imageData != null) {
         for (int n = 0; n < imageData.length; n++) {
            imageData[n] = null;
         }
      }

      System.gc();
   }
}
