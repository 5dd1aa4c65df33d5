/*
 * Drives the singleton trader through execution reports and quotes and checks the last message
 * RecordingDelegate recorded: type D for a new order, G for a replace and F for a cancel. A
 * one-share market fill opens a profit limit one cent past the fill; its fill opens an entry limit
 * one cent inside the quote, and the entry's fill opens an exit. Close paths cancel first and
 * flatten once the cancel is confirmed.
 */
package rsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rsp.RecordingDelegate.report;

import com.dratavik.model.Quote;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import quickfix.FieldNotFound;
import quickfix.Message;

class ImbalanceTraderTest {
    private final ImbalanceTrader trader = ImbalanceTrader.Instance;
    private final RecordingDelegate delegate = new RecordingDelegate();

    @BeforeEach
    void setUp() {
        trader.orders.clear();
        trader.delegate = delegate;
    }

    /**
     * Builds a tradable chain with a one-share market order under the next id and registers it
     * under the symbol.
     */
    private ImbalanceTrader.OrderChain chain(String symbol, boolean isLong, long imbalance) {
        ImbalanceTrader.OrderChain oc = new ImbalanceTrader.OrderChain(symbol);
        oc.isTradable.set(true);
        oc.imbalance.set(imbalance);
        oc.mkt.set(new ImbalanceTrader.MktOrder(symbol, isLong, trader.nextOrderId(), 1));
        trader.orders.put(symbol, oc);
        return oc;
    }

    private void quote(String symbol, double bid, double ask) {
        Quote q = new Quote();
        q.symbol = symbol;
        q.bid = bid;
        q.ask = ask;
        trader.handleQuote(q);
    }

    private int lastId() throws FieldNotFound {
        return Integer.parseInt(delegate.last().getString(11));
    }

    /**
     * Passing side 0 skips the side check, as replace messages are checked by id instead.
     */
    private void assertSent(String msgType, char side, double price) throws FieldNotFound {
        Message m = delegate.last();
        assertEquals(msgType, m.getHeader().getString(35));
        if (side != 0) assertEquals(side, m.getChar(54));
        assertEquals(price, m.getDouble(44), 1e-9);
    }

    @Test
    void shortChainWalksProfitEntryRepriceAndExit() throws Exception {
        // Short chain traced: ack, fill at 10.00, profit limit at 9.99, then quote 9.95/10.05 so
        // that the entry prices from the ask, 10.05 - 0.01 = 10.04.
        ImbalanceTrader.OrderChain oc = chain("WFC", false, -3000);
        trader.handleExecReport(report("WFC", oc.mkt.get().orderId, '0', 0, 0));
        assertTrue(oc.mkt.get().ack());

        trader.handleExecReport(report("WFC", oc.mkt.get().orderId, '2', 1, 10.00));
        assertSent("D", '9', 9.99); // profit limit: buy_to_cover one cent under the fill
        assertEquals(lastId(), oc.lmt.get().orderId);

        quote("WFC", 9.95, 10.05);
        assertEquals(10.05, oc.ask.get());
        trader.handleExecReport(report("WFC", lastId(), '2', 1, 9.99));
        assertSent("D", '5', 10.04); // entry: one cent under the ask, not under the market fill
        int entryId = lastId();

        quote("WFC", 9.95, 10.03);
        assertEquals(2, delegate.sent.size(), "no replace before the entry is acknowledged");
        // Once acknowledged, the same ask of 10.03 replaces the entry at 10.02, keeping the entry
        // id in tag 41; a status '5' report then acknowledges the replacement.
        trader.handleExecReport(report("WFC", entryId, '0', 0, 0));
        quote("WFC", 9.95, 10.03);
        assertSent("G", (char) 0, 10.02);
        assertEquals(Integer.toString(entryId), delegate.last().getString(41));
        int replacedId = lastId();
        trader.handleExecReport(report("WFC", replacedId, '5', 0, 0));
        assertTrue(oc.lmtEntry.get().ack());

        quote("WFC", 9.98, 10.03);
        trader.handleExecReport(report("WFC", replacedId, '2', 1, 10.04));
        assertSent("D", '9', 9.99); // exit: min(entry 10.04 - 0.01, bid 9.98 + 0.01)
        assertEquals(1, oc.lmtExit.get().size);
    }

