/*
 * Keeps a tree of named nodes in one database table, where each row points to its parent through
 * pid and top-level rows have pid '0'. A cursor made of currentId, currentPid and appid is moved
 * by enter, back and setPosition. The set, setMetaData and get methods then read, create or update
 * the children of the node under the cursor. Nearly every method re-retrieves the shared DataStore
 * ds with a new filter, so row 0 always means the row from the most recent query. deleteTree and
 * clone walk whole subtrees recursively.
 */
package config;

import java.util.ArrayList;
import java.util.Date;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import util.FF;

public class Config
{
	/**
	 * Connection name for every DataStore and FF query; the two-argument constructor passes "".
	 */
	private String con = null;
	private String table;
	/**
	 * "0" stands for the virtual root, the parent of all top-level rows.
	 */
	private String currentId = "0";
	private String currentPid = "0";
	private String appid = "";
	/**
	 * Shared by most methods. Each retrieve replaces its rows, so code that reads row 0 depends on
	 * the retrieve or insert just before it.
	 */
	public DataStore ds;
	/**
	 * Written by set and setMetaData and reported by lastSetReallyModified.
	 */
	private boolean modified = false;

	public Config(String table, String appid)
	{
		this("", table, appid);
	}

	public Config(String con, String table, String appid)
	{
		this.con = con;
		this.table = table;
		this.currentPid = "0";
		this.currentId = "0";
		this.appid = appid;
		ds = DataStoreFactory.newDataStore(con,"select * from " + table  + " order by innerorder asc");
		// Names the table and its id key column for the later ds.update calls.
		ds.setUpdateProperty(table, "id", "*", "id");
	}

	/**
	 * Collects deletes depth-first. The child ids are copied into an array before recursing,
	 * because each nested retrieve replaces the rows of tds. For root A with children B and C,
	 * where B has child D, the list becomes: delete id=A, delete pid=A, delete pid=B. C and D add
	 * nothing because they have no children.
	 */
	private void getIDs(DataStore tds, String pid, ArrayList<String> sqls)
	{
		int n = tds.retrieve("pid='" + pid + "'");
		if (n == 0)
		{
			return;
		}
		sqls.add("delete from " + this.table + " where pid='" + pid + "'");
		String[] ids = new String[n];
		for (int i = 0; i < n; i++)
		{
			ids[i] = tds.getString(i, "id");
		}
		for (int i = 0; i < n; i++)
		{
			getIDs(tds, ids[i], sqls);
		}

	}

	public void deleteTree(String root)
	{
		// Loads one id/pid snapshot, which getIDs reuses for every level of the subtree.
		DataStore tds = DataStoreFactory.newDataStore(con,"select id , pid from " + this.table);
		ArrayList<String> sqls = new ArrayList<String>();
		sqls.add("delete from " + this.table + " where id='" + root + "'");
		getIDs(tds, root, sqls);
		FF.SafeExecute(this.con, sqls, true);
	}

	public String getCurrentId()
	{
		return this.currentId;
	}

	public String getCurrentPId()
	{
		return this.currentPid;
	}

	public Config enter(String subPath)
	{
		return enter(subPath, "node", "true");
	}

	public Config enter(String subPath, String nodeType, String value)
	{
		return enter(subPath, nodeType, value, true);
	}

	public Config enter(String subPath, String nodeType)
	{
		return enter(subPath, nodeType, "", false);
	}

	/**
	 * Walks subPath one segment at a time from the cursor, and a leading '/' restarts at the root.
	 * Empty segments such as those from "a//b" or a trailing '/' are skipped. A missing child is
	 * created; an existing child gets its nodetype, and its value only when overWriteValue is
	 * true. From any node, enter("/a/b") finds or creates a under '0', then b under a, and leaves
	 * the cursor on b.
	 */
	public Config enter(String subPath, String nodeType, String value, boolean overWriteValue)
	{
		subPath = subPath.trim();
		nodeType = nodeType.trim();
		if (value == null)
		{
			value = "";
		}
		value = value.trim();
		if (subPath.startsWith("/"))
		{
			this.currentId = "0";
		}
		String[] paths = subPath.split("/");
		for (int i = 0; i < paths.length; i++)
		{
			String path = paths[i].trim();
			if (path.isEmpty())
			{
				continue;
			}
			boolean ok = false;

			if (!ok)
			{
				int n = ds.retrieve("pid='" + this.currentId + "'  and name='" + path + "' ");
				if (n == 0)
				{
					// createNode inserts at row 0 of ds, so the cursor update below reads the new
					// node.
					ok = createNode(currentId, path, nodeType, value);
				} else
				{
					ds.setValue(0, "nodetype", nodeType);
					ds.setValue(0, "name", path);
					if (overWriteValue)
					{
						ds.setValue(0, "value", value);
					}
					ok = ds.update(true);
					if (!ok)
					{
						FF.log("更新:" + path + "失败，原因：" + ds.getError().getMessage());
					}
				}
			}

			// The cursor moves to row 0 whether or not the create or update succeeded.
			this.currentId = ds.getString(0, "id");
			this.currentPid = ds.getString(0, "pid");
			this.appid = ds.getString(0, "appid");

		}
		return this;
	}

