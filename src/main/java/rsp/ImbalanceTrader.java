/*
 * Runs a per-symbol order chain that starts from the chain's market order and then keeps one limit
 * order working, driven by FIX execution reports, quotes and imbalance updates. handleExecReport
 * parses each report and dispatches by exec type to handleNew, handleFill, handleCancel or
 * handleReplaced, which match the report's id against the chain's current orders. handleQuote
 * reprices the open entry or exit limit as the quote moves. Orders go out through delegate, which
 * every sending path dereferences, and all order and cancel ids come from one shared counter.
 * tryToCloseOpenPosition stops fills from advancing the chain and cancels a working limit; the
 * cancel report then flattens any leftover shares.
 */
package rsp;

import com.dratavik.model.AtomicDouble;
import com.dratavik.model.Order;
import com.dratavik.model.Quote;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.field.ClOrdID;
import quickfix.field.ExecID;
import quickfix.field.ExecType;
import quickfix.field.LastPx;
import quickfix.field.LastQty;
import quickfix.field.LeavesQty;
import quickfix.field.OrderQty;
import quickfix.field.Symbol;
import quickfix.field.Text;

/**
 * Single-instance enum, so Instance holds the one map of chains and the one id counter.
 */
public enum ImbalanceTrader {
    Instance;

    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean simulate = new AtomicBoolean(false);
    public final AtomicBoolean foundBestImbalances = new AtomicBoolean(false);
    public final int defaultSize = 1;
    /**
     * Offset from the market fill to the profit limit placed by handleFill; a long fill at 10.00
     * gives a sell limit at 10.01.
     */
    public final double defaultProfit = 0.01;
    /**
     * Passed as the destination of every new limit and market order this class sends.
     */
    public final String destination = "NYSP";

    /**
     * Per-symbol state: the last quote, the imbalance sign and up to four linked orders. The mkt,
     * lmt, lmtEntry and lmtExit references are swapped for new objects when an order is re-sent,
     * so handlers match report ids only against the current object.
     */
    public static class OrderChain {
        public String symbol;

        public OrderChain(String symbol) {
            this.symbol = symbol;
        }

        /**
         * Latest quote sides, 0 until a quote arrives; handleCancel treats a 0 on either side as
         * no usable quote.
         */
        public AtomicDouble ask = new AtomicDouble(0.0);
        public AtomicDouble bid = new AtomicDouble(0.0);

        /**
         * Only its sign is read, by handleImbalance, to detect a reversal.
         */
        public final AtomicLong imbalance = new AtomicLong(0);
        public final AtomicLong volume = new AtomicLong(0);
        /**
         * handleFill drops every fill while this is false; tryToCloseOpenPosition and a reversal
         * in handleImbalance clear it.
         */
        public final AtomicBoolean isTradable = new AtomicBoolean(false);
        public final AtomicReference<MktOrder> mkt = new AtomicReference<>();
        public final AtomicReference<LmtOrder> lmt = new AtomicReference<>();
        /**
         * After the profit limit fills, entry and exit alternate: each fill of one replaces the
         * other reference with a fresh order.
         */
        public final AtomicReference<LmtOrder> lmtEntry = new AtomicReference<>();
        public final AtomicReference<LmtOrder> lmtExit = new AtomicReference<>();
    }

    /**
     * Fixed order identity plus fill progress and acknowledgement, updated through atomics from
     * the report handlers.
     */
    public static abstract class AbsOrder {
        public final String symbol;
        public final int orderId;
        public final int size;
        public final boolean isLong;

        /**
         * Cumulative quantity from all fill reports; handleFill sizes the next order in the chain
         * from it.
         */
        private final AtomicLong filledSize = new AtomicLong(0);
        private final AtomicDouble lastExecPrice = new AtomicDouble(0.0);
        private final AtomicBoolean ack = new AtomicBoolean(false);

        public AbsOrder(String symbol, boolean isLong, int orderId, int size) {
            this.symbol = symbol;
            this.isLong = isLong;
            this.orderId = orderId;
            this.size = size;
        }

