package unnamed;

import java.util.Hashtable;

// Finds a table's Glyph by character without GlyphFont's binary search.
public class GlyphIndex
{
	private Hashtable glyphs = new Hashtable();

	public GlyphIndex(Glyph[] table)
	{
		for(int i=0; i<table.length; i++)
			glyphs.put(new Character((char)table[i].code), table[i]);
	}

	public Object lookup(char code)
	{
		return glyphs.get(new Character(code));
	}
}
