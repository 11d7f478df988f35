package as.you.wish.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Logger class
 *
 */
public class Logger {

	/** Output stream to use */
	private static PrintStream output = System.err;

	/** Include all classes */
	private static boolean includeAll = true;

	/** List of included classes */
	private static final Set<String> includedClasses = new HashSet<String>();

	/** List of excluded classes */
	private static final Set<String> excludedClasses = new HashSet<String>();

	/** Disable logger */
	private static boolean disabled = false;

	/** Flag to show Stack trace */
	private static boolean showLocation = !Environment.isApplication();

	/** Time format */
	private static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/** Calendar */
	private static GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * DEFAULT_LEVEL 9 is above LEVEL_VERBOSE 5, so it lets every message through. It applies when
	 * DEBUG is set but does not parse as an integer.
	 */
	public static final int DEFAULT_LEVEL = 9;
	public static final int LEVEL_ERROR = 1;
	public static final int LEVEL_WARNING = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_DEBUG = 4;
	public static final int LEVEL_VERBOSE = 5;

	/** Level value */
	private static int level = 0;

	/** Trace flag */
	private static boolean traceEnabled = false;

	static {
		// Initialize level from property
		final String value = System.getProperty("DEBUG");

		// If DEBUG is unset, level stays 0 and every message is dropped, because the lowest
		// message level is 1. A non-zero DEBUG value also blocks later setLevel calls.
		if (value != null) {
			try {
				level = Integer.parseInt(value);
			} catch (Exception e) {
				level = Logger.DEFAULT_LEVEL;
			}
		}

		// If running in non-application mode Trace is enabled when property TRACE is not null
		if (!Environment.isApplication()) {
			// In both modes, trace ends up enabled exactly when the TRACE property is set.
			traceEnabled = (System.getProperty("TRACE") != null);
		} else {
			// If running in application mode Trace is enabled when property TRACE is not null
			if (System.getProperty("TRACE") != null) {
				traceEnabled = true;
			}
		}

		// Initialize output stream from property
		final String path = System.getProperty("DPATH");

		// FileOutputStream truncates an existing file. If the file cannot be opened, output falls
		// back to standard error without any message.
		if (path != null) {
			try {
				output = new PrintStream(new FileOutputStream(path));
			} catch (FileNotFoundException e) {
				output = System.err;
			}
		}
	}

	/**
	 *
	 * Internal log method
	 *
	 * @param message
	 * @param type
	 * @param level
	 * @param spy
	 *
	 */
	private static void logInternal(final String message, final String type, final int level, final int spy) {

		// A message prints when the configured level is at least its own. At level 3, errors,
		// warnings, info and trace print, but debug and verbose do not.
		if (!Logger.disabled && Logger.level >= level) {
			Throwable stackTrace = null;
			StackTraceElement[] elements = null;

			// The stack is captured only when it is needed, either to print the location or to
			// apply class filters.
			if (Logger.showLocation || !Logger.includeAll) {
				stackTrace = new Throwable();
				elements = stackTrace.getStackTrace();
			}

			// Frame 0 is logInternal and frame spy the caller of the public method. With
			// includeAll true the check short-circuits, so elements may be null. A non-empty
			// include list admits only listed classes. With an empty include list, every class
			// that is not excluded passes.
			if (Logger.includeAll || Logger.includedClasses.contains(elements[spy].getClassName())
					|| (Logger.includedClasses.isEmpty() && !Logger.excludedClasses.contains(elements[spy].getClassName()))) {
				// The lock keeps the header and message of one call together, and it guards the
				// shared calendar and SimpleDateFormat.
				synchronized (Logger.class) {
					if (Logger.showLocation) {
						Logger.calendar.setTimeInMillis(System.currentTimeMillis());
						Logger.output.print("[ " + Thread.currentThread().getName() + " ] "
								+ Logger.timeFormat.format(Logger.calendar.getTime()) + " > ");
						if (elements != null) {
							// spy selects the frame printed: 2 for the public methods, 3 when
							// called through logExceptionDetail.
							Logger.output.print(elements[spy]);
						}
						Logger.output.print(":\r\n");
					}

					if (type != null) {
						Logger.output.print(type + ": ");
					}
					Logger.output.println(message);
				}
			}
		}
	}

	/**
	 *
	 * Exception detail logging
	 *
	 * @param e
	 * @param message
	 *
	 */
	private static void logExceptionDetail(final Throwable e, final String message) {
		final boolean shown = !Logger.disabled
				&& (Logger.includeAll || isIncluded(new Throwable().getStackTrace()[2].getClassName()));

		if (message != null) {
			logInternal(message, "EXCEPTION", Logger.LEVEL_ERROR, 3);

			// Detail lines check the disabled flag, class filters, level and showLocation. Without
			// location the detail is a single toString line; with location the full stack trace
			// follows.
			if (shown && Logger.level >= Logger.LEVEL_ERROR && !Logger.showLocation) {
				Logger.output.println("Detail: " + e.toString());
			}
		} else {
			logInternal(e.toString(), "EXCEPTION", Logger.LEVEL_ERROR, 3);
		}

		if (shown && Logger.level >= Logger.LEVEL_ERROR && Logger.showLocation) {
			Logger.output.print("Detail: ");
			e.printStackTrace(Logger.output);
		}
	}

	private static boolean isIncluded(final String className) {
		return Logger.includedClasses.contains(className)
				|| (Logger.includedClasses.isEmpty() && !Logger.excludedClasses.contains(className));
	}

	// ------------------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------------------

	/**
	 *
	 * Log an exception at LEVEL_ERROR level
	 *
	 * @param e
	 *
	 */
	public static void logException(final Throwable e) {
		logExceptionDetail(e, null);
	}

