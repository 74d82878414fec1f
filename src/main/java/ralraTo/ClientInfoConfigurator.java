package ralraTo;


public class ClientInfoConfigurator extends javax.websocket.server.ServerEndpointConfig.Configurator {

	// ?? used only as a class literal: @ServerEndpoint(configurator = ClientInfoConfigurator.class)
}
