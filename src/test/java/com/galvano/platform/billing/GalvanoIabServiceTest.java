/*
 * Runs the billing facade end to end for each market. setUp builds a fresh GalvanoIabService
 * singleton, clears the market services held in static fields and consumes any Google purchases
 * left over; start then configures the plugin and waits for startService. Purchases go through
 * buy, where a Runnable plays the store's part, usually by answering the payment screen the Unity
 * activity started and feeding its result back to that activity. Results arrive asynchronously, so
 * each helper fills an array and waits with Game.await. Later tests cover restore, promotions,
 * retries, the purchase list, the game-item server requests and GalvanoIabHelper.
 */
package com.galvano.platform.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.InAppBillingService.PurchaseActivity;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.JoypleUnityPlugin;
import com.galvano.test.Game;
import com.naver.store.NaverStore;
import com.tstore.iap.TStoreIap;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import tw.com.mycard.paymentsdk.MyCardSDK.PayActivity;

/**
 * Billing as a game drives it: configureWithGameInfo, a user key, then GalvanoIabService, with the
 * Unity activity routing the payment screens' results.
 */
@RunWith(RobolectricTestRunner.class)
public class GalvanoIabServiceTest {

    /**
     * Market codes handed to configureWithGameInfo; code 0 is used below as one that no market
     * supports.
     */
    private static final int GOOGLE = 1, TSTORE = 2, NAVER = 3, MYCARD = 5;
    /**
     * Counts across tests, so each test runs as a user no earlier test has used.
     */
    private static int users;

