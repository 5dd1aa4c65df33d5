package com.dratavik.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A double that is read and written atomically, kept as the bits of the value in an AtomicLong.
 */
public class AtomicDouble {
    private final AtomicLong bits;

    public AtomicDouble(double value) {
        bits = new AtomicLong(Double.doubleToLongBits(value));
    }

    public double get() {
        return Double.longBitsToDouble(bits.get());
    }

    public void set(double value) {
        bits.set(Double.doubleToLongBits(value));
    }
}
