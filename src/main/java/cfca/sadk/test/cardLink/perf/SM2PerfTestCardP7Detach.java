/*
 * Load-tests SM2 detached PKCS#7 signing and SM4 enveloping on a card device session from many
 * threads over one fixed data block. Positional arguments set the thread count, run length, data
 * size, an operation bit mask and a slow-iteration threshold. Setup creates the session and a
 * signing key pair with its certificate, and an optional self-check cross-verifies detached
 * message and file signatures between the device session and the software library. The encryption
 * key pair and recipient certificate follow, with a matching envelope self-check. Workers then
 * loop forever on the shared session, keys and data and update one RPTThread's counters while the
 * main thread runs it.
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

public final class SM2PerfTestCardP7Detach {
    public static void main(String[] args) throws Exception {

        /***************************************************************************************************/
        // 1:Sign & 2: Encrypt & 4: Decrypt & 8: Verify & 15: Sign&Encrypt&Decrypt&Verify
        System.err.println("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");
        int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 10 * 60 * 1000;
        // Defaults here are 48 bytes (6 * 8) and mask 1, so with no arguments the workers only
        // sign.
        int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 6 * 8;
        int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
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
        // Index truncated to a byte, so index 200 stores -56; these same bytes are signed,
        // enveloped and compared by the self-check and every worker, since nothing rewrites them.
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) i;
        }

        /*************************************************************************************************/
        /** 初始化设备 **/
        final String deviceName = "JCARD_LIB";

        // The device must be initialised from its configuration file before a session can be
        // opened; the one session is shared by all threads.
        JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
        final Session session = JCrypto.getInstance().openSession(deviceName);

        /*************************************************************************************************/
        /** 签名证书信息 **/
        // 生成 Mechanism
        GenKeyAttribute attribute = new GenKeyAttribute(false, 1);
        Mechanism mech = new Mechanism("SM2", attribute);

        // 生成密钥对
        KeyPair signKeypair = session.generateKeyPair(mech, 0);
        X509Cert signCert = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), signKeypair.getPublic(), session);
        final PrivateKey signPrivateKey = signKeypair.getPrivate();
        final String signAlg = "sm3WithSM2Encryption";
        final Signature signatureUtil = new Signature();

        // Runs only when all five low mask bits are set, e.g. 31; the default 1 skips it.
        if ((operations & 0x1F) == 0x1F) {
            try {
                byte[] base64P7SignedData = null;
                // A detached signature does not carry the content, so every verify call below is
                // given data alongside the signature.
                base64P7SignedData = signatureUtil.p7SignMessageDetach(signAlg, data, signPrivateKey, signCert, session);
                boolean verifyResult = signatureUtil.p7VerifyMessageDetach(data, base64P7SignedData, session);
                System.err.println("VerifyResult: " + verifyResult);

                // 软件库验证
                verifyResult = signatureUtil.p7VerifyMessageDetach(data, base64P7SignedData, BCSoftLib.INSTANCE());
                System.err.println("VerifyResult: " + verifyResult);

                // File signing reads its source from a fixed temporary path, which is overwritten
                // with data first.
                final String sourceFilePath = "/tmp/sign.dat";
                FileHelper.write(sourceFilePath, data);
                base64P7SignedData = signatureUtil.p7SignFileDetach(signAlg, sourceFilePath, signPrivateKey, signCert, session);
                verifyResult = signatureUtil.p7VerifyFileDetach(sourceFilePath, base64P7SignedData, session);
                System.err.println("verifyResult: " + verifyResult);

                // 软件库验证文件签名
                verifyResult = signatureUtil.p7VerifyFileDetach(sourceFilePath, base64P7SignedData, BCSoftLib.INSTANCE());
                System.err.println("verifyResult: " + verifyResult);

                // Session 以消息方式验证文件签名
                verifyResult = signatureUtil.p7VerifyMessageDetach(data, base64P7SignedData, session);
                System.err.println("verifyResult: " + verifyResult);

                // Printed whenever no exception was thrown, whatever the individual verify results
                // above were.
                System.err.println("verifyResult: Successfully");
            } catch (Exception e) {
                e.printStackTrace();
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }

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
        // public key; opening needs the matching encryption private key with this certificate.
        X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(), session);
        final X509Cert[] receivers = new X509Cert[] {recipient};

        // Same five-bit gate as the signature self-check; each step prints whether the round trip
        // returned data unchanged.
        if ((operations & 0x1F) == 0x1F) {
            byte[] base64EnvelopeMessage = null;
            byte[] decryptData = null;

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm , receivers, session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));

            // Envelope made by the software library but opened on the device session, checking
            // that the device accepts the library's output.
            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm , receivers, BCSoftLib.INSTANCE());
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm , receivers, session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));

            final String sourceFilePath = "/tmp/data.dat";
            final String outEncryptFilePath = "/tmp/data.env";
            final String outDecryptFilePath = "/tmp/data.dev";
            FileHelper.write(sourceFilePath, data);

            // File round trip through fixed temporary paths; the decrypted file is read back and
            // compared with data.
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm , receivers, session);
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey,recipient, session);
            decryptData = FileHelper.read(outDecryptFilePath);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));

            // Rewritten so the software-library file envelope starts from the same source bytes.
            FileHelper.write(sourceFilePath, data);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers, BCSoftLib.INSTANCE());
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey,recipient, session);
            decryptData = FileHelper.read(outDecryptFilePath);
            System.err.println("Envelope: " + Arrays.equals(decryptData,data));
        }

        // Made once before the workers start, so verify or decrypt has valid input even when the
        // mask leaves sign or encrypt off.
        final byte[] base64P7SignedData = signatureUtil.p7SignMessageDetach(signAlg, data, signPrivateKey, signCert, session);
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);

        RPTThread reportThread = new RPTThread(numThread, args, seconds, dataLength, operations);

        Thread[] testThreads = new Thread[numThread];
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i] = new Thread(new Runnable() {
                public void run() {
                    boolean verifyResult = false;
                    // Workers share these arrays and data without cloning; results go to this
                    // worker's locals and are never written back into the shared arrays.
                    byte[] base64P7SignedBytes = base64P7SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte[] decryptData = null;

                    while (true) {
                        try {
                            long timer0 = System.currentTimeMillis();

                            if (testSign) {
                                // Every iteration signs the same data, so the timing measures
                                // signing over a fixed payload.
                                base64P7SignedBytes = signatureUtil.p7SignMessageDetach(signAlg, data, signPrivateKey, signCert, session);
                            }
                            long timer1 = System.currentTimeMillis();

                            if (testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
                            }
                            long timer2 = System.currentTimeMillis();

                            if (testDecrypt) {
                                // Opens this iteration's envelope when encrypt is enabled,
                                // otherwise the shared baseline, and counts a failure when the
                                // bytes differ from data.
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, recipient, session);
                                if (!Arrays.equals(decryptData, data)) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            long timer3 = System.currentTimeMillis();

                            if (testVerify) {
                                // The detached signature holds no content, so data is passed
                                // alongside it.
                                verifyResult = signatureUtil.p7VerifyMessageDetach(data, base64P7SignedBytes, session);
                                if (!verifyResult) {
                                    reportThread.failure.incrementAndGet();
                                }
                            }
                            long timer4 = System.currentTimeMillis();

                            /*************************************************************************************************/
                            final long max = timer4 - timer0;
                            // The whole iteration's time is folded into the shared maximum with
                            // Math::max, so 120 ms against a stored 95 ms leaves 120.
                            reportThread.maxTime.accumulateAndGet(max, Math::max);

                            // Only iterations slower than the threshold print, with each phase's
                            // share; with delay 4000, 4500 ms prints and 4000 ms does not.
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

                            // Counted only when the iteration completes; an exception is printed,
                            // skips this count, adds no failure, and the loop continues.
                            reportThread.num.incrementAndGet();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Daemon threads do not keep the JVM alive once the main thread finishes.
            testThreads[i].setDaemon(true);
        }
        for (int i = 0; i < testThreads.length; i++) {
            testThreads[i].start();
        }

        // run() is called directly, so the reporter works on the main thread while the endless
        // workers run.
        reportThread.run();
    }
}
