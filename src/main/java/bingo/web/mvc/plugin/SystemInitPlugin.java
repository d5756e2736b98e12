/*
 * Sets up process-wide BeanUtils conversion when a servlet starts. It registers custom converters
 * for Date, String and Clob, plus numeric, Boolean and Character converters built with a null
 * default. It then records the servlet name as the current context marker and loads the
 * application config. ConvertUtils registration is static, so it applies to every ConvertUtils
 * conversion in the class loader, not just this servlet's. destory undoes it by resetting all
 * converters to the BeanUtils defaults.
 */
package bingo.web.mvc.plugin;

import bingo.web.AppContextMarker;
import bingo.web.common.BeanHelper;
import bingo.web.common.Config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.sql.rowset.serial.SerialClob;
import javax.sql.rowset.serial.SerialException;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.BigDecimalConverter;
import org.apache.commons.beanutils.converters.BigIntegerConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.ByteConverter;
import org.apache.commons.beanutils.converters.CharacterConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.beanutils.converters.ShortConverter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 系统初始化时使用的插件
 */
@SuppressWarnings("serial")
public class SystemInitPlugin implements Plugin {
	private static final Log log = LogFactory.getLog(SystemInitPlugin.class);

	public void init(HttpServlet servlet) {
		log.debug("注册数据转换插件...");

		// The three converters are instance fields, initialized when the plugin is constructed, so
		// they are set before init registers them.
		ConvertUtils.register(dateConverter, Date.class);
		ConvertUtils.register(stringConverter, String.class);
		ConvertUtils.register(clobConverter, Clob.class);

		// 默认转换成null
		ConvertUtils.register(new BigDecimalConverter(null), BigDecimal.class);
		ConvertUtils.register(new BigIntegerConverter(null), BigInteger.class);
		ConvertUtils.register(new BooleanConverter(null), Boolean.class);
		ConvertUtils.register(new ByteConverter(null), Byte.class);
		ConvertUtils.register(new CharacterConverter(null), Character.class);
		ConvertUtils.register(new DoubleConverter(null), Double.class);
		ConvertUtils.register(new FloatConverter(null), Float.class);
		ConvertUtils.register(new IntegerConverter(null), Integer.class);
		ConvertUtils.register(new LongConverter(null), Long.class);
		ConvertUtils.register(new ShortConverter(null), Short.class);
		log.debug("注册数据转换插件注册成功...");

		// Converter registration finishes before the config is loaded, so any ConvertUtils
		// conversion done while loading already uses these converters.
		AppContextMarker.setCurrentContextMarker(servlet.getServletName());
		Config.loadAppConfig();
	}
	

	/**
	 * 时间转型处理
	 */
	Converter dateConverter = new Converter() {

		@Override
		public Object convert(Class type, Object value) {
			// Only non-empty strings are parsed; a Date passes through unchanged, and "", null or
			// any other type yields null.
			if (value instanceof String
					&& StringUtils.isNotEmpty((String) value)) {
				return BeanHelper.parseDate((String) value);

			} else if (value instanceof Date) {
				return value;

			} else {
				return null;
			}
		}
	};

	/**
	 * 字符串转型处理
	 */
	Converter stringConverter = new Converter() {

		@Override
		public Object convert(Class type, Object value) {

			// Every value, null included, is handed straight to BeanHelper with no type check.
			return BeanHelper.converToString(value);
		}
	};

	/**
	 * 大字段转型处理
	 */
	Converter clobConverter = new Converter() {

		@Override
		public Object convert(Class type, Object value) {
			// Null stays null rather than becoming an empty Clob.
			if (value == null) {
				return null;
			}
			try {
				// The text is copied into an in-memory SerialClob, and the anonymous subclass
				// makes toString return the stored text.
				return new SerialClob(BeanHelper.converToString(value)
						.toCharArray()) {
					private static final long serialVersionUID = 1L;

					public String toString() {
						try {
							// Clob positions start at 1, so reading from 1 for length() characters
							// returns the whole content.
							return getSubString(1, (int) length());
						} catch (SerialException e) {
							return super.toString();
						}
					}
				};
			} catch (SQLException e) {
				// A failure is logged only at debug level, and the converter returns null instead
				// of throwing.
				log.debug("转换大字段(Clob)失败...", e);
			}
			return null;

		}
	};

	public void destory(HttpServlet servlet) {
		log.debug("重置数据转换插件...");
		// With no arguments, deregister resets every type to BeanUtils defaults, not just the ones
		// init registered.
		ConvertUtils.deregister();

	}
}
