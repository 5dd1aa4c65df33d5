// Stand-in for the Interactive Brokers TWS API (no registry serves it): only the members this project calls.
package com.ib.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The TCP connection to the gateway, one text line a message. */
public class EClientSocket {
    private Socket socket;
    private PrintWriter out;

    public BufferedReader connect(String host, int port) throws IOException {
        socket = new Socket(host, port);
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public synchronized void send(String line) throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected to the gateway, request dropped: " + line);
        }
        out.println(line);
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
