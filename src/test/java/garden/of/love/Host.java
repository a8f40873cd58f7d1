package garden.of.love;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and drives it only through
 * the host: key presses, command actions on the current screen, and what the
 * screens show.
 */
final class Host {

	interface Condition {
		boolean holds();
	}

	private Host() {
	}

	/** Starts a fresh GameFlow from the built classes and resources. */
	static void start() {
		// The MIDlet is loaded from target/classes, so the main classes must be compiled before
		// the tests run.
		Headless.main(new String[] {"--appclasspath", "target/classes", "garden.of.love.GameFlow"});
		await("the splash", new Condition() {
			public boolean holds() {
				// Any screen counts, since the splash is the first the MIDlet shows.
				return current() != null;
			}
		});
	}

	/** Starts the game and waits for the menu. */
	static List menu() {
		start();
		return awaitMenu();
	}

	static List awaitMenu() {
		return (List) awaitScreen("the menu", List.class);
	}

	/** Waits until the current screen is of the given kind. */
	static Displayable awaitScreen(String what, final Class kind) {
		await(what, new Condition() {
			public boolean holds() {
				return kind.isInstance(current());
			}
		});
		return current();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		// Before start, or once there is no MIDlet access, this reports no screen instead of
		// throwing.
		return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
	}

	static void await(String what, Condition condition) {
		// Every wait gives up after 30 seconds and fails with what the screen shows.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what + "; the screen shows: " + text());
			}
			// Polls every 50 ms.
			pause(50);
		}
	}

	/** Waits until the current screen shows the given text. */
	static String awaitText(final String expected) {
		await("\"" + expected + "\"", new Condition() {
			public boolean holds() {
				return text().indexOf(expected) >= 0;
			}
		});
		return text();
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The title and the texts that the current screen shows. */
	static String text() {
		Displayable d = current();
		if (d == null) {
			return "";
		}
		// String.valueOf writes "null" for a missing title.
		StringBuffer buf = new StringBuffer(String.valueOf(d.getTitle()));
		if (d instanceof Alert) {
			buf.append('|').append(((Alert) d).getString());
		} else if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) {
				buf.append('|').append(((List) d).getString(i));
			}
		} else if (d instanceof Form) {
			for (int i = 0; i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				// Each item adds its label, "null" if it has none, then its value; a gauge's value
				// follows '=' instead of '|'.
				buf.append('|').append(item.getLabel());
				if (item instanceof StringItem) {
					buf.append('|').append(((StringItem) item).getText());
				} else if (item instanceof TextField) {
					buf.append('|').append(((TextField) item).getString());
				} else if (item instanceof Gauge) {
					buf.append('=').append(((Gauge) item).getValue());
				}
			}
		} else if (d instanceof Canvas) {
			// A canvas is painted with a clip covering its full 320-pixel height.
			buf.append(drawn(0, 320, false));
		}
		return buf.toString();
	}

	/**
	 * A canvas draws its text: paint it, with a clip of the full width from clipY down, onto a
	 * Graphics that keeps the strings, and where each is drawn when asked.
	 */
	static String drawn(final int clipY, final int clipHeight, final boolean where) {
		final StringBuffer buf = new StringBuffer();
		display().paint(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				buf.append('|').append(s);
				if (where) {
					// Positions are added only when asked, so text() compares the strings alone.
					buf.append('@').append(x).append(',').append(y);
				}
			}

			// The rest draws nothing.
			public void setColor(int rgb) {}
			public int getColor() { return 0; }
			public void setFont(javax.microedition.lcdui.Font font) {}
			public int getClipX() { return 0; }
			public int getClipY() { return clipY; }
			// The clip width is always 240; only the vertical band varies between calls.
			public int getClipWidth() { return 240; }
			public int getClipHeight() { return clipHeight; }
			public void fillRect(int x, int y, int width, int height) {}
			public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {}
		});
		return buf.toString();
	}

	/** Fires the command with this label on the current screen, as the soft keys do. */
	static void command(String label) {
		Displayable d = current();
		try {
			// getCommands is reached through reflection with setAccessible.
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			Vector all = (Vector) commands.invoke(d);
			for (int i = 0; i < all.size(); i++) {
				Command c = (Command) all.elementAt(i);
				// The first command whose label matches exactly is fired.
				if (c.getLabel().equals(label)) {
					display().commandAction(c, d);
					return;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// This is reached only when no label matched; a reflection failure throws above instead.
		fail("no command " + label + " on " + text());
	}

	/** Chooses a menu entry. */
	static void select(String entry) {
		final List menu = awaitMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getString(i).equals(entry)) {
				// Selecting the entry and then firing SELECT_COMMAND acts as choosing it on the
				// list.
				menu.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, menu);
				// This returns only once the menu has left the screen, so the caller sees what the
				// entry opened.
				await(entry, new Condition() {
					public boolean holds() {
						return current() != menu;
					}
				});
				return;
			}
		}
		fail("no menu entry " + entry);
	}

	/** Presses and releases a key back to back. */
	static void press(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** Starts the game, chooses Start Game and waits for the board. */
	static GameCanvas board() {
		menu();
		select("Start Game");
		return awaitBoard();
	}

	static GameCanvas awaitBoard() {
		return (GameCanvas) awaitScreen("the board", GameCanvas.class);
	}

	/** Presses the key of a game action on the board and gives the loop time to act. */
	static void move(int gameAction) {
		// The key code comes from the canvas's own mapping of the game action.
		press(((Canvas) current()).getKeyCode(gameAction));
		// 600 ms gives the game loop time to act, so callers need no further wait.
		pause(600);
	}

	/** Moves up onto a cell and waits for its task. */
	static String up() {
		move(Canvas.UP);
		// A cell with no task fails here after 30 seconds.
		return awaitText("Your Task");
	}

	/** Fires a command on the task screen and waits for the board. */
	static void answer(String label) {
		command(label);
		// A command that leads anywhere but the board fails this wait.
		awaitBoard();
	}

	static boolean timed(String task) {
		// Timed tasks are told apart only by their "Time Left" text.
		return task.indexOf("Time Left") >= 0;
	}
}