        public void fillSize(long size) {
            filledSize.addAndGet(size);
        }

        public long filledSize() {
            return filledSize.get();
        }

        /**
         * Only an exact match counts, so a cumulative fill above size never reads as full.
         */
        public boolean isFullFilled() {
            return size == filledSize.get();
        }

        public void setLastExecPrice(double price) {
            lastExecPrice.set(price);
        }

        public double lastExecPrice() {
            return lastExecPrice.get();
        }

        /**
         * Set when a NEW or REPLACED report names this order; handleQuote reprices only
         * acknowledged orders, so no second modify goes out while one is unconfirmed.
         */
        public void setAck(boolean ack) {
            this.ack.set(ack);
        }

        public boolean ack() {
            return ack.get();
        }

        public boolean isLong() {
            return isLong;
        }
    }

    public static class MktOrder extends AbsOrder {
        public MktOrder(String symbol, boolean isLong, int orderId, int size) {
            super(symbol, isLong, orderId, size);
        }
    }

    public static class LmtOrder extends AbsOrder {
        /**
         * Rounded to cents on construction; this is the price sent to the broker.
         */
        public final AtomicDouble price = new AtomicDouble(0.0);
        /**
         * Latest target computed from the quote; a modify is sent only when it differs from price.
         */
        public final AtomicDouble pendingPrice = new AtomicDouble(0.0);
        /**
         * 0 until a cancel is sent; ids from nextOrderId start at 1201, so the initial 0 matches
         * none of them.
         */
        public final AtomicLong cancelId = new AtomicLong(0);

        public LmtOrder(String symbol, boolean isLong, int orderId, double price, int size) {
            super(symbol, isLong, orderId, size);
            this.price.set(round2(price));
        }
    }

    /**
     * Keyed by symbol; a symbol with no entry is skipped by the quote and imbalance handlers and
     * logged by the report handlers.
     */
    public final Map<String, OrderChain> orders = new HashMap<>();

    /**
     * Receives new, modify and cancel requests; every order path dereferences it, so it must be
     * set before reports or quotes arrive.
     */
    public AppHandler delegate;
    public final AtomicBoolean isConnectedMarketData = new AtomicBoolean(false);
    public final AtomicBoolean isConnectedOrderProcessor = new AtomicBoolean(false);
    /**
     * One counter for order ids and cancel ids alike, so the two never collide; the first
     * nextOrderId returns 1201.
     */
    private final AtomicInteger orderId = new AtomicInteger(1200);

    public int nextOrderId() {
        return orderId.incrementAndGet();
    }
    /**
     * Rounds to three decimals with Math.round, which breaks ties upward: 1.2344 gives 1234.4,
     * rounds to 1234, returns 1.234.
     */
    public static double round(double val) {
        val *= 1_000;
        val = Math.round(val);
        return val/1000d;
    }

    /**
     * Rounds to cents: 9.987 becomes 998.7, rounds to 999, returns 9.99.
     */
    public static double round2(double val) {
        val *= 100;
        val = Math.round(val);
        return val/100d;
    }

    /**
     * Rounds to cents in a chosen direction: 9.981 gives 9.99 when rounding up and 9.98 when
     * rounding down.
     */
    public static double round(double val, boolean roundUp) {
        val *= 100;
        val = roundUp ? Math.ceil(val) : Math.floor(val);
        return val/100d;
    }


