package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// MicroEmulator set up inside the test JVM, with records kept in memory, and the game started on
// it as GameMidlet starts it, its frame thread held so that the tests run the frames.
public class Emulator implements MicroEmulator
{
	static MemoryRecordStoreManager records;
	static int destroyed;
	static GameMidlet midlet;
	static MainScreen screen;
	private static Emulator emulator;

	static void setUp() throws Exception
	{
		// The last test's game is ended first, so that its thread runs no more frames.
		if(screen!=null && Director.scene!=null)
			screen.handleCommand(3);
		if(emulator==null)
		{
			EmulatorContext context = new EmulatorContext()
			{
				private DisplayComponent displayComponent = new NoUiDisplayComponent();
				private InputMethod inputMethod = new J2SEInputMethod();
				private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent()
				{
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod()
				{
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay()
				{
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager()
				{
					return fontManager;
				}

				public InputStream getResourceAsStream(String name)
				{
					return Emulator.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url)
				{
					return false;
				}
			};
			DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
			emulator = new Emulator();
			MIDletBridge.setMicroEmulator(emulator);
		}
		records = new MemoryRecordStoreManager();
		records.init(emulator);
		midlet = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		Director.scene = null;
		Director.paused = false;
		Director.musicOn = false;
		Input.latch();
		Input.latch();
		Input.takeEvent();
	}

	// A new game, or the saved one when keep is set: MainScreen handed command 0 as GameMidlet
	// hands it, with Director paused so that its thread runs no frame.
	static MainScreen start(boolean keep) throws Exception
	{
		MemoryRecordStoreManager kept = records;
		setUp();
		if(keep)
			records = kept;
		screen = new MainScreen(midlet);
		Director.paused = true;
		screen.handleCommand(0);
		return screen;
	}

	static void frames(int n)
	{
		for(int i=0; i<n; i++)
			screen.update();
	}

	// Runs frames until the scene in use has loaded.
	static Scene load()
	{
		for(int i=0; i<400 && !Director.scene.isLoaded(); i++)
			screen.update();
		return Director.scene;
	}

	// Asks for a scene event with the story past its opening, as the map, the shop or a battle
	// is reached in play, and loads the scene it leads to.
	static Scene enter(int event)
	{
		GameData.storyStage = 10;
		Input.changeScene((short)event);
		frames(1);
		return load();
	}

	// A key struck and let go before the next frame, which is then run.
	static void press(int code)
	{
		Input.keyDown(code);
		Input.keyUp(code);
		screen.update();
	}

	// Draws a frame as the engine does, into an image, and reads the pixel at x, y.
	static int paintedAt(int x, int y)
	{
		Image image = Image.createImage(320, 240);
		screen.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0]&0xffffff;
	}

	// The tile index of a cell: its place among the map's non-empty cells, row by row.
	static int tile(int x, int y)
	{
		int tile = 0;
		for(int i=0; i<y*20+x; i++)
			if(GameData.layout[i/20][i%20]!=0)
				tile++;
		return tile;
	}

	static Object field(Object owner, String name) throws Exception
	{
		Class type = owner.getClass();
		while(true)
			try
			{
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			}
			catch(NoSuchFieldException e)
			{
				type = type.getSuperclass();
			}
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	public RecordStoreManager getRecordStoreManager()
	{
		return records;
	}

	public Launcher getLauncher()
	{
		return null;
	}

	public String getAppProperty(String key)
	{
		return null;
	}

	public InputStream getResourceAsStream(String name)
	{
		return Emulator.class.getResourceAsStream(name);
	}

	public void notifyDestroyed(MIDletContext context)
	{
		destroyed++;
	}

	public void destroyMIDletContext(MIDletContext context)
	{
	}

	public int checkPermission(String permission)
	{
		return 1;
	}

	public boolean platformRequest(String url)
	{
		return false;
	}
}
