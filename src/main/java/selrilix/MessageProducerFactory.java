/*
 * Creates, validates and destroys pooled zbus clients for a single topic on behalf of a
 * commons-pool GenericObjectPool. makeObject waits for a name server address, connects with a
 * heartbeat and installs an error handler that closes the client and marks its pooled wrapper
 * invalid. It then asks the server to create the topic's in-memory queue before handing the client
 * to the pool. destroyObject closes the client.
 */
package selrilix;

import io.zbus.mq.MqClient;
import io.zbus.transport.ErrorHandler;
import io.zbus.transport.EventHandler;
import io.zbus.transport.Message;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.PooledObjectState;
import org.apache.commons.pool2.impl.DefaultPooledObject;

import util.FF;

import webApp.App;

public class MessageProducerFactory implements PooledObjectFactory<MqClient> {
    /**
     * Topic name, sent as the mq name in the create request.
     */
    private String producerGroupName;
    /**
     * Incremented on every makeObject call of this factory.
     */
    private int c = 0;

    public MessageProducerFactory(String producerGroupName) {
        this.producerGroupName = producerGroupName;
    }

    @Override
    public PooledObject<MqClient> makeObject() {
        try {
            c++;
            String id = "" + c + "_" + App.getInstance().getVirtualHostName() + "_" + App.IPADDRESS;
            id = id.replaceAll("[.]", "-");
            String nameSrvAddr = FF.getZBusNameServer();
            // Blocks the borrowing thread, retrying every 5 s, until a name server address is
            // available.
            while (nameSrvAddr.isEmpty()) {
                FF.delay(5000);
                nameSrvAddr = FF.getZBusNameServer();
            }
            FF.log("连接到zbus:    " +nameSrvAddr );
            final MqClient producer = new MqClient(nameSrvAddr);
            final PooledObject<MqClient> ret = new DefaultPooledObject<MqClient>(producer);

            // Sends a heartbeat every 30 s and sets a very long reconnect delay.
            producer.heartbeat(30, TimeUnit.SECONDS);
            producer.setReconnectDelay(1000000);

            //连接断开事件处理
            producer.onClose(new EventHandler() {
                @Override
                public void handle() throws Exception {
                    FF.log("zbus消息生产者关闭");
                }
            });

            // On error the client is closed, and its wrapper is invalidated in finally, so
            // invalidation happens even when close throws.
            producer.onError(new ErrorHandler() {
                @Override
                public void handle(Throwable throwable) {
                    // 虚假生产者，不正常
                    FF.log("消息生产者异常：" + FF.exceptionMessage(throwable));
                    try {
                        FF.log("生产者关闭");
                        producer.close();
                    } catch (Exception e) {
                        FF.log("生产者关闭异常：" + FF.exceptionMessage(e));
                        return;
                    } finally {
                        ret.invalidate();      // 标记为不正常
                    }
                }
            });
            String mqType = "memory";
            Message req = new Message();
            req.setHeader("cmd", "create");
            req.setHeader("mq", producerGroupName);
            req.setHeader("mqType", mqType);
            // The create request is sent synchronously; any failure up to this point lands in the
            // catch, which returns null instead of a pooled object.
            producer.invoke(req);
            return ret;
        } catch (Exception  e) {
            FF.log("mq  创建连接失败: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void destroyObject(PooledObject<MqClient> pooledObject) throws Exception {
        FF.log("zbus 消息发布者 被销毁");
        MqClient obj = pooledObject.getObject();
        obj.close();
    }

    @Override
    public boolean validateObject(PooledObject<MqClient> pooledObject) {
        // A client counts as valid only while its wrapper is IDLE; a wrapper invalidated by the
        // error handler has left that state and fails the check.
        return pooledObject.getState().compareTo(PooledObjectState.IDLE) == 0;
    }

    /**
     * Borrowing and returning need no per-use preparation, so both hooks are empty.
     */
    @Override
    public void activateObject(PooledObject<MqClient> pooledObject) throws Exception {
    }

    @Override
    public void passivateObject(PooledObject<MqClient> pooledObject) throws Exception {
    }
}
