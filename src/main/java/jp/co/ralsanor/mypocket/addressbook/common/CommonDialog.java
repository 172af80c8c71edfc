/*
 * Drives the sync progress UI and its error reporting through static shared state.
 * createSyncDialog or syncReceiver builds a SyncProgressWindow held in mWindow, the
 * mShowSyncDialog flag decides whether it is visible, and progress broadcasts update it through
 * notifyProgressWindow. A finish broadcast dismisses the window and parks a Result in mResult.
 * resumeSyncErrorHandle later consumes that result once and turns it into an ErrorWindow, a
 * ConfirmWindow or a return to the Main screen. startSync runs the backup manager's sync off the
 * UI thread, while ProgressWindow, ErrorWindow and ConfirmWindow are dialog wrappers that swallow
 * the search key and log rather than throw when show or dismiss fails.
 */
package jp.co.ralsanor.mypocket.addressbook.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.addressbook.ui.init.InitStartSetting;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.home.Main;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;

/**
 * dialog class
 *
 */
public class CommonDialog {
    private static final String TAG = "CommonDialog";

    /**
     * Single progress window shared by every caller; null means none exists. It is replaced on
     * each createSyncDialog and cleared by dissmissSyncDialog, the cancel button,
     * resumeSyncErrorHandle and a finish broadcast, but not by the back key.
     */
    private static SyncProgressWindow mWindow = null;
    /**
     * Sync outcome parked by a finish broadcast, or by the two-argument resumeSyncErrorHandle when
     * nothing is pending, until resumeSyncErrorHandle consumes it; null means no outcome is
     * waiting.
     */
    private static Result mResult = null;
    /**
     * Whether the user wants to see the progress window. resumeSyncDialog shows the window only
     * while this is true; showSyncDialog sets it, and the back key, the cancel button and every
     * dismissal path clear it.
     */
    static boolean mShowSyncDialog = false;

