/*
 * Debounces tasks by key: each submission cancels the key's pending Timer and schedules a fresh
 * one, so a 1000 ms task submitted at 0 ms and again at 600 ms runs once, at about 1600 ms.
 */
package util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 延迟执行任务，同一key重复提交时取消旧任务并重新计时
 * 
 *
 */
public class DelayRun {
	public static ConcurrentHashMap<String, Timer> map = new ConcurrentHashMap<String, Timer>();
	public static ConcurrentHashMap<String, String> runnIngMap = new ConcurrentHashMap<String, String>(); // 跑着的

	/**
	 * 延迟执行
	 * @param key 区分的关键
	 * @param task 任务
	 * @param delay 延迟间隔
	 */
	public static void delayRun(String key, TimerTask task, int delay) {
		// While a key's task is running, new submissions for that key are dropped rather than
		// queued.
		if(runnIngMap.containsKey(key)) {
			log(key+"延时任务已经在运行中，不需要重复运行");
			return;
		}
		if (map.containsKey(key)) { // 已经存在，取消
			log("历史延时任务"+key+"被取消，并重新开始记时，于"+delay+" ms后重新执行");
			map.get(key).cancel();
			map.remove(key);
		} else {
			log("新建延时任务"+key+"于"+delay+" ms后开始执行");
		}
		Timer timer = new Timer("延时任务" + key);
		map.put(key, timer);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// runnIngMap marks the key as running for the task's duration; afterwards the
				// key's timer is cancelled and the key is freed.
				runnIngMap.put(key, "1"); //放入key
				task.run();
				runnIngMap.remove(key);
				//做完后移除
				map.get(key).cancel();
				map.remove(key);
			}
		}, delay);
	}

	/**
	 * 日志处理接口
	 * @param info 日志
	 */
	public static void log(String info) {
		FF.log(info);
	}
}
