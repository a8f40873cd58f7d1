package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Hands out the color scheme of a display's device.
 */
public final class ThemeFactory {

	private ThemeFactory()
	{}

	public static ColorScheme forDisplay(Display display)
	{
		// Every call builds a new scheme that reads the device colors at that moment.
		return new ColorScheme(display);
	}
}
