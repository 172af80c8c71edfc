/*
 * Parses XML feed and entry responses into one of four result objects, chosen by the integer type
 * given to the constructor. startDocument creates the container for that type: a UriList, an
 * EntryList, a FileInfo or a ServerInfo. As SAX events arrive, startElement reads link attributes
 * and opens a pending list entry, characters collects text for the element paths the type cares
 * about, and endElement moves that text into the container and appends finished entries. Every
 * callback first tests mType, then matches the current element path against the SEQ_ arrays
 * through expectElementSequence. getResult returns the container startDocument built, so
 * startDocument must run before any element callback, which use those fields directly.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * The base AtomHandler supplies the path matching, the text buffer and getLink. An instance stays
 * bound to one type, because mType is assigned only in the constructor.
 */
class FileParseHandler extends AtomHandler {

    /**
     * Tag passed to DebugUtil.LOG for this class's debug output.
     */
    private static final String TAG = "FileParseHandler";

    /**
     * Each TYPE_FILE_ value picks one branch in every callback and one container in startDocument
     * and getResult. The code only compares these values for equality, so adding a type means
     * adding a branch to each of those methods.
     */
    static final int TYPE_FILE_3501 = 60929;
    static final int TYPE_FILE_3502 = 60930;
    static final int TYPE_FILE_3503 = 60931;
    static final int TYPE_FILE_3504 = 60932;
    static final int TYPE_FILE_3505 = 60933;
    static final int TYPE_FILE_3506 = 60934;
    static final int TYPE_FILE_3507 = 60935;
    static final int TYPE_FILE_3508 = 60936;
    static final int TYPE_FILE_3509 = 60937;
    static final int TYPE_FILE_3511 = 60939;
    static final int TYPE_FILE_3513 = 60945;

    static final int TYPE_FILE_3601 = 1048337;

    static final int TYPE_FILE_5404 = 60940;
    static final int TYPE_FILE_5405 = 60941;
    static final int TYPE_FILE_5409 = 60943;
    static final int TYPE_FILE_5412 = 60944;

    /**
     * The initial 0 matches none of the TYPE_FILE_ constants; the constructor always overwrites
     * it.
     */
    private int mType = 0;
    /**
     * startDocument creates at most one of these four containers for a given type, and the others
     * stay null. The UriList serves types 3501, 3511 and 3601.
     */
    private UriList mUriList = null;
    private EntryList mEntryList = null;
    private FileInfo mFileInfo = null;
    /**
     * The list entry under construction. startElement creates it when an entry opens and none is
     * pending. The end-of-entry branch appends it to mEntryList and clears it, so child values
     * read in between land on the current entry.
     */
    private EntryList.Entry mEntry = null;
    private ServerInfo mServerInfo = null;

    /**
     * Only records and logs the type; the result containers are created later, in startDocument.
     */
    FileParseHandler(int type) {

        DebugUtil.LOG.d(TAG, "FileParseHandler: type=%d", type);

        mType = type;
    }

