/*
 * Runs a town map screen on a 13 by 20 staggered grid, where the player steps a cursor between
 * passable cells and then works through a chain of menu states from the chosen cell. runIntro
 * builds one SpriteLayer over several calls, counting introStep down from 12, so that overlays,
 * tile icons, the cursor, fixed sprites and menu sprites land at known indices. ownedCount,
 * tileCount, cursorSprite and baseSprite record those offsets for positionCamera, refreshIcons and
 * enterState. update passes input to one handler per value of state, and each handler that changes
 * state calls enterState to lay out that state's sprites and form lines. Story stages 2 and 5
 * instead show a banner that each confirm press advances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TownMapScene extends Scene 
{
	/**
	 * Input mode: 0 map, 1 buy prompt, 2 menu, 3 options list, 4 music or language setting, 5
	 * attack choice. Handlers move it by relative steps such as ++state and state -= 2, so the
	 * numbering must stay in this order.
	 */
	private int state;
	
	/**
	 * Buy prompt choice: 0 for the button at region 5 of the panel, 1 for the one at region 6.
	 */
	private int cursorSelected;
	/**
	 * Menu row from 0 to 2, wrapping; row n sits at region n + 1 of the panel.
	 */
	private int menuIndex;
	/**
	 * Options row from 0 to 2, at regions 7 to 9; 0 opens the music setting, 1 the language
	 * setting, 2 goes back.
	 */
	private int shopIndex;
	/**
	 * Music setting choice: 0 at region 5 plays music, 1 at region 6 stops it.
	 */
	private int confirmIndex;
	/**
	 * Attack prompt choice, 0 at region 0 or 1 at region 1; setLevelData receives true for 0.
	 */
	private int choiceIndex;
	
	/**
	 * Record of the selected cell from GameData.cells, read when the buy prompt opens. [0] is
	 * printed as two digits and multiplied by a reward rate, [1] picks a sprite, [2] is the icon
	 * frame and rate index, and [3] to [5] go to setLevelData, where -1 in [5] picks the other
	 * call form.
	 */
	private int[] itemData;
	
	/**
	 * Number of open areas; sprites 1 to ownedCount are their overlays, so tile sprites start at 1
	 * + ownedCount.
	 */
	private int ownedCount;
	/**
	 * Number of non-zero cells in mapGrid, which is also the number of tile sprites.
	 */
	private int tileCount;
	/**
	 * Index of the cursor sprite, which comes right after the last tile sprite.
	 */
	private int cursorSprite;
	/**
	 * Index of the menu panel; the menu cursor is at +1, an item icon at +2 and a label at +3, and
	 * setActiveCount(baseSprite) hides them all.
	 */
	private int baseSprite;
	
	/**
	 * Set only in the constructor; while true, the map ignores movement and menu keys and only
	 * steps the banner text.
	 */
	private boolean bannerMode;
	private Form banner;
	private SpriteLayer sprites;
	/**
	 * Scratch rectangle reused by every layout step; most uses replace it with an array from
	 * getBounds and read [0] to [3] as x, y, width and height.
	 */
	private int[] bounds = new int[5];
	private Form form;
	
	/**
	 * [0..3] - Bounds of the cursor sprite's first frame ([3] is the row step)
	 * [4] - X of the cursor sprite's second frame
	 * [5] - Width of the cursor sprite's second frame (column step)
	 */
	private int[] layout;
	/**
	 *  Grid of tile positions/coordinates
	 */
	private int[][][] tilePositions;
	/**
	 * Map tile types, indexed [row][column], 0 is empty.
	 */
	private int[][] mapGrid;
	
	public TownMapScene()
	{
		// Types 11 to 14, 15 to 18 and 19 to 22 become passable only once areas 0, 1 and 2 open.
		// Type 1 opens scene 44 on confirm, 24 is checked as the exit, and 2 leads to story stage
		// 13 after an attack choice.
		mapGrid = new int[][]
		    	{
			/*0*/	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			/*1*/	{ 0, 0, 0, 0, 0, 0, 0, 0, 0,24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			/*2*/	{ 0, 0, 0, 0, 0, 0, 0, 0, 0,23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			/*3*/	{ 0, 0, 0, 0, 0, 0, 0,10, 9, 5, 8, 4, 9, 0, 0,15,15,15, 0, 0},
			/*4*/	{ 0, 0, 0,11, 0,11,10, 9, 9, 8, 8, 8, 9,10,15,15,15,16, 0, 0},
			/*5*/	{ 0, 0,13,12,11,11,11,10, 3, 8, 1, 8, 9,7 ,15,15,16,17,16, 0},
			/*6*/	{ 0,13,14,13,12,11,11,11,10, 9, 2, 6, 9,10,15,16,17,18,17, 0},
			/*7*/	{ 0,12,13,12,11,11,11,19,10,10, 9, 0, 0, 0,15,15,16,17,16, 0},
			/*8*/	{ 0, 0,12,11,11, 0,19,19,20,21,20,19, 0, 0, 0, 0,15, 0, 0, 0},
			/*9*/	{ 0, 0, 0, 0,11,19,19,20,21,22,21,19, 0, 0, 0, 0, 0, 0, 0, 0},
			/*10*/	{ 0, 0, 0, 0, 0, 0, 0,19,20,21,20, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			/*11*/	{ 0, 0, 0, 0, 0, 0, 0, 0,19,20,19, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			/*12*/	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				};
		// The constructor reads GameData.storyStage, so it must be set before the scene is built.
		// Only stages 2 and 5 show the banner.
		state = 0;
		switch (GameData.storyStage)
		{
			case 2:
			case 5:
				bannerMode = true;
				break;
			default:
				bannerMode = false;
				break;
		}
	}

	/**
	 * Does one step per call. Step 0 creates the layer and sets introStep to 12; after that, each
	 * call runs the case for introStep and decrements it, so sprites are added from step 12 down
	 * to step 2 and step 1 shows the layer. The resulting order is the base overlay at 0, the area
	 * overlays, the tile sprites, the cursor, five markers, two fixed sprites, and then the menu
	 * sprites from baseSprite.
	 */
	public void runIntro() 
	{
		// Entry 0 is always added, and entry i + 1 is added for each open area i, so these arrays
		// need one more entry than areasOpen.
		int[] overlayDefinitions = {5121, 6145, 7169, 8193};
		int[] overlayImages = {5120, 6144, 7168, 8192};
		
		switch (introStep) 
		{
		case 0:
			sprites = new SpriteLayer();
			sprites.setAutoUpdate(true);
			sprites.setLayer(0);
			// Same 320 by 80 strip at y 160 that buildDialog gives the banner text.
			if (bannerMode) {
				bounds[0] = 0;
				bounds[1] = 160;
				bounds[2] = 320;
				bounds[3] = 80;
				sprites.setRectCount(1);
				sprites.setRect(0, bounds, 0);
			}
			
			// ownedCount starts at its default 0 and is only incremented here, so this step must
			// run once per scene instance.
			for (int i = 0; i < GameData.areasOpen.length; ++i)
				if (GameData.areasOpen[i]) ++ownedCount;
			
			tileCount = 0;
			for (int i = 0; i < mapGrid.length; ++i)
				for (int j = 0; j < mapGrid[i].length; ++j)
					if (mapGrid[i][j] != 0) ++tileCount;
			// The intro steps add 12 + ownedCount + tileCount sprites in total: overlays, tiles,
			// cursor, five markers, two fixed sprites and four menu sprites.
			sprites.setCapacity(7 + ownedCount + tileCount + 6);
			
			introStep = 12;
			break;
			
		case 1:
			// Shows only the sprites below baseSprite, so the menu sprites stay hidden until
			// enterState raises the count.
			sprites.setActiveCount(baseSprite);
			addLayer(sprites);
			// Needs layout from step 9 and every sprite in place, so it runs last.
			positionCamera();
			--introStep;
			break;
			
		case 2:
			sprites.addSprite(18442, 18433, 0, 160, 120);
			--introStep;
			break;
			
		case 3:
			sprites.preload(4099);
			--introStep;
			break;
		case 4:
			sprites.addSprite(9217, 9216, 0, 160, 120);
			--introStep;
			break;
			
		case 5:
			// Read before adding, so baseSprite becomes the index of this sprite, the menu panel.
			baseSprite = sprites.getCount();
			sprites.addSprite(9217, 9216, 0, 160, 120);
			--introStep;
			break;
			
		case 6:
			// Placed in screen coordinates; positionCamera never moves it because its index lies
			// past the range it updates.
			sprites.addSprite(4101, 4098, 3, 320, 240);
			--introStep;
			break;
			
		case 7:
			// refreshIcons later switches this sprite, at baseSprite - 2, between frames 1 and 2.
			sprites.addSprite(4101, 4098, 2, 0, 240);
			--introStep;
			break;
			
		case 8:
			for (int i = 0; i < 5; ++i)
			{
				// Areas 0 to 2 show frame 5 while closed; otherwise marker i shows frame i, so
				// markers 3 and 4 always show frames 3 and 4.
				if (i < 3 && !GameData.areasOpen[i])
					sprites.addSprite(4100, 4097, 5, 0, 0);
				else
					sprites.addSprite(4100, 4097, i, 0, 0);
			}
			--introStep;
			break;
			
		case 9:
			cursorSprite = sprites.getCount();
			sprites.addSprite(4101, 4098, 0, 0, 0);
			
			//Create tile map
			layout = new int[6];
			bounds = sprites.getBounds(cursorSprite, 0);
			for (int i = 0; i < 4; ++i)
				layout[i] = bounds[i];
			
			bounds = sprites.getBounds(cursorSprite, 1);
			layout[4] = bounds[0];
			layout[5] = bounds[2];
			
			tilePositions = new int[13][20][2];//13 tiles tall, 20 tiles wide
			
			//Populate grid positions (x, y)
			for (int x = 0; x < 20; ++x)
				for (int y = 0; y < 13; ++y)
				{
					// With a column step of 24 and a row step of 20, column 3, row 2 lands at x 72
					// and y 40 + 10 = 50, because odd columns drop half a row to stagger the grid.
					tilePositions[y][x][0] = x * layout[5];
					tilePositions[y][x][1] = y * layout[3];
					if (x % 2 == 1)
						tilePositions[y][x][1] += layout[3] / 2;
				}
			--introStep;
			break;
			
		case 10:
			// Tiles are added in the same row-major order that positionCamera and refreshIcons
			// walk, starting on frame 14 (hidden), so the nth non-zero cell owns sprite 1 +
			// ownedCount + n.
			for (int i = 0; i < mapGrid.length; ++i)
				for (int j = 0; j < mapGrid[i].length; ++j)
					if (mapGrid[i][j] != 0)
						sprites.addSprite(4099, 4096, 14, 0, 0);
			--introStep;
			break;
			
		case 11:
			for (int i = 0; i < GameData.areasOpen.length; ++i)
			{
				if (GameData.areasOpen[i])
				{
					sprites.addSprite(overlayDefinitions[i + 1], overlayImages[i + 1], 0, 0, 0);
				}
			}
			--introStep;
			break;
			
		case 12:
			sprites.addSprite(overlayDefinitions[0], overlayImages[0], 0, 0, 0);
			--introStep;
			break;
		}
	}

	/**
	 * banner is created only by buildDialog in banner mode, so paint relies on buildDialog having
	 * run first.
	 */
	public void paint(Graphics g) 
	{
		if (bannerMode)
			banner.paint(g);
	}

	@Override
	public void onExit() {
	}

	@Override
	public void buildDialog() 
	{
		// Text index is 62 for stage 2 and 77 for stage 5, the same formulas handleMapInput uses
		// for the later stages.
		if (bannerMode)
		{
			bounds[0] = 0;
			bounds[1] = 160;
			bounds[2] = 320;
			bounds[3] = 80;
			banner = new Form();
			banner.setStyle(2);
			if (GameData.storyStage == 2)
				banner.setText(texts.get(62 + GameData.storyStage - 2), bounds[0], bounds[1], bounds[2], bounds[3]);
			else if (GameData.storyStage == 5)
				banner.setText(texts.get(77 + GameData.storyStage - 5), bounds[0], bounds[1], bounds[2], bounds[3]);
		}
		form = new Form();
		form.setLineCount(4);
		form.setLineStyle(0, 1);
		form.addLine("", 0, 0);
		form.setLineStyle(1, 0);
		form.addLine("", 0, 0);
		form.setLineStyle(2, 0);
		form.addLine("", 0, 0);
		form.setLineStyle(3, 0);
		form.addLine("", 0, 0);
		
		addLayer(form);
	}

	/**
	 * Direction 0 is one column left, 1 right, 2 one row up and 3 down. It moves only a local
	 * copy, then reports whether the neighbour's type is passable given the open areas; 0 is never
	 * passable. The grid's outer rows and columns are all zero, so from a non-zero cell the
	 * neighbour index always stays inside the 13 by 20 array.
	 */
	private boolean canMove(int direction)
	{
		int currX = GameData.position[0];
		int currY = GameData.position[1];
		boolean canTravel = false;
		
		switch (direction) {
		case 0:
			--currX;
			break;
		case 1:
			++currX;
			break;
		case 2:
			--currY;
			break;
		case 3:
			++currY;
			break;
		}
		switch (mapGrid[currY][currX])
		{
		case 1:
			canTravel = true;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			canTravel = true;
			break;
		case 11:
		case 12:
		case 13:
		case 14:
			if (GameData.areasOpen[0])
				canTravel = true;
			break;
		case 15:
		case 16:
		case 17:
		case 18:
			if (GameData.areasOpen[1])
				canTravel = true;
			break;
		case 19:
		case 20:
		case 21:
		case 22:
			if (GameData.areasOpen[2])
				canTravel = true;
			break;
		case 23:
		case 24:
			canTravel = true;
			break;
		}
		
		return canTravel;
	}

	/**
	 * Works in map pixels. left, right, top and bottom limit how far the map may scroll, and they
	 * widen as areas 0, 1 and 2 open. localX and localY are the offsets that centre the cursor
	 * cell on a 320 by 240 screen, and cameraX and cameraY correct them so the final offset stays
	 * between -right and -left and between -bottom and -top.
	 */
	public void positionCamera()
	{
		//Determine bounds of movement
		int left, right, top, bottom;
		int lowestRow;
		if (GameData.areasOpen[0])
			left = 0;
		else if (GameData.areasOpen[2])
			left = layout[5] * 5;
		else
			left = layout[5] * 6;
		top = 0;
		// right is the right edge of column 19, or of column 13 while area 1 is closed, minus the
		// screen width.
		if (GameData.areasOpen[1])
			right = layout[5] * 19 + (layout[2]) - 320;
		else
			right = layout[5] * 13 + (layout[2]) - 320;
		if (GameData.areasOpen[2])
			bottom = layout[3] * 13 - 240;
		else
		{
			if (GameData.areasOpen[0])
				lowestRow = 10;
			else if (GameData.areasOpen[1])
				lowestRow = 9;
			else
				lowestRow = 8;
			// The extra half row covers the odd columns, which sit lower than the even ones.
			bottom = layout[3] * lowestRow + layout[3]/2 - 240;
		}
		
		//Center the view on the cursor
		int cursorX = GameData.position[0] * layout[5];
		int cursorY = GameData.position[1] * layout[3];
		if (GameData.position[0] % 2 == 1)
			cursorY += layout[3]/2;
		
		// With a cursor 32 wide, a column step of 24 and left 0, column 1 gives localX = 144 - 24
		// = 120. That is above -left, so cameraX is -120 and the map stays flush at offset 0.
		int localX = (320 - layout[2])/2 - cursorX;
		int localY = (240 - layout[3])/2 - cursorY;
		int cameraX = 0, cameraY = 0;
		
		//Check bounds
		if (localX > -left)
			cameraX = -(localX + left);
		else if (localX < -right)
			cameraX = -(localX + right);
		if (localY > -top)
			cameraY = -(localY + top);
		else if (localY < -bottom)
			cameraY = -(localY + bottom);
		
		//Arrange sprites
		for (int i = 0; i < 7 + ownedCount + tileCount; ++i)
		{
				// The loop covers indices 0 to 6 + ownedCount + tileCount. The cursor follows its
				// cell, the overlays before the tiles and the five markers after the cursor follow
				// the map origin, and the tile range is skipped here.
				if (i == cursorSprite)
					sprites.setPosition(i, cursorX + localX + cameraX, cursorY + localY + cameraY);
				else if (i < 1 + ownedCount || i > 1 + ownedCount + tileCount)
					sprites.setPosition(i, localX + cameraX, localY + cameraY);
		}
		
		//Position tile sprites
		int tile = 0;
		// Same row-major walk as intro step 10, so tile n gets sprite 1 + ownedCount + n.
		for (int i = 0; i < 13; ++i)
			for (int j = 0; j < 20; ++j)
				if (mapGrid[i][j] != 0)
				{
					sprites.setPosition(1 + ownedCount + tile, localX + cameraX + tilePositions[i][j][0], localY + cameraY + tilePositions[i][j][1]);
					++tile;
				}
	}

	/**
	 * Toggles the tile icons. If the first tile sprite shows frame 14, every tile is revealed and
	 * sprite baseSprite - 2 is set to frame 1; otherwise every tile goes back to frame 14 and that
	 * sprite is set to frame 2. A revealed tile shows its cell's icon frame if cleared, else frame
	 * 13.
	 */
	public void refreshIcons() 
	{
		boolean iconsHidden = true;
		if(sprites.getFrame(1 + ownedCount) != 14)
			iconsHidden = false;
		
		int tile = 0;
		if (!iconsHidden)
			sprites.setFrame(baseSprite - 2, 2);
		else
			sprites.setFrame(baseSprite - 2, 1);
		
		//Tile icons
		for (int i = 0; i < mapGrid.length; ++i)
			for (int j = 0; j < mapGrid[i].length; ++j)
				if (mapGrid[i][j] != 0)
				{
					if (!iconsHidden)
						sprites.setFrame(1 + ownedCount + tile, 14);
					else
					{
						// cleared is indexed by tile order, the row-major count of non-zero
						// cells, while GameData.cells is indexed by row * 20 + column.
						if (GameData.cleared[tile])
							sprites.setFrame(1 + ownedCount + tile, GameData.cells[i * 20 + j][2]);
						else
							sprites.setFrame(1 + ownedCount + tile, 13);
					}
					++tile;
				}
	}

	/**
	 * Calls super.update first; the state's handler runs only while the scene is not paused.
	 */
	public void update() {
		super.update();
		
		if (!paused) 
		{
			switch (state)
			{
			case 0:
				handleMapInput();
				break;
			case 1:
				handleBuyInput();
				break;
			case 2:
				handleMenuInput();
				break;
			case 3:
				handleShopInput();
				break;
			case 4:
				// State 4 serves both settings, and the shopIndex chosen in state 3 decides which
				// one runs.
				if (shopIndex == 0) handleListInput();
				else handleLanguageInput();
				// Confirm returns to state 3 without calling enterState, so the form lines and
				// panel frame stay as they are. Only the cursor moves back to region 7 +
				// shopIndex, with frame 6.
				if (Input.pressed(15))
				{
					bounds = sprites.getBounds(baseSprite, 7 + shopIndex);
					sprites.setFrame(baseSprite + 1, 6);
					sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
					
					--state;
				}
				break;
			case 5:
				handleAttackInput();
				break;
			}
			//clear any residual input
			Input.pressed(0);
		}
	}

	/**
	 * Callers set state, and any index it needs, before calling. The panel at baseSprite changes
	 * frame for each state, getBounds(baseSprite, n) gives region n of that frame, and the cursor
	 * at baseSprite + 1 is centred in a region.
	 */
	public void enterState() 
	{
		switch (state) 
		{
		case 0://showing map
			sprites.setActiveCount(baseSprite);
			for (int i = 0; i < 4; ++i)
				form.setLine(i, "");
			break;
			
		case 1:
		{
			sprites.setFrame(baseSprite, 1);
			//Position btn text
			bounds = sprites.getBounds(baseSprite, 5);
			//Position cursor at yes
			sprites.setFrame(baseSprite + 1, 4);
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
			
			// Shows four sprites from baseSprite: the panel, the cursor, the icon and the label.
			sprites.setActiveCount(baseSprite + 4);
			//Location name
			bounds = sprites.getBounds(baseSprite, 0);
			form.setLine(0, texts.get(41), bounds[0], bounds[1], bounds[2], bounds[3]);
			
			bounds = sprites.getBounds(baseSprite, 1);
			// GameData.cells is a flattened 20-column grid, so cursor (7, 3) reads entry 67.
			int mapLoc = GameData.position[1] * 20 + GameData.position[0];
			itemData = GameData.cells[mapLoc];
			
			//Show item icon
			bounds = sprites.getBounds(baseSprite, 2);
			sprites.setFrame(baseSprite + 2, itemData[2]);
			sprites.setPosition(baseSprite + 2, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
			
			bounds = sprites.getBounds(baseSprite, 3);
			sprites.setSprite(baseSprite + 3, 18441 + itemData[1], 18432 + itemData[1], 1, bounds[0], bounds[1]);
			
			bounds = sprites.getBounds(baseSprite, 1);
			// Pads single-digit values to two digits, so 7 shows as 07 and 12 as 12.
			if (itemData[0] < 10)
				form.setLine(1, texts.get(42) + "0" + itemData[0], bounds[0], bounds[1], bounds[2], bounds[3]);
			else
				form.setLine(1, texts.get(42) + itemData[0], bounds[0], bounds[1], bounds[2], bounds[3]);
	
			bounds = sprites.getBounds(baseSprite, 4);
			// itemData[0] times the rate for the icon type; 7 at a rate of 50 prints $350.
			form.setLine(2, "$" + itemData[0] * GameData.rewardRates[itemData[2]], bounds[0], bounds[1], bounds[2], bounds[3]);
			break;
		}
		case 2:
			sprites.setFrame(baseSprite, 2);
			bounds = sprites.getBounds(baseSprite, 1 + menuIndex);
			sprites.setFrame(baseSprite + 1, 5);
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
			
			sprites.setActiveCount(baseSprite + 2);
			// Line i takes region i, and the three selectable rows are regions 1 to 3, matching
			// menuIndex + 1.
			int[] menuData = {92, 93, 12, 9};
			for (int i = 0; i < 4; ++i)
			{
				bounds = sprites.getBounds(baseSprite, i);
				form.setLine(i, texts.get(menuData[i]), bounds[0], bounds[1], bounds[2], bounds[3]);
			}
			break;
			
		case 3:
			// The order of these ids sets frames 7 to 11 and must match the array in
			// handleLanguageInput.
			int[] languages = {20480, 20481, 20483, 20482, 20484};
			for (int i = 0; i < languages.length; ++i)
				if (languages[i] == Director.language)
				{
					sprites.setFrame(baseSprite, 7 + i);
				}
			bounds = sprites.getBounds(baseSprite, 0);
			form.setLine(0, texts.get(12), bounds[0], bounds[1], bounds[2], bounds[3]);
			bounds = sprites.getBounds(baseSprite, 1);
			form.setLine(1, texts.get(5), bounds[0], bounds[1], bounds[2], bounds[3]);
			bounds = sprites.getBounds(baseSprite, 4);
			form.setLine(2, texts.get(107), bounds[0], bounds[1], bounds[2], bounds[3]);
			bounds = sprites.getBounds(baseSprite, 9);
			form.setLine(3, texts.get(100), bounds[0], bounds[1], bounds[2], bounds[3]);
			
			// Cursor starts on the first option, matching the shopIndex of 0 set by
			// handleMenuInput.
			bounds = sprites.getBounds(baseSprite, 7);
			sprites.setFrame(baseSprite + 1, 6);
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
			break;
			
		case 4://Confirm prompt or item select
			switch (shopIndex)
			{
			// Cursor starts on the current music setting: region 5 when music is on, region 6 when
			// it is off.
			case 0:
				sprites.setFrame(baseSprite + 1, 4);
				if (Director.musicOn)
				{
					bounds = sprites.getBounds(baseSprite, 5);
					confirmIndex = 0;
				}
				else
				{
					bounds = sprites.getBounds(baseSprite, 6);
					confirmIndex = 1;
				}
				sprites.setFrame(baseSprite + 1, 4);
				sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
				break;
			case 1:
				sprites.setFrame(baseSprite + 1, 0);
				// Gives the position of the language in the language list, since its frame is 7
				// plus that position.
				confirmIndex = sprites.getFrame(baseSprite) - 7;
				break;
			}
			break;
			
		case 5:
			sprites.setFrame(baseSprite, 3);
			//Position cursor at yes
			bounds = sprites.getBounds(baseSprite, 0);
			sprites.setFrame(baseSprite + 1, 6);
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
			
			//opts
			bounds = sprites.getBounds(baseSprite, 0);
			form.setLine(1, texts.get(22), bounds[0], bounds[1], bounds[2], bounds[3]);
			bounds = sprites.getBounds(baseSprite, 1);
			form.setLine(2, texts.get(23), bounds[0], bounds[1], bounds[2], bounds[3]);
			
			form.setLine(0, "");//placeholders
			form.setLine(3, "");
			
			sprites.setActiveCount(baseSprite + 2);
			break;
		}
	}

	/**
	 * The else-if chain lets only one key act per frame, in the order confirm, left, right, up,
	 * down, icon toggle, menu.
	 */
	public void handleMapInput()
	{
		if (bannerMode)
		{
			if (Input.pressed(15))
			{
				bounds[0] = 0;
				bounds[1] = 160;
				bounds[2] = 320;
				bounds[3] = 80;
				++GameData.storyStage;
				// Stage 4 ends the first banner run and 10 ends the second. Steps 2 and 3 use
				// strings 62 and 63, and steps 5 to 9 use strings 77 to 81.
				if (GameData.storyStage == 4 || GameData.storyStage == 10)
				{
					Director.storage.saveState();
					Input.changeScene((short) 45);
				}
				else if (GameData.storyStage < 4)
					banner.setText(texts.get(62 + GameData.storyStage - 2), bounds[0], bounds[1], bounds[2], bounds[3]);
				else if (GameData.storyStage < 10)
					banner.setText(texts.get(77 + GameData.storyStage -5), bounds[0], bounds[1], bounds[2], bounds[3]);
			}
		}
		else if (Input.pressed(15))
		{
			// Type 1 goes straight to scene 44 without a prompt.
			if (mapGrid[GameData.position[1]][GameData.position[0]] == 1)
				Input.changeScene((short) 44);
			else
			{
				//Check exit
				if (mapGrid[GameData.position[1]][GameData.position[0]] == 24)
				{
					// The exit opens the prompt only when every unlocked entry is true; otherwise
					// it sets story stage 11 and changes to scene 45.
					boolean allTowns = true;
					for (int i = 0; i < GameData.unlocked.length; ++i)
						if (!GameData.unlocked[i]) allTowns = false;
					
					if (allTowns)
					{
						++state;
						cursorSelected = 0;
						enterState();
					}
					else
					{
						GameData.storyStage = 11;
						Input.changeScene((short) 45);
					}
					// return keeps the exit cell from also reaching the prompt entry below.
					return;
				}
				++state;//buy prompt
				cursorSelected = 0;
				enterState();
			}
		}
		else if (Input.pressed(14))
		{
			if (canMove(0))//Move camera
			{
				--GameData.position[0];
				positionCamera();
			}
		}
		else if (Input.pressed(16))
		{
			if (canMove(1))//move cam
			{
				++GameData.position[0];
				positionCamera();
			}
		}
		else if (Input.pressed(18))
		{
			if (canMove(2))//move cam
			{
				--GameData.position[1];
				positionCamera();
			}
		}
		else if (Input.pressed(17))
		{
			if (canMove(3))//move cam
			{
				++GameData.position[1];
				positionCamera();
			}
		}
		else if (Input.pressed(21) || Input.pressed(12))
		{
			refreshIcons();
		}
		else if (Input.pressed(22) || Input.pressed(13))
		{
			// Jumps from the map straight to state 2, the menu; menuIndex keeps its last value.
			state += 2;
			shopIndex = 0;
			enterState();
		}
	}

	/**
	 * Left and right act only when the cursor is on the other button, so pressing again at an end
	 * does nothing. Confirm on choice 0 jumps to state 5, and on choice 1 returns to the map.
	 */
	public void handleBuyInput() 
	{
		boolean update = false;
		if (Input.pressed(14) && cursorSelected == 1)
		{
			cursorSelected = 0;
			update = true;
			bounds = sprites.getBounds(baseSprite, 5);
		}
		else if (Input.pressed(16) && cursorSelected == 0)
		{
			cursorSelected = 1;
			update = true;
			bounds = sprites.getBounds(baseSprite, 6);
		}
		else if (Input.pressed(15))
		{
			if (cursorSelected == 0)
			{
				state = 5;
				choiceIndex = 0;
				enterState();
			}
			//else cancelled
			else 
			{
				--state;
				enterState();
			}
		}
		if (update)
		{
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
		}
	}

	/**
	 * Up and down wrap menuIndex over 0 to 2, so up from 0 goes to 2. Confirm on 0 returns to the
	 * map, on 1 opens the options in state 3 with shopIndex reset, and on 2 changes to scene 2.
	 */
	public void handleMenuInput() 
	{
		if (Input.pressed(18))
		{
			--menuIndex;
			if (menuIndex < 0)
				menuIndex = 2;
			
			bounds = sprites.getBounds(baseSprite, menuIndex + 1);
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
		}
		else if (Input.pressed(17))
		{
			++menuIndex;
			if (menuIndex > 2)
				menuIndex = 0;
			
			bounds = sprites.getBounds(baseSprite, menuIndex + 1);
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
		}
		else if (Input.pressed(15))
		{
			switch (menuIndex)
			{
			case 0:
				state -= 2;
				enterState();
				break;
			case 1:
				shopIndex = 0;
				++state;
				enterState();
				break;
			case 2:
				Input.changeScene((short) 2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Same wrapping over 0 to 2, using regions 7 to 9. Entries 0 and 1 both go to state 4, where
	 * shopIndex tells update which setting to run, and entry 2 returns to the menu.
	 */
	public void handleShopInput() 
	{
		if (Input.pressed(18))
		{
			--shopIndex;
			if (shopIndex < 0)
				shopIndex = 2;
			
			bounds = sprites.getBounds(baseSprite, shopIndex + 7);
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
		}
		else if (Input.pressed(17))
		{
			++shopIndex;
			if (shopIndex > 2)
				shopIndex = 0;
			bounds = sprites.getBounds(baseSprite, shopIndex + 7);
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
		}
		else if (Input.pressed(15))
		{
			if (shopIndex == 0)
			{
				++state;
				enterState();
			}
			else if (shopIndex == 1)
			{
				++state;
				enterState();
			}
			else //back
			{
				--state;
				enterState();
			}
		}
	}

	/**
	 * Confirm starts music 5 only when none is playing, or stops it for choice 1. After this
	 * returns, update checks confirm too and goes back to state 3.
	 */
	public void handleListInput() 
	{
		if (Input.pressed(14) && confirmIndex == 1)
		{
			confirmIndex = 0;
			bounds = sprites.getBounds(baseSprite, 5);
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2);
		}
		else if (Input.pressed(16) && confirmIndex == 0)
		{
			bounds = sprites.getBounds(baseSprite, 6);
			confirmIndex = 1;
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2);
		}
		else if (Input.pressed(15))
		{
			if (confirmIndex == 0)
			{
				if (Director.musicPlaying)
				{
				}
				else
				{
					Director.system.playMusic(5);
				}
			}
			else
				Director.system.stopMusic();
		}
	}

	/**
	 * Finds the current language's position and steps it back or forward with wrap-around. It then
	 * shows frame 7 plus the new position, switches the language and rewrites the four option
	 * lines from the new table, keeping their positions.
	 */
	public void handleLanguageInput()
	{
		int[] languages = {20480, 20481, 20483, 20482, 20484};
		int currentIndex = 0;
		// If the language in use is not in the list, selection starts from position 0.
		for (int i = 0; i < languages.length; ++i)
			if (languages[i] == Director.language)
			{
				currentIndex = i;
			}
		if (Input.pressed(14) || Input.pressed(18))//Previous language
		{
			--currentIndex;
			if (currentIndex < 0)
				currentIndex = languages.length - 1;
			sprites.setFrame(baseSprite, 7 + currentIndex);
		
			Director.system.setLanguage(languages[currentIndex]);
			// Re-read after setLanguage so the four lines use Director's current string table.
			texts = Director.textTable;
			form.setLine(0, texts.get(12));
			form.setLine(1, texts.get(5));
			form.setLine(2, texts.get(107));
			form.setLine(3, texts.get(100));
		}
		else if (Input.pressed(16) || Input.pressed(17))//Next language
		{
			++currentIndex;
			if (currentIndex >= languages.length)
				currentIndex = 0;
			
			sprites.setFrame(baseSprite, 7 + currentIndex);
		
			Director.system.setLanguage(languages[currentIndex]);
			texts = Director.textTable;
			form.setLine(0, texts.get(12));
			form.setLine(1, texts.get(5));
			form.setLine(2, texts.get(107));
			form.setLine(3, texts.get(100));
		}
	}

	/**
	 * Up and down move between choices 0 and 1, and only from the other choice. Confirm passes
	 * itemData[3] to itemData[5] to setLevelData, where the first argument says whether
	 * itemData[5] differs from -1, and passes itemData[4] in its place when it is -1. A type 2
	 * cell then leads to story stage 13 and scene 45; any other cell leads to scene 34.
	 */
	public void handleAttackInput() 
	{
		boolean changed = false;

		if (Input.pressed(18) && choiceIndex == 1)
		{
			choiceIndex = 0;
			changed = true;
			
			bounds = sprites.getBounds(baseSprite, 0);
		}
		else if (Input.pressed(17) && choiceIndex == 0)
		{
			choiceIndex = 1;
			changed = true;
			
			bounds = sprites.getBounds(baseSprite, 1);
		}
		else if (Input.pressed(15))
		{
			if (itemData[5] != -1)
			{
				Director.system.setLevelData(true, choiceIndex == 0, itemData[3], itemData[4], itemData[5], 0);
			}
			else
			{
				Director.system.setLevelData(false, choiceIndex == 0, itemData[3], itemData[4], itemData[4], 0);
			}
			
			if (mapGrid[GameData.position[1]][GameData.position[0]] == 2) 
			{
				GameData.storyStage = 13;
				Input.changeScene((short) 45);
			}
			else
				Input.changeScene((short) 34);
		}
		
		if (changed)
			sprites.setPosition(baseSprite + 1, bounds[0] + bounds[2]/2, bounds[1] + bounds[3]/2);
	}
}