    /**
     * Stores the quote, then, once both the market and profit orders exist, reprices whichever of
     * entry or exit is still open; the exit is considered only when the entry exists and is full.
     * A changed price goes out as a modify that retires the old id and gives the order a new one.
     */
    public void handleQuote(Quote quote) {
        OrderChain oc = orders.get(quote.symbol);
        if (null != oc) {
            oc.ask.set(quote.ask);
            oc.bid.set(quote.bid);

            MktOrder mkt = oc.mkt.get();
            LmtOrder lmt = oc.lmt.get();
            if (mkt == null || lmt == null) return;

            LmtOrder lmtEntry = oc.lmtEntry.get();
            LmtOrder lmtExit = oc.lmtExit.get();
            if (lmtEntry != null && !lmtEntry.isFullFilled()) {
                double price = mkt.isLong()
                        ? buyEntryPrice(oc)
                        : shortEntryPrice(oc);
                lmtEntry.pendingPrice.set(price);

                if (lmtEntry.ack() && lmtEntry.pendingPrice.get() != lmtEntry.price.get()) {
                    int oId = lmtEntry.orderId;
                    // The replacement is sized to the profit limit's cumulative fill and starts
                    // with zero filled size, no last price and no ack, so later quotes send no
                    // further modify until a NEW or REPLACED report acknowledges the new id.
                    oc.lmtEntry.set(new LmtOrder(oc.symbol, lmtEntry.isLong(), nextOrderId(), lmtEntry.pendingPrice.get(), (int) lmt.filledSize()));
                    lmtEntry = oc.lmtEntry.get();

                    delegate.mdf(Order.MdfOrder(Integer.toString(oId), Integer.toString(lmtEntry.orderId), lmtEntry.price.get(), lmtEntry.size));
                }
            } else if (lmtExit != null && lmtEntry != null && !lmtExit.isFullFilled()) {
                double price = mkt.isLong()
                        ? buyExitPrice(oc)
                        : sellExitPrice(oc);
                lmtExit.pendingPrice.set(price);

                if (lmtExit.ack() && lmtExit.pendingPrice.get() != lmtExit.price.get()) {
                    int oId = lmtExit.orderId;
                    // Sized to the entry's cumulative fill, the quantity the exit has to close.
                    oc.lmtExit.set(new LmtOrder(oc.symbol, lmtExit.isLong(), nextOrderId(), lmtExit.pendingPrice.get(), (int) lmtEntry.filledSize()));
                    lmtExit = oc.lmtExit.get();

                    delegate.mdf(Order.MdfOrder(Integer.toString(oId), Integer.toString(lmtExit.orderId), lmtExit.price.get(), lmtExit.size));
                }
            }
        }
    }

    /**
     * Updates one side only and never reprices; repricing happens in handleQuote.
     */
    public void handleQuoteAsk(String symbol, double ask) {
        OrderChain o = orders.get(symbol);
        if (o != null)
            o.ask.set(ask);
    }

    public void handleQuoteBid(String symbol, double bid) {
        OrderChain o = orders.get(symbol);
        if (o != null)
            o.bid.set(bid);
    }

    /**
     * Values strictly between -10 and 10 are ignored. A sign opposite to the chain's stored
     * imbalance stops trading and starts closing: stored 500 and a new -300 trigger it, while a
     * stored 0 never does.
     */
    public void handleImbalance(String symbol, double imbalance) {
        OrderChain o = orders.get(symbol);
        if (o != null) {
            if (imbalance > -10 && imbalance < 10) return;
            if ((o.imbalance.get() > 0 && imbalance < 0) || (o.imbalance.get() < 0 && imbalance > 0)) {
                o.isTradable.set(false);
                tryToCloseOpenPosition(o);
            }
        }
    }

    /**
     * Marks the matching current order acknowledged; an id that matches no current order, such as
     * one retired by a modify, changes nothing.
     */
    public void handleNew(OrderChain oc, int orderId, String execId) {
        if (oc == null) {
            log.error("PANIC, oc is null {}", orderId);
            return;
        }
        MktOrder mkt = oc.mkt.get();
        LmtOrder lmt = oc.lmt.get();
        LmtOrder lmtEntry = oc.lmtEntry.get();
        LmtOrder lmtExit = oc.lmtExit.get();

        if (mkt != null && mkt.orderId == orderId) {
            mkt.setAck(true);
        } else if (lmt != null && lmt.orderId == orderId) {
            lmt.setAck(true);
        } else if (lmtEntry != null && lmtEntry.orderId == orderId) {
            lmtEntry.setAck(true);
        } else if (lmtExit != null && lmtExit.orderId == orderId) {
            lmtExit.setAck(true);
        }
    }

