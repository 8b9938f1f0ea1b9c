/*
 * Exposes pipeline services over a logback logger context and over files in the server's logs
 * directory. setup loads I18n messages and configures the context from logback.xml. log and
 * setLevel write messages and change levels, while get, lines and list read and list log files.
 * The static messages and loggerContext are shared by all methods: changeLevel and getMessage
 * configure lazily, logMessage drops messages while no context exists, and shutdown stops and
 * clears the context. Every read path goes through logFile, which rejects files outside logs. The
 * level and maxHistory accessors edit logback.xml as text with regular expressions, not the
 * running context.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * @exclude
 */
public final class logging {

	static private java.util.Properties messages = null;
	static private ch.qos.logback.classic.LoggerContext loggerContext = null;

	static {
		// Runs once when the class is first loaded, assigning the WmPrivate group for both read
		// and write access on iw.test.agent.
		ACLManager.setReadAclGroup("iw.test.agent", "WmPrivate");
		ACLManager.setWriteAclGroup("iw.test.agent", "WmPrivate");
	}

	// ---( server methods )---

	public static final void get (IData pipeline) throws ServiceException {
		final IDataMap input = new IDataMap(pipeline);
		// The path goes through logFile, so a file outside logs fails with a ServiceException, and
		// the whole file is returned as bytes.
		final String f = input.getAsNonEmptyString("log-file");
		
		final byte[] bytes = logging.readFileBytes(f);
		input.put("bytes", bytes);
	}

	public static final void lines (IData pipeline) throws ServiceException {
		final IDataMap input = new IDataMap(pipeline);
		final String fileName = input.getAsString("file-name");
		// Defaults: read forward from position 0 in ascending order with no end position, so the
		// call stops after 1000 lines.
		final Integer startPosition = input.getAsInteger("start-position", 0);
		final Integer endPosition = input.getAsInteger("end-position", null);
		final Integer nrOfLines = input.getAsInteger("nr-of-lines", 1000);
		final Boolean readBackwards = input.getAsBoolean("read-backwards", false);
		final String lineOrder = input.getAsString("line-order", "ascending");
		
		// Any line-order other than exactly ascending, including other casing, gives descending
		// order.
		final IData result =
			logging.readLines(
				fileName,
				startPosition,
				endPosition,
				nrOfLines,
				readBackwards,
				lineOrder.equals("ascending"));
		
		// Copies lines, start-position, next-position, fully-read, file-size and an optional $warn
		// into the caller's pipeline.
		IDataUtil.merge(result, pipeline);
	}

	public static final void list (IData pipeline) throws ServiceException {
		final IDataMap input = new IDataMap(pipeline);
		input.put("files", logging.listLogFiles());
	}

	public static final void log (IData pipeline) throws ServiceException {
		final IDataMap input = new IDataMap(pipeline);
		final String loggerName = input.getAsNonEmptyString("logger");
		final String levelName = input.getAsNonEmptyString("level");
		final String message = input.getAsNonEmptyString("message");
		
		// An unrecognised level name falls back to logback's default, DEBUG, unlike changeLevel,
		// which rejects it.
		final ch.qos.logback.classic.Level level =
			ch.qos.logback.classic.Level.toLevel(levelName);
		
		logging.logMessage(loggerName, level, message);
	}

	public static final void setLevel (IData pipeline) throws ServiceException {
		final IDataMap input = new IDataMap(pipeline);
		final String levelName = input.getAsNonEmptyString("level");
		final String loggerName = input.getAsNonEmptyString("logger", "iw.test.agent");
		
		// The confirmation is logged at INFO on the same logger, and only when changeLevel reports
		// that the level differed.
		if(logging.changeLevel(loggerName, levelName)) {
			logging.logMessage(
				loggerName,
				ch.qos.logback.classic.Level.INFO,
				String.format(logging.getMessage("m12"), levelName)
			);
		}
	}

	public static final void setup (IData pipeline) throws ServiceException {
		logging.configure();
	}

	public static final void shutdown (IData pipeline) throws ServiceException {
		// Clearing the field makes logMessage drop messages and makes the next configure build a
		// new context rather than reset the stopped one.
		if(loggerContext != null) {
		    loggerContext.stop();
		    loggerContext = null;
		}
	}

