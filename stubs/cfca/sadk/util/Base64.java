package cfca.sadk.util;

/**
 * Stand-in for the crypto library's Base64 codec (cfca.sadk), handing on to BouncyCastle's.
 */
public final class Base64 {
    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static byte[] decode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
