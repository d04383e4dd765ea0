package cfca.sadk.system;

/**
 * Stand-in for the crypto library's debug switch (cfca.sadk). The stand-in library writes no
 * debug output, so there is nothing to switch on.
 */
public final class SADKDebugger {
    public static void setDebugger() {
    }
}
