package jp.co.ralsanor.mypocket.backup.service.file;

import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * Carries a failed Result out of a backup step: either the failed request's Result or a new one
 * with the given status.
 */
public class ResultException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Result mResult;

    public ResultException(int status) {
        mResult = new Result();
        mResult.setStatus(status);
    }

    public ResultException(Result result) {
        mResult = result;
    }

    public Result getResult() {
        return mResult;
    }
}
