/*
 * Holds the endpoint prefixes, request and response parameter names and code values for the
 * payment API, and builds the query string sent to it. createRequestParam sorts the given
 * parameters by key, joins them as key=value pairs with "&", and may append a one-shot
 * isDebugError=1 request. That request is driven by the shared flagDebugAPI map: checkboxes made
 * by setDebugCheckBox write its flags, createRequestParam reads a flag and resets it to false once
 * used, and clearFlagDebugCheckBox unchecks the boxes and can also reset every flag. The
 * checkboxes must be in the layout before clearFlagDebugCheckBox looks them up by id.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.UrlString;

/**
 * URL文字列定義クラス
 */
public class ApiUrlString {

    // URL_API.
    public static final String[] URL_CONNECT_API = {
        "https://pay.payments.example/payment/index.php?branchId=Api&leafId=",
        "",
        "https://staging.payments.example/payment/index.php?branchId=Api&leafId="
    };

    /**
     * Request parameter keys; createRequestParam joins them with their values in sorted key order.
     */
    public static final String REQUEST_PARAM_CONNECT_APP_ID = "connectAppId";
    public static final String REQUEST_PARAM_CONNECT_SESSION_ID = "connectSessionId";
    public static final String REQUEST_PARAM_DATA = "data";
    public static final String REQUEST_PARAM_SIGNATURE = "signature";
    public static final String REQUEST_PARAM_LOCALE = "locale";
    public static final String REQUEST_PARAM_NUM = "num";
    public static final String REQUEST_PARAM_JUMP_NO = "jump_no";
    public static final String REQUEST_PARAM_PRODUCT_TYPE_ID = "productTypeId";
    public static final String REQUEST_PARAM_PRODUCT_CODE = "productCode";
    public static final String REQUEST_PARAM_STATUS_ID = "statusId";
    public static final String REQUEST_PARAM_PAYMENT_ID = "paymentId";
    public static final String REQUEST_PARAM_ORDER_ID = "orderId";
    public static final String REQUEST_PARAM_START_DATE = "startDate";
    public static final String REQUEST_PARAM_END_DATE = "endDate";
    public static final String REQUEST_PARAM_OFFSET = "offset";

    /**
     * Value sent under productTypeId to select the point product type.
     */
    public static final String REQUEST_PARAM_PRODUCT_TYPE_ID_POINT = "2";

    public static final String RESPONSE_PARAM_ERROR_CODE = "errorCode";
    public static final String RESPONSE_PARAM_RESPOND_FLAG = "respondFlag";
    public static final String RESPONSE_PARAM_NONCE = "nonce";
    public static final String RESPONSE_PARAM_PAYMENT_DATA = "paymentData";
    public static final String RESPONSE_PARAM_PAYMENT_SALVAGE_DATA = "paymentDataSalvage";
    public static final String RESPONSE_PARAM_PRODUCT_DATA = "productData";
    /**
     * Same text as REQUEST_PARAM_STATUS_ID, so createRequestParam uses this constant to find the
     * statusId entry among request parameters.
     */
    public static final String RESPONSE_PARAM_STATUS_ID = "statusId";
    public static final String RESPONSE_PARAM_PAYMENT_ID = "paymentId";
    public static final String RESPONSE_PARAM_ORDER_ID = "orderId";
    public static final String RESPONSE_PARAM_PRODUCT_CODE = "productCode";
    public static final String RESPONSE_PARAM_PRODUCT_TYPE_ID = "productTypeId";
    public static final String RESPONSE_PARAM_PRODUCT_NAME = "productName";
    public static final String RESPONSE_PARAM_POINT_INFO = "pointInfo";
    public static final String RESPONSE_PARAM_NOW_POINTS = "nowPoints";
    public static final String RESPONSE_PARAM_ADD_POINTS = "addPoints";
    public static final String RESPONSE_PARAM_CREATE_DATE = "createDate";

    // デバッグ用チェックボックスの表示名.
    private static final String[] debugConnectName = {
        "GetPointList",
        "AddPoints",
        "AddPointsWithValidate",
        "DecPoints",
        "GetBuyHistryList",
        "InitBuyHistory",
        "ChangeBuyHistory1",
        "ChangeBuyHistory2",
        "ChangeBuyHistory3",
        "ChangeBuyHistory4",
        "ChangeBuyHistory5",
        "ChangeBuyHistory6",
        "ChangeBuyHistory7",
        "ChangeBuyHistory8",
        "ChangeBuyHistory9",
        "ChangeBuyHistory10",
        "SetOrderId"
    };

