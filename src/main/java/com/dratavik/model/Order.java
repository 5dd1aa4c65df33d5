/*
 * Holds one order's parameters and turns them into QuickFIX FIX 4.4 messages: new market or limit
 * orders, cancel/replace requests and cancel requests. The instance methods read the object's own
 * fields. The static builders take the same values as arguments, and some of them add custom
 * string tags for strategy, hidden and cancel-all. Every builder that sets a side goes through
 * side(), so an unknown side string throws before any message is returned. Each call creates a new
 * message, and nothing is cached or shared between calls.
 */
package com.dratavik.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import quickfix.StringField;
import quickfix.field.ClOrdID;
import quickfix.field.ExDestination;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.TimeInForce;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;

import rsp.FixApiConnector;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class Order {

    /**
     * Maps each order kind to the string stored in the action field; the field's default value
     * equals MKT's string.
     */
    public enum Action {
        MKT("single"),
        LMT("single-lmt"),
        LMT_MDF("single-mdf"),
        CANCEL("cancel-pending");

        private String value;

        Action(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    private String action = "single";
    private String orderId;
    /**
     * For replace and cancel requests, newOrderId becomes the request's own ClOrdID and orderId
     * becomes the OrigClOrdID naming the order being changed.
     */
    private String newOrderId;
    private String side = "buy";
    private String symbol = "IBM";
    private Double quantity = 1.0;
    private String destination = "INET-FIX";
    private String currency = "USD";
    private String securityExchange = "NASDAQ";
    private String securityType = "STK";
    private double price = 0;

    /**
     * Passes exchange as both destination and securityExchange, fixes currency to USD and security
     * type to STK, and leaves newOrderId empty; for example, from(Action.LMT, "7", "IBM", 100,
     * "sell", 12.5, "X") gives action "single-lmt" and destination "X".
     */
    public static Order from(Action action, String orderId, String symbol, double quantity, String side, double price, String exchange) {
        return new Order(action.value(), orderId, "", side, symbol, quantity, exchange, "USD", exchange, "STK", price);
    }

    /**
     * A market order carries no price and no time in force; quantity is a Double that unboxes
     * here, so a null quantity throws NullPointerException.
     */
    public FixApiConnector.NewOrderSingleExtend toMktOrder() {
        FixApiConnector.NewOrderSingleExtend single = new FixApiConnector.NewOrderSingleExtend();

        single.set(new ClOrdID(this.orderId));

        char side = side(this.side);
        single.set(new Side(side));

        single.set(new OrdType(OrdType.MARKET));
        single.set(new Symbol(this.symbol));
        single.set(new OrderQty(this.quantity));
        single.set(new ExDestination(this.destination));
        return single;
    }

    /**
     * Sets the same fields as toMktOrder, plus the stored price and a DAY time in force.
     */
    public FixApiConnector.NewOrderSingleExtend toLmtOrder() {
        FixApiConnector.NewOrderSingleExtend single = new FixApiConnector.NewOrderSingleExtend();

        single.set(new ClOrdID(this.orderId));

        char side = side(this.side);
        single.set(new Side(side));

        single.set(new OrdType(OrdType.LIMIT));
        single.set(new Price(this.price));
        single.set(new Symbol(this.symbol));
        single.set(new OrderQty(this.quantity));
        single.set(new ExDestination(this.destination));
        single.set(new TimeInForce(TimeInForce.DAY));
        return single;
    }
    
    /**
     * Sets neither side nor symbol, only the two ids, a limit type, price and quantity.
     */
    public OrderCancelReplaceRequest toMdfOrder() {
        OrderCancelReplaceRequest ocrr = new OrderCancelReplaceRequest();

        ocrr.set(new ClOrdID(this.newOrderId));
        ocrr.set(new OrigClOrdID(this.orderId));
        ocrr.set(new OrdType(OrdType.LIMIT));
        ocrr.set(new Price(this.price));
        ocrr.set(new OrderQty(this.quantity));
        return ocrr;
    }

    public OrderCancelRequest toCancelPendingOrder() {
        OrderCancelRequest ocr = new OrderCancelRequest();
        ocr.set(new ClOrdID(this.newOrderId));
        ocr.set(new OrigClOrdID(this.orderId));
        return ocr;
    }

    /**
     * Static counterpart of toCancelPendingOrder that takes both ids as arguments.
     */
    public static OrderCancelRequest Cancel(String orderIdToCancel, String newOrderId){
        OrderCancelRequest ocr = new OrderCancelRequest();
        ocr.set(new ClOrdID(newOrderId));
        ocr.set(new OrigClOrdID(orderIdToCancel));
        return ocr;
    }

    /**
     * Returns the connector's extended cancel type through the plain OrderCancelRequest return
     * type.
     */
    public static OrderCancelRequest CancelAll(String orderIdToCancel, String newOrderId){
        FixApiConnector.OrderCancelRequestExtend ocr = new FixApiConnector.OrderCancelRequestExtend();
        ocr.set(new ClOrdID(newOrderId));
        ocr.set(new OrigClOrdID(orderIdToCancel));
        // custom tag 9020 flags the cancel for all orders
        ocr.set(new StringField(9020, "Y"));
        return ocr;
    }

    /**
     * A null strategy leaves its tag out, and hidden false adds no hidden tag.
     */
    public static FixApiConnector.NewOrderSingleExtend LmtOrder(String orderId, String side, String symbol, double quantity, double price, String destination, String strategy, boolean hidden) {
        FixApiConnector.NewOrderSingleExtend single = new FixApiConnector.NewOrderSingleExtend();

        single.set(new ClOrdID(orderId));
        char sideValue = side(side);
        single.set(new Side(sideValue));
        single.set(new OrdType(OrdType.LIMIT));
        single.set(new Price(price));
        single.set(new Symbol(symbol));
        single.set(new OrderQty(quantity));
        single.set(new ExDestination(destination));
        single.set(new TimeInForce(TimeInForce.DAY));
        if(strategy != null){
            // custom tag 9100 carries the strategy
            single.set(new StringField(9100, strategy));
        }
        if(hidden){
            // custom tag 9003 marks the order as hidden
            single.set(new StringField(9003, "Y"));
        }
        return single;
    }

    public static OrderCancelReplaceRequest MdfOrder(String orderToModify, String newOrderId, double price, double quantity) {
        OrderCancelReplaceRequest ocrr = new OrderCancelReplaceRequest();

        ocrr.set(new ClOrdID(newOrderId));
        ocrr.set(new OrigClOrdID(orderToModify));
        ocrr.set(new OrdType(OrdType.LIMIT));
        ocrr.set(new Price(price));
        ocrr.set(new OrderQty(quantity));
        return ocrr;
    }

    /**
     * Builds a new replace request that copies ClOrdID, price and quantity from mdf but sets
     * OrigClOrdID to orderToModify; if mdf lacks one of those fields, QuickFIX throws
     * FieldNotFound, which is rethrown unchecked.
     */
    public static OrderCancelReplaceRequest Copy(OrderCancelReplaceRequest mdf, String orderToModify) {
        try{
            OrderCancelReplaceRequest ocrr = new OrderCancelReplaceRequest();
            ocrr.set(new ClOrdID(mdf.getClOrdID().getValue()));
            
            ocrr.set(new OrigClOrdID(orderToModify));
            ocrr.set(new OrdType(OrdType.LIMIT));
            ocrr.set(new Price(mdf.getPrice().getValue()));
            ocrr.set(new OrderQty(mdf.getOrderQty().getValue()));
            
            return ocrr;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Market counterpart of LmtOrder: it sets no price, time in force or hidden tag, but adds the
     * same optional strategy tag.
     */
    public static FixApiConnector.NewOrderSingleExtend MktOrder(String orderId, String side, String symbol, double quantity, String destination, String strategy) {
        FixApiConnector.NewOrderSingleExtend single = new FixApiConnector.NewOrderSingleExtend();

        single.set(new ClOrdID(orderId));

        char sideValue = side(side);
        single.set(new Side(sideValue));

        single.set(new OrdType(OrdType.MARKET));
        single.set(new Symbol(symbol));
        single.set(new OrderQty(quantity));
        single.set(new ExDestination(destination));
        if(strategy != null){
            single.set(new StringField(9100, strategy));
        }
        return single;
    }

    /**
     * Maps buy, sell, sell_short and buy_to_cover to FIX Side chars; the match is exact and
     * case-sensitive, so "Buy" throws, and a null side throws NullPointerException from the string
     * switch.
     */
    public static char side(String side) {
        return switch (side) {
            case "buy" -> Side.BUY;
            case "sell" -> Side.SELL;
            case "sell_short" -> Side.SELL_SHORT;
            case "buy_to_cover" -> '9';
            default -> throw new RuntimeException("Not supported side: " + side);
        };
    }
}
