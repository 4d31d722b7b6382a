/**
 * Extends Entity with six integer player counters, all starting at zero.
 */
public class Player3 extends Entity {
	public int cash = 0;
	public int properties = 0;
	public int rank = 0;
	public int jailTurns = 0;
	public int stepCount = 0;
	public int previousOwner = 0;
}
