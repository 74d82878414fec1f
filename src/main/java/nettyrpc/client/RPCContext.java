/*
 * Per-call holder for the reply string and the semaphore the caller waits on.
 */
package nettyrpc.client;

import java.util.concurrent.Semaphore;

public class RPCContext {

	public String response;
	public Semaphore semp = new Semaphore(1);
}
