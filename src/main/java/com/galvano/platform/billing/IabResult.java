package com.galvano.platform.billing;

import android.content.Context;

import com.galvano.android.utils.Logger;
import com.galvano.platform.JR;

/**
 * 결제 처리의 결과값을 담고 있는 클래스
 */
public class IabResult {
    // NStore Error

    /**
     * NStore API Error base
     */
    public final static int NSTORE_ERROR_API_BASE                     = -3300;
    /**
     * NStore SDK Error base
     */
    public final static int NSTORE_ERROR_SDK_BASE                     = -3400;
    /**
     * NStore Store Error base
     */
    public final static int NSTORE_ERROR_STORE_BASE                   = -3500;
    /**
     * APP internal error<br/>
     * 알 수 없는 에러
     */
    public final static int NSTORE_ERROR_UNKNOWN_ERROR                = -3301;
    /**
     * Store(API) internal error<br/>
     * 스토어에서 사용되는 API가 스토어에서의 처리에러
     */
    public final static int NSTORE_ERROR_API_INTERNAL_ERROR           = -3320;
    /**
     * Invalid APP(APPCode, IAPKey, Deivice)<br/>
     * 잘못된 App(APPCode, IAPKey, Device)
     */
    public final static int NSTORE_ERROR_API_INVALID_APP              = -3330;
    /**
     * User did not agree user info<br/>
     * 사용자가 사용자정보에 대해서 동의를 하지 않음.<br/>
     * 거래시작 API가 호출되는 경우, 반드시 사용자가 사용자정보 제공 동의를 하여야 한다. 동의를 하지 않은 경우에는 에러를 리턴하고, 사용자 정보동의 Activity를 호출하여 동의를 받아야 한다.<br/>
     */
    public final static int NSTORE_ERROR_API_NOT_AGREE_USERINFO       = -3340;
    /**
     * Invalid payload<br/>
     * 잘못된 PAYLOAD
     */
    public final static int NSTORE_ERROR_API_INVALID_PARAM            = -3390;
    /**
     * Need to check item details<br/>
     * 이미 구매한 아이템이거나 개발자가 아이템의 속성(단회, 일일, 주별, 월별) 등을 잘못 설정한 경우
     */
    public final static int NSTORE_ERROR_API_INVALID_DETAILS      	  = -3350;
    /**
     * Selected item is not repurchasable<br/>
     * 단회 결제된 아이템
     */
    public final static int NSTORE_ERROR_API_NOT_REPURCHASE_ITEM	  = -3370; 
    /**
     * Not installed Store<br/>
     * NStore 미설치
     */
    public final static int NSTORE_ERROR_NOT_INSTALLED_STORE          = -3305;
    /**
     * Invalid request (the badge appId and application package name is wrong)<br/>
     * 뱃지등록한 적용 시스템 App ID와 Apllication Package Name이 틀린 잘못된 요청
     */
    public final static int NSTORE_ERROR_STORE_NOT_SUPPORT_API        = -3301;
    /**
     * Not supported API
     */
    public final static int NSTORE_ERROR_STORE_API                    = -3302;
    /**
     * Signing key is not valid<br/>
     * 서명키가 유효하지 않음.<br/>
     * (서명이 제대로 되지 않았거나, 애플리케이션의 패키지이름이 변경되었거나, 발급키가 변경되었거나, 애플리케이션과 인증을 하지 않은 플랫폼기기)
     */
    public final static int NSTORE_ERROR_STORE_WRONG_PASSWORD         = -3305;    
    /**
     * Network error<br/>
     * 네트워크에 연결할 수 없음.<br/>
     * (서버점검, 다운이거나 네트워크가 연결되지 않았을 경우)
     */
    public final static int NSTORE_ERROR_STORE_NETWORK                = -3306;
    /**
     * Need to update your NStore app<br/>
     * 네이버 스토어 업데이트가 필요한 상태(시스템 홈페기지를 통해서 네이버스토어를 다운로드하지 않고 설치한 경우 수동으로 네트워크 재접속을 시도 할 수 없는 경우 하는 경우
     */
    public final static int NSTORE_ERROR_NEED_UPDATE_STORE            = -3306;
    /**
     * Selected payment cancelled in NStore<br/>
     * 네이버스토어에서 사용자가 결제를 취소한 경우
     */
    public final static int NSTORE_ERROR_STORE_USER_CANCELLED         = -3308;
    /**
     * The required field is empty<br/>
     * 개발자가 입력해야 하는 데이터가 비어있음<br/>
     * (APPCode, PassWord, APPPackage name, PublicKey 등 개발자가 입력해야 하는 데이터를 입력하지 않은 경우
     */
    public final static int NSTORE_ERROR_API_INVALID_ITEM             = -3310;
    /**
     * Payment already in progress<br/>
     * 결제가 이미 진행중
     */
    public final static int NSTORE_ERROR_SDK_PROCEEDING_PAY           = -3409;
    /**
     * NStore SDK limit
     */
    public final static int NSTORE_ERROR_SDK_LIMIT                    = -3410;

