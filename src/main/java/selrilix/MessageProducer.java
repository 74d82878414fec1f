/*
 * Publishes messages to zbus through one commons-pool of MqClient connections per topic, all held
 * in static state. There are three send modes: syncSend waits for and returns the reply, asyncSend
 * passes the reply to a handler, and quickSend only appends to a shared in-memory queue. A
 * background thread drains that queue, retrying each message a limited number of times. init must
 * run before any send, because it creates the pool map and starts that thread. destroy sets the
 * exit flag, closes every pool and drops whatever is still queued.
 */
package selrilix;

import io.zbus.mq.MqClient;
import io.zbus.transport.DataHandler;
import io.zbus.transport.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

import util.FF;

import webApp.App;

public class MessageProducer {
    /**
     * Queue length above which quickSend throws away everything still queued; it is checked before
     * each add.
     */
    static int MaxCacheSize = 50000;
    /**
     * Hand-off between quickSend callers and the sender thread; thread-safe and non-blocking, with
     * no bound of its own.
     */
    static ConcurrentLinkedQueue<Message> messageCache = new ConcurrentLinkedQueue<Message>();
    /**
     * Set by destroy and reset by init; volatile so the sender thread sees the change at its next
     * check.
     */
    static volatile boolean exitSend = false;
    /**
     * Pattern gives date, time and milliseconds for the time header that quickSend stamps on each
     * queued message.
     */
    static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss SSS");
    /**
     * One pool per topic, filled lazily by getPool; it stays null until init runs.
     */
    static ConcurrentHashMap<String, ObjectPool<MqClient>> mqPool = null;
    public static String topic_log = "appLog";
    public static String tag_log = "appLog";             //日志topic、tag
    public static Thread quickSendMessageThread;
    /**
     * Pool limits copied into each new pool's config by getPool; pools that already exist keep the
     * values they were built with.
     */
    public static int maxTotal;
    public static int maxIdle;
    public static int minIdle;
    public static int maxWaitMillis;
    /**
     * Creates the pool map, stores the limits and starts the single sender thread; it clears
     * exitSend so sending can resume after destroy.
     */
    public static void init(int maxTotal_, int maxIdle_, int minIdle_, int maxWaitMillis_) {
        mqPool = new ConcurrentHashMap<String, ObjectPool<MqClient>>();
        exitSend = false;
        maxTotal = maxTotal_;
        maxIdle = maxIdle_;
        minIdle = minIdle_;
        maxWaitMillis = maxWaitMillis_;
        // Sender loop: sleeps 20 ms while the queue is empty and ends once the queue is empty and
        // exitSend is set, or during a wait after exitSend is set.
        quickSendMessageThread = new Thread() {
            public void run() {
                while (true) {
                    if (messageCache.isEmpty()) {
                        if (exitSend) {
                            return;
                        }
                        // An interrupted or failed sleep simply goes back to rechecking the queue.
                        try {
                            FF.sleep(20);
                        } catch (Exception  e) {
                            continue;
                        }
                        continue;
                    }

                    // 获取消息
                    Message msg = messageCache.poll();
                    // poll returns null when the queue was emptied after the isEmpty check, for
                    // example by destroy or by quickSend's overflow clear.
                    if (msg == null && exitSend) {
                        return;         // 主动要求退出
                    }
                    if (msg == null) {
                        continue;
                    }

                    // 提取主题
                    String topic = msg.getHeader("topic");
                    // The topic header written by quickSend selects which pool and connection
                    // carry the message.
                    ObjectPool<MqClient> pool = getPool(topic);

                    // 发送消息如果失败，最多重试 3 次
                    MqClient producer = null;
                    // i advances only in the catch block, so a successful invoke breaks out of the
                    // loop and three thrown failures drop the message. For example, if invoke
                    // throws three times, with a wait of about 10 s after each, i reaches 3 and
                    // the message is discarded.
                    for (int i = 0; i < 3; ) {
                        try {
                            // The borrow happens on one pass and the send on the next, so the loop
                            // body runs at least twice per message.
                            if (producer != null) {
                                producer.invoke(msg);   // 正常发送
                                pool.returnObject(producer);
                                break;
                            } else {
                                producer = pool.borrowObject();
                                // A null borrow waits up to 100 × 100 ms, about 10 s, polling
                                // exitSend, then tries to borrow again without advancing i.
                                if (producer == null) {
                                    int waitCount = 0;
                                    while (waitCount++ < 100) {
                                        FF.sleep(100);
                                        if (exitSend) {
                                            return;
                                        }
                                    }
                                    continue; // 获取返回失败
                                }
                                // Checked after each successful borrow so that shutdown is not
                                // held up by a pending send.
                                if (exitSend) {
                                    return;
                                }
                            }

                        } catch (Exception ex) {
                            // The failing client is invalidated so the pool destroys it rather
                            // than lending it again. Errors from invalidateObject are ignored,
                            // including the case where producer is still null. producer is then
                            // reset, so the next pass borrows a fresh client.
                            FF.log("zbus 生产者异常：" + ex.getMessage());
                            try {
                                pool.invalidateObject(producer);
                            } catch (Exception ignored) {
                            }
                            producer = null;
                            // Backoff of about 10 s in 100 ms steps before the next attempt,
                            // leaving early if shutdown begins.
                            int waitCount = 0;
                            while (waitCount++ < 100) {
                                FF.delay(100);
                                if (exitSend) {
                                    return;
                                }
                            }
                            i++;
                        }
                    }
                }
            }
        };
        quickSendMessageThread.setName("ZBUS-QUICK-SEND-线程-" + App.appName);
        quickSendMessageThread.start();
    }

