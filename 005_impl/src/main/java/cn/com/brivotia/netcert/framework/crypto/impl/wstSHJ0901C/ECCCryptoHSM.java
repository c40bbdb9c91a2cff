/*
 * Drives a hardware cryptographic device through JNA calls on MyNativeLibrary. It exports public
 * keys, generates key pairs, wraps and unwraps private keys under a key-encryption key, signs and
 * verifies. init opens the device once into the static handle hDev, which every device call reads,
 * so init must run first and release closes the device again. Device operations open their own
 * session on hDev and close it before returning; on failure they throw CryptoException with the
 * device return code in hex. SM2 paths keep session keys inside the device, while RSA paths use
 * PKCS#1 padding, RC4 or the JCE.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.MyNativeLibrary;
import cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.RSArefPublicKeyLite;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every member is static, so the only shared state is the device handle.
 */
public class ECCCryptoHSM {
   /**
    * All-zero 16-byte IV passed to the symmetric device encrypt and decrypt calls in wrapPrvKey,
    * unWrapPrvKey and wrapPrivKeyByExteralPubKey. Wrapping and unwrapping both use it, which lets
    * ciphertext from one be reversed by the other.
    */
   private static byte[] SM_IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   /**
    * Device handle returned by SDF_OpenDevice. It is null until init succeeds and null again after
    * release. Because it is public and static, all callers in the process share one open device.
    */
   public static Pointer hDev;

   /**
    * A call while hDev is already set does nothing. The handle is stored only after a zero return
    * code, so a failed open leaves hDev null and a later call tries again.
    */
   public static void init() throws CryptoException {
      if (hDev == null) {
         PointerByReference p = new PointerByReference();
         int ret = MyNativeLibrary.INSTANCE.SDF_OpenDevice(p);
         if (ret != 0) throw new CryptoException("exception in hsm init,ret=0x" + Integer.toHexString(ret));
         hDev = p.getValue();
      }
   }

   public static void release() throws CryptoException {
      int ret = MyNativeLibrary.INSTANCE.SDF_CloseDevice(hDev);
      // hDev is cleared before the return code is checked, so even a failed close leaves the class
      // ready for init to open the device again.
      hDev = null;
      if (ret != 0) throw new CryptoException("exception in hsm realse,ret=0x" + Integer.toHexString(ret));
   }

