/*
 * Load-tests SM2 signing and SM4 enveloping on a card device session from many threads, with each
 * signature made over fresh random bytes. Positional arguments set the thread count, run length,
 * data size, an operation bit mask and a slow-iteration threshold; the mask decides which of sign,
 * encrypt, decrypt and verify each worker runs. Setup creates the device session and two SM2 key
 * pairs (signing and encryption) with their certificates, runs an optional round-trip self-check,
 * then makes and checks a baseline signature and envelope once. Workers then loop forever on the
 * shared session, keys and certificates and update the failure, num and maxTime counters of one
 * RPTThread, which the main thread runs.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.system.FileHelper;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public final class SM2PerfTestCardP7AttachRandom {
    public static void main(String[] args) throws Exception {

        /***************************************************************************************************/
        // 1:Sign & 2: Encrypt & 4: Decrypt & 8: Verify & 15: Sign&Encrypt&Decrypt&Verify
        System.err.println("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        // Each argument is optional and takes its default when absent, so with no arguments this
        // runs 64 threads over 1024 bytes with mask 15 and a 4000 ms threshold; a non-numeric
        // argument throws NumberFormatException before any device work.
        int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 10 * 60 * 1000;
        int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 1024;
        // The mask is tested bit by bit below, e.g. 5 (binary 0101) runs sign and decrypt only;
        // bit 16 changes nothing in the workers and only gates the self-check.
        int operations = args.length > 3 ? Integer.parseInt(args[3]) : 15;
        int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;

        /** 签名 */
        final boolean testSign = (0x01 & operations) == 0x01;
        /** 验证 */
        final boolean testVerify = (0x08 & operations) == 0x08;
        /** 加密 */
        final boolean testEncrypt = (0x02 & operations) == 0x02;
        /** 解密 */
        final boolean testDecrypt = (0x04 & operations) == 0x04;

        /*************************************************************************************************/
        /** 源数据 **/
        final byte[] data = new byte[dataLength];
        // Index truncated to a byte, so values wrap: index 200 stores -56 and index 256 stores 0.
        // Only the self-check uses this content, since it is replaced by random bytes before the
        // timed phase.
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }

        /*************************************************************************************************/
        /** 初始化设备 **/
        final String deviceName = "JCARD_LIB";

        // The device must be initialised from its configuration file before a session can be
        // opened; the one session opened here is shared by every worker thread.
        JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
        final Session session = JCrypto.getInstance().openSession(deviceName);

        /*************************************************************************************************/
        /** 签名证书信息 **/
        // 生成 Mechanism
        GenKeyAttribute attribute = new GenKeyAttribute(false, 1);
        Mechanism mech = new Mechanism("SM2", attribute);

        // 生成密钥对
        KeyPair signKeypair = session.generateKeyPair(mech, 0);
        // The signing certificate is built over the new key pair through the device session and is
        // passed with the signing private key to every attached-sign call.
        X509Cert signCert = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), signKeypair.getPublic(), session);
        final PrivateKey signPrivateKey = signKeypair.getPrivate();
        final String signAlg = "sm3WithSM2Encryption";
        final Signature signatureUtil = new Signature();

        /*************************************************************************************************/
        /** 加密证书信息 **/
        // 生成 Mechanism
        attribute = new GenKeyAttribute(false, 1, 1);
        mech = new Mechanism("SM2", attribute);

        // 生成密钥对
        KeyPair encxKeypair = session.generateKeyPair(mech, 0);
        final PrivateKey encxPrivateKey = encxKeypair.getPrivate();

        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";

        // The recipient certificate is built from the signing private key and the encryption
        // public key; opening an envelope then needs the matching encryption private key together
        // with this certificate.
        X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(),
                session);
        final X509Cert[] receivers = new X509Cert[] {recipient};

        // Runs only when all five low mask bits are set, e.g. 31 or 63; the default 15 leaves bit
        // 16 clear and skips it. Each step prints whether the round trip returned the original
        // bytes.
        if ((operations & 0x1F) == 0x1F) {
            byte[] base64EnvelopeMessage = null;
            byte[] decryptData = null;

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm , receivers, session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));

            // Envelope made by the software library but opened on the device session, checking
            // that the device accepts what the library produces.
            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm , receivers, new BCSoftLib());
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm , receivers, session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));

            // The file round trip writes data to fixed temporary paths and reads back the
            // decrypted file; earlier content at these paths is overwritten.
            final String sourceFilePath = "/tmp/data.dat";
            final String outEncryptFilePath = "/tmp/data.env";
            final String outDecryptFilePath = "/tmp/data.dev";
            FileHelper.write(sourceFilePath, data);

            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm , receivers, session);
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey,recipient, session);
            decryptData = FileHelper.read(outDecryptFilePath);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));

            // Rewritten before the second file pass so the software-library envelope starts from
            // the same source bytes.
            FileHelper.write(sourceFilePath, data);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers, new BCSoftLib());
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey,recipient, session);
            decryptData = FileHelper.read(outDecryptFilePath);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));
        }

        Random random = new Random();

        // This overwrites the shared data in place, so the signature and envelope that the workers
        // start from are made over the random content, then redone and checked once before any
        // worker starts.
        random.nextBytes(data);
        // These become each worker's starting values, so a worker whose mask leaves sign or
        // encrypt off still has a valid signature to verify or envelope to decrypt.
        byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
        byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);

        boolean verifyResult = false;
        byte[] base64P7SignedBytes = base64P7SignedData;
        byte[] base64EnvelopeBytes = base64EnvelopeMessage;
        byte[] decryptData = null;

        base64P7SignedBytes = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
        base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
        decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, recipient, session);

        // Created before the baseline checks so that a failed decrypt or verify here already
        // counts in its failure total.
        RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);

        // The whole array is compared, so any differing byte or a length change counts as one
        // failure.
        if (!Arrays.equals(decryptData, data)) {
            reportThread.failure.incrementAndGet();
        }
        verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedBytes, session);
        if (!verifyResult) {
            reportThread.failure.incrementAndGet();
        }

        Thread[] testThreads = new Thread[numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    boolean verifyResult = false;
                    // Each worker clones the baseline signature, envelope and data, so its random
                    // refills and results stay in its own buffers and the shared originals are
                    // left as they are.
                    byte[] base64P7SignedBytes = base64P7SignedData.clone();
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage.clone();
                    byte[] decryptData = null;
                    byte[] sourceData = data.clone();
                    // Each worker has its own Random instead of sharing the main thread's
                    // generator.
                    Random random = new Random();

                    while (true) {
                        try {
                            long timer0 = System.currentTimeMillis();

                            if (testSign) {
                                // Fresh content is drawn only when signing is enabled; with the
                                // sign bit clear, sourceData stays the cloned baseline and
                                // encrypt, decrypt and the comparison keep working on those bytes.
                                random.nextBytes(sourceData);
                                base64P7SignedBytes = signatureUtil.p7SignMessageAttach(signAlg, sourceData, signPrivateKey, signCert, session);
                            }
                            long timer1 = System.currentTimeMillis();

                            if (testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receivers, session);
                            }
                            long timer2 = System.currentTimeMillis();

                            if (testDecrypt) {
                                // Opens whichever envelope is current: this iteration's when
                                // encrypt is enabled, otherwise the cloned baseline.
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, recipient, session);
                                if (!Arrays.equals(decryptData, sourceData)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            long timer3 = System.currentTimeMillis();

                            if (testVerify) {
                                // An attached signature carries its content, so verify needs only
                                // the newest signature this worker made, or the baseline.
                                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedBytes, session);
                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            long timer4 = System.currentTimeMillis();

                            /*************************************************************************************************/
                            final long max = timer4 - timer0;
                            // The whole iteration, from before sign to after verify, is folded
                            // into the shared maximum with Math::max, so concurrent updates keep
                            // the largest: 120 ms against a stored 95 ms leaves 120.
                            reportThread.maxTime.accumulateAndGet(max, Math::max);

                            // Only iterations slower than the threshold print, with each phase's
                            // share; a disabled phase shows near zero because its two timers are
                            // read back to back. With delay 4000, 4500 ms prints and 4000 ms does
                            // not.
                            if (max > delay) {
                                StringBuffer message = new StringBuffer();
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(    ", T1Sign=").append(timer1 - timer0);
                                message.append(", T2Encrypt=").append(timer2 - timer1);
                                message.append(", T3Decrypt=").append(timer3 - timer2);
                                message.append(  ", T4Verify=").append(timer4 - timer3);
                                message.append(", TxFailure=").append(reportThread.failure);
                                message.append(")");
                                System.err.println(message);
                            }

                            // Counted only when the iteration completes; an exception skips this,
                            // is printed, adds nothing to the failure count, and the loop goes on.
                            reportThread.num.incrementAndGet();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Daemon threads do not keep the JVM alive, so the process can exit once the main
            // thread finishes.
            testThreads[i].setDaemon(true);
        }
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }

        // run() is called directly, so the reporter works on the main thread while the workers
        // loop with no stop condition of their own.
        reportThread.run();
    }
}
