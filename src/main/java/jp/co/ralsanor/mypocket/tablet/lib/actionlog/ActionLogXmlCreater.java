/*
 * Serializes a list of ActionLogData records into one XML string. createXml opens an actionlog
 * root element, calls addAction once per record in list order, and returns the text. addAction
 * writes an action element holding the common date, id and terminal fields, plus extra fields
 * picked by getActId. addTag writes each field as a text-only child element. All three methods
 * share the mSerializer field, which createXml replaces at the start of every call, so addAction
 * and addTag only work during a createXml call.
 */
package jp.co.ralsanor.mypocket.tablet.lib.actionlog;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * ログデータをXMLにして返す.
 * 
 */
public class ActionLogXmlCreater {

	/**
	 * Element names written into the XML; each field of a record appears as a child element of
	 * action named by one of these constants.
	 */
	public static final String TAG_ACTION_LOG = "actionlog";
	public static final String TAG_ACTION = "action";

	public static final String TAG_ACT_DATE = "act_date";
	public static final String TAG_ACT_ID = "act_id";
	public static final String TAG_COCOA_ID = "cocoa_id";

	public static final String TAG_PUSH_MESSAGE = "push_message";

	public static final String TAG_SAVE_LOCAL = "save_local";
	public static final String TAG_BACKUP_ADDRESS = "backup_address";
	public static final String TAG_BACKUP_GALLERY = "backup_gallery";
	public static final String TAG_BACKUP_SAMETIME = "backup_sametime";
	public static final String TAG_BACKUP_NOWIFI = "backup_nowifi";
	public static final String TAG_BACKUP_TIMING = "backup_timing";
	public static final String TAG_REALTIME_UPLOAD = "realtime_upload";
	public static final String TAG_PIC_AFTER_CHECK = "pic_after_check";
	public static final String TAG_AUTO_LABEL = "auto_label";

	public static final String TAG_TERM_APL_NAME = "term_apl_name";
	public static final String TAG_TERM_APL_VER = "term_apl_ver";
	public static final String TAG_TERM_MODEL = "term_model";
	public static final String TAG_TERM_KIND = "term_kind";
	public static final String TAG_TERM_OS_VER = "term_os_ver";
	public static final String TAG_TERM_CARRIER = "term_carrier";
	public static final String TAG_TERM_NET_KIND = "term_net_kind";

	public static final String TAG_FILE_NAME = "file_name";
	public static final String TAG_FILE_KIND = "file_kind";
	public static final String TAG_FILE_PERSON_LABEL = "file_person_label";
	public static final String TAG_FILE_COMMENT = "file_comment";
	public static final String TAG_FILE_TAG = "file_tag";
	public static final String TAG_FILE_UPTYPE = "file_uptype";

	public static final String TAG_SEARCH_KIND = "search_kind";
	public static final String TAG_SEARCH_VALUE = "search_value";

	public static final String TAG_DECO_TRIM = "deco_trim";
	public static final String TAG_DECO_EFFECT = "deco_effect";
	public static final String TAG_DECO_FRAME = "deco_frame";
	public static final String TAG_DECO_STAMP = "deco_stamp";
	public static final String TAG_DECO_KEY = "deco_key";
	public static final String TAG_DECO_PEN = "deco_pen";
	public static final String TAG_DECO_ROTATE = "deco_rotate";
	public static final String TAG_DECO_FACE_MINIFACE = "deco_face_miniface";
	public static final String TAG_DECO_FACE_BIGEYE = "deco_face_bigeye";
	public static final String TAG_DECO_FACE_WHITE = "deco_face_white";
	public static final String TAG_DECO_FACE_BIGNOSE = "deco_face_bignose";
	public static final String TAG_DECO_FACE_EYELASH = "deco_face_eyelash";
	public static final String TAG_PRINT_KIND = "print_kind";

	/**
	 * Serializer for the document being built; createXml sets a new one on each call, and
	 * addAction and addTag write into it.
	 */
	XmlSerializer mSerializer;

