package garden.of.love;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.SplashDisplayable;

/**
 * MIDlet that drives the menu screens. Every screen and command is built lazily by its getter and
 * then reused, and this class is the command listener for all of them.
 */
public class GameFlow extends MIDlet implements CommandListener {
	private boolean paused = false;
    private SplashDisplayable splashScreen;
    private List gameList;
    private Alert instructionsAlert;
    private Alert aboutAlert;
    private Form nickForm;
    private TextField maleNickField;
    private TextField femaleNickField;
    private Form unlockForm;
    private StringItem unlockInstructions;
    private TextField unlockCodeField;
    private Alert unlockResultAlert;
    private Form helpForm;
    private StringItem helpText;
    private Command okCommand;
    private Command exitCommand;
    private Command saveNickCommand;
    private Command cancelCommand;
    private Command unlockCommand;
    private Command unlockCancelCommand;
    private Command backCommand;
    private Font boldFont;
    private Image splashImage;
    private Image aboutImage;
    private Image helpImage;
    private Font tinyFont;
    private GameScreen gameCanvas;
    private Thread gameThread;

   

	/**
	 * MIDlet constructor.
	 */
	public GameFlow() {
		super();
	}

	/**
	 * <p>This method is called when the MIDlet is started for the first time.</p>
	 */
	public void startMIDlet() {
		// The first start shows the splash screen. Its dismiss command leads to the main list.
		switchDisplayable(null, getSplashScreen());
	}

	/**
	 * <p>Resumes work of your MIDlet after it has been paused.</p>
	 */
	public void resumeMIDlet() {
	}

