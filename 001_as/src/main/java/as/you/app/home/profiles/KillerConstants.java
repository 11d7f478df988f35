/*
 * Declares shared integer and string constants for the killer protocol, on top of those inherited
 * from ProtocolConstants, so that any class implementing the interface can use them unqualified.
 * The values are grouped by prefix, and several groups reuse the same numbers, so a bare int
 * cannot tell which group it came from.
 */
package as.you.app.home.profiles;

import as.you.wish.admin.ProtocolConstants;

public interface KillerConstants extends ProtocolConstants {
	/**
	 * Codes 20 through 29 form one contiguous run; the same values 21 to 26 also appear as REPLY
	 * constants below.
	 */
	public static final int KILLER_CODE_20 = 20;
	public static final int KILLER_CODE_21 = 21;
	public static final int KILLER_CODE_22 = 22;
	public static final int KILLER_CODE_23 = 23;
	public static final int KILLER_CODE_24 = 24;
	public static final int KILLER_CODE_25 = 25;
	public static final int KILLER_CODE_26 = 26;
	public static final int KILLER_CODE_27 = 27;
	public static final int KILLER_CODE_28 = 28;
	public static final int KILLER_CODE_29 = 29;

	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;

	public static final int LEVEL_0 = 0;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;

	public static final int RESULT_0 = 0;
	public static final int RESULT_1 = 1;
	public static final int RESULT_2 = 2;

	public static final int PRIORITY_20 = 20;
	public static final int PRIORITY_21 = 21;
	public static final int PRIORITY_22 = 22;
	public static final int PRIORITY_30 = 30;
	/**
	 * This is the only negative value declared here.
	 */
	public static final int PRIORITY_NEGATIVE_20 = -20;

	public static final int ACTION_1 = 1;
	public static final int ACTION_2 = 2;
	public static final int ACTION_3 = 3;
	public static final int ACTION_4 = 4;

	public static final int OPTION_1 = 1;
	public static final int OPTION_2 = 2;

	public static final int THRESHOLD_20 = 20;

	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;

	public static final int VERSION_1 = 1;

	public static final int STEP_1 = 1;
	public static final int STEP_2 = 2;
	public static final int STEP_3 = 3;
	public static final int STEP_4 = 4;

	public static final int SCOPE_1 = 1;
	public static final int SCOPE_2 = 2;

	public static final int PHASE_1 = 1;
	public static final int PHASE_2 = 2;
	public static final int PHASE_3 = 3;

	/**
	 * Single character used as a line separator.
	 */
	public static final char NEWLINE = '\n';

	public static final int REQUEST_10 = 10;
	public static final int REQUEST_11 = 11;
	public static final int REQUEST_12 = 12;

	/**
	 * These share their values with KILLER_CODE_21 to KILLER_CODE_26, so a received number must be
	 * read in context to know which one is meant.
	 */
	public static final int REPLY_21 = 21;
	public static final int REPLY_22 = 22;
	public static final int REPLY_23 = 23;
	public static final int REPLY_24 = 24;
	public static final int REPLY_25 = 25;
	public static final int REPLY_26 = 26;

	/**
	 * String key, unlike the numeric constants above.
	 */
	public static final String STATUS_KEY = "status";
}
