/*
 * Builds requests for the PHFR privacy endpoints and passes them to the inherited postEntry,
 * putEntry and getEntry calls. Each public method forms a URL from the service's END_POINT_PHFR
 * base and wraps it in a PhfrProcess. Where the call needs a body, the method builds it as XML
 * through a package-private create…Xml helper. The result comes back as a PhfrEntry. In action,
 * changeOption and cancel, a null id or any Throwable during the call gives a PhfrEntry with code
 * 0 and a message, never an exception. The other public methods return the inherited call's result
 * directly.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import jp.co.ralsanor.mypocket.tablet.lib.phfr.PhfrProcess;

import org.xmlpull.v1.XmlSerializer;

public class PhotoPrivacyManager extends BaseManager<PhfrEntry> {

	/**
	 * ★ sns_id(外部サービス)の登録
	 * 	外部サービスとの連携許可アカウントを作成します。
	 * 	ここで、sns_id を取得します。
	 * 		<sns_id> は phfr_entry.getNumber() で取得できます。
	 */
	public PhfrEntry createSiteAccount() {
		// user_id holds the PHFR endpoint base from the service constants, and every URL in this
		// class is built on it.
		String user_id		= mService.getConst().END_POINT_PHFR;
		String urlStr		= String.format("%s/privacy/account/post", user_id);
		PhfrProcess process	= new PhfrProcess(urlStr);

		// The body is only the XML declaration, with no root element, so the request carries no
		// fields.
		String xml = "<?xml version='1.0' encoding='utf-8'?>";

		return postEntry(process, xml, true);
	}

	/**
	 * ★ 外部サービスに公開、公開中の状態を確認
	 * 	idで指定された写真について、公開情報の設定（公開許可か公開不許可か）を変更します。
	 * @param fileId							単一ファイルの例：izMDg3Ftzri8fLM8bi32rnYAiIRQPKAR ※ カンマ区切りで配列表記
	 * 											複数ファイルの例：izMDg3Ftzri8fLM8bi32rnYAiIRQPKAR, izMDg3Ftzri8fLM8bi32rnYAiIRQPKAR
	 * @param snsId			 					siteacのレスポンスのdata5をセットする
	 * @param summary			 				写真/動画の説明文無しでも投稿する場合はNULLにする
	 * @param hideexif			 				撮影機器・レンズ情報 を公開する場合は0、非公開の場合は 1 をセットする
	 * @param hidetaken			 				撮影日時/更新日時 を公開する場合は0、非公開の場合は 1 をセットする
	 * @param hidegps			 				撮影場所 を公開する場合は0、非公開の場合は 1 をセットする
	 * @param allowdownload						元画像のダウンロード を許可する場合は1、許可しない場合は0をセットする
	 * @param allowcomment						他ユーザーのコメント を許可する場合は1、許可しない場合は0をセットする
	 */
	public PhfrEntry action(
			String[] fileId,
			int snsId,
			String summary,
			int hideexif,
			int hidetaken,
			int hidegps,
			int allowdownload,
			int allowcomment) {
		PhfrEntry phfrEntry;
		// A null array is rejected before any request is made. The array's length and contents are
		// not checked here.
		if (fileId == null) {
			phfrEntry = new PhfrEntry(0, "fileId is null");
			return phfrEntry;
		}
		String user_id		= mService.getConst().END_POINT_PHFR;
		String urlStr		= String.format("%s/privacy/action/post", user_id);
		PhfrProcess process	= new PhfrProcess(urlStr);

		// The try also covers postEntry, so serializer errors and send failures both become a
		// code-0 entry. Its message is e.getMessage(), which can be null.
		try {
			String xml = createActionXml(
				fileId,
				snsId,
				summary,
				hideexif,
				hidetaken,
				hidegps,
				allowdownload,
				allowcomment);

			return postEntry(process, xml, true);
		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
			return new PhfrEntry(0, e.getMessage());
		}
	}

	/**
	 * Writes an Atom entry whose default namespace and phfr prefix are declared as literal
	 * attributes instead of through setPrefix. The elements come in a fixed order: file_id_list,
	 * sns_id, an optional summary, then the five flags. The int flags are written as given with no
	 * range check, so hideexif=1 becomes <phfr:hideexif>1</phfr:hideexif>, and a value such as 7
	 * would be sent unchanged.
	 */
	String createActionXml(
			String[] fileId,
			int snsId,
			String summary,
			int hideexif,
			int hidetaken,
			int hidegps,
			int allowdownload,
			int allowcomment) throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer s = Xml.newSerializer();
		StringWriter w = new StringWriter();
		s.setOutput(w);

		// Passing null for standalone leaves the standalone attribute out of the XML declaration.
		s.startDocument("utf-8", null);
			s.startTag("", "entry");
				s.attribute("", "xmlns", "http://purl.org/atom/ns#");
				s.attribute("", "xmlns:phfr", "http://cocoa.ntt.com/atom/ns/phfr");

				s.startTag("", "phfr:file_id_list");
				// The whole id array goes out as a single text node, built by getCommaString.
				s.text(getCommaString(fileId));
				s.endTag("", "phfr:file_id_list");

				s.startTag("", "phfr:sns_id");
				s.text(String.valueOf(snsId));
				s.endTag("", "phfr:sns_id");

				// When summary is null, the summary element is left out entirely, not sent empty.
				// The serializer escapes any markup characters in the text.
				if (summary != null) {
					s.startTag("", "summary");
					s.attribute("", "type", "text/plain");
					s.attribute("", "mode", "escaped");
					s.text(summary);
					s.endTag("", "summary");
				}

				s.startTag("", "phfr:hideexif");
				s.text(String.valueOf(hideexif));
				s.endTag("", "phfr:hideexif");

				s.startTag("", "phfr:hidetaken");
				s.text(String.valueOf(hidetaken));
				s.endTag("", "phfr:hidetaken");

				s.startTag("", "phfr:hidegps");
				s.text(String.valueOf(hidegps));
				s.endTag("", "phfr:hidegps");

				s.startTag("", "phfr:allowdownload");
				s.text(String.valueOf(allowdownload));
				s.endTag("", "phfr:allowdownload");

				s.startTag("", "phfr:allowcomment");
				s.text(String.valueOf(allowcomment));
				s.endTag("", "phfr:allowcomment");

			s.endTag("", "entry");
		s.endDocument();

		// The serializer is flushed so that everything it has buffered reaches the StringWriter
		// before toString reads it.
		s.flush();
		return w.toString();
	}

	/**
	 * ★ オプション変更ページ取得
	 * 	外部サービスに公開、公開中の状態を確認します
	 * 	idで指定された写真のオプションと、各オプションの値の一覧を配列で取得します。
	 * @param fileId			指定IDの写真について、公開情報を取得します。
	 */
	public PhfrEntry getOption(String fileId) {
		String user_id		= mService.getConst().END_POINT_PHFR;
		// There is no null guard here: a null id becomes an empty string, so the URL ends in
		// "file_id=" and the request is still sent.
		String urlStr		= String.format("%s/privacy/option/edit/file_id=%s", user_id, fileId != null ? fileId : "");
		PhfrProcess process	= new PhfrProcess(urlStr);

		return getEntry(process, null);
	}

	/**
	 * ★ オプション更新
	 * 	idで指定された写真について、公開情報の設定（公開許可か公開不許可か）を変更します。
	 * @param fileId		 					対象の写真のID
	 * @param hideexif			 				撮影機器・レンズ情報 を公開する場合は0、非公開の場合は 1 をセットする
	 * @param hidetaken			 				撮影日時/更新日時 を公開する場合は0、非公開の場合は 1 をセットする
	 * @param hidegps			 				撮影場所 を公開する場合は0、非公開の場合は 1 をセットする
	 * @param allowdownload						元画像のダウンロード を許可する場合は1、許可しない場合は0をセットする
	 * @param allowcomment						他ユーザーのコメント を許可する場合は1、許可しない場合は0をセットする
	 */
	public PhfrEntry changeOption(
			String fileId,
			int hideexif,
			int hidetaken,
			int hidegps,
			int allowdownload,
			int allowcomment) {
		PhfrEntry phfrEntry;
		if (fileId == null) {
			phfrEntry = new PhfrEntry(0, "fileId is null");
			return phfrEntry;
		}
		String user_id		= mService.getConst().END_POINT_PHFR;
		// This is the same URL as getOption, but it is sent through putEntry with false as the
		// flag. The id is inserted as-is, without URL encoding.
		String urlStr		= String.format("%s/privacy/option/edit/file_id=%s", user_id, fileId);
		PhfrProcess process	= new PhfrProcess(urlStr);

		try {
			// fileId is passed to the builder, but the builder never writes it. The target file is
			// identified only by the URL.
			String xml = createChangeOptionXml(
				fileId,
				hideexif,
				hidetaken,
				hidegps,
				allowdownload,
				allowcomment);

			return putEntry(process, xml, false);
		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
			return new PhfrEntry(0, e.getMessage());
		}
	}

	/**
	 * Builds the same entry as createActionXml, but without file_id_list, sns_id and summary. Only
	 * the five flag elements appear, in the same order.
	 */
	String createChangeOptionXml(
			String fileId,
			int hideexif,
			int hidetaken,
			int hidegps,
			int allowdownload,
			int allowcomment) throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer s = Xml.newSerializer();
		StringWriter w = new StringWriter();
		s.setOutput(w);

		s.startDocument("utf-8", null);
			s.startTag("", "entry");
				s.attribute("", "xmlns", "http://purl.org/atom/ns#");
				s.attribute("", "xmlns:phfr", "http://cocoa.ntt.com/atom/ns/phfr");

				s.startTag("", "phfr:hideexif");
				s.text(String.valueOf(hideexif));
				s.endTag("", "phfr:hideexif");

				s.startTag("", "phfr:hidetaken");
				s.text(String.valueOf(hidetaken));
				s.endTag("", "phfr:hidetaken");

				s.startTag("", "phfr:hidegps");
				s.text(String.valueOf(hidegps));
				s.endTag("", "phfr:hidegps");

				s.startTag("", "phfr:allowdownload");
				s.text(String.valueOf(allowdownload));
				s.endTag("", "phfr:allowdownload");

				s.startTag("", "phfr:allowcomment");
				s.text(String.valueOf(allowcomment));
				s.endTag("", "phfr:allowcomment");

			s.endTag("", "entry");
		s.endDocument();

		s.flush();
		return w.toString();
	}

	/**
	 * ★ すべての外部サービスから公開解除
	 * 	idで指定された写真について、すべての外部サービスからの公開解除し、写真撮れるアプリ以外のアプリから取得できないようにします。
	 * 	ユーザの設定（大容量画像をmypocketにアップ）は公開状態と関連しません。
	 * @param fileId							単一ファイルの例：izMDg3Ftzri8fLM8bi32rnYAiIRQPKAR ※ カンマ区切りで配列表記
	 * 											複数ファイルの例：izMDg3Ftzri8fLM8bi32rnYAiIRQPKAR, izMDg3Ftzri8fLM8bi32rnYAiIRQPKAR
	 */
	public PhfrEntry cancel(String[] fileId) {
		PhfrEntry phfrEntry;
		if (fileId == null) {
			phfrEntry = new PhfrEntry(0, "fileId is null");
			return phfrEntry;
		}
		String user_id		= mService.getConst().END_POINT_PHFR;
		// The format string has one placeholder, so String.format ignores the extra fileId
		// argument. The ids reach the server only through the XML body.
		String urlStr		= String.format("%s/privacy/remove/edit", user_id, fileId);
		PhfrProcess process	= new PhfrProcess(urlStr);

		try {
			// The body carries only file_id_list.
			String xml = createCancelXml(fileId);

			return putEntry(process, xml, true);
		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
			return new PhfrEntry(0, e.getMessage());
		}
	}

	String createCancelXml(
			String[] fileId) throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer s = Xml.newSerializer();
		StringWriter w = new StringWriter();
		s.setOutput(w);

		s.startDocument("utf-8", null);
			s.startTag("", "entry");
				s.attribute("", "xmlns", "http://purl.org/atom/ns#");
				s.attribute("", "xmlns:phfr", "http://cocoa.ntt.com/atom/ns/phfr");

				s.startTag("", "phfr:file_id_list");
				s.text(getCommaString(fileId));
				s.endTag("", "phfr:file_id_list");

			s.endTag("", "entry");
		s.endDocument();

		s.flush();
		return w.toString();
	}

	/**
	 * ★ 外部サービスに公開、公開中の状態を確認
	 * 	外部サービスに公開、公開中の状態を確認します
	 */
	public PhfrEntry getSnsState() {
		// The request takes no parameters and has no body; it is a plain GET of the sns feed.
		String user_id		= mService.getConst().END_POINT_PHFR;
		String urlStr		= String.format("%s/privacy/sns/feed", user_id);
		PhfrProcess process	= new PhfrProcess(urlStr);

		return getEntry(process, null);
	}

	/**
	 * ★ 外部サービスに公開、公開中の状態を確認
	 * 	外部サービスに公開、公開中の状態を確認します
	 * @param fileId			指定IDの写真について、公開情報を取得します。
	 */
	public PhfrEntry getSnsInfo(
			String fileId) {
		PhfrEntry phfrEntry;
		// The id is inserted into the URL as-is, without encoding.
		if (fileId == null) {
			phfrEntry = new PhfrEntry(0, "fileId is null");
			return phfrEntry;
		}
		String user_id		= mService.getConst().END_POINT_PHFR;
		String urlStr		= String.format("%s/privacy/sns/edit/file_id=%s", user_id, fileId);
		PhfrProcess process	= new PhfrProcess(urlStr);

		return getEntry(process, null);
	}
}
