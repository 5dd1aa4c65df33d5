/*
 * Exercises Application end to end against the shared ImbalanceTrader, with the FIX connect and
 * the market data start stubbed out and the broker controller's reqTopMktData replaced to capture
 * one tick handler per symbol. startImbalance subscribes the tickers in ./export.csv, tick pushes
 * sizes through the captured handlers, and forceCalcImbalanceStocks picks the chains and sends
 * orders through RecordingDelegate. Because the trader is a singleton, setUp resets its orders and
 * flags before every test.
 */
package rsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ib.client.Contract;
import com.ib.client.Decimal;
import com.ib.client.TickType;
import com.ib.controller.ApiController;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApplicationTest {
    private final ImbalanceTrader trader = ImbalanceTrader.Instance;
    private final RecordingDelegate delegate = new RecordingDelegate();
    private final Map<String, ApiController.ITopMktDataHandler> listeners = new HashMap<>();
    private Application app;

    @BeforeEach
    void setUp() throws Exception {
        InteractiveBrokerApiComponent ib = new InteractiveBrokerApiComponent();
        // Capturing handlers by contract symbol replaces real market data requests, so the tests
        // can push ticks themselves.
        ib.api = new ApiController(ib) {
            @Override
            public void reqTopMktData(Contract contract, String ticks, boolean snapshot, boolean regulatory, ITopMktDataHandler handler) {
                listeners.put(contract.symbol(), handler);
            }
        };
        FixApiConnector fix = new FixApiConnector() {
            @Override
            public void connect() {
            }
        };
        LiveMarketDataComponent marketData = new LiveMarketDataComponent() {
            @Override
            public void start() {
            }
        };
        app = new Application(fix, marketData, ib);
        trader.delegate = delegate;
        trader.orders.clear();
        trader.started.set(false);
        trader.simulate.set(false);
        app.startImbalance(); // subscribes the tickers of ./export.csv
    }

    /**
     * Only symbols subscribed by startImbalance have a handler here.
     */
    private void tick(String symbol, TickType type, long value) {
        listeners.get(symbol).tickSize(type, Decimal.get(value));
    }

    @Test
    void picksLargestImbalanceToVolumeAndOpensMarketOrders() throws Exception {
        // Imbalance over volume gives BAC 2500/100 = 25, WFC -3000/50 = -60 and JPM 50/10 = 5,
        // while AAPL has no volume tick. The test expects only WFC and BAC to be chosen, WFC
        // first, with WFC sold short ('5') on its negative imbalance and BAC bought ('1').
        tick("BAC", TickType.VOLUME, 100);
        tick("BAC", TickType.AUCTION_IMBALANCE, 2500);
        tick("WFC", TickType.VOLUME, 50);
        tick("WFC", TickType.AUCTION_IMBALANCE, -3000);
        tick("JPM", TickType.VOLUME, 10);
        tick("JPM", TickType.AUCTION_IMBALANCE, 50);
        tick("AAPL", TickType.AUCTION_IMBALANCE, 5000);

        app.forceCalcImbalanceStocks();
        assertEquals(Set.of("WFC", "BAC"), trader.orders.keySet());
        assertEquals("WFC", delegate.sent.get(0).getString(55));
        assertEquals('5', delegate.sent.get(0).getChar(54));
        assertEquals("BAC", delegate.sent.get(1).getString(55));
        assertEquals('1', delegate.sent.get(1).getChar(54));
        assertEquals(Integer.toString(trader.orders.get("BAC").mkt.get().orderId), delegate.sent.get(1).getString(11));
        assertTrue(trader.started.get());

        // A BAC imbalance that turns negative makes only BAC untradable.
        tick("BAC", TickType.AUCTION_IMBALANCE, -800);
        assertFalse(trader.orders.get("BAC").isTradable.get());
        assertTrue(trader.orders.get("WFC").isTradable.get());
    }

    @Test
    void missingExportFileIsReportedToTheCaller() throws Exception {
        // export.csv is moved aside and restored in finally so that later setUp calls still find
        // it.
        Path export = Path.of("export.csv"), aside = Path.of("target/export.csv.aside");
        Files.move(export, aside);
        try {
            assertThrows(FileNotFoundException.class, app::startImbalance);
        } finally {
            Files.move(aside, export);
        }
    }

    @Test
    void simulationDerivesImbalanceFromVolume() throws Exception {
        // In simulation no imbalance ticks are sent; from volumes alone WFC is expected long and
        // FBTC short, and JPM, with the same volume as FBTC, is not chosen.
        trader.simulate.set(true);
        tick("WFC", TickType.VOLUME, 50);
        tick("FBTC", TickType.VOLUME, 10);
        tick("JPM", TickType.VOLUME, 10);

        app.forceCalcImbalanceStocks();
        assertEquals(Set.of("WFC", "FBTC"), trader.orders.keySet());
        assertTrue(trader.orders.get("WFC").mkt.get().isLong());
        assertFalse(trader.orders.get("FBTC").mkt.get().isLong());
    }
}
