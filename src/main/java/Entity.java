/**
 * Shared position and movement fields; every value starts at zero.
 */
public abstract class Entity {
	public int positionX = 0;
	public int positionY = 0;
	public int speed = 0;
	public int x = 0;
	public int y = 0;
	public int facing = 0;
}
