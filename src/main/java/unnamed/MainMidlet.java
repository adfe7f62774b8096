package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class MainMidlet extends MIDlet
{
	public static MainMidlet instance;
	private static ap canvas;
	
	public MainMidlet(ap canvas)
	{
		instance = this;
		// Static, so a later MainMidlet replaces the canvas all callbacks use.
		MainMidlet.canvas = canvas;
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	protected void pauseApp()
    {
		canvas.u();
    }
	
	protected void startApp()
    {
		canvas.s();
    }
	
	public void destroyApp(boolean unconditional)
	{
		// Cleared before t and w run.
		canvas.aa = false;
		canvas.t();
		canvas.w();
	}
}
