package SellaNia;

import javax.microedition.lcdui.Graphics;

/**
 * The carousel's arrow: value 0 points left, 1 right (frames 6 and 7 of the sheet). It rocks a
 * few pixels sideways; mPos holds y in 8.8 fixed point.
 */
class NumberDisplay {

    int mPos;
    private final Sprite sheet;
    private int value, x, tick;

    NumberDisplay(Sprite sheet, Object unused) {
        this.sheet = sheet;
    }

    void setValue(int value) {
        this.value = value;
    }

    void setPosition(int x, int y) {
        this.x = x;
        mPos = y << 8;
    }

    void update() {
        tick = (tick + 1) & 7;
    }

    void draw(Graphics g) {
        int wobble = tick < 4 ? tick : 8 - tick;
        sheet.drawFrame(g, 6 + value, value == 0 ? x + 2 - wobble : x - 2 + wobble, mPos >> 8, 0, 0, 0);
    }
}
