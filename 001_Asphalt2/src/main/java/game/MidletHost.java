/*
 * Links a cMIDlet to one GameCanvas through static fields that the constructor sets, so the
 * constructor must run before resume, pause or setActive.
 */
package game;

import SellaNia.cMIDlet;

public class MidletHost {
    
    static MidletHost instance = null;
    static GameCanvas canvas = null;
    static cMIDlet midlet = null;
    
    public MidletHost(cMIDlet m) {
        // Each new host overwrites these statics, so the last one built wins.
        midlet = m;
        instance = this;
        canvas = new GameCanvas();
    }
    
    public final void resume() {
        canvas.showScreen();
    }
    
    public final void pause() {
        canvas.requestRedraw();
        midlet.notifyPaused();
    }
    
    // The argument is ignored; the midlet is always told to exit.
    public final void setActive(boolean active) {
        canvas.releaseScreen();
        midlet.exit(true);
    }
    
}
