package as.you.wish.util;

import as.you.wish.f.f.ServerClock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * SharedTimer
 *
 */
public class SharedTimer {

	public static final int MILLIS_PER_SECOND = 1000;
	public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
	public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
	/**
	 * 24 * MILLIS_PER_HOUR is evaluated in int (86,400,000, which fits) and then widened to long.
	 */
	public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
	public static final long MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;
	public static final long MILLIS_PER_HALF_DAY = 12 * MILLIS_PER_HOUR;

	private static long calendarCallCount = 0;
	private static final long CALENDAR_REFRESH_INTERVAL = 200;

	/** Mutualised timer */
	private static Timer timer;

	/**
	 *
	 * Inits timer
	 *
	 * @param asDaemon
	 *
	 */
	public static void init(boolean asDaemon) {
		Logger.debug("MutualizedTimer init" + (asDaemon ? " as a daemon" : ""));
		// A second init replaces the reference. Tasks already on the earlier Timer stay there, and
		// discard no longer reaches that Timer.
		timer = new Timer("MutualizedTimer", asDaemon);
	}

	/**
	 *
	 * Asserts if timer is initialized
	 *
	 */
	private static void checkInitialized() {
		if (timer == null) {
			throw new IllegalStateException("Mutualized Timer must be initialized.");
		}
	}

	/**
	 *
	 * Discard timer
	 *
	 */
	public static void discard() {

		if (timer != null) {
			Logger.debug("Discarding timer");
			// The field keeps the cancelled Timer, so checkInitialized still passes, while
			// java.util.Timer.schedule on it throws IllegalStateException.
			timer.cancel();
		}
	}

	/**
	 *
	 * Purge timer
	 *
	 * @return cancelled tasks
	 *
	 */
	public static int purge() {
		SharedTimer.checkInitialized();
		return timer.purge();
	}

	/**
	 *
	 * Schedule repeating
	 *
	 * @param callback
	 * @param firstOccurence
	 * @param intervalDelay
	 *
	 */
	public static void scheduleRepeatingAtDate(TimerTask callback, Date firstOccurence, long intervalDelay) {
		SharedTimer.checkInitialized();
		// schedule uses a fixed delay, so a late run pushes every later run back. The
		// scheduleAtFixedRate variants instead fire catch-up runs in quick succession.
		timer.schedule(callback, firstOccurence, intervalDelay);
	}

	/**
	 *
	 * Schedule once at date
	 *
	 * @param callback
	 * @param firstOccurence
	 *
	 */
	public static void scheduleAtDate(TimerTask callback, Date firstOccurence) {
		SharedTimer.checkInitialized();
		timer.schedule(callback, firstOccurence);
	}

	/**
	 *
	 * Schedule repeating at a given delay from the first interval
	 *
	 * @param callback
	 * @param firstInterval
	 * @param repeatInterval
	 *
	 */
	public static void scheduleRepeating(TimerTask callback, long firstInterval, long repeatInterval) {
		SharedTimer.checkInitialized();
		timer.schedule(callback, firstInterval, repeatInterval);
	}

	/**
	 *
	 * Schedule once at a given delay from the first interval
	 *
	 * @param callback
	 * @param millisPhaseDelay
	 *
	 */
	public static void scheduleDelayed(TimerTask callback, long millisPhaseDelay) {
		SharedTimer.checkInitialized();
		timer.schedule(callback, millisPhaseDelay);
	}

	/**
	 *
	 * Schedule repeating at a given delay from the first interval and at a fixed rate
	 *
	 * @param callback
	 * @param firstOccurence
	 * @param delay
	 *
	 */
	public static void scheduleAtFixedRateFromDate(TimerTask callback, Date firstOccurence, long delay) {
		SharedTimer.checkInitialized();
		timer.scheduleAtFixedRate(callback, firstOccurence, delay);
	}

	/**
	 *
	 * Schedule at fixed rate
	 *
	 * @param callback
	 * @param firstInterval
	 * @param repeatInterval
	 *
	 */
	public static void scheduleAtFixedRate(TimerTask callback, long firstInterval, long repeatInterval) {
		SharedTimer.checkInitialized();
		timer.scheduleAtFixedRate(callback, firstInterval, repeatInterval);
	}

	/**
	 *
	 * Get ISO week day. Starts with 0.
	 *
	 * @return week day of now
	 *
	 */
	public static int getIsoDayOfWeek() {
		final int day = SharedTimer.getCalendar().get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday 1 to Saturday 7. This maps Monday 2 to 0, Saturday 7 to 5 and
		// Sunday 1 to 6.
		return (day == 1 ? 6 : day - 2);
	}

	/**
	 *
	 * Get calendar
	 *
	 * @return calendar
	 *
	 */
	public static Calendar getCalendar() {

		Calendar now = null;

		// Update server clock
		if (calendarCallCount > SharedTimer.CALENDAR_REFRESH_INTERVAL) {

			try {
				calendarCallCount = 0;
				now = ServerClock.getServerCalendar();
			} catch (Exception e) {
				now = Calendar.getInstance();
			}
		}
		// Take time hinted from local system
		else {
			now = Calendar.getInstance();
		}

		calendarCallCount++;
		return now;
	}

	/**
	 *
	 * Offset from now
	 *
	 * @param date
	 * @return offset
	 *
	 */
	public static long getOffsetFromNow(Date date) {

		final long dateTime = date.getTime();
		final long currentTimeMillis = SharedTimer.getCalendar().getTimeInMillis();

		final TimeZone tz = TimeZone.getDefault();
		// The added day cancels out. The result is (date − now) + (offset(date) − offset(now)).
		// Across a one-hour summer-time change, a date exactly 24 h away returns 25 h, which is
		// the wall-clock difference.
		final long dateOffset = tz.getOffset(dateTime) + SharedTimer.MILLIS_PER_DAY;
		final long currentOffset = tz.getOffset(currentTimeMillis) + SharedTimer.MILLIS_PER_DAY;

		return (dateTime + dateOffset) - (currentTimeMillis + currentOffset);
	}
}
