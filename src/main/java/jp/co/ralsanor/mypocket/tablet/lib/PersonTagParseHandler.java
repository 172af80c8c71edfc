/*
 * Builds person data from an Atom-style XML feed, read by a SAX parser, in one of several modes
 * chosen by the type code passed to the constructor. startDocument creates a PersonList or a
 * PersonInfo for that mode. startElement starts a new person at each entry and reads link
 * attributes. characters buffers the text of the elements this mode cares about. endElement turns
 * that buffered text into fields when the element closes. getResult hands back whichever object
 * this mode filled, so it is only meaningful after the document has been parsed.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Each SAX callback branches on mType, so supporting a new mode means adding a branch to
 * startDocument, startElement, characters, endElement and getResult alike.
 */
public class PersonTagParseHandler extends AtomHandler
{
    /**
     * Qualified element names, including the smart: prefix, that the sequence arrays below are
     * built from.
     */
    class PersonTagNS
    {
        static final String T_FEED = "feed";
        static final String T_ENTRY = "entry";
        static final String T_TITLE = "title";
        static final String T_LINK = "link";
        static final String T_PHOTOCOUNT = "smart:count";
        static final String T_PERSONCOUNT = "smart:face_count";
        static final String T_ISSUED = "issued";
        static final String T_MODIFIED = "modified";
        static final String T_PERSONID = "smart:face_id";
        static final String T_PERSONNAME = "smart:face_name";
        static final String T_FILEID = "smart:face_file_id";
        static final String T_FACECOORD = "smart:face_coordinates";
    }

    /**
     * Parse modes passed to the constructor. 5000 and 5002 fill a PersonList, and 5001 and 5003
     * through 5006 fill a PersonInfo. TYPE_FACE_65281 matches no branch in any callback, so
     * getResult returns null for it.
     */
    static final int TYPE_FACE_65281 = 65281;
    static final int TYPE_PERSON_5000 = 5000;
    static final int TYPE_PERSON_5001 = 5001;
    static final int TYPE_PERSON_5002 = 5002;
    static final int TYPE_PERSON_5003 = 5003;
    static final int TYPE_PERSON_5004 = 5004;
    static final int TYPE_PERSON_5005 = 5005;
    static final int TYPE_PERSON_5006 = 5006;

    /**
     * Log lines from this handler are tagged with FacialRecognitionParseHandler's simple name, not
     * this class's.
     */
    private static final String TAG = FacialRecognitionParseHandler.class.getSimpleName();

    /**
     * Each array lists an element path from the innermost element outward, so SEQ_FEED_ENT_TITLE
     * is title inside entry inside feed. These feed-rooted paths are used by the list modes 5000
     * and 5002.
     */
    private static final String[] SEQ_FEED_ENT =
        { PersonTagNS.T_ENTRY, PersonTagNS.T_FEED };
    private static final String[] SEQ_FEED_ENT_TITLE =
        { PersonTagNS.T_TITLE, PersonTagNS.T_ENTRY, PersonTagNS.T_FEED };
    private static final String[] SEQ_FEED_ENT_PHOTOCOUNT =
        { PersonTagNS.T_PHOTOCOUNT, PersonTagNS.T_ENTRY, PersonTagNS.T_FEED };
    private static final String[] SEQ_FEED_ENT_PERSONCOUNT =
        { PersonTagNS.T_PERSONCOUNT, PersonTagNS.T_ENTRY, PersonTagNS.T_FEED };
    private static final String[] SEQ_FEED_ENT_ISSUED =
        { PersonTagNS.T_ISSUED, PersonTagNS.T_ENTRY, PersonTagNS.T_FEED };
    private static final String[] SEQ_FEED_ENT_LINK =
        { PersonTagNS.T_LINK, PersonTagNS.T_ENTRY, PersonTagNS.T_FEED };
    /**
     * Entry-rooted paths without feed, used by the single-person modes 5001 and 5003 to 5006.
     */
    private static final String[] SEQ_ENT_LINK =
        { PersonTagNS.T_LINK, PersonTagNS.T_ENTRY };
    private static final String[] SEQ_ENT_TITLE =
        { PersonTagNS.T_TITLE, PersonTagNS.T_ENTRY };
    private static final String[] SEQ_ENT_PERSONID =
        { PersonTagNS.T_PERSONID, PersonTagNS.T_ENTRY };
    private static final String[] SEQ_ENT_PERSONNAME =
        { PersonTagNS.T_PERSONNAME, PersonTagNS.T_ENTRY };
    private static final String[] SEQ_ENT_ISSUED =
        { PersonTagNS.T_ISSUED, PersonTagNS.T_ENTRY };
    private static final String[] SEQ_ENT_FILEID =
        { PersonTagNS.T_FILEID, PersonTagNS.T_ENTRY };
    private static final String[] SEQ_ENT_COORD =
        { PersonTagNS.T_FACECOORD, PersonTagNS.T_ENTRY };
    private static final String[] SEQ_ENT_MODIFY =
        { PersonTagNS.T_MODIFIED, PersonTagNS.T_ENTRY };


