/*
 * Builds the app's reusable dialogs as static nested classes that share only the TAG used for
 * logging. The error, confirm and delete-confirm windows inflate a layout and set its minimum size
 * to a quarter of the CommonUtils width and height. Their buttons report a result to an optional
 * listener and then dismiss the AlertDialog. The picker subclasses switch off the parent dialogs'
 * change handling, and ProgressWindow wraps a themed full-size Dialog. LocationWindow runs a
 * location task once, can show a cancel dialog meanwhile, and hands the outcome to one callback
 * through close(); its order is construct, then run.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.maps.GeoPoint;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;

/**
 * ダイアログクラスです。
 *
 */
public class CommonDialog {

    private static final String TAG = "CommonDialog";

    /**
     * Single-button error popup; build it with the constructor, then call show(); setButtonString
     * may relabel the OK button at any time afterwards.
     */
    public static class ErrorWindow {

        public interface OnDissmissListener {

            public void onDissmiss();

        }

        /**
         * Receives true only when the OK button closed the dialog, and false for any other way of
         * dismissing it.
         */
        public interface OnDissmissStatusListener {

            public void onDismissStatus(Boolean status);

        }

        /**
         * Stays false unless the OK button is pressed, so a back-key cancel, which also dismisses
         * the dialog, reports false to the status listener.
         */
        Boolean mResult = false;

        AlertDialog mAlertDialog;

        private Button nButtonOk;

        OnDissmissListener mOnDissmissListener;

        OnDissmissStatusListener mOnDissmissStatusListener;

        /**
         * コンストラクタです。
         *
         * @param context コンテキスト
         * @param message メッセージ
         */
        public ErrorWindow(Context context, String errorCode, String message) {
            onCreateDialog(context, errorCode, message);
        }

        public void setOnDissmissListener(OnDissmissListener l) {
            mOnDissmissListener = l;
        }

        public void setOnDissmissStatusListener(OnDissmissStatusListener l) {
            mOnDissmissStatusListener = l;
        }

        /**
         * ダイアログを作成します。
         *
         * @param context コンテキスト
         */
        private void onCreateDialog(Context context, String errorCode, String message) {

            // viewの設定
            LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.error_window, null);

            // Integer division truncates; if CommonUtils.getHeight returned 801, the minimum
            // height would be 200.
            layout.setMinimumHeight(CommonUtils.getHeight(context) / 4);
            layout.setMinimumWidth(CommonUtils.getWidth(context) / 4);

            TextView tetview = (TextView) layout
                    .findViewById(R.id.textview_error_window_code);
            // With a null or empty code the code view keeps the text the layout gives it;
            // otherwise the code is formatted into the E99 resource, so String.format throws if
            // that resource expects more than one argument.
            if (errorCode != null && errorCode.length() != 0) {
                tetview.setText(String.format(
                        context.getString(R.string.E99), errorCode));
            }

            tetview = (TextView) layout
                    .findViewById(R.id.textview_error_window_message);
            tetview.setText(message);

