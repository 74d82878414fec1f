package webApp;

import util.MessageFilter;

public class InnerMessageConsumer {

	public static void addFilter(String tag, MessageFilter filter) {
		
	}
}
