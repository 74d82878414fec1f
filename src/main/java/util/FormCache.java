/*
 * Keeps template configuration in two tiers: a process-local map of form configs, and shared
 * entries reached through AppCache. Shared entries are keyed by buildKey(templateid), optionally
 * followed by "->" and an item name. buildCache reads the template row from v_app_template and its
 * table or query definitions from v_app_db, with data-mask and encrypt-mode rows. It stores each
 * column, plus one combined tableOrQuery JSON, under item keys, and the getters rebuild on a miss.
 * Bill and report module configs are cached separately in moduleCache, keyed by id and code. The
 * removal methods depend on cachedCols, which only buildCache fills, to know which column items
 * exist.
 */
package util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import jun.db.core.DataStore;
import jun.db.impl.DataStoreFactory;

import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

import webApp.App;

import ralraTo.WSRPC;

/**<br>
 * 本类的主要任务是：构造模板的后端缓存<br>
 * 
 *         缓存以 templateid 构造的key来区分。<br>
 * 
 *         数据库相关：<br>
 *         select * from v_app_template <br>
 *         select * from v_app_db <br> select * from v_app_db_datamask
 */
public class FormCache {
	/**
	 * Passed with each filter or query text to FF.encryptString while buildCache scans the ui
	 * JSON.
	 */
	public final static String EncryptKey = "changeme";

	/**
	 * Name under which buildCache nests the column-to-mask map inside one table or query
	 * definition of tableOrQuery.
	 */
	public final static String CS_DATAMASK = "$datamask";
	/**
	 * Name under which buildCache nests the column-to-encryptMode map, beside CS_DATAMASK.
	 */
	public final static String CS_ENCRYPT_MODE = "$encryptmode";
	/**
	 * Item suffix after "->" for the function list; removeFormCacheInCacheCenter deletes it
	 * explicitly because it is not in cachedCols.
	 */
	public final static String CS_FunctionList = "functionList";
	public final static String CS_FunctionCheckpoint = "functionCheckpoint";
	/**
	 * Item read by getUpdatedisabledColumns, which parses a JSON array and falls back to "[]" when
	 * the item is absent.
	 */
	public final static String CS_updatedisabledcolumns = "updatedisabledcolumns";
	/**
	 * Item read by getModifylogColumns, which parses a JSON object and falls back to "{}".
	 */
	public final static String CS_modifyLogColumns = "modifylogcolumns";

	//本地模板缓存
	private static final ConcurrentHashMap<String, String> localFormCache = new org.ehcache.impl.internal.concurrent.ConcurrentHashMap<String, String>();
	
	//模板的最后修改时间
	public static java.util.concurrent.ConcurrentHashMap<String, Long> templateId2LastModified = new java.util.concurrent.ConcurrentHashMap<String, Long>();

	/**
	 * Example: templateid "42" gives "template:42:", and the ui item of that template lives under
	 * "template:42:->ui".
	 */
	public static String buildKey(String templateid) {
		return "template:" + templateid + ":";
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String s) {
		// Doubles single quotes so a value can sit inside a quoted SQL literal, for example O'Neil
		// becomes O''Neil; null passes through as null.
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Clears the shared entries of every leaf template in app_template; any exception ends the
	 * loop quietly, and finally still releases the connection.
	 */
	public static void removeAllFormCacheInCacheCenter() {
		DBF dbf = DBF.getInstance();
		java.sql.Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore ds = DataStoreFactory.newDataStore(con, "select id from app_template where nodetype='leaf' ");
			int n = ds.retrieve();
			for (int i = 0; i < n; i++) {
				String templateid = ds.getString(i, "id");
				removeFormCacheInCacheCenter(templateid);
			}
		} catch (Exception e) {
			return;
		} finally {
			dbf.releaseConnection(con);
		}
	}

