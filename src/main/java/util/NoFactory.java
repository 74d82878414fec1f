/*
 * Builds a new document number by filling brace tokens in a pattern. {y…}, {m…} and {d…} take the
 * bill date's year, month and day. {2…}, {3…}, {4…} and {1…} take a counter that continues from
 * the highest existing col value within the bill's year, month or day, or within the whole table.
 * newBillNo fills the date tokens first, then the year, month, day and whole-table counters in
 * that order, and releases the connection at the end.
 */
package util;

import java.sql.Connection;
import java.util.Date;

import org.apache.regexp.RE;

/**
 * 尽量根据序列生成字段编号
 */
public class NoFactory {
	/**
	 * Errors are not thrown: an unknown dsn or any exception comes back as the returned string, so
	 * a caller gets message text instead of a number.
	 */
	public static String newBillNo(String dsn, String tableName, String col, String pattern, String billDateCol, Date billDate, String where) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			if(con == null)
				return dsn + "不是合法的数据库连接名";
			if(billDate == null)
				billDate = new Date();
			if(billDateCol == null)
				billDateCol = "";
			StringBuilder sb = new StringBuilder(100);
			DateTool dt = new DateTool();
			int y = dt.getYear(billDate);
			int m = dt.getMonth(billDate);
			int d = dt.getDayOfMonth(billDate);
			// Single quotes are removed because the filled pattern is later placed inside quoted
			// SQL literals.
			pattern = FF.replaceAll(pattern, "'", "");
			if(pattern.isEmpty())
				pattern="{11111111}";//默认8位流水号
			if(!billDateCol.isEmpty()) {
				pattern = parseYear(pattern, billDateCol, y);
				pattern = parseMonth(pattern, billDateCol, m);
				pattern = parseDay(pattern, billDateCol, d);
			}
			pattern = parseYearNo(con, tableName, col, y, pattern, billDateCol, where);
			pattern = parseMonthNo(con, tableName, col, y, m, pattern, billDateCol, where);
			pattern = parseDayNo(con, tableName, col, y, m, d, pattern, billDateCol, where);
			String billno = parseAllNo(con, tableName, col, pattern, billDateCol, where);
			return billno;
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.releaseConnection(con);
		}
	}
	
	/**
	 * 解析年码
	 * @param pattern
	 * @param billDateCol
	 * @param y
	 * @return
	 */
	public static String parseYear(String pattern, String billDateCol, int y) {
		return parseDate(pattern, "y", billDateCol, y);
	}
	/**
	 * 		{mm}		将使用单据时间的月份替代 {mm}
	 * @param pattern
	 * @param billDateCol
	 * @param m
	 * @return
	 */
	public static String parseMonth(String pattern, String billDateCol, int m) {
		return parseDate(pattern, "m", billDateCol, m);//月
	}
	/**
	 * 		{dd}		将使用单据时间的日期的日期
	 * @param pattern
	 * @param billDateCol
	 * @param d
	 * @return
	 */
	public static String parseDay(String pattern, String billDateCol, int d) {
		return parseDate(pattern, "d", billDateCol, d);
	}
	public static String parseDate(String pattern, String mask, String billDateCol, int v) {
		// Group 1 is the run of mask letters inside one brace pair, such as {yyyy}. The loop
		// repeats until no such token is left, so every occurrence is replaced.
		RE r=new RE("[{]("+mask+"+)[}]");
		while(r.match(pattern)) {			
			int start=r.getParenStart(1);
			int end=r.getParenEnd(1);
			int len=end-start;
			String t2="0000000000" + v;
			// start-1 is the opening brace and end+1 is just past the closing brace, so the whole
			// token is replaced. For "A{yyyy}-", group 1 spans 2 to 6 and len is 4, so "A" and "-"
			// stay around the value.
			pattern=pattern.substring(0,start-1) + FF.right(t2, len) + pattern.substring(end+1);
		}
		return pattern;
	}
	public static String parseYearNo(Connection con, String tableName, String col, int y, String pattern, String billDateCol, String where) {
		String rq1 = FF.right("0000"+y,4)+".01.01";
		String rq2 = FF.right("0000"+(y+1),4) +".01.01";		
		return parseDateNo(con, tableName, col, rq1, rq2, pattern, "2", billDateCol, where);
	}
	/**
	 * {333} 在月份范围内的最大号的流水号
	 * @param con
	 * @param tableName
	 * @param y
	 * @param m
	 * @param pattern
	 * @return
	 */
	public static String parseMonthNo(Connection con, String tableName, String col, int y, int m, String pattern, String billDateCol, String where) {
		DateTool dt = new DateTool();
		String rq1 = FF.get_yyyyMMdd_Date(dt.createDate(y,m,1));
		String rq2 = FF.get_yyyyMMdd_Date(dt.nextDate(dt.createDate(y,m,1), 1, "month"));
		return parseDateNo(con, tableName, col, rq1, rq2, pattern, "3", billDateCol, where);
	}
	/**
	 * 		{444}		在当天范围内（大于等于当天，小于次日）的最大号的流水号
	 * @param con
	 * @param tableName
	 * @param y
	 * @param m
	 * @param d
	 * @param pattern
	 * @return
	 */
	public static String parseDayNo(Connection con, String tableName, String col, int y, int m, int d, String pattern, String billDateCol, String where) {
		DateTool dt = new DateTool();
		String rq1 = FF.get_yyyyMMdd_Date(dt.createDate(y,m,d));
		String rq2 = FF.get_yyyyMMdd_Date(dt.nextDate(dt.createDate(y,m,d), 1, "day"));
		return parseDateNo(con, tableName, col, rq1, rq2, pattern, "4", billDateCol, where);
	}
	public static String parseAllNo(Connection con, String tableName, String col, String pattern, String billDateCol, String where) {
		return parseDateNo(con, tableName, col, null, null, pattern, "1", billDateCol, where);
	}
	/**
	 * @param mask="1",找在tablename中最大值
	 * @param mask="2";在年份范围内最大值
	 * @param mask="3";在年月范围内最大值
	 * @param mask="4";在当天范围内最大值
	 * @param con
	 * @param tableName
	 * @param rq1
	 * @param rq2
	 * @param pattern
	 * @param mask
	 * @param billDateCol
	 * @param where
	 * @return
	 */
	public static String parseDateNo(Connection con, String tableName, String col, String rq1, String rq2, String pattern, String mask, String billDateCol, String where) {
		String t = pattern;
		// Braces are removed so t has the finished number's length. The max query compares
		// lengths, so only stored numbers shaped like this pattern count.
		t = FF.replaceAll(t, "\\{", "");
		t = FF.replaceAll(t, "\\}", "");		
		String sql =" select max("+col+")  from "+tableName+" where " + DBFunction.dbf_len(con)+"("+col+") ="+DBFunction.dbf_len(con)+"('"+t+"') ";
		// The date range is half-open (billDateCol >= rq1 and < rq2). It is added only when both
		// bounds exist and a date column is named; parseAllNo passes null bounds to search the
		// whole table.
		if(rq1 != null && rq2!=null) {
			if(!billDateCol.isEmpty()) {
				sql += " and     "+billDateCol+">='"+rq1+"'  and  "+billDateCol+"<'"+rq2+"'    ";
			}
		}
		// where must not be null, since it is trimmed here; a non-blank value is ANDed onto the
		// query.
		if(!where.trim().isEmpty()) {
			sql += " and " + where;
		}
		FF.log("生成新单据号："+sql);
		RE r = new RE("[{]("+mask+"+)[}]");
		while(r.match(pattern)) {			
			int start=r.getParenStart(1);
			int end=r.getParenEnd(1);
			int len=end-start;
			String no = FF.getStringFromSQL(con, sql);
			// With no matching row the counter starts from zeros. Otherwise start-1 to end-1 is
			// the token's span in the stored number, which lacks the opening brace.
			if(no.isEmpty())
				no = FF.right("0000000000000000000000000000000000000", len);
			else
				no = no.substring(start-1,end-1);
			boolean first = true;
			//递增流水号，直到该单据号未被占用
			while(true) {
			no = FF.stringInc(no);
			// The first splice replaces the braced token, start-1 to end+1. Later splices replace
			// the previous number, which now sits at start-1 to end-1 because the braces are gone.
			if(first)
				pattern=pattern.substring(0,start-1) + no + pattern.substring(end+1);
			else
				pattern=pattern.substring(0,start-1) + no + pattern.substring(end-1);
			// The candidate is kept once no row has this billno under the same where filter;
			// otherwise the loop increments again.
			String tsql = "select id from "+tableName+" where  " + FF.appendWhere(" billno='"+pattern+"' ", where, "and");
			if(FF.getStringFromSQL(con, tsql).isEmpty())
				break;
			first = false;
		}
		}
		return pattern;
	}
}
