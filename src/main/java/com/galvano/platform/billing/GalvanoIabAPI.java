package com.galvano.platform.billing;

/**
 * Addresses of the billing server. Paths lie on the game's server; the game-item test server has
 * a setting of its own.
 */
public class GalvanoIabAPI {

    public static final String GALVANO_BILL_MARKETINFO_API = "/billing/market_info";
    public static final String GALVANO_BILL_TOKEN_API = "/billing/token";
    public static final String GALVANO_BILL_RECEIPT_API = "/billing/receipt";
    public static final String GALVANO_BILL_RESTORE_API = "/billing/restore";

    /** System property naming the base address of the game-item test server. */
    public static final String GAME_BILL_PROPERTY = "galvano.gamebill";

    static String gameBillServer() {
        return System.getProperty(GAME_BILL_PROPERTY, "https://dev-game-bill.example");
    }
}
