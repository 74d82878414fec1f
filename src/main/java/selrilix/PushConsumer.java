/*
 * Subscribes to one topic as a consumer group and hands each incoming message to the filter
 * registered for its tag header. connect waits for a name server and registers the delivery
 * handler. On every open it creates and subscribes the queue. On error it shuts the client down
 * and calls connect again from scratch. Messages whose tag has no filter are dropped.
 */
package selrilix;

import io.zbus.mq.MqClient;
import io.zbus.transport.ErrorHandler;
import io.zbus.transport.Message;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import util.FF;

public class PushConsumer {
    MqClient consumer;
    /**
     * Maps tag to filter; it is a plain HashMap read from the delivery handler, so filters are
     * meant to be added before connect.
     */
    HashMap<String, MessageFilter> filterMap = new HashMap<String, MessageFilter>();
    String consumerGroup;
    String topic;

    /**
     * Returns this so calls can be chained; a second filter under the same tag replaces the first.
     */
    public PushConsumer addFilter(String tag, MessageFilter filter) {
        filterMap.put(tag, filter);
        return this;
    }

    public void connect(String consumerGroup, String topic) {
        this.consumerGroup = consumerGroup;
        this.topic = topic;
        try {
            if (consumerGroup.isEmpty()) {
                consumerGroup = "defaultGroup";
            }

            String namesrvAddr ="";
            // Waits 10 s before each lookup, the first included, until the name server address is
            // non-empty.
            while (namesrvAddr.isEmpty()) {
                FF.delay(10000);
                namesrvAddr = FF.getZBusNameServer();
            }
            FF.log("连接到： " + namesrvAddr);
            consumer = new MqClient(namesrvAddr);
            consumer.heartbeat(30, TimeUnit.SECONDS);
            consumer.setReconnectDelay(10000000);
            String mq = topic;
            String channel = consumerGroup;
            String mqType = "memory";

            // Runs once per delivered message and dispatches by exact tag match; a missing tag
            // header only reaches a filter registered under null.
            consumer.addMqHandler(mq, channel, (data)->{
                String tag = data.getHeader("tag");
                MessageFilter filter = filterMap.get(tag);
                if (filter == null) {
                    return;
                }
                filter.onMessage(data);
            });

            // Runs on every open, including after reconnects, so the in-memory queue is created
            // and the subscription renewed each time.
            consumer.onOpen(()->{
                //创建mq
                Message req = new Message();
                req.setHeader("cmd", "create");
                req.setHeader("mq", mq);
                req.setHeader("mqType", "memory");
                req.setHeader("channel", channel);
                consumer.invoke(req);

                //订阅mq
                Message sub = new Message();
                sub.setHeader("cmd", "sub");
                sub.setHeader("mq", mq);
                sub.setHeader("channel", channel);     //消费者分组
                sub.setHeader("window", 1);            //消息分组window值
                consumer.invoke(sub);
            });

            consumer.onError(new ErrorHandler() {
                @Override
                public void handle(Throwable throwable) {
                    FF.log("消费者断开");
                }
            });
            PushConsumer that = this;
            // On error the client is closed and connect runs again, building a new client after at
            // least one 10 s wait.
            consumer.onError(new ErrorHandler() {
                @Override
                public void handle(Throwable throwable) {
                    FF.log(that.consumerGroup + "/" + that.topic + "/  " + "消费者异常：" + FF.exceptionMessage(throwable));
                    shutDown();
                    FF.log("重新连接");
                    reConnect();
                }
            });

            consumer.connect();
            FF.log("消费者成功链接");
        } catch (Exception e) {
            FF.log("zbus消费者出现异常：" + e.getMessage());
        }
    }

    /**
     * Reuses the group and topic stored by the most recent connect.
     */
    public void reConnect() {
        connect(consumerGroup, topic);
    }

    /**
     * Close errors are printed and ignored, and the consumer field keeps pointing at the closed
     * client.
     */
    public void shutDown() {
        try {
            if (consumer != null) {
                consumer.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