    @Test
    void longExitStaysAboveTheEntryFill() throws Exception {
        // Long chain traced: fill 10.00 gives sell at 10.01; with bid 9.95 the entry buys at 9.95
        // + 0.01 = 9.96; the exit sells at 9.97; after the exit fills, bid 9.90 gives the next
        // entry at 9.91.
        ImbalanceTrader.OrderChain oc = chain("BAC", true, 2500);
        trader.handleExecReport(report("BAC", oc.mkt.get().orderId, '2', 1, 10.00));
        assertSent("D", '2', 10.01);
        quote("BAC", 9.95, 10.03);
        trader.handleExecReport(report("BAC", lastId(), '2', 1, 10.01));
        assertSent("D", '1', 9.96);
        quote("BAC", 9.90, 9.95);
        trader.handleExecReport(report("BAC", lastId(), '2', 1, 9.96));
        assertSent("D", '2', 9.97); // max(entry 9.96 + 0.01, ask 9.95 - 0.01)
        trader.handleExecReport(report("BAC", lastId(), '2', 1, 9.97));
        assertSent("D", '1', 9.91); // the exit's fill opens the next entry
    }

    @Test
    void forceCloseCancelsThenFlattens() throws Exception {
        ImbalanceTrader.OrderChain oc = chain("WFC", true, 3000);
        trader.handleExecReport(report("WFC", oc.mkt.get().orderId, '2', 1, 10.00));
        int lmtId = lastId();

        // Cancels the open profit limit and marks the chain untradable; the cancel request's own
        // tag 11 is then used for its confirmation report.
        trader.tryToCloseActiveOrders();
        assertFalse(oc.isTradable.get());
        Message cancel = delegate.last();
        assertEquals("F", cancel.getHeader().getString(35));
        assertEquals(Integer.toString(lmtId), cancel.getString(41));

        trader.handleExecReport(report("WFC", lmtId, '2', 1, 10.01));
        assertEquals(cancel, delegate.last(), "fills after the close are dropped");

        // A confirmed cancel ('4') with no quote stored sells at market to flatten the long
        // position.
        trader.handleExecReport(report("WFC", lastId(), '4', 0, 0));
        Message flatten = delegate.last();
        assertEquals('1', flatten.getChar(40), "no quote yet: flatten at market");
        assertEquals('2', flatten.getChar(54));

        // A second scenario is prepared: quote 10.00/10.02, profit limit and entry filled, exit
        // still open. Closing cancels the exit, and its confirmation sells at limit 10.00 - 0.05 =
        // 9.95.
        quote("WFC", 10.00, 10.02);
        oc.isTradable.set(true);
        oc.lmt.get().fillSize(1);
        oc.lmtEntry.set(new ImbalanceTrader.LmtOrder("WFC", true, trader.nextOrderId(), 10.00, 1));
        oc.lmtEntry.get().fillSize(1);
        oc.lmtExit.set(new ImbalanceTrader.LmtOrder("WFC", false, trader.nextOrderId(), 10.01, 1));
        trader.tryToCloseOpenPosition(oc);
        assertEquals(Integer.toString(oc.lmtExit.get().orderId), delegate.last().getString(41));
        trader.handleExecReport(report("WFC", lastId(), '4', 0, 0));
        assertSent("D", '2', 9.95); // quoted: limit 0.05 through the bid
    }

