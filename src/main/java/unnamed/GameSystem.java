package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Resources, music, the text table and the battle in hand. An id is bank*1024+index. The art is
// missing, so an image is a blank cell and a definition a placeholder: every frame one cell of
// CELL_WIDTH x CELL_HEIGHT at the sprite's position, part p of a frame that cell moved down p
// cells, animations of ANIMATION_FRAMES frames. Both are made on first use and kept while their
// group is loaded: group 0 the shared banks, 1 the shop (bank 3), 2 the battles (banks 10-17),
// 3-6 the town's areas (banks 5-8).
public class GameSystem
{
	public static final int CELL_WIDTH = 120;
	public static final int CELL_HEIGHT = 12;
	public static final int ANIMATION_FRAMES = 3;

	private boolean[] loaded = {true, true, true, true, true, true, true};
	Hashtable images = new Hashtable();
	private Hashtable definitions = new Hashtable();
	private int[] levelData = new int[6];
	private int track;
	private Player player;

	public static int groupOf(int id)
	{
		int bank = id>>10;
		if(bank==3)
			return 1;
		if(bank>=5 && bank<=8)
			return bank-2;
		if(bank>=10 && bank<=17)
			return 2;
		return 0;
	}

	public void loadResource(int group)
	{
		loaded[group] = true;
	}

	public void unloadResource(int group)
	{
		loaded[group] = false;
		drop(images, group);
		drop(definitions, group);
	}

	private static void drop(Hashtable cache, int group)
	{
		Vector dropped = new Vector();
		for(Enumeration ids = cache.keys(); ids.hasMoreElements();)
		{
			Integer id = (Integer)ids.nextElement();
			if(groupOf(id.intValue())==group)
				dropped.addElement(id);
		}
		for(int i=0; i<dropped.size(); i++)
			cache.remove(dropped.elementAt(i));
	}

	public Image getImage(int id)
	{
		Image image = (Image)images.get(new Integer(id));
		if(image==null)
		{
			image = Image.createRGBImage(new int[CELL_WIDTH*CELL_HEIGHT], CELL_WIDTH, CELL_HEIGHT, true);
			keep(images, id, image);
		}
		return image;
	}

	// {cell width, cell height, animation frames} of a definition.
	public int[] getDefinition(int id)
	{
		int[] definition = (int[])definitions.get(new Integer(id));
		if(definition==null)
		{
			definition = new int[] {CELL_WIDTH, CELL_HEIGHT, ANIMATION_FRAMES};
			keep(definitions, id, definition);
		}
		return definition;
	}

	private void keep(Hashtable cache, int id, Object resource)
	{
		if(loaded[groupOf(id)])
			cache.put(new Integer(id), resource);
	}

	// Remembers the scene's track and plays it when music is on.
	public void selectMusic(int track)
	{
		this.track = track;
		resumeSound();
	}

	public void playMusic(int track)
	{
		Director.musicOn = true;
		selectMusic(track);
	}

	public void stopMusic()
	{
		Director.musicOn = false;
		pauseSound();
	}

	public void pauseSound()
	{
		if(player!=null)
			player.close();
		player = null;
		Director.musicPlaying = false;
	}

	// Starts the current track again, if music is on.
	public void resumeSound()
	{
		pauseSound();
		if(!Director.musicOn)
			return;
		try
		{
			InputStream in = GameSystem.class.getResourceAsStream("/music/"+track+".mid");
			player = Manager.createPlayer(in, "audio/midi");
			player.setLoopCount(-1);
			player.start();
			Director.musicPlaying = true;
		}
		catch(Exception e)
		{
			player = null;
		}
	}

	public void setLanguage(int id)
	{
		Director.textTable = new Strings(id);
		Director.language = id;
	}

	// The battle in hand: {threeStages, chase, a, b, c, stage}; LevelScene reads and changes it.
	public void setLevelData(boolean threeStages, boolean chase, int a, int b, int c, int stage)
	{
		levelData[0] = threeStages ? 1 : 0;
		levelData[1] = chase ? 1 : 0;
		levelData[2] = a;
		levelData[3] = b;
		levelData[4] = c;
		levelData[5] = stage;
	}

	public int[] getLevelData()
	{
		return levelData;
	}
}
