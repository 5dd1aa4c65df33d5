/*
 * Checks that Order turns a JSON request body and its static factories into QuickFIX field maps
 * with the expected FIX tags: 11 client order id, 41 original id, 54 side, 40 order type, 44
 * price, 38 quantity, 59 time in force and 100 destination. It also checks that side names outside
 * the known set are refused.
 */
package com.dratavik.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import quickfix.FieldMap;
import quickfix.FieldNotFound;

class OrderTest {

    @Test
    void requestBodyBecomesFixMessagesWithDefaults() throws Exception {
        // The body gives no destination or time in force, so tag 100 "INET-FIX" and tag 59 '0' are
        // defaults that Order supplies.
        Order order = new ObjectMapper().readValue(
                "{\"action\":\"single-lmt\",\"orderId\":\"7\",\"newOrderId\":\"8\",\"side\":\"sell_short\",\"symbol\":\"WFC\",\"quantity\":5,\"price\":10.25}", Order.class);

        FieldMap lmt = order.toLmtOrder();
        assertEquals("7", lmt.getString(11));
        assertEquals('5', lmt.getChar(54));
        assertEquals('2', lmt.getChar(40));
        assertEquals(10.25, lmt.getDouble(44));
        assertEquals(5.0, lmt.getDouble(38));
        assertEquals("INET-FIX", lmt.getString(100));
        assertEquals('0', lmt.getChar(59));

        // A market order carries order type '1' and leaves out both price and time in force.
        FieldMap mkt = order.toMktOrder();
        assertEquals('1', mkt.getChar(40));
        assertFalse(mkt.isSetField(44));
        assertFalse(mkt.isSetField(59));

        // Modify and cancel pair ids: newOrderId goes in tag 11 and the orderId being replaced
        // goes in tag 41.
        FieldMap mdf = order.toMdfOrder();
        assertEquals("8", mdf.getString(11));
        assertEquals("7", mdf.getString(41));
        assertEquals(10.25, mdf.getDouble(44));

        FieldMap cancel = order.toCancelPendingOrder();
        assertEquals("8", cancel.getString(11));
        assertEquals("7", cancel.getString(41));
    }

    @Test
    void factoriesSetCustomTagsAndIdPairing() throws FieldNotFound {
        // The last argument true adds tag 9003 "Y" and a non-null seventh argument is written as
        // tag 9100; with null and false neither tag is set.
        FieldMap hidden = Order.LmtOrder("1", "buy_to_cover", "WFC", 2, 9.99, "NYSP", "S1", true);
        assertEquals('9', hidden.getChar(54));
        assertEquals("Y", hidden.getString(9003));
        assertEquals("S1", hidden.getString(9100));
        FieldMap visible = Order.LmtOrder("1", "sell", "WFC", 2, 9.99, "NYSP", null, false);
        assertFalse(visible.isSetField(9003));
        assertFalse(visible.isSetField(9100));
        assertFalse(Order.MktOrder("1", "buy", "WFC", 1, "NYSP", null).isSetField(9100));

        FieldMap cancel = Order.Cancel("10", "11");
        assertEquals("11", cancel.getString(11));
        assertEquals("10", cancel.getString(41));
        assertEquals("Y", Order.CancelAll("10", "11").getString(9020));

        // Copy keeps the copied message's tag 11 together with its price and quantity, and puts
        // the given id in tag 41.
        FieldMap copy = Order.Copy(Order.MdfOrder("10", "12", 9.98, 3), "11");
        assertEquals("12", copy.getString(11));
        assertEquals("11", copy.getString(41));
        assertEquals(9.98, copy.getDouble(44));
        assertEquals(3.0, copy.getDouble(38));
    }

    @Test
    void unknownSideIsRefused() {
        // Side names are matched exactly, so "short" is unknown and "BUY" is refused although
        // "buy" is accepted.
        assertThrows(RuntimeException.class, () -> Order.side("short"));
        assertThrows(RuntimeException.class, () -> Order.MktOrder("1", "BUY", "WFC", 1, "NYSP", null));
    }
}
