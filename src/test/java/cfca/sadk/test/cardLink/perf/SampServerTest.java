/*
 * Exercises SampServer, the UDP collector of per-process reports, in three ways: its own main,
 * reports sent straight to a server in this JVM, and a perf program that finds the server through
 * the samp.port and samp.proc environment.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.sadk.test.cardLink.Programs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SampServerTest {
    @Test
    void mainFindsTheSumsOfTheReportsItSends() throws Exception {
        // main runs in a JVM of its own, and exactly six of its output lines must read "true".
        String output = Programs.run(SampServer.class.getName());
        long trueLines = Arrays.stream(output.split("\n")).filter("true"::equals).count();
        assertEquals(6, trueLines, output);
        assertTrue(!output.contains("false"), output);
    }

    @Test
    void storesOnlyNonNegativeValuesOfKnownProcesses() throws Exception {
        // Three slots, for processes 0 to 2. Traced through the sends below, slot 0 keeps avg 34
        // (the -1 is dropped) and total 60, and slot 1 keeps avg 70 and total 85 (its -1 is
        // dropped). Process 3 is outside the three slots and is not stored.
        SampServer server = server(3);
        int port = server.socket.getLocalPort();
        SampServer.sendReport(port, 0, 34, 51);
        SampServer.sendReport(port, 1, 68, 85);
        SampServer.sendReport(port, 0, -1, 60);
        SampServer.sendReport(port, 1, 70, -1);
        SampServer.sendReport(port, 3, 1000, 1000);
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(new byte[] {0, 0, 0, 0, 9, 0, 0, 0}, 8, InetAddress.getLocalHost(), port));
        socket.close();
        // Sent last, so once it is stored the packets before it have been handled.
        SampServer.sendReport(port, 2, 99, 99);
        awaitTotal(server, 2);

        assertArrayEquals(new int[] {34, 70, 99}, server.numAvg);
        assertArrayEquals(new int[] {60, 85, 99}, server.numTotal);
        // 34 + 70 + 99 = 203 and 60 + 85 + 99 = 244.
        assertEquals(203, server.avg());
        assertEquals(244, server.all());
    }

    @Test
    void perfProgramsSendTheirReportsToSampPort() throws Exception {
        SampServer server = server(2);
        Map<String, String> env = new HashMap<>();
        env.put(SampServer.env_samp_port, "" + server.socket.getLocalPort());
        env.put(SampServer.env_samp_proc, "1");
        // With samp.proc 1 the program's reports land in slot 1 only, so slot 0 stays 0.
        Programs.run(null, env, SM4PerfTestJni.class.getName(), "1", "1", "48", "1", "4000");

        awaitTotal(server, 1);
        assertTrue(server.numAvg[1] > 0);
        assertEquals(0, server.numTotal[0]);
    }

    private static SampServer server(int numProcess) throws Exception {
        // Port 0 lets the system pick a free port, read back through socket.getLocalPort. The
        // daemon flag keeps the endless receiver from holding the test JVM open.
        SampServer server = new SampServer(numProcess, 0);
        server.setDaemon(true);
        server.start();
        return server;
    }

    private static void awaitTotal(SampServer server, int proc) throws InterruptedException {
        // Polls for up to 50 × 100 ms, about 5 s, until the slot's total is no longer 0.
        for (int i = 0; i < 50 && server.numTotal[proc] == 0; ++i) {
            Thread.sleep(100);
        }
        assertTrue(server.numTotal[proc] > 0, "no report for process " + proc);
    }
}
