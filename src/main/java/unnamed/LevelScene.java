/*
 * Runs one part of a level, in which the hero stays near the middle while the road and enemies
 * scroll left. The constructor reads the level record, sizes the goal from the rank in
 * GameData.stats[8], picks the music and sets the start state: 0 for tutorial text, 1 for play or
 * 3 for the result screen. runIntro and runMenu are step machines that build the road, hero,
 * enemies and panel one piece per call, counting introStep and menuStep through a fixed order.
 * Each update then acts on the state. In play, updateChase (defeat a count of enemies) or
 * updateEvade (cover a scroll distance) moves sprites, resolves collisions and charges two timers,
 * and reaching the target starts state 4, where the hero runs off before the next scene is chosen.
 * The rect field is scratch space that many methods overwrite, so any code that reads it must come
 * after the call that last filled it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// The level scene: the hero moves along a scrolling road among enemies until the target progress is reached.
// Rewards and rank experience are stored in GameData.

public class LevelScene extends Scene
{
	// Scene state
	private int state;

	// Sprites
	private Cursor hero;				// Your character.
	/**
	 * Ten enemies, one for each draw slot 0..9. spawnEnemy fills slot introStep-8 during the
	 * intro. Later, an enemy that leaves the left edge is reset and placed back past the right
	 * edge rather than replaced.
	 */
	private Enemy[] enemies;			// Enemy sprites, respawned when they leave the screen.
	/**
	 * Eleven rows of {sprite index, y}. A row whose index equals slots.length-1 (10) stands for
	 * the hero; the other rows index enemies. syncSprites refreshes the y column and re-sorts the
	 * rows each frame, and paint draws them in row order, so later rows cover earlier ones.
	 */
	private int[][] slots;				// Draw order: sprite index and y position.
	private Shuffler shuffler;
	private boolean chaseMode;			// Chase mode on or off?
	/**
	 * From itemBase on, the elements are the pause-menu image and its cursor, hidden by
	 * setVisibleCount(itemBase) while the menu is closed. Elements 4 and 6 show the charge frames,
	 * and elements 8 up to itemBase show the life icons.
	 */
	private SpriteLayer rollLayer;		// The panel with progress bars, life icons and menus.
	/**
	 * Eleven shadow images, one per slots row. syncSprites takes entry j from enemy j, or from the
	 * hero when j is 10.
	 */
	private SpriteLayer lanePanel;
	/**
	 * Element 0 is the fixed backdrop, and elements 1 and 2 are the two scrolling tiles. On the
	 * result screen, elements 3 to 6 hold the two result animations and the two markers centred on
	 * them.
	 */
	private SpriteLayer stageLayer;
	/**
	 * Holds bounds or shadow data, and is replaced by many calls. updateProgress leaves the road
	 * bounds in it for the code that follows.
	 */
	private int[] rect = new int[5];
	private Form textForm;
	/**
	 * While true, play updates stop, but syncSprites still runs each frame.
	 */
	private boolean menuOpen;

	// Level data and counters
	private int[] levelData;			// Data of the current level.
	/**
	 * Map cell number on a grid 20 cells wide, row by row. Position (10, 6) gives 6*20+10 = 130,
	 * the tutorial cell.
	 */
	private int levelIndex;				// Index of the level.
	/**
	 * Set to the part's type times two plus nextRandom()%2, so it picks one of the two background
	 * entries for that type.
	 */
	private int variant;				// Background variant.
	/**
	 * Set in runMenu step 7; the next step (6) uses it as the position of the image it adds.
	 */
	private int[] focusPoint;			// Centre of panel element 3.
	private int[] startBar;
	private int[] endBar;
	/**
	 * Both grow by frameTime each play frame while the hero holds nothing. In evade mode, a dash
	 * needs timerA above 1000 and drains it, and each skill costs 1000 of timerB. In chase mode,
	 * picking up or dropping an enemy empties timerB.
	 */
	private int timerA;					// Charge timers of the two abilities, capped at 3000.
	private int timerB;
	/**
	 * Counts defeated enemies in chase mode and scroll distance in evade mode.
	 */
	private int targetDistance;			// Progress needed to end the level. Also depends on the rank.
	/**
	 * Evade adds -scrollVelocity each frame; chase adds one for each enemy defeated.
	 */
	private int progress;				// How much farther you've gone in the level so far.

	// Indexes for the buttons on your menus.
	private int subMenu;
	private int menuCursor;
	/**
	 * Pause-menu row 0..2, wrapping around: 0 resumes play, 1 opens the options and 2 leaves the
	 * level.
	 */
	private int pickIndex;
	/**
	 * Options tab 0..2: 0 is music, 1 is language and 2 returns to the pick menu.
	 */
	private int tabIndex;
	/**
	 * In the music tab, 0 means on and 1 means off. In the language tab it is the panel frame
	 * minus 7.
	 */
	private int optionIndex;
	/**
	 * setVisibleCount(itemBase) hides the menu; setVisibleCount(itemBase+2) shows the menu image
	 * and its cursor.
	 */
	private int itemBase;				// Index in rollLayer where the menu elements start.

	/**
	 * The text shown is id 46+dialogStep. The chase tutorial runs steps 0..8 and the evade
	 * tutorial steps 9..15.
	 */
	private int dialogStep;				// How far you've gone through the tutorial so far.
	private Form dialog;
	private boolean textShown;			// If text is currently displayed.

	// Background image ids per variant.
	private static int[] backgroundDefinitions = {
		11268, 11268, 12289, 12289, 13316, 13316, 14337, 14337, 15364, 15364,  16388, 16388, 17409, 17409};
	/**
	 * Both arrays hold 14 ids each, two per value 0..6, and are indexed by
	 * variant.
	 */
	private static int[] backgroundImages = {
		11264, 11264, 12288, 12288, 13312, 13312, 14336, 14336, 15360, 15360,  16384, 16384, 17408, 17408};
	// Enemy image ids per difficulty.
	private static int[][] spriteFramesA = {
		{11269, 11270, 11271}, {11269, 11270, 11271}, {13317, 13318, 13319}, {13317, 13318, 13319}, {15365, 15366, 15366}, {16389, 16390, 16391}, {13318, 15366, 16390}};
	/**
	 * Rows are indexed by the part's type, levelData[levelData[5]+2], and columns by enemy kind
	 * 0..2. spawnEnemy passes the A and B entries of the same row and column together.
	 */
	private static int[][] spriteFramesB = {
		{11265, 11266, 11267}, {11265, 11266, 11267}, {13313, 13314, 13315}, {13313, 13314, 13315}, {15361, 15362, 15362}, {16385, 16386, 16387}, {13314, 15362, 16386}};

	private int baseSpeed;				// Basic rate at which you scroll.
	private int slowSpeed;				// Extra scroll for enemies showing frame 2.
	private int fastSpeed;				// Extra scroll for enemies showing frame 1.
	private int stepSpeed;				// Scroll change per held key.
	/**
	 * Stays 0 while the result animation plays. The final phase treats its first frame, when
	 * holdTimer is still 0, as the moment to swap the markers and save the cleared cell.
	 */
	private int holdTimer;				// The timer that holds the result screen up before displaying a menu.
	
	/**
	 * Reset to baseSpeed each play frame, then changed by keys. Negative values move the
	 * background and enemies left.
	 */
	private int scrollVelocity;			// Rate at which the screen scrolls this frame.
	/**
	 * Positive values move the hero up, since the new y is y minus dragOffset. It is reset to 0
	 * each frame, so each held key gives one step of a tenth of the hero's height per frame.
	 */
	private int dragOffset;				// Vertical movement of the hero this frame.
	private int targetY;
	private boolean dragging;			// True while the hero moves vertically.

	/**
	 * GameData.position must already hold the cell being played. levelData[5] is the part number
	 * (0, 1, 2, or 3 for the result screen), and levelData[levelData[5]+2] is the type of that
	 * part.
	 */
	public LevelScene()
	{
		// Keeps resources 0 and 2 loaded and unloads 1 and 3..6.
		for(int i=0; i<7; i++)
			if(i==2 || i==0)
				Director.system.loadResource(i);
			else
				Director.system.unloadResource(i);

		levelData = Director.system.getLevelData();
		levelIndex = GameData.position[1]*20 + GameData.position[0];

		// Check running mode: 1 = chase.
		if(levelData[1] == 1)
			chaseMode = true;

		// Calculate progress to reach before the stage ends. Also depends on your current level rank.
		if(chaseMode)
			targetDistance = 30;
		else
			targetDistance = 4800;
		// Integer division: below rank 10, 4800/3 = 1600 and 30/3 = 10. At ranks 10..19, 4800*2/3
		// = 3200 and 30*2/3 = 20.
		if(GameData.stats[8]<10)
			targetDistance /= 3;
		else if(GameData.stats[8]<20)
			targetDistance = targetDistance*2/3;
		progress = 0;

		// Types 0-1 share track 0 and types 2-3 share track 1; types 4, 5 and 6 get tracks 2, 3
		// and 4. Any other type selects no track here.
		switch(levelData[levelData[5]+2])
		{
			case 0:
			case 1:
				Director.system.selectMusic(0);
				break;
			case 2:
			case 3:
				Director.system.selectMusic(1);
				break;
			case 4:
				Director.system.selectMusic(2);
				break;
			case 5:
				Director.system.selectMusic(3);
				break;
			case 6:
				Director.system.selectMusic(4);
				break;
		}

		// Set start state.
		if(levelData[5]==3)		// Result screen.
		{
			// The reward is added once, on entering the result screen: cells[levelIndex][0] times
			// rewardRates[cells[levelIndex][2]]. runFinish shows the same product.
			state = 3;
			GameData.money += GameData.cells[levelIndex][0]*GameData.rewardRates[GameData.cells[levelIndex][2]];
			// Setting the part to 2 makes runIntro's background lookup read levelData[4] rather
			// than levelData[5].
			levelData[5] = 2;
		}
		else if(levelIndex==130)	// Gives you a tutorial.
		{
			// Chase parts start the tutorial text at step 0 and evade parts at step 9.
			state = 0;
			if(chaseMode)
				dialogStep = 0;
			else
				dialogStep = 9;
			textShown = false;
		}
		else						// Normal level.
			state = 1;
	}

	// Build the stage step by step.
	public void runIntro()
	{
		// Called once per step. The build order is 0, 7, 6, 5, 4, 3, 2, then 8..17, which spawn
		// enemy slots 0..9, then 1. The order matters: the hero needs the stage bounds, the hero
		// row needs slots and hero, spawnEnemy needs enemies, slots and the stage, and the sort in
		// step 1 needs all eleven rows filled.
		if(state!=3)
		{
			switch(introStep)
			{
				case 0:		// Create the stage layer.
					stageLayer = new SpriteLayer();
					stageLayer.setColor(12621150);
					stageLayer.setFilled(true);
					stageLayer.setCapacity(4);
					introStep = 7;
					break;
				case 1:
					lanePanel = new SpriteLayer();
					lanePanel.setCapacity(11);
					for(int i=0; i<11; i++)
						lanePanel.addImage(2055, 2050, 0, 0, 0);
				
					shuffler = new Shuffler();
					slots = shuffler.sort(slots, slots.length);
					addLayer(stageLayer);
					introStep--;
					break;
				case 2:		// Draw order entry of the hero.
					// Row 10 marks the hero with value slots.length-1, so paint and syncSprites
					// can tell it apart from the enemy indices 0..9.
					slots[10][0] = slots.length-1;
					slots[10][1] = hero.getY(0);
					enemies = new Enemy[10];
					introStep = 8;
					break;
				case 3:		// Hero: Sprites and position.
					slots = new int[11][2];
					hero = new Cursor();
					hero.link(hero);
					rect = stageLayer.getBounds(0, 0);
					// The hero sits at x = 160 minus its width, or at 160 when twice its width
					// exceeds 160; a width of 40 gives x 120. y is rect[1]+(rect[3]+height)/2,
					// taken from the road bounds.
					if(160-hero.getWidth(0)*2<0)
						hero.setPosition(0, 160, rect[1]+(rect[3]+hero.getHeight(0))/2);
					else
						hero.setPosition(0, 160-hero.getWidth(0), rect[1]+(rect[3]+hero.getHeight(0))/2);
					introStep--;
					break;
				case 4:
					introStep--;
					break;
				case 5:
					// Places the second tile one tile width to the right of the first, so the pair
					// spans two widths while scrolling.
					stageLayer.addImage(backgroundDefinitions[variant], backgroundImages[variant], 1, stageLayer.getWidth(1), 0);
					introStep--;
					break;
				case 6:
					stageLayer.addImage(backgroundDefinitions[variant], backgroundImages[variant], 1, 0, 0);
					introStep--;
					break;
				case 7:
					// Set here in step 7, before steps 6 and 5 use it.
					variant = levelData[levelData[5]+2]*2+Director.nextRandom()%2;
					stageLayer.addImage(backgroundDefinitions[variant], backgroundImages[variant], 0, 0, 0);
					introStep--;
					break;
				default:	// Spawn one enemy per step.
					// introStep 8..17 maps to enemy slot 0..9; after slot 9 the build jumps to
					// step 1.
					int i = introStep-8;
					spawnEnemy();
					if(i==9)
						introStep=1;
					else
						introStep++;
					break;
			}
		}
		else
		{
			// Result order is 0, 8, 7, 6, 5, 4, 3, 2, 1: the backdrop and tiles, the two
			// animations at x 160, the markers centred on them, and finally the layer is added.
			switch(introStep)
			{
				case 0:
					stageLayer = new SpriteLayer();
					stageLayer.setColor(12621150);
					stageLayer.setFilled(true);
					stageLayer.setCapacity(7);
					introStep = 8;
					break;
				case 1:
					addLayer(stageLayer);
					introStep--;
					break;
				case 2:
					stageLayer.selectImage(4099);
					rect = stageLayer.getBounds(4, 0);
					stageLayer.setFrame(6, 1);
					stageLayer.setPosition(6, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
					introStep--;
					break;
				case 3:
					stageLayer.selectImage(4099);
					rect = stageLayer.getBounds(3, 0);
					// Element 5 shows frame cells[levelIndex][2], the same index used for the
					// reward rate.
					stageLayer.setFrame(5, GameData.cells[levelIndex][2]);
					stageLayer.setPosition(5, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
					introStep--;
					break;
				case 4:
					stageLayer.addAnimation(18441+GameData.cells[levelIndex][1], 18432+GameData.cells[levelIndex][1], 0, 0, 0);
					rect = stageLayer.getBounds(0, 0);
					stageLayer.setPosition(4, 160, rect[1]+(rect[3]-stageLayer.getHeight(4))/2);
					introStep--;
					break;
				case 5:
					stageLayer.addAnimation(18448, 18439, 0, 0, 0);
					rect = stageLayer.getBounds(0, 0);
					stageLayer.setPosition(3, 160, rect[1]+(rect[3]-stageLayer.getHeight(3))/2);
					introStep--;
					break;
				case 6:
					stageLayer.addImage(backgroundDefinitions[variant], backgroundImages[variant], 1, stageLayer.getWidth(1), 0);
					introStep--;
					break;
				case 7:
					stageLayer.addImage(backgroundDefinitions[variant], backgroundImages[variant], 1, 0, 0);
					introStep--;
					break;
				case 8:
					variant = levelData[levelData[5]+2]*2+Director.nextRandom()%2;
					stageLayer.addImage(backgroundDefinitions[variant], backgroundImages[variant], 0, 0, 0);
					introStep--;
					break;
			}
		}
	}

	// Display the road.
	public void paint(Graphics g)
	{
		// Shadows are drawn first, then the sprites in sorted row order.
		if(lanePanel!=null)
			lanePanel.paint(g);
		if(hero!=null && enemies!=null)
			for(int i=0; i<slots.length; i++)
			{
				if(slots[i][0]==slots.length-1)
					hero.paint(g);
				else
					enemies[slots[i][0]].paint(g);
			}
	}
	
	// Build the panel step by step.
	public void runMenu()
	{
		// Build order is 0, 11, 10, 9, 8, 7, 6, 5, then 4 repeated until the layer holds
		// 8+stats[6] elements, then 3, 2 and 1. Step 3 records itemBase before the two menu
		// images, so only those two can be hidden.
		switch(menuStep)
		{
			case 0:
				rollLayer = new SpriteLayer();
				// Capacity matches what the steps add. For stats[6] 3, eleven elements come before
				// itemBase, plus the two menu images, making 13.
				rollLayer.setCapacity(8+GameData.stats[6]+2);
				menuStep = 11;
				break;
			case 1:
				rollLayer.setVisibleCount(itemBase);
				rollLayer.setLayer(45);
				timerA = 0;
				timerB = 0;
				menuOpen = false;
				addLayer(rollLayer);
				computeSpeeds();
				menuStep--;
				break;
			case 2:
				rollLayer.addImage(9217, 9216, 0, 160, 120);
				menuStep--;
				break;
			case 3:		// Create the items in the panel.
				itemBase = rollLayer.getSize();
				rollLayer.addImage(9217, 9216, 0, 160, 120);
				menuStep--;
				break;
			case 4:
				int i = rollLayer.getSize();
				// Each icon is offset by rect[2], the width from step 5's getBounds(0,0), times
				// i-8.
				rollLayer.addImage(2052, 2048, 1, rect[0]+rect[2]*(i-8), 0);
				if(i+1>=8+GameData.stats[6])
					menuStep--;
				break;
			case 5:
				if(chaseMode)
				{
					rollLayer.addImage(2052, 2048, 8, 320, 240);
					rollLayer.addImage(2052, 2048, 5, 320, 240);
				}
				else
				{
					rollLayer.addImage(2052, 2048, 24, 320, 240);
					rollLayer.addImage(2052, 2048, 7, 320, 240);
				}
				rect = rollLayer.getBounds(0, 0);
				menuStep--;
				break;
			case 6:
				rollLayer.addImage(2052, 2048, 3, focusPoint[0], focusPoint[1]);
				menuStep--;
				break;
			case 7:
				rect = rollLayer.getBounds(3, 0);
				focusPoint = new int[2];
				focusPoint[0] = rect[0]+rect[2]/2;
				focusPoint[1] = rect[1]+rect[3]/2;
				rollLayer.addImage(2052, 2048, 8, 0, 0);
				int[] size = rollLayer.getBounds(4, 0);
				rollLayer.setPosition(4, rect[0]-size[0], rect[1]-size[1]);
				menuStep--;
				break;
			case 8:
				rollLayer.addImage(2052, 2048, 2, 0, 240);
				menuStep--;
				break;
			case 9:
				rollLayer.addImage(2052, 2048, 4, 320, 0);
				menuStep--;
				break;
			case 10:
				rollLayer.selectImage(2052);
				rollLayer.setFrame(1, 2);
				rollLayer.setPosition(1, startBar[0], 0);
				menuStep--;
				break;
			case 11:		// Progress bars start empty.
				rollLayer.addImage(2052, 2048, 0, 0, 0);
				startBar = rollLayer.getBounds(0, 1);
				endBar = rollLayer.getBounds(0, 2);
				// Both fill rectangles start with zero width and height; updateProgress scales
				// their widths by progress/targetDistance.
				rollLayer.setRectCount(2);
				rect[2] = 0;
				rect[3] = 0;
				rollLayer.setRect(0, rect, 10620174);
				rollLayer.setRect(1, rect, 6358327);
				menuStep--;
				break;
		}
	}

	// Build the dialog.
	public void buildDialog()
	{
		// The tutorial gets a dialog plus a four-line text form one layer above it. Other states
		// get only the text form. Its lines start empty and are filled by runSubMenu.
		if(state==0)
		{
			dialog = new Menu();
			dialog.setItemCount(1);
			if(chaseMode)
				dialog.setIcon(22, 0, 0);
			else
				dialog.setIcon(23, 0, 0);
			dialog.setTextStyle(22);
			dialog.setText("");
			int[] items = {10};
			dialog.setButtonCount(items.length);
			dialog.setButtons(items);
			dialog.layout();
			dialog.setCentered(true);
			dialog.setLayer(46);
			addLayer(dialog);

			textForm = new Form();
			textForm.setItemCount(4);
			textForm.setItemStyle(0, 1);
			textForm.addItem("", 0, 0);
			textForm.setItemStyle(1, 0);
			textForm.addItem("", 0, 0);
			textForm.setItemStyle(2, 0);
			textForm.addItem("", 0, 0);
			textForm.setItemStyle(3, 0);
			textForm.addItem("", 0, 0);
			textForm.setLayer(47);
			addLayer(textForm);
		}
		else
		{
			textForm = new Form();
			textForm.setItemCount(4);
			textForm.setItemStyle(0, 1);
			textForm.addItem("", 0, 0);
			textForm.setItemStyle(1, 0);
			textForm.addItem("", 0, 0);
			textForm.setItemStyle(2, 0);
			textForm.addItem("", 0, 0);
			textForm.setItemStyle(3, 0);
			textForm.addItem("", 0, 0);
			textForm.setLayer(46);
			addLayer(textForm);
		}
	}
	
	public void openMenu()
	{
		// Opens only in play state when no menu is showing. Sub-menu 2 is the pick menu.
		if(!menuOpen && state==1)
		{
			menuOpen = true;
			subMenu = 2;
			menuCursor = 0;
			runSubMenu();
		}
	}
	
	// Sub-menus
	public void runSubMenu()
	{
		// subMenu values: 0 closes the menu, 2 is the pick menu, 3 the options tabs, 4 the tab
		// content and 5 game over.
		switch(subMenu)
		{
			case 0:
				Director.system.resumeSound();
				// Hiding everything from itemBase on and blanking the labels restores the play
				// view.
				rollLayer.setVisibleCount(itemBase);
				for(int i=0; i<4; i++)
					textForm.setItemText(i, "");
				menuOpen = false;
				break;
			case 2:
			{
				Director.system.pauseSound();
				rollLayer.setFrame(itemBase, 2);
				// The cursor is centred on region 1+pickIndex, so the menu reopens on the last row
				// picked.
				rect = rollLayer.getBounds(itemBase, 1+pickIndex);
				rollLayer.setFrame(itemBase+1, 5);
				rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);

				rollLayer.setVisibleCount(itemBase+2);
				int[] resources = {92, 93, 12, 9};
				for(int i=0; i<4; i++)
				{
					rect = rollLayer.getBounds(itemBase, i);
					textForm.setItem(i, texts.get(resources[i]), rect[0], rect[1], rect[2], rect[3]);
				}
				break;
			}
			case 3:
			{
				int[] items = new int[5];
				items[0] = 20480;
				items[1] = 20481;
				items[2] = 20483;
				items[3] = 20482;
				items[4] = 20484;

				// The language order must match cycleLanguage's list so that frame 7+i is the same
				// language. An unknown language leaves the frame unchanged.
				for(int i=0; i<items.length; i++)
					if(items[i]==Director.language)
						rollLayer.setFrame(itemBase, 7+i);
				rect = rollLayer.getBounds(itemBase, 0);
				textForm.setItem(0, texts.get(12), rect[0], rect[1], rect[2], rect[3]);
				rect = rollLayer.getBounds(itemBase, 1);
				textForm.setItem(1, texts.get(5), rect[0], rect[1], rect[2], rect[3]);
				rect = rollLayer.getBounds(itemBase, 4);
				textForm.setItem(2, texts.get(107), rect[0], rect[1], rect[2], rect[3]);
				rect = rollLayer.getBounds(itemBase, 9);
				textForm.setItem(3, texts.get(100), rect[0], rect[1], rect[2], rect[3]);

				// The cursor starts on region 7, which is tab 0; tabs use regions 7+tabIndex.
				rect = rollLayer.getBounds(itemBase, 7);
				rollLayer.setFrame(itemBase+1, 6);
				rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
				break;
			}
			case 4:
				switch(tabIndex)
				{
					// Region 5 is music on and region 6 is off; the cursor follows
					// Director.musicOn.
					case 0:
						rollLayer.setFrame(itemBase+1, 4);
						if(Director.musicOn)
						{
							rect = rollLayer.getBounds(itemBase, 5);
							optionIndex = 0;
						}
						else
						{
							rect = rollLayer.getBounds(itemBase, 6);
							optionIndex = 1;
						}
						rollLayer.setFrame(itemBase+1, 4);
						rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
						break;
					case 1:
						rollLayer.setFrame(itemBase+1, 0);
						optionIndex = rollLayer.getFrame(itemBase)-7;	// Option = frame - 7.
						break;
					case 2:
						break;
				}
				break;
			case 5:		// Result menu.
				if(textForm!=null)
				{
					// The old form is released before it is replaced, so only the modal menu
					// remains.
					textForm.release();
					textForm = null;
				}
				textForm = new Menu();
				textForm.setItemCount(1);
				textForm.setIcon(19, 0, 0);
				textForm.setTextStyle(23);
				textForm.setText(texts.get(20));
				int[] items = {21};
				textForm.setButtonCount(items.length);
				textForm.setButtons(items);
				textForm.layout();
				textForm.setCentered(true);
				textForm.setLayer(45);
				textForm.setModal(true);
				addLayer(textForm);
				arrangeLayers();
				refresh();
				break;
		}
	}

	// Function that gives a random enemy sprite.
	public void spawnEnemy()
	{
		// Valid only during runIntro's steps 8..17, since the slot comes from introStep-8. The
		// rank tier (below 6, 6-10, 11-15, 16 and up) and the part number decide which kind
		// column, 0..2, each slot gets. Some slots pick kind 1 or 2 at random.
		int level = GameData.stats[8];
		int slot = introStep-8;
		enemies[slot] = new Enemy();
		enemies[slot].setCapacity(1);

		rect = stageLayer.getBounds(0, 0);
		// Below rank 6, parts 0 and 1 give kind 0 to every slot. The position set here is
		// overwritten by the common placement at the end.
		if(level<6)
			switch(levelData[5])
			{
				case 0:
				case 1:
					enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][0], spriteFramesB[levelData[levelData[5]+2]][0], 0, 0, 0);
					enemies[slot].setPosition(0, 320+Director.nextRandom()%320/2, 240-Director.nextRandom()%120);
					slots[slot][0] = slot;
					slots[slot][1] = enemies[slot].getY(0);
					break;
				case 2:
					switch(slot)
					{
						case 0:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][0], spriteFramesB[levelData[levelData[5]+2]][0], 0, 0, 0);
							break;
					}
					break;
			}
		else if(level<11)
			switch(levelData[5])
			{
				case 0:
					switch(slot)
					{
						case 0:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][0], spriteFramesB[levelData[levelData[5]+2]][0], 0, 0, 0);
							break;
					}
					break;
				case 1:
					switch(slot)
					{
						case 0:
						case 1:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][0], spriteFramesB[levelData[levelData[5]+2]][0], 0, 0, 0);
							break;
					}
					break;
				case 2:
					switch(slot)
					{
						case 0:
						case 1:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][0], spriteFramesB[levelData[levelData[5]+2]][0], 0, 0, 0);
							break;
						case 2:
						case 3:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
						case 4:
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][2], spriteFramesB[levelData[levelData[5]+2]][2], 0, 0, 0);
							break;
					}
					break;
			}
		else if(level<16)
			switch(levelData[5])
			{
				case 0:
					switch(slot)
					{
						case 0:
						case 1:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][2], spriteFramesB[levelData[levelData[5]+2]][2], 0, 0, 0);
							break;
					}
					break;
				case 1:
					switch(slot)
					{
						case 0:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][0], spriteFramesB[levelData[levelData[5]+2]][0], 0, 0, 0);
							break;
						case 1:
							if(Director.nextRandom()%2==0)
								enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][2], spriteFramesB[levelData[levelData[5]+2]][2], 0, 0, 0);
							else
								enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
					}
					break;
				case 2:
					switch(slot)
					{
						case 0:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][0], spriteFramesB[levelData[levelData[5]+2]][0], 0, 0, 0);
							break;
						case 1:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][2], spriteFramesB[levelData[levelData[5]+2]][2], 0, 0, 0);
							break;
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
					}
					break;
			}
		else
			switch(levelData[5])
			{
				case 0:
					switch(slot)
					{
						case 0:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][2], spriteFramesB[levelData[levelData[5]+2]][2], 0, 0, 0);
							break;
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
					}
					break;
				case 1:
					switch(slot)
					{
						case 0:
						case 1:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][2], spriteFramesB[levelData[levelData[5]+2]][2], 0, 0, 0);
							break;
						case 2:
							if(Director.nextRandom()%2==0)
								enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][2], spriteFramesB[levelData[levelData[5]+2]][2], 0, 0, 0);
							else
								enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
					}
					break;
				case 2:
					switch(slot)
					{
						case 0:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
						case 1:
						case 2:
							if(Director.nextRandom()%2==0)
								enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][2], spriteFramesB[levelData[levelData[5]+2]][2], 0, 0, 0);
							else
								enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][1], spriteFramesB[levelData[levelData[5]+2]][1], 0, 0, 0);
							break;
						default:
							enemies[slot].addAnimation(spriteFramesA[levelData[levelData[5]+2]][2], spriteFramesB[levelData[levelData[5]+2]][2], 0, 0, 0);
							break;
					}
					break;
			}
		// x is 320 plus nextRandom()%320, past the right edge when that remainder is non-negative.
		// y lies within the road rectangle.
		enemies[slot].setPosition(0, 320+Director.nextRandom()%320, rect[1]+Director.nextRandom()%rect[3]);
		slots[slot][0] = slot;
		slots[slot][1] = enemies[slot].getY(0);
	}

	// Update timer bar.
	public void updateTimers()
	{
		// Charging pauses while an enemy is held.
		if(!hero.holding)
		{
			timerA += frameTime;
			timerB += frameTime;
			if(timerA>3000)
				timerA = 3000;
			if(timerB>3000)
				timerB = 3000;
		}
		// The bar frame is its base plus timer*15/3000, which is 0..15. timerB 2000 gives 10, so
		// frame 18 in chase or 34 in evade. Holding forces the empty chase frame 8.
		if(chaseMode)
		{
			if(hero.holding)
				rollLayer.setFrame(6, 8);
			else
				rollLayer.setFrame(6, 8+(timerB*15/3000));
		}
		else
		{
			rollLayer.setFrame(4, 24+(timerA*15/3000));
			rollLayer.setFrame(6, 24+(timerB*15/3000));
		}
	}
	
	private void computeSpeeds()
	{
		// Integer steps: frameTime 40 gives 4*40*1000/40/1000 = 4, so base and slow speed are -2
		// and fast is -1. frameTime 20 gives 2, so base and slow are -1 and fast is 0, since -2/4
		// truncates to 0.
		int step = 4*frameTime*1000/40/1000;
		baseSpeed = -step/2;
		slowSpeed = -step/2;
		fastSpeed = -step/4;
		// Grows with stats[4]: 0 gives 1 and 5 gives 3.
		stepSpeed = GameData.stats[4]/2+1;
	}
	
	private void syncSprites()
	{
		// The y values are refreshed before sorting, so the draw order follows current positions.
		for(int j=0; j<slots.length; j++)
		{
			if(slots[j][0]==slots.length-1)
				slots[j][1] = hero.getY(0);
			else
				slots[j][1] = enemies[slots[j][0]].getY(0);
		}

		slots = shuffler.sort(slots, slots.length);

		// Shadow entry j follows enemy j, or the hero at 10, whatever the draw order. A shadow
		// value of -1 hides an enemy's shadow with frame 10 but leaves the hero's last shadow as
		// it was. The hero uses shadow field 0 as its frame; enemies use field 1.
		for(int j=0; j<slots.length; j++)
		{
			if(j==10)
			{
				rect = hero.getShadow();
				if(rect[0]!=-1)
				{
					lanePanel.setFrame(j, rect[0]);
					lanePanel.setPosition(j, rect[2], rect[3]);
				}
			}
			else
			{
				rect = enemies[j].getShadow();
				if(rect[0]==-1)
					lanePanel.setFrame(j, 10);
				else
				{
					lanePanel.setFrame(j, rect[1]);
					lanePanel.setPosition(j, rect[2], rect[3]);
				}
			}
		}
	}

	private void updateProgress()
	{
		// Element 0 stays fixed; every other element moves by scrollVelocity.
		for(int i=1; i<stageLayer.getSpriteCount(); i++)
			stageLayer.setPosition(i, stageLayer.getX(i)+scrollVelocity, stageLayer.getY(i));
		if(!chaseMode)
			progress -= scrollVelocity;
		
		for(int i=0; i<5; i++)
			rect[i] = startBar[i];
		// Bar width scales with progress: width 100, progress 400 and target 1600 give 25.
		rect[2] = startBar[2]*progress/targetDistance;
		rollLayer.setRect(0, rect, 10620174);

		for(int i=0; i<5; i++)
			rect[i] = endBar[i];
		rect[2] = endBar[2]*progress/targetDistance;
		rollLayer.setRect(1, rect, 6358327);
		// Element 1 is moved to the right end of the second fill.
		rollLayer.setPosition(1, rect[0]+rect[2], 0);

		// A defeated hero cannot finish. Reaching the target starts the exit run of state 4.
		if(progress>=targetDistance && !hero.defeated)
		{
			hero.setFrame(0, 0);
			state = 4;
		}
		// Leaves the road bounds in rect for updateEvade's push and respawn code.
		rect = stageLayer.getBounds(0, 0);
	}

	// Update the main action: chase mode.
	private void updateChase()
	{
		if(!hero.isDying())
			handleDrag();
		updateProgress();
		
		// When tile 1 is fully past the left edge, both tiles jump right by one tile width and
		// stay side by side. With width 320, x -322 moves tile 1 to -2.
		if(stageLayer.getX(1)<-stageLayer.getWidth(1))
		{
			stageLayer.setPosition(1, stageLayer.getX(1)+stageLayer.getWidth(1), stageLayer.getY(1));
			stageLayer.setPosition(2, stageLayer.getX(2)+stageLayer.getWidth(1), stageLayer.getY(2));
		}

		for(int i=0; i<enemies.length; i++)
			if(enemies[i]!=null)
			{
				// Enemies showing frame 1 or 2 move by the scroll plus their extra speed; the rest
				// move with the road.
				switch(enemies[i].getFrame(0))
				{
					case 1:
						enemies[i].setPosition(0, enemies[i].getX(0)+scrollVelocity+fastSpeed, enemies[i].getY(0));
						break;
					case 2:
						enemies[i].setPosition(0, enemies[i].getX(0)+scrollVelocity+slowSpeed, enemies[i].getY(0));
						break;
					default:
						enemies[i].setPosition(0, enemies[i].getX(0)+scrollVelocity, enemies[i].getY(0));
						break;
				}

				// Collision codes handled here: 0 means the hero hits the enemy, 2 means the enemy
				// hits the hero, and 4 means the enemy is in grab range.
				if(state!=4 && !hero.isDying() && !enemies[i].isDying() && !enemies[i].isStunned())
					switch(hero.collide(enemies[i].getHitBox(0, 0)))
				{
					case 0:
						enemies[i].hurt(0);
						// Besides enemy i, the hero's current target also takes a hit.
						// onTargetDown runs once that target's health is 0 or less.
						enemies[hero.targetIndex].hurt(0);
						if(enemies[hero.targetIndex].health<=0)
							hero.onTargetDown();
						if(enemies[i].defeated)
						{
							progress++;
							if(GameData.stats[8]<20)
							{
								GameData.stats[7] += enemies[i].experience;
								// Rank rises when experience exceeds rank*30, and the excess
								// carries over. At rank 5, 140 plus 20 gives 160, which is over
								// 150, so rank 6 with 10 left. At most one rank is gained per
								// defeat, and none at rank 20.
								if(GameData.stats[7]>GameData.stats[8]*30)
								{
									GameData.stats[0]++;
									GameData.stats[7] -= GameData.stats[8]*30;
									GameData.stats[8]++;
									GameData.assignLevels();
								}
							}

							for(int j=0; j<5; j++)
								rect[j] = startBar[j];
							rect[2] = startBar[2]*progress/targetDistance;
							rollLayer.setRect(0, rect, 10620174);

							for(int j=0; j<5; j++)
								rect[j] = endBar[j];
							rect[2] = endBar[2]*progress/targetDistance;
							rollLayer.setRect(1, rect, 6358327);
							rollLayer.setPosition(1, rect[0]+rect[2], 0);
							if(progress>=targetDistance)
								state = 4;
						}
						break;
					case 2:
						// The tutorial level deals no damage.
						if(levelIndex!=130)
						{
							if(!hero.invincible)
								hero.hurt(enemies[i].power);
							// Icon j shows frame 1 while j-8 is below health, otherwise frame 8.
							for(int j=8; j<itemBase; j++)
								if(j-8<hero.health)
									rollLayer.setFrame(j, 1);
								else
									rollLayer.setFrame(j, 8);
						}
						break;
					case 4:
						if(Input.pressed(15) && !hero.isStunned())
						{
							rect = enemies[i].getShadow();
							// The shadow value sets the charge needed. A value of 7 gives
							// (7%5)*5+8 = 18, which the chase bar reaches once timerB is 2000
							// (frame 8+10).
							rect[1] = (rect[1]%5)*5+8;
							if(rollLayer.getFrame(6)>=rect[1])
							{
								hero.grab(i);
								hero.heldPower = enemies[i].power;
								enemies[i].health *= 2;
								enemies[i].grab(i);
							}
						}
						break;
				}

				// The enemy is off screen once its right edge passes x 0; the same object is reset
				// and moved back past the right edge.
				if(enemies[i].getX(0)+enemies[i].getWidth(0)<0)
				{
					enemies[i].reset();
					rect = stageLayer.getBounds(0, 0);
					enemies[i].setPosition(0, 320+Director.nextRandom()%320, rect[1]+Director.nextRandom()%rect[3]);
				}
			}
	}

	private void handleDrag()
	{
		// Keys 18 and 17 move the hero up and down. Key 14 raises scrollVelocity and key 16 lowers
		// it, by stepSpeed per frame each.
		if(Input.held(18))
		{
			dragOffset += hero.getHeight(0)/10;
			dragging = true;
		}
		if(Input.held(17))
		{
			dragOffset -= hero.getHeight(0)/10;
			dragging = true;
		}
		if(Input.held(14))
			scrollVelocity += stepSpeed;
		if(Input.held(16))
			scrollVelocity -= stepSpeed;
		// Held key 15 acts each frame the hero is not busy: it starts the grab pose (frame 7) or
		// drops the held enemy, emptying timerB either way.
		if(!hero.isBusy() && Input.held(15))
			if(!hero.holding)
			{
				hero.setFrame(0, 7);
				timerB = 0;
			}
			else
			{
				hero.drop();
				timerB = 0;
			}
		if(dragging)
		{
			rect = stageLayer.getBounds(0, 0);
			targetY = hero.getY(0)-dragOffset;
			// A step that would leave the road cancels the move for this frame.
			if(targetY>=rect[1] && targetY<rect[1]+rect[3])
				hero.setPosition(0, hero.getX(0), targetY);
			else
				dragging = false;
		}
	}

	private void updateEvade()
	{
		if(!hero.isDying())
			handleDragEvade();
		updateProgress();
		
		if(stageLayer.getX(1)<-stageLayer.getWidth(1))
		{
			stageLayer.setPosition(1, stageLayer.getX(1)+stageLayer.getWidth(1), stageLayer.getY(1));
			stageLayer.setPosition(2, stageLayer.getX(2)+stageLayer.getWidth(1), stageLayer.getY(2));
		}

		for(int i=0; i<enemies.length; i++)
			if(enemies[i]!=null)
			{
				switch(enemies[i].getFrame(0))
				{
					case 1:
						enemies[i].setPosition(0, enemies[i].getX(0)+scrollVelocity+fastSpeed, enemies[i].getY(0));
						break;
					case 2:
						enemies[i].setPosition(0, enemies[i].getX(0)+scrollVelocity+slowSpeed, enemies[i].getY(0));
						break;
					default:
						enemies[i].setPosition(0, enemies[i].getX(0)+scrollVelocity, enemies[i].getY(0));
						break;
				}

				// Codes handled here: 2 means the enemy hits the hero, 3 pushes the enemy aside,
				// and 5 means the hero hits the enemy.
				if(state!=4 && !enemies[i].isDying() && !enemies[i].isStunned())
					switch(hero.collide(enemies[i].getHitBox(0, 0)))
				{
					case 2:
						// The hero takes no damage while showing frame 5, nor in the tutorial.
						if(levelIndex!=130 && hero.getFrame(0)!=5)
						{
							if(!hero.invincible)
								hero.hurt(enemies[i].power);
							for(int j=8; j<itemBase; j++)
								if(j-8<hero.health)
									rollLayer.setFrame(j, 1);
								else
									rollLayer.setFrame(j, 8);
						}
						break;
					case 3:
						// Moves the enemy a tenth of its width away from the hero vertically and
						// forward. A 40-wide enemy above the hero goes up 4 and right by 4 minus
						// scrollVelocity, which cancels this frame's scroll. If the new y is off
						// the road, it moves right by a fifth of its width instead.
						if(enemies[i].getY(0)<hero.getY(0))
							targetY = enemies[i].getY(0)-enemies[i].getWidth(0)/10;
						else
							targetY = enemies[i].getY(0)+enemies[i].getWidth(0)/10;
						if(targetY>=rect[1] && targetY<rect[1]+rect[3])
							enemies[i].setPosition(0, enemies[i].getX(0)-scrollVelocity+enemies[i].getWidth(0)/10, targetY);
						else
							enemies[i].setPosition(0, enemies[i].getX(0)-scrollVelocity+enemies[i].getWidth(0)/5, enemies[i].getY(0));
						break;
					case 5:
						enemies[i].hurt(-1);
						if(enemies[i].defeated && GameData.stats[8]<20)
						{
							GameData.stats[7] += enemies[i].experience;
							if(GameData.stats[7]>GameData.stats[8]*30)
							{
								GameData.stats[0]++;
								GameData.stats[7] -= GameData.stats[8]*30;
								GameData.stats[8]++;
								GameData.assignLevels();
							}
						}
						break;
				}

				if(enemies[i].getX(0)+enemies[i].getWidth(0)<0)
				{
					enemies[i].reset();
					enemies[i].setPosition(0, 320+Director.nextRandom()%320, rect[1]+Director.nextRandom()%rect[3]);
				}
			}
	}

	private void handleDragEvade()
	{
		boolean change = false;

		if(Input.held(18))
		{
			dragOffset += hero.getHeight(0)/10;
			change = true;
		}
		if(Input.held(17))
		{
			dragOffset -= hero.getHeight(0)/10;
			change = true;
		}
		if(Input.held(14))
			scrollVelocity += stepSpeed;
		// A dash needs timerA above 1000 and the hero not already dashing (state 5).
		if(Input.held(16) && hero.getState()!=5 && timerA>1000)
			hero.startDash();
		// While dashing, the scroll step doubles and timerA drains by 2*frameTime. From 3000 at
		// frameTime 40, the dash lasts 38 frames.
		if(hero.getState()==5)
		{
			scrollVelocity -= stepSpeed*2;
			timerA -= frameTime*2;
			if(timerA<=0)
			{
				timerA = 0;
				hero.stopDash();
			}
		}
		else
			scrollVelocity -= stepSpeed;
		// Held key 15 fires every frame the charge allows. From a full 3000, two uses leave 1000,
		// which is not above 1000.
		if(Input.held(15) && timerB>1000)
		{
			hero.useSkill();
			timerB -= 1000;
		}

		if(change)
		{
			rect = stageLayer.getBounds(0, 0);
			targetY = hero.getY(0)-dragOffset;
			if(targetY>=rect[1] && targetY<rect[1]+rect[3])
			{
				hero.setPosition(0, hero.getX(0), targetY);
				// The hero's row y is updated at once, ahead of syncSprites.
				for(int j=0; j<slots.length; j++)
					if(slots[j][0]==slots.length-1)
						slots[j][1] = targetY;
			}
		}
	}

	/**
	 * Walks layout row by row and counts the non-zero cells. That count indexes cleared[], in the
	 * same order markVisited uses. Only cells with values 2..10 or 23 must be cleared.
	 */
	private boolean allCellsCleared()
	{
		int index = 0;
		boolean allCleared = true;
		
		// Once all three areas are open this always returns false, so the ending is not
		// triggered again.
		if(GameData.areasOpen[0] && GameData.areasOpen[1] && GameData.areasOpen[2])
			return false;

		for(int i=0; i<GameData.layout.length; i++)
			for(int j=0; j<GameData.layout[i].length; j++)
				if(GameData.layout[i][j]!=0)
				{
					if((GameData.layout[i][j]>1 && GameData.layout[i][j]<=10) || GameData.layout[i][j]==23)
						if(!GameData.cleared[index])
							allCleared = false;
					index++;
				}

		return allCleared;		
	}
	
	// Mark the current map cell as cleared.
	private void markVisited()
	{
		// Must keep the same traversal as allCellsCleared so the index matches. Saves the table
		// when the current position is found.
		int index = 0;

		for(int i=0; i<GameData.layout.length; i++)
			for(int j=0; j<GameData.layout[i].length; j++)
				if(GameData.layout[i][j]!=0)
				{
					if(GameData.position[1]==i && GameData.position[0]==j)
					{
						GameData.cleared[index] = true;
						Director.storage.saveTable();
					}
					index++;
				}
	}
	
	/**
	 * Element 5 tracks element 3 until element 3 shows frame 2. Element 6 tracks element 4 until
	 * element 4 shows frame 2, which starts the final phase. Until then any menu is released and
	 * holdTimer stays 0.
	 */
	private void runFinish()
	{
		if(stageLayer.getFrame(3)!=2)
		{
			rect = stageLayer.getBounds(3, 0);
			stageLayer.setPosition(5, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
		}

		if(stageLayer.getFrame(4)==2)	// Show the menu.
		{
			// On the first final-phase frame only, the two marker frames are swapped and the cell
			// is recorded as cleared.
			if(holdTimer==0)
			{
				int frame5 = stageLayer.getFrame(5);
				int frame6 = stageLayer.getFrame(6);
				stageLayer.setFrame(5, frame6);
				stageLayer.setFrame(6, frame5);
				markVisited();
			}
			holdTimer += frameTime;

			boolean found = false;
			int foundIndex = -1;
			// Checks the five unlock anchors against the current position; the last match wins.
			for(int k=0; k<5; k++)
			{
				if(!GameData.unlocked[k] && GameData.position[1]==GameData.anchors[k][0] && GameData.position[0]==GameData.anchors[k][1])
				{
					foundIndex = k;
					found = true;
				}
			}

			if(found)
			{
				// From 3000 to 6000 the marker shows frame 13. Past 6000 the menu appears, and key
				// 15 unlocks the anchor before the same routing as the money flow.
				if(holdTimer>3000 && holdTimer<=6000)
				{
					if(stageLayer.getFrame(5)!=13)
						stageLayer.setFrame(5, 13);
				}
				else if(holdTimer>6000)	// Show menu for challengers.
				{
					if(textForm==null)
					{
						textForm = new Menu();
						textForm.setItemCount(1);
						textForm.setIcon(45, 0, 0);
						textForm.setTextStyle(23);
						textForm.setText(texts.get(43)+" "+texts.get(44));
						int[] items = {21};
						textForm.setButtonCount(items.length);
						textForm.setButtons(items);
						textForm.layout();
						textForm.setCentered(true);
						textForm.setModal(true);
						textForm.setLayer(45);
						addLayer(textForm);
						arrangeLayers();
						refresh();
					}
					else if(Input.pressed(15))
					{
						GameData.unlocked[foundIndex] = true;
						
						// On the tutorial's first pass, the story moves to stage 2 and the player
						// is placed at (10, 5) before scene 45.
						if(levelIndex==130)
						{
							if(GameData.storyStage==1)
							{
								GameData.storyStage = 2;
								GameData.position[0] = 10;
								GameData.position[1] = 5;
								Director.storage.saveState();
							}
							Input.changeScene((short) 45);
						}
						else
						{
							// When every required cell is cleared, all areas open and the story
							// moves to stage 14.
							if(allCellsCleared())
							{
								GameData.storyStage = 14;
								for(int k=0; k<GameData.areasOpen.length; k++)
									GameData.areasOpen[k] = true;
								Director.storage.saveState();
								Input.changeScene((short) 45);
							}
							else
							{
								Director.storage.saveState();
								Input.changeScene((short) 43);
							}
						}
					}
				}
			}
			else if(holdTimer>3000)		// Show money.
			{
				// The state is saved when this menu appears; the plain exit below does not save
				// again.
				if(textForm==null)
				{
					Director.storage.saveState();
					textForm = new Menu();
					textForm.setItemCount(1);
					textForm.setIcon(45, 0, 0);
					textForm.setTextStyle(25);
					textForm.setText(texts.get(43)+" $"+GameData.cells[levelIndex][0]*GameData.rewardRates[GameData.cells[levelIndex][2]]);
					int[] items = {21};
					textForm.setButtonCount(items.length);
					textForm.setButtons(items);
					textForm.layout();
					textForm.setCentered(true);
					textForm.setModal(true);
					textForm.setLayer(45);
					addLayer(textForm);
					arrangeLayers();
					refresh();
				}
				else if(Input.pressed(15))
				{
					if(levelIndex==130)
					{
						if(GameData.storyStage==1)
						{
							GameData.storyStage = 2;
							GameData.position[0] = 10;
							GameData.position[1] = 5;
							Director.storage.saveState();
						}
						Input.changeScene((short) 45);
					}
					else
					{
						if(allCellsCleared())
						{
							GameData.storyStage = 14;
							for(int k=0; k<GameData.areasOpen.length; k++)
								GameData.areasOpen[k] = true;
							Director.storage.saveState();
							Input.changeScene((short) 45);
						}
						else
							Input.changeScene((short) 43);
					}
				}
			}
		}
		else
		{
			rect = stageLayer.getBounds(4, 0);
			stageLayer.setPosition(6, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
			if(textForm!=null)
			{
				textForm.release();
				textForm = null;
			}
			holdTimer = 0;
		}
	}

	public void update()
	{
		super.update();
		// Key 0 ends the level at once from any state that has a hero; the result screen has none.
		if(Input.pressed(0) && hero!=null)
		{
			hero.setFrame(0, 0);
			state = 4;
		}
		if(!paused)
		{
			switch(state)
			{
				case 0:
					runTextIntro();
					break;
				case 1:
					if(menuOpen)
						switch(subMenu)
						{
							case 2:
								runPickMenu();
								break;
							case 3:
								runSelectTab();
								break;
							case 4:
								// Tab 2 never reaches sub-menu 4, because runSelectTab sends it
								// back to 2, so the else branch is the language tab.
								if(tabIndex==0)
									runActionMenu();
								else
									cycleLanguage();
								// Key 15 returns to the tab row and puts the cursor back on region
								// 7+tabIndex without rebuilding the labels.
								if(Input.pressed(15))
								{
									rect = rollLayer.getBounds(itemBase, 7+tabIndex);
									rollLayer.setFrame(itemBase+1, 6);
									rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
									subMenu--;
								}
								break;
						}
					else
					{
						// dragging is cleared every frame, so only this frame's keys can move the
						// hero.
						dragging = false;
						updateTimers();
						if(hero!=null)
							hero.tick();
						if(enemies!=null)
							for(int i=0; i<enemies.length; i++)
								if(enemies[i]!=null)
									enemies[i].tick();
						// Per-frame reset: speed back to base, drag back to 0, and rect set to the
						// road bounds read by the update and respawn code.
						scrollVelocity = baseSpeed;
						dragOffset = 0;
						rect = stageLayer.getBounds(0, 0);
						if(chaseMode)
							updateChase();
						else
							updateEvade();

						if(Input.pressed(13) || Input.pressed(22))
							openMenu();
						// In hero state 8 with frame 8, the hero is carried along with the scroll.
						// State 12 opens the game-over menu and waits in state 5.
						switch(hero.getState())
						{
							case 8:
								if(hero.getFrame(0)==8)
									hero.setPosition(0, hero.getX(0)+scrollVelocity, hero.getY(0));
								break;
							case 12:
								subMenu = 5;
								runSubMenu();
								state = 5;
								break;
						}
					}
					// Runs even while a menu is open.
					syncSprites();
					break;
				case 3:
					runFinish();
					break;
				case 4:
					if(hero!=null)
						hero.tick();
					if(enemies!=null)
						for(int i=0; i<enemies.length; i++)
							if(enemies[i]!=null)
								enemies[i].tick();
					// Exit run: once the hero's x minus its width passes 320, the next scene is
					// chosen.
					if(hero.getX(0)-hero.getWidth(0)>320)		// Hero has left the screen.
					{
						// After its last part, cell 29 ends the story at stage 12 instead of
						// showing a result.
						if(levelIndex==29)
						{
							if((levelData[5]==1 && levelData[0]==0) || levelData[5]==2)
							{
								GameData.storyStage = 12;
								Director.storage.saveState();
								Input.changeScene((short) 45);
							}
							else
							{
								Director.system.setLevelData(levelData[0]==1, levelData[1]==1, levelData[2], levelData[3], levelData[4], levelData[5]+1);
								Director.storage.saveState();
								Input.changeScene((short) 34);
							}
						}
						else
						{
							// The tutorial switches to evade mode for the next part.
							if(levelIndex==130)
								levelData[1] = 0;
							// A level whose levelData[0] is 0 ends after part 1; any other ends
							// after part 2. The last part sets part 3, which makes the next
							// LevelScene open the result screen; otherwise the part number
							// advances.
							if((levelData[5]==1 && levelData[0]==0) || levelData[5]==2)
								Director.system.setLevelData(levelData[0]==1, levelData[1]==1, levelData[2], levelData[3], levelData[4], 3);
							else
								Director.system.setLevelData(levelData[0]==1, levelData[1]==1, levelData[2], levelData[3], levelData[4], levelData[5]+1);
							Director.storage.saveState();
							Input.changeScene((short) 34);
						}
					}
					else
					{
						scrollVelocity = baseSpeed;
						dragOffset = 0;
						// The hero moves right by -baseSpeed while the background stays still;
						// enemies move only by their extra speeds.
						hero.setPosition(0, hero.getX(0)-scrollVelocity, hero.getY(0));

						for(int i=0; i<enemies.length; i++)
							if(enemies[i]!=null)
								switch(enemies[i].getFrame(0))
								{
									case 1:
										enemies[i].setPosition(0, enemies[i].getX(0)+fastSpeed, enemies[i].getY(0));
										break;
									case 2:
										enemies[i].setPosition(0, enemies[i].getX(0)+slowSpeed, enemies[i].getY(0));
										break;
									default:
										enemies[i].setPosition(0, enemies[i].getX(0), enemies[i].getY(0));
										break;
								}
						syncSprites();
					}
					break;
				case 5:
					if(Input.pressed(15))
					{
						// stats[6] goes back to 1, which also sets how many life icons runMenu
						// builds. stats[4], which drives stepSpeed, goes to 0, and the position
						// returns to (10, 5).
						GameData.stats[6] = 1;
						GameData.stats[2] = 0;
						GameData.stats[4] = 0;
						GameData.position[0] = 10;
						GameData.position[1] = 5;
						Director.storage.saveState();
						Input.changeScene((short) 44);
					}
					break;
			}
		}
	}

	// Text introduction for new players.
	private void runTextIntro()
	{
		// Alternates between two calls: one sets text 46+dialogStep, then advanceText waits for
		// key 15.
		if(textShown)
			advanceText();
		else
		{
			dialog.setText(texts.get(46+dialogStep));
			textShown = true;
		}
	}

	// Proceed through the intro.
	private void advanceText()
	{
		if(Input.pressed(15))
		{
			textShown = false;
			dialog.setText("");
			// Chase text ends after step 8 (ids 46..54) and evade text after step 15 (ids 55..61);
			// play then starts.
			if(chaseMode)
			{
				dialogStep++;
				if(dialogStep>8)
				{
					dialog.setVisible(false);
					state = 1;
				}
			}
			else
			{
				dialogStep++;
				if(dialogStep>15)
				{
					dialog.setVisible(false);
					state = 1;
				}
			}
		}
	}
	
	// Pick an action.
	public void runPickMenu()
	{
		// Keys 18 and 17 move up and down through rows 0..2, wrapping around, with the cursor on
		// region pickIndex+1.
		if(Input.pressed(18))
		{
			pickIndex--;
			if(pickIndex<0)
				pickIndex = 2;
			rect = rollLayer.getBounds(itemBase, pickIndex+1);
			rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
		}
		else if(Input.pressed(17))
		{
			pickIndex++;
			if(pickIndex>2)
				pickIndex = 0;
			rect = rollLayer.getBounds(itemBase, pickIndex+1);
			rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
		}
		else if(Input.pressed(15))
			switch(pickIndex)
			{
				case 0:
					// Resume: 2 minus 2 gives 0, which closes the menu.
					subMenu -= 2;
					runSubMenu();
					break;
				case 1:
					tabIndex = 0;
					subMenu++;
					runSubMenu();
					break;
				case 2:
					// Quit: the tutorial advances the story as in runFinish; other levels save and
					// go to scene 43.
					if(levelIndex==130)
					{
						if(GameData.storyStage==1)
						{
							GameData.storyStage = 2;
							GameData.position[0] = 10;
							GameData.position[1] = 5;
							Director.storage.saveState();
						}
						Input.changeScene((short) 45);
					}
					else
					{
						Director.storage.saveState();
						Input.changeScene((short) 43);
					}
					break;
			}
	}

	// Select a tab.
	public void runSelectTab()
	{
		if(Input.pressed(18))
		{
			tabIndex--;
			if(tabIndex<0)
				tabIndex = 2;
			rect = rollLayer.getBounds(itemBase, 7+tabIndex);
			rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
		}
		else if(Input.pressed(17))
		{
			tabIndex++;
			if(tabIndex>2)
				tabIndex = 0;
			rect = rollLayer.getBounds(itemBase, 7+tabIndex);
			rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
		}
		else if(Input.pressed(15))
		{
			// Tabs 0 and 1 open sub-menu 4; tab 2 goes back to the pick menu.
			if(tabIndex==0)
			{
				subMenu++;
				runSubMenu();
			}
			else if(tabIndex==1)
			{
				subMenu++;
				runSubMenu();
			}
			else
			{
				subMenu--;
				runSubMenu();
			}
		}
	}

	// Pick an option.
	public void runActionMenu()
	{
		// Keys only move between the two rows. Choosing on starts the track for the part's type,
		// with the constructor's mapping, when none is playing.
		if(Input.pressed(14) && optionIndex==1)		// Move cursor up.
		{
			rect = rollLayer.getBounds(itemBase, 5);
			optionIndex = 0;
			rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
		}
		else if(Input.pressed(16) && optionIndex==0)	// Move cursor down.
		{
			rect = rollLayer.getBounds(itemBase, 6);
			optionIndex = 1;
			rollLayer.setPosition(itemBase+1, rect[0]+rect[2]/2, rect[1]+rect[3]/2);
		}
		else if(Input.pressed(15))			// Select current option.
		{
			if(optionIndex==0)
			{
				if(!Director.musicPlaying)
					switch(levelData[levelData[5]+2])
					{
						case 0:
						case 1:
							Director.system.playMusic(0);
							break;
						case 2:
						case 3:
							Director.system.playMusic(1);
							break;
						case 4:
							Director.system.playMusic(2);
							break;
						case 5:
							Director.system.playMusic(3);
							break;
						case 6:
							Director.system.playMusic(4);
							break;
					}
			}
			else
				Director.system.stopMusic();
		}
	}

	// Switch language.
	public void cycleLanguage()
	{
		int[] items = new int[5];
		items[0] = 20480;
		items[1] = 20481;
		items[2] = 20483;
		items[3] = 20482;
		items[4] = 20484;

		// Current language position, or 0 if Director.language is not listed. Keys 14/18 step left
		// and 16/17 step right, wrapping around; the four labels are then reloaded from the new
		// text table.
		int i = 0;
		for(int j=0; j<items.length; j++)
			if(items[j]==Director.language)
				i = j;

		if(Input.pressed(14) || Input.pressed(18))		// Switch language left.
		{
			i--;
			if(i<0)
				i = items.length-1;
			rollLayer.setFrame(itemBase, 7+i);
			Director.system.setLanguage(items[i]);
			texts = Director.textTable;
			textForm.setItemText(0, texts.get(12));
			textForm.setItemText(1, texts.get(5));
			textForm.setItemText(2, texts.get(107));
			textForm.setItemText(3, texts.get(100));
		}
		else if(Input.pressed(16) || Input.pressed(17))	// Switch language right.
		{
			i++;
			if(i>=items.length)
				i = 0;
			rollLayer.setFrame(itemBase, 7+i);
			Director.system.setLanguage(items[i]);
			texts = Director.textTable;
			textForm.setItemText(0, texts.get(12));
			textForm.setItemText(1, texts.get(5));
			textForm.setItemText(2, texts.get(107));
			textForm.setItemText(3, texts.get(100));
		}
	}
}
