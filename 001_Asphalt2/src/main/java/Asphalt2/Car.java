package Asphalt2;

/**
 * Every vehicle of the race: the player (type 0), rivals (1), traffic (2), police (3), civilians (4),
 * the pursuer (5) and the track object (6). Only the members GameCanvas calls.
 */
final class Car {
    static int[][] racerData;
    static int[] projectedX;
    static int[] projectedY;
    static int[][] routePoints;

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

    Car(int type, int partCount) {
        this.type = type;
        parts = new LaneState[partCount];
        for (int n = 0; n < partCount; n++) {
            parts[n] = new LaneState();
        }
    }

    static void resetStatics() {
    }

    static void spawnBodyModel() {
    }

    static void spawnRivalCar() {
    }

    static void spawnTraffic() {
    }

    void setPosition(int segment, int offset) {
    }

    void refreshParts(int section) {
    }

    void dispose() {
    }

    void draw(int slot) {
    }

    void drawPlayer(int slot) {
    }

    void tick(int ms) {
    }

    void tickPlayer(int ms) {
    }

    void tickRacer(int ms) {
    }

    void tickBody(int ms) {
    }

    void tickRival(int ms) {
    }

    void tickBonus(int ms) {
    }

    void drive(int ms) {
    }

    void move(int ms) {
    }

    void collide(Car other, int ms) {
    }

    int getSpeed() {
        return speed;
    }

    int getLead() {
        return 0;
    }

    int health() {
        return racerData[model][4];
    }

    void place(int segment, int offset, int distance) {
    }

    void setState(int state) {
        this.state = state;
    }

    void prepare() {
    }

    void setType(int section) {
    }
}
