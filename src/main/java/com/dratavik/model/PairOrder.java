/*
 * Tracks the state of a two-legged trade, with one limit leg selling one symbol and one leg buying
 * another, plus a shared ratio, quantity and take-profit value. Each leg is a mutable LmtOrder
 * whose public flags and ids record its progress: initial send and acceptance, modifies, cancels,
 * an optional market order and execution. Of() builds a pair and sets both legs' take-profit flag
 * together, and setTakeProfit and isTakeProfit treat that flag as a pair-level value. Fields are
 * public and unsynchronized, except replaceIds, which is a concurrent set.
 */
package com.dratavik.model;

import java.util.Set;

import org.apache.mina.util.ConcurrentHashSet;

public class PairOrder {

    public LmtOrder sell = new LmtOrder();
    public LmtOrder buy = new LmtOrder();
    public double ratio;
    public double quantity;
    public double takeProfit;
    public boolean hasMarketExecution = false;

    /**
     * Per-leg order state: orderId holds the current id, while orderIds keeps the two ids most
     * recently passed to setOrderId.
     */
    public static class LmtOrder {
        // if order accepted at exchange (sent accepted/rejected)
        public boolean isInitialOrderAccepted = false;
        public boolean initOrderSend = false;
        public int initialOrderId = -1;

        public boolean isTakeProfit = false;
        public boolean readyForModify = false;
        public int lastModifyOrderId = -1;

        public boolean readyForMarket = false;
        public boolean sendMarketOrder = false;

        public String exchange, strategy, exchangeMarket, strategyMarket;
        // if order received execution (fill/partial-fill)
        public boolean isExecuted = false;
        public int orderId;

        public int[] orderIds = new int[2];
        public int marketOrderId =0 , orderIndex = 0;

        public int cancelOrderId = 0;
        public boolean oldCancelExecuted = true;

        public String symbol;
        public double price;
        public double size;
        /**
         * A concurrent set, so ids can be added and read from different threads without extra
         * locking.
         */
        public Set<Integer> replaceIds = new ConcurrentHashSet<>();

        /**
         * Writes into orderIds as a two-slot ring: ids 5, 6 and 7 go to slot 0, then slot 1, then
         * wrap back to slot 0, leaving [7, 6]; orderId always holds the latest id.
         */
        public void setOrderId(int orderId) {
            this.orderId = orderId;
            if (orderIndex >= orderIds.length) {
                orderIndex = 0;
            }
            orderIds[orderIndex++] = orderId;
        }

        @Override
        public String toString() {
            // Leaves out strategy, exchangeMarket, strategyMarket, orderIds, orderIndex,
            // marketOrderId and sendMarketOrder.
            return "LmtOrder{" +
                    "isInitialOrderAccepted=" + isInitialOrderAccepted +
                    ", initOrderSend=" + initOrderSend +
                    ", initialOrderId=" + initialOrderId +
                    ", isTakeProfit=" + isTakeProfit +
                    ", readyForModify=" + readyForModify +
                    ", lastModifyOrderId=" + lastModifyOrderId +
                    ", exchange='" + exchange + '\'' +
                    ", isExecuted=" + isExecuted +
                    ", orderId=" + orderId +
                    ", cancelOrderId=" + cancelOrderId +
                    ", oldCancelExecuted=" + oldCancelExecuted +
                    ", symbol='" + symbol + '\'' +
                    ", price=" + price +
                    ", size=" + size +
                    ", replaceIds=" + replaceIds +
                    ", readyForMarket=" + readyForMarket +
                    '}';
        }
    }

    public void setTakeProfit(boolean takeProfit) {
        this.sell.isTakeProfit = takeProfit;
        this.buy.isTakeProfit = takeProfit;
    }

    /**
     * True if either leg is flagged; after setTakeProfit, both legs carry the same value.
     */
    public boolean isTakeProfit() {
        return this.sell.isTakeProfit || this.buy.isTakeProfit;
    }

    /**
     * firstOrderId goes to the sell leg and secondOrderId to the buy leg; both legs share the
     * exchange and strategy values, and size is stored as the pair quantity, not as either leg's
     * size.
     */
    public static PairOrder Of(String buy, String sell, double ratio, double size, double takeProfit, int firstOrderId, int secondOrderId, String exchange, String strategy, String exchangeMarket, String strategyMarket, boolean isTakeProfit) {
        PairOrder pair = new PairOrder();
        pair.sell.exchange = exchange;
        pair.sell.strategy = strategy;
        pair.sell.exchangeMarket = exchangeMarket;
        pair.sell.strategyMarket = strategyMarket;
        pair.sell.orderId = firstOrderId;
        pair.sell.symbol = sell;
        pair.buy.exchange = exchange;
        pair.buy.strategy = strategy;
        pair.buy.exchangeMarket = exchangeMarket;
        pair.buy.strategyMarket = strategyMarket;
        pair.buy.orderId = secondOrderId;
        pair.buy.symbol = buy;
        pair.ratio = ratio;
        pair.quantity = size;
        pair.takeProfit = takeProfit;
        pair.setTakeProfit(isTakeProfit);
        return pair;
    }

    @Override
    public String toString() {
        return "PairOrder{" +
                "sell=" + sell +
                ", buy=" + buy +
                ", ratio=" + ratio +
                ", quantity=" + quantity +
                ", takeProfit=" + takeProfit +
                ", hasMarketExecution=" + hasMarketExecution +
                '}';
    }
}