    /**
     * 同期ダイアログ生成
     */
    public static void createSyncDialog (final Context context, final MyPocketService service, final DialogInterface.OnClickListener listener) {
        // Builds a new progress window but does not show it. The wrapped listener runs when the
        // window's button is pressed: it first asks the backup manager to cancel the running sync,
        // then forwards to the caller's listener, and finally clears the shared window and flag so
        // the next broadcast or resume creates a fresh one. service and listener may each be null,
        // in which case the matching step is skipped.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (service != null) {
                    service.getBackupManager().cancelSync();
                }
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                mWindow = null;
                mShowSyncDialog = false;
            }
        };
        // Overwrites mWindow without dismissing an earlier window; resumeSyncDialog dismisses the
        // old one itself before calling here.
        mWindow = new SyncProgressWindow(context, clickListener);
    }

    /**
     * 同期ダイアログ非表示
     */
    public static void dissmissSyncDialog () {
        // No-op when no window exists; otherwise hides it and resets both pieces of shared state
        // so a later start or progress broadcast builds a new window.
        if (mWindow != null) {
            mWindow.dismiss();
            mWindow = null;
            mShowSyncDialog = false;
            DebugUtil.LOG.v(TAG, "dissmissSyncDialog: mWindow.dismiss()");
        }
    }

    /**
     * 同期ダイアログ再表示
     * @param context
     */
    public static boolean resumeSyncDialog(Context context, Intent intent, final MyPocketService service, DialogInterface.OnClickListener listener) {
        // Returns false only when no window existed and intent was null, so none could be created;
        // every path that ends with a window returns true.
        boolean result = true;
        DebugUtil.LOG.d(TAG, "resumeSyncDialog: A=%s B=%s", (mWindow == null), (intent != null));
        // A window is created here only when an intent is supplied; with a null intent an existing
        // window is merely reattached or re-shown.
        if (mWindow == null && intent != null) {
            //進捗ウィンドウ作成
            createSyncDialog(context, service, listener);
        }
        if (mWindow != null) {
            // Compared by identity: a window built on an earlier Activity instance cannot be shown
            // on the current one, so it is dismissed and rebuilt on the new context, losing the
            // phase and progress it had displayed.
            if (mWindow.getContext() != context) {
                //進捗ウィンドウのコンテキストが異なる場合は再生成
                mWindow.dismiss();
                createSyncDialog(context, service, listener);
                DebugUtil.LOG.v(TAG, "resumeSyncDialog: recreate mWindow");
            }
            // Visibility follows mShowSyncDialog, so a window the user hid with the back key stays
            // hidden here while it keeps receiving progress.
            if(mShowSyncDialog) {
                mWindow.show();
            }
            DebugUtil.LOG.v(TAG, "resumeSyncDialog: mWindow.show()");
            // Replays the progress carried in the intent with resume set, which forces the
            // percentage to refresh even during a network-wait phase.
            if (intent != null) {
                notifyProgressWindow(context, intent, true);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 同期エラーハンドル
     * @param status
     * @param errorCode
     * @param errorMessage
     * @param networkStatus
     */
    private static void errorSyncHandle(final Context context, int status, String errorCode, String errorMessage, int httpStatusCode, int networkStatus) {
        DebugUtil.LOG.v(TAG, "errorSyncHandle(%s)", errorMessage);
        // Status 1 produces no UI at all and status 4 returns to the Main screen; every other
        // status, including values not tested below, ends in either the ConfirmWindow for 8 or an
        // ErrorWindow.
        if (status == 1) {
            //中断エラー時 何もしない
        } else if (status == 4) {
            //ログアウト時
            //ログイン画面に戻る
            Intent intent = new Intent(context, Main.class);
            // CLEAR_TOP removes the activities above an existing Main instance and the extra is
            // handed to it; context must be an Activity because it is cast and finished right
            // after.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("param_result_del_flg", true);
            context.startActivity(intent);
            ((Activity)context).finish();
        } else {
            // Message selection: status 2 picks E02 when networkStatus is 2 and E01 otherwise;
            // status 3 keeps the server's message only for HTTP 400 and uses E01 for any other
            // code; statuses 6, 7 and 8 swap in a fixed message and blank the error code, so for 6
            // and 7 the error window shows no code line.
            if (status == 2) {
                //ネットワークエラー
                if (networkStatus == 2) {
                    errorMessage = context.getString(R.string.addressbook_E02);
                } else {
                    errorMessage = context.getString(R.string.addressbook_E01);
                }
            } else if (status == 3) {
                //HTTPサーバーエラー
                if (httpStatusCode == 400) {
                } else {
                    errorMessage = context.getString(R.string.addressbook_E01);
                }
            } else if (status == 6) {
                //復元失敗
                errorCode = "";
                errorMessage = context.getString(R.string.addressbook_E03);
            } else if (status == 8) {
                //復元失敗
                errorCode = "";
                errorMessage = context.getString(R.string.addressbook_E06);
            } else if (status == 7) {
                //復元失敗
                errorCode = "";
                errorMessage = context.getString(R.string.addressbook_E05);
            }
            // Status 8 asks a yes/no question instead of reporting an error. Only YES acts,
            // opening InitStartSetting with param_reset_addr_book set, while NO or the back key
            // just close the dialog.
            if (status == 8) {
                //ログインロック
                ConfirmWindow cw = new ConfirmWindow(context, context.getString(R.string.D25));
                cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                    @Override
                    public void confirm(Boolean result) {
                        if (result) {
                            //YESが押された
                            Intent intent = new Intent();
                            intent.putExtra("param_reset_addr_book", true);
                            intent.setClass(context, InitStartSetting.class);
                            context.startActivity(intent);
                        }
                    }
                });
                cw.show();
            } else {
                // 同期エラーアラート
                ErrorWindow dialog = new ErrorWindow(context, errorCode, errorMessage);
                dialog.setOnDissmissListener(new ErrorWindow.OnDissmissListener() {
                    @Override
                    public void onDissmiss() {
                        SessionManager sm = SessionManager.getInstance();
                        if (sm.isLogIn() == false) {
                            //ログアウト時
                            //ログイン画面に戻る
                            Intent intent = new Intent(context, Main.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("param_result_del_flg", true);
                            context.startActivity(intent);
                            ((Activity)context).finish();
                        }
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * 同期失敗ハンドル関数
     * @param context
     */
    public static int resumeSyncErrorHandle(final Context context) {
        // Always returns 0.
        int result = 0;
        // mResult is cleared before handling, so a second call does not show the same error twice.
        if (mResult != null) {
            DebugUtil.LOG.v(TAG, "resumeSyncErrorHandle(%s)", mResult.getErrorMessage());
            int status = mResult.getStatus();
            String errorCode = mResult.getErrorCode();
            String errorMessage = mResult.getErrorMessage();
            int httpStatusCode = mResult.getHttpStatusCode();
            int networkStatus = mResult.getNetworkStatus();
            mResult = null;

            errorSyncHandle(context, status, errorCode, errorMessage, httpStatusCode, networkStatus);
        }
        // Runs whether or not a result was pending, so no progress window remains after any call.
        if (mWindow != null) {
            mWindow.dismiss();
            mWindow = null;
            mShowSyncDialog = false;
        }
        return result;
    }
    /**
     * 同期失敗ハンドル関数
     * @param context
     * @param result
     */
    public static int resumeSyncErrorHandle(Context context, Result result) {
        // A result already parked by a finish broadcast wins over the one passed in; the argument
        // is used only when nothing is pending, and a null argument just handles whatever is
        // pending.
        if (result != null) {
            if (mResult == null) {
                mResult = result;
            }
        }
        return resumeSyncErrorHandle(context);
    }

    /**
     * 同期レシーバーの処理
     */
    public static void syncReceiver(Intent intent, Context context, final MyPocketService service, DialogInterface.OnClickListener listener) {
        // Dispatches on the three sync broadcast actions and ignores any other; the intent's
        // action must not be null because equals is called on it.
        String action = intent.getAction();

        if (action.equals(CommonConstants.BC_SYNC_START)) {
            // On start, a window is built only if none exists, then resumeSyncDialog with a null
            // intent shows it if the user wants it visible. The null service and listener are
            // never used there, because the window was just created on this same context and is
            // not recreated.
            if (mWindow == null) {
                //進捗ウィンドウ作成
                createSyncDialog(context, service, listener);
                //進捗ウィンドウ再表示
                resumeSyncDialog(context, null, null, null);
            }
        } else if (action.equals(CommonConstants.BC_SYNC_FINISH)) {
            //同期終了
            if (intent.hasExtra("param_result_status")) {
                // A finish broadcast without a status extra leaves the window and any pending
                // result untouched; with one, the window is torn down first so only the result
                // remains for resumeSyncErrorHandle.
                if (mWindow != null) {
                    //進捗ウィンドウ破棄
                    mWindow.dismiss();
                    mWindow = null;
                    mShowSyncDialog = false;
                }
                //結果を保持
                int status = intent.getIntExtra("param_result_status", -1);
                int nwStatus = intent.getIntExtra("param_result_nw_status", -1);
                String errorCode = intent.getStringExtra("param_result_error_code");
                String errorMsg = intent.getStringExtra("param_result_error_msg");
                int httpStatusCode = intent.getIntExtra("param_result_http_code", -1);
                Result result = new Result();
                result.setStatus(status);
                result.setNetworkStatus(nwStatus);
                result.setErrorCode((errorCode != null) ? errorCode : "");
                result.setErrorMessage((errorMsg != null) ? errorMsg : "");
                result.setHttpStatusCode(httpStatusCode);

                mResult = result;
            }
        } else if (action.equals(CommonConstants.BC_SYNC_PROGRESS)) {
            //同期進捗
            if (mWindow == null) {
                //進捗ウィンドウ作成
                createSyncDialog(context, service, listener);
                //進捗ウィンドウ再表示
                resumeSyncDialog(context, null, null, null);
            }
            // Like the start action, progress builds the window on demand, so one exists even if
            // the start broadcast was missed; counts are then applied without resume, which leaves
            // the percentage untouched during network-wait phases.
            if (mWindow != null) {
                notifyProgressWindow(context, intent, false);
            }
        }
    }

    /**
     * 進捗を更新
     * @param context
     * @param intent
     */
    private static void notifyProgressWindow(Context context, Intent intent, boolean resume) {
        // -1 marks a missing extra, and the window is updated only when phase, current and all are
        // all present. Callers must make sure mWindow is non-null.
        int phase = intent.getIntExtra("param_phase", -1);
        int current = intent.getIntExtra("param_current_num", -1);
        int all = intent.getIntExtra("param_all_num", -1);
        if (phase != -1 && current != -1 && all != -1) {
            mWindow.notifyProgress(context, phase, current, all, resume);
        }
    }

    /**
     * 同期開始
     */
    public static void startSync(final MyPocketService service, final int type) {
        // Does nothing when service is null. The sync runs on AsyncTask's thread-pool executor
        // rather than the default serial one, so it is not queued behind other AsyncTasks.
        if (service != null) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> () {

                @Override
                protected Void doInBackground(Void... params) {
                    service.getBackupManager().sync(type);
                    return null;
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 同期進捗ダイアログボックスを表示
     */
    public static void showSyncDialog() {
        // The flag is set even when no window exists yet, so a window created later by a start or
        // progress broadcast is shown as soon as resumeSyncDialog runs.
        mShowSyncDialog = true;
        if (mWindow != null) {
            mWindow.show();
        }
    }

    /**
     * 同期進捗ダイアログ(ProgressDialog)
     *
     */
    public static class SyncProgressWindow {

        /**
         * Built once in the constructor; titles and the views below are updated in place for each
         * progress report.
         */
        private AlertDialog mProgressDialog;
        private ProgressBar mProgressBar;
        private TextView mPhaseText;
        private TextView mProcNumText;
        private TextView mProgressText;
        private Context mContext;
        /**
         * Last phase whose title and text were applied; it starts at 0, so the first report whose
         * phase is not 0 sets them.
         */
        private int mLastPhase = 0;

        /**
         * Format strings read once: mFormatProg takes the percentage, mFormatProc takes the
         * current and total counts.
         */
        private String mFormatProg;
        private String mFormatProc;
        private DialogInterface.OnClickListener mListener = null;

        /**
         * SyncProgressWindowコンストラクタ
         * @param context
         */
        public SyncProgressWindow(Context context, DialogInterface.OnClickListener listener) {
            mFormatProg = context.getString(R.string.addressbook_S04);
            mFormatProc = context.getString(R.string.addressbook_S05);
            // mListener must be assigned before onCreateDialog, because the positive button
            // captures the listener value at build time; assigning it afterwards would leave the
            // button without the cancel behaviour.
            mListener = listener;

            setContext(context);

            onCreateDialog(context);
        }

        private void setContext (Context context) {
            this.mContext = context;
        }

        /**
         * Exposes the creation context so resumeSyncDialog can detect a window built for another
         * Activity.
         */
        public Context getContext () {
            return this.mContext;
        }

        private void onCreateDialog (Context context) {

            // アラートダイアログ生成
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // アラートダイアログ レイアウト
            LayoutInflater inflater = LayoutInflater.from(context);
            final View inputView = inflater.inflate(R.layout.addressbook_progress_dialog, null);

            alertDialogBuilder.setView(inputView);

            // 画面の対応付け
            mProgressBar = (ProgressBar)inputView.findViewById(R.id.addressbook_progressBar_sync);
            mPhaseText = (TextView) inputView.findViewById(R.id.addressbook_textView_phase);
            mProcNumText = (TextView) inputView.findViewById(R.id.addressbook_textView_procNum);
            mProgressText = (TextView) inputView.findViewById(R.id.addressbook_textView_progress);

            // 初期化
            // プログレス
            mProgressBar.setProgress(0);
            // フェーズ
            mPhaseText.setText("");
            // 処理数
            mProcNumText.setText(context.getString(R.string.addressbook_S02));
            // 進捗
            mProgressText.setText("");

            // タイトル
            alertDialogBuilder.setTitle(context.getString(R.string.addressbook_D15));
            // ボタン
            alertDialogBuilder.setPositiveButton(context.getString(R.string.addressbook_B20), mListener);
            // Not cancelable, so outside touches do nothing and the back key is handled by the key
            // listener below, which hides the window without cancelling the sync.
            alertDialogBuilder.setCancelable(false);
            //戻るキーが押された場合にダイアログを非表示にする
            alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener () {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The listener is called for key down and key up events alike; the action is
                    // logged to tell them apart.
                    DebugUtil.LOG.d(TAG, "onKey: keyCode=%d action=%d", keyCode, ((event == null) ? -1 : event.getAction()));
                    boolean result = false;
                    // The search key is consumed so it cannot act on the screen behind the dialog.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {

                        result = true;
                    }
                    else  if (keyCode == KeyEvent.KEYCODE_BACK) {
                        //見えない
                        dismiss();
                        // Back only hides the dialog and clears the shared flag; mWindow stays
                        // set, so later progress broadcasts still update it and showSyncDialog can
                        // bring it back. Repeated calls for down and up are harmless because
                        // dismiss checks isShowing.
                        mShowSyncDialog = false;
                        result = true;
                    }
                    return result;
                }
            });

            // ダイアログボックス
            mProgressDialog = alertDialogBuilder.create();
        }

        /**
         * 進捗報告
         * @param context
         * @param phase
         * @param currentNum
         * @param allNum
         */
        private void notifyProgress (Context context, int phase, int currentNum, int allNum, boolean resume) {
            // Title and phase text change only when the phase differs from the previous report;
            // address phases use title D151 and file phases use D152. A phase matching none of the
            // constants leaves both unchanged but is still remembered.
            if (mLastPhase != phase) {
                if (phase == CommonConstants.SYNC_PHASE_ADDRESS_PREPARE) {
                    mProgressDialog.setTitle(R.string.addressbook_D151);
                    //復元 ローカル追加中.....
                    mPhaseText.setText(context.getString(R.string.addressbook_S08));
                } else if (phase == CommonConstants.SYNC_PHASE_ADDRESS_EXECUTE) {
                    mProgressDialog.setTitle(R.string.addressbook_D151);
                    //復元 ローカル更新中.....
                    mPhaseText.setText(context.getString(R.string.addressbook_S10));
                } else if (phase == CommonConstants.SYNC_PHASE_ADDRESS_SHIFT) {
                    mProgressDialog.setTitle(R.string.addressbook_D151);
                    //復元 ローカル削除中.....
                    mPhaseText.setText(context.getString(R.string.addressbook_S11));
                } else if (phase == CommonConstants.SYNC_PHASE_ADDRESS_NW_WAIT) {
                    mProgressDialog.setTitle(R.string.addressbook_D151);
                    //復元中 ...
                    mPhaseText.setText(context.getString(R.string.addressbook_S12));
                } else if (phase == CommonConstants.SYNC_PHASE_FILE_PREPARE) {
                    mProgressDialog.setTitle(R.string.addressbook_D152);
                    //バックアップ サーバー追加中.....
                    mPhaseText.setText(context.getString(R.string.addressbook_S08));
                } else if (phase == CommonConstants.SYNC_PHASE_FILE_EXECUTE) {
                    mProgressDialog.setTitle(R.string.addressbook_D152);
                    //バックアップ サーバー更新中.....
                    mPhaseText.setText(context.getString(R.string.addressbook_S10));
                } else if (phase == CommonConstants.SYNC_PHASE_FILE_NW_WAIT) {
                    mProgressDialog.setTitle(R.string.addressbook_D152);
                    //バックアップ中 ...
                    mPhaseText.setText(context.getString(R.string.addressbook_S12));
                }
                mLastPhase = phase;
            }
            // && binds tighter than ||, so this reads resume || (phase is neither network-wait
            // phase): a live report during a network wait keeps the previous percentage, while a
            // resumed one always refreshes it.
            if (resume
             || (phase != CommonConstants.SYNC_PHASE_ADDRESS_NW_WAIT)
             && (phase != CommonConstants.SYNC_PHASE_FILE_NW_WAIT)) {
                // The division is integer arithmetic done before the cast: currentNum 45 and
                // allNum 120 give 4500 / 120 = 37, so the fraction is dropped before it reaches
                // the double and the bar shows 37.
                double ratio = (currentNum * 100) / allNum;
                int progress = (int)ratio;
                // プログレス
                mProgressBar.setProgress(progress);
                // mProcNumText, which starts out as addressbook_S02, now shows the percentage
                // through mFormatProg.
                mProcNumText.setText(String.format(mFormatProg, progress));
            }
            //処理数
            if (phase == CommonConstants.SYNC_PHASE_ADDRESS_PREPARE
             || phase == CommonConstants.SYNC_PHASE_FILE_PREPARE) {
                // Prepare phases clear the count text, network-wait phases leave whatever it last
                // showed, and all other phases print currentNum and allNum, for example 45 and
                // 120, through mFormatProc.
                mProgressText.setText("");
            } else if (phase == CommonConstants.SYNC_PHASE_ADDRESS_NW_WAIT
                    || phase == CommonConstants.SYNC_PHASE_FILE_NW_WAIT) {
                // 同期処理中
            } else {
                mProgressText.setText(String.format(mFormatProc, currentNum, allNum));
            }
        }

        /**
         * プログレスダイアログ表示
         */
        private void show () {
            // Any Throwable is logged and swallowed, so showing after the owning Activity's window
            // has gone does not crash the caller.
            try {
                mProgressDialog.show();
            } catch (Throwable e) {
                DebugUtil.LOG.w(e, TAG);
            }
        }

        /**
         * プログレスダイアログ非表示
         */
        final  void dismiss () {
            // Dismisses only a showing dialog, so repeated calls do nothing; failures are logged
            // as in show.
            if (mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Throwable e) {
                    DebugUtil.LOG.w(e, TAG);
                }
            }
        }
    }
    /**
     * プログレスダイアログ
     *
     */
    public static class ProgressWindow {

        /**
         * Full-screen themed dialog created once in the constructor.
         */
        private CustomProgressDialog mProgressDialog;

        /**
         * Inner rather than static, so it can only be created through a ProgressWindow instance,
         * as onCreateDialog does.
         */
        public class CustomProgressDialog extends Dialog {


            protected CustomProgressDialog(Context context) {

                // The addressbook_ProgressDialog_Theme style is applied when the Dialog is
                // constructed.
                super(context, R.style.addressbook_ProgressDialog_Theme);
            }

        }

        /**
         * ProgressWindowコンストラクタ
         * @param context
         */
        public ProgressWindow(Context context) {
            onCreateDialog(context);
        }

        /**
         * プログレスダイアログ作成処理
         * @param context
         */
        private void onCreateDialog (Context context) {
            // アラートダイアログ レイアウト
            LayoutInflater inflater = LayoutInflater.from(context);
            final LinearLayout inputView = (LinearLayout) inflater.inflate(R.layout.addressbook_progress_window, null);

            // ダイアログボックス
            mProgressDialog = new CustomProgressDialog(context);
            mProgressDialog.setContentView(inputView);
            Window win = mProgressDialog.getWindow();
            // Stretches the dialog window to match the parent in both directions, so the progress
            // layout covers the whole screen.
            win.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Starts non-cancelable; a caller that wants the back key to close it calls
            // setCancelable(true), and the listener given to setOnCancelListener then runs on
            // cancel.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener () {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    DebugUtil.LOG.d(TAG, "onKey: keyCode=%d action=%d", keyCode, ((event == null) ? -1 : event.getAction()));
                    boolean result = false;
                    // Only the search key is consumed; the back key falls through to the dialog's
                    // own cancel handling, which setCancelable controls.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        result = true;
                    }
                    return result;
                }
            });
        }

        /**
         *　キャンセルが押された場合の処理
         */
        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mProgressDialog.setOnCancelListener(listener);
        }

        /**
         * バックボタンを押した場合の処理
         */
        public void setCancelable (boolean flag) {
            mProgressDialog.setCancelable(flag);
        }

        /**
         * プログレスダイアログ表示
         */
        public void show () {
            try {
                mProgressDialog.show();
            } catch (Throwable e) {
                DebugUtil.LOG.w(e, TAG);
            }
        }

        /**
         * プログレスダイアログ非表示
         */
        public void dismiss () {
            if (mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Throwable e) {
                    DebugUtil.LOG.w(e, TAG);
                }
            }
        }

        /**
         * 表示中か否か
         */
        public boolean isShowing () {
            // A null dialog counts as not showing.
            return (mProgressDialog != null) ? mProgressDialog.isShowing() : false;
        }
    }

    /**
     * エラーウィンドウ
     *
     */
    public static class ErrorWindow {
        /**
         * Read when the dialog is dismissed rather than when it is built, so it may be set after
         * construction, before or after show.
         */
        OnDissmissListener mOnDissmissListener;
        AlertDialog mAlertDialog;

        public interface OnDissmissListener {
            public void onDissmiss ();
        }

        /**
         * コンストラクタ
         * @param context
         * @param errorCode
         * @param message
         */
        public ErrorWindow (Context context, String errorCode, String message) {
            onCreateDialog(context, errorCode, message);
        }

        /**
         * OnDissmissListner登録
         * @param l
         */
        public void setOnDissmissListener (OnDissmissListener l) {
            mOnDissmissListener = l;
        }

        /**
         * ダイアログボックス生成
         * @param context
         * @param errorCode
         * @param message
         */
        private void onCreateDialog (Context context, String errorCode, String message) {
            // ダイアログレイアウト
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.addressbook_error_window, null);
            // The minimum size is a quarter of the height and width from CommonUtils for this
            // context, so a short message still gets a visible box.
            layout.setMinimumHeight (CommonUtils.getHeight(context)/4);
            layout.setMinimumWidth (CommonUtils.getWidth(context)/4);
            // エラーコード
            TextView code = (TextView) layout.findViewById(R.id.addressbook_textview_error_window_code);
            // The code line is filled only for a non-empty errorCode; otherwise the text view
            // keeps whatever the layout defines.
            if (errorCode != null && errorCode.length() != 0) {
                code.setText(String.format(context.getString(R.string.addressbook_E99), errorCode));
            }
            // メッセージ
            TextView msg = (TextView) layout.findViewById(R.id.addressbook_textview_error_window_message);
            msg.setText(message);
            // OKボタン
            Button buttonOk = (Button)layout.findViewById(R.id.addressbook_button_error_window_ok);
            buttonOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Dismissing through the button fires the dismiss listener below; the
                        // dialog stays cancelable, so the back key reaches the same listener.
                        mAlertDialog.dismiss();
                    } catch (Throwable e) {
                        DebugUtil.LOG.w(e, TAG);
                    }
                }
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(layout);

            // ダイアログボックス生成
            mAlertDialog = alertDialogBuilder.create();
            // Forwarding through the field lets the callback change after construction; a null
            // field means dismissal only closes the dialog.
            mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mOnDissmissListener != null) {
                        mOnDissmissListener.onDissmiss();
                    }
                }
            });
            mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener () {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    DebugUtil.LOG.d(TAG, "onKey: keyCode=%d action=%d", keyCode, ((event == null) ? -1 : event.getAction()));
                    boolean result = false;
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {

                        result = true;
                    }
                    return result;
                }
            });
        }

        /**
         * ダイアログボックス表示
         */
        public void show () {
            try {
                mAlertDialog.show();
            } catch (Throwable e) {
                DebugUtil.LOG.w(e, TAG);
            }
        }
    }

    /**
     * コンファームウィンドウ
     *
     */
    public static class ConfirmWindow {
        /**
         * Read at each button click or back press; null means the dialog only closes.
         */
        OnConfirmListener mOnConfirmListener;
        AlertDialog mAlertDialog;
        private Button mButtonYes;
        private Button mButtonNo;

        public interface OnConfirmListener {
            /**
             * @param result
             */
            public void confirm (Boolean result);
        }

        /**
         * コンストラクタ
         * @param context
         * @param message
         */
        public ConfirmWindow (Context context, String message) {
            // Passes an empty error code, so the code text view keeps the text the layout defines.
            onCreateDialog(context, "", message);
        }

        /**
         * コンストラクタ
         * @param context
         * @param errorCode
         * @param message
         */
        public ConfirmWindow (Context context, String errorCode, String message) {
            onCreateDialog(context, errorCode, message);
        }

        /**
         * OnConfirmListner登録
         * @param l
         */
        public void setOnConfirmListener (OnConfirmListener l) {
            mOnConfirmListener = l;
        }

        /**
         * YESボタンラベル設定
         * @param label
         */
        public void setYesButtonLabel (String label) {
            // The button view is updated in place, so labels can be changed at any time after
            // construction, before or after show.
            if (mButtonYes != null) {
                mButtonYes.setText(label);
            }
        }

        /**
         * NOボタンラベル設定
         * @param label
         */
        public void setNoButtonLabel (String label) {
            if (mButtonNo != null) {
                mButtonNo.setText(label);
            }
        }

        /**
         * ダイアログボックス生成
         * @param context
         * @param errorCode
         * @param message
         */
        private void onCreateDialog (Context context, String errorCode, String message) {
            // ダイアログレイアウト
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.addressbook_confirm_window, null);
            layout.setMinimumHeight (CommonUtils.getHeight(context)/4);
            layout.setMinimumWidth (CommonUtils.getWidth(context)/4);

            // メッセージ
            TextView msg = (TextView) layout.findViewById(R.id.addressbook_textview_confirm_window_message);
            msg.setText(message);
            // エラーコード
            TextView code = (TextView) layout.findViewById(R.id.addressbook_textview_confirm_window_code);
            if (errorCode != null && errorCode.length() != 0) {
                code.setText(String.format(context.getString(R.string.addressbook_E99), errorCode));
            }

            // The buttons are stored so the label setters can reach them. mOnClickListener and
            // mOnKeyListener are field initializers, which run before this constructor body, so
            // they are already non-null here even though they are declared further down.
            mButtonYes = (Button)layout.findViewById(R.id.addressbook_button_confirm_window_yes);
            mButtonNo = (Button)layout.findViewById(R.id.addressbook_button_confirm_window_no);
            mButtonYes.setOnClickListener(mOnClickListener);
            mButtonNo.setOnClickListener(mOnClickListener);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(layout);

            // ダイアログボックス生成
            mAlertDialog = alertDialogBuilder.create();
            // Not cancelable, so outside touches are ignored and the back key is left to
            // mOnKeyListener, which reports it as a NO.
            mAlertDialog.setCancelable(false);
            mAlertDialog.setOnKeyListener(mOnKeyListener);
        }

        /**
         * ダイアログボックス表示
         */
        public void show () {
            try {
                mAlertDialog.show();
            } catch (Throwable e) {
                DebugUtil.LOG.w(e, TAG);
            }
        }

        /**
         * ダイアログボックス非表示
         */
        public void dismiss () {
            // Unlike the other wrappers' dismiss, this one does not check isShowing first; any
            // failure is logged.
            try {
                mAlertDialog.dismiss();
            } catch (Throwable e) {
                DebugUtil.LOG.w(e, TAG);
            }
        }

        /**
         * 表示中か否か
         */
        public boolean isShowing () {
            return  (mAlertDialog == null) ? false : mAlertDialog.isShowing();
        }

        /**
         * キー処理
         */
        private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener () {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // Search is consumed on both events, while back reacts only to the down event, so
                // the listener hears a single false and the dismiss runs once per press.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    result = true;
                }
                else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        //BACKキーはキャンセル扱い
                        result = true;

                        // Reports the cancel before closing, the same order as a NO click.
                        if (mOnConfirmListener != null) {
                            //キャンセルをコールする
                            mOnConfirmListener.confirm(false);
                        }
                        try {
                            mAlertDialog.dismiss();
                        } catch (Throwable e) {
                            DebugUtil.LOG.w(e, TAG);
                        }
                        break;
                    default:
                        break;
                    }
                }
                return result;
            }
        };

        /**
         * ボタン処理リスナー
         */
        private android.view.View.OnClickListener mOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Buttons are told apart by view id: yes reports true, no reports false and any
                // other id reports nothing; the dialog is closed in every case, even when no
                // listener is set.
                if (mOnConfirmListener != null) {
                    switch (v.getId()) {
                    case R.id.addressbook_button_confirm_window_yes:
                        mOnConfirmListener.confirm(true);
                        break;
                    case R.id.addressbook_button_confirm_window_no:
                        mOnConfirmListener.confirm(false);
                        break;
                    default:
                        break;
                    }
                }
                try {
                    mAlertDialog.dismiss();
                } catch (Throwable e) {
                    DebugUtil.LOG.w(e, TAG);
                }
            }
        };
    }
}