    /**
     * Acknowledges the order and, for entry and exit, re-checks the price against the current
     * quote, because the quote may have moved while the modify was outstanding.
     */
    public void handleReplaced(OrderChain oc, int orderId, String execId) {
        if (oc == null) {
            log.error("PANIC, oc is null {}", orderId);
            return;
        }
        MktOrder mkt = oc.mkt.get();
        LmtOrder lmt = oc.lmt.get();
        LmtOrder lmtEntry = oc.lmtEntry.get();
        LmtOrder lmtExit = oc.lmtExit.get();

        if (mkt != null && mkt.orderId == orderId) {
            mkt.setAck(true);
        } else if (lmt != null && lmt.orderId == orderId) {
            lmt.setAck(true);
        } else if (lmtEntry != null && lmt != null && lmtEntry.orderId == orderId) {
            double price = mkt.isLong()
                    ? buyEntryPrice(oc)
                    : shortEntryPrice(oc);
            lmtEntry.pendingPrice.set(price);

            if (lmtEntry.pendingPrice.get() != lmtEntry.price.get()) {
                int oId = lmtEntry.orderId;
                oc.lmtEntry.set(new LmtOrder(oc.symbol, lmtEntry.isLong(), nextOrderId(), lmtEntry.pendingPrice.get(), (int) lmt.filledSize()));
                lmtEntry = oc.lmtEntry.get();

                delegate.mdf(Order.MdfOrder(Integer.toString(oId), Integer.toString(lmtEntry.orderId), lmtEntry.price.get(), lmtEntry.size));
            } else {
                lmtEntry.setAck(true);
            }
        } else if (lmtExit != null && lmtEntry != null && lmtExit.orderId == orderId) {
            double price = mkt.isLong()
                    ? buyExitPrice(oc)
                    : sellExitPrice(oc);
            lmtExit.pendingPrice.set(price);

            // The exit branch re-sends only when ack was already set; otherwise, including the
            // first report after a modify, it only marks the order acknowledged.
            if (lmtExit.ack() && lmtExit.pendingPrice.get() != lmtExit.price.get()) {
                int oId = lmtExit.orderId;
                oc.lmtExit.set(new LmtOrder(oc.symbol, lmtExit.isLong(), nextOrderId(), lmtExit.pendingPrice.get(), (int) lmtEntry.filledSize()));
                lmtExit = oc.lmtExit.get();

                delegate.mdf(Order.MdfOrder(Integer.toString(oId), Integer.toString(lmtExit.orderId), lmtExit.price.get(), lmtExit.size));
            } else {
                lmtExit.setAck(true);
            }
        }
    }

