/*
 * Benchmarks SM4 in CBC mode with PKCS7 padding through a CardLib session built from the card
 * configuration file. One encrypt/decrypt round trip is checked and printed as true or false. Then
 * numThread daemon workers loop over the stages chosen by testFlags: bit 1 encrypts, and bit 2
 * decrypts and compares with the input. Every worker shares the session, key, mechanism and data,
 * and records counts, failures and worst latency in the RPTThread that main then runs.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.card.CardLib;

import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public final class SM4PerfTestJava {
	public static void main(String[] args) throws Exception {
		System.err.println("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]" +
				"Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
		final int     numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
		final int seconds =  args.length > 1 ? Integer.parseInt(args[1]) : 1000*60*10;
		final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
		final int   testFlags = args.length > 3 ? Integer.parseInt(args[3]) : 0x02;
		final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 1000*4;
		
		final String deviceName = "JCARD_LIB";
		// JCrypto is initialized with the same device and file, even though the session below is
		// constructed directly from the file.
		JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");

		final Session session = new CardLib("config/card-cfca.ini");
		
		final boolean testSM4Encrypt = (0x01 & testFlags) == 0x01;
		final boolean testSM4Decrypt = (0x02 & testFlags) == 0x02;
		
		final byte[]      data = new byte[dataLength];
		for (int i=0; i<dataLength; i++) {
			data[i] = (byte)i;
		}
		
		final Key sm4key = new SecretKeySpec("12345678abcd90be".getBytes(), "SM4");
	    // Key and IV come from 16-character literals via getBytes, which uses the platform default
	    // charset. The same Mechanism object, IV included, serves every call on every thread.
	    final Mechanism mechanism=new Mechanism("SM4/CBC/PKCS7Padding",new CBCParam("abcdefgh12345678".getBytes()));

	    final byte[] encryptData = session.encrypt(mechanism,sm4key,data);
	    final byte[] decryptData = session.decrypt(mechanism,sm4key,encryptData);
	    
		System.err.println(Arrays.equals(decryptData, data));
		
		final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, testFlags);
		Thread[]   testThreads = new Thread[numThread];
		
		for (int i=0; i<testThreads.length; i++) {
			testThreads[i] = new Thread(new Runnable() {
				public void run() {
					// With the default flags (2, decrypt only), encryptBytes stays at the setup
					// ciphertext, so each iteration decrypts the same bytes.
					byte[] encryptBytes = encryptData;
					byte[] decryptBytes = null;
					while (true) {
						try {							
							final long timer0 = System.currentTimeMillis();
							final long timer1, timer2;
							if(testSM4Encrypt){
							    encryptBytes = session.encrypt(mechanism,sm4key,data);
							}
                               
							timer1 = System.currentTimeMillis();
							
							if(testSM4Decrypt) {
							    decryptBytes = session.decrypt(mechanism,sm4key,encryptBytes);
								// A mismatch counts as a failure, while a decrypt that throws goes
								// to the catch and is counted neither in failure nor in num.
								if(!Arrays.equals(decryptBytes , data)){
									reportThread.failure.incrementAndGet();
								}
							}
							timer2 = System.currentTimeMillis() ;
							
							long max = timer2 - timer0;
							reportThread.maxTime.accumulateAndGet(max, Math::max);
							// Logs only iterations slower than delay milliseconds (default 4000),
							// with each stage's time and the running failure count.
							if (max > delay) {
								StringBuffer message = new StringBuffer();
								message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
								message.append(" maxTime=").append(max);
								message.append("(");
                                message.append(",SM4Encrypt=").append(timer1-timer0);
                                message.append(",SM4Decrypt=").append(timer2-timer1);
                                message.append(",SM4Failure=").append(reportThread.failure);
								message.append(")");
					            System.err.println(message);
							}
							reportThread.num.incrementAndGet();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			testThreads[i].setDaemon(true);
		}
		
		for (int i=0; i<testThreads.length; i++) {
			testThreads[i].start();
		}
		
		reportThread.run();
	}
}
