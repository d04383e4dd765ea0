package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Stand-in for the crypto library's X.509 certificate (cfca.sadk), parsed with BouncyCastle's
 * ASN.1 classes.
 */
public class X509Cert {
    private final byte[] encoding;
    private final Certificate certificate;

    public X509Cert(byte[] encoding) throws PKIException {
        try {
            this.certificate = Certificate.getInstance(encoding);
            this.encoding = encoding.clone();
        } catch (IllegalArgumentException e) {
            throw new PKIException("not an X.509 certificate", e);
        }
    }

    public byte[] getEncoded() {
        return encoding.clone();
    }

    /** An SM2PublicKey for an EC key, else an RSA key. */
    public PublicKey getPublicKey() throws PKIException {
        SubjectPublicKeyInfo info = certificate.getSubjectPublicKeyInfo();
        try {
            if (X9ObjectIdentifiers.id_ecPublicKey.equals(info.getAlgorithm().getAlgorithm())) {
                return new SM2PublicKey(info.getEncoded());
            }
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getEncoded()));
        } catch (IOException | GeneralSecurityException e) {
            throw new PKIException("unsupported public key", e);
        }
    }

    /** How PKCS#7 signer and recipient infos name this certificate. */
    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return new IssuerAndSerialNumber(certificate);
    }
}
