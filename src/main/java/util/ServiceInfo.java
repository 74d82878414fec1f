/*
 * Pairs a host address with a port for one service instance.
 */
package util;

public class ServiceInfo {
	public String address;
	public int port;
	public ServiceInfo(String address_, int port_) {
		address = address_;
		port = port_;
	}
}
