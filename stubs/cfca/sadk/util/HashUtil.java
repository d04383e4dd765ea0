package cfca.sadk.util;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the crypto library's SM2 message hashes (cfca.sadk), computed with BouncyCastle's
 * SM3.
 */
public final class HashUtil {
    private static final X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");

    /**
     * SM3(Z || data), with Z = SM3(ENTL || userId || a || b || xG || yG || xA || yA) on the SM2
     * curve, ENTL being the bit length of userId in two bytes.
     */
    public static byte[] SM2HashMessageByBCWithZValue(byte[] userId, byte[] data, BigInteger pubX, BigInteger pubY) {
        SM3Digest digest = new SM3Digest();
        int entl = userId.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(userId, 0, userId.length);
        BigInteger[] values = {sm2.getCurve().getA().toBigInteger(), sm2.getCurve().getB().toBigInteger(),
                sm2.getG().getAffineXCoord().toBigInteger(), sm2.getG().getAffineYCoord().toBigInteger(), pubX, pubY};
        for (BigInteger value : values) {
            byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
            digest.update(bytes, 0, bytes.length);
        }
        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        digest.update(z, 0, z.length);
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }

    /** SM3(data). */
    public static byte[] SM2HashMessageByBCWithoutZValue(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
