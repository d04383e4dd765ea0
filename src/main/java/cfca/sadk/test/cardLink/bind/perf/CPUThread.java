package cfca.sadk.test.cardLink.bind.perf;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Samples /proc/stat once a second. cpuInfo holds the busy share of each processor since the
 * sample before, for example "cpu0=97% cpu1=3%", with no commas since BindFrame splits reports on
 * ','. It stays empty until the first sample, and where /proc/stat can't be read.
 */
public final class CPUThread extends Thread{
    volatile String cpuInfo = "";

    @Override
    public void run(){
        // Per processor, the {total, idle} jiffies of the sample before.
        final Map<String, long[]> last = new HashMap<>();
        while(true){
            try{
                StringBuilder info = new StringBuilder();
                BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
                String line = null;
                while((line = reader.readLine()) != null){
                    // "cpu0 user nice system idle iowait irq softirq steal ...", skipping the "cpu" sum line.
                    if(!line.startsWith("cpu") || line.startsWith("cpu ")){
                        continue;
                    }
                    StringTokenizer tokens = new StringTokenizer(line);
                    String cpu = tokens.nextToken();
                    long[] jiffies = new long[8];
                    long total = 0;
                    for(int i = 0; i < jiffies.length && tokens.hasMoreTokens(); ++i){
                        jiffies[i] = Long.parseLong(tokens.nextToken());
                        total += jiffies[i];
                    }
                    long idle = jiffies[3] + jiffies[4];
                    long[] before = last.put(cpu, new long[]{total, idle});
                    if(before != null && total > before[0]){
                        long busy = 100 * ((total - before[0]) - (idle - before[1])) / (total - before[0]);
                        info.append(info.length() > 0 ? " " : "").append(cpu).append('=').append(busy).append('%');
                    }
                }
                reader.close();
                cpuInfo = info.toString();
                Thread.sleep(1000);
            }catch(IOException | InterruptedException e){
                return;
            }
        }
    }
}
