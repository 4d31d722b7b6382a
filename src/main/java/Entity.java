/**
 * Shared position, movement and money fields; every value starts at zero.
 */
public abstract class Entity {
	public int positionX = 0;
	public int positionY = 0;
	public int speed = 0;
	public int direction = 0;
	public int score = 0;
	public int money = 0;
}
