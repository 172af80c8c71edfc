/*
 * Holds the selected global menu for the whole process in one instance, so every screen reads the
 * same selection and picks the menu background from it.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import jp.co.ralsanor.mypocket.tablet.R;

/**
 * 画面をまたいで保持するグローバルメニューの選択状態
 */
public class GlobalManager {

    private static GlobalManager sInstance = new GlobalManager();

    /** 選択中のグローバルメニュー（起動時はHOME） */
    private int mSelectMenuId = R.id.radiobutton_home;

    public static GlobalManager getInstance() {
        return sInstance;
    }

    public int getSelectMenuId() {
        return mSelectMenuId;
    }

    public void setSelectMenuId(int selectMenuId) {
        mSelectMenuId = selectMenuId;
    }

    /** 選択中のメニューに応じたグローバルメニューの背景 */
    public int getBackgroundResource() {
        // Only the upload menu has its own background. Every other selection uses bg_global.
        return mSelectMenuId == R.id.radiobutton_upload ? R.drawable.bg_global_upload : R.drawable.bg_global;
    }
}
