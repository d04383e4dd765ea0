package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Stand-in for the crypto library's session (cfca.sadk): the operations of one device or software
 * library. One session serves many threads at once.
 */
public interface Session {
    KeyPair generateKeyPair(Mechanism mechanism, int keySize) throws PKIException;

    byte[] sign(Mechanism mechanism, PrivateKey privateKey, byte[] data) throws PKIException;

    boolean verify(Mechanism mechanism, PublicKey publicKey, byte[] data, byte[] signature) throws PKIException;

    byte[] signByHash(Mechanism mechanism, PrivateKey privateKey, byte[] hash) throws PKIException;

    boolean verifyByHash(Mechanism mechanism, PublicKey publicKey, byte[] hash, byte[] signature) throws PKIException;

    byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;

    byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;
}
