/*
 * Converts between JSON text and maps with org.json; fromJson returns the parsed JSONObject itself
 * or a shallow HashMap of its top-level keys.
 */
package doys.aupsmobile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UtilJson
{
	/**
	 * Map转JSON字符串，其中的List、Map转为JSON数组、对象
	 */
	public static String toJson(Map<String, Object> map)
	{
		return new JSONObject(map).toString();
	}
	
	/**
	 * JSON字符串转JSONObject或HashMap，不是JSON对象时抛出异常
	 */
	public static <T> T fromJson(String json, Class<T> cls) throws JSONException
	{
		JSONObject obj = new JSONObject(json);
		if (cls.isInstance(obj))
		{
			return cls.cast(obj);
		}
		
		// Only the top level is copied, so nested objects and arrays stay org.json values.
		HashMap<String, Object> map = new HashMap<>();
		for (Iterator<String> it = obj.keys(); it.hasNext(); )
		{
			String key = it.next();
			map.put(key, obj.get(key));
		}
		return cls.cast(map);
	}
}
