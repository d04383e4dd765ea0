/*
 * Runs an SM2 interoperability check and a multithreaded stress test in which one key pair,
 * generated in BCSoftLib, is used both to sign and to open envelopes. main opens a JCARD_LIB
 * session next to the software library and builds the single certificate through the card session.
 * Signing and decryption run in the software library while verification and enveloping run in the
 * card session, so each operation's output crosses to the other side. With all five low mask bits
 * set it first checks this crossing in memory and through files; it then starts numThread daemon
 * workers that loop over the chosen operations and report into a shared RPTThread running on the
 * main thread.
 */
package cfca.sadk.test.cardLink.perf;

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
 * 功能描述    : 软件库与加密卡设备之间的SM2外部密钥P7签名和数字信封互通测试及压力测试
 *  1. 在软件库中生成SM2外部密钥对，签名和加密使用同一密钥对
 *  2. 软件库签名、加密卡设备验签；加密卡设备加密、软件库解密
 */
public final class SM2PerfTestCardP7AttachExternal {

    /**
     * Arguments are positional with defaults; seconds defaults to 600000 and is only handed to
     * RPTThread, while numThread, dataLength, the mask and delay shape the work done here.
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
        final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600000;
        //源文长度
        final int dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 48;
        //运算类型：1签名、2加密、4解密、8验签，可按位组合
        final int operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        //毫秒
        final int delay = args.length > 4 ? Integer.parseInt(args[4]) : 4000;

        //--------------------------------------------------------------------
        final boolean testSign = (1 & operations) == 1;
        // Each flag tests one bit, e.g. operations=10 sets testEncrypt (2&10=2) and testVerify
        // (8&10=8) and leaves signing and decryption off, so workers verify the seed signature and
        // envelope again and again.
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
        // With the default dataLength of 48 the source is bytes 0 to 47, all below 128, so the
        // byte cast does not wrap.
        for(int i = 0; i < dataLength ; i ++ ){
            data[i] = (byte)i;
        }

        /**
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         * 加载加密卡设备，产生一套密钥对。
         * #################################################################################################
         * #################################################################################################
         * #################################################################################################
         */
        // 加载加密卡设备，指定使用JCARD_LIB类型设备。
        final String deviceName = "JCARD_LIB";
        // The device is initialized from the config file before its session is opened; javaLib is
        // the BCSoftLib instance used through the same Session type, so the calls below can switch
        // libraries by argument alone.
        JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
        final Session cardLib = JCrypto.getInstance().openSession(deviceName);
        final Session javaLib = BCSoftLib.INSTANCE();
        //--------------------------------------------------------------------
        // 在软件库中生成密钥对、生成证书
        final KeyPair keypair = javaLib.generateKeyPair(new Mechanism("SM2"), 256);
        // The certificate holds the software-generated public key but is produced through the card
        // session; it serves as signer certificate and as the only envelope recipient.
        final X509Cert cert = TestExt.buildX509CertGenerator(keypair.getPrivate(), keypair.getPublic() , cardLib);
        //--------------------------------------------------------------------
        final PrivateKey signPrivateKey = keypair.getPrivate();
        //摘要和签名算法
        final String signAlg = "sm3WithSM2Encryption";
        //--------------------------------------------------------------------
        //签名构造对象
        final Signature signatureUtil = new Signature();
        // These checks run only when all five low bits are set, e.g. operations=31; the default
        // mask 1 skips them.
        if((operations & 0x1F) == 0x1F){

            // Both catch clauses only print the stack trace, so a failing sign or verify here does
            // not stop main from reaching the envelope part.
            try {
                byte[] base64P7SignedData = null;
                boolean verifyResult = false;
                // javaLib signs, then javaLib and cardLib each verify the same message, so the two
                // prints compare software and card verification of one signature.
                base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, cert, javaLib);
                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, javaLib);
                System.err.println("VerifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, cardLib);
                System.err.println("VerifyResult: " + verifyResult);


                //--------------------------------------------------------------------
                //输出数据文件
                String sourceFilePath = "/tmp/data.dat";
                String outSignedFilePath = "/tmp/sign.p7b";
                String outSourceFilePath = "/tmp/sign.verifyResult";

                //将源文写入文件
                FileHelper.write(sourceFilePath,data);
                // The file round writes data to a fixed /tmp path first, signs it with javaLib,
                // then verifies the signed file with javaLib and with cardLib, each given
                // outSourceFilePath as second argument.
                signatureUtil.p7SignFileAttach(signAlg,sourceFilePath, outSignedFilePath, signPrivateKey, cert, javaLib);
                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath, outSourceFilePath, javaLib);
                System.err.println("verifyResult: " + verifyResult);

                verifyResult = signatureUtil.p7VerifyFileAttach(outSignedFilePath, outSourceFilePath, cardLib);
                System.err.println("verifyResult: " + verifyResult);

