/*
 * Lazily builds and caches the game's graphics: a 20 by 27 tiled map drawn from topview.png in 12
 * px tiles, and three 20 by 20 sprites cut from sprites.png, each with its own frame sequence.
 * Each getter creates its object on the first call and returns that same instance afterwards, so
 * callers share its position and current frame. The alt and goal sprites share one decoded sheet
 * through getSpriteSheet, while the main sprite decodes its own copy. If an image fails to load,
 * IOException propagates and the cached layer or sprite field stays null, so a later call tries
 * again.
 */
package garden.of.love;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameSprites
{
	// Goal sprite
	private Sprite goalSprite;
	
	// Frames that form the goal animation
	private int[] goalFrames = {10,11}; 

	// Second player's sprite and frames
	private Sprite altSprite;
	/**
	 * Frame numbers count row by row across sprites.png in 20 by 20 cells, so these are the fifth
	 * to eighth cells.
	 */
	private int[] altFrames = {4,5,6,7};
	/**
	 * Decoded once by getSpriteSheet and shared by the alt and goal sprites.
	 */
	private Image spriteSheet;
	// Fire frame.
	public int[] fireSequence = {9}; 
	// First player's sprite and frames
	private Sprite mainSprite;
	private int[] mainFrames = {0,1,2,3};
	// First player's sprite sheet
	private Image mainSpriteSheet;
	private Image mapImage;
	private TiledLayer mapLayer;


	public final TiledLayer getMapLayer() throws IOException
	{
		int[][] map;

		if (mapLayer == null) {
			if (mapImage == null) {
				mapImage = Image.createImage("/topview.png");
			}

			// 20 columns and 27 rows of 12 px tiles cover 240 by 324 pixels; tile indices start at
			// 1, and 0 would leave a cell empty.
			mapLayer = new TiledLayer(20, 27, mapImage, 12, 12);
			
			// Indexed as map[row][col]. Every value must be within the number of tiles in
			// topview.png, or setCell throws IndexOutOfBoundsException.
			map = new int[][] {
				{27, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 28},
				{26, 22,  4,  4,  4,  4,  4,  4,  4,  4,  4,  4,  4,  4,  4,  4,  4,  4, 21, 26},
				{26,  7, 17, 18, 17, 18, 17, 18, 17,  6,  6, 18, 17, 18, 17, 18, 17, 18,  5, 26},
				{26, 24, 23, 24, 23, 24, 23, 24, 23, 50, 51, 24, 23, 24, 23, 24, 23, 24, 23, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26}, //5
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26}, //10
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26}, //15
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26}, //20
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26},
				{26, 22, 21, 22, 21, 22, 21, 22, 21, 50, 51, 22, 21, 22, 21, 22, 21, 22, 21, 26},
				{26, 24, 23, 24, 23, 24, 23, 24, 23, 50, 51, 24, 23, 24, 23, 24, 23, 24, 23, 26},
				{26, 16, 16, 16, 16, 16, 16, 16, 16, 50, 51, 16, 16, 16, 16, 16, 16, 16, 16, 26}, //25
				{30, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 29},
				{16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16}
			};
			
			// These bounds repeat the TiledLayer size, so changing the layer's dimensions means
			// changing both places.
			for (int row = 0; row < 27; row++) {
				for (int col = 0; col < 20; col++) {
					// setCell takes the column first, the reverse of the array's order.
					mapLayer.setCell(col, row, map[row][col]);
				}
			}
		}

		return mapLayer;
	}
	
	public final Sprite getMainSprite() throws IOException
	{
		if (mainSprite == null) {
			// The main sprite decodes sprites.png into its own field rather than sharing
			// spriteSheet, so the same file can be loaded twice.
			if (mainSpriteSheet == null) { mainSpriteSheet = Image.createImage("/sprites.png"); }
			
			// With 20 by 20 frames, the sheet's width and height must each be a multiple of 20, or
			// the Sprite constructor throws.
			mainSprite = new Sprite(mainSpriteSheet, 20, 20);
			// Setting a sequence also resets the sprite to the sequence's first entry, here frame
			// 0.
			mainSprite.setFrameSequence(mainFrames);
		}
		
		return mainSprite;
	}

	public final Image getSpriteSheet() throws IOException
	{
		if (spriteSheet == null) { spriteSheet = Image.createImage("/sprites.png"); }
		return spriteSheet;
	}
	
	public final Sprite getAltSprite() throws IOException
	{
		if (altSprite == null) {
			// The alt and goal sprites share one Image but each Sprite keeps its own frame position.
			altSprite = new Sprite(getSpriteSheet(), 20, 20);
			altSprite.setFrameSequence(altFrames);
		}

		return altSprite;
	}

	public final Sprite getGoalSprite() throws IOException
	{
		if (goalSprite == null) {
			goalSprite = new Sprite(getSpriteSheet(), 20, 20);
			// The sequence has two entries, so the goal alternates between frames 10 and 11 as it
			// is advanced.
			goalSprite.setFrameSequence(goalFrames);
		}

		return goalSprite;
	}
}
