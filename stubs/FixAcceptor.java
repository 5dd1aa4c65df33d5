// Stand-in for the broker's FIX 4.4 server, which can't be had here: a QuickFIX/J acceptor on 9878
// with the comp ids of src/main/resources/fix.conf mirrored. Run (classpath from Maven, see README):
//   java -cp "$(cat target/classpath.txt)" stubs/FixAcceptor.java
// It prints each application message, keeps the orders by ClOrdID and answers with execution
// reports: NEW for NewOrderSingle, REPLACED for OrderCancelReplaceRequest, CANCELED for
// OrderCancelRequest. Lines typed on standard input:
//   fill <ClOrdID> <qty> [price]   PARTIALLY FILLED or FILLED, at the order's limit price by default
//   reject <ClOrdID> <text>        REJECTED with the text in tag 58
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import quickfix.Application;
import quickfix.DefaultMessageFactory;
import quickfix.FieldNotFound;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.ThreadedSocketAcceptor;
import quickfix.field.AvgPx;
import quickfix.field.ClOrdID;
import quickfix.field.CumQty;
import quickfix.field.ExecID;
import quickfix.field.ExecType;
import quickfix.field.LastPx;
import quickfix.field.LastQty;
import quickfix.field.LeavesQty;
import quickfix.field.OrdStatus;
import quickfix.field.OrderID;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.fix44.ExecutionReport;

public class FixAcceptor implements Application {
    /**
     * UseDataDictionary=N turns off QuickFIX/J's checking of messages against the FIX 4.4
     * dictionary, so a malformed request reaches fromApp instead of drawing a session-level
     * Reject.
     */
    static final String SETTINGS = String.join("\n",
            "[default]",
            "ConnectionType=acceptor",
            "BeginString=FIX.4.4",
            "SenderCompID=BROKER",
            "TargetCompID=RSP",
            "SocketAcceptPort=9878",
            "StartTime=00:00:00",
            "EndTime=00:00:00",
            "UseDataDictionary=N",
            "[session]");

    static class BrokerOrder {
        String orderId, clOrdId, symbol;
        char side;
        double quantity, price, cumQty, notional;
    }

    final Map<String, BrokerOrder> orders = new ConcurrentHashMap<>();
    final AtomicInteger nextId = new AtomicInteger();
    volatile SessionID session;

