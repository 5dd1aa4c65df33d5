/*
 * Runs a Spring Boot REST service that trades on auction imbalances through a FIX gateway and an
 * Interactive Brokers market data connection. /start-imbalance loads symbols, connects both sides
 * and subscribes to top-of-market data; until the shared ImbalanceTrader is started, each tick
 * only records volume and imbalance in volImbMap. At 15:50:01 calcImbalanceAndVolume ranks those
 * records, opens market orders for the top 20 symbols and marks the trader started, after which
 * imbalance ticks go to the trader. At 15:59:57 the active orders are closed. The other endpoints
 * start and stop the connections by hand or send test orders.
 */
package rsp;

import com.ib.client.Decimal;
import com.ib.client.TickAttrib;
import com.ib.client.TickType;
import com.ib.controller.ApiController;
import com.dratavik.model.Config;
import com.dratavik.model.Order;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import quickfix.ConfigError;

@EnableAsync
@SpringBootApplication
@RestController
@EnableScheduling
public class Application {
    private static final Logger log = LogManager.getLogger(Application.class);

    private final FixApiConnector fixApiConnector;

    private final LiveMarketDataComponent marketDataComponent;

    private final InteractiveBrokerApiComponent interactiveBrokerApiComponent;

    /**
     * Singleton shared with FixApiConnector; its simulate and started flags, order map and
     * order-id counter are read and changed by the endpoints, the tick handlers and the scheduled
     * jobs.
     */
    private final ImbalanceTrader imbalanceTrader = ImbalanceTrader.Instance;

    /**
     * Filled by market data callbacks and read by the scheduled selection, which can run on
     * different threads, hence the concurrent map.
     */
    private final Map<String, VolImb> volImbMap = new ConcurrentHashMap<>();

    /**
     * Start of the current five-minute simulation window; one value is shared by every symbol's
     * handler.
     */
    private long simulateImbalanceChangeTime = System.currentTimeMillis();

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    //service to  check if the application is up
    @RequestMapping("/")
    public String index() {
        return "";
    }


    @PostMapping("/order")
    public void order(@RequestBody Order order) {
        // The deprecated orderRequest picks the FIX message from the order's action and drops the
        // order if the session is not logged on.
        fixApiConnector.orderRequest(order);
    }

    @PostMapping("/order-v2")
    public void orderV2(@RequestBody Order order) {
        fixApiConnector.orderRequest(order);
    }


    @PostMapping("/order-test")
    public void orderTest(@RequestBody Map<String, String>  data) throws ConfigError, IOException {
        // The two-second pauses give the session time to log on before the order and to send it
        // before logout, since newOrder drops orders while not logged on; an interrupted pause is
        // ignored.
        fixApiConnector.connect();
        try {
            Thread.sleep(2000);
        } catch (Exception ex) {
        }
        // Sends a one-unit market buy; missing symbol or ex keys fall back to the defaults shown.
        fixApiConnector.newOrder(Order.MktOrder("1", "buy", data.getOrDefault("symbol", "MFM"), 1, data.getOrDefault("ex", "NYSP"), null));
        try {
            Thread.sleep(2000);
        } catch (Exception ex) {
        }
        fixApiConnector.disconnect();
    }

    @PostMapping("/order-lmt-test")
    public void orderLmtTest(@RequestBody Map<String, String>  data) throws ConfigError, IOException {
        fixApiConnector.connect();
        try {
            Thread.sleep(2000);
        } catch (Exception ex) {
        }
        // Size and price arrive as strings and are parsed here, so a non-numeric value throws
        // NumberFormatException before anything is sent.
        fixApiConnector.newOrder(Order.LmtOrder(Integer.toString(imbalanceTrader.nextOrderId()), "buy", data.getOrDefault("symbol", "MFM"),
                Integer.parseInt(data.getOrDefault("size", "1")), Double.parseDouble(data.getOrDefault("price", "1")), data.getOrDefault("ex", "NYSP"),
                null, true));
        try {
            Thread.sleep(2000);
        } catch (Exception ex) {
        }
        fixApiConnector.disconnect();
    }

    @PostMapping("/start-simulation")
    public void startSimulation() {
        // Read by VOLUME ticks, which then write made-up imbalances.
        imbalanceTrader.simulate.set(true);
    }

    @PostMapping("/stop-simulation")
    public void stopSimulation() {
        imbalanceTrader.simulate.set(false);
    }

    @PostMapping("/force-close")
    public void forceClose() {
        imbalanceTrader.tryToCloseActiveOrders();
    }

