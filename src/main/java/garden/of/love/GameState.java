/*
 * Holds one static game state, starting at READY, shared by the game loop and the countdown timer.
 */
package garden.of.love;

final class GameState {
	static final int READY = 2;
	static final int PLAY = 3;
	static final int TIMEUP = 7;
	static final int VICTORY = 8;

	private static int state = READY;
	
    public static void setState(int state) {
        GameState.state = state;
    }
    public static int getState() {
        return state;
    }
}
