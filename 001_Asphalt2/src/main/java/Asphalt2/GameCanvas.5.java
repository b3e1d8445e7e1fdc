package Asphalt2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
static Graphics graphics;
static Image bufferImage;
static int gameState;
static long startTime;
static long lastTime;
static int frameDelta;
static int laneOffset;
static int segmentIndex;
static int resetTimer;
static int depth;
static boolean reversed;
static int[] state;
static int[] savedStack;
static int[] savedSegments;
static int[][][] carData;
static String[] labels;
static Image[] cachedImages;
static int[] stats;
static boolean useKmh;
static int score;
static int rank;
static int speedTier;
static int distanceTier;
static int[] scoreFlags;
static int scoreMask;
static int speedMask;
static int distanceMask;
static int[] latchedFlags;
static int[] slotBits;
static int heat;
static int tickCount;
static int bonus;
static int balance;
static int screenWidth;
static int multiplier;
static int bestLap;
static int menuIndex;
static boolean dirty;
static int brakeTimer;
static int penaltyTimer;
static int timerA;
static int timerB;
static int stageTimer;
static int lastStage;
static int messageId;
static byte difficulty;
static long pauseTime;
static int loadStep;
static int nitroTimer;
static boolean boosting;
static short boostAmount;
static Image splashImage;
static boolean paused;
static byte[] saveData;
static int level;
static String message;
static Sprite[] sprites;
static Image[][] carFrames;
static short[] sineTable;
static SpriteAnimator painter;
static SpriteAnimator drawPart;
static boolean hintOverride;
static short[][] cacheHeaders;
static byte[][] imageData;
static Car player;
static int lastDelta;
static int elapsedStage;
static byte[] flags;
static int savedIndex;
static final void mirrorFrames(byte[][] dst, byte[][] src)
{
int w, h, nw, rowBytes;
final int headerSize = 768 + 2;
for(int f = 0; f < 2; f++)
{
w = src[f][0] & 0xFF;
h = src[f][1] & 0xFF;
rowBytes = w << 1;
dst[f] = new byte[headerSize + rowBytes * h];
// The width is kept in one byte, so source widths above 127 wrap here.
dst[f][0] = (byte) rowBytes;
dst[f][1] = (byte) h;
System.arraycopy(src[f], 2, dst[f], 2, headerSize - 2);
int srcOff = headerSize;
int dstOff = headerSize;
for(int y = 0; y < h; y++)
{
System.arraycopy(src[f], srcOff, dst[f], dstOff, w);
srcOff += w;
dstOff += rowBytes;
}
// mirror the left half of each row into its right half
srcOff = headerSize;
// The right half is written backwards from each row's last byte while the left half is read
// forwards from its start.
dstOff = headerSize + rowBytes - 1;
int x2;
for(int y = 0; y < h; y++)
{
x2 = rowBytes >> 1;
while(x2 != 0)
{
dst[f][dstOff--] = dst[f][srcOff++];
x2--;
}
srcOff += rowBytes >> 1;
// Moves from the middle of the row just written to the last byte of the next row. With rowBytes
// 20, the offset ends at row + 9, and adding 30 gives next row + 19.
dstOff += rowBytes + (rowBytes >> 1);
}
}
}
static final void buildScaled(byte[][] src, Image[][] dst, int endX, int startX, int startY, int rowHeight, int farTint, int nearTint, int farStart, int nearEnd, int depthScale)
{
int w, h, y1, t, tint, index;
int[] currentScanline = new int[endX << 1];
int[] palette = new int[256];
for(int f = 0; f < 2; f++)
{
w = src[f][0] & 0xFF;
h = src[f][1] & 0xFF;
index = 0;
tint = 0;
for(int x1 = startX; x1 <= endX; x1 += 2)
{
t = 0;
if(x1 >= farStart)
{
// t runs from 0 to 256 across each band, and 256 applies the full tint. farStart must be below
// endX, and startX below nearEnd, whenever these bands are reached, or this divides by zero.
t = ((x1 - farStart) << 8) / (endX - farStart);
tint = farTint;
} else if(x1 <= nearEnd)
{
t = ((nearEnd - x1) << 8) / (nearEnd - startX);
tint = nearTint;
}
if(t != 0)
{
tintPalette(palette, src[f], tint, t, -1);
} else
{
loadPalette(palette, src[f], -1);
}
// source row for this width, wrapped to the image height
y1 = 256000 / x1;
y1 = ((y1 * (h - 1)) / depthScale) % h;
interpolateRow(currentScanline, palette, src[f], 0, x1, y1);
// Duplicates the row so the buffer holds two rows. createRGBImage throws unless x1 × rowHeight
// fits in the endX × 2 buffer.
System.arraycopy(currentScanline, 0, currentScanline, x1, x1);
// dst[f] needs one slot for each step of 2 from startX to endX.
dst[f][index] = Image.createRGBImage(currentScanline, x1, rowHeight, false);
index++;
if(++y1 >= h) y1 = 0;
}
}
palette = null;
currentScanline = null;
System.gc();
}
static final int blendColor(int col1, int col2, int percent1)
{
// Only the top is clamped: 255 returns col1, 0 returns col2, and the alpha is always opaque.
if(percent1 > 255) percent1 = 255;
return 0xFF000000
| ((((col1 >> 16) & 0xFF) * percent1) / 255 + (((col2 >> 16) & 0xFF) * (255 - percent1)) / 255) << 16
| ((((col1 >> 8) & 0xFF) * percent1) / 255 + (((col2 >> 8) & 0xFF) * (255 - percent1)) / 255) << 8
| (((col1 & 0xFF) * percent1) / 255 + ((col2 & 0xFF) * (255 - percent1)) / 255);
}
static final void tintPalette(int[] palette, byte[] source, int rgb, int amt, int cj)
{
int r, g, b;
int t_r = ((rgb >> 16) & 0xFF) * amt;
int t_g = ((rgb >> 8) & 0xFF) * amt;
int t_b = (rgb & 0xFF) * amt;
// amt is out of 256: 0 keeps the source colour and 256 gives rgb. For example, r 200 with a tint
// red of 0 and amt 128 gives 100.
int amt2 = 256 - amt;
int sc = 2;
// Reads bytes 2..769 as 256 RGB triples. Entry cj becomes transparent, and -1 leaves none
// transparent.
for(int i = 0; i < 256;)
{
r = source[sc++] & 0xFF;
g = source[sc++] & 0xFF;
b = source[sc++] & 0xFF;
if(i == cj)
{
palette[i++] = 0x00000000;
} else
{
palette[i++] = 0xFF000000 | ((t_r + r * amt2) >> 8) << 16
| ((t_g + g * amt2) >> 8) << 8
| ((t_b + b * amt2) >> 8);
}
}
}
static final void loadPalette(int[] palette, byte[] source, int cj)
{
int r, g, b;
int sc = 2;
for(int i = 0; i < 256;)
{
r = source[sc++] & 0xFF;
g = source[sc++] & 0xFF;
b = source[sc++] & 0xFF;
if(i == cj)
{
palette[i++] = 0x00000000;
} else
{
palette[i++] = 0xFF000000 | r << 16 | g << 8 | b;
}
}
}
static final void interpolateRow(int[] dst, int[] palette, byte[] imagedata, int start, int ye2, int y1)
{
int ye1 = ye2;
int y2 = ((imagedata[0] & 0xFF) * y1) + 768 + 2;
y2 = y2 << 8;
int alpha, c1, c2;
// j has 8 fractional bits, and the step stretches one source row across ye2 pixels. Width 64 and
// ye2 128 give step 128, half a source pixel per output pixel.
int step = ((imagedata[0] & 0xFF) << 8) / ye2;
int j = y2 + (step >> 1);
// fills the row from both ends towards the middle
while(ye1 >= ye2 / 2)
{
// Blends with the next byte only between two bytes and before the end of the data; otherwise the
// nearest entry is used.
if((j & 0xFF) > 0 && (j >> 8) < imagedata.length - 1)
{
alpha = j & (1 << 8) - 1;
c1 = palette[imagedata[j >> 8] & 0xFF];
c2 = palette[imagedata[(j >> 8) + 1] & 0xFF];
c1 = (((((c1 & 0x000000FF) * (255 - alpha)) + ((c2 & 0x000000FF) * alpha)) / 255) & 0x000000FF)
   | ((((((c1 & 0x0000FF00) * (255 - alpha)) + ((c2 & 0x0000FF00) * alpha)) / 255) & 0x0000FF00))
   | ((((((c1 & 0x00FF0000) * (255 - alpha)) + ((c2 & 0x00FF0000) * alpha)) / 255) & 0x00FF0000))
   | ((((((c1 & ((1 << 8) - 1 << 24)) * (255 - alpha)) + ((c2 & ((1 << 8) - 1 << 24)) * alpha)) / 255) & ((1 << 8) - 1 << 24)));
dst[start++] = c1;
dst[ye1] = c1;
} else
{
dst[start++] = palette[imagedata[j >> 8] & 0xFF];
dst[ye1] = palette[imagedata[j >> 8] & 0xFF];
}
j += step;
ye1--;
}
}
// 16.16 fixed-point multiply
static final int fmul(int a, int b)
{
return (int) (((long) a * b) >> 16);
}
// pi and pi / 2 in 16.16 fixed point
static int fullCircle = 205887;
static int halfCircle = fullCircle / 2;
// polynomial sine approximation, angle in 16.16 radians
static final int fsin(int a)
{
int sign = 1;
// Folds the angle towards 0..pi/2, where the polynomial holds. Negative angles are not folded.
if(a > halfCircle && a <= fullCircle)
{
a = fullCircle - a;
} else if(a > fullCircle && a <= fullCircle + halfCircle)
{
a -= fullCircle;
sign = -1;
} else if(a > fullCircle + halfCircle)
{
a = (fullCircle << 1) - a;
sign = -1;
}
// Horner form of a + k3·a³ + k5·a⁵ with both coefficients in 16.16; 0xFFFFD57E is negative.
int a2 = fmul(a, a);
return sign * fmul(
fmul(   fmul(
0x000001f2,
a2) +
0xFFFFD57E  ,
a2) +
0x00010000  ,
a);
}
static final void buildSineTable()
{
try
{
final int TABLE_BITS = 12;
final int TABLE_SIZE = 1 << TABLE_BITS;
// A quarter table beyond 4096 entries lets sine read up to 1.25 turns without wrapping.
sineTable = new short[(TABLE_SIZE + (TABLE_SIZE >> 2))];
for(int i = 0; i < sineTable.length; i++)
{
int r = (i * fullCircle * 2) / TABLE_SIZE;
int d = (i * 360 * 2) / TABLE_SIZE;
// The 16.16 result is divided by 32, so entries peak near 2048 and fit a short. Sine and cosine
// double it back to about 4096.
sineTable[i] = (short) (((fsin(r)) >> 4) / 2);
}
} catch(Exception e)
{
}
System.gc();
}
// angle in 1/256 turns
static final int sine(int _angle)
{
// Index is angle × 16, so only angles 0 to 319 stay inside the 5120-entry table. Unlike cosine
// there is no wrap, and a negative angle throws. Example: 64 gives index 1024, a quarter turn,
// which returns the peak of about 4096.
return sineTable[ ( _angle * (0x0001 << 12) ) >> 8 ] << 1;
}
static final int cosine(int _angle)
{
// Addition binds tighter than &, so the 1024-entry quarter offset is added first and the sum is
// masked to 0..4095. Any angle wraps.
return sineTable[( ( _angle * (0x0001 << 12) ) >> 8 ) + (0x0001 << 12 >> 2) & ((0x0001 << 12) - 1) ] << 1;
}
static final void drawBar(int x, int y)
{
graphics.setColor(0x000000);
graphics.drawLine(x, y - 1, x + 128, y - 1);
drawSprite(carFrames[2][0], x, y, 20);
graphics.drawLine(x, y + 1, x + 128, y + 1);
}
static final void drawMarker(int x, int y, int spacing, boolean text)
{
graphics.setColor(0x000000);
fillBand(0, y + 1 + (spacing * segmentIndex) - (cacheHeaders[0][1] / 2), 128, cacheHeaders[0][1] + 1);
drawSprite(carFrames[3][0], x, y + 1 + (spacing * segmentIndex) - (cacheHeaders[0][1] / 2), 20);
drawSprite(carFrames[3][0], x, y + 1 + (spacing * segmentIndex) + (cacheHeaders[0][1] / 2), 20);
if(text)
{
drawPart.sprite = sprites[3];
drawPart.setFrame(1);
drawPart.draw(x, y + 1 + (spacing * segmentIndex));
}
}
static final void drawTrack(int y, int spacing)
{
graphics.setColor(0x000000);
graphics.drawRect(11, y + 1 + (spacing * segmentIndex) - (cacheHeaders[0][1] / 2), 106, cacheHeaders[0][1]);
graphics.setColor(0x1f2f61);
graphics.fillRect(12, y + 2 + (spacing * segmentIndex) - (cacheHeaders[0][1] / 2), 105, cacheHeaders[0][1] - 1);
}
static final void drawItems(int a, int b)
{
drawPart.sprite = sprites[3];
painter.sprite = sprites[1];
painter.frameTime = 0;
if(a != -1)
{
drawPart.setFrame(2);
drawPart.draw(0, 160);
drawImageData(imageData[a], 1, 5, 155, 36);
}
if(b != -1)
{
drawPart.setFrame(3);
drawPart.draw(128, 160);
drawImageData(imageData[b], 1, 123, 155, 40);
}
painter.sprite = sprites[0];
painter.frameTime = 0;
}
static final boolean anyPressed()
{
for(int i = 1; i < 15; i++)
{
if(flags[i]<0) return true;
}
return false;
}
static final void clearKeys()
{
for(int i = 1; i < 15; i++)
{
flags[i] = 0;
}
}
/**
 * A negative flag means pressed. Keys 1 and 2 move segmentIndex with wrap, so size must be
 * positive. Returns 1 when key 7 or 8 is held, -1 for key 9 alone, and 0 otherwise; option bits 1
 * and 2 add the sound to those two results.
 */