    @PostMapping("/start-imbalance")
    public void startImbalance() throws ConfigError, IOException {
        // Cleared first so symbols from an earlier run are not ranked again.
        volImbMap.clear();
        Set<String> symbols = new HashSet<>();
        int maxCount = 168;
        int currentCount = 1;
        try (Scanner sc = new Scanner(new File("./export.csv"))) {
            while (sc.hasNextLine()) {
                String symbol = sc.nextLine();
                symbols.add(symbol);
                if (currentCount++ > maxCount) {
                    break;
                }
            }
        }

        // Each symbol starts at zero volume and zero imbalance.
        volImbMap.putAll(symbols.stream().collect(Collectors.toMap(s -> s, s -> new VolImb())));
        fixApiConnector.connect();
        interactiveBrokerApiComponent.connected();
        HashMap<String, ApiController.ITopMktDataHandler> listeners = new HashMap<>();
        for (String symbol : symbols) {
            // One handler per symbol; it keeps its ticker because the callbacks carry no symbol.
            listeners.put(symbol, new ApiController.ITopMktDataHandler() {
                public final String ticker = symbol;

                @Override
                public void tickSize(TickType tickType, Decimal size) {
                    // Before the trader starts, ticks are only recorded; once started, only
                    // imbalance ticks matter and go straight to the trader.
                    if (imbalanceTrader.started.get()) {
                        if (tickType == TickType.AUCTION_IMBALANCE) {
                            //update imbalance for stock
                            imbalanceTrader.handleImbalance(ticker, size.value().doubleValue());
                        }
                    } else {
                        if (tickType == TickType.VOLUME) {
                            // The size is multiplied by 100, so a size of 1234 is stored as
                            // 123400.
                            long volume = size.multiply(Decimal.get(100)).longValue();
                            log.info("Market data symbol {} type {} value {}", ticker, tickType, volume);
                            VolImb v = volImbMap.get(ticker);
                            if (v != null) {
                                v.volume.set(volume);
                                //for testing mode
                                if (imbalanceTrader.simulate.get()) {
                                    // Simulation writes fixed imbalances: one ticker gets +volume,
                                    // two others get -volume, and the rest keep their real value.
                                    if ("WFC".equalsIgnoreCase(ticker)) {
                                        v.imbalance.set(volume);
                                    } else if ("BAC".equalsIgnoreCase(ticker) || "FBTC".equalsIgnoreCase(ticker)) {
                                        v.imbalance.set(-1L * volume);
                                    }

                                    // The first VOLUME tick of any simulated symbol after five
                                    // minutes opens a new window and, if the new timestamp is
                                    // even, flips only that symbol's imbalance sign.
                                    if (System.currentTimeMillis() > simulateImbalanceChangeTime + 5 * 60 * 1000) {
                                        simulateImbalanceChangeTime = System.currentTimeMillis();
                                        if (simulateImbalanceChangeTime % 2 == 0) {
                                            v.imbalance.set(-1L * v.imbalance.get());
                                        }
                                    }
                                }
                            }
                        }
                        if (tickType == TickType.AUCTION_IMBALANCE) {
                            log.info("Market data symbol {} type {} value {}", ticker, tickType, size.value().doubleValue());
                            VolImb v = volImbMap.get(ticker);

                            long imbalance = size.value().longValue();

                            //filter noise
                            if (v != null && (imbalance < -10 || imbalance > 10)) {
                                v.imbalance.set(imbalance);
                            }
                        }
                    }
                }

                @Override
                public void tickPrice(TickType tickType, double price, TickAttrib attribs) {

                }

                @Override
                public void tickString(TickType tickType, String value) {

                }

                @Override
                public void tickSnapshotEnd() {

                }

                @Override
                public void marketDataType(int marketDataType) {

                }

                @Override
                public void tickReqParams(int tickerId, double minTick, String bboExchange, int snapshotPermissions) {

                }
            });
            // Requests streaming, non-snapshot data with the given generic tick list and routes it
            // to this symbol's handler.
            interactiveBrokerApiComponent.api.reqTopMktData(interactiveBrokerApiComponent.buildContract(symbol), "225,236,233", false, false, listeners.get(symbol));

        }

    }

    @PostMapping("/force-find-imbalance-stocks")
    public void forceCalcImbalanceStocks() {
        calcImbalanceAndVolume();
    }

    @PostMapping("/stop-imbalance")
    public void stopImbalance() {
        // Clearing started sends later ticks back to recording; the order chains already placed
        // are left in the trader.
        fixApiConnector.disconnect();
        interactiveBrokerApiComponent.disconnected();
        imbalanceTrader.started.set(false);
        marketDataComponent.stop();
    }

    @PostMapping("/start")
    public void start() throws ConfigError, IOException {
        marketDataComponent.start();
        fixApiConnector.connect();
    }

    @PostMapping("/stop")
    public void stop() {
        marketDataComponent.stop();
        fixApiConnector.disconnect();
    }

    @PostMapping("/start-fix")
    public void startFix() throws ConfigError, IOException {
        fixApiConnector.connect();
    }