                // The in-memory signature is checked once more by cardLib after the file
                // operations.
                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedData, cardLib);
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
        //加密私钥与签名私钥相同
        final PrivateKey encxPrivateKey = keypair.getPrivate();
        //--------------------------------------------------------------------
        //信封加密的对称算法
        final String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
        //--------------------------------------------------------------------
        final X509Cert[] receivers = new X509Cert[] {cert};
        // Because the single recipient certificate holds the software public key, envelopes made
        // by cardLib open with keypair's private key in javaLib. This block has no try, so an
        // exception here propagates out of main before the stress test.
        if((operations & 0x1F) == 0x1F){
            //加密后的数据
            byte[] base64EnvelopeMessage = null;

            //解密后的数据
            byte[] decryptData = null;
            // Both in-memory rounds go card to software, and each print is true only when the
            // recovered bytes equal data.
            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, cardLib);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, cert, javaLib);
            System.err.println("Envelope: " +  Arrays.equals(decryptData, data));

            base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, cardLib);
            decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessage, encxPrivateKey, cert, javaLib);
            System.err.println("Envelope: " +  Arrays.equals(decryptData, data));

            //--------------------------------------------------------------------
            //输出数据文件
            String sourceFilePath = "/tmp/data.dat";
            String outEncryptFilePath = "/tmp/data.env";
            String outDecryptFilePath = "/tmp/data.dev";

            // The file round envelopes data.dat into data.env with cardLib, opens it into data.dev
            // with javaLib and reads that back for the byte comparison.
            FileHelper.write(sourceFilePath,data);
            EnvelopeUtil.envelopeFile(sourceFilePath, outEncryptFilePath, symmetricAlgorithm, receivers, cardLib);
            EnvelopeUtil.openEnvelopedFile(outEncryptFilePath, outDecryptFilePath, encxPrivateKey, cert, javaLib);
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
        byte[] base64P7SignedData = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, cert, javaLib);
        // The signature above and this envelope seed every worker, so a mask that enables verify
        // or decrypt without sign or encrypt still has valid input on its first and later
        // iterations.
        byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, cardLib);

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
                    // These local copies start from the shared seeds and are replaced by each
                    // signature or envelope this thread makes, so a thread verifies or opens its
                    // own latest output.
                    byte[] base64P7SignedBytes = base64P7SignedData;
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;

                    //解密后的数据
                    byte[] decryptData = null;

                    //--------------------------------------------------------------------
                    // 做死循环
                    while (true) {
                        try {
                            // Every timestamp starts at timer0 and is retaken after each step
                            // whether or not it ran, so a skipped operation shows as 0 ms.
                            long timer0 = System.currentTimeMillis();
                            long timer1 = timer0;
                            long timer2 = timer0;
                            long timer3 = timer0;
                            long timer4 = timer0;

                            //--------------------------------------------------------------------
                            // 开始签名
                            if (testSign) {
                                // Each iteration crosses libraries twice: a javaLib signature is
                                // verified later by cardLib, and a cardLib envelope is opened by
                                // javaLib.
                                base64P7SignedBytes = signatureUtil.p7SignMessageAttach(signAlg, data, signPrivateKey, cert, javaLib);
                            }
                            timer1 = System.currentTimeMillis();

                            // 开始加密
                            //--------------------------------------------------------------------
                            if (testEncrypt) {
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, cardLib);
                            }
                            timer2 = System.currentTimeMillis();

                            // 开始解密
                            //--------------------------------------------------------------------
                            if (testDecrypt) {
                                // Output that differs from data, or a false verification below,
                                // adds one to the shared failure counter.
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, encxPrivateKey, cert, javaLib);
                                if (!Arrays.equals(decryptData, data)) {
                                    rptThread.failure.incrementAndGet();
                                }
                            }
                            timer3 = System.currentTimeMillis();

                            if (testVerify) {
                                verifyResult = signatureUtil.p7VerifyMessageAttach(base64P7SignedBytes, cardLib);
                                if (!verifyResult) {
                                    rptThread.failure.incrementAndGet();
                                }
                            }
                            timer4 = System.currentTimeMillis();

                            // max is the whole iteration's time; accumulateAndGet with Math::max
                            // keeps the largest value reported by any thread.
                            long max = timer4 - timer0;

                            /**
                             * 最大耗时
                             */
                            rptThread.maxTime.accumulateAndGet(max, Math::max);

                            /**
                             * 如果最大耗时超过了delay时间，则输出每个模块的耗时。
                             */
                            if (max > delay) {
                                // Only iterations slower than delay are logged, e.g. with delay
                                // 500, steps of 2, 300, 250 and 1 ms give max 553, which exceeds
                                // it and prints each step's share and the failure total.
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
                            // An exception is printed and the loop goes on; num is incremented
                            // only after all steps, so an iteration that throws is not counted in
                            // num.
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

        // run is called directly, not through start, so reporting occupies the main thread after
        // the workers start, and main ends only when run returns.
        rptThread.run();
        //--------------------------------------------------------------------
    }
}
