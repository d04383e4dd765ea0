package cfca.sadk.algorithm.common;

/**
 * Stand-in for the crypto library's attributes of a device key pair (cfca.sadk). The programs pass
 * one set for the signing pair and one for the encryption pair; the stand-in devices keep no keys
 * of their own, so the attributes are only held.
 */
public class GenKeyAttribute {
    private final boolean flag;
    private final int[] values;

    public GenKeyAttribute(boolean flag, int value) {
        this.flag = flag;
        this.values = new int[] {value};
    }

    public GenKeyAttribute(boolean flag, int value, int usage) {
        this.flag = flag;
        this.values = new int[] {value, usage};
    }
}