   /**
    * Returns the encoded public half of the signing ECC key pair held by the device at keyIndex.
    * keyIndex must be a decimal integer string, since it goes through Integer.parseInt. The
    * session is closed on both the error path and the success path before the bytes from
    * genEncoded are returned.
    */
   public static byte[] exportPubKey(String keyIndex) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      if (ret != 0) throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));

      ECCrefPublicKey.ByReference pb = new ECCrefPublicKey.ByReference();
      ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pb);

      if (ret != 0) {
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
      }
      MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
      return pb.genEncoded();
   }

   /**
    * Same session pattern as exportPubKey, but for the RSA signing key at keyIndex, read into an
    * RSArefPublicKeyLite structure and returned as its encoding.
    */
   public static byte[] exportRSAPubKey(String keyIndex) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      if (ret != 0) throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
      cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.RSArefPublicKeyLite.ByReference pb = new cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.RSArefPublicKeyLite.ByReference();
      ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pb);

      if (ret != 0) {
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
      }
      MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
      return pb.genEncoded();
   }

   /**
    * Counterpart of exportPubKey that asks for the encryption ECC key pair at keyIndex instead of
    * the signing one.
    */
   public static byte[] exportEncPubKey(String keyIndex) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      if (ret != 0) throw new CryptoException("exception in hsm export encrypt public key,open session,ret=0x" + Integer.toHexString(ret));

      ECCrefPublicKey.ByReference pb = new ECCrefPublicKey.ByReference();
      ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pb);

      if (ret != 0) {
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         throw new CryptoException("exception in hsm export encrypt public key ,ret=0x" + Integer.toHexString(ret));
      }
      MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
      return pb.genEncoded();
   }

   /**
    * RSA form of exportEncPubKey, reading the encryption RSA public key at keyIndex.
    */
   public static byte[] exportRSAEncPubKey(String keyIndex) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      if (ret != 0) throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
      cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.RSArefPublicKeyLite.ByReference pb = new cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.RSArefPublicKeyLite.ByReference();
      ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pb);

      if (ret != 0) {
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
      }
      MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
      return pb.genEncoded();
   }

   /**
    * Generates a key pair inside the device and returns both halves exported: keys[0] is the
    * encoded public key and keys[1] the encoded private key. alg is matched case-insensitively
    * against SM2 and RSA, and bits is passed through as the key size. Any other alg closes the
    * session and throws before any key is generated.
    */
   public static byte[][] genKeyPair(String alg, int bits) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      // Both slots start as empty arrays and are replaced only in the branch that matches alg.
      byte[][] keys = new byte[2][0];
      if (ret != 0) {
         throw new CryptoException("exception in hsm generate keypair,open session,ret=0x" + Integer.toHexString(ret));
      }

      if (alg.equalsIgnoreCase("SM2")) {
         ECCrefPublicKey.ByReference pb = new ECCrefPublicKey.ByReference();
         ECCrefPrivateKey.ByReference pv = new ECCrefPrivateKey.ByReference();
         ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(phSessionHandle.getValue(), 6, bits, pb, pv);
         // The structures are encoded before ret is checked; if generation failed, the exception
         // below discards these encodings.
         keys[0] = pb.genEncoded();
         keys[1] = pv.genEncoded();
      }
      else if (alg.equalsIgnoreCase("RSA")) {
         cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.RSArefPublicKeyLite.ByReference pb = new cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.RSArefPublicKeyLite.ByReference();
         cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.RSArefPrivateKeyLite.ByReference pv = new cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst.RSArefPrivateKeyLite.ByReference();
         ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(phSessionHandle.getValue(), bits, pb, pv);
         keys[0] = pb.genEncoded();
         keys[1] = pv.genEncoded();
      }
      else {
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         throw new CryptoException("exception in hsm generate keypair ,Algorthm not support (" + alg + ").");
      }

      // One check covers whichever generation branch ran.
      if (ret != 0) {
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         throw new CryptoException("exception in hsm generate keypair  ,ret=0x" + Integer.toHexString(ret));
      }
      MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
      return keys;
   }

   /**
    * Creates a new key-encryption key of kekLen bytes and returns it only in wrapped form,
    * protected by the device key at keyIndex. For SM2 the device generates the key and encrypts it
    * under its internal ECC public key. Otherwise random bytes are PKCS#1-padded and passed
    * through the internal RSA public-key operation. The result is what wrapPrvKey and unWrapPrvKey
    * later take as userKek or kek for the same keyIndex.
    */
   public static byte[] wrapKek(String kekAlg, int kekLen, String keyIndex, int flag, char[] password) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      if (ret != 0) throw new CryptoException("exception in hsm sm2 internal enc,open session,ret=0x" + Integer.toHexString(ret));

      byte[] buf = (byte[]) null;

      if ("SM2".equalsIgnoreCase(kekAlg)) {
         ECCCipher.ByReference pEncData = new ECCCipher.ByReference();
         PointerByReference phKeyHandle = new PointerByReference();
         // The length goes to the device in bits, so kekLen 16 requests a 128-bit key. The device
         // returns both the ciphertext and a handle to the plaintext key.
         ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithIPK_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), kekLen * 8, pEncData, phKeyHandle);

         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,ret=0x" + Integer.toHexString(ret));
         }

         // Only the wrapped form is needed, so the plaintext key handle is destroyed at once and
         // the session closed before the ciphertext is repacked.
         ret = MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKeyHandle.getValue());
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         SM2Cipher cipher = new SM2Cipher();
         // Each native coordinate field is wider than 32 bytes and holds its value in its last 32
         // bytes, so copying from offset 32 fills the 32-byte SM2Cipher x and y. M is copied as
         // its first 32 bytes, and C is cut to clength bytes.
         System.arraycopy(pEncData.x, 32, cipher.x, 0, 32);
         System.arraycopy(pEncData.y, 32, cipher.y, 0, 32);
         System.arraycopy(pEncData.M, 0, cipher.M, 0, 32);
         cipher.cLen = pEncData.clength;
         cipher.C = new byte[cipher.cLen];
         System.arraycopy(pEncData.C, 0, cipher.C, 0, cipher.cLen);
         buf = cipher.getEncode();
      }
      else {
         // kekLen random bytes from the device become the key. flag and the mode ENC are passed to
         // pkcs1Padding to build the block for the raw RSA operation.
         byte[] temp = new byte[kekLen];
         ret = MyNativeLibrary.INSTANCE.SDF_GenerateRandom(phSessionHandle.getValue(), kekLen, temp);

         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x" + Integer.toHexString(ret));
         }

         temp = SoftCryptoAndStore.pkcs1Padding(temp, flag, "ENC");

         // The 1024-byte buffer receives the RSA result. Only outLength bytes are then copied out,
         // starting at the buffer's position 0.
         ByteBuffer buff = ByteBuffer.allocate(1024);
         IntByReference outLength = new IntByReference(0);
         ret = MyNativeLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(phSessionHandle.getValue(), Integer.parseInt(keyIndex), temp, temp.length, buff, outLength);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
         }
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         buf = new byte[outLength.getValue()];
         buff.get(buf);
      }
      return buf;
   }

   /**
    * Encrypts privKey under a key-encryption key recovered inside the device from userKek, the
    * wrapKek output for the same keyIndex. password unlocks the device private key: access is
    * requested before the private-key step and released after it. For alg SM2, kekAlg chooses the
    * symmetric algorithm and the result is new ciphertext. For any other alg the key is recovered
    * with the RSA private key and privKey is RC4-processed in place, so the caller's own array is
    * returned.
    */
   public static byte[] wrapPrvKey(byte[] userKek, String keyIndex, int keyLen, String alg, String kekAlg, char[] password, byte[] privKey) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      byte[] buf = new byte[0];
      if (ret != 0) throw new CryptoException("exception in hsm wrap privatekey,open session,ret=0x" + Integer.toHexString(ret));

      if ("SM2".equalsIgnoreCase(alg)) {
         // Gives 257 for SM1 and 1025 for SM4; any other kekAlg throws from getSymAlgId.
         int algId = getSymAlgId(kekAlg);
         SM2Cipher uk = SM2Cipher.parse(userKek);
         ECCCipher pEncDataIn = new ECCCipher();
         // Reverse of the repacking in wrapKek: the 32-byte x and y go into the last 32 bytes of
         // the wider native fields.
         System.arraycopy(uk.x, 0, pEncDataIn.x, 32, 32);
         System.arraycopy(uk.y, 0, pEncDataIn.y, 32, 32);
         System.arraycopy(uk.M, 0, pEncDataIn.M, 0, 32);
         pEncDataIn.clength = uk.cLen;
         System.arraycopy(uk.C, 0, pEncDataIn.C, 0, uk.cLen);
         // The password bytes come from a String built from it in the platform default charset,
         // with password.length as the length. The two agree only when each character encodes to
         // one byte.
         ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex), new String(password).getBytes(), password.length);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
         }

         PointerByReference phKeyHandle = new PointerByReference();
         // Decrypts the wrapped session key with the internal ECC private key at keyIndex. Only a
         // handle to the resulting key comes back to Java.
         ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pEncDataIn, phKeyHandle);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
         }

         // The access right is needed only for the import, so it is released before the symmetric
         // encryption.
         ret = MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm wrap privatekey,ReleasePrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
         }
         // 2048 bytes bound the ciphertext of privKey, and outLength gives how many of them are
         // filled.
         ByteBuffer buff = ByteBuffer.allocate(2048);
         IntByReference outLength = new IntByReference(0);
         ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(phSessionHandle.getValue(), phKeyHandle.getValue(), algId, SM_IV, privKey, privKey.length, buff, outLength);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKeyHandle.getValue());
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
         }

         buf = new byte[outLength.getValue()];
         buff.get(buf);
         // The imported key handle is destroyed after the ciphertext has been copied out and
         // before the session closes.
         MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKeyHandle.getValue());
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
      }
      else {
         ByteBuffer buff = ByteBuffer.allocate(1024);
         IntByReference outLength = new IntByReference(0);
         // In the RSA branch the access right is requested for index 500 plus keyIndex, while the
         // private-key operation below uses keyIndex itself. The release uses the same offset
         // index.
         ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), 500 + Integer.parseInt(keyIndex), new String(password).getBytes(), password.length);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
         }

         // Raw RSA private-key operation on userKek. For an RSA key from wrapKek, this yields the
         // PKCS#1-padded random key in the 1024-byte buffer.
         ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSessionHandle.getValue(), Integer.parseInt(keyIndex), userKek, userKek.length, buff, outLength);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
         }

         ret = MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), 500 + Integer.parseInt(keyIndex));
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         buf = new byte[outLength.getValue()];
         buff.get(buf);

         // Removing the padding leaves the raw key bytes, which key RC4. RC4 overwrites privKey in
         // place, so the returned array is the caller's.
         buf = SoftCryptoAndStore.pkcs1UnPadding(buf);
         new RC4(buf).encrypt(privKey);
         buf = privKey;
      }
      return buf;
   }

   /**
    * Inverse of wrapPrvKey: recovers the key-encryption key from kek inside the device at keyIndex
    * and uses it to turn encPrivKey back into the private key. The SM2 branch imports the session
    * key with the internal ECC private key and decrypts with SDF_Decrypt using kekAlg and the
    * shared zero IV, so kekAlg must match the one used for wrapping. The other branch recovers the
    * RC4 key with the RSA private key and applies RC4 to encPrivKey in place, returning that same
    * array.
    */
   public static byte[] unWrapPrvKey(byte[] kek, String kekAlg, String keyIndex, String alg, char[] password, byte[] encPrivKey) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      byte[] buf = new byte[0];
      if (ret != 0) throw new CryptoException("exception in hsm unwrap privatekey,open session,ret=0x" + Integer.toHexString(ret));

      if ("SM2".equalsIgnoreCase(alg)) {
         int algId = getSymAlgId(kekAlg);
         SM2Cipher uk = SM2Cipher.parse(kek);
         ECCCipher pEncDataIn = new ECCCipher();
         System.arraycopy(uk.x, 0, pEncDataIn.x, 32, 32);
         System.arraycopy(uk.y, 0, pEncDataIn.y, 32, 32);
         System.arraycopy(uk.M, 0, pEncDataIn.M, 0, 32);
         pEncDataIn.clength = uk.cLen;
         System.arraycopy(uk.C, 0, pEncDataIn.C, 0, uk.cLen);
         ByteBuffer buff = ByteBuffer.allocate(100);
         IntByReference p = new IntByReference(0);
         PointerByReference phKeyHandle = new PointerByReference();
         ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex), new String(password).getBytes(), password.length);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm unwrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
         }

         // Same import as in wrapPrvKey, bracketed by the access right for keyIndex.
         ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pEncDataIn, phKeyHandle);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm unwrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
         }

         ret = MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm unwrap privatekey,ReleasePrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
         }
         // The recovered plaintext must fit in 2048 bytes; outLength says how much was written.
         ByteBuffer buff2 = ByteBuffer.allocate(2048);
         IntByReference outLength = new IntByReference(0);
         ret = MyNativeLibrary.INSTANCE.SDF_Decrypt(phSessionHandle.getValue(), phKeyHandle.getValue(), algId, SM_IV, encPrivKey, encPrivKey.length, buff2, outLength);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKeyHandle.getValue());
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
         }

         buf = new byte[outLength.getValue()];
         buff2.get(buf);
         MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKeyHandle.getValue());
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
      }
      else {
         ByteBuffer buff = ByteBuffer.allocate(1024);
         IntByReference outLength = new IntByReference(0);
         // Offset index 500 plus keyIndex again for the access right, matching wrapPrvKey and
         // sign.
         ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), 500 + Integer.parseInt(keyIndex), new String(password).getBytes(), password.length);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
         }

         ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSessionHandle.getValue(), Integer.parseInt(keyIndex), kek, kek.length, buff, outLength);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
         }

         ret = MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), 500 + Integer.parseInt(keyIndex));
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         buf = new byte[outLength.getValue()];
         buff.get(buf);

         buf = SoftCryptoAndStore.pkcs1UnPadding(buf);
         // The same RC4 call that wrapPrvKey uses for encryption is applied to the ciphertext, so
         // recovery relies on RC4 producing the same keystream from the same key.
         new RC4(buf).encrypt(encPrivKey);
         buf = encPrivKey;
      }
      return buf;
   }

   /**
    * Maps a symmetric algorithm name, compared case-insensitively, to the number passed to the
    * device: SM1 gives 257 and SM4 gives 1025. Any other name, including null, throws
    * CryptoException.
    */
   private static int getSymAlgId(String alg) throws CryptoException {
      int algId = 0;
      if ("SM1".equalsIgnoreCase(alg))
         algId = 257;
      else if ("SM4".equalsIgnoreCase(alg))
         algId = 1025;
      else {
         throw new CryptoException("kek alg [" + alg + "] NOT support");
      }
      return algId;
   }

   /**
    * Wraps privKey for the holder of the private key that matches the external publicKey. It
    * returns the encrypted private key and the wrapped key-encryption key together. For an EC or
    * SM2 key, the device generates a 16-byte session key under that public key and encrypts
    * privKey with alg. For an RSA key, a 16-byte key is made in Java, used by symEnc, and
    * RSA-encrypted with PKCS#1 padding. Any other key algorithm throws.
    */
   public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] privKey, PublicKey publicKey, String alg) throws CryptoException {
      int keyLength = 16;
      byte[] encPrivKey = (byte[])null;
      byte[] encUserKEK = (byte[])null;
      String pubAlg = publicKey.getAlgorithm();

      // getAlgorithm may report the EC OID string or a name, so both forms are accepted.
      if ((pubAlg.equals("1.2.840.10045.2.1")) || (pubAlg.equalsIgnoreCase("EC")) || (pubAlg.equalsIgnoreCase("EC")) || (pubAlg.equalsIgnoreCase("SM2"))) {
         int algId = getSymAlgId(alg);
         byte[] pubKey = SoftCryptoAndStore.sm2PublicKeyToByte(publicKey);
         ECCrefPublicKey uk = new ECCrefPublicKey.ByReference();
         uk.bits = 256;
         // x is taken from bytes 1 to 32 and y from bytes 33 to 64 of the encoding, skipping its
         // first byte. Each lands in the last 32 bytes of its native field.
         System.arraycopy(pubKey, 1, uk.x, 32, 32);
         System.arraycopy(pubKey, 33, uk.y, 32, 32);
         PointerByReference phSessionHandle = new PointerByReference();
         int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

         if (ret != 0) throw new CryptoException("exception in hsm sm2 wrapPrivKeyByExteralPubKey,open session,ret=0x" + Integer.toHexString(ret));
         ECCCipher.ByReference pEncData = new ECCCipher.ByReference();
         PointerByReference phKeyHandle = new PointerByReference();
         ret =
         MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithEPK_ECC(phSessionHandle.getValue(), keyLength * 8, 132096, uk, pEncData, phKeyHandle);

         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm wrap kek,  sm2 external enc,ret=0x" + Integer.toHexString(ret));
         }

         IntByReference outLength = new IntByReference(0);
         // 10240-byte output buffer for the symmetric ciphertext of privKey.
         ByteBuffer buff = ByteBuffer.allocate(10240);
         ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(phSessionHandle.getValue(), phKeyHandle.getValue(), algId, SM_IV, privKey, privKey.length, buff, outLength);

         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKeyHandle.getValue());
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(ret));
         }
         encPrivKey = new byte[outLength.getValue()];
         buff.get(encPrivKey);
         MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKeyHandle.getValue());
         MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
         // The ECC ciphertext of the session key is repacked into SM2Cipher the same way as in
         // wrapKek, reading coordinates from offset 32.
         SM2Cipher cipher = new SM2Cipher();
         System.arraycopy(pEncData.x, 32, cipher.x, 0, 32);
         System.arraycopy(pEncData.y, 32, cipher.y, 0, 32);
         System.arraycopy(pEncData.M, 0, cipher.M, 0, 32);
         cipher.cLen = pEncData.clength;
         cipher.C = new byte[cipher.cLen];
         System.arraycopy(pEncData.C, 0, cipher.C, 0, cipher.cLen);
         encUserKEK = cipher.getEncode();
      }
      else if ((pubAlg.equals(PKCSObjectIdentifiers.rsaEncryption.getId())) || (pubAlg.equalsIgnoreCase("RSA"))) {
         // The 16-byte key is generated in Java with SecureRandom, not on the device.
         SecureRandom sr = new SecureRandom();
         byte[] userKEK = new byte[keyLength];
         sr.nextBytes(userKEK);
         // With alg RC4 this encrypts privKey in place, so the caller's array changes.
         encPrivKey = symEnc(alg, userKEK, privKey);
         encUserKEK = RSAEncWithPubKey(userKEK, publicKey);
      } else {
         throw new CryptoException(pubAlg + " Not support");
      }
      WrapedEncKeyByUser encKeyByUser = new WrapedEncKeyByUser();
      encKeyByUser.setEncPrivKey(encPrivKey);
      encKeyByUser.setEncUserKek(encUserKEK);
      return encKeyByUser;
   }

   /**
    * Encrypts data with key under the named algorithm. RC4 uses the local RC4 class, which
    * overwrites data, and returns that same array. Any other name serves as both the SecretKeySpec
    * algorithm and the Cipher transformation requested from the provider named INFOSEC. Any
    * failure, including an unknown provider or algorithm, is wrapped in CryptoException.
    */
   private static byte[] symEnc(String alg, byte[] key, byte[] data) throws CryptoException {
      byte[] ret = (byte[])null;
      if (alg.equalsIgnoreCase("RC4")) {
         new RC4(key).encrypt(data);
         ret = data;
      }
      else {
         try {
            SecretKeySpec aesKey = new SecretKeySpec(key, alg);
            Cipher cipher = Cipher.getInstance(alg, "INFOSEC");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, aesKey);
            ret = cipher.doFinal(data);
         } catch (Exception e) {
            throw new CryptoException(e);
         }
      }
      return ret;
   }

   /**
    * Signs plain with the device private key at keyIndex after getting access with password. For
    * SM2 it runs the internal ECC signing on plain and returns the encoded ECCSignature. Otherwise
    * it signs with RSA, using a device algorithm code chosen from signAlg.
    */
   public static byte[] sign(String signAlg, String keyIndex, int mode, char[] password, byte[] plain) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      byte[] buf = new byte[0];
      if (ret != 0) throw new CryptoException("exception in hsm signature,open session,ret=0x" + Integer.toHexString(ret));

      byte[] retDate = (byte[])null;

      if (signAlg.equalsIgnoreCase("SM2")) {
         ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex), new String(password).getBytes(), password.length);
         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm sign,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
         }
         ECCSignature.ByReference pSignature = new ECCSignature.ByReference();
         ret = MyNativeLibrary.INSTANCE.SDF_InternalSign_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), plain, plain.length, pSignature);

         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm  sm2 signature,ret=0x" + Integer.toHexString(ret));
         }
         retDate = pSignature.genEncoded();
      }
      else {
         // RSA keys need the access right at 500 plus keyIndex, while the signing call uses
         // keyIndex itself.
         ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), 500 + Integer.parseInt(keyIndex), new String(password).getBytes(), password.length);

         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm sign,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
         }

         ByteBuffer buff = ByteBuffer.allocate(1024);
         IntByReference outLength = new IntByReference(0);
         // Code 8 is the default. Only when signAlg exactly equals the sha256WithRSAEncryption OID
         // string does it become 14, so a name such as SHA256withRSA stays at 8.
         int alg = 8;
         if (signAlg.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
            alg = 14;
         // The argument order differs from the other calls here: plain.length comes before plain,
         // and outLength before the 1024-byte output buffer.
         ret = MyNativeLibrary.INSTANCE.SDF_Sign_RSA(phSessionHandle.getValue(), alg, Integer.parseInt(keyIndex), 0, (byte[])null, plain.length, plain, outLength, buff);

         if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), 500 + Integer.parseInt(keyIndex));
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
            throw new CryptoException("exception in hsm  rsa signature,ret=0x" + Integer.toHexString(ret));
         }
         retDate = new byte[outLength.getValue()];
         buff.get(retDate);
      }
      // Closes the session on the success path of either branch.
      MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
      return retDate;
   }

   /**
    * Verifies an SM2 signature over origin against the public key bytes pubk on the device. It
    * returns true only for a zero return code. Any non-zero code, whether from a bad signature or
    * a device error, gives false rather than an exception; only a failure to open the session
    * throws.
    */
   public static boolean verify(byte[] origin, byte[] sign, byte[] pubk) throws CryptoException {
      PointerByReference phSessionHandle = new PointerByReference();
      int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

      byte[] buf = new byte[0];
      if (ret != 0) throw new CryptoException("exception in hsm sm2 verify,open session,ret=0x" + Integer.toHexString(ret));

      ECCrefPublicKey pk = new ECCrefPublicKey();
      pk.bits = 256;
      // pubk must hold at least 68 bytes: the first 4 are skipped, x is bytes 4 to 35 and y bytes
      // 36 to 67, each placed in the last 32 bytes of its native field.
      System.arraycopy(pubk, 4, pk.x, 32, 32);
      System.arraycopy(pubk, 36, pk.y, 32, 32);
      ECCSignature sig = new ECCSignature();
      // sign is read as 64 raw bytes, r followed by s, and each half fills the last 32 bytes of
      // its native field.
      System.arraycopy(sign, 0, sig.r, 32, 32);
      System.arraycopy(sign, 32, sig.s, 32, 32);
      // origin is passed as given, together with its length.
      ret = MyNativeLibrary.INSTANCE.SDF_ExternalVerify_ECC(phSessionHandle.getValue(), 131328, pk, origin, origin.length, sig);

      MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
      if (ret == 0)
         return true;
      return false;
   }

   /**
    * Encrypts data with an RSA public key using RSA/ECB/PKCS1Padding from the INFOSEC provider in
    * encrypt mode. data must therefore fit one block: at most the modulus length minus 11 bytes,
    * so 117 for a 1024-bit key. Any failure is wrapped in CryptoException.
    */
   public static byte[] RSAEncWithPubKey(byte[] data, PublicKey publickey) throws CryptoException {
      byte[] ret = (byte[])null;
      try {
         Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "INFOSEC");
         cipher.init(1, publickey);
         // The data goes in through update, and the ciphertext is taken from doFinal alone.
         cipher.update(data);
         ret = cipher.doFinal();
      } catch (Exception e) {
         throw new CryptoException(e);
      }
      return ret;
   }
}
