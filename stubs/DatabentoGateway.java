// Stand-in for Databento's live gateway, which can't be had here: the Raw line protocol with JSON
// records, for one MBP-1 feed. Run: DATABENTO_API_KEY=<key> java stubs/DatabentoGateway.java
// It listens on 13000, checks the client's CRAM answer against its own key, records subscriptions
// (each new symbol gets a new instrument id) and sends a symbol mapping record for each. For each
// line typed on standard input, "<SYMBOL> <bid> <ask>", it sends an MBP-1 record to the sessions
// that subscribed that symbol.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DatabentoGateway {
    static final int PORT = 13000;
    static final Map<String, Integer> instrumentIds = new ConcurrentHashMap<>();
    static final AtomicInteger nextInstrumentId = new AtomicInteger(1000);
    static final AtomicInteger nextSessionId = new AtomicInteger(1);
    static final AtomicLong sequence = new AtomicLong();
    static final List<LiveSession> sessions = new CopyOnWriteArrayList<>();
    static String key;

    static class LiveSession {
        final PrintWriter out;
        final Set<String> symbols = ConcurrentHashMap.newKeySet();
        volatile boolean started;

        LiveSession(PrintWriter out) {
            this.out = out;
        }
    }

    public static void main(String[] args) throws Exception {
        key = System.getenv("DATABENTO_API_KEY");
        if (key == null || key.isEmpty()) {
            System.out.println("set DATABENTO_API_KEY");
            System.exit(1);
        }
        ServerSocket server = new ServerSocket(PORT);
        System.out.println("Databento gateway stand-in listening on " + PORT);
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
                System.out.println("type: <SYMBOL> <bid> <ask>");
                continue;
            }
            String symbol = parts[0];
            String record = "{\"ts_recv\":\"" + nanos() + "\",\"hd\":{\"ts_event\":\"" + nanos() + "\",\"rtype\":1,\"publisher_id\":2,\"instrument_id\":"
                    + instrumentIds.get(symbol) + "},\"action\":\"A\",\"side\":\"B\",\"depth\":0,\"price\":\"" + fixed(parts[1])
                    + "\",\"size\":100,\"flags\":0,\"ts_in_delta\":0,\"sequence\":" + sequence.incrementAndGet()
                    + ",\"levels\":[{\"bid_px\":\"" + fixed(parts[1]) + "\",\"ask_px\":\"" + fixed(parts[2])
                    + "\",\"bid_sz\":100,\"ask_sz\":100,\"bid_ct\":1,\"ask_ct\":1}]}";
            int sent = 0;
            for (LiveSession session : sessions) {
                if (session.started && session.symbols.contains(symbol)) {
                    session.out.println(record);
                    sent++;
                }
            }
            System.out.println(sent == 0 ? symbol + " is not subscribed" : "sent " + record);
        }
    }

    static void serve(Socket socket) {
        System.out.println("client connected from " + socket.getRemoteSocketAddress());
        LiveSession session = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            String challenge = HexFormat.of().formatHex(random);
            out.println("lsg_version=0.0.0-stand-in");
            out.println("cram=" + challenge);
            String auth = in.readLine();
            System.out.println("auth: " + auth);
            String expected = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((challenge + "|" + key).getBytes(StandardCharsets.UTF_8))) + "-" + key.substring(Math.max(0, key.length() - 5));
            // Only the CRAM answer before the first '|' is checked. The dataset, encoding and
            // other options after it are ignored, and every record below is JSON, whereas the real
            // gateway honours those options and sends binary DBN unless JSON encoding is
            // requested.
            if (auth == null || !auth.startsWith("auth=" + expected + "|")) {
                out.println("success=0|error=Authentication failed.");
                System.out.println("authentication refused");
                return;
            }
            out.println("success=1|session_id=" + nextSessionId.getAndIncrement());
            session = new LiveSession(out);
            sessions.add(session);
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("request: " + line);
                if ("start_session".equals(line)) {
                    session.started = true;
                    session.symbols.forEach(s -> sendMapping(out, s));
                } else if (line.contains("symbols=")) {
                    for (String symbol : line.substring(line.indexOf("symbols=") + 8).split("\\|")[0].split(",")) {
                        instrumentIds.computeIfAbsent(symbol, s -> nextInstrumentId.incrementAndGet());
                        if (session.symbols.add(symbol) && session.started) sendMapping(out, symbol);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("client failed: " + e.getMessage());
        } finally {
            sessions.remove(session);
        }
        System.out.println("client disconnected");
    }

    static void sendMapping(PrintWriter out, String symbol) {
        out.println("{\"ts_recv\":\"" + nanos() + "\",\"hd\":{\"ts_event\":\"" + nanos() + "\",\"rtype\":22,\"publisher_id\":0,\"instrument_id\":"
                + instrumentIds.get(symbol) + "},\"stype_in_symbol\":\"" + symbol + "\",\"stype_out_symbol\":\"" + instrumentIds.get(symbol) + "\"}");
    }

    static long nanos() {
        return System.currentTimeMillis() * 1_000_000L;
    }

    static String fixed(String price) {
        return new BigDecimal(price).movePointRight(9).toBigInteger().toString();
    }
}
