package bingo.common.utils;

import bingo.web.AppContextMarker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ContextAwareMap {

	private  ContextAwareMap(){}
	private static final Map<String,Map<String,Object>> contextMap = new HashMap<String,Map<String,Object>>();
	
	private static final String defaultKey = UUID.randomUUID().toString();
	
	public static void put(String key,Object value){
		String contextKey = key(null);
		Map<String,Object> context = contextMap.get(contextKey);
		if(context==null){
			synchronized(ContextAwareMap.class){
				if(context==null){
					context = new HashMap<String,Object>();
				}
			}
		}
		context.put(key, value);
		contextMap.put(contextKey, context);
		
	}

	public static void putQuietly(String key,Object value){
		String contextKey = key(defaultKey);
		Map<String,Object> context = contextMap.get(contextKey);
		if(context==null){
			synchronized(ContextAwareMap.class){
				if(context==null){
					context = new HashMap<String,Object>();
				}
			}
		}
		context.put(key, value);
		contextMap.put(contextKey, context);
		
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
