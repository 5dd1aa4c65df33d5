// Stand-in for the Interactive Brokers TWS API (no registry serves it): only the members this project calls.
package com.ib.client;

import java.math.BigDecimal;

/** An exact decimal quantity, as the gateway sends sizes. */
public class Decimal {
    private final BigDecimal value;

    private Decimal(BigDecimal value) {
        this.value = value;
    }

    public static Decimal get(long value) {
        return new Decimal(BigDecimal.valueOf(value));
    }

    public static Decimal parse(String text) {
        return new Decimal(new BigDecimal(text));
    }

    public BigDecimal value() {
        return value;
    }

    public Decimal multiply(Decimal other) {
        return new Decimal(value.multiply(other.value));
    }

    public long longValue() {
        return value.longValue();
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
