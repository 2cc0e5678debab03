package unnamed;

import java.util.Random;

// Holds what the scenes share: the engine, the scene in use, the saved game, the resource and
// sound manager and the text table, and turns scene events into scenes.
public class Director
{
	public static GameEngine engine;
	public static Scene scene;
	public static boolean paused;
	public static GameData storage;
	public static GameSystem system;
	public static int language;				// Id of the text table in use, 20480-20484.
	public static Strings textTable;
	public static boolean musicOn = true;
	public static boolean musicPlaying;

	private static Random random = new Random();

	public static int nextRandom()
	{
		return random.nextInt()>>>1;
	}

	// Loads or creates the saved game, then opens the scene the story is at.
	public static void start()
	{
		storage = new GameData();
		system = new GameSystem();
		system.setLanguage(20480);
		changeScene(45);
	}

	public static void changeScene(int event)
	{
		if(event==2)
		{
			engine.handleCommand(3);
			return;
		}
		if(scene!=null)
			scene.shutdown();
		switch(event)
		{
			case 34:
				scene = new LevelScene();
				break;
			case 43:
				scene = new TownMapScene();
				break;
			case 44:
				scene = new ShopStageScreen();
				break;
			case 45:
				scene = storyScene();
				break;
		}
	}

	// The scene the story goes on with at GameData.storyStage.
	private static Scene storyScene()
	{
		switch(GameData.storyStage)
		{
			case 0:
				return new CountdownScene(0, 1);
			case 1:
				// The first battle, at the first challenger's cell, in chase mode, set up the way
				// TownMapScene sets up the battle of a cell.
				GameData.position[0] = 10;
				GameData.position[1] = 6;
				int[] cell = GameData.cells[130];
				system.setLevelData(cell[5]!=-1, true, cell[3], cell[4], cell[5]!=-1 ? cell[5] : cell[4], 0);
				return new LevelScene();
			case 4:
				return new ShopStageScreen();
			case 11:
				GameData.storyStage = 10;
				return new TownMapScene();
			case 12:
				return new CountdownScene(2, 1);
			case 13:
				GameData.storyStage = 10;
				return new LevelScene();
			case 14:
				return new CountdownScene(4, 1);
			default:
				return new TownMapScene();
		}
	}

	// Ends the game's use of sound and records; MainScreen has shut the scene down already.
	public static void destroy()
	{
		if(system!=null)
			system.pauseSound();
		if(engine!=null)
			engine.closeRecords();
	}
}