    /**
     * Advances the chain one step per fill. A market fill places an opposite-side limit at the
     * fill price plus or minus defaultProfit. A fill of that limit places an entry on the market
     * order's side, an entry fill places an exit, and an exit fill places a new entry, so entry
     * and exit alternate until trading stops. The first fill of an order places the next order
     * sized to its filled quantity; each later fill of it replaces that order with one sized to the
     * cumulative filled quantity. Fills on a chain whose isTradable is false are dropped without
     * updating any filled size.
     */
    public void handleFill(OrderChain oc, double price, double filledSize, int orderId) {
        // Fractional quantities are truncated toward zero.
        long filledSizeLong = (long) filledSize;

        if (oc == null) {
            log.error("PANIC, oc is null {}", orderId);
            return;
        }
        log.info("Handle FILL order: {} with price: {}", oc.symbol, price);
        if (!oc.isTradable.get()) {
            log.error("PANIC, order is not tradable {}", orderId);
            return;
        }

        MktOrder mkt = oc.mkt.get();
        LmtOrder lmt = oc.lmt.get();
        LmtOrder lmtEntry = oc.lmtEntry.get();
        LmtOrder lmtExit = oc.lmtExit.get();

        if (mkt != null && mkt.orderId == orderId) {
            // A report for an order already complete is logged and dropped so it cannot push the
            // filled size past size.
            if (mkt.isFullFilled()) {
                log.error("PANIC, market order for symbol {} with id {} is full filled, but received the id again!!!", oc.symbol, orderId);
                return;
            }

            // Read before adding this fill: a nonzero prior fill means the next order was already
            // sent and must be modified rather than placed again.
            boolean partlyFilled = mkt.filledSize() > 0;
            mkt.fillSize(filledSizeLong);
            mkt.setLastExecPrice(price);

            // Long example: 100 filled at 10.00 gives a sell limit of 100 at 10.01; a further 50
            // at 10.02 replaces it with 150 at 10.03, priced from the latest fill only.
            oc.lmt.set(new LmtOrder(oc.symbol, !mkt.isLong(), nextOrderId(), round2(mkt.isLong() ? (mkt.lastExecPrice() + defaultProfit) : mkt.lastExecPrice() - defaultProfit), (int) mkt.filledSize()));
            // Holds the previous profit limit, whose id the modify retires; it is read only on a
            // later fill, when it has been set.
            LmtOrder placed = lmt;
            lmt = oc.lmt.get();

            if (partlyFilled) {
                delegate.mdf(Order.MdfOrder(String.valueOf(placed.orderId), String.valueOf(lmt.orderId), lmt.price.get(), lmt.size));
            } else {
                // Side is opposite to the market order: a long chain sells, a short one buys to
                // cover.
                delegate.newOrder(Order.LmtOrder(String.valueOf(lmt.orderId), lmt.isLong() ? "buy_to_cover" : "sell", lmt.symbol, lmt.size, lmt.price.get(), destination, null, true));
            }
        } else if (lmt != null && lmt.orderId == orderId && mkt != null) {
            if (lmt.isFullFilled()) {
                log.error("PANIC, lmt order for symbol {} with id {} is full filled, but received the id again!!!", oc.symbol, orderId);
                return;
            }

            boolean partlyFilled = lmt.filledSize() > 0;
            lmt.fillSize(filledSizeLong);

            // The entry takes the market order's side and is priced from the market fill and the
            // quote, not from the profit limit's fill.
            oc.lmtEntry.set(new LmtOrder(oc.symbol, mkt.isLong(), nextOrderId(), mkt.isLong() ? buyEntryPrice(oc) : shortEntryPrice(oc), (int) lmt.filledSize()));
            LmtOrder placed = lmtEntry;
            lmtEntry = oc.lmtEntry.get();
            if (partlyFilled) {
                delegate.mdf(Order.MdfOrder(String.valueOf(placed.orderId), String.valueOf(lmtEntry.orderId), lmtEntry.price.get(), lmtEntry.size));
            } else {
                delegate.newOrder(Order.LmtOrder(String.valueOf(lmtEntry.orderId), lmtEntry.isLong() ? "buy" : "sell_short", lmtEntry.symbol, lmtEntry.size, lmtEntry.price.get(), destination, null, true));
            }
        } else if (lmtEntry != null && lmtEntry.orderId == orderId && mkt != null) {
            if (lmtEntry.isFullFilled()) {
                log.error("PANIC, lmt entry order for symbol {} with id {} is full filled, but received the id again!!!", oc.symbol, orderId);
                return;
            }
            boolean partlyFilled = lmtEntry.filledSize() > 0;
            lmtEntry.fillSize(filledSizeLong);
            // The exit price is built from this entry fill price, so it must be stored before
            // buyExitPrice or sellExitPrice runs.
            lmtEntry.setLastExecPrice(price);
            oc.lmtExit.set(new LmtOrder(oc.symbol, !mkt.isLong(), nextOrderId(),
                    mkt.isLong() ? buyExitPrice(oc) : sellExitPrice(oc),(int) lmtEntry.filledSize()));
            LmtOrder placed = lmtExit;
            lmtExit = oc.lmtExit.get();
            if (partlyFilled) {
                delegate.mdf(Order.MdfOrder(String.valueOf(placed.orderId), String.valueOf(lmtExit.orderId), lmtExit.price.get(), lmtExit.size));
            } else {
                delegate.newOrder(Order.LmtOrder(String.valueOf(lmtExit.orderId), lmtExit.isLong() ? "buy_to_cover" : "sell", lmtExit.symbol, lmtExit.size, lmtExit.price.get(), destination, null, true));
            }
        } else if (lmtExit != null && lmtExit.orderId == orderId && mkt != null) {
            if (lmtExit.isFullFilled()) {
                log.error("PANIC, lmt exit entry order for symbol {} with id {} is full filled, but received the id again!!!", oc.symbol, orderId);
                return;
            }
            boolean partlyFilled = lmtExit.filledSize() > 0;
            lmtExit.fillSize(filledSizeLong);

            // The new entry is sized to the exit's cumulative fill, so each round trip reopens the
            // quantity just closed.
            oc.lmtEntry.set(new LmtOrder(oc.symbol, mkt.isLong(), nextOrderId(), mkt.isLong() ? buyEntryPrice(oc) : shortEntryPrice(oc), (int) lmtExit.filledSize()));
            LmtOrder placed = lmtEntry;
            lmtEntry = oc.lmtEntry.get();
            if (partlyFilled) {
                delegate.mdf(Order.MdfOrder(String.valueOf(placed.orderId), String.valueOf(lmtEntry.orderId), lmtEntry.price.get(), lmtEntry.size));
            } else {
                delegate.newOrder(Order.LmtOrder(String.valueOf(lmtEntry.orderId), lmtEntry.isLong() ? "buy" : "sell_short", lmtEntry.symbol, lmtEntry.size, lmtEntry.price.get(), destination, null, true));
            }

        } else {
            // Reached for any id that matches none of the chain's current orders, or when the
            // market order is missing.
            log.error("PANIC, order id {} is not found for symbol {}", orderId, oc.symbol);
        }
    }

