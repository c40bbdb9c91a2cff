package cn.com.brivotia.netcert.framework.crypto.impl.gm;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4分组密码算法（GB/T 32907），ECB和CBC模式。
 * <p>
 * The key and the CBC IV are 16 bytes. With pad set, the data is padded PKCS#7 style (1 to 16
 * bytes, each the pad length) before encryption and the padding is checked and removed after
 * decryption. Without it, encryption fills a last partial block with zero bytes (none when the
 * data is a whole number of blocks), and decryption takes whole blocks and gives them all back,
 * the zero fill included: the keys wrapped this way (a 64-byte SM2 private key, a DER-encoded RSA
 * private key) carry their own length. Bad key, IV or ciphertext lengths and bad padding throw
 * IllegalArgumentException.
 */
public class SM4Impl {
    /**
     * The SM4 key, the CBC IV and the block are all 16 bytes, so one constant checks each.
     */
    private static final int BLOCK_SIZE = 16;

    public SM4Impl() {
    }

    /**
     * ECB模式加密。
     * 
     * @param in
     *            明文。
     * @param key
     *            密钥，16字节。
     * @param pad
     *            是否填充。
     * @return 密文。
     */
    public byte[] sm4_ecb_encrypt(byte[] in, byte[] key, boolean pad) {
        // A new engine per call keeps calls on one instance independent of each other.
        return process(new SM4Engine(), true, checkKey(key), in, pad);
    }

    /**
     * ECB模式解密。
     * 
     * @param in
     *            密文。
     * @param key
     *            密钥，16字节。
     * @param pad
     *            是否去除填充。
     * @return 明文。
     */
    public byte[] sm4_ecb_decrypt(byte[] in, byte[] key, boolean pad) {
        return process(new SM4Engine(), false, checkKey(key), in, pad);
    }

    /**
     * CBC模式加密。
     * 
     * @param in
     *            明文。
     * @param key
     *            密钥，16字节。
     * @param iv
     *            初始向量，16字节。
     * @param pad
     *            是否填充。
     * @return 密文。
     */
    public byte[] sm4_cbc_encrypt(byte[] in, byte[] key, byte[] iv, boolean pad) {
        return process(CBCBlockCipher.newInstance(new SM4Engine()), true,
                new ParametersWithIV(checkKey(key), checkIv(iv)), in, pad);
    }

    /**
     * CBC模式解密。
     * 
     * @param in
     *            密文。
     * @param key
     *            密钥，16字节。
     * @param iv
     *            初始向量，16字节。
     * @param pad
     *            是否去除填充。
     * @return 明文。
     */
    public byte[] sm4_cbc_decrypt(byte[] in, byte[] key, byte[] iv, boolean pad) {
        return process(CBCBlockCipher.newInstance(new SM4Engine()), false,
                new ParametersWithIV(checkKey(key), checkIv(iv)), in, pad);
    }

    private static KeyParameter checkKey(byte[] key) {
        if (key == null || key.length != BLOCK_SIZE) {
            throw new IllegalArgumentException("SM4 key must be 16 bytes");
        }
        return new KeyParameter(key);
    }

    private static byte[] checkIv(byte[] iv) {
        if (iv == null || iv.length != BLOCK_SIZE) {
            throw new IllegalArgumentException("SM4 CBC IV must be 16 bytes");
        }
        return iv;
    }

    private static byte[] process(BlockCipher cipher, boolean encrypt, CipherParameters params,
            byte[] in, boolean pad) {
        if (in == null) {
            throw new IllegalArgumentException("SM4 input is null");
        }
        // Decryption needs whole blocks in both modes, with or without padding.
        if (!encrypt && in.length % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException("SM4 ciphertext is not a multiple of 16 bytes");
        }
        if (encrypt && !pad && in.length % BLOCK_SIZE != 0) {
            // Zero fill: 20 bytes become (20 / 16 + 1) * 16 = 32, with 12 zero bytes added.
            byte[] filled = new byte[(in.length / BLOCK_SIZE + 1) * BLOCK_SIZE];
            System.arraycopy(in, 0, filled, 0, in.length);
            in = filled;
        }
        // A padded ciphertext needs at least the pad block, so an empty one is rejected; an empty
        // unpadded one decrypts to an empty array.
        if (pad && !encrypt && in.length == 0) {
            throw new IllegalArgumentException("SM4 padded input is empty");
        }
        BufferedBlockCipher c = pad ? new PaddedBufferedBlockCipher(cipher, new PKCS7Padding())
                : new DefaultBufferedBlockCipher(cipher);
        c.init(encrypt, params);
        // getOutputSize is an upper bound: once padding is removed the real length is shorter,
        // hence the trim below.
        byte[] out = new byte[c.getOutputSize(in.length)];
        try {
            int len = c.processBytes(in, 0, in.length, out, 0);
            len += c.doFinal(out, len);
            // When no padding was removed the buffer is already exact and is returned as is.
            if (len == out.length) {
                return out;
            }
            byte[] r = new byte[len];
            System.arraycopy(out, 0, r, 0, len);
            return r;
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("SM4 padding is corrupted", e);
        }
    }
}