    /**
     * Returns the topic's pool, building it on first use with the limits from init. Each pool's
     * factory creates clients for this topic name only.
     */
    public static ObjectPool<MqClient> getPool(String topic) {
        if (mqPool.containsKey(topic)) {
            return mqPool.get(topic);
        }
        MessageProducerFactory factory = new MessageProducerFactory(topic);
        org.apache.commons.pool2.impl.GenericObjectPoolConfig config = new org.apache.commons.pool2.impl.GenericObjectPoolConfig();
        config.setMaxTotal(maxTotal);
        config.setMaxIdle(maxIdle);
        config.setMinIdle(minIdle);
        config.setMaxWaitMillis(maxWaitMillis);
        ObjectPool<MqClient> pool =  new GenericObjectPool<MqClient>(factory, config);
        mqPool.put(topic, pool);
        return pool;
    }

    /**
     * Sets exitSend first so the sender thread stops at its next check, then clears and closes
     * every pool. Messages still queued are discarded unsent, and any exception is swallowed.
     */
    public static void destroy() {
        try {
            exitSend = true;
            for (ObjectPool<MqClient> pool : mqPool.values()) {
                pool.clear();
                pool.close();
            }
            mqPool.clear();
            messageCache.clear();
        } catch (Exception  e) {}
    }

    /**
     * Fire-and-forget send on the fixed appLog topic and tag; the result is quickSend's.
     */
    public static boolean sendLog(String keys, String msgbody) {
        return quickSend(topic_log, tag_log, keys, msgbody);
    }