    /**
     * Cancel reports are matched on cancelId, the id sent with the cancel request, not on the
     * order id. A cancelled profit limit or exit leaves open the shares it did not fill, so they
     * are flattened with a limit 0.05 through the quote, or with a market order while either side
     * of the quote is still 0. Example: long, bid 10.00, sell at 9.95.
     */
    public void handleCancel(OrderChain chain, int orderId) {
        if (chain == null) {
            log.error("PANIC, oc is null {}", orderId);
            return;
        }
        log.info("Handle CANCEL order: {} with orderId {}", chain.symbol, orderId);

        MktOrder mkt = chain.mkt.get();
        LmtOrder lmt = chain.lmt.get();
        LmtOrder lmtEntry = chain.lmtEntry.get();
        LmtOrder lmtExit = chain.lmtExit.get();

        double ask = chain.ask.get();
        double bid = chain.bid.get();

        if (lmt != null && lmt.cancelId.get() == orderId) {
            if (ask != 0 && bid != 0) {
                // Leftover is market filled minus profit limit filled: 100 bought and 40 sold
                // leaves a sell of 60.
                delegate.newOrder(Order.LmtOrder(Integer.toString(nextOrderId()), mkt.isLong() ? "sell" : "buy_to_cover", chain.symbol, mkt.filledSize() - lmt.filledSize(),
                        round2(mkt.isLong() ? (bid - 0.05) : ask + 0.05), destination, null, true));
            } else {
                delegate.newOrder(Order.MktOrder(Integer.toString(nextOrderId()), mkt.isLong() ? "sell" : "buy_to_cover", chain.symbol, mkt.filledSize() - lmt.filledSize(), destination, null));
            }
        } else if (lmtEntry != null && lmtEntry.cancelId.get() == orderId) {
            // cancelled entry order, nothing to close
        } else if (lmtExit != null && lmtExit.cancelId.get() == orderId && lmtEntry != null) {
            if (ask != 0 && bid != 0) {
                // Leftover is the entry's cumulative fill minus the exit's.
                delegate.newOrder(Order.LmtOrder(Integer.toString(nextOrderId()), lmtEntry.isLong() ? "sell" : "buy_to_cover", chain.symbol, lmtEntry.filledSize() - lmtExit.filledSize(),
                        round2(lmtEntry.isLong() ? (bid - 0.05) : ask + 0.05), destination, null,true));
            } else {
                delegate.newOrder(Order.MktOrder(Integer.toString(nextOrderId()), lmtEntry.isLong() ? "sell" : "buy_to_cover", chain.symbol, lmtEntry.filledSize() - lmtExit.filledSize(), destination, null));
            }
        }
    }

