package bingo.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * BeanDefination定义在类之上，用来标注这个Javabean是一个Bean
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface BeanDefination {
	/**
	 * Bean的标识符，默认为空
	 * @return
	 */
	public String value() default "";
	/**
	 * 是否为单例，默认为true
	 * @return
	 */
	public boolean sigleton() default true;
}
