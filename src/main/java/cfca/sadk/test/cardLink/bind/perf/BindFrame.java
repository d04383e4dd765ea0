/*
 * Runs a batch of benchmark commands read from TestData/commands.txt, one at a time. For each
 * command it starts several child JVMs with the current classpath, and on Linux it can pin each
 * child to one CPU core with taskset. Each child learns its run time, index and core from the
 * environment variables bind.time, bind.proc and bind.core. One monitor thread per child reads the
 * child's output, and ReportSummer adds the "@Agerage" reports of all children. Lines starting
 * with "@F" count finished children. exec returns when every child has finished or when the run
 * time plus ten seconds has passed.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.system.SADKDebugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Main Programme
 */
public final class BindFrame {

	public static void main(String[] args) throws Exception {
		BindFrame main = new BindFrame();
		main.run(args);
	}

	/**
	 * Starts a daemon CPUThread, then reads the arguments. Each argument is a prefix followed
	 * directly by a number, with no separator. For example, "seconds45" sets 45 seconds and
	 * "binds4" asks for four cores. If the text after the prefix is not a number, parseInt throws
	 * and the whole run stops.
	 */
	public void run(String[] args) throws Exception {
        SADKDebugger.setDebugger();
        CPUThread cpuThread = new CPUThread();
        cpuThread.setDaemon(true);
        cpuThread.start();
        
        /// start parse commands>>
        //-------------------------
        long seconds = 30;
        // The default number of bound cores is the processor count, and the cap applied below
        // keeps binds at or under it.
        long binds = Runtime.getRuntime().availableProcessors();
        for(int i = 0; i < args.length; ++i) {
            if(args[i].startsWith("seconds")){
                seconds = Integer.parseInt(args[i].substring("seconds".length(), args[i].length()));
            }
            if(args[i].startsWith("binds")){
                int num = Integer.parseInt(args[i].substring("binds".length(), args[i].length()));
                // binds takes the smaller of the request and the processor count, so "binds64" on
                // an 8-processor machine gives 8.
                binds = num > binds ? binds : num;
            }
        }
        System.err.println(String.format(">>>>>>seconds: %d,binds: %d", seconds, binds));
        ///----------------------
        /// ended parse commands<<
        
        BufferedReader commandsReader = new BufferedReader(new FileReader("TestData/commands.txt"));
        String commandLine = null;
        // Only lines that start with "command" are run, and the command is the text after the
        // first '='. For example, "command1=4:pkg.Cls 64 30 1024 1" becomes "4:pkg.Cls 64 30 1024
        // 1".
        while((commandLine = commandsReader.readLine()) != null){
            if(commandLine.startsWith("command")){
                commandLine = commandLine.substring(1 + commandLine.indexOf('='));//前进几格
                System.err.println();
                System.err.println();
                System.err.println();
                System.err.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                System.err.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                System.err.println("commandLine: " + commandLine);
                System.err.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                System.err.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

                //commandLine -> start exec>>
                exec(commandLine, seconds, binds);
                //commandLine -> end exec<<
            }
        }
        if (commandsReader != null) {
            commandsReader.close();
        }
	}
	final AtomicLong finished = new AtomicLong(0);
	final LinkedBlockingQueue<String> check = new LinkedBlockingQueue<>();
	final List<Process> processes = new CopyOnWriteArrayList<>();
	/**
	 * commandName has the form "<numProcess>:<main class and its arguments, separated by spaces>".
	 * Without a colon, commands[1] throws. With "2:pkg.Cls 64 30", two children run "java
	 * -classpath <current classpath> pkg.Cls 64 30", using the java binary under java.home.
	 */
	final void exec(String commandName, long seconds, long binds) throws Exception{
        String[] commands = commandName.split(":");
        int numProcess = Integer.parseInt(commands[0]);
        String[] args = commands[1].split(" ");
        ///----
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classpath = System.getProperty("java.class.path");
        String[] command = new String[3/*java classpath*/ + args.length];
        command[0] = java;
        command[1] = "-classpath";
        command[2] = classpath;
        System.arraycopy(args, 0, command, 3, args.length);
        ///----
        long[] avgs = new long[numProcess];
        long[] alls = new long[numProcess];
        
        //----
        boolean binding = binds>0/*use binds>>*/ && System.getProperty("os.name").toLowerCase().indexOf("linux") != -1;
        int processors = Runtime.getRuntime().availableProcessors();
        // The counter and the children are fields shared by all commands, so both restart for
        // each one.
        finished.set(0);
        processes.clear();
        for(int i = 0; i < numProcess; ++i){
			// Binding is on only when binds is positive and os.name contains "linux", because
			// taskset is a Linux command.
			if (binding) {
				// Cores start at 1 and wrap at binds. With binds 4 and 8 processors, children 0 to
				// 5 get cores 1, 2, 3, 4, 1, 2. Core 0 is used only when binds equals the
				// processor count: with 8 and 8, child 7 gets (1+7)%8 = 0.
				long core = (1 + i % binds) % processors;
				// When Runtime.exec gets a non-null environment array, the child receives only
				// these variables and inherits none from this JVM.
				String[] env = {"bind.time=" + seconds, "bind.proc="+ i, "bind.core=" + core};
				String[] cmd = new String[3/*taskset*/ + command.length];
				System.arraycopy(command, 0, cmd, 3, command.length);
				cmd[0] = "taskset";
				cmd[1] = "-c";// cpu list
				cmd[2] = "" + core;

				System.err.println(Arrays.asList(cmd));
				monitor(avgs, alls, cmd, env);
			} else {
				System.err.println(Arrays.asList(command));
				// Without binding, every child reports core 0, and children are not pinned to any
				// core.
				String[] env = {"bind.time=" + seconds, "bind.proc=" + i, "bind.core=" + 0};
				monitor(avgs, alls, command, env);
			}
        }
		//waitting for finished>>
		if (check.poll(10 + seconds, TimeUnit.SECONDS) == null) {
			// Children that outlast the wait are stopped, so none runs beside the next command's.
			for (Process process : processes) {
				// The wait lasts the run time plus ten seconds, and poll returns as soon as the
				// last child reports. waitFor after destroyForcibly makes sure each child has
				// ended before the next command starts.
				process.destroyForcibly().waitFor();
			}
		}
	}
	
