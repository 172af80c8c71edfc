/*
 * Parses the Atom XML bodies returned by the photo APIs through SAX callbacks, with each handler
 * instance fixed to one response type chosen at construction. startDocument creates the container
 * that suits that type (a URI list, an entry list, one photo, album file info, tag info or an
 * error Result), and getResult later returns that same object, so a parse has to pass through
 * startDocument before getResult returns anything but null. startElement reads link attributes and
 * opens a new EntryList.Entry when an entry begins. characters buffers text only for the element
 * paths the current type uses, and endElement moves that text into the container and appends each
 * finished entry. The String[] sequences name an element followed by its ancestors, innermost
 * first, and every match goes through expectElementSequence.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * フォトAPIのレスポンスボディ(Atom形式)解析クラス。
 */
class PhotoParseHandler extends AtomHandler {
    /** ログ用タグ。 */
    private static final String TAG = "PhotoParseHandler";

    // 解析タイプ(APIごと)
    static final int TYPE_PHOTO_3501 = 0xFF01;
    /**
     * Within this class the type codes are only compared with ==, so what matters is that they are
     * distinct. TYPE_PHOTO_3504 is the one code also used as data: endElement turns it into an
     * entry kind string.
     */
    static final int TYPE_PHOTO_3502 = 0xFF02;
    static final int TYPE_PHOTO_3503 = 0xFF03;
    /**
     * In the 3502 branch of endElement, String.valueOf(TYPE_PHOTO_3504) gives the decimal text
     * "65284", which becomes the kind of an album entry that has an empty album id. Changing this
     * value therefore changes stored data, not only dispatch.
     */
    static final int TYPE_PHOTO_3504 = 0xFF04;
    static final int TYPE_PHOTO_3505 = 0xFF05;
    static final int TYPE_PHOTO_3506 = 0xFF06;
    static final int TYPE_PHOTO_3507 = 0xFF07;
    static final int TYPE_PHOTO_3508 = 0xFF08;
    static final int TYPE_PHOTO_3510 = 0xFF0A;
    static final int TYPE_PHOTO_3511 = 0xFF0B;
    static final int TYPE_PHOTO_3512 = 0xFF0C;
    static final int TYPE_PHOTO_3513 = 0xFF0D;
    static final int TYPE_PHOTO_3515 = 0xFF0F;
    static final int TYPE_PHOTO_3516 = 0xFF10;
    /**
     * The codes do not follow declaration order: 3517 and 3518 take 0xFF12 and 0xFF13, while 5408
     * sits at 0xFF11. Before adding a code, check it against all existing ones, including
     * TYPE_ATOM_ERR.
     */
    static final int TYPE_PHOTO_3517 = 0xFF12;
    static final int TYPE_PHOTO_3518 = 0xFF13;
    static final int TYPE_PHOTO_3519 = 0xFF14;
    /**
     * This is the only type whose result is a FileInfo. It is filled from a single entry's title,
     * its summary and its service.feed link.
     */
    static final int TYPE_PHOTO_5408 = 0xFF11;

    /** ATOM ERROR用 */
    static final int TYPE_ATOM_ERR = 0xFFF1;

    /** 解析定義(Feedのlink) */
    private static final String[] SEQ_FEED_LINK = { "link", "feed" };
    /** 解析定義(Feedのtitle) */
    private static final String[] SEQ_FEED_TITLE = { "title", "feed" };
    /** 解析定義(Feedのsmart:page_no) */
    private static final String[] SEQ_FEED_PAGE_NO = { "smart:page_no", "feed" };
    /** 解析定義(Feedのsmart:show_limit) */
    private static final String[] SEQ_FEED_SHOW_LIMIT = { "smart:show_limit", "feed" };
    /** 解析定義(Feedのsmart:count) */
    private static final String[] SEQ_FEED_COUNT = { "smart:count", "feed" };
    /** 解析定義(Feed-Entry) */
    private static final String[] SEQ_FEED_ENTRY = { "entry", "feed" };
    /** 解析定義(Feedのsmart:scene_category_id) */
    private static final String[] SEQ_FEED_SCENE_CATEGORY_ID = { "smart:scene_category_id", "feed" };

