package com.galvano.server;

import com.android.vending.billing.InAppBillingService;
import com.naver.store.NaverStore;
import com.tstore.iap.TStoreIap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;

import static com.galvano.server.GameServer.json;
import static com.galvano.server.GameServer.put;

/**
 * Part of the game's server stand-in: the billing server, and the game's test server that provides
 * bought items (under GAME_BILL). It keeps the game's keys at each market, handed out XOR-ed with
 * the client secret and then Base64-encoded; it issues payment keys and keeps the receipt saved
 * for each, but only when the market's store holds that purchase as paid. A payment with a receipt
 * whose item is not yet provided is a failed payment.
 */
class BillingRoutes {

    static final String GAME_BILL = "/game-bill";

    static void register(final GameServer server) {
        final Map<String, String[]> marketKeys = new HashMap<String, String[]>();
        String[] google = {"public_key", InAppBillingService.publicKey()};
        marketKeys.put("1", google);
        marketKeys.put("4", google);
        marketKeys.put("2", new String[]{"appid", TStoreIap.APP_ID, "api_version", TStoreIap.API_VERSION});
        marketKeys.put("3", new String[]{"appCode", NaverStore.APP_CODE, "iapKey", NaverStore.IAP_KEY,
                "publicKey", NaverStore.PUBLIC_KEY});
        marketKeys.put("5", new String[]{"factoryId", "GALVANO_FAC", "factoryServiceId", "GALVANO_SVC"});
        /* payment key to {userkey, market_code, product_id, order_id, receipt, provided} */
        final Map<String, JSONObject> payments = new ConcurrentHashMap<String, JSONObject>();

        server.route("/billing/market_info", call -> {
            server.checkSecret(call);
            String market = call.param("market_code");
            String[] keys = marketKeys.get(market);
            JSONObject info = null;
            if (keys != null) {
                info = json();
                for (int i = 0; i < keys.length; i += 2) {
                    put(info, keys[i], encrypt(keys[i + 1], server.clientSecret));
                }
                if (market.equals("5")) {
                    put(info, "weburl", server.url() + "/mycard/web");
                }
            }
            return json("market_code", market, "market_info", info);
        });
        server.route("/billing/token", call -> {
            server.checkSecret(call);
            String market = call.param("market_code");
            JSONObject payment = json("userkey", call.param("userkey"), "market_code", market,
                    "to_userkey", call.params.get("to_userkey"));
            String key = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            payments.put(key, payment);
            return json("payment_key", key, "auth_code", market.equals("5") ? MyCardSDK.createAuthCode(key) : null);
        });
        server.route("/billing/receipt", call -> {
            server.checkSecret(call);
            JSONObject payment = payment(payments, call);
            if (!paid(payment.optString("market_code"), call)) {
                throw new GameServer.Refused(402, -3115, "purchase not paid at the market");
            }
            put(payment, "product_id", call.param("product_id"), "order_id", call.params.get("order_id"),
                    "receipt", call.param("receipt"));
            return json("payment_key", call.param("payment_key"));
        });
        server.route("/billing/restore", call -> {
            server.checkSecret(call);
            JSONArray keys = new JSONArray();
            for (Map.Entry<String, JSONObject> payment : payments.entrySet()) {
                if (owned(payment.getValue(), call.param("userkey")) && !payment.getValue().has("provided")
                        && payment.getValue().optString("market_code").equals(call.param("marketCode"))) {
                    keys.put(payment.getKey());
                }
            }
            if (keys.length() == 0) {
                throw new GameServer.Refused(404, -3116, "nothing to restore");
            }
            return json("payment_key", keys);
        });
        server.route(GAME_BILL + "/item/provide", call -> {
            server.checkSecret(call);
            JSONObject payment = payment(payments, call);
            if (!payment.has("receipt")) {
                throw new GameServer.Refused(400, -3111, "no receipt for this payment");
            }
            if (payment.has("provided")) {
                throw new GameServer.Refused(409, -3112, "item already provided");
            }
            put(payment, "provided", true);
            return json("payment_key", call.param("payment_key"), "product_id", payment.optString("product_id"));
        });
        server.route(GAME_BILL + "/item/info", call -> {
            server.checkSecret(call);
            JSONArray items = new JSONArray();
            for (Map.Entry<String, JSONObject> payment : payments.entrySet()) {
                if (owned(payment.getValue(), call.param("userkey")) && payment.getValue().has("provided")) {
                    items.put(json("payment_key", payment.getKey(), "product_id", payment.getValue().optString("product_id")));
                }
            }
            return json("items", items);
        });
    }

    /** The payment named by payment_key, when it is userkey's. */
    private static JSONObject payment(Map<String, JSONObject> payments, GameServer.Call call) throws GameServer.Refused {
        JSONObject payment = payments.get(call.param("payment_key"));
        if (payment == null) {
            throw new GameServer.Refused(404, -3103, "unknown payment key");
        }
        if (!payment.optString("userkey").equals(call.param("userkey"))) {
            throw new GameServer.Refused(403, -3114, "payment key of another user");
        }
        return payment;
    }

    /**
     * True when the market's store holds the receipt's purchase as paid: Play a purchase it signed
     * for that product, MyCard the payment's trade paid under that auth code, Naver and the T store
     * a purchase of that product they keep.
     */
    private static boolean paid(String market, GameServer.Call call) throws GameServer.Refused {
        String receipt = call.param("receipt");
        String product = call.param("product_id");
        switch (market) {
            case "1":
            case "4":
                return product.equals(InAppBillingService.signedProduct(receipt));
            case "2":
                return product.equals(TStoreIap.heldProduct(receipt));
            case "3":
                return product.equals(NaverStore.heldProduct(receipt));
            case "5":
                return call.param("payment_key").equals(MyCardSDK.paidTrade(receipt));
            default:
                return false;
        }
    }

    /** True for a paid payment (one with a receipt) of userkey. */
    private static boolean owned(JSONObject payment, String userkey) {
        return payment.has("receipt") && payment.optString("userkey").equals(userkey);
    }

    private static String encrypt(String text, String secret) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return Base64.getEncoder().encodeToString(data);
    }
}