    /**
     * Fixed by the constructor; every callback branches on it.
     */
    private int mType = 0;

    // PersonList
    private PersonList mPersonList = null;
    /**
     * The entry being built in the list modes. It is created when an entry opens, filled by its
     * child elements, and added to mPersonList and reset to null when the entry closes.
     */
    private PersonList.Person mPerson = null;

    // PersonInfo
    private PersonInfo mPersonInfo = null;

    /**
     * Only records the mode; the result objects are not created until startDocument, so getResult
     * before parsing returns null.
     */
    public PersonTagParseHandler(int type)
    {
        DebugUtil.LOG.d(TAG, "FacialRecognitionParseHandler: type=%d", type);

        mType = type;

    }

    @Override
    public void startDocument(Result result)
    {
        // Creates the result object for this mode before any element arrives; the later callbacks
        // assume it exists. An unlisted type creates nothing.
        switch (mType)
        {
        case TYPE_PERSON_5000:
        case TYPE_PERSON_5002:
            mPersonList = new PersonList();
            break;
        case TYPE_PERSON_5001:
        case TYPE_PERSON_5003:
        case TYPE_PERSON_5004:
        case TYPE_PERSON_5005:
        case TYPE_PERSON_5006:
            mPersonInfo = new PersonInfo();
            break;
        }
    }

