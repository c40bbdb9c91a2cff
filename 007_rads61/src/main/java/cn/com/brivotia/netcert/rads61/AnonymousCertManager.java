/*
 * Concrete manager that builds its sender from the given SysProperty, passing true as the second
 * argument; the constructor calls createSender, so sc is ready before any request.
 */
package cn.com.brivotia.netcert.rads61;

import cn.com.brivotia.netcert.rads61.exception.RAException;
import cn.com.brivotia.netcert.rads61.sender.SenderCreator;

/**
 * 匿名证书管理类，包括不需要身份认证和数字签名操作的接口。
 * 
 */

public class AnonymousCertManager extends AbstractCertManager {

	private SysProperty sp;

	/**
	 * 初始化<code>SenderCreator</code>对象的引用
	 * 
	 * @exception RAException
	 * 
	 * 
	 */
	@Override
	protected void createSender() throws RAException {
		sc = new SenderCreator(sp, true);
	}

	/**
	 * 构造方法，使用给定的系统配置创建请求发送器
	 * 
	 * @throws RAException
	 * 
	 */
	public AnonymousCertManager(SysProperty sp) throws RAException {

		// Must be assigned before createSender, which reads sp.
		this.sp = sp;

		createSender();

	}
}
