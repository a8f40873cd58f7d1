package garden.of.love;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Screen for performing tasks in the game.
 */
public final class TaskScreen implements CommandListener {

	/**
	 * The form, gauge, alert, timer and commands are static, so every TaskScreen drives one shared
	 * form; show() binds it to the calling instance.
	 */
	private static Alert timeUpAlert;
	private boolean paused;
	private static Timer countdownTimer;
	
	/**
	 * Accept command.
	 */
	private static Command acceptCommand = new Command("Accept", Command.OK, 0);
	/**
	 * Rejection command.
	 */
	private static Command rejectCommand = new Command("Reject", Command.CANCEL, 0);
	/**
	 * Done command
	 */
	private static Command doneCommand = new Command("Done", Command.STOP, 0);
	/**
	 * Pause command
	 */
	private static Command pauseCommand = new Command("Pause", Command.OK, 0);
	/**
	 * Start command
	 */
	private static Command startCommand = new Command("Start", Command.OK, 0);
	
	/**
	 * Time gauge.
	 */
	protected static Gauge timeGauge;
	private static StringItem headerItem = new StringItem("Garden of Love suggests:\n", null);
	private static Form taskForm;
	private static Spacer spacer = new Spacer(16, 50);

	public final boolean isPaused()
	{
		return paused;
	}

	/*
	 * Initialize shared GUI objects
	 */
	static {
		// The initial range of 100 and value of 50 are overwritten by show() for timed tasks.
		timeGauge = new Gauge("Time Left", false, 100, 50);
		timeGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);

		// show() relies on this order: header at 0, spacer at 1 and the gauge at index 2.
		taskForm = new Form("Your Task", new Item[] {
			headerItem,
			spacer,
			timeGauge,
		});

		taskForm.addCommand(acceptCommand);
		taskForm.addCommand(rejectCommand);


		timeUpAlert = new Alert("Time up!", "Time is up, but feel free to continue with the task.", null, AlertType.INFO);
		timeUpAlert.setTimeout(3000);
	}

	// Hide default constructor
	private TaskScreen()
	{}

	/**
	 * Creates a new TaskScreen with the specified description and time limit.
	 *
	 * @param description task to be performed
	 * @param tl time limit in seconds, or 0 for untimed tasks.
	 */
	public TaskScreen(String description, int tl)
	{
		taskDescription = description;
		timeLimit = tl;
		// New task, not yet accepted or rejected
		state = 0;
	}

	/**
	 * State of the task.
	 */
	private int state;
	/**
	 * Time limit for the task.
	 */
	private int timeLimit;
	/**
	 * Description of the task that should be performed
	 */
	private String taskDescription;
	/**
	 * Previous screen.
	 */
	private Displayable returnScreen;
	private Display display;

	/**
	 * Shows the screen
	 *
	 * @param display the display that will be used to show the task
	 * @param previousDisplayable the screen to be shown when the user accepts
	 * or rejects the task.
	 */
	public final void show(Display display, Displayable previousDisplayable)
	{
		// Set callbacks
		taskForm.setCommandListener(this);

		// Update UI
		headerItem.setText(taskDescription);

		// A zero or negative limit is treated as untimed.
		if (timeLimit > 0) {
			timeGauge.setMaxValue(timeLimit);
			timeGauge.setValue(0);
			timeGauge.setLabel("Time Left: " + timeLimit + "s");
			// Make sure the gauge is displayed
			if (taskForm.size() <= 2) {
				taskForm.append(timeGauge);
			}
		} else {
			// Make sure the gauge is hidden
			if (taskForm.size() > 2) {
				taskForm.delete(2);
			}
		}
		
		// Save state.
		this.display = display;
		returnScreen = previousDisplayable;

		// Show the task.
		GameState.setState(4);
		display.setCurrent(taskForm);
	}

	/**
	 * Gets the state of the current task.
	 *
	 * @return the state of the task
	 */
	public final int getState()
	{
		return state;
	}

	/**
	 * Handles the various commands supported.
	 *
	 * @param c Command that has been activated
	 * @param d Screen where the command has been activated
	 * @see #TaskScreen
	 */
	public final void commandAction(Command c, Displayable d)
	{

		// Handle accept command
		if (c == acceptCommand) {
			// Task states used here are 0 new, 2 counting down, 3 finished and 4 rejected.
			if (timeLimit > 0) {
				// Accepted, countdown running
				state = 2;

				CountdownTask cdt = new CountdownTask(this, timeLimit);
				countdownTimer = new Timer();
				// The first tick comes one second after accepting, then every 1000 ms at a fixed
				// rate.
				countdownTimer.scheduleAtFixedRate(cdt, 1000, 1000);

				// Set done as primary command
				taskForm.addCommand(doneCommand);
				taskForm.addCommand(pauseCommand);
				taskForm.removeCommand(acceptCommand);
				taskForm.removeCommand(rejectCommand);

				paused = false;
				GameState.setState(6);
			} else {
				// Untimed tasks become finished immediately.
				state = 3;
				GameState.setState(GameState.TIMEUP);
			}

		} else if (c == doneCommand) {
			// Finish
			finishTask();
		} else if (c == pauseCommand || c == startCommand) {
			// Pause / continue
			paused = !paused;

			if (paused) {
				taskForm.removeCommand(pauseCommand);
				taskForm.addCommand(startCommand);
			} else {
				taskForm.removeCommand(startCommand);
				taskForm.addCommand(pauseCommand);
			}
		} else {
			// Reject or cancel. The difference between them is not
			// semantically significant, so ignore the details here.
			state = 4;
			GameState.setState(GameState.TIMEUP);
		}

		// If the task is currentlly running, the user is
		// actively playing the game, so the task screen need to be hidden.
		if (GameState.getState() != 6) {
			// Every outcome except a running countdown (GameState 6) returns to the previous
			// screen; while it runs, the form stays current.
			display.setCurrent(returnScreen);
		}
	}

	/**
	 * Provides text representation for this task.
	 *
	 * @return string representation of this class.
	 */
	public final String toString()
	{
		// No separator is added: "Water plants" with a limit of 30 gives "Water plants30".
		return taskDescription + timeLimit;
	}

	/**
	 * Invoked when the task has been finished.
	 */
	final void finishTask()
	{
		// This assumes a timed task was accepted, since countdownTimer is assigned only there.
		countdownTimer.cancel();

		// Finished
		state = 3;
		GameState.setState(GameState.TIMEUP);

		// Change the commands
		taskForm.removeCommand(doneCommand);
		taskForm.removeCommand(pauseCommand);
		taskForm.removeCommand(startCommand);
		taskForm.addCommand(acceptCommand);
		taskForm.addCommand(rejectCommand);

		// The alert stays for 3000 ms, then returnScreen becomes current.
		display.setCurrent(timeUpAlert, returnScreen);
	}
}
