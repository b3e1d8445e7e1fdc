package Asphalt2;

/**
 * Every vehicle of the race: the player (type 0), the rivals (1), the traffic car sent by the heat (2), the police
 * car (3), the civilians and objects spawned by the track markers (4), the pursuing helicopter (5) and the police
 * roadblock (6). A place on the track is a segment of the ring (1000 world units, 10 m), an offset of 0 to 999 in
 * it and a lateral distance from the road centre. Speeds are km/h * 256 / 3.6, so 14222 is 200 km/h and a car
 * covers speed * ms / 2560 units.
 */
final class Car {
    /**
     * The opponents of the race, one row each (read with the track), then one row for the police car and one for
     * the helicopter: [0] speed in 1/256 of the car's top speed, [2] the gap ahead of the player in units while no
     * rival car stands for the opponent, [3] the speed in km/h it keeps meanwhile, [4] health, [5] full health,
     * [6] rank among the opponents (-1 none, -2 passed by the player for good).
     */
    static int[][] racerData;
    static int[] projectedX;
    static int[] projectedY;
    static int[][] routePoints;

    // Cars are drawn as if they stood this much farther from the camera, so the player (640 ahead of the camera)
    // stands at the bottom of the playfield. A sprite has its own size at the player's depth.
    static final int VIEW_SHIFT = 1560;
    static final int NATIVE_DEPTH = 640 + VIEW_SHIFT;

    // race time in ms since resetStatics, and whether the player drafted this frame
    static int raceTime;
    static boolean drafted;
    // screen point, depth and slot found by project
    static int projX;
    static int projY;
    static int projDepth;
    static int projSlot;

    int type;
    int model;
    int variant;
    boolean active;
    int speed;
    int acceleration;
    int segment;
    int segmentOffset;
    int lateral;
    int lane;
    int laneOffset;
    int startPosition;
    int state;
    int slot = -1;
    int distance;
    int targetIndex;
    int trackIndex;
    byte kind;
    short param;
    int[] handling = new int[5];
    int[] speeds = new int[5];
    short[] stats = new short[10];
    int colorCount;
    boolean special;
    LaneState[] parts;

    // frame section of the pre-rendered pictures, steering (-1 left, 1 right), height above the road, the gap to
    // the player on the last frame, a general timer in ms, the time left before another hit counts, the units
    // below 1 left over from moving, and whether the brake is held
    int section;
    int steer;
    int height;
    int lastGap;
    int timer;
    int hitTimer;
    int rest;
    boolean braking;

    Car(int type, int partCount) {
        this.type = type;
        parts = new LaneState[partCount];
        for (int n = 0; n < partCount; n++) {
            parts[n] = new LaneState();
        }
    }

