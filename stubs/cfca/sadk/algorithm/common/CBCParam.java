package cfca.sadk.algorithm.common;

/**
 * Stand-in for the crypto library's CBC parameter (cfca.sadk): the initialization vector.
 */
public class CBCParam {
    private final byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv.clone();
    }

    public byte[] getIv() {
        return iv.clone();
    }
}
