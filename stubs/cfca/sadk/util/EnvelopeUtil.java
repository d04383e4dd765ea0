package cfca.sadk.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.FileHelper;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Stand-in for the crypto library's digital envelopes (cfca.sadk): PKCS#7 EnvelopedData built
 * with BouncyCastle's ASN.1 classes. The content and the content key are encrypted and decrypted
 * through the session that the caller passes. Envelopes are Base64 of DER.
 */
public final class EnvelopeUtil {
    /** Symmetric algorithm names, their OIDs, and their key and IV lengths. */
    private static final String[] names = {"SM4/CBC/PKCS7Padding", "DESede/CBC/PKCS7Padding"};
    private static final ASN1ObjectIdentifier[] oids = {GMObjectIdentifiers.sms4_cbc, PKCSObjectIdentifiers.des_EDE3_CBC};
    private static final int[] keyLengths = {16, 24};
    private static final int[] ivLengths = {16, 8};

    private static final SecureRandom random = new SecureRandom();

    /** A fresh content key and IV; the key is encrypted to each receiver's SM2 or RSA public key. */
    public static byte[] envelopeMessage(byte[] data, String symmetricAlgorithm, X509Cert[] receivers, Session session) throws PKIException {
        int index = Arrays.asList(names).indexOf(symmetricAlgorithm);
        if (index < 0) {
            throw new PKIException("unsupported symmetric algorithm: " + symmetricAlgorithm);
        }
        byte[] key = new byte[keyLengths[index]];
        byte[] iv = new byte[ivLengths[index]];
        random.nextBytes(key);
        random.nextBytes(iv);
        byte[] encrypted = session.encrypt(new Mechanism(symmetricAlgorithm, new CBCParam(iv)), secretKey(symmetricAlgorithm, key), data);

        ASN1EncodableVector recipients = new ASN1EncodableVector();
        for (X509Cert receiver : receivers) {
            PublicKey publicKey = receiver.getPublicKey();
            ASN1ObjectIdentifier keyAlgorithm = "RSA".equals(publicKey.getAlgorithm()) ? PKCSObjectIdentifiers.rsaEncryption : GMObjectIdentifiers.sm2encrypt;
            byte[] encryptedKey = session.encrypt(new Mechanism(publicKey.getAlgorithm()), publicKey, key);
            recipients.add(new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(receiver.getIssuerAndSerialNumber()),
                    new AlgorithmIdentifier(keyAlgorithm), new DEROctetString(encryptedKey))));
        }
        EncryptedContentInfo content = new EncryptedContentInfo(CMSObjectIdentifiers.data,
                new AlgorithmIdentifier(oids[index], new DEROctetString(iv)), new DEROctetString(encrypted));
        EnvelopedData envelopedData = new EnvelopedData(null, new DERSet(recipients), content, (ASN1Set) null);
        try {
            return Base64.encode(new ContentInfo(CMSObjectIdentifiers.envelopedData, envelopedData).getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new PKIException("PKCS#7 encoding failed", e);
        }
    }

    /** Opens the envelope with the content key of the recipient named by recipientCert. */
    public static byte[] openEvelopedMessage(byte[] base64Envelope, PrivateKey privateKey, X509Cert recipientCert, Session session) throws PKIException {
        EnvelopedData envelopedData;
        try {
            envelopedData = EnvelopedData.getInstance(ContentInfo.getInstance(Base64.decode(base64Envelope)).getContent());
        } catch (RuntimeException e) {
            throw new PKIException("not a PKCS#7 EnvelopedData", e);
        }
        IssuerAndSerialNumber recipientId = recipientCert.getIssuerAndSerialNumber();
        for (ASN1Encodable element : envelopedData.getRecipientInfos()) {
            KeyTransRecipientInfo recipient = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(element).getInfo());
            if (recipientId.equals(recipient.getRecipientIdentifier().getId())) {
                String keyMechanism = PKCSObjectIdentifiers.rsaEncryption.equals(recipient.getKeyEncryptionAlgorithm().getAlgorithm()) ? "RSA" : "SM2";
                byte[] key = session.decrypt(new Mechanism(keyMechanism), privateKey, recipient.getEncryptedKey().getOctets());

                EncryptedContentInfo content = envelopedData.getEncryptedContentInfo();
                AlgorithmIdentifier algorithm = content.getContentEncryptionAlgorithm();
                int index = Arrays.asList(oids).indexOf(algorithm.getAlgorithm());
                if (index < 0) {
                    throw new PKIException("unsupported symmetric algorithm: " + algorithm.getAlgorithm());
                }
                byte[] iv = ASN1OctetString.getInstance(algorithm.getParameters()).getOctets();
                return session.decrypt(new Mechanism(names[index], new CBCParam(iv)), secretKey(names[index], key),
                        content.getEncryptedContent().getOctets());
            }
        }
        throw new PKIException("no recipient of the envelope matches the certificate");
    }

    public static void envelopeFile(String sourceFile, String envelopeFile, String symmetricAlgorithm, X509Cert[] receivers, Session session) throws PKIException, IOException {
        FileHelper.write(envelopeFile, envelopeMessage(FileHelper.read(sourceFile), symmetricAlgorithm, receivers, session));
    }

    public static void openEnvelopedFile(String envelopeFile, String outFile, PrivateKey privateKey, X509Cert recipientCert, Session session) throws PKIException, IOException {
        FileHelper.write(outFile, openEvelopedMessage(FileHelper.read(envelopeFile), privateKey, recipientCert, session));
    }

    /** "SM4/CBC/PKCS7Padding" gives an "SM4" key. */
    private static SecretKeySpec secretKey(String symmetricAlgorithm, byte[] key) {
        return new SecretKeySpec(key, symmetricAlgorithm.substring(0, symmetricAlgorithm.indexOf('/')));
    }
}
