package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardLib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the crypto library's device registry (cfca.sadk). JCARD_LIB and JHARD_LIB open the
 * device stand-in (CardLib); JSOFT_LIB and JNISOFT_LIB the software session (BCSoftLib). The
 * config file belongs to the device's driver and is not read.
 */
public final class JCrypto {
    private static final JCrypto instance = new JCrypto();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static JCrypto getInstance() {
        return instance;
    }

    public void initialize(String deviceName, String configFile) throws PKIException {
        if ("JCARD_LIB".equals(deviceName) || "JHARD_LIB".equals(deviceName)) {
            sessions.put(deviceName, new CardLib(configFile));
        } else if ("JSOFT_LIB".equals(deviceName) || "JNISOFT_LIB".equals(deviceName)) {
            sessions.put(deviceName, new BCSoftLib());
        } else {
            throw new PKIException("unknown device: " + deviceName);
        }
    }

    public Session openSession(String deviceName) throws PKIException {
        Session session = sessions.get(deviceName);
        if (session == null) {
            throw new PKIException("device not initialized: " + deviceName);
        }
        return session;
    }
}
