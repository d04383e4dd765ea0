/*
 * Times the hashing used for SM2 signing, done in software. After initializing the card device, it
 * builds a CardLib session directly and generates one SM2 key pair to get public key coordinates.
 * It then starts numThread daemon workers that repeatedly hash fixed data. Bit 1 of testFlags
 * times the hash without a Z value, and bit 2 the hash that mixes in the default user id and the
 * public key's X and Y; the default of 2 runs only the latter. Results are discarded, and only
 * timings and counts go to the shared RPTThread, whose run() holds main.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.card.CardLib;
import cfca.sadk.lib.crypto.card.c200.SM2CardPublicKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.util.HashUtil;

import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SM3PerfTestJava {
    public static void main(String[] args) throws Exception {
        System.err.println("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]" +
                "Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 1000 * 60 * 10;
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        final int testFlags = args.length > 3 ? Integer.parseInt(args[3]) : 0x02;
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 1000 * 4;

        final boolean testSM3 = (0x01 & testFlags) == 0x01;
        final boolean testSM3Ext = (0x02 & testFlags) == 0x02;

        final byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }

        final String deviceName = "JCARD_LIB";

        JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
        // The session is built with a null argument rather than opened through JCrypto, and it is
        // used only to generate the key pair.
        Session session = new CardLib(null);

        KeyPair keypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 0);
        // The cast needs the card library to return its own public key type, because getPubXByInt
        // and getPubYByInt supply the Z-value inputs.
        final SM2CardPublicKey publicKey = (SM2CardPublicKey) keypair.getPublic();


        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, testFlags);
        Thread[] testThreads = new Thread[numThread];

        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            final long timer0 = System.currentTimeMillis();
                            final long timer1, timer2;
                            // Hash outputs are thrown away and nothing is checked, so this
                            // benchmark never touches the failure counter.
                            if (testSM3) {
                                HashUtil.SM2HashMessageByBCWithoutZValue(data);
                            }
                            timer1 = System.currentTimeMillis();
                            if (testSM3Ext) {
                                // Unlike the plain hash, this variant also takes the default user
                                // id and both public key coordinates as input, read from the same
                                // key on every call.
                                HashUtil.SM2HashMessageByBCWithZValue(SM2Params.getDefaultuserid(), data, publicKey.getPubXByInt(),
                                        publicKey.getPubYByInt());
                            }
                            timer2 = System.currentTimeMillis();


                            // Elapsed milliseconds for both stages; with flags 3 and stage times
                            // of 1 and 2 ms, it is 3.
                            long max = timer2 - timer0;
                            reportThread.maxTime.accumulateAndGet(max, Math::max);
                            // Iterations slower than delay (default 4000 ms) print a per-stage
                            // breakdown labelled SM3 and SM3ZExt.
                            if (max > delay) {
                                StringBuffer message = new StringBuffer();
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(", SM3=").append(timer1 - timer0);
                                message.append(", SM3ZExt=").append(timer2 - timer1);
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
