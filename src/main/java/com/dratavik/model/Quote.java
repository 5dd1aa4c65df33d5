/*
 * Represents a top-of-book quote and parses it from two feed formats: a flat map with string
 * values, and records with an action, a header and price levels, supplied either as a Map or as a
 * Jackson tree. The JsonNode parser fills a caller-supplied Quote after reset(), so one instance
 * can be reused, while the map parsers allocate a new one. The record parsers report skipped
 * records by returning null or false.
 */
package com.dratavik.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

public class Quote {
    public String symbol;
    public String instrumentId;

    public long time;
    public long timeNano;
    public double ask;
    public double bid;
    public boolean isLong;

    /**
     * Clears every field so a reused instance keeps nothing from its previous quote.
     */
    public void reset(){
        this.symbol = null;
        this.instrumentId = null;
        this.time = 0;
        this.timeNano = 0;
        this.ask = 0;
        this.bid = 0;
        this.isLong = false;
    }

    @Override
    public String toString() {
        return String.format("Q => time: %s, symbol: %s, ask: %s, bid: %s", time, symbol, ask, bid);
    }

    /**
     * Expects s and tm as strings, with tm in nanoseconds and time in milliseconds; for example,
     * tm "1500000123" gives time 1500. A missing a or b leaves that side at 0, and every
     * occurrence of the literal "_S U" is removed from the symbol.
     */
    public static Quote fromMap(Map map) {
        Quote q = new Quote();
        q.symbol = ((String) map.get("s")).replaceAll("_S U", "");
        q.timeNano = Long.parseLong((String) map.get("tm"));
        q.time = q.timeNano / 1000000;
        if (map.containsKey("a")) {
            q.ask = Double.parseDouble((String) map.get("a"));
        }
        if (map.containsKey("b")) {
            q.bid = Double.parseDouble((String) map.get("b"));
        }
        return q;
    }

    /**
     * Accepts only records whose action is A or M; other records, records without levels, and
     * records whose first level has neither price all give null. Only levels[0] is read, and
     * prices are divided by 1e9, so ask_px "150250000000" becomes 150.25.
     */
    public static Quote fromDatabento(Map map){
        if (map.get("action") != null) {
            if ("A".equals(map.get("action")) || "M".equals(map.get("action"))){
                Quote q = new Quote();
                q.instrumentId = String.valueOf(((Map)map.get("hd")).get("instrument_id"));
                q.timeNano = Long.parseLong((String) map.get("ts_recv"));
                q.time = q.timeNano / 1000000;
                if (!map.containsKey("levels")) {
                    return null;
                }
                Map levels = (Map) ((List) map.get("levels")).get(0);
                if (levels.containsKey("ask_px")) {
                    q.ask = Double.parseDouble((String) levels.get("ask_px")) / 1000000000;
                }
                if (levels.containsKey("bid_px")) {
                    q.bid = Double.parseDouble((String) levels.get("bid_px")) / 1000000000;
                }
                if(q.ask == 0 && q.bid == 0){
                    return null;
                }
                return  q;
            }
        }
        return null;
    }

    /**
     * Jackson's path() yields a missing node instead of null, and asDouble on it gives 0, so an
     * absent price stays 0. It returns false in the same cases where the Map version returns null,
     * but q has already been reset and partly filled by then.
     */
    public static boolean fromDatabento(Quote q, JsonNode map){
        if (map.path("action") != null) {
            if ("A".equals(map.path("action").asText()) || "M".equals(map.path("action").asText())){
                q.reset();
                JsonNode levels = map.path("levels");
                JsonNode hd = map.path("hd");
                JsonNode el;
                q.instrumentId = hd.path("instrument_id").asText();
                q.timeNano = map.path("ts_recv").asLong();
                q.time = q.timeNano / 1000000;
                if (levels == null || levels.isMissingNode()) {
                    return false;
                }
                JsonNode zeroEl = levels.get(0);
                if ((el = zeroEl.path("ask_px")) != null) {
                    q.ask = el.asDouble() / 1000000000;
                }
                if ((el = zeroEl.path("bid_px")) != null) {
                    q.bid = el.asDouble() / 1000000000;
                }
                if(q.ask == 0 && q.bid == 0){
                    return false;
                }
                return true;
            }
        }
        return false;
    }

}
