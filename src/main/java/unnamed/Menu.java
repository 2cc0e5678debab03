package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A box with an icon at its top, its text wrapped below and a row of buttons, whose labels are
// text ids; layout sizes the box from them, centred on the screen when asked. A modal menu shades
// the screen behind it.
public class Menu extends Form
{
	private static final int ICON = 2052, ICON_IMAGE = 2048;
	private static final int PAD = 6, WIDEST = 300;
	private static Image shade;

	private SpriteLayer icon = new SpriteLayer();
	private int[] frame;		// The box: {x, y, width, height}.
	private int iconHeight;
	private int buttonsY;

	// Sizes the box to the text, at most WIDEST wide, and to the buttons, then wraps the text.
	public void layout()
	{
		String[] names = buttonNames();
		int width = font.stringWidth(text!=null ? text : "");
		int buttonsWidth = 0;
		for(int i=0; i<names.length; i++)
			buttonsWidth += font.stringWidth(names[i])+2*PAD;
		width = Math.min(Math.max(width, buttonsWidth), WIDEST-2*PAD);
		icon.release();
		iconHeight = 0;
		if(iconFrame>=0)
		{
			icon.addImage(ICON, ICON_IMAGE, iconFrame, 0, 0);
			iconHeight = icon.getHeight(0);
			width = Math.max(width, icon.getWidth(0)+iconX);
		}
		box = new int[] {0, 0, width, 0};
		super.layout();
		box[3] = lines.length*font.getHeight();
		int height = PAD+iconY+iconHeight+box[3]+(names.length>0 ? PAD+font.getHeight() : 0)+PAD;
		frame = new int[] {0, 0, width+2*PAD, height};
		if(centered)
		{
			frame[0] = (320-frame[2])/2;
			frame[1] = (240-frame[3])/2;
		}
		icon.setPosition(0, frame[0]+PAD+iconX, frame[1]+PAD+iconY);
		box[0] = frame[0]+PAD;
		box[1] = frame[1]+PAD+iconY+iconHeight;
		buttonsY = box[1]+box[3]+PAD;
	}

	// Centring set after layout lays the box out again, as text set with Form.setText does.
	public void setCentered(boolean centered)
	{
		this.centered = centered;
		if(frame!=null)
			layout();
	}

	private String[] buttonNames()
	{
		String[] names = new String[buttons.length];
		for(int i=0; i<names.length; i++)
			names[i] = Director.textTable.get(buttons[i]);
		return names;
	}

	public void paint(Graphics g)
	{
		if(frame==null)
			return;
		if(modal)
		{
			if(shade==null)
			{
				int[] pixels = new int[320*240];
				for(int i=0; i<pixels.length; i++)
					pixels[i] = 0x80000000;
				shade = Image.createRGBImage(pixels, 320, 240, true);
			}
			g.drawImage(shade, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		g.setColor(0x203050);
		g.fillRect(frame[0], frame[1], frame[2], frame[3]);
		g.setColor(0xffffff);
		g.drawRect(frame[0], frame[1], frame[2]-1, frame[3]-1);
		if(iconFrame>=0)
			icon.paint(g);
		super.paint(g);
		String[] names = buttonNames();
		for(int i=0; i<names.length; i++)
			drawIn(g, names[i], new int[] {frame[0]+frame[2]*i/names.length, buttonsY, frame[2]/names.length, font.getHeight()}, 3);
	}

	public void release()
	{
		super.release();
		icon.release();
		frame = null;
	}
}
