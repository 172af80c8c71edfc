/*
 * Keeps a queue of files waiting to be sent to the server, saved on disk, and a background worker
 * thread that uploads them one at a time. Each queued file is an UploadEntry whose settings and
 * status are saved in an XML file named by a 17-digit timestamp in the user's upload folder, so
 * createUploadList can rebuild the queue from disk at login, service start or storage mount.
 * addUploadFiles and addFile write the XML and insert the entry into mUploadList, which is kept
 * sorted so in-progress and edit entries lead and failed ones trail. uploader repeatedly takes the
 * head, checks login, network and disk space, and uploadEntry performs the transfer, optional
 * share and privacy settings, action logging and the final status change. WorkerControl lets the
 * worker sleep when nothing can be sent and wakes it when run() is called after new files, login,
 * connectivity or media events.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * アップロード上位
 * 
 */
public class UploadManager implements IManager {
	private static final String TAG = "UploadManager";
	/**
	 * Bit flags OR-ed into the error value in uploadEntry: a failed share sets 1, a failed privacy
	 * setting 2, and both give 3. That number becomes the entry's error code. They also tell
	 * parseNodeList which block it is reading.
	 */
	private static final int ERROR_SHARE = 1;
	private static final int ERROR_PRIVACY = 2;

	/**
	 * Server error codes that uploadEntry treats as authentication failures: the entry is stopped
	 * and a notification is shown instead of marking it as an error.
	 */
	private static final String ATOM_ERR_0003E = "ATOM0003E";
	private static final String ATOM_ERR_0030E = "ATOM0030E";
	private static final String ATOM_ERR_0052E = "ATOM0052E";
	private static final String ATOM_ERR_0176E = "ATOM0176E";

	/**
	 * One queued upload: its target folder, metadata, share and privacy options, status and
	 * progress. The outer class reads and writes its fields directly, and each status change other
	 * than OK, PROGRESS and CANCEL is mirrored into its XML file.
	 */
	public class UploadEntry {
		/**
		 * ERROR, NORESPONSE and SIZE_ERROR count as failed in isFail, which sorts them to the end
		 * of the queue and keeps the worker from sending them.
		 */
		public static final int STATUS_OK = 1;
		public static final int STATUS_WAIT = 2;
		public static final int STATUS_PROGRESS = 3;
		public static final int STATUS_STOP = 4;
		public static final int STATUS_NETWORK = 5;
		public static final int STATUS_AUTH_ERROR = 6;
		public static final int STATUS_ERROR = 7;
		public static final int STATUS_NORESPONSE = 8;
		public static final int STATUS_SIZE_ERROR = 9;
		public static final int STATUS_CANCEL = 16;

		/**
		 * Error code for which getStatusMessage shows its own message instead of the generic coded
		 * one.
		 */
		private static final String OVER = "ST0036E";
		private List<String> mTagIds = new ArrayList<String>();

		/**
		 * The file to send; mXmlFile holds the entry's saved settings and is named by the cache
		 * timestamp plus .xml.
		 */
		private File mOrigiFile;
		private File mXmlFile;
		private File mImageFile;
		private int mStatus = STATUS_WAIT;
		/**
		 * Count of network failures in the current transfer, compared with RETRY_TIME_OUT_ERROR
		 * and reset when the worker finds no usable network.
		 */
		private int mRetry = 0;
		/**
		 * Modes 1 and 2 are treated as edits by isEditMode, mode 4 is sent only over Wi-Fi, and
		 * mode 1 entries are left out of getUploadList and cancelUploadAll.
		 */
		private int mMode = 0;

		private String mParentFolderId;
		private String mMimeType;
		private String mFilename;
		private String mLat;
		private String mLng;
		private String mSummary;
		private PhfrEntry mShare;
		private PhfrEntry mPrivacy;
		private String mGroupId;
		private String mErrorCode;
		private boolean mShowHint;
		private Date mShotDate;
		/**
		 * Set by cancel when a transfer was running, so uploadEntry shows the cancel hint after
		 * the transfer returns instead of at once.
		 */
		private boolean mShowHintDelayed;
		/**
		 * When true, delete() also removes the source file and its folder; retry clears it so the
		 * new entry keeps the file.
		 */
		private boolean mDeleteFile = false;
		private int mProgress;
		private int mProgressByte;
		private long mContentByte;
		private String mActDate;
		private String mUploadKind;

		/**
		 * コンストラクタ
		 * 
		 * @param file
		 */
		private UploadEntry(File file) {
			// The argument is the 17-digit base path. Only the XML path is derived here; the
			// caller fills in the other fields or calls load().
			mXmlFile = new File(file.getPath() + XML_EXT);
			mImageFile = null;
		}

		/**
		 * modeのセッター
		 * 
		 */
		private void setMode(int mode) {
			mMode = mode;
		}

		/**
		 * ステータスゲッター
		 * 
		 * @return ステータス
		 */
		public int getStatus() {
			return mStatus;
		}

		/**
		 * ステータスを文字列に変換する.
		 * 
		 * @return 文字列表現ステータス
		 */
		public String getStatusMessage() {
			String msg = null;

			// OK, PROGRESS and CANCEL have no case and return null.
			switch (mStatus) {
			case STATUS_WAIT:
				msg = mService.getString(R.string.F04);
				break;
			case STATUS_STOP:
				msg = mService.getString(R.string.F07);
				break;
			case STATUS_NETWORK:
				msg = mService.getString(R.string.F05);
				break;
			case STATUS_AUTH_ERROR:
				msg = mService.getString(R.string.F08);
				break;
			case STATUS_ERROR:
				// An ERROR with no code comes from a failure that gave no server code, such as the
				// last branch of uploadEntry.
				if (mErrorCode == null || mErrorCode.length() == 0) {
					msg = mService.getString(R.string.F64);
					break;
				} else if (OVER.equals(mErrorCode)) {
					msg = mService.getString(R.string.F55);
				} else {
					// Codes 1 to 3 are the share/privacy flags from uploadEntry and get their own
					// messages; any other code is inserted into the generic formatted message.
					msg = getSnsErrorMessage();
					if (msg == null) {
						msg = mService.getString(R.string.F06);
						msg = String.format(msg, mErrorCode);
					}
					break;
				}

				break;
			case STATUS_NORESPONSE:
				msg = mService.getString(R.string.F47);
				break;
			case STATUS_SIZE_ERROR:
				msg = mService.getString(R.string.F56);
				break;
			default:
				break;
			}

			return msg;
		}

		/**
		 * アップロードのキャンセル
		 * 
		 * @param showHint
		 *            表示フラグ
		 */
		public void cancel(boolean showHint) {
			// The list is locked before the entry, in the order that a sort resetting the head's
			// status takes them.
			synchronized (mUploadList) {
				synchronized (this) {
					mShowHintDelayed = false;
					mShowHint = showHint;
					// Finished or already cancelled entries are left alone, so a second cancel has
					// no effect.
					if (mStatus != STATUS_OK && mStatus != STATUS_CANCEL) {
						int status = getStatus();
						// CANCEL is sticky: setStatus ignores every later change, so the worker
						// cannot overwrite it when the interrupted transfer returns.
						setStatus(STATUS_CANCEL);
						// For a running transfer the service is asked to stop it, and the hint
						// waits until uploadEntry sees the result.
						if (status == STATUS_PROGRESS) {
							mShowHintDelayed = true;
							mService.cancelUpload();
						}
						// The entry leaves the queue and listeners are told. The worker is woken
						// to move on, and the entry's XML is removed, along with the source when
						// mDeleteFile is set.
						deleteUploadList(this);
						sendUploadListChange();
						mWorkerControl.run();
						delete();
						if (!mShowHintDelayed) {
							cancelShowHint();
						}
					}
				}
			}
		}

		/**
		 * アップロードエントリーの情報を元に再度アップロードを行う.
		 */
		synchronized public void retry() {
			if (canRetry()) {
				// addFile builds a new entry with a new timestamped XML from the same settings,
				// including the original mDeleteFile value.
				boolean result = addFile(mMode, mParentFolderId,
						mOrigiFile.getAbsolutePath(), mMimeType, mFilename,
						mShotDate, mLat, mLng, mSummary, mTagIds, mGroupId,
						mShare, mPrivacy, mDeleteFile, mActDate, mUploadKind);
				if (result) {
					// Cleared before cancel so that this entry's delete() keeps the source file
					// the new entry points to; cancel then drops this entry and its XML without a
					// hint.
					mDeleteFile = false;
					cancel(false);
				}
				// The worker is woken even when addFile failed, for example because the queue
				// already holds MAX_UPLOAD_ENTRYS entries or the user is logged out.
				mWorkerControl.run();
			}
		}

		/**
		 * リトライ可能な状態か調べる.
		 * @return リトライ可能ならtrue
		 */
		public boolean canRetry() {
			// Only failed entries qualify, and not those with codes 1 to 3. For those, the file
			// itself was already added and only the follow-up share or privacy setting failed.
			return isFail(this) && getSnsErrorMessage() == null;
		}

		/**
		 * Maps the codes built from ERROR_SHARE and ERROR_PRIVACY (1, 2, or both as 3) to
		 * messages; a null or any other code gives null.
		 */
		String getSnsErrorMessage() {
			String msg = null;
			if (mErrorCode == null) {
				msg = null;
			} else if (mErrorCode.equals("1")) {
				msg = mService.getString(R.string.F384);
			} else if (mErrorCode.equals("2")) {
				msg = mService.getString(R.string.F385);
			} else if (mErrorCode.equals("3")) {
				msg = mService.getString(R.string.F386);
			}
			return msg;
		}

		/**
		 * Shows the cancel hint at most once, because mShowHint is cleared after use.
		 */
		private void cancelShowHint() {
			if (mShowHint) {
				showHint(String.format(mService.getString(R.string.H04),
						getFilename()));
				mShowHint = false;
			}
		}

		/**
		 * ファイル名ゲッター
		 * 
		 * @return ファイル名
		 */
		public String getFilename() {
			return mFilename;
		}

		/**
		 * ファイルのサイズを取得する
		 * 
		 * @return ファイルのサイズ [btye]、ファイルが無い場合は0
		 */
		public long getFileLength() {
			// A missing source gives 0, so the worker's size check compares against 0.
			return mOrigiFile.isFile() ? mOrigiFile.length() : 0;
		}