    // TStore
    public final static int BILLIN_RESPONSE_RESULT_TRANSACTION_ERROR  = 13;

    // Galvano Billing Server Error
    /**
     * Bad request body<br/>
     * Request body 에 필요한 파라미터가 없거나 타입이 잘못된 경우
     */
    public final static int BILLING_COMMON_BAD_REQUEST                = -3001;
    /**
     * Bad Client Secret<br/>
     * 인증을 위한 Client Secret이 일치하지 않을 경우
     */
    public final static int BILLING_COMMON_BAD_CLIENT_SECRET          = -3002;
    /**
     * 요청한 리소스 없음<br/>
     * 존재하지 않는 리소스이거나 없는 리소스인 경우
     */
    public final static int BILLING_COMMON_NOT_FOUND                  = -3003;
    /**
     * 빌링 서버 에러<br/>
     * 빌링서버 내부 에러
     */
    public final static int BILLING_COMMON_SERVER_UNKNOWN_ERROR       = -3004;
    /**
     * DB 에러<br/>
     * 동일한 GCODE, ClientID 중복 등록 시 도달
     */
    public final static int BILLING_COMMON_SERVER_DB_ERROR            = -3005;
    /**
     * 중복된 키
     */
    public final static int BILLING_COMMON_DUPLICATED_KEY_ERROR       = -3006;
    /**
     * 해당 API가 없는 버전
     */
    public final static int BILLING_COMMON_INVALID_VERSION            = -3007;
    /**
     * 해당 GCODE 설정 되어있지 않을 경우
     */
    public final static int BILLING_COMMON_UNKNOWN_GCODE              = -3008;
    /**
     * 해당 Client ID 등록하지 않은 경우
     */
    public final static int BILLING_COMMON_NOT_EXISTS_CLIENT_ID       = -3009;
    /**
     * Client ID는 있으나 해당 Secret이 없을 경우
     */
    public final static int BILLING_COMMON_NOT_EXISTS_CLIENT_SECRET   = -3010;
    /**
     * AuthHeader 가 없거나 전송되지 않았을 경우
     */
    public final static int BILLING_COMMON_BAD_AUTH_HEADER            = -3011;
    /**
     * 유효하지 않은 리소스 서버 IP
     */
    public final static int BILLING_COMMON_INVALID_RESOURCESERVERIP   = -3012;
    /**
     * 지원하지 않는 Method
     */
    public final static int BILLING_COMMON_METHOD_NOT_ALLOWED         = -3013;
    /**
     * 해당 API를 호출하는데 제한 걸림
     */
    public final static int BILLING_COMMON_ERROR_LIMIT                = -3014;

