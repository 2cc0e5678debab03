/*
 * Each test starts a new game on the emulator, sets the hero's map cell through GameData.position
 * and enters a LevelScene through fight. The scene's hero, enemies and other private fields are
 * then read or overwritten by reflection through Emulator.field and Emulator.set. Frames advance
 * only when a test calls Emulator.frames or Emulator.press, so every assertion sees the state
 * after a known number of updates. GameData and Director are static, so each test starts a new
 * game before fighting, and checks of saved results are repeated after Emulator.start(true) with
 * the kept records.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// LevelScene's jobs, set up as TownMapScene sets up a battle: GameSystem.setLevelData, then scene
// event 34.
public class BattleTest
{
	private LevelScene scene;
	private Cursor hero;
	private Enemy[] enemies;

	/**
	 * Starts a new game and then fights. Tests that must change GameData between the start and the
	 * fight call Emulator.start and fight themselves.
	 */
	private void battle(boolean chase, int stage, int x, int y) throws Exception
	{
		Emulator.start(false);
		fight(chase, stage, x, y);
	}

	/**
	 * The position is written before setLevelData and scene event 34. hero and enemies are read
	 * only after enter has run frames until the scene reports it has loaded, so they hold the
	 * objects the scene built.
	 */
	private void fight(boolean chase, int stage, int x, int y) throws Exception
	{
		GameData.position[0] = x;
		GameData.position[1] = y;
		Director.system.setLevelData(false, chase, 0, 0, 0, stage);
		scene = (LevelScene)Emulator.enter(34);
		hero = (Cursor)Emulator.field(scene, "hero");
		enemies = (Enemy[])Emulator.field(scene, "enemies");
	}

	// Moves every enemy far off to the right, but enemy i, placed at x on the hero's row.
	private void clearBut(int i, int x)
	{
		// Passing -1 as i moves every enemy away, which leaves the hero alone on the field.
		for(int j=0; j<enemies.length; j++)
			enemies[j].setPosition(0, j==i ? x : 5000, hero.getY(0));
	}

	private int progress() throws Exception
	{
		// The field is cast to Integer, so the scene's progress field has to keep this name and an
		// int type.
		return ((Integer)Emulator.field(scene, "progress")).intValue();
	}

	private SpriteLayer panel() throws Exception
	{
		return (SpriteLayer)Emulator.field(scene, "rollLayer");
	}

	@Test
	public void chaseGrabThrowDefeatRankUpAndWalkOff() throws Exception
	{
		// Chase mode on stage 0 from cell 9, 4: every enemy starts between x 300 and 640, and two
		// frames later enemy 3 has moved left.
		battle(true, 0, 9, 4);
		for(int i=0; i<enemies.length; i++)
			assertTrue(enemies[i].getX(0)>300 && enemies[i].getX(0)<640);
		int x = enemies[3].getX(0);
		Emulator.frames(2);
		assertTrue(enemies[3].getX(0)<x);

		// Enemy 0 is placed 130 to the right of the hero and timerB is set high before key 15.
		// After the key the hero holds enemy 0 as its target, with enemy 0's health still at 6.
		clearBut(0, hero.getX(0)+130);
		Emulator.set(scene, "timerB", new Integer(3000));
		Emulator.press(15);
		assertTrue(hero.holding);
		assertEquals(0, hero.targetIndex);
		assertEquals(6, enemies[0].health);
		Emulator.frames(8);

		// Enemy 1 is on 1 health, stats[7] is at 30 and progress is at 9. Key 15 defeats enemy 1,
		// takes enemy 0 from 6 to 4 and moves progress to 10. It also sets stats[8] to 2, stats[7]
		// to 6 and stats[0] to 1, and writes 2 into column 0 of cell 5*20+3 = 103.
		clearBut(1, hero.getX(0)+160);
		enemies[1].health = 1;
		GameData.stats[7] = 30;
		Emulator.set(scene, "progress", new Integer(9));
		Emulator.press(15);
		assertTrue(enemies[1].defeated);
		assertEquals(4, enemies[0].health);
		assertEquals(10, progress());
		assertEquals(2, GameData.stats[8]);
		assertEquals(6, GameData.stats[7]);
		assertEquals(1, GameData.stats[0]);
		assertEquals(2, GameData.cells[5*20+3][0]);
		// Reads the pixel at 5, 15 of a frame painted into a 320 by 240 image.
		assertEquals(10620174, Emulator.paintedAt(5, 15));

		// Up to 300 frames are run until Director.scene changes. The next scene must be a new
		// LevelScene, with fields 5 and 1 of the level data both at 1.
		for(int i=0; i<300 && Director.scene==scene; i++)
			Emulator.frames(1);
		assertTrue(Director.scene instanceof LevelScene && Director.scene!=scene);
		assertEquals(1, Director.system.getLevelData()[5]);
		assertEquals(1, Director.system.getLevelData()[1]);
	}

	@Test
	public void evadeMovesDashesUsesTheSkillAndTakesHits() throws Exception
	{
		// Without chase and with no enemy near, progress rises by 6 over the two frames after the
		// first.
		battle(false, 0, 9, 4);
		clearBut(-1, 0);
		Emulator.frames(1);
		int before = progress();
		Emulator.frames(2);
		assertEquals(before+6, progress());

		// Holding key 18 for three frames lowers the hero's y by 3. Key 17 for five frames then
		// raises it by 2, to y-1.
		int y = hero.getY(0);
		Input.keyDown(18);
		Emulator.frames(3);
		Input.keyUp(18);
		assertEquals(y-3, hero.getY(0));
		Input.keyDown(17);
		Emulator.frames(5);
		Input.keyUp(17);
		assertEquals(y-1, hero.getY(0));

		// With timerA at 3000, one frame of key 16 puts the hero in state 5. In that state
		// progress rises by 4 in a frame, and 80 frames later the hero is back at Cursor.FREE.
		Emulator.set(scene, "timerA", new Integer(3000));
		Input.keyDown(16);
		Emulator.frames(1);
		Input.keyUp(16);
		assertEquals(5, hero.getState());
		before = progress();
		Emulator.frames(1);
		assertEquals(before+4, progress());
		Emulator.frames(80);
		assertEquals(Cursor.FREE, hero.getState());

		// Key 15 with timerB at 3000 leaves timerB at 2000, so the move costs 1000. Enemy 2,
		// placed 150 away, is defeated, and stats[7] goes from 0 to 6.
		clearBut(2, hero.getX(0)+150);
		Emulator.set(scene, "timerB", new Integer(3000));
		GameData.stats[7] = 0;
		Emulator.press(15);
		assertEquals(2000, ((Integer)Emulator.field(scene, "timerB")).intValue());
		assertTrue(enemies[2].defeated);
		assertEquals(6, GameData.stats[7]);

		// After ten frames with no enemy near, enemy 3 is placed on the hero. In one frame that
		// takes the hero's health to 2 and sets panel sprites 9 and 10 to frames 1 and 8.
		clearBut(-1, 0);
		Emulator.frames(10);
		clearBut(3, hero.getX(0));
		Emulator.frames(1);
		assertEquals(2, hero.health);
		assertEquals(1, panel().getFrame(9));
		assertEquals(8, panel().getFrame(10));
	}

	@Test
	public void losingResetsStatsAndSendsTheHeroToTheShop() throws Exception
	{
		// Stats 2 and 4 are set to 5 and the hero to 1 health, with enemy 0 on top of it. Up to 40
		// frames run until the hero reaches state 12, and one more frame runs before the form is
		// read.
		battle(true, 0, 9, 4);
		GameData.stats[2] = 5;
		GameData.stats[4] = 5;
		hero.health = 1;
		clearBut(0, hero.getX(0));
		for(int i=0; i<40 && hero.getState()!=12; i++)
			Emulator.frames(1);
		Emulator.frames(1);
		// The form must be a Menu with text 20. Key 15 sets the position to 10, 5, and a restart
		// with the kept records shows stats[6] at 1 and stats 2 and 4 back at 0.
		Form menu = (Form)Emulator.field(scene, "textForm");
		assertTrue(menu instanceof Menu);
		assertEquals("[0:20]", menu.text);
		Emulator.press(15);
		assertArrayEquals(new int[] {10, 5}, GameData.position);
		Emulator.start(true);
		assertEquals(1, GameData.stats[6]);
		assertEquals(0, GameData.stats[2]);
		assertEquals(0, GameData.stats[4]);
		assertArrayEquals(new int[] {10, 5}, GameData.position);
	}

	@Test
	public void everyEnemyOfAThirdStageGetsItsFigure() throws Exception
	{
		// Ranks 1, 6, 11, 16 and 21 are each tried on a new game, and on stage 2 every enemy must
		// hold exactly one sprite.
		for(int rank=1; rank<=21; rank+=5)
		{
			Emulator.start(false);
			GameData.stats[8] = rank;
			fight(false, 2, 9, 4);
			for(int i=0; i<enemies.length; i++)
				assertEquals(1, enemies[i].getCount());
		}
	}

	@Test
	public void losingAsksForTheShop() throws Exception
	{
		// The scene's state is forced to 5 instead of playing out a loss; key 15 then leads to
		// ShopStageScreen one frame later.
		battle(false, 0, 9, 4);
		Emulator.set(scene, "state", new Integer(5));
		Emulator.press(15);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof ShopStageScreen);
	}

	@Test
	public void resultScreenPaysOnceMarksTheCellAndReturnsToTheMap() throws Exception
	{
		// Cell 89 is row 4, column 9, the cell fought on here. Its reward, column 0 times the rate
		// picked by column 2, is paid as the fight opens. challenger is true when anchors[1] names
		// this cell.
		battle(true, 3, 9, 4);
		boolean challenger = GameData.anchors[1][0]==4 && GameData.anchors[1][1]==9;
		int reward = GameData.cells[89][0]*GameData.rewardRates[GameData.cells[89][2]];
		assertEquals(reward, GameData.money);
		// Key 0 marks the cell cleared both in GameData and in record 1 at its tile index. A
		// challenger cell waits 155 frames for its two-text message, any other cell 80 frames for
		// the amount. The money is unchanged after the return to the map, so the reward is paid
		// once.
		Emulator.press(0);
		Emulator.frames(2);
		assertTrue(GameData.cleared[Emulator.tile(9, 4)]);
		assertEquals(1, Director.engine.loadRecord(1)[Emulator.tile(9, 4)]);
		Emulator.frames(challenger ? 155 : 80);
		Form menu = (Form)Emulator.field(scene, "textForm");
		assertEquals(challenger ? "[0:43] [0:44]" : "[0:43] $"+reward, menu.text);
		Emulator.press(15);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof TownMapScene);
		assertEquals(reward, GameData.money);
		assertEquals(challenger, GameData.unlocked[1]);
	}

	@Test
	public void beatingAChallengerOnTheLastCellEndsTheStory() throws Exception
	{
		// All 260 cells are marked cleared first. anchors entries hold the row and then the
		// column, so fight receives cell[1] as x and cell[0] as y.
		Emulator.start(false);
		int[] cell = GameData.anchors[2];
		for(int i=0; i<260; i++)
			GameData.cleared[i] = true;
		fight(true, 3, cell[1], cell[0]);
		// After 160 frames and key 15, unlocked[2] is set, storyStage is 14 and all three areas
		// are open. The next frame brings a CountdownScene.
		Emulator.frames(160);
		Emulator.press(15);
		assertTrue(GameData.unlocked[2]);
		assertEquals(14, GameData.storyStage);
		assertTrue(GameData.areasOpen[0] && GameData.areasOpen[1] && GameData.areasOpen[2]);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof CountdownScene);
	}

	@Test
	public void beatingAChallengerIsSavedWithItsReward() throws Exception
	{
		// The reward is worked out from the anchored cell's row as in the result screen test. A
		// restart with the kept records must still show both the unlock and the money.
		Emulator.start(false);
		int[] cell = GameData.anchors[1];
		fight(true, 3, cell[1], cell[0]);
		int[] row = GameData.cells[cell[0]*20+cell[1]];
		int reward = row[0]*GameData.rewardRates[row[2]];
		Emulator.frames(160);
		Emulator.press(15);
		Emulator.start(true);
		assertTrue(GameData.unlocked[1]);
		assertEquals(reward, GameData.money);
	}

	@Test
	public void pauseMenuResumesSetsMusicAndLanguageAndQuits() throws Exception
	{
		// Key 13 opens the pause menu with four labels. Key 15 on its first entry closes it,
		// blanks every label and clears menuOpen.
		battle(true, 0, 9, 4);
		clearBut(-1, 0);
		Form labels = (Form)Emulator.field(scene, "textForm");
		Emulator.press(13);
		assertArrayEquals(new String[] {"[0:92]", "[0:93]", "[0:12]", "[0:9]"}, labels.labels);
		Emulator.press(15);
		assertArrayEquals(new String[] {"", "", "", ""}, labels.labels);
		assertFalse(((Boolean)Emulator.field(scene, "menuOpen")).booleanValue());

		// Keys 22, 17 and 15 reach a submenu labelled 12, 5, 107 and 100. There 15, 14, 15 turns
		// the music on and 15, 16, 15 turns it off.
		Emulator.press(22);
		Emulator.press(17);
		Emulator.press(15);
		assertArrayEquals(new String[] {"[0:12]", "[0:5]", "[0:107]", "[0:100]"}, labels.labels);
		Emulator.press(15);
		Emulator.press(14);
		Emulator.press(15);
		assertTrue(Director.musicOn);
		Emulator.press(15);
		Emulator.press(16);
		Emulator.press(15);
		assertFalse(Director.musicOn);

		// Choosing the next entry and pressing 16 sets Director.language to 20481 and relabels the
		// menu from text table 1.
		Emulator.press(17);
		Emulator.press(15);
		Emulator.press(16);
		assertEquals(20481, Director.language);
		assertArrayEquals(new String[] {"[1:12]", "[1:5]", "[1:107]", "[1:100]"}, labels.labels);
		// The remaining keys choose the quit entry. Money set to 77 just before must survive both
		// the return to TownMapScene and a restart with the kept records.
		Emulator.press(15);
		Emulator.press(17);
		Emulator.press(15);
		Emulator.press(17);
		GameData.money = 77;
		Emulator.press(15);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof TownMapScene);
		assertEquals(77, GameData.money);
		Emulator.start(true);
		assertEquals(77, GameData.money);
	}
}
