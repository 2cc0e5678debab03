package unnamed;

// A figure on a SpriteLayer (sprite 0): the hero in battle and the shop's figure, built from
// GameData by link, and the base of Enemy. tick steps its state each frame; collide tells how a
// box meets it. Frames of the hero's sprite follow LevelScene: 0 walking, 5 dashing, 7 striking,
// 8 knocked back.
public class Cursor extends SpriteLayer
{
	public static final int FREE = 0, DASH = 5, SKILL = 6, STRIKE = 7, KNOCKED = 8, THROW = 9, DYING = 11, LOST = 12;
	private static final int FIGURE = 1024;		// Figure definitions and images, one per hand rank.
	private static final int STRIKE_TICKS = 6, SKILL_TICKS = 8, THROW_TICKS = 15, STUN_TICKS = 10, DYING_TICKS = 20, SAFE_TICKS = 25;

	protected static int attack = 1;	// Damage of the player's blow: 1 + stats[2].

	public int health;
	public boolean defeated;
	public boolean invincible;
	public boolean holding;
	public int heldPower;
	public int targetIndex;
	protected int state;
	protected int shadow;
	private int timer;
	private int safeTimer;

	// Builds figure's sprite from GameData.handRank, its health from stats[6] and the player's
	// attack from stats[2]; a figure built before keeps its frame and position.
	public void link(Cursor figure)
	{
		attack = 1+GameData.stats[2];
		figure.health = GameData.stats[6];
		int look = FIGURE+GameData.handRank;
		if(figure.getCount()==0)
			figure.addImage(look, look, 0, 0, 0);
		else
			figure.setSprite(0, look, look, figure.getFrame(0), figure.getX(0), figure.getY(0));
	}

	public void tick()
	{
		update();
		if(safeTimer>0 && --safeTimer==0)
			invincible = false;
		switch(state)
		{
			case FREE:
				// LevelScene strikes by showing frame 7.
				if(getFrame(0)==STRIKE)
				{
					state = STRIKE;
					timer = STRIKE_TICKS;
				}
				break;
			case DASH:
			case LOST:
				break;
			case DYING:
				if(--timer<=0)
					state = LOST;
				break;
			default:
				if(--timer<=0)
				{
					if(getFrame(0)==STRIKE || getFrame(0)==KNOCKED || getFrame(0)==SKILL)
						setFrame(0, 0);
					state = FREE;
				}
				break;
		}
	}

	public int getState()
	{
		return state;
	}

	public boolean isBusy()
	{
		return state!=FREE && state!=DASH;
	}

	public boolean isDying()
	{
		return defeated;
	}

	public boolean isStunned()
	{
		return state==KNOCKED;
	}

	// 0 a thrown figure hits the box, 5 the skill does, 3 dashing into it, 2 it touches the body,
	// 4 it is within grab reach (half a width in front), -1 none of these.
	public int collide(int[] box)
	{
		int[] body = getBounds(0, 0);
		if(state==THROW && overlaps(reach(body, 2), box))
			return 0;
		if(state==SKILL && overlaps(reach(body, 2), box))
			return 5;
		if(overlaps(body, box))
			return state==DASH ? 3 : 2;
		if(overlaps(reach(body, 1), box))
			return 4;
		return -1;
	}

	// The box from the middle of body to widths widths further forward.
	private static int[] reach(int[] body, int widths)
	{
		return new int[] {body[0]+body[2]/2, body[1], body[2]/2+body[2]*widths, body[3]};
	}

	private static boolean overlaps(int[] a, int[] b)
	{
		return a[0]<b[0]+b[2] && b[0]<a[0]+a[2] && a[1]<b[1]+b[3] && b[1]<a[1]+a[3];
	}

	// Takes n damage, or for n 0 the player's blow and for n -1 the skill, twice that. A blow
	// stuns; damage knocks back and leaves the figure invincible for a while. A stunned or
	// defeated figure is not hit again.
	public void hurt(int n)
	{
		if(defeated || (n<=0 && state==KNOCKED))
			return;
		health -= n>0 ? n : (1-n)*attack;
		if(health<=0)
		{
			health = 0;
			defeated = true;
			state = DYING;
			timer = DYING_TICKS;
			return;
		}
		state = KNOCKED;
		timer = STUN_TICKS;
		if(n>0)
		{
			setFrame(0, KNOCKED);
			invincible = true;
			safeTimer = SAFE_TICKS;
		}
	}

	public void grab(int i)
	{
		holding = true;
		targetIndex = i;
	}

	// Throws the figure held; it strikes what it meets until onTargetDown or the throw ends.
	public void drop()
	{
		holding = false;
		state = THROW;
		timer = THROW_TICKS;
		setFrame(0, STRIKE);
	}

	public void onTargetDown()
	{
		holding = false;
		if(state==THROW)
			timer = 0;
	}

	public void startDash()
	{
		state = DASH;
		setFrame(0, DASH);
	}

	public void stopDash()
	{
		state = FREE;
		setFrame(0, 0);
	}

	public void useSkill()
	{
		state = SKILL;
		timer = SKILL_TICKS;
		setFrame(0, SKILL);
	}

	// {frame, frame, x, y} of the shadow under the figure, frame -1 when it has none.
	public int[] getShadow()
	{
		int frame = defeated ? -1 : shadow;
		return new int[] {frame, frame, getX(0), getY(0)+getHeight(0)};
	}

	public int[] getHitBox(int i, int part)
	{
		return getBounds(i, part);
	}
}
