/*
 * Null-tolerant string checks: null counts as empty, values are trimmed, and comparisons ignore
 * case.
 */
package doys.aupsmobile;

public class UtilString
{
	public static boolean equals(String str1, String str2)
	{
		// So null, "" and "  " all compare equal, and " Ok" equals "ok".
		str1 = str1 == null ? "" : str1.trim();
		str2 = str2 == null ? "" : str2.trim();
		return str1.equalsIgnoreCase(str2);
	}
	
	/**
	 * 左侧字符串是否与右侧任一字符串相等，忽略大小写(也忽略开始结束空格)
	 */
	public static boolean equalsOr(String value, String... matchList)
	{
		value = value == null ? "" : value.trim();
		// Only value is trimmed; entries in matchList are compared as given, a null entry never
		// matches, and an empty list gives false.
		for (String s : matchList)
		{
			if (value.equalsIgnoreCase(s)) { return true; }
		}
		return false;
	}
	public static Boolean isEmpty(String s)
	{
		return s == null || s.trim().isEmpty();
	}
	
	public static Boolean notEmpty(String s)
	{
		return !isEmpty(s);
	}
}
