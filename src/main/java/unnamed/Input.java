package unnamed;

import javax.microedition.lcdui.Canvas;

// Keys as the scenes test them, latched once per frame, and the scene event asked for during a
// frame. Codes: 0-9 the digits, 12 and 13 the left and right soft keys, 21 '*', 22 '#', 14 left,
// 15 fire, 16 right, 17 down, 18 up.
public class Input
{
	private static final int CODES = 23;
	private static boolean[] down = new boolean[CODES];		// Down now.
	private static boolean[] struck = new boolean[CODES];	// Went down since the last latch.
	private static boolean[] pressedNow = new boolean[CODES];
	private static boolean[] heldNow = new boolean[CODES];
	private static short event = -1;

	// Maps a canvas key code and its game action to a scene key code, -1 for none.
	public static int toCode(int keyCode, int action)
	{
		if(keyCode>=Canvas.KEY_NUM0 && keyCode<=Canvas.KEY_NUM9)
			return keyCode-Canvas.KEY_NUM0;
		switch(keyCode)
		{
			case -6:
				return 12;
			case -7:
				return 13;
			case Canvas.KEY_STAR:
				return 21;
			case Canvas.KEY_POUND:
				return 22;
		}
		switch(action)
		{
			case Canvas.LEFT:
				return 14;
			case Canvas.FIRE:
				return 15;
			case Canvas.RIGHT:
				return 16;
			case Canvas.DOWN:
				return 17;
			case Canvas.UP:
				return 18;
		}
		return -1;
	}

	public static synchronized void keyDown(int code)
	{
		if(code>=0)
		{
			down[code] = true;
			struck[code] = true;
		}
	}

	public static synchronized void keyUp(int code)
	{
		if(code>=0)
			down[code] = false;
	}

	// Called once at the start of each frame: what went down since the last frame counts as
	// pressed for this whole frame, and a key struck and let go within it still counts as held.
	public static synchronized void latch()
	{
		for(int i=0; i<CODES; i++)
		{
			pressedNow[i] = struck[i];
			heldNow[i] = down[i] || struck[i];
			struck[i] = false;
		}
	}

	public static boolean pressed(int code)
	{
		return pressedNow[code];
	}

	public static boolean held(int code)
	{
		return heldNow[code];
	}

	public static synchronized void changeScene(short sceneEvent)
	{
		event = sceneEvent;
	}

	// The scene event asked for since the last call, or -1.
	public static synchronized int takeEvent()
	{
		int asked = event;
		event = -1;
		return asked;
	}
}