    /**
     * Applies tryToCloseOpenPosition to each chain; chains with nothing open only log an error.
     */
    public void tryToCloseActiveOrders() {
        orders.forEach((symbol, oc) -> tryToCloseOpenPosition(oc));
    }

    /**
     * Clearing isTradable first stops handleFill from chaining new orders while the cancel is
     * pending. Only the first open order among profit limit, entry and exit, in that order, is
     * cancelled, under a fresh id that handleCancel matches on.
     */
    public void tryToCloseOpenPosition(OrderChain chain) {
        chain.isTradable.set(false);

        LmtOrder lmt = chain.lmt.get();
        LmtOrder lmtEntry = chain.lmtEntry.get();
        LmtOrder lmtExit = chain.lmtExit.get();
        if (lmt != null && !lmt.isFullFilled()) {
            // The cancel id is stored before sending so even an immediate cancel report can match
            // it.
            lmt.cancelId.set(nextOrderId());
            delegate.cancel(Order.Cancel(Integer.toString(lmt.orderId), Long.toString(lmt.cancelId.get())));
        } else if (lmtEntry != null && !lmtEntry.isFullFilled()) {
            lmtEntry.cancelId.set(nextOrderId());
            delegate.cancel(Order.Cancel(Integer.toString(lmtEntry.orderId), Long.toString(lmtEntry.cancelId.get())));
        } else if (lmtExit != null && !lmtExit.isFullFilled()) {
            lmtExit.cancelId.set(nextOrderId());
            delegate.cancel(Order.Cancel(Integer.toString(lmtExit.orderId), Long.toString(lmtExit.cancelId.get())));
        } else {
            log.error("PANIC, we have open position for symbol {} but we don't know how to close it because not of the rules are passed. Chain {}", chain.symbol, chain);
        }
    }

    public void changeConnectionOfOrderProcessor(boolean isConnected) {
        isConnectedOrderProcessor.set(isConnected);
    }

