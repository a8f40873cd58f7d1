package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for simple full-screen displayables that consist of a string of
 * text and optional image object drawn in the middle of the screen. The screen
 * is cleared to the background color specified by the ColorScheme for the
 * current theme.
 */
public abstract class TextCanvas extends Canvas {

	/**
	 * Font used by default by all instances of this class.
	 */
	private static Font defaultFont = Font.getFont(Font.FONT_STATIC_TEXT);
	/**
	 * Font used to draw text on this canvas.
	 */
	private Font font = defaultFont;
	/**
	 * Display that has been passed to the constructor.
	 */
	private Display display;
	/**
	 * Previous displayable.
	 */
	private Displayable previous;
	/**
	 * Image to be drawn int the center of the canvas.
	 */
	private Image image;
	/**
	 * Text to be drawn in the center of the canvas.
	 */
	private String text;
	/**
	 * Color scheme 
	 */
	private ColorScheme colorScheme;
	private CommandListener commandListener;

	public TextCanvas(Display display)
	{
		this(display, null);
	}

	/**
	 * Creates a new TextCanvas.
	 *
	 * @param display passed to instantiate device-dependent themes.
	 * @see unnamed.ColorScheme
	 * @see unnamed.ThemeFactory#forDisplay
	 */
	private TextCanvas(Display display, ColorScheme colorScheme)
	{
		// Checked once here so that restorePrevious and showNotify can use display without null
		// checks.
		if (display == null) {
			throw new IllegalArgumentException("Display parameter cannot be null.");
		}

		this.display = display;

		if (colorScheme != null) {
			this.colorScheme = colorScheme;
		} else {
			// The public constructor always passes null, so the scheme in practice always comes
			// from ThemeFactory.
			this.colorScheme = ThemeFactory.forDisplay(display);
		}
	}

	/**
	 * Sets the text to be displayed on this canvas.
	 *
	 * @param text string to be displayed in the center of the canvas. Set to
	 * <code>null</code> to hide the text. If both the text and the image
	 * are specified, the image is drawn first, and the text below it.
	 */
	public final void setText(String text)
	{
		this.text = text;
		repaint();
	}

	/**
	 * Sets the image to be displayed on the canvas.
	 *
	 * @param img image to be displayed in the center of the canvas. Set to
	 * <code>null</code> to hide the image. If both the text and the image
	 * are specified, the image is drawn first, and the text below it.
	 */
	public final void setImage(Image img)
	{
		image = img;
		repaint();
	}

	/**
	 * Changes the font used to draw the text. Note that the font of the image
	 * cannot be changed with this method.
	 *
	 * @param font the font to use, or null to return back to the default font
	 * for this class.
	 */
	public final void setFont(Font font)
	{
		if (font != null) {
			this.font = font;
		} else {
			this.font = defaultFont;
		}

		repaint();
	}

	protected final CommandListener getCommandListener()
	{
		return commandListener;
	}

	public void setCommandListener(CommandListener l)
	{
		super.setCommandListener(l);
		// Displayable has no getter for its listener, so a copy is kept for getCommandListener.
		this.commandListener = l;
	}

	protected void paint(Graphics g)
	{
		if (g == null) {
			throw new IllegalArgumentException("Graphics parameter cannot be null");
		}

		// Only the clip area is cleared, so a partial repaint does not redraw the whole canvas.
		int oldColor = g.getColor();
		int x = g.getClipX();
		int y = g.getClipY();
		int width = g.getClipWidth();
		int height = g.getClipHeight();

		// Fill canvas with background color.
		g.setColor(colorScheme.getColor(0));
		g.fillRect(x, y, width, height);
		g.setColor(oldColor);

		// Draw string in the center.
		g.setColor(colorScheme.getColor(1));
		g.setFont(font);

		// The centre is taken from the canvas, so a partial repaint draws content where a full one
		// does.
		int xCenter = getWidth() / 2;
		int yCenter = getHeight() / 2;

		if (image != null) {
			g.drawImage(image, xCenter, yCenter, Graphics.HCENTER | Graphics.VCENTER);
		}

		if ((image == null) && (text != null)) {
			g.drawString(text, xCenter, yCenter, Graphics.BASELINE | Graphics.HCENTER);
		} else if ((image != null) && (text != null)) {
			// On a canvas 200 px high with a 40 px image, pos is 100 + 40 + 5 = 145; a 120 px image
			// gives 225, which is clamped to 195.
			int pos = yCenter + image.getHeight() + 5;

			if (pos > getHeight()) {
				pos = getHeight() - 5;
			}

			g.drawString(text, xCenter, pos, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	/**
	 * A repaint on resize recomputes the centre for the new size.
	 */
	protected void sizeChanged(int width, int height)
	{
		repaint();
	}

	/**
	 * Sets the previous screen as the current display.
	 */
	protected final void restorePrevious()
	{
		// Does nothing if the canvas has never been shown.
		if (previous != null) {
			display.setCurrent(previous);
		}
	}

	protected void showNotify()
	{
		// Records what Display.getCurrent reports at show time as the screen restorePrevious
		// returns to, unless that is this canvas itself.
		if (display.getCurrent() != this) {
			previous = display.getCurrent();
		}
		super.showNotify();
	}
}
