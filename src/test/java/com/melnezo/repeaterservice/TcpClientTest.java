/*
 * Runs the server link against a loopback server socket: each test connects a fresh client, then
 * the server end closes cleanly, resets, or reads a large frame, and awaitClosed polls the static
 * TcpClient.isOpen flag until the client has ended the link.
 */
package com.melnezo.repeaterservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link to the server, against a plain server socket on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    private ServerSocket server;
    private final TcpClient client = new TcpClient();

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client.ConnectToServer(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void serverClosingTheLinkEndsItAndLaterSendsAreDropped() throws Exception {
        server.accept().close();
        awaitClosed();
        // Passes only if sending on the ended link throws nothing.
        client.SendTcpCmd(new byte[]{1});
    }

    @Test
    public void aResetLinkIsEnded() throws Exception {
        Socket socket = server.accept();
        // A linger time of 0 makes close reset the connection instead of closing it in order.
        socket.setSoLinger(true, 0);
        socket.close();
        awaitClosed();
    }

    @Test
    public void aFrameLargerThanTheSocketBuffersArrivesWhole() throws Exception {
        Socket socket = server.accept();
        byte[] frame = new byte[32 << 20];
        // 32 << 20 is 33,554,432 bytes; the send runs on its own thread because it blocks until
        // this side reads.
        new Thread(() -> client.SendTcpCmd(frame)).start();
        socket.setSoTimeout(3000);
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[65536];
        long total = 0;
        try {
            // Reads until the whole frame is counted or the stream ends; a 3 s stall ends it by
            // timeout and leaves total short.
            for (int n; total < frame.length && (n = in.read(buffer)) > 0; ) {
                total += n;
            }
        } catch (SocketTimeoutException ignored) {
        }
        assertEquals(frame.length, total);
        socket.close();
        awaitClosed();
    }

    private static void awaitClosed() throws InterruptedException {
        for (int i = 0; i < 30 && TcpClient.isOpen; i++) {
            Thread.sleep(100);
        }
        assertFalse("the link stayed open", TcpClient.isOpen);
    }
}