	/**
	 * Loads the I18n messages and configures the logger context from logback.xml.
	 */
	private static void configure() {
		// Any failure is only journaled. Messages or the context may therefore stay unset or
		// partly configured, and callers must cope with that.
		try {
			// Read the I18n messages
			String propsFile = "packages/IwTestAgent/resources/messages.properties";
			java.io.Reader reader =
				new java.io.InputStreamReader(new java.io.FileInputStream(propsFile), "UTF-8");
		
			messages = new Properties();
			messages.load(reader);
			reader.close();
			
			// Set up logging		
			if(loggerContext != null) {
				// Resetting first clears loggers and appenders from an earlier configuration so
				// that reconfiguring does not stack them.
				loggerContext.reset();
			} else {
				loggerContext = new LoggerContext();
			}
			
			JoranConfigurator configurator = new JoranConfigurator();		
			configurator.setContext(loggerContext);
			configurator.doConfigure("packages/IwTestAgent/config/logback.xml");
		} catch(Exception ex) {
			// Do not throw the exception, only write it to the journal log
			JournalLogger.log(
				3,
				90,
				1,
				"[iw.test.agent.logger] Could not set up logging: "
				+ ex.getClass().getName() + ": " + ex.getMessage());
		}
	}


	/**
	 * Writes the given level for the logger to logback.xml if it differs from the current one.
	 */
	public static boolean changeLevel(String loggerName, String strLevel) {
		// A null level changes nothing and reports no change.
		if(strLevel == null) return false;
		
		if(loggerName == null) loggerName = LOGGER_NAME;
		
		// Configures lazily so the comparison below has a context to read from.
		if(loggerContext == null) { configure(); }
				
		// only a real level name is written to logback.xml
		final ch.qos.logback.classic.Level level = ch.qos.logback.classic.Level.toLevel(strLevel, null);
		// Passing null as the default makes an unknown name such as "LOUD" return null here
		// instead of DEBUG.
		if(level == null) return false;
		// logback gives only an explicitly assigned level, or null when the logger inherits. So
		// "INFO" on an inheriting logger counts as a change and returns true.
		final ch.qos.logback.classic.Level currentLevel =
			loggerContext.getLogger(loggerName).getLevel();
		
		if(!level.equals(currentLevel)) {
			// Only logback.xml is rewritten here; the live logger used for the comparison above
			// keeps its level.
			logging.setLoggerLevel(loggerName, strLevel);
			return true;
		}
		
		return false;
	}


	/**
	 * Reads and returns a message from the I18n property file.
	 */
	public static String getMessage(String code) {
		// A missing or empty message table triggers a full configure, which also resets the logger
		// context.
		if(messages == null || messages.isEmpty()) { configure(); }
		// Returns null when the code is absent.
		return messages.getProperty(code);
	}


	/**
	 * Logs a message with the given name and level.
	 */
	public static void logMessage(
		String loggerName, Level level, String message)
	{
		if(loggerName == null) loggerName = LOGGER_NAME;
		if(level == null) level = ch.qos.logback.classic.Level.INFO;
		if(message == null) return;
		// Without a context the message is discarded silently, so nothing is logged before setup
		// or after shutdown.
		if(loggerContext == null) return;
		
		     // Levels other than these five, such as OFF or ALL, match no branch and log nothing.
		     if(level.equals(ch.qos.logback.classic.Level.TRACE)) { loggerContext.getLogger(loggerName).trace(message); }
		else if(level.equals(ch.qos.logback.classic.Level.DEBUG)) { loggerContext.getLogger(loggerName).debug(message); }
		else if(level.equals(ch.qos.logback.classic.Level.INFO )) { loggerContext.getLogger(loggerName).info (message); }
		else if(level.equals(ch.qos.logback.classic.Level.WARN )) { loggerContext.getLogger(loggerName).warn (message); }
		else if(level.equals(ch.qos.logback.classic.Level.ERROR)) { loggerContext.getLogger(loggerName).error(message); }
	}
	
	
	/**
	 * Returns the maximum history.
	 */
	public static String getMaxHistory() {
		try {
			java.nio.file.Path path = java.nio.file.Paths.get("packages/IwTestAgent/config/logback.xml");
			String content = new String(java.nio.file.Files.readAllBytes(path), "UTF-8");
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<maxHistory>(\\d+)</maxHistory>").matcher(content);
			// Gives the digits of the first maxHistory element only, or "unknown" when none exists
			// or reading fails.
			return m.find() ? m.group(1) : "unknown";
		} catch(Exception ex) {
			logMessage("iw.test.agent.logger", Level.ERROR, ex.getMessage());
			return "unknown";
		}
	}
	
