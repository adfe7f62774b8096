/*
 * MIDlet base class: it makes the given screen current when built, then forwards the lifecycle
 * calls to it. startApp resumes the screen, pauseApp pauses it, and destroyApp stops it and
 * releases it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {

    /**
     * Static, so the lifecycle methods act on the one screen set by the latest constructor.
     */
    private static BaseScreen screen;
    public static BaseMidlet instance;

    public BaseMidlet(BaseScreen screen) {
        instance = this;
        BaseMidlet.screen = screen;
        Display.getDisplay(this).setCurrent(screen);
    }

    public void destroyApp(boolean unconditional) {
        screen.running = false;
        screen.release();
        screen.releaseResources();
    }

    protected void pauseApp() {
        screen.pause();
    }

    protected void startApp() {
        screen.resume();
    }
}