    @PostMapping("/stop-fix")
    public void stopFix() {
        fixApiConnector.disconnect();
    }

    @PostMapping("/config")
    public void config(@RequestBody Config config) {
        marketDataComponent.confChanged(config);
    }

    @PostMapping("/restart")
    public void restart() throws IOException {
        // The script runs detached under nohup with stderr merged into restart-log.txt, and the
        // request returns without waiting for it.
        new ProcessBuilder("nohup", "bash", "./restart.sh")
                .redirectOutput(ProcessBuilder.Redirect.to(new File("restart-log.txt"))) // Redirect the stdout and stderr to restart-log.txt
                .redirectErrorStream(true) // Redirect stderr into stdout
                .start();
    }

    @Bean("marketExecutor")
    public Executor marketExecutor() {
        // One thread with a queue of 100, so tasks on this executor run one at a time in
        // submission order.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

        executor.setCorePoolSize(1);
        executor.setMaxPoolSize(1);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("market-");
        executor.initialize();

        return executor;
    }

    /**
     * Spring cron with a seconds field: every day at 15:59:57 in the server's time zone.
     */
    @Scheduled(cron = "57 59 15 * * *")
    public void schedule() {
        imbalanceTrader.tryToCloseActiveOrders();
    }

    /**
     * Runs every day at 15:50:01 and also on demand from /force-find-imbalance-stocks.
     */
    @Scheduled(cron = "1 50 15 * * *")
    public void calcImbalanceAndVolume() {
        //select symbols with highest imbalance to volume percent
        List<Map.Entry<String, Double>> filtered = volImbMap.entrySet().stream()
                .filter(e ->  {
                    VolImb vi = e.getValue();
                    // Zero volume is excluded so the ratio below never divides by zero; imbalances
                    // of 100 or less in size are skipped.
                    return vi.volume.get() > 0 &&
                            Math.abs(vi.imbalance.get()) > 100;
                })
                .map(e -> {
                    VolImb vi = e.getValue();
                    // Imbalance as a percent of volume: imbalance -5000 with volume 20000 gives
                    // 25.0.
                    double percent = Math.abs(vi.imbalance.get()) * 1d / vi.volume.get() * 100;
                    return Map.entry(e.getKey(), percent);
                })
                .sorted((e1, e2) -> Double.compare(e2.getValue(), e1.getValue()))
                .limit(20) // Limit to the top tickers
                .toList();

        log.info("Filtered stocks are {}", filtered);

        filtered.forEach(e -> {
            marketDataComponent.addSymbol(e.getKey());
            VolImb vi = volImbMap.get(e.getKey());
            log.info("Tradable symbol will be {} with imbalance percent {}% imbalance {} and volume {}", e.getKey(), e.getValue(), vi.imbalance.get(), vi.volume.get());
            // A new chain replaces any earlier one for the same symbol in the trader's order map.
            ImbalanceTrader.OrderChain oc = new ImbalanceTrader.OrderChain(e.getKey());
            imbalanceTrader.orders.put(e.getKey(), oc);
            oc.isTradable.set(true);
            oc.volume.set(vi.volume.get());
            oc.imbalance.set(vi.imbalance.get());
            // Any imbalance above 10 goes long; since the filter kept only sizes above 100,
            // positive imbalances buy and negative ones sell short.
            oc.mkt.set(new ImbalanceTrader.MktOrder(e.getKey(), vi.imbalance.get() > 10, imbalanceTrader.nextOrderId(), imbalanceTrader.defaultSize));

            ImbalanceTrader.MktOrder mktOrder = oc.mkt.get();
            // Sent through the trader's delegate, which FixApiConnector sets to itself after
            // construction.
            imbalanceTrader.delegate.newOrder(Order.MktOrder(Integer.toString(mktOrder.orderId), mktOrder.isLong() ? "buy" : "sell_short",
                    mktOrder.symbol, mktOrder.size, imbalanceTrader.destination, null));
        });

        marketDataComponent.start();
        // Set only after every order is sent, so imbalance ticks keep landing in volImbMap until
        // then.
        imbalanceTrader.started.set(true);
    }

    public Application(final FixApiConnector fixApiConnector,
                       final LiveMarketDataComponent marketDataComponent,
                       final InteractiveBrokerApiComponent interactiveBrokerApiComponent) {
        this.fixApiConnector = fixApiConnector;
        this.marketDataComponent = marketDataComponent;
        this.interactiveBrokerApiComponent = interactiveBrokerApiComponent;
    }

    /**
     * Latest volume and imbalance for one symbol, written by tick callbacks and read by the
     * scheduled selection.
     */
    public static class VolImb {
        public final AtomicLong volume = new AtomicLong(0);
        public final AtomicLong imbalance = new AtomicLong(0);
    }
}
