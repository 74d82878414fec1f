package cache;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ICache
{
	public static String prefix_urlOnCommision_quickCache = "urlOnCommision:quickCache:";

	/**
	 * 将一个key-value对放进缓存
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, String value);

	/**
	 * 
	 * 将一个key-value放进缓存
	 * 
	 * @param key
	 * @param second
	 *            数据过期时间，单位秒
	 * @param value
	 */
	public void put(String key, int second, String value);

	/**
	 * 
	 * 通过key，拿出一个value
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String get(String key, String defaultValue);

	/**
	 * 将keys数组中的元素全部取出到一个json对象中
	 * 
	 * @param keys
	 * @return
	 */
	public JSONObject get(JSONArray keys);

	/**
	 * 根据一个匹配符(pattern*), 抓取一批keys 封装为一个json对象返回
	 * 
	 * @param pattern
	 * @return
	 */
	public JSONObject getMatch(String pattern);

	/**
	 * 获得匹配pattern*结构的keys,包含具体key和 pattern pattern建议加上类似urlOnCommision:quickCache*或者
	 * urlOnCommision:quickCache* 前缀
	 * 
	 * @param pattern
	 * @return
	 */
	public Set<String> getMatchedKeys(String pattern);

	/**
	 * 通过key删除一个缓存中的元素
	 * 
	 * @param key
	 */
	public void remove(String key);

	/**
	 * 通过pattern匹配长匹配结构为pattern*的key 并删除该部分key
	 * 
	 * @param pattern
	 */
	public void removeMatch(String pattern);

	/**
	 * 删除一批keys
	 * 
	 * @param keys
	 */
	public void removeMatchMore(Set<String> keys);

	/**
	 * 
	 * 删除所有指定的key
	 * 
	 * @param keys
	 */
	public void removeAll(Set<String> keys);

	/**
	 * 
	 * 确定该缓存中是否有当前指定的key
	 * 
	 * @param key
	 * @return
	 */
	public boolean exists(String key);

	/**
	 * 获得缓存元素个数
	 * 
	 * @return
	 */
	public int getCacheCount();

	/**
	 * 清空缓存
	 */
	public void flush();

}
