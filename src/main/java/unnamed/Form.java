package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Text drawn with GlyphFont: either numbered labels, each at a point or in a rectangle with a
// style, or, on a form without labels, one text box wrapped to its width. Setting text with a
// rectangle on a labelled form fills the label after the last one written.
public class Form extends Widget
{
	// Style s picks COLOURS[s] and ALIGNMENTS[s]; any other style is style 0.
	private static final int[] COLOURS = {0xffffff, 0xffdd44, 0xffffff, 0xffdd44, 0xffffff, 0xff4444, 0xffffff};
	private static final int[] ALIGNMENTS = {Graphics.LEFT, Graphics.LEFT, Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT, Graphics.RIGHT, Graphics.HCENTER};

	protected GlyphFont font = new GlyphFont();
	protected String[] labels = new String[0];
	private int[][] places = new int[0][];	// {x, y, width, height}, width -1 for a point.
	private int[] styles = new int[0];
	private int next;
	protected int visibleCount = -1;		// -1 shows them all.

	// The one text box, also Menu's text.
	protected String text;
	protected int[] box;
	protected int style;
	protected String[] lines = new String[0];

	// Menu's parts.
	protected int iconFrame = -1;
	protected int iconX;
	protected int iconY;
	protected int[] buttons = new int[0];
	protected boolean centered;
	protected boolean modal;

	public void setItemCount(int n)
	{
		labels = new String[n];
		places = new int[n][];
		styles = new int[n];
		next = 0;
	}

	public void setLineCount(int n)
	{
		setItemCount(n);
	}

	public void allocate(int n)
	{
		setItemCount(n);
	}

	public void setItemStyle(int i, int s)
	{
		styles[i] = s;
	}

	public void setLineStyle(int i, int s)
	{
		setItemStyle(i, s);
	}

	public void setLabelStyle(int i, int s)
	{
		setItemStyle(i, s);
	}

	// Sets the next label at a point.
	public void addItem(String text, int x, int y)
	{
		setItem(next, text, x, y, -1, -1);
	}

	public void addLine(String text, int x, int y)
	{
		addItem(text, x, y);
	}

	public void setTextAt(String text, int x, int y)
	{
		addItem(text, x, y);
	}

	public void setItem(int i, String text, int x, int y, int width, int height)
	{
		places[i] = new int[] {x, y, width, height};
		setItemText(i, text);
	}

	public void setLine(int i, String text, int x, int y, int width, int height)
	{
		setItem(i, text, x, y, width, height);
	}

	public void setLabelAt(int i, String text, int x, int y, int width, int height)
	{
		setItem(i, text, x, y, width, height);
	}

	public void setItemText(int i, String text)
	{
		labels[i] = text;
		next = i+1;
	}

	public void setLine(int i, String text)
	{
		setItemText(i, text);
	}

	public void setLabel(int i, String text)
	{
		setItemText(i, text);
	}

	// Sets the text box, or on a labelled form the next label, to text in that rectangle.
	public void setText(String text, int x, int y, int width, int height)
	{
		if(labels.length>0)
			setItem(next, text, x, y, width, height);
		else
		{
			box = new int[] {x, y, width, height};
			setText(text);
		}
	}

	public void setTextId(int id, int x, int y, int width, int height)
	{
		setText(Director.textTable.get(id), x, y, width, height);
	}

	public void setWrappedText(String text, int x, int y, int width, int height)
	{
		setText(text, x, y, width, height);
	}

	public void drawText(String text, int x, int y, int width, int height)
	{
		setText(text, x, y, width, height);
	}

	public void setText(String text)
	{
		this.text = text;
		layout();
	}

	public void setStyle(int s)
	{
		style = s;
	}

	public void setAlpha(int s)
	{
		setStyle(s);
	}

	public void setTextStyle(int s)
	{
		setStyle(s);
	}

	public void setVisibleCount(int visible)
	{
		visibleCount = visible;
	}

	public void setIcon(int frame, int x, int y)
	{
		iconFrame = frame;
		iconX = x;
		iconY = y;
	}

	public void setButtonCount(int n)
	{
		buttons = new int[n];
	}

	public void setButtons(int[] textIds)
	{
		System.arraycopy(textIds, 0, buttons, 0, buttons.length);
	}

	public void setCentered(boolean centered)
	{
		this.centered = centered;
	}

	public void setModal(boolean modal)
	{
		this.modal = modal;
	}

	// Wraps the text to the width of its box.
	public void layout()
	{
		if(text!=null && box!=null)
			lines = wrap(text, box[2]);
	}

	// Breaks text into lines no wider than width: at spaces where it can, inside a word where a
	// word alone is wider, and at every newline.
	public String[] wrap(String text, int width)
	{
		Vector found = new Vector();
		int start = 0;
		while(start<text.length())
		{
			int end = start;
			int space = -1;
			while(end<text.length() && text.charAt(end)!='\n' && font.stringWidthRange(text, start, end-start+1)<=width)
			{
				if(text.charAt(end)==' ')
					space = end;
				end++;
			}
			if(end<text.length() && text.charAt(end)!='\n')
				end = space>start ? space : Math.max(end, start+1);
			found.addElement(text.substring(start, end));
			start = end;
			if(start<text.length() && (text.charAt(start)==' ' || text.charAt(start)=='\n'))
				start++;
		}
		String[] wrapped = new String[found.size()];
		found.copyInto(wrapped);
		return wrapped;
	}

	protected static int colourOf(int s)
	{
		return s>=0 && s<COLOURS.length ? COLOURS[s] : COLOURS[0];
	}

	protected static int alignmentOf(int s)
	{
		return s>=0 && s<ALIGNMENTS.length ? ALIGNMENTS[s] : ALIGNMENTS[0];
	}

	// Draws text in the rectangle {x, y, width, height}, aligned by style and centred in height;
	// a width below 0 makes x, y the point the text is aligned at.
	protected void drawIn(Graphics g, String text, int[] place, int s)
	{
		int align = alignmentOf(s);
		int x = place[0];
		int y = place[1];
		if(place[2]>=0)
		{
			x += align==Graphics.HCENTER ? place[2]/2 : align==Graphics.RIGHT ? place[2] : 0;
			y += (place[3]-font.getHeight())/2;
		}
		g.setColor(colourOf(s));
		font.drawString(g, text, x, y, Graphics.TOP|align);
	}

	public void paint(Graphics g)
	{
		if(box!=null)
		{
			int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
			g.clipRect(box[0], box[1], box[2], box[3]);
			for(int i=0; i<lines.length; i++)
				drawIn(g, lines[i], new int[] {box[0], box[1]+i*font.getHeight(), box[2], font.getHeight()}, style);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		int visible = visibleCount<0 || visibleCount>labels.length ? labels.length : visibleCount;
		for(int i=0; i<visible; i++)
			if(labels[i]!=null && places[i]!=null)
				drawIn(g, labels[i], places[i], styles[i]);
	}

	public void update()
	{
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
		for(int i=0; i<labels.length; i++)
			labels[i] = null;
		text = null;
		lines = new String[0];
	}
}
