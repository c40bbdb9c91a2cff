/*
 * Runtime annotation on a bean class that names the database table its instances are stored in.
 */
package cn.com.brivotia.netcert.framework.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Table {
	String value();
}
