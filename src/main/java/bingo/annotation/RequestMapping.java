/*
 * Method annotation kept at run time; ClassUtil.getMethods matches a requested action name against
 * its value instead of the method name.
 */
package bingo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 给Action方法指定请求中使用的方法名
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface RequestMapping {
	String value();
}
