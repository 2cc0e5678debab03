/*
 * Exercises the story by restarting the emulator from a saved stage and pressing keys through
 * whichever scene loads. The helper story writes GameData.storyStage to storage between two
 * starts, and savedStage reads the first stored record back, so a test can check the stage a press
 * saved. Scene changes show only after the next frame, so each test checks the saved stage first
 * and runs a frame before checking Director.scene.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// The story: a saved game at each stage started again, and what scene event 45 leads to.
public class StoryTest
{
	/**
	 * Saves the chosen stage from a fresh start, then starts again with true and returns the
	 * loaded scene; saveState has to run between the two starts.
	 */
	private Scene story(int stage) throws Exception
	{
		Emulator.start(false);
		GameData.storyStage = stage;
		Director.storage.saveState();
		Emulator.start(true);
		return Emulator.load();
	}

	private static Object field(Object owner, String name) throws Exception
	{
		return Emulator.field(owner, name);
	}

	private static int savedStage() throws Exception
	{
		// The first four bytes form a big-endian int, e.g. 0,0,0,10 gives 10; masking with 0xff
		// stops a byte such as 0x80 from sign-extending into the higher bits.
		byte[] record = Director.engine.loadRecord(0);
		return (record[0]&0xff)<<24|(record[1]&0xff)<<16|(record[2]&0xff)<<8|record[3]&0xff;
	}

	private static String shown(Scene scene, String form) throws Exception
	{
		return ((Form)field(scene, form)).text;
	}

	@Test
	public void openingShowsTwoTextsThenStartsTheFirstBattle() throws Exception
	{
		Emulator.start(false);
		Scene scene = Emulator.load();
		assertEquals("[0:82]", shown(scene, "form"));
		Emulator.press(15);
		assertEquals("[0:83]", shown(scene, "form"));
		Emulator.press(15);
		// Stage 1 is saved by the second press itself, while the chase battle at level 130 only
		// replaces the scene on the following frame.
		assertEquals(1, savedStage());
		Emulator.frames(1);
		assertTrue(Director.scene instanceof LevelScene);
		assertEquals(130, ((Integer)field(Director.scene, "levelIndex")).intValue());
		assertArrayEquals(new int[] {10, 6}, GameData.position);
		assertTrue(((Boolean)field(Director.scene, "chaseMode")).booleanValue());
	}

	// Reads the tutorial's texts, then ends the stage at once by filling its progress.
	private LevelScene tutorialStage(int firstText, int texts) throws Exception
	{
		LevelScene scene = (LevelScene)Emulator.load();
		Form dialog = (Form)field(scene, "dialog");
		// Each text must be on screen one frame before the press that moves past it, e.g.
		// firstText 46 with 9 texts checks 46 through 54.
		for(int i=0; i<texts; i++)
		{
			Emulator.frames(1);
			assertEquals("[0:"+(firstText+i)+"]", dialog.text);
			Emulator.press(15);
		}
		Emulator.frames(1);
		assertFalse(dialog.isVisible());
		// Copying targetDistance into progress finishes the run without playing it; the 400-frame
		// cap ends the wait even if the scene never changes.
		Emulator.set(scene, "progress", field(scene, "targetDistance"));
		for(int i=0; i<400 && Director.scene==scene; i++)
			Emulator.frames(1);
		return scene;
	}

	@Test
	public void tutorialChasesThenEvadesThenBeatsTheFirstChallenger() throws Exception
	{
		story(1);
		tutorialStage(46, 9);
		assertEquals(0, Director.system.getLevelData()[1]);
		// The second tutorial's texts run from 55 to 61, and the scene left afterwards reports
		// state 3 until 160 frames and a press unlock the first entry.
		tutorialStage(55, 7);
		assertEquals(3, ((Integer)field(Emulator.load(), "state")).intValue());
		Emulator.frames(160);
		Emulator.press(15);
		assertTrue(GameData.unlocked[0]);
		assertEquals(2, savedStage());
		assertArrayEquals(new int[] {10, 5}, GameData.position);
		Emulator.frames(1);
		assertEquals("[0:62]", shown(Emulator.load(), "banner"));
	}

	@Test
	public void townBannersStepThroughTheirTexts() throws Exception
	{
		Scene town = story(2);
		assertEquals("[0:62]", shown(town, "banner"));
		Emulator.press(15);
		assertEquals("[0:63]", shown(town, "banner"));
		Emulator.press(15);
		assertEquals(4, savedStage());
		Emulator.frames(1);
		assertTrue(Director.scene instanceof ShopStageScreen);

		// Stage 5 steps through five banners, 77 to 81, and its last press saves stage 10, after
		// which the town is out of banner mode.
		town = story(5);
		for(int i=77; i<=81; i++)
		{
			assertEquals("[0:"+i+"]", shown(town, "banner"));
			Emulator.press(15);
		}
		assertEquals(10, savedStage());
		Emulator.frames(1);
		assertFalse(((Boolean)field(Emulator.load(), "bannerMode")).booleanValue());
	}

	@Test
	public void shopStoryTurnsPagesWithItsSpeakers() throws Exception
	{
		Scene shop = story(4);
		assertEquals("[0:64]", shown(shop, "storyText"));
		Emulator.press(15);
		assertEquals("[0:29]: [0:65]", shown(shop, "storyText"));
		// Seven more presses move from the page with text 65 to the one with 72, and five after
		// that save stage 5 and lead to banner 77.
		for(int i=0; i<7; i++)
			Emulator.press(15);
		assertEquals("[0:25]: [0:72]", shown(shop, "storyText"));
		assertEquals("[0:25]", ((Form)field(shop, "form")).labels[0]);
		for(int i=0; i<5; i++)
			Emulator.press(15);
		assertEquals(5, savedStage());
		Emulator.frames(1);
		assertEquals("[0:77]", shown(Emulator.load(), "banner"));
	}

	@Test
	public void endingsGiveSparesAndReturnToTheMap() throws Exception
	{
		Scene ending = story(12);
		assertEquals("[0:84]", shown(ending, "form"));
		Emulator.press(15);
		assertEquals("[0:85]", shown(ending, "form"));
		Emulator.press(15);
		assertEquals(10, savedStage());
		// Both endings save stage 10; the one at stage 12 also leaves stats[0] at 30 and returns
		// to the town map after one frame.
		assertEquals(30, GameData.stats[0]);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof TownMapScene);

		ending = story(14);
		assertEquals("[0:86]", shown(ending, "form"));
		Emulator.press(15);
		Emulator.press(15);
		assertEquals(10, savedStage());
	}
}
