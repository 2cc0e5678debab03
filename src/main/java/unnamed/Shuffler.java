package unnamed;

// Orders LevelScene's draw rows, {sprite, y}, by y.
public class Shuffler
{
	// Sorts the first n rows by column 1, ascending, keeping equal rows in order; returns rows.
	public int[][] sort(int[][] rows, int n)
	{
		for(int i=1; i<n; i++)
		{
			int[] row = rows[i];
			int j = i;
			while(j>0 && rows[j-1][1]>row[1])
			{
				rows[j] = rows[j-1];
				j--;
			}
			rows[j] = row;
		}
		return rows;
	}
}
