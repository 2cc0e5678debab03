package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The full-screen canvas under the game: a frame thread that updates and redraws the scene, the
// keys, the engine commands 0-5 and the saved records with their shared read and write cursors.
public abstract class GameEngine extends Canvas implements Runnable
{
	public static byte[] readBuffer;
	public static int readPos;
	public static byte[] writeBuffer;
	public static int writePos;

	private MIDlet host;
	private Thread thread;
	private volatile boolean running;
	private boolean started;
	private int delay = 40;
	private RecordStore records;

	public GameEngine(MIDlet host)
	{
		this.host = host;
		setFullScreenMode(true);
		Director.engine = this;
	}

	// 0 start, 1 resume, 2 pause, 3 end, 4 hidden, 5 shown; subclasses act first, then call this.
	public void handleCommand(int id)
	{
		switch(id)
		{
			case 0:
				if(!started)
				{
					started = true;
					Director.start();
				}
				if(thread==null)
				{
					running = true;
					thread = new Thread(this);
					thread.start();
				}
				break;
			case 1:
			case 5:
				Director.paused = false;
				break;
			case 3:
				running = false;
				thread = null;
				host.notifyDestroyed();
				break;
		}
	}

	public void run()
	{
		while(running)
		{
			long begin = System.currentTimeMillis();
			if(!Director.paused)
			{
				update();
				if(running && Director.scene.isLoaded())
				{
					repaint();
					serviceRepaints();
				}
			}
			long rest = delay-(System.currentTimeMillis()-begin);
			try
			{
				Thread.sleep(rest>0 ? rest : 1);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	public abstract void update();

	// Clears the screen and draws the scene's widgets; MainScreen.paint then adds the scene's own.
	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(Director.scene!=null)
			Director.scene.drawLayers(g);
	}

	public void setDelay(int ms)
	{
		delay = ms;
	}

	public int getDelay()
	{
		return delay;
	}

	// Latches this frame's keys and applies the scene event asked for during the last frame.
	public void prepare()
	{
		Input.latch();
		int event = Input.takeEvent();
		if(event>=0)
			Director.changeScene(event);
	}

	protected void keyPressed(int keyCode)
	{
		Input.keyDown(Input.toCode(keyCode, getGameAction(keyCode)));
	}

	protected void keyReleased(int keyCode)
	{
		Input.keyUp(Input.toCode(keyCode, getGameAction(keyCode)));
	}

	protected void hideNotify()
	{
		handleCommand(4);
	}

	protected void showNotify()
	{
		handleCommand(5);
	}

	// Record n is record id n+1 of the game's record store; null when it was never written.
	public byte[] loadRecord(int n)
	{
		try
		{
			RecordStore store = openRecords();
			if(n+1>=store.getNextRecordID())
				return null;
			byte[] data = store.getRecord(n+1);
			return data!=null && data.length>0 ? data : null;
		}
		catch(RecordStoreException e)
		{
			return null;
		}
	}

	public void saveRecord(int n, byte[] data)
	{
		try
		{
			RecordStore store = openRecords();
			// Ids are given in order, so the records below n are made, empty, first.
			while(store.getNextRecordID()<=n)
				store.addRecord(null, 0, 0);
			if(store.getNextRecordID()==n+1)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(n+1, data, 0, data.length);
		}
		catch(RecordStoreException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	private RecordStore openRecords() throws RecordStoreException
	{
		if(records==null)
			records = RecordStore.openRecordStore("game", true);
		return records;
	}

	public void closeRecords()
	{
		try
		{
			if(records!=null)
				records.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
		}
		records = null;
	}

	public static int readInt()
	{
		int value = 0;
		for(int i=0; i<4; i++)
			value = (value<<8)|(readBuffer[readPos++]&0xff);
		return value;
	}

	public static boolean readBoolean()
	{
		return readBuffer[readPos++]!=0;
	}

	public static void writeInt(int value)
	{
		for(int shift=24; shift>=0; shift-=8)
			writeBuffer[writePos++] = (byte)(value>>shift);
	}

	public static void writeBoolean(boolean value)
	{
		writeBuffer[writePos++] = (byte)(value ? 1 : 0);
	}
}
