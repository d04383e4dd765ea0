/*
 * Runs the reporting loop of one benchmark child. Worker threads increment records, allNumb and
 * failure. Every five seconds this thread prints one "@Agerage" line to standard output, with the
 * throughput over the last interval and since the start. Once the elapsed time passes the run time
 * plus five seconds, it prints "@Finished" to standard error and ends the JVM. The constructor
 * starts a daemon CPUThread, whose cpuInfo is added to each line.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.system.SADKDebugger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RPTThread extends Thread{
    long maxTime = 0;
    //---------------------
    final AtomicLong records = new AtomicLong(0);
    final AtomicLong allNumb = new AtomicLong(0);
    final AtomicInteger failure = new AtomicInteger(0);
    //---------------------
    final int numThread;
    final String[] args;
	final long seconds;
	final int dataLength;
	final int operations;
    final CPUThread cpuThread;

    public RPTThread(final int numThread, final String[] args, final long seconds, final int dataLength, final int operations){
        this.numThread = numThread;
        this.args = args;
        this.seconds = seconds;
        this.dataLength = dataLength;
        this.operations = operations;
        this.cpuThread = new CPUThread();
        cpuThread.setDaemon(true);
        cpuThread.start();
    }

    @Override
    public void run(){
        SADKDebugger.setDebugger();
        //-------------------------------------------------------------
        //@bind.time
        String timeText = System.getenv("bind.time");
        String procText = System.getenv("bind.proc");
        String coreText = System.getenv("bind.core");
        // These three values are parsed the same way as in OperationParams: -1 when a variable is
        // absent or "null".
        final long runtime = timeText!=null && !timeText.equals("null") ? Integer.parseInt(timeText) : -1;
		final long process = procText!=null && !procText.equals("null") ? Integer.parseInt(procText) : -1;
		final long binding = coreText!=null && !coreText.equals("null") ? Integer.parseInt(coreText) : -1;
		
		final long nanosPerSecond = 1000 * 1000 * 1000;
		// running time(ns)
		final long maxRunNanoseconds = (5 + (runtime>0 ? runtime : seconds)) * nanosPerSecond;
        long hasRunNanoseconds = 0; long avgRunNanoseconds = 0;
        long avgNumb = 0; long allPerf = 0; long avgPerf = 0;
        
        //-------------------------------------------------------------
        System.err.println(String.format("@Running: proc=%-3d,bind=%-3d,runtime=%d", process, binding, runtime));
        
        final long sTime = System.nanoTime();//started
        long yTime = System.nanoTime();
        long xTime = System.nanoTime();      //last sample
        while(true){
            try{
                Thread.sleep(5*1000);
                // getAndSet takes and clears the interval count in one atomic step, so an
                // increment made after it counts toward the next interval.
                avgNumb = records.getAndSet(0);
				yTime = System.nanoTime();
				avgRunNanoseconds = yTime - xTime;
				xTime = System.nanoTime();
                hasRunNanoseconds = System.nanoTime() - sTime;
				// Throughput is operations per second. For example, 5000 operations in 5·10^9 ns
				// gives 10^9·5000/(5·10^9) = 1000.
				avgPerf = nanosPerSecond * avgNumb / avgRunNanoseconds;
                allPerf = nanosPerSecond * allNumb.get() / hasRunNanoseconds;
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date());

                ///-----------------------------------------------------------
                Formatter formatter = new Formatter();
                formatter.format("@Agerage: ");
                formatter.format("proc=%-3d,", process);
                formatter.format("bind=%-3d,", binding);
                // Each tps field has the form "<n>@<<<count/seconds>>>". ReportSummer reads only
                // the number before the '@'.
                formatter.format("tps-avg=%-7d@<<<%12d/%-6d>>>,", avgPerf, avgNumb, avgRunNanoseconds/nanosPerSecond);
                formatter.format("tps-all=%-7d@<<<%12d/%-6d>>>,", allPerf, allNumb.get(), hasRunNanoseconds/nanosPerSecond);
                formatter.format("date=%s,", date);
                formatter.format("hasRunNanoseconds=%d,", hasRunNanoseconds);
				formatter.format("maxRunNanoseconds=%d,", maxRunNanoseconds);
                formatter.format("commands=%s,", Arrays.asList(args));
                formatter.format("numThread=%d,", numThread);
                formatter.format("seconds=%d,", seconds);
                formatter.format("dataLength=%d,", dataLength);
                formatter.format("operations=%d,", operations);
                formatter.format("maxTime=%d,", maxTime);
                formatter.format("failure=%d,", failure.get());
                formatter.format("cpuInfo=%s", cpuThread.cpuInfo);
                System.out.println(formatter);
				//------------------------------------------------------------
				if(hasRunNanoseconds > maxRunNanoseconds){
					// This line starts with "@F", which the parent counts as finished. System.exit
					// then stops every thread of the child.
					System.err.println(String.format("@Finished: proc=%-3d,bind=%-3d,runtime=%d", process, binding, runtime));
					System.exit(-1);
					return;
                }
			}catch(InterruptedException e){
                // An interrupt only prints the trace, and the loop keeps reporting.
                e.printStackTrace();
            }
        }
    }
}