    /**
     * A missing required tag throws FieldNotFound and aborts the whole report; LastQty and LastPx
     * are required on fills only, and Text is optional. A ClOrdID that is not an integer is logged
     * and skipped.
     */
    public void handleExecReport(Message msg) throws FieldNotFound {
        msg.getDouble(OrderQty.FIELD);
        // The exec type selects both the handler and whether LastQty and LastPx are read.
        final char type = msg.getChar(ExecType.FIELD);
        boolean isFill = type == ExecType.PARTIAL_FILL || type == ExecType.FILL;
        double execOrderQty = isFill ? msg.getDouble(LastQty.FIELD) : 0;
        double execPrice = isFill ? msg.getDouble(LastPx.FIELD) : 0;
        msg.getDouble(LeavesQty.FIELD);

        final String symbol = msg.getString(Symbol.FIELD);
        final String ourOrderId = msg.getString(ClOrdID.FIELD);
        final String execId = msg.getString(ExecID.FIELD);

        int orderId;

        try {
            orderId = Integer.parseInt(ourOrderId);
        } catch (Exception e) {
            log.error("Invalid order id {}. Maybe is from other system", ourOrderId);
            return;
        }

        // Null for a symbol without a chain; each handler called below logs that and returns.
        OrderChain oc = orders.get(symbol);
        switch (type) {
            case ExecType.NEW: {
                log.info(">> Exec Report [NEW]: symbol {} orderId {} execId {}",
                        symbol, orderId, execId);
                handleNew(oc, orderId, execId);
                break;
            }
            case ExecType.PARTIAL_FILL: {
                log.info(">> Exec Report [PARTIAL_FILL]: symbol {} orderId {} execId {}",
                        symbol, orderId, execId);
                handleFill(oc, execPrice, execOrderQty, orderId);
                break;
            }
            case ExecType.FILL: {
                log.info(">> Exec Report [FILL]: symbol {} orderId {} execId {}",
                        symbol, orderId, execId);
                handleFill(oc, execPrice, execOrderQty, orderId);
                break;
            }
            case ExecType.CANCELED: {
                log.warn(">> Exec Report [CANCEL]: symbol {} orderId {} execId {}",
                        symbol, orderId, execId);
                handleCancel(oc, orderId);
                break;
            }
            case ExecType.REPLACED: {
                log.info(">> Exec Report [REPLACED]: symbol {} orderId {} execId {}",
                        symbol, orderId, execId);
                handleReplaced(oc, orderId, execId);
                break;
            }
            // Rejects are only logged; no chain state changes, so the rejected order stays
            // referenced in its chain.
            case ExecType.REJECTED: {
                String reason;
                try {
                    reason = msg.getString(Text.FIELD);
                } catch (FieldNotFound fnf) {
                    reason = "message is not exists";
                }
                log.info("== EXEC REPORT [REJECTED] symbol {} order id {} exec id {} reason {}", symbol, ourOrderId, execId, reason);
                break;
            }
            // Logged only; acknowledgement waits for a NEW or REPLACED report.
            case ExecType.PENDING_REPLACE: {
                log.warn(">> Exec Report [PENDING_REPLACE]: symbol {} orderId {} execId {}",
                        symbol, orderId, execId);
                break;
            }
            default: {
                log.info("== EXEC REPORT [{}] NOT HANDLE CASE symbol {} order id {} exec id {}", type, symbol, ourOrderId, execId);
                break;
            }
        }
    }

    /*
    True when the price has at most three decimal places.
     */
    private static final double EPSILON = 0.000_000_001;
    /**
     * Scaling by 1000 and comparing with the nearest integer within EPSILON absorbs binary
     * rounding: 10.005 passes, while 10.0051 gives 10005.1 and fails.
     */
    public static boolean isPriceMidPoint(double price) {
        price *= 1_000;
        return Math.abs(price - Math.round(price)) < EPSILON;
    }

    /**
     * Long entry joins one cent above the bid but never above the market fill: fill 10.00 and bid
     * 9.95 give 9.96; bid 10.05 gives 10.00.
     */
    private double buyEntryPrice(OrderChain ch) {
        return round2(Math.min(ch.mkt.get().lastExecPrice(), ch.bid.get() + 0.01));
    }
    /**
     * Short entry mirrors it: the higher of the market fill and one cent under the ask.
     */
    private double shortEntryPrice(OrderChain ch) {
        return round2(Math.max(ch.mkt.get().lastExecPrice(), ch.ask.get() - 0.01));
    }
    /**
     * Exit for a long chain, needing lmtEntry set: at least one cent over the entry fill, or one
     * cent under the ask if that is higher; entry 9.96 and ask 10.05 give 10.04.
     */
    private double buyExitPrice(OrderChain ch) {
        return round2(Math.max(ch.lmtEntry.get().lastExecPrice() + 0.01, ch.ask.get() - 0.01));
    }
    /**
     * Exit for a short chain: at most one cent under the entry fill, or one cent over the bid if
     * that is lower.
     */
    private double sellExitPrice(OrderChain ch) {
        return round2(Math.min(ch.lmtEntry.get().lastExecPrice() - 0.01, ch.bid.get() + 0.01));
    }

    private static final Logger log = LogManager.getLogger(ImbalanceTrader.class);
}
