/*
 * Marks a storage method so that StoragerWraper runs it, and nested proxied calls on that thread,
 * in one transaction.
 */
package cn.com.brivotia.netcert.framework.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Transaction {
}
