/*
 * Contract for handling one received message routed here by tag.
 */
package selrilix;

import io.zbus.transport.Message;

public interface MessageFilter {
    public void onMessage(Message msg);
}
