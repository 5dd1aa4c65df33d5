/*
 * Defines the operations a FIX order gateway offers: connecting, disconnecting, and sending new,
 * cancel and cancel-replace messages. EmptyDelegate gives an implementation whose every method
 * does nothing.
 */
package rsp;

import com.dratavik.model.Order;

import java.io.IOException;

import quickfix.ConfigError;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;

public interface AppHandler {
    void disconnect();

    void connect() throws ConfigError, IOException;

    /**
     * Takes a generic order whose action decides which FIX message is built.
     */
    @Deprecated
    void orderRequest(Order order);

    void cancel(OrderCancelRequest cancel);

    void newOrder(FixApiConnector.NewOrderSingleExtend order);

    void mdf(OrderCancelReplaceRequest mdf);

    /**
     * Returns a fresh no-op handler, so callers can hold a non-null handler before a real one
     * exists.
     */
    static AppHandler EmptyDelegate() {
        return new AppHandler() {
            @Override
            public void disconnect() {

            }

            @Override
            public void connect() throws ConfigError, IOException {

            }

            @Override
            public void orderRequest(Order order) {

            }

            @Override
            public void cancel(OrderCancelRequest cancel) {

            }

            @Override
            public void newOrder(FixApiConnector.NewOrderSingleExtend order) {

            }

            @Override
            public void mdf(OrderCancelReplaceRequest mdf) {

            }
        };
    }
}