    private GalvanoIabService billing;
    private JoypleUnityActivity unity;
    private String user;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        // Points the billing API at the test server's game-bill endpoint.
        System.setProperty(GalvanoIabAPI.GAME_BILL_PROPERTY, Game.SERVER.url() + "/game-bill");
        unity = Robolectric.buildActivity(JoypleUnityActivity.class).setup().get();
        user = "user" + (++users);
        // A fresh process: a new GalvanoIabService and no market service yet.
        Field instance = Class.forName(GalvanoIabService.class.getName() + "$GalvanoIabHolder").getField("instance");
        instance.setAccessible(true);
        instance.set(null, billing = new GalvanoIabService());
        // Both classes keep the market service in a static mBillingService; clearing it makes
        // startService build one for whichever market is configured next.
        for (Class<?> type : new Class<?>[]{GalvanoIabService.class, GalvanoIabHelper.class}) {
            Field service = type.getDeclaredField("mBillingService");
            service.setAccessible(true);
            service.set(null, null);
        }
        // Consumes every owned Google purchase, so an item from an earlier test cannot show up as
        // already owned.
        for (String[] owned : InAppBillingService.getPurchases()) {
            InAppBillingService.consumePurchase(new JSONObject(owned[0]).getString("purchaseToken"));
        }
    }

    /** The game configures itself for the market and starts billing for userKey. */
    private IabResult start(int market, String secret, String userKey) {
        // configureWithGameInfo comes first so that startService works with this market and
        // secret.
        JoypleUnityPlugin.configureWithGameInfo(secret, 7, market, 3);
        IabResult[] got = new IabResult[1];
        // startService may answer at once or later, and waiting on the array covers both.
        billing.startService(userKey, unity, result -> got[0] = result);
        Game.await(() -> got[0] != null);
        return got[0];
    }

    private void reset() throws Exception {
        setUp();
    }

    /** Buys sku while the user plays the store's part; answers {result, purchase}. */
    private Object[] buy(String sku, Runnable store) {
        Object[] got = new Object[2];
        // The purchase is started first, and store runs after it, because the payment screen or
        // store call only exists once buyItem has started it.
        billing.buyItem(sku, 1200, "Gems", "", (result, purchase) -> {
            got[0] = result;
            got[1] = purchase;
        });
        store.run();
        Game.await(() -> got[0] != null);
        return got;
    }

    /** The user acts on the payment screen that unity started; its result goes back to unity. */
    private <A extends Activity> Runnable screen(Class<A> type, Consumer<A> action) {
        return () -> {
            ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
            // Polls until the next activity started for a result is the wanted screen class. Each
            // poll takes one entry from the queue, so other started activities are skipped.
            Game.await(() -> (next[0] = shadowOf(unity).getNextStartedActivityForResult()) != null
                    && next[0].intent.getComponent() != null && next[0].intent.getComponent().getClassName().equals(type.getName()));
            ShadowActivity.IntentForResult started = next[0];
            // The screen is built from the started intent, and its result code and result intent
            // are delivered to unity the way Android returns a finished screen.
            A screen = Robolectric.buildActivity(type, started.intent).create().get();
            action.accept(screen);
            shadowOf(unity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        };
    }

    /** Hands a request's outcome to got: {event, data} or {event, code}. */
    private static GalvanoEventReceiver receiver(Object[] got) {
        // A success stores the event and its JSON, a failure the event and its integer code, so
        // got[1] holds either a JSONObject or an Integer.
        return new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
                got[0] = event;
                got[1] = data;
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
                got[0] = event;
                got[1] = resultCode;
            }
        };
    }

    private List<String> restore() {
        List<List<String>> got = new ArrayList<List<String>>();
        // restoreItems answers with the payment keys, and only the first answer is returned.
        billing.restoreItems((result, keys) -> got.add(keys));
        Game.await(() -> !got.isEmpty());
        return got.get(0);
    }

    private static int code(Object[] got) {
        return ((IabResult) got[0]).getResponse();
    }

    @Test
    public void startServiceLoadsEachMarketsKeys() throws Exception {
        // Google start loads the market's public key. A second startService on the running service
        // answers synchronously, since again is read without waiting.
        assertEquals(0, start(GOOGLE, Game.SECRET, user).getResponse());
        assertEquals(InAppBillingService.publicKey(), billing.getgPublicKey());
        IabResult[] again = new IabResult[1];
        billing.startService(user, unity, result -> again[0] = result);
        assertEquals(0, again[0].getResponse());

        reset();
        // Each reset gives a fresh service, so the keys checked come from the newly configured
        // market.
        assertEquals(0, start(NAVER, Game.SECRET, user).getResponse());
        assertEquals(NaverStore.IAP_KEY, billing.getnIapKey());
        reset();
        assertEquals(0, start(TSTORE, Game.SECRET, user).getResponse());
        assertEquals(TStoreIap.APP_ID, billing.gettAppId());
        reset();
        assertEquals(0, start(MYCARD, Game.SECRET, user).getResponse());

        reset();
        // An unsupported market code and a wrong secret each fail start with their own response.
        assertEquals(IabResult.BILLING_NOT_SUPPORTED_MARKET, start(0, Game.SECRET, user).getResponse());
        reset();
        assertEquals(IabResult.BILLING_COMMON_BAD_CLIENT_SECRET, start(GOOGLE, "wrong", user).getResponse());
    }

    @Test
    public void queryInventoryGivesOwnedPurchasesAndDetails() {
        Object[] got = new Object[2];
        // Querying before startService fails with a generic error, and the answer is already there
        // without waiting.
        billing.queryInventoryItems(true, new ArrayList<String>(), (result, inventory) -> got[0] = result);
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_ERROR, code(got));

        InAppBillingService.sell("gem50", "50 gems", "$1.99");
        InAppBillingService.sell("sword", "Sword", "$4.99");
        // sword is owned only through a promo code, yet the inventory returns its details as well
        // as those of gem50, which was asked for.
        InAppBillingService.redeemPromoCode("sword");
        start(GOOGLE, Game.SECRET, user);
        billing.queryInventoryItems(true, new ArrayList<String>(Arrays.asList("gem50")), (result, inventory) -> {
            got[0] = result;
            got[1] = inventory;
        });
        assertEquals(0, code(got));
        IabInventory inventory = (IabInventory) got[1];
        assertEquals("sword", inventory.getAllPurchases().get(0).getSku());
        assertEquals("$1.99", inventory.getSkuDetails("gem50").optString("price"));
        assertEquals("Sword", inventory.getSkuDetails("sword").optString("title"));
    }

    @Test
    public void buyItemOnGoogleSavesTheReceiptAndConsumes() {
        InAppBillingService.sell("gem100", "100 gems", "$0.99");
        start(GOOGLE, Game.SECRET, user);
        // Paying on the screen answers the purchase, which carries a 20-character payment key and
        // a Google order id.
        Object[] got = buy("gem100", screen(PurchaseActivity.class, PurchaseActivity::pay));

        assertEquals(0, code(got));
        IabPurchase purchase = (IabPurchase) got[1];
        assertEquals("gem100", purchase.getSku());
        assertEquals(20, purchase.getPaymentKey().length());
        assertTrue(purchase.getOrderId().startsWith("GPA."));
        // The test waits until Google no longer owns the item, and restore then lists the
        // purchase's payment key.
        Game.await(() -> InAppBillingService.owned("gem100") == null);
        assertEquals(Arrays.asList(purchase.getPaymentKey()), restore());
    }

    @Test
    public void buyItemOnGoogleFailures() {
        InAppBillingService.sell("gem200", "200 gems", "$2.99");
        start(GOOGLE, Game.SECRET, user);
        // A stray result for the Google request code that arrives afterwards leaves the cancelled
        // answer in place.
        Object[] cancelled = buy("gem200", screen(PurchaseActivity.class, Activity::finish));
        unity.onActivityResult(GalvanoIabService.GOOGLE_PAYMENT_RC_CODE, Activity.RESULT_OK, new Intent());
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, code(cancelled));
        // Paying and then changing the SKU inside the purchase data makes verification fail.
        assertEquals(IabResult.IABHELPER_VERIFICATION_FAILED, code(buy("gem200", screen(PurchaseActivity.class, screen -> {
            screen.pay();
            Intent data = shadowOf(screen).getResultIntent();
            data.putExtra(InAppBillingService.PURCHASE_DATA, data.getStringExtra(InAppBillingService.PURCHASE_DATA).replace("gem200", "gem999"));
        }))));
        // The next purchase of gem200 is answered as already owned without any screen, and the
        // owned purchase comes with it.
        Object[] owned = buy("gem200", () -> { });
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, code(owned));
        assertEquals("gem200", ((IabPurchase) owned[1]).getSku());

        // A null user key makes the item unavailable, and no active network gives the
        // not-connected response; in neither case is a screen answered.
        start(GOOGLE, Game.SECRET, null);
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, code(buy("gem200", () -> { })));
        ConnectivityManager connectivity = (ConnectivityManager) Galvano.getStaticContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(IabResult.BILLING_NETWORK_NOT_CONNECTED, code(buy("gem200", () -> { })));
    }

    @Test
    public void buyItemOnMyCardNaverAndTStore() throws Exception {
        start(MYCARD, Game.SECRET, user);
        // MyCard pays through its own screen and gets an MC order id; closing that screen unpaid
        // fails with a message starting "not paid".
        Object[] got = buy("card", screen(PayActivity.class, PayActivity::pay));
        assertEquals(0, code(got));
        IabPurchase purchase = (IabPurchase) got[1];
        assertTrue(purchase.getOrderId().startsWith("MC"));
        got = buy("card", screen(PayActivity.class, PayActivity::close));
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_ERROR, code(got));
        assertTrue(((IabResult) got[0]).getMessage().startsWith("not paid"));

        reset();
        start(NAVER, Game.SECRET, user);
        // Naver and T store need no screen: the test awaits the store's pay or cancel, which
        // answers the pending request.
        IabPurchase naver = (IabPurchase) buy("potion", () -> Game.await(NaverStore::pay))[1];
        assertTrue(naver.getOrderId().startsWith("NP"));
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, code(buy("elixir", () -> Game.await(NaverStore::cancel))));

        reset();
        start(TSTORE, Game.SECRET, user);
        IabPurchase tstore = (IabPurchase) buy("potion", () -> Game.await(TStoreIap::pay))[1];
        assertTrue(tstore.getOrderId().startsWith("TX"));
    }

    @Test
    public void restoreItemsGivesThePaidKeysNotYetProvided() {
        start(TSTORE, Game.SECRET, user);
        IabResult[] none = new IabResult[1];
        billing.restoreItems((result, keys) -> none[0] = result);
        Game.await(() -> none[0] != null);
        // Before any purchase, restore answers -3116 instead of an empty list; after two purchases
        // both payment keys come back.
        assertEquals(-3116, none[0].getResponse());
        String first = ((IabPurchase) buy("potion", () -> Game.await(TStoreIap::pay))[1]).getPaymentKey();
        String second = ((IabPurchase) buy("potion", () -> Game.await(TStoreIap::pay))[1]).getPaymentKey();
        List<String> keys = restore();
        assertEquals(2, keys.size());
        assertTrue(keys.containsAll(Arrays.asList(first, second)));
    }

    @Test
    public void getPromotionItemSavesAnOwnedPromotion() {
        InAppBillingService.redeemPromoCode("promo");
        start(GOOGLE, Game.SECRET, user);
        ArrayList<String> skus = new ArrayList<String>(Arrays.asList("promo"));
        List<IabPurchase> got = new ArrayList<IabPurchase>();
        billing.getPromotionItem(user, skus, got::add);
        Game.await(() -> !got.isEmpty());
        IabPurchase promotion = got.get(0);
        // The promotion has no market order id, so its order id is built from the payment key, a
        // dot and the user key, as in key.user1.
        assertEquals(promotion.getPaymentKey() + "." + user, promotion.getOrderId());
        assertEquals(Arrays.asList(promotion.getPaymentKey()), restore());

        // With a null user key, getPromotionItem answers null instead of a purchase.
        start(GOOGLE, Game.SECRET, null);
        billing.getPromotionItem(user, skus, got::add);
        Game.await(() -> got.size() == 2);
        assertNull(got.get(1));
    }

    @Test
    public void retryListsWebUrlAndGameItems() throws Exception {
        start(MYCARD, Game.SECRET, user);
        // MyCard's web client URL is the test server's /mycard/web.
        assertEquals(Game.SERVER.url() + "/mycard/web", billing.getWebClientURL());
        IabPurchase purchase = (IabPurchase) buy("card", screen(PayActivity.class, PayActivity::pay))[1];
        Object[] got = new Object[2];
        // Retrying a paid purchase succeeds and hands back the same object.
        billing.retryPurchaseItem(purchase, (result, retried) -> {
            got[0] = result;
            got[1] = retried;
        });
        Game.await(() -> got[0] != null);
        assertEquals(0, code(got));
        assertSame(purchase, got[1]);

        // The purchase list keeps what savePurchaseList adds until clearPurchaseList empties it.
        billing.savePurchaseList(purchase);
        assertEquals(Arrays.asList(purchase), billing.getPurchaseList());
        billing.clearPurchaseList();
        assertTrue(billing.getPurchaseList().isEmpty());

        got[0] = null;
        // Providing the item reports the test-IAB event, and the item info then lists the purchase
        // by its payment key and product id.
        billing.requestGameItemProvide(user, purchase.getPaymentKey(), receiver(got));
        Game.await(() -> got[0] != null);
        assertEquals(GalvanoEvent.GAME_ITEM_PROVIDE_TEST_IAB, got[0]);
        got[0] = null;
        billing.requestGameItemInfo(user, receiver(got));
        Game.await(() -> got[0] != null);
        JSONObject item = ((JSONObject) got[1]).getJSONArray("items").getJSONObject(0);
        assertEquals(purchase.getPaymentKey(), item.getString("payment_key"));
        assertEquals("card", item.getString("product_id"));

        got[0] = null;
        // The token request gives a payment key and auth code that were never paid. The key is put
        // under facTradeSeq, which makes it the MyCard purchase's payload and payment key. Retry
        // then fails with -3115 and item provision with -3111.
        billing.requestPaymentIabToken(user, "", "", receiver(got));
        Game.await(() -> got[0] != null);
        JSONObject unpaid = (JSONObject) got[1];
        IabPurchase madeUp = new IabPurchase(new JSONObject().put("facTradeSeq", unpaid.getString("payment_key")),
                "card", unpaid.getString("auth_code"), IabPurchase.FORMAT_MYCARD);
        got[0] = null;
        billing.retryPurchaseItem(madeUp, (result, retried) -> got[0] = result);
        Game.await(() -> got[0] != null);
        assertEquals(-3115, code(got));
        got[0] = null;
        billing.requestGameItemProvide(user, madeUp.getPaymentKey(), receiver(got));
        Game.await(() -> got[0] != null);
        assertEquals(-3111, got[1]);
    }

    @Test
    public void helperBuysQueriesAndConsumesOnItsResultActivity() {
        InAppBillingService.sell("gem300", "300 gems", "$3.99");
        start(GOOGLE, Game.SECRET, user);
        // The helper is set up after startService and answers setup synchronously.
        GalvanoIabHelper helper = new GalvanoIabHelper(unity);
        IabResult[] setup = new IabResult[1];
        helper.startSetup(result -> setup[0] = result);
        assertEquals(0, setup[0].getResponse());

        Activity shop = Robolectric.buildActivity(Activity.class).setup().get();
        // Screens now start from shop, not unity, so the test hands the result to the helper
        // itself, and handleActivityResult claims it.
        helper.setResultActivity(shop);
        Object[] got = new Object[2];
        helper.launchPurchaseFlow("gem300", 399, "inapp", "payload-1", (result, purchase) -> {
            got[0] = result;
            got[1] = purchase;
        });
        ShadowActivity.IntentForResult started = shadowOf(shop).getNextStartedActivityForResult();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, started.intent).create().get();
        screen.pay();
        assertTrue(helper.handleActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()));
        assertEquals(0, code(got));
        // The payload given to launchPurchaseFlow comes back as the developer payload.
        assertEquals("payload-1", ((IabPurchase) got[1]).getDeveloperPayload());

        // queryInventory and consume answer synchronously here, and consuming the owned list
        // removes gem300 from the market.
        helper.queryInventory((result, inventory) -> got[1] = inventory);
        ArrayList<IabPurchase> owned = new ArrayList<IabPurchase>(((IabInventory) got[1]).getAllPurchases());
        List<IabResult> consumed = new ArrayList<IabResult>();
        helper.consume(owned, (purchases, results) -> consumed.addAll(results));
        assertEquals(0, consumed.get(0).getResponse());
        assertNull(InAppBillingService.owned("gem300"));

        // After dispose and a switch to MyCard, the helper's setup answers that the market is not
        // supported.
        helper.dispose();
        JoypleUnityPlugin.configureWithGameInfo(Game.SECRET, 7, MYCARD, 3);
        helper.startSetup(result -> setup[0] = result);
        assertEquals(IabResult.BILLING_NOT_SUPPORTED_MARKET, setup[0].getResponse());
    }
}
