package cfca.sadk.org.bouncycastle.util.encoders;

/**
 * Stand-in for the crypto library's Hex encoder (its own copy of BouncyCastle, cfca.sadk), handing
 * on to BouncyCastle's.
 */
public final class Hex {
    public static byte[] encode(byte[] data, int off, int length) {
        return org.bouncycastle.util.encoders.Hex.encode(data, off, length);
    }
}
