/*
 * Runtime annotation that marks a bean field as a key column; its string value is optional.
 */
package cn.com.brivotia.netcert.framework.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Key {
	String value() default "";
}
