package cfca.sadk.algorithm.sm2;

import cfca.sadk.algorithm.common.PKIException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Stand-in for the crypto library's SM2 public key (cfca.sadk), built from a public key's X.509
 * encoding with BouncyCastle.
 */
public class SM2PublicKey implements PublicKey {
    private static final long serialVersionUID = 1L;

    private final byte[] encoded;
    private final BigInteger pubX;
    private final BigInteger pubY;

    public SM2PublicKey(byte[] encoded) throws PKIException {
        try {
            ECPoint q = ((ECPublicKeyParameters) PublicKeyFactory.createKey(encoded)).getQ().normalize();
            this.encoded = encoded.clone();
            this.pubX = q.getAffineXCoord().toBigInteger();
            this.pubY = q.getAffineYCoord().toBigInteger();
        } catch (IOException | ClassCastException | IllegalArgumentException e) {
            throw new PKIException("not an SM2 public key", e);
        }
    }

    public BigInteger getPubX_Int() {
        return pubX;
    }

    public BigInteger getPubY_Int() {
        return pubY;
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public String toString() {
        return "SM2PublicKey[x=" + pubX.toString(16) + ", y=" + pubY.toString(16) + "]";
    }
}
