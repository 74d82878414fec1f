/*
 * Callback that receives one message as a JSON object.
 */
package util;

import org.json.JSONObject;

public interface MessageFilter {
	public void onMessage(JSONObject message);
}
