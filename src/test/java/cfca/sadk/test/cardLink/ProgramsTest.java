/*
 * Starts each load-test program in its own JVM through Programs.run and reads its combined output.
 * Bare "true" or "false" lines, optionally prefixed by a word and a colon, are counted as checks.
 * RPTThread's "@Agerage" lines are counted as reports.
 */
package cfca.sadk.test.cardLink;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each load test, started as the README says on a short run: every check it prints is true, and
 * its report counts passes with no failure.
 */
class ProgramsTest {
    /**
     * MULTILINE lets ^ and $ match at every line, so each check must stand alone on its line.
     */
    private static final Pattern check = Pattern.compile("^(\\w+: )?(true|false)$", Pattern.MULTILINE);
    /**
     * Captures tps-all (group 1) and the failure count (group 2) from each report line.
     */
    private static final Pattern report = Pattern.compile("@Agerage: .*tps-all=(\\d+)\\s*@.*failure=(\\d+)");

    /**
     * Columns: the class under cfca.sadk.test.cardLink, its space-separated arguments, and the
     * exact number of checks expected. One program appears twice with different arguments.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "bind.perf.TestCardRSAP1Detach, 2 1 256 15 sessionType=10, 0",
            "bind.perf.TestCardRSAP7Attach, 2 1 256 15 sessionType=0, 0",
            "perf.SM2PerfTestCard2, 2 1 64 31 4000, 12",
            "perf.SM2PerfTestCardP1, 2 1 48 31 4000, 14",
            "perf.SM2PerfTestCardP7Attach, 2 1 48 31 4000, 10",
            "perf.SM2PerfTestCardP7AttachExternal, 2 1 48 31 4000, 8",
            "perf.SM2PerfTestCardP7AttachRandom, 2 1 300 31 4000, 5",
            "perf.SM2PerfTestCardP7AttachRandom, 2 1 64 4 4000, 0",
            "perf.SM2PerfTestCardP7Detach, 2 1 48 31 4000, 10",
            "perf.SM2PerfTestCardRaw, 2 1 48 15 4000, 2",
            "perf.SM3PerfTestJava, 2 1 48 3 4000, 0",
            "perf.SM4PerfTestJava, 2 1 48 3 4000, 1",
            "perf.SM4PerfTestJni, 2 1 48 3 4000, 1",
    })
    void runsWithEveryCheckTrueAndNoFailure(String program, String args, int checks) throws Exception {
        String output = Programs.run("cfca.sadk.test.cardLink." + program, args.split(" "));

        Matcher line = check.matcher(output);
        int trueChecks = 0;
        while (line.find()) {
            assertEquals("true", line.group(2), output);
            ++trueChecks;
        }
        // The count must match exactly, so a program printing one check more or fewer fails even
        // when all are true.
        assertEquals(checks, trueChecks, output);

        Matcher counts = report.matcher(output);
        int reports = 0;
        while (counts.find()) {
            // A report with zero passes since the start fails, as does any nonzero failure count.
            assertTrue(Long.parseLong(counts.group(1)) > 0, output);
            assertEquals("0", counts.group(2), output);
            ++reports;
        }
        assertTrue(reports > 0, output);
        // Any "Exception" text, such as a printed stack trace, fails the run even when every check
        // passed.
        assertFalse(output.contains("Exception"), output);
    }
}
