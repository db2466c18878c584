/*
 * MIDlet entry point: records itself in a static field, creates the GameController on first start
 * and shows it, forwards pauses to it, and stops it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class _Project extends MIDlet {

    public static _Project instance;
    private GameController controller;

    public _Project() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after a resume, and reusing the existing controller keeps the game
        // state.
        if (this.controller == null) {
            this.controller = new GameController();
        }
        Display.getDisplay(this).setCurrent(this.controller);
    }

    // paused by the phone (MicroEmulator: the window iconified): as on the Canvas's hideNotify
    protected final void pauseApp() {
        this.controller.hideNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        this.controller.running = false;
    }

    public final void quit() {
        // MIDP does not call destroyApp when a MIDlet ends itself with notifyDestroyed, so quit
        // calls it first.
        destroyApp(true);
        notifyDestroyed();
    }
}
