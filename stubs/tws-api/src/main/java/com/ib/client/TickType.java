// Stand-in for the Interactive Brokers TWS API (no registry serves it): only the members this project calls.
package com.ib.client;

/** The tick types this project reads; a tick line names one of them. */
public enum TickType {
    VOLUME,
    AUCTION_IMBALANCE
}
