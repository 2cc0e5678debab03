package unnamed;

import javax.microedition.lcdui.Graphics;

public class CountdownScene extends Scene
{
	private int page;
	private int xPos;
	private int yOffset;
	private int firstPage;
	private int extraPages;
	private SpriteLayer layer;
	private int[] bounds = new int[5];
	private Form form;

	/**
	 * Leaves the pages at zero; setPages must be called before the scene runs.
	 */
	public CountdownScene() //for loading
	{
	}

	public CountdownScene(int first, int extra)
	{
		page = 0;
		xPos = 0;
		yOffset = 0;
		setPages(first, extra);

		Director.system.selectMusic(4);
		for (int i = 0; i < 7; i++)
		{
			Director.system.loadResource(i);
		}
		Director.system.loadResource(2);
	}

	@Override
	public void runIntro()
	{
		// State 0 builds the layer and jumps to 4; each later case then steps down by one.
		switch (introStep)
		{
			case 0:
				layer = new SpriteLayer();
				layer.setCapacity(3);
				layer.setRectCount(0);
				introStep = 4;
				break;
			case 1:
				addLayer(layer);
				introStep--;
				break;

			case 2:
				layer.addAnimation(18446, 18437, 2, 0, 0);
				bounds = layer.getBounds(0, 0);
				// Centres inside the bounds. For example, top 10, size 50 and width 20 give 25.
				layer.setPosition(2, 160, bounds[1] + (bounds[3] - layer.getWidth(2)) / 2);
				introStep--;
				break;

			case 3:
				layer.addAnimation(18448, 18439, 3, 0, 0);
				bounds = layer.getBounds(0, 0);
				layer.setPosition(1, 160, bounds[1] + (bounds[3] - layer.getWidth(1)) / 2);
				introStep--;
				break;

			case 4:
				layer.addImage(17409, 17408, 1, 0, 0);
				bounds = layer.getBounds(0, 0);
				
				yOffset = -bounds[1];
				
				layer.setPosition(0, xPos, yOffset);
				layer.setAutoUpdate(true);

				bounds[1] = 240 + layer.getHeight(0);
				bounds[3] = -layer.getHeight(0);
				layer.setRect(0, bounds, 0);

				introStep--;
				break;
		}
	}

	@Override
	public void paint(Graphics g)
	{

	}

	@Override
	public void onExit()
	{
	}

	@Override
	public void buildDialog()
	{
		form = new Form();
		bounds = layer.getBounds(0, 0);
		bounds[1] = 240 + layer.getHeight(0);
		bounds[3] = -layer.getHeight(0);

		// Clips the text box so it ends at x 320.
		if (bounds[0] + bounds[2] > 320)
		{
			bounds[2] = 320 - bounds[0];
		}
		form.setAlpha(2);
		// Text id follows the page. For example, page 3 shows text 85, and each press shows the
		// next id.
		form.drawText(texts.get(82 + firstPage), bounds[0], bounds[1], bounds[2], bounds[3]);
		addLayer(form);
	}

	public void setPages(int first, int extra)
	{
		firstPage = first;
		page = firstPage;
		extraPages = extra;
	}

	@Override
	public void update()
	{
		super.update();
		if (paused)
			return;

		if (Input.pressed(15))
		{
			page++;
			// With first page 2 and 3 extra pages, the fourth press takes the page to 6 and ends
			// the scene.
			if (page > firstPage + extraPages)
			{
				if (GameData.storyStage == 14)
				{
					GameData.stats[0] = 30;
					GameData.storyStage = 10;
					Director.storage.saveState();
				}
				else if (GameData.storyStage == 12)
				{
					GameData.stats[0] = 30;
					GameData.storyStage = 10;
					Director.storage.saveState();
				}
				else if (GameData.storyStage == 10)
				{
					//do nothing
				}
				else
				{
					GameData.storyStage = firstPage + extraPages;
					Director.storage.saveState();
				}
				
				// Runs for every stage, including 10, so the press that ended the countdown is not
				// seen again.
				Input.changeScene((short) 45);
			}
			else
			{
				form.drawText(texts.get(82 + page), bounds[0], bounds[1], bounds[2], bounds[3]);
			}
		}
	}
	
}
