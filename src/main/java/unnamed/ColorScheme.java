package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Colors that TextCanvas paints with, taken from the device: index 0 is the
 * background, index 1 the foreground.
 */
public final class ColorScheme {

	private final int[] colors;

	ColorScheme(Display display)
	{
		// The colors are read once, here, so a scheme keeps the values the device gave when it was
		// built.
		colors = new int[] {
			display.getColor(Display.COLOR_BACKGROUND),
			display.getColor(Display.COLOR_FOREGROUND)
		};
	}

	/**
	 * Only 0 and 1 are valid; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public final int getColor(int index)
	{
		return colors[index];
	}
}
