/*
 * Keeps one CertManager per configuration in static state: setSysProperty stores the configuration
 * and drops the cached manager, and getInstance builds the manager lazily from it. Building the
 * manager wires a SenderCreator from that same configuration. requestCert hands its properties to
 * the inherited request under the type REQUESTCERT.
 */
package cn.com.brivotia.netcert.rads61;

import cn.com.brivotia.netcert.rads61.exception.CAException;
import cn.com.brivotia.netcert.rads61.exception.RAException;
import cn.com.brivotia.netcert.rads61.resource.RAErrorNumRes;
import cn.com.brivotia.netcert.rads61.sender.SenderCreator;

import java.util.Properties;

/**
 * 证书管理类，包括需要RA操作员签名的接口。使用前先调用setSysProperty设置系统配置。
 * 
 */
public class CertManager extends AbstractCertManager {

	private static SysProperty sysProperty;
	private static CertManager instance;

	private SysProperty sp;

	/**
	 * 初始化<code>SenderCreator</code>对象的引用，请求由RA操作员签名
	 * 
	 * @exception RAException
	 */
	@Override
	protected void createSender() throws RAException {
		sc = new SenderCreator(sp, false);
	}

	/**
	 * sp must be set before createSender runs, since createSender builds the SenderCreator from
	 * it; in the other order the sender would receive null.
	 */
	private CertManager(SysProperty sp) throws RAException {
		this.sp = sp;
		createSender();
	}

	/**
	 * 设置系统配置；之后的getInstance按新的配置创建
	 */
	public static synchronized void setSysProperty(SysProperty property) {
		// A manager already handed out keeps its old configuration; only later getInstance calls
		// see the new one.
		sysProperty = property;
		instance = null;
	}

	/**
	 * 按setSysProperty设置的配置返回证书管理对象
	 * 
	 * @exception RAException
	 *                未设置系统配置时
	 */
	public static synchronized CertManager getInstance() throws RAException {
		if (sysProperty == null) {
			throw new RAException(RAErrorNumRes.SYSPROPERTY_NULL, RAErrorNumRes.getProperty(RAErrorNumRes.SYSPROPERTY_NULL));
		}
		if (instance == null) {
			instance = new CertManager(sysProperty);
		}
		return instance;
	}

	/**
	 * RA向CA申请证书
	 * 
	 * @param rs
	 *            证书信息：TEMPLATENAME、SUBJECTDN、VALIDITYLEN(TP为1或缺省时)或NOTBEFORE与NOTAFTER、UUID
	 * @return 证书信息对象：REFNO参考号、AUTHCODE授权码
	 * @throws RAException
	 * @throws CAException
	 */
	public Properties requestCert(Properties rs) throws RAException, CAException {
		return request("REQUESTCERT", rs, false);
	}
}
