package jun.db.impl;

import java.sql.Connection;

public class Sequence {

	public static void InitNegativeSequence(Connection p0, String p1, String p2) {
		
	}

	public static void InitSequence(Connection p0, String p1, String p2) {
		
	}

	public static void InitSequence(String p0, String p1, String p2) {
		
	}
}
