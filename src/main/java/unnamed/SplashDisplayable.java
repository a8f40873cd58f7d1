package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

/**
 * Displays a message in the center of the screen. It is dismissed by a key
 * or pointer press, or by a timer started each time the displayable is shown.
 */
public final class SplashDisplayable extends TextCanvas {

	/**
	 * Never changed in this class, so input always dismisses the splash.
	 */
	private boolean dismissOnInput = true;
	/**
	 * dismiss command
	 */
	public final static Command dismissCommand = new Command("Dismiss", Command.OK, 0);

	/**
	 * Defaults to 5 seconds; zero or a negative value disables the automatic dismissal.
	 */
	private int timeoutMillis = 5000;

	private long shownAt;

	public SplashDisplayable(Display display)
	{
		super(display);
	}

	public final void setTimeout(int millis)
	{
		timeoutMillis = millis;
	}

	protected final void keyPressed(int keyCode)
	{
		if (dismissOnInput) {
			dismiss();
		}
	}

	protected final void pointerPressed(int x, int y)
	{
		if (dismissOnInput) {
			dismiss();
		}
	}

	protected final void showNotify()
	{
		super.showNotify();
		shownAt = System.currentTimeMillis();

		if (timeoutMillis > 0) {
			// Each showing starts its own timer with that showing's timestamp; hideNotify later
			// changes shownAt, so it no longer matches the value an earlier timer was given.
			DismissTimer dt = new DismissTimer(this, timeoutMillis, shownAt);
			dt.start();
		}
	}

	protected final void hideNotify()
	{
		super.hideNotify();
		shownAt = System.currentTimeMillis();
	}

	private void dismiss()
	{
		CommandListener listener = getCommandListener();

		if (listener == null) {
			restorePrevious();
		} else {
			// With a listener set, the listener chooses the next screen; without one, the previous
			// screen is restored.
			listener.commandAction(dismissCommand, this);
		}
	}

	static long getShownAt(SplashDisplayable splash)
	{
		return splash.shownAt;
	}

	static void dismissNow(SplashDisplayable splash)
	{
		splash.dismiss();
	}
}
