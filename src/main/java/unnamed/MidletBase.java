/*
 * Stores itself as the static instance and shows the given screen. Pause and start are forwarded
 * to that screen. destroyApp clears its running flag, then releases it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet bootstrap and lifecycle hooks.
public abstract class MidletBase extends MIDlet {

	public static MidletBase instance;
	private static BaseScreen game;

	public MidletBase(BaseScreen game) {
		instance = this;
		MidletBase.game = game;
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
		game.pause();
	}

	protected void startApp() {
		game.resume();
	}

	public void destroyApp(boolean unconditional) {
		game.running = false;
		game.release();
		game.releaseResources();
	}
}
