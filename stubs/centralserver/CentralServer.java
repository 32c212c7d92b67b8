/*
 * Stand-in for the central server (not to be had here): a small TCP server on this machine. It
 * prints each chunk it gets from the repeater as hex and sends each line given to it (a hex frame,
 * or the text viewlog / dellog) to the repeater. Run alone: java centralserver.CentralServer PORT,
 * then type lines.
 */
package centralserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CentralServer extends Thread {
    private final ServerSocket serverSocket;
    private final StringBuilder received = new StringBuilder();
    private volatile Socket repeater;

    public CentralServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                repeater = socket;
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    StringBuilder hex = new StringBuilder();
                    for (int i = 0; i < n; i++) {
                        hex.append(String.format("%02X", buffer[i]));
                    }
                    System.out.println("server<- " + hex);
                    synchronized (received) {
                        received.append(hex);
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** Sends one line to the repeater: hex text as bytes, anything else as text. */
    public void send(String line) throws IOException {
        line = line.trim();
        byte[] bytes;
        if (line.matches("([0-9A-Fa-f]{2})+")) {
            bytes = new byte[line.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(line.substring(i * 2, i * 2 + 2), 16);
            }
        } else {
            bytes = line.getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = repeater.getOutputStream();
        out.write(bytes);
        out.flush();
        System.out.println("server-> " + line);
    }

    /** All that the repeater has sent so far, as hex. */
    public String received() {
        synchronized (received) {
            return received.toString();
        }
    }

    public void close() throws IOException {
        serverSocket.close();
        if (repeater != null) {
            repeater.close();
        }
    }

    public static void main(String[] args) throws Exception {
        CentralServer server = new CentralServer(Integer.parseInt(args[0]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                server.send(line);
            }
        }
        server.close();
    }
}
