/*
 * Benchmark child for PKCS#1 detached RSA signing and enveloping. It reads its settings and starts
 * the reporting thread. It generates a 2048-bit RSA key pair in the session and builds a
 * certificate for that key pair with TestExt. Before starting any workers, it makes one signature
 * and one envelope. numThread daemon workers then repeat the operations chosen by the bitmask
 * without end, counting each pass and each failure. After the run time plus five seconds, main
 * prints "@Finished" and returns. Only daemon threads are left at that point, so the JVM ends.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.test.cardLink.perf.TestExt;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

/**
* Runnable main type, default Programme entry.
*/ 
public final class TestCardRSAP1Detach{
    public static void main(String[] args) throws Exception{
        //----
        OperationParams params = new OperationParams(args);
        RPTThread report = new RPTThread(params.numThread, args, params.seconds, params.dataLength, params.operations);
        report.setDaemon(true);
        report.start();
        
        //----
        final byte[] data = params.data;

        final Session session = params.session;
        KeyPair keypair = session.generateKeyPair(new Mechanism("RSA"), 2048);
        final PrivateKey privateKey = keypair.getPrivate();
        final PublicKey publicKey = keypair.getPublic();

        final String signAlg = "sha256WithRSAEncryption";
        final Signature signatureUtil = new Signature();
        final String symmetricAlgorithm = "DESede/CBC/PKCS7Padding";
        // The certificate carries the generated public key, so an envelope made for it can be
        // opened with privateKey.
        final X509Cert recipient = TestExt.buildX509CertGenerator(privateKey, publicKey, session);
        final X509Cert[] receivers = {recipient};
        
        //-----------------0x01
        final byte[] base64SignedData = signatureUtil.p1SignMessage(signAlg, data, privateKey, session);
        //-----------------0x02
        final byte[] base64EnvelopeMessage = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);

        Thread testThreads[] = new Thread[params.numThread];
        for(int i = 0; i < testThreads.length; ++i){
            testThreads[i] = new Thread(new Runnable(){
                public void run(){
                    boolean verifyResult = false;
                    // Each worker keeps its own references. Encrypt replaces base64EnvelopeBytes,
                    // so when encrypt and decrypt are both enabled, decrypt opens the envelope
                    // made in the same pass. Verify always checks the signature made before the
                    // loop.
                    byte[] base64SignedBytes = base64SignedData; 
                    byte[] base64EnvelopeBytes = base64EnvelopeMessage;
                    byte[] decryptData = null;

                    while(true){
                        try{
                            //-----------------0x01
                            if(params.testSign){
                                signatureUtil.p1SignMessage(signAlg, data, privateKey, session);
                            }
                            //-----------------0x02
                            if(params.testEncrypt){
                                base64EnvelopeBytes = EnvelopeUtil.envelopeMessage(data, symmetricAlgorithm, receivers, session);
                            }
                            //-----------------0x04
                            if(params.testDecrypt){
                                decryptData = EnvelopeUtil.openEvelopedMessage(base64EnvelopeBytes, privateKey, recipient, session);
                                // A mismatch only increases the failure count, and the pass is
                                // still counted below.
                                if(!Arrays.equals(decryptData, data)){report.failure.incrementAndGet();}
                            }
                            //-----------------0x08
                            if(params.testVerify){
                                verifyResult = signatureUtil.p1VerifyMessage(signAlg, data, base64SignedBytes, publicKey, session);
                                if(!verifyResult){report.failure.incrementAndGet();}
                            }
                            
                            // A pass counts as one record however many operations it ran. With
                            // operations 15, sign, encrypt, decrypt and verify together count as
                            // one.
                            report.records.incrementAndGet();
                            report.allNumb.incrementAndGet();
                            
                        }catch(Exception e){
                            // An exception skips both counters for that pass, and the worker keeps
                            // looping.
                            e.printStackTrace();
                        }
                    }
                }
            });
            testThreads[i].setDaemon(true);
        }
        
        for(int i = 0; i < testThreads.length; ++i){
            testThreads[i].start();
        }
        
        // The sleep matches the reporting thread's limit of run time plus five seconds. The
        // "@Finished" line below starts with "@F", which the parent counts.
        Thread.sleep(5000 + params.seconds*1000);
        System.err.println(String.format("@Finished: proc=%-3d,bind=%-3d,all=%d", params.process, params.binding, report.allNumb.get()));
    }
}