	/**
	 *
	 * Log an exception at LEVEL_ERROR level with message
	 *
	 * @param e
	 * @param message
	 *
	 */
	public static void logExceptionWithMessage(final Throwable e, final String message) {
		logExceptionDetail(e, message);
	}

	/**
	 * Log a trace message.
	 *
	 * @param message
	 */
	public static void trace(String message) {
		if (Logger.traceEnabled) {
			// Trace needs both the TRACE property and a level of at least 3.
			logInternal(message, "TRACE", Logger.LEVEL_INFO, 2);
		}
	}

	/**
	 * Log an INFO message
	 *
	 * @param message
	 */
	public static void info(String message) {
		logInternal(message, "INFO", Logger.LEVEL_INFO, 2);
	}

	/**
	 * Log a warning
	 *
	 * @param message
	 */
	public static void warning(String message) {
		logInternal(message, "WARNING", Logger.LEVEL_WARNING, 2);
	}

	/**
	 * Log a debug message.
	 *
	 * @param message
	 */
	public static void debug(String message) {
		logInternal(message, null, Logger.LEVEL_DEBUG, 2);
	}

	/**
	 * Log a verbose message.
	 *
	 * @param message
	 */
	public static void verbose(String message) {
		logInternal(message, null, Logger.LEVEL_VERBOSE, 2);
	}

	/**
	 * Display the caller in the console.
	 */
	public static void traceCaller() {
		if (Logger.traceEnabled) {
			// Writes directly to the output, whatever the level, disabled flag or class filters.
			// elements[1] is the method that called traceCaller.
			StackTraceElement[] elements = new Throwable().getStackTrace();
			Logger.output.print("[TRACE]: ");
			Logger.output.println(elements[1].toString());
		}
	}

	/**
	 * Checks whether the debug mode is enabled.
	 *
	 * @return true if and only if the debug mode is enabled
	 */
	public static boolean isDebugEnabled() {
		return (Logger.level >= Logger.LEVEL_DEBUG);
	}

	/**
	 * Checks whether the warning mode is enabled.
	 *
	 * @return true if and only if the warning mode is enabled
	 */
	public static boolean isWarningEnabled() {
		return (Logger.level >= Logger.LEVEL_WARNING);
	}

	/**
	 * Checks whether the information mode is enabled.
	 *
	 * @return true if and only if the information mode is enabled
	 */
	public static boolean isInfoEnabled() {
		return (Logger.level >= Logger.LEVEL_INFO);
	}

	/**
	 * Checks whether the verbose mode is enabled.
	 *
	 * @return true if and only if the verbose mode is enabled
	 */
	public static boolean isVerboseEnabled() {
		return (Logger.level >= Logger.LEVEL_VERBOSE);
	}

	/**
	 * Add to be included class by the debug method. If at leat one of these methods is called,
	 * the debug method will only write debug for classes in the list given by these methods.
	 *
	 * @param clazz the clazz to be included
	 */
	public static void addIncludedClass(Class<?> clazz) {
		Logger.includedClasses.add(clazz.getName());
		// Any include or exclude switches on filtering. includeAll returns only when both lists
		// are empty again.
		Logger.includeAll = false;
	}

	/**
	 * Adds to be excluded class by the debug method. If the at leat one of these methods
	 * is called, the debug method will write debug for any classes except by the ones given
	 * by these methods.
	 *
	 * @param clazz the class to be excluded
	 */
	public static void addExcludedClass(Class<?> clazz) {
		Logger.excludedClasses.add(clazz.getName());
		Logger.includeAll = false;
	}

	/**
	 * Removes a class from the list of the classes to be included.
	 *
	 * @param clazz the class to be included
	 */
	public static void removeIncludedClass(Class<?> clazz) {
		Logger.includedClasses.remove(clazz.getName());

		if (Logger.includedClasses.isEmpty() && Logger.excludedClasses.isEmpty()) {
			Logger.includeAll = true;
		}
	}

	/**
	 * Removes a class from the list of the classes to be excluded.
	 *
	 * @param clazz the class to be excluded
	 */
	public static void removeExcludedClass(Class<?> clazz) {
		Logger.excludedClasses.remove(clazz.getName());

		if (Logger.excludedClasses.isEmpty() && Logger.includedClasses.isEmpty()) {
			Logger.includeAll = true;
		}
	}

	/**
	 * Remove all classes from the list of the include and exclude lists.
	 */
	public static void clearClassFilters() {
		Logger.includedClasses.clear();
		Logger.excludedClasses.clear();
		Logger.includeAll = true;
	}

	/**
	 * Enables or disables the logger.
	 *
	 * @param enabled true to enable logging
	 */
	public static void setEnabled(boolean enabled) {
		Logger.disabled = !enabled;
	}

	/**
	 * Checks whether the logger is enabled.
	 *
	 * @return true if and only if the logger is enabled
	 */
	public static boolean isEnabled() {
		return !Logger.disabled;
	}

	/**
	 * Sets logger level
	 *
	 * @param level
	 */
	public static void setLevel(int level) {
		// Takes effect only while level is still 0, so the first non-zero value is kept.
		if (Logger.level == 0) {
			Logger.level = level;
		}
	}

	/**
	 * Sets location display
	 *
	 * @param value
	 */
	public static void setShowLocation(boolean value) {
		Logger.showLocation = value;
	}

	/**
	 * Replace the default debug stream (usually, it is a stream that
	 * write on the standard error).
	 *
	 * @param output the new output to set
	 */
	public static void setOutput(PrintStream output) {
		Logger.output = output;
	}
}
