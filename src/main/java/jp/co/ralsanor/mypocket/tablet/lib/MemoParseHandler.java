/*
 * Builds the result of one Atom XML response from SAX events, and the type passed to the
 * constructor decides what is built: a UriList, a single MemoInfo, or a MemoList made of Memo
 * entries. startDocument has to run first, because it creates the result object that the element
 * callbacks write into and that getResult later returns. startElement reads link attributes.
 * characters gathers text for the element paths that the current type uses, and endElement passes
 * that text to the matching setter. Element paths are checked with the inherited
 * expectElementSequence against the constant path arrays below, so the handler reacts only to
 * elements at the listed positions.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import org.xml.sax.Attributes;

/**
 *
 * 用途 : AtomXmlパース用のハンドラクラス
 *        各種メモ関連情報格納
 *
 */
class MemoParseHandler extends AtomHandler {
    
    private static final String TAG = "MemoParseHandler";

    // 処理種別
    static final int TYPE_MEMO_3401 = 64769;
    /**
     * Every callback branches on these type values. startDocument and getResult group them as one
     * UriList type, four MemoInfo types (3403, 3404, 3408, 3411) and two MemoList types (3409,
     * 3410).
     */
    static final int TYPE_MEMO_3403 = 64771;
    static final int TYPE_MEMO_3404 = 64772;
    static final int TYPE_MEMO_3408 = 64776;
    static final int TYPE_MEMO_3409 = 64777;
    static final int TYPE_MEMO_3410 = 64778;
    static final int TYPE_MEMO_3411 = 64779;


    /**
     * Each path names the element first and then its ancestors going outward, so this one matches
     * a link directly inside feed.
     */
    private static final String[] SEQ_FEED_LINK                 = {"link", "feed"};
    private static final String[] SEQ_FEED_CATEGORY_LINK        = {"diary:category_link", "feed"}; 
    /**
     * In the two list types, one entry under feed maps to one Memo: its start tag creates the Memo
     * and its end tag adds it to mMemoList.
     */
    private static final String[] SEQ_FEED_ENTRY                = { "entry", "feed" };
    private static final String[] SEQ_FEED_YEAR                 = {"diary:year", "feed"};
    private static final String[] SEQ_FEED_MONTH                = {"diary:month", "feed"};
    private static final String[] SEQ_FEED_DAY                  = {"diary:day", "feed"};


    // Entry
    private static final String[] SEQ_ENT_TITLE                = {"title", "entry"};
    /**
     * The two-entry SEQ_ENT_ paths name only the entry parent and are used by the single-MemoInfo
     * types.
     */
    private static final String[] SEQ_ENT_LINK                 = {"link", "entry"};
    private static final String[] SEQ_ENT_LATITUDE              = {"diary:latitude", "entry"};
    private static final String[] SEQ_ENT_LONGITUDE             = {"diary:longitude", "entry"};
    private static final String[] SEQ_ENT_CONTENT               = {"content", "entry"};
    private static final String[] SEQ_ENT_YEAR                 = {"diary:year", "entry"};
    private static final String[] SEQ_ENT_MONTH                = {"diary:month", "entry"};
    private static final String[] SEQ_ENT_DAY                  = {"diary:day", "entry"};
    private static final String[] SEQ_ENT_URL                  = {"diary:url", "entry"};
    private static final String[] SEQ_ENT_FILE_ID               = {"diary:file_id", "entry"};
    private static final String[] SEQ_ENT_FILE_NAME                 = {"diary:file_name", "entry"};
    private static final String[] SEQ_ENT_MODIFIED              = {"modified", "entry"};

