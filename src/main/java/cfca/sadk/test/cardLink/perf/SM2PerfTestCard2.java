/*
 * Times SM2 signing, encryption, decryption and verification through a session opened on the
 * JCARD_LIB device. It reads settings from the command line, generates a signing key pair and an
 * encryption key pair on the session, and prints round-trip checks that compare session results
 * with BCSoftLib. It then starts numThread daemon workers that share the session, keys, data and
 * Signature helper, and each worker loops forever running the operations chosen by the bitmask.
 * Every worker feeds the counters of one RPTThread, whose run() the main thread calls directly.
 * When that call returns, main ends and the daemon workers stop with the JVM.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.util.HashUtil;
import cfca.sadk.util.Signature;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class SM2PerfTestCard2 {


    public static void main(String args[]) throws Exception {

        System.err.println("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");

        // Each positional argument falls back to a default when absent, so with no arguments this
        // runs 64 threads, 4096-byte data, signing only, and a 4000 ms slow-iteration threshold.
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        // The default is 60 * 10000 = 600000 and is only handed to RPTThread; the worker loops
        // never read it.
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 60 * 10000;
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 4 * 1024;
        final int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;

        // Operations form a bitmask: 1 sign, 2 encrypt, 4 decrypt, 8 verify. For example, 13 =
        // 1|4|8 enables sign, decrypt and verify but not encrypt.
        final boolean testSign = (1 & operations) == 1;
        final boolean testEncrypt = (2 & operations) == 2;
        final boolean testDecrypt = (4 & operations) == 4;
        final boolean testVerify = (8 & operations) == 8;

        // Fills the buffer with i truncated to a byte, so values run 0..127, then -128..-1, and
        // repeat every 256 bytes.
        final byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; ++i) {
            data[i] = (byte) i;
        }
        String deviceName = "JCARD_LIB";
        // The session must be opened only after the device is initialized with its config file;
        // every later key and crypto call goes through this one session.
        JCrypto.getInstance().initialize(deviceName,
                "config/card-cfca.ini");
        final Session session = JCrypto.getInstance().openSession(deviceName);

        final KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 0);
        final PrivateKey signPrivateKey = signKeypair.getPrivate();
        final SM2PublicKey signPublicKey = new SM2PublicKey(signKeypair.getPublic().getEncoded());
        final Mechanism smechanism = new Mechanism("sm3WithSM2Encryption");
        // The hash combines the default SM2 user id, the signing public key's X and Y, and the
        // data, so signByHash and verifyByHash can be checked against sign and verify on the raw
        // data.
        byte[] hashValue = HashUtil.SM2HashMessageByBCWithZValue(SM2Params.getDefaultuserid(), data, signPublicKey.getPubX_Int(), signPublicKey.getPubY_Int());
        // The cross-check block runs only when the low five bits are all set, e.g. 31 or 63; 15
        // skips it even though it enables all four timed operations. Errors inside it are printed
        // and do not stop the run.
        if ((operations & 31) == 31) {
            try {
                byte[] signature = session.sign(smechanism, signPrivateKey, data);
                System.err.println("VerifyResult1: " + signature.length);
                boolean verifyResult = session.verify(smechanism, signPublicKey, data, signature);
                System.err.println("VerifyResult1: " + verifyResult);
                verifyResult = session.verifyByHash(smechanism, signPublicKey, hashValue, signature);
                System.err.println("VerifyResult1: " + verifyResult);
                // BCSoftLib verifies the session's signature in software, so a true result shows
                // the two implementations agree.
                verifyResult = BCSoftLib.INSTANCE().verify(smechanism, signPublicKey, data, signature);
                System.err.println("VerifyResult1: " + verifyResult);

                // The second round signs the precomputed hash and verifies by hash, by raw data
                // and in software, to show both signing paths yield interchangeable signatures.
                signature = session.signByHash(smechanism, signPrivateKey, hashValue);
                System.err.println("VerifyResult2: " + signature.length);
                verifyResult = session.verifyByHash(smechanism, signPublicKey, hashValue, signature);
                System.err.println("VerifyResult2: " + verifyResult);
                verifyResult = session.verify(smechanism, signPublicKey, data, signature);
                System.err.println("VerifyResult2: " + verifyResult);
                verifyResult = BCSoftLib.INSTANCE().verifyByHash(smechanism, signPublicKey, hashValue, signature);
                System.err.println("VerifyResult2: " + verifyResult);
                verifyResult = BCSoftLib.INSTANCE().verify(smechanism, signPublicKey, data, signature);
                System.err.println("VerifyResult2: " + verifyResult);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // This check always runs, whatever the bitmask.
        byte[] signature = session.signByHash(smechanism, signPrivateKey, hashValue);
        boolean verifyResult = session.verifyByHash(smechanism, signPublicKey, hashValue, signature);
        System.err.println("VerifyResult: " + verifyResult);

        Signature signatureUtil = new Signature();
        // The signature made here is reused by every worker's verify step, so verify timing never
        // depends on whether signing is enabled.
        byte[] base64P1SignedData = signatureUtil.p1SignMessage(smechanism.getMechanismType(), data, signPrivateKey, session);
        verifyResult = signatureUtil.p1VerifyMessage(smechanism.getMechanismType(), data, base64P1SignedData, signPublicKey, session);
        System.err.println("VerifyResult: " + verifyResult);
        verifyResult = signatureUtil.p1VerifyMessage(smechanism.getMechanismType(), data, base64P1SignedData, signPublicKey, BCSoftLib.INSTANCE());
        System.err.println("VerifyResult: " + verifyResult);

        final KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)), 0);
        final PrivateKey encxPrivateKey = encxKeypair.getPrivate();
        final PublicKey encxPublicKey = encxKeypair.getPublic();
        System.err.println(signPublicKey);
        System.err.println(encxPublicKey);
        final Mechanism emechanism = new Mechanism("SM2");
        byte[] enmessage = session.encrypt(emechanism, encxPublicKey, data);
        byte[] demessage = session.decrypt(emechanism, encxPrivateKey, enmessage);
        System.err.println("HardEncryptResult: " + Arrays.equals(data, demessage));
        // The software ciphertext is decrypted by the session to check interoperability, and it
        // also seeds each worker's ciphertext.
        final byte[] softEncryptData = BCSoftLib.INSTANCE().encrypt(emechanism, encxPublicKey, data);
        final byte[] hardDecryptData = session.decrypt(emechanism, encxPrivateKey, softEncryptData);
        System.err.println("SoftEncryptResult: " + Arrays.equals(data, hardDecryptData));

        final RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);
        Thread testThreads[] = new Thread[numThread];
        for (int i = 0; i < testThreads.length; ++i) {
            // All workers share the session, keys and signatureUtil, so these calls run
            // concurrently on the same objects.
            testThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starting from the precomputed ciphertext lets decrypt-only runs (bit 4
                    // without bit 2) work on valid input.
                    byte[] emessage = softEncryptData;
                    byte[] base64P1SignedBytes = base64P1SignedData;
                    byte[] dmessage = null;
                    boolean verifyResult = false;
                    do {
                        try {
                            // Timestamps are taken between steps, so a disabled operation shows as
                            // roughly zero in its slot of the breakdown.
                            long timer0 = System.currentTimeMillis();
                            if (testSign) {
                                signatureUtil.p1SignMessage(smechanism.getMechanismType(), data, signPrivateKey, session);
                            }
                            long timer1 = System.currentTimeMillis();
                            if (testEncrypt) {
                                emessage = session.encrypt(emechanism, encxPublicKey, data);
                            }
                            long timer2 = System.currentTimeMillis();
                            if (testDecrypt) {
                                dmessage = session.decrypt(emechanism, encxPrivateKey, emessage);
                                // A mismatched plaintext counts as a failure; it is not thrown, so
                                // the iteration still completes and is counted.
                                if (!Arrays.equals(dmessage, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            long timer3 = System.currentTimeMillis();
                            if (testVerify) {
                                verifyResult = signatureUtil.p1VerifyMessage(smechanism.getMechanismType(), data, base64P1SignedBytes, signPublicKey, session);
                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            long timer4 = System.currentTimeMillis();
                            // The name holds this iteration's total time. accumulateAndGet with
                            // Math::max keeps the largest total seen by any thread.
                            long max = timer4 - timer0;
                            reportThread.maxTime.accumulateAndGet(max, Math::max);
                            // Iterations longer than delay are logged with per-step times. For
                            // example, with delay 4000, an iteration of 4500 ms whose sign step
                            // took 4200 ms prints T1Sign=4200.
                            if (max > delay) {
                                StringBuffer message = new StringBuffer();
                                message.append(new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(", T1Sign=").append(timer1 - timer0);
                                message.append(", T2Encrypt=").append(timer2 - timer1);
                                message.append(", T3Decrypt=").append(timer3 - timer2);
                                message.append(", T4Verify=").append(timer4 - timer3);
                                message.append(", TxFailure=").append(reportThread.failure);
                                message.append(")");
                                System.err.println(message);
                            }
                            // This is only reached when no exception was thrown, so failed
                            // iterations are not counted here.
                            reportThread.num.incrementAndGet();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (true);
                }
            });
            // As daemons, the workers do not keep the JVM alive once main returns.
            testThreads[i].setDaemon(true);
        }
        for (int i = 0; i < testThreads.length; ++i) {
            testThreads[i].start();
        }
        // Calling run() rather than start() executes the reporter on the main thread and blocks
        // main until it returns.
        reportThread.run();
    }

}
