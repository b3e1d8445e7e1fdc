package Asphalt2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas's state is held in static fields shared by the rendering methods. Every per-segment
 * array is indexed by segment, with 0 as the nearest.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    static int[] slotOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    static Graphics graphics;
    static long startTime;
    static long frameTime;
    static int clipY;
    static int controlFlags;
    static int[] colorTable;
    static int[] pixelBuffer;
    static int[][] spriteWidths;
    static int[][] heightTable;
    static int[][] spriteAnchorX;
    static int[][] spriteAnchorY;
    static int[][][] spritePixels;
    static int camX;
    static int horizonY;
    static int screenHeight;
    static int fogColor;
    static int fogStartDistance;
    static int roadHalfWidth;
    static byte[] shapePartCounts;
    static short[][][] shapeParts;
    static int[] heightOffsets;
    static int[] spriteSizes;
    static byte[] itemSprites;
    static short[] itemValues;
    static short[] eventTrack;
    static int segmentCount2;
    static int[] eventPointers;
    static int[] segmentX;
    static int[] segmentDepth;
    static int[] segmentY;
    static int[] sideOffsetX;
    static int[] sideOffsetDepth;
    static int[] sideOffsetY;
    static int[] segmentClipBottom;
    static short[] objectCounts;
    static short[][] objectTypes;
    static int wallOffset;
    static int wallFaceShade;
    static int wallSideShade;
    static int wallHighlight;
    static int[] wallColors;
    static short[] wallWidths;
    static short[] wallHeights;
    static int tunnelWallColor;
    static int tunnelCeilingColor;
    static int tunnelWallColorAlt;
    static int tunnelCeilingColorAlt;
    static int gateColor;
    static int curveNum;
    static int curveTerm;
    static int curveDen;
    static int[] segmentFlags;
    static int[] segmentLeft;
    static int[] segmentRight;
    static int[] segmentBottom;
    static int[] segmentTop;
    static Car player;
    static Car[] billboardRenderers;
    static Car bodyModel;
    static Car rivalCar;
    static Car[] bushRenderers;
    static Car bonusCar;
    static Car[] emitters;
    static int lastSegmentStep = 0;

    // Projects the frame of tunnel (4097) and gate (4096) segments to screen space;
    // the low bits of segmentFlags hold the kind, bits 8-15 the fog amount.
    private static final void projectSprites() {
        for (int i = segmentCount2 - 1; i >= 0; i--) {
            // Flags are cleared every frame so that a segment that stopped being a frame, or moved
            // too close, draws no stale tunnel or gate.
            segmentFlags[i] = 0;
            int event = eventPointers[i];
            short type = eventTrack[event];
            if (type == 4096 || type == 4097) {
                int left = roadHalfWidth * -1 + segmentX[i];
                int right = roadHalfWidth + segmentX[i];
                int lower = 0 + segmentY[i];
                int upper = curveDen + segmentY[i];
                int depth = segmentDepth[i];
                if (depth > 100) {
                    // Event 4096 gives kind 1 (gate) and 4097 gives kind 2 (tunnel). A kind of 0
                    // means nothing was projected.
                    segmentFlags[i] = (type & 1) + 1;
                    int fog;
                    if (depth >= fogStartDistance) {
                        // fogStartDistance must differ from 20000 or this divides by zero.
                        // Example: start 10000 at depth 15000 gives 5000 * 255 / 10000 = 127. The
                        // value reaches 255 at depth 20000.
                        fog = (depth - fogStartDistance) * 255 / (20000 - fogStartDistance);
                    } else {
                        fog = 0;
                    }
                    segmentFlags[i] |= fog << 8;
                    // This is a 16.16 perspective factor. Example: camX 100 and depth 1000 give
                    // scale 6553, so a world x of 500 lands at 64 + 49 = 113. The depth > 100
                    // check keeps the divisor nonzero and the factor bounded.
                    int scale = (camX << 16) / depth;
                    segmentLeft[i] = 64 + (left * scale >> 16);
                    segmentRight[i] = 64 + (right * scale >> 16);
                    segmentBottom[i] = screenHeight - (lower * scale >> 16);
                    segmentTop[i] = screenHeight - (upper * scale >> 16);
                }
            }
        }
    }

    // Draws the road side scenery from the farthest segment to the nearest.
    private static final void drawObjects() {
        // Integer division truncates toward zero. Example: a difference of 250 gives a step of 25.
        lastSegmentStep = (segmentX[3] - segmentX[0]) / 10;
        // Painter's order: the far segments are drawn first so nearer ones cover them.
        for (int z = segmentCount2 - 1; z >= 0; z--) {
            clipPlayfield();
            // Scenery for segment z is limited to rows from the horizon down to that segment's
            // clip bottom.
            applyClip(0, horizonY, 128, segmentClipBottom[z] - horizonY);
            int event = eventPointers[z];
            if (event == 0) {
                int depth = segmentDepth[z];
                if (depth > 100) {
                    int left = roadHalfWidth * -1 + segmentX[z];
                    int right = roadHalfWidth + segmentX[z];
                    // The banner spans heights 500 to 800 above the road at event 0 only.
                    int lower = 500 + segmentY[z];
                    int upper = 800 + segmentY[z];
                    int scale = (camX << 16) / depth;
                    int screenLeft = 64 + (left * scale >> 16);
                    int screenRight = 64 + (right * scale >> 16);
                    int screenBottom = screenHeight - (lower * scale >> 16);
                    int screenTop = screenHeight - (upper * scale >> 16);
                    // checkered banner: two rows of eight tiles
                    for (int row = 0; row < 2; row++) {
                        // Each row starts on the opposite colour, giving a checkerboard. Example:
                        // a banner 100 px wide yields tiles 12 px wide, placed at 12 * col / 8
                        // steps.
                        int tile = row & 1;
                        for (int col = 0; col < 8; col++) {
                            if (tile == 0) {
                                graphics.setColor(0);
                            } else {
                                graphics.setColor(16777215);
                            }
                            fillRect(((screenRight - screenLeft) * col >> 3) + screenLeft, ((screenBottom - screenTop) * row >> 1) + screenTop, screenRight - screenLeft >> 3,
                                    screenBottom - screenTop >> 1);
                            tile = tile + 1 & 1;
                        }
                    }
                }
            }
            short type = eventTrack[event];
            // Shape parts may read segments up to z+3 (triangles) and z+1 (lines, areas). So z <
            // 15 keeps every index at 17 or below, and the segment arrays must hold at least 18
            // entries. Gate and tunnel frames on odd events reuse shape 0.
            if (((type & 0xf000) == 20480 || (segmentFlags[z] & 3) != 0 && (eventPointers[z] & 1) == 1) && z != 0 && z < 15) {
                int mirrored = type & 0x800;
                int shape = type & 0x7ff;
                if ((segmentFlags[z] & 3) != 0) {
                    shape = 0;
                }
                int depth = segmentDepth[z];
                int fog;
                if (depth >= fogStartDistance) {
                    fog = (depth - fogStartDistance) * 255 / (20000 - fogStartDistance);
                } else {
                    fog = 0;
                }
                int color = 0;
                if (depth > 100) {
                    for (int part = 0; part < shapePartCounts[shape]; part++) {
                        short[] cmd = shapeParts[shape][part];
                        if (cmd[0] == 0) {
                            // set colour from r, g, b
                            color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                            if (fog != 0) {
                                color = tintColor(fogColor, color, fog);
                            }
                        } else if (cmd[0] == 1) {
                            // rectangle
                            int x1;
                            int x2;
                            // Mirroring reflects about the segment centre and swaps the ends, so
                            // x1 stays the smaller value.
                            if (mirrored != 0) {
                                x1 = -cmd[1] - cmd[3] + segmentX[z];
                                x2 = -cmd[1] + segmentX[z];
                            } else {
                                x1 = cmd[1] + segmentX[z];
                                x2 = cmd[1] + cmd[3] + segmentX[z];
                            }
                            int y1 = cmd[2] + segmentY[z];
                            int y2 = cmd[2] + cmd[4] + segmentY[z];
                            if (segmentDepth[z] != 0) {
                                int scale = (camX << 16) / segmentDepth[z];
                                int sx1 = 64 + (x1 * scale >> 16);
                                int sx2 = 64 + (x2 * scale >> 16);
                                int sy1 = screenHeight - (y1 * scale >> 16);
                                int sy2 = screenHeight - (y2 * scale >> 16);
                                graphics.setColor(color);
                                fillRect(sx1, sy2, sx2 - sx1, sy1 - sy2);
                            }
                        } else if (cmd[0] == 2) {
                            // triangle; each packed value holds a segment offset in the top bits and a height in the low 13 bits
                            short packed1 = cmd[2];
                            short packed2 = cmd[4];
                            short packed3 = cmd[6];
                            int offset1 = packed1 >> 14;
                            // The top two bits of a packed value act as an unsigned segment step
                            // of 0 to 3. Arithmetic shift yields -2..1, and adding 4 to a negative
                            // value maps -2 to 2 and -1 to 3. Example: 0x8123 gives offset -2, so
                            // segment z+2 and height 0x123 = 291.
                            int seg1 = offset1 >= 0 ? z + offset1 : z + (4 + offset1);
                            int y1 = packed1 & 0x1fff;
                            int offset2 = packed2 >> 14;
                            int seg2 = offset2 >= 0 ? z + offset2 : z + (4 + offset2);
                            int y2 = packed2 & 0x1fff;
                            int offset3 = packed3 >> 14;
                            int seg3 = offset3 >= 0 ? z + offset3 : z + (4 + offset3);
                            int y3 = packed3 & 0x1fff;
                            int x1;
                            int x2;
                            int x3;
                            if (mirrored != 0) {
                                x1 = -cmd[1] + segmentX[seg1];
                                x2 = -cmd[3] + segmentX[seg2];
                                x3 = -cmd[5] + segmentX[seg3];
                            } else {
                                x1 = cmd[1] + segmentX[seg1];
                                x2 = cmd[3] + segmentX[seg2];
                                x3 = cmd[5] + segmentX[seg3];
                            }
                            if (segmentDepth[seg2] != 0 && segmentDepth[seg1] != 0 && segmentDepth[seg3] != 0) {
                                int scale1 = (camX << 16) / segmentDepth[seg1];
                                int scale2 = (camX << 16) / segmentDepth[seg2];
                                int scale3 = (camX << 16) / segmentDepth[seg3];
                                int sx1 = 64 + (x1 * scale1 >> 16);
                                int sx2 = 64 + (x2 * scale2 >> 16);
                                int sx3 = 64 + (x3 * scale3 >> 16);
                                int sy1 = screenHeight - ((y1 + segmentY[seg1]) * scale1 >> 16);
                                int sy2 = screenHeight - ((y2 + segmentY[seg2]) * scale2 >> 16);
                                int sy3 = screenHeight - ((y3 + segmentY[seg3]) * scale3 >> 16);
                                graphics.setColor(color);
                                drawTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                            }
                        } else if (cmd[0] == 3) {
                            // line; bit 15 of a height moves that end to the next segment
                            int seg1 = z;
                            int seg2 = z;
                            int y1 = cmd[2];
                            int y2 = cmd[4];
                            if ((y1 & 0x8000) != 0) {
                                seg1 = z + 1;
                                // The short was sign-extended, so a set bit 15 makes the int
                                // negative. Adding 32768 leaves the low 15 bits as the height.
                                // Example: (short)0x8064 is -32668, which becomes 100 at segment
                                // z+1.
                                y1 -= -32768;
                            }
                            if ((y2 & 0x8000) != 0) {
                                seg2 = z + 1;
                                y2 -= -32768;
                            }
                            int x1;
                            int x2;
                            if (mirrored != 0) {
                                x1 = -cmd[1] + segmentX[seg1];
                                x2 = -cmd[3] + segmentX[seg2];
                            } else {
                                x1 = cmd[1] + segmentX[seg1];
                                x2 = cmd[3] + segmentX[seg2];
                            }
                            if (segmentDepth[seg1] != 0 && segmentDepth[seg2] != 0) {
                                int scale1 = (camX << 16) / segmentDepth[seg1];
                                int scale2 = (camX << 16) / segmentDepth[seg2];
                                int sx1 = 64 + (x1 * scale1 >> 16);
                                int sx2 = 64 + (x2 * scale2 >> 16);
                                int sy1 = screenHeight - ((y1 + segmentY[seg1]) * scale1 >> 16);
                                int sy2 = screenHeight - ((y2 + segmentY[seg2]) * scale2 >> 16);
                                graphics.setColor(color);
                                graphics.drawLine(sx1, sy1, sx2, sy2);
                            }
                        } else if (cmd[0] == 4) {
                            // filled area beside the road; bit 0 is the right side, bit 1 the left side
                            int sides = cmd[1];
                            short edge = cmd[2];
                            if (mirrored != 0) {
                                // When mirrored, the right and left side bits are swapped along
                                // with the x coordinates.
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }
                            if (segmentDepth[z] != 0 && segmentDepth[z + 1] != 0) {
                                int scaleNear = (camX << 16) / segmentDepth[z];
                                int scaleFar = (camX << 16) / segmentDepth[z + 1];
                                int nearY = screenHeight - (segmentY[z] * scaleNear >> 16);
                                int farY = screenHeight - (segmentY[z + 1] * scaleFar >> 16);
                                graphics.setColor(color);
                                if ((sides & 1) != 0) {
                                    int nearX = 64 + ((edge + segmentX[z]) * scaleNear >> 16);
                                    int farX = 64 + ((edge + segmentX[z + 1]) * scaleFar >> 16);
                                    int cornerX;
                                    int cornerY;
                                    // The corner sits at the outer end of the slanted road edge.
                                    // The triangle fills the slope, and the rectangle runs from
                                    // the corner to screen column 128.
                                    if (nearX > farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }
                                    drawTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillRect(cornerX, farY, 128 - cornerX, nearY - farY);
                                }
                                if ((sides & 2) != 0) {
                                    int nearX = 64 + ((-edge + segmentX[z]) * scaleNear >> 16);
                                    int farX = 64 + ((-edge + segmentX[z + 1]) * scaleFar >> 16);
                                    int cornerX;
                                    int cornerY;
                                    // This mirrors the right-side case, with the rectangle running
                                    // from column 0 to the corner.
                                    if (nearX < farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }
                                    drawTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillRect(0, farY, cornerX - 0, nearY - farY);
                                }
                            }
                        }
                    }
                }
            }
            int segmentEvent = eventPointers[z];
            short segmentType = eventTrack[segmentEvent];
            if ((segmentType & 0xf000) == 8192) {
                // wall block beside the road
                int mirrored = segmentType & 0x800;
                int wall = segmentType & 0x7ff;
                int offset = roadHalfWidth + wallOffset;
                int width = wallWidths[wall];
                // Mirroring negates both the offset and the width, so the block stands on the left
                // side of the road.
                if (mirrored != 0) {
                    offset *= -1;
                    width *= -1;
                }
                int x1 = offset + segmentX[z];
                int x2 = offset + width + segmentX[z];
                int y1 = 0 + segmentY[z];
                int y2 = wallHeights[wall] + segmentY[z];
                int depth = segmentDepth[z];
                int fog;
                if (depth >= fogStartDistance) {
                    fog = (depth - fogStartDistance) * 255 / (20000 - fogStartDistance);
                } else {
                    fog = 0;
                }
                if (depth > 100) {
                    int scale = (camX << 16) / depth;
                    int sx1 = 64 + (x1 * scale >> 16);
                    int sx2 = 64 + (x2 * scale >> 16);
                    int sy1 = screenHeight - (y1 * scale >> 16);
                    int sy2 = screenHeight - (y2 * scale >> 16);
                    // The back corner is this segment's point moved by the side offsets. depth +
                    // sideOffsetDepth[z] must not be zero.
                    int backScale = (camX << 16) / (depth + sideOffsetDepth[z]);
                    int backX = 64 + ((x1 + sideOffsetX[z]) * backScale >> 16);
                    int backY1 = screenHeight - ((y1 + sideOffsetY[z]) * backScale >> 16);
                    int backY2 = screenHeight - ((y2 + sideOffsetY[z]) * backScale >> 16);
                    // The side face is drawn before the front face so the front covers their
                    // shared edge. A side that opens toward the road's left is tinted toward white
                    // by wallHighlight. The other branch tints toward black by wallSideShade.
                    if (sx1 <= sx2) {
                        int sideColor = tintColor(wallColors[wall], 16777215, wallHighlight);
                        if (fog != 0) {
                            sideColor = tintColor(fogColor, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawTriangle(backX, backY2, sx1, sy2, sx1, backY2);
                        drawTriangle(backX, backY1, sx1, sy1, sx1, backY1);
                        fillRect(backX, backY2, sx1 - backX, backY1 - backY2);
                        int faceColor = tintColor(wallColors[wall], 0, wallFaceShade);
                        if (fog != 0) {
                            faceColor = tintColor(fogColor, faceColor, fog);
                        }
                        graphics.setColor(faceColor);
                        fillRect(sx1, sy2, sx2 - sx1, sy1 - sy2);
                    } else {
                        int sideColor = tintColor(wallColors[wall], 0, wallSideShade);
                        if (fog != 0) {
                            sideColor = tintColor(fogColor, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawTriangle(sx1, sy2, backX, backY2, sx1, backY2);
                        drawTriangle(sx1, sy1, backX, backY1, sx1, backY1);
                        fillRect(sx1, backY2, backX - sx1 + 1, backY1 - backY2);
                        int faceColor = tintColor(wallColors[wall], 0, wallFaceShade);
                        if (fog != 0) {
                            faceColor = tintColor(fogColor, faceColor, fog);
                        }
                        graphics.setColor(faceColor);
                        fillRect(sx2, sy2, sx1 - sx2, sy1 - sy2);
                    }
                }
            } else if ((segmentFlags[z] & 3) == 2) {
                // tunnel
                int left = segmentLeft[z];
                int right = segmentRight[z];
                int bottom = segmentBottom[z];
                int top = segmentTop[z];
                int wallColor;
                int ceilingColor;
                // Event parity alternates between the two colour sets, giving the tunnel its
                // bands.
                if ((eventPointers[z] & 1) == 0) {
                    wallColor = tunnelWallColor;
                    ceilingColor = tunnelCeilingColor;
                } else {
                    wallColor = tunnelWallColorAlt;
                    ceilingColor = tunnelCeilingColorAlt;
                }
                // The fog amount was stored in bits 8-15 by projectSprites, so that method must
                // run earlier in the frame.
                int fog = segmentFlags[z] >> 8 & 0xff;
                if (fog != 0) {
                    wallColor = tintColor(fogColor, wallColor, fog);
                    ceilingColor = tintColor(fogColor, ceilingColor, fog);
                }
                graphics.setColor(wallColor);
                // When the nearer segment also holds a frame, fill the band between that larger
                // outline and this one. Otherwise this is the nearest frame and its walls and
                // ceiling extend from the horizon to the screen edges.
                if (z > 0 && segmentFlags[z - 1] != 0) {
                    int prevLeft = segmentLeft[z - 1];
                    int prevRight = segmentRight[z - 1];
                    int prevBottom = segmentBottom[z - 1];
                    int prevTop = segmentTop[z - 1];
                    fillRect(prevLeft, prevTop, left - prevLeft, bottom - prevTop);
                    fillRect(right, prevTop, prevRight - right, bottom - prevTop);
                    graphics.fillTriangle(prevLeft, bottom, left, bottom, prevLeft, prevBottom);
                    graphics.fillTriangle(prevRight, bottom, right, bottom, prevRight, prevBottom);
                    graphics.setColor(ceilingColor);
                    fillRect(left, prevTop, right - left, top - prevTop);
                    graphics.fillTriangle(prevLeft, prevTop, left, top, left, prevTop);
                    graphics.fillTriangle(prevRight, prevTop, right, top, right, prevTop);
                } else {
                    fillRect(0, horizonY, left, bottom - horizonY);
                    fillRect(right, horizonY, 128 - right, bottom - horizonY);
                    graphics.setColor(ceilingColor);
                    fillRect(left, horizonY, right - left, top - horizonY);
                }
            } else if ((segmentFlags[z] & 3) == 1) {
                // gate: two posts and a beam
                int left = segmentLeft[z];
                int right = segmentRight[z];
                int bottom = segmentBottom[z];
                int top = segmentTop[z];
                // curveNum is in thousandths of the frame width. Example: a frame 80 px wide with
                // curveNum 100 gives posts 8 px wide. curveDen must be nonzero, both here and as
                // the frame height in projectSprites.
                int postWidth = (right - left) * curveNum / 1000;
                int beamHeight = (bottom - top) * curveTerm / curveDen;
                int outerLeft = left - postWidth;
                int outerRight = right + postWidth;
                int baseY = bottom;
                int beamTop = bottom - beamHeight;
                int color = gateColor;
                int fog = segmentFlags[z] >> 8 & 0xff;
                if (fog != 0) {
                    color = tintColor(fogColor, color, fog);
                }
                graphics.setColor(color);
                fillRect(outerLeft, beamTop, left - outerLeft, bottom - beamTop);
                fillRect(right, beamTop, outerRight - right, bottom - beamTop);
                fillRect(left, beamTop, right - left, top - beamTop);
            }
            clipPlayfield();
            if (objectCounts[z] > 0) {
                // Objects beyond segment 12 are not drawn. The continue also skips this segment's
                // item sprite, which requires z < 12 anyway.
                if (z > 12) {
                    continue;
                }
                for (int n = 0; n < objectCounts[z]; n++) {
                    short obj = objectTypes[z][n];
                    // Codes 1, 2 and 4 carry a renderer index in the top four bits, while 0, 3, 5
                    // and 6 must match exactly.
                    if (obj == 0) {
                        player.drawPlayer(z);
                    } else if ((obj & 0xfff) == 2) {
                        billboardRenderers[obj >> 12].draw(z);
                    } else if ((obj & 0xfff) == 1) {
                        bushRenderers[obj >> 12].draw(z);
                    } else if (obj == 3) {
                        bodyModel.draw(z);
                    } else if (obj == 5) {
                        rivalCar.draw(z);
                    } else if ((obj & 0xfff) == 4) {
                        emitters[obj >> 12].draw(z);
                    } else if (obj == 6) {
                        bonusCar.draw(z);
                    }
                }
            }
            // The clip is reset after objects and narrowed again, so item sprites obey the
            // segment's clip bottom.
            clipPlayfield();
            applyClip(0, horizonY, 128, segmentClipBottom[z] - horizonY);
            if ((segmentType & 0xf000) == 12288 && z < 12) {
                // roadside item sprite, scaled down when far away
                int mirrored = segmentType & 0x800;
                int item = segmentType & 0x7ff;
                short itemX = itemValues[item];
                int sprite = itemSprites[item] & 0xff;
                // Sprite bytes with bit 7 set draw nothing.
                if ((sprite & 0x80) == 0) {
                    int x = itemX + segmentX[z];
                    // Depth is pushed back by 500, so depth > 500 only when the segment depth is
                    // positive.
                    int depth = segmentDepth[z] + 500;
                    int y = segmentY[z] + heightOffsets[sprite];
                    if (depth > 500) {
                        int screenX = 64 + x * camX / depth;
                        int screenY = screenHeight - y * camX / depth;
                        // size is in 1/512 units of the sprite's native size. Below 512 the sprite
                        // shrinks, with each side kept at least 1 px. At 512 or more it is drawn
                        // at native size and never enlarged. Example: size 256 turns a 40 px width
                        // into 20.
                        int size = spriteSizes[sprite] * camX / depth;
                        int width;
                        int height;
                        int anchorX;
                        int anchorY;
                        if (size < 512) {
                            // Item sprite n uses entry 5 + n of the sprite tables.
                            width = spriteWidths[5 + sprite][0] * size >> 9;
                            height = heightTable[5 + sprite][0] * size >> 9;
                            anchorX = spriteAnchorX[5 + sprite][0] * size >> 9;
                            anchorY = spriteAnchorY[5 + sprite][0] * size >> 9;
                            if (width < 1) {
                                width = 1;
                            }
                            if (height < 1) {
                                height = 1;
                            }
                        } else {
                            width = spriteWidths[5 + sprite][0];
                            height = heightTable[5 + sprite][0];
                            anchorX = spriteAnchorX[5 + sprite][0];
                            anchorY = spriteAnchorY[5 + sprite][0];
                        }
                        drawTransformed(pixelBuffer, spritePixels[5 + sprite][0], width, height, spriteWidths[5 + sprite][0], heightTable[5 + sprite][0], screenX, screenY, anchorX, anchorY, mirrored, segmentClipBottom[z]);
                    }
                }
            }
        }
        // The full playfield clip is restored for whatever draws after the scenery.
        clipPlayfield();
    }

}
