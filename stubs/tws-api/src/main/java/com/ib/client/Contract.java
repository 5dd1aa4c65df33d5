// Stand-in for the Interactive Brokers TWS API (no registry serves it): only the members this project calls.
package com.ib.client;

/** The instrument of a market data request; only the symbol goes out on the wire. */
public class Contract {
    private int conid;
    private String symbol;
    private double strike;
    private String secType;
    private String exchange;
    private String currency;

    public void conid(int conid) { this.conid = conid; }
    public void symbol(String symbol) { this.symbol = symbol; }
    public String symbol() { return symbol; }
    public void strike(double strike) { this.strike = strike; }
    public void secType(String secType) { this.secType = secType; }
    public void exchange(String exchange) { this.exchange = exchange; }
    public void currency(String currency) { this.currency = currency; }
}
