/*
 * Supplies Eureka client settings: registry URLs read from the EUREKA_URL property, plus fixed
 * short intervals for fetching the registry and sending instance info.
 */
package webApp;

import java.util.Arrays;
import java.util.List;

import com.netflix.discovery.DefaultEurekaClientConfig;

import util.FF;

/** Eureka client settings: the registry URL from the setting EUREKA_URL, short fetch intervals. */
public class EurekaClientConfigByUDP extends DefaultEurekaClientConfig {

	@Override
	public List<String> getEurekaServerServiceUrls(String myZone) {
		return Arrays.asList(FF.getVMProperty("EUREKA_URL", "http://127.0.0.1:8761/eureka/").split(","));
	}

	@Override
	public int getRegistryFetchIntervalSeconds() {
		return 2;
	}

	@Override
	public int getInitialInstanceInfoReplicationIntervalSeconds() {
		return 0;
	}

	@Override
	public int getInstanceInfoReplicationIntervalSeconds() {
		return 5;
	}
}
