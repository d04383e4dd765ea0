package cfca.sadk.test.cardLink.perf;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reporter of the perf programs. Worker threads update num, failure and maxTime atomically, and the
 * program calls run() on its main thread. Every 5 seconds it prints the passes per second over the
 * interval and since the start, and it returns after the report that finds seconds passed. Where
 * samp.port is set, each report also goes to that UDP port through SampServer.sendReport.
 */
public final class RPTThread extends Thread {
    final AtomicLong num = new AtomicLong(0);
    final AtomicInteger failure = new AtomicInteger(0);
    final AtomicLong maxTime = new AtomicLong(0);

    final int numThread;
    final String[] args;
    final int seconds;
    final int dataLength;
    final int operations;

    public RPTThread(final int numThread, final String[] args, final int seconds, final int dataLength, final int operations) {
        this.numThread = numThread;
        this.args = args;
        this.seconds = seconds;
        this.dataLength = dataLength;
        this.operations = operations;
    }

    @Override
    public void run() {
        String procText = System.getenv(SampServer.env_samp_proc);
        String portText = System.getenv(SampServer.env_samp_port);
        final int process = procText != null ? Integer.parseInt(procText) : 0;

        final long nanosPerSecond = 1000 * 1000 * 1000;
        final long sTime = System.nanoTime();//started
        long xTime = sTime;                  //last sample
        long xNumb = 0;
        while (true) {
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            final long yTime = System.nanoTime();
            final long allNumb = num.get();
            final long avgNumb = allNumb - xNumb;
            final long avgRunNanoseconds = yTime - xTime;
            final long hasRunNanoseconds = yTime - sTime;
            xTime = yTime;
            xNumb = allNumb;
            // Passes per second: 6000 passes in 5,000,000,000 ns gives 1200.
            final long avgPerf = nanosPerSecond * avgNumb / avgRunNanoseconds;
            final long allPerf = nanosPerSecond * allNumb / hasRunNanoseconds;

            Formatter formatter = new Formatter();
            formatter.format("@Agerage: ");
            formatter.format("proc=%-3d,", process);
            formatter.format("tps-avg=%-7d@<<<%12d/%-6d>>>,", avgPerf, avgNumb, avgRunNanoseconds / nanosPerSecond);
            formatter.format("tps-all=%-7d@<<<%12d/%-6d>>>,", allPerf, allNumb, hasRunNanoseconds / nanosPerSecond);
            formatter.format("date=%s,", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
            formatter.format("commands=%s,", Arrays.asList(args));
            formatter.format("numThread=%d,", numThread);
            formatter.format("seconds=%d,", seconds);
            formatter.format("dataLength=%d,", dataLength);
            formatter.format("operations=%d,", operations);
            formatter.format("maxTime=%d,", maxTime.get());
            formatter.format("failure=%d", failure.get());
            System.out.println(formatter);
            formatter.close();

            if (portText != null) {
                SampServer.sendReport(Integer.parseInt(portText), process, (int) avgPerf, (int) allPerf);
            }
            if (hasRunNanoseconds >= seconds * nanosPerSecond) {
                return;
            }
        }
    }
}
