package util;

import java.util.Date;

public class DateTool {

	public DateTool() {
	}

	public Date createDate(int p0, int p1, int p2) {
		return null;
	}

	public int daysBetween(Date p0, Date p1) {
		return 0;
	}

	public int getDayOfMonth(Date p0) {
		return 0;
	}

	public int getMonth(Date p0) {
		return 0;
	}

	public int getYear(Date p0) {
		return 0;
	}

	public Date nextDate(Date p0, int p1, String p2) {
		return null;
	}
}
