/*
 * Marker subtype of CryptoException with no added fields or methods.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import cn.com.brivotia.netcert.framework.crypto.CryptoException;

public class NeedPinException extends CryptoException{
}