    /**
     * respondFlag values: "1" for success, "0" for failure.
     */
    public static final String RESPONSE_VALUE_RESPOND_FLAG_OK = "1";
    public static final String RESPONSE_VALUE_RESPOND_FLAG_NG = "0";

    /**
     * errorCode values returned alongside a failed respondFlag.
     */
    public static final String RESPONSE_VALUE_ERRCODE_BAD_PARAM = "1";
    public static final String RESPONSE_VALUE_ERRCODE_DB_ERR = "2";
    public static final String RESPONSE_VALUE_ERRCODE_CONNECT_SESSION_ERR = "3";
    public static final String RESPONSE_VALUE_ERRCODE_API_RETURN_NUM_ERR = "4";
    public static final String RESPONSE_VALUE_ERRCODE_SIGNATURE_VERIFY_ERR = "5";
    public static final String RESPONSE_VALUE_ERRCODE_NONCE_VERIFY_ERR = "6";

    /**
     * API names, passed to createRequestParam as strAPI and used as keys of flagDebugAPI.
     */
    public static final String API_GET_POINT_LIST = "GetPointList";
    public static final String API_ADD_POINTS = "AddPoints";
    public static final String API_GET_BUYHISTORY_FROM_OID = "GetBuyHistryFromOid";
    public static final String API_GET_ALL_POINTS = "GetAllPoints";

    public static final String API_GET_BUY_HISTORY_LIST = "GetBuyHistryList";
    public static final String API_INIT_BUY_HISTORY = "InitBuyHistory";
    public static final String API_SET_ORDER_ID = "SetOrderId";
    /**
     * For this API the debug flag is looked up by the request's statusId rather than by this name.
     */
    public static final String API_CHANGE_BUY_HISTORY = "ChangeBuyHistory";
    public static final String API_DEC_POINTS = "DecPoints";
    public static final String API_ADD_POINTS_WITH_VALIDATE = "AddPointsWithValidate";
    public static final String API_ACCESS_STAMP = "AccessStamp";

    /**
     * JSON keys of order data handled by the Android Market billing flow.
     */
    public static final String RESPONSE_ANDROIDMARKET_PARAM_NONCE = "nonce";
    public static final String RESPONSE_ANDROIDMARKET_PARAM_NOTIFICATIONID = "notificationId";
    public static final String RESPONSE_ANDROIDMARKET_PARAM_ORDERS = "orders";
    public static final String RESPONSE_ANDROIDMARKET_PARAM_ORDERID = "orderId";
    public static final String RESPONSE_ANDROIDMARKET_PARAM_PACKAGENAME = "packageName";
    public static final String RESPONSE_ANDROIDMARKET_PARAM_PRODUCTID = "productId";
    public static final String RESPONSE_ANDROIDMARKET_PARAM_PURCHASETIME = "purchaseTime";
    public static final String RESPONSE_ANDROIDMARKET_PARAM_PURCHASESTATE = "purchaseState";
    public static final String RESPONSE_ANDROIDMARKET_PARAM_DEVELOPERPAYLOAD = "developerPayload";

    /**
     * statusId values of a purchase record, also used as flagDebugAPI keys for ChangeBuyHistory.
     */
    public static final String RESPONSE_VALUE_STATUSID_SETTLEMENT_START = "1";
    public static final String RESPONSE_VALUE_STATUSID_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR = "2";
    public static final String RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_START = "3";
    public static final String RESPONSE_VALUE_STATUSID_AFTER_SETTLEMENT_COMP_ERR = "4";
    public static final String RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_COMP = "5";
    public static final String RESPONSE_VALUE_STATUSID_GRANT_POINT_START = "6";
    public static final String RESPONSE_VALUE_STATUSID_GRANT_POINT_ERR = "7";
    public static final String RESPONSE_VALUE_STATUSID_GRANT_POINT_COMP = "8";
    public static final String RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_REPORT_ERR = "9";
    public static final String RESPONSE_VALUE_STATUSID_GOOGLE_ORDERID_REGISTER_ERR = "10";