	final void monitor(final long[] avgs, final long[] alls, final String[] cmd, final String[] env) throws IOException{
		Thread eThread = new Thread(new Runnable() {
			public void run() {
				try{
					// If the launch throws, the catch at the end prints the trace. That child then
					// never sends "@F", so exec waits until its timeout.
					final Process process = Runtime.getRuntime().exec(cmd, env);
					processes.add(process);
					ExecutorService reportPool = Executors.newFixedThreadPool(2);
					Thread iThread = null;
					try {
						iThread = new Thread(new Runnable() {
							public void run() {
								try {
									BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
									String readLine = null;
									while ((readLine = br.readLine()) != null) {
										if (readLine.startsWith("@Agerage")) {
											reportPool.execute(new ReportSummer(readLine, avgs, alls));
											continue;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
						iThread.setDaemon(true);
						iThread.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
					String readline = null;
					while ((readline = br.readLine()) != null) {
						if (readline.startsWith("@Agerage")) {
							reportPool.execute(new ReportSummer(readline, avgs, alls));
							continue;
						}
						// "@Finished" lines also match here. The counter is shared by all children
						// of the command. With 4 children, the fourth "@F" line offers the single
						// token, and reading standard error then stops for that child.
						if (readline.startsWith("@F")) {
							long finish = finished.incrementAndGet();
							if(finish == avgs.length){
								check.offer("@Finished");
							}
							break;
						}
						System.err.println(readline);
					}
					// -------------------------
					int codeResult = process.waitFor();
					// waitFor blocks until the child exits, and destroy is called only for a
					// non-zero exit code.
					if (codeResult != 0){
						process.destroy();
					}
					// -------------------------
					// Standard output is read to its end first, so its last report reaches the pool.
					iThread.join();
					// shutdown lets the reports already queued run to completion, but it does not
					// wait for them.
					reportPool.shutdown();
					// -----------------------------------------------------------------
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		eThread.setDaemon(true);
		eThread.start();
	}

    /**
     * Parses one report line, stores that child's latest throughput values, and prints the sums
     * across all children of the command.
     */
    final static class ReportSummer implements Runnable {
		final String readLine;
		final long[] avgs;
		final long[] alls;

		ReportSummer(String readLine, long[] avgs, long[] alls) {
            // substring(10) removes "@Agerage: ", which is exactly ten characters including the
            // space.
            this.readLine = readLine.substring(10);
            this.avgs = avgs;
            this.alls = alls;
        }
        public void run(){
            // Commas separate the fields. Tokens made from commas inside the "commands=[...]" list
            // do not start with any key, so they are ignored. For example, the token "tps-avg=1234
            // @<<<...>>>" yields "1234   " up to the '@', which parses to 1234.
            StringTokenizer tokens = new StringTokenizer(readLine, ",");
            int proc = 0;
            int avgx = 0;
            int allx = 0;
            while(tokens.hasMoreTokens()){
                String token = tokens.nextToken();
                if(token.startsWith("proc")){
                    // proc comes from bind.proc, which is the child's index. If a line has no proc
                    // token, the values go to slot 0.
                    proc = Integer.parseInt(token.substring(5, token.length()).trim());
                }
                if(token.startsWith("tps-avg")){
                    avgx = Integer.parseInt(token.substring(8, token.indexOf('@')).trim());
                }
                if(token.startsWith("tps-all")){
                    allx = Integer.parseInt(token.substring(8, token.indexOf('@')).trim());
                }
            }
            // The arrays are shared by the children of a command, whose reports are handled on
            // several pools at once.
            synchronized(avgs){
                // Each report replaces that child's previous values, so the printed sums add the
                // latest value from each child. For example, reports of 100 and 150 print avg=250.
                avgs[proc] = avgx;
                alls[proc] = allx;
                //-----------
                long avg = 0;
                for(int i = 0; i < avgs.length; ++i){
                     avg +=  avgs[i];
                }
                long all = 0;
                for(int i = 0; i < alls.length; ++i){
                     all +=  alls[i];
                }
                System.err.println(String.format("<<<<<<avg=%-7d,all=%-7d [%s]", avg, all, readLine));
            }
        }
    }
    
    
    /**
     * Prints "finalize" if the garbage collector finalizes this object.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        System.err.println("finalize");
    }
}