    /** 解析定義(Entryのtitle) */
    private static final String[] SEQ_ENT_TITLE = { "title", "entry" };
    /** 解析定義(Entryのissued) */
    private static final String[] SEQ_ENT_ISSUED = { "issued", "entry" };
    /** 解析定義(Entryのlink) */
    private static final String[] SEQ_ENT_LINK = { "link", "entry" };
    /** 解析定義(Entryのmodified) */
    private static final String[] SEQ_ENT_MODIFIED = { "modified", "entry" };
    /** 解析定義(Entryのsummary) */
    private static final String[] SEQ_ENT_SUMMARY = { "summary", "entry" };
    /** 解析定義(Entryのsmart:shot_date) */
    private static final String[] SEQ_ENT_SHOT_DATE = { "smart:shot_date", "entry" };
    /** 解析定義(Entryのsmart:latitude) */
    private static final String[] SEQ_ENT_LATITUDE = { "smart:latitude", "entry" };
    /** 解析定義(Entryのsmart:longitude) */
    private static final String[] SEQ_ENT_LONGITUDE = { "smart:longitude", "entry" };
    /** 解析定義(Entryのsmart:tag_id) */
    private static final String[] SEQ_ENT_TAG_ID = { "smart:tag_id", "entry" };
    /** 解析定義(Entryのbreadcrumbs) */
    private static final String[] SEQ_ENT_BREADCRUMBS = { "smart:breadcrumbs", "entry" };
    /** 解析定義(Entryのdownloadurl) */
    private static final String[] SEQ_ENT_DOWNLOAD_URL = { "smart:download_url", "entry" };

    /** 解析定義(Feed-Entryのtitle) */
    private static final String[] SEQ_FEED_ENT_TITLE = { "title", "entry", "feed" };
    /** 解析定義(Feed-Entryのcount) */
    private static final String[] SEQ_FEED_ENT_COUNT = { "smart:count", "entry", "feed" };
    /** 解析定義(Feed-Entryのlink) */
    private static final String[] SEQ_FEED_ENT_LINK = { "link", "entry", "feed" };
    /** 解析定義(Feed-Entryのmodified) */
    private static final String[] SEQ_FEED_ENT_MODIFIED = { "modified", "entry", "feed" };
    /** 解析定義(Feed-Entryのissued) */
    private static final String[] SEQ_FEED_ENT_ISSUED = { "issued", "entry", "feed" };
    /** 解析定義(Feed-Entryのsmart:latitude) */
    private static final String[] SEQ_FEED_ENT_LATITUDE = { "smart:latitude", "entry", "feed" };
    /** 解析定義(Feed-Entryのsmart:longitude) */
    private static final String[] SEQ_FEED_ENT_LONGITUDE = { "smart:longitude", "entry", "feed" };
    /** 解析定義(Feed-Entryのsmart:share_privacy) */
    private static final String[] SEQ_FEED_ENT_SHARE_PRIVACY = { "smart:share_privacy", "entry", "feed" };
    /** 解析定義(Feed-Entryのsmart:privacy) */
    private static final String[] SEQ_FEED_ENT_PRIVACY = { "smart:privacy", "entry", "feed" };
    /** 解析定義(Feed-Entryのsmart:scene_category_id) */
    private static final String[] SEQ_FEED_ENT_SCENE_CATEGORY_ID = { "smart:scene_category_id", "entry", "feed" };
    /** 解析定義(Feed-Entryのsmart:scene_category_name) */
    private static final String[] SEQ_FEED_ENT_SCENE_CATEGORY_NAME = { "smart:scene_category_name", "entry", "feed" };
    /** 解析定義(Feed-Entryのsmart:scene_id) */
    private static final String[] SEQ_FEED_ENT_SCENE_ID = { "smart:scene_id", "entry", "feed" };

    /** 解析定義(Errorコード) */
    private static final String[] SEQ_ERROR_CODE = { "code", "error" };
    /** 解析定義(Errorメッセージ) */
    private static final String[] SEQ_ERROR_MESSAGE = { "message", "error" };

    /** 解析タイプ。 */
    private int mType = 0;

    /** リンク情報。 */
    private UriList mUriList = null;

    /** 画像ファイル情報リスト。 */
    private EntryList mEntryList = null;

    /** 写真情報。 */
    private PhotoInfo mPhotoInfo = null;

    /** アルバム単位のファイル情報。 */
    private FileInfo mFileInfo = null;

    /** タグ情報。 */
    private TagInfo mTagInfo = null;

    /** エラー情報。 */
    private Result mResult = null;

    /** 一時的に保持するエントリ。 */
    private EntryList.Entry mEntry = null;

    /** 一時的に保持するフィードタイトル。 */
    private String mFeedTitle = null;

