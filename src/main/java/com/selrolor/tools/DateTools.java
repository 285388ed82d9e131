package com.selrolor.tools;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Dates as the user sees them: in the Europe/Copenhagen time zone, with Danish day and month names.
 */
public class DateTools {
	public static final DateTimeZone ZONE_COPENHAGEN = DateTimeZone.forID("Europe/Copenhagen");

	/** Monday first, as joda-time numbers the days (1 = Monday) */
	private static final String[] DAY_NAMES = { "Mandag", "Tirsdag", "Onsdag", "Torsdag", "Fredag", "Lørdag", "Søndag" };
	private static final String[] DAY_NAMES_SHORT = { "man.", "tirs.", "ons.", "tors.", "fre.", "lør.", "søn." };
	private static final String[] MONTH_NAMES = { "januar", "februar", "marts", "april", "maj", "juni", "juli", "august",
			"september", "oktober", "november", "december" };
	private static final String[] MONTH_ABBREVS = { "jan.", "feb.", "mar.", "apr.", "maj", "jun.", "jul.", "aug.", "sep.",
			"okt.", "nov.", "dec." };

	/** Midnight at the start of today in Copenhagen */
	public static DateMidnight midnightTodayCopenhagen() {
		return new DateMidnight(ZONE_COPENHAGEN);
	}

	/** The current moment in Copenhagen */
	public static DateTime nowCopenhagen() {
		return new DateTime(ZONE_COPENHAGEN);
	}

	/** Midnight at the start of the Copenhagen day that holds the moment millis */
	public static DateMidnight midnightMillisCopenhagen(long millis) {
		return new DateMidnight(millis, ZONE_COPENHAGEN);
	}

	/** The moment millis in Copenhagen */
	public static DateTime millisCopenhagen(long millis) {
		return new DateTime(millis, ZONE_COPENHAGEN);
	}

	/** e.g. "Mandag" */
	public static String getDayName(DateMidnight date) {
		return DAY_NAMES[date.getDayOfWeek() - 1];
	}

	/** e.g. "februar" */
	public static String getMonth(DateMidnight date) {
		return MONTH_NAMES[date.getMonthOfYear() - 1];
	}

	/** e.g. "feb." */
	public static String getMonthAbbrev(DateMidnight date) {
		return MONTH_ABBREVS[date.getMonthOfYear() - 1];
	}

	/** The Copenhagen date of the moment millis in numbers, e.g. "03-02-2014" */
	public static String formatDateNumbers(long millis) {
		return millisCopenhagen(millis).toString("dd-MM-yyyy");
	}

	/** Day name, date, month and year in short form, e.g. "man. 3. feb. 2014" */
	public static String formatDateFullShort(DateTime date) {
		DateTime d = date.withZone(ZONE_COPENHAGEN);
		return String.format("%s %d. %s %d", DAY_NAMES_SHORT[d.getDayOfWeek() - 1], d.getDayOfMonth(),
				MONTH_ABBREVS[d.getMonthOfYear() - 1], d.getYear());
	}
}
