/*
 * Classifies files by extension, reads photo, video and contact details from Android content
 * providers, and reads and writes a few stored settings. The extension lookup drives the
 * isPhoto/isMovie checks, and the media readers turn one provider row into an ImageData or
 * MovieData, using the Util helpers for shot date and place. getDefaultTagIDs picks the tag IDs
 * whose stored time window contains the current time. There are also a static list of open
 * activities, a background location lookup that tries GPS and then the network provider, and a
 * scheme for joining path segments that escapes separators with U+00A5 (YEN SIGN).
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video.VideoColumns;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ユーティリティクラス
 *
 */
public class MyPocketUtils {
	/**
	 * getMode returns this value, and it equals TABLET, not SMART_PHONE or SERVER.
	 */
	public static final int MODE = 2;
    public static final int SERVER = 1;
    protected static final int TABLET = 2;

	protected static final int SMART_PHONE = 1;

	private final static String TAG = "MyPocketUtils";
	// -------------------------
	private static final String[] IMAGEFILE_COLUMNS = { ImageColumns._ID, ImageColumns.DATA, ImageColumns.MIME_TYPE, ImageColumns.LATITUDE, ImageColumns.LONGITUDE, ImageColumns.DATE_TAKEN }; // 画像情報取得用のカラム
	private static final String SELECTION = ImageColumns.DATA + "=?";

	/**
	 * The COLUMNS_MOVIE_* indexes below are positions in this array, so any reordering here must
	 * also move those indexes; index 3 (the display name) is not read by any shown method.
	 */
	private static final String[] MOVIEFILE_COLUMNS = { VideoColumns._ID, VideoColumns.DATA, VideoColumns.MIME_TYPE, VideoColumns.DISPLAY_NAME, VideoColumns.LATITUDE, VideoColumns.LONGITUDE, VideoColumns.DATE_TAKEN, VideoColumns.DURATION }; // 動画情報取得用のカラム

	/**
	 * These are positions in IMAGEFILE_COLUMNS; index 0 (the row ID) is fetched but not read.
	 */
	private static final int COLUMNS_PHOTO_DATA = 1;
	private static final int COLUMNS_PHOTO_MIMETYPE = 2;
	private static final int COLUMNS_PHOTO_LATITUDE = 3;
	private static final int COLUMNS_PHOTO_LONGITUDE = 4;
	private static final int COLUMNS_PHOTO_DATETAKEN = 5;

	/**
	 * The movie indexes skip 3 because MOVIEFILE_COLUMNS puts the display name between the MIME
	 * type and the latitude.
	 */
	private static final int COLUMNS_MOVIE_DATA = 1;
	private static final int COLUMNS_MOVIE_MIMETYPE = 2;
	private static final int COLUMNS_MOVIE_LATITUDE = 4;
	private static final int COLUMNS_MOVIE_LONGITUDE = 5;
	private static final int COLUMNS_MOVIE_DATETAKEN = 6;
	private static final int COLUMNS_MOVIE_DURATION = 7;

	/**
	 * File-type codes run from 161 to 177; SUFFIX_TABLE uses only the codes up to 173, and the
	 * folder and album codes never come from an extension lookup.
	 */
	static final int FILETYPE_AUDIO = 161;
	static final int FILETYPE_HTML = 162;
	static final int FILETYPE_PDF = 163;
	static final int FILETYPE_TEXT = 164;
	static final int FILETYPE_ARCHIVE = 165;
	static final int FILETYPE_IMAGE = 166;
	static final int FILETYPE_EXE = 167;
	static final int FILETYPE_MOVIE = 168;
	static final int FILETYPE_DATABASE = 169;
	static final int FILETYPE_TABLE = 170;
	static final int FILETYPE_PRESENTATION = 171;
	static final int FILETYPE_DOCUMENT = 172;
	static final int FILETYPE_OTHER = 173;
	static final int FILETYPE_NORMAL_FOLDER = 174;
	static final int FILETYPE_STOCK_FOLDER = 175;
	static final int FILETYPE_NORMAL_ALBUM = 176;
	static final int FILETYPE_STOCK_ALBUM = 177;

	/**
	 * Package names probed through PackageManager by the checkPocket* methods further down.
	 */
	static final String PKG_PHOTO = "jp.co.ralsanor.mypocket.photo";
	static final String PKG_MOVIE = "jp.co.ralsanor.mypocket.movie";
	static final String PKG_ADDRESS = "jp.co.ralsanor.mypocket.addressbook";

	// 拡張子のマップ
	static final String SUFFIX_BAT = ".bat";
	static final String SUFFIX_CLASS = ".class";
	static final String SUFFIX_COM = ".com";
	static final String SUFFIX_EXE = ".exe";
	static final String SUFFIX_SER = ".ser";

	/**
	 * Flags held for one extension in SUFFIX_TABLE; a single instance is shared by every lookup of
	 * that extension, so changing a field here changes later lookups too.
	 */
	public static class SuffixData {
		/**
		 * Only the six-argument constructor sets this flag, so every entry built with five
		 * arguments keeps false, PNG included.
		 */
		public boolean isPhotoImage = false;

		public int type;
		public boolean isPhotoMyPocket;
		public boolean isPhotoLocal;
		public boolean isMovie;
		public boolean isPhotoLocalMedia;

		/**
		 * Arguments map in order to type, isPhotoMyPocket, isPhotoLocal, isMovie and
		 * isPhotoLocalMedia; isPhotoImage keeps its default of false.
		 */
		public SuffixData(final int type, final boolean photoMyPocket, final boolean isPhotoLocal, final boolean isMovie, boolean isPhotoLocalMedia) {
			this.type = type;
			this.isPhotoMyPocket = photoMyPocket;
			this.isPhotoLocal = isPhotoLocal;
			this.isMovie = isMovie;
			this.isPhotoLocalMedia = isPhotoLocalMedia;
		}

		/**
		 * Same as the five-argument form, but it also sets isPhotoImage; only the JPEG-family
		 * entries use it.
		 */
		public SuffixData(final int type, final boolean photoMyPocket, final boolean isPhotoLocal, final boolean isMovie, boolean isPhotoLocalMedia, final boolean isPhotoImage) {
			this.type = type;
			this.isPhotoMyPocket = photoMyPocket;
			this.isPhotoLocal = isPhotoLocal;
			this.isMovie = isMovie;
			this.isPhotoLocalMedia = isPhotoLocalMedia;
			this.isPhotoImage = isPhotoImage;
		}

	}

	static final String SUFFIX_AI = ".ai";
	static final String SUFFIX_AIF = ".aif";
	static final String SUFFIX_AIFC = ".aifc";
	static final String SUFFIX_AIFF = ".aiff";
	static final String SUFFIX_AU = ".au";
	static final String SUFFIX_KAR = ".kar";
	static final String SUFFIX_M3U = ".m3u";
	static final String SUFFIX_MID = ".mid";
	static final String SUFFIX_MIDI = ".midi";
	static final String SUFFIX_MP3 = ".mp3";
	static final String SUFFIX_PLS = ".pls";
	static final String SUFFIX_RA = ".ra";
	static final String SUFFIX_RAM = ".ram";
	static final String SUFFIX_RMM = ".rmm";
	static final String SUFFIX_SMF = ".smf";
	static final String SUFFIX_WAV = ".wav";
	static final String SUFFIX_WAX = ".wax";
	static final String SUFFIX_WMA = ".wma";
	static final String SUFFIX_XPL = ".xpl";

	static final String SUFFIX_HTM = ".htm";
	static final String SUFFIX_HTML = ".html";
	static final String SUFFIX_SHTML = ".shtml";
	static final String SUFFIX_FDF = ".fdf";
	static final String SUFFIX_PDF = ".pdf";
	static final String SUFFIX_RT = ".rt";
	static final String SUFFIX_TEXT = ".text";
	static final String SUFFIX_TXT = ".txt";
	static final String SUFFIX_GZ = ".gz";
	static final String SUFFIX_HQX = ".hqx";
	static final String SUFFIX_JAR = ".jar";
	static final String SUFFIX_TAR = ".tar";
	static final String SUFFIX_TAZ = ".taz";
	static final String SUFFIX_TGZ = ".tgz";
	static final String SUFFIX_Z = ".z";
	static final String SUFFIX_ZIP = ".zip";

