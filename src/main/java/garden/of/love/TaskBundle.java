/*
 * Reads task texts and times from a properties resource into one static table and counts the F and
 * M task keys for each row 0 to 9. pickTask turns a row and faction into a TaskScreen. That screen
 * is a trial notice for rows above 3 while locked, a bonus text once the row is used up, or
 * otherwise a random remaining task. F tasks are filled with the male nick and M tasks with the
 * female nick, and each takes its time from the matching TIME key. Handing a task out removes it
 * and renumbers the row. initialize must run before pickTask, and a later successful initialize
 * restores every task.
 */
package garden.of.love;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;

/*
 *  Loads the task texts from a localized properties resource and hands them out at random.
 */
public final class TaskBundle {
	/**
	 * Key-to-value table; it is null until the first load, in which case getMessage and
	 * getTaskTime load it on demand.
	 */
	private static Hashtable messages;
	private static Random random = new Random();
	
	/**
	 * Task counts per row, indexed by the digit after the faction letter, and decremented as tasks
	 * are handed out.
	 */
	private static int[] mTaskCounts;
	private static int[] fTaskCounts;

	public static boolean initialize() {
		// A null or one-character locale skips the localized lookups.
		return loadBundle(System.getProperty("microedition.locale"));
	}

	private static boolean loadBundle(String locale) {
		InputStream resourceStream = null;

		// Resource paths start with '/', so they resolve from the root of the application's
		// resources.
		Class localClass = Runtime.getRuntime().getClass();
		
		try {
			// Example: locale "en-US" tries /tasks_en_US.properties, then /tasks_en.properties,
			// then /tasks.properties.
			if (locale != null && locale.length() > 1)
				// trying language specific translations first
			{
				final String tasks = "/tasks.properties";
				int extindex = tasks.lastIndexOf('.');
				String basename = tasks.substring(0, extindex);
				String extension = tasks.substring(extindex);
				locale = locale.replace('-', '_'); 
				resourceStream = localClass.getResourceAsStream( basename + "_" + locale + extension);
				if (resourceStream==null)
					// there is no resource for this specific region, trying the language only
					resourceStream = localClass.getResourceAsStream( 
							basename + "_" + locale.substring(0, 2) + extension);
			}

			// if language specific fails to initialize, load the default ones
			if (resourceStream==null)
				resourceStream = localClass.getResourceAsStream("/tasks.properties");
			if (resourceStream==null) 
				throw new Exception("No messages found");

			// The table and counters are made anew on each load, so a reload brings back every
			// task handed out before.
			messages = new Hashtable();
			
			mTaskCounts = new int[10];
			fTaskCounts = new int[10];
			
			readProperties(resourceStream);
		} catch (Exception e) {
			formatArgument("Error when initializing localization support, reason: {0}",
				new Object[] { e.getMessage() });
			// Callers treat false as no data: getMessage returns the bonus text and getTaskTime
			// returns 0.
			return false;
		} finally {
			// The stream is closed on success and on failure.
			try {
				if (resourceStream != null)
					resourceStream.close();
			} catch (IOException e) {}
		}

		return true;
	}
	
	public static final TaskScreen pickTask(int row, int col, char faction) {
		// While GameData reports the game locked, rows 4 to 9 get a trial notice instead of a
		// task, and no task is consumed.
		if (!GameData.getInstance().isUnlocked() && row > 3)
			return new TaskScreen("You reached the limit of trial version.\n"+
					"To unlock the game, buy the unlock code at http://shop.example/buy\n"+
					"Meanwhile do enjoy yourselves.", 0);
		if (faction == 'F')
			return pickFTask(row, col, faction);
		return pickMTask(row, col, faction);
	}
	
	private static int getTaskTime(String key) {
		// Returns the integer stored under key, or 0 when loading fails or the value is missing or
		// not a number.
		if (messages==null)
			if (!initialize())
				return 0;
		
		int result = 0;
		try {
			result = Integer.parseInt((String) messages.get(key));
		} catch (Exception e) {
			return 0;
		}
		
		return result;
	}

	/**
	 * Returns the value under key with each {n} replaced by arguments[n] through formatArgument,
	 * or the bonus text when the key is missing or loading fails. Only the outermost braces count:
	 * the text inside them, nested braces included, is one argument reference. An unclosed brace
	 * takes the rest of the value as its reference.
	 */
	public static final String getMessage(String key, Object[] arguments) {
		if (messages==null)
			if (!initialize())
				return "Bonus Task! Do what you feel like. Come on don't be afraid.";
		
		StringBuffer buf = new StringBuffer();
		int trancheStart = 0;
		int nestedBraces = 0;
		int argStart = -1;
		String value;
		if ((value = (String)messages.get(key))==null)
			return "Bonus Task! Do what you feel like. Come on don't be afraid.";
		int vlen = value.length();

		for (int ai = 0; ai<vlen; ai++) 
		{
			// The counter only moves on '{', because && stops before the ++. Example: "a{0}b" with
			// {"Ann"} appends "a" here, "Ann" at the '}', and "b" after the loop.
			if ( value.charAt(ai) == '{' 
				&& ++nestedBraces == 1) 
			{
				argStart = ai;
				buf.append( value.substring( trancheStart, ai ) );
				trancheStart=ai;
			}
			if ( value.charAt(ai) == '}' ){
				if ( nestedBraces==1 ) 
				{
					buf.append( formatArgument( value.substring( argStart+1, ai ), arguments ) );
					argStart=-1;
					trancheStart=ai+1;
				}
				nestedBraces--;
			}
		}
		if ( nestedBraces > 0 )
			buf.append( formatArgument( value.substring(argStart+1), arguments ) );
		else
			buf.append( value.substring(trancheStart) );

		return buf.toString();
	}


