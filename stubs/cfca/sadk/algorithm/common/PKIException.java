package cfca.sadk.algorithm.common;

/**
 * Stand-in for the crypto library's checked exception (cfca.sadk), thrown by its calls.
 */
public class PKIException extends Exception {
    private static final long serialVersionUID = 1L;

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
