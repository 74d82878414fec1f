/*
 * Queues log messages as JSON and sends them from one background thread. quickSend stamps each
 * message with virtual host name, address and time, then appends it to a concurrent queue. The
 * thread started by init polls that queue, sleeping 20 ms when it is empty, and dispatches each
 * message through WSRPC. destroy sets the exit flag and clears the queue, so the thread returns at
 * its next empty check.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

import webApp.App;

import ralraTo.WSRPC;

public class LogService {
	

	static int MaxCacheSize = 10000;
	static ConcurrentLinkedQueue<JSONObject> messageCache = new ConcurrentLinkedQueue<JSONObject>();

	
	static volatile boolean exitSend = false;
	static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss SSS");

	
	public static Thread quickSendMessageThread;

	public static void init() {
		quickSendMessageThread = new Thread() {
			@Override
			public void run() {
				while (true) {
					// The exit flag is only honoured once the queue is empty.
					if (messageCache.isEmpty()) {
						if (exitSend) {
							return;
						}
						try {
							FF.sleep(20);
						} catch (Exception e) {
						}
						continue;
					}
					JSONObject msg = messageCache.poll();
					if (msg == null && exitSend) {
						return;
					}
					if (msg == null) {
						continue;
					}
					WSRPC.dispatch("log", "app.LogReceive", "onLogReceive", msg, FF.EHR, null, false);
				}
			}
		};
		quickSendMessageThread.setName("日志归档线程-" + App.appName);
		quickSendMessageThread.start();
	}
	
	public static void destroy() {
		try {
			exitSend = true;
			messageCache.clear();
		} catch (Exception e) {
		}
	}
	
	public static boolean quickSend(String msgbody) {
		if (msgbody == null) {
			return false;
		}
		if (msgbody.isEmpty()) {
			return false;
		}
		try {
			// xx lies in 1 to 99, so the size check runs on about one call in 99. A queue above
			// 10000 entries is then dropped entirely.
			int xx = ((int) (Math.random() * 99 + 1));
			if (xx == 17) {// 约1%的概率检测队列是否需要清理
				if (messageCache.size() > MaxCacheSize) {
					System.out.println("oneWay 方式的消息堆积过多无法发送，丢弃所有未发送的消息");
					messageCache.clear();
				}
			}
			JSONObject msg = new JSONObject();
			msg.put("message", msgbody);
			msg.put("vipname", App.getInstance().getVirtualHostName());
			msg.put("address", App.IPADDRESS_AND_PORT);
			msg.put("time", SDF.format(new Date()));
			messageCache.add(msg);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

}
