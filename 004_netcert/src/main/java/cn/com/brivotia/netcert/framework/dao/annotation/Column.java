/*
 * Runtime annotation on a bean field that gives the name of the database column the field maps to.
 */
package cn.com.brivotia.netcert.framework.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Column {
	String value();
}
