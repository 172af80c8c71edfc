/*
 * Static entry points that turn a reply body into a LoginInfo, UserInfo or Result by handing the
 * bytes to the matching package-private parser. Each one checks for null first and returns a new
 * empty object in that case, so every method here returns a non-null object.
 */
package jp.co.ralsanor.mypocket.tablet.lib.json;

import jp.co.ralsanor.mypocket.tablet.lib.LoginInfo;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.UserInfo;

// JSON 解析ユーティリティクラス
public class JsonUtil {
	// ログイン通信の結果を取得する.
	public static LoginInfo LoginInfoParseProcess(byte[] binaryData) {
		LoginInfoJsonParser parser = null;
	    LoginInfo result = null;
 
	    if (binaryData == null) {
	    	result = new LoginInfo();	// データなしの場合は空のエントリーを返す
	    }
	    else {
	    	parser = new LoginInfoJsonParser(binaryData);
	    	result = parser.parse();
	    }

	    return result;
	}
	
	// ユーザー情報通信の結果を取得する.
	public static UserInfo UserInfoParseProcess(byte[] binaryData) {
		UserInfoJsonParser parser = null;
	    UserInfo result = null;
 
	    if (binaryData == null) {
	    	result = new UserInfo();	// データなしの場合は空のエントリーを返す
	    }
	    else {
	    	parser = new UserInfoJsonParser(binaryData);
	    	result = parser.parse();
	    }

	    return result;
	}	
	// 400 エラー応答の結果を取得する.
	public static Result BadRequestParseProcess(byte[] binaryData) {
		BadRequestJsonParser parser = null;
	    Result result = null;
 
	    if (binaryData == null) {
	    	result = new Result();	// データなしの場合は空のエントリーを返す
	    }
	    else {
	    	parser = new BadRequestJsonParser(binaryData);
	    	result = parser.parse();
	    }

	    return result;
	}
}
