/*
 * Builds JSON reply strings that carry an ok flag, true for success and false for errors,
 * serialised by UtilJson. The map overloads write ok into the caller's map, replacing any ok
 * already present. A null map becomes a new empty one, so getOk() yields only the flag.
 */
package doys.aupsmobile;

import java.util.HashMap;

public class UtilReturn
{
	public static String getError(String errorMsg)
	{
		HashMap<String, Object> map = new HashMap<>();
		map.put("ok", false);
		map.put("error", errorMsg);
		return UtilJson.toJson(map);
	}
	
	public static String getError(HashMap<String, Object> map)
	{
		if (map == null)
		{
			map = new HashMap<>();
		}
		map.put("ok", false);
		return UtilJson.toJson(map);
	}
	
	public static String getOk()
	{
		return getOk((HashMap<String, Object>) null);
	}
	
	public static String getOk(String returnKey, Object returnObj)
	{
		HashMap<String, Object> map = new HashMap<>();
		map.put("ok", true);
		// A returnKey of ok would replace the flag with returnObj.
		map.put(returnKey, returnObj);
		return UtilJson.toJson(map);
	}
	
	public static String getOk(HashMap<String, Object> map)
	{
		if (map == null)
		{
			map = new HashMap<>();
		}
		map.put("ok", true);
		return UtilJson.toJson(map);
	}
}
