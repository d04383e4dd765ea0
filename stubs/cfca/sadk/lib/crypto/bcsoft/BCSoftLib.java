package cfca.sadk.lib.crypto.bcsoft;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.util.HashUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the crypto library's software session (cfca.sadk, JSOFT_LIB and the native library
 * JNISOFT_LIB). Every operation is computed with BouncyCastle, and no cipher, signature or digest
 * state is shared between calls. Keys of any session are taken through their standard encodings.
 */
public class BCSoftLib implements Session {
    private static final BCSoftLib instance = new BCSoftLib();
    private static final Provider provider = new BouncyCastleProvider();
    private static final ECDomainParameters sm2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final SecureRandom random = new SecureRandom();

    public static BCSoftLib INSTANCE() {
        return instance;
    }

    @Override
    public KeyPair generateKeyPair(Mechanism mechanism, int keySize) throws PKIException {
        try {
            KeyPairGenerator generator;
            if ("RSA".equals(mechanism.getMechanismType())) {
                generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize, random);
            } else if ("SM2".equals(mechanism.getMechanismType())) {
                // A size of 0 or 256 both mean the SM2 curve.
                generator = KeyPairGenerator.getInstance("EC", provider);
                generator.initialize(new ECGenParameterSpec("sm2p256v1"), random);
            } else {
                throw new PKIException("unsupported key pair mechanism: " + mechanism.getMechanismType());
            }
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new PKIException("key pair generation failed", e);
        }
    }

    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey privateKey, byte[] data) throws PKIException {
        if (isSM2Signature(mechanism)) {
            ECPrivateKeyParameters key = sm2PrivateKey(privateKey);
            ECPoint q = sm2.getG().multiply(key.getD()).normalize();
            return sm2Sign(key.getD(), zHash(q, data));
        }
        try {
            java.security.Signature signature = java.security.Signature.getInstance(rsaSignature(mechanism));
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new PKIException("signing failed", e);
        }
    }

    @Override
    public boolean verify(Mechanism mechanism, PublicKey publicKey, byte[] data, byte[] signature) throws PKIException {
        if (isSM2Signature(mechanism)) {
            ECPoint q = sm2PublicKey(publicKey).getQ().normalize();
            return sm2Verify(q, zHash(q, data), signature);
        }
        try {
            java.security.Signature verifier = java.security.Signature.getInstance(rsaSignature(mechanism));
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (java.security.SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new PKIException("verifying failed", e);
        }
    }

    @Override
    public byte[] signByHash(Mechanism mechanism, PrivateKey privateKey, byte[] hash) throws PKIException {
        if (!isSM2Signature(mechanism)) {
            throw new PKIException("unsupported hash signing mechanism: " + mechanism.getMechanismType());
        }
        return sm2Sign(sm2PrivateKey(privateKey).getD(), hash);
    }

    @Override
    public boolean verifyByHash(Mechanism mechanism, PublicKey publicKey, byte[] hash, byte[] signature) throws PKIException {
        if (!isSM2Signature(mechanism)) {
            throw new PKIException("unsupported hash verifying mechanism: " + mechanism.getMechanismType());
        }
        return sm2Verify(sm2PublicKey(publicKey).getQ(), hash, signature);
    }

    @Override
    public byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        if ("SM2".equals(mechanism.getMechanismType())) {
            return sm2Cipher(true, new ParametersWithRandom(sm2PublicKey((PublicKey) key), random), data);
        }
        return cipher(Cipher.ENCRYPT_MODE, mechanism, key, data);
    }

    @Override
    public byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        if ("SM2".equals(mechanism.getMechanismType())) {
            return sm2Cipher(false, sm2PrivateKey((PrivateKey) key), data);
        }
        return cipher(Cipher.DECRYPT_MODE, mechanism, key, data);
    }

    @Override
    public String toString() {
        return "BCSoftLib";
    }

    private static boolean isSM2Signature(Mechanism mechanism) {
        return "sm3WithSM2Encryption".equals(mechanism.getMechanismType());
    }

    private static String rsaSignature(Mechanism mechanism) throws PKIException {
        if ("sha1WithRSAEncryption".equals(mechanism.getMechanismType())) {
            return "SHA1withRSA";
        }
        if ("sha256WithRSAEncryption".equals(mechanism.getMechanismType())) {
            return "SHA256withRSA";
        }
        throw new PKIException("unsupported signing mechanism: " + mechanism.getMechanismType());
    }

    private static byte[] zHash(ECPoint q, byte[] data) {
        return HashUtil.SM2HashMessageByBCWithZValue(SM2Params.getDefaultuserid(), data,
                q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
    }

    /** SM2 signature of e = hash: r = (e + x1) mod n, s = (1 + d)^-1 (k - r d) mod n, DER encoded. */
    private static byte[] sm2Sign(BigInteger d, byte[] hash) throws PKIException {
        BigInteger n = sm2.getN();
        BigInteger e = new BigInteger(1, hash);
        BigInteger dInverse = d.add(BigInteger.ONE).modInverse(n);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger x1 = sm2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = dInverse.multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                try {
                    return StandardDSAEncoding.INSTANCE.encode(n, r, s);
                } catch (IOException ex) {
                    throw new PKIException("signature encoding failed", ex);
                }
            }
        }
    }

    /** Checks an SM2 signature of e = hash: with t = r + s, (e + x1(sG + tQ)) mod n must be r. */
    private static boolean sm2Verify(ECPoint q, byte[] hash, byte[] signature) {
        BigInteger n = sm2.getN();
        BigInteger[] rs;
        try {
            rs = StandardDSAEncoding.INSTANCE.decode(n, signature);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        BigInteger t = rs[0].add(rs[1]).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(sm2.getG(), rs[1], q, t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger e = new BigInteger(1, hash);
        return e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(rs[0]);
    }

    private static byte[] sm2Cipher(boolean forEncryption, org.bouncycastle.crypto.CipherParameters key, byte[] data) throws PKIException {
        SM2Engine engine = new SM2Engine();
        engine.init(forEncryption, key);
        try {
            return engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new PKIException("SM2 decryption failed", e);
        }
    }

    /** RSA with PKCS#1 padding, or a symmetric "name/CBC/PKCS7Padding" with its CBCParam. */
    private static byte[] cipher(int mode, Mechanism mechanism, Key key, byte[] data) throws PKIException {
        try {
            Cipher cipher;
            if ("RSA".equals(mechanism.getMechanismType())) {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(mode, key, random);
            } else {
                cipher = Cipher.getInstance(mechanism.getMechanismType(), provider);
                cipher.init(mode, key, new IvParameterSpec(((CBCParam) mechanism.getParam()).getIv()));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new PKIException("cipher " + mechanism.getMechanismType() + " failed", e);
        }
    }

    private static ECPublicKeyParameters sm2PublicKey(PublicKey publicKey) throws PKIException {
        try {
            return (ECPublicKeyParameters) PublicKeyFactory.createKey(publicKey.getEncoded());
        } catch (IOException | ClassCastException | IllegalArgumentException e) {
            throw new PKIException("not an SM2 public key", e);
        }
    }

    private static ECPrivateKeyParameters sm2PrivateKey(PrivateKey privateKey) throws PKIException {
        try {
            return (ECPrivateKeyParameters) PrivateKeyFactory.createKey(privateKey.getEncoded());
        } catch (IOException | ClassCastException | IllegalArgumentException e) {
            throw new PKIException("not an SM2 private key", e);
        }
    }
}
