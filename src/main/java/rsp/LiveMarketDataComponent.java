/*
 * Connects to a line-based market data gateway, answers its challenge, subscribes symbols and then
 * reads JSON records on a daemon thread until the socket closes. Symbol-mapping records and
 * confChanged fill instrumentSymbols; every other record is parsed into one reused Quote, named
 * from that map and passed to trader.handleQuote. The symbols set and the out writer are guarded
 * together by the symbols monitor. Symbols added before start are sent in a single subscribe line
 * ahead of start_session, and later ones are sent one per line. trader.isConnectedMarketData tells
 * start whether a session is already up, and stop clears it.
 */
package rsp;

import com.dratavik.model.Config;
import com.dratavik.model.Quote;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Live top-of-book quotes from a Databento live gateway (Raw protocol, JSON encoding, MBP-1 schema).
 * Each quote is handed to ImbalanceTrader.handleQuote under the symbol of its instrument id.
 */
@Component
public class LiveMarketDataComponent {
    private static final Logger log = LogManager.getLogger(LiveMarketDataComponent.class);
    /**
     * Records of this rtype carry an instrument id and the subscribed symbol, not prices, so read
     * stores them in instrumentSymbols instead of building a quote.
     */
    private static final int SYMBOL_MAPPING_RTYPE = 22;

    @Value("${databento.host}")
    private String host;
    @Value("${databento.port}")
    private int port;
    @Value("${databento.dataset}")
    private String dataset;
    @Value("${databento.api-key}")
    private String apiKey;

    private final ImbalanceTrader trader = ImbalanceTrader.Instance;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Insertion order is kept so the first subscribe line lists symbols as they were added:
     * confChanged with buy WFC and sell BAC gives "WFC,BAC". Duplicates are ignored.
     */
    private final Set<String> symbols = new LinkedHashSet<>();
    /**
     * Written by confChanged on the caller's thread and by the reader thread, and read by the
     * reader thread, hence the synchronized wrapper.
     */
    private final Map<String, String> instrumentSymbols = Collections.synchronizedMap(new HashMap<>());
    /**
     * Set by start, cleared by stop and compared by the reader thread, so it is volatile; read
     * treats a session whose socket is no longer this field as stopped on purpose.
     */
    private volatile Socket socket;
    private volatile PrintWriter out;

    /**
     * Authenticates, subscribes the symbols added so far and starts the session; the records are read
     * on their own thread until stop(), so a later start() finds the session running and returns.
     */
    @Async("marketExecutor")
    public void start() {
        if (trader.isConnectedMarketData.get()) return;
        try {
            Socket s = new Socket(host, port);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter writer = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            String line;
            // Lines before the challenge, such as a version line, are skipped; readLine returns
            // null if the gateway closes first.
            do {
                line = in.readLine();
            } while (line != null && !line.startsWith("cram="));
            if (line == null) throw new IOException("gateway closed before the challenge");
            // Encoding json is required because read parses each line with readTree.
            writer.println("auth=" + authResponse(line.substring("cram=".length())) + "|dataset=" + dataset + "|encoding=json|ts_out=0");
            String reply = in.readLine();
            // Any reply not starting with "success=1" closes the socket before any symbol is
            // subscribed.
            if (reply == null || !reply.startsWith("success=1")) {
                log.error("Market data gateway refused the session: {}", reply);
                s.close();
                return;
            }
            log.info("Market data session started: {}", reply);
            socket = s;
            trader.isConnectedMarketData.set(true);
            // Setting out under the same lock that addSymbol takes means each symbol is either in
            // this joined list or subscribed by addSymbol afterwards, never both and never
            // neither.
            synchronized (symbols) {
                out = writer;
                if (!symbols.isEmpty()) subscribe(String.join(",", symbols));
            }
            // Sent after the subscriptions so that records start flowing for all of them.
            writer.println("start_session");
            // A daemon thread lets start return while records are read and does not keep the JVM
            // alive.
            Thread reader = new Thread(() -> read(s, in), "market-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            log.error("Market data connection to {}:{} failed: {}", host, port, e.getMessage());
        }
    }

    /**
     * Clears the fields before closing, so when the reader's readLine fails on the closed socket
     * it sees socket != s and neither logs an error nor calls stop again. With no session it only
     * resets the flag.
     */
    public void stop() {
        Socket s = socket;
        socket = null;
        out = null;
        trader.isConnectedMarketData.set(false);
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
            log.error("Closing market data connection failed", e);
        }
    }

    /** Remembers the symbol and, while a session runs, subscribes it at once. */
    public void addSymbol(String symbol) {
        synchronized (symbols) {
            // add returns false for a known symbol, so repeats are never resent; while out is null
            // the symbol is only remembered for the next start.
            if (symbols.add(symbol) && out != null) subscribe(symbol);
        }
    }

    /**
     * Mapping both ids up front lets their quotes be named before any mapping record arrives.
     */
    public void confChanged(Config config) {
        instrumentSymbols.put(config.buyInstrumentId, config.buy);
        instrumentSymbols.put(config.sellInstrumentId, config.sell);
        addSymbol(config.buy);
        addSymbol(config.sell);
    }

    private void subscribe(String symbolList) {
        // Both callers hold the symbols lock and have checked that out is set.
        out.println("schema=mbp-1|stype_in=raw_symbol|symbols=" + symbolList);
    }

    private String authResponse(String challenge) {
        try {
            // The response is lowercase hex SHA-256 of "challenge|key", then "-" and the last five
            // characters of the key, or the whole key if it is shorter; for key
            // "db-test-key-12345" the suffix is "12345".
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((challenge + "|" + apiKey).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash) + "-" + apiKey.substring(Math.max(0, apiKey.length() - 5));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private void read(Socket s, BufferedReader in) {
        // The same instance is overwritten by each record and passed to handleQuote on every call.
        Quote quote = new Quote();
        // The socket is closed when the loop ends or fails.
        try (s) {
            String line;
            while ((line = in.readLine()) != null) {
                JsonNode record = mapper.readTree(line);
                JsonNode hd = record.path("hd");
                // The instrument id is kept as text so it matches the string ids that confChanged
                // stores.
                if (hd.path("rtype").asInt() == SYMBOL_MAPPING_RTYPE) {
                    instrumentSymbols.put(hd.path("instrument_id").asText(), record.path("stype_in_symbol").asText());
                } else if (Quote.fromDatabento(quote, record)) {
                    quote.symbol = instrumentSymbols.get(quote.instrumentId);
                    trader.handleQuote(quote);
                }
            }
        } catch (IOException e) {
            // After stop the field is null, so the exception caused by closing the socket is not
            // logged as a failure.
            if (socket == s) log.error("Market data session failed: {}", e.getMessage());
        } finally {
            // A session ended by the gateway resets the flag, but a newer session started since is
            // left alone.
            if (socket == s) stop();
            log.info("Market data session ended");
        }
    }
}
