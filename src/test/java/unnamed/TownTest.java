/*
 * Tests open the town map through scene event 43 after a fresh start and keep its sprite layer and
 * form to check what key presses change. moveTo writes GameData.position directly, so a test
 * starts at a chosen cell without walking there. Cells are looked up as
 * GameData.cells[row*20+column], e.g. cells[5*20+11] for cell (11,5).
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// TownMapScene's jobs, from the map as scene event 43 opens it.
public class TownTest
{
	private TownMapScene town;
	private SpriteLayer sprites;
	private Form form;

	/**
	 * Called again inside a test after a scene change, so the fields point at the new map's sprite
	 * layer and form.
	 */
	private void town() throws Exception
	{
		Emulator.start(false);
		town = (TownMapScene)Emulator.enter(43);
		sprites = (SpriteLayer)Emulator.field(town, "sprites");
		form = (Form)Emulator.field(town, "form");
	}

	private void moveTo(int x, int y)
	{
		GameData.position[0] = x;
		GameData.position[1] = y;
	}

	@Test
	public void arrowsMoveOverOpenCellsAndTheViewFollows() throws Exception
	{
		town();
		assertEquals(Emulator.tile(19, 12)+9, ((Integer)Emulator.field(town, "baseSprite")).intValue());
		// Four presses of key 14 reach (7,5); a fifth only moves once areasOpen[0] is set, and two
		// presses of key 18 then end one row up at (6,4).
		for(int i=0; i<4; i++)
			Emulator.press(14);
		assertArrayEquals(new int[] {7, 5}, GameData.position);
		assertEquals(-740, sprites.getX(0));
		GameData.areasOpen[0] = true;
		Emulator.press(14);
		assertArrayEquals(new int[] {6, 5}, GameData.position);
		Emulator.press(18);
		Emulator.press(18);
		assertArrayEquals(new int[] {6, 4}, GameData.position);
		// From (12,5) one press of key 16 scrolls the view to -1360 with the cursor at x 200; the
		// next reaches (13,5), and going further needs areasOpen[1].
		moveTo(12, 5);
		Emulator.press(16);
		assertEquals(-1360, sprites.getX(0));
		int cursor = ((Integer)Emulator.field(town, "cursorSprite")).intValue();
		assertEquals(200, sprites.getX(cursor));
		Emulator.press(16);
		assertArrayEquals(new int[] {13, 5}, GameData.position);
		GameData.areasOpen[1] = true;
		Emulator.press(16);
		Emulator.press(17);
		assertArrayEquals(new int[] {14, 6}, GameData.position);
	}

	@Test
	public void itemIconsShowAndHide() throws Exception
	{
		town();
		// Sprites sit one index past their tile: after marking (11,5) cleared, key 12 gives it its
		// item frame cells[..][2] while uncleared (9,5) shows 13, and key 21 sets both to 14.
		GameData.cleared[Emulator.tile(11, 5)] = true;
		Emulator.press(12);
		assertEquals(GameData.cells[5*20+11][2], sprites.getFrame(1+Emulator.tile(11, 5)));
		assertEquals(13, sprites.getFrame(1+Emulator.tile(9, 5)));
		Emulator.press(21);
		assertEquals(14, sprites.getFrame(1+Emulator.tile(11, 5)));
		assertEquals(14, sprites.getFrame(1+Emulator.tile(9, 5)));
	}

	@Test
	public void cellPromptSetsUpTheBattleOfTheCell() throws Exception
	{
		town();
		moveTo(11, 5);
		int[] cell = GameData.cells[5*20+11];
		Emulator.press(15);
		// The level is zero-padded to two digits, e.g. 7 gives "07" and 12 stays "12"; the reward
		// is level times rewardRates[cell[2]], e.g. 7 at rate 20 gives "$140".
		String level = cell[0]<10 ? "0"+cell[0] : ""+cell[0];
		assertArrayEquals(new String[] {"[0:41]", "[0:42]"+level, "$"+cell[0]*GameData.rewardRates[cell[2]], ""}, form.labels);
		int base = ((Integer)Emulator.field(town, "baseSprite")).intValue();
		assertEquals(cell[2], sprites.getFrame(base+2));
		Emulator.press(16);
		Emulator.press(15);
		assertArrayEquals(new String[] {"", "", "", ""}, form.labels);
		Emulator.press(15);
		Emulator.press(15);
		assertEquals("[0:22]", form.labels[1]);
		Emulator.press(17);
		Emulator.press(15);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof LevelScene);
		// When cell[5] is -1, the first entry is 0 and the fifth repeats cell[4], e.g. cell[3]=2,
		// cell[4]=5 gives {0, 0, 2, 5, 5, 0}; otherwise they are 1 and cell[5].
		int[] battle = {cell[5]!=-1 ? 1 : 0, 0, cell[3], cell[4], cell[5]!=-1 ? cell[5] : cell[4], 0};
		assertArrayEquals(battle, Director.system.getLevelData());
	}

	@Test
	public void firstChallengersCellGoesThroughTheStory() throws Exception
	{
		town();
		moveTo(10, 6);
		Emulator.press(15);
		Emulator.press(15);
		Emulator.press(15);
		// The three presses at (10,6) set stage 13, which is back at 10 once the next frame has
		// started the battle with level data[1] at 1.
		assertEquals(13, GameData.storyStage);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof LevelScene);
		assertEquals(10, GameData.storyStage);
		assertEquals(1, Director.system.getLevelData()[1]);
	}

	@Test
	public void homeOpensTheShopAndTheExitWantsEveryChallenger() throws Exception
	{
		town();
		Emulator.press(15);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof ShopStageScreen);
		town();
		// While any of the five challengers is still locked, the exit sets stage 11 and the next
		// frame opens a new town map at stage 10; with all five unlocked it shows the form with
		// label [0:41].
		moveTo(9, 1);
		Emulator.press(15);
		assertEquals(11, GameData.storyStage);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof TownMapScene && Director.scene!=town);
		assertEquals(10, GameData.storyStage);
		town();
		moveTo(9, 1);
		for(int i=0; i<5; i++)
			GameData.unlocked[i] = true;
		Emulator.press(15);
		assertEquals("[0:41]", form.labels[0]);
	}

	@Test
	public void menuBacksOutSetsMusicAndLanguageAndQuits() throws Exception
	{
		town();
		Emulator.press(13);
		assertArrayEquals(new String[] {"[0:92]", "[0:93]", "[0:12]", "[0:9]"}, form.labels);
		Emulator.press(15);
		assertArrayEquals(new String[] {"", "", "", ""}, form.labels);
		Emulator.press(22);
		Emulator.press(17);
		Emulator.press(15);
		assertArrayEquals(new String[] {"[0:12]", "[0:5]", "[0:107]", "[0:100]"}, form.labels);
		Emulator.press(15);
		Emulator.press(14);
		Emulator.press(15);
		assertTrue(Director.musicOn);
		Emulator.press(17);
		Emulator.press(15);
		Emulator.press(16);
		// After the language change at 20481, every menu label switches from the [0:...] form to
		// [1:...].
		assertEquals(20481, Director.language);
		assertArrayEquals(new String[] {"[1:12]", "[1:5]", "[1:107]", "[1:100]"}, form.labels);
		Emulator.press(15);
		Emulator.press(17);
		Emulator.press(15);
		Emulator.press(17);
		// The final press quits: Emulator.destroyed grows by one after the next frame.
		int destroyed = Emulator.destroyed;
		Emulator.press(15);
		Emulator.frames(1);
		assertEquals(destroyed+1, Emulator.destroyed);
	}
}
