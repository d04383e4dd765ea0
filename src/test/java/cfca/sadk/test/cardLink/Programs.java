package cfca.sadk.test.cardLink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts a program's main in a JVM of its own, as BindFrame starts its children: the java of
 * java.home, this JVM's class path, the class and its arguments. The workers of every program are
 * endless daemon threads, and some programs end their JVM with System.exit.
 */
public final class Programs {
    public static String run(String mainClass, String... args) throws Exception {
        return run(null, Collections.<String, String>emptyMap(), mainClass, args);
    }

    /** Runs in directory (null for this one) with env added, and returns standard output and error. */
    public static String run(File directory, Map<String, String> env, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-classpath", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        File output = File.createTempFile("program", ".out");
        try {
            ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).redirectOutput(output);
            builder.environment().putAll(env);
            Process process = builder.start();
            boolean ended = process.waitFor(120, TimeUnit.SECONDS);
            process.destroyForcibly();
            String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
            assertTrue(ended, "did not end in time:\n" + text);
            return text;
        } finally {
            output.delete();
        }
    }
}
