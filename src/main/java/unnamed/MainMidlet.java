/*
 * Base MIDlet that shows the given BaseScreen at construction and forwards the pause, start and
 * destroy lifecycle calls to it, keeping both midlet and screen in static fields.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class MainMidlet extends MIDlet
{
	public static MainMidlet instance;
	/**
	 * Static, so constructing another MainMidlet replaces the screen that every instance's
	 * lifecycle calls use.
	 */
	private static BaseScreen canvas;
	
	public MainMidlet(BaseScreen canvas)
	{
		instance = this;
		MainMidlet.canvas = canvas;
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	protected void pauseApp()
    {
		canvas.pause();
    }
	
	protected void startApp()
    {
		canvas.resume();
    }
	
	public void destroyApp(boolean unconditional)
	{
		// Cleared before release and releaseResources run.
		canvas.running = false;
		canvas.release();
		canvas.releaseResources();
	}
}