    // Galvano Billing Error
    /**
     * 빌링 Server Error base
     */
    public final static int BILLING_ERROR_BASE                        = -3000;
    /**
     * 빌링 Server Error from Server<br/>
     * 서버에서 처리Error일 때
     */
    public final static int BILLING_ERROR_FROM_SERVER                 = -3100;
    /**
     * 결제키값 생성 오류<br/>
     * 결제를 위한 Payment Key를 생성하지 못한 경우
     */
    public final static int BILLING_ERROR_PAY_KEY_CREATE_ERROR        = -3101;
    /**
     * 장터코드 업데이트 정보 없음<br/>
     * 결제에 필요한 장터코드 정보를 갖고 있지 못한 경우
     */
    public final static int BILLING_ERROR_NOT_EXISTS_MARKET           = -3102;
    /**
     * 결제승인시 결제키 없음<br/>
     * 결제 요청 후 결제 승인을 위한 결제키가 로컬 정보에 존재하지 않을 경우
     */
    public final static int BILLING_ERROR_NOT_EXISTS_PAYMENT_KEY      = -3103;
    /**
     * 결제승인시 결제키 중복요청
     */
    public final static int BILLING_ERROR_DUPLICATE_PAYMENT_KEY       = -3104;
    /**
     * 결제차단 사용자
     * 결제 차단된 사용자일경우
     */
    public final static int BILLING_ERROR_PAY_BLOCK_USER              = -3105;
    /**
     * 결제승인시 유효하지 않은 영수증(TStore 결제만 해당함) <br/>
     * 유효하지 않은 영수증일 경우
     */
    public final static int BILLING_ERROR_INVALID_RECEIPT             = -3106;
    /**
     * 결제승인시 OrderID 중복
     */
    public final static int BILLING_ERROR_DUPLICATE_ORDER_ID          = -3107;
    /**
     * 등록되지 않은 상품(TStore 결제만 해당함)
     */
    public final static int BILLING_ERROR_INVALID_PRODUCT_ID          = -3108;
    /**
     * 조이시티 유저가 아닌 다른 유저로 결제를 하려는 경우(TStore 결제만 해당함)
     */
    public final static int BILLING_ERROR_NOT_RESTORE_PAY             = -3109;
    /**
     * 조이시티 서버의 UserKey를 가진 유저와 UID를 가진 유저가 다를 경우(TStore 결제만 해당함)
     */
    public final static int BILLING_ERROR_DUPLICATE_TRANSACTION       = -3110;
    /**
     * 등록되지 않은 영수증 (T-Store 결제만 해당)
     */
    public final static int BILLING_ERROR_NOT_EXISTS_RECEIPT          = -3111;
    /**
     * 이미 결제 처리가 된 영수증(T-Store 결제만 해당)
     */
    public final static int BILLING_ERROR_PAYMENT_RECEIVED_RECEIPT    = -3112;
    /**
     * 이미 존재하는 결제 로그
     */
    public final static int BILLING_ERROR_EXISTS_PAYMENT_LOG          = -3113;
    /**
     * 해당 결제 로그를 가지고 있지 않은 유저 -> ex) 다른 H Code사용자가 다른 H Code사용자의 결제로그를 가진 경우.<br/>
     * 타 계정의 구매 로그를 사용하여 등록하려고 하는 케이스에서 APP 내부 에러로 Handling하려고 한다면, IabResult.BILLING_COMMON_ERROR_LIMIT;을 return하고, 해당 ID 접속 차단
     */
    public final static int BILLING_ERROR_INVALID_PAYMENT_KEY_OWNER   = -3114;
    /**
     * 이미 등록된 영수증을 등록하려는 경우
     */
    public final static int BILLING_ERROR_DUPLICATE_RECEIPT           = -3115;
    /**
     * 해당 API를 호출하는데 서버에서 제한 걸림
     */
    public final static int BILLING_ERROR_SERVER_LIMIT                = -3116;

