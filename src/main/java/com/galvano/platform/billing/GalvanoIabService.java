/*
 * Connects a game to one of several app-store billing back ends and to the game's own payment
 * server, and exposes a single shared instance through getInstance. startService must succeed
 * before anything else, because it fetches the market's credentials from the server, decrypts them
 * with the client secret and builds the store-specific IIabService. A purchase goes through
 * buyItem, which asks the server for a payment key, runs the store purchase flow, saves the
 * receipt on the server and only then consumes the item. The instance holds the activity, the user
 * key and the market credentials. Every server call reports back through a GalvanoEventReceiver
 * callback.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.http.RequestRunner;
import com.galvano.android.utils.CryptUtil;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.Logger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GalvanoResponseHandler;
import com.galvano.platform.GalvanoService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GalvanoIabService implements GalvanoService {

	private static final String TAG = "[GalvanoIabService]";
	public static final  int GOOGLE_PAYMENT_RC_CODE =  9998;
	public static final  int MYCARD_PAYMENT_RC_CODE =  9999;
	/**
	 * Static and shared by every caller; once set it stays for the life of the process.
	 * startService then skips fetching market info on later calls, and methods that dereference it
	 * without a check throw NullPointerException until setup has built it.
	 */
	private static IIabService mBillingService;

	/**
	 * Market credentials below are filled by requestPaymentMarketInfo; each field keeps its
	 * undecrypted server value if CryptUtil.deCrypt throws for it.
	 */
	private String gPublicKey;

	private String tAppId;
	private String tApiVersion;

	private String nAppCode;
	private String nIapKey;
	private String nPublicKey;

	private String myCardFacID;
	private String myCardServiceID;
	private String myCardRequestURL;

	private Activity mActivity;
	private boolean isInitialized;
	/**
	 * Created lazily by savePurchaseList, so it is null until the first save.
	 */
	private ArrayList<IabPurchase> billPurchases;
	/**
	 * Set by startService and used as the user key on later token, receipt and restore requests,
	 * so those calls depend on startService having run first.
	 */
	private String mUserKey = null;

	private static final String CLIENT_SECRET_PARAMETER_KEY = "client_secret";
	private static final String USERKEY_PARAMETER_KEY = "userkey";

	/**
	 * Holder idiom: the JVM creates the instance when getInstance first loads this class, which
	 * gives thread-safe lazy creation without locking.
	 */
	private static final class GalvanoIabHolder {
		public static GalvanoIabService instance = new GalvanoIabService();
	}

	public static GalvanoIabService getInstance() {
		return GalvanoIabHolder.instance;
	}

	@Override
	public void receiveEvent(GalvanoEvent event, JSONObject response) {
		// Only logs the event; no state changes here.
		Logger.d(TAG + "receiveEvent event = %s, response = %s", event.name(), response);
	}


	/**
	 * Loads the market info and sets up the billing service for the current market.
	 * @param userKey : Unique Identifier
	 * @param activity : activity used by the billing service
	 * @param listener : called when setup has finished
	 */
	public void startService (String userKey, Activity activity, final OnIabSetupFinishedListener listener) {
		// Both fields are overwritten on every call, even when the billing service already exists,
		// so later flows use the most recent activity.
		mActivity = activity;
		mUserKey = userKey;
		
		if (mBillingService != null) {
			// A billing service built by an earlier call is reused and success is reported right
			// away, without a new market-info request.
			listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity));
		} else {
			requestPaymentMarketInfo(userKey, new GalvanoEventReceiver() {
				@Override
				public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
					Logger.d(TAG + ", requestPaymentMarketInfo, onSuccess = %s", data);
					// Runs only after the credential fields have been filled, because the wrapped
					// callback in requestPaymentMarketInfo decrypts them before forwarding success
					// here.
					initializeIabService(Galvano.getMarket(), listener);
				}
				
				@Override
				public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
					listener.onIabSetupFinished(new IabResult(resultCode, description, mActivity));
				}
			});
		}

		
	}


	/**
	 * 
	 * @param moreSkus whether sku details are queried as well
	 * @param skuItems items to query (ex. consumable = { itemId1, itemId2, itemId3 })
	 * @param listener call ItemInfo Object (parsing for use)
	 */
	public void queryInventoryItems (boolean moreSkus, ArrayList<String> skuItems,
			OnQueryInventoryFinishedListener listener) {
		// The shared instance only forwards here; the null check on the billing service is done in
		// queryInventoryAsync.
		queryInventoryAsync (moreSkus, skuItems, listener);
	}

	public void buyItem (Activity activity, String sku, int iapType, String developerPayload,
			OnIabPurchaseFinishedListener listener) {
	}

	/**
	 * @param iapId : productId
	 * @param iapType : product price
	 * @param userData : product name / item type
	 * @param extraMessage : userkey of the receiving user
	 * @param listener : call purchase info , paymentKey, receipt
	 */
	public void buyItem (String iapId, int iapType, String userData, String extraMessage,
			final OnIabPurchaseFinishedListener listener) {

		// mycard extra message {product_id, product_price, product_name} json object
		String extraInfo = "";
		// Only MYCARD sends extra_data; every other market sends an empty string. If building the
		// JSON throws, extraInfo stays empty and the request still goes out.
		if (Galvano.getMarket() == GameInfoManager.Market.MYCARD) {
			try {
				JSONObject extra = new JSONObject();
				extra.put("product_id", iapId);
				extra.put("product_price", iapType);
				extra.put("product_name", userData);

				extraInfo = extra.toString();

			} catch (JSONException e) {}
		}

		requestPaymentIabToken(mUserKey, extraMessage, extraInfo, new GalvanoEventReceiver() {
			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
				Logger.d(TAG + "requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), data);		

				// optString yields an empty string when payment_key is absent, so the purchase
				// flow still launches with an empty key.
				String responseMessage = data.optString("payment_key");
				StringBuilder purchaseUserData = new StringBuilder(responseMessage);

				// mycard responseMessage {payment_key + auth_code}
				if(Galvano.getMarket() == GameInfoManager.Market.MYCARD) {
					// For MYCARD the key passed on is "payment_key,auth_code"; for example
					// payment_key "P1" and auth_code "A9" give "P1,A9".
					purchaseUserData.append(",");
					purchaseUserData.append(data.optString("auth_code"));
				}

				launchPurchaseFlow(iapId, iapType, userData, purchaseUserData.toString(), listener);
			}

			@Override
			public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
				Logger.d(TAG + "requestPaymentIabToken onFailedEvent = %s, response = %s", event.name(), description);
				boolean networkAvailable = true;

				// The device's connectivity is checked at failure time to choose between a network
				// error and an unavailable-item error.
				ConnectivityManager cm = (ConnectivityManager) Galvano.getStaticContext().getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if((netInfo == null) || !(netInfo.isConnectedOrConnecting())) {
					networkAvailable = false;
				}

				// The listener is called only for PAYMENT_IAB_TOKEN_FAILED; any other failure
				// event passed here is logged and gets no listener call.
				if(event.equals(GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED)) {
					if(!networkAvailable) {
						listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_NETWORK_NOT_CONNECTED, "", mActivity), null);
					} else {
						listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "", mActivity), null);
					}
				}

			}
		});
	}

	public void restoreItems (final OnRestoreItemsFinishedListener listener) {
		// Asks the server for payment keys of purchases that can be restored, then reduces the
		// response to a list of bare keys with getPaymentKeys.
		requestPaymentFailRestore(mUserKey, new GalvanoEventReceiver() {
			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
				Logger.d(TAG + "restoreItems onSuccessEvent = %s, response = %s", event.name(), data);

				String responseMessage = data.optString("payment_key");

				// getPaymentKeys throws if the response is empty or a piece is too short; that
				// exception is not caught here, so the listener gets no call.
				List<String> paymentKeyList = getPaymentKeys(responseMessage);

				listener.onRestoreItemsFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity), paymentKeyList);
			}

			@Override
			public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
				Logger.d(TAG + "restoreItems onFailedEvent = %s, response = %s", event.name(), description);
				listener.onRestoreItemsFinished(new IabResult(resultCode, description, mActivity), null);
			}
		});
	}

	/**
	 * Checks the store inventory for an owned purchase, gets a server payment key for it, saves
	 * its receipt and reports the purchase, or null on any failure along the way.
	 */
	public void getPromotionItem (final String userKey, ArrayList<String> sku, 
			final OnPromotionItemFinishedListener listener) {

		Logger.d(TAG + "Search List = " + sku.toString());

		// Dereferences the billing service directly, so this needs a successful startService
		// first.
		mBillingService.queryInventoryAsync(true, sku, new IIabCallback.OnQueryInventoryListener() {

			@Override
			public void success(IabInventory inventory) {
				Logger.d(TAG + "success Query Inventory");
				List<IabPurchase> purchaseList = inventory.getAllPurchases();				

				// Only the first purchase is handled. When the inventory has no purchases, the
				// listener is never called.
				if(purchaseList.size() > 0)	{
					final IabPurchase purchase =  purchaseList.get(0);

					if(purchase == null) {
						listener.onPromotionItemFinished(null);	
					} else {						
						// The token and receipt requests use the stored mUserKey, while the custom
						// order id below uses the userKey argument; the two can differ.
						requestPaymentIabToken(mUserKey, "", "", new GalvanoEventReceiver() {
							@Override
							public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
								Logger.d("[Promotion]" + "requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), data);			
								String paymentKey = data.optString("payment_key");
								purchase.setPaymentKey(paymentKey);

								// Custom order id is "paymentKey.userKey"; for example key "K7"
								// and user "U1" give "K7.U1".
								String customOrderId = paymentKey + "." + userKey;								
								purchase.setCustomOrderId(customOrderId);

								requestSaveReceipt(mUserKey, purchase, new GalvanoEventReceiver() {
									@Override
									public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
										Logger.d("[Promotion]" + "requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), data);				
										listener.onPromotionItemFinished(purchase);
									}

									@Override
									public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
										Logger.d("[Promotion]" + "requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), description);
										listener.onPromotionItemFinished(null);
									}
								});
							}

							@Override
							public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
								Logger.d("[Promotion]" + "Payment is invalid!!!");	
								listener.onPromotionItemFinished(null);
							}
						});
					}	
				}
			}

			@Override
			public void fail(IabResult result) {
				Logger.d("[Promotion]" + "Query failed (Promotion Item)");	
				listener.onPromotionItemFinished(null);
			}
		});
	}

	/**
	 * Sends a receipt to the server again for a purchase that was already made. The same purchase
	 * object goes to the listener on both success and failure.
	 */
	public void retryPurchaseItem (final IabPurchase purchase, final OnIabPurchaseFinishedListener listener) {

		requestSaveReceipt(mUserKey, purchase, new GalvanoEventReceiver() {
			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
				Logger.d(TAG + "requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), data);				
				listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity), purchase);
			}

			@Override
			public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
				Logger.d(TAG + "requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), description);
				listener.onIabPurchaseFinished(new IabResult(resultCode, description, mActivity), purchase);
			}
		});
	}

	/**
	 * call billing library's consume
	 * @param purchaseList
	 */
	public void consumePurchaseItem (ArrayList<IabPurchase> purchaseList) {
		// Consumption results are delivered to an empty callback, so callers get no report of
		// whether it worked.
		mBillingService.consume(purchaseList, new IIabCallback.OnConsumeListener() {

			@Override
			public void OnConsumeFinishedListener(List<IabPurchase> purchase, List<IabResult> results) {
			}

		});
	}

	public void callThirdpartyAPI () {
	}

	/**
	 * Save Purchase
	 * @param purchase
	 */
	public void savePurchaseList (IabPurchase purchase) {
		// Lazy creation keeps getPurchaseList returning null until something has been saved.
		if(billPurchases == null) {
			billPurchases = new ArrayList<IabPurchase>();
		}
		billPurchases.add(purchase);	
	}

	/**
	 * get Purchase List
	 * @return
	 */
	public ArrayList<IabPurchase> getPurchaseList () {
		// Returns the live list, not a copy, so changes the caller makes affect later saves and
		// clears.
		return billPurchases;
	}

	/**
	 * clear Purchase List
	 */
	public void clearPurchaseList () {
		// Empties the existing list but keeps it, so getPurchaseList returns an empty list
		// afterwards rather than null.
		if(billPurchases != null && billPurchases.size() > 0) {
			billPurchases.clear();
		}
	}

	/**
	 * mycard web client
	 * @return
	 */
	public String getWebClientURL () {
		// Set only when MYCARD market info has been loaded; null otherwise. Unlike the other
		// MYCARD fields it is stored without decryption.
		return myCardRequestURL;
	}

	/**
	 * handle Acitivty Result
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the store's activity result; throws NullPointerException if setup has not built
		// a billing service.
		return mBillingService.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request payment marketInfo
	 * @param userKey : Unique Identifier
	 * @param receiver : Galvano Event Receiver
	 */
	private void requestPaymentMarketInfo(String userKey, final GalvanoEventReceiver receiver) {
		
		// Stores the user key again here as well, so it is set even when this request is started
		// on its own.
		mUserKey = userKey;
		
		// Wraps the caller's receiver so market credentials are decrypted into fields before the
		// caller sees success.
		GalvanoEventReceiver wrappedCallback = new GalvanoEventReceiver() {
			
			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
				Logger.d(TAG + " receiveEvent: event: " + event + " data: " + data);
				JSONObject marketData = data.optJSONObject("market_info");
				// The market comes from the global platform configuration, not from the response,
				// so only the keys for the configured market are read.
				GameInfoManager.Market marketType = Galvano.getMarket();
				
				// A missing market_info object is not an error: success is still forwarded, with
				// all credential fields left as they were.
				if (marketData != null) {
					String clientSecret = Galvano.getClientSecret();
					if (marketType == GameInfoManager.Market.GOOGLE || marketType == GameInfoManager.Market.GOOGLE_BETA) {
						gPublicKey = marketData.optString("public_key");
						try {
							// Reassigned only if decryption returns; on an exception the encrypted
							// value stays in the field.
							gPublicKey = CryptUtil.deCrypt(gPublicKey, clientSecret);
						} catch (Exception e) {
							Logger.d(TAG + "exception: " + e);
						}
					} else if(marketType == GameInfoManager.Market.TSTORE) {
						tAppId = marketData.optString("appid");
						tApiVersion = marketData.optString("api_version");

						//Debug
						Logger.d(TAG + " receiveEvent: XORtAppId: " + tAppId +" XORtAppVersion: " + tApiVersion);

						try {
							// Each value is decrypted in turn; if the second throws, tAppId stays
							// decrypted while tApiVersion keeps its encrypted value.
							tAppId = CryptUtil.deCrypt(tAppId, clientSecret);
							tApiVersion = CryptUtil.deCrypt(tApiVersion, clientSecret);
						} catch (Exception e) {
							Logger.d(TAG + "exception: " + e);
						}
						Logger.d(TAG + " receiveEvent: decryptTAppId: " + tAppId + " decryptAppVersion:"+ tApiVersion);
					} else if (marketType == GameInfoManager.Market.NAVER) {
						nAppCode = marketData.optString("appCode");
						nIapKey = marketData.optString("iapKey");
						nPublicKey = marketData.optString("publicKey");
						try {
							nAppCode = CryptUtil.deCrypt(nAppCode, clientSecret);
							nIapKey = CryptUtil.deCrypt(nIapKey, clientSecret);
							nPublicKey = CryptUtil.deCrypt(nPublicKey, clientSecret);
						} catch (Exception e) {
							Logger.d(TAG + "exception: " + e);
						}
					} else if (marketType == GameInfoManager.Market.MYCARD) {
						myCardFacID = marketData.optString("factoryId");
						myCardServiceID = marketData.optString("factoryServiceId");
						try {
							myCardFacID = CryptUtil.deCrypt(myCardFacID, clientSecret);
							myCardServiceID = CryptUtil.deCrypt(myCardServiceID, clientSecret);
						} catch (Exception e) {
							Logger.d(TAG + "exception: " + e);
						}
						myCardRequestURL = marketData.optString("weburl");
					}
				}
				// Forwarded after the fields are set, so listeners that build the billing service
				// see the decrypted values.
				receiver.onSuccessEvent(event, data);
			}
			
			@Override
			public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
				Logger.d(TAG + "requestPaymentMarketInfo onFailedEvent = %s, response = %s", event.name(), description);
				receiver.onFailedEvent(event, resultCode, description);
			}
			
		};
		
		AbstractRequest.Builder builder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_MARKETINFO_API);
		builder.method(HttpMethod.POST)
			.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
			.addParameters("market_code", Galvano.getMarketCode());
		
		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		// GalvanoResponseHandler maps the response to the first event on success and the second on
		// failure, and hands it to wrappedCallback.
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[]{ GalvanoEvent.MARKET_INFO_IAB, GalvanoEvent.MARKET_INFO_IAB_FAILED }, wrappedCallback));
	}

	/**
	 * Request a IAB token to galvano server
	 * @param userKey
	 * @param toUserkey : userkey of the receiving user
	 * @param extraInfo : extra data sent with the request
	 * @param receiver
	 */
	public void requestPaymentIabToken(String userKey, String toUserkey, String extraInfo, final GalvanoEventReceiver receiver){

		// Adds logging around the caller's receiver; events and data pass through unchanged.
		GalvanoEventReceiver wrappedCallback = new GalvanoEventReceiver() {

			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
				Logger.d(TAG + "requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), data);

				receiver.onSuccessEvent(event, data);
			}

			@Override
			public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
				Logger.d(TAG + "requestPaymentIabToken onFailedEvent = %s, response = %s", event.name(), description);
				receiver.onFailedEvent(event, resultCode, description);
			}
		};

		AbstractRequest.Builder builder = new AbstractRequest.Builder (GalvanoIabAPI.GALVANO_BILL_TOKEN_API);
		builder.method(HttpMethod.POST)
			.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
			.addParameters(USERKEY_PARAMETER_KEY, userKey)
			.addParameters("market_code", Galvano.getMarketCode())
			.addParameters("to_userkey", toUserkey)
			.addParameters("extra_data", extraInfo)
			.addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress());

		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.PAYMENT_IAB_TOKEN, GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED}, wrappedCallback));

	}

	/**
	 * Request a server to save a purchase info
	 * @param userKey : GalvanoKey
	 * @param purchase : IabPurchase object
	 * @param receiver : Receiver
	 */
	public void requestSaveReceipt(String userKey, IabPurchase purchase, final GalvanoEventReceiver receiver){

		// Only failures are logged; success is forwarded without logging.
		GalvanoEventReceiver wrappedCallback = new GalvanoEventReceiver() {

			@Override
			public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
				receiver.onSuccessEvent(event, data);
			}

			@Override
			public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
				Logger.d(TAG + "requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), description);
				receiver.onFailedEvent(event, resultCode, description);
			}
		};

		AbstractRequest.Builder builder = new AbstractRequest.Builder (GalvanoIabAPI.GALVANO_BILL_RECEIPT_API);
		builder.method(HttpMethod.POST).addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
			.addParameters(USERKEY_PARAMETER_KEY, userKey)
			.addParameters("market_code", Galvano.getMarketCode())
			.addParameters("payment_key",purchase.getPaymentKey())
			.addParameters("product_id", purchase.getSku())
			.addParameters("order_id", purchase.getOrderId())
			.addParameters("receipt", purchase.getToken())
			.addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress())
			.addParameters("transaction", purchase.getReceipt());

		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.SAVE_RECEIPT_IAB, GalvanoEvent.SAVE_RECEIPT_IAB_FAILED}, wrappedCallback));

	}

	/**
	 * Unlike the other requests there is no wrapping receiver; server events go straight to the
	 * caller.
	 */
	public void requestPaymentFailRestore(String userKey, final GalvanoEventReceiver receiver) {

		AbstractRequest.Builder builder = new AbstractRequest.Builder (GalvanoIabAPI.GALVANO_BILL_RESTORE_API);
		builder.method(HttpMethod.POST).addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
		.addParameters(USERKEY_PARAMETER_KEY, userKey)
		.addParameters("marketCode", Galvano.getMarketCode());

		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		runner.call(new GalvanoResponseHandler (new GalvanoEvent[]{GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB, GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB_FAILED}, receiver));

	}

	/**
	 * Splits a comma-separated response and cuts a fixed 20-character key out of each piece. The
	 * first piece skips two leading characters and later pieces skip one.
	 */
	private List<String> getPaymentKeys (String responseMessage) {
		// An empty response splits into one empty piece, and substring(2, 22) on it throws
		// StringIndexOutOfBoundsException.
		String paymentKeys[] = responseMessage.split(",");

		String onlyPaymentKey = "";
		List<String> paymentKeyList = new LinkedList<String>();

		for (int i = 0; i < paymentKeys.length; i++) {
			if(i == 0) {
				// The first piece must be at least 22 characters long, or substring throws.
				onlyPaymentKey = paymentKeys[i].substring(2, 22);
			} else {
				// Later pieces must be at least 21 characters long. For example, a piece made of
				// one leading character plus a 20-character key yields exactly that key.
				onlyPaymentKey = paymentKeys[i].substring(1, 21);
			}
			paymentKeyList.add(onlyPaymentKey);
		}

		return paymentKeyList;
	}

	/**
	 * Package-private getters expose the decrypted market credentials to initializeIabService.
	 */
	String getgPublicKey() {
		return gPublicKey;
	}

	String gettAppId() {
		return tAppId;
	}

	String gettApiVersion() {
		return tApiVersion;
	}

	String getnAppCode() {
		return nAppCode;
	}

	String getnIapKey() {
		return nIapKey;
	}

	String getnPublicKey() {
		return nPublicKey;
	}

	// Init billing
	void initializeIabService(GameInfoManager.Market marketType, final OnIabSetupFinishedListener listener) {

		// Picks the store implementation from the market type. An unmatched market leaves
		// mBillingService null, and the branch below reports it as not supported.
		if (marketType == GameInfoManager.Market.NAVER) {
			Logger.d(TAG + " getnAppCode:" + getInstance().getnAppCode());
			// Logs only whether the key is present, not the key itself.
			Logger.d(TAG + " getnIapKey set:" + !ObjectUtils.isEmpty(getInstance().getnIapKey()));
			Logger.d(TAG + " getnPublicKey:" +getInstance().getnPublicKey());
			mBillingService = new NStoreIabService( mActivity, getnAppCode(), getnIapKey(), getnPublicKey());
		} else if (marketType == GameInfoManager.Market.TSTORE) {
			mBillingService = new TStoreIabService(mActivity, gettAppId());
		} else if (marketType == GameInfoManager.Market.GOOGLE || marketType == GameInfoManager.Market.GOOGLE_BETA) {
			mBillingService = new GoogleIabService(mActivity, getgPublicKey());
		} else if (marketType == GameInfoManager.Market.MYCARD) {
			mBillingService = new MyCardIabService(mActivity);
		}

		if (mBillingService == null) {
			// The static field is still null, so a later startService call will fetch market info
			// and try setup again.
			listener.onIabSetupFinished(new IabResult(IabResult.BILLING_NOT_SUPPORTED_MARKET, "Not Supported Market. Please, Check your market code", mActivity));
		} else {
			// The listener is called on both outcomes, so the caller always learns how setup ended
			// once the store reports back.
			mBillingService.startIabService(new IIabCallback.OnInitListener() {
				@Override
				public void success(IabResult result) {
					Logger.d(TAG + "billingService startIabService Start!!!");
					listener.onIabSetupFinished(result);
					// Set after the listener has returned, so the listener runs while this flag is
					// still false.
					isInitialized = true;
				}
							
				@Override
				public void fail(IabResult result) {
					Logger.d(TAG + "billingService startIabService fail!!!");
					listener.onIabSetupFinished(result);
				}
			});
		}
	}

	void queryInventoryAsync (boolean moreSkus, ArrayList<String> skuItems,
			final OnQueryInventoryFinishedListener listener) {

		if (mBillingService == null) {
			// Reported to the listener as an error result instead of throwing. It uses the static
			// context, so it works even if no activity has been set.
			String msg = "Cannot stop Google Service during async process. Will be stopped when async operation is finished.";
			IabResult result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, msg, Galvano.getStaticContext());
			listener.onQueryInventoryFinished(result, null);
		} else {
			// Success always carries an OK result made here, in place of any result the store
			// produced.
			mBillingService.queryInventoryAsync(moreSkus, skuItems, new IIabCallback.OnQueryInventoryListener() {

				@Override
				public void success(IabInventory inventory) {
					Logger.d(TAG + "success Query Inventory");
					IabResult result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "success", mActivity);
					listener.onQueryInventoryFinished(result, inventory);
				}

				@Override
				public void fail(IabResult result) {
					Logger.d(TAG + "failed Query Inventory");
					listener.onQueryInventoryFinished(result, null);
				}
			});
		}
	}

	/**
	 * Runs the store purchase with the server payment key, saves the receipt on the server, then
	 * consumes the item; the outcome goes to the listener.
	 */
	void launchPurchaseFlow(String itemID, int iapType, String developerPayload, String paymentkey,
			final OnIabPurchaseFinishedListener listener) {

		final String purchaseUserkeyPaymentKey = paymentkey;

		mBillingService.launchPurchaseFlow(mActivity,
				itemID, iapType, developerPayload,
				new IIabCallback.OnPurchaseListener() {

					@Override 
					public void success(IabPurchase purchase) { 
						String payloadInfo = purchase.getDeveloperPayload();
						String orderIDInfo = purchase.getOrderId();
						final IabPurchase purchaseInfo = purchase;
						Logger.d(TAG + "For Promo code payload:" + payloadInfo +" , orderId:" + orderIDInfo);
						// A purchase with neither a developer payload nor an order id is treated
						// as a promo-code purchase. It gets the server payment key and a
						// "paymentKey.userKey" custom order id before the receipt is saved.
						if (ObjectUtils.isEmpty(payloadInfo) && ObjectUtils.isEmpty(orderIDInfo)) { // For Promo code
							Logger.d(TAG + "For Promo code");
							purchase.setPaymentKey(purchaseUserkeyPaymentKey);
							String customOrderId = purchaseUserkeyPaymentKey + "." + mUserKey;
							purchase.setCustomOrderId(customOrderId);
						}

						// Called even for non-promo purchases, which go to the server with
						// whatever payment key the store purchase already holds.
						requestSaveReceipt(mUserKey, purchaseInfo, new GalvanoEventReceiver() {
							@Override
							public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
								Logger.d(TAG + "requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), data);		
								listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity), purchaseInfo);
								// Consumption runs on the UI thread and only after the server has
								// saved the receipt, and after the listener has been told of
								// success.
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										ArrayList<IabPurchase> purchases = new ArrayList<IabPurchase>();
										purchases.add(purchaseInfo);
										consumePurchaseItem(purchases);

									}
								});
							}

							@Override
							public void onFailedEvent(GalvanoEvent event, int resultCode, String description) {
								Logger.d(TAG + "requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), description);
								// On a save failure the purchase is not consumed, and it goes to
								// the listener; retryPurchaseItem accepts it to send the receipt
								// again.
								listener.onIabPurchaseFinished(new IabResult(resultCode, description, mActivity), purchaseInfo);
							}
						});

						Logger.d(TAG + "launchPurchaseFlow!!!");
					}

					@Override 
					public void fail(IabResult result) { 
						listener.onIabPurchaseFinished(result, null);
					}

					@Override 
					public void cancelled(IabPurchase purchase) { 
						Logger.d(TAG + "Cancelled!!!");
						// A cancelled purchase goes back to the listener with the user-cancelled
						// code; no server request is made.
						listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "", mActivity), purchase);
					}

					@Override 
					public void alreadyOwned(IabPurchase purchase) {
						// An already-owned item goes back with its purchase and is neither saved
						// nor consumed here.
						listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "", mActivity), purchase);
					} 
				}, purchaseUserkeyPaymentKey
		);
	}

	public void requestGameItemProvide(String userKey, String paymentKey, final GalvanoEventReceiver receiver) {

		// Goes to the game-item test server that GalvanoIabAPI's setting names. The response is
		// routed to the GAME_ITEM_PROVIDE_TEST_IAB events.
		String url = GalvanoIabAPI.gameBillServer() + "/item/provide";
		AbstractRequest.Builder builder = new AbstractRequest.Builder (url);
		builder.method(HttpMethod.POST).addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
		.addParameters(USERKEY_PARAMETER_KEY, userKey)
		.addParameters("payment_key", paymentKey);

		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.GAME_ITEM_PROVIDE_TEST_IAB, GalvanoEvent.GAME_ITEM_PROVIDE_TEST_IAB_FAILED}, receiver));
	}

	public void requestGameItemInfo(String userKey, final GalvanoEventReceiver receiver) {
		// Same server base as requestGameItemProvide. No HTTP method is set on this builder, so
		// the builder's default applies.
		String url = GalvanoIabAPI.gameBillServer() + "/item/info";
		AbstractRequest.Builder builder = new AbstractRequest.Builder (url);
		builder.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
		.addParameters(USERKEY_PARAMETER_KEY, userKey);
		
		RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.GAME_ITEM_INFO_TEST_IAB, GalvanoEvent.GAME_ITEM_INFO_TEST_IAB_FAILED}, receiver));
	}

	/**
	 * Callback interfaces for the asynchronous operations; each is called once per operation on
	 * the paths shown above.
	 */
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnQueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, IabInventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, IabPurchase info);
	}

	public interface OnRestoreItemsFinishedListener {
		/**
		 * paymentKeyList is null when the restore request fails.
		 */
		public void onRestoreItemsFinished(IabResult result, List<String> paymentKeyList);
	}

	public interface OnPromotionItemFinishedListener {
		/**
		 * info is null whenever any step of the promotion lookup fails.
		 */
		public void onPromotionItemFinished(IabPurchase info);
	}

}
