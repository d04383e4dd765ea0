package cfca.sadk.algorithm.common;

/**
 * Stand-in for the crypto library's mechanism (cfca.sadk): an algorithm name such as "SM2",
 * "sm3WithSM2Encryption" or "SM4/CBC/PKCS7Padding", with an optional parameter (a GenKeyAttribute
 * or a CBCParam).
 */
public class Mechanism {
    private final String mechanismType;
    private final Object param;

    public Mechanism(String mechanismType) {
        this(mechanismType, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }
}