	static final String SUFFIX_BMP = ".bmp";
	static final String SUFFIX_DWG = ".dwg";
	static final String SUFFIX_EPS = ".eps";
	static final String SUFFIX_FIF = ".fif";
	static final String SUFFIX_GIF = ".gif";
	static final String SUFFIX_IEF = ".ief";
	static final String SUFFIX_IFS = ".ifs";
	static final String SUFFIX_JFIF = ".jfif";
	static final String SUFFIX_JPE = ".jpe";
	static final String SUFFIX_JPEG = ".jpeg";
	static final String SUFFIX_JPG = ".jpg";
	static final String SUFFIX_PCD = ".pcd";
	static final String SUFFIX_PJP = ".pjp";
	static final String SUFFIX_PJPEG = ".pjpeg";
	static final String SUFFIX_PNG = ".png";
	static final String SUFFIX_RF = ".rf";
	static final String SUFFIX_RP = ".rp";
	static final String SUFFIX_SVF = ".svf";
	static final String SUFFIX_TIF = ".tif";
	static final String SUFFIX_TIFF = ".tiff";
	static final String SUFFIX_WI = ".wi";

	static final String SUFFIX_DCR = ".dcr";
	static final String SUFFIX_DIR = ".dir";
	static final String SUFFIX_DXR = ".dxr";
	static final String SUFFIX_EXT = ".ext";
	static final String SUFFIX_ICO = ".ico";
	static final String SUFFIX_JS = ".js";
	static final String SUFFIX_MHT = ".mht";
	static final String SUFFIX_MHTML = ".mhtml";
	static final String SUFFIX_MPP = ".mpp";
	static final String SUFFIX_P7C = ".p7c";
	static final String SUFFIX_P7M = ".p7m";
	static final String SUFFIX_RM = ".rm";
	static final String SUFFIX_RMX = ".rmx";
	static final String SUFFIX_RNX = ".rnx";
	static final String SUFFIX_RSJ = ".rsj";
	static final String SUFFIX_RSML = ".rsml";
	static final String SUFFIX_SWF = ".swf";
	static final String SUFFIX_XDW = ".xdw";

	static final String SUFFIX_MDA = ".mda";
	static final String SUFFIX_MDB = ".mdb";
	static final String SUFFIX_MDE = ".mde";

	static final String SUFFIX_3G2 = ".3g2";
	static final String SUFFIX_3GP = ".3gp";
	static final String SUFFIX_AMC = ".amc";
	static final String SUFFIX_ASF = ".asf";
	static final String SUFFIX_ASX = ".asx";
	static final String SUFFIX_AVI = ".avi";
	static final String SUFFIX_M1V = ".m1v";
	static final String SUFFIX_MOOV = ".moov";
	static final String SUFFIX_MOV = ".mov";
	static final String SUFFIX_MP2V = ".mp2v";
	static final String SUFFIX_MP4 = ".mp4";
	static final String SUFFIX_MPE = ".mpe";
	static final String SUFFIX_MPEG = ".mpeg";
	static final String SUFFIX_MPEGV = ".mpegv";
	static final String SUFFIX_MPG = ".mpg";
	static final String SUFFIX_MPV = ".mpv";
	static final String SUFFIX_MPV2 = ".mpv2";
	static final String SUFFIX_QT = ".qt";
	static final String SUFFIX_RV = ".rv";
	static final String SUFFIX_VBS = ".vbs";
	static final String SUFFIX_WM = ".wm";
	static final String SUFFIX_WMV = ".wmv";
	static final String SUFFIX_WVX = ".wvx";

	static final String SUFFIX_XLA = ".xla";
	static final String SUFFIX_XLAM = ".xlam";
	static final String SUFFIX_XLC = ".xlc";
	static final String SUFFIX_XLM = ".xlm";
	static final String SUFFIX_XLS = ".xls";
	static final String SUFFIX_XLSB = ".xlsb";
	static final String SUFFIX_XLSM = ".xlsm";
	static final String SUFFIX_XLSX = ".xlsx";
	static final String SUFFIX_XLT = ".xlt";
	static final String SUFFIX_XLTM = ".xltm";
	static final String SUFFIX_XLTX = ".xltx";
	static final String SUFFIX_XLW = ".xlw";

	static final String SUFFIX_POT = ".pot";
	static final String SUFFIX_POTM = ".potm";
	static final String SUFFIX_POTX = ".potx";
	static final String SUFFIX_PPA = ".ppa";
	static final String SUFFIX_PPAM = ".ppam";
	static final String SUFFIX_PPS = ".pps";
	static final String SUFFIX_PPSM = ".ppsm";
	static final String SUFFIX_PPSX = ".ppsx";
	static final String SUFFIX_PPT = ".ppt";
	static final String SUFFIX_PPTM = ".pptm";
	static final String SUFFIX_PPTX = ".pptx";
	static final String SUFFIX_PWZ = ".pwz";
	static final String SUFFIX_SLDM = ".sldm";
	static final String SUFFIX_SLDX = ".sldx";
	static final String SUFFIX_VSD = ".vsd";
	static final String SUFFIX_VSS = ".vss";
	static final String SUFFIX_VST = ".vst";
	static final String SUFFIX_VSW = ".vsw";

	static final String SUFFIX_DOC = ".doc";
	static final String SUFFIX_DOCM = ".docm";
	static final String SUFFIX_DOCX = ".docx";
	static final String SUFFIX_DOT = ".dot";
	static final String SUFFIX_DOTM = ".dotm";
	static final String SUFFIX_DOTX = ".dotx";
	static final String SUFFIX_JAW = ".jaw";
	static final String SUFFIX_JBW = ".jbw";
	static final String SUFFIX_JFW = ".jfw";
	static final String SUFFIX_JSW = ".jsw";
	static final String SUFFIX_JTD = ".jtd";
	static final String SUFFIX_JTT = ".jtt";
	static final String SUFFIX_JTW = ".jtw";
	static final String SUFFIX_JUW = ".juw";
	static final String SUFFIX_JVW = ".jvw";
	static final String SUFFIX_JXW = ".jxw";
	static final String SUFFIX_RTF = ".rtf";
	static final String SUFFIX_WIZ = ".wiz";

	static final String SUFFIX_F4A = ".f4a";
	static final String SUFFIX_F4B = ".f4b";
	static final String SUFFIX_F4P = ".f4p";
	static final String SUFFIX_F4V = ".f4v";
	static final String SUFFIX_FLV = ".flv";
	static final String SUFFIX_M2P = ".m2p";
	static final String SUFFIX_M2T = ".m2t";
	static final String SUFFIX_M2TS = ".m2ts";
	static final String SUFFIX_M2V = ".m2v";
	static final String SUFFIX_M4V = ".m4v";
	static final String SUFFIX_MPG4 = ".mpg4";
	static final String SUFFIX_TS = ".ts";

	static final String SUFFIX_PS = ".ps";