            nButtonOk = (Button) layout
                    .findViewById(R.id.button_error_window_ok);
            nButtonOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Set before dismiss() because dismissing runs the listener registered
                        // below, and that listener reads this flag.
                        mResult = true;
                        mAlertDialog.dismiss();
                    } catch (Throwable t) {
                        DebugUtil.LOG.w(t, TAG);
                    }
                }
            });

            // ダイアログの設定
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);

            // ダイアログ作成
            mAlertDialog = builder.create();
            // Every dismissal passes through here, whether from the OK button or from cancelling,
            // and both listeners are called in turn when they are set.
            mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mOnDissmissListener != null) {
                        mOnDissmissListener.onDissmiss();
                    }
                    if (mOnDissmissStatusListener != null) {
                        mOnDissmissStatusListener.onDismissStatus(mResult);
                    }
                }
            });

        }

        /**
         * ダイアログを表示します。
         */
        public void show() {
            try {
                mAlertDialog.show();
            } catch (Throwable t) {
                DebugUtil.LOG.w(t, TAG);
            }
        }

        public void setButtonString(String text) {
            nButtonOk.setText(text);
        }
    }

    /**
     * Yes/no popup reporting through OnConfirmListener; it is made non-cancelable, so the back key
     * is handled by mOnKeyListener rather than by the default cancel.
     */
    public static class ConfirmWindow {

        public interface OnConfirmListener {

            public void confirm(Boolean answer);

        }

        AlertDialog mAlertDialog;

        OnConfirmListener mOnConfirmListener;

        private Button mButtonYes;

        private Button mButtonNo;

        /**
         * When false, the back key reports confirm(false) before closing; when true, back closes
         * the dialog without calling the listener.
         */
        boolean mBackCancelMode = false;

        /**
         * 選択押下のイベントです。
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnConfirmListener != null) {
                    // Only the yes and no buttons register this listener, so the default branch
                    // does nothing; the dialog is dismissed after the answer is delivered in every
                    // case, even with no listener set.
                    switch (view.getId()) {
                        case R.id.button_confirm_window_yes:
                            mOnConfirmListener.confirm(true);
                            break;
                        case R.id.button_confirm_window_no:
                            mOnConfirmListener.confirm(false);
                            break;
                        default:
                            break;
                    }
                }
                try {
                    mAlertDialog.dismiss();
                } catch (Throwable t) {
                    DebugUtil.LOG.w(t, TAG);
                }
            }
        };

        /**
         * キー押下のイベントです。
         */
        private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                boolean consumed = false;

                // Only the key-down event is acted on, so the matching key-up and all other keys
                // return false and go on to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BACK:
                            if (mOnConfirmListener != null && !mBackCancelMode) {
                                mOnConfirmListener.confirm(false);
                            }
                            try {
                                mAlertDialog.dismiss();
                            } catch (Throwable t) {
                                DebugUtil.LOG.w(t, TAG);
                            }
                            // Returning true stops the dialog from handling the back press itself
                            // after it has already been dismissed here.
                            consumed = true;
                            break;
                    }
                }
                return consumed;
            }

        };

        /**
         * コンストラクタです。
         *
         * @param context コンテキスト
         * @param message メッセージ
         */
        public ConfirmWindow(Context context, String message) {
            // Passes an empty code, so the code view keeps its layout text.
            onCreateDialog(context, "", message);
        }

        public ConfirmWindow(Context context, String errorCode, String message) {
            onCreateDialog(context, errorCode, message);
        }

        public void setOnConfirmListener(OnConfirmListener l) {
            mOnConfirmListener = l;
        }

        public void setYesButtonLabel(String label) {
            if (mButtonYes != null) {
                mButtonYes.setText(label);
            }
        }

        public void setNoButtonLabel(String label) {
            if (mButtonNo != null) {
                mButtonNo.setText(label);
            }
        }

        /**
         * ダイアログを表示します。
         */
        public void show() {
            try {
                mAlertDialog.show();
            } catch (Throwable t) {
                DebugUtil.LOG.w(t, TAG);
            }
        }

        /**
         * ダイアログを閉じます。
         */
        public void dismiss() {
            try {
                mAlertDialog.dismiss();
            } catch (Throwable t) {
                DebugUtil.LOG.w(t, TAG);
            }
        }

        /**
         * ダイアログを作成します。
         *
         * @param context コンテキスト
         */
        private void onCreateDialog(Context context, String errorCode, String message) {

            // viewの設定
            LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.confirm_window, null);

            // ポップアップのサイズ設定
            layout.setMinimumHeight(CommonUtils.getHeight(context) / 4);
            layout.setMinimumWidth(CommonUtils.getWidth(context) / 4);

            // メッセージの設定
            TextView tetview = (TextView) layout.findViewById(R.id.textview_confirm_window_message);
            tetview.setText(message);

            // エラーコードの設定
            tetview = (TextView) layout.findViewById(R.id.textview_confirm_window_code);
            if (errorCode != null && errorCode.length() != 0) {
                tetview.setText(String.format(context.getString(R.string.E99), errorCode));
            }

            // The buttons are kept in fields so setYesButtonLabel and setNoButtonLabel can relabel
            // them after construction.
            mButtonYes = (Button) layout.findViewById(R.id.button_confirm_window_yes);
            mButtonNo = (Button) layout.findViewById(R.id.button_confirm_window_no);
            mButtonYes.setOnClickListener(mOnClickListener);
            mButtonNo.setOnClickListener(mOnClickListener);

            // ダイアログの設定
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);

            // ダイアログ作成
            mAlertDialog = builder.create();

            // キャンセル無効
            mAlertDialog.setCancelable(false);

            // キー押下イベントの設定
            mAlertDialog.setOnKeyListener(mOnKeyListener);
        }

        /**
         * BackKeyをオーバーライドするかを設定します。
         */
        public void setBackCancelMode(boolean value) {
            // Read when the back key is pressed, so it can be changed even while the dialog is
            // showing.
            mBackCancelMode = value;
        }

        /**
         * False both before the dialog exists and once it has been dismissed.
         */
        public boolean isShowing() {

            if (mAlertDialog == null) {
                return false;
            } else {
                return mAlertDialog.isShowing();
            }

        }
    }

    /**
     * Yes/no popup like ConfirmWindow with an extra pankz line; it has no back-cancel mode, so the
     * back key always reports false to a set listener.
     */
    public static class DeleteConfirmWindow {

        AlertDialog mAlertDialog;

        ConfirmWindow.OnConfirmListener mOnConfirmListener;

        private Button mButtonYes;

        private Button mButtonNo;

        /**
         * 選択押下のイベントです。
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnConfirmListener != null) {
                    switch (view.getId()) {
                        case R.id.button_confirm_window_yes:
                            mOnConfirmListener.confirm(true);
                            break;
                        case R.id.button_confirm_window_no:
                            mOnConfirmListener.confirm(false);
                            break;
                        default:
                            break;
                    }
                }
                try {
                    mAlertDialog.dismiss();
                } catch (Throwable t) {
                    DebugUtil.LOG.w(t, TAG);
                }
            }
        };

        /**
         * キー押下のイベントです。
         */
        private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                boolean consumed = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BACK:
                            // Unlike ConfirmWindow, no flag suppresses this call, so a set
                            // listener always hears false on back.
                            if (mOnConfirmListener != null) {
                                mOnConfirmListener.confirm(false);
                            }
                            try {
                                mAlertDialog.dismiss();
                            } catch (Throwable t) {
                                DebugUtil.LOG.w(t, TAG);
                            }
                            consumed = true;
                            break;
                    }
                }
                return consumed;
            }

        };

        /**
         * コンストラクタです。
         *
         * @param context コンテキスト
         * @param message メッセージ
         */
        public DeleteConfirmWindow(Context context, String message, String pankz) {
            onCreateDialog(context, "", message, pankz);
        }

        public void setOnConfirmListener(ConfirmWindow.OnConfirmListener l) {
            mOnConfirmListener = l;
        }

        public void setYesButtonLabel(String label) {
            if (mButtonYes != null) {
                mButtonYes.setText(label);
            }
        }

        public void setNoButtonLabel(String label) {
            if (mButtonNo != null) {
                mButtonNo.setText(label);
            }
        }

        /**
         * ダイアログを表示します。
         */
        public void show() {
            try {
                mAlertDialog.show();
            } catch (Throwable t) {
                DebugUtil.LOG.w(t, TAG);
            }
        }

        /**
         * ダイアログを作成します。
         *
         * @param context コンテキスト
         */
        private void onCreateDialog(Context context, String errorCode,
                                    String message, String pankz) {

            // viewの設定
            // 削除しょうか確認画面
            LinearLayout layout = (LinearLayout) LayoutInflater.from(
                    context).inflate(R.layout.delete_confirm_window, null);

            // ポップアップのサイズ設定
            layout.setMinimumHeight(CommonUtils.getHeight(context) / 4);
            layout.setMinimumWidth(CommonUtils.getWidth(context) / 4);

            // メッセージの設定
            TextView tetview = (TextView) layout
                    .findViewById(R.id.textview_confirm_window_message);
            tetview.setText(message);

            TextView textViewPankz = (TextView) layout
                    .findViewById(R.id.textview_confirm_window_pankz);
            // For pankz "A", the view shows the D15 string with "A" appended directly, with no
            // separator added; for null or "" the view's padding is removed so the empty line
            // takes no padded space.
            if (!(pankz == null || pankz.equals(""))) {
                textViewPankz.setText(context.getString(R.string.D15) + pankz);
            } else {
                textViewPankz.setPadding(0, 0, 0, 0);
            }

            // These ids match the ones the click listener switches on, so the delete layout must
            // use the confirm-window button ids.
            mButtonYes = (Button) layout.findViewById(R.id.button_confirm_window_yes);
            mButtonNo = (Button) layout.findViewById(R.id.button_confirm_window_no);
            mButtonYes.setOnClickListener(mOnClickListener);
            mButtonNo.setOnClickListener(mOnClickListener);

            // ダイアログの設定
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);

            // ダイアログ作成
            mAlertDialog = builder.create();

            // キャンセル無効
            mAlertDialog.setCancelable(false);

            // キー押下イベントの設定
            mAlertDialog.setOnKeyListener(mOnKeyListener);
        }

        public boolean isShowing() {

            if (mAlertDialog == null) {
                return false;
            } else {
                return mAlertDialog.isShowing();
            }

        }
    }

    /**
     * Time picker dialog whose change callback is emptied; the callBack still receives the chosen
     * time when the user sets it.
     */
    public static class CommonTimePicker extends TimePickerDialog {

        /**
         * Empty body replaces TimePickerDialog's own handling of each change, so turning the
         * picker triggers nothing here.
         */
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // 変更時の既定処理を行わない
            ;
        }

        public CommonTimePicker(Context context, int theme,
                                OnTimeSetListener callBack, int hourOfDay, int minute,
                                boolean is24HourView) {
            super(context, theme, callBack, hourOfDay, minute, is24HourView);
        }
    }

    /**
     * Date picker counterpart of CommonTimePicker; monthOfYear is passed to DatePickerDialog
     * unchanged.
     */
    public static class CommonDatePicker extends DatePickerDialog {

        /**
         * Empty body replaces DatePickerDialog's handling of each date change, so scrolling the
         * picker triggers nothing here.
         */
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
            // 変更時の既定処理を行わない
            ;
        }

        public CommonDatePicker(Context context, int theme,
                                OnDateSetListener callBack, int year, int monthOfYear,
                                int dayOfMonth) {
            super(context, theme, callBack, year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Blocking progress overlay, built at once in the constructor and not cancelable until
     * setCancelable(true) is called.
     */
    public static class ProgressWindow {

        private CustomProgressDialog mProgressDialog;

        public ProgressWindow(Context context) {
            onCreateDialog(context);
        }

        private void onCreateDialog(Context context) {

            //　カスタムレイアウトの読み込み
            LinearLayout layout = (LinearLayout) LayoutInflater.from(
                    context).inflate(R.layout.progress_window, null);

            // カスタムダイアログの作成
            mProgressDialog = new CustomProgressDialog(context);
            // The content view must be set before setMessage can find textview_message in the
            // dialog; the window is then stretched to FILL_PARENT in both directions so the
            // background covers the screen.
            mProgressDialog.setContentView(layout);

            // 背景もフルスクリーンに
            mProgressDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

            // 空領域のタップで閉じない.
            mProgressDialog.setCancelable(false);
        }

        public void setMessage(String message) {
            if (mProgressDialog != null) {

                // Made visible here, so once a message is set it shows whatever visibility the
                // layout gave the view.
                TextView textview = (TextView) mProgressDialog.findViewById(R.id.textview_message);
                textview.setText(message);
                textview.setVisibility(View.VISIBLE);
            }
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            // Only called when cancelling is allowed through setCancelable(true), since the dialog
            // starts out non-cancelable.
            mProgressDialog.setOnCancelListener(listener);
        }

        public void setCancelable(boolean flag) {
            mProgressDialog.setCancelable(flag);
        }

        public void show() {
            try {
                mProgressDialog.show();
            } catch (Throwable t) {
                DebugUtil.LOG.w(t, TAG);
            }
        }

        public void dismiss() {
            // Dismisses only when showing, so calling this on a window never shown or already
            // closed does nothing.
            if (mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Throwable t) {
                    DebugUtil.LOG.w(t, TAG);
                }
            }
        }

        public boolean isShowing() {
            if (mProgressDialog != null) {
                return mProgressDialog.isShowing();
            } else {
                return false;
            }
        }

        /**
         * カスタムダイアログクラスです。
         */
        public class CustomProgressDialog extends Dialog {

            /**
             * コンストラクタ
             *
             * @param context コンテキスト
             */
            protected CustomProgressDialog(Context context) {
                // As an inner class it needs an enclosing ProgressWindow, and it is created only
                // in onCreateDialog with the ProgressDialog_Theme style.
                super(context, R.style.ProgressDialog_Theme);
            }
        }
    }

    /**
     * Gets a Location through MyLocationTask. Results land in mLocation, mGeoPoint and mTimeout,
     * and close() delivers them to mCallback, either directly or through the dialog's dismiss
     * listener when the dialog is up.
     */
    public static class LocationWindow {

        public interface OnLocationCallback {

            void onFinish(Location location, GeoPoint geopoint);

        }

        private AlertDialog mAlertDialog;

        private Context mContext;

        OnLocationCallback mCallback;

        GeoPoint mGeoPoint;

        Location mLocation;

        MyLocationTask mLocationTask;

        /**
         * Becomes true only when the task finishes without being cancelled and returns no
         * location.
         */
        boolean mTimeout = false;

        /**
         * コンストラクタ
         *
         * @param context
         */
        public LocationWindow(Context context, OnLocationCallback callback) {
            this.mContext = context;
            this.mCallback = callback;
            // One task is created per window, and an AsyncTask can be executed only once, so run
            // may be called only once per LocationWindow.
            this.mLocationTask = new MyLocationTask(context);
        }

        /**
         * ダイアログ生成処理
         */
        private void onCreateDialog(Context context) {

            // viewの設定
            LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.location_window, null);

            // ポップアップのサイズ設定
            layout.setMinimumHeight(CommonUtils.getHeight(context) / 4);
            layout.setMinimumWidth(CommonUtils.getWidth(context) / 4);

            // キャンセル
            Button b =
                    (Button) layout.findViewById(R.id.button_cancel);
            // The dialog is not dismissed here; it closes when the task reaches onCancelled or
            // onPostExecute, both of which call close().
            b.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        mLocationTask.cancel();
                    } catch (Throwable t) {
                        DebugUtil.LOG.w(t, TAG);
                    }
                }
            });

            // ダイアログの設定
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);

            // ダイアログ作成
            mAlertDialog = builder.create();
            // While the dialog is showing this is the callback route: close() dismisses the dialog
            // instead of calling the callback itself.
            mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 閉じられたら取得した値を返す。
                    if (mCallback != null) {
                        mCallback.onFinish(mLocation, mGeoPoint);
                    }
                    // タスクを開放する。
                    if (mLocationTask != null
                            && mLocationTask.getStatus() == AsyncTask.Status.RUNNING) {
                        // Stops a task still running when the dialog goes away some other way,
                        // such as the back key, since this AlertDialog keeps the default
                        // cancelable setting.
                        mLocationTask.cancel();
                    }
                }

            });
        }

        public void setLocationCallbakc(OnLocationCallback callback) {
            this.mCallback = callback;
        }

        /**
         * The dialog is built only here, so after run(false) mAlertDialog stays null and close()
         * calls the callback directly.
         */
        private void show() {
            onCreateDialog(this.mContext);
            try {
                this.mAlertDialog.show();
            } catch (Throwable t) {
                DebugUtil.LOG.w(t, TAG);
            }
        }

        public void run(boolean show) {
            // The task is started before the dialog is shown, so the location request runs even if
            // showing the dialog fails.
            this.mLocationTask.execute();
            if (show) {
                this.show();
            }
        }

        public void run() {
            run(false);
        }

        /**
         * PENDING, before run, and FINISHED both give false, so only a task in progress counts.
         */
        public boolean isRun() {
            return (this.mLocationTask != null && this.mLocationTask
                    .getStatus() == AsyncTask.Status.RUNNING);
        }

        /**
         * A running task is cancelled and reports through close() when it ends. Otherwise close()
         * is called here directly, so the callback fires with the values stored so far.
         */
        public void cancel() {
            if (isRun()) {
                this.mLocationTask.cancel();
            } else {
                close();
            }
        }

        /**
         * Meaningful only after the task has finished; it stays false after a cancellation.
         */
        public boolean getTimeout() {
            return this.mTimeout;
        }

        public boolean isEnable() {
            return (this.mLocationTask != null ? this.mLocationTask.isEnable()
                    : false);
        }

        /**
         * For example, after run(true) with the dialog up, close() dismisses it and the dismiss
         * listener reports; after run(false) the callback is called here with the stored values,
         * which may be null.
         */
        private void close() {
            if (this.mAlertDialog != null && this.mAlertDialog.isShowing()) {
                this.mAlertDialog.dismiss();
            } else if (this.mCallback != null) {
                this.mCallback.onFinish(this.mLocation, this.mGeoPoint);
            }
        }

        class MyLocationTask extends MyPocketUtils.LocationTask {

            public MyLocationTask(Context context) {
                super(context);
            }

            /**
             * Skips the result handling, so mLocation, mGeoPoint and mTimeout keep their prior
             * values when close() reports.
             */
            @Override
            protected void onCancelled() {
                close();
            }

            @Override
            protected void onPostExecute(Location result) {
                // Null result and no cancel sets the timeout flag and reports nulls; a non-null
                // result and no cancel stores it; with the cancel flag set nothing is stored or
                // flagged, and close() still runs.
                if (!this.cancel && result == null) {
                    mTimeout = true;
                }

                if (result != null && !this.cancel) {
                    DebugUtil.LOG.d(TAG, "Location=" + result.toString());
                    mLocation = result;
                    mGeoPoint = this.ll.getGeoPoint();
                }
                close();
            }
        }

    }

}
