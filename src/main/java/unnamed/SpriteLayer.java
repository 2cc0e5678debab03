package unnamed;

import javax.microedition.lcdui.Graphics;

// A list of sprites, each a definition id, an image id, a frame, a position and whether it
// animates, drawn over a fill colour and under coloured rectangles. Only the sprites below the
// visible count are drawn. Sizes and images come from Director.system.
public class SpriteLayer extends Widget
{
	private static final int DEFINITION = 0, IMAGE = 1, FRAME = 2, X = 3, Y = 4, ANIMATED = 5;

	private int[][] sprites = new int[0][];
	private int count;
	private int visibleCount = -1;		// -1 shows them all.
	private int[][] rects = new int[0][];	// {x, y, width, height, colour}
	private int rectCount;
	private int color;
	private boolean filled;
	private boolean autoUpdate = true;

	public void setCapacity(int capacity)
	{
		if(capacity>sprites.length)
		{
			int[][] grown = new int[capacity][];
			System.arraycopy(sprites, 0, grown, 0, count);
			sprites = grown;
		}
	}

	public void allocate(int capacity)
	{
		setCapacity(capacity);
	}

	public void addImage(int definition, int image, int frame, int x, int y)
	{
		if(count==sprites.length)
			setCapacity(count*2+1);
		sprites[count++] = new int[] {definition, image, frame, x, y, 0};
	}

	public void addSprite(int definition, int image, int frame, int x, int y)
	{
		addImage(definition, image, frame, x, y);
	}

	public void addBackground(int definition, int image, int frame, int x, int y)
	{
		addImage(definition, image, frame, x, y);
	}

	// Plays frames frame, frame+1 ... once, then holds the definition's last frame.
	public void addAnimation(int definition, int image, int frame, int x, int y)
	{
		addImage(definition, image, frame, x, y);
		sprites[count-1][ANIMATED] = 1;
	}

	// Adds a sprite of that definition alone, at frame 0 and position 0, 0.
	public void selectImage(int definition)
	{
		addImage(definition, definition, 0, 0, 0);
	}

	public void preload(int definition)
	{
		selectImage(definition);
	}

	public void newSprite(int definition)
	{
		selectImage(definition);
	}

	public void setSprite(int i, int definition, int image, int frame, int x, int y)
	{
		sprites[i] = new int[] {definition, image, frame, x, y, 0};
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return count;
	}

	public int getSpriteCount()
	{
		return count;
	}

	public void setFrame(int i, int frame)
	{
		sprites[i][FRAME] = frame;
	}

	public int getFrame(int i)
	{
		return sprites[i][FRAME];
	}

	public void setPosition(int i, int x, int y)
	{
		sprites[i][X] = x;
		sprites[i][Y] = y;
	}

	public int getX(int i)
	{
		return sprites[i][X];
	}

	public int getY(int i)
	{
		return sprites[i][Y];
	}

	public int getWidth(int i)
	{
		return Director.system.getDefinition(sprites[i][DEFINITION])[0];
	}

	public int getHeight(int i)
	{
		return Director.system.getDefinition(sprites[i][DEFINITION])[1];
	}

	// {x, y, width, height, 0} of part `part` of sprite i's frame, on the screen.
	public int[] getBounds(int i, int part)
	{
		int height = getHeight(i);
		return new int[] {sprites[i][X], sprites[i][Y]+part*height, getWidth(i), height, 0};
	}

	public int[] getRect(int i, int part)
	{
		return getBounds(i, part);
	}

	public void setVisibleCount(int visible)
	{
		visibleCount = visible;
	}

	public void setActiveCount(int visible)
	{
		setVisibleCount(visible);
	}

	public void setCount(int visible)
	{
		setVisibleCount(visible);
	}

	public void setRectCount(int n)
	{
		if(n>rects.length)
		{
			int[][] grown = new int[n][];
			System.arraycopy(rects, 0, grown, 0, rectCount);
			rects = grown;
		}
		rectCount = n;
	}

	// Sets filled rectangle i, a copy of r's x, y, width and height; past the count it adds one.
	public void setRect(int i, int[] r, int colour)
	{
		if(i>=rectCount)
			setRectCount(i+1);
		rects[i] = new int[] {r[0], r[1], r[2], r[3], colour};
	}

	public void setColor(int rgb)
	{
		color = rgb;
	}

	public void setFilled(boolean filled)
	{
		this.filled = filled;
	}

	public void setAutoUpdate(boolean autoUpdate)
	{
		this.autoUpdate = autoUpdate;
	}

	// Steps each animating sprite one frame, up to its definition's last.
	public void update()
	{
		if(!autoUpdate)
			return;
		for(int i=0; i<count; i++)
			if(sprites[i][ANIMATED]==1 && sprites[i][FRAME]<Director.system.getDefinition(sprites[i][DEFINITION])[2]-1)
				sprites[i][FRAME]++;
	}

	public void paint(Graphics g)
	{
		if(filled)
		{
			g.setColor(color);
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
		int visible = visibleCount<0 || visibleCount>count ? count : visibleCount;
		for(int i=0; i<visible; i++)
			g.drawImage(Director.system.getImage(sprites[i][IMAGE]), sprites[i][X], sprites[i][Y], Graphics.TOP|Graphics.LEFT);
		for(int i=0; i<rectCount; i++)
			if(rects[i]!=null)
			{
				g.setColor(rects[i][4]);
				g.fillRect(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
			}
	}

	public void show()
	{
		setVisible(true);
	}

	public void hide()
	{
		setVisible(false);
	}

	public void release()
	{
		count = 0;
		rectCount = 0;
	}
}
