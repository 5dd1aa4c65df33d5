/*
 * Connects to a FIX counterparty with QuickFIX/J and acts as the ImbalanceTrader's order gateway,
 * registering itself as the trader's delegate once Spring has built it. connect creates and starts
 * one threaded initiator from the /fix.conf classpath resource; the session object then arrives
 * through onCreate and onLogon, and logon and logout state is passed to the trader. Incoming
 * application messages are checked for resent duplicates by sequence number and ExecID before
 * execution reports reach the trader. Every send method drops the message with an error log unless
 * the session is logged on. It is not created under the test profile.
 */
package rsp;

import com.dratavik.model.Order;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import quickfix.ConfigError;
import quickfix.DefaultMessageFactory;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.FileLogFactory;
import quickfix.FileStoreFactory;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.LogFactory;
import quickfix.Message;
import quickfix.MessageFactory;
import quickfix.MessageStoreFactory;
import quickfix.RejectLogon;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.StringField;
import quickfix.ThreadedSocketInitiator;
import quickfix.UnsupportedMessageType;
import quickfix.field.ExecID;
import quickfix.field.MsgSeqNum;
import quickfix.field.MsgType;
import quickfix.field.PossDupFlag;
import quickfix.fix44.NewOrderSingle;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;

@Component
@Profile("!test")
public class FixApiConnector implements quickfix.Application, AppHandler {

    private static final Logger log = LogManager.getLogger(FixApiConnector.class);

    /**
     * Set from the session callbacks, not from connect, so it stays null until QuickFIX/J creates
     * the session.
     */
    private Session defaultSession;
    private ThreadedSocketInitiator initiator;

    /**
     * Highest sequence number handled, used to skip resent messages after a gap fill.
     */
    private int lastProcessedSeqNum = 0;
    /**
     * Kept for the object's lifetime, so an ExecID repeated after a new logon is still skipped.
     */
    private final Set<String> processedExecIds = new HashSet<>();

    private final ImbalanceTrader trader = ImbalanceTrader.Instance;

    @PostConstruct
    public void post() {
        trader.delegate = this;
    }

    @Override
    public synchronized void connect() throws ConfigError, IOException {
        // The endpoints call connect() again and again: a second initiator of the same session would
        // replace the logged-on one, so later calls only log the existing session on again.
        if (initiator != null) {
            defaultSession.logon();
            return;
        }
        // Settings come from the classpath, so the file must be packaged with the application.
        SessionSettings settings = null;
        try (InputStream conf = getClass().getResourceAsStream("/fix.conf")) {
            assert conf != null;
            settings = new SessionSettings(conf);
        }

        MessageStoreFactory storeFactory = new FileStoreFactory(settings);
        LogFactory logFactory = new FileLogFactory(settings);
        MessageFactory messageFactory = new DefaultMessageFactory();
        // The store and log factories both write files at locations set in the settings.
        initiator = new ThreadedSocketInitiator(this, storeFactory, settings, logFactory, messageFactory);
        initiator.start();
    }

    @Override
    public void disconnect() {
        if (defaultSession != null) {
            defaultSession.logout();
        }
    }

    public boolean isLogon() {
        return defaultSession != null && defaultSession.isLoggedOn();
    }

    public void onCreate(SessionID sessionID) {
        log.info("onCreate sessionID: {}", sessionID);
        // Stored here so sends work after a later logon without another lookup.
        defaultSession = Session.lookupSession(sessionID);
    }

    public void onLogon(SessionID sessionID) {
        defaultSession = Session.lookupSession(sessionID);
        lastProcessedSeqNum = 0; // a logon resets the sequence numbers (ResetOnLogon)
        log.info("onLogon");
        // Lets the trader react to the session becoming usable.
        trader.changeConnectionOfOrderProcessor(true);
    }

    public void onLogout(SessionID sessionID) {
        log.info("onLogout sessionID: {}", sessionID);
        trader.changeConnectionOfOrderProcessor(false);
    }

