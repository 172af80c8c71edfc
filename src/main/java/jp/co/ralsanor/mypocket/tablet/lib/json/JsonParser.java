package jp.co.ralsanor.mypocket.tablet.lib.json;

/// JSON 解析の基底クラス
public class JsonParser {
	// コンストラクタ
	JsonParser() { }
}
