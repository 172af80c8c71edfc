/*
 * Parses Atom-style XML from a SAX parser into one of three result objects, chosen by the type
 * code given to the constructor. startDocument creates the container for that type. startElement
 * reads link attributes and opens per-entry records, characters buffers text only for the element
 * paths the type uses, and endElement copies the buffered text into the current record or
 * container and commits each finished entry. Every callback tests the current element path through
 * the inherited expectElementSequence, and getResult returns the container built for the type.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * One instance handles one response layout, fixed by mType. The same handler can be reused for
 * another document because startDocument rebuilds the container for that layout.
 */
class MovieParseHandler extends AtomHandler {

	/**
	 * Type codes accepted by the constructor; each selects which element paths are read and which
	 * result class getResult returns. No code for 0xfe09 is handled, so such a type would collect
	 * nothing and return null.
	 */
	static final int TYPE_MOVIE_3501 = 0xfe01;
	static final int TYPE_MOVIE_3502 = 0xfe02;
	static final int TYPE_MOVIE_3503 = 0xfe03;
	static final int TYPE_MOVIE_3504 = 0xfe04;
	static final int TYPE_MOVIE_3505 = 0xfe05;
	static final int TYPE_MOVIE_3506 = 0xfe06;
	static final int TYPE_MOVIE_3507 = 0xfe07;
	static final int TYPE_MOVIE_3508 = 0xfe08;
	static final int TYPE_MOVIE_3510 = 0xfe0a;
	static final int TYPE_MOVIE_3511 = 0xfe0b;
	static final int TYPE_MOVIE_3512 = 0xfe0c;

	private final static String TAG = "MovieParseHandler";
	/**
	 * Set only by the constructor; every branch in the SAX callbacks compares against it.
	 */
	private int mType = 0;

	/**
	 * Element paths for expectElementSequence: each array starts with the element being matched
	 * and follows with its enclosing elements, so {"title", "feed"} is a title directly inside
	 * feed.
	 */
	private static final String[] SEQ_FEED_LINK = {"link", "feed"};
	private static final String[] SEQ_FEED_TITLE = {"title", "feed"};
	private static final String[] SEQ_FEED_PAGE_NO = {"spmovie:page_no", "feed"};
	private static final String[] SEQ_FEED_SHOW_LIMIT = {"spmovie:show_limit", "feed"};
	private static final String[] SEQ_FEED_COUNT = {"spmovie:count", "feed"};
	private static final String[] SEQ_FEED_ENTRY = {"entry", "feed"};
	private static final String[] SEQ_ENT_TITLE = {"title", "entry"};
	private static final String[] SEQ_ENT_ISSUED = {"issued", "entry"};
	private static final String[] SEQ_ENT_LINK = {"link", "entry"};
	private static final String[] SEQ_ENT_MODIFIED = {"modified", "entry"};
	private static final String[] SEQ_ENT_SUMMARY = {"summary", "entry"};
	private static final String[] SEQ_ENT_SHOT_DATE = {"spmovie:shot_date", "entry"};
	private static final String[] SEQ_ENT_LATITUDE = {"spmovie:latitude", "entry"};
	private static final String[] SEQ_ENT_LONGITUDE = {"spmovie:longitude", "entry"};
	private static final String[] SEQ_ENT_TAG_ID = {"spmovie:tag_id", "entry"};
	private static final String[] SEQ_ENT_BREADCRUMBS = {"spmovie:breadcrumbs", "entry"};
	private static final String[] SEQ_ENT_DOWNLOAD_URL = {"spmovie:download_url", "entry"};
	private static final String[] SEQ_ENT_MOVIE_TIME = {"spmovie:movie_time", "entry"};
	private static final String[] SEQ_ENT_UPDATE_FLG = {"spmovie:update_flg", "entry"};
	private static final String[] SEQ_ENT_RANGEDL_URL = {"spmovie:rangedl_url", "entry"};

