package org.norrenia.datasource.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private StringUtil() {

	}

	/**
	 * check string if null or space
	 * 
	 * @param val
	 * @return
	 */
	public static boolean check(String val) {
		if (val != null && val.trim().length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * not null
	 * 
	 * @param obj
	 * @return
	 */
	public static boolean isNotNull(Object obj) {
		return obj != null;
	}

	public static boolean isNull(String val) {
		return val == null;
	}

	public static boolean isNull(Object obj) {
		return obj == null;
	}

	public static boolean isIpString(String val) {
		if (!check(val))
			return false;

		if (val.compareTo("127.0.0.1") == 0 || val.compareTo("localhost") == 0) {
			return true;
		}

		return true;
	}

	/**
	 * check string if contain val
	 * 
	 * @param str
	 * @param val
	 * @return
	 */
	public static boolean isSubString(String str, String val) {
		if (check(val) && check(str)) {
			return str.indexOf(val) != -1 ? true : false;
		}

		return false;
	}

	/**
	 * check string if contain val count
	 * 
	 * @param str
	 * @param val
	 * @return
	 */
	public static int findSubStringCount(String str, String val) {
		if (check(val) && check(str)) {
			int count = 0;
			while (str.indexOf(val) != -1) {
				count++;
				str = str.substring(str.indexOf(val) + val.length());
			}

			return count;
		}

		return 0;
	}

	/**
	 * 有alter返回true,无alter返回false
	 * 
	 * @param sql
	 * @return
	 */
	public static boolean isAlter(String sql) {
		String reg = " *(?i)\\balter\\b +";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(sql.toLowerCase().replace("\n", " "));

		// 判断字符串开头是否匹配正则表达式
		if (m.lookingAt()) {
			return true;
		}
		return false;
	}

	public static boolean isPartitionList(String option) {
		String reg = " *(?i)\\bpartitions\\b *";
		Pattern p1 = Pattern.compile(reg);
		Matcher m1 = p1.matcher(option);

		// 判断字符串开头是否匹配正则表达式
		if (m1.lookingAt()) {
			return true;
		}
		return false;
	}

	/**
	 * 计算出字符串中含有的指定子字符串的个数
	 * 
	 * @param str
	 * @param strChar
	 * @return
	 */
	public static int getSize(String str, String strChar) {
		String reg = strChar;
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(str);
		int count = 0;

		while (m.find()) {
			count++; 
		}

		return count;
	}

	public static boolean isCreateTable(String sql) {
		// At least one space must separate the two keywords; no other whitespace counts.
		String reg = " *(?i)\\bcreate\\b +(?i)\\btable\\b *";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(sql);

		if (m.lookingAt()) {
			return true;
		}
		return false;
	}

	/**
	 * 获取strChar之间内容
	 * 
	 * @param str
	 * @param strChar
	 * @return
	 */
	public static String removeBeginAndEnd(String str, String strChar) {
		if (str == null || strChar == null) {
			return str;
		}
		int begin = str.indexOf(strChar);
		int end = str.lastIndexOf(strChar);

		// Not found, or found once: nothing stands between two of them.
		if (begin == end) {
			return str;
		}
		return str.substring(begin + 1, end);
	}

}
