/*
 * Turns the raw body of a 400 reply into a Result that holds the server's error message and code.
 * parse() decodes the bytes as UTF-8 through getJsonBody() and then reads the nested "errors"
 * object. A null body, a body that is not a JSON object, or a missing "errors", "message" or
 * "code" key all come back as an empty Result instead of a thrown JSONException.
 */
package jp.co.ralsanor.mypocket.tablet.lib.json;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.lib.Result;

import org.json.JSONException;
import org.json.JSONObject;

// JSON レスポンスの 400 エラーエントリーパーサー
class BadRequestJsonParser extends JsonParser {
	private byte[] mBinaryData = null;	// 生データ

	BadRequestJsonParser(byte[] binaryData) {
		mBinaryData = binaryData;
	}
	
	// パース処理
	public Result parse() {
		Result result = new Result();
	    if (mBinaryData == null) {
	    	return result;	// データなしの場合は空のエントリーを返す
	    }
	    
	    // ドキュメントのデータを使って JSON オブジェクトを作成
	    result = new Result();
	    try {
	    	JSONObject json = getJsonBody();
	    	if (json == null) {
	    		return result;	// 解析できない場合は空のエントリーを返す
	    	}
	        // The expected shape is {"errors":{"message":"...","code":"E01"}}. If "message" is
	        // found but "code" is missing, the catch below replaces the partly filled result with
	        // an empty one.
	        JSONObject jsonData = json.getJSONObject("errors");
	        result.setErrorMessage(jsonData.getString("message"));
	        result.setErrorCode(jsonData.getString("code"));
	    }
	    catch (JSONException e) {
	    	// エラーの場合
	    	result = new Result();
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
