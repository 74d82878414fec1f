package util;


public class RPCClassBuilder {

	public static RPCBase newInstance(String p0) {
		return null;
	}

	public static void returnObject(RPCBase p0) {
		
	}
}