    /**
     * Text of a wanted element may arrive in several chunks, so each chunk is appended to the
     * shared buffer, and endElement reads the joined text. Text of elements not listed for the
     * current mode is never buffered.
     */
    @Override
    public void characters(char[] ch, int start, int length)
    {
        try
        {
            // Mode 5000 keeps title, photo count, person count and issued date of each feed entry.
            if (this.mType == TYPE_PERSON_5000)
            {
                if (this.expectElementSequence(SEQ_FEED_ENT_TITLE))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_FEED_ENT_PHOTOCOUNT))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_FEED_ENT_PERSONCOUNT))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_FEED_ENT_ISSUED))
                    appendBufString(new String(ch, start, length));
            }
            else if (this.mType == TYPE_PERSON_5001)
            {
                // Mode 5001 keeps only the entry title and face id.
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_PERSONID))
                    appendBufString(new String(ch, start, length));
            }
            else if (this.mType == TYPE_PERSON_5002)
            {
                // Mode 5002 is like 5000 but has no person count.
                if (this.expectElementSequence(SEQ_FEED_ENT_TITLE))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_FEED_ENT_PHOTOCOUNT))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_FEED_ENT_ISSUED))
                    appendBufString(new String(ch, start, length));
            }
            else if (this.mType == TYPE_PERSON_5003)
            {
                // Mode 5003 adds face name and issued date to title and face id.
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_PERSONID))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_PERSONNAME))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_ISSUED))
                    appendBufString(new String(ch, start, length));
            }
            else if (this.mType == TYPE_PERSON_5004)
            {
                // Modes 5004 to 5006 keep title, file id and coordinates; 5004 adds issued, 5005
                // adds issued and modified, and 5006 adds modified only.
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_FILEID))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_COORD))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_ISSUED))
                    appendBufString(new String(ch, start, length));
            }
            else if (this.mType == TYPE_PERSON_5005)
            {
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_FILEID))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_COORD))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_ISSUED))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_MODIFY))
                    appendBufString(new String(ch, start, length));
            }
            else if (this.mType == TYPE_PERSON_5006)
            {
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_FILEID))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_COORD))
                    appendBufString(new String(ch, start, length));
                else if (this.expectElementSequence(SEQ_ENT_MODIFY))
                    appendBufString(new String(ch, start, length));
            }
        }
        catch (Throwable t)
        {
            // Any failure while buffering is logged and swallowed so that parsing continues.
            DebugUtil.printStackTrace(t);
        }
    }

    /**
     * Turns the buffered text into a field of the current result when a wanted element closes, and
     * stores a finished entry in the list modes.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
    {
        try
        {
            if (this.mType == TYPE_PERSON_5000)
            {
                // The closing entry is complete; adding it and then nulling mPerson lets the next
                // entry start a fresh Person.
                if (this.expectElementSequence(SEQ_FEED_ENT))
                {
                    if (mPerson != null)
                    {
                        mPersonList.addPerson(mPerson);
                        mPerson = null;
                    }
                }
                else if (this.expectElementSequence(SEQ_FEED_ENT_TITLE))
                {
                    // mPerson is set here because the path requires an open entry, whose start
                    // created it.
                    mPerson.setTitle(getBufString());
                }
                else if (this.expectElementSequence(SEQ_FEED_ENT_PHOTOCOUNT))
                {
                    // A count that is not a plain integer, such as "12 " with a trailing space,
                    // makes Integer.valueOf throw. The catch below logs it, and the photo count
                    // stays unset.
                    mPerson.setPhotoCount(Integer.valueOf(getBufString()));
                }
                else if (this.expectElementSequence(SEQ_FEED_ENT_PERSONCOUNT))
                {
                    mPerson.setPersonCount(Integer.valueOf(getBufString()));
                }
                else if (this.expectElementSequence(SEQ_FEED_ENT_ISSUED))
                {
                    // Dates are read by Util.getDate with the pattern yyyy-MM-dd, so "2020-03-15"
                    // is the expected form.
                    Date d = Util.getDate(getBufString(), "yyyy-MM-dd");
                    mPerson.setIssued(d);
                }
            }
            else if (this.mType == TYPE_PERSON_5001)
            {
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                {
                    mPersonInfo.setTitle(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_PERSONID))
                {
                    mPersonInfo.setFaceId(getBufString());
                }
            }
            else if (this.mType == TYPE_PERSON_5002)
            {
                // Same entry handling as mode 5000.
                if (this.expectElementSequence(SEQ_FEED_ENT))
                {
                    if (mPerson != null)
                    {
                        mPersonList.addPerson(mPerson);
                        mPerson = null;
                    }
                }
                else if (this.expectElementSequence(SEQ_FEED_ENT_TITLE))
                {
                    mPerson.setTitle(getBufString());
                }
                else if (this.expectElementSequence(SEQ_FEED_ENT_PHOTOCOUNT))
                {
                    mPerson.setPhotoCount(Integer.valueOf(getBufString()));
                }
                else if (this.expectElementSequence(SEQ_FEED_ENT_ISSUED))
                {
                    Date d = Util.getDate(getBufString(), "yyyy-MM-dd");
                    mPerson.setIssued(d);
                }
            }
            else if (this.mType == TYPE_PERSON_5003)
            {
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                {
                    mPersonInfo.setTitle(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_PERSONID))
                {
                    mPersonInfo.setFaceId(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_PERSONNAME))
                {
                    mPersonInfo.setFaceName(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_ISSUED))
                {
                    // Issued date for the single person in mode 5003, using the same date pattern
                    // as the list modes.
                    Date d = Util.getDate(getBufString(), "yyyy-MM-dd");
                    mPersonInfo.setIssued(d);
                }
            }
            else if (this.mType == TYPE_PERSON_5004)
            {
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                {
                    mPersonInfo.setTitle(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_FILEID))
                {
                    mPersonInfo.setFileId(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_COORD))
                {
                    mPersonInfo.setCoord(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_ISSUED))
                {
                    Date d = Util.getDate(getBufString(), "yyyy-MM-dd");
                    mPersonInfo.setIssued(d);
                }
            }
            else if (this.mType == TYPE_PERSON_5005)
            {
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                {
                    mPersonInfo.setTitle(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_FILEID))
                {
                    mPersonInfo.setFileId(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_COORD))
                {
                    mPersonInfo.setCoord(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_ISSUED))
                {
                    Date d = Util.getDate(getBufString(), "yyyy-MM-dd");
                    mPersonInfo.setIssued(d);
                }
                else if (this.expectElementSequence(SEQ_ENT_MODIFY))
                {
                    // Mode 5005 also reads modified with the same yyyy-MM-dd pattern.
                    Date d = Util.getDate(getBufString(), "yyyy-MM-dd");
                    mPersonInfo.setModified(d);
                }
            }
            else if (this.mType == TYPE_PERSON_5006)
            {
                if (this.expectElementSequence(SEQ_ENT_TITLE))
                {
                    mPersonInfo.setTitle(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_FILEID))
                {
                    mPersonInfo.setFileId(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_COORD))
                {
                    mPersonInfo.setCoord(getBufString());
                }
                else if (this.expectElementSequence(SEQ_ENT_MODIFY))
                {
                    Date d = Util.getDate(getBufString(), "yyyy-MM-dd");
                    mPersonInfo.setModified(d);
                }
            }
        }
        catch (Throwable t)
        {
            // Failures are logged and swallowed so one bad value does not stop the rest of the
            // document; the base call below still runs.
            DebugUtil.printStackTrace(t);
        }

        // The base class runs after the checks above, which still have to see the closing element
        // as the innermost one in their paths.
        super.endElement(uri, localName, qName);
    }

    /**
     * Creates the Person when an entry opens and reads ids and file ids from link attributes; the
     * text of elements is handled in characters and endElement instead.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        String[] arr = null;
        List<String> l = null;

        // Runs first so that the checks below see the element just opened, such as entry or link,
        // as the innermost one in their paths.
        super.startElement(uri, localName, qName, attributes);

        try
        {
            if (this.mType == TYPE_PERSON_5000)
            {
                if (this.expectElementSequence(SEQ_FEED_ENT))
                {
                    // The null check keeps the current Person if mPerson was not reset by a
                    // closing entry.
                    if (mPerson == null)
                    {
                        mPerson = new PersonList.Person();
                        mPerson.setScheme("https");
                    }
                }
                else if (this.expectElementSequence(SEQ_FEED_ENT_LINK))
                {
                    // getLink returns an array or null. Its second item is compared with link
                    // kinds such as thumbnail or photolist, and its third is the URI passed to the
                    // Util helpers.
                    arr = getLink(attributes);
                    if (arr != null)
                    {
                        if (arr[1].equalsIgnoreCase("thumbnail"))
                        {
                            mPerson.setFileId(Util.getFileIdFromUri(arr[2]));
                        }
                        else if (arr[1].equalsIgnoreCase("photolist"))
                        {
                            // Item 0 of the returned list becomes the search flag and item 1 the
                            // search key and id. A list shorter than two items throws after the
                            // flag is set, and the catch below logs it.
                            l = Util.getSearchParamsFromUri(arr[2]);
                            if (l != null)
                            {
                                mPerson.setSearchFlag(l.get(0));
                                mPerson.setSearchKey(l.get(1));
                                // the search key doubles as the person id
                                mPerson.setId(l.get(1));
                            }
                        }
                    }
                }
            }
            else if (this.mType == TYPE_PERSON_5001)
            {
            }
            else if (this.mType == TYPE_PERSON_5002)
            {
                if (this.expectElementSequence(SEQ_FEED_ENT))
                {
                    if (mPerson == null)
                    {
                        mPerson = new PersonList.Person();
                        mPerson.setScheme("https");
                        // Mode 5002 always sets search flag "9" instead of reading one from a
                        // photolist link.
                        mPerson.setSearchFlag("9");
                    }
                }
                else if (this.expectElementSequence(SEQ_FEED_ENT_LINK))
                {
                    arr = getLink(attributes);
                    if (arr != null)
                    {
                        if (arr[1].equalsIgnoreCase("thumbnail"))
                        {
                            mPerson.setFileId(Util.getFileIdFromUri(arr[2]));
                        }
                        else
                        {
                            // Any link that is not a thumbnail supplies the face id, which is used
                            // as both id and search key.
                            mPerson.setId(Util.getFaceIdFromUri(arr[2]));
                            mPerson.setSearchKey(Util.getFaceIdFromUri(arr[2]));
                        }
                    }
                }
            }
            else if (this.mType == TYPE_PERSON_5003)
            {
                // Mode 5003 takes its id from item 1 of a photolist link's search parameters;
                // other link kinds are ignored.
                if (this.expectElementSequence(SEQ_ENT_LINK))
                {
                    arr = getLink(attributes);
                    if (arr != null)
                    {
                        if (arr[1].equalsIgnoreCase("photolist"))
                        {
                            l = Util.getSearchParamsFromUri(arr[2]);
                            if (l != null)
                            {
                                // the search key is the person id
                                mPersonInfo.setId(l.get(1));
                            }
                        }
                    }
                }
            }
            else if (this.mType == TYPE_PERSON_5004 || this.mType == TYPE_PERSON_5005)
            {
                // In modes 5004 and 5005 every link under entry sets the id from its URI, so a
                // later link overwrites an earlier one. Mode 5006 never sets an id here.
                if (this.expectElementSequence(SEQ_ENT_LINK))
                {
                    arr = getLink(attributes);
                    if (arr != null)
                    {
                        mPersonInfo.setId(Util.getFaceIdFromUri(arr[2]));
                    }
                }
            }
        }
        catch (Throwable t)
        {
            DebugUtil.printStackTrace(t);
        }
    }

    /**
     * Returns the object this mode filled: the PersonList for 5000 and 5002, the PersonInfo for
     * 5001 and 5003 to 5006, and null for any other type.
     */
    @Override
    public Result getResult()
    {
        Result result = null;

        if (this.mType == TYPE_PERSON_5000 || this.mType == TYPE_PERSON_5002)
            result = mPersonList;
        else if (this.mType == TYPE_PERSON_5001 || this.mType == TYPE_PERSON_5003
                || this.mType == TYPE_PERSON_5004 || this.mType == TYPE_PERSON_5005 || this.mType == TYPE_PERSON_5006)
            result = mPersonInfo;
        else
            result = null;

        return result;
    }

}
