package webApp;

import util.FF;

/** Runs a command line in its own process without waiting for it. */
public class ExecuteCMD {

	public void execute(String cmd) {
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			FF.log("执行" + cmd + "失败：" + e.getMessage());
		}
	}
}
