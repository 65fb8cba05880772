/*
 * Holds process-wide settings that ConnectionHelper reads when it opens a session, and the enums
 * it sends to the server or gets back from it.
 */
package com.ralvavan.dp.connection;

/**
 * Settings shared by the connection library and the kiosk, plus the enums of the server data.
 */
public class ConnectionGlobals {

    /**
     * Market sent to the server: "2" Google, "4" Amazon (KioskApplication sets it from the
     * market setting; any other setting keeps this default).
     */
    public static String MARKET_TYPE_ID = "2";

    /**
     * In-app tester mode: the session is opened in sandbox mode, where the server accepts the
     * store's test receipts.
     */
    public static boolean MARKET_INN_APP_TESTER_MODE = false;

    /**
     * Availability of an issue, as the server sends it.
     */
    public enum IssueAvailability {
        /**
         * ConnectionHelper sends the constant's name, so these names must match what the server
         * expects.
         */
        All,
        ReadyForSale,
        RemoveFromSale,
        SoldOut
    }

    public enum IssueImageType {
        /**
         * ConnectionHelper ignores the image type when it builds cover addresses.
         */
        AFDPConnectionIssueImageThumb
    }

    /**
     * Kind of a product: a single issue or a subscription.
     */
    public enum ProductKind {
        Single,
        Subscription
    }
}
