// Stand-in for IB Gateway, which can't be had here: it speaks the line protocol of the TWS API
// stand-in in stubs/tws-api. Run: java stubs/IbGateway.java
// It listens on 4001, prints each request line, and for each line typed on standard input,
// "<SYMBOL> <TICKTYPE> <value>" (e.g. "WFC VOLUME 50"), sends "tickSize <reqId> <TICKTYPE> <value>".
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IbGateway {
    record Subscription(PrintWriter client, String reqId) {}

    static final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(4001);
        System.out.println("IB Gateway stand-in listening on 4001");
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    System.out.println("accept failed: " + e.getMessage());
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 3) {
                System.out.println("type: <SYMBOL> <TICKTYPE> <value>");
                continue;
            }
            Subscription sub = subscriptions.get(parts[0]);
            if (sub == null) {
                System.out.println(parts[0] + " is not subscribed");
            } else {
                sub.client().println("tickSize " + sub.reqId() + " " + parts[1] + " " + parts[2]);
            }
        }
    }

    static void serve(Socket socket) {
        System.out.println("client connected from " + socket.getRemoteSocketAddress());
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("request: " + line);
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 3 && "mktData".equals(parts[0])) {
                    // Subscriptions are keyed by symbol, so a later request for the same symbol
                    // from any client takes over its ticks; IB Gateway keeps each request id
                    // apart. Other requests, such as mktDataType, are only printed.
                    subscriptions.put(parts[2], new Subscription(out, parts[1]));
                }
            }
        } catch (IOException e) {
            System.out.println("client failed: " + e.getMessage());
        }
        System.out.println("client disconnected");
    }
}
