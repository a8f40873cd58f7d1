package garden.of.love;

import static garden.of.love.Host.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/**
 * The first player starts on the right-hand side and her tasks name Romeo; the
 * second player's tasks name Juliet. Each of the first rows holds one timed
 * task for each player.
 */
public class BoardTest {

	@Test
	public void playersTakeTurnsAndARejectedCellStaysBlocked() {
		board();
		String task = find(false);
		assertTrue(task, task.indexOf("Romeo") >= 0);
		answer("Accept");
		task = up();
		assertTrue(task, task.indexOf("Juliet") >= 0);
		answer("Reject");
		// Moving up onto the rejected cell shows no task, and the board stays.
		move(Canvas.UP);
		assertTrue(text(), current() instanceof GameCanvas);
		// The blocked move leaves the turn with the second player, so her next task again names
		// Juliet.
		move(Canvas.RIGHT);
		task = up();
		assertTrue(task, task.indexOf("Juliet") >= 0);
	}

	@Test
	public void aTimedTaskPausesAndEndsInTimeUpPassingTheTurn() {
		board();
		find(true);
		command("Accept");
		pause(2500);
		command("Pause");
		pause(300);
		// This is taken 300 ms after Pause, once the countdown has settled; two seconds later it
		// must be unchanged.
		String paused = text();
		pause(2000);
		assertEquals(paused, text());
		command("Start");
		pause(1500);
		assertFalse(paused.equals(text()));
		command("Done");
		pause(1000);
		assertTrue(text(), current() instanceof GameCanvas);
		String task = find(true);
		assertTrue(task, task.indexOf("Juliet") >= 0);
		command("Accept");
		// This timed task is accepted and left to run out, with no Done.
		awaitText("Time up!");
		answer("OK");
		task = up();
		assertTrue(task, task.indexOf("Romeo") >= 0);
	}

	@Test
	public void pastTheFourthRowEveryTaskIsTheTrialLimit() {
		board();
		// Eight turns cover the first four rows, one task for each of the two players per row.
		for (int turn = 0; turn < 8; turn++) {
			assertEquals(-1, advance().indexOf("trial"));
		}
		assertTrue(advance().indexOf("You reached the limit of trial version.") >= 0);
		assertTrue(advance().indexOf("You reached the limit of trial version.") >= 0);
	}

	@Test
	public void reachingTheGoalCongratulatesAndAcceptReturnsToTheMenuWhereStartGameBeginsAnew() {
		board();
		// Eighteen alternating turns take each player up nine rows; the first player's next move
		// up reaches the goal.
		for (int turn = 0; turn < 18; turn++) {
			advance();
		}
		move(Canvas.UP);
		awaitText("Congratulations");
		command("Accept");
		awaitMenu();
		select("Start Game");
		assertTrue(up().indexOf("Romeo") >= 0);
	}

	@Test
	public void theLeftSoftKeyReturnsToTheMenuAndStartGameShowsTheSameBoard() {
		GameCanvas board = board();
		advance();
		// -6 is the left soft key's code.
		press(-6);
		awaitMenu();
		select("Start Game");
		// The same canvas means the game resumes instead of restarting, so the turn is still
		// Juliet's.
		assertSame(board, current());
		String task = up();
		assertTrue(task, task.indexOf("Juliet") >= 0);
	}

	@Test
	public void aDoneCellShowsNoTaskAndKeepsTheTurn() {
		board();
		advance();
		advance();
		// The player goes back down and up onto his cell that is already done: no task shows, and
		// the turn does not pass.
		move(Canvas.DOWN);
		move(Canvas.UP);
		assertTrue(text(), current() instanceof GameCanvas);
		String task = up();
		assertTrue(task, task.indexOf("Romeo") >= 0);
	}

	/**
	 * The player on the move goes to the left end of his side of the start row,
	 * then tries each cell of the first row, rejecting it, until he meets a task
	 * of the kind asked for.
	 */
	private static String find(boolean timed) {
		// Two presses reach the left end of the player's side of the start row.
		move(Canvas.LEFT);
		move(Canvas.LEFT);
		String task = up();
		while (timed(task) != timed) {
			// A rejected cell stays blocked, so the next try is one cell to the right. If the row
			// runs out, up() meets no task and fails after 30 seconds.
			answer("Reject");
			move(Canvas.RIGHT);
			task = up();
		}
		return task;
	}

	/** The player on the move goes one row up and does the task there. */
	private static String advance() {
		String task = up();
		if (timed(task)) {
			// A timed task needs Accept to start its clock and then Done to finish it before time
			// is up.
			command("Accept");
			answer("Done");
		} else {
			answer("Accept");
		}
		return task;
	}
}