	/**
	 * Three-level paths for fields of an entry nested in a feed. The two-level SEQ_ENT_* paths
	 * instead match an entry whose own parent is not checked, and they are used by the single-item
	 * layouts.
	 */
	private static final String[] SEQ_FEED_ENT_TITLE = {"title", "entry", "feed"};
	private static final String[] SEQ_FEED_ENT_COUNT = {"spmovie:count", "entry", "feed"};
	private static final String[] SEQ_FEED_ENT_LINK = {"link", "entry", "feed"};
	private static final String[] SEQ_FEED_ENT_MODIFIED = {"modified", "entry", "feed"};
	private static final String[] SEQ_FEED_ENT_ISSUED = {"issued", "entry", "feed"};
	private static final String[] SEQ_FEED_ENT_LATITUDE = {"spmovie:latitude", "entry", "feed"};
	private static final String[] SEQ_FEED_ENT_LONGITUDE = {"spmovie:longitude", "entry", "feed"};
	private static final String[] SEQ_FEED_ENT_MOVIE_TIME = {"spmovie:movie_time", "entry", "feed"};

	/**
	 * Result for 3501, 3511 and 3512; it maps link keys to URIs.
	 */
	private UriList mUriList = null;
	/**
	 * Result for the list layouts 3502 to 3506; it collects one Entry per closed feed/entry
	 * element.
	 */
	private EntryList mEntryList = null;
	/**
	 * Result for the single-item layouts 3507, 3508 and 3510, filled field by field as their
	 * elements close.
	 */
	private MovieInfo mMovieInfo = null;
	/**
	 * Entry being built between the opening and closing entry tags; it stays null outside an
	 * entry.
	 */
	private EntryList.Entry mEntry = null;
	/**
	 * Feed title held back for layout 3504, so that later entry titles can be combined with it
	 * into a shot date; startDocument resets it to null.
	 */
	private String mFeedTitle = null;
	/**
	 * Logs the type code and stores it; no container exists until startDocument runs.
	 */
	MovieParseHandler(final int type) {
		super();
		DebugUtil.LOG.d(TAG, "PhotoParseHandler: type=%d", type);
		mType = type;
	}
	/**
	 * A SAX parser may deliver one element's text in several chunks, so each matching chunk is
	 * appended to the shared buffer instead of replacing it. endElement reads that buffer when the
	 * element closes.
	 */
	@Override
	public void characters(char[] ch, int start, int length){
		// Each layout buffers exactly the paths its endElement branch reads, and text under any
		// other element is dropped. A new field therefore needs a matching case added both here
		// and in endElement.
		if (mType == TYPE_MOVIE_3502) {
			if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_ENT_ISSUED)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
				appendBufString(new String(ch, start, length));
			}
		} else if (mType == TYPE_MOVIE_3503) {
			if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
				appendBufString(new String(ch, start, length));
			}
		} else if (mType == TYPE_MOVIE_3504) {
			if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_TITLE)) {
				appendBufString(new String(ch, start, length));
			}
		} else if (mType == TYPE_MOVIE_3505) {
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
		} else if (mType == TYPE_MOVIE_3506) {
			if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_ENT_MOVIE_TIME)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_TITLE)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_PAGE_NO)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_SHOW_LIMIT)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_FEED_COUNT)) {
				appendBufString(new String(ch, start, length));
			}
		} else if (mType == TYPE_MOVIE_3507) {
			// The single-item layouts use the two-level entry paths, so their fields match under
			// any entry element.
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
			} else if (expectElementSequence(SEQ_ENT_MOVIE_TIME)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_ENT_UPDATE_FLG)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_ENT_BREADCRUMBS)) {
				appendBufString(new String(ch, start, length));
			}
		} else if (mType == TYPE_MOVIE_3508) {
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
		} else if (mType == TYPE_MOVIE_3510) {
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
		} else if (mType == TYPE_MOVIE_3511) {
			// The URI layouts take text from a single element, which endElement stores under a
			// fixed key.
			if (expectElementSequence(SEQ_ENT_DOWNLOAD_URL)) {
				appendBufString(new String(ch, start, length));
			}
		} else if (mType == TYPE_MOVIE_3512) {
			if (expectElementSequence(SEQ_ENT_RANGEDL_URL)) {
				appendBufString(new String(ch, start, length));
			}
		}
	}
	/**
	 * Copies buffered text into the result when a matching element closes. The path test must
	 * happen before super.endElement, which is called last, because the closing element still has
	 * to be on the path for the sequences to match.
	 */
	@Override
	public void endElement(String uri, String localName, String qName){
		// Any exception, such as a field element closing while mEntry is null, is logged by the
		// catch below and parsing continues with the next event.
		try {
			if (mType == TYPE_MOVIE_3502) {
				// The closing feed/entry commits the entry built since its start tag. Its title
				// and links have all been read by now, so the kind can be derived from them.
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mEntry != null) {
						// The kind becomes 4 when the title equals a fixed string, 65284 when the
						// movielist link gave no album id, and 3 otherwise. The fixed title is
						// checked first, so it wins even when an album id is present.
						if (mEntry.getTitle().equals("ストックアルバム")) {
							mEntry.setKind(4);
						} else if (mEntry.getAlbumId().length() == 0) {
                            mEntry.setKind(65284);
                        } else {
							mEntry.setKind(3);
						}
						// Every list layout tags its entries with the https scheme before adding
						// them, then clears mEntry so the next start tag creates a fresh Entry.
						mEntry.setScheme("https");
						mEntryList.addEntry(mEntry);
						mEntry = null;
					}
				} else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
					// In layout 3502 the same title text also becomes the album name.
					mEntry.setTitle(getBufString());
					mEntry.setAlbumName(getBufString());
				} else if (expectElementSequence(SEQ_FEED_ENT_ISSUED)) {
					mEntry.setIssued(getBufString());
				} else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
					mEntry.setCount(getBufString());
				} else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
					mEntry.setModified(getBufString());
				}
			} else if (mType == TYPE_MOVIE_3503) {
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mEntry != null) {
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
				}
			} else if (mType == TYPE_MOVIE_3504) {
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mEntry != null) {
						mEntry.setScheme("https");
						mEntryList.addEntry(mEntry);
						mEntry = null;
					}
				} else if (expectElementSequence(SEQ_FEED_TITLE)) {
					// The feed title is kept aside for the shot dates below. It only takes effect
					// if the feed-level title closes before the entries.
					mFeedTitle = getBufString();
				} else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
					mEntry.setTitle(getBufString());
					if (mFeedTitle != null) {
						// The feed title and entry title are joined with "-" and parsed with the
						// pattern yyyy-MM-dd, so together the two titles must form one full date.
						// The date is set on the entry only when a feed title has been seen; the
						// entry title is stored in either case.
						Date d = Util.getDate(mFeedTitle+ "-" + getBufString(), "yyyy-MM-dd");
						mEntry.setShotDate(d);
					}
				} else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
					mEntry.setCount(getBufString());
				} else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
					mEntry.setModified(getBufString());
				}
			} else if (mType == TYPE_MOVIE_3505) {
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mEntry != null) {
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
			} else if (mType == TYPE_MOVIE_3506) {
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mEntry != null) {
						// Layout 3506 stores kind 0 through the String overload and file type 2 on
						// every entry. The feed-level title, page number, show limit and count
						// below go onto the list itself, not onto an entry.
						mEntry.setKind(String.valueOf(0));
						mEntry.setFileType(2);
						mEntry.setScheme("https");
						mEntryList.addEntry(mEntry);
						mEntry = null;
					}
				} else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
					mEntry.setModified(getBufString());
				} else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
					mEntry.setTitle(getBufString());
					// In layout 3506 the entry title also serves as the file name.
					mEntry.setFileName(getBufString());
				} else if (expectElementSequence(SEQ_FEED_ENT_MOVIE_TIME)) {
					mEntry.setMovieTime(getBufString());
				} else if (expectElementSequence(SEQ_FEED_TITLE)) {
					mEntryList.setTitle(getBufString());
				} else if (expectElementSequence(SEQ_FEED_PAGE_NO)) {
					mEntryList.setPageNo(getBufString());
				} else if (expectElementSequence(SEQ_FEED_SHOW_LIMIT)) {
					mEntryList.setShowLimit(getBufString());
				} else if (expectElementSequence(SEQ_FEED_COUNT)) {
					mEntryList.setCount(getBufString());
				}
			} else if (mType == TYPE_MOVIE_3507) {
				// Layouts 3507, 3508 and 3510 write into the single MovieInfo. If an element
				// appears twice, the last value read is the one kept.
				if (expectElementSequence(SEQ_ENT_TITLE)) {
					mMovieInfo.setMovieName(getBufString());
				} else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
					mMovieInfo.setSummary(getBufString());
				} else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
					mMovieInfo.setShotDate(getBufString());
				} else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
					mMovieInfo.setLatitude(getBufString());
				} else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
					mMovieInfo.setLongitude(getBufString());
				} else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
					mMovieInfo.setModified(getBufString());
				} else if (expectElementSequence(SEQ_ENT_MOVIE_TIME)) {
					mMovieInfo.setMovieTime(getBufString());
				} else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
					mMovieInfo.setTagIds(getBufString());
				} else if (expectElementSequence(SEQ_ENT_UPDATE_FLG)) {
					mMovieInfo.setUpdateFlg(getBufString());
				} else if (expectElementSequence(SEQ_ENT_BREADCRUMBS)) {
					mMovieInfo.setBreadcrumbs(getBufString());
				}
			} else if (mType == TYPE_MOVIE_3508) {
				// Layout 3508 reads issued but not the movie time, tag ids, update flag or
				// breadcrumbs that 3507 reads.
				if (expectElementSequence(SEQ_ENT_TITLE)) {
					mMovieInfo.setMovieName(getBufString());
				} else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
					mMovieInfo.setSummary(getBufString());
				} else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
					mMovieInfo.setShotDate(getBufString());
				} else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
					mMovieInfo.setLatitude(getBufString());
				} else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
					mMovieInfo.setLongitude(getBufString());
				} else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
					mMovieInfo.setModified(getBufString());
				} else if (expectElementSequence(SEQ_ENT_ISSUED)) {
					mMovieInfo.setIssued(getBufString());
				}
			} else if (mType == TYPE_MOVIE_3510) {
				// Layout 3510 matches 3507 except that it skips the movie time, update flag and
				// breadcrumbs.
				if (expectElementSequence(SEQ_ENT_TITLE)) {
					mMovieInfo.setMovieName(getBufString());
				} else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
					mMovieInfo.setSummary(getBufString());
				} else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
					mMovieInfo.setShotDate(getBufString());
				} else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
					mMovieInfo.setLatitude(getBufString());
				} else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
					mMovieInfo.setLongitude(getBufString());
				} else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
					mMovieInfo.setModified(getBufString());
				} else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
					mMovieInfo.setTagIds(getBufString());
				}
			} else if (mType == TYPE_MOVIE_3511) {
				// The URI layouts store their single element's text under a fixed key in the
				// UriList.
				if (expectElementSequence(SEQ_ENT_DOWNLOAD_URL)) {
					mUriList.setUri("downloadurl", getBufString());
				}
			} else if (mType == TYPE_MOVIE_3512) {
				if (expectElementSequence(SEQ_ENT_RANGEDL_URL)) {
					mUriList.setUri("rangedlurl", getBufString());
				}
			}
		} catch (Throwable th) {
			// Errors are only logged here, so a malformed field leaves its value unset instead of
			// aborting the parse.
			DebugUtil.printStackTrace(th);
		}
		// The base class updates the element path only after the matching above, which keeps the
		// path in step even when an exception was caught.
		super.endElement(uri, localName, qName);
	}
	/**
	 * The base class is called first so the opening element is already on the path when the
	 * sequences are tested. After that, link attributes are read and per-entry records are
	 * created.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes){
		super.startElement(uri, localName, qName, attributes);
		try {
			// For 3501, every link directly under the feed is stored with all three parts that
			// getLink returned.
			if (mType == TYPE_MOVIE_3501) {
				if (expectElementSequence(SEQ_FEED_LINK)) {
					String s[] = getLink(attributes);
					if (s != null) {
						mUriList.setUri(s[0], s[1], s[2]);
					}
				}
			} else if (mType == TYPE_MOVIE_3502) {
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					// A new Entry is created only when none is open, and endElement clears it once
					// the entry is committed.
					if (mEntry == null) {
						mEntry = new EntryList.Entry();
					}
				} else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
					// getLink returns three values or null. The second is compared with a link
					// type such as thumbnail or movielist, and the third is used as the URI to
					// parse.
					String[] s = getLink(attributes);
					if (s != null) {
						// A thumbnail link supplies the file id. A movielist link's URI search
						// parameters supply the search flag and search key.
						if (s[1].equalsIgnoreCase("thumbnail")) {
							mEntry.setFileId(Util.getFileIdFromUri(s[2]));
						} else if (s[1].equalsIgnoreCase("movielist")) {
							List<String> search = Util.getSearchParamsFromUri(s[2]);
							if (search != null) {
								mEntry.setSearchFlag(search.get(0));
								mEntry.setSearchKey(search.get(1));
								// In 3502 the search key is also stored as the album id, which
								// decides the entry's kind when the entry closes.
								mEntry.setAlbumId(search.get(1));
							}
						}
					}
				}
			} else if (mType == TYPE_MOVIE_3503) {
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mEntry == null) {
						mEntry = new EntryList.Entry();
					}
				} else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
					String[] s = getLink(attributes);
					if (s != null) {
						if (s[1].equalsIgnoreCase("thumbnail")) {
							mEntry.setFileId(Util.getFileIdFromUri(s[2]));
						} else if (s[1].equalsIgnoreCase("movielist")) {
							List<String> search = Util.getSearchParamsFromUri(s[2]);
							if (search != null) {
								mEntry.setSearchFlag(search.get(0));
								mEntry.setSearchKey(search.get(1));
								// In 3503 the search key is stored as the tag id.
								mEntry.setTagId(search.get(1));
							}
						}
					}
				}
			} else if (mType == TYPE_MOVIE_3504) {
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mEntry == null) {
						mEntry = new EntryList.Entry();
					}
				} else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
					String[] s = getLink(attributes);
					if (s != null) {
						if (s[1].equalsIgnoreCase("thumbnail")) {
							mEntry.setFileId(Util.getFileIdFromUri(s[2]));
						} else if (s[1].equalsIgnoreCase("movielist")) {
							List<String> search = Util.getSearchParamsFromUri(s[2]);
							if (search != null) {
								mEntry.setSearchFlag(search.get(0));
								// Layout 3504 takes only the search flag and key from a movielist
								// link, with no album or tag id.
								mEntry.setSearchKey(search.get(1));
							}
						}
					}
				}
			} else if (mType == TYPE_MOVIE_3505) {
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mEntry == null) {
						mEntry = new EntryList.Entry();
					}
				} else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
					String[] s = getLink(attributes);
					if (s != null) {
						// Layout 3505 reads only movielist links and leaves the file id unset.
						if (s[1].equalsIgnoreCase("movielist")) {
							List<String> search = Util.getSearchParamsFromUri(s[2]);
							if (search != null) {
								mEntry.setSearchFlag(search.get(0));
								mEntry.setSearchKey(search.get(1));
							}
						}
					}
				}
			} else if (mType == TYPE_MOVIE_3506) {
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mEntry == null) {
						mEntry = new EntryList.Entry();
					}
				} else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
					String[] s = getLink(attributes);
					if (s != null) {
						// Layout 3506 takes only the thumbnail file id from links.
						if (s[1].equalsIgnoreCase("thumbnail")) {
							mEntry.setFileId(Util.getFileIdFromUri(s[2]));
						}
					}
				}
			} else if (mType == TYPE_MOVIE_3507) {
				if (expectElementSequence(SEQ_ENT_LINK)) {
					String[] s = getLink(attributes);
					if (s != null) {
						// Layout 3507 takes the file id only from a link whose type is movieedit.
						if (s[1].equalsIgnoreCase("movieedit")) {
							mMovieInfo.setFileId(Util.getFileIdFromUri(s[2]));
						}
					}
				}
			} else if (mType == TYPE_MOVIE_3508) {
				if (expectElementSequence(SEQ_ENT_LINK)) {
					String[] s = getLink(attributes);
					if (s != null) {
						// Layout 3508 takes the file id from every entry link without checking its
						// type, so when an entry has several links the last one read sets the file
						// id.
						mMovieInfo.setFileId(Util.getFileIdFromUri(s[2]));
					}
				}
			} else if (mType == TYPE_MOVIE_3510) {
				if (expectElementSequence(SEQ_ENT_LINK)) {
					String[] s = getLink(attributes);
					if (s != null) {
						// Same as 3508: any entry link overwrites the file id, so the last link
						// wins.
						mMovieInfo.setFileId(Util.getFileIdFromUri(s[2]));
					}
				}
			}
		} catch (Throwable th) {
			DebugUtil.printStackTrace(th);
		}
	}
	/**
	 * Must run before any element events, because the callbacks write into the container created
	 * here. Containers belonging to other types are left as they were.
	 */
	@Override
	public void startDocument(final Result result){
		// Clears the feed title from any earlier document, so layout 3504 cannot build dates from
		// it.
		mFeedTitle = null;
		// These three groups match the ones in getResult, so the object filled during parsing is
		// the one returned.
		if (mType == TYPE_MOVIE_3501 || mType == TYPE_MOVIE_3511 || mType == TYPE_MOVIE_3512) {
			mUriList = new UriList();
		} else if (mType == TYPE_MOVIE_3502 || mType == TYPE_MOVIE_3506 ||
			 mType == TYPE_MOVIE_3503 || mType == TYPE_MOVIE_3504 || mType == TYPE_MOVIE_3505 ) {
			mEntryList = new EntryList();
		} else if (mType == TYPE_MOVIE_3507 || mType == TYPE_MOVIE_3508 || mType == TYPE_MOVIE_3510) {
			mMovieInfo = new MovieInfo();
		}
	}

	/**
	 * Returns the container that startDocument created for this type, or null before startDocument
	 * has run.
	 */
	@Override
	public Result getResult(){
		if (mType == TYPE_MOVIE_3501 || mType == TYPE_MOVIE_3511 || mType == TYPE_MOVIE_3512) {
			return mUriList;
		} else if (mType == TYPE_MOVIE_3502 || mType == TYPE_MOVIE_3506 ||
			 mType == TYPE_MOVIE_3503 || mType == TYPE_MOVIE_3504 || mType == TYPE_MOVIE_3505 ) {
			return mEntryList;
		} else if (mType == TYPE_MOVIE_3507 || mType == TYPE_MOVIE_3508 || mType == TYPE_MOVIE_3510) {
            return mMovieInfo;
		}
		// Reached only for a type code outside the three groups.
		return null;
	}
}
