package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

// One text table: the resource /text/<id>.txt, a line "<number> <text>" for each text.
public class Strings
{
	private Hashtable texts = new Hashtable();

	public Strings(int id)
	{
		InputStream in = Strings.class.getResourceAsStream("/text/"+id+".txt");
		if(in==null)
			throw new IllegalArgumentException("no text table "+id);
		try
		{
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do
			{
				c = reader.read();
				if(c==-1 || c=='\n')
				{
					addLine(line.toString());
					line.setLength(0);
				}
				else if(c!='\r')
					line.append((char)c);
			}
			while(c!=-1);
			reader.close();
		}
		catch(IOException e)
		{
			throw new IllegalArgumentException("text table "+id+": "+e);
		}
	}

	private void addLine(String line)
	{
		int space = line.indexOf(' ');
		if(space>0)
			texts.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space+1));
	}

	// The text with that number, or "" when the table has none.
	public String get(int id)
	{
		String text = (String)texts.get(new Integer(id));
		return text!=null ? text : "";
	}
}
