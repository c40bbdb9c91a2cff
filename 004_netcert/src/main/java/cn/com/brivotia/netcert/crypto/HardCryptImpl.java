/*
 * Runs the inherited SoftCryptImpl operations on a PKCS#11 token. findSlot uses JNA to find the
 * slot whose token label matches, and init configures SunPKCS11 for that slot, logs in and
 * registers the provider. The overridden getProvider, getTransformation, getSignKey and getRandom
 * then direct most operations to the token. The provider and key store are static, so all
 * instances share one open token until free.
 */
package cn.com.brivotia.netcert.crypto;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

/**
 * 硬件实现：PKCS#11 令牌，由 JDK 的 SunPKCS11 提供者在运行时配置。
 * init(动态库, 令牌标签, PIN) 打开令牌；签名私钥为令牌上的密钥，sign/p7sign 的
 * priKey 为其标签（令牌密钥库中的别名）。对称运算、摘要、签名、密钥生成由令牌完成，
 * 令牌不支持的算法以 CryptoException 结束。令牌在进程内共享（DataSender 只初始化一次）。
 */
public class HardCryptImpl extends SoftCryptImpl {

	/**
	 * Shared by every instance; null until init succeeds and again after free.
	 */
	private static Provider provider = null;

	private static KeyStore keyStore = null;

	/**
	 * PKCS#11 动态库中按令牌标签查找槽位所用的函数
	 */
	public interface Cryptoki extends Library {
		NativeLong C_Initialize(Pointer initArgs);

		NativeLong C_Finalize(Pointer reserved);

		NativeLong C_GetSlotList(byte tokenPresent, NativeLong[] slotList, NativeLongByReference count);

		NativeLong C_GetTokenInfo(NativeLong slotID, byte[] info);
	}

	private static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;

	/**
	 * 标签为 tokenName 的令牌所在槽位
	 */
	private static long findSlot(String dllname, String tokenName) throws CryptoException {
		Cryptoki p11 = (Cryptoki) Native.load(dllname, Cryptoki.class);
		// A library that is already initialized is accepted; any other nonzero return ends with
		// code 60.
		long rv = p11.C_Initialize(null).longValue();
		if (rv != 0 && rv != CKR_CRYPTOKI_ALREADY_INITIALIZED)
			throw new CryptoException((short) 60, "C_Initialize failed: 0x" + Long.toHexString(rv));
		try {
			NativeLongByReference count = new NativeLongByReference();
			// The first call, with no array, only reports how many slots hold a token; the second
			// call fills the array.
			p11.C_GetSlotList((byte) 1, null, count);
			NativeLong[] slots = new NativeLong[count.getValue().intValue()];
			p11.C_GetSlotList((byte) 1, slots, count);
			for (int i = 0; i < count.getValue().intValue(); i++) {
				byte[] info = new byte[512]; // CK_TOKEN_INFO, its label the first 32 bytes
				if (p11.C_GetTokenInfo(slots[i], info).longValue() == 0
						&& new String(info, 0, 32, "UTF-8").trim().equals(tokenName))
					return slots[i].longValue();
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new CryptoException(e.toString());
		} finally {
			// The library is finalized only if this call initialized it, so a library initialized
			// elsewhere in the process stays usable.
			if (rv == 0)
				p11.C_Finalize(null);
		}
		throw new CryptoException((short) 61, "token " + tokenName + " not found in " + dllname);
	}

	public void init(String dllname, String tokenName, String tokenPassword) throws CryptoException {
		long slot = findSlot(dllname, tokenName);
		try {
			// The leading "--" makes SunPKCS11 read the text itself as its configuration rather
			// than a file name; if findSlot returned 3, the text would carry "slot = 3".
			Provider p = Security.getProvider("SunPKCS11");
			// genSecretKey and genKeyPair hand the keys they make back as bytes, so those stay readable
			String conf = "--name = NetCert\nlibrary = " + dllname + "\nslot = " + slot + "\n"
					+ "attributes(generate, CKO_SECRET_KEY, *) = {\n CKA_SENSITIVE = false\n CKA_EXTRACTABLE = true\n}\n"
					+ "attributes(generate, CKO_PRIVATE_KEY, *) = {\n CKA_SENSITIVE = false\n CKA_EXTRACTABLE = true\n}\n";
			// Provider.configure (Java 9) is called by reflection: the code is compiled for Java 8
			p = (Provider) Provider.class.getMethod("configure", String.class).invoke(p, conf);
			KeyStore ks = KeyStore.getInstance("PKCS11", p);
			// Loading with the PIN logs in to the token; a wrong PIN, a missing SunPKCS11 provider
			// or any other failure in this block ends as code 62.
			ks.load(null, tokenPassword.toCharArray());
			// p7sign names the provider, so it is registered
			Security.removeProvider(p.getName());
			Security.addProvider(p);
			provider = p;
			keyStore = ks;
		} catch (Exception e) {
			throw new CryptoException((short) 62, "can not open token " + tokenName + ": " + e);
		}
	}

	public void free() throws CryptoException {
		if (provider == null)
			return;
		// A failed logout still reaches the finally block, so the provider is unregistered and the
		// fields are cleared either way.
		try {
			((AuthProvider) provider).logout();
		} catch (Exception e) {
			throw new CryptoException((short) 63, "logout failed: " + e);
		} finally {
			Security.removeProvider(provider.getName());
			provider = null;
			keyStore = null;
		}
	}

	protected Provider getProvider() throws CryptoException {
		// Operations reach the token through here, so any use before init or after free fails with
		// code 64.
		if (provider == null)
			throw new CryptoException((short) 64, "token not initialized");
		return provider;
	}

	/**
	 * 令牌上的算法名：对称算法为 PKCS#5 补位的 ECB/CBC，RC4 为 ARCFOUR
	 */
	protected String getTransformation(int alg) throws CryptoException {
		// For example, AES maps to "AES/ECB/PKCS5Padding"; IDs not listed fall back to the
		// software name from CryptoHandler.getDesc.
		if (alg == CryptoHandler.AES)
			return "AES/ECB/PKCS5Padding";
		if (alg == CryptoHandler.TRIPLEDES)
			return "DESede/ECB/PKCS5Padding";
		if (alg == CryptoHandler.TRIPLEDESCBC)
			return "DESede/CBC/PKCS5Padding";
		if (alg == CryptoHandler.RC4)
			return "ARCFOUR";
		return super.getTransformation(alg);
	}

	/**
	 * priKey 为令牌上私钥的标签
	 */
	protected PrivateKey getSignKey(byte[] priKey) throws CryptoException {
		getProvider();
		String label = new String(priKey);
		try {
			// No key password is passed because the PIN login in init covers the token; a missing
			// alias or a non-private entry ends as code 65.
			Key key = keyStore.getKey(label, null);
			if (key instanceof PrivateKey)
				return (PrivateKey) key;
		} catch (Exception e) {
			throw new CryptoException((short) 65, "can not read key " + label + ": " + e);
		}
		throw new CryptoException((short) 65, "no private key " + label + " on the token");
	}

	protected SecureRandom getRandom() {
		try {
			// getRandom declares no checked exception, so an uninitialized token surfaces here as
			// IllegalStateException, including through genSecretKey and genLongRandom.
			return SecureRandom.getInstance("PKCS11", getProvider());
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
