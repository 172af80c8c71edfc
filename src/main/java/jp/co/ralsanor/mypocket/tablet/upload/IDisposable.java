package jp.co.ralsanor.mypocket.tablet.upload;

/**
 * リソースの破棄を行うインターフェース
 */
public interface IDisposable {

	/**
	 * リソースを破棄する。
	 */
	public void dispose();
}