static final int steerInput(int size, int options)
{
if(flags[1] < 0)
{
segmentIndex = segmentIndex == 0 ? size - 1 : segmentIndex - 1;
return 0;
}
if(flags[2] < 0)
{
segmentIndex = segmentIndex == (size - 1) ? 0 : segmentIndex + 1;
return 0;
}
if(flags[7] >= 0 && flags[8] >= 0)
{
if(flags[9] < 0)
{
if((options & 2) != 0) playLooped(3, 1);
return -1;
}
return 0;
}
if((options & 1) != 0) playLooped(3, 1);
return 1;
}
static final void pushState()
{
painter.sprite = sprites[0];
painter.frameTime = 0;
if(labels != null) for(int i = 0; i < labels.length; i++) labels[i] = null;
if(cachedImages != null) for(int i = 0; i < cachedImages.length; i++) cachedImages[i] = null;
// Saved before depth rises so popState reads it back at the same level. Both arrays need depth + 1
// entries.
savedSegments[depth] = segmentIndex;
cachedImages = null;
reversed = false;
segmentIndex = 0;
resetTimer = 0;
depth++;
savedStack[depth] = savedIndex;
System.gc();
}
static final void popState()
{
if(labels != null) for(int i = 0; i < labels.length; i++) labels[i] = null;
if(cachedImages != null) for(int i = 0; i < cachedImages.length; i++) cachedImages[i] = null;
cachedImages = null;
reversed = true;
segmentIndex = 0;
resetTimer = 0;
savedStack[depth] = 0;
// At depth 0 this reads index -1 and throws.
depth--;
savedIndex = savedStack[depth];
segmentIndex = savedSegments[depth];
System.gc();
}
static String[] typeLabels = new String[] { "V", "I", "L" };
static final int scrollPosition(int size)
{
int yy;
if(reversed)
{
yy = -size + (laneOffset - 1);
if(yy < 0) yy = 0;
return -yy * 20;
}
yy = size - 5 + (laneOffset - 1);
if(yy < 0) yy = 0;
return yy * 20;
}
static final void decodeSlots()
{
int val = state[0];
for(int i = 0; i < 32; i++)
{
// Eight 4-bit groups with one bit set in each. If a group has several bits set, the highest wins;
// an empty group leaves state unchanged.
if((slotBits[val] & (1 << i)) != 0)
{
state[4 + (i / 4)] = i % 4;
}
}
}
static final void applySlots()
{
int val = state[0];
for(int i = 0; i < 8; i++)
{
int idx = state[4 + i];
slotBits[val] &= ~(0x0f << (i << 2));
// idx must be 0..3, or the bit lands in the next group.
slotBits[val] |= (1 << ((i << 2) + idx));
}
}
static byte[][] ITEM_SLOTS = new byte[][]
{
{   55,  56, 57, 58},
{   59,  60, 61, 62},
{   63,  64        },
{   65,  66, 67, 68},
{   69,  70, 71, 72},
{   73,  74, 75, 76},
{   77,  78, 79,   },
{   81,  80,       },
{   83,  82,       },
{   84,  85,       }
};
static final void drawSlotIcons()
{
int i, value;
int resIdx = state[0];
// Row lengths differ, so state[0] must be 0 to 9.
for(i = 0; i < ITEM_SLOTS[resIdx].length; i++)
{
if(i == 0)
{
if(resIdx >= rank)
value = carData[resIdx][0][0xA - 4];
else value = state[4 + i];
loadIcon(ITEM_SLOTS[resIdx][i], value, 1);
} else if(i == 1)
{
loadIcon(ITEM_SLOTS[resIdx][i], 0, 1);
}else if(i == 2)
{
// These slot values are one-based, and 0 means none.
if(state[4 + 3] != 0)
loadIcon(ITEM_SLOTS[resIdx][i], state[4 + 3] - 1, 1);
}else if(i == 3)
{
if(state[4 + 2] != 0)
loadIcon(ITEM_SLOTS[resIdx][i], state[4 + 2] - 1, 1);
}
}
}
static final void updateLabels(int resIdx)
{
int i;
int result;
int modFuel = 0, modSpeed = 0, modGrip = 0, modWeight = 0;
if(resIdx < rank)
{
for(i = 1; i < 8; i++)
{
result = state[4 + i];
// Each slot owns four rows after row 0, chosen by the slot's value.
result = carData[state[0]][i * 4 + result + 1][0x3 - 1];
if(result == 0) continue;
// top three bits select the modified stat, the rest is the percentage
int mt = (result & ((1 << 13) | (1 << 14) | (1 << 15))) >> 13;
result &= ~((1 << 13) | (1 << 14) | (1 << 15));
if(mt == 0)
{
modFuel -= result / 2;
modGrip += result;
}else if(mt == 1)
{
modSpeed += result;
modGrip += result;
}else if(mt == 2)
{
modWeight += result;
modFuel += result / 2;
}else if(mt == 3)
{
modWeight -= result;
modFuel -= result / 2;
}
}
result  = carData[resIdx][0][0x1 - 1];
result += carData[resIdx][0][0x1 - 1] * modSpeed / 100;
int mod = carData[resIdx][0][0x4 - 1];
mod += mod * modGrip / 100;
int ft = carData[resIdx][0][0x5 - 1];
ft += ft * modFuel / 100;
int wt = carData[resIdx][0][0x6 - 1];
wt += wt * modWeight / 100;
i = 0;
if(!useKmh)
{
// Kilometres to miles: 200 shows as 124.
result = (result * 62139) / 100000;
}
labels[i] = new String(result + (useKmh ? " KM/H" : " MPH"));
labels[i + 1] = new String(typeLabels[carData[resIdx][0][0x3 - 1]] + (carData[resIdx][0][0x2 - 1]) + " " + mod + " HP");
labels[i + 2] = new String(wt + " KG");
// ft is in tenths, so 125 shows as "12,5 S".
labels[i + 3] = new String((ft / 10) + "," + (ft % 10) + " S");
}else
{
labels[0] = "????";
labels[1] = "????";
labels[2] = "????";
labels[3] = "????";
}
}
static final void drawSlots(int h, int x, int y)
{
drawPart.sprite = sprites[5 + h];
drawPart.setFrame(0);
drawPart.draw(x, y);
if(state[4 + 2] != 0)
{
drawPart.setFrame(5);
drawPart.draw(x, y);
}
drawPart.setFrame(2 + state[4 + 1]);
drawPart.draw(x, y);
if(state[4 + 3] != 0)
{
drawPart.setFrame(6);
drawPart.draw(x, y);
}
}
static int[] speedLimits = new int[] {
0,
0,
5000,
60000,
120000,
200000,
300000,
500000
};
static int[] scoreThresholds = new int[]
{
0,
0,
0,
50000,
100000,
150000,
225000,
300000,
400000,
600000
};
static int[] distanceThresholds = new int[] { 0, 0, 20000, 90000 };
static final void updateTiers()
{
int i;
// Thresholds ascend and each loop stops at the first one not met, so i is the count reached. Tiers
// only rise, and stats 24 to 26 get the number gained in this call.
for(i = 0; i < 4; i++)
{
if(score >= distanceThresholds[i])
{
if(i >= distanceTier) distanceMask |= (1 << i);
}else break;
}
if(distanceTier < i)
{
stats[24] = i - distanceTier;
distanceTier = i;
}
for(i = 0; i < 8; i++)
{
if(score >= speedLimits[i])
{
if(i >= speedTier) speedMask |= (1 << i);
}else break;
}
if(speedTier < i)
{
stats[25] = i - speedTier;
speedTier = i;
}
// Only the first two thresholds are checked, and both are 0, so any non-negative score sets rank
// to 2.
for(i = 0; i < 2; i++)
{
if(score >= scoreThresholds[i])
{
if(i >= rank) scoreMask |= (1 << i);
}else break;
}
if(rank < i)
{
stats[26] = i - rank;
rank = i;
}
int j;
for(i = 0; i < 2; i++)
{
for(j = 0; j < 32; j++)
{
// 0xFFFF marks an empty entry. Others unlock once score exceeds value × 1000, and each bit is set
// only once.
if(carData[i][1 + j][1] != 0xFFFF)
{
if(((scoreFlags[i] & (1 << j)) == 0) && (carData[i][1 + j][1] * 1000) < score)
{
stats[27]++;
scoreFlags[i] |= (1 << j);
latchedFlags[i] |= (1 << j);
}
}
}
}
}
static int[] slotOrder = new int[] { 0, 2, 1, 3, 5, 4, 7, 6 };
private static final void addReward(boolean reward, int sm1, int val, int mb, int si, int mi)
{
int m = multiplier > 0 ? 2 : 1;
int amount = sm1 * m;
if(
(state[2] == 0 || state[2] == 2) && (sm1 == 3000 || sm1 == 2000))
{
elapsedStage = amount;
}
heat += val;
bonus += mb;
// In mode 3 a reward is deducted and balance floors at 0. Elsewhere it is added with no floor, so
// the negative sm1 from events 24 and 27 lowers balance.
if(state[2] == 3 && reward)
{
lastDelta = amount;
balance -= amount;
if(balance < 0) balance = 0;
if(Math.abs(sm1) == 2000 || Math.abs(sm1) == 250) elapsedStage = -amount;
stats[si] += -amount;
} else
{
lastDelta = 0;
if(state[2] == 3)
{
lastDelta = 0;
}
balance += amount;
stats[si] += amount;
}
if(mi != -1) stats[mi]++;
}
static final void handleEvent(int event)
{
int mode = state[2];
switch(event)
{
case 1:
timerA += frameDelta;
// Keeps the remainder, so rewards come every full second, but at most one per call even when
// frameDelta exceeds 2000.
if(timerA > 1000)
{
timerA -= 1000;
addReward(false, 25, 2, 3, 13, 12);
}
break;
case 2:
timerB += frameDelta;
if(timerB > 1000)
{
timerB -= 1000;
addReward(false, 50, 3, 4, 15, 14);
}
break;
case 3:
addReward(false, 10, 2, 1, 17, -1);
break;
case 4:
if(player.speed > 0)
{
brakeTimer += frameDelta;
if(brakeTimer > 1000)
{
brakeTimer -= 1000;
addReward(true, 10, 2, 2, 16, -1);
}
}
break;
case 5:
if(player.speed > 0)
{
penaltyTimer += frameDelta;
if(penaltyTimer > 1000)
{
penaltyTimer -= 1000;
addReward(true, 5, 1, 1, 16, -1);
}
}
break;
case 6:
if(player.speed > 14222)
{
addReward(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
}
break;
case 8:
if(mode != 3 && player.speed > 10667)
{
// Speed 13227 gives (2560 >> 8) × 10 + 50 = 150.
boostAmount = (short) ((((player.speed - 10667) >> 8) * 10) + 50);
addReward(true, boostAmount, 5, 2, 19, -1);
playLooped(17, 1);
boosting = true;
nitroTimer = 4000;
}
break;
case 9:
addReward(true, 100, 2, 4, 11, 10);
break;
case 10:
case 25:
addReward(true, 50, 5, 4, 9, 8);
break;
case 11:
case 12:
case 13:
case 14:
case 27:
{
int pv = 250;
if(event == 27)
{
// After negating, switching to 14 makes the stage id below match event 14.
pv *= -1;
event = 14;
}
addReward(true, pv, 5, 15, 7, 6);
}
break;
case 15:
case 16:
addReward(true, 250, 5, 6, 7, 6);
break;
case 18:
case 19:
case 24:
{
int pv = 2000;
if(event == 24)
{
pv *= -1;
}
addReward(true, pv, 15, 200, 5, 4);
}
break;
case 20:
case 21:
addReward(true, 3000, 20, 200, 1, 0);
break;
case 22:
addReward(true, 250, 5, 6, 3, 2);
break;
case 23:
addReward(true, 2000, 15, 200, 1, 0);
break;
case 26:
// Returns before the clamps and the dirty flag are applied.
if(difficulty >= 2) return;
break;
default:
break;
}
if(heat > 500) heat = 500;
if(bestLap >= 8)
{
bonus = 0;
bestLap = 8;
} else if(bonus >= 100)
{
// Each full 100 of bonus adds one to bestLap, capped at 8. The rest is dropped, so 250 adds 2 and
// loses 50.
bonus /= 100;
bestLap += bonus;
bonus = 0;
if(bestLap > 8) bestLap = 8;
}
dirty = true;
if(event < 1) return;
// The stage id is event + 18. It restarts when the timer has run out, a higher id arrives, or
// hintOverride is set, but only for events above 5 or once stageTimer is at or below -3000.
if(stageTimer <= 0 || ((event + 19) - 1) > lastStage || hintOverride)
{
if(event > 5 || stageTimer <= -3000)
{
lastStage = (event + 19) - 1;
stageTimer = 1000;
}
}
}
}
