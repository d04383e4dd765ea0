package cfca.sadk.system;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the crypto library's file helper (cfca.sadk): whole files in and out.
 */
public final class FileHelper {
    public static void write(String path, byte[] data) throws IOException {
        Files.write(Paths.get(path), data);
    }

    public static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }
}
