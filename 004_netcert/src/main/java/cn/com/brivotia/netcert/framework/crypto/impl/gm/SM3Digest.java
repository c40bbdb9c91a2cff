package cn.com.brivotia.netcert.framework.crypto.impl.gm;

/**
 * SM3密码杂凑算法（GB/T 32905），输出32字节。
 * <p>
 * A thin wrapper over BouncyCastle's SM3 digest: feed the data with update, then digest writes
 * the 32-byte hash and leaves the digest reset for the next message.
 */
public class SM3Digest {
    /**
     * 杂凑值长度，字节。
     */
    private static final int DIGEST_SIZE = 32;

    /**
     * The running state lives here, so one instance hashes one message at a time.
     */
    private final org.bouncycastle.crypto.digests.SM3Digest md =
            new org.bouncycastle.crypto.digests.SM3Digest();

    public SM3Digest() {
    }

    /**
     * 输入数据。
     * 
     * @param in
     *            全部输入。
     */
    public void update(byte[] in) {
        md.update(in, 0, in.length);
    }

    /**
     * 输入数据。
     * 
     * @param in
     *            数据。
     * @param off
     *            起始位置。
     * @param len
     *            长度。
     */
    public void update(byte[] in, int off, int len) {
        md.update(in, off, len);
    }

    /**
     * 取得杂凑值，然后复位。
     * 
     * @param out
     *            至少32字节，杂凑值写在开头。
     */
    public void digest(byte[] out) {
        // Checked before doFinal, so a short buffer throws while the data already fed stays in the
        // digest.
        if (out.length < DIGEST_SIZE) {
            throw new IllegalArgumentException("SM3 output buffer shorter than 32 bytes");
        }
        md.doFinal(out, 0);
    }

    /**
     * 复位，丢弃已输入的数据。
     */
    public void reset() {
        md.reset();
    }
}
