/*
 * Stands in for the FIX connection in tests: cancels, new orders and modifies passed to it are
 * kept in send order in sent, while connect, disconnect and orderRequest do nothing. The static
 * report method builds the ExecutionReport that a test feeds back to the trader.
 */
package rsp;

import com.dratavik.model.Order;

import java.util.ArrayList;
import java.util.List;

import quickfix.Message;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;

/** Takes the place of the FIX session: keeps what the trader sends, and builds the reports it reads. */
class RecordingDelegate implements AppHandler {
    final List<Message> sent = new ArrayList<>();

    /**
     * Returns the newest message, and throws IndexOutOfBoundsException when nothing has been sent
     * yet.
     */
    Message last() {
        return sent.get(sent.size() - 1);
    }

    /**
     * Sets fields by FIX tag number. ExecID (17) comes from nanoTime so that repeated reports
     * differ, while OrderQty is always 1 and LeavesQty always 0.
     */
    static ExecutionReport report(String symbol, int clOrdId, char execType, double lastQty, double lastPx) {
        ExecutionReport report = new ExecutionReport();
        report.setString(55, symbol);
        report.setString(11, Integer.toString(clOrdId));
        report.setString(17, "E" + System.nanoTime());
        report.setChar(150, execType);
        report.setDouble(38, 1);
        report.setDouble(32, lastQty);
        report.setDouble(31, lastPx);
        report.setDouble(151, 0);
        return report;
    }

    public void disconnect() {
    }

    public void connect() {
    }

    public void orderRequest(Order order) {
    }

    public void cancel(OrderCancelRequest cancel) {
        sent.add(cancel);
    }

    public void newOrder(FixApiConnector.NewOrderSingleExtend order) {
        sent.add(order);
    }

    public void mdf(OrderCancelReplaceRequest mdf) {
        sent.add(mdf);
    }
}