    /**
     * コンストラクタ。
     *
     * @param type 解析タイプ
     */
    PhotoParseHandler(int type) {
        // %d prints the type in decimal, so TYPE_PHOTO_3501 (0xFF01) shows up in the log as 65281.
        DebugUtil.LOG.d(TAG, "PhotoParseHandler: type=%d", type);
        // mType is assigned only here. Every callback and getResult therefore branch on the same
        // value for the whole life of the handler, and no containers exist until startDocument
        // runs.
        mType = type;
    }

    /**
     * Creates the container for this type at the start of each document. A second parse with the
     * same handler replaces the object from the first, so getResult returns a fresh container per
     * parse. A type listed in none of the groups leaves every container as it was.
     */
    @Override
    public void startDocument(Result result) {
        // Cleared so that a feed title from an earlier document can never be joined to this
        // document's entry titles when 3504 builds shot dates.
        mFeedTitle = null;

        // These groups must match the groups in getResult exactly. Otherwise getResult returns
        // null, or an object left over from an earlier parse, for a type whose container was never
        // created here.
        if (TYPE_PHOTO_3501 == mType || TYPE_PHOTO_3516 == mType || TYPE_PHOTO_3519 == mType) {
            // 3501 fills this list from feed-level links. 3516 and 3519 each store one download
            // URL element.
            mUriList = new UriList();
        } else if (TYPE_PHOTO_3502 == mType || TYPE_PHOTO_3506 == mType || TYPE_PHOTO_3511 == mType
                || TYPE_PHOTO_3503 == mType || TYPE_PHOTO_3504 == mType || TYPE_PHOTO_3505 == mType
                || TYPE_PHOTO_3517 == mType || TYPE_PHOTO_3518 == mType) {
            // Every type that builds a list of entries shares EntryList. Entries are appended one
            // at a time in endElement, when their entry element closes.
            mEntryList = new EntryList();
        } else if (TYPE_PHOTO_3507 == mType || TYPE_PHOTO_3508 == mType || TYPE_PHOTO_3510 == mType) {
            // The single-photo types fill one PhotoInfo directly from the entry's elements, and no
            // EntryList.Entry objects are created for them.
            mPhotoInfo = new PhotoInfo();
        } else if (TYPE_PHOTO_5408 == mType) {
            mFileInfo = new FileInfo();
            // The kind is fixed to the string "3" for every album file info, before any element
            // has been read.
            mFileInfo.setKind(String.valueOf(3));
        } else if (TYPE_PHOTO_3512 == mType || TYPE_PHOTO_3513 == mType || TYPE_PHOTO_3515 == mType) {
            // The tag types fill one TagInfo. If the body holds several entries, each entry's
            // values are set on this same object.
            mTagInfo = new TagInfo();
        } else if (TYPE_ATOM_ERR == mType) {
            // For error bodies only the code and the message of this Result are filled in.
            mResult = new Result();
        }
    }