		/**
		 * サムネイルゲッター
		 * 
		 * @return サムネイル
		 */
		public Drawable getThumbnail() {
			Bitmap bitmap = null;

			// Asks the file manager for a thumbnail of the local source file. Status 1 is taken as
			// success; any other status or a null bitmap falls back to the no-image drawable.
			FileInfo info = mService.getFileManager().getThumbnail("file",
					"", mFilename, 0, mOrigiFile, null);
			if (info.getStatus() == 1) {
				bitmap = info.getBitmap();
			}
			if (bitmap == null) {
				return mService.getResources().getDrawable(
						R.drawable.thumbnail_noimage);
			} else {
				return new BitmapDrawable(bitmap);
			}
		}

		/**
		 * ステータスをセットする.
		 * 状態をXMLファイルにも保存する.
		 * 
		 * @param status
		 *            ステータス
		 */
		private void setStatus(int status) {
			// Locks the entry so a concurrent cancel cannot interleave; once CANCEL is set,
			// nothing changes it.
			synchronized (this) {
				if (mStatus != STATUS_CANCEL) {
					mStatus = status;
					// Waiting, stopped, network, auth and failed states are written to XML so that
					// createUploadList restores them after a restart. A PROGRESS entry therefore
					// reloads with its last saved status. Write errors are ignored.
					if (mStatus == STATUS_OK || mStatus == STATUS_PROGRESS
							|| mStatus == STATUS_CANCEL) {
						// アップロード済み/中の場合はXMLの更新は行わない(削除早い者勝ち)
					} else {
						try {
							create();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		/**
		 * エントリーをXMLに保存する.
		 * 
		 * @throws IOException
		 */
		private void create() throws IOException {
			// Rewrites the whole XML file from the current fields, with mode and status stored as
			// decimal text.
			createXml(String.valueOf(mMode), mParentFolderId, mXmlFile,
					mMimeType, mFilename, mShotDate, mLat, mLng, mSummary,
					mTagIds, String.valueOf(mStatus), mOrigiFile, mErrorCode,
					mGroupId, mShare, mPrivacy, mDeleteFile);
		}

		/**
		 * 状態をXMLファイルから読み込む.
		 * 
		 * @return true/false
		 */
		private boolean load() {
			// Returns false when the XML is missing, unreadable or rejected by parse; fields read
			// before a rejection stay set on the entry.
			boolean result = false;
			if (mXmlFile.isFile()) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				InputStream in = null;
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					in = new FileInputStream(mXmlFile);
					Document doc = db.parse(in);
					result = parse(doc);
				} catch (ParserConfigurationException e) {
					DebugUtil.LOG.w(e, TAG);
				} catch (SAXException e) {
					DebugUtil.LOG.w(e, TAG);
				} catch (IOException e) {
					DebugUtil.LOG.w(e, TAG);
				} catch (NullPointerException e) {
					DebugUtil.LOG.w(e, TAG);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return result;
		}

		/**
		 * エントリー情報を削除する.
		 */
		private void delete() {
			// The source and its folder are removed only for entries that own their file
			// (mDeleteFile). File.delete removes a folder only when it is empty.
			if (mDeleteFile) {
				if (mOrigiFile != null) {
					if (mOrigiFile.exists()) {
						mOrigiFile.delete();
					}
				}
				if (mOrigiFile != null) {
					File d = mOrigiFile.getParentFile();
					if (d != null) {
						if (d.isDirectory()) {
							d.delete();
						}
					}
				}
			}
			if (mImageFile != null) {
				if (mImageFile.exists()) {
					mImageFile.delete();
				}
			}
			if (mXmlFile != null) {
				if (mXmlFile.exists()) {
					mXmlFile.delete();
				}
			}
		}

		/**
		 * Reads the fields written by createXml from the single upload root and counts the 13
		 * plain fields it recognises. delete_file, share and privacy are not counted, and unknown
		 * tags are ignored.
		 */
		private boolean parse(Document doc) {
			NodeList nodeMap = doc.getElementsByTagName(XML_ROOT);
			if (nodeMap.getLength() == 1) {
				Node nodes = nodeMap.item(0);
				Node node = nodes.getFirstChild();
				int count = 0;
				String s;
				String value;

				for (node = nodes.getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Node ch = node.getFirstChild();
						value = node.getNodeName();
						// An empty element written as a self-closing tag has no child, so its
						// value reads as the empty string.
						s = "";
						if (ch != null) {
							s = ch.getNodeValue();
						}
						if (value.equals(XML_NODE_MODE)) {
							try {
								mMode = Integer.parseInt(s);
								count++;
							} catch (NumberFormatException e) {
								DebugUtil.LOG.d(TAG, "parse false 2");
								return false;
							}
						} else if (value.equals(XML_NODE_PARENT_FOLDER_ID)) {
							mParentFolderId = s;
							count++;
						} else if (value.equals(XML_NODE_FILENAME)) {
							mFilename = s;
							count++;
						} else if (value.equals(XML_NODE_SHOTDATE)) {
							// createXml leaves shotdate out entirely when it is null, so an empty
							// value here rejects the entry.
							if (s.equals(EMPTY)) {
								DebugUtil.LOG.d(TAG, "parse false 4");
								return false;
							}
							try {
								mShotDate = SHOT_DATE_FORMAT.parse(s);
								count++;
							} catch (ParseException e) {
								DebugUtil.LOG.d(TAG, "parse false 3");
								return false;
							}
						} else if (value.equals(XML_NODE_TAGIDS)) {
							if (!s.equals(EMPTY)) {
								// Limit -1 keeps empty items; for example a,,b gives a, an empty
								// string and b.
								String[] tags = s.split(XML_TAGS_DELIMIT, -1);
								for (String tag : tags) {
									mTagIds.add(tag);
								}
							}
							count++;
						} else if (value.equals(XML_NODE_SUMMARY)) {
							mSummary = s;
							count++;
						} else if (value.equals(XML_NODE_LAT)) {
							mLat = s;
							count++;
						} else if (value.equals(XML_NODE_LNG)) {
							mLng = s;
							count++;
						} else if (value.equals(XML_NODE_MIMETYPE)) {
							mMimeType = s;
							count++;
						} else if (value.equals(XML_NODE_STATUS)) {
							try {
								mStatus = Integer.parseInt(s);
								count++;
							} catch (NumberFormatException e) {
								DebugUtil.LOG.d(TAG, "parse false 5");
								return false;
							}
						} else if (value.equals(XML_NODE_FILE)) {
							try {
								mOrigiFile = new File(s);
								count++;
							} catch (Exception e) {
								DebugUtil.LOG.d(TAG, "parse false 6");
								return false;
							}
						} else if (value.equals(XML_NODE_ERROR_CODE)) {
							mErrorCode = s;
							count++;
						} else if (value.equals(XML_NODE_GROUP_ID)) {
							mGroupId = s;
							count++;
						} else if (value.equals(XML_NODE_DELETE_FILE)) {
							// Only 1 means delete; any other value keeps the source.
							if (s.equals(XML_VALUE_DELETE)) {
								mDeleteFile = true;
							} else {
								mDeleteFile = false;
							}
						} else if (value.equals(XML_SHARE)) {
							boolean nodeRet = parseNodeList(
									node.getChildNodes(), ERROR_SHARE);
							if (nodeRet == false) {
								DebugUtil.LOG.d(TAG, "parse false 7");
								return false;
							}
						} else if (value.equals(XML_PRIVACY)) {
							boolean nodeRet = parseNodeList(
									node.getChildNodes(), ERROR_PRIVACY);
							if (nodeRet == false) {
								DebugUtil.LOG.d(TAG, "parse false 8");
								return false;
							}
						}

					}
				}

				// Accepts 11 to 13 counted fields. A file written without a shot date, for
				// example, has 12; more than 13 means repeated tags.
				if (count > XML_NODES || count < (XML_NODES - 2)) {
					DebugUtil.LOG.d(TAG, "parse false 9 count=" + count);
					return false;
				}
				return true;
			}

			DebugUtil.LOG.d(TAG, "parse false 1");
			return false;
		}

		/**
		 * Reads a share or privacy block; whitespace text nodes between the elements have names
		 * like #text and are skipped. A share block needs exactly 5 recognised values (groupid,
		 * hideexif, hidetaken, hidegps, allowdownload). A privacy block needs 7: snsid, summary,
		 * hideexif, hidetaken, hidegps, allowdownload and allowcomment. Otherwise it returns false
		 * and parse rejects the whole entry.
		 */
		boolean parseNodeList(NodeList nodeList, int shareOrPhfr) {
			int count = 0;
			int hideexif = 0;
			int hidetaken = 0;
			int hidegps = 0;
			int allowdownload = 0;
			int allowcomment = 0;
			String groupId = null;
			String summary = null;
			int snsId = 0;

			for (int i = 0; i < nodeList.getLength(); i++) {
				String nodeName = nodeList.item(i).getNodeName();
				String value = null;
				// An empty element has no child and leaves value null, so an empty numeric field
				// makes Integer.parseInt throw and the block is rejected.
				Node nodeFirst = nodeList.item(i).getFirstChild();
				if (nodeFirst != null) {
					value = nodeFirst.getNodeValue();
					DebugUtil.LOG.d(TAG,
							"parseNodeList nodeName:" + nodeName + "  value:"
									+ value);
				}
				if (nodeName.equals(XML_NODE_GROUP_ID)) {
					// In a share block this is the comma-joined group list written by createXml.
					groupId = value;
					count++;
				} else if (nodeName.equals(XML_NODE_SUMMARY)) {
					summary = value;
					count++;
				} else if (nodeName.equals(XML_NODE_SNS_ID)) {
					try {
						snsId = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						return false;
					}
					count++;
				} else if (nodeName.equals(XML_NODE_HIDEEXIF)) {
					try {
						hideexif = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						return false;
					}
					count++;
				} else if (nodeName.equals(XML_NODE_HIDETAKEN)) {
					try {
						hidetaken = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						return false;
					}
					count++;
				} else if (nodeName.equals(XML_NODE_HIDEGPS)) {
					try {
						hidegps = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						return false;
					}
					count++;
				} else if (nodeName.equals(XML_NODE_ALLOWDOWNLOAD)) {
					try {
						allowdownload = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						return false;
					}
					count++;
				} else if (nodeName.equals(XML_NODE_ALLOWCOMMENT)) {
					try {
						allowcomment = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						return false;
					}
					count++;
				}
			}

			if (shareOrPhfr == ERROR_SHARE) {
				if (count == 5) {
					mShare = new PhfrEntry();
					mShare.setShareOption(groupId, hideexif, hidetaken,
							hidegps, allowdownload);
					return true;
				}
			} else {
				if (count == 7) {
					mPrivacy = new PhfrEntry();
					mPrivacy.setPublicOption(snsId, summary, hideexif,
							hidetaken, hidegps, allowdownload, allowcomment);
					return true;
				}
			}

			return false;
		}

		/**
		 * プログレスゲッター
		 * 
		 * @return 転送済みのパーセント
		 */
		public int getProgress() {
			return mProgress;
		}

		/**
		 * アップロードファイルのプログレスバーに表示するパーセントをセットする。 Sets percentage to be displayed
		 * on the progress bar.
		 * 
		 * @param val
		 *            number 0～100
		 */
		public void setProgress(int val) {
			mProgress = val;
		}

		/**
		 * プログレスバーに表示するバイトをを返す。
		 * 
		 * @return 転送済みバイト
		 */
		public int getProgressByte() {
			return mProgressByte;
		}

		/**
		 * プログレスバーに表示するバイトをセットする。
		 * 
		 * @param val
		 *            転送済みバイト
		 * 
		 */
		public void setProgressByte(int val) {
			this.mProgressByte = val;
		}

		/**
		 * アップロードファイルのサイズを返す。 Returns the size of the file to upload.
		 * 
		 * @return ファイルサイズ
		 */
		public long getContentByte() {
			return mContentByte;
		}

		/**
		 * アップロードファイルのサイズを設定する。
		 * 
		 * @param val
		 *            ファイルサイズ
		 */
		public void setContentByte(long val) {
			this.mContentByte = val;
		}
	}

	/**
	 * ファイルアップロードデータクラス
	 * 
	 */
	public static class UploadInfo {
		/**
		 * Caller-filled description of one file to queue; addUploadFiles passes its values to
		 * addFile. Defaults are empty strings, group 0, no tags and no share or privacy options.
		 */
		private int mMode = 0;
		private String mParentFolderId = "";
		private String mPath = "";
		private String mMimeType = "";
		private String mFileName = "";
		private Date mShotDate = null;
		private String mLatitude = "";
		private String mLongitude = "";
		private String mSummary = "";
		/**
		 * Null until addTagId or setTagIds is called; addFile accepts null and then adds no tags.
		 */
		private List<String> mTagIds = null;
		private String mGroupId = "0";
		private PhfrEntry mShare = null;
		private PhfrEntry mPrivacy = null;
		private boolean mDeleteOriginalFile = false;
		private String mActDate = "";
		private String mUploadKind = "";

		UploadInfo() {

		}

		void setMode(int mode) {
			mMode = mode;
		}

		void setParentFolderId(String folderId) {
			mParentFolderId = folderId;
		}

		void setPath(String path) {
			mPath = path;
		}

		void setMimeType(String ext) {
			mMimeType = ext;
		}

		void setFileName(String name) {
			mFileName = name;
		}

		void setShotDate(Date date) {
			mShotDate = date;
		}

		void setLatitude(String lat) {
			mLatitude = lat;
		}

		void setLongitude(String lng) {
			mLongitude = lng;
		}

		void setSummary(String summary) {
			mSummary = summary;
		}

		void setTagIds(List<String> ids) {
			mTagIds = ids;
		}

		void setGroupId(String groupId) {
			mGroupId = groupId;
		}

		void setShare(PhfrEntry share) {
			mShare = share;
		}

		void setPrivacy(PhfrEntry privacy) {
			mPrivacy = privacy;
		}

		public void setActDate(String actDate) {
			mActDate = actDate;
		}

		public void setUploadKind(String uploadKind) {
			mUploadKind = uploadKind;
		}

		public int getMode() {
			return mMode;
		}

		public String getParentFolderId() {
			return mParentFolderId;
		}

		public String getFilePath() {
			return mPath;
		}

		public String getMimeType() {
			return mMimeType;
		}

		public String getFileName() {
			return mFileName;
		}

		public Date getShotDate() {
			return mShotDate;
		}

		public String getLatitude() {
			return mLatitude;
		}

		public String getLongitude() {
			return mLongitude;
		}

		public String getSummary() {
			return mSummary;
		}

		public List<String> getTagIds() {
			return mTagIds;
		}

		public String getGroupId() {
			return mGroupId;
		}

		public PhfrEntry getShare() {
			return mShare;
		}

		public PhfrEntry getPrivacy() {
			return mPrivacy;
		}

		public String getActDate() {
			return mActDate;
		}

		public String getUploadKind() {
			return mUploadKind;
		}

		public void setDeleteOriginalFile(boolean isDelete) {
			mDeleteOriginalFile = isDelete;
		}

		boolean getDeleteOriginalFile() {
			return mDeleteOriginalFile;
		}

		/**
		 * Creates the list on first use, so tags can be added without calling setTagIds.
		 */
		public void addTagId(String tagId) {
			if (mTagIds == null) {
				mTagIds = new ArrayList<String>();
			}
			mTagIds.add(tagId);
		}
	}

	private static final String EMPTY = "";
	/**
	 * Skipped by createUploadList, so it is neither loaded nor deleted.
	 */
	private static final String NOMEDIA = ".nomedia";
	private static final String XML_HEADER = "<?xml version='1.0' encoding='utf-8'?>";
	/**
	 * Produces the 17-digit names of queue files, from year down to milliseconds, matching
	 * UPLOAD_FILE_LENGTH.
	 */
	private static final SimpleDateFormat CACHE_FILE_FORMTAT = new SimpleDateFormat(
			"yyyyMMddHHmmssSSS");
	/**
	 * Minute precision, so any seconds in a shot date are lost when an entry is saved and
	 * reloaded.
	 */
	private static final SimpleDateFormat SHOT_DATE_FORMAT = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm");
	private static final String XML_EXT = ".xml";
	/**
	 * 17 digits for a queue base name, and 21 characters once .xml is added.
	 */
	private static final int UPLOAD_FILE_LENGTH = 17;
	private static final int UPLOAD_INFO_FILE_LENGTH = UPLOAD_FILE_LENGTH
			+ XML_EXT.length();
	/**
	 * addFile refuses a new entry when the list already holds this many.
	 */
	private static final int MAX_UPLOAD_ENTRYS = 1000;

	private static final String XML_ROOT = "upload";
	private static final String XML_NODE_MODE = "mode";
	private static final String XML_NODE_PARENT_FOLDER_ID = "parentFolderId";
	private static final String XML_NODE_FILENAME = "filename";
	private static final String XML_NODE_SHOTDATE = "shotdate";
	private static final String XML_NODE_TAGIDS = "tagids";
	private static final String XML_NODE_SUMMARY = "summary";
	private static final String XML_NODE_LAT = "lat";
	private static final String XML_NODE_LNG = "lng";
	private static final String XML_NODE_MIMETYPE = "mimetype";
	private static final String XML_NODE_STATUS = "status";
	private static final String XML_NODE_FILE = "file";
	private static final String XML_NODE_ERROR_CODE = "errorcode";
	private static final String XML_NODE_GROUP_ID = "groupid";
	private static final String XML_NODE_DELETE_FILE = "delete_file";
	private static final String XML_SHARE = "share";

	private static final String XML_NODE_SNS_ID = "snsid";
	private static final String XML_NODE_HIDEEXIF = "hideexif";
	private static final String XML_NODE_HIDETAKEN = "hidetaken";
	private static final String XML_NODE_HIDEGPS = "hidegps";
	private static final String XML_NODE_ALLOWDOWNLOAD = "allowdownload";
	private static final String XML_NODE_ALLOWCOMMENT = "allowcomment";
	private static final String XML_PRIVACY = "privacy";
	private static final String XML_TAGS_DELIMIT = ",";
	private static final String XML_VALUE_DELETE = "1";
	private static final String XML_VALUE_NO_DELETE = "0";
	// アップロードファイルResに含まれる追加の項目数 : 13
	private static final int XML_NODES = 13;
	/**
	 * A fixed id, so each auth error replaces the previous notification and clearNotification can
	 * remove it.
	 */
	private static final int NOTIFICATION_ID = 44529;
	/**
	 * Network failures allowed for one entry: the first and second wait 3 seconds and retry, and
	 * the third marks it NORESPONSE.
	 */
	private static final int RETRY_TIME_OUT_ERROR = 3;

	private String mUserId;
	private String mUploadTempPath; // path to XML folder
	/**
	 * The queue, kept sorted by mUploadListComparator; every access locks on the list itself.
	 */
	private List<UploadEntry> mUploadList;
	/**
	 * Decremented when an entry before it is removed, and reset by clearAllUploadList.
	 */
	private int mAddListIndex = 0;
	private boolean mUploadLoop = true;
	/**
	 * Bound to the thread that constructs the manager, so popups from showHint run on that
	 * thread's looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Cleared before each transfer and checked afterwards together with STATUS_CANCEL.
	 */
	private boolean bCancel = false;
	/**
	 * Guards the capacity check in addFile and the whole rebuild in createUploadList.
	 */
	private Object lock = new Object();

	private MyPocketService mService = null;

	/**
	 * Class constructor
	 */
	public UploadManager() {

	}

	/* (non-Javadoc)
	 * @see jp.co.ralsanor.mypocket.tablet.lib.IManager#onCreate()
	 */
	/**
	 * 起動処理
	 */
	public void onCreate() {
		DebugUtil.LOG.d(TAG, "onCreate");

		// Must run before other calls, since every list operation synchronises on this list.
		mUploadList = new ArrayList<UploadEntry>();
	}

	/* (non-Javadoc)
	 * @see jp.co.ralsanor.mypocket.tablet.lib.IManager#onDestroy()
	 */
	/**
	 * 終了処理
	 */
	public void onDestroy() {
		DebugUtil.LOG.d(TAG, "onDestroy");
	}
	
	/**
	 * Each broadcast is handled on a new thread locked on the manager. Handlers never overlap, but
	 * they may run in a different order than they arrived.
	 */
	public void onReceive(Context context, final Intent intent) {
		final String action = intent.getAction();
		final Uri uri = intent.getData();

		DebugUtil.LOG.d(TAG, "onReceive: action=%s", intent.getAction());
		if (uri != null) {
			DebugUtil.LOG.d(TAG, "onReceive:    uri=%s", uri.toString());
			DebugUtil.LOG.d(TAG, "onReceive: sdcard=%s", Environment
					.getExternalStorageDirectory().toString());
		}

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (UploadManager.this) {
					if (action.equals(MyPocketService.BC_LOGIN)) {
						// On login the user and folder are refreshed, the auth notification is
						// dropped, the queue is rebuilt from disk and the worker is woken.
						mUserId = mService.getLoginUserId();
						mUploadTempPath = mService.getUploadFolderPath();

						clearNotification();
						createUploadList();
						sendUploadListChange();
						mWorkerControl.run();

					} else if (action.equals(MyPocketService.BC_LOGOUT)) {
						// Logout stops the running transfer and empties the in-memory queue; the
						// XML files stay on disk for the next rebuild.
						mService.cancelUpload();
						clearAllUploadList();
						sendUploadListChange();

					} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						// A connectivity change only wakes the worker, which checks the networks
						// itself in networkConfirm.
						NetworkInfo networkInfo = (NetworkInfo) intent
								.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
						DebugUtil.LOG.d(TAG, "onReceive: CONNECTIVITY_ACTION %s",
								networkInfo.toString());

						mWorkerControl.run();

					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						// The queue is rebuilt only when the main external storage is mounted and
						// writable.
						File sd = Environment.getExternalStorageDirectory();
						if (uri != null
								&& uri.toString().equals((Uri.fromFile(sd))
										.toString())
								&& Util.isWritableStorage()) {

							createUploadList();
							sendUploadListChange();
							mWorkerControl.run();
						}

					} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						// sdcard下を無差別にスキャンするため、アップロードフォルダの状況に関わらず
						// イベントを受け取ってしまう。
						if (Util.isWritableStorage()) {
							sendUploadListChange(); // リストのフレッシュのため
							mWorkerControl.run();
						}

					} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
							|| action.equals(Intent.ACTION_MEDIA_EJECT)) {
						// Unmounting or ejecting the main storage clears the queue; listeners are
						// told only if it held entries.
						File sd = Environment.getExternalStorageDirectory();
						if (uri != null
								&& uri.toString().equals((Uri.fromFile(sd))
										.toString())
								&& clearAllUploadList()) {
							sendUploadListChange();
						}

					} else if (action.equals(MyPocketService.BC_CHANGE_UPLOAD_WIFI)) {
						// 何もしない
					}
				}
			}
		});
		th.start();
	}

	/**
	 * サービスのセッタ
	 * 
	 * @param service
	 *            サービス
	 */
	public void setService(MyPocketService service) {
		// Sets up state as a login broadcast would, then starts the worker thread; this is the
		// only caller of startUpload.
		mService = service;

		if (mService != null) {
			mUserId = mService.getLoginUserId();
			mUploadTempPath = mService.getUploadFolderPath();

			clearNotification();
			createUploadList();
			sendUploadListChange();
			startUpload();
		}
	}

	/**
	 * ファイルをアップロードキューに追加する.<br>
	 * 既にログインしていない場合は何もせずにfalseを返す.
	 * 
	 * @param mode
	 *            モード
	 * @param srcPath
	 *            アップロードファイルのパス
	 * @param folderId
	 *            アップロード先フォルダID
	 * @param mimeType
	 *            アップロードファイルのMIME-TYPE
	 * @return 成否
	 */
	private boolean addFile(int mode, String folderId, String srcPath,
			String mimeType, String title, Date shotDate, String latitude,
			String longitude, String summary, List<String> tagIds,
			String groupId, PhfrEntry share, PhfrEntry privacy,
			boolean deleteFile, String actDate, String uploadKind) {
		// Empty or NaN coordinates become 0.0 so they parse as numbers later; null stays null.
		if (latitude != null
				&& (latitude.isEmpty() || latitude.equals("NaN"))) {
			latitude = new String("0.0");
		}
		if (longitude != null
				&& (longitude.isEmpty() || longitude.equals("NaN"))) {
			longitude = new String("0.0");
		}

		boolean result = false;
		File cacheFile = null;
		UploadEntry entry = null;
		try {
			// With 1000 entries queued, the 1001st is refused and false is returned.
			synchronized (lock) {
				if (mUploadList.size() + 1 > MAX_UPLOAD_ENTRYS) {
					/* 登録上限を超える場合 */
					return result;
				}
			}
			/* ログインしている場合のみ追加する */
			if (mService == null || mService.isLogIn()) {

				// The name is the current time to the millisecond. On a clash with an entry's XML it
				// sleeps 10 ms and tries again, up to ten times.
				for (int i = 0; i < 10; i++) {
					// 日付をキーに書き出し用のファイルを生成する
					Date date = new Date();
					cacheFile = new File(mUploadTempPath,
							CACHE_FILE_FORMTAT.format(date));
					if (new File(cacheFile.getPath() + XML_EXT).exists()) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							DebugUtil.printStackTrace(e);
						}
					} else {
						break;
					}
				}
				// If all ten names clashed, cacheFile still points at a taken name and the
				// IOException path below is used.
				if (cacheFile != null
						&& !new File(cacheFile.getPath() + XML_EXT).exists()) {
					// A missing upload folder is created through the user's id folder before the
					// XML is written.
					if (!cacheFile.getParentFile().exists()) {
						FileSystemManager.getInstance().createIdFolder(
								mService.getLoginUserId());
					}

					// Only the XML is written here; the source file is referenced by its path.
					entry = new UploadEntry(cacheFile);
					// エントリーの情報ファイルを用意する
					entry.setMode(mode);
					entry.mParentFolderId = folderId;
					entry.mFilename = title;
					entry.mMimeType = mimeType;
					entry.mShotDate = shotDate;
					entry.mLat = latitude;
					entry.mLng = longitude;
					entry.mSummary = summary;
					entry.mGroupId = groupId;
					entry.mShare = share;
					entry.mPrivacy = privacy;
					entry.mDeleteFile = deleteFile;
					entry.mActDate = actDate;
					entry.mUploadKind = uploadKind;
					DebugUtil.LOG.d(TAG, "addFile groupId=" + groupId);
					if (tagIds != null) {
						entry.mTagIds.addAll(tagIds);
					}
					entry.mOrigiFile = new File(srcPath);
					// The XML is written before the entry is queued, so a restart can reload it.
					entry.create();
					result = true;
				} else {
					// 空いているファイル名が見つからなかった
					throw new IOException();
				}
			}
		} catch (IOException e) {
			DebugUtil.LOG.w(e, TAG);
			// Clean-up on failure. Because mDeleteFile is already set, entry.delete() also removes
			// the source when deleteFile was requested.
			if (cacheFile != null) {
				cacheFile.delete();
			}
			if (entry != null) {
				entry.delete();
			}
		}

		/*
		 * ここでキューに追加して利用者に通知する。
		 */
		if (result) {
			DebugUtil.LOG.d(TAG,
					"addFile(): folder=%s name=%s path=%s", folderId, title, srcPath);

			// addUploadList may still discard a duplicate edit entry here, while addFile returns
			// true.
			addUploadList(entry);
			sendUploadListChange();
		}

		return result;
	}

	/**
	 * ファイルをアップロードキューに追加する
	 * 
	 * @param infos
	 *            ファイルデータリスト
	 * @see addFile
	 */
	public void addUploadFiles(List<UploadInfo> infos) {
		// Adds each file in turn and stops at the first one found logged out, after checkLogIn has
		// opened the main screen.
		DebugUtil.LOG.d(TAG, "addUploadFiles(): infos=%d", infos.size());
		int entrys = 0;
		int error = 0;

		for (UploadInfo info : infos) {
			if (!checkLogIn()) {
				/* ログインしていない場合 */
				return;
			}

			// ファイルの追加を行う
			boolean result = addFile(info.getMode(), info.getParentFolderId(),
					info.getFilePath(), info.getMimeType(), info.getFileName(),
					info.getShotDate(), info.getLatitude(),
					info.getLongitude(), info.getSummary(), info.getTagIds(),
					info.getGroupId(), info.getShare(), info.getPrivacy(),
					info.getDeleteOriginalFile(), info.getActDate(),
					info.getUploadKind());
			if (result) {
				entrys++;
			} else {
				error++;
			}
		}

		// アップロードの開始
		if (entrys > 0) {
			mWorkerControl.run();
		}

		// With no errors, a hint is shown unless the only file is mode 1; any error shows a hint
		// that depends on whether storage is writable.
		if (entrys > 0 && error == 0) {
			// エラーゼロ
			if (entrys > 1
					|| (entrys == 1 && infos.get(0).getMode() != 1)) {
				showHint(mService.getString(R.string.H02));
			}
		} else if (error > 0) {
			if (Util.isWritableStorage()) {
				showHint(mService.getString(R.string.H05));
			} else {
				showHint(mService.getString(R.string.H01));
			}
		}
	}

	/**
	 * 保持するアップロードリスト(mUploadList)のShallowCopy候補を返す。
	 * 
	 * @return ShallowCopyされたUploadEntryのArrayList
	 */
	public List<UploadEntry> getUploadList() {
		// Builds a new list without mode 1 entries so callers can iterate it without the lock; the
		// entries themselves are shared and change as the worker runs.
		ArrayList<UploadEntry> result = new ArrayList<UploadEntry>();

		synchronized (mUploadList) {
			for (UploadEntry entry : mUploadList) {
				if (entry.mMode != 1) {
					result.add(entry);
				}
			}
		}

		return result;
	}

	/**
	 * アップロードリストをすべてキャンセルする
	 * 
	 * @see UploadManager.UploadEntry#cancel(boolean)
	 */
	public boolean cancelUploadAll() {
		// Iterates a copy because cancel removes entries from mUploadList, and cancel can take the
		// same monitor again because it is reentrant. Returns true if any non-mode-1 entry was
		// present.
		ArrayList<UploadEntry> entryList = new ArrayList<UploadEntry>();

		synchronized (mUploadList) {
			entryList.addAll(mUploadList);
			boolean cancel = false;
			for (UploadEntry entry : entryList) {
				if (entry.mMode != 1) {
					entry.cancel(false);
					cancel = true;
				}
			}
			return cancel;
		}
	}

	/**
	 * ログインチェック
	 * 
	 * @return boolean true: ログインOK false: ログインNG
	 */
	private boolean checkLogIn() {

		/* ログインしていない場合 */
		if (mService != null && !mService.isLogIn()) {
			// When the service exists but is logged out, opens the main screen as a new task and
			// returns false; with no service it returns true.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			switch (2) {
			case 1:
				intent.setClassName("jp.co.ralsanor.mypocket.tablet",
						"jp.co.ralsanor.mypocket.tablet.home.Main");
				break;
			case 2:
				intent.setClassName("jp.co.ralsanor.mypocket.tablet",
						"jp.co.ralsanor.mypocket.tablet.home.Main");
				break;
			}

			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			mService.startActivity(intent);
			return false;
		}
		return true;
	}

	/**
	 * Showhint
	 * 
	 * @param msg
	 *            message
	 */
	private void showHint(final String msg) {
		// Posted so that popups raised on the worker or broadcast threads run on the handler's
		// thread.
		mHandler.post(new Runnable() {
			public void run() {
				Util.hintPopup(mService, msg, Gravity.BOTTOM);
			}
		});
	}
	
	/**
	 * iworkerの起動
	 */
	private void startUpload() {
		// Each call starts another thread running uploader.
		Thread tr = new Thread(mUploadWorker);
		tr.start();
	}

	Runnable mUploadWorker = new Runnable() {
		public void run() {
			// Clears the WorkerControl flags before the first pass.
			mWorkerControl.start();
			uploader();
		}
	};

	/**
	 * 書き出し用フォルダの走査と保存したファイルのアップロード処理
	 * 
	 * アップロード実行部
	 */
	private void uploader() {
		// Each pass handles at most one entry, the head of the sorted queue. A pass that finds
		// nothing sendable calls waitTop, and the next pass then blocks in waitNow until run() is
		// called.
		while (mUploadLoop) {
			UploadEntry entry = null;
			// Blocks only when the last pass called waitTop and no run() came since; a pass that
			// uploaded loops straight on.
			if (mWorkerControl.isKeepRunning() || !mWorkerControl.isWaitTop()) {
				// 連続ループして処理する。
			} else {
				// 停止する。
				mWorkerControl.waitNow();
			}
			// Resets both flags for this pass, so a run() after this point makes the next pass
			// skip waiting.
			mWorkerControl.start();

			// 対象のファイルを見つけるまで同期ブロックする
			synchronized (mUploadList) {

				// Re-sorting every pass applies status changes made since the last one; sortList
				// also resets a displaced head to WAIT.
				sortList(null);
				// 変更通知
				sendUploadListChange();

				if (mUploadList.size() <= 0) {
					// 処理するエントリが無いので。
					mWorkerControl.waitTop();
				} else {
					entry = mUploadList.get(0);
				}
			}

			/* 通信失敗などはリストの情報を読み込んだ時点で設定されているので、単純スキップでもOK。 */
			if (entry != null) {
				// Failed entries sort last, so a failed head means every entry has failed and the
				// worker should sleep.
				if (isFail(entry)) {
					// 失敗のため処理しない。
					entry = null;

					// 処理するエントリが失敗終了なので。
					mWorkerControl.waitTop();
				}
			}

			/* 未ログイン状態の場合 */
			if (entry != null) {
				// STOP is not a failure, so the entry stays at the head and is tried again on the
				// next wake-up, such as a login broadcast.
				if (mService == null || !mService.isLogIn()) {
					/* 未ログインの場合 */
					entry.setStatus(UploadEntry.STATUS_STOP);

					// 処理するエントリがあるけど未ログインなので中断させる。
					mWorkerControl.waitTop();

					// 変更を通知
					sendUploadStatusChange();

					entry = null;
				}
			}

			/* 3Gでの転送が不可の場合 */
			if (entry != null) {
				// Waits for a usable network; a connectivity broadcast wakes the worker again.
				if (networkConfirm(entry)) {
					// 通信可能なので処理を継続します。
				} else {
					DebugUtil.LOG.d(TAG, "network wait");

					entry.mRetry = 0;
					entry.setStatus(UploadEntry.STATUS_NETWORK);

					// 通信出来ず中断されたので、再開待ちする。
					mWorkerControl.waitTop();

					// 変更を通知
					sendUploadStatusChange();

					entry = null;
				}
			}

			if (entry != null) {
				// ディスクの空き容量も確認・・・
				long diskSize = mService.getUploadFileSize();
				if (diskSize < entry.getFileLength()) {
					entry.setStatus(UploadEntry.STATUS_SIZE_ERROR);

					deleteUploadList(entry);
					addUploadList(entry);

					sendUploadListChange();

					entry = null;
				}
			}

			/* アップロード実行部 */
			if (entry != null) {
				uploadEntry(entry);
			}
		}
	}

	/**
	 * アップロードの実行部分
	 * 
	 * @param entry
	 */
	private void uploadEntry(UploadEntry entry) {
		// Sends one entry and sets its final state; runs on the worker thread and returns only
		// after the network calls finish.
		if (mService != null) {
			// 0%で初期化
			entry.setProgress(0);
			entry.setProgressByte(0);

			// ステータス
			entry.setStatus(UploadEntry.STATUS_PROGRESS);
			// PROGRESS is not saved to XML and sorts first, so the entry stays at the head while
			// the transfer runs.
			sendUploadStatusChange();

			bCancel = false;

			boolean noRetry = false;
			Result result = new Result();

			// A copy of the chosen tags taken before auto labels are appended, so the action logs
			// report only the chosen tags.
			List<String> orgTagIds = new ArrayList<String>(entry.mTagIds);
			DebugUtil.LOG.d(TAG, "UPLOAD MODE = " + entry.mMode);
			// A cancel that arrived before this point skips the transfer and goes straight to the
			// result checks below.
			if (entry.getStatus() != UploadEntry.STATUS_CANCEL) {
				
				// 緯度経度が空またはNaNの場合は0.0を代入
				if ((entry.mLat!= null) && (entry.mLat.isEmpty() || entry.mLat.equals("NaN"))) {
					entry.mLat = new String("0.0");
				}
				if ((entry.mLng!= null) && (entry.mLng.isEmpty() || entry.mLng.equals("NaN"))) {
					entry.mLng = new String("0.0");
				}
				
				// With auto labels on, a date tag from the shot date and a location tag from the
				// coordinates are appended. Coordinates that do not parse are logged and skipped.
				if (CommonUtils.getPreferenceAutoLabel(mService)) {
					// 自動ラベル利用時
					if (entry.mShotDate != null) {
						String id = AutoLabelManager.getInstance()
								.createDateTagId(entry.mShotDate);
						if (id != null) {
							if (entry.mTagIds == null) {
								entry.mTagIds = new ArrayList<String>();
							}
							entry.mTagIds.add(id);
						}
					}

					try {
						if (entry.mLat != null && entry.mLat.length() != 0
								&& entry.mLng != null && entry.mLng != null) {
							double lat = Double.parseDouble(entry.mLat);
							double lng = Double.parseDouble(entry.mLng);
							String id = AutoLabelManager.getInstance()
									.createLocationTagId(lat, lng);
							if (id != null) {
								if (entry.mTagIds == null) {
									entry.mTagIds = new ArrayList<String>();
								}
								entry.mTagIds.add(id);
							}
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}

				// Edit modes overwrite an existing server file, found by name in the target
				// folder, instead of adding a new one.
				if (isEditMode(entry)) {
					DebugUtil.LOG.d(TAG, "edit file upload");
					// 編集
					String folderId = entry.mParentFolderId;

					FileInfo fi = getFile(folderId, entry.getFilename(),
							entry.mGroupId);

					String fileId = fi.getFileId();
					// Only a file that was found is overwritten; otherwise the lookup's failure
					// becomes the result.
					if (fi.getStatus() == 1) {
						String summary = fi.getSummary();
						// A summary with line breaks is sent with spaces instead; one without line
						// breaks is sent as null.
						if (summary.contains("\n")) {
							 summary = summary.replace("\n", " ");
						} else {
							summary = null;
						}
						DebugUtil.LOG.d(TAG, "summary  =[" + summary + "]");
						DebugUtil.LOG.d(TAG, "overwriteFile");
						fi = mService
								.getFileManager()
								.overwriteFile(folderId, fileId,
										entry.mOrigiFile.getAbsolutePath(),
										entry.mFilename, entry.mShotDate,
										entry.mLat, entry.mLng,
										summary, null, new Date(),
										entry.mGroupId);
						// noRetry from the file manager ends the network retry loop below at the
						// first failure.
						noRetry = fi.isNoRetry();
						result.setResult(fi);
						if (fi.getStatus() == 1) {
							DebugUtil.LOG.d(TAG, "file id:" + fi.getFileId());
							// 編集したファイルの変更を加えた際に必要な処理
							mService.getEditManager().uploadFinish(
									entry.mOrigiFile.getAbsolutePath(), true);

							// アクションログ送信
							// 編集画像アップロード
							ActionLogData data = new ActionLogData();
							// Records the upload and, when tags were chosen, a tagging record,
							// then sends the queued action logs.
							data.setActDate(entry.mActDate);
							data.setActId(2);
							data.setFileName(entry.mFilename);
							data.setFileKind(ActionLogUtil
									.getFileKind(entry.mFilename));
							data.setFileComment(entry.mSummary);
							data.setFileTag(ActionLogUtil.getFileTag(orgTagIds));
							data.setFileUptype(entry.mUploadKind);
							ActionLogManager.getInstance().addActionLog(data);

							if (orgTagIds.size() > 0) {
								// タグ付け
								// アクションログ送信
								ActionLogData tagdata = new ActionLogData();
								tagdata.setActDate(entry.mActDate);
								tagdata.setActId(7);
								tagdata.setFileName(entry.mFilename);
								tagdata.setFileKind(ActionLogUtil
										.getFileKind(entry.mFilename));
								tagdata.setFileTag(ActionLogUtil.getFileTag(orgTagIds));
								ActionLogManager.getInstance().addActionLog(
										tagdata);
							}

							ActionLogManager.getInstance().sendActionLog();

						}
					} else {
						result.setResult(fi);
					}
				} else {
					// A new file is added to the target folder with all tags, auto labels
					// included.
					FileInfo fi = mService.getFileManager().addFile(
							entry.mParentFolderId, entry.mOrigiFile.getPath(),
							entry.mFilename, entry.mShotDate, entry.mLat,
							entry.mLng, entry.mSummary, entry.mTagIds,
							entry.mGroupId);
					noRetry = fi.isNoRetry();
					result.setResult(fi);

					if (result.getStatus() == 1) {
						// アクションログ送信
						// ファイル追加
						ActionLogData data = new ActionLogData();
						data.setActDate(entry.mActDate);
						data.setActId(2);
						data.setFileName(entry.mFilename);
						data.setFileKind(ActionLogUtil
								.getFileKind(entry.mFilename));
						data.setFileComment(entry.mSummary);
						data.setFileTag(ActionLogUtil.getFileTag(orgTagIds));
						data.setFileUptype(entry.mUploadKind);
						ActionLogManager.getInstance().addActionLog(data);

						if (orgTagIds.size() > 0) {
							// タグ付け
							ActionLogData tagdata = new ActionLogData();
							tagdata.setActDate(entry.mActDate);
							tagdata.setActId(7);
							tagdata.setFileName(entry.mFilename);
							tagdata.setFileKind(ActionLogUtil
									.getFileKind(entry.mFilename));
							tagdata.setFileTag(ActionLogUtil.getFileTag(orgTagIds));
							ActionLogManager.getInstance().addActionLog(
									tagdata);
						}

						// 共有 PUBLIC オプションがあったか？
						int error = 0;
						// Share and privacy settings are applied only after the file was added. A
						// failure sets its flag in error but does not undo the upload.
						if (entry.mShare != null) {
							PhotoShareManager psm = mService
									.getPhotoShareManager();
							try {
								DebugUtil.LOG.d(TAG, "SHARE OPTION");

								// The group list is copied into an array for the share call.
								List<String> groupIdList = entry.mShare.getGroupIdList();
								String[] groups = new String[groupIdList.size()];
								int i = 0;
								for (String s : groupIdList) {
									groups[i++] = s;
								}

								PhfrEntry psd = psm
										.action(new String[] { fi.getFileId() },
												groups,
												entry.mShare.getHideexif(),
												entry.mShare.getHidetaken(),
												entry.mShare.getHidegps(),
												entry.mShare.getAllowdownload());
								if (psd.getStatus() != 1) {
									error |= ERROR_SHARE;
								} else {
									// アクションログ送信
									// 共有設定
									ActionLogData shardata = new ActionLogData();
									shardata.setActDate(entry.mActDate);
									shardata.setActId(9);
									shardata.setFileName(entry.mFilename);
									shardata.setFileKind(ActionLogUtil
											.getFileKind(entry.mFilename));
									ActionLogManager.getInstance().addActionLog(
											shardata);
								}
							} catch (Throwable e) {
								DebugUtil.LOG.w(e, TAG);
								error |= ERROR_SHARE;
							}
						}

						// 共有 PRIVACY オプションがあったか？
						if (entry.mPrivacy != null) {
							PhotoPrivacyManager ppm = mService
									.getPhotoPrivacyManager();
							try {
								DebugUtil.LOG.d(TAG, "PUBLIC OPTION");

								PhfrEntry ppd = ppm
										.action(new String[] { fi.getFileId() },
												entry.mPrivacy.getSnsId(),
												entry.mPrivacy.getSummary(),
												entry.mPrivacy.getHideexif(),
												entry.mPrivacy.getHidetaken(),
												entry.mPrivacy.getHidegps(),
												entry.mPrivacy
														.getAllowdownload(),
												entry.mPrivacy
														.getAllowcomment());
								if (ppd.getStatus() != 1) {
									error |= ERROR_PRIVACY;
								} else {
									// アクションログ送信
									// 公開設定
									ActionLogData shardata = new ActionLogData();
									shardata.setActDate(entry.mActDate);
									shardata.setActId(20);
									shardata.setFileName(entry.mFilename);
									shardata.setFileKind(ActionLogUtil
											.getFileKind(entry.mFilename));
									ActionLogManager.getInstance().addActionLog(
											shardata);
								}
							} catch (Throwable e) {
								DebugUtil.LOG.w(e, TAG);
								error |= ERROR_PRIVACY;
							}
						}

						// Turns the result into a server-style error (status 3) with code 1, 2 or
						// 3, so the entry ends as ERROR with an SNS message and canRetry refuses
						// it.
						if (error != 0) {
							// エラーあり
							result.setErrorCode(String.valueOf(error));
							result.setStatus(3);
						}
						ActionLogManager.getInstance().sendActionLog();
					}
				}
			}

			/* 戻り値の処理 */
			if (result.getStatus() == 1) {
				// アップロード終了通知
				if (entry.mMode != 1) {
					// Mode 1 entries get no completion hint.
					showHint(String.format(mService.getString(R.string.H07),
							entry.mFilename));
				}

				// ステータスが出力されない(処理が早すぎて)のを抑制する為
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				// Status OK is not saved. delete() then removes the XML, and the source for
				// mDeleteFile entries, before the entry leaves the queue.
				entry.setStatus(UploadEntry.STATUS_OK);
				entry.delete();

				deleteUploadList(entry);
				sendUploadListChange();

			} else if (entry.getStatus() == UploadEntry.STATUS_CANCEL
					|| bCancel) {
				/* 途中でCancelが押された処理 */
				if (entry.mShowHintDelayed) {
					// cancel() has already removed and deleted the entry; only its delayed hint is
					// left to show.
					entry.cancelShowHint();
				}
				DebugUtil.LOG.d(TAG, "upload cancel!");

			} else if (result.getStatus() == 2) {
				/* 通信エラー等での失敗処理 */
				// ネットワークエラーの回数カウントアップ
				entry.mRetry++;

				DebugUtil.LOG.d(TAG, "network error (%s)", entry.getFilename());
				// The first and second failures sleep 3 seconds and leave the entry at the head in
				// PROGRESS, so the next pass retries it. The third failure, or any failure with
				// noRetry, marks it NORESPONSE and moves it behind.
				if (!noRetry && entry.mRetry < RETRY_TIME_OUT_ERROR) {
					DebugUtil.LOG.d(TAG, "network error wait (%s)",
							entry.getFilename());
					// ネットワークエラーの回数が3回未満の場合は3秒待ちリトライ
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				} else {
					DebugUtil.LOG.d(TAG, "network error time out (%s)",
							entry.getFilename());
					// ネットワークエラーの回数が3回に達した場合は、
					// ステータスをエラーとしてペンディングする
					entry.setStatus(UploadEntry.STATUS_NORESPONSE);
					showEditError(entry);
					deleteUploadList(entry);
					addUploadList(entry);
					sendUploadListChange();
				}

			} else if (result.getStatus() == 3) {
				/* サーバーからのエラーでの失敗処理 */
				if (result.getErrorCode().equals(ATOM_ERR_0030E)
						|| result.getErrorCode().equals(ATOM_ERR_0052E)
						|| result.getErrorCode().equals(ATOM_ERR_0003E)
						|| result.getErrorCode().equals(ATOM_ERR_0176E)) {
					// 認証エラー
					DebugUtil.LOG.d(TAG, "login error %s", result.getErrorCode());

					// Auth errors leave the entry in place as STOP and raise a notification; it is
					// not marked as failed.
					authErrorNotification();
					entry.setStatus(UploadEntry.STATUS_STOP); // リトライなし
					sendUploadStatusChange();
				} else {
					// その他エラー
					entry.mErrorCode = result.getErrorCode();
					// Other server codes are stored so getStatusMessage can show them, and the
					// entry is moved behind as a failure.
					entry.setStatus(UploadEntry.STATUS_ERROR);
					showEditError(entry);
					deleteUploadList(entry);
					addUploadList(entry);
					sendUploadListChange();
				}
			} else {
				/* その他エラーでの失敗処理 */
				entry.mErrorCode = null;
				// Any other result is a failure without a code.
				entry.setStatus(UploadEntry.STATUS_ERROR);
				showEditError(entry);
				deleteUploadList(entry);
				addUploadList(entry);
				sendUploadListChange();
			}
		}
	}

	/**
	 * エラー時の処理
	 * 
	 * @param entry
	 */
	private void showEditError(UploadEntry entry) {
		/* 編集モードの失敗を通知する */
		if (entry.mMode == 1) {
			// Tells the edit manager that a mode 1 upload failed. Callers invoke this before
			// deleteUploadList, which turns mode 1 into 2.
			mService.getEditManager().uploadFinish(
					entry.mOrigiFile.getAbsolutePath(), false);
		}
	}

	/**
	 * 更新対象のファイルを取得
	 * 
	 * @param folderId
	 *            アップロード先フォルダID
	 * @param fileName
	 *            更新対象とするファイル名
	 * @param groupId
	 *            アクセス権
	 * @return 取得結果
	 */
	private FileInfo getFile(String folderId, String fileName, String groupId) {
		// Pages through the folder listing, 200 per page, filtered by name, and returns the full
		// info of the first exact name match. For example, a count of 450 reads pages 1, 2 and 3
		// and then stops with status 8 if nothing matched.
		FileInfo ret = new FileInfo();
		int page = 1;
		DebugUtil.LOG.d(TAG, "getFile() folderId:" + folderId + " fileName:" + fileName);
		while (true) {
			DebugUtil.LOG.d(TAG, "page:" + page);
			// フォルダ直下ファイル一覧を取得（1ページ200件）
			EntryList el = mService.getFileManager().getFileList(
					"1", folderId, 2, page, 200, fileName, groupId);
			// A listing error ends the search at once with that error.
			if (el.getStatus() != 1) {
				// APIから取得できなかったら即終了
				DebugUtil.LOG.d(TAG, "error(1) page:" + page);
				ret.setResult(el);
				return ret;
			}

			// 直下ファイル群から目的ファイルを探す
			List<EntryList.Entry> entryList = el.getEntryList();
			for (EntryList.Entry entry : entryList) {
				if (entry.getFileName().equals(fileName)) {
					// 目的ファイルが見つかったので、返却する
					DebugUtil.LOG.d(TAG, "hit fileId:" + entry.getFileId());
					return mService.getFileManager().getFileInfo(
							entry.getFileId(), groupId);
				}
			}

			// 見つからない場合はまだ他ページがあるかもしれないので、あるかぎりループを続ける
			if (el.getCount() > page * 200) {
				page++;
			} else {
				DebugUtil.LOG.d(TAG, "not found page:" + page);
				ret.setStatus(8);
				return ret;
			}
		}
	}

	/**
	 * ネットワークの接続確認
	 * 
	 * @param entry
	 *            対象エントリ
	 * @return 現在接続状況が正常かどうか true：正常、false：未接続
	 */
	private boolean networkConfirm(UploadEntry entry) {
		// True if any network passes checkNetworkInfo.
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager) mService
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] nis = cm.getAllNetworkInfo();
		for (NetworkInfo ni : nis) {
			if (checkNetworkInfo(ni, entry)) {
				ret = true;
				// 一つでも通信可能ならOK
				break;
			}
		}

		return ret;
	}

	/**
	 * 接続情報が通信可能状態かどうかをチェックする<br>
	 * 
	 * @param ni
	 *            接続情報
	 * @param entry
	 *            対象エントリ
	 * @return true/false
	 */
	private boolean checkNetworkInfo(NetworkInfo ni, UploadEntry entry) {

		// Disconnected networks fail. Wi-Fi passes for any entry, and other network types pass
		// unless the entry is mode 4.
		boolean ret = true;
		if (ni == null || !ni.isConnected()) {
			// 何も接続されていない場合：エラー
			return false;
		} else {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
				// wifi接続の場合：OK
				return ret;
			} else {
				// wifi以外の接続の場合
				synchronized (mUploadList) {
					if (entry.mMode == 4) {
						// モード4のエントリはwifi以外では送信しない
						ret = false;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 認証エラーの通知を表示する
	 */
	private void authErrorNotification() {
		// Shows a notification whose tap opens the main screen as a new task.
		NotificationManager notificationManager = (NotificationManager) mService
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.status,
				mService.getString(R.string.N01_T), 0);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		switch (2) {
		case 1:
			intent.setClassName("jp.co.ralsanor.mypocket.tablet",
					"jp.co.ralsanor.mypocket.tablet.home.Main");
			break;
		case 2:
			intent.setClassName("jp.co.ralsanor.mypocket.tablet",
					"jp.co.ralsanor.mypocket.tablet.home.Main");
			break;
		}
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		PendingIntent contentIntent = PendingIntent.getActivity(mService, 0,
				intent, 0);

		notification.setLatestEventInfo(mService.getApplicationContext(),
				mService.getString(R.string.N01_T),
				mService.getString(R.string.N01_M), contentIntent);

		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Removes the auth notification, but only while logged in.
	 */
	private void clearNotification() {
		if (mService.isLogIn()) {
			NotificationManager notificationManager = (NotificationManager) mService
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * 書き出し用のXMLを生成する
	 * 
	 */
	private void createXml(String mode, String parentFolderId, File xmlFile,
			String mimeType, String filename, Date shotDate, String lat,
			String lng, String summary, List<String> tagIds, String status,
			File file, String errorCode, String groupId, PhfrEntry share,
			PhfrEntry privacy, boolean deleteFile) throws IOException {
		// Builds the whole document in memory and writes it in one call, replacing any earlier
		// file; parse reads the same tags back.
		FileOutputStream out = null;
		StringBuilder sb = new StringBuilder();

		try {
			out = new FileOutputStream(xmlFile);
			// ヘッダの書き出し
			sb.append(XML_HEADER + "\n");
			sb.append("<" + XML_ROOT + ">" + "\n");
			sb.append(node(XML_NODE_MODE, mode));
			sb.append(node(XML_NODE_PARENT_FOLDER_ID, parentFolderId));
			sb.append(node(XML_NODE_FILENAME, filename));
			// A null shot date leaves the tag out, which parse allows by accepting one field
			// fewer.
			if (shotDate != null) {
				sb.append(node(XML_NODE_SHOTDATE,
						SHOT_DATE_FORMAT.format(shotDate)));
			}
			sb.append(node(XML_NODE_TAGIDS, tagIds));
			sb.append(node(XML_NODE_SUMMARY, summary));
			sb.append(node(XML_NODE_LAT, lat));
			sb.append(node(XML_NODE_LNG, lng));
			sb.append(node(XML_NODE_MIMETYPE, mimeType));
			sb.append(node(XML_NODE_STATUS, status));
			sb.append(node(XML_NODE_FILE, file.getPath()));
			sb.append(node(XML_NODE_ERROR_CODE, errorCode));
			sb.append(node(XML_NODE_GROUP_ID, groupId));
			sb.append(node(XML_NODE_DELETE_FILE, (deleteFile) ? XML_VALUE_DELETE
					: XML_VALUE_NO_DELETE));
			if (share != null) {
				sb.append("<" + XML_SHARE + ">" + "\n");

				// Group ids are joined with commas; for example a and b give a,b.
				String groupIds = "";
				for (String gid : share.getGroupIdList()) {
					if (groupIds.length() > 0) {
						groupIds += XML_TAGS_DELIMIT;
					}
					groupIds += gid;
				}
				sb.append(node(XML_NODE_GROUP_ID, groupIds));
				sb.append(node(XML_NODE_HIDEEXIF,
						String.valueOf(share.getHideexif())));
				sb.append(node(XML_NODE_HIDETAKEN,
						String.valueOf(share.getHidetaken())));
				sb.append(node(XML_NODE_HIDEGPS,
						String.valueOf(share.getHidegps())));
				sb.append(node(XML_NODE_ALLOWDOWNLOAD,
						String.valueOf(share.getAllowdownload())));

				sb.append("</" + XML_SHARE + ">" + "\n");
			}

			if (privacy != null) {
				sb.append("<" + XML_PRIVACY + ">" + "\n");
				sb.append(node(XML_NODE_SNS_ID,
						String.valueOf(privacy.getSnsId())));
				sb.append(node(XML_NODE_SUMMARY,
						String.valueOf(privacy.getSummary())));
				sb.append(node(XML_NODE_HIDEEXIF,
						String.valueOf(privacy.getHideexif())));
				sb.append(node(XML_NODE_HIDETAKEN,
						String.valueOf(privacy.getHidetaken())));
				sb.append(node(XML_NODE_HIDEGPS,
						String.valueOf(privacy.getHidegps())));
				sb.append(node(XML_NODE_ALLOWDOWNLOAD,
						String.valueOf(privacy.getAllowdownload())));
				sb.append(node(XML_NODE_ALLOWCOMMENT,
						String.valueOf(privacy.getAllowcomment())));
				sb.append("</" + XML_PRIVACY + ">" + "\n");
			}

			sb.append("</" + XML_ROOT + ">" + "\n");

			out.write(sb.toString().getBytes());
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Null or empty values become a self-closing tag, which parse reads back as an empty string;
	 * other text is escaped.
	 */
	private String node(String tag, String value) {
		if (value == null || value.length() == 0) {
			return "    <" + tag + " />" + "\n";
		}
		return "    <" + tag + ">" + Util.escapeText(value) + "</" + tag + ">" + "\n";
	}

	/**
	 * 配列の形をしたtagIdsを','区切りの1つの文字列に変換して作ったNodeを返す。
	 * 
	 * @param tagName
	 *            タグ名
	 * @param values
	 *            値
	 * @return node
	 */
	private String node(String tagName, List<String> values) {
		// Joins the values with commas, so x and y give x,y; an empty list gives a self-closing
		// tag.
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(XML_TAGS_DELIMIT);
			}
			sb.append(value);
		}
		return node(tagName, sb.toString());
	}

	/**
	 * リストの再生成
	 */
	private void createUploadList() {
		// Rebuilds the queue from the upload folder under lock. Existing entries are first dropped
		// from memory, XML files are loaded as entries, and stray files are deleted.
		synchronized (lock) {
			clearAllUploadList();

			if (mUploadTempPath == null) {
				return;
			}

			LinkedList<UploadEntry> deleteList = new LinkedList<UploadEntry>();
			File tempFolder = new File(mUploadTempPath);
			if (tempFolder.isDirectory()) {
				// 書き出しフォルダの一覧を取得して、対になっていないファイルは削除
				// XMLの場合はエントリとして読み込む。
				File[] uploadFiles = tempFolder.listFiles();
				// Names are timestamps, so sorting by name loads entries in the order they were
				// created.
				Arrays.sort(uploadFiles, new Comparator<File>() {
					public int compare(File o1, File o2) {
						return o1.compareTo(o2);
					}
				});
				for (int i = 0; i < uploadFiles.length; i++) {
					DebugUtil.LOG.d(TAG,
							"uploadFiles=" + uploadFiles[i].getAbsolutePath());
					if (String.valueOf(uploadFiles[i]).endsWith(NOMEDIA)) {
						// スキップ
					} else if (isImageCache(uploadFiles[i])) {
						// キャッシュファイルの場合
						File xmlFile = new File(
								uploadFiles[i].getPath() + XML_EXT);
						// A 17-digit file without its XML is deleted.
						if (!xmlFile.exists()) {
							// XMLファイルが存在しない場合は対のキャッシュファイルを削除
							uploadFiles[i].delete();
						}
					} else {
						// Any file that is not .nomedia, a 17-digit name or a 21-character XML
						// name is deleted.
						if (!isXMLFile(uploadFiles[i])) {
							// キャッシュでもXMLでもないファイルは削除
							uploadFiles[i].delete();
						} else {
							File p = uploadFiles[i].getParentFile();
							String s = uploadFiles[i].getName();
							// The first 17 characters of the XML name give the base path the
							// constructor expects.
							UploadEntry entry = new UploadEntry(new File(p,
									s.substring(0, UPLOAD_INFO_FILE_LENGTH
											- XML_EXT.length())));
							if (entry.load()) {
								entry.setMode(entry.mMode);
								// A failed mode 1 entry is loaded as mode 2 so it can be retried.
								if (entry.mMode == 1
										&& isFail(entry)) {
									// リストの再取得を行う際に、失敗した編集はリトライとして復旧させる
									DebugUtil.LOG.d(TAG, "MODE EDIT -> EDIT RETRY");
									entry.mMode = 2;
								} else {
									DebugUtil.LOG.d(TAG, "MODE " + entry.mMode);
								}
								addUploadList(entry);
							} else {
								// An XML file that fails to parse is deleted with its entry.
								entry.delete();
							}
						}
					}
				}
			} else {
				return;
			}
			this.lock.notify();

			if (!deleteList.isEmpty()) {
				Iterator<UploadEntry> it = deleteList.iterator();
				while (it.hasNext()) {
					UploadEntry entry = it.next();
					entry.delete();
				}
			}
		}
	}

	/**
	 * ファイルの種別を判定し、キャッシュか否かを返す
	 * 
	 * @param file
	 *            対象ファイル
	 * @return 判定結果
	 */
	private boolean isImageCache(File file) {

		// True for a 17-character name that parses as a long, the form CACHE_FILE_FORMTAT
		// produces.
		boolean b = false;
		String name = file.getName();

		if (name.length() == UPLOAD_FILE_LENGTH) {
			try {
				Long.parseLong(name);
				b = true;
			} catch (NumberFormatException e) {
			}
		}
		return b;
	}

	/**
	 * ファイル種別を判定し、XMLファイルか否かを返す
	 * 
	 * @param file
	 *            対象ファイル
	 * 
	 * @return 判定結果
	 */
	private boolean isXMLFile(File file) {
		// True for a 21-character name whose first 17 characters parse as a long and that ends in
		// .xml.
		boolean b = false;
		String name = file.getName();

		if (name.length() == UPLOAD_INFO_FILE_LENGTH) {
			try {
				Long.parseLong(name.substring(0, UPLOAD_INFO_FILE_LENGTH
						- XML_EXT.length()));
				if (name.endsWith(XML_EXT)) {
					b = true;
				}
			} catch (NumberFormatException e) {
			}
		}

		return b;
	}

	/**
	 * True only when both files exist as regular files.
	 */
	private boolean acceptFile(File imageFile, File xmlFile) {
		if (xmlFile.exists() && xmlFile.isFile() && imageFile.exists()
				&& imageFile.isFile()) {
			return true;
		}
		return false;
	}

	/**
	 * アップロードリストの状態を通知する
	 */
	private void sendUploadListChange() {
		// Broadcast for changes in list membership or order; sendUploadStatusChange below is for
		// status-only changes.
		mService.sendBroadcast(new Intent(MyPocketService.BC_UPLOAD_LIST_CHANGE));
	}

	/**
	 * アップロード中のステータスを通知する
	 */
	private void sendUploadStatusChange() {
		mService.sendBroadcast(new Intent(
				MyPocketService.BC_UPLOAD_STATUS_CHANGE));
	}

	/**
	 * Discards a second pending edit of the same source file. A non-failed edit entry whose source
	 * matches a queued, non-failed edit entry that is not in progress is deleted instead of added;
	 * otherwise sortList inserts it.
	 */
	private void addUploadList(UploadEntry entry) {
		synchronized (mUploadList) {
			if (!isFail(entry) && isEditMode(entry)) {
				for (int i = 0; i < mUploadList.size(); i++) {
					UploadEntry cmpentry = mUploadList.get(i);
					if (!isFail(cmpentry) && isEditMode(cmpentry)
							&& cmpentry.getStatus() != UploadEntry.STATUS_PROGRESS) {
						if (cmpentry.mOrigiFile.getAbsoluteFile().equals(
								entry.mOrigiFile.getAbsoluteFile())) {
							// 同じ編集ファイルは１エントリのみ有効
							entry.delete();
							return;
						}
					}
				}
			}
			sortList(entry);
		}
	}

	/**
	 * Callers must hold the mUploadList monitor. Adds the entry and re-sorts; if the head changed,
	 * the former head is set back to WAIT unless it had failed. For example, a STOP mode 4 head
	 * displaced by a new edit entry becomes WAIT, which setStatus also saves.
	 */
	private void sortList(UploadEntry entry) {
		UploadEntry entryTop = null;
		if (mUploadList.size() > 0) {
			entryTop = mUploadList.get(0);
		}

		if (entry != null) {
			mUploadList.add(entry);
		}
		Collections.sort(mUploadList, mUploadListComparator);
		if (mUploadList.size() > 0) {
			if (mUploadList.get(0) != entryTop) {
				if (entryTop != null && !isFail(entryTop)) {
					// 待つ
					entryTop.setStatus(UploadEntry.STATUS_WAIT);
				}
			}
		}
	}

	/**
	 * Failed entries sort after all others; within the same group, comparator decides the order.
	 */
	Comparator<UploadEntry> mUploadListComparator = new Comparator<UploadEntry>() {
		public int compare(UploadEntry arg0, UploadEntry arg1) {
			if (isFail(arg0) && isFail(arg1) || !isFail(arg0) && !isFail(arg1)) {
				return comparator(arg0, arg1);
			}
			if (isFail(arg0)) {
				return 1;
			}
			return -1;
		}
	};

	private WorkerControl mWorkerControl = new WorkerControl();

	/**
	 * Flags shared by the worker and the code that wakes it. mStop means the last pass found
	 * nothing to send; mKeepRun means run() was called since the pass began. The worker waits on
	 * this object's monitor, and run() notifies it.
	 */
	private class WorkerControl {
		boolean mStop = false;
		boolean mKeepRun = false;

		boolean isWaitTop() {
			return mStop;
		}

		boolean isKeepRunning() {
			return mKeepRun;
		}

		synchronized void run() {
			mKeepRun = true;
			notify();
		}

		synchronized void waitTop() {
			mStop = true;
		}

		synchronized void waitNow() {
			try {
				// Checked again under the lock: a run() that came after the caller's check has
				// set mKeepRun already, and its notify would be lost.
				if (!mKeepRun) {
					wait();
				}
			} catch (InterruptedException e) {
				DebugUtil.printStackTrace(e);
			}
		}

		synchronized void start() {
			// Wakes any thread waiting in waitNow, then clears both flags for the new pass.
			notify();
			mStop = false;
			mKeepRun = false;
		}
	}
	
	/**
	 * Also turns mode 1 into mode 2 whether or not the entry is still listed, so the entry then
	 * appears in getUploadList.
	 */
	private void deleteUploadList(UploadEntry entry) {
		synchronized (mUploadList) {
			int i = mUploadList.lastIndexOf(entry);
			if (entry.mMode == 1) {
				entry.mMode = 2;
			}
			if (i > -1) {
				mUploadList.remove(i);
				// Keeps mAddListIndex pointing at the same entry after a removal before it.
				if (i < mAddListIndex) {
					mAddListIndex--;
				}
			}
		}
	}

	/**
	 * Empties only the in-memory list; returns true if it held entries.
	 */
	private boolean clearAllUploadList() {
		synchronized (mUploadList) {
			boolean b = false;
			if (mUploadList.size() > 0) {
				mUploadList.clear();
				mAddListIndex = 0;
				b = true;
			}
			return b;
		}
	}

	/**
	 * Deletes loose files in the output image folder, and every subfolder except those holding the
	 * source of a queued entry that still owns its file (mDeleteFile). Folders are matched by File
	 * equality of their paths.
	 */
	void cleanEditPhotoFolder() {
		synchronized (mUploadList) {
			HashMap<File,String> deleteFolder = new HashMap<File,String>();
			File f = MyPocketUtils.getOutputImageFolder();
			for (File file : f.listFiles()) {
				if (file.isDirectory()) {
					deleteFolder.put(file,file.getAbsolutePath());
				} else {
					file.delete();
				}
			}
			
			for (int i = 0; i < mUploadList.size(); ++i) {
				UploadEntry entry = mUploadList.get(i);
				if (entry.mDeleteFile) {
					DebugUtil.LOG.d(TAG, "not remove " + entry.mOrigiFile.getParentFile().getAbsolutePath());
					deleteFolder.remove(entry.mOrigiFile.getParentFile());
				}
			}
			
			for(File folder : deleteFolder.keySet()) {
				FileSystemManager.getInstance().deleteFolders(folder);
			}
		}

	}

	/**
	 * ERROR, NORESPONSE and SIZE_ERROR count as failed. STOP, NETWORK and AUTH_ERROR do not, so
	 * those entries stay at the front.
	 */
	private boolean isFail(UploadEntry entry) {
		return (entry.getStatus() == UploadEntry.STATUS_ERROR
				|| entry.getStatus() == UploadEntry.STATUS_NORESPONSE
				|| entry.getStatus() == UploadEntry.STATUS_SIZE_ERROR);
	}

	/**
	 * Order inside a group: a PROGRESS entry first, then edit modes by XML name, then other modes
	 * except 4 by XML name, then mode 4 by XML name. Because names are timestamps, each class runs
	 * oldest first. For example, mode 3 against mode 0 compares names, and mode 3 against mode 4
	 * gives -1.
	 */
	private int comparator(UploadEntry arg0, UploadEntry arg1) {
		// 処理順序
		// 処理中ステータスを優先、次に編集、モード3、モード4の順
		int r = -1;
		if (arg0.mStatus == UploadEntry.STATUS_PROGRESS) {
			r = -1;
		} else if (arg1.mStatus == UploadEntry.STATUS_PROGRESS) {
			r = 1;
		} else if (isEditMode(arg0)) {
			// 編集の場合
			if (!isEditMode(arg1)) {
				r = -1;
			} else {
				r = arg0.mXmlFile.getName().compareTo(arg1.mXmlFile.getName());
			}
		} else if (arg0.mMode == 3) {
			if (isEditMode(arg1)) {
				r = 1;
			} else if (arg1.mMode == 4) {
				r = -1;
			} else {
				r = arg0.mXmlFile.getName().compareTo(arg1.mXmlFile.getName());
			}
		} else if (isEditMode(arg1)) {
			r = 1;
		} else if (arg0.mMode == 4 && arg1.mMode != 4) {
			r = 1;
		} else if (arg0.mMode != 4 && arg1.mMode == 4) {
			r = -1;
		} else {
			r = arg0.mXmlFile.getName().compareTo(arg1.mXmlFile.getName());
		}

		return r;
	}

	/**
	 * Modes 1 and 2 count as edits.
	 */
	private boolean isEditMode(UploadEntry entry) {
		return (entry.mMode == 1 || entry.mMode == 2);
	}
}
