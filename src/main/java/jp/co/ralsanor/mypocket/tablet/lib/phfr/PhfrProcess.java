/*
 * Request class for the PHFR API that parses replies with a new PhfrAtomHandler. setParseResult
 * returns the handler's PhfrEntry as it is and wraps any other Result in a new PhfrEntry through
 * setResult.
 */
package jp.co.ralsanor.mypocket.tablet.lib.phfr;

import jp.co.ralsanor.mypocket.tablet.lib.BaseProcess;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * @brief PHFRAPI リクエストクラス
 */
public class PhfrProcess extends BaseProcess<PhfrEntry> {
	public PhfrProcess(String contentUrl) {
		super(contentUrl, new PhfrAtomHandler());
	}
	
	@Override
	protected PhfrEntry createEmptyEntry() {
		return new PhfrEntry();
	}
	
	@Override
	protected PhfrEntry setParseResult(Result result) {
		if (result instanceof PhfrEntry) {
			return (PhfrEntry)result;
		}
		PhfrEntry entry = new PhfrEntry();
		entry.setResult(result);
		return entry;
	}
}
