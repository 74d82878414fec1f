package webApp;


public class EurekaClientConfigByUDP extends com.netflix.discovery.DefaultEurekaClientConfig {

	public EurekaClientConfigByUDP() {
	}
}
