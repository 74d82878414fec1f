/*
 * Starts a RocketMQ name server on port 18763 and a broker on port 18770 in-process, both storing
 * under a fresh temp folder. It then sends with each of MessageProducer's send methods. A push
 * consumer reading from the first offset collects the body and vipname of each message until all
 * four expected ones arrive or about 60 s pass. The finally block shuts down the consumer,
 * producer, broker and name server in that order.
 */
package mqtest;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.Test;

import deprecated.mq.MessageProducer;
import webApp.App;

/** deprecated.mq.MessageProducer against a real RocketMQ 4.9.7 name server and broker in-process. */
public class RocketMQProducerTest {

	@Test
	void everySendFormReachesAConsumer() throws Exception {
		String dir = Files.createTempDirectory("rmq-e").toString();
		NamesrvConfig nc = new NamesrvConfig();
		nc.setKvConfigPath(dir + "/kvConfig.json");
		NettyServerConfig ns = new NettyServerConfig();
		ns.setListenPort(18763);
		NamesrvController namesrv = new NamesrvController(nc, ns);
		assertTrue(namesrv.initialize());
		namesrv.start();

		// Sets the remoting version property before the broker is created.
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
		BrokerConfig bc = new BrokerConfig();
		bc.setNamesrvAddr("127.0.0.1:18763");
		bc.setBrokerIP1("127.0.0.1");
		bc.setAutoCreateTopicEnable(true);
		NettyServerConfig bs = new NettyServerConfig();
		bs.setListenPort(18770);
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(dir);
		store.setStorePathCommitLog(dir + "/commitlog");
		// A 16 MB commit-log file keeps the temp store small.
		store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
		BrokerController broker = new BrokerController(bc, bs, new NettyClientConfig(), store);
		assertTrue(broker.initialize());
		broker.start();

		// The expected messages carry vipname "config", the same name set here when no app name is
		// configured.
		if (App.appName == null)
			App.appName = "config";
		MessageProducer producer = new MessageProducer("mqtest", "127.0.0.1:18763", 4, 2, 1, 10000);
		DefaultMQPushConsumer consumer = null;
		try {
			SendResult r = producer.syncSend("mqtest", "t", "k1", "sync-body");
			assertNotNull(r);
			assertEquals(SendStatus.SEND_OK, r.getSendStatus());
			CountDownLatch callback = new CountDownLatch(1);
			producer.asyncSend("mqtest", "t", "k2", "async-body", new SendCallback() {
				public void onSuccess(SendResult sendResult) {
					callback.countDown();
				}

				public void onException(Throwable e) {
				}
			});
			// Waits up to 30 s for the async send to succeed; onException does nothing, so a
			// failed send shows up as this timeout.
			assertTrue(callback.await(30, TimeUnit.SECONDS));
			assertTrue(producer.quickSend("mqtest", "t", "k3", "quick-body"));
			assertTrue(producer.sendLog("k4", "log-body"));
			// An empty body must make quickSend return false; that message is not among those
			// expected.
			assertFalse(producer.quickSend("mqtest", "t", "k5", ""));

			Set<String> got = ConcurrentHashMap.newKeySet();
			consumer = new DefaultMQPushConsumer("mqtestReader");
			consumer.setNamesrvAddr("127.0.0.1:18763");
			consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
			consumer.subscribe("mqtest", "*");
			// Also subscribes to the log topic, since sendLog sends there.
			consumer.subscribe(MessageProducer.topic_log, "*");
			consumer.registerMessageListener((MessageListenerConcurrently) (msgs, ctx) -> {
				for (MessageExt m : msgs)
					got.add(new String(m.getBody()) + "/" + m.getProperty("vipname")
							+ (m.getProperty("time") == null || m.getProperty("time").matches("[0-9. :]+") ? "" : "/bad-time"));
				return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
			});
			consumer.start();
			Set<String> want = Set.of("sync-body/config", "async-body/config", "quick-body/config", "log-body/config");
			// Polls 120 times at 500 ms, about 60 s, because delivery to the consumer is
			// asynchronous.
			for (int i = 0; i < 120 && !got.containsAll(want); i++)
				Thread.sleep(500);
			assertEquals(want, got);
		} finally {
			if (consumer != null)
				consumer.shutdown();
			producer.destroy();
			broker.shutdown();
			namesrv.shutdown();
		}
	}
}
