package it.pelsarex.sst.android.util;

import it.pelsarex.sst.model.WSPartner;
import it.pelsarex.sst.model.WebEntry;

import java.util.Comparator;
import java.util.Date;

/**
 * Comparators are created lazily on first request and then shared; the lazy set is unsynchronized,
 * so concurrent first calls may each build one, which is harmless as they are stateless.
 */
public class Comparators {

	private static Comparator<WebEntry> sWebEntryValidFromDescComparator = null;
	private static Comparator<WebEntry> sWebEntryValidFromAscComparator = null;
	private static Comparator<Date> sTimeIgnoringComparator = null;
	private static Comparator<WSPartner> sPartnerNameComparator = null;


	/**
	 * Compare WebEntries based on their validFrom date descending, using the
	 * title as second ordering criterion
	 * @return a negative value if object1 has a <b>more recent</b> date than object2
	 */
	public static Comparator<WebEntry> getWebEntryValidFromDescComparator()
	{
		if (sWebEntryValidFromDescComparator == null) {
			sWebEntryValidFromDescComparator = new Comparator<WebEntry>() {
				@Override
				public int compare(WebEntry object1, WebEntry object2) {
					// Negating the date order gives newest first; a null date, which sorts first
					// ascending, therefore sorts last here.
					int result = -nullSafeDateComparator(object1.validFrom, object2.validFrom);
					if (result == 0) {
						result = nullSafeStringComparator(object1.title, object2.title);
					}
					return result;
				}
			};
		}
		return sWebEntryValidFromDescComparator;
	}

	/**
	 * Compare WebEntries based on their validFrom date ascending, using the
	 * title as second ordering criterion
	 * @return a negative value if object1 has an <b>older</b> date than object2
	 */
	public static Comparator<WebEntry> getWebEntryValidFromAscComparator()
	{
		if (sWebEntryValidFromAscComparator == null) {
			sWebEntryValidFromAscComparator = new Comparator<WebEntry>() {
				@Override
				public int compare(WebEntry object1, WebEntry object2) {
					int result = nullSafeDateComparator(object1.validFrom, object2.validFrom);
					if (result == 0) {
						result = nullSafeStringComparator(object1.title, object2.title);
					}
					return result;
				}
			};
		}
		return sWebEntryValidFromAscComparator;
	}

	/**
	 * Compares dates ignoring their difference in time
	 */
	public static Comparator<Date> getTimeIgnoringComparator()
	{
		if (sTimeIgnoringComparator == null) {
			sTimeIgnoringComparator = new Comparator<Date>() {
				@Override
				public int compare(Date object1, Date object2) {
					// Same day counts as equal, e.g. 09:00 and 18:30 on one day return 0.
					return nullSafeDateComparator(object1, object2);
				}
			};
		}
		return sTimeIgnoringComparator;
	}

	/**
	 * Compare WSPartners based on their name
	 */
	public static Comparator<WSPartner> getPartnerNameComparator()
	{
		if (sPartnerNameComparator == null) {
			sPartnerNameComparator = new Comparator<WSPartner>() {
				@Override
				public int compare(WSPartner object1, WSPartner object2) {
					return nullSafeStringComparator(object1.name, object2.name);
				}
			};
		}
		return sPartnerNameComparator;
	}

	/**
	 * Null-safely compares two date objects ignoring their time component
	 * @return a negative value if one is older than two, a positive value if two is older than one,
	 * 0 if both fall on the same day, taking into account also null values
	 */
	private static int nullSafeDateComparator(Date one, Date two)
	{
		if (one == null && two == null) { return 0; }
		if (one == null) { return -1; }
		if (two == null) { return 1; }
		// Note: Date.compareTo() also compares the time of day, so two dates on the same day
		// would not be considered equal
		if (one.getYear() != two.getYear()) {
			// Fields are compared in order year, month, day, so only the sign is meaningful; e.g.
			// months 3 and 1 give 2.
			return one.getYear() - two.getYear();
		}
		else if (one.getMonth() != two.getMonth()) {
			return one.getMonth() - two.getMonth();
		}
		else{
			return one.getDate() - two.getDate();
		}

	}

	/**
	 * Null-safely compares two strings ignoring case, null sorting first
	 * @return a negative value if one sorts before two, a positive value if two sorts before one,
	 * 0 if one equals two, taking into account also null values
	 */
	private static int nullSafeStringComparator(String one, String two)
	{
		// Exactly one null: the null one sorts first.
		if ((one == null) ^ (two == null))
		{
			return (one == null) ? -1 : 1;
		}
		else if (one == null && two == null)
		{
			return 0;
		}
		else
		{
			return one.compareToIgnoreCase(two);
		}

	}
}
