// Stand-in for the Interactive Brokers TWS API (no registry serves it): only the members this project calls.
package com.ib.controller;

import com.ib.client.Contract;
import com.ib.client.Decimal;
import com.ib.client.EClientSocket;
import com.ib.client.TickAttrib;
import com.ib.client.TickType;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client of the gateway's line protocol: requests go out as "mktDataType n" and
 * "mktData reqId symbol genericTicks"; ticks come back as "tickSize reqId TICKTYPE value".
 */
public class ApiController {
    public interface IConnectionHandler {
        void connected();

        void disconnected();

        void accountList(List<String> list);

        void error(Exception e);

        void message(int id, int errorCode, String errorMsg, String advancedOrderRejectJson);

        void show(String string);
    }

    public interface ITopMktDataHandler {
        void tickPrice(TickType tickType, double price, TickAttrib attribs);

        void tickSize(TickType tickType, Decimal size);

        void tickString(TickType tickType, String value);

        void tickSnapshotEnd();

        void marketDataType(int marketDataType);

        void tickReqParams(int tickerId, double minTick, String bboExchange, int snapshotPermissions);
    }

    private final IConnectionHandler connectionHandler;
    private final EClientSocket client = new EClientSocket();
    private final AtomicInteger nextReqId = new AtomicInteger(0);
    private final Map<Integer, ITopMktDataHandler> topMktDataHandlers = new ConcurrentHashMap<>();

    public ApiController(IConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public EClientSocket client() {
        return client;
    }

    /** A refused connection goes to the handler's error() and does not throw. */
    public void connect(String host, int port, int clientId, String connectionOpts) {
        BufferedReader in;
        try {
            in = client.connect(host, port);
        } catch (IOException e) {
            connectionHandler.error(e);
            return;
        }
        Thread reader = new Thread(() -> read(in), "ib-api-reader");
        reader.setDaemon(true);
        reader.start();
        // connected() fires as soon as the socket opens, and clientId and connectionOpts are
        // unused; the real ApiController reports a connection only after the gateway's handshake.
        connectionHandler.connected();
    }

    public void disconnect() {
        try {
            client.close();
        } catch (IOException e) {
            connectionHandler.error(e);
        }
    }

    public void reqMktDataType(int mktDataType) {
        send("mktDataType " + mktDataType);
    }

    public void reqTopMktData(Contract contract, String genericTickList, boolean snapshot, boolean regulatorySnapshot, ITopMktDataHandler handler) {
        int reqId = nextReqId.incrementAndGet();
        topMktDataHandlers.put(reqId, handler);
        // Only the symbol and the generic tick list go out. The other Contract fields and both
        // snapshot flags are dropped, unlike the real API, which sends them.
        send("mktData " + reqId + " " + contract.symbol() + " " + genericTickList);
    }

    private void send(String line) {
        try {
            client.send(line);
        } catch (IOException e) {
            connectionHandler.error(e);
        }
    }

    private void read(BufferedReader in) {
        try (in) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // Only tickSize lines reach a handler, so the other ITopMktDataHandler callbacks
                // are never called.
                if (parts.length != 4 || !"tickSize".equals(parts[0])) {
                    connectionHandler.show(line);
                    continue;
                }
                try {
                    ITopMktDataHandler handler = topMktDataHandlers.get(Integer.parseInt(parts[1]));
                    if (handler != null) {
                        handler.tickSize(TickType.valueOf(parts[2]), Decimal.parse(parts[3]));
                    }
                } catch (RuntimeException e) {
                    connectionHandler.error(e);
                }
            }
        } catch (IOException e) {
            if (client.isConnected()) {
                connectionHandler.error(e);
            }
        }
        disconnect();
        connectionHandler.disconnected();
    }
}
