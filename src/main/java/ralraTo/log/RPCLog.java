/*
 * Holds the fields of one logged RPC call; RPCLogPool's save thread copies each of them into the
 * same-named column of a new row.
 */
package ralraTo.log;

import java.util.Date;

public class RPCLog {
	String address;
	String methodname;
	String parameter;
	Date calldate;
	String username;
	String clientcode;
	int userid;
	String comment;
	long cost;

	public RPCLog(String address, String methodname, String parameter,
			Date calldate, String username, String clientcode, int userid,
			String comment,long cost) {
		super();
		this.address = address;
		this.methodname = methodname;
		this.parameter = parameter;
		this.calldate = calldate;
		this.username = username;
		this.clientcode = clientcode;
		this.userid = userid;
		this.comment = comment;
		this.cost=cost;
	}
}