    // Galvano IabHelper Error
    /**
     * 조이플 결제 Base Error
     */
    public final static int IABHELPER_ERROR_BASE                      = -3200;
    /**
     * 예외 (RemoteException)
     */
    public final static int IABHELPER_REMOTE_EXCEPTION                = -3001;
    /**
     * 잘못된 응답형태(권한이 없거나 DeveloperPayload가 틀리거나 System Error )
     */
    public final static int IABHELPER_BAD_RESPONSE                    = -3002;
    /**
     * 결제 검증 실패
     */
    public final static int IABHELPER_VERIFICATION_FAILED             = -3003;
    /**
     * 인텐트 전송 실패
     */
    public final static int IABHELPER_SEND_INTENT_FAILED              = -3004;
    /**
     * 사용자에 의한 중단(빌링팝업 닫기 포함)
     */
    public final static int IABHELPER_USER_CANCELLED                  = -3005;
    /**
     * 알 수 없는 응답
     */
    public final static int IABHELPER_UNKNOWN_PURCHASE_RESPONSE       = -3006;
    /**
     * 서명된 토큰 실패
     */
    public final static int IABHELPER_MISSING_TOKEN                   = -3007;
    /**
     * 알 수 없는 에러(Exception)
     */
    public final static int IABHELPER_UNKNOWN_ERROR                   = -3008;
    /**
     * 해당 마켓에서 지원되지 않는 Subscription
     */
    public final static int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE     = -3009;
    /**
     * 유효하지 않은 소비(아이템이 등록되지 않았거나 소비되지 않았을 경우)
     */
    public final static int IABHELPER_INVALID_CONSUMPTION             = -3010;

    // Common Error
    /**
     * Network is not connect.<br/>
     * System networkInfo.isConnected == false일 경우 인터넷 비연결
     */
    public static final int BILLING_NETWORK_NOT_CONNECTED = 10;

    /**
     * Support Market is not exist.<br/> 
     * 결제를 위한 장터코드가 존재하지 않을 경우
     */
    public static final int BILLING_NOT_SUPPORTED_MARKET = 9;

    /**
     * iab Response result<br/>
     * Success
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * iab Response result<br/>
     * Canceled by User
     */	
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * iab Response result<br/>
     * Can't use payment function in this device.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * iab Response result<br/>
     * Sell item unavailable(not exist item..)
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * iab Response result<br/>
     * Developer Error
     */
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    /**
     * iab Response result<br/>
     * ETC Error (reference to description)
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * iab Response result<br/>
     * Subsribe item is already bought.
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * iab Response result<br/>
     * Not own subscribe item
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;


    public static final int BILLING_RESPONSE_RESULT_LOW_POINT = 11;


    public static final int BILLIN_RESPONSE_RESULT_AUTH_ERROR = 12;


    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_DEFAULT_ERROR                         = -2000;
    /**
     * T-Store Onerror code (Bad Request)
     */
    public static final int TSTORE_ONERROR_INTERNAL_ERROR                = -2001;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_INVAILD_RESPONSE_DATA                 = -2012;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_UNUSUAL_ERROR_CASE                    = -2011;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_REQUEST_FAILED_ADD_MATA_DATA          = -2203;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_REQUEST_FAILED_BUNDLE_NULL            = -2013;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_REQUEST_FAILED_IAPWEB_ACTIVITY        = -2202;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_REQUEST_FAILED_INTERNAL_ERROR         = -2201;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_REQUEST_FAILED_NETWORK_UNAVAILABLE    = -2204;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_REQUEST_FAILED_REQUEST_ID_NULL        = -2014;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_REQUEST_FAILED_VAILDATION_ERROR       = -2205;
    /**
     * T-Store Onerror code
     */
    public static final int TSTORE_REQUEST_FAILED_CHECK_PERMISSIONS      = -2206;

    /**
     * T-Store Onerror code WebView error
     */
    public static final int TSTORE_ONERROR_WEBVIEW_ERROR                 = -2100;
    /**
     * T-Store Onerror code User request Canceled
     */
    public static final int TSTORE_ONERROR_USER_REQUEST_CANCELED         = -2101;

    /**
     * Raw code as passed in. Only 0 counts as success; the message is derived once here and never
     * recomputed.
     */
    int mResponse;
    String mMessage;

