/*
 * Shows either the result of a finished game or the stored records for the current mode, and lets
 * a key dismiss it only after a short delay. enter fills the fields from a Result passed as data,
 * or from Prefs when data is null. drawBackground passes them to TextStyle.results according to
 * the mode, and paint copies screenImage and adds a prompt once finished is set. shown takes a
 * share of the bluelava timer and leave releases it, and the timer's ticks drive the countdown.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Results overlay. Waits a moment, then dismisses on a keypress.
 */
public final class ResultScreen extends Screen {
    public String title;
    public int score, lines, fours, level, combo, rank;
    /**
     * Set to 6 in shown. With 200 ms ticks, finished becomes true on the sixth tick, about 1.2
     * seconds later.
     */
    public int countdown;
    public boolean finished = false;
    /**
     * Picks the exit route: after a game, the screen is replaced with "mainmenu"; for a records
     * view, back returns to the screen underneath.
     */
    public boolean hasResult;

    public final void enter(Object data) {
        finished = false;
        super.hasBackground = true;
        score = 0;
        lines = 0;
        fours = 0;
        level = 0;
        combo = 0;
        rank = 0;
        // With data, values come from Result. Without it, they come from Prefs by Prefs.mode, and
        // any other mode leaves them all 0.
        if (data != null) {
            Result r = (Result) data;
            hasResult = true;
            if (r.newRecord) {
                title = Text.strings[Text.NEW_RECORD];
            } else {
                title = "GAME OVER";
            }
            score = r.score;
            lines = r.lines;
            fours = r.fours;
            level = r.level;
            combo = r.combo;
            rank = r.rank;
        } else {
            hasResult = false;
            title = Text.strings[Text.RECORDS];
            switch (Prefs.mode) {
                case 0:
                    score = Prefs.classicScore;
                    lines = Prefs.classicLines;
                    fours = Prefs.classicFours;
                    level = Prefs.classicLevel;
                    combo = Prefs.classicCombo;
                    break;
                case 1:
                    score = Prefs.sprintScore;
                    lines = Prefs.sprintLines;
                    fours = Prefs.sprintFours;
                    break;
                case 2:
                    score = Prefs.challengeScore;
                    rank = Prefs.challengeRank;
                    break;
            }
        }
    }

    public final void shown() {
        countdown = 6;
        bluelava.startTimer();
    }

    public final void leave() {
        // Balances the startTimer in shown() so timerUsers returns to its earlier count.
        bluelava.stopTimer();
    }

    /**
     * Always returns true, so while this screen is in the stack, no screen below it receives
     * ticks. Once the countdown has run out, every later tick sets finished again and repaints.
     */
    public final boolean tick() {
        countdown--;
        if (countdown <= 0) {
            finished = true;
            bluelava.repaint();
        }
        return true;
    }

    public final boolean keyPressed(int action) {
        // Keys that arrive before the countdown ends are consumed and do nothing.
        if (finished) {
            finished = false;
            if (hasResult) {
                bluelava.replace("mainmenu", null);
            } else {
                bluelava.back();
            }
        }
        return true;
    }

    public final void drawBackground(Graphics g, int w, int h) {
        // Mode 0 shows five values, mode 1 shows three, and mode 2 shows score and rank. Any other
        // mode draws nothing into screenImage.
        switch (Prefs.mode) {
            case 0:
                TextStyle.results(title, score, lines, fours, level, combo);
                break;
            case 1:
                TextStyle.results(title, score, lines, fours);
                break;
            case 2:
                TextStyle.results(title, score, rank);
                break;
        }
    }

    public final void paint(Graphics g, boolean transparent) {
        g.drawImage(bluelava.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (finished) {
            TextStyle.PROMPT.draw(g, Text.strings[Text.PRESS_KEY],
                    bluelava.screenWidth() / 2, bluelava.screenHeight() - 11, 1);
        }
    }
}
