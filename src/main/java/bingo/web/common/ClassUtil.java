/*
 * Reflection lookups for choosing action methods: getMethods filters a type's public methods by
 * the requested name, and the other helpers delegate to Spring's ClassUtils.
 */
package bingo.web.common;

import bingo.annotation.RequestMapping;
import bingo.web.action.BaseAction;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.ClassUtils;

public class ClassUtil {

	private ClassUtil(){}

	/**
	 * 查找请求名为name的公共方法：有@RequestMapping时取其值，否则取方法名；只取BaseAction子类声明的方法
	 */
	public static List<Method> getMethods(Class<?> type,String name){
		List<Method> methods = new ArrayList<Method>();
		for(Method method : type.getMethods()){
			RequestMapping mapping = method.getAnnotation(RequestMapping.class);
			Class<?> owner = method.getDeclaringClass();
			// Methods declared by BaseAction itself are skipped, so its helpers cannot be reached
			// by request name, while overloads all match and leave the caller with several
			// results.
			if(owner!=BaseAction.class && BaseAction.class.isAssignableFrom(owner)
					&& name.equals(mapping==null?method.getName():mapping.value())){
				methods.add(method);
			}
		}
		return methods;
	}

	public static boolean isPrimitiveOrWrapper(Class<?> type){
		return ClassUtils.isPrimitiveOrWrapper(type);
	}

	/**
	 * 查找公共方法，不存在时返回null
	 */
	public static Method getMethodByName(Class<?> type,String name,Class<?>[] parameterTypes){
		return ClassUtils.getMethodIfAvailable(type, name, parameterTypes);
	}
}