	/**
	 * Sets the maximum history.
	 */
	public static void setMaxHistory(int maxHistory) {
		try {
			java.nio.file.Path path = java.nio.file.Paths.get("packages/IwTestAgent/config/logback.xml");
			String content = new String(java.nio.file.Files.readAllBytes(path), "UTF-8");
			// Every maxHistory element in the file receives the same value.
			content = content.replaceAll("<maxHistory>\\d+</maxHistory>", "<maxHistory>" + maxHistory + "</maxHistory>");
			java.nio.file.Files.write(path, content.getBytes("UTF-8"));
		} catch(Exception ex) {
			logMessage("iw.test.agent.logger", Level.ERROR, ex.getMessage());
		}
	}
	
	
	/**
	 * Returns the level of the specified logger.
	 */
	public static String getLoggerLevel(String logger) {
		try {
			java.nio.file.Path path = java.nio.file.Paths.get("packages/IwTestAgent/config/logback.xml");
			String content = new String(java.nio.file.Files.readAllBytes(path), "UTF-8");
			// The element must match this exact text, attribute order and the space before ">".
			// For example, <logger name="iw.test.agent" level="INFO" > matches, but the form
			// without that space does not.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<logger name=\"" + logger + "\" level=\"(\\w+)\" >").matcher(content);
			return m.find() ? m.group(1) : "unknown";
		} catch(Exception ex) {
			logMessage("iw.test.agent.logger", Level.ERROR, ex.getMessage());
			return "unknown";
		}
	}
	
	/**
	 * Sets the level of the specified logger.
	 */
	public static void setLoggerLevel(String logger, String level) {
		try {
			java.nio.file.Path path = java.nio.file.Paths.get("packages/IwTestAgent/config/logback.xml");
			String content = new String(java.nio.file.Files.readAllBytes(path), "UTF-8");
			// Every matching element is rewritten. When none matches, the file is written back
			// unchanged and no error is raised.
			content = content.replaceAll("<logger name=\"" + logger + "\" level=\"(\\w+)\" >", "<logger name=\"" + logger + "\" level=\"" + level + "\" >");
			java.nio.file.Files.write(path, content.getBytes("UTF-8"));
		} catch(Exception ex) {
			logMessage("iw.test.agent.logger", Level.ERROR, ex.getMessage());
		}
	}


	/**
	 * Lists the files of the logs directory with their names and sizes.
	 */
	private static IData[] listLogFiles() {
		File f = new File("logs");
		File[] files = f.listFiles(new LogFileFilter());
		Arrays.sort(files, new LogFileComparator());
		
		final IData[] result = new IData[files.length];
		
		for (int i=0; i<files.length; i++) {
			final IDataMap fileData = new IDataMap();
			// Backslashes become forward slashes so names look alike on every platform, e.g.
			// logs/server.log.
			fileData.put("name", files[i].getPath().replace("\\", "/"));
			// Size in bytes, as a long.
			fileData.put("size", files[i].length());
			
			final IData file = fileData.getIData();
			result[i] = file;
		}
		
		return result;
	}


