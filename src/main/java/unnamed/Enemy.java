package unnamed;

// A battle enemy: health, power and experience grow with the rank, stats[8]. Grabbed by the hero
// it is stunned until reset brings it back, at full health, for a respawn.
public class Enemy extends Cursor
{
	public int power;
	public int experience;
	private int fullHealth;
	private boolean held;

	public Enemy()
	{
		int rank = GameData.stats[8];
		fullHealth = 2+rank;
		health = fullHealth;
		power = 1+rank/5;
		experience = 4+rank*2;
		// Its shadow frame sets the gauge needed to grab it: 13 for power 1, 18 for 2, 23 above.
		shadow = 5+Math.min(power, 3);
	}

	// Marks it as the one the hero holds.
	public void grab(int i)
	{
		held = true;
	}

	public boolean isStunned()
	{
		return held || super.isStunned();
	}

	public void reset()
	{
		health = fullHealth;
		defeated = false;
		held = false;
		state = FREE;
		setFrame(0, 0);
	}
}
