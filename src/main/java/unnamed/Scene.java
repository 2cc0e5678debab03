package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// A screen of the game. It loads one step per update: runIntro until introStep is back to 0,
// runMenu until menuStep is back to 0, then buildDialog once; until then it stays paused. Once
// loaded, update steps its widgets, and the engine draws them, lowest layer first, before paint.
public abstract class Scene
{
	protected int introStep;
	protected int menuStep;
	protected int frameTime;
	protected boolean paused;
	protected Strings texts = Director.textTable;

	private Vector layers = new Vector();
	private int loadStage;				// 0 intro, 1 menu, 2 dialog, 3 loaded.

	public Scene()
	{
		frameTime = Director.engine.getDelay();
		paused = true;
	}

	public abstract void runIntro();

	public void runMenu()
	{
	}

	public abstract void buildDialog();

	public abstract void paint(Graphics g);

	public void onExit()
	{
	}

	public void update()
	{
		switch(loadStage)
		{
			case 0:
				runIntro();
				if(introStep==0)
					loadStage++;
				break;
			case 1:
				runMenu();
				if(menuStep==0)
					loadStage++;
				break;
			case 2:
				buildDialog();
				loadStage++;
				paused = false;
				break;
			default:
				for(int i=0; i<layers.size(); i++)
					((Widget)layers.elementAt(i)).update();
				break;
		}
	}

	public boolean isLoaded()
	{
		return loadStage==3;
	}

	public void addLayer(Widget widget)
	{
		layers.addElement(widget);
		arrangeLayers();
	}

	// Sorts the widgets by layer, keeping the order in which equal layers were added.
	public void arrangeLayers()
	{
		for(int i=1; i<layers.size(); i++)
		{
			Widget widget = (Widget)layers.elementAt(i);
			int j = i;
			while(j>0 && ((Widget)layers.elementAt(j-1)).getLayer()>widget.getLayer())
				j--;
			layers.removeElementAt(i);
			layers.insertElementAt(widget, j);
		}
	}

	public void drawLayers(Graphics g)
	{
		if(!isLoaded())
			return;
		for(int i=0; i<layers.size(); i++)
		{
			Widget widget = (Widget)layers.elementAt(i);
			if(widget.isVisible())
				widget.paint(g);
		}
	}

	public void refresh()
	{
		Director.engine.repaint();
	}

	public void pause()
	{
		paused = true;
	}

	public void resume()
	{
		if(isLoaded())
			paused = false;
	}

	public void shutdown()
	{
		onExit();
		for(int i=0; i<layers.size(); i++)
			((Widget)layers.elementAt(i)).release();
		layers.removeAllElements();
	}
}
