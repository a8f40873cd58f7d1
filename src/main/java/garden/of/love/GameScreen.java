/*
 * Runs the board game on a GameCanvas. Construction fills an 8 by 10 grid of TaskScreen cells from
 * TaskBundle and stacks the sprites over the tiled map in a LayerManager. The run loop passes
 * about every 200 ms and acts on the global GameState. In READY it moves the active sprite one
 * 24-pixel step per key and repaints the path tiles, and landing on a task cell switches to PLAY.
 * PLAY shows that cell's TaskScreen, TIMEUP either hands the turn to the other sprite or sends the
 * current one back, and VICTORY shows a closing screen and ends the loop.
 */
package garden.of.love;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen extends GameCanvas implements Runnable {

	private Display display;
	private Displayable returnScreen;

	private LayerManager layers;
	private TiledLayer board;
	private GameSprites spriteSet;
	private Sprite mainSprite;
	private Sprite altSprite;
	/**
	 * The sprite that keys move; TIMEUP swaps it between mainSprite and altSprite.
	 */
	private Sprite activeSprite;

	/**
	 * Task cells indexed [column 0..7][row 0..9]; board column 4 has no cell, so board columns 5
	 * to 8 map to indices 4 to 7.
	 */
	private TaskScreen[][] cells;

	/**
	 * Ends the run loop when set; it is checked once per pass.
	 */
	boolean finished;

	/**
	 * Sprite position before its last successful move, written by tryMove and used by TIMEUP to
	 * send the sprite back.
	 */
	private Point startPos;

	private Command backCommand;

	private GameScreen() {
		// Passing true suppresses key events for game actions, so movement is read by polling
		// getKeyStates in run.
		super(true);
		try {
			setFullScreenMode(true);
			initLayers();
		} catch (IOException e) {
			// A failed load is only printed, leaving the screen partly built.
			e.printStackTrace();
		}
	}

	/**
	 * display and returnScreen are needed by the VICTORY branch and by keyReleased.
	 */
	GameScreen(Display display, Displayable returnScreen) {
		this();
		this.returnScreen = returnScreen;
		this.display = display;
	}

	/**
	 * Maps the active sprite's pixel position to its task cell. The row is y/24, and rows 10 and
	 * beyond, such as the start row, have no cell. Columns above 3 shift down one to skip the
	 * empty board column 4. Example: the start position (158, 260) gives row 10 and so null, while
	 * (158, 236) gives row 9 and column 6 - 1 = 5.
	 */
	private TaskScreen currentCell() {
		int indexX;
		int indexY = activeSprite.getY() / 24;
		if (indexY >= 10)
			return null;
		if ((indexX = activeSprite.getX() / 24) > 3)
			indexX--;
		return cells[indexX][indexY];
	}

	private void initLayers() throws IOException {
		// Loads the task table and row counts, which pickTask below reads, so this must come
		// first.
		TaskBundle.initialize();
		backCommand = new Command("Back", Command.BACK, 0);
		addCommand(backCommand);

		cells = new TaskScreen[8][10];
		// j is the column and i the grid row counted from the top; task row 9 - i puts row 0 tasks
		// at the bottom and row 9 at the top. Columns 0 to 3 take M tasks and 4 to 7 take F tasks,
		// and each pick removes its task from the bundle so no task repeats on the board.
		for (int j = 0; j < 8; j++)
			for (int i = 0; i < 10; i++)
				if (j > 3)
					this.cells[j][i] = 
						TaskBundle.pickTask(10 - (i+1), j, 'F');
				else
					this.cells[j][i] = 
						TaskBundle.pickTask(10 - (i+1), j, 'M');

		spriteSet = new GameSprites();

		layers = new LayerManager();

		// LayerManager.append adds each layer below those already present, so the sprites paint
		// over the map layer appended last.
		spriteSet.getAltSprite().setPosition(62, 260);
		spriteSet.getAltSprite().setVisible(true);
		layers.append(spriteSet.getAltSprite());
		spriteSet.getGoalSprite().setPosition(110, 16);
		spriteSet.getGoalSprite().setVisible(true);
		layers.append(spriteSet.getGoalSprite());
		spriteSet.getMainSprite().setPosition(158, 260);
		spriteSet.getMainSprite().setVisible(true);
		layers.append(spriteSet.getMainSprite());

		spriteSet.getMapLayer().setPosition(0, 0);
		spriteSet.getMapLayer().setVisible(true);
		layers.append(spriteSet.getMapLayer());

		board = spriteSet.getMapLayer();
		mainSprite = spriteSet.getMainSprite();
		altSprite = spriteSet.getAltSprite();

		activeSprite = mainSprite;

		// Paints the first frame before the run loop starts.
		Graphics g = getGraphics();
		layers.paint(g, 0, 0);
		flushGraphics(0, 0, getWidth(), getHeight());
	}

	public final void run() {

		try {

			int keyStates;
			boolean moved = false;

			Graphics graphCache = getGraphics();

			while (!finished)
			{

				// While a TaskScreen or any other screen is current, nothing is updated or
				// painted, so the game waits there.
				if (this.isShown()) 
				{

					// Read before the switch, so PLAY and TIMEUP act on the cell the sprite stood
					// on at the start of this pass.
					TaskScreen taskCell = currentCell();

					switch (GameState.getState())
					{
					case GameState.READY:
						// Only one direction is taken per pass, in the order left, right, up,
						// down. Frames 3, 1, 0 and 2 face the move, and with no key pressed the
						// sprite just animates.
						keyStates = getKeyStates();
						moved = false;
						if ((keyStates & LEFT_PRESSED) != 0) {
							moved = tryMove(-24, 0);
							if (moved)
								activeSprite.setFrame(3);
						} 
						else if ((keyStates & RIGHT_PRESSED) != 0) {
							moved = tryMove(24, 0);
							if (moved)
								activeSprite.setFrame(1);
						}
						else if ((keyStates & UP_PRESSED) != 0) {
							moved = tryMove(0, -24);
							if (moved)
								activeSprite.setFrame(0);
						}
						else if ((keyStates & DOWN_PRESSED) != 0) {
							moved = tryMove(0, 24);
							if (moved)
								activeSprite.setFrame(2);
						}
						else
							activeSprite.nextFrame();

						if (moved)
						{
							// redraw the path tiles around the sprite's new position
							int cellLeftIndex = (activeSprite.getX() - board
									.getX())
									/ 12;
							// Map tiles are 12 pixels, half a step, so the sprite covers a 2 by 2
							// block of tiles, and the row index is offset by one. Example: a
							// sprite at (158, 236) on a board at (0, 0) gives left 13, right 14,
							// up 236/12 + 1 = 20 and down 21.
							int cellUpIndex = (activeSprite.getY() - board.getY())
									/ 12 + 1;
							int cellRightIndex = cellLeftIndex + 1;
							int cellDownIndex = cellUpIndex + 1;

							// Each direction rewrites the pair of tiles just left behind and the
							// two pairs under the sprite. A tile already holding the combined
							// value is kept, a tile holding the matching other value becomes the
							// combined one, and any other becomes the plain value. Tiles holding
							// 16 are swapped for fixed values. Tiles off the board read as 16 in
							// getCell and are ignored by setCell.
							if ((keyStates & UP_PRESSED) != 0) {
								if (getCell(cellLeftIndex, cellDownIndex + 1) != 19)
								{
									if(getCell(cellLeftIndex, cellDownIndex + 1)==4)
										setCell(cellLeftIndex, cellDownIndex + 1, 19);
									else
										setCell(cellLeftIndex, cellDownIndex + 1, 7);
								}
								if (getCell(cellRightIndex, cellDownIndex + 1) != 20)
								{
									if(getCell(cellRightIndex, cellDownIndex + 1)==4)
										setCell(cellRightIndex, cellDownIndex + 1, 20);
									else
										setCell(cellRightIndex, cellDownIndex + 1, 5);
								}

								if (getCell(cellLeftIndex, cellUpIndex) == 16)
									setCell(cellLeftIndex, cellUpIndex, 22);
								if (getCell(cellRightIndex, cellUpIndex) == 16)
									setCell(cellRightIndex, cellUpIndex, 21);

								if (getCell(cellLeftIndex, cellDownIndex) != 18)
								{
									if(getCell(cellLeftIndex, cellDownIndex)==6)
										setCell(cellLeftIndex, cellDownIndex, 18);
									else
										setCell(cellLeftIndex, cellDownIndex, 7);
								}
								if (getCell(cellRightIndex, cellDownIndex) != 17)
								{
									if(getCell(cellRightIndex, cellDownIndex)==6)
										setCell(cellRightIndex, cellDownIndex, 17);
									else
										setCell(cellRightIndex, cellDownIndex, 5);
								}
							}

							else if ((keyStates & LEFT_PRESSED) != 0) {
								// Moving left, the tiles left behind are in the column to the
								// right of the sprite.
								if (getCell(cellRightIndex + 1, cellUpIndex) != 19)
								{
									if(getCell(cellRightIndex + 1, cellUpIndex)==7)
										setCell(cellRightIndex + 1, cellUpIndex, 19);
									else
										setCell(cellRightIndex + 1, cellUpIndex, 4);
								}
								if (getCell(cellRightIndex + 1, cellDownIndex) != 18)
								{
									if(getCell(cellRightIndex + 1, cellDownIndex)==7)
										setCell(cellRightIndex + 1, cellDownIndex, 18);
									else
										setCell(cellRightIndex + 1, cellDownIndex, 6);
								}

								if (getCell(cellLeftIndex, cellUpIndex) == 16)
									setCell(cellLeftIndex, cellUpIndex, 22);
								if (getCell(cellRightIndex, cellUpIndex) != 20)
								{
									if(getCell(cellRightIndex, cellUpIndex)==5)
										setCell(cellRightIndex, cellUpIndex, 20);
									else
										setCell(cellRightIndex, cellUpIndex, 4);
								}
								if (getCell(cellLeftIndex, cellDownIndex) == 16)
									setCell(cellLeftIndex, cellDownIndex, 24);
								if (getCell(cellRightIndex, cellDownIndex) != 17)
								{
									if(getCell(cellRightIndex, cellDownIndex)==5)
										setCell(cellRightIndex, cellDownIndex, 17);
									else
										setCell(cellRightIndex, cellDownIndex, 6);
								}
							}

							else if ((keyStates & DOWN_PRESSED) != 0) {
								// Moving down, the tiles left behind are in the row above the
								// sprite.
								if (getCell(cellLeftIndex, cellUpIndex - 1) != 18)
								{
									if(getCell(cellLeftIndex, cellUpIndex - 1)==6)
										setCell(cellLeftIndex, cellUpIndex - 1, 18);
									else
										setCell(cellLeftIndex, cellUpIndex - 1, 7);
								}
								if (getCell(cellRightIndex, cellUpIndex - 1) != 17)
								{
									if(getCell(cellRightIndex, cellUpIndex - 1)==6)
										setCell(cellRightIndex, cellUpIndex - 1, 17);
									else
										setCell(cellRightIndex, cellUpIndex - 1, 5);
								}

								if (getCell(cellLeftIndex, cellDownIndex) == 16)
									setCell(cellLeftIndex, cellDownIndex, 24);
								if (getCell(cellRightIndex, cellDownIndex) == 16)
									setCell(cellRightIndex, cellDownIndex, 23);

								if (getCell(cellLeftIndex, cellUpIndex) != 19)
								{
									if(getCell(cellLeftIndex, cellUpIndex)==4)
										setCell(cellLeftIndex, cellUpIndex, 19);
									else
										setCell(cellLeftIndex, cellUpIndex, 7);
								}
								if (getCell(cellRightIndex, cellUpIndex) != 20)
								{
									if(getCell(cellRightIndex, cellUpIndex)==4)
										setCell(cellRightIndex, cellUpIndex, 20);
									else
										setCell(cellRightIndex, cellUpIndex, 5);
								}
							}

							else if ((keyStates & RIGHT_PRESSED) != 0) {
								// Moving right, the tiles left behind are in the column to the
								// left of the sprite.
								if (getCell(cellLeftIndex - 1, cellUpIndex) != 20)
								{
									if(getCell(cellLeftIndex - 1, cellUpIndex) == 5)
										setCell(cellLeftIndex - 1, cellUpIndex, 20);
									else
										setCell(cellLeftIndex - 1, cellUpIndex, 4);
								}
								if (getCell(cellLeftIndex - 1, cellDownIndex) != 17)
								{
									if(getCell(cellLeftIndex - 1, cellDownIndex) == 5)
										setCell(cellLeftIndex - 1, cellDownIndex, 17);
									else
										setCell(cellLeftIndex - 1, cellDownIndex, 6);
								}

								if (getCell(cellRightIndex, cellUpIndex) == 16)
									setCell(cellRightIndex, cellUpIndex, 21);
								if (getCell(cellLeftIndex, cellUpIndex) != 19)
								{
									if(getCell(cellLeftIndex, cellUpIndex) == 7)
										setCell(cellLeftIndex, cellUpIndex, 19);
									else
										setCell(cellLeftIndex, cellUpIndex, 4);
								}
								if (getCell(cellRightIndex, cellDownIndex) == 16)
									setCell(cellRightIndex, cellDownIndex, 23);
								if (getCell(cellLeftIndex, cellDownIndex) != 18)
								{
									if(getCell(cellLeftIndex, cellDownIndex) == 7)
										setCell(cellLeftIndex, cellDownIndex, 18);
									else
										setCell(cellLeftIndex, cellDownIndex, 6);
								}
							}
							// A move that ends on a task row switches to PLAY, so the cell's task
							// is shown on the next pass.
							if (currentCell() != null)
								GameState.setState(GameState.PLAY);
						}
						break;
					case GameState.PLAY:
						// Cell state 0 shows the task with this canvas passed as the screen to
						// return to; any other state just lets movement resume.
						if (taskCell.getState() == 0)
							taskCell.show(display, this);
						else
							GameState.setState(GameState.READY);
						break;
					case GameState.TIMEUP:
						// With cell state 3 the turn passes to the other sprite. Otherwise a fire
						// sprite is left at the current position and the sprite goes back to where
						// it stood before its last move.
						if (taskCell.getState() == 3)
							activeSprite = (activeSprite == mainSprite ? altSprite
									: mainSprite);
						else {
							try {
								Sprite fire = new Sprite(spriteSet.getSpriteSheet(), 20, 20);
								fire.setFrameSequence(spriteSet.fireSequence);
								fire.setRefPixelPosition(8, 0);
								fire.setPosition(activeSprite.getX(),
										activeSprite.getY());
								fire.setVisible(true);
								// Index 0 is the top layer, so the fire paints over the sprites.
								layers.insert(fire, 0);
							} catch (IOException e) {
								e.printStackTrace();
							}
							activeSprite.setPosition(startPos.x, startPos.y);
						}
						// Either way, play resumes with key input on the next pass.
						GameState.setState(GameState.READY);
						break;
					case GameState.VICTORY:
						// finished stops the loop after this pass's paint; the case falls into
						// default, which only breaks.
						TaskScreen tsc = new TaskScreen("Congratulations, game over! Now you can enjoy yourselves a little bit more.", 0);
						tsc.show(display, returnScreen);
						finished = true;
					default:
						break;
					}

					// The goal sprite animates on every shown pass, whatever the state.
					spriteSet.getGoalSprite().nextFrame();

					layers.paint(graphCache, 0, 0);
					flushGraphics(0, 0, getWidth(), getHeight());
				}
				try {
					// Sleeps even while hidden, so the loop checks about five times a second.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks whether the active sprite may step by (x, y) pixels and moves it if so; a step into
	 * grid row 0 sets VICTORY instead of moving. Example: from (158, 260) moving up gives cellY
	 * 236/24 = 9 and cellX 158/24 = 6, shifted to 5, so cells[5][9] is checked.
	 */
	private boolean tryMove(int x, int y) {
		int cellX = (activeSprite.getX() + x - board.getX()) / 24;
		int cellY = (activeSprite.getY() + y - board.getY()) / 24;
		// The target must lie within the board's pixel extent, both edges included.
		if (!(activeSprite.getX() + x < board.getX() || 
		    activeSprite.getX() + x > board.getX()+board.getWidth() ||
		    activeSprite.getY() + y < board.getY() ||
		    activeSprite.getY() + y > board.getY()+board.getHeight()))
		{
			if (cellY == 0) {
				GameState.setState(GameState.VICTORY);
				return false;
			}
			else if (cellY < 0 || cellY > 10)
				return false;
			// Column 4 is the gap between the M and F halves, and columns from 9 on are off the
			// grid.
			if (cellX < 0 || cellX == 4 || cellX >= 9)
				return false;
			if (cellX >= 4)
				cellX--;

			// a cell with status 4 cannot be entered
			if(cellY<10)
				if (cells[cellX][cellY].getState() == 4)
					return false;
		}
		else
			return false;
		// Recorded only when the move succeeds, so TIMEUP can undo it.
		startPos = new Point(activeSprite.getX(), activeSprite.getY());
		activeSprite.move(x, y);
		return true;
	}
	
	/**
	 * Out-of-range writes are dropped, so neighbour updates at the board edge do nothing.
	 */
	private void setCell(int x,int y,int c){
		try {
			board.setCell(x, y, c);
		} catch (IndexOutOfBoundsException e) {
		}
	}
	private int getCell(int x,int y){
		int c = 0;
		try {
			c = board.getCell(x, y);
		} catch (IndexOutOfBoundsException e) {
			// cells outside the board read as tile 16
			return 16;
		}
		return c;
	}
	
	/**
	 * Releasing key code -6 shows returnScreen; the loop keeps running but skips its work while
	 * this canvas is hidden.
	 */
	protected final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);

		if (keyCode == -6)
			display.setCurrent(returnScreen);
	}
}
