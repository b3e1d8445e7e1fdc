package Asphalt2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

    static int[] slotOrder = {0, 2, 1, 3, 5, 4, 7, 6};

    static Graphics graphics;


    static InputStream dataStream;
    static Image bufferImage;

    static int cursor;
    static long startTime;

    static long timeStamp;
    static int loadedCount;
    static boolean showResults;
    static int clipIndex;

    static boolean closed;
    static boolean ready;
    static int playerIndex;
    static int stepCount;

    static int imageIndex;
    static boolean hasResult;
    static int[] modes;
    static int[] rectBuf;
    static int[] regionBuf;


    static boolean paused;
    static boolean soundOn;
    static boolean isMetric;
    static int volumeIndex;
    static int[] regionTable;
    static int carSpeed;
    static int lastSpeed;
    static int baseValue;
    static int balance;
    static int lastBalance;
    static int bestLap;
    static int lastLevel;
    static boolean dirty;
    static int hudTimer;
    static int hudIndex;
    static int lastHudIndex;
    static byte task;
    static long tickTime;

    static byte[] buffer;
    static int streamPos;
    static String resourcePath;
    static int entryCount;
    static int dataStart;
    static int[] offsets;
    static int[] sizes;
    static Sprite[] sprites;
    static short[] shortBuf;
    static LaneState coinLane;
    static LaneState drawPart;
    static LaneState lanes;
    static byte bonus;
    static byte prevBonus;
    static int lives;
    static int ammo;
    static int currentHeight;
    static int boostTime;
    static int hudBaseY;
    static int hudHeight;
    static short[][] cacheHeaders;
    static byte[][] imageData;
    static int colorA;
    static int colorY;
    static int maxDistance;
    static Car player;
    static boolean flagged;
    static Car bodyModel;
    static Car rivalCar;
    static Car[] bushRenderers;
    static int roadWidth;
    static byte carCount;
    static byte lastKeyA;
    static byte lastKeyB;
    static int lastKeyC;

    static boolean crashed;
    static int bustedCounter;
    static int endWave;

    static int[] cashBonuses = {10000, 20000, 50000};
    static int elapsedStage;
    static int prevSpeedKph;
    static int timerA;
    static int timerB;
    static byte[] volumeTable = {0, 33, 66, 100};
    static byte[][] clipData;
    static Player midiPlayer;
    static int currentClip = -1;
    static byte[] clipFlags = {11, 11, 11, 7, 37, 37, 5, 29, 21, 21, 21, 13, 29, 29, 5, 29, 5, 29, 37};
    static int savedIndex;
    static int countdown;

    // starts the bar animation from the current level down to the next lower one
    static final void dropLevel() {
        // The start width is captured only when no animation is running. A drop during an
        // animation continues from the width already held in ammo.
        if (countdown <= 0) {
            if (bestLap > 0) {
                // A level's bar width is 15 for level 1, plus 10 per further level, plus 10% of
                // baseValue. Level 0 uses 15% of baseValue instead. Level 2 with baseValue 50
                // gives 15 + 10 + 5 = 30.
                currentHeight = 15 + (bestLap - 1) * 10;
                currentHeight += baseValue * 10 / 100;
            } else {
                currentHeight = baseValue * 15 / 100;
            }
            ammo = currentHeight;
        }
        // 4000 is the full span of the interpolation in drawHud.
        countdown = 4000;
        bestLap--;
        if (bestLap > 0) {
            // This end width has no baseValue share. drawHud adds that share once countdown is no
            // longer positive.
            lives = 15 + (bestLap - 1) * 10;
        } else {
            lives = 0;
        }
    }

    /**
     * The span is 20 wide. It starts at the animated width in ammo, or at lives when ammo is 0.
     */
    static final void computeSpan() {
        boostTime = 1800;
        if (ammo != 0) {
            hudBaseY = ammo;
            hudHeight = ammo + 20;
        } else {
            hudBaseY = lives;
            hudHeight = lives + 20;
        }
    }

    static final void drawHud() {
        if (crashed) {
            return;
        }

        // Partial HUD updates are spread over a six-frame cycle: the speed bar on 0, balance on 3,
        // the lastKeyA frame on 4 and the alive-car count on 5. The matching last values are
        // stored only on those same frames.
        int frame = cursor % 6;
        if (hudIndex != lastHudIndex) {
            // On the call where hudIndex changes, -1 matches no slot. That suppresses every
            // partial redraw and leaves the stored last values untouched.
            frame = -1;
        }
        int mode = modes[2];
        drawPart.sprite = sprites[31];
        clipArea(0, 136, 128, 24);

        int carsAlive = 0;
        for (int idx = 0; idx < carCount; idx++) {
            if (Car.stats[idx][4] > 0) {
                carsAlive++;
            }
        }

        if (countdown > 0) {
            // The bar width moves linearly from currentHeight at countdown 4000 to lives at 0.
            // With currentHeight 45, lives 25 and countdown 2000 it is 35.
            int target = lives + (currentHeight - lives) * countdown / 4000;
            int diff = target - ammo;
            if (diff < 0) {
                // Only a shrinking bar is repainted here: the strip between the new and old width
                // gets frame 2.
                clipArea(14 + target, 146, diff * -1 + 1, 14);
                drawPart.setFrame(2);
                drawPart.draw(67, 80);
            }
            ammo = target;
        } else if (ammo != 0) {
            if (bestLap > 0) {
                lives = 15 + (bestLap - 1) * 10;
                lives += baseValue * 10 / 100;
            } else {
                lives = baseValue * 15 / 100;
            }

            drawPart.setFrame(2);
            drawPart.draw(67, 80);
            graphics.setColor(colorY);
            fillArea(2, 146, 10, 14);
            drawPart.setFrame(5 + bestLap);
            drawPart.draw(64, 80);
            lastLevel = bestLap;

            if (lastLevel < bestLap) {
                lanes.setFrame(3);
            }

            if (lives > 0) {
                clipArea(14, 146, lives + 1, 14);
                drawPart.setFrame(4);
                drawPart.draw(64, 80);
            }
            ammo = 0;
        }

        clipArea(0, 136, 128, 24);
        if (!lanes.hidden) {
            lanes.draw(67, 78);
        }

        if (showResults) {
            if (isMetric) {
                drawPart.setFrame(1);
            } else {
                drawPart.setFrame(0);
            }
            drawPart.draw(59, 72);
            drawPart.setFrame(38);
            drawPart.draw(62, 85);
            drawPart.setFrame(2);
            drawPart.draw(67, 80);

            if (ammo != 0) {
                graphics.setColor(colorY);
                fillArea(2, 146, 10, 14);
                drawPart.setFrame(5 + lastLevel);
                drawPart.draw(64, 80);
                lastLevel = bestLap;
                clipArea(14, 146, ammo, 14);
                drawPart.setFrame(4);
                drawPart.draw(64, 80);
            } else {
                graphics.setColor(colorY);
                fillArea(2, 146, 10, 14);
                drawPart.setFrame(5 + bestLap);
                drawPart.draw(64, 80);
                lastLevel = bestLap;

                if (bestLap > 0) {
                    lives = 15 + (bestLap - 1) * 10;
                    lives += baseValue * 10 / 100;
                } else {
                    lives = baseValue * 15 / 100;
                }

                if (lives != 0) {
                    clipArea(14, 146, lives + 1, 14);
                    drawPart.setFrame(4);
                    drawPart.draw(64, 80);
                }
            }

            if (mode == 1) {
                clipArea(0, 0, 128, 33);
                graphics.setColor(colorA);
                fillArea(62, 0, 64, cacheHeaders[0][1]);
                // modes[3] indexes cashBonuses, so it must be 0 to 2 in mode 1.
                drawLabel((new StringBuffer()).append(new String(imageData[50])).append(" ").append((new Integer(cashBonuses[modes[3]])).toString()).append("$").toString(), 0, 126, 0 + cacheHeaders[0][1], 40);
            } else {
                clipArea(0, 0, 128, 33);
                graphics.setColor(colorA);
                fillArea(92, -1, 33, 10);
                drawNumber(balance, 0, 125, -1, 24, 2);
            }

            clipArea(0, 0, 128, 33);
            drawPart.setFrame(29 + lastKeyA);
            drawPart.draw(64, 75);
            clipArea(0, 0, 128, 33);
            drawPart.setFrame(28);
            drawPart.draw(64, 75);
            clipArea(0, 0, 128, 33);
            drawPart.setFrame(18 + carsAlive);
            drawPart.draw(64, 75);

            if (mode != 1 && mode != 3) {
                drawPart.setFrame(15);
                drawPart.draw(34, 77);
                // The speed bar is carSpeed * 51 / 500 pixels wide from x 48. A speed of 500 fills
                // 51 pixels and 250 fills 25.
                int bar = carSpeed * 51 / 500;
                if (bar > 0) {
                    clipArea(48, 0, bar, 33);
                    drawPart.setFrame(16);
                    drawPart.draw(34, 77);
                }
            }

            if (mode == 2) {
                clipArea(0, 0, 128, 33);
                drawLabel((new StringBuffer()).append(bonus).append(" PTS").toString(), 0, 127, 32, 40);
            }
        } else {
            dirty = false;

            // The level digit is redrawn after a finished drop (countdown negative) or as soon as
            // the level falls. A rise also puts lanes on frame 3.
            if (lastLevel != bestLap && (countdown < 0 || bestLap < lastLevel)) {
                graphics.setColor(colorY);
                fillArea(2, 146, 10, 14);
                drawPart.setFrame(5 + bestLap);
                drawPart.draw(64, 80);

                if (lastLevel < bestLap) {
                    lanes.setFrame(3);
                }

                lastLevel = bestLap;
            }

            if (countdown <= 0) {
                int target;
                if (bestLap > 0) {
                    target = 15 + (bestLap - 1) * 10 + baseValue * 10 / 100;
                } else {
                    target = baseValue * 15 / 100;
                }

                int diff = target - lives;
                if (diff > 0) {
                    clipArea(14 + lives, 146, diff + 1, 14);
                    drawPart.setFrame(4);
                    drawPart.draw(64, 80);
                } else if (diff < 0) {
                    clipArea(14 + target, 149, diff * -1 + 1, 11);
                    drawPart.setFrame(2);
                    drawPart.draw(67, 80);
                }

                lives = target;
            }

            clipArea(0, 0, 128, 103);

            if (mode != 1 && balance != lastBalance && frame == 3) {
                graphics.setColor(colorA);
                fillArea(92, -1, 33, 10);
                drawNumber(balance, 0, 125, -1, 24, 2);
            }

            if (lastKeyB != lastKeyA && frame == 4) {
                graphics.setColor(colorA);
                fillArea(2, 1, 21, 15);
                drawPart.setFrame(29 + lastKeyA);
                drawPart.draw(64, 75);
            }

            if (carsAlive != lastKeyC && frame == 5) {
                graphics.setColor(colorA);
                fillArea(33, 1, 9, 9);
                drawPart.setFrame(18 + carsAlive);
                drawPart.draw(64, 75);
            }

            if (mode != 1 && mode != 3 && lastSpeed != carSpeed && frame == 0) {
                // Only the difference between the old and new width is redrawn. A growing bar gets
                // the filled frame; a shrinking one gets background and the empty frame.
                int oldBar = lastSpeed * 51 / 500 + 48;
                int newBar = carSpeed * 51 / 500 + 48;
                if (lastSpeed < carSpeed && newBar - oldBar > 0) {
                    clipArea(oldBar, 0, newBar - oldBar, 33);
                    drawPart.setFrame(16);
                    drawPart.draw(34, 77);
                }
                if (lastSpeed != carSpeed && oldBar - newBar > 0) {
                    clipArea(newBar, 0, oldBar - newBar, 33);
                    graphics.setColor(colorA);
                    fillArea(48, 8, 15, 11);
                    fillArea(63, 10, 53, 9);
                    drawPart.setFrame(15);
                    drawPart.draw(34, 77);
                }
            }
        }

        if ((mode == 0 || mode == 1 || mode == 2 || mode == 3) && hudIndex != lastHudIndex) {
            clipArea(0, 0, 128, 33);
            graphics.setColor(colorA);
            if (mode == 2) {
                fillArea(0, 21, 88, 14);
            } else {
                fillArea(0, 21, 128, 14);
            }

            if (hudTimer > 0) {
                // Only indices from 19 up are drawn as captions. Mode 2 draws the raw bytes; other
                // modes build a String.
                if (hudIndex >= 19) {
                        if (mode == 2) {
                            drawCaptionBytes(imageData[hudIndex], 0, 44, 21, 17);
                        } else {
                            String label = new String(imageData[hudIndex]);
                            if (mode == 1 && hudIndex == 44) {
                                // The value is (maxDistance - segment + bustedCounter) times 10 in
                                // meters, then times 1.09 for yards. A remainder of 12 gives 120 M
                                // or 130 Y.
                                int meters = (maxDistance - player.segment + bustedCounter) * 1000 / 100;
                                if (!isMetric) {
                                    meters = meters * 109 / 100;
                                }
                                String withValue = (new StringBuffer()).append(label).append(" ").append(meters).toString();
                                if (isMetric) {
                                    label = (new StringBuffer()).append(withValue).append(" M").toString();
                                } else {
                                    label = (new StringBuffer()).append(withValue).append(" Y").toString();
                                }

                                System.out.println((new StringBuffer()).append("outlaw str:").append(label).toString());
                            }

                            drawCaption(label, 0, 64, 21, 17, 2);
                        }

                }
            } else {
                // Once hudTimer runs out the caption falls back to index 18, which the check above
                // never draws.
                hudIndex = 18;
                elapsedStage = 0;
            }
        }

        if (mode == 2 && bonus != prevBonus) {
            clipArea(0, 0, 128, 33);
            graphics.setColor(colorA);
            fillArea(87, 22, 40, 9);
            drawLabel((new StringBuffer()).append(bonus).append(" PTS").toString(), 0, 127, 32, 40);
        }

        lastHudIndex = hudIndex;
        if (frame == 0) {
            lastSpeed = carSpeed;
        }
        if (frame == 3) {
            lastBalance = balance;
        }
        if (frame == 4) {
            lastKeyB = lastKeyA;
        }
        if (frame == 5) {
            lastKeyC = carsAlive;
        }
        if (frame == 5) {
            prevBonus = bonus;
        }
    }

    /**
     * bonus is a byte, so it wraps to negative past 127. Type 3 adds 1, and type 1 adds 2 or 1 as
     * checked below. Other types add nothing.
     */
    static final void addPenalty(Car car) {
        if (car.type == 3) {
            ++bonus;
        } else if (car.type == 1) {
            int lane = Car.stats[car.model][6] + 1;
            // A stats[model][6] value of 0 to 2 gives the larger award.
            if (lane >= 1 && lane <= 3) {
                bonus += 2;
            } else {
                ++bonus;
            }
        }
    }

    /**
     * Only a type 0 car picks an event from the other car's health, type, speed and variant.
     * Otherwise only mode 2 with the other car of type 0 gives event 17.
     */
    static final void playEventSound(Car car, Car other) {
        int mode = modes[2];
        if (car.type == 0) {
            if (other.health() <= 0) {
                if (mode == 3) {
                    if (other.model == 0) {
                        handleEvent(24);
                    } else {
                        handleEvent(23);
                    }
                } else {
                    if (mode == 2) {
                        addPenalty(other);
                    }

                    if (other.type == 3) {
                        handleEvent(20);
                    } else if (other.type == 1) {
                        handleEvent(18);
                    }
                }
            } else {
                if (other.type == 2) {
                    if (mode == 3) {
                        handleEvent(25);
                    } else {
                        handleEvent(10);
                    }
                } else if (other.type == 1) {
                    if (mode == 3) {
                        if (other.model == 0) {
                            handleEvent(27);
                        } else {
                            handleEvent(22);
                        }
                    } else if (other.variant == 1) {
                        if (roadWidth < 800) {
                            handleEvent(12);
                        } else {
                            handleEvent(11);
                        }
                    } else if (other.speed < 1400) {
                        handleEvent(13);
                    } else {
                        handleEvent(14);
                    }
                } else if (other.type == 3) {
                    if (other.speed < 1400) {
                        handleEvent(15);
                    } else {
                        handleEvent(16);
                    }
                } else {
                    handleEvent(9);
                }
            }
        } else if (other.type == 0 && mode == 2) {
            handleEvent(17);
        }
    }

    static final void advance(int elapsed) {
        // In mode 1 with savedIndex 44, modes[3] picks the spawners: 0 for bodyModel only, 1 for
        // rivalCar only, 2 for both. Each one respawns after 5000 ms inactive.
        if (modes[2] == 1) {
            if (savedIndex == 44) {
                int mode = modes[3];
                if ((mode == 0 || mode == 2) && !bodyModel.active) {
                    timerA += elapsed;
                    if (timerA >= 5000) {
                        Car.spawnBodyModel();
                        timerA = 0;
                    }
                }

                if ((mode == 1 || mode == 2) && !rivalCar.active) {
                    timerB += elapsed;
                    if (timerB >= 5000) {
                        Car.spawnRivalCar();
                        timerB = 0;
                    }
                }
            }

            if (task == 2 && player.segment == 3 && !bushRenderers[0].active && bustedCounter < maxDistance) {
                Car.stats[0][0] = 243;
                Car.stats[0][1] = 0;
                Car.stats[0][2] = 300000;
                Car.stats[0][3] = 150;
                Car.stats[0][5] = 130;
                Car.stats[0][4] = 130;
                // Multiplying first keeps integer division from dropping the fraction, so 7
                // becomes 10.
                bushRenderers[0].settings[4] *= 150;
                bushRenderers[0].settings[4] /= 100;
                bushRenderers[0].model = 0;
                bushRenderers[0].active = true;
                bushRenderers[0].place(player.segment, player.offset, bustedCounter * 1000);
                bushRenderers[0].setState(3);
                bushRenderers[0].lane = player.lane;
                bushRenderers[0].prepare();
            }

            if (task >= 2 && !bushRenderers[0].active) {
                flagged = true;
            }

            // Event 26 fires on segment 1 and on every segment divisible by 50. It needs task
            // below 2, a lane other than 0, and none of captions 38, 39 or 44 showing.
            if (player.segment % 50 == 0 || player.segment == 1) {
                if (player.segment != 0 && task < 2 && player.lane != 0) {
                    if (hudIndex != 38 && hudIndex != 39 && hudIndex != 44) {
                        handleEvent(26);
                    }
                }
            }
        } else if (modes[2] == 0 || modes[2] == 2) {
            // prevSpeedKph never exceeds the current speed here. The spawns below therefore fire
            // once per upward crossing of 190 or 345.
            if (prevSpeedKph > carSpeed) {
                prevSpeedKph = carSpeed;
            }

            if (carSpeed >= 190 && carSpeed < 345) {
                if (prevSpeedKph < 190) {
                    Car.spawnBodyModel();
                }
            } else if (carSpeed >= 345 && carSpeed < 420) {
                if (prevSpeedKph < 345) {
                    Car.spawnRivalCar();
                }
            } else if (carSpeed >= 420 && carSpeed < 500) {
                // Holding above 420 accumulates timerB. After 5000 ms, or when coming in from 420
                // or below, traffic spawns. It does not spawn within the last 20 segments while
                // task is at or above endWave.
                if (prevSpeedKph > 420 && timerB < 5000) {
                    timerB += elapsed;
                } else if (player.segment <= maxDistance - 20 || task < endWave) {
                    Car.spawnTraffic();
                    timerB = 0;
                }
            } else if (carSpeed >= 500) {
                // From 500 up, bodyModel respawns after 10000 ms inactive, and rivalCar spawning
                // is requested on every call.
                if (bodyModel.active) {
                    timerA = 0;
                } else if (timerA >= 10000) {
                    Car.spawnBodyModel();
                    timerA = 0;
                } else {
                    timerA += elapsed;
                }

                Car.spawnRivalCar();
            }

            prevSpeedKph = carSpeed;
        } else if (modes[2] == 3) {
        }
    }

    static final void releaseResource() {
        if (resourcePath != null) {
            try {
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
            } catch (Exception e) {
            }
            // streamPos -1 marks that no pack is open. Close errors are ignored, so this state is
            // always reset.
            streamPos = -1;
            resourcePath = null;
            System.gc();
        }
    }

    static final boolean loadPack(String name) {
        String path = (new StringBuffer()).append("/Asphalt2").append(name).toString();
        if (path == resourcePath && streamPos != -1) {
            return true;
        } else {
            releaseResource();
            if (buffer == null) {
                buffer = new byte[1024];
            }

            resourcePath = path;

            // If the resource is missing, getResourceAsStream gives null and the first read
            // throws. The method then returns false with resourcePath already set to the new path.
            try {
                dataStream = resourcePath.getClass().getResourceAsStream(path);
                // The pack header is little-endian: a 2-byte entry count, then one 4-byte offset
                // per entry. Data therefore begins at 2 + 4 * count, which is byte 78 for 19
                // entries.
                entryCount = (dataStream.read() & 255) | ((dataStream.read() & 255) << 8);
                dataStart = 2 + (entryCount << 2);
                offsets = new int[entryCount];
                sizes = new int[entryCount];

                for (int i = 0; i < entryCount; ++i) {
                    offsets[i] = (dataStream.read() & 255) | ((dataStream.read() & 255) << 8) | ((dataStream.read() & 255) << 16) | ((dataStream.read() & 255) << 24);
                    if (i != 0) {
                        // Each size is the gap to the next offset. The last entry never gets a
                        // size here and keeps 0.
                        sizes[i - 1] = offsets[i] - offsets[i - 1];
                    }
                }

                // streamPos holds the absolute byte position in the pack. Every read helper
                // advances it, so seekEntry can choose between skipping forward and reopening.
                streamPos = dataStart;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    static final void seekEntry(int index) {
		// An out-of-range index leaves the stream and streamPos where they were.
		if (index < 0 || index >= entryCount) {
			return;
		}
		int target = offsets[index] + dataStart;
		try {

			// A target ahead of streamPos is reached by skipping. An earlier one is reached by
			// reopening the resource and reading forward from byte 0.
			if (target >= streamPos)
			// continue from last position
			{
				skipBytes( target-streamPos);
						
			} else {
				// reopen the stream and read forward to the target
				try {
					if (dataStream != null) {
						dataStream.close();
						dataStream = null;
					}
				} catch (Exception e) {
				}
				System.gc();
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				// streamPos is set to the final target before the reads below. Those reads move
				// through the stream in 1024-byte chunks to match the size of buffer.
				streamPos = target;
				while (target > 1024) {
					dataStream.read(buffer, 0, 1024);
					target -= 1024;
				}
				if (target > 0) {
					dataStream.read(buffer, 0, target);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			}
	}

    static final int readBytes(byte[] target, int length) {
        int count = 0;
        try {
            count = dataStream.read(target, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The position advances by the requested length, not by the count that read returns.
        streamPos += length;
        return count;
    }

    static final int readBytesAt(byte[] target, int offset, int length) {
        int count = 0;
        try {
            count = dataStream.read(target, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        streamPos += length;
        return count;
    }

    static final int readUnsignedByte() {
        try {
            ++streamPos;
            return dataStream.read() & 0xFF;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    static final int readByte() {
        try {
            ++streamPos;
            // This returns the raw read result, so end of stream gives -1. readUnsignedByte masks
            // the same case to 255.
            return dataStream.read();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    static final short readShort() {
        try {
            streamPos += 2;
            // Little-endian: the first byte is the low byte. The cast turns values from 0x8000 up
            // into negatives.
            return (short) ( (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    static final int readUnsignedShort() {
        try {
            streamPos += 2;
            return (dataStream.read() & 255) | ((dataStream.read() & 255) << 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    static final void skipBytes(int count) {
        try {
            streamPos += count;
            // Chunks are never larger than buffer, which loadPack allocates at 1024 bytes.
            while (count > 1024) {
                dataStream.read(buffer, 0, 1024);
                count -= 1024;
            }
            if (count > 0) {
                dataStream.read(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void clearClip(int index) {
        if (clipData == null) {
            return;
        }

        clipData[index] = null;
    }

    static final void releaseAll() {
        if (clipData == null) {
            return;
        }

        try {
            for (int i = 0; i < 19; ++i) {
                clearClip(i);
            }

            clipData = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    static final void loadClip(int index, int flagMask) {
        try {
            // Bit 0 of clipFlags marks a clip as loadable at all, and the remaining test needs at
            // least one bit shared with flagMask. Every flag has bit 0 set, so a mask of 1 loads
            // all 19 clips.
            if ((clipFlags[index] & 1) == 0) {
                return;
            }

            if ((clipFlags[index] & flagMask) == 0) {
                return;
            }

            if (clipData == null) {
                clipData = new byte[19][];
            }

            seekEntry(index);
            int size = sizes[index];
            // The size comes from sizes, so an entry with size 0 yields an empty array.
            clipData[index] = new byte[size];
            readBytes(clipData[index], size);
        } catch (Exception e) {
        }
    }

    static final void loadAll(int flagMask) {
        // The pack is open only for this load. Afterwards the stream is released and clips play
        // from the copies in clipData.
        loadPack("/BGM.pak");

        for (int i = 0; i < 19; ++i) {
            loadClip(i, flagMask);
        }

        releaseResource();
        System.gc();
    }

    static final void switchClip(int index) {
        if (volumeIndex == 0 || index < 0 || index >= 19) {
            return;
        }

        if (clipData == null || clipData[index] == null) {
            return;
        }

        if (currentClip == index) {
            return;
        }

        boolean playing = false;
        boolean paused = false;

        if (midiPlayer != null && currentClip >= 0) {
            playing = midiPlayer.getState() == Player.STARTED;
            paused = midiPlayer.getState() == Player.PREFETCHED;
        }

        try {
            if (playing || paused) {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }
                if (midiPlayer.getState() == Player.PREFETCHED) {
                    midiPlayer.deallocate();
                }
                midiPlayer.close();
            }

            // The clip is taken to prefetched but not started. A later playLooped with the same
            // index finds it prefetched and starts it without reloading.
            midiPlayer = Manager.createPlayer(new ByteArrayInputStream(clipData[index]), "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            currentClip = index;
        } catch (Exception e) {
        }
    }

    static final void playLooped(int index, int loops) {
        // volumeIndex 0 turns all music off. Values 1 to 3 map through volumeTable to levels 33,
        // 66 and 100, which are applied on every start.
        if (volumeIndex == 0 || index < 0 || index >= 19) {
            return;
        }

        if (clipData == null || clipData[index] == null) {
            return;
        }

        try {
            boolean playing = false;
            boolean paused = false;

            boolean reload = true;

            if (midiPlayer != null && currentClip >= 0) {
                playing = midiPlayer.getState() == Player.STARTED;
                paused = midiPlayer.getState() == Player.PREFETCHED;
            }

            if (playing) {
                if (currentClip == index) {
                    return;
                }

                // Bits 3 to 7 of clipFlags hold a priority. A new clip only replaces a playing one
                // when its priority is not lower. Flag 37 gives 4 and flag 11 gives 1, so clip 4
                // can cut into clip 0 but not the reverse.
                int oldPriority = (clipFlags[currentClip] & 248) >> 3;
                int newPriority = (clipFlags[index] & 248) >> 3;

                if (newPriority < oldPriority) {
                    return;
                }

                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }

                if (midiPlayer.getState() == Player.PREFETCHED) {
                    midiPlayer.deallocate();
                }

                midiPlayer.close();
            } else if (paused) {
                if (currentClip == index) {
                    // A prefetched player already holding this clip is started as is, without
                    // reloading. It keeps the loop count it was given when it was created.
                    reload = false;
                } else {
                    if (midiPlayer.getState() == Player.STARTED) {
                        midiPlayer.stop();
                    }

                    if (midiPlayer.getState() == Player.PREFETCHED) {
                        midiPlayer.deallocate();
                    }

                    midiPlayer.close();
                }
            }

            if(reload)
            {
            // Dropping the old reference before collecting lets the closed player be reclaimed
            // before the new one is allocated.
            midiPlayer= null;
		
			System.gc();
		
			midiPlayer = Manager.createPlayer( new ByteArrayInputStream(clipData[index] ),"audio/midi");
		
			System.gc();
		
			midiPlayer.realize();
			midiPlayer.prefetch();
			midiPlayer.setLoopCount( loops );
			
            }
            ( (VolumeControl)(( Controllable ) midiPlayer).getControl("VolumeControl") ).setLevel(volumeTable[volumeIndex] );

            midiPlayer.start();
			currentClip = index;
        } catch (Exception e) {
        }
    }

    static final boolean isPlaying(int index) {
        if (midiPlayer == null) {
            return false;
        }

        if (volumeIndex == 0 || index < 0 || index >= 19) {
            return false;
        }

        if (clipData == null || clipData[index] == null) {
            return false;
        }

        // Only the current clip can count as playing, and only in STARTED state. A prefetched
        // player reports false.
        if (currentClip != index) {
            return false;
        } else {
            if (midiPlayer.getState() == Player.STARTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    static final boolean anyPlaying() {
        boolean any = false;
        for (int i = 0; i < 19; ++i) {
            any |= isPlaying(i);
        }

        return any;
    }

    static final int currentIndex() {
        return currentClip;
    }

    static final void stopClip() {
        try {
            if (midiPlayer != null) {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }

                if (midiPlayer.getState() == Player.PREFETCHED) {
                    midiPlayer.deallocate();
                }

                midiPlayer.close();
            }
			// Resetting currentClip makes the next playLooped or switchClip build a fresh player,
			// even for the same index.
			currentClip = -1;
        } catch (Exception e) {
        }

    }
}
