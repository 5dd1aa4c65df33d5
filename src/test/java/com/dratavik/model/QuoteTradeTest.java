/*
 * Checks quote and trade parsing from flat string maps and from gateway records given as nested
 * maps or Jackson trees, including symbol cleanup, time scaling, fixed-point prices and the
 * records that are rejected.
 */
package com.dratavik.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QuoteTradeTest {
    /**
     * Action and bid are filled in by String.format. Prices are integers scaled by 10^9, so
     * "150300000000" is read as 150.30, and ts_recv 1500000000 is expected to become time 1500.
     */
    private static final String MBP1 = "{\"ts_recv\":\"1500000000\",\"hd\":{\"rtype\":1,\"instrument_id\":42},\"action\":\"%s\","
            + "\"levels\":[{\"bid_px\":\"%s\",\"ask_px\":\"150300000000\"}]}";

    @Test
    void mapFeedsStripSuffixAndScaleTime() {
        // "WFC_S US" is expected to become "WFCS" and tm 1500000000 to become 1500; with no "b"
        // key the bid stays 0.0.
        Quote q = Quote.fromMap(Map.of("s", "WFC_S US", "tm", "1500000000", "a", "10.03"));
        assertEquals("WFCS", q.symbol);
        assertEquals(1500, q.time);
        assertEquals(10.03, q.ask);
        assertEquals(0.0, q.bid);

        // For trades "BAC_S U" is expected to become "BAC" and tm 2000000 to become 2, and a map
        // without "l" gives price 0.0.
        Trade t = Trade.fromMap(Map.of("s", "BAC_S U", "tm", "2000000", "l", "31.5"));
        assertEquals("BAC", t.symbol);
        assertEquals(2, t.time);
        assertEquals(31.5, t.price);
        assertEquals(0.0, Trade.fromMap(Map.of("s", "BAC", "tm", "1")).price);
    }

    @Test
    void databentoRecordsParseFromMapAndJson() throws Exception {
        // The map form returns a new Quote, or null both for a trade action without a header and
        // for an add without levels.
        Quote q = Quote.fromDatabento(Map.of("action", "M", "ts_recv", "1500000000", "hd", Map.of("instrument_id", 42),
                "levels", List.of(Map.of("bid_px", "150250000000", "ask_px", "150300000000"))));
        assertEquals("42", q.instrumentId);
        assertEquals(150.25, q.bid);
        assertEquals(150.30, q.ask);
        assertNull(Quote.fromDatabento(Map.of("action", "T", "ts_recv", "1")));
        assertNull(Quote.fromDatabento(Map.of("action", "A", "ts_recv", "1", "hd", Map.of("instrument_id", 1))));

        ObjectMapper mapper = new ObjectMapper();
        // The tree form refills an existing Quote and returns a boolean; setting symbol first
        // shows that a parsed record clears it to null.
        Quote reused = new Quote();
        reused.symbol = "OLD";
        assertTrue(Quote.fromDatabento(reused, mapper.readTree(String.format(MBP1, "A", "150250000000"))));
        assertNull(reused.symbol);
        assertEquals("42", reused.instrumentId);
        assertEquals(1500, reused.time);
        assertEquals(150.25, reused.bid);
        assertEquals(150.30, reused.ask);
        // Action C is refused, and so is a record with zero prices and no header.
        assertFalse(Quote.fromDatabento(reused, mapper.readTree(String.format(MBP1, "C", "1"))));
        assertFalse(Quote.fromDatabento(reused, mapper.readTree("{\"action\":\"A\",\"levels\":[{\"bid_px\":\"0\",\"ask_px\":\"0\"}]}")));
    }
}