	/**
	 * ログデータをXML文字列に変換して返す.
	 * 
	 * @param actionLogList
	 * @return 作成したXML文字列
	 */
	public String createXml(List<ActionLogData> actionLogList) {
		// Stays null unless every step succeeds, so any exception makes createXml return null,
		// including the NullPointerException that a null list raises in the loop.
		String result = null;
		mSerializer = Xml.newSerializer();

		StringWriter writer = new StringWriter();

		try {
			mSerializer.setOutput(writer);
			// Declares UTF-8 in the XML header; the null standalone argument leaves the standalone
			// attribute out.
			mSerializer.startDocument("UTF-8", null);

			// ルートタグ
			mSerializer.startTag("", TAG_ACTION_LOG);

			// Each record becomes one action element, in list order; an empty list yields a root
			// element with no action children.
			for (ActionLogData mActionLogData : actionLogList) {
				addAction(mActionLogData);
			}

			mSerializer.endTag("", TAG_ACTION_LOG);

			// endDocument closes any open tags and flushes, so the writer holds the whole document
			// before it is read.
			mSerializer.endDocument();

			result = writer.toString();
		} catch (Exception e) {
			// 加工失敗.
		}

		return result;
	}

	/**
	 * Writes one action element: first the ten common fields, then fields chosen by the numeric
	 * action id. An id with no case, for example 1 or 25, gets only the common ten. Serializer
	 * exceptions propagate to createXml.
	 */
	private void addAction(ActionLogData mActionLogData) throws IllegalArgumentException, IllegalStateException,
			IOException {
		mSerializer.startTag("", TAG_ACTION);

		addTag(TAG_ACT_DATE, mActionLogData.getActDate());
		// act_id is written from getActIdText, while the switch below branches on the numeric
		// getActId.
		addTag(TAG_ACT_ID, mActionLogData.getActIdText());
		addTag(TAG_COCOA_ID, mActionLogData.getCocoaId());

		addTag(TAG_TERM_APL_NAME, mActionLogData.getTermAplName());
		addTag(TAG_TERM_APL_VER, mActionLogData.getTermAplVer());
		addTag(TAG_TERM_MODEL, mActionLogData.getTermModel());
		addTag(TAG_TERM_KIND, mActionLogData.getTermKind());
		addTag(TAG_TERM_OS_VER, mActionLogData.getTermOsVer());
		addTag(TAG_TERM_CARRIER, mActionLogData.getTermCarrier());
		addTag(TAG_TERM_NET_KIND, mActionLogData.getTermNetKind());

		// Labels stacked without a body share the body that follows; for example, 3 falls through
		// to 4's list, so both get the same four file fields. Ids not listed reach default and add
		// nothing.
		switch (mActionLogData.getActId()) {
		case 2:
			addTag(TAG_FILE_NAME, mActionLogData.getFileName());
			addTag(TAG_FILE_KIND, mActionLogData.getFileKind());
			addTag(TAG_FILE_COMMENT, mActionLogData.getFileComment());
			addTag(TAG_FILE_TAG, mActionLogData.getFileTag());
			addTag(TAG_FILE_UPTYPE, mActionLogData.getFileUptype());
			break;
		case 3:
		case 4:
			addTag(TAG_FILE_NAME, mActionLogData.getFileName());
			addTag(TAG_FILE_KIND, mActionLogData.getFileKind());
			addTag(TAG_FILE_COMMENT, mActionLogData.getFileComment());
			addTag(TAG_FILE_TAG, mActionLogData.getFileTag());
			break;
		case 5:
		case 8:
		case 9:
		case 11:
		case 20:
		case 21:
		case 22:
			addTag(TAG_FILE_NAME, mActionLogData.getFileName());
			addTag(TAG_FILE_KIND, mActionLogData.getFileKind());
			break;
		case 7:
			addTag(TAG_FILE_NAME, mActionLogData.getFileName());
			addTag(TAG_FILE_KIND, mActionLogData.getFileKind());
			addTag(TAG_FILE_TAG, mActionLogData.getFileTag());
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			addTag(TAG_FILE_NAME, mActionLogData.getFileName());
			break;
		case 23:
			addTag(TAG_FILE_NAME, mActionLogData.getFileName());
			addTag(TAG_FILE_KIND, mActionLogData.getFileKind());
			addTag(TAG_FILE_PERSON_LABEL, mActionLogData.getFilePersonLabel());
			break;
		case 10:
			addTag(TAG_SEARCH_KIND, mActionLogData.getSearchKind());
			addTag(TAG_SEARCH_VALUE, mActionLogData.getSearchValue());
			break;
		// Id 18 writes the nine backup and upload setting fields and no file fields.
		case 18:
			addTag(TAG_BACKUP_ADDRESS, mActionLogData.getBackupAddress());
			addTag(TAG_BACKUP_GALLERY, mActionLogData.getBackupGallery());
			addTag(TAG_BACKUP_SAMETIME, mActionLogData.getBackupSametime());
			addTag(TAG_BACKUP_NOWIFI, mActionLogData.getBackupNowifi());
			addTag(TAG_BACKUP_TIMING, mActionLogData.getBackupTiming());
			addTag(TAG_REALTIME_UPLOAD, mActionLogData.getRealtimeUpload());
			addTag(TAG_PIC_AFTER_CHECK, mActionLogData.getPicAfterCheck());
			addTag(TAG_SAVE_LOCAL, mActionLogData.getSaveLocal());
			addTag(TAG_AUTO_LABEL, mActionLogData.getAutoLabel());
			break;
		case 19:
			addTag(TAG_PUSH_MESSAGE, mActionLogData.getPushMessage());
			break;
		case 24:
			addTag(TAG_FILE_NAME, mActionLogData.getFileName());
			addTag(TAG_FILE_KIND, mActionLogData.getFileKind());
			addTag(TAG_PRINT_KIND, mActionLogData.getPrintKind());
			break;
		// Id 6 writes the file name and kind plus twelve deco_ fields.
		case 6:
			addTag(TAG_FILE_NAME, mActionLogData.getFileName());
			addTag(TAG_FILE_KIND, mActionLogData.getFileKind());
			addTag(TAG_DECO_TRIM, mActionLogData.getDecoTrim());
			addTag(TAG_DECO_EFFECT, mActionLogData.getDecoEffect());
			addTag(TAG_DECO_FRAME, mActionLogData.getDecoFrame());
			addTag(TAG_DECO_STAMP, mActionLogData.getDecoStamp());
			addTag(TAG_DECO_KEY, mActionLogData.getDecoKey());
			addTag(TAG_DECO_PEN, mActionLogData.getDecoPen());
			addTag(TAG_DECO_ROTATE, mActionLogData.getDecoRotate());
			addTag(TAG_DECO_FACE_MINIFACE, mActionLogData.getDecoFaceMiniface());
			addTag(TAG_DECO_FACE_BIGEYE, mActionLogData.getDecoFaceBigeye());
			addTag(TAG_DECO_FACE_WHITE, mActionLogData.getDecoFaceWhite());
			addTag(TAG_DECO_FACE_BIGNOSE, mActionLogData.getDecoFaceBignose());
			addTag(TAG_DECO_FACE_EYELASH, mActionLogData.getDecoFaceEyelash());
			break;
		default:
			break;
		}

		mSerializer.endTag("", TAG_ACTION);
	}

	/**
	 * A null value becomes an empty string, so the element is still written; for example, a null
	 * file comment gives an empty file_comment element instead of no element. The serializer's
	 * text call handles escaping of the content.
	 */
	private void addTag(String tagName, String text) throws IllegalArgumentException, IllegalStateException, IOException {
		if (text == null) {
			text = "";
		}
		mSerializer.startTag("", tagName);
		mSerializer.text(text);
		mSerializer.endTag("", tagName);
	}

}