	/*
	 * read a java properties file into the message table and count
	 * the F and M tasks of every row
	 */

	private static synchronized void readProperties(InputStream inStream) throws IOException
	{

		InputStreamReader reader = new InputStreamReader(inStream, "ISO-8859-1");

		String line;
		// skips comment lines and empty ones
		while ((line = readLine(reader)) != null) {

			if (line.length() <= 0)
				continue; // empty line, read next one from stream
			int length = line.length();

			int i = 0;
			int cc;
			// skip whitespaces
			while ((i < length)
				&& ((cc = " \t\r\n\f".indexOf(line.charAt(i))) != -1))
			{
				i++;
			}
			if (i != length) {
				cc = line.charAt(i);
				// Lines whose first non-whitespace character is # or ! are comments.
				if ((cc != '#') && (cc != '!')) {
					// Joins continued lines: the trailing backslash is dropped and the next line's
					// leading whitespace trimmed; at end of input an empty line is joined.
					while (hasLineContinuation(line)) {
						String nextLine = readLine(reader);
						if (nextLine == null)
							nextLine = "";
						String loppedLine = line.substring(0, length - 1);
						int startIndex = 0;
						for (; startIndex < nextLine.length(); startIndex++)
						{
							if (" \t\r\n\f".indexOf(nextLine.charAt(startIndex)) != -1)
								continue;
							break;
						}
						nextLine = nextLine.substring(startIndex,
								nextLine.length());
						line = loppedLine + nextLine;
						length = line.length();
					}
					int startIndex = i;
					// The key ends at the first unescaped '=', ':' or whitespace; a backslash
					// makes the next character part of the key.
					for (; i < length; i++){
						cc = line.charAt(i);
						if ((cc == '\\')) {
							// skip the escaped character
							i++;
						} else if ("=: \t\r\n\f".indexOf(cc) != -1)
							break;
					}
					int valueIndex = i;
					// The separator is whitespace, at most one '=' or ':', then whitespace again,
					// so "key = value" and "key value" give the same value.
					while ((valueIndex < length)
						&& ((cc = " \t\r\n\f".indexOf(line.charAt(valueIndex))) != -1))
					{
						valueIndex++;
					}
					if ((valueIndex < length)
						&& ((cc = "=:".indexOf(line.charAt(valueIndex))) != -1))
					{
						valueIndex++;
					}
					while ((valueIndex < length)
						&& ((cc = " \t\r\n\f".indexOf(line.charAt(valueIndex))) != -1))
					{
						valueIndex++;
					}

					String key = line.substring(startIndex, i);
					// A key running to the end of the line gets an empty value.
					String value = i < length ? line
							.substring(valueIndex, length) : "";
					key = unescape(key);
					value = unescape(value);
					messages.put(key, value);
					
					try {
						// The digit after the letter picks the row, so F37 counts for row 3. TIME
						// keys are not counted as tasks, and keys whose second character is not a
						// digit are stored but not counted.
						if (key.startsWith("F") && !key.startsWith("FTIME"))
							// increases task counter
							fTaskCounts[Integer.parseInt(key.substring(1, 2))]++;
						else if (key.startsWith("M") && !key.startsWith("MTIME"))
							mTaskCounts[Integer.parseInt(key.substring(1, 2))]++;
					}catch (NumberFormatException ex) { /* ignore */ }
				}

			}

		}

	}

	/**
	 * Returns one line without its terminator, or null only at end of input with nothing read. A
	 * \r\n pair yields an extra empty line, which readProperties skips.
	 */
	private static String readLine(InputStreamReader reader) throws IOException
	{

		StringBuffer sb = new StringBuffer("");
		int c = 0;

		while ((c = reader.read()) != -1)
		{
			if (c == '\r' || c == '\n') 
				return sb.toString();
			sb.append((char) c);
		}

		if (sb.length() > 0)
			return sb.toString();

		return null;

	}

	private static boolean hasLineContinuation(String line)
	{
		int backslashCount = 0;
		int i = line.length() - 1;

		while ((i >= 0) && (line.charAt(i--) == '\\'))
		{
			backslashCount++;
		}

		// An odd run of trailing backslashes ends in an unescaped one, which continues the line;
		// an even run, such as two, is escaped backslashes.
		if (backslashCount % 2 == 1)
			return true;

		return false;
	}