	/**
	 * Keys are lowercase extensions that include the leading dot, because getSuffixData lowercases
	 * the text from the last dot onward before the lookup. The map is filled by an instance
	 * initializer in an anonymous HashMap subclass and is not changed after class loading.
	 */
	static final HashMap<String, SuffixData> SUFFIX_TABLE = new HashMap<String, SuffixData>() {
		// The anonymous subclass inherits Serializable from HashMap, so it declares its own
		// serialVersionUID.
		private static final long serialVersionUID = 3L;
		{
			// 10. 音声 161
			put(SUFFIX_AIF, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_AIFC, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_AIFF, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_AU, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_KAR, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_M3U, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_MID, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_MIDI, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_MP3, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_PLS, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_RA, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_RAM, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_RMM, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_SMF, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_WAV, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_WAX, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_WMA, new SuffixData(FILETYPE_AUDIO, false, false, false, false));
			put(SUFFIX_XPL, new SuffixData(FILETYPE_AUDIO, false, false, false, false));

			// 11. HTML 162
			put(SUFFIX_HTM, new SuffixData(FILETYPE_HTML, false, false, false, false));
			put(SUFFIX_HTML, new SuffixData(FILETYPE_HTML, false, false, false, false));
			put(SUFFIX_SHTML, new SuffixData(FILETYPE_HTML, false, false, false, false));

			// 12. PDF 163
			put(SUFFIX_FDF, new SuffixData(FILETYPE_PDF, false, false, false, false));
			put(SUFFIX_PDF, new SuffixData(FILETYPE_PDF, false, false, false, false));

			// 13. テキスト 164
			put(SUFFIX_RT, new SuffixData(FILETYPE_TEXT, false, false, false, false));
			put(SUFFIX_TEXT, new SuffixData(FILETYPE_TEXT, false, false, false, false));
			put(SUFFIX_TXT, new SuffixData(FILETYPE_TEXT, false, false, false, false));

			// 14. アーカイブ 165
			put(SUFFIX_GZ, new SuffixData(FILETYPE_ARCHIVE, false, false, false, false));
			put(SUFFIX_HQX, new SuffixData(FILETYPE_ARCHIVE, false, false, false, false));
			put(SUFFIX_JAR, new SuffixData(FILETYPE_ARCHIVE, false, false, false, false));
			put(SUFFIX_TAR, new SuffixData(FILETYPE_ARCHIVE, false, false, false, false));
			put(SUFFIX_TAZ, new SuffixData(FILETYPE_ARCHIVE, false, false, false, false));
			put(SUFFIX_TGZ, new SuffixData(FILETYPE_ARCHIVE, false, false, false, false));
			put(SUFFIX_Z, new SuffixData(FILETYPE_ARCHIVE, false, false, false, false));
			put(SUFFIX_ZIP, new SuffixData(FILETYPE_ARCHIVE, false, false, false, false));

			// 15. 画像 166
			put(SUFFIX_AI, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_BMP, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_DWG, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_EPS, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_FIF, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_GIF, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_IEF, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_IFS, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			// JFIF and JPE count as local and MyPocket photos and photo images, but
			// isPhotoLocalMedia is false, which is unlike JPEG and JPG just below.
			put(SUFFIX_JFIF, new SuffixData(FILETYPE_IMAGE, true, true, false, false, true));
			put(SUFFIX_JPE, new SuffixData(FILETYPE_IMAGE, true, true, false, false, true));
			put(SUFFIX_JPEG, new SuffixData(FILETYPE_IMAGE, true, true, false, true, true));
			put(SUFFIX_JPG, new SuffixData(FILETYPE_IMAGE, true, true, false, true, true));
			put(SUFFIX_PCD, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_PJP, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_PJPEG, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			// PNG is built with five arguments, so its isPhotoImage is false even though it is a
			// MyPocket, local and local-media photo.
			put(SUFFIX_PNG, new SuffixData(FILETYPE_IMAGE, true, true, false, true));
			put(SUFFIX_RF, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_RP, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			put(SUFFIX_SVF, new SuffixData(FILETYPE_IMAGE, false, false, false, false));
			 // TIF and TIFF are plain images with every flag false, so no photo or thumbnail check
			 // accepts them.
			 put(SUFFIX_TIF, new SuffixData(FILETYPE_IMAGE, false, false, false,
			 false));
			 put(SUFFIX_TIFF, new SuffixData(FILETYPE_IMAGE, false, false, false,
			 false));
			put(SUFFIX_WI, new SuffixData(FILETYPE_IMAGE, false, false, false, false));

			// 16. 実行ファイル 167
			put(SUFFIX_BAT, new SuffixData(FILETYPE_EXE, false, false, false, false));
			put(SUFFIX_CLASS, new SuffixData(FILETYPE_EXE, false, false, false, false));
			put(SUFFIX_COM, new SuffixData(FILETYPE_EXE, false, false, false, false));
			put(SUFFIX_EXE, new SuffixData(FILETYPE_EXE, false, false, false, false));
			put(SUFFIX_SER, new SuffixData(FILETYPE_EXE, false, false, false, false));

			// 17. 拡張不明 173
			put(SUFFIX_DCR, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_DIR, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_DXR, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_EXT, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_ICO, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_JS, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_MHT, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_MHTML, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_MPP, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_P7C, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_P7M, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_RM, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_RMX, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_RNX, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_RSJ, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_RSML, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_SWF, new SuffixData(FILETYPE_OTHER, false, false, false, false));
			put(SUFFIX_XDW, new SuffixData(FILETYPE_OTHER, false, false, false, false));

			// 18. データベース 169
			put(SUFFIX_MDA, new SuffixData(FILETYPE_DATABASE, false, false, false, false));
			put(SUFFIX_MDB, new SuffixData(FILETYPE_DATABASE, false, false, false, false));
			put(SUFFIX_MDE, new SuffixData(FILETYPE_DATABASE, false, false, false, false));

			// 19. 動画 168
			put(SUFFIX_3G2, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_3GP, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			// Within the movie group only some extensions set isMovie; for example .amc and .mpe
			// do not, so isMovie and isThumbnailFromMyPocket return false for them even though
			// their type is FILETYPE_MOVIE.
			put(SUFFIX_AMC, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_ASF, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_ASX, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_AVI, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_M1V, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_MOOV, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_MOV, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_MP2V, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_MP4, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_MPE, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_MPEG, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_MPEGV, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_MPG, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_MPV, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_MPV2, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_QT, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_RV, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_VBS, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_WM, new SuffixData(FILETYPE_MOVIE, false, false, false, false));
			put(SUFFIX_WMV, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_WVX, new SuffixData(FILETYPE_MOVIE, false, false, false, false));

			// 20. 表計算 170
			put(SUFFIX_XLA, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLAM, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLC, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLM, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLS, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLSB, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLSM, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLSX, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLT, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLTM, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLTX, new SuffixData(FILETYPE_TABLE, false, false, false, false));
			put(SUFFIX_XLW, new SuffixData(FILETYPE_TABLE, false, false, false, false));

			// 21. プレゼンテーション 171
			put(SUFFIX_POT, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_POTM, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_POTX, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_PPA, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_PPAM, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_PPS, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_PPSM, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_PPSX, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_PPT, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_PPTM, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_PPTX, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_PWZ, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_SLDM, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_SLDX, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_VSD, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_VSS, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_VST, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));
			put(SUFFIX_VSW, new SuffixData(FILETYPE_PRESENTATION, false, false, false, false));

			// 22. ドキュメント 172
			put(SUFFIX_DOC, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_DOCM, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_DOCX, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_DOT, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_DOTM, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_DOTX, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JAW, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JBW, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JFW, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JSW, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JTD, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JTT, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JTW, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JUW, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JVW, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_JXW, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_RTF, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));
			put(SUFFIX_WIZ, new SuffixData(FILETYPE_DOCUMENT, false, false, false, false));

			// 12. 動画 追加
			put(SUFFIX_F4A, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_F4B, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_F4P, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_F4V, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_FLV, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_M2P, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_M2T, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_M2TS, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_M2V, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_M4V, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_MPG4, new SuffixData(FILETYPE_MOVIE, false, false, true, false));
			put(SUFFIX_TS, new SuffixData(FILETYPE_MOVIE, false, false, true, false));

			// 画像オプション追加
			put(SUFFIX_PS, new SuffixData(FILETYPE_IMAGE, false, false, false, false));

		}
	};

	// 写真があるパッケージか？
	public static boolean isPhotoFromMyPocket(final String path) {
		// An unknown or missing extension, or a null path, gives a null SuffixData and so false.
		final SuffixData sd = getSuffixData(path);
		final boolean result = (sd != null) ? sd.isPhotoMyPocket : false;
		return result;
	}

	/**
	 * This is true only for the JPEG-family extensions and PNG, the same entries that set
	 * isPhotoMyPocket.
	 */
	public static boolean isPhotoFromLocal(final String path) {
		final SuffixData sd = getSuffixData(path);
		final boolean result = (sd != null) ? sd.isPhotoLocal : false;
		return result;
	}

	/**
	 * Only the entries built with the fourth flag true count, so ".mp4" gives true and ".asx"
	 * gives false.
	 */
	public static boolean isMovie(final String path) {
		final SuffixData sd = getSuffixData(path);
		final boolean result = (sd != null) ? sd.isMovie : false;
		return result;
	}

	/**
	 * True if the extension is a MyPocket photo or a flagged movie; for example ".png" and ".flv"
	 * are true, ".gif" and ".amc" are false.
	 */
	public static boolean isThumbnailFromMyPocket(final String path) {
		final SuffixData sd = getSuffixData(path);
		final boolean result = ((sd != null) && (sd.isPhotoMyPocket || sd.isMovie));
		return result;
	}

	/**
	 * Only .jfif, .jpe, .jpeg and .jpg set this flag; every other entry, PNG included, gives
	 * false.
	 */
	public static boolean isPhotoImage(final String path) {
		final SuffixData sd = getSuffixData(path);
		final boolean result = (sd != null) ? sd.isPhotoImage : false;
		return result;
	}

	/**
	 * The suffix is taken from the last dot anywhere in the path, not only in the file name. For
	 * "a/photo.JPG" it looks up ".jpg" and finds the JPEG entry; for a path with no dot it returns
	 * null without a lookup. The result is the shared table instance, not a copy.
	 */
	public static SuffixData getSuffixData(final String path) {
		DebugUtil.LOG.d(TAG, "SuffixData: fileName=%s", path);
		SuffixData sd = null;
		if (path != null) {
			// A path that ends with a dot yields the key ".", which is not in the table, so the
			// result is null.
			final int pos = path.lastIndexOf('.');
			if (pos >= 0) {
				final String suffix = path.substring(pos).toLowerCase();
				DebugUtil.LOG.d(TAG, "SuffixData: >> name=%s", suffix);
				sd = SUFFIX_TABLE.get(suffix);
			}
		}
		return sd;
	}

	/**
	 * Holds the fields read from one media row; latitude and longitude stay as the provider's
	 * strings, and datetaken is in epoch milliseconds, with 0 meaning unknown.
	 */
	public static class ImageData {
		public String data = null;
		public String title = null;
		public String mimeType = null;
		public String latitude = null;
		public String longitude = null;
		public long datetaken = 0;
	}

	/**
	 * Adds the video length from the DURATION column; it stays 0 when that column is null.
	 */
	public static class MovieData extends ImageData {
		public long duration = 0;
	}

	public static ImageData getImageDataFromUri(final Context context, final Uri uri) {
		final ContentResolver cr = context.getContentResolver();
		final ImageData imgData = new ImageData();
		Cursor c = null;
		try {
			// A URI without a scheme makes getScheme return null, and the equals call then throws;
			// the outer catch turns this into a null result.
			if (uri.getScheme().equals("content")) {
				try {
					c = MediaStore.Images.Media.query(cr, uri, IMAGEFILE_COLUMNS, null, null, null);
				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
					imgData.mimeType = null;
				}
			} else if (uri.getScheme().equals("file")) {
				final String path = uri.getPath();
				final String[] selections = { path };
				// Only the first matching row is used if several rows share the same path.
				c = cr.query(Media.EXTERNAL_CONTENT_URI, IMAGEFILE_COLUMNS, SELECTION, selections, null);
			}
			// moveToNext moves from before the first row onto the first row, so it works like
			// moveToFirst on a fresh cursor; with no rows the object keeps a null mimeType and is
			// filtered out.
			if ((c != null) && (c.moveToNext())) {
				imgData.data = c.getString(COLUMNS_PHOTO_DATA);

				// The title is the last path segment; if the _data column is null, new File
				// throws, and the outer catch gives a null result.
				final File f = new File(imgData.data);
				imgData.title = f.getName();
				imgData.mimeType = c.getString(COLUMNS_PHOTO_MIMETYPE);

				// A stored value of exactly "0" counts as no location, so a photo at latitude 0 is
				// treated like one with none; other forms such as "0.0" are kept.
				if ((!c.isNull(COLUMNS_PHOTO_LATITUDE)) && (!c.getString(COLUMNS_PHOTO_LATITUDE).equals("0"))) {
					imgData.latitude = c.getString(COLUMNS_PHOTO_LATITUDE);
				}
				if ((!c.isNull(COLUMNS_PHOTO_LONGITUDE)) && (!c.getString(COLUMNS_PHOTO_LONGITUDE).equals("0"))) {
					imgData.longitude = c.getString(COLUMNS_PHOTO_LONGITUDE);
				}

				// The provider value is passed to Util as a fallback date, or null when the column
				// is null; Util decides which date wins.
				final Date d = (!c.isNull(COLUMNS_PHOTO_DATETAKEN)) ? new Date(c.getLong(COLUMNS_PHOTO_DATETAKEN)) : null;
				 final Date dateTaken = Util.getPhotoShotDate(cr, imgData.data, d);
				if (dateTaken != null) {
					imgData.datetaken = dateTaken.getTime();
				}

				// If either coordinate is missing, both are replaced from the file's own location
				// data when Util finds any, so a provider latitude is never paired with a
				// longitude from the file.
				if ((imgData.latitude == null) || (imgData.longitude == null)) {
					final String[] latLng = Util.getShotPlace(imgData.data);
					if (latLng != null) {
						imgData.latitude = latLng[0];
						imgData.longitude = latLng[1];
					}
				}
			}
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			// Clearing the MIME type here makes imageTypeFilger return null, so a partly filled
			// object is never returned after an error.
			imgData.mimeType = null;
		} finally {
			// The cursor is closed on every path, including when the query itself threw and c is
			// still null.
			if (c != null) {
				c.close();
			}
		}
		// Returns the same object when it is a JPEG or PNG, otherwise null.
		return imageTypeFilger(imgData);
	}

	/**
	 * カーソルを使わずにImageDataを取る
	 */
	public static ImageData getImageDataFromPath(final Context context, File file) {
		// Unlike getImageDataFromUri, this reads no provider row and applies no MIME-type filter,
		// so the result is never null and mimeType stays null.
		ContentResolver cr = context.getContentResolver();
		ImageData imgData = new ImageData();
		try {
			imgData.data = file.getAbsolutePath();
			final File f = file;
			imgData.title = f.getName();

			// No provider date is available, so null is passed as the fallback and the date comes
			// only from what Util reads for this path.
			final Date dateTaken = Util.getPhotoShotDate(cr, imgData.data, null);
			if (dateTaken != null) {
				imgData.datetaken = dateTaken.getTime();
			}

			// Latitude and longitude are still null at this point, so the file's own location
			// lookup always runs.
			if ((imgData.latitude == null) || (imgData.longitude == null)) {
				final String[] latLng = Util.getShotPlace(imgData.data);
				if (latLng != null) {
					imgData.latitude = latLng[0];
					imgData.longitude = latLng[1];
				}
			}

		} catch (Throwable t) {
			// Errors are logged and swallowed, so the caller can get an object with only some
			// fields set; a null file throws before the try and is not caught.
			DebugUtil.printStackTrace(t);
		}
		return imgData;
	}

	/**
	 * Works like getImageDataFromUri, but it queries the video tables, also reads the duration and
	 * uses Util's movie date. There is no MIME filter: the result is null only when no row
	 * matches, the scheme is unknown, or an error is thrown.
	 */
	public static MovieData getMovieDataFromUri(final Context context, final Uri uri) {
		final ContentResolver cr = context.getContentResolver();
		MovieData movieData = null;
		Cursor c = null;
		try {
			if (uri.getScheme().equals("content")) {
				try {
					c = cr.query(uri, MOVIEFILE_COLUMNS, null, null, null);
				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				}
			} else if (uri.getScheme().equals("file")) {
				final String path = uri.getPath();
				final String[] selections = { path };
				c = cr.query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MOVIEFILE_COLUMNS, SELECTION, selections, null);
			}
			// The MovieData is created only once a row exists, which is why "no row" and "failure"
			// both give null.
			if ((c != null) && c.moveToNext()) {
				movieData = new MovieData();
				movieData.data = c.getString(COLUMNS_MOVIE_DATA);

				final File f = new File(movieData.data);
				movieData.title = f.getName();
				movieData.mimeType = c.getString(COLUMNS_MOVIE_MIMETYPE);

				// As for photos, a latitude or longitude stored as exactly "0" is treated as
				// absent; there is no fallback from the file for movies.
				if ((!c.isNull(COLUMNS_MOVIE_LATITUDE)) && (!c.getString(COLUMNS_MOVIE_LATITUDE).equals("0"))) {
					movieData.latitude = c.getString(COLUMNS_MOVIE_LATITUDE);
				}
				if ((!c.isNull(COLUMNS_MOVIE_LONGITUDE)) && (!c.getString(COLUMNS_MOVIE_LONGITUDE).equals("0"))) {
					movieData.longitude = c.getString(COLUMNS_MOVIE_LONGITUDE);
				}
				if (!c.isNull(COLUMNS_MOVIE_DURATION)) {
					movieData.duration = c.getLong(COLUMNS_MOVIE_DURATION);
				}

				// The DATE_TAKEN column is passed as a fallback date to Util, which returns the
				// date that gets stored.
				final Date d = (!c.isNull(COLUMNS_MOVIE_DATETAKEN)) ? new Date(c.getLong(COLUMNS_MOVIE_DATETAKEN)) : null;
				final Date dateTaken = Util.getMovieShotDate(cr, movieData.data, d);
				if (dateTaken != null) {
					movieData.datetaken = dateTaken.getTime();
				}
			}
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			// Throws away any fields already set, so callers see either a full result or null.
			movieData = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return movieData;
	}

	/**
	 * Walks the tree under rootFolder depth-first with an explicit stack and returns each folder
	 * before its contents, and each folder's entries newest first by modification time. Hidden
	 * files and folders, and everything under a hidden folder, are skipped, the root included. A
	 * root that is a plain file gives a one-item list, and a root that does not exist gives an
	 * empty list.
	 */
	public static List<File> getFileFolderList(final File rootFolder) {
		final Stack<File> st = new Stack<File>();
		final LinkedList<File> result = new LinkedList<File>();
		st.push(rootFolder);

		while (!st.isEmpty()) {
			final File f = st.pop();
			// Skipping a hidden folder here also drops its whole subtree, because its children are
			// never pushed.
			if (f.isHidden()) {
				continue;
			}
			if (f.isFile()) {
				result.add(f);
			} else if (f.isDirectory()) {
				// listFiles returns null when the folder cannot be read; the folder itself is
				// still added, with no children.
				final File[] files = f.listFiles();
				if (files != null) {
					// After sorting, files[0] is the newest entry.
					Arrays.sort(files, new FileComparator());
					final int last = files.length;
					// Pushing from the last element back to the first leaves files[0] on top of
					// the stack, so the children are popped in sorted order, newest first.
					for (int i = 0; i < last; ++i) {
						st.push(files[last - i - 1]);
					}
				}
				// The folder is added when it is popped, before any of its children, so a parent
				// always comes before its contents in the result.
				result.add(f);
			}
		}

		return result;
	}

	/**
	 * Orders by lastModified with newer first: if file0 is older it returns ASC (1), which sorts
	 * file0 after file1. For example, times 100 and 200 give compare(100, 200) = 1, so the file at
	 * 200 comes first.
	 */
	private static class FileComparator implements Comparator<File> {
		private final int ASC = 1;
		private final int DESC = -1;

		@Override
		public int compare(final File file0, final File file1) {
			final long time0 = file0.lastModified();
			final long time1 = file1.lastModified();
			// Equal times return 0, and Arrays.sort on objects is stable, so ties keep the order
			// that listFiles gave.
			final int modify = time0 == time1 ? 0 : time0 < time1 ? ASC : DESC;
			return modify;
		}
	}

	/**
	 * These wrappers pass straight through to the FileSystemManager singleton.
	 */
	public static String getTempPrintFolderPath() {
		return FileSystemManager.getInstance().getTempPrintFolderPath();
	}

	public static String getTempScanFolderPath() {
		return FileSystemManager.getInstance().getTempScanFolderPath();
	}

	public static String getScanFolderPath() {
		return FileSystemManager.getInstance().getScanFolderPath();
	}

	public static void deleteFolders(final File folder) {
		FileSystemManager.getInstance().deleteFolders(folder);
	}

	/*******************************************************************************************/

	// jpeg・png以外を弾く
	private static ImageData imageTypeFilger(final ImageData imgData) {
		final String mimeType = imgData.mimeType;
		// Exact, case-sensitive match on "image/jpeg" or "image/png"; a null type or any other
		// type, such as "image/gif", gives null.
		if (mimeType == null || !(mimeType.equals("image/jpeg") || mimeType.equals("image/png"))) {
			return null;
		}
		return imgData;
	}

	/**
	 * Always returns the MODE constant.
	 */
	protected static int getMode() {
		return MODE;
	}

	/**
	 * Each stored preference is a comma-separated list, and the lists line up by index: entry i of
	 * each list belongs to tag i. A tag is returned when its default flag is exactly "true" and
	 * the current time is at or after its start and before its end. The TreeSet removes duplicate
	 * IDs and sorts the result in string order.
	 */
	public static ArrayList<String> getDefaultTagIDs(final SharedPreferences pref) {
		final TreeSet<String> result = new TreeSet<String>();
		// String.split drops trailing empty fields, so the lists can have different lengths; the
		// lookups below treat a missing entry as an empty string.
		final String tag_ids[] = Util.getPreferenceTagId(pref).split(",");
		final String start_dates[] = Util.getPreferenceStartDate(pref).split(",");
		final String start_times[] = Util.getPreferenceStartTime(pref).split(",");
		final String end_dates[] = Util.getPreferenceEndDate(pref).split(",");
		final String end_times[] = Util.getPreferenceEndTime(pref).split(",");
		final String defaults[] = Util.getPreferenceDefault(pref).split(",");

		// The current time is read once, so every tag is tested against the same instant.
		final long now = System.currentTimeMillis();
		for (int i = 0; i < tag_ids.length; i++) {
			final String tag_id = tag_ids[i].trim();
			if (tag_id.length() > 0) {
				// An empty or missing date or time makes parseDateTime fall back to its default
				// for that part alone.
				final String start_date = i < start_dates.length ? start_dates[i] : "";
				final String start_time = i < start_times.length ? start_times[i] : "";
				final String end_date = i < end_dates.length ? end_dates[i] : "";
				final String end_time = i < end_times.length ? end_times[i] : "";
				final String def = i < defaults.length ? defaults[i] : "";
				// Only the exact lowercase "true" counts; "TRUE" or " true" with a space turns the
				// default off, because def is not trimmed.
				final boolean isDefault = "true".equals(def);

				if (isDefault) {
					final long startTime = parseDateTime(start_date, start_time, false);
					final long endTime = parseDateTime(end_date, end_time, true);

					// The start bound is inclusive and the end bound exclusive; for example, an
					// end time of "18:30" becomes 18:31, so the tag stays active through the whole
					// 18:30 minute.
					if ((now >= startTime) && (now < endTime)) {
						result.add(tag_id);
					}
				}
			}
		}
		// The sorted set is copied into an ArrayList, so a caller gets a mutable list in string
		// order.
		return new ArrayList<String>(result);
	}

	/**
	 * Builds a local time in milliseconds from "Y/M/D" and "H:M" strings. When max is true, any
	 * missing part defaults toward the far future and one minute is added, making the end
	 * exclusive; when max is false, missing parts default toward the far past. A date that does
	 * not match keeps every default date field, and a time that does not match keeps the default
	 * hour and minute.
	 */
	private static long parseDateTime(final String date, final String time, final boolean max) {
		// The zone is the device default, so the same strings give different instants on devices
		// set to different zones; the Locale.US argument only picks the calendar's locale.
		final Calendar c = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
		int year, month, dayOfMonth, hourOfDay, minute;
		if (max) {
			year = 9999;
			month = 12;
			dayOfMonth = 31;
			hourOfDay = 23;
			minute = 59;
		} else {
			year = 1971;
			month = 1;
			dayOfMonth = 1;
			hourOfDay = 0;
			minute = 0;
		}
		// Spaces are allowed around the value but not inside it, and the order is year/month/day;
		// "2/3" or a date using dashes does not match and keeps the defaults.
		Matcher m = Pattern.compile(" *([0-9]+)/([0-9]+)/([0-9]+) *").matcher(date);
		if (m.matches()) {
			year = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			dayOfMonth = Integer.parseInt(m.group(3));
		}
		// A digit run too long for an int makes parseInt throw NumberFormatException, which is not
		// caught here or in getDefaultTagIDs.
		m = Pattern.compile(" *([0-9]+):([0-9]+) *").matcher(time);
		if (m.matches()) {
			hourOfDay = Integer.parseInt(m.group(1));
			minute = Integer.parseInt(m.group(2));
		}
		// Adding one minute to a default or given end of 23:59 gives minute 60; the lenient
		// calendar rolls this into 00:00 of the next day.
		if (max) {
			minute += 1;
		}
		// clear resets seconds and milliseconds to zero, so the result always falls on a whole
		// minute.
		c.clear();
		// Calendar months start at 0, hence month - 1; out-of-range values such as month 13 roll
		// forward because the calendar is lenient by default.
		c.set(year, month - 1, dayOfMonth, hourOfDay, minute);
		return c.getTimeInMillis();
	}

	/**
	 * Returns true when PackageManager knows the package; only NameNotFoundException is caught,
	 * and it turns into false.
	 */
	public static boolean checkPocketPhoto(final PackageManager pm) {
		boolean result = false;
		try {
			pm.getPackageInfo(PKG_PHOTO, PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public static boolean checkPocketMovie(final PackageManager pm) {
		boolean result = false;
		try {
			pm.getPackageInfo(PKG_MOVIE, PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public static boolean checkPocketAddress(final PackageManager pm) {
		boolean result = false;
		try {
			pm.getPackageInfo(PKG_ADDRESS, PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * Static strong references to activities; an entry stays until removeActivity or clearActivity
	 * removes it, and the list is not synchronized.
	 */
	private static List<Activity> mActivityList = new ArrayList<Activity>();
	public static void addActivityList(Activity act) {
        mActivityList.add(act);
    }

    /**
     * Finishes every listed activity that is not already finishing, then empties the list; if
     * finish calls back into removeActivity during this loop, the for-each iterator can throw
     * ConcurrentModificationException.
     */
    public static void clearActivity() {
        for (Activity act : mActivityList) {
            if (act != null && !act.isFinishing()) {
            	DebugUtil.LOG.d("MyPocketUtils", "activity.finish " + act);
                act.finish();
            }
        }
        mActivityList.clear();
    }

    /**
     * Removes by equals, which for Activity is identity, and only the first match if the same
     * activity was added twice.
     */
    public static void removeActivity(Activity act) {
        mActivityList.remove(act);
    }

    /****** 自動アップロード ********************************************************/
    /**
     * アップロードフォルダを選択する機能が有効か
     */
    public static Boolean getPreferenceAutoUploadFolderSelect(final SharedPreferences pref) {
    	// The key is read with default false, and the primitive is boxed into the Boolean return
    	// type.
    	return pref.getBoolean("auto_upload_folder_select", false);
    }

    /**
     * アップロードフォルダパス
     */
    public static String getPreferenceAutoUploadFolder(final SharedPreferences pref) {
    	return pref.getString("auto_upload_folder_name", "");
    }

    /**
     * アップロードフォルダグループID(チーム機能用)
     */
    public static String getPreferenceAutoUploadGroupId(final SharedPreferences pref) {
    	return pref.getString("auto_upload_folder_group_id", "");
    }

	/**
	 * シェアサイト参加済みか保存
	 */
	public static void setRegisterShareSite(SharedPreferences pf, boolean flg) {
		// commit writes synchronously, and its boolean success result is ignored here;
		// setPreAppVersion and setPreferenceCocoaId work the same way.
		pf.edit().putBoolean("key_register_share_site", flg).commit();
	}

	/**
	 * シェアサイト参加済みか返す
	 *
	 * @return 参加済だったらtrue
	 */
	public static boolean getRegisterShareSite(SharedPreferences pf, boolean flg) {
		// The caller's flg is returned when the key has never been stored.
		return pf.getBoolean("key_register_share_site", flg);
	}

	/**
	 * 前のアプリバージョンを保存
	 */
	public static void setPreAppVersion(SharedPreferences pf, int version) {
		pf.edit().putInt("key_pre_app_version", version).commit();
	}

	/**
	 * 前のアプリバージョンを返す（無ければ-1）
	 *
	 * @return before app version
	 */
	public static int getPreAppVersion(SharedPreferences pf) {
		// The -1 default lets a caller tell a first run apart from any stored version.
		return pf.getInt("key_pre_app_version", -1);
	}

	/**
	 * Builds one entry per email address for contacts that have an email. The first query makes a
	 * main entry per contact from its first address, sorted by address, and stores the later
	 * addresses as sub mails. The second query adds the name and reading fields to those entries.
	 * Sub mails are then turned into separate copies, and the whole list is sorted with a Japanese
	 * Collator on toString.
	 */
	public static List<AddressData> getLocalAddressList(final ContentResolver cr) {

		List<AddressData> mList = new ArrayList<AddressData>();

		// ----------------------------
		// DataからMIMETYPE(mail)情報を取得。
		String[] mailProjection = { Email.CONTACT_ID, Email.DATA1 };
		Cursor dataAddressTable = null;
		String sort = Email.DATA1;
		HashMap<String, AddressData> mailHash = new HashMap<String, AddressData>();
		try {
			// If the provider returns a null cursor, moveToNext throws NullPointerException; the
			// finally block only closes a non-null cursor and does not catch the error.
			dataAddressTable = cr.query(Email.CONTENT_URI, mailProjection, Email.MIMETYPE + " = ?", new String[] { Email.CONTENT_ITEM_TYPE }, sort);
			while (dataAddressTable.moveToNext()) {
				AddressData data = new AddressData();
				data.contactId = dataAddressTable.getString(dataAddressTable.getColumnIndex(Email.CONTACT_ID));
				data.mail = dataAddressTable.getString(dataAddressTable.getColumnIndex(Email.DATA1));
				data.displayName = data.mail;

				// Because rows come back ordered by address, the main entry is the contact's
				// alphabetically first address, and the later ones become sub mails.
				AddressData d = mailHash.get(data.contactId);
				if (d == null) {
					mailHash.put(dataAddressTable.getString(dataAddressTable.getColumnIndex(Email.CONTACT_ID)), data);
				} else {
					d.addSubMail(data.mail);
				}
			}
		} finally {
			if (dataAddressTable != null) {
				dataAddressTable.close();
			}
		}

		// ----------------------------
		// DataからMIMETYPE(name)情報を取得。
		String[] dataProjection = { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA9, Data.DATA7 };

		Cursor dataNameTable = null;
		try {
			// Only contacts already in mailHash are updated; structured-name rows for contacts
			// without an email are read and skipped.
			dataNameTable = cr.query(Data.CONTENT_URI, dataProjection, Data.MIMETYPE + " = ?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
			int c = 0;
			while (dataNameTable.moveToNext()) {
				c++;
				String id = dataNameTable.getString(dataNameTable.getColumnIndex(Data.CONTACT_ID));

				// If a contact has more than one structured-name row, the last one read wins.
				AddressData data = mailHash.get(id);
				if (data != null) {
					data.displayName = dataNameTable.getString(dataNameTable.getColumnIndex(Data.DISPLAY_NAME));
					data.data9 = dataNameTable.getString(dataNameTable.getColumnIndex(Data.DATA9));
					data.data7 = dataNameTable.getString(dataNameTable.getColumnIndex(Data.DATA7));
				}
			}
		} finally {
			if (dataNameTable != null) {
				dataNameTable.close();
			}
		}
    	// mailHash.values() has no set order; the sort at the end fixes the final order.
    	mList.addAll(mailHash.values());
		
    	// Sub-mail copies go into a separate list first, so mList is not changed while the
    	// for-each loop walks it.
    	List<AddressData> mSubMail = new ArrayList<AddressData>();
    	for(AddressData data:mList){
    		List<AddressData>list = data.getSubMailList();
    		if(list!=null){
    			mSubMail.addAll(list);
    		}
    	}
    	mList.addAll(mSubMail);

		// Entries with equal sort keys, such as a contact's main and sub addresses, keep their
		// insertion order because Collections.sort is stable.
		Collections.sort(mList, new Comparator<AddressData>() {
			@Override
			public int compare(AddressData object1, AddressData object2) {
				// A new Collator is obtained for every comparison; the ordering follows Japanese
				// collation of the reading text, or of the display name when there is no reading.
				final Collator collator = Collator.getInstance(Locale.JAPANESE);
				return collator.compare(object1.toString(), object2.toString());
			}
		});
		return mList;
	}

	/**
	 * Equality and hash code use only contactId, so a contact's main entry and its sub-mail copies
	 * are equal, and contains, remove or a HashSet treats them as one.
	 */
	public static class AddressData {
		/**
		 * Key that joins the email and structured-name query results; package-private, so only
		 * code in this package can set it.
		 */
		String contactId;

		public String displayName;

		public String mail;

		/** 姓ヨミ */
		String data9;

		/** 名ヨミ */
		String data7;

		List<String> mSubmailList;

		@Override
		public String toString() {
			// The sort key is the family reading followed by the given reading; for example,
			// family "Yamada" and given "Taro" give "YamadaTaro". If both are null or empty, it
			// falls back to displayName, which can be the email address or null.
			String result = "";
			if (data9 != null) {
				result = data9;
			}
			if (data7 != null) {
				result += data7;
			}
			if (result.length() == 0) {
				result = displayName;
			}
			return result;
		}

		/**
		 * The list is created on the first call, so a contact with a single address keeps
		 * mSubmailList null.
		 */
		protected void addSubMail(String submail){
			if(mSubmailList==null){
				mSubmailList = new ArrayList<String>();
			}
			mSubmailList.add(submail);
			return;
		}

		/**
		 * Each extra address becomes a new AddressData that copies the contact's ID, name and
		 * readings, so it sorts and compares like the main entry. The method returns null, not an
		 * empty list, when there are no sub mails, and the caller checks for that.
		 */
		protected List<AddressData>getSubMailList(){
			List<AddressData>list;
			if(mSubmailList==null){
				list = null;
			}else{
				list = new ArrayList<AddressData>();
				for(String submail:mSubmailList){
					AddressData data = new AddressData();
					data.contactId = contactId;
					data.data7 = data7;
					data.data9 = data9;
					data.displayName = displayName;
					data.mail = submail;
					list.add(data);
				}
			}
			return list;
		}

		/**
		 * Hashes only contactId and ignores mail, to match equals; a null ID hashes to 31.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((contactId == null) ? 0 : contactId.hashCode());
			return result;
		}

		/**
		 * getClass is compared instead of instanceof, so a subclass instance is never equal to an
		 * AddressData.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			AddressData other = (AddressData) obj;
			if (contactId == null) {
				if (other.contactId != null) {
					return false;
				}
			} else if (!contactId.equals(other.contactId)) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Fetches one location in the background, trying GPS first and then the network provider, each
	 * with its own time limit. Create it on a thread with a Looper: onPreExecute makes the Handler
	 * that registers and removes listener updates, while doInBackground waits on a shared lock. It
	 * finishes with the first location reported, or with null after a cancel or after every
	 * provider times out.
	 */
	public static class LocationTask extends AsyncTask<Void, Void, Location> {
	    static final String TAG = "GPSLocationTask";

	    /**
	     * Created in onPreExecute, so it is null until the task is executed.
	     */
	    protected LocationListenerImpl ll;

	    /**
	     * The same lock object is passed to the listener: the listener and cancel call notifyAll
	     * on it, and doInBackground waits on it.
	     */
	    private Object lock = new Object();
	    private LocationManager lm;
	    /**
	     * Set from the caller's thread and read in the background loop.
	     */
	    protected boolean cancel = false;
	    private boolean timeout = false;

	    private  boolean enableGPS = false;
		private boolean enableNetwork = false;

	    private final String wifi_location_provider = LocationManager.NETWORK_PROVIDER;
	    private final String gps_provider = LocationManager.GPS_PROVIDER;

	    /**
	     * With both providers enabled, GPS gets 60 - 10 = 50 seconds and the network provider gets
	     * 10; with only one enabled, it gets the full 60.
	     */
	    private int base_timeout_sec = 60;
	    private int wifi_location_timeout_sec = 10;

		/**
		 * Bound to the Looper of the thread that ran onPreExecute; doInBackground posts the
		 * register and remove calls through it.
		 */
		private Handler handler;

	    /**
	     * Keeps the last reported location and the same point as a GeoPoint, and wakes any waiter
	     * on the lock each time a location arrives.
	     */
	    public static class LocationListenerImpl implements LocationListener {
            private Location mLocation = null;
            private GeoPoint mGeo = null;
            private Object lock;

            /**
             * The listener shares the task's lock; the constructor also pauses the calling thread
             * for 100 ms.
             */
            public LocationListenerImpl(Object lock){
                this.lock = lock;
                try{
                    Thread.sleep(100);
                }catch(InterruptedException e){
                }
            }
	        @Override
	        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	        }
	        @Override
	        public void onProviderEnabled(final String provider) {
	        }
	        @Override
	        public void onProviderDisabled(final String provider) {
	        }
	        @Override
	        public void onLocationChanged(Location location) {
	            mLocation = location;
	            // GeoPoint takes whole microdegrees, so 35.681236 becomes (int) 35681236.0 =
	            // 35681236; the cast truncates toward zero.
	            mGeo = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	            synchronized (lock) {
	                lock.notifyAll();
	            }
	        }

	        public Location getLocation() {
	            return mLocation;
	        }

	        public GeoPoint getGeoPoint() {
	            return mGeo;
	        }
	    }

	    /**
	     * Checks only which providers exist and are enabled when the task is built; later changes
	     * to the provider settings are not seen. If neither is enabled, isEnable returns false and
	     * doInBackground returns null without waiting.
	     */
	    public LocationTask(final Context context) {
	        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	        final List<String> list = lm.getAllProviders();
	        for (int i = 0; i < list.size(); i++) {
	            String provider = list.get(i);
	            if (wifi_location_provider.equals(provider)) {
	                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	                    enableNetwork = true;
	                }
	            } else if (gps_provider.equals(provider)) {
	                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	                    enableGPS = true;
	                }
	            }
	        }
	    }

	    @Override
	    protected void onPreExecute() {
			// Must run on a thread with a Looper, such as the UI thread, or creating the Handler
			// throws.
			handler = new Handler();
	        ll = new LocationListenerImpl(lock);
	    }

	    @Override
	    protected void onCancelled() {
	    }

	    @Override
	    protected Location doInBackground(final Void... arg0) {

			// Providers and timeouts line up by index: GPS, if enabled, is always first and gets
			// timeouts[0].
			List<String> providers = new ArrayList<String>();
			List<Integer> timeouts = new ArrayList<Integer>();

	    	if(enableGPS){
	    		providers.add(gps_provider);
	    	}
	    	if(enableNetwork){
	    		providers.add(wifi_location_provider);
	    	}
	        // When only the network provider is enabled, it is at index 0 and gets the full 60
	        // seconds.
	        if (enableGPS && enableNetwork) {
	            timeouts.add(base_timeout_sec - wifi_location_timeout_sec);
	            timeouts.add(wifi_location_timeout_sec);
	        } else {
	        	timeouts.add(base_timeout_sec);
	        }

	        // Stops early once a location has arrived or cancel was set, so the network provider
	        // is tried only after GPS returned nothing.
	        for (int i = 0; i < providers.size() && ll.getLocation() == null && cancel == false; i++) {
				final String provider = providers.get(i);
				// The request is posted so that it runs on the Handler's Looper thread, where the
				// listener callbacks are delivered; minTime is 0 ms and minDistance is 50 m.
				handler.post(new Runnable() {
					@Override
					public void run() {
						lm.requestLocationUpdates(provider, 0, 50, ll);
					}
				});

                // The limit is counted from the moment the request is posted, not from when the
                // provider starts; for example, 50 seconds gives a limit of now + 50000 ms.
                long limit = System.currentTimeMillis() + timeouts.get(i) * 1000;    // 取得期限
                synchronized (lock) {
                    do {
                        try {
                            // Waiting at most one second per pass means the location, cancel and
                            // timeout checks run again at least once a second, even when notifyAll
                            // is never called.
                            lock.wait(1000);
                        } catch (InterruptedException e) {
                            DebugUtil.LOG.i(TAG, "doInBackground:Ingerrupted.");
                        }
                        // The timeout field is overwritten for each provider, so after the loop it
                        // only shows whether the last provider timed out.
                        timeout = limit < System.currentTimeMillis();
                    } while (ll.getLocation() == null && cancel == false && timeout == false);
                }
                // Unregisters the listener after each provider's wait, before the next provider is
                // tried. Posted through the same handler so it always runs after the registration.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lm.removeUpdates(ll);
                    }
                });
            }

            // This is whatever the listener last stored, or null if no provider reported before
            // the time limits ran out or the task was cancelled.
            return ll.getLocation();
	    }

	    @Override
	    protected void onPostExecute(final Location result) {
	    }

	    /**
	     * True when at least one of the two providers was enabled at construction.
	     */
	    public boolean isEnable() {
	        return  enableNetwork || enableGPS;
	    }

	    /**
	     * 位置情報取得のキャンセル（終了保証は無い）
	     */
	    public void cancel() {
	        cancel = true; //doInBackground内のループを終了させる
	        // notifyAll wakes the background thread from lock.wait at once instead of after the
	        // one-second slice; it must hold the same lock.
	        synchronized (lock) {
	            lock.notifyAll();
	        }
	    }

	}




	public static String encodeBackslashPath(String path) {
		final StringBuilder sb = new StringBuilder(path);
		for (int i = 0; i < sb.length(); i++) {
			final char ch = sb.charAt(i);
			switch (ch) {
			case '/':
			case '\u00a5':
				// insert puts the escape at i, and i++ moves onto the original character; the
				// loop's own i++ then steps past it, so the escaped character is never looked at
				// again.
				sb.insert(i++, '\u00a5');
				break;

			default:
				break;
			}
		}
		return sb.toString();
	}

	public static String decodeBackslashPath(String path) {
		final StringBuilder sb = new StringBuilder(path);
		for (int i = 0; i < sb.length(); i++) {
			final char ch = sb.charAt(i);
			switch (ch) {
			case '\u00a5':
				// After the delete, the escaped character moves to index i, and the loop's i++
				// skips it, so a doubled escape keeps one copy.
				sb.deleteCharAt(i);
				break;

			default:
				break;
			}
		}
		return sb.toString();
	}

	public static String[] parseBackslashPath(String path) {
		final List<String> array = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < path.length(); i++) {
			char ch = path.charAt(i);
			switch (ch) {
			// An empty segment is kept when '/' appears at the start or twice in a row; for
			// example, "a//b" gives ["a", "", "b"].
			case '/':
				array.add(sb.toString());
				sb = new StringBuilder();
				break;
			case '\u00a5':
				// Any character after the escape is taken as-is, including another '/' or U+00A5,
				// and the index moves past it.
				if (i + 1 < path.length()) {
					i += 1;
					ch = path.charAt(i);
					sb.append(ch);
				} else {
					// A lone escape at the very end has nothing to protect, so it is kept as an
					// ordinary character.
					sb.append(ch);
				}
				break;
			default:
				sb.append(ch);
				break;
			}
		}

		// Only a non-empty final segment is added, which is why a trailing separator or an empty
		// input adds nothing.
		if (sb.length() != 0) {
			array.add(sb.toString());
		}

		final String[] result = new String[array.size()];
		array.toArray(result);

		return result;
	}

	public static String createBackslashPath(final String[] name) {
		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < name.length; i++) {

			sb.append(encodeBackslashPath(name[i]));

			// The separator goes only between names, never after the last one.
			if (i != name.length - 1) {
				sb.append('/');
			}
		}

		return sb.toString();
	}

	/**
	 * Returns an empty string when the "cocoa_id" key has never been stored.
	 */
	public static String getPreferenceCocoaId(SharedPreferences sp) {
		return sp.getString("cocoa_id", "");
	}
	static void setPreferenceCocoaId(SharedPreferences sp, String cocoa_id) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("cocoa_id", cocoa_id);
		editor.commit();
	}


    //////////////////////// 画像編集用 ///////////////////////////////////////////////
    /**
     * 画像編集用のフォルダを作成(deleteして作り直す)
     */
	public static File cleanTempEditFolder(){

		// ".tmp/" is added straight onto the edit folder path, so it lands inside that folder only
		// if the path ends with a separator.
		final String editFolderPath = FileSystemManager.getInstance().getEditFolderPath();
		// The folder is deleted and then made again, so any files from an earlier edit are removed
		// first.
		final File tmpFolder = new File(editFolderPath + ".tmp/");
		FileSystemManager.getInstance().deleteFolders(tmpFolder);
		// mkdirs also creates missing parent folders; its result is ignored, so the File is
		// returned even if creation failed.
		tmpFolder.mkdirs();
		return tmpFolder;
	}

	/**
	 * 編集後の画像を出力するフォルダ（存在しなければ作成する）
	 */
	public static File getOutputImageFolder(){
		//存在しなければ作成する
		String editFolderPath  = FileSystemManager.getInstance().getEditFolderPath();
        // As with the temp folder, ".photo/" is added straight onto the edit folder path.
        File outfolder = new File(editFolderPath + ".photo/");
        if(outfolder.exists()){
            // A plain file with the folder's name is deleted so that the folder can be created in
            // its place; unlike the temp folder, an existing folder and its contents are kept.
            if(!outfolder.isDirectory()){
                outfolder.delete();
                // mkdir creates only the last level, so this works only if the edit folder already
                // exists; its result is not checked.
                outfolder.mkdir();
            }
        }else{
            outfolder.mkdir();
        }
        return outfolder;
	}

	/**
	 * pngだった場合jpgに置き換える
	 */
	public static String suffixPngToJpg(String path){
		// The check ignores case, but the new suffix is always lowercase: "IMG.PNG" becomes
		// "IMG.jpg". Only the string changes, and a null path throws NullPointerException.
		if(path.toLowerCase().endsWith(".png")){
			path = path.substring(0,path.length()-".png".length());
			path +=".jpg";
		}
		return path;
	}
}
