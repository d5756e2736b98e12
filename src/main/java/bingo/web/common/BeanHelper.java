/*
 * Static conversions of request text: dates are tried against a full timestamp pattern and then a
 * date-only pattern, and int or long parsing falls back to the caller's default.
 */
package bingo.web.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.math.NumberUtils;

public class BeanHelper {

	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

	private BeanHelper(){}

	/**
	 * 按常用格式解析日期，无法解析时返回null
	 */
	public static Date parseDate(String text){
		// The order matters, because date-only text fails the timestamp pattern and falls through
		// to the second one.
		for(String pattern : DATE_PATTERNS){
			try {
				return new SimpleDateFormat(pattern).parse(text);
			} catch (ParseException e) {
				//try the next pattern
			}
		}
		return null;
	}

	public static String converToString(Object value){
		return value==null?null:value.toString();
	}

	public static int getInt(String text,int defaultValue){
		return NumberUtils.toInt(text, defaultValue);
	}

	public static long getLong(String text,long defaultValue){
		return NumberUtils.toLong(text, defaultValue);
	}
}
