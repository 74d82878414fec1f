// Replaces the missing util.DateTool: calendar helpers (months are 1-based).
package util;

import java.util.Calendar;
import java.util.Date;

public class DateTool {

	public DateTool() {
	}

	private static Calendar cal(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	public Date createDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return c.getTime();
	}

	/** Whole calendar days between the two dates, whatever their order. */
	public int daysBetween(Date d1, Date d2) {
		Date a = createDate(getYear(d1), getMonth(d1), getDayOfMonth(d1));
		Date b = createDate(getYear(d2), getMonth(d2), getDayOfMonth(d2));
		return (int) Math.abs(Math.round((a.getTime() - b.getTime()) / 86400000.0));
	}

	public int getDayOfMonth(Date d) {
		return cal(d).get(Calendar.DAY_OF_MONTH);
	}

	public int getMonth(Date d) {
		return cal(d).get(Calendar.MONTH) + 1;
	}

	public int getYear(Date d) {
		return cal(d).get(Calendar.YEAR);
	}

	/** The date n units later; unit is "year", "month" or "day". */
	public Date nextDate(Date d, int n, String unit) {
		Calendar c = cal(d);
		switch (unit.toLowerCase()) {
		case "year":
			c.add(Calendar.YEAR, n);
			break;
		case "month":
			c.add(Calendar.MONTH, n);
			break;
		case "day":
			c.add(Calendar.DAY_OF_MONTH, n);
			break;
		default:
			throw new IllegalArgumentException("unknown unit " + unit);
		}
		return c.getTime();
	}
}
