/*
 * Drives a USB key through a native SKF library loaded with JNA: it finds the device whose serial
 * matches, opens that device's first application, and then works on named containers and files
 * inside it. The constructor loads the library and calls init, which sets the device and
 * application handles that the container, PIN and file calls use; release closes them, application
 * first. Container operations open a container, call one native function and then close it. Native
 * calls return 0 on success, and one specific code is turned into NeedPinException so the caller
 * can call verifyPIN and retry.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.pkcs.CertificationRequest;
import cn.com.brivotia.asn1.pkcs.CertificationRequestInfo;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.util.Base64;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

 /**
 * 基于《SKF高安全规范》API，只支持SM2算法
 * 
 *
 */
public class UsbKeySKFImpl implements IHSM {
	
	private static FileLogger log = FileLogger.getLogger(UsbKeySKFImpl.class);

	public static final String NameConnector = new String(new byte[]{0x0A});
	
	/**
	 * JNA proxy for the native library. Every SKF call in this class goes through it.
	 */
	private ISKF inst;
	/**
	 * Serial number of the wanted device. openDev compares it with the trimmed serial that each
	 * connected device reports.
	 */
	private String sn;


	/**
	 * Appends libPath to the jna.library.path system property unless it is already one of the
	 * entries. When the property is unset the old value is ".", so the first call with "/opt/skf/"
	 * yields "." + separator + "/opt/skf/".
	 */
	private static void setLibPath(String libPath) {
		String oldJnaPath = System.getProperty("jna.library.path", ".");
		String[] paths = oldJnaPath.split(File.pathSeparator);
		for (String p : paths) {
			if (p.equals(libPath)) {
				return ;
			}
		}
		System.setProperty("jna.library.path", oldJnaPath + File.pathSeparator + libPath);
	}

	private static ISKF loadLib(String libFilePath) {
		// Keeps the directory part, including its trailing separator: "/opt/skf/libskf.so" gives
		// "/opt/skf/". A path with no separator gives lastIndexOf -1, so nothing is added as the
		// directory.
		String parent = libFilePath.substring(0, libFilePath.trim().lastIndexOf(File.separator) + 1);
		setLibPath(parent);
		return Native.load(libFilePath, ISKF.class);
	}
	
	/**
	 * Returns the serial of every device that findDev lists and that connects and reports its
	 * info. Devices that fail either step are logged and skipped. The continue inside the try
	 * still runs the finally block, so every connected handle is disconnected.
	 */
	public static String[] enumDev(String libPath) throws CryptoException {
		ISKF inst = loadLib(libPath);
		int ret = -1;
		List<String> res = new ArrayList<String>();
		List<String> devNames = findDev(inst);
		for (String dev : devNames) {
			PointerByReference phDev = new PointerByReference(); 
			ret = inst.SKF_ConnectDev(dev, phDev);
			if (0 != ret) {
				log.errlog("SKF_ConnectDev[" + dev + "] error: ret=0x" + Integer.toHexString(ret));
				continue;
			}
			Pointer hDev = phDev.getValue();
			try {
				DevInfoStru.ByReference devInfo = new DevInfoStru.ByReference();
				ret = inst.SKF_GetDevInfo(hDev, devInfo);
				if (0 != ret) {
					log.errlog("SKF_GetDevInfo[" + dev + "] error: ret=0x" + Integer.toHexString(ret));
					continue;
				}

				// String.trim strips every leading and trailing char up to U+0020, which includes
				// the NUL padding of the fixed-size serial field.
				res.add(new String(devInfo.sn).trim());
			} finally {
				closeDev(inst, hDev);
			}
		}
		
		return res.toArray(new String[0]);
	}
	
	/**
	 * A device is opened only if its serial equals serial. All later instance calls depend on the
	 * handles that init sets.
	 */
	public UsbKeySKFImpl(String libFilePath, String serial) throws CryptoException {
		inst = UsbKeySKFImpl.loadLib(libFilePath);
		sn = serial;
		
		try {
			this.init();
		} catch (CryptoException e) {
			throw e;
		}
	}