    public static void main(String[] args) throws Exception {
        FixAcceptor broker = new FixAcceptor();
        SessionSettings settings = new SessionSettings(new ByteArrayInputStream(SETTINGS.getBytes(StandardCharsets.UTF_8)));
        new ThreadedSocketAcceptor(broker, new MemoryStoreFactory(), settings, new DefaultMessageFactory()).start();
        System.out.println("FIX acceptor stand-in listening on 9878");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 3);
            BrokerOrder order = parts.length >= 3 ? broker.orders.get(parts[1]) : null;
            if (order == null) {
                System.out.println("type: fill <ClOrdID> <qty> [price] | reject <ClOrdID> <text>, with a known ClOrdID");
            } else if ("fill".equals(parts[0])) {
                String[] values = parts[2].split("\\s+");
                double qty = Double.parseDouble(values[0]);
                double price = values.length > 1 ? Double.parseDouble(values[1]) : order.price;
                // Fills are not capped at the open quantity, so CumQty can pass OrderQty; report
                // then clamps LeavesQty at 0.
                order.cumQty += qty;
                order.notional += qty * price;
                char status = order.cumQty >= order.quantity ? ExecType.FILL : ExecType.PARTIAL_FILL;
                broker.report(order, status, null, qty, price, null);
            } else if ("reject".equals(parts[0])) {
                broker.report(order, ExecType.REJECTED, null, 0, 0, parts[2]);
            } else {
                System.out.println("unknown command " + parts[0]);
            }
        }
    }

    public void fromApp(Message message, SessionID sessionID) throws FieldNotFound {
        String type = message.getHeader().getString(35);
        StringBuilder printed = new StringBuilder("received 35=" + type);
        for (int tag : new int[]{11, 41, 55, 54, 38, 44, 9003, 9020, 9100}) {
            if (message.isSetField(tag)) printed.append(' ').append(tag).append('=').append(message.getString(tag));
        }
        System.out.println(printed);
        String clOrdId = message.getString(ClOrdID.FIELD);
        BrokerOrder original = message.isSetField(OrigClOrdID.FIELD) ? orders.get(message.getString(OrigClOrdID.FIELD)) : null;
        switch (type) {
            case "D" -> {
                BrokerOrder order = new BrokerOrder();
                order.orderId = "O" + nextId.incrementAndGet();
                order.clOrdId = clOrdId;
                order.symbol = message.getString(Symbol.FIELD);
                order.side = message.getChar(Side.FIELD);
                order.quantity = message.getDouble(OrderQty.FIELD);
                order.price = message.isSetField(Price.FIELD) ? message.getDouble(Price.FIELD) : 0;
                orders.put(clOrdId, order);
                report(order, ExecType.NEW, null, 0, 0, null);
            }
            case "G", "F" -> {
                // An unknown OrigClOrdID is only printed and nothing is sent back, whereas FIX 4.4
                // has the counterparty answer with an OrderCancelReject (35=9).
                if (original == null) {
                    System.out.println("no order with OrigClOrdID " + message.getString(OrigClOrdID.FIELD));
                    return;
                }
                if (type.equals("F")) {
                    // A cancel always succeeds, even on a fully filled order, where FIX 4.4 calls
                    // for an OrderCancelReject as too late to cancel. Setting quantity to cumQty
                    // makes the report's LeavesQty 0.
                    original.quantity = original.cumQty;
                    report(original, ExecType.CANCELED, clOrdId, 0, 0, null);
                    return;
                }
                BrokerOrder replacement = new BrokerOrder();
                replacement.orderId = original.orderId;
                replacement.clOrdId = clOrdId;
                replacement.symbol = original.symbol;
                replacement.side = original.side;
                replacement.quantity = message.getDouble(OrderQty.FIELD);
                replacement.price = message.getDouble(Price.FIELD);
                replacement.cumQty = original.cumQty;
                replacement.notional = original.notional;
                orders.put(clOrdId, replacement);
                report(replacement, ExecType.REPLACED, original.clOrdId, 0, 0, null);
            }
            default -> System.out.println("not answered");
        }
    }

    /** otherClOrdId: for a cancel, the cancel request's ClOrdID; for a replace, the replaced order's. */
    void report(BrokerOrder order, char execType, String otherClOrdId, double lastQty, double lastPx, String text) {
        char status = execType == ExecType.PARTIAL_FILL || execType == ExecType.REPLACED
                ? (order.cumQty > 0 ? OrdStatus.PARTIALLY_FILLED : OrdStatus.NEW) : execType;
        double leaves = execType == ExecType.CANCELED || execType == ExecType.REJECTED ? 0 : Math.max(0, order.quantity - order.cumQty);
        ExecutionReport report = new ExecutionReport(new OrderID(order.orderId), new ExecID("E" + nextId.incrementAndGet()),
                new ExecType(execType), new OrdStatus(status), new Side(order.side), new LeavesQty(leaves),
                new CumQty(order.cumQty), new AvgPx(order.cumQty > 0 ? order.notional / order.cumQty : 0));
        boolean cancel = execType == ExecType.CANCELED;
        report.set(new ClOrdID(cancel ? otherClOrdId : order.clOrdId));
        if (otherClOrdId != null) report.set(new OrigClOrdID(cancel ? order.clOrdId : otherClOrdId));
        report.set(new Symbol(order.symbol));
        report.set(new OrderQty(order.quantity));
        if (order.price != 0) report.set(new Price(order.price));
        if (lastQty > 0) { // LastQty and LastPx go with fills only
            report.set(new LastQty(lastQty));
            report.set(new LastPx(lastPx));
        }
        if (text != null) report.set(new Text(text));
        System.out.println("sent " + report);
        Session.lookupSession(session).send(report);
    }

    public void onCreate(SessionID sessionID) {
        session = sessionID;
    }

    public void onLogon(SessionID sessionID) {
        System.out.println("logon " + sessionID);
    }

    public void onLogout(SessionID sessionID) {
        System.out.println("logout " + sessionID);
    }

    public void toAdmin(Message message, SessionID sessionID) {
    }

    public void fromAdmin(Message message, SessionID sessionID) {
    }

    public void toApp(Message message, SessionID sessionID) {
    }
}
