/*
 * Sends RocketMQ messages through a commons-pool2 pool of DefaultMQProducer instances built by
 * MessageProducerFactory. quickSend and sendLog only enqueue into messageCache, and a background
 * thread started in the constructor drains that queue and sends each message one-way. syncSend and
 * asyncSend instead borrow a producer and send on the caller's thread. The queue and the exitSend
 * flag are shared between callers and that thread. destroy sets exitSend, then clears and closes
 * the pool, so later sends fail to borrow a producer.
 */
package deprecated.mq;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;

import webApp.App;

/**
 * 发送MQ消息的类
 *
 */
public class MessageProducer{

	/**
	 * Upper bound checked by quickSend; once the queue grows past it, every pending message is
	 * dropped.
	 */
	int MaxCacheSize = 1000; //最大缓存的数量
	ConcurrentLinkedQueue<Message> messageCache = new ConcurrentLinkedQueue<Message>();
	/**
	 * Written by destroy and read by the sending thread, hence volatile.
	 */
	volatile boolean exitSend = false;
	
	/**
	 * Formats the 'time' property that quickSend attaches, down to milliseconds.
	 */
	static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss SSS");
	ObjectPool<DefaultMQProducer> pool = null;
	public static String topic_log = "appLog";
	public static String tag_log = "appLog";
	public String nameSrvAddr = "";
	public Thread quickSendMessageThread;
	
	/**
     * 初始化生产者
     */
    public MessageProducer(String producerGroupName, String nameServerAddr,int maxTotal,int maxIdle,int minIdle,int maxWaitMillis) {
    	
    	nameSrvAddr = nameServerAddr;
    	MessageProducerFactory factory = new MessageProducerFactory(producerGroupName,nameSrvAddr);
    	GenericObjectPoolConfig config = new GenericObjectPoolConfig();
    	
    	config.setMaxTotal(maxTotal);
    	config.setMaxIdle(maxIdle);
    	config.setMinIdle(minIdle);
    	config.setMaxWaitMillis(maxWaitMillis);
    	// Pool limits come straight from the constructor arguments; maxWaitMillis bounds how long
    	// borrowObject blocks when every producer is lent out.
    	pool = new GenericObjectPool<DefaultMQProducer>(factory,config);   	
    	  	
    	
    	quickSendMessageThread = new Thread(){
    			@Override
    			public void run() {
    				while(true){
    					// When idle, the thread checks again every 100 ms; it leaves the loop here
    					// only once destroy has set exitSend and the queue is empty.
    					if(messageCache.isEmpty()){
    						if(exitSend){
    							return;
    						}
    						try {
    							Thread.sleep(100);
    						} catch (Exception e) {
    						}
    						continue;
    					}
    					
    					Message msg = messageCache.poll();
    					if(msg==null){
    						if(exitSend){
    							return;
    						}
    						continue;
    					}else{
    						DefaultMQProducer producer = null;
    						// Up to three attempts per message, with a 10 second pause after each
    						// failed one; a message still unsent after the third attempt is
    						// discarded.
    						for(int i=0;i<3;i++)
    						try {
    							// Borrows until a producer is obtained, sleeping 10 seconds after
    							// each null result; if exitSend is set meanwhile, the thread
    							// returns and the current message is lost.
    							while(true){
    								if(producer != null) break;
    								producer = pool.borrowObject();    								    		
    								if(producer==null){
    									Thread.sleep(10000);    							
    								}
    								if(exitSend)return;
    							}
    							producer.sendOneway(msg);
    							pool.returnObject(producer);
    							break;
    						}catch (Exception ex) {
    							// 发送失败时，作废借出的对象
    							try{ pool.invalidateObject(producer); 
    								Thread.sleep(10000);
    							}catch(Exception e){
    							}
    						}
    					}
    				}//end of main loop
    				

    			}
    	};
    	quickSendMessageThread.start();
    }

