/*
 * Exposes two constant strings, a version label and a description, through static getters with no
 * instance state.
 */
package cn.com.brivotia.netcert.util;

public final class UtilVersion
{
  
  private final static String version = "NetCert Util Version:1.0.001.3 Build:200509261730"   ;
  private final static String desc = "NetCert Util";
  
  public static String getVersion()
  {
    return version;
  }
  public static String getDesc()
  {
    return desc;
  }
}
