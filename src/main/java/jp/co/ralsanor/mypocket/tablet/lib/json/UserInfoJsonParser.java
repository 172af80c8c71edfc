/*
 * Reads a user profile reply into UserInfo. getJsonBody() decodes the bytes as UTF-8 into a
 * JSONObject, and parse() then copies sixteen top-level keys, each read as a string. A null body,
 * a body that is not a JSON object, or any missing key gives an empty UserInfo rather than an
 * exception.
 */
package jp.co.ralsanor.mypocket.tablet.lib.json;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.lib.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

// JSON レスポンスのユーザー情報パーサー
class UserInfoJsonParser extends JsonParser {
	private byte[] mBinaryData = null;	// 生データ

	UserInfoJsonParser(byte[] binaryData) {
		mBinaryData = binaryData;
	}

	// パース処理
	public UserInfo parse() {
		UserInfo result = new UserInfo();
	    if (mBinaryData == null) {
	    	return result;	// データなしの場合は空のエントリーを返す
	    }

	    // ドキュメントのデータを使って JSON オブジェクトを作成
	    result = new UserInfo();
	    try {
	    	JSONObject json = getJsonBody();
	    	if (json == null) {
	    		return result;	// 解析できない場合は空のエントリーを返す
	    	}
	        // All sixteen keys are required. If "notes" alone is absent, getString throws after
	        // the first fifteen setters have run, and the catch discards that partly filled object
	        // for a fresh empty UserInfo.
	        result.setMailAddress(json.getString("mailAddress"));
	        result.setNickName(json.getString("nickName"));
	        result.setLastName(json.getString("lastName"));
	        result.setFirstName(json.getString("firstName"));
	        result.setLastNameKana(json.getString("lastNameKana"));
	        result.setFirstNameKana(json.getString("firstNameKana"));
	        result.setCellularMail(json.getString("cellularMail"));
	        result.setCocoaid(json.getString("cocoaid"));
	        result.setMycocoaid(json.getString("mycocoaid"));
	        // The disk figures are kept as the strings received, and no numeric check is made
	        // here; a value sent as a JSON number must still pass getString.
	        result.setDiskTotal(json.getString("diskTotal"));
	        result.setDiskPrivate(json.getString("diskPrivate"));
	        result.setDiskPrivateUsed(json.getString("diskPrivateUsed"));
	        result.setDiskGroup(json.getString("diskGroup"));
	        result.setDiskAddNow(json.getString("diskAddNow"));
	        result.setDiskAddPossible(json.getString("diskAddPossible"));
	        result.setNotes(json.getString("notes"));
	    }
	    catch (JSONException e) {
	    	// エラーの場合
	    	result = new UserInfo();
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
	    	// Decoding as UTF-8 does not fail on bad byte sequences, which become replacement
	    	// characters. UTF-8 is a charset every Java runtime must support, so a non-JSON body
	    	// such as an HTML error page is caught by the JSONException branch.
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
