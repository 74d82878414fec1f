package ralraTo;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Hands the address of the peer that opens /websocket/RPC on to the session's user properties
 * under REMOTE_ADDR (the handshake API has no getter for it; the container's request carries it).
 */
public class ClientInfoConfigurator extends ServerEndpointConfig.Configurator {

	public static final String REMOTE_ADDR = "remoteAddr";

	@Override
	public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
		super.modifyHandshake(sec, request, response);
		for (Class<?> c = request.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!HttpServletRequest.class.isAssignableFrom(f.getType())) {
					continue;
				}
				try {
					f.setAccessible(true);
					HttpServletRequest req = (HttpServletRequest) f.get(request);
					if (req != null) {
						sec.getUserProperties().put(REMOTE_ADDR, req.getRemoteAddr());
						return;
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
