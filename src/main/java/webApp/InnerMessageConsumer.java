package webApp;

import io.zbus.transport.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import selrilix.PushConsumer;

import util.MessageFilter;

/**
 * Tag → filter registry for the zbus "system" topic. Joined to the system PushConsumer, it hands each
 * message on to the filter of its tag as a JSONObject of the message headers plus "message" = body.
 */
public class InnerMessageConsumer implements selrilix.MessageFilter {

	static ConcurrentHashMap<String, MessageFilter> filters = new ConcurrentHashMap<String, MessageFilter>();

	public static void addFilter(String tag, MessageFilter filter) {
		filters.put(tag, filter);
	}

	/** Registers the inner consumer on the given PushConsumer for every tag added so far. */
	public static PushConsumer joinTo(PushConsumer pc) {
		InnerMessageConsumer consumer = new InnerMessageConsumer();
		for (String tag : filters.keySet()) {
			pc.addFilter(tag, consumer);
		}
		return pc;
	}

	@Override
	public void onMessage(Message msg) {
		MessageFilter filter = filters.get(msg.getHeader("tag"));
		if (filter == null) {
			return;
		}
		JSONObject js = new JSONObject();
		Map<String, ?> headers = msg.getHeaders();
		for (Map.Entry<String, ?> e : headers.entrySet()) {
			js.put(e.getKey(), (Object) e.getValue());
		}
		js.put("message", msg.getBody() == null ? "" : msg.getBody().toString());
		filter.onMessage(js);
	}
}
