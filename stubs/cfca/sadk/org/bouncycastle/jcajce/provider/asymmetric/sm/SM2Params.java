package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the crypto library's SM2 parameters (its own copy of BouncyCastle, cfca.sadk).
 */
public final class SM2Params {
    /** The SM2 default user id, the 16 ASCII bytes "1234567812345678". */
    public static byte[] getDefaultuserid() {
        return "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    }
}
