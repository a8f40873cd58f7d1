/*
 * Tests of the splash and the main menu, each starting a fresh MIDlet through Host and driving it
 * only by key presses, menu selections and commands. Each then checks the screen text or, for the
 * nicks and Exit, the record stores. Every test first calls start() or menu(), because the Host
 * helpers read the current screen of a running MIDlet.
 */
package garden.of.love;

import static garden.of.love.Host.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;

public class MenuTest {

	@Test
	public void startShowsTheSplashThenTheMenu() {
		start();
		// The splash is the first screen after start(), so its text is read before awaitMenu lets
		// the menu replace it.
		assertTrue(text(), text().indexOf("Enjoy!!!") >= 0);
		// Repainting the lower part alone draws the text where a full repaint does.
		assertEquals(drawn(0, 320, true), drawn(200, 120, true));
		awaitMenu();
		// The expected string begins with a bar, so the menu's title must be empty; each entry
		// follows in order.
		assertEquals("|Start Game|Show Instruction|Preferences|Unlock Game|About GoLove|Exit", text());
	}

	@Test
	public void aKeyDismissesTheSplashAtOnce() {
		start();
		long shown = System.currentTimeMillis();
		// A key press must end the splash well before its own delay; the 1500 ms bound below
		// checks that.
		press(-5);
		awaitMenu();
		assertTrue(System.currentTimeMillis() - shown < 1500);
	}

	@Test
	public void showInstructionOpensAndBackReturnsToTheMenu() {
		menu();
		select("Show Instruction");
		assertTrue(text(), text().startsWith("Instructions|How to play GoLove|"));
		command("Back");
		awaitMenu();
	}

	@Test
	public void preferencesSaveKeepsAndStoresTheNicksAndCancelKeepsTheOldOnes() throws Exception {
		menu();
		// Save stores the nicks, and About then has to show them.
		nicks("Tom", "Ann", "Save");
		select("About GoLove");
		assertTrue(text(), text().indexOf("Tom and Ann") >= 0);
		command("OK");
		// Cancel must drop Bob and Sue, so the first task on the board still names Tom.
		nicks("Bob", "Sue", "Cancel");
		select("Start Game");
		String task = up();
		assertTrue(task, task.indexOf("Tom") >= 0);
		// Besides the screens, the saved nicks must sit in the record stores named MALE and
		// FEMALE.
		assertEquals("Tom", stored("MALE"));
		assertEquals("Ann", stored("FEMALE"));
	}

	private static void nicks(String male, String female, String command) {
		select("Preferences");
		((TextField) ((Form) current()).get(0)).setString(male);
		((TextField) ((Form) current()).get(1)).setString(female);
		command(command);
		awaitMenu();
	}

	/**
	 * Opens the store without creating it, so a missing store throws; returns the first enumerated
	 * record decoded with the platform charset.
	 */
	private static String stored(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		return new String(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()));
	}

	@Test
	public void unlockFailsOnAWrongOrEmptyCodeAndCancelOffersAKey() {
		menu();
		// A wrong code and an empty one must each fail; the code goes into the form's second
		// field.
		String[] codes = {"123456", ""};
		for (int i = 0; i < codes.length; i++) {
			select("Unlock Game");
			((TextField) ((Form) current()).get(1)).setString(codes[i]);
			command("Ok");
			awaitText("Unlock Failed!");
			command("OK");
		}
		select("Unlock Game");
		command("Cancel");
		awaitText("Buy a key");
	}

	@Test
	public void aboutNamesBothNicks() {
		menu();
		select("About GoLove");
		assertTrue(text(), text().startsWith("About|") && text().indexOf("Romeo and Juliet") >= 0);
	}

	@Test
	public void exitEndsTheMidletAndClosesItsRecordStores() {
		menu();
		final Vector closed = new Vector();
		// The listener is set before Exit so that it sees every store closed while the MIDlet
		// shuts down.
		MIDletBridge.getRecordStoreManager().setRecordListener(new ExtendedRecordListener() {
			public void recordStoreEvent(int type, long timestamp, String name) {
				if (type == RECORDSTORE_CLOSE) {
					closed.addElement(name);
				}
			}

			public void recordEvent(int type, long timestamp, RecordStore store, int id) {}
			public void recordAdded(RecordStore store, int id) {}
			public void recordChanged(RecordStore store, int id) {}
			public void recordDeleted(RecordStore store, int id) {}
		});
		select("Exit");
		await("the end of the MIDlet", new Condition() {
			public boolean holds() {
				// Done once the emulator's current MIDlet is no longer GameFlow.
				return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("garden.of.love.GameFlow");
			}
		});
		assertTrue(closed.toString(), closed.contains("MALE") && closed.contains("FEMALE") && closed.contains("UNLOCKKEY"));
	}
}