    // 各内部フィールド
    private static final String[] SEQ_FEED_ENT_TITLE           ={"title", "entry", "feed"};
    /**
     * The three-entry SEQ_FEED_ENT_ paths match fields of an entry inside a feed and are used by
     * the list types.
     */
    private static final String[] SEQ_FEED_ENT_COUNT           ={"diary:count", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_LINK            ={"link", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_YEAR            ={"diary:year", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_MONTH           ={"diary:month", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_DAY             ={"diary:day", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_CONTENT         ={ "content", "entry", "feed" };
    private static final String[] SEQ_FEED_ENT_FILE_ID          ={"diary:file_id", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_MODIFIED        = {"modified", "entry", "feed"};

    // 結果
    private UriList mUriList = null;
    /**
     * startDocument creates only one of mUriList, mMemoList and mMemoInfo for each parse, chosen
     * by mType; the other two stay null.
     */
    private MemoList mMemoList = null;

    // 格納先の単一のMemoInfo
    private MemoInfo mMemoInfo = null;  
    // フォルダ内各メモ情報
    private MemoList.Memo mMemo = null;

    // 処理種別
    private int mType = 0;

    /**
     *  コンストラクタ
     * @param type ハンドラ種別
     */
    MemoParseHandler(int type) {
        DebugUtil.LOG.d(TAG, "MemoParseHandler: type=%d", type);
        // The type stays fixed for the life of the handler. With a value outside the seven
        // constants no branch in any callback matches, so nothing is gathered and getResult
        // returns null.
        mType = type;
    }

    /**
     * ドキュメントの開始
     * 
     * @param result 解析結果
     */
    @Override
    public void startDocument(Result result) {
        // Creates the result object for this type. The element callbacks use it without checking
        // for null, so this has to run before any of them.
        if(mType == TYPE_MEMO_3401) {
            mUriList = new UriList();
        } else if (mType == TYPE_MEMO_3403 || mType == TYPE_MEMO_3404 || mType == TYPE_MEMO_3408 || mType == TYPE_MEMO_3411) {
            mMemoInfo = new MemoInfo();  // xml内容を保持するmMemoInfoを初期化
        } else if(mType == TYPE_MEMO_3409 || mType == TYPE_MEMO_3410) {
            mMemoList = new MemoList();
        }
    }

    /**
     * 解析結果を返却
     * 
     * @return 解析結果
     */
    @Override
    public Result getResult() {
        // Uses the same grouping as startDocument to return the object created there. For example,
        // TYPE_MEMO_3409 returns mMemoList, and before startDocument has run every type returns
        // null.
        return (mType == TYPE_MEMO_3401) ? mUriList 
                : (mType == TYPE_MEMO_3403 || mType == TYPE_MEMO_3404 || mType == TYPE_MEMO_3408 || mType == TYPE_MEMO_3411) ? mMemoInfo : (mType == TYPE_MEMO_3409 || mType == TYPE_MEMO_3410) ? mMemoList : null;
    }

    /**
     * 要素の開始タグの検知
     *  ここでXmlタグのAttribute値取得
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // The superclass is called first so that the sequence checks below already include the
        // element that is being opened, which is the first name in each path.
        super.startElement(uri, localName, qName, atts);
        if(mType == TYPE_MEMO_3401) {
            // The feed's own links and its category links go into the same UriList, each stored as
            // the three values getLink returns; when getLink returns null the link is skipped.
            if(expectElementSequence(SEQ_FEED_LINK)) {
                String[] arr = getLink(atts);
                if(arr != null) {
                    mUriList.setUri(arr[0], arr[1], arr[2]);
                }
            } else if (expectElementSequence(SEQ_FEED_CATEGORY_LINK)) {
                String[] arr = getLink(atts);
                if(arr != null) {
                    mUriList.setUri(arr[0], arr[1], arr[2]);
                }
            }
        } else if (mType == TYPE_MEMO_3408) {
            if(expectElementSequence(SEQ_ENT_LINK)){
                String[] arr = getLink(atts);
                if(arr != null) {
                    // For this type the file id comes from the third link value; the title text is
                    // later stored as the file name.
                    mMemoInfo.setFileId(Util.getFileIdFromUri(arr[2]));
                }
            }
        } else if (mType == TYPE_MEMO_3409) {
            if(expectElementSequence(SEQ_FEED_ENTRY)) {
                // A new Memo is created only when none is pending, so it lasts until endElement
                // for the same entry adds it and clears mMemo.
                if(mMemo == null) {
                    mMemo = new MemoList.Memo();
                }     
            } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                String[] arr = getLink(atts);
                if(arr != null) {
                    // Here the second link value becomes the memo's date string, while
                    // TYPE_MEMO_3410 instead takes a memo id from the third value.
                    mMemo.setDateString(arr[1]);
                }
            }
        } else if (mType == TYPE_MEMO_3410) {
            if(expectElementSequence(SEQ_FEED_ENTRY)) {
                if(mMemo == null) {
                    mMemo = new MemoList.Memo();
                }     
            } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                String[] arr = getLink(atts);
                if(arr != null) {
                    mMemo.setMemoId(Util.getMemoIdFromUri(arr[2]));
                }
            }
        } else if (mType == TYPE_MEMO_3403 || mType == TYPE_MEMO_3404 || mType == TYPE_MEMO_3411) {
            if(expectElementSequence(SEQ_ENT_LINK)){
                DebugUtil.LOG.d(TAG,"startElement() : SEQ_ENT_LINK mType=%d", mType);
                String[] arr = getLink(atts);
                if(arr != null) {
                    // Only a link whose first value equals service.edit, ignoring case, sets the
                    // memo id; the entry's other links are ignored.
                    if((arr[0]).equalsIgnoreCase("service.edit")){
                        mMemoInfo.setMemoId(Util.getMemoIdFromUri(arr[2]));
                    }
                }
            }
        }
    }

    /**
     * テキストの獲得
     * 
     * @param ch 文字
     * @param offset オフセット 
     * @param length 長さ
     */
    @Override
    public void characters(char[] ch, int offset, int length) {
        // Text for one element can arrive over several calls, so each piece is added to the
        // inherited buffer and read only once, in endElement. Text at any path not listed here is
        // dropped.
        if(mType == TYPE_MEMO_3408) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    appendBufString(new String(ch, offset, length));
                }
        }else if(mType == TYPE_MEMO_3409) {
                // Every path added to the buffer here has a matching branch in endElement for this
                // type, which is where the gathered text goes to mMemo.
                if(expectElementSequence(SEQ_FEED_ENT_YEAR)) {
                    appendBufString(new String(ch, offset, length));
                } else if(expectElementSequence(SEQ_FEED_ENT_MONTH)) {
                    appendBufString(new String(ch, offset, length));
                } else if(expectElementSequence(SEQ_FEED_ENT_DAY)) {
                    appendBufString(new String(ch, offset, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    appendBufString(new String(ch, offset, length));   
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, offset, length));  
                } else if (expectElementSequence(SEQ_FEED_ENT_CONTENT)) {
                    appendBufString(new String(ch, offset, length));  
                } else if (expectElementSequence(SEQ_FEED_ENT_FILE_ID)) {
                    appendBufString(new String(ch, offset, length));   
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    appendBufString(new String(ch, offset, length));   
                }
        } else if (mType == TYPE_MEMO_3410) {
                // In this type the year, month and day are read at feed level and stored on the
                // list, while each entry gives only its title, file id and modified value.
                if(expectElementSequence(SEQ_FEED_YEAR)) {
                    appendBufString(new String(ch, offset, length));
                } else if(expectElementSequence(SEQ_FEED_MONTH)) {
                    appendBufString(new String(ch, offset, length));
                } else if(expectElementSequence(SEQ_FEED_DAY)) {
                    appendBufString(new String(ch, offset, length));
                } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    appendBufString(new String(ch, offset, length));   
                } else if (expectElementSequence(SEQ_FEED_ENT_FILE_ID)) {
                    appendBufString(new String(ch, offset, length));   
                } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    appendBufString(new String(ch, offset, length));   
                }
        } else if (mType == TYPE_MEMO_3403 || mType == TYPE_MEMO_3404 || mType == TYPE_MEMO_3411) {
                // This branch serves three types, and the paths it lists match the MemoInfo
                // setters in endElement one to one.
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    appendBufString(new String(ch, offset, length));
                } else if (expectElementSequence(SEQ_ENT_CONTENT)) {
                    appendBufString(new String(ch, offset, length));
                } else if (expectElementSequence(SEQ_ENT_YEAR)) {
                    appendBufString(new String(ch, offset, length));
                } else if (expectElementSequence(SEQ_ENT_MONTH)) {
                    appendBufString(new String(ch, offset, length));
                } else if (expectElementSequence(SEQ_ENT_DAY)) {
                    appendBufString(new String(ch, offset, length));
                } else if (expectElementSequence(SEQ_ENT_URL)) {
                    appendBufString(new String(ch, offset, length));    
                } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                    appendBufString(new String(ch, offset, length));   
                } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                    appendBufString(new String(ch, offset, length));   
                } else if (expectElementSequence(SEQ_ENT_FILE_ID)) {
                    appendBufString(new String(ch, offset, length));   
                } else if (expectElementSequence(SEQ_ENT_FILE_NAME)) {
                    appendBufString(new String(ch, offset, length));   
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    appendBufString(new String(ch, offset, length));   
                }
        }
    }


    /**
     * 要素の終了タグの検知
     * 
     * @param uri  名前空間URI
     * @param localName ローカル名
     * @param qName 修飾名
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        if(mType == TYPE_MEMO_3408) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    // For this type the entry title is stored as the MemoInfo's file name, not as
                    // its title.
                    mMemoInfo.setFileName(getBufString());  
                } 
            
        } else if(mType == TYPE_MEMO_3409) {
                // When the entry closes, the pending Memo is added and mMemo is cleared so that
                // the next entry starts a new one; the null check keeps one entry from adding more
                // than one Memo.
                if(expectElementSequence(SEQ_FEED_ENTRY)) {
                    if(mMemo != null) {
                        mMemoList.addMemo(mMemo);
                        mMemo = null;
                    }
                } else if(expectElementSequence(SEQ_FEED_ENT_YEAR)) {
                    // These field setters write to mMemo, which is non-null only between an
                    // entry's start and end tags.
                    mMemo.setYear(getBufString());
                } else if(expectElementSequence(SEQ_FEED_ENT_MONTH)) {
                    mMemo.setMonth(getBufString());
                } else if(expectElementSequence(SEQ_FEED_ENT_DAY)) {
                    mMemo.setDay(getBufString());
                } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                    mMemo.setCount(getBufString());   
                } else if(expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    mMemo.setTitle(getBufString());
                } else if(expectElementSequence(SEQ_FEED_ENT_CONTENT)) {
                    mMemo.setContent(getBufString());
                } else if(expectElementSequence(SEQ_FEED_ENT_FILE_ID)) {
                    mMemo.setFileId(getBufString());
                } else if(expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    mMemo.setFileModified(getBufString());
                } 
            
        } else if(mType == TYPE_MEMO_3410) {
                if(expectElementSequence(SEQ_FEED_ENTRY)) {
                    if(mMemo != null) {
                        mMemoList.addMemo(mMemo);
                        mMemo = null;
                    }
                } else if(expectElementSequence(SEQ_FEED_YEAR)) {
                    // Date parts at feed level are set on the list itself rather than on a Memo.
                    mMemoList.setYear(getBufString());
                } else if(expectElementSequence(SEQ_FEED_MONTH)) {
                    mMemoList.setMonth(getBufString());
                } else if(expectElementSequence(SEQ_FEED_DAY)) {
                    mMemoList.setDay(getBufString());
                } else if(expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                    mMemo.setTitle(getBufString());
                } else if(expectElementSequence(SEQ_FEED_ENT_FILE_ID)) {
                    mMemo.setFileId(getBufString());
                } else if(expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                    mMemo.setFileModified(getBufString());
                }       
        } else if (mType == TYPE_MEMO_3403 || mType == TYPE_MEMO_3404 || mType == TYPE_MEMO_3411) {
                if (expectElementSequence(SEQ_ENT_TITLE)) {
                    // For these three types, title and file name are separate fields, filled from
                    // title and diary:file_name respectively.
                    mMemoInfo.setTitle(getBufString());
                } else if (expectElementSequence(SEQ_ENT_CONTENT)) {
                    mMemoInfo.setContent(getBufString());
                } else if (expectElementSequence(SEQ_ENT_YEAR)) {
                    mMemoInfo.setYear(getBufString());
                } else if (expectElementSequence(SEQ_ENT_MONTH)) {
                    mMemoInfo.setMonth(getBufString());
                } else if (expectElementSequence(SEQ_ENT_DAY)) {
                    mMemoInfo.setDay(getBufString());
                } else if (expectElementSequence(SEQ_ENT_URL)) {
                    mMemoInfo.setUrl(getBufString());    
                } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                    mMemoInfo.setLatitude(getBufString());  
                } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                    mMemoInfo.setLongitude(getBufString());  
                } else if (expectElementSequence(SEQ_ENT_FILE_ID)) {
                    mMemoInfo.setFileId(getBufString());    
                } else if (expectElementSequence(SEQ_ENT_FILE_NAME)) {
                    mMemoInfo.setFileName(getBufString());  
                } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                    mMemoInfo.setFileModified(getBufString()); 
                }

        }
        // The superclass is called last so that the checks above still see the closing element at
        // the head of each path.
        super.endElement(uri, localName, qName);
    }
}