	/**
	 * Filters the provided key or value in order to strip potential escape
	 * symbols.
	 * 
	 * @param keyOrValue
	 *            The key or value that must be filtered
	 * @return the unescaped string
	 */
	private static String unescape(String keyOrValue) {

		int l = keyOrValue.length();
		StringBuffer sb = new StringBuffer(l);

		int i = 0;

		while (i < l)
		{
			char c = keyOrValue.charAt(i++);

			if (c == '\\') {
				// Any escaped character other than u, t, r, n or f is kept as itself, so \= gives
				// =.
				c = keyOrValue.charAt(i++);
				if (c == 'u') {
					int value = 0;
					for (int j = 0; j < 4; j++)
					{
						c = keyOrValue.charAt(i++);
						switch (c)
						{
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = (value << 4) + c - '0';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + c - 'a';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + c - 'A';
							break;
						default:
							return "Bonus Task! Do what you feel like. Come on don't be afraid.";
						}
					}
					sb.append((char) value);
					continue;
				}

				if (c == 't') {
					c = '\t';
				} else if (c == 'r') {
					c = '\r';
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 'f') {
					c = '\f';
				}
			}

			sb.append(c);
		}

		return sb.toString();
	}
	
	/**
	 * Resolves a placeholder; a non-number, a null array, an index out of range or a null element
	 * gives the bonus text instead of the argument.
	 */
	private static String formatArgument(String index, Object[] arguments) {

		String result;
		int argIndex;
		try {
			argIndex = Integer.parseInt(index);
			if (arguments != null && argIndex >= 0 && argIndex < arguments.length
					&& arguments[argIndex] != null) {
				result = arguments[argIndex].toString();
			} else {
				result = "Bonus Task! Do what you feel like. Come on don't be afraid.";
			}
		} catch (NumberFormatException e) {
			result = "Bonus Task! Do what you feel like. Come on don't be afraid.";
		}
		return result;
	}


	private static TaskScreen pickFTask(int row, int col, char faction) {
		// An exhausted row yields the bonus task.
		if (fTaskCounts[row]==0)
			return new TaskScreen("Bonus Task! Do what you feel like. Come on don't be afraid.", 0);
		int taskIndex = random.nextInt(fTaskCounts[row]);
		if (messages.containsKey("F"+row+taskIndex)) {
			// The text is filled with the male nick and timed by the matching FTIME key.
			TaskScreen task = new TaskScreen(
					getMessage("F"+row+taskIndex, 
							new Object[] { GameData.getInstance().getMaleNick() }),
					getTaskTime("FTIME"+row+taskIndex));
			// Each task is handed out once; once all are gone the count is 0 and the bonus text
			// follows.
			handOut("F", row, taskIndex, --fTaskCounts[row]);
			return task;
		}
		else {
			// An absent key is drawn again after a 1 ms pause.
			try {
                Thread.sleep(1);
            } catch (InterruptedException e) {}
			return pickFTask(row, col, faction);
		}
	}

	/**
	 * Draws the same way as pickFTask but for M tasks, filled with the female nick and timed by
	 * MTIME keys.
	 */
	private static TaskScreen pickMTask(int row, int col, char faction) {
		if (mTaskCounts[row]==0)
			return new TaskScreen("Bonus Task! Do what you feel like. Come on don't be afraid.", 0);
		int taskIndex = random.nextInt(mTaskCounts[row]);
		if (messages.containsKey("M"+row+taskIndex)) {
			TaskScreen task = new TaskScreen(
					getMessage("M"+row+taskIndex, 
							new Object[] { GameData.getInstance().getFemaleNick() }),
							getTaskTime("MTIME"+row+taskIndex));
			// Example: with 3 tasks left in row 2 and index 1 drawn, M21 goes, M22 becomes M21,
			// and the count drops to 2.
			handOut("M", row, taskIndex, --mTaskCounts[row]);
			return task;
		}
		else {
			try {
                Thread.sleep(1);
            } catch (InterruptedException e) {}
			return pickMTask(row, col, faction);
		}
	}

	/**
	 * Removes the task handed out and moves the row's last task, with its time, into its index,
	 * so the tasks left stay numbered from 0 to the new count - 1.
	 */
	private static void handOut(String faction, int row, int taskIndex, int last) {
		// Covers both the task text and its TIME value. When taskIndex equals last, the second
		// remove finds nothing, so the entry is simply dropped.
		String[] prefixes = { faction, faction + "TIME" };
		for (int i = 0; i < prefixes.length; i++) {
			messages.remove(prefixes[i] + row + taskIndex);
			Object moved = messages.remove(prefixes[i] + row + last);
			if (moved != null)
				messages.put(prefixes[i] + row + taskIndex, moved);
		}
	}
}
