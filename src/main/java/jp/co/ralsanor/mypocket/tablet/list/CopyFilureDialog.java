/*
 * Builds an AlertDialog whose custom layout lists file names, one inflated row per non-null
 * FileItem, above an OK button. All setup happens in the constructor; show and dismiss only
 * forward to the built dialog. Any dismissal, by OK or otherwise, calls onCopyFailureDialogDismiss
 * on the CopyingDirectorySelected activity that created it.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;

/**
 * ファイルコピー失敗時のダイアログクラス
 * 
 */
public class CopyFilureDialog {
    /**
     * Null when the constructor received a null activity; show and dismiss then do nothing.
     */
    private AlertDialog mAlertDialog;
    
    /**
     * ファイル情報 
     */
    public static class FileItem {
        
        /**
         * Only the name is displayed by this dialog; the id is kept for callers through getFileId.
         */
        private String mFileId;
        private String mFileName;
        
        /**
         * コンストラクタ.
         * @param fileId ファイルID
         * @param fileName ファイル名
         */
        public FileItem(String fileId, String fileName) {
            this.mFileId = fileId;
            this.mFileName = fileName;
        }

        /**
         * ID取得.
         * @return ファイルID
         */
        public String getFileId() {
            return mFileId;
        }

        /**
         * ファイル名取得.
         * @return ファイル名
         */
        public String getFileName() {
            return mFileName;
        }
    }

    /**
     * ダイアログ表示.
     */
    public void show() {
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }
    
    /**
     * ダイアログを消す.
     */
    public void dismiss() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * コンストラクタ.
     * 
     * @param activity アクティビティ
     * @param list ファイルリスト
     */
    public CopyFilureDialog(final CopyingDirectorySelected activity, List<FileItem> list) {
        
        // A null activity leaves mAlertDialog unset, so the object does nothing.
        if (activity == null) {
            return;
        }
        
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.copy_failure_dialog, null);
        ViewGroup parent = (ViewGroup)layout.findViewById(R.id.linearlayout_copy_failure_dialog);
        // Rows are added in list order, and null entries are skipped.
        for(FileItem item : list) {
            if (item != null) {
                View groupView = inflater.inflate(R.layout.copy_failure_dialog_listitem, null);
                TextView textviewFilename = (TextView) groupView.findViewById(R.id.textview_filename);
                textviewFilename.setText(item.getFileName());
                parent.addView(groupView);
            }
       }
        
        // OKボタン
        View okView = layout.findViewById(R.id.button_ok);
        // リスナーを設定
        okView.setOnClickListener(new View.OnClickListener() {

            // Dismissing here fires the dismiss listener set below, so OK reaches the activity
            // through the same callback as any other dismissal.
            @Override
            public void onClick(View v) {
                // OKボタンが押された時の動作
                dismiss();
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        // アラートダイアログにカスタムダイアログを追加
        mAlertDialog = builder.create();
        // The custom layout is attached to the created dialog rather than through the builder.
        mAlertDialog.setView(layout);
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.onCopyFailureDialogDismiss();
            }
        });
    }


}
