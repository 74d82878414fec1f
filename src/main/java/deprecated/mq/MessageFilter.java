/*
 * Callback contract through which received RocketMQ messages are handed over.
 */
package deprecated.mq;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * 处理接受到的Message
 */
public interface MessageFilter {
	void onMessage(MessageExt message);
}
