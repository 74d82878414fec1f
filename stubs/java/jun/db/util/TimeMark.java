package jun.db.util;


public class TimeMark {

	public TimeMark() {
	}

	public void stamp(String p0) {
		
	}
}
