/*
 * Most tests start a game through Emulator.start and step frames by hand, reading GameData,
 * records and scenes after each step. emulatorPauseResumeAndCloseReachTheGame instead drives the
 * MIDlet lifecycle through MIDletAccess and lets the game's own thread run frames in real time.
 * rateHandTakesTheFirstBranchThatHolds calls GameData alone, with no game started.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// Start, saving and the lifecycle, and the rules under them: GameData, Input, scene events and
// a scene's loading steps.
public class GameTest
{
	@Test
	public void newGameWritesDefaultsAndOpensTheStory() throws Exception
	{
		Emulator.start(false);
		// A new game writes record 0 with length 72 and record 1 with length 6800, and opens a
		// CountdownScene whose form shows text 82 once it has loaded.
		assertEquals(72, Director.engine.loadRecord(0).length);
		assertEquals(6800, Director.engine.loadRecord(1).length);
		assertTrue(Director.scene instanceof CountdownScene);
		assertEquals("[0:82]", ((Form)Emulator.field(Emulator.load(), "form")).text);
	}

	@Test
	public void secondStartReadsTheRecordsBack() throws Exception
	{
		// saveState and saveTable are called separately. The fields set before saveState, and the
		// cleared flags, cells and anchor saved by saveTable, must all read back after a restart
		// with the kept records. handRank is 2 after the restart, though the test never sets it.
		Emulator.start(false);
		GameData.storyStage = 7;
		GameData.money = 1234;
		GameData.stats[2] = 10;
		GameData.stats[8] = 9;
		GameData.position[1] = 3;
		GameData.areasOpen[2] = true;
		GameData.unlocked[4] = true;
		Director.storage.saveState();
		GameData.cleared[17] = true;
		GameData.cells[200][3] = 42;
		int[] anchor = GameData.anchors[3];
		Director.storage.saveTable();
		Emulator.start(true);
		assertEquals(7, GameData.storyStage);
		assertEquals(1234, GameData.money);
		assertEquals(10, GameData.stats[2]);
		assertEquals(9, GameData.stats[8]);
		assertEquals(3, GameData.position[1]);
		assertTrue(GameData.areasOpen[2] && GameData.unlocked[4] && !GameData.unlocked[3]);
		assertEquals(2, GameData.handRank);
		assertTrue(GameData.cleared[17] && !GameData.cleared[16]);
		assertEquals(42, GameData.cells[200][3]);
		assertArrayEquals(anchor, GameData.anchors[3]);
		assertTrue(Director.scene instanceof TownMapScene);
	}

	@Test
	public void emulatorPauseResumeAndCloseReachTheGame() throws Exception
	{
		// Only setUp is run, with no start, so the game's own thread updates CountingScene. The
		// sleeps give that thread time, and each check compares update counts before and after a
		// lifecycle call.
		Emulator.setUp();
		MIDletAccess access = MIDletBridge.getMIDletAccess(Emulator.midlet);
		access.startApp();
		CountingScene counting = new CountingScene();
		Director.scene = counting;
		Thread.sleep(300);
		assertTrue(counting.updates>0);
		// pauseApp must set both Director.paused and the scene's paused flag and stop updates. The
		// 100 ms sleep lets a frame already under way finish before the count is taken.
		access.pauseApp();
		assertTrue(Director.paused && counting.paused);
		Thread.sleep(100);
		int frozen = counting.updates;
		Thread.sleep(300);
		assertEquals(frozen, counting.updates);
		access.startApp();
		assertFalse(counting.paused);
		Thread.sleep(300);
		assertTrue(counting.updates>frozen);
		// destroyApp must notify the emulator once, call the scene's onExit once and stop further
		// updates.
		int destroyed = Emulator.destroyed;
		access.destroyApp(true);
		assertEquals(destroyed+1, Emulator.destroyed);
		assertEquals(1, counting.shutdowns);
		Thread.sleep(100);
		frozen = counting.updates;
		Thread.sleep(200);
		assertEquals(frozen, counting.updates);
	}

	// A scene that loads in two intro steps and one menu step and counts what is asked of it.
	static class CountingScene extends Scene
	{
		int updates, shutdowns, paints;
		String steps = "";

		public void runIntro()
		{
			// introStep is logged and then changed from 0 to 2, 2 to 1 and 1 to 0, so three intro
			// steps are logged before it is back at 0. The expected log shows the scene then moves
			// on to runMenu, whose menuStep goes 0, 1, 0.
			steps += "intro"+introStep+" ";
			introStep = introStep==0 ? 2 : introStep-1;
		}

		public void runMenu()
		{
			steps += "menu"+menuStep+" ";
			menuStep = menuStep==0 ? 1 : 0;
		}

		public void buildDialog()
		{
			steps += "dialog";
		}

		public void update()
		{
			super.update();
			updates++;
		}

		public void paint(Graphics g)
		{
			paints++;
		}

		public void onExit()
		{
			shutdowns++;
		}
	}

	@Test
	public void sceneLoadsOneStepPerFrameThenUpdatesItsWidgets() throws Exception
	{
		// Five frames run the three intro steps and the two menu steps, one per frame. Meanwhile
		// the scene stays paused and its animating sprite stays at frame 0, and a paint does not
		// reach the scene.
		Emulator.start(false);
		CountingScene scene = new CountingScene();
		SpriteLayer layer = new SpriteLayer();
		layer.addAnimation(1, 1, 0, 0, 0);
		scene.addLayer(layer);
		Director.scene = scene;
		for(int i=0; i<5; i++)
		{
			assertTrue(scene.paused);
			Emulator.frames(1);
		}
		assertEquals("intro0 intro2 intro1 menu0 menu1 ", scene.steps);
		assertEquals(0, layer.getFrame(0));
		Emulator.paintedAt(0, 0);
		assertEquals(0, scene.paints);
		// resume alone leaves the scene paused. The next frame runs buildDialog and unpauses it,
		// after which a paint reaches the scene and one more frame steps the sprite from frame 0
		// to 1.
		scene.resume();
		assertTrue(scene.paused);
		Emulator.frames(1);
		assertEquals("intro0 intro2 intro1 menu0 menu1 dialog", scene.steps);
		assertFalse(scene.paused);
		Emulator.paintedAt(0, 0);
		assertEquals(1, scene.paints);
		Emulator.frames(1);
		assertEquals(1, layer.getFrame(0));
	}

	@Test
	public void inputLatchesKeysPerFrameAndSceneEventsWaitForTheNext() throws Exception
	{
		Emulator.start(false);
		// A key counts as pressed only after the next frame and only for that frame, and pressed
		// can be read twice in it. held lasts until the frame after the key goes up. A key struck
		// and released within one frame is still both pressed and held in that frame.
		Input.keyDown(15);
		assertFalse(Input.pressed(15));
		Emulator.frames(1);
		assertTrue(Input.pressed(15) && Input.pressed(15) && Input.held(15));
		Emulator.frames(1);
		assertFalse(Input.pressed(15));
		assertTrue(Input.held(15));
		Input.keyUp(15);
		Emulator.frames(1);
		assertFalse(Input.held(15));
		Input.keyDown(Input.toCode(-7, 0));
		Input.keyUp(Input.toCode(-7, 0));
		Emulator.frames(1);
		assertTrue(Input.pressed(13) && Input.held(13));
		assertEquals(16, Input.toCode(0, javax.microedition.lcdui.Canvas.RIGHT));
		assertEquals(22, Input.toCode(javax.microedition.lcdui.Canvas.KEY_POUND, 0));
		// changeScene does not swap the scene at once: it stays the CountdownScene until the next
		// frame, which brings ShopStageScreen for event 44.
		Input.changeScene((short) 44);
		assertTrue(Director.scene instanceof CountdownScene);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof ShopStageScreen);
	}

	@Test
	public void defaultsAndTheFreshTable() throws Exception
	{
		Emulator.start(false);
		assertEquals(0, GameData.storyStage);
		assertEquals(1000, GameData.maxScore);
		assertArrayEquals(new int[] {0, 1, 1, 1, 1, 3, 3, 0, 1}, GameData.stats);
		assertArrayEquals(new int[] {10, 5}, GameData.position);
		assertEquals(0, GameData.money);
		// Anchor 0 is row 6, column 10. Anchors 1 to 4 each sit on a layout code in their own
		// range: 3 to 10, 11 to 14, 15 to 18 and 19 to 22.
		assertArrayEquals(new int[] {6, 10}, GameData.anchors[0]);
		int[] low = {3, 11, 15, 19};
		int[] high = {10, 14, 18, 22};
		for(int a=1; a<5; a++)
		{
			int code = GameData.layout[GameData.anchors[a][0]][GameData.anchors[a][1]];
			assertTrue(code>=low[a-1] && code<=high[a-1]);
		}
		for(int i=0; i<260; i++)
		{
			// Cell i is row i/20, column i%20 of the 20 wide layout. Codes 0 and 1 get a fixed
			// row, 11 and 12 a 1 in column 0, and 13 and 24 fixed rows.
			int code = GameData.layout[i/20][i%20];
			assertFalse(GameData.cleared[i]);
			if(code<=1)
				assertArrayEquals(new int[] {-1, -1, 13, -1, -1, -1}, GameData.cells[i]);
			else if(code==11 || code==12)
				assertEquals(1, GameData.cells[i][0]);
			if(code==13)
				assertArrayEquals(new int[] {2, 8, 0, 2, 2, 2}, GameData.cells[i]);
			if(code==24)
				assertArrayEquals(new int[] {2, 5, 13, 6, 6, 6}, GameData.cells[i]);
		}
		// With stats[8] at 3, assignLevels gives cells 83, 102 and 122 the column 0 values 2, 4
		// and 10.
		GameData.stats[8] = 3;
		GameData.assignLevels();
		assertEquals(2, GameData.cells[4*20+3][0]);
		assertEquals(4, GameData.cells[5*20+2][0]);
		assertEquals(10, GameData.cells[6*20+2][0]);
		// Codes 17 and 21 give three stages, but two on a column 4 roll of 2.
		boolean twoStages = false;
		// Column 4 can differ between builds, so ten tables are checked, and at least one cell
		// must hit the two-stage case.
		for(int n=0; n<10; n++, GameData.buildTable())
			for(int i=0; i<260; i++)
			{
				int code = GameData.layout[i/20][i%20];
				int band = code==17 ? 4 : 5;
				if(code==17 || code==21)
				{
					assertEquals(GameData.cells[i][4]==band ? -1 : band, GameData.cells[i][5]);
					twoStages |= GameData.cells[i][4]==band;
				}
			}
		assertTrue(twoStages);
	}

	@Test
	public void rateHandTakesTheFirstBranchThatHolds()
	{
		int[][] hands = {{10, 10, 10}, {7, 8, 7}, {10, 2, 2}, {2, 10, 2}, {2, 2, 10}, {3, 3, 3}, {6, 5, 6},
			{2, 6, 5}, {2, 4, 5}, {2, 2, 2}, {4, 4, 1}, {1, 4, 4}, {1, 2, 3}};
		int[] ranks = {21, 20, 2, 5, 8, 19, 1, 4, 7, 18, 0, 3, 6};
		// Each hand is written into stats 2, 4 and 6 of an otherwise zero stats array, and
		// handRank must match its rank. For example, 10, 2, 2 gives 2 and 2, 2, 10 gives 8.
		GameData.stats = new int[9];
		for(int i=0; i<hands.length; i++)
		{
			GameData.stats[2] = hands[i][0];
			GameData.stats[4] = hands[i][1];
			GameData.stats[6] = hands[i][2];
			GameData.rateHand();
			assertEquals("hand "+i, ranks[i], GameData.handRank);
		}
	}
}
