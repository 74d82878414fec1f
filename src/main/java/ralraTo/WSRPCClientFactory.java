/*
 * Supplies the Commons Pool with WSRPCClient instances for one endpoint. makeObject numbers and
 * starts each client and destroyObject closes it, while validation, activation and passivation do
 * nothing, so a pooled client is handed out as is.
 */
package ralraTo;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class WSRPCClientFactory implements PooledObjectFactory<WSRPCClient> {
	private URI endpointURI;
	private String producerGroupName;
	private int count = 0;

	/**
	 * Static, so sequence numbers are shared by every factory in the process; the first client
	 * gets 0, the next 1, and so on.
	 */
	private static AtomicInteger seqNumGenerator = new AtomicInteger(0);

	public WSRPCClientFactory(URI endpointURI) {
		this.endpointURI = endpointURI;
	}

	@Override
	public PooledObject<WSRPCClient> makeObject() {
		try {
			int no = seqNumGenerator.getAndAdd(1);
			WSRPCClient client = new WSRPCClient(endpointURI, no);
			// A failed start, or any exception while building the client, yields null instead of a
			// pooled wrapper.
			if (!client.start())
				return null;
			return new DefaultPooledObject(client);
		} catch (Exception e) {
			return null;
		}

	}

	@Override
	public void destroyObject(PooledObject<WSRPCClient> pooledObject)
			throws Exception {
		WSRPCClient client = pooledObject.getObject();
		client.close();
	}

	@Override
	public boolean validateObject(PooledObject<WSRPCClient> pooledObject) {
		return true;
	}

	@Override
	public void activateObject(PooledObject<WSRPCClient> pooledObject)
			throws Exception {
	}

	@Override
	public void passivateObject(PooledObject<WSRPCClient> pooledObject)
			throws Exception {
	}
}
