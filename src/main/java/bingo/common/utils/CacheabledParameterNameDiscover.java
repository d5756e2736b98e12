/*
 * Finds method parameter names through Spring's LocalVariableTableParameterNameDiscoverer and
 * keeps each answer per Method in a synchronized map. The static getMethodParameterNames forwards
 * to the single instance, which is created when the class loads.
 */
package bingo.common.utils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;

public class CacheabledParameterNameDiscover {

	private ParameterNameDiscoverer pnd;
	private Map<Method,String[]> paramNameCaches = null;
	
	private CacheabledParameterNameDiscover(){
		pnd = new LocalVariableTableParameterNameDiscoverer();
		paramNameCaches = Collections.synchronizedMap(new HashMap<Method,String[]>());
	}
	
	private static CacheabledParameterNameDiscover instance = new CacheabledParameterNameDiscover();
	
	public String[] getParameterNames(Method method){
		// Double-checked: a cache hit skips the lock, and the recheck under the lock stops two
		// threads from reading the same method twice. A null result is cached as well, because
		// containsKey is then true.
		if(!paramNameCaches.containsKey(method)){
			synchronized(paramNameCaches){
				if(!paramNameCaches.containsKey(method)){
					paramNameCaches.put(method, pnd.getParameterNames(method));
				}
			}
		}
		return paramNameCaches.get(method);
	}
	
	
	public static String[] getMethodParameterNames(Method method){
		return instance.getParameterNames(method);
	}
}
