/*
 * Measures and draws text with either a table of bitmap glyphs or, when no table is set, the
 * platform's medium system font. Entries 0, 1, 2 and 6 of the glyph table double as font metrics:
 * total height, baseline, width for unknown characters, and spacing. getGlyph tries the optional
 * index first and then binary-searches the codes. The string methods copy text into one shared
 * static buffer before measuring or drawing it, and drawChars moves the pen along the axis and
 * direction chosen by the alignment flags.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GlyphFont
{
	/**
	 * Shared by every instance and only ever grown, so each string call overwrites whatever the
	 * previous call left in it.
	 */
	private static char[] charBuffer = null;
	private Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
	private boolean useColor;
	/**
	 * Compared against the graphics color masked to its low 24 bits, so it must hold no alpha
	 * byte.
	 */
	private int colorValue; //stored without alpha
	
	private Glyph[] glyphs;
	private int alignment;
	private GlyphIndex glyphLookup;
	
	
	public boolean hasGlyphs()
	{
		return glyphs != null;
	}
	
	public Glyph[] getGlyphs()
	{
		return glyphs;
	}
	
	public void setGlyphs(Glyph[] glyphs)
	{
		this.glyphs = glyphs;
		
		// A value of 0xff in entry 3 marks codes that are still stored as deltas;
		// they are summed up here into absolute codes for the binary search.
		
		if (this.glyphs != null && glyphs[3].value == 0xff)
		{
			// Clearing the marker first means a later call with the same array skips the
			// conversion instead of summing the codes a second time.
			glyphs[3].value = 0;
			
			short total = 0;
			
			for (int i = 0; i < glyphs.length; ++i)
			{
				Glyph g = glyphs[i];
				
				// Before the swap, the leadingOffset pair holds each glyph's delta. For example,
				// deltas 0x41 and 0x01 give codes 65 and 66. The swap then moves the code pair
				// into the leadingOffset fields.
				total += (g.leadingOffset << 8) + (g.leadingOffsetLow & 0xff);
				g.leadingOffset = g.code;
				g.leadingOffsetLow = g.codeLow;
				g.code = total;
			}
		}
	}
	
	
	public Glyph getGlyph(char code)
	{
		Glyph glyph = null;
		
		if (glyphs != null)
		{
			if (glyphLookup != null)
			{
				// A null result from the index is not final; the binary search below still runs.
				glyph = (Glyph)glyphLookup.lookup(code);
			}
			
			if (glyph == null)
			{
				int minimum = 0;
				int maximum = glyphs.length - 1;
				
				while (minimum <= maximum)
				{
					int middle = (minimum + maximum) >> 1;
					// Casting to char compares codes as unsigned values, matching the char
					// argument.
					char middleCode = (char)glyphs[middle].code;
					
					if (middleCode < code)
					{
						minimum = middle + 1;
					}
					else if (middleCode > code)
					{
						maximum = middle - 1;
					}
					else
					{
						return glyphs[middle];
					}
				}
			}
		}
		
		return glyph;
	}
	
	public int getBaselinePosition()
	{
		int baselineHeight = 0;
		
		if (glyphs != null)
			baselineHeight = glyphs[1].value;
		else if (font != null)
			baselineHeight = font.getBaselinePosition();
		
		return baselineHeight;
	}
	
	public boolean hasSpacing()
	{
		return getSpacing() != 0;
	}
	
	private int getSpacing()
	{
		short spacing = 0;
		
		if (glyphs != null)
			spacing = glyphs[6].value;
		
		return spacing;
	}
	
	public int getHeight()
	{
		int totalHeight = 0;
		
		if (glyphs != null)
			totalHeight = glyphs[0].value;
		else if (font != null)
			totalHeight = font.getHeight();
		
		return totalHeight;
	}
	
	public int charWidth(char character)
	{
		GlyphFont.ensureBuffer(1);
		GlyphFont.charBuffer[0] = character;
		
		return charsWidth(GlyphFont.charBuffer,0,1);
	}
	
	public int stringWidth(String str)
	{
		return stringWidthRange(str,0,str.length());
	}
	
	public int stringWidthRange(String str, int start, int length)
	{
		copyToBuffer(str,start,length);
		return charsWidth(charBuffer,0,length);
	}
	
	public int charsWidth(char[] chars, int start, int length)
	{
		int width = 0;
		
		if (glyphs != null)
		{
			int end = start + length;
			
			while (start < end)
			{
				final Glyph glyph = getGlyph(chars[start]);
				// Characters with no glyph take the width stored in entry 2.
				width += glyph != null ? glyph.advance : glyphs[2].value;
				++start;
			}
		}
		else if (length != 0 && font != null)
		{
			width = font.charsWidth(chars,start,length);
		}
		
		return width;
	}
	
	private int getLeadingOffset(char[] chars, int start)
	{
		short leadingOffset = 0;
		
		if (glyphs != null && start < chars.length)
		{
			Glyph glyph = getGlyph(chars[start]);
			
			if (glyph != null)
				leadingOffset = glyph.leadingOffset;
		}
		
		return leadingOffset;
	}
	
	// width up to the end of the last drawn glyph, corrected by a negative leading offset
	private int measureVisible(char[] chars, int start, int length, int leading)
	{
		int end;
		int measuredWidth;
		
		if (glyphs != null)
		{
			end = start + length;
			measuredWidth = 0;
			
			 int advanceSum = 0;
			
			 while (start < end)
			{
				Glyph glyph = getGlyph(chars[start]);
				
				if (glyph != null)
				{
					// Only known glyphs update the result, so trailing unknown characters add
					// nothing. For example, with advance 8, leading 1 and trailing 6, one glyph
					// gives 7 and two give 15.
					measuredWidth = advanceSum + (glyph.leadingOffset + glyph.trailingOffset);
					advanceSum += glyph.advance;
				}
				else
				{
					advanceSum += glyphs[2].value;
				}
				
				++start;
			}
			
			// A negative leading offset widens the result by its magnitude.
			if (leading < 0)
				measuredWidth -= leading;
		}
		else
		{
			measuredWidth = charsWidth(chars, start, length);
		}
		
		return measuredWidth;
	}
	
	public void drawStringRange(Graphics g, String str, int startIdx, int length, int x, int y, int anchor)
	{
		copyToBuffer(str,startIdx,length);
		drawChars(g,charBuffer,0,length,x,y,anchor);
	}
	
	public void drawString(Graphics g, String str, int x, int y, int anchor)
	{
		int length = str.length();
		copyToBuffer(str,0,length);
		drawChars(g,charBuffer,0,length,x,y,anchor);
	}
	
	public void drawChars(Graphics g, char[] chars, int start, int length, int ax, int ay, int anchor)
	{		
		int flags = glyphs != null ? alignment : 0;
		boolean vertical = Glyph.isVertical(flags);
		// Flags 3 and 6 make the pen move backwards, so the centering offset below also flips
		// sign.
		boolean reversed = (flags == 3 || flags == 6);
		
		int adjustedOriginX = ax;
		int adjustedOriginY = ay;
		
		int anchorOffsetY = 0;
		
		if ((anchor & Graphics.BASELINE) != 0)
			anchorOffsetY = getBaselinePosition();
		else if ((anchor & Graphics.BOTTOM) != 0)
			anchorOffsetY = getHeight()/*total height*/;
		
		// apply the vertical anchor offset along the axis that matches the orientation
		if (flags == 3)
			adjustedOriginY += anchorOffsetY;
		else if (flags == 5)
			adjustedOriginX += anchorOffsetY;
		else if (flags == 6)
			adjustedOriginX -= anchorOffsetY;
		else
			adjustedOriginY -= anchorOffsetY;
		
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
		{
			int leading = getLeadingOffset(chars, start);
			int textWidth = hasSpacing() ? charsWidth(chars, start, length) : measureVisible(chars, start, length, leading);
			// Graphics.HCENTER is bit 1, so centered text halves the width and right-aligned text
			// uses all of it. For example, a width of 41 centered gives 20, or -21 when reversed,
			// because the odd pixel is added back.
			int offset = textWidth >> (anchor & 1);
			if (reversed)
				offset = -(offset + (textWidth & (anchor & 1)));
			if (vertical)
				adjustedOriginY -= offset;
			else
				adjustedOriginX -= offset;
		}
		
		if (glyphs != null)
		{
			int end = start + length;
			int dim = 0;
			
			while (start < end)
			{
				Glyph glyph = getGlyph(chars[start]);
				
				if (glyph != null)
				{
					glyph.draw(g,adjustedOriginX,adjustedOriginY,flags);
					dim = glyph.advance;
				}
				else
				{
					dim = glyphs[2].value; //space width
				}
				
				if (reversed)
					dim = -dim;
				
				if (vertical)
					adjustedOriginY += dim;
				else
					adjustedOriginX += dim;
				
				++start;
			}
		}
		else
		{
			if (length != 0 && font != null)
			{
				// The font is set only when it differs from the current one.
				if (g.getFont() != font)
				{
					g.setFont(font);
				}
				
				int color = 0;
				
				if (useColor)
				{
					// The previous color is kept without alpha so it can be restored after the
					// draw.
					color = g.getColor() & 0xffffff;
					
					if (color != colorValue)
						g.setColor(colorValue);
				}
				
				g.drawChars(chars,start,length,adjustedOriginX,adjustedOriginY,Graphics.TOP|Graphics.LEFT);
				
				if (useColor && color != colorValue)
					g.setColor(color);
			}
		}
	}
	
	private static void ensureBuffer(int minSize)
	{
		if (charBuffer == null || charBuffer.length < minSize)
			charBuffer = new char[minSize];
	}
	
	private void copyToBuffer(String str, int start, int length)
	{
		ensureBuffer(length);
		str.getChars(start,start+length,charBuffer,0);
	}
}
