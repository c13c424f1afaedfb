/*
 * Wraps one parsed JSON object and reads values from it without throwing: each lookup catches
 * JSONException and falls back to null, 0 or -1. The root is set by a constructor or setParam.
 * Getters read either a top-level key or a key inside one element of a named array. With no root,
 * every lookup returns its fallback.
 */
package jp.co.bririnix.android.connect.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//JSON処理
public class JSONParam {
	static final int RESPOND_FLAG_NONE = -1;
	static final int RESPOND_FLAG_NG = 0;
	static final int RESPOND_FLAG_OK = 1;

	//JSONデータ
	private JSONObject rootObject = null;
	

	//コンストラクタ
	public JSONParam(){
	}

	//コンストラクタ
	public JSONParam(String jsonStr){
		setParam(jsonStr);
	}

	//コンストラクタ
	public JSONParam(JSONObject jsonObj){
		if (rootObject != null) {
			rootObject = null;
		}
		rootObject = jsonObj;
	}
	
	//パラメータをセット
	public boolean setParam(String jsonStr) {
		boolean ret = true;
		try {
			if (rootObject != null) {
				rootObject = null;
			}
			rootObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * JSONObjectを取得
	 * 
	 * @param keyStr
	 *        キー名
	 * @return JSONObjectの値
	 */
	public JSONObject getJSONObject(final String keyStr) {
		JSONObject ret = null;
		
		if (rootObject != null) {
			try {
				ret = rootObject.getJSONObject(keyStr);
			} catch (JSONException e) {
			}
		}
		
		return ret;
	}

	/**
	 * JSON文字列からパラメータ取得
	 * ルートのJSONからパラメータ取得
	 * 指定パラメータが無い場合はnullを返す
	 * @param keyStr キー名
	 * @return キー名に対応する文字列
	 */
	private String getJSONParam(final String keyStr) {
		return getJSONParam(rootObject, keyStr);
	}
	
	/**
	 * JSON文字列からパラメータ取得
	 * 引数で指定したJSONからパラメータ取得
	 * 指定パラメータが無い場合はnullを返す
	 * @param jObj JSONの階層
	 * @param keyStr キー名
	 * @return キー名に対応する文字列
	 */
	private String getJSONParam(JSONObject jObj, final String keyStr) {
		String ret = null;
		
		if (jObj != null) {
			try {
				ret = jObj.getString(keyStr);
			} catch (JSONException e) {
			}
		}
		
		return ret;
	}

	/*
	 * レスポンスデータ取得
	 */
	//レスポンスデータ(int)取得
	public int getResponseInteger(final String keyStr)
    {
        // A missing key gives null, which parseInt rejects, so missing and non-numeric values both
        // yield 0; for example "42" gives 42 and "4.2" gives 0.
        String data = getJSONParam(rootObject, keyStr);
        int ret = 0;
        try
        {
            ret = Integer.parseInt(data);
        } catch (Exception e) {
        	ret = 0;
        }

        return ret;
    }

	//レスポンスデータ(int)取得
	public int getResponseHexInteger(final String keyStr)
    {
        String data = getJSONParam(rootObject, keyStr);
        int ret = 0;
        try
        {
            // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so "0x1F" gives
            // 31 and "010" gives 8; anything else gives 0.
            ret = Integer.decode(data);
        } catch (Exception e) {
        	ret = 0;
        }

        return ret;
    }

	//レスポンスデータ(String)取得
	public String getResponseData(final String keyStr)
    {
        return getJSONParam(rootObject, keyStr);
    }

	//レスポンスデータ(String)取得
	public String getResponseData(final String arrayStr, int id, final String keyStr)
    {
		// A missing array, an out-of-range id or a non-object element leaves pData null, so the
		// result is null.
		JSONObject pData = null;
		if (rootObject != null) {
			try {
				JSONArray pDataArray = rootObject.getJSONArray(arrayStr);
				pData = pDataArray.getJSONObject(id);
			} catch (JSONException e) {
			}
		}
		
		return getJSONParam(pData, keyStr);
    }
	

	//配列の要素数取得
	public int getResponseArrayLength(final String arrayStr)
    {
		// -1 separates a missing key, a non-array value or no root from an empty array, which
		// gives 0.
		int ret = -1;
		
		if (rootObject != null) {
			try {
				JSONArray pData = rootObject.getJSONArray(arrayStr);
				ret = pData.length();
			} catch (JSONException e) { }
		}
		return ret;
    }

}
