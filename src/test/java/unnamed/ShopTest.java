/*
 * Each test opens the shop on a new game through scene event 44 and reads its sprite layer and two
 * forms by reflection. It then sets GameData fields directly and drives the screen with key
 * presses, one frame per press, reading labels, prices and handRank after each step. Purchases are
 * checked again after Emulator.start(true), so only what the shop saved is seen.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// ShopStageScreen's jobs, from the shop as scene event 44 opens it.
public class ShopTest
{
	private ShopStageScreen shop;
	private SpriteLayer pages;
	private Form form;
	private Form menu;

	private void shop() throws Exception
	{
		Emulator.start(false);
		shop = (ShopStageScreen)Emulator.enter(44);
		pages = (SpriteLayer)Emulator.field(shop, "spriteLayer");
		form = (Form)Emulator.field(shop, "form");
		menu = (Form)Emulator.field(shop, "shopLabels");
	}

	private void keys(int[] codes)
	{
		for(int i=0; i<codes.length; i++)
			Emulator.press(codes[i]);
	}

	@Test
	public void pagesCycleWithTitlesTrophiesAndTheRank() throws Exception
	{
		shop();
		// The layer holds 36 sprites. The first page is labelled 24 and has 33 with 1 in row 5.
		assertEquals(36, pages.getCount());
		assertEquals("[0:24]", form.labels[0]);
		assertEquals("[0:33]1", form.labels[5]);
		assertTrue(form.visibleCount>5);
		GameData.unlocked[0] = true;
		GameData.unlocked[3] = true;
		// Key 16 moves to the next of five pages and 14 back one. The labels go from 24 to 25,
		// back to 24, then on to 27 and 28 and round to 24, from where 14 then 15 returns to the
		// map.
		Emulator.press(16);
		assertEquals("[0:25]", form.labels[0]);
		assertEquals("", form.labels[5]);
		Emulator.press(14);
		assertEquals("[0:33]1", form.labels[5]);
		assertEquals(6, form.visibleCount);
		keys(new int[] {16, 16, 16});
		assertEquals("[0:27]", form.labels[0]);
		// With unlocked 0 and 3 set, the page labelled 27 shows frames 29 and 32 on sprites 5 and
		// 6.
		assertEquals(29, pages.getFrame(5));
		assertEquals(32, pages.getFrame(6));
		Emulator.press(16);
		assertEquals("[0:28]", form.labels[0]);
		assertEquals("[0:33]1", form.labels[5]);
		Emulator.press(16);
		assertEquals("[0:24]", form.labels[0]);
		Emulator.press(14);
		Emulator.press(15);
		Emulator.frames(1);
		assertTrue(Director.scene instanceof TownMapScene);
	}

	@Test
	public void levelsBoughtOneByOneAreChargedPerPipAndSaved() throws Exception
	{
		shop();
		// With stats[1] at 5, stats[2] at 2 and money at 1000, the price in row 6 follows the
		// keys: $500, then $200, then $400. Confirming shows 38 with 400 and takes 400, leaving
		// 600. After a restart stats[2] is 3 and stats[6] is 4.
		GameData.stats[1] = 5;
		GameData.stats[2] = 2;
		GameData.stats[5] = 5;
		GameData.money = 1000;
		keys(new int[] {16, 15});
		assertArrayEquals(new String[] {"[0:34]", "[0:35]", "[0:100]"}, menu.labels);
		keys(new int[] {15, 16, 16});
		assertEquals("$500", form.labels[6]);
		Emulator.press(14);
		assertEquals("$200", form.labels[6]);
		keys(new int[] {17, 17, 16});
		assertEquals("$400", form.labels[6]);
		Emulator.press(15);
		assertEquals("[0:38]400", menu.labels[0]);
		Emulator.press(15);
		assertEquals(600, GameData.money);
		assertEquals("$600", form.labels[1]);
		Emulator.start(true);
		assertEquals(3, GameData.stats[2]);
		assertEquals(4, GameData.stats[6]);
		assertEquals(600, GameData.money);
	}

	@Test
	public void allFillsEveryRowOrIsRefused() throws Exception
	{
		shop();
		// With stats[2] at 0 and stats[1] at 10, buying all at 5000 money is refused with text 40
		// and changes nothing. At 7000 it costs 6300, fills stats[2] to 10 and leaves 700. A
		// second buy then costs 0 and takes nothing.
		GameData.stats[1] = 10;
		GameData.stats[2] = 0;
		GameData.stats[5] = 4;
		GameData.money = 5000;
		keys(new int[] {16, 15, 17, 15});
		assertEquals("[0:40]", menu.labels[0]);
		Emulator.press(15);
		assertEquals(0, GameData.stats[2]);
		assertEquals(5000, GameData.money);
		GameData.money = 7000;
		keys(new int[] {15, 17, 15});
		assertEquals("[0:38]6300", menu.labels[0]);
		Emulator.press(15);
		assertEquals(10, GameData.stats[2]);
		assertEquals(4, GameData.stats[6]);
		assertEquals(700, GameData.money);
		keys(new int[] {15, 17, 15});
		assertEquals("[0:38]0", menu.labels[0]);
		Emulator.press(15);
		assertEquals(700, GameData.money);
	}

	@Test
	public void aRefusedPurchaseLeavesTheFigureOfTheStats() throws Exception
	{
		shop();
		// These stats and 300 money lead to a refused purchase, text 40.
		GameData.stats[1] = 5;
		GameData.stats[2] = 0;
		GameData.stats[4] = 0;
		GameData.stats[6] = 1;
		GameData.money = 300;
		keys(new int[] {16, 15, 15, 16, 16, 16, 15});
		assertEquals("[0:40]", menu.labels[0]);
		Emulator.press(15);
		int rank = GameData.handRank;
		GameData.rateHand();
		assertEquals(GameData.handRank, rank);
		// The cursor's first sprite must hold 1024 plus the rank, the same rank rateHand gives for
		// the unchanged stats.
		int[][] figure = (int[][])Emulator.field(Emulator.field(shop, "cursor"), "sprites");
		assertEquals(1024+rank, figure[0][0]);
	}

	@Test
	public void sparesRaiseCapAndLevelAndTheResetReturnsThem() throws Exception
	{
		shop();
		// With stats[0] at 5, the third page's menu shows 36, 37 and 100. The chosen change shows
		// 03 in row 7 and text 104, and after a restart the stats begin 3, 3, 3.
		GameData.stats[0] = 5;
		keys(new int[] {16, 16, 15});
		assertArrayEquals(new String[] {"[0:36]", "[0:37]", "[0:100]"}, menu.labels);
		keys(new int[] {15, 16, 16});
		assertEquals("03", form.labels[7]);
		Emulator.press(15);
		assertEquals("[0:104]", menu.labels[0]);
		Emulator.press(15);
		Emulator.start(true);
		assertArrayEquals(new int[] {3, 3, 3, 1, 1, 3, 3, 0, 1}, GameData.stats);

		shop();
		// The reset costs 500: it is refused at 499 and accepted at 600, leaving 100. After a
		// restart stats 1 to 4 are 0, stats[0] is 4 and stats 5 and 6 are 1.
		GameData.money = 499;
		keys(new int[] {16, 16, 15, 17, 15});
		assertEquals("[0:40]", menu.labels[0]);
		Emulator.press(15);
		assertEquals(499, GameData.money);
		GameData.money = 600;
		keys(new int[] {15, 17, 15});
		assertEquals("[0:38]500", menu.labels[0]);
		Emulator.press(15);
		assertEquals(100, GameData.money);
		Emulator.start(true);
		assertArrayEquals(new int[] {4, 0, 0, 0, 0, 1, 1, 0, 1}, GameData.stats);
	}

	@Test
	public void figureFollowsThePendingPips() throws Exception
	{
		shop();
		// With stats[2] at 9 and stats[1] at 10, handRank follows the pips chosen before any
		// purchase. One more pip makes it 2 at $2000, and stepping back with 14 makes it 1 again.
		GameData.stats[1] = 10;
		GameData.stats[2] = 9;
		GameData.money = 5000;
		keys(new int[] {16, 15, 15});
		GameData.rateHand();
		assertEquals(1, GameData.handRank);
		Emulator.press(16);
		assertEquals(2, GameData.handRank);
		assertEquals("$2000", form.labels[6]);
		Emulator.press(14);
		assertEquals(1, GameData.handRank);
	}
}
