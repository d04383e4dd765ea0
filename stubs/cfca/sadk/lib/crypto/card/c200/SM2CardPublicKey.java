package cfca.sadk.lib.crypto.card.c200;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;

import java.math.BigInteger;

/**
 * Stand-in for the crypto card's SM2 public key (cfca.sadk, JCARD_LIB): the public half of a key
 * pair made by the card stand-in.
 */
public class SM2CardPublicKey extends SM2PublicKey {
    private static final long serialVersionUID = 1L;

    public SM2CardPublicKey(byte[] encoded) throws PKIException {
        super(encoded);
    }

    public BigInteger getPubXByInt() {
        return getPubX_Int();
    }

    public BigInteger getPubYByInt() {
        return getPubY_Int();
    }
}
