/*
 * Builds X.509 test certificates whose signature comes from a crypto Session rather than from
 * BouncyCastle's own signers. BouncyCastle's certificate builder writes the DER to-be-signed bytes
 * into the ContentSigner's stream, then asks it once for the signature. That signer passes the
 * collected bytes to session.sign with the issuer key, and the finished certificate is re-parsed
 * as an X509Cert.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

/**
 * Test certificates for the perf programs.
 */
public final class TestExt {
    /**
     * Builds a certificate for subjectKey, valid for a year, signed with issuerKey through the
     * session (sm3WithSM2Encryption for an SM2 key, sha256WithRSAEncryption for RSA), so that a
     * card key signs on the card. The serial number is random, so envelopes tell certificates of
     * the same name apart.
     */
    public static X509Cert buildX509CertGenerator(final PrivateKey issuerKey, PublicKey subjectKey, final Session session) throws PKIException, IOException {
        // Only the exact algorithm name "RSA" takes the RSA branch; every other issuer key gets
        // the SM2 mechanism and identifier.
        final boolean rsa = "RSA".equals(issuerKey.getAlgorithm());
        final String signAlg = rsa ? "sha256WithRSAEncryption" : "sm3WithSM2Encryption";
        // The identifier written into the certificate must name the same algorithm as the
        // mechanism handed to session.sign. The RSA identifier carries an explicit NULL parameter,
        // and the SM2 one carries none.
        final AlgorithmIdentifier signAlgId = rsa
                ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
                : new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);

        // Issuer and subject carry this one name, whichever keys are passed.
        X500Name name = new X500Name("CN=cardLink perf test");
        long now = System.currentTimeMillis();
        // The serial is 64 random bits, so it is never negative. The 365L keeps the validity
        // arithmetic in long: 365 × 24 × 3600 × 1000 is 31,536,000,000 ms, which would overflow an
        // int.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
                new Date(now), new Date(now + 365L * 24 * 3600 * 1000), name, SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded()));

        // The stream belongs to this signer instance and is never reset, so a signer serves one
        // certificate only; a second build would append another TBS after the first.
        ContentSigner signer = new ContentSigner() {
            final ByteArrayOutputStream tbsCertificate = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return signAlgId;
            }

            public OutputStream getOutputStream() {
                return tbsCertificate;
            }

            public byte[] getSignature() {
                try {
                    // The whole TBS encoding is passed unhashed, because the mechanism names both
                    // the hash and the signature. The checked PKIException is wrapped because
                    // getSignature cannot throw one.
                    return session.sign(new Mechanism(signAlg), issuerKey, tbsCertificate.toByteArray());
                } catch (PKIException e) {
                    throw new RuntimeOperatorException("certificate signing failed", e);
                }
            }
        };
        return new X509Cert(builder.build(signer).getEncoded());
    }
}
