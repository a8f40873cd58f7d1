package unnamed;

/**
 * Dismisses a splash after a delay, but only if it is still the same showing
 * of the splash that started this timer.
 */
final class DismissTimer extends Thread {

	private final SplashDisplayable splash;
	private final int millis;
	private final long shownAt;

	DismissTimer(SplashDisplayable splash, int millis, long shownAt)
	{
		this.splash = splash;
		this.millis = millis;
		this.shownAt = shownAt;
	}

	public void run()
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt cancels the dismissal.
			return;
		}

		// A later showing of the splash carries another shownAt, so this stale timer leaves it
		// alone.
		if (SplashDisplayable.getShownAt(splash) == shownAt) {
			SplashDisplayable.dismissNow(splash);
		}
	}
}