    /**
     * 同步发送MQ消息
     * @param topic     消息主题    topic 和消息队列名被 zbus 认为是同一个
     * @param tags      消息标签
     * @param keys      消息分类
     * @param msgbody   消息正文
     * @return          zbus 的应答消息，失败时为 null
     */
    public static Message syncSend(String topic, String tags, String keys, String msgbody) {
        ObjectPool<MqClient> pool = getPool(topic);
        if (pool == null) {
            return null;
        }
        MqClient producer = null;
        try {
            // When the pool is exhausted, borrowObject waits up to maxWaitMillis and then throws,
            // which the catch turns into a null return.
            producer = pool.borrowObject();
            if (producer == null) {
                return null;
            }

            // 消息
            Message msg = new Message();
            // The publish request carries the topic in both the mq and topic headers, plus the
            // tag, keys and virtual host name.
            msg.setHeader("cmd", "pub");
            msg.setHeader("mq", topic);
            msg.setHeader("topic", topic);
            msg.setHeader("tag", tags);
            msg.setHeader("keys", keys);
            msg.setBody(msgbody);
            msg.setHeader("vipname", App.getInstance().getVirtualHostName());
            // invoke blocks until zbus replies, and that reply is returned unchanged.
            return producer.invoke(msg);
        } catch (Exception  ex) {
            try {
                pool.invalidateObject(producer);
            } catch (Exception  ignored) {}
            return null;
        }finally {
            // Runs after every borrow that yielded a client, whether the send succeeded or not.
            if (producer != null) {
                try {
                    pool.returnObject(producer);
                } catch (Exception  ignored) {}
            }
        }
    }

    /**
     * 异步发送MQ消息
     */
    public static void asyncSend(String topic, String tags, String keys, String msgbody, DataHandler<Message> dataHandler) {
        ObjectPool<MqClient> pool = getPool(topic);
        if (pool == null) {
            return;
        }
        MqClient producer = null;
        try {
            producer = pool.borrowObject();
            if (producer == null) { return; }
            // 消息
            Message msg = new Message();
            msg.setHeader("cmd", "pub");
            msg.setHeader("mq", topic);
            msg.setHeader("topic", topic);
            msg.setHeader("tag", tags);
            msg.setHeader("keys", keys);
            msg.setBody(msgbody);
            msg.setHeader("vipname", App.getInstance().getVirtualHostName());
            // The reply goes to dataHandler, while the finally block returns the client to the
            // pool as soon as the request is issued. Failures are swallowed, so the caller gets no
            // signal from this method.
            producer.invoke(msg, dataHandler);
        } catch (Exception  ex) {
            try {
                pool.invalidateObject(producer);
            } catch (Exception  ignored) {}
        }finally {
            if (producer != null) {
                try {
                    pool.returnObject(producer);
                } catch (Exception  ignored) {}
            }
        }
    }

    /**
     * 快速发送消息：仅仅保存到内存就返回的方式
     * @param topic         消息主题 topic 和消息队列名被 zbus 认为是同一个
     */
    public static boolean quickSend(String topic, String tags, String keys, String msgbody) {
        // Null or empty bodies are rejected with false, and nothing is queued.
        if (msgbody == null) return false;
        if (msgbody.isEmpty()) return false;
        try {
            // Once more than MaxCacheSize messages are waiting, the whole backlog is discarded,
            // not just the oldest. With 50001 queued, clear empties the queue, and this message
            // becomes the only entry after the add.
            while (messageCache.size() > MaxCacheSize) {
                // 防止 oneway 方式的消息堆积过多无法发送
                System.out.println("oneWay 方式的消息堆积过多无法发送，丢弃所有未发送的消息");
                messageCache.clear();
            }

            // 消息
            Message msg = new Message();
            msg.setHeader("cmd", "pub");
            msg.setHeader("mq", topic);
            msg.setHeader("topic", topic);
            msg.setHeader("tag", tags);
            msg.setHeader("keys", keys);
            msg.setBody(msgbody);
            msg.setHeader("vipname", App.getInstance().getVirtualHostName());
            // Unlike the other send paths, queued messages also carry the sender address and the
            // enqueue time formatted with SDF.
            msg.setHeader("address", App.IPADDRESS_AND_PORT);
            msg.setHeader("time", SDF.format(new Date()));
            // true means only that the message was queued; delivery happens later on the sender
            // thread and can still fail.
            messageCache.add(msg);
            return true;
        } catch (Exception  ex) {
            return false;
        }
    }
}
