/*
 * Checks that PairOrder.Of assigns the first symbol and second id to the buy leg and the second
 * symbol and first id to the sell leg, that isTakeProfit follows a leg's flag, and that setOrderId
 * cycles through a two-slot id ring.
 */
package com.dratavik.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PairOrderTest {

    @Test
    void ofAssignsLegsAndOrderIdsRing() {
        PairOrder pair = PairOrder.Of("WFC", "BAC", 1.5, 10, 0.02, 5, 6, "INET-FIX", null, "NYSP", null, false);
        assertEquals("BAC", pair.sell.symbol);
        assertEquals(5, pair.sell.orderId);
        assertEquals("WFC", pair.buy.symbol);
        assertEquals(6, pair.buy.orderId);
        assertEquals("NYSP", pair.buy.exchangeMarket);
        assertArrayEquals(new int[2], pair.sell.orderIds);
        assertFalse(pair.isTakeProfit());
        pair.buy.isTakeProfit = true;
        assertTrue(pair.isTakeProfit());

        // Each id is written at the current slot and the index then moves to the other slot: 5
        // goes to slot 0 and 6 to slot 1, then 7 overwrites slot 0, giving {7, 6} with index 1.
        pair.sell.setOrderId(5);
        pair.sell.setOrderId(6);
        pair.sell.setOrderId(7);
        assertArrayEquals(new int[]{7, 6}, pair.sell.orderIds);
        assertEquals(1, pair.sell.orderIndex);
        assertEquals(7, pair.sell.orderId);
    }
}
