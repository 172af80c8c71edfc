package jp.co.ralsanor.mypocket.backup.service.data;

/**
 * One error row of a sync: where it happened (platform), what was being done (proc type), the
 * name of the item and the message.
 */
public class SyncError {

    private final int mPlatform;
    private final int mProcType;
    private final String mName;
    private final String mMessage;

    public SyncError(int platform, int procType, String name, String message) {
        mPlatform = platform;
        mProcType = procType;
        mName = name;
        mMessage = message;
    }

    public int getPlatform() {
        return mPlatform;
    }

    public int getProcType() {
        return mProcType;
    }

    public String getName() {
        return mName;
    }

    public String getMessage() {
        return mMessage;
    }
}