    /**
     * Puts every car back to the start of a race (loading step 18) and pre-renders the police car's pictures into
     * frame section 3, the way step 12 renders the rivals'.
     */
    static void resetStatics() {
        raceTime = 0;
        Car player = GameCanvas.player;
        player.setPosition(0, 0);
        player.lateral = player.startPosition;
        player.state = 0;
        for (int i = 0; i < GameCanvas.rivals.length; i++) {
            GameCanvas.rivals[i].setPosition(0, 0);
        }
        for (int i = 0; i < GameCanvas.trafficCars.length; i++) {
            GameCanvas.trafficCars[i].setPosition(0, 0);
        }
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            GameCanvas.actors[i].setPosition(0, 0);
        }
        GameCanvas.policeCar.setPosition(0, 0);
        GameCanvas.helicopter.setPosition(0, 0);
        GameCanvas.roadblock.setPosition(0, 0);
        GameCanvas.policeChase = false;
        if (GameCanvas.sprites[27] != null && GameCanvas.frameData != null && GameCanvas.frameData[3] == null) {
            Sprite saved = GameCanvas.drawPart.sprite;
            GameCanvas.prerenderFrames(3, 27, 98, new int[] {7, 6, 30}, 0);
            GameCanvas.drawPart.sprite = saved;
            GameCanvas.policeCar.section = 3;
            for (int f = 0; f < GameCanvas.frameData[3].length; f++) {
                int area = GameCanvas.frameWidths[3][f] * GameCanvas.frameHeights[3][f];
                if (GameCanvas.pixelBuffer == null || GameCanvas.pixelBuffer.length < area) {
                    GameCanvas.pixelBuffer = new int[area];
                }
            }
        }
    }

    // The police car comes from behind, out of sight, a little faster than the player.
    static void spawnPolice() {
        Car police = GameCanvas.policeCar;
        Car player = GameCanvas.player;
        if (police.active) {
            return;
        }
        police.model = opponents();
        int[] row = racerData[police.model];
        row[4] = row[5] > 0 ? row[5] : 200;
        police.place(player.segment, player.segmentOffset, -1500);
        police.lateral = player.lateral > 0 ? player.lateral - GameCanvas.laneWidth : player.lateral + GameCanvas.laneWidth;
        police.speed = player.speed + 1000;
        police.section = 3;
        police.start();
        GameCanvas.policeChase = true;
    }

    // The helicopter hovers ahead of the player for twelve seconds, then flies off.
    static void spawnHelicopter() {
        Car heli = GameCanvas.helicopter;
        Car player = GameCanvas.player;
        if (heli.active) {
            return;
        }
        heli.model = opponents() + 1;
        heli.place(player.segment, player.segmentOffset, 2500);
        heli.lateral = player.lateral;
        heli.height = 1400;
        heli.start();
        heli.timer = 12000;
    }

    // A car comes the wrong way down the player's lane, far ahead.
    static void spawnTraffic() {
        Car player = GameCanvas.player;
        for (int i = 0; i < GameCanvas.trafficCars.length; i++) {
            Car car = GameCanvas.trafficCars[i];
            if (!car.active) {
                car.place(player.segment, player.segmentOffset, 14000);
                car.lateral = laneCentre(player.lane);
                car.speed = 90 * 2560 / 36;
                car.kind = 1;
                car.start();
                return;
            }
        }
    }

    // Resets the place and the motion; loadCarModel calls it with (0, 0) before reading a car.
    void setPosition(int segment, int offset) {
        this.segment = segment;
        segmentOffset = offset;
        speed = 0;
        acceleration = 0;
        lateral = 0;
        height = 0;
        steer = 0;
        rest = 0;
        active = false;
        slot = -1;
        state = 0;
        variant = 0;
    }

    // The pictures of this car are frame section `section` (rivals 1, traffic 2, roadblock 4).
    void setSection(int section) {
        this.section = section;
    }

    void dispose() {
        active = false;
        if (parts != null) {
            for (int n = 0; n < parts.length; n++) {
                parts[n].sprite = null;
                parts[n] = null;
            }
            parts = null;
        }
    }

    // Draws a car in slot z of the road, scaled with its depth.
    void draw(int z) {
        if (!active) {
            return;
        }
        if (type == 5) {
            if (project(z, height) && parts != null && parts[0].sprite != null) {
                show(parts[0], 0, 0);
                parts[0].draw(projX, projY);
            }
            return;
        }
        if (!project(z, type == 4 ? GameCanvas.objectHeights[section - 5] : height)) {
            return;
        }
        int size;
        int frame = 0;
        boolean mirrored = false;
        if (type == 4) {
            size = GameCanvas.objectScales[section - 5] * GameCanvas.focalLength / projDepth;
        } else {
            size = (NATIVE_DEPTH << 9) / projDepth;
            if (type == 2) {
                frame = kind == 1 ? 0 : 1;
            } else if (type == 1 || type == 3) {
                frame = health() <= 0 ? 2 : steer != 0 ? 0 : 1;
                mirrored = steer < 0;
            }
        }
        if (type != 4 && type != 6) {
            // the shadow that loading step 16 pre-renders as frame 0 of section 0
            drawFrame(0, 0, size, false);
        }
        drawFrame(section, frame, size, mirrored);
        if ((type == 1 || type == 3) && health() <= 0) {
            drawFrame(0, 1, size, false);
        }
    }

    // Draws the player with its parts: 0 the body, 1 the shadow or dust, 2 and 4 the nitro flames.
    void drawPlayer(int z) {
        if (parts == null || !project(z, 0)) {
            return;
        }
        int x = projX;
        int roadY = projY;
        int y = roadY - height * GameCanvas.focalLength / projDepth;
        boolean offRoad = Math.abs(lateral) > GameCanvas.roadHalfWidth;
        if (parts[1].sprite != null && (height > 0 || offRoad && speed > 0 || braking && speed > 7111)) {
            show(parts[1], height > 0 ? 2 : 19, 0);
            parts[1].draw(x, roadY);
        }
        show(parts[0], steer != 0 ? 7 : 6, steer < 0 ? 2 : 0);
        parts[0].draw(x, y);
        if (GameCanvas.nitroTime > 0 && parts.length > 4) {
            show(parts[2], 0, 0);
            parts[2].draw(x - 6, y - 3);
            show(parts[4], 0, 2);
            parts[4].draw(x + 6, y - 3);
        }
    }

    // Traffic: drops the car once it is far behind or far ahead of the player.
    void tick(int ms) {
        if (active) {
            int lead = getLead();
            if (lead < -2000 || lead > 16000) {
                active = false;
            }
        }
    }

    // The player's keys, jump, heat and the rewards that run by the second.
    void tickPlayer(int ms) {
        raceTime += ms;
        drafted = false;
        if (GameCanvas.crashed || GameCanvas.lap > GameCanvas.lapCount) {
            state = 9;
            steer = 0;
            acceleration = 0;
            return;
        }
        byte[] keys = GameCanvas.currStates;
        steer = keys[3] > 0 || keys[5] > 0 ? -1 : keys[4] > 0 || keys[6] > 0 ? 1 : 0;
        braking = keys[2] > 0;
        if ((pressed(1) || pressed(7)) && GameCanvas.nitroLevel > 0 && GameCanvas.nitroTime <= 0) {
            GameCanvas.dropLevel();
            GameCanvas.startNitro();
        }
        // A jump lifts the car for the first 1.2 s of the 4 s that handleEvent(8) gives it, 300 units at the top.
        int wasUp = height;
        height = 0;
        if (GameCanvas.jumping && GameCanvas.jumpTimer > 2800) {
            int t = 4000 - GameCanvas.jumpTimer;
            height = t * (1200 - t) / 1200;
        }
        if (wasUp > 0 && height == 0) {
            GameCanvas.startVibration(300, 0, 2);
        }
        GameCanvas.wrongWay = false;
        if (speed > 0 && height == 0) {
            if (Math.abs(lateral) > GameCanvas.roadHalfWidth) {
                GameCanvas.handleEvent(4);
            } else if ((GameCanvas.reverseLaneMask >> lane & 1) != 0) {
                GameCanvas.wrongWay = true;
                GameCanvas.handleEvent(speed > 14222 ? 2 : 1);
            }
        }
    }

    /**
     * A rival: the first rival car also moves the opponents that no car stands for; a free rival car then takes
     * the next opponent in range (attach), drives on its own while out of reach of updateWorld, and lets go of
     * it once it is far ahead, or far behind (then the player has passed that opponent for good). The outlaw of
     * mode 1, placed by GameCanvas.updateSpawns, stays.
     */
    void tickRacer(int ms) {
        int mode = GameCanvas.state[2];
        Car player = GameCanvas.player;
        if (this == GameCanvas.rivals[0] && mode != 1) {
            // While a rival car races, the opponents still to come keep out of sight ahead of it.
            int floor = Integer.MIN_VALUE;
            for (int i = 0; i < GameCanvas.rivals.length; i++) {
                Car rival = GameCanvas.rivals[i];
                if (rival.active && rival.slot >= 0) {
                    floor = Math.max(floor, Math.max(9000, rival.getLead() + 1500));
                }
            }
            for (int r = 0; r < opponents(); r++) {
                int[] row = racerData[r];
                if (row[6] != -2 && row[4] > 0 && !attached(r)) {
                    row[2] = Math.max(row[2] + (row[3] * 2560 / 36 - player.speed) * ms / 2560, floor);
                }
            }
        }
        if (!active) {
            if (mode != 1) {
                attach();
            }
            return;
        }
        int lead = getLead();
        if (health() <= 0) {
            slowDown(ms, 6);
        }
        if (segment - player.segment >= 3) {
            // beyond updateWorld's reach
            drive(ms);
            move(ms);
        }
        if (state == 3) {
            return;
        }
        if (lead < -3000) {
            racerData[slot][6] = -2;
            active = false;
            slot = -1;
        } else if (lead > 14000 && health() > 0) {
            racerData[slot][2] = lead;
            active = false;
            slot = -1;
        }
    }

    // The police car: busts a player who stops beside it or just behind it, and gives up once far behind.
    void tickPolice(int ms) {
        if (!active) {
            return;
        }
        Car player = GameCanvas.player;
        int lead = getLead();
        if (health() > 0) {
            if (lead > -1200 && lead < 2000 && Math.abs(lateral - player.lateral) < 900 && player.speed < 2844 && player.state != 9) {
                timer += ms;
                if (timer > 2000) {
                    GameCanvas.crash((byte) 1);
                }
            } else {
                timer = 0;
            }
        } else {
            slowDown(ms, 6);
        }
        if (lead < -6000 || lead > 16000 || health() <= 0 && lead < -2000) {
            active = false;
            GameCanvas.policeChase = false;
        }
    }

    // The helicopter keeps 2500 ahead of the player, swaying over the road, then flies off ahead.
    void tickHelicopter(int ms) {
        if (!active) {
            return;
        }
        Car player = GameCanvas.player;
        timer -= ms;
        int ahead = timer > 0 ? 2500 : 2500 - timer * 2;
        segment = player.segment;
        segmentOffset = player.segmentOffset;
        advance(ahead);
        int sway = GameCanvas.laneWidth * GameCanvas.fsin((raceTime % 4000) * GameCanvas.fullCircle / 2000) >> 16;
        lateral += (player.lateral + sway - lateral) * Math.min(ms, 500) / 1000;
        if (timer < -4000) {
            active = false;
        }
    }

    // The roadblock: set up ahead of the player when the heat is full; the player smashes through it.
    void tickRoadblock(int ms) {
        Car player = GameCanvas.player;
        int mode = GameCanvas.state[2];
        if (!active) {
            timer -= ms;
            if (timer <= 0 && GameCanvas.heat >= 500 && (mode == 0 || mode == 2)) {
                place(player.segment, player.segmentOffset, 14000);
                lateral = laneCentre(player.lane);
                start();
            }
            return;
        }
        if (getLead() < -2000) {
            active = false;
            timer = 20000;
        } else if (player.state != 9) {
            collide(player, ms);
        }
    }

    // Speed: the player by keys, rivals and the police by their aim.
    void drive(int ms) {
        Car player = GameCanvas.player;
        int old = speed;
        if (type == 0) {
            int top = speeds[1];
            int accel = Math.max(handling[1], 10 << 8) * ms / 4096;
            if (GameCanvas.nitroTime > 0) {
                top = Math.max(speeds[2], top + top / 5);
                accel *= 2;
            }
            if (Math.abs(lateral) > GameCanvas.roadHalfWidth) {
                top = Math.min(top, speeds[3] > 0 ? speeds[3] : top / 2);
            }
            if (braking) {
                speed -= Math.max(handling[2], 20 << 8) * ms / 2048;
            } else if (speed < top) {
                speed += accel * (2 * top - speed) / (2 * top);
                if (speed > top) {
                    speed = top;
                }
            } else {
                speed -= Math.max(handling[3], 10 << 8) * ms / 2048;
                if (speed < top) {
                    speed = top;
                }
            }
            if (speed < 0) {
                speed = 0;
            }
            acceleration = speed - old;
            return;
        }
        if (health() <= 0) {
            return;
        }
        int lead = getLead();
        int aim;
        int target = lateral;
        if (type == 3) {
            // It catches up, draws level in the next lane, then leans on the player; ahead, it drops back.
            int side = player.lateral > 0 ? -GameCanvas.laneWidth : GameCanvas.laneWidth;
            aim = player.speed + (lead < -1000 ? 2500 : lead < -300 ? 800 : lead > 300 ? -1500 : 0);
            aim = Math.min(aim, speeds[1] * 11 / 10);
            target = Math.abs(lead) > 300 ? player.lateral + side : player.lateral;
        } else {
            // Behind the player a rival gives its all; far ahead it waits a little. The outlaw of mode 1 keeps
            // its own speed ([3] km/h) until the player comes within 3000, then holds the player's pace, so a
            // burst of nitro or a lane change lets the player ram it.
            aim = speeds[1] * racerData[slot][0] >> 8;
            if (lead < 0) {
                aim = speeds[1];
            } else if (state == 3) {
                int cruise = racerData[slot][3] * 2560 / 36;
                aim = lead < 3000 ? Math.max(cruise, Math.min(aim, player.speed)) : cruise;
            } else if (lead > 6000) {
                aim = aim * 7 / 8;
            }
            chooseLane(ms);
            target = laneCentre(lane);
        }
        if (aim < 0) {
            aim = 0;
        }
        // about as quick as the player's car: 100 km/h in five seconds, and brakes twice as hard
        int step = ms * 3 / 2;
        speed = speed < aim ? Math.min(aim, speed + step) : Math.max(aim, speed - (type == 3 ? 4 : 2) * step);
        int turn = ms * 3 / 4;
        steer = target > lateral + turn ? 1 : target < lateral - turn ? -1 : 0;
        lateral = steer == 0 ? target : lateral + steer * turn;
    }

    // Position: along the track by the speed; the player also steers, drifts in curves and keeps near the road.
    void move(int ms) {
        if (type == 0) {
            if (height == 0) {
                int rate = Math.max(handling[0], 10 << 8) * ms / 4096;
                lateral += steer * rate * Math.min(speed, 4267) / 4267;
                int grip = Math.max(handling[4], 0);
                lateral += GameCanvas.segmentCurves[segment] * (speed >> 8) * ms / (6000 + grip);
            }
            // the verge ends 400 beyond the road; running into it costs speed and shakes once
            int edge = GameCanvas.roadHalfWidth + 400;
            if (Math.abs(lateral) > edge) {
                if (Math.abs(laneOffset + laneCentre(lane)) < edge && speed > 2844) {
                    speed -= speed / 8;
                    GameCanvas.startVibration(200, 1, 0);
                }
                lateral = lateral > 0 ? edge : -edge;
            }
            lane = laneAt(lateral);
            laneOffset = lateral - laneCentre(lane);
        }
        int units = speed * ms + rest;
        rest = units % 2560;
        advance((type == 2 && kind == 1 ? -1 : 1) * (units / 2560));
    }

    /**
     * Meets the player (other): a near miss, drafting, or a hit that pushes both cars apart, trades speed, hurts a
     * rival or the police car and raises the event of it. Civilians and objects also move here.
     */
    void collide(Car other, int ms) {
        if (type == 4 && !moveActor(ms)) {
            return;
        }
        if (hitTimer > 0) {
            hitTimer -= ms;
        }
        int dz = gap(this, other);
        int dx = lateral - other.lateral;
        int halfLength = halfLength() + other.halfLength();
        int halfWidth = halfWidth() + other.halfWidth();
        int last = lastGap;
        lastGap = dz;
        if (other.height > 0 || (type == 1 || type == 3) && health() <= 0) {
            return;
        }
        if (Math.abs(dz) >= halfLength || Math.abs(dx) >= halfWidth) {
            if (last > 0 && dz <= 0 && Math.abs(dx) < halfWidth + 300 && velocity() != 0 && hitTimer <= 0) {
                GameCanvas.handleEvent(other.speed > 14222 ? 6 : 3);
            } else if (!drafted && dz > 0 && dz < 2500 && Math.abs(dx) < halfWidth / 2 && other.speed > 7111 && velocity() > 0) {
                drafted = true;
                GameCanvas.handleEvent(5);
            }
            return;
        }
        if (hitTimer > 0) {
            return;
        }
        hitTimer = 500;
        variant = 0;
        boolean rammedUs = false;
        int mine = Math.max(stats[4], 50);
        int theirs = Math.max(other.stats[4], 50);
        if (type == 4 && kind == 0 || type == 6) {
            // a standing object: the player smashes through and loses most of its speed
            other.speed /= 3;
            active = false;
            timer = 20000;
            GameCanvas.startVibration(500, 2, 2);
        } else if (velocity() < 0) {
            // head on
            other.speed /= 4;
            speed /= 2;
            GameCanvas.startVibration(600, 3, 3);
        } else if (Math.abs(dz) < halfLength * 2 / 3) {
            // side by side: both are pushed apart
            int push = halfWidth - Math.abs(dx);
            int sign = dx >= 0 ? 1 : -1;
            lateral += sign * push * theirs / (mine + theirs);
            other.lateral -= sign * push * mine / (mine + theirs);
            other.speed -= other.speed / 16;
            variant = 1;
            GameCanvas.roadWidth = GameCanvas.roadHalfWidth - Math.abs(lateral);
            hurt(15);
            GameCanvas.startVibration(300, 1, 0);
        } else {
            // one runs into the back of the other: the rear car gives speed to the front one
            Car rear = dz > 0 ? other : this;
            Car front = dz > 0 ? this : other;
            int dv = rear.speed - front.speed;
            if (dv > 0) {
                rear.speed -= dv * Math.max(front.stats[4], 50) / (mine + theirs);
                front.speed += dv * Math.max(rear.stats[4], 50) / (mine + theirs);
            }
            front.advance(halfLength - Math.abs(dz));
            rammedUs = rear == this;
            hurt(10 + Math.abs(dv) / 150);
            GameCanvas.startVibration(400, 0, 1);
        }
        GameCanvas.raiseHitEvent(other, this);
        if (rammedUs) {
            GameCanvas.raiseHitEvent(this, other);
        }
    }

    // a sound police car always counts as moving, so updateWorld keeps driving it after it has stopped
    int getSpeed() {
        return type == 3 && health() > 0 ? Math.max(speed, 1) : speed;
    }

    // how far this car is ahead of the player, in units (below 0: behind)
    int getLead() {
        return gap(this, GameCanvas.player);
    }

    // rivals and the police car can be wrecked; everything else always counts as whole
    int health() {
        return type == 1 || type == 3 ? racerData[model][4] : 1;
    }

    void place(int segment, int offset, int distance) {
        this.segment = segment;
        segmentOffset = offset;
        advance(distance);
    }

    void setState(int state) {
        this.state = state;
    }

    // A rival placed by hand (the outlaw of mode 1) takes its opponent row, its lane and speed.
    void prepare() {
        slot = model;
        lateral = laneCentre(lane);
        speed = GameCanvas.player.speed;
        start();
    }

    // A civilian or object: its pictures are frame section `section`; collide starts it on its first call.
    void setType(int section) {
        this.section = section;
        state = 0;
    }

    // --- helpers ---

    private void start() {
        active = true;
        hitTimer = 0;
        timer = 0;
        rest = 0;
        lastGap = getLead();
    }

    /**
     * The opponents run in row order, row 0 first, and the player meets them from the last row on; the ranking
     * in updateWorld counts on that. So a free rival car takes the last row not yet passed nor taken, once its
     * gap is within 11 segments, and never stands in front of the rival car of a later row. Once the race runs,
     * it comes in out of sight.
     */
    private void attach() {
        int best = opponents() - 1;
        while (best >= 0 && (racerData[best][6] == -2 || racerData[best][4] <= 0 || attached(best))) {
            best--;
        }
        if (best < 0 || racerData[best][2] >= 11000) {
            return;
        }
        int gap = racerData[best][2];
        if (raceTime > 2000) {
            gap = gap >= 0 ? Math.max(gap, 9000) : Math.min(gap, -900);
        }
        for (int i = 0; i < GameCanvas.rivals.length; i++) {
            Car rival = GameCanvas.rivals[i];
            if (rival.active && rival.slot > best) {
                gap = Math.max(gap, rival.getLead() + 1500);
            }
        }
        Car player = GameCanvas.player;
        model = best;
        place(player.segment, player.segmentOffset, gap);
        lane = best % Math.max(GameCanvas.laneCount, 1);
        if ((GameCanvas.reverseLaneMask >> lane & 1) != 0) {
            lane = laneAt(0);
        }
        prepare();
        // at the start it stands (speed 1 keeps updateWorld driving it)
        speed = raceTime > 2000 ? speeds[1] * racerData[best][0] >> 8 : 1;
        state = 0;
    }

    // the opponents' rows (the last two rows are the police car's and the helicopter's)
    static int opponents() {
        return racerData.length - 2;
    }

    private static boolean attached(int row) {
        for (int i = 0; i < GameCanvas.rivals.length; i++) {
            Car rival = GameCanvas.rivals[i];
            if (rival.active && rival.slot == row) {
                return true;
            }
        }
        return false;
    }

    // A rival leaves a lane where something slower stands ahead; the outlaw also changes lanes now and then.
    private void chooseLane(int ms) {
        timer -= ms;
        if (state == 3 && timer <= 0) {
            timer = GameCanvas.randomRange(2000, 4000);
            lane = freeLane(GameCanvas.randomRange(0, 2) == 0 ? -1 : 1);
        } else if (blocked(lane)) {
            lane = freeLane(lane == 0 ? 1 : -1);
        }
    }

    private int freeLane(int side) {
        for (int n = 0; n < 2; n++) {
            int next = lane + side;
            if (next >= 0 && next < GameCanvas.laneCount && (GameCanvas.reverseLaneMask >> next & 1) == 0 && !blocked(next)) {
                return next;
            }
            side = -side;
        }
        return lane;
    }

    private boolean blocked(int lane) {
        int centre = laneCentre(lane);
        Car[] others = GameCanvas.actors;
        for (int i = 0; i < others.length + 1; i++) {
            Car car = i < others.length ? others[i] : GameCanvas.trafficCars[0];
            if (car.active) {
                int ahead = gap(car, this);
                if (ahead > 0 && ahead < 3000 && Math.abs(car.lateral - centre) < GameCanvas.laneWidth / 2) {
                    return true;
                }
            }
        }
        return false;
    }

    // Moves a civilian or object; false once it is gone.
    private boolean moveActor(int ms) {
        int objectType = section - 5;
        if (state == 0) {
            state = 1;
            segment = targetIndex;
            segmentOffset = 500;
            lateral = param;
            speed = kind == 0 ? 0 : (GameCanvas.objectSpeeds[objectType] & 0xFF) * 2 * 2560 / 36;
            lastGap = getLead();
        }
        int units = speed * ms + rest;
        rest = units % 2560;
        distance += units / 2560;
        advance(velocity() < 0 ? -(units / 2560) : units / 2560);
        int lead = getLead();
        if (lead < -2000 || lead > 25000) {
            active = false;
        }
        return active;
    }

    // signed speed: oncoming cars have a negative one
    private int velocity() {
        return type == 4 && kind == 4 || type == 2 && kind == 1 ? -speed : type == 4 && kind == 0 || type == 6 ? 0 : speed;
    }

    private int halfWidth() {
        if (type == 4) {
            int w = GameCanvas.objectHalfWidths[section - 5];
            return w > 0 ? w : 200;
        }
        return stats[5] > 0 ? stats[5] : 200;
    }

    private int halfLength() {
        return type != 4 && stats[6] > 0 ? stats[6] : 250;
    }

    private void hurt(int damage) {
        if (type == 1 || type == 3) {
            int[] row = racerData[model];
            row[4] = Math.max(row[4] - damage, 0);
        }
    }

    private void slowDown(int ms, int rate) {
        speed = Math.max(speed - rate * ms, 0);
    }

    private void advance(int units) {
        int ring = GameCanvas.trackLength;
        segmentOffset += units;
        while (segmentOffset >= 1000) {
            segmentOffset -= 1000;
            if (++segment >= ring) {
                segment = 0;
            }
        }
        while (segmentOffset < 0) {
            segmentOffset += 1000;
            if (--segment < 0) {
                segment = ring - 1;
            }
        }
    }

    // how far a is ahead of b along the track ring, in units
    static int gap(Car a, Car b) {
        int ring = GameCanvas.trackLength * 1000;
        int d = (a.segment - b.segment) * 1000 + a.segmentOffset - b.segmentOffset;
        if (d > ring / 2) {
            d -= ring;
        } else if (d < -ring / 2) {
            d += ring;
        }
        return d;
    }

    static int laneCentre(int lane) {
        return GameCanvas.firstLaneOffset + lane * GameCanvas.laneWidth;
    }

    static int laneAt(int lateral) {
        int width = GameCanvas.laneWidth;
        if (width <= 0) {
            return 0;
        }
        int lane = (lateral - GameCanvas.firstLaneOffset + width / 2 + 4 * width) / width - 4;
        return Math.max(0, Math.min(lane, GameCanvas.laneCount - 1));
    }

    // a key pressed this frame (held from this frame on, or pressed and let go within it)
    private static boolean pressed(int key) {
        byte now = GameCanvas.currStates[key];
        return now == 1 || now < 0 && GameCanvas.previousStates[key] <= 0;
    }

    private static void show(LaneState part, int animation, int mode) {
        if (part.animation != animation) {
            part.setAnimation(animation);
        }
        part.setMode(mode);
    }

    /**
     * Finds where a point `up` above the road at this car's place shows on screen, seen from the camera that
     * computeTables set up. z is the car's slot; the view shift moves it VIEW_SHIFT farther.
     */
    private boolean project(int z, int up) {
        int along = segmentOffset + VIEW_SHIFT;
        int s = z + along / 1000;
        int t = along % 1000;
        if (s >= GameCanvas.projectedCount) {
            return false;
        }
        int depth = GameCanvas.segmentDepth[s] + GameCanvas.segmentDeltaDepth[s] * t / 1000;
        if (depth < GameCanvas.nearDepth) {
            return false;
        }
        int x = GameCanvas.segmentX[s] + GameCanvas.segmentDeltaX[s] * t / 1000 + lateral;
        int y = GameCanvas.segmentY[s] + GameCanvas.segmentDeltaHeight[s] * t / 1000 + up;
        projX = 64 + x * GameCanvas.focalLength / depth;
        projY = GameCanvas.screenHeight - y * GameCanvas.focalLength / depth;
        projDepth = depth;
        projSlot = s;
        return true;
    }

    // Draws pre-rendered frame `frame` of a section at the projected point, size in 1/512 (never enlarged).
    private static void drawFrame(int section, int frame, int size, boolean mirrored) {
        int[][] data = GameCanvas.frameData == null ? null : GameCanvas.frameData[section];
        if (data == null || frame >= data.length || data[frame] == null || GameCanvas.pixelBuffer == null) {
            return;
        }
        if (size > 512) {
            size = 512;
        }
        int width = GameCanvas.frameWidths[section][frame];
        int height = GameCanvas.frameHeights[section][frame];
        int w = width * size >> 9;
        int h = height * size >> 9;
        if (w < 1 || h < 1) {
            return;
        }
        GameCanvas.drawTransformed(GameCanvas.pixelBuffer, data[frame], w, h, width, height, projX, projY,
                GameCanvas.frameOffsetsX[section][frame] * size >> 9, GameCanvas.frameOffsetsY[section][frame] * size >> 9,
                mirrored ? 1 : 0, GameCanvas.segmentClipBottom[projSlot]);
    }
}
