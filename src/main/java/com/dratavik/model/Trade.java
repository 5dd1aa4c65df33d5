/*
 * Holds one trade print parsed from a flat string map: s is the symbol, tm is a nanosecond time
 * that is also stored in milliseconds, and l is the price, which stays 0 when absent.
 */
package com.dratavik.model;

import java.util.Map;

public class Trade {
    public String symbol;
    public long time;
    public String timeString;
    public long timeNano;
    public double price;
    public boolean isLong;

    @Override
    public String toString() {
        return String.format("T => time: %s, symbol: %s, price: %s", time, symbol, price);
    }

    public static Trade fromMap(Map map) {
        Trade t = new Trade();
        t.symbol = ((String) map.get("s")).replaceAll("_S U", "");
        t.timeNano = Long.parseLong((String) map.get("tm"));
        t.time = t.timeNano / 1000000;
        if (map.containsKey("l")) {
            t.price = Double.parseDouble((String) map.get("l"));
        }
        return t;
    }

}
