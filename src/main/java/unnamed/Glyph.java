package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One entry of a GlyphFont table: a character's cell in the font image and its metrics. Entries
// 0, 1, 2, 3 and 6 of a table hold metrics in value instead (see GlyphFont).
public class Glyph
{
	public short value;
	public short code;
	public short leadingOffset;
	public short trailingOffset;	// The visible width of the cell.
	public short advance;
	public byte codeLow;
	public byte leadingOffsetLow;

	public Image image;
	public int cellX;
	public int cellY;
	public int height;

	// Transforms 4-7 (javax.microedition.lcdui.game.Sprite's) turn the text on its side.
	public static boolean isVertical(int flags)
	{
		return (flags&4)!=0;
	}

	// Draws the cell, moved by the leading offset along the line, with pen position x, y.
	public void draw(Graphics g, int x, int y, int flags)
	{
		if(isVertical(flags))
			y += leadingOffset;
		else
			x += leadingOffset;
		g.drawRegion(image, cellX, cellY, trailingOffset, height, flags, x, y, Graphics.TOP|Graphics.LEFT);
	}
}