	/**
	 * <p>Switches a display from one displayable to another.</p>
	 *
	 * @param alert       the Alert, that should be displayed before next is shown.
	 * @param nextDisplayable the Displayable, that should be next displayed.
	 */
	public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
		Display display = getDisplay();
		// With a null alert the next screen shows directly. Otherwise the alert shows first, and
		// nextDisplayable follows when the alert is dismissed.
		if (alert == null) {
			display.setCurrent(nextDisplayable);
		} else {
			display.setCurrent(alert, nextDisplayable);
		}
	}

	/**
	 * Called by a Displayable to notify its CommandListener of a command event.
	 *
	 * @param c the command that was activated
	 * @param d the Displayable on which this event has occurred
	 */
	public void commandAction(Command c, Displayable d) {

		// Displayables and commands are compared by identity, so they must be the same instances
		// the lazy getters return.
		if (d == helpForm) {
			if (c == backCommand) {

				switchDisplayable(null, getList());
				return;
			}
		} else if (d == nickForm) {
			if (c == cancelCommand) {
				// Cancel leaves the text fields as the user edited them. They are not reloaded
				// from GameData.
				switchDisplayable(null, getList());
				return;
			} else if (c == saveNickCommand) {
				// Only changed nicks are written, so saving without edits does not touch the
				// record stores.
				if (!GameData.getInstance().getMaleNick().equals(maleNickField.getString())) {
					GameData.getInstance().setMaleNick(maleNickField.getString());
				}
				if (!GameData.getInstance().getFemaleNick().equals(femaleNickField.getString())) {
					GameData.getInstance().setFemaleNick(femaleNickField.getString());
				}
				switchDisplayable(null, getList());
				return;
			}
		} else if (d == unlockForm) {
			if (c == unlockCancelCommand) {
				// The one result alert is shared, so its title, type and text are set again on
				// every use.
				getAlertUnlockResult().setTitle("Buy a key");
				getAlertUnlockResult().setString("To buy a valid key, visit http://shop.example/buy");
				getAlertUnlockResult().setType(AlertType.INFO);
				switchDisplayable(getAlertUnlockResult(), getList());
				return;
			} else if (c == unlockCommand) {
				try {
					// An invalid code throws before GameData changes anything, so the catch only
					// has to show the error.
					GameData.getInstance().unlock(unlockCodeField.getString());
					getAlertUnlockResult().setTitle("Game Unlocked!");
					getAlertUnlockResult().setType(AlertType.CONFIRMATION);
					getAlertUnlockResult().setString("The game is unlocked, enjoy! You might need to restart the game. Thanks for buying Garden of Love");
				} catch (IllegalArgumentException e) {
					getAlertUnlockResult().setTitle("Unlock Failed!");
					getAlertUnlockResult().setType(AlertType.ERROR);
					getAlertUnlockResult().setString("Invalid unlock code. Try again or contact support@shop.example to request a new unlock code.");
				}
				switchDisplayable(getAlertUnlockResult(), getList());
				return;
			}
		} else if (d == gameList) {
			// An IMPLICIT list sends SELECT_COMMAND when an item is activated. The Select command
			// does the same thing.
			if (c == List.SELECT_COMMAND) {
				listAction();
				return;
			} else if (c == okCommand) {
				listAction();
				return;
			}
		} else if (d == splashScreen) {
			if (c == SplashDisplayable.dismissCommand) {
				switchDisplayable(null, getList());
				return;
			}
		}

	}

	/**
	 * <p>Return an initialized instance of splashScreen component.</p>
	 *
	 * @return the initialized component instance
	 */
	public SplashDisplayable getSplashScreen() {
		if (splashScreen == null) {
			splashScreen = new SplashDisplayable(getDisplay());
			splashScreen.setTitle("Welcome");
			splashScreen.setCommandListener(this);
			splashScreen.setImage(getSplashImage());
			splashScreen.setText("Enjoy!!!");
			splashScreen.setFont(getFontBold());
			splashScreen.setTimeout(2000);
		}
		return splashScreen;
	}

	/**
	 * <p>Return an initialized instance of list component.</p>
	 *
	 * @return the initialized component instance
	 */
	public List getList() {
		if (gameList == null) {
			// listAction matches entries by their text, so renaming an entry here needs the same
			// change there.
			gameList = new List("", List.IMPLICIT);
			gameList.append("Start Game", null);
			gameList.append("Show Instruction", null);
			gameList.append("Preferences", null);
			gameList.append("Unlock Game", null);
			gameList.append("About GoLove", null);
			gameList.append("Exit", null);

			gameList.addCommand(getOkCommand());
			gameList.setCommandListener(this);
			gameList.setSelectedFlags(new boolean[]{false, false, false, false,
				false,
				false});
		}
		return gameList;
	}

	/**
	 * Performs an action assigned to the selected list element in the list component.
	 */
	public void listAction() {
		String string = getList().getString(getList().getSelectedIndex());
		if (string != null) {
			if (string.equals("Start Game")) {
				showGame();
			} else if (string.equals("Show Instruction")) {
				switchDisplayable(null, getFrmHelp());
			} else if (string.equals("Preferences")) {
				switchDisplayable(null, getFrmNick());
			} else if (string.equals("Unlock Game")) {
				switchDisplayable(null, getFrmUnlock());
			} else if (string.equals("About GoLove")) {
				switchDisplayable(getAboutGol(), getList());
			} else if (string.equals("Exit")) {
				exitMIDlet();
			}
		}
	}

	/**
	 * Return an initialized instance of okCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getOkCommand() {
		if (okCommand == null) {
			okCommand = new Command("Select", Command.OK, 0);
		}
		return okCommand;
	}

	/**
	 * Return an initialized instance of boldFont component.
	 *
	 * @return the initialized component instance
	 */
	public Font getFontBold() {
		if (boldFont == null) {
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		return boldFont;
	}

	/**
	 * Return an initialized instance of instructionsAlert component.
	 *
	 * @return the initialized component instance
	 */
	public Alert getInstructionsGoL() {
		if (instructionsAlert == null) {
			instructionsAlert = new Alert("Instructions", "To play garden of love, you need two players :) \nThe objective of the game is to reach the love potion "
					+ "at the top of the screen, each partner takes turn and move " + "one step ahead.\nAt each step there is a task to be done."
					+ " If you do the task successfully you advance, else you will have to go around.\nThe real objective is to have a great time together,"
					+ " loving each other and making love to each other.\nEnjoy!",
					getHelpImage(), AlertType.INFO);
			instructionsAlert.setTimeout(Alert.FOREVER);
		}
		return instructionsAlert;
	}

	/**
	 * Return an initialized instance of exitCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getExitCommand() {
		if (exitCommand == null) {
			exitCommand = new Command("Exit", Command.EXIT, 0);
		}
		return exitCommand;
	}

	/**
	 * Return an initialized instance of splashImage component.
	 *
	 * @return the initialized component instance
	 */
	public Image getSplashImage() {
		if (splashImage == null) {
			try {
				// On IOException the image stays null. The screen then shows without it, and the
				// next call tries loading again.
				splashImage = Image.createImage("/splash.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return splashImage;
	}

	/**
	 * Return an initialized instance of aboutAlert component.
	 *
	 * @return the initialized component instance
	 */
	public Alert getAboutGol() {
		if (aboutAlert == null) {
			aboutAlert = new Alert("About", null, getAboutImage(), AlertType.INFO);
			aboutAlert.setTimeout(Alert.FOREVER);
		}
		// Set on every call, outside the null check, so the text picks up nicks saved after the
		// alert was first built.
		aboutAlert.setString(TaskBundle.getMessage("ABOUT", new Object[]{GameData.getInstance().getMaleNick(), GameData.getInstance().getFemaleNick()}));
		return aboutAlert;
	}

	/**
	 * Return an initialized instance of aboutImage component.
	 *
	 * @return the initialized component instance
	 */
	public Image getAboutImage() {
		if (aboutImage == null) {
			try {
				aboutImage = Image.createImage("/about.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return aboutImage;
	}

	/**
	 * Return an initialized instance of helpImage component.
	 *
	 * @return the initialized component instance
	 */
	public Image getHelpImage() {
		if (helpImage == null) {
			try {
				helpImage = Image.createImage("/help.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return helpImage;
	}

	/**
	 * Return an initialized instance of nickForm component.
	 *
	 * @return the initialized component instance
	 */
	public Form getFrmNick() {
		if (nickForm == null) {
			nickForm = new Form("Preferences", new Item[]{getTxtFieldMale(),
						getTxtFieldFemale()});
			nickForm.addCommand(getCmdSaveNick());
			nickForm.addCommand(getCancelCommand());
			nickForm.setCommandListener(this);
		}
		return nickForm;
	}

	/**
	 * Return an initialized instance of maleNickField component.
	 *
	 * @return the initialized component instance
	 */
	public TextField getTxtFieldMale() {
		if (maleNickField == null) {
			// The initial value is read from GameData only once, when the field is built. After
			// that the field keeps whatever the user typed.
			maleNickField = new TextField("Male Player Nick", GameData.getInstance().getMaleNick(), 32, TextField.ANY);
		}
		return maleNickField;
	}

	/**
	 * Return an initialized instance of femaleNickField component.
	 *
	 * @return the initialized component instance
	 */
	public TextField getTxtFieldFemale() {
		if (femaleNickField == null) {
			femaleNickField = new TextField("Female Player Nick", GameData.getInstance().getFemaleNick(), 32, TextField.ANY);
		}
		return femaleNickField;
	}

	/**
	 * Return an initialized instance of saveNickCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getCmdSaveNick() {
		if (saveNickCommand == null) {
			saveNickCommand = new Command("Save", Command.OK, 0);
		}
		return saveNickCommand;
	}

	/**
	 * Return an initialized instance of cancelCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getCancelCommand() {
		if (cancelCommand == null) {
			cancelCommand = new Command("Cancel", Command.CANCEL, 0);
		}
		return cancelCommand;
	}

	/**
	 * Return an initialized instance of unlockForm component.
	 *
	 * @return the initialized component instance
	 */
	public Form getFrmUnlock() {
		if (unlockForm == null) {
			unlockForm = new Form("Unlock Game", new Item[]{getUnlockInstructions(),
						getTxtFieldUnlockCode()});
			unlockForm.addCommand(getCmdUnlock());
			unlockForm.addCommand(getCmdCancelUnlock());
			unlockForm.setCommandListener(this);
		}
		return unlockForm;
	}

	/**
	 * Return an initialized instance of unlockInstructions component.
	 *
	 * @return the initialized component instance
	 */
	public StringItem getUnlockInstructions() {
		if (unlockInstructions == null) {
			unlockInstructions = new StringItem("Instructions", "To unlock the full functionality of the game, enter the unlock code below.\n"
					+ "You can buy the unlock code at http://shop.example/buy", Item.PLAIN);
			unlockInstructions.setLayout(Item.LAYOUT_VEXPAND);
		}
		return unlockInstructions;
	}

	/**
	 * Return an initialized instance of unlockCodeField component.
	 *
	 * @return the initialized component instance
	 */
	public TextField getTxtFieldUnlockCode() {
		if (unlockCodeField == null) {
			// Six numeric characters match the length isValidUnlockCode requires.
			unlockCodeField = new TextField("Unlock code:", "", 6, TextField.NUMERIC);
			unlockCodeField.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
		}
		return unlockCodeField;
	}

	/**
	 * Return an initialized instance of unlockCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getCmdUnlock() {
		if (unlockCommand == null) {
			unlockCommand = new Command("Ok", Command.OK, 0);
		}
		return unlockCommand;
	}

	/**
	 * Return an initialized instance of unlockCancelCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getCmdCancelUnlock() {
		if (unlockCancelCommand == null) {
			unlockCancelCommand = new Command("Cancel", Command.CANCEL, 0);
		}
		return unlockCancelCommand;
	}

	/**
	 * Return an initialized instance of unlockResultAlert component.
	 *
	 * @return the initialized component instance
	 */
	public Alert getAlertUnlockResult() {
		if (unlockResultAlert == null) {
			unlockResultAlert = new Alert("Unlock Result");
			unlockResultAlert.setTimeout(Alert.FOREVER);
		}
		return unlockResultAlert;
	}

	/**
	 * Return an initialized instance of helpForm component.
	 *
	 * @return the initialized component instance
	 */
	public Form getFrmHelp() {
		if (helpForm == null) {
			helpForm = new Form("Instructions", new Item[]{getHelpText()});
			helpForm.addCommand(getBackCommand());
			helpForm.setCommandListener(this);
		}
		return helpForm;
	}

	/**
	 * Return an initialized instance of helpText component.
	 *
	 * @return the initialized component instance
	 */
	public StringItem getHelpText() {
		if (helpText == null) {
			helpText = new StringItem("How to play GoLove", "To play garden of love, you need two players :-) \nThe objective of the game is to reach the"
					+ " love potion at the top of the screen. Each partner takes turn and move one step ahead.\nAt each step there is a task to be done."
					+ " If you do the task successfully you advance, else you will have to go around." + "\nThe real objective is to have a great time together, loving each other and making love to each other."
					+ "\nEnjoy!");
			helpText.setFont(getFontTiny());
		}
		return helpText;
	}

	/**
	 * Return an initialized instance of tinyFont component.
	 *
	 * @return the initialized component instance
	 */
	public Font getFontTiny() {
		if (tinyFont == null) {
			tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return tinyFont;
	}

	/**
	 * Return an initialized instance of backCommand component.
	 *
	 * @return the initialized component instance
	 */
	public Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 0);
		}
		return backCommand;
	}

	/**
	 * Returns a display instance.
	 *
	 * @return the display instance.
	 */
	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	/**
	 * Exits MIDlet.
	 */
	public void exitMIDlet() {
		// Clears the screen and closes the record stores through destroyApp before notifying the
		// platform. The platform does not call destroyApp after notifyDestroyed, so it is called
		// here.
		switchDisplayable(null, null);
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Called when MIDlet is started.
	 * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
	 */
	public void startApp() {
		// The paused flag separates a resume after pauseApp from the first start. GameState is
		// reset and the splash is shown only on the first start.
		if (paused) {
			resumeMIDlet();
		} else {
			GameState.setState(0);
			GameState.setState(GameState.READY);
			startMIDlet();
		}
		paused = false;
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public void pauseApp() {
		paused = true;
	}

	/**
	 * Called to signal the MIDlet to terminate.
	 *
	 * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
	 */
	public void destroyApp(boolean unconditional) {
		// Closing also clears the GameData instance, so any later getInstance() opens the stores
		// again.
		GameData.getInstance().close();
	}

	/**
	 * Shows the game canvas, creating it and starting its thread on first use and once the
	 * last game has finished, as it does when a player wins.
	 */
	public void showGame() {
		// A new canvas and thread are made only the first time or after the last game finished.
		// Otherwise the existing canvas is shown again with its state intact.
		if (gameCanvas == null || gameCanvas.finished) {
			GameState.setState(GameState.READY);
			gameCanvas = new GameScreen(getDisplay(), getList());
			gameThread = new Thread(gameCanvas);
			gameThread.start();
		}
		getDisplay().setCurrent(gameCanvas);

	}

	public void hideGame() {
		if (gameCanvas != null) {
			// Only the thread is interrupted. The canvas is kept, and showGame reuses it unless
			// its finished flag is set.
			gameThread.interrupt();
			getDisplay().setCurrent(getList());
		}
	}
}
