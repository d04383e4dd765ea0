package cfca.sadk.test.cardLink.bind.perf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Run without the bind.* environment, as a program started on its own. */
class OperationParamsTest {
    @Test
    void argumentsAndOperationsMask() throws Exception {
        OperationParams params = new OperationParams(new String[] {"3", "7", "300", "9"});
        assertEquals(-1, params.runtime);
        assertEquals(3, params.numThread);
        assertEquals(7, params.seconds);
        assertEquals(300, params.data.length);
        assertEquals((byte) 299, params.data[299]);
        assertTrue(params.testSign);
        assertFalse(params.testEncrypt);
        assertFalse(params.testDecrypt);
        assertTrue(params.testVerify);
    }

    @Test
    void sessionTypeChoosesTheDevice() throws Exception {
        // The largest sessionType wins, here 10: the Java library.
        assertEquals("BCSoftLib", session("sessionType=10", "sessionType=1"));
        // The hardware device is initialized without the card's config file.
        assertEquals("CardLib[null]", session("sessionType=1"));
        // Unknown and negative types fall back to the card.
        assertEquals("CardLib[config/card-cfca.ini]", session("sessionType=5"));
        assertEquals("CardLib[config/card-cfca.ini]", session("sessionType=-3"));
    }

    private static String session(String... sessionTypes) throws Exception {
        String[] args = new String[4 + sessionTypes.length];
        System.arraycopy(new String[] {"1", "1", "16", "1"}, 0, args, 0, 4);
        System.arraycopy(sessionTypes, 0, args, 4, sessionTypes.length);
        return new OperationParams(args).session.toString();
    }
}
