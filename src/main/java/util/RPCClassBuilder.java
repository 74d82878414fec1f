// Replaces the missing util.RPCClassBuilder: one commons-pool2 pool of RPCBase instances per class name.
package util;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class RPCClassBuilder {

	private static final ConcurrentHashMap<String, GenericObjectPool<RPCBase>> pools = new ConcurrentHashMap<>();

	/**
	 * Pools are made lazily, one per class name, and kept for the life of the class;
	 * computeIfAbsent makes concurrent first calls for one name share a single pool.
	 */
	private static GenericObjectPool<RPCBase> pool(String className) {
		return pools.computeIfAbsent(className, n -> {
			GenericObjectPoolConfig<RPCBase> c = new GenericObjectPoolConfig<>();
			// A negative total means commons-pool2 puts no cap on live instances, while at most 50
			// idle ones are kept after return.
			c.setMaxTotal(-1);
			c.setMaxIdle(50);
			c.setJmxEnabled(false);
			return new GenericObjectPool<>(new RPCClassFactory(n), c);
		});
	}

	public static RPCBase newInstance(String className) throws Exception {
		RPCBase o;
		try {
			o = pool(className).borrowObject();
		} catch (Exception e) {
			o = null;
		}
		if (o == null)
			throw new Exception("无法创建类实例：" + className);
		return o;
	}

	public static void returnObject(RPCBase obj) {
		if (obj == null)
			return;
		// The pool is found by the object's own className; an object whose name has no pool is
		// dropped.
		GenericObjectPool<RPCBase> p = pools.get(obj.className);
		if (p == null)
			return;
		try {
			obj.clear();
			p.returnObject(obj);
		} catch (Exception e) {
		}
	}
}
