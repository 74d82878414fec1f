/*
 * RPC handler, restricted to system users for every method, that reports this service's name, IP
 * and port, along with DBF's pool stack trace.
 */
package util;

import org.json.JSONObject;

import webApp.App;

public class DBStacktrance extends RPCBase {
	@Override
	public boolean mustBeSysUser(String method, JSONObject param) {
		return true;
	}

	/**
	 * 查询当前所有数据库持有链接
	 * 
	 * @param parameter
	 * @return
	 */
	public JSONObject getPoolStackTrace(JSONObject parameter) {
		JSONObject ret = new JSONObject("{success:true}");
		ret.put("service", App.appName);
		ret.put("IP", App.IPADDRESS_AND_PORT);
		ret.put("stacetrance", DBF.getPoolStackTrace());
		return ret;
	}

}
