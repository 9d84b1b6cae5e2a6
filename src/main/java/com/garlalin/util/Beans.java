/*
 * Null-and-emptiness checks for strings, maps and collections; isNotEmpty negates isEmpty.
 */
package com.garlalin.util;

import java.util.Collection;
import java.util.Map;

public class Beans {
	
	/**
	 * 判断对象是否为空：null、空字符串、空Map或空Collection
	 * @param obj
	 * @return
	 */
	public static boolean isEmpty(Object obj) {
		if (null == obj)
			return true;
		// The check is by length, so a string of spaces counts as non-empty.
		if (obj instanceof CharSequence)
			return ((CharSequence) obj).length() == 0;
		if (obj instanceof Map)
			return ((Map<?, ?>) obj).isEmpty();
		if (obj instanceof Collection)
			return ((Collection<?>) obj).isEmpty();
		// Any other object, arrays included, counts as non-empty.
		return false;
	}
	
	/**
	 * 判断对象是否不为空
	 * @param obj
	 * @return
	 */
	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}
	
}
