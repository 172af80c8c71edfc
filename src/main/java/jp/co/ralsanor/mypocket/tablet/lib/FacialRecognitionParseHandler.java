/*
 * Builds a FaceList from an XML face-estimation response: the face count plus, for each face, four
 * corner coordinates and smile and baby scores. startElement opens a FaceList.Face on entering a
 * face element. characters collects the text of the count and field elements. endElement turns
 * that text into an int, stores it on the open face or on the list, and adds the face to the list
 * when its element closes. getResult hands the list back. mFaceList and mFace are shared across
 * these callbacks, so the work depends on SAX delivering start, text and end events in document
 * order.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import org.xml.sax.Attributes;

public class FacialRecognitionParseHandler extends AtomHandler {

    private static final String TAG = FacialRecognitionParseHandler.class.getSimpleName();

    /**
     * Each sequence names an element and then its ancestors, innermost first, and is passed to
     * expectElementSequence to tell which element the parser is in.
     */
    private static final String[] SEQ_ESTIMATIONRESULT_FACECOUNT = {FaceNS.T_FACECOUNT, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE = {FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_LEFTTOPX = {FaceNS.T_LEFTTOPX, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_LEFTTOPY = {FaceNS.T_LEFTTOPY, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_RIGHTTOPX = {FaceNS.T_RIGHTTOPX, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_RIGHTTOPY = {FaceNS.T_RIGHTTOPY, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_LEFTBOTTOMX = {FaceNS.T_LEFTBOTTOMX, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_LEFTBOTTOMY = {FaceNS.T_LEFTBOTTOMY, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_RIGHTBOTTOMX = {FaceNS.T_RIGHTBOTTOMX, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_RIGHTBOTTOMY = {FaceNS.T_RIGHTBOTTOMY, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_SMILESCORE = {FaceNS.T_SMILESCORE, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};
    private static final String[] SEQ_ESTIMATIONRESULT_FACE_BABYSCORE = {FaceNS.T_BABYSCORE, FaceNS.T_FACE, FaceNS.T_ESTIMATIONRESULT};

    /* package */ static final int TYPE_FACE_65281 =                    0xFF01;

    /* package */ static final int TYPE_ATOM_ERR =                      0xFFF1;

    /**
     * Every callback switches on this value and only TYPE_FACE_65281 has a case, so any other type
     * makes the handler do nothing and getResult return null.
     */
    private int mType = 0;

    /**
     * Created in startDocument and null before it; a callback that reaches it earlier throws, and
     * the catch in that callback logs the error.
     */
    private FaceList mFaceList = null;
    /**
     * Non-null only between the start and end of a face element; the field branches in endElement
     * write into it.
     */
    private FaceList.Face mFace = null;

    /**
     * コンストラクタ
     * @param type タイプ
     */
    public FacialRecognitionParseHandler(int type) {

        DebugUtil.LOG.d(TAG, "FacialRecognitionParseHandler: type=%d", type);
        mType = type;
    }

    @Override
    public void startDocument(Result result) {

        switch (mType) {
        case TYPE_FACE_65281:
            mFaceList = new FaceList();
            break;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        try {
        switch (mType) {
        case TYPE_FACE_65281:
            // Only text inside the count or a field element is buffered, and other text is
            // dropped; a SAX parser may split one value over several calls, so each piece is
            // appended to the buffer.
            if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACECOUNT)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_LEFTTOPX)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_LEFTTOPY)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_RIGHTTOPX)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_RIGHTTOPY)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_LEFTBOTTOMX)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_LEFTBOTTOMY)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_RIGHTBOTTOMX)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_RIGHTBOTTOMY)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_SMILESCORE)) {
                appendBufString(new String(ch, start, length));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_BABYSCORE)) {
                appendBufString(new String(ch, start, length));
            }
            break;
        }
        } catch (Throwable e) {
            // Any failure is logged and swallowed, so parsing goes on with the next event.
            DebugUtil.printStackTrace(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        try {
        switch (mType) {
        case TYPE_FACE_65281:
            // Closing a face moves the finished record into the list and clears mFace, so the next
            // face element starts a new one; if no face was created, nothing is added.
            if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE)) {
                if (mFace != null) {
                    mFaceList.addFace(mFace);
                    mFace = null;
                }
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACECOUNT)) {
                // Text that Integer.valueOf cannot read throws NumberFormatException; the catch
                // logs it and the count stays unset.
                mFaceList.setCount(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_LEFTTOPX)) {
                // With no open face, mFace is null and this throws NullPointerException, so the
                // value is lost to the catch.
                mFace.setLeftTopX(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_LEFTTOPY)) {
                mFace.setLeftTopY(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_RIGHTTOPX)) {
                mFace.setRightTopX(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_RIGHTTOPY)) {
                mFace.setRightTopY(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_LEFTBOTTOMX)) {
                mFace.setLeftBottomX(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_LEFTBOTTOMY)) {
                mFace.setLeftBottomY(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_RIGHTBOTTOMX)) {
                mFace.setRightBottomX(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_RIGHTBOTTOMY)) {
                mFace.setRightBottomY(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_SMILESCORE)) {
                mFace.setmSmileScore(Integer.valueOf(getBufString()));
            } else if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE_BABYSCORE)) {
                mFace.setmBabyScore(Integer.valueOf(getBufString()));
            }
            break;
        }
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        // This call sits outside the try, so the base handler sees every end tag even when storing
        // a value failed.
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // Here the base call runs before the face test, while endElement makes its tests before
        // its base call; the two orders mirror each other, so change them together.
        super.startElement(uri, localName, qName, attributes);
        try {
        switch (mType) {
        case TYPE_FACE_65281:
            if (expectElementSequence(SEQ_ESTIMATIONRESULT_FACE)) {
                // An existing face is kept, so a second face start before the matching end does
                // not drop the record being filled.
                if (mFace == null) {
                    mFace = new FaceList.Face();
                }
            }
            break;
        }
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }
    }

    @Override
    public Result getResult() {

        // For the face type this returns the shared list, which is null if startDocument never
        // ran.
        switch (mType) {
        case TYPE_FACE_65281:
            return mFaceList;
        }

        return null;
    }


    /**
     * These are the local element names of the estimation response, and the sequences above are
     * built from them.
     */
    class FaceNS {

        static final String T_ESTIMATIONRESULT = "estimationResult";
        static final String T_FACECOUNT = "faceCount";
        static final String T_FACE = "face";
        static final String T_LEFTTOPX = "leftTopX";
        static final String T_LEFTTOPY = "leftTopY";
        static final String T_RIGHTTOPX = "rightTopX";
        static final String T_RIGHTTOPY = "rightTopY";
        static final String T_LEFTBOTTOMX = "leftBottomX";
        static final String T_LEFTBOTTOMY = "leftBottomY";
        static final String T_RIGHTBOTTOMX = "rightBottomX";
        static final String T_RIGHTBOTTOMY = "rightBottomY";
        static final String T_SMILESCORE = "smileScore";
        static final String T_BABYSCORE = "babyScore";
    }
}
