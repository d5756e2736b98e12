/*
 * Loads application settings by passing a pattern for properties files under config folders on the
 * classpath to EncodedProperties.getInstance. The result is stored with
 * ContextAwareMap.putQuietly, so no context marker is required, and typed lookups read from it.
 * Each getter loads the settings on first use when nothing is stored yet for the current marker or
 * the fallback bucket.
 */
package bingo.web.common;

import bingo.common.utils.ContextAwareMap;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Config {
	private static final String APP_CONFIG = "APP_CONFIG";
	private static final Log log = LogFactory.getLog(Config.class);

	public static synchronized void loadAppConfig(){
		log.debug("加载应用系统的配置文件");
		ContextAwareMap.putQuietly(APP_CONFIG, EncodedProperties.getInstance("classpath*:/config/**/*.properties", true));
	}
	
	public static Properties getProperties(){
		Properties p = new Properties();
		EncodedProperties cfg = ContextAwareMap.get(APP_CONFIG, EncodedProperties.class);
		if(cfg==null){
			loadAppConfig();
			cfg = ContextAwareMap.get(APP_CONFIG, EncodedProperties.class);
		}
		// Sub-properties are copied first and the main set last, so a key defined in both takes
		// the main set's value.
		for(Properties sub : cfg.getSubProperties()){
			p.putAll(sub);
		}
		p.putAll(cfg);
		return p;
	}
	
	public static String getString(String key){
		Properties c = ContextAwareMap.get(APP_CONFIG, Properties.class);
		if (c == null){
			loadAppConfig();
			return ContextAwareMap.get(APP_CONFIG, Properties.class).getProperty(key);
		}
		return c.getProperty(key);
	}
	
	
	public static String getString(String key,String defaultValue){
		String value = getString(key);
		// Blank or whitespace-only values count as unset, so key=" " returns defaultValue.
		if(value==null || "".equals(value.trim())){
			return defaultValue;
		}
		return value;
	}
	
	
	public static boolean getBoolean(String property){
		return Boolean.valueOf(getString(property));
	}
	
	public static boolean getBoolean(String property,boolean defaultValue){
		String setting = getString(property);
		// Only an absent key gives defaultValue; a value that is present but empty or not a
		// boolean gives false.
		return setting==null?defaultValue:Boolean.valueOf(setting);
	}
	
	public static Integer getInt(String property,int defaultValue){
		String propValue = getString(property);
		return BeanHelper.getInt(propValue, defaultValue);
	}
	
	public static Long getLong(String property,long defaultValue){
		String propValue = getString(property);
		return BeanHelper.getLong(propValue, defaultValue);
	}
	
	public static byte getByte(String property,byte defaultValue){
		String propValue = getString(property);
		
		// An absent key gives defaultValue; any other text must parse as a byte (-128 to 127), or
		// NumberFormatException is thrown.
		return propValue==null?defaultValue:Byte.parseByte(propValue);
	}
	
}
