/*
 * Collects throughput figures from several processes over UDP. Each sender uses sendReport to pack
 * a process index and two ints into a 9-byte datagram. The server thread decodes them into
 * per-index slots of numAvg and numTotal, overwriting the previous report. avg() and all() sum
 * those slots across processes. main is a self-check that starts a server on port 5 for two
 * processes, sends reports and prints whether the sums match.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public final class SampServer extends Thread {
	static final String env_samp_proc = "samp.proc";
	static final String env_samp_port = "samp.port";

	
	final DatagramSocket socket;
	/**
	 * Slot i holds the latest value reported by process i, and the array length fixes how many
	 * indices are accepted.
	 */
	final int[] numAvg;
	final int[] numTotal;
	
	public SampServer(int numProcess, int port) throws SocketException {
		this.numAvg  = new int[numProcess];
		this.numTotal = new int[numProcess];
		this.socket = new DatagramSocket(port);
	}
	
	/**
	 * Checked only between packets; receive blocks, so clearing the flag stops the loop only after
	 * the next datagram arrives.
	 */
	boolean running = true;
	
	@Override
	public void run() {
		try {
			byte[] buffer = new byte[1024];
			DatagramPacket packet = null;
			
			while (running) {
				// The buffer is reused, and a fresh packet object resets the receivable length to
				// the full 1024 bytes each time.
				packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				
				int length = packet.getLength();
	            // Prints the first nine buffer bytes as hex whatever the packet length, so a
	            // shorter packet shows leftover bytes from earlier ones.
	            System.err.println(new String(Hex.encode(buffer, 0, 9)));
	            
				// report packet: 1 byte process index, 4 bytes avg, 4 bytes total (big-endian)
				if (length == 9) {
					// The index is read unsigned (0-255), and indices at or past the array length
					// are dropped.
					int   proc = buffer[0] & 0xFF;
					if (proc < numAvg.length) {
						int avg = (buffer[1] & 0xFF) << 24 | 
								  (buffer[2] & 0xFF) << 16 | 
								  (buffer[3] & 0xFF) << 8 | 
								  (buffer[4] & 0xFF);
						// A value with the top bit set decodes as negative and is skipped, leaving
						// the previous value in place.
						if (avg >= 0) {
							numAvg[proc] = avg;
						}
						int all = (buffer[5] & 0xFF) << 24 | 
								  (buffer[6] & 0xFF) << 16 | 
								  (buffer[7] & 0xFF) << 8 | 
								  (buffer[8] & 0xFF);
						if (all >= 0) {
							numTotal[proc] = all;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
	/**
	 * Returns a sum, not a mean: reports of 34 and 68 give 102.
	 */
	final int avg() { 
		int sum = 0;
		for (int i=0; i<numAvg.length; i++) {
			sum += numAvg[i]; 
		}
		return sum;
	}
	final int all() { 
		int sum = 0;
		for (int i=0; i<numTotal.length; i++) {
			sum += numTotal[i]; 
		}
		return sum;
	}
	
	static final void sendReport(int port, int proc, int avg, int all) { 
		try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = new byte[9];
            
            // Only the low 8 bits of proc are sent, and the ints go big-endian, so avg 34 becomes
            // 00 00 00 22.
            data[0] = (byte) proc;
            data[1] = (byte)(avg >> 24); 
            data[2] = (byte)(avg >> 16); 
            data[3] = (byte)(avg >>  8); 
            data[4] = (byte) avg;
            
            data[5] = (byte)(all >> 24); 
            data[6] = (byte)(all >> 16); 
            data[7] = (byte)(all >>  8); 
            data[8] = (byte) all;
            
            InetAddress addr = InetAddress.getLocalHost();
            socket.send(new DatagramPacket(data, data.length, addr, port));
        } catch (SocketException se) {
            se.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } 
	}
	
	public static void main(String[] args) throws Exception {

		int port = 5;  
		SampServer server = new SampServer(2, port);
		server.setDaemon(true);
		server.start();
		
		// The sleeps give the server time to bind and to receive. UDP does not guarantee delivery,
		// so a false result can come from a lost datagram.
		Thread.sleep(1000);
		sendReport(port, 0, 34, 51);
		sendReport(port, 1, 68, 85);
		Thread.sleep(1000);
		System.err.println(server.avg() == 102);
		System.err.println(server.all() == 136);
		
		Thread.sleep(1000);
		sendReport(port, 0, 8738, 13107);
		sendReport(port, 1, 17476, 21845);
		Thread.sleep(1000);
		System.err.println(server.avg() == 26214);
		System.err.println(server.all() == 34952);
		
		Thread.sleep(1000);
		
		Thread.sleep(1000);
		sendReport(port, 0, 2236962, 3355443);
		sendReport(port, 1, 4473924, 5592405);
		Thread.sleep(1000);
		System.err.println(server.avg() == 6710886);
		System.err.println(server.all() == 8947848);
		
		Thread.sleep(1000);
	}
}