    @Override
    public void characters(char[] ch, int start, int length) {

        // Each type's branch here lists the same paths its endElement branch reads. A path added
        // on one side needs the matching addition on the other, or its text is never collected or
        // never stored.
        if (mType == TYPE_FILE_3502) {
            if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_FILE_NAME)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3503) {
            // 3503 also collects the feed's own title, which endElement stores on the list rather
            // than on an entry.
            if (expectElementSequence(SEQ_FEED_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_FILE_NAME)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3504) {
            // 3504 collects coordinates instead of file name and modified time.
            if (expectElementSequence(SEQ_FEED_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_LATITUDE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_LONGITUDE)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3505) {
            if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3506) {
            // 3506 collects both feed-level paging values and per-entry values, including kind and
            // the two privacy numbers.
            if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_KIND)) {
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
            } else if (expectElementSequence(SEQ_FEED_ENT_SHARE_PRIVACY)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_PRIVACY)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3507) {
            // Types 3507, 3508 and 3509 use the two-name SEQ_ENT_ paths and fill a single FileInfo
            // instead of a list of entries.
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_ISSUED)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3508) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_CREATE_DATE)) {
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
            } else if (expectElementSequence(SEQ_ENT_SCENE_ID)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_FACE_ID)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3509) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SCENE_ID)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_FACE_ID)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3511) {
            // Only the download URL text is kept for this type.
            if (expectElementSequence(SEQ_ENT_DOWNLOAD_URL)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_5404) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_5405) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_ISSUED)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_KIND)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_5409) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_5412) {
            // Disk figures sit directly under feed and go to the ServerInfo.
            if (expectElementSequence(SEQ_FEED_DISK_TOTAL)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_DISK_PRIVATE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_DISK_PRIVATE_USED)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_DISK_GROUP)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3513) {
            // This branch uses SEQ_ENT_KIND, the three-name file:kind path, not the spfile:kind
            // path that 3506 reads.
            if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_FEED_ENT_ISSUED)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ENT_KIND)) {
                appendBufString(new String(ch, start, length));
            }
        } else if (mType == TYPE_FILE_3601) {
            // Only the range download URL text is kept for this type.
            if (expectElementSequence(SEQ_ENT_RANGEDL)) {
                appendBufString(new String(ch, start, length));
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        if (mType == TYPE_FILE_3502) {
            // When an entry closes, the pending entry gets the https scheme, kind 0 and a file
            // type from its name, and is appended. Clearing mEntry lets the next entry's start
            // create a fresh object. The null check skips an entry close that has no pending
            // entry.
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry != null) {
                    mEntry.setScheme("https");
                    mEntry.setKind(0);
                    // This reads the file name stored by the SEQ_FEED_ENT_FILE_NAME branch, which
                    // ran when that child closed, before the entry itself closes.
                    UpdateFileTypeEntry();
                    mEntryList.addEntry(mEntry);
                    mEntry = null;
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                // Child paths write to the pending entry; startElement created it when the
                // enclosing entry opened.
                mEntry.setTitle(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                mEntry.setCount(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_FILE_NAME)) {
                mEntry.setFileName(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                mEntry.setModified(getBufString());
            }
        } else if (mType == TYPE_FILE_3503) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry != null) {
                    mEntry.setScheme("https");
                    mEntry.setKind(0);
                    UpdateFileTypeEntry();
                    mEntryList.addEntry(mEntry);
                    mEntry = null;
                }
            } else if (expectElementSequence(SEQ_FEED_TITLE)) {
                // Only 3503 and 3506 copy the feed's own title onto the list.
                mEntryList.setTitle(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                mEntry.setTitle(getBufString());

                // The entry title is also parsed with the pattern yyyy-MM-dd. For a title written
                // as four-digit year, two-digit month and two-digit day, that day becomes both
                // shot date and issued date, and the same Date object is passed to both setters.
                Date d = Util.getDate(getBufString(), "yyyy-MM-dd");
                mEntry.setShotDate(d);
                mEntry.setIssued(d);
            } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                mEntry.setCount(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_FILE_NAME)) {
                mEntry.setFileName(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                mEntry.setModified(getBufString());
            }
        } else if (mType == TYPE_FILE_3504) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry != null) {
                    // 3504 entries carry no file name from this feed, so UpdateFileTypeEntry sees
                    // only what the Entry holds by default.
                    mEntry.setScheme("https");
                    mEntry.setKind(0);
                    UpdateFileTypeEntry();
                    mEntryList.addEntry(mEntry);
                    mEntry = null;
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                mEntry.setTitle(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_COUNT)) {
                mEntry.setCount(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_LATITUDE)) {
                // Latitude and longitude are stored as the raw text of their elements.
                mEntry.setLatitude(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_LONGITUDE)) {
                mEntry.setLongitude(getBufString());
            }
        } else if (mType == TYPE_FILE_3505) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry != null) {
                    // 3505 sets only the scheme on a closed entry; it sets neither kind nor file
                    // type.
                    mEntry.setScheme("https");
                    mEntryList.addEntry(mEntry);
                    mEntry = null;
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                mEntry.setTitle(getBufString());
            }
        } else if (mType == TYPE_FILE_3506) {

            if (expectElementSequence(SEQ_FEED_ENTRY)) {

                if (mEntry != null) {

                    // Kind comes from the spfile:kind child, which closed earlier. Kind 0 gets a
                    // file type from its name. Any other kind is kept with no file type, unless it
                    // is listed in MyPocketService.KIND_NO_OP_FOLDERS. For example, kind 0 with a
                    // name whose suffix data is flagged isMovie ends with file type 2.
                    int kind = mEntry.getKind();

                    if (kind == 0) {
                        UpdateFileTypeEntry();
                    } else {
                        // entries of folder kinds that allow no operation are dropped
                        for (int k : MyPocketService.KIND_NO_OP_FOLDERS) {
                            if (kind == k) {
                                mEntry = null;
                                break;
                            }
                        }
                    }
                }
                // The loop above may have cleared mEntry, so this second check stops a dropped
                // entry from being appended. Only surviving entries get the scheme.
                if (mEntry != null) {
                    mEntry.setScheme("https");
                    mEntryList.addEntry(mEntry);
                    mEntry = null;
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
                mEntry.setModified(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                // The title doubles as the file name here, and that is what UpdateFileTypeEntry
                // classifies for kind-0 entries.
                mEntry.setTitle(getBufString());
                mEntry.setFileName(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_KIND)) {
                // Here the kind is set from its text, whereas 3502 to 3504 set the fixed int 0.
                mEntry.setKind(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_MOVIE_TIME)) {
                mEntry.setMovieTime(getBufString());
            } else if (expectElementSequence(SEQ_FEED_TITLE)) {
                mEntryList.setTitle(getBufString());
            } else if (expectElementSequence(SEQ_FEED_PAGE_NO)) {
                // The paging values, page number, show limit and count, are stored on the list as
                // raw text.
                mEntryList.setPageNo(getBufString());
            } else if (expectElementSequence(SEQ_FEED_SHOW_LIMIT)) {
                mEntryList.setShowLimit(getBufString());
            } else if (expectElementSequence(SEQ_FEED_COUNT)) {
                mEntryList.setCount(getBufString());
            } else if (expectElementSequence(SEQ_FEED_ENT_SHARE_PRIVACY)) {
                // A share_privacy text that Integer.parseInt rejects, such as empty text or 1.5,
                // throws and is swallowed, so setSharePrivacy is not called for that entry and
                // parsing goes on.
                try {
                    mEntry.setSharePrivacy(Integer.parseInt(getBufString()));
                } catch (Throwable t) {
                    // nothing to do
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_PRIVACY)) {
                // Same handling as share_privacy: text that does not parse leaves setPrivacy
                // uncalled.
                try {
                    mEntry.setPrivacy(Integer.parseInt(getBufString()));
                } catch (Throwable t) {
                    // nothing to do
                }
            }
        } else if (mType == TYPE_FILE_3507) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                // For the FileInfo types, the entry's title is stored as the file name.
                mFileInfo.setFileName(getBufString());
            } else if (expectElementSequence(SEQ_ENT_ISSUED)) {
                mFileInfo.setIssued(getBufString());
            } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                mFileInfo.setModified(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                mFileInfo.setSummary(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                mFileInfo.setShotDate(getBufString());
            } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                mFileInfo.setLatitude(getBufString());
            } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                mFileInfo.setLongitude(getBufString());
            }
        } else if (mType == TYPE_FILE_3508) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                mFileInfo.setFileName(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                mFileInfo.setSummary(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                mFileInfo.setShotDate(getBufString());
            } else if (expectElementSequence(SEQ_ENT_CREATE_DATE)) {
                // For 3508 the creation date is stored through setIssued, so it fills the same
                // field that 3507 fills from issued.
                mFileInfo.setIssued(getBufString());
            } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                mFileInfo.setLatitude(getBufString());
            } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                mFileInfo.setLongitude(getBufString());
            } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                mFileInfo.setModified(getBufString());
            } else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
                // Tag, scene and face ids are passed on as the raw element text, with no splitting
                // here.
                mFileInfo.setTagIds(getBufString());
            } else if (expectElementSequence(SEQ_ENT_MOVIE_TIME)) {
                mFileInfo.setMovieTime(getBufString());
            } else if (expectElementSequence(SEQ_ENT_UPDATE_FLG)) {
                mFileInfo.setUpdateFlg(getBufString());
            } else if (expectElementSequence(SEQ_ENT_BREADCRUMBS)) {
                mFileInfo.setBreadcrumbs(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SCENE_ID)) {
                mFileInfo.setSceneIds(getBufString());
            } else if (expectElementSequence(SEQ_ENT_FACE_ID)) {
                mFileInfo.setFaceIds(getBufString());
            }
        } else if (mType == TYPE_FILE_3509) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                mFileInfo.setFileName(getBufString());
            } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                mFileInfo.setModified(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                mFileInfo.setSummary(getBufString());
            } else if (expectElementSequence(SEQ_ENT_TAG_ID)) {
                mFileInfo.setTagIds(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SHOT_DATE)) {
                mFileInfo.setShotDate(getBufString());
            } else if (expectElementSequence(SEQ_ENT_LATITUDE)) {
                mFileInfo.setLatitude(getBufString());
            } else if (expectElementSequence(SEQ_ENT_LONGITUDE)) {
                mFileInfo.setLongitude(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SCENE_ID)) {
                mFileInfo.setSceneIds(getBufString());
            } else if (expectElementSequence(SEQ_ENT_FACE_ID)) {
                mFileInfo.setFaceIds(getBufString());
            }
        } else if (mType == TYPE_FILE_3511) {
            if (expectElementSequence(SEQ_ENT_DOWNLOAD_URL)) {
                // Stored in the UriList under the key downloadurl.
                mUriList.setUri("downloadurl", getBufString());
            }
        } else if (mType == TYPE_FILE_5404) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                mFileInfo.setFileName(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                mFileInfo.setSummary(getBufString());
            }
        } else if (mType == TYPE_FILE_5405) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                // 5405 additionally keeps the issued value and a kind, which here is the
                // three-name file:kind path.
                mFileInfo.setFileName(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                mFileInfo.setSummary(getBufString());
            } else if (expectElementSequence(SEQ_ENT_ISSUED)) {
                mFileInfo.setIssued(getBufString());
            } else if (expectElementSequence(SEQ_ENT_KIND)) {
                mFileInfo.setKind(getBufString());
            }
        } else if (mType == TYPE_FILE_5409) {
            if (expectElementSequence(SEQ_ENT_TITLE)) {
                mFileInfo.setFileName(getBufString());
            } else if (expectElementSequence(SEQ_ENT_SUMMARY)) {
                mFileInfo.setSummary(getBufString());
            }
        } else if (mType == TYPE_FILE_5412) {
            if (expectElementSequence(SEQ_FEED_DISK_TOTAL)) {
                // The four disk figures are passed to ServerInfo as raw text.
                mServerInfo.setDiskTotal(getBufString());
            } else if (expectElementSequence(SEQ_FEED_DISK_PRIVATE)) {
                mServerInfo.setDiskPrivate(getBufString());
            } else if (expectElementSequence(SEQ_FEED_DISK_PRIVATE_USED)) {
                mServerInfo.setDiskPrivateUsed(getBufString());
            } else if (expectElementSequence(SEQ_FEED_DISK_GROUP)) {
                mServerInfo.setDiskGroup(getBufString());
            }
        } else if (mType == TYPE_FILE_3513) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry != null) {
                    mEntry.setScheme("https");
                    mEntryList.addEntry(mEntry);
                    // The list count is rewritten after each append with the current size. After
                    // the third entry it reads 3, and at document end it equals the number of
                    // entries appended.
                    mEntryList.setCount("" + mEntryList.getEntryList().size());
                    mEntry = null;
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
                mEntry.setTitle(getBufString());
                // The title just stored is copied into the file name, so both hold the same text.
                mEntry.setFileName(mEntry.getTitle());
            } else if (expectElementSequence(SEQ_FEED_ENT_ISSUED)) {
                mEntry.setIssued(getBufString());
            } else if (expectElementSequence(SEQ_ENT_KIND)) {
                mEntry.setKind(getBufString());
            }
        } else if (mType == TYPE_FILE_3601) {
            if (expectElementSequence(SEQ_ENT_RANGEDL)) {
                // Stored in the UriList under the key rangedlurl.
                mUriList.setUri("rangedlurl", getBufString());
            }
        }

        // The base handler learns of the close only after the branches above have matched the
        // closing element's path and read the buffer.
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // The base handler learns of the open before the branches below match paths that end in
        // the element being opened, such as entry or link.
        super.startElement(uri, localName, qName, attributes);

        if (mType == TYPE_FILE_3501) {
            // Feed-level links are stored in the UriList as the three strings getLink returns. A
            // null from getLink means the link is skipped.
            if (expectElementSequence(SEQ_FEED_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    mUriList.setUri(arr[0], arr[1], arr[2]);
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                // An entry link named filelist (matched with case-sensitive equals, unlike the
                // equalsIgnoreCase tests elsewhere) is parsed by Util.getFolderAndGroupFromUri.
                // When that returns a list, a bare Entry holding only folder id and group id is
                // added to the UriList's own entry list.
                String[] arr = getLink(attributes);
                if (arr != null) {
                    List<String> param = Util.getFolderAndGroupFromUri(arr[2]);
                    if (param != null) {
                        if (arr[1].equals("filelist")) {
                            EntryList.Entry entry = new EntryList.Entry();
                            entry.setFolderId(param.get(0));
                            entry.setGroupId(param.get(1));
                            mUriList.getEntryList().addEntry(entry);
                        }
                    }
                }
            }
        } else if (mType == TYPE_FILE_3502) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                // If an entry is still pending it is reused instead of replaced.
                if (mEntry == null) {
                    mEntry = new EntryList.Entry();
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                // A thumbnail link supplies the file id. A filelist link supplies the search flag
                // and key, the first two values from getSearchParamsFromUri. Links with other
                // names are ignored.
                String[] arr = getLink(attributes);
                if (arr != null) {
                    if (arr[1].equalsIgnoreCase("thumbnail")) {
                        mEntry.setFileId(Util.getFileIdFromUri(arr[2]));
                    } else if (arr[1].equalsIgnoreCase("filelist")) {
                        List<String> search = Util.getSearchParamsFromUri(arr[2]);
                        if (search != null) {
                            mEntry.setSearchFlag(search.get(0));
                            mEntry.setSearchKey(search.get(1));
                        }
                    }
                }
            }
        } else if (mType == TYPE_FILE_3503) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry == null) {
                    mEntry = new EntryList.Entry();
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    if (arr[1].equalsIgnoreCase("thumbnail")) {
                        mEntry.setFileId(Util.getFileIdFromUri(arr[2]));
                    } else if (arr[1].equalsIgnoreCase("filelist")) {
                        List<String> search = Util.getSearchParamsFromUri(arr[2]);
                        if (search != null) {
                            mEntry.setSearchFlag(search.get(0));
                            mEntry.setSearchKey(search.get(1));
                        }
                    }
                }
            }
        } else if (mType == TYPE_FILE_3504) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry == null) {
                    mEntry = new EntryList.Entry();
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    // Here every entry link is parsed for search parameters, whatever its name,
                    // and a null result leaves the entry unchanged.
                    List<String> search = Util.getSearchParamsFromUri(arr[2]);
                    if (search != null) {
                        mEntry.setSearchFlag(search.get(0));
                        mEntry.setSearchKey(search.get(1));
                    }
                }
            }
        } else if (mType == TYPE_FILE_3505) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry == null) {
                    mEntry = new EntryList.Entry();
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    List<String> search = Util.getSearchParamsFromUri(arr[2]);
                    if (search != null) {
                        mEntry.setSearchFlag(search.get(0));
                        mEntry.setSearchKey(search.get(1));
                    }
                }
            }
        } else if (mType == TYPE_FILE_3506) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry == null) {
                    mEntry = new EntryList.Entry();
                }
            } else if (expectElementSequence(SEQ_FEED_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    List<String> search = Util.getSearchParamsFromUri(arr[2]);
                    if (search != null) {
                        mEntryList.setParentFolderId(search.get(1));
                    }
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    if (arr[1].equalsIgnoreCase("thumbnail")) {
                        mEntry.setFileId(Util.getFileIdFromUri(arr[2]));
                    } else if (arr[1].equalsIgnoreCase("filelist")) {
                        List<String> search = Util.getSearchParamsFromUri(arr[2]);
                        if (search != null) {
                            mEntry.setSearchFlag(search.get(0));
                            mEntry.setSearchKey(search.get(1));
                            // For 3506 the second search value also serves as the entry's folder
                            // id.
                            mEntry.setFolderId(search.get(1));
                        }
                    }
                }
            }
        } else if (mType == TYPE_FILE_3507) {
            // Every entry link is treated as carrying the file id, whatever its name.
            if (expectElementSequence(SEQ_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    mFileInfo.setFileId(Util.getFileIdFromUri(arr[2]));
                }
            }
        } else if (mType == TYPE_FILE_3508) {
            if (expectElementSequence(SEQ_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {


                    // A fileEdit link gives the file id. A filelist link gives the folder id from
                    // its second search value.
                    if (arr[1].equalsIgnoreCase("fileEdit")) {
                        mFileInfo.setFileId(Util.getFileIdFromUri(arr[2]));
                    } else if (arr[1].equalsIgnoreCase("filelist")) {
                        List<String> search = Util.getSearchParamsFromUri(arr[2]);
                        if (search != null) {
                            mFileInfo.setFolderId(search.get(1));
                        }
                    }
                }
            }
        } else if (mType == TYPE_FILE_3509) {
            if (expectElementSequence(SEQ_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    mFileInfo.setFileId(Util.getFileIdFromUri(arr[2]));
                }
            }
        } else if (mType == TYPE_FILE_5404) {
            if (expectElementSequence(SEQ_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    // Only a folderEdit link is read. The first value from getFolderParamsFromUri
                    // becomes the parent folder id and the second the folder id.
                    if (arr[1].equalsIgnoreCase("folderEdit")) {
                        List<String> folders = Util.getFolderParamsFromUri(arr[2]);
                        if (folders != null) {
                            mFileInfo.setParentFolderId(folders.get(0));
                            mFileInfo.setFolderId(folders.get(1));
                        }
                    }
                }
            }
        } else if (mType == TYPE_FILE_5405) {
            if (expectElementSequence(SEQ_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    // Every entry link is parsed for a folder id through getFolderIdFromUri.
                    mFileInfo.setFolderId(Util.getFolderIdFromUri(arr[2]));
                }
            }
        } else if (mType == TYPE_FILE_5409) {
            if (expectElementSequence(SEQ_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    if (arr[1].equalsIgnoreCase("folderEdit")) {
                        List<String> folders = Util.getFolderParamsFromUri(arr[2]);
                        if (folders != null) {
                            mFileInfo.setParentFolderId(folders.get(0));
                            mFileInfo.setFolderId(folders.get(1));
                        }
                    }
                }
            }
        } else if (mType == TYPE_FILE_3513) {
            if (expectElementSequence(SEQ_FEED_ENTRY)) {
                if (mEntry == null) {
                    mEntry = new EntryList.Entry();
                }
            } else if (expectElementSequence(SEQ_FEED_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    // A feed-level folderPost link gives the id of the folder being listed, stored
                    // as the list's current folder id.
                    if (arr[1].equalsIgnoreCase("folderPost")) {
                        String currentFolderId = Util.getFolderIdFromUri(arr[2]);
                        mEntryList.setCurrentFolderId(currentFolderId);
                    }
                }
            } else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
                String[] arr = getLink(attributes);
                if (arr != null) {
                    // Here arr[0] rather than arr[1] selects the link. service.feed gives the
                    // entry's folder id and service.edit gives its file id.
                    if (arr[0].equalsIgnoreCase("service.feed")) {
                        String folderId = Util.getFolderIdFromUri(arr[2]);
                        mEntry.setFolderId(folderId);
                    } else if (arr[0].equalsIgnoreCase("service.edit")) {
                        String fileId = Util.getFileIdFromUri(arr[2]);
                        mEntry.setFileId(fileId);
                    }
                }
            }
        }
    }

    @Override
    public void startDocument(Result result) {

        if (mType == TYPE_FILE_3501
                || mType == TYPE_FILE_3511
                || mType == TYPE_FILE_3601) {
            mUriList = new UriList();
        } else if (mType == TYPE_FILE_3502
                || mType == TYPE_FILE_3503
                || mType == TYPE_FILE_3504
                || mType == TYPE_FILE_3505
                || mType == TYPE_FILE_3506
                || mType == TYPE_FILE_3513) {
            mEntryList = new EntryList();
        } else if (mType == TYPE_FILE_3507
                || mType == TYPE_FILE_3508
                || mType == TYPE_FILE_3509
                || mType == TYPE_FILE_5404
                || mType == TYPE_FILE_5405
                || mType == TYPE_FILE_5409) {
            mFileInfo = new FileInfo();
        } else if (mType == TYPE_FILE_5412) {
            mServerInfo = new ServerInfo();
        }
    }

    @Override
    public Result getResult() {

        Result result = null;

        if (mType == TYPE_FILE_3501
                || mType == TYPE_FILE_3511
                || mType == TYPE_FILE_3601) {
            result = mUriList;
        } else if (mType == TYPE_FILE_3502
                || mType == TYPE_FILE_3503
                || mType == TYPE_FILE_3504
                || mType == TYPE_FILE_3505
                || mType == TYPE_FILE_3506
                || mType == TYPE_FILE_3513) {
            result = mEntryList;
        } else if (mType == TYPE_FILE_3507
                || mType == TYPE_FILE_3508
                || mType == TYPE_FILE_3509
                || mType == TYPE_FILE_5404
                || mType == TYPE_FILE_5405
                || mType == TYPE_FILE_5409) {
            result = mFileInfo;
        } else if (mType == TYPE_FILE_5412) {
            result = mServerInfo;
        }

        return result;
    }

    /**
     * Each path lists an element name followed by its parent names, innermost first. For example,
     * SEQ_FEED_ENT_TITLE is a title inside an entry inside a feed, while SEQ_FEED_TITLE is the
     * feed's own title.
     */
    private static final String[] SEQ_FEED_LINK =
            new String[]{"link", "feed"};
    private static final String[] SEQ_FEED_TITLE =
            new String[]{"title", "feed"};
    private static final String[] SEQ_FEED_PAGE_NO =
            new String[]{"spfile:page_no", "feed"};
    private static final String[] SEQ_FEED_SHOW_LIMIT =
            new String[]{"spfile:show_limit", "feed"};
    private static final String[] SEQ_FEED_COUNT =
            new String[]{"spfile:count", "feed"};
    private static final String[] SEQ_FEED_ENTRY =
            new String[]{"entry", "feed"};
    private static final String[] SEQ_FEED_DISK_TOTAL =
            new String[]{"option:disk_total", "feed"};
    private static final String[] SEQ_FEED_DISK_PRIVATE =
            new String[]{"option:disk_private", "feed"};
    private static final String[] SEQ_FEED_DISK_PRIVATE_USED =
            new String[]{"option:disk_private_used", "feed"};
    private static final String[] SEQ_FEED_DISK_GROUP =
            new String[]{"option:disk_group", "feed"};

    /**
     * The SEQ_ENT_ paths name two elements and stop at entry, except SEQ_ENT_KIND, which also
     * names feed.
     */
    private static final String[] SEQ_ENT_TITLE =
            new String[]{"title", "entry"};
    private static final String[] SEQ_ENT_ISSUED =
            new String[]{"issued", "entry"};
    private static final String[] SEQ_ENT_LINK =
            new String[]{"link", "entry"};
    private static final String[] SEQ_ENT_MODIFIED =
            new String[]{"modified", "entry"};
    private static final String[] SEQ_ENT_SUMMARY =
            new String[]{"summary", "entry"};
    private static final String[] SEQ_ENT_SHOT_DATE =
            new String[]{"spfile:shot_date", "entry"};
    private static final String[] SEQ_ENT_CREATE_DATE =
            new String[]{"spfile:create_date", "entry"};
    private static final String[] SEQ_ENT_LATITUDE =
            new String[]{"spfile:latitude", "entry"};
    private static final String[] SEQ_ENT_LONGITUDE =
            new String[]{"spfile:longitude", "entry"};
    private static final String[] SEQ_ENT_TAG_ID =
            new String[]{"spfile:tag_id", "entry"};
    private static final String[] SEQ_ENT_UPDATE_FLG =
            new String[]{"spfile:update_flg", "entry"};
    private static final String[] SEQ_ENT_MOVIE_TIME =
            new String[]{"spfile:movie_time", "entry"};
    private static final String[] SEQ_ENT_BREADCRUMBS =
            new String[]{"spfile:breadcrumbs", "entry"};
    private static final String[] SEQ_ENT_DOWNLOAD_URL =
            new String[]{"spfile:download_url", "entry"};
    private static final String[] SEQ_ENT_KIND =
            new String[]{"file:kind", "entry", "feed"};
    private static final String[] SEQ_ENT_RANGEDL =
            new String[]{"spfile:rangedl_url", "entry"};

    private static final String[] SEQ_ENT_SCENE_ID =
            new String[]{"spfile:scene_id", "entry"};
    private static final String[] SEQ_ENT_FACE_ID =
            new String[]{"spfile:face_id", "entry"};

    /**
     * Three-name paths for the children of each entry in a feed.
     */
    private static final String[] SEQ_FEED_ENT_TITLE =
            new String[]{"title", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_COUNT =
            new String[]{"spfile:count", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_LINK =
            new String[]{"link", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_FILE_NAME =
            new String[]{"spfile:file_name", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_KIND =
            new String[]{"spfile:kind", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_MOVIE_TIME =
            new String[]{"spfile:movie_time", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_MODIFIED =
            new String[]{"modified", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_ISSUED =
            new String[]{"issued", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_LATITUDE =
            new String[]{"spfile:latitude", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_LONGITUDE =
            new String[]{"spfile:longitude", "entry", "feed"};
    /**
     * The two privacy paths are the only ones whose text endElement converts to int.
     */
    private static final String[] SEQ_FEED_ENT_SHARE_PRIVACY =
            new String[]{"spfile:share_privacy", "entry", "feed"};
    private static final String[] SEQ_FEED_ENT_PRIVACY =
            new String[]{"spfile:privacy", "entry", "feed"};

    // Sets the entry's file type from its file name suffix: 1 = photo, 2 = movie, 3 = other
    private void UpdateFileTypeEntry() {
        // isPhotoMyPocket is tested before isMovie, so suffix data flagged as both yields 1. A
        // null from getSuffixData yields 3, the same as unflagged suffix data. The callers invoke
        // this only inside their mEntry null checks.
        MyPocketUtils.SuffixData suffixData =
                MyPocketUtils.getSuffixData(mEntry.getFileName());
        if (suffixData != null) {
            if (suffixData.isPhotoMyPocket) {
                mEntry.setFileType(1);
            } else if (suffixData.isMovie) {
                mEntry.setFileType(2);
            } else {
                mEntry.setFileType(3);
            }
        } else {
            mEntry.setFileType(3);
        }
    }
}
