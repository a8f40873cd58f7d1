/*
 * Mutable pixel pair; GameScreen keeps a sprite's position before its last move in it.
 */
package garden.of.love;

public final class Point {
	
	int x;
	int y;
	
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
		
	}
}
