/*
 * Paints widgets onto a 320×240 image that setUp clears to black, then reads pixels back to check
 * where drawing landed. pixel returns one colour as 0xRRGGBB, and drawnIn reports whether any
 * pixel in a rectangle is not black. Emulator.start runs before each test, as the sprite test
 * stores images in Director.system.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

// SpriteLayer, Form, Menu and GlyphFont, drawn into an image and read back.
public class WidgetTest
{
	private Image screen;
	private Graphics g;

	@Before
	public void setUp() throws Exception
	{
		Emulator.start(false);
		screen = Image.createImage(320, 240);
		g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
	}

	private int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masking drops the alpha byte, so a red fill reads back as 0xff0000.
		return rgb[0]&0xffffff;
	}

	// Whether anything but black was drawn in the rectangle.
	private boolean drawnIn(int x, int y, int width, int height)
	{
		int[] rgb = new int[width*height];
		screen.getRGB(rgb, 0, width, x, y, width, height);
		for(int i=0; i<rgb.length; i++)
			if((rgb[i]&0xffffff)!=0)
				return true;
		return false;
	}

	private static Image filled(int width, int height, int rgb)
	{
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, width, height);
		return image;
	}

	@Test
	public void spriteBoundsVisibleCountAnimationAndRects()
	{
		SpriteLayer layer = new SpriteLayer();
		layer.setCapacity(1);
		layer.addImage(2052, 2048, 0, 0, 0);
		layer.addAnimation(2053, 2049, 0, 0, 0);
		layer.setPosition(0, 30, 40);
		layer.setFrame(0, 9);
		// With sprite 0 at (30,40), argument 2 gives y 40+2*12 = 64, one 12-pixel step per
		// increment, matching the 120×12 size.
		assertArrayEquals(new int[] {30, 40+2*12, 120, 12, 0}, layer.getBounds(0, 2));
		// Five updates move animated sprite 1 to frame 2; once auto update is off, a further
		// update leaves the frame set to 0 unchanged.
		for(int i=0; i<5; i++)
			layer.update();
		assertEquals(2, layer.getFrame(1));
		layer.setAutoUpdate(false);
		layer.setFrame(1, 0);
		layer.update();
		assertEquals(0, layer.getFrame(1));

		Director.system.images.put(new Integer(2048), filled(120, 12, 0xff0000));
		Director.system.images.put(new Integer(2049), filled(120, 12, 0x00ff00));
		layer.setPosition(1, 30, 100);
		// With a visible count of 1, sprite 0 paints red at (31,41) while sprite 1 at (30,100)
		// stays black; rect 1 still paints blue at (205,205).
		layer.setVisibleCount(1);
		layer.setRectCount(0);
		layer.setRect(1, new int[] {200, 200, 10, 10}, 0x0000ff);
		layer.paint(g);
		assertEquals(0xff0000, pixel(31, 41));
		assertEquals(0, pixel(31, 101));
		assertEquals(0x0000ff, pixel(205, 205));
		// Once filled, the set colour covers (300,5), a point no sprite or rect reaches.
		layer.setColor(0x123456);
		layer.setFilled(true);
		layer.paint(g);
		assertEquals(0x123456, pixel(300, 5));
	}

	@Test
	public void formLabelsFollowTheLastOneWrittenAndTheVisibleCount()
	{
		Form form = new Form();
		form.setItemCount(3);
		form.setItemStyle(0, 4);
		form.setTextId(24, 0, 0, 100, 20);
		form.setText("b", 0, 30, 100, 20);
		form.setItemText(0, "a");
		form.setText("c", 0, 30, 100, 20);
		form.addItem("d", 0, 60);
		assertArrayEquals(new String[] {"a", "c", "d"}, form.labels);
		// With two items visible, item 0 in style 4 draws only in the right half of its 100-pixel
		// box, item 1 draws at y 30, and item 2 at y 60 is not painted.
		form.setVisibleCount(2);
		form.paint(g);
		assertTrue(drawnIn(50, 0, 50, 20));
		assertFalse(drawnIn(0, 0, 50, 20));
		assertTrue(drawnIn(0, 30, 100, 20));
		assertFalse(drawnIn(0, 55, 320, 185));
	}

	@Test
	public void oneBoxTextWrapsInsideItsRectangle()
	{
		Form form = new Form();
		StringBuffer text = new StringBuffer();
		for(int i=0; i<30; i++)
			text.append("[0:").append(64+i).append("] ");
		text.append("[0:99]_longer_than_any_line_of_the_box_can_hold_at_all");
		// Thirty texts and a word wider than the box must wrap into lines no wider than 150;
		// joined without spaces they equal the input, so wrapping only drops spaces and splits
		// words.
		form.setStyle(2);
		form.setText(text.toString(), 0, 160, 150, 80);
		StringBuffer joined = new StringBuffer();
		for(int i=0; i<form.lines.length; i++)
		{
			assertTrue(form.font.stringWidth(form.lines[i])<=150);
			joined.append(form.lines[i]);
		}
		assertTrue(form.lines.length>6);
		assertEquals(text.toString().replace(" ", ""), joined.toString().replace(" ", ""));
		form.paint(g);
		assertTrue(drawnIn(0, 160, 150, 20));
		assertFalse(drawnIn(150, 0, 170, 240));
		assertFalse(drawnIn(0, 0, 150, 160));
	}

	@Test
	public void menuCentresItsBoxAroundTextAndButtons()
	{
		Menu menu = new Menu();
		menu.setIcon(19, 0, 0);
		menu.setText("[0:20]");
		menu.setButtonCount(1);
		menu.setButtons(new int[] {21});
		// One line and one button give a box 120 wide centred on x 160, so box[0] is 100; the
		// button row starts one line height plus 6 below the box top, between x 140 and 180.
		menu.layout();
		menu.setCentered(true);
		int[] box = menu.box;
		int lineHeight = menu.font.getHeight();
		assertEquals(1, menu.lines.length);
		assertEquals(120, box[2]);
		assertEquals(160, box[0]+box[2]/2);
		menu.paint(g);
		assertTrue(drawnIn(box[0], box[1], box[2], lineHeight));
		assertTrue(drawnIn(140, box[1]+lineHeight+6, 40, lineHeight));
		assertEquals(0, pixel(5, 5));
		menu.setText("[0:46] [0:47] [0:48] [0:49] [0:50] [0:51] [0:52] [0:53] [0:54] [0:55]");
		assertTrue(menu.lines.length>1);
		assertEquals(160, menu.box[0]+menu.box[2]/2);
	}

	@Test
	public void glyphFontSumsItsDeltasOnceAndDrawsEachCell()
	{
		Glyph[] table = new Glyph[9];
		short[] metrics = {10, 8, 4, 0xff, 0, 0, 0};
		for(int i=0; i<9; i++)
		{
			table[i] = new Glyph();
			if(i<7)
				table[i].value = metrics[i];
		}
		Image cells = filled(20, 10, 0xffffff);
		Graphics cellGraphics = cells.getGraphics();
		cellGraphics.setColor(0xff0000);
		cellGraphics.fillRect(10, 0, 10, 10);
		// setGlyphs runs twice, yet the codes end at 65 and 66: the deltas 0x41 and 1 add up only
		// once, 65+1 = 66, and B's leading offset is its delta 1.
		short[] deltas = {0x41, 1};
		short[] advances = {6, 7};
		for(int i=0; i<2; i++)
		{
			Glyph glyph = table[7+i];
			glyph.leadingOffsetLow = (byte)deltas[i];
			glyph.code = 1;
			glyph.trailingOffset = 5;
			glyph.advance = advances[i];
			glyph.image = cells;
			glyph.cellX = i*10;
			glyph.height = 10;
		}
		GlyphFont font = new GlyphFont();
		GlyphFont system = new GlyphFont();
		font.setGlyphs(table);
		font.setGlyphs(table);
		assertEquals(65, table[7].code);
		assertEquals(66, table[8].code);
		assertEquals(1, table[8].leadingOffset);
		// A advances 6, Z has no glyph and adds 4, and B advances 7, giving 17.
		assertEquals(6+4+7, font.stringWidth("AZB"));
		assertEquals(10, font.getHeight());
		assertEquals(system.stringWidth("AB"), javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM).stringWidth("AB"));
		font.drawString(g, "AB", 100, 50, Graphics.TOP|Graphics.RIGHT);
		// Right-aligned at 100: the width runs to the end of B's cell, 6+1+5 = 12.
		assertEquals(0xffffff, pixel(89, 50));
		assertEquals(0, pixel(88, 50));
		// B's cell is the red half of the image (cellX 10), so its pixels are red, while A's white
		// cell starts at x 89.
		assertEquals(0xff0000, pixel(95, 55));
		assertEquals(0, pixel(100, 50));
		g.setColor(0x00ff00);
		// A font with no glyphs set measures text like the medium plain system font and draws in
		// the colour set on the Graphics.
		system.drawString(g, "AB", 10, 200, Graphics.TOP|Graphics.LEFT);
		assertTrue(drawnIn(10, 200, system.stringWidth("AB"), system.getHeight()));
	}
}