    public void toAdmin(Message message, SessionID sessionID) {
        log.info("toAdmin message: {} sessionID: {}", message, sessionID);
        try {
            // Strips tag 153 from outgoing NewOrderSingle messages; if reading the header fails,
            // the error is logged and the message still goes out unchanged.
            String msgType = message.getHeader().getString(MsgType.FIELD);
            if (msgType.equals(MsgType.ORDER_SINGLE) && message.isSetField(153)) {
                log.info("WARNING: Removing unsupported tag 153 from NewOrderSingle");
                message.removeField(153);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void fromAdmin(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat,
            IncorrectTagValue, RejectLogon {
        log.info("fromAdmin message: {} sessionID: {}", message, sessionID);
    }

    public void toApp(Message message, SessionID sessionID) throws DoNotSend {
        log.info("toApp message: {} sessionID: {}", message, sessionID);
        try {
            String msgType = message.getHeader().getString(MsgType.FIELD);
            if (msgType.equals(MsgType.ORDER_SINGLE) && message.isSetField(153)) {
                log.info("WARNING: Removing unsupported tag 153 from NewOrderSingle");
                message.removeField(153);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void fromApp(Message message, SessionID sessionID) throws FieldNotFound,
            IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {
        int msgSeqNum = message.getHeader().getInt(MsgSeqNum.FIELD);
        boolean possDupFlag = false;
        if (message.getHeader().isSetField(PossDupFlag.FIELD)) {
            possDupFlag = message.getHeader().getBoolean(PossDupFlag.FIELD);
        }
        // A resend is skipped only when it is marked PossDup and its number is not above the last
        // handled one: with last 12, a resent 10 is skipped and 13 is processed.
        if (possDupFlag && msgSeqNum <= lastProcessedSeqNum) {
            log.info("Дублирано съобщение с PossDupFlag. Игнориране.");
            return;
        }
        // A message without ExecID passes this check.
        if (message.isSetField(ExecID.FIELD)) {
            String execId = message.getString(ExecID.FIELD);
            if (processedExecIds.contains(execId)) {
                log.info("Дублирано съобщение по ExecID. Игнориране.");
                return;
            }
            processedExecIds.add(execId);
        }
        // Only execution reports reach the trader; other application messages just advance the
        // sequence number.
        if (MsgType.EXECUTION_REPORT.equals(message.getHeader().getString(MsgType.FIELD))) {
            trader.handleExecReport(message);
        }
        // Updated only for messages that got this far, so skipped duplicates leave it unchanged.
        lastProcessedSeqNum = msgSeqNum;
    }

    /**
     * Exposes setField publicly, so callers can add arbitrary string tags to a new order.
     */
    public static class NewOrderSingleExtend extends NewOrderSingle {
        public void set(StringField field) {
            super.setField(field);
        }

    }

    public static class OrderCancelRequestExtend extends OrderCancelRequest {
        public void set(StringField field) {
            super.setField(field);
        }
    }

    @Override
    @Deprecated
    public void orderRequest(Order order) {
        if (!isLogon()) {
            log.error("Not connected to FIX. Order will not be executed. Order details: {}", order);
            return;
        }
        // Each action maps to a conversion on the order; an unknown action sends nothing and logs
        // nothing.
        switch (order.getAction()) {
            case "single":
                defaultSession.send(order.toMktOrder());
                break;
            case "single-lmt":
                defaultSession.send(order.toLmtOrder());
                break;
            case "single-mdf":
                defaultSession.send(order.toMdfOrder());
                break;
            case "cancel-pending":
                defaultSession.send(order.toCancelPendingOrder());
                break;
            default:
        }
    }

    @Override
    public void cancel(OrderCancelRequest cancel) {
        if (!isLogon()) {
            log.error("Not connected to FIX. Order will not be executed. Order details: {}", cancel);
            return;
        }
        defaultSession.send(cancel);
    }

    @Override
    @EventListener(NewOrderSingleExtend.class)
    public void newOrder(NewOrderSingleExtend order) {
        if (!isLogon()) {
            log.error("Not connected to FIX. Order will not be executed. Order details: {}", order);
            return;
        }
        defaultSession.send(order);
    }

    @Override
    public void mdf(OrderCancelReplaceRequest mdf) {
        if (!isLogon()) {
            log.error("Not connected to FIX. Order will not be executed. Order details: {}", mdf);
            return;
        }
        defaultSession.send(mdf);
    }
}
