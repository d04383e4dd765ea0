package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.FileHelper;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Stand-in for the crypto library's signing utility (cfca.sadk): PKCS#1 signatures and PKCS#7
 * SignedData, built with BouncyCastle's ASN.1 classes, every signature computed and checked
 * through the session that the caller passes. Results are Base64 of DER.
 */
public class Signature {
    /** Signature algorithm names, the OIDs that name them in a SignerInfo, and their digests. */
    private static final String[] names = {"sm3WithSM2Encryption", "sha1WithRSAEncryption", "sha256WithRSAEncryption"};
    private static final ASN1ObjectIdentifier[] signatureOids = {GMObjectIdentifiers.sm2sign_with_sm3,
            PKCSObjectIdentifiers.sha1WithRSAEncryption, PKCSObjectIdentifiers.sha256WithRSAEncryption};
    private static final ASN1ObjectIdentifier[] digestOids = {GMObjectIdentifiers.sm3, OIWObjectIdentifiers.idSHA1,
            NISTObjectIdentifiers.id_sha256};

    public byte[] p1SignMessage(String alg, byte[] data, PrivateKey privateKey, Session session) throws PKIException {
        return Base64.encode(session.sign(new Mechanism(alg), privateKey, data));
    }

    public boolean p1VerifyMessage(String alg, byte[] data, byte[] base64Signature, PublicKey publicKey, Session session) throws PKIException {
        return session.verify(new Mechanism(alg), publicKey, data, Base64.decode(base64Signature));
    }

    public byte[] p7SignMessageAttach(String alg, byte[] data, PrivateKey privateKey, X509Cert signerCert, Session session) throws PKIException {
        return p7Sign(alg, data, true, privateKey, signerCert, session);
    }

    public boolean p7VerifyMessageAttach(byte[] base64P7, Session session) throws PKIException {
        SignedData signedData = parse(base64P7);
        return p7Verify(signedData, content(signedData), session);
    }

    public byte[] p7SignMessageDetach(String alg, byte[] data, PrivateKey privateKey, X509Cert signerCert, Session session) throws PKIException {
        return p7Sign(alg, data, false, privateKey, signerCert, session);
    }

    public boolean p7VerifyMessageDetach(byte[] data, byte[] base64P7, Session session) throws PKIException {
        return p7Verify(parse(base64P7), data, session);
    }

    public void p7SignFileAttach(String alg, String sourceFile, String signedFile, PrivateKey privateKey, X509Cert signerCert, Session session) throws PKIException, IOException {
        FileHelper.write(signedFile, p7SignMessageAttach(alg, FileHelper.read(sourceFile), privateKey, signerCert, session));
    }

    /** Checks an attached P7 file and, when it holds, writes the signed content to outSourceFile. */
    public boolean p7VerifyFileAttach(String signedFile, String outSourceFile, Session session) throws PKIException, IOException {
        SignedData signedData = parse(FileHelper.read(signedFile));
        byte[] content = content(signedData);
        boolean verified = p7Verify(signedData, content, session);
        if (verified) {
            FileHelper.write(outSourceFile, content);
        }
        return verified;
    }

    public byte[] p7SignFileDetach(String alg, String sourceFile, PrivateKey privateKey, X509Cert signerCert, Session session) throws PKIException, IOException {
        return p7SignMessageDetach(alg, FileHelper.read(sourceFile), privateKey, signerCert, session);
    }

    public boolean p7VerifyFileDetach(String sourceFile, byte[] base64P7, Session session) throws PKIException, IOException {
        return p7VerifyMessageDetach(FileHelper.read(sourceFile), base64P7, session);
    }

    /** SignedData with the signer's certificate and one SignerInfo, the data inside when attached. */
    private static byte[] p7Sign(String alg, byte[] data, boolean attach, PrivateKey privateKey, X509Cert signerCert, Session session) throws PKIException {
        int index = Arrays.asList(names).indexOf(alg);
        if (index < 0) {
            throw new PKIException("unsupported signature algorithm: " + alg);
        }
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(digestOids[index]);
        byte[] signature = session.sign(new Mechanism(alg), privateKey, data);
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(signerCert.getIssuerAndSerialNumber()), digestAlgorithm,
                (ASN1Set) null, new AlgorithmIdentifier(signatureOids[index]), new DEROctetString(signature), (ASN1Set) null);
        ContentInfo content = new ContentInfo(CMSObjectIdentifiers.data, attach ? new DEROctetString(data) : null);
        SignedData signedData = new SignedData(new DERSet(digestAlgorithm), content,
                new DERSet(Certificate.getInstance(signerCert.getEncoded())), null, new DERSet(signerInfo));
        try {
            return Base64.encode(new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new PKIException("PKCS#7 encoding failed", e);
        }
    }

    /** Checks the first SignerInfo over data with the first certificate inside. */
    private static boolean p7Verify(SignedData signedData, byte[] data, Session session) throws PKIException {
        SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        int index = Arrays.asList(signatureOids).indexOf(signerInfo.getDigestEncryptionAlgorithm().getAlgorithm());
        if (index < 0) {
            throw new PKIException("unsupported signature algorithm: " + signerInfo.getDigestEncryptionAlgorithm().getAlgorithm());
        }
        X509Cert signerCert;
        try {
            signerCert = new X509Cert(signedData.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new PKIException("PKCS#7 certificate encoding failed", e);
        }
        return session.verify(new Mechanism(names[index]), signerCert.getPublicKey(), data, signerInfo.getEncryptedDigest().getOctets());
    }

    private static SignedData parse(byte[] base64P7) throws PKIException {
        try {
            return SignedData.getInstance(ContentInfo.getInstance(Base64.decode(base64P7)).getContent());
        } catch (RuntimeException e) {
            throw new PKIException("not a PKCS#7 SignedData", e);
        }
    }

    private static byte[] content(SignedData signedData) throws PKIException {
        ASN1OctetString content = ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent());
        if (content == null) {
            throw new PKIException("PKCS#7 SignedData holds no content");
        }
        return content.getOctets();
    }
}
