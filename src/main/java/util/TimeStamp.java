/*
 * Measures elapsed time: stamp logs the time since the previous stamp and since construction, then
 * moves the checkpoint. getCost returns the span up to the last stamp.
 */
package util;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeStamp {
	long t;
	long t0;
	boolean enabled = true;
	String guid;
public TimeStamp() {
	this(true);
}
public TimeStamp(boolean enabled_) {
	t = System.currentTimeMillis();
	t0 = t;
	enabled = enabled_;
	if (enabled)
	FF.log("开始时间："+new Date());
}
public void stamp(String tip) {
	long now = System.currentTimeMillis();
	if (enabled){
	FF.log(guid+" "+tip+"。耗时："+(now-t)+"毫秒，累计耗时："+(now-t0)+"毫秒");
	}
	t = now;
}
public long getCost() {
	return t - t0;
}

public static AtomicInteger index = new AtomicInteger(1);
}
