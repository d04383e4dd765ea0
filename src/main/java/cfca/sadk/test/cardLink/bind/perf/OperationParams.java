/*
 * Collects the settings for one benchmark child and opens its crypto session. It reads bind.time,
 * bind.proc and bind.core from the environment; each is -1 when absent or "null". It reads the
 * positional arguments numThread, seconds, dataLength and operations, with defaults 64, 60, 1024
 * and 1, plus an optional "sessionType=" argument. Finally it prints usage examples and the
 * resolved values to standard error.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.SADKDebugger;

import java.util.Formatter;

public final class OperationParams{
    final long runtime;
	final long process;
	final long binding;
	final int numThread;
	final int seconds;
	final int dataLength;
	final int operations;
	final boolean testSign;
	final boolean testEncrypt;
	final boolean testDecrypt;
	final boolean testVerify;
    final byte[] data;
    
    final Session session;

    //构造函数
    OperationParams(String[] args) throws PKIException{
        SADKDebugger.setDebugger();
        
        String timeText = System.getenv("bind.time");
        String procText = System.getenv("bind.proc");
        String coreText = System.getenv("bind.core");
        // If a variable is set but is not a number, parseInt throws and the constructor fails.
        this.runtime = timeText!=null && !timeText.equals("null") ? Integer.parseInt(timeText) : -1;
		this.process = procText!=null && !procText.equals("null") ? Integer.parseInt(procText) : -1;
		this.binding = coreText!=null && !coreText.equals("null") ? Integer.parseInt(coreText) : -1;
        
        this.numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
		int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 60;
		this.dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 1024;
        this.operations = args.length > 3 ? Integer.parseInt(args[3]) : 0x01;
        
        // A positive bind.time overrides the seconds argument. For example, a bind.time of 30 with
        // an argument of 60 gives 30.
        this.seconds = runtime>0 ? (int)runtime : seconds;
        // operations is a bitmask: 1 sign, 2 encrypt, 4 decrypt, 8 verify. For example, 5 enables
        // sign and decrypt, and 15 enables all four.
        this.testSign = (0x01 & operations) == 0x01;
        this.testEncrypt = (0x02 & operations) == 0x02;
        this.testDecrypt = (0x04 & operations) == 0x04;
        this.testVerify = (0x08 & operations) == 0x08;
        
        //----------------------------------------------------------------
        this.data = new byte[dataLength];
        // Each byte is its index cast to byte, so the pattern repeats every 256 bytes, and index
        // 128 holds -128.
        for(int i = 0; i < dataLength; ++i){
            data[i] = (byte)i;
        }
        //----------------------------------------------------------------
        long sessionType = 0;
        // sessionType is looked for only from the fifth argument on. When it is given more than
        // once, the largest value wins. A negative value leaves it at 0. For example,
        // "sessionType=1 sessionType=10" gives 10.
        for(int i = 4; i < args.length; ++i) {
            if(args[i].startsWith("sessionType=")){
                int num = Integer.parseInt(args[i].substring("sessionType=".length(), args[i].length()));
                sessionType = num > sessionType ? num : sessionType;
            }
        }
        ///---------------------------------------------------------------
        this.session = session((int)sessionType);
        ///---------------------------------------------------------------
        Formatter builder = new Formatter();
        builder.format("\n%s>>>>>>>%s", "TestCommands", "commands: <numThread> <seconds> <dataLength> <operations>  [sessionType=<0|1|10|11>]");
        builder.format("\n%s>>>>>>>%s", "TestCommands", "commands: 64 30 1024 1");
        builder.format("\n%s>>>>>>>%s", "TestCommands", "commands: 64 30 1024 2");
        builder.format("\n%s>>>>>>>%s", "TestCommands", "commands: 64 30 1024 4");
        builder.format("\n%s>>>>>>>%s", "TestCommands", "commands: 64 30 1024 8");
        builder.format("\n%s>>>>>>>%s", "TestCommands", "commands: 64 30 1024 1 sessionType=10 ");
        builder.format("\n%s>>>>>>>",   "TestParameters");
        builder.format("\n%s>>>>>>>%s", "TestParameters", "Running");
        builder.format("\n%20s: %s",    "runtime", runtime);
        builder.format("\n%20s: %s",    "process", process);
        builder.format("\n%20s: %s",    "binding", binding);
        builder.format("\n%20s: %s",    "numThread", numThread);
        builder.format("\n%20s: %s",    "dataLength", dataLength);
        builder.format("\n%20s: %s (1=sign; 2=encrypt; 4=decrypt; 8=verify)",    "operations", operations);
        builder.format("\n%20s: %s",    "seconds", this.seconds);
        builder.format("\n%20s: %s", "testSign", testSign);
        builder.format("\n%20s: %s", "testEncrypt", testEncrypt);
        builder.format("\n%20s: %s", "testDecrypt", testDecrypt);
        builder.format("\n%20s: %s", "testVerify", testVerify);
        builder.format("\n%20s: %s (0=CardLib; 1=HardLib; 10=JavaLib; 11=jniLib)", "sessionType", sessionType);
        builder.format("\n%20s: %s", "session", session);
        builder.format("\n%s<<<<<<%s", "TestParameters", "Finished");
        builder.format("\n%s<<<<<<", "TestParameters");
        System.err.println(builder.toString());
        builder.close();
    }
    
    /**
     * Maps 0, 1, 10 and 11 to device names, and any other value to JCARD_LIB. Type 1 is
     * initialized with a null configuration; every other type uses config/card-cfca.ini. The
     * session is then opened on the same device name.
     */
    final Session session(final int sessionType) throws PKIException{
        String deviceName;
        switch(sessionType){
            case 0: deviceName = "JCARD_LIB"; break;
            case 1: deviceName = "JHARD_LIB"; break;
            case 10: deviceName = "JSOFT_LIB"; break;
            case 11: deviceName = "JNISOFT_LIB"; break;
            default: deviceName = "JCARD_LIB";
        }
        //------------------
        if(sessionType == 1){
            JCrypto.getInstance().initialize(deviceName, null);
        }
        else{
            JCrypto.getInstance().initialize(deviceName, "config/card-cfca.ini");
        }
        //------------------
        return JCrypto.getInstance().openSession(deviceName);
    }
}
