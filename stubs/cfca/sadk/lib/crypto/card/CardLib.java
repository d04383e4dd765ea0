package cfca.sadk.lib.crypto.card;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.c200.SM2CardPublicKey;

import java.security.KeyPair;

/**
 * Stand-in for the crypto card's session (cfca.sadk, JCARD_LIB, and the hardware device JHARD_LIB).
 * No card can be had here: it does the same work in software, and its SM2 key pairs carry an
 * SM2CardPublicKey. The config file belongs to the card's driver and is not read.
 */
public class CardLib extends BCSoftLib {
    private final String configFile;

    public CardLib(String configFile) {
        this.configFile = configFile;
    }

    @Override
    public KeyPair generateKeyPair(Mechanism mechanism, int keySize) throws PKIException {
        KeyPair keypair = super.generateKeyPair(mechanism, keySize);
        if ("SM2".equals(mechanism.getMechanismType())) {
            return new KeyPair(new SM2CardPublicKey(keypair.getPublic().getEncoded()), keypair.getPrivate());
        }
        return keypair;
    }

    @Override
    public String toString() {
        return "CardLib[" + configFile + "]";
    }
}