    /**
     * SAX may deliver one element's text in several chunks, so text is appended to the base-class
     * buffer instead of being set. endElement reads it later with getBufString. Text outside the
     * paths listed for the current type is dropped, so any path that endElement reads must also be
     * listed in this method's branch for that type.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        // A failure while buffering is logged and swallowed, so one bad chunk does not end the SAX
        // parse.
        try {
            // 3502 needs the title, issued, count and modified text of each entry inside the feed.
            if (TYPE_PHOTO_3502 == mType) {
                if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_ISSUED)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3503 == mType) {
                // 3503 reads the same per-entry fields as 3502, except issued.
                if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3504 == mType) {
                if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_TITLE)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3505 == mType) {
                if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_LATITUDE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_LONGITUDE)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3506 == mType) {
                if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_PAGE_NO)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_SHOW_LIMIT)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_COUNT)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_SHARE_PRIVACY)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_PRIVACY)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3507 == mType) {
                // The single-photo types 3507, 3508 and 3510 read paths that end in entry rather
                // than entry inside feed. They share title, summary, shot date, position and
                // modified, and differ only in tag id, breadcrumbs and issued.
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_BREADCRUMBS)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3508 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_ISSUED)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3510 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3511 == mType) {
                if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3512 == mType) {
                // The tag types read the title and modified of the entry, and 3513 also reads
                // issued.
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3513 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_ISSUED)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3515 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3516 == mType) {
                // 3516 keeps only the download URL text.
                if (expectElementSequence(SEQ_ENT_DOWNLOAD_URL)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3517 == mType) {
                // 3517 reads scene category id, scene category name, scene id and title for each
                // entry in the feed.
                if (expectElementSequence(SEQ_FEED_ENT_SCENE_CATEGORY_ID)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_SCENE_CATEGORY_NAME)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_SCENE_ID)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3518 == mType) {
                // 3518 buffers both a feed-level scene category id and title and the per-entry
                // scene id, title and count.
                if (expectElementSequence(SEQ_FEED_SCENE_CATEGORY_ID)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_SCENE_ID)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_3519 == mType) {
                // 3519 reads the same download URL path as 3516. The two differ only in the key
                // endElement stores it under.
                if (expectElementSequence(SEQ_ENT_DOWNLOAD_URL)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_PHOTO_5408 == mType) {
                // 5408 reads the entry title and summary, which become the album name and summary.
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                    appendBufString(new String(ch, start, length));
                }
            } else if (TYPE_ATOM_ERR == mType) {
                // Error bodies carry their code and message as children of an error element.
                if (expectElementSequence(SEQ_ERROR_CODE)) {
                    appendBufString(new String(ch, start, length));
                } else if (expectElementSequence(SEQ_ERROR_MESSAGE)) {
                    appendBufString(new String(ch, start, length));
                }
            }
        } catch (Throwable e) {
            // The failure is only logged and the method returns normally.
            DebugUtil.printStackTrace(e);
        }
    }

    /**
     * The type checks run before super.endElement, so the element being closed still counts as
     * part of the current path. That is how SEQ_FEED_ENTRY matches at the closing entry tag, so
     * the finished entry can be completed and appended there.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        // The setters on mEntry below depend on startElement having opened an entry. A failure in
        // any branch is caught and logged, and super.endElement still runs because it sits outside
        // the try.
        try {
            if (TYPE_PHOTO_3502 == mType) {
                // At the closing entry tag the entry gets its kind and scheme, is appended to the
                // list, and mEntry is cleared.
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null != mEntry) {
                        // The kind is chosen in priority order. The fixed stock-album title gives
                        // "4". An empty album id gives the decimal text of TYPE_PHOTO_3504,
                        // "65284". Any other album id gives "3". The album id comes from the
                        // photolist link handled in startElement.
                        if (mEntry.getTitle().equals("ストックアルバム")) {
                            mEntry.setKind(String.valueOf(4));
                        } else if (mEntry.getAlbumId().length() == 0) {
                            // アルバムIDが空の場合
                            mEntry.setKind(String.valueOf(TYPE_PHOTO_3504));
                        } else {
                            // アルバムIDがある場合
                            mEntry.setKind(String.valueOf(3));
                        }

                        // Every entry produced by the feed types other than 3511 is given the
                        // scheme "https" before it is added.
                        mEntry.setScheme("https");
                        mEntryList.addEntry(mEntry);
                        // Cleared so that the null check in startElement creates a new entry for
                        // the next entry element.
                        mEntry = null;
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    // titleはタイトルとアルバム名の両方に入れる
                    mEntry.setTitle(getBufString());
                    // The same buffered title text is stored both as the title and as the album
                    // name.
                    mEntry.setAlbumName(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_ISSUED)) {
                    mEntry.setIssued(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    mEntry.setCount(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    mEntry.setModified(getBufString());
                }
            } else if (TYPE_PHOTO_3503 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null != mEntry) {
                        mEntry.setScheme("https");
                        // The entry is appended only here, at its closing tag. An entry that never
                        // closes never reaches the list.
                        mEntryList.addEntry(mEntry);
                        mEntry = null;
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    mEntry.setTitle(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    mEntry.setCount(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    mEntry.setModified(getBufString());
                }
            } else if (TYPE_PHOTO_3504 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null != mEntry) {
                        mEntry.setScheme("https");
                        mEntryList.addEntry(mEntry);
                        mEntry = null;
                    }
                } else if (expectElementSequence(SEQ_FEED_TITLE)) {
                    // The feed title is kept in mFeedTitle rather than on the EntryList, and
                    // serves only to build each entry's shot date. Entry titles that close before
                    // the feed title get no date, because the null check below skips them.
                    mFeedTitle = getBufString();
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    mEntry.setTitle(getBufString());
                    if (null != mFeedTitle) {
                        // The feed title and the entry title are joined with a hyphen and parsed
                        // with the pattern yyyy-MM-dd, so together they have to spell a full
                        // year-month-day. What Util.getDate returns for text that does not fit is
                        // up to that helper.
                        Date date = Util.getDate(mFeedTitle + "-" + getBufString(), "yyyy-MM-dd");
                        mEntry.setShotDate(date);
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    mEntry.setCount(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    mEntry.setModified(getBufString());
                }
            } else if (TYPE_PHOTO_3505 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null != mEntry) {
                        mEntry.setScheme("https");
                        mEntryList.addEntry(mEntry);
                        mEntry = null;
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    mEntry.setTitle(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    mEntry.setCount(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    mEntry.setModified(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_LATITUDE)) {
                    mEntry.setLatitude(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_LONGITUDE)) {
                    mEntry.setLongitude(getBufString());
                }
            } else if (TYPE_PHOTO_3506 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null != mEntry) {
                        // Every 3506 entry is marked with kind "0" and file type 1 before being
                        // added, with no check on its content.
                        mEntry.setKind(String.valueOf(0));
                        mEntry.setFileType(1);
                        mEntry.setScheme("https");
                        mEntryList.addEntry(mEntry);
                        mEntry = null;
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    mEntry.setModified(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    mEntry.setTitle(getBufString());
                    // The entry title also serves as the file name.
                    mEntry.setFileName(getBufString());
                } else if (expectElementSequence(SEQ_FEED_TITLE)) {
                    // Feed-level values are set on the EntryList itself rather than on an entry,
                    // so they can appear before, between or after the entries.
                    mEntryList.setTitle(getBufString());
                } else if (expectElementSequence(SEQ_FEED_PAGE_NO)) {
                    mEntryList.setPageNo(getBufString());
                } else if (expectElementSequence(SEQ_FEED_SHOW_LIMIT)) {
                    mEntryList.setShowLimit(getBufString());
                } else if (expectElementSequence(SEQ_FEED_COUNT)) {
                    mEntryList.setCount(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_SHARE_PRIVACY)) {
                    // Missing or non-numeric text such as "abc" makes parseInt throw
                    // NumberFormatException. It is swallowed here, so the setter is simply not
                    // called and the rest of the entry is still parsed.
                    try {
                        mEntry.setSharePrivacy(Integer.parseInt(getBufString()));
                    } catch (Throwable e) {
                        // parseIntの例外は無視
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_PRIVACY)) {
                    try {
                        // Handled the same way as share privacy: text that cannot be parsed leaves
                        // the privacy setter uncalled.
                        mEntry.setPrivacy(Integer.parseInt(getBufString()));
                    } catch (Throwable e) {
                        // parseIntの例外は無視
                    }
                }
            } else if (TYPE_PHOTO_3507 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    // The entry title is stored as the photo name. All values are kept as the
                    // buffered strings, with no conversion.
                    mPhotoInfo.setPhotoName(getBufString());
                } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                    mPhotoInfo.setSummary(getBufString());
                } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                    mPhotoInfo.setShotDate(getBufString());
                } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                    mPhotoInfo.setLatitude(getBufString());
                } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                    mPhotoInfo.setLongitude(getBufString());
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    mPhotoInfo.setModified(getBufString());
                } else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
                    // The tag id text is passed on as one string, exactly as buffered.
                    mPhotoInfo.setTagIds(getBufString());
                } else if (expectElementSequence(SEQ_ENT_BREADCRUMBS)) {
                    // Only 3507 stores breadcrumbs.
                    mPhotoInfo.setBreadcrumbs(getBufString());
                }
            } else if (TYPE_PHOTO_3508 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    mPhotoInfo.setPhotoName(getBufString());
                } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                    mPhotoInfo.setSummary(getBufString());
                } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                    mPhotoInfo.setShotDate(getBufString());
                } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                    mPhotoInfo.setLatitude(getBufString());
                } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                    mPhotoInfo.setLongitude(getBufString());
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    mPhotoInfo.setModified(getBufString());
                } else if (expectElementSequence(SEQ_ENT_ISSUED)) {
                    // Only 3508 among the photo types stores issued.
                    mPhotoInfo.setIssued(getBufString());
                }
            } else if (TYPE_PHOTO_3510 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    mPhotoInfo.setPhotoName(getBufString());
                } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                    mPhotoInfo.setSummary(getBufString());
                } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                    mPhotoInfo.setShotDate(getBufString());
                } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                    mPhotoInfo.setLatitude(getBufString());
                } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                    mPhotoInfo.setLongitude(getBufString());
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    mPhotoInfo.setModified(getBufString());
                } else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
                    mPhotoInfo.setTagIds(getBufString());
                }
            } else if (TYPE_PHOTO_3511 == mType) {
                // 3511 entries get no kind or scheme. They carry only the title, the modified time
                // and the tag id taken from their link.
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null != mEntry) {
                        mEntryList.addEntry(mEntry);
                        mEntry = null;
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    mEntry.setTitle(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    mEntry.setModified(getBufString());
                }
            } else if (TYPE_PHOTO_3512 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    // For the tag types the entry title is the tag name, and the tag id comes from
                    // the entry link in startElement.
                    mTagInfo.setTag(getBufString());
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    mTagInfo.setModified(getBufString());
                }
            } else if (TYPE_PHOTO_3513 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    mTagInfo.setTag(getBufString());
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    mTagInfo.setModified(getBufString());
                } else if (expectElementSequence(SEQ_ENT_ISSUED)) {
                    mTagInfo.setIssued(getBufString());
                }
            } else if (TYPE_PHOTO_3515 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    mTagInfo.setTag(getBufString());
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    mTagInfo.setModified(getBufString());
                }
            } else if (TYPE_PHOTO_3516 == mType) {
                if (expectElementSequence(SEQ_ENT_DOWNLOAD_URL)) {
                    // 3516 and 3519 read the same download_url element but store it under
                    // different UriList keys: "downloadurl" here and "scenedownloadurl" for 3519.
                    mUriList.setUri("downloadurl", getBufString());
                }
            } else if (TYPE_PHOTO_5408 == mType) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    // The entry title becomes the album name, and the album id comes from the
                    // service.feed link read in startElement.
                    mFileInfo.setAlbumName(getBufString());
                } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                    mFileInfo.setSummary(getBufString());
                }
            } else if (TYPE_ATOM_ERR == mType) {
                if (expectElementSequence(SEQ_ERROR_CODE)) {
                    // Only the error code and message go through Util.unescapeText. Every other
                    // value is stored as buffered.
                    String str = Util.unescapeText(getBufString());
                    mResult.setErrorCode(str);
                    // The unescaped value is logged in debug builds of DebugUtil.
                    DebugUtil.LOG.d(TAG, "endElement: ErrorCode=%s", str);
                } else if (expectElementSequence(SEQ_ERROR_MESSAGE)) {
                    String str = Util.unescapeText(getBufString());
                    mResult.setErrorMessage(str);
                    DebugUtil.LOG.d(TAG, "endElement: ErrorMessage=%s", str);
                }
            } else if (TYPE_PHOTO_3517 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null != mEntry) {
                        // 3517 completes entries the same way as the other feed types: scheme
                        // "https", append, then clear.
                        mEntry.setScheme("https");
                        mEntryList.addEntry(mEntry);
                        mEntry = null;
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_SCENE_CATEGORY_ID)) {
                    // The scene category id, the scene category name and the scene id are each
                    // stored as plain strings on the entry.
                    mEntry.setSceneCategoryId(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_SCENE_CATEGORY_NAME)) {
                    mEntry.setSceneCategoryName(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_SCENE_ID)) {
                    mEntry.setSceneId(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    mEntry.setTitle(getBufString());
                }
            } else if (TYPE_PHOTO_3518 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null != mEntry) {
                        mEntry.setScheme("https");
                        mEntryList.addEntry(mEntry);
                        mEntry = null;
                    }
                } else if (expectElementSequence(SEQ_FEED_SCENE_CATEGORY_ID)) {
                    // 3518 puts the feed-level scene category id and title on the EntryList, and
                    // the scene id, title and count on each entry.
                    mEntryList.setSceneCategoryId(getBufString());
                } else if (expectElementSequence(SEQ_FEED_TITLE)) {
                    mEntryList.setTitle(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_SCENE_ID)) {
                    mEntry.setSceneId(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    mEntry.setTitle(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    mEntry.setCount(getBufString());
                }
            } else if (TYPE_PHOTO_3519 == mType) {
                if (expectElementSequence(SEQ_ENT_DOWNLOAD_URL)) {
                    // The same element that 3516 stores as "downloadurl" is stored here under
                    // "scenedownloadurl".
                    mUriList.setUri("scenedownloadurl", getBufString());
                }
            }
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        // Called after the type checks and outside the try, so the base class sees every closing
        // tag even when a branch above failed.
        super.endElement(uri, localName, qName);
    }

    /**
     * super.startElement runs first, so the new element is already part of the path the checks
     * below test. Entry starts and links are handled here because links carry their data in
     * attributes, which exist only at the start tag.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);

        // As in the other callbacks, a failure is logged and parsing goes on.
        try {
            if (TYPE_PHOTO_3501 == mType) {
                // Each feed-level link's three parts are stored in the UriList unchanged.
                if (expectElementSequence(SEQ_FEED_LINK)) {
                    String[] items = getLink(attributes);
                    // getLink may return null, so every use checks for null first. items[0] and
                    // items[1] are compared with link kinds, and items[2] is passed to the URI
                    // helpers.
                    if (null != items) {
                        mUriList.setUri(items[0], items[1], items[2]);
                    }
                }
            } else if (TYPE_PHOTO_3502 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    // An entry is created only when none is open, so a second entry start before
                    // the first one closes keeps filling the same object.
                    if (null == mEntry) {
                        mEntry = new EntryList.Entry();
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        // A thumbnail link supplies the file id, and a photolist link supplies the
                        // search parameters. Links of any other kind are ignored.
                        if (items[1].equalsIgnoreCase("thumbnail")) {
                            mEntry.setFileId(Util.getFileIdFromUri(items[2]));
                        } else if (items[1].equalsIgnoreCase("photolist")) {
                            List<String> param = null;
                            param = Util.getSearchParamsFromUri(items[2]);
                            if (null != param) {
                                // The parameter list is read by position: element 0 is the search
                                // flag and element 1 the search key, which is also stored as the
                                // album id. A list with fewer than two elements throws, and the
                                // catch below logs it. An empty key yields the "65284" kind when
                                // the entry closes.
                                mEntry.setSearchFlag(param.get(0));
                                mEntry.setSearchKey(param.get(1));
                                mEntry.setAlbumId(param.get(1));
                            }
                        }
                    }
                }
            } else if (TYPE_PHOTO_3503 == mType) {
                if (expectElementSequence(SEQ_FEED_LINK)) {
                    String[] items = getLink(attributes);
                    // Only a feed-level link whose second part is sceneGet is kept, and it becomes
                    // the EntryList's URI.
                    if (null != items && items[1].equalsIgnoreCase("sceneGet")) {
                        mEntryList.setUri(items[2]);
                    }
                } else if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null == mEntry) {
                        mEntry = new EntryList.Entry();
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        if (items[1].equalsIgnoreCase("thumbnail")) {
                            mEntry.setFileId(Util.getFileIdFromUri(items[2]));
                        } else if (items[1].equalsIgnoreCase("photolist")) {
                            List<String> param = null;
                            param = Util.getSearchParamsFromUri(items[2]);
                            if (null != param) {
                                mEntry.setSearchFlag(param.get(0));
                                mEntry.setSearchKey(param.get(1));
                                // For 3503 the same key is stored as the tag id instead of the
                                // album id.
                                mEntry.setTagId(param.get(1));
                            }
                        }
                    }
                }
            } else if (TYPE_PHOTO_3504 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null == mEntry) {
                        mEntry = new EntryList.Entry();
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        if (items[1].equalsIgnoreCase("thumbnail")) {
                            mEntry.setFileId(Util.getFileIdFromUri(items[2]));
                        } else if (items[1].equalsIgnoreCase("photolist")) {
                            List<String> param = null;
                            param = Util.getSearchParamsFromUri(items[2]);
                            if (null != param) {
                                mEntry.setSearchFlag(param.get(0));
                                // 3504 stores only the search flag and key, with no album id or
                                // tag id.
                                mEntry.setSearchKey(param.get(1));
                            }
                        }
                    }
                }
            } else if (TYPE_PHOTO_3505 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null == mEntry) {
                        mEntry = new EntryList.Entry();
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    // 3505 looks only at photolist links. Thumbnail links give no file id for this
                    // type.
                    if (null != items && items[1].equalsIgnoreCase("photolist")) {
                        List<String> param = null;
                        param = Util.getSearchParamsFromUri(items[2]);
                        if (null != param) {
                            mEntry.setSearchFlag(param.get(0));
                            mEntry.setSearchKey(param.get(1));
                        }
                    }
                }
            } else if (TYPE_PHOTO_3506 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null == mEntry) {
                        mEntry = new EntryList.Entry();
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    // 3506 takes the file id only from thumbnail links.
                    if (null != items && items[1].equalsIgnoreCase("thumbnail")) {
                        mEntry.setFileId(Util.getFileIdFromUri(items[2]));
                    }
                }
            } else if (TYPE_PHOTO_3507 == mType) {
                if (expectElementSequence(SEQ_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    // 3507 takes the file id only from the photoEdit link. 3508 and 3510 take it
                    // from every entry link, so each link sets it again.
                    if (null != items && items[1].equalsIgnoreCase("photoEdit")) {
                        mPhotoInfo.setFileId(Util.getFileIdFromUri(items[2]));
                    }
                }
            } else if (TYPE_PHOTO_3508 == mType) {
                if (expectElementSequence(SEQ_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        mPhotoInfo.setFileId(Util.getFileIdFromUri(items[2]));
                    }
                }
            } else if (TYPE_PHOTO_3510 == mType) {
                if (expectElementSequence(SEQ_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        mPhotoInfo.setFileId(Util.getFileIdFromUri(items[2]));
                    }
                }
            } else if (TYPE_PHOTO_3511 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null == mEntry) {
                        mEntry = new EntryList.Entry();
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        // Every entry link's URI is turned into the tag id, whatever kind the link
                        // is.
                        mEntry.setTagId(Util.getTagIdFromUri(items[2]));
                    }
                }
            } else if (TYPE_PHOTO_3512 == mType) {
                if (expectElementSequence(SEQ_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        // For the tag types, each entry link sets the TagInfo's tag id from its
                        // URI.
                        mTagInfo.setTagId(Util.getTagIdFromUri(items[2]));
                    }
                }
            } else if (TYPE_PHOTO_3513 == mType) {
                if (expectElementSequence(SEQ_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        mTagInfo.setTagId(Util.getTagIdFromUri(items[2]));
                    }
                }
            } else if (TYPE_PHOTO_3515 == mType) {
                if (expectElementSequence(SEQ_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        mTagInfo.setTagId(Util.getTagIdFromUri(items[2]));
                    }
                }
            } else if (TYPE_PHOTO_5408 == mType) {
                if (expectElementSequence(SEQ_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    // Only a link whose first part is service.feed supplies the album id. It is
                    // compared ignoring case.
                    if (null != items && items[0].equalsIgnoreCase("service.feed")) {
                        mFileInfo.setAlbumId(Util.getAlbumIdFromUri(items[2]));
                    }
                }
            } else if (TYPE_PHOTO_3517 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null == mEntry) {
                        mEntry = new EntryList.Entry();
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        // The entry link URI is stored as it is, with no parsing.
                        mEntry.setUri(items[2]);
                    }
                }
            } else if (TYPE_PHOTO_3518 == mType) {
                if (expectElementSequence(SEQ_FEED_ENTRY)) {
                    if (null == mEntry) {
                        mEntry = new EntryList.Entry();
                    }
                } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                    String[] items = getLink(attributes);
                    if (null != items) {
                        // The link URI is stored and also split into a search flag and key, read
                        // by position as in 3502.
                        mEntry.setUri(items[2]);
                        List<String> param = null;
                        param = Util.getSearchParamsFromUri(items[2]);
                        if (null != param) {
                            mEntry.setSearchFlag(param.get(0));
                            mEntry.setSearchKey(param.get(1));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }
    }

    /**
     * Returns the container that startDocument created for this type, under the declared type
     * Result, so the concrete class depends on the type chosen at construction. Before any
     * startDocument, every branch returns null.
     */
    @Override
    public Result getResult() {
        if (TYPE_PHOTO_3501 == mType || TYPE_PHOTO_3516 == mType || TYPE_PHOTO_3519 == mType) {
            return mUriList;
        } else if (TYPE_PHOTO_3502 == mType || TYPE_PHOTO_3506 == mType || TYPE_PHOTO_3511 == mType
                || TYPE_PHOTO_3503 == mType || TYPE_PHOTO_3504 == mType || TYPE_PHOTO_3505 == mType
                || TYPE_PHOTO_3517 == mType || TYPE_PHOTO_3518 == mType) {
            return mEntryList;
        } else if (TYPE_PHOTO_3507 == mType || TYPE_PHOTO_3508 == mType || TYPE_PHOTO_3510 == mType) {
            return mPhotoInfo;
        } else if (TYPE_PHOTO_5408 == mType) {
            return mFileInfo;
        } else if (TYPE_PHOTO_3512 == mType || TYPE_PHOTO_3513 == mType || TYPE_PHOTO_3515 == mType) {
            return mTagInfo;
        } else if (TYPE_ATOM_ERR == mType) {
            return mResult;
        } else {
            // Any other code passed to the constructor ends up here. Such a handler buffers
            // nothing and stores nothing during a parse.
            return null;
        }
    }
}
