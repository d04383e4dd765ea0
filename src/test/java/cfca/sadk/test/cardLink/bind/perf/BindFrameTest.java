/*
 * Runs BindFrame as its own program in a temporary directory holding TestData/commands.txt, and
 * checks the summed lines it prints. ReportSummer is also called directly to show how reports fill
 * the per-process slots.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.test.cardLink.Programs;
import cfca.sadk.test.cardLink.perf.SM3PerfTestJava;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BindFrameTest {
    /**
     * Groups: summed avg, summed all, the proc of the report just summed, and the cpuInfo text up
     * to the last ']'.
     */
    private static final Pattern sum = Pattern.compile("<<<<<<avg=(\\d+)\\s*,all=(\\d+)\\s* \\[proc=(\\d+).*,cpuInfo=(.*)\\]");

    /**
     * BindFrame runs with dir as its working directory. The mkdir assertion fails if TestData
     * already exists, so each temporary directory takes one bindFrame call.
     */
    private static String bindFrame(File dir, String commands, String... args) throws Exception {
        File testData = new File(dir, "TestData");
        assertTrue(testData.mkdir());
        Files.write(new File(testData, "commands.txt").toPath(), commands.getBytes(StandardCharsets.UTF_8));
        return Programs.run(dir, Collections.<String, String>emptyMap(), BindFrame.class.getName(), args);
    }

    @Test
    void runsEachBatchAndSumsItsReports(@TempDir File dir) throws Exception {
        // With "command=2:" the summed lines are expected to come from processes 0 and 1.
        String output = bindFrame(dir, "command=2:" + TestCardRSAP1Detach.class.getName() + " 2 30 256 15 sessionType=10\n",
                "seconds1", "binds2");

        // bind.time overrides the children's 30 seconds.
        assertTrue(Pattern.compile("^\\s+seconds: 1$", Pattern.MULTILINE).matcher(output).find(), output);
        Matcher line = sum.matcher(output);
        Set<String> procs = new HashSet<>();
        long avg = 0;
        // Only the largest summed avg needs to be above zero, since early lines may have been
        // summed before any child had passes.
        while (line.find()) {
            procs.add(line.group(3));
            avg = Math.max(avg, Long.parseLong(line.group(1)));
            // The text must take CPUThread's form: one or more space-separated "cpuN=P%". An empty
            // cpuInfo, as CPUThread leaves before its first sample or without /proc/stat, does not
            // match.
            assertTrue(line.group(4).matches("cpu\\d+=\\d{1,3}%( cpu\\d+=\\d{1,3}%)*"), output);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("0", "1")), procs, output);
        assertTrue(avg > 0, output);
    }

    @Test
    void stopsTheChildrenThatOutlastTheirCommand(@TempDir File dir) throws Exception {
        // A perf program reads no bind.time and sends no finish marker, so it would run its 600
        // seconds: BindFrame ends only once it has stopped it.
        String output = bindFrame(dir, "command=1:" + SM3PerfTestJava.class.getName() + " 1 600 48 1 4000\n", "seconds0");
        // A summed line shows BindFrame read at least one report from the child before the run
        // ended.
        assertTrue(output.contains("<<<<<<avg="), output);
    }

    @Test
    void secondsAndBindsOptions(@TempDir File dir) throws Exception {
        // An empty commands file starts no children, so only the options line is checked.
        String output = bindFrame(dir, "", "seconds7", "binds1");
        assertTrue(output.contains(">>>>>>seconds: 7,binds: 1"), output);

        // binds is capped at the processor count, and seconds defaults to 30.
        int processors = Runtime.getRuntime().availableProcessors();
        // This second run reuses the directory and its empty commands.txt, passes no seconds
        // option, and asks for 8 more binds than there are processors.
        output = Programs.run(dir, Collections.<String, String>emptyMap(), BindFrame.class.getName(), "binds" + (processors + 8));
        assertTrue(output.contains(">>>>>>seconds: 30,binds: " + processors), output);
    }

    @Test
    void eachReportReplacesItsProcessSlot() {
        // Slot 1 first gets 120/1000, then 80/900, and ends at 80/900 rather than 200/1900. Each
        // report therefore replaces its process's values instead of adding to them.
        long[] avgs = new long[2];
        long[] alls = new long[2];
        new BindFrame.ReportSummer(report(1, 120, 1000), avgs, alls).run();
        new BindFrame.ReportSummer(report(0, 30, 40), avgs, alls).run();
        new BindFrame.ReportSummer(report(1, 80, 900), avgs, alls).run();
        assertArrayEquals(new long[] {30, 80}, avgs);
        assertArrayEquals(new long[] {40, 900}, alls);
    }

    /** A report in the form of RPTThread's. */
    private static String report(int proc, long avg, long all) {
        // tps-avg is shown as avg × 5 passes over 5 s, and tps-all as all × 10 over 10 s; %%
        // prints a literal percent sign. Unlike RPTThread.run's lines, this one carries bind= and
        // cpuInfo= fields.
        return String.format("@Agerage: proc=%-3d,bind=%-3d,tps-avg=%-7d@<<<%12d/%-6d>>>,tps-all=%-7d@<<<%12d/%-6d>>>,failure=0,cpuInfo=cpu0=5%% cpu1=7%%",
                proc, 1, avg, avg * 5, 5, all, all * 10, 10);
    }
}
