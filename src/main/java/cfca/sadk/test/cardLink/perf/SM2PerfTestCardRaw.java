/*
 * Benchmarks SM2 operations through a card-backed JCrypto session. It generates a signing key pair
 * and an encryption key pair on the device and checks one sign/verify and one encrypt/decrypt
 * round trip. It then starts numThread worker threads that loop forever over the operations chosen
 * by a bit mask. All workers share the one Session, the keys and the input data, and they report
 * into the shared counters of a RPTThread (num, failure, maxTime). main runs that reporter on its
 * own thread, and because the workers are daemons the process ends once that call returns.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.util.HashUtil;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class SM2PerfTestCardRaw {
	public static void main(String[] args) throws Exception {
		System.err.println("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]" +
				"Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
		final int     numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
		final int seconds =  args.length > 1 ? Integer.parseInt(args[1]) : 1000*60*10;
		final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
		final int   testFlags = args.length > 3 ? Integer.parseInt(args[3]) : 0x01;
		final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 1000*4;
		
		// Each bit of testFlags turns one stage on: 1 sign, 2 encrypt, 4 decrypt, 8 verify. For
		// example, 13 (8+4+1) signs, decrypts and verifies but skips encryption, and higher bits
		// are ignored.
		final boolean testSign    = (0x01 & testFlags) == 0x01;
		final boolean testEncrypt = (0x02 & testFlags) == 0x02;
		final boolean testDecrypt = (0x04 & testFlags) == 0x04;
		final boolean testVerify  = (0x08 & testFlags) == 0x08;
		
		// Input bytes are 0,1,2,... cast to byte, so values past 127 wrap to negative and the
		// content is the same on every run for a given length.
		final byte[]      data = new byte[dataLength];
		for (int i=0; i<dataLength; i++) {
			data[i] = (byte)i;
		}
		
		final byte[] hashValue = HashUtil.SM2HashMessageByBCWithoutZValue(data);
		
		final String deviceName = "JCARD_LIB";

		JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
		Session session = JCrypto.getInstance().openSession(deviceName);
		
		KeyPair keypair                  = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 0);
		final PrivateKey  signPrivateKey = keypair.getPrivate();
		final PublicKey     signPublicKey = keypair.getPublic();
		
		
		// The extra third argument to GenKeyAttribute is the only difference from the signing key
		// request, and this pair is used only for encrypt and decrypt.
		KeyPair encKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)),0);
		final PrivateKey encPrivateKey = encKeypair.getPrivate();
		final PublicKey encPublicKey = encKeypair.getPublic();
		
		final Mechanism smechanism=new Mechanism("sm3WithSM2Encryption");
		final Mechanism emechanism=new Mechanism("SM2");
		
		// These setup results seed the workers: signatureValue and enmessage are what verify and
		// decrypt use when sign or encrypt is switched off.
		byte[] signatureValue = session.signByHash(smechanism, signPrivateKey, hashValue);
		boolean verifyResult = session.verifyByHash(smechanism, signPublicKey, hashValue, signatureValue);
		System.err.println("VerifyResult: " + verifyResult);
		
		byte[] enmessage=session.encrypt(emechanism, encPublicKey, data);
		byte[] demessage=session.decrypt(emechanism, encPrivateKey, enmessage);
		System.err.println("DecryptResult: " + Arrays.equals(data, demessage));
		
		final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, testFlags);
		Thread[]   testThreads = new Thread[numThread];
		
		for (int i=0; i<testThreads.length; i++) {
			testThreads[i] = new Thread(new Runnable() {
				public void run() {
					// Per-thread copies start from the setup values and are replaced when the
					// matching stage runs, so each thread verifies its own latest signature and
					// decrypts its own latest ciphertext.
					byte[] emessage = enmessage;
					byte[] signature = signatureValue;
					byte[] dmessage = null;
					boolean verifyResult = false;
					while (true) {
						try {
							final long timer0 = System.currentTimeMillis();
							final long timer1, timer2, timer3, timer4;
							if (testSign) {
								// The hash is recomputed on every iteration, so its cost is
								// counted in the sign stage.
								byte[] hash = HashUtil.SM2HashMessageByBCWithoutZValue(data);
								signature = session.signByHash(smechanism, signPrivateKey, hash);
							}
							timer1 = System.currentTimeMillis();
							if (testEncrypt) {
								emessage = session.encrypt(emechanism, encPublicKey, data);
							}
							timer2 = System.currentTimeMillis();
							if (testDecrypt) {
								dmessage = session.decrypt(emechanism, encPrivateKey, emessage);
								// A decrypt that does not give back the original data counts as a
								// failure instead of throwing.
								if (!Arrays.equals(dmessage , data)) {
									reportThread.failure.incrementAndGet();
								}
							}
							timer3 = System.currentTimeMillis();
							if (testVerify) {
								byte[] hash = HashUtil.SM2HashMessageByBCWithoutZValue(data);
								 verifyResult = session.verifyByHash(smechanism, signPublicKey, hash, signature);
								if (!verifyResult) {
									reportThread.failure.incrementAndGet();
								}
							}
							timer4 = System.currentTimeMillis();
							
							// Total wall time in milliseconds across the four stages. maxTime
							// keeps the largest value seen by any thread, so iterations of 12 and
							// 30 ms leave 30.
							long max = timer4 - timer0;
							reportThread.maxTime.accumulateAndGet(max, Math::max);
							// Only iterations slower than delay (default 4000 ms) are logged, with
							// each stage's share so a slow stage can be spotted.
							if (max > delay) {
								StringBuffer message = new StringBuffer();
								message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
								message.append(" maxTime=").append(max);
								message.append("(");
								message.append(", T1Sign=").append(timer1-timer0);
								message.append(", T2Encrypt=").append(timer2-timer1);
								message.append(", T3Decrypt=").append(timer3-timer2);
								message.append(", T4Verify=").append(timer4-timer3);
								message.append(", TxFailure=").append(reportThread.failure);
								message.append(")");
					            System.err.println(message);
							}
							// Reached only when no exception was thrown, so iterations that throw
							// are printed by the catch but not counted.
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
