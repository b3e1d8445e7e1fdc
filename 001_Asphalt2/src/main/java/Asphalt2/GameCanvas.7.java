package Asphalt2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is one view at a time. The drawing helpers draw into whatever
 * `graphics` currently holds.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int[] slotOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
    static Graphics graphics;
    static Image sprite;
    static long startTime;
    static long frameStamp;
    static int lastValue;
    static int drawCounter;
    static boolean wrapping;
    static boolean rgbMode;
    static int[] rectBuffer;
    static int[] regionBuffer;
    static String[] labels;
    static Image[] textImages;
    static int triangleCount;
    static boolean memoryFree;
    static boolean paused;
    static boolean flipped;
    static boolean metric;
    static int roadSlot;
    static int pendingSkip;
    static int tableHeight;
    static byte difficulty;
    static boolean boosting;
    static short[] sineTable;
    static LaneState lane;
    static boolean boosting2;
    static short[][] cacheIndices;
    static short[][] cacheHeaders;
    static int camX;
    static int baseSpeed;
    static int trackOffset;
    static int startX;
    static int startY;
    static int minX;
    static int maxX;
    static int speedLimit;
    static int leftBound;
    static int rightBound;
    static int topBound;
    static int raceLength;
    static int horizonY;
    static int roadBottom;
    static int screenHeight;
    static int bonusPoints;
    static int bonusTimer;
    static int camTilt;
    static Image[][] backgroundFrames;
    static int roadWidth2;
    static int roadHeight;
    static int roadLayers;
    static int roadHalfWidth;
    static byte segmentCount;
    static byte[] timers;
    static int maxDistance;
    static byte[] segmentCurves;
    static byte[] segmentSlopes;
    static byte[] segmentFlags;
    static int scrollRow;
    static int segmentCount2;
    static int[] eventPointers;
    static int[] segmentX;
    static int[] segmentDepth;
    static int[] segmentHeight;
    static int[] segmentDeltaX;
    static int[] segmentDeltaDepth;
    static int[] segmentDeltaHeight;
    static int[] segmentClipY;
    static short[] segmentMarks;
    static int horizonY2;
    static int[] screenX1;
    static int[] screenY1;
    static int[] screenWidth1;
    static int[] screenX2;
    static int[] screenY2;
    static int[] screenWidth2;
    static Car player;
    static Car[] billboardRenderers;
    static boolean flagged;
    static Car bodyModel;
    static Car rivalCar;
    static Car[] bushRenderers;
    static Car bonusCar;
    static Car[] emitters;
    static byte carCount;
    static byte lastKeyA;
    static boolean crashed;
    static int endWave;
    static int fullCircle = 205887;
    /**
     * Shared scratch buffer, so each value is drawn before the next call overwrites it.
     */
    static final byte[] digitBuffer = new byte[10];

    static final void drawValue(int val, int font, int x, int y, int align) {
        drawPaddedValue(val, font, x, y, align, 0);
    }

    // Right-aligned digits, optionally followed by a "$" or speed-unit suffix
    static final void drawPaddedValue(int val, int font, int x, int y, int align, int padding) {

        for (int i = 0; i < digitBuffer.length - padding; i++) {
            if (val > 0)
                digitBuffer[digitBuffer.length - (1 + i + padding)] = (byte) ('0' + val % 10);
            else if (i == 0)
                digitBuffer[digitBuffer.length - (1 + i + padding)] = (byte) '0';
            else
                digitBuffer[digitBuffer.length - (1 + i + padding)] = (byte) ' ';

            val /= 10;

        }

        if (padding == 2) {
            digitBuffer[digitBuffer.length - padding] = (byte) ' ';
            digitBuffer[digitBuffer.length - padding + 1] = (byte) '$';
        } else if (padding == 4) {
            int paddingStart = digitBuffer.length - padding;
            if (metric) {
                digitBuffer[paddingStart] = (byte) 'K';
                digitBuffer[paddingStart + 1] = (byte) 'M';
                digitBuffer[paddingStart + 2] = (byte) '/';
                digitBuffer[paddingStart + 3] = (byte) 'H';
            } else {
                digitBuffer[paddingStart] = (byte) ' ';
                digitBuffer[paddingStart + 1] = (byte) 'M';
                digitBuffer[paddingStart + 2] = (byte) 'P';
                digitBuffer[paddingStart + 3] = (byte) 'H';
            }
        }

        drawBytes(digitBuffer, font, x, y, align);
    }

    /**
     * Breaks text at spaces into lines no wider than width, stopping after maxHeight / metrics[1]
     * lines. Any text past that is dropped. If maxHeight is under one line height, lineCount is 0
     * and no line limit applies.
     */
    static final byte[] wrapText(byte[] text, int font, int width, int maxHeight) {
        short[] srcFonts = cacheIndices[font];
        short[] metrics = cacheHeaders[font];
        int spaceWidth = 0, lineWidth = 0;
        int linesAdded = 0;
        // One line may hold at most 512 bytes. The buffer is zero-filled after each flush because
        // the copy below stops at the first zero.
        byte[] tempString = new byte[512];
        byte[] out;

        int i;
        int lineBegin = 0;
        lane.setMode(0);
        int lineCount = maxHeight / metrics[1];
        // The extra room is for the inserted '\n' bytes. width must be at least metrics[1] - 1, or
        // the division is by zero.
        out = new byte[text.length + text.length / (width / (metrics[1] - 1))];
        int newLen = 0, uptoLen = 0, k, l = 0, wordBegin = 0;
        int wordWidth = 0;

        for (k = 0; k < text.length; k++) {
            lineBegin = k;
            if (lineBegin < text.length && text[lineBegin] == ' ') {
                spaceWidth = 0;
                for (i = lineBegin; i < text.length && text[i] == ' '; i++) {
                    spaceWidth += metrics[2];
                }
                lineBegin = i;
            }
            if (lineBegin < text.length && text[lineBegin] != ' ' && text[lineBegin] != '\n') {
                wordWidth = 0;
                wordBegin = lineBegin;
                for (i = lineBegin; i < text.length && text[i] != ' ' && text[i] != '\n'; i++) {
                    if ((text[i] & 0xff) < srcFonts.length) {
                        lane.select(srcFonts[(text[i] & 0xff)]);
                        wordWidth += lane.width + metrics[0];
                    }
                }
                lineBegin = i;
            }
            if (wordWidth + spaceWidth + lineWidth <= width) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                for (l = k; l < lineBegin; l++, uptoLen++)
                    tempString[uptoLen] = text[l];
                if (lineBegin < text.length)
                    k = lineBegin - 1;
            }
            if (wordWidth + spaceWidth + lineWidth > width || lineBegin == text.length || text[lineBegin] == '\n') {
                if (uptoLen != 0) {
                    for (i = 0; tempString[i] != 0; i++)
                        out[newLen++] = tempString[i];
                    for (i = 0; i < tempString.length; i++)
                        tempString[i] = 0;
                    if (wordWidth + spaceWidth + lineWidth > width)
                        k = wordBegin - 1;
                    else
                        k = lineBegin;
                    wordWidth = 0;
                    spaceWidth = 0;
                    uptoLen = 0;
                } else {
                    k = lineBegin;
                }
                if (k != text.length)
                    out[newLen++] = (byte) '\n';
                lineWidth = 0;
                linesAdded++;
                if (linesAdded == lineCount) break;
            }
        }
        byte[] tempNew = new byte[newLen];
        System.arraycopy(out, 0, tempNew, 0, newLen);
        return tempNew;
    }

    static final void drawString(String text, int font, int x, int y, int align, int verticalSpacing) {
        byte[] chars = new byte[text.length()];
        for (int i = 0; i < text.length(); i++)
            chars[i] = (byte) text.charAt(i);
        drawText(chars, font, x, y, align, verticalSpacing);
    }

    static final void drawStringAligned(String text, int font, int x, int y, int align) {
        drawString(text, font, x, y, align, 0);
    }

    static final void drawBytes(byte[] text, int font, int x, int y, int align) {
        drawText(text, font, x, y, align, 0);
    }

    static final void drawText(byte[] text, int font, int x, int y, int align, int verticalSpacing) {
        short[] srcFonts = cacheIndices[font];
        short[] metrics = cacheHeaders[font];
        // metrics[0] is the gap added after each glyph, metrics[1] the line height and metrics[2]
        // the width of a space.
        int lineLength = 0, height = metrics[1];
        int lineBegin = x, firstLineBegin = x, textRight = 0, lineBeginY = y;

        lane.setMode(0);
        // measure the first line and the total height
        for (int i = 0; i < text.length; i++) {
            int chr = text[i] & 0xff;
            if (chr >= srcFonts.length)
                continue;

            if (chr == '\n') {
                height += metrics[1] + verticalSpacing;
            } else if (height == metrics[1]) {
                if (chr == 32 || srcFonts[chr] < 0) {
                    textRight += metrics[2];
                } else {
                    // select must come before lane.width is read, since width belongs to the
                    // selected glyph.
                    lane.select(srcFonts[chr]);
                    textRight += lane.width + metrics[0];
                }
            }
        }
        if ((align & Graphics.RIGHT) != 0) lineBegin -= textRight - 1;
        else if ((align & Graphics.HCENTER) != 0) lineBegin -= textRight >> 1;
        if ((align & Graphics.BOTTOM) != 0) lineBeginY -= height;
        else if ((align & Graphics.VCENTER) != 0) lineBeginY -= height >> 1;

        for (int i = 0; i < text.length; i++) {
            int chr = text[i] & 0xff;

            // Characters beyond the font table are drawn as spaces.
            if (chr >= srcFonts.length) chr = ' ';
            if (chr == '\n') {
                lineBeginY += metrics[1] + verticalSpacing;
                lineBegin = firstLineBegin;
                lineLength = 0;
                for (int j = i + 1; j < text.length && (text[j] & 0xff) != '\n'; j++) {
                    int j2 = (text[j] & 0xff);
                    if (j2 == 32 || srcFonts[j2] < 0) {
                        lineLength += metrics[2];
                    } else {
                        lane.select(srcFonts[j2]);
                        lineLength += lane.width + metrics[0];
                    }
                }

                if ((align & Graphics.RIGHT) != 0)
                    lineBegin = firstLineBegin - (lineLength - 1);
                else if ((align & Graphics.HCENTER) != 0)
                    lineBegin = firstLineBegin - (lineLength >> 1);
            } else {
                if (srcFonts[chr] < 0) {
                    lineBegin += metrics[2];
                } else {
                    lane.select(srcFonts[chr]);
                    lane.draw(lineBegin, lineBeginY);
                    lineBegin += lane.width + metrics[0];
                }
            }
        }
    }

    static final Image createTextImage(String text, int font, int align, int verticalSpacing) {
        byte[] chars = new byte[text.length()];

        for (int i = 0; i < text.length(); i++)
            chars[i] = (byte) text.charAt(i);

        return createTextBitmap(chars, font, align, verticalSpacing);
    }

    static final Image createLabel(String text, int font, int align) {
        return createTextImage(text, font, align, 0);
    }

    static final Image createBitmap(byte[] text, int font, int align) {
        return createTextBitmap(text, font, align, 0);
    }

    static final Image createTextBitmap(byte[] text, int font, int align, int verticalSpacing) {
        Image img;
        short[] srcFonts = cacheIndices[font];
        short[] metrics = cacheHeaders[font];
        // verticalSpacing is counted for the first line too, so the image ends with one spacing
        // gap.
        int height = metrics[1] + verticalSpacing;
        int lineWidth = 0, textRight = 0;
        for (int i = 0; i < text.length; i++) {
            int chr = text[i] & 0xff;
            if (chr >= srcFonts.length) continue;
            if (chr == '\n') {
                height += metrics[1] + verticalSpacing;
                if (lineWidth > textRight)
                    textRight = lineWidth;
                lineWidth = 0;
            } else if (chr == 32 || srcFonts[chr] < 0) {
                lineWidth += metrics[2];
            } else {
                lane.select(srcFonts[chr]);
                lineWidth += lane.width + metrics[0];
            }
        }
        if (lineWidth > textRight)
            textRight = lineWidth;
        int width = textRight;
        // Returns null when nothing measurable is in the text, such as empty text or only
        // characters outside the font table.
        if (width <= 0)
            return null;
        // The extra pixel covers the textRight - 1 offset that drawText applies for RIGHT
        // alignment.
        width += 1;
        height += 1;

        int x = 0, y = 0;
        // The anchor is placed so that drawText's alignment shift lands the text at the image's
        // top-left.
        if ((align & Graphics.RIGHT) != 0) x = width;
        else if ((align & Graphics.HCENTER) != 0) x = width >> 1;
        if ((align & Graphics.BOTTOM) != 0) y = height;
        else if ((align & Graphics.VCENTER) != 0) y = height >> 1;


        // The shared graphics is pointed at the new image so that fillBox and drawText draw into
        // it. It must be restored before returning.
        Graphics old = graphics;

        img = Image.createImage(width, height);
        int[] pixelData = new int[width * height];
        graphics = img.getGraphics();
        int color = 0x00ff00ff;
        graphics.setColor(color);
        fillBox(0, 0, width, height);

        drawText(text, font, x, y, align, verticalSpacing);

        // magenta background becomes transparent
        img.getRGB(pixelData, 0, width, 0, 0, width, height);
        // The device may store colours at lower depth. So the fill is compared with the colour
        // magenta actually became, not with 0xff00ff. Glyph pixels of that same colour also turn
        // transparent.
        int alphaColor = graphics.getDisplayColor(0x00ff00ff);
        for (int i = 0; i < width * height; i++)
            if ((pixelData[i] & 0xffffff) == alphaColor)
                pixelData[i] = 0x00ffffff;
        graphics = old;
        return Image.createRGBImage(pixelData, width, height, true);
    }

    /**
     * Projects the 20 segments ahead of the camera into the screen arrays that drawRoad reads.
     * Angles use 1440 units per full turn and are kept in [0, 1440) before every table lookup.
     */
    private static final void computeTables() {
        int nLastADist = minX;
        int adist = segmentCurves[nLastADist];
        // The heading starts partway into the current curve, scaled by the 1000 - maxX units left
        // in the segment, plus a quarter turn (360).
        int awdth = (1000 - maxX) * (adist) / 1000 + 360;
        if (boosting) awdth -= 40;
        int tdist = segmentSlopes[nLastADist] - startY;
        int nCenterX = speedLimit * -1;
        int nCenterY = maxX * -1;
        int nCenterZ = boosting2 ? baseSpeed * -1 + 100 : baseSpeed * -1;
        while (awdth < 0) awdth += 1440;
        while (awdth >= 1440) awdth -= 1440;
        while (tdist < 0) tdist += 1440;
        while (tdist >= 1440) tdist -= 1440;

        scrollRow = nLastADist;
        segmentCount2 = 0;

        for (int i = 0; i < 20; i++) {
            segmentMarks[i] = 0;

            // The table index is angle * 4096 / 1440, so adding 360 reads a quarter turn ahead.
            // For example, awdth 0 reads index 1024 for x0.
            int x0 = sineTable[((awdth + 360) << 12) / 1440] * 2 * 1000 >> 12;
            int y0 = (sineTable[(awdth << 12) / 1440] * 2 * (sineTable[((tdist + 360) << 12) / 1440] * 2) >> 12) * 1000 >> 12;
            int z0 = sineTable[(tdist << 12) / 1440] * 2 * 1000 >> 12;

            int nRealY1 = nCenterY + y0;
            int sizeTemp1 = roadHalfWidth << 1;
            int sizeTemp2 = roadHalfWidth << 1;
            int nRealX0 = nCenterX - roadHalfWidth;
            int nRealX1 = nRealX0 + x0;
            int nRealZ0 = nCenterZ;
            int nRealZ1 = nRealZ0 + z0;

            int nRealX2, nRealZ2;


            // Only segments whose far end reaches depth raceLength are projected. A start point
            // nearer than that is moved along the segment to exactly raceLength, so the divisions
            // below never see a depth under raceLength.
            if (nRealY1 >= raceLength) {
                int nRealY = nCenterY;
                // clip the segment start against the near plane
                if (nRealY < raceLength) {
                    nRealX2 = nRealX0;
                    nRealZ2 = nRealZ0;
                    nRealX2 = (nRealX1 - nRealX2) * (raceLength - nRealY) / (nRealY1 - nRealY) + nRealX2;
                    nRealZ2 = (nRealZ1 - nRealZ2) * (raceLength - nRealY) / (nRealY1 - nRealY) + nRealZ2;
                    nRealY = raceLength;
                } else {
                    nRealX2 = nCenterX - roadHalfWidth;

                    nRealZ2 = nCenterZ;
                }

                // Perspective uses a 16.16 factor, camX / depth. Screen x is centred on column 64,
                // and screen y counts up from screenHeight.
                int nFactor1 = ((camX << 16) / nRealY);
                int nSY1 = screenHeight - ((nRealZ2 * nFactor1) >> 16);
                int nSX11 = 64 + ((nRealX2 * nFactor1) >> 16);
                int nSX12 = (sizeTemp1 * nFactor1) >> 16;

                nFactor1 = ((camX << 16) / nRealY1);
                int nSY2 = screenHeight - ((nRealZ1 * nFactor1) >> 16);
                int nSX21 = 64 + ((nRealX1 * nFactor1) >> 16);
                int nSX22 = (sizeTemp2 * nFactor1) >> 16;

                // With two-row drawing, rows are rounded up to even so that paired scanlines line
                // up. For example, 37 becomes 38 and 38 stays 38.
                nSY1 = (roadLayers == 2) ? (nSY1 + 1) & ~0x1 : nSY1;
                nSY2 = (roadLayers == 2) ? (nSY2 + 1) & ~0x1 : nSY2;

                screenX1[i] = nSX11;
                screenY1[i] = nSY1;
                screenWidth1[i] = nSX12;
                screenX2[i] = nSX21;
                screenY2[i] = nSY2;
                screenWidth2[i] = nSX22;
            }

            eventPointers[i] = nLastADist;
            segmentX[i] = nCenterX;
            segmentDepth[i] = nCenterY;
            segmentHeight[i] = nCenterZ;
            segmentDeltaX[i] = x0;
            segmentDeltaDepth[i] = y0;
            segmentDeltaHeight[i] = z0;

            segmentCount2++;

            nLastADist++;
            // Segment indices form a ring of maxDistance entries.
            if (nLastADist >= maxDistance)
                nLastADist = 0;

            nCenterX += x0;
            nCenterY += y0;
            nCenterZ += z0;

            // Curves accumulate into the heading, but the slope is replaced with the next
            // segment's value rather than summed.
            awdth += segmentCurves[nLastADist];
            tdist = segmentSlopes[nLastADist] - startY;

            while (awdth < 0) awdth += 1440;
            while (awdth >= 1440) awdth -= 1440;
            while (tdist < 0) tdist += 1440;
            while (tdist >= 1440) tdist -= 1440;
        }
    }

    private static final void drawRoad() {
        int nLastADist = minX;

        int startY1, endY1;
        int startX, endX;
        int startY, endY;
        // 136 matches the roadBottom that updateWorld sets each frame. Nothing has been drawn yet,
        // so the whole playfield is open.
        horizonY2 = 136;
        int prevY1 = 136;
        graphics.setColor(0xff0000);
        clipPlayfield();
        for (int i = 0; i < 20; i++) {
            startY1 = segmentDepth[i];
            endY1 = startY1 + segmentDeltaDepth[i];

            int nSY11, nSY21;
            int nSX11, nSX21;
            int nSX12, nSX22;

            nSX12 = nSX22 = roadHalfWidth << 1;

            startX = segmentX[i] - roadHalfWidth;
            endX = startX + segmentDeltaX[i];

            startY = segmentHeight[i];
            endY = startY + segmentDeltaHeight[i];

            // This repeats the near-plane test from computeTables. The screen arrays are written
            // only for segments that pass it, so entries for other segments are not read here.
            if (endY1 >= raceLength) {
                if (startY1 < raceLength) {
                    startX = (endX - startX) * (raceLength - startY1) / (endY1 - startY1) + startX;
                    startY = (endY - startY) * (raceLength - startY1) / (endY1 - startY1) + startY;
                    startY1 = raceLength;
                }

                // Nearer segments write segmentClipY before farther ones. Each entry holds the
                // topmost row covered so far.
                segmentClipY[i] = prevY1;

                nSX11 = screenX1[i];
                nSY11 = screenY1[i];
                nSX12 = screenWidth1[i];


                nSX21 = screenX2[i];
                nSY21 = screenY2[i];
                nSX22 = screenWidth2[i];


                if (nSY11 >= horizonY && nSY21 <= roadBottom) {
                    // A segment whose start lies above its end on screen is not drawn. Only its
                    // clip row is recorded.
                    if (nSY11 < nSY21) {
                        if (nSY11 < prevY1) prevY1 = nSY11 + 1;
                        segmentClipY[i] = prevY1;
                    } else if (nSY11 >= nSY21) {
                        // Segments are drawn near to far, scanning from the bottom row upward.
                        // horizonY2 is the topmost row already painted, so scanY is pulled below
                        // it and a farther segment never paints over a nearer one.
                        int scanY = nSY11;

                        if (scanY >= horizonY2) scanY = horizonY2 - 1 * roadLayers;
                        if (scanY >= roadBottom) scanY = roadBottom - 1 * roadLayers;

                        if (nSY21 < horizonY) nSY21 = horizonY;

                        if (scanY >= nSY21) {
                            // Here nSY11 >= nSY21, and the clamp above only raises nSY21 to
                            // horizonY, which is at most nSY11. So the divisor nSY21 - nSY11 - 1
                            // is always -1 or less and never zero. Both deltas come out as 16.16
                            // steps per row moving up the screen.
                            int nSeconaryXDelta = ((nSX21 - nSX11) << 16) / (nSY21 - nSY11 - 1);
                            int nSeconaryWidthDelta = ((nSX22 - nSX12) << 16) / (nSY21 - nSY11 - 1);

                            int nSX1 = (nSX11 << 16) + (scanY - nSY11) * nSeconaryXDelta;
                            int nStartWidth = (nSX12 << 16) + (scanY - nSY11) * nSeconaryWidthDelta;

                            // With roadLayers 2, each loop pass steps two rows, so the per-row
                            // deltas are doubled to stay in step.
                            if (roadLayers == 2) {
                                nSeconaryXDelta <<= 1;
                                nSeconaryWidthDelta <<= 1;
                            }

                            // Only the nearest 12 segments draw strips. Farther ones just move
                            // horizonY2 up to their top row.
                            if (i < 12) {
                                // Alternating segments use alternating frame sets, so neighbouring
                                // segments draw with different strips.
                                Image[] imgs = backgroundFrames[nLastADist & 1];

                                // each scanline uses the pre-scaled strip matching its on-screen width
                                while (scanY >= nSY21) {
                                    int stripWidth = nStartWidth >> 16;
                                    if (stripWidth >= roadHeight && stripWidth <= roadWidth2) {
                                        // There is one pre-scaled strip per 2 pixels of width from
                                        // roadHeight up to roadWidth2. For example, roadHeight 20
                                        // and stripWidth 27 give index 3. Widths outside that
                                        // range draw nothing.
                                        int tia = (stripWidth - roadHeight) / 2;
                                        int imgSide = imgs[tia].getWidth();
                                        int margin = imgSide - stripWidth;
                                        // Strips are wider than the road by margin. Part of that
                                        // margin shifts the strip against speedLimit, which
                                        // updateWorld sets to player.lateral.
                                        int scaleTemp = (nSX1 >> 16) - (margin >> 1) - margin * speedLimit / (roadHalfWidth << 1);
                                        if ((segmentFlags[nLastADist] & 16) != 0) {
                                            // Segments with flag 16 draw only the middle half of
                                            // the strip, starting a quarter of the way in. Anchor
                                            // 20 is Graphics.TOP | LEFT.
                                            drawRegionClipped(imgs[tia], imgSide >> 2, 0, imgSide >> 1, roadLayers, 0, scaleTemp + (imgSide >> 2), scanY, 20);
                                        } else {
                                            drawSprite(imgs[tia], scaleTemp, scanY, 20);
                                        }
                                    }

                                    scanY -= roadLayers;
                                    nStartWidth -= nSeconaryWidthDelta;
                                    nSX1 -= nSeconaryXDelta;
                                }
                                horizonY2 = scanY + roadLayers;
                            } else {
                                horizonY2 = nSY21;
                            }
                        }

                    }
                }
            }

            nLastADist++;
            if (nLastADist >= maxDistance)
                nLastADist = 0;
        }

        clipPlayfield();
    }

    private static final void updateWorld(int time) {

        for (int i = 0; i < segmentCount; i++)
            if (timers[i] > 0)
                timers[i] -= time;

        for (int i = 0; i < billboardRenderers.length; i++)
            billboardRenderers[i].tick(time);

        player.tickPlayer(time);
        for (int i = 0; i < bushRenderers.length; i++)
            bushRenderers[i].tickRacer(time);

        bodyModel.tickBody(time);
        rivalCar.tickRival(time);


        // While the player's state is 9, no collisions or AI movement run.
        boolean allComputsFatigued = player.state == 9;

        if (!allComputsFatigued) {
            for (int i = 0; i < emitters.length; i++)
                if (emitters[i].active)
                    emitters[i].collide(player, time);
        }

        if (!allComputsFatigued) {
            for (int i = 0; i < bushRenderers.length; i++)
                if (bushRenderers[i].active && bushRenderers[i].segment - player.segment < 3) {
                    if (bushRenderers[i].getSpeed() > 0)
                        bushRenderers[i].drive(time);
                    // Speed is read again because drive may have changed it.
                    if (bushRenderers[i].getSpeed() > 0)
                        bushRenderers[i].collide(player, time);
                    bushRenderers[i].move(time);
                }
        }

        if (!allComputsFatigued) {
            for (int i = 0; i < billboardRenderers.length; i++)
                if (billboardRenderers[i].active) {
                    billboardRenderers[i].collide(player, time);
                    billboardRenderers[i].move(time);
                }
        }

        if (!crashed)
            bonusCar.tickBonus(time);

        if (!crashed && difficulty <= endWave) {
            player.drive(time);
            player.move(time);
        }

        boolean isPlayerCar = player.state == 9;
        if (!isPlayerCar && bodyModel.active) {
            if (bodyModel.getSpeed() > 0)
                bodyModel.drive(time);
            if (bodyModel.getSpeed() > 0)
                bodyModel.collide(player, time);
            bodyModel.move(time);
        }

        if (difficulty <= endWave) {

            int nCount = 0, __nPlayerPool = 0, _iT = 0;
            // Entries with racerData[i][4] > 0 get consecutive values in column 6, except those
            // marked -2. The rest get -1.
            for (int i = 0; i < carCount; i++)
                if (Car.racerData[i][4] > 0) {
                    nCount++;
                    if (Car.racerData[i][6] == -2) {
                        _iT++;
                    } else {
                        Car.racerData[i][6] = __nPlayerPool;
                        __nPlayerPool++;
                    }
                } else
                    Car.racerData[i][6] = -1;

            lastKeyA = (byte) -1;
            for (int i = 0; i < 2; i++)
                if (
                        bushRenderers[i].active &&
                                bushRenderers[i].slot >= 0 &&
                                bushRenderers[i].getSpeed() > 0 &&
                                bushRenderers[i].getLead() < 0) {
                    int vec = Car.racerData[bushRenderers[i].slot][6];
                    if (lastKeyA == -1 || lastKeyA > vec)
                        lastKeyA = (byte) vec;
                    // Each counted racer's column-6 value is raised by one after lastKeyA takes
                    // the smallest of them.
                    Car.racerData[bushRenderers[i].slot][6]++;
                }

            if (lastKeyA == -1) {
                int vec = 0;

                while (vec < carCount && (Car.racerData[vec][6] < 0 || Car.racerData[vec][4] <= 0)) vec++;
                if (vec == carCount)
                    lastKeyA = 0;
                else {
                    int nMaxHealth = -1;
                    for (int j = 0; j < 2; j++)
                        if (bushRenderers[j].active && bushRenderers[j].slot >= 0)
                            if (bushRenderers[j].getSpeed() > 0) {
                                int nNStand = Car.racerData[bushRenderers[j].slot][6];
                                if (nNStand > nMaxHealth) nMaxHealth = nNStand;
                            }
                    if (nMaxHealth == -1)
                        lastKeyA = (byte) (nCount - _iT);
                    else
                        lastKeyA = (byte) (nMaxHealth + 1);
                }
            }

            if (!bodyModel.active && (nCount <= 0 || lastKeyA == 0))
                flagged = true;
        }

        updateHeights(time);

        horizonY = 33;
        roadBottom = 136;
        screenHeight = 66 + (camTilt >> 1);

        trackOffset = 640;

        // Last frame's position and heading are saved before being replaced, so the heading change
        // can be worked out below.
        leftBound = minX;
        rightBound = maxX;
        topBound = startX;

        minX = player.segment;
        // Offsets run 0 to 999 within a segment, and the camera sits 640 behind the player. For
        // example, segment 5 at offset 300 gives maxX -340, which borrows to 660 in segment 4.
        maxX = player.segmentOffset - trackOffset;

        if (maxX < 0) {
            maxX += 1000;
            minX--;
            if (minX < 0) minX += maxDistance;
        }

        speedLimit = player.lateral;

        int nLastA0 = minX - 1;
        if (nLastA0 < 0)
            nLastA0 += maxDistance;

        int nLastADeltaA = minX - 1;
        if (nLastADeltaA < 0)
            nLastADeltaA += maxDistance;

        // The slope is interpolated between the previous segment and the current one by maxX /
        // 1000.
        startY = (segmentSlopes[minX] - segmentSlopes[nLastA0]) * maxX / 1000 + segmentSlopes[nLastA0];

        int nDeltaDistance = startY * (fullCircle) / 720;

        bonusTimer = 42 + (camTilt << 1) + ((fixedSin(nDeltaDistance) * 128) >> 16);


        // Heading change is curve * 16 times the distance moved since last frame. When a segment
        // boundary was crossed, the rest of the old segment and the part of the new one are added
        // together.
        if (leftBound == minX) {
            int distance = segmentCurves[leftBound] * 16 * (maxX - rightBound) / 1000;
            startX -= distance;
        } else {
            int distance = segmentCurves[leftBound] * 16 * (1000 - rightBound) / 1000;
            startX -= distance;
            distance = segmentCurves[minX] * 16 * maxX / 1000;
            startX -= distance;
        }

        // Heading uses 5760 (360 << 4) units per turn. Both ends stay in range, so 5760 and 128
        // can occur.
        while (startX < 0)
            startX += 360 << 4;
        while (startX > 360 << 4)
            startX -= 360 << 4;

        // This maps heading onto 0 to 128. For example, startX 2880 gives 64.
        bonusPoints = 128 * startX / (360 << 4);
        while (bonusPoints < 0)
            bonusPoints += 128;
        while (bonusPoints > 128)
            bonusPoints -= 128;
    }
}
