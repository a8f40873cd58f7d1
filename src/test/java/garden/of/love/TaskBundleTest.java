/*
 * Calls TaskBundle's static methods by reflection inside a running MIDlet. Each test checks that a
 * method falls back to the bonus text when it has nothing to return: an unknown key, a missing
 * format argument, or a row whose tasks the board already handed out.
 */
package garden.of.love;

import static garden.of.love.Host.board;
import static garden.of.love.Host.menu;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TaskBundleTest {

	private static final String BONUS = "Bonus Task! Do what you feel like. Come on don't be afraid.";

	@Test
	public void aMissingKeyOrArgumentGivesTheBonusText() throws Exception {
		menu();
		Method getMessage = bundle("getMessage", new Class[] {String.class, Object[].class});
		String about = "Garden of Love, a board game for two: %s and %s. Take turns, do the tasks and reach the love potion together.";
		assertEquals(BONUS, getMessage.invoke(null, new Object[] {"NO_SUCH_TASK", new Object[] {"A", "B"}}));
		// ABOUT has two %s slots but gets one argument, so the bonus text fills the second.
		assertEquals(String.format(about, "A", BONUS), getMessage.invoke(null, new Object[] {"ABOUT", new Object[] {"A"}}));
	}

	@Test
	public void aRowWhoseTasksTheBoardHandedOutIsPickedAgainGivesTheBonusText() throws Exception {
		board();
		Method pickTask = bundle("pickTask", new Class[] {int.class, int.class, char.class});
		// board() has the board hand out row 0's tasks, so picking from row 0 again yields the
		// bonus text, whose toString here ends in 0.
		assertEquals(BONUS + 0, pickTask.invoke(null, new Object[] {0, 4, 'F'}).toString());
	}

	/** TaskBundle's method as the running MIDlet's class loader holds it, with its resources. */
	private static Method bundle(String name, Class[] parameters) throws Exception {
		// Loading through the MIDlet's class loader, not this test's, gives the class the MIDlet
		// runs with and its resources, so a MIDlet must be running first.
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
				.loadClass("garden.of.love.TaskBundle").getMethod(name, parameters);
	}
}
