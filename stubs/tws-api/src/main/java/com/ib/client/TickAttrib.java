// Stand-in for the Interactive Brokers TWS API (no registry serves it): only the members this project calls.
package com.ib.client;

/** Attributes of a price tick; the stand-in sends no price ticks, so it carries none. */
public class TickAttrib {
}
