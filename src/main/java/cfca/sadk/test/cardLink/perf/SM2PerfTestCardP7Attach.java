/*
 * Runs an SM2 interoperability check and then a multithreaded stress test of attached PKCS#7
 * signatures and digital envelopes through the SADK crypto API. main parses five optional
 * arguments and builds a byte pattern as source data. It opens one session on the JSOFT_LIB device
 * and generates there a signing key pair and a separate encryption key pair, each with a test
 * certificate. When the operation mask has all five low bits set, it signs, verifies, envelopes
 * and opens in memory and through files, mixing the device session with BCSoftLib so each side
 * must accept the other's output. It then starts numThread daemon workers that loop over the
 * chosen operations and report counts, failures and the slowest iteration into a shared RPTThread,
 * whose run method occupies the main thread.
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

/**
 * 功能描述    : 设备会话与软件库之间的SM2 P7签名和数字信封互通测试及压力测试
 *  1. 在设备会话中生成SM2签名密钥对和加密密钥对
 *  2. 使用设备会话和软件库分别进行签名验签、信封加解密
 */
public final class SM2PerfTestCardP7Attach {

    /**
     * Arguments are positional and each falls back to a default when absent, so passing only "8
     * 30" gives 8 threads, 30 seconds, 48 bytes, mask 1 and a 4000 ms delay; a non-numeric
     * argument makes Integer.parseInt throw before the device is touched.
     */
    public static void main(String[] args) throws Exception {

        /**
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         * 下面开始一些初始化参数
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         */
        //--------------------------------------------------------------------
        System.err.println("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <delay>");

        //--------------------------------------------------------------------
        //线程数
        final int numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        //测试时间
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 15;
        //源文长度
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        //运算类型：1签名、2加密、4解密、8验签，可按位组合
        final int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        //毫秒
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;

        //--------------------------------------------------------------------
        final boolean testSign = (1 & operations) == 1;
        // Each flag tests one bit of the mask, so operations combine: operations=5 sets testSign
        // (1&5=1) and testDecrypt (4&5=4) while testEncrypt and testVerify stay false. Bit 0x10
        // drives none of these flags and matters only for the all-bits checks below.
        final boolean testEncrypt = (2 & operations) == 2;
        final boolean testDecrypt = (4 & operations) == 4;
        final boolean testVerify = (8 & operations) == 8;

        /**
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         * 下面开始生成测试用例的数据。
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         */
        //--------------------------------------------------------------------
        //生成测试用例的byte数组，这将作为待签名的源文。
        final byte[] data = new byte[dataLength];
        // The source is a counting pattern cast to byte, so values wrap past 127: with dataLength
        // 300, index 200 holds -56 and index 256 holds 0 again. A dataLength of 0 gives an empty
        // message, and a negative one fails at the array allocation.
        for(int i = 0; i < dataLength ; i ++ ){
            data[i] = (byte)i;
        }

        /**
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         * 加载设备，产生密钥对。
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         */
        // 加载设备，指定使用JSOFT_LIB类型设备。
        final String deviceName = "JSOFT_LIB";
        // The device must be initialized from the config file before openSession, and this one
        // session is then shared by key generation, the interop checks and every worker thread.
        JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
        final Session session = JCrypto.getInstance().openSession(deviceName);
        //--------------------------------------------------------------------
        // 生成签名密钥对、生成签名证书
        final KeyPair signKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1)), 256);
        //生成测试自签名证书
        final X509Cert signCert = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), signKeypair.getPublic() , session);
        //--------------------------------------------------------------------
        final PrivateKey signPrivateKey = signKeypair.getPrivate();
        //摘要和签名算法
        final String signAlg = "sm3WithSM2Encryption";
        //--------------------------------------------------------------------
        //签名构造对象
        final Signature signatureUtil = new Signature();
        // These checks run only when all five low bits are set, e.g. operations=31 or 63; the
        // default mask 1 skips them and goes straight on to the encryption key pair and the stress
        // test.
        if((operations & 0x1F) == 0x1F){

            // Both catch clauses only print the stack trace, so a failing sign or verify here,
            // even an Error, does not stop main from going on to the envelope part.
            try {
                byte[] base64P7SignedData = null;
                boolean verifyResult = false;
                // The device session signs, then the same message is verified by that session and
                // again by BCSoftLib, so the two prints compare device and software verification
                // of one signature.
                base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, session);
                System.err.println("VerifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, BCSoftLib.INSTANCE());
                System.err.println("VerifyResult: " + verifyResult);


                //--------------------------------------------------------------------
                //输出数据文件
                String sourceFilePath = "/tmp/data.dat";
                // The file round trip uses fixed paths under /tmp; the source file is rewritten
                // from data first, so the signed file covers the same bytes as the in-memory
                // message.
                String outSignedFilePath = "/tmp/sign.p7b";
                String outSourceFilePath = "/tmp/sign.verifyResult";

                //将源文写入文件
                FileHelper.write(sourceFilePath,data);
                // The file signature uses the same key, certificate and session, and is verified
                // by the session and then by BCSoftLib, each given outSourceFilePath as its second
                // argument.
                signatureUtil.p7SignFileAttach(signAlg,sourceFilePath, outSignedFilePath, signPrivateKey, signCert, session);
                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath, outSourceFilePath, session);
                System.err.println("verifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath, outSourceFilePath, BCSoftLib.INSTANCE());
                System.err.println("verifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, session);
                System.err.println("verifyResult: " + verifyResult);

                //--------------------------------------------------------------------
                //打印结束信息
                System.err.println("verifyResult: Successfully");
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        //--------------------------------------------------------------------
        //生成加密密钥对
        final KeyPair encxKeypair = session.generateKeyPair(new Mechanism("SM2", new GenKeyAttribute(false, 1, 1)), 256);
        // The encryption pair is generated in the same session with a three-argument
        // GenKeyAttribute, apart from the signing pair; its private key opens every envelope from
        // here on.
        final PrivateKey encxPrivateKey = encxKeypair.getPrivate();
        //--------------------------------------------------------------------
        //信封加密的对称算法
        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        //--------------------------------------------------------------------
        final X509Cert recipient = TestExt.buildX509CertGenerator(signKeypair.getPrivate(), encxKeypair.getPublic(), session);
        // The recipient certificate carries the encryption public key but is produced with the
        // signing private key; as the single entry in receivers, it addresses every envelope to
        // that one key.
        final X509Cert[] receivers = new X509Cert[] {recipient};
        // This block has no try, so an exception while enveloping or opening propagates out of
        // main, which declares Exception, and the stress test never starts.
        if((operations & 0x1F) == 0x1F){
            //加密后的数据
            byte[] base64EnvelopeMessage = null;

            //解密后的数据
            byte[] decryptData = null;
            // Three in-memory rounds envelope with the session, then BCSoftLib, then the session
            // again; the device session opens each, and each print is true only when the recovered
            // bytes equal data.
            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            System.err.println("Envelope: " +  Arrays.equals(decryptData, data));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers,  BCSoftLib.INSTANCE());
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            System.err.println("Envelope: " +  Arrays.equals(decryptData, data));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, recipient, session);
            System.err.println("Envelope: " +  Arrays.equals(decryptData, data));

            //--------------------------------------------------------------------
            //输出数据文件
            String sourceFilePath = "/tmp/data.dat";
            String outEncryptFilePath = "/tmp/data.env";
            String outDecryptFilePath = "/tmp/data.dev";

            // Each file round writes data, envelopes it into data.env, opens that into data.dev
            // and reads it back for the byte comparison; the second round envelopes with BCSoftLib
            // instead of the session.
            FileHelper.write(sourceFilePath,data);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers, session);
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey, recipient, session);
            decryptData = FileHelper.read(outDecryptFilePath);
            System.err.println("Envelope: " +  Arrays.equals(decryptData, data));

            FileHelper.write(sourceFilePath,data);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers,  BCSoftLib.INSTANCE());
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey, recipient, session);
            decryptData = FileHelper.read(outDecryptFilePath);
            System.err.println("Envelope: " +  Arrays.equals(decryptData, data));

        }
        /**
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         * 以下是进行压力测试。
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         */

        /*
         对于测试的数据，首先对测试数据进行签名和加密操作。
         */
        byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
        // The signature above and this envelope seed every worker, so a mask that enables verify
        // or decrypt without sign or encrypt still has valid input, e.g. mask 12 verifies and
        // opens these same bytes on each iteration.
        byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);

        /**
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         * 开始创建并启动压测线程。
         * #################################################################################################
         * #################################################################################################
         */

        //--------------------------------------------------------------------
        // 压测统计信息线程
        final RPTThread rptThread = new RPTThread(numThread, args, seconds, dataLength, operations);

        //--------------------------------------------------------------------

        // 创建压测线程
        final Thread[] testThreads = new Thread[numThread];

        //--------------------------------------------------------------------
        //初始化测试线程数组
        for (int i = 0; i < testThreads.length; i++){
            //--------------------------------------------------------------------
            //创建当前测试线程
            testThreads[i] = new Thread(new Runnable() {
                // Each worker loops until the JVM exits; being daemon threads, they do not keep it
                // alive once main returns.
                @Override
                public void run() {

                    //验签结果
                    boolean verifyResult = false;
                    // These local copies start from the shared seeds and are replaced by each new
                    // signature or envelope this thread makes, so with sign and verify both on a
                    // thread checks its own latest signature.
                    byte[] base64P7SignedBytes = base64P7SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;

                    //解密后的数据
                    byte[] decryptData = null;

                    //--------------------------------------------------------------------
                    // 做死循环
                    while (true) {
                        try {
                            // All timestamps start at timer0 and are retaken after each step
                            // whether or not it ran, so a skipped operation shows as 0 ms in the
                            // breakdown.
                            long timer0 = System.currentTimeMillis();
                            long timer1 = timer0;
                            long timer2 = timer0;
                            long timer3 = timer0;
                            long timer4 = timer0;

                            //--------------------------------------------------------------------
                            // 开始签名
                            if (testSign) {
                                base64P7SignedBytes = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, signCert, session);
                            }
                            timer1 = System.currentTimeMillis();

                            // 开始加密
                            //--------------------------------------------------------------------
                            if (testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
                            }
                            timer2 = System.currentTimeMillis();

                            // 开始解密
                            //--------------------------------------------------------------------
                            if (testDecrypt) {
                                // A decryption whose output differs from data, or a false result
                                // from verification below, adds one to the same shared failure
                                // counter.
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, recipient, session);
                                if (!Arrays.equals(decryptData, data)) {
                                    rptThread.failure.incrementAndGet();
                                }
                            }
                            timer3 = System.currentTimeMillis();

                            if (testVerify) {
                                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedBytes, session);
                                if (!verifyResult) {
                                    rptThread.failure.incrementAndGet();
                                }
                            }
                            timer4 = System.currentTimeMillis();

                            // max covers the whole iteration, not one step; accumulateAndGet with
                            // Math::max keeps the largest value any thread has reported.
                            long max = timer4 - timer0;

                            /**
                             * 最大耗时
                             */
                            rptThread.maxTime.accumulateAndGet(max, Math::max);

                            /**
                             * 如果最大耗时超过了delay时间，则输出每个模块的耗时。
                             */
                            if (max > delay) {
                                // Only iterations slower than delay are logged, e.g. steps of 10,
                                // 3000, 1200 and 5 ms give max 4215, which exceeds the default
                                // 4000 and prints each step's share with the running failure
                                // total.
                                StringBuffer message = new StringBuffer();
                                message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                message.append(" maxTime=").append(max);
                                message.append("(");
                                message.append(", T1Sign=").append(timer1 - timer0);
                                message.append(", T2Encrypt=").append(timer2 - timer1);
                                message.append(", T3Decrypt=").append(timer3 - timer2);
                                message.append(", T4Verify=").append(timer4 - timer3);
                                message.append(", TxFailure=").append(rptThread.failure);
                                message.append(")");
                                System.err.println(message);
                            }

                            /**
                             * 当前压测线程所循环的次数加1
                             */
                            rptThread.num.incrementAndGet();
                        } catch (Exception e) {
                            // An exception is printed and the loop goes on; since num is
                            // incremented after every step, an iteration that throws is not
                            // counted in num, and the exception itself adds nothing to failure.
                            e.printStackTrace();
                        }
                    }
                }
            });
            testThreads[i].setDaemon(true);
        }
        //--------------------------------------------------------------------
        //启动线程
        //--------------------------------------------------------------------
        for (int i = 0; i < testThreads.length; i++)
            testThreads[i].start();

        // run is called directly, not through start, so the report loop runs on the main thread
        // once all workers have started, and main ends only when run returns.
        rptThread.run();
        //--------------------------------------------------------------------
    }
}
