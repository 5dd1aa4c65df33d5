/*
 * Tests LiveMarketDataComponent against a fake gateway on a local ServerSocket: the auth line, the
 * batched and single subscribe lines, start_session, symbol-mapping and quote records reaching the
 * trader's chains, stop closing the socket, and a refused key ending the session before anything
 * is subscribed. Fields normally injected by Spring are set by reflection, and start runs on its
 * own thread because it blocks while reading from the gateway socket.
 */
package rsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratavik.model.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class LiveMarketDataComponentTest {
    private static final String KEY = "db-test-key-12345";
    // hex SHA-256 of "abc|db-test-key-12345"
    private static final String AUTH = "auth=b9d2afb1fe4d68de45f2256f1abed08e38b95828aa99dbcafac56370e57cfb64-12345|dataset=XNAS.ITCH|encoding=json|ts_out=0";

    private final ImbalanceTrader trader = ImbalanceTrader.Instance;
    private final LiveMarketDataComponent component = new LiveMarketDataComponent();
    private ServerSocket gateway;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then given to the component.
        gateway = new ServerSocket(0);
        ReflectionTestUtils.setField(component, "host", "localhost");
        ReflectionTestUtils.setField(component, "port", gateway.getLocalPort());
        ReflectionTestUtils.setField(component, "dataset", "XNAS.ITCH");
        ReflectionTestUtils.setField(component, "apiKey", KEY);
        trader.orders.clear();
        trader.isConnectedMarketData.set(false);
        // Only WFC and JPM have chains, so only their quotes can be checked in trader.orders.
        for (String symbol : new String[]{"WFC", "JPM"}) trader.orders.put(symbol, new ImbalanceTrader.OrderChain(symbol));
    }

    /**
     * Builds an add record with prices scaled by 10^9, so "9980000000" is read as 9.98.
     */
    private static String mbp1(int instrumentId, String bid, String ask) {
        return "{\"ts_recv\":\"1\",\"hd\":{\"rtype\":1,\"instrument_id\":" + instrumentId + "},\"action\":\"A\","
                + "\"levels\":[{\"bid_px\":\"" + bid + "\",\"ask_px\":\"" + ask + "\"}]}";
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds, then asserts once more so a
     * timeout fails.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void sessionAuthenticatesSubscribesAndHandsOnQuotes() throws Exception {
        // Called before start, so WFC and BAC go out in one subscribe line, and ids 1001 and 1002
        // are already mapped.
        component.confChanged(Config.builder().buy("WFC").sell("BAC").buyInstrumentId("1001").sellInstrumentId("1002").build());
        // A plain instance is not a Spring proxy, so @Async has no effect and the test supplies
        // the thread.
        new Thread(component::start).start();
        try (Socket client = gateway.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            // A line before the challenge checks that it is skipped.
            out.println("lsg_version=test");
            out.println("cram=abc");
            assertEquals(AUTH, in.readLine());
            out.println("success=1|session_id=7");
            assertEquals("schema=mbp-1|stype_in=raw_symbol|symbols=WFC,BAC", in.readLine());
            assertEquals("start_session", in.readLine());
            await(trader.isConnectedMarketData::get);

            // JPM is new and is subscribed at once; WFC is already known and is not resent, so the
            // next line names JPM alone.
            component.addSymbol("JPM");
            component.addSymbol("WFC");
            assertEquals("schema=mbp-1|stype_in=raw_symbol|symbols=JPM", in.readLine());
            // Maps instrument 9 to JPM before its quote arrives; 1001 was mapped by confChanged.
            out.println("{\"hd\":{\"rtype\":22,\"instrument_id\":9},\"stype_in_symbol\":\"JPM\",\"stype_out_symbol\":\"9\"}");
            out.println(mbp1(9, "150250000000", "150300000000"));
            out.println(mbp1(1001, "9980000000", "10030000000"));
            // The reader thread hands quotes on asynchronously, hence the wait.
            await(() -> trader.orders.get("WFC").bid.get() == 9.98);
            assertEquals(150.30, trader.orders.get("JPM").ask.get());
            assertEquals(10.03, trader.orders.get("WFC").ask.get());

            component.stop();
            assertFalse(trader.isConnectedMarketData.get());
            assertNull(in.readLine());
        }
    }

    @Test
    void refusedKeyEndsTheSession() throws Exception {
        // With a wrong key the fake gateway refuses, and although WFC was added the component
        // closes the socket without subscribing it.
        ReflectionTestUtils.setField(component, "apiKey", "wrong");
        component.addSymbol("WFC");
        new Thread(component::start).start();
        try (Socket client = gateway.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            out.println("cram=abc");
            in.readLine();
            out.println("success=0|error=Authentication failed.");
            assertNull(in.readLine(), "nothing is subscribed after a refusal");
            assertFalse(trader.isConnectedMarketData.get());
        }
    }
}
