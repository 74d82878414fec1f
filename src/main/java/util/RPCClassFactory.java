/*
 * Commons Pool factory that creates instances of one RPCBase subclass by name. It treats objects
 * as valid only while idle and clears request and response on destroy; activation and passivation
 * do nothing.
 */
package util;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.PooledObjectState;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class RPCClassFactory implements PooledObjectFactory<RPCBase> {
    private String className;

    public RPCClassFactory(String className) {
        this.className = className;
    }

    @Override
    public PooledObject<RPCBase> makeObject(){
        try {
            Object rpc = null;
            // Needs a public no-arg constructor. Any failure, including a class that is not an
            // RPCBase, is logged and null is returned instead of an exception.
            rpc = Class.forName(className).newInstance();
            ((RPCBase)rpc).className = className;
            DefaultPooledObject ret = new DefaultPooledObject(rpc);
            return ret;
        } catch (Exception e) {
            FF.log("创建失败: "+e.getMessage());
            return null;
        }
    }

    @Override
    public void destroyObject(PooledObject<RPCBase> pooledObject) throws Exception {
        FF.log(this.className+ "实例被销毁");
        RPCBase obj = pooledObject.getObject();
        obj.clear();
    }

    @Override
    public boolean validateObject(PooledObject<RPCBase> pooledObject) {
        // Valid only when the pooled object's state is IDLE.
        return pooledObject.getState().compareTo(PooledObjectState.IDLE) == 0;
    }

    @Override
    public void activateObject(PooledObject<RPCBase> pooledObject) throws Exception {

    }

    @Override
    public void passivateObject(PooledObject<RPCBase> pooledObject) throws Exception {

    }
}
