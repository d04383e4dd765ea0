/*
 * Calls RPTThread.run on the test thread with System.out captured. Its real 5-second sleeps make
 * the test last about ten seconds.
 */
package cfca.sadk.test.cardLink.perf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RPTThreadTest {
    @Test
    void reportsEveryFiveSecondsUntilItsSecondsPassed() throws Exception {
        // With seconds = 6, the report at about 5 s continues the loop and the one at about 10 s
        // ends it.
        RPTThread report = new RPTThread(1, new String[] {"1", "6"}, 6, 16, 1);
        // The counters are set once and never change. All 500 passes therefore fall in the first
        // interval (500/5 s gives 100, or the 90s when the sleep overruns), none in the second,
        // and tps-all is 500/10 s, which gives 50 or the 40s.
        report.num.set(500);
        report.failure.set(2);
        report.maxTime.set(9);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            report.run();
        } finally {
            // Restored in finally so a failing run leaves later tests their real standard output.
            System.setOut(out);
        }
        String output = buffer.toString("UTF-8");

        // 6 seconds take a report at 5 and one at 10.
        String[] reports = output.split("\n");
        assertEquals(2, reports.length, output);
        assertTrue(reports[0].matches("@Agerage: .*tps-avg=(100|9\\d)\\s*@<<<\\s+500/5 .*maxTime=9,failure=2\\s*"), output);
        assertTrue(reports[1].matches("@Agerage: .*tps-avg=0\\s*@<<<\\s+0/5 .*tps-all=(50|4\\d)\\s*@<<<\\s+500/10 .*maxTime=9,failure=2\\s*"), output);
    }
}