	public ArrayList<String> getSub(String nodeType)
	{
		return getSub(nodeType, false);
	}

	/**
	 * Returns the names of the current node's children with the given nodetype, lowercased when
	 * asked.
	 */
	public ArrayList<String> getSub(String nodeType, boolean toLowerCase)
	{
		ArrayList<String> ret = new ArrayList<String>();
		int n = ds
				.retrieve("pid='" + this.currentId + "' and nodetype='" + nodeType + "'");
		for (int i = 0; i < n; i++)
		{
			String t = ds.getString(i, "name");
			if (toLowerCase)
			{
				t = t.toLowerCase();
			}
			ret.add(t);
		}
		return ret;
	}

	public String clone(String id, String toPid) throws Exception
	{
		return clone(id, toPid, null);
	}

	/**
	 * Copies one row under toPid, using a fresh GUID when newid is null, then recursively clones
	 * each child under the new id. Throws if id does not match exactly one row or if the insert
	 * fails.
	 */
	public String clone(String id, String toPid, String newid) throws Exception
	{
		if (newid == null)
		{
			newid = DataStoreFactory.newGUID();
		}
		DataStore ds1 = DataStoreFactory.newDataStore(this.con,"select * from " + this.table + " where id='" + id + "' ");
		DataStore ds2 = DataStoreFactory.newDataStore(this.con,"select * from " + this.table);
		ds1.retrieve();
		if (ds1.getRowCount() != 1)
		{
			throw new Exception(id + "节点不存在");
		}
		String fromPid = ds1.getString(0, "pid");
		String name = ds1.getString(0, "name");
		String code = ds1.getString(0, "code");
		ds2.setUpdateProperty(this.table, "id", "*", "id");
		// ds2 was never retrieved, so the inserted row is row 0.
		ds2.insertRow(0);
		String[] cols =
		{ "innerorder", "nodetype", "metadata", "mimetype", "value", "createdate", "appid",
				"corporationid" };
		ds2.setValue(0, "id", newid);
		ds2.setValue(0, "pid", toPid);
		for (int i = 0; i < cols.length; i++)
		{
			ds2.setValue(0, cols[i], ds1.getValue(0, cols[i]));
		}
		// 更改名字
		if (fromPid.equals(toPid))
		{
			// The suffix is added only when cloning into the same parent, so the copy's name
			// differs from its sibling original; for example "menu" becomes "menu", then "clone",
			// then the formatted timestamp.
			name = name + "clone" + FF.get_yyyyMMddHHmmss_noDotFormatedString(new Date());
		}
		ds2.setValue(0, "name", name);

		// 更新模块代码，防止重复
		if (!code.isEmpty())
		{
			code = code + FF.get_yyyyMMddHHmmss_noDotFormatedString(new Date());
			ds2.setValue(0, "code", code);
		}
		ds2.setValue(0, "pid", toPid);
		if (!ds2.update(true))
		{
			throw new Exception(ds2.getError().getMessage());
		}
		DataStore dsSub = DataStoreFactory.newDataStore(this.con,"select id from " + this.table + " where  pid='" + id
				+ "'");
		int n = dsSub.retrieve();
		ArrayList<String> subIDList = new ArrayList<String>();
		for (int i = 0; i < n; i++)
		{
			subIDList.add(dsSub.getString(i, "id"));
		}
		ds1 = null;
		ds2 = null;
		dsSub = null;
		for (int i = 0; i < subIDList.size(); i++)
		{
			clone(subIDList.get(i), newid);
		}
		return newid;
	}

