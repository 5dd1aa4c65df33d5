/*
 * Holds the settings for a buy/sell instrument pair as a mutable Lombok data object, created
 * through the builder or either constructor.
 */
package com.dratavik.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Config {
    public String buy;
    public String sell;
    public String buyInstrumentId;
    public String sellInstrumentId;
    public double ratio;
    public double size;
    /**
     * This runs while size is still 0.0, so maxSize starts at 0.0; the builder skips these
     * initializers, so unset builder fields are left 0 or null.
     */
    public double maxSize = size;
    public int initialOrderId;
    public double takeProfit;
    public String exchange = "INET-FIX";
    public String strategy = null;
    public String exchangeMarket = "INET-FIX";
    public String strategyMarket = null;
}
