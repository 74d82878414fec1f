package webApp;


public class ExecuteCMD {

	public ExecuteCMD() {
	}

	public void execute(String p0) {
		
	}
}