    /**
     * context must be non-null whenever getResponseDesc is reached, because it reads string
     * resources from it.
     */
    public IabResult(int response, String message, Context context) {
        mResponse = response;
        // A null or blank (spaces only) message is replaced by the code's description alone, e.g.
        // code 0 gives "0:OK".
        if (message == null || message.trim().length() == 0) {
            mMessage = getResponseDesc(response, context);
        } else {
            // Every code at or below -2000 takes this branch, not only the T-Store -2xxx codes.
            // NStore (-33xx, -34xx), billing server (-30xx, -31xx) and -32xx helper messages are
            // also kept unchanged, with no description appended.
            if (response <= TSTORE_DEFAULT_ERROR) { // TStore
                Logger.d("[Billing], Message = %s", message);
                mMessage = message;
            } else {
                // -801 to -805 keep the message unchanged. Any other code above -2000 gets its
                // description appended: code 6 with "timeout" becomes "timeout (response:
                // 6:<resource text>)".
                if (response <= -801 && response >= -805) {
                    mMessage = message;
                } else {
                    mMessage = message + " (response: " + getResponseDesc(response, context) + ")";
                }
            }
        }
    }
    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only code 0 is success. User cancel (1) and already owned (7) both count as failures.
     */
    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + getMessage();
    }

    /**
     * Both tables are rebuilt from context resources on every call, before the code is examined.
     * context must therefore be non-null even for codes that neither table covers.
     */
    public static String getResponseDesc(int code, Context context) {

        //Google
        String[] iab_msgs = ("0:OK" + "/" + context.getResources().getString(JR.string("errorui_iab_cancelbuy_item_table_title"))+ "/" +
                "2:Unknown" + "/" + "3:" + context.getResources().getString(JR.string("errorui_iab_purchase_restart_label_title")) + "/" +
                "4:" + context.getResources().getString(JR.string("errorui_iab_cannotbuy_item_label_title")) + "/" +
                "5:Developer Error" + "/" + "6:" + context.getResources().getString(JR.string("errorui_iab_purchase_restart_label_title")) + "/" +
                context.getResources().getString(JR.string("errorui_iab_existbuy_item_label_title")) + "/" +
                "8:" + context.getResources().getString(JR.string("errorui_iab_cannotbuy_item_label_title")) + "/" +
                context.getResources().getString(JR.string("errorui_iab_notsupport_market_label_title")) + "/" +
                "10:" + context.getResources().getString(JR.string("errorui_iab_purchase_restart_label_title"))).split("/");

        //Galvano_Google
        String[] iabhelper_msgs = ("0:OK" + "/" + "-3201:Remote exception during initialization" + "/" +
                "-3202:Bad response received" + "/" + "-3203:IabPurchase signature verification failed" + "/" +
                "-3204:Send intent failed" + "/" + "-3205:" + context.getResources().getString(JR.string("errorui_iab_cancelbuy_item_table_title")) + "/" +
                "-3206:Unknown purchase response" + "/" + "-3207:Missing token" + "/" +
                "-3208:Unknown error" + "/" + "-3209:Subscriptions not available" + "/" +
                "-3210:Invalid consumption attempt").split("/");


        // Codes at or below -3200 index the helper table by their distance from the base. -3205
        // gives index 5, which is "-3205:" plus the cancel text, and -3200 gives index 0, "0:OK".
        // Codes below -3210 fall outside the table and return "<code>:Unknown IAB Helper Error".
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
            else return String.valueOf(code) + ":Unknown IAB Helper Error";
        }else {
            // Codes 0 to 10 index the Google table directly, so each slash-separated piece must
            // stay at the position equal to its code. A '/' inside a resource string would shift
            // every later entry. Entries 1, 7 and 9 are bare resource text without a "code:"
            // prefix. Negative codes above -3200, such as -3001, and codes from 11 upward return
            // "<code>:Unknown".
            if (code >= 0 && code < iab_msgs.length) return iab_msgs[code];
            else return String.valueOf(code) + ":Unknown";
        }
    }
}