    /**
     * exitSend is set first so the worker stops once the queue is empty; clearing the queue
     * afterwards gives it that empty queue. Any exception is swallowed.
     */
    public void destroy(){
    	try{
    		exitSend = true;
    		pool.clear();
    		pool.close();
    		messageCache.clear();
    	}catch(Exception e){
    	}
    }
    
    /**
     * 发送通用日志
     * @param keys
     * @param msgbody
     * @return
     */
    public boolean sendLog(String keys,String msgbody) {
    	return quickSend(topic_log,tag_log,keys,msgbody);
    }
    
    /**
     * 发送一条消息。建议在Runnable中使用，不要主程序直接调用。
     */
    public SendResult syncSend(String topic,String tags,String keys,String msgbody) {
    	// Returns null when no producer can be borrowed or the send throws, so callers cannot tell
    	// these cases apart; on success the producer goes back to the pool in finally.
    	if(pool==null)return null;
    	DefaultMQProducer producer = null;
    	try{ 
    		producer = pool.borrowObject(); 
    		if(producer==null)return null;
    		// The body is encoded as UTF-8, and the 'vipname' property carries the app's virtual
    		// host name, as in the other send methods.
    		Message msg = new Message(topic, tags, keys, msgbody.getBytes("UTF-8"));
    		msg.getProperties().put("vipname",App.getInstance().getVirtualHostName());
    		SendResult sendResult = producer.send(msg);
    		return sendResult;
    	}catch(Exception ex){ 
    		// 发送失败时，作废借出的对象
    		try{ pool.invalidateObject(producer); }catch(Exception e){
    		} 
    		return null;
    	}finally{
    		if(producer!=null)
    			try{ pool.returnObject(producer); }catch(Exception e){
    			} 
    	}
    }

    /**
     * 发送消息，并指定回调函数
     * @param msgbody
     * @param callback
     */
    public void asyncSend(String topic,String tags,String keys,String msgbody,SendCallback callback) {
    	// Null or empty bodies are ignored silently, so the callback is never invoked for them.
    	if(msgbody==null)return;
    	if(msgbody.isEmpty())return;
    	if(pool==null)return;
    	DefaultMQProducer producer = null;
    	try{ 
    		producer = pool.borrowObject(); 
    		if(producer==null)return;
    		Message msg = new Message(topic, tags, keys, msgbody.getBytes("UTF-8"));
    		msg.getProperties().put("vipname",App.getInstance().getVirtualHostName());
    		// The result arrives through callback; the producer is returned to the pool in finally
    		// without waiting for the callback.
    		producer.send(msg, callback);
    	}catch(Exception ex){ 
    		// 发送失败时，作废借出的对象
    		try{ pool.invalidateObject(producer); }catch(Exception e){
    		} 
    	}finally{
    		if(producer!=null)
    			try{ pool.returnObject(producer); }catch(Exception e){
    			} 
    	}
    }

    /**
     * 发送一条消息。建议在Runnable中使用，不要主程序直接调用。
     */
    public boolean quickSend(String topic,String tags,String keys,String msgbody) {
    	// Returns true once the message is queued, not when it is delivered; returns false for
    	// null or empty bodies, a missing pool, or any error while building the message.
    	if(msgbody==null)return false;
    	if(msgbody.isEmpty())return false;
    	if(pool==null)return false;
    	try{    		
    		//缓存超过上限时，丢弃所有未发送的消息
    		while(messageCache.size() > MaxCacheSize){
    			System.out.println("oneWay 方式的消息堆积过多无法发送，丢弃所有未发送的消息");
    			messageCache.clear();
    		}
    		Message msg = new Message(topic, tags, keys, msgbody.getBytes("UTF-8"));
    		msg.getProperties().put("vipname",App.getInstance().getVirtualHostName());
    		// Records the time the message was queued, since the worker may send it much later
    		// after retries.
    		msg.getProperties().put("time",SDF.format(new Date()));
    		messageCache.add(msg);
    		return true;
    	}catch(Exception ex){
    		return false;
    	}

    }
    
}