	/**
	 * Leaves ds holding the matching child row, if there is one.
	 */
	public boolean subExists(String name)
	{
		name = name.trim();
		int n = ds.retrieve("pid='" + this.currentId + "' and name='" + name + "' ");
		if (n > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor without checking that the row exists, and leaves the node's own row in ds.
	 */
	public void setPosition(String id, String pid)
	{
		this.currentPid = pid;
		this.currentId = id;
		this.appid = FF.getStringFromSQL(con, "select appid from " + this.table + " where id='" + id + "' ");
		ds.retrieve(" id='" + id + "'");
	}

	public void setPosition(String id)
	{
		String pid = FF.getStringFromSQL(con, "select pid from " + this.table + " where id='" + id + "'");
		// An empty result from a missing id or an empty pid is treated as the root "0".
		if (pid.isEmpty())
		{
			pid = "0";
		}
		setPosition(id, pid);
	}

	private boolean createNode(String pid, String name, String nodeType, String value)
	{
		return this.createNode(pid, name, nodeType, value, null);
	}

	/**
	 * innerorder takes the current millisecond time, so siblings created later sort after earlier
	 * ones under the constructor's ordering. appid is inherited from the cursor. A failed insert
	 * is logged with a stack trace and returns false.
	 */
	private boolean createNode(String pid, String name, String nodeType, String value, String code)
	{
		int row = ds.insertRow(0);
		String newID = DataStoreFactory.newGUID();
		ds.setConnection(con);
		ds.setValue(row, "id", newID);
		ds.setValue(row, "pid", pid);
		ds.setValue(row, "appid", appid);
		ds.setValue(row, "name", name.trim());
		if (code != null)
		{
			ds.setValue(row, "code", code);
		}
		ds.setValue(row, "innerorder", System.currentTimeMillis());
		ds.setValue(row, "nodetype", nodeType.trim());
		ds.setValue(row, "value", value.trim());
		ds.setValue(row, "createdate", new Date());
		ds.setValue(row, "modifydate", new Date());
		boolean ok = ds.update(true);
		if (!ok)
		{
			FF.log("<font color=red>增加:" + name + "失败，原因：" + ds.getError().getMessage() + "</font>");
			FF.log(FF.stackTrace());
		}
		return ok;
	}

	/**
	 * 
	 * 返回上一层
	 * 
	 */
	public Config back()
	{
		// At top level the cursor resets to the root. Otherwise it loads the parent row and takes
		// its id, pid and appid.
		if (this.currentPid.equals("0"))
		{
			this.currentId = "0";
			this.currentPid = "0";
			return this;
		}
		ds.retrieve("id='" + this.currentPid + "'");
		this.currentId = ds.getString(0, "id");
		this.currentPid = ds.getString(0, "pid");
		this.appid = ds.getString(0, "appid");

		return this;
	}

	public Config set(String key, String value)
	{
		return set(key, value, "leaf");
	}

	public Config set(String key, String value, String nodeType)
	{
		return set(key, value, nodeType, null);
	}

	/**
	 * A missing key creates a child and sets modified to true. For an existing child, a "node"
	 * type becomes "withleafnode", but any non-empty nodeType argument then overrides it. modified
	 * becomes true only if the value column changed, and it is checked before the update is
	 * written.
	 */
	public Config set(String key, String value, String nodeType, String code)
	{
		key = key.trim();
		value = value.trim();
		nodeType = nodeType.trim();
		int n = ds.retrieve("pid='" + this.currentId + "' and name='" + key + "' ");
		if (n == 0)
		{
			this.createNode(currentId, key, nodeType, value, code);
			this.modified = true;
		} else
		{
			// 无条件带下叶
			if (ds.getString(0, "nodetype").equals("node"))
			{
				ds.setValue(0, "nodetype", "withleafnode");
			}
			if (!nodeType.isEmpty())
			{
				ds.setValue(0, "nodetype", nodeType);
			}
			ds.setValue(0, "modifydate", new Date());
			ds.setValue(0, "value", value);
			if (code != null)
			{
				ds.setValue(0, "code", code);
			}
			this.modified = ds.isDataModified(0, "value");
			if (!ds.update(true))
			{
				FF.log("更新:" + key + "失败，原因：" + ds.getError().getMessage());
			}
		}
		return this;
	}

	public Config setMetaData(String key, String value)
	{
		return this.setMetaData(key, value, "leaf");
	}

	/**
	 * A missing node is first created with an empty value and then re-read, so row 0 holds the
	 * stored row. modified then reflects only whether metadata changed.
	 */
	public Config setMetaData(String key, String value, String nodeType)
	{
		key = key.trim();
		value = value.trim();
		nodeType = nodeType.trim();
		String where = "pid='" + this.currentId + "' and name='" + key + "' ";
		int n = ds.retrieve(where);
		if (n == 0)
		{
			this.createNode(currentId, key, nodeType, "");
			this.modified = true;
			ds.retrieve(where);
		}
		if (!nodeType.isEmpty())
		{
			ds.setValue(0, "nodetype", nodeType);
		}
		ds.setValue(0, "modifydate", new Date());
		ds.setValue(0, "metadata", value);
		this.modified = ds.isDataModified(0, "metadata");
		if (!ds.update(true))
		{
			FF.log("更新:" + key + "的 metadata 失败，原因：" + ds.getError().getMessage());
		}
		return this;
	}

	/**
	 * 如果上次set操作未真实修改数据库的值，返回false
	 * 
	 * @return
	 */
	public boolean lastSetReallyModified()
	{
		return this.modified;
	}

	/**
	 * 获取当前节点下面的叶子节点中值为key的value <br>
	 * 如果key为空串，获取本节点的值
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String get(String key, String defaultValue)
	{
		// An empty key reads the cursor node's own value. Otherwise it reads the named child's
		// value, or returns defaultValue if there is no such child.
		key = key.trim();
		defaultValue = defaultValue.trim();
		if (key.isEmpty())
		{
			ds.retrieve(" id='" + this.currentId + "' ");
			return ds.getString(0, "value");

		}
		int n = ds.retrieve("pid='" + this.currentId + "' and name='" + key + "' ");
		if (n == 0)
		{
			return defaultValue;
		} else
		{
			return ds.getString(0, "value");
		}
	}

	/**
	 * Set a node value
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public Config set(String key, int value)
	{
		return set(key, "" + value);
	}

	/**
	 * Set a node value
	 * 
	 * @param key
	 * @param value
	 * @param nodeType
	 * @return
	 */
	public Config set(String key, int value, String nodeType)
	{
		return set(key, "" + value, nodeType);
	}

	public Config set(String key, boolean value)
	{
		return set(key, value ? "true" : "false");
	}

	public Config set(String key, boolean value, String nodeType)
	{
		return set(key, value ? "true" : "false", nodeType);
	}

	public int get(String key, int defaultValue)
	{
		// A missing child and an empty value both give defaultValue.
		String v = get(key, "");
		if (v.isEmpty())
		{
			return defaultValue;
		} else
		{
			return FF.String2Int(v);
		}
	}

	public boolean get(String key, boolean defaultValue)
	{
		// Any non-empty value other than exactly "true", such as "TRUE" or "1", gives false.
		String v = get(key, "");
		if (v.isEmpty())
		{
			return defaultValue;
		} else
		{
			return v.equals("true");
		}
	}

	public ArrayList<String> subKeys()
	{
		ArrayList<String> list = new ArrayList<String>();
		// Uses its own DataStore, so the rows in ds stay as they were.
		DataStore tds = DataStoreFactory.newDataStore(con, "select name  from " + this.table
						+ " order by innerorder asc");

		int n = tds.retrieve("pid='" + this.currentId + "'");
		for (int i = 0; i < n; i++)
		{
			list.add(tds.getString(i, "name"));
		}
		return list;
	}

	/**
	 * 通过字段 fullName获取文本值
	 * 
	 * @param fullname
	 * @param defaultValue
	 * @return
	 */
	public String getByFullName(String fullname, String defaultValue)
	{
		fullname = fullname.trim();
		defaultValue = defaultValue.trim();
		// Matches the fullname column across the whole table, ignoring the cursor, and does not
		// move the cursor.
		int n = this.ds.retrieve("fullname='" + fullname + "' ");
		if (n == 0)
		{
			return defaultValue;
		} else
		{
			return this.ds.getString(0, "value");
		}

	}

}