    @Test
    void partialFillsResizeTheNextOrderAndCloseOnlyWhatIsOpen() throws Exception {
        ImbalanceTrader.OrderChain oc = chain("WFC", true, 3000);
        // Three-share market order; the ack arrives without LastPx and LastQty and is still
        // accepted.
        oc.mkt.set(new ImbalanceTrader.MktOrder("WFC", true, trader.nextOrderId(), 3));
        Message ack = report("WFC", oc.mkt.get().orderId, '0', 0, 0);
        ack.removeField(31);
        ack.removeField(32); // LastPx and LastQty come with fills only
        trader.handleExecReport(ack);
        assertTrue(oc.mkt.get().ack());

        trader.handleExecReport(report("WFC", oc.mkt.get().orderId, '1', 1, 10.00));
        int firstLmtId = lastId();
        // A second fill of 2 at 10.02 replaces the first profit limit rather than adding one:
        // price 10.02 + 0.01 = 10.03, quantity 3.
        trader.handleExecReport(report("WFC", oc.mkt.get().orderId, '2', 2, 10.02));
        assertEquals(2, delegate.sent.size());
        assertSent("G", (char) 0, 10.03);
        assertEquals(Integer.toString(firstLmtId), delegate.last().getString(41));
        assertEquals(3, delegate.last().getDouble(38), "the profit limit is resized, not doubled");

        // The profit limit sells 1 before the close, so the flatten sells 3 - 1 = 2 once the
        // cancel without fill fields is confirmed.
        trader.handleExecReport(report("WFC", oc.lmt.get().orderId, '1', 1, 10.03));
        trader.tryToCloseActiveOrders();
        Message canceled = report("WFC", lastId(), '4', 0, 0);
        canceled.removeField(31);
        canceled.removeField(32);
        trader.handleExecReport(canceled);
        assertEquals('2', delegate.last().getChar(54));
        assertEquals(2, delegate.last().getDouble(38), "the profit limit's fill is already closed");
    }

    @Test
    void imbalanceFlipClosesOnlyOnSignChange() throws Exception {
        ImbalanceTrader.OrderChain oc = chain("WFC", true, 3000);
        trader.handleExecReport(report("WFC", oc.mkt.get().orderId, '2', 1, 10.00));
        int sent = delegate.sent.size();
        // A larger imbalance of the same sign, and then -5, send nothing and leave the chain
        // tradable; only -2000 cancels.
        trader.handleImbalance("WFC", 4000);
        trader.handleImbalance("WFC", -5);
        assertEquals(sent, delegate.sent.size());
        assertTrue(oc.isTradable.get());

        trader.handleImbalance("WFC", -2000);
        assertFalse(oc.isTradable.get());
        assertEquals("F", delegate.last().getHeader().getString(35));
    }

    @Test
    void reportsThatCannotBeMatchedAreDropped() throws Exception {
        ImbalanceTrader.OrderChain oc = chain("WFC", true, 3000);
        // A tag 11 that is not a number, and an unknown id, are both ignored without sending
        // anything.
        Message foreign = report("WFC", 1, '2', 1, 10.00);
        foreign.setString(11, "ABC");
        trader.handleExecReport(foreign);
        trader.handleExecReport(report("WFC", 999_999, '2', 1, 10.00));
        assertEquals(0, delegate.sent.size());

        // A fill without LastPx (tag 31) raises FieldNotFound to the caller.
        Message incomplete = report("WFC", oc.mkt.get().orderId, '2', 1, 10.00);
        incomplete.removeField(31);
        assertThrows(FieldNotFound.class, () -> trader.handleExecReport(incomplete));

        trader.handleExecReport(report("WFC", oc.mkt.get().orderId, '2', 1, 10.00));
        trader.handleExecReport(report("WFC", oc.mkt.get().orderId, '2', 1, 10.00));
        assertEquals(1, delegate.sent.size(), "a full filled order takes no second fill");

        // A rejection (status '8') with text in tag 58 sends nothing further.
        Message rejected = report("WFC", oc.lmt.get().orderId, '8', 0, 0);
        rejected.setString(58, "no shares");
        trader.handleExecReport(rejected);
        assertEquals(1, delegate.sent.size());
    }
}