	/**
	 * Exports the signature certificate slot (flag 1) when usage is "SIGN" in any case, and slot 0
	 * otherwise. Containers that fail to open or export, or whose bytes do not parse as X.509, are
	 * logged and skipped. NeedPinException from checkNeedVerifyPIN propagates out of the method.
	 */
	public CertContainer[] enumCert(String usage) throws CryptoException{
		int ret = -1;
		boolean isCertForSig = ("SIGN".equalsIgnoreCase(usage)) ? true : false;
		List<CertContainer> res = new ArrayList<CertContainer>();
		
		CertificateFactory factory = null;
		try {
			// Throws NoSuchProviderException when no "INFOSEC" provider is registered. The
			// exception is wrapped in a CryptoException below.
			factory = CertificateFactory.getInstance("X.509", "INFOSEC");
			
			IntByReference pulSize = new IntByReference();
			// Two-call pattern. The first call, with a null buffer, puts the required byte count
			// in pulSize, and the second call fills a buffer of that size.
			ret = inst.SKF_EnumContainer(hApp, null, pulSize);
			this.checkNeedVerifyPIN(ret);
			if (0 != ret) {
				throw new CryptoException("SKF_EnumContainer[key:" + sn + "] error: ret=0x" + Integer.toHexString(ret));
			}
			int size = pulSize.getValue();
			ByteBuffer szContainerName = ByteBuffer.allocate(size);
			ret = inst.SKF_EnumContainer(hApp, szContainerName, pulSize);
			if (0 != ret) {
				throw new CryptoException("SKF_EnumContainer[key:" + sn + "] error: ret=0x" + Integer.toHexString(ret));
			}
			
			byte[] names = new byte[size];
			szContainerName.get(names);
			List<String> containerList = split_szName(names);
			for(String name : containerList) {
				PointerByReference phContainer = new PointerByReference();
				ret = inst.SKF_OpenContainer(hApp, name, phContainer);
				this.checkNeedVerifyPIN(ret);
				if (0 != ret) {
					log.errlog("SKF_OpenContainer[key:" + sn + "] error: ret=0x" + Integer.toHexString(ret));
					continue;
				} 
				Pointer c = phContainer.getValue();
				
				IntByReference retLen = new IntByReference();
				ret = inst.SKF_ExportCertificate(c, isCertForSig ? 1 : 0, null, retLen);
				this.checkNeedVerifyPIN(ret);
				if (0 != ret) {
					log.errlog("SKF_ExportCertificate[key:" + sn + "] error: ret=0x" + Integer.toHexString(ret));
				}
				else {
					int certLen = retLen.getValue();
					ByteBuffer cert = ByteBuffer.allocate(certLen);
					ret = inst.SKF_ExportCertificate(c, isCertForSig ? 1 : 0, cert, retLen);
					// A zero-length certificate means the slot is empty, so no certificate is
					// parsed for that container.
					if (0 == ret && certLen > 0) {
						byte[] cert_b = new byte[certLen];
						cert.get(cert_b);
						try {
							X509Certificate x509 = (X509Certificate) factory
									.generateCertificate(new ByteArrayInputStream(cert_b));
							res.add(new CertContainer(name, x509));
						} catch (Exception e) {
							log.errlog("Get cert from container Error: " + e.getMessage());
						}
					}
				}
				
				// Runs whether or not the export succeeded, so containers that open are released
				// before the next name.
				inst.SKF_CloseContainer(c);
			}
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		} catch (CertificateException e) {
			throw new CryptoException(e);
		}
		
		return res.toArray(new CertContainer[0]);
	}
	
	/**
	 * Checks a PIN of type 1 against the open application. It returns 0 on success. After a
	 * failure it returns the remaining retry count, for example 2, or -1 when the count is 0.
	 */
	public int verifyPIN(String pin) {
		IntByReference pRetryCount = new IntByReference();
		int ret = inst.SKF_VerifyPIN(hApp, 1, pin, pRetryCount);
		if (0 == ret) {
			return 0;
		}
		else {
			int r = pRetryCount.getValue();
			if (r == 0) {
				return -1;
			} 
			else {
				return r; 
			}
		}
	}

