package unnamed;

import javax.microedition.lcdui.Graphics;

public class CountdownScene extends Scene
{
	private int timer;
	private int xPos;
	private int yOffset;
	private int startDelay;
	private int holdDelay;

	/**
	 * Leaves the delays at zero; setDelays must be called before the countdown runs.
	 */
	public CountdownScene() //for loading
	{
	}

	public CountdownScene(int start, int hold)
	{
		timer = 0;
		xPos = 0;
		yOffset = 0;
		setDelays(start, hold);

		Director.projector.setMode(4);
		for (int i = 0; i < 7; i++)
		{
			Director.projector.addSprite(i);
		}
		Director.projector.setLevel(2);
	}

	@Override
	public void update()
	{
		// State 0 builds the layer and jumps to 4; each later case then steps down by one.
		switch (state)
		{
			case 0:
				layer = new SpriteLayer();
				layer.init(3);
				layer.setMode(0);
				state = 4;
				break;
			case 1:
				show(layer);
				state--;
				break;

			case 2:
				layer.setTile(18446, 18437, 2, 0, 0);
				bounds = layer.getBounds(0, 0);
				// Centres inside the bounds. For example, top 10, size 50 and width 20 give 25.
				layer.moveTo(2, 160, bounds[1] + (bounds[3] - layer.getWidth(2)) / 2);
				state--;
				break;

			case 3:
				layer.setTile(18448, 18439, 3, 0, 0);
				bounds = layer.getBounds(0, 0);
				layer.moveTo(1, 160, bounds[1] + (bounds[3] - layer.getWidth(1)) / 2);
				state--;
				break;

			case 4:
				layer.setFrame(17409, 17408, 1, 0, 0);
				bounds = layer.getBounds(0, 0);
				
				yOffset = -bounds[1];
				
				layer.moveTo(0, xPos, yOffset);
				layer.flush(1);

				int orient = bounds[1];
				int width = bounds[3];
				bounds[1] = 240 + layer.getHeight(0);
				bounds[3] = -layer.getHeight(0);
				layer.setBounds(0, bounds, 0);

				state--;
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
	public void initView()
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
		// Text id follows the timer. For example, start 3 shows text 85, and each press shows the
		// next id.
		form.drawText(R.getText(82 + startDelay), bounds[0], bounds[1], bounds[2], bounds[3]);
		show(form);
	}

	public void setDelays(int start, int hold)
	{
		startDelay = start;
		timer = startDelay;
		holdDelay = hold;
	}

	@Override
	public void tick()
	{
		super.tick();
		if (paused)
			return;

		boolean trigger = false;
		if (Input.isPressed(15))
			trigger = true;

		if (trigger)
		{
			timer++;
			// With start 2 and hold 3, the fourth press takes the timer to 6 and ends the
			// countdown.
			if (timer > startDelay + holdDelay)
			{
				if (GameData.mode == 14)
				{
					GameData.counters[0] = 30;
					GameData.mode = 10;
					Director.scenes.advance();
				}
				else if (GameData.mode == 12)
				{
					GameData.counters[0] = 30;
					GameData.mode = 10;
					Director.scenes.advance();
				}
				else if (GameData.mode == 10)
				{
					//do nothing
				}
				else
				{
					GameData.mode = startDelay + holdDelay;
					Director.scenes.advance();
				}
				
				// Runs for every mode, including 10, so the press that ended the countdown is not
				// seen again.
				Input.consume((short) 45);
			}
			else
			{
				form.drawText(R.getText(82 + timer), bounds[0], bounds[1], bounds[2], bounds[3]);
			}
		}
	}
	
}
