/*
 * Stand-in for MyCard's payment SDK: its names.
 */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {

    /** Extra of the payment screen's result: the payment's outcome as JSON. */
    public static final String PaySDK_Result = "PaySDK_Result";
}
