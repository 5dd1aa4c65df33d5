/*
 * Opens an Interactive Brokers API connection to localhost port 4001 with client id 0 once the
 * Spring application is ready, and disconnects on shutdown. The ApiController calls back into this
 * class, which tracks the connection in isConnected, requests market data type 1 on the first
 * connected callback, and prints account lists, errors and messages to the console. buildContract
 * produces stock contracts for code that uses api.
 */
package rsp;

import com.ib.client.Contract;
import com.ib.controller.ApiController;

import java.util.List;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class InteractiveBrokerApiComponent implements ApiController.IConnectionHandler {
    private static final Logger log = LogManager.getLogger(InteractiveBrokerApiComponent.class);

    /**
     * Null until init runs.
     */
    public ApiController api;
    private boolean isConnected = false;

    @EventListener(ApplicationReadyEvent.class)
    public void init() {
        api = new ApiController(this);
        api.connect("localhost", 4001, 0, null);
    }

    /**
     * It disconnects only when both the flag and the client report a connection.
     */
    @PreDestroy
    public void destroy() {
        // Checking the flag first means api is never touched when no connected callback has
        // arrived.
        if (isConnected && api.client().isConnected()) {
            api.disconnect();
        }
    }

    @Override
    public void connected() {
        // Repeated connected callbacks are ignored, so the data type request goes out once per
        // connection; disconnected resets the flag.
        if (isConnected) return;
        isConnected = true;

        // ask for live market data
        api.reqMktDataType(1);
    }

    /** Build a contract */
    public Contract buildContract(String symbol) {
        // Every contract is a USD stock routed to SMART; only the symbol varies.
        Contract contract = new Contract();
        contract.conid(0);
        contract.symbol(symbol);
        contract.strike(0);
        contract.secType("STK");
        contract.exchange("SMART");
        contract.currency("USD");
        return contract;
    }

    @Override
    public void disconnected() {
        isConnected = false;
    }

    @Override
    public void accountList(List<String> list) {
        System.out.printf("Account List %s%n", list);
    }

    @Override
    public void error(Exception e) {
        System.err.println("Error: " + e.getMessage());
    }

    @Override
    public void message(int id, int errorCode, String errorMsg, String advancedOrderRejectJson) {
        System.err.printf("message or error: %s %s %s %s%n", id, errorCode, errorMsg, advancedOrderRejectJson);
    }

    @Override
    public void show(String string) {
        System.out.printf("show: %s%n", string);
    }


}