	/**
	 * Reads lines from a file, forward or backward, starting at the given position.
	 */
	private static IData readLines(
		String fileName,
		Integer startPosition,
		Integer endPosition,
		Integer nrOfLines,
		boolean readBackwards,
		boolean isLineOrderAscending) throws ServiceException
	{
		// Direction is a step of +1 or -1 bytes applied after each byte read.
		long currentPosition = startPosition;
		int positionIncrement = 1;
		
		String[] lines = {};
		
		final IDataMap pipeline = new IDataMap();
		
		final List<String> linesList = new ArrayList<String>();
		
		final File file = logging.logFile(fileName);
		final long fileSize = file.length();
		
		if(readBackwards) {
			positionIncrement = -1;
			
			// Backward reading starting at or below zero, or past the last byte, begins at the
			// last byte. For example, fileSize 100 with start 0 begins at 99.
			if(startPosition <= 0 || startPosition  > fileSize - 1) {
				currentPosition = fileSize - 1;
			}
		} else {
			if(startPosition <= 0) {
				currentPosition = 0;
			}
		}
		
		// Reported back as start-position, so callers see where reading actually began.
		final long firstPosition = currentPosition;
		
		if(!file.exists()) {
			final String s = "Cannot retrieve " + nrOfLines + " lines from " + fileName + " because it does not exist";
			throw new ServiceException(s);
		}
		
		// Read the file
		java.io.RandomAccessFile raf = null;
		boolean fullyRead;
		
		try {
			raf = new java.io.RandomAccessFile(file, "r");

			// A line may hold at most 1024 bytes
			final int bufferSize = 1024;
			final byte[] bbuffer = new byte[bufferSize];
			
			if(fileSize > 0 && currentPosition >= 0 && currentPosition <= fileSize - 1) {
				int idx = 0;
				boolean finished = false;
				boolean pastEnd = false;
				
				// When reading forward, seek is only called once
				boolean seekCalled = false;
				
				byte b = 0;
				
				while(true) {
					// endPosition is an inclusive bound. When it is set, nrOfLines is ignored and
					// reading continues to that bound.
					if(endPosition != null) {
						if(readBackwards) {
							pastEnd = currentPosition < endPosition;
						} else {
							pastEnd = currentPosition > endPosition;
						}
					}
					
					if(currentPosition >= 0 && currentPosition <= fileSize - 1 && bufferSize > idx && !pastEnd) {
						// Read the next juicy byte
						if(seekCalled == false || readBackwards) {
							raf.seek(currentPosition);
							seekCalled = true;
						}
						
						b = raf.readByte();
					} else {
						finished = true;
						
						// The partly filled buffer is still emitted as a line by the flush below.
						if(bufferSize <= idx) {
							pipeline.put("$warn",
								"Detected a line longer than " + idx + " characters." +
								" Are you reading a binary file?"
							);
						}
					}
					
					// Carriage returns are skipped
					if(b != '\r' || finished) {
						if(b != '\n' && !finished) {
							bbuffer[idx++] = b;
						} else {
							// Runs of newlines give idx 0 and produce no empty entries.
							if(idx > 0) {
								// In backward reading mode the read bytes must be reversed
								// in order to form the correct character sequences
								if(readBackwards) {
									// Backward reading collects a line last byte first, e.g.
									// c,b,a. Swapping pairs gives a,b,c, and this happens before
									// decoding so multi-byte UTF-8 characters come out intact.
									byte tmp;
									for(int i = 0; i < idx / 2; i++) {
										tmp = bbuffer[i];
										bbuffer[i] = bbuffer[idx - i - 1];
										bbuffer[idx - i - 1] = tmp;
									}
								}
								
								// Send the collected bytes to the output list
								linesList.add(new String(bbuffer, 0, idx, "UTF-8"));
								
								// Stop when the requested number of lines has been read
								if(endPosition == null && linesList.size() >= nrOfLines) { break; }
									
								// The break above leaves currentPosition on the newline, so
								// next-position points at it. Passing it back as start reads that
								// newline first, emits nothing for it, and continues with the next
								// line.
								idx = 0;
							}

							if(finished) break;
						}
					}
					
					// Continue the loop through the file
					currentPosition += positionIncrement;
				}
			}
			
			// True after running off either end: forward ends at fileSize and backward at -1. For
			// example, a 100-byte file read forward to the end gives 100.
			fullyRead =
				currentPosition >= fileSize ||
				currentPosition <= 0;
			
			if(linesList.size() > 0) {
				// Order the lines
				final int size = linesList.size();
				
				lines = new String[size];
				
				for (int i = 0; i < lines.length; i++) {
					// If the reading direction matches the desired line
					// order simply take the list entry at index i.
					// Otherwise take the one from the right side.
					if(readBackwards != isLineOrderAscending)
					{
						lines[i] = linesList.get(i);
					} else {
						lines[i] = linesList.get(size - 1 - i);
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Any read or decode failure is wrapped with its class and message. The finally block
			// still closes the file.
			throw new ServiceException("Could not (partially) read file "
					+ fileName
					+ ": " + ex.getClass().getName()
					+ ": " + ex.getMessage());
		} finally {
			// Close the stream
			try { if(raf != null)
				raf.close();
			} catch(Exception ex) { }
		}
		
		pipeline.put("lines", lines);
		// Positions are returned as strings, while file-size stays a long.
		pipeline.put("start-position", String.valueOf(firstPosition));
		pipeline.put("next-position", String.valueOf(currentPosition));
		pipeline.put("fully-read", fullyRead);
		pipeline.put("file-size", fileSize);
		
		return pipeline.getIData();
	}


	/**
	 * Reads the whole file into a byte array.
	 */
	private static byte[] readFileBytes(String filePath) throws ServiceException {
		// Open the file
		final File file = logging.logFile(filePath);
		
		// Check if the file exists
		if(!file.exists()) throw new ServiceException("Cannot read "
			+ filePath + " as it does not exist");
		
		// Check if the file is not too big (max. value of an int)
		final long size = file.length();
		// Java arrays are int-indexed, so a larger file cannot be held in one byte array.
		if(size > Integer.MAX_VALUE) throw new ServiceException("File "
			+ filePath + " too large: " + size + " bytes");
		
		// Read the bytes
		final byte[] bytes = new byte[(int)size];
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			is.read(bytes);
		} catch(IOException ex) {
			throw new ServiceException(ex);
		} finally {
			try { if(is != null) is.close(); }
			catch(Exception ex) { }
		}
		
		return bytes;
	}
	
	/**
	 * Resolves the given path to a file inside the logs directory.
	 */
	private static File logFile(String filePath) throws ServiceException {
		try {
			// Canonical paths resolve ".." and links against the working directory.
			// Path.startsWith compares whole name elements, so logs/a.log passes while ../a.log
			// and logs2/a.log fail.
			final File base = new File("logs").getCanonicalFile();
			final File file = new File(filePath).getCanonicalFile();
			if(!file.toPath().startsWith(base.toPath())) throw new ServiceException("File "
				+ filePath + " is not located in the logs directory");
			return file;
		} catch(IOException ex) {
			throw new ServiceException(ex);
		}
	}
	
	/**
	 * The default logger name.
	 */
	static private final String LOGGER_NAME =
		"iw.test.agent";
}
