package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: one MainScreen, handed the MIDlet's start, pause and end as engine commands.
public class GameMidlet extends MIDlet
{
	private MainScreen screen;

	protected void startApp()
	{
		if(screen==null)
		{
			screen = new MainScreen(this);
			// The first scene exists before the canvas is shown, since showing it reaches the
			// scene through command 5.
			screen.handleCommand(0);
			Display.getDisplay(this).setCurrent(screen);
		}
		else
			screen.handleCommand(1);
	}

	protected void pauseApp()
	{
		screen.handleCommand(2);
	}

	protected void destroyApp(boolean unconditional)
	{
		screen.handleCommand(3);
	}
}
