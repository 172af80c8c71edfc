package jp.co.ralsanor.mypocket.backup.service.address;

import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.AtomHandler;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * アドレス帳の個別情報ハンドラ（3410形式）.
 * Builds an AddressDetail from one address entry: every non-empty sync:* child of the entry becomes a
 * basic parameter; sync:extension keeps its text (the CDATA document) as it is, for the 3410 extension
 * builder to parse; sync:address_id is the id and modified (or issued) the date.
 */
public class AtomAddressDetailBuilder extends AtomHandler {

    private static final String TAG = AtomAddressDetailBuilder.class.getSimpleName();

    private static final String T_ENTRY = "entry";
    private static final String[] SEQ_ENT_MODIFIED = {"modified", T_ENTRY};
    private static final String[] SEQ_ENT_ISSUED = {"issued", T_ENTRY};

    private final AddressDetail mDetail = new AddressDetail();
    private boolean parseError = false;

    @Override
    public void characters(char[] ch, int start, int length) {
        appendBufString(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        try {
            String name = qName.length() != 0 ? qName : localName;
            // An empty element holds no value, as in AtomAddressBuilder.
            if (getBufStringLength() == 0) {
                // nothing to keep
            } else if (name.startsWith("sync:") && expectElementSequence(new String[] {name, T_ENTRY})) {
                String val = getBufString();
                if (!"sync:extension".equals(name)) {
                    val = CommonUtils.unescapeText(val);
                }
                mDetail.putAddressBasicParam(name, val);
                if ("sync:address_id".equals(name)) {
                    mDetail.setId(val);
                }
            } else if (expectElementSequence(SEQ_ENT_MODIFIED)) {
                mDetail.setDate(getBufString());
            } else if (expectElementSequence(SEQ_ENT_ISSUED) && mDetail.getDate() == null) {
                mDetail.setDate(getBufString());
            }
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
            parseError = true;
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void endDocument() {
        if (parseError) {
            DebugUtil.LOG.d(TAG, "endDocument: parse error");
            mDetail.setStatus(10);
        }
    }

    @Override
    public Result getResult() {
        return mDetail;
    }
}
