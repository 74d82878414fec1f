/*
 * Callback contract with one method that receives a message.
 */
package app;

public interface Ilog {
	public void Tip (String msg);
}