	/**
	 * Creates a fresh container, generates a key pair on the key, builds a PKCS#10 request signed
	 * by that key, and returns {containerName, Base64 DER}. The caller needs the name later for
	 * importCert and importEncKeyPair.
	 */
	public String[] genCSR(int dataType, X509Name subject) throws CryptoException {
		Pointer hContainer = null;
		int ret = -1;
		// The container name is the decimal text of the millisecond clock.
		String cName = System.currentTimeMillis() + "";
		try {
			//创建容器
			PointerByReference phContainer = new PointerByReference();
			ret = inst.SKF_CreateContainer(this.hApp, cName, phContainer);
			this.checkNeedVerifyPIN(ret);
			if (0 != ret) {
				throw new CryptoException("SKF_CreateContainer error: ret=0x" + Integer.toHexString(ret));
			}
			hContainer = phContainer.getValue();
			//生成密钥对
			EccPublicKeyStru.ByReference pk = new EccPublicKeyStru.ByReference();
			// The algorithm id is passed to the library as given. The generated public key comes
			// back in pk.
			ret = inst.SKF_GenECCKeyPair(hContainer, 0x00020200, pk);
			this.checkNeedVerifyPIN(ret);
			if (0 != ret) {
				throw new CryptoException("SKF_GenECCKeyPair error: ret=0x" + Integer.toHexString(ret));
			}
			
			//生成P10
			//构建一个SubjectPublicKeyInfo
			AlgorithmIdentifier id_ecPublicKey = new AlgorithmIdentifier(
					new DERObjectIdentifier("1.2.840.10045.2.1"), 
					new DERObjectIdentifier("1.2.156.10197.1.301"));
			// Wraps pk's encoding with the well-known id-ecPublicKey OID and the SM2 curve OID as
			// its parameter.
			SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(id_ecPublicKey, pk.genEncoded());
			
			// Round-trips through the provider's EC KeyFactory. This yields the PublicKey object
			// that SM3WithId needs, and spki is re-read from the provider's encoding, so the
			// request carries that encoding rather than the hand-built one.
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(subjPubKeyInfo.getEncoded());
			KeyFactory keyFactory = KeyFactory.getInstance("EC", "INFOSEC");
			PublicKey pubKey = keyFactory.generatePublic(publicKeySpec);
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(pubKey.getEncoded())).readObject());
			CertificationRequestInfo csrInfo = new CertificationRequestInfo(subject, spki, null);
			
			// The request info's DER, the "CSR" sign ID bytes and the public key go to SM3WithId
			// in software. Its output, not the raw DER, is what the key signs below.
			byte[] ids = SoftCryptoAndStore.SM3WithId(csrInfo.getDEREncoded(), SM2Id.getSignId("CSR").getBytes(), pubKey);
			ECCSignatureStru.ByReference pSignature = new ECCSignatureStru.ByReference();
			ret = inst.SKF_ECCSignData(hContainer, ids, ids.length, pSignature);
			this.checkNeedVerifyPIN(ret);
			if (0 != ret) {
				throw new CryptoException("SKF_ECCSignData error: ret=0x" + Integer.toHexString(ret));
			}
			
			byte[] signature = pSignature.genEncoded();
			DERBitString asnSignature = new DERBitString(signature);
			
			// 1.2.156.10197.1.501 is the well-known SM3withSM2 signature OID.
			CertificationRequest request = new CertificationRequest(csrInfo, new AlgorithmIdentifier("1.2.156.10197.1.501"), asnSignature);
			
