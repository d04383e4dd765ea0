/*
 * Runs the same SM4 benchmark against a JNISOFT_LIB session, opened through JCrypto with no config
 * file after SADK debugging is switched on. It checks one CBC/PKCS7 round trip and prints whether
 * the output matches. Then numThread daemon workers encrypt and/or decrypt in a loop, as set by
 * testFlags: bit 1 encrypts and bit 2 decrypts, and the default of 1 encrypts only. Counts,
 * mismatches and the worst iteration time go to the shared RPTThread, whose run() keeps main, and
 * with it the daemon workers, alive.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.SADKDebugger;

import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public final class SM4PerfTestJni {
    public static void main(String[] args) throws Exception {
        System.err.println("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]" +
                "Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 1000 * 60 * 10;
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        final int testFlags = args.length > 3 ? Integer.parseInt(args[3]) : 0x01;
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 1000 * 4;

        SADKDebugger.setDebugger();

        JCrypto.getInstance().initialize("JNISOFT_LIB", null);
        // A single session is opened and shared by every worker thread.
        final Session session = JCrypto.getInstance().openSession("JNISOFT_LIB");


        final boolean testSM4Encrypt = (0x01 & testFlags) == 0x01;
        final boolean testSM4Decrypt = (0x02 & testFlags) == 0x02;

        // The data length comes from args[2]. With the default 48, PKCS7 padding to 16-byte blocks
        // yields 64 bytes of ciphertext, since a whole extra block is added when the length is
        // already a multiple of 16.
        final byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }


        final Key sm4Key = new SecretKeySpec("12345678abcd90be".getBytes(), "SM4");
        final Mechanism mechanism = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam("abcdefgh12345678".getBytes()));

        // This setup ciphertext is what decrypt uses on any thread whose flags leave encryption
        // off.
        final byte[] encryptData = session.encrypt(mechanism, sm4Key, data);
        final byte[] decryptData = session.decrypt(mechanism, sm4Key, encryptData);

        System.err.println(Arrays.equals(decryptData, data));

        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, testFlags);
        Thread[] testThreads = new Thread[numThread];

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    // Each thread keeps its own buffers, so with both bits set (3) it decrypts the
                    // ciphertext it just produced.
                    byte[] encryptBytes = encryptData;
                    byte[] decryptBytes = null;
                    while (true) {
                        try {
                            final long timer0 = System.currentTimeMillis();
                            final long timer1, timer2;
                            if (testSM4Encrypt) {
                                encryptBytes = session.encrypt(mechanism, sm4Key, data);
                            }

                            timer1 = System.currentTimeMillis();

                            if (testSM4Decrypt) {
                                decryptBytes = session.decrypt(mechanism, sm4Key, encryptBytes);
                                // Wrong plaintext is counted in failure; thrown exceptions are
                                // printed by the catch instead and skip the num increment.
                                if (!Arrays.equals(decryptBytes, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            timer2 = System.currentTimeMillis();

                            // Milliseconds for encrypt plus decrypt: 3 ms and 5 ms give 8, which
                            // replaces maxTime only if it is larger than the current value.
                            long max = timer2 - timer0;
                            reportThread.maxTime.accumulateAndGet(max, Math::max);
                            // Above delay (default 4000 ms), the log line shows the time, the
                            // total, each stage and the running failure count.
                            if (max > delay) {
                                StringBuffer message = new StringBuffer();
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(",SM4Encrypt=").append(timer1 - timer0);
                                message.append(",SM4Decrypt=").append(timer2 - timer1);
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

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }

        reportThread.run();
    }
}
