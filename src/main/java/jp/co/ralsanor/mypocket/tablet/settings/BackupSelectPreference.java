/*
 * A checkbox preference whose custom layout adds a folder-path text field and a select button.
 * onBindView makes the widget frame toggle the checked state and keeps the text field enabled only
 * while checked. It fills the field from a folder-name preference chosen by this preference's key.
 * It also forwards checkbox and button clicks to an optional OnCustomClickListener. setPath and
 * getPath write and read the bound text field.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;

/**
 * CustomPreference
 */
public class BackupSelectPreference extends CheckBoxPreference {

    /**
     * Null until onBindView runs; getPath returns null in that case.
     */
    private EditText mEditText = null;

    public BackupSelectPreference(Context context) {
        super(context);
        // Every constructor sets the same layout, which must hold the view ids looked up in
        // onBindView.
        setLayoutResource(R.layout.preference_item_backup_select);
    }

    public BackupSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_item_backup_select);
    }

    public BackupSelectPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_item_backup_select);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // editTextの領域をクリック可能とするLinearLayoutに関するイベント
        mEditText = (EditText) view.findViewById(R.id.backup_select_edit);

        // The whole widget frame takes clicks, so tapping it toggles the checkbox.
        LinearLayout parent = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // チェック状態を反転する
                setChecked(!isChecked());
                // EditTextの有効・無効の状態をチェックボックスと連動させる
                mEditText.setEnabled(isChecked());
                // リスナーが存在した場合呼び出し
                if(mOnCustomClickListener != null) {
                    mOnCustomClickListener.onCheckBoxClicked();
                }
            }
        });

        // 設定値を反映
        String folderKey = "backup_select_folder_name";    // フォルダ設定
        // backup_upload_folder_select maps to backup_upload_folder_name, auto_upload_folder_select
        // to auto_upload_folder_name, and any other key to backup_select_folder_name.
        if(getKey().equals("backup_upload_folder_select")) {
            // バックアップフォルダ設定
            folderKey = "backup_upload_folder_name";
        }
        else if(getKey().equals("auto_upload_folder_select")) {
            // 定期アップロードフォルダ設定
            folderKey = "auto_upload_folder_name";
        }

        SharedPreferences prefs = getSharedPreferences();
        // When no value is stored, the text field is left as it is.
        String name = prefs.getString(folderKey, null);

        if(name != null) {
            // バックスラッシュをエンコードする「\」をデコードする
            name = MyPocketUtils.decodeBackslashPath(name);
            mEditText.setText(name);
        }
        // Re-syncs the field's enabled state with the checked state on every bind.
        mEditText.setEnabled(isChecked());

        Button button = (Button) view.findViewById(R.id.backup_select_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnCustomClickListener != null) {
                    // The button only notifies the listener; without one, a click does nothing.
                    mOnCustomClickListener.onSelectButtonClicked();
                }
            }
        });
    }

    private OnCustomClickListener mOnCustomClickListener;

    public void setOnCustomClickListener(OnCustomClickListener l) {
        mOnCustomClickListener = l;
    }

    /**
     * チェックボックスと選択ボタンのクリックを通知するリスナー
     */
    public interface OnCustomClickListener {
        /**
         * チェックボックスをクリックされた時
         */
        public void onCheckBoxClicked();

        /**
         * 選択ボタンをクリックされた時
         */
        public void onSelectButtonClicked();
    }

    /**
     * フォルダパスを設定
     * @param path フォルダのパス
     */
    public void setPath(String path) {
        mEditText.setText(path);
        notifyChanged();
    }

    /**
     * フォルダパスを取得
     * @return フォルダのパス
     */
    public String getPath() {
        // Returns the field's current text, which may differ from the stored preference until it
        // is saved.
        return (mEditText == null) ? null : mEditText.getText().toString();
    }

}
