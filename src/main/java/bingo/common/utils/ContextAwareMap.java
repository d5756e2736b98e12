/*
 * Keeps one map of named values per context marker from AppContextMarker, held in a static
 * ConcurrentHashMap, so code running under the same marker shares values. When the thread has no
 * marker, putQuietly and get fall back to a random UUID bucket created once per class load, while
 * put throws instead.
 */
package bingo.common.utils;

import bingo.web.AppContextMarker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ContextAwareMap {

	private  ContextAwareMap(){}
	private static final Map<String,Map<String,Object>> contextMap = new ConcurrentHashMap<String,Map<String,Object>>();
	
	private static final String defaultKey = UUID.randomUUID().toString();
	
	public static void put(String key,Object value){
		String contextKey = key(null);
		Map<String,Object> context = contextMap.get(contextKey);
		// A new inner bucket is created under the class lock and rechecked, so two threads racing
		// on the same new marker end up writing to one map.
		if(context==null){
			synchronized(ContextAwareMap.class){
				context = contextMap.get(contextKey);
				if(context==null){
					context = Collections.synchronizedMap(new HashMap<String,Object>());
					contextMap.put(contextKey, context);
				}
			}
		}
		context.put(key, value);
		
	}

	public static void putQuietly(String key,Object value){
		String contextKey = key(defaultKey);
		Map<String,Object> context = contextMap.get(contextKey);
		if(context==null){
			synchronized(ContextAwareMap.class){
				context = contextMap.get(contextKey);
				if(context==null){
					context = Collections.synchronizedMap(new HashMap<String,Object>());
					contextMap.put(contextKey, context);
				}
			}
		}
		context.put(key, value);
		
	}

	@SuppressWarnings("unchecked")
	public static Object get(String key){
		Map<String,Object> context = contextMap.get(key(defaultKey));
		return context==null?null:context.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T  get(String key,Class<T> type){
		return (T) get(key);
	}
	
	/**
	 * Returns the thread's marker if one is set; otherwise it returns the given fallback, or
	 * throws IllegalArgumentException when the fallback is null, as it is when put calls it.
	 */
	protected static String key(String defaultKey) {
		String key = AppContextMarker.currentContextMarker();
		if(key==null){
			if(defaultKey==null){
				throw new IllegalArgumentException("current context marker is null,call AppContextMarker.setCurrentContextMarker first");
			}else{
				return defaultKey;
			}
		}else{
			return key;
		}
	}
}
