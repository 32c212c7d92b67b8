/*
 * Stand-in for the serial driver vendor's SerialPort (their native library and the device are not
 * to be had here). The port is plain memory: whoever plays the device (the LoRa module, the
 * meters, the bridges, the handset) puts the bytes the app will read with feed(), and takes each
 * write of the app, one frame per write() call, from written.
 */
package com.example.uartdemo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialPort {
    /** Each write of the app, in order. */
    public static final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private static final StringBuilder pending = new StringBuilder();

    /** Bytes the device sends: the app reads them from the input stream. */
    public static void feed(byte[] bytes) {
        synchronized (pending) {
            for (byte b : bytes) {
                pending.append((char) (b & 0xFF));
            }
        }
    }

    public SerialPort(int port, int baud) {
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() {
                synchronized (pending) {
                    return pending.length();
                }
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }

            @Override
            public int read(byte[] buffer, int off, int len) {
                synchronized (pending) {
                    int n = Math.min(len, pending.length());
                    for (int i = 0; i < n; i++) {
                        buffer[off + i] = (byte) pending.charAt(i);
                    }
                    pending.delete(0, n);
                    return n;
                }
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                written.add(new byte[]{(byte) b});
            }

            @Override
            public void write(byte[] bytes, int off, int len) {
                byte[] frame = new byte[len];
                System.arraycopy(bytes, off, frame, 0, len);
                written.add(frame);
            }
        };
    }

    public void rfidPoweron() {
    }

    public void power3v3off() {
    }

    public void close(int port) {
    }
}
