package webApp;


public class LogBackConfigLoader {

	public LogBackConfigLoader() {
	}

	public void load(String p0, String p1) {
		
	}
}