			return new String[] {cName, Base64.encode(request.getDEREncoded())};
		} 
		catch (CryptoException e) {
			throw e;
		}
		catch (Exception e) {
			throw new CryptoException(e);
		} finally {
			// Runs on success and failure alike. It does nothing when the container was never
			// created, because hContainer is still null.
			closeContainer(hContainer);
		}
	}
	
	/**
	 * Imports cert into an existing container with flag 1, the same flag that enumCert uses for
	 * SIGN. The container is closed in finally even when the import fails.
	 */
	public void importCert(String containerName, byte[] cert) throws CryptoException {
		Pointer hContainer = null;
		int ret = -1;
		try {
			hContainer = this.openContainer(containerName);
			
			//导入证书
			ret = inst.SKF_ImportCertificate(hContainer, 1, cert, cert.length);
			this.checkNeedVerifyPIN(ret);
			if (0 != ret) {
				throw new CryptoException("SKF_ImportCertificate[" + sn + "] error: ret=0x" + Integer.toHexString(ret));
			}
			
		} finally {
			closeContainer(hContainer);
		}
	}
	
	@Override
	public byte[] sign(String containerName, int dataType, char[] pin, byte[] data, String signAlg, String signId) throws CryptoException {
		Pointer hContainer = null;
		int ret = -1;
		try {
			if (!"SM3withSM2".equalsIgnoreCase(signAlg)) {
				throw new CryptoException("not support signAlg[" + signAlg + "]");
			}
			
			hContainer = this.openContainer(containerName);
			
			ECCSignatureStru.ByReference pSignature = new ECCSignatureStru.ByReference();
			ret = inst.SKF_ECCSignData(hContainer, data, data.length, pSignature);
			this.checkNeedVerifyPIN(ret);
			if (0 != ret) {
				throw new CryptoException("SKF_ECCSignData error: ret=0x" + Integer.toHexString(ret));
			}
			
			return pSignature.genEncoded();
			
		} finally {
			closeContainer(hContainer);
		}
	}

	/**
	 * Parses a DER envelope laid out as SEQUENCE { AlgorithmIdentifier, SEQUENCE { INTEGER,
	 * INTEGER, OCTET STRING, OCTET STRING }, BIT STRING public key, BIT STRING encrypted private
	 * key }. It fills an EnvKeyBlobStru from it, imports that key pair into the container, and
	 * then imports cert with flag 0.
	 */
	public void importEncKeyPair(String containerName, byte[] cert, byte[] capiPrivKeyBlob) throws CryptoException {
		Pointer hContainer = null;
		int ret = -1;
		try {
			EnvKeyBlobStru envKey = new EnvKeyBlobStru();
			ASN1InputStream in = new ASN1InputStream(capiPrivKeyBlob);
			ASN1Sequence envKeySeq = (ASN1Sequence) in.readObject();
			in.close();

			AlgorithmIdentifier algId = new AlgorithmIdentifier((ASN1Sequence) envKeySeq.getObjectAt(0));
			String oid_envKeySymAlg = algId.getObjectId().getId();
			// Any other OID leaves symAlgId at its initial value.
			if ("1.2.156.10197.1.104".equals(oid_envKeySymAlg)) {
				//SM4 ECB
				envKey.symAlgId = 0x00000401;
			} 
			else if ("1.2.156.10197.1.102".equals(oid_envKeySymAlg)) {
				//SM1 ECB
				envKey.symAlgId = 0x00000101;
			} 

			ASN1Sequence secretKeyEnc = (ASN1Sequence) envKeySeq.getObjectAt(1);
			// BigInteger.toByteArray drops leading zero bytes, so a coordinate can be shorter than
			// 32 bytes. The copies below right-align it: a 31-byte value lands at offset
			// length-31, with zeros to its left.
			byte[] cipherIV = ((DERInteger) secretKeyEnc.getObjectAt(0)).getValue().toByteArray();
			byte[] cipher = ((DERInteger) secretKeyEnc.getObjectAt(1)).getValue().toByteArray();
			byte[] k = ((DEROctetString) secretKeyEnc.getObjectAt(2)).getOctets();
			byte[] c = ((DEROctetString) secretKeyEnc.getObjectAt(3)).getOctets();
			System.arraycopy(cipherIV, 0, envKey.kek.x, (envKey.kek.x.length - cipherIV.length), cipherIV.length);
			System.arraycopy(cipher, 0, envKey.kek.y, (envKey.kek.y.length - cipher.length), cipher.length);
			System.arraycopy(k, 0, envKey.kek.hash, 0, k.length);
			envKey.kek.len = c.length;
			System.arraycopy(c, 0, envKey.kek.c, 0, c.length);

			byte[] sigPub = ((DERBitString) envKeySeq.getObjectAt(2)).getBytes();
			//要跳掉第一个字节，第一个字节为 0x04
			envKey.pk.bitLen = 256;
			// The point is 0x04 followed by X and Y. X is bytes 1 to 32 and Y is bytes 33 to 64,
			// and each is placed in the last 32 bytes of its field.
			System.arraycopy(sigPub, 1, envKey.pk.x, (envKey.pk.x.length - 32), 32);
			System.arraycopy(sigPub, 33, envKey.pk.y, (envKey.pk.y.length - 32), 32);
			
			byte[] sigEnc = ((DERBitString) envKeySeq.getObjectAt(3)).getBytes();
			// Right-aligned like the coordinates, so a shorter blob is zero-padded on the left.
			System.arraycopy(sigEnc, 0, envKey.encryptedPri, (envKey.encryptedPri.length - sigEnc.length), sigEnc.length);
			
			// The container is opened only after parsing succeeds, so a malformed blob fails
			// before anything touches the device.
			hContainer = this.openContainer(containerName);
			//导入加密密钥对信封
			ret = inst.SKF_ImportECCKeyPair(hContainer, envKey);
			if (0 != ret) {
				throw new CryptoException("SKF_ImportECCKeyPair[" + sn + "] error: ret=0x" + Integer.toHexString(ret));
			}
			
			//导入加密证书
			ret = inst.SKF_ImportCertificate(hContainer, 0, cert, cert.length);
			this.checkNeedVerifyPIN(ret);
			if (0 != ret) {
				throw new CryptoException("SKF_ImportCertificate[" + sn + "] error: ret=0x" + Integer.toHexString(ret));
			}
		} catch (IOException e) {
			throw new CryptoException(e);
		} finally {
			this.closeContainer(hContainer);
		}
	}
	
	/**
	 * Replaces a file in the application. It lists existing files, deletes one with the same name,
	 * creates a file sized to data.length with read and write rights 0x00000010, and writes all of
	 * data at offset 0.
	 */
	public void writeFile(String fileName, byte[] data) throws CryptoException {
		int ret = -1;
		IntByReference pulSize = new IntByReference();
		ret = inst.SKF_EnumFiles(hApp, null, pulSize);
		this.checkNeedVerifyPIN(ret);
		if (0 != ret) {
			throw new CryptoException("SKF_EnumFiles error: ret=0x" + Integer.toHexString(ret));
		}
		int size = pulSize.getValue();
		ByteBuffer szFileName = ByteBuffer.allocate(size);
		ret = inst.SKF_EnumFiles(hApp, szFileName, pulSize);
		if (0 != ret) {
			throw new CryptoException("SKF_EnumFiles error: ret=0x" + Integer.toHexString(ret));
		}
		
		byte[] names = new byte[size];
		szFileName.get(names);
		List<String> fileList = split_szName(names);
		// The name must match exactly as split from the list.
		if (fileList.contains(fileName)) {
			ret = inst.SKF_DeleteFile(hApp, fileName);
			this.checkNeedVerifyPIN(ret);
			if (0 != ret) {
				throw new CryptoException("SKF_DeleteFile error: ret=0x" + Integer.toHexString(ret));
			}
		}
		
		/**
		 * this.hApp, fFileName, ulFileSize(文件长度), ulReadRights(读取文件需要的权限), ulWriteRights(写入需要文件的权限)
		 */
		ret = inst.SKF_CreateFile(hApp, fileName, data.length, 0x00000010, 0x00000010);
		this.checkNeedVerifyPIN(ret);
		if (0 != ret) {
			throw new CryptoException("SKF_CreateFile error: ret=0x" + Integer.toHexString(ret));
		}
		
		ret = inst.SKF_WriteFile(hApp, fileName, 0, data, data.length);
		this.checkNeedVerifyPIN(ret);
		if (0 != ret) {
			throw new CryptoException("SKF_WriteFile error: ret=0x" + Integer.toHexString(ret));
		}
	}
	
	/**
	 * Only the code 0x0A00002D becomes NeedPinException. Any other non-zero code is left for the
	 * caller's own check.
	 */
	private void checkNeedVerifyPIN(int ret) throws NeedPinException {
		if (ret == 0x0A00002D) {
			throw new NeedPinException();
		}
	}
	
	
	/**
	 * Null until openDev or openApp sets them, and both methods return early when already set.
	 * closeApp resets hApp to null.
	 */
	private Pointer hDev;
	private Pointer hApp;
	
	@Override
	public void init() throws CryptoException {
		this.openDev();
		this.openApp();
	}

	/**
	 * Connects each listed device in turn and keeps the first whose trimmed serial equals sn,
	 * disconnecting non-matching ones. If none matches, hDev stays null and no exception is
	 * thrown.
	 */
	private void openDev() throws CryptoException {
		if (hDev != null)
			return;
		int ret = -1;
		List<String> devNames = findDev(inst);
		
		for (String dev : devNames) {
			PointerByReference phDev = new PointerByReference(); 
			ret = inst.SKF_ConnectDev(dev, phDev);
			if (0 != ret) {
				log.errlog("SKF_ConnectDev[" + dev + "] error: ret=0x" + Integer.toHexString(ret));
				continue;
			}
			Pointer hDev0 = phDev.getValue(); 
			DevInfoStru.ByReference devInfo = new DevInfoStru.ByReference();
			ret = inst.SKF_GetDevInfo(hDev0, devInfo);
			if (0 != ret) {
				log.errlog("SKF_GetDevInfo[" + dev + "] error: ret=0x" + Integer.toHexString(ret));
				continue;
			}

			if (sn.equals(new String(devInfo.sn).trim())) {
				hDev = hDev0;
				break;
			} else {
				closeDev(inst, hDev0);
			}
		}
	}
	
	/**
	 * Static so that enumDev can use it without an instance. A null handle is ignored.
	 */
	private static void closeDev(ISKF inst, Pointer dev) {
		if (dev != null) {
			inst.SKF_DisConnectDev(dev);
		}
	}
	
	/**
	 * Two-call size pattern, passing true as the first argument. The labels [1] and [2] in the
	 * errors tell which of the two calls failed.
	 */
	private static List<String> findDev(ISKF inst) throws CryptoException {
		int ret = -1;
		IntByReference pulSize = new IntByReference(0); 
		ret = inst.SKF_EnumDev(true, null, pulSize);
		if (0 != ret) {
			throw new CryptoException("SKF_EnumDev[1] error: ret=0x" + Integer.toHexString(ret));
		} 
		else {
			int size = pulSize.getValue();
			ByteBuffer szNameList = ByteBuffer.allocate(size);
			ret = inst.SKF_EnumDev(true, szNameList, pulSize);
			if (0 == ret) {
				byte[] names = new byte[size];
				szNameList.get(names);
				
				return split_szName(names);
			}
			else {
				throw new CryptoException("SKF_EnumDev[2] error: ret=0x" + Integer.toHexString(ret));
			}
		}
	}
	
	/**
	 * Opens only the first application name listed. An empty list throws.
	 */
	private void openApp() throws CryptoException {
			if (hApp != null) return;
			
			int ret = -1;
			IntByReference pulSize = new IntByReference();
			ret = inst.SKF_EnumApplication(hDev, null, pulSize);
			if (0 != ret) {
				throw new CryptoException("SKF_EnumApplication error: ret=0x" + Integer.toHexString(ret));
			}
			int size = pulSize.getValue();
			ByteBuffer nameList = ByteBuffer.allocate(size);
			ret = inst.SKF_EnumApplication(hDev, nameList, pulSize);
			byte[] names = new byte[size];
			nameList.get(names);
			List<String> appNames = split_szName(names);
			
			if (appNames.size() > 0) {
				PointerByReference phApp = new PointerByReference(); 
				ret = inst.SKF_OpenApplication(hDev, appNames.get(0), phApp);
				if (0 != ret) {
					throw new CryptoException("SKF_OpenApplication error: ret=0x" + Integer.toHexString(ret));
				}
				
				hApp = phApp.getValue();
			} else {
				throw new CryptoException("Error: Empty Application in device");
			}
	}
	
	/**
	 * Clearing hApp lets a later init reopen the application and stops a repeated release from
	 * closing it twice.
	 */
	private void closeApp() {
		if (hApp != null) {
			inst.SKF_CloseApplication(hApp);
			hApp = null;
		}
	}

	/**
	 * Returns an open handle. The caller owns it and must pass it to closeContainer, as every
	 * caller here does in finally.
	 */
	private Pointer openContainer(String containerName) throws CryptoException, NeedPinException {
		PointerByReference phContainer = new PointerByReference();
		int ret = inst.SKF_OpenContainer(this.hApp, containerName, phContainer);
		this.checkNeedVerifyPIN(ret);
		if (0 != ret) {
			throw new CryptoException("SKF_OpenContainer error: ret=0x" + Integer.toHexString(ret));
		}
		return phContainer.getValue();
	}
	
	private void closeContainer(Pointer cont) {
		if (cont != null) {
			inst.SKF_CloseContainer(cont);
		}
	}
	
	// 拆分以 0x00 分隔、以两个 0x00 结束的名称列表
	private static List<String> split_szName(byte[] szName) {
		List<String> res = new ArrayList<String>();
		if (szName.length <= 1) {
			return res;
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for(int i = 0; i < szName.length; i++) {
				if (szName[i] == 0x00) {
					res.add(new String(bos.toByteArray()));
					bos.reset();
					
					if (i + 1 >= szName.length || szName[i+1] == 0x00) {
						break;
					}
				} else {
					bos.write(szName[i]);
				}
			}
		}
		return res;
	}

	@Override
	public void release() {
		this.closeApp();
		closeDev(inst, hDev);
	}
	
	//以下接口本对象实现不支持
	@Deprecated
	@Override
	public void setSupportedSymAlg_GM(String[] supportedSymAlg_GM) {}
	/**
	 * Returns null rather than an empty array. The other methods below throw CryptoException("not
	 * support").
	 */
	@Deprecated
	@Override
	public String[] getSupportedSymAlg_GM() { return null; }
	@Deprecated
	@Override
	public boolean verify(byte[] data, byte[] signature, PublicKey publicKey, String signAlg, String signId) throws CryptoException {
		throw new CryptoException("not support");
	}
	@Deprecated
	@Override
	public byte[] genKEK(int dataType, String pbeAlg, int pbeItration, char[] pin, String id) throws CryptoException {
		throw new CryptoException("not support");
	}

	@Deprecated
	@Override
	public byte[][] genEncKeyPair(byte[] kek, String pbeAlg, int pbeItration,
			char[] pin, String keyAlg, String keyAttr, String certProfile, int ignorePin) throws CryptoException {
		throw new CryptoException("not support");
	}

	@Deprecated
	@Override
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] encPrivKey, byte[] certSN, String serviceType, String keyAlg, String certProfile, char[] pin, 
			PublicKey userPublicKey, String id) throws CryptoException {
		throw new CryptoException("not support");
	}

	@Deprecated
	@Override
	public byte[] reWrapPrivKeyByKek(String sessionId, byte[] user_encKeyPair, byte[] kekBlob, byte[] userPubKeyBlob, String pbeAlg, int pbeItration,
			String keyAlg, char[] pin) throws CryptoException {
		throw new CryptoException("not support");
	}

	@Deprecated
	@Override
	public PublicKey exportPublicKey(String containerName, String usage, String signAlg, int dataType, char[] pin) throws CryptoException {
		throw new CryptoException("not support");
	}
	
}
