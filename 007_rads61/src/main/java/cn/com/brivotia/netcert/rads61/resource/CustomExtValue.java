package cn.com.brivotia.netcert.rads61.resource;

/**
 * A value of a custom certificate extension, listed per extension name in a request.
 */
public class CustomExtValue {
}
