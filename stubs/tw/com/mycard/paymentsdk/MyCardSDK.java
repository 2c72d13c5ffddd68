/*
 * Stand-in for MyCard's payment SDK and MyCard's server behind it. The game's server gets an auth
 * code for its trade (createAuthCode); the SDK's payment screen, started for result 9999, pays
 * that trade when the user pays and answers the outcome as JSON in Config.PaySDK_Result.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {

    public static final int REQUEST_CODE = 9999;

    /** Open trades: auth code to the game's trade sequence. */
    private static final Map<String, String> TRADES = new ConcurrentHashMap<String, String>();
    /** Paid trades: auth code to the game's trade sequence. */
    private static final Map<String, String> PAID = new ConcurrentHashMap<String, String>();
    private static int trades;

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    /** MyCard's server: an auth code for the game's trade. */
    public static String createAuthCode(String facTradeSeq) {
        String authCode = UUID.randomUUID().toString();
        TRADES.put(authCode, facTradeSeq);
        return authCode;
    }

    /** MyCard's server: the game's trade sequence paid under that auth code, or null. */
    public static String paidTrade(String authCode) {
        return PAID.get(authCode);
    }

    /** Starts the payment screen for the first auth code. */
    public void StartPayActivityForResult(boolean sandbox, String[] authCodes) {
        activity.startActivityForResult(new Intent(activity, PayActivity.class).putExtra("authCode", authCodes[0]),
                REQUEST_CODE);
    }

    /**
     * The payment screen. Its result is RESULT_OK with the outcome: returnCode "1" for a known
     * trade, payResult "3" once paid; RESULT_CANCELED when the user backs out.
     */
    public static class PayActivity extends Activity {

        /** The user pays. */
        public void pay() {
            answer(true);
        }

        /** The user closes the screen without paying. */
        public void close() {
            answer(false);
        }

        private void answer(boolean paid) {
            String authCode = getIntent().getStringExtra("authCode");
            String trade = paid ? TRADES.remove(authCode) : TRADES.get(authCode);
            JSONObject result = new JSONObject();
            try {
                if (paid && trade != null) {
                    PAID.put(authCode, trade);
                }
                if (trade == null) {
                    result.put("returnCode", "0").put("payResult", "0").put("returnMsg", "unknown auth code");
                } else {
                    result.put("returnCode", "1").put("payResult", paid ? "3" : "0").put("facTradeSeq", trade)
                            .put("returnMsg", paid ? "paid" : "not paid").put("myCardTradeNo", paid ? "MC" + (++trades) : "");
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            setResult(RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, result.toString()));
            finish();
        }
    }
}
