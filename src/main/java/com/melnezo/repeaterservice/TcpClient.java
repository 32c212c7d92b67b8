package com.melnezo.repeaterservice;

import android.os.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The socket is non-blocking once connected. The ServerListener thread reads it and hands received
 * bytes to RepeaterService.tcpHandler.
 */
class TcpClient {
    static volatile boolean isOpen;
    private SocketChannel client = null;
    private ServerListener serverListener;

    /*连接到TCP服务器*/
    void ConnectToServer(String IP, int Port) {
        try {
            client = SocketChannel.open();
            InetSocketAddress isa = new InetSocketAddress(IP, Port);
            // The connect runs while the channel is still blocking, so it waits until the
            // connection is made. The switch to non-blocking afterwards makes listener reads
            // return at once.
            client.connect(isa);
            client.configureBlocking(false);
            serverListener = new ServerListener();
            // 监听线程依赖isOpen，须在启动前置位
            isOpen = true;
            serverListener.start();
            CommonUtility.UpdateActivity("ConnectionStatusSuccess:服务器已连接");
        } catch (IOException | AssertionError e) {
            // Closes the channel that failed to connect; the failure is shown after its report.
            DisConnectToServer();
            CommonUtility.UpdateActivity("ConnectionStatusSuccess:服务器连接失败");
        }
    }

    /*断开TCP连接*/
    private synchronized void DisConnectToServer() {
        try {
            if (client != null) {
                client.close();
                client = null;
            }
            if (serverListener != null) {
                serverListener = null;
            }
        } catch (Exception ignored) {
        }
        // Cleared even if close throws, so the listener thread still ends on its next check.
        isOpen = false;
        CommonUtility.UpdateActivity("ConnectionStatusSuccess:服务器已断开");
    }

    /*发送指令到服务器*/
    // Synchronized with DisConnectToServer, so client can't become null during a send, and so
    // two senders' frames don't interleave.
    synchronized void SendTcpCmd(byte[] msg) {
        if (client == null) {
            return;
        }
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(msg);
            // A non-blocking write may take only part of the bytes: write until none remain.
            while (byteBuffer.hasRemaining()) {
                client.write(byteBuffer);
            }
            ((Buffer) byteBuffer).clear();
        } catch (IOException e) {
            DisConnectToServer();
        }
    }

    /*服务器监听线程*/
    private class ServerListener extends Thread {
        @Override
        public void run() {
            // On a non-blocking channel, read returns 0 when nothing is waiting, and the loop
            // polls again. At end of stream (-1) or on a read error the link is closed and the
            // thread ends.
            while (true) {
                if (!isOpen) {
                    return;
                }
                try {
                    // Takes up to 204800 bytes per read, so larger bursts arrive as several
                    // messages.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(204800);
                    if (client.read(byteBuffer) < 0) {
                        DisConnectToServer();
                        return;
                    }
                    ((Buffer) byteBuffer).flip();
                    byte[] bytes = new byte[byteBuffer.remaining()];
                    if (bytes.length > 0) {
                        byteBuffer.get(bytes, 0, bytes.length);
                        ((Buffer) byteBuffer).clear();
                        Message msg = new Message();
                        msg.obj = bytes;
                        // Called directly, so the handler code runs on this listener thread, not
                        // on the handler's looper.
                        RepeaterService.tcpHandler.handleMessage(msg);
                    }
                } catch (IOException e) {
                    DisConnectToServer();
                    return;
                } catch (Exception ignored) {
                }
            }
        }
    }
}