	/**
	 *  移除所有叶子模板的本地缓存，并清空模块配置缓存
	 */
	public static void removeAllLocalFormCache() {
		DBF dbf = DBF.getInstance();
		java.sql.Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore ds = DataStoreFactory.newDataStore(con, "select id from app_template where nodetype='leaf' ");
			int n = ds.retrieve();
			for (int i = 0; i < n; i++) {
				String templateid = ds.getString(i, "id");
				removeLocalFormCache(templateid);
			}
			// An empty id makes clearModuleConfigCache wipe both module maps, so module configs
			// are reloaded along with the templates.
			clearModuleConfigCache("", "");

		} catch (Exception e) {
			return;
		} finally {
			dbf.releaseConnection(con);
		}
	}
	

	
	/**
	 * 把本地templateid的缓存移除，非formEngine应用通过RPC交给formEngine处理
	 * 
	 * @param templateid
	 */

	public static void removeLocalFormCache(String templateid) {

		// Only the formEngine application clears its own map; any other application sends
		// templateid to formEngine's removeLocalFormCache through WSRPC.dispatch and logs the
		// reply.
		if (App.appName.equalsIgnoreCase("formEngine")) { // 非FormEngine需要调用RPC

			FF.log("模板 " + templateid + " 的本地缓存移除");
			// An empty templateid empties the whole local map and every timestamp.
			if (templateid.isEmpty()) {
				localFormCache.clear();
				templateId2LastModified.clear();
			} else {
				String key = FormCache.buildKey(templateid);
				localFormCache.remove(key);
				// The timestamp is kept but set to -1, below any time setFormCache records,
				// instead of being removed.
				templateId2LastModified.put(templateid, -1l);
			}
		} else {
			JSONObject ret = WSRPC.dispatch("formEngine", "formengine.FormEngine", "removeLocalFormCache",
					new org.json.JSONObject().put("templateid", templateid), FF.EHR, null, false);
			FF.log(ret);
		}
	}

	/**
	 * 移除模板在缓存中心的所有缓存，包括已缓存的列、tableOrQuery、functionList和functionCheckpoint
	 * 
	 * @param templateid
	 */
	public static void removeFormCacheInCacheCenter(String templateid) {
		FF.log("模板 " + templateid + " 的缓存移除");

		String key = FormCache.buildKey(templateid);
		// Column items are then removed one by one from cachedCols; only columns that buildCache
		// has met in this JVM are listed there.
		AppCache.removeCacheMatch(key);
		
		for (int i = 0; i < cachedCols.size(); i++) {
			String col = cachedCols.get(i);
			AppCache.removeCache(key + "->" + col);
			FF.log("移除缓存：" + key + "->" + col);
		}
		// These three items are not columns, so they are never in cachedCols and are removed by
		// name.
		AppCache.removeCache(key + "->" + "tableOrQuery");
		AppCache.removeCache(key + "->" + CS_FunctionList);
		AppCache.removeCache(key + "->" + CS_FunctionCheckpoint);

		FF.log("模板 " + templateid + " 的缓存移除完成");
	}

	/**
	 * Columns of v_app_template that buildCache never caches or copies into ret.
	 */
	public static ArrayList<String> unCacheCols;

	/**
	 * Grows as buildCache meets new column names and never shrinks; removeFormCacheInCacheCenter
	 * iterates it.
	 */
	public static ArrayList<String> cachedCols;

	static {
		String[] t = { "id", "pid", "name", "namepath", "fullname", "innerorder", "description" };
		unCacheCols = new ArrayList<String>(Arrays.asList(t));
		cachedCols = new ArrayList<String>();
	}

	public static Exception TABLE_OR_QUERY_DEFINE_NOT_EXISTS = new Exception("无法从缓存中共聚模板的数据库的定义，禁止对数据库做操作");

	/**
	 * Same as buildCache(templateid, null); the column values are built into a throwaway object.
	 */
	public static void buildCache(String templateid) {   //这个是缓存过程
		buildCache(templateid, null);
	}

	/**
	 * 把模板templateid的参数全部缓存起来
	 * 
	 * @param templateid
	 * @param ret 接收缓存的列值，可为null
	 */
	public static void buildCache(String templateid, JSONObject ret) {
		String con = "";
		if (ret == null)
			ret = new JSONObject();

		TimeStamp ts = new TimeStamp(true);

		ts.stamp("buildCache - start");
		DataStore ds = DataStoreFactory.newDataStore(con, "select * from v_app_template ");
		ds.retrieve("id='" + escapeSql(templateid) + "'");
		ts.stamp("buildCache -  retrieve from  v_app_template ");

		// For each column not in unCacheCols, records the name, copies row 0's value into ret, and
		// stores it under key->column. This leaves ret holding the same values as the shared
		// cache.
		for (int i = 0; i < ds.getColumnCount(); i++) {
			String col = ds.getColumnName(i);
			if (unCacheCols.contains(col))
				continue;
			if (!cachedCols.contains(col))
				cachedCols.add(col);
			String v = ds.getString(0, col);

			if (ret != null) {
				ret.put(col, v);
			}

			AppCache.setCache(FormCache.buildKey(templateid) + "->" + col, v);

			ts.stamp("buildCache -  setCache for " + col);

		}

		// The ui text comes from ret, which the loop above just filled, so it is the ui column of
		// the template row.
		String ui = ret.getString("ui", "");
		
		// Shared empty defaults, so a missing sheets or cells array is iterated zero times.
		JSONArray nullArray = new JSONArray();
		JSONObject nullObj = new JSONObject();

		JSONObject uiObj = new JSONObject(ui);
		JSONArray sheets = uiObj.getJSONArray("sheets", nullArray);
		boolean changed = false;
		for (int i = 0; i < sheets.length(); i++) {
			JSONArray cells = sheets.getJSONObject(i).getJSONArray("cells", nullArray);
			for (int ci = 0; ci < cells.length(); ci++) {

				JSONObject cell = cells.getJSONObject(ci);

				// For each non-empty filter or query text, a sibling "<name>_encrypted" is added
				// holding the FF.encryptString result; the plain text stays in place.
				JSONObject editstyle = cell.getJSONObject("editstyle", null);
				if (editstyle != null) {
					String ddlbFilterBy = editstyle.getString("ddlbFilterBy","");

					
					if(!ddlbFilterBy.isEmpty())
					{
						ddlbFilterBy=FF.encryptString(ddlbFilterBy,EncryptKey);
						editstyle.put("ddlbFilterBy_encrypted", ddlbFilterBy);
						changed=true;
					}
					String treeFilterBy = editstyle.getString("treeFilterBy","");
					if(!treeFilterBy.isEmpty())
					{
						treeFilterBy=FF.encryptString(treeFilterBy,EncryptKey);
						editstyle.put("treeFilterBy_encrypted", treeFilterBy);
						changed=true;
					}
				}
                JSONObject appData = cell.getJSONObject("appData", null);
                if(appData!=null)
                {
					String valueChangedToAutoCompleteQuery = appData.getString("valueChangedToAutoCompleteQuery","");
					if(!valueChangedToAutoCompleteQuery.isEmpty())
					{
						valueChangedToAutoCompleteQuery=FF.encryptString(valueChangedToAutoCompleteQuery,EncryptKey);
						appData.put("valueChangedToAutoCompleteQuery_encrypted", valueChangedToAutoCompleteQuery);
						changed=true;
					}
					
					// Checks valueChangedToQuery1 through valueChangedToQuery4, each with its own
					// _encrypted sibling.
					for (int k=1;k<=4;k++)
					{
						String valueChangedToQuery = appData.getString("valueChangedToQuery"+k,"");
						if(!valueChangedToQuery.isEmpty())
						{
							valueChangedToQuery=FF.encryptString(valueChangedToQuery,EncryptKey);
							appData.put("valueChangedToQuery"+k+"_encrypted", valueChangedToQuery);
							changed=true;
						}
						
					}
					
                }

				JSONArray bricks = cell.getJSONArray("bricks", null);
				if (bricks != null) {
					for (int bi = 0; bi < bricks.length(); bi++) {
						JSONObject brick = bricks.getJSONObject(bi);
						// A missing config or editStyle falls back to the empty nullObj, whose
						// lookups return "", so nothing is written for that brick.
						JSONObject config = brick.getJSONObject("config", nullObj);
						String treeFilterBy = config.getString("treeFilterBy","");
						if(!treeFilterBy.isEmpty())
						{
							treeFilterBy=FF.encryptString(treeFilterBy,EncryptKey);
							config.put("treeFilterBy_encrypted", treeFilterBy);
							changed=true;
						}
						JSONObject editStyle = config.getJSONObject("editStyle", nullObj);
						if (editStyle != null) {
							String ddlbFilterBy = editStyle.getString("ddlbFilterBy","");
							if(!ddlbFilterBy.equalsIgnoreCase(""))
							{
								ddlbFilterBy=FF.encryptString(ddlbFilterBy,EncryptKey);
								editStyle.put("ddlbFilterBy_encrypted", ddlbFilterBy);
								changed=true;
							}
						}
					}
				}
			}
		}
        // Only ret receives the rewritten ui; the ui item already stored in AppCache by the column
        // loop keeps the text as read.
        if(changed)
        {
			ret.put("ui", uiObj.toString());
        }
		

		// Both stores are created once and re-retrieved with a new filter for each definition row
		// below.
		DataStore maskDS = DataStoreFactory.newDataStore(con, "select * from v_app_db_datamask");
		DataStore encryptModeDS = DataStoreFactory.newDataStore(con, "select * from v_app_db_encryptmode");

		ts.stamp("buildCache - get  from v_app_db_datamask ");

		ds = DataStoreFactory.newDataStore(con, "  select *   from v_app_db ");
		// Definitions are linked by a "-" prefixed id, so template 42 matches rows whose
		// templateid is '-42'.
		ds.retrieve("   templateid='-" + escapeSql(templateid) + "' ");

		ts.stamp("buildCache - retrieve is over ,there is  " + ds.getRowCount() + " count");

		JSONObject js = new JSONObject();

		// Each definition row becomes js[name]. For example, a row "orders" with a mask row for
		// column phone yields {"orders":{..., "$datamask":{"phone":"..."}}}; the extra keys appear
		// only when matching rows exist.
		for (int i = 0; i < ds.getRowCount(); i++) {
			String name = ds.getString(i, "name");
			JSONObject one = ds.getJSON(i, true);
			js.put(name, one);

			int mc = maskDS.retrieve("  templateid='-" + escapeSql(templateid) + "'  and query_table_name='" + escapeSql(name) + "' ");
		    
			ts.stamp("buildCache - retrieve datamask for " + name);
			if (mc > 0) {
				JSONObject mask = new JSONObject();
				for (int mi = 0; mi < mc; mi++) {
					String col = maskDS.getString(mi, "colname");
					// Trimmed so padding from the view does not become part of the mask value.
					String datamask = maskDS.getString(mi, "datamask").trim();
					mask.put(col, datamask);
				}
				one.put(FormCache.CS_DATAMASK, mask);
			}

			mc = encryptModeDS
					.retrieve("  templateid='-" + escapeSql(templateid) + "'  and query_table_name='" + escapeSql(name) + "' ");
			ts.stamp("buildCache - retrieve encryptMode  for " + name);
			
			if (mc > 0) {
				JSONObject em = new JSONObject();
				for (int mi = 0; mi < mc; mi++) {
					String col = encryptModeDS.getString(mi, "colname");
					String encryptMode = encryptModeDS.getString(mi, "encryptMode").trim();
					em.put(col, encryptMode);
				}
				one.put(FormCache.CS_ENCRYPT_MODE, em);
			}
		}

		ts.stamp("buildCache - set  templateid->tableorQuery  start");
		// All definitions are stored as one JSON string, which getTableOrQueryInTemplate parses on
		// each call.
		AppCache.setCache(FormCache.buildKey(templateid) + "->" + "tableOrQuery", js.toString());
		ts.stamp("buildCache - set  templateid->tableorQuery over");

	}

	/**
	 * An empty or absent tableOrQuery item triggers a full buildCache, then the item is read once
	 * more.
	 */
	public static JSONObject getTableOrQueryInTemplate(String templateid) {
		String t = AppCache.getCache(FormCache.buildKey(templateid) + "->" + "tableOrQuery", "");
		if (t.isEmpty()) {
			buildCache(templateid);
			t = AppCache.getCache(FormCache.buildKey(templateid) + "->" + "tableOrQuery","");
		}
		return new JSONObject(t);
	}

	/**
	 * One config string may sit under both its id and its code; moduleCache2LastModified records
	 * when each key was stored.
	 */
	public static final ConcurrentHashMap<String, String> moduleCache=new  ConcurrentHashMap<String, String>();
	public static java.util.concurrent.ConcurrentHashMap<String, Long> moduleCache2LastModified = new java.util.concurrent.ConcurrentHashMap<String, Long>();
    
	/**
	 * An empty id clears both maps; otherwise id is removed, and code too when non-empty.
	 */
	public static void clearModuleConfigCache(String id,String code)
	{
		if (id.isEmpty())
		{
			moduleCache.clear();
			moduleCache2LastModified.clear();
		}
		else
		{
			moduleCache.remove(id);
			moduleCache2LastModified.remove(id);
			if(!code.isEmpty())
			{
				moduleCache.remove(code);  
				moduleCache2LastModified.remove(code);
			}
		}
	}
	/**
	 * Any type other than "report" is treated as "bill". The lookup matches id or code in
	 * v_app_<type>, and the other view is tried when nothing matches. A found row is cached under
	 * its id and non-empty code; a miss caches "{}" under idOrCode. An exception returns an empty
	 * object and caches nothing.
	 */
	public static JSONObject getModuleConfig(String type,String idOrCode)  {
		if (!type.equals("report"))
			type = "bill";// 其他的都默认为bill

		String t="";
		// A cached "{}" is non-empty, so a remembered miss is returned without querying again.
		if(moduleCache.containsKey(idOrCode))
			t=moduleCache.get(idOrCode);

		if (t.isEmpty()) {
			DBF dbf = DBF.getInstance();
			Connection con = null;
			try {
				con = dbf.getConnection();

				String sql = " select *   from v_app_"+type+" where  id='"+escapeSql(idOrCode)+"'  or  code='"+escapeSql(idOrCode)+"' " ;

				sql = " select *   from v_app_"+type+" where  id='"+escapeSql(idOrCode)+"'  or  code='"+escapeSql(idOrCode)+"' " ;


				DataStore ds = DataStoreFactory.newDataStore(con, sql);

				ds.retrieve();

				// The fallback swaps the view: report falls back to v_app_bill, and bill falls
				// back to v_app_report.
				if (ds.getRowCount() == 0) {
					if (type.equals("report"))
						sql = " select *   from v_app_bill where  id='"+escapeSql(idOrCode)+"'  or  code='"+escapeSql(idOrCode)+"' " ;
					if (type.equals("bill"))
						sql = " select *   from v_app_report where  id='"+escapeSql(idOrCode)+"'  or  code='"+escapeSql(idOrCode)+"' " ;

					ds = DataStoreFactory.newDataStore(con, sql);
					ds.retrieve();
				}

				if (ds.getRowCount()>0)
				{
					t = ds.getJSON(0, true, false, false, true).toString();

                    String id = ds.getString(0, "id");
					
					moduleCache.put(id, t);
					moduleCache2LastModified.put(id, System.currentTimeMillis());

					
					String code=ds.getString(0, "code");
					if(!code.isEmpty())
					{
						moduleCache.put(code, t);
						moduleCache2LastModified.put(code, System.currentTimeMillis());
					}
				}
				else			
				{
					t="{}";
					moduleCache.put(idOrCode, t);
					moduleCache2LastModified.put(idOrCode, System.currentTimeMillis());
				}
				
				return new JSONObject(t);
			} catch (Exception e) {

				return new JSONObject();
			} finally {
				dbf.releaseConnection(con);
			}
		}
		else
		{
			return new JSONObject(t);
		}

	}
	
	
	/**
	 * 获取服务器端模板缓存
	 * 
	 * @param templateid
	 * @return
	 */
	public static String getFormCache(String templateid) {
		// Reads the item-less template key, which setFormCache writes.
		return AppCache.getCache(FormCache.buildKey(templateid), "");
	}

	/**
	 * 获取本地模板的缓存
	 * 
	 * @param templateid
	 * @return
	 */
	public static String getFormLocalCache(String templateid) {
		// Returns null when this process has no entry for the template.
		return localFormCache.get(FormCache.buildKey(templateid));
	}

	/**
	 * 设置本地模板缓存及缓存中心的模板缓存
	 * 
	 * @param templateid
	 * @param formConfig
	 */
	public static void setFormCache(String templateid, String formConfig) {
		String key = FormCache.buildKey(templateid);
		localFormCache.put(key, formConfig);
		// The local timestamp is set before the shared cache is written.
		templateId2LastModified.put(templateid, new java.util.Date().getTime());
		AppCache.setCache(key, formConfig);
	}

	/**
	 * 获取模板某一项的缓存，缓存中没有时重建模板缓存
	 * 
	 * @param templateid
	 * @param what
	 * @return
	 */
	public static String getCache(String templateid, String what)
	{
		// A null item triggers a full buildCache. If the item is still null afterwards, the name
		// is logged and "" is returned, so every later call rebuilds again.
		String ret = AppCache.getCache(FormCache.buildKey(templateid) + "->" + what);
		if (ret == null)
			buildCache(templateid);

		ret = AppCache.getCache(FormCache.buildKey(templateid) + "->" + what);
		if (ret == null) {
			FF.log("FormCache中可能没有对" + what + " 做缓存处理，请处理它，避免无效地重建缓存");
			ret = "";
		}
		return ret;
	}

	public static void setCacheForFunctionListOnServer(String templateid, String functionList) {
		// An empty list is stored as "[]", so getCacheForFunctionListOnServer sees it as present
		// and does not query app_script again.
		if (functionList.isEmpty())
			functionList = "[]";
		AppCache.setCache(FormCache.buildKey(templateid) + "->" + CS_FunctionList, functionList);
	}

	public static void setCacheForFunctionCheckpointOnServer(String templateid, String functionCheckpoint) {
		AppCache.setCache(FormCache.buildKey(templateid) + "->" + CS_FunctionCheckpoint, functionCheckpoint);
	}

	public static ArrayList<String> getUpdatedisabledColumns(String templateid) {
		String key = FormCache.buildKey(templateid);
		String t = AppCache.getCache(key + "->" + CS_updatedisabledcolumns, "[]");
		JSONArray ja = new JSONArray(t);
		return ja.getArrayList();
	}
	
	
	
	public static JSONObject getModifylogColumns(String templateid) {
		String key = FormCache.buildKey(templateid);
		String t = AppCache.getCache(key + "->" + CS_modifyLogColumns, "{}");
		JSONObject ja = new JSONObject(t);
		return ja;
	}

	/**
	 * 获取服务器端缓存的functionList，缓存中没有或为空时从app_script读取并缓存
	 * 
	 * @param templateid
	 * @return
	 */
	public static String getCacheForFunctionListOnServer(String templateid) {
		String ret = AppCache.getCache(FormCache.buildKey(templateid) + "->" + CS_FunctionList);
		// Null and empty both reload from app_script, whose value column holds the list for name
		// functionlist under pid = templateid.
		if (ret == null || ret.isEmpty()) {
			String sql = "select  value from app_script     where  name='functionlist'  and                pid='"
					+ escapeSql(templateid) + "' ";

			String functionlist = FF.getStringFromSQL("", sql);
			FormCache.setCacheForFunctionListOnServer(templateid, functionlist);
			ret = AppCache.getCache(FormCache.buildKey(templateid) + "->" + CS_FunctionList); 
		}
		return ret;
	}

	/**
	 * 获取服务器端缓存的functionCheckpoint，缓存中没有时从app_script读取并缓存
	 * 
	 * @param templateid
	 * @return
	 */
	public static String getCacheForFunctionCheckpointOnServer(String templateid) {
		String ret = AppCache.getCache(FormCache.buildKey(templateid) + "->" + CS_FunctionCheckpoint);
		// Only null reloads here, so a cached empty checkpoint counts as present.
		if (ret == null) {
			String sql = "select  value from app_script     where  name='functioncheckpoint'  and                pid='"
					+ escapeSql(templateid) + "' ";
			String functioncheckpoint = FF.getStringFromSQL("", sql);
			FormCache.setCacheForFunctionCheckpointOnServer(templateid, functioncheckpoint);
			ret = AppCache.getCache(FormCache.buildKey(templateid) + "->" + CS_FunctionCheckpoint); 
		}
		return ret;
	}
	
	
	/**
	 * Returns "" when the template has no definition with that name. A missing or empty dbpool
	 * yields "default", for example {"dbpool":""} gives "default".
	 */
	public static String getDBPoolForTableOrQuery(String templateId,String tableOrQueryName)
	{
		
		JSONObject dbConfig = FormCache.getTableOrQueryInTemplate(templateId);
		JSONObject one = dbConfig.getJSONObject(tableOrQueryName,null);
		if (one==null)
		{
			return "";
		}

		String dbpool = one.getString("dbpool", "default");
		if (dbpool.isEmpty())
			dbpool = "default";
		return dbpool;
	}

}
