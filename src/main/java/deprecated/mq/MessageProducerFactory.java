/*
 * Creates, starts and shuts down the DefaultMQProducer instances held by MessageProducer's pool.
 * Each new producer gets a group and instance name built from a running counter plus host details.
 * Validation always succeeds and activation and passivation do nothing, so the pool never checks
 * producer health.
 */
package deprecated.mq;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.rocketmq.client.producer.DefaultMQProducer;

import webApp.App;

public class MessageProducerFactory implements PooledObjectFactory<DefaultMQProducer> {

	private String nameSrvAddr;
	private String producerGroupName;
	
	/**
	 * Incremented once per makeObject call so instance names differ within this factory.
	 */
	private int counter=0;
	
	public MessageProducerFactory(String producerGroupName,String nameSrvAddr){
		this.nameSrvAddr = nameSrvAddr;
		this.producerGroupName = producerGroupName;
	}
	
	@Override
	public PooledObject<DefaultMQProducer> makeObject() {
		try{
			counter++;
			// Example: counter 2 and virtual host name 'app.one' give '2_app-one_' followed by the
			// address, after dots become hyphens.
			String id = "" + counter + "_" + App.getInstance().getVirtualHostName() + "_"  + App.IPADDRESS;
			id = id.replaceAll("[.]", "-");
			DefaultMQProducer producer = new DefaultMQProducer(id + "producerGroupName");
			producer.setInstanceName(id);
			producer.setNamesrvAddr(nameSrvAddr); 
			producer.start();
			return new DefaultPooledObject<DefaultMQProducer>(producer);
		}catch(Exception e){
			// Any failure while building or starting the producer yields null instead of an
			// exception.
			return null;
		}
	}

	@Override
	public void destroyObject(PooledObject<DefaultMQProducer> pooledObject) throws Exception {
		// Called when the pool destroys or invalidates a producer, stopping its client.
		pooledObject.getObject().shutdown();
	}

	@Override
	public boolean validateObject(PooledObject<DefaultMQProducer> pooledObject) {
		return true;
	}

	@Override
	public void activateObject(PooledObject<DefaultMQProducer> pooledObject) throws Exception {

	}

	@Override
	public void passivateObject(PooledObject<DefaultMQProducer> pooledObject) throws Exception {

	}

}
