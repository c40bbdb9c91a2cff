/*
 * Exposes a JNA-bound SDF cryptographic device as static helpers for key export, key generation,
 * signing, verification and key wrapping. init stores the opened device handle in hDev, and every
 * other method opens a session on that handle, so init must run first and release ends use of the
 * device. Each operation opens a session, makes its device calls and closes the session on the
 * success path and on its checked failure paths. Device structures are converted to and from byte
 * encodings through ECCrefPublicKey, ECCCipher, ECCSignature, RSArefPublicKeyLite and SM2Cipher.
 * wrapKek produces a protected KEK, wrapPrvKey and unWrapPrvKey recover it to encrypt or decrypt
 * key material, and wrapPrivKeyByExteralPubKey wraps data for a caller-supplied public key.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.jce.provider.JCERSAPublicKey;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.MyNativeLibrary;
import cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.RSArefPublicKeyLite;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ECCCryptoHSM
{
  /**
   * The same array is passed as the IV by SM1Enc, wrapPrvKey, unWrapPrvKey and
   * wrapPrivKeyByExteralPubKey, so data encrypted by one path must be decrypted with this same IV.
   */
  private static byte[] SM_IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Device handle shared by every method in the class; it is set by init and cleared by release,
   * and each session is opened against it.
   */
  static Pointer hDev;

  /**
   * Opens the device only while no handle is held, so repeated calls reuse the existing handle; on
   * a nonzero status it throws and hDev stays null.
   */
  public static void init()
    throws CryptoException
  {
    if (hDev == null) {
      PointerByReference pHDev = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenDevice(pHDev);
      if (ret != 0) throw new CryptoException("exception in hsm init,ret=0x" + Integer.toHexString(ret));
      hDev = pHDev.getValue();
    }
  }

  /**
   * The handle is cleared before the status is checked, so after a failed close the next init
   * still opens a fresh device.
   */
  public static void release() throws CryptoException
  {
    int ret = MyNativeLibrary.INSTANCE.SDF_CloseDevice(hDev);
    hDev = null;
    if (ret != 0) throw new CryptoException("exception in hsm realse,ret=0x" + Integer.toHexString(ret));
  }

  /**
   * Returns the encoded signing public key held at the numeric device index; keyIndex goes through
   * Integer.parseInt, so a non-numeric index throws NumberFormatException before any device call.
   */
  public static byte[] exportPubKey(String keyIndex) throws CryptoException
  {
    PointerByReference pHSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, pHSession);
    if (ret != 0) throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));

    ECCrefPublicKey.ByReference rpublicKey = new ECCrefPublicKey.ByReference();
    ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(pHSession.getValue(), Integer.parseInt(keyIndex), rpublicKey);

    // On an export failure the session is closed first, so no session outlives the exception.
    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
      throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
    }
    ret = MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
    if (ret != 0) throw new CryptoException("exception in hsm close Session ,ret=0x" + Integer.toHexString(ret));
    return rpublicKey.genEncoded();
  }

  /**
   * RSA counterpart of exportPubKey, which fills an RSArefPublicKeyLite structure and returns its
   * encoding.
   */
  public static byte[] exportRSAPubKey(String keyIndex) throws CryptoException {
    PointerByReference pHSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, pHSession);
    if (ret != 0) throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));

    RSArefPublicKeyLite.ByReference rpublicKey = new RSArefPublicKeyLite.ByReference();

    ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(pHSession.getValue(), Integer.parseInt(keyIndex), rpublicKey);
    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
      throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
    }
    ret = MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
    if (ret != 0) throw new CryptoException("exception in hsm close Session ,ret=0x" + Integer.toHexString(ret));
    return rpublicKey.genEncoded();
  }

  /**
   * Exports the encryption (not signing) SM2 public key at the given index with the same open,
   * export and close sequence.
   */
  public static byte[] exportEncPubKey(String keyIndex) throws CryptoException {
    PointerByReference pHSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, pHSession);
    if (ret != 0) throw new CryptoException("exception in hsm export encrypt public key,open session,ret=0x" + Integer.toHexString(ret));

    ECCrefPublicKey.ByReference rpublicKey = new ECCrefPublicKey.ByReference();
    ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(pHSession.getValue(), Integer.parseInt(keyIndex), rpublicKey);

    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
      throw new CryptoException("exception in hsm export encrypt public key ,ret=0x" + Integer.toHexString(ret));
    }
    MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
    return rpublicKey.genEncoded();
  }

  /**
   * Exports the RSA encryption public key at the given index; the session close status is checked
   * as it is in exportRSAPubKey.
   */
  public static byte[] exportRSAEncPubKey(String keyIndex) throws CryptoException {
    PointerByReference pHSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, pHSession);
    if (ret != 0) throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));

    RSArefPublicKeyLite.ByReference rpublicKey = new RSArefPublicKeyLite.ByReference();
    ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(pHSession.getValue(), Integer.parseInt(keyIndex), rpublicKey);

    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
      throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
    }
    ret = MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
    if (ret != 0) throw new CryptoException("exception in hsm close Session ,ret=0x" + Integer.toHexString(ret));
    return rpublicKey.genEncoded();
  }

  /**
   * Generates a key pair on the device and returns both halves in encoded form, with the public
   * key at index 0 and the private key at index 1.
   */
  public static byte[][] genKeyPair(String algorithm, int keyBits) throws CryptoException {
    PointerByReference pHSession = new PointerByReference();

    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, pHSession);
    byte[][] bkeyPair = new byte[2][0];
    if (ret != 0) throw new CryptoException("exception in hsm generate keypair,open session,ret=0x" + Integer.toHexString(ret));

    if (algorithm.equalsIgnoreCase("SM2")) {
      ECCrefPublicKey.ByReference rPublicKey = new ECCrefPublicKey.ByReference();
      ECCrefPrivateKey.ByReference rPrviateKey = new ECCrefPrivateKey.ByReference();

      // The SM2 path always asks for 256 bits, so keyBits only matters for RSA.
      ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(pHSession.getValue(), 132096, 256, rPublicKey, rPrviateKey);
      // The encodings are taken before the status is tested; if the device call failed, the throw
      // at the status check discards them.
      bkeyPair[0] = rPublicKey.genEncoded();
      bkeyPair[1] = rPrviateKey.genEncoded();
    }
    else
    {
      if (algorithm.equalsIgnoreCase("RSA")) {
        RSArefPublicKeyLite.ByReference rPublicKey = new RSArefPublicKeyLite.ByReference();
        RSArefPrivateKeyLite.ByReference rthisPrivateKey = new RSArefPrivateKeyLite.ByReference();
        ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(pHSession.getValue(), keyBits, rPublicKey, rthisPrivateKey);
        bkeyPair[0] = rPublicKey.genEncoded();
        bkeyPair[1] = rthisPrivateKey.genEncoded();
      }
      else {
        // Any algorithm other than SM2 or RSA (compared case-insensitively) closes the session and
        // throws before a status is tested.
        MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
        throw new CryptoException("exception in hsm generate keypair ,Algorthm not support (" + algorithm + ").");
      }
    }
    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());
      throw new CryptoException("exception in hsm generate keypair  ,ret=0x" + Integer.toHexString(ret));
    }
    MyNativeLibrary.INSTANCE.SDF_CloseSession(pHSession.getValue());

    return bkeyPair;
  }

  /**
   * Imports sm1Key into the session as a key handle, encrypts data under it and returns exactly
   * the number of bytes the device reports.
   */
  public static byte[] SM1Enc(byte[] sm1Key, byte[] data)
    throws CryptoException
  {
    PointerByReference ppSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, ppSession);
    if (ret != 0) throw new CryptoException("exception in hsm sm1enc,open session,ret=0x" + Integer.toHexString(ret));

    PointerByReference phKey = new PointerByReference();
    ret = MyNativeLibrary.INSTANCE.SDF_ImportKey(ppSession.getValue(), sm1Key, sm1Key.length, phKey);
    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      throw new CryptoException("exception in hsm sm1enc,import key,ret=0x" + Integer.toHexString(ret));
    }
    IntByReference pOutlen = new IntByReference(0);
    // The device writes into this fixed 10240-byte buffer, and the read below fails with
    // BufferUnderflowException if the reported length exceeds that capacity.
    ByteBuffer ppData = ByteBuffer.allocate(10240);
    // 257 is the same id that getSymAlgId returns for "SM1".
    ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(ppSession.getValue(), phKey.getValue(), 257, SM_IV, data, data.length, ppData, pOutlen);
    if (ret != 0) {
      // The imported key handle is destroyed before the session closes, on both the failure path
      // and the success path.
      MyNativeLibrary.INSTANCE.SDF_DestroyKey(ppSession.getValue(), phKey.getValue());
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(ret));
    }
    byte[] encData = new byte[pOutlen.getValue()];
    // The buffer position is still 0 after the native write, so this copies the first pOutlen
    // bytes.
    ppData.get(encData);

    MyNativeLibrary.INSTANCE.SDF_DestroyKey(ppSession.getValue(), phKey.getValue());
    MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());

    return encData;
  }

  /**
   * For SM2, returns a new session key generated on the device and protected under the internal
   * key at userKeySerial. For other algorithms, returns random bytes PKCS#1-padded and run through
   * the internal RSA public-key operation. The result is the wrapedUserKek that wrapPrvKey and
   * unWrapPrvKey take.
   */
  public static byte[] wrapKek(String encryptAlgorithm, int kekLen, String userKeySerial, int keyBits, char[] userKeyPwd)
    throws CryptoException
  {
    PointerByReference ppSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, ppSession);
    if (ret != 0) throw new CryptoException("exception in hsm sm2 internal enc,open session,ret=0x" + Integer.toHexString(ret));
    if ("SM2".equalsIgnoreCase(encryptAlgorithm)) {
      ECCCipher.ByReference pucEncDataByref = new ECCCipher.ByReference();
      PointerByReference phKey = new PointerByReference();
      // kekLen is given in bytes and the device takes bits, so kekLen 16 requests a 128-bit key.
      ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithIPK_ECC(ppSession.getValue(), Integer.parseInt(userKeySerial), kekLen * 8, pucEncDataByref, phKey);

      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,ret=0x" + Integer.toHexString(ret));
      }

      // Only the protected form of the key is wanted here, so the in-session handle is destroyed
      // right away.
      MyNativeLibrary.INSTANCE.SDF_DestroyKey(ppSession.getValue(), phKey.getValue());
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());

      // the device structure keeps each coordinate in the upper 32 bytes of its field
      SM2Cipher rs = new SM2Cipher();
      System.arraycopy(pucEncDataByref.x, 32, rs.x, 0, 32);
      System.arraycopy(pucEncDataByref.y, 32, rs.y, 0, 32);
      System.arraycopy(pucEncDataByref.M, 0, rs.M, 0, 32);
      // clength sets how many bytes of the device's C field belong to the ciphertext; only that
      // many are copied into rs.C.
      rs.cLen = pucEncDataByref.clength;
      rs.C = new byte[rs.cLen];
      System.arraycopy(pucEncDataByref.C, 0, rs.C, 0, rs.cLen);

      return rs.getEncode();
    }
    // The non-SM2 path makes the KEK as kekLen random bytes from the device rather than generating
    // it inside a key handle.
    byte[] key = new byte[kekLen];
    ret = MyNativeLibrary.INSTANCE.SDF_GenerateRandom(ppSession.getValue(), kekLen, key);
    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x" + Integer.toHexString(ret));
    }
    // Pads the KEK to the RSA key size given by keyBits, so the block matches what the internal
    // public-key operation expects.
    byte[] padByte = SoftCryptoAndStore.pkcs1Padding(key, keyBits, "ENC");
    ByteBuffer outBuf = ByteBuffer.allocate(1024);
    IntByReference outLen = new IntByReference(0);
    ret = MyNativeLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(ppSession.getValue(), Integer.parseInt(userKeySerial), padByte, padByte.length, outBuf, outLen);
    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
    }
    MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
    byte[] encData = new byte[outLen.getValue()];
    outBuf.get(encData);

    return encData;
  }

  /**
   * Recovers the KEK from wrapedUserKek using the private key at userKeySerial (unlocked with
   * userKeyPwd) and encrypts data with it. The SM2 path keeps the KEK inside the device and uses
   * kekAlg; the RSA path unwraps it in memory and applies RC4.
   */
  public static byte[] wrapPrvKey(byte[] wrapedUserKek, String userKeySerial, int keyBits, String encryptAlgorithm, String kekAlg, char[] userKeyPwd, byte[] data)
    throws CryptoException
  {
    PointerByReference ppSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, ppSession);
    byte[] rs = new byte[0];
    if (ret != 0) throw new CryptoException("exception in hsm wrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
    if ("SM2".equalsIgnoreCase(encryptAlgorithm)) {
      // The kekAlg id is resolved first, so an unsupported name throws before any key access right
      // is requested.
      int alg = getSymAlgId(kekAlg);
      SM2Cipher sm2Encrypt = SM2Cipher.parse(wrapedUserKek);
      ECCCipher pucEncData = new ECCCipher();
      // This reverses the mapping in wrapKek: 32-byte coordinates from the SM2Cipher encoding go
      // back to offset 32 of the device fields.
      System.arraycopy(sm2Encrypt.x, 0, pucEncData.x, 32, 32);
      System.arraycopy(sm2Encrypt.y, 0, pucEncData.y, 32, 32);
      System.arraycopy(sm2Encrypt.M, 0, pucEncData.M, 0, 32);
      pucEncData.clength = sm2Encrypt.cLen;
      System.arraycopy(sm2Encrypt.C, 0, pucEncData.C, 0, sm2Encrypt.cLen);

      // The access right must be held before SDF_ImportKeyWithISK_ECC can use the internal private
      // key; every later exit in this branch releases it.
      ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial), new String(userKeyPwd).getBytes(), userKeyPwd.length);
      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("xception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
      }

      PointerByReference phKey = new PointerByReference();
      ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(ppSession.getValue(), Integer.parseInt(userKeySerial), pucEncData, phKey);

      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial));
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
      }
      ByteBuffer outBuf = ByteBuffer.allocate(1024);
      IntByReference pOutlen = new IntByReference(0);

      // Encrypts with the imported KEK under the shared IV; the result length comes from pOutlen.
      ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(ppSession.getValue(), phKey.getValue(), alg, SM_IV, data, data.length, outBuf, pOutlen);

      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial));
        MyNativeLibrary.INSTANCE.SDF_DestroyKey(ppSession.getValue(), phKey.getValue());
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
      }
      rs = new byte[pOutlen.getValue()];
      outBuf.get(rs);

      // Cleanup order is access right, then key handle, then session, because the first two belong
      // to the session.
      MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial));
      MyNativeLibrary.INSTANCE.SDF_DestroyKey(ppSession.getValue(), phKey.getValue());
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
    }
    else
    {
      ByteBuffer outBuf = ByteBuffer.allocate(1024);
      IntByReference outLen = new IntByReference(0);
      ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial), new String(userKeyPwd).getBytes(), userKeyPwd.length);
      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
      }
      // Decrypts the RSA-wrapped KEK with the internal private key; the decrypted block still
      // carries the PKCS#1 padding that wrapKek added.
      ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(ppSession.getValue(), Integer.parseInt(userKeySerial), wrapedUserKek, wrapedUserKek.length, outBuf, outLen);
      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
      }
      MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial));
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      byte[] decData = new byte[outLen.getValue()];

      outBuf.get(decData);
      // Removes the padding and leaves the raw KEK bytes that wrapKek generated.
      byte[] kek = SoftCryptoAndStore.pkcs1UnPadding(decData);

      RC4 rc4 = new RC4(kek);
      rc4.encrypt(data);
      // The array returned is the same data array passed in, after rc4.encrypt has run on it.
      rs = data;
    }
    return rs;
  }

  /**
   * Inverse of wrapPrvKey: recovers the KEK from key the same way and decrypts encPrivKey with it.
   */
  public static byte[] unWrapPrvKey(byte[] key, String kekAlg, String userKeySerial, String encryptAlgorithm, char[] userKeyPwd, byte[] encPrivKey)
    throws CryptoException
  {
    PointerByReference ppSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, ppSession);
    byte[] rs = new byte[0];
    if (ret != 0) throw new CryptoException("exception in hsm unwrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
    if ("SM2".equalsIgnoreCase(encryptAlgorithm)) {
      int alg = getSymAlgId(kekAlg);
      SM2Cipher sm2Encrypt = SM2Cipher.parse(key);
      ECCCipher pucEncData = new ECCCipher();
      System.arraycopy(sm2Encrypt.x, 0, pucEncData.x, 32, 32);
      System.arraycopy(sm2Encrypt.y, 0, pucEncData.y, 32, 32);
      System.arraycopy(sm2Encrypt.M, 0, pucEncData.M, 0, 32);
      pucEncData.clength = sm2Encrypt.cLen;
      System.arraycopy(sm2Encrypt.C, 0, pucEncData.C, 0, sm2Encrypt.cLen);

      ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial), new String(userKeyPwd).getBytes(), userKeyPwd.length);
      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm unwrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
      }

      PointerByReference phKey = new PointerByReference();
      ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(ppSession.getValue(), Integer.parseInt(userKeySerial), pucEncData, phKey);
      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial));
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm unwrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
      }
      ByteBuffer outBuf = ByteBuffer.allocate(1024);
      IntByReference pOutlen = new IntByReference(0);

      // The only difference from wrapPrvKey's SM2 path is SDF_Decrypt in place of SDF_Encrypt,
      // with the same algorithm id and IV.
      ret = MyNativeLibrary.INSTANCE.SDF_Decrypt(ppSession.getValue(), phKey.getValue(), alg, SM_IV, encPrivKey, encPrivKey.length, outBuf, pOutlen);
      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial));
        MyNativeLibrary.INSTANCE.SDF_DestroyKey(ppSession.getValue(), phKey.getValue());
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
      }
      rs = new byte[pOutlen.getValue()];
      outBuf.get(rs);

      MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial));
      MyNativeLibrary.INSTANCE.SDF_DestroyKey(ppSession.getValue(), phKey.getValue());
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
    }
    else
    {
      ByteBuffer outBuf = ByteBuffer.allocate(1024);
      IntByReference outLen = new IntByReference(0);
      ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial), new String(userKeyPwd).getBytes(), userKeyPwd.length);
      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
      }
      ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(ppSession.getValue(), Integer.parseInt(userKeySerial), key, key.length, outBuf, outLen);
      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
      }
      MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial));
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      byte[] decData = new byte[outLen.getValue()];
      outBuf.get(decData);
      byte[] kek = SoftCryptoAndStore.pkcs1UnPadding(decData);

      RC4 rc4 = new RC4(kek);
      // RC4 applies the same keystream XOR in both directions, so the call named encrypt here
      // undoes the one made in wrapPrvKey; the returned array is encPrivKey itself.
      rc4.encrypt(encPrivKey);
      rs = encPrivKey;
    }
    return rs;
  }

  /**
   * Signs with the internal key at userKeySerial after unlocking it with userKeyPwd; the access
   * right is requested once before the algorithm is chosen.
   */
  public static byte[] sign(String algorithm, String userKeySerial, char[] userKeyPwd, byte[] signedData)
    throws CryptoException
  {
    PointerByReference ppSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, ppSession);
    if (ret != 0) throw new CryptoException("exception in hsm signature,open session,ret=0x" + Integer.toHexString(ret));

    ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(ppSession.getValue(), Integer.parseInt(userKeySerial), new String(userKeyPwd).getBytes(), userKeyPwd.length);
    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      throw new CryptoException("exception in hsm signature,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
    }

    byte[] output = new byte[0];

    if (algorithm.equalsIgnoreCase("SM2")) {
      ECCSignature.ByReference result = new ECCSignature.ByReference();
      // The device signs signedData as given, and the ECCSignature result is turned into bytes by
      // genEncoded.
      ret = MyNativeLibrary.INSTANCE.SDF_InternalSign_ECC(ppSession.getValue(), Integer.parseInt(userKeySerial), signedData, signedData.length, result);
      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm  sm2 signature,ret=0x" + Integer.toHexString(ret));
      }
      output = result.genEncoded();
    }
    else if (algorithm.equalsIgnoreCase("RSA")) {
      ByteBuffer outBuf = ByteBuffer.allocate(1024);
      IntByReference outLen = new IntByReference(0);
      // The RSA path runs the raw private-key operation on signedData with no padding added here,
      // so the caller must supply a block already sized and formatted for the key.
      ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(ppSession.getValue(), Integer.parseInt(userKeySerial), signedData, signedData.length, outBuf, outLen);

      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm  rsa signature,ret=0x" + Integer.toHexString(ret));
      }
      output = new byte[outLen.getValue()];
      outBuf.get(output);
    }
    else {
      // An unsupported algorithm is detected only after the access right has been granted; the
      // session is then closed and the method throws.
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      throw new CryptoException("exception in hsm rsa signature,alg not support (" + algorithm + ").");
    }
    MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
    return output;
  }

  /**
   * Checks an SM2 signature against a caller-supplied public key. publicKey is read as 32-byte x
   * at offset 4 and 32-byte y at offset 36, so it needs at least 68 bytes. signature must be 64
   * bytes, r followed by s.
   */
  public static boolean verify(byte[] signedData, byte[] signature, byte[] publicKey)
    throws CryptoException
  {
    PointerByReference ppSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, ppSession);
    if (ret != 0) throw new CryptoException("exception in hsm sm2 verify,open session,ret=0x" + Integer.toHexString(ret));
    ECCrefPublicKey pucPublicKey = new ECCrefPublicKey();
    pucPublicKey.bits = 256;
    // Each coordinate goes into the upper 32 bytes of its device field, the same layout used
    // elsewhere in this class.
    System.arraycopy(publicKey, 4, pucPublicKey.x, 32, 32);
    System.arraycopy(publicKey, 36, pucPublicKey.y, 32, 32);
    ECCSignature pucSignature = new ECCSignature();
    System.arraycopy(signature, 0, pucSignature.r, 32, 32);
    System.arraycopy(signature, 32, pucSignature.s, 32, 32);

    ret = MyNativeLibrary.INSTANCE.SDF_ExternalVerify_ECC(ppSession.getValue(), 131328, pucPublicKey, signedData, signedData.length, pucSignature);
    MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
    // Any nonzero status, whether a bad signature or a device error, yields false rather than an
    // exception; only a failed session open throws.
    if (ret == 0) return true;
    return false;
  }

  /**
   * Encrypts data with an external RSA public key: copies the key into the device structure,
   * PKCS#1-pads data to the key size, and runs the device's external public-key operation.
   */
  private static byte[] RSAEncWithPubKey(byte[] data, PublicKey rsaPublicKey)
    throws CryptoException
  {
    PointerByReference ppSession = new PointerByReference();
    int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, ppSession);
    if (ret != 0) throw new CryptoException("exception in hsm ext-public key enc,open session,ret=0x" + Integer.toHexString(ret));
    // Only JCERSAPublicKey instances are accepted; any other PublicKey class throws
    // ClassCastException here.
    JCERSAPublicKey tmp = (JCERSAPublicKey)rsaPublicKey;
    RSArefPublicKeyLite pucPublicKey = new RSArefPublicKeyLite();

    // Rounds the modulus bit length up to whole bytes: a 2047-bit modulus gives (2047+7)/8*8 =
    // 2048, and a 2048-bit one stays 2048.
    pucPublicKey.bits = ((tmp.getModulus().bitLength() + 7) / 8 * 8);

    // exponent and modulus are copied right-aligned into the fixed-size device fields
    byte[] e = tmp.getPublicExponent().toByteArray();
    // For exponent 65537, toByteArray gives three bytes {1,0,1}, which land in the last three
    // positions of e. The loop stops when either array runs out, so a leading sign byte that
    // toByteArray adds to a top-bit-set modulus is dropped when m is shorter.
    for (int i = 1; (i <= e.length) && (i <= pucPublicKey.e.length); i++)
      pucPublicKey.e[(pucPublicKey.e.length - i)] = e[(e.length - i)];
    byte[] m = tmp.getModulus().toByteArray();
    for (int i = 1; (i <= m.length) && (i <= pucPublicKey.m.length); i++) {
      pucPublicKey.m[(pucPublicKey.m.length - i)] = m[(m.length - i)];
    }

    // Output is read from a 512-byte buffer, which caps the result at 512 bytes, enough for a
    // 4096-bit modulus.
    ByteBuffer byBuffer = ByteBuffer.allocate(512);
    IntByReference puiDataOutputLength = new IntByReference();
    byte[] rndData = SoftCryptoAndStore.pkcs1Padding(data, pucPublicKey.bits, "ENC");

    ret = MyNativeLibrary.INSTANCE.SDF_ExternalPublicKeyOperation_RSA(ppSession.getValue(), pucPublicKey, rndData, rndData.length, byBuffer, puiDataOutputLength);

    if (ret != 0) {
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      throw new CryptoException("exception in hsm SDF_ExternalPublicKeyOperation_RSA, ret=0x" + Integer.toHexString(ret));
    }

    MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
    byte[] rs = new byte[puiDataOutputLength.getValue()];
    byBuffer.get(rs);
    return rs;
  }

  /**
   * Encrypts data under a fresh 16-byte symmetric key and wraps that key for exChangeKey,
   * returning both results together. SM2 and EC keys do both steps on the device; RSA keys make
   * the key in memory, encrypt with symEnc, and wrap with RSAEncWithPubKey.
   */
  public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] data, PublicKey exChangeKey, String encAlg)
    throws CryptoException
  {
    byte[] EncPriKey;
    byte[] userKek;
    int KEY_LEN = 16;
    String alg = exChangeKey.getAlgorithm();
    // The key is accepted as SM2 by the EC OID string or by the names SM2 or EC, compared
    // case-insensitively.
    if ((alg.equals("1.2.840.10045.2.1")) || (alg.equalsIgnoreCase("SM2")) || (alg.equalsIgnoreCase("EC")) || (alg.equalsIgnoreCase("EC")) || (alg.equalsIgnoreCase("SM2")))
    {
      // encAlg is resolved before the session opens, so an unsupported name throws with no session
      // to close.
      int symAlgId = getSymAlgId(encAlg);

      byte[] ex = SoftCryptoAndStore.sm2PublicKeyToByte(exChangeKey);

      PointerByReference ppSession = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, ppSession);
      if (ret != 0) throw new CryptoException("exception in hsm sm2 enc by export public key,open session,ret=0x" + Integer.toHexString(ret));

      ECCrefPublicKey ecPK = new ECCrefPublicKey();
      ecPK.bits = 256;
      // The first byte of the converted key is skipped, and x and y are read as the next two
      // 32-byte runs into the upper halves of the device fields.
      System.arraycopy(ex, 1, ecPK.x, 32, 32);
      System.arraycopy(ex, 33, ecPK.y, 32, 32);

      ECCCipher.ByReference out = new ECCCipher.ByReference();

      PointerByReference phKey = new PointerByReference();
      // The device creates a 128-bit session key (KEY_LEN 16 times 8), returns it encrypted under
      // ecPK in out, and keeps a usable handle in phKey for the encryption below.
      ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithEPK_ECC(ppSession.getValue(), KEY_LEN * 8, 132096, ecPK, out, phKey);

      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm  sm2 enc,ret=0x" + Integer.toHexString(ret));
      }
      IntByReference pOutlen = new IntByReference(0);
      ByteBuffer ppData = ByteBuffer.allocate(10240);
      ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(ppSession.getValue(), phKey.getValue(), symAlgId, SM_IV, data, data.length, ppData, pOutlen);

      if (ret != 0) {
        MyNativeLibrary.INSTANCE.SDF_DestroyKey(ppSession.getValue(), phKey.getValue());
        MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
        throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(ret));
      }
      // The encrypted data is copied out before the key handle is destroyed, and the wrapped key
      // in out stays valid after the session closes.
      byte[] encData = new byte[pOutlen.getValue()];
      ppData.get(encData);

      EncPriKey = encData;

      MyNativeLibrary.INSTANCE.SDF_DestroyKey(ppSession.getValue(), phKey.getValue());
      MyNativeLibrary.INSTANCE.SDF_CloseSession(ppSession.getValue());
      SM2Cipher rs = new SM2Cipher();
      // Converts the device cipher back to the SM2Cipher layout, taking 32 bytes from offset 32 of
      // x and y, the inverse of the mapping in wrapPrvKey.
      System.arraycopy(out.x, 32, rs.x, 0, 32);
      System.arraycopy(out.y, 32, rs.y, 0, 32);
      System.arraycopy(out.M, 0, rs.M, 0, 32);

      rs.cLen = out.clength;
      rs.C = new byte[rs.cLen];
      System.arraycopy(out.C, 0, rs.C, 0, rs.cLen);

      userKek = rs.getEncode();
    } else {
      if ((alg.equals(PKCSObjectIdentifiers.rsaEncryption)) || (alg.equalsIgnoreCase("RSA")))
      {
        // For RSA the symmetric key comes from a Java SecureRandom, not the device, and never
        // enters a device key handle.
        byte[] userKey = new byte[KEY_LEN];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(userKey);

        EncPriKey = symEnc(encAlg, userKey, data);

        userKek = RSAEncWithPubKey(userKey, exChangeKey);
      } else {
        // Key algorithms other than the SM2/EC or RSA forms above are rejected without touching
        // the device.
        throw new CryptoException(alg + " Not support");
      }
    }
    WrapedEncKeyByUser wrapPK = new WrapedEncKeyByUser();
    wrapPK.setEncPrivKey(EncPriKey);
    wrapPK.setEncUserKek(userKek);
    return wrapPK;
  }

  /**
   * Encrypts data with userKey using either RC4 or a JCE cipher named by encAlg from the "INFOSEC"
   * provider; for RC4 the returned array is data itself after the call.
   */
  private static byte[] symEnc(String encAlg, byte[] userKey, byte[] data)
    throws CryptoException
  {
    byte[] rs = null;
    if (encAlg.equalsIgnoreCase("RC4")) {
      RC4 rc4 = new RC4(userKey);
      rc4.encrypt(data);
      rs = data;
    } else {
      try {
        SecretKeySpec k = new SecretKeySpec(userKey, encAlg);
        // encAlg serves as both the key algorithm and the transformation, so "SM4" requests Cipher
        // "SM4" from that provider with that provider's default mode and padding.
        Cipher c = Cipher.getInstance(encAlg, "INFOSEC");
        c.init(1, k);
        rs = c.doFinal(data);
      }
      catch (Exception e) {
        // Any provider lookup, key or cipher failure is rethrown as CryptoException with the
        // original as its cause.
        throw new CryptoException(e);
      }
    }
    return rs;
  }

  /**
   * Maps a symmetric algorithm name, ignoring case, to the device algorithm id: "SM4" gives 1025
   * and "SM1" gives 257. A null or any other name throws, since the constant-first
   * equalsIgnoreCase calls return false for null.
   */
  private static int getSymAlgId(String encAlg)
    throws CryptoException
  {
    int kekAlgId = 0;
    if ("SM4".equalsIgnoreCase(encAlg))
      kekAlgId = 1025;
    else if ("SM1".equalsIgnoreCase(encAlg))
      kekAlgId = 257;
    else {
      throw new CryptoException("kek alg [" + encAlg + "] NOT support");
    }
    return kekAlgId;
  }
}
