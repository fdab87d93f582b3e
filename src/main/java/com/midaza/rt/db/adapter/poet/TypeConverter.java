package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.Time;
import com.midaza.rt.db.tracked.TrackedDate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Converts dates and times to the int arrays of the native kernel and back:
 * <ul>
 * <li>a java.util.Date is six ints, {year, month (1-12), day, hour, minute, millisecond of the
 * minute}, in UTC; null is six zeros;</li>
 * <li>a date without time (com.midaza.jdo.Date) is {year, month, day}; null is three zeros;</li>
 * <li>a time (com.midaza.jdo.Time) is {hour, minute, second}; null is {-1, -1, -1}, as 0:00:00
 * is a time;</li>
 * <li>an array is the concatenation of its elements; null gives null.</li>
 * </ul>
 */
public final class TypeConverter {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private TypeConverter() {
	}

	private static GregorianCalendar calendar() {
		GregorianCalendar c = new GregorianCalendar(UTC);
		c.clear();
		return c;
	}

	public static int[] dateToPoetDate(Date d) {
		if (d == null)
			return new int[6];
		GregorianCalendar c = calendar();
		c.setTimeInMillis(d.getTime());
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
						   c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
						   c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND) };
	}

	/**
	 * The date of six ints from offset on, or null for zeros.
	 */
	private static TrackedDate poetDateToDate(int[] d, int offset) {
		if (d[offset] == 0 && d[offset + 1] == 0 && d[offset + 2] == 0)
			return null;
		GregorianCalendar c = calendar();
		c.set(d[offset], d[offset + 1] - 1, d[offset + 2], d[offset + 3], d[offset + 4], d[offset + 5] / 1000);
		c.set(Calendar.MILLISECOND, d[offset + 5] % 1000);
		return new TrackedDate(c.getTimeInMillis());
	}

	public static TrackedDate poetDateToDate(int[] d) {
		return poetDateToDate(d, 0);
	}

	public static int[] dateOnlyToPtDate(com.midaza.jdo.Date d) {
		return d == null ? new int[3] : new int[] { d.getYear(), d.getMonth(), d.getDay() };
	}

	private static com.midaza.jdo.Date poetPtDateToDate(int[] d, int offset) {
		if (d[offset] == 0 && d[offset + 1] == 0 && d[offset + 2] == 0)
			return null;
		return new com.midaza.jdo.Date(d[offset], d[offset + 1], d[offset + 2]);
	}

	public static com.midaza.jdo.Date poetPtDateToDate(int[] d) {
		return poetPtDateToDate(d, 0);
	}

	public static int[] timeToPtTime(Time t) {
		return t == null ? new int[] { -1, -1, -1 } : new int[] { t.getHour(), t.getMinute(), t.getSecond() };
	}

	private static Time poetPtTimeToTime(int[] t, int offset) {
		if (t[offset] < 0)
			return null;
		return new Time(t[offset], t[offset + 1], t[offset + 2]);
	}

	public static Time poetPtTimeToTime(int[] t) {
		return poetPtTimeToTime(t, 0);
	}

	public static int[] dateArrayToPoetDate(Date[] dates) {
		if (dates == null)
			return null;
		int[] result = new int[dates.length * 6];
		for (int i = 0; i < dates.length; i++)
			System.arraycopy(dateToPoetDate(dates[i]), 0, result, i * 6, 6);
		return result;
	}

	public static Date[] poetDateArrayToDateArray(int[] d) {
		if (d == null)
			return null;
		Date[] result = new Date[d.length / 6];
		for (int i = 0; i < result.length; i++)
			result[i] = poetDateToDate(d, i * 6);
		return result;
	}

	public static int[] dateOnlyArrayToPtDateArray(com.midaza.jdo.Date[] dates) {
		if (dates == null)
			return null;
		int[] result = new int[dates.length * 3];
		for (int i = 0; i < dates.length; i++)
			System.arraycopy(dateOnlyToPtDate(dates[i]), 0, result, i * 3, 3);
		return result;
	}

	public static com.midaza.jdo.Date[] poetPtDateArrayToDateArray(int[] d) {
		if (d == null)
			return null;
		com.midaza.jdo.Date[] result = new com.midaza.jdo.Date[d.length / 3];
		for (int i = 0; i < result.length; i++)
			result[i] = poetPtDateToDate(d, i * 3);
		return result;
	}

	public static int[] timeArrayToPtTimeArray(Time[] times) {
		if (times == null)
			return null;
		int[] result = new int[times.length * 3];
		for (int i = 0; i < times.length; i++)
			System.arraycopy(timeToPtTime(times[i]), 0, result, i * 3, 3);
		return result;
	}

	public static Time[] poetTimeArrayToTimeArray(int[] t) {
		if (t == null)
			return null;
		Time[] result = new Time[t.length / 3];
		for (int i = 0; i < result.length; i++)
			result[i] = poetPtTimeToTime(t, i * 3);
		return result;
	}
}