    public static final boolean flagDebugAPIOneShot = true;

    // API名(ChangeBuyHistoryはstatusId)ごとのデバッグエラー要求フラグ.
    public static HashMap<String, Boolean> flagDebugAPI = new HashMap<String, Boolean>() {
        // The anonymous HashMap subclass is Serializable, so it declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            // Every flag starts false, so no debug error is requested until a checkbox is checked.
            put(API_GET_POINT_LIST, false);
            put(API_ADD_POINTS, false);
            put(API_ADD_POINTS_WITH_VALIDATE, false);
            put(API_DEC_POINTS, false);
            put(API_GET_BUY_HISTORY_LIST, false);
            put(API_INIT_BUY_HISTORY, false);
            put(API_SET_ORDER_ID, false);
            // Keys "1" to "9" are statusId values for ChangeBuyHistory; "10" is not preset, so it
            // only appears once its checkbox is clicked or flags are cleared with flgClr true, and
            // until then statusId 10 never gets a debug error.
            put("1", false);
            put("2", false);
            put("3", false);
            put("4", false);
            put("5", false);
            put("6", false);
            put("7", false);
            put("8", false);
            put("9", false);
        }
    };

    // チェックボックス表示名からflagDebugAPIのキーへの対応表.
    private static HashMap<String, String> stringConnectID = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            // The checkbox label is the lookup key, so labels must stay unique and match
            // debugConnectName exactly; ChangeBuyHistory1 to ChangeBuyHistory10 map to statusId
            // "1" to "10".
            put(debugConnectName[0], API_GET_POINT_LIST);
            put(debugConnectName[1], API_ADD_POINTS);
            put(debugConnectName[2], API_ADD_POINTS_WITH_VALIDATE);
            put(debugConnectName[3], API_DEC_POINTS);
            put(debugConnectName[4], API_GET_BUY_HISTORY_LIST);
            put(debugConnectName[5], API_INIT_BUY_HISTORY);
            put(debugConnectName[6], "1");
            put(debugConnectName[7], "2");
            put(debugConnectName[8], "3");
            put(debugConnectName[9], "4");
            put(debugConnectName[10], "5");
            put(debugConnectName[11], "6");
            put(debugConnectName[12], "7");
            put(debugConnectName[13], "8");
            put(debugConnectName[14], "9");
            put(debugConnectName[15], "10");
            put(debugConnectName[16], API_SET_ORDER_ID);
        }
    };

    /**
     * 接続先APIのURLプレフィックスを返す.
     * @return 接続先URL.
     */
    public static String getPrefixApiUrl() {
        // UrlString.urlBase selects the array element; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        DebugLog.d("ApiUrlString_getPrefixApiUrl", "url=" + URL_CONNECT_API[UrlString.urlBase]);
        return URL_CONNECT_API[UrlString.urlBase];
    }

    /**
     * HashMapからAPIパラメータを作成する.
     * 接続先URLは含まない.
     * @param paramMap HashMapのParam.
     * @return APIパラメータ.
     */
    public static String createRequestParam(HashMap<String, String> paramMap, String strAPI) {
        String requestParam = "";
        int idx = 0;
        // TreeMap orders keys in natural String order, so output does not depend on HashMap
        // iteration; {num=5, locale=ja} becomes "locale=ja&num=5". A null key makes this
        // constructor throw NullPointerException.
        TreeMap<String, String> treeParam = new TreeMap<String, String>(paramMap);
        Set<Map.Entry<String, String>> set = treeParam.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        String statusId = null;
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            requestParam += entry.getKey();
            requestParam += "=";
            // Values are appended as they are, and a null value becomes the text "null".
            requestParam += entry.getValue();
            // Remembers the statusId value for the ChangeBuyHistory flag lookup below.
            if (ApiUrlString.RESPONSE_PARAM_STATUS_ID.equals(entry.getKey())) {
                statusId = entry.getValue();
            }
            // Adds a separator after every pair but the last; an empty map gives "" before any
            // debug suffix.
            if (idx < paramMap.size() - 1) {
                requestParam += "&";
            }
            idx++;
        }
        // デバッグ用: フラグが立っていればエラー要求を付加する(一度きり).
        if (null != strAPI) {
            // With statusId=3 and flag "3" true, "statusId=3" becomes "statusId=3&isDebugError=1"
            // and flag "3" is reset; with no statusId parameter, statusId stays null, containsKey
            // fails and nothing is appended.
            if (ApiUrlString.API_CHANGE_BUY_HISTORY.equals(strAPI)) {
                DebugLog.d("dev_DEBUGFLG", "debug flag set 00 " + strAPI + statusId);
                if (ApiUrlString.flagDebugAPI.containsKey(statusId)) {
                    DebugLog.d("dev_DEBUGFLG", "debug flag set 01 " + strAPI + ":" + statusId);
                    if (ApiUrlString.flagDebugAPI.get(statusId) == true) {
                        DebugLog.d("dev_DEBUGFLG", "debug flag set 02 " + strAPI + ":" + statusId);
                        requestParam += "&isDebugError=" + "1";
                        // Resetting makes the request one-shot: the next call for the same key
                        // sends no debug parameter even though its checkbox may still be checked.
                        ApiUrlString.flagDebugAPI.put(statusId, false);
                    }
                }
            } else if (ApiUrlString.flagDebugAPI.containsKey(strAPI)) {
                // Other APIs are keyed by name; names absent from the map, such as GetAllPoints,
                // never get the debug parameter.
                if (ApiUrlString.flagDebugAPI.get(strAPI) == true) {
                    DebugLog.d("dev_DEBUGFLG", "debug flag set " + strAPI);
                    requestParam += "&isDebugError=" + "1";
                    ApiUrlString.flagDebugAPI.put(strAPI, false);
                }
            }
        }
        DebugLog.d("ApiUrlString_createApiUrlParam", "requestParam : " + requestParam);
        DebugLog.d("dev_DEBUGFLG", "requestParam : " + requestParam);
        return requestParam;
    }

    /**
     * Inflates R.layout.checkbox once per entry of debugConnectName, labels the box, gives it a
     * derived id, and appends the inflated row to ll.
     */
    public static void setDebugCheckBox(Activity activity, LinearLayout ll) {
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int idx = 0; idx < debugConnectName.length; idx++) {
            LinearLayout layoutWk = (LinearLayout) inflater.inflate(R.layout.checkbox, null);
            CheckBox cBox = (CheckBox) layoutWk.findViewById(R.id.debugCheckBox);
            cBox.setText(debugConnectName[idx]);
            cBox.setChecked(false);
            // The id is 0x4000 plus the label index, so SetOrderId at index 16 gets 0x4010;
            // clearFlagDebugCheckBox finds boxes with the same formula.
            cBox.setId(idx + 0x00004000);
            cBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    String checkBoxText = (String) checkBox.getText();
                    // Maps the clicked label to its flag key and stores the box's current checked
                    // state, so unchecking also clears a pending request.
                    String apiKey = stringConnectID.get(checkBoxText);
                    ApiUrlString.flagDebugAPI.put(apiKey, checkBox.isChecked());
                    DebugLog.d("dev_DEBUGFLG", "debug flag set " + apiKey
                            + ":" + String.valueOf(ApiUrlString.flagDebugAPI.get(apiKey)));
                }
            });
            // The row must be added here so the later findViewById lookup can reach the box.
            ll.addView(layoutWk);
        }
        // Passing false only unchecks the boxes and leaves any flags already set untouched.
        clearFlagDebugCheckBox(ll, false);
    }

    /**
     * DebugCheckBoxの初期化
     */
    public static void clearFlagDebugCheckBox(LinearLayout ll, boolean flgClr) {
        // Walks the labels in the same order and with the same id formula as setDebugCheckBox.
        DebugLog.d("dev_DEBUGFLG", "clearFlagDebugCheckBox");
        for (int idx = 0; idx < debugConnectName.length; idx++) {
            // With flgClr true, each flag reachable from a label is set to false, adding key "10"
            // if it was absent.
            if (flgClr) {
                String apiKey = stringConnectID.get(debugConnectName[idx]);
                ApiUrlString.flagDebugAPI.put(apiKey, false);
            }
            // If setDebugCheckBox has not populated this layout, findViewById returns null and
            // setChecked throws NullPointerException.
            CheckBox cBox = (CheckBox) ll.findViewById(idx + 0x00004000);
            cBox.setChecked(false);
        }
    }
}
