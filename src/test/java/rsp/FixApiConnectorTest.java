/*
 * Checks that FixApiConnector.fromApp counts each fill once: a repeated ExecID (tag 17) is
 * dropped, and so is a possible duplicate (tag 43) whose sequence number (tag 34) is not above the
 * last seen, with onLogon resetting that mark. It also checks that a second connect reuses the
 * registered QuickFIX session.
 */
package rsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;

class FixApiConnectorTest {

    /**
     * Builds a one-share WFC report at 10.00 with status '1' and overrides its ExecID, sequence
     * number and possible-duplicate flag.
     */
    private static Message fill(int orderId, String execId, int seqNum, boolean possDup) {
        Message report = RecordingDelegate.report("WFC", orderId, '1', 1, 10.00);
        report.setString(17, execId);
        report.getHeader().setInt(34, seqNum);
        if (possDup) report.getHeader().setBoolean(43, true);
        return report;
    }

    @Test
    void fromAppDropsRepeatedExecIdsAndPossibleDuplicates() throws Exception {
        ImbalanceTrader trader = ImbalanceTrader.Instance;
        FixApiConnector connector = new FixApiConnector();
        trader.delegate = new RecordingDelegate();
        trader.orders.clear();
        ImbalanceTrader.OrderChain oc = new ImbalanceTrader.OrderChain("WFC");
        oc.isTradable.set(true);
        oc.mkt.set(new ImbalanceTrader.MktOrder("WFC", true, trader.nextOrderId(), 5));
        trader.orders.put("WFC", oc);
        int id = oc.mkt.get().orderId;
        SessionID session = new SessionID("FIX.4.4", "RSP", "BROKER");

        // E1 at sequence 3 repeats an ExecID and is dropped; E2 is a possible duplicate at
        // sequence 2 ≤ 3 and is dropped; E3 at 4 and E4 at 5 count, giving 3; after onLogon, E5 at
        // sequence 2 counts, giving 4.
        connector.fromApp(fill(id, "E1", 2, false), session);
        connector.fromApp(fill(id, "E1", 3, false), session);
        assertEquals(1, oc.mkt.get().filledSize());

        connector.fromApp(fill(id, "E2", 2, true), session);
        assertEquals(1, oc.mkt.get().filledSize(), "a possible duplicate at or below the last sequence number");

        connector.fromApp(fill(id, "E3", 4, true), session);
        connector.fromApp(fill(id, "E4", 5, false), session);
        assertEquals(3, oc.mkt.get().filledSize());

        connector.onLogon(session); // sequence numbers start again at 1
        connector.fromApp(fill(id, "E5", 2, true), session);
        assertEquals(4, oc.mkt.get().filledSize());
    }

    @Test
    void connectingAgainKeepsTheOneSession() throws Exception {
        FixApiConnector connector = new FixApiConnector();
        SessionID session = new SessionID("FIX.4.4", "RSP", "BROKER");
        // Connecting twice must not replace the session; disconnect at the end leaves none running
        // for other tests.
        connector.connect();
        Session first = Session.lookupSession(session);
        connector.connect();
        assertSame(first, Session.lookupSession(session));
        connector.disconnect();
    }
}
