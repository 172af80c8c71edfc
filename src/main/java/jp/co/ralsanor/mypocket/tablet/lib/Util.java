/*
 * Static helpers for external-storage and toast checks, per-user preference reads, URL and markup
 * escaping, regex extraction of ids from content URIs, AES with a 16-byte derived key, download
 * renaming, EXIF dates, GPS and orientation, and a pool of eight daemon threads. Most
 * handle...ParseProcess methods take response bytes (some also take cached bytes), pick an Atom
 * handler from an integer xml type, run AtomParser, and fall back to a newly constructed result
 * object. getEntryList chains these steps: it checks cancellation and login, tries the cache,
 * otherwise sends an authenticated HTTP request, writes successful bodies back to the cache, and
 * parses either the data or an error body. The executor is the only state the class itself holds.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Util {
    /**
     * Eight worker threads serve every postThread call, and because the factory marks them daemon,
     * running or queued tasks do not keep the runtime from exiting.
     */
    static private final ExecutorService mExecutor = Executors.newFixedThreadPool(8,
            new DaemonThreadFactory());

    /**
     * ThreadFactory that explicitly creates daemon threads.
     */
    private static class DaemonThreadFactory implements ThreadFactory {
        /**
         * Delegating to the default factory keeps its thread group and normal priority; only the
         * name and the daemon flag are changed afterwards.
         */
        private ThreadFactory baseFactory = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = baseFactory.newThread(r);
            // Each worker is named after the log tag plus its thread id, so id 12 gives "Util12".
            // TAG is a compile-time constant, so it can be read here even though it is declared
            // after mExecutor.
            t.setName(TAG + t.getId());
            // The flag must be set before the executor starts the thread, because calling
            // setDaemon on a started thread throws IllegalThreadStateException.
            t.setDaemon(true);
            return t;
        }
    }

    /** log tag */
    private static final String TAG = "Util";

    /** escaped mark */
    private static final String ESCAPE_LT = "&lt;";
    /**
     * Together with ESCAPE_LT, these five entities are what unescapeText reverses. escapeText
     * emits only the amp, lt and gt forms, so quotes and apostrophes pass through it unchanged.
     */
    private static final String ESCAPE_GT = "&gt;";
    private static final String ESCAPE_QUOT = "&quot;";
    private static final String ESCAPE_APOS = "&apos;";
    private static final String ESCAPE_AMP = "&amp;";

    /** unescaped mark */
    private static final String UNESCAPE_LT = "<";
    private static final String UNESCAPE_GT = ">";
    private static final String UNESCAPE_QUOT = "\"";
    private static final String UNESCAPE_APOS = "'";
    private static final String UNESCAPE_AMP = "&";

    /** unescaped mark character*/
    private static final char UNESCAPE_CHAR_LT = '<';
    /**
     * escapeText switches on single characters, and case labels there must be char constants, so
     * the markup characters are also kept in this char form.
     */
    private static final char UNESCAPE_CHAR_GT = '>';
    private static final char UNESCAPE_CHAR_AMP = '&';

    /** url encode charcode */
    private static final String URL_ENCODE_CODE = "UTF-8";

    /** regular expression for get id */
    private static final String REGEX_COMMON = "[^/]*";
    /**
     * Each key is compiled with REGEX_COMMON appended, so a match runs from the key to the next
     * slash or the end of the URI, and the value is whatever follows the key. For
     * "album_id=12/file_id=7" with "file_id=" the result is "7".
     */
    private static final String REGEX_ALBUMID = "album_id=";
    private static final String REGEX_FILEID = "file_id=";
    private static final String REGEX_TAGID = "tag_id=";
    private static final String REGEX_DIARYID = "diary_id=";
    /**
     * The leading slash keeps this key from matching inside "/current_folder_id=", where the
     * character before "folder_id=" is an underscore. The slash is cut off with the key, because
     * the value is taken from the key's full length onwards.
     */
    private static final String REGEX_FOLDERID = "/folder_id=";
    private static final String REGEX_GROUPID = "group_id=";
    private static final String REGEX_CURRENTFOLDERID = "/current_folder_id=";
    private static final String REGEX_USERID = "user_id=";
    private static final String REGEX_FACEID = "face_id=";
    private static final String REGEX_SEARCH = "search_key=";
    private static final String REGEX_CATEGORY = "category_flg=";

    /** regular expression for splitting words (space, full-width space, comma, full-width comma) */
    private static final String REGEX_SPLIT = "[ \u3000,\uff0c]";

    /** file extention */
    private static final String EXT_JPG = ".jpg";
    /**
     * convertFileName tests these by containment within the lower-cased extension, not by
     * equality.
     */
    private static final String EXT_JPEG = ".jpeg";
    private static final String EXT_JPE = ".jpe";
    private static final String EXT_PNG = ".png";
    private static final String EXT_JFIF = ".jfif";

    /** cache expired preference key */
    private static final String KEY_CACHE = "cache_expired";

    /** password algorithm */
    private static final String PASSWORD_ALGORITHM = "AES";

    /** password key bytes */
    private static final int PASSWORD_KEY_BYTES = 16;

    /** file name max bytes length */
    private static final int FILENAME_MAX_BYTES_LENGTH = 255;

    /** rename format */
    private static final String RENAME_FORMAT = "%s-%s%s";
    /**
     * RENAME_FORMAT joins name, hyphen, alternative text and extension, so "photo", "X" and ".jpg"
     * give "photo-X.jpg". The plain form is used when the alternative text is empty, giving
     * "photo.jpg".
     */
    private static final String RENAME_FORMAT_NORMAL = "%s%s";

    /** movie time pattern */
    static final Pattern MOVIE_TIME_PATTERN = Pattern
            .compile("^(\\d{1,6}):(\\d{2}):(\\d{2})$");

    /*
     * check sd card was mounted 
     */
    public static boolean isWritableStorage() {
        // Only the exact MEDIA_MOUNTED state counts. A read-only mount reports
        // MEDIA_MOUNTED_READ_ONLY and therefore yields false, as do removed or unmounted states.
        boolean writeble = false;
        String mount = Environment.MEDIA_MOUNTED;
        if (Environment.getExternalStorageState().equals(mount)) {
            writeble = true;
        }
        return writeble;
    }

    /**
     * hint popup
     * @param context context
     * @param msg message string 
     */
    public static void hintPopup(Context context, String msg) {
        // Defaults to a centred toast by delegating to the three-argument overload.
        hintPopup(context, msg, Gravity.CENTER);
    }

    /**
     * hint popup
     * @param context context
     * @param msg message string
     * @param gravity gravity
     */
    public static void hintPopup(Context context, String msg, int gravity) {
        // The application context is passed so the toast does not keep a reference to the caller's
        // context, such as an Activity. The message stays up for the long duration.
        Toast hint = Toast.makeText(context.getApplicationContext(), msg,
                Toast.LENGTH_LONG);
        // Zero x and y offsets place the toast exactly at the given gravity.
        hint.setGravity(gravity, 0, 0);
        hint.show();
    }

    /**
     * get shared preferences
     * @param context context
     * @return shared preferences
     */
    public static SharedPreferences getSharedPreferences(Context context,
            String user) {
        // Each user value names its own private preference file, so the settings of different
        // users are kept apart.
        return context.getSharedPreferences(user, Context.MODE_PRIVATE);
    }

    /**
     * get no cache drawable
     * @param dr drawable
     * @return no cache drawable
     */
    public static Drawable setNoCache(Drawable dr) {
        // Replaces the drawable's state set with a one-element array and returns the same object,
        // so the call can be chained. A null drawable comes back as null.
        if (dr != null) {
            final int[] draws = { 1 };
            dr.setState(draws);
        } else {
            dr = null;
        }
        return dr;
    }

    /**
     * get preference upload wifi
     * @param sp SharedPreferences
     * @return preference upload wifi
     */
    public static Boolean getPreferenceUploadWifi(SharedPreferences sp) {
        // Defaults to true when the key has never been written, unlike the other two upload flags
        // below, which default to false.
        return sp.getBoolean("upload_wifi", true);
    }

    /**
     * get preference upload auto
     * @param sp SharedPreferences
     * @return preference upload auto
     */
    public static Boolean getPreferenceUploadAuto(SharedPreferences sp) {
        return sp.getBoolean("upload_auto", false);
    }

    /**
     * get preference upload confirm
     * @param sp SharedPreferences
     * @return preference upload confirm
     */
    public static Boolean getPreferenceAutoUploadConfirm(SharedPreferences sp) {
        return sp.getBoolean("auto_upload_confirm", false);
    }

    /**
     * get preference cache expired
     * @param sp SharedPreferences
     * @return preference cache expired
     */
    static String getPreferenceCacheExpired(SharedPreferences sp) {
        // Returns an empty string rather than null when the key is absent. The other string
        // getters below follow the same rule.
        return sp.getString(KEY_CACHE, "");
    }

    /**
     * get preference tag id
     * @param sp SharedPreferences
     * @return preference tag id
     */
    static String getPreferenceTagId(SharedPreferences sp) {
        return sp.getString("tag_id", "");
    }

    /**
     * get preference tag start date
     * @param sp SharedPreferences
     * @return preference tag start date
     */
    public static String getPreferenceStartDate(SharedPreferences sp) {
        // The four tag date and time getters return the stored text as it is, with no format
        // check. Turning it into a Date is left to callers, for example through getDate.
        return sp.getString("tag_start_date", "");
    }

    /**
     * get preference tag end date
     * @param sp SharedPreferences
     * @return preference tag end date
     */
    public static String getPreferenceEndDate(SharedPreferences sp) {
        return sp.getString("tag_end_date", "");
    }

    /**
     * get preference tag start time
     * @param sp SharedPreferences
     * @return preference tag start time
     */
    public static String getPreferenceStartTime(SharedPreferences sp) {
        return sp.getString("tag_start_time", "");
    }

    /**
     * get preference tag end time
     * @param sp SharedPreferences
     * @return preference tag end time
     */
    public static String getPreferenceEndTime(SharedPreferences sp) {
        return sp.getString("tag_end_time", "");
    }

    /**
     * get preference tag default
     * @param sp SharedPreferences
     * @return preference tag default
     */
    public static String getPreferenceDefault(SharedPreferences sp) {
        return sp.getString("tag_default", "");
    }

    /**
     * remove root search of preferences
     * @param preferences SharedPreferences
     */
    static void removeRootSearch(SharedPreferences preferences) {
        // A null preferences object is ignored.
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove("root_search_flag");
            edit.remove("root_search_key");
            // commit writes synchronously and returns only after the file is updated, so a later
            // read sees both keys gone.
            edit.commit();
        }
    }

    /**
     * to date object
     * @param dateStr date string
     * @param pattern pattern
     * @return date object
     */
    static Date getDate(String dateStr, String pattern) {
        // The format is built outside the try, so an invalid or null pattern throws to the caller,
        // while a null or unparsable date string only yields null.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        Date dateObj = null;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls into the next year instead of failing, and any trailing text after a valid
            // prefix is ignored.
            dateObj = df.parse(dateStr);
        } catch (Throwable ignore) {
        }
        return dateObj;
    }

    /**
     * format for date object
     * @param dateObj date
     * @param pattern format
     * @return date string
     */
    static String getDateFormatString(Date dateObj, String pattern) {
        // Returns an empty string when formatting fails, for example on a null date or an invalid
        // pattern. The failure is only logged.
        String dateStr = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            dateStr = df.format(dateObj);
        } catch (Throwable tr) {
            DebugUtil.printStackTrace(tr);
        }
        return dateStr;
    }

    /**
     * encode URL
     * @param text text(can make any type)
     * @param enc encode character
     * @return converted text
     */
    static String encodeURL(String text, String enc) {
        try {
            // URLEncoder produces form encoding: a space becomes "+", and "a b&c" becomes
            // "a+b%26c" under UTF-8.
            return URLEncoder.encode(text, enc);
        } catch (Throwable ignore) {
            // On any failure, such as an unknown charset name, the input is returned unchanged. A
            // null text also lands here and comes back as null.
            return text;
        }
    }

    /**
     * decode URL
     * @param text text(can make any typc)
     * @param enc encode character
     * @return converted text
     */
    static String decodeURL(String text, String enc) {
        try {
            // A malformed escape such as a lone "%" makes decode throw, and the original text is
            // then returned as it is. A "+" decodes to a space.
            return URLDecoder.decode(text, enc);
        } catch (Throwable ignore) {
            return text;
        }
    }

    /**
     * encode URL
     * @param text text(can make any typc)
     * @return converted text
     */
    static String encodeURL(String text) {
        // Both one-argument forms use the fixed UTF-8 charset, so encodeURL and decodeURL
        // round-trip each other.
        return encodeURL(text, URL_ENCODE_CODE);
    }

    /**
     * decode URL
     * @param text text(can make any typc)
     * @return converted text
     */
    static String decodeURL(String text) {
        return decodeURL(text, URL_ENCODE_CODE);
    }

    /**
     * get file id from content uri
     * @param uri content uri
     * @return file id
     */
    static String getFileIdFromUri(String uri) {
        // The result is never null: it is "" when the URI is null or holds no file_id key.
        return getIdFromUri(uri, REGEX_FILEID);
    }

    /**
     * get tag id from content uri
     * @param uri content uri
     * @return tag id
     */
    static String getTagIdFromUri(String uri) {
        return getIdFromUri(uri, REGEX_TAGID);
    }

    /**
     * get album id from content uri
     * @param uri content uri
     * @return album id
     */
    static String getAlbumIdFromUri(String uri) {
        return getIdFromUri(uri, REGEX_ALBUMID);
    }

    /**
     * get memo id from content uri
     * @param uri content uri
     * @return memo id
     */
    static String getMemoIdFromUri(String uri) {
        return getIdFromUri(uri, REGEX_DIARYID);
    }

    /**
     * get folder id from content uri
     * @param uri content uri
     * @return folder id
     */
    static String getFolderIdFromUri(String uri) {
        // Uses the slash-prefixed key, so a URI that has only current_folder_id yields "".
        return getIdFromUri(uri, REGEX_FOLDERID);
    }

    /**
     * get search params from content uri
     * @param uri content uri
     * @return search params
     */
    static List<String> getSearchParamsFromUri(String uri) {
        // The list holds the category_flg value first and the search_key value second. Null comes
        // back unless both keys are present.
        return getIdsFromUri(uri, REGEX_CATEGORY, REGEX_SEARCH);
    }

    /**
     * get folder params from content uri
     * @param uri content uri
     * @return folder params
     */
    static List<String> getFolderParamsFromUri(String uri) {
        // Index 0 is the current folder id and index 1 the folder id, and both must be present.
        return getIdsFromUri(uri, REGEX_CURRENTFOLDERID, REGEX_FOLDERID);
    }

    /**
    * get folder and group id from content uri
    * @param uri content uri
    * @return folder and group id
    */
    static List<String> getFolderAndGroupFromUri(String uri) {
        // The two values read are the search_key value and then the group_id value.
        return getIdsFromUri(uri, REGEX_SEARCH, REGEX_GROUPID);
    }

    /**
     * get user id from content uri
     * @param uri content uri
     * @return user id
     */
    static String getUserIdFromUri(String uri) {
        return getIdFromUri(uri, REGEX_USERID);
    }

    /**
     * get face id from content uri
     * @param uri content uri
     * @return face id
     */
    static String getFaceIdFromUri(String uri) {
        return getIdFromUri(uri, REGEX_FACEID);
    }

    /**
     * get ids string from uri
     * @param uri content uri
     * @param id1 search id1
     * @param id2 search id2
     * @return id list object, null is fail
     */
    private static List<String> getIdsFromUri(String uri, String id1,
            String id2) {
        // Each key is matched separately from the start of the URI, so their order in the URI does
        // not matter. Only the first occurrence of each key is used.
        List<String> id = null;
        try {
            String albumIdPattern = id1 + REGEX_COMMON;
            Pattern p = Pattern.compile(albumIdPattern);
            Matcher m = p.matcher(uri);

            String fileIdPattern = id2 + REGEX_COMMON;
            Pattern fp = Pattern.compile(fileIdPattern);
            Matcher fm = fp.matcher(uri);

            // Both keys must match. Otherwise the result stays null rather than becoming a
            // one-element list.
            if (m.find() && fm.find()) {
                id = new ArrayList<String>();
                // Cutting off the key's length leaves only the value. For example, "tag_id=9"
                // minus its first 7 characters gives "9".
                id.add(m.group().substring(id1.length()));
                id.add(fm.group().substring(id2.length()));
            }

        } catch (Throwable tr) {
            // A null URI makes the matcher throw. The exception is logged here, and null is
            // returned.
            DebugUtil.printStackTrace(tr);
        }
        return id;
    }

    /**
     * get id string from uri
     * @param uri content uri
     * @param id search id
     * @return id string, if fail is empty
     */
    private static String getIdFromUri(String uri, String id) {
        // Starts as "" so every failure path, including a null URI or no match, returns an empty
        // string.
        String fileId = "";
        if (uri == null) {
            return fileId;
        }
        DebugUtil.LOG.d(TAG, "getIdFromUri: uri=%s", uri.toString());
        try {
            String fileIdPattern = id + REGEX_COMMON;
            Pattern p = Pattern.compile(fileIdPattern);
            Matcher m = p.matcher(uri);
            if (m.find()) {
                // The match may be empty, as in "file_id=/...", which gives "". Callers cannot
                // tell that apart from a missing key.
                fileId = m.group().substring(id.length());
                DebugUtil.LOG.d(TAG, "getIdFromUri: fileId=%s", fileId);
            }
        } catch (Throwable tr) {
            DebugUtil.printStackTrace(tr);
        }
        return fileId;
    }

    /**
     * escape text
     * @param text text
     * @return escaped text
     */
    static String escapeText(String text) {
        // A null text throws here. The loop handles each input character exactly once, so "a<b&c"
        // becomes "a&lt;b&amp;c", and an existing "&lt;" becomes "&amp;lt;".
        int length = text.length();
        StringBuilder escaped = new StringBuilder();
        for (int index = 0; index < length; index++) {
            char ch = text.charAt(index);
            switch (ch) {
            case UNESCAPE_CHAR_AMP:
                escaped.append(ESCAPE_AMP);
                break;
            case UNESCAPE_CHAR_LT:
                escaped.append(ESCAPE_LT);
                break;
            case UNESCAPE_CHAR_GT:
                escaped.append(ESCAPE_GT);
                break;
            default:
                escaped.append(ch);
                break;
            }
        }
        return escaped.toString();
    }

    /**
     * unescape text
     * @param text text
     * @return unescaped text
     */
    static String unescapeText(String text) {
        // The ampersand entity is replaced last, so "&amp;lt;" turns into the literal "&lt;"
        // rather than "<". replaceAll reads each entity as a regular expression, which matches
        // literally here because none of them contains a metacharacter.
        text = text.replaceAll(ESCAPE_LT, UNESCAPE_LT);
        text = text.replaceAll(ESCAPE_GT, UNESCAPE_GT);
        text = text.replaceAll(ESCAPE_QUOT, UNESCAPE_QUOT);
        text = text.replaceAll(ESCAPE_APOS, UNESCAPE_APOS);
        text = text.replaceAll(ESCAPE_AMP, UNESCAPE_AMP);
        return text;
    }

    /**
     * encode byte data(AES)
     * @param text respose byte data
     * @param secret secret
     * @return byte data
     */
    static byte[] encodeAes(byte[] text, String secret) {
        byte[] encode = null;
        try {
            // A null text or secret skips the work and returns null, the same value returned for
            // every caught crypto failure.
            if (text != null && secret != null) {
                // The key bytes come from the platform default charset.
                byte[] key = secret.getBytes();

                // The key is forced to 16 bytes, which is AES-128: a longer secret is cut, and a
                // shorter one is padded with zero bytes. For example, "abc" gives 'a', 'b', 'c'
                // followed by 13 zeros.
                byte[] sec = makeKeyBytes(PASSWORD_KEY_BYTES, key);

                // The bare algorithm name leaves mode and padding to the provider's default.
                // decodeAes requests the same name, so the two sides match.
                Cipher cipher = Cipher.getInstance(PASSWORD_ALGORITHM);
                SecretKeySpec keySpec = new SecretKeySpec(sec,
                        PASSWORD_ALGORITHM);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);

                encode = cipher.doFinal(text);
            }
        } catch (InvalidKeyException ike) {
            // Only these five checked crypto exceptions are caught, and each is logged and ends in
            // a null result. Unchecked exceptions propagate to the caller.
            DebugUtil.printStackTrace(ike);
        } catch (NoSuchAlgorithmException nsae) {
            DebugUtil.printStackTrace(nsae);
        } catch (NoSuchPaddingException nspe) {
            DebugUtil.printStackTrace(nspe);
        } catch (IllegalBlockSizeException ibse) {
            DebugUtil.printStackTrace(ibse);
        } catch (BadPaddingException bpe) {
            DebugUtil.printStackTrace(bpe);
        }
        return encode;
    }

    /**
     * decode byte data(AES)
     * @param encode encode byte data
     * @param secret secret
     * @return byte data
     */
    static byte[] decodeAes(byte[] encode, String secret) {
        byte[] decode = null;
        try {
            if (encode != null && secret != null) {
                byte[] key = secret.getBytes();

                // The key is derived exactly as in encodeAes, so two secrets that agree in their
                // first 16 bytes produce the same key.
                byte[] sec = makeKeyBytes(PASSWORD_KEY_BYTES, key);

                Cipher cipher = Cipher.getInstance(PASSWORD_ALGORITHM);
                SecretKeySpec keySpec = new SecretKeySpec(sec,
                        PASSWORD_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
                decode = cipher.doFinal(encode);
            }
        } catch (InvalidKeyException ike) {
            DebugUtil.printStackTrace(ike);
        } catch (NoSuchAlgorithmException nsae) {
            DebugUtil.printStackTrace(nsae);
        } catch (NoSuchPaddingException nspe) {
            DebugUtil.printStackTrace(nspe);
        } catch (IllegalBlockSizeException ibse) {
            DebugUtil.printStackTrace(ibse);
        } catch (BadPaddingException bpe) {
            DebugUtil.printStackTrace(bpe);
        }
        return decode;
    }

    /**
     * make key data
     * @param byteNum byte number
     * @param key key byte
     * @return key data
     */
    private static byte[] makeKeyBytes(int byteNum, byte[] key) {
        // Copies key bytes up to byteNum. Positions past the end of the key are set to zero, and
        // extra key bytes beyond byteNum are dropped.
        byte[] sec = new byte[byteNum];
        for (int index = 0; index < sec.length; index++) {
            if (index < key.length) {
                sec[index] = key[index];
            } else {
                sec[index] = 0;
            }
        }
        return sec;
    }
    
    /**
     * post thread
     * @param r Runnable
     * @return Future
     */
    static Future<?> postThread(Runnable r) {
        // The Future lets callers wait or cancel. submit captures any exception from the Runnable
        // inside the Future, so it surfaces only through get. Tasks beyond the eight running ones
        // wait in the fixed pool's unbounded queue.
        return mExecutor != null ? mExecutor.submit(r) : null;
    }

    /**
     * parse movie time
     * @param movieTime movie time
     * @return a number of seconds
     */
    static int parseMovieTime(String movieTime) {
        // -1 signals failure: null input, fewer than seven characters (the length of "0:00:00"),
        // text that does not match, or a number that cannot be parsed.
        int mstime = -1;
        if (movieTime != null && movieTime.length() >= "0:00:00".length()) {
            try {
                Matcher m = MOVIE_TIME_PATTERN.matcher(movieTime);
                int hour = 0;
                int minutes = 0;
                int second = 0;
                // MOVIE_TIME_PATTERN is anchored with ^ and $, so find succeeds only when the
                // whole string is h:mm:ss with one to six hour digits.
                if (m.find()) {
                    // The loop visits groups 1 to 3, one per field, so the switch fills hours,
                    // minutes and seconds in that order.
                    for (int i = 1; i <= m.groupCount(); i++) {
                        switch (i) {
                        case 1:
                            hour = Integer.parseInt(m.group(i));
                            break;
                        case 2:
                            minutes = Integer.parseInt(m.group(i));
                            break;
                        case 3:
                            second = Integer.parseInt(m.group(i));
                            break;
                        }
                    }
                    // Minutes and seconds are not range-checked, so "0:75:00" gives 4500, while
                    // "1:02:03" gives 3600 + 120 + 3 = 3723. Hour values of 596524 or more exceed
                    // int range in the product and wrap.
                    mstime = (hour * 3600) + (minutes * 60) + second;
                }
            } catch (Exception ignore) {
            }
        }
        return mstime;
    }

    /**
     * handle bad request process
     * @param process HttpProcess
     * @return result
     */
    static Result handleBadRequestProcess(HttpProcess process) {
        // Parses an error body with the error handler type. A null process, a missing body or a
        // failed parse gives a fresh Result, so callers can read the error code and message
        // without a null check.
        byte[] data = (process != null) ? process.getResponseData() : null;
        Result result = null;
        if (data != null) {
            AtomHandler handler = new PhotoParseHandler(PhotoParseHandler.TYPE_ATOM_ERR);
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = parser.getResult();
            }
        }
        return result != null ? result : new Result();
    }

    /**
     * handle up load uri list parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @return up load uri list
     */
    static UriList handleUriListParseProcess(int xmlType, HttpProcess process) {
        byte[] data = (process != null) ? process.getResponseData() : null;
        AtomHandler handler = null;
        // Each listed integer picks a handler class and sub-type, and the cast below relies on
        // that handler producing a UriList. Any other value leaves the handler null, and an empty
        // UriList is returned without parsing.
        switch (xmlType) {
        case 49:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3501);
            break;
        case 50:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3516);
            break;
        case 51:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3511);
            break;
        case 52:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3512);
            break;
        case 53:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3511);
            break;
        case 54:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3501);
            break;
        case 4097:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3601);
            break;
        case 4100:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3519);
            break;
        }

        UriList result = null;
        if (handler != null && data != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (UriList) parser.getResult();
            }
        }
        return result != null ? result : new UriList();
    }

    /**
     * handle entry list parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @param cacheData cache data
     * @return entry list
     */
    static EntryList handleEntryListParseProcess(int xmlType,
            HttpProcess process, byte[] cacheData) {
        // Cached bytes win over the live response, which lets getEntryList pass cached data
        // together with a null process.
        byte[] data = null;
        byte[] resData = (process != null) ? process.getResponseData() : null;
        if (cacheData != null) {
            data = cacheData;
        } else if (resData != null) {
            data = resData;
        }
        AtomHandler handler = null;
        // Types 2 and 11 share one handler sub-type. Any value not listed here returns an empty
        // EntryList.
        switch (xmlType) {
        case 1:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3502);
            break;
        case 2:
        case 11:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3506);
            break;
        case 3:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3502);
            break;
        case 4:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3506);
            break;
        case 5:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3511);
            break;
        case 6:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3502);
            break;
        case 7:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3503);
            break;
        case 8:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3504);
            break;
        case 9:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3505);
            break;
        case 10:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3506);
            break;
        case 112:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3513);
            break;
        case 177:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3503);
            break;
        case 178:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3504);
            break;
        case 179:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3505);
            break;
        case 180:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3503);
            break;
        case 181:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3504);
            break;
        case 182:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3505);
            break;
        case 4098:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3517);
            break;
        case 4099:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3518);
            break;
        }

        EntryList result = null;
        if (data != null && handler != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (EntryList) parser.getResult();
            }
        }
        // The parsed list may carry its own status. getEntryList inspects it and then overwrites
        // it.
        return result != null ? result : new EntryList();
    }

    /**
     * handle person info parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @return person info
     */
    static PersonInfo handlePersonInfoParseProcess(int xmlType,
            HttpProcess process) {
        // Same shape as the other handlers: response bytes, a handler chosen from five xml types,
        // and a new PersonInfo for any other type or a failed parse.
        byte[] data = (process != null) ? process.getResponseData() : null;
        AtomHandler handler = null;
        switch (xmlType) {
        case 20481:
            handler = new PersonTagParseHandler(PersonTagParseHandler.TYPE_PERSON_5001);
            break;
        case 20483:
            handler = new PersonTagParseHandler(PersonTagParseHandler.TYPE_PERSON_5003);
            break;
        case 20484:
            handler = new PersonTagParseHandler(PersonTagParseHandler.TYPE_PERSON_5004);
            break;
        case 20485:
            handler = new PersonTagParseHandler(PersonTagParseHandler.TYPE_PERSON_5005);
            break;
        case 20486:
            handler = new PersonTagParseHandler(PersonTagParseHandler.TYPE_PERSON_5006);
            break;
        }

        PersonInfo result = null;
        if (data != null && handler != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (PersonInfo) parser.getResult();
            }
        }
        return result != null ? result : new PersonInfo();
    }

    /**
     * handle person list parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @return person list
     */
    static PersonList handlePersonListParseProcess(int xmlType,
            HttpProcess process) {
        byte[] data = (process != null) ? process.getResponseData() : null;
        AtomHandler handler = null;
        // Only two xml types map to a handler here, and both are cast to a PersonList.
        switch (xmlType) {
        case 20480:
            handler = new PersonTagParseHandler(PersonTagParseHandler.TYPE_PERSON_5000);
            break;
        case 20482:
            handler = new PersonTagParseHandler(PersonTagParseHandler.TYPE_PERSON_5002);
            break;
        }

        PersonList result = null;
        if (data != null && handler != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (PersonList) parser.getResult();
            }
        }
        return result != null ? result : new PersonList();
    }

    /**
     * handle tag info parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @return tag info
     */
    static TagInfo handleTagInfoParseProcess(int xmlType, HttpProcess process) {
        // Only the two listed types are parsed. The result is never null, even when parsing fails.
        byte[] data = (process != null) ? process.getResponseData() : null;
        AtomHandler handler = null;
        switch (xmlType) {
        case 129:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3513);
            break;
        case 130:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3515);
            break;
        }

        TagInfo result = null;
        if (handler != null && data != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (TagInfo) parser.getResult();
            }
        }
        return result != null ? result : new TagInfo();
    }

    /**
     * handle ServerInfo parse process
     * @param process HttpProcess
     * @return ServerInfo
     */
    static ServerInfo handleServerInfoParseProcess(HttpProcess process) {
        // The handler type is fixed, so no xml type is taken, and any non-null body is parsed.
        byte[] data = (process != null) ? process.getResponseData() : null;
        ServerInfo result = null;
        if (data != null) {
            AtomHandler handler = new FileParseHandler(FileParseHandler.TYPE_FILE_5412);
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (ServerInfo) parser.getResult();
            }
        }
        return result != null ? result : new ServerInfo();
    }

    /**
     * handle user parse process.
     * @param process HttpProcess
     * @param xmlType xml type
     * @return user entry
     */
    static UserEntry handleUserParseProcess(HttpProcess process, int xmlType) {
        // The xml type is passed straight to UserParseHandler without a mapping table, so its
        // meaning is left to that handler.
        byte[] data = (process != null) ? process.getResponseData() : null;
        UserEntry result = null;
        if (data != null) {
            AtomHandler handler = new UserParseHandler(xmlType);
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (UserEntry) parser.getResult();
            }
        }
        return result != null ? result : new UserEntry();
    }

    /**
     * handle user service parse process.
     * @param process HttpProcess
     * @return url list
     */
    static UriList handleUserServiceParseProcess(HttpProcess process) {
        // Uses the user handler with its service-URI type and casts the result to a UriList,
        // unlike handleUserParseProcess, which yields a UserEntry.
        byte[] data = (process != null) ? process.getResponseData() : null;
        UriList result = null;
        if (data != null) {
            AtomHandler handler = new UserParseHandler(UserParseHandler.TYPE_USER_SERVICE_URI);
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (UriList) parser.getResult();
            }
        }
        return result != null ? result : new UriList();
    }

    /**
     * handle photo info parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @return photo info
     */
    static PhotoInfo handlePhotoInfoParseProcess(int xmlType,
            HttpProcess process) {
        byte[] data = (process != null) ? process.getResponseData() : null;
        AtomHandler handler = null;
        // Three xml types are mapped. Any other value returns a new PhotoInfo without parsing.
        switch (xmlType) {
        case 17:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3507);
            break;
        case 18:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3508);
            break;
        case 19:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_3510);
            break;
        }

        PhotoInfo result = null;
        if (handler != null && data != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (PhotoInfo) parser.getResult();
            }
        }
        return result != null ? result : new PhotoInfo();
    }

    /**
     * handle movie info parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @return movie info
     */
    static MovieInfo handleMovieInfoParseProcess(int xmlType,
            HttpProcess process) {
        byte[] data = (process != null) ? process.getResponseData() : null;
        AtomHandler handler = null;
        // The three movie detail types are mapped here. Anything else yields a new MovieInfo.
        switch (xmlType) {
        case 33:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3507);
            break;
        case 34:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3508);
            break;
        case 35:
            handler = new MovieParseHandler(MovieParseHandler.TYPE_MOVIE_3510);
            break;
        }

        MovieInfo result = null;
        if (handler != null && data != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (MovieInfo) parser.getResult();
            }
        }
        return result != null ? result : new MovieInfo();
    }

    /**
     * handle file info parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @return file info
     */
    static FileInfo handleFileInfoParseProcess(int xmlType,
            HttpProcess process) {
        byte[] data = (process != null) ? process.getResponseData() : null;
        AtomHandler handler = null;
        // Type 71 uses a photo handler, while the other types use file handlers. Every result is
        // cast to FileInfo.
        switch (xmlType) {
        case 65:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3507);
            break;
        case 66:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3508);
            break;
        case 67:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_3509);
            break;
        case 68:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_5404);
            break;
        case 69:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_5405);
            break;
        case 70:
            handler = new FileParseHandler(FileParseHandler.TYPE_FILE_5409);
            break;
        case 71:
            handler = new PhotoParseHandler(PhotoParseHandler.TYPE_PHOTO_5408);
            break;
        }

        FileInfo result = null;
        if (handler != null && data != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (FileInfo) parser.getResult();
            }
        }
        return result != null ? result : new FileInfo();
    }

    /**
     * handle memo list parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @param cacheData cache data
     * @return memo list
     */
    static MemoList handleMemoListParseProcess(int xmlType,
            HttpProcess process, byte[] cacheData) {
        // As in handleEntryListParseProcess, cached bytes take priority over the response.
        byte[] data = null;
        byte[] resData = (process != null) ? process.getResponseData() : null;
        if (cacheData != null) {
            data = cacheData;
        } else if (resData != null) {
            data = resData;
        }
        AtomHandler handler = null;
        switch (xmlType) {
        case 97:
            handler = new MemoParseHandler(MemoParseHandler.TYPE_MEMO_3409);
            break;
        case 98:
            handler = new MemoParseHandler(MemoParseHandler.TYPE_MEMO_3410);
            break;
        }

        MemoList result = null;
        if (data != null && handler != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (MemoList) parser.getResult();
            }
        }
        return result != null ? result : new MemoList();
    }

    /**
     * handle memo info parse process
     * @param xmlType xml type
     * @param process HttpProcess
     * @return memo info
     */
    static MemoInfo handleMemoInfoParseProcess(int xmlType, HttpProcess process) {
        byte[] data = (process != null) ? process.getResponseData() : null;
        AtomHandler handler = null;
        // Four memo types are mapped. The result is a new MemoInfo for any other value or a failed
        // parse.
        switch (xmlType) {
        case 81:
            handler = new MemoParseHandler(MemoParseHandler.TYPE_MEMO_3403);
            break;
        case 82:
            handler = new MemoParseHandler(MemoParseHandler.TYPE_MEMO_3404);
            break;
        case 83:
            handler = new MemoParseHandler(MemoParseHandler.TYPE_MEMO_3408);
            break;
        case 84:
            handler = new MemoParseHandler(MemoParseHandler.TYPE_MEMO_3411);
            break;
        }

        MemoInfo result = null;
        if (handler != null && data != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (MemoInfo) parser.getResult();
            }
        }
        return result != null ? result : new MemoInfo();
    }

    /**
     * handle parse estimate face process
     * @param xmlType xml type
     * @param process HttpProcess
     * @param cacheData cache data
     * @return face list
     */
    static FaceList handleEstimateFaceParseProcess(int xmlType,
            HttpProcess process, byte[] cacheData) {
        // A single xml type is mapped. With any other value, both the cached and the response
        // bytes are ignored and an empty FaceList comes back.
        byte[] data = null;
        byte[] resData = (process != null) ? process.getResponseData() : null;
        if (cacheData != null) {
            data = cacheData;
        } else if (resData != null) {
            data = resData;
        }
        AtomHandler handler = null;
        switch (xmlType) {
        case 4101:
            handler = new FacialRecognitionParseHandler(FacialRecognitionParseHandler.TYPE_FACE_65281);
            break;
        }

        FaceList result = null;
        if (data != null && handler != null) {
            AtomParser parser = new AtomParser(handler, data);
            boolean res = parser.parse();
            if (res) {
                result = (FaceList) parser.getResult();
            }
        }
        return result != null ? result : new FaceList();
    }

    /**
     * get entry list
     * @param proc IProcess
     * @param xmlType xml type
     * @param uri uri
     * @param noCache no use cache
     * @return entry list
     */
    static EntryList getEntryList(IProcess proc, int xmlType, String uri,
            boolean noCache) {

        // The session supplies the login state and the credentials for the request header.
        SessionManager session = SessionManager.getInstance();
        EntryList ret = null;

        // The finally block writes httpCode and status onto the returned list, so paths inside the
        // try only set these two variables. If an exception is thrown, -1 and 0 remain.
        int httpCode = -1;
        int status = 0;
        // An early cancel returns before the try, so status 2 and HTTP code 0 are set directly and
        // the finally block does not apply.
        if (proc.isCancel()) {
            ret = new EntryList();
            ret.setStatus(2);
            ret.setHttpStatusCode(0);
            return ret;
        }

        // When not logged in, the list gets status 4 and keeps its own default HTTP code. Neither
        // the cache nor the network is touched.
        if (!session.isLogIn()) {
            ret = new EntryList();
            ret.setStatus(4);
            return ret;
        }
        boolean networkError = false;
        HttpProcess process = null;
        byte[] cacheData = null;
        // The cache may be null, which simply disables both cache reads and cache writes below.
        CacheManager cache = proc.getService().getCache();
        ProcessManager procMgr = proc.getService().getProcessManager();
        try {
        	// The cache is read only when the caller allows it, caching is enabled, and the
        	// process is not a cache sync. A cache sync always goes to the network.
        	if (!noCache && cache != null && cache.isCacheManagerEnabled()
        			&& !proc.isSyncCache()) {
        		boolean networkOffLine = !proc.isNetworkState();
        		// these lists are read from the cache only while offline
        		if (networkOffLine) {
        			// Types 11, 177, 4098 and 4099 appear only in this switch, so while online
        			// they never read the cache and always fetch. The following switch has no case
        			// for them, so it keeps the value found here.
        			switch (xmlType) {
        			case 11:
        				cacheData = cache.getThumbnailList(
        						Uri.parse(uri), networkOffLine);
        				break;
        			case 177:
        				cacheData = cache.getPhotoTagCategoryList(networkOffLine);
        				break;
        			case 4098:
        				cacheData = cache.getSceneCategoryList(true);
        				break;
        			case 4099:
        				cacheData = cache.getSceneList(Uri.parse(uri), true);
        				break;
        			default:
        				break;
        			}
        		}
        		// This second switch runs both online and offline. Its cases are disjoint from the
        		// first switch, so only one of the two switches assigns cacheData for any type.
        		// Each getter that takes the flag receives the offline state.
        		switch (xmlType) {
        		case 1:
        			cacheData = cache.getPhotoAlbumCategoryList(networkOffLine);
        			break;
        		case 2:
        			cacheData = cache.getThumbnailList(
        					Uri.parse(uri), networkOffLine);
        			break;
        		case 3:
        			cacheData = cache.getMovieAlbumCategoryList(networkOffLine);
        			break;
        		case 4:
        			cacheData = cache.getThumbnailList(
        					Uri.parse(uri), networkOffLine);
        			break;
        		case 5:
        			cacheData = cache.getTagList(networkOffLine);
        			break;
        		case 6:
        			cacheData = cache.getFileTagCategoryList(networkOffLine);
        			break;
        		case 7:
        			cacheData = cache.getDateCategoryList(
        					Uri.parse(uri), networkOffLine);
        			break;
        		case 8:
        			cacheData = cache.getFilePlaceCategoryList(
        					Uri.parse(uri), networkOffLine);
        			break;
        		case 9:
        			cacheData = cache.getFileTypeList(networkOffLine);
        			break;
        		case 10:
        			cacheData = cache.getFileList(
        					Uri.parse(uri), networkOffLine);
        			break;
        		case 178:
        			cacheData = cache.getDateCategoryList(
        					Uri.parse(uri), networkOffLine);
        			break;
        		case 179:
        			cacheData = cache.getPhotoPlaceCategoryList(Uri.parse(uri));
        			break;
        		case 180:
        			cacheData = cache.getMovieTagCategoryList(networkOffLine);
        			break;
        		case 181:
        			cacheData = cache.getDateCategoryList(
        					Uri.parse(uri), networkOffLine);
        			break;
        		case 182:
        			cacheData = cache.getMoviePlaceCategoryList(Uri.parse(uri));
        			break;
        		default:
        			break;
        		}

        		// A cache hit is treated as a 200 response, so the success branch below parses the
        		// cached bytes.
        		if (cacheData != null) {
        			httpCode = 200;
        		}
        	}
        	if (cacheData == null) {
        		// Being offline with no cached copy marks a network error. httpCode stays -1, so
        		// the else branch below reports status 2.
        		if (!proc.isNetworkState()) {
        			networkError = true;
        		} else {
                    // A malformed URI throws MalformedURLException, which the outer catch turns
                    // into status 0 and HTTP code -1.
                    URL url = new URL(uri);
	                process = new HttpProcess(url);
	            	// This second cancel check comes before the request is sent. The return is
	            	// inside the try, so the finally block still runs and writes the same 2 and 0.
	            	if (proc.isCancel()) {
	            		ret = new EntryList();
	            		ret.setStatus(2);
	            		ret.setHttpStatusCode(0);
	            		status = 2;
	            		httpCode = 0;
	            		return ret;
	            	}
	            	// The process is registered with the process manager for the duration of the
	            	// request, and the inner finally unregisters it even if doProcess throws.
	            	procMgr.registProcess(process);
	            	try {
	                    // The session's user id, password, client code and id type are formatted
	                    // into a UsernameToken string sent as the X-WSSE header.
	                    String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
	                            session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
	                    process.setRequestHeader("X-WSSE", wsse);
	            		process.doProcess();
	            	} finally {
	            		procMgr.unregistProcess(process);
	            	}
	            	// Read after unregistering, these two values decide which branch below runs.
	            	httpCode = process.getHttpStatus();
	        		networkError = process.isNetworkError();
        		}
        	}
        	if (httpCode == 200) {
        		status = 1;
        		// Only a live 200 response is written back. It is skipped when the data came from
        		// the cache or when caching is disabled or bypassed, and it is written only while
        		// the network is still up and the body is non-null.
        		if (!noCache && cache != null && cache.isCacheManagerEnabled()
        				&& cacheData == null && process != null
        				&& !proc.isSyncCache()) {

        			byte[] resData = process.getResponseData();
        			if (proc.isNetworkState() && resData != null) {
        				// Every type written here is also read above. Types 2 and 11 share
        				// putThumbnailList, and types 7, 178 and 181 share putDateCategoryList,
        				// each keyed by the parsed URI.
        				switch (xmlType) {
        				case 1:
        					cache.putPhotoAlbumCategoryList(resData);
        					break;
        				case 2:
        				case 11:
        					cache.putThumbnailList(Uri.parse(uri), resData);
        					break;
        				case 3:
        					cache.putMovieAlbumCategoryList(resData);
        					break;
        				case 4:
        					cache.putThumbnailList(Uri.parse(uri), resData);
        					break;
        				case 5:
        					cache.putTagList(resData);
        					break;
        				case 6:
        					cache.putFileTagCategoryList(resData);
        					break;
        				case 7:
        					cache.putDateCategoryList(Uri.parse(uri), resData);
        					break;
        				case 8:
        					cache.putFilePlaceCategoryList(Uri.parse(uri), resData);
        					break;
        				case 9:
        					cache.putFileTypeList(resData);
        					break;
        				case 10:
        					cache.putFileList(Uri.parse(uri), resData);
        					break;
        				case 177:
        					cache.putPhotoTagCategoryList(resData);
        					break;
        				case 178:
        					cache.putDateCategoryList(Uri.parse(uri), resData);
        					break;
        				case 179:
        					cache.putPhotoPlaceCategoryList(Uri.parse(uri), resData);
        					break;
        				case 180:
        					cache.putMovieTagCategoryList(resData);
        					break;
        				case 181:
        					cache.putDateCategoryList(Uri.parse(uri), resData);
        					break;
        				case 182:
        					cache.putMoviePlaceCategoryList(Uri.parse(uri), resData);
        					break;
        				case 4098:
        					cache.putSceneCategoryList(resData);
        					break;
        				case 4099:
        					cache.putSceneList(Uri.parse(uri), resData);
        					break;
        				default:
        					break;
        				}
        			}
        		}
        		// A cancel after a successful fetch discards the data and reports status 2 with
        		// HTTP code 0.
        		if (proc.isCancel()) {
        			ret = new EntryList();
        			ret.setStatus(2);
        			ret.setHttpStatusCode(0);
        			status = 2;
        			httpCode = 0;
        		} else if (!proc.isSyncCache()) {
        			// Parsing also receives cacheData, so a cache hit is parsed even though
        			// process is null.
        			ret = handleEntryListParseProcess(xmlType, process, cacheData);
        			// A parsed status of 5 becomes status 3 with HTTP code 0. Any other parsed
        			// status is replaced by 1 in the finally block.
        			if (ret.getStatus() == 5) {
        				httpCode = 0;
        				status = 3;
        			}
        		} else {
        			// During a cache sync nothing is parsed, and the raw response body is returned
        			// in the list's byte data.
        			ret = new EntryList();
        			if (process != null) {
        				ret.setByteData(process.getResponseData());
        			}
        		}
        	} else {
        		// networkError comes either from the offline check above or from HttpProcess
        		// itself. Both cases report status 2 and HTTP code 0.
        		if (networkError) {
        			httpCode = 0;
        			status = 2;
        		} else {
        			// Any other non-200 code gives status 3, with the server's error code and
        			// message parsed from the body. The HTTP code itself is kept.
        			status = 3;
         			Result result = handleBadRequestProcess(process);
         			ret = new EntryList();
         			ret.setErrorCode(result.getErrorCode());
         			ret.setErrorMessage(result.getErrorMessage());
        		}
        	}
        } catch (Throwable tr) {
			// Any exception, including a failed cast or a bad URL, resets the outcome to status 0
			// and HTTP code -1. A list that was already built is still returned.
			DebugUtil.printStackTrace(tr);
			httpCode = -1;
			status = 0;
		} finally {
			// Guarantees a non-null result and stamps the final status and HTTP code over whatever
			// the parser or the branches set.
			if (ret == null) {
				ret = new EntryList();
			}
			ret.setStatus(status);
			ret.setHttpStatusCode(httpCode);
        }
        return ret;
    }

    /**
     * rename of file saved in the download folder to a timestamp(SimpleDateFormat:yyyyMMddHHmmssSSS).
     * @param saveFile the file needs to re-name.
     * @return if the destination file does not exist, a file with the (possibly shortened) name of saveFile; if the destination file exists, a new file which is name adding timestamp after the filename of saveFile.
     */
    static File renameDownloadFile(File saveFile) {
        // The first candidate name is only trimmed to fit the length limit. A timestamp is added
        // only when that name is already taken, so "photo.jpg" becomes "photo-" plus a 17-digit
        // timestamp plus ".jpg".
        File file = new File(saveFile.getParentFile(), rename(saveFile.getName(), ""));
        DebugUtil.LOG.d(TAG, "renameDownloadFile(): start: saveFile=[%s] file=[%s]", saveFile, file);
        // The timestamped name is not checked again, so it is returned even if a file of that name
        // exists.
        if (file.exists()) {
            // The yyyyMMddHHmmssSSS format gives millisecond resolution in the device's local
            // time.
            String date = getDateFormatString(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
            file = new File(saveFile.getParentFile(), rename(saveFile.getName(), date));
            DebugUtil.LOG.d(TAG, "renameDownloadFile(): rename: file=[%s]", file);
        }
        return file;
    }

    /**
     * @param filename originale filename.
     * @param alter alternative string.
     * @return filename.
     */
    static String rename(String filename, String alter) {
        // A non-empty alter text switches to the hyphenated format and reserves one extra unit of
        // the limit for the hyphen.
        boolean ren = (alter.length() > 0) ? true : false;
        DebugUtil.LOG.d(TAG, "rename(): start: filename=[%s] alter=[%s] ren=[%s]", filename, alter, ren);
        String ext = "";
        String name = filename;
        int index;
        // The extension starts at the last dot, so "a.tar.gz" keeps ".gz". A name without a dot
        // has no extension, and ".hidden" becomes an empty name with the extension ".hidden".
        if ((index = filename.lastIndexOf(".")) != -1) {
            name = filename.substring(0, index);
            ext = filename.substring(index);
        }
        // The limit is 255 minus the alter text, the extension and the hyphen. With ".jpg" and a
        // 17-character timestamp, 255 - 17 - 4 - 1 = 233 remains for the name. alter and ext are
        // counted in characters, while the name is measured in encoded bytes.
        int limit = FILENAME_MAX_BYTES_LENGTH - alter.length() - ext.length() - (ren ? 1 : 0);
        DebugUtil.LOG.d(TAG, "rename(): name=[%s] ext=[%s] alter=[%s] limit=[%s]", name, ext, alter, limit);
        // Drops one character at a time until the name's encoded size fits within the limit. The
        // loop also stops once the name is empty, which is what happens when the limit is zero or
        // negative.
        while (name.length() > 0) {
            if (name.getBytes().length > limit) {
                name = name.substring(0, name.length() - 1);
                DebugUtil.LOG.d(TAG, "rename(): RENAME => [%s]", name);
            } else {
                break;
            }
        }
        return ren ? String.format(RENAME_FORMAT, name, alter, ext) : String.format(RENAME_FORMAT_NORMAL, name, ext);
    }

    /**
     * convert file name.<br>
     *     <ul>
     *         <li>to a file name of the form "(strip-ext)(.jpg)"</li>
     *         <li>not a change if extention in ".jpg", ".jpeg", ".jpe" or ".jfif"</li>
     *         <li>strip extention and add ".jpg", if extention in ".png"</li>
     *         <li>one another add ".jpg"</li>
     *     </ul>
     * @param filePath full path filename string
     * @return converted filename
     */
    static String convertFileName(String filePath) {
        // Only the last path segment is returned, so any directories in filePath are dropped.
        boolean isNeedExt = true;
        boolean changeExt = false;
        File file = new File(filePath);
        String fileName = file.getName();
        int pos = fileName.lastIndexOf('.');
        if (pos >= 0) {
            // The extension is lower-cased first, so "IMG.PNG" is treated as png and becomes
            // "IMG.jpg".
            String ext = fileName.substring(pos).toLowerCase();
            // Each check is containment through lastIndexOf, not equality, so any extension that
            // contains one of the JPEG forms keeps its name unchanged.
            if (ext.lastIndexOf(EXT_JPG) >= 0) {
                isNeedExt = false;
            } else if (ext.lastIndexOf(EXT_JPEG) >= 0) {
                isNeedExt = false;
            } else if (ext.lastIndexOf(EXT_JPE) >= 0) {
                isNeedExt = false;
            } else if (ext.lastIndexOf(EXT_JFIF) >= 0) {
                isNeedExt = false;
            } else if (ext.lastIndexOf(EXT_PNG) >= 0) {
                changeExt = true;
            }
        }
        // Names with no dot or an unlisted extension get ".jpg" appended, so "a.gif" becomes
        // "a.gif.jpg". Only png has its extension replaced.
        if (isNeedExt == true) {
            if (changeExt == true) {
                fileName = stripFileExt(fileName) + EXT_JPG;
            } else {
                fileName += EXT_JPG;
            }
        }
        return fileName;
    }

    /**
     * strip file extention.
     * @param fileName full path filename string
     * @return converted filename
     */
    static String stripFileExt(String fileName) {
        // Null stays null. Everything from the last dot onwards is removed, so ".profile" becomes
        // "" and "a.b.c" becomes "a.b".
        if (fileName != null) {
            int index = fileName.lastIndexOf('.');
            if (index >= 0) {
                fileName = fileName.substring(0, index);
            }
        }
        return fileName;
    }

    /**
     * @param cr ContentResolver (if_photo)
     * @param path file path
     * @param shotDate Exif date
     * @return if_shotday
     */
    static Date getPhotoShotDate(ContentResolver cr, String path, Date shotDate) {
        // A non-null date after the epoch is returned as given. Otherwise the sources are tried in
        // order: EXIF DateTimeOriginal, EXIF DateTime, the media store's date-added value, then
        // the file's last-modified time, and null if none of them gives a date.
        if (shotDate == null || shotDate.getTime() <= 0) {
        	if (path != null) {
        		// A decode failure is only logged, and the tag lookups below still run on whatever
        		// the decoder holds.
        		SimpleExifDecoder exif = new SimpleExifDecoder();
        		try {
        			exif.decodeFile(path);
        		} catch (Throwable ex) {
        			DebugUtil.printStackTrace(ex);
        		}
        		// DateTimeOriginal
        		String date = exif.getString(SimpleExifDecoder.TAG_DATE_TIME_ORIGINAL);
        		if (date != null) {
        			try {
        				// EXIF dates have the form "yyyy:MM:dd HH:mm:ss" with no zone, so they are
        				// parsed in the device's default time zone.
        				SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        				shotDate = sdf.parse(date);
        				return shotDate;
        			} catch (ParseException ex) {
        				DebugUtil.printStackTrace(ex);
        			}
        		}
        		// DateTime
        		date = exif.getString(SimpleExifDecoder.TAG_DATE_TIME);
        		if (date != null) {
        			try {
        				SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        				shotDate = sdf.parse(date);
        				return shotDate;
        			} catch (ParseException ex) {
        				DebugUtil.printStackTrace(ex);
        			}
        		}
        	}
        	if (path != null) {
        		// Looks up the image row whose _data column equals the path. cr must be non-null
        		// whenever the EXIF tags gave no date.
        		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns.DATE_ADDED },
        				"_data=?", new String[] { path }, null);
        		if (c != null) {
        			try {
        				if (c.moveToNext() && !c.isNull(0)) {
        					// DATE_ADDED is stored in seconds, hence the multiplication by 1000 to
        					// get milliseconds.
        					shotDate = new Date(c.getLong(0) * 1000L);
        					return shotDate;
        				}
        			} finally {
        				// The cursor is closed in finally whether or not a row was found.
        				c.close();
        			}
        		}
        		File file = new File(path);
        		if (file.exists()) {
        			shotDate = new Date(file.lastModified());
        			return shotDate;
        		}
        	}
        	// No source produced a date, so a non-positive input date is replaced by null.
        	shotDate = null;
        }
        return shotDate;
    }

    /**
     * @param cr ContentResolver (if_video)
     * @param path file path
     * @param shotDate Exif date
     * @return if_shotday
     */
    public static Date getMovieShotDate(ContentResolver cr, String path, Date shotDate) {
        // Unlike the photo version, only null triggers the lookup, and a date at or before the
        // epoch is returned unchanged.
        if (shotDate == null) {
        	if (path != null) {
        		SimpleExifDecoder exif = new SimpleExifDecoder();
        		try {
        			exif.decodeFile(path);
        		} catch (Throwable ex) {
        			DebugUtil.printStackTrace(ex);
        		}
        		// DateTimeOriginal
        		String date = exif.getString(SimpleExifDecoder.TAG_DATE_TIME_ORIGINAL);
        		if (date != null) {
        			try {
        				SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        				shotDate = sdf.parse(date);
        				return shotDate;
        			} catch (ParseException ex) {
        				DebugUtil.printStackTrace(ex);
        			}
        		}
        		// DateTime
        		date = exif.getString(SimpleExifDecoder.TAG_DATE_TIME);
        		if (date != null) {
        			try {
        				SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        				shotDate = sdf.parse(date);
        				return shotDate;
        			} catch (ParseException ex) {
        				DebugUtil.printStackTrace(ex);
        			}
        		}
        	}
        	if (path != null) {
        		// Queries the video table rather than the image table, and otherwise follows the
        		// same fallbacks as getPhotoShotDate.
        		Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.VideoColumns.DATE_ADDED }, "_data=?",
        				new String[] { path }, null);
        		if (c != null) {
        			try {
        				if (c.moveToNext() && !c.isNull(0)) {
        					shotDate = new Date(c.getLong(0) * 1000L);
        					return shotDate;
        				}
        			} finally {
        				c.close();
        			}
        		}
        		File file = new File(path);
        		if (file.exists()) {
        			shotDate = new Date(file.lastModified());
        			return shotDate;
        		}
        	}
        	shotDate = null;
        }
        return shotDate;
    }

    /**
     * get shot place
     * @param path file path
     * @return latitude and longitude
     */
    static String[] getShotPlace(String path) {
    	// Index 0 is latitude and index 1 is longitude in all three parallel arrays.
    	String[] tags = { ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE };
    	String[] pos = { "", "" };
    	double[] dbl = { 0.0, 0.0 };
    	// Below API level 5 no lookup is attempted, and null is returned.
    	if (Build.VERSION.SDK_INT < 5) {
    		pos = null;
    	} else {
        	if (path != null) {
        		for (int i = 0; i < 2; i++) {
        			try {
        				// Each coordinate is read on its own. A failure for one is swallowed and
        				// leaves that slot empty.
        				String gps = getExifData(path, tags[i]);
        				if (gps != null) {
        					dbl[i] = convertGps(gps);
        					// The value is formatted with 13 decimal places in the default locale.
        					pos[i] = String.format("%3.13f", dbl[i]);
        				}
        			} catch (Throwable tr) {}
        		}
        	}
        	// The result is null unless both coordinates were read and at least one of them is
        	// non-zero, so a point at exactly 0,0 counts as missing.
        	if (pos[0].length() == 0 || pos[1].length() == 0 || (dbl[0] == 0.0 && dbl[1] == 0.0)) {
        		pos = null;
        	}
    	}
    	return pos;
    }

    public static String getExifData(String filePath, String tag) throws Throwable {
        // ExifInterface is created and queried through reflection. Any failure to find or call it,
        // including an unreadable file, propagates as the declared Throwable.
        Class<?> className = Class.forName("android.media.ExifInterface");
        Constructor<ExifInterface> constructor = (Constructor<ExifInterface>) className.getConstructor(new Class[] {String.class});
        Object exifOjbect = constructor.newInstance(new Object[] {filePath});
        Method getAttribute = className.getMethod("getAttribute", new Class[] {String.class});
        // getAttribute returns null when the tag is absent, which the callers treat as no data.
        return (exifOjbect != null) ? (String) getAttribute.invoke(exifOjbect, new Object[] { tag }) : null;
    }

    // Build a transform Matrix according to the Exif orientation
    static Matrix getExifOrientationData(String path) {
    	// Returns null for normal or undefined orientation, for any unlisted value and on
    	// IOException. A missing orientation tag reads as 0 and falls through to the default case.
    	Matrix matrix = null;
    	try {
    		ExifInterface exifinterface = new ExifInterface(path);
    		int orientation = exifinterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    		switch (orientation) {
    		case ExifInterface.ORIENTATION_ROTATE_90:    // [6]
    			matrix = new Matrix();
    			matrix.postRotate(90);
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_180:   // [3]
    			matrix = new Matrix();
    			matrix.postRotate(180);
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_270:   // [8]
    			matrix = new Matrix();
    			matrix.postRotate(-90);
    			break;
    		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:  // [2]
    			matrix = new Matrix();
    			matrix.postScale(-1, 1);
    			break;
    		case ExifInterface.ORIENTATION_FLIP_VERTICAL:    // [4]
    			matrix = new Matrix();
    			matrix.postScale(1, -1);
    			break;
    		case ExifInterface.ORIENTATION_TRANSPOSE:  // [5]
    			// postScale after postRotate applies the flip to the already rotated image, so the
    			// order of the two calls matters.
    			matrix = new Matrix();
    			matrix.postRotate(90);
    			matrix.postScale(1, -1);
    			break;
    		case ExifInterface.ORIENTATION_TRANSVERSE: // [7]
    			matrix = new Matrix();
    			matrix.postRotate(-90);
    			matrix.postScale(1, -1);
    			break;
    		default:
    			break;
    		}
    	} catch (IOException ioexception) {
    		ioexception.printStackTrace();
    	}
    	return matrix;
    }

    /**
     * convert gps
     * @param gps gps string
     * @return gps value
     */
    private static double convertGps(String gps) {
        // Expects three "num/den" rationals for degrees, minutes and seconds. Fewer than three
        // parts give 0.0.
        String[] param = gps.split(",");
    	if (param.length >= 3) {
            String[] dgrip = param[0].split("/");
            int num = 3;
            double[] nums = new double[num];
            for (int i = 0; i < num; i++) {
                String[] n = param[i].split("/");
                // A part without "/" or with a non-numeric value throws, and getShotPlace swallows
                // that failure.
                double x = Double.parseDouble(n[0]);
                double y = Double.parseDouble(n[1]);
                nums[i] = x / y;
            }
            // The result is degrees plus minutes/60 plus seconds/3600. For example,
            // "35/1,40/1,3000/100" gives 35 + (40 + 30/60)/60 = 35.675.
            return nums[0] + (nums[1] + (nums[2] / 60)) / 60;
    	} else {
    		return 0.0;
    	}
    }

    /**
     * isPhotoFile
     * check if file is in photo server or not
     * @param filename  Target file name
     * @return result of MyPocketUtils.isPhotoFromMyPocket
     */
    static boolean isPhotoFile(String filename) {
        // Passes the name unchanged to the helper it calls and returns that helper's answer as it
        // is.
        return MyPocketUtils.isPhotoFromMyPocket(filename);
    }

    /**
     * obtain Sunday of the week containing the given time
     * @param dateMillis time in milliseconds
     * @return Sunday millisecond of this week 
     */
    static long getSundayOfWeek(long dateMillis) {
        // Uses the default time zone and locale calendar. The time of day is kept, not reset to
        // midnight.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMillis);
        // SUNDAY is 1 and DAY_OF_WEEK runs from 1 to 7, so diff ranges from 0 to -6 and always
        // moves backwards. A Wednesday (4) gives -3.
        int diff = Calendar.SUNDAY - date.get(Calendar.DAY_OF_WEEK);

        if (diff != 0) {
            // Adding to DAY_OF_MONTH rolls across month and year boundaries, so Tuesday the 2nd
            // moves to the last day of the previous month.
            date.add(Calendar.DAY_OF_MONTH, diff);
            dateMillis = date.getTimeInMillis();
        }
        return dateMillis;
    }

    /**
     * get split string
     * @param targetStr target string
     * @return split string
     */
    static String getSplitString(String targetStr) {
        // Splits on ASCII space, full-width space, ASCII comma and full-width comma. Consecutive
        // separators leave empty pieces, which are skipped, so "red  blue,green" gives
        // "red,blue,green". A null target throws.
        String[] c = targetStr.split(REGEX_SPLIT);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < c.length; i++) {
            if (c[i].length() != 0) {
                // A comma is added only before the second and later kept pieces, so the result has
                // no leading or trailing comma.
                if (b.length() > 0) {
                    b.append(",");
                }
                b.append(c[i]);
            }
        }
        return b.toString();
    }

}
