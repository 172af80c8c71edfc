/*
 * Connects BaseProcess to DiskShare Atom parsing by giving it a new DiskShareAtomHandler, and
 * turns parse results into DiskShareEntry objects.
 */
package jp.co.ralsanor.mypocket.tablet.lib.diskshare;

import jp.co.ralsanor.mypocket.tablet.lib.BaseProcess;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class DiskShareProcess extends BaseProcess<DiskShareEntry> {

	public DiskShareProcess(String baseUri) {
		super(baseUri, new DiskShareAtomHandler());
	}

	@Override
	public DiskShareEntry createEmptyEntry() {
		return new DiskShareEntry();
	}

	@Override
	protected DiskShareEntry setParseResult(Result result) {
		// A parsed DiskShareEntry is returned as it is; any other Result is wrapped in a fresh
		// entry through setResult.
		if (result instanceof DiskShareEntry) {
			return (DiskShareEntry) result;
		}

		final DiskShareEntry ret = new DiskShareEntry();
		ret.setResult(result);
		return ret;
	}
}
