/*
 * Acts as a relay screen. It reads the menu id kept in the GlobalManager singleton and starts the
 * matching screen for a result: Home, UploadTop, or FileList in search mode. It passes each one
 * the extras it was launched with. When that screen returns, it sets the shared selection back to
 * home and closes itself, so it never stays on the back stack above its target.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.GlobalManager;
import jp.co.ralsanor.mypocket.tablet.list.FileList;
import jp.co.ralsanor.mypocket.tablet.upload.UploadTop;

public class DummyHome extends Activity {

    // ########################################################################
    /**
     * 選択中のメニューに応じた画面へ遷移する
     *
     * @param savedInstanceState    The saved instance state
     */
    // ########################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The selected menu id is shared state written elsewhere. An id other than the three radio
        // buttons reaches the default branch, which starts nothing and does not call finish.
        int globalKind = GlobalManager.getInstance().getSelectMenuId();

        Intent intent;
        switch (globalKind) {

        case R.id.radiobutton_home:
            // HOMEボタンクリック時

            intent = new Intent(this, Home.class);
            // CLEAR_TOP means that if the target screen is already in the task, the screens above
            // it are removed and it is brought forward.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Copies every extra from this screen's launching intent, so the target sees the same
            // input as this relay.
            intent.putExtras(getIntent());
            // It is started for a result so that onActivityResult runs when the target returns,
            // which is what resets the menu and closes this screen.
            startActivityForResult(intent, 0);

            break;

        case R.id.radiobutton_upload:
            // uploadボタンクリック時

            intent = new Intent(this, UploadTop.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(getIntent());
            startActivityForResult(intent, 0);

            break;

        case R.id.radiobutton_search:
            // 検索ボタンクリック時

            intent = new Intent(this, FileList.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("title", getString(R.string.T1011));
            intent.putExtra("search_flag", "1");
            // Incoming extras are copied after the search extras. An incoming "title" or
            // "search_flag" therefore replaces the values set just above.
            intent.putExtras(getIntent());
            startActivityForResult(intent, 0);

            break;

        default:
            // 現状遷移しない
            break;
        }
    }

    // ########################################################################
    /**
     * 遷移先から戻った時、HOMEを選択状態にして終了する
     *
     * @param requestCode   The request code
     * @param resultCode    The result code
     * @param data          The data
     */
    // ########################################################################
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This runs for every result code, including a cancel, so the next launch of this relay
        // always opens Home.
        GlobalManager.getInstance().setSelectMenuId(R.id.radiobutton_home);

        finish();

    }
}
