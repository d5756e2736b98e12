/*
 * Wraps a copy of a name-to-value map, such as one row of columns, and converts values when asked.
 * Every typed getter goes through getTypedValue, which tries the exact name and then its
 * upper-case form, and converts by instance check, toString, date parsing or a static
 * valueOf(String).
 */
package bingo.web.common;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValueBean {

	private static final Log log = LogFactory.getLog(ValueBean.class);

	private Map<String, Object> container = new HashMap<String, Object>();

	// 包装一个父容器后支持根据参数命名返回值
	public ValueBean(Map<String, Object> container) {
		// Entries are copied into the bean's own map, so later changes to the given map are not
		// seen; null or empty leaves the bean empty.
		if (container != null && !container.isEmpty())
			this.container.putAll(container);
	}

	@SuppressWarnings("unchecked")
	public <T> T getTypedValue(String columnName, Class<T> type) {

		// 获取对应的值,首先尝试获取列名，如果不存在则获取列的大写名称
		Object value = (container.get(columnName) == null ? container
				.get(columnName.toUpperCase()) : container.get(columnName));

		if (type.isInstance(value))
			return (T) value;
		if (value == null)
			return null;

		// 直接强制String
		if (type == String.class) {
			return (T) value.toString();
		}
		// 如果是日期
		else if (type == Date.class && value instanceof String) {
			return (T) BeanHelper.parseDate(value.toString());
		}
		// 其他类型通过valueOf(String)转换
		else {
			try {
				// Works for wrapper types: a Long 42 asked for as Integer becomes
				// Integer.valueOf("42"); a type without valueOf(String), or text such as "abc" for
				// Integer, throws and gives null.
				Method m = type.getMethod("valueOf", new Class[] { String.class });
				if (m == null)
					return null;

				return (T) m.invoke(type, value.toString());

			} catch (Exception e) {
				log.debug("获取指定类型对象出错...", e);
			}
		}
		// 无效调用
		return null;
	}

	public String getString(String columnName) {
		String value = getTypedValue(columnName, String.class);

		// Missing or unconvertible values become an empty string.
		return value == null ? "" : value;
	}

	public boolean getBoolean(String columnName) {
		// Unboxing throws NullPointerException when the column is missing or cannot be converted;
		// Boolean.valueOf gives false for any text other than true, in any case.
		return getTypedValue(columnName, Boolean.class).booleanValue();
	}

	public byte getByte(String columnName) {
		return getTypedValue(columnName, Byte.class).byteValue();
	}

	public short getShort(String columnName) {
		return getTypedValue(columnName, Short.class).shortValue();
	}

	public int getInt(String columnName) {
		return getTypedValue(columnName, Integer.class).intValue();
	}

	public long getLong(String columnName) {
		return getTypedValue(columnName, Long.class).longValue();
	}

	public float getFloat(String columnName) {
		return getTypedValue(columnName, Float.class).floatValue();
	}

	public double getDouble(String columnName) {
		return getTypedValue(columnName, Double.class).doubleValue();
	}

	public byte[] getBytes(String columnName) {
		// Uses the platform default charset.
		return getString(columnName).getBytes();
	}

	public Date getDate(String columnName) {
		return getTypedValue(columnName, Date.class);
	}

	public String toString() {
		String selfDescription = null;
		try {
			selfDescription = ToStringBuilder.reflectionToString(container,
					ToStringStyle.MULTI_LINE_STYLE);
		} catch (Exception ex) {
			selfDescription = super.toString();
		}
		return selfDescription;
	}

	public Map<String, Object> getValueMap() {
		// Returns the bean's own map, so changes made through it are seen by the getters.
		return this.container;
	}

}
