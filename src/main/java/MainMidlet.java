/*
 * Starts the game: the first start creates the GameScreen, later starts reuse it, and each start
 * makes it current. quit stops the music through destroyApp, then ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
	static MainMidlet midlet;
	private GameScreen screen;

	public MainMidlet()
	{
		midlet = this;
	}

	protected final void startApp()
	{
		if (screen == null)
			screen = new GameScreen();
		Display display = Display.getDisplay(this);
		// MicroEmulator runs the first Displayable's showNotify() before it is current: a Form goes first
		display.setCurrent(new Form(""));
		display.setCurrent(screen);
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
		if (screen != null)
			screen.stopMusic();
	}

	static void quit()
	{
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
