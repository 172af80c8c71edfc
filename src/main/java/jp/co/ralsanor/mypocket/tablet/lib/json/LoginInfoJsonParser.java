package jp.co.ralsanor.mypocket.tablet.lib.json;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.lib.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

// JSON レスポンスのログイン情報パーサー
class LoginInfoJsonParser extends JsonParser {
	private byte[] mBinaryData = null;	// 生データ
	
	LoginInfoJsonParser(byte[] binaryData) {
		mBinaryData = binaryData;
	}
	
	// パース処理
	public LoginInfo parse() {
		LoginInfo result = new LoginInfo();
	    if (mBinaryData == null) {
	    	return result;	// データなしの場合は空のエントリーを返す
	    }
	    
	    // ドキュメントのデータを使って JSON オブジェクトを作成
	    result = new LoginInfo();
	    try {
	    	JSONObject json = getJsonBody();
	    	if (json == null) {
	    		return result;	// 解析できない場合は空のエントリーを返す
	    	}
	        // Keys are read from the top-level object, with no wrapper such as the "errors" object
	        // used for 400 replies.
	        // Both "token" and "issued" are required; if either is missing the partly filled
	        // result is dropped and an empty LoginInfo returned.
	        result.setToken(json.getString("token"));
	        result.setIssued(json.getString("issued"));
	    }
	    catch (JSONException e) {
	    	// エラーの場合
	    	result = new LoginInfo();
	    }
	    
	    return result;
	}

	// JSON となるオブジェクトを取得
	private JSONObject getJsonBody() {
		JSONObject json = null;
	    
	    if (mBinaryData == null) {
	    	return null;	// データなしの場合は null を返す
	    }
	    
	    // ドキュメントのデータを使って JSON オブジェクトを作成
	    json = new JSONObject();
	    try {
	    	// Non-JSON or non-object text yields null here, which parse() treats as an empty
	    	// result.
	    	String jsonBody = new String(mBinaryData, "UTF-8");
		    json = new JSONObject(jsonBody);
	    } catch (JSONException e) {
	    	// エラーの場合は null を返却
	    	json = null;
	    } catch (UnsupportedEncodingException e) {
	    	json = null;
		}
	    
	    return json;
	}
}
